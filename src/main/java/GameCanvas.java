/*
 * Holds the game's whole state as public fields on a full-screen MIDP canvas, so the controller
 * and other code read and write it directly. The constructor loads resources in a fixed order,
 * seeds several tables with marker values, links the controller back to this canvas, and starts an
 * update thread that calls the static advance with this canvas every 20 ms. Any exception during
 * construction ends loading at that step and leaves later fields at their declared defaults.
 * Besides construction, refresh forces a synchronous repaint and packHeroData folds hero values
 * into the object table.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Declared final, so it cannot be subclassed; all state lives in instance fields except the two
 * static tile counts.
 */
public final class GameCanvas extends Canvas {
    public boolean stateFlag;
    public boolean modeFlag;
    public boolean viewFlag;
    public boolean inputFlag;
    public short baseValue;
    public int[] counters;
    private int position = 0;
    public char[][] textPair = new char[2][];
    public char[][] textLines = new char[100][];
    public boolean drawFlag;
    public byte selection;
    public byte subSelection;
    public byte[] presetValues = new byte[7];
    public int value;
    public int choice = -1;
    public boolean menuFlag;
    public int counter;
    public boolean soundFlag;
    public GameData gameData = new GameData();
    public boolean pauseFlag;
    public byte[] byteTable = new byte[125];
    public boolean loadFlag;
    public short[] shortList;
    public short[] auxShorts;
    public byte stepIndex;
    public char[] text;
    public short[] slots = new short[5];
    public boolean keyFlag;
    public int amount;
    public int limit;
    public int total;
    public short code;
    public byte[][] pairs = new byte[20][2];
    public byte row;
    public byte column;
    public int elapsed = 0;
    public byte pendingIndex = -1;
    public boolean sceneFlag;
    public int rangeStart;
    public int rangeEnd;
    public boolean textFlag;
    public boolean animFlag;
    public byte phase = 0;
    public boolean mapFlag;
    public boolean itemFlag;
    public short identifier;
    public byte kind;
    public byte variant;
    public Image[] images;
    public boolean hitFlag;
    public byte[][][][] layerData = new byte[6][][][];
    public byte[][] grid;
    public byte facing;
    public int ticks;
    public byte[] smallBuffer = new byte[10];
    public boolean enabled = true;
    public char[][] lines;
    public char[][][] pages;
    /**
     * Shifted left by 11 in packHeroData and ORed into objects[0][5], above the level value
     * shifted by 9.
     */
    public byte heroHighBits;
    public byte slotIndex;
    public int startX;
    public int startY;
    public int distance;
    public boolean moveFlag;
    public byte target;
    public byte source;
    public int progress = 0;
    public short[][] shortTable;
    /**
     * packHeroData reads only records[1][0], using its bits 10 to 12 and its low four bits.
     */
    public short[][] records = new short[6][11];
    public short[][] entries = new short[30][14];
    public short[][] extraEntries;
    public char[][] labels;
    public char[][] captions;
    public boolean turnFlag;
    public int stage = 0;
    public char[][][] textBlocks;
    public int cursor = 0;
    public byte quota = 5;
    public short reference;
    public Image image;
    public boolean waitFlag;
    public int timer;
    public char[] message;
    public boolean lockFlag;
    public boolean[] imageFlags = new boolean[127];
    public short[] markers = new short[10];
    public short[][] matrix;
    public boolean shownFlag;
    public byte status;
    public short tally;
    public byte lastIndex = -1;
    public boolean doneFlag;
    public boolean busyFlag;
    public byte type;
    public int frame = 0;
    public short[][] coordinates = new short[12][2];
    public boolean openFlag;
    public boolean closeFlag;
    public int delay;
    public byte mode;
    public byte subMode;
    public short[] shortBuffer;
    public byte option;
    public boolean activeFlag;
    public boolean visibleFlag;
    public boolean pendingFlag;
    public int duration;
    public byte channel;
    public char[][] names;
    public boolean dirtyFlag;
    public boolean readyFlag;
    public char[] title;
    public byte selected = -1;
    public boolean blockedFlag = false;
    public boolean heldFlag;
    public boolean allowedFlag = true;
    public boolean armedFlag;
    public char[] caption;
    public byte[] rawData = null;
    public int bufferSize = 4096;
    public int cellSize = 16;
    /**
     * Together with screenHeight, this fixes tileRows and tileColumns once in the constructor;
     * changing either afterwards does not update those counts.
     */
    public int screenWidth = 176;
    public int screenHeight = 220;
    /**
     * Computed in the constructor by ceiling division plus one: a height of 220 gives
     * (220+15)/16+1 = 15 rows, and a width of 176 gives 191/16+1 = 12 columns. Being static, the
     * value is shared by all instances and overwritten by each construction.
     */
    private static int tileRows;
    private static int tileColumns;
    public int viewX;
    public int viewY;
    public int viewLeft;
    public int viewTop;
    public int viewRight;
    public int viewBottom;
    public byte[] readBuffer;
    public byte[] writeBuffer;
    public byte[] dataBuffer;
    public int[] intPair = new int[2];
    public boolean clearFlag;
    public Image[] numberedImages = new Image[127];
    private int lastX;
    private int lastY;
    public Image[] iconImages = new Image[64];
    /**
     * Same 40 by 4 shape as slotTableBackup; the constructor sets columns 0 to 2 of every row to
     * -1 and leaves column 3 at 0.
     */
    public byte[][] slotTable = new byte[40][4];
    public byte[][] slotTableBackup = new byte[40][4];
    public MIDlet midlet;
    public Random random = new Random();
    public boolean firstRun = true;
    public Controller controller = new Controller();
    public byte stepCount = 0;
    public short shortCounter = 0;
    public byte byteCounter = 0;
    public Thread updateThread;
    public Sprite sprite;
    public Image background;
    public char[][] textTable;
    public char[][][] textSets;
    public char[][][] textGroups;
    public char[][][][] textLibrary;
    public char[][] entryNames = new char[40][];
    public char[][] entryDescriptions = new char[40][];
    public byte activeIndex = -1;
    public String statusText;
    public short balance;
    public byte levelIndex;
    public byte areaIndex;
    public byte roomIndex;
    public byte doorIndex;
    public byte exitIndex;
    public byte entryIndex;
    public byte spawnIndex;
    public byte pathIndex;
    public byte zoneIndex;
    public byte[] flagBytes = new byte[120];
    public byte pageIndex;
    public byte[] statBytes = new byte[5];
    public int reserve;
    public short[] stats = new short[17];
    public int[] triple = new int[3];
    /**
     * packHeroData reads byte 1 for the level and rewrites bytes 5 and 6, keeping only the top bit
     * of byte 5.
     */
    public byte[] heroData = new byte[7];
    public byte[] lookup = new byte[256];
    /**
     * The constructor sets column 0 of all 100 rows to -100, and packHeroData rebuilds column 5 of
     * row 0.
     */
    public short[][] objects = new short[100][6];
    public short[][] objectDetails = new short[40][10];
    public int objectCount;
    public byte[][] byteGrid;
    public short[][] shortGrid;
    public byte currentSlot;
    public boolean finishedFlag;
    public boolean startedFlag;
    public boolean changedFlag;
    public short[][] effects = new short[20][8];
    public short[] effectData;
    public byte effectIndex;
    public int[] intList;
    public int seed;
    public byte menuIndex = 0;
    public byte menuDepth;
    public byte menuPage;
    public DataInputStream input;
    public char[][] dialogLines;
    public int dialogTimer;
    public byte dialogIndex;
    public char[][] choices;
    public boolean[] settings = new boolean[3];
    public boolean savedFlag = false;
    public byte settingIndex;
    public int keyState;
    public boolean keyHeld;
    public int keyCode;
    public int lastKeyCode;
    public short[][] waypoints;
    public char[][] hints;
    public char[][] itemNames = new char[40][];
    public byte[][] triples = new byte[100][3];
    public char[][] questTexts = new char[15][];
    public short[] questValues = new short[15];
    public short[][][] paths = new short[10][12][2];
    public int scrollY = 0;
    public int viewWidth = 176;
    /**
     * Three sets of 241 images, with the same 3 by 241 shape as tileFlags and tileTypes.
     */
    public Image[][] tileImageSets = new Image[3][241];
    public byte[][] tileFlags = new byte[3][241];
    public byte[][] tileTypes = new byte[3][241];
    public byte[] markX = new byte[64];
    public byte[] markY = new byte[64];
    /**
     * Filled by the constructor from the bytes of /wp.dat, which alternate X and Y for each of the
     * 64 indices.
     */
    public byte[] pointX = new byte[64];
    public byte[] pointY = new byte[64];
    public byte[][] spriteFrames = new byte[36][];
    public int[] spriteX = new int[36];
    public int[] spriteY = new int[36];
    /**
     * The ten parts share one index across partFrames through partActive.
     */
    public byte[][] partFrames = new byte[10][];
    public int[] partX = new int[10];
    public int[] partY = new int[10];
    public int[] partSpeedX = new int[10];
    public int[] partSpeedY = new int[10];
    public byte[] partType = new byte[10];
    public byte[] partState = new byte[10];
    public short[] partTimer = new short[10];
    public boolean[] partActive = new boolean[10];
    /**
     * Twelve X values paired by index with anchorY; coordinates and the inner arrays of paths also
     * hold 12 pairs each.
     */
    public short[] anchorX = {57, 141, 37, 161, 67, 131, 37, 161, 57, 141, 46, 128};
    public short[] anchorY = {128, 128, 137, 137, 153, 153, 166, 166, 177, 177, 153, 153};
    public byte[] spriteType = new byte[36];
    public byte[] spriteState = new byte[36];
    public short[] spriteTimer = new short[36];
    public int spriteCount = 0;
    public int originX;
    public int originY;
    public int targetX;
    public int targetY;
    public boolean reachedFlag;
    public boolean returnFlag;
    public byte returnIndex;
    public byte[] quad = new byte[4];
    public char[][] footerLines;

