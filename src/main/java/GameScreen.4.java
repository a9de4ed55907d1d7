import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class GameScreen extends GameCanvas implements Runnable {
    private int heading = 0;
    private int playerX = 0;
    private int playerY = 0;
    private short speed;
    private byte stage;
    private byte phase;
    private byte ballCol;
    private short cellCount2;
    private short health;
    private int displayRow;
    private byte colorIndex2;
    private byte colorMode;
    private short bonusTimer;
    public int cameraY;
    public short flashTimer;
    private byte ammo;
    private byte horizontalInput;
    private byte fireInput;
    private int coinCount;
    private int counter;
    public int mapWidth;
    public int mapHeight;
    public int[] tileTypes;
    public byte[][] damageTable;
    public byte[] crateCounts;
    public byte[] prevCells;
    public byte[] loadBuffer;
    public byte[] monsterMarks;
    public byte[] deathTimers;
    public byte[] buffer;
    public byte keyCount;
    public byte[][] mapLayers;
    public byte[] colorMap;
    public short[] angles;
    public short[] distances;
    public short[][] cellOffsets;
    public short[][] movementBuffers;
    private byte[] soundData;
    private byte[] colorBuffer;
    public short[] actorSpeeds;
    public short[] actorDelays;
    public short[] actorDirs;
    public byte actorCount;
    public short[] actorIndexes;
    public short[][] actorStats;
    public long[] actorTimes;
    private byte[] grassMap;
    private byte[][] dialogLines;
    private short bestScore;
    private long deadlineMillis;
    private int elapsedTicks;
    private byte menuIndex;
    private byte menuCount;
    private byte gameState = 0;
    private int frameCount;
    private byte[] spawnBuffer;
    private byte[][] cellOffsets4;
    private int counterD;
    private int counterE;
    private int counterF;
    private byte[][] menuOptions;
    private long saveTime;
    private byte facing;
    private byte colorIndex3;
    private byte colorIndex4;
    private byte colorIndex5;
    private byte[] regionIds;
    private RecordStore recordStore = null;
    private byte[] cellMarks;
    private byte backgroundMode;
    private long pauseTime;
    private byte colorMode2;
    private byte exitCount;
    private byte pauseState;
    private byte[][] cellData2;
    private short[] cellAttrs;
    private byte cellCount;
    private int timeLimit;
    private byte selectedIndex;
    private byte bonusCount;
    private byte lastKey;
    private byte repeatKey;
    private byte keyDelay;
    private byte animState;

    private void clearLevelArrays() {
        keyCount = 0;
        actorCount = 0;
        cellCount = 0;
        bonusCount = 0;
        actorSpeeds = null;
        tileTypes = null;
        regionIds = null;
        colorBuffer = null;
        soundData = null;
        loadBuffer = null;
        monsterMarks = null;
        deathTimers = null;
        buffer = null;
        prevCells = null;
        colorMap = null;
        angles = null;
        distances = null;
        cellOffsets = null;
        movementBuffers = null;
        actorStats = null;
        actorIndexes = null;
        actorTimes = null;
        grassMap = null;
        cellOffsets4 = null;
        spawnBuffer = null;
        actorDelays = null;
        actorDirs = null;
    }

    public void resetLevelState() {
        playerX = 0;
        playerY = 0;
        horizontalInput = 0;
        ammo = 0;
        fireInput = 0;
        bonusTimer = 0;
        coinCount = 0;
        counter = 0;
        speed = 0;
        elapsedTicks = 0;
        // -1 stands for unset in flashTimer, selectedIndex, timeLimit, colorIndex5 and animState,
        // so these are not reset to 0.
        flashTimer = -1;
        colorMode = 0;
        exitCount = 0;
        selectedIndex = -1;
        timeLimit = -1;
        // The deadline counts from the moment of the reset.
        deadlineMillis = System.currentTimeMillis();
        health = 0;
        cellCount2 = 0;
        colorIndex2 = 0;
        phase = 0;
        colorIndex3 = 0;
        colorIndex4 = 0;
        colorIndex5 = -1;
        colorMode2 = 1;
        pauseTime = 0L;
        animState = -1;
        // Starting direction depends on frameCount: 1 gives heading 0 and facing -1, anything else
        // heading 90 and facing 1.
        if (frameCount == 1) {
            facing = -1;
            heading = 0;
        } else {
            heading = 90;
            facing = 1;
        }
    }

    private int elapsedSeconds() {
        long elapsed;
        switch (gameState) {
            case 1:
            case 3:
            case 5:
            case 11:
                // In these states the value is time left rather than time spent; both are in
                // milliseconds, as the return divides by 1000.
                elapsed = timeLimit - elapsedTicks;
                break;
            default:
                elapsed = elapsedTicks;
        }
        // Adds the value just computed to saveTime on every call, so each call moves the saved
        // total forward, including the one made by writeTimeDigits.
        saveTime += elapsed;
        return (int) (elapsed / 1000L);
    }

    private void writeTimeDigits() {
        dialogLines = new byte[7][];
        dialogLines[0] = new byte[]{2, 16, 5, 12, 30, 43, 8, 3, 16, 26,
                42, 43, 31, 42, 31, 31, 42, 31, 31};
        dialogLines[1] = new byte[]{19, 16, 14, 2, 5, 13, 27, 43, 15,
                16, 14, 9, 4, 5, 13};
        dialogLines[2] = new byte[]{15, 16, 14, 18, 8, 2, 13, 8, 10, 8};
        dialogLines[3] = new byte[]{28, 11, 5, 12, 5, 13, 18, 26};
        dialogLines[4] = new byte[]{14, 25, 10, 8};
        dialogLines[5] = new byte[]{19, 16, 14, 2, 5, 13, 27};
        dialogLines[6] = new byte[]{12, 8, 17, 17, 8, 30, 43, 15, 16, 14, 2,
                0, 11, 5, 13, 0};
        int seconds = elapsedSeconds();
        if (gameState == 11) {
            // In state 11 the whole saved total is shown, read after elapsedSeconds has already
            // added to it.
            seconds = (int) (saveTime / 1000L);
        }
        // For 3725 seconds: index 12 gets 31+1, indices 14 and 15 get 31+0 and 31+2, indices 17
        // and 18 get 31+0 and 31+5. Only the last digit of the hour count fits, so 10 hours shows
        // as 0.
        int i = 0, divisor = 3600, offset = 0;
        // Writes hours, minutes and seconds as glyph codes into the first line
        for (; i < 3; seconds %= divisor, divisor /= 60, i++) {
            if (i == 0) {
                dialogLines[0][12 + offset] = (byte) (31 + (seconds / divisor % 10));
                offset += 2;
            } else {
                dialogLines[0][12 + offset] = (byte) (31 + (seconds / divisor / 10));
                dialogLines[0][13 + offset] =
                        (byte) (31 + (seconds / divisor % 10));
                offset += 3;
            }
        }
    }

    private void releaseTimeText() {
        dialogLines = null;
        if (gameState == 11) {
            menuOptions = null;
        }
    }

    private void clearMapTiles() {
        damageTable = null;
        crateCounts = null;
        // stage and ballCol both become -1.
        stage = (byte) (ballCol = (byte) -1);
    }

    /**
     * Copies rows of {@code copyLengthA} bytes from {@code src}, starting at {@code startAtX}
     * and advancing by {@code srcRowLength} per row, into {@code dst}, advancing by
     * {@code destRowLength} per row. {@code copyLengthB} rows are copied, or as many as
     * {@code dst} holds when it is -1.
     */
    private void copyByteTiles(byte[] src, byte[] dst, int startAtX, int copyLengthA,
                               int copyLengthB, int destRowLength, int srcRowLength) {
        int srcRow = 0;
        int currentIndex = 0;
        int destRow = 0;
        int destIndex = 0;
        // With copyLengthA 3, copyLengthB 2, startAtX 5, srcRowLength 10 and destRowLength 3,
        // src[5..7] goes to dst[0..2] and src[15..17] to dst[3..5].
        int count = copyLengthB == -1 ? dst.length / destRowLength * copyLengthA
                : copyLengthA * copyLengthB;
        for (; destRow < count; destRow++) {
            dst[srcRow + currentIndex] =
                    src[startAtX + srcRow + destIndex];
            if (++srcRow == copyLengthA) {
                srcRow = 0;
                destIndex += srcRowLength;
                currentIndex += destRowLength;
            }
        }
    }

    /**
     * Copies rows of {@code copyLengthA} ints from {@code src}, starting at {@code startAtX}
     * and advancing by {@code srcRowLength} per row, into {@code dst}, advancing by
     * {@code destRowLength} per row. {@code copyLengthB} rows are copied, or as many as
     * {@code dst} holds when it is -1.
     */
    private void copyIntTiles(int[] src, int[] dst, int startAtX, int copyLengthA,
                              int copyLengthB, int destRowLength, int srcRowLength) {
        int srcRow = 0;
        int currentIndex = 0;
        int destRow = 0;
        int destIndex = 0;
        // With copyLengthB at -1 the row count is dst.length divided by destRowLength, so dst must
        // hold whole rows.
        int count = copyLengthB == -1 ? dst.length / destRowLength * copyLengthA
                : copyLengthA * copyLengthB;
        for (; destRow < count; destRow++) {
            dst[srcRow + currentIndex] =
                    src[startAtX + srcRow + destIndex];
            if (++srcRow == copyLengthA) {
                srcRow = 0;
                destIndex += srcRowLength;
                currentIndex += destRowLength;
            }
        }
    }

    /**
     * Needs cellCount, cellAttrs and colorMap set for the level; only slots 0, 4 and 5 are given
     * values here.
     */
    private void initEnemyData() {
        cellData2 = new byte[cellCount][6];
        for (int i = 0; i < cellCount; i++) {
            cellData2[i][0] = 50;
            switch (gameState) {
                case 2:
                    cellData2[i][4] = 5;
                    break;
                case 4:
                    cellData2[i][4] = 7;
                    break;
                case 6:
                    cellData2[i][4] = 9;
                    break;
                case 7:
                    cellData2[i][5] = 1;
                    cellData2[i][4] = 10;
                    break;
                default:
                    // The default value for slot 4 depends on the kind of the cell at
                    // cellAttrs[i].
                    if (colorMap[cellAttrs[i]] == 11)
                        cellData2[i][4] = 1;
                    else
                        cellData2[i][4] = 3;
            }
        }
    }

    private void initActorData() {
        actorStats = new short[actorCount][];
        for (int i = 0; i < actorCount; i++) {
            // Kind 3 gets one extra slot so slot 16 can keep a copy of its starting slot 0.
            actorStats[i] =
                    new short[colorMap[actorIndexes[i]] == 3 ? 17 : 16];
            // Kinds other than 0 to 3 keep zero in slots 0 to 3 and 14.
            switch (colorMap[actorIndexes[i]]) {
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
                    (byte) (int) (System.currentTimeMillis() / 1000L % 4L);
            actorStats[i][5] = actorStats[i][6] =
                    actorStats[i][7] = actorStats[i][8] = actorStats[i][15] = -1;
            // Takes the region id of the actor's cell, so labelRegions must have filled regionIds
            // first.
            actorStats[i][12] = regionIds[cellIndex(cellOffsets[0][actorIndexes[i]],
                    cellOffsets[1][actorIndexes[i]])];
        }
        // Four pairs holding each sign combination of 90.
        cellOffsets4 = new byte[4][2];
        cellOffsets4[0][0] = 90;
        cellOffsets4[0][1] = 90;
        cellOffsets4[1][0] = 90;
        cellOffsets4[1][1] = -90;
        cellOffsets4[2][0] = -90;
        cellOffsets4[2][1] = -90;
        cellOffsets4[3][0] = -90;
        cellOffsets4[3][1] = 90;
    }

    /**
     * Marks cellInd and every cell still at -2 that is linked to it through any of its eight
     * neighbours. mrk must not be -2, or a cell would be visited again.
     */
    private void floodFillMarks(byte[] array, int cellInd, byte mrk) {
        int leftX = cellInd % mapWidth - 1;
        int rightX = leftX + 3;
        int bottomY = cellInd / mapWidth - 1;
        int topY = bottomY + 3;
        array[cellInd] = mrk;
        for (int i = bottomY; i < topY; i++) {
            for (int j = leftX; j < rightX; j++) {
                int index = i * mapWidth + j;
                // The index is computed before the bounds test, so a neighbour past the row edge
                // is skipped rather than wrapped to the next row.
                if (i >= 0 && j >= 0 && j < mapWidth && i < mapHeight && index != cellInd)
                    if (array[index] == -2) {
                        floodFillMarks(array, index, mrk);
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

    private boolean loadProgress() {
        boolean exists = false;
        try {
            exists = hasSavedLevels();
            if (exists) {
                // Record 1 holds 31 bytes in a fixed order: state, saveTime, counterD, counterF,
                // counterE, stage, bestScore, backgroundMode, then three bytes for each of four
                // entries. This order must match saveProgress exactly.
                byte[] data = recordStore.getRecord(1);
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                gameState = dis.readByte();
                saveTime = dis.readLong();
                counterD = dis.readShort();
                counterF = dis.readShort();
                counterE = dis.readShort();
                stage = dis.readByte();
                bestScore = dis.readShort();
                backgroundMode = dis.readByte();
                for (int i = 0; i < 4; i++) {
                    // crateCounts needs at least four entries and damageTable four rows of at
                    // least five; clearMapTiles nulls both, so they must be allocated again before
                    // loading.
                    crateCounts[i] = dis.readByte();
                    damageTable[i][1] = dis.readByte();
                    damageTable[i][4] = dis.readByte();
                }
                dis.close();
                bais.close();
            }
            closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return exists;
    }

    private void saveProgress() {
        try {
            // Called only to open the store, creating it if needed; its result is not used.
            hasSavedLevels();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeByte(gameState);
            dos.writeLong(saveTime);
            dos.writeShort(counterD);
            dos.writeShort(counterF);
            dos.writeShort(counterE);
            dos.writeByte(stage);
            dos.writeShort(bestScore);
            dos.writeByte(backgroundMode);
            for (int i = 0; i < 4; i++) {
                dos.writeByte(crateCounts[i]);
                dos.writeByte(damageTable[i][1]);
                dos.writeByte(damageTable[i][4]);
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
        }
    }

}
