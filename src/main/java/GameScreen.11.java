import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable
{
	private int angle = 0;
	private int angl100;
	private int playerX = 0;
	private int playerY = 0;
	private short incY;
	public int VCP;
	public short incX;
	public int[] tileTypes;
	public byte[][][] animFrames4;
	public byte currentLevel;
	public short[] bulletY;
	public byte[] mapValues;
	public byte[] windowValues;
	public byte difficulty3;
	public byte[][] animTable;
	public byte[] colorMap;
	public short[] angles;
	public short[] distances;
	public short[] enemyIndex;
	public short[][] cellOffsets;
	public short[][] elementData;
	public short[] actorSpeeds;
	public int fovWidth;
	public short[] actorDelays;
	public short[] int8;
	public byte[][] colorRemap;
	public byte[][][] frameData;
	public short[][] enemyData;
	public byte[][][] animFrames3;
	public short[] actorIndexes;
	public byte[][][] cellSizes;
	public short[][] actorStats;
	private byte[] levels;
	private boolean hasVisible;
	private byte lifeCount;
	private byte bossPhase;
	private byte[][] cellData2;
	private byte[][][] npcFrames;
	public short[] sinTable;
	public short[] atanTable;

	public void updateVisible()
	{
		int int1 = 0;
		int int2 = 0;
		int int3 = 0;
		int int4 = 0;
		int int5 = 0;

		int i2 = angle - 41;
		int j2 = angle + 41;
		int l = 0;
		int l1 = 0;

		int i1 = 0;

		int i3 = 0;

		short j4 = 0;

		int k4 = 0;
		int k5 = 0;
		int j5 = 0;

		if (i2 < 0) {
			i2 += 360;
			j2 += 360;
		}

		if (j2 > 360) {
			k5 = (byte) (j2 - 360);
		}
		int i5 = 360 - angle;
		if (i5 >= 360) {
			i5 -= 360;
		}

		try {
			for (int j3 = 0; j3 < difficulty3; j3++) {
				if (colorMap[j3] == 18 || colorMap[j3] == -1)
					continue;
				j5 = cellOffsets[0][j3] - playerX;
				int3 = cellOffsets[1][j3] - playerY;

				int i4 = Math.abs(j5);
				int k3 = Math.abs(int3);

				// A zero component is raised to 1 so neither division below divides by zero.
				if (i4 == 0)
					i4 = 1;

				if (k3 == 0)
					k3 = 1;

				if (i4 >= k3)
					int5 = atanTable[(k3 << 10) / i4];
				else
					int5 = 90 - atanTable[(i4 << 10) / k3];

				// l keeps the first-quadrant angle from before the quadrant correction changes
				// int5. It is used in the offsets below.
				l = (short) int5;

				if (int3 < 0)
					if (j5 < 0)
						int5 += 180;
					else
						int5 = 360 - int5;
				else if (j5 < 0)
					int5 = 180 - int5;

				i4 = j5 + ((-(cosLookup(angle) << 1))
						+ (l - 41) * sinTable[angle] >> 12);
				k3 = int3 + ((-(sinTable[angle] << 1))
						- (l - 41) * cosLookup(angle) >> 12);

				// depth along the view direction
				k3 = (i4 * cosLookup(i5) >> 12)
						- (k3 * sinTable[i5] >> 12);

				actorDelays[j3] = (short) k3;

				// Bearings are moved into the same unwrapped range as i2..j2. Angle 350 gives
				// 309..391 and k5 = 31, so a bearing of 10 becomes 370 and falls inside. Angle 20
				// gives 339..421 and k5 = 61.
				if (int5 < k5)
					int5 += 360;

				if (!(int5 < i2) && !(int5 > j2)) {

					hasVisible = true;
					// Bearing j2 maps to column 0. The result is clamped to columns 0..131, which
					// bulletY covers at two columns per entry.
					int k = (j2 - int5 << 12) / fovWidth;

					if (k < 0)
						k = 0;
					else if (k > 131)
						k = 131;
					// Apparent height shrinks with depth and is rounded down to even. Depth 200
					// gives 13000/250 = 52, and depth 150 gives 65, which becomes 64. A depth of
					// exactly -50 divides by zero, and the catch then ends the whole pass.
					int8[j3] = (short) (13000
							/ (k3 + 50) >> 1 << 1);

					if (tileTypes[angles[j3]] == -3) {
						// Offset 3 starts as (100 - height) / 2 + 4. Every branch below that
						// shortens int8 adds the removed amount here, which keeps the sprite's
						// bottom edge in place.
						elementData[j3][3] = (short) ((100 - int8[j3] >> 1) + 4);
						if (colorMap[j3] < 3 || colorMap[j3] == 15
								|| colorMap[j3] == 16) {
							short word1 = int8[j3];
							if (colorMap[j3] == 15) {
								elementData[j3][3] += word1 - (word1 * 3 >> 2);
								word1 = (short) (word1 * 3 >> 2);
							}
							elementData[j3][3] += word1 - (word1 >> 2);
							j4 = (short) (word1 >> 2);
							int8[j3] = j4;
						} else if (colorMap[j3] < 6
								|| colorMap[j3] == 13
								|| colorMap[j3] == 17
								|| colorMap[j3] == 14) {
							if (colorMap[j3] == 14)
								elementData[j3][3] += 2;
							j4 = (short) (int8[j3] / 3);
							if (j4 > 25) {
								elementData[j3][3] += j4 - 25 >> 2;
								j4 = 25;
							}
							elementData[j3][3] += int8[j3] - j4;
							int8[j3] = j4;
						} else if (colorMap[j3] < 11) {
							elementData[j3][3] += 4;
							j4 = (short) (int8[j3] * 2 / 3);
							short word5 = (short) (animTable[colorMap[j3]][1] * 2 / 3);
							if (j4 > word5) {
								short word6 = (short) (word5 + (j4 - word5 >> 2));
								if (word6 > animTable[colorMap[j3]][1])
									word6 = animTable[colorMap[j3]][1];
								elementData[j3][3] += j4 - word6 >> 2;
								j4 = (short) word6;
							}
							// Beyond depth 384 the sprite is raised by depth / 256, so 512 raises
							// it by 2.
							if (k3 > 384)
								elementData[j3][3] -= k3 >> 8;
							elementData[j3][3] += (int8[j3] - j4) * 3 >> 2;
							int8[j3] = j4;
						}
						if (colorMap[j3] == 17)
							i1 = (animFrames4[1][animFrames4[0][0][currentLevel]][0]
									* int8[j3] / animFrames4[1][animFrames4[0][0][currentLevel]][1]);
						else
							i1 = animTable[colorMap[j3]][0]
									* int8[j3] / animTable[colorMap[j3]][1];
					} else if (tileTypes[angles[j3]] == -30) {
						elementData[j3][3] = (short) ((100 - int8[j3] >> 1) + 4);
						l1 = colorMap[j3];
						if (cellData2[actorSpeeds[angles[j3]]][2] > 0) {
							l1 += cellData2[actorSpeeds[angles[j3]]][2] + (colorMap[j3] == 11 ? 6
									: 5);
							switch (cellData2[actorSpeeds[angles[j3]]][2]) {
								case 1:
									j4 = (short) (int8[j3] * 9 / 10);
									break;
								case 2:
									j4 = (short) (int8[j3] * 4 / 5);
									break;
								case 3:
									j4 = (short) (int8[j3] * 3 / 8);
									break;
								default:
									break;
							}
							elementData[j3][3] += int8[j3] - j4;
							int8[j3] = j4;
						}
						if (int8[j3] > 100) {
							elementData[j3][3] += int8[j3] - 100 >> 1;
							int8[j3] = 100;
						}
						i1 = animTable[l1][0]
								* int8[j3] / animTable[l1][1];
					} else {
						byte kind = colorMap[actorIndexes[actorSpeeds[angles[j3]]]];

						if (kind == 1) {

							int l2 = 0;
							if (levels[actorSpeeds[angles[j3]]] >= 20) {
								l2 = levels[actorSpeeds[angles[j3]]] - 20;
								if (l2 > 2)
									l2 = 2;
								l1 = l2 + 11;
							} else if (levels[actorSpeeds[angles[j3]]] < 4) {
								int4 = levels[actorSpeeds[angles[j3]]];
								l1 = (int4 & 1) == 1 ? 1
										: int4;
							} else {
								// levels 4..11 select frames 3..6 and levels 12..19 select frames
								// 7..10, using the low two bits. For example, levels 13 gives 4 +
								// 1 + 3 = 8.
								l1 = (levels[actorSpeeds[angles[j3]]] < 12 ? 0
										: 4) + (levels[actorSpeeds[angles[j3]]] & 3) + 3;
							}
							elementData[j3][3] = (short) ((100 - int8[j3] >> 1)
									+ (int8[j3] >> 1) + 4);
							int8[j3] = (short) (int8[j3] >> 1);
							if (int8[j3] > 50) {
								elementData[j3][3] += int8[j3] - 50 >> 1;
								int8[j3] = 50;
							}
							if (k3 > 384)
								elementData[j3][3] -= k3 >> 8;
							switch (l2) {
								case 1:
									j4 = (short) (int8[j3] * 3 >> 2);
									break;
								case 2:
									j4 = (short) (int8[j3] / 3);
									break;
								default:
									j4 = int8[j3];
									break;
							}
							elementData[j3][3] += int8[j3] - j4;
							int8[j3] = j4;
							i1 = (cellSizes[kind][l1][0]
									* int8[j3] / cellSizes[kind][l1][1]);

						} else {

							if (levels[actorSpeeds[angles[j3]]] >= 20) {
								int l2 = levels[actorSpeeds[angles[j3]]] - 20;
								short word0 = 0;
								if (l2 > 3)
									l2 = 3;
								l1 = 2 + l2;
								if (int8[j3] > 100) {
									word0 = (short) (int8[j3] - 100 >> 1);
									int8[j3] = 100;
								} else if (int8[j3] < 14)
									int8[j3] = 14;
								elementData[j3][3] = (short) ((100 - int8[j3] >> 1) + word0 + 4);
								if (k3 > 384)
									elementData[j3][3] -= k3 >> 8;
								switch (l2) {
									case 1:
										j4 = (short) (int8[j3] * 2 / 3);
										break;
									case 2:
										j4 = (short) (int8[j3] >> 1);
										break;
									case 3:
										j4 = (short) (int8[j3] / 5);
										break;
									default:
										j4 = int8[j3];
										break;
								}
								elementData[j3][3] += int8[j3] - j4;
								int8[j3] = j4;
							} else {
								if (levels[actorSpeeds[angles[j3]]] < 4)
									l1 = 6 + levels[actorSpeeds[angles[j3]]];
								else
									l1 = levels[actorSpeeds[angles[j3]]] < 12 ? 0
											: 1;
								if (int8[j3] > 100)
									int8[j3] = 100;
								else if (int8[j3] < 18)
									int8[j3] = 18;
								elementData[j3][3] = (short) ((100 - int8[j3] >> 1) + 4);
							}
							i1 = (cellSizes[kind][l1][0]
									* int8[j3] / cellSizes[kind][l1][1]);
						}
					}
					// The element is listed only if the bulletY entry at its left or right edge
					// column exceeds its depth k3.
					if (i1 > 0) {
						int x1 = k - (i1 >> 1);
						int x2 = x1 + i1;
						if ((x1 >= 0 && x1 <= 131 && bulletY[x1 >> 1] > k3)
								|| (x2 >= 0 && x2 <= 131 && bulletY[x2 >> 1] > k3)) {
							if (tileTypes[angles[j3]] == -20)
								actorStats[actorSpeeds[angles[j3]]][5] = 1;
							distances[i3] = (short) j3;
							elementData[j3][0] = (short) k;
							elementData[j3][1] = (short) i1;
							i3++;
						}
					}

					// This applies to -20 actors seen this pass whose levels is 4..19. For them,
					// levels switches direction band when the bearing or distance differs from the
					// values stored last pass.
					if (tileTypes[angles[j3]] == -20
							&& levels[actorSpeeds[angles[j3]]] < 20
							&& actorStats[actorSpeeds[angles[j3]]][5] == 1
							&& levels[actorSpeeds[angles[j3]]] > 3) {
						if (actorStats[actorSpeeds[angles[j3]]][10] > int5) {// left
							if (levels[actorSpeeds[angles[j3]]] < 8
									|| (levels[actorSpeeds[angles[j3]]] > 11 && levels[actorSpeeds[angles[j3]]] < 16)) {
								levels[actorSpeeds[angles[j3]]] = (byte) (levels[actorSpeeds[angles[j3]]] < 8 ? 8
										: 16);
							}
						} else if (actorStats[actorSpeeds[angles[j3]]][10] < int5) {// right
							if (levels[actorSpeeds[angles[j3]]] > 7
									&& levels[actorSpeeds[angles[j3]]] < 12
									|| levels[actorSpeeds[angles[j3]]] > 15) {
								levels[actorSpeeds[angles[j3]]] = (byte) (levels[actorSpeeds[angles[j3]]] > 15 ? 12
										: 4);
							}
						}
						// A growing distance moves levels into 12..19, and a shrinking one moves
						// it into 4..11. The low three bits of levels - 4 are kept, so 6 becomes
						// 14 and 14 becomes 6.
						if (actorStats[actorSpeeds[angles[j3]]][11] < k3) {
							if (levels[actorSpeeds[angles[j3]]] < 12)
								levels[actorSpeeds[angles[j3]]] = (byte) ((levels[actorSpeeds[angles[j3]]] - 4 & 7) + 12);
						} else if (actorStats[actorSpeeds[angles[j3]]][11] > k3)
							if (levels[actorSpeeds[angles[j3]]] > 11)
								levels[actorSpeeds[angles[j3]]] = (byte) ((levels[actorSpeeds[angles[j3]]] - 4 & 7) + 4);
					}
				}
				// These values are stored for every -20 element, visible or not, so the next pass
				// compares against this pass's distance and bearing.
				if (tileTypes[angles[j3]] == -20) {
					actorStats[actorSpeeds[angles[j3]]][11] = (short) Math
							.abs(k3);
					actorStats[actorSpeeds[angles[j3]]][10] = (short) int5;
				}
			}

			// order visible elements from the farthest to the nearest
			for (int i = 0; i < difficulty3 - 1; i++) {
				// The sort and drawElements both stop at the first -1 in distances, so the slots
				// after the i3 entries written in this pass must hold -1.
				for (int j = i + 1; j < difficulty3 && distances[j] != -1; j++) {
					if (actorDelays[distances[j]] > actorDelays[distances[i]]) {
						short word0 = distances[j];
						distances[j] = distances[i];
						distances[i] = word0;
					}
				}
			}
		} catch (Exception exception) {
			exception.printStackTrace();

			System.out.println(new StringBuffer()
					.append("_elementsType  ").append(l1).toString());
		}
	}

	private void drawVisible(Graphics g) {

		// The loop stops at the first -1 or after 120 entries. An exception on one entry is
		// printed and the loop goes on.
		for (int i = 0; i < 120; i++) {
			try {
				if (enemyIndex[i] == -1)
					return;
				drawObject(g, enemyIndex[i]);
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		}
	}

	public void drawElements(Graphics g) {
		int i = 0;

		for (int k = 0; k < difficulty3 && (distances[k]
				!= -1); k++) {

			i = distances[k];

			if (tileTypes[angles[i]] == -3
					|| tileTypes[angles[i]] == -30) {
				drawUnit(g, i);
			} else if (tileTypes[angles[i]] == -20) {
				prtCopy(g, actorSpeeds[angles[i]]);
			}
		}

	}

	public void drawObject(Graphics g2, int p2) {

		int i2 = 0;
		int[] ai = null;
		byte byte2 = 0;
		int k2 = 0, j2 = 0, l2 = 0, i3 = 0, j3 = 0;
		int sprite = 0;
		byte byte1 = 0;
		try {

			// A width of 0 means nothing to draw, and returning here also keeps the division by
			// width below valid.
			if (enemyData[p2][11] == 0)
				return;

			l2 = enemyData[p2][11] >> 1;

			if (enemyData[p2][16] == -10) {

				sprite = (enemyData[p2][9] > 0 ? 3
						: 4);

			} else if (enemyData[p2][16] == -1) {
				sprite = enemyData[p2][17] + 5;
			} else {
				// Any other kind keeps sprite 0.
				switch (colorMap[actorIndexes[enemyData[p2][16]]]) {
					case 2:
						sprite = 2;
						break;
					case 3:
						sprite = 1;
						break;
					case 0:
						sprite = 0;
				}
			}

			byte2 = animFrames3[sprite][enemyData[p2][15]][0];
			byte1 = animFrames3[sprite][enemyData[p2][15]][1];

			ai = new int[enemyData[p2][11]
					* enemyData[p2][10]];

			// This is the source-column step in 8.8 fixed point. A 32-wide frame drawn 64 wide
			// gives 128, so each source column is used twice.
			int k3 = (byte2 << 8) / enemyData[p2][11];

			i2 = -l2;
			k2 = 0;
			for (int count = 0; count < enemyData[p2][11]; count++) {
				// Off-screen columns do not advance k2, so the buffer holds only on-screen
				// columns, and drawing starts at the left edge clamped to 0.
				if ((i3 = enemyData[p2][14] + i2) < 0 || i3 > 131) {
					k2--;
				} else if ((enemyData[p2][16] == -1) || (enemyData[p2][12]
						< bulletY[i3 >> 1] || (enemyData[p2][9] == -2))) {

					j2 = 2;
					drawTileRow(k2, 0, j3 >> 8,
							enemyData[p2][10], enemyData[p2][15],
							frameData[sprite], byte2,
							byte1, ai, 0xff000000,
							enemyData[p2][11], j2);
				}
				i2++;
				k2++;
				j3 += k3;
			}

			i2 = enemyData[p2][14] - l2;
			if (i2 < 0)
				i2 = 0;

			// Buffer slots that are never written stay 0, which drawRGB with alpha processing
			// treats as fully transparent.
			g2.drawRGB(ai, 0, enemyData[p2][11], i2,
					24 + enemyData[p2][13], enemyData[p2][11],
					enemyData[p2][10], true);

			ai = null;

		} catch (Exception exception) {
		}
	}

	public void drawUnit(Graphics g2, int p2)
	{
		int[] ai = null;
		byte byte1 = -1;
		byte byte2 = -1;
		byte byte3 = 0;
		boolean flag = false;
		short word1 = 0;
		byte[][] abyte1 = new byte[1][];

		if (tileTypes[angles[p2]] == -30)
		{
			// The flag is cleared once read, so 13107 is passed to drawTileRow for this one draw
			// only.
			if (cellData2[actorSpeeds[angles[p2]]][1] == 1)
			{
				word1 = 13107;
				cellData2[actorSpeeds[angles[p2]]][1] = 0;
			}
			if (cellData2[actorSpeeds[angles[p2]]][2] > 0)
			{
				byte byte4 = (byte) (colorMap[p2] - 11);
				abyte1[byte3] = npcFrames[byte4][cellData2[actorSpeeds[angles[p2]]][2] - 1];
				// This must pick the same animTable entry that updateVisible used for the width:
				// colorMap + stage + 6 when colorMap is 11, otherwise + 5. Otherwise the frame's
				// proportions will not match the computed width.
				byte byte7 = (byte) (colorMap[p2] + cellData2[actorSpeeds[angles[p2]]][2] + (byte4 == 0 ? 6 : 5));
				byte1 = animTable[byte7][0];
				byte2 = animTable[byte7][1];
				flag = true;
			}
		}
		else if (elementData[p2][2] == 1)
			word1 = 13107;
		if (colorMap[p2] == 17)
		{
			byte1 = animFrames4[1][animFrames4[0][0][currentLevel]][0];
			byte2 = animFrames4[1][animFrames4[0][0][currentLevel]][1];
			abyte1[byte3] = animFrames4[2][animFrames4[0][0][currentLevel]];
			flag = true;
		}
		if (!flag)
		{
			abyte1[byte3] = colorRemap[colorMap[p2]];
			byte byte5 = colorMap[p2];
			byte1 = animTable[byte5][0];
			byte2 = animTable[byte5][1];
		}
		int l1 = elementData[p2][1] >> 1;
		ai = new int[elementData[p2][1] * int8[p2]];

		int j3 = 0;
		int k3 = (byte1 << 8) / elementData[p2][1];

		for (int count = 0, i2 = -l1, j2 = 0; count < elementData[p2][1]; count++, j3 += k3, i2++, j2++)
		{
			int l2 = elementData[p2][0] + i2;
			// Off-screen columns do not advance j2. On-screen columns draw only where the depth is
			// below the bulletY entry plus a 20-unit margin.
			if (l2 < 0 || l2 > 131) {
				j2--;
			}
			else if (actorDelays[p2] < bulletY[l2 >> 1] + 20)
				drawTileRow(j2, 0, j3 >> 8, int8[p2], 0, abyte1, byte1, byte2, ai, word1,
						elementData[p2][1], 1);
		}
		int j4 = elementData[p2][0] - l1;

		j4 += lifeCount;

		if (j4 < 0)
			j4 = 0;

		g2.drawRGB(ai, 0, elementData[p2][1], j4, elementData[p2][3]
				+ 24 + bossPhase,
				elementData[p2][1], int8[p2], true);
		ai = null;
		abyte1 = (byte[][]) null;
	}
}