    /**
     * repaint only queues a paint request; serviceRepaints then blocks until any pending paint has
     * finished, so the screen is drawn when this returns.
     */
    private void refresh() {
        repaint();
        serviceRepaints();
    }

    // Packs the hero's values into the sixth column of the first object entry.
    private void packHeroData() {
        // Stays 0 when records[1][0] is 0, which clears the packed bits of heroData[5] and all of
        // heroData[6].
        short packed = 0;
        if (records[1][0] != 0) {
            // Bits 10 to 12 minus one form the high nibble and the low four bits form the low
            // nibble, because subtraction binds before the shift. For records[1][0] = 0x0C05, bits
            // 10 to 12 are 3, so (3-1)<<4 plus 5 gives 37. A field of 1 to 7 yields 0 to 111,
            // which fits in the low byte.
            packed = (short) (((records[1][0] >> 10 & 7) - 1 << 4) + (records[1][0] & 0xf));
        }
        // Keeps only the top bit of heroData[5] and ORs in the high byte of packed, which is zero
        // for the range above.
        heroData[5] = (byte) (heroData[5] & 0x80 | packed >> 8);
        // Shifting up and back down by 8 and then casting leaves just the low 8 bits of packed,
        // for example 37.
        heroData[6] = (byte) ((packed & 0xff) << 8 >> 8);
        // heroData[5] is a signed byte, so a set top bit becomes the sign bit of the short; with
        // heroData[5] = 0 and heroData[6] = 37 the result is 37.
        objects[0][5] = (short) (heroData[5] << 8 | heroData[6]);
        objects[0][5] |= heroHighBits << 11;
        int level = 0;
        // A zero or negative heroData[1] gives level 0; otherwise the level is the value divided
        // by 8 plus one, so 20 gives 20/8+1 = 3, ORed in as 3<<9 = 0x600.
        if (heroData[1] > 0) {
            level = heroData[1] / 8 + 1;
        }
        objects[0][5] |= level << 9;
    }

