import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class GameScreen extends GameCanvas implements Runnable {

    public int slideOffset;
    private int heading = 0;
    private int screenWidth;
    private int frameCounter;
    private int screenHeight;
    private int playerX = 0;
    private int playerY = 0;
    private byte[] blendBaseTiles;
    private short arcIndex;
    private byte weaponIndex;
    private byte phase;
    private byte pendingWeapon;
    private short weaponRounds;
    private short weaponOffsetY;
    private short weaponOffsetX;
    private long lastShotTime;
    private long lastTime;
    private int weaponDropLimit;
    private byte weaponState;
    private byte stageResult;
    private byte footerHeight;
    private short playerCell;
    public int weaponWidth;
    public int weaponHeight;
    public short flashTimer;
    private byte verticalInput;
    private byte horizontalInput;
    private byte strafeInput;
    private byte shakeDirection;
    private int turnSpeed;
    private int moveSpeed;
    private boolean touchingWall = false;
    public int mapWidth;
    public int mapHeight;
    public byte slidingDoorCount;
    private int[][] imagePixels;
    public int[] tileTypes;
    public int[] backgroundPixels;
    public int[][] colorTable;
    public byte[][] wallTextures;
    public byte[][][] animatedFrames;
    public byte animatedFrame;
    public short[] arcOffsetsX;
    public short[] arcOffsetsY;
    public byte[][] weaponStats;
    public byte[] unlockedWeapons;
    public short[] columnHeights;
    public short[] columnDepths;
    public short[] textureColumns;
    public byte[] columnTextures;
    public byte[] columnSides;
    public short[] columnCells;
    public byte[] doorLocks;
    public byte[] doorTimers;
    public byte[] doorOpenings;
    public byte[] doorStates;
    public byte[] doorFlags;
    public byte objectCount;
    public byte[][] spriteSizes;
    public byte[] objectTypes;
    public short[] objectCells;
    public short[] objectDrawOrder;
    public short[] enemyIndex;
    public short[][] objectPositions;
    public short[][] elementData;
    private byte[] monsterMarks;
    private byte[] loadBuffer;
    public short[] cellSlots;
    public int angleSpan;
    public short[] objectDepths;
    public short[] objectHeights;
    public byte[][] objectSprites;
    public byte[][][] frameData;
    public short[][] enemyData;
    public byte[][][] frameDataSizes;
    private short enemyLimit;
    private int spawnCounter;
    public byte actorCount;
    public short[] actorIndexes;
    public byte[][][] actorFrameSizes;
    public byte[][][] actorPartSizes;
    public byte[][][] actorFrames;
    public short[][] actorStats;
    public long[] actorStepTimes;
    private byte[] actorModes;
    public int[][][] weaponFrames;
    private byte[][] bannerTexts;
    private byte[] buttonPositions;
    private byte[][][] cellLayers;
    private byte cellWidth;
    private byte cellHeight;
    private byte[][] messageTexts;
    private int[][] flashBounds;
    private byte[][] summaryTexts;
    private int playState;
    private int screenMode = -1;
    private short playerHealth;
    private long deadlineMillis;
    private int clockMillis;
    private byte menuCursor;
    private byte menuScreen;
    private byte nextScreen = -1;
    private byte slidePhase;
    private boolean paused;
    private byte stageNumber = 0;
    private byte pendingStage = 11;
    private int flashColor;
    private int fadeDirection;
    private byte fadeLevel;
    private int firstPersonMode;
    private byte[] usedTiles;
    private byte[][] diagonalOffsets;
    private int stagePoints;
    private int stagePickups;
    private int stageKills;
    private int totalPoints;
    private int totalPickups;
    private int totalKills;
    private boolean hasVisible;
    private Image[] icons;
    private int[][] weaponPixels;
    private byte[][] weaponSizes;
    private short[][] weaponPositions;
    private byte[] cheatBuffer;
    private byte cheatIndex;
    private boolean fadeShown = false;
    private boolean keyReleased;
    private Hashtable doorCache;
    private byte[][] endingLines;
    private long playTimeMillis;
    private Image backBuffer;
    private Graphics backGraphics;
    private byte redrawFlag;
    private Image splashImage;
    private int loadingState = -1;
    private byte[] tableCounts;
    private byte volume;
    private byte[][][] frameSizes;
    private byte facing;
    private byte fireAnimStep;
    private Image[][] imageSets;
    private int[][] titlePixels;
    private byte[][][] partOffsets;
    private int[][] hudSpritePixels;
    private byte[][] borderSpriteSizes;
    private byte[][] overlaySizes;
    private short[][] shipRects;
    private byte currentBorder;
    private byte shakeTimer;
    private byte shakeOffsetY;
    private boolean shakeRight;
    private byte shakeOffsetX;
    private byte spriteShakeY;
    private byte[] regionIds;
    private RecordStore recordStore = null;
    private byte[] cellMarks;
    private short radarOrigin;
    private byte radarState;
    private long bannerDeadline;
    private byte popupState;
    private byte popupHeight;
    private byte bossesLeft;
    private byte visibleRows;
    private byte totalRows;
    private byte pickupTimer;
    private Image[] hudImages;
    private Image fontImage;
    private byte[][][] textPages;
    private byte pageIndex;
    private byte bufferColumn;
    private byte bufferRow;
    private byte scrollLine;
    private byte[][] npcStates;
    private byte[][][] npcFrames;
    private short[] npcObjectIds;
    private byte npcTotal;
    private int timeLimit;
    private byte timerMode;
    private Random random;
    private byte objectivesLeft;
    private int[][] shadeTables;
    private byte triggerTotal;
    private byte[][] triggerInfo;
    private byte[] cellTrigger;
    private byte[][] frameTable;
    private Thread loaderThread;
    private short timeBonus;
    private int[][] spritePixels;
    private short[][] dotPositions;
    private int[][] crosshairPixels;
    private byte crosshairX;
    private byte crosshairY;
    private short[] loadProgress;
    private boolean panelAnimating;
    private byte panelPhase;
    private byte animState;
    private byte dotSize;
    private byte[][] glyphMetrics;
    private byte[][] fontGlyphs;
    public int[] tanTable;
    public short[] sinTable;
    public int[] rayDeltaTable;
    public short[] rawSin;
    public short[] atanTable;
    public byte[][] stripRows;
    public short[] invSinTable;
    public short[] invCosTable;
      private short gunRecoil;
      private int gridCounter;
    private int tick = 0;

    public GameScreen() {
        // false keeps key events delivered to the key callbacks as well as to getKeyStates.
        super(false);
        setFullScreenMode(true);
        screenWidth = 132;
        frameCounter = 128;
        screenHeight = 176;
        // Integer division: 335872 / 132 is 2544.
        angleSpan = 335872 / screenWidth;
        // Runs before the try block, so an exception from the sine table leaves the constructor
        // instead of being printed.
        initSineTable();

        slideOffset = 0;
        firstPersonMode = 1;
        panelAnimating = false;
        panelPhase = 0;
        try {
            random = new Random();

            partOffsets = new byte[4][][];
            partOffsets[0] = new byte[][]{new byte[]{18, 12, 13, 23}, new byte[]{13, 17, 17, 21}, new byte[]{11, 9, 3, 9}, new byte[]{32, 33, 31}};
            partOffsets[1] = new byte[][]{new byte[]{6, 13, 10, 4}, new byte[]{5, 11, 11, 11}, new byte[]{0, 0}, new byte[]{25, 24, 29}};
            partOffsets[2] = new byte[][]{new byte[]{12, 1, 11, 13}, new byte[]{11, 17, 6, 15}, new byte[]{12, 12, 6, 9}, new byte[]{28, 30, 29}};

            tableCounts = new byte[]{11, 14, 0, 3, 8, 13, 6, 44, 44, 44};
            volume = 7;

            icons = new Image[20];

            weaponPixels = new int[4][];

            loadProgress = new short[]{88, 0};

            hudSpritePixels = new int[8][];

            borderSpriteSizes = new byte[4][2];
            overlaySizes = new byte[4][2];
            shipRects = new short[3][4];
            weaponPositions = new short[][]{new short[]{73, 72, 66, 78}, new short[]{138, 137, 136, 136}, new short[]{73, 70, 62, 68}, new short[]{167, 164, 167, 167}};
            frameSizes = new byte[4][][];
            imagePixels = new int[18][];

            imageSets = new Image[3][];

            shipRects[0][0] = 105;
            shipRects[0][1] = 46;
            shipRects[0][3] = 130;
            shipRects[1][0] = 91;
            shipRects[1][1] = 45;
            shipRects[1][3] = 131;
            shipRects[2][0] = 77;
            shipRects[2][1] = 47;
            shipRects[2][3] = 129;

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
            weaponSizes = new byte[4][2];
            weaponSizes[0][0] = 33;
            weaponSizes[0][1] = 12;
            weaponSizes[1][0] = 35;
            weaponSizes[1][1] = 17;
            weaponSizes[2][0] = 45;
            weaponSizes[2][1] = 17;
            weaponSizes[3][0] = 18;
            weaponSizes[3][1] = 17;
            currentBorder = 0;
            footerHeight = 39;

            timeBonus = 30000;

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
            crosshairPixels = new int[1][];
            cheatBuffer = new byte[5];
            cheatBuffer[0] = 42;
            cheatBuffer[1] = 35;
            cheatBuffer[2] = 0;
            cheatBuffer[3] = 0;
            cheatBuffer[4] = 42;
            cheatIndex = 0;
            flashBounds = new int[2][4];
            flashBounds[0][1] = screenWidth;
            flashBounds[0][2] = screenWidth;
            flashBounds[1][2] = screenHeight;
            flashBounds[1][3] = screenHeight;
            // readIndexedImage below runs with b false, so imagePixels[7] must already hold at least
            // the image's pixel count. imagePixels[11] has the same length so the mask loop indexes
            // line up, and unset entries stay 0, which is fully transparent.
            imagePixels[7] = new int[2560];
            imagePixels[11] = new int[2560];
            readIndexedImage(openResource("/p.s"), 0, imagePixels, null, 7, false, true);
            // opaque pixels become a solid white mask
            for (int i = 0; i < imagePixels[7].length; i++) {
                // Palette alpha is only ever 0 or 255, so this picks every opaque pixel.
                if ((imagePixels[7][i] & 0xFF000000) == 0xFF000000) {
                    imagePixels[11][i] = 0xFFFFFFFF;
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
            splashImage = Image.createRGBImage(a[0], screenWidth, screenHeight, false);
            a = null;

            playState = 0;
            screenMode = 0;
            menuScreen = 8;
            dotSize = 5;
            loadingState = 1000;

            // Started last. Any exception above jumps to the catch, and then the game thread never
            // runs.
            loaderThread = new Thread(this);
            loaderThread.start();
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
        imagePixels[0] = new int[3168];
        imagePixels[1] = new int[7458];
        imagePixels[2] = new int[7458];
        imagePixels[3] = new int[5148];

        imagePixels[9] = new int[3036];
        imagePixels[10] = new int[6864];
        imagePixels[12] = new int[6864];
        imagePixels[13] = new int[4830];
        imagePixels[14] = new int[4095];
        imagePixels[15] = new int[3619];

        loadProgress[1] = 10;
        readIndexedImage(openResource("/z.s"), 0, a, null, 0, true, true);
        // Source offsets are measured in a 132-pixel-wide sheet: 3168 is 24 rows in, 3234 is 66
        // pixels past that, and 18084 is 3168 plus 113 rows.
        copyIntTiles(a[0], imagePixels[0], 0, screenWidth, -1, screenWidth, screenWidth);
        copyIntTiles(a[0], imagePixels[1], 3168, 66, -1, 66, screenWidth);
        copyIntTiles(a[0], imagePixels[2], 3234, 66, -1, 66, screenWidth);
        copyIntTiles(a[0], imagePixels[3], 18084, screenWidth, -1, screenWidth, screenWidth);

        loadProgress[1] = 20;
        a[0] = null;

        DataInputStream d = openResource("/zg.s");

        // The palette is read once into a[1]. The following images pass readPal false, so they
        // share it and leave the stream open. The calls must stay in the file's image order.
        readPalette(d, a, 1, true);
        readIndexedImage(d, 0, a, a[1], 0, true, false);
        copyIntTiles(a[0], imagePixels[9], 0, screenWidth, -1, screenWidth, screenWidth);

        a[0] = null;

        readIndexedImage(d, 0, a, a[1], 0, true, false);
        copyIntTiles(a[0], imagePixels[10], 0, screenWidth, -1, screenWidth, screenWidth);
        a[0] = null;

        loadProgress[1] = 30;

        readIndexedImage(d, 0, a, a[1], 0, true, false);
        copyIntTiles(a[0], imagePixels[12], 0, screenWidth, -1, screenWidth, screenWidth);
        a[0] = null;

        readIndexedImage(d, 0, a, a[1], 0, true, false);
        copyIntTiles(a[0], imagePixels[13], 0, shipRects[0][0], -1, shipRects[0][0], shipRects[0][0]);
        a[0] = null;
        loadProgress[1] = 40;

        readIndexedImage(d, 0, a, a[1], 0, true, false);
        copyIntTiles(a[0], imagePixels[14], 0, shipRects[1][0], -1, shipRects[1][0], shipRects[1][0]);
        a[0] = null;

        readIndexedImage(d, 0, a, a[1], 0, true, false);
        copyIntTiles(a[0], imagePixels[15], 0, shipRects[2][0], -1, shipRects[2][0], shipRects[2][0]);
        a[0] = null;

        a[1] = null;
        loadProgress[1] = 50;

        try {
            // Needed because readIndexedImage closes a stream only when it read its own palette.
            d.close();

            d = openResource("/p.s");
            readPalette(d, a, 1, true);
            readIndexedImage(d, 2308, imagePixels, a[1], 8, true, false);
            // Calls follow the order of images in the file, not the index order (7 comes before
            // 3), so swapping lines would mix up images.
            readIndexedImage(d, 0, hudSpritePixels, a[1], 0, true, false);
            readIndexedImage(d, 0, hudSpritePixels, a[1], 1, true, false);
            readIndexedImage(d, 0, hudSpritePixels, a[1], 2, true, false);
            readIndexedImage(d, 0, hudSpritePixels, a[1], 7, true, false);
            loadProgress[1] = 60;

            readIndexedImage(d, 0, hudSpritePixels, a[1], 3, true, false);
            readIndexedImage(d, 0, hudSpritePixels, a[1], 4, true, false);
            readIndexedImage(d, 0, hudSpritePixels, a[1], 5, true, false);
            readIndexedImage(d, 0, hudSpritePixels, a[1], 6, true, false);
            readIndexedImage(d, 0, crosshairPixels, a[1], 0, true, false);
            d.close();
            loadProgress[1] = 70;

            // (132 - 12) >> 1 is 60.
            crosshairX = (byte) ((screenWidth - 12) >> 1);
            crosshairY = 69;
            a = null;
            // Each pixel array is dropped once its image is built, to free memory.
            icons[0] = Image.createRGBImage(imagePixels[0], screenWidth, 24, false);
            imagePixels[0] = null;
            icons[1] = Image.createRGBImage(imagePixels[1], 66, 113, false);
            imagePixels[1] = null;
            icons[2] = Image.createRGBImage(imagePixels[2], 66, 113, false);
            imagePixels[2] = null;
            icons[3] = Image.createRGBImage(imagePixels[3], screenWidth, footerHeight, false);
            imagePixels[3] = null;
            loadProgress[1] = 80;

            icons[7] = Image.createRGBImage(imagePixels[9], screenWidth, 23, false);
            imagePixels[9] = null;
            icons[8] = Image.createRGBImage(imagePixels[10], screenWidth, 52, false);
            imagePixels[10] = null;
            icons[19] = Image.createRGBImage(imagePixels[12], screenWidth, 52, false);
            imagePixels[12] = null;
            loadProgress[1] = 90;

            weaponPixels[0] = new int[396];
            // Offsets are measured in a 78-wide sheet: 1326 is 17 rows down and 1361 is 35 pixels
            // past that. The sizes are width times height from weaponSizes, for example 396 =
            // 33*12 and 595 = 35*17.
            copyIntTiles(imagePixels[8], weaponPixels[0], 0, 33, -1, 33, 78);
            weaponPixels[1] = new int[595];
            copyIntTiles(imagePixels[8], weaponPixels[1], 1326, 35, -1, 35, 78);
            weaponPixels[2] = new int[765];
            copyIntTiles(imagePixels[8], weaponPixels[2], 33, 45, -1, 45, 78);
            weaponPixels[3] = new int[306];
            copyIntTiles(imagePixels[8], weaponPixels[3], 1361, 18, -1, 18, 78);
            a = null;
            imagePixels[8] = null;
            loadTextureMap();
            backBuffer = Image.createImage(screenWidth, 137);
            backGraphics = backBuffer.getGraphics();

            enemyData = new short[120][];

            enemyIndex = new short[120];

            loadProgress[1] = 100;
            loadImages();
            loadTextures();

            // Reached only if nothing above threw.
            menuScreen = -2;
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
        tanTable = null;
        rayDeltaTable = null;
        invSinTable = null;
        invCosTable = null;
        atanTable = null;
    }

    /**
     * rawSin is read again because initSineTable freed it. invCosTable goes through cosLookup, so
     * sinTable must already be built.
     */
    public void loadTrigTables() {
        int i;
        readSineData();
        DataInputStream d = openResource("/i.b");

        try {
            d.skipBytes(4);
            tanTable = new int[d.readShort()];
            for (i = 0; i < tanTable.length; i++) {
                tanTable[i] = d.readInt();
            }
            d.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Entries 0, 90 and 180 stay 0. Indexes 1..89 hold 524288 / tanTable[i] and 91..179 hold
        // (128 * tanTable[i - 90]) >> 12, so a table value of 4096 gives 128 in both halves.
        rayDeltaTable = new int[181];
        for (i = 1; i < 90; i++) {
            // This division is outside the try, so a zero tanTable entry in 1..89 throws out of
            // this method.
            rayDeltaTable[i] = (256 << 11) / tanTable[i];
        }
        for (i = 90 + 1; i < 180; i++) {
            rayDeltaTable[i] = (128 * tanTable[i - 90]) >> 12;
        }
        rayDeltaTable[180] = 0;
        invSinTable = new short[91];
        for (i = 1; i < invSinTable.length; i++) {
            // 256 << 12 is 1048576, so a rawSin of 4096 gives 256. The short cast wraps any
            // quotient above 32767, which is any rawSin[i] of 32 or less. Index 0 is skipped to
            // avoid dividing by sin 0.
            invSinTable[i] = (short) ((256 << 12) / rawSin[i]);
        }
        invCosTable = new short[91];
        // The bound is invSinTable.length - 1, so i runs 0..89 and invCosTable[90] stays 0, where
        // cosLookup would return zero.
        for (i = 0; i < invSinTable.length - 1; i++) {
            invCosTable[i] = (short) ((256 << 12) / cosLookup(i));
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
     * Builds one byte row per step from minHeight to maxHeight in twos, so there are ((maxHeight - minHeight) >>
     * 1) + 1 rows. Row k maps each column j to strip index j * texels / (minHeight + 2k), and -1 once
     * that reaches texels. Example: minHeight 10, texels 5 gives row 0 as 0,0,1,1,2,2,3,3,4,4.
     */
    public void buildStripRows(int minHeight, int maxHeight, int texels) {
        int j, k, ax = 0;
        int bi, bx = ((maxHeight - minHeight) >> 1) + 1, dx = 0;
        byte bp[] = new byte[(bx << 1) + 12];
        stripRows = new byte[bx][];
        for (k = 0; k < bx; k++) {
            for (j = 0; j < (bx << 1) + 12; j++) {
                // The divisor is minHeight + 2k, so minHeight must not be zero or row 0 divides by zero.
                bi = ((j * texels) / ((k << 1) + minHeight));
                if (bi < texels) {
                    bp[j] = (byte) bi;
                    // Rows keep at most 98 entries; columns past that are only counted in dx.
                    if (ax < 98) {
                        ax++;
                    } else {
                        dx++;
                    }
                } else {
                    bp[j] = -1;
                }
            }
            // For a trimmed row, copying starts (dx - 2) >> 1 entries in, taking a window near the
            // middle of the valid run instead of its left end.
            if (dx != 0) {
                dx -= 2;
            }
            stripRows[k] = new byte[ax];
            j = 0;
            bi = dx >> 1;
            while (j < ax) {
                stripRows[k][j] = bp[bi];
                j++;
                bi++;
            }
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
    public int cosLookup(int angle) {
        if (angle > 90) {
            angle -= 360;
        }
        return sinTable[90 - angle];
    }

    private void loadTextureMap() {
        titlePixels = new int[1][];
        readIndexedImage(openResource("/t.s"), 0, titlePixels, null, 0, true, true);
    }

    private void releaseTextureMap() {
        titlePixels = null;
    }

    /**
     * getResourceAsStream returns null for a missing resource. The wrapper still builds, so the
     * failure shows up at the first read as a NullPointerException.
     */
    private DataInputStream openResource(String path) {
        return new DataInputStream(getClass().getResourceAsStream(path));
    }

    /**
     * The stream layout is an unsigned-byte count (at most 255) followed by one 16-bit ARGB entry
     * per colour. With b false, p[idx] must already hold at least count entries.
     */
    private void readPalette(DataInputStream d, int[][] p, int idx, boolean allocate) {
        int i, bb, dd = 0, ee, ff = 0, gg = 0, hh = 0;

        try {
            ee = d.readUnsignedByte();
            if (allocate) {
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
    private void readByteArray(DataInputStream d, int skip, byte[][] arr, int idx, boolean allocate) {
        try {
            d.skipBytes(skip);

            short w = d.readShort(), h = d.readShort();
            int ww = w * h;
            if (allocate) {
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
    private void readIndexedImage(DataInputStream d, int skip, int[][] arr, int[] pal, int idx, boolean allocate, boolean readPal) {
        int[] palette = null;
        int i, bb, dd, ee, ff = 0, gg = 0, hh = 0;
        try {
            if (readPal) {
                palette = new int[d.readUnsignedByte()];
                for (i = 0; i < palette.length; i++) {
                    bb = d.readShort();
                    ff = ((bb & 0xf000) == 0xf000) ? 255 : 0;
                    dd = (bb >> 8) & 0xf;
                    gg = (bb >> 4) & 0xf;
                    hh = (bb) & 0xf;
                    palette[i] = ((ff << 24) | (((dd << 4) | dd) << 16)
                            | (((gg << 4) | gg) << 8) | ((hh << 4) | hh));
                }
            } else {
                palette = pal;
            }
            d.skipBytes(skip);
            // Java evaluates operands left to right, so width is read before height.
            ee = d.readShort() * d.readShort();
            if (allocate) {
                arr[idx] = new int[ee];
            }
            for (i = 0; i < ee; i++) {
                ff = d.readUnsignedByte();
                // Indices run 0..255. One at or past the palette length throws, leaving arr[idx]
                // partly filled and the stream open.
                arr[idx][i] = palette[ff];
            }
            // A stream is closed only here and only after a self-contained image, so single-image
            // files are opened fresh for each read.
            if (readPal) {
                d.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        palette = null;
    }
      
 private void loadImages()
    {
        int[][] images = new int[4][];
        loadProgress[1] = (short)(loadProgress[1] + 10);
        DataInputStream dataInputStream = this.openResource("/m.s");
        this.readPalette(dataInputStream, images, 3, true);
        this.loadProgress[1] = (short)(this.loadProgress[1] + 5);
        this.readIndexedImage(dataInputStream, 0, this.imagePixels, images[3], 4, true, false);
        this.loadProgress[1] = (short)(this.loadProgress[1] + 5);
        this.readIndexedImage(dataInputStream, 0, this.imagePixels, images[3], 5, true, false);
        this.loadProgress[1] = (short)(this.loadProgress[1] + 5);
        this.readIndexedImage(dataInputStream, 0, this.imagePixels, images[3], 6, true, false);
        this.loadProgress[1] = (short)(this.loadProgress[1] + 5);
        // The palette in images[3] served the three reads above and is not used again.
        images[3] = null;
        try {
			dataInputStream.close();
			dataInputStream = null;
		} catch (Exception ex) {
		}
        // imagePixels[4] must hold screenWidth * 113 pixels. It is dropped as soon as the image is
        // built.
        this.icons[4] = Image.createRGBImage(this.imagePixels[4], this.screenWidth, 113, false);
        this.imagePixels[4] = null;
        this.loadProgress[1] = (short)(this.loadProgress[1] + 5);
        this.icons[5] = Image.createRGBImage(this.imagePixels[5], this.screenWidth, 113, false);
        this.imagePixels[5] = null;
        this.loadProgress[1] = (short)(this.loadProgress[1] + 5);
        this.icons[6] = Image.createRGBImage(this.imagePixels[6], this.screenWidth, 113, false);
        this.imagePixels[6] = null;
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
        this.slideOffset = 0;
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
        this.messageTexts = new byte[8][];
        this.messageTexts[0] = new byte[] { 8, 3, 16, 0, 43, 14, 10, 14, 13, 25, 5, 13, 0 };
        this.messageTexts[1] = new byte[] { 15, 5, 16, 5, 8, 3, 16, 0, 18, 27 };
        this.messageTexts[2] = new byte[] { 2, 5, 16, 13, 19, 18, 27, 17, 30, 43, 2, 43, 12, 5, 13, 29 };
        this.messageTexts[3] = new byte[] { 42, 39, 36, 39, 17, 13, 5, 26, 5, 38, 8, 5, 39, 2, 38, 8, 7 };
        this.messageTexts[4] = new byte[] { 44, 39, 36, 39, 15, 14, 2, 14, 16, 14, 18, 39, 38, 0, 12, 5, 2, 14 };
        this.messageTexts[5] = new byte[] { 45, 39, 36, 39, 38, 0, 7, 0, 27, 39, 2, 39, 8, 3, 16, 19 };
        this.messageTexts[6] = new byte[] { 46, 39, 36, 39, 15, 14, 2, 14, 16, 14, 18, 39, 38, 0, 15, 16, 0, 2, 14 };
        this.messageTexts[7] = new byte[] { 48, 39, 36, 39, 17, 13, 5, 26, 5, 38, 8, 5, 39, 2, 2, 5, 16, 21 };
    }

    /**
     * Releases what loadImages built: icons 4 to 6 and the strip icons 9 to 18.
     */
    private void releaseImages() {
        for (int i = 0; i < 10; ++i) {
            this.icons[9 + i] = null;
        }
        this.icons[4] =  this.icons[5] =  this.icons[6] = null;
        this.imagePixels[16] =  this.imagePixels[17] = null;
        this.buttonPositions = null;
        this.cellLayers = null;
    }

    public void resetState() {
        this.bannerTexts = new byte[2][];
        this.bannerTexts[0] = new byte[] { -1, -1, -1 };
        // bannerDeadline 0 means this text has not been set up yet. The first reset sets a deadline 5
        // seconds ahead; every later reset sets -1 and leaves bannerTexts[1] null.
        if (this.bannerDeadline == 0L) {
            this.bannerTexts[1] = new byte[] { 19, 16, 14, 2, 5, 13, 27, 43, 43, 43 };
            final byte b = (byte) (this.stageNumber + 1);
            // One or two digit glyphs for the next state number
            if (b < 10) {
                this.bannerTexts[1][8] = (byte)(31 + b % 10);
            }
            else {
                this.bannerTexts[1][8] = (byte)(31 + b / 10);
                this.bannerTexts[1][9] = (byte)(31 + b % 10);
            }
            this.bannerDeadline = System.currentTimeMillis() + 5000L;
        }
        else {
            this.bannerDeadline = -1L;
        }
        // Both tables have 16 entries and are read at the same index. Their values rise to a peak
        // near the middle and fall back.
        this.arcOffsetsX = new short[] { 1, 1, 2, 2, 3, 4, 4, 5, 5, 5, 4, 4, 3, 2, 2, 1 };
        this.arcOffsetsY = new short[] { 7, 7, 8, 9, 10, 10, 11, 11, 12, 11, 11, 10, 10, 9, 8, 7 };
        this.arcIndex = 4;
    }

    public void releaseState() {
        this.bannerTexts = null;
        this.arcOffsetsX = null;
        this.arcOffsetsY = null;
    }

    public void releaseLevel() {
        this.backgroundPixels = null;
        this.wallTextures = null;
        this.colorTable = null;
        this.objectSprites = null;
        this.spriteSizes = null;
        this.frameData = null;
        this.actorFrameSizes = null;
        this.actorPartSizes = null;
        this.npcFrames = null;
        this.actorFrames = null;
        this.frameDataSizes = null;
        this.frameTable = null;
        this.animatedFrames = null;
        this.spritePixels = null;
        this.hudImages = null;
        this.columnHeights = null;
        this.stripRows = null;
        this.columnDepths = null;
        this.textureColumns = null;
        this.columnTextures = null;
        this.columnSides = null;
        this.columnCells = null;
        // releaseState clears the bannerTexts and arc tables that resetState built during loadLevel.
        this.releaseState();
        this.releaseTrigTables();
        this.weaponFrames = null;
    }

    public void loadLevel() {
        int consumed = 0;
        final int recordSize = 1028;
        try {
            // Progress restarts at 10 here and is set to 100 at the end, whatever the increments
            // add up to.
            this.loadProgress[1] = 10;
            this.wallTextures = new byte[26][];
            this.colorTable = new int[8][];
            DataInputStream dataInputStream = this.openResource("/g.s");
            this.readPalette(dataInputStream, this.colorTable, 0, true);
            try {
                // Tiles 0 and 25 are blended over a base tile; tile 0 also reads tile 1 right after it
                for (int index = 0; index < this.usedTiles.length; ++index) {
                    ++this.loadProgress[1];
                    this.wallTextures[this.usedTiles[index]] = new byte[1024];
                    // Records sit 1028 bytes apart after the palette, and consumed counts the
                    // bytes already passed, so each skip is relative to the current position.
                    // usedTiles must list tiles in ascending order with no repeats, since a lower
                    // tile gives a negative skip and nothing is skipped. Example {0, 1, 3}: tile 0
                    // skips 0, tile 1 is read right after it, consumed becomes 2056, then tile 3
                    // skips 3084 - 2056 = 1028.
                    int skip = this.usedTiles[index] * recordSize - consumed;
                    dataInputStream.skipBytes(skip);
                    if (this.usedTiles[index] != 0 && this.usedTiles[index] != 25) {
                        this.readByteArray(dataInputStream, 0, this.wallTextures, this.usedTiles[index], false);
                    }
                    else {
                        final byte tile = this.usedTiles[index];
                        byte[][] array = new byte[1][];
                        this.readByteArray(dataInputStream, 0, array, 0, true);
                        if (this.usedTiles[index] == 0) {
                            // Tile 0 also uses up the next usedTiles entry, so that entry must be
                            // 1; the loop never visits it on its own.
                            ++index;
                            this.wallTextures[1] = new byte[1024];
                            this.readByteArray(dataInputStream, 0, this.wallTextures, 1, false);
                            skip += recordSize;
                        }
                        // The base row chosen through blendBaseTiles must already be loaded. wallTextures
                        // slots are only filled as their tiles come up, so a base that comes later
                        // is still null here.
                        this.blendTransparent(this.wallTextures[this.blendBaseTiles[(tile == 0) ? 0 : 1]], array[0], this.wallTextures[tile]);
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
            this.columnHeights = new short[66];
            this.buildStripRows(12, 220, 32);
            this.columnDepths = new short[66];
            this.textureColumns = new short[66];
            this.columnTextures = new byte[66];
            this.columnSides = new byte[66];
            this.columnCells = new short[66];
            this.resetState();
            this.loadTrigTables();
            // flashBounds must already hold a row 1 with four entries. On the 176-pixel-high screen,
            // entries 2 and 3 get 122.
            this.flashBounds[1][0] = 26;
            this.flashBounds[1][1] = 26;
            this.flashBounds[1][2] = this.screenHeight - 54;
            this.flashBounds[1][3] = this.screenHeight - 54;
            // 98 rows of screen width, 132 x 98 = 12,936 ints.
            this.backgroundPixels = new int[this.screenWidth * 98];
            this.enemyLimit = 15;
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
        this.weaponFrames = new int[4][][];
        this.weaponFrames[0] = new int[3][];
        this.weaponFrames[1] = new int[3][];
        this.weaponFrames[2] = new int[3][];
        this.weaponFrames[3] = new int[2][];
        for (int i = 0; i < 4; ++i) {
            for (int j = 0; j < 3; ++j) {
                this.weaponFrames[i][j] = new int[this.frameSizes[i][j][0] * this.frameSizes[i][j][1]];
                // weaponFrames[3] has only two entries, so the inner loop stops after j = 1 there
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
        this.copyIntTiles(array[0], this.weaponFrames[0][0], 14, this.frameSizes[0][0][0], -1, this.frameSizes[0][0][0], 61);
        this.copyIntTiles(array[0], this.weaponFrames[0][1], 122, this.frameSizes[0][1][0], -1, this.frameSizes[0][1][0], 61);
        this.copyIntTiles(array[0], this.weaponFrames[0][2], 366, this.frameSizes[0][2][0], -1, this.frameSizes[0][2][0], 61);
        array[0] = null;
        this.readIndexedImage(dataInputStream, 0, array, array[1], 0, true, false);
        this.copyIntTiles(array[0], this.weaponFrames[1][0], 8, this.frameSizes[1][0][0], -1, this.frameSizes[1][0][0], 51);
        // In the 51-wide sheet, 2275 is row 44 column 31 and 2142 is the start of row 42.
        this.copyIntTiles(array[0], this.weaponFrames[1][1], 2275, this.frameSizes[1][1][0], -1, this.frameSizes[1][1][0], 51);
        this.copyIntTiles(array[0], this.weaponFrames[1][2], 2142, this.frameSizes[1][2][0], -1, this.frameSizes[1][2][0], 51);
        array[0] = null;
        this.readIndexedImage(dataInputStream, 0, array, array[1], 0, true, false);
        this.copyIntTiles(array[0], this.weaponFrames[2][0], 0, this.frameSizes[2][0][0], -1, this.frameSizes[2][0][0], 58);
        // In the 58-wide sheet, 2707 is row 46 column 39 and 2681 is row 46 column 13.
        this.copyIntTiles(array[0], this.weaponFrames[2][1], 2707, this.frameSizes[2][1][0], -1, this.frameSizes[2][1][0], 58);
        this.copyIntTiles(array[0], this.weaponFrames[2][2], 2681, this.frameSizes[2][2][0], -1, this.frameSizes[2][2][0], 58);
        array[0] = null;
        this.readIndexedImage(dataInputStream, 0, array, array[1], 0, true, false);
        // Stride equals width here, so rows are copied back to back with no gap.
        this.copyIntTiles(array[0], this.weaponFrames[3][0], 0, this.frameSizes[3][0][0], -1, this.frameSizes[3][0][0], this.frameSizes[3][0][0]);
        array[0] = null;
        this.readIndexedImage(dataInputStream, 0, array, array[1], 0, true, false);
        this.copyIntTiles(array[0], this.weaponFrames[3][1], 0, this.frameSizes[3][1][0], -1, this.frameSizes[3][1][0], this.frameSizes[3][1][0]);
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
        this.objectSprites = new byte[20][];
        // Only slots 0 to 16 are sized here. Slots 17 to 19 are sized later from spriteSizes[21],
        // and entries 17 to 22 of spriteSizes size other arrays. Sizes are stored as bytes, so
        // each dimension must stay under 128.
        for (int i = 0; i < 17; ++i) {
            this.objectSprites[i] = new byte[this.spriteSizes[i][0] * this.spriteSizes[i][1]];
        }
        this.loadProgress[1] = (short)(this.loadProgress[1] + 5);
        final DataInputStream dataInputStream = this.openResource("/h.s");
        this.readPalette(dataInputStream, this.colorTable, 1, true);
        byte[][] tiles = new byte[1][];
        this.readByteArray(dataInputStream, 0, tiles, 0, true);
        final int sheetWidth = 66;
        // Three frames sit side by side on the 66-wide sheet: 20 + 16 + 30 = 66.
        this.copyByteTiles(tiles[0], this.objectSprites[0], 0, 20, -1, 20, sheetWidth);
        this.copyByteTiles(tiles[0], this.objectSprites[1], 20, 16, -1, 16, sheetWidth);
        this.copyByteTiles(tiles[0], this.objectSprites[2], 36, 30, -1, 30, sheetWidth);
        tiles[0] = null;
        this.readByteArray(dataInputStream, 0, this.objectSprites, 3, false);
        this.readByteArray(dataInputStream, 0, this.objectSprites, 4, false);
        this.readByteArray(dataInputStream, 0, this.objectSprites, 5, false);
        this.readByteArray(dataInputStream, 0, this.objectSprites, 6, false);
        this.readByteArray(dataInputStream, 0, this.objectSprites, 7, false);
        this.readByteArray(dataInputStream, 0, this.objectSprites, 8, false);
        this.readByteArray(dataInputStream, 0, this.objectSprites, 9, false);
        this.readByteArray(dataInputStream, 0, this.objectSprites, 10, false);
        this.loadProgress[1] = (short)(this.loadProgress[1] + 3);
        this.readByteArray(dataInputStream, 0, tiles, 0, true);
        this.npcFrames = new byte[2][3][];
        for (int k = 0; k < 2; ++k) {
            for (int l = 0; l < 3; ++l) {
                this.npcFrames[k][l] = new byte[this.spriteSizes[18 + l][0] * this.spriteSizes[18 + l][1]];
            }
        }
        final int wideSheetWidth = 97;
        this.copyByteTiles(tiles[0], this.objectSprites[11], 0, 21, -1, 21, wideSheetWidth);
        // Offsets are row * 97 + column: frames start at row 5 column 21, row 8 column 42 and row
        // 30 column 69, which ends at 69 + 28 = 97. The second sheet below uses the same layout.
        this.copyByteTiles(tiles[0], this.npcFrames[0][0], 5 * wideSheetWidth + 21, 21, -1, 21, wideSheetWidth);
        this.copyByteTiles(tiles[0], this.npcFrames[0][1], 8 * wideSheetWidth + 42, 27, -1, 27, wideSheetWidth);
        this.copyByteTiles(tiles[0], this.npcFrames[0][2], 30 * wideSheetWidth + 69, 28, -1, 28, wideSheetWidth);
        tiles[0] = null;
        this.readByteArray(dataInputStream, 0, tiles, 0, true);
        this.copyByteTiles(tiles[0], this.objectSprites[12], 0, 21, -1, 21, wideSheetWidth);
        this.copyByteTiles(tiles[0], this.npcFrames[1][0], 5 * wideSheetWidth + 21, 21, -1, 21, wideSheetWidth);
        this.copyByteTiles(tiles[0], this.npcFrames[1][1], 8 * wideSheetWidth + 42, 27, -1, 27, wideSheetWidth);
        this.copyByteTiles(tiles[0], this.npcFrames[1][2], 30 * wideSheetWidth + 69, 28, -1, 28, wideSheetWidth);
        tiles[0] = null;
        this.readByteArray(dataInputStream, 0, tiles, 0, true);
        final int panelSheetWidth = 59;
        this.copyByteTiles(tiles[0], this.objectSprites[13], 0, 46, -1, 46, panelSheetWidth);
        // Starts at row 38 and spans the full 59-pixel width.
        this.copyByteTiles(tiles[0], this.objectSprites[15], panelSheetWidth * 38, 59, -1, 59, panelSheetWidth);
        tiles[0] = null;
        this.loadProgress[1] = (short)(this.loadProgress[1] + 3);
        this.objectSprites[17] = new byte[this.spriteSizes[21][0] * this.spriteSizes[21][1]];
        this.objectSprites[18] = new byte[this.spriteSizes[21][0] * this.spriteSizes[21][1]];
        this.objectSprites[19] = new byte[this.spriteSizes[21][0] * this.spriteSizes[21][1]];
        this.readByteArray(dataInputStream, 0, tiles, 0, true);
        // Three 12x10 frames sit side by side across a 36-wide sheet.
        this.copyByteTiles(tiles[0], this.objectSprites[17], 0, 12, -1, 12, 36);
        this.copyByteTiles(tiles[0], this.objectSprites[18], 12, 12, -1, 12, 36);
        this.copyByteTiles(tiles[0], this.objectSprites[19], 24, 12, -1, 12, 36);
        this.frameTable = new byte[2][];
        // Both masks number the 120 cells of a 12x10 frame inside a 32-wide grid. The second
        // starts 10 cells further left.
        this.buildMask(0, 367, 12, this.objectSprites[17].length, 32);
        this.buildMask(1, 357, 12, this.objectSprites[17].length, 32);
        tiles[0] = null;
        this.readByteArray(dataInputStream, 0, this.objectSprites, 16, false);
        this.loadProgress[1] = (short)(this.loadProgress[1] + 3);
        this.animatedFrames = new byte[3][][];
        this.animatedFrames[0] = new byte[][] { { 0, 1, 5, 2, 3, 4, 5, 6 } };
        this.animatedFrames[1] = new byte[7][];
        this.animatedFrames[1][0] = new byte[] { 27, 27 };
        this.animatedFrames[1][1] = new byte[] { 19, 27 };
        this.animatedFrames[1][2] = new byte[] { 20, 27 };
        this.animatedFrames[1][3] = new byte[] { 27, 27 };
        this.animatedFrames[1][4] = new byte[] { 19, 27 };
        this.animatedFrames[1][5] = new byte[] { 2, 27 };
        this.animatedFrames[1][6] = new byte[] { 19, 27 };
        this.animatedFrames[2] = new byte[7][];
        this.readByteArray(dataInputStream, 304, tiles, 0, true);
        final int iconSheetWidth = 133;
        // Each buffer is width * height from animatedFrames[1], e.g. 27 x 27 = 729 bytes.
        for (int frame = 0; frame < this.animatedFrames[2].length; ++frame) {
            this.animatedFrames[2][frame] = new byte[this.animatedFrames[1][frame][0] * this.animatedFrames[1][frame][1]];
        }
        // animatedFrames[1] holds a width and a height per frame. The offsets 0, 27, 46, 66, 93, 112
        // and 114 are running sums of those widths, and the last frame ends at 114 + 19 = 133, the
        // full sheet width.
        this.copyByteTiles(tiles[0], this.animatedFrames[2][0], 0, this.animatedFrames[1][0][0], -1, this.animatedFrames[1][0][0], iconSheetWidth);
        this.copyByteTiles(tiles[0], this.animatedFrames[2][1], 27, this.animatedFrames[1][1][0], -1, this.animatedFrames[1][1][0], iconSheetWidth);
        this.copyByteTiles(tiles[0], this.animatedFrames[2][2], 46, this.animatedFrames[1][2][0], -1, this.animatedFrames[1][2][0], iconSheetWidth);
        this.copyByteTiles(tiles[0], this.animatedFrames[2][3], 66, this.animatedFrames[1][3][0], -1, this.animatedFrames[1][3][0], iconSheetWidth);
        this.copyByteTiles(tiles[0], this.animatedFrames[2][4], 93, this.animatedFrames[1][4][0], -1, this.animatedFrames[1][4][0], iconSheetWidth);
        this.copyByteTiles(tiles[0], this.animatedFrames[2][5], 112, this.animatedFrames[1][5][0], -1, this.animatedFrames[1][5][0], iconSheetWidth);
        this.copyByteTiles(tiles[0], this.animatedFrames[2][6], 114, this.animatedFrames[1][6][0], -1, this.animatedFrames[1][6][0], iconSheetWidth);
        this.loadProgress[1] = (short)(this.loadProgress[1] + 3);
        tiles = null;
        this.readByteArray(dataInputStream, 0, this.objectSprites, 14, false);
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
        this.spritePixels = new int[2][];
        this.spritePixels[0] = new int[this.spriteSizes[17][0] * this.spriteSizes[17][1]];
        this.copyIntTiles(pixels[0], this.spritePixels[0], 46, 13, -1, 13, markerSheetWidth);
        pixels[0] = null;
        this.spritePixels[1] = new int[this.spriteSizes[22][0] * this.spriteSizes[22][1]];
        this.readIndexedImage(pixelStream, 1644, this.spritePixels, pixels[1], 1, false, false);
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
        this.hudImages = new Image[2];
        this.hudImages[0] = Image.createRGBImage(panelImages[0], this.screenWidth, 52, false);
        // Only this image is built with alpha processing; the others are created opaque.
        this.hudImages[1] = Image.createRGBImage(panelImages[1], 3, 6, true);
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
            this.textPages = new byte[dataInputStream.readShort() + 1][][];
            for (int i = 1; i < this.textPages.length; ++i) {
                this.textPages[i] = new byte[dataInputStream.readShort()][];
                for (int m = 0; m < this.textPages[i].length; ++m) {
                    this.textPages[i][m] = new byte[dataInputStream.readShort()];
                    for (j = 0; j < this.textPages[i][m].length; ++j) {
                        this.textPages[i][m][j] = dataInputStream.readByte();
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

	// Clears the enemy slots and cuts the sprite frames out of the sheets stored in "/f.s".
	private void loadFrameData() {
		int index;
		// enemyData and enemyIndex are walked with one index, so enemyData must be at least as
		// long as enemyIndex. Each slot is reset to a null record and index -1.
		for (index = 0; index < this.enemyIndex.length; index++) {
			this.enemyData[index] = null;
			this.enemyIndex[index] = -1;
		}
		// Both tables hold eight sets. frameData[i] is sized from frameDataSizes[i], so the size
		// table must be filled before the allocation loop below.
		this.frameDataSizes = new byte[8][][];
		this.frameData = new byte[8][][];
		// width and height of each frame
		this.frameDataSizes[0] = new byte[4][];
		this.frameDataSizes[0][0] = new byte[]{7, 8};
		this.frameDataSizes[0][1] = new byte[]{24, 15};
		this.frameDataSizes[0][2] = new byte[]{25, 14};
		this.frameDataSizes[0][3] = new byte[]{22, 20};
		this.frameDataSizes[1] = new byte[3][];
		this.frameDataSizes[1][0] = new byte[]{23, 20};
		this.frameDataSizes[1][1] = new byte[]{20, 23};
		this.frameDataSizes[1][2] = new byte[]{23, 20};
		this.frameDataSizes[2] = new byte[4][];
		this.frameDataSizes[2][0] = new byte[]{9, 8};
		this.frameDataSizes[2][1] = new byte[]{12, 12};
		this.frameDataSizes[2][2] = new byte[]{17, 20};
		this.frameDataSizes[2][3] = new byte[]{17, 20};
		this.frameDataSizes[3] = new byte[3][];
		this.frameDataSizes[3][0] = new byte[]{27, 31};
		this.frameDataSizes[3][1] = new byte[]{25, 31};
		this.frameDataSizes[3][2] = new byte[]{34, 26};
		this.frameDataSizes[4] = new byte[4][];
		this.frameDataSizes[4][0] = new byte[]{21, 18};
        this.frameDataSizes[4][1] = new byte[]{25, 21};
        this.frameDataSizes[4][2] = new byte[]{41, 31};
        this.frameDataSizes[4][3] = new byte[]{38, 30};
		this.frameDataSizes[5] = new byte[4][];
		this.frameDataSizes[5][0] = new byte[]{24, 23};
		this.frameDataSizes[5][1] = new byte[]{23, 23};
		this.frameDataSizes[5][2] = new byte[]{24, 23};
		this.frameDataSizes[5][3] = new byte[]{23, 23};
        this.frameDataSizes[6] = new byte[4][];
        this.frameDataSizes[6][0] = new byte[]{24, 24};
        this.frameDataSizes[6][1] = new byte[]{24, 24};
        this.frameDataSizes[6][2] = new byte[]{24, 24};
        this.frameDataSizes[6][3] = new byte[]{24, 24};
		this.frameDataSizes[7] = new byte[4][];
		this.frameDataSizes[7][0] = new byte[]{24, 24};
		this.frameDataSizes[7][1] = new byte[]{24, 24};
		this.frameDataSizes[7][2] = new byte[]{24, 24};
		this.frameDataSizes[7][3] = new byte[]{24, 24};
		for (index = 0; index < this.frameData.length; index++) {
			this.frameData[index] = new byte[this.frameDataSizes[index].length][];
			for (int frame = 0; frame < this.frameData[index].length; frame++) {
				// Each frame buffer holds width × height bytes. For frame [0][1], 24 × 15 gives
				// 360.
				this.frameData[index][frame] = new byte[this.frameDataSizes[index][frame][0] * this.frameDataSizes[index][frame][1]];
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
		// passed twice and must equal the first entry of the frame's pair in frameDataSizes, because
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
        // Several rows repeat pairs from frameSizes below. actorFrameSizes[1] equals frameSizes[1] entry
        // for entry. actorFrameSizes[0][2..5], [2][2..5] and [3][2..5] equal the last four pairs of
        // frameSizes[0], [2] and [3]. Keep them in step when a sheet changes.
        this.actorFrameSizes = new byte[4][][];
        this.actorFrameSizes[0] = new byte[10][];
        this.actorFrameSizes[0][0] = new byte[]{52, 60, 45};
        this.actorFrameSizes[0][1] = new byte[]{47, 60, 33};
        this.actorFrameSizes[0][2] = new byte[]{53, 60};
        this.actorFrameSizes[0][3] = new byte[]{51, 44};
        this.actorFrameSizes[0][4] = new byte[]{50, 25};
        this.actorFrameSizes[0][5] = new byte[]{45, 15};
        this.actorFrameSizes[0][6] = new byte[]{55, 60, 41};
        this.actorFrameSizes[0][7] = new byte[]{54, 60, 39};
        this.actorFrameSizes[0][8] = new byte[]{41, 60, 44};
        this.actorFrameSizes[0][9] = new byte[]{54, 60, 40};
        this.actorFrameSizes[1] = new byte[14][];
        this.actorFrameSizes[1][0] = new byte[]{56, 39};
        this.actorFrameSizes[1][1] = new byte[]{61, 39};
        this.actorFrameSizes[1][2] = new byte[]{60, 39};
        this.actorFrameSizes[1][3] = new byte[]{57, 40};
        this.actorFrameSizes[1][4] = new byte[]{60, 40};
        this.actorFrameSizes[1][5] = new byte[]{60, 40};
        this.actorFrameSizes[1][6] = new byte[]{60, 40};
        this.actorFrameSizes[1][7] = new byte[]{60, 39};
        this.actorFrameSizes[1][8] = new byte[]{56, 41};
        this.actorFrameSizes[1][9] = new byte[]{60, 40};
        this.actorFrameSizes[1][10] = new byte[]{57, 41};
        this.actorFrameSizes[1][11] = new byte[]{60, 38};
        this.actorFrameSizes[1][12] = new byte[]{57, 33};
        this.actorFrameSizes[1][13] = new byte[]{51, 19};
        this.actorFrameSizes[2] = new byte[10][];
        this.actorFrameSizes[2][0] = new byte[]{46, 73, 35};
        this.actorFrameSizes[2][1] = new byte[]{45, 73, 38};
        this.actorFrameSizes[2][2] = new byte[]{42, 71};
        this.actorFrameSizes[2][3] = new byte[]{45, 47};
        this.actorFrameSizes[2][4] = new byte[]{40, 39};
        this.actorFrameSizes[2][5] = new byte[]{37, 16};
        this.actorFrameSizes[2][6] = new byte[]{46, 73, 37};
        this.actorFrameSizes[2][7] = new byte[]{46, 73, 37};
        this.actorFrameSizes[2][8] = new byte[]{34, 73, 33};
        this.actorFrameSizes[2][9] = new byte[]{38, 73, 37};
        this.actorFrameSizes[3] = new byte[8][];
        this.actorFrameSizes[3][0] = new byte[]{44, 59, 26};
        this.actorFrameSizes[3][1] = new byte[]{42, 60, 27};
        this.actorFrameSizes[3][2] = new byte[]{39, 57};
        this.actorFrameSizes[3][3] = new byte[]{39, 44};
        this.actorFrameSizes[3][4] = new byte[]{40, 23};
        this.actorFrameSizes[3][5] = new byte[]{36, 12};
        this.actorFrameSizes[3][6] = new byte[]{32, 59, 29};
        this.actorFrameSizes[3][7] = new byte[]{32, 59, 27};
        this.actorPartSizes = new byte[3][][];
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
            // The actorPartSizes rows copy pairs from frameSizes. actorPartSizes[0] is frameSizes[0][7..14]
            // followed by [0][4]. actorPartSizes[1] is frameSizes[3][5..12] followed by [3][2].
            // actorPartSizes[2] is frameSizes[2][7..14] followed by [2][4].
            this.actorPartSizes[0] = new byte[9][];
            this.actorPartSizes[0][0] = new byte[]{24, 28};
            this.actorPartSizes[0][1] = new byte[]{31, 28};
            this.actorPartSizes[0][2] = new byte[]{37, 28};
            this.actorPartSizes[0][3] = new byte[]{24, 28};
            this.actorPartSizes[0][4] = new byte[]{34, 27};
            this.actorPartSizes[0][5] = new byte[]{26, 27};
            this.actorPartSizes[0][6] = new byte[]{24, 27};
            this.actorPartSizes[0][7] = new byte[]{23, 27};
            this.actorPartSizes[0][8] = new byte[]{32, 29};
            this.actorPartSizes[1] = new byte[9][];
            this.actorPartSizes[1][0] = new byte[]{38, 34};
            this.actorPartSizes[1][1] = new byte[]{28, 34};
            this.actorPartSizes[1][2] = new byte[]{26, 34};
            this.actorPartSizes[1][3] = new byte[]{36, 34};
            this.actorPartSizes[1][4] = new byte[]{30, 36};
            this.actorPartSizes[1][5] = new byte[]{31, 36};
            this.actorPartSizes[1][6] = new byte[]{20, 36};
            this.actorPartSizes[1][7] = new byte[]{18, 36};
            this.actorPartSizes[1][8] = new byte[]{31, 30};
            this.actorPartSizes[2] = new byte[9][];
            this.actorPartSizes[2][0] = new byte[]{28, 45};
            this.actorPartSizes[2][1] = new byte[]{35, 45};
            this.actorPartSizes[2][2] = new byte[]{35, 45};
            this.actorPartSizes[2][3] = new byte[]{16, 45};
            this.actorPartSizes[2][4] = new byte[]{26, 43};
            this.actorPartSizes[2][5] = new byte[]{26, 43};
            this.actorPartSizes[2][6] = new byte[]{37, 43};
            this.actorPartSizes[2][7] = new byte[]{30, 43};
            this.actorPartSizes[2][8] = new byte[]{25, 44};
            // Four sheets, matching the four frameSizes sets and the fixed loop bound below.
            this.actorFrames = new byte[4][][];

            for (int sheet = 0; sheet < 4; sheet++) {
            byte[][] tileData = new byte[1][];
            // Each sheet opens its own resource, /e0.s to /e3.s. A palette is read into slot 3 +
            // sheet (3 to 6) before the pixel data.
            DataInputStream stream = this.openResource("/e" + sheet + ".s");
            this.readPalette(stream, this.colorTable, 3 + sheet, true);
            this.readByteArray(stream, 0, tileData, 0, true);
            // The frame count per sheet comes from frameSizes: 19, 14, 19 and 17. Each branch
            // below fills exactly that many buffers.
            this.actorFrames[sheet] = new byte[frameSizes[sheet].length][];

            for (int frame = 0; frame < frameSizes[sheet].length; frame++) {
                this.actorFrames[sheet][frame] = new byte[frameSizes[sheet][frame][0] * frameSizes[sheet][frame][1]];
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
            this.copyByteTiles(tileData[0], this.actorFrames[sheet][0], 81 * stride + 104, 55, -1, 55, stride);
            this.copyByteTiles(tileData[0], this.actorFrames[sheet][1], 139 * stride, 54, -1, 54, stride);
            this.copyByteTiles(tileData[0], this.actorFrames[sheet][2], 100 * stride + 54, 41, -1, 41, stride);
            this.copyByteTiles(tileData[0], this.actorFrames[sheet][3], 122 * stride + 95, 54, -1, 54, stride);
            this.copyByteTiles(tileData[0], this.actorFrames[sheet][4], 144 * stride + 54, 32, -1, 32, stride);
            this.copyByteTiles(tileData[0], this.actorFrames[sheet][5], 34 * stride, 52, -1, 52, stride);
            this.copyByteTiles(tileData[0], this.actorFrames[sheet][6], 0, 41, -1, 41, stride);
            // Frames 7 to 10 run along row 27, each starting at the previous column plus its
            // width: 52 + 24 = 76, 76 + 31 = 107, 107 + 37 = 144.
            this.copyByteTiles(tileData[0], this.actorFrames[sheet][7], 27 * stride + 52, 24, -1, 24, stride);
            this.copyByteTiles(tileData[0], this.actorFrames[sheet][8], 27 * stride + 76, 31, -1, 31, stride);
            this.copyByteTiles(tileData[0], this.actorFrames[sheet][9], 27 * stride + 107, 37, -1, 37, stride);
            this.loadProgress[1] += 3;
            this.copyByteTiles(tileData[0], this.actorFrames[sheet][10], 27 * stride + 144, 24, -1, 24, stride);
            this.copyByteTiles(tileData[0], this.actorFrames[sheet][11], 41, 34, -1, 34, stride);
            this.copyByteTiles(tileData[0], this.actorFrames[sheet][12], 75, 26, -1, 26, stride);
            this.copyByteTiles(tileData[0], this.actorFrames[sheet][13], 101, 24, -1, 24, stride);
            this.copyByteTiles(tileData[0], this.actorFrames[sheet][14], 125, 23, -1, 23, stride);
            this.copyByteTiles(tileData[0], this.actorFrames[sheet][15], stride * 79, 53, -1, 53, stride);
            this.copyByteTiles(tileData[0], this.actorFrames[sheet][16], stride * 56 + 53, 51, -1, 51, stride);
            this.copyByteTiles(tileData[0], this.actorFrames[sheet][17], stride * 55 + 104, 50, -1, 50, stride);
            this.copyByteTiles(tileData[0], this.actorFrames[sheet][18], stride * 163 + 104, 45, -1, 45, stride);
            } else if (sheet == 1) {
            stride = 414;
            this.copyByteTiles(tileData[0], this.actorFrames[sheet][0], 233, 56, -1, 56, stride);
            this.copyByteTiles(tileData[0], this.actorFrames[sheet][1], 289, 61, -1, 61, stride);
            this.copyByteTiles(tileData[0], this.actorFrames[sheet][2], 39 * stride + 237, 60, -1, 60, stride);
            // Frames 3 to 6 share row 41 at columns 0, 57, 117 and 177, each being the previous
            // column plus its width.
            this.copyByteTiles(tileData[0], this.actorFrames[sheet][3], 41 * stride, 57, -1, 57, stride);
            this.copyByteTiles(tileData[0], this.actorFrames[sheet][4], 41 * stride + 57, 60, -1, 60, stride);
            this.copyByteTiles(tileData[0], this.actorFrames[sheet][5], 41 * stride + 117, 60, -1, 60, stride);
            this.copyByteTiles(tileData[0], this.actorFrames[sheet][6], 41 * stride + 177, 60, -1, 60, stride);
            this.loadProgress[1] += 3;
            this.copyByteTiles(tileData[0], this.actorFrames[sheet][7], 0, 60, -1, 60, stride);
            this.copyByteTiles(tileData[0], this.actorFrames[sheet][8], 60, 56, -1, 56, stride);
            this.copyByteTiles(tileData[0], this.actorFrames[sheet][9], 116, 60, -1, 60, stride);
            this.copyByteTiles(tileData[0], this.actorFrames[sheet][10], 176, 57, -1, 57, stride);
            this.copyByteTiles(tileData[0], this.actorFrames[sheet][11], 39 * stride + 297, 60, -1, 60, stride);
            this.copyByteTiles(tileData[0], this.actorFrames[sheet][12], 357, 57, -1, 57, stride);
            this.copyByteTiles(tileData[0], this.actorFrames[sheet][13], 32 * stride + 361, 51, -1, 51, stride);
            } else if (sheet == 2) {
            stride = 166;
            this.copyByteTiles(tileData[0], this.actorFrames[sheet][0], 88 * stride, 46, -1, 46, stride);
            this.copyByteTiles(tileData[0], this.actorFrames[sheet][1], 88 * stride + 46, 46, -1, 46, stride);
            this.copyByteTiles(tileData[0], this.actorFrames[sheet][2], 96 * stride + 92, 34, -1, 34, stride);
            this.copyByteTiles(tileData[0], this.actorFrames[sheet][3], 90 * stride + 126, 38, -1, 38, stride);
            this.copyByteTiles(tileData[0], this.actorFrames[sheet][4], 129 * stride + 134, 25, -1, 25, stride);
            this.copyByteTiles(tileData[0], this.actorFrames[sheet][5], 0, 46, -1, 46, stride);
            this.copyByteTiles(tileData[0], this.actorFrames[sheet][6], 45 * stride, 45, -1, 45, stride);
            this.copyByteTiles(tileData[0], this.actorFrames[sheet][7], 46, 28, -1, 28, stride);
            this.copyByteTiles(tileData[0], this.actorFrames[sheet][8], 74, 35, -1, 35, stride);
            this.copyByteTiles(tileData[0], this.actorFrames[sheet][9], 109, 35, -1, 35, stride);
            this.loadProgress[1] += 3;
            this.copyByteTiles(tileData[0], this.actorFrames[sheet][10], 144, 16, -1, 16, stride);
            this.copyByteTiles(tileData[0], this.actorFrames[sheet][11], 45 * stride + 45, 26, -1, 26, stride);
            this.copyByteTiles(tileData[0], this.actorFrames[sheet][12], 45 * stride + 71, 26, -1, 26, stride);
            this.copyByteTiles(tileData[0], this.actorFrames[sheet][13], 45 * stride + 97, 37, -1, 37, stride);
            this.copyByteTiles(tileData[0], this.actorFrames[sheet][14], 45 * stride + 134, 30, -1, 30, stride);
            this.copyByteTiles(tileData[0], this.actorFrames[sheet][15], stride * 125, 42, -1, 42, stride);
            this.copyByteTiles(tileData[0], this.actorFrames[sheet][16], stride * 149 + 42, 45, -1, 45, stride);
            this.copyByteTiles(tileData[0], this.actorFrames[sheet][17], stride * 157 + 87, 40, -1, 40, stride);
            this.copyByteTiles(tileData[0], this.actorFrames[sheet][18], stride * 180 + 127, 37, -1, 37, stride);
            } else if (sheet == 3) {
            stride = 165;
            this.copyByteTiles(tileData[0], this.actorFrames[sheet][0], 70 * stride + 101, 31, -1, 31, stride);
            this.copyByteTiles(tileData[0], this.actorFrames[sheet][1], 70 * stride + 132, 31, -1, 31, stride);
            this.copyByteTiles(tileData[0], this.actorFrames[sheet][2], 40 * stride + 134, 31, -1, 31, stride);
            this.copyByteTiles(tileData[0], this.actorFrames[sheet][3], 0, 37, -1, 37, stride);
            this.copyByteTiles(tileData[0], this.actorFrames[sheet][4], 34 * stride, 31, -1, 31, stride);
            this.copyByteTiles(tileData[0], this.actorFrames[sheet][5], 37, 38, -1, 38, stride);
            this.copyByteTiles(tileData[0], this.actorFrames[sheet][6], 75, 28, -1, 28, stride);
            this.copyByteTiles(tileData[0], this.actorFrames[sheet][7], 103, 26, -1, 26, stride);
            this.copyByteTiles(tileData[0], this.actorFrames[sheet][8], 129, 36, -1, 36, stride);
            this.loadProgress[1] += 3;
            this.copyByteTiles(tileData[0], this.actorFrames[sheet][9], 34 * stride + 31, 30, -1, 30, stride);
            this.copyByteTiles(tileData[0], this.actorFrames[sheet][10], 34 * stride + 61, 31, -1, 31, stride);
            this.copyByteTiles(tileData[0], this.actorFrames[sheet][11], 34 * stride + 92, 20, -1, 20, stride);
            this.copyByteTiles(tileData[0], this.actorFrames[sheet][12], 34 * stride + 112, 18, -1, 18, stride);
            this.copyByteTiles(tileData[0], this.actorFrames[sheet][13], 70 * stride, 39, -1, 39, stride);
            this.copyByteTiles(tileData[0], this.actorFrames[sheet][14], 83 * stride + 39, 39, -1, 39, stride);
            this.copyByteTiles(tileData[0], this.actorFrames[sheet][15], stride * 104 + 78, 40, -1, 40, stride);
            this.copyByteTiles(tileData[0], this.actorFrames[sheet][16], stride * 115 + 118, 36, -1, 36, stride);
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

    private void clearLevelArrays() {
        objectCount = 0;
        objectivesLeft = 0;
        actorCount = 0;
        npcTotal = 0;
        triggerTotal = 0;
        cellSlots = null;
        tileTypes = null;
        regionIds = null;
        loadBuffer = null;
        monsterMarks = null;
        columnSides = null;
        doorLocks = null;
        doorTimers = null;
        doorFlags = null;
        columnTextures = null;
        objectTypes = null;
        objectCells = null;
        objectDrawOrder = null;
        objectPositions = null;
        elementData = null;
        actorStats = null;
        actorIndexes = null;
        actorStepTimes = null;
        actorModes = null;
        diagonalOffsets = null;
        usedTiles = null;
        objectDepths = null;
        objectHeights = null;
    }

    public void resetLevelState() {
        playerX = 0;
        playerY = 0;
        horizontalInput = 0;
        verticalInput = 0;
        strafeInput = 0;
        playerCell = 0;
        turnSpeed = 0;
        moveSpeed = 0;
        arcIndex = 0;
        clockMillis = 0;
        // -1 stands for unset in flashTimer, timerMode, timeLimit, shakeOffsetY and animState,
        // so these are not reset to 0.
        flashTimer = -1;
        stageResult = 0;
        popupHeight = 0;
        timerMode = -1;
        timeLimit = -1;
        // The deadline counts from the moment of the reset.
        deadlineMillis = System.currentTimeMillis();
        weaponOffsetX = 0;
        weaponOffsetY = 0;
        weaponState = 0;
        phase = 0;
        fireAnimStep = 0;
        currentBorder = 0;
        shakeOffsetY = -1;
        bossesLeft = 1;
        bannerDeadline = 0L;
        animState = -1;
        // Starting direction depends on firstPersonMode: 1 gives heading 0 and facing -1, anything else
        // heading 90 and facing 1.
        if (firstPersonMode == 1) {
            facing = -1;
            heading = 0;
        } else {
            heading = 90;
            facing = 1;
        }
    }

    private int elapsedSeconds() {
        long elapsed;
        switch (stageNumber) {
            case 1:
            case 3:
            case 5:
            case 10:
            case 11:
                // In these states the value is time left rather than time spent; both are in
                // milliseconds, as the return divides by 1000.
                elapsed = timeLimit - clockMillis;
                break;
            default:
                elapsed = clockMillis;
        }
        // Adds the value just computed to playTimeMillis on every call, so each call moves the saved
        // total forward, including the one made by writeTimeDigits.
        playTimeMillis += elapsed;
        return (int) (elapsed / 1000L);
    }

    private void writeTimeDigits() {
        summaryTexts = new byte[7][];
        summaryTexts[0] = new byte[]{2, 16, 5, 12, 30, 43, 8, 3, 16, 26,
                42, 43, 31, 42, 31, 31, 42, 31, 31};
        summaryTexts[1] = new byte[]{19, 16, 14, 2, 5, 13, 27, 43, 15,
                16, 14, 9, 4, 5, 13};
        summaryTexts[2] = new byte[]{15, 16, 14, 18, 8, 2, 13, 8, 10, 8};
        summaryTexts[3] = new byte[]{28, 11, 5, 12, 5, 13, 18, 26};
        summaryTexts[4] = new byte[]{14, 25, 10, 8};
        summaryTexts[5] = new byte[]{19, 16, 14, 2, 5, 13, 27};
        summaryTexts[6] = new byte[]{12, 8, 17, 17, 8, 30, 43, 15, 16, 14, 2,
                0, 11, 5, 13, 0};
        int seconds = elapsedSeconds();
        if (stageNumber == 11) {
            // In state 11 the whole saved total is shown, read after elapsedSeconds has already
            // added to it.
            seconds = (int) (playTimeMillis / 1000L);
        }
        // For 3725 seconds: index 12 gets 31+1, indices 14 and 15 get 31+0 and 31+2, indices 17
        // and 18 get 31+0 and 31+5. Only the last digit of the hour count fits, so 10 hours shows
        // as 0.
        int i = 0, divisor = 3600, offset = 0;
        // Writes hours, minutes and seconds as glyph codes into the first line
        for (; i < 3; seconds %= divisor, divisor /= 60, i++) {
            if (i == 0) {
                summaryTexts[0][12 + offset] = (byte) (31 + (seconds / divisor % 10));
                offset += 2;
            } else {
                summaryTexts[0][12 + offset] = (byte) (31 + (seconds / divisor / 10));
                summaryTexts[0][13 + offset] =
                        (byte) (31 + (seconds / divisor % 10));
                offset += 3;
            }
        }
    }

    private void releaseTimeText() {
        summaryTexts = null;
        if (stageNumber == 11) {
            endingLines = null;
        }
    }

    private void releaseLevelStats() {
        weaponStats = null;
        unlockedWeapons = null;
        // weaponIndex and pendingWeapon both become -1.
        weaponIndex = pendingWeapon = -1;
    }

    /**
     * Copies rows of {@code rowLength} bytes from {@code src}, starting at {@code srcOffset}
     * and advancing by {@code srcStride} per row, into {@code dst}, advancing by
     * {@code dstStride} per row. {@code rowCount} rows are copied, or as many as
     * {@code dst} holds when it is -1.
     */
    private void copyByteTiles(byte[] src, byte[] dst, int srcOffset, int rowLength,
                               int rowCount, int dstStride, int srcStride) {
        int srcRow = 0;
        int currentIndex = 0;
        int destRow = 0;
        int destIndex = 0;
        // With rowLength 3, rowCount 2, srcOffset 5, srcStride 10 and dstStride 3,
        // src[5..7] goes to dst[0..2] and src[15..17] to dst[3..5].
        int count = rowCount == -1 ? dst.length / dstStride * rowLength
                : rowLength * rowCount;
        for (; destRow < count; destRow++) {
            dst[srcRow + currentIndex] =
                    src[srcOffset + srcRow + destIndex];
            if (++srcRow == rowLength) {
                srcRow = 0;
                destIndex += srcStride;
                currentIndex += dstStride;
            }
        }
    }

    /**
     * Copies rows of {@code rowLength} ints from {@code src}, starting at {@code srcOffset}
     * and advancing by {@code srcStride} per row, into {@code dst}, advancing by
     * {@code dstStride} per row. {@code rowCount} rows are copied, or as many as
     * {@code dst} holds when it is -1.
     */
    private void copyIntTiles(int[] src, int[] dst, int srcOffset, int rowLength,
                              int rowCount, int dstStride, int srcStride) {
        int srcRow = 0;
        int currentIndex = 0;
        int destRow = 0;
        int destIndex = 0;
        // With rowCount at -1 the row count is dst.length divided by dstStride, so dst must
        // hold whole rows.
        int count = rowCount == -1 ? dst.length / dstStride * rowLength
                : rowLength * rowCount;
        for (; destRow < count; destRow++) {
            dst[srcRow + currentIndex] =
                    src[srcOffset + srcRow + destIndex];
            if (++srcRow == rowLength) {
                srcRow = 0;
                destIndex += srcStride;
                currentIndex += dstStride;
            }
        }
    }

    /**
     * Needs npcTotal, npcObjectIds and objectTypes set for the level; only slots 0, 4 and 5 are given
     * values here.
     */
    private void initNpcStates() {
        npcStates = new byte[npcTotal][6];
        for (int i = 0; i < npcTotal; i++) {
            npcStates[i][0] = 50;
            switch (stageNumber) {
                case 2:
                    npcStates[i][4] = 5;
                    break;
                case 4:
                    npcStates[i][4] = 7;
                    break;
                case 6:
                    npcStates[i][4] = 9;
                    break;
                case 7:
                    npcStates[i][5] = 1;
                    npcStates[i][4] = 10;
                    break;
                default:
                    // The default value for slot 4 depends on the kind of the cell at
                    // npcObjectIds[i].
                    if (objectTypes[npcObjectIds[i]] == 11)
                        npcStates[i][4] = 1;
                    else
                        npcStates[i][4] = 3;
            }
        }
    }

    private void initActorData() {
        actorStats = new short[actorCount][];
        for (int i = 0; i < actorCount; i++) {
            // Kind 3 gets one extra slot so slot 16 can keep a copy of its starting slot 0.
            actorStats[i] =
                    new short[objectTypes[actorIndexes[i]] == 3 ? 17 : 16];
            // Kinds other than 0 to 3 keep zero in slots 0 to 3 and 14.
            switch (objectTypes[actorIndexes[i]]) {
                case 0:
                    actorStats[i][0] = 50;
                    actorStats[i][1] = 15;
                    actorStats[i][2] = 20;
                    actorStats[i][3] = 40;
                    actorStats[i][14] = 30;
                    break;
                case 1:
                    actorStats[i][0] = 40;
                    actorStats[i][1] = 10;
                    actorStats[i][2] = 30;
                    actorStats[i][3] = 10;
                    actorStats[i][14] = 25;
                    break;
                case 2:
                    actorStats[i][0] = 100;
                    actorStats[i][1] = 30;
                    actorStats[i][2] = 25;
                    actorStats[i][3] = 50;
                    actorStats[i][14] = 60;
                    break;
                case 3:
                    actorStats[i][0] = 2300;
                    actorStats[i][1] = 35;
                    actorStats[i][2] = 25;
                    actorStats[i][3] = 50;
                    actorStats[i][14] = 100;
                    actorStats[i][16] = actorStats[i][0];
            }
            // Slot 4 starts at the current second modulo 4, a value from 0 to 3.
            actorStats[i][4] =
                    (byte) (System.currentTimeMillis() / 1000L % 4L);
            actorStats[i][5] = actorStats[i][6] =
                    actorStats[i][7] = actorStats[i][8] = actorStats[i][15] = -1;
            // Takes the region id of the actor's cell, so labelRegions must have filled regionIds
            // first.
            actorStats[i][12] = regionIds[cellIndex(objectPositions[0][actorIndexes[i]],
                    objectPositions[1][actorIndexes[i]])];
        }
        // Four pairs holding each sign combination of 90.
        diagonalOffsets = new byte[4][2];
        diagonalOffsets[0][0] = 90;
        diagonalOffsets[0][1] = 90;
        diagonalOffsets[1][0] = 90;
        diagonalOffsets[1][1] = -90;
        diagonalOffsets[2][0] = -90;
        diagonalOffsets[2][1] = -90;
        diagonalOffsets[3][0] = -90;
        diagonalOffsets[3][1] = 90;
    }

    /**
     * Marks cellInd and every cell still at -2 that is linked to it through any of its eight
     * neighbours. mark must not be -2, or a cell would be visited again.
     */
    private void floodFillMarks(byte[] marks, int cellInd, byte mark) {
        int leftX = cellInd % mapWidth - 1;
        int rightX = leftX + 3;
        int bottomY = cellInd / mapWidth - 1;
        int topY = bottomY + 3;
        marks[cellInd] = mark;
        for (int i = bottomY; i < topY; i++) {
            for (int j = leftX; j < rightX; j++) {
                int index = i * mapWidth + j;
                // The index is computed before the bounds test, so a neighbour past the row edge
                // is skipped rather than wrapped to the next row.
                if (i >= 0 && j >= 0 && j < mapWidth && i < mapHeight && index != cellInd)
                    if (marks[index] == -2) {
                        floodFillMarks(marks, index, mark);
                    }

            }
        }
    }

    /**
     * cellMarks must start at 0 for unvisited cells. Negative tiles spread the walk to all eight
     * neighbours; a non-negative neighbour is marked -2 and not entered.
     */
    private void markReachable(int cellInd) {
        int leftX = cellInd % mapWidth - 1;
        int rightX = leftX + 3;
        int bottomY = cellInd / mapWidth - 1;
        int topY = bottomY + 3;
        if (tileTypes[cellInd] == -15)
            cellMarks[cellInd] = -15;
        else
            cellMarks[cellInd] = -1;
        for (int i = bottomY; i < topY; i++) {
            for (int j = leftX; j < rightX; j++) {
                int index = i * mapWidth + j;
                if (i >= 0 && j >= 0 && j < mapWidth && i < mapHeight && index != cellInd)
                    if (cellMarks[index] == 0) {
                        if (tileTypes[index] < 0)
                            markReachable(index);
                        else
                            cellMarks[index] = -2;
                    }
            }
        }
    }

    /**
     * Negative tiles other than -15 are grouped into numbered regions from 0; all other cells get
     * -1.
     */
    private void labelRegions() {
        byte nextId = 0;
        for (int i = 0; i < regionIds.length; i++)
            if (tileTypes[i] < 0 && tileTypes[i] != -15)
                regionIds[i] = -2;
            else
                regionIds[i] = -1;

        for (int i = 0; i < regionIds.length; i++)
            if (regionIds[i] == -2) {
                floodFillMarks(regionIds, i, nextId);
                nextId++;
            }

    }

    /**
     * Opens the store with create set to true, so it always exists afterwards, and leaves it open;
     * callers must close it. Returns true only when it holds at least one record.
     */
    private boolean hasSavedLevels() throws RecordStoreException {
        boolean exists = false;
        try {
            recordStore = RecordStore.openRecordStore("titaniumLevelInfo", true);
            if (recordStore.getNumRecords() > 0)
                exists = true;
        } catch (RecordStoreNotFoundException e) {
            e.printStackTrace();
        }
        return exists;
    }

    private void closeRecordStore() throws RecordStoreException {
        try {
            recordStore.closeRecordStore();
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        }
    }

    private void deleteSavedLevels() {
        try {
            boolean exists = hasSavedLevels();
            // A record store must be closed before deleteRecordStore will remove it, so it is
            // opened only to check for records and then closed.
            closeRecordStore();
            if (exists) {
                RecordStore.deleteRecordStore("titaniumLevelInfo");
                recordStore = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean loadSavedProgress() {
        boolean exists = false;
        try {
            exists = hasSavedLevels();
            if (exists) {
                // Record 1 holds 31 bytes in a fixed order: state, playTimeMillis, totalPoints, totalKills,
                // totalPickups, weaponIndex, playerHealth, radarState, then three bytes for each of four
                // entries. This order must match saveProgress exactly.
                byte[] data = recordStore.getRecord(1);
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                stageNumber = dis.readByte();
                playTimeMillis = dis.readLong();
                totalPoints = dis.readShort();
                totalKills = dis.readShort();
                totalPickups = dis.readShort();
                weaponIndex = dis.readByte();
                playerHealth = dis.readShort();
                radarState = dis.readByte();
                for (int i = 0; i < 4; i++) {
                    // unlockedWeapons needs at least four entries and weaponStats four rows of at
                    // least five; releaseLevelStats nulls both, so they must be allocated again before
                    // loading.
                    unlockedWeapons[i] = dis.readByte();
                    weaponStats[i][1] = dis.readByte();
                    weaponStats[i][4] = dis.readByte();
                }
                dis.close();
                bais.close();
            }
            closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            // the store opened above is closed on a failed read too
            try {
                closeRecordStore();
            } catch (Exception e2) {
            }
        }
        return exists;
    }

    private void saveProgress() {
        try {
            // Called only to open the store, creating it if needed; its result is not used.
            hasSavedLevels();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeByte(stageNumber);
            dos.writeLong(playTimeMillis);
            dos.writeShort(totalPoints);
            dos.writeShort(totalKills);
            dos.writeShort(totalPickups);
            dos.writeByte(weaponIndex);
            dos.writeShort(playerHealth);
            dos.writeByte(radarState);
            for (int i = 0; i < 4; i++) {
                dos.writeByte(unlockedWeapons[i]);
                dos.writeByte(weaponStats[i][1]);
                dos.writeByte(weaponStats[i][4]);
            }
            dos.flush();
            byte[] data = baos.toByteArray();
            // The first record added to a new store gets ID 1, which is why later saves overwrite
            // record 1.
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(data, 0, data.length);
            } else
                recordStore.setRecord(1, data, 0, data.length);
            dos.close();
            baos.close();
            closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            // the store opened above is closed on a failed write too
            try {
                closeRecordStore();
            } catch (Exception e2) {
            }
        }
    }

    public void loadMap(String path) {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
        int wallHeight = 64;

        byte[] toolsIndex = new byte[4];
        hasVisible = false;
        if (doorCache == null) {
            doorCache = new Hashtable();
        } else {
            doorCache.clear();
        }
        usedTiles = null;
        for (int i = 0; i < 4; i++) {
            toolsIndex[i] = (byte) (21 + i);
        }
        cellMarks = null;
        cellTrigger = null;
        animatedFrame = -1;
        try {
            mapWidth = in.readByte();
            mapHeight = in.readByte();
            playerX = in.readShort();
            playerY = in.readShort();
            heading = in.readShort();
            playerCell = cellIndex(playerX, playerY);

            int count = in.readShort();

            slidingDoorCount = in.readByte();
            objectCount = in.readByte();

            actorCount = in.readByte();
            triggerTotal = in.readByte();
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

            // An empty table is read as one end marker, so the merge takes only the defaults.
            if (activationLength == 0) {
                activationTable = new byte[] {Byte.MAX_VALUE};
            }
            // The merged length counts each listed tool once. With {5, 22}: 2 + 4 - 1 = 5.
            byte toolsIndexBytes = (byte) (activationLength + 4 - usedIcons);

            usedTiles = new byte[toolsIndexBytes];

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

                usedTiles[i] = value;
            }

            blendBaseTiles = null;
            blendBaseTiles = new byte[in.readByte()];
            // Two 4-bit values are packed into each byte
            for (int i = 0; i < blendBaseTiles.length; i++) {
                byte b = in.readByte();

                // The high nibble comes first. An odd length drops the last low nibble, so a
                // length of 5 reads 3 bytes.
                blendBaseTiles[i] = (byte) (b >> 4 & 0xF);
                i++;
                if (i < blendBaseTiles.length) {
                    blendBaseTiles[i] = (byte) (b & 0xF);
                }
            }

            // Door records and type -20 records share the objectCount-sized arrays, so their slots
            // are counted together.
            objectCount = (byte) (objectCount + actorCount);
            tileTypes = new int[mapWidth * mapHeight];

            cellSlots = new short[mapWidth * mapHeight];
            regionIds = new byte[mapWidth * mapHeight];
            cellMarks = new byte[mapWidth * mapHeight];
            cellTrigger = new byte[mapWidth * mapHeight];

            if (slidingDoorCount > 0) {
                doorTimers = new byte[slidingDoorCount];
                doorOpenings = new byte[slidingDoorCount];
                doorStates = new byte[slidingDoorCount];
                doorFlags = new byte[slidingDoorCount];
                doorLocks = new byte[slidingDoorCount];
            }

            if (triggerTotal > 0) {
                triggerInfo = new byte[triggerTotal][4];
            }

            if (objectCount > 0) {
                objectDrawOrder = new short[objectCount];
                objectTypes = new byte[objectCount];
                objectCells = new short[objectCount];
                objectDepths = new short[objectCount];
                objectHeights = new short[objectCount];
                elementData = new short[objectCount][4];
                objectPositions = new short[2][objectCount];
                if (actorCount > 0) {
                    actorIndexes = new short[actorCount];
                    actorStepTimes = new long[actorCount];
                    actorModes = new byte[actorCount];
                }
                for (int i = 0; i < objectDrawOrder.length; i++) {
                    objectDrawOrder[i] = -1;
                }
            }

            for (int i = 0; i < actorCount; i++) {
                actorModes[i] = 4;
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
                    short color = in.readShort();

                    // Spreads a 5-5-5 colour into separate bytes, so 0x7FFF becomes 0x1F1F1F. The
                    // extra byte's low 5 bits go into bits 24-28.
                    tileTypes[location] = (color >> 10 & 0x1F) << 16 | (
                            color >> 5 & 0x1F) << 8 | color & 0x1F;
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
                            doorFlags[enemyCount] = (byte) (21 + (byteType & 0x7));
                            doorFlags[enemyCount] |= 32;
                            doorOpenings[enemyCount] = 64;
                            break;
                        case 3:
                            doorFlags[enemyCount] = 24;
                            doorFlags[enemyCount] |= 64;
                            doorOpenings[enemyCount] = Byte.MAX_VALUE;
                            break;
                    }

                    // Bits 3-4 set the doorLocks value. A value of 3 leaves it at 0.
                    switch (byteType >> 3 & 0x3) {
                        case 0:
                            doorLocks[enemyCount] = 2;
                            break;
                        case 1:
                            doorLocks[enemyCount] = 4;
                            break;
                        case 2:
                            doorLocks[enemyCount] = 3;
                            break;
                    }
                    doorStates[enemyCount] = 4;

                    // For each cell, cellSlots holds an index into that cell kind's own arrays:
                    // the enemy, door, dot or npcObjectIds index.
                    cellSlots[location] = (short) enemyCount;
                    // Bit 5 says trigger cells follow. Bits 6-7 give how many follow (0-3), and
                    // each one is a single extra byte.
                    if ((byteType >> 5 & 1) == 1) {
                        short numOfCells = (short) (byteType >> 6 & 0x3);

                        for (int j = 0; j < numOfCells; j++) {
                            byte trigger = in.readByte();
                            short cellLocation = location;

                            // Trigger byte layout: bit 0 moves one column, with bit 1 choosing +1
                            // or -1. Bit 2 moves one row, with bit 3 choosing +mapWidth or
                            // -mapWidth. Bits 4 and 5-6 are stored per trigger.
                            byte cellAction = (byte) (trigger & 1);
                            byte cellDirection = (byte) (trigger >> 1 & 1);
                            byte cellDiagonal = (byte) (trigger >> 2 & 1);
                            byte cellDiagonalDirection = (byte) (trigger >> 3 & 1);

                            if (cellAction == 1) {
                                cellLocation += (cellDirection == 0) ? 1 : -1;
                            }
                            if (cellDiagonal == 1) {
                                cellLocation += (cellDiagonalDirection == 0) ? mapWidth : -mapWidth;
                            }

                            // The offset cell must stay inside the map, and triggerTotal must cover
                            // every trigger read.
                            cellTrigger[cellLocation] = (byte) triggerCount;
                            triggerInfo[triggerCount][0] = (byte) enemyCount;
                            triggerInfo[triggerCount][1] = (byte) (trigger >> 4 & 1);
                            triggerInfo[triggerCount][2] = (byte) (trigger >> 5 & 3);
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
                    objectPositions[0][doorCount] = (short) ((location % mapWidth - (mapWidth >> 1)) * 128 + wallHeight);
                    objectPositions[1][doorCount] = (short) (((mapHeight >> 1) - location / mapWidth) * 128 - wallHeight);

                    objectCells[doorCount] = location;
                    objectTypes[doorCount] = (byte) byteType;

                    if (tileTypes[location] == -20) {
                        // actorIndexes needs at least one slot for each -20 record, so actorCount
                        // must cover them all.
                        actorIndexes[dotCount] = (short) doorCount;
                        cellSlots[location] = (short) dotCount;
                        dotCount++;
                    } else if (objectTypes[doorCount] == 11 || objectTypes[doorCount] == 12) {
                        // npcTotal is not reset here. A nonzero count on entry appends to the
                        // npcObjectIds left from before. The array grows by one copy per record.
                        if (npcTotal > 0) {
                            short[] ap = new short[npcObjectIds.length + 1];
                            for (int j = 0; j < npcObjectIds.length; j++) {
                                ap[j] = npcObjectIds[j];
                            }
                            npcObjectIds = null;
                            npcObjectIds = ap;
                            ap = null;
                        } else {
                            npcObjectIds = new short[1];
                        }
                        npcObjectIds[npcTotal] = (short) doorCount;
                        cellSlots[location] = (short) npcTotal;
                        // Recolour-type doors (11 or 12) are retyped -30, so later code no longer
                        // sees them as -3.
                        tileTypes[location] = -30;
                        npcTotal++;
                        if (stageNumber == 7) {
                            objectivesLeft++;
                        }
                    } else {
                        if (stageNumber == 5 && byteType == 13) {
                            objectivesLeft++;
                        }
                        if (byteType == 17) {
                            animatedFrame = 0;
                        }
                        cellSlots[location] = (short) doorCount;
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

        // The cell indices here are fixed for each stageNumber, so they only fit the map file of
        // that state.
        switch (stageNumber) {
            case 0:
                tileTypes[510] = -1;
                break;
            case 2:
            case 4:
                if (stageNumber == 2) {
                    doorLocks[cellSlots[507]] = 4;
                }
                tileTypes[81] = -1;
                break;
            case 3:
            case 5:
                tileTypes[819] = -1;
                break;
            case 6:
                doorLocks[cellSlots[55]] = 8;
                break;
            case 8:
                doorLocks[cellSlots[957]] = 8;
                break;
        }
        // These two run before the border is filled, so they still see unset border cells as -1.
        markReachable(playerCell);
        clampCamera(playerCell);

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
    private short cellIndex(int worldX, int worldY) {
        // With a 32 x 32 map, world (0, 0) gives x = 2048 >> 7 = 16 and y = 16, so the index is 16
        // * 32 + 16 = 528. Positions off the map give indices outside the map.
        int x = worldX + (mapWidth << 6);
        int y = (mapHeight << 6) - worldY;
        x = x >> 7;
        y = y >> 7;

        return (short) (y * mapWidth + x);
    }

    // Steps to the next weapon that can be used, wrapping to weapon 0
    public void selectWeapon(boolean forward) {
        boolean foundValid = false;
        while (!foundValid) {
            if (forward) {
                weaponIndex = (byte) (weaponIndex + 1);
            } else {
                weaponIndex = (byte) (weaponIndex - 1);
            }
            // Weapon 4 or a negative weapon ends the search on weapon 0, so stepping back from weapon
            // 0 lands on 0 again. A weapon is only chosen if it is unlocked (not -1) and has a
            // positive sum.
            if (weaponIndex >= 0 && weaponIndex != 4) {
                weaponRounds = (short) (weaponStats[weaponIndex][1] + weaponStats[weaponIndex][4]);
                if (unlockedWeapons[weaponIndex] != -1) {
                    if (weaponRounds > 0) {
                        foundValid = true;
                    }
                }
            } else {
                weaponIndex = 0;
                foundValid = true;
            }
        }
        if (weaponIndex == 0) {
            // Weapon 0 gets the fixed count of 999.
            weaponRounds = 999;
        } else {
            weaponRounds = (short) (weaponStats[weaponIndex][1] + weaponStats[weaponIndex][4]);
        }
        weaponWidth = frameSizes[weaponIndex][0][0];
        weaponHeight = frameSizes[weaponIndex][0][1];

        facing = (byte) (weaponRounds > 0 ? 0 : 1);

        fireAnimStep = 0;
        phase = 0;
        weaponDropLimit = weaponHeight;
        weaponOffsetY = (short) weaponHeight;
        // + binds tighter than <<. With weaponOffsetY 20: (5 + 1) << 1 = 12, and with weaponOffsetY 16: (4 + 0)
        // << 1 = 8.
        weaponOffsetX = (short) ((weaponOffsetY >> 2) + (weaponOffsetY % 8 != 0 ? 1 : 0) << 1);
    }

    public void allocateBuffers() {
        backgroundPixels = null;
        columnDepths = null;
        textureColumns = null;
        // The pixel buffer is 132 x 98, the width and height used by drawTileColumn.
        backgroundPixels = new int[screenWidth * 98];
        columnDepths = new short[66];
        textureColumns = new short[66];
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

    public void drawSpriteColumn(int screenPos, int rowStart, int colStart, int height, int frame, byte[][] tiles, int srcWidth, int srcHeight, int[] pixels, int tint, int dstWidth, int colorIdx) {
        // Source positions are 8.8 fixed point; drawing runs from both ends towards the middle
        int step = (srcHeight << 8) / height;
        int topSource = 0;
        int bottomSource = step * (height - 1);
        int topIndex = 0;
        int bottomIndex = 0;
        int lastRow = rowStart + height - 1;
        int topPos = screenPos + rowStart * dstWidth;
        int bottomPos = screenPos + lastRow * dstWidth;
        // The loop runs (height >> 1) + 1 times. With an even height, the two ends overlap in the
        // middle, so a few pixels are written twice.
        int remaining = height >> 1;

        while (remaining >= 0) {
            try {
                topIndex = colStart + (topSource >> 8) * srcWidth;
                bottomIndex = colStart + (bottomSource >> 8) * srcWidth;
                int topColor = colorTable[colorIdx][tiles[frame][topIndex] & 0xFF];
                int bottomColor = colorTable[colorIdx][tiles[frame][bottomIndex] & 0xFF];
                // Only fully opaque colours are drawn, and the others leave the pixel as it was.
                if ((topColor & 0xFF000000) == -16777216) {
                    pixels[topPos] = topColor | tint;
                }
                if ((bottomColor & 0xFF000000) == -16777216) {
                    pixels[bottomPos] = bottomColor | tint;
                }
                topPos += dstWidth;
                bottomPos -= dstWidth;
            } catch (Exception ee) {
                ee.printStackTrace();
                System.out.println(tiles[frame].length + "  " + topIndex + "  " + bottomIndex);
            }
            remaining--;
            topSource += step;
            bottomSource -= step;
        }
    }

    public void drawTileColumn(int screenPos, int rowStart, int colStart, int height, byte tile,
                               byte[][] tiles, boolean hasOverlay, byte maskSlot, byte overlay) {
        int rowEnd = rowStart + height;
        int slicedX = 0;
        int slicedY = 0;
        // Chooses the stripRows row from the column height. For example, a height of 40 uses row
        // 14.
        int extra = (height - 12 >> 1);
        int first = 0;

        if (rowStart <= 0) {
            first = 0;
            rowStart = 0;
        }
        if (rowEnd >= 97) {
            rowEnd = 97;
        }
        if (height > 98) {
            height = 98;
        }
        // The pixel buffer is 132 pixels wide
        int colCounterStart = screenPos + (rowStart << 7) + (rowStart << 2);
        int colCounterEnd = screenPos + (rowEnd << 7) + (rowEnd << 2);
        int last = height - 1;

        for (; first <= last + 1; first += 2, last -= 2) {
            try {
                // Tile rows are 32 bytes wide, so a source row index is shifted left by 5.
                slicedX = colStart + (stripRows[extra][first] << 5);
                slicedY = colStart + (stripRows[extra][last] << 5);

                backgroundPixels[colCounterStart] = colorTable[0][tiles[tile][slicedX] & 0xFF];
                backgroundPixels[colCounterStart + 1] = colorTable[0][tiles[tile][slicedX] & 0xFF];
                backgroundPixels[colCounterEnd] = colorTable[0][tiles[tile][slicedY] & 0xFF];
                backgroundPixels[colCounterEnd + 1] = colorTable[0][tiles[tile][slicedY] & 0xFF];

                if (hasOverlay) {
                    // A frameTable entry of -1 means no overlay. Any other entry is recoloured
                    // through objectSprites and palette 1.
                    if (frameTable[maskSlot][slicedX] != -1) {
                        backgroundPixels[colCounterStart] = colorTable[1][objectSprites[overlay][frameTable[maskSlot][slicedX]] & 0xFF];
                        backgroundPixels[colCounterStart + 1] = colorTable[1][objectSprites[overlay][frameTable[maskSlot][slicedX]] & 0xFF];
                    }
                    if (frameTable[maskSlot][slicedY] != -1) {
                        backgroundPixels[colCounterEnd] = colorTable[1][objectSprites[overlay][frameTable[maskSlot][slicedY]] & 0xFF];
                        backgroundPixels[colCounterEnd + 1] = colorTable[1][objectSprites[overlay][frameTable[maskSlot][slicedY]] & 0xFF];
                    }
                }
                slicedX = colStart + (stripRows[extra][first + 1] << 5);
                slicedY = colStart + (stripRows[extra][last - 1] << 5);

                backgroundPixels[colCounterStart + 132] = colorTable[0][tiles[tile][slicedX] & 0xFF];
                backgroundPixels[colCounterStart + 133] = colorTable[0][tiles[tile][slicedX] & 0xFF];

                backgroundPixels[colCounterEnd - 132] = colorTable[0][tiles[tile][slicedY] & 0xFF];
                backgroundPixels[colCounterEnd - 131] = colorTable[0][tiles[tile][slicedY] & 0xFF];

                if (hasOverlay) {
                    if (frameTable[maskSlot][slicedX] != -1) {
                        backgroundPixels[colCounterStart + 132] = colorTable[1][objectSprites[overlay][frameTable[maskSlot][slicedX]] & 0xFF];
                        backgroundPixels[colCounterStart + 133] = colorTable[1][objectSprites[overlay][frameTable[maskSlot][slicedX]] & 0xFF];
                    }
                    if (frameTable[maskSlot][slicedY] != -1) {
                        backgroundPixels[colCounterEnd - 132] = colorTable[1][objectSprites[overlay][frameTable[maskSlot][slicedY]] & 0xFF];
                        backgroundPixels[colCounterEnd - 131] = colorTable[1][objectSprites[overlay][frameTable[maskSlot][slicedY]] & 0xFF];
                    }
                }
                // Each pass fills 2 x 2 blocks at both ends, so each end moves two 132-pixel rows.
                colCounterStart += 264;
                colCounterEnd -= 264;
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println(first + "  " + last + "  " + rowEnd + "  " + height + "  " + colCounterEnd + "  " + stripRows[extra].length);
            }
        }
    }

    public void hideNotify() {
        // Clears every key state so that no key stays held when the screen is shown again.
        strafeInput = 0;
        verticalInput = 0;
        horizontalInput = 0;
        nextScreen = -6;
        redrawFlag = 1;
        slidePhase = 7;
        slideOffset = 66;
    }

    private void onMenuAction(int decision) {
        if (decision >= 2) {
            // Proceed / skip
            resetShake();
            playState = 2;
            flashTimer = -1;
            flashColor = 0;
            redrawFlag = 1;
            // Decision 2 sets stageResult to 1, and any higher value sets it to -1.
            stageResult = (byte) (decision == 2 ? 1 : -1);

            flashBounds[1][0] = 0;
            flashBounds[1][1] = 0;
            flashBounds[1][2] = screenHeight;
            flashBounds[1][3] = screenHeight;
            slidePhase = 7;
            nextScreen = -5;

            // Finished the last level
            if (stageNumber == 10 && stageResult == 1) {
                stageNumber = 11;
                endingLines = new byte[2][];
                endingLines[0] = new byte[]{15, 14, 7, 4, 16, 0, 2, 11, 5, 13,
                        8, 30};
                endingLines[1] = new byte[]{16, 5, 7, 19, 11, 27, 18, 0, 18,
                        26, 42};
            }
            writeTimeDigits();
        } else if (decision == 1) {
            playState = 0;
            screenMode = 0;
            menuScreen = -3;
            currentBorder = 2;
            redrawFlag = 0;
            slidePhase = 0;
            slideOffset = 66;
            nextScreen = -1;
        } else if (decision == 0) {
            // Next level
            releaseImages();
            stageNumber++;
            stageKills = 0;
            stagePickups = 0;
            stagePoints = 0;
            // Past state 10, play wraps back to state 0 without saving progress. menuScreen holds
            // -5 while loading and -1 afterwards.
            if (stageNumber < 11) {
                saveProgress();
                menuScreen = -5;
                runStep(0);
                playState = 1;
                screenMode = 1;
                menuScreen = -1;
            } else {
                stageNumber = 0;
                menuScreen = -5;
                clearLevelArrays();
                resetLevelState();
                runStep(-1);
                menuScreen = -1;
            }
        }
    }

    // Frees the stage's loaded assets; the map, actors and player state stay for Continue.
    private void releaseAll() {
        releaseLevel();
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
                if (stageNumber != 1 && stageNumber != 10) {
                    firstPersonMode = 1;
                } else {
                    firstPersonMode = 0;
                }
                releaseLevel();
                releaseAll();
                clearLevelArrays();

                resetLevelState();
                resetLevelData();

                // The old level's arrays are released before this, so they can be reclaimed before
                // the new map is allocated.
                System.gc();
                if (firstPersonMode == 1) {
                    // The map file number is stageNumber - 1, so state 3 loads "2.m". pendingStage is
                    // borrowed for the name and then set back to 11.
                    pendingStage = (byte) ((stageNumber > 0) ? (stageNumber - 1) : 0);
                    loadMap(Integer.toString(pendingStage) + ".m");
                    pendingStage = 11;
                    initNpcStates();
                    initActorData();
                }
                switch (stageNumber) {
                    case 1:
                    case 3:
                    case 5:
                        // States 1, 3, 5 and 10 get 120000 ticks. The others get no limit, with
                        // timerMode cleared.
                        timeLimit = 12 * 10000;
                        break;
                    case 10:
                        timeLimit = 12 * 10000;
                        playerHealth = 100;
                        break;
                    default:
                        timeLimit = 0;
                        timerMode = 0;
                        break;
                }
                clockMillis = timeLimit;
            }
            if (firstPersonMode == 1) {
                loadLevel();
                castRays();
                renderWalls();
                updateVisible();
            } else {
                initGame();
                updateVisibleEntities();
                updateParticles(dotPositions);
            }
        } else {
            // A negative type only releases resources.
            releaseAll();
        }
    }


    public void initLevelStats() {
        // Four weapons with seven values each. selectWeapon adds values [1] and [4] to get a weapon's
        // bullet count.
        weaponStats = new byte[4][7];

        weaponStats[0][0] = 15;
        weaponStats[0][1] = 0;
        weaponStats[0][2] = 0;
        weaponStats[0][3] = 56;
        weaponStats[0][4] = 99;
        weaponStats[0][5] = 12;
        weaponStats[0][6] = 12;
        weaponStats[1][0] = 30;
        weaponStats[1][1] = 8;
        weaponStats[1][2] = 8;
        weaponStats[1][3] = 56;
        weaponStats[1][4] = 0;
        weaponStats[1][5] = 15;
        weaponStats[1][6] = 60;
        weaponStats[2][0] = 50;
        weaponStats[2][1] = 12;
        weaponStats[2][2] = 12;
        weaponStats[2][3] = 84;
        weaponStats[2][4] = 0;
        weaponStats[2][5] = 20;
        weaponStats[2][6] = 80;
        weaponStats[3][0] = 70;
        weaponStats[3][1] = 0;
        weaponStats[3][2] = 4;
        weaponStats[3][3] = 20;
        weaponStats[3][4] = 0;
        weaponStats[3][5] = 20;
        weaponStats[3][6] = 0;
        weaponRounds = weaponStats[0][1];
        unlockedWeapons = new byte[4];
        // Only weapon 0 starts unlocked, and selectWeapon skips the weapons left at -1.
        for (int i = 1; i < unlockedWeapons.length; i++) {
            unlockedWeapons[i] = -1;
        }
    }

	/**
	 * Codes 0-1 refill rows 1-2, codes 3-4 unlock and refill rows 1-2, and code 5 does both for
	 * row 3.
	 */
	private boolean applyPickup(int pathIndex) {
		// Apply the pickup effect of the item at this index; returns whether it was used

		boolean used = false;
		byte itemType = objectTypes[pathIndex];

		switch (itemType) {
		case 0:
		case 1:
			if (weaponState == 0) {
				int pressedIndex = itemType + 1;

				// Columns 1 and 4 hold loaded and reserve rounds; columns 2 and 3 cap them. Refill
				// only while their sum is below the caps' sum. Example: caps 8 and 24, loaded 3,
				// reserve 20: 23 < 32, loaded becomes 11, the overflow 3 takes the reserve to 23.
				if (weaponStats[pressedIndex][1] + weaponStats[pressedIndex][4] < weaponStats[pressedIndex][2]
						+ weaponStats[pressedIndex][3]) {
					// Refill and move the overflow to the reserve
					weaponStats[pressedIndex][1] += weaponStats[pressedIndex][2];
					if (weaponStats[pressedIndex][1] > weaponStats[pressedIndex][2]) {
						// The sums are computed as int and stored back as byte, so every column
						// must stay within byte range.
						weaponStats[pressedIndex][4] += (byte) (weaponStats[pressedIndex][1] - weaponStats[pressedIndex][2]);
						weaponStats[pressedIndex][1] = weaponStats[pressedIndex][2];
					}
					if (weaponStats[pressedIndex][4] > weaponStats[pressedIndex][3]) {
						weaponStats[pressedIndex][4] = weaponStats[pressedIndex][3];
					}
					// weaponRounds mirrors the total rounds of the selected row and must be updated
					// whenever that row changes.
					if (weaponIndex == pressedIndex) {
						weaponRounds = (short) (weaponStats[weaponIndex][1] + weaponStats[weaponIndex][4]);
					}

					used = true;
				}
			}
			break;

		case 2:
			if (playerHealth < 100) {
				playerHealth += 50;
				if (playerHealth > 100) {
					playerHealth = 100;
				}

				used = true;
			}
			break;

		case 3:
		case 4: {
			byte pressedIndex = (byte) (itemType - 2);

			// unlockedWeapons -1 means not yet obtained. Switching to the new row via weaponState 2
			// happens only when it ranks above the current one.
			if (unlockedWeapons[pressedIndex] == -1 && weaponState == 0) {
				if (weaponIndex < pressedIndex) {
					weaponState = 2;
					pendingWeapon = pressedIndex;
				}
				// Mark as obtained
				unlockedWeapons[pressedIndex] = 1;
				used = true;
			}

			// Apply the matching refill effect recursively
			objectTypes[pathIndex] = (byte) (itemType - 3);
			if (!applyPickup(pathIndex)) {
				objectTypes[pathIndex] = itemType;
			}
			break;
		}

		case 5: {
			byte pressedIndex = (byte) (itemType - 2);

			if (weaponState == 0) {
				if (unlockedWeapons[pressedIndex] == -1) {
					if (weaponIndex < pressedIndex) {
						weaponState = 2;
						pendingWeapon = pressedIndex;
					}
					// Mark as obtained
					unlockedWeapons[pressedIndex] = 1;
					used = true;
				}

				if (weaponStats[pressedIndex][1] + weaponStats[pressedIndex][4] < weaponStats[pressedIndex][2]
						+ weaponStats[pressedIndex][3]) {
					// Refill and move the overflow to the reserve
					weaponStats[pressedIndex][1] += weaponStats[pressedIndex][2];
					if (weaponStats[pressedIndex][1] > weaponStats[pressedIndex][2]) {
						weaponStats[pressedIndex][4] += (byte) (weaponStats[pressedIndex][1] - weaponStats[pressedIndex][2]);
						weaponStats[pressedIndex][1] = weaponStats[pressedIndex][2];
					}
					if (weaponStats[pressedIndex][4] > weaponStats[pressedIndex][3]) {
						weaponStats[pressedIndex][4] = weaponStats[pressedIndex][3];
					}
					if (weaponIndex == pressedIndex) {
						weaponRounds = (short) (weaponStats[weaponIndex][1] + weaponStats[weaponIndex][4]);
					}

					used = true;
				}
			}
			break;
		}

		// With timerMode -1 the bonus goes to clockMillis. Otherwise it extends the deadline,
		// which is capped at now while timerMode is 0.
		case 16:
			// Add time
			if (timerMode == -1) {
				clockMillis += timeBonus;
				timeLimit += timeBonus;
			} else {
				deadlineMillis += timeBonus;
				timeLimit += timeBonus;
				if (timerMode == 0 && deadlineMillis > System.currentTimeMillis()) {
					deadlineMillis = System.currentTimeMillis();
				}
			}
			used = true;
			break;

		case 17:
			switch (stageNumber) {
			case 2:
				if (timeLimit == 1) {
					tileTypes[81] = -3;
					doorLocks[cellSlots[49]] = 5;
					timeLimit = 0;
					break;
				}
				timeLimit = 2;
				break;
			case 8:
				doorLocks[cellSlots[477]] = 1;
				break;
			default:
				break;
			}

			used = true;
			break;

		default:
			break;
		}

		// Consuming needs tile type -3. If the tile key is in doorCache, the tile becomes -15 and
		// the stored actor gets a 120 death timer; otherwise the tile becomes -1. Setting objectTypes
		// to -1 stops a second pickup.
		if (used && objectTypes[pathIndex] != -1 && tileTypes[objectCells[pathIndex]] == -3) {
			stagePickups++;
			totalPickups++;

			// Empty the old type
			objectTypes[pathIndex] = -1;

			Short cellKey = new Short(objectCells[pathIndex]);

			if (doorCache.containsKey(cellKey)) {
				tileTypes[objectCells[pathIndex]] = -15;

				cellSlots[objectCells[pathIndex]] = (Short) doorCache.remove(cellKey);

				doorOpenings[cellSlots[objectCells[pathIndex]]] = 1;
				doorStates[cellSlots[objectCells[pathIndex]]] = 2;
				doorTimers[cellSlots[objectCells[pathIndex]]] = 120;
			} else {
				tileTypes[objectCells[pathIndex]] = -1;
			}
		}

		return used;
	}

	private void updateAttack(long t, int actor) {

		int changes = 0;

		// Act only once actorStats column 3 times 100 has passed since the last reset. Example:
		// column 3 = 5 means 500 after actorStepTimes.
		if (actorStepTimes[actor] + actorStats[actor][3] * 100 < t) {
			if (objectTypes[actorIndexes[actor]] != 0 && objectTypes[actorIndexes[actor]] != 2) {
				if (objectTypes[actorIndexes[actor]] == 1) {
					// If column 7 no longer matches playerCell, drop back to the saved level and
					// restart the timer.
					if (actorStats[actor][7] != playerCell) {
						// Undo changes
						actorModes[actor] = (byte) actorStats[actor][8];
						actorStats[actor][8] = -1;

						if (actorStats[actor][13] == 1) {
							actorStats[actor][13] = -1;
						}

						// Reset the timer
						actorStepTimes[actor] = t;
						actorStats[actor][9] = 0;
						actorStats[actor][7] = -1;
					} else {
						actorStats[actor][9]++;

						if (actorModes[actor] == 0) {
							if (actorStats[actor][9] == 3) {
								actorModes[actor] = 1;
							}
						} else if (actorModes[actor] == 1) {
							if (actorStats[actor][9] == 4) {
								// Do damage to player
								if (animState <= -1) {
									applyDamage(actorStats[actor][1]);
								}
								actorModes[actor]++;
							} else {
								changes = 1;
							}
						} else if (actorModes[actor] == 2) {
							actorModes[actor] = 1;
						}
					}
				} else if (objectTypes[actorIndexes[actor]] == 3) {
					actorStats[actor][9]++;

					// Higher actorModes are saved in column 8 before dropping to 0, so the reset below
					// can restore them.
					if (actorModes[actor] > 1) {
						actorStats[actor][8] = actorModes[actor];
						actorModes[actor] = 0;
					} else if (actorModes[actor] == 0) {
						if (actorStats[actor][9] > 10) {
							actorModes[actor] = 1;

							// Find empty spot
							for (byte i = 0; i < 120; i++) {
								if (enemyData[i] == null) {
									setSpriteAttributes(i, objectPositions[0][actorIndexes[actor]],
											objectPositions[1][actorIndexes[actor]], playerX, playerY, actor, (byte) 0, 0);
									break;
								}
							}
						}
					} else if (actorStats[actor][9] > 15) {
						changes = 1;
					}
				}
			} else {
				actorStats[actor][9]++;

				if (actorModes[actor] > 3) {
					actorStats[actor][8] = actorModes[actor];
					actorModes[actor] = 0;
				} else if (actorModes[actor] == 0) {
					if (actorStats[actor][9] > 10) {
						actorModes[actor] = 1;

						// Find empty spot
						for (byte i = 0; i < 120; i++) {
							if (enemyData[i] == null) {
								setSpriteAttributes(i, objectPositions[0][actorIndexes[actor]],
										objectPositions[1][actorIndexes[actor]], playerX, playerY, actor, (byte) 0, 0);
								break;
							}
						}
					}
				} else if (actorModes[actor] < 3 && actorStats[actor][9] >= 11) {
					actorModes[actor]++;
					if (actorModes[actor] > 3) {
						actorModes[actor] = 3;
					}
				} else if (actorModes[actor] == 3) {
					changes = 1;
				}
			}
		}

		if (changes != 0) {

			// Reset the timer
			actorStepTimes[actor] = t;
			actorStats[actor][9] = 0;

			// This holds only when column 13 is 1 and column 11 lies in 64..96. Then the level
			// restarts at 0 and the saved level in column 8 is kept. Otherwise the saved level is
			// restored and column 8 is cleared to -1.
			if (actorStats[actor][13] == 1 && actorStats[actor][11] >= 64 && actorStats[actor][11] <= 96) {
				actorModes[actor] = 0;
			} else {
				actorModes[actor] = (byte) actorStats[actor][8];

				actorStats[actor][8] = -1;

				if (actorStats[actor][13] == 1) {
					actorStats[actor][13] = -1;
				}
			}
		}
	}

	/**
	 * Marks every actor with column 15; in game mode 5 it also flags code-13 entries among the
	 * first objectCount.
	 */
	private void killAllActors() {
		// Kill all actors
		for (int i = 0; i < actorCount; i++) {
			actorStats[i][15] = 1;
		}

		if (stageNumber == 5) {
			for (int i = 0; i < objectCount; i++) {
				if (objectTypes[i] == 13) {
					elementData[i][2] = 1;
				}
			}

			pageIndex = 8;
			resetFrameBuffers();
			objectivesLeft = -1;
		}
	}

	/**
	 * Hits only the first in-range target whose span, widened by column 5 on each side, covers the
	 * screen centre. The scan stops at the first negative entry in objectDrawOrder. Any exception ends
	 * the scan without a hit.
	 */
	private void checkHits() {
		// Check what the current weapon hits

		int centerX = screenWidth >> 1;

		boolean inRange = false;

		try {

			for (int i = 0; i < objectDrawOrder.length; i++) {
				if (objectDrawOrder[i] < 0) {
					// End of the visible list
					break;
				}

				int target = -1;

				target = cellSlots[objectCells[objectDrawOrder[i]]];
				if (target <= -1) {
					continue;
				}
				// Left edge is centre minus half width. Example: centre 50, width 20 gives 40;
				// with widening 3, a hit needs 37 < centerX < 73.
				int left = elementData[objectDrawOrder[i]][0] - (elementData[objectDrawOrder[i]][1] >> 1);

				// Only targets within weapon range
				if (objectDepths[objectDrawOrder[i]] <= weaponStats[weaponIndex][6] << 3) {

					if (tileTypes[objectCells[objectDrawOrder[i]]] == -20 && actorModes[cellSlots[objectCells[objectDrawOrder[i]]]] < 20) {
						inRange = true;
					} else if (tileTypes[objectCells[objectDrawOrder[i]]] == -30) {
						inRange = true;
					} else if (stageNumber == 5 && tileTypes[objectCells[objectDrawOrder[i]]] == -3
							&& objectTypes[objectDrawOrder[i]] == 13) {
						inRange = true;
					}
				}

				if (inRange && left - weaponStats[weaponIndex][5] < centerX
						&& left + elementData[objectDrawOrder[i]][1] + weaponStats[weaponIndex][5] > centerX) {

					switch (tileTypes[objectCells[objectDrawOrder[i]]]) {
					case -30:
						// Column 2 set to 1 marks the entry destroyed, and later hits are ignored.
						if (npcStates[target][2] == 0) {
							npcStates[target][0] -= weaponStats[weaponIndex][0];
							npcStates[target][1] = 1;

							// Destroyed
							if (npcStates[target][0] <= 0) {
								npcStates[target][2] = 1;
							}
						}
						break;

					case -20:
						actorStats[target][0] -= weaponStats[weaponIndex][0];

						if (actorStats[target][0] > 0) {
							// Show hit effect
							actorStats[target][6] = 1;
						} else {
							actorStats[target][15] = 1;
						}
						break;

					case -3:
						elementData[objectDrawOrder[i]][2] = 1;
						break;
					}

					// Only the first target in range is hit
					return;

				}

				// Clear the flag so one target's range check does not carry over to the next.
				inRange = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void startWave() {
		if (shakeTimer <= 0) {
			shakeOffsetY = 3;

			shakeRight = true;

			radarState = -1;
			flashColor = 0;

			// Set up the shake
			shakeTimer = 14;
		}
	}

	private void fireRound(boolean invert) {
		// Use one round of the current weapon

		if (weaponIndex > 0) {
			weaponStats[weaponIndex][1]--;
			weaponRounds--;

			// On an empty clip, load the smaller of clip size and reserve. Example: clip 8,
			// reserve 5 gives 5 loaded and 0 left. Row 0 never spends rounds.
			if (weaponStats[weaponIndex][1] == 0) {

				byte recharge = (byte) (weaponStats[weaponIndex][2] <= weaponStats[weaponIndex][4]
						? weaponStats[weaponIndex][2]
						: weaponStats[weaponIndex][4]);

				// Reload from the reserve
				weaponStats[weaponIndex][1] = recharge;

				weaponStats[weaponIndex][4] -= recharge;

			}
		}

		// Check hits
		if (invert) {
			checkHits();
		}
	}

	/**
	 * The first two keys must match cheatBuffer[0..1]. Then comes a digit 0 or 9, any digit, and
	 * star. A key that does not continue the sequence resets it and falls through to normal input.
	 */
	// Stops the stage clock before a forced stage change.
	private void resetTiming() {
		timerMode = -1;
	}

	private void handleGameKey(int keyCode) {
		if (cheatIndex < 2) {
			if (keyCode == cheatBuffer[cheatIndex]) {
				// Go to next step
				cheatIndex++;
				return;
			}
			cheatIndex = 0;
		} else {
			// && binds tighter than ||, so each step check pairs with its own key test.
			if (cheatIndex == 2 && (keyCode == KEY_NUM0 || keyCode == KEY_NUM9) || cheatIndex == 3 && keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
				// Write the code digit
				cheatBuffer[cheatIndex] = (byte) keyCode;
				cheatIndex++;
			} else {
				// At step 4 any key ends the sequence, and both paths clear the stored digits to
				// -1.
				if (cheatIndex == 4) {
					if (keyCode == KEY_STAR) {
						// Key codes for 0-9 are 48-57, so digits 9 and 4 give 94. Values below 11
						// pick level value minus 1.
						int cheatValue = (cheatBuffer[2] - KEY_NUM0) * 10 + (cheatBuffer[3] - KEY_NUM0);
						// Level selected
						if (cheatValue < 11) {
							pendingStage = (byte) (cheatValue - 1);

							resetTiming();

							nextScreen = -9;
							redrawFlag = 1;
							slidePhase = 7;
							resetShake();
						} else {

							switch (cheatValue) {
							case 90:
							case 94:
							case 98:
								// Refill a weapon
								if (firstPersonMode == 1 && weaponState == 0) {
									// The shift binds after the subtraction: 90, 94, 98 give 0, 1,
									// 2, so rows 1, 2, 3.
									int pressedIndex = (cheatValue - 90 >> 2) + 1;
									weaponStats[pressedIndex][1] = weaponStats[pressedIndex][2];
									weaponStats[pressedIndex][4] = weaponStats[pressedIndex][3];
									if (pressedIndex == weaponIndex) {
										weaponRounds = (short) (weaponStats[pressedIndex][1] + weaponStats[pressedIndex][4]);
									}
								}
								break;

							case 91:
								onMenuAction(2);
								break;

							case 92:
								onMenuAction(3);
								break;

							case 93:
								killAllActors();
								break;

							case 95:
							case 96:
							case 97:
								if (firstPersonMode == 1) {
									// Unlock a weapon
									cheatValue -= 94;
									unlockedWeapons[cheatValue] = 1;
								}
								break;

							case 99:
								playerHealth = 100;
								break;

							default:
								break;
							}
						}
					}

					// Restart the cheat
					cheatIndex = 0;
					cheatBuffer[2] = -1;
					cheatBuffer[3] = -1;
					return;
				}

				// Invalid input, restart the cheat
				cheatIndex = 0;
				cheatBuffer[2] = -1;
				cheatBuffer[3] = -1;
			}
		}

		if (cheatIndex == 0) {
			if (firstPersonMode == 0) {
				switch (keyCode) {
				case -62:
				case KEY_NUM6:
					// Move right
					horizontalInput = 1;
					moveSpeed = 30;
					break;
				case -61:
				case KEY_NUM4:
					// Move left
					horizontalInput = -1;
					moveSpeed = 30;
					break;
				case -60:
				case KEY_NUM8:
					// Move down
					verticalInput = -1;
					turnSpeed = 15;
					break;
				case -59:
				case KEY_NUM2:
					// Move up
					verticalInput = 1;
					turnSpeed = 15;
					break;
				case -4:
					panelAnimating = true;
					panelPhase = 1;
					redrawFlag = 1;
					timeLimit = -timeLimit;
					visibleRows = 2;

					totalRows = 64;
					break;
				case -1:
					nextScreen = -6;
					redrawFlag = 1;
					slidePhase = 7;
					slideOffset = 66;
					break;
				default:
					break;
				}
			} else {
				switch (keyCode) {
				case -62:
				case KEY_NUM6:
					horizontalInput = 1;
					break;
				case -61:
				case KEY_NUM4:
					horizontalInput = -1;
					break;
				case -60:
				case KEY_NUM8:
					verticalInput = -1;
					break;
				case -59:
				case KEY_NUM2:
					verticalInput = 1;
					break;
				case -26:
				case KEY_NUM5:
					// Fire, if not on cooldown and ammo is left
					if (weaponState == 0) {
						long now = System.currentTimeMillis();
						boolean enable = true;
						// Fire at most once per 800 ms and only with rounds left; lastShotTime moves
						// only on an accepted shot.
						if (lastShotTime + 800L < now) {
							if (weaponRounds <= 0) {
								enable = false;
							}
							if (enable) {
								lastShotTime = now;
								weaponState = 1;
							}
						}
					}
					break;
				case -4:
					if (popupState <= 0 && weaponState == 0 && shakeTimer == 0) {
						panelAnimating = true;
						panelPhase = 1;
						redrawFlag = 1;
						visibleRows = 2;
						totalRows = 36;
						if (timerMode == 1) {
							timeLimit = -timeLimit;
							break;
						}
						timerMode = -1;
					}
					break;
				case -1:
					resetShake();

					// Reset the held keys
					strafeInput = 0;
					verticalInput = 0;
					horizontalInput = 0;

					nextScreen = -6;
					redrawFlag = 1;
					slidePhase = 7;
					slideOffset = 66;
					break;
				case KEY_NUM1:
					// Turn left
					strafeInput = 1;
					break;
				case KEY_NUM3:
					// Turn right
					strafeInput = -1;
					break;
				case KEY_NUM7:
					if (weaponState == 0) {
						weaponState = 2;
					}
					break;
				default:
					break;
				}

				// 49..51 also covers KEY_NUM2, so it restarts moveSpeed, while side keys restart
				// turnSpeed.
				if (keyCode >= KEY_NUM1 && keyCode <= KEY_NUM3 || keyCode == KEY_NUM8 || keyCode == -59 || keyCode == -60) {
					moveSpeed = 30;
				} else if (keyCode == KEY_NUM4 || keyCode == KEY_NUM6 || keyCode == -61 || keyCode == -62) {
					turnSpeed = 15;
				}
			}
		}
	}

	private void handleMenuKey(int keyCode) {
		boolean triggered = false;
		boolean refresh = true;

		if (menuScreen == -3) {
			if (keyCode == -1 || keyCode == -26 || keyCode == KEY_NUM5) {
				if (stageNumber == 11) {
					deleteSavedLevels();

					menuCursor = 1;
					nextScreen = -14;
					slidePhase = 7;
					slideOffset = 66;
					redrawFlag = 1;
				} else if (stageResult == 1) {
					nextScreen = -9;
					slidePhase = 7;
					redrawFlag = 1;
				} else {
					nextScreen = -10;
					triggered = true;
				}
			}
		}
		// Settings
		else if (menuScreen == -4) {
			switch (keyCode) {

			case -60:
			case -59:
			case KEY_NUM2:
			case KEY_NUM8:
				// Toggle the option
				menuCursor = (byte) (1 - menuCursor);
				break;

			case -26:
			case -1:
			case KEY_NUM5:
				nextScreen = -11;
				slidePhase = 7;
				redrawFlag = 1;
				break;

			default:
				break;
			}
		}
		// Main
		else {

			switch (keyCode) {

			case -60:
			case KEY_NUM8:
				if (menuScreen == -1) {
					// Wraps over 0..4; adding 4 mod 5 steps back without going negative, so 0
					// becomes 4.
					menuCursor = (byte) ((menuCursor + 1) % 5);
					break;
				}
				refresh = false;
				break;

			case -59:
			case KEY_NUM2:
				if (menuScreen == -1) {
					menuCursor = (byte) ((menuCursor + 4) % 5);
					break;
				}
				refresh = false;
				break;

			case -26:
			case -1:
			case KEY_NUM5:
				if (menuScreen != 3 && menuScreen != 2) {
					switch (menuCursor) {
					case 0:
					case 1:
						nextScreen = -7;
						break;
					case 2:
					case 3:
						nextScreen = -16;
						break;
					case 4:
						nextScreen = -13;
						break;
					default:
						break;
					}
					slidePhase = 7;
					break;
				}
				nextScreen = -8;
				slidePhase = 7;
				redrawFlag = 1;
				break;

			default:
				refresh = false;
				break;
			}
		}

		if (triggered) {
			fadeLevel = 0;
			fadeDirection = 1;
		}

		if (refresh) {
			// Render directly, without waiting for the queue
			repaint();
			serviceRepaints();
		}
	}

	private void handlePageKey(int keyCode) {
		if (popupState == 1) {
			switch (keyCode) {

			case -60:
			case KEY_NUM8:
				// Scroll down
				if (scrollLine < textPages[pageIndex].length - visibleRows) {
					scrollLine++;
				}
				break;

			case -59:
			case KEY_NUM2:
				// Scroll up
				if (scrollLine > 0) {
					scrollLine--;
				}
				break;

			case -26:
			case -1:
			case KEY_NUM5:
				if (tileTypes[playerCell] == -30) {
					switch (stageNumber) {
					case 0:
						switch (objectTypes[npcObjectIds[cellSlots[playerCell]]]) {
						case 11:
							doorLocks[cellSlots[653]] = 2;
							radarState = 1;
							timeLimit = -1;
							if (npcStates[cellSlots[playerCell]][4] == 1) {
								npcStates[cellSlots[playerCell]][4]++;
							}
							break;
						case 12:
							tileTypes[510] = -3;
							doorStates[cellSlots[507]] = 3;
							doorLocks[cellSlots[507]] = 4;
							timeLimit = 0;
							if (npcStates[cellSlots[playerCell]][4] == 3) {
								npcStates[cellSlots[playerCell]][4]++;
							}
							break;
						default:
							break;
						}
						break;
					case 2:
						if (timeLimit > 1) {
							tileTypes[81] = -3;
							doorLocks[cellSlots[49]] = 5;
							timeLimit = 0;
						} else {
							timeLimit = 1;
						}
						doorLocks[cellSlots[507]] = 2;
						break;
					case 4:
						tileTypes[81] = -3;
						doorLocks[cellSlots[49]] = 6;
						break;
					default:
						break;
					}
				} else if (stageNumber == 3 && animState < -1 || stageNumber == 5 && objectivesLeft <= 0) {
					timerMode = 1;
					deadlineMillis = System.currentTimeMillis() + timeLimit;
					tileTypes[819] = -3;
					doorLocks[cellSlots[851]] = 6;
				}

				popupState = 3;
				textPages[0] = null;
				break;

			default:
				break;
			}
		} else if (popupState == 4) {
			// Show the rest of the text at once
			synchronized (this) {
				if (keyCode == -1 || keyCode == -26 || keyCode == KEY_NUM5) {
					for (int i = bufferRow; i < textPages[pageIndex].length; i++) {
						for (int j = bufferColumn; j < textPages[pageIndex][i].length; j++) {
							textPages[0][i][j] = textPages[pageIndex][i][j];
						}
						bufferColumn = 0;
					}
					bufferColumn = 0;
					bufferRow = 0;
					// With fewer than 4 visible rows start at the top, otherwise show the last 4
					// lines.
					scrollLine = (byte) (visibleRows < 4 ? 0 : textPages[pageIndex].length - 4);
					popupState = 1;
				}
			}
		}
	}

	public void keyPressed(int keyCode) {
		// Keys are ignored while a screen change is pending. Priority goes to the text page, then
		// reloading, then game input.
		if (loadingState == 0 && nextScreen == -1 && menuScreen != -2) {
			if (screenMode == 1) {
				if (popupState > 0) {
					handlePageKey(keyCode);
				} else if (panelAnimating) {
					if (panelPhase == 2) {
						panelPhase = -1;
					}
				} else if (animState <= -1) {
					handleGameKey(keyCode);
				}
			} else if (screenMode == 0) {
				handleMenuKey(keyCode);
			}
		}
	}

	public void keyRepeated(int keyCode) {
		// Holding fire repeats it
		if (screenMode == 1 && weaponState == 0 && (keyCode == KEY_NUM5 || keyCode == -26)) {
			keyPressed(keyCode);
		}
	}

	public void keyReleased(int keyCode) {

		if (screenMode == 1) {
			if (firstPersonMode == 1) {
				switch (keyCode) {
				case -62:
				case -61:
				case KEY_NUM4:
				case KEY_NUM6:
					horizontalInput = 0;
					break;
				case -60:
				case -59:
				case KEY_NUM2:
				case KEY_NUM8:
					verticalInput = 0;
					// moveSpeed clears only when neither a vertical nor a turn key is still held.
					if (strafeInput == 0) {
						moveSpeed = 0;
					}
					break;
				case KEY_NUM1:
				case KEY_NUM3:
					strafeInput = 0;
					if (verticalInput == 0) {
						moveSpeed = 0;
					}
					break;
				default:
					break;
				}

				if (keyCode == KEY_NUM4 || keyCode == KEY_NUM6 || keyCode == -61 || keyCode == -62) {
					turnSpeed = 0;
				}
			} else {
				switch (keyCode) {
				case -62:
				case -61:
				case KEY_NUM4:
				case KEY_NUM6:
					moveSpeed = 0;
					horizontalInput = 0;
					bounceParticles();
					break;
				case -60:
				case -59:
				case KEY_NUM2:
				case KEY_NUM8:
					turnSpeed = 0;
					verticalInput = 0;
					bounceParticles();
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Centres a 9 by 7 tile view on tileIndex, clamps it inside the map, and stores its top-left
	 * corner as a linear index. A map narrower than 9 or shorter than 7 yields a negative corner.
	 * Example: width 20, height 15, tile 45 gives tile (5,2), corner (1,0), result 1.
	 */
	private void clampCamera(int tileIndex) {
		// Visible area in tiles
		int visibleWidth = 9;
		int visibleHeight = 7;
		int centerX = visibleWidth >> 1;
		int centerY = visibleHeight >> 1;

		// Center the view on the tile
		int tileX = tileIndex % mapWidth;
		int tileY = tileIndex / mapWidth;

		int cameraX = tileX - centerX;
		int cameraY = tileY - centerY;
		// If over left border
		if (cameraX < 0) {
			cameraX = 0;
		} else if (cameraX + visibleWidth > mapWidth) {
			// If surpass right border
			cameraX = mapWidth - visibleWidth;
		}

		// If over top
		if (cameraY < 0) {
			cameraY = 0;
		} else if (cameraY + visibleHeight > mapHeight) {
			// If surpass bottom border
			cameraY = mapHeight - visibleHeight;
		}

		radarOrigin = (short) (cameraY * mapWidth + cameraX);
	}

	public boolean stepFade() {
		boolean stepped = false;
		// fadeLevel moves in steps of 2 and is clamped to 0..15: 0, 2, ..., 14, 16 clamps to 15.
		// fadeDirection drops to 0 at either end. The result is true only when a step was taken.
		if (fadeDirection == 1 && fadeLevel < 15) {
			fadeLevel += 2;
			if (fadeLevel >= 15) {
				fadeLevel = 15;
				fadeDirection = 0;
			}
			stepped = true;
		} else if (fadeDirection == -1 && fadeLevel > 0) {
			fadeLevel -= 2;
			if (fadeLevel <= 0) {
				fadeLevel = 0;
				fadeDirection = 0;
			}
			stepped = true;
		}
		return stepped;
	}

	public void updateState() {
		boolean hasSave = false;
		switch (nextScreen) {
		case -16:
			menuScreen = menuCursor;
			currentBorder = 0;
			if (menuCursor == 3) {
				cellHeight = 0;
				cellWidth = 0;
				shakeDirection = 0;
				redrawFlag = 1;
			}
			break;
		case -14:
			releaseLevel();
			clearLevelArrays();
			resetLevelState();
			releaseTimeText();
			releaseLevelStats();
			runStep(-1);
			currentBorder = 0;
			paused = false;
			stageNumber = 0;
			loadTextureMap();
			menuCursor = 0;
			nextScreen = -15;
			slidePhase = 0;
			fadeLevel = 0;
			fadeDirection = 1;
			// Row 0 takes its limits from screenWidth and row 1 from screenHeight, so the bars
			// start at the full screen.
			flashBounds[0][0] = 0;
			flashBounds[0][1] = screenWidth;
			flashBounds[0][2] = screenWidth;
			flashBounds[0][3] = 0;
			flashBounds[1][0] = 0;
			flashBounds[1][1] = 0;
			flashBounds[1][2] = screenHeight;
			flashBounds[1][3] = screenHeight;
			break;
		case -12:
			releaseTextureMap();
			try {
				// If the record store check throws, menuCursor keeps its previous value.
				menuCursor = (byte) (hasSavedLevels() ? 1 : 0);
				closeRecordStore();
			} catch (Exception e) {
			}
			menuScreen = -1;
			slidePhase = 6;
			currentBorder = 1;
			break;
		case -11:
			messageTexts = null;
			if (menuCursor == 0) {
				stageKills = 0;
				stagePickups = 0;
				stagePoints = 0;
				clockMillis = 0;
				// Replay from the checkpoint as Continue does; before the first save, as New game.
				releaseLevelStats();
				initLevelStats();
				if (loadSavedProgress()) {
					weaponIndex--;
				} else {
					radarState = -1;
					playerHealth = 100;
				}
				selectWeapon(true);
				runStep(0);
				currentBorder = 0;
				playState = 1;
				screenMode = 1;
				menuScreen = -1;
				nextScreen = -5;
			} else {
				releaseLevel();
				clearLevelArrays();
				resetLevelState();
				releaseTimeText();
				releaseLevelStats();
				runStep(-1);
				loadImages();
				currentBorder = 1;
				paused = false;
				menuScreen = -1;
				stageNumber = 0;
			}
			redrawFlag = 1;
			break;
		case -10:
			releaseLevel();
			clearLevelArrays();
			resetLevelState();
			releaseTimeText();
			resetLevelData();
			initMessages();
			slideOffset = 66;
			menuCursor = 0;
			menuScreen = -4;
			currentBorder = 1;
			break;
		case -9:
			// 11 in pendingStage means no pending stage.
			if (pendingStage != 11) {
				stageNumber = pendingStage;
				pendingStage = 11;
			}
			onMenuAction(0);
			currentBorder = 0;
			redrawFlag = 1;
			break;
		case -8:
			menuScreen = -1;
			currentBorder = 1;
			break;
		case -7: {
			releaseImages();
			int stepMode;
			if (menuCursor != 0 && (menuCursor != 1 || paused)) {
				stepMode = 1;
			} else {
				releaseLevelStats();
				initLevelStats();
				stepMode = 0;
				try {
					hasSave = hasSavedLevels();
					closeRecordStore();
				} catch (Exception e) {
				}
				if (menuCursor != 0 && (menuCursor != 1 || hasSave)) {
					loadSavedProgress();
					// Steps back one weapon, so that selectWeapon(true) below lands on the saved one again.
					weaponIndex--;
				} else {
					stageNumber = 0;
					radarState = -1;
					playerHealth = 100;
					deleteSavedLevels();
					totalKills = 0;
					totalPickups = 0;
					totalPoints = 0;
					playTimeMillis = 0L;
					stageKills = 0;
					stagePickups = 0;
					stagePoints = 0;
					clockMillis = 0;
				}
				selectWeapon(true);
			}
			runStep(stepMode);
			playState = 1;
			screenMode = 1;
			menuScreen = -5;
			paused = true;
			redrawFlag = 1;
			if (menuCursor == 1) {
				// these stages count down, the others count up
				switch (stageNumber) {
				case 1:
				case 3:
				case 5:
				case 10:
					// Count-down stages keep the remaining time in clockMillis, and count-up
					// stages keep the time already spent. The deadline is rebuilt from it, so the
					// clock resumes where it was.
					deadlineMillis = System.currentTimeMillis() + clockMillis;
					break;
				default:
					deadlineMillis = System.currentTimeMillis() - clockMillis;
					break;
				}
			}
			break;
		}
		case -6:
			// stageNumber 11 and above is past the last stage, so the ending is shown.
			if (stageNumber < 11) {
				runStep(-1);
				loadImages();
				menuScreen = -1;
				currentBorder = 1;
			} else {
				writeTimeDigits();
				menuScreen = -3;
				currentBorder = 2;
				redrawFlag = 1;
			}
			playState = 0;
			screenMode = 0;
			break;
		default:
			break;
		}
	}

	private void resetFrameBuffers() {
		scrollLine = 0;
		bufferRow = 0;
		bufferColumn = 0;
		redrawFlag = 1;
		popupState = 2;
		// textPages[0] is rebuilt with the source frame's shape and filled with -1, so the run
		// loop can copy it in one cell per tick. At most 4 rows show at once.
		totalRows = (byte) textPages[pageIndex].length;
		visibleRows = totalRows < 4 ? totalRows : 4;
		textPages[0] = null;
		textPages[0] = new byte[totalRows][];
		for (int i = 0; i < textPages[pageIndex].length; i++) {
			textPages[0][i] = new byte[textPages[pageIndex][i].length];
			for (int i2 = 0; i2 < textPages[pageIndex][i].length; i2++) {
				textPages[0][i][i2] = -1;
			}
		}
	}

	private void checkTextTriggers() {
		if (tileTypes[playerCell] == -30) {
			if (stageNumber == 7 && objectivesLeft == 1) {
				pageIndex = 12;
			} else {
				pageIndex = npcStates[cellSlots[playerCell]][4];
			}
			short targetCell = npcObjectIds[cellSlots[playerCell]];
			for (int a0 = 0; a0 < objectDrawOrder.length; a0++) {
				// A -1 entry ends the list in objectDrawOrder.
				if (objectDrawOrder[a0] == targetCell && popupState == 0) {
					resetFrameBuffers();
				} else if (objectDrawOrder[a0] == -1) {
					return;
				}
			}
		} else if (stageNumber == 3 && timerMode == -1) {
			if (playerCell >= 672 && playerCell <= 678 && animState == -1) {
				animState = 1;
			} else if (animState == 1) {
				// turn towards the target heading before showing the frames
				if (heading < 265) {
					heading += 5;
				} else if (heading > 275) {
					heading -= 5;
				} else {
					pageIndex = 6;
					short s1 = cellSlots[playerCell];
					animState = -2;
					resetFrameBuffers();
				}
			}
		}
	}

	private void advanceCellTimers() {
		for (int i = 0; i < npcTotal; i++) {
			if (npcStates[i][2] > 0) {
				npcStates[i][3]++;
				// State 1 advances only on every second tick of the counter, higher states on
				// every tick. Passing 3 calls onMenuAction(3) and stops the scan, so later cells
				// wait until the next tick.
				if (npcStates[i][2] == 1 && npcStates[i][3] % 2 == 0 || npcStates[i][2] > 1) {
					npcStates[i][2]++;
					if (npcStates[i][2] > 3) {
						npcStates[i][2] = 3;
						onMenuAction(3);
						return;
					}
				}
			}
		}
	}

	/**
	 * animatedFrame steps through animatedFrames[0][0] and wraps to 0.
	 */
	private void advanceAnimation() {
		animatedFrame++;
		if (animatedFrame == animatedFrames[0][0].length) {
			animatedFrame = 0;
		}
	}

	public void run() {
		int speedTicks = 0;
		long spritesLoaded = 0L;
		try {
			// The same run() serves two threads: loaderThread is a one-shot loader that runs
			// updateState() or the first sprite load and then ends, while the MIDlet's thread runs
			// the endless frame loop below.
			if (Thread.currentThread() == this.loaderThread) {
				// one-shot loader thread
				repaint();
				serviceRepaints();
				// loadingState is -1 when the loader starts, 1 while it works and 0 when it is
				// done; until it is 0 the frame loop only repaints.
				if (loadingState > 0) {
					Thread.sleep(loadingState);
				}
				loadingState = 1;
				loadProgress[1] = 0;
				if (splashImage != null) {
					spritesLoaded = 1L;
					splashImage = null;
					loadSprites();
				} else {
					updateState();
					Thread.sleep(200L);
				}
				loadingState = 0;
				if (spritesLoaded == 1L) {
					repaint();
					serviceRepaints();
					Thread.sleep(3000L);
					nextScreen = -12;
					updateState();
				}
				// Clearing loaderThread lets the frame loop start the next loader.
				this.loaderThread = null;
				return;
			}
			if (Thread.currentThread() == TitaniumMIDlet.getInstance().thread) {
				while (true) {
					if (loadingState != 0) {
						repaint();
						serviceRepaints();
						Thread.sleep(50L);
						continue;
					}
					int redraw = -1;
					int idle = 1;
					if (nextScreen <= -5 || slidePhase != 0) {
						redraw = 1;
						idle = 0;
						if (fadeDirection == 0 && slidePhase == 0) {
							if (nextScreen != -5 && nextScreen > -19) {
								switch (nextScreen) {
								case -11:
								case -9:
								case -7:
									if (this.loaderThread == null) {
										redrawFlag = 1;
										loadingState = -1;
										this.loaderThread = new Thread(this);
										this.loaderThread.start();
									}
									break;
								case -6:
									if (this.loaderThread == null) {
										if (stageNumber != 11) {
											redrawFlag = 1;
											loadingState = -1;
											this.loaderThread = new Thread(this);
											this.loaderThread.start();
										} else {
											updateState();
										}
									}
									break;
								default:
									updateState();
									break;
								}
								// Screens -12, -10 and -15 fade out from fadeLevel 14; every
								// other screen slides in through slidePhase 6.
								if (nextScreen != -12 && nextScreen != -10 && nextScreen != -15 || fadeDirection != 0) {
									if (nextScreen != -15) {
										slidePhase = 6;
									}
								} else {
									fadeDirection = -1;
									fadeLevel = 14;
									// -15 goes on through -19 (repaint, load, wait 2 s, fade in)
									// and then -20 (fade out, enter menuScreen 3).
									if (nextScreen == -15) {
										menuScreen = -2;
										nextScreen = -19;
									}
								}
								// While a loader thread runs, nextScreen is left alone because the
								// loader's updateState() switches on it.
								if (this.loaderThread == null && nextScreen != -12 && nextScreen != -15 && nextScreen != -19) {
									nextScreen = -5;
								}
							} else if (nextScreen == -12) {
								nextScreen = -5;
							} else if (nextScreen == -19) {
								repaint();
								serviceRepaints();
								loadImages();
								Thread.sleep(2000L);
								fadeDirection = 1;
								fadeLevel = 0;
								nextScreen = -20;
							} else if (nextScreen == -20) {
								fadeDirection = -1;
								fadeLevel = 14;
								releaseTextureMap();
								cellHeight = 0;
								cellWidth = 0;
								shakeDirection = 0;
								redrawFlag = 1;
								menuScreen = 3;
								slidePhase = 6;
								nextScreen = -5;
							} else {
								if (nextScreen == -8) {
									menuScreen = -1;
								}
								nextScreen = -1;
							}
						} else if (fadeDirection != 0) {
							if (stepFade()) {
								fadeShown = true;
							}
						} else if (slidePhase != 0) {
							fadeShown = false;
							if (slidePhase == 6) {
								if (slidePanel(true)) {
									nextScreen = -1;
									redrawFlag = 0;
									// When the slide-in ends in stage 1 or 10 with no timer
									// running, the count-down starts from timeLimit.
									if (playState == 1 && (stageNumber == 1 || stageNumber == 10) && timerMode == -1) {
										timerMode = 1;
										deadlineMillis = System.currentTimeMillis() + timeLimit;
									}
								}
							} else if (slidePhase == 7 && slidePanel(false) && menuCursor == 4) {
								repaint();
								serviceRepaints();
								releaseLevel();
								clearLevelArrays();
								resetLevelState();
								releaseImages();
								TitaniumMIDlet.instance.exitApp();
								return;
							}
						}
					}
					// popupState 2 opens the banner, 4 copies the frame into it, and 3 closes it.
					if (popupState > 0) {
						switch (popupState) {
						case 2:
							slidePanel(true);
							break;
						case 3:
							if (slidePanel(false)) {
								redrawFlag = 0;
								switch (stageNumber) {
								case 7:
									// In stage 7 an entry marked 1 is used once; the last key
									// calls onMenuAction(2).
									if (npcStates[cellSlots[playerCell]][5] == 1) {
										npcStates[cellSlots[playerCell]][5] = -1;
										npcStates[cellSlots[playerCell]][4] = 11;
										if (objectivesLeft > 0) {
											objectivesLeft--;
											if (objectivesLeft == 0) {
												onMenuAction(2);
											}
										}
									}
									break;
								case 9:
									onMenuAction(2);
									break;
								default:
									break;
								}
							}
							break;
						case 4:
							// copy the source frame into the visible buffer one cell per tick
							if (bufferRow < textPages[0].length) {
								synchronized (this) {
									textPages[0][bufferRow][bufferColumn] = textPages[pageIndex][bufferRow][bufferColumn];
									bufferColumn++;
									if (bufferColumn == textPages[0][bufferRow].length) {
										bufferColumn = 0;
										bufferRow++;
										// Rows past the visible window scroll the page: 6 rows
										// with visibleRows 4 end with scrollLine 2.
										if (bufferRow >= visibleRows && bufferRow < textPages[0].length) {
											scrollLine++;
										}
									}
									idle = 0;
									// This break leaves the switch, so popupState becomes 1 only
									// once every row has been copied.
									break;
								}
							}
							popupState = 1;
							break;
						default:
							break;
						}
						redraw = 1;
					}
					if (playState == 1) {
						if (firstPersonMode == 1) {
							if (redrawFlag == 0) {
								hasVisible = false;
								updateEntities();
								advanceCellTimers();
								boolean viewChanged;
								if (animState == 1) {
									viewChanged = true;
								} else {
									viewChanged = updatePlayer();
								}
								if (viewChanged) {
									idle = 0;
									allocateBuffers();
									castRays();
									renderWalls();
								}
								for (int u = 0; u < objectCount; u++) {
									if (elementData[u][2] == 1) {
										elementData[u][2] = 0;
										if (stageNumber == 5) {
											objectTypes[u] = 15;
											objectivesLeft--;
										}
									}
									// Per-actor entries start each frame at -1.
									objectDrawOrder[u] = -1;
									objectDepths[u] = -1;
									objectHeights[u] = -1;
								}
								if (animatedFrame >= 0) {
									advanceAnimation();
								}
								updateVisible();
								for (int u = 0; u < 120; u++) {
									enemyIndex[u] = -1;
								}
								projectSprites();
								if (viewChanged) {
									checkTextTriggers();
								}
								redraw = 1;
							}
						} else if (redrawFlag == 0) {
							// Every 12 s enemyLimit grows by 12, capped at 120.
							if (System.currentTimeMillis() - lastTime > 12000L) {
								lastTime = System.currentTimeMillis();
								enemyLimit += 12;
								if (enemyLimit > 120) {
									enemyLimit = 120;
								}
							}
							switch (verticalInput) {
							case -1:
								// The vertical position wraps around weaponOffsetY: with weaponOffsetY
								// at 360, 5 minus 20 gives 345.
								playerY -= turnSpeed;
								if (playerY < 0) {
									playerY += weaponOffsetY;
								}
								break;
							case 1:
								playerY += turnSpeed;
								if (playerY > weaponOffsetY) {
									playerY -= weaponOffsetY;
								}
								break;
							default:
								break;
							}
							switch (horizontalInput) {
							case -1:
								// facing tilts between 0 and 2 while moving and returns to 1 with
								// no input. playerX jumps to the other end rather than wrapping by
								// the overshoot.
								facing--;
								if (facing < 0) {
									facing = 0;
								}
								playerX -= moveSpeed;
								if (playerX < 0) {
									playerX = weaponOffsetX;
								}
								break;
							case 0:
								facing = 1;
								break;
							case 1:
								facing++;
								if (facing > 2) {
									facing = 2;
								}
								playerX += moveSpeed;
								if (playerX > weaponOffsetX) {
									playerX = 0;
								}
								break;
							default:
								break;
							}
							updateVisibleEntities();
							updateParticles(dotPositions);
							redraw = 1;
						}
						if (flashTimer > 0) {
							// flashTimer is the alpha of a red overlay and drops by 20 per tick;
							// -1 marks it finished. The shake below only runs when no flash is
							// active.
							flashColor = 0xff0000 | flashTimer << 24;
							flashTimer -= 20;
							if (flashTimer <= 0) {
								flashTimer = -1;
							}
							redraw = 1;
						} else if (shakeTimer > 0) {
							// shakeOffsetY flips between v and 4 - v, so after resetShake it
							// alternates -1 and 5. shakeOffsetX swings by 2 between -4 and 4.
							shakeOffsetY = (byte) (4 - shakeOffsetY);
							if (shakeRight) {
								shakeOffsetX += 2;
								if (shakeOffsetX == 4) {
									shakeRight = false;
								}
							} else {
								shakeOffsetX -= 2;
								if (shakeOffsetX == -4) {
									shakeRight = true;
								}
							}
							spriteShakeY = shakeOffsetY;
							redraw = 1;
						}
						if (shakeTimer > 0) {
							shakeTimer--;
							if (shakeTimer == 0) {
								resetShake();
								if (radarState == -1) {
									radarState = 1;
								} else if (radarState != 1) {
									radarState = -1;
								}
							}
						}
						shakeDirection = (byte) (1 - shakeDirection);
					} else if (playState == 2) {
						idle = 0;
						// Alpha grows by 14 per tick up to 255. Once the top byte is 0xFF, the int
						// equals -16777216 and onMenuAction(1) is called.
						int alpha = (flashColor >> 24 & 0xff) + 14;
						int rgb = stageResult == 1 ? 0 : 16711680;
						if (alpha > 255) {
							alpha = 255;
						}
						flashColor = rgb | alpha << 24;
						// inset follows the side panel: slideOffset at 66 gives 0.
						int inset = 66 - slideOffset;
						if (flashBounds[1][0] + 3 < 24) {
							flashBounds[1][0] = inset - 3;
							flashBounds[1][1] = inset - 3;
						}
						flashBounds[1][2] = screenHeight - inset;
						flashBounds[1][3] = screenHeight - inset;
						if ((flashColor & ~0xffffff) == -16777216) {
							onMenuAction(1);
						}
						redraw = 1;
					}
					if (playState == 1 && stageNumber < 11) {
						long now = System.currentTimeMillis();
						if (now > bannerDeadline) {
							// Once bannerDeadline has passed, bannerTexts[1] is dropped; with bannerDeadline at
							// -1 this repeats on every later tick.
							bannerDeadline = -1L;
							bannerTexts[1] = null;
						}
						if (popupState <= 0) {
							switch (timerMode) {
							case 0:
								if (timeLimit == -1 && stageNumber == 0 && lastTime < now && shakeTimer == 0) {
									startWave();
									// The next wave comes 8 to 12 s later, taken from the current
									// second mod 5: at s = 123456 ms that is 3 + 8 = 11 s.
									lastTime = now + (now / 1000L % 5L + 8L) * 1000L;
								}
								// timerMode 0 counts up from deadlineMillis, and timerMode 1
								// counts down to it.
								clockMillis = (int) (now - deadlineMillis);
								break;
							case 1:
								if (timeLimit > 0) {
									clockMillis = (int) (deadlineMillis - now);
									if (clockMillis <= 0) {
										// Running out of time calls onMenuAction(2) in stages 1
										// and 10, and onMenuAction(3) elsewhere.
										onMenuAction(stageNumber != 1 && stageNumber != 10 ? 3 : 2);
									}
								}
								break;
							default:
								break;
							}
						} else {
							// keep the timer still while a panel is shown
							switch (timerMode) {
							case 0:
								deadlineMillis = now - clockMillis;
								break;
							case 1:
								deadlineMillis = now + clockMillis;
								break;
							default:
								break;
							}
						}
						if (redraw != 1) {
							redraw = 0;
						}
						if (panelAnimating) {
							switch (panelPhase) {
							// Closing the panel removes 4 rows per tick and then resumes the
							// timer. A count-down has its timeLimit sign flipped, and a timeLimit
							// of 2 or less switches to counting up.
							case -1:
								if (visibleRows > 0) {
									visibleRows -= 4;
								}
								if (visibleRows <= 0) {
									panelAnimating = false;
									panelPhase = 0;
									redrawFlag = 0;
									if (timerMode == 1) {
										timeLimit = -timeLimit;
										deadlineMillis = System.currentTimeMillis() + clockMillis;
									} else if (timeLimit <= 2) {
										timerMode = 0;
										deadlineMillis = System.currentTimeMillis() - clockMillis;
									}
								}
								break;
							case 1:
								if (visibleRows < totalRows) {
									visibleRows += 4;
								} else {
									panelPhase = 2;
								}
								break;
							default:
								break;
							}
						}
					}
					if (redraw >= 0) {
						repaint();
						serviceRepaints();
					}
					if (firstPersonMode == 1) {
						speedTicks += 10;
					} else {
						speedTicks += 35;
					}
					// Each time speedTicks passes 100, moveSpeed grows by 10 up to 70, and turnSpeed
					// grows by 3 (18 in fast mode) while it is from 15 to 39. At 35 per tick this
					// happens every third tick.
					if (speedTicks > 100) {
						if (moveSpeed >= 30 && moveSpeed < 70) {
							moveSpeed += 10;
						}
						if (turnSpeed >= 15 && turnSpeed < 40) {
							turnSpeed += 3 + (touchingWall ? 15 : 0);
						}
						speedTicks = 0;
					}
					// Sleep per tick is 10 ms while a panel slides or a frame is copied, 70 ms
					// when idle without shake, and 15 to 20 ms otherwise.
					int i;
					if (panelAnimating && Math.abs(panelPhase) == 1) {
						i = 10;
					} else if (nextScreen <= -5) {
						i = 20;
					} else if (idle != 0) {
						if (shakeOffsetY != -1) {
							i = 20;
						} else {
							i = 70;
						}
					} else if (popupState > 1) {
						i = 10;
					} else if (shakeOffsetY != -1) {
						i = 15;
					} else {
						i = 20;
					}
					Thread.sleep(i);
				}
			}
			return;
		} catch (Exception ex) {
			ex.printStackTrace();
			System.out.println("run1113333");
			return;
		}
	}

	private void resetShake() {
		shakeTimer = 0;
		shakeOffsetY = -1;
		shakeOffsetX = 0;
		spriteShakeY = 0;
	}

	/**
	 * true grows and false shrinks. With popupState above 0, the banner moves 7 per tick between 0
	 * and 52; otherwise slideOffset moves 2 per tick between 0 and 66 and slidePhase is cleared at the end.
	 */
	public boolean slidePanel(boolean direction) {
		boolean done = false;
		if (direction) {
			if (popupState > 0) {
				popupHeight += 7;
				if (popupHeight >= 52) {
					popupHeight = 52;
					done = true;
					popupState = 4;
				}
			} else {
				slideOffset += 2;
				if (slideOffset >= 66) {
					slideOffset = 66;
					done = true;
					slidePhase = 0;
				}
			}
		} else if (popupState > 0) {
			popupHeight -= 7;
			if (popupHeight <= 0) {
				popupHeight = 0;
				done = true;
				popupState = -1;
			}
		} else {
			slideOffset -= 2;
			if (slideOffset <= 0) {
				slideOffset = 0;
				done = true;
				slidePhase = 0;
			}
		}
		return done;
	}

	/**
	 * Moves one column's offsets diagonally by numColumns; directions outside 0..3 do nothing.
	 */
	private void moveDiagonal(int direction, int startColumn, int numColumns) {
		switch (direction) {
		case 0:
			objectPositions[0][startColumn] += numColumns;
			objectPositions[1][startColumn] -= numColumns;
			break;
		case 1:
			objectPositions[0][startColumn] += numColumns;
			objectPositions[1][startColumn] += numColumns;
			break;
		case 2:
			objectPositions[0][startColumn] -= numColumns;
			objectPositions[1][startColumn] += numColumns;
			break;
		case 3:
			objectPositions[0][startColumn] -= numColumns;
			objectPositions[1][startColumn] -= numColumns;
			break;
		default:
			break;
		}
	}

	private void applyDamage(int damage) {
		playerHealth -= damage;
		if (playerHealth > 0) {
			// Damage sets the vibration length, held to 60..127 and doubled: 30 gives 120, so 240
			// ms. Integer division makes any damage below 5 give 60.
			flashTimer = (short) (damage / 5 * 20);
			if (flashTimer > 127) {
				flashTimer = 127;
			} else if (flashTimer < 60) {
				flashTimer = 60;
			}
		} else {
			// At zero the previous flashTimer is kept for the vibration.
			playerHealth = 0;
			onMenuAction(3);
		}
		try {
			Display.getDisplay(TitaniumMIDlet.getInstance()).vibrate(flashTimer << 1);
		} catch (Exception e) {
		}
		// The overlay always restarts from 40, so it shows for two ticks (40, then 20).
		flashTimer = 40;
	}
	
	/**
	 * Applies the current weapon's damage to the 3x3 block of cells around cell. Cells off the
	 * map are skipped, including columns that would wrap to the next row. Each cell hits at most
	 * one target, and the player is only hit when the cell is none of the other target types.
	 */
	private void damageNearby(int cell)
	{
		
		int cellX= cell%mapWidth;
		int startX= cellX-1;
		int endX= cellX+2;
		int cellY= cell/mapWidth;
		int startY= cellY-1;
		int endY= cellY+2;
		int index;
		for(int mapY= startY; mapY< endY; mapY++)
		{
			for(int mapX= startX; mapX< endX; mapX++)
			{
				index= mapY*mapWidth + mapX;
				if(mapY< 0 || mapX< 0 || mapX >=mapWidth || mapY >= mapHeight)
				{
                    continue;
                }
                if(tileTypes[index]==-20 && actorModes[cellSlots[index]] < 20)
                {
                    actorStats[cellSlots[index]][0]-= weaponStats[weaponIndex][0];
					// A surviving actor gets a hit flag. A killed actor sets [15], which
					// updateEntities turns into the dying state.
					if(actorStats[cellSlots[index]][0] > 0)
					{
						actorStats[cellSlots[index]][6]= 1;
					}
					else
					{
						actorStats[cellSlots[index]][15]= 1;
					}					
                }
                else if(tileTypes[index]==-30)
                {
                	// [2] marks this object as destroyed, so further hits on it are ignored.
                	if(npcStates[cellSlots[index]][2]==0)
                	{
                		npcStates[cellSlots[index]][0] -= weaponStats[weaponIndex][0];
                		npcStates[cellSlots[index]][1]= 1;
                		if(npcStates[cellSlots[index]][0] <= 0)
                		{
                			npcStates[cellSlots[index]][2]= 1;
                		}
                	}
                }
                else if(stageNumber == 5 && tileTypes[index]==-3 && objectTypes[cellSlots[index]]==13)
                {
                	elementData[cellSlots[index]][2]= 1;
                }
                else if(index==playerCell)
                {                    
                    applyDamage(weaponStats[weaponIndex][0]);
                }  
			}
		}
		
	}
	
	
	/**
	 * Advances one sprite a step. Returns true when the sprite is finished and its slot has been
	 * set to null.
	 */
	private boolean updateSprite(int i, int distMain, int absDx, int absDy)
	{
		boolean isDone= false;
		int distC;

		// A negative [9] means the sprite has finished moving, and [15] selects its end behaviour.
		if(enemyData[i][9]<0)
		{
			switch(enemyData[i][15])
			{
			case 0:
					
					enemyData[i][24]--;	//count1
					if(enemyData[i][24] > 0)
					{
						// copy this sprite into the first free slot
						byte index2=0;
						while(index2<120)
						{
							if(enemyData[index2]!=null)
							{
								index2++;
								continue;
							}
							setSpriteAttributes(index2, enemyData[i][0], enemyData[i][1],
									 enemyData[i][2],enemyData[i][3],
									 enemyData[i][16], (byte)1, enemyData[i][24]); //count1
							
							enemyData[index2][4]= enemyData[i][4];
							enemyData[index2][5]= enemyData[i][5];
							
							enemyData[index2][8]= enemyData[i][8];
							enemyData[index2][9]= enemyData[i][9];
							
							enemyData[index2][15]= -1;
							enemyData[index2][18]= enemyData[i][18];
							enemyData[index2][19]= enemyData[i][19];
							enemyData[index2][22]= (short)(random.nextInt() %8);
							enemyData[index2][23]= (short)-Math.abs(random.nextInt() %6);
							
							break;
						}
					}
					break;
								
				case 1:
					{
						if(enemyData[i][24]==3) //count1
						{
							damageNearby(cellIndex(enemyData[i][4], enemyData[i][5]));
						}
					}
					break;
					
				case 3:
					isDone= true;
					break;

				default:
					break;
			}
		}
		else
		{
			distC= enemyData[i][9];
			if(distC==0)
			{
				if(enemyData[i][20]==1)
				{
					enemyData[i][9]= 6;
				}
				else
				{
					// Step count grows by one per 64 units of depth. For example, distMain 200
					// gives 3 + 1 = 4 steps, and this value is never below 1.
					enemyData[i][9]= (short)((Math.abs(distMain)>>6)+1);
					//=1 at dist 0-63; ... =9 at dist. 512-576
					
					if(enemyData[i][9]==0)
					{
						enemyData[i][9]= 1;
					}
				}
				// Per-step increments use integer division, so the remainder is dropped. For
				// example, a gap of 100 over 4 steps moves 25 per frame, and a gap of 10 over 4
				// steps moves 2 per frame.
				enemyData[i][6]= (short)((enemyData[i][2]-enemyData[i][4])/enemyData[i][9]);//xAdd= (x2-x1)/distC
				enemyData[i][7]= (short)((enemyData[i][3]-enemyData[i][5])/enemyData[i][9]);//yAdd= (y2-y1)/distC				
			}
			else if(distC>0)
			{
				if(enemyData[i][20]==1)
				{
					enemyData[i][22]= enemyData[i][4];
					enemyData[i][23]= enemyData[i][5];
				}
				enemyData[i][4]= (short) (enemyData[i][4] + enemyData[i][6]);//xAdd			
				enemyData[i][5]= (short) (enemyData[i][5] + enemyData[i][7]);//yAdd
				enemyData[i][8]++;
			}
					
			// For these sprites [18] shrinks by 8 down to 0. [19] falls by 4 until it reaches -6
			// or below, then rises by 5 each step.
			if(enemyData[i][20]==1)
			{
				if(enemyData[i][9] > 0)
				{
					enemyData[i][18] -= 8;
					if(enemyData[i][18] < 0)
					{
						enemyData[i][18] =0;
					}
					if(enemyData[i][21]==1)
					{
						enemyData[i][19] -=4;
						if(enemyData[i][19] <= -6)
						{
							enemyData[i][21]= -1;
						}
					}
					else if(enemyData[i][21]==-1)
					{
						enemyData[i][19] += 5;
					}
					if(enemyData[i][8]==enemyData[i][9])
					{
						enemyData[i][9]= -1;
						enemyData[i][15]= -1;
					}
				}
			}
			else if(enemyData[i][8] > enemyData[i][9] || absDx <= 60 && absDy <= 60)
			{
				// close to the player: hit it
				if(absDx <= 60 && absDy <= 60)
				{
					applyDamage(actorStats[enemyData[i][16]][1]);
				}
				isDone= true;
			}

			if(!isDone)
			{
				short cell= cellIndex(enemyData[i][4], enemyData[i][5]);
				// Hits a wall (tile >= 0) or a door that is not open (frame other than 2).
				if(tileTypes[cell] >=0 || tileTypes[cell]==-15 && doorStates[cellSlots[cell]] != 2)
				{
					if(enemyData[i][20]==1)
					{
						// step back to the previous position
						enemyData[i][9]= -2;
						enemyData[i][15]= -1;
						
						enemyData[i][4]= enemyData[i][22];
						enemyData[i][5]=enemyData[i][23];
						enemyData[i][22]= 0;
						enemyData[i][23]=0;
						
						isDone= false;
					}
					else
					{
						isDone= true;
					}
				}
			}
		} 
		
		if(isDone)
		{
			if(enemyData[i][20] == 1
			&& enemyData[i][24]==0
			&& stageNumber==5
			&& objectivesLeft==0)
			{
				pageIndex= 8;
				resetFrameBuffers();
				// objectivesLeft becomes -1 here, so this event fires at most once while objectivesLeft stays
				// non-zero.
				objectivesLeft--;
			}			
			enemyData[i]= null;
		}
		
		return isDone;
	}
	
	private void projectSprites()
	{
		//Here we search for Sprites that can be
		//visible for the viewer and calculate their
		// screen position as If viewer was looking north
		
		// visible angles: heading-41 .. heading+41
		int beginLine= heading - 41;
		int endLine= heading + 41;
		int width= 0;
		int visibleEnemies= 0;
		byte overflow= 0;
		
		if(beginLine < 0)
		{
			beginLine += 360;
			endLine += 360;
		}
		if(endLine > 360)
		{
			overflow= (byte)(endLine-360);
		}
		
  		for(int index=0; index <enemyLimit;index++)
  		{
  			if(enemyData[index]==null)
  			{
  				continue;
  			}
  			
   			int angleSprite= 360-enemyData[index][17];
   			if(angleSprite >= 360)
   			{
   				angleSprite -= 360;
   			}
   			
        	int dx= enemyData[index][4] - playerX;
        	int dy= enemyData[index][5] - playerY;
        	int absDx= Math.abs(dx);
        	int absDy= Math.abs(dy);
        	
        	//swap in case of 0
        	if(absDx==0)
        	{
        		absDx= 1;
        	}
        	if(absDy==0)
        	{
        		absDy= 1;
        	}
        	
        	int arc1;
        	if(absDx >= absDy)
        	{
        		// The smaller delta over the larger, scaled by 1024, stays within 0..1024, so
        		// atanTable needs 1025 entries. The result is 0..90 degrees and is mapped to a
        		// quadrant below.
        		int area1= (absDy << 10) / absDx;
        		arc1=atanTable[area1];
        	}
        	else
        	{
        		int area1= (absDx << 10) / absDy;
        		arc1=90-atanTable[area1];
    		}
        	short baseArc= (short)arc1;
				   		
        	if(dy < 0)
        	{
        		if(dx >= 0)
        		{
        			arc1=360 -arc1;
        		}
        		else
        		{
        			arc1+=180;
        		}        		
        	}
        	else if(dx < 0)
        	{
        		arc1 = 180 - arc1;
        	}
        	
        	// Keeps the view cone contiguous across 0 degrees. For example, heading 10 gives a
        	// cone of 329 to 411 and overflow 51, so a sprite at 20 degrees becomes 380 and falls
        	// inside it.
        	if(arc1 < overflow)
        	{
	        	arc1 += 360;
        	}
        	
        	// shift the sprite position along its own angle, then rotate it into view space
        	int rotX= dx + (-(cosLookup(enemyData[index][17]) << 1) + (baseArc-41)*sinTable[enemyData[index][17]] >> 12);
        	int rotY= dy + (-(sinTable[enemyData[index][17]] << 1) - (baseArc-41)*cosLookup(enemyData[index][17]) >> 12);
        	int distMain= (rotX*cosLookup(angleSprite) >> 12) - (rotY*sinTable[angleSprite] >> 12);
        	
        	boolean removed= updateSprite(index, distMain, absDx, absDy);
        	
        	// When updateSprite returns true it has already nulled this slot, so nothing below may
        	// touch enemyData[index].
        	if(!removed)
        	{
				enemyData[index][12]= (short)distMain;
				
				if(enemyData[index][16] == -10)
				{
					if(enemyData[index][9]>0) //distC
					{
						if(enemyData[index][15]!=-1)
						{
							// While moving, frames cycle 0..2. When idle, frames cycle 0..3 via &
							// 3. A -1 frame restarts at 0.
							enemyData[index][15]=(short)((enemyData[index][15]+1)%3);
						}
						else
						{
							enemyData[index][15]=0;							
						}
					}
					else
					{
						if(enemyData[index][24]== 4
						&& enemyData[index][15]==-1
						&& shakeTimer <=0)
						{
							// shakeOffsetY is 0 or 4 at random, and shakeRight is then forced true
							// either way. shakeTimer 6 blocks retriggering for six decrements.
							shakeRight= random.nextInt() % 2 != 0;
							shakeOffsetY= (byte)(shakeRight? 4: 0); 
						    shakeRight= true;
						    if(radarState ==-1)
						    {
						    	radarState= 0;
						    }
						    flashColor=0xFFFFFF; 
						    shakeTimer= 6;
						}						
						enemyData[index][15]= (short)((enemyData[index][15]+1)&3);
					}
				}
				else
				{
					switch(objectTypes[actorIndexes[enemyData[index][16]]])
					{
					case 0:
						if(enemyData[index][15]==3 )
						{
							enemyData[index][15]=1;
						}
						else
						{
                            if(actorModes[enemyData[index][16]]<2 && enemyData[index][15]==0)
                            {
                            	enemyData[index][15]=(short)(actorModes[enemyData[index][16]]-1);
                            }
                            else
                            {
                            	enemyData[index][15] +=1;
                        	}                            
						}
						break;
					case 2:
	                    if(enemyData[index][15]==3)
	                    {
	                        enemyData[index][15]-=1;
	                    }
	                    else if(enemyData[index][15]==2)
	                    {
	                        enemyData[index][15] +=1;
	                    }
	                    else
	                    {
	                        if(actorModes[enemyData[index][16]]<20)
	                        {
	                        	enemyData[index][15]=(short)(actorModes[enemyData[index][16]]-1);
	                        }
	                        else
	                        {
                                enemyData[index][15] +=1;
                            }                            
	                    }
	                    break;
					case 3:
	                    enemyData[index][15]=(short)((enemyData[index][15]+1)%3);
	                    break;
					default:
						break;
					}
				}

				try
				{				
					if(arc1 >=beginLine && arc1 <=endLine)
					{
						hasVisible=true;
						// Maps the angle offset from the cone's right edge to a column, clamped to
						// 0..131.
						int column= ((endLine-arc1) <<12)/angleSpan;
																		
						if(column < 0)
						{
							column = 0;
						}
						else if(column > 131)
						{
							column = 131;
						}
						int spreadFactor=0;
						short arm3= 0;
						
						//Shooting range!
						enemyData[index][10] = (short)(13000/ (Math.abs(distMain*3) + 50));

						if(enemyData[index][16] == -10)
						{
							int animIndex;
                            if(enemyData[index][9]>0) //distC
							{
                                if(enemyData[index][10] > 30)
								{
									enemyData[index][10] = 30;
									if(enemyData[index][15]==2)
									{
										enemyData[index][10] =(short)((enemyData[index][10]<<2)/5);
									}                                	
                                }
								animIndex=3;
							}
							else
							{
                            	switch(enemyData[index][15])
                            	{
	                            	case 0:
	                                    // spreadFactor is how much the frame enlarged the size. It
	                                    // is halved below and raises the sprite on screen.
	                                    spreadFactor= (short)(enemyData[index][10]*6/5 - enemyData[index][10]);
	                                    enemyData[index][10] = (short)(enemyData[index][10]*6/5);
	                                    break;

	                            	case 1:
	                                    spreadFactor= (short)((enemyData[index][10]<<3)/5 - enemyData[index][10]);
	                                    enemyData[index][10] = (short)((enemyData[index][10]<<3)/5);
	                                    break;

	                            	case 2:
	                            		spreadFactor= (short)((enemyData[index][10]<<1) - enemyData[index][10]);
	                                    enemyData[index][10] = (short)(enemyData[index][10]<<1);
	                                    break;

	                            	case 3:
	                                    spreadFactor= (short)((enemyData[index][10]<<1) - enemyData[index][10]);
	                                    enemyData[index][10] = (short)(enemyData[index][10]<<1);
	                                    break;

	                            	default:
	                            		break;
                            	}
                            	if(enemyData[index][10] > 60)
								{
									spreadFactor =0;
									enemyData[index][10] = 60;
								}                            	
								animIndex=4;
								spreadFactor >>=1;
							}
							// Width is the frame's width/height ratio times the size.
							width= frameDataSizes[animIndex][enemyData[index][15]][0]*enemyData[index][10]/frameDataSizes[animIndex][enemyData[index][15]][1];

							if(enemyData[index][24] < 4	//count1 < 4
							&& enemyData[index][9]==-2)
							{
								arm3= enemyData[index][22];
								spreadFactor -=enemyData[index][23];
							}
							else
							{
								arm3= 0;
							}        								  
						}
						else
						{
                        	switch(objectTypes[actorIndexes[enemyData[index][16]]])
                        	{
                        	case 0:
                        		if(enemyData[index][15]==0 && enemyData[index][10] > 10)
                        		{
                        			enemyData[index][10] = 10;
                        		}
                        		else if(enemyData[index][15]==1 && enemyData[index][10] > 14)
                        		{
                        			enemyData[index][10] = 14;
                        		}
                        		else if(enemyData[index][10] > 24)
                        		{
                        			enemyData[index][10] = 24;
                        		}
								width= frameDataSizes[2][enemyData[index][15]][0]*enemyData[index][10]/frameDataSizes[2][enemyData[index][15]][1];
								break;

                        	case 2:
                        		if(enemyData[index][15]==0
                        			&& enemyData[index][10] > 10)
                        		{
                        			enemyData[index][10] = 10;
                        		}
                        		else if(enemyData[index][15]==1
                                		&& enemyData[index][10] > 16)
                        		{
                        			enemyData[index][10] = 16;
                        		}
                        		else if(enemyData[index][10] > 30)
                        		{
                        			enemyData[index][10] = 30;
                        		}
                        		width= enemyData[index][10];
                        		break;
                                                         
                            case 3:
                                if(enemyData[index][10] > 30)
                                {
                                	enemyData[index][10] = 30;
                                }
                                width= frameDataSizes[1][enemyData[index][15]][0]*enemyData[index][10]/frameDataSizes[1][enemyData[index][15]][1];
                                break;

                            default:
                            	break;
                        	}
						}
						
                        // Smaller (farther) sprites sit lower. For example, size 30 with no
                        // offsets gives 6 + 35 = 41.
                        enemyData[index][13] = (short)(6+ ((100 - enemyData[index][10])>>1) + enemyData[index][19] - spreadFactor);
							
						if(width > 0)
						{
							int fromLine= column-(width>>1);
							int toLine= fromLine+width;

							// drawn only where it is nearer than what is already in those columns
							if((fromLine >= 0 && fromLine <= 131 && columnDepths[fromLine>>1] > distMain)
								||(toLine >=0 && toLine <=131 && columnDepths[toLine>>1] > distMain))
							{
	                            enemyIndex[visibleEnemies]= (short)index;
	                            enemyData[index][14] = (short)(column +enemyData[index][18] + arm3);
	                            enemyData[index][11] = (short)width;
	                            
	                            visibleEnemies++;																
							}
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
        	}
        }        	
   	}

	public short chooseDirection(int x, int y, short dir, int actorIndex)
	{
		short newDir=dir;
		int xdif, ydif;
		int absX, absY;
		int angle2;
		int oppositeAngle;
		
		xdif= playerX-x;
		ydif= playerY-y;
		
		absX= Math.abs(xdif);
		absY= Math.abs(ydif);
		
		// When the actor shares an axis with the player, the current direction is kept.
		if(absX ==0 || absY==0)
		{
			return dir;
		}
		
		if(absX >= absY)
		{
			angle2= (absY << 10);
			angle2 /= absX;
			angle2=atanTable[angle2];
		}
		else
		{
			angle2= (absX << 10);
			angle2 /= absY;
			angle2=90-atanTable[angle2];
		}
        	
		if(ydif < 0)
		{
			if(xdif >= 0)
			{
				angle2=360 -angle2;
			}
			else
			{
				angle2+=180;
			}
        }
        else if(xdif < 0)
        {
        	angle2 = 180 - angle2;
        }
        	        	
        // direction from the actor's own angle
        oppositeAngle=actorStats[actorIndex][10]-180;
			
        if(oppositeAngle < 0)
		{
        	oppositeAngle= (short)(oppositeAngle+360);
    	}					
			
		if(oppositeAngle >=0 && oppositeAngle <360/4)
		{
			newDir=1;
		}
        else if(oppositeAngle >=360/4 && oppositeAngle <2*360/4)
		{
			newDir=2;
		}
        else if(oppositeAngle >=2*360/4 && oppositeAngle <3*360/4)
		{
			newDir=3;
		}
        else if(oppositeAngle >=3*360/4)
		{
			newDir=0;
		}
        	
		return newDir;
	}

	private void updateEntities()
	{
		int cell= 0;
		boolean turnRight= false;
		long now= System.currentTimeMillis();
       	
       	try
       	{       	
			for(int index= 0; index< actorCount; index++)
			{
				short oldCell= objectCells[actorIndexes[index]];
				
				// The kill flag set by damageNearby starts the dying sequence at 20.
				if(actorStats[index][15]==1)
				{
					actorModes[index]= 20;
					actorStats[index][15]= -1;
					actorStats[index][5]= -1; //enemyMoving
				}
				else
				{
					if(actorModes[index]< 20)
					{
						if(actorStats[index][8]==-1)
						{
						   	int tries= 0;

						   	// actor in the player's area: choose its direction by distance, or stop and target the player
							if(actorStats[index][12]==regionIds[playerCell] && regionIds[playerCell]!=-1)
							{
								int farLimit;
								int nearLimit;
								if(objectTypes[actorIndexes[index]]==1)
								{
									farLimit= 96;
									nearLimit= 64;
								}
								else
								{
									farLimit= 120;
									nearLimit= 90;
								}
								if(actorStats[index][11] < 280 && actorStats[index][11] > farLimit)
								{
									actorStats[index][4]= chooseDirection(objectPositions[0][actorIndexes[index]], objectPositions[1][actorIndexes[index]], actorStats[index][4], index);
								}
								else if(actorStats[index][11] < nearLimit)
								{
									actorStats[index][4]= (short)(chooseDirection(objectPositions[0][actorIndexes[index]], objectPositions[1][actorIndexes[index]], actorStats[index][4], index)+2 & 3);
								}
								else if(actorStats[index][11] >= nearLimit && actorStats[index][11] <= farLimit)
								{
									actorStats[index][13]= 1;
									actorStats[index][8]= actorModes[index];
									actorStats[index][7]= playerCell;
									actorModes[index]= 0;
									// Backdates the actor's timestamp by [3]*100 + 1 ms from now.
									// The continue skips movement and the [5] reset at the end of
									// the loop.
									actorStepTimes[index]= now - actorStats[index][3]*100 - 1L;
									continue;
								}
							}

						   	boolean cellHit;
						   	do
						   	{
								cellHit= false;
								moveDiagonal(actorStats[index][4], actorIndexes[index], actorStats[index][2]);
								// Position is shifted by half the map extent and Y is flipped.
								// Cells are 128 units wide, hence the >> 7.
								int cellX= objectPositions[0][actorIndexes[index]] + (mapWidth<<6) + diagonalOffsets[actorStats[index][4]][0];
								cell= ((mapHeight<<6) - objectPositions[1][actorIndexes[index]] + diagonalOffsets[actorStats[index][4]][1] >> 7)*mapWidth
										+ (cellX >> 7);
															 			
						   		// A cell blocks if it is neither the actor's own cell, empty (-1)
						   		// nor a door, or if it is a door that is not open.
						   		if(objectCells[actorIndexes[index]]!= cell && tileTypes[cell] != -1 && tileTypes[cell] != -15
						   		|| tileTypes[cell]==-15
						   			&& doorStates[cellSlots[cell]] != 2)
								{
						   			cellHit=true;
								}
																
								if(cellHit)
								{
									// Undoes the probe move by shifting in the opposite direction
									// before turning.
									moveDiagonal((actorStats[index][4]+2)%4, actorIndexes[index], actorStats[index][2]);
									
									if(tries==0)
									{
										// The turn side is chosen once per blocked move, from the
										// parity of the current second, and kept for all retries.
										turnRight= System.currentTimeMillis()/1000%2==1;
									}
									else if(tries > 3)	//enemy continues blocked
									{
										break;
									}
									
									actorStats[index][4]= (short)nextIndex(actorStats[index][4], turnRight);
				
									cellHit=true;
									tries++;
								}
								else
								{
									break;   	   	   	
								}
						   	}while(cellHit);
							
							actorStats[index][12]= regionIds[cell]; //route
							// Walk frames cycle within a group of four. For example, actorModes 5
							// gives walkBase 4 and next value 6, actorModes 7 wraps to 4, and actorModes 0
							// to 3 stay in 0 to 3 because (-4 >> 2) << 2 is -4.
							int walkBase= ((actorModes[index]-4)>>2<<2)+4;
							actorModes[index]= (byte)(((actorModes[index]+1)&3)+walkBase);
																	
							if(tries < 4)
							{
								Short oldIndex= new Short(oldCell);
								boolean doorRestored= false;
								// The door id must be cached before this cell is overwritten with
								// -20, or the door cannot be restored when the actor leaves.
								if(tileTypes[cell] == -15)
								{
									doorCache.put(new Short((short)cell), new Short(cellSlots[cell]));
								}
								// Leaving a cell that held a door puts the door back with its
								// cached id. Otherwise the old cell is cleared to -1. If the actor
								// did not change cell, the -20 below re-marks it straight away.
								if(oldCell != cell
								&& doorCache.containsKey(oldIndex))
								{
									tileTypes[oldCell] = -15;
									cellSlots[oldCell] =
												(Short)doorCache.remove(oldIndex);
									doorRestored= true;										   		 
								}
								if(!doorRestored)
								{
									tileTypes[oldCell] = -1;
									cellSlots[oldCell] = -1;
								}
					                                    
								tileTypes[cell] = -20;
								cellSlots[cell]= (short)index;
								objectCells[actorIndexes[index]]= (short)cell;
								oldIndex= null;
							}
							if(actorStats[index][5]==1 && objectTypes[actorIndexes[index]] != 1)
							{
								updateAttack(now, index);
							}
						}
						else
						{
							updateAttack(now, index);
						}
					}
					else if(actorModes[index] >= 20 && actorModes[index] < 24)
					{
						actorModes[index]++;
						// Actors of type 1 skip the last dying frame.
						if(objectTypes[actorIndexes[index]]==1
						&& actorModes[index]==23)
						{
							actorModes[index]= 24;
						}
						if(actorModes[index]==24)
						{
							actorStats[index][7]= -1;
							actorStats[index][12]= -1; //route
							actorStats[index][13]= -1;
							actorStats[index][15]= -1;
							stageKills++;
							totalKills++;
							stagePoints += actorStats[index][14];
							totalPoints += actorStats[index][14];
							
							// When the last type-3 actor dies, event 13 is raised.
							if(objectTypes[actorIndexes[index]]== 3)
							{
								bossesLeft--;
								if(bossesLeft==0)
								{
                    				pageIndex= 13;
    				          		resetFrameBuffers();                      			
								}	
							}
								                        	
							Short oldIndex= new Short(oldCell);
							if(oldCell != cell && doorCache.containsKey(oldIndex))
							{									
								tileTypes[oldCell] = -15;
								cellSlots[oldCell] =
											(Short)doorCache.remove(oldIndex);
								objectTypes[actorIndexes[index]] = -1;
							}
						}
					}
					// The moving flag is cleared every frame and must be set again before the next
					// update.
					actorStats[index][5]= -1; //enemyMoving
				}
			}
       	}
       	catch (Exception e) 
        {
            e.printStackTrace();
        }
	}

   /**
    * Steps each actor through its states. State 1 moves the offset down to 0. State 2 waits out
    * doorTimers, which starts at 90. State 3 moves the offset back up to the limit. State 4
    * rests. Returns true while any actor is in state 1 or 3, and does nothing when doorTimers is
    * null.
    */
   public boolean updateDoors() {
      boolean anyMoving = false;
      if (doorTimers != null) {
         for (int i = 0; i < doorStates.length; i++) {
            // Bits 5-6 of doorFlags set the pace. Value 1 moves 8 per call up to a limit of 64; any
            // other value moves 16 up to 127.
            int pace = ((doorFlags[i] >> 5) & 3);    
            if (doorStates[i] == 1) {
               if (doorOpenings[i] <= 0) {
                  doorOpenings[i] = 0;
                  doorStates[i] = 2;
                  // From 64 in steps of 8, the offset reaches 0 after 8 calls; 90 calls of waiting
                  // follow.
                  doorTimers[i] = 90;
               } else {
                  if (pace == 1)
                     doorOpenings[i] -= 8;
                  else
                     doorOpenings[i] -= 16;
               }
               anyMoving = true;
            } else if (doorStates[i] == 3) {
               int limit = pace == 1 ? 64 : 127;
               if (doorOpenings[i] >= limit) {
                  doorOpenings[i] = (byte)limit;
                  doorStates[i] = 4;
               } else {                  
                  if (pace == 1)
                     doorOpenings[i] += 8;
                  else {
                     doorOpenings[i] += 16;
                     // Adding 16 to a byte near 127 wraps it negative, for example 120 + 16 gives
                     // -120. A non-positive result therefore means the limit was passed, and the
                     // offset is set to 127.
                     if (doorOpenings[i] <= 0)
                        doorOpenings[i] = (byte)limit;
                  }
               }               
               anyMoving = true;
            } else if (doorStates[i] == 2) {
               if (doorTimers[i] == 0)
                  doorStates[i] = 3;
               else if (doorTimers[i] > 0)
                  doorTimers[i]--;
            } 
         }
      }
      
      return anyMoving;
   }
   
   public boolean movePlayer() {
      int step = 0;
      int stepY = 0;
      int targetX = 0;
      int targetY = 0;
      int nextCell = 0;
      int transformedX = 0;
      int transformedY = 0;
      int xo2 = 0;
      int yo2 = 0;
      int adjustCellAX = 0;
      int adjustCellAY = 0;
      boolean moved = false;   
      if (strafeInput == 1)
         stepY = moveSpeed;
      else if (strafeInput == -1)
         stepY = -moveSpeed;
         
      if (verticalInput == 1)
         step = moveSpeed;
      else if (verticalInput == -1)
         step = -moveSpeed;

      // player rotation
      if (horizontalInput != 0) {
         heading += horizontalInput == 1 ? -turnSpeed : turnSpeed;
         // One wrap is enough only while turnSpeed stays below 360.
         if (heading >= 360)
            heading -= 360;
         else if (heading < 0)
            heading += 360;
         moved = true;
      }
      
      if (step == 0 && stepY == 0) {
         // Standing still on a -15 cell restarts its actor at state 1 once the actor has reached
         // state 3 or later. This applies only to actors whose doorLocks value is 2 or less.
         if (tileTypes[playerCell] == -15 && doorLocks[cellSlots[playerCell]] <= 2 && doorStates[cellSlots[playerCell]] >= 3)
            doorStates[cellSlots[playerCell]] = 1;
      } else {
         // heading indexes the tables directly, so it must stay within 0..359. The products are
         // shifted right by 12 below, so table entries carry 12 fractional bits.
         int offsetX = step * cosLookup(heading) - stepY * sinTable[heading];
         int offsetY = stepY * cosLookup(heading) + step * sinTable[heading];
         // Converts camera coordinates, which are centred on the map and have Y opposite to map
         // rows, into map units of 128 per cell with cell 0 at the origin.
         transformedX = playerX + (mapWidth << 6);
         transformedY = (mapHeight << 6) - playerY;
         targetX = transformedX + (offsetX >> 12);
         targetY = transformedY - (offsetY >> 12);
         // first step
         nextCell = (((targetY) >> 7) * (mapWidth)) + (targetX >> 7); 
         
         // A -3 cell whose actor has colour map value 0x12 ends the move at once through
         // onMenuAction(2), and the position is left unchanged.
         if (tileTypes[nextCell] == -3) {
            if (objectTypes[cellSlots[nextCell]] == 0x12) {
               onMenuAction(2);
               return true;
            }
            
            applyPickup(cellSlots[nextCell]);
         }
         
         if (tileTypes[nextCell] >= 0 || (tileTypes[nextCell] == -15 && doorStates[cellSlots[nextCell]] != 2)) {
            // a -15 cell only lets the player through in state 2
            if (tileTypes[nextCell] == -15 && doorLocks[cellSlots[nextCell]] <= 2) {
               if (doorStates[cellSlots[nextCell]] >= 3) {
                  doorStates[cellSlots[nextCell]] = 1;
               }
            }

            int transformedCellX = ((nextCell % (mapWidth)) << 7);
            int transformedCellY = ((nextCell / mapWidth) << 7);
            // The target cell is blocked. On each axis, work out the move that puts the target 46
            // units outside that cell on the side it came from: the radius is 45 and a cell is 128
            // units wide. Moving right into a cell at x 256 with target 270 gives -(14 + 46) =
            // -60, which lands at 210.
            if (targetX > transformedX)
               adjustCellAX = -((targetX - transformedCellX) + 45 + 1);
            else if (transformedX >= targetX)
               adjustCellAX = (transformedCellX + 128) - targetX + 45 + 1;
   
            if (targetY > transformedY)
               adjustCellAY = -((targetY - transformedCellY) + 45 + 1);
            else if (transformedY >= targetY)
               adjustCellAY = (transformedCellY + 128) - targetY + 45 + 1;
   
            int absCellX = Math.abs(adjustCellAX);
            int absCellY = Math.abs(adjustCellAY);
            // push back along the axis with the smaller correction
            if (absCellX > absCellY)
               targetY += adjustCellAY;
            else
               targetX += adjustCellAX;
            
            nextCell = (((targetY) >> 7) * (mapWidth)) + (targetX >> 7);  // second step
            
            if (tileTypes[nextCell] >= 0 || (tileTypes[nextCell] == -15 && doorStates[cellSlots[nextCell]] != 2)) { // still blocked, try the other axis
               // Undo the first correction and apply the other one. If that cell is also blocked,
               // the step below applies both corrections.
               if (absCellX > absCellY) {
                  targetY -= adjustCellAY;
                  targetX += adjustCellAX;
               } else {
                  targetX -= adjustCellAX;
                  targetY += adjustCellAY;
               }
               // third step
               nextCell = (((targetY) >> 7) * (mapWidth)) + (targetX >> 7);
               if (tileTypes[nextCell] >= 0 || (tileTypes[nextCell] == -15 && doorStates[cellSlots[nextCell]] != 2))
                  if (absCellX > absCellY)
                     targetY += adjustCellAY;
                  else
                     targetX += adjustCellAX;
            }
            touchingWall = true;
         }
         nextCell = (((targetY) >> 7) * (mapWidth)) + (targetX >> 7);
         
         int leftCell = nextCell - 1; // cell at horizontal left
         int rightCell = nextCell + 1; // cell at horizontal right
         
         int adjustX = 0;
         int adjustY = 0;
         
         int cX = Math.abs(targetX) & 0x7f; // offset inside the cell
         int cY = Math.abs(targetY) & 0x7f; // offset inside the cell
         // A radius of 45 reaches into the left neighbour when the offset is 45 or less, and into
         // the right one when it is 83 (128 - 45) or more. A solid neighbour pushes the offset to
         // 46, so cX 30 gets +16.
         if (cX <= 45) {
            if (tileTypes[leftCell] < 0 && (tileTypes[leftCell] != -15 || doorStates[cellSlots[leftCell]] == 2))
               xo2 = -1;
            else {
               if (tileTypes[leftCell] == -15 && doorLocks[cellSlots[leftCell]] <= 2) {
                  if (doorStates[cellSlots[leftCell]] >= 3)
                     doorStates[cellSlots[leftCell]] = 1;
               }
               adjustX = 45 - cX + 1;
               xo2 = 1;
            }
         } else if (cX >= 83) {
            if (tileTypes[rightCell] < 0 && (tileTypes[rightCell] != -15 || doorStates[cellSlots[rightCell]] == 2))
               xo2 = -1;
            else {
               if (tileTypes[rightCell] == -15 && doorLocks[cellSlots[rightCell]] <= 2) {
                  if (doorStates[cellSlots[rightCell]] >= 3)
                     doorStates[cellSlots[rightCell]] = 1;
               }
               // This pulls the offset back to 82, so cX 100 gets -18.
               adjustX = -(45 - (128 - cX) + 1);
               xo2 = 1;
            }
         }
         
         int topCell = nextCell - mapWidth; // cell at vertical top
         int bottomCell = nextCell + mapWidth; // cell at vertical bottom

         if (cY <= 45) { // top edge
            if (tileTypes[topCell] < 0 && (tileTypes[topCell] != -15 || doorStates[cellSlots[topCell]] == 2))
               yo2 = -1;
            else {
               if (tileTypes[topCell] == -15 && doorLocks[cellSlots[topCell]] <= 2) {
                  if (doorStates[cellSlots[topCell]] >= 3)
                     doorStates[cellSlots[topCell]] = 1;
               }
               adjustY = 45 - cY + 1;
               yo2 = 1; 
            }
         } else if (cY >= 83) { // bottom edge
            if (tileTypes[bottomCell] < 0 && (tileTypes[bottomCell] != -15 || doorStates[cellSlots[bottomCell]] == 2))
               yo2 = -1;
            else {
               if (tileTypes[bottomCell] == -15 && doorLocks[cellSlots[bottomCell]] <= 2) {
                  if (doorStates[cellSlots[bottomCell]] >= 3)
                     doorStates[cellSlots[bottomCell]] = 1;
               }
               adjustY = -(45 - (128 - cY) + 1);
               yo2 = 1;
            }
         }
         // diagonal check
         if (xo2 < 0 && yo2 < 0) {
            if (cX <= 45)
               nextCell -= 1;
            else
               nextCell += 1;
            
            int diagonalCell;
            if (cY <= 45)
               diagonalCell = nextCell - mapWidth;
            else
               diagonalCell = nextCell + mapWidth;
            
            if (tileTypes[diagonalCell] >= 0) {
               int adx = 0;
               if (cX <= 45) 
                  adx = Math.abs(transformedX - targetX);
               else
                  adx = -Math.abs(transformedX - targetX);
               
               int ady = 0;
               if (cY <= 45)
                  ady = Math.abs(transformedY - targetY);
               else
                  ady = -Math.abs(transformedY - targetY);
               
               if (Math.abs(adx) < Math.abs(ady))
                  targetY += ady;
               else
                  targetX += adx;
               
               adjustX = 0;
               adjustY = 0;
            }
         }
         if (adjustX != 0) {
            targetX += adjustX;
            touchingWall = true;
         }

         if (adjustY != 0) {
            targetY += adjustY;
            touchingWall = true;
         }

         if (adjustY == 0 && adjustX == 0)
            touchingWall = false;
         
         // Inverse of the conversion into map units above.
         playerX = targetX - (mapWidth << 6);
         playerY = (mapHeight << 6) - targetY;
         short newCellIndex = cellIndex(playerX, playerY);

         // entered a new cell
         if (newCellIndex != playerCell) {
            playerCell = newCellIndex;
            clampCamera(playerCell);
            popupState = 0;
         }
         
         moved = true;
      }
      
      return moved;
   }
   
   private void resetLevelData() {
      colorTable = null;
      messageTexts = null;
      frameData = null;
      frameDataSizes = null;
      shadeTables = null;
      fireAnimStep = 0;
      visibleRows = 0;
      popupHeight = 0;
      dotPositions = null;
      releaseState();
      releaseTrigTables();
   }
   
   private void initGame() {
      // loadProgress[1] holds the percent done and is raised as each step finishes.
      loadProgress[1] = 10;
      colorTable = new int[7][];
      lastTime = System.currentTimeMillis();
      enemyLimit = 60;
      weaponOffsetY = 510;
      weaponOffsetX = (short)(screenWidth * 5);
      loadFrameData();
      loadProgress[1] = 50;
      initMessages();
      resetState();
      loadProgress[1] = 60;
      loadTrigTables();
      loadProgress[1] = 80;
      flashBounds[1][0] = 24;
      flashBounds[1][1] = 24;
      flashBounds[1][2] = screenHeight - 52;
      flashBounds[1][3] = screenHeight - 52;

      shadeTables = new int[4][];
      // Each bank runs from dark to light, and a particle's [4] indexes into it.
      shadeTables[0] = new int[] {0x1788, 0x7588ec, 0xabc1ff, 0xd9e7ff};
      shadeTables[1] = new int[] {0x640066, 0xbf2dcc, 0xf266ff, 0xf9bbff};
      shadeTables[2] = new int[] {0x999600, 0xfbfa91, 0xfffec4, 0xf8f8df};         
      shadeTables[3] = new int[] {0x5c5c5c, 0x8c8c8c, 0xc4c4c4, 0xefefef};
      // Creates 100 particles of 12 shorts each. Setting [5] to 1 makes every one a warp star.
      dotPositions = new short[100][12];
      
      for (int i=0;i<dotPositions.length;i++) {
         dotPositions[i][5] = 1;
      }
      loadProgress[1] = 100;
   }
   
   private void bounceParticles() {
      int centreX = screenWidth >> 1;
      int centreY = 102 >> 1;

      for (int i = 0; i < dotPositions.length; i++) {
         // Points each velocity away from the centre of the 102-row field.
         if (dotPositions[i][0] > centreX) dotPositions[i][6] = (short)Math.abs(dotPositions[i][6]);
         else dotPositions[i][6] = (short)-Math.abs(dotPositions[i][6]);
         if (dotPositions[i][1] > centreY) dotPositions[i][7] = (short)Math.abs(dotPositions[i][7]);
         else dotPositions[i][7] = (short)-Math.abs(dotPositions[i][7]);
      }
   }
   
   private void updateParticles(short[][] particles) {
      int fieldHeight = 102;
      int speedRange = 16;
      int centreX = screenWidth >> 1;
      int centreY = fieldHeight >> 1;
      int fac = (facing < 2) ? moveSpeed : -moveSpeed;
      int driftX = (fac) >> 3;
      fac = verticalInput < 1 ? turnSpeed : -turnSpeed;
      int driftY = (fac) >> 2;
      
      for (int i = 0; i < particles.length; i++) {
         switch (particles[i][3]) {
            case -1: // fading in
               if (particles[i][4] >= 0) {
                  particles[i][4] -= 1;

                  if (particles[i][4] < 0) {
                     particles[i][4] = 0;
                     // Warp stars keep cycling between the two fades. Other particles respawn once
                     // their index drops below 0.
                     if (particles[i][5] != 1)
                        particles[i][3] = 2;
                     else
                        particles[i][3] = 1;
                  }
               }
               break;
            case 2:
            case 0:
               particles[i][0] = (short)(Math.abs(random.nextInt()) % screenWidth); // x
               particles[i][1] = (short)(Math.abs(random.nextInt()) % fieldHeight); // y
               particles[i][2] = (short)((random.nextInt() & 3)); // color bank
               if (particles[i][3] == 0) {
                  particles[i][3] = (short)((random.nextInt() & 1) == 1 ? 1 : -1);
                  particles[i][4] = (short)(Math.abs(random.nextInt()) % shadeTables[particles[i][2]].length);
               } else
                  particles[i][3] = 1;

               // The position is also kept in [8] and [9] with 4 fractional bits, so slow
               // velocities build up. [10] records the spawn ring: within 20 of the centre, within
               // 40, or further out.
               if (particles[i][5] == 1) { // warp star
                  int ico;
                  int ico3;
                  if (particles[i][0] > centreX - 20 && particles[i][0] < centreX + 20) {
                     ico = 0;
                     ico3 = 0;
                     particles[i][10] = 1;
                  } else if (particles[i][0] > centreX - 40 && particles[i][0] < centreX + 40) {
                     ico = 10;
                     ico3 = 6;
                     particles[i][10] = 2;
                  } else {
                     ico = 20;
                     ico3 = 12;
                     particles[i][10] = 3;
                  }

                  // The velocity points away from the centre, so stars stream outward.
                  particles[i][6] = (short)(Math.abs(random.nextInt()) % speedRange + ico); // velocity x
                  particles[i][6] = (short)((particles[i][0] > centreX) ? particles[i][6] : -particles[i][6]);

                  particles[i][7] = (short)(Math.abs(random.nextInt()) % speedRange + ico3); // velocity y
                  // 50 serves as the vertical centre here, while dh is 51.
                  particles[i][7] = (short)((particles[i][1] > 50) ? particles[i][7] : -particles[i][7]);

                  particles[i][8] = (short)(particles[i][0] << 4);
                  particles[i][9] = (short)(particles[i][1] << 4);
               }
               break;
            case 1: // fading out
               if (particles[i][4] < shadeTables[particles[i][2]].length) {
                  particles[i][4]++;

                  if (particles[i][4] == shadeTables[particles[i][2]].length) {
                     particles[i][4] = (short)(shadeTables[particles[i][2]].length - 1);
                     particles[i][3] = -1;
                  }
               }
               break;
         }

         if (particles[i][5] == 1) {// warp star
            particles[i][8] += particles[i][6];
            particles[i][9] += particles[i][7];
            particles[i][0] = (short)(particles[i][8] >> 4);
            particles[i][1] = (short)(particles[i][9] >> 4);

            // The player's speed adds horizontal drift (moveSpeed / 8, with its sign from facing).
            // Turning adds vertical drift (turnSpeed / 4).
            if (driftX != 0) {
               particles[i][0] += driftX;
               particles[i][8] += (short)(driftX << 4);
            }

            if (particles[i][0] < 0) {
               // A wrap moves both copies of the position. 2176 and 1664 are 136 and 104 shifted
               // left by 4.
               particles[i][0] += 136;
               particles[i][8] += 2176;

               if (particles[i][0] > centreX)
                  particles[i][6] = (short)Math.abs(particles[i][6]);
               else
                  particles[i][6] = (short)-Math.abs(particles[i][6]);
            } else if (particles[i][0] >= screenWidth) {
               particles[i][0] -= 136;
               particles[i][8] -= 2176;

               if (particles[i][0] > centreX)
                  particles[i][6] = (short)Math.abs(particles[i][6]);
               else
                  particles[i][6] = (short)-Math.abs(particles[i][6]);
            }

            if (driftY != 0) {
               particles[i][1] += driftY;
               particles[i][9] += (short)(driftY << 4);
            }

            if (particles[i][1] < 0) {
               particles[i][1] += 104;
               particles[i][9] += 1664;

               if (particles[i][1] > centreY)
                  particles[i][7] = (short)Math.abs(particles[i][7]);
               else
                  particles[i][7] = (short)-Math.abs(particles[i][7]);
            } else if (particles[i][1] >= fieldHeight) {
               particles[i][1] -= 104;
               particles[i][9] -= 1664;
               
               if (particles[i][1] > centreY)
                  particles[i][7] = (short)Math.abs(particles[i][7]);
               else
                  particles[i][7] = (short)-Math.abs(particles[i][7]);
            }
            
            // A star speeds up as it passes each ring. Tier 1 gains 10 and 6 inside 40 of the
            // centre, and tier 2 gains 20 and 12 beyond it, matching the spawn bases of rings 2
            // and 3.
            if (particles[i][0] > centreX - 40 && particles[i][0] < centreX + 40) {
               if (particles[i][10] == 1) {
                  particles[i][10]++;
                  particles[i][6] += particles[i][6] > 0 ? 10 : -10;
                  particles[i][7] += particles[i][7] > 0 ? 6 : -6;
               }
            } else {
               if (particles[i][10] == 2) {
                  particles[i][10]++;
                  particles[i][6] += particles[i][6] > 0 ? 20 : -20;
                  particles[i][7] += particles[i][7] > 0 ? 12 : -12;
               }
            }

            // left the screen: respawn and process this particle again
            if (particles[i][0] < 0 || particles[i][0] > screenWidth || particles[i][1] < 0 || particles[i][1] > 100) {
               particles[i][3] = 2;
               // Revisits this index so that case 2 respawns the particle in the same call.
               i--;
            }
         }
      }
   }
   
   private boolean updateEnemy(int index, int depth, int absDx, int absDy) {
      boolean destroyed = false;
      // On the first call, [9] becomes the step count |k| / 32 (at least 1) and [7] the per-step
      // share of [3] - [5]. For example, depth = 200 gives 6 steps, and a difference of 70 gives 10
      // per step.
      if (enemyData[index][9] == 0) {
         enemyData[index][9] = (short)(Math.abs(depth) >> 5);
         if (enemyData[index][9] == 0)
            enemyData[index][9] = 1;
         enemyData[index][7] = (short)((enemyData[index][3] - enemyData[index][5])
               / (enemyData[index][9] + 1));
      } else if (enemyData[index][9] > 0 && enemyData[index][6] == 0) {
         // [21] advances by [19] on each call, and [8] counts calls until it passes [9].
         enemyData[index][21] += enemyData[index][19];
         enemyData[index][8]++;
      } else if (enemyData[index][6] == 1 && enemyData[index][15] == 3) {
         destroyed = true;
      }

      if (enemyData[index][6] == 0 && (enemyData[index][8] > enemyData[index][9] || depth < 0))
         destroyed = true;
      
      if (enemyData[index][22] != -1) {
         // Hit box: [13] + [10] / 2 within 36..66 and [14] - [11] / 2 within 44..84, with k below
         // 128.
         int dY = enemyData[index][13] + (enemyData[index][10] >> 1);
         
         if (dY >= 36 && dY <= 66) {
            int dX = enemyData[index][14] - (enemyData[index][11] >> 1);

            if (dX >= 44 && dX <= 84 && depth < 128) {
               applyDamage(enemyData[index][20]);
               destroyed = true;
            }
         }
      }
      
      // The slot is cleared and then refilled. respawnEnemy writes into enemyData[idx] after
      // setSpriteAttributes, so that call has to leave a row there.
      if (destroyed) {
         enemyData[index] = null;
         enemyIndex[index] = -1;
         respawnEnemy(index);
      }
      
      return destroyed;
   }
   
   private void respawnEnemy(int idx) {
      int spreadX;
      int spawnX;
      int e;
      int h;
      int w;

      // spawnCounter picks the spawn area. Level 0 spawns exactly at the camera, since any value % 1
      // is 0. Level 1 spawns up to 383 past the camera. Later levels spread from 0 over 880.
      switch (spawnCounter) {
         case 0:
            {
               spreadX = 1;
               spawnX = playerX;
               e = playerY;
               w = 1;
               h = 1;
            }
            break;
         case 1:
            {
               spreadX = 384;
               spawnX = playerX;
               e = playerY;
               w = 96;
               h = 64;
            }
            break;
         default:
            {
               spreadX = 880;
               spawnX = 0;
               e = 0;
               w = 510;
               h = 96;
            }
            break;
      }
      
      spawnCounter++;
      if (spawnCounter > 150)
         spawnCounter = 0;
      
      spawnX = (Math.abs(random.nextInt() % spreadX)) + spawnX ; 
      // The absolute value of a remainder by 720 is 0..719, so spawnY is 640..1359.
      int spawnY = Math.abs(random.nextInt() % 720) + 640;
      setSpriteAttributes((short)idx, (short)spawnX, (short)(spawnY), (short)spawnX, 0, -1, (byte)2, 0);
      
      enemyData[idx][15] = (short)(random.nextInt() & 3);
      
      enemyData[idx][17] = (short)(Math.abs(random.nextInt()) % 2);
      
      // random % w can be negative, giving -(w-1)..w-1 around e. The result is stored with 5
      // fractional bits.
      enemyData[idx][18] = (short)((random.nextInt() % w + e) << 5);
      enemyData[idx][21] = enemyData[idx][18];
      enemyData[idx][19] = (short)(Math.abs(random.nextInt()) % h); 
      // [19] takes the sign of [18], so the drift carries [21] further from zero.
      enemyData[idx][19] = (short)((enemyData[idx][18] < 0) ? -enemyData[idx][19] : enemyData[idx][19]);

      // This is the damage passed to applyDamage on a hit.
      switch (enemyData[idx][17]) {
         case 0:
            enemyData[idx][20] = 6;
            break;

         case 1:
            enemyData[idx][20] = 8;
            break;

         case 2:
            enemyData[idx][20] = 10;          
            break;
      }
      
      // -1 turns off the hit check in updateEnemy for this enemy.
      enemyData[idx][22] = -1;
   }

	private void updateVisibleEntities() {
		int visibleCount = 0;
		int minAngle = this.heading - 41;
		int maxAngle = this.heading + 41;
		// viewAngle is 360 minus heading, brought back into 0..359 so a heading of 0 still indexes
		// sinTable.
		int viewAngle = 360 - this.heading;
		if (viewAngle >= 360) {
			viewAngle -= 360;
		}
		int worldWidth = 880;
		int worldHeight = 510;
		int marginX = 300;
		int marginY = 160;
		int leftEdge = this.playerX - marginX;
		int rightEdge = this.playerX + marginX;
		// A negative or zero right or bottom edge marks that the view crosses the far world edge.
		// The wrap tests below check for this.
		if (rightEdge > worldWidth) {
			rightEdge = -rightEdge;
		}
		int topEdge = this.playerY - marginY;
		int bottomEdge = this.playerY + marginY;
		if (bottomEdge > worldHeight) {
			bottomEdge = -bottomEdge;
		}
		for (int index = 0; index < this.enemyLimit; index++) {
			try {
				if (this.enemyData[index] == null) {
					this.respawnEnemy(index);
				}
				this.enemyData[index][5] += this.enemyData[index][7];
				int entityX = this.enemyData[index][4];
				int entityY = this.enemyData[index][5];
				int width = 880;
				int height = 510;
				int wrapX = 320;
				int wrapY = 160;
				// wrap entity positions across the world edges near the player
				if (leftEdge < 0 || rightEdge <= 0) {
					if (this.playerX < wrapX && this.enemyData[index][4] > width - wrapX) {
						entityX -= width;
					}
					if (this.playerX > width - wrapX && this.enemyData[index][4] < wrapX) {
						entityX += width;
					}
					if (entityX != this.enemyData[index][4]) {
						this.enemyData[index][4] = (short) entityX;
					}
				}
				if (topEdge < 0 || bottomEdge <= 0) {
					if (this.playerY < wrapY && this.enemyData[index][5] > height - wrapY) {
						entityY -= height;
					}
					if (this.playerY > height - wrapY && this.enemyData[index][5] < wrapY) {
						entityY += height;
					}
				}
				int dx = entityX - this.playerX;
				int dy = entityY - this.playerY;
				int absDx = Math.abs(dx);
				int absDy = Math.abs(dy);
				// Raising a zero distance to 1 keeps both ratio divisions from dividing by zero.
				// The signs of dx and dy are unchanged.
				if (absDx == 0) {
					absDx = 1;
				}
				if (absDy == 0) {
					absDy = 1;
				}
				int angle;
				if (absDx >= absDy) {
					// Because absDx >= absDy here, the ratio is a 10-bit fraction from 0 to 1024,
					// so atanTable needs at least 1025 entries. For example, dx 200 and dy 100
					// give index 512.
					int ratio = (absDy << 10) / absDx;
					angle = this.atanTable[ratio];
				} else {
					int ratio = (absDx << 10) / absDy;
					angle = 90 - this.atanTable[ratio];
				}
				// Folds the first-quadrant angle into 0..359 using the signs of dx and dy.
				if (dy < 0) {
					if (dx < 0) {
						angle += 180;
					} else {
						angle = 360 - angle;
					}
				} else if (dx < 0) {
					angle = 180 - angle;
				}
				// Rotates the offset by the view angle using 12-bit fixed-point sine and cosine,
				// where 4096 means 1.0. The result is the entity's depth along the view direction.
				int depth = (dx * this.cosLookup(viewAngle) >> 12) - (dy * this.sinTable[viewAngle] >> 12);
				if (!this.updateEnemy(index, depth, absDx, absDy)) {
					// The -1 written into enemyIndex ends the list for the sort loop. A slot
					// is marked before visibleCount can reach it, and a visible entity overwrites
					// the mark.
					this.enemyData[index][22] = -1;
					this.enemyIndex[index] = -1;
					// Animation frame counter cycling 0, 1, 2, 3.
					this.enemyData[index][15] = (short) (this.enemyData[index][15] + 1 & 3);
					this.enemyData[index][12] = (short) depth;
					if (angle >= minAngle && angle <= maxAngle) {
						this.hasVisible = true;
						// Maps the 82-degree field of view onto screen columns 0..131.
						int screenX = (maxAngle - angle << 12) / this.angleSpan;
						if (screenX < 0) {
							screenX = 0;
						} else if (screenX > 131) {
							screenX = 131;
						}
						// Size shrinks with depth and is capped at 30. Depth 300 gives 13000 / 650
						// = 20, and depth 100 gives 52, which is capped to 30.
						this.enemyData[index][10] = (short) (13000 / (Math.abs(depth << 1) + 50));
						if (this.enemyData[index][10] > 30) {
							this.enemyData[index][10] = 30;
						}
						if (this.enemyData[index][6] == 1) {
							// Type 1 entities pulse by frame, scaling by 3/4, 4/5, 5/4 and 3/2.
							switch (this.enemyData[index][15]) {
								case 0:
									this.enemyData[index][10] = (short) (this.enemyData[index][10] * 3 >> 2);
									break;
								case 1:
									this.enemyData[index][10] = (short) ((this.enemyData[index][10] << 2) / 5);
									break;
								case 2:
									this.enemyData[index][10] = (short) (this.enemyData[index][10] * 5 >> 2);
									break;
								case 3:
									this.enemyData[index][10] = (short) (this.enemyData[index][10] * 3 >> 1);
									break;
								default:
									break;
							}
						}
						int scaleIndex = this.enemyData[index][17] + 5;
						int spriteWidth = this.frameDataSizes[scaleIndex][this.enemyData[index][15]][0] * this.enemyData[index][10]
								/ this.frameDataSizes[scaleIndex][this.enemyData[index][15]][1];
						this.enemyData[index][13] = (short) ((100 - this.enemyData[index][10] >> 1)
								+ (this.enemyData[index][21] >> 5) + 6);
						this.enemyData[index][13] -= this.playerY;
						if (spriteWidth > 0) {
							int left = screenX - (spriteWidth >> 1);
							int right = left + spriteWidth;
							// An entity is kept if either horizontal edge falls on screen, then if
							// either vertical edge falls within rows 0..102.
							if (left >= 0 && left <= 131 || right >= 0 && right <= 131) {
								int top = this.enemyData[index][13] - (this.enemyData[index][10] >> 1);
								int bottom = top + this.enemyData[index][10];
								if (top >= 0 && top <= 102 || bottom >= 0 && bottom <= 102) {
									this.enemyIndex[visibleCount] = (short) index;
									this.enemyData[index][14] = (short) screenX;
									this.enemyData[index][11] = (short) spriteWidth;
									this.enemyData[index][22] = 0;
									visibleCount++;
								}
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println(new StringBuffer().append(index).append("  ").append(this.enemyData[index])
						.append("  erroe").toString());
			}
		}
		// sort visible entities by depth, farthest first
		for (int first = 0; first < this.enemyLimit - 1; first++) {
			// The inner loop stops at the -1 end marker.
			for (int second = first + 1; second < this.enemyLimit && this.enemyIndex[second] != -1; second++) {
				if (this.enemyData[this.enemyIndex[second]][12] > this.enemyData[this.enemyIndex[first]][12]) {
					short tmp = this.enemyIndex[second];
					this.enemyIndex[second] = this.enemyIndex[first];
					this.enemyIndex[first] = tmp;
				}
			}
		}
	}

	public boolean updatePlayer() {
		boolean changed = this.movePlayer();
		if (changed) {
			this.arcIndex++;
			// arcIndex indexes arcOffsetsX and wraps to 0 at its length.
			if (this.arcIndex == this.arcOffsetsX.length) {
				this.arcIndex = 0;
			}
		}
		// weaponState runs 1, 2, 3, then 0. With weapon 3, fireAnimStep additionally steps 0 to 3.
		if (this.weaponState > 0) {
			if (this.weaponState == 1) {
				if (this.weaponIndex == 3) {
					if (this.fireAnimStep == 0) {
						if (this.weaponOffsetY == 0) {
							this.weaponOffsetY += 12;
							this.weaponOffsetX += 8;
							this.fireAnimStep = 1;
						}
					} else if (this.fireAnimStep == 1) {
						if (this.weaponOffsetY <= 0) {
							this.fireRound(false);
							byte slot = 0;
							// Uses the first empty slot of 120. If every slot is taken, no
							// projectile is spawned.
							while (slot < 120) {
								if (this.enemyData[slot] != null) {
									slot++;
									continue;
								}
								// The target is 384 units ahead along the heading, and the start
								// point is 16 units ahead. Both use 12-bit fixed-point sine and
								// cosine.
								int offsetX = 384 * this.cosLookup(this.heading) >> 12;
								int offsetY = 384 * this.sinTable[this.heading] >> 12;
								int targetX = this.playerX + offsetX;
								int targetY = this.playerY + offsetY;
								int startX = 16 * this.cosLookup(this.heading);
								int startY = 16 * this.sinTable[this.heading];
								this.setSpriteAttributes((short) slot, (short) (this.playerX + (startX >> 12)),
										(short) (this.playerY + (startY >> 12)), targetX, targetY, this.playerCell,
										(byte) 1, 4);
								break;
							}
							this.weaponWidth = this.frameSizes[this.weaponIndex][1][0];
							this.weaponHeight = this.frameSizes[this.weaponIndex][1][1];
							this.weaponDropLimit = this.weaponHeight;
							this.phase = 1;
							this.fireAnimStep = 2;
							this.weaponOffsetY -= 4;
							this.weaponOffsetX += 4;
						} else {
							this.weaponOffsetY -= 12;
							this.weaponOffsetX -= 8;
						}
					} else if (this.fireAnimStep == 2) {
						// weaponOffsetY grows by 12 per call until it reaches weaponDropLimit, which was
						// taken from frameSizes.
						if (this.weaponOffsetY < this.weaponDropLimit) {
							this.weaponOffsetY += 12;
							this.weaponOffsetX += 6;
						} else {
							this.phase = 0;
							this.weaponWidth = this.frameSizes[this.weaponIndex][0][0];
							this.weaponHeight = this.frameSizes[this.weaponIndex][0][1];
							this.weaponDropLimit = this.weaponHeight;
							this.fireAnimStep = 3;
							this.weaponOffsetY += 4;
							this.weaponOffsetX -= 4;
							if (this.weaponRounds == 0) {
								this.weaponOffsetY = (short) this.weaponDropLimit;
								this.weaponState = 2;
								this.pendingWeapon = (byte) (this.weaponIndex - 1);
								// A -1 entry in unlockedWeapons makes pendingWeapon fall back to 0.
								if (this.unlockedWeapons[this.pendingWeapon] == -1) {
									this.pendingWeapon = 0;
								}
							}
						}
					} else if (this.fireAnimStep == 3) {
						if (this.weaponOffsetY > 0) {
							this.weaponOffsetY -= 12;
							this.weaponOffsetX -= 6;
						}
						if (this.weaponOffsetY <= 0) {
							this.fireAnimStep = 0;
							this.weaponOffsetY = 0;
							this.weaponOffsetX = 0;
							this.weaponState = 0;
						}
					}
				} else if (this.fireAnimStep == 0) {
					if (this.weaponOffsetY == 0) {
						this.fireRound(true);
						this.facing = 1;
						this.weaponOffsetY -= 4;
						if (this.weaponIndex == 0) {
							this.weaponOffsetX -= 4;
						} else {
							this.weaponOffsetX += 2;
						}
					} else if (this.weaponOffsetY < 0 && this.weaponOffsetY > -6) {
						this.facing = 2;
						this.weaponOffsetY = -6;
						if (this.weaponIndex != 0) {
							this.weaponOffsetX += 2;
						}
					} else if (this.weaponOffsetY == -6) {
						this.fireAnimStep = 1;
						if (this.weaponIndex == 0) {
							this.facing = 1;
						}
					}
				} else if (this.fireAnimStep == 1) {
					if (this.weaponOffsetY < 0) {
						this.weaponOffsetY += 3;
						if (this.weaponIndex == 0 && this.weaponOffsetX < 0) {
							this.weaponOffsetX += 2;
							this.facing = 2;
						} else if (this.weaponIndex != 0) {
							this.weaponOffsetX -= 2;
							this.facing = -1;
						}
					}
					if (this.weaponOffsetY >= 0) {
						this.weaponState = 0;
						this.facing = -1;
						this.fireAnimStep = 0;
						this.weaponOffsetY = 0;
						this.weaponOffsetX = 0;
						if (this.weaponRounds == 0) {
							this.weaponState = 2;
							this.pendingWeapon = (byte) (this.weaponIndex - 1);
							if (this.unlockedWeapons[this.pendingWeapon] == -1) {
								this.pendingWeapon = 0;
							}
						}
						if (this.stageNumber == 5 && this.objectivesLeft == 0) {
							this.pageIndex = 8;
							this.resetFrameBuffers();
							// Moving objectivesLeft from 0 to -1 makes the bomb step run only once.
							this.objectivesLeft--;
						}
					}
				}
			} else if (this.weaponState == 2 && this.weaponOffsetY <= this.weaponDropLimit) {
				this.weaponOffsetY += 8;
				this.weaponOffsetX += 4;
				if (this.weaponOffsetY >= this.weaponDropLimit) {
					this.weaponState = 3;
					if (this.pendingWeapon != -1) {
						// pendingWeapon is reset to -1 so the weapon change is applied once.
						this.weaponIndex = (byte) (this.pendingWeapon - 1);
						this.pendingWeapon = -1;
					}
					this.selectWeapon(true);
				}
			} else if (this.weaponState == 3 && this.weaponOffsetY > 0) {
				this.weaponOffsetY -= 8;
				this.weaponOffsetX -= 4;
				if (this.weaponOffsetY <= 0) {
					this.weaponState = 0;
					this.weaponOffsetY = 0;
					this.weaponOffsetX = 0;
				}
			}
		}
		// Returns true if either the movement or the sprite update reported true.
		if (this.updateDoors()) {
			changed = true;
		}
		return changed;
	}

	public void updateVisible()
	{
		int int3 = 0;
		int int4 = 0;
		int int5 = 0;

		int i2 = heading - 41;
		int j2 = heading + 41;
		int l = 0;
		int l1 = 0;

		int i1 = 0;

		int i3 = 0;

		short j4 = 0;

		int k5 = 0;
		int j5 = 0;

		if (i2 < 0) {
			i2 += 360;
			j2 += 360;
		}

		if (j2 > 360) {
			k5 = (byte) (j2 - 360);
		}
		int i5 = 360 - heading;
		if (i5 >= 360) {
			i5 -= 360;
		}

		try {
			for (int j3 = 0; j3 < objectCount; j3++) {
				if (objectTypes[j3] == 18 || objectTypes[j3] == -1)
					continue;
				j5 = objectPositions[0][j3] - playerX;
				int3 = objectPositions[1][j3] - playerY;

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

				i4 = j5 + ((-(cosLookup(heading) << 1))
						+ (l - 41) * sinTable[heading] >> 12);
				k3 = int3 + ((-(sinTable[heading] << 1))
						- (l - 41) * cosLookup(heading) >> 12);

				// depth along the view direction
				k3 = (i4 * cosLookup(i5) >> 12)
						- (k3 * sinTable[i5] >> 12);

				objectDepths[j3] = (short) k3;

				// Bearings are moved into the same unwrapped range as i2..j2. Angle 350 gives
				// 309..391 and k5 = 31, so a bearing of 10 becomes 370 and falls inside. Angle 20
				// gives 339..421 and k5 = 61.
				if (int5 < k5)
					int5 += 360;

				if (!(int5 < i2) && !(int5 > j2)) {

					hasVisible = true;
					// Bearing j2 maps to column 0. The result is clamped to columns 0..131, which
					// columnDepths covers at two columns per entry.
					int k = (j2 - int5 << 12) / angleSpan;

					if (k < 0)
						k = 0;
					else if (k > 131)
						k = 131;
					// Apparent height shrinks with depth and is rounded down to even. Depth 200
					// gives 13000/250 = 52, and depth 150 gives 65, which becomes 64. A depth of
					// exactly -50 divides by zero, and the catch then ends the whole pass.
					objectHeights[j3] = (short) (13000
							/ (k3 + 50) >> 1 << 1);

					if (tileTypes[objectCells[j3]] == -3) {
						// Offset 3 starts as (100 - height) / 2 + 4. Every branch below that
						// shortens word1 adds the removed amount here, which keeps the sprite's
						// bottom edge in place.
						elementData[j3][3] = (short) ((100 - objectHeights[j3] >> 1) + 4);
						if (objectTypes[j3] < 3 || objectTypes[j3] == 15
								|| objectTypes[j3] == 16) {
							short word1 = objectHeights[j3];
							if (objectTypes[j3] == 15) {
								elementData[j3][3] += word1 - (word1 * 3 >> 2);
								word1 = (short) (word1 * 3 >> 2);
							}
							elementData[j3][3] += word1 - (word1 >> 2);
							j4 = (short) (word1 >> 2);
							objectHeights[j3] = j4;
						} else if (objectTypes[j3] < 6
								|| objectTypes[j3] == 13
								|| objectTypes[j3] == 17
								|| objectTypes[j3] == 14) {
							if (objectTypes[j3] == 14)
								elementData[j3][3] += 2;
							j4 = (short) (objectHeights[j3] / 3);
							if (j4 > 25) {
								elementData[j3][3] += j4 - 25 >> 2;
								j4 = 25;
							}
							elementData[j3][3] += objectHeights[j3] - j4;
							objectHeights[j3] = j4;
						} else if (objectTypes[j3] < 11) {
							elementData[j3][3] += 4;
							j4 = (short) (objectHeights[j3] * 2 / 3);
							short word5 = (short) (spriteSizes[objectTypes[j3]][1] * 2 / 3);
							if (j4 > word5) {
								short word6 = (short) (word5 + (j4 - word5 >> 2));
								if (word6 > spriteSizes[objectTypes[j3]][1])
									word6 = spriteSizes[objectTypes[j3]][1];
								elementData[j3][3] += j4 - word6 >> 2;
								j4 = word6;
							}
							// Beyond depth 384 the sprite is raised by depth / 256, so 512 raises
							// it by 2.
							if (k3 > 384)
								elementData[j3][3] -= k3 >> 8;
							elementData[j3][3] += (objectHeights[j3] - j4) * 3 >> 2;
							objectHeights[j3] = j4;
						}
						if (objectTypes[j3] == 17)
							i1 = (animatedFrames[1][animatedFrames[0][0][animatedFrame]][0]
									* objectHeights[j3] / animatedFrames[1][animatedFrames[0][0][animatedFrame]][1]);
						else
							i1 = spriteSizes[objectTypes[j3]][0]
									* objectHeights[j3] / spriteSizes[objectTypes[j3]][1];
					} else if (tileTypes[objectCells[j3]] == -30) {
						elementData[j3][3] = (short) ((100 - objectHeights[j3] >> 1) + 4);
						l1 = objectTypes[j3];
						if (npcStates[cellSlots[objectCells[j3]]][2] > 0) {
							l1 += npcStates[cellSlots[objectCells[j3]]][2] + (objectTypes[j3] == 11 ? 6
									: 5);
							switch (npcStates[cellSlots[objectCells[j3]]][2]) {
								case 1:
									j4 = (short) (objectHeights[j3] * 9 / 10);
									break;
								case 2:
									j4 = (short) (objectHeights[j3] * 4 / 5);
									break;
								case 3:
									j4 = (short) (objectHeights[j3] * 3 / 8);
									break;
								default:
									break;
							}
							elementData[j3][3] += objectHeights[j3] - j4;
							objectHeights[j3] = j4;
						}
						if (objectHeights[j3] > 100) {
							elementData[j3][3] += objectHeights[j3] - 100 >> 1;
							objectHeights[j3] = 100;
						}
						i1 = spriteSizes[l1][0]
								* objectHeights[j3] / spriteSizes[l1][1];
					} else {
						byte kind = objectTypes[actorIndexes[cellSlots[objectCells[j3]]]];

						if (kind == 1) {

							int l2 = 0;
							if (actorModes[cellSlots[objectCells[j3]]] >= 20) {
								l2 = actorModes[cellSlots[objectCells[j3]]] - 20;
								if (l2 > 2)
									l2 = 2;
								l1 = l2 + 11;
							} else if (actorModes[cellSlots[objectCells[j3]]] < 4) {
								int4 = actorModes[cellSlots[objectCells[j3]]];
								l1 = (int4 & 1) == 1 ? 1
										: int4;
							} else {
								// actorModes 4..11 select frames 3..6 and actorModes 12..19 select frames
								// 7..10, using the low two bits. For example, actorModes 13 gives 4 +
								// 1 + 3 = 8.
								l1 = (actorModes[cellSlots[objectCells[j3]]] < 12 ? 0
										: 4) + (actorModes[cellSlots[objectCells[j3]]] & 3) + 3;
							}
							elementData[j3][3] = (short) ((100 - objectHeights[j3] >> 1)
									+ (objectHeights[j3] >> 1) + 4);
							objectHeights[j3] = (short) (objectHeights[j3] >> 1);
							if (objectHeights[j3] > 50) {
								elementData[j3][3] += objectHeights[j3] - 50 >> 1;
								objectHeights[j3] = 50;
							}
							if (k3 > 384)
								elementData[j3][3] -= k3 >> 8;
							switch (l2) {
								case 1:
									j4 = (short) (objectHeights[j3] * 3 >> 2);
									break;
								case 2:
									j4 = (short) (objectHeights[j3] / 3);
									break;
								default:
									j4 = objectHeights[j3];
									break;
							}
							elementData[j3][3] += objectHeights[j3] - j4;
							objectHeights[j3] = j4;
							i1 = (actorFrameSizes[kind][l1][0]
									* objectHeights[j3] / actorFrameSizes[kind][l1][1]);

						} else {

							if (actorModes[cellSlots[objectCells[j3]]] >= 20) {
								int l2 = actorModes[cellSlots[objectCells[j3]]] - 20;
								short word0 = 0;
								if (l2 > 3)
									l2 = 3;
								l1 = 2 + l2;
								if (objectHeights[j3] > 100) {
									word0 = (short) (objectHeights[j3] - 100 >> 1);
									objectHeights[j3] = 100;
								} else if (objectHeights[j3] < 14)
									objectHeights[j3] = 14;
								elementData[j3][3] = (short) ((100 - objectHeights[j3] >> 1) + word0 + 4);
								if (k3 > 384)
									elementData[j3][3] -= k3 >> 8;
								switch (l2) {
									case 1:
										j4 = (short) (objectHeights[j3] * 2 / 3);
										break;
									case 2:
										j4 = (short) (objectHeights[j3] >> 1);
										break;
									case 3:
										j4 = (short) (objectHeights[j3] / 5);
										break;
									default:
										j4 = objectHeights[j3];
										break;
								}
								elementData[j3][3] += objectHeights[j3] - j4;
								objectHeights[j3] = j4;
							} else {
								if (actorModes[cellSlots[objectCells[j3]]] < 4)
									l1 = 6 + actorModes[cellSlots[objectCells[j3]]];
								else
									l1 = actorModes[cellSlots[objectCells[j3]]] < 12 ? 0
											: 1;
								if (objectHeights[j3] > 100)
									objectHeights[j3] = 100;
								else if (objectHeights[j3] < 18)
									objectHeights[j3] = 18;
								elementData[j3][3] = (short) ((100 - objectHeights[j3] >> 1) + 4);
							}
							i1 = (actorFrameSizes[kind][l1][0]
									* objectHeights[j3] / actorFrameSizes[kind][l1][1]);
						}
					}
					// The element is listed only if the columnDepths entry at its left or right edge
					// column exceeds its depth k3.
					if (i1 > 0) {
						int x1 = k - (i1 >> 1);
						int x2 = x1 + i1;
						if ((x1 >= 0 && x1 <= 131 && columnDepths[x1 >> 1] > k3)
								|| (x2 >= 0 && x2 <= 131 && columnDepths[x2 >> 1] > k3)) {
							if (tileTypes[objectCells[j3]] == -20)
								actorStats[cellSlots[objectCells[j3]]][5] = 1;
							objectDrawOrder[i3] = (short) j3;
							elementData[j3][0] = (short) k;
							elementData[j3][1] = (short) i1;
							i3++;
						}
					}

					// This applies to -20 actors seen this pass whose actorModes is 4..19. For them,
					// actorModes switches direction band when the bearing or distance differs from the
					// values stored last pass.
					if (tileTypes[objectCells[j3]] == -20
							&& actorModes[cellSlots[objectCells[j3]]] < 20
							&& actorStats[cellSlots[objectCells[j3]]][5] == 1
							&& actorModes[cellSlots[objectCells[j3]]] > 3) {
						if (actorStats[cellSlots[objectCells[j3]]][10] > int5) {// left
							if (actorModes[cellSlots[objectCells[j3]]] < 8
									|| (actorModes[cellSlots[objectCells[j3]]] > 11 && actorModes[cellSlots[objectCells[j3]]] < 16)) {
								actorModes[cellSlots[objectCells[j3]]] = (byte) (actorModes[cellSlots[objectCells[j3]]] < 8 ? 8
										: 16);
							}
						} else if (actorStats[cellSlots[objectCells[j3]]][10] < int5) {// right
							if (actorModes[cellSlots[objectCells[j3]]] > 7
									&& actorModes[cellSlots[objectCells[j3]]] < 12
									|| actorModes[cellSlots[objectCells[j3]]] > 15) {
								actorModes[cellSlots[objectCells[j3]]] = (byte) (actorModes[cellSlots[objectCells[j3]]] > 15 ? 12
										: 4);
							}
						}
						// A growing distance moves actorModes into 12..19, and a shrinking one moves
						// it into 4..11. The low three bits of actorModes - 4 are kept, so 6 becomes
						// 14 and 14 becomes 6.
						if (actorStats[cellSlots[objectCells[j3]]][11] < k3) {
							if (actorModes[cellSlots[objectCells[j3]]] < 12)
								actorModes[cellSlots[objectCells[j3]]] = (byte) ((actorModes[cellSlots[objectCells[j3]]] - 4 & 7) + 12);
						} else if (actorStats[cellSlots[objectCells[j3]]][11] > k3)
							if (actorModes[cellSlots[objectCells[j3]]] > 11)
								actorModes[cellSlots[objectCells[j3]]] = (byte) ((actorModes[cellSlots[objectCells[j3]]] - 4 & 7) + 4);
					}
				}
				// These values are stored for every -20 element, visible or not, so the next pass
				// compares against this pass's distance and bearing.
				if (tileTypes[objectCells[j3]] == -20) {
					actorStats[cellSlots[objectCells[j3]]][11] = (short) Math
							.abs(k3);
					actorStats[cellSlots[objectCells[j3]]][10] = (short) int5;
				}
			}

			// order visible elements from the farthest to the nearest
			for (int i = 0; i < objectCount - 1; i++) {
				// The sort and drawElements both stop at the first -1 in objectDrawOrder, so the slots
				// after the i3 entries written in this pass must hold -1.
				for (int j = i + 1; j < objectCount && objectDrawOrder[j] != -1; j++) {
					if (objectDepths[objectDrawOrder[j]] > objectDepths[objectDrawOrder[i]]) {
						short word0 = objectDrawOrder[j];
						objectDrawOrder[j] = objectDrawOrder[i];
						objectDrawOrder[i] = word0;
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

		for (int k = 0; k < objectCount && (objectDrawOrder[k]
				!= -1); k++) {

			i = objectDrawOrder[k];

			if (tileTypes[objectCells[i]] == -3
					|| tileTypes[objectCells[i]] == -30) {
				drawUnit(g, i);
			} else if (tileTypes[objectCells[i]] == -20) {
				drawItem(g, cellSlots[objectCells[i]]);
			}
		}

	}

	public void drawObject(Graphics g, int index) {

		int i2 = 0;
		int[] pixels = null;
		byte frameWidth = 0;
		int k2 = 0, j2 = 0, l2 = 0, i3 = 0, j3 = 0;
		int sprite = 0;
		byte frameHeight = 0;
		try {

			// A width of 0 means nothing to draw, and returning here also keeps the division by
			// width below valid.
			if (enemyData[index][11] == 0)
				return;

			l2 = enemyData[index][11] >> 1;

			if (enemyData[index][16] == -10) {

				sprite = (enemyData[index][9] > 0 ? 3
						: 4);

			} else if (enemyData[index][16] == -1) {
				sprite = enemyData[index][17] + 5;
			} else {
				// Any other kind keeps sprite 0.
				switch (objectTypes[actorIndexes[enemyData[index][16]]]) {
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

			frameWidth = frameDataSizes[sprite][enemyData[index][15]][0];
			frameHeight = frameDataSizes[sprite][enemyData[index][15]][1];

			pixels = new int[enemyData[index][11]
					* enemyData[index][10]];

			// This is the source-column step in 8.8 fixed point. A 32-wide frame drawn 64 wide
			// gives 128, so each source column is used twice.
			int k3 = (frameWidth << 8) / enemyData[index][11];

			i2 = -l2;
			k2 = 0;
			for (int count = 0; count < enemyData[index][11]; count++) {
				// Off-screen columns do not advance k2, so the buffer holds only on-screen
				// columns, and drawing starts at the left edge clamped to 0.
				if ((i3 = enemyData[index][14] + i2) < 0 || i3 > 131) {
					k2--;
				} else if ((enemyData[index][16] == -1) || (enemyData[index][12]
						< columnDepths[i3 >> 1] || (enemyData[index][9] == -2))) {

					j2 = 2;
					drawSpriteColumn(k2, 0, j3 >> 8,
							enemyData[index][10], enemyData[index][15],
							frameData[sprite], frameWidth,
							frameHeight, pixels, 0xff000000,
							enemyData[index][11], j2);
				}
				i2++;
				k2++;
				j3 += k3;
			}

			i2 = enemyData[index][14] - l2;
			if (i2 < 0)
				i2 = 0;

			// Buffer slots that are never written stay 0, which drawRGB with alpha processing
			// treats as fully transparent.
			drawClippedRGB(g, pixels, enemyData[index][11], i2,
					24 + enemyData[index][13], enemyData[index][10]);

			pixels = null;

		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	public void drawUnit(Graphics g, int index)
	{
		int[] pixels = null;
		byte frameWidth = -1;
		byte frameHeight = -1;
		byte byte3 = 0;
		boolean flag = false;
		short word1 = 0;
		byte[][] abyte1 = new byte[1][];

		if (tileTypes[objectCells[index]] == -30)
		{
			// The flag is cleared once read, so 13107 is passed to drawSpriteColumn for this one draw
			// only.
			if (npcStates[cellSlots[objectCells[index]]][1] == 1)
			{
				word1 = 13107;
				npcStates[cellSlots[objectCells[index]]][1] = 0;
			}
			if (npcStates[cellSlots[objectCells[index]]][2] > 0)
			{
				byte byte4 = (byte) (objectTypes[index] - 11);
				abyte1[byte3] = npcFrames[byte4][npcStates[cellSlots[objectCells[index]]][2] - 1];
				// This must pick the same spriteSizes entry that updateVisible used for the width:
				// objectTypes + stage + 6 when objectTypes is 11, otherwise + 5. Otherwise the frame's
				// proportions will not match the computed width.
				byte byte7 = (byte) (objectTypes[index] + npcStates[cellSlots[objectCells[index]]][2] + (byte4 == 0 ? 6 : 5));
				frameWidth = spriteSizes[byte7][0];
				frameHeight = spriteSizes[byte7][1];
				flag = true;
			}
		}
		else if (elementData[index][2] == 1)
			word1 = 13107;
		if (objectTypes[index] == 17)
		{
			frameWidth = animatedFrames[1][animatedFrames[0][0][animatedFrame]][0];
			frameHeight = animatedFrames[1][animatedFrames[0][0][animatedFrame]][1];
			abyte1[byte3] = animatedFrames[2][animatedFrames[0][0][animatedFrame]];
			flag = true;
		}
		if (!flag)
		{
			abyte1[byte3] = objectSprites[objectTypes[index]];
			byte byte5 = objectTypes[index];
			frameWidth = spriteSizes[byte5][0];
			frameHeight = spriteSizes[byte5][1];
		}
		int l1 = elementData[index][1] >> 1;
		pixels = new int[elementData[index][1] * objectHeights[index]];

		int j3 = 0;
		int k3 = (frameWidth << 8) / elementData[index][1];

		for (int count = 0, i2 = -l1, j2 = 0; count < elementData[index][1]; count++, j3 += k3, i2++, j2++)
		{
			int l2 = elementData[index][0] + i2;
			// Off-screen columns do not advance j2. On-screen columns draw only where the depth is
			// below the columnDepths entry plus a 20-unit margin.
			if (l2 < 0 || l2 > 131) {
				j2--;
			}
			else if (objectDepths[index] < columnDepths[l2 >> 1] + 20)
				drawSpriteColumn(j2, 0, j3 >> 8, objectHeights[index], 0, abyte1, frameWidth, frameHeight, pixels, word1,
						elementData[index][1], 1);
		}
		int j4 = elementData[index][0] - l1;

		j4 += shakeOffsetX;

		if (j4 < 0)
			j4 = 0;

		drawClippedRGB(g, pixels, elementData[index][1], j4, elementData[index][3]
				+ 24 + spriteShakeY, objectHeights[index]);
		pixels = null;
		abyte1 = null;
	}

    /**
     * Draws actor i scaled to its on-screen width (elementData[..][1]) and height (objectHeights[..]).
     * Kinds 0 to 3 come from objectTypes. Levels 0-3, 4-11, 12-19 and 20+ select different frames.
     * Below level 20, kinds 0, 2 and 3 compose the frame from a body and an overlay part.
     */
    private void drawItem(Graphics g, int i) {
        byte cellWidth = 0;
        byte cellHeight = 0;
        byte[][] bgData = null;
        // Default tint is opaque black (0xFF000000); only a hit actor of kinds 0 to 3 gets another
        // value.
        int tint = -16777216;
        int frameIndex = 0;
        int upperCol = 0;
        int lowerCol = 0;
        int yOfs = this.elementData[this.actorIndexes[i]][3] + 24 + this.spriteShakeY;
        byte actorKind = this.objectTypes[this.actorIndexes[i]];
        try {
            // a hit actor is drawn once with a tint of its kind
            if (this.actorStats[i][6] == 1) {
                switch (actorKind) {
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
            if (actorKind != 0 && actorKind != 2) {
                if (actorKind == 1) {
                    int frame;
                    // Kind 1 maps actorModes to frames directly: 20→11, 21→12, 22 and above→13; 0→0, 1
                    // and 3→1, 2→2; 4-11→3..6 and 12-19→7..10 by level&3.
                    if (this.actorModes[i] >= 20) {
                        frame = this.actorModes[i] - 20 + 11;
                        if (frame > 13) {
                            frame = 13;
                        }
                    } else if (this.actorModes[i] < 4) {
                        frame = (this.actorModes[i] & 1) == 1 ? 1 : this.actorModes[i];
                    } else {
                        frame = (this.actorModes[i] < 12 ? 0 : 4) + (this.actorModes[i] & 3) + 3;
                    }
                    bgData = new byte[1][];
                    bgData[0] = this.actorFrames[actorKind][frame];
                    cellWidth = this.actorFrameSizes[actorKind][frame][0];
                    cellHeight = this.actorFrameSizes[actorKind][frame][1];
                } else if (actorKind == 3) {
                    // kind is always 1 here: offsets and part sizes are read from row 1, while
                    // frames and cell sizes come from row 3.
                    int kind = actorKind - 2;
                    if (this.actorModes[i] >= 20) {
                        int tier = this.actorModes[i] - 20;
                        if (tier > 3) {
                            tier = 3;
                        }
                        int cell = 2 + tier;
                        // With cell 2..5 this gives frames 13..16. The whole frame set is passed
                        // so drawSpriteColumn picks the frame by this index.
                        frameIndex = cell + 11;
                        cellWidth = this.actorFrameSizes[actorKind][cell][0];
                        cellHeight = this.actorFrameSizes[actorKind][cell][1];
                        bgData = this.actorFrames[actorKind];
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
                        if (this.actorModes[i] < 4) {
                            bodyFrame = this.actorModes[i];
                            cell = 6 + bodyFrame;
                            partFrame = 2;
                            offsetRow = 2;
                            offsetIndex = this.actorModes[i];
                            partSizeIndex = 8;
                            bodyWidth = 31;
                            // The lower body half starts at row 14 for level 0 and row 13
                            // otherwise; startRow shifts the whole body down.
                            splitRow = this.actorModes[i] == 0 ? 14 : 13;
                            startCol = 1;
                            if (this.actorModes[i] == 1) {
                                startRow = 2;
                            } else {
                                startRow = 0;
                            }
                        } else {
                            bodyFrame = this.actorModes[i] < 12 ? (byte) 3 : (byte) 4;
                            // Position within each group of four levels: level 9 gives 5&3 = 1,
                            // and level 14 gives 2.
                            offsetIndex = this.actorModes[i] - 4 & 3;
                            startRow = 0;
                            splitRow = 13;
                            startCol = 0;
                            if (this.actorModes[i] < 12) {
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
                        cellWidth = this.actorFrameSizes[actorKind][cell][0];
                        cellHeight = this.actorFrameSizes[actorKind][cell][1];
                        // The body is placed at row startRow and column startCol inside the cell.
                        // startCol plus bodyWidth must not exceed cellWidth, or rows wrap into the
                        // next.
                        int rowOffset = startRow * cellWidth;
                        int topCol = 0;
                        int bottomCol = 0;
                        int topPos = startCol + rowOffset;
                        int bottomPos = topPos + splitRow * cellWidth;
                        bgData = new byte[1][cellWidth * cellHeight];
                        int length = this.actorFrames[actorKind][bodyFrame].length;
                        int bottomStart = splitRow * bodyWidth;
                        int src = 0;
                        // body: upper and lower halves copied into the cell in one pass
                        for (int j = bottomStart; j < length; j++) {
                            bgData[0][topCol + topPos] = this.actorFrames[actorKind][bodyFrame][src];
                            bgData[0][bottomCol + bottomPos] = this.actorFrames[actorKind][bodyFrame][j];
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
                        byte partX = this.partOffsets[kind][offsetRow][offsetIndex];
                        int partY = this.partOffsets[kind][3][offsetRow] * cellWidth;
                        byte partWidth = this.actorPartSizes[kind][partSizeIndex][0];
                        int partTop = partY + partX;
                        int partHalf = this.actorPartSizes[kind][partSizeIndex][1] >> 1;
                        int partBottom = partTop + partHalf * cellWidth;
                        int partStart = partHalf * this.actorPartSizes[kind][partSizeIndex][0];
                        int partEnd = this.actorPartSizes[kind][partSizeIndex][1] * this.actorPartSizes[kind][partSizeIndex][0];
                        int partTopCol = 0;
                        int partBottomCol = 0;
                        int partSrc = 0;
                        // overlay part: the upper half keeps only opaque pixels
                        for (int j = partStart; j < partEnd; j++) {
                            // Masking off the RGB bits leaves the alpha byte. Only entries whose
                            // alpha is 0xFF overwrite the body, while the lower half is copied
                            // unconditionally.
                            if ((this.colorTable[1][this.actorFrames[actorKind][partFrame][partSrc] & 0xff] & ~0xffffff) == -16777216) {
                                bgData[0][partTopCol + partTop] = this.actorFrames[actorKind][partFrame][partSrc];
                            }
                            bgData[0][partBottomCol + partBottom] = this.actorFrames[actorKind][partFrame][j];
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
                        int barHeight = this.objectHeights[this.actorIndexes[i]] >> 4;
                        if (barHeight < 2) {
                            barHeight = 2;
                        } else if (barHeight > 5) {
                            barHeight = 5;
                        }
                        // The bar sits above the sprite by about 1.5 bar heights plus 2. With
                        // height 3 it starts 3+1+2 = 6 pixels above yOfs.
                        int barY = yOfs - (barHeight + (barHeight >> 1) + 2);
                        int barX = this.elementData[this.actorIndexes[i]][0] - (barWidth >> 1) + this.shakeOffsetX;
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
            } else if (this.actorModes[i] >= 20) {
                int tier = this.actorModes[i] - 20;
                if (tier > 3) {
                    tier = 3;
                }
                int cell = 2 + tier;
                // For kinds 0 and 2, cells 2..5 map to frames 15..18.
                frameIndex = cell + 13;
                cellWidth = this.actorFrameSizes[actorKind][cell][0];
                cellHeight = this.actorFrameSizes[actorKind][cell][1];
                bgData = this.actorFrames[actorKind];
            } else {
                byte bodyFrame;
                int cell;
                int partFrame;
                int offsetRow;
                int offsetIndex;
                int partSizeIndex;
                byte bodyWidth;
                int startRow;
                if (this.actorModes[i] < 4) {
                    bodyFrame = this.actorModes[i];
                    cell = 6 + bodyFrame;
                    partFrame = 4;
                    offsetRow = 2;
                    offsetIndex = this.actorModes[i];
                    partSizeIndex = 8;
                    bodyWidth = this.actorFrameSizes[actorKind][cell][0];
                    if (actorKind == 0) {
                        if (this.actorModes[i] == 1) {
                            startRow = 2;
                        } else if (this.actorModes[i] > 1) {
                            startRow = 3;
                        } else {
                            startRow = 0;
                        }
                    } else if (this.actorModes[i] == 2) {
                        startRow = 8;
                    } else if (this.actorModes[i] == 3) {
                        startRow = 2;
                    } else {
                        startRow = 0;
                    }
                } else {
                    bodyFrame = this.actorModes[i] < 12 ? (byte) 5 : (byte) 6;
                    offsetIndex = this.actorModes[i] - 4 & 3;
                    startRow = 0;
                    if (this.actorModes[i] < 12) {
                        cell = 0;
                        partFrame = offsetIndex + 7;
                        offsetRow = 0;
                        partSizeIndex = offsetIndex;
                        bodyWidth = this.actorFrameSizes[actorKind][cell][0];
                    } else {
                        cell = 1;
                        partFrame = offsetIndex + 11;
                        offsetRow = 1;
                        partSizeIndex = offsetIndex + 4;
                        // Kind 0 at actorModes 12-19 copies 41 bytes per body row at cellWidth stride,
                        // so its cell must be at least 41 wide.
                        bodyWidth = actorKind == 0 ? 41 : this.actorFrameSizes[actorKind][cell][0];
                    }
                }
                cellWidth = this.actorFrameSizes[actorKind][cell][0];
                cellHeight = this.actorFrameSizes[actorKind][cell][1];
                int rowOffset = startRow * cellWidth;
                bgData = new byte[1][cellWidth * cellHeight];
                int length = this.actorFrames[actorKind][bodyFrame].length;
                // Half the height stored at index 2, rounded down, keeps every body row covered by
                // the two-half copy.
                int splitRow = this.actorFrameSizes[actorKind][cell][2] >> 1;
                int topPos = rowOffset;
                int bottomPos = topPos + splitRow * cellWidth;
                int bottomStart = splitRow * bodyWidth;
                int src = 0;
                // body: upper and lower halves copied into the cell in one pass
                for (int j = bottomStart; j < length; j++) {
                    bgData[0][upperCol + topPos] = this.actorFrames[actorKind][bodyFrame][src];
                    bgData[0][lowerCol + bottomPos] = this.actorFrames[actorKind][bodyFrame][j];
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
                byte partX = this.partOffsets[actorKind][offsetRow][offsetIndex];
                int partY = this.partOffsets[actorKind][3][offsetRow] * cellWidth;
                byte partWidth = this.actorPartSizes[actorKind][partSizeIndex][0];
                int partTop = partY + partX;
                int partHalf = this.actorPartSizes[actorKind][partSizeIndex][1] >> 1;
                int partBottom = partTop + partHalf * cellWidth;
                int partStart = partHalf * this.actorPartSizes[actorKind][partSizeIndex][0];
                int partEnd = this.actorPartSizes[actorKind][partSizeIndex][1] * this.actorPartSizes[actorKind][partSizeIndex][0];
                int partTopCol = 0;
                int partBottomCol = 0;
                int partSrc = 0;
                // overlay part: the upper half keeps only opaque pixels
                for (int j = partStart; j < partEnd; j++) {
                    if ((this.colorTable[1][this.actorFrames[actorKind][partFrame][partSrc] & 0xff] & ~0xffffff) == -16777216) {
                        bgData[0][partTopCol + partTop] = this.actorFrames[actorKind][partFrame][partSrc];
                    }
                    bgData[0][partBottomCol + partBottom] = this.actorFrames[actorKind][partFrame][j];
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
            int[] pixels = new int[this.elementData[this.actorIndexes[i]][1] * this.objectHeights[this.actorIndexes[i]]];
            // 8.8 fixed-point step through the source. With cellWidth 40 and on-screen width 20 it
            // is 512, so each screen column advances two source columns.
            int srcStep = (cellWidth << 8) / this.elementData[this.actorIndexes[i]][1];
            int srcX = 0;
            // these actorModes face the other way: sample the frame mirrored
            if (this.actorModes[i] > 7 && this.actorModes[i] < 12 || this.actorModes[i] > 15 && this.actorModes[i] < 20) {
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
                    // columnDepths holds one entry per two screen pixels. A column is written only
                    // while objectDepths is below that entry plus 30; otherwise it stays
                    // transparent.
                    if (this.objectDepths[this.actorIndexes[i]] < this.columnDepths[screenX >> 1] + 30) {
                        this.drawSpriteColumn(destX, 0, srcX >> 8, this.objectHeights[this.actorIndexes[i]], frameIndex, bgData, cellWidth, cellHeight, pixels, tint, this.elementData[this.actorIndexes[i]][1], actorKind + 3);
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
            int drawX = this.elementData[this.actorIndexes[i]][0] - halfWidth + this.shakeOffsetX;
            if (drawX < 0) {
                drawX = 0;
            }
            drawClippedRGB(g, pixels, this.elementData[this.actorIndexes[i]][1], drawX, yOfs, this.objectHeights[this.actorIndexes[i]]);
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("------");
        }
    }

    /**
     * Draws one two-pixel-wide strip per columnDepths entry, smoothing isolated heights just ahead of
     * drawing them.
     */
    private void renderWalls() {
        int stripCount = this.columnDepths.length;
        int stripTop = 0;
        byte frameId = 0;
        byte paletteId = 0;

        for (int i = 0; i < stripCount; i++) {
            // Centres the strip in 100 rows: height 60 gives (100-60)>>1 = 20.
            stripTop = (100 - this.columnHeights[i]) >> 1;
            boolean hasTrigger = false;

            int index;
            if (i + 2 < stripCount)
            {
                index = i + 1;
                // The threshold is an eighth of the middle height: for height 40 it is 5, so
                // neighbours 46 and 47 both exceed it and the middle becomes 46. A middle taller
                // than both neighbours is replaced with no threshold.
                int threshold = this.columnHeights[index] >> 3;
                if (this.columnHeights[i] - this.columnHeights[index] > threshold && this.columnHeights[i + 2] - this.columnHeights[index] > threshold || this.columnHeights[i] < this.columnHeights[index] && this.columnHeights[i + 2] < this.columnHeights[index]) {
                    // This writes into columnHeights, so the next strip is drawn with the smoothed
                    // height and serves as the left neighbour of the next check.
                    this.columnHeights[index] = this.columnHeights[i];
                    if (this.columnTextures[index] != this.columnTextures[i] && this.columnTextures[index] != this.columnTextures[i + 2]) {
                        this.columnTextures[index] = this.columnTextures[i];
                    }
                }
            }

            // A cellTrigger value of -1 means this strip has no trigger.
            if (this.cellTrigger[this.columnCells[i]] != -1 && this.columnSides[i] == this.triggerInfo[this.cellTrigger[this.columnCells[i]]][2]) {
                hasTrigger = true;
                paletteId = this.triggerInfo[this.cellTrigger[this.columnCells[i]]][1];
                // frameId and paletteId are declared outside the loop. A trigger value outside
                // 1..4 passes on the frameId left by an earlier strip, or 0 if none.
                switch (this.doorStates[this.triggerInfo[this.cellTrigger[this.columnCells[i]]][0]]) {
                    case 1:
                    case 2:
                    case 3:
                        frameId = 17;
                        break;
                    case 4:
                        if ((this.doorLocks[this.triggerInfo[this.cellTrigger[this.columnCells[i]]][0]] & 1) == 1) {
                            frameId = 19;
                        } else {
                            frameId = 18;
                        }
                }
            }

            // Strip i is drawn at x = i×2.
            this.drawTileColumn(i << 1, stripTop, this.textureColumns[i], this.columnHeights[i], this.columnTextures[i], this.wallTextures, hasTrigger, paletteId, frameId);
        }
    }

    // Casts one ray per screen column and fills the column buffers (height, depth, texture, side, cell).
    public void castRays() {
        int tileSize = 128;
        int startAngle = this.heading;
        int vertHitX = 0;
        int horzHitY = 0;
        int horzHitX = 0;
        int vertHitY = 0;
        // 66 rays, written at ray + 33, so every column array needs at least 66 entries.
        int halfRays = 33;
        // Expects heading in 0..359. A single add or subtract brings these angles back into range
        // only within one turn.
        int viewAngle = 360 - this.heading;
        int lastVertDepth = -1;
        if (viewAngle >= 360) {
            viewAngle -= 360;
        }
        startAngle += 41;
        if (startAngle < 0) {
            startAngle += 360;
        } else if (startAngle >= 360) {
            startAngle -= 360;
        }
        int rayAngle = startAngle;
        // angle in quarter degrees, stepped by 5 per column
        int fineAngle = rayAngle << 2;
        for (int ray = -halfRays; ray < halfRays; ray++) {
            // Each ray starts off the player: two units back along the ray and `ray` units
            // sideways. The >>12 drops the 12 fractional bits of the table values.
            int eyeX = this.playerX + (-(cosLookup(rayAngle) << 1) + ray * sinTable[rayAngle] >> 12);
            int eyeY = this.playerY + (-(sinTable[rayAngle] << 1) - ray * cosLookup(rayAngle) >> 12);
            int complement = 90 - rayAngle;
            if (complement < 0) {
                complement += 360;
            } else if (complement >= 360) {
                complement -= 360;
            }
            int quadrantAngle;
            int horzStepY;
            int horzY;
            int horzX;
            int horzRowOffset;
            int vertEdgeOffset;
            int vertStepSign;
            if (rayAngle >= 0 && rayAngle < 180) {
                if (rayAngle >= 90) {
                    quadrantAngle = 90 - (rayAngle - 90);
                } else {
                    quadrantAngle = rayAngle;
                }
                horzStepY = tileSize;
                if (eyeY < 0) {
                    // Snaps the start to the next horizontal grid line in the ray's direction,
                    // using the position within the 128-unit cell. For example, eyeY 200 gives 200
                    // + (128 - 72) = 256, and eyeY -200 gives -200 + 72 = -128.
                    horzY = eyeY + (Math.abs(eyeY) & 0x7f);
                } else {
                    horzY = eyeY + (horzStepY - Math.abs(eyeY & 0x7f));
                }
                int offset = (horzY - eyeY) * (rayAngle > 90 ? -tanTable[360 - complement] : tanTable[complement]);
                // The whole sum is shifted right by 12 because + binds tighter than >>. For a
                // negative offset, one unit (4096) is added first, since the arithmetic shift
                // floors negative results.
                horzX = offset + ((eyeX << 12) + (offset < 0 ? 4096 : 0)) >> 12;
                // The one-unit nudge applies only at 45, 135, 225 and 315 degrees. The vertical
                // crossing gets the same nudge further down.
                if (rayAngle % 45 == 0 && rayAngle % 90 != 0) {
                    horzX++;
                }
                horzRowOffset = -1;
                vertEdgeOffset = 1;
                vertStepSign = 1;
            } else {
                if (rayAngle < 270) {
                    quadrantAngle = rayAngle - 180;
                } else {
                    quadrantAngle = 90 - (rayAngle - 270);
                }
                horzStepY = -tileSize;
                if (eyeY <= 0) {
                    horzY = eyeY + (horzStepY + (Math.abs(eyeY) & 0x7f));
                } else {
                    horzY = eyeY - Math.abs(eyeY & 0x7f);
                }
                int offset = (horzY - eyeY) * (rayAngle >= 270 ? tanTable[complement] : -tanTable[360 - complement]);
                horzX = offset + ((eyeX << 12) + (offset < 0 ? 4096 : 0)) >> 12;
                horzRowOffset = 0;
                vertStepSign = -1;
                if (rayAngle % 45 == 0 && rayAngle % 90 != 0) {
                    horzX++;
                }
                vertEdgeOffset = -1;
            }
            int vertStepX;
            int vertX;
            int vertY;
            int vertColOffset;
            int horzStepSign;
            int horzEdgeOffset;
            if (rayAngle >= 90 && rayAngle < 270) {
                vertStepX = -tileSize;
                if (eyeX <= 0) {
                    vertX = eyeX + (vertStepX + (Math.abs(eyeX) & 0x7f));
                } else {
                    vertX = eyeX - Math.abs(eyeX & 0x7f);
                }
                int product = tanTable[rayAngle >= 180 ? rayAngle - 180 : rayAngle] * (vertX - eyeX);
                vertY = product + ((eyeY << 12) + (product < 0 ? 4096 : 0)) >> 12;
                vertColOffset = -1;
                horzStepSign = -1;
                if (rayAngle % 45 == 0 && rayAngle % 90 != 0) {
                    vertY++;
                }
                horzEdgeOffset = -1;
            } else {
                vertStepX = tileSize;
                if (eyeX < 0) {
                    vertX = eyeX + (Math.abs(eyeX) & 0x7f);
                } else {
                    vertX = eyeX + (vertStepX - Math.abs(eyeX & 0x7f));
                }
                int product = tanTable[rayAngle >= 270 ? rayAngle - 180 : rayAngle] * (vertX - eyeX);
                vertY = product + ((eyeY << 12) + (product < 0 ? 4096 : 0)) >> 12;
                vertColOffset = 0;
                horzStepSign = 1;
                if (rayAngle % 45 == 0 && rayAngle % 90 != 0) {
                    vertY++;
                }
                horzEdgeOffset = 1;
            }
            // walk vertical and horizontal grid lines until both have hit something
            int remaining = 2;
            int vertDone = 0;
            int horzDone = 0;
            int vertDist = 1073741824;
            int horzDist = 1073741824;
            int vertCell = 0;
            int horzCell = 0;
            // The loop ends only when both walks have hit, so the 2^30 starting distances are
            // always replaced. Row and column are clamped to the map, so the walk terminates only
            // if the clamped edge cells are walls (>= 0); otherwise it never stops.
            while (remaining > 0) {
                if (vertDone == 0) {
                    int row;
                    if (Math.abs(vertY % 128) == 0) {
                        // World coordinates are centred on the map, and y grows upward while rows
                        // grow downward. With mapHeight 16, y 1023 maps to row 0 and y -1024 to
                        // row 16, which is then clamped to 15. On an exact grid line,
                        // vertEdgeOffset moves the lookup into the cell on the ray's side.
                        row = (mapHeight >> 1) * 128 - (vertY + vertEdgeOffset) >> 7;
                    } else {
                        row = (mapHeight >> 1) * 128 - vertY >> 7;
                    }
                    // A crossing beyond the top of the map is pinned to row 0 and the matching
                    // left or right map edge.
                    if (vertY > (mapHeight >> 1) * 128) {
                        row = 0;
                        vertX = vertX > 0 ? (mapWidth >> 1) * 128 : -(mapWidth >> 1) * 128;
                    }
                    int clampedRow = row >= mapHeight ? mapHeight - 1 : row < 0 ? 0 : row;
                    // With mapWidth 16, x -1024 is column 0 and x 0 is column 8. vertColOffset -1
                    // selects the cell left of the line when the ray heads left.
                    int col = (vertX + (mapWidth >> 1) * 128 >> 7) + vertColOffset;
                    int clampedCol = col >= mapWidth ? mapWidth - 1 : col < 0 ? 0 : col;
                    vertCell = clampedRow * mapWidth + clampedCol;
                    // Any cell value >= 0 blocks the ray and -15 is a door. Every other negative
                    // value is empty and is stepped over.
                    if (tileTypes[vertCell] >= 0 || tileTypes[vertCell] == -15) {
                        int slope = foldAngle(rayAngle);
                        int passThrough = tileTypes[vertCell] == -15 ? 1 : 0;
                        int savedY = vertY;
                        int savedX = vertX;
                        if (passThrough != 0) {
                            // doors sit half a cell deep
                            vertY += vertStepSign * rayDeltaTable[quadrantAngle + 90] >> 1;
                            vertX += vertStepX >> 1;
                            int offset = Math.abs(vertY & 0x7f);
                            // Bits 5-6 of the door flags give the door type. Type 1 is solid
                            // within doorOpenings of either cell edge, type 2 only within
                            // doorOpenings of the low edge. Any other type, or an offset outside
                            // those bands, lets the ray continue.
                            if ((doorFlags[cellSlots[vertCell]] >> 5 & 3) == 1 && (offset <= doorOpenings[cellSlots[vertCell]] || offset >= 128 - doorOpenings[cellSlots[vertCell]])
                                    || (doorFlags[cellSlots[vertCell]] >> 5 & 3) == 2 && offset <= doorOpenings[cellSlots[vertCell]]) {
                                passThrough = 0;
                            } else {
                                // On a miss the half-cell advance is undone, so the regular
                                // stepping below resumes from the grid line.
                                vertY = savedY;
                                vertX = savedX;
                            }
                        }
                        if (passThrough == 0) {
                            // From slope index 9 up, distance comes from the y difference times
                            // invSinTable (8 fractional bits). Below that, the raw x difference is
                            // used.
                            if (slope >= 9) {
                                vertDist = Math.abs(Math.abs(vertY - eyeY) * invSinTable[slope]) >> 8;
                            } else {
                                vertDist = Math.abs(vertX - eyeX);
                            }
                            vertHitX = vertX;
                            vertHitY = vertY;
                            vertDone = 1;
                            remaining--;
                        }
                    }
                    if (vertDone == 0) {
                        // quadrantAngle is always 0..90, so rayDeltaTable needs at least 181 entries
                        // for this +90 index.
                        vertY += vertStepSign * rayDeltaTable[quadrantAngle + 90];
                        vertX += vertStepX;
                    }
                }
                if (horzDone == 0) {
                    int row = ((mapHeight >> 1) * 128 - horzY >> 7) + horzRowOffset;
                    int clampedRow = row >= mapHeight ? mapHeight - 1 : row < 0 ? 0 : row;
                    int col;
                    if (horzX % 128 == 0) {
                        col = (mapWidth >> 1) * 128 + (horzX + horzEdgeOffset) >> 7;
                    } else {
                        col = (mapWidth >> 1) * 128 + horzX >> 7;
                    }
                    // A crossing beyond the left map edge is pinned to column 0 and to the top or
                    // bottom edge.
                    if (horzX < -(mapWidth >> 1) * 128) {
                        col = 0;
                        horzX = -(mapWidth >> 1) * 128;
                        horzY = horzY > 0 ? (mapHeight >> 1) * 128 : -(mapHeight >> 1) * 128;
                    }
                    int clampedCol = col >= mapWidth ? mapWidth - 1 : col < 0 ? 0 : col;
                    horzCell = clampedRow * mapWidth + clampedCol;
                    if (tileTypes[horzCell] >= 0 || tileTypes[horzCell] == -15) {
                        int slope = foldAngle(rayAngle);
                        int hit = tileTypes[horzCell] >= 0 ? 1 : 0;
                        int savedX = horzX;
                        int savedY = horzY;
                        if (hit == 0) {
                            horzX += horzStepSign * rayDeltaTable[quadrantAngle] >> 1;
                            horzY += horzStepY >> 1;
                            int offset = Math.abs(horzX & 0x7f);
                            if ((doorFlags[cellSlots[horzCell]] >> 5 & 3) == 1 && (offset <= doorOpenings[cellSlots[horzCell]] || offset >= 128 - doorOpenings[cellSlots[horzCell]])
                                    || (doorFlags[cellSlots[horzCell]] >> 5 & 3) == 2 && offset <= doorOpenings[cellSlots[horzCell]]) {
                                hit = 1;
                            } else {
                                horzX = savedX;
                                horzY = savedY;
                            }
                        }
                        if (hit != 0) {
                            if (slope <= 81) {
                                horzDist = Math.abs((horzX - eyeX) * invCosTable[slope]) >> 8;
                            } else {
                                horzDist = Math.abs(horzY - eyeY);
                            }
                            horzHitY = horzY;
                            horzHitX = horzX;
                            horzDone = 1;
                            remaining--;
                        }
                    }
                    if (horzDone == 0) {
                        horzX += horzStepSign * rayDeltaTable[quadrantAngle];
                        horzY += horzStepY;
                    }
                }
            }
            // The nearer hit wins. A horizontal distance of 0 also selects the vertical hit, and a
            // vertical distance of 0 selects the horizontal one.
            if (vertDist > 0 && vertDist < Math.abs(horzDist) || horzDist == 0) {
                // The offset within the 128-unit cell divided by 4 gives a texture column of
                // 0..31. For example, y 200 gives 72 >> 2 = 18.
                textureColumns[ray + halfRays] = (short) ((vertHitY & 0x7f) >> 2);
                // Rotating by viewAngle (minus the heading) turns the hit into depth along the
                // view direction rather than ray length.
                vertHitX = ((vertHitX - this.playerX) * cosLookup(viewAngle) >> 12) - ((vertHitY - this.playerY) * sinTable[viewAngle] >> 12);
                // Height is 13000 / (depth + 50), rounded down to even. Depth 150 gives 65, stored
                // as 64. The +50 keeps depth 0 from dividing by zero.
                columnHeights[ray + halfRays] = (short) (13000 / (vertHitX + 50) >> 1 << 1);
                columnDepths[ray + halfRays] = (short) vertHitX;
                columnCells[ray + halfRays] = (short) vertCell;
                if (tileTypes[vertCell] == -15) {
                    // Low 5 flag bits choose the door texture, and side -1 marks a door column.
                    columnTextures[ray + halfRays] = (byte) (doorFlags[cellSlots[vertCell]] & 0x1f);
                    columnSides[ray + halfRays] = -1;
                    // Slides the door texture by its opening. With opening 32, type 1 shifts by 16
                    // - 8 = 8 away from the middle, and other types shift by 31 - 8 = 23.
                    if ((doorFlags[cellSlots[vertCell]] >> 5 & 3) == 1) {
                        if (textureColumns[ray + halfRays] <= 16) {
                            textureColumns[ray + halfRays] += 16 - (doorOpenings[cellSlots[vertCell]] >> 2);
                        } else {
                            textureColumns[ray + halfRays] -= 16 - (doorOpenings[cellSlots[vertCell]] >> 2);
                        }
                    } else {
                        textureColumns[ray + halfRays] += 31 - (doorOpenings[cellSlots[vertCell]] >> 2);
                    }
                } else {
                    // Each wall cell packs four face textures, one per byte. Bits 8-15 are seen
                    // from rays heading left, 24-31 heading right, 16-23 heading up and 0-7
                    // heading down. Sides 1, 3, 2 and 0 match these faces.
                    columnTextures[ray + halfRays] = (byte) (vertColOffset == -1 ? tileTypes[vertCell] >> 8 & 0xff : tileTypes[vertCell] >> 24 & 0xff);
                    columnSides[ray + halfRays] = (byte) (vertColOffset == -1 ? 1 : 3);
                }
                lastVertDepth = vertHitX;
            } else if (vertDist != 0 && (horzDist <= 0 || horzDist >= Math.abs(vertDist))) {
                // equal distances: keep the side the previous column used (the first column
                // takes the horizontal side)
                if (vertDist > 0 && vertDist == horzDist) {
                    if (lastVertDepth != -1) {
                        textureColumns[ray + halfRays] = (short) ((vertHitY & 0x7f) >> 2);
                        vertHitX = ((vertHitX - this.playerX) * cosLookup(viewAngle) >> 12) - ((vertHitY - this.playerY) * sinTable[viewAngle] >> 12);
                        columnHeights[ray + halfRays] = (short) (13000 / (vertHitX + 50) >> 1 << 1);
                        columnDepths[ray + halfRays] = (short) vertHitX;
                        columnCells[ray + halfRays] = (short) vertCell;
                        if (tileTypes[vertCell] == -15) {
                            columnTextures[ray + halfRays] = (byte) (doorFlags[cellSlots[vertCell]] & 0x1f);
                            columnSides[ray + halfRays] = -1;
                            if ((doorFlags[cellSlots[vertCell]] >> 5 & 3) == 1) {
                                if (textureColumns[ray + halfRays] <= 16) {
                                    textureColumns[ray + halfRays] += 16 - (doorOpenings[cellSlots[vertCell]] >> 2);
                                } else {
                                    textureColumns[ray + halfRays] -= 16 - (doorOpenings[cellSlots[vertCell]] >> 2);
                                }
                            } else {
                                textureColumns[ray + halfRays] += 31 - (doorOpenings[cellSlots[vertCell]] >> 2);
                            }
                        } else {
                            columnTextures[ray + halfRays] = (byte) (vertColOffset == -1 ? tileTypes[vertCell] >> 8 & 0xff : tileTypes[vertCell] >> 24 & 0xff);
                            columnSides[ray + halfRays] = (byte) (vertColOffset == -1 ? 1 : 3);
                        }
                        lastVertDepth = vertHitX;
                    } else {
                        textureColumns[ray + halfRays] = (short) ((horzHitX & 0x7f) >> 2);
                        horzHitX = ((horzHitX - this.playerX) * cosLookup(viewAngle) >> 12) - ((horzHitY - this.playerY) * sinTable[viewAngle] >> 12);
                        columnHeights[ray + halfRays] = (short) (13000 / (horzHitX + 50) >> 1 << 1);
                        columnDepths[ray + halfRays] = (short) horzHitX;
                        columnCells[ray + halfRays] = (short) horzCell;
                        if (tileTypes[horzCell] == -15) {
                            columnTextures[ray + halfRays] = (byte) (doorFlags[cellSlots[horzCell]] & 0x1f);
                            columnSides[ray + halfRays] = -1;
                            if ((doorFlags[cellSlots[horzCell]] >> 5 & 3) == 1) {
                                if (textureColumns[ray + halfRays] <= 16) {
                                    textureColumns[ray + halfRays] += 16 - (doorOpenings[cellSlots[horzCell]] >> 2);
                                } else {
                                    textureColumns[ray + halfRays] -= 16 - (doorOpenings[cellSlots[horzCell]] >> 2);
                                }
                            } else {
                                textureColumns[ray + halfRays] += 31 - (doorOpenings[cellSlots[horzCell]] >> 2);
                            }
                        } else {
                            columnTextures[ray + halfRays] = (byte) (horzRowOffset == -1 ? tileTypes[horzCell] >> 16 & 0xff : tileTypes[horzCell] & 0xff);
                            columnSides[ray + halfRays] = (byte) (horzRowOffset == -1 ? 2 : 0);
                        }
                        lastVertDepth = -1;
                    }
                }
            } else {
                textureColumns[ray + halfRays] = (short) ((horzHitX & 0x7f) >> 2);
                horzHitX = ((horzHitX - this.playerX) * cosLookup(viewAngle) >> 12) - ((horzHitY - this.playerY) * sinTable[viewAngle] >> 12);
                columnHeights[ray + halfRays] = (short) (13000 / (horzHitX + 50) >> 1 << 1);
                columnDepths[ray + halfRays] = (short) horzHitX;
                columnCells[ray + halfRays] = (short) horzCell;
                if (tileTypes[horzCell] == -15) {
                    columnTextures[ray + halfRays] = (byte) (doorFlags[cellSlots[horzCell]] & 0x1f);
                    columnSides[ray + halfRays] = -1;
                    if ((doorFlags[cellSlots[horzCell]] >> 5 & 3) == 1) {
                        if (textureColumns[ray + halfRays] <= 16) {
                            textureColumns[ray + halfRays] += 16 - (doorOpenings[cellSlots[horzCell]] >> 2);
                        } else {
                            textureColumns[ray + halfRays] -= 16 - (doorOpenings[cellSlots[horzCell]] >> 2);
                        }
                    } else {
                        textureColumns[ray + halfRays] += 31 - (doorOpenings[cellSlots[horzCell]] >> 2);
                    }
                } else {
                    columnTextures[ray + halfRays] = (byte) (horzRowOffset == -1 ? tileTypes[horzCell] >> 16 & 0xff : tileTypes[horzCell] & 0xff);
                    columnSides[ray + halfRays] = (byte) (horzRowOffset == -1 ? 2 : 0);
                }
                lastVertDepth = -1;
            }
            // Heights are kept within 12..220 whatever the depth.
            if (columnHeights[ray + halfRays] < 12) {
                columnHeights[ray + halfRays] = 12;
            } else if (columnHeights[ray + halfRays] > 220) {
                columnHeights[ray + halfRays] = 220;
            }
            // Rays sweep in quarter-degree steps of 5 (1.25 degrees). The 66 columns run from
            // heading+41 down to heading-40.25. rayAngle truncates to whole degrees, so adjacent
            // columns can share a table index.
            fineAngle -= 5;
            if (fineAngle < 0) {
                fineAngle += 1440;
            }
            rayAngle = fineAngle >> 2;
            if (rayAngle < 0) {
                rayAngle += 360;
            }
        }
    }

    private void drawBackground(Graphics graphics) {
        int color = graphics.getColor();
        graphics.setColor(0);
        // Clears the 102-row band from y 23, then fills two 49-row bands split at y 74.
        graphics.fillRect(0, 23, this.screenWidth, 102);
        graphics.setColor(8750469);
        graphics.fillRect(0, 25, this.screenWidth, 49);
        graphics.setColor(3815994);
        graphics.fillRect(0, 74, this.screenWidth, 49);
        graphics.setColor(color);
    }

    private void clearBackground(Graphics graphics) {
        int color = graphics.getColor();
        graphics.setColor(0);
        graphics.fillRect(0, 23, this.screenWidth, 102);
        graphics.setColor(color);
    }

    /**
     * Glyphs are cut from a strip 256 pixels wide and 9 rows high: fontGlyphs[1] gives the x
     * offset, fontGlyphs[0] the width. Negative codes are skipped without advancing, and each
     * drawn glyph is followed by a 1-pixel gap.
     */
    private void drawText(Graphics graphics, byte[] glyphs, int x, int y, int style, int start, int paletteIndex) {
        int drawn = 0;
        for (int index = start; index < glyphs.length; index++) {
            if (glyphs[index] >= 0) {
                // glyph 43 is a blank that only advances the pen
                if (glyphs[index] != 43) {
                    graphics.drawRGB(this.imagePixels[paletteIndex], this.fontGlyphs[1][glyphs[index]] & 255, 256, x, y, this.fontGlyphs[0][glyphs[index]], 9, true);
                }
                x += this.fontGlyphs[0][glyphs[index]] + 1;
            }
            drawn++;
        }
    }

    private void drawNumber(Graphics graphics, int value, int right, int y, int style, int paletteIndex) {
        byte[] digits;
        int length = 0;
        // Digit glyph codes are digit + 31. Values 0 and 1 take the single-glyph branch because
        // the counting loop gives length 0 for 0. A negative value gives no digits and draws
        // nothing.
        if (value < 0 || value >= 2) {
            for (int power = 1; power <= value; power *= 10) {
                length++;
            }
            digits = new byte[length];
            int divisor = 1;
            for (int index = 0; index < length; index++) {
                digits[(length - index) - 1] = (byte) (((value / divisor) % 10) + 31);
                divisor *= 10;
            }
        } else {
            length = 1;
            digits = new byte[]{(byte) (value + 31)};
        }
        // Right-aligned at 6 pixels per digit. For example, 123 is drawn as codes 32, 33, 34
        // starting at right - 18.
        drawText(graphics, digits, right - (length * 6), y, style, 0, paletteIndex);
    }

    private void drawHud(Graphics graphics) {
        byte[] digits = new byte[5];
        int seconds = this.clockMillis / 1000;
        // Glyph 42 separates minutes and seconds.
        digits[2] = 42;
        int pair = 0;
        int divisor = 60;
        int pos = 0;
        // First pass writes two-digit minutes, second pass the remaining seconds. For example, 125
        // seconds gives 02:05.
        while (pair < 2) {
            digits[pos] = (byte) (31 + seconds / divisor / 10);
            digits[pos + 1] = (byte) (31 + seconds / divisor % 10);
            pos += 3;
            seconds %= divisor;
            pair++;
            divisor /= 60;
        }
        int blink;
        if (this.timerMode == 1) {
            // With timerMode 1, the timer is hidden for the first 400 of every 1000 ticks, except
            // at tick 0 or while animating.
            blink = this.clockMillis / 100 % 10;
            if (blink >= 4 || this.clockMillis == 0 || this.panelAnimating) {
                blink = -1;
            }
        } else {
            blink = -1;
        }
        if (blink == -1) {
            drawText(graphics, digits, 51, 14, 0, 0, 7);
        }
        if (this.stageNumber != 1 && this.stageNumber != 10) {
            int dotY = 14;
            int dotX = 26;
            // Dots land at x 26, 37, 90 and 101. An unlockedWeapons entry of -1 gets the third colour.
            // Slot 0 never takes the damage-table colour.
            for (int slot = 0; slot < 4; slot++) {
                int dotColor;
                if (this.unlockedWeapons[slot] != -1) {
                    if (slot != 0 && this.weaponStats[slot][1] + this.weaponStats[slot][4] <= 0) {
                        dotColor = 11929865;
                    } else {
                        dotColor = 368660;
                    }
                } else {
                    dotColor = 10461087;
                }
                graphics.setColor(dotColor);
                graphics.fillArc(dotX, dotY, this.dotSize, this.dotSize, 0, 360);
                dotX += 11;
                if (slot == 1) {
                    dotX += 42;
                }
            }
        }
        int barY = 126;
        int barX = 12;
        // Scales health 0..100 to a 108-pixel bar, so health 50 fills 54. The remainder is drawn
        // in the second colour.
        int filled = 108 * this.playerHealth / 100;
        graphics.setColor(16450051);
        graphics.fillRect(barX, barY, filled, 2);
        graphics.setColor(255);
        graphics.fillRect(barX + filled, barY, 108 - filled, 2);
        if (this.firstPersonMode == 1) {
            int ammoX;
            // Moves the right edge of the ammo count by digit count.
            if (this.weaponRounds > 99) {
                ammoX = 96;
            } else if (this.weaponRounds > 9) {
                ammoX = 94;
            } else {
                ammoX = 90;
            }
            drawNumber(graphics, this.weaponRounds, ammoX, 155, 0, 7);
            graphics.drawRGB(this.weaponPixels[this.weaponIndex], 0, this.weaponSizes[this.weaponIndex][0], this.weaponPositions[0][this.weaponIndex], this.weaponPositions[1][this.weaponIndex], this.weaponSizes[this.weaponIndex][0], this.weaponSizes[this.weaponIndex][1], true);
            graphics.drawRGB(this.hudSpritePixels[this.weaponIndex + 3], 0, this.overlaySizes[this.weaponIndex][0], this.weaponPositions[2][this.weaponIndex], this.weaponPositions[3][this.weaponIndex], this.overlaySizes[this.weaponIndex][0], this.overlaySizes[this.weaponIndex][1], true);
            if ((this.stageNumber == 5 || this.stageNumber == 7) && this.spritePixels != null) {
                int countX;
                if (this.objectivesLeft > 9) {
                    countX = 12;
                } else {
                    countX = 6;
                }
                // A negative item count is shown as 0.
                byte shownCount = this.objectivesLeft >= 0 ? this.objectivesLeft : 0;
                int iconIndex;
                int sizeIndex;
                int iconY;
                if (this.stageNumber == 5) {
                    iconIndex = 0;
                    sizeIndex = 17;
                    iconY = 31;
                } else {
                    iconIndex = 1;
                    sizeIndex = 22;
                    iconY = 30;
                }
                graphics.drawRGB(this.spritePixels[iconIndex], 0, this.spriteSizes[sizeIndex][0], 3, iconY, this.spriteSizes[sizeIndex][0], this.spriteSizes[sizeIndex][1], true);
                int countY;
                if (this.stageNumber == 5) {
                    countX += 21;
                    countY = 33;
                } else {
                    countX += 23;
                    countY = 35;
                }
                drawNumber(graphics, shownCount, countX, countY, 0, 7);
            }
        }
    }

    private void drawFrame(Graphics graphics) {
        // Draws without alpha, and the scan length is screenWidth, so titlePixels[0] must hold
        // screenWidth * screenHeight pixels.
        graphics.drawRGB(this.titlePixels[0], 0, this.screenWidth, 0, 0, this.screenWidth, this.screenHeight, false);
    }

    private void drawBlackPanel(Graphics graphics) {
        int color = graphics.getColor();
        graphics.setColor(0);
        graphics.fillRect(0, 24, this.screenWidth, 127);
        graphics.setColor(color);
    }

    private void drawButtons(Graphics graphics) {
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        graphics.drawImage(this.icons[4], 0, 24, 20);
        for (int i = 0; i < 5; i++) {
            // the highlighted variant of the selected button is five images further on
            graphics.drawImage(this.icons[i + 9 + (i == this.menuCursor ? 5 : 0)], this.buttonPositions[0], this.buttonPositions[i + 1] + 24, 20);
        }
    }

    private void drawTopIcon(Graphics graphics) {
        graphics.drawImage(this.icons[6], 0, 24, 20);
    }

    private void drawFadeOverlay(Graphics graphics) {
        int alpha = (this.fadeLevel << 4 | 0xf) << 24;
        // A fade that has ended at 0 leaves nothing darkened.
        if (fadeLevel == 0) {
            return;
        }
        // A black screen of that alpha, drawn as an image so that the host blends it.
        int[] pixels = new int[screenWidth * screenHeight];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = alpha;
        }
        graphics.drawImage(Image.createRGBImage(pixels, screenWidth, screenHeight, true), 0, 0, 20);
    }

    private void drawMainMenu(Graphics graphics) {
        int color = graphics.getColor();
        int[] underline = new int[3];
        int top = 24;
        int underlineWidth = 0;
        graphics.setColor(0);
        graphics.fillRect(0, 24, screenWidth, screenHeight - footerHeight - 24);
        int row = 0;
        int textIndex = 0;
        while (row < 3) {
            // Centred assuming 6 px per character; the shift halves the free width.
            int textX = screenWidth - messageTexts[textIndex % 3].length * 6 >> 1;
            int textY;
            if (row == 0) {
                textY = 30 + top;
            } else {
                textY = 37 + row * 15 + top;
            }
            drawText(graphics, messageTexts[textIndex % 3], textX, textY, 0, 0, 11);
            // underline the selected entry
            if (row > 0 && row - 1 == menuCursor) {
                // Width comes from the per-glyph widths plus 1 px spacing, not the fixed 6 px used
                // for centring. underlineWidth only grows, and just the selected row reads it.
                for (int c = messageTexts[textIndex % 4].length - 1; c >= 0; c--) {
                    underlineWidth += fontGlyphs[0][messageTexts[textIndex % 4][c]] + 1;
                }
                underline[0] = textX - 1;
                underline[1] = textX + underlineWidth - 1;
                underline[2] = textY + 9;
                graphics.setColor(16777215);
                graphics.drawLine(underline[0], underline[2], underline[1], underline[2]);
            }
            row++;
            textIndex++;
        }
        graphics.setColor(color);
    }

    private void drawLevelSummary(Graphics graphics) {
        int top = 24;
        drawBlackPanel(graphics);
        int titleX = (screenWidth - (summaryTexts[5].length + 1) * 6 >> 1) - 4;
        // From stageNumber 11 on, the final texts replace the title and the totals replace the
        // per-level stats.
        if (stageNumber < 11) {
            drawText(graphics, summaryTexts[5], titleX, top + 15, 0, 0, 11);
            // The number follows the title after 3 character cells for levels 1..9 and 4 cells for
            // two-digit levels.
            drawNumber(graphics, stageNumber + 1, titleX + (summaryTexts[5].length + (stageNumber < 9 ? 3 : 4)) * 6, top + 15, 0, 11);
        } else {
            int firstX = (screenWidth - endingLines[0].length * 6 >> 1) - 2;
            drawText(graphics, endingLines[0], firstX, top + 10, 0, 0, 11);
            int secondX = (screenWidth - endingLines[1].length * 6 >> 1) - 2;
            drawText(graphics, endingLines[1], secondX, top + 25, 0, 0, 11);
        }
        int line = 2;
        int row = 0;
        // Labels run from index 2 to length-3. The first and last two entries are titles and
        // prompts shown elsewhere.
        while (line < summaryTexts.length - 2) {
            drawText(graphics, summaryTexts[line], 15, top + 40 + row * 12, 1, 0, 11);
            line++;
            row++;
        }
        drawNumber(graphics, stageNumber < 11 ? stageKills : totalKills, 117, top + 40, 0, 11);
        drawNumber(graphics, stageNumber < 11 ? stagePickups : totalPickups, 117, top + 53, 0, 11);
        drawNumber(graphics, stageNumber < 11 ? stagePoints : totalPoints, 117, top + 66, 0, 11);
        drawText(graphics, summaryTexts[0], screenWidth - summaryTexts[0].length * 6 >> 1, top + 95, 0, 0, 11);
    }

    // A phone's drawRGB clips to the clip area (within the screen or the 137-row back buffer);
    // MicroEmulator's throws for pixels outside its target.
    private void drawClippedRGB(Graphics graphics, int[] rgb, int width, int x, int y, int height) {
        int clipX = graphics.getClipX(), clipY = graphics.getClipY();
        int left = Math.max(0, clipX - x), top = Math.max(0, clipY - y);
        int w = Math.min(width, clipX + graphics.getClipWidth() - x) - left;
        int h = Math.min(height, clipY + graphics.getClipHeight() - y) - top;
        if (w > 0 && h > 0) {
            graphics.drawRGB(rgb, top * width + left, width, x + left, y + top, w, h, true);
        }
    }

    private void drawActor(Graphics graphics) {
        int showCursor = 0;
        // The actor is anchored to the right edge and to 52 px above the bottom, the height of the
        // lower panel.
        int drawX = screenWidth - weaponWidth + arcOffsetsX[arcIndex] + weaponOffsetX;
        int drawY = screenHeight - (52 + weaponHeight) + arcOffsetsY[arcIndex] + weaponOffsetY;
        // Clamping keeps the right edge at or past the screen edge. Net negative offsets are
        // cancelled, so offsets can only move the actor right or down.
        if (drawX + weaponWidth < screenWidth) {
            drawX = screenWidth - weaponWidth;
        }
        if (drawY + weaponHeight + 52 < screenHeight) {
            drawY = screenHeight - weaponHeight - 52;
        }
        drawClippedRGB(graphics, weaponFrames[weaponIndex][phase], frameSizes[weaponIndex][phase][0], drawX, drawY,
                frameSizes[weaponIndex][phase][1]);
        // Only actor types 1 and 2 show the 12x12 cursor at (crosshairX, crosshairY).
        switch (weaponIndex) {
            case 1:
            case 2:
                showCursor = 1;
                break;
            default:
                break;
        }
        if (facing > 0) {
            // shift the effect frame so it lines up with the actor
            switch (weaponIndex) {
                case 0:
                    drawY--;
                    break;
                case 1:
                    if (facing == 1) {
                        drawX -= 19;
                        drawY -= 2;
                        break;
                    }
                    drawX -= 26;
                    drawY -= 2;
                    break;
                case 2:
                    if (facing == 1) {
                        drawX -= 10;
                        drawY--;
                        break;
                    }
                    drawX -= 16;
                    drawY -= 5;
                    break;
                default:
                    break;
            }
            graphics.drawRGB(weaponFrames[weaponIndex][facing], 0, frameSizes[weaponIndex][facing][0], drawX, drawY,
                    frameSizes[weaponIndex][facing][0], frameSizes[weaponIndex][facing][1], true);
        }
        if (showCursor != 0) {
            graphics.drawRGB(crosshairPixels[0], 0, 12, crosshairX, crosshairY, 12, 12, true);
        }
    }

    private void drawDialog(Graphics graphics) {
        int color = graphics.getColor();
        int areaHeight = 102;
        // The box is 7/4 as wide as it is tall. With visibleRows 40: 40*7 = 280, 280>>2 = 70 px.
        int boxWidth = visibleRows * 7 >> 2;
        int boxX = (screenWidth >> 1) - (boxWidth >> 1);
        // Centred vertically in the 102 px play area that starts at y 24.
        int boxY = 24 + (areaHeight >> 1) - (visibleRows >> 1);
        graphics.setColor(0);
        graphics.fillRect(boxX, boxY, boxWidth, visibleRows);
        graphics.setColor(16777215);
        graphics.drawRect(boxX, boxY, boxWidth, visibleRows);
        if (panelPhase == 2) {
            boxY += 9;
            if (firstPersonMode == 0) {
                int line = 3;
                int row = 0;
                while (line < messageTexts.length) {
                    drawSmallText(graphics, messageTexts[line], boxX + 6, boxY + row * 10);
                    line++;
                    row++;
                }
            } else {
                drawText(graphics, new byte[]{15, 0, 19, 7, 0}, boxX + 16, boxY + 4, 0, 0, 11);
            }
        }
        graphics.setColor(color);
    }

    private void drawParticles(Graphics graphics) {
        int color = graphics.getColor();
        for (int p = 0; p < dotPositions.length; p++) {
            // Particle layout: [0] x, [1] y relative to the play area top, [2] palette row, [4]
            // colour within that row.
            graphics.setColor(shadeTables[dotPositions[p][2]][dotPositions[p][4]]);
            int py = dotPositions[p][1] + 24;
            // A zero-length line plots a single pixel.
            graphics.drawLine(dotPositions[p][0], py, dotPositions[p][0], py);
        }
        graphics.setColor(color);
    }

    private void drawSmallText(Graphics graphics, byte[] text, int x, int y) {
        int penX = x;
        // -1 ends the text early. Otherwise the whole array is drawn.
        for (int c = 0; c < text.length && text[c] != -1; c++) {
            // Each glyph is cut from one font strip. The clip limits drawing to the glyph width,
            // and the image is shifted left by the glyph's strip position (masked to 0..255).
            graphics.setClip(penX, y, glyphMetrics[0][text[c]], 9);
            graphics.drawImage(fontImage, penX - (glyphMetrics[1][text[c]] & 0xff), y, 20);
            penX += glyphMetrics[0][text[c]] + 1;
        }
        // Restore the full clip so later drawing is not cut to the last glyph.
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private void drawPopup(Graphics graphics) {
        int top = screenHeight - popupHeight;
        int barX = 120;
        int arrowY = top + 8;
        int barHeight = 31;
        graphics.drawImage(hudImages[0], 0, top, 20);
        if (popupState == 1 || popupState == 4) {
            int line = scrollLine;
            // Precondition: scrollLine + visibleRows must not exceed the number of text lines.
            for (int row = 0; row < visibleRows; row++) {
                drawSmallText(graphics, textPages[0][line], 10, top + row * 10 + 8);
                line++;
            }
            // scroll bar when not all lines fit
            if (visibleRows < totalRows) {
                int color = graphics.getColor();
                graphics.setClip(barX, arrowY, 3, 3);
                graphics.drawImage(hudImages[1], barX, arrowY, 20);
                arrowY += 36;
                graphics.setClip(barX, arrowY, 3, 3);
                // The clip was set before the translate, so it stays at arrowY. Drawing 3 px
                // higher shows rows 3..5 of the same image, the second arrow glyph.
                graphics.translate(0, -3);
                graphics.drawImage(hudImages[1], barX, arrowY, 20);
                graphics.translate(0, 3);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                top += 12;
                graphics.setColor(5592405);
                graphics.fillRect(barX, top, 3, barHeight);
                graphics.setColor(14020848);
                // Fixed-point with 5 fraction bits keeps precision in integer math. With 4 visible
                // lines of 10 and a 31 px bar: 128/10 = 12, 12*31 = 372, 372>>5 = 11 px thumb.
                int thumbHeight = (visibleRows << 5) / totalRows * barHeight >> 5;
                // Thumb position uses the same scale. With scrollLine 6 of 10: 992/10 = 99, 99*6 =
                // 594, 594>>5 = 18 px down.
                int thumbY = (barHeight << 5) / totalRows * scrollLine >> 5;
                // Rounding down can leave a gap below the thumb at the last scroll position, so
                // pin the thumb to the bar bottom there. In the example, 18+11 = 29 < 31, so
                // thumbY becomes 20.
                if (scrollLine == textPages[pageIndex].length - visibleRows && thumbY + thumbHeight < barHeight) {
                    thumbY = barHeight - thumbHeight;
                }
                graphics.fillRect(barX, top + thumbY, 3, thumbHeight);
                graphics.setColor(color);
            }
        }
    }

    private void drawStatic(Graphics graphics) {
        int startX = 25;
        int startY = 144;
        int width = 29;
        int color = graphics.getColor();
        graphics.setColor(16777215);
        // two rows of random zigzag lines
        for (int row = 0; row < 2; row++) {
            int lineX = startX;
            int lineY = startY + row * 13;
            int covered = 0;
            int segment = 0;
            while (covered < width) {
                // abs of the remainder gives a step of 0..2 and a rise of 0..3. A 0 step draws
                // nothing forward, and the loop just tries again.
                int step = Math.abs(random.nextInt() % 3);
                int rise = Math.abs(random.nextInt() % 4);
                // Even segments rise and odd ones fall, giving the zigzag. Each pair returns to
                // lineY.
                if (segment % 2 == 0) {
                    rise = -rise;
                }
                // Steps are cut so no row runs past width 29 px from startX.
                if (covered + step >= width) {
                    step = width - covered;
                }
                graphics.drawLine(lineX, lineY, lineX + step, lineY + rise);
                int nextCovered = covered + step;
                int nextX = lineX + step;
                if (nextCovered >= width) {
                    break;
                }
                if (nextCovered + step >= width) {
                    step = width - nextCovered;
                }
                graphics.drawLine(nextX, lineY + rise, nextX + step, lineY);
                covered = nextCovered + step;
                lineX = nextX + step;
                segment++;
            }
        }
        graphics.setColor(color);
    }

    private void drawRadar(Graphics graphics) {
        int color = graphics.getColor();
        int cellColor = 0;
        int cellTotal = 63;
        int column = 0;
        int row = 0;
        int originX = 26;
        int originY = 140;
        // 9x7 cells around the current map view
        for (int n = 0; n < cellTotal; n++) {
            int cell = radarOrigin + column + row * mapWidth;
            // The player check comes first, so the player colour wins over anything else on that
            // cell.
            if (cell == playerCell) {
                cellColor = 16711680;
            } else if (tileTypes[cell] == -20) {
                if (actorModes[cellSlots[cell]] == 24) {
                    cellColor = 7209388;
                } else {
                    cellColor = 255;
                }
            } else if (cellMarks[cell] == -2) {
                cellColor = 3355443;
            } else if (cellMarks[cell] == -15) {
                if (doorStates[cellSlots[cell]] > 2 && doorStates[cellSlots[cell]] <= 4) {
                    cellColor = 15921265;
                } else {
                    cellColor = 16777215;
                }
            } else if (tileTypes[cell] == -3) {
                if (objectTypes[cellSlots[cell]] == 13) {
                    cellColor = 16759296;
                } else if (objectTypes[cellSlots[cell]] == 14) {
                    cellColor = 229849;
                } else if (objectTypes[cellSlots[cell]] <= 5 || objectTypes[cellSlots[cell]] >= 16 && objectTypes[cellSlots[cell]] < 18) {
                    cellColor = 1412358;
                }
            } else if (tileTypes[cell] == -30) {
                cellColor = 229849;
            }
            // A colour of 0 means nothing to draw, so black cells are never filled. Resetting it
            // stops one cell's colour carrying into the next.
            if (cellColor != 0) {
                graphics.setColor(cellColor);
                graphics.fillRect(originX + column * 3, originY + row * 3, 3, 3);
                cellColor = 0;
            }
            if (++column == 9) {
                column = 0;
                row++;
            }
        }
        graphics.setColor(color);
    }

    public void paint(Graphics graphics) {
        int color = graphics.getColor();
        try {
            // While loading, only the progress bar is painted. loadProgress[1] is a percentage.
            if (loadingState == 1) {
                // loading bar
                if (menuScreen != 8 && menuScreen != -2) {
                    graphics.setColor(16777215);
                    graphics.drawRect(22, 140, loadProgress[0], 5);
                    graphics.setColor(16711680);
                    // 100% fills 85 px.
                    graphics.fillRect(24, 142, loadProgress[1] * 85 / 100, 2);
                } else {
                    graphics.setColor(8077575);
                    graphics.drawRect(14, 156, 103, 7);
                    graphics.setColor(16641634);
                    // 100% fills 50 px here.
                    graphics.fillRect(16, 158, loadProgress[1] >> 1, 4);
                }
            } else {
                if (screenMode == 0) {
                    if (splashImage != null) {
                        graphics.drawImage(splashImage, 0, 0, 20);
                    } else {
                        switch (menuScreen) {
                            case -4:
                            case -3:
                            case 3:
                                if (redrawFlag == 0) {
                                    switch (menuScreen) {
                                        case -4:
                                            drawMainMenu(graphics);
                                            break;
                                        case -3:
                                            drawLevelSummary(graphics);
                                            break;
                                        case 3:
                                            drawTopIcon(graphics);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                }
                                // render once into the cache image, then reuse it
                                if (redrawFlag > 0) {
                                    switch (menuScreen) {
                                        case -4:
                                            drawMainMenu(backGraphics);
                                            break;
                                        case -3:
                                            drawLevelSummary(backGraphics);
                                            break;
                                        case 3:
                                            drawTopIcon(backGraphics);
                                            break;
                                        default:
                                            break;
                                    }
                                    redrawFlag = -1;
                                    break;
                                }
                                graphics.drawImage(backBuffer, 0, 0, 20);
                                break;
                            case -2:
                                drawFrame(graphics);
                                break;
                            case -1:
                                drawButtons(graphics);
                                break;
                            case 2:
                                graphics.drawImage(icons[5], 0, 24, 20);
                                break;
                            default:
                                break;
                        }
                        if (menuScreen != -2) {
                            if (icons[0] != null) {
                                graphics.drawImage(icons[0], 0, 0, 20);
                                graphics.drawImage(icons[3], 0, screenHeight - footerHeight, 20);
                            }
                            // The side panels slide apart with slideOffset and are fully hidden
                            // from 66 on.
                            if (slideOffset < 66) {
                                graphics.drawImage(icons[1], -slideOffset, 24, 20);
                                graphics.drawImage(icons[2], 66 + slideOffset, 24, 20);
                            }
                            int iconY = screenHeight - (borderSpriteSizes[currentBorder][1] + 1);
                            // The icon rises with slideOffset until its full height shows.
                            if (slideOffset <= borderSpriteSizes[currentBorder][1]) {
                                iconY += borderSpriteSizes[currentBorder][1] - slideOffset;
                            }
                            drawClippedRGB(graphics, hudSpritePixels[currentBorder], borderSpriteSizes[currentBorder][0], 1, iconY,
                                    borderSpriteSizes[currentBorder][1]);
                        }
                    }
                } else if (screenMode >= 1) {
                    if (redrawFlag == 0) {
                        if (firstPersonMode == 1) {
                            drawBackground(graphics);
                            // Keeps the playfield drawing inside the 98 px strip between the top
                            // and bottom frames.
                            graphics.setClip(0, 25, screenWidth, 98);
                            // Half of the padded edge width. With shakeTimer 6: (4+6)>>1 = 5 px
                            // columns on each side.
                            int edge = (shakeTimer != 0 ? 4 + shakeTimer : 0) >> 1;
                            if (shakeTimer != 0) {
                                graphics.drawRGB(backgroundPixels, 0, screenWidth, 0, 25 - shakeOffsetY, edge, 98, true);
                                graphics.drawRGB(backgroundPixels, screenWidth - edge, screenWidth, screenWidth - edge, 25 - shakeOffsetY, edge, 97, true);
                            }
                            graphics.drawRGB(backgroundPixels, 0, screenWidth, edge, 25 - shakeOffsetY, screenWidth - (edge << 1), 98, true);
                            if (shakeOffsetY == 4) {
                                if (shakeTimer != 0) {
                                    // The buffer is 132 px wide, so offset 12144 = 92*132 is the
                                    // start of row 92. These 5 rows fill the strip at y 117 when
                                    // the background is shifted up by 4.
                                    graphics.drawRGB(backgroundPixels, 12144, screenWidth, 0, 117, edge, 5, true);
                                    // 12276 = 93*132 is the start of row 93, so subtracting edge
                                    // takes the last edge columns of row 92.
                                    graphics.drawRGB(backgroundPixels, 12276 - edge, screenWidth, screenWidth - edge, 117, edge, 5, true);
                                }
                                graphics.drawRGB(backgroundPixels, 12144, screenWidth, edge, 117, screenWidth - (edge << 1), 5, true);
                            }
                            if (hasVisible) {
                                drawElements(graphics);
                                drawVisible(graphics);
                            }
                            drawActor(graphics);
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                        } else {
                            clearBackground(graphics);
                            drawParticles(graphics);
                            drawVisible(graphics);
                        }
                    } else if (redrawFlag > 0) {
                        if (firstPersonMode == 1) {
                            drawBackground(backGraphics);
                            backGraphics.drawRGB(backgroundPixels, 0, screenWidth, 0, 25, screenWidth, 98, true);
                            if (hasVisible) {
                                drawElements(backGraphics);
                            }
                            drawActor(backGraphics);
                        } else {
                            clearBackground(backGraphics);
                            drawParticles(backGraphics);
                            drawVisible(backGraphics);
                        }
                        backGraphics.setColor(0);
                        backGraphics.fillRect(0, 123, screenWidth, 2);
                        redrawFlag = -1;
                    } else {
                        graphics.drawImage(backBuffer, 0, 0, 20);
                    }
                    // A flash rectangle is drawn over the cached or direct scene for as long as
                    // flashTimer is positive.
                    if (flashTimer > 0) {
                        graphics.setColor(flashColor);
                        graphics.fillRect(flashBounds[0][0], flashBounds[1][0], screenWidth, flashBounds[1][2] - flashBounds[1][0]);
                    }
                    graphics.drawImage(icons[7], 0, 0, 20);
                    if (firstPersonMode == 1) {
                        // The lower panel and radar are skipped while a popup covers 52 px or
                        // more.
                        if (popupHeight < 52) {
                            graphics.drawImage(icons[8], 0, screenHeight - 52, 20);
                            if (radarState == 1) {
                                drawRadar(graphics);
                            } else {
                                drawStatic(graphics);
                            }
                        }
                        drawHud(graphics);
                    } else {
                        graphics.drawImage(icons[19], 0, screenHeight - 52, 20);
                        drawHud(graphics);
                        graphics.drawRGB(imagePixels[13 + facing], 0, shipRects[facing][0], shipRects[facing][2],
                                shipRects[facing][3], shipRects[facing][0], shipRects[facing][1], true);
                    }
                    int borderY = screenHeight - borderSpriteSizes[3][1];
                    graphics.drawRGB(hudSpritePixels[7], 0, borderSpriteSizes[3][0], 0, borderY, borderSpriteSizes[3][0], borderSpriteSizes[3][1], true);
                    graphics.drawRGB(hudSpritePixels[7], 0, borderSpriteSizes[3][0], screenWidth - borderSpriteSizes[3][0], borderY, borderSpriteSizes[3][0],
                            borderSpriteSizes[3][1], true);
                    if (popupState > 0) {
                        drawPopup(graphics);
                    }
                    if (panelAnimating) {
                        drawDialog(graphics);
                    }
                    if (bannerDeadline != -1L) {
                        drawText(graphics, bannerTexts[1], screenWidth - bannerTexts[1].length * 6 >> 1, 54, 0, 0, 11);
                    }
                    if (playState == 2) {
                        graphics.setColor(flashColor);
                        graphics.fillRect(flashBounds[0][0], flashBounds[1][0], screenWidth, flashBounds[1][2] - flashBounds[1][0]);
                        // Centred on the length of summaryTexts[1] whichever text is shown.
                        drawText(graphics, stageResult == 1 ? summaryTexts[1] : summaryTexts[6],
                                (screenWidth - summaryTexts[1].length * 6 >> 1) - 4, 54, 0, 0, 11);
                    }
                }
                // During a transition the panels close back in. The header starts moving up once
                // slideOffset passes 42 and the footer once it passes 27.
                if (screenMode != 0 && nextScreen != -1 && nextScreen != -11 && nextScreen != -10) {
                    if (stageResult == 0) {
                        graphics.drawImage(icons[1], -slideOffset, 24, 20);
                        graphics.drawImage(icons[2], 66 + slideOffset, 24, 20);
                    }
                    graphics.drawImage(icons[0], 0, slideOffset > 42 ? 42 - slideOffset : 0, 20);
                    graphics.drawImage(icons[3], 0, slideOffset > 27 ? screenHeight - (66 - slideOffset) : 137, 20);
                } else if (fadeShown) {
                    drawFadeOverlay(graphics);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        graphics.setColor(color);
    }
}
