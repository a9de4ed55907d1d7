import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {
    private short health;
    private short weaponFlags;
    public int cameraY;
    private byte level;
    public int[][] colorTable;
    public byte[][] levelRows;
    public short[] barHeights;
    public short[] bulletY;
    public short[] barOffsets;
    public byte[] barColors;
    public byte[] barKinds;
    public short[] barIds;
    public byte[] dataBuffer;
    public byte[] animFrames5;
    public byte[] colorMap;
    public short[][] elementData;
    public short[] actorDelays;
    public short[] actorDirs;
    public short[] actorIndexes;
    public byte[][][] cellSizes;
    public byte[][][] altSizes;
    public byte[][][] bgFrames;
    public short[][] actorStats;
    private byte[] levels;
    private byte[][][] cellOffsets3;
    private byte lifeCount;
    private byte bossPhase;
    private byte[][] animFrames2;
    private byte[] cellTrigger;

    /**
     * Draws actor i scaled to its on-screen width (elementData[..][1]) and height (actorDirs[..]).
     * Kinds 0 to 3 come from colorMap. Levels 0-3, 4-11, 12-19 and 20+ select different frames.
     * Below level 20, kinds 0, 2 and 3 compose the frame from a body and an overlay part.
     */
    private void drawItem(Graphics g, int i) {
        byte cellWidth = 0;
        byte cellHeight = 0;
        byte[][] bgData = (byte[][]) null;
        // Default tint is opaque black (0xFF000000); only a hit actor of kinds 0 to 3 gets another
        // value.
        int tint = -16777216;
        int frameIndex = 0;
        int upperCol = 0;
        int lowerCol = 0;
        int yOfs = this.elementData[this.actorIndexes[i]][3] + 24 + this.bossPhase;
        byte paletteToyByte = this.colorMap[this.actorIndexes[i]];
        try {
            // a hit actor is drawn once with a tint of its kind
            if (this.actorStats[i][6] == 1) {
                switch (paletteToyByte) {
                    case 0:
                        tint = -6750208;
                        break;
                    case 1:
                        tint = -11206656;
                        break;
                    case 2:
                        tint = -3407872;
                        break;
                    case 3:
                        tint = -5636096;
                        break;
                    default:
                        break;
                }
                // Resetting to -1 means the tint is applied on this draw only; it returns only
                // when the flag is set to 1 again.
                this.actorStats[i][6] = -1;
            }
            if (paletteToyByte != 0 && paletteToyByte != 2) {
                if (paletteToyByte == 1) {
                    int frame;
                    // Kind 1 maps levels to frames directly: 20→11, 21→12, 22 and above→13; 0→0, 1
                    // and 3→1, 2→2; 4-11→3..6 and 12-19→7..10 by level&3.
                    if (this.levels[i] >= 20) {
                        frame = this.levels[i] - 20 + 11;
                        if (frame > 13) {
                            frame = 13;
                        }
                    } else if (this.levels[i] < 4) {
                        frame = (this.levels[i] & 1) == 1 ? 1 : this.levels[i];
                    } else {
                        frame = (this.levels[i] < 12 ? 0 : 4) + (this.levels[i] & 3) + 3;
                    }
                    bgData = new byte[1][];
                    bgData[0] = this.bgFrames[paletteToyByte][frame];
                    cellWidth = this.cellSizes[paletteToyByte][frame][0];
                    cellHeight = this.cellSizes[paletteToyByte][frame][1];
                } else if (paletteToyByte == 3) {
                    // kind is always 1 here: offsets and part sizes are read from row 1, while
                    // frames and cell sizes come from row 3.
                    int kind = paletteToyByte - 2;
                    if (this.levels[i] >= 20) {
                        int stage = this.levels[i] - 20;
                        if (stage > 3) {
                            stage = 3;
                        }
                        int cell = 2 + stage;
                        // With cell 2..5 this gives frames 13..16. The whole frame set is passed
                        // so drawTileRow picks the frame by this index.
                        frameIndex = cell + 11;
                        cellWidth = this.cellSizes[paletteToyByte][cell][0];
                        cellHeight = this.cellSizes[paletteToyByte][cell][1];
                        bgData = this.bgFrames[paletteToyByte];
                    } else {
                        byte bodyFrame;
                        int cell;
                        int partFrame;
                        int offsetRow;
                        int offsetIndex;
                        int partSizeIndex;
                        int bodyWidth;
                        int splitRow;
                        int startCol;
                        int startRow;
                        if (this.levels[i] < 4) {
                            bodyFrame = this.levels[i];
                            cell = 6 + bodyFrame;
                            partFrame = 2;
                            offsetRow = 2;
                            offsetIndex = this.levels[i];
                            partSizeIndex = 8;
                            bodyWidth = 31;
                            // The lower body half starts at row 14 for level 0 and row 13
                            // otherwise; startRow shifts the whole body down.
                            splitRow = this.levels[i] == 0 ? 14 : 13;
                            startCol = 1;
                            if (this.levels[i] == 1) {
                                startRow = 2;
                            } else {
                                startRow = 0;
                            }
                        } else {
                            bodyFrame = this.levels[i] < 12 ? (byte) 3 : (byte) 4;
                            // Position within each group of four levels: level 9 gives 5&3 = 1,
                            // and level 14 gives 2.
                            offsetIndex = this.levels[i] - 4 & 3;
                            startRow = 0;
                            splitRow = 13;
                            startCol = 0;
                            if (this.levels[i] < 12) {
                                cell = 0;
                                partFrame = offsetIndex + 5;
                                offsetRow = 0;
                                partSizeIndex = offsetIndex;
                                bodyWidth = 37;
                            } else {
                                cell = 1;
                                partFrame = offsetIndex + 9;
                                offsetRow = 1;
                                partSizeIndex = offsetIndex + 4;
                                bodyWidth = 31;
                            }
                        }
                        cellWidth = this.cellSizes[paletteToyByte][cell][0];
                        cellHeight = this.cellSizes[paletteToyByte][cell][1];
                        // The body is placed at row startRow and column startCol inside the cell.
                        // startCol plus bodyWidth must not exceed cellWidth, or rows wrap into the
                        // next.
                        int rowOffset = startRow * cellWidth;
                        int topCol = 0;
                        int bottomCol = 0;
                        int topPos = startCol + rowOffset;
                        int bottomPos = topPos + splitRow * cellWidth;
                        bgData = new byte[1][cellWidth * cellHeight];
                        int length = this.bgFrames[paletteToyByte][bodyFrame].length;
                        int bottomStart = splitRow * bodyWidth;
                        int src = 0;
                        // body: upper and lower halves copied into the cell in one pass
                        for (int j = bottomStart; j < length; j++) {
                            bgData[0][topCol + topPos] = this.bgFrames[paletteToyByte][bodyFrame][src];
                            bgData[0][bottomCol + bottomPos] = this.bgFrames[paletteToyByte][bodyFrame][j];
                            if (++topCol == bodyWidth) {
                                topCol = 0;
                                topPos += cellWidth;
                            }
                            if (++bottomCol == bodyWidth) {
                                bottomCol = 0;
                                bottomPos += cellWidth;
                            }
                            src++;
                        }
                        frameIndex = 0;
                        byte partX = this.cellOffsets3[kind][offsetRow][offsetIndex];
                        int partY = this.cellOffsets3[kind][3][offsetRow] * cellWidth;
                        byte partWidth = this.altSizes[kind][partSizeIndex][0];
                        int partTop = partY + partX;
                        int partHalf = this.altSizes[kind][partSizeIndex][1] >> 1;
                        int partBottom = partTop + partHalf * cellWidth;
                        int partStart = partHalf * this.altSizes[kind][partSizeIndex][0];
                        int partEnd = this.altSizes[kind][partSizeIndex][1] * this.altSizes[kind][partSizeIndex][0];
                        int partTopCol = 0;
                        int partBottomCol = 0;
                        int partSrc = 0;
                        // overlay part: the upper half keeps only opaque pixels
                        for (int j = partStart; j < partEnd; j++) {
                            // Masking off the RGB bits leaves the alpha byte. Only entries whose
                            // alpha is 0xFF overwrite the body, while the lower half is copied
                            // unconditionally.
                            if ((this.colorTable[1][this.bgFrames[paletteToyByte][partFrame][partSrc] & 0xff] & ~0xffffff) == -16777216) {
                                bgData[0][partTopCol + partTop] = this.bgFrames[paletteToyByte][partFrame][partSrc];
                            }
                            bgData[0][partBottomCol + partBottom] = this.bgFrames[paletteToyByte][partFrame][j];
                            if (++partTopCol == partWidth) {
                                partTopCol = 0;
                                partTop += cellWidth;
                            }
                            if (++partBottomCol == partWidth) {
                                partBottomCol = 0;
                                partBottom += cellWidth;
                            }
                            partSrc++;
                        }
                        // health bar above the actor
                        int barWidth = (this.elementData[this.actorIndexes[i]][1] << 12) / cellWidth * 28 >> 12;
                        if (barWidth < 4) {
                            barWidth = 4;
                        }
                        // Example: height 48 gives 3. The result is clamped to 2..5.
                        int barHeight = this.actorDirs[this.actorIndexes[i]] >> 4;
                        if (barHeight < 2) {
                            barHeight = 2;
                        } else if (barHeight > 5) {
                            barHeight = 5;
                        }
                        // The bar sits above the sprite by about 1.5 bar heights plus 2. With
                        // height 3 it starts 3+1+2 = 6 pixels above yOfs.
                        int barY = yOfs - (barHeight + (barHeight >> 1) + 2);
                        int barX = this.elementData[this.actorIndexes[i]][0] - (barWidth >> 1) + this.lifeCount;
                        g.setColor(0);
                        g.drawRect(barX, barY, barWidth, barHeight);
                        // drawRect covers width+1 by height+1 pixels, so the interior starts one
                        // pixel in and is one pixel narrower.
                        barX++;
                        barY++;
                        barWidth--;
                        barHeight--;
                        // Health 30 of 120 on an interior of 13 gives (30<<12)/120 = 1024, and
                        // 1024×13>>12 = 3 red pixels. The max in actorStats[i][16] must be
                        // nonzero.
                        int filled = (this.actorStats[i][0] << 12) / this.actorStats[i][16] * barWidth >> 12;
                        // Any remaining health shows at least one red pixel.
                        if (filled == 0 && this.actorStats[i][0] > 0) {
                            filled = 1;
                        }
                        g.setColor(16711680);
                        g.fillRect(barX, barY, filled, barHeight);
                        g.setColor(255);
                        g.fillRect(barX + filled, barY, barWidth - filled, barHeight);
                    }
                }
            } else if (this.levels[i] >= 20) {
                int stage = this.levels[i] - 20;
                if (stage > 3) {
                    stage = 3;
                }
                int cell = 2 + stage;
                // For kinds 0 and 2, cells 2..5 map to frames 15..18.
                frameIndex = cell + 13;
                cellWidth = this.cellSizes[paletteToyByte][cell][0];
                cellHeight = this.cellSizes[paletteToyByte][cell][1];
                bgData = this.bgFrames[paletteToyByte];
            } else {
                byte bodyFrame;
                int cell;
                int partFrame;
                int offsetRow;
                int offsetIndex;
                int partSizeIndex;
                byte bodyWidth;
                int startRow;
                if (this.levels[i] < 4) {
                    bodyFrame = this.levels[i];
                    cell = 6 + bodyFrame;
                    partFrame = 4;
                    offsetRow = 2;
                    offsetIndex = this.levels[i];
                    partSizeIndex = 8;
                    bodyWidth = this.cellSizes[paletteToyByte][cell][0];
                    if (paletteToyByte == 0) {
                        if (this.levels[i] == 1) {
                            startRow = 2;
                        } else if (this.levels[i] > 1) {
                            startRow = 3;
                        } else {
                            startRow = 0;
                        }
                    } else if (this.levels[i] == 2) {
                        startRow = 8;
                    } else if (this.levels[i] == 3) {
                        startRow = 2;
                    } else {
                        startRow = 0;
                    }
                } else {
                    bodyFrame = this.levels[i] < 12 ? (byte) 5 : (byte) 6;
                    offsetIndex = this.levels[i] - 4 & 3;
                    startRow = 0;
                    if (this.levels[i] < 12) {
                        cell = 0;
                        partFrame = offsetIndex + 7;
                        offsetRow = 0;
                        partSizeIndex = offsetIndex;
                        bodyWidth = this.cellSizes[paletteToyByte][cell][0];
                    } else {
                        cell = 1;
                        partFrame = offsetIndex + 11;
                        offsetRow = 1;
                        partSizeIndex = offsetIndex + 4;
                        // Kind 0 at levels 12-19 copies 41 bytes per body row at cellWidth stride,
                        // so its cell must be at least 41 wide.
                        bodyWidth = paletteToyByte == 0 ? (byte) 41 : this.cellSizes[paletteToyByte][cell][0];
                    }
                }
                cellWidth = this.cellSizes[paletteToyByte][cell][0];
                cellHeight = this.cellSizes[paletteToyByte][cell][1];
                int rowOffset = startRow * cellWidth;
                bgData = new byte[1][cellWidth * cellHeight];
                int length = this.bgFrames[paletteToyByte][bodyFrame].length;
                // Half the height stored at index 2, rounded down, keeps every body row covered by
                // the two-half copy.
                int splitRow = this.cellSizes[paletteToyByte][cell][2] >> 1;
                int topPos = rowOffset;
                int bottomPos = topPos + splitRow * cellWidth;
                int bottomStart = splitRow * bodyWidth;
                int src = 0;
                // body: upper and lower halves copied into the cell in one pass
                for (int j = bottomStart; j < length; j++) {
                    bgData[0][upperCol + topPos] = this.bgFrames[paletteToyByte][bodyFrame][src];
                    bgData[0][lowerCol + bottomPos] = this.bgFrames[paletteToyByte][bodyFrame][j];
                    if (++upperCol == bodyWidth) {
                        upperCol = 0;
                        topPos += cellWidth;
                    }
                    if (++lowerCol == bodyWidth) {
                        lowerCol = 0;
                        bottomPos += cellWidth;
                    }
                    src++;
                }
                frameIndex = 0;
                byte partX = this.cellOffsets3[paletteToyByte][offsetRow][offsetIndex];
                int partY = this.cellOffsets3[paletteToyByte][3][offsetRow] * cellWidth;
                byte partWidth = this.altSizes[paletteToyByte][partSizeIndex][0];
                int partTop = partY + partX;
                int partHalf = this.altSizes[paletteToyByte][partSizeIndex][1] >> 1;
                int partBottom = partTop + partHalf * cellWidth;
                int partStart = partHalf * this.altSizes[paletteToyByte][partSizeIndex][0];
                int partEnd = this.altSizes[paletteToyByte][partSizeIndex][1] * this.altSizes[paletteToyByte][partSizeIndex][0];
                int partTopCol = 0;
                int partBottomCol = 0;
                int partSrc = 0;
                // overlay part: the upper half keeps only opaque pixels
                for (int j = partStart; j < partEnd; j++) {
                    if ((this.colorTable[1][this.bgFrames[paletteToyByte][partFrame][partSrc] & 0xff] & ~0xffffff) == -16777216) {
                        bgData[0][partTopCol + partTop] = this.bgFrames[paletteToyByte][partFrame][partSrc];
                    }
                    bgData[0][partBottomCol + partBottom] = this.bgFrames[paletteToyByte][partFrame][j];
                    if (++partTopCol == partWidth) {
                        partTopCol = 0;
                        partTop += cellWidth;
                    }
                    if (++partBottomCol == partWidth) {
                        partBottomCol = 0;
                        partBottom += cellWidth;
                    }
                    partSrc++;
                }
            }
            int halfWidth = this.elementData[this.actorIndexes[i]][1] >> 1;
            int[] pixels = new int[this.elementData[this.actorIndexes[i]][1] * this.actorDirs[this.actorIndexes[i]]];
            // 8.8 fixed-point step through the source. With cellWidth 40 and on-screen width 20 it
            // is 512, so each screen column advances two source columns.
            int srcStep = (cellWidth << 8) / this.elementData[this.actorIndexes[i]][1];
            int srcX = 0;
            // these levels face the other way: sample the frame mirrored
            if (this.levels[i] > 7 && this.levels[i] < 12 || this.levels[i] > 15 && this.levels[i] < 20) {
                // Start at the last sampled column, srcStep×(width-1), and walk back.
                srcX = srcStep * this.elementData[this.actorIndexes[i]][1] - srcStep;
                srcStep = -srcStep;
            }
            int dx = -halfWidth;
            int column = 0;
            int destX = 0;
            while (column < this.elementData[this.actorIndexes[i]][1]) {
                int screenX = this.elementData[this.actorIndexes[i]][0] + dx;
                if (screenX >= 0 && screenX <= 131) {
                    // bulletY holds one entry per two screen pixels. A column is written only
                    // while actorDelays is below that entry plus 30; otherwise it stays
                    // transparent.
                    if (this.actorDelays[this.actorIndexes[i]] < this.bulletY[screenX >> 1] + 30) {
                        this.drawTileRow(destX, 0, srcX >> 8, this.actorDirs[this.actorIndexes[i]], frameIndex, bgData, cellWidth, cellHeight, pixels, tint, this.elementData[this.actorIndexes[i]][1], paletteToyByte + 3);
                    }
                } else {
                    // Columns outside 0..131 do not advance destX. Visible columns are packed from
                    // the buffer's left edge, and this matches the clamp of drawX to 0.
                    destX--;
                }
                dx++;
                column++;
                destX++;
                srcX += srcStep;
            }
            // Clamping to 0 pairs with the column packing above for actors cut off on the left.
            int drawX = this.elementData[this.actorIndexes[i]][0] - halfWidth + this.lifeCount;
            if (drawX < 0) {
                drawX = 0;
            }
            g.drawRGB(pixels, 0, this.elementData[this.actorIndexes[i]][1], drawX, yOfs, this.elementData[this.actorIndexes[i]][1], this.actorDirs[this.actorIndexes[i]], true);
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("------");
        }
    }

    /**
     * Draws one two-pixel-wide strip per bulletY entry, smoothing isolated heights just ahead of
     * drawing them.
     */
    private void renderItems() {
        int itemCount = this.bulletY.length;
        int yPaddedPos = 0;
        byte frameId = 0;
        byte paletteId = 0;

        for (int i = 0; i < itemCount; i++) {
            // Centres the strip in 100 rows: height 60 gives (100-60)>>1 = 20.
            yPaddedPos = (100 - this.barHeights[i]) >> 1;
            boolean ap = false;

            int index;
            // 平滑与两侧相邻高度都不一致的单个高度
            if (i + 2 < itemCount)
            {
                index = i + 1;
                // The threshold is an eighth of the middle height: for height 40 it is 5, so
                // neighbours 46 and 47 both exceed it and the middle becomes 46. A middle taller
                // than both neighbours is replaced with no threshold.
                int threshold = this.barHeights[index] >> 3;
                if (this.barHeights[i] - this.barHeights[index] > threshold && this.barHeights[i + 2] - this.barHeights[index] > threshold || this.barHeights[i] < this.barHeights[index] && this.barHeights[i + 2] < this.barHeights[index]) {
                    // This writes into barHeights, so the next strip is drawn with the smoothed
                    // height and serves as the left neighbour of the next check.
                    this.barHeights[index] = this.barHeights[i];
                    if (this.barColors[index] != this.barColors[i] && this.barColors[index] != this.barColors[i + 2]) {
                        this.barColors[index] = this.barColors[i];
                    }
                }
            }

            // A cellTrigger value of -1 means this strip has no trigger.
            if (this.cellTrigger[this.barIds[i]] != -1 && this.barKinds[i] == this.animFrames2[this.cellTrigger[this.barIds[i]]][2]) {
                ap = true;
                paletteId = this.animFrames2[this.cellTrigger[this.barIds[i]]][1];
                // frameId and paletteId are declared outside the loop. A trigger value outside
                // 1..4 passes on the frameId left by an earlier strip, or 0 if none.
                switch (this.animFrames5[this.animFrames2[this.cellTrigger[this.barIds[i]]][0]]) {
                    case 1:
                    case 2:
                    case 3:
                        frameId = 17;
                        break;
                    case 4:
                        if ((this.dataBuffer[this.animFrames2[this.cellTrigger[this.barIds[i]]][0]] & 1) == 1) {
                            frameId = 19;
                        } else {
                            frameId = 18;
                        }
                }
            }

            // Strip i is drawn at x = i×2.
            this.drawTileColumn(i << 1, yPaddedPos, this.barOffsets[i], this.barHeights[i], this.barColors[i], this.levelRows, ap, paletteId, frameId);
        }
    }
}
