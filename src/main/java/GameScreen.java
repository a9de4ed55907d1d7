import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public class GameScreen extends GameCanvas implements Runnable {

    public int x;
    private int heading = 0;
    private int screenWidth;
    private int viewHeight;
    private int screenHeight;
    private int scrollX = 0;
    private int scrollY = 0;
    private byte[] keyStates;
    private short tickCount;
    private byte mode;
    private byte phase;
    private byte subPhase;
    private short energy;
    private short ammo;
    private short score;
    private long startTime;
    private long lastTime;
    private int frameCounter;
    private byte selection;
    private byte subSelection;
    private byte footerHeight;
    private short messageTimer;
    public int cameraX;
    public int cameraY;
    public short flashTimer;
    private byte weapon;
    private byte weaponFrame;
    private byte lives;
    private byte keyCount;
    private int playerX;
    private int playerY;
    private boolean moving = false;
    public int mapWidth;
    public int mapHeight;
    public byte difficulty2;
    private int[][] palettes;
    public int[] tileTypes;
    public int[] backgroundPixels;
    public int[][] colorTable;
    public byte[][] levelRows;
    public byte[][][] animFrames4;
    public byte currentLevel;
    public short[] arcOffsetsX;
    public short[] arcOffsetsY;
    public byte[][] damageTable;
    public byte[] crateCounts;
    public short[] barHeights;
    public short[] bulletY;
    public short[] barOffsets;
    public byte[] barColors;
    public byte[] barKinds;
    public short[] barIds;
    public byte[] dataBuffer;
    public byte[] deathTimers;
    public byte[] cellOffsets2;
    public byte[] animFrames5;
    public byte[] buffer;
    public byte difficulty3;
    public byte[][] animTable;
    public byte[] colorMap;
    public short[] angles;
    public short[] distances;
    public short[] enemyIndex;
    public short[][] cellOffsets;
    public short[][] elementData;
    private byte[] monsterMarks;
    private byte[] loadBuffer;
    public short[] actorSpeeds;
    public int angleSpan;
    public short[] actorDelays;
    public short[] actorDirs;
    public byte[][] colorRemap;
    public byte[][][] frameData;
    public short[][] enemyData;
    public byte[][][] animFrames3;
    private short bonus;
    private byte gearLevel;
    public byte actorCount;
    public short[] actorIndexes;
    public byte[][][] cellSizes;
    public byte[][][] altSizes;
    public byte[][][] bgFrames;
    public short[][] actorStats;
    public long[] checksums;
    private byte[] levels;
    public int[][][] colorCache;
    private byte[][] cellData;
    private byte[] buttonPositions;
    private byte[][][] cellLayers;
    private byte cellWidth;
    private byte cellHeight;
    private byte[][] mapTiles;
    private int[][] barBounds;
    private byte[][] dialogLines;
    private int gameState;
    private int menuIndex = -1;
    private short bestScore;
    private long pauseTime;
    private int elapsedTicks;
    private byte prevState;
    private byte gameState2;
    private byte nextScreen = -1;
    private byte flags2;
    private boolean paused;
    private byte menuCursor = 0;
    private byte menuCount = 11;
    private int flashColor;
    private int fadeDirection;
    private byte fadeStep;
    private int counter;
    private byte[] colorBytes;
    private byte[][] cellOffsets4;
    private int counterA;
    private int actionCount;
    private int counterC;
    private int counterD;
    private int counterE;
    private int counterF;
    private boolean hasVisible;
    private Image[] icons;
    private int[][] iconPixels;
    private byte[][] hudPositions;
    private short[][] hudSizes;
    private byte[] cheatBuffer;
    private byte cheatIndex;
    private boolean keyPressed = false;
    private boolean keyReleased;
    private Hashtable cacheTable;
    private byte[][] menuOptions;
    private long keyTime;
    private Image backBuffer;
    private Graphics backGraphics;
    private byte redrawFlag;
    private Image bufferImage;
    private int loadingState = -1;
    private byte[] tableCounts;
    private byte volume;
    private byte[][][] frameSizes;
    private byte facing;
    private byte animSpeed;
    private Image[][] imageSets;
    private int[][] frameBuffer;
    private byte[][][] cellOffsets3;
    private int[][] paletteData;
    private byte[][] borderSpriteSizes;
    private byte[][] overlaySizes;
    private short[][] rangeTable;
    private byte currentBorder;
    private byte cooldown;
    private byte flashMode;
    private boolean soundOn;
    private byte lifeCount;
    private byte backgroundMode;
    private byte[] cellAttrs;
    private RecordStore recordStore = null;
    private byte[] saveData;
    private short bossHp;
    private byte bossState;
    private long bossTime;
    private byte doorState;
    private byte doorFrame;
    private byte itemType;
    private byte itemFrame;
    private byte pickupTimer;
    private Image[] hudImages;
    private Image fontImage;
    private byte[][][] npcFrames;
    private byte npcCount;
    private byte npcIndex;
    private byte npcState;
    private byte npcFrame;
    private byte[][] frameTable;
    private byte[][][] spriteFrames;
    private short[] spriteOffsets;
    private byte cellCount;
    private int shade;
    private byte shadeLevel;
    private Random random;
    private byte hitTimer;
    private int[][] shadeTables;
    private byte shakeTimer;
    private byte[][] cellData2;
    private byte[] cellTrigger;
    private byte[][] triggerData;
    private Thread gameThread;
    private short maxHp;
    private int[][] spritePixels;
    private short[][] spriteBounds;
    private int[][] colorTable2;
    private byte difficulty;
    private byte iconY;
    private short[] loadProgress;
    private boolean fastMode;
    private byte flags;
    private byte lastKey;
    private byte dotSize;
    private byte[][] glyphMetrics;
    private byte[][] fontGlyphs;
    public int[] cosTable;
    public short[] sinTable;
    public int[] rayDeltaTable;
    public short[] rawSin;
    public short[] atanTable;
    public byte[][] overlayData;
    public short[] invTable;
    public short[] invTable2;

    public GameScreen() {
        // false keeps key events delivered to the key callbacks as well as to getKeyStates.
        super(false);
        setFullScreenMode(true);
        screenWidth = 132;
        viewHeight = 128;
        screenHeight = 176;
        // Integer division: 335872 / 132 is 2544.
        angleSpan = 335872 / screenWidth;
        // Runs before the try block, so an exception from the sine table leaves the constructor
        // instead of being printed.
        initSineTable();

        x = 0;
        counter = 1;
        fastMode = false;
        flags = 0;
        try {
            random = new Random();

            cellOffsets3 = new byte[4][][];
            cellOffsets3[0] = new byte[][]{new byte[]{18, 12, 13, 23}, new byte[]{13, 17, 17, 21}, new byte[]{11, 9, 3, 9}, new byte[]{32, 33, 31}};
            cellOffsets3[1] = new byte[][]{new byte[]{6, 13, 10, 4}, new byte[]{5, 11, 11, 11}, new byte[]{0, 0}, new byte[]{25, 24, 29}};
            cellOffsets3[2] = new byte[][]{new byte[]{12, 1, 11, 13}, new byte[]{11, 17, 6, 15}, new byte[]{12, 12, 6, 9}, new byte[]{28, 30, 29}};

            tableCounts = new byte[]{11, 14, 0, 3, 8, 13, 6, 44, 44, 44};
            volume = 7;

            icons = new Image[20];

            iconPixels = new int[4][];

            loadProgress = new short[]{88, 0};

            paletteData = new int[8][];

            borderSpriteSizes = new byte[4][2];
            overlaySizes = new byte[4][2];
            rangeTable = new short[3][4];
            hudSizes = new short[][]{new short[]{73, 72, 66, 78}, new short[]{138, 137, 136, 136}, new short[]{73, 70, 62, 68}, new short[]{167, 164, 167, 167}};
            frameSizes = new byte[4][][];
            palettes = new int[18][];

            imageSets = new Image[3][];

            rangeTable[0][0] = 105;
            rangeTable[0][1] = 46;
            rangeTable[0][3] = 130;
            rangeTable[1][0] = 91;
            rangeTable[1][1] = 45;
            rangeTable[1][3] = 131;
            rangeTable[2][0] = 77;
            rangeTable[2][1] = 47;
            rangeTable[2][3] = 129;

            borderSpriteSizes[0][0] = 33;
            borderSpriteSizes[0][1] = 7;
            borderSpriteSizes[1][0] = 37;
            borderSpriteSizes[1][1] = 9;
            borderSpriteSizes[2][0] = 44;
            borderSpriteSizes[2][1] = 7;
            borderSpriteSizes[3][0] = 9;
            borderSpriteSizes[3][1] = 7;
            overlaySizes[0][0] = 33;
            overlaySizes[0][1] = 9;
            overlaySizes[1][0] = 38;
            overlaySizes[1][1] = 12;
            overlaySizes[2][0] = 55;
            overlaySizes[2][1] = 7;
            overlaySizes[3][0] = 42;
            overlaySizes[3][1] = 9;
            hudPositions = new byte[4][2];
            hudPositions[0][0] = 33;
            hudPositions[0][1] = 12;
            hudPositions[1][0] = 35;
            hudPositions[1][1] = 17;
            hudPositions[2][0] = 45;
            hudPositions[2][1] = 17;
            hudPositions[3][0] = 18;
            hudPositions[3][1] = 17;
            currentBorder = 0;
            footerHeight = 39;

            maxHp = 30000;

            frameSizes[0] = new byte[3][2];
            frameSizes[0][0][0] = 47;
            frameSizes[0][0][1] = 54;
            frameSizes[0][1][0] = 14;
            frameSizes[0][1][1] = 4;
            frameSizes[0][2][0] = 14;
            frameSizes[0][2][1] = 5;

            frameSizes[1] = new byte[3][2];
            frameSizes[1][0][0] = 43;
            frameSizes[1][0][1] = 43;
            frameSizes[1][1][0] = 20;
            frameSizes[1][1][1] = 7;
            frameSizes[1][2][0] = 31;
            frameSizes[1][2][1] = 9;

            frameSizes[2] = new byte[3][2];
            frameSizes[2][0][0] = 46;
            frameSizes[2][0][1] = 46;
            frameSizes[2][1][0] = 19;
            frameSizes[2][1][1] = 12;
            frameSizes[2][2][0] = 26;
            frameSizes[2][2][1] = 18;
            frameSizes[3] = new byte[2][2];
            frameSizes[3][0][0] = 46;
            frameSizes[3][0][1] = 50;
            frameSizes[3][1][0] = 42;
            frameSizes[3][1][1] = 54;
            paused = false;
            colorTable2 = new int[1][];
            cheatBuffer = new byte[5];
            cheatBuffer[0] = 42;
            cheatBuffer[1] = 35;
            cheatBuffer[2] = 0;
            cheatBuffer[3] = 0;
            cheatBuffer[4] = 42;
            cheatIndex = 0;
            barBounds = new int[2][4];
            barBounds[0][1] = screenWidth;
            barBounds[0][2] = screenWidth;
            barBounds[1][2] = screenHeight;
            barBounds[1][3] = screenHeight;
            // readIndexedImage below runs with b false, so palettes[7] must already hold at least
            // the image's pixel count. palettes[11] has the same length so the mask loop indexes
            // line up, and unset entries stay 0, which is fully transparent.
            palettes[7] = new int[2560];
            palettes[11] = new int[2560];
            readIndexedImage(openResource("/p.s"), 0, palettes, null, 7, false, true);
            // opaque pixels become a solid white mask
            for (int i = 0; i < palettes[7].length; i++) {
                // Palette alpha is only ever 0 or 255, so this picks every opaque pixel.
                if ((palettes[7][i] & 0xFF000000) == 0xFF000000) {
                    palettes[11][i] = 0xFFFFFFFF;
                }
            }
            fontGlyphs = new byte[2][];
            fontGlyphs[0] = new byte[]{6, 6, 5, 5, 7, 6, 8, 5, 6, 6, 6, 6, 6, 6, 6, 6, 6, 5, 6, 5, 8, 6, 6, 8, 9, 6, 7, 5, 5, 7, 5, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 4, 2, 3};
            fontGlyphs[1] = new byte[fontGlyphs[0].length];
            // Running sum: entry i of fontGlyphs[1] is the total of widths 0..i-1, giving 0, 6,
            // 12, 17, 22 and so on.
            int i = 1, j = 0;
            while (i < fontGlyphs[1].length) {
                fontGlyphs[1][i] = (byte) (fontGlyphs[1][j] + fontGlyphs[0][j]);
                i++;
                j++;
            }
            int[][] a = new int[1][0];
            readIndexedImage(openResource("/tk.s"), 0, a, null, 0, true, true);
            // The pixel array must hold at least 227 * 9 = 2043 entries, or image creation throws
            // into the constructor's catch.
            fontImage = Image.createRGBImage(a[0], 227, 9, true);
            a[0] = null;
            readIndexedImage(openResource("/l.s"), 0, a, null, 0, true, true);
            // l.s must decode to at least 132 * 176 = 23232 pixels.
            bufferImage = Image.createRGBImage(a[0], screenWidth, screenHeight, false);
            a = null;

            gameState = 0;
            menuIndex = 0;
            gameState2 = 8;
            dotSize = 5;
            loadingState = 1000;

            // Started last. Any exception above jumps to the catch, and then the game thread never
            // runs.
            gameThread = new Thread(this);
            gameThread.start();
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("!!!");
        }
    }

    private void loadSprites() {
        int[][] a = new int[2][];

        // Sizes match the images built later: 3168 = 132*24, 7458 = 66*113, 5148 = 132*39
        // (footerHeight), 3036 = 132*23, 6864 = 132*52, 4830 = 105*46, 4095 = 91*45 and 3619 =
        // 77*47.
        palettes[0] = new int[3168];
        palettes[1] = new int[7458];
        palettes[2] = new int[7458];
        palettes[3] = new int[5148];

        palettes[9] = new int[3036];
        palettes[10] = new int[6864];
        palettes[12] = new int[6864];
        palettes[13] = new int[4830];
        palettes[14] = new int[4095];
        palettes[15] = new int[3619];

        loadProgress[1] = 10;
        readIndexedImage(openResource("/z.s"), 0, a, null, 0, true, true);
        // Source offsets are measured in a 132-pixel-wide sheet: 3168 is 24 rows in, 3234 is 66
        // pixels past that, and 18084 is 3168 plus 113 rows.
        copyIntTiles(a[0], palettes[0], 0, screenWidth, -1, screenWidth, screenWidth);
        copyIntTiles(a[0], palettes[1], 3168, 66, -1, 66, screenWidth);
        copyIntTiles(a[0], palettes[2], 3234, 66, -1, 66, screenWidth);
        copyIntTiles(a[0], palettes[3], 18084, screenWidth, -1, screenWidth, screenWidth);

        loadProgress[1] = 20;
        a[0] = null;

        DataInputStream d = openResource("/zg.s");

        // The palette is read once into a[1]. The following images pass readPal false, so they
        // share it and leave the stream open. The calls must stay in the file's image order.
        readPalette(d, a, 1, true);
        readIndexedImage(d, 0, a, a[1], 0, true, false);
        copyIntTiles(a[0], palettes[9], 0, screenWidth, -1, screenWidth, screenWidth);

        a[0] = null;

        readIndexedImage(d, 0, a, a[1], 0, true, false);
        copyIntTiles(a[0], palettes[10], 0, screenWidth, -1, screenWidth, screenWidth);
        a[0] = null;

        loadProgress[1] = 30;

        readIndexedImage(d, 0, a, a[1], 0, true, false);
        copyIntTiles(a[0], palettes[12], 0, screenWidth, -1, screenWidth, screenWidth);
        a[0] = null;

        readIndexedImage(d, 0, a, a[1], 0, true, false);
        copyIntTiles(a[0], palettes[13], 0, rangeTable[0][0], -1, rangeTable[0][0], rangeTable[0][0]);
        a[0] = null;
        loadProgress[1] = 40;

        readIndexedImage(d, 0, a, a[1], 0, true, false);
        copyIntTiles(a[0], palettes[14], 0, rangeTable[1][0], -1, rangeTable[1][0], rangeTable[1][0]);
        a[0] = null;

        readIndexedImage(d, 0, a, a[1], 0, true, false);
        copyIntTiles(a[0], palettes[15], 0, rangeTable[2][0], -1, rangeTable[2][0], rangeTable[2][0]);
        a[0] = null;

        a[1] = null;
        loadProgress[1] = 50;

        try {
            // Needed because readIndexedImage closes a stream only when it read its own palette.
            d.close();

            d = openResource("/p.s");
            readPalette(d, a, 1, true);
            readIndexedImage(d, 2308, palettes, a[1], 8, true, false);
            // Calls follow the order of images in the file, not the index order (7 comes before
            // 3), so swapping lines would mix up images.
            readIndexedImage(d, 0, paletteData, a[1], 0, true, false);
            readIndexedImage(d, 0, paletteData, a[1], 1, true, false);
            readIndexedImage(d, 0, paletteData, a[1], 2, true, false);
            readIndexedImage(d, 0, paletteData, a[1], 7, true, false);
            loadProgress[1] = 60;

            readIndexedImage(d, 0, paletteData, a[1], 3, true, false);
            readIndexedImage(d, 0, paletteData, a[1], 4, true, false);
            readIndexedImage(d, 0, paletteData, a[1], 5, true, false);
            readIndexedImage(d, 0, paletteData, a[1], 6, true, false);
            readIndexedImage(d, 0, colorTable2, a[1], 0, true, false);
            loadProgress[1] = 70;

            // (132 - 12) >> 1 is 60.
            difficulty = (byte) ((screenWidth - 12) >> 1);
            iconY = (byte) 69;
            a = null;
            // Each pixel array is dropped once its image is built, to free memory.
            icons[0] = Image.createRGBImage(palettes[0], screenWidth, 24, false);
            palettes[0] = null;
            icons[1] = Image.createRGBImage(palettes[1], 66, 113, false);
            palettes[1] = null;
            icons[2] = Image.createRGBImage(palettes[2], 66, 113, false);
            palettes[2] = null;
            icons[3] = Image.createRGBImage(palettes[3], screenWidth, footerHeight, false);
            palettes[3] = null;
            loadProgress[1] = 80;

            icons[7] = Image.createRGBImage(palettes[9], screenWidth, 23, false);
            palettes[9] = null;
            icons[8] = Image.createRGBImage(palettes[10], screenWidth, 52, false);
            palettes[10] = null;
            icons[19] = Image.createRGBImage(palettes[12], screenWidth, 52, false);
            palettes[12] = null;
            loadProgress[1] = 90;

            iconPixels[0] = new int[396];
            // Offsets are measured in a 78-wide sheet: 1326 is 17 rows down and 1361 is 35 pixels
            // past that. The sizes are width times height from hudPositions, for example 396 =
            // 33*12 and 595 = 35*17.
            copyIntTiles(palettes[8], iconPixels[0], 0, 33, -1, 33, 78);
            iconPixels[1] = new int[595];
            copyIntTiles(palettes[8], iconPixels[1], 1326, 35, -1, 35, 78);
            iconPixels[2] = new int[765];
            copyIntTiles(palettes[8], iconPixels[2], 33, 45, -1, 45, 78);
            iconPixels[3] = new int[306];
            copyIntTiles(palettes[8], iconPixels[3], 1361, 18, -1, 18, 78);
            a = null;
            palettes[8] = null;
            loadTextureMap();
            backBuffer = Image.createImage(screenWidth, 137);
            backGraphics = backBuffer.getGraphics();

            enemyData = new short[120][];

            enemyIndex = new short[120];

            loadProgress[1] = 100;
            loadImages();
            loadTextures();

            // Reached only if nothing above threw.
            gameState2 = -2;
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("init Game");
        }
    }

    /**
     * Builds sinTable indexed by whole degrees 0..359. rawSin needs at least 91 entries because
     * index 90 - i reaches 90 when i is 0.
     */
    public void initSineTable() {
        readSineData();

        // mirror the first quadrant into a full 360-degree table
        sinTable = new short[360];
        for (int i = 0; i < 90; i++) {
            sinTable[i] = rawSin[i];
            sinTable[90 + i] = rawSin[90 - i];
            sinTable[180 + i] = (short) -rawSin[i];
            sinTable[270 + i] = (short) -rawSin[90 - i];
        }
        rawSin = null;
    }

    private void readSineData() {
        DataInputStream d = openResource("/s.b");

        try {
            d.skipBytes(4);
            rawSin = new short[d.readShort()];
            for (int i = 0; i < rawSin.length; i++) {
                rawSin[i] = d.readShort();
            }
            d.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * sinTable is kept because cosLookup and later rebuilds depend on it.
     */
    public void releaseTrigTables() {
        cosTable = null;
        rayDeltaTable = null;
        invTable = null;
        invTable2 = null;
        atanTable = null;
    }

    /**
     * rawSin is read again because initSineTable freed it. invTable2 goes through cosLookup, so
     * sinTable must already be built.
     */
    public void loadTrigTables() {
        int i;
        readSineData(); //rawSin
        DataInputStream d = openResource("/i.b");

        try {
            d.skipBytes(4);
            cosTable = new int[d.readShort()];
            for (i = 0; i < cosTable.length; i++) {
                cosTable[i] = d.readInt();
            }
            d.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Entries 0, 90 and 180 stay 0. Indexes 1..89 hold 524288 / cosTable[i] and 91..179 hold
        // (128 * cosTable[i - 90]) >> 12, so a table value of 4096 gives 128 in both halves.
        rayDeltaTable = new int[181];
        for (i = 1; i < 90; i++) {
            // This division is outside the try, so a zero cosTable entry in 1..89 throws out of
            // this method.
            rayDeltaTable[i] = (256 << 11) / cosTable[i];
        }
        for (i = 90 + 1; i < 180; i++) {
            rayDeltaTable[i] = (128 * cosTable[i - 90]) >> 12;
        }
        rayDeltaTable[180] = 0;
        invTable = new short[91];
        for (i = 1; i < invTable.length; i++) {
            // 256 << 12 is 1048576, so a rawSin of 4096 gives 256. The short cast wraps any
            // quotient above 32767, which is any rawSin[i] of 32 or less. Index 0 is skipped to
            // avoid dividing by sin 0.
            invTable[i] = (short) ((256 << 12) / rawSin[i]);
        }
        invTable2 = new short[91];
        // The bound is invTable.length - 1, so i runs 0..89 and invTable2[90] stays 0, where
        // cosLookup would return zero.
        for (i = 0; i < invTable.length - 1; i++) {
            invTable2[i] = (short) ((256 << 12) / cosLookup(i));
        }
        buildAngleIndex();
        rawSin = null;
    }

    public void buildAngleIndex() {
        int i, imin = 0;
        // upper bounds of each angle step over the 0..1024 ratio range
        short s[] = {0, 18, 36, 54, 72, 90, 108, 126, 144, 162, 181, 199, 218, 236, 255, 274, 294, 313, 333, 353, 373, 393, 414, 435, 456, 477, 499, 522, 544, 568, 591, 615, 640, 665, 691, 717, 744, 772, 800, 829, 859, 890, 922, 955, 989, 1024};

        atanTable = new short[1025];
        for (i = 0; i <= 1024; i++) {
            // At most one step is taken per i, which works because consecutive bounds differ by at
            // least 18. s[0] is never compared. Results run 0..45: atanTable[20] is 1, and
            // atanTable[1024] is 45.
            if (i >= s[imin + 1]) {
                imin++;
            }

            atanTable[i] = (short) imin;
        }
        s = null;
    }

    /**
     * Builds one byte row per step from sleft to sright in twos, so there are ((sright - sleft) >>
     * 1) + 1 rows. Row k maps each column j to strip index j * strips / (sleft + 2k), and -1 once
     * that reaches strips. Example: sleft 10, strips 5 gives row 0 as 0,0,1,1,2,2,3,3,4,4.
     */
    public void buildStripRows(int sleft, int sright, int strips) {
        int j, k, ax = 0, si = 0;
        int bi, bx = ((sright - sleft) >> 1) + 1, cx, dx = 0;
        byte bp[] = new byte[(bx << 1) + 12];
        overlayData = new byte[bx][];
        for (k = 0; k < bx; k++) {
            for (j = 0; j < (bx << 1) + 12; j++) {
                // The divisor is sleft + 2k, so sleft must not be zero or row 0 divides by zero.
                bi = ((j * strips) / ((k << 1) + sleft));
                if (bi < strips) {
                    bp[j] = (byte) bi;
                    // Rows keep at most 98 entries; columns past that are only counted in dx.
                    if (ax < 98) {
                        ax++;
                    } else {
                        dx++;
                    }
                } else {
                    bp[j] = (byte) -1;
                }
            }
            // For a trimmed row, copying starts (dx - 2) >> 1 entries in, taking a window near the
            // middle of the valid run instead of its left end.
            if (dx != 0) {
                dx -= 2;
            }
            cx = si;
            overlayData[k] = new byte[ax];
            j = cx;
            bi = dx >> 1;
            while (j < ax) {
                overlayData[k][j] = bp[bi];
                j++;
                bi++;
            }
            cx = 0;
            ax = 0;
            dx = 0;
        }
        bp = null;
    }

    /**
     * Folds 90..359 onto 0..90 as a distance from the horizontal axis: 200 gives 20, 300 gives 60.
     * Values below 0 or from 360 up come back unchanged.
     */
    public int foldAngle(int angle) {
        if (angle >= 90 && angle < 180) {
            angle = 180 - angle;
        } else if (angle >= 180 && angle < 270) {
            angle -= 180;
        } else if (angle >= 270 && angle < 360) {
            angle = 360 - angle;
        }
        return angle;
    }

    /**
     * Valid for a from -269 to 450: values above 90 are shifted down by 360 so 90 - a stays within
     * 0..359. Example: cosLookup(180) reads sinTable[270], which is -rawSin[90].
     */
    public int cosLookup(int a) {
        if (a > 90) {
            a -= 360;
        }
        return sinTable[90 - a];
    }

    private void loadTextureMap() {
        frameBuffer = new int[1][];
        readIndexedImage(openResource("/t.s"), 0, frameBuffer, null, 0, true, true);
    }

    private void releaseTextureMap() {
        frameBuffer = null;
    }

    /**
     * getResourceAsStream returns null for a missing resource. The wrapper still builds, so the
     * failure shows up at the first read as a NullPointerException.
     */
    private DataInputStream openResource(String fi) {
        return new DataInputStream((getClass().getResourceAsStream(fi)));
    }

    /**
     * The stream layout is an unsigned-byte count (at most 255) followed by one 16-bit ARGB entry
     * per colour. With b false, p[idx] must already hold at least count entries.
     */
    private void readPalette(DataInputStream d, int[][] p, int idx, boolean b) {
        int i, j, k, l, m, alpha, bb, cc, dd = 0, ee, ff = 0, gg = 0, hh = 0;

        try {
            ee = d.readUnsignedByte();
            if (b) {
                p[idx] = new int[ee];
            }
            for (i = 0; i < ee; i++) {
                // 4-bit ARGB entry expanded to 8 bits per channel
                bb = d.readShort();
                // readShort sign-extends, but every mask looks only at the low 16 bits. Only a top
                // nibble of F is opaque, and anything else becomes fully transparent. Each 4-bit
                // channel n becomes n*17, so 0xF84C gives 0xFF8844CC.
                ff = ((bb & 0xf000) == 0xf000) ? 255 : 0;
                dd = (bb >> 8) & 0xf;
                gg = (bb >> 4) & 0xf;
                hh = (bb) & 0xf;
                p[idx][i] = ((ff << 24) | (((dd << 4) | dd) << 16) | (((gg << 4) | gg) << 8) | ((hh << 4) | hh));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The layout is skip bytes, then a width short, a height short and width*height raw bytes.
     * With b false, arr[idx] must already be large enough.
     */
    private void readByteArray(DataInputStream d, int skip, byte[][] arr, int idx, boolean b) {
        try {
            d.skipBytes(skip);

            short w = d.readShort(), h = d.readShort();
            int ww = w * h;
            if (b) {
                arr[idx] = new byte[w * h];
            }
            for (int i = 0; i < ww; i++) {
                arr[idx][i] = d.readByte();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The layout is an optional palette (as in readPalette), then skip bytes, then a width short,
     * a height short and one unsigned palette index per pixel. The skip is applied after the
     * palette.
     */
    private void readIndexedImage(DataInputStream d, int skip, int[][] arr, int[] pal, int idx, boolean b, boolean readPal) {
        int[] ppp = null;
        int i, j, k, l, m, alpha, bb, cc, dd, ee, ff = 0, gg = 0, hh = 0;
        try {
            if (readPal) {
                ppp = new int[d.readUnsignedByte()];
                for (i = 0; i < ppp.length; i++) {
                    bb = d.readShort();
                    ff = ((bb & 0xf000) == 0xf000) ? 255 : 0;
                    dd = (bb >> 8) & 0xf;
                    gg = (bb >> 4) & 0xf;
                    hh = (bb) & 0xf;
                    ppp[i] = ((ff << 24) | (((dd << 4) | dd) << 16)
                            | (((gg << 4) | gg) << 8) | ((hh << 4) | hh));
                }
            } else {
                ppp = pal;
            }
            d.skipBytes(skip);
            // Java evaluates operands left to right, so width is read before height.
            ee = d.readShort() * d.readShort();
            if (b) {
                arr[idx] = new int[ee];
            }
            for (i = 0; i < ee; i++) {
                ff = d.readUnsignedByte();
                // Indices run 0..255. One at or past the palette length throws, leaving arr[idx]
                // partly filled and the stream open.
                arr[idx][i] = ppp[ff];
            }
            // A stream is closed only here and only after a self-contained image, so single-image
            // files are opened fresh for each read.
            if (readPal) {
                d.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        ppp = null;
    }
}
