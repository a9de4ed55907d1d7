import java.io.DataInputStream;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {

    public byte[][][] frameData;
    public short[][] enemyData;
    public short[] enemyIndex;
    private short health;
    private byte footerHeight;
    private short[] loadProgress;
    private int heading = 0;
    private int tick = 0;
    public int[][] colorTable;
    private byte[] buffer2;
    public byte[][][] altSizes;
    public byte[][][] cellSizes;
    public byte[][][] animFrames3;
    public byte[][][] bgFrames;

	// Clears the enemy slots and cuts the sprite frames out of the sheets stored in "/f.s".
	private void loadFrameData() {
		int index;
		// enemyData and enemyIndex are walked with one index, so enemyData must be at least as
		// long as enemyIndex. Each slot is reset to a null record and index -1.
		for (index = 0; index < this.enemyIndex.length; index++) {
			this.enemyData[index] = null;
			this.enemyIndex[index] = -1;
		}
		// Both tables hold eight sets. frameData[i] is sized from animFrames3[i], so the size
		// table must be filled before the allocation loop below.
		this.animFrames3 = new byte[8][][];
		this.frameData = new byte[8][][];
		// width and height of each frame
		this.animFrames3[0] = new byte[4][];
		this.animFrames3[0][0] = new byte[]{7, 8};
		this.animFrames3[0][1] = new byte[]{24, 15};
		this.animFrames3[0][2] = new byte[]{25, 14};
		this.animFrames3[0][3] = new byte[]{22, 20};
		this.animFrames3[1] = new byte[3][];
		this.animFrames3[1][0] = new byte[]{23, 20};
		this.animFrames3[1][1] = new byte[]{20, 23};
		this.animFrames3[1][2] = new byte[]{23, 20};
		this.animFrames3[2] = new byte[4][];
		this.animFrames3[2][0] = new byte[]{9, 8};
		this.animFrames3[2][1] = new byte[]{12, 12};
		this.animFrames3[2][2] = new byte[]{17, 20};
		this.animFrames3[2][3] = new byte[]{17, 20};
		this.animFrames3[3] = new byte[3][];
		this.animFrames3[3][0] = new byte[]{27, 31};
		this.animFrames3[3][1] = new byte[]{25, 31};
		this.animFrames3[3][2] = new byte[]{34, 26};
		this.animFrames3[4] = new byte[4][];
		this.animFrames3[4][0] = new byte[]{21, 18};
        this.animFrames3[4][1] = new byte[]{25, 21};
        this.animFrames3[4][2] = new byte[]{41, 31};
        this.animFrames3[4][3] = new byte[]{38, 30};
		this.animFrames3[5] = new byte[4][];
		this.animFrames3[5][0] = new byte[]{24, 23};
		this.animFrames3[5][1] = new byte[]{23, 23};
		this.animFrames3[5][2] = new byte[]{24, 23};
		this.animFrames3[5][3] = new byte[]{23, 23};
        this.animFrames3[6] = new byte[4][];
        this.animFrames3[6][0] = new byte[]{24, 24};
        this.animFrames3[6][1] = new byte[]{24, 24};
        this.animFrames3[6][2] = new byte[]{24, 24};
        this.animFrames3[6][3] = new byte[]{24, 24};
		this.animFrames3[7] = new byte[4][];
		this.animFrames3[7][0] = new byte[]{24, 24};
		this.animFrames3[7][1] = new byte[]{24, 24};
		this.animFrames3[7][2] = new byte[]{24, 24};
		this.animFrames3[7][3] = new byte[]{24, 24};
		for (index = 0; index < this.frameData.length; index++) {
			this.frameData[index] = new byte[this.animFrames3[index].length][];
			for (int frame = 0; frame < this.frameData[index].length; frame++) {
				// Each frame buffer holds width × height bytes. For frame [0][1], 24 × 15 gives
				// 360.
				this.frameData[index][frame] = new byte[this.animFrames3[index][frame][0] * this.animFrames3[index][frame][1]];
			}
		}
		byte[][] tileData = new byte[1][];
		// The resource is read strictly in order: a palette first, then eight sheets in set order
		// 0 to 7. Reordering the reads below would cut frames from the wrong sheet.
		DataInputStream stream = this.openResource("/f.s");
		// The palette goes to colorTable slot 2. initSizeTables uses slots 3 to 6, so the slots do
		// not overlap.
		this.readPalette(stream, this.colorTable, 2, true);
		this.readByteArray(stream, 0, tileData, 0, true);
		// stride is the row width of the current sheet
		int stride = 78;
		int srcPos;
		// An offset is row × stride + column, so stride * 6 is row 6, column 0. The width is
		// passed twice and must equal the first entry of the frame's pair in animFrames3, because
		// the buffer was sized from that pair.
		this.copyByteTiles(tileData[0], this.frameData[0][0], stride * 6, 7, -1, 7, stride);
		srcPos = stride * 3;
		// Frames [0][1] and [0][2] sit side by side on row 3: column 7 + width 24 = column 31.
		this.copyByteTiles(tileData[0], this.frameData[0][1], srcPos + 7, 24, -1, 24, stride);
		this.copyByteTiles(tileData[0], this.frameData[0][2], srcPos + 31, 25, -1, 25, stride);
		this.copyByteTiles(tileData[0], this.frameData[0][3], 56, 22, -1, 22, stride);
		// Drops the finished sheet before the next one is read, so only one sheet is referenced at
		// a time.
		tileData[0] = null;
		this.readByteArray(stream, 0, tileData, 0, true);
		stride = 66;
		this.copyByteTiles(tileData[0], this.frameData[1][0], 0, 23, -1, 23, stride);
		this.copyByteTiles(tileData[0], this.frameData[1][1], 23, 20, -1, 20, stride);
		this.copyByteTiles(tileData[0], this.frameData[1][2], 43, 23, -1, 23, stride);
		tileData[0] = null;
		this.readByteArray(stream, 0, tileData, 0, true);
		stride = 55;
		this.copyByteTiles(tileData[0], this.frameData[2][0], stride * 5, 9, -1, 9, stride);
		srcPos = stride * 4;
		this.copyByteTiles(tileData[0], this.frameData[2][1], srcPos + 9, 12, -1, 12, stride);
		this.copyByteTiles(tileData[0], this.frameData[2][2], 21, 17, -1, 17, stride);
		this.copyByteTiles(tileData[0], this.frameData[2][3], 38, 17, -1, 17, stride);
		tileData[0] = null;
		this.readByteArray(stream, 0, tileData, 0, true);
		stride = 86;
		this.copyByteTiles(tileData[0], this.frameData[3][0], 0, 27, -1, 27, stride);
		this.copyByteTiles(tileData[0], this.frameData[3][1], 27, 25, -1, 25, stride);
		this.copyByteTiles(tileData[0], this.frameData[3][2], stride * 5 + 52, 34, -1, 34, stride);
		tileData[0] = null;
		this.readByteArray(stream, 0, tileData, 0, true);
		stride = 126;
		this.copyByteTiles(tileData[0], this.frameData[4][0], stride * 13, 21, -1, 21, stride);
		srcPos = stride * 10;
		this.copyByteTiles(tileData[0], this.frameData[4][1], srcPos + 21, 25, -1, 25, stride);
		this.copyByteTiles(tileData[0], this.frameData[4][2], 46, 41, -1, 41, stride);
		this.copyByteTiles(tileData[0], this.frameData[4][3], 87, 38, -1, 38, stride);
		tileData[0] = null;
		this.readByteArray(stream, 0, tileData, 0, true);
		stride = 94;
		// The set 5 frames lie in one row, each starting where the previous one ended: 0, 24, 24 +
		// 23 = 47, 47 + 24 = 71.
		this.copyByteTiles(tileData[0], this.frameData[5][0], 0, 24, -1, 24, stride);
		this.copyByteTiles(tileData[0], this.frameData[5][1], 24, 23, -1, 23, stride);
		this.copyByteTiles(tileData[0], this.frameData[5][2], 47, 24, -1, 24, stride);
		this.copyByteTiles(tileData[0], this.frameData[5][3], 71, 23, -1, 23, stride);
		tileData[0] = null;
		this.readByteArray(stream, 0, tileData, 0, true);
		stride = 96;
		// Sets 6 and 7 share one layout: four 24-wide frames at columns 0, 24, 48 and 72 of a
		// 96-wide sheet.
		this.copyByteTiles(tileData[0], this.frameData[6][0], 0, 24, -1, 24, stride);
		this.copyByteTiles(tileData[0], this.frameData[6][1], 24, 24, -1, 24, stride);
		this.copyByteTiles(tileData[0], this.frameData[6][2], 48, 24, -1, 24, stride);
		this.copyByteTiles(tileData[0], this.frameData[6][3], 72, 24, -1, 24, stride);
		tileData[0] = null;
		this.readByteArray(stream, 0, tileData, 0, true);
		stride = 96;
		this.copyByteTiles(tileData[0], this.frameData[7][0], 0, 24, -1, 24, stride);
		this.copyByteTiles(tileData[0], this.frameData[7][1], 24, 24, -1, 24, stride);
		this.copyByteTiles(tileData[0], this.frameData[7][2], 48, 24, -1, 24, stride);
		this.copyByteTiles(tileData[0], this.frameData[7][3], 72, 24, -1, 24, stride);
		tileData[0] = null;
		// A failed close is ignored, since every frame has already been copied out.
		try {
			stream.close();
		} catch (Exception e) {
		}
		stream = null;
	}

    // Fills an enemy slot; kind 1 gets a longer record with extra fields.
    private void setSpriteAttributes(short slot, short w, short h, int x, int y, int fallback, byte kind, int extra) {
        // kind must be 0, 1 or 2. Any other value leaves count at 0, and the first write below
        // throws ArrayIndexOutOfBoundsException. Record lengths are 21 for kind 0, 23 for kind 2
        // and 25 for kind 1.
        int count = 0;
        switch (kind) {
            case 0:
                count = 21;
                break;
            case 1:
                count = 25;
                break;
            case 2:
                count = 23;
                break;
        }
        // A new array replaces any record already in the slot. Fields not written here start at 0;
        // fields 6 to 14 are never written, for any kind.
        this.enemyData[slot] = new short[count];
        this.enemyData[slot][0] = w;
        this.enemyData[slot][1] = h;
        // x and y are cut to 16 bits, so values outside -32768..32767 wrap.
        this.enemyData[slot][2] = (short) x;
        this.enemyData[slot][3] = (short) y;
        // Fields 4 and 5 start as copies of w and h. Kind 1 keeps a third copy in 22 and 23.
        this.enemyData[slot][4] = w;
        this.enemyData[slot][5] = h;
        // Kind 1 always gets -10 here, and its fallback argument is ignored.
        this.enemyData[slot][16] = (short) (kind == 1 ? -10 : fallback);
        // The heading is copied when the record is created. Later changes to heading do not reach
        // this record.
        this.enemyData[slot][17] = (short) heading;
        // Only kind 1 writes fields 15 and 18 to 24. For kind 2, fields 15 and 18 to 22 stay 0,
        // and for kind 0 fields 15 and 18 to 20 stay 0.
        if (kind == 1) {
        	 this.enemyData[slot][15] = -1;
             this.enemyData[slot][18] = 38;
             this.enemyData[slot][19] = 5;
             this.enemyData[slot][20] = 1;
             this.enemyData[slot][21] = 1;
             this.enemyData[slot][22] = w;
             this.enemyData[slot][23] = h;
             this.enemyData[slot][24] = (short) extra;
        }
    }

    // Builds the size tables and cuts the frames of the four "/eN.s" sheets.
    private void initSizeTables() {
        // Several rows repeat pairs from frameSizes below. cellSizes[1] equals frameSizes[1] entry
        // for entry. cellSizes[0][2..5], [2][2..5] and [3][2..5] equal the last four pairs of
        // frameSizes[0], [2] and [3]. Keep them in step when a sheet changes.
        this.cellSizes = new byte[4][][];
        this.cellSizes[0] = new byte[10][];
        this.cellSizes[0][0] = new byte[]{52, 60, 45};
        this.cellSizes[0][1] = new byte[]{47, 60, 33};
        this.cellSizes[0][2] = new byte[]{53, 60};
        this.cellSizes[0][3] = new byte[]{51, 44};
        this.cellSizes[0][4] = new byte[]{50, 25};
        this.cellSizes[0][5] = new byte[]{45, 15};
        this.cellSizes[0][6] = new byte[]{55, 60, 41};
        this.cellSizes[0][7] = new byte[]{54, 60, 39};
        this.cellSizes[0][8] = new byte[]{41, 60, 44};
        this.cellSizes[0][9] = new byte[]{54, 60, 40};
        this.cellSizes[1] = new byte[14][];
        this.cellSizes[1][0] = new byte[]{56, 39};
        this.cellSizes[1][1] = new byte[]{61, 39};
        this.cellSizes[1][2] = new byte[]{60, 39};
        this.cellSizes[1][3] = new byte[]{57, 40};
        this.cellSizes[1][4] = new byte[]{60, 40};
        this.cellSizes[1][5] = new byte[]{60, 40};
        this.cellSizes[1][6] = new byte[]{60, 40};
        this.cellSizes[1][7] = new byte[]{60, 39};
        this.cellSizes[1][8] = new byte[]{56, 41};
        this.cellSizes[1][9] = new byte[]{60, 40};
        this.cellSizes[1][10] = new byte[]{57, 41};
        this.cellSizes[1][11] = new byte[]{60, 38};
        this.cellSizes[1][12] = new byte[]{57, 33};
        this.cellSizes[1][13] = new byte[]{51, 19};
        this.cellSizes[2] = new byte[10][];
        this.cellSizes[2][0] = new byte[]{46, 73, 35};
        this.cellSizes[2][1] = new byte[]{45, 73, 38};
        this.cellSizes[2][2] = new byte[]{42, 71};
        this.cellSizes[2][3] = new byte[]{45, 47};
        this.cellSizes[2][4] = new byte[]{40, 39};
        this.cellSizes[2][5] = new byte[]{37, 16};
        this.cellSizes[2][6] = new byte[]{46, 73, 37};
        this.cellSizes[2][7] = new byte[]{46, 73, 37};
        this.cellSizes[2][8] = new byte[]{34, 73, 33};
        this.cellSizes[2][9] = new byte[]{38, 73, 37};
        this.cellSizes[3] = new byte[8][];
        this.cellSizes[3][0] = new byte[]{44, 59, 26};
        this.cellSizes[3][1] = new byte[]{42, 60, 27};
        this.cellSizes[3][2] = new byte[]{39, 57};
        this.cellSizes[3][3] = new byte[]{39, 44};
        this.cellSizes[3][4] = new byte[]{40, 23};
        this.cellSizes[3][5] = new byte[]{36, 12};
        this.cellSizes[3][6] = new byte[]{32, 59, 29};
        this.cellSizes[3][7] = new byte[]{32, 59, 27};
        this.altSizes = new byte[3][][];
        // width and height of each frame cut from the sheets below
        byte[][][] frameSizes = new byte[][][]{
                new byte[][]{
                    new byte[]{55, 41},
                    new byte[]{54, 39},
                    new byte[]{41, 44},
                    new byte[]{54, 40},
                    new byte[]{32, 29},
                    new byte[]{52, 45},
                    new byte[]{41, 33},
                    new byte[]{24, 28},
                    new byte[]{31, 28},
                    new byte[]{37, 28},
                    new byte[]{24, 28},
                    new byte[]{34, 27},
                    new byte[]{26, 27},
                    new byte[]{24, 27},
                    new byte[]{23, 27},
                    new byte[]{53, 60},
                    new byte[]{51, 44},
                    new byte[]{50, 25},
                    new byte[]{45, 15}
                },
                new byte[][]{
                    new byte[]{56, 39},
                    new byte[]{61, 39},
                    new byte[]{60, 39},
                    new byte[]{57, 40},
                    new byte[]{60, 40},
                    new byte[]{60, 40},
                    new byte[]{60, 40},
                    new byte[]{60, 39},
                    new byte[]{56, 41},
                    new byte[]{60, 40},
                    new byte[]{57, 41},
                    new byte[]{60, 38},
                    new byte[]{57, 33},
                    new byte[]{51, 19}
                },
                new byte[][]{
                    new byte[]{46, 37},
                    new byte[]{46, 37},
                    new byte[]{34, 33},
                    new byte[]{38, 37},
                    new byte[]{25, 44},
                    new byte[]{46, 35},
                    new byte[]{45, 38},
                    new byte[]{28, 45},
                    new byte[]{35, 45},
                    new byte[]{35, 45},
                    new byte[]{16, 45},
                    new byte[]{26, 43},
                    new byte[]{26, 43},
                    new byte[]{37, 43},
                    new byte[]{30, 43},
                    new byte[]{42, 71},
                    new byte[]{45, 47},
                    new byte[]{40, 39},
                    new byte[]{37, 16}
                },
                new byte[][]{
                    new byte[]{31, 29},
                    new byte[]{31, 27},
                    new byte[]{31, 30},
                    new byte[]{37, 26},
                    new byte[]{31, 27},
                    new byte[]{38, 34},
                    new byte[]{28, 34},
                    new byte[]{26, 34},
                    new byte[]{36, 34},
                    new byte[]{30, 36},
                    new byte[]{31, 36},
                    new byte[]{20, 36},
                    new byte[]{18, 36},
                    new byte[]{39, 57},
                    new byte[]{39, 44},
                    new byte[]{40, 23},
                    new byte[]{36, 12}
                }
            };
            // The altSizes rows copy pairs from frameSizes. altSizes[0] is frameSizes[0][7..14]
            // followed by [0][4]. altSizes[1] is frameSizes[3][5..12] followed by [3][2].
            // altSizes[2] is frameSizes[2][7..14] followed by [2][4].
            this.altSizes[0] = new byte[9][];
            this.altSizes[0][0] = new byte[]{24, 28};
            this.altSizes[0][1] = new byte[]{31, 28};
            this.altSizes[0][2] = new byte[]{37, 28};
            this.altSizes[0][3] = new byte[]{24, 28};
            this.altSizes[0][4] = new byte[]{34, 27};
            this.altSizes[0][5] = new byte[]{26, 27};
            this.altSizes[0][6] = new byte[]{24, 27};
            this.altSizes[0][7] = new byte[]{23, 27};
            this.altSizes[0][8] = new byte[]{32, 29};
            this.altSizes[1] = new byte[9][];
            this.altSizes[1][0] = new byte[]{38, 34};
            this.altSizes[1][1] = new byte[]{28, 34};
            this.altSizes[1][2] = new byte[]{26, 34};
            this.altSizes[1][3] = new byte[]{36, 34};
            this.altSizes[1][4] = new byte[]{30, 36};
            this.altSizes[1][5] = new byte[]{31, 36};
            this.altSizes[1][6] = new byte[]{20, 36};
            this.altSizes[1][7] = new byte[]{18, 36};
            this.altSizes[1][8] = new byte[]{31, 30};
            this.altSizes[2] = new byte[9][];
            this.altSizes[2][0] = new byte[]{28, 45};
            this.altSizes[2][1] = new byte[]{35, 45};
            this.altSizes[2][2] = new byte[]{35, 45};
            this.altSizes[2][3] = new byte[]{16, 45};
            this.altSizes[2][4] = new byte[]{26, 43};
            this.altSizes[2][5] = new byte[]{26, 43};
            this.altSizes[2][6] = new byte[]{37, 43};
            this.altSizes[2][7] = new byte[]{30, 43};
            this.altSizes[2][8] = new byte[]{25, 44};
            // Four sheets, matching the four frameSizes sets and the fixed loop bound below.
            this.bgFrames = new byte[4][][];

            for (int sheet = 0; sheet < 4; sheet++) {
            byte[][] tileData = new byte[1][];
            // Each sheet opens its own resource, /e0.s to /e3.s. A palette is read into slot 3 +
            // sheet (3 to 6) before the pixel data.
            DataInputStream stream = this.openResource("/e" + sheet + ".s");
            this.readPalette(stream, this.colorTable, 3 + sheet, true);
            this.readByteArray(stream, 0, tileData, 0, true);
            // The frame count per sheet comes from frameSizes: 19, 14, 19 and 17. Each branch
            // below fills exactly that many buffers.
            this.bgFrames[sheet] = new byte[frameSizes[sheet].length][];

            for (int frame = 0; frame < frameSizes[sheet].length; frame++) {
                this.bgFrames[sheet][frame] = new byte[frameSizes[sheet][frame][0] * frameSizes[sheet][frame][1]];
            }

            // Progress rises by 3 here, by 3 once in the middle of each branch and by 3 after
            // close. That is 9 per sheet and 36 for all four, so loadProgress needs at least two
            // entries.
            this.loadProgress[1] += 3;
            // stride is the row width of the current sheet
            int stride;
            if (sheet == 0) {
            stride = 168;
            // Frame 0 starts at row 81, column 104: 81 × 168 + 104 = 13712.
            this.copyByteTiles(tileData[0], this.bgFrames[sheet][0], 81 * stride + 104, 55, -1, 55, stride);
            this.copyByteTiles(tileData[0], this.bgFrames[sheet][1], 139 * stride, 54, -1, 54, stride);
            this.copyByteTiles(tileData[0], this.bgFrames[sheet][2], 100 * stride + 54, 41, -1, 41, stride);
            this.copyByteTiles(tileData[0], this.bgFrames[sheet][3], 122 * stride + 95, 54, -1, 54, stride);
            this.copyByteTiles(tileData[0], this.bgFrames[sheet][4], 144 * stride + 54, 32, -1, 32, stride);
            this.copyByteTiles(tileData[0], this.bgFrames[sheet][5], 34 * stride, 52, -1, 52, stride);
            this.copyByteTiles(tileData[0], this.bgFrames[sheet][6], 0, 41, -1, 41, stride);
            // Frames 7 to 10 run along row 27, each starting at the previous column plus its
            // width: 52 + 24 = 76, 76 + 31 = 107, 107 + 37 = 144.
            this.copyByteTiles(tileData[0], this.bgFrames[sheet][7], 27 * stride + 52, 24, -1, 24, stride);
            this.copyByteTiles(tileData[0], this.bgFrames[sheet][8], 27 * stride + 76, 31, -1, 31, stride);
            this.copyByteTiles(tileData[0], this.bgFrames[sheet][9], 27 * stride + 107, 37, -1, 37, stride);
            this.loadProgress[1] += 3;
            this.copyByteTiles(tileData[0], this.bgFrames[sheet][10], 27 * stride + 144, 24, -1, 24, stride);
            this.copyByteTiles(tileData[0], this.bgFrames[sheet][11], 41, 34, -1, 34, stride);
            this.copyByteTiles(tileData[0], this.bgFrames[sheet][12], 75, 26, -1, 26, stride);
            this.copyByteTiles(tileData[0], this.bgFrames[sheet][13], 101, 24, -1, 24, stride);
            this.copyByteTiles(tileData[0], this.bgFrames[sheet][14], 125, 23, -1, 23, stride);
            this.copyByteTiles(tileData[0], this.bgFrames[sheet][15], stride * 79, 53, -1, 53, stride);
            this.copyByteTiles(tileData[0], this.bgFrames[sheet][16], stride * 56 + 53, 51, -1, 51, stride);
            this.copyByteTiles(tileData[0], this.bgFrames[sheet][17], stride * 55 + 104, 50, -1, 50, stride);
            this.copyByteTiles(tileData[0], this.bgFrames[sheet][18], stride * 163 + 104, 45, -1, 45, stride);
            } else if (sheet == 1) {
            stride = 414;
            this.copyByteTiles(tileData[0], this.bgFrames[sheet][0], 233, 56, -1, 56, stride);
            this.copyByteTiles(tileData[0], this.bgFrames[sheet][1], 289, 61, -1, 61, stride);
            this.copyByteTiles(tileData[0], this.bgFrames[sheet][2], 39 * stride + 237, 60, -1, 60, stride);
            // Frames 3 to 6 share row 41 at columns 0, 57, 117 and 177, each being the previous
            // column plus its width.
            this.copyByteTiles(tileData[0], this.bgFrames[sheet][3], 41 * stride, 57, -1, 57, stride);
            this.copyByteTiles(tileData[0], this.bgFrames[sheet][4], 41 * stride + 57, 60, -1, 60, stride);
            this.copyByteTiles(tileData[0], this.bgFrames[sheet][5], 41 * stride + 117, 60, -1, 60, stride);
            this.copyByteTiles(tileData[0], this.bgFrames[sheet][6], 41 * stride + 177, 60, -1, 60, stride);
            this.loadProgress[1] += 3;
            this.copyByteTiles(tileData[0], this.bgFrames[sheet][7], 0, 60, -1, 60, stride);
            this.copyByteTiles(tileData[0], this.bgFrames[sheet][8], 60, 56, -1, 56, stride);
            this.copyByteTiles(tileData[0], this.bgFrames[sheet][9], 116, 60, -1, 60, stride);
            this.copyByteTiles(tileData[0], this.bgFrames[sheet][10], 176, 57, -1, 57, stride);
            this.copyByteTiles(tileData[0], this.bgFrames[sheet][11], 39 * stride + 297, 60, -1, 60, stride);
            this.copyByteTiles(tileData[0], this.bgFrames[sheet][12], 357, 57, -1, 57, stride);
            this.copyByteTiles(tileData[0], this.bgFrames[sheet][13], 32 * stride + 361, 51, -1, 51, stride);
            } else if (sheet == 2) {
            stride = 166;
            this.copyByteTiles(tileData[0], this.bgFrames[sheet][0], 88 * stride, 46, -1, 46, stride);
            this.copyByteTiles(tileData[0], this.bgFrames[sheet][1], 88 * stride + 46, 46, -1, 46, stride);
            this.copyByteTiles(tileData[0], this.bgFrames[sheet][2], 96 * stride + 92, 34, -1, 34, stride);
            this.copyByteTiles(tileData[0], this.bgFrames[sheet][3], 90 * stride + 126, 38, -1, 38, stride);
            this.copyByteTiles(tileData[0], this.bgFrames[sheet][4], 129 * stride + 134, 25, -1, 25, stride);
            this.copyByteTiles(tileData[0], this.bgFrames[sheet][5], 0, 46, -1, 46, stride);
            this.copyByteTiles(tileData[0], this.bgFrames[sheet][6], 45 * stride, 45, -1, 45, stride);
            this.copyByteTiles(tileData[0], this.bgFrames[sheet][7], 46, 28, -1, 28, stride);
            this.copyByteTiles(tileData[0], this.bgFrames[sheet][8], 74, 35, -1, 35, stride);
            this.copyByteTiles(tileData[0], this.bgFrames[sheet][9], 109, 35, -1, 35, stride);
            this.loadProgress[1] += 3;
            this.copyByteTiles(tileData[0], this.bgFrames[sheet][10], 144, 16, -1, 16, stride);
            this.copyByteTiles(tileData[0], this.bgFrames[sheet][11], 45 * stride + 45, 26, -1, 26, stride);
            this.copyByteTiles(tileData[0], this.bgFrames[sheet][12], 45 * stride + 71, 26, -1, 26, stride);
            this.copyByteTiles(tileData[0], this.bgFrames[sheet][13], 45 * stride + 97, 37, -1, 37, stride);
            this.copyByteTiles(tileData[0], this.bgFrames[sheet][14], 45 * stride + 134, 30, -1, 30, stride);
            this.copyByteTiles(tileData[0], this.bgFrames[sheet][15], stride * 125, 42, -1, 42, stride);
            this.copyByteTiles(tileData[0], this.bgFrames[sheet][16], stride * 149 + 42, 45, -1, 45, stride);
            this.copyByteTiles(tileData[0], this.bgFrames[sheet][17], stride * 157 + 87, 40, -1, 40, stride);
            this.copyByteTiles(tileData[0], this.bgFrames[sheet][18], stride * 180 + 127, 37, -1, 37, stride);
            } else if (sheet == 3) {
            stride = 165;
            this.copyByteTiles(tileData[0], this.bgFrames[sheet][0], 70 * stride + 101, 31, -1, 31, stride);
            this.copyByteTiles(tileData[0], this.bgFrames[sheet][1], 70 * stride + 132, 31, -1, 31, stride);
            this.copyByteTiles(tileData[0], this.bgFrames[sheet][2], 40 * stride + 134, 31, -1, 31, stride);
            this.copyByteTiles(tileData[0], this.bgFrames[sheet][3], 0, 37, -1, 37, stride);
            this.copyByteTiles(tileData[0], this.bgFrames[sheet][4], 34 * stride, 31, -1, 31, stride);
            this.copyByteTiles(tileData[0], this.bgFrames[sheet][5], 37, 38, -1, 38, stride);
            this.copyByteTiles(tileData[0], this.bgFrames[sheet][6], 75, 28, -1, 28, stride);
            this.copyByteTiles(tileData[0], this.bgFrames[sheet][7], 103, 26, -1, 26, stride);
            this.copyByteTiles(tileData[0], this.bgFrames[sheet][8], 129, 36, -1, 36, stride);
            this.loadProgress[1] += 3;
            this.copyByteTiles(tileData[0], this.bgFrames[sheet][9], 34 * stride + 31, 30, -1, 30, stride);
            this.copyByteTiles(tileData[0], this.bgFrames[sheet][10], 34 * stride + 61, 31, -1, 31, stride);
            this.copyByteTiles(tileData[0], this.bgFrames[sheet][11], 34 * stride + 92, 20, -1, 20, stride);
            this.copyByteTiles(tileData[0], this.bgFrames[sheet][12], 34 * stride + 112, 18, -1, 18, stride);
            this.copyByteTiles(tileData[0], this.bgFrames[sheet][13], 70 * stride, 39, -1, 39, stride);
            this.copyByteTiles(tileData[0], this.bgFrames[sheet][14], 83 * stride + 39, 39, -1, 39, stride);
            this.copyByteTiles(tileData[0], this.bgFrames[sheet][15], stride * 104 + 78, 40, -1, 40, stride);
            this.copyByteTiles(tileData[0], this.bgFrames[sheet][16], stride * 115 + 118, 36, -1, 36, stride);
            }

            // Drops the finished sheet before the next iteration reads another.
            tileData = null;

            // A failed close is ignored, since the sheet's frames have already been copied out.
            try {
            stream.close();
            } catch (Exception e) {
            }

            this.loadProgress[1] += 3;
            }

            frameSizes = null;
    }

}
