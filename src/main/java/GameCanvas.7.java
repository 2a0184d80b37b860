/*
 * Draws the hero's item panels, stats screen and shop on a Java ME canvas, and keeps the
 * inventory, equipment and script state those screens read. drawPanel picks an item table and a
 * parallel name table from mode, draws the six 18x18 cells of the row at cursorY, then draws the
 * selected entry's name, price and affordability colours. addItem, applyItem, useItem and
 * removeItem change heroStats, equipped and the money counters that the panel shows. Item rows
 * pack kind, subtype and equip slot into field 0 and a 32-bit price into fields 8 and 9 (12 and 13
 * in mode 21). runScript tests packed condition lists against the same state and returns a stream
 * at the first passing block, and refreshNearby lists the actors on screen.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas {

    public boolean           paused;
    public short             currentId;
    /**
     * Entries from index 6 up are written by drawPanel for kind-3 items, and every entry is zeroed
     * again at the end of the same draw.
     */
    public int[]             scoreList;
    private int              delayFrames      = 0;  // counts down while a price change floats on screen
    public boolean           dirty;
    public ScreenCanvas      heroTypeA        = new ScreenCanvas();
    public boolean           musicReset;
    public short[]           bossTable;
    public short[]           bossNames2;
    public int               musicTrack;
    public int               endtimeR;
    public boolean           isLocked;
    public int               equipmentCount;
    public byte              currentDir;
    public int               maxA;
    /**
     * The row is chosen by bits 7-9 of an item's field 0 in useItem, and the row's name is kept at
     * the same index in nameTables[0].
     */
    public short[][]         equipped         = new short[6][11];   // equipped items, one row per slot
    /**
     * Thirty rows of 14 shorts; a zero in field 0 marks an empty row, removeItem keeps occupied
     * rows first, field 10 is the stack count for kinds 3 and up, and nameTables[1] holds the
     * names at the same indices.
     */
    public short[][]         heroStats        = new short[30][14];  // inventory
    /**
     * Filled by loadItems from the "shop" record; while it is non-null, drawPanel lists it in
     * place of heroStats.
     */
    public short[][]         itemData;
    public char[][]          questNames;
    public boolean           optionEnabled;
    public char[]            conSize;
    public int               heirloomPrices;
    public boolean           bossSeen;
    public boolean           freeMovement     = false;
    public Image             cardNames3;
    /**
     * Name lists indexed in step with other tables: 0 with equipped, 1 with heroStats, 4 with
     * actors and 14 with visibleActors.
     */
    public char[][][]        nameTables;
    public char[][][][]      scriptFrames;
    public byte              cursorY;
    public byte              cursorat;
    public byte              messageId;
    /**
     * Here 8 and 9 are lowered by consumables and clamped at 0, and are shown subtracted from 14
     * and 15; 10 to 13 are shown as rows, and 5 is tested by script conditions.
     */
    public short[]           stats            = new short[17];
    /**
     * Index 1 is the money charged and refunded by item trades; index 2 is shown on the stats
     * screen and compared against itemPrice in mode 19.
     */
    public int[]             counters         = new int[3];
    /**
     * Index 1 selects a bit of an item's field 6 mask and must match script condition 32; index 2
     * is compared against an item's required value in field 7.
     */
    public byte[]            heroInfo         = new byte[7];
    public byte[]            monstersSporting = new byte[256];      // 2-bit flags, four per byte
    /**
     * A field 0 of -100 marks an unused row; fields 3 and 4 are world coordinates that
     * refreshNearby compares against cameraOffset.
     */
    public short[][]         actors           = new short[100][6];
    /**
     * Only rows from 5 on are listed in mode 18 and searched for level bonuses in mode 19.
     */
    public short[][]         troops           = new short[40][10];
    /**
     * Holds up to 24 actor indices from refreshNearby, with -100 in unused entries; busy2 is the
     * number filled.
     */
    public short[]           visibleActors;
    public byte              busy2;
    public int[]             cameraOffset;
    public char[][]          itemNames2;
    public int               localX;
    public byte              mode;
    public short[][]         shopItems;
    public char[][]          shopNames;
    public char[][]          dialogueLines    = new char[40][];
    public int               itemPrice        = 0;
    public Image[][]         frameImages      = new Image[3][241];

    /**
     * Draws one row of six item cells and the details of the entry under the cursor; the table
     * shown depends on mode (45 equipped, 18 troops, 19 shop, otherwise itemData or heroStats),
     * and every name table is indexed like its item table.
     */
    private void drawPanel(Graphics graphics, SpriteDrawer spriteDrawer) {
        byte currentMode = this.mode;
        // Mode 12 moves the name text down 28 pixels to leave room for the two extra cells drawn
        // at y 57.
        int textOffset = currentMode == 12 ? 28 : 0;
        this.heroTypeA.drawSettingsScreen(graphics, spriteDrawer, this.cursorat, currentMode);
        this.heroTypeA.drawNumber(graphics, this.cursorY, 38, 7, 0, 0);
        // Cell backgrounds sit 27 pixels apart from x 10, so slot 2 starts at x 64.
        for (int slot = 0; slot < 6; ++slot) {
            graphics.setColor(123, 100, 157);
            graphics.fillRect(10 + slot * 27, 25, 18, 18);
            graphics.setColor(0, 0, 0);
            graphics.drawRect(10 + slot * 27, 25, 18, 18);
        }
        short[][] list;
        char[][] characters;
        if (this.itemData != null) {
            list = this.itemData;
            characters = this.itemNames2;
        } else {
            list = this.heroStats;
            characters = this.nameTables[1];
        }
        if (mode == 45) {
            list = this.equipped;
            characters = this.nameTables[0];
        }
        if (mode == 18) {
            list = this.troops;
            characters = this.dialogueLines;
        }
        if (mode == 19) {
            list = this.shopItems;
            characters = this.shopNames;
        }
        // The visible row starts at cursorY * 6; with cursorY 2 and column 3 the index is 15.
        for (byte column = 0; column < 6; ++column) {
            int index = this.cursorY * 6 + column;
            // Mode 18 skips the first five troop rows, so the same cell shows troops[20] there.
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
                // cardNames3 is a sprite sheet; clipping to an 18x18 cell and drawing the sheet at
                // a negative offset shows one cell of it, with anchor 20 placing its top-left
                // corner.
                if (this.bossTable != null) {
                    graphics.setClip(10, 57, 18, 18);
                    graphics.drawImage(this.cardNames3, -26, 3, 20);
                }
                if (this.bossNames2 != null) {
                    graphics.setClip(64, 57, 18, 18);
                    // Same icon mapping as the cell loop below, applied to the first field of
                    // bossNames2.
                    switch (this.bossNames2[0] >> 10) {
                        case 0:
                        case 9:
                            graphics.drawImage(this.cardNames3, 28, 21, 20);
                            break;
                        case 1:
                        case 10:
                            graphics.drawImage(this.cardNames3, 46, 21, 20);
                            break;
                        case 2:
                        case 12:
                            graphics.drawImage(this.cardNames3, 28, 39, 20);
                            break;
                        case 3:
                        case 11:
                            graphics.drawImage(this.cardNames3, 64, 21, 20);
                            break;
                        case 17:
                        case 18:
                        case 19:
                            graphics.drawImage(this.cardNames3, 64, 39, 20);
                            break;
                        case 20:
                            graphics.drawImage(this.cardNames3, 46, 57, 20);
                            break;
                        case 21:
                            graphics.drawImage(this.cardNames3, 28, 57, 20);
                            break;
                        case 22:
                            graphics.drawImage(this.cardNames3, 64, 57, 20);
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
                        graphics.drawImage(this.cardNames3, 10 + column * 27 - offset, -29, 20);
                    } else {
                        int x = 10 + column * 27;
                        // Shifting by 10 keeps kind and subtype together, so 9 to 12 are kind 1
                        // and 17 to 19 are kind 2; for example value 1 draws the sheet at x - 18,
                        // -11, showing the cell at column 18, row 36.
                        switch (list[index][0] >> 10) {
                            case 0:
                            case 9:
                                graphics.drawImage(this.cardNames3, x - 36, -11, 20);
                                break;
                            case 1:
                            case 10:
                                graphics.drawImage(this.cardNames3, x - 18, -11, 20);
                                break;
                            case 2:
                            case 12:
                                graphics.drawImage(this.cardNames3, x - 36, 7, 20);
                                break;
                            case 3:
                            case 11:
                                graphics.drawImage(this.cardNames3, x, -11, 20);
                                break;
                            case 17:
                            case 18:
                            case 19:
                                graphics.drawImage(this.cardNames3, x, 7, 20);
                                break;
                            case 20:
                                graphics.drawImage(this.cardNames3, x - 18, 25, 20);
                                break;
                            case 21:
                                graphics.drawImage(this.cardNames3, x - 36, 25, 20);
                                break;
                            case 22:
                                graphics.drawImage(this.cardNames3, x, 25, 20);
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
            // Only rows wider than 11 fields carry a count, such as heroStats rows; mode 21 shows
            // field 11 instead of field 10.
            if (index < list.length && list[index].length > 11) {
                short count = list[index][10];
                if (mode == 21) {
                    count = list[index][11];
                }
                if (count > 0) {
                    this.heroTypeA.drawNumber(graphics, count, 10 + column * 27 + 10, 38, 0, 0);
                }
            }
        }
        // The clip is reset to the full 176x220 screen before the detail text, which the cell
        // clips would otherwise cut off.
        graphics.setClip(0, 0, 176, 220);
        int selected = this.cursorY * 6 + this.cursorat;
        if (mode == 18) {
            selected = this.cursorY * 6 + this.cursorat + 5;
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
                    this.drawCard(graphics, list[selected], this.bossTable);
                }
                if (kind >= 3) {
                    if (kind == 3) {
                        // A kind-3 item's field 2 is stored at scoreList index 6 plus its subtype
                        // for the card and HUD drawn in this call.
                        this.scoreList[(list[selected][0] >> 10 & 7) + 6] = list[selected][2];
                    }
                    // Returning here skips the price display, drawHud and the clearing of
                    // scoreList for this draw.
                    if (kind == 5 && this.bossNames2 != null) {
                        this.drawCard(graphics, this.bossNames2, list[selected]);
                        return;
                    }
                }
                // These modes show the money in counters[1]; mode 21 switches to the price in
                // fields 12 and 13.
                if (currentMode == 7 || currentMode == 21 || currentMode == 40 || currentMode == 9 || currentMode == 45) {
                    if (mode == 21) {
                        price = (list[selected][12] << 16) + (list[selected][13] & 0xFFFF);
                    }
                    this.heroTypeA.drawNumber(graphics, this.counters[1], 67, 169, 0, 1);
                    // The price floats while delayFrames counts down: mode 9 draws it at 154 -
                    // delayFrames * 3, so from 139 at 5 it sinks to 151 at 1, while modes 7 and 21
                    // draw the negated price rising from 154 to 142.
                    if (this.delayFrames > 0) {
                        if (currentMode == 9) {
                            this.heroTypeA.drawNumber(graphics, price, 170, 154 - this.delayFrames * 3, 1, 1);
                        } else if (currentMode == 7 || currentMode == 21) {
                            this.heroTypeA.drawNumber(graphics, -price, 170, 154 - (15 - this.delayFrames * 3), 1, 1);
                        }
                        --this.delayFrames;
                    }
                }
                if (currentMode == 7 || currentMode == 9 || currentMode == 21) {
                    this.heroTypeA.drawNumber(graphics, price, 90, 4, 0, 1);
                }
                // layerStyle is 1 when the price is more than counters[1], otherwise 2.
                if (currentMode == 7 || currentMode == 21) {
                    if (price > this.counters[1]) {
                        this.heroTypeA.layerStyle = 1;
                    } else {
                        this.heroTypeA.layerStyle = 2;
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
                    for (int troop = 5; troop < this.troops.length; ++troop) {
                        if (this.troops[troop][1] == this.shopItems[selected][1]) {
                            bonus = this.troops[troop][9] * 5;
                        }
                    }
                    // Red marks a shop entry when counters[2] is below itemPrice or heroInfo[2] is
                    // below the entry's high byte of field 1 plus the bonus.
                    if (this.counters[2] < this.itemPrice || this.heroInfo[2] < (this.shopItems[selected][1] >> 8 & 0xFF) + bonus) {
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
                // The first three characters of questNames[kind] label the entry, outlined in
                // black under white.
                graphics.drawChars(this.questNames[kind], 0, 3, 5, 124, 20);
                graphics.drawChars(this.questNames[kind], 0, 3, 6, 123, 20);
                graphics.setColor(255, 255, 255);
                graphics.drawChars(this.questNames[kind], 0, 3, 6, 124, 20);
                int level = (list[selected][1] >> 8) + bonus;
                if (mode == 18) {
                    short amount = list[selected][9];
                    this.heroTypeA.drawNumber(graphics, amount, 115, 65, 0, 1);
                } else {
                    this.heroTypeA.drawNumber(graphics, level, 115, 65, 0, 1);
                }
                // In mode 19 the cost shown is itemPrice and not the value worked out from the
                // entry.
                if (mode == 19) {
                    value = this.itemPrice;
                }
                this.heroTypeA.drawNumber(graphics, value, 75, 87, 0, 1);
                this.heroTypeA.drawNumber(graphics, this.counters[2], 44, 170, 0, 1);
            }
            if (mode != 18 && mode != 19) {
                this.drawHud(graphics);
            }
            // Clearing scoreList keeps the values written above from lasting into the next draw.
            for (int i = 0; i < this.scoreList.length; ++i) {
                this.scoreList[i] = 0;
            }
        }
    }

    /**
     * Shows the stats screen; the second number of each of the first two pairs is stats[14] or
     * stats[15] less stats[8] or stats[9], which consumables lower.
     */
    private void drawStats(Graphics graphics, SpriteDrawer spriteDrawer) {
        this.heroTypeA.drawModeScreen(graphics, 0);
        this.heroTypeA.drawNumber(graphics, this.stats[14], 96, 12, 1, 1);
        this.heroTypeA.drawNumber(graphics, this.stats[14] - this.stats[8], 107, 12, 0, 1);
        this.heroTypeA.drawNumber(graphics, this.stats[15], 96, 34, 1, 1);
        this.heroTypeA.drawNumber(graphics, this.stats[15] - this.stats[9], 107, 34, 0, 1);
        this.heroTypeA.drawNumber(graphics, this.heroInfo[2], 60, 56, 0, 1);
        for (byte row = 0; row < 4; ++row) {
            // Rows 10 to 13 are placed 22 pixels apart from y 78.
            this.heroTypeA.drawNumber(graphics, this.stats[row + 10], 60, 12 + (row + 3) * 22, 0, 1);
        }
        this.heroTypeA.drawNumber(graphics, this.counters[2], 60, 166, 0, 1);
    }

    /**
     * Reads the "shop" record (a short count, then per entry 10 shorts and a byte-counted char
     * name) into itemData and itemNames2, keeping entries whose field 0 shifted right by 13 equals
     * category; field 10 of each row stays zero.
     */
    private void loadItems(short category) {
        try {
            ByteArrayInputStream input = new ByteArrayInputStream(this.readRecord("shop", true));
            DataInputStream dataInputStream = new DataInputStream(input);
            short count = dataInputStream.readShort();
            this.itemNames2 = new char[count][];
            this.itemData = new short[count][11];
            int filled = 0;
            for (byte entry = 0; entry < this.itemNames2.length; ++entry) {
                for (byte field = 0; field < 10; ++field) {
                    this.itemData[filled][field] = dataInputStream.readShort();
                }
                this.itemNames2[filled] = new char[dataInputStream.readByte()];
                for (byte ch = 0; ch < this.itemNames2[filled].length; ++ch) {
                    this.itemNames2[filled][ch] = dataInputStream.readChar();
                }
                // A non-matching entry is not kept because filled does not advance, so the next
                // entry overwrites it.
                if (this.itemData[filled][0] >> 13 == category) {
                    ++filled;
                }
                // Reading stops early when the slot at filled has an id equal to category itself.
                if (this.itemData[filled][0] == category) {
                    dataInputStream.close();
                    return;
                }
            }
            dataInputStream.close();
            // For categories 0 to 10, a non-matching slot left at filled is emptied with a zero
            // id, which drawPanel treats as blank.
            if (category >= 0 && category <= 10 && this.itemData[filled][0] >> 13 != category) {
                this.itemNames2[filled] = null;
                this.itemData[filled][0] = 0;
                return;
            }
            // Otherwise both arrays are cleared, so drawPanel falls back to heroStats and
            // nameTables[1].
            this.itemData = (short[][]) null;
            this.itemNames2 = (char[][]) null;
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Puts an item into the first empty inventory row or onto a matching stack of kind 3 or
     * higher, with applyItem handling the count and payment; a full inventory sets messageId 6 and
     * returns false.
     */
    private boolean addItem(short[] item, char[] name, boolean pay) {
        for (int slot = 0; slot < this.heroStats.length; ++slot) {
            // Because removeItem keeps empty rows at the end, any matching stack sits before the
            // first empty row and is found first.
            if (this.heroStats[slot][0] == 0) {
                for (int field = 0; field < 11; ++field) {
                    this.heroStats[slot][field] = item[field];
                }
                this.nameTables[1][slot] = name;
                return this.applyItem(this.heroStats[slot], item, pay);
            }
            // stackable kinds (3 and above) add to an existing entry
            if (this.heroStats[slot][0] == item[0] && (item[0] >> 13 & 7) >= 3) {
                return this.applyItem(this.heroStats[slot], item, pay);
            }
        }
        this.messageId = 6;
        return false;
    }

    /**
     * A stackable kind has its count raised, including a row just copied by addItem; going past
     * 100 sets it back to 100, sets messageId 6 and returns false without charging.
     */
    private boolean applyItem(short[] owned, short[] item, boolean pay) {
        if ((owned[0] >> 13 & 7) >= 3) {
            owned[10]++;
            if (owned[10] > 100) {
                owned[10] = 100;
                this.messageId = 6;
                return false;
            }
        }
        if (pay) {
            // The cost is built like drawPanel's price; mode 21 charges fields 12 and 13 and also
            // adds them to heirloomPrices.
            int cost = (item[8] << 16) + (item[9] & 0xFFFF);
            if (mode == 21) {
                cost = (item[12] << 16) + (item[13] & 0xFFFF);
                this.heirloomPrices += cost;
            }
            // The full cost comes off both counters[1] and equipmentCount.
            this.counters[1] -= cost;
            this.equipmentCount -= cost;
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
                this.counters[1] += (this.heroStats[slot][9] & 0xFFFF) / 4;
                this.equipmentCount += (this.heroStats[slot][9] & 0xFFFF) / 4;
                int kind = this.heroStats[slot][0] >> 13 & 7;
                // Kinds 1 and 2 are always removed, kinds 3 and up lose one from the stack and are
                // removed at zero, and kind 0 stays.
                if (kind != 1 && kind != 2) {
                    if (kind >= 3 && --this.heroStats[slot][10] <= 0) {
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
                int equipSlot = ((this.heroStats[slot][0] & 0x380) >> 7) - 1;
                // Equipping needs the field 7 requirement within heroInfo[2] and the heroInfo[1]
                // bit of field 6 set; otherwise messageId 9 is set and stats are not updated.
                if (this.heroStats[slot][7] <= this.heroInfo[2] && (this.heroStats[slot][6] >> this.heroInfo[1] & 1) != 0) {
                    if (equipSlot > 1) {
                        --equipSlot;
                    }
                    short[] swap = new short[11];
                    // An occupied slot swaps rows and names with the inventory entry, so the old
                    // item takes the new one's place.
                    if (this.equipped[equipSlot][0] > 0) {
                        for (int field = 0; field < 11; ++field) {
                            swap[field] = this.equipped[equipSlot][field];
                            this.equipped[equipSlot][field] = this.heroStats[slot][field];
                            this.heroStats[slot][field] = swap[field];
                        }
                        char[] name = this.nameTables[0][equipSlot];
                        this.nameTables[0][equipSlot] = this.nameTables[1][slot];
                        this.nameTables[1][slot] = name;
                    }
                    // An empty slot takes a copy of the row and name, and the inventory row is
                    // then closed up.
                    if (this.equipped[equipSlot][0] == 0) {
                        for (int field = 0; field < 11; ++field) {
                            this.equipped[equipSlot][field] = this.heroStats[slot][field];
                        }
                        this.nameTables[0][equipSlot] = this.nameTables[1][slot];
                        this.removeItem(slot);
                    }
                    break;
                }
                this.messageId = 9;
                return;
            }
            case 3:
                // Only kind-3 items with a positive count are consumed; subtype 1 lowers stats[8]
                // and subtype 2 stats[9] by field 2.
                if (this.heroStats[slot][10] > 0 && (this.heroStats[slot][0] >> 13 & 7) == 3) {
                    switch (this.heroStats[slot][0] >> 10 & 7) {
                        case 1:
                            // With freeMovement set, the stat is left as it is but the item is
                            // still used up.
                            if (!this.freeMovement) {
                                this.stats[8] -= this.heroStats[slot][2];
                                if (this.stats[8] < 0) {
                                    this.stats[8] = 0;
                                }
                            }
                            if (--this.heroStats[slot][10] <= 0) {
                                this.removeItem(slot);
                            }
                            break;
                        case 2:
                            if (!this.freeMovement) {
                                this.stats[9] -= this.heroStats[slot][2];
                                if (this.stats[9] < 0) {
                                    this.stats[9] = 0;
                                }
                            }
                            if (--this.heroStats[slot][10] <= 0) {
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
        for (int row = slot; row < this.heroStats.length - 1; ++row) {
            for (int field = 0; field < this.heroStats[row].length; ++field) {
                this.heroStats[row][field] = this.heroStats[row + 1][field];
            }
            this.nameTables[1][row] = this.nameTables[1][row + 1];
        }
        for (int field = 0; field < this.heroStats[0].length; ++field) {
            this.heroStats[this.heroStats.length - 1][field] = 0;
        }
        this.nameTables[1][this.heroStats.length - 1] = null;
    }

    /**
     * Unless bossSeen or dirty is set, rebuilds visibleActors and the matching names in
     * nameTables[14] from actors 1 to 99 whose screen position, world position minus cameraOffset,
     * lies strictly inside 176x220.
     */
    private void refreshNearby() {
        if (!this.bossSeen && !this.dirty) {
            // Unused entries keep -100, the same marker actors uses for an empty row.
            this.visibleActors = new short[24];
            this.nameTables[14] = new char[24][];
            for (byte i = 0; i < this.visibleActors.length; ++i) {
                this.visibleActors[i] = -100;
            }
            this.busy2 = 0;
            // collect the actors that lie inside the 176x220 screen
            for (short actor = 1; actor < 100; ++actor) {
                if (this.actors[actor][0] != -100 && this.actors[actor][3] - this.cameraOffset[0] > 0
                        && this.actors[actor][3] - this.cameraOffset[0] < 176 && this.actors[actor][4] - this.cameraOffset[1] > 0
                        && this.actors[actor][4] - this.cameraOffset[1] < 220) {
                    this.visibleActors[this.busy2] = actor;
                    this.nameTables[14][this.busy2] = this.nameTables[4][actor];
                    ++this.busy2;
                }
            }
            // With no actor on screen both lists are set to null and messageId 3 is set.
            if (this.busy2 == 0) {
                this.nameTables[14] = (char[][]) null;
                this.visibleActors = null;
                this.messageId = 3;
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
                        // A negative frame count sets musicReset and is made positive, so -2 loads
                        // two frame groups.
                        byte frameCount = dataInputStream.readByte();
                        if (frameCount < 0) {
                            this.musicReset = true;
                            frameCount *= -1;
                        }
                        if (frameCount > 0) {
                            this.scriptFrames = new char[frameCount][][][];
                            // More than three frames means the last one is replaced by a
                            // byte-counted char string in conSize.
                            if (frameCount > 3) {
                                for (byte frame = 0; frame < frameCount - 1; ++frame) {
                                    this.scriptFrames[frame] = this.loadFrames(dataInputStream.readByte() & 0xFF, dataInputStream, null);
                                }
                                this.conSize = new char[dataInputStream.readByte() & 0xFF];
                                for (int i = 0; i < this.conSize.length; ++i) {
                                    this.conSize[i] = dataInputStream.readChar();
                                }
                            } else {
                                for (byte frame = 0; frame < frameCount; ++frame) {
                                    this.scriptFrames[frame] = this.loadFrames(dataInputStream.readByte() & 0xFF, dataInputStream, null);
                                }
                            }
                        }
                        // While musicReset is set, a track byte follows a skipped short and
                        // endtimeR restarts at 0.
                        if (this.musicReset) {
                            dataInputStream.readShort();
                            this.musicTrack = dataInputStream.readByte();
                            this.endtimeR = 0;
                        }
                        return dataInputStream;
                    }
                    byte condition = dataInputStream.readByte();
                    switch (condition & 0x7F) {
                        case 0:
                        case 1:
                        case 2:
                            // Codes 0 to 2 read a flag and pass when its 2-bit state in
                            // monstersSporting equals the code.
                            test = this.decodeItem(dataInputStream.readShort()) == (condition & 0x7F);
                            break;
                        case 4: {
                            short itemId = dataInputStream.readShort();
                            byte amount = dataInputStream.readByte();
                            test = false;
                            // The item must be in the inventory with at least the stack amount;
                            // kinds below 3 pass with any count.
                            for (int slot = 0; slot < 30; ++slot) {
                                if (itemId == this.heroStats[slot][0]
                                        && (this.heroStats[slot][10] >= amount || (this.heroStats[slot][0] >> 13 & 7) < 3)) {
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
                            test = dataInputStream.readInt() < this.maxA;
                            break;
                        case 66:
                            test = dataInputStream.readInt() < this.stats[5];
                            break;
                        case 67:
                            test = dataInputStream.readInt() > this.maxA - this.stats[5];
                            break;
                        case 68:
                            test = dataInputStream.readByte() == this.currentDir;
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
     * Bits 2 and up of the flag index monstersSporting (kept in localX) and the low two bits pick
     * a 2-bit field; flag 22 reads bits 4-5 of byte 5.
     */
    private int decodeItem(short flag) {
        this.localX = (short) (flag >> 2 & 0x3FFF);
        return this.monstersSporting[flag >> 2 & 0x3FFF] >> ((flag & 3) << 1) & 3;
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
                    for (int i = 240; i > 100 && this.frameImages[i] != null; --i) {
                        this.frameImages[i] = null;
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception exception) {
            return;
        }
    }
}
