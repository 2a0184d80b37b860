/*
 * Keeps the game's loaded tables and menu cursor state on a MIDP canvas, switches screen modes,
 * draws menus and framed boxes, and reads text and save data from bundled resources. setStage
 * resets the cursor and scroll fields and loads whatever the new mode needs. moveCursor2 and
 * drawMenu share cursorIndex (selected item), cursorY2 (visible row) and defense (index of the
 * first shown item). loadData reads one stream in a fixed order into many tables and then calls
 * updateStats(0), which derives the totals in stats[10..16]; textTable must already hold at least
 * 18 slots.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas {
    public Image background;
    public boolean paused;
    public boolean battleMode = false;
    public ScreenCanvas heroState = new ScreenCanvas();
    public char[][] textLines = new char[2][];
    public char[][] creditLines = new char[40][];
    public char[][] helpLines = new char[15][];
    public char[][] menuItems2;
    public char[][] headerText;
    public char[][] hints;
    public char[][] itemNames;

    public int[] counters = new int[3];
    public int goal;
    public int elapsedTime;
    /**
     * Entries 0-9 are read from the stream as base values; entries 10-16 are totals rebuilt by
     * updateStats.
     */
    public short[] stats = new short[17];
    public short[][][] cutsceneData = new short[10][12][2];
    public short[] bossLevels = new short[15];
    /**
     * At most 30 rows are filled; loadData clamps the stream's count to this size.
     */
    public short[][] bagSlots = new short[30][14];
    public short[][] heroStats = new short[6][11];
    public short[][] battleGrid;
    public short[][] enemyRecords = new short[40][10];
    public short[][] itemRecords = new short[20][8];
    public short[][] dropTable = new short[12][2];
    public byte[] bitmap = new byte[256];
    public byte[] equipment2 = new byte[7];
    public byte[] flags2 = new byte[4];
    /**
     * Filled only by the loadTexts call whose skipOffset is 173; updateStats reads six bytes per
     * equipment2[1] value starting at offset 23.
     */
    public byte[] dataBuffer = new byte[125];
    public byte agility;
    public byte faction;
    public byte frame;
    public byte mode;
    public byte cursorIndex;
    public byte defense;
    public byte cursorY2;
    /**
     * loadData reuses this as the record count for each block it reads, so after loading it holds
     * the last count read.
     */
    public byte column;
    public Image backImage;
    public boolean ended2;

    public char[][][] textTable;

    /**
     * Every call clears the cursor, scroll and background fields first, so a mode that loads no
     * image keeps background null; any exception ends the setup silently after that reset.
     */
    public final void setStage(int stage) {
        background = null;
        mode = (byte) stage;
        frame = 0;
        faction = 0;
        agility = 0;
        column = 0;
        defense = 0;
        cursorY2 = 0;
        cursorIndex = 0;
        try {
            if (mode == 3) {
                menuItems2 = loadTexts("sm0", 4, 4, 8);
            }
            if (mode == 5) {
                battleMode = false;
                ended2 = false;
                // Re-randomizes every itemRecords row only when a battleGrid exists.
                if (battleGrid != null) {
                    for (int i = 0; i < itemRecords.length; i++) {
                        randomizePosition(itemRecords[i], -1, -1);
                    }
                }
            }
            // Modes in this list share one background image.
            if (mode == 45 || mode == 40 || mode == 6 || mode == 7 || mode == 9 || mode == 10 || mode == 11 || mode == 12 || mode == 16 || mode == 21) {
                background = Image.createImage("/b.png");
            }
            if (mode == 8) {
                battleMode = true;
                // Mode 8 widens the middle dimension to 14 and fills both columns of all 12
                // dropTable rows with fixed pairs, so rows 0, 5 and 10 get the same second value.
                cutsceneData = new short[10][14][2];
                dropTable[0][0] = 42;
                dropTable[5][0] = 121;
                dropTable[10][0] = 46;
                dropTable[1][0] = 67;
                dropTable[4][0] = 67;
                dropTable[6][0] = 131;
                dropTable[9][0] = 131;
                dropTable[11][0] = 128;
                dropTable[2][0] = 47;
                dropTable[3][0] = 47;
                dropTable[7][0] = 151;
                dropTable[8][0] = 151;
                dropTable[0][1] = 153;
                dropTable[5][1] = 153;
                dropTable[10][1] = 153;
                dropTable[1][1] = 177;
                dropTable[6][1] = 177;
                dropTable[4][1] = 128;
                dropTable[9][1] = 128;
                dropTable[2][1] = 166;
                dropTable[7][1] = 166;
                dropTable[3][1] = 137;
                dropTable[8][1] = 137;
                dropTable[11][1] = 153;
            }
            return;
        } catch (Exception localException) {
        }
    }
