import java.io.DataInputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {

      ////////////////////////////////////////////////////////////////////
      //////////////SISTEMA DE RECURSOS///////////////////////////////////
      ////////////////////////////////////////////////////////////////////
      private long blinkTime;
      public int x;
      private int playerX = 0;
      private int heading = 0;
      private short gunRecoil;

      private byte[][] cellData;
      public byte[][] overlayData;
      private byte[][] frameTable;
      private byte[] colorBytes;
      private byte[] buffer2;
      private byte[] buttonPositions;
      public byte[] buffer;
      private byte[][] glyphMetrics;
      private byte[][][] frameSizes;
      public byte[][][] npcFrames;
      public byte[][][] bgFrames;
      public byte[][][] cellSizes;
      public byte[][][] altSizes;
      private byte[][][] cellLayers;
      private byte[][][] frameBuffers;
      public byte[][] spriteSizes;
      public byte[][] colorRemap;
      private byte[][] mapTiles;
      private byte[][][] animFrames3;
      public byte[][][] animFrames4;
      public byte[][][] frameData;
      private int[][] barBounds;
      public short[] arcOffsetsX;
      public short[] arcOffsetsY;
      private int[][] palettes;
      public int[][] colorTable;
      private int[][] gridCounts;
      public int[][][] colorCache;
      public int[] backgroundPixels;
      private Image[] icons;
      private Image[]  bigIcons;
      private short[] loadProgress;
      public short[] barHeights;
      public short[] bulletY;
      public short[] barOffsets;
      public byte[] barColors;
      public byte[] barKinds;
      public short[] barIds;
      public byte[][] levelRows;
      
      private short health;
      private short speed;
      private short bonus;
      private int gridCounter;
      private int frameCounter;
      private byte gameState = 0;
      private byte stage;
      private byte fireInput;
      private byte footerHeight;
      private byte dotSize;
      private byte columnCount = 11;
      private byte ballCol;
      private byte difficulty;
      public int cameraY;
      private int screenWidth;
      private int screenHeight;
      
 private void loadImages()
    {
        int[][] images = new int[4][];
        loadProgress[1] = (short)(loadProgress[1] + 10);
        DataInputStream dataInputStream = this.openResource("/m.s");
        this.readPalette(dataInputStream, images, 3, true);
        this.loadProgress[1] = (short)(this.loadProgress[1] + 5);
        this.readIndexedImage(dataInputStream, 0, this.palettes, images[3], 4, true, false);
        this.loadProgress[1] = (short)(this.loadProgress[1] + 5);
        this.readIndexedImage(dataInputStream, 0, this.palettes, images[3], 5, true, false);
        this.loadProgress[1] = (short)(this.loadProgress[1] + 5);
        this.readIndexedImage(dataInputStream, 0, this.palettes, images[3], 6, true, false);
        this.loadProgress[1] = (short)(this.loadProgress[1] + 5);
        // The palette in images[3] served the three reads above and is not used again.
        images[3] = null;
        try {
			dataInputStream.close();
			dataInputStream = null;
		} catch (Exception ex) {
		}
        // palettes[4] must hold screenWidth * 113 pixels. It is dropped as soon as the image is
        // built.
        this.icons[4] = Image.createRGBImage(this.palettes[4], this.screenWidth, 113, false);
        this.palettes[4] = null;
        this.loadProgress[1] = (short)(this.loadProgress[1] + 5);
        this.icons[5] = Image.createRGBImage(this.palettes[5], this.screenWidth, 113, false);
        this.palettes[5] = null;
        this.loadProgress[1] = (short)(this.loadProgress[1] + 5);
        this.icons[6] = Image.createRGBImage(this.palettes[6], this.screenWidth, 113, false);
        this.palettes[6] = null;
        this.loadProgress[1] = (short)(this.loadProgress[1] + 5);
        DataInputStream dataInputStream2 = this.openResource("/mp.s");
        this.readPalette(dataInputStream2, images, 3, true);
        this.readIndexedImage(dataInputStream2, 0, images, images[3], 1, true, false);
        this.loadProgress[1] = (short)(this.loadProgress[1] + 5);
        this.readIndexedImage(dataInputStream2, 0, images, images[3], 0, true, false);
        this.loadProgress[1] = (short)(this.loadProgress[1] + 5);
        images[3] = null;
        try {
			dataInputStream2.close();
		} catch (Exception ex) {
		}
        images[2] = new int[1600];
        // Two source sheets of five 100x16 strips each
        for (int i = 0; i < 10; ++i) {
            // images[2] is one 1600-int buffer (100 x 16), refilled for every strip. Example i =
            // 7: source images[1], offset 3200, which is its third strip. The strips land in
            // icons[9] to icons[18].
            this.copyIntTiles(images[i / 5], images[2], 1600 * (i % 5), 100, -1, 100, 100);
            this.icons[9 + i] = Image.createRGBImage(images[2], 100, 16, false);
            this.loadProgress[1] = (short)(this.loadProgress[1] + 4);
        }
        images = null;
        this.buttonPositions = new byte[] { 19, 22, 38, 54, 70, 86 };
        this.x = 0;
        try {
			dataInputStream2.close();
			dataInputStream2 = null;
		} catch (Exception ex) {
		}
        // Rounds progress up to the next multiple of 100. Starting from 0, the steps above add 95,
        // giving 95 - 95 + 100 = 100. A value already on a multiple of 100 still gains a full 100.
        this.loadProgress[1] = (short)(this.loadProgress[1] - (this.loadProgress[1] % 100) + 100);  
    }

    private void initMessages() {
        this.mapTiles = new byte[8][];
        this.mapTiles = new byte[8][];
        this.mapTiles[0] = new byte[] { 8, 3, 16, 0, 43, 14, 10, 14, 13, 25, 5, 13, 0 };
        this.mapTiles[1] = new byte[] { 15, 5, 16, 5, 8, 3, 16, 0, 18, 27 };
        this.mapTiles[2] = new byte[] { 2, 5, 16, 13, 19, 18, 27, 17, 30, 43, 2, 43, 12, 5, 13, 29 };
        this.mapTiles[3] = new byte[] { 42, 39, 36, 39, 17, 13, 5, 26, 5, 38, 8, 5, 39, 2, 38, 8, 7 };
        this.mapTiles[4] = new byte[] { 44, 39, 36, 39, 15, 14, 2, 14, 16, 14, 18, 39, 38, 0, 12, 5, 2, 14 };
        this.mapTiles[5] = new byte[] { 45, 39, 36, 39, 38, 0, 7, 0, 27, 39, 2, 39, 8, 3, 16, 19 };
        this.mapTiles[6] = new byte[] { 46, 39, 36, 39, 15, 14, 2, 14, 16, 14, 18, 39, 38, 0, 15, 16, 0, 2, 14 };
        this.mapTiles[7] = new byte[] { 48, 39, 36, 39, 17, 13, 5, 26, 5, 38, 8, 5, 39, 2, 2, 5, 16, 21 };
    }

    /**
     * Releases what loadImages built: icons 4 to 6 and the strip icons 9 to 18.
     */
    private void releaseImages() {
        for (int i = 0; i < 10; ++i) {
            this.icons[9 + i] = null;
        }
        this.icons[4] =  this.icons[5] =  this.icons[6] = null;
        this.palettes[16] =  this.palettes[17] = null;
        this.buttonPositions = null;
        this.cellLayers = null;
    }

    public void resetState() {
        this.cellData = new byte[2][];
        this.cellData[0] = new byte[] { -1, -1, -1 };
        // blinkTime 0 means this text has not been set up yet. The first reset sets a deadline 5
        // seconds ahead; every later reset sets -1 and leaves cellData[1] null.
        if (this.blinkTime == 0L) {
            this.cellData[1] = new byte[] { 19, 16, 14, 2, 5, 13, 27, 43, 43, 43 };
            final byte b;
            // One or two digit glyphs for the next state number
            if ((b = (byte)(this.gameState + 1)) < 10) {
                this.cellData[1][8] = (byte)(31 + b % 10);
            }
            else {
                this.cellData[1][8] = (byte)(31 + b / 10);
                this.cellData[1][9] = (byte)(31 + b % 10);
            }
            this.blinkTime = System.currentTimeMillis() + 5000L;
        }
        else {
            this.blinkTime = -1L;
        }
        // Both tables have 16 entries and are read at the same index. Their values rise to a peak
        // near the middle and fall back.
        this.arcOffsetsX = new short[] { 1, 1, 2, 2, 3, 4, 4, 5, 5, 5, 4, 4, 3, 2, 2, 1 };
        this.arcOffsetsY = new short[] { 7, 7, 8, 9, 10, 10, 11, 11, 12, 11, 11, 10, 10, 9, 8, 7 };
        this.speed = 4;
    }

    public void releaseState() {
        this.cellData = null;
        this.arcOffsetsX = null;
        this.arcOffsetsY = null;
    }

    public void releaseLevel() {
        this.backgroundPixels = null;
        this.levelRows = null;
        this.colorTable = null;
        this.colorRemap = null;
        this.spriteSizes = null;
        this.frameData = null;
        this.cellSizes = null;
        this.altSizes = null;
        this.npcFrames = null;
        this.bgFrames = null;
        this.animFrames3 = null;
        this.frameTable = null;
        this.animFrames4 = null;
        this.gridCounts = null;
        this.bigIcons = null;
        this.barHeights = null;
        this.overlayData = null;
        this.bulletY = null;
        this.barOffsets = null;
        this.barColors = null;
        this.barKinds = null;
        this.barIds = null;
        // releaseState clears the cellData and arc tables that resetState built during loadLevel.
        this.releaseState();
        this.releaseExtras();
        this.colorCache = null;
    }

    public void loadLevel() {
        int consumed = 0;
        final int recordSize = 1028;
        try {
            // Progress restarts at 10 here and is set to 100 at the end, whatever the increments
            // add up to.
            this.loadProgress[1] = 10;
            this.levelRows = new byte[26][];
            this.colorTable = new int[8][];
            DataInputStream dataInputStream = this.openResource("/g.s");
            this.readPalette(dataInputStream, this.colorTable, 0, true);
            try {
                // Tiles 0 and 25 are blended over a base tile; tile 0 also reads tile 1 right after it
                for (int index = 0; index < this.colorBytes.length; ++index) {
                    ++this.loadProgress[1];
                    this.levelRows[this.colorBytes[index]] = new byte[1024];
                    // Records sit 1028 bytes apart after the palette, and consumed counts the
                    // bytes already passed, so each skip is relative to the current position.
                    // colorBytes must list tiles in ascending order with no repeats, since a lower
                    // tile gives a negative skip and nothing is skipped. Example {0, 1, 3}: tile 0
                    // skips 0, tile 1 is read right after it, consumed becomes 2056, then tile 3
                    // skips 3084 - 2056 = 1028.
                    int skip = this.colorBytes[index] * recordSize - consumed;
                    dataInputStream.skipBytes(skip);
                    if (this.colorBytes[index] != 0 && this.colorBytes[index] != 25) {
                        this.readByteArray(dataInputStream, 0, this.levelRows, this.colorBytes[index], false);
                    }
                    else {
                        final byte tile = this.colorBytes[index];
                        byte[][] array = new byte[1][];
                        this.readByteArray(dataInputStream, 0, array, 0, true);
                        if (this.colorBytes[index] == 0) {
                            // Tile 0 also uses up the next colorBytes entry, so that entry must be
                            // 1; the loop never visits it on its own.
                            ++index;
                            this.levelRows[1] = new byte[1024];
                            this.readByteArray(dataInputStream, 0, this.levelRows, 1, false);
                            skip += recordSize;
                        }
                        // The base row chosen through buffer2 must already be loaded. levelRows
                        // slots are only filled as their tiles come up, so a base that comes later
                        // is still null here.
                        this.blendTransparent(this.levelRows[this.buffer2[(tile == 0) ? 0 : 1]], array[0], this.levelRows[tile]);
                        array = null;
                    }
                    consumed += skip + recordSize;
                }
                dataInputStream.close();
            }
            catch (Exception ex) {}
            dataInputStream = null;
            this.loadProgress[1] = (short)(this.loadProgress[1] + 5);
            this.loadTileData();
            this.initSizeTables();
            this.loadFrameData();
            this.loadFrames();
            this.loadProgress[1] = 90;
            this.barHeights = new short[66];
            this.buildStripRows(12, 220, 32);
            this.bulletY = new short[66];
            this.barOffsets = new short[66];
            this.barColors = new byte[66];
            this.barKinds = new byte[66];
            this.barIds = new short[66];
            this.resetState();
            this.loadTrigTables();
            // barBounds must already hold a row 1 with four entries. On a 320-pixel-high screen,
            // entries 2 and 3 get 266.
            this.barBounds[1][0] = 26;
            this.barBounds[1][1] = 26;
            this.barBounds[1][2] = this.screenHeight - 54;
            this.barBounds[1][3] = this.screenHeight - 54;
            // 98 rows of screen width, e.g. 240 x 98 = 23,520 ints.
            this.backgroundPixels = new int[this.screenWidth * 98];
            this.bonus = 15;
            this.loadProgress[1] = 100;
        }
        catch (NullPointerException ex2) {
            ex2.printStackTrace();
        }
    }

    // Fills a 1024-entry lookup with -1, then numbers count cells laid out in rows of rowLength starting at start
    private void buildMask(final int slot, final int start, final int rowLength, final int count, final int stride) {
        // Example from loadTileData: start 367, rows of 12, 120 cells and stride 32 number
        // 367-378, then 399-410, down to 655-666. start + (rows - 1) * stride + rowLength - 1 must
        // stay under 1024, and count at most 128 so the byte numbers stay non-negative.
        int column = 0;
        int rowStart = start;
        this.frameTable[slot] = new byte[1024];
        for (int i = 0; i < this.frameTable[slot].length; ++i) {
            this.frameTable[slot][i] = -1;
        }
        for (int j = 0; j < count; ++j) {
            this.frameTable[slot][column + rowStart] = (byte)j;
            if (++column == rowLength) {
                column = 0;
                rowStart += stride;
            }
        }
    }

    private void loadFrames() {
        this.colorCache = new int[4][][];
        this.colorCache[0] = new int[3][];
        this.colorCache[1] = new int[3][];
        this.colorCache[2] = new int[3][];
        this.colorCache[3] = new int[2][];
        for (int i = 0; i < 4; ++i) {
            for (int j = 0; j < 3; ++j) {
                this.colorCache[i][j] = new int[this.frameSizes[i][j][0] * this.frameSizes[i][j][1]];
                // colorCache[3] has only two entries, so the inner loop stops after j = 1 there
                // instead of indexing a third.
                if (i == 3 && j == 1) {
                    break;
                }
            }
        }
        int[][] array = new int[2][];
        DataInputStream dataInputStream = this.openResource("/w.s");
        this.readPalette(dataInputStream, array, 1, true);
        // All five images of /w.s share the palette in array[1]. array[0] is cleared after each
        // one, so only one sheet is held at a time.
        this.readIndexedImage(dataInputStream, 0, array, array[1], 0, true, false);
        // Offsets point into a sheet 61 pixels wide. 14 is row 0 column 14, 122 is the start of
        // row 2 and 366 the start of row 6.
        this.copyIntTiles(array[0], this.colorCache[0][0], 14, this.frameSizes[0][0][0], -1, this.frameSizes[0][0][0], 61);
        this.copyIntTiles(array[0], this.colorCache[0][1], 122, this.frameSizes[0][1][0], -1, this.frameSizes[0][1][0], 61);
        this.copyIntTiles(array[0], this.colorCache[0][2], 366, this.frameSizes[0][2][0], -1, this.frameSizes[0][2][0], 61);
        array[0] = null;
        this.readIndexedImage(dataInputStream, 0, array, array[1], 0, true, false);
        this.copyIntTiles(array[0], this.colorCache[1][0], 8, this.frameSizes[1][0][0], -1, this.frameSizes[1][0][0], 51);
        // In the 51-wide sheet, 2275 is row 44 column 31 and 2142 is the start of row 42.
        this.copyIntTiles(array[0], this.colorCache[1][1], 2275, this.frameSizes[1][1][0], -1, this.frameSizes[1][1][0], 51);
        this.copyIntTiles(array[0], this.colorCache[1][2], 2142, this.frameSizes[1][2][0], -1, this.frameSizes[1][2][0], 51);
        array[0] = null;
        this.readIndexedImage(dataInputStream, 0, array, array[1], 0, true, false);
        this.copyIntTiles(array[0], this.colorCache[2][0], 0, this.frameSizes[2][0][0], -1, this.frameSizes[2][0][0], 58);
        // In the 58-wide sheet, 2707 is row 46 column 39 and 2681 is row 46 column 13.
        this.copyIntTiles(array[0], this.colorCache[2][1], 2707, this.frameSizes[2][1][0], -1, this.frameSizes[2][1][0], 58);
        this.copyIntTiles(array[0], this.colorCache[2][2], 2681, this.frameSizes[2][2][0], -1, this.frameSizes[2][2][0], 58);
        array[0] = null;
        this.readIndexedImage(dataInputStream, 0, array, array[1], 0, true, false);
        // Stride equals width here, so rows are copied back to back with no gap.
        this.copyIntTiles(array[0], this.colorCache[3][0], 0, this.frameSizes[3][0][0], -1, this.frameSizes[3][0][0], this.frameSizes[3][0][0]);
        array[0] = null;
        this.readIndexedImage(dataInputStream, 0, array, array[1], 0, true, false);
        this.copyIntTiles(array[0], this.colorCache[3][1], 0, this.frameSizes[3][1][0], -1, this.frameSizes[3][1][0], this.frameSizes[3][1][0]);
        try {
            dataInputStream.close();
        }
        catch (Exception ex) {}
        dataInputStream = null;
        array = null;
    }

  
    private void loadTileData() {
        this.spriteSizes = new byte[23][];
        this.spriteSizes[0] = new byte[] { 20, 22 };
        this.spriteSizes[1] = new byte[] { 16, 22 };
        this.spriteSizes[2] = new byte[] { 30, 22 };
        this.spriteSizes[3] = new byte[] { 70, 50 };
        this.spriteSizes[4] = new byte[] { 90, 29 };
        this.spriteSizes[5] = new byte[] { 53, 70 };
        this.spriteSizes[6] = new byte[] { 66, 57 };
        this.spriteSizes[7] = new byte[] { 63, 82 };
        this.spriteSizes[8] = new byte[] { 77, 48 };
        this.spriteSizes[9] = new byte[] { 57, 44 };
        this.spriteSizes[10] = new byte[] { 54, 72 };
        this.spriteSizes[11] = new byte[] { 21, 48 };
        this.spriteSizes[12] = new byte[] { 21, 48 };
        this.spriteSizes[13] = new byte[] { 46, 38 };
        this.spriteSizes[14] = new byte[] { 66, 22 };
        this.spriteSizes[15] = new byte[] { 59, 22 };
        this.spriteSizes[16] = new byte[] { 44, 29 };
        this.spriteSizes[17] = new byte[] { 13, 13 };
        this.spriteSizes[18] = new byte[] { 21, 43 };
        this.spriteSizes[19] = new byte[] { 27, 40 };
        this.spriteSizes[20] = new byte[] { 28, 18 };
        this.spriteSizes[21] = new byte[] { 12, 10 };
        this.spriteSizes[22] = new byte[] { 15, 20 };
        this.colorRemap = new byte[20][];
        // Only slots 0 to 16 are sized here. Slots 17 to 19 are sized later from spriteSizes[21],
        // and entries 17 to 22 of spriteSizes size other arrays. Sizes are stored as bytes, so
        // each dimension must stay under 128.
        for (int i = 0; i < 17; ++i) {
            this.colorRemap[i] = new byte[this.spriteSizes[i][0] * this.spriteSizes[i][1]];
        }
        this.loadProgress[1] = (short)(this.loadProgress[1] + 5);
        final DataInputStream dataInputStream = this.openResource("/h.s");
        this.readPalette(dataInputStream, this.colorTable, 1, true);
        byte[][] tiles = new byte[1][];
        this.readByteArray(dataInputStream, 0, tiles, 0, true);
        final int sheetWidth = 66;
        // Three frames sit side by side on the 66-wide sheet: 20 + 16 + 30 = 66.
        this.copyByteTiles(tiles[0], this.colorRemap[0], 0, 20, -1, 20, sheetWidth);
        this.copyByteTiles(tiles[0], this.colorRemap[1], 20, 16, -1, 16, sheetWidth);
        this.copyByteTiles(tiles[0], this.colorRemap[2], 36, 30, -1, 30, sheetWidth);
        tiles[0] = null;
        this.readByteArray(dataInputStream, 0, this.colorRemap, 3, false);
        this.readByteArray(dataInputStream, 0, this.colorRemap, 4, false);
        this.readByteArray(dataInputStream, 0, this.colorRemap, 5, false);
        this.readByteArray(dataInputStream, 0, this.colorRemap, 6, false);
        this.readByteArray(dataInputStream, 0, this.colorRemap, 7, false);
        this.readByteArray(dataInputStream, 0, this.colorRemap, 8, false);
        this.readByteArray(dataInputStream, 0, this.colorRemap, 9, false);
        this.readByteArray(dataInputStream, 0, this.colorRemap, 10, false);
        this.loadProgress[1] = (short)(this.loadProgress[1] + 3);
        this.readByteArray(dataInputStream, 0, tiles, 0, true);
        this.animFrames3 = new byte[2][3][];
        for (int k = 0; k < 2; ++k) {
            for (int l = 0; l < 3; ++l) {
                this.animFrames3[k][l] = new byte[this.spriteSizes[18 + l][0] * this.spriteSizes[18 + l][1]];
            }
        }
        final int wideSheetWidth = 97;
        this.copyByteTiles(tiles[0], this.colorRemap[11], 0, 21, -1, 21, wideSheetWidth);
        // Offsets are row * 97 + column: frames start at row 5 column 21, row 8 column 42 and row
        // 30 column 69, which ends at 69 + 28 = 97. The second sheet below uses the same layout.
        this.copyByteTiles(tiles[0], this.animFrames3[0][0], 5 * wideSheetWidth + 21, 21, -1, 21, wideSheetWidth);
        this.copyByteTiles(tiles[0], this.animFrames3[0][1], 8 * wideSheetWidth + 42, 27, -1, 27, wideSheetWidth);
        this.copyByteTiles(tiles[0], this.animFrames3[0][2], 30 * wideSheetWidth + 69, 28, -1, 28, wideSheetWidth);
        tiles[0] = null;
        this.readByteArray(dataInputStream, 0, tiles, 0, true);
        this.copyByteTiles(tiles[0], this.colorRemap[12], 0, 21, -1, 21, wideSheetWidth);
        this.copyByteTiles(tiles[0], this.animFrames3[1][0], 5 * wideSheetWidth + 21, 21, -1, 21, wideSheetWidth);
        this.copyByteTiles(tiles[0], this.animFrames3[1][1], 8 * wideSheetWidth + 42, 27, -1, 27, wideSheetWidth);
        this.copyByteTiles(tiles[0], this.animFrames3[1][2], 30 * wideSheetWidth + 69, 28, -1, 28, wideSheetWidth);
        tiles[0] = null;
        this.readByteArray(dataInputStream, 0, tiles, 0, true);
        final int panelSheetWidth = 59;
        this.copyByteTiles(tiles[0], this.colorRemap[13], 0, 46, -1, 46, panelSheetWidth);
        // Starts at row 38 and spans the full 59-pixel width.
        this.copyByteTiles(tiles[0], this.colorRemap[15], panelSheetWidth * 38, 59, -1, 59, panelSheetWidth);
        tiles[0] = null;
        this.loadProgress[1] = (short)(this.loadProgress[1] + 3);
        this.colorRemap[17] = new byte[this.spriteSizes[21][0] * this.spriteSizes[21][1]];
        this.colorRemap[18] = new byte[this.spriteSizes[21][0] * this.spriteSizes[21][1]];
        this.colorRemap[19] = new byte[this.spriteSizes[21][0] * this.spriteSizes[21][1]];
        this.readByteArray(dataInputStream, 0, tiles, 0, true);
        // Three 12x10 frames sit side by side across a 36-wide sheet.
        this.copyByteTiles(tiles[0], this.colorRemap[17], 0, 12, -1, 12, 36);
        this.copyByteTiles(tiles[0], this.colorRemap[18], 12, 12, -1, 12, 36);
        this.copyByteTiles(tiles[0], this.colorRemap[19], 24, 12, -1, 12, 36);
        this.frameTable = new byte[2][];
        // Both masks number the 120 cells of a 12x10 frame inside a 32-wide grid. The second
        // starts 10 cells further left.
        this.buildMask(0, 367, 12, this.colorRemap[17].length, 32);
        this.buildMask(1, 357, 12, this.colorRemap[17].length, 32);
        tiles[0] = null;
        this.readByteArray(dataInputStream, 0, this.colorRemap, 16, false);
        this.loadProgress[1] = (short)(this.loadProgress[1] + 3);
        this.animFrames4 = new byte[3][][];
        this.animFrames4[0] = new byte[][] { { 0, 1, 5, 2, 3, 4, 5, 6 } };
        this.animFrames4[1] = new byte[7][];
        this.animFrames4[1][0] = new byte[] { 27, 27 };
        this.animFrames4[1][1] = new byte[] { 19, 27 };
        this.animFrames4[1][2] = new byte[] { 20, 27 };
        this.animFrames4[1][3] = new byte[] { 27, 27 };
        this.animFrames4[1][4] = new byte[] { 19, 27 };
        this.animFrames4[1][5] = new byte[] { 2, 27 };
        this.animFrames4[1][6] = new byte[] { 19, 27 };
        this.animFrames4[2] = new byte[7][];
        this.readByteArray(dataInputStream, 304, tiles, 0, true);
        final int iconSheetWidth = 133;
        // Each buffer is width * height from animFrames4[1], e.g. 27 x 27 = 729 bytes.
        for (int frame = 0; frame < this.animFrames4[2].length; ++frame) {
            this.animFrames4[2][frame] = new byte[this.animFrames4[1][frame][0] * this.animFrames4[1][frame][1]];
        }
        // animFrames4[1] holds a width and a height per frame. The offsets 0, 27, 46, 66, 93, 112
        // and 114 are running sums of those widths, and the last frame ends at 114 + 19 = 133, the
        // full sheet width.
        this.copyByteTiles(tiles[0], this.animFrames4[2][0], 0, this.animFrames4[1][0][0], -1, this.animFrames4[1][0][0], iconSheetWidth);
        this.copyByteTiles(tiles[0], this.animFrames4[2][1], 27, this.animFrames4[1][1][0], -1, this.animFrames4[1][1][0], iconSheetWidth);
        this.copyByteTiles(tiles[0], this.animFrames4[2][2], 46, this.animFrames4[1][2][0], -1, this.animFrames4[1][2][0], iconSheetWidth);
        this.copyByteTiles(tiles[0], this.animFrames4[2][3], 66, this.animFrames4[1][3][0], -1, this.animFrames4[1][3][0], iconSheetWidth);
        this.copyByteTiles(tiles[0], this.animFrames4[2][4], 93, this.animFrames4[1][4][0], -1, this.animFrames4[1][4][0], iconSheetWidth);
        this.copyByteTiles(tiles[0], this.animFrames4[2][5], 112, this.animFrames4[1][5][0], -1, this.animFrames4[1][5][0], iconSheetWidth);
        this.copyByteTiles(tiles[0], this.animFrames4[2][6], 114, this.animFrames4[1][6][0], -1, this.animFrames4[1][6][0], iconSheetWidth);
        this.loadProgress[1] = (short)(this.loadProgress[1] + 3);
        tiles = null;
        this.readByteArray(dataInputStream, 0, this.colorRemap, 14, false);
        try {
            dataInputStream.close();
        }
        catch (Exception ex) {}
        int[][] pixels = new int[2][];
        final int markerSheetWidth = 59;
        // /h.s is opened again on a fresh stream after the first one was closed.
        DataInputStream pixelStream = this.openResource("/h.s");
        this.readPalette(pixelStream, pixels, 1, true);
        this.readIndexedImage(pixelStream, 39648, pixels, pixels[1], 0, true, false);
        this.gridCounts = new int[2][];
        this.gridCounts[0] = new int[this.spriteSizes[17][0] * this.spriteSizes[17][1]];
        this.copyIntTiles(pixels[0], this.gridCounts[0], 46, 13, -1, 13, markerSheetWidth);
        pixels[0] = null;
        this.gridCounts[1] = new int[this.spriteSizes[22][0] * this.spriteSizes[22][1]];
        this.readIndexedImage(pixelStream, 1644, this.gridCounts, pixels[1], 1, false, false);
        try {
            pixelStream.close();
        }
        catch (Exception ex2) {}
        pixels = null;
        this.loadProgress[1] = (short)(this.loadProgress[1] + 3);
        int[][] panelImages = new int[3][];
        DataInputStream panelStream = this.openResource("/tk.s");
        this.readPalette(panelStream, panelImages, 2, true);
        this.readIndexedImage(panelStream, 2047, panelImages, panelImages[2], 0, true, false);
        this.readIndexedImage(panelStream, 0, panelImages, panelImages[2], 1, true, false);
        try {
            panelStream.close();
        }
        catch (Exception ex3) {}
        panelStream = null;
        panelImages[2] = null;
        this.bigIcons = new Image[2];
        this.bigIcons[0] = Image.createRGBImage(panelImages[0], 132, 52, false);
        // Only this image is built with alpha processing; the others are created opaque.
        this.bigIcons[1] = Image.createRGBImage(panelImages[1], 3, 6, true);
        panelImages = null;
    }

		private void loadTextures(){
    	int j ;
        final DataInputStream dataInputStream = this.openResource("/t.b");
        try {
            dataInputStream.skipBytes(2);
            // Layout: 2 bytes skipped, then a short count N, then N groups. Each group is a short
            // entry count followed by entries, each a short length and that many bytes. Slot 0 is
            // never filled and stays null. A negative short throws, which is caught below and
            // leaves the table partly filled.
            this.frameBuffers = new byte[dataInputStream.readShort() + 1][][];
            for (int i = 1; i < this.frameBuffers.length; ++i) {
                this.frameBuffers[i] = new byte[dataInputStream.readShort()][];
                for (int m = 0; m < this.frameBuffers[i].length; ++m) {
                    this.frameBuffers[i][m] = new byte[dataInputStream.readShort()];
                    for (j = 0; j < this.frameBuffers[i][m].length; ++j) {
                        this.frameBuffers[i][m][j] = dataInputStream.readByte();
                    }
                }
            }
            dataInputStream.close();
            this.glyphMetrics = new byte[2][];
            this.glyphMetrics[0] = new byte[] {5, 5, 4, 4, 5, 5, 7, 4, 5, 5, 5, 4, 5, 5, 5, 5, 5, 4, 5, 4, 7, 5, 5, 2, 1, 5, 6, 6, 6, 4, 4, 6, 4, 1, 2, 1, 3, 5, 5, 3, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
            this.glyphMetrics[1] = new byte[this.glyphMetrics[0].length];
            // Running sum of glyph widths gives each glyph's offset
            j = 1;
            int k = 0;
            while (j < this.glyphMetrics[1].length) {
                this.glyphMetrics[1][j] = (byte)(this.glyphMetrics[1][k] + this.glyphMetrics[0][k]);
                ++j;
                ++k;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    }
