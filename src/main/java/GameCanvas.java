/*
 * Holds the game's whole state as public fields on a full-screen MIDP canvas, so the controller
 * and other code read and write it directly. The constructor loads resources in a fixed order,
 * seeds several tables with marker values, links the controller back to this canvas, and starts an
 * update thread that calls the static advance with this canvas every 20 ms. Any exception during
 * construction ends loading at that step and leaves later fields at their declared defaults.
 * Besides construction, refresh forces a synchronous repaint and packHeroBits folds hero values
 * into the object table.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Declared final, so it cannot be subclassed; all state lives in instance fields except the two
 * static tile counts.
 */
public final class GameCanvas extends Canvas {
    public boolean paused;
    public boolean modeFlag;
    public boolean viewFlag;
    public boolean trainingCooldown;
    public short trainingCooldownFrames;
    /**
     * Entries from index 6 up are written by drawItemPanel for kind-3 items, and every entry is
     * zeroed again at the end of the same draw.
     *
     * drawItemDetails fills this by the three-bit kind in bits 13-15 of each stat word, and
     * drawItemStats reads entries 0-3 and 6-8, so it must hold at least nine entries.
     */
    public int[] itemStatValues;
    private int priceFloatFrames = 0;  // counts down while a price change floats on screen
    public char[][] titleNames = new char[2][];
    public char[][] actorLabels = new char[100][];
    public boolean trainingActive;
    public byte weakHitStreak;
    public byte dialogsPage;
    public byte[] submenuSizes = new byte[7];
    public int submenuNumber;
    public int deleteCursor = -1;
    public boolean tabCycling;
    public int tabIndex;
    public boolean confirmingDelete;
    /**
     * Drawing helper that supplies framed boxes, headers, numbers, list screens and button
     * animations; it is not the canvas that gets painted.
     */
    public ScreenCanvas screenDrawer = new ScreenCanvas();
    public boolean eventsAfterDialog;
    /**
     * Byte table. The upgrade step reads indices 113 to 124 of it, three bytes for each of four
     * material grades, which fits inside the 125 bytes.
     *
     * Filled only by the loadTexts call whose skipOffset is 173; updateStats reads six bytes per
     * heroInfo[1] value starting at offset 23.
     *
     * drawItemDetails reads entries 113 to 124 (113 + 3 * (0..3) + column 0..2), which ends exactly
     * at the last of the 125 bytes.
     */
    public byte[] dataBuffer = new byte[125];
    public boolean rightSideHit;
    public short[] upgradeMaterial;
    public short[] upgradeTarget;
    public byte enemyCount;
    public char[] mapName;
    /**
     * Entry 0 is the base amount that applyDamage reads, and the other entries receive each
     * computed hit.
     */
    public short[] damageAmounts = new short[5];
    public boolean handlingBattleStart;
    public int eventCount;
    public int eventResumeStep;
    public int total;
    public short code;
    public byte[][] roamingSteps = new byte[20][2];
    public byte maxGroupSize;
    public byte popupTimer;
    public int battleId = 0;
    /**
     * Starts at -1. A value of 0 shows labels from `textTable[4]`, `monsterNames` and the age line;
     * 1 shows `actorLabels` labels, tile coordinates and `mapName`.
     */
    public byte overlayMode = -1;
    public boolean chatIconGridOpen;
    public int rewardMoney;
    public int rewardExperience;
    public boolean rewardPopupShown;
    public boolean fleeChosen;
    public byte attackFrame = 0;
    public boolean fadingOut;
    public boolean fadingIn;
    public short fadeAlpha;
    public byte revealedChars;
    public byte chosenListSlot;
    public Image[] objectImages;
    public boolean levelUpAnimating;
    /**
     * Indexed [set][entry][frame]; each frame is a command array for drawTileBatch. loadSpriteSets
     * fills sets 0 to 5, and entries it cannot open stay null.
     */
    public byte[][][][] animationSets = new byte[6][][][];
    public byte[][] mapObjects;
    public byte currentMonster;
    public int moneyDelta;
    /**
     * For each fighter, the skillSlots index chosen for it in mode 18.
     *
     * For each unit, chooseEnemyAction stores which of the five weighted entries (0-4) it picked.
     */
    public byte[] chosenActions = new byte[10];
    public boolean autoScriptArmed = true;
    public char[][] monsterNames;
    public char[][][] monsterBattleLines;
    /**
     * Shifted left by 11 in packHeroBits and ORed into actors[0][5], above the level value
     * shifted by 9.
     */
    public byte titleIndex;
    public byte slotIndex;
    public int agility;
    public int attack;
    public int combo;
    public boolean statusPhase;
    public byte actionTargetSlot;
    public byte actingUnitSlot;
    public int typedPrice = 0;
    public short[][] bagBackup;
    /**
     * One row per equipment slot, chosen by bits 7-9 of an item's field 0 in useItem; the row's
     * name is kept at the same index in textTable[0]. Row 1, word 0, bits 10 to 12 give the hero
     * type: mode 8 uses them to pick a record, and mode 18 checks item types against them.
     * packHeroBits reads only heroStats[1][0], its bits 10 to 12 and its low four bits.
     * writeSlotList sends only column 0 (a row counts as used when it is nonzero) and column 10 of
     * each row.
     */
    public short[][] heroStats = new short[6][11];  // equipped items, one row per slot
    /**
     * Thirty bag slots of 14 words, indexed as `gridRow * 6 + cursorIndex`, with the names at the
     * same indices in textTable[1]. A zero in word 0 marks an empty row, and removeItem keeps
     * occupied rows first; loadCharacter clamps the stream's count to 30. Word 0 is the item id
     * that events match, with the item type in bits 13 to 15 (advanceTurn reads bits 10-12 and
     * 13-15 and word 2 when an item is used). Word 10 is the stack count for kinds 3 and up, or
     * upgrade flag bits for types below 3; negative events subtract from it in every matching
     * row. Word 11 is the amount entered for sale, shown in the mode 40 info popup, and words 12
     * and 13 hold the high and low halves of the price typed in mode 40; clearStallAndTraining
     * clears words 11-13. A type 51 packet sends whole rows, and writeSlotList sends words 0 and
     * 10.
     */
    public short[][] bagSlots = new short[30][14];
    /**
     * Filled by loadItems from the "shop" record; while it is non-null, drawItemPanel lists it in
     * place of bagSlots.
     */
    public short[][] shopList;
    public char[][] labels;
    public char[][] captions;
    public boolean replyAllowed;
    public int ageDays = 0;
    public char[][][] dialogs;
    public int delay = 0;
    public byte bannerSpeed = 5;
    public short currentTarget;
    public Image signImage;
    public boolean waitFlag;
    public int timer;
    public char[] extraChars;
    public boolean exitAfterDialog;
    /**
     * Set by buildTileImages for each of the 120 tiles whose record carried the transparency chunk;
     * the array is replaced on each load, not cleared.
     */
    public boolean[] imageFlags = new boolean[127];
    /**
     * One entry per battle slot: slots 0 to 4 are the left side and 5 to 9 the right. A value of
     * -2 marks an empty or defeated slot, blocks all input for it, and makes moveSelection and
     * the turn search skip it; resetBattleState sets all ten back to -2. A value of 2 marks an
     * offline monster, and bit 15 selects the sprite data index. Entries 0-4 are the target
     * candidates, which chooseEnemyAction never picks while they hold -2, and entries 5 to 9 are
     * the ones type 197 reads. startBattle sets battleMonsterCount entries from index 5 to 2 and
     * copies the hero flag word into entry 0.
     */
    public short[] slotAppearances = new short[10];
    /**
     * One row per unit, laid out as initUnit writes it. Word 3 collects applyDamage results, word
     * 9 holds speed in its high byte, word 10 holds flags and word 11 the weighted pick.
     */
    public short[][] battleStats;
    public boolean hasPending;
    public byte actorIndex;
    public short battleRound;
    /**
     * Matched against column 0 of combatants to pick the row sent first in a type 197 packet.
     *
     * Slot index of the player's own unit, or -1 when there is none; initSlots only claims a slot
     * when this is 0 or more.
     */
    public byte ownBattleSlot = -1;
    public boolean skillChosen;
    public boolean itemChosen;
    public byte winningSide;
    public int animFrame = 0;
    /**
     * Screen positions: rows 0 to 9 belong to the battle slots, row 10 is the attack position used
     * for slots 0 to 4 and row 11 the one for slots 5 to 9.
     */
    public short[][] slotPositions = new short[12][2];
    public boolean commandMenuOpen;
    public boolean choosingTarget;
    public int cameraY;
    public byte targetSlot;
    /**
     * Set from maxGroupSize by event 67, it gives how many slotAppearances entries, starting at
     * index 5, startBattle marks.
     */
    public byte battleMonsterCount;
    /**
     * Recreated with 15 entries by each startBattle. drawSlots reads the first three, and bit 15
     * selects the frame variant.
     */
    public short[] dropQueue;
    public byte dropCount;
    public boolean onlineBattle;
    public boolean enteringStallPrice;
    public boolean enteringStallCount;
    public int stallPurchaseTotal;
    public byte stallItemCount;
    public char[][] bagNamesBackup;
    public boolean awaitingStallReply;
    public boolean stallOpen;
    public char[] targetPlayerName;
    /**
     * Its sign picks the outcome byte of a type 199 packet: 0 or above gives 0 and sends the
     * reward ints, below 0 gives 2 and sends the loot list.
     *
     * Below zero allows the pause and stage events in runScriptEvents and the random spread in
     * applyDamage. A value of 0 makes startBattle stop after record 196.
     */
    public byte teamRole = -1;
    public boolean battleMode = false;
    public boolean mapJustLoaded;
    public boolean checkBlocking = true;
    public boolean mapChangePending;
    public char[] teamInviteText;
    /**
     * One bit per map cell, mapColumns times mapRows bits rounded up to whole bytes, filled by
     * readMapData.
     */
    public byte[] decodedBlockingBits = null;
    /**
     * Size of the LZSS ring window; every window index is reduced modulo this value.
     */
    public int windowSize = 4096;
    /**
     * The window write position starts this many bytes before the end of the window.
     */
    public int windowMargin = 16;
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
     *
     * Static, so shared by every instance: block counts that updateCamera uses to clamp the view;
     * prepareBattle and endBattle shift both by one.
     */
    private static int tileRows;
    private static int tileColumns;
    public int mapOffsetX;
    public int mapOffsetY;
    public int scrollTargetX;
    public int scrollTargetY;
    public int firstTileRow;
    public int firstTileColumn;
    /**
     * Two layers of mapColumns*mapRows bytes, ordered layer, row, column; -1 marks an empty
     * cell and the low seven bits pick a tile image.
     *
     * Two layers of mapColumns by mapRows cells starting at offset 2, so cell (row, col) of a
     * layer is at layer*mapColumns*mapRows + row*mapColumns + col + 2; -1 is an empty cell, the
     * high bit is a draw-pass flag and the low seven bits are an icon and palette index.
     */
    public byte[] mapData;
    public byte[] savedMapData;
    /**
     * One bit per tile, 64 tiles per row, packed most significant bit first, as isBlockedAt reads
     * it.
     */
    public byte[] blockingBits;
    /**
     * Returned by updateCamera and reused, so a caller that keeps it sees it change on the next
     * camera update.
     */
    public int[] cameraOrigin = new int[2];
    public boolean minimapShown;
    /**
     * Tile images built by buildTileImages; an entry once set is kept across loads and reused
     * rather than rebuilt.
     *
     * Indexed by the low seven bits of a map cell, so 127 entries cover every value below 127 that
     * drawTiles accepts.
     */
    public Image[] tileImages = new Image[127];
    private int cameraFocusX;
    private int cameraFocusY;
    public Image[] iconImages = new Image[64];
    /**
     * Same 40 by 4 shape as chatLogStyles; the constructor sets columns 0 to 2 of every row to
     * -1 and leaves column 3 at 0.
     *
     * Pending banner queue that runs parallel to `pendingChatLines`: bytes 0 to 2 are the text
     * colour and byte 3 is an optional icon frame.
     */
    public byte[][] pendingChatStyles = new byte[40][4];
    /**
     * Colour and icon bytes for the `chatLog` history, shifted in step with it.
     *
     * Per dialog line: indexes 0-2 are an RGB colour read by drawDialog, and index 3 is a frame
     * index that is drawn when it is 6 or more.
     */
    public byte[][] chatLogStyles = new byte[40][4];
    public MIDlet midlet;
    public Random random = new Random();
    public boolean firstRun = true;
    public Connection connection = new Connection();
    /**
     * Bits 1, 2, 4 and 8 select the player, hero, inventory and skill blocks of a -6 or 218
     * packet; the send clears it.
     */
    public byte syncMask = 0;
    /**
     * Sent once by writePlayerState and then reset to 0.
     */
    public short testedFlagByte = 0;
    public byte testedFlagBits = 0;
    public Thread updateThread;
    public SpriteDrawer sprite;
    public Image itemIconSheet;
    public char[][] menuItems2;
    /**
     * Index 0 holds names chosen by effectPhase, 1 holds inventory names, 2 holds up to 10 list
     * entries, and [4][0] is the text that follows the session header in most packets.
     *
     * Name lists indexed in step with other tables: 0 with equipped, 1 with bagSlots, 4 with
     * actors and 14 with nearbyActors.
     */
    public char[][][] textTable;
    public char[][][] menuItems;
    public char[][][][] scriptDialogs;
    public char[][] pendingChatLines = new char[40][];
    public char[][] chatLog = new char[40][];
    public byte lastPendingChat = -1;
    public String chatBannerText;
    public short chatBannerScroll;
    /**
     * loadCharacter reuses this as the record count for each block it reads, so after loading it
     * holds the last count read.
     */
    public byte gridRow;
    public byte cursorIndex;
    public byte cursorY2;
    public byte listScrollTop;
    public byte dialogPage;
    public byte effectPhase;
    public byte activeLabel;
    public byte faction;
    public byte pendingMode;
    /**
     * Frame counters reset whenever `moveActor` returns true: entries 0 to 99 belong to `actors`,
     * and 100 to 119 to the 20 `roamingMonsters`.
     */
    public byte[] actorFrames = new byte[120];
    public byte chosenRow;
    /**
     * Copied as five raw bytes at the start of nearly every payload after the type header.
     */
    public byte[] sessionHeader = new byte[5];
    public int accountId;
    /**
     * In battle, `stats[8]` and `stats[9]` hold the player's used health and mana against the
     * maxima in `stats[14]` and `stats[15]`, so the bars show what remains.
     *
     * Entries 0-9 are read from the stream as base values; entries 10-16 are totals rebuilt by
     * updateStats.
     *
     * Here 8 and 9 are lowered by consumables and clamped at 0, and are shown subtracted from 14
     * and 15; 10 to 13 are shown as rows, and 5 is tested by script conditions.
     */
    public short[] stats = new short[17];
    /**
     * Index 1 is the money charged and refunded by item trades; index 2 is shown on the stats
     * screen and compared against skillPrice in mode 19.
     *
     * Entry 0 is moved by event 64 and by loseExperience, entry 1 by event 8, and entry 2 by event
     * 65.
     */
    public int[] counters = new int[3];
    /**
     * packHeroBits reads byte 1 for the level and rewrites bytes 5 and 6, keeping only the top bit
     * of byte 5.
     *
     * Index 1 selects a bit of an item's field 6 mask and must match script condition 32; index 2
     * is compared against an item's required value in field 7.
     */
    public byte[] heroInfo = new byte[7];
    /**
     * Packs four two-bit cell states per byte: cell c lives in byte c >> 2 at bits 2 * (c & 3).
     */
    public byte[] scriptFlags = new byte[256];  // 2-bit flags, four per byte
    /**
     * One row per actor; row 0 is the player. A word 0 of -100 marks an unused row and hides the
     * actor (the constructor sets it in all 100 rows). Words 1 and 2 are the target position, used
     * for distance tests and, shifted right by 4, for the tile; in row 0 they are compared with
     * spot coordinates shifted left by 4. Words 3 and 4 are the drawn world position that the
     * camera follows and that refreshNearby compares against cameraOffset. Word 5 holds the number
     * of extra copies and the flag bits 13, 14 and 15; in row 0 it is the hero flag word, which
     * packHeroBits rebuilds. Training sets 0x2000 and a stall 0x4000, clearStallAndTraining clears
     * them, and titleIndex is ORed in from bit 11 upward.
     */
    public short[][] actors = new short[100][6];
    /**
     * Word 0 holds the type in bits 13 to 15 and a kind in its low 3 bits. Word 1 is the id
     * matched against shop items. Word 5 bits 7 to 15 and word 8 low byte are costs. Word 8 high
     * byte is the price growth in tenths, and word 9 is the owned level, capped at 10 by
     * purchases.
     *
     * writeSlotList sends columns 1 and 9 of each row whose column 0 is nonzero.
     *
     * Only rows from 5 on are listed in mode 18 and searched for level bonuses in mode 19.
     */
    public short[][] skillSlots = new short[40][10];
    public int nextLevelExp;
    public byte[][] mapExits;
    /**
     * One row per opponent, chosen by currentMonster. Words 0, 1, 2 and 5 seed unit stats, bit 15
     * of word 4 becomes a unit flag, words 5-9 are the pick candidates and words 10-14 their
     * percent weights.
     */
    public short[][] monsterTypes;
    public byte nearExitIndex;
    public boolean nearExit;
    public boolean fieldMenuOpen;
    public boolean submenuOpen;
    /**
     * Roaming monsters: element 0 is the monster type (-1 ends the list), 1 and 2 the target, 3
     * and 4 the position, and 5 the group size minus one.
     */
    public short[][] roamingMonsters = new short[20][8];
    /**
     * Holds up to 24 actor indices from refreshNearby, with -100 in unused entries; nearbyCount is
     * the number filled.
     */
    public short[] nearbyActors;
    public byte nearbyCount;
    /**
     * Subtracted from actor positions to get screen coordinates; index 0 is x, index 1 is y.
     */
    public int[] cameraOffset;
    public int levelStartExp;
    public byte monsterWanderTimer = 0;
    public byte positionReportTimer;
    public byte nearSpotIndex;
    public DataInputStream dataStream;
    public char[][] goodsNames;
    public int lastFlagByteIndex;
    public byte scriptDialogIndex;
    public char[][] spotNames;
    /**
     * The first two entries are on/off options shown on the mode 15 screen.
     */
    public boolean[] optionToggles = new boolean[3];
    public boolean fleeSucceeded = false;
    public byte mode;
    public int minimapPass;
    public boolean minimapBlinkOn;
    /**
     * Used as the map's column count in every cell-index formula; read from the first decoded
     * byte.
     */
    public int mapColumns;
    /**
     * Used as the map's row count; read from the second decoded byte.
     */
    public int mapRows;
    public short[][] skillShopItems;
    public char[][] skillShopNames;
    public char[][] skillNames = new char[40][];
    public byte[][] actorLabelColors = new byte[100][3];
    /**
     * Parallel to questFlagIds: entry i holds the text stored for the cell in questFlagIds[i], and
     * null marks a free entry.
     */
    public char[][] questTexts = new char[15][];
    /**
     * Paired by index with questTexts; type 81 sends the first entries up to the count of non-null
     * names.
     */
    public short[] questFlagIds = new short[15];
    /**
     * Indexed as [battle slot][effect kind][0 = remaining duration, 1 = amount]. Kind 2 is applied
     * to health and kind 3 to mana between turns, and kind 8 blocks a unit from acting.
     *
     * Per-unit table: chooseEnemyAction skips units whose row 8 value is positive, and applyDamage
     * adds row 9 + side and subtracts row 11 + side.
     */
    public short[][][] statusEffects = new short[10][14][2];
    public int skillPrice = 0;
    public int viewWidth = 176;
    /**
     * Three sets of 241 images, with the same 3 by 241 shape as tileWidths and tileHeights.
     *
     * Indexed [set][opcode]; drawTileBatch picks the set from bits 9 and 10 of its type argument,
     * and loadTileImages fills it.
     */
    public Image[][] tileImageSets = new Image[3][241];
    /**
     * Sizes read only when drawTileBatch mirrors a frame, so a mirrored image covers the span its
     * unmirrored copy would cover on the other side.
     */
    public byte[][] tileWidths = new byte[3][241];
    public byte[][] tileHeights = new byte[3][241];
    public byte[] iconWidths = new byte[64];
    public byte[] iconHeights = new byte[64];
    /**
     * Filled by the constructor from the bytes of /wp.dat, which alternate X and Y for each of the
     * 64 indices.
     */
    public byte[] iconOffsetX = new byte[64];
    public byte[] iconOffsetY = new byte[64];
    /**
     * 36 channels of step lists: byte 0 holds the step count and steps start at offset 3, each
     * three bytes, a signed 16-bit value and a countdown.
     *
     * Thirty-six command arrays. Each starts, at the offset drawEffect is given, with two position
     * bytes followed by the commands passed to drawTileBatch.
     */
    public byte[][] channelData = new byte[36][];
    public int[] channelStepOffset = new int[36];
    public int[] channelStepsLeft = new int[36];
    /**
     * Ten sequence slots: byte 0 counts the (key, tone) pairs that follow, and later bytes hold
     * three-byte events read from the cursor in sequenceCursor.
     *
     * The next ten arrays form a ring of effect sequences indexed by nextSequenceSlot, all written
     * together by queueActionEffect.
     */
    public byte[][] sequenceData = new byte[10][];
    /**
     * Per-slot frame counter, advanced by updateAnimations only while that slot has events left in
     * sequenceEventsLeft.
     */
    public int[] sequenceFrame = new int[10];
    public int[] sequenceCursor = new int[10];
    public int[] sequenceEventsLeft = new int[10];
    public int[] sequenceChannelBase = new int[10];
    public byte[] sequenceEndAnchor = new byte[10];
    public byte[] sequenceStartAnchor = new byte[10];
    public short[] sequenceDrawType = new short[10];
    public boolean[] sequenceNotesRaised = new boolean[10];
    /**
     * Twelve X values paired by index with anchorY; coordinates and the inner arrays of paths also
     * hold 12 pairs each.
     *
     * drawEffect reads this table as x coordinates and anchorY as y coordinates, and
     * channelStartAnchor and channelEndAnchor pick the start and end entry for each of the 36
     * channels.
     */
    public short[] anchorX = {57, 141, 37, 161, 67, 131, 37, 161, 57, 141, 46, 128};
    public short[] anchorY = {128, 128, 137, 137, 153, 153, 166, 166, 177, 177, 153, 153};
    /**
     * Per-channel copies of sequenceStartAnchor, sequenceEndAnchor and sequenceDrawType, taken from
     * the slot whose event last started that channel.
     */
    public byte[] channelStartAnchor = new byte[36];
    public byte[] channelEndAnchor = new byte[36];
    public short[] channelDrawType = new short[36];
    /**
     * Next ring position to overwrite; it wraps from 9 back to 0, so an eleventh effect replaces
     * the oldest one.
     */
    public int nextSequenceSlot = 0;
    /**
     * Points that command coordinates can be relative to; drawFrame sets the first to the
     * batch origin, and reverse drawing mirrors both about viewWidth.
     *
     * These four fields hold the start x, start y, end x and end y that the last drawEffect call
     * used.
     */
    public int originX;
    public int originY;
    public int targetX;
    public int targetY;
    public boolean deathReported;
    public boolean damageRising;
    public byte damageRiseFrame;
    public byte[] tilesetIds = new byte[4];
    public char[][] classNameText;


    /**
     * repaint only queues a paint request; serviceRepaints then blocks until any pending paint has
     * finished, so the screen is drawn when this returns.
     */
    private void refresh() {
        repaint();
        serviceRepaints();
    }

