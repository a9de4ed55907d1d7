import java.io.DataInputStream;
import java.util.Hashtable;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {
    public int menuOffset;
    private int heading = 0;
    private int screenHeight;
    private int playerX = 0;
    private int playerY = 0;
    private byte[] buffer2;
    private short cellCount2;
    private byte stage;
    private byte phase;
    private short bulletCount;
    private short health;
    private short rowSpan;
    private long lastTime;
    private int cellSize;
    private byte crateCount;
    private byte colorMode;
    private short bonusTimer;
    public int cameraX;
    public int cameraY;
    public short flashTimer;
    private byte keyState;
    private byte keyRepeat;
    private byte keyHeld;
    private int counter;
    private boolean keyPressed = false;
    public int mapWidth;
    public int mapHeight;
    public byte difficulty2;
    public int[] tileTypes;
    public int[] backgroundPixels;
    public int[][] colorTable;
    public byte currentLevel;
    public byte[][] damageTable;
    public byte[] crateCounts;
    public short[] bulletY;
    public short[] barOffsets;
    public byte[] buffer;
    public byte[] deathTimers;
    public byte[] cellOffsets2;
    public byte[] animFrames5;
    public byte[] dataBuffer;
    public byte difficulty3;
    public byte[][] tileData;
    public byte[] colorMap;
    public short[] angles;
    public short[] distances;
    public short[][] cellOffsets;
    public short[][] elementData;
    public short[] actorSpeeds;
    public short[] actorDelays;
    public short[] actorDirs;
    public byte[][] colorRemap;
    public byte actorCount;
    public short[] actorIndexes;
    public long[] checksums;
    private byte[] levels;
    private int[][] barBounds;
    private int dialogState;
    private int menuIndex = -1;
    private short bestScore;
    private int elapsedTicks;
    private byte gameMode;
    private byte gameState2;
    private byte nextScreen = -1;
    private byte pauseTimer;
    private byte gameState = 0;
    private byte columnCount = 11;
    private int flashColor;
    private byte colorIndex;
    private int frameCount;
    private byte[] colorBytes;
    private int counterA;
    private int actionCount;
    private int counterC;
    private boolean fastMode;
    private Hashtable cacheTable;
    private byte[][] menuOptions;
    private byte redrawFlag;
    private byte[][][] frameSizes;
    private byte ammo;
    private byte animSpeed;
    private byte menuDepth;
    private byte[] cellFlags;
    private byte[] cellMarks;
    private byte backgroundMode;
    private byte bannerHeight;
    private short[] cellAttrs;
    private byte cellCount;
    private int timeLimit;
    private byte timerMode;
    private byte keyCount;
    private byte bonusCount;
    private byte[][] animFrames2;
    private byte[] cellTrigger;
    private byte[][] frameTable;
    private short[][] dotPositions;
    private byte iconY;
    private byte animState;
    public byte[][] overlayData;

    public void loadLevel(String path) {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
        int wallHeight = 64;
        int tsID = 0;
        int scale = 0;
        int isLast = 0;
        int offset = 0;

        byte[] toolsIndex = new byte[4];
        fastMode = false;
        if (cacheTable == null) {
            cacheTable = new Hashtable();
        } else {
            cacheTable.clear();
        }
        if (colorBytes != null) {
            colorBytes = null;
        }
        for (int i = 0; i < 4; i++) {
            toolsIndex[i] = (byte) (21 + i);
        }
        cellMarks = null;
        cellTrigger = null;
        currentLevel = -1;
        try {
            mapWidth = in.readByte();
            mapHeight = in.readByte();
            playerX = in.readShort();
            playerY = in.readShort();
            heading = in.readShort();
            bonusTimer = cellIndex(playerX, playerY);

            int count = in.readShort();

            difficulty2 = in.readByte();
            difficulty3 = in.readByte();

            actorCount = in.readByte();
            bonusCount = in.readByte();
            int activationLength = in.readByte();
            int usedIcons = 0;

            byte[] activationTable = new byte[activationLength];

            for (int i = 0; i < activationLength; i++) {
                activationTable[i] = in.readByte();
                byte tool = (byte) (activationTable[i] - 21);
                if (tool >= 0 && tool < 4) {
                    // A default tool that the file also lists is marked MAX_VALUE so the merge
                    // skips it rather than writing it twice.
                    toolsIndex[tool] = Byte.MAX_VALUE;
                    usedIcons++;
                }
            }

            // The merged length counts each listed tool once. With {5, 22}: 2 + 4 - 1 = 5.
            byte toolsIndexBytes = (byte) (activationLength + 4 - usedIcons);

            colorBytes = new byte[toolsIndexBytes];

            // Merges the read table with the default tools that it did not list
            int activationIndexBytes = 0;
            int toolsIndexBytes_01 = 0;
            // Merges two ascending lists, the file's table and the default tools 21..24 it did not
            // list. Byte.MAX_VALUE works as the end marker because no real entry can be larger.
            // For example, a table {5, 22} marks 22 as used, leaving defaults {21, 127, 23, 24},
            // and the merge gives {5, 21, 22, 23, 24}. The table must be ascending for the result
            // to be ordered.
            for (int i = 0; i < toolsIndexBytes; i++) {
                if (toolsIndex[toolsIndexBytes_01] == Byte.MAX_VALUE) {
                    toolsIndexBytes_01++;
                    if (toolsIndexBytes_01 == toolsIndex.length) {
                        toolsIndexBytes_01--;
                    }
                }

                byte value;
                if (activationTable[activationIndexBytes] < toolsIndex[toolsIndexBytes_01]) {
                    value = activationTable[activationIndexBytes];
                    activationIndexBytes++;

                    // When the last table entry has been taken, it is replaced by MAX_VALUE so
                    // that every later comparison picks the remaining defaults.
                    if (activationIndexBytes == activationTable.length) {
                        activationIndexBytes--;
                        activationTable[activationIndexBytes] = Byte.MAX_VALUE;
                    }
                } else {
                    value = toolsIndex[toolsIndexBytes_01];
                    toolsIndexBytes_01++;
                    if (toolsIndexBytes_01 == toolsIndex.length) {
                        toolsIndexBytes_01--;
                        toolsIndex[toolsIndexBytes_01] = Byte.MAX_VALUE;
                    }
                }

                colorBytes[i] = value;
            }

            buffer2 = null;
            buffer2 = new byte[in.readByte()];
            // Two 4-bit values are packed into each byte
            for (int i = 0; i < buffer2.length; i++) {
                byte b = in.readByte();

                // The high nibble comes first. An odd length drops the last low nibble, so a
                // length of 5 reads 3 bytes.
                buffer2[i] = (byte) (b >> 4 & 0xF);
                i++;
                if (i < buffer2.length) {
                    buffer2[i] = (byte) (b & 0xF);
                }
            }

            // Door records and type -20 records share the difficulty3-sized arrays, so their slots
            // are counted together.
            difficulty3 = (byte) (difficulty3 + actorCount);
            tileTypes = new int[mapWidth * mapHeight];

            actorSpeeds = new short[mapWidth * mapHeight];
            cellFlags = new byte[mapWidth * mapHeight];
            cellMarks = new byte[mapWidth * mapHeight];
            cellTrigger = new byte[mapWidth * mapHeight];

            if (difficulty2 > 0) {
                deathTimers = new byte[difficulty2];
                cellOffsets2 = new byte[difficulty2];
                animFrames5 = new byte[difficulty2];
                dataBuffer = new byte[difficulty2];
                buffer = new byte[difficulty2];
            }

            if (bonusCount > 0) {
                animFrames2 = new byte[bonusCount][4];
            }

            if (difficulty3 > 0) {
                distances = new short[difficulty3];
                colorMap = new byte[difficulty3];
                angles = new short[difficulty3];
                actorDelays = new short[difficulty3];
                actorDirs = new short[difficulty3];
                elementData = new short[difficulty3][4];
                cellOffsets = new short[2][difficulty3];
                if (actorCount > 0) {
                    actorIndexes = new short[actorCount];
                    checksums = new long[actorCount];
                    levels = new byte[actorCount];
                }
                for (int i = 0; i < distances.length; i++) {
                    distances[i] = -1;
                }
            }

            for (int i = 0; i < actorCount; i++) {
                levels[i] = 4;
            }
            for (int location = 0; location < tileTypes.length; location++) {
                tileTypes[location] = -1;
                cellTrigger[location] = -1;
            }

            int enemyCount = 0;
            int doorCount = 0;
            int dotCount = 0;
            int triggerCount = 0;

            for (int i = 0; i < count; i++) {
                // Record header layout: the low 10 bits hold the cell index, so a map holds at
                // most 1024 cells (for example 32 x 32), and bits 10-14 hold the type.
                short packed = in.readShort();
                short location = (short) (packed & 0x3FF);
                // Types are stored negated, so type 15 becomes -15 and type 3 becomes -3. Type 0
                // is a wall (0), and type 1 gives -1, the same value as an empty cell.
                short shortType = (short) -(packed >> 10 & 0x1F);
                short byteType;
                // A type 2 record is a colour cell. It reads a short and a byte and no type byte.
                // It is the only kind stored as a non-negative value.
                if (shortType == -2) {
                    short tileType = in.readShort();

                    // Spreads a 5-5-5 colour into separate bytes, so 0x7FFF becomes 0x1F1F1F. The
                    // extra byte's low 5 bits go into bits 24-28.
                    tileTypes[location] = (tileType >> 10 & 0x1F) << 16 | (
                            tileType >> 5 & 0x1F) << 8 | tileType & 0x1F;
                    tileTypes[location] |= (in.readByte() & 0x1F) << 24;
                    continue;
                }
                tileTypes[location] = shortType;
                byteType = in.readByte();
                if (tileTypes[location] == -15) {
                    // Bits 0-2 pick the kind. Kind 1 gives 22 | 32 = 54, and kind 3 gives 24 | 64
                    // = 88. Kinds 4-7 leave both entries at 0.
                    switch (byteType & 0x7) {
                        case 0:
                        case 1:
                        case 2:
                            dataBuffer[enemyCount] = (byte) (21 + (byteType & 0x7));
                            dataBuffer[enemyCount] |= 32;
                            cellOffsets2[enemyCount] = 64;
                            break;
                        case 3:
                            dataBuffer[enemyCount] = 24;
                            dataBuffer[enemyCount] |= 64;
                            cellOffsets2[enemyCount] = Byte.MAX_VALUE;
                            break;
                    }

                    // Bits 3-4 set the buffer value. A value of 3 leaves it at 0.
                    switch (byteType >> 3 & 0x3) {
                        case 0:
                            buffer[enemyCount] = 2;
                            break;
                        case 1:
                            buffer[enemyCount] = 4;
                            break;
                        case 2:
                            buffer[enemyCount] = 3;
                            break;
                    }
                    animFrames5[enemyCount] = 4;

                    // For each cell, actorSpeeds holds an index into that cell kind's own arrays:
                    // the enemy, door, dot or cellAttrs index.
                    actorSpeeds[location] = (short) enemyCount;
                    // Bit 5 says trigger cells follow. Bits 6-7 give how many follow (0-3), and
                    // each one is a single extra byte.
                    if ((byteType >> 5 & 1) == 1) {
                        short numOfCells = (short) (byteType >> 6 & 0x3);

                        for (int j = 0; j < numOfCells; j++) {
                            byte cellData = in.readByte();
                            short cellLocation = location;

                            // Trigger byte layout: bit 0 moves one column, with bit 1 choosing +1
                            // or -1. Bit 2 moves one row, with bit 3 choosing +mapWidth or
                            // -mapWidth. Bits 4 and 5-6 are stored per trigger.
                            byte cellAction = (byte) (cellData & 1);
                            byte cellDirection = (byte) (cellData >> 1 & 1);
                            byte cellDiagonal = (byte) (cellData >> 2 & 1);
                            byte cellDiagonalDirection = (byte) (cellData >> 3 & 1);

                            if (cellAction == 1) {
                                cellLocation += (cellDirection == 0) ? 1 : -1;
                            }
                            if (cellDiagonal == 1) {
                                cellLocation += (cellDiagonalDirection == 0) ? mapWidth : -mapWidth;
                            }

                            // The offset cell must stay inside the map, and bonusCount must cover
                            // every trigger read.
                            cellTrigger[cellLocation] = (byte) triggerCount;
                            animFrames2[triggerCount][0] = (byte) enemyCount;
                            animFrames2[triggerCount][1] = (byte) (cellData >> 4 & 1);
                            animFrames2[triggerCount][2] = (byte) (cellData >> 5 & 3);
                            triggerCount++;
                        }
                    }
                    enemyCount++;
                    continue;
                }
                if (tileTypes[location] == -3 || tileTypes[location] == -20) {
                    // Stores the cell centre in world units, matching cellIndex. With mapWidth 32,
                    // column 16 gives (16 - 16) * 128 + 64 = 64, and column 0 gives -1984. The y
                    // value grows upward, the opposite of the row number.
                    cellOffsets[0][doorCount] = (short) ((location % mapWidth - (mapWidth >> 1)) * 128 + wallHeight);
                    cellOffsets[1][doorCount] = (short) (((mapHeight >> 1) - location / mapWidth) * 128 - wallHeight);

                    angles[doorCount] = location;
                    colorMap[doorCount] = (byte) byteType;

                    if (tileTypes[location] == -20) {
                        // actorIndexes needs at least one slot for each -20 record, so actorCount
                        // must cover them all.
                        actorIndexes[dotCount] = (short) doorCount;
                        actorSpeeds[location] = (short) dotCount;
                        dotCount++;
                    } else if (colorMap[doorCount] == 11 || colorMap[doorCount] == 12) {
                        // cellCount is not reset here. A nonzero count on entry appends to the
                        // cellAttrs left from before. The array grows by one copy per record.
                        if (cellCount > 0) {
                            short[] ap = new short[cellAttrs.length + 1];
                            for (int j = 0; j < cellAttrs.length; j++) {
                                ap[j] = cellAttrs[j];
                            }
                            cellAttrs = null;
                            cellAttrs = ap;
                            ap = null;
                        } else {
                            cellAttrs = new short[1];
                        }
                        cellAttrs[cellCount] = (short) doorCount;
                        actorSpeeds[location] = (short) cellCount;
                        // Recolour-type doors (11 or 12) are retyped -30, so later code no longer
                        // sees them as -3.
                        tileTypes[location] = -30;
                        cellCount++;
                        if (gameState == 7) {
                            keyCount++;
                        }
                    } else {
                        if (gameState == 5 && byteType == 13) {
                            keyCount++;
                        }
                        if (byteType == 17) {
                            currentLevel = 0;
                        }
                        actorSpeeds[location] = (short) doorCount;
                    }
                    doorCount++;
                }
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("load map");
        }
        in = null;


        // The cell indices here are fixed for each gameState, so they only fit the map file of
        // that state.
        switch (gameState) {
            case 0:
                tileTypes[510] = -1;
                break;
            case 2:
            case 4:
                if (gameState == 2) {
                    buffer[actorSpeeds[507]] = 4;
                }
                tileTypes[81] = -1;
                break;
            case 3:
            case 5:
                tileTypes[819] = -1;
                break;
            case 6:
                buffer[actorSpeeds[55]] = 8;
                break;
            case 8:
                buffer[actorSpeeds[957]] = 8;
                break;
        }
        // These two run before the border is filled, so they still see unset border cells as -1.
        markReachable(bonusTimer);
        clampCamera(bonusTimer);

        // Unset cells on the map border become walls
        for (int j = 0; j < mapWidth; j++) {
            // k is the same column in the bottom row.
            int k = (mapHeight - 1) * mapWidth + j;

            if (tileTypes[j] == -1) {
                tileTypes[j] = 0;
            }
            if (tileTypes[k] == -1) {
                tileTypes[k] = 0;
            }
        }
        int lastColumn = mapWidth - 1;

        for (int row = 0; row < mapHeight; row++) {
            int rowStart = row * mapWidth;

            if (tileTypes[rowStart] == -1) {
                tileTypes[rowStart] = 0;
            }
            if (tileTypes[rowStart + lastColumn] == -1) {
                tileTypes[rowStart + lastColumn] = 0;
            }
        }
        // Runs last so that it sees the closed border.
        labelRegions();
    }


    /**
     * Returns the index of the cell holding the given world position.
     * World coordinates have their origin at the map's centre; a cell is 128 units wide.
     */
    private short cellIndex(int playerX, int playerY) {
        // With a 32 x 32 map, world (0, 0) gives x = 2048 >> 7 = 16 and y = 16, so the index is 16
        // * 32 + 16 = 528. Positions off the map give indices outside the map.
        int x = playerX + (mapWidth << 6);
        int y = (mapHeight << 6) - playerY;
        x = x >> 7;
        y = y >> 7;

        return (short) (y * mapWidth + x);
    }

    // Steps to the next stage that can be used, wrapping to stage 0
    public void selectStage(boolean forward) {
        short[] cleared = null;

        boolean foundValid = false;
        while (!foundValid) {
            if (forward) {
                stage = (byte) (stage + 1);
            } else {
                stage = (byte) (stage - 1);
            }
            // Stage 4 or a negative stage ends the search on stage 0, so stepping back from stage
            // 0 lands on 0 again. A stage is only chosen if it is unlocked (not -1) and has a
            // positive sum.
            if (stage >= 0 && stage != 4) {
                bulletCount = (short) (damageTable[stage][1] + damageTable[stage][4]);
                if (crateCounts[stage] != -1) {
                    if (bulletCount > 0) {
                        foundValid = true;
                    }
                }
            } else {
                stage = 0;
                foundValid = true;
            }
        }
        if (stage == 0) {
            // Stage 0 gets the fixed count of 999.
            bulletCount = 999;
        } else {
            bulletCount = (short) (damageTable[stage][1] + damageTable[stage][4]);
        }
        cameraX = frameSizes[stage][0][0];
        cameraY = frameSizes[stage][0][1];

        ammo = (byte) (bulletCount > 0 ? 0 : 1);

        animSpeed = 0;
        phase = 0;
        cellSize = cameraY;
        health = (short) cameraY;
        // + binds tighter than <<. With health 20: (5 + 1) << 1 = 12, and with health 16: (4 + 0)
        // << 1 = 8.
        rowSpan = (short) ((health >> 2) + (health % 8 != 0 ? 1 : 0) << 1);
    }

    public void allocateBuffers() {
        backgroundPixels = null;
        bulletY = null;
        barOffsets = null;
        // 12936 = 132 x 98, which is the pixel buffer width and height used by drawTileColumn.
        backgroundPixels = new int[12936];
        bulletY = new short[66];
        barOffsets = new short[66];
    }

    public void blendTransparent(byte[] top, byte[] bottom, byte[] output) {
        for (int i = 0; i < output.length; i++) {
            // An opaque bottom pixel wins and any other alpha takes the top. All three arrays must
            // be at least output.length long.
            if ((colorTable[0][bottom[i] & 0xFF] & 0xFF000000) == -16777216) {
                output[i] = bottom[i];
            } else {
                output[i] = top[i];
            }
        }
    }

    public void drawTileRow(int screenPos, int rowStart, int colStart, int widthVal, int xOffset, byte[][] tiles, int tileSize, int stride, int[] pixels, int shadow, int bgWidth, int colorIdx) {
        // Source positions are 8.8 fixed point; drawing runs from both ends towards the middle
        int step = (stride << 8) / widthVal;
        int topSource = 0;
        int bottomSource = step * (widthVal - 1);
        int topIndex = 0;
        int bottomIndex = 0;
        int lastRow = rowStart + widthVal - 1;
        int topPos = screenPos + rowStart * bgWidth;
        int bottomPos = screenPos + lastRow * bgWidth;
        // The loop runs (widthVal >> 1) + 1 times. With an even width, the two ends overlap in the
        // middle, so a few pixels are written twice.
        int remaining = widthVal >> 1;

        while (remaining >= 0) {
            try {
                topIndex = colStart + (topSource >> 8) * tileSize;
                bottomIndex = colStart + (bottomSource >> 8) * tileSize;
                int topColor = colorTable[colorIdx][tiles[xOffset][topIndex] & 0xFF];
                int bottomColor = colorTable[colorIdx][tiles[xOffset][bottomIndex] & 0xFF];
                // Only fully opaque colours are drawn, and the others leave the pixel as it was.
                if ((topColor & 0xFF000000) == -16777216) {
                    pixels[topPos] = topColor | shadow;
                }
                if ((bottomColor & 0xFF000000) == -16777216) {
                    pixels[bottomPos] = bottomColor | shadow;
                }
                topPos += bgWidth;
                bottomPos -= bgWidth;
            } catch (Exception ee) {
                ee.printStackTrace();
                System.out.println(tiles[xOffset].length + "  " + topIndex + "  " + bottomIndex);
            }
            remaining--;
            topSource += step;
            bottomSource -= step;
        }
    }

    public void drawTileColumn(int screenPos, int rowStart, int colStart, int offsetStart, byte overlayIndex,
                               byte[][] tiles, boolean omit, byte omitStart, byte omitID) {
        int rowEnd = rowStart + offsetStart;
        int slicedX = 0;
        int slicedY = 0;
        int odd = 0;
        int edge = 0;
        // Chooses the overlayData row from the column height. For example, a height of 40 uses row
        // 14.
        int extra = (offsetStart - 12 >> 1);
        int first = 0;

        if (rowStart <= 0) {
            first = 0;
            rowStart = 0;
        }
        if (rowEnd >= 97) {
            rowEnd = 97;
        }
        if (offsetStart > 98) {
            offsetStart = 98;
        }
        // The pixel buffer is 132 pixels wide
        int colCounterStart = screenPos + (rowStart << 7) + (rowStart << 2);
        int colCounterEnd = screenPos + (rowEnd << 7) + (rowEnd << 2);
        int last = offsetStart - 1;

        for (; first <= last + 1; first += 2, last -= 2) {
            try {
                // Tile rows are 32 bytes wide, so a source row index is shifted left by 5.
                slicedX = colStart + (overlayData[extra][first] << 5);
                slicedY = colStart + (overlayData[extra][last] << 5);

                backgroundPixels[colCounterStart] = colorTable[0][tiles[overlayIndex][slicedX] & 0xFF];
                backgroundPixels[colCounterStart + 1] = colorTable[0][tiles[overlayIndex][slicedX] & 0xFF];
                backgroundPixels[colCounterEnd] = colorTable[0][tiles[overlayIndex][slicedY] & 0xFF];
                backgroundPixels[colCounterEnd + 1] = colorTable[0][tiles[overlayIndex][slicedY] & 0xFF];

                if (omit) {
                    // A frameTable entry of -1 means no overlay. Any other entry is recoloured
                    // through colorRemap and palette 1.
                    if (frameTable[omitStart][slicedX] != -1) {
                        backgroundPixels[colCounterStart] = colorTable[1][colorRemap[omitID][frameTable[omitStart][slicedX]] & 0xFF];
                        backgroundPixels[colCounterStart + 1] = colorTable[1][colorRemap[omitID][frameTable[omitStart][slicedX]] & 0xFF];
                    }
                    if (frameTable[omitStart][slicedY] != -1) {
                        backgroundPixels[colCounterEnd] = colorTable[1][colorRemap[omitID][frameTable[omitStart][slicedY]] & 0xFF];
                        backgroundPixels[colCounterEnd + 1] = colorTable[1][colorRemap[omitID][frameTable[omitStart][slicedY]] & 0xFF];
                    }
                }
                slicedX = colStart + (overlayData[extra][first + 1] << 5);
                slicedY = colStart + (overlayData[extra][last - 1] << 5);

                backgroundPixels[colCounterStart + 132] = colorTable[0][tiles[overlayIndex][slicedX] & 0xFF];
                backgroundPixels[colCounterStart + 133] = colorTable[0][tiles[overlayIndex][slicedX] & 0xFF];

                backgroundPixels[colCounterEnd - 132] = colorTable[0][tiles[overlayIndex][slicedY] & 0xFF];
                backgroundPixels[colCounterEnd - 131] = colorTable[0][tiles[overlayIndex][slicedY] & 0xFF];

                if (omit) {
                    if (frameTable[omitStart][slicedX] != -1) {
                        backgroundPixels[colCounterStart + 132] = colorTable[1][colorRemap[omitID][frameTable[omitStart][slicedX]] & 0xFF];
                        backgroundPixels[colCounterStart + 133] = colorTable[1][colorRemap[omitID][frameTable[omitStart][slicedX]] & 0xFF];
                    }
                    if (frameTable[omitStart][slicedY] != -1) {
                        backgroundPixels[colCounterEnd - 132] = colorTable[1][colorRemap[omitID][frameTable[omitStart][slicedY]] & 0xFF];
                        backgroundPixels[colCounterEnd - 131] = colorTable[1][colorRemap[omitID][frameTable[omitStart][slicedY]] & 0xFF];
                    }
                }
                // Each pass fills 2 x 2 blocks at both ends, so each end moves two 132-pixel rows.
                colCounterStart += 264;
                colCounterEnd -= 264;
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println(first + "  " + last + "  " + rowEnd + "  " + offsetStart + "  " + colCounterEnd + "  " + overlayData[extra].length);
            }
        }
    }

    public void hideNotify() {
        // Clears every key state so that no key stays held when the screen is shown again.
        keyHeld = 0;
        keyState = 0;
        keyRepeat = 0;
        nextScreen = -6;
        redrawFlag = 1;
        pauseTimer = 7;
        menuOffset = 66;
    }

    private void onMenuAction(int decision) {
        if (decision >= 2) {
            // Proceed / skip
            resetShake();
            dialogState = 2;
            flashTimer = -1;
            flashColor = 0;
            redrawFlag = 1;
            // Decision 2 sets colorMode to 1, and any higher value sets it to -1.
            colorMode = (byte) (decision == 2 ? 1 : -1);

            barBounds[1][0] = 0;
            barBounds[1][1] = 0;
            barBounds[1][2] = screenHeight;
            barBounds[1][3] = screenHeight;
            pauseTimer = 7;
            nextScreen = -5;

            // Finished the last level
            if (gameState == 10 && colorMode == 1) {
                gameState = 11;
                menuOptions = new byte[2][];
                menuOptions[0] = new byte[]{15, 14, 7, 4, 16, 0, 2, 11, 5, 13,
                        8, 30};
                menuOptions[1] = new byte[]{16, 5, 7, 19, 11, 27, 18, 0, 18,
                        26, 42};
            }
            releaseTimeText();
        } else if (decision == 1) {
            dialogState = 0;
            menuIndex = 0;
            gameState2 = -3;
            menuDepth = 2;
            redrawFlag = 0;
            pauseTimer = 0;
            menuOffset = 66;
            nextScreen = -1;
        } else if (decision == 0) {
            // Next level
            releaseImages();
            gameState++;
            counterC = 0;
            actionCount = 0;
            counterA = 0;
            // Past state 10, play wraps back to state 0 without saving progress. gameState2 holds
            // -5 while loading and -1 afterwards.
            if (gameState < 11) {
                saveProgress();
                gameState2 = -5;
                runStep(0);
                dialogState = 1;
                menuIndex = 1;
                gameState2 = -1;
            } else {
                gameState = 0;
                gameState2 = -5;
                clearLevelArrays();
                resetLevelState();
                runStep(-1);
                gameState2 = -1;
            }
        }
    }

    // Rotates a direction index (0-3) one step either way
    private int nextIndex(int index, boolean clockwise) {
        if (clockwise) {
            index = (index + 1) % 4;
        } else {
            // Adding 3 rather than subtracting 1 keeps the result non-negative, because Java's %
            // keeps the dividend's sign, so 0 turns to 3.
            index = (index + 3) % 4;
        }
        return index;
    }

    private void runStep(int type) {
        if (type >= 0) {
            if (type == 0) {
                // States 1 and 10 skip the map load and take the initGame path below.
                if (gameState != 1 && gameState != 10) {
                    frameCount = 1;
                } else {
                    frameCount = 0;
                }
                releaseLevelData();
                releaseAll();
                clearLevelArrays();

                resetLevelState();
                resetLevelData();

                // The old level's arrays are released before this, so they can be reclaimed before
                // the new map is allocated.
                System.gc();
                if (frameCount == 1) {
                    // The map file number is gameState - 1, so state 3 loads "2.m". columnCount is
                    // borrowed for the name and then set back to 11.
                    columnCount = (byte) ((gameState > 0) ? (gameState - 1) : 0);
                    loadLevel(Integer.toString(columnCount) + ".m");
                    columnCount = 11;
                    initEnemyData();
                    initActorData();
                }
                switch (gameState) {
                    case 1:
                    case 3:
                    case 5:
                        // States 1, 3, 5 and 10 get 120000 ticks. The others get no limit, with
                        // timerMode cleared.
                        timeLimit = 12 * 10000;
                        break;
                    case 10:
                        timeLimit = 12 * 10000;
                        bestScore = 100;
                        break;
                    default:
                        timeLimit = 0;
                        timerMode = 0;
                        break;
                }
                elapsedTicks = timeLimit;
            }
            if (frameCount == 1) {
                updateObjects();
                renderItems();
                updateVisible();
                castRays();
            } else {
                initGame();
                initCourse();
                updateSprites(dotPositions);
            }
        } else {
            // A negative type only releases resources.
            releaseAll();
        }
    }


    public void initLevelStats() {
        // Four stages with seven values each. selectStage adds values [1] and [4] to get a stage's
        // bullet count.
        damageTable = new byte[4][7];

        damageTable[0][0] = 15;
        damageTable[0][1] = 0;
        damageTable[0][2] = 0;
        damageTable[0][3] = 56;
        damageTable[0][4] = 99;
        damageTable[0][5] = 12;
        damageTable[0][6] = 12;
        damageTable[1][0] = 30;
        damageTable[1][1] = 8;
        damageTable[1][2] = 8;
        damageTable[1][3] = 56;
        damageTable[1][4] = 0;
        damageTable[1][5] = 15;
        damageTable[1][6] = 60;
        damageTable[2][0] = 50;
        damageTable[2][1] = 12;
        damageTable[2][2] = 12;
        damageTable[2][3] = 84;
        damageTable[2][4] = 0;
        damageTable[2][5] = 20;
        damageTable[2][6] = 80;
        damageTable[3][0] = 70;
        damageTable[3][1] = 0;
        damageTable[3][2] = 4;
        damageTable[3][3] = 20;
        damageTable[3][4] = 0;
        damageTable[3][5] = 20;
        damageTable[3][6] = 0;
        bulletCount = (short) damageTable[0][1];
        crateCounts = new byte[4];
        // Only stage 0 starts unlocked, and selectStage skips the stages left at -1.
        for (int i = 1; i < crateCounts.length; i++) {
            crateCounts[i] = -1;
        }
    }
}
