/*
 * Turns the client's game state, held in public fields, into outgoing packets, and also moves,
 * draws and steers on-screen actors. sendPacket writes a type header, then a payload picked by
 * type from fields such as sessionHeader, textTable and the battle and trade arrays, and passes
 * the bytes to connection.send. writePlayerState and writeSlotList fill the optional blocks of the
 * state-sync packets. Several sends use up state once it is written: dirtyMask, experience,
 * dialogIndex, loot, trade arrays and chat fields are cleared, so callers must set them again
 * before the next send. moveAndDrawActor and movePlayer both move entries of actors and use
 * isBlockedAt to test walls, and loadFrames pages text into 3 by 8 grids.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

public final class GameCanvas extends Canvas {
    public boolean paused;
    public boolean loggedIn;
    public boolean connecting;
    public int[] scores;
    public char[][] textLines = new char[2][];
    public byte faction;
    public Flags flags = new Flags();
    public short[] dropQueue;
    public byte targetSlot;
    public int goldAmount;
    public short itemId;
    public int battleId = 0;
    public boolean active;
    public byte battleResult = 0;
    public int checksum;
    public byte moveFrom;
    public byte moveTo;
    /**
     * Only column 0 (a row counts as used when it is nonzero) and column 10 of each row are sent,
     * through writeSlotList.
     */
    public short[][] heroStats = new short[6][11];
    /**
     * Rows of 14 shorts; a type 51 packet sends whole rows, and writeSlotList sends columns 0 and
     * 10; the row's name is textTable[1] at the same index.
     */
    public short[][] inventory = new short[30][14];
    public short[][] tradeItems;
    public int stepCount;
    public char[] tradePartner;
    /**
     * Entries 5 to 9 are the ones type 197 reads; -2 in an entry marks it as empty.
     */
    public short[] partySlots = new short[10];
    public short[][] combatants;
    public short battleRound;
    /**
     * Matched against column 0 of combatants to pick the row sent first in a type 197 packet.
     */
    public byte targetId = -1;
    public byte battleState;
    public byte multiplier;
    public short[] lootIds;
    public byte lootCount;
    public boolean fled;
    public int tradeTotal;
    public byte tradeCount;
    public char[] inputText;
    /**
     * Its sign picks the outcome byte of a type 199 packet: 0 or above gives 0 and sends the
     * reward ints, below 0 gives 2 and sends the loot list.
     */
    public byte targetIndex = -1;
    public boolean firstFrame = true;
    public Connection connection = new Connection();
    /**
     * Bits 1, 2, 4 and 8 select the player, hero, inventory and enemy blocks of a -6 or 218
     * packet; the send clears it.
     */
    public byte dirtyMask = 0;
    /**
     * Sent once by writePlayerState and then reset to 0.
     */
    public short experience = 0;
    public byte dialogIndex = 0;
    /**
     * Index 0 holds names chosen by nameIndex, 1 holds inventory names, 2 holds up to 10 list
     * entries, and [4][0] is the text that follows the session header in most packets.
     */
    public char[][][] textTable;
    public byte chatChannel;
    public byte chatTarget;
    public byte nameIndex;
    public byte mapId;
    /**
     * Copied as five raw bytes at the start of nearly every payload after the type header.
     */
    public byte[] sessionHeader = new byte[5];
    public int accountId;
    public short[] playerStats = new short[17];
    public int[] counters = new int[3];
    public byte[] equipment = new byte[7];
    /**
     * Per actor, columns 1 and 2 are the target position, 3 and 4 the drawn position, 5 the number
     * of extra copies, and -100 in column 0 hides the actor; row 0 is the player.
     */
    public short[][] actors = new short[100][6];
    /**
     * writeSlotList sends columns 1 and 9 of each row whose column 0 is nonzero.
     */
    public short[][] enemyRecords = new short[40][10];
    public int currentTime;
    public byte[][] enemies;
    public short[][] battleStats;
    public byte selectedEnemy;
    /**
     * Subtracted from actor positions to get screen coordinates; index 0 is x, index 1 is y.
     */
    public int[] cameraOffset;
    public int startTime;
    public char[][] tradeNames;
    public char[][] listNames = new char[15][];
    /**
     * Paired by index with listNames; type 81 sends the first entries up to the count of non-null
     * names.
     */
    public short[] listIds = new short[15];
    public byte[] options = new byte[4];

    // Builds the packet of the given type from the current state and hands it to the connection.
    public final void sendPacket(short type) {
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
                    // and all three end with the login name and the name chosen by nameIndex.
                    if (type == -55) {
                        out.writeInt(this.accountId);
                        out.writeByte(9);
                    }
                    if (type == -2 || type == -55) {
                        out.writeByte(this.chatChannel);
                    }
                    this.writeText(out, this.getLogin()[0].toCharArray());
                    this.writeText(out, this.textTable[0][this.nameIndex]);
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
                        out.writeShort(this.itemId);
                    }
                    if (type == 198) {
                        out.writeInt(this.battleId);
                    }
                    if (type == 211) {
                        for (byte i = 0; i < 4; i++) {
                            out.writeByte(this.options[i]);
                        }
                    }
                    if (type == 80) {
                        out.writeByte(this.equipment[2]);
                    }
                    if (type == 81) {
                        int count = 0;
                        for (byte i = 0; i < this.listNames.length; i++) {
                            if (this.listNames[i] != null) {
                                count++;
                            }
                        }
                        out.writeByte(count);
                        for (byte i = 0; i < count; i++) {
                            out.writeShort(this.listIds[i]);
                            this.writeText(out, this.listNames[i]);
                        }
                    }
                    if (type == 210) {
                        out.writeByte(this.equipment[1]);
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
                        out.writeInt((this.currentTime - this.startTime) * 5 / 1000);
                        out.writeShort(this.stepCount);
                    }
                    if (type == 54) {
                        this.writeText(out, this.tradePartner);
                        out.writeInt(this.goldAmount);
                        out.writeByte(this.tradeCount);
                        for (byte i = 0; i < this.tradeCount; i++) {
                            // Trade rows are read at index 14, so each row needs at least 15
                            // entries, one more than an inventory row.
                            out.writeInt(this.tradeItems[i][0]);
                            out.writeInt(this.tradeItems[i][14]);
                        }
                        out.writeInt(this.tradeTotal);
                        // Both arrays are dropped after sending, so they must be filled again
                        // before the next type 54 send.
                        this.tradeItems = (short[][]) null;
                        this.tradeNames = (char[][]) null;
                    }
                    if (type == 51) {
                        // Counts rows whose column 11 is set; the loop below also needs column 0
                        // to be set before it sends a row.
                        int count = 0;
                        for (byte i = 0; i < this.inventory.length; i++) {
                            if (this.inventory[i][11] != 0) {
                                count++;
                            }
                        }
                        out.writeByte(count);
                        for (byte i = 0; i < this.inventory.length; i++) {
                            if (this.inventory[i][0] != 0 && this.inventory[i][11] != 0) {
                                for (byte j = 0; j < this.inventory[i].length; j++) {
                                    out.writeShort(this.inventory[i][j]);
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
                        if (this.fled) {
                            out.writeByte(1);
                        }
                        if (this.targetIndex >= 0 && !this.fled) {
                            out.writeByte(0);
                        }
                        if (this.targetIndex < 0 && !this.fled) {
                            out.writeByte(2);
                        }
                        out.writeByte(this.battleState);
                        // Fleeing before any battle stats exist forces a result of 3.
                        if (this.fled && this.battleStats == null) {
                            this.battleResult = 3;
                        }
                        out.writeByte(this.battleResult);
                        if (!this.fled && this.battleState == 0) {
                            if (this.targetIndex >= 0) {
                                // Reward values come from columns 15, 17 and 16, in that order,
                                // each scaled by multiplier; with multiplier 2 and column 15 at
                                // 40, the first int is 80.
                                out.writeInt(this.battleStats[0][15] * this.multiplier);
                                out.writeInt(this.battleStats[0][17] * this.multiplier);
                                out.writeInt(this.battleStats[0][16] * this.multiplier);
                            }
                            if (this.targetIndex >= 0) {
                                out.writeByte(0);
                            } else {
                                out.writeByte(this.lootCount);
                                for (byte i = 0; i < this.lootCount; i++) {
                                    out.writeShort(this.lootIds[i]);
                                }
                                // The loot list is sent once; lootCount is reset for both outcomes
                                // right after.
                                this.lootIds = null;
                            }
                            this.lootCount = 0;
                        }
                    }
                    if (type == 197) {
                        out.writeInt(this.battleId);
                        out.writeShort(this.battleRound);
                        // Counts occupied party slots 5 to 9, or stays 0 when fled so no party
                        // rows follow.
                        int count = 0;
                        if (!this.fled) {
                            for (byte i = 5; i < 10; i++) {
                                if (this.partySlots[i] != -2) {
                                    count++;
                                }
                            }
                        }
                        out.writeByte(count);
                        // Only the first combatant whose id equals targetId is sent; if none
                        // matches, no row is written here at all.
                        for (byte i = 0; i < 10; i++) {
                            if (this.combatants[i][0] == this.targetId) {
                                this.writeShorts(out, this.combatants[i], 12);
                                break;
                            }
                        }
                        if (!this.fled) {
                            for (byte i = 5; i < 10; i++) {
                                if (this.partySlots[i] != -2) {
                                    byte slot;
                                    // A slot with no combatant row yet has row i rebuilt and
                                    // loaded first; for example, slot 7 not found gives
                                    // combatants[7] refreshed and then sent.
                                    if ((slot = this.findCombatant(i)) == -1) {
                                        this.resetCombatant((short) i);
                                        this.loadCombatant((short) i);
                                        slot = i;
                                    }
                                    this.writeShorts(out, this.combatants[slot], 12);
                                }
                            }
                        }
                    }
                    if (type == 196) {
                        out.writeByte(this.multiplier);
                        // Writes multiplier copies of byte 2 after the count, so multiplier 3
                        // gives bytes 3, 2, 2, 2.
                        for (byte i = 0; i < this.multiplier; i++) {
                            out.writeByte(2);
                        }
                    }
                    break;
                case -6:
                case 218:
                    out.write(this.sessionHeader);
                    this.writeText(out, this.textTable[4][0]);
                    if (type == 218) {
                        out.writeByte(this.targetSlot);
                    }
                    // Each bit of the mask selects one block of state to send.
                    out.writeByte(this.dirtyMask);
                    if ((this.dirtyMask & 1) != 0) {
                        this.writePlayerState(out);
                    }
                    if ((this.dirtyMask & 2) != 0) {
                        this.writeSlotList(out, this.heroStats);
                    }
                    if ((this.dirtyMask & 4) != 0) {
                        this.writeSlotList(out, this.inventory);
                    }
                    if ((this.dirtyMask & 8) != 0) {
                        this.writeSlotList(out, this.enemyRecords);
                    }
                    // The checksum always ends the packet, whichever blocks the mask selected.
                    out.writeInt(this.checksum);
                    // Clearing the mask means the next sync sends only blocks marked after this
                    // one.
                    this.dirtyMask = 0;
                    break;
                case 1:
                case 2:
                case 101:
                    // Login is only sent while neither logged in nor connecting; otherwise the
                    // return below skips sending.
                    if (!this.loggedIn && !this.connecting) {
                        String[] login;
                        // A missing login name also ends the method without sending anything.
                        if ((login = this.getLogin())[0] == null) {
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
                        String[] login = this.getLogin();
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
                    out.writeBoolean(Connection.enabled);
                    break;
                case 20:
                case 50:
                case 106:
                case 128:
                case 129:
                case 130:
                    out.write(this.sessionHeader);
                    this.writeText(out, this.textTable[4][0]);
                    this.writeText(out, this.inputText);
                    break;
                case 24:
                    out.write(this.sessionHeader);
                    out.writeByte(this.mapId);
                    out.writeByte(this.chatTarget);
                    // Sends bytes 3 and 4 of the selected enemy, or two zeros when there are no
                    // enemies or the index is past the end.
                    if (this.enemies != null && this.selectedEnemy < this.enemies.length) {
                        out.writeByte(this.enemies[this.selectedEnemy][3]);
                        out.writeByte(this.enemies[this.selectedEnemy][4]);
                        break;
                    }
                    out.writeByte(0);
                    out.writeByte(0);
                    break;
                case 212:
                    out.write(this.sessionHeader);
                    this.writeText(out, this.textTable[4][0]);
                    out.writeByte(this.moveFrom);
                    out.writeByte(this.moveTo);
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
                        this.writeText(out, this.inputText);
                    }
                    // The chat text comes from the shared input box; every type but 251 follows it
                    // with the channel.
                    this.writeText(out, MainProg.inputBox.text);
                    if (type != 251) {
                        out.writeByte(this.chatChannel);
                    }
                    ((TextBox) MainProg.inputBox).setString("");
                    this.chatChannel = 0;
                    this.chatTarget = 0;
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
     * Writes 7 equipment bytes, 3 counter ints, the first 10 of the 17 player stats, then
     * experience and dialogIndex, and resets those last two so each value is sent only once.
     */
    private void writePlayerState(DataOutputStream out) {
        try {
            for (byte i = 0; i < this.equipment.length; i++) {
                out.writeByte(this.equipment[i]);
            }

            for (byte i = 0; i < this.counters.length; i++) {
                out.writeInt(this.counters[i]);
            }

            this.writeShorts(out, this.playerStats, 10);
            out.writeShort(this.experience);
            out.writeByte(this.dialogIndex);
            this.experience = 0;
            this.dialogIndex = 0;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Writes a count of rows whose column 0 is nonzero, then for each such row either 5 bytes
     * (enemy columns 1 and 9 plus a zero short) or 3 bytes (columns 0 and the low byte of 10);
     * enemy rows are recognised by reference to enemyRecords, not by content.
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
                    if (slots == this.enemyRecords) {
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
    private boolean moveAndDrawActor(Graphics graphics, SpriteDrawer sprite, short[] actor, char[] label, byte frame, byte speed, int matrix, int variant, byte stepX, byte stepY, int color) {
        // Direction code stays 0 when the actor is within 3 pixels of its target on both axes,
        // which selects the idle frame below.
        int move = 0;

        // Vertical step: code 3 when moving up and 2 when moving down; a horizontal step below
        // sets the code again, so it wins when both axes move.
        if (Math.abs(actor[4] - actor[2]) > 3) {
            if (actor[4] > actor[2]) {
                move = 3;
                // While firstFrame is set, each step is tested with isBlockedAt and skipped if
                // blocked; otherwise the actor steps without any test.
                if (this.firstFrame) {
                    if (!this.isBlockedAt(actor[3], actor[4] - speed)) {
                        actor[4] -= speed;
                    }
                } else {
                    actor[4] -= speed;
                }
            } else {
                move = 2;
                if (this.firstFrame) {
                    if (!this.isBlockedAt(actor[3], actor[4] + speed) && this.firstFrame) {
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
                if (this.firstFrame) {
                    if (!this.isBlockedAt(actor[3] - speed, actor[4]) && this.firstFrame) {
                        actor[3] -= speed;
                    }
                } else {
                    actor[3] -= speed;
                }
            } else {
                move = 1;
                if (this.firstFrame) {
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
                this.drawFrame(graphics, sprite, actor[3] - this.cameraOffset[0], actor[4] - this.cameraOffset[1], matrix, variant, 0, 0);
                return true;
            } else {
                // The moving case returns the result of the main drawFrame call; the extra copies
                // below do not change it.
                boolean drawn = this.drawFrame(graphics, sprite, actor[3] - this.cameraOffset[0], actor[4] - this.cameraOffset[1], matrix, variant, move, frame);
                if (matrix == 2) {
                    // With matrix 2, column 5 gives how many copies trail the actor; actor[5] = 2
                    // with stepX = -10 draws copies 10 and 20 pixels to the left.
                    for (int i = 1; i <= actor[5]; ++i) {
                        this.drawFrame(graphics, sprite, actor[3] - this.cameraOffset[0] + i * stepX, actor[4] - this.cameraOffset[1] + stepY * i, matrix, variant, move, frame);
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
    private static char[][][] loadFrames(int frameCount, DataInputStream data, char[] source) {
        try {
            char[][][] newChar;
            // Rounds the page count up: 30 chars gives 30 / 24 = 1, and since 24 is not 30, 2
            // pages are made, the second holding 6 chars and 18 spaces.
            if (frameCount / 24 * 24 != frameCount) {
                newChar = new char[frameCount / 24 + 1][3][8];
            } else {
                newChar = new char[frameCount / 24][3][8];
            }

            for (byte i = 0; i < newChar.length; ++i) {
                for (byte j = 0; j < 3; ++j) {
                    for (byte k = 0; k < 8; ++k) {
                        // Each cell starts as a space, so positions past frameCount stay padded.
                        newChar[i][j][k] = ' ';
                        if (i * 24 + j * 8 + k < frameCount) {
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
            // grid; a frameCount of 0 returns an empty array.
            return (char[][][]) null;
        }
    }

}