    // Packs the hero's values into the sixth column of the first object entry.
    private void packHeroBits() {
        // Stays 0 when heroStats[1][0] is 0, which clears the packed bits of heroInfo[5] and all of
        // heroInfo[6].
        short packed = 0;
        if (heroStats[1][0] != 0) {
            // Bits 10 to 12 minus one form the high nibble and the low four bits form the low
            // nibble, because subtraction binds before the shift. For heroStats[1][0] = 0x0C05, bits
            // 10 to 12 are 3, so (3-1)<<4 plus 5 gives 37. A field of 1 to 7 yields 0 to 111,
            // which fits in the low byte.
            packed = (short) (((heroStats[1][0] >> 10 & 7) - 1 << 4) + (heroStats[1][0] & 0xf));
        }
        // Keeps only the top bit of heroInfo[5] and ORs in the high byte of packed, which is zero
        // for the range above.
        heroInfo[5] = (byte) (heroInfo[5] & 0x80 | packed >> 8);
        // Shifting up and back down by 8 and then casting leaves just the low 8 bits of packed,
        // for example 37.
        heroInfo[6] = (byte) ((packed & 0xff) << 8 >> 8);
        // heroInfo[5] is a signed byte, so a set top bit becomes the sign bit of the short; with
        // heroInfo[5] = 0 and heroInfo[6] = 37 the result is 37.
        actors[0][5] = (short) (heroInfo[5] << 8 | heroInfo[6]);
        actors[0][5] |= titleIndex << 11;
        int level = 0;
        // A zero or negative heroInfo[1] gives level 0; otherwise the level is the value divided
        // by 8 plus one, so 20 gives 20/8+1 = 3, ORed in as 3<<9 = 0x600.
        if (heroInfo[1] > 0) {
            level = heroInfo[1] / 8 + 1;
        }
        actors[0][5] |= level << 9;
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
                iconOffsetX[i] = (byte) resourceAsStream.read();
                iconOffsetY[i] = (byte) resourceAsStream.read();
            }
            resourceAsStream.close();
            loadSpriteSets("sk");
            loadSpriteSets("mi");
            loadSpriteSets("up");
            submenuSizes[0] = 5;
            submenuSizes[1] = 4;
            submenuSizes[2] = 6;
            submenuSizes[3] = 6;
            submenuSizes[4] = 7;
            submenuSizes[5] = 3;
            submenuSizes[6] = 2;
            loadTileImages("hero0", 0, null, true, 0);
            loadTileImages("hero1", 0, null, true, 1);
            loadTileImages("hero2", 0, null, true, 2);
            menuItems2 = loadTexts("sm0", 2, 4, 0);
            loadPointImages();
            // Marks column 0 of each of the 20 roamingMonsters rows with -1.
            for (byte i = 0; i < roamingMonsters.length; i++) {
                roamingMonsters[i][0] = -1;
            }
            for (int i = 0; i < actors.length; i++) {
                actors[i][0] = -100;
            }
            // Links the controller back to this canvas before the update thread is created and
            // started.
            connection.canvas = this;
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
            optionToggles[1] = true;
            // Number of 16-pixel tiles needed to cover the screen, plus one.
            tileRows = (screenHeight + 16 - 1) / 16 + 1;
            tileColumns = (screenWidth + 16 - 1) / 16 + 1;
            for (byte i = 0; i < 10; i++) {
                slotAppearances[i] = -2;
            }
            optionToggles[1] = true;
            // Copies optionToggles[1] into the static Connection.panoramaOn, so a later change to
            // optionToggles[1] does not reach it through this line.
            Connection.panoramaOn = optionToggles[1];
            // The thread starts here, before midlet, tileImages 120 to 126 and counters are
            // assigned, so the first ticks may run while those are still unset.
            updateThread.start();
            for (int i = 0; i < 40; i++) {
                for (int j = 0; j < 3; j++) {
                    pendingChatStyles[i][j] = -1;
                }
            }
            this.midlet = midlet;
            // Loads /120.png through /126.png into the same indices and leaves entries 0 to 119
            // null here. A missing image throws, which skips creating counters, so counters then
            // stays null.
            for (int i = 120; i < 127; i++) {
                tileImages[i] = Image.createImage(new StringBuffer().append("/").append(i).append(".png").toString());
            }
            // Created last, so it exists only if every earlier step succeeded.
            itemStatValues = new int[9];
            for (int i = 0; i < itemStatValues.length; i++) {
                itemStatValues[i] = 0;
            }
        } catch (Exception e) {
            // Loading stops at the first failure.
        }
    }

    /*
     * Turns key codes into state changes for a menu-driven game screen. keyPressed is one large
     * dispatcher keyed on mode and on a set of boolean flags that decide which overlay owns a key.
     * A key passes through fixed gates in order: a blocked battle slot, tab cycling, the digit
     * remap, open dialogs, team invites, overlays on the map, and then the per-mode handlers for
     * title, slot, map, bag, shop, battle, list and settings screens. Almost all state is in public
     * fields, so a handler mostly changes cursorIndex, gridRow, flags and stage codes and leaves
     * the rest to setStage and sendRecord. Grid screens address a slot as gridRow * 6 +
     * cursorIndex, and moveGridCursor keeps both parts in range.
     */


	/**
	 * Most gates return early, so a key is used by the first overlay that owns it. Moving a block
	 * changes which screen wins, and the remap must stay ahead of every check that tests -6 or -7.
	 */
	public final void keyPressed(int ch)
	{
		// While fighting, a slot whose slotAppearances entry is -2 ignores every key, including the
		// dialog and soft-key paths below.
		if (battleMode && slotAppearances[ownBattleSlot] == -2)
		{
			return;
		}

		// Left and right wrap tabIndex over 0 to 3; for example, left from tab 0 gives tab 3. The
		// key is not consumed and keeps falling through the rest of the handler.
		if (tabCycling && (ch == -3 || ch == -4))
		{
			if (ch == -3)
			{
				if (--tabIndex < 0)
				{
					tabIndex = 3;
				}
			}
			if (ch == -4)
			{
				if (++tabIndex > 3)
				{
					tabIndex = 0;
				}
			}
			switch (tabIndex)
			{
				case 0 :
					setStage(6);
					break;
				case 1 :
					setStage(44);
					break;
				case 2 :
					setStage(23);
					break;
				case 3 :
					setStage(13);
					break;
				default :
					break;
			}
		}

		// outside mode 40 the number keys act as soft keys and arrows
		if (mode != 40)
		{
			if (ch == 55)
			{
				ch = -7;
			}
			if (ch == 53)
			{
				ch = -6;
			}
			if (ch == 50)
			{
				ch = -1;
			}
			if (ch == 56)
			{
				ch = -2;
			}
			if (ch == 52)
			{
				ch = -3;
			}
			if (ch == 54)
			{
				ch = -4;
			}
		}

		// Either soft key starts the slide-in and swing on screenDrawer, even when a later gate
		// swallows the key.
		if (ch == -6 || ch == -7)
		{
			screenDrawer.buttonSlideOffset = 50;
			screenDrawer.setSwing(ch);
		}
		// Any key clears activeLabel, except in mode 8 or while nearExit is set, where the value
		// must survive the press.
		if (activeLabel != 0 && mode != 8 && !nearExit)
		{
			activeLabel = 0;
		}

		// An open dialog treats any key as next page. With three pages, the third press sees
		// dialogsPage reach 3, drops the dialog and, if exitAfterDialog is set, destroys the
		// MIDlet.
		if (dialogs != null)
		{
			if (++dialogsPage >= dialogs.length)
			{
				dialogs = null;
				dialogsPage = 0;
				if (exitAfterDialog)
				{
					midlet.notifyDestroyed();
				}
			}
			return;
		}

		// A team invite responds only to the soft keys. Confirm sends 129, and sets teamRole to 1
		// only if it was negative; back sends 130. Both dismiss the text, and every other key is
		// swallowed.
		if (teamInviteText != null)
		{
			if (ch == -6)
			{
				if (teamRole < 0)
				{
					teamRole = 1;
					sendRecord((short) 129);
				}
				teamInviteText = null;
			}

			if (ch == -7)
			{
				sendRecord((short) 130);
				teamInviteText = null;
			}
			return;
		}

		if (ch == 49 && mode == 5)
		{
			// Key 1 cycles overlayMode through -1, 0, 1 and back to -1.
			if (++overlayMode > 1)
			{
				overlayMode = -1;
			}
		}

		// Key 0 opens submenu 5 directly, the same submenu the main menu reaches through row 4.
		if (ch == 48 && mode == 5)
		{
			submenuNumber = 5;
			cursorY2 = 0;
			listScrollTop = 0;
			cursorIndex = 0;
			submenuOpen = true;
			fieldMenuOpen = true;
			return;
		}

		// While stallOpen is set on the plain map, only back is accepted, and only once:
		// activeLabel 5 marks the request as sent, so repeat presses return early.
		if (stallOpen && mode == 5 && !fieldMenuOpen && !chatIconGridOpen)
		{
			if (activeLabel == 5)
			{
				return;
			}
			if (ch == -7)
			{
				activeLabel = 5;
				sendRecord((short) 53);
			}
			return;
		}

		if (trainingActive && mode == 5 && !fieldMenuOpen && !chatIconGridOpen)
		{
			if (ch == -7)
			{
				sendRecord((short) 56);
				activeLabel = 14;
			}
			return;
		}

		if (awaitingStallReply)
		{
			return;
		}

		// The pound key sends 132 whenever teamRole is set. A teamRole of 0 is cleared by this,
		// while a positive value stays.
		if (teamRole >= 0 && ch == 35 && mode == 5)
		{
			sendRecord((short) 132);
			if (teamRole == 0)
			{
				teamRole = -1;
			}
		}

		// A positive teamRole freezes the plain map: any key just drops the current dialog text.
		if (teamRole > 0 && mode == 5 && !chatIconGridOpen && !fieldMenuOpen && !submenuOpen)
		{
			menuItems = null;
			return;
		}

		if (teamRole > 0 && activeLabel > 0)
		{
			return;
		}

		// Everything below runs only when no hasPending, damageRising, fadingOut or fadingIn state
		// is set; otherwise the key is dropped.
		if (!hasPending && !damageRising && !fadingOut && !fadingIn)
		{
			// Target selection inside a battle: arrows move the selection, confirm runs the turn
			// for the current fighter, and back returns to the command menu with all action flags
			// cleared.
			if (choosingTarget)
			{
				moveSelection(ch);
				if (ch == -6)
				{
					advanceTurn(findSlot(ownBattleSlot));
				}
				if (ch == -7)
				{
					choosingTarget = false;
					commandMenuOpen = true;
					itemChosen = false;
					skillChosen = false;
				}
				return;
			}

			if (mapChangePending)
			{
				return;
			}

			if (mode == -1)
			{
				return;
			}

			if (mode == 5 && ch == 42)
			{
				if (!stallOpen)
				{
					setStage(20);
				}
				return;
			}

			if (!fieldMenuOpen && mode == 5 && ch == 51)
			{
				minimapShown = !minimapShown;
				minimapPass = 0;
				return;
			}

			if (!fieldMenuOpen && mode == 5 && ch == 57)
			{
				refreshNearby();
				return;
			}

			// Confirm while nearExit is set takes exit nearExitIndex. Its first byte goes into
			// cursorY2 before record 24 is sent, and mapChangePending then blocks further keys
			// until something clears it.
			if (mode == 5 && menuItems == null && nearExit && ch == -6)
			{
				mapChangePending = true;
				activeLabel = 0;
				cursorY2 = mapExits[nearExitIndex][0];
				sendRecord((short) 24);
				setStage(-1);
				return;
			}

			// Two-entry menu: row 0 shows the start screen and row 1 exits.
			if (mode == 0)
			{
				moveListCursor(ch, 2);
				if (ch == -6)
				{
					if (cursorIndex == 0)
					{
						MainProg.display.setCurrent(MainProg.startScreen);
					}
					if (cursorIndex == 1)
					{
						midlet.notifyDestroyed();
					}
				}
			}

			if (mode == 1)
			{
				moveListCursor(ch, menuItems2.length);
				if (ch == -6)
				{
					chosenRow = cursorIndex;
					setStage(2);
				}
				return;
			}

			// Confirm copies the chosen entry's name into connection.serverAddress before sending
			// 16. It then swaps textTable for a small one, because the next screen only needs three
			// rows.
			if (mode == 2)
			{
				moveListCursor(ch, textTable[chosenRow].length);
				if (ch == -6)
				{
					connection.serverAddress = new String(menuItems[chosenRow][cursorIndex]);
					// The connecting screen and the empty slot list come first, since the reply
					// may arrive before sendRecord returns.
					setStage(-1);
					textTable = new char[1][3][];
					releaseImages(0);
					sendRecord((short) 16);
				}
				if (ch == -7)
				{
					chosenRow = 0;
					setStage(1);
				}
				return;
			}

			// Left and right set cursorIndex to 0 or 1 and reload the same text set. Confirm opens
			// the input box limited to 4 characters, and back returns to mode 41 through
			// pendingMode and fadingOut.
			if (mode == 42)
			{
				if (ch == -3 || ch == 52)
				{
					cursorIndex = 0;
					menuItems2 = loadTexts("sm0", 4, 11, 0);
				}
				if (ch == -4 || ch == 54)
				{
					cursorIndex = 1;
					menuItems2 = loadTexts("sm0", 4, 11, 0);
				}
				if (ch == -6)
				{
					if (ch == -6)
					{
						MainProg.inputBox.inputMode = 1;
						((TextBox) MainProg.inputBox).setMaxSize(4);
						MainProg.display.setCurrent(MainProg.inputBox);
					}
				}
				if (ch == -7)
				{
					pendingMode = 41;
					fadingOut = true;
				}
			}

			// Two-panel slot screen. A deleteCursor of -1 means the left panel, where cursorIndex
			// runs 0 to 2. Otherwise deleteCursor indexes textTable[0], and up and down step only
			// onto filled neighbours.
			if (mode == 41)
			{
				if (ch == -3)
				{
					deleteCursor = -1;
					cursorIndex = 0;
				}

				if (ch == -4 && textTable[0][0] != null)
				{
					deleteCursor = 0;
				}

				if (ch == -1 || ch == 52)
				{
					if (deleteCursor == -1)
					{
						if (--cursorIndex < 0)
						{
							cursorIndex = 0;
						}
					}
					else if (deleteCursor > 0 && textTable[0][deleteCursor - 1] != null)
					{
						deleteCursor--;
					}
				}

				if (ch == -2 || ch == 54)
				{
					if (deleteCursor == -1)
					{
						if (++cursorIndex > 2)
						{
							cursorIndex--;
						}
					}
					else if (deleteCursor != -1 && deleteCursor < 2 && textTable[0][deleteCursor + 1] != null)
					{
						deleteCursor++;
					}
				}

				if (mode == 41)
				{
					if (deleteCursor == -1)
					{
						if (ch == -6)
						{
							// A filled slot builds a fresh 18-row textTable that keeps only the
							// chosen name at [4][0]. An empty slot opens mode 42 instead.
							if (textTable[0][cursorIndex] != null)
							{
								effectPhase = cursorIndex;
								sendRecord((short) -55);
								MainProg.startScreen = null;
								char[] name = textTable[0][cursorIndex];
								textTable = new char[18][][];
								textTable[4] = new char[100][];
								textTable[4][0] = name;
								menuItems2 = null;
								setStage(-1);
								signImage = null;
								releaseImages(3);
							}
							else
							{
								pendingMode = 42;
								menuItems2 = loadTexts("sm0", 4, 11, 0);
								fadingOut = true;
							}
						}
					}
					else
					{
						if (ch == -6)
						{
							// Deleting takes two confirms: the first sets confirmingDelete and the
							// second sends -4 for that index. The selection then moves up, and
							// falls back to the left panel when it drops below 0.
							if (confirmingDelete)
							{
								effectPhase = (byte) deleteCursor;
								sendRecord((short) -4);
								deleteCursor--;
								if (deleteCursor < 0)
								{
									cursorIndex = 0;
								}
								confirmingDelete = false;
							}
							else
							{
								confirmingDelete = true;
							}
						}

						if (ch == -7)
						{
							confirmingDelete = false;
							pendingMode = 41;
						}
					}
				}
			}

			if (mode == 5)
			{
				// Character grid of 4 columns by 3 rows, clamped at the edges. On confirm, row 2,
				// column 3 gives 2 * 4 + 3 + 6 = 17, so the codes passed on run from 6 to 17.
				if (chatIconGridOpen)
				{
					if ((ch == -3 || ch == 52) && --cursorIndex < 0)
					{
						cursorIndex = 0;
					}
					if ((ch == -4 || ch == 54) && ++cursorIndex > 3)
					{
						cursorIndex = 3;
					}
					if ((ch == -1 || ch == 50) && --cursorY2 < 0)
					{
						cursorY2 = 0;
					}
					if ((ch == -2 || ch == 56) && ++cursorY2 > 2)
					{
						cursorY2 = 2;
					}
					if (ch == -6 || ch == 53)
					{
						chatIconGridOpen = false;
						cursorIndex = (byte) (cursorY2 * 4 + cursorIndex + 6);
						MainProg.display.setCurrent(MainProg.inputBox);
					}
					if (ch == -7)
					{
						chatIconGridOpen = false;
						MainProg.display.setCurrent(MainProg.inputBox);
					}
					return;
				}

				// Result list: confirm on a non-negative entry opens submenu 4 on that name, and
				// both keys drop the list and its text row.
				if (nearbyActors != null)
				{
					moveListCursor(ch, textTable[14].length);
					if (ch == -6 && nearbyActors[gridRow * listScrollTop + cursorIndex] >= 0)
					{
						targetPlayerName = textTable[4][nearbyActors[cursorIndex]];
						submenuNumber = 4;
						cursorY2 = 0;
						listScrollTop = 0;
						cursorIndex = 0;
						submenuOpen = true;
						fieldMenuOpen = true;
						nearbyActors = null;
						textTable[14] = null;
					}
					if (ch == -7)
					{
						cursorY2 = 0;
						listScrollTop = 0;
						cursorIndex = 0;
						nearbyActors = null;
						textTable[14] = null;
					}
					return;
				}

				if (menuItems != null)
				{
					try
					{
						if (ch == -6)
						{
							// The first confirm completes a partly shown line. Only a confirm on a
							// complete line moves dialogPage to the next line.
							if (revealedChars < 100)
							{
								revealedChars = 100;
								return;
							}

							revealedChars = 0;
							if (++dialogPage >= menuItems.length)
							{
								// Past the last line of a page, the dialog ends when there is no
								// page set, when it is on page 0, or when it is on the page before
								// last. Otherwise the next page of scriptDialogs is loaded.
								if (scriptDialogs == null || scriptDialogIndex == 0 || scriptDialogIndex == scriptDialogs.length - 2)
								{
									menuItems = null;
									scriptDialogs = null;
									if (eventsAfterDialog)
									{
										runScriptEvents(dataStream);
									}
									else if (dataStream != null)
									{
										dataStream.close();
										dataStream = null;
									}

									eventsAfterDialog = false;
									scriptDialogIndex = 0;
								}
								else
								{
									// One page earlier, the open stream supplies the next event. A
									// short is read and dropped, a byte becomes eventCount,
									// eventResumeStep resets, and runScriptEvents reads the rest.
									if (scriptDialogIndex == scriptDialogs.length - 3 && dataStream != null)
									{
										dataStream.readShort();
										eventCount = dataStream.readByte();
										eventResumeStep = 0;
										runScriptEvents(dataStream);
									}

									scriptDialogIndex++;
									menuItems = scriptDialogs[scriptDialogIndex];
								}

								dialogPage = 0;
							}
						}

						if (ch == -7)
						{
							// Back skips to the end unless the dialog sits on that event-loading
							// page with a stream open. In that case it restarts at page 0 after
							// reading the next event.
							if (scriptDialogs == null || scriptDialogIndex != scriptDialogs.length - 3 || dataStream == null)
							{
								menuItems = null;
								scriptDialogs = null;
								if (dataStream != null)
								{
									dataStream.close();
									dataStream = null;
								}

								scriptDialogIndex = 0;
							}
							else
							{
								scriptDialogIndex = 0;
								if (eventsAfterDialog)
								{
									runScriptEvents(dataStream);
								}

								short skipLength;
								// A positive length skips that many bytes before reading
								// eventCount and the state. Zero or a negative length reads
								// nothing more.
								if (dataStream != null && !eventsAfterDialog && (skipLength = dataStream.readShort()) > 0)
								{
									dataStream.skip(skipLength);
									eventCount = dataStream.readByte();
									eventResumeStep = 0;
									runScriptEvents(dataStream);
								}

								menuItems = scriptDialogs[scriptDialogIndex];
							}

							dialogPage = 0;
							eventsAfterDialog = false;
						}
						return;
					}
					catch (Exception ex)
					{
						return;
					}
				}

				// Reaching this point means no dialog is showing, so any stream still held is
				// dropped.
				dataStream = null;
				if (fieldMenuOpen)
				{
					if (submenuOpen)
					{
						// The submenu wraps at both ends. With submenuSizes[submenuNumber - 1]
						// equal to 4, up from row 0 gives row 3.
						if (ch == -1 && --cursorIndex < 0)
						{
							cursorIndex = (byte) (submenuSizes[submenuNumber - 1] - 1);
						}

						if (ch == -2 && ++cursorIndex >= submenuSizes[submenuNumber - 1])
						{
							cursorIndex = 0;
						}

						if (ch == -6)
						{
							// Cases 0 to 2 and 5 come from main-menu rows of the same number. Case
							// 3 comes from the result list, case 4 from main-menu row 4 or key 0,
							// and case 6 from mode 13.
							switch (submenuNumber - 1)
							{
								case 0 :
									if (stallOpen)
									{
										break;
									}
									if (cursorIndex == 0)
									{
										setStage(10);
									}

									if (cursorIndex == 1)
									{
										setStage(11);
									}

									if (cursorIndex == 2)
									{
										setStage(12);
									}

									if (cursorIndex == 3)
									{
										// Row 3 works only when maxGroupSize is 0 with heroInfo[2]
										// above 10; otherwise the menu stays open.
										if (maxGroupSize != 0 || heroInfo[2] <= 10)
										{
											return;
										}
										setStage(40);
									}

									if (cursorIndex == 4)
									{
										if (trainingCooldown)
										{
											return;
										}
										// With monsterTypes loaded, row 4 starts training (record
										// 55) and marks actor 0. Without one it only sets
										// activeLabel to 13.
										if (monsterTypes != null)
										{
											trainingActive = true;
											sendRecord((short) 55);
											actors[0][5] |= 0x2000;
											break;
										}
										activeLabel = 13;
									}

									break;

								case 1 :
									// nearSpotIndex was set by the proximity scan when this submenu
									// opened.
									if (cursorIndex == 0 && teamRole == -1)
									{
										dataStream = runScript(mapObjects[nearSpotIndex]);
										if (dataStream != null)
										{
											openScriptDialog();
										}
									}

									if (cursorIndex == 1)
									{
										// The low 3 bits of the spot's first byte select the shop.
										// For example, 0x0A gives 2, so loadItems(3) runs. Values
										// of 3 or more set activeLabel to 10 instead.
										if ((mapObjects[nearSpotIndex][0] & 7) < 3)
										{
											loadItems((short) ((mapObjects[nearSpotIndex][0] & 7) + 1));
											setStage(7);
										}
										else
										{
											activeLabel = 10;
										}
									}

									if (cursorIndex == 2)
									{
										if ((mapObjects[nearSpotIndex][0] & 7) < 3)
										{
											setStage(9);
										}
										else
										{
											activeLabel = 10;
										}
									}

									if (cursorIndex == 3)
									{
										// Row 3 sends 210 and sets paused until its reply only when
										// the low 4 bits of the spot byte equal 6.
										if ((mapObjects[nearSpotIndex][0] & 0xf) == 6)
										{
											paused = true;
											sendRecord((short) 210);
											break;
										}
										activeLabel = 10;
									}

									break;

								case 2 :
									// Rows 0 and 2 to 4 leave tab cycling on, so left and right
									// can then switch between those screens.
									if (cursorIndex < 5 && cursorIndex != 1)
									{
										tabCycling = true;
										tabIndex = cursorIndex > 0 ? cursorIndex - 1 : 0;
									}

									if (cursorIndex == 0)
									{
										setStage(6);
									}

									if (cursorIndex == 1)
									{
										setStage(45);
									}

									if (cursorIndex == 2)
									{
										setStage(44);
									}

									if (cursorIndex == 3)
									{
										setStage(23);
									}

									if (cursorIndex == 4)
									{
										setStage(13);
									}

									if (cursorIndex == 5)
									{
										setStage(18);
									}

									cursorIndex = 0;
									fieldMenuOpen = false;
									submenuOpen = false;
									return;

								case 3 :
									if (cursorIndex == 5)
									{
										sendRecord((short) 106);
									}

									if (cursorIndex == 4)
									{
										// Stores the current name in the first of the ten free
										// text slots; nothing happens when all ten are filled.
										for (byte i = 0; i < 10; i++)
										{
											if (textTable[2][i] == null)
											{
												textTable[2][i] = targetPlayerName;
												sendRecord((short) -10);
												if (cursorIndex == 5)
												{
													sendRecord((short) 106);
												}
												break;
											}
										}
									}

									if (cursorIndex == 2 && !onlineBattle && waitFlag)
									{
										sendRecord((short) 20);
									}

									if (cursorIndex == 1)
									{
										sendRecord((short) 50);
										awaitingStallReply = true;
									}

									if (cursorIndex == 0)
									{
										MainProg.inputBox.inputMode = 2;
										cursorY2 = 0;
										cursorIndex = 0;
										chatIconGridOpen = true;
									}

									break;

								// Each row picks an input mode code and opens the character grid.
								// Row 5 instead opens the slot list, and only when slot 0 is
								// filled.
								case 4 :
									if (cursorIndex == 5)
									{
										if (textTable[2][0] != null)
										{
											setStage(13);
										}
										return;
									}
									if (cursorIndex == 0)
									{
										MainProg.inputBox.inputMode = 255;
									}

									if (cursorIndex == 4)
									{
										MainProg.inputBox.inputMode = 252;
									}

									if (cursorIndex == 1)
									{
										MainProg.inputBox.inputMode = 253;
									}

									if (cursorIndex == 2)
									{
										MainProg.inputBox.inputMode = 250;
									}

									if (cursorIndex == 3)
									{
										MainProg.inputBox.inputMode = 251;
									}

									if (cursorIndex == 6)
									{
										MainProg.inputBox.inputMode = 249;
									}

									chatIconGridOpen = true;
									cursorIndex = 0;
									cursorY2 = 0;
									break;

								case 5 :
									if (cursorIndex == 0)
									{
										setStage(15);
									}

									if (cursorIndex == 1)
									{
										sendRecord((short) 214);
									}

									if (cursorIndex == 2)
									{
										MainProg.inputBox.inputMode = 217;
										((TextBox) MainProg.inputBox).setString("\u5bf9\u65b9\u624b\u673a\u53f7");
										MainProg.display.setCurrent(MainProg.inputBox);
									}

									break;

								case 6 :
									if (cursorIndex == 1)
									{
										// Removes entry chosenRow and shifts the rest up. For
										// chosenRow 3, entries 4 to 9 move to 3 to 8 and entry 9
										// becomes null.
										for (byte i = chosenRow; i < 9; i++)
										{
											textTable[2][i] = textTable[2][i + 1];
										}
										textTable[2][9] = null;
										sendRecord((short) -10);
									}

									if (cursorIndex == 0)
									{
										MainProg.inputBox.inputMode = 3;
										targetPlayerName = textTable[2][chosenRow];
										cursorY2 = 0;
										cursorIndex = 0;
										chatIconGridOpen = true;
									}

									break;

								default :
									break;
							}

							// Cases that did not return close the whole menu and reset tab
							// cycling.
							fieldMenuOpen = false;
							submenuOpen = false;
							tabCycling = false;
							cursorIndex = 0;
						}

						if (ch == -7)
						{
							fieldMenuOpen = false;
							setStage(5);
							submenuOpen = false;
							tabCycling = false;
						}

						return;
					}

					// The main menu has six rows, 0 to 5, and wraps at both ends.
					if (ch == -1 && --cursorIndex < 0)
					{
						cursorIndex = 5;
					}

					if (ch == -2 && ++cursorIndex > 5)
					{
						cursorIndex = 0;
					}

					if (ch == -6)
					{
						int nearby = 0;
						if (mapObjects != null)
						{
							for (byte i = 0; i < mapObjects.length; i++)
							{
								// Spot coordinates are multiplied by 16 and must lie within 24
								// units of actor 0 on both axes. Spot (5, 3) becomes (80, 48),
								// which counts as near an actor at (100, 60). The last matching
								// spot wins.
								if (Math.abs((mapObjects[i][1] << 4) - actors[0][1]) < 25 && Math.abs((mapObjects[i][2] << 4) - actors[0][2]) < 25)
								{
									nearby = 1;
									nearSpotIndex = i;
								}
							}
						}

						if (cursorIndex == 3)
						{
							refreshNearby();
							listScrollTop = 0;
							cursorY2 = 0;
							cursorIndex = 0;
							fieldMenuOpen = false;
							return;
						}

						// Row 1 opens only when a spot is near. Every other row opens submenu row
						// + 1 without that check.
						if (cursorIndex == 1 && nearby != 0 || cursorIndex != 1)
						{
							submenuNumber = cursorIndex + 1;
							cursorIndex = 0;
							submenuOpen = true;
						}
						else
						{
							activeLabel = 1;
						}
					}

					if (ch == -7)
					{
						fieldMenuOpen = false;
						cursorIndex = 0;
					}

					return;
				}

				if (ch == -6)
				{
					fieldMenuOpen = true;
					return;
				}
				// Any other key on the bare map is kept in effectPhase for movement, and
				// keyReleased clears it again.
				effectPhase = (byte) ch;
				movePlayer(ch, (byte) 6);
			}

			if ((mode == 6 || mode == 44) && ch == -7)
			{
				setStage(5);
				tabCycling = false;
			}

			if (mode == 45)
			{
				moveGridCursor(ch, 0);
				// Confirm removes this hero only when addItem accepts the hero's data. It then
				// clears five stats, the name and the packed bits, and sends -6.
				if (ch == -6 && addItem(heroStats[cursorIndex], textTable[0][cursorIndex], false))
				{
					for (int i = 0; i < 5; i++)
					{
						heroStats[cursorIndex][i] = 0;
					}

					textTable[0][cursorIndex] = null;
					updateStats(0);
					packHeroBits();
					syncMask = 15;
					sendRecord((short) -6);
				}

				if (ch == -7)
				{
					setStage(5);
				}
			}

			// Modes 7 and 21 fall through to the shopList block at the end, and modes 9 to 12 to
			// the bag block. Every other mode is handled inside and returns.
			if (mode != 7 && mode != 21)
			{
				if (mode != 9 && mode != 10 && mode != 11 && mode != 12)
				{
					if (mode == 40)
					{
						// typing the price of the selected bag slot
						if (enteringStallPrice)
						{
							// Digits append to the price. Typing 7, then 5, then 0 gives 7, 75,
							// 750.
							if (ch >= 48 && ch < 58)
							{
								typedPrice = typedPrice * 10 + (ch - 48);
							}
							// The typed value is capped at 29999999 and then split across two
							// shorts. For 70000, word 12 gets 1 and word 13 gets 4464, which mode
							// 21 joins back as (1 << 16) + 4464.
							if (typedPrice > 29999999)
							{
								typedPrice = 29999999;
							}
							bagSlots[gridRow * 6 + cursorIndex][12] = (short) (typedPrice >> 16);
							bagSlots[gridRow * 6 + cursorIndex][13] = (short) (typedPrice & 0xffff);
							if (ch == -6)
							{
								enteringStallPrice = false;
								enteringStallCount = false;
								// A confirmed price sets stallOpen, and that locks the map to the
								// single back action until it is cleared.
								stallOpen = true;
								typedPrice = 0;
							}
							if (ch == -7)
							{
								enteringStallPrice = false;
								enteringStallCount = false;
								for (byte i = 11; i < 14; i++)
								{
									bagSlots[gridRow * 6 + cursorIndex][i] = 0;
								}
								typedPrice = 0;
							}
							return;
						}

						// typing the amount of the selected bag slot
						if (enteringStallCount)
						{
							if (ch >= 48 && ch < 58)
							{
								bagSlots[gridRow * 6 + cursorIndex][11] = (short) (bagSlots[gridRow * 6 + cursorIndex][11] * 10 + (ch - 48));
							}
							// The count cannot exceed the amount held in word 10. With 12 held,
							// typing 1 then 5 gives 15, which is cut back to 12.
							if (bagSlots[gridRow * 6 + cursorIndex][11] > bagSlots[gridRow * 6 + cursorIndex][10])
							{
								bagSlots[gridRow * 6 + cursorIndex][11] = bagSlots[gridRow * 6 + cursorIndex][10];
							}
							if (ch == -6)
							{
								// A zero count does not move on to the price. The key is changed
								// to 7, so the back check below does not match either, and count
								// entry stays open.
								if (bagSlots[gridRow * 6 + cursorIndex][11] == 0)
								{
									ch = 7;
								}
								else
								{
									enteringStallPrice = true;
									typedPrice = 0;
								}
							}
							if (ch == -7)
							{
								enteringStallCount = false;
								bagSlots[gridRow * 6 + cursorIndex][11] = 0;
								typedPrice = 0;
							}
							return;
						}

						moveGridCursor(ch, 5);
						byte slot = (byte) (gridRow * 6 + cursorIndex);
						if (ch == -6)
						{
							if (teamRole >= 0)
							{
								return;
							}
							// A slot can be offered only when it is filled, not already priced and
							// of type 1 or higher. Types 3 and up ask for an amount first, while
							// lower types go straight to the price with an amount of 1.
							if (bagSlots[slot][0] != 0 && bagSlots[slot][11] == 0 && (bagSlots[slot][0] >> 13 & 7) >= 1)
							{
								if ((bagSlots[slot][0] >> 13 & 7) >= 3)
								{
									enteringStallCount = true;
									return;
								}
								enteringStallPrice = true;
								bagSlots[slot][11] = 1;
							}
							return;
						}

						if (ch == -7)
						{
							if (stallOpen)
							{
								sendRecord((short) 51);
								actors[0][5] |= 0x4000;
							}
							setStage(5);
						}
					}

					if (mode == 8)
					{
						// Battle command menu of four entries, clamped at the edges.
						if ((ch == -3 || ch == 52) && --cursorIndex < 0)
						{
							cursorIndex = 0;
						}

						if ((ch == -4 || ch == 54) && ++cursorIndex > 3)
						{
							cursorIndex = 3;
						}

						if (ch == -6 || ch == 53)
						{
							byte fighter = findSlot(ownBattleSlot);
							fleeChosen = false;
							if (commandMenuOpen)
							{
								if (cursorIndex == 0)
								{
									// Attack loads the record picked by the hero type bits, then
									// waits for a target through the choosingTarget path.
									loadSlot(skillSlots[(heroStats[1][0] & 0x1c00) >> 10], fighter);
									choosingTarget = true;
								}

								if (cursorIndex == 1)
								{
									battleMode = true;
									setStage(10);
									return;
								}

								if (cursorIndex == 2)
								{
									if (statusEffects[ownBattleSlot][7][0] > 0)
									{
										return;
									}

									setStage(18);
								}

								if (cursorIndex == 3)
								{
									// Math.abs of nextInt() % 10 is spread about evenly over 0 to
									// 9, so fleeSucceeded is set roughly half the time.
									if (Math.abs(random.nextInt() % 10) > 4)
									{
										fleeSucceeded = true;
									}

									battleStats[fighter][9] = -1;
									battleStats[fighter][11] = 0;
									battleStats[fighter][10] = 0;
									advanceTurn(fighter);
									commandMenuOpen = false;
									fleeChosen = true;
									return;
								}

								commandMenuOpen = false;
								// Finds the first slot on the other side that is not -2. From slot
								// 2 it scans 5 to 9, and from slot 7 it scans 0 to 4.
								int start = 5;
								if (ownBattleSlot >= 5)
								{
									start = 0;
								}

								for (byte i = (byte) start; i < start + 5; i++)
								{
									if (slotAppearances[i] != -2)
									{
										targetSlot = i;
										return;
									}
								}
							}
						}

						return;
					}

					if (mode == 13)
					{
						moveListCursor(ch, 10);

						if ((ch == -6 || ch == 53) && textTable[2][cursorIndex] != null)
						{
							chosenRow = cursorIndex;
							submenuOpen = true;
							fieldMenuOpen = true;
							setStage(5);
							submenuNumber = 7;
						}

						if (ch == -7)
						{
							setStage(5);
							submenuOpen = false;
							fieldMenuOpen = false;
							tabCycling = false;
						}
					}

					if (mode == 15)
					{
						moveListCursor(ch, 3);
						if (cursorIndex == 0)
						{
							// Volume wraps within 1 to 10 while row 0 is selected.
							if ((ch == -4 || ch == 54) && ++bannerSpeed > 10)
							{
								bannerSpeed = 1;
							}

							if ((ch == -3 || ch == 52) && --bannerSpeed < 1)
							{
								bannerSpeed = 10;
							}
						}

						if (ch == -6 || ch == 53)
						{
							if (cursorIndex == 0)
							{
								return;
							}

							// Rows 1 and 2 toggle optionToggles[0] and optionToggles[1]. The second
							// is also copied to the shared Connection.panoramaOn.
							optionToggles[cursorIndex - 1] = !optionToggles[cursorIndex - 1];
							Connection.panoramaOn = optionToggles[1];
						}

						if (ch == -7 || ch == 55)
						{
							setStage(5);
							fieldMenuOpen = false;
						}
					}

					if (mode == 18)
					{
						moveGridCursor(ch, skillSlots.length / 6);

						byte slot = (byte) (gridRow * 6 + cursorIndex);

						if ((ch == -6 || ch == 53) && battleMode)
						{
							// Records 0 to 4 are not listed here; list slot 0 is record 5.
							int record = slot + 5;
							if (record >= skillSlots.length || skillSlots[record][0] == 0)
							{
								return;
							}

							int heroType = (heroStats[1][0] & 0x1c00) >> 10;
							int itemType = skillSlots[record][0] >> 13 & 7;

							if (heroType != itemType && itemType != 5)
							{
								activeLabel = 9;
								return;
							}

							// The item is refused when the running total would pass stats[15].
							// With stats[9] = 40, a word 5 cost of 20 and a per-level cost of 3 at
							// level 2, the total is 66, so a limit of 60 refuses it.
							if (stats[9] + (skillSlots[record][5] >> 7 & 0x1ff) + (skillSlots[record][8] & 0xff) * skillSlots[record][9] > stats[15])
							{
								activeLabel = 9;
								return;
							}

							byte fighter = findSlot(ownBattleSlot);
							skillChosen = true;
							loadSlot(skillSlots[record], fighter);
							// Kinds above 1 act at once without a target, and kind 2 aims at slot
							// 10. Kind 0 or 1 waits for target selection.
							if ((skillSlots[record][0] & 7) > 1)
							{
								targetSlot = ownBattleSlot;
								if ((skillSlots[record][0] & 7) == 2)
								{
									targetSlot = 10;
								}

								advanceTurn(fighter);
							}
							else
							{
								choosingTarget = true;
								chosenListSlot = slot;
							}

							chosenActions[fighter] = (byte) record;

							// keep the chosen record in slot 5
							if (record != 5)
							{
								short[] chosen = skillSlots[record];
								char[] chosenName = skillNames[record];
								skillSlots[record] = skillSlots[5];
								skillNames[record] = skillNames[5];
								skillSlots[5] = chosen;
								skillNames[5] = chosenName;
							}

							setStage(8);
							cursorIndex = 2;
						}

						if (ch == -7 || ch == 55)
						{
							if (battleMode)
							{
								mode = 8;
								setStage(8);
								cursorIndex = 2;
								commandMenuOpen = true;
							}
							else
							{
								setStage(5);
							}
						}
					}

					if (mode == 19)
					{
						// There is one extra page, so the cursor may stop past the last item; that
						// slot is ignored.
						moveGridCursor(ch, skillShopItems.length / 6 + 1);
						byte slot;
						if ((slot = (byte) (gridRow * 6 + cursorIndex)) >= skillShopItems.length)
						{
							return;
						}

						// the price rises with the level already owned
						skillPrice = skillShopItems[slot][3];
						for (int i = 0; i < skillSlots.length; i++)
						{
							if (skillSlots[i][1] != skillShopItems[slot][1])
							{
								continue;
							}

							for (int level = 1; level <= skillSlots[i][9]; level++)
							{
								// Each owned level multiplies the price by the high byte of word
								// 8, in tenths. A base of 100 with factor 12 at level 2 gives 120,
								// then 144.
								skillPrice = skillPrice * (skillSlots[i][8] >> 8 & 0xff) / 10;
							}

							break;
						}

						if (ch == -6)
						{
							int requiredLevel = skillShopItems[slot][1] >> 8 & 0xff;
							for (int i = 0; i < skillSlots.length; i++)
							{
								if (skillSlots[i][1] == skillShopItems[slot][1])
								{
									// The level needed is the high byte of the item id plus 5 for
									// each level already owned.
									requiredLevel = (skillShopItems[slot][1] >> 8 & 0xff) + skillSlots[i][9] * 5;
								}
							}

							if (counters[2] < skillPrice || heroInfo[2] < requiredLevel)
							{
								return;
							}

							// A purchase raises an owned record by one level, up to 10, or copies
							// the item and its name into the first empty record from index 5. A
							// full table charges nothing.
							for (int i = 5; i < skillSlots.length; i++)
							{
								if (skillSlots[i][1] == skillShopItems[slot][1])
								{
									if (skillSlots[i][9] < 10)
									{
										skillSlots[i][9]++;
										counters[2] -= skillPrice;
									}

									return;
								}

								if (skillSlots[i][0] == 0)
								{
									for (int j = 0; j < 9; j++)
									{
										skillSlots[i][j] = skillShopItems[slot][j];
									}

									skillSlots[i][9]++;
									counters[2] -= skillPrice;
									skillNames[i] = new char[skillShopNames[slot].length];
									for (int j = 0; j < skillShopNames[slot].length; j++)
									{
										skillNames[i][j] = skillShopNames[slot][j];
									}

									return;
								}
							}
						}

						if (ch == -7)
						{
							skillShopItems = null;
							skillShopNames = null;
							syncMask = 15;
							sendRecord((short) -6);
							setStage(5);
						}
					}

					if (mode == 20 || mode == 23)
					{
						// Scrolling the chat log or quest texts stops at the first empty entry or
						// at the end of the array.
						if ((ch == -1 || ch == 50) && --cursorIndex < 0)
						{
							cursorIndex = 0;
						}

						if (ch == -2 || ch == 56)
						{
							if (mode == 20)
							{
								if (++cursorIndex > 39 || chatLog[cursorIndex] == null)
								{
									cursorIndex--;
								}
							}
							else if (++cursorIndex >= questTexts.length || questTexts[cursorIndex] == null)
							{
								cursorIndex--;
							}
						}

						// Confirm on a chat line loads it into the input box. Any failure, such as
						// a missing line, is ignored.
						if (ch == -6 && mode == 20 && replyAllowed)
						{
							try
							{
								MainProg.inputBox.inputMode = 250;
								((TextBox) MainProg.inputBox).setString(new String(chatLog[cursorIndex]));
								MainProg.display.setCurrent(MainProg.inputBox);
							}
							catch (Exception ex)
							{
							}
						}

						if ((ch == -7 || ch == 42) && mode == 20)
						{
							setStage(5);
						}

						if (ch == -7 && mode == 23)
						{
							setStage(5);
							tabCycling = false;
						}
					}
					return;
				}

				moveGridCursor(ch, 5);

				byte slot;
				if ((slot = (byte) (gridRow * 6 + cursorIndex)) >= bagSlots.length)
				{
					return;
				}

				// Item type from bits 13 to 15, shared by the use, equip and upgrade branches.
				int type = bagSlots[slot][0] >> 13 & 7;

				if (ch == -6)
				{
					if (mode == 9)
					{
						priceFloatFrames = 5;
						useItem(slot, 0);
					}

					if (mode == 10)
					{
						if (slot >= 30 || bagSlots[slot][0] <= 0)
						{
							return;
						}

						// During a battle only types 3 and up can be used, and using one ends the
						// current fighter's turn.
						if (battleMode)
						{
							if (type < 3)
							{
								activeLabel = 9;
								return;
							}

							setStage(8);
							cursorIndex = 1;
							commandMenuOpen = false;
							chosenListSlot = slot;
							targetSlot = ownBattleSlot;
							itemChosen = true;
							advanceTurn(findSlot(ownBattleSlot));
						}
						else
						{
							useItem(slot, type);
						}
					}

					if (mode == 11)
					{
						removeItem((int) slot);
					}

					if (mode == 12)
					{
						// Once both parts are chosen, the first confirm applies the upgrade. The
						// table column depends on the target: type 1 uses offset 0, type 2 with
						// subtype 1 offset 1, and higher subtypes offset 2.
						if (upgradeTarget != null && upgradeMaterial != null)
						{
							if ((upgradeTarget[0] >> 13 & 7) == 1)
							{
								upgradeTarget[10] = (short) (upgradeTarget[10] + (dataBuffer[113 + (upgradeMaterial[0] & 0xf) % 4 * 3] << 4));
							}

							if ((upgradeTarget[0] >> 13 & 7) == 2 && (upgradeTarget[0] >> 10 & 7) == 1)
							{
								upgradeTarget[10] = (short) (upgradeTarget[10] + (dataBuffer[113 + (upgradeMaterial[0] & 0xf) % 4 * 3 + 1] << 4));
							}

							if ((upgradeTarget[0] >> 13 & 7) == 2 && (upgradeTarget[0] >> 10 & 7) > 1)
							{
								upgradeTarget[10] = (short) (upgradeTarget[10] + (dataBuffer[113 + (upgradeMaterial[0] & 0xf) % 4 * 3 + 2] << 4));
							}

							upgradeTarget[10] = (short) (upgradeTarget[10] + (upgradeMaterial[0] & 0xf) / 4 + 1);
							upgradeTarget = null;
							upgradeMaterial = null;
							// Each upgrade uses up one of the material's count, and the slot is
							// removed when the count runs out.
							if (--bagSlots[enemyCount][10] <= 0)
							{
								removeItem((int) enemyCount);
							}
							return;
						}

						// A target must be type 1 or 2 with bit 7 of word 10 set and its low 7
						// bits zero. Material must be type 5.
						if (type < 3 && (bagSlots[slot][10] & 0x80) == 128 && (bagSlots[slot][10] & 0x7f) == 0)
						{
							upgradeTarget = bagSlots[slot];
						}

						if (type == 5)
						{
							upgradeMaterial = bagSlots[slot];
							enemyCount = slot;
						}
					}
				}

				if (ch == -7)
				{
					// Back first cancels a half-chosen upgrade and only leaves the screen on the
					// next press.
					if (upgradeTarget != null || upgradeMaterial != null)
					{
						upgradeTarget = null;
						upgradeMaterial = null;
						return;
					}

					if (!battleMode)
					{
						setStage(5);
					}
					else
					{
						setStage(8);
						cursorIndex = 1;
						commandMenuOpen = true;
					}

					syncMask = 15;
					packHeroBits();
					sendRecord((short) -6);
					if (stallOpen)
					{
						sendRecord((short) 51);
						actors[0][5] |= 0x4000;
					}
				}
				return;
			}

			// Shop lists built from shopList and goodsNames. Mode 7 charges word 9, while mode 21
			// charges the price split across words 12 and 13 and needs stock in word 11.
			moveGridCursor(ch, shopList.length / 6 + 1);
			byte slot = (byte) (gridRow * 6 + cursorIndex);
			if (ch == -6 && slot < shopList.length && shopList[slot][0] != 0)
			{
				if (mode == 7)
				{
					if (shopList[slot][9] <= counters[1])
					{
						priceFloatFrames = 5;
						addItem(shopList[slot], goodsNames[slot], true);
					}
					else
					{
						activeLabel = 4;
					}
				}

				if (mode == 21 && shopList[slot][11] > 0)
				{
					if ((shopList[slot][12] << 16) + (shopList[slot][13] & 0xffff) <= counters[1])
					{
						priceFloatFrames = 5;
						if (addItem(shopList[slot], goodsNames[slot], true))
						{
							// A successful purchase moves one unit from stock (word 11) to the
							// sold count (word 14).
							shopList[slot][14]++;
							shopList[slot][11]--;
						}
					}
					else
					{
						activeLabel = 4;
					}
				}
			}

			if (ch == -7)
			{
				// Leaving mode 21 keeps the list and sets awaitingStallReply, so later map keys are
				// ignored at the awaitingStallReply check until it is cleared.
				if (mode == 21)
				{
					sendRecord((short) 54);
					activeLabel = 5;
					awaitingStallReply = true;
					setStage(5);
					return;
				}

				shopList = null;
				goodsNames = null;
				syncMask = 15;
				sendRecord((short) -6);
				setStage(5);
			}
			return;
		}
	}

	public final void keyReleased(int ch)
	{
		// Ends the map movement started by the key stored in effectPhase.
		if (mode == 5)
		{
			effectPhase = 0;
		}
	}

	/**
	 * Moves the cursor in a grid of six cells per row. gridRow is the row, wrapping to 0 past
	 * rowCount, and a rowCount of 0 or less keeps it at 0. Nothing moves while both upgrade parts
	 * are held.
	 */
	private void moveGridCursor(int ch, int rowCount)
	{
		if (upgradeMaterial != null && upgradeTarget != null)
		{
			return;
		}

		if (rowCount < 0)
		{
			rowCount = 0;
		}

		// Left and right wrap across the six cells; left from 0 gives 5.
		if ((ch == -3 || ch == 52) && --cursorIndex < 0)
		{
			cursorIndex = 5;
		}

		if ((ch == -4 || ch == 54) && ++cursorIndex > 5)
		{
			cursorIndex = 0;
		}

		// Changing the row resets the cell to 0, so slot = gridRow * 6 + cursorIndex always starts
		// a row at its first cell.
		if (ch == -1 || ch == 50)
		{
			cursorIndex = 0;
			if (--gridRow < 0)
			{
				gridRow = 0;
			}
		}

		if (ch == -2 || ch == 56)
		{
			cursorIndex = 0;
			if (++gridRow >= rowCount)
			{
				gridRow = 0;
			}
		}
	}

    /*
     * Draws one frame of a MIDP game canvas chosen by `mode`: the nickname prompt and connecting
     * screen, title, region and server lists, the field view with actors and roaming monsters, the
     * turn-based battle view, and overlays such as dialogs, banners and fades. `paint` also moves
     * the game forward. Timers, typewriter text, monster wandering, encounter checks, battle
     * resolution and mode changes all advance once per repaint, so the repaint rate sets the game
     * speed. The field and battle branches share the `actors`, `roamingMonsters`, `battleStats`,
     * `statusEffects`, `slotAppearances` and `slotPositions` arrays. A change of screen is finished
     * by the fade block at the end, which calls `setStage(pendingMode)`.
     */


	/**
	 * Runs once per repaint. A fresh `SpriteDrawer` is wrapped around the `Graphics` object of
	 * this call, because that object is only valid during the call.
	 */
	public final void paint(Graphics graphics) {
		sprite = new SpriteDrawer(graphics);
		// Font face 0, style 0 and size 8 are the `FACE_SYSTEM`, `STYLE_PLAIN` and `SIZE_SMALL`
		// constants.
		graphics.setFont(Font.getFont(0, 0, 8));
		switch (mode) {
			case -4:
				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				graphics.setColor(255, 255, 0);
				// Anchor 17 is `HCENTER|TOP`, so text is centred on x = 88, half of the 176-pixel
				// screen width.
				graphics.drawString("\u8bf7\u8f93\u5165\u56db\u5b57\u7b26\u4ee5\u5185\u6635\u79f0", 88, 40, 17);
				graphics.drawString("\u5982\uff1a1234", 88, 55, 17);
				graphics.drawString("ABCD", 88, 70, 17);
				graphics.drawString("abcd", 88, 85, 17);
				graphics.drawString("\u6c49\u6b66\u5927\u5e1d", 88, 100, 17);
				graphics.drawString("$%&@", 88, 115, 17);
				graphics.drawString("+-*/", 88, 130, 17);
				screenDrawer.animateButtons(graphics);
				// falls through to the connecting screen
			case -1:
				// Counts up once per frame and saturates at 254: on reaching 255 it steps back.
				if (++fadeAlpha > 254) {
					fadeAlpha--;
				}
				// The counter is placed in the top byte of the colour value passed to `setColor`,
				// which MIDP ignores: the fill is black, under the words. -4 filled its own.
				if (mode == -1) {
					graphics.setColor(fadeAlpha << 24);
					graphics.fillRect(0, 0, screenWidth, screenHeight);
				}
				// The text appears only after about 100 frames on this screen.
				if (fadeAlpha > 100) {
					graphics.setColor(255, 255, 0);
					graphics.drawString("\u6b63\u5728\u8fde\u63a5\u670d\u52a1\u5668", 88, 30, 17);
					graphics.drawString("\u8bf7\u7a0d\u5019", 88, 45, 17);
				}
				break;
			case 0:
				screenDrawer.drawHeader(graphics, cursorIndex);
				graphics.setColor(255, 255, 255);
				graphics.drawString("\u63095\u952e\u6216\u786e\u5b9a\u952e\u8fdb\u5165", 88, 202, 17);
				break;
			case 1:
				screenDrawer.drawTitledBox(graphics, sprite, 26, 0, 121, 220, "\u9009\u62e9\u533a\u57df");
				drawLines(graphics, menuItems2, 26, 98);
				graphics.drawString("\u63095\u952e\u6216\u786e\u5b9a\u952e\u8fdb\u5165", 88, 202, 17);
				break;
			case 2:
				screenDrawer.drawTitledBox(graphics, sprite, 21, 0, 128, 220, "\u9009\u62e9\u670d\u52a1\u5668");
				drawLines(graphics, textTable[chosenRow], 21, 107);
				graphics.drawString("\u63095\u952e\u6216\u786e\u5b9a\u952e\u8fdb\u5165", 88, 202, 17);
				break;
			case 5:
			case 6:
			case 7:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 18:
			case 19:
			case 20:
			case 21:
			case 23:
			case 30:
			case 40:
			case 44:
			case 45:
				// All field modes share this branch; it is skipped while a map change is pending or a battle
				// is being drawn.
				if (!mapChangePending && !battleMode) {
					// The training cooldown lasts 300 frames and then turns itself off.
					if (trainingCooldown && ++trainingCooldownFrames > 300) {
						trainingCooldownFrames = 0;
						trainingCooldown = false;
					}
					// While minimapShown is set only the minimap is drawn, and the rest of the
					// frame, including the fade handling, is skipped.
					if (minimapShown) {
						drawTiles(graphics, true);
						return;
					}
					// The camera follows the player's drawn position, 20 pixels above it. Element
					// 0 of the result is subtracted from x and element 1 from y.
					cameraOffset = setScrollTarget(actors[0][3], actors[0][4] - 20);
					drawTiles(graphics, false);
					if (mapObjects != null) {
						// Turns 0 when any object is on screen. `autoScriptArmed` is re-armed only
						// on a frame with no object visible, so a script does not fire again while
						// the player stays nearby.
						int noneVisible = 1;
						for (byte id = 0; id < mapObjects.length; id++) {
							// Object tiles are 16 pixels wide, so a shift by 4 converts to pixels.
							// For example, tile (5, 3) with camera (40, 0) lands at (40, 48),
							// which is inside the 0 to 180 by 0 to 220 window.
							if ((mapObjects[id][1] << 4) - cameraOffset[0] > 0 && (mapObjects[id][1] << 4) - cameraOffset[0] < 180
									&& (mapObjects[id][2] << 4) - cameraOffset[1] > 0 && (mapObjects[id][2] << 4) - cameraOffset[1] < screenHeight) {
								int mx = mapObjects[id][1] << 4;
								int my = mapObjects[id][2] << 4;
								noneVisible = 0;
								// Bit 7 hides the object's image, and bits 4 to 6 pick one of
								// eight `objectImages`. Anchor 33 is `HCENTER|BOTTOM`.
								if ((mapObjects[id][0] & 0x80) == 0) {
									graphics.drawImage(objectImages[mapObjects[id][0] >> 4 & 7], (mapObjects[id][1] << 4) - cameraOffset[0],
											(mapObjects[id][2] << 4) - cameraOffset[1], 33);
								}
								if (overlayMode == 0) {
									drawOutlinedText(graphics, spotNames[id], mx - cameraOffset[0], my - cameraOffset[1] - 35, 16776960);
								}
								// The low bits choose the marker frame drawn 15 pixels above the
								// object: kinds 0 and 1 share frame 0, kind 2 uses frame 1, and a
								// low nibble of 6 uses frame 2.
								if ((mapObjects[id][0] & 7) < 2) {
									drawFrame(graphics, sprite, mx - cameraOffset[0], my - cameraOffset[1] - 15, 4, 0, 0, 0);
								}
								if ((mapObjects[id][0] & 7) == 2) {
									drawFrame(graphics, sprite, mx - cameraOffset[0], my - cameraOffset[1] - 15, 4, 0, 1, 0);
								}
								if ((mapObjects[id][0] & 0xf) == 6) {
									drawFrame(graphics, sprite, mx - cameraOffset[0], my - cameraOffset[1] - 15, 4, 0, 2, 0);
								}
								// a scripted object close to the player triggers its script once
								if (Math.abs(mx - actors[0][1]) < 40 && Math.abs(my - actors[0][2]) < 40
										&& (mapObjects[id][0] & 8) == 8 && autoScriptArmed && teamRole == -1) {
									// The object must be within 40 pixels on both axes and carry
									// bit 3. A non-null script stream opens its dialog through
									// openScriptDialog, and pickup is disarmed either way until no
									// object is on screen.
									dataStream = runScript(mapObjects[id]);
									if (dataStream != null) {
										openScriptDialog();
									}
									autoScriptArmed = false;
								}
							}
						}
						if (noneVisible != 0) {
							autoScriptArmed = true;
						}
					}
					// Scans all 100 actor rows. `checkBlocking` is cleared as soon as any row after
					// the first is reached, or when `teamRole` is positive.
					for (int i = 0; i < 100; i++) {
						if (i > 0 || teamRole > 0) {
							checkBlocking = false;
						}
						if (actors[i] != null) {
							// Runs once after a map load, on the first non-null actor. The
							// argument is 0 when the map has roaming monsters and -1 otherwise.
							// After that the player is re-placed if standing on a blocked spot or
							// if `heroInfo[4]` is negative.
							if (mapJustLoaded) {
								if (monsterTypes != null) {
									releaseImages(0);
								} else {
									releaseImages(-1);
								}
								mapJustLoaded = false;
								if (isBlockedAt(actors[0][1], actors[0][2]) || heroInfo[4] < 0) {
									randomizePosition(actors[0], -1, -1);
								}
							}
							char[] overlayLabel = null;
							if (overlayMode == 0) {
								overlayLabel = textTable[4][i];
							}
							if (overlayMode == 1) {
								overlayLabel = actorLabels[i];
							}
							// The last argument packs the three `actorLabelColors` bytes into one
							// RGB value, so (1, 2, 3) gives 0x010203.
							if (moveActor(graphics, sprite, actors[i], overlayLabel, actorFrames[i], (byte) 6, actors[i][5] >> 15 & 1, actors[i][5],
									(byte) 0, (byte) 0, ((actorLabelColors[i][0] & 0xff) << 16) + ((actorLabelColors[i][1] & 0xff) << 8) + (actorLabelColors[i][2] & 0xff))) {
								actorFrames[i] = 0;
							} else {
								actorFrames[i]++;
							}
							// Bit 14 draws a 15 by 13 slice of `signImage` over the actor, using
							// the clip. The clip is then restored for later drawing.
							if ((actors[i][5] & 0x4000) == 16384) {
								graphics.setClip(actors[i][3] - cameraOffset[0] - 11, actors[i][4] - cameraOffset[1] - 14, 15, 13);
								graphics.drawImage(signImage, actors[i][3] - cameraOffset[0] - 11, actors[i][4] - cameraOffset[1] - 14, 20);
								graphics.setClip(0, 0, screenWidth, screenHeight);
							}
							// Bit 13 draws a 40 by 14 slice. The image is placed 15 pixels left of
							// the clip so that a different part of `signImage` shows.
							if ((actors[i][5] & 0x2000) == 8192) {
								graphics.setClip(actors[i][3] - cameraOffset[0] - 21, actors[i][4] - cameraOffset[1] - 13, 40, 14);
								graphics.drawImage(signImage, actors[i][3] - cameraOffset[0] - 36, actors[i][4] - cameraOffset[1] - 13, 20);
								graphics.setClip(0, 0, screenWidth, screenHeight);
							}
						}
					}
					// The attack effect steps one frame of sprite set 5 per repaint until
					// `drawFrame` reports the end. It waits while a fade-in, reward popup or label
					// delay is showing.
					if (levelUpAnimating && !this.fadingIn && !rewardPopupShown && activeLabel == 0) {
						if (drawFrame(graphics, sprite, actors[0][3] - cameraOffset[0], actors[0][4] - cameraOffset[1], 5, 0, 0, attackFrame)) {
							levelUpAnimating = false;
							attackFrame = 0;
						} else {
							attackFrame++;
						}
					}
					// `monsterTypes` is non-null only on maps with roaming monsters;
					// `checkBlocking` is set again here.
					if (monsterTypes != null) {
						checkBlocking = true;
						// Stops at the first record whose type is -1, or after 20 records.
						for (int index = 0; index < 20 && roamingMonsters[index][0] != -1; index++) {
							char[] overlayLabel = null;
							if (overlayMode == 0) {
								overlayLabel = monsterNames[roamingMonsters[index][0]];
							}
							// Roaming monsters use `roamingSteps` as their step values and are
							// drawn with white labels.
							if (moveActor(graphics, sprite, roamingMonsters[index], overlayLabel, actorFrames[100 + index], (byte) 3, 2, 0,
									roamingSteps[index][0], roamingSteps[index][1], 16777215)) {
								actorFrames[100 + index] = 0;
							} else {
								actorFrames[100 + index]++;
							}
							// touching a roaming monster starts a battle
							if (menuItems == null && !stallOpen && !trainingActive && teamRole <= 0
									&& Math.abs(roamingMonsters[index][3] - actors[0][1]) <= 16
									&& Math.abs(roamingMonsters[index][4] - actors[0][2]) <= 16 && !onlineBattle && !fieldMenuOpen) {
								currentMonster = (byte) roamingMonsters[index][0];
								battleMonsterCount = (byte) (roamingMonsters[index][5] + 1);
								startBattle();
								break;
							}
						}
						// Every 21 frames each monster picks a random axis and a value from 0 to
						// 1023. The step on that axis is +16 if the value is above the old target
						// and -16 otherwise; for example, 700 against 500 gives +16. Both targets
						// are then overwritten: the monster chases the player when within 64
						// pixels, or holds its current position otherwise.
						if (++monsterWanderTimer > 20) {
							for (int index = 0; index < 20; index++) {
								short target = (short) Math.abs(random.nextInt() % 1024);
								int axis = Math.abs(random.nextInt() % 2);
								if (target > roamingMonsters[index][axis + 1]) {
									roamingSteps[index][axis] = 16;
								} else {
									roamingSteps[index][axis] = -16;
								}
								roamingMonsters[index][axis + 1] = target;
								if (Math.abs(roamingMonsters[index][3] - actors[0][1]) <= 64 && Math.abs(roamingMonsters[index][4] - actors[0][2]) <= 64) {
									roamingMonsters[index][1] = actors[0][1];
									roamingMonsters[index][2] = actors[0][2];
								} else {
									roamingMonsters[index][2] = roamingMonsters[index][4];
									roamingMonsters[index][1] = roamingMonsters[index][3];
								}
							}
							monsterWanderTimer = 0;
						}
					}
					// The top tile layer is drawn after the actors so that it covers them.
					drawTiles(graphics, true);
					if (overlayMode == 0) {
						// `ageDays` is split into years of 365 days, so 800 days shows 2 and 70.
						drawOutlinedText(graphics, new String(ageDays / 365 + " \u5c81 " + ageDays % 365 + " \u5929").toCharArray(), 38, 18, 16776960);
					}
					if (nearbyActors != null) {
						ScreenCanvas.drawFrame(graphics, 33, 0, 110, 220, 0, true);
						drawLines(graphics, textTable[14], 33, 85);
					}
					// Mode 13 leaves the switch here, skipping the overlays below but still
					// running the fades.
					if (mode == 13) {
						screenDrawer.drawModeScreen(graphics, 4);
						graphics.setClip(0, 0, screenWidth, screenHeight);
						drawLines(graphics, textTable[2], 33, 77);
						break;
					}
					// Labels for the two options are drawn at y = 90 and y = 111. The return skips
					// every later overlay and the fade handling.
					if (mode == 15) {
						screenDrawer.drawOptionLabels(graphics, cursorIndex);
						graphics.setColor(0, 0, 0);
						for (byte option = 0; option < 2; option++) {
							if (optionToggles[option]) {
								graphics.drawString("\u5f00", 106, 36 + option * 21 + 54, 20);
							} else {
								graphics.drawString("\u5173", 106, 36 + option * 21 + 54, 20);
							}
						}
						graphics.drawString(bannerSpeed + "", 113, 70, 20);
						return;
					}
					if (overlayMode == 1) {
						// Shows the player's position in tiles, which is the pixel position
						// shifted right by 4.
						drawOutlinedText(graphics, new String("x:" + (actors[0][1] >> 4) + " y:" + (actors[0][2] >> 4)).toCharArray(), 105, 20, 16776960);
						if (mapName != null) {
							graphics.setColor(0);
							// The name is drawn twice in black, offset down and right, then once
							// in yellow on top, which gives it an outline.
							graphics.drawChars(mapName, 0, mapName.length, 3, 1, 0);
							graphics.drawChars(mapName, 0, mapName.length, 4, 0, 0);
							graphics.setColor(16776960);
							graphics.drawChars(mapName, 0, mapName.length, 3, 0, 0);
						}
					}
					if (teamInviteText != null) {
						ScreenCanvas.drawFrame(graphics, 0, 0, 176, 21, 0, true);
						graphics.setColor(255, 255, 0);
						graphics.drawChars(teamInviteText, 0, teamInviteText.length, 5, 3, 20);
						screenDrawer.animateButtons(graphics);
					}
					// The top-level list has 6 entries. In detail view, `submenuNumber` counts from
					// 1, so its entry count is `submenuSizes[submenuNumber - 1]`.
					if (fieldMenuOpen) {
						if (!submenuOpen) {
							screenDrawer.drawListScreen(graphics, sprite, 0, cursorIndex, 6);
						} else {
							screenDrawer.drawListScreen(graphics, sprite, submenuNumber, cursorIndex, submenuSizes[submenuNumber - 1]);
						}
					}
					// `mapExits` must be non-null here; its tile coordinates are multiplied by 16.
					// Within 25 pixels on both axes, label 1 is shown and the index is kept in
					// `nearExitIndex`.
					for (byte id = 0; id < mapExits.length; id++) {
						if (Math.abs(actors[0][1] - mapExits[id][1] * 16) < 25 && Math.abs(actors[0][2] - mapExits[id][2] * 16) < 25) {
							drawLabel(graphics, 1);
							nearExitIndex = id;
							nearExit = true;
							break;
						}
						nearExit = false;
					}
					movePlayer(effectPhase, (byte) 6);
					// report the player's tile position when it changes
					if (!nearExit && teamRole <= 0 && ++positionReportTimer >= 6) {
						if (heroInfo[3] != actors[0][1] >> 4 || heroInfo[4] != actors[0][2] >> 4) {
							heroInfo[3] = (byte) (actors[0][1] >> 4);
							heroInfo[4] = (byte) (actors[0][2] >> 4);
							sendRecord((short) 19);
						}
						positionReportTimer = 0;
					}
					if (menuItems != null) {
						ScreenCanvas.drawFrame(graphics, 15, 28, 146, 67, cursorIndex, true);
						ScreenCanvas.drawFrame(graphics, 148, 87, 16, 16, cursorIndex, true);
						screenDrawer.drawArrow(graphics, 153, 92, 1);
						graphics.setColor(0, 0, 0);
						if (revealedChars < menuItems[dialogPage].length * menuItems[dialogPage][0].length - 1) {
							revealedChars++;
						} else {
							revealedChars = 100;
						}
						if (revealedChars < 100) {
							for (byte line = 0; line < revealedChars / 8; line++) {
								graphics.drawChars(menuItems[dialogPage][line], 0, 8, 25, 36 + line * 17, 20);
							}
							graphics.drawChars(menuItems[dialogPage][revealedChars / 8], 0, revealedChars % 8, 25, 36 + revealedChars / 8 * 17, 20);
						} else {
							for (byte line = 0; line < 3; line++) {
								graphics.drawChars(menuItems[dialogPage][line], 0, 8, 25, 36 + line * 17, 20);
							}
						}
						// Buttons animate only for pages between the first and the last.
						if (scriptDialogs != null && scriptDialogIndex != 0 && scriptDialogIndex < scriptDialogs.length - 1) {
							screenDrawer.animateButtons(graphics);
						}
					}
					if (mode == 6) {
						drawStats(graphics, sprite);
					}
					if (mode == 20) {
						drawDialog(graphics, sprite, chatLog, (char[][]) null);
					}
					if (mode == 23) {
						drawDialog(graphics, sprite, (char[][]) null, questTexts);
					}
					if (mode == 40) {
						drawItemPanel(graphics, sprite);
						graphics.setColor(255, 255, 255);
						if (enteringStallCount || enteringStallPrice) {
							// The popup shows element 11 of the selected bag slot, or `typedPrice`
							// when `enteringStallPrice` is set. The two y offsets choose which part
							// of `pageIcon` falls inside the 23 by 12 clip.
							String popupLabel = new String(labels[11]);
							int popupValue = bagSlots[gridRow * 6 + cursorIndex][11];
							if (enteringStallPrice) {
								popupLabel = new String(labels[9]);
								popupValue = typedPrice;
							}
							ScreenCanvas.drawFrame(graphics, -5, 60, 180, 38, 0, true);
							graphics.setClip(32, 73, 23, 12);
							if (enteringStallPrice) {
								graphics.drawImage(screenDrawer.pageIcon, 32, 13, 0);
							} else {
								graphics.drawImage(screenDrawer.pageIcon, 32, 1, 0);
							}
							screenDrawer.drawNumber(graphics, popupValue, 70, 73, 0, 1);
						}
					}
					if (mode == 44) {
						screenDrawer.drawModeScreen(graphics, 1);
						// `titleIndex` counts from 1 into `titleNames`. The progress bar is `100 *
						// (counters[0] - levelStartExp) / (nextLevelExp - levelStartExp)` pixels
						// wide, so 50 of a span of 200 gives 25, and `nextLevelExp` must differ
						// from `levelStartExp`.
						if (titleIndex > 0) {
							graphics.drawString(new String(titleNames[titleIndex - 1]), 45, 22, 20);
						}
						graphics.drawString("", 50, 29, 0);
						graphics.drawString(new String(classNameText[0]), 50, 48, 0);
						graphics.drawString("", 50, 67, 0);
						screenDrawer.drawNumber(graphics, attack, 50, 86, 0, 1);
						screenDrawer.drawNumber(graphics, combo, 50, 105, 0, 1);
						screenDrawer.drawNumber(graphics, agility, 50, 124, 0, 1);
						screenDrawer.drawNumber(graphics, stats[5], 50, 143, 0, 1);
						graphics.setColor(0, 255, 155);
						graphics.fillRect(50, 166, 100 * (counters[0] - levelStartExp) / (nextLevelExp - levelStartExp), 6);
					}
					if ((mode == 19 || mode == 10) && !battleMode) {
						drawItemPanel(graphics, sprite);
					}
					if (mode == 45 || mode == 7 || mode == 12 || mode == 18 || mode == 9 || mode == 21 || mode == 10 || mode == 11) {
						drawItemPanel(graphics, sprite);
					}
					// The two reward boxes rise 8 pixels per frame. `popupTimer` runs from 0 to
					// 16, and the popup closes after that.
					if (rewardPopupShown) {
						ScreenCanvas.drawFrame(graphics, 5, 80 - popupTimer * 8, 93, 25, 0, true);
						graphics.setColor(0);
						graphics.drawString(new StringBuffer().append("\u91d1\u94b1+\u3000").append(rewardMoney).toString(), 9, 84 - popupTimer * 8, 20);
						ScreenCanvas.drawFrame(graphics, 5, 105 - popupTimer * 8, 93, 25, 0, true);
						graphics.setColor(0);
						graphics.drawString(new StringBuffer().append("\u7ecf\u9a8c+\u3000").append(rewardExperience).toString(), 9, 109 - popupTimer * 8, 20);
						if (++popupTimer > 16) {
							popupTimer = 0;
							rewardPopupShown = false;
						}
					}
					if (chatIconGridOpen) {
						screenDrawer.animateButtons(graphics);
						screenDrawer.animateButtons(graphics);
						for (int row = 0; row < 3; row++) {
							for (int col = 0; col < 4; col++) {
								graphics.setColor(0);
								graphics.drawRect(52 + col * 18, 75 + row * 18, 18, 18);
								drawFrame(graphics, sprite, 55 + col * 18, 78 + row * 18, 3, 0, row * 4 + col + 6, 0);
							}
						}
						screenDrawer.drawCorners(graphics, 52 + cursorIndex * 18, 75 + cursorY2 * 18, 18, 18);
					}
				}
				break;
			case 41:
				// The slot screen. The delete prompt reads the name at
				// `textTable[0][deleteCursor]`, so `deleteCursor` must be a valid index while
				// `confirmingDelete` is set.
				drawSlots(graphics, sprite);
				graphics.drawString("\u6309\u786e\u5b9a\u952e\u62165\u952e\u7ee7\u7eed", 88, 69, 17);
				graphics.drawString("\u5220\u9664\u89d2\u8272\u9009\u53f3\u8fb9\u7684\u53c9", 88, 117, 17);
				if (confirmingDelete) {
					graphics.setColor(255, 255, 0);
					ScreenCanvas.drawFrame(graphics, -2, 67, 180, 43, 0, true);
					graphics.drawString(new StringBuffer().append(new String(textTable[0][deleteCursor]))
							.append("\u5c06\u544a\u8001\u8fd8\u4e61\u3002").toString(), 10, 80, 0);
				}
				break;
			case 42:
				drawCreationScreen(graphics, sprite);
				break;
			default:
				break;
		}
		// Battle drawing runs after the switch. Mode 8 reaches it through the default case, while
		// modes 10 and 18 also draw their field branch, which is skipped while `battleMode` is
		// set.
		if (battleMode && (mode == 8 || mode == 10 || mode == 18)) {
			// `delay` counts down here and is also the width in pixels of the bar drawn later.
			if (delay > 0) {
				delay--;
			}
			drawTiles(graphics, false);
			for (int battleIndex = 0; battleIndex < 10; battleIndex++) {
				if (slotAppearances[battleIndex] != -2) {
					int dataIndex = 2;
					int level = 1;
					// Data index 2 is used only for an offline monster on the right side; every
					// other unit takes bit 15 of its `slotAppearances` value. Left units use level
					// 1 and right units level 0.
					if (slotAppearances[battleIndex] != 2 || onlineBattle || battleIndex < 5) {
						dataIndex = slotAppearances[battleIndex] >> 15 & 1;
					}
					if (battleIndex >= 5) {
						level = 0;
					}
					// While an action is pending, units stay in place only for an area action
					// (`actionTargetSlot` above 9), and then the `actingUnitSlot` slot is hidden.
					// The acting target is redrawn at attack position 10 or 11 below.
					if (!hasPending || hasPending && actionTargetSlot > 9 && battleIndex != actingUnitSlot) {
						drawFrame(graphics, sprite, slotPositions[battleIndex][0], slotPositions[battleIndex][1], dataIndex, slotAppearances[battleIndex], level, 0);
					}
					if (hasPending && battleIndex == battleStats[this.actorIndex][1] || damageRising && hasPending && (battleIndex == actionTargetSlot || battleIndex == actingUnitSlot)) {
						int realIndex = 11;
						if (battleIndex < 5) {
							realIndex = 10;
						}
						drawFrame(graphics, sprite, slotPositions[realIndex][0], slotPositions[realIndex][1], dataIndex, slotAppearances[battleIndex], level, 0);
					}
					if (battleIndex == ownBattleSlot && onlineBattle) {
						drawOutlinedText(graphics, textTable[4][0], slotPositions[battleIndex][0], slotPositions[battleIndex][1] - 35, 16777215);
					}
				}
			}
			// Four command icons sit 20 pixels apart from x = 49, and the one at `cursorIndex` is
			// boxed.
			if (commandMenuOpen && mode == 8) {
				for (int i = 0; i < 4; i++) {
					drawFrame(graphics, sprite, 24 + i * 20 + 25, 72, 4, 0, i, 0);
					graphics.setColor(255, 255, 0);
					if (cursorIndex == i) {
						graphics.drawRect(24 + i * 20 + 25, 72, 16, 16);
					}
				}
			}
			// The marker shrinks by 2 pixels per side each frame over a six-frame cycle and fades
			// from yellow toward red.
			if (choosingTarget) {
				graphics.setColor(255, 255 - animFrame * 50, 0);
				if (++animFrame > 5) {
					animFrame = 0;
				}
				graphics.drawRect(slotPositions[targetSlot][0] - 12 + animFrame * 2, slotPositions[targetSlot][1] - cameraY - 7 + animFrame * 2,
						24 - animFrame * 4, 25 - animFrame * 4);
			}
			// poison and paralysis indicators between turns
			if (statusPhase && !damageRising) {
				// The status phase lasts 11 frames and shares `animFrame` with the marker. Then it
				// either skips turns when unit 0 has a kind 8 effect, or opens the command icons.
				if (++animFrame > 10) {
					animFrame = 0;
					statusPhase = false;
					if (statusEffects[0][8][0] > 0) {
						advanceTurn((byte) -1);
						return;
					}
					commandMenuOpen = true;
					return;
				}
				for (int index = 0; index < 10; index++) {
					if (statusEffects[index][2][1] > 0) {
						drawOutlinedText(graphics, new String("\u6bd2 -" + statusEffects[index][2][1]).toCharArray(),
								slotPositions[index][0], slotPositions[index][1] - animFrame * 10, 65280);
					}
					if (statusEffects[index][8][0] > 0) {
						drawOutlinedText(graphics, new String("\u9ebb").toCharArray(), slotPositions[index][0], slotPositions[index][1] - animFrame * 10 - 14,
								11842740);
					}
				}
				return;
			}
			// The action resolves only once `updateAnimations` returns -1.
			if (hasPending && !damageRising && updateAnimations(graphics, sprite) == -1) {
				currentTarget = battleStats[this.actorIndex][1];
				// In a `battleStats` row, element 1 is the target (a value above 9 means all
				// units). Element 11 holds the amount in its low 15 bits, and element 9 shifted
				// right by 11 is the effect duration.
				if ((battleStats[this.actorIndex][11] & 0x7fff) >= 0 && currentTarget > -1) {
					// Element 10 stores the skill kind in bits 6 to 10 and the sign in bit 11. For
					// example, 0x0880 gives kind 2 with a multiplier of -1.
					int skillKind = (battleStats[this.actorIndex][10] & 0x7c0) >> 6;
					damageAmounts[0] = (short) (battleStats[this.actorIndex][11] & 0x7fff);
					int mul = 1;
					// Kinds 0 and 1 deal damage through `applyDamage`; other kinds write a timed
					// effect into `statusEffects`.
					if (skillKind != 0 && skillKind != 1) {
						if ((battleStats[this.actorIndex][10] & 0x800) == 2048) {
							mul = -1;
						}
						if (currentTarget > 9) {
							for (int i = 0; i < 10; i++) {
								int ok = 0;
								if (battleStats[i][0] != -1) {
									// The side is the slot divided by 5. A negative multiplier
									// targets the opposing side and a positive one the actor's own
									// side.
									if (mul == -1 && battleStats[i][0] / 5 != battleStats[this.actorIndex][0] / 5) {
										ok = 1;
									}
									if (mul == 1 && battleStats[i][0] / 5 == battleStats[this.actorIndex][0] / 5) {
										ok = 1;
									}
									if (ok != 0) {
										statusEffects[battleStats[i][0]][skillKind][0] = (short) (battleStats[this.actorIndex][9] >> 11);
										statusEffects[battleStats[i][0]][skillKind][1] = (short) (damageAmounts[0] * mul);
										if (battleStats[i][0] >= 5) {
											rightSideHit = true;
										}
									}
								}
							}
						} else {
							statusEffects[battleStats[this.actorIndex][1]][skillKind][0] = (short) (battleStats[this.actorIndex][9] >> 11);
							statusEffects[battleStats[this.actorIndex][1]][skillKind][1] = (short) (damageAmounts[0] * mul);
						}
					} else if (currentTarget > 9) {
						// An area hit damages every living opposing unit. `type` counts how many
						// have been hit so far.
						byte type = 0;
						for (int i = 0; i < 10; i++) {
							if (battleStats[i][0] != -1 && battleStats[i][0] / 5 != battleStats[this.actorIndex][0] / 5) {
								applyDamage(type, skillKind, i);
								if (i >= 5 || teamRole >= 0) {
									rightSideHit = true;
								}
								type++;
							}
						}
					} else {
						// `findSlot` maps the target's slot number to its `battleStats` row.
						applyDamage(0, skillKind, findSlot(currentTarget));
					}
				}
				// `actorIndex` stops at 9.
				if (this.actorIndex <= 8) {
					this.actorIndex++;
				}
				// Starts the 7-frame rising damage number phase.
				damageRising = true;
				hasPending = false;
			}
			if (damageRising) {
				// Numbers rise 15 pixels per frame. `fleeChosen` suppresses only the number for a
				// left-side actor.
				if (actionTargetSlot < 5 && !fleeChosen) {
					drawOutlinedText(graphics, new String("" + Math.abs(damageAmounts[0])).toCharArray(),
							slotPositions[10][0], slotPositions[10][1] - damageRiseFrame * 15, 16711680);
				}
				if (actionTargetSlot >= 5 && actionTargetSlot < 10) {
					drawOutlinedText(graphics, new String("" + Math.abs(damageAmounts[0])).toCharArray(),
							slotPositions[11][0], slotPositions[11][1] - damageRiseFrame * 15, 16711680);
				}
				// For area actions, `rightSideHit` chooses which five slots show numbers.
				if (actionTargetSlot > 9) {
					int first = 0;
					if (rightSideHit) {
						first = 5;
					}
					for (int i = first; i < first + 5; i++) {
						if (slotAppearances[i] != -2) {
							drawOutlinedText(graphics, new String("" + Math.abs(damageAmounts[0])).toCharArray(),
									slotPositions[i][0], slotPositions[i][1] - damageRiseFrame * 15, 16711680);
						}
					}
				}
				// After the numbers finish, effects are applied and deaths are settled.
				if (++damageRiseFrame > 6) {
					damageRising = false;
					damageRiseFrame = 0;
					rightSideHit = false;
					for (int i = 0; i < 10; i++) {
						if (battleStats[i][11] == -2) {
							slotAppearances[battleStats[i][0]] = -2;
						}
						// Health use (element 3) and mana use (element 5) are adjusted by the kind
						// 2 and kind 3 amounts and clamped at 0. A unit whose use exceeds its
						// maximum (element 4) is defeated.
						if (battleStats[i][4] > 0) {
							battleStats[i][3] -= statusEffects[battleStats[i][0]][2][1];
							if (battleStats[i][3] < 0) {
								battleStats[i][3] = 0;
							}
							battleStats[i][5] -= statusEffects[battleStats[i][0]][3][1];
							if (battleStats[i][5] < 0) {
								battleStats[i][5] = 0;
							}
							if (battleStats[i][3] > battleStats[i][4]) {
								// defeated monsters may leave drops
								if (!onlineBattle && slotAppearances[battleStats[i][0]] == 2) {
									for (byte index = 0; index < 3; index++) {
										if (Math.abs(random.nextInt() % 65535) < (monsterTypes[currentMonster][19 + index * 2] & 0xffff)) {
											dropQueue[dropCount] = monsterTypes[currentMonster][18 + index * 2];
											dropCount++;
										}
									}
								}
								slotAppearances[battleStats[i][0]] = -2;
							}
						}
					}
					// If the player is alive, health and mana are copied back to `stats`, and the
					// amounts of effects whose duration is 0 or less are cleared.
					byte playerSlot = findSlot(ownBattleSlot);
					if (slotAppearances[ownBattleSlot] != -2) {
						stats[8] = battleStats[playerSlot][3];
						stats[9] = battleStats[playerSlot][5];
						for (int i = 0; i < 10; i++) {
							for (byte j = 0; j < 14; j++) {
								if (statusEffects[i][j][0] <= 0) {
									statusEffects[i][j][1] = 0;
								}
							}
						}
					} else {
						// A defeated player sends record 198 once, guarded by `deathReported`.
						// Health use is set to one below the maximum so that the bar stays at its
						// smallest width.
						if ((teamRole >= 0 || onlineBattle) && !deathReported) {
							sendRecord((short) 198);
							deathReported = true;
						}
						stats[8] = (short) (stats[14] - 1);
						stats[9] = battleStats[playerSlot][5];
					}
					byte leftAlive = 0;
					byte rightAlive = 0;
					for (int i = 0; i < 5; i++) {
						if (slotAppearances[i] != -2) {
							leftAlive++;
						}
						if (slotAppearances[i + 5] != -2) {
							rightAlive++;
						}
					}
					// With both sides standing, the next row from `actorIndex` that is placed,
					// alive, has an action and is not held by a kind 8 effect gets the turn. If
					// there is none, the status phase runs.
					if (leftAlive != 0 && rightAlive != 0) {
						for (int index = this.actorIndex; index < 10; index++) {
							if (battleStats[index][0] >= 0 && (battleStats[index][0] < 0 || slotAppearances[battleStats[index][0]] != -2)
									&& battleStats[index][9] != -1 && statusEffects[index][8][0] <= 0) {
								startUnitAction(index);
								return;
							}
						}
						if (!deathReported) {
							statusPhase = true;
						}
						return;
					}
					// If both sides fall, the right-side check comes last, so the result is 0
					// (win). Offline, a loss shows label 7 and a win label 11, through
					// `activeLabel - 1`.
					if (leftAlive == 0) {
						winningSide = 1;
						if (!onlineBattle && teamRole < 0) {
							activeLabel = 8;
						}
					}
					if (rightAlive == 0) {
						winningSide = 0;
						if (!onlineBattle && teamRole < 0) {
							activeLabel = 12;
						}
					}
					// Record 199 is sent for online or `teamRole`-driven battles, and for an
					// offline win with drops.
					if (onlineBattle || teamRole >= 0 || winningSide == 0 && dropCount > 0) {
						attackFrame = 1;
						statusPhase = false;
						sendRecord((short) 199);
					}
					if (!onlineBattle && teamRole < 0 && winningSide == 0) {
						// Rewards are multiplied by the group size, so a base of 10 against 3
						// monsters gives 30.
						addProgress(monsterTypes[currentMonster][15] * battleMonsterCount, monsterTypes[currentMonster][17] * battleMonsterCount, monsterTypes[currentMonster][16] * battleMonsterCount);
						rewardPopupShown = true;
					}
					if (winningSide == 1 && !onlineBattle) {
						loseExperience();
					}
					if (teamRole < 0 && !onlineBattle) {
						leaveBattle();
					}
					return;
				}
			}
			drawTiles(graphics, true);
			// Black bars 55 pixels high cover the top and bottom while an action is shown.
			if (hasPending || damageRising) {
				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, 0, 176, 55);
				graphics.fillRect(0, 165, 176, 55);
				graphics.setColor(255, 255, 255);
				if (!onlineBattle && hasPending) {
					// Enemy rows (index 5 and above) show a line of speech while their
					// `chosenActions` is below 5.
					if (this.actorIndex >= 5 && chosenActions[this.actorIndex] < 5) {
						graphics.drawString(new String(monsterBattleLines[currentMonster][chosenActions[this.actorIndex]]), 70, 5, 20);
					}
					graphics.drawChars(monsterNames[currentMonster], 0, monsterNames[currentMonster].length, 88, 203, 20);
				}
			}
			graphics.setColor(200, 200, 200);
			for (int i = 0; i < 2; i++) {
				graphics.drawRect(3, 3 + i * 5, 45, 5);
			}
			graphics.setColor(255, 0, 0);
			// The bar width is `43 * (max - used) / max`. For example, a maximum of 200 with 50
			// used gives 32 pixels.
			if (stats[14] > 0 && 43 * (stats[14] - stats[8]) / stats[14] > 0) {
				graphics.fillRect(4, 4, 43 * (stats[14] - stats[8]) / stats[14], 4);
			}
			graphics.setColor(0, 0, 255);
			if (stats[15] > 0 && 43 * (stats[15] - stats[9]) / stats[15] > 0) {
				graphics.fillRect(4, 9, 43 * (stats[15] - stats[9]) / stats[15], 4);
			}
			// small health and mana bars above the player's allies
			int groupStart = ownBattleSlot / 5 * 5;
			// `groupStart` is the first slot of the player's side, so `ownBattleSlot` 7 gives 5.
			// Each ally gets 14-pixel mini bars, and the health line is drawn only while use does
			// not exceed the maximum.
			for (int index = groupStart; index < 5 + groupStart; index++) {
				int resX = slotPositions[index][0] - 8;
				int resY = slotPositions[index][1] - 40;
				if (index != ownBattleSlot && slotAppearances[index] != -2) {
					graphics.setColor(0, 0, 0);
					graphics.fillRect(resX, resY, 16, 5);
					graphics.setColor(226, 216, 255);
					graphics.drawLine(resX + 1, resY + 1, resX + 14, resY + 1);
					graphics.drawLine(resX + 1, resY + 3, resX + 14, resY + 3);
					graphics.setColor(255, 0, 0);
					byte unitSlot;
					if ((unitSlot = findSlot(index)) != -1) {
						if (battleStats[unitSlot][4] >= battleStats[unitSlot][3]) {
							graphics.drawLine(resX + 1, resY + 1, resX + 14 * (battleStats[unitSlot][4] - battleStats[unitSlot][3]) / battleStats[unitSlot][4],
									resY + 1);
						}
						graphics.setColor(0, 0, 255);
						graphics.drawLine(resX + 1, resY + 3, resX + 14 * (battleStats[unitSlot][6] - battleStats[unitSlot][5]) / battleStats[unitSlot][6],
								resY + 3);
					}
				}
			}
			if ((mode == 10 || mode == 18) && battleMode) {
				drawItemPanel(graphics, sprite);
			}
		}
		// Full-screen dialog: the page is chosen by `dialogsPage`, and its lines are centred 30
		// pixels apart from y = 52.
		if (dialogs != null) {
			ScreenCanvas.drawFrame(graphics, 0, 0, 176, 220, 0, true);
			graphics.setColor(0, 0, 0);
			for (byte line = 0; line < dialogs[dialogsPage].length; line++) {
				graphics.drawChars(dialogs[dialogsPage][line], 0, dialogs[dialogsPage][line].length, 88, 52 + 30 * line, 17);
			}
		}
		if (delay > 0) {
			drawBox(graphics, -1593835521, 36, 150, 102, 5);
			graphics.setColor(0, 0, 255);
			graphics.fillRect(37, 151, delay, 3);
		}
		// `activeLabel` is not counted down here; the label index is `activeLabel` minus one.
		if (activeLabel != 0) {
			drawLabel(graphics, activeLabel - 1);
		}
		// scrolling chat banner
		if (lastPendingChat >= 0 && chatBannerText != null && (mode == 5 || mode == 8) && !fieldMenuOpen && !submenuOpen && !hasPending) {
			int bannerY = 0;
			// An all-white colour moves the banner to the bottom of the screen, at y = 199.
			if ((pendingChatStyles[0][0] & 0xff) == 255 && (pendingChatStyles[0][1] & 0xff) == 255 && (pendingChatStyles[0][2] & 0xff) == 255) {
				bannerY = 199;
			}
			drawBox(graphics, -1342177280, 0, bannerY, 200, 22);
			graphics.setColor(pendingChatStyles[0][0] & 0xff, pendingChatStyles[0][1] & 0xff, pendingChatStyles[0][2] & 0xff);
			// The text scrolls left by `5 + bannerSpeed * 3` pixels per frame, which is 20 when
			// `bannerSpeed` is 5. It starts at x = 196, and a line is done once it has scrolled its
			// length plus 196 pixels.
			graphics.drawString(chatBannerText, 148 - chatBannerScroll * (5 + bannerSpeed * 3) + 48, bannerY + 3, 20);
			if (pendingChatStyles[0][3] >= 6) {
				// An icon is drawn 20 pixels ahead of the text for frames 6 and above.
				drawFrame(graphics, sprite, 128 - chatBannerScroll * (5 + bannerSpeed * 3) + 48, bannerY + 3, 3, 0, pendingChatStyles[0][3], 0);
			}
			if (++chatBannerScroll * (5 + bannerSpeed * 3) > chatBannerText.length() * (5 + bannerSpeed * 3) + 148 + 48) {
				chatBannerScroll = 0;
				lastPendingChat--;
				if (chatLog[0] != null) {
					for (byte line = 39; line > 0; line--) {
						chatLog[line] = chatLog[line - 1];
						chatLogStyles[line][0] = chatLogStyles[line - 1][0];
						chatLogStyles[line][1] = chatLogStyles[line - 1][1];
						chatLogStyles[line][2] = chatLogStyles[line - 1][2];
						chatLogStyles[line][3] = chatLogStyles[line - 1][3];
					}
					chatLog[0] = new char[pendingChatLines[0].length];
					for (int index = 0; index < chatLog[0].length; index++) {
						chatLog[0][index] = pendingChatLines[0][index];
					}
					chatLogStyles[0][0] = pendingChatStyles[0][0];
					chatLogStyles[0][1] = pendingChatStyles[0][1];
					chatLogStyles[0][2] = pendingChatStyles[0][2];
					chatLogStyles[0][3] = pendingChatStyles[0][3];
				} else {
					int copied = 0;
					chatLog[0] = new char[pendingChatLines[0].length];
					for (int index = 0; index < chatLog[0].length; index++) {
						chatLog[0][index] = pendingChatLines[0][index];
					}
					chatLogStyles[0][0] = pendingChatStyles[0][0];
					chatLogStyles[0][1] = pendingChatStyles[0][1];
					chatLogStyles[0][2] = pendingChatStyles[0][2];
					chatLogStyles[0][3] = pendingChatStyles[0][3];
				}
				// Pops the front of the pending queue. The last slot is cleared, and the next
				// line, if there is one, becomes `chatBannerText`.
				for (byte line = 0; line < 39; line++) {
					pendingChatLines[line] = pendingChatLines[line + 1];
					pendingChatStyles[line][0] = pendingChatStyles[line + 1][0];
					pendingChatStyles[line][1] = pendingChatStyles[line + 1][1];
					pendingChatStyles[line][2] = pendingChatStyles[line + 1][2];
					pendingChatStyles[line][3] = pendingChatStyles[line + 1][3];
				}
				pendingChatLines[39] = null;
				try {
					if (pendingChatLines[0] != null) {
						chatBannerText = new String(pendingChatLines[0]);
					}
				} catch (Exception ignored) {
				}
			}
		}
		// Fade-in after a switch: the counter drops by 50 per frame, so 240 goes to 190, 140, 90
		// and 40, then resets.
		if (this.fadingIn) {
			if (fadeAlpha > 50) {
				fadeAlpha -= 50;
				graphics.setColor(fadeAlpha << 24);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
			} else {
				this.fadingIn = false;
				fadeAlpha = 0;
			}
		}
		// fade out, then switch to the pending mode
		if (fadingOut) {
			// Clears `delay` so its bar disappears during the fade.
			delay = 0;
			graphics.setColor(fadeAlpha << 24);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			// Rising by 40 per frame from 0, the counter reaches 240 on the seventh frame, and
			// only then does the switch happen.
			if (fadeAlpha < 225) {
				fadeAlpha += 40;
			} else {
				// Leaving a battle: the pending script events run only after a win with a stream
				// present, and the stream is then dropped.
				if (mode == 8 && pendingMode == 5) {
					endBattle();
					if (winningSide == 0 && dataStream != null) {
						runScriptEvents(dataStream);
					}
					if (dataStream != null) {
						dataStream = null;
					}
					pendingMode = 5;
				}
				// Entering a battle from the field or the connecting screen: images are released
				// and the battle prepared before `setStage`.
				if ((mode == 5 || mode == -1) && pendingMode == 8) {
					releaseImages(1);
					prepareBattle();
				}
				setStage(pendingMode);
				// In mode 3, the cursor starts on 1 when the first name entry is empty.
				if (mode == 3 && textTable[0][0] == null) {
					cursorIndex = 1;
				}
				fadingOut = false;
				this.fadingIn = true;
			}
		}
		// Leaves the colour white for whatever draws next.
		graphics.setColor(255, 255, 255);
	}

    /*
     * Keeps the game's loaded tables and menu cursor state on a MIDP canvas, switches screen modes,
     * draws menus and framed boxes, and reads text and save data from bundled resources. setStage
     * resets the cursor and scroll fields and loads whatever the new mode needs. moveListCursor and
     * drawLines share cursorIndex (selected item), cursorY2 (visible row) and listScrollTop (index
     * of the first shown item). loadCharacter reads one stream in a fixed order into many tables
     * and then calls updateStats(0), which derives the totals in stats[10..16]; textTable must
     * already hold at least 18 slots.
     */


    /**
     * Every call clears the cursor, scroll and itemIconSheet fields first, so a mode that loads no
     * image keeps itemIconSheet null; any exception ends the setup silently after that reset.
     */
    public final void setStage(int stage) {
        itemIconSheet = null;
        mode = (byte) stage;
        pendingMode = 0;
        faction = 0;
        dialogPage = 0;
        gridRow = 0;
        listScrollTop = 0;
        cursorY2 = 0;
        cursorIndex = 0;
        try {
            if (mode == 3) {
                menuItems2 = loadTexts("sm0", 4, 4, 8);
            }
            if (mode == 5) {
                battleMode = false;
                nearExit = false;
                // Re-randomizes every roamingMonsters row only when a monsterTypes exists.
                if (monsterTypes != null) {
                    for (int i = 0; i < roamingMonsters.length; i++) {
                        randomizePosition(roamingMonsters[i], -1, -1);
                    }
                }
            }
            // Modes in this list share one itemIconSheet image.
            if (mode == 45 || mode == 40 || mode == 6 || mode == 7 || mode == 9 || mode == 10 || mode == 11 || mode == 12 || mode == 16 || mode == 21) {
                itemIconSheet = Image.createImage("/b.png");
            }
            if (mode == 8) {
                battleMode = true;
                // Mode 8 starts fresh 14-row effect tables and fills both columns of all 12
                // slotPositions rows with fixed pairs, so rows 0, 5 and 10 get the same second
                // value.
                statusEffects = new short[10][14][2];
                slotPositions[0][0] = 42;
                slotPositions[5][0] = 121;
                slotPositions[10][0] = 46;
                slotPositions[1][0] = 67;
                slotPositions[4][0] = 67;
                slotPositions[6][0] = 131;
                slotPositions[9][0] = 131;
                slotPositions[11][0] = 128;
                slotPositions[2][0] = 47;
                slotPositions[3][0] = 47;
                slotPositions[7][0] = 151;
                slotPositions[8][0] = 151;
                slotPositions[0][1] = 153;
                slotPositions[5][1] = 153;
                slotPositions[10][1] = 153;
                slotPositions[1][1] = 177;
                slotPositions[6][1] = 177;
                slotPositions[4][1] = 128;
                slotPositions[9][1] = 128;
                slotPositions[2][1] = 166;
                slotPositions[7][1] = 166;
                slotPositions[3][1] = 137;
                slotPositions[8][1] = 137;
                slotPositions[11][1] = 153;
            }
            return;
        } catch (Exception localException) {
        }
    }