    public GameCanvas(MIDlet midlet) {
        try {
            setFullScreenMode(true);
            // The array's class serves only to reach getResourceAsStream with an absolute path. If
            // the resource is absent the stream is null and the first read throws; the outer catch
            // swallows that, so nothing after this loads and the thread never starts.
            InputStream resourceAsStream = tileImageSets.getClass().getResourceAsStream("/wp.dat");
            for (byte i = 0; i < 64; i++) {
                // Reads 64 X,Y byte pairs in order; at end of stream read returns -1, which is
                // stored as byte -1 without an exception.
                pointX[i] = (byte) resourceAsStream.read();
                pointY[i] = (byte) resourceAsStream.read();
            }
            resourceAsStream.close();
            loadSpriteSets("sk");
            loadSpriteSets("mi");
            loadSpriteSets("up");
            presetValues[0] = 5;
            presetValues[1] = 4;
            presetValues[2] = 6;
            presetValues[3] = 6;
            presetValues[4] = 7;
            presetValues[5] = 3;
            presetValues[6] = 2;
            loadSprites("hero0", 0, null, true, 0);
            loadSprites("hero1", 0, null, true, 1);
            loadSprites("hero2", 0, null, true, 2);
            textTable = loadTexts("sm0", 2, 4, 0);
            loadPointImages();
            // Marks column 0 of each of the 20 effect rows with -1.
            for (byte i = 0; i < effects.length; i++) {
                effects[i][0] = -1;
            }
            for (int i = 0; i < objects.length; i++) {
                objects[i][0] = -100;
            }
            // Links the controller back to this canvas before the update thread is created and
            // started.
            controller.canvas = this;
            // Advances the game every 20 ms; errors restart the loop.
            updateThread = new Thread() {
                public final void run() {
                    while (true) {
                        try {
                            while (true) {
                                // Each sleep comes before the call, so the first advance happens
                                // about 20 ms after start, and the period is 20 ms plus the time
                                // advance takes.
                                Thread.sleep(20L);
                                GameCanvas.advance(GameCanvas.this);
                            }
                        } catch (Exception e) {}
                    }
                }
            };
            settings[1] = true;
            // Number of 16-pixel tiles needed to cover the screen, plus one.
            tileRows = (screenHeight + 16 - 1) / 16 + 1;
            tileColumns = (screenWidth + 16 - 1) / 16 + 1;
            for (byte i = 0; i < 10; i++) {
                markers[i] = -2;
            }
            settings[1] = true;
            // Copies settings[1] into the static Controller.active, so a later change to
            // settings[1] does not reach it through this line.
            Controller.active = settings[1];
            // The thread starts here, before midlet, numberedImages 120 to 126 and counters are
            // assigned, so the first ticks may run while those are still unset.
            updateThread.start();
            for (int i = 0; i < 40; i++) {
                for (int j = 0; j < 3; j++) {
                    slotTable[i][j] = -1;
                }
            }
            this.midlet = midlet;
            // Loads /120.png through /126.png into the same indices and leaves entries 0 to 119
            // null here. A missing image throws, which skips creating counters, so counters then
            // stays null.
            for (int i = 120; i < 127; i++) {
                numberedImages[i] = Image.createImage(new StringBuffer().append("/").append(i).append(".png").toString());
            }
            // Created last, so it exists only if every earlier step succeeded.
            counters = new int[9];
            for (int i = 0; i < counters.length; i++) {
                counters[i] = 0;
            }
        } catch (Exception e) {
            // Loading stops at the first failure.
        }
    }
}
