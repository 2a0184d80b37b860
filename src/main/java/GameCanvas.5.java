import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas {
    public boolean paused;
    public boolean busy;
    public boolean loading;
    public short creditCount;
    public char[][] messages = new char[100][];
    public boolean playing;
    public boolean died;
    public boolean drawMenu;
    public boolean faded;
    public boolean showAnim;
    public short[] stats;
    public char[] nameBuffer;
    public boolean handlingBattle;
    public int score;
    public byte stage;
    public int score2 = 0;
    public boolean active;
    public boolean stagePending;
    public boolean menuOpen;
    public byte animStep;
    public Image[] icons;
    public byte[][] monsterData;
    public int distance;
    public char[][] dialog;
    public char[][][] dialogLines;
    public byte bonusFlags;
    public byte cursorRow2;
    public int agility;
    public int attack;
    public int combo;
    public short[][] paths;
    public short[][] bagSlots = new short[30][14];
    public short[][] doorData;
    public boolean visible;
    public int ageDays = 0;
    public char[][][] dialogs;
    public int delay = 0;
    public boolean confirming;
    public char[] extraChars;
    public boolean disconnected;
    public short[] slotValues = new short[10];
    public short[][] battleStats;
    public short budget;
    public byte cursorSlot = -1;
    public boolean turnOver;
    public byte cursorSlot2;
    public byte count;
    public short[] dropQueue;
    public boolean autoPlay;
    public byte itemCount;
    public char[][] credits;
    public boolean editing;
    public char[] inputText;
    public byte lastMove = -1;
    public boolean battleMode = false;
    public boolean mapLoaded;
    public boolean loadingMap;
    public char[] chatText;
    public byte[] mapBuffer = null;
    public byte[] mapData;
    public byte[] voiceData;
    public byte[] gfxData;
    public Image[] tileImages = new Image[127];
    public byte[][] messageStyles = new byte[40][4];
    public Random random = new Random();
    public boolean firstRun = true;
    public byte endingPhase = 0;
    public char[][] menuItems2;
    public char[][][] textTables;
    public char[][][] menuItems;
    public char[][] chatLines = new char[40][];
    public byte lastChatIndex = -1;
    public String firstChatLine;
    public byte cursorY2;
    public byte effectPhase;
    public byte delayFrames;
    public byte faction;
    public byte nextStage;
    public byte[] equipment = new byte[5];
    public int gold;
    public short[] attributes = new short[17];
    public int[] counters = new int[3];
    public byte[] equipment2 = new byte[7];
    public short[][] actors = new short[100][6];
    public int goal;
    public byte[][] enemies;
    public short[][] battleGrid;
    public byte borderStyle;
    public boolean exploring;
    public short[][] spawnSlots = new short[20][8];
    public int elapsedTime;
    public char[][] itemNames2;
    public char[][] monsterLabels;
    public boolean[] settings = new boolean[3];
    public byte mode;
    public short[][] shopItems;
    public char[][] shopNames;
    public byte[][] actorMeta = new byte[100][3];
    public short[][][] cutsceneData = new short[10][12][2];
    public Image[][] spriteImages = new Image[3][241];
    public byte[] appearance = new byte[4];

    public final void loadScript(byte[] data) {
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
                        menuItems = readTextBlock(stream.readByte() / 2, stream, null);
                        animStep = 0;
                        messages[0] = new char[stream.readByte()];
                        readChars(stream, messages[0]);
                        stream.read(equipment);
                        stream.read(actorMeta[0]);
                        loadData(stream);

                        if (readRecord("head" + appearance[0], false) == null) {
                            sendRecord((short) 25);
                            break;
                        }
                        faction = -1;
                        cursorY2 = -1;
                        sendRecord((short) 24);
                        delay = 1 * 12;
                        break;
                    }
                    case -11: {
                        ageDays = stream.readInt();
                        bonusFlags = stream.readByte();
                        cursorRow2 = stream.readByte();
                        agility = stream.readInt();
                        attack = stream.readInt();
                        combo = stream.readInt();
                        attributes[5] = stream.readShort();
                        actors[0][5] |= bonusFlags << 11;
                        break;
                    }
                    case -8: {
                        disconnected = true;
                        GameSystem.halt();
                        dialogs = readTextBlock(stream.readByte(), stream, null);
                        break;
                    }
                    case -4: {
                        if (stream.readByte() > 0) {
                            for (byte m = effectPhase; m < 2; m++) {
                                textTables[0][m] = textTables[0][m + 1];
                                dropQueue[m] = dropQueue[m + 1];
                            }
                            textTables[0][2] = null;
                        }
                        nextStage = 41;
                        stagePending = true;
                        dialogs = readTextBlock(stream.readByte(), stream, null);
                        break;
                    }
                    case -3: {
                        if (stream.readByte() != 0) {
                            break;
                        }
                        byte memberCount = stream.readByte();
                        textTables = new char[1][3][];
                        dropQueue = new short[3];
                        for (int k = 0; k < memberCount; k++) {
                            char[] memberName = readFixedChars(stream, 4);
                            stream.readByte();
                            short memberValue = stream.readShort();
                            if (k < dropQueue.length) {
                                textTables[0][k] = memberName;
                                dropQueue[k] = memberValue;
                            }
                        }
                        menuItems2 = loadTextResource("sm0", 4, 4, 8);
                        nextStage = 41;
                        stagePending = true;
                        break;
                    }
                    case -2: {
                        if (stream.readByte() == 0) {
                            textTables[0][effectPhase] = null;
                        }
                        dialogs = readTextBlock(stream.readByte(), stream, null);
                        menuItems2 = loadTextResource("sm0", 4, 4, 8);
                        setStage(41);
                        break;
                    }
                    case -1: {
                        loading = false;
                        busy = false;
                        if (mode > 3) {
                            return;
                        }
                        byte result = stream.readByte();
                        byte version = stream.readByte();
                        if (result == 2 && version == 0) {
                            gold = stream.readInt();
                            if (stream.readByte() == 1) {
                                byte groupCount = stream.readByte();
                                menuItems = new char[groupCount][][];
                                textTables = new char[groupCount][][];
                                menuItems2 = new char[groupCount][4];
                                for (int m = 0; m < groupCount; m++) {
                                    for (int k = 0; k < 4; k++) {
                                        menuItems2[m][k] = stream.readChar();
                                    }
                                    byte entryCount = stream.readByte();
                                    textTables[m] = new char[entryCount][6];
                                    menuItems[m] = new char[entryCount][];
                                    for (int k = 0; k < entryCount; k++) {
                                        for (int l = 0; l < 6; l++) {
                                            textTables[m][k][l] = stream.readChar();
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
                        dialogs = readTextBlock(stream.readByte(), stream, null);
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
                                    textTables[4][k] = readFixedChars(stream, 4);
                                    messages[k] = new char[stream.readByte()];
                                    readChars(stream, messages[k]);
                                    actors[k][5] = stream.readShort();
                                    // x
                                    actors[k][1] = (short) (stream.readByte() << 4);
                                    // y
                                    actors[k][2] = (short) (stream.readByte() << 4);
                                    stream.read(actorMeta[k]);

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
                                        textTables[4][l] = textTables[4][l + 1];
                                        messages[l] = messages[l + 1];
                                        actorMeta[l] = actorMeta[l + 1];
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
                                    textTables[4][found] = locBuffer;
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
                        loadAssets();
                        for (int m = 0; m < 120; m++) {
                            tileImages[m] = null;
                        }
                        // x
                        byte x = equipment2[3];
                        // y
                        byte y = equipment2[4];
                        if (enemies != null) {
                            x = stream.readByte();
                            y = stream.readByte();
                            for (byte m = 1; m < actors.length; m++) {
                                textTables[4][m] = null;
                            }
                            actors = null;
                        } else {
                            stream.readShort();
                        }
                        mapData = null;
                        gfxData = null;
                        dialogLines = null;
                        releaseImages(3);
                        dialog = null;
                        battleGrid = null;
                        monsterData = null;
                        monsterLabels = null;
                        voiceData = null;
                        System.gc();

                        short chunkLength1;
                        if ((chunkLength1 = stream.readShort()) > 0) {
                            buffer = new byte[chunkLength1];
                            stream.read(buffer);
                            saveRecord("ft", buffer, 0, chunkLength1);
                        }
                        delay = 20;
                        byte hasGraphics = (byte) stream.read();
                        mapLoaded = true;
                        if (hasGraphics != 0) {
                            buffer = new byte[stream.readShort()];
                            stream.read(buffer);
                            saveImageSet("mo0", 240, buffer, false, 0);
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
                            enemies = new byte[1][5];
                            borderStyle = 0;
                        } else {
                            enemies = new byte[listCount][5];

                            for (int m = 0; m < listCount; m++) {
                                for (int j = 0; j < 5; j++) {
                                    enemies[m][j] = stream.readByte();
                                }
                            }
                        }
                        byte sceneCount = stream.readByte();
                        delay = 70;
                        if (sceneCount > 0) {
                            battleGrid = new short[sceneCount][24];
                            for (byte m = 0; m < spawnSlots.length; m++) {
                                spawnSlots[m][0] = -1;
                            }
                            int filled = 0;
                            dialogLines = new char[sceneCount][5][];
                            dialog = new char[sceneCount][];
                            for (byte m = 0; m < sceneCount; m++) {
                                for (byte j = 0; j < 24; j++) {
                                    battleGrid[m][j] = stream.readShort();
                                }
                                dialog[m] = new char[stream.readByte()];
                                for (byte j = 0; j < dialog[m].length; j++) {
                                    dialog[m][j] = stream.readChar();
                                }
                                for (byte j = 0; j < 5; j++) {
                                    byte lineLength;
                                    if ((lineLength = stream.readByte()) > 0) {
                                        dialogLines[m][j] = new char[lineLength];
                                        for (byte l = 0; l < lineLength; l++) {
                                            dialogLines[m][j][l] = stream.readChar();
                                        }
                                    }
                                }
                                // each scene takes its percentage of the 20 spawn slots
                                int end = Math.min(filled + 20 * (battleGrid[m][3] & 0x7f) / 100,
                                        spawnSlots.length);
                                for (int j = filled; j < end; j++) {
                                    spawnSlots[j][0] = (short) m;
                                }
                                filled = end;
                            }
                        }
                        icons = null;
                        byte imageCount;
                        if ((imageCount = stream.readByte()) > 0) {
                            icons = new Image[imageCount];
                            for (int m = 0; m < imageCount; m++) {
                                short imageLength;
                                buffer = new byte[imageLength = stream.readShort()];
                                stream.read(buffer);
                                icons[m] = Image.createImage(buffer, 0, imageLength);
                            }
                        }
                        byte monsterCount = stream.readByte();
                        delay = 76;
                        if (monsterCount > 0) {
                            monsterLabels = new char[monsterCount][];
                            monsterData = new byte[monsterCount][];
                            for (byte m = 0; m < monsterData.length; m++) {
                                byte mobNameLen = stream.readByte();
                                monsterLabels[m] = new char[mobNameLen];
                                for (byte k = 0; k < mobNameLen; k++) {
                                    monsterLabels[m][k] = stream.readChar();
                                }
                                byte[] header = new byte[4];
                                for (byte k = 0; k < 4; k++) {
                                    header[k] = stream.readByte();
                                }
                                // header[3] tells whether extra data follows
                                if (header[3] != 0) {
                                    monsterData[m] = new byte[4 + stream.readShort()];
                                } else {
                                    monsterData[m] = new byte[4];
                                }
                                for (byte k = 0; k < 4; k++) {
                                    monsterData[m][k] = header[k];
                                }
                                if (header[3] != 0) {
                                    stream.read(monsterData[m], 4, monsterData[m].length - 4);
                                }
                            }
                        }
                        delay = 85;
                        System.gc();
                        confirming = false;
                        byte msgLen;
                        if ((msgLen = stream.readByte()) > 0) {
                            nameBuffer = new char[msgLen];
                            readChars(stream, nameBuffer);
                        }
                        stage = stream.readByte();
                        if (stage != 0) {
                            confirming = true;
                        }
                        if (battleGrid != null) {
                            for (int m = 0; m < 20; m++) {
                                spawnSlots[m][5] = (short) Math.abs(random.nextInt() % stage);
                            }
                        }
                        System.gc();
                        mapData = readMapData(stream);
                        gfxData = mapBuffer;
                        System.gc();
                        delay = 93;
                        buildMap();
                        if (firstRun) {
                            GameSystem.init();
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
                        nextStage = 5;
                        stagePending = true;
                        textTables[12] = loadTextResource("msg1", 14, 6, 0);
                        loadingMap = false;
                        delay = 0;
                        break;
                    }
                    case 25: {
                        for (int m = 0; m < 120; m++) {
                            tileImages[m] = null;
                        }
                        for (int m = 240; m > 100; m--) {
                            spriteImages[0][m] = null;
                        }
                        for (int m = 0; m < 9; m++) {
                            saveRecord("head" + m, null, 0, 0);
                            for (int k = 0; k < 12; k++) {
                                saveRecord("mp" + m + k, null, 0, 0);
                            }
                        }
                        saveRecord("mc", null, 0, 0);
                        saveRecord("shop", null, 0, 0);
                        loadAssets();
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
                        saveRecord("head" + appearance[0], data, headOffset, headLength);
                        int partOffset = headOffset + headLength;
                        for (int k = 0; k < 12; k++) {
                            short partLength = stream.readShort();
                            stream.skip(partLength);
                            partOffset += 2;
                            saveRecord("mp" + appearance[0] + k, data, partOffset, partLength);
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
                            editing = false;
                            break;
                        }
                        extraChars = new char[length2];
                        readChars(stream, extraChars);

                        score = stream.readInt();
                        itemCount = stream.readByte();
                        if (itemCount <= 0) {
                            extraChars = null;
                            editing = false;
                            break;
                        }
                        doorData = new short[itemCount][15];
                        itemNames2 = new char[itemCount][];
                        // keep a copy of the bag to restore it later
                        paths = new short[30][14];
                        credits = new char[30][];
                        for (int m = 0; m < 30 && (textTables[1][m] != null); m++) {
                            for (int k = 0; k < 14; k++) {
                                paths[m][k] = bagSlots[m][k];
                            }
                            credits[m] = new char[textTables[1][m].length];
                            for (int k = 0; k < textTables[1][m].length; k++) {
                                credits[m][k] = textTables[1][m][k];
                            }
                        }
                        setStage(21);
                        editing = false;
                        for (int m = 0; m < itemCount; m++) {
                            readShorts(stream, doorData[m], 14);
                            if ((doorData[m][0] >> 13 & 7) >= 3) {
                                doorData[m][10] = 0;
                            }
                            itemNames2[m] = new char[stream.readByte()];
                            readChars(stream, itemNames2[m]);
                        }
                        break;
                    }
                    case 52: {
                        if (!stream.readBoolean()) {
                            for (byte m = 0; m < 30; m++) {
                                for (byte k = 0; k < 14; k++) {
                                    bagSlots[m][k] = paths[m][k];
                                }
                                if (credits[m] != null) {
                                    for (byte k = 0; k < textTables[1][m].length; k++) {
                                        textTables[1][m][k] = credits[m][k];
                                    }
                                }
                            }
                        }
                        delayFrames = 0;

                        paths = null;
                        credits = null;
                        counters[1] = stream.readInt();
                        distance = 0;
                        editing = false;

                        endingPhase = 15;
                        sendRecord((short) -6);
                        setStage(5);
                        break;
                    }
                    case 53: {
                        byte entries = stream.readByte();
                        for (byte m = 0; m < entries; m++) {
                            int itemId = stream.readInt();
                            byte slot = 0;
                            while (slot < bagSlots.length) {
                                if (itemId != bagSlots[slot][0]) {
                                    slot++;
                                    continue;
                                }
                                int value = stream.readInt();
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
                        distance = 0;
                        resetState2();
                        break;
                    }
                    case 55:
                    case 216: {
                        if (stream.readByte() == 1) {
                            resetState2();
                        }
                        break;
                    }
                    case 56:
                    case 200:
                        readEntries(stream);
                        resetState2();
                        break;
                    case 80: {
                        elapsedTime = stream.readInt();
                        goal = stream.readInt();
                        break;
                    }
                    case 128: {
                        inputText = new char[stream.readByte()];
                        for (byte k = 0; k < inputText.length; k++) {
                            inputText[k] = stream.readChar();
                        }
                        chatText = new String(new StringBuffer().append(new String(inputText)).append("\u9080\u8bf7\u60a8\u7ec4\u961f").toString())
                                .toCharArray();
                        break;
                    }
                    case 129: {
                        lastMove = stream.readByte();
                        if (mode == 8) {
                            startGame();
                        }
                        break;
                    }
                    case 131: {
                        actors[0][1] = (short) ((stream.readByte() & 0x3f) << 4);
                        actors[0][2] = (short) ((stream.readByte() & 0x3f) << 4);
                        break;
                    }
                    case 132: {
                        lastMove = -1;
                        break;
                    }
                    case 196: {
                        handlingBattle = true;
                        if (chatText != null) {
                            sendRecord((short) 130);
                            chatText = null;
                        }
                        score2 = stream.readInt();
                        menuItems = null;
                        if (stream.readByte() == 0) {
                            if (autoPlay) {
                                stream.readByte();
                                for (byte m = 0; m < 10; m++) {
                                    stream.readByte();
                                    stream.readShort();
                                }
                                break;
                            }
                            if (battleMode) {
                                resetBattleView();
                                cutsceneData = new short[10][14][2];
                            }
                            autoPlay = true;
                            MainProg.display.setCurrent(MainProg.canvas);
                        }
                        count = stream.readByte();
                        for (byte k = 0; k < 10; k++) {
                            byte slotState;
                            if ((slotState = stream.readByte()) == 0) {
                                stream.readShort();
                            }
                            if (slotState == 1) {
                                stream.readShort();
                                slotValues[k] = actors[0][5];
                                cursorSlot = k;
                            }
                            if (slotState == 2) {
                                slotValues[k] = stream.readShort();
                            }
                        }
                        if (mode != 8) {
                            nextStage = 8;
                            stagePending = true;
                            loadingMap = false;
                            exploring = false;
                            cursorSlot2 = cursorSlot;
                        }
                        turnOver = true;
                        delayFrames = 0;
                        if (battleStats == null) {
                            initBattleStats();
                        }
                        sendRecord((short) 75);
                        handlingBattle = false;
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

                        selectSlot(findSlot(cursorSlot));

                        budget++;

                        delayFrames = 0;
                        delay = 0;

                        int k;
                        for (k = 0; k < 10; k++) {
                            if (battleStats[k][9] != -1) {
                                beginTurn(k);
                                break;
                            }
                        }

                        if (k >= 10) {
                            turnOver = true;
                        }

                        break;
                    }
                    case 199: {
                        byte kind = stream.readByte();
                        byte battleResult = stream.readByte();
                        if (kind == 1) {
                            if (battleResult != 0) {
                                decayTimer();
                            }
                            if (mode == 8) {
                                startGame();
                            }
                            break;
                        }
                        if (battleResult == 0 && lastMove >= 0) {
                            applyResult(stream.readInt(), stream.readInt(), stream.readInt());
                            readEntries(stream);
                        }
                        if (mode == 8) {
                            startGame();
                        }
                        break;
                    }
                    case 210: {
                        byte shopCount;
                        if ((shopCount = stream.readByte()) <= 0) {
                            break;
                        }
                        shopItems = new short[shopCount][9];
                        shopNames = new char[shopCount][];
                        for (int m = 0; m < shopCount; m++) {
                            readShorts(stream, shopItems[m], shopItems[m].length);
                            shopNames[m] = new char[stream.readByte()];
                            readChars(stream, shopNames[m]);
                        }
                        setStage(19);
                        paused = false;
                        break;
                    }
                    case 253: {
                        menuItems = readTextBlock(stream.readByte(), stream, null);
                        animStep = 0;
                        break;
                    }
                    case 255: {
                        if (++lastChatIndex > 39) {
                            lastChatIndex = 39;
                            return;
                        }
                        byte lineLength = stream.readByte();
                        messageStyles[lastChatIndex][0] = stream.readByte();
                        messageStyles[lastChatIndex][1] = stream.readByte();
                        messageStyles[lastChatIndex][2] = stream.readByte();
                        messageStyles[lastChatIndex][3] = stream.readByte();
                        if (messageStyles[lastChatIndex][3] < 0 || messageStyles[lastChatIndex][3] >= 18) {
                            messageStyles[lastChatIndex][3] = 0;
                        }
                        // drop lines with style 255/255/255 unless the setting allows them
                        if (!settings[1] && (messageStyles[lastChatIndex][0] & 0xff) == 255
                                && (messageStyles[lastChatIndex][1] & 0xff) == 255
                                && (messageStyles[lastChatIndex][2] & 0xff) == 255) {
                            lastChatIndex--;
                            break;
                        }
                        chatLines[lastChatIndex] = new char[lineLength];
                        for (int m = 0; m < lineLength; m++) {
                            chatLines[lastChatIndex][m] = stream.readChar();
                        }
                        firstChatLine = new String(chatLines[0]);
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
}
