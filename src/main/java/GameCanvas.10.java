/*
 * Holds the state of a MIDP Canvas game screen and carries out several of its steps. It replays a
 * byte-coded event stream into the cell bitmap, the bag, the counters and the stage flags. It sets
 * up battle units from a per-opponent table and applies damage between them. It also draws the
 * menu, slot list, item card and HUD numbers. Methods share the public fields rather than passing
 * values, so battleGrid and currentNpc must be set before spawnUnit or initUnit read them. Event
 * replay runs from coins up to eventIndex, can stop early, and keeps in coins the position to
 * resume from.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas
        extends Canvas {
    public boolean paused;
    /**
     * drawCard fills this by the three-bit kind in bits 13-15 of each stat word, and drawHud reads
     * entries 0-3 and 6-8, so it must hold at least nine entries.
     */
    public int[] scores;
    public boolean dirty;
    public int lastKey = -1;
    public boolean confirmDialog;
    public ScreenCanvas heroState = new ScreenCanvas();
    public boolean hurt;
    /**
     * drawCard reads entries 113 to 124 (113 + 3 * (0..3) + column 0..2), which ends exactly at
     * the last of the 125 bytes.
     */
    public byte[] dataBuffer = new byte[125];
    public byte enemyCount;
    public char[] captionText;
    /**
     * Entry 0 is the base amount that applyDamage reads, and the other entries receive each
     * computed hit.
     */
    public short[] damage = new short[5];
    public boolean busy3;
    public int eventIndex;
    public int coins;
    public short bonus;
    public byte stage;
    public boolean loaded;
    public boolean hasSkillHint;
    public boolean busy2;
    public boolean menuVisible;
    public boolean active;
    public byte currentNpc;
    public int distance;
    /**
     * For each unit, spawnUnit stores which of the five weighted entries (0-4) it picked.
     */
    public byte[] dialogStep = new byte[10];
    public byte bonusFlags;
    /**
     * Thirty bag slots of 14 words. Word 0 is the item id that events match, word 10 is the amount
     * that negative events subtract from, and words 11-13 are cleared by clearBattleState.
     */
    public short[][] bagSlots = new short[30][14];
    public short[][] doorData;
    public char[] extraChars;
    /**
     * Entries 0-4 are the spawn candidates, and spawnUnit never picks one holding -2. startLevel
     * sets count entries from index 5 to 2 and copies the hero flag word into entry 0.
     */
    public short[] cooldowns = new short[10];
    /**
     * One row per unit, laid out as initUnit writes it. Word 3 collects applyDamage results, word
     * 9 holds speed in its high byte, word 10 holds flags and word 11 the weighted pick.
     */
    public short[][] battleStats;
    public byte actorIndex;
    public byte cursorSlot = -1;
    public boolean inMatch;
    public byte stepCounter;
    /**
     * Set from stage by event 67, it gives how many cooldown entries, starting at index 5,
     * startLevel marks.
     */
    public byte count;
    /**
     * Recreated with 15 entries by each startLevel. drawSlots reads the first three, and bit 15
     * selects the frame variant.
     */
    public short[] dropQueue;
    public boolean autoPlay;
    public boolean editing;
    public boolean blocked;
    /**
     * Below zero allows the pause and stage events in loadState and the random spread in
     * applyDamage. A value of 0 makes startLevel stop after record 196.
     */
    public byte lastMove = -1;
    public char[] chatText;
    public int mapOffsetX;
    public Random random = new Random();
    public byte endingPhase = 0;
    public short experience = 0;
    public byte dialogIndex = 0;
    public char[][] menuItems2;
    public char[][][] textTable;
    public char[][][] activeTexts;
    public char[][][][] textSets;
    public byte cursorIndex;
    public byte cursorY2;
    public byte textLine;
    public byte delayFrames;
    public byte effectPhase;
    public byte frame;
    public short[] stats = new short[17];
    /**
     * Entry 0 is moved by event 64 and by decayTimer, entry 1 by event 8, and entry 2 by event 65.
     */
    public int[] counters = new int[3];
    public byte[] equipment2 = new byte[7];
    /**
     * Packs four two-bit cell states per byte: cell c lives in byte c >> 2 at bits 2 * (c & 3).
     */
    public byte[] bitmap = new byte[256];
    /**
     * Row 0 word 5 is the hero flag word. Bits 13-14 are cleared by clearBattleState, and
     * bonusFlags is ORed in from bit 11 upward.
     */
    public short[][] actors = new short[100][6];
    public int goal;
    public byte[][] enemies;
    /**
     * One row per opponent, chosen by currentNpc. Words 0, 1, 2 and 5 seed unit stats, bit 15 of
     * word 4 becomes a unit flag, words 5-9 are the pick candidates and words 10-14 their percent
     * weights.
     */
    public short[][] battleGrid;
    public byte borderStyle;
    public boolean mapDirty;
    public boolean loadingTexts;
    public int elapsedTime;
    public DataInputStream dataStream;
    public char[][] itemNames2;
    public int itemIndex;
    public byte textSetIndex;
    public byte mode;
    /**
     * Parallel to bossLevels: entry i holds the text stored for the cell in bossLevels[i], and
     * null marks a free entry.
     */
    public char[][] helpLines = new char[15][];
    public short[] bossLevels = new short[15];
    /**
     * Per-unit table: spawnUnit skips units whose row 8 value is positive, and applyDamage adds
     * row 9 + side and subtracts row 11 + side.
     */
    public short[][][] cutsceneData = new short[10][12][2];
    /**
     * Thirty-six command arrays. Each starts, at the offset drawPart is given, with two position
     * bytes followed by the commands passed to drawCommands.
     */
    public byte[][] shapeData = new byte[36][];
    /**
     * drawPart reads this table as x coordinates and noteTableB as y coordinates, and envelopeA
     * and envelopeB pick the start and end entry for each of the 36 parts.
     */
    public short[] noteTableA = {57, 141, 37, 161, 67, 131, 37, 161, 57, 141, 46, 128};
    public short[] noteTableB = {128, 128, 137, 137, 153, 153, 166, 166, 177, 177, 153, 153};
    public byte[] envelopeA = new byte[36];
    public byte[] envelopeB = new byte[36];
    public short[] rhythm = new short[36];
    /**
     * These four fields hold the start x, start y, end x and end y that the last drawPart call
     * used.
     */
    public int noteDuration;
    public int noteStart;
    public int noteDuration2;
    public int endX;
    public byte[] flags2 = new byte[4];
    public char[][] headerText;

    /**
     * Draws one part at a point between two table positions. The two bytes at offset are fractions
     * out of 256 along x and along y, and even-numbered parts are drawn flipped.
     */
    private void drawPart(Graphics dst, SpriteDrawer spriteDrawer, int index, int offset) {
        int pos = offset;
        boolean flip = false;
        byte[] commands = this.shapeData[index];
        if ((index & 1) == 0) {
            flip = true;
        }
        // Masking with 0xFF turns the byte into 0-255, so 256ths never step past the end point.
        int x = commands[pos++] & 0xFF;
        int y = commands[pos++] & 0xFF;
        this.noteDuration = noteTableA[envelopeA[index]];
        this.noteStart = noteTableB[envelopeA[index]];
        this.noteDuration2 = noteTableA[envelopeB[index]];
        this.endX = noteTableB[envelopeB[index]];
        // The point is interpolated. With start x 57, end x 67 and x byte 128, it lands at 57 +
        // (10 * 128 >> 8) = 62. Commands are read after the two position bytes.
        drawCommands(dst, spriteDrawer, commands, pos, this.noteDuration + ((this.noteDuration2 - this.noteDuration) * x >> 8), this.noteStart + ((this.endX - this.noteStart) * y >> 8), flip, rhythm[index]);
    }

    /**
     * Calls saveRecord with no data for "ft", then h20-h24, a0-a4 and cl0-cl4, and finally "s20":
     * seventeen calls in a fixed order.
     */
    private void loadAssets() {
        saveRecord("ft", null, 0, 0);
        for (int i = 0; i < 5; i++) {
            saveRecord(new StringBuffer().append("h2").append(i).toString(), null, 0, 0);
            saveRecord(new StringBuffer().append("a").append(i).toString(), null, 0, 0);
            saveRecord(new StringBuffer().append("cl").append(i).toString(), null, 0, 0);
        }
        saveRecord("s20", null, 0, 0);
    }

    private void startLevel() {
        // Because && binds tighter than ||, the text clause blocks only while texts are loaded and
        // no stream is open. Any other busy flag, or a mode other than 5, also returns.
        if (this.mapDirty || this.loaded || this.active || this.menuVisible || this.activeTexts != null && this.dataStream == null || this.mode != 5 || this.editing || this.busy3) {
            return;
        }
        // A pending chat text is reported with record 130 and dropped before the level starts.
        if (this.chatText != null) {
            sendRecord((short) 130);
            this.chatText = null;
        }
        this.stepCounter = 0;
        this.effectPhase = 0;
        this.delayFrames = 0;
        mapDirty = false;
        this.dropQueue = new short[15];
        // With lastMove 0 the method sends record 196 and stops, so inMatch, the cooldowns and
        // menuVisible are left unchanged.
        if (lastMove == 0) {
            sendRecord((short) 196);
            return;
        }
        // count must stay at most 5 for these writes to fit within the ten cooldown entries.
        for (int i = 5; i < 5 + this.count; ++i) {
            this.cooldowns[i] = (short) 2;
        }
        this.inMatch = true;

        this.cooldowns[0] = actors[0][5];

        this.cursorSlot = (byte) 0;
        // Slots are built only on the first start, and later starts reuse the existing
        // battleStats.
        if (battleStats == null) {
            initSlots();
        }

        frame = 8;
        // Setting menuVisible also makes the guard above reject further calls until it is cleared.
        menuVisible = true;
    }

    /**
     * Reads one event per step, from coins up to eventIndex - 1, each led by a code byte. Event 67
     * can stop early and leave the stream open for a later call. A full run finishes by sending
     * record -6, closing the stream and resetting coins.
     */
    private void loadState(DataInputStream stream) {
        byte code;
        try {
            int step;
            // Starting at coins lets a call resume right after the event where event 67 stopped.
            for (step = this.coins; step < this.eventIndex; ++step) {
                switch (code = stream.readByte()) {
                    case 0: {

                        short cell = stream.readShort();
                        byte state = stream.readByte();
                        // each cell holds a two-bit state
                        byte packed = (byte) ((this.bitmap[cell >> 2 & 16383] & ~(3 << ((cell & 3) << 1))) | state << ((cell & 3) << 1));
                        // Clears the cell's two bits and then ORs in the new state. For example,
                        // cell 6 uses byte 1 with shift 4, so mask ~0x30 is applied before state
                        // << 4.
                        this.bitmap[cell >> 2 & 16383] = packed;

                        // State 1 moves the pending extraChars into the first free help entry
                        // together with its cell. This happens only if extraChars is non-null, and
                        // only one entry is filled, since extraChars is consumed.
                        if (state == 1) {
                            int slot;
                            for (slot = 0; slot < this.helpLines.length; ++slot) {
                                if (this.helpLines[slot] != null || this.extraChars == null) {
                                    continue;
                                }
                                this.bossLevels[slot] = cell;
                                this.helpLines[slot] = this.extraChars;
                                this.extraChars = null;
                                sendRecord((short) 81);
                                break;
                            }
                        }

                        // State 2 removes the first entry for this cell by shifting the later
                        // entries down one. The last text becomes null while the last bossLevels
                        // value stays as it was.
                        if (state == 2) {
                            int slot;
                            for (slot = 0; slot < this.bossLevels.length; ++slot) {
                                if (this.bossLevels[slot] != cell) {
                                    continue;
                                }
                                for (int j = slot; j < this.bossLevels.length - 1; ++j) {
                                    this.bossLevels[j] = this.bossLevels[j + 1];
                                    this.helpLines[j] = this.helpLines[j + 1];
                                }
                                this.helpLines[this.helpLines.length - 1] = null;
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
                        // 4 payload bytes (2 id, 1 amount, 1 chance) and set effectPhase 6
                        // instead.
                        if (this.bagSlots[29][0] != 0 && (code == 74 || code == 75)) {
                            stream.skip(4L);

                            this.effectPhase = 6;
                            this.doorData = null;
                            this.itemNames2 = null;
                            break;
                        }
                        int itemId = stream.readShort();
                        int amount = stream.readByte();

                        this.endingPhase = 7;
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

                            if (this.doorData != null && amount > 0) {
                                // There is a 15-in-100 chance of setting bit 128 of word 10 on
                                // items whose kind bits are below 3. drawCard draws the highlight
                                // box and effect icon for that bit.
                                if (Math.abs(this.random.nextInt() % 100) < 15 && (this.doorData[0][0] >> 13 & 0x07) < 0x03) {
                                    this.doorData[0][10] = 128;
                                }
                                // A positive amount adds that many copies of the loaded item.
                                for (byte i = 0; i < amount; ++i) {
                                    this.addItem(this.doorData[0], this.itemNames2[0], false);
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
                                    short[] arrsh = this.bagSlots[v];
                                    arrsh[10] = (short) (arrsh[10] - amount);
                                    if (this.bagSlots[v][10] > 0) continue;
                                    this.removeItem(v);
                                }
                            }
                            // Clearing both scratch arrays keeps the next event from reusing this
                            // item.
                            this.doorData = null;
                            this.itemNames2 = null;
                            // After an item is applied, event 74 sets enemyCount to 1 and sends
                            // record 218, while events 4 and 75 send record -6. When the roll
                            // fails, only event 74 reacts, setting enemyCount to 0 and sending
                            // record 218.
                            if (code == 74) {
                                this.enemyCount = (byte) 1;
                                sendRecord((short) 218);
                                break;
                            }
                            sendRecord((short) -6);
                            break;
                            }
                        if (code != 74) break;
                        this.enemyCount = (byte) 0;
                        sendRecord((short) 218);
                        break;
                    }
                    case 8: {
                        int val = stream.readInt();

                        // Event 8 adds the same int to counters[1] and to distance.
                        counters[1] += val;
                        distance += val;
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
                        this.equipment2[1] = stream.readByte();
                        // Texts are loaded from "c" starting at three times the read byte.
                        this.headerText = this.loadTexts("c", 1, 3, this.equipment2[1] * 3);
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
                        if (this.lastMove >= 0) {
                            // With lastMove at or above 0, event 66 returns before reading its
                            // four bytes. coins is not advanced and dataStream stays set.
                            return;
                        }

                        for (int i = 0; i < this.flags2.length; ++i) {
                            // Otherwise the four flag bytes are read, record 211 is sent and the
                            // stage is reset with -1.
                            this.flags2[i] = stream.readByte();
                        }

                        if (this.lastMove >= 0) break;
                        sendRecord((short) 211);
                        this.setStage(-1);
                        break;
                    }
                    case 67: {
                        // Event 67 is the pause point. It runs only while lastMove is negative and
                        // battleGrid exists; otherwise it is skipped.
                        if (this.lastMove >= 0) {
                            break;
                        }

                        if (this.battleGrid == null) {
                            break;
                        }
                        this.currentNpc = (byte) 0;
                        this.count = (byte) this.stage;
                        this.startLevel();
                        // The resume position passes through a byte cast, so it holds step numbers
                        // up to 127.
                        this.coins = (byte) (step + 1);
                        return;
                    }
                    case 68: {
                        this.bonus = (short) stream.readShort();
                        sendRecord((short) 213);
                        break;
                    }
                    case 69: {
                        this.cursorY2 = stream.readByte();
                        this.borderStyle = (byte) 0;
                        // Event 69 reads three bytes and needs enemies to hold a row 0.
                        this.enemies[0][3] = stream.readByte();
                        this.enemies[0][4] = stream.readByte();

                        if (this.lastMove >= 0) break;
                        sendRecord((short) 24);
                        this.setStage(-1);
                        break;
                    }
                    case 72: {
                        this.bonusFlags = stream.readByte();
                        sendRecord((short) 212);
                        short[] arrsh2 = this.actors[0];

                        // The bonus flags are shifted to bit 11 of the hero flag word, above the
                        // bits that clearBattleState does not touch.
                        arrsh2[5] = (short) (arrsh2[5] | this.bonusFlags << 11);
                    }
                }
            }
            // This runs only after every event has been read. It sets experience and dialogIndex
            // from itemIndex, with dialogIndex taken as the raw packed bitmap byte at that index.
            this.experience = (short) (this.itemIndex + 1);
            this.dialogIndex = this.bitmap[this.itemIndex];
            this.endingPhase = 7;
            sendRecord((short) -6);
            stream.close();
            this.coins = (byte) 0;
            this.dataStream = null;
        } catch (Exception e) {
            // Any read failure, including end of stream, drops the stream reference without
            // closing it and leaves coins as it was.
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
     * current textSetIndex is kept. Without sets, the open data stream is closed and dropped.
     * loadingTexts is cleared in both cases.
     */
    private void selectTextSet() {
        if (this.textSets != null) {
            if (this.textSets.length > 1) {
                this.textSetIndex = 1;
            }
            this.activeTexts = this.textSets[this.textSetIndex];
            this.textLine = 0;
        } else {
            try {
                this.dataStream.close();
            } catch (Exception e) {}
            this.dataStream = null;
        }
        this.loadingTexts = false;
    }

    private void decayTimer() {
        // Takes one hundredth of (goal - elapsedTime), truncated by integer division: goal 1000
        // and elapsed 250 remove 7. If goal is below elapsedTime, counters[0] rises instead.
        counters[0] -= (goal - elapsedTime) * 1 / 100;
        // Clamping keeps counters[0] from falling below elapsedTime.
        if (counters[0] < elapsedTime) {
            counters[0] = elapsedTime;
        }
    }

    /**
     * Maps an angle of 0, 90, 180 or 270 and a kind equal to one of the values 0-3 shifted left 13
     * to an index from 0 to 7. Each kind uses four distinct indices, and any other angle or kind
     * gives 0. For example, kind 8192 at 90 gives 7.
     */
    private static int orientationIndex(int angle, int kind) {
        int index = 0;
        switch (kind) {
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
     * Works out an effect and amount from the monster, or else from the card's own effect word. It
     * draws the highlight box and effect icon when bit 128 of word 10 is set, stores each stat
     * into scores by its kind, and finally draws word 7. Mode 12 moves everything down 28 pixels.
     */
    private void drawCard(Graphics g, short[] card, short[] monster) {
        int effect = -1;
        int amount = 0;
        int offsetY;
        if (this.mode == 12) {
            offsetY = 28;
        } else {
            offsetY = 0;
        }
        if (monster != null) {
            int base;
            base = 5;
            byte column = 0;
            // A card of kind 2 uses column 1 when its sub-kind in bits 10-12 is 1. Any other
            // sub-kind uses column 2 with base 2.
            if ((card[0] >> 13 & 7) == 2) {
                if ((card[0] >> 10 & 7) == 1) {
                    column = 1;
                } else {
                    column = 2;
                    base = 2;
                }
            }
            // The amount grows with every four steps of the monster's low nibble. For example,
            // nibble 6 gives 5 * (6 / 4 + 1) = 10 and reads the effect from dataBuffer[113 + 2 * 3
            // + column].
            amount = base * ((monster[0] & 15) / 4 + 1);
            if ((effect = dataBuffer[113 + (monster[0] & 15) % 4 * 3 + column]) == 4 || effect == 5) {
                amount *= 8;
            }
        } else if ((card[0] >> 13 & 7) <= 2 && (card[10] & 127) > 0) {
            int base;
            base = 5;
            // Without a monster, bits 4-6 of word 10 give the effect and bits 0-2 the multiplier.
            effect = card[10] >> 4 & 7;
            if ((card[0] >> 13 & 7) == 2 && (card[0] >> 10 & 7) > 1) {
                base = 2;
            }
            amount = base * (card[10] & 7);
            if (effect == 4 || effect == 5) {
                amount *= 8;
            }
        }
        for (byte i = 1; i < 6; ++i) {
            if (card[i] == 0) continue;
            // Low 13 bits hold the value, and values above 1000 are negatives offset by 1000: 1003
            // becomes -3.
            int value = card[i] & 8191;
            if (value > 1000) {
                value = -1 * (value - 1000);
            }
            if ((card[10] & 128) == 0x80) {
                g.setColor(178, 198, 232);
                g.fillRect(85, 139 + offsetY, 88, 19);
                g.setColor(220, 228, 242);
                g.drawRect(86, 140 + offsetY, 84, 15);
            }
            if (amount > 0 && (card[10] & 128) == 0x80) {
                // Effects 7 and 8 use icons 4 and 5, effects 0-6 map to themselves, and anything
                // else draws no icon.
                int icon = effect > 6 && effect < 9 ? effect - 3 : (effect > -1 && effect < 7 ? effect : -1);
                if (icon >= 0) {
                    if ((card[10] & 127) != 0) {
                        g.setClip(88, 142 + offsetY, 23, 12);
                        // The icon strip is 12 pixels per row. Icons 0-3 are rows of its first
                        // 23-pixel column, and icons 4 and up are rows of the next column,
                        // starting one row down.
                        if (icon >= 4) {
                            g.drawImage(this.heroState.pageIcon, 65, 142 + offsetY - (12 + (icon - 4) * 12), 0);
                        } else {
                            g.drawImage(this.heroState.pageIcon, 88, 142 + offsetY - icon * 12, 0);
                        }
                        g.setClip(117, 142 + offsetY, 7, 12);
                        g.drawImage(this.heroState.numberImage, 40, 142 + offsetY, 20);
                        this.heroState.drawNumber(g, amount, 127, 142 + offsetY, 0, 1);
                    }
                    if (this.mode == 12 && (card[10] & 127) == 0) {
                        g.setClip(91, 60, 23, 12);
                        if (icon >= 4) {
                            g.drawImage(this.heroState.pageIcon, 68, 60 - (12 + (icon - 4) * 12), 0);
                        } else {
                            g.drawImage(this.heroState.pageIcon, 91, 60 - icon * 12, 0);
                        }
                        g.setClip(122, 60, 7, 12);
                        g.drawImage(this.heroState.numberImage, 45, 60, 20);
                        this.heroState.drawNumber(g, amount, 132, 60, 0, 1);
                    }
                }
            }
            // Entries not named by any nonzero stat word keep their previous values.
            this.scores[card[i] >> 13 & 7] = value;
        }
        this.heroState.drawNumber(g, card[7], 126, 64 + offsetY - 1, 0, 1);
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

    private void clearBattleState() {
        this.blocked = false;
        this.dirty = false;
        // The mask 0x9fff clears bits 13 and 14 of the hero flag word and keeps the rest.
        this.actors[0][5] &= 0x9fff;
        refresh();
        this.effectPhase = 0;
        // Words 11-13 of all 30 bag slots are reset, and the ids and amounts stay as they are.
        for (byte i = 0; i < 30; ++i) {
            this.bagSlots[i][13] = 0;
            this.bagSlots[i][12] = 0;
            this.bagSlots[i][11] = 0;
        }
    }

    /**
     * Gives a unit a random candidate index, a speed and flags, then a weighted pick from the
     * current opponent's row. Units whose cutscene row 8 value is positive are left unchanged.
     */
    private void spawnUnit(short unit) {
        if (this.cutsceneData[unit][8][0] > 0) {
            return;
        }
        int idx;
        // At least one of cooldowns 0-4 must differ from -2, or this loop never ends.
        do {
            idx = Math.abs(this.random.nextInt() % 5);
        } while (this.cooldowns[idx] == -2);
        this.battleStats[unit][1] = (short) idx;
        // Speed 7-14 goes into the high byte of word 9, and applyDamage scales by it over 10,
        // giving 70% to 140%.
        int speed = Math.abs(this.random.nextInt() % 8) + 7;
        this.battleStats[unit][9] = (short) (speed << 8);
        // Bit 2048 selects the first damage formula and bit 0 is set too. Bit 15 of opponent word
        // 4 is moved down to bit 5, so 32768 >> 10 = 32.
        this.battleStats[unit][10] = (short) (2049 | (this.battleGrid[this.currentNpc][4] & 32768) >> 10);
        int roll = Math.abs(this.random.nextInt() % 100);
        idx = 5;
        int sum = 0;
        // The weights are cumulative percents. For weights 50, 30, 20, 0, 0 and a roll of 65, the
        // sum passes 65 at 80, which picks entry 6. Rolls above the total fall back to entry 5.
        for (byte i = 0; i < 5; ++i) {
            sum += this.battleGrid[this.currentNpc][i + 10];
            if (roll < sum) {
                idx = 5 + i;
                break;
            }
        }
        this.dialogStep[unit] = (byte) (idx - 5);
        this.battleStats[unit][11] = (short) (this.battleGrid[this.currentNpc][idx] & 16383);
    }

    /**
     * Seeds a unit row from the current opponent row. Word 0 holds the slot number, which
     * applyDamage uses to find the attacker's cutscene row, and the running values in words 3, 5
     * and 6 start at zero.
     */
    private void initUnit(short slot) {
        this.battleStats[slot][0] = slot;
        this.battleStats[slot][2] = this.battleGrid[this.currentNpc][5];
        this.battleStats[slot][3] = 0;
        this.battleStats[slot][4] = this.battleGrid[this.currentNpc][0];
        this.battleStats[slot][5] = 0;
        this.battleStats[slot][6] = 0;
        this.battleStats[slot][7] = this.battleGrid[this.currentNpc][1];
        this.battleStats[slot][8] = this.battleGrid[this.currentNpc][2];
    }

    private void drawMenu(Graphics g, SpriteDrawer spriteDrawer) {
        this.heroState.drawMainMenu(g, spriteDrawer, cursorIndex);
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
     * created by startLevel, to hold at least three entries.
     */
    private void drawSlots(Graphics dst, SpriteDrawer spriteDrawer) {
        this.heroState.drawSlotList(dst, cursorIndex, lastKey, this.dropQueue, this.textTable[0]);
        for (byte i = 0; i < 3; ++i) {
            if (this.textTable[0][i] == null) continue;
            drawFrame(dst, spriteDrawer, 43, 41 + i * 50, this.dropQueue[i] >> 15 & 1, this.dropQueue[i], 0, 0);
            drawOutlinedText(dst, this.textTable[0][i], 88, 37 + i * 50, -1);
        }
    }

    private void drawHud(Graphics g) {
        int offsetY = 0;
        if (this.mode == 12) offsetY = 28;
        // Only positions 0-3 and 6-8 are drawn, and a zero score shows as a bar 5 pixels below
        // where the number would start. Rows 0-3 stack 19 pixels apart at x 35, so row 2 is at y
        // 123.
        for (int i = 0; i < 9; ++i) {
            switch (i) {
                case 0:
                case 1:
                case 2:
                case 3: {
                    if (this.scores[i] == 0) {
                        drawBar(g, 35, 90 + i * 19 + offsetY, 43);
                        break;
                    }
                    g.setClip(35, 85 + i * 19 + offsetY, 7, 12);
                    g.drawImage(this.heroState.numberImage, -42, 85 + i * 19 + offsetY, 20);
                    this.heroState.drawNumber(g, this.scores[i], 78, 85 + i * 19 + offsetY, 1, 1);
                    break;
                }
                case 6: {
                    if (this.scores[i] == 0) {
                        drawBar(g, 117, 128 + offsetY, 43);
                        break;
                    }
                    g.setClip(117, 123 + offsetY, 7, 12);
                    g.drawImage(this.heroState.numberImage, 40, 123 + offsetY, 20);
                    this.heroState.drawNumber(g, this.scores[i], 160, 123 + offsetY, 1, 1);
                    break;
                }
                case 7: {
                    if (this.scores[i] == 0) {
                        drawBar(g, 117, 90 + offsetY, 43);
                        break;
                    }
                    g.setClip(117, 85 + offsetY, 7, 12);
                    g.drawImage(this.heroState.numberImage, 40, 85 + offsetY, 20);
                    this.heroState.drawNumber(g, this.scores[i], 168, 85 + offsetY, 1, 1);
                    break;
                }
                case 8: {
                    if (this.scores[i] == 0) {
                        drawBar(g, 117, 109 + offsetY, 43);
                        break;
                    }
                    g.setClip(117, 104 + offsetY, 7, 12);
                    g.drawImage(this.heroState.numberImage, 40, 104 + offsetY, 20);
                    this.heroState.drawNumber(g, this.scores[i], 160, 104 + offsetY, 1, 1);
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
            this.damage[slot] = (short) ((this.damage[0] + this.cutsceneData[this.battleStats[this.actorIndex][0]][9 + side][1] - this.battleStats[target][7 + side] - this.cutsceneData[target][11 + side][1]) * (this.battleStats[this.actorIndex][9] >> 8 & 255) / 10);
            // The divide by 3 happens before the floor check, so a result still negative
            // afterwards also becomes 4.
            if (this.battleStats[this.actorIndex][11] < 0) {
                this.damage[slot] = (short) (this.damage[slot] / 3);
            }
            if (this.damage[slot] < 0) {
                this.damage[slot] = 4;
            }
            if (!this.autoPlay && this.lastMove < 0) {
                // A random 70%-140% spread applies only in manual play while lastMove is negative.
                this.damage[slot] = (short) (this.damage[slot] * (Math.abs(this.random.nextInt() % 8) + 7) / 10);
            }
        } else {
            this.damage[slot] = (short) (-this.damage[0] * (this.battleStats[this.actorIndex][9] >> 8 & 255) / 10);
        }
        short[] arr = this.battleStats[target];
        arr[3] = (short) (arr[3] + this.damage[slot]);
    }

    /**
     * Draws a 3-pixel black strip with a one-pixel yellow line along its middle row, inset one
     * pixel at each end.
     */
    private static void drawBar(Graphics pGraphics, int x, int y, int nHpWidth) {
        pGraphics.setColor(0);
        pGraphics.fillRect(x, y, nHpWidth, 3);
        pGraphics.setColor(255, 222, 99);
        pGraphics.drawLine(x + 1, y + 1, x + nHpWidth - 2, y + 1);
    }

    /**
     * Static entry point that runs one tick on the given canvas.
     */
    public static void advance(GameCanvas canvas) {
        canvas.tick();
    }

}
