/*
 * Holds the state of a tile-based game screen and draws it with MIDP graphics: a 64x64 tile map
 * with two layers, a one-bit-per-tile collision grid, a camera clamped to the map, and animations
 * built from compact command arrays. Tile and part images are rebuilt in memory as PNG files from
 * packed resources that share one header, palette and transparency chunk, so each image stores
 * only its size, CRC and pixel data. loadAnimations fills the table that drawTilesBatch indexes,
 * and drawTileBatch then walks one frame's bytes, drawing images, sprites through drawTile, or
 * shapes. runSequence advances up to ten timed sequences per call, loading step lists into 36
 * channels and stepping each once. enterSubMap and leaveSubMap must be called in pairs, since the
 * second restores what the first saved.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas
{
    public boolean initialized;
    public char[][] textLines = new char[2][];
    public boolean loading;
    public byte state;
    public byte[] options = new byte[7];
    public int tick;
    public boolean repaintPending;
    public boolean inputLocked;
    public char[] textBuffer;
    public boolean textVisible;
    /**
     * Indexed [set][entry][frame]; each frame is a command array for drawTileBatch. loadAnimations
     * fills sets 0 to 5, and entries it cannot open stay null.
     */
    public byte[][][][] animations = new byte[6][][][];
    /**
     * Set by loadTileset for each of the 120 tiles whose record carried the transparency chunk;
     * the array is replaced on each load, not cleared.
     */
    public boolean[] tileTransparent = new boolean[127];
    public int viewportHeight = 176;
    public int viewportWidth = 220;
    /**
     * Static, so shared by every instance: block counts that updateCamera uses to clamp the view;
     * enterSubMap and leaveSubMap shift both by one.
     */
    private static int mapBlocksX;
    private static int mapBlocksY;
    public int cameraPixelX;
    public int cameraPixelY;
    public int cameraTileX;
    public int cameraTileY;
    public int firstTileRow;
    public int firstTileColumn;
    /**
     * Two layers of canvasWidth*canvasHeight bytes, ordered layer, row, column; -1 marks an empty
     * cell and the low seven bits pick a tile image.
     */
    public byte[] mapTiles;
    public byte[] savedMapTiles;
    /**
     * One bit per tile, 64 tiles per row, packed most significant bit first, as getTileIndex reads
     * it.
     */
    public byte[] collisionMap;
    /**
     * Returned by updateCamera and reused, so a caller that keeps it sees it change on the next
     * camera update.
     */
    public int[] cameraOrigin = new int[2];
    public boolean scrollEnabled;
    /**
     * Tile images built by loadTileset; an entry once set is kept across loads and reused rather
     * than rebuilt.
     */
    public Image[] iconPool = new Image[127];
    private int targetPixelX;
    private int targetPixelY;
    public Image[] spriteSheet = new Image[64];
    public int canvasWidth;
    public int canvasHeight;
    public int tileWidth = 176;
    /**
     * Indexed [set][opcode]; drawTileBatch picks the set from bits 9 and 10 of its type argument,
     * and loadTileImages fills it.
     */
    public Image[][] tileImages = new Image[3][241];
    /**
     * Sizes read only when drawTileBatch mirrors a frame, so a mirrored image covers the span its
     * unmirrored copy would cover on the other side.
     */
    public byte[][] tileW = new byte[3][241];
    public byte[][] tileH = new byte[3][241];
    public byte[] tileItemW = new byte[64];
    public byte[] tileItemH = new byte[64];
    public byte[] tileOffsetX = new byte[64];
    public byte[] tileOffsetY = new byte[64];
    /**
     * 36 channels of step lists: byte 0 holds the step count and steps start at offset 3, each
     * three bytes, a signed 16-bit value and a countdown.
     */
    public byte[][] cmdChunks = new byte[36][];
    public int[] cmdChunkOffs = new int[36];
    public int[] cmdChunkLen = new int[36];
    /**
     * Ten sequence slots: byte 0 counts the (key, tone) pairs that follow, and later bytes hold
     * three-byte events read from the cursor in seqDurSustain.
     */
    public byte[][] seqBlobs = new byte[10][];
    /**
     * Per-slot frame counter, advanced by runSequence only while that slot has events left in
     * seqDurChan.
     */
    public int[] seqDurPattern = new int[10];
    public int[] seqDurSustain = new int[10];
    public int[] seqDurChan = new int[10];
    public int[] seqTimer = new int[10];
    public byte[] seqType = new byte[10];
    public byte[] seqDet = new byte[10];
    public short[] seqIntv = new short[10];
    public boolean[] seqRetrymode = new boolean[10];
    /**
     * Per-channel copies of seqDet, seqType and seqIntv, taken from the slot whose event last
     * started that channel.
     */
    public byte[] seqAmpTabIndex = new byte[36];
    public byte[] seqAmpLevel = new byte[36];
    public short[] seqPeriodDir = new short[36];
    public int activeSequence = 0;
    /**
     * Points that command coordinates can be relative to; drawTilesBatch sets the first to the
     * batch origin, and reverse drawing mirrors both about tileWidth.
     */
    public int anchorX;
    public int anchorY;
    public int secondAnchorX;
    public int secondAnchorY;
    public byte[] tilesetIds = new byte[4];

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

                        tileImages[set][index] = Image.createImage(png, 0, 57 + headerExtra + extra + dataLength);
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
     * Loads /wp0.png to /wp63.png into spriteSheet with their sizes; a missing or bad file leaves
     * that slot null and its sizes unchanged. Sizes are kept as bytes, so only sizes below 128
     * read back positive.
     */
    private void loadSpriteSheet()
    {
        for (int i = 0; i < 64; i++)
        {
            try
            {
                spriteSheet[i] = Image.createImage(new StringBuffer().append("/wp").append(i).append(".png").toString());
                tileItemW[i] = (byte) spriteSheet[i].getWidth();
                tileItemH[i] = (byte) spriteSheet[i].getHeight();
            }
            catch (Exception ex)
            {
            }
        }
    }

    /**
     * Draws one sprite so that its offset point lands on (x, y), after turning it by rot degrees
     * and mirroring by bits 0x2000 (horizontal) and 0x4000 (vertical) of mirror; the low six bits
     * of tileVar choose it and 0 draws nothing.
     */
    private void drawTile(Graphics g, int x, int y, int tileVar, int rot, int mirror)
    {
        int itemID;

        if ((itemID = tileVar & 63) == 0)
        {
            return;
        }

        // After the mask with 63, masking with 240 leaves 0, 16, 32 or 48 as the slot.
        int page = itemID & 240;

        if (spriteSheet[page] == null)
        {
            return;
        }

        short width = (short) tileItemW[page];
        short height = (short) tileItemH[page];
        short offx = (short) tileOffsetX[page];
        short offy = (short) tileOffsetY[page];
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
                offx = (short) (tileItemW[page] - offx);
                offy = (short) (tileItemH[page] - offy);
                break;

            case 270:
                offx = (short) (tileItemH[page] - offy);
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

        if (spriteSheet[page] != null)
        {
            // The plain case skips the transform and draws the image directly.
            if (mirror == 0 && rot == 0)
            {
                g.drawImage(spriteSheet[page], x - offx, y - offy, 0);
                return;
            }

            g.drawRegion(spriteSheet[page], 0, 0, spriteSheet[page].getWidth(), spriteSheet[page].getHeight(), toTransform(rot, mirror), x - offx, y - offy, 0);
        }
    }

    /**
     * Draws frame playFrame of entry palettes in set index with its origin at (x, y), and returns
     * true when playFrame is the last frame or beyond, or negative, so the caller can end or loop
     * the animation.
     */
    private boolean drawTilesBatch(Graphics g, SpriteDrawer animRef, int x, int y, int index, int mode, int palettes, int playFrame)
    {
        // Entry 3 of set 2 is always drawn as entry 2.
        if (index == 2 && palettes == 3)
        {
            palettes = 2;
        }

        // A missing entry falls back to entry 0, which must be loaded or the next line throws.
        if (animations[index][palettes] == null)
        {
            palettes = 0;
        }

        boolean beOver = playFrame >= animations[index][palettes].length - 1 || playFrame < 0;
        // Only the first anchor is reset to the origin, so commands in anchor mode 1 are placed
        // relative to it.
        anchorX = (short) x;
        anchorY = (short) y;
        drawTileBatch(g, animRef, animations[index][palettes][playFrame], 0, x, y, true, mode);
        return beOver;
    }

    /**
     * Interprets a command array from pos: a count byte, then that many commands. Opcodes up to
     * 250 draw an image or sprite; 251 to 255 set a colour and draw shapes. With forward false
     * every x is mirrored about tileWidth so the frame faces the other way. Any exception, such as
     * a short array, is logged and ends this frame where it stopped.
     */
    private void drawTileBatch(Graphics g, SpriteDrawer animRef, byte[] commands, int pos, int absX, int absY, boolean forward, int type)
    {
        int x;
        int y;
        int x2 = 0;
        int y2 = 0;
        byte color = 0;
        byte alpha = 0;
        // Bits 9 and 10 of type choose the tileImages set.
        int type2 = type >> 9 & 3;

        try
        {
            // Mirroring the anchors first keeps anchor-relative commands in line with the mirrored
            // absolute ones.
            if (!forward)
            {
                anchorX = (short) (tileWidth - anchorX);
                secondAnchorX = (short) (tileWidth - secondAnchorX);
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
                            x += anchorX;
                            y += anchorY;
                            break;

                        case 2:
                            x += secondAnchorX;
                            y += secondAnchorY;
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
                            x = tileWidth - x;
                        }
                        else if (opcode <= 240)
                        {
                            // A quarter-turned image is as wide as its stored height, so that is
                            // subtracted. Example: tileWidth 176, x 20, width 30 gives x 126, so
                            // the image spans 126 to 156, the mirror of 20 to 50.
                            if (rot == 90 || rot == 270)
                            {
                                x = tileWidth - x - tileH[type2][opcode];
                            }
                            else
                            {
                                x = tileWidth - x - tileW[type2][opcode];
                            }
                        }
                    }

                    // Opcodes 241 to 250 draw a sprite through drawTile, with bits 4-5 moved up to
                    // 0x2000 and 0x4000 as drawTile reads them; type supplies the sprite number.
                    if (opcode > 240)
                    {
                        drawTile(g, x, y, type, rot, (flags & 48) << 9);
                    }
                    else
                    {
                        // Images above 96 are taken from set 0.
                        if (opcode > 96)
                        {
                            type2 = 0;
                        }

                        // Any rotation, mirror or higher flag bit goes through animRef with a
                        // transform; otherwise the image is drawn directly.
                        if ((flags & 252) != 0)
                        {
                            animRef.drawTransformed(tileImages[type2][opcode], x, y, 0, toTransform(rot, (flags & 48) << 9));
                        }
                        else
                        {
                            g.drawImage(tileImages[type2][opcode], x, y, 0);
                        }
                    }
                }
                else
                {
                    // Shape commands: the first byte packs red and green as nibbles, the second
                    // gives blue in its top three bits. Example: 0x3A gives red 51 and green 170,
                    // and top bits 101 give blue 180.
                    byte r = commands[pos++];
                    byte g_ = commands[pos];

                    // The last colour is cached so setColor runs only when it changes.
                    if (color != r || alpha != g_)
                    {
                        color = r;
                        alpha = g_;
                        g.setColor((color >> 4 & 15) * 17, (color & 15) * 17, (alpha >> 5 & 7) * 36);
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
                            x += anchorX;
                            y += anchorY;
                            break;

                        case 8:
                            x += secondAnchorX;
                            y += secondAnchorY;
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
                                x2 += anchorX;
                                y2 += anchorY;
                                break;

                            case 2:
                                x2 += secondAnchorX;
                                y2 += secondAnchorY;
                                break;
                        }

                        // In reverse the x ends swap so the left end stays first for rectangles;
                        // for lines the y values swap too, so each end keeps its own y.
                        if (!forward)
                        {
                            int t = x2;
                            x2 = tileWidth - x;
                            x = tileWidth - t;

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
                        x = tileWidth - x;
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
    private int runSequence(Graphics g, SpriteDrawer animRef)
    {
        byte tone = 0;

        for (int i = 0; i < 10; i++)
        {
            if (seqBlobs[i] != null)
            {
                // A pair whose key equals the active sequence's frame counter gives the tone, and
                // later matches in any slot override earlier ones.
                for (int j = 0; j < seqBlobs[i][0]; j++)
                {
                    if (seqBlobs[i][1 + j * 2] == seqDurPattern[activeSequence])
                    {
                        tone = seqBlobs[i][1 + j * 2 + 1];
                    }
                }

                // seqDurChan counts events still to fire; the event at the seqDurSustain cursor
                // fires when its first byte equals the slot's frame counter, so at most one event
                // fires per slot per call.
                if (seqDurChan[i] > 0)
                {
                    if ((seqBlobs[i][seqDurSustain[i]] & 255) == seqDurPattern[i])
                    {
                        seqDurChan[i]--;
                        // The event's second byte is the note, its third a channel code.
                        int currentNote = seqBlobs[i][seqDurSustain[i] + 1] & 255;
                        int chanIndex;

                        // Non-negative codes count from the slot's seqTimer base, two channels
                        // apart; negative ones are absolute. Example: code 2 with base 5 gives
                        // channel 7, and code -3 gives channel 2.
                        if ((chanIndex = seqBlobs[i][seqDurSustain[i] + 2]) >= 0)
                        {
                            chanIndex = seqTimer[i] + (chanIndex - 1) * 2;
                        }
                        else
                        {
                            chanIndex = -1 * chanIndex - 1;
                        }

                        seqAmpTabIndex[chanIndex] = seqDet[i];
                        seqAmpLevel[chanIndex] = seqType[i];
                        seqPeriodDir[chanIndex] = seqIntv[i];

                        // Notes below 5 load a whole chunk from a cl resource.
                        if (currentNote < 5)
                        {
                            cmdChunks[chanIndex] = readResource(new StringBuffer().append("cl").append(currentNote).toString(), true);
                        }
                        else
                        {
                            // In retry mode notes below 64 move up by 64.
                            if (currentNote < 64 && seqRetrymode[i])
                            {
                                currentNote += 64;
                            }

                            byte[] b2 = null;

                            try
                            {
                                int fi;

                                // The archive is chosen by note range, with bases 6, 70 and 128,
                                // and the note's entry is found relative to that base.
                                if (currentNote < 70)
                                {
                                    fi = 6;
                                }
                                else if (currentNote < 128)
                                {
                                    fi = 70;
                                }
                                else
                                {
                                    fi = 128;
                                }

                                // each .cai archive starts with a table of 16-bit entry offsets
                                InputStream a2 = this.getClass().getResourceAsStream(new StringBuffer().append("/").append(fi).append(".cai").toString());
                                // Skips to the note's two-byte entry, reads it low byte first,
                                // then skips that many bytes further from there.
                                a2.skip(currentNote - fi << 1);

                                int fl = a2.read() & 255;
                                a2.skip(fl | a2.read() << 8);

                                byte stepCount = (byte) a2.read();
                                int fl2 = a2.read() << 8 | (a2.read() | 255);
                                (b2 = new byte[fl2])[0] = stepCount;
                                a2.read(b2, 3, fl2 - 3);
                                a2.close();
                            }
                            catch (Exception ex)
                            {
                            }

                            cmdChunks[chanIndex] = b2;
                        }

                        // Stepping starts after the three-byte header, and byte 0 gives how many
                        // steps there are.
                        cmdChunkOffs[chanIndex] = 3;
                        cmdChunkLen[chanIndex] = cmdChunks[chanIndex][0];
                        // Moves the cursor to the next three-byte event.
                        seqDurSustain[i] += 3;
                    }

                    seqDurPattern[i]++;
                }
            }
        }

        // Second pass: each channel runs its current step once per call.
        boolean noBlob = true;

        for (int i = 0; i < 36; i++)
        {
            if (cmdChunks[i] != null)
            {
                noBlob = false;
                // The step's first two bytes form a signed 16-bit value passed to drawEffect; the
                // third is a countdown decremented in place, so the chunk array is used up as it
                // plays.
                drawEffect(g, animRef, i, cmdChunks[i][cmdChunkOffs[i]] << 8 | cmdChunks[i][cmdChunkOffs[i] + 1] & 255);
                cmdChunks[i][cmdChunkOffs[i] + 2]--;

                // When the countdown reaches zero the channel moves to the next step, and after
                // the last step it is freed. Example: two steps with counts 3 and 1 last four
                // calls.
                if (cmdChunks[i][cmdChunkOffs[i] + 2] <= 0)
                {
                    cmdChunkOffs[i] += 3;

                    if (--cmdChunkLen[i] <= 0)
                    {
                        cmdChunks[i] = null;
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
    private void loadAnimations(String s) throws IOException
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
            animations[set] = new byte[count][][];

            for (int j = 0; j < count; j++)
            {
                InputStream stream;

                // Set 2 is read whole through readResource; other sets are opened as streams.
                if (set != 2)
                {
                    if (set == 3)
                    {
                        stream = openArchiveEntry("sk3", 0, j);
                    }
                    else
                    {
                        stream = tileImages.getClass().getResourceAsStream(new StringBuffer().append("/").append(s).append(set).append(j).append(".ac").toString());
                    }

                    if (stream == null)
                    {
                        continue;
                    }
                }
                else
                {
                    byte[] data;

                    if ((data = readResource(new StringBuffer().append(s).append(set).append(j).toString(), true)) == null)
                    {
                        continue;
                    }

                    stream = new ByteArrayInputStream(data);
                }

                int frames = stream.read();
                animations[set][j] = new byte[frames][];

                for (int k = 0; k < frames; k++)
                {
                    int length = stream.read() << 8 | stream.read() & 0xff;
                    animations[set][j][k] = new byte[length];
                    stream.read(animations[set][j][k]);
                }

                stream.close();
            }
        }
    }

    /**
     * Returns whether the collision bit is set for the tile under pixel (x, y), with 16-pixel
     * tiles and 64 tiles per row; indexes outside collisionMap give false. Example: (40, 20) is
     * row 1, column 2, bit 66, in byte 8 at bit 5.
     */
    private boolean getTileIndex(int x, int y)
    {
        int tx = y / 16;
        int ty = x / 16;

        if ((tx * 64 + ty) / 8 >= 0 && (tx * 64 + ty) / 8 < collisionMap.length)
        {
            // Adding 64 leaves the remainder mod 8 unchanged, so the shift picks the column's
            // place in its byte, most significant bit first.
            if ((collisionMap[(tx * 64 + ty) / 8] >> 7 - (64 + ty) % 8 & 1) == 1)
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
    private int[] moveCamera(int x, int y)
    {
        if (cameraTileX >= 0)
        {
            targetPixelX = cameraTileX;
            cameraTileX = x;
        }
        else
        {
            cameraTileX = x;
            targetPixelX = cameraTileX;
        }

        if (cameraTileY >= 0)
        {
            targetPixelY = cameraTileY;
            cameraTileY = y;
        }
        else
        {
            cameraTileY = y;
            targetPixelY = cameraTileY;
        }

        return updateCamera();
    }

    // Centres the view on the target, clamped to the 64x64 tile map.
    private int[] updateCamera()
    {
        int x = targetPixelX;
        int y = targetPixelY;

        // Horizontal placement uses viewportHeight and mapBlocksY. Example: target x 300 and half
        // view 88 give left edge 212, so column 13 with a -4 pixel shift.
        if (x - viewportHeight / 2 >= 0)
        {
            firstTileColumn = (x - viewportHeight / 2) / 16;
            cameraPixelX = -((x - viewportHeight / 2) % 16);
        }
        else
        {
            firstTileColumn = 0;
            cameraPixelX = 0;
        }

        // At the far edge the view is pinned so it ends at pixel 1024; with viewportHeight 176 the
        // origin becomes 848.
        if (firstTileColumn + mapBlocksY >= 64)
        {
            firstTileColumn = 64 - mapBlocksY;
            cameraPixelX = -(mapBlocksY * 16 - viewportHeight);
        }

        // Vertical placement works the same way with viewportWidth and mapBlocksX.
        if (y - viewportWidth / 2 >= 0)
        {
            firstTileRow = (y - viewportWidth / 2) / 16;
            cameraPixelY = -((y - viewportWidth / 2) % 16);
        }
        else
        {
            firstTileRow = 0;
            cameraPixelY = 0;
        }

        if (firstTileRow + mapBlocksX >= 64)
        {
            firstTileRow = 64 - mapBlocksX;
            cameraPixelY = -(mapBlocksX * 16 - viewportWidth);
        }

        // The origin is the map pixel at the view's top-left, since the pixel shift is zero or
        // negative. Example: column 13 and shift -4 give 212.
        cameraOrigin[0] = firstTileColumn * 16 - cameraPixelX;
        cameraOrigin[1] = firstTileRow * 16 - cameraPixelY;
        return cameraOrigin;
    }

    // Builds images only for the tiles that the current map uses.
    private void loadTileset()
    {
        // Marks each tile number found in either layer, skipping empty -1 cells.
        boolean[] used = new boolean[128];

        for (int row = 0; row < canvasHeight; row++)
        {
            for (int col = 0; col < canvasWidth; col++)
            {
                for (int layer = 0; layer < 2; layer++)
                {
                    byte tile;

                    if ((tile = mapTiles[layer * canvasWidth * canvasHeight + row * canvasWidth + col]) != -1 && !used[tile & 0x7f])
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
            tileTransparent = new boolean[127];
            byte[] trailer = new byte[12];
            byte[] png = new byte[1024];
            byte[] buffer = new byte[1700];
            readResourceInto(new StringBuffer().append("head").append(tilesetIds[0]).toString(), buffer, 0);
            DataInputStream stream;
            int paletteSize = (stream = new DataInputStream(new ByteArrayInputStream(buffer))).read() & 0xff;
            byte[] transparency = new byte[12 + paletteSize];
            int headerExtra = paletteSize * 3 + 12;
            stream.read(trailer);
            stream.read(png, 0, 33 + headerExtra);
            stream.read(transparency);

            // All 120 records are parsed to keep the stream in step and record transparency, but
            // images are built only for used tiles not already in iconPool.
            for (int i = 0; i < 120; i++)
            {
                // ten tiles per "mp" file
                if (i % 10 == 0)
                {
                    stream.close();
                    readResourceInto(new StringBuffer().append("mp").append(tilesetIds[0]).append(i / 10).toString(), buffer, 0);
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
                    tileTransparent[i] = true;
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
                if (used[i] && iconPool[i] == null)
                {
                    System.arraycopy(trailer, 0, png, 45 + headerExtra + dataLength + extra, 12);
                    iconPool[i] = Image.createImage(png, 0, 57 + headerExtra + extra + dataLength);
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
     * Swaps in the fixed 11x14 ft map, keeping the current one for leaveSubMap, turns scrolling
     * off, shrinks both block counts by one and moves the view to the top-left. A second call
     * before leaveSubMap overwrites the saved map.
     */
    private void enterSubMap()
    {
        savedMapTiles = mapTiles;
        mapTiles = readResource("ft", true);
        canvasWidth = 11;
        canvasHeight = 14;
        scrollEnabled = false;
        mapBlocksX--;
        mapBlocksY--;
        firstTileColumn = 0;
        cameraPixelX = 0;
        firstTileRow = 0;
        cameraPixelY = 0;
    }

    /**
     * Restores the map saved by enterSubMap at 64x64 and gives back the block each count lost.
     */
    private void leaveSubMap()
    {
        mapTiles = savedMapTiles;
        canvasWidth = 64;
        canvasHeight = 64;
        mapBlocksX++;
        mapBlocksY++;
    }
}