/**
 * Direction -1 or Canvas.KEY_NUM2 (50) moves up, -2 or KEY_NUM8 (56) moves down; itemCount bounds
 * the selection.
 */
private void moveListCursor(int direction,int itemCount) {
    if ((direction == -1) || (direction == 50)) {
        if (cursorIndex > 0) {
            cursorIndex -= 1;
        }
        // Moving up first moves the visible row, and only scrolls the window back once the row is
        // already 0.
        if (cursorY2 > 0) {
            cursorY2 -= 1;
        } else if (listScrollTop > 0) {
            listScrollTop -= 1;
        }
    }
    if ((direction == -2) || (direction == 56)) {
        if (++cursorIndex > itemCount-1) {
            cursorIndex -= 1;
        }
        // at most 8 rows are visible; past that the list scrolls
        if ((++cursorY2 > 7) || (cursorY2 > itemCount-1)) {
            cursorY2 -= 1;
            // Example with 10 items, cursorIndex 7, cursorY2 7, listScrollTop 0: down gives
            // cursorIndex 8, cursorY2 back to 7 and listScrollTop 1, so items 1..8 show with the
            // cursor on the last row; listScrollTop never passes itemCount-8.
            if ((itemCount > 8) && (listScrollTop < itemCount-8)) {
                listScrollTop += 1;
            }
        }
    }
}

    /**
     * Draws at most eight entries starting at items[listScrollTop]; when the list is longer,
     * listScrollTop plus 7 must stay inside it, which moveListCursor keeps.
     */
    private void drawLines(Graphics graphics, char[][] items, int drawX,int cursorWidth) {
        int drawY = cursorWidth + 20;
        int ecount;
        if ((ecount = items.length) > 8) {
            ecount = 8;
        }
        for (byte b = 0; b < ecount; b = (byte) (b + 1)) {
         int linecount;
            // Rows are 22 pixels apart and the block is centered on a count-dependent top; with 3
            // items the rows sit at y 66, 88 and 110.
            linecount = 90 - ecount * 8 + b * 22;
            if (cursorIndex == listScrollTop + b) {
                screenDrawer.drawCorners(graphics, drawX + 6, linecount, drawY - 12, 17);//cursor
            }
            if (items[listScrollTop + b] != null) {
                // Anchor 17 is Graphics.TOP | HCENTER, so every entry is centered on x 88.
                graphics.drawChars(items[listScrollTop + b], 0, items[listScrollTop + b].length, 88, linecount + 3, 17);
            }
        }
    }

    /**
     * Fills the rectangle, draws the top and left edges in one color and the bottom and right
     * edges in another, and leaves the color set to yellow for the text that follows.
     */
    private static void drawBox(Graphics g, int color, int startX, int startY, int width, int height) {
        g.setColor(color);
        g.fillRect(startX, startY, width, height);
        g.setColor(-788529153);
        g.drawLine(startX, startY, startX + width, startY);
        g.drawLine(startX, startY, startX, startY + height);
        g.setColor(-805306368);
        g.drawLine(startX, startY + height, startX + width, startY + height);
        g.drawLine(startX + width, startY, startX + width, startY + height);
        g.setColor(255, 255, 0);
    }

    /**
     * Skips skipOffset chars (two bytes each) and passes each row array of columns length to
     * readChars; returns null if the resource is missing or any read fails.
     */
    private char[][] loadTexts(String resourceName, int rows, int columns, int skipOffset) {
        try {
            DataInputStream loader = new DataInputStream(this.getClass().getResourceAsStream(resourceName));
            for (int j = 0; j < skipOffset; j++) {
                loader.readChar();
            }
            char[][] texts = new char[rows][columns];
            for (byte i = 0; i < rows; i = (byte) (i + 1)) {
                readChars(loader, texts[i]);
            }
            // Only the offset used for hints also pulls the 125-byte dataBuffer that follows,
            // after skipping 48 bytes.
            if (skipOffset == 173) {
                loader.skip(48L);
                loader.read(dataBuffer);
            }
            loader.close();
            return texts;
        } catch (Exception localException) {
        }
        return null;
    }

    /**
     * The reads must stay in this exact order because the stream has no markers; any exception
     * stops the load before GameState.dataLoaded is set.
     */
    private void loadCharacter(DataInputStream loader) {
        try {
            signImage = Image.createImage("/s.png");
            loader.read(heroInfo);
            for (int x = 0; x < 3; x++) {
                counters[x] = loader.readInt();
            }
            readShorts(loader, stats, 10);
            loader.read(scriptFlags);
            textTable[0] = new char[6][];
            textTable[1] = new char[30][];
            titleNames = loadTexts("c", 2, 4, 45);
            menuItems2 = loadTexts("m", 6, 4, 0);
            textTable[5] = loadTexts("m", 5, 3, 24);
            textTable[6] = loadTexts("m", 5, 3, 39);
            textTable[7] = loadTexts("m", 6, 3, 54);
            textTable[8] = loadTexts("m", 5, 3, 102);
            textTable[9] = loadTexts("m", 7, 3, 72);
            textTable[10] = loadTexts("m", 3, 3, 93);
            textTable[16] = loadTexts("m", 3, 4, 117);
            textTable[17] = loadTexts("m", 2, 4, 129);
            labels = loadTexts("m", 12, 3, 137);
            captions = loadTexts("m", 10, 3, 173);
            gridRow = loader.readByte();
            if (gridRow > 0) {
                for (int x = 0; x < gridRow; x++) {
                    short type = loader.readShort();
                    // bits 7-9 of the first word give the slot
                    int index = ((type & 0x380) >> 7) - 1;
                    if (index > 1) {
                        index--;
                    }
                    heroStats[index][0] = type;
                    for (int y = 1; y < 11; y++) {
                        heroStats[index][y] = loader.readShort();
                    }
                    textTable[0][index] = readString(loader, 5);
                }
            }
            gridRow = loader.readByte();
            // Clamped to the 30 rows of bagSlots and textTable[1].
            if (gridRow > 30) {
                gridRow = 30;
            }
            if (gridRow > 0) {
                for (int x = 0; x < gridRow; x++) {
                    readShorts(loader, bagSlots[x], 11);
                    textTable[1][x] = readString(loader, 5);
                }
            }
            gridRow = loader.readByte();
            if (gridRow > 0) {
                for (int x = 0; x < gridRow; x++) {
                    readShorts(loader, skillSlots[x], 10);
                    skillNames[x] = readString(loader, 10);
                }
            }
            gridRow = loader.readByte();
            textTable[2] = new char[10][];
            if (gridRow > 0) {
                for (int x = 0; x < gridRow; x++) {
                    textTable[2][x] = readString(loader, 4);
                }
            }
            // Each quest text has a one-byte length before its chars; up to 15 entries fit
            // questFlagIds and questTexts.
            gridRow = loader.readByte();
            for (int x = 0; x < gridRow; x++) {
                questFlagIds[x] = loader.readShort();
                questTexts[x] = new char[loader.readByte()];
                readChars(loader, questTexts[x]);
            }
            levelStartExp = loader.readInt();
            nextLevelExp = loader.readInt();
            tilesetIds[0] = loader.readByte();
            // Zero recomputes the totals without touching the class bonuses held in dataBuffer.
            updateStats(0);
            // Takes three chars per heroInfo[1] value from resource "c".
            classNameText = loadTexts("c", 1, 3, heroInfo[1] * 3);
            textTable[12] = loadTexts("msg1", 14, 6, 0);
            GameState.dataLoaded = true;
            return;
        } catch (Exception localException) {
        }
    }

    /**
     * bonusSign is a multiplier: 1 adds the class bonuses from dataBuffer to the base stats, -1
     * takes them away, and 0 only rebuilds the totals.
     */
    private void updateStats(int bonusSign) {
        byte[] defaultStats = {5, 6, 5, 5, 5, 7, 7, 7, 5, 5, 5, 5, 6, 6, 6};
        int startIndex = 0;
        if (bonusSign != 0) {
            // Six bytes per heroInfo[1] value: four for stats 0-3, then one each for stats 6 and
            // 7.
            startIndex = 23 + heroInfo[1] * 6;
            for (byte b = 0; b < 4; b = (byte) (b + 1)) {
                stats[b] = (short) (stats[b] + bonusSign * dataBuffer[startIndex + b]);
            }
            stats[4] = (short) defaultStats[heroInfo[1]];
            stats[6] = (short) (stats[6] + bonusSign * dataBuffer[startIndex + 4]);
            stats[7] = (short) (stats[7] + bonusSign * dataBuffer[startIndex + 5]);
            stats[8] = 0;
            stats[9] = 0;
        }
        for (byte b = 0; b < 7; b = (byte) (b + 1)) {
            stats[10 + b] = 0;
        }
        for (byte i = 0; i < 6; i = (byte) (i + 1)) {
            // A row counts only if it is set, its value 7 is not above heroInfo[2], and bit
            // heroInfo[1] of its value 6 is set.
            if ((heroStats[i][0] != 0) && (heroStats[i][7] <= heroInfo[2]) && (((heroStats[i][6] >> heroInfo[1]) & 0x1) != 0)) {
                // bits 13-15 select the stat, the low 13 bits hold the amount; amounts over 1000 subtract
                for (byte b = 1; b < 6; b = (byte) (b + 1)) {
                    // A selector of 7 would address stats[17], which does not exist, so it is
                    // skipped; for example 0x2005 adds 5 to stats[11], and an amount of 1003
                    // subtracts 3.
                    if ((heroStats[i][b] != 0) && (((heroStats[i][b] >> 13) & 0x7) < 7)) {
                        if ((heroStats[i][b] & 0x1FFF) > 1000) {
                            stats[10 + ((heroStats[i][b] >> 13) & 0x7)] = (short) (stats[10 + ((heroStats[i][b] >> 13) & 0x7)] - ((heroStats[i][b] & 0x1fff) - 1000));
                        } else {
                            stats[10 + ((heroStats[i][b] >> 13) & 0x7 )] = (short) (stats[10 + ((heroStats[i][b] >> 13) & 0x7 )] + (heroStats[i][b] & 0x1fff));
                        }
                    }
                }
                if ((heroStats[i][10] & 0x7F) > 0) {
                    // Base is 2 only when bits 13-15 of the id are 2 and bits 10-12 are above 1,
                    // else 5.
                    int upgradeBonus = (((heroStats[i][0] >> 13) & 0x7) != 2) || (((heroStats[i][0] >> 10) & 0x7)<= 1) ? 5 : 2;
                    upgradeBonus = upgradeBonus *  (heroStats[i][10] & 0x7) ;
                    if (((heroStats[i][10] >> 4) & 0x7) == 4 || ((heroStats[i][10] >> 4) & 0x7) == 5) {
                        // For example base 5, level 3 in the low bits and target 4 gives 5*3*8 =
                        // 120 added to stats[14].
                        upgradeBonus *= 8;
                    }
                    stats[10 + ((heroStats[i][10] >> 4) & 0x7)] = (short) (stats[10 + ((heroStats[i][10] >> 4) & 0x7)] + upgradeBonus);
                }
            }
        }
        // Totals take their base values: stats[10..13] from 0..3, 16 from 4, 14 from 6 and 15 from
        // 7; stats[5] is not added.
        for (byte b = 0; b < 4; b = (byte) (b + 1)) {
            stats[10 + b] = (short) (stats[10 + b] + stats[b]);
        }
        stats[16] = (short) (stats[16] + stats[4]);
        stats[14] = (short) (stats[14] + stats[6]);
        stats[15] = (short) (stats[15] + stats[7]);
        // Negative results from subtracting bonuses are clamped to zero, base entries included.
        for (int x = 0; x < stats.length; x++) {
            if (stats[x] < 0) {
                stats[x] = 0;
            }
        }
    }

    /**
     * Always consumes count chars (two bytes each) but drops zero chars, so a field holding
     * 'A','B',0,0,0 gives "AB"; returns null if the stream ends early.
     */
    private static char[] readString(DataInputStream loader, int count) {
        try {
            StringBuffer buffer = new StringBuffer(count);
            for (int i = 0; i < count; i++) {
                char c;
                if ((c = loader.readChar()) != 0) {
                    buffer.append(c);
                }
            }
            return buffer.toString().toCharArray();
        } catch (Exception localException) {
        }
        return null;
    }


    public final void handlePacket(byte[] data) {
        int length = data.length;
        try {
            DataInputStream stream = new DataInputStream(
                    new ByteArrayInputStream(data));

            byte[] buffer;
            short chunkSize;
            for (; length > 0; length -= chunkSize) {
                chunkSize = stream.readShort();
                switch (stream.readShort()) {
                    case -55: {
                        menuItems = loadTextPages(stream.readByte() / 2, stream, null);
                        revealedChars = 0;
                        actorLabels[0] = new char[stream.readByte()];
                        readChars(stream, actorLabels[0]);
                        stream.read(sessionHeader);
                        stream.read(actorLabelColors[0]);
                        loadCharacter(stream);

                        if (readRecord("head" + tilesetIds[0], false) == null) {
                            sendRecord((short) 25);
                            break;
                        }
                        faction = -1;
                        cursorY2 = -1;
                        sendRecord((short) 24);
                        delay = 12;
                        break;
                    }
                    case -11: {
                        ageDays = stream.readInt();
                        titleIndex = stream.readByte();
                        slotIndex = stream.readByte();
                        agility = stream.readInt();
                        attack = stream.readInt();
                        combo = stream.readInt();
                        stats[5] = stream.readShort();
                        actors[0][5] |= titleIndex << 11;
                        break;
                    }
                    case -8: {
                        exitAfterDialog = true;
                        Connection.halt();
                        dialogs = loadTextPages(stream.readByte(), stream, null);
                        break;
                    }
                    case -4: {
                        if (stream.readByte() > 0) {
                            for (byte m = effectPhase; m < 2; m++) {
                                textTable[0][m] = textTable[0][m + 1];
                                dropQueue[m] = dropQueue[m + 1];
                            }
                            textTable[0][2] = null;
                        }
                        pendingMode = 41;
                        fadingOut = true;
                        dialogs = loadTextPages(stream.readByte(), stream, null);
                        break;
                    }
                    case -3: {
                        if (stream.readByte() != 0) {
                            break;
                        }
                        byte characterCount = stream.readByte();
                        textTable = new char[1][3][];
                        dropQueue = new short[3];
                        for (int k = 0; k < characterCount; k++) {
                            char[] characterName = readString(stream, 4);
                            stream.readByte();
                            short characterLook = stream.readShort();
                            if (k < dropQueue.length) {
                                textTable[0][k] = characterName;
                                dropQueue[k] = characterLook;
                            }
                        }
                        menuItems2 = loadTexts("sm0", 4, 4, 8);
                        pendingMode = 41;
                        fadingOut = true;
                        break;
                    }
                    case -2: {
                        if (stream.readByte() == 0) {
                            textTable[0][effectPhase] = null;
                        }
                        dialogs = loadTextPages(stream.readByte(), stream, null);
                        menuItems2 = loadTexts("sm0", 4, 4, 8);
                        setStage(41);
                        break;
                    }
                    case -1: {
                        viewFlag = false;
                        modeFlag = false;
                        if (mode > 3) {
                            return;
                        }
                        byte result = stream.readByte();
                        byte version = stream.readByte();
                        if (result == 2 && version == 0) {
                            accountId = stream.readInt();
                            if (stream.readByte() == 1) {
                                byte groupCount = stream.readByte();
                                menuItems = new char[groupCount][][];
                                textTable = new char[groupCount][][];
                                menuItems2 = new char[groupCount][4];
                                for (int m = 0; m < groupCount; m++) {
                                    for (int k = 0; k < 4; k++) {
                                        menuItems2[m][k] = stream.readChar();
                                    }
                                    byte entryCount = stream.readByte();
                                    textTable[m] = new char[entryCount][6];
                                    menuItems[m] = new char[entryCount][];
                                    for (int k = 0; k < entryCount; k++) {
                                        for (int l = 0; l < 6; l++) {
                                            textTable[m][k][l] = stream.readChar();
                                        }
                                        // "a.b.c.d:port"
                                        String address = "";
                                        address += stream.readByte() & 0xff;
                                        address += ".";
                                        address += stream.readByte() & 0xff;
                                        address += ".";
                                        address += stream.readByte() & 0xff;
                                        address += ".";
                                        address += stream.readByte() & 0xff;
                                        address += ":";
                                        address += stream.readShort();
                                        menuItems[m][k] = address.toCharArray();
                                        stream.readByte();
                                    }
                                    // skip the unused entries of the 10 slots
                                    for (int k = entryCount; k < 10; k++) {
                                        for (int l = 0; l < 19; l++) {
                                            stream.readByte();
                                        }
                                    }
                                }
                                setStage(1);
                                MainProg.display.setCurrent(MainProg.canvas);
                            }
                            break;
                        }
                        stream.readInt();
                        stream.readByte();
                        dialogs = loadTextPages(stream.readByte(), stream, null);
                        setStage(0);
                        MainProg.display.setCurrent(MainProg.canvas);
                        break;
                    }
                    case 17: {
                        short addCount = (short) stream.readByte();
                        short removeCount = (short) stream.readByte();
                        if (addCount > 0) {
                            for (int m = 0; m < addCount; m++) {
                                int k = 1;
                                for (; k < 100; k++) {
                                    if (actors[k][0] != -100) {
                                        continue;
                                    }
                                    actors[k][0] = (short) stream.readByte();
                                    textTable[4][k] = readString(stream, 4);
                                    actorLabels[k] = new char[stream.readByte()];
                                    readChars(stream, actorLabels[k]);
                                    actors[k][5] = stream.readShort();
                                    // x
                                    actors[k][1] = (short) (stream.readByte() << 4);
                                    // y
                                    actors[k][2] = (short) (stream.readByte() << 4);
                                    stream.read(actorLabelColors[k]);

                                    actors[k][3] = actors[k][1];
                                    actors[k][4] = actors[k][2];

                                    break;
                                }
                            }
                        }
                        if (removeCount > 0) {
                            for (int m = 0; m < removeCount; m++) {
                                byte id = stream.readByte();
                                int k = 1;
                                for (; k < 100; k++) {
                                    if (actors[k][0] != id) {
                                        continue;
                                    }
                                    for (int l = k; l < 99; l++) {
                                        for (int n = 0; n < actors[l].length; n++) {
                                            actors[l][n] = actors[l + 1][n];
                                        }
                                        textTable[4][l] = textTable[4][l + 1];
                                        actorLabels[l] = actorLabels[l + 1];
                                        actorLabelColors[l] = actorLabelColors[l + 1];
                                    }
                                    actors[99][0] = -100;

                                    break;
                                }
                            }
                        }
                        break;
                    }
                    case 18: {
                        byte moveCount = stream.readByte();
                        for (int m = 0; m < moveCount; m++) {
                            int found = -1;
                            byte id = stream.readByte();
                            // x
                            byte x = stream.readByte();
                            // y
                            byte y = stream.readByte();
                            for (int k = 1; k < 100; k++) {
                                if (actors[k][0] == id) {
                                    actors[k][1] = (short) (x << 4);
                                    actors[k][2] = (short) (y << 4);

                                    found = k;
                                    break;
                                }
                            }
                            short bodyIdx = stream.readShort();
                            byte length1 = stream.readByte();
                            char[] locBuffer = null;
                            if (length1 > 0) {
                                locBuffer = new char[length1];
                                readChars(stream, locBuffer);
                            }
                            if (found > 0) {
                                if (locBuffer != null) {
                                    textTable[4][found] = locBuffer;
                                }
                                actors[found][5] = bodyIdx;
                            }
                        }
                        break;
                    }
                    case 24: {
                        if (mode != -1) {
                            setStage(-1);
                        }
                        deleteCachedRecords();
                        for (int m = 0; m < 120; m++) {
                            tileImages[m] = null;
                        }
                        // x
                        byte x = heroInfo[3];
                        // y
                        byte y = heroInfo[4];
                        if (mapExits != null) {
                            x = stream.readByte();
                            y = stream.readByte();
                            for (byte m = 1; m < actors.length; m++) {
                                textTable[4][m] = null;
                            }
                            actors = null;
                        } else {
                            stream.readShort();
                        }
                        mapData = null;
                        blockingBits = null;
                        monsterBattleLines = null;
                        releaseImages(3);
                        monsterNames = null;
                        monsterTypes = null;
                        mapObjects = null;
                        spotNames = null;
                        savedMapData = null;
                        System.gc();

                        short chunkLength1;
                        if ((chunkLength1 = stream.readShort()) > 0) {
                            buffer = new byte[chunkLength1];
                            stream.read(buffer);
                            saveRecord("ft", buffer, 0, chunkLength1);
                        }
                        delay = 20;
                        byte hasGraphics = (byte) stream.read();
                        mapJustLoaded = true;
                        if (hasGraphics != 0) {
                            buffer = new byte[stream.readShort()];
                            stream.read(buffer);
                            loadTileImages("mo0", 240, buffer, false, 0);
                            delay = 30;
                            System.gc();
                            for (int l = 0; l < 3; l++) {
                                short chunkLength2;
                                buffer = new byte[chunkLength2 = stream.readShort()];
                                stream.read(buffer);
                                saveRecord("h2" + l, buffer, 0, chunkLength2);
                            }
                            delay = 40;
                            short chunkLength3;
                            buffer = new byte[chunkLength3 = stream.readShort()];
                            stream.read(buffer);
                            saveRecord("s20", buffer, 0, chunkLength3);

                            delay = 47;
                            byte listCount1 = stream.readByte();
                            for (int m = 0; m < listCount1; m++) {
                                short bodyDataLength;
                                buffer = new byte[bodyDataLength = stream.readShort()];
                                stream.read(buffer);
                                saveRecord("a" + m, buffer, 0, bodyDataLength);
                            }
                            delay = 58;
                            byte listCount2 = stream.readByte();
                            for (int m = 0; m < listCount2; m++) {
                                short fxDataLength;
                                buffer = new byte[fxDataLength = stream.readShort()];
                                stream.read(buffer);
                                saveRecord("cl" + m, buffer, 0, fxDataLength);
                            }
                        }
                        delay = 60;
                        System.gc();
                        byte listCount;
                        if ((listCount = stream.readByte()) == 0) {
                            mapExits = new byte[1][5];
                            nearExitIndex = 0;
                        } else {
                            mapExits = new byte[listCount][5];

                            for (int m = 0; m < listCount; m++) {
                                for (int j = 0; j < 5; j++) {
                                    mapExits[m][j] = stream.readByte();
                                }
                            }
                        }
                        byte sceneCount = stream.readByte();
                        delay = 70;
                        if (sceneCount > 0) {
                            monsterTypes = new short[sceneCount][24];
                            for (byte m = 0; m < roamingMonsters.length; m++) {
                                roamingMonsters[m][0] = -1;
                            }
                            int filled = 0;
                            monsterBattleLines = new char[sceneCount][5][];
                            monsterNames = new char[sceneCount][];
                            for (byte m = 0; m < sceneCount; m++) {
                                for (byte j = 0; j < 24; j++) {
                                    monsterTypes[m][j] = stream.readShort();
                                }
                                monsterNames[m] = new char[stream.readByte()];
                                for (byte j = 0; j < monsterNames[m].length; j++) {
                                    monsterNames[m][j] = stream.readChar();
                                }
                                for (byte j = 0; j < 5; j++) {
                                    byte lineLength;
                                    if ((lineLength = stream.readByte()) > 0) {
                                        monsterBattleLines[m][j] = new char[lineLength];
                                        for (byte l = 0; l < lineLength; l++) {
                                            monsterBattleLines[m][j][l] = stream.readChar();
                                        }
                                    }
                                }
                                // each scene takes its percentage of the 20 spawn slots
                                int end = Math.min(filled + 20 * (monsterTypes[m][3] & 0x7f) / 100,
                                        roamingMonsters.length);
                                for (int j = filled; j < end; j++) {
                                    roamingMonsters[j][0] = (short) m;
                                }
                                filled = end;
                            }
                        }
                        objectImages = null;
                        byte imageCount;
                        if ((imageCount = stream.readByte()) > 0) {
                            objectImages = new Image[imageCount];
                            for (int m = 0; m < imageCount; m++) {
                                short imageLength;
                                buffer = new byte[imageLength = stream.readShort()];
                                stream.read(buffer);
                                objectImages[m] = Image.createImage(buffer, 0, imageLength);
                            }
                        }
                        byte monsterCount = stream.readByte();
                        delay = 76;
                        if (monsterCount > 0) {
                            spotNames = new char[monsterCount][];
                            mapObjects = new byte[monsterCount][];
                            for (byte m = 0; m < mapObjects.length; m++) {
                                byte mobNameLen = stream.readByte();
                                spotNames[m] = new char[mobNameLen];
                                for (byte k = 0; k < mobNameLen; k++) {
                                    spotNames[m][k] = stream.readChar();
                                }
                                byte[] header = new byte[4];
                                for (byte k = 0; k < 4; k++) {
                                    header[k] = stream.readByte();
                                }
                                // header[3] tells whether extra data follows
                                if (header[3] != 0) {
                                    mapObjects[m] = new byte[4 + stream.readShort()];
                                } else {
                                    mapObjects[m] = new byte[4];
                                }
                                for (byte k = 0; k < 4; k++) {
                                    mapObjects[m][k] = header[k];
                                }
                                if (header[3] != 0) {
                                    stream.read(mapObjects[m], 4, mapObjects[m].length - 4);
                                }
                            }
                        }
                        delay = 85;
                        System.gc();
                        waitFlag = false;
                        byte msgLen;
                        if ((msgLen = stream.readByte()) > 0) {
                            mapName = new char[msgLen];
                            readChars(stream, mapName);
                        }
                        maxGroupSize = stream.readByte();
                        if (maxGroupSize != 0) {
                            waitFlag = true;
                        }
                        if (monsterTypes != null) {
                            for (int m = 0; m < 20; m++) {
                                roamingMonsters[m][5] = (short) (maxGroupSize == 0 ? 0 : Math.abs(random.nextInt() % maxGroupSize));
                            }
                        }
                        System.gc();
                        mapData = readMapData(stream);
                        blockingBits = decodedBlockingBits;
                        System.gc();
                        delay = 93;
                        buildTileImages();
                        if (firstRun) {
                            Connection.init();
                            firstRun = false;
                        }
                        actors = new short[100][6];
                        for (byte m = 1; m < actors.length; m++) {
                            actors[m][0] = -100;
                        }
                        randomizePosition(actors[0], x << 4, y << 4);
                        actors[0][0] = 0;

                        packHeroBits();

                        delay = 100;
                        pendingMode = 5;
                        fadingOut = true;
                        textTable[12] = loadTexts("msg1", 14, 6, 0);
                        mapChangePending = false;
                        delay = 0;
                        break;
                    }
                    case 25: {
                        for (int m = 0; m < 120; m++) {
                            tileImages[m] = null;
                        }
                        for (int m = 240; m > 100; m--) {
                            tileImageSets[0][m] = null;
                        }
                        for (int m = 0; m < 9; m++) {
                            saveRecord("head" + m, null, 0, 0);
                            for (int k = 0; k < 12; k++) {
                                saveRecord("mp" + m + k, null, 0, 0);
                            }
                        }
                        saveRecord("mc", null, 0, 0);
                        saveRecord("shop", null, 0, 0);
                        deleteCachedRecords();
                        buffer = new byte[384];
                        stream.read(buffer);
                        saveRecord("mc", buffer, 0, 384);
                        delay = 6;
                        short shopLength;
                        buffer = new byte[shopLength = stream.readShort()];
                        stream.read(buffer);
                        saveRecord("shop", buffer, 0, shopLength);
                        System.gc();
                        short headLength = stream.readShort();
                        stream.skip(headLength);
                        // the head and its parts are stored straight from the packet
                        int headOffset = 390 + shopLength + 2;
                        saveRecord("head" + tilesetIds[0], data, headOffset, headLength);
                        int partOffset = headOffset + headLength;
                        for (int k = 0; k < 12; k++) {
                            short partLength = stream.readShort();
                            stream.skip(partLength);
                            partOffset += 2;
                            saveRecord("mp" + tilesetIds[0] + k, data, partOffset, partLength);
                            partOffset += partLength;
                        }
                        delay = 12;
                        faction = -1;
                        cursorY2 = -1;
                        System.gc();
                        sendRecord((short) 24);
                        return;
                    }
                    case 51: {
                        byte length2 = stream.readByte();
                        if (length2 == 0) {
                            awaitingStallReply = false;
                            break;
                        }
                        extraChars = new char[length2];
                        readChars(stream, extraChars);

                        total = stream.readInt();
                        stallPurchaseTotal = 0;
                        stallItemCount = stream.readByte();
                        if (stallItemCount <= 0) {
                            extraChars = null;
                            awaitingStallReply = false;
                            break;
                        }
                        shopList = new short[stallItemCount][15];
                        goodsNames = new char[stallItemCount][];
                        // keep a copy of the bag to restore it later
                        bagBackup = new short[30][14];
                        bagNamesBackup = new char[30][];
                        for (int m = 0; m < 30 && (textTable[1][m] != null); m++) {
                            for (int k = 0; k < 14; k++) {
                                bagBackup[m][k] = bagSlots[m][k];
                            }
                            bagNamesBackup[m] = new char[textTable[1][m].length];
                            for (int k = 0; k < textTable[1][m].length; k++) {
                                bagNamesBackup[m][k] = textTable[1][m][k];
                            }
                        }
                        setStage(21);
                        awaitingStallReply = false;
                        for (int m = 0; m < stallItemCount; m++) {
                            readShorts(stream, shopList[m], 14);
                            if ((shopList[m][0] >> 13 & 7) >= 3) {
                                shopList[m][10] = 0;
                            }
                            goodsNames[m] = new char[stream.readByte()];
                            readChars(stream, goodsNames[m]);
                        }
                        break;
                    }
                    case 52: {
                        if (!stream.readBoolean()) {
                            for (byte m = 0; m < 30; m++) {
                                for (byte k = 0; k < 14; k++) {
                                    bagSlots[m][k] = bagBackup[m][k];
                                }
                                if (bagNamesBackup[m] != null) {
                                    for (byte k = 0; k < textTable[1][m].length; k++) {
                                        textTable[1][m][k] = bagNamesBackup[m][k];
                                    }
                                }
                            }
                        }
                        activeLabel = 0;

                        bagBackup = null;
                        bagNamesBackup = null;
                        counters[1] = stream.readInt();
                        moneyDelta = 0;
                        awaitingStallReply = false;

                        syncMask = 15;
                        sendRecord((short) -6);
                        setStage(5);
                        break;
                    }
                    case 53: {
                        byte entries = stream.readByte();
                        for (byte m = 0; m < entries; m++) {
                            int itemId = stream.readInt();
                            int value = stream.readInt();
                            byte slot = 0;
                            while (slot < bagSlots.length) {
                                if (itemId != bagSlots[slot][0]) {
                                    slot++;
                                    continue;
                                }
                                if ((itemId >> 13 & 7) >= 3) {
                                    bagSlots[slot][10] = (short) (bagSlots[slot][10] - (bagSlots[slot][11] - value));
                                    if (bagSlots[slot][10] == 0) {
                                        removeItem(slot);
                                    }
                                } else if (value == 0) {
                                    removeItem(slot);
                                } else {
                                    bagSlots[slot][11] = 0;
                                    bagSlots[slot][12] = 0;
                                    bagSlots[slot][13] = 0;
                                }
                                break;
                            }
                        }
                        counters[1] = stream.readInt();
                        moneyDelta = 0;
                        clearStallAndTraining();
                        break;
                    }
                    case 55:
                    case 216: {
                        if (stream.readByte() == 1) {
                            clearStallAndTraining();
                        }
                        break;
                    }
                    case 56:
                    case 200:
                        readEntries(stream);
                        clearStallAndTraining();
                        break;
                    case 80: {
                        levelStartExp = stream.readInt();
                        nextLevelExp = stream.readInt();
                        break;
                    }
                    case 128: {
                        targetPlayerName = new char[stream.readByte()];
                        for (byte k = 0; k < targetPlayerName.length; k++) {
                            targetPlayerName[k] = stream.readChar();
                        }
                        teamInviteText = new String(new StringBuffer().append(new String(targetPlayerName)).append("\u9080\u8bf7\u60a8\u7ec4\u961f").toString())
                                .toCharArray();
                        break;
                    }
                    case 129: {
                        teamRole = stream.readByte();
                        if (mode == 8) {
                            leaveBattle();
                        }
                        break;
                    }
                    case 131: {
                        actors[0][1] = (short) ((stream.readByte() & 0x3f) << 4);
                        actors[0][2] = (short) ((stream.readByte() & 0x3f) << 4);
                        break;
                    }
                    case 132: {
                        teamRole = -1;
                        break;
                    }
                    case 196: {
                        handlingBattleStart = true;
                        if (teamInviteText != null) {
                            sendRecord((short) 130);
                            teamInviteText = null;
                        }
                        battleId = stream.readInt();
                        menuItems = null;
                        if (stream.readByte() == 0) {
                            if (onlineBattle) {
                                stream.readByte();
                                for (byte m = 0; m < 10; m++) {
                                    stream.readByte();
                                    stream.readShort();
                                }
                                break;
                            }
                            if (battleMode) {
                                resetBattleState();
                                statusEffects = new short[10][14][2];
                            }
                            onlineBattle = true;
                            MainProg.display.setCurrent(MainProg.canvas);
                        }
                        battleMonsterCount = stream.readByte();
                        for (byte k = 0; k < 10; k++) {
                            byte slotState;
                            if ((slotState = stream.readByte()) == 0) {
                                stream.readShort();
                            }
                            if (slotState == 1) {
                                stream.readShort();
                                slotAppearances[k] = actors[0][5];
                                ownBattleSlot = k;
                            }
                            if (slotState == 2) {
                                slotAppearances[k] = stream.readShort();
                            }
                        }
                        if (mode != 8) {
                            dropQueue = new short[15];
                            pendingMode = 8;
                            fadingOut = true;
                            mapChangePending = false;
                            nearExit = false;
                            targetSlot = ownBattleSlot;
                        }
                        commandMenuOpen = true;
                        activeLabel = 0;
                        if (battleStats == null) {
                            initSlots();
                        }
                        sendRecord((short) 75);
                        handlingBattleStart = false;
                        break;
                    }
                    case 197: {
                        if (mode == 10 || mode == 18) {
                            mode = 8;
                        }

                        byte size = stream.readByte();
                        for (int k = 0; k < 10; k++) {
                            if (k < size) {
                                readShorts(stream, battleStats[k], 12);
                            } else {
                                for (int j = 0; j < battleStats[k].length; j++) {
                                    battleStats[k][j] = -1;
                                }
                            }
                        }

                        storeStats(findSlot(ownBattleSlot));

                        battleRound++;

                        activeLabel = 0;
                        delay = 0;

                        int k;
                        for (k = 0; k < 10; k++) {
                            if (battleStats[k][9] != -1) {
                                startUnitAction(k);
                                break;
                            }
                        }

                        if (k >= 10) {
                            commandMenuOpen = true;
                        }

                        break;
                    }
                    case 199: {
                        byte kind = stream.readByte();
                        byte battleResult = stream.readByte();
                        if (kind == 1) {
                            if (battleResult != 0) {
                                loseExperience();
                            }
                            if (mode == 8) {
                                leaveBattle();
                            }
                            break;
                        }
                        if (battleResult == 0 && teamRole >= 0) {
                            addProgress(stream.readInt(), stream.readInt(), stream.readInt());
                            readEntries(stream);
                        }
                        if (mode == 8) {
                            leaveBattle();
                        }
                        break;
                    }
                    case 210: {
                        byte shopCount;
                        if ((shopCount = stream.readByte()) <= 0) {
                            break;
                        }
                        skillShopItems = new short[shopCount][9];
                        skillShopNames = new char[shopCount][];
                        for (int m = 0; m < shopCount; m++) {
                            readShorts(stream, skillShopItems[m], skillShopItems[m].length);
                            skillShopNames[m] = new char[stream.readByte()];
                            readChars(stream, skillShopNames[m]);
                        }
                        setStage(19);
                        paused = false;
                        break;
                    }
                    case 253: {
                        menuItems = loadTextPages(stream.readByte(), stream, null);
                        revealedChars = 0;
                        break;
                    }
                    case 255: {
                        if (++lastPendingChat > 39) {
                            // A full queue drops the line: its colour, icon and text are skipped.
                            lastPendingChat = 39;
                            stream.skipBytes(4 + stream.readByte() * 2);
                            break;
                        }
                        byte lineLength = stream.readByte();
                        pendingChatStyles[lastPendingChat][0] = stream.readByte();
                        pendingChatStyles[lastPendingChat][1] = stream.readByte();
                        pendingChatStyles[lastPendingChat][2] = stream.readByte();
                        pendingChatStyles[lastPendingChat][3] = stream.readByte();
                        if (pendingChatStyles[lastPendingChat][3] < 0 || pendingChatStyles[lastPendingChat][3] >= 18) {
                            pendingChatStyles[lastPendingChat][3] = 0;
                        }
                        // drop lines with style 255/255/255 unless the setting allows them
                        if (!optionToggles[1] && (pendingChatStyles[lastPendingChat][0] & 0xff) == 255
                                && (pendingChatStyles[lastPendingChat][1] & 0xff) == 255
                                && (pendingChatStyles[lastPendingChat][2] & 0xff) == 255) {
                            lastPendingChat--;
                            stream.skipBytes(lineLength * 2);
                            break;
                        }
                        pendingChatLines[lastPendingChat] = new char[lineLength];
                        for (int m = 0; m < lineLength; m++) {
                            pendingChatLines[lastPendingChat][m] = stream.readChar();
                        }
                        chatBannerText = new String(pendingChatLines[0]);
                        break;
                    }
                    default:
                        break;
                }
            }
            stream.close();
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /*
     * Turns the client's game state, held in public fields, into outgoing packets, and also moves,
     * draws and steers on-screen actors. sendRecord writes a type header, then a payload picked by
     * type from fields such as sessionHeader, textTable and the battle and trade arrays, and passes
     * the bytes to connection.send. writePlayerState and writeSlotList fill the optional blocks of
     * the state-sync packets. Several sends use up state once it is written: syncMask,
     * testedFlagByte, testedFlagBits, loot, trade arrays and chat fields are cleared, so callers
     * must set them again before the next send. moveActor and movePlayer both move entries of
     * actors and use isBlockedAt to test walls, and loadTextPages pages text into 3 by 8 grids.
     */


    // Builds the packet of the given type from the current state and hands it to the connection.
    public final void sendRecord(short type) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            // Login types 1, 2 and 101 get a one-byte header and every other type a two-byte
            // short, so type 218 goes out as 0x00 0xDA while type 2 is just 0x02.
            if (type != 1 && type != 2 && type != 101) {
                out.writeShort(type);
            } else {
                out.writeByte((byte) type);
            }
            switch (type) {
                case -55:
                case -4:
                case -2:
                    // -55 adds the account id and a fixed byte 9, -55 and -2 add the chat channel,
                    // and all three end with the login name and the name chosen by effectPhase.
                    if (type == -55) {
                        out.writeInt(this.accountId);
                        out.writeByte(9);
                    }
                    if (type == -2 || type == -55) {
                        out.writeByte(this.cursorIndex);
                    }
                    this.writeText(out, this.loadProfile()[0].toCharArray());
                    this.writeText(out, this.textTable[0][this.effectPhase]);
                    break;
                case -10:
                case 25:
                case 51:
                case 53:
                case 54:
                case 55:
                case 56:
                case 75:
                case 80:
                case 81:
                case 132:
                case 196:
                case 197:
                case 198:
                case 199:
                case 210:
                case 211:
                case 213:
                case 214:
                    // Shared prefix of the session bytes and the text in textTable[4][0]; the
                    // checks below append the part that belongs to each type.
                    out.write(this.sessionHeader);
                    this.writeText(out, this.textTable[4][0]);
                    if (type == 213) {
                        out.writeShort(this.code);
                    }
                    if (type == 198) {
                        out.writeInt(this.battleId);
                    }
                    if (type == 211) {
                        for (byte i = 0; i < 4; i++) {
                            out.writeByte(this.tilesetIds[i]);
                        }
                    }
                    if (type == 80) {
                        out.writeByte(this.heroInfo[2]);
                    }
                    if (type == 81) {
                        int count = 0;
                        for (byte i = 0; i < this.questTexts.length; i++) {
                            if (this.questTexts[i] != null) {
                                count++;
                            }
                        }
                        out.writeByte(count);
                        for (byte i = 0; i < count; i++) {
                            out.writeShort(this.questFlagIds[i]);
                            this.writeText(out, this.questTexts[i]);
                        }
                    }
                    if (type == 210) {
                        out.writeByte(this.heroInfo[1]);
                    }
                    if (type == -10) {
                        byte count = 0;
                        for (byte i = 0; i < 10; i++) {
                            if (this.textTable[2][i] != null) {
                                count++;
                            }
                        }
                        out.writeByte(count);
                        for (byte i = 0; i < count; i++) {
                            this.writeText(out, this.textTable[2][i]);
                        }
                    }
                    if (type == 75) {
                        // Scales the elapsed difference by 5/1000 with the multiply first, so a
                        // 4100 difference gives 20500 / 1000 = 20 after integer division.
                        out.writeInt((this.nextLevelExp - this.levelStartExp) * 5 / 1000);
                        out.writeShort(this.ageDays);
                    }
                    if (type == 54) {
                        this.writeText(out, this.extraChars);
                        out.writeInt(this.total);
                        out.writeByte(this.stallItemCount);
                        for (byte i = 0; i < this.stallItemCount; i++) {
                            // Trade rows are read at index 14, so each row needs at least 15
                            // entries, one more than an inventory row.
                            out.writeInt(this.shopList[i][0]);
                            out.writeInt(this.shopList[i][14]);
                        }
                        out.writeInt(this.stallPurchaseTotal);
                        // Both arrays are dropped after sending, so they must be filled again
                        // before the next type 54 send.
                        this.shopList = (short[][]) null;
                        this.goodsNames = (char[][]) null;
                    }
                    if (type == 51) {
                        // Counts rows whose column 11 is set; the loop below also needs column 0
                        // to be set before it sends a row.
                        int count = 0;
                        for (byte i = 0; i < this.bagSlots.length; i++) {
                            if (this.bagSlots[i][11] != 0) {
                                count++;
                            }
                        }
                        out.writeByte(count);
                        for (byte i = 0; i < this.bagSlots.length; i++) {
                            if (this.bagSlots[i][0] != 0 && this.bagSlots[i][11] != 0) {
                                for (byte j = 0; j < this.bagSlots[i].length; j++) {
                                    out.writeShort(this.bagSlots[i][j]);
                                }
                                this.writeText(out, this.textTable[1][i]);
                            }
                        }
                    }
                    if (type == 199) {
                        out.writeInt(this.battleId);
                        out.writeShort(this.battleRound);
                        // The outcome byte is 1 when fled, otherwise 0 with a target and 2 without
                        // one, so exactly one of these three writes runs.
                        if (this.onlineBattle) {
                            out.writeByte(1);
                        }
                        if (this.teamRole >= 0 && !this.onlineBattle) {
                            out.writeByte(0);
                        }
                        if (this.teamRole < 0 && !this.onlineBattle) {
                            out.writeByte(2);
                        }
                        out.writeByte(this.winningSide);
                        // Fleeing before any battle stats exist forces a result of 3.
                        if (this.onlineBattle && this.monsterTypes == null) {
                            this.attackFrame = 3;
                        }
                        out.writeByte(this.attackFrame);
                        if (!this.onlineBattle && this.winningSide == 0) {
                            if (this.teamRole >= 0) {
                                // Reward values come from columns 15, 17 and 16, in that order,
                                // each scaled by multiplier; with multiplier 2 and column 15 at
                                // 40, the first int is 80.
                                out.writeInt(this.monsterTypes[0][15] * this.battleMonsterCount);
                                out.writeInt(this.monsterTypes[0][17] * this.battleMonsterCount);
                                out.writeInt(this.monsterTypes[0][16] * this.battleMonsterCount);
                            }
                            if (this.teamRole >= 0) {
                                out.writeByte(0);
                            } else {
                                out.writeByte(this.dropCount);
                                for (byte i = 0; i < this.dropCount; i++) {
                                    out.writeShort(this.dropQueue[i]);
                                }
                                // The loot list is sent once; dropCount is reset for both outcomes
                                // right after.
                                this.dropQueue = null;
                            }
                            this.dropCount = 0;
                        }
                    }
                    if (type == 197) {
                        out.writeInt(this.battleId);
                        out.writeShort(this.battleRound);
                        // Counts occupied party slots 5 to 9, or stays 0 when fled so no party
                        // rows follow.
                        int count = 0;
                        if (!this.onlineBattle) {
                            for (byte i = 5; i < 10; i++) {
                                if (this.slotAppearances[i] != -2) {
                                    count++;
                                }
                            }
                        }
                        out.writeByte(count);
                        // Only the first combatant whose id equals ownBattleSlot is sent; if none
                        // matches, no row is written here at all.
                        for (byte i = 0; i < 10; i++) {
                            if (this.battleStats[i][0] == this.ownBattleSlot) {
                                this.writeShorts(out, this.battleStats[i], 12);
                                break;
                            }
                        }
                        if (!this.onlineBattle) {
                            for (byte i = 5; i < 10; i++) {
                                if (this.slotAppearances[i] != -2) {
                                    byte slot;
                                    // A slot with no combatant row yet has row i rebuilt and
                                    // loaded first; for example, slot 7 not found gives
                                    // battleStats[7] refreshed and then sent.
                                    if ((slot = this.findSlot(i)) == -1) {
                                        this.initUnit((short) i);
                                        this.chooseEnemyAction((short) i);
                                        slot = i;
                                    }
                                    this.writeShorts(out, this.battleStats[slot], 12);
                                }
                            }
                        }
                    }
                    if (type == 196) {
                        out.writeByte(this.battleMonsterCount);
                        // Writes multiplier copies of byte 2 after the count, so multiplier 3
                        // gives bytes 3, 2, 2, 2.
                        for (byte i = 0; i < this.battleMonsterCount; i++) {
                            out.writeByte(2);
                        }
                    }
                    break;
                case -6:
                case 218:
                    out.write(this.sessionHeader);
                    this.writeText(out, this.textTable[4][0]);
                    if (type == 218) {
                        out.writeByte(this.enemyCount);
                    }
                    // Each bit of the mask selects one block of state to send.
                    out.writeByte(this.syncMask);
                    if ((this.syncMask & 1) != 0) {
                        this.writePlayerState(out);
                    }
                    if ((this.syncMask & 2) != 0) {
                        this.writeSlotList(out, this.heroStats);
                    }
                    if ((this.syncMask & 4) != 0) {
                        this.writeSlotList(out, this.bagSlots);
                    }
                    if ((this.syncMask & 8) != 0) {
                        this.writeSlotList(out, this.skillSlots);
                    }
                    // The checksum always ends the packet, whichever blocks the mask selected.
                    out.writeInt(this.moneyDelta);
                    // Clearing the mask means the next sync sends only blocks marked after this
                    // one.
                    this.syncMask = 0;
                    break;
                case 1:
                case 2:
                case 101:
                    // Login is only sent while neither logged in nor connecting; otherwise the
                    // return below skips sending.
                    if (!this.modeFlag && !this.viewFlag) {
                        String[] login;
                        // A missing login name also ends the method without sending anything.
                        if ((login = this.loadProfile())[0] == null) {
                            return;
                        }
                        out.writeChars(login[0]);
                        // Pads each name with zero chars up to 10, so a name of up to 10 chars
                        // fills exactly 20 bytes; longer names are written in full, not cut.
                        for (int length = login[0].length(); length < 10; length++) {
                            out.writeChar(0);
                        }
                        out.writeChars(login[1]);
                        for (int length = login[1].length(); length < 10; length++) {
                            out.writeChar(0);
                        }
                        out.writeByte(1);
                        out.writeShort(164);
                        break;
                    }
                    return;
                case 16:
                    {
                        out.writeInt(-1);
                        out.writeInt(this.accountId);
                        String[] login = this.loadProfile();
                        out.writeChars(login[0]);
                        for (int length = login[0].length(); length < 10; length++) {
                            out.writeChar(0);
                        }
                        break;
                    }
                case 19:
                    out.write(this.sessionHeader);
                    // The shift divides the player's target position by 16, so x = 100 is sent as
                    // 6.
                    out.writeByte((byte) (this.actors[0][1] >> 4));
                    out.writeByte((byte) (this.actors[0][2] >> 4));
                    out.writeBoolean(Connection.panoramaOn);
                    break;
                case 20:
                case 50:
                case 106:
                case 128:
                case 129:
                case 130:
                    out.write(this.sessionHeader);
                    this.writeText(out, this.textTable[4][0]);
                    this.writeText(out, this.targetPlayerName);
                    break;
                case 24:
                    out.write(this.sessionHeader);
                    out.writeByte(this.faction);
                    out.writeByte(this.cursorY2);
                    // Sends bytes 3 and 4 of the exit at nearExitIndex, or two zeros when there are
                    // no mapExits or the index is past the end.
                    if (this.mapExits != null && this.nearExitIndex < this.mapExits.length) {
                        out.writeByte(this.mapExits[this.nearExitIndex][3]);
                        out.writeByte(this.mapExits[this.nearExitIndex][4]);
                        break;
                    }
                    out.writeByte(0);
                    out.writeByte(0);
                    break;
                case 212:
                    out.write(this.sessionHeader);
                    this.writeText(out, this.textTable[4][0]);
                    out.writeByte(this.titleIndex);
                    out.writeByte(this.slotIndex);
                    break;
                case 217:
                case 249:
                case 250:
                case 251:
                case 252:
                case 253:
                case 254:
                case 255:
                    out.write(this.sessionHeader);
                    if (type == 217) {
                        this.writeText(out, this.textTable[4][0]);
                    }
                    if (type == 254) {
                        this.writeText(out, this.textTable[4][0]);
                        this.writeText(out, this.targetPlayerName);
                    }
                    // The chat text comes from the shared input box; every type but 251 follows it
                    // with the channel.
                    this.writeText(out, MainProg.inputBox.text);
                    if (type != 251) {
                        out.writeByte(this.cursorIndex);
                    }
                    ((TextBox) MainProg.inputBox).setString("");
                    this.cursorIndex = 0;
                    this.cursorY2 = 0;
                    break;
                default:
                    break;
            }
            // Closing the stream flushes it before the buffer is copied out.
            out.close();
            byte[] bytes = buffer.toByteArray();
            this.connection.send(bytes);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Writes the 7 heroInfo bytes, 3 counter ints, the first 10 of the 17 player stats, then
     * testedFlagByte and testedFlagBits, and resets those last two so each value is sent only once.
     */
    private void writePlayerState(DataOutputStream out) {
        try {
            for (byte i = 0; i < this.heroInfo.length; i++) {
                out.writeByte(this.heroInfo[i]);
            }

            for (byte i = 0; i < this.counters.length; i++) {
                out.writeInt(this.counters[i]);
            }

            this.writeShorts(out, this.stats, 10);
            out.writeShort(this.testedFlagByte);
            out.writeByte(this.testedFlagBits);
            this.testedFlagByte = 0;
            this.testedFlagBits = 0;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Writes a count of rows whose column 0 is nonzero, then for each such row either 5 bytes
     * (skill columns 1 and 9 plus a zero short) or 3 bytes (columns 0 and the low byte of 10);
     * skill rows are recognised by reference to skillSlots, not by content.
     */
    private void writeSlotList(DataOutputStream out, short[][] slots) {
        try {
            byte count = 0;

            byte i;
            if (slots != null) {
                // For example, an inventory with only rows 0 and 3 used gives count 2 followed by
                // two 3-byte entries.
                for (i = 0; i < slots.length; i++) {
                    if (slots[i][0] != 0) {
                        count++;
                    }
                }
            }

            out.writeByte(count);

            for (i = 0; i < slots.length; i++) {
                if (slots[i][0] != 0) {
                    if (slots == this.skillSlots) {
                        out.writeShort(slots[i][1]);
                        out.writeByte(slots[i][9]);
                        out.writeShort(0);
                    } else {
                        out.writeShort(slots[i][0]);
                        out.writeByte((byte) slots[i][10]);
                    }
                }
            }
        } catch (Exception e) {
            return;
        }
    }

    // Steps the actor towards its target position and draws it if it lies on screen.
    private boolean moveActor(Graphics graphics, SpriteDrawer sprite, short[] actor, char[] label, byte animationFrame, byte speed, int animationSet, int appearance, byte stepX, byte stepY, int color) {
        // Direction code stays 0 when the actor is within 3 pixels of its target on both axes,
        // which selects the idle frame below.
        int move = 0;

        // Vertical step: code 3 when moving up and 2 when moving down; a horizontal step below
        // sets the code again, so it wins when both axes move.
        if (Math.abs(actor[4] - actor[2]) > 3) {
            if (actor[4] > actor[2]) {
                move = 3;
                // While checkBlocking is set, each step is tested with isBlockedAt and skipped if
                // blocked; otherwise the actor steps without any test.
                if (this.checkBlocking) {
                    if (!this.isBlockedAt(actor[3], actor[4] - speed)) {
                        actor[4] -= speed;
                    }
                } else {
                    actor[4] -= speed;
                }
            } else {
                move = 2;
                if (this.checkBlocking) {
                    if (!this.isBlockedAt(actor[3], actor[4] + speed) && this.checkBlocking) {
                        actor[4] += speed;
                    }
                } else {
                    actor[4] += speed;
                }
            }
        }

        if (Math.abs(actor[3] - actor[1]) > 3) {
            // Horizontal step: code 2 when moving left and 1 when moving right.
            if (actor[3] > actor[1]) {
                move = 2;
                if (this.checkBlocking) {
                    if (!this.isBlockedAt(actor[3] - speed, actor[4]) && this.checkBlocking) {
                        actor[3] -= speed;
                    }
                } else {
                    actor[3] -= speed;
                }
            } else {
                move = 1;
                if (this.checkBlocking) {
                    if (!this.isBlockedAt(actor[3] + speed, actor[4])) {
                        actor[3] += speed;
                    }
                } else {
                    actor[3] += speed;
                }
            }
        }

        // Draws only actors not hidden with -100 whose screen position lies strictly between -15
        // and 230 on both axes; anything else returns true without drawing.
        if (actor[0] != -100 && actor[3] - this.cameraOffset[0] > -15 && actor[3] - this.cameraOffset[0] < 230 && actor[4] - this.cameraOffset[1] > -15 && actor[4] - this.cameraOffset[1] < 230) {
            if (label != null) {
                // The label is centred on the actor's x and drawn 35 pixels above it.
                this.drawOutlinedText(graphics, label, actor[3] - this.cameraOffset[0], actor[4] - this.cameraOffset[1] - 35, color);
            }

            if (move == 0) {
                this.drawFrame(graphics, sprite, actor[3] - this.cameraOffset[0], actor[4] - this.cameraOffset[1], animationSet, appearance, 0, 0);
                return true;
            } else {
                // The moving case returns the result of the main drawFrame call; the extra copies
                // below do not change it.
                boolean drawn = this.drawFrame(graphics, sprite, actor[3] - this.cameraOffset[0], actor[4] - this.cameraOffset[1], animationSet, appearance, move, animationFrame);
                if (animationSet == 2) {
                    // With animationSet 2, column 5 gives how many copies trail the actor; actor[5]
                    // = 2 with stepX = -10 draws copies 10 and 20 pixels to the left.
                    for (int i = 1; i <= actor[5]; ++i) {
                        this.drawFrame(graphics, sprite, actor[3] - this.cameraOffset[0] + i * stepX, actor[4] - this.cameraOffset[1] + stepY * i, animationSet, appearance, move, animationFrame);
                    }
                }
                return drawn;
            }
        } else {
            return true;
        }
    }

    /**
     * Moves the player's target position by step for one key; the cursor keys or keypad digits 4,
     * 6, 2 and 8 (codes 52, 54, 50, 56) go left, right, up and down.
     */
    private void movePlayer(int key, byte step) {
        // Nothing moves while paused.
        if (this.paused) {
            return;
        }

        // Left and up also need the coordinate to be above 0; right and down only check
        // isBlockedAt.
        if ((key == -3 || key == 52) && this.actors[0][1] > 0 && !this.isBlockedAt(this.actors[0][1] - step, this.actors[0][2])) {
            this.actors[0][1] -= step;
        }

        if ((key == -4 || key == 54) && !this.isBlockedAt(this.actors[0][1] + step, this.actors[0][2])) {
            this.actors[0][1] += step;
        }

        if ((key == -1 || key == 50) && this.actors[0][2] > 0 && !this.isBlockedAt(this.actors[0][1], this.actors[0][2] - step)) {
            this.actors[0][2] -= step;
        }

        if ((key == -2 || key == 56) && !this.isBlockedAt(this.actors[0][1], this.actors[0][2] + step)) {
            this.actors[0][2] += step;
        }

    }

    // Splits the text into pages of 3 lines of 8 characters, padded with spaces.
    private static char[][][] loadTextPages(int charCount, DataInputStream data, char[] source) {
        try {
            char[][][] newChar;
            // Rounds the page count up: 30 chars gives 30 / 24 = 1, and since 24 is not 30, 2
            // pages are made, the second holding 6 chars and 18 spaces.
            if (charCount / 24 * 24 != charCount) {
                newChar = new char[charCount / 24 + 1][3][8];
            } else {
                newChar = new char[charCount / 24][3][8];
            }

            for (byte i = 0; i < newChar.length; ++i) {
                for (byte j = 0; j < 3; ++j) {
                    for (byte k = 0; k < 8; ++k) {
                        // Each cell starts as a space, so positions past charCount stay padded.
                        newChar[i][j][k] = ' ';
                        if (i * 24 + j * 8 + k < charCount) {
                            // Chars are read from the stream when no source array is given and
                            // copied from the source otherwise, both in row-major order across
                            // pages.
                            if (source == null) {
                                newChar[i][j][k] = data.readChar();
                            } else {
                                newChar[i][j][k] = source[i * 24 + j * 8 + k];
                            }
                        }
                    }
                }
            }

            return newChar;
        } catch (Exception e) {
            // Any failure, such as the stream ending early, returns null instead of a partial
            // grid; a charCount of 0 returns an empty array.
            return (char[][][]) null;
        }
    }

    /*
     * Draws the hero's item panels, stats screen and shop on a Java ME canvas, and keeps the
     * inventory, equipment and script state those screens read. drawItemPanel picks an item table
     * and a parallel name table from mode, draws the six 18x18 cells of the row at gridRow, then
     * draws the selected entry's name, price and affordability colours. addItem, applyItem, useItem
     * and removeItem change bagSlots, equipped and the money counters that the panel shows. Item
     * rows pack kind, subtype and equip slot into field 0 and a 32-bit price into fields 8 and 9
     * (12 and 13 in mode 21). runScript tests packed condition lists against the same state and
     * returns a stream at the first passing block, and refreshNearby lists the actors on screen.
     */


    /**
     * Draws one row of six item cells and the details of the entry under the cursor; the table
     * shown depends on mode (45 equipped, 18 troops, 19 shop, otherwise shopList or bagSlots),
     * and every name table is indexed like its item table.
     */
    private void drawItemPanel(Graphics graphics, SpriteDrawer spriteDrawer) {
        byte currentMode = this.mode;
        // Mode 12 moves the name text down 28 pixels to leave room for the two extra cells drawn
        // at y 57.
        int textOffset = currentMode == 12 ? 28 : 0;
        this.screenDrawer.drawItemPanelFrame(graphics, spriteDrawer, this.cursorIndex, currentMode);
        this.screenDrawer.drawNumber(graphics, this.gridRow, 38, 7, 0, 0);
        // Cell backgrounds sit 27 pixels apart from x 10, so slot 2 starts at x 64.
        for (int slot = 0; slot < 6; ++slot) {
            graphics.setColor(123, 100, 157);
            graphics.fillRect(10 + slot * 27, 25, 18, 18);
            graphics.setColor(0, 0, 0);
            graphics.drawRect(10 + slot * 27, 25, 18, 18);
        }
        short[][] list;
        char[][] characters;
        if (this.shopList != null) {
            list = this.shopList;
            characters = this.goodsNames;
        } else {
            list = this.bagSlots;
            characters = this.textTable[1];
        }
        if (mode == 45) {
            list = this.heroStats;
            characters = this.textTable[0];
        }
        if (mode == 18) {
            list = this.skillSlots;
            characters = this.skillNames;
        }
        if (mode == 19) {
            list = this.skillShopItems;
            characters = this.skillShopNames;
        }
        // The visible row starts at gridRow * 6; with gridRow 2 and column 3 the index is 15.
        for (byte column = 0; column < 6; ++column) {
            int index = this.gridRow * 6 + column;
            // Mode 18 skips the first five troop rows, so the same cell shows skillSlots[20] there.
            if (mode == 18) {
                index += 5;
            }
            if (mode == 12) {
                graphics.setColor(255, 255, 255);
                graphics.fillRect(10, 57, 18, 18);
                graphics.fillRect(64, 57, 18, 18);
                graphics.setColor(0);
                graphics.drawRect(10, 57, 18, 18);
                graphics.drawRect(64, 57, 18, 18);
                // itemIconSheet is a sprite sheet; clipping to an 18x18 cell and drawing the sheet
                // at a negative offset shows one cell of it, with anchor 20 placing its top-left
                // corner.
                if (this.upgradeMaterial != null) {
                    graphics.setClip(10, 57, 18, 18);
                    graphics.drawImage(this.itemIconSheet, -26, 3, 20);
                }
                if (this.upgradeTarget != null) {
                    graphics.setClip(64, 57, 18, 18);
                    // Same icon mapping as the cell loop below, applied to the first field of
                    // upgradeTarget.
                    switch (this.upgradeTarget[0] >> 10) {
                        case 0:
                        case 9:
                            graphics.drawImage(this.itemIconSheet, 28, 21, 20);
                            break;
                        case 1:
                        case 10:
                            graphics.drawImage(this.itemIconSheet, 46, 21, 20);
                            break;
                        case 2:
                        case 12:
                            graphics.drawImage(this.itemIconSheet, 28, 39, 20);
                            break;
                        case 3:
                        case 11:
                            graphics.drawImage(this.itemIconSheet, 64, 21, 20);
                            break;
                        case 17:
                        case 18:
                        case 19:
                            graphics.drawImage(this.itemIconSheet, 64, 39, 20);
                            break;
                        case 20:
                            graphics.drawImage(this.itemIconSheet, 46, 57, 20);
                            break;
                        case 21:
                            graphics.drawImage(this.itemIconSheet, 28, 57, 20);
                            break;
                        case 22:
                            graphics.drawImage(this.itemIconSheet, 64, 57, 20);
                            break;
                        default:
                            break;
                    }
                }
            }
            if (index < list.length) {
                // A zero id marks an empty slot, so no icon and no count are drawn for it.
                if (list[index][0] == 0) continue;
                if (mode != 19 && mode != 18) {
                    graphics.setClip(10 + column * 27, 25, 18, 18);
                    // Kinds 3 and up use the sheet row at y 54; a kind-3 item of subtype 1 uses
                    // column 0, other kind-3 items column 18, and higher kinds column 36.
                    if ((list[index][0] >> 13 & 7) >= 3) {
                        int offset = 36;
                        if ((list[index][0] >> 13 & 7) == 3) {
                            offset = (list[index][0] >> 10 & 7) == 1 ? 0 : 18;
                        }
                        graphics.drawImage(this.itemIconSheet, 10 + column * 27 - offset, -29, 20);
                    } else {
                        int x = 10 + column * 27;
                        // Shifting by 10 keeps kind and subtype together, so 9 to 12 are kind 1
                        // and 17 to 19 are kind 2; for example value 1 draws the sheet at x - 18,
                        // -11, showing the cell at column 18, row 36.
                        switch (list[index][0] >> 10) {
                            case 0:
                            case 9:
                                graphics.drawImage(this.itemIconSheet, x - 36, -11, 20);
                                break;
                            case 1:
                            case 10:
                                graphics.drawImage(this.itemIconSheet, x - 18, -11, 20);
                                break;
                            case 2:
                            case 12:
                                graphics.drawImage(this.itemIconSheet, x - 36, 7, 20);
                                break;
                            case 3:
                            case 11:
                                graphics.drawImage(this.itemIconSheet, x, -11, 20);
                                break;
                            case 17:
                            case 18:
                            case 19:
                                graphics.drawImage(this.itemIconSheet, x, 7, 20);
                                break;
                            case 20:
                                graphics.drawImage(this.itemIconSheet, x - 18, 25, 20);
                                break;
                            case 21:
                                graphics.drawImage(this.itemIconSheet, x - 36, 25, 20);
                                break;
                            case 22:
                                graphics.drawImage(this.itemIconSheet, x, 25, 20);
                                break;
                            default:
                                break;
                        }
                    }
                } else {
                    // Troop and shop entries are drawn as a frame picked by their kind instead of
                    // a sheet icon.
                    this.drawFrame(graphics, spriteDrawer, 10 + column * 27 + 1, 26, 3, 0, list[index][0] >> 13 & 7, 0);
                }
            }
            // Only rows wider than 11 fields carry a count, such as bagSlots rows; mode 21 shows
            // field 11 instead of field 10.
            if (index < list.length && list[index].length > 11) {
                short count = list[index][10];
                if (mode == 21) {
                    count = list[index][11];
                }
                if (count > 0) {
                    this.screenDrawer.drawNumber(graphics, count, 10 + column * 27 + 10, 38, 0, 0);
                }
            }
        }
        // The clip is reset to the full 176x220 screen before the detail text, which the cell
        // clips would otherwise cut off.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int selected = this.gridRow * 6 + this.cursorIndex;
        if (mode == 18) {
            selected = this.gridRow * 6 + this.cursorIndex + 5;
        }
        // Details are drawn only when the selected slot exists and is not empty; mode 18 adds the
        // same offset of 5 as the cells.
        if (selected < list.length && list[selected][0] != 0) {
            int kind = list[selected][0] >> 13 & 7;
            graphics.setColor(255, 255, 255);
            if (mode != 18 && mode != 19) {
                // Field 8 is the high half and the unsigned field 9 the low half, so fields 1 and
                // -31072 give 100000; outside mode 7 the price shown is a quarter, 25000.
                int price = (list[selected][8] << 16) + (list[selected][9] & 0xFFFF);
                if (mode != 7) {
                    price /= 4;
                }
                // Red marks an entry whose required value in field 7 is above heroInfo[2], or in
                // mode 6 one costing more than counters[1]; grey, set afterwards, wins when the
                // heroInfo[1] bit of field 6 is clear.
                if ((list[selected][0] >> 13 & 7) < 3) {
                    if (list[selected][7] > this.heroInfo[2] || mode == 6 && price * 4 > this.counters[1]) {
                        graphics.setColor(255, 0, 0);
                    }
                    if ((list[selected][6] >> this.heroInfo[1] & 1) == 0) {
                        graphics.setColor(180, 180, 180);
                    }
                }
                // The name is drawn in the chosen colour one pixel left and one pixel up, then in
                // black on top, giving a coloured outline.
                graphics.drawChars(characters[selected], 0, characters[selected].length, 5, 59 + textOffset, 20);
                graphics.drawChars(characters[selected], 0, characters[selected].length, 6, 58 + textOffset, 20);
                graphics.setColor(0);
                graphics.drawChars(characters[selected], 0, characters[selected].length, 6, 59 + textOffset, 20);
                if (kind < 3) {
                    this.drawItemDetails(graphics, list[selected], this.upgradeMaterial);
                }
                if (kind >= 3) {
                    if (kind == 3) {
                        // A kind-3 item's field 2 is stored at itemStatValues index 6 plus its
                        // subtype for drawItemDetails and drawItemStats in this call.
                        this.itemStatValues[(list[selected][0] >> 10 & 7) + 6] = list[selected][2];
                    }
                    // Returning here skips the price display, drawItemStats and the clearing of
                    // itemStatValues for this draw.
                    if (kind == 5 && this.upgradeTarget != null) {
                        this.drawItemDetails(graphics, this.upgradeTarget, list[selected]);
                        return;
                    }
                }
                // These modes show the money in counters[1]; mode 21 switches to the price in
                // fields 12 and 13.
                if (currentMode == 7 || currentMode == 21 || currentMode == 40 || currentMode == 9 || currentMode == 45) {
                    if (mode == 21) {
                        price = (list[selected][12] << 16) + (list[selected][13] & 0xFFFF);
                    }
                    this.screenDrawer.drawNumber(graphics, this.counters[1], 67, 169, 0, 1);
                    // The price floats while priceFloatFrames counts down: mode 9 draws it at 154 -
                    // priceFloatFrames * 3, so from 139 at 5 it sinks to 151 at 1, while modes 7
                    // and 21 draw the negated price rising from 154 to 142.
                    if (this.priceFloatFrames > 0) {
                        if (currentMode == 9) {
                            this.screenDrawer.drawNumber(graphics, price, 170, 154 - this.priceFloatFrames * 3, 1, 1);
                        } else if (currentMode == 7 || currentMode == 21) {
                            this.screenDrawer.drawNumber(graphics, -price, 170, 154 - (15 - this.priceFloatFrames * 3), 1, 1);
                        }
                        --this.priceFloatFrames;
                    }
                }
                if (currentMode == 7 || currentMode == 9 || currentMode == 21) {
                    this.screenDrawer.drawNumber(graphics, price, 90, 4, 0, 1);
                }
                // middleBandStyle is 1 when the price is more than counters[1], otherwise 2.
                if (currentMode == 7 || currentMode == 21) {
                    if (price > this.counters[1]) {
                        this.screenDrawer.middleBandStyle = 1;
                    } else {
                        this.screenDrawer.middleBandStyle = 2;
                    }
                }
            }
            if ((mode == 18 || mode == 19) && list[selected][0] != 0) {
                // The value is the high part of field 5 plus the low byte of field 8; in mode 18
                // the byte is multiplied by field 9, so 256, 10 and 3 give 2 + 30 = 32, and green
                // marks a total that would take stats[9] past stats[15].
                int value = (list[selected][5] >> 7) + (list[selected][8] & 0xFF);
                if (mode == 18) {
                    value = (list[selected][5] >> 7) + (list[selected][8] & 0xFF) * list[selected][9];
                    if (this.stats[9] + value > this.stats[15]) {
                        graphics.setColor(0, 255, 0);
                    }
                }
                int bonus = 0;
                if (mode == 19) {
                    // The last troop row with the same id in field 1 sets the bonus to five times
                    // its field 9.
                    for (int troop = 5; troop < this.skillSlots.length; ++troop) {
                        if (this.skillSlots[troop][1] == this.skillShopItems[selected][1]) {
                            bonus = this.skillSlots[troop][9] * 5;
                        }
                    }
                    // Red marks a shop entry when counters[2] is below skillPrice or heroInfo[2] is
                    // below the entry's high byte of field 1 plus the bonus.
                    if (this.counters[2] < this.skillPrice || this.heroInfo[2] < (this.skillShopItems[selected][1] >> 8 & 0xFF) + bonus) {
                        graphics.setColor(255, 0, 0);
                    }
                }
                // Here the outline is black and the current colour goes on top, the reverse of the
                // item path above.
                int color = graphics.getColor();
                graphics.setColor(0);
                graphics.drawChars(characters[selected], 0, characters[selected].length, 5, 59 + textOffset, 20);
                graphics.drawChars(characters[selected], 0, characters[selected].length, 6, 58 + textOffset, 20);
                graphics.setColor(color);
                graphics.drawChars(characters[selected], 0, characters[selected].length, 6, 59 + textOffset, 20);
                graphics.setColor(0);
                // The first three characters of labels[kind] label the entry, outlined in
                // black under white.
                graphics.drawChars(this.labels[kind], 0, 3, 5, 124, 20);
                graphics.drawChars(this.labels[kind], 0, 3, 6, 123, 20);
                graphics.setColor(255, 255, 255);
                graphics.drawChars(this.labels[kind], 0, 3, 6, 124, 20);
                int level = (list[selected][1] >> 8) + bonus;
                if (mode == 18) {
                    short amount = list[selected][9];
                    this.screenDrawer.drawNumber(graphics, amount, 115, 65, 0, 1);
                } else {
                    this.screenDrawer.drawNumber(graphics, level, 115, 65, 0, 1);
                }
                // In mode 19 the cost shown is skillPrice and not the value worked out from the
                // entry.
                if (mode == 19) {
                    value = this.skillPrice;
                }
                this.screenDrawer.drawNumber(graphics, value, 75, 87, 0, 1);
                this.screenDrawer.drawNumber(graphics, this.counters[2], 44, 170, 0, 1);
            }
            if (mode != 18 && mode != 19) {
                this.drawItemStats(graphics);
            }
            // Clearing itemStatValues keeps the values written above from lasting into the next
            // draw.
            for (int i = 0; i < this.itemStatValues.length; ++i) {
                this.itemStatValues[i] = 0;
            }
        }
    }

    /**
     * Shows the stats screen; the second number of each of the first two pairs is stats[14] or
     * stats[15] less stats[8] or stats[9], which consumables lower.
     */
    private void drawStats(Graphics graphics, SpriteDrawer spriteDrawer) {
        this.screenDrawer.drawModeScreen(graphics, 0);
        this.screenDrawer.drawNumber(graphics, this.stats[14], 96, 12, 1, 1);
        this.screenDrawer.drawNumber(graphics, this.stats[14] - this.stats[8], 107, 12, 0, 1);
        this.screenDrawer.drawNumber(graphics, this.stats[15], 96, 34, 1, 1);
        this.screenDrawer.drawNumber(graphics, this.stats[15] - this.stats[9], 107, 34, 0, 1);
        this.screenDrawer.drawNumber(graphics, this.heroInfo[2], 60, 56, 0, 1);
        for (byte row = 0; row < 4; ++row) {
            // Rows 10 to 13 are placed 22 pixels apart from y 78.
            this.screenDrawer.drawNumber(graphics, this.stats[row + 10], 60, 12 + (row + 3) * 22, 0, 1);
        }
        this.screenDrawer.drawNumber(graphics, this.counters[2], 60, 166, 0, 1);
    }

    /**
     * Reads the "shop" record (a short count, then per entry 10 shorts and a byte-counted char
     * name) into shopList and goodsNames, keeping entries whose field 0 shifted right by 13 equals
     * category; field 10 of each row stays zero.
     */
    private void loadItems(short category) {
        try {
            ByteArrayInputStream input = new ByteArrayInputStream(this.readRecord("shop", true));
            DataInputStream dataInputStream = new DataInputStream(input);
            short count = dataInputStream.readShort();
            this.goodsNames = new char[count][];
            this.shopList = new short[count][11];
            int filled = 0;
            for (byte entry = 0; entry < this.goodsNames.length; ++entry) {
                for (byte field = 0; field < 10; ++field) {
                    this.shopList[filled][field] = dataInputStream.readShort();
                }
                this.goodsNames[filled] = new char[dataInputStream.readByte()];
                for (byte ch = 0; ch < this.goodsNames[filled].length; ++ch) {
                    this.goodsNames[filled][ch] = dataInputStream.readChar();
                }
                // A non-matching entry is not kept because filled does not advance, so the next
                // entry overwrites it.
                if (this.shopList[filled][0] >> 13 == category) {
                    ++filled;
                }
                // Reading stops early when the slot at filled has an id equal to category itself.
                if (this.shopList[filled][0] == category) {
                    dataInputStream.close();
                    return;
                }
            }
            dataInputStream.close();
            // For categories 0 to 10, a non-matching slot left at filled is emptied with a zero
            // id, which drawItemPanel treats as blank.
            if (category >= 0 && category <= 10 && this.shopList[filled][0] >> 13 != category) {
                this.goodsNames[filled] = null;
                this.shopList[filled][0] = 0;
                return;
            }
            // Otherwise both arrays are cleared, so drawItemPanel falls back to bagSlots and
            // textTable[1].
            this.shopList = (short[][]) null;
            this.goodsNames = (char[][]) null;
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Puts an item into the first empty inventory row or onto a matching stack of kind 3 or higher,
     * with applyItem handling the count and payment; a full inventory sets activeLabel 6 and
     * returns false.
     */
    private boolean addItem(short[] item, char[] name, boolean pay) {
        for (int slot = 0; slot < this.bagSlots.length; ++slot) {
            // Because removeItem keeps empty rows at the end, any matching stack sits before the
            // first empty row and is found first.
            if (this.bagSlots[slot][0] == 0) {
                for (int field = 0; field < 11; ++field) {
                    this.bagSlots[slot][field] = item[field];
                }
                this.textTable[1][slot] = name;
                return this.applyItem(this.bagSlots[slot], item, pay);
            }
            // stackable kinds (3 and above) add to an existing entry
            if (this.bagSlots[slot][0] == item[0] && (item[0] >> 13 & 7) >= 3) {
                return this.applyItem(this.bagSlots[slot], item, pay);
            }
        }
        this.activeLabel = 6;
        return false;
    }

    /**
     * A stackable kind has its count raised, including a row just copied by addItem; going past
     * 100 sets it back to 100, sets activeLabel 6 and returns false without charging.
     */
    private boolean applyItem(short[] owned, short[] item, boolean pay) {
        if ((owned[0] >> 13 & 7) >= 3) {
            owned[10]++;
            if (owned[10] > 100) {
                owned[10] = 100;
                this.activeLabel = 6;
                return false;
            }
        }
        if (pay) {
            // The cost is built like drawItemPanel's price; mode 21 charges fields 12 and 13 and
            // also adds them to stallPurchaseTotal.
            int cost = (item[8] << 16) + (item[9] & 0xFFFF);
            if (mode == 21) {
                cost = (item[12] << 16) + (item[13] & 0xFFFF);
                this.stallPurchaseTotal += cost;
            }
            // The full cost comes off both counters[1] and moneyDelta.
            this.counters[1] -= cost;
            this.moneyDelta -= cost;
        }
        return true;
    }

    /**
     * Action 0 sells, 1 and 2 equip, 3 consumes; every path except a refused equip ends in
     * updateStats(0).
     */
    private void useItem(int slot, int action) {
        switch (action) {
            case 0: {
                // A sale refunds a quarter of the unsigned low half of the price, so a field 9 of
                // -31072 (34464) refunds 8616.
                this.counters[1] += (this.bagSlots[slot][9] & 0xFFFF) / 4;
                this.moneyDelta += (this.bagSlots[slot][9] & 0xFFFF) / 4;
                int kind = this.bagSlots[slot][0] >> 13 & 7;
                // Kinds 1 and 2 are always removed, kinds 3 and up lose one from the stack and are
                // removed at zero, and kind 0 stays.
                if (kind != 1 && kind != 2) {
                    if (kind >= 3 && --this.bagSlots[slot][10] <= 0) {
                        this.removeItem(slot);
                    }
                    break;
                }
                this.removeItem(slot);
                break;
            }
            case 1:
            case 2: {
                // Bits 7-9 less one give the equipped row, and values above 1 move down one more,
                // so bit values 2 and 3 both map to row 1.
                int equipSlot = ((this.bagSlots[slot][0] & 0x380) >> 7) - 1;
                // Equipping needs the field 7 requirement within heroInfo[2] and the heroInfo[1]
                // bit of field 6 set; otherwise activeLabel 9 is set and stats are not updated.
                if (this.bagSlots[slot][7] <= this.heroInfo[2] && (this.bagSlots[slot][6] >> this.heroInfo[1] & 1) != 0) {
                    if (equipSlot > 1) {
                        --equipSlot;
                    }
                    short[] swap = new short[11];
                    // An occupied slot swaps rows and names with the inventory entry, so the old
                    // item takes the new one's place.
                    if (this.heroStats[equipSlot][0] > 0) {
                        for (int field = 0; field < 11; ++field) {
                            swap[field] = this.heroStats[equipSlot][field];
                            this.heroStats[equipSlot][field] = this.bagSlots[slot][field];
                            this.bagSlots[slot][field] = swap[field];
                        }
                        char[] name = this.textTable[0][equipSlot];
                        this.textTable[0][equipSlot] = this.textTable[1][slot];
                        this.textTable[1][slot] = name;
                    }
                    // An empty slot takes a copy of the row and name, and the inventory row is
                    // then closed up.
                    if (this.heroStats[equipSlot][0] == 0) {
                        for (int field = 0; field < 11; ++field) {
                            this.heroStats[equipSlot][field] = this.bagSlots[slot][field];
                        }
                        this.textTable[0][equipSlot] = this.textTable[1][slot];
                        this.removeItem(slot);
                    }
                    break;
                }
                this.activeLabel = 9;
                return;
            }
            case 3:
                // Only kind-3 items with a positive count are consumed; subtype 1 lowers stats[8]
                // and subtype 2 stats[9] by field 2.
                if (this.bagSlots[slot][10] > 0 && (this.bagSlots[slot][0] >> 13 & 7) == 3) {
                    switch (this.bagSlots[slot][0] >> 10 & 7) {
                        case 1:
                            // With battleMode set, the stat is left as it is but the item is
                            // still used up.
                            if (!this.battleMode) {
                                this.stats[8] -= this.bagSlots[slot][2];
                                if (this.stats[8] < 0) {
                                    this.stats[8] = 0;
                                }
                            }
                            if (--this.bagSlots[slot][10] <= 0) {
                                this.removeItem(slot);
                            }
                            break;
                        case 2:
                            if (!this.battleMode) {
                                this.stats[9] -= this.bagSlots[slot][2];
                                if (this.stats[9] < 0) {
                                    this.stats[9] = 0;
                                }
                            }
                            if (--this.bagSlots[slot][10] <= 0) {
                                this.removeItem(slot);
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }
        this.updateStats(0);
    }

    /**
     * Shifts every later row and name up one place and clears the last row, keeping occupied rows
     * first.
     */
    private void removeItem(int slot) {
        for (int row = slot; row < this.bagSlots.length - 1; ++row) {
            for (int field = 0; field < this.bagSlots[row].length; ++field) {
                this.bagSlots[row][field] = this.bagSlots[row + 1][field];
            }
            this.textTable[1][row] = this.textTable[1][row + 1];
        }
        for (int field = 0; field < this.bagSlots[0].length; ++field) {
            this.bagSlots[this.bagSlots.length - 1][field] = 0;
        }
        this.textTable[1][this.bagSlots.length - 1] = null;
    }

    /**
     * Unless stallOpen or trainingActive is set, rebuilds nearbyActors and the matching names in
     * textTable[14] from actors 1 to 99 whose screen position, world position minus cameraOffset,
     * lies strictly inside 176x220.
     */
    private void refreshNearby() {
        if (!this.stallOpen && !this.trainingActive) {
            // Unused entries keep -100, the same marker actors uses for an empty row.
            this.nearbyActors = new short[24];
            this.textTable[14] = new char[24][];
            for (byte i = 0; i < this.nearbyActors.length; ++i) {
                this.nearbyActors[i] = -100;
            }
            this.nearbyCount = 0;
            // collect the actors that lie inside the 176x220 screen
            for (short actor = 1; actor < 100; ++actor) {
                if (this.actors[actor][0] != -100 && this.actors[actor][3] - this.cameraOffset[0] > 0
                        && this.actors[actor][3] - this.cameraOffset[0] < screenWidth && this.actors[actor][4] - this.cameraOffset[1] > 0
                        && this.actors[actor][4] - this.cameraOffset[1] < screenHeight) {
                    this.nearbyActors[this.nearbyCount] = actor;
                    this.textTable[14][this.nearbyCount] = this.textTable[4][actor];
                    ++this.nearbyCount;
                }
            }
            // With no actor on screen both lists are set to null and activeLabel 3 is set.
            if (this.nearbyCount == 0) {
                this.textTable[14] = (char[][]) null;
                this.nearbyActors = null;
                this.activeLabel = 3;
            }
        }
    }

    /**
     * Walks the script's condition blocks and returns the stream positioned after the first
     * passing block's header, or null when none passes or reading fails.
     */
    private DataInputStream runScript(byte[] script) {
        try {
            DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(script));
            // A leading short and byte, and later each block's leading short, are read only to
            // move past them.
            dataInputStream.readShort();
            dataInputStream.readByte();
            byte blockCount = dataInputStream.readByte();
            int block = 0;
            while (block < blockCount) {
                dataInputStream.readShort();
                boolean passed = false;
                while (true) {
                    boolean test = false;
                    // each condition is preceded by how it joins the previous result; -1 ends the list
                    byte joiner = dataInputStream.readByte();
                    if (joiner == -1) {
                        if (!passed) {
                            // A failing block's body length is read and skipped so the next block
                            // starts in step.
                            dataInputStream.skip(dataInputStream.readShort());
                            ++block;
                            break;
                        }
                        dataInputStream.readShort();
                        // A negative frame count sets eventsAfterDialog and is made positive, so -2
                        // loads two frame groups.
                        byte frameCount = dataInputStream.readByte();
                        if (frameCount < 0) {
                            this.eventsAfterDialog = true;
                            frameCount *= -1;
                        }
                        if (frameCount > 0) {
                            this.scriptDialogs = new char[frameCount][][][];
                            // More than three frames means the last one is replaced by a
                            // byte-counted char string in extraChars.
                            if (frameCount > 3) {
                                for (byte frame = 0; frame < frameCount - 1; ++frame) {
                                    this.scriptDialogs[frame] = this.loadTextPages(dataInputStream.readByte() & 0xFF, dataInputStream, null);
                                }
                                this.extraChars = new char[dataInputStream.readByte() & 0xFF];
                                for (int i = 0; i < this.extraChars.length; ++i) {
                                    this.extraChars[i] = dataInputStream.readChar();
                                }
                            } else {
                                for (byte frame = 0; frame < frameCount; ++frame) {
                                    this.scriptDialogs[frame] = this.loadTextPages(dataInputStream.readByte() & 0xFF, dataInputStream, null);
                                }
                            }
                        }
                        // While eventsAfterDialog is set, a track byte follows a skipped short and
                        // eventResumeStep restarts at 0.
                        if (this.eventsAfterDialog) {
                            dataInputStream.readShort();
                            this.eventCount = dataInputStream.readByte();
                            this.eventResumeStep = 0;
                        }
                        return dataInputStream;
                    }
                    byte condition = dataInputStream.readByte();
                    switch (condition & 0x7F) {
                        case 0:
                        case 1:
                        case 2:
                            // Codes 0 to 2 read a flag and pass when its 2-bit state in
                            // scriptFlags equals the code.
                            test = this.readFlagState(dataInputStream.readShort()) == (condition & 0x7F);
                            break;
                        case 4: {
                            short itemId = dataInputStream.readShort();
                            byte amount = dataInputStream.readByte();
                            test = false;
                            // The item must be in the inventory with at least the stack amount;
                            // kinds below 3 pass with any count.
                            for (int slot = 0; slot < 30; ++slot) {
                                if (itemId == this.bagSlots[slot][0]
                                        && (this.bagSlots[slot][10] >= amount || (this.bagSlots[slot][0] >> 13 & 7) < 3)) {
                                    test = true;
                                    break;
                                }
                            }
                            break;
                        }
                        case 8:
                            test = this.counters[1] >= dataInputStream.readInt();
                            break;
                        case 16:
                            test = dataInputStream.readByte() <= this.heroInfo[2];
                            break;
                        case 32:
                            test = dataInputStream.readByte() == this.heroInfo[1];
                            break;
                        case 65:
                            test = dataInputStream.readInt() < this.agility;
                            break;
                        case 66:
                            test = dataInputStream.readInt() < this.stats[5];
                            break;
                        case 67:
                            test = dataInputStream.readInt() > this.agility - this.stats[5];
                            break;
                        case 68:
                            test = dataInputStream.readByte() == this.slotIndex;
                            break;
                        default:
                            break;
                    }
                    // The high bit of the condition byte negates its test.
                    if ((condition & 0x80) != 0) {
                        test = !test;
                    }
                    // passed starts false, so joiner 0 (and) alone can never make it true; joiners
                    // 1 then 0 give A and then A && B, and any other joiner drops the test.
                    switch (joiner) {
                        case 0:
                            passed = test && passed;
                            continue;
                        case 1:
                            passed = test || passed;
                            continue;
                        default:
                            continue;
                    }
                }
            }
            dataInputStream.close();
        } catch (Exception exception) {
        }
        return null;
    }

    /**
     * Bits 2 and up of the flag pick a byte of scriptFlags (its index kept in lastFlagByteIndex),
     * and the low two bits pick the 2-bit field in it; flag 22 reads bits 4-5 of byte 5.
     */
    private int readFlagState(short flag) {
        this.lastFlagByteIndex = (short) (flag >> 2 & 0x3FFF);
        return this.scriptFlags[flag >> 2 & 0x3FFF] >> ((flag & 3) << 1) & 3;
    }

    /**
     * Draws the text in black one pixel left and one pixel up, then in the given colour; anchor 33
     * centres it horizontally with y at its bottom.
     */
    private static void drawOutlinedText(Graphics graphics, char[] text, int x, int y, int color) {
        graphics.setColor(0);
        graphics.drawChars(text, 0, text.length, x - 1, y, 33);
        graphics.drawChars(text, 0, text.length, x, y - 1, 33);
        graphics.setColor(color);
        graphics.drawChars(text, 0, text.length, x, y, 33);
    }

    /**
     * Runs garbage collection first, then reloads sprite set "h" for -1 and 0 or "s" for 1,
     * ignoring any exception.
     */
    private void releaseImages(int set) {
        try {
            System.gc();
            switch (set) {
                case -1:
                case 0:
                    this.loadSpriteSets("h");
                    break;
                case 1:
                    this.loadSpriteSets("s");
                    break;
                case 3:
                    for (int i = 240; i > 100 && this.tileImageSets[i] != null; --i) {
                        this.tileImageSets[i] = null;
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception exception) {
            return;
        }
    }

    /*
     * Holds the state of a tile-based game screen and draws it with MIDP graphics: a 64x64 tile map
     * with two layers, a one-bit-per-tile collision grid, a camera clamped to the map, and
     * animations built from compact command arrays. Tile and part images are rebuilt in memory as
     * PNG files from packed resources that share one header, palette and transparency chunk, so
     * each image stores only its size, CRC and pixel data. loadSpriteSets fills the table that
     * drawFrame indexes, and drawTileBatch then walks one frame's bytes, drawing images, sprites
     * through drawPointImage, or shapes. updateAnimations advances up to ten timed sequences per
     * call, loading step lists into 36 channels and stepping each once. prepareBattle and endBattle
     * must be called in pairs, since the second restores what the first saved.
     */


    // Rebuilds PNG images from a packed strip: shared header and palette, per-image size and data.
    private void loadTileImages(String name, int firstIndex, byte[] data, boolean fromResource, int set) throws IOException
    {
        try
        {
            InputStream stream = null;

            // An in-memory strip is used before the resource; with neither, stream stays null, the
            // first read throws, and the outer catch returns with nothing loaded.
            if (data != null)
            {
                stream = new ByteArrayInputStream(data);
            }
            else if (fromResource)
            {
                stream = this.getClass().getResourceAsStream(new StringBuffer().append("/").append(name).toString());
            }

            // The first byte is the image count; the next is the palette entry count, which sizes
            // the PLTE chunk (12 bytes of length, type and CRC plus 3 per entry) and the tRNS
            // chunk (12 plus one byte per entry).
            int count = stream.read();
            byte[] trailer = new byte[12];
            byte[] png = new byte[2048];
            DataInputStream input;
            int paletteSize = (input = new DataInputStream(stream)).read() & 0xff;
            byte[] transparency = new byte[12 + paletteSize];
            int headerExtra = paletteSize * 3 + 12;
            // The shared part: a 12-byte IEND trailer, then the 8-byte PNG signature with the
            // 25-byte IHDR chunk and the PLTE chunk, then the tRNS chunk kept aside.
            input.read(trailer);
            input.read(png, 0, 33 + headerExtra);
            input.read(transparency);

            try
            {
                for (int i = 0; i < count; i++)
                {
                    try
                    {
                        // Only the low bytes of the IHDR width and height are patched, so every
                        // image in a strip is under 256 pixels each way; bytes 29 to 32 are the
                        // IHDR CRC for those sizes.
                        png[19] = (byte) input.read();
                        png[23] = (byte) input.read();

                        for (int j = 0; j < 4; j++)
                        {
                            png[29 + j] = (byte) input.read();
                        }

                        short dataLength;
                        int extra;

                        if ((dataLength = input.readShort()) > 0)
                        {
                            extra = 0;
                        }
                        else
                        {
                            // high bit set: the image carries the transparency chunk
                            extra = transparency.length;
                            // tRNS goes straight after PLTE, which shifts the IDAT chunk along by
                            // extra bytes.
                            System.arraycopy(transparency, 0, png, 33 + headerExtra, extra);
                            // Example: a stored 0x8123 leaves 0x0123, that is 291 data bytes.
                            dataLength &= 0x7fff;
                        }

                        // IDAT chunk header
                        png[33 + headerExtra + extra] = 0;
                        png[34 + headerExtra + extra] = 0;
                        png[35 + headerExtra + extra] = (byte) (dataLength >> 8);
                        png[36 + headerExtra + extra] = (byte) (dataLength & 0xff);
                        png[37 + headerExtra + extra] = 73;
                        png[38 + headerExtra + extra] = 68;
                        png[39 + headerExtra + extra] = 65;
                        png[40 + headerExtra + extra] = 84;
                        // Reads the compressed data plus its 4-byte CRC, then appends IEND; the
                        // image is 57 + headerExtra + extra + dataLength bytes and must fit the
                        // 2048-byte buffer, or the copy throws and this image is skipped.
                        input.read(png, 41 + headerExtra + extra, dataLength + 4);
                        System.arraycopy(trailer, 0, png, 45 + headerExtra + dataLength + extra, 12);
                        int index;

                        // Resource strips fill upward from firstIndex; in-memory strips fill
                        // downward from it.
                        if (fromResource)
                        {
                            index = firstIndex + i;
                        }
                        else
                        {
                            index = firstIndex - i;
                        }

                        tileImageSets[set][index] = Image.createImage(png, 0, 57 + headerExtra + extra + dataLength);
                    }
                    catch (Exception ex)
                    {
                        // A failed image is logged and the loop goes on with the next record.
                        ex.printStackTrace();
                    }
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

            input.close();
            stream.close();
            return;
        }
        catch (Exception ex)
        {
            return;
        }
    }

    /**
     * Loads /wp0.png to /wp63.png into iconImages with their sizes; a missing or bad file leaves
     * that slot null and its sizes unchanged. Sizes are kept as bytes, so only sizes below 128
     * read back positive.
     */
    private void loadPointImages()
    {
        for (int i = 0; i < 64; i++)
        {
            try
            {
                iconImages[i] = Image.createImage(new StringBuffer().append("/wp").append(i).append(".png").toString());
                iconWidths[i] = (byte) iconImages[i].getWidth();
                iconHeights[i] = (byte) iconImages[i].getHeight();
            }
            catch (Exception ex)
            {
            }
        }
    }

    /**
     * Draws one sprite so that its offset point lands on (x, y), after turning it by rot degrees
     * and mirroring by bits 0x2000 (horizontal) and 0x4000 (vertical) of mirror; the low six bits
     * of appearance choose it and 0 draws nothing.
     */
    private void drawPointImage(Graphics g, int x, int y, int appearance, int rot, int mirror)
    {
        int itemID;

        if ((itemID = appearance & 63) == 0)
        {
            return;
        }

        // After the mask with 63, masking with 240 leaves 0, 16, 32 or 48 as the slot.
        int page = itemID & 240;

        if (iconImages[page] == null)
        {
            return;
        }

        short width = (short) iconWidths[page];
        short height = (short) iconHeights[page];
        short offx = (short) iconOffsetX[page];
        short offy = (short) iconOffsetY[page];
        short tmp = offx;

        // Rotation moves the offset point with the image and swaps width and height for quarter
        // turns. Example: a 10x6 sprite with offset (2, 1) turned 90 gets offset (1, 8) and size
        // 6x10.
        switch (rot)
        {
            case 90:
                offx = offy;
                offy = (short) (width - tmp);
                tmp = width;
                width = height;
                height = tmp;
                break;

            case 180:
                offx = (short) (iconWidths[page] - offx);
                offy = (short) (iconHeights[page] - offy);
                break;

            case 270:
                offx = (short) (iconHeights[page] - offy);
                offy = tmp;
                tmp = width;
                width = height;
                height = tmp;
                break;
        }

        // Mirroring reflects the offset inside the box as it is after rotation.
        if ((mirror & 0x2000) != 0)
        {
            offx = (short) (width - offx);
        }

        if ((mirror & 0x4000) != 0)
        {
            offy = (short) (height - offy);
        }

        if (iconImages[page] != null)
        {
            // The plain case skips the transform and draws the image directly.
            if (mirror == 0 && rot == 0)
            {
                g.drawImage(iconImages[page], x - offx, y - offy, 0);
                return;
            }

            g.drawRegion(iconImages[page], 0, 0, iconImages[page].getWidth(), iconImages[page].getHeight(), toTransform(rot, mirror), x - offx, y - offy, 0);
        }
    }

    /**
     * Draws frame playFrame of entry animationId in set animationSet with its origin at (x, y), and
     * returns true when playFrame is the last frame or beyond, or negative, so the caller can end
     * or loop the animation.
     */
    private boolean drawFrame(Graphics g, SpriteDrawer spriteDrawer, int x, int y, int animationSet, int appearance, int animationId, int playFrame)
    {
        // Entry 3 of set 2 is always drawn as entry 2.
        if (animationSet == 2 && animationId == 3)
        {
            animationId = 2;
        }

        // A missing entry falls back to entry 0, which must be loaded or the next line throws.
        if (animationSets[animationSet][animationId] == null)
        {
            animationId = 0;
        }

        boolean lastFrame = playFrame >= animationSets[animationSet][animationId].length - 1 || playFrame < 0;
        // Only the first anchor is reset to the origin, so commands in anchor mode 1 are placed
        // relative to it.
        originX = (short) x;
        originY = (short) y;
        drawTileBatch(g, spriteDrawer, animationSets[animationSet][animationId][playFrame], 0, x, y, true, appearance);
        return lastFrame;
    }

    /**
     * Interprets a command array from pos: a count byte, then that many commands. Opcodes up to
     * 250 draw an image or sprite; 251 to 255 set a colour and draw shapes. With forward false
     * every x is mirrored about viewWidth so the frame faces the other way. Any exception, such as
     * a short array, is logged and ends this frame where it stopped.
     */
    private void drawTileBatch(Graphics g, SpriteDrawer spriteDrawer, byte[] commands, int pos, int absX, int absY, boolean forward, int appearance)
    {
        int x;
        int y;
        int x2 = 0;
        int y2 = 0;
        byte cachedRedGreen = 0;
        byte cachedBlue = 0;
        // Bits 9 and 10 of appearance choose the tileImageSets set.
        int imageSet = appearance >> 9 & 3;

        try
        {
            // Mirroring the anchors first keeps anchor-relative commands in line with the mirrored
            // absolute ones.
            if (!forward)
            {
                originX = (short) (viewWidth - originX);
                targetX = (short) (viewWidth - targetX);
            }

            int vertNum = commands[pos++];

            for (int tileVar = 0; tileVar < vertNum; tileVar++)
            {
                int opcode = commands[pos++] & 255;

                if (opcode <= 250)
                {
                    // Image commands take four bytes: opcode, flags, x, y. Flag bits 0-1 pick the
                    // origin (absolute, first anchor, second anchor; 3 adds nothing), bits 2-3
                    // count quarter turns and bits 4-5 are mirror bits.
                    byte flags = commands[pos++];
                    x = commands[pos++];
                    y = commands[pos++];

                    switch (flags & 3)
                    {
                        case 0:
                            x += absX;
                            y += absY;
                            break;

                        case 1:
                            x += originX;
                            y += originY;
                            break;

                        case 2:
                            x += targetX;
                            y += targetY;
                            break;
                    }

                    // Example: flags 0x0D is anchor mode 1 with three quarter turns, so rot is
                    // 270.
                    int rot = (flags >> 2 & 3) * 90;

                    if (!forward)
                    {
                        // Toggling bit 4 flips the horizontal mirror so the image itself faces the
                        // new way.
                        flags ^= 16;

                        if (opcode == 250)
                        {
                            x = viewWidth - x;
                        }
                        else if (opcode <= 240)
                        {
                            // A quarter-turned image is as wide as its stored height, so that is
                            // subtracted. Example: viewWidth 176, x 20, width 30 gives x 126, so
                            // the image spans 126 to 156, the mirror of 20 to 50.
                            if (rot == 90 || rot == 270)
                            {
                                x = viewWidth - x - tileHeights[imageSet][opcode];
                            }
                            else
                            {
                                x = viewWidth - x - tileWidths[imageSet][opcode];
                            }
                        }
                    }

                    // Opcodes 241 to 250 draw a sprite through drawPointImage, with bits 4-5 moved
                    // up to 0x2000 and 0x4000 as drawPointImage reads them; appearance supplies the
                    // sprite number.
                    if (opcode > 240)
                    {
                        drawPointImage(g, x, y, appearance, rot, (flags & 48) << 9);
                    }
                    else
                    {
                        // Images above 96 are taken from set 0.
                        if (opcode > 96)
                        {
                            imageSet = 0;
                        }

                        // Any rotation, mirror or higher flag bit goes through animRef with a
                        // transform; otherwise the image is drawn directly.
                        if ((flags & 252) != 0)
                        {
                            spriteDrawer.drawTransformed(tileImageSets[imageSet][opcode], x, y, 0, toTransform(rot, (flags & 48) << 9));
                        }
                        else
                        {
                            g.drawImage(tileImageSets[imageSet][opcode], x, y, 0);
                        }
                    }
                }
                else
                {
                    // Shape commands: the first byte packs red and green as nibbles, the second
                    // gives blue in its top three bits. Example: 0x3A gives red 51 and green 170,
                    // and top bits 101 give blue 180.
                    byte r = commands[pos++];
                    byte blueByte = commands[pos];

                    // The last colour is cached so setColor runs only when it changes.
                    if (cachedRedGreen != r || cachedBlue != blueByte)
                    {
                        cachedRedGreen = r;
                        cachedBlue = blueByte;
                        g.setColor((cachedRedGreen >> 4 & 15) * 17, (cachedRedGreen & 15) * 17, (cachedBlue >> 5 & 7) * 36);
                    }

                    // pos was not moved past the blue byte, so the same byte is read again: bit 4
                    // is the fill flag, bits 2-3 the origin of the first point and bits 0-1 the
                    // origin of the second.
                    byte flags = (byte) ((r = commands[pos++]) >> 4 & 1);
                    x = commands[pos++];
                    y = commands[pos++];

                    switch (r & 12)
                    {
                        case 0:
                            x += absX;
                            y += absY;
                            break;

                        case 4:
                            x += originX;
                            y += originY;
                            break;

                        case 8:
                            x += targetX;
                            y += targetY;
                            break;
                    }

                    // Rectangles and lines carry a second point.
                    if (opcode == 254 || opcode == 255)
                    {
                        x2 = commands[pos++];
                        y2 = commands[pos++];

                        switch (r & 3)
                        {
                            case 0:
                                x2 += absX;
                                y2 += absY;
                                break;

                            case 1:
                                x2 += originX;
                                y2 += originY;
                                break;

                            case 2:
                                x2 += targetX;
                                y2 += targetY;
                                break;
                        }

                        // In reverse the x ends swap so the left end stays first for rectangles;
                        // for lines the y values swap too, so each end keeps its own y.
                        if (!forward)
                        {
                            int t = x2;
                            x2 = viewWidth - x;
                            x = viewWidth - t;

                            if (opcode == 255)
                            {
                                t = y;
                                y = y2;
                                y2 = t;
                            }
                        }
                    }
                    else if (!forward)
                    {
                        x = viewWidth - x;
                    }

                    // Opcode 251 only sets the colour and uses up its position bytes.
                    switch (opcode)
                    {
                        case 252:
                            int w = commands[pos++];
                            int h = commands[pos++];
                            // Angles are stored halved in one unsigned byte, reaching up to 510
                            // degrees. Example: a stored 45 gives 90.
                            int fromAngle = (commands[pos++] & 255) << 1;
                            int toAngle = (commands[pos++] & 255) << 1;

                            if (!forward)
                            {
                                fromAngle = 180 - fromAngle;
                                toAngle = 180 - toAngle;
                            }

                            if (flags == 0)
                            {
                                // The box reaches one pixel past the radii on each side. Example:
                                // w 5 at x 40 gives a box from 34, 12 wide.
                                g.drawArc(x - w - 1, y - h - 1, (w << 1) + 2, (h << 1) + 2, fromAngle, toAngle);
                                break;
                            }

                            g.fillArc(x - w - 1, y - h - 1, (w << 1) + 2, (h << 1) + 2, fromAngle, toAngle);
                            break;

                        case 253:
                            int w2 = commands[pos++];
                            int h2 = commands[pos++];

                            if (flags == 0)
                            {
                                g.drawArc(x - w2 - 1, y - h2 - 1, (w2 << 1) + 2, (h2 << 1) + 2, 0, 360);
                                break;
                            }

                            g.fillArc(x - w2 - 1, y - h2 - 1, (w2 << 1) + 2, (h2 << 1) + 2, 0, 360);
                            break;

                        case 254:
                            if (flags == 0)
                            {
                                // Width and height come from the two points; MIDP draws nothing
                                // when either is negative, so the second point must lie below and
                                // right of the first.
                                g.drawRect(x, y, x2 - x, y2 - y);
                                break;
                            }

                            g.fillRect(x, y, x2 - x, y2 - y);
                            break;

                        case 255:
                            g.drawLine(x, y, x2, y2);
                            break;
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Advances every sequence slot once and steps every active channel once. Returns -1 when no
     * channel holds a chunk, otherwise the tone paired with the active sequence's frame count, or
     * 0 if no key matched.
     */
    private int updateAnimations(Graphics g, SpriteDrawer spriteDrawer)
    {
        byte tone = 0;

        for (int i = 0; i < 10; i++)
        {
            if (sequenceData[i] != null)
            {
                // A pair whose key equals the active sequence's frame counter gives the tone, and
                // later matches in any slot override earlier ones.
                for (int j = 0; j < sequenceData[i][0]; j++)
                {
                    if (sequenceData[i][1 + j * 2] == sequenceFrame[nextSequenceSlot])
                    {
                        tone = sequenceData[i][1 + j * 2 + 1];
                    }
                }

                // sequenceEventsLeft counts events still to fire; the event at the sequenceCursor
                // fires when its first byte equals the slot's frame counter, so at most one event
                // fires per slot per call.
                if (sequenceEventsLeft[i] > 0)
                {
                    if ((sequenceData[i][sequenceCursor[i]] & 255) == sequenceFrame[i])
                    {
                        sequenceEventsLeft[i]--;
                        // The event's second byte is the note, its third a channel code.
                        int currentNote = sequenceData[i][sequenceCursor[i] + 1] & 255;
                        int chanIndex;

                        // Non-negative codes count from the slot's sequenceChannelBase, two
                        // channels apart; negative ones are absolute. Example: code 2 with base 5
                        // gives channel 7, and code -3 gives channel 2.
                        if ((chanIndex = sequenceData[i][sequenceCursor[i] + 2]) >= 0)
                        {
                            chanIndex = sequenceChannelBase[i] + (chanIndex - 1) * 2;
                        }
                        else
                        {
                            chanIndex = -1 * chanIndex - 1;
                        }

                        channelStartAnchor[chanIndex] = sequenceStartAnchor[i];
                        channelEndAnchor[chanIndex] = sequenceEndAnchor[i];
                        channelDrawType[chanIndex] = sequenceDrawType[i];

                        // Notes below 5 load a whole chunk from a cl resource.
                        if (currentNote < 5)
                        {
                            channelData[chanIndex] = readRecord(new StringBuffer().append("cl").append(currentNote).toString(), true);
                        }
                        else
                        {
                            // While sequenceNotesRaised is set for the slot, notes below 64 move up
                            // by 64.
                            if (currentNote < 64 && sequenceNotesRaised[i])
                            {
                                currentNote += 64;
                            }

                            byte[] effectChunk = null;

                            try
                            {
                                int archiveBase;

                                // The archive is chosen by note range, with bases 6, 70 and 128,
                                // and the note's entry is found relative to that base.
                                if (currentNote < 70)
                                {
                                    archiveBase = 6;
                                }
                                else if (currentNote < 128)
                                {
                                    archiveBase = 70;
                                }
                                else
                                {
                                    archiveBase = 128;
                                }

                                // each .cai archive starts with a table of 16-bit entry offsets
                                InputStream archiveStream = this.getClass().getResourceAsStream(new StringBuffer().append("/").append(archiveBase).append(".cai").toString());
                                // Skips to the note's two-byte entry, reads it low byte first,
                                // then skips that many bytes further from there.
                                archiveStream.skip(currentNote - archiveBase << 1);

                                int offsetLow = archiveStream.read() & 255;
                                archiveStream.skip(offsetLow | archiveStream.read() << 8);

                                byte stepCount = (byte) archiveStream.read();
                                int chunkLength = archiveStream.read() << 8 | (archiveStream.read() | 255);
                                (effectChunk = new byte[chunkLength])[0] = stepCount;
                                archiveStream.read(effectChunk, 3, chunkLength - 3);
                                archiveStream.close();
                            }
                            catch (Exception ex)
                            {
                            }

                            channelData[chanIndex] = effectChunk;
                        }

                        // Stepping starts after the three-byte header, and byte 0 gives how many
                        // steps there are.
                        channelStepOffset[chanIndex] = 3;
                        channelStepsLeft[chanIndex] = channelData[chanIndex][0];
                        // Moves the cursor to the next three-byte event.
                        sequenceCursor[i] += 3;
                    }

                    sequenceFrame[i]++;
                }
            }
        }

        // Second pass: each channel runs its current step once per call.
        boolean noBlob = true;

        for (int i = 0; i < 36; i++)
        {
            if (channelData[i] != null)
            {
                noBlob = false;
                // The step's first two bytes form a signed 16-bit value passed to drawEffect; the
                // third is a countdown decremented in place, so the chunk array is used up as it
                // plays.
                drawEffect(g, spriteDrawer, i, channelData[i][channelStepOffset[i]] << 8 | channelData[i][channelStepOffset[i] + 1] & 255);
                channelData[i][channelStepOffset[i] + 2]--;

                // When the countdown reaches zero the channel moves to the next step, and after
                // the last step it is freed. Example: two steps with counts 3 and 1 last four
                // calls.
                if (channelData[i][channelStepOffset[i] + 2] <= 0)
                {
                    channelStepOffset[i] += 3;

                    if (--channelStepsLeft[i] <= 0)
                    {
                        channelData[i] = null;
                    }
                }
            }
        }

        return noBlob ? -1 : tone;
    }

    /**
     * Loads animation sets by name: "sk" gives set 3 with 18 entries from the sk3 archive, "mi"
     * set 4 with 6, "up" set 5 with 1, and any other name sets 0 to 2 with 4 entries each. Each
     * entry is a frame count byte, then per frame a big-endian 16-bit length and that many command
     * bytes.
     */
    private void loadSpriteSets(String s) throws IOException
    {
        int end = 3;
        int count = 4;
        int start = 0;

        if (s.equals("sk"))
        {
            start = 3;
            end = 4;
            count = 18;
        }

        if (s.equals("mi"))
        {
            start = 4;
            end = 5;
            count = 6;
        }

        if (s.equals("up"))
        {
            start = 5;
            end = 6;
            count = 1;
        }

        for (int set = start; set < end; set++)
        {
            // The set is replaced, so entries that are not found stay null.
            animationSets[set] = new byte[count][][];

            for (int j = 0; j < count; j++)
            {
                InputStream stream;

                // Set 2 is read whole through readRecord; other sets are opened as streams.
                if (set != 2)
                {
                    if (set == 3)
                    {
                        stream = openResource("sk3", 0, j);
                    }
                    else
                    {
                        stream = tileImageSets.getClass().getResourceAsStream(new StringBuffer().append("/").append(s).append(set).append(j).append(".ac").toString());
                    }

                    if (stream == null)
                    {
                        continue;
                    }
                }
                else
                {
                    byte[] data;

                    if ((data = readRecord(new StringBuffer().append(s).append(set).append(j).toString(), true)) == null)
                    {
                        continue;
                    }

                    stream = new ByteArrayInputStream(data);
                }

                int frames = stream.read();
                animationSets[set][j] = new byte[frames][];

                for (int k = 0; k < frames; k++)
                {
                    int length = stream.read() << 8 | stream.read() & 0xff;
                    animationSets[set][j][k] = new byte[length];
                    stream.read(animationSets[set][j][k]);
                }

                stream.close();
            }
        }
    }

    /**
     * Returns whether the collision bit is set for the tile under pixel (x, y), with 16-pixel tiles
     * and mapColumns tiles per row; indexes outside blockingBits give false. Example: (40, 20) on a
     * map 64 tiles wide is row 1, column 2, bit 66, in byte 8 at bit 5.
     */
    private boolean isBlockedAt(int x, int y)
    {
        int tx = y / 16;
        int ty = x / 16;

        if ((tx * mapColumns + ty) / 8 >= 0 && (tx * mapColumns + ty) / 8 < blockingBits.length)
        {
            // The shift picks the tile's place in its byte, most significant bit first.
            if ((blockingBits[(tx * mapColumns + ty) / 8] >> 7 - (tx * mapColumns + ty) % 8 & 1) == 1)
            {
                return true;
            }

            return false;
        }

        return false;
    }

    /**
     * Stores the new point and recomputes the view. A non-negative stored value makes the previous
     * point the target, so the camera follows one call behind; a negative one makes it jump to the
     * new point. Example: after (100, 50), a call with (116, 50) centres on (100, 50).
     */
    private int[] setScrollTarget(int x, int y)
    {
        if (scrollTargetX >= 0)
        {
            cameraFocusX = scrollTargetX;
            scrollTargetX = x;
        }
        else
        {
            scrollTargetX = x;
            cameraFocusX = scrollTargetX;
        }

        if (scrollTargetY >= 0)
        {
            cameraFocusY = scrollTargetY;
            scrollTargetY = y;
        }
        else
        {
            scrollTargetY = y;
            cameraFocusY = scrollTargetY;
        }

        return updateCamera();
    }

    // Centres the view on the target, clamped to the 64x64 tile map.
    private int[] updateCamera()
    {
        int x = cameraFocusX;
        int y = cameraFocusY;

        // Horizontal placement uses screenWidth and tileColumns. Example: target x 300 and half
        // view 88 give left edge 212, so column 13 with a -4 pixel shift.
        if (x - screenWidth / 2 >= 0)
        {
            firstTileColumn = (x - screenWidth / 2) / 16;
            mapOffsetX = -((x - screenWidth / 2) % 16);
        }
        else
        {
            firstTileColumn = 0;
            mapOffsetX = 0;
        }

        // At the far edge the view is pinned so it ends at pixel 1024; with screenWidth 176 the
        // origin becomes 848.
        if (firstTileColumn + tileColumns >= 64)
        {
            firstTileColumn = 64 - tileColumns;
            mapOffsetX = -(tileColumns * 16 - screenWidth);
        }

        // Vertical placement works the same way with screenHeight and tileRows.
        if (y - screenHeight / 2 >= 0)
        {
            firstTileRow = (y - screenHeight / 2) / 16;
            mapOffsetY = -((y - screenHeight / 2) % 16);
        }
        else
        {
            firstTileRow = 0;
            mapOffsetY = 0;
        }

        if (firstTileRow + tileRows >= 64)
        {
            firstTileRow = 64 - tileRows;
            mapOffsetY = -(tileRows * 16 - screenHeight);
        }

        // The origin is the map pixel at the view's top-left, since the pixel shift is zero or
        // negative. Example: column 13 and shift -4 give 212.
        cameraOrigin[0] = firstTileColumn * 16 - mapOffsetX;
        cameraOrigin[1] = firstTileRow * 16 - mapOffsetY;
        return cameraOrigin;
    }

    // Builds images only for the tiles that the current map uses.
    private void buildTileImages()
    {
        // Marks each tile number found in either layer, skipping empty -1 cells.
        boolean[] used = new boolean[128];

        for (int row = 0; row < mapRows; row++)
        {
            for (int col = 0; col < mapColumns; col++)
            {
                for (int layer = 0; layer < 2; layer++)
                {
                    byte tile;

                    if ((tile = mapData[layer * mapColumns * mapRows + row * mapColumns + col]) != -1 && !used[tile & 0x7f])
                    {
                        used[tile & 0x7f] = true;
                    }
                }
            }
        }

        try
        {
            // The shared header comes from the head resource of tilesetIds[0], read into one
            // 1700-byte buffer that each mp file then overwrites.
            imageFlags = new boolean[127];
            byte[] trailer = new byte[12];
            byte[] png = new byte[1024];
            byte[] buffer = new byte[1700];
            readRecordInto(new StringBuffer().append("head").append(tilesetIds[0]).toString(), buffer, 0);
            DataInputStream stream;
            int paletteSize = (stream = new DataInputStream(new ByteArrayInputStream(buffer))).read() & 0xff;
            byte[] transparency = new byte[12 + paletteSize];
            int headerExtra = paletteSize * 3 + 12;
            stream.read(trailer);
            stream.read(png, 0, 33 + headerExtra);
            stream.read(transparency);

            // All 120 records are parsed to keep the stream in step and record transparency, but
            // images are built only for used tiles not already in tileImages.
            for (int i = 0; i < 120; i++)
            {
                // ten tiles per "mp" file
                if (i % 10 == 0)
                {
                    stream.close();
                    readRecordInto(new StringBuffer().append("mp").append(tilesetIds[0]).append(i / 10).toString(), buffer, 0);
                    stream = new DataInputStream(new ByteArrayInputStream(buffer));
                }

                short dataLength;
                int extra;

                if ((dataLength = stream.readShort()) > 0)
                {
                    extra = 0;
                }
                else
                {
                    extra = transparency.length;
                    System.arraycopy(transparency, 0, png, 33 + headerExtra, extra);
                    dataLength &= 0x7fff;
                    imageFlags[i] = true;
                }

                // IDAT chunk header
                png[33 + headerExtra + extra] = 0;
                png[34 + headerExtra + extra] = 0;
                png[35 + headerExtra + extra] = (byte) (dataLength >> 8);
                png[36 + headerExtra + extra] = (byte) (dataLength & 0xff);
                png[37 + headerExtra + extra] = 73;
                png[38 + headerExtra + extra] = 68;
                png[39 + headerExtra + extra] = 65;
                png[40 + headerExtra + extra] = 84;
                stream.read(png, 41 + headerExtra + extra, dataLength + 4);

                // An image built by an earlier load is kept; each image must fit the 1024-byte
                // buffer.
                if (used[i] && tileImages[i] == null)
                {
                    System.arraycopy(trailer, 0, png, 45 + headerExtra + dataLength + extra, 12);
                    tileImages[i] = Image.createImage(png, 0, 57 + headerExtra + extra + dataLength);
                }
            }

            stream.close();
            return;
        }
        catch (Exception ex)
        {
            // Any failure ends loading; tiles not yet built stay null.
            return;
        }
    }

    /**
     * Swaps in the fixed 11x14 ft map, keeping the current one for endBattle, turns scrolling
     * off, shrinks both block counts by one and moves the view to the top-left. A second call
     * before endBattle overwrites the saved map.
     */
    private void prepareBattle()
    {
        savedMapData = mapData;
        mapData = readRecord("ft", true);
        mapColumns = 11;
        mapRows = 14;
        minimapShown = false;
        tileRows--;
        tileColumns--;
        firstTileColumn = 0;
        mapOffsetX = 0;
        firstTileRow = 0;
        mapOffsetY = 0;
    }

    /**
     * Restores the map saved by prepareBattle at 64x64 and gives back the block each count lost.
     */
    private void endBattle()
    {
        mapData = savedMapData;
        mapColumns = 64;
        mapRows = 64;
        tileRows++;
        tileColumns++;
    }

    /*
     * Runs a tile-map battle game on a MIDP Canvas. It unpacks LZSS-compressed map data and keeps
     * small save blobs in RMS stores that each hold one record. It draws the scrolling tile view, a
     * minimap and dialog text, and drives turn-based battles. Battle state lives in battleStats,
     * ten slots of twelve shorts whose index 0 holds a unit id or -1. initSlots fills the slots,
     * loadSlot decodes an entry into one, and advanceTurn applies per-turn effects and picks the
     * next actor through startUnitAction, which queues an effect in a ten-entry ring through
     * queueActionEffect. Most methods catch every exception and carry on, so bad data leaves state
     * partly drawn or partly filled rather than raising an error.
     */


    // LZSS decoder: a two-byte output length, then flag bytes choosing literals or back-references
    private byte[] decompress(InputStream stream) {
        // The first two stream bytes give the output length in little-endian order, for example
        // 0x10, 0x02 gives 0x0210 = 528 bytes.
        int outPos = 0;
        byte[] window = new byte[windowSize];
        byte[] out = null;
        for (int i = 0; i < window.length; i++) {
            // The window starts filled with 32, so back-references that reach before any written
            // data copy that byte.
            window[i] = 32;
        }
        int windowPos = windowSize - windowMargin;
        try {
            int outLength;
            out = new byte[outLength = (stream.read() & 0xFF) | ((stream.read() & 0xFF)<<8)];
            while (true) {
                int flags = stream.read();
                // Each flag byte governs eight items, lowest bit first; a set bit means one
                // literal byte and a clear bit means a two-byte back-reference.
                for (int mask = 1; (mask & 0xFF) != 0; mask <<= 1) {
                    if ((flags & mask) == 0) {
                        int lo = stream.read() & 0xFF;
                        int hi = stream.read() & 0xFF;
                        // A 12-bit window offset takes its low eight bits from lo and its high
                        // four bits from the top of hi, and the length is the low nibble plus 3;
                        // lo 0x34 with hi 0xA5 copies 8 bytes starting at window offset 0xA34 =
                        // 2612.
                        int srcPos = lo + ((hi & 0xF0) << 4);
                        int count = (hi & 0x0F) + 3;
                        while (count-- != 0) {
                            // Copied bytes are also written back into the window so later
                            // references can reach them, and overlapping runs repeat freshly
                            // written data.
                            window[windowPos] = window[srcPos];
                            out[outPos++] = window[windowPos];
                            srcPos++;
                            srcPos %= windowSize;
                            windowPos++;
                            windowPos %= windowSize;
                        }
                    } else {
                        window[windowPos] = (byte) (stream.read() & 0xFF);
                        out[outPos++] = window[windowPos];
                        windowPos++;
                        windowPos %= windowSize;
                    }
                }
            }
        } catch (Exception e) {
            try {
                stream.close();
            } catch (Exception e2) {
            }
            System.gc();
            return out;
        }
    }

    private byte[] readMapData(InputStream stream) {
        int offset;
        byte[] bs = null;

        try {
            bs = decompress(stream);
            mapColumns = bs[0];
            mapRows = bs[1];
            offset = 2 + 2 * mapColumns * mapRows;
            // Bit count is width times height rounded up to whole bytes; a 64 by 64 map needs 4096
            // bits, that is 512 bytes.
            decodedBlockingBits = new byte[(mapRows * mapColumns + 7) / 8];
            for (int i = 0; i < decodedBlockingBits.length; i++) {
                // The bit plane is copied from after the two layers in the decoded data; any
                // failure leaves decodedBlockingBits partly filled and still returns the decoded
                // bytes.
                decodedBlockingBits[i] = bs[offset++];
            }
        } catch (Exception e) {
        }
        return bs;
    }

    private static boolean saveRecord(String name, byte[] data, int offset, int length) {
        try {
            // Deleting first keeps each store to exactly one record, so readRecord's first-record
            // read always gets the latest save; a missing store just raises an ignored exception.
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
        if (data == null) {
            // A null payload only deletes the store and counts as success.
            return true;
        }
        try {
            RecordStore store;
            (store = RecordStore.openRecordStore(name, true)).addRecord(data, offset, length);
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the first record, or a one-byte placeholder when readData is false so callers can
     * test for existence without copying the data; it returns null when the store is missing,
     * empty or fails to open.
     */
    private static byte[] readRecord(String name, boolean readData) {
        try {
            RecordStore store;
            RecordEnumeration enumeration;
            if ((enumeration = (store = RecordStore.openRecordStore(name, false))
                    .enumerateRecords(null, null, false)).hasNextElement()) {
                byte[] bs;
                if (readData) {
                    bs = enumeration.nextRecord();
                } else {
                    bs = new byte[1];
                }
                enumeration.destroy();
                store.closeRecordStore();
                return bs;
            } else {
                enumeration.destroy();
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
        return null;
    }

    private static int readRecordInto(String name, byte[] buffer, int offset) {
        int result = -1;
        RecordStore store = null;
        try {
            RecordEnumeration enumeration;
            if ((enumeration = (store = RecordStore.openRecordStore(name, false))
                    .enumerateRecords(null, null, false)).hasNextElement()) {
                // Result is the number of bytes copied into buffer at offset, or -1 when the store
                // is missing, empty or the record does not fit.
                result = store.getRecord(enumeration.nextRecordId(), buffer, offset);
            }
            enumeration.destroy();
            store.closeRecordStore();
        } catch (Exception e) {
            // A record that does not fit still closes its store.
            try {
                store.closeRecordStore();
            } catch (Exception e2) {
            }
        }
        return result;
    }

    private void drawMinimap(Graphics graphics) {
        graphics.setColor(255, 255, 255);
        graphics.drawChars(textTable[4][0], 0, textTable[4][0].length, 8, 1, 20);
        // Palette record holds three bytes, R then G then B, for each 7-bit colour index; if it is
        // missing, the null access below throws and the whole minimap is skipped by the catch.
        byte[] palette = readRecord("mc", true);

        try {
            // The first map cell's colour counts as the background: it fills the screen, and cells
            // of the same colour are not drawn again.
            graphics.setColor(palette[(mapData[2] & 0x7F) * 3] & 0xFF,
                    palette[(mapData[2] & 0x7F) * 3 + 1] & 0xFF,
                    palette[(mapData[2] & 0x7F) * 3 + 2] & 0xFF);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.fillRect(24, 40, 176, 220);
            minimapPass = 0;
            // Rows are drawn in eight interleaved passes, minimapPass then minimapPass+8 and so on,
            // so pass 0 covers rows 0, 8, 16 and so on.
            while (minimapPass < 8) {
                for (int row = minimapPass; row < mapRows; row += 8) {
                    for (int col = 0; col < mapColumns; col++) {
                        // Layer 1 is tested before layer 0, and the break keeps only the first
                        // non-empty, non-background cell; each map cell becomes a 2x2 block whose
                        // origin is at (24, 40).
                        for (int layer = 1; layer >= 0; layer--) {
                            byte cell;
                            int colorIndex;
                            if ((cell = mapData[layer * mapColumns * mapRows + row * mapColumns
                                            + col + 2]) != -1
                                    && (colorIndex = cell & 0x7F) != (mapData[2] & 0x7F)) {
                                graphics.setColor(palette[colorIndex * 3] & 0xFF,
                                        palette[colorIndex * 3 + 1] & 0xFF,
                                        palette[colorIndex * 3 + 2] & 0xFF);
                                graphics.fillRect((col << 1) + 24, (row << 1) + 40, 2, 2);
                                break;
                            }
                        }
                    }
                }
                minimapPass++;
            }

            graphics.setColor(0, 0, 0);
            if (minimapBlinkOn) {
                graphics.setColor(255, 0, 0);
            } else {
                graphics.setColor(100, 0, 0);
            }
            // Markers are 5x5 squares offset by -2 so they are centred on the position; mapObjects
            // and mapExits entries hold cell coordinates at indexes 1 and 2, doubled to match the
            // 2-pixel cells.
            graphics.fillRect(scrollTargetX / 8 - 2 + 24, scrollTargetY / 8 - 2 + 40, 5, 5);
            if (minimapBlinkOn) {
                graphics.setColor(0, 0, 255);
            } else {
                graphics.setColor(0, 0, 100);
            }
            for (int i = 0; mapObjects != null && i < mapObjects.length; i++) {
                graphics.fillRect((mapObjects[i][1] << 1) - 2 + 24,
                        (mapObjects[i][2] << 1) - 2 + 40, 5, 5);
            }
            if (minimapBlinkOn) {
                graphics.setColor(255, 255, 255);
            } else {
                graphics.setColor(100, 100, 100);
            }
            for (int i = 0; i < mapExits.length; i++) {
                graphics.fillArc((mapExits[i][1] << 1) - 2 + 24,
                        (mapExits[i][2] << 1) - 2 + 40, 5, 5, 0, 360);
            }
            // Flipping ended on every call switches the markers between bright and dim colours, so
            // repeated redraws make them blink.
            minimapBlinkOn = !minimapBlinkOn;
        } catch (Exception e) {
        }
    }
    public final void saveProfile(String name, String accountPassword) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bytes);
        try {
            // Both strings are written with writeUTF into one record named "pi", and loadProfile
            // reads them back in the same order.
            output.writeUTF(name);
            output.writeUTF(accountPassword);
            output.close();
        } catch (Exception e1) {
        }
        byte[] bs = bytes.toByteArray();
        saveRecord("pi", bs, 0, bs.length);
    }
    public final String[] loadProfile() {
        // When the record is missing or cannot be read, the array still comes back with null
        // entries rather than as null.
        String[] values = new String[2];
        byte[] bs;
        if ((bs = readRecord("pi", true)) == null) {
            return values;
        }
        ByteArrayInputStream bytes = new ByteArrayInputStream(bs);
        DataInputStream input = new DataInputStream(bytes);
        try {
            values[0] = input.readUTF();
            values[1] = input.readUTF();
            input.close();
        } catch (Exception e1) {
        }
        return values;
    }
    private void randomizePosition(short[] target, int x, int y) {
        // A negative x asks for a random spot: each coordinate is the absolute value of nextInt()
        // % 1024, so 0 to 1023, redrawn until isBlockedAt accepts the pair.
        if (x < 0) {
            do {
                target[1] = (short) Math.abs(random.nextInt() % 1024);
                target[2] = (short) Math.abs(random.nextInt() % 1024);
            } while (isBlockedAt(target[1], target[2]));
        } else {
            target[1] = (short) x;
            target[2] = (short) y;
        }
        // Indexes 3 and 4 receive a copy of the chosen position.
        target[3] = target[1];
        target[4] = target[2];
    }
    private void drawDialog(Graphics graphics, SpriteDrawer drawer, char[][] primary, char[][] secondary) {
        try {
            if (mode == 20) {
                screenDrawer.drawModeScreen(graphics, 2);
            } else {
                screenDrawer.drawModeScreen(graphics, 3);
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            String text = null;
            // The text colour comes from the line's RGB flags, and pure white is drawn as black
            // instead; the colour 255, 255, 0 is what turns on replyAllowed and the reply prompt.
            if (primary != null && chatLogStyles[cursorIndex] != null) {
                if ((chatLogStyles[cursorIndex][0] & 0xFF) == 255
                        && (chatLogStyles[cursorIndex][1] & 0xFF) == 255
                        && (chatLogStyles[cursorIndex][2] & 0xFF) == 255) {
                    graphics.setColor(0, 0, 0);
                } else {
                    graphics.setColor(chatLogStyles[cursorIndex][0] & 0xFF,
                            chatLogStyles[cursorIndex][1] & 0xFF, chatLogStyles[cursorIndex][2] & 0xFF);
                }
                if ((chatLogStyles[cursorIndex][0] & 0xFF) == 255
                        && (chatLogStyles[cursorIndex][1] & 0xFF) == 255
                        && (chatLogStyles[cursorIndex][2] & 0xFF) == 0) {
                    this.replyAllowed = true;
                } else {
                    this.replyAllowed = false;
                }
                text = new String(chatLog[cursorIndex]);
            }
            // A secondary line, when present, replaces the primary text and is drawn in black.
            if (secondary != null && secondary[cursorIndex] != null) {
                graphics.setColor(0, 0, 0);
                text = new String(secondary[cursorIndex]);
            }
            if (text != null) {
                text.length();
                int unused = 0;
                int lines;
                if (text.length() / 8 * 8 == text.length()) {
                    lines = text.length() / 8;
                } else {
                    lines = text.length() / 8 + 1;
                }
                for (int i = 0; i < lines - 1; i++) {
                    graphics.drawString(text.substring(i * 8, (i + 1) * 8), 35,
                            14 + i * 15 + 7, 20);
                }
                // An empty text gives 0 lines, so this substring gets a negative index and throws;
                // the outer catch then stops drawing quietly.
                graphics.drawString(text.substring((lines - 1) * 8), 35, 14 + (lines - 1) * 15 + 7, 20);
                if (this.replyAllowed && mode != 23) {
                    graphics.drawString("回复", 6, 180, 20);
                }
                if (primary != null && chatLogStyles[cursorIndex][3] >= 6) {
                    drawFrame(graphics, drawer, 16, 21, 3, 0, chatLogStyles[cursorIndex][3], 0);
                }
            }
        } catch (Exception e1) {
        }
    }

    private void drawTiles(Graphics graphics, boolean foregroundPass) {
        // While minimapShown is set only the minimap is shown, and only on the pass where
        // foregroundPass is true.
        if (minimapShown) {
            if (foregroundPass) {
                drawMinimap(graphics);
            }
            return;
        }
        int offsetX = 0;
        int offsetY = 0;
        int cell = 0;
        // A positive pixel offset leaves a gap at the left or top edge, so drawing starts one tile
        // earlier to fill it: mapOffsetX moves the column start and mapOffsetY moves the row
        // start.
        if (mapOffsetX > 0) {
            offsetY = -1;
        }
        if (mapOffsetY > 0) {
            offsetX = -1;
        }
        for (int r = 0; r < tileRows; r++) {
            for (int c = 0; c < tileColumns; c++) {
                for (int layer = 0; layer < 2; layer++) {
                    try {
                        int index;
                        // The index is only read when it falls inside mapData; otherwise cell
                        // keeps the value from the previous iteration.
                        if ((index = layer * mapColumns * mapRows + (firstTileRow + r + offsetX)
                                * mapColumns + firstTileColumn + c + offsetY + 2) < mapData.length) {
                            cell = mapData[index];
                        }
                    } catch (Exception e1) {
                    }
                    if (cell == -1) {
                        continue;
                    }
                    // The high bit of a cell splits drawing into two passes: with show set only
                    // flagged cells are drawn, and without it a flagged cell ends that cell's
                    // layer loop, so nothing drawn after it covers it.
                    if (foregroundPass) {
                        if ((cell & 0x80) != 128) {
                            continue;
                        }
                    } else if ((cell & 0x80) == 128) {
                        break;
                    }
                    try {
                        if ((cell &= 0x7F) < 127 && tileImages[cell] != null) {
                            // Tiles are 16 pixels; row r is drawn at mapOffsetY + (r + offsetX) *
                            // 16, and tileRows counts rows while tileColumns counts columns.
                            graphics.drawImage(tileImages[cell], mapOffsetX + (c + offsetY) * 16,
                                    mapOffsetY + (r + offsetX) * 16, 0);
                        }
                    } catch (Exception e1) {
                    }
                }
            }
        }
    }

    private static void writeText(DataOutputStream output, char[] text) {
        try {
            // The length is written as one byte, so only lengths up to 255 are read back
            // correctly; each char then takes two bytes.
            output.writeByte(text.length);
            output.writeChars(new String(text));
        } catch (Exception e1) {
        }
    }

    private void initSlots() {
        battleStats = new short[10][12];
        for (byte i = 0; i < 10; i++) {
            // -1 in index 0 marks every slot empty before the player's slot and the unit slots are
            // filled in.
            battleStats[i][0] = -1;
        }
        if (ownBattleSlot >= 0) {
            battleStats[ownBattleSlot][0] = (short) ownBattleSlot;
            storeStats(ownBattleSlot);
        }
        if (!onlineBattle) {
            // Slots 5 to 4 + battleMonsterCount are the unit slots, left empty in onlineBattle
            // mode.
            for (byte i = 5; i < 5 + battleMonsterCount; i++) {
                initUnit((short) i);
            }
        }
    }
    private byte findSlot(int id) {
        // -1 stays -1, and ids above 9 are returned unchanged as slot numbers; other ids are
        // looked up through index 0 of each slot.
        if (id == -1) {
            return -1;
        } else if (id > 9) {
            return (byte) id;
        }
        for (byte i = 0; i < battleStats.length; i++) {
            if (battleStats[i][0] == id) {
                return i;
            }
        }
        return -1;
    }
    private void resetBattleState() {
        currentTarget = -1;
        deathReported = false;
        statusEffects = (short[][][]) null;
        delay = 0;
        battleStats = (short[][]) null;
        battleRound = 0;
        timer = 0;
        statusPhase = false;
        attackFrame = 0;
        trainingCooldown = true;
        trainingCooldownFrames = 0;
        for (byte i = 0; i < 10; i++) {
            slotAppearances[i] = -2;
        }
        targetSlot = 0;
        hasPending = false;
        fleeSucceeded = false;
    }
    private void leaveBattle() {
        resetBattleState();
        battleMode = false;
        syncMask = 7;
        sendRecord((short) -6);
        onlineBattle = false;
        releaseImages(0);
        pendingMode = 5;
        fadingOut = true;
    }
    private void moveSelection(int direction) {
        // -1 moves to the nearest earlier slot and -2 to the nearest later one, skipping
        // slotAppearances entries of -2; -3 and -4 jump to the first usable slot in 0-4 or 5-9. If
        // nothing matches, targetSlot is left as it was.
        if (direction == -1) {
            for (byte i = (byte)(targetSlot - 1); i >= 0; i--) {
                if (slotAppearances[i] != -2) {
                    targetSlot = i;
                    return;
                }
            }
        }
        if (direction == -2) {
            for (byte i = (byte)(targetSlot + 1); i < 10; i++) {
                if (slotAppearances[i] != -2) {
                    targetSlot = i;
                    return;
                }
            }
        }
        if (direction == -3) {
            for (byte i = 0; i < 5; i++) {
                if (slotAppearances[i] != -2) {
                    targetSlot = i;
                    return;
                }
            }
        }
        if (direction == -4) {
            for (byte i = 5; i < 10; i++) {
                if (slotAppearances[i] != -2) {
                    targetSlot = i;
                    return;
                }
            }
        }
    }
    private void readEntries(DataInputStream stream) {
        try {
            // The format is a count byte, then per entry ten shorts, a name-length byte with the
            // name, and a repeat short only when trainingActive is set.
            byte entryCount = stream.readByte();
            int unused = 0;
            for (byte i = 0; i < entryCount; i++) {
                short[] entry = new short[11];
                readShorts(stream, entry, 10);
                char[] name = new char[stream.readByte()];
                readChars(stream, name);
                short repeat = 1;
                if (trainingActive) {
                    repeat = stream.readShort();
                }
                // About 15 out of 100 rolls mark an entry with 128 in index 10, but only when bits
                // 13-15 of index 0 are below 3; the roll happens once, before the repeat loop, so
                // every copy gets the same result.
                if (Math.abs(random.nextInt() % 100) < 15 && (entry[0] >> 13 & 7) < 3) {
                    entry[10] = 128;
                }
                for (int j = 0; j < repeat; j++) {
                    addItem(entry, name, false);
                }
            }
        } catch (Exception e1) {
        }
    }
    private void addProgress(int experienceDelta, int skillPointsDelta, int moneyGain) {
        // Experience and the third counter only grow while heroInfo[2] is 75 or less; money always
        // counts, and the last deltas are kept in rewardMoney and rewardExperience.
        if (heroInfo[2] <= 75) {
            counters[0] += experienceDelta;
            counters[2] += skillPointsDelta;
        }
        counters[1] += moneyGain;
        rewardMoney = moneyGain;
        rewardExperience = experienceDelta;
        moneyDelta += moneyGain;
        if (counters[0] >= nextLevelExp) {
            heroInfo[2]++;
            levelStartExp = nextLevelExp;
            // Raising nextLevelExp to Integer.MAX_VALUE makes this level-up fire once;
            // levelStartExp keeps the threshold that was reached.
            nextLevelExp = Integer.MAX_VALUE;
            sendRecord((short) 80);
            stats[8] = 0;
            stats[9] = 0;
            levelUpAnimating = true;
            updateStats(1);
        }
    }
    private void loadSlot(short[] entry, int slot) {
        if (slot < 0) {
            return;
        }
        // kind is bits 6-10 of index 0, so 0x0080 gives kind 2.
        int kind = (entry[0] & 0x7c0) >> 6;
        battleStats[slot][10] = entry[0];
        // Power is the base in bits 5 and up of entry[6], plus the low five bits times (entry[9] -
        // 1); entry[6] = 163 with entry[9] = 4 gives 5 + 3 * 3 = 14.
        short power = (short)((entry[6] >> 5) + (entry[6] & 31) * (entry[9] - 1));
        if (kind < 2) {
            short level;
            if (power <= 10) {
                level = 10;
            } else {
                level = (short) (power / 10);
            }
            // High byte holds the level (10 when power is 10 or less, otherwise power / 10, so 120
            // gives 12) and the low byte holds entry[7], which startUnitAction later passes to
            // queueActionEffect as the effect id.
            battleStats[slot][9] = (short) ((level << 8) + entry[7]);
            battleStats[slot][11] = stats[10 + kind * 2];
            if (Math.abs(random.nextInt() % 100) >= (entry[5] & 127) && weakHitStreak < 2) {
                // Adding 32768 to the short sets its sign bit as a flag; the roll succeeds when it
                // reaches the threshold in the low seven bits of entry[5], and weakHitStreak allows
                // at most two flagged slots in a row.
                battleStats[slot][11] += 32768;
                weakHitStreak++;
            } else {
                weakHitStreak = 0;
            }
            return;
        }
        // For other kinds a roll above the threshold stores only entry[7] and leaves index 11 as
        // it was.
        if (Math.abs(random.nextInt() % 100) > (entry[5] & 127)) {
            battleStats[slot][9] = entry[7];
            return;
        }
        // The top five bits of entry[4] share the short with entry[7]; power goes into index 11
        // for kinds 2-3, 5-7 and 9-12, while kinds 4, 8 and 13 and up leave it unchanged.
        battleStats[slot][9] = (short) ((entry[4] & 0xF800) + entry[7]);
        if (kind < 4) {
            battleStats[slot][11] = power;
        } else if (kind == 4) {

        } else if (kind < 8) {
            battleStats[slot][11] = power;
        } else if (kind == 8) {

        } else if (kind < 13) {
            battleStats[slot][11] = power;
        }
    }
    private void advanceTurn(byte slot) {
        // A finished battle either sends code 199 in onlineBattle mode, after setting winningSide
        // to 0 when the player's slot is above 4, or leaves through leaveBattle.
        if (fleeSucceeded) {
            winningSide = 1;
            attackFrame = 2;
            if (onlineBattle) {
                if (ownBattleSlot > 4) {
                    winningSide = 0;
                }
                sendRecord((short) 199);
                return;
            }
            leaveBattle();
            activeLabel = 11;
            return;
        }
        for (int i = 0; i < 10; i++) {
            if (battleStats[i][4] > 0) {
                // Every slot with index 4 above zero loses index 2 minus index 5 plus index 6 from
                // index 3, each read from the second column of that unit's statusEffects rows.
                battleStats[i][3] -= statusEffects[battleStats[i][0]][2][1]
                        - statusEffects[battleStats[i][0]][5][1]
                        + statusEffects[battleStats[i][0]][6][1];
            }
        }
        // The acting slot's indexes 3 and 5 are copied into stats[8] and stats[9], so later
        // changes to stats[9] are written back to the slot.
        stats[8] = battleStats[slot][3];
        stats[9] = battleStats[slot][5];
        for (int i = 0; i < 10; i++) {
            for (byte j = 0; j < 14; j++) {
                // The first column of each statusEffects row counts down by one per turn and stops
                // at zero.
                if (statusEffects[i][j][0] > 0) {
                    statusEffects[i][j][0]--;
                }
            }
        }
        battleStats[slot][1] = (short) targetSlot;
        if (itemChosen) {
            // Java adds before it applies &, so this is ((1 + (bag >> 10)) & 7) << 6, which puts a
            // 3-bit value into the kind field that loadSlot reads; a bag value of 0x0400 gives 2
            // << 6 = 128.
            battleStats[slot][10] = (short) ((1 + (bagSlots[chosenListSlot][0] >> 10) & 7) << 6);
            battleStats[slot][9] = 20;
            battleStats[slot][11] = bagSlots[chosenListSlot][2];
            useItem(chosenListSlot, bagSlots[chosenListSlot][0] >> 13 & 7);
            cursorIndex = 0;
            gridRow = 0;
        }
        if (skillChosen) {
            // The bonus is added to stats[9] and then capped at stats[15], so stats[9] never ends
            // above it.
            int bonus = (skillSlots[chosenListSlot + 5][5] >> 7 & 511)
                    + (skillSlots[chosenListSlot + 5][8] & 0xff) * skillSlots[chosenListSlot + 5][9];
            stats[9] = (short) (stats[9] + bonus);
            if (stats[9] > stats[15]) {
                stats[9] = stats[15];
            }
            battleStats[slot][5] = stats[9];
        }
        if (!onlineBattle) {
            for (byte j = 5; j < 10; j++) {
                if (battleStats[j][0] != -1) {
                    chooseEnemyAction((short) j);
                }
            }
        }
        choosingTarget = false;
        // Without a pending move outside onlineBattle, the first occupied slot with index 9 not
        // equal to -1 acts at once, and the delay setup further down is skipped.
        if (teamRole < 0 && !onlineBattle) {
            for (byte j = 0; j < 10; j++) {
                if (battleStats[j][0] >= 0 && battleStats[j][9] != -1) {
                    startUnitAction(j);
                    break;
                }
            }
            itemChosen = false;
            skillChosen = false;
            return;
        }
        sendRecord((short) 197);
        itemChosen = false;
        skillChosen = false;
        // Otherwise code 197 is sent and the next step waits for the frame and delay counters.
        activeLabel = 7;
        delay = 100;
    }
    private void startUnitAction(int slot) {
        // Units with ids below 5 and those with ids of 5 or more pass 10 and 11 in swapped roles;
        // the last argument switches when the target range in index 1 is the same side or when the
        // actor has bit 2048 set.
        if (battleStats[slot][0] < 5) {
            int kind = 11;
            if (battleStats[slot][1] < 5
                    || battleStats[slot][1] > 9
                            && (battleStats[actorIndex][0] & 2048) == 2048) {
                kind = 10;
            }
            // The sign bit of the unit's slotAppearances entry chooses type 0 or 1, and type 1 sets
            // sequenceNotesRaised; only an entry of exactly 2 selects type 2, which reads the
            // effect from a record store.
            queueActionEffect(battleStats[slot][9] & 255, slotAppearances[battleStats[slot][0]] >> 15 & 1,
                    slotAppearances[battleStats[slot][0]], 10, kind);
        } else {
            int kind = 10;
            if (battleStats[slot][1] >= 5 && battleStats[slot][1] < 10
                    || battleStats[slot][1] > 9
                            && (battleStats[actorIndex][0] & 2048) == 2048) {
                kind = 11;
            }
            if (slotAppearances[battleStats[slot][0]] == 2) {
                queueActionEffect(battleStats[slot][9] & 255, 2, (short) 0, 11, kind);
            } else {
                queueActionEffect(battleStats[slot][9] & 255,
                        slotAppearances[battleStats[slot][0]] >> 15 & 1,
                        slotAppearances[battleStats[slot][0]], 11, kind);
            }
        }
        // These fields record the acting slot, its target from index 1 and its unit id from index
        // 0, and hasPending marks the action as waiting.
        actorIndex = (byte) slot;
        hasPending = true;
        actionTargetSlot = (byte) battleStats[actorIndex][1];
        actingUnitSlot = (byte) battleStats[actorIndex][0];
    }
    private void queueActionEffect(int id, int type, short appearance, int fromAnchor, int toAnchor) {
        if (type < 2) {
            byte[] data = null;
            try {
                InputStream stream;
                int length;
                // Resource effects start with a length byte followed by that many data bytes.
                data = new byte[length = (stream = openResource("a6",6,id)).read()
                        & 0xFF];
                stream.read(data);
                stream.close();
            } catch (Exception e1) {
            }
            sequenceData[nextSequenceSlot] = data;
        } else {
            // Type 2 and above reads record store "a" followed by the id, for example "a5".
            sequenceData[nextSequenceSlot] = readRecord(
                    new StringBuffer().append("a").append(id).toString(), true);
        }
        sequenceFrame[nextSequenceSlot] = 0;
        // Byte 0 counts two-byte items plus a two-byte header; data[0] = 3 gives sequenceCursor 8,
        // and sequenceEventsLeft is then the byte at index 7.
        sequenceCursor[nextSequenceSlot] = (short) (sequenceData[nextSequenceSlot][0] * 2 + 2);
        sequenceEventsLeft[nextSequenceSlot] = sequenceData[nextSequenceSlot][sequenceCursor[nextSequenceSlot] - 1];
        if (fromAnchor < 10) {
            // Values below 10 map to fromAnchor % 5 * 6 + 2 + fromAnchor / 5, so 7 gives 15; values
            // of 10 or more give 32 plus the low bit, so 10 gives 32 and 11 gives 33.
            sequenceChannelBase[nextSequenceSlot] = (short) (fromAnchor % 5 * 6 + 2 + fromAnchor / 5);
        } else {
            sequenceChannelBase[nextSequenceSlot] = (short) (32 + (fromAnchor & 1));
        }
        sequenceEndAnchor[nextSequenceSlot] = (byte) toAnchor;
        sequenceStartAnchor[nextSequenceSlot] = (byte) fromAnchor;
        sequenceDrawType[nextSequenceSlot] = appearance;
        if (type == 1) {
            sequenceNotesRaised[nextSequenceSlot] = true;
        } else {
            sequenceNotesRaised[nextSequenceSlot] = false;
        }
        nextSequenceSlot++;
        nextSequenceSlot %= 10;
    }

    /*
     * Holds the state of a MIDP Canvas game screen and carries out several of its steps. It replays
     * a byte-coded event stream into scriptFlags, the bag, the counters and the stage flags. It
     * sets up battle units from a per-opponent table and applies damage between them. It also draws
     * the menu, slot list, item details and stats. Methods share the public fields rather than
     * passing values, so monsterTypes and currentMonster must be set before chooseEnemyAction or
     * initUnit read them. Event replay runs from eventResumeStep up to eventCount, can stop early,
     * and keeps in eventResumeStep the position to resume from.
     */


    /**
     * Draws one part at a point between two table positions. The two bytes at offset are fractions
     * out of 256 along x and along y, and even-numbered parts are drawn flipped.
     */
    private void drawEffect(Graphics dst, SpriteDrawer spriteDrawer, int index, int offset) {
        int pos = offset;
        boolean flip = false;
        byte[] commands = this.channelData[index];
        if ((index & 1) == 0) {
            flip = true;
        }
        // Masking with 0xFF turns the byte into 0-255, so 256ths never step past the end point.
        int x = commands[pos++] & 0xFF;
        int y = commands[pos++] & 0xFF;
        this.originX = anchorX[channelStartAnchor[index]];
        this.originY = anchorY[channelStartAnchor[index]];
        this.targetX = anchorX[channelEndAnchor[index]];
        this.targetY = anchorY[channelEndAnchor[index]];
        // The point is interpolated. With start x 57, end x 67 and x byte 128, it lands at 57 +
        // (10 * 128 >> 8) = 62. Commands are read after the two position bytes.
        drawTileBatch(dst, spriteDrawer, commands, pos, this.originX + ((this.targetX - this.originX) * x >> 8), this.originY + ((this.targetY - this.originY) * y >> 8), flip, channelDrawType[index]);
    }

    /**
     * Calls saveRecord with no data for "ft", then h20-h24, a0-a4 and cl0-cl4, and finally "s20":
     * seventeen calls in a fixed order.
     */
    private void deleteCachedRecords() {
        saveRecord("ft", null, 0, 0);
        for (int i = 0; i < 5; i++) {
            saveRecord(new StringBuffer().append("h2").append(i).toString(), null, 0, 0);
            saveRecord(new StringBuffer().append("a").append(i).toString(), null, 0, 0);
            saveRecord(new StringBuffer().append("cl").append(i).toString(), null, 0, 0);
        }
        saveRecord("s20", null, 0, 0);
    }

    private void startBattle() {
        // Because && binds tighter than ||, the text clause blocks only while texts are loaded and
        // no stream is open. Any other busy flag, or a mode other than 5, also returns.
        if (this.nearExit || this.chatIconGridOpen || this.fadingIn || this.fadingOut || this.menuItems != null && this.dataStream == null || this.mode != 5 || this.awaitingStallReply || this.handlingBattleStart) {
            return;
        }
        // A pending team invite is reported with record 130 and dropped before the battle starts.
        if (this.teamInviteText != null) {
            sendRecord((short) 130);
            this.teamInviteText = null;
        }
        this.targetSlot = 0;
        this.activeLabel = 0;
        this.effectPhase = 0;
        nearExit = false;
        this.dropQueue = new short[15];
        // With teamRole 0 the method sends record 196 and stops, so commandMenuOpen, the
        // slotAppearances and fadingOut are left unchanged.
        if (teamRole == 0) {
            sendRecord((short) 196);
            return;
        }
        // battleMonsterCount must stay at most 5 for these writes to fit within the ten
        // slotAppearances entries.
        for (int i = 5; i < 5 + this.battleMonsterCount; ++i) {
            this.slotAppearances[i] = 2;
        }
        this.commandMenuOpen = true;

        this.slotAppearances[0] = actors[0][5];

        this.ownBattleSlot = 0;
        // Slots are built only on the first start, and later starts reuse the existing
        // battleStats.
        if (battleStats == null) {
            initSlots();
        }

        pendingMode = 8;
        // Setting fadingOut also makes the guard above reject further calls until it is cleared.
        fadingOut = true;
    }

    /**
     * Reads one event per step, from eventResumeStep up to eventCount - 1, each led by a code byte.
     * Event 67 can stop early and leave the stream open for a later call. A full run finishes by
     * sending record -6, closing the stream and resetting eventResumeStep.
     */
    private void runScriptEvents(DataInputStream stream) {
        byte code;
        try {
            int step;
            // Starting at eventResumeStep lets a call resume right after the event where event 67
            // stopped.
            for (step = this.eventResumeStep; step < this.eventCount; ++step) {
                switch (code = stream.readByte()) {
                    case 0: {

                        short cell = stream.readShort();
                        byte state = stream.readByte();
                        // each cell holds a two-bit state
                        byte packed = (byte) ((this.scriptFlags[cell >> 2 & 16383] & ~(3 << ((cell & 3) << 1))) | state << ((cell & 3) << 1));
                        // Clears the cell's two bits and then ORs in the new state. For example,
                        // cell 6 uses byte 1 with shift 4, so mask ~0x30 is applied before state
                        // << 4.
                        this.scriptFlags[cell >> 2 & 16383] = packed;

                        // State 1 moves the pending extraChars into the first free questTexts entry
                        // together with its cell. This happens only if extraChars is non-null, and
                        // only one entry is filled, since extraChars is consumed.
                        if (state == 1) {
                            int slot;
                            for (slot = 0; slot < this.questTexts.length; ++slot) {
                                if (this.questTexts[slot] != null || this.extraChars == null) {
                                    continue;
                                }
                                this.questFlagIds[slot] = cell;
                                this.questTexts[slot] = this.extraChars;
                                this.extraChars = null;
                                sendRecord((short) 81);
                                break;
                            }
                        }

                        // State 2 removes the first entry for this cell by shifting the later
                        // entries down one. The last text becomes null while the last questFlagIds
                        // value stays as it was.
                        if (state == 2) {
                            int slot;
                            for (slot = 0; slot < this.questFlagIds.length; ++slot) {
                                if (this.questFlagIds[slot] != cell) {
                                    continue;
                                }
                                for (int j = slot; j < this.questFlagIds.length - 1; ++j) {
                                    this.questFlagIds[j] = this.questFlagIds[j + 1];
                                    this.questTexts[j] = this.questTexts[j + 1];
                                }
                                this.questTexts[this.questTexts.length - 1] = null;
                                sendRecord((short) 81);
                                break;
                            }
                        }
                        break;
                    }

                    case 4:
                    case 74:
                    case 75: {
                        // When the last bag slot's id word is nonzero, events 74 and 75 skip their
                        // 4 payload bytes (2 id, 1 amount, 1 chance) and set activeLabel 6
                        // instead.
                        if (this.bagSlots[29][0] != 0 && (code == 74 || code == 75)) {
                            stream.skip(4L);

                            this.activeLabel = 6;
                            this.shopList = null;
                            this.goodsNames = null;
                            break;
                        }
                        int itemId = stream.readShort();
                        int amount = stream.readByte();

                        this.syncMask = 7;
                        boolean dropable = true;

                        if (code == 74 || code == 75) {
                            // The roll is 0-99 and passes when it is at most the chance byte, so a
                            // chance of 30 succeeds on 31 of 100 rolls. Event 4 has no chance byte
                            // and always passes.
                            int per = Math.abs(this.random.nextInt() % 100);
                            dropable = per <= stream.readByte();
                        }
                        if (dropable) {
                            this.loadItems((short) itemId);

                            if (this.shopList != null && amount > 0) {
                                // There is a 15-in-100 chance of setting bit 128 of word 10 on
                                // items whose kind bits are below 3. drawItemDetails draws the
                                // highlight box and effect icon for that bit.
                                if (Math.abs(this.random.nextInt() % 100) < 15 && (this.shopList[0][0] >> 13 & 0x07) < 0x03) {
                                    this.shopList[0][10] = 128;
                                }
                                // A positive amount adds that many copies of the loaded item.
                                for (byte i = 0; i < amount; ++i) {
                                    this.addItem(this.shopList[0], this.goodsNames[0], false);
                                }
                            }
                            // A negative amount is taken from word 10 of every matching slot, and
                            // slots that reach zero or less are removed.
                            if (amount < 0) {
                                amount *= -1;
                                for (byte v = 0; v < 30; ++v) {
                                    if (itemId != this.bagSlots[v][0]) continue;
                                    if (((this.bagSlots[v][0] > 13 ? 1 : 0) & 0) != 0) {
                                        this.removeItem(v);
                                        continue;
                                    }
                                    this.bagSlots[v][10] = (short) (this.bagSlots[v][10] - amount);
                                    if (this.bagSlots[v][10] > 0) continue;
                                    this.removeItem(v);
                                }
                            }
                            // Clearing both scratch arrays keeps the next event from reusing this
                            // item.
                            this.shopList = null;
                            this.goodsNames = null;
                            // After an item is applied, event 74 sets enemyCount to 1 and sends
                            // record 218, while events 4 and 75 send record -6. When the roll
                            // fails, only event 74 reacts, setting enemyCount to 0 and sending
                            // record 218.
                            if (code == 74) {
                                this.enemyCount = 1;
                                sendRecord((short) 218);
                                break;
                            }
                            sendRecord((short) -6);
                            break;
                            }
                        if (code != 74) break;
                        this.enemyCount = 0;
                        sendRecord((short) 218);
                        break;
                    }
                    case 8: {
                        int val = stream.readInt();

                        // Event 8 adds the same int to counters[1] and to moneyDelta.
                        counters[1] += val;
                        moneyDelta += val;
                        break;
                    }
                    case 16: {
                        // Event 16 discards its byte and zeroes stats 8 and 9, which storeStats
                        // copies into unit words 3 and 5.
                        stream.readByte();

                        this.stats[8] = 0;
                        this.stats[9] = 0;
                        break;
                    }
                    case 32: {
                        this.heroInfo[1] = stream.readByte();
                        // Texts are loaded from "c" starting at three times the read byte.
                        this.classNameText = this.loadTexts("c", 1, 3, this.heroInfo[1] * 3);
                        break;
                    }
                    case 64: {
                        this.counters[0] += stream.readInt();

                        break;
                    }
                    case 65: {
                        this.counters[2] += stream.readInt();
                        break;
                    }
                    case 66: {
                        if (this.teamRole >= 0) {
                            // With teamRole at or above 0, event 66 skips its four bytes.
                            stream.skipBytes(this.tilesetIds.length);
                            break;
                        }

                        for (int i = 0; i < this.tilesetIds.length; ++i) {
                            // Otherwise the four tilesetIds bytes are read, record 211 is sent and
                            // the stage is reset with -1.
                            this.tilesetIds[i] = stream.readByte();
                        }

                        if (this.teamRole >= 0) break;
                        sendRecord((short) 211);
                        this.setStage(-1);
                        break;
                    }
                    case 67: {
                        // Event 67 is the pause point. It runs only while teamRole is negative and
                        // monsterTypes exists; otherwise it is skipped.
                        if (this.teamRole >= 0) {
                            break;
                        }

                        if (this.monsterTypes == null) {
                            break;
                        }
                        this.currentMonster = 0;
                        this.battleMonsterCount = this.maxGroupSize;
                        this.startBattle();
                        // The resume position passes through a byte cast, so it holds step numbers
                        // up to 127.
                        this.eventResumeStep = (byte) (step + 1);
                        return;
                    }
                    case 68: {
                        this.code = stream.readShort();
                        sendRecord((short) 213);
                        break;
                    }
                    case 69: {
                        this.cursorY2 = stream.readByte();
                        this.nearExitIndex = 0;
                        // Event 69 reads three bytes and needs mapExits to hold a row 0.
                        this.mapExits[0][3] = stream.readByte();
                        this.mapExits[0][4] = stream.readByte();

                        if (this.teamRole >= 0) break;
                        sendRecord((short) 24);
                        this.setStage(-1);
                        break;
                    }
                    case 72: {
                        this.titleIndex = stream.readByte();
                        sendRecord((short) 212);
                        // The title index is shifted to bit 11 of the hero flag word, above the
                        // bits that clearStallAndTraining does not touch.
                        this.actors[0][5] = (short) (this.actors[0][5] | this.titleIndex << 11);
                    }
                }
            }
            // This runs only after every event has been read. It sets testedFlagByte and
            // testedFlagBits from lastFlagByteIndex, with testedFlagBits taken as the raw packed
            // scriptFlags byte at that index.
            this.testedFlagByte = (short) (this.lastFlagByteIndex + 1);
            this.testedFlagBits = this.scriptFlags[this.lastFlagByteIndex];
            this.syncMask = 7;
            sendRecord((short) -6);
            stream.close();
            this.eventResumeStep = 0;
            this.dataStream = null;
        } catch (Exception e) {
            // Any read failure, including end of stream, drops the stream reference without
            // closing it and leaves eventResumeStep as it was.
            this.dataStream = null;
        }
    }

    private void drawLabel(Graphics graphics, int index) {
        // Anchor 17 is HCENTER | TOP, so x 88 centres the text in the frame, which spans x 32 to
        // 143.
        ScreenCanvas.drawFrame(graphics, 32, 50, 111, 29, 0, true);
        graphics.setColor(0, 0, 0);
        graphics.drawChars(this.textTable[12][index], 0, this.textTable[12][index].length, 88, 55, 17);
    }

    /**
     * Opens name + ".cai", which starts with a table of two-byte entries indexed from base. It
     * reads the entry for index and skips forward by that offset, counted from the end of the
     * entry. Errors are swallowed, so the caller may get null or a stream left partway.
     */
    private InputStream openResource(String name, int base, int index) {
        InputStream stream = null;
        try {
            stream = getClass().getResourceAsStream(new StringBuffer().append(name).append(".cai").toString());
            // Subtraction binds before the shift: base 0 and index 3 skip 6 bytes, read the entry
            // bytes at 6-7, and skip the offset from position 8.
            stream.skip(index - base << 1);
            // the index entry holds a little-endian 16-bit offset to the data
            stream.skip((stream.read() & 0xff) | stream.read() << 8);
        } catch (Exception e) {}
        return stream;
    }

    /**
     * Picks the active text set when sets are loaded. A second set is preferred; otherwise the
     * current scriptDialogIndex is kept. Without sets, the open data stream is closed and dropped.
     * fieldMenuOpen is cleared in both cases.
     */
    private void openScriptDialog() {
        if (this.scriptDialogs != null) {
            if (this.scriptDialogs.length > 1) {
                this.scriptDialogIndex = 1;
            }
            this.menuItems = this.scriptDialogs[this.scriptDialogIndex];
            this.dialogPage = 0;
        } else {
            try {
                this.dataStream.close();
            } catch (Exception e) {}
            this.dataStream = null;
        }
        this.fieldMenuOpen = false;
    }

    private void loseExperience() {
        // Takes one hundredth of (nextLevelExp - levelStartExp), truncated by integer division:
        // nextLevelExp 1000 and levelStartExp 250 remove 7. If nextLevelExp is below levelStartExp,
        // counters[0] rises instead.
        counters[0] -= (nextLevelExp - levelStartExp) * 1 / 100;
        // Clamping keeps counters[0] from falling below levelStartExp.
        if (counters[0] < levelStartExp) {
            counters[0] = levelStartExp;
        }
    }

    /**
     * Maps an angle of 0, 90, 180 or 270 and mirrorBits equal to one of the values 0-3 shifted left
     * 13 to an index from 0 to 7. Each mirrorBits value uses four distinct indices, and any other
     * angle or mirrorBits gives 0. For example, mirrorBits 8192 at 90 gives 7.
     */
    private static int toTransform(int angle, int mirrorBits) {
        int index = 0;
        switch (mirrorBits) {
            case 0: {
                switch (angle) {
                    case 0:
                        index = 0;
                        break;
                    case 90:
                        index = 6;
                        break;
                    case 180:
                        index = 3;
                        break;
                    case 270:
                        index = 5;
                        break;
                }
                break;
            }
            case 8192: {
                switch (angle) {
                    case 0:
                        index = 2;
                        break;
                    case 90:
                        index = 7;
                        break;
                    case 180:
                        index = 1;
                        break;
                    case 270:
                        index = 4;
                        break;
                }
                break;
            }
            case 16384: {
                switch (angle) {
                    case 0:
                        index = 1;
                        break;
                    case 90:
                        index = 4;
                        break;
                    case 180:
                        index = 2;
                        break;
                    case 270:
                        index = 7;
                        break;
                }
                break;
            }
            case 24576: {
                switch (angle) {
                    case 0:
                        index = 3;
                        break;
                    case 90:
                        index = 5;
                        break;
                    case 180:
                        index = 0;
                        break;
                    case 270:
                        index = 6;
                        break;
                }
            }
        }
        return index;
    }

    /**
     * Works out an effect and amount from materialItem, or else from shownItem's own effect word.
     * It draws the highlight box and effect icon when bit 128 of word 10 is set, stores each stat
     * into itemStatValues by its kind, and finally draws word 7. Mode 12 moves everything down 28
     * pixels.
     */
    private void drawItemDetails(Graphics g, short[] shownItem, short[] materialItem) {
        int effect = -1;
        int amount = 0;
        int offsetY;
        if (this.mode == 12) {
            offsetY = 28;
        } else {
            offsetY = 0;
        }
        if (materialItem != null) {
            int base;
            base = 5;
            byte column = 0;
            // A shownItem of kind 2 uses column 1 when its sub-kind in bits 10-12 is 1. Any other
            // sub-kind uses column 2 with base 2.
            if ((shownItem[0] >> 13 & 7) == 2) {
                if ((shownItem[0] >> 10 & 7) == 1) {
                    column = 1;
                } else {
                    column = 2;
                    base = 2;
                }
            }
            // The amount grows with every four steps of materialItem's low nibble. For example,
            // nibble 6 gives 5 * (6 / 4 + 1) = 10 and reads the effect from dataBuffer[113 + 2 * 3
            // + column].
            amount = base * ((materialItem[0] & 15) / 4 + 1);
            if ((effect = dataBuffer[113 + (materialItem[0] & 15) % 4 * 3 + column]) == 4 || effect == 5) {
                amount *= 8;
            }
        } else if ((shownItem[0] >> 13 & 7) <= 2 && (shownItem[10] & 127) > 0) {
            int base;
            base = 5;
            // Without a materialItem, bits 4-6 of word 10 give the effect and bits 0-2 the
            // multiplier.
            effect = shownItem[10] >> 4 & 7;
            if ((shownItem[0] >> 13 & 7) == 2 && (shownItem[0] >> 10 & 7) > 1) {
                base = 2;
            }
            amount = base * (shownItem[10] & 7);
            if (effect == 4 || effect == 5) {
                amount *= 8;
            }
        }
        for (byte i = 1; i < 6; ++i) {
            if (shownItem[i] == 0) continue;
            // Low 13 bits hold the value, and values above 1000 are negatives offset by 1000: 1003
            // becomes -3.
            int value = shownItem[i] & 8191;
            if (value > 1000) {
                value = -1 * (value - 1000);
            }
            if ((shownItem[10] & 128) == 0x80) {
                g.setColor(178, 198, 232);
                g.fillRect(85, 139 + offsetY, 88, 19);
                g.setColor(220, 228, 242);
                g.drawRect(86, 140 + offsetY, 84, 15);
            }
            if (amount > 0 && (shownItem[10] & 128) == 0x80) {
                // Effects 7 and 8 use icons 4 and 5, effects 0-6 map to themselves, and anything
                // else draws no icon.
                int icon = effect > 6 && effect < 9 ? effect - 3 : (effect > -1 && effect < 7 ? effect : -1);
                if (icon >= 0) {
                    if ((shownItem[10] & 127) != 0) {
                        g.setClip(88, 142 + offsetY, 23, 12);
                        // The icon strip is 12 pixels per row. Icons 0-3 are rows of its first
                        // 23-pixel column, and icons 4 and up are rows of the next column,
                        // starting one row down.
                        if (icon >= 4) {
                            g.drawImage(this.screenDrawer.pageIcon, 65, 142 + offsetY - (12 + (icon - 4) * 12), 0);
                        } else {
                            g.drawImage(this.screenDrawer.pageIcon, 88, 142 + offsetY - icon * 12, 0);
                        }
                        g.setClip(117, 142 + offsetY, 7, 12);
                        g.drawImage(this.screenDrawer.numberImage, 40, 142 + offsetY, 20);
                        this.screenDrawer.drawNumber(g, amount, 127, 142 + offsetY, 0, 1);
                    }
                    if (this.mode == 12 && (shownItem[10] & 127) == 0) {
                        g.setClip(91, 60, 23, 12);
                        if (icon >= 4) {
                            g.drawImage(this.screenDrawer.pageIcon, 68, 60 - (12 + (icon - 4) * 12), 0);
                        } else {
                            g.drawImage(this.screenDrawer.pageIcon, 91, 60 - icon * 12, 0);
                        }
                        g.setClip(122, 60, 7, 12);
                        g.drawImage(this.screenDrawer.numberImage, 45, 60, 20);
                        this.screenDrawer.drawNumber(g, amount, 132, 60, 0, 1);
                    }
                }
            }
            // Entries not named by any nonzero stat word keep their previous values.
            this.itemStatValues[shownItem[i] >> 13 & 7] = value;
        }
        this.screenDrawer.drawNumber(g, shownItem[7], 126, 64 + offsetY - 1, 0, 1);
    }

    /**
     * Fills the whole array from the stream and stops silently on any read error, leaving the
     * entries read so far. The byte counter wraps after 127, so at most 127 entries are read;
     * readShorts and writeShorts share both limits.
     */
    private static void readChars(DataInputStream stream, char[] chars) {
        try {
            for (byte i = 0; i < chars.length; i++) {
                chars[i] = stream.readChar();
            }
        } catch (Exception e) {
        }
    }

    private static void readShorts(DataInputStream stream, short[] values, int length) {
        try {
            for (byte i = 0; i < length; i++) {
                values[i] = stream.readShort();
            }
        } catch (Exception e) {
        }
    }

    private static void writeShorts(DataOutputStream stream, short[] values, int length) {
        try {
            for (byte i = 0; i < length; i++) {
                stream.writeShort(values[i]);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Copies the hero's stats into a unit row in initUnit's word layout, so stats[8] becomes word
     * 3, the value applyDamage adds to. A negative slot means no unit and is ignored.
     */
    private void storeStats(int slot) {
        if (slot < 0) {
            return;
        }
        this.battleStats[slot][2] = this.stats[16];
        this.battleStats[slot][3] = this.stats[8];
        this.battleStats[slot][4] = this.stats[14];
        this.battleStats[slot][5] = this.stats[9];
        this.battleStats[slot][6] = this.stats[15];
        this.battleStats[slot][7] = this.stats[11];
        this.battleStats[slot][8] = this.stats[13];
    }

    private void clearStallAndTraining() {
        this.stallOpen = false;
        this.trainingActive = false;
        // The mask 0x9fff clears bits 13 and 14 of the hero flag word and keeps the rest.
        this.actors[0][5] &= 0x9fff;
        packHeroBits();
        this.activeLabel = 0;
        // Words 11-13 of all 30 bag slots are reset, and the ids and amounts stay as they are.
        for (byte i = 0; i < 30; ++i) {
            this.bagSlots[i][13] = 0;
            this.bagSlots[i][12] = 0;
            this.bagSlots[i][11] = 0;
        }
    }

    /**
     * Gives a unit a random candidate index, a speed and flags, then a weighted pick from the
     * current opponent's row. Units whose statusEffects row 8 value is positive are left unchanged.
     */
    private void chooseEnemyAction(short unit) {
        if (this.statusEffects[unit][8][0] > 0) {
            return;
        }
        int idx;
        // At least one of slotAppearances 0-4 must differ from -2, or this loop never ends.
        do {
            idx = Math.abs(this.random.nextInt() % 5);
        } while (this.slotAppearances[idx] == -2);
        this.battleStats[unit][1] = (short) idx;
        // Speed 7-14 goes into the high byte of word 9, and applyDamage scales by it over 10,
        // giving 70% to 140%.
        int speed = Math.abs(this.random.nextInt() % 8) + 7;
        this.battleStats[unit][9] = (short) (speed << 8);
        // Bit 2048 selects the first damage formula and bit 0 is set too. Bit 15 of opponent word
        // 4 is moved down to bit 5, so 32768 >> 10 = 32.
        this.battleStats[unit][10] = (short) (2049 | (this.monsterTypes[this.currentMonster][4] & 32768) >> 10);
        int roll = Math.abs(this.random.nextInt() % 100);
        idx = 5;
        int sum = 0;
        // The weights are cumulative percents. For weights 50, 30, 20, 0, 0 and a roll of 65, the
        // sum passes 65 at 80, which picks entry 6. Rolls above the total fall back to entry 5.
        for (byte i = 0; i < 5; ++i) {
            sum += this.monsterTypes[this.currentMonster][i + 10];
            if (roll < sum) {
                idx = 5 + i;
                break;
            }
        }
        this.chosenActions[unit] = (byte) (idx - 5);
        this.battleStats[unit][11] = (short) (this.monsterTypes[this.currentMonster][idx] & 16383);
    }

    /**
     * Seeds a unit row from the current opponent row. Word 0 holds the slot number, which
     * applyDamage uses to find the attacker's statusEffects row, and the running values in words 3,
     * 5 and 6 start at zero.
     */
    private void initUnit(short slot) {
        this.battleStats[slot][0] = slot;
        this.battleStats[slot][2] = this.monsterTypes[this.currentMonster][5];
        this.battleStats[slot][3] = 0;
        this.battleStats[slot][4] = this.monsterTypes[this.currentMonster][0];
        this.battleStats[slot][5] = 0;
        this.battleStats[slot][6] = 0;
        this.battleStats[slot][7] = this.monsterTypes[this.currentMonster][1];
        this.battleStats[slot][8] = this.monsterTypes[this.currentMonster][2];
    }

    private void drawCreationScreen(Graphics g, SpriteDrawer spriteDrawer) {
        this.screenDrawer.drawMainMenu(g, spriteDrawer, cursorIndex);
        if (cursorIndex == 0) {
            drawFrame(g, spriteDrawer, mapOffsetX + 20, 41, 0, 0, 0, 0);
            // With cursorIndex 0 the frames sit at mapOffsetX + 20 and + 162; otherwise they sit
            // at + 10 and + 153.
            int rightX = mapOffsetX + 107 + 10 + 35 + 10;
            drawFrame(g, spriteDrawer, rightX, 42, 1, 32768, 0, 0);
        } else {
            drawFrame(g, spriteDrawer, mapOffsetX + 20 + 2 - 12, 41, 0, 0, 0, 0);
            int rightX = mapOffsetX + 107 + 10 + 6 - 15 + 35 + 10;
            drawFrame(g, spriteDrawer, rightX, 42, 1, 32768, 0, 0);
        }
        g.setColor(0);
        for (int i = 0; i < this.menuItems2.length; ++i) {
            // Anchor 20 is TOP | LEFT, and items are listed 18 pixels apart from y 62.
            g.drawChars(this.menuItems2[i], 0, this.menuItems2[i].length, 20 + 6, 62 + i * 18, 20);
        }
    }

    /**
     * Draws up to three named rows 50 pixels apart, skipping null names. It needs dropQueue,
     * created by startBattle, to hold at least three entries.
     */
    private void drawSlots(Graphics dst, SpriteDrawer spriteDrawer) {
        this.screenDrawer.drawSlotList(dst, cursorIndex, deleteCursor, this.dropQueue, this.textTable[0]);
        for (byte i = 0; i < 3; ++i) {
            if (this.textTable[0][i] == null) continue;
            drawFrame(dst, spriteDrawer, 43, 41 + i * 50, this.dropQueue[i] >> 15 & 1, this.dropQueue[i], 0, 0);
            drawOutlinedText(dst, this.textTable[0][i], 88, 37 + i * 50, -1);
        }
    }

    private void drawItemStats(Graphics g) {
        int offsetY = 0;
        if (this.mode == 12) offsetY = 28;
        // Only positions 0-3 and 6-8 are drawn, and a zero value shows as a bar 5 pixels below
        // where the number would start. Rows 0-3 stack 19 pixels apart at x 35, so row 2 is at y
        // 123.
        for (int i = 0; i < 9; ++i) {
            switch (i) {
                case 0:
                case 1:
                case 2:
                case 3: {
                    if (this.itemStatValues[i] == 0) {
                        drawBar(g, 35, 90 + i * 19 + offsetY, 43);
                        break;
                    }
                    g.setClip(35, 85 + i * 19 + offsetY, 7, 12);
                    g.drawImage(this.screenDrawer.numberImage, -42, 85 + i * 19 + offsetY, 20);
                    this.screenDrawer.drawNumber(g, this.itemStatValues[i], 78, 85 + i * 19 + offsetY, 1, 1);
                    break;
                }
                case 6: {
                    if (this.itemStatValues[i] == 0) {
                        drawBar(g, 117, 128 + offsetY, 43);
                        break;
                    }
                    g.setClip(117, 123 + offsetY, 7, 12);
                    g.drawImage(this.screenDrawer.numberImage, 40, 123 + offsetY, 20);
                    this.screenDrawer.drawNumber(g, this.itemStatValues[i], 160, 123 + offsetY, 1, 1);
                    break;
                }
                case 7: {
                    if (this.itemStatValues[i] == 0) {
                        drawBar(g, 117, 90 + offsetY, 43);
                        break;
                    }
                    g.setClip(117, 85 + offsetY, 7, 12);
                    g.drawImage(this.screenDrawer.numberImage, 40, 85 + offsetY, 20);
                    this.screenDrawer.drawNumber(g, this.itemStatValues[i], 160, 85 + offsetY, 1, 1);
                    break;
                }
                case 8: {
                    if (this.itemStatValues[i] == 0) {
                        drawBar(g, 117, 109 + offsetY, 43);
                        break;
                    }
                    g.setClip(117, 104 + offsetY, 7, 12);
                    g.drawImage(this.screenDrawer.numberImage, 40, 104 + offsetY, 20);
                    this.screenDrawer.drawNumber(g, this.itemStatValues[i], 160, 104 + offsetY, 1, 1);
                    break;
                }
            }
        }
    }

    /**
     * When the attacker's word 10 has bit 2048, damage is base + attacker bonus - target defence
     * (word 7 or 8 by side) - target bonus, scaled by speed over 10. For example, 20 + 5 - 7 - 3 =
     * 15 at speed 10 gives 15. Otherwise the base is negated, so word 3 decreases. The result is
     * added to the target's word 3.
     */
    private void applyDamage(int slot, int side, int target) {
        if ((this.battleStats[this.actorIndex][10] & 2048) == 2048) {
            this.damageAmounts[slot] = (short) ((this.damageAmounts[0] + this.statusEffects[this.battleStats[this.actorIndex][0]][9 + side][1] - this.battleStats[target][7 + side] - this.statusEffects[target][11 + side][1]) * (this.battleStats[this.actorIndex][9] >> 8 & 255) / 10);
            // The divide by 3 happens before the floor check, so a result still negative
            // afterwards also becomes 4.
            if (this.battleStats[this.actorIndex][11] < 0) {
                this.damageAmounts[slot] = (short) (this.damageAmounts[slot] / 3);
            }
            if (this.damageAmounts[slot] < 0) {
                this.damageAmounts[slot] = 4;
            }
            if (!this.onlineBattle && this.teamRole < 0) {
                // A random 70%-140% spread applies only in manual play while teamRole is negative.
                this.damageAmounts[slot] = (short) (this.damageAmounts[slot] * (Math.abs(this.random.nextInt() % 8) + 7) / 10);
            }
        } else {
            this.damageAmounts[slot] = (short) (-this.damageAmounts[0] * (this.battleStats[this.actorIndex][9] >> 8 & 255) / 10);
        }
        this.battleStats[target][3] = (short) (this.battleStats[target][3] + this.damageAmounts[slot]);
    }

    /**
     * Draws a 3-pixel black strip with a one-pixel yellow line along its middle row, inset one
     * pixel at each end.
     */
    private static void drawBar(Graphics graphics, int x, int y, int barWidth) {
        graphics.setColor(0);
        graphics.fillRect(x, y, barWidth, 3);
        graphics.setColor(255, 222, 99);
        graphics.drawLine(x + 1, y + 1, x + barWidth - 2, y + 1);
    }

    /**
     * Static entry point that runs one tick on the given canvas.
     */
    public static void advance(GameCanvas canvas) {
        canvas.refresh();
    }
}