/**
 * Direction -1 or Canvas.KEY_NUM2 (50) moves up, -2 or KEY_NUM8 (56) moves down; itemCount bounds
 * the selection.
 */
private void moveCursor2(int direction,int itemCount) {
    if ((direction == -1) || (direction == 50)) {
        if (cursorIndex > 0) {
            cursorIndex -= 1;
        }
        // Moving up first moves the visible row, and only scrolls the window back once the row is
        // already 0.
        if (cursorY2 > 0) {
            cursorY2 -= 1;
        } else if (defense > 0) {
            defense -= 1;
        }
    }
    if ((direction == -2) || (direction == 56)) {
        if (++cursorIndex > itemCount-1) {
            cursorIndex -= 1;
        }
        // at most 8 rows are visible; past that the list scrolls
        if ((++cursorY2 > 7) || (cursorY2 > itemCount-1)) {
            cursorY2 -= 1;
            // Example with 10 items, cursorIndex 7, cursorY2 7, defense 0: down gives cursorIndex
            // 8, cursorY2 back to 7 and defense 1, so items 1..8 show with the cursor on the last
            // row; defense never passes itemCount-8.
            if ((itemCount > 8) && (defense < itemCount-8)) {
                defense += 1;
            }
        }
    }
}

    /**
     * Draws at most eight entries starting at items[defense]; when the list is longer, defense
     * plus 7 must stay inside it, which moveCursor2 keeps.
     */
    private void drawMenu(Graphics graphics, char[][] items, int drawX,int type) {
        char[][] items2 = items;
        int drawY = type + 20;
        int ecount;
        if ((ecount = items2.length) > 8) {
            ecount = 8;
        }
        for (byte b = 0; b < ecount; b = (byte) (b + 1)) {
         int linecount;
            // Rows are 22 pixels apart and the block is centered on a count-dependent top; with 3
            // items the rows sit at y 66, 88 and 110.
            linecount = 90 - ecount * 8 + b * 22;
            if (cursorIndex == defense + b) {
                heroState.drawCorners(graphics, drawX + 6, linecount, drawY - 12, 17);//cursor
            }
            if (items2[defense + b] != null) {
                // Anchor 17 is Graphics.TOP | HCENTER, so every entry is centered on x 88.
                graphics.drawChars(items2[defense + b], 0, items2[defense + b].length, 88, linecount + 3, 17);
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
    private void loadData(DataInputStream loader) {
        try {
            backImage = Image.createImage("/s.png");
            loader.read(equipment2);
            for (int x = 0; x < 3; x++) {
                counters[x] = loader.readInt();
            }
            readShorts(loader, stats, 10);
            loader.read(bitmap);
            textTable[0] = new char[6][];
            textTable[1] = new char[30][];
            textLines = loadTexts("c", 2, 4, 45);
            menuItems2 = loadTexts("m", 6, 4, 0);
            textTable[5] = loadTexts("m", 5, 3, 24);
            textTable[6] = loadTexts("m", 5, 3, 39);
            textTable[7] = loadTexts("m", 6, 3, 54);
            textTable[8] = loadTexts("m", 5, 3, 102);
            textTable[9] = loadTexts("m", 7, 3, 72);
            textTable[10] = loadTexts("m", 3, 3, 93);
            textTable[16] = loadTexts("m", 3, 4, 117);
            textTable[17] = loadTexts("m", 2, 4, 129);
            itemNames = loadTexts("m", 12, 3, 137);
            hints = loadTexts("m", 10, 3, 173);
            column = loader.readByte();
            if (column > 0) {
                for (int x = 0; x < column; x++) {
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
            column = loader.readByte();
            // Clamped to the 30 rows of bagSlots and textTable[1].
            if (column > 30) {
                column = 30;
            }
            if (column > 0) {
                for (int x = 0; x < column; x++) {
                    readShorts(loader, bagSlots[x], 11);
                    textTable[1][x] = readString(loader, 5);
                }
            }
            column = loader.readByte();
            if (column > 0) {
                for (int x = 0; x < column; x++) {
                    readShorts(loader, enemyRecords[x], 10);
                    creditLines[x] = readString(loader, 10);
                }
            }
            column = loader.readByte();
            textTable[2] = new char[10][];
            if (column > 0) {
                for (int x = 0; x < column; x++) {
                    textTable[2][x] = readString(loader, 4);
                }
            }
            // Each help line has a one-byte length before its chars; up to 15 entries fit
            // bossLevels and helpLines.
            column = loader.readByte();
            for (int x = 0; x < column; x++) {
                bossLevels[x] = loader.readShort();
                helpLines[x] = new char[loader.readByte()];
                readChars(loader, helpLines[x]);
            }
            elapsedTime = loader.readInt();
            goal = loader.readInt();
            flags2[0] = loader.readByte();
            // Zero recomputes the totals without touching the class bonuses held in dataBuffer.
            updateStats(0);
            // Takes three chars per equipment2[1] value from resource "c".
            headerText = loadTexts("c", 1, 3, equipment2[1] * 3);
            textTable[12] = loadTexts("msg1", 14, 6, 0);
            GameState.dataLoaded = true;
            return;
        } catch (Exception localException) {
        }
    }

    /**
     * state is a multiplier: 1 adds the class bonuses from dataBuffer to the base stats, -1 takes
     * them away, and 0 only rebuilds the totals.
     */
    private void updateStats(int state) {
        byte[] defaultStats = {5, 6, 5, 5, 5, 7, 7, 7, 5, 5, 5, 5, 6, 6, 6};
        int startIndex = 0;
        if (state != 0) {
            // Six bytes per equipment2[1] value: four for stats 0-3, then one each for stats 6 and
            // 7.
            startIndex = 23 + equipment2[1] * 6;
            for (byte b = 0; b < 4; b = (byte) (b + 1)) {
                stats[b] = (short) (stats[b] + state * dataBuffer[startIndex + b]);
            }
            stats[4] = (short) defaultStats[equipment2[1]];
            stats[6] = (short) (stats[6] + state * dataBuffer[startIndex + 4]);
            stats[7] = (short) (stats[7] + state * dataBuffer[startIndex + 5]);
            stats[8] = 0;
            stats[9] = 0;
        }
        for (byte b = 0; b < 7; b = (byte) (b + 1)) {
            stats[10 + b] = 0;
        }
        for (byte i = 0; i < 6; i = (byte) (i + 1)) {
            // A row counts only if it is set, its value 7 is not above equipment2[2], and bit
            // equipment2[1] of its value 6 is set.
            if ((heroStats[i][0] != 0) && (heroStats[i][7] <= equipment2[2]) && (((heroStats[i][6] >> equipment2[1]) & 0x1) != 0)) {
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
                    int ls = (((heroStats[i][0] >> 13) & 0x7) != 2) || (((heroStats[i][0] >> 10) & 0x7)<= 1) ? 5 : 2;
                    ls = ls *  (heroStats[i][10] & 0x7) ;
                    if (((heroStats[i][10] >> 4) & 0x7) == 4 || ((heroStats[i][10] >> 4) & 0x7) == 5) {
                        // For example base 5, level 3 in the low bits and target 4 gives 5*3*8 =
                        // 120 added to stats[14].
                        ls *= 8;
                    }
                    stats[10 + ((heroStats[i][10] >> 4) & 0x7)] = (short) (stats[10 + ((heroStats[i][10] >> 4) & 0x7)] + ls);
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
}
