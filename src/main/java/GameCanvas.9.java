/*
 * Runs a tile-map battle game on a MIDP Canvas. It unpacks LZSS-compressed map data and keeps
 * small save blobs in RMS stores that each hold one record. It draws the scrolling tile view, a
 * minimap and dialog text, and drives turn-based battles. Battle state lives in battleStats, ten
 * slots of twelve shorts whose index 0 holds a unit id or -1. initSlots fills the slots, loadSlot
 * decodes an entry into one, and advanceTurn applies per-turn effects and picks the next actor
 * through selectUnit, which queues a sound in a ten-entry ring through loadSample. Most methods
 * catch every exception and carry on, so bad data leaves state partly drawn or partly filled
 * rather than raising an error.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas {
    public boolean loaded;
    public boolean dirty;
    public short blinkTimer;
    public boolean autoSave;
    public byte comboCount;
    public boolean initialized;
    public boolean paused;
    public ScreenCanvas heroState = new ScreenCanvas();
    public boolean busy2;
    public boolean busy3;
    public short[] attrs;
    public boolean confirmDialog;
    public boolean clear;
    public int gold2;
    public int experience2;
    public byte attackFrame = 0;
    public boolean drawMenu;
    public byte activeIndex;
    public boolean exiting2;
    public byte[][] extraData;
    public int distance;
    public boolean battleOver;
    public byte activeUnit;
    public byte armor;
    /**
     * Thirty bag entries of fourteen shorts each; advanceTurn reads bits 10-12 and 13-15 of index
     * 0 and the value at index 2 when an item is used.
     */
    public short[][] bagSlots = new short[30][14];
    public boolean allowInput;
    public int delay = 0;
    public short currentTarget;
    public int cameraX;
    /**
     * One entry per battle slot; -2 marks a slot that moveSelection skips, and resetState sets all
     * ten back to -2.
     */
    public short[] cooldowns = new short[10];
    public short[][] battleStats;
    public boolean hasPending;
    public byte actorIndex;
    public short budget;
    /**
     * Slot index of the player's own unit, or -1 when there is none; initSlots only claims a slot
     * when this is 0 or more.
     */
    public byte cursorSlot = -1;
    public boolean attacking;
    public boolean cursorVisible;
    public byte difficultyLevel;
    public boolean flashing;
    public byte cursorSlot2;
    public byte count;
    public boolean autoPlay;
    public byte lastMove = -1;
    public boolean battleMode = false;
    /**
     * One bit per map cell, lastScore times highScore bits rounded up to whole bytes, filled by
     * loadMapData.
     */
    public byte[] mapBits = null;
    /**
     * Size of the LZSS ring window; every window index is reduced modulo this value.
     */
    public int bufferSize = 4096;
    /**
     * The window write position starts this many bytes before the end of the window.
     */
    public int margin = 16;
    private static int tileCountX;
    private static int tileCountY;
    public int mapOffsetX;
    public int mapOffsetY;
    public int cursorX;
    public int cursorY;
    public int cursorCol;
    public int cursorRow;
    /**
     * Two layers of lastScore by highScore cells starting at offset 2, so cell (row, col) of a
     * layer is at layer*lastScore*highScore + row*lastScore + col + 2; -1 is an empty cell, the
     * high bit is a draw-pass flag and the low seven bits are an icon and palette index.
     */
    public byte[] mapData;
    public boolean bossActive;
    /**
     * Indexed by the low seven bits of a map cell, so 127 entries cover every value below 127 that
     * drawTiles accepts.
     */
    public Image[] icons = new Image[127];
    /**
     * Per dialog line: indexes 0-2 are an RGB colour read by drawDialog, and index 3 is a frame
     * index that is drawn when it is 6 or more.
     */
    public byte[][] actorFlags = new byte[40][4];
    public Random random = new Random();
    public byte endingPhase = 0;
    public char[][][] textTable;
    public char[][] chatLog = new char[40][];
    public byte column;
    public byte cursorIndex;
    public byte delayFrames;
    public byte frame;
    public short[] stats = new short[17];
    public int[] counters = new int[3];
    public byte[] heroInfo = new byte[7];
    public short[][] enemyRecords = new short[40][10];
    public int goal;
    public byte[][] enemies;
    public int elapsedTime;
    public boolean battleFinished = false;
    public byte mode;
    public int frame2;
    public boolean ended;
    /**
     * Used as the map's column count in every cell-index formula; read from the first decoded
     * byte.
     */
    public int lastScore;
    /**
     * Used as the map's row count; read from the second decoded byte.
     */
    public int highScore;
    public short[][][] cutsceneData = new short[10][12][2];
    /**
     * The next ten arrays form a ring of sound channels indexed by noteIndex, all written together
     * by loadSample.
     */
    public byte[][] musicTracks = new byte[10][];
    public int[] soundPos = new int[10];
    public int[] soundLen = new int[10];
    public int[] soundLoop = new int[10];
    public int[] soundPriority = new int[10];
    public byte[] channelVolumes = new byte[10];
    public byte[] channelPans = new byte[10];
    public short[] channelPitches = new short[10];
    public boolean[] channelMuted = new boolean[10];
    /**
     * Next ring position to overwrite; it wraps from 9 back to 0, so an eleventh sound replaces
     * the oldest one.
     */
    public int noteIndex = 0;
    public boolean turnPending;

    // LZSS decoder: a two-byte output length, then flag bytes choosing literals or back-references
    private byte[] decompress(InputStream stream) {
        // The first two stream bytes give the output length in little-endian order, for example
        // 0x10, 0x02 gives 0x0210 = 528 bytes.
        int outPos = 0;
        byte[] window = new byte[bufferSize];
        byte[] out = null;
        for (int i = 0; i < window.length; i++) {
            // The window starts filled with 32, so back-references that reach before any written
            // data copy that byte.
            window[i] = 32;
        }
        int windowPos = bufferSize - margin;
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
                            srcPos %= bufferSize;
                            windowPos++;
                            windowPos %= bufferSize;
                        }
                    } else {
                        window[windowPos] = (byte) (stream.read() & 0xFF);
                        out[outPos++] = window[windowPos];
                        windowPos++;
                        windowPos %= bufferSize;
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

    private byte[] loadMapData(InputStream stream) {
        int offset = 8194;
        byte[] bs = null;

        try {
            bs = decompress(stream);
            lastScore = bs[0];
            highScore = bs[1];
            // Bit count is width times height rounded up to whole bytes; a 64 by 64 map needs 4096
            // bits, that is 512 bytes.
            mapBits = new byte[(highScore * lastScore + 7) / 8];
            for (int i = 0; i < mapBits.length; i++) {
                // The bit plane is copied from a fixed position in the decoded data; any failure
                // leaves mapBits partly filled and still returns the decoded bytes.
                mapBits[i] = bs[offset++];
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
        try {
            RecordStore store;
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
            graphics.fillRect(0, 0, 176, 220);
            graphics.fillRect(24, 40, 176, 220);
            frame2 = 0;
            // Rows are drawn in eight interleaved passes, frame2 then frame2+8 and so on, so pass
            // 0 covers rows 0, 8, 16 and so on.
            while (frame2 < 8) {
                for (int row = frame2; row < highScore; row += 8) {
                    for (int col = 0; col < lastScore; col++) {
                        // Layer 1 is tested before layer 0, and the break keeps only the first
                        // non-empty, non-background cell; each map cell becomes a 2x2 block whose
                        // origin is at (24, 40).
                        for (int layer = 1; layer >= 0; layer--) {
                            byte cell;
                            int colorIndex;
                            if ((cell = mapData[layer * lastScore * highScore + row * lastScore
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
                frame2++;
            }

            graphics.setColor(0, 0, 0);
            if (ended) {
                graphics.setColor(255, 0, 0);
            } else {
                graphics.setColor(100, 0, 0);
            }
            // Markers are 5x5 squares offset by -2 so they are centred on the position; extraData
            // and enemies entries hold cell coordinates at indexes 1 and 2, doubled to match the
            // 2-pixel cells.
            graphics.fillRect(cursorX / 8 - 2 + 24, cursorY / 8 - 2 + 40, 5, 5);
            if (ended) {
                graphics.setColor(0, 0, 255);
            } else {
                graphics.setColor(0, 0, 100);
            }
            for (int i = 0; extraData != null && i < extraData.length; i++) {
                graphics.fillRect((extraData[i][1] << 1) - 2 + 24,
                        (extraData[i][2] << 1) - 2 + 40, 5, 5);
            }
            if (ended) {
                graphics.setColor(255, 255, 255);
            } else {
                graphics.setColor(100, 100, 100);
            }
            for (int i = 0; i < enemies.length; i++) {
                graphics.fillArc((enemies[i][1] << 1) - 2 + 24,
                        (enemies[i][2] << 1) - 2 + 40, 5, 5, 0, 360);
            }
            // Flipping ended on every call switches the markers between bright and dim colours, so
            // repeated redraws make them blink.
            ended = !ended;
        } catch (Exception e) {
        }
    }
    public final void saveProfile(String name, String value) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bytes);
        try {
            // Both strings are written with writeUTF into one record named "pi", and loadProfile
            // reads them back in the same order.
            output.writeUTF(name);
            output.writeUTF(value);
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
                heroState.drawPanel(graphics, 2);
            } else {
                heroState.drawPanel(graphics, 3);
            }
            graphics.setClip(0, 0, 176, 220);
            String text = null;
            // The text colour comes from the line's RGB flags, and pure white is drawn as black
            // instead; the colour 255, 255, 0 is what turns on allowInput and the reply prompt.
            if (primary != null && actorFlags[cursorIndex] != null) {
                if ((actorFlags[cursorIndex][0] & 0xFF) == 255
                        && (actorFlags[cursorIndex][1] & 0xFF) == 255
                        && (actorFlags[cursorIndex][2] & 0xFF) == 255) {
                    graphics.setColor(0, 0, 0);
                } else {
                    graphics.setColor(actorFlags[cursorIndex][0] & 0xFF,
                            actorFlags[cursorIndex][1] & 0xFF, actorFlags[cursorIndex][2] & 0xFF);
                }
                if ((actorFlags[cursorIndex][0] & 0xFF) == 255
                        && (actorFlags[cursorIndex][1] & 0xFF) == 255
                        && (actorFlags[cursorIndex][2] & 0xFF) == 0) {
                    this.allowInput = true;
                } else {
                    this.allowInput = false;
                }
                text = new String(chatLog[cursorIndex]);
            }
            // A secondary line, when present, replaces the primary text and drawing colour.
            if (secondary != null && secondary[cursorIndex] != null) {
                graphics.setColor(255, 255, 255);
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
                graphics.setColor(0, 0, 0);
                for (int i = 0; i < lines - 1; i++) {
                    graphics.drawString(text.substring(i * 8, (i + 1) * 8), 35,
                            14 + i * 15 + 7, 20);
                }
                // An empty text gives 0 lines, so this substring gets a negative index and throws;
                // the outer catch then stops drawing quietly.
                graphics.drawString(text.substring((lines - 1) * 8), 35, 14 + (lines - 1) * 15 + 7, 20);
                if (this.allowInput && mode != 23) {
                    graphics.drawString("回复", 6, 180, 20);
                }
                if (primary != null && actorFlags[cursorIndex][3] >= 6) {
                    drawFrame(graphics, drawer, 16, 21, 3, 0, actorFlags[cursorIndex][3], 0);
                }
            }
        } catch (Exception e1) {
        }
    }

    private void drawTiles(Graphics graphics, boolean show) {
        // While bossActive is set only the minimap is shown, and only on the pass where show is
        // true.
        if (bossActive) {
            if (show) {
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
        for (int r = 0; r < tileCountX; r++) {
            for (int c = 0; c < tileCountY; c++) {
                for (int layer = 0; layer < 2; layer++) {
                    try {
                        int index;
                        // The index is only read when it falls inside mapData; otherwise cell
                        // keeps the value from the previous iteration.
                        if ((index = layer * lastScore * highScore + (cursorCol + r + offsetX)
                                * lastScore + cursorRow + c + offsetY + 2) < mapData.length) {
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
                    if (show) {
                        if ((cell & 0x80) != 128) {
                            continue;
                        }
                    } else if ((cell & 0x80) == 128) {
                        break;
                    }
                    try {
                        if ((cell &= 0x7F) < 127 && icons[cell] != null) {
                            // Tiles are 16 pixels; row r is drawn at mapOffsetY + (r + offsetX) *
                            // 16, and tileCountX counts rows while tileCountY counts columns.
                            graphics.drawImage(icons[cell], mapOffsetX + (c + offsetY) * 16,
                                    mapOffsetY + (r + offsetX) * 16, 0);
                        }
                    } catch (Exception e1) {
                    }
                }
            }
        }
    }

    private static void writeString(DataOutputStream output, char[] text) {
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
        if (cursorSlot >= 0) {
            battleStats[cursorSlot][0] = (short) cursorSlot;
            storeStats(cursorSlot);
        }
        if (!autoPlay) {
            // Slots 5 to 4 + count are the unit slots, left empty in autoPlay mode.
            for (byte i = 5; i < 5 + count; i++) {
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
    private void resetState() {
        currentTarget = -1;
        turnPending = false;
        cutsceneData = (short[][][]) null;
        delay = 0;
        battleStats = (short[][]) null;
        budget = 0;
        cameraX = 0;
        battleOver = false;
        attackFrame = 0;
        dirty = true;
        blinkTimer = 0;
        for (byte i = 0; i < 10; i++) {
            cooldowns[i] = -2;
        }
        cursorSlot2 = 0;
        hasPending = false;
        battleFinished = false;
    }
    private void startGame() {
        resetState();
        battleMode = false;
        endingPhase = 7;
        sendRecord((short) -6);
        autoPlay = false;
        releaseImages(0);
        frame = 5;
        drawMenu = true;
    }
    private void moveSelection(int direction) {
        // -1 moves to the nearest earlier slot and -2 to the nearest later one, skipping cooldown
        // entries of -2; -3 and -4 jump to the first usable slot in 0-4 or 5-9. If nothing
        // matches, cursorSlot2 is left as it was.
        if (direction == -1) {
            for (byte i = (byte)(cursorSlot2 - 1); i >= 0; i--) {
                if (cooldowns[i] != -2) {
                    cursorSlot2 = i;
                    return;
                }
            }
        }
        if (direction == -2) {
            for (byte i = (byte)(cursorSlot2 + 1); i < 10; i++) {
                if (cooldowns[i] != -2) {
                    cursorSlot2 = i;
                    return;
                }
            }
        }
        if (direction == -3) {
            for (byte i = 0; i < 5; i++) {
                if (cooldowns[i] != -2) {
                    cursorSlot2 = i;
                    return;
                }
            }
        }
        if (direction == -4) {
            for (byte i = 5; i < 10; i++) {
                if (cooldowns[i] != -2) {
                    cursorSlot2 = i;
                    return;
                }
            }
        }
    }
    private void readEntries(DataInputStream stream) {
        try {
            // The format is a count byte, then per entry ten shorts, a name-length byte with the
            // name, and a repeat short only when autoSave is set.
            byte entryCount = stream.readByte();
            int unused = 0;
            for (byte i = 0; i < entryCount; i++) {
                short[] entry = new short[11];
                readShorts(stream, entry, 10);
                char[] name = new char[stream.readByte()];
                readChars(stream, name);
                short repeat = 1;
                if (autoSave) {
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
    private void addProgress(int experienceDelta, int goldDelta, int stepDelta) {
        // Experience and the third counter only grow while heroInfo[2] is 75 or less; steps always
        // count, and the last deltas are kept in gold2 and experience2.
        if (heroInfo[2] <= 75) {
            counters[0] += experienceDelta;
            counters[2] += goldDelta;
        }
        counters[1] += stepDelta;
        gold2 = stepDelta;
        experience2 = experienceDelta;
        distance += stepDelta;
        if (counters[0] >= goal) {
            heroInfo[2]++;
            elapsedTime = goal;
            // Raising goal to Integer.MAX_VALUE makes this level-up fire once; elapsedTime keeps
            // the threshold that was reached.
            goal = Integer.MAX_VALUE;
            sendRecord((short) 80);
            stats[8] = 0;
            stats[9] = 0;
            exiting2 = true;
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
            // gives 12) and the low byte holds entry[7], which selectUnit later passes to
            // loadSample as the sound id.
            battleStats[slot][9] = (short) ((level << 8) + entry[7]);
            battleStats[slot][11] = stats[10 + kind * 2];
            if (Math.abs(random.nextInt() % 100) >= (entry[5] & 127) && comboCount < 2) {
                // Adding 32768 to the short sets its sign bit as a flag; the roll succeeds when it
                // reaches the threshold in the low seven bits of entry[5], and comboCount allows
                // at most two flagged slots in a row.
                battleStats[slot][11] += 32768;
                comboCount++;
            } else {
                comboCount = 0;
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
        // A finished battle either sends code 199 in autoPlay mode, after lowering difficulty when
        // the player's slot is above 4, or restarts through startGame.
        if (battleFinished) {
            difficultyLevel = 1;
            attackFrame = 2;
            if (autoPlay) {
                if (cursorSlot > 4) {
                    difficultyLevel = 0;
                }
                sendRecord((short) 199);
                return;
            }
            startGame();
            delayFrames = 11;
            return;
        }
        for (int i = 0; i < 10; i++) {
            if (battleStats[i][4] > 0) {
                // Every slot with index 4 above zero loses index 2 minus index 5 plus index 6 from
                // index 3, each read from the second column of that unit's cutsceneData rows.
                battleStats[i][3] -= cutsceneData[battleStats[i][0]][2][1]
                        - cutsceneData[battleStats[i][0]][5][1]
                        + cutsceneData[battleStats[i][0]][6][1];
            }
        }
        // The acting slot's indexes 3 and 5 are copied into stats[8] and stats[9], so later
        // changes to stats[9] are written back to the slot.
        stats[8] = battleStats[slot][3];
        stats[9] = battleStats[slot][5];
        for (int i = 0; i < 10; i++) {
            for (byte j = 0; j < 14; j++) {
                // The first column of each cutsceneData row counts down by one per turn and stops
                // at zero.
                if (cutsceneData[i][j][0] > 0) {
                    cutsceneData[i][j][0]--;
                }
            }
        }
        battleStats[slot][1] = (short) cursorSlot2;
        if (cursorVisible) {
            // Java adds before it applies &, so this is ((1 + (bag >> 10)) & 7) << 6, which puts a
            // 3-bit value into the kind field that loadSlot reads; a bag value of 0x0400 gives 2
            // << 6 = 128.
            battleStats[slot][10] = (short) ((1 + (bagSlots[activeIndex][0] >> 10) & 7) << 6);
            battleStats[slot][9] = 20;
            battleStats[slot][11] = bagSlots[activeIndex][2];
            useItem(activeIndex, bagSlots[activeIndex][0] >> 13 & 7);
            cursorIndex = 0;
            column = 0;
        }
        if (attacking) {
            // The bonus is added to stats[9] and then capped at stats[15], so stats[9] never ends
            // above it.
            int bonus = (enemyRecords[activeIndex + 5][5] >> 7 & 511)
                    + (enemyRecords[activeIndex + 5][8] & 0xff) * enemyRecords[activeIndex + 5][9];
            stats[9] = (short) (stats[9] + bonus);
            if (stats[9] > stats[15]) {
                stats[9] = stats[15];
            }
            battleStats[slot][5] = stats[9];
        }
        if (!autoPlay) {
            for (byte j = 5; j < 10; j++) {
                if (battleStats[j][0] != -1) {
                    spawnUnit((short) j);
                }
            }
        }
        flashing = false;
        // Without a pending move outside autoPlay, the first occupied slot with index 9 not equal
        // to -1 acts at once, and the delay setup further down is skipped.
        if (lastMove < 0 && !autoPlay) {
            for (byte j = 0; j < 10; j++) {
                if (battleStats[j][0] >= 0 && battleStats[j][9] != -1) {
                    selectUnit(j);
                    break;
                }
            }
            cursorVisible = false;
            attacking = false;
            return;
        }
        sendRecord((short) 197);
        cursorVisible = false;
        attacking = false;
        // Otherwise code 197 is sent and the next step waits for the frame and delay counters.
        delayFrames = 7;
        delay = 100;
    }
    private void selectUnit(int slot) {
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
            // The sign bit of the unit's cooldown chooses type 0 or 1, and type 1 mutes the
            // channel; only a cooldown of exactly 2 selects type 2, which reads the sound from a
            // record store.
            loadSample(battleStats[slot][9] & 255, cooldowns[battleStats[slot][0]] >> 15 & 1,
                    cooldowns[battleStats[slot][0]], 10, kind);
        } else {
            int kind = 10;
            if (battleStats[slot][1] >= 5 && battleStats[slot][1] < 10
                    || battleStats[slot][1] > 9
                            && (battleStats[actorIndex][0] & 2048) == 2048) {
                kind = 11;
            }
            if (cooldowns[battleStats[slot][0]] == 2) {
                loadSample(battleStats[slot][9] & 255, 2, (short) 0, 11, kind);
            } else {
                loadSample(battleStats[slot][9] & 255,
                        cooldowns[battleStats[slot][0]] >> 15 & 1,
                        cooldowns[battleStats[slot][0]], 11, kind);
            }
        }
        // These fields record the acting slot, its target from index 1 and its unit id from index
        // 0, and hasPending marks the action as waiting.
        actorIndex = (byte) slot;
        hasPending = true;
        activeUnit = (byte) battleStats[actorIndex][1];
        armor = (byte) battleStats[actorIndex][0];
    }
    private void loadSample(int id, int type, short pan, int volume, int priority) {
        if (type < 2) {
            byte[] data = null;
            try {
                InputStream stream;
                int length;
                // Resource sounds start with a length byte followed by that many data bytes.
                data = new byte[length = (stream = openResource("a6",6,id)).read()
                        & 0xFF];
                stream.read(data);
                stream.close();
            } catch (Exception e1) {
            }
            musicTracks[noteIndex] = data;
        } else {
            // Type 2 and above reads record store "a" followed by the id, for example "a5".
            musicTracks[noteIndex] = readRecord(
                    new StringBuffer().append("a").append(id).toString(), true);
        }
        soundPos[noteIndex] = 0;
        // Byte 0 counts two-byte items plus a two-byte header; data[0] = 3 gives soundLen 8, and
        // soundLoop is then the byte at index 7.
        soundLen[noteIndex] = (short) (musicTracks[noteIndex][0] * 2 + 2);
        soundLoop[noteIndex] = musicTracks[noteIndex][soundLen[noteIndex] - 1];
        if (volume < 10) {
            // Values below 10 map to volume % 5 * 6 + 2 + volume / 5, so 7 gives 15; values of 10
            // or more give 32 plus the low bit, so 10 gives 32 and 11 gives 33.
            soundPriority[noteIndex] = (short) (volume % 5 * 6 + 2 + volume / 5);
        } else {
            soundPriority[noteIndex] = (short) (32 + (volume & 1));
        }
        channelVolumes[noteIndex] = (byte) priority;
        channelPans[noteIndex] = (byte) volume;
        channelPitches[noteIndex] = pan;
        if (type == 1) {
            channelMuted[noteIndex] = true;
        } else {
            channelMuted[noteIndex] = false;
        }
        noteIndex++;
        noteIndex %= 10;
    }
}
