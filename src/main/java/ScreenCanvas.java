/*
 * Draws the fixed-layout screens of a 176x220 MIDP display by cutting pieces out of a few image
 * atlases. Each piece is drawn by setting a small clip rectangle and drawing the whole atlas
 * shifted so that only the wanted region falls inside it; most routines then restore the
 * full-screen clip. The constructor loads the atlases into public fields, and every screen routine
 * builds on the shared helpers drawFrame, drawTabEdge, drawCorners, drawNumber and drawArrow.
 * Several screens end by calling animateButtons, which advances buttonSlideOffset and the swing
 * state in offsets that setSwing primes, so the soft-key animation moves one step per drawn frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Owns every routine that draws the main MIDP screens: header, buttons,
 * title box, slot list, item panel frame, mode screen, list screen and the
 * option-label screen. Also holds the middle panel style and the
 * animation offsets used by the soft-key buttons.
 */
public final class ScreenCanvas
{

    /**
     * The constructor fixes this at 176 and the height at 220, the phone's screen.
     */
    public short screenWidth;

    /**
     * Set to 220 by the constructor; bottom-anchored pieces such as the soft-key buttons are
     * placed relative to it.
     */
    public short screenHeight;
    /**
     * Full-screen backdrop drawn at 0,0 with anchor 20 (Graphics.TOP | Graphics.LEFT) by
     * drawHeader and drawTitledBox.
     */
    public Image background;

    /**
     * Label atlas: drawHeader reads rows 11 px apart, and drawCaptionBox reads 12 px rows starting
     * at y 43.
     */
    public Image bubbleImage;

    /**
     * Main sprite sheet; tab edges, the 8x8 background tile, corner markers, arrows and ornaments
     * are all cut from fixed offsets in it.
     */
    public Image sheetImage;

    /**
     * Holds both soft-key buttons: the left button shows its top 17 px row and the right button
     * the next row down.
     */
    public Image buttonImage;

    /**
     * Label atlas read in 23x12 cells at fixed offsets; for example, item panel mode 10 shows the
     * cell at (46, 0).
     */
    public Image titleIcon;

    /**
     * Label atlas for the item panel, mode screen and list rows, read in 23x12 cells, plus a few
     * wider pieces.
     */
    public Image pageIcon;

    /**
     * Index 0 drives the right button and index 1 the left. Each holds an index back into this
     * same array, and the entry it points at is that button's vertical shift: 2 gives 0, 3 gives
     * -3, 4 gives +3.
     */
    private int[] offsets;

    /**
     * Horizontal distance, in pixels, by which the buttons are still pushed off-screen; it starts
     * at 50 and drops by 5 per animateButtons call.
     */
    public byte buttonSlideOffset;

    /**
     * Label strip for unselected list rows; each label is a 12 px row.
     */
    public Image woodImage;

    /**
     * Label strip for the selected list row, and the source of the list and option headers.
     */
    public Image redTabImage;

    /**
     * Digit strip: 7x12 glyphs along row 0 and 6x10 glyphs along row 12, with digit c at column c
     * times the glyph width.
     */
    public Image numberImage;

    /**
     * drawFrame style for the item panel frame's middle band in the default layout. Only 0 to 2 set
     * colors.
     */
    public int middleBandStyle;

    /**
     * Starts the buttons 50 px off-screen and both swing indices at 0; offsets[0] holds 0, so each
     * button's shift reads as 0 until setSwing runs.
     */
    public ScreenCanvas()
    {
        screenHeight = 220;
        screenWidth = 176;
        offsets = new int[] {
            0, 0, 0, -3, 3
        };
        buttonSlideOffset = 50;
        middleBandStyle = 2;
        // The images load in order; if one throws, the method returns and that field and every
        // later one stay null.
        try
        {
            background = Image.createImage("/back.png");
            Image.createImage("/logo.png");
            bubbleImage = Image.createImage("/bm.png");
            sheetImage = Image.createImage("/src.png");
            titleIcon = Image.createImage("/y.png");
            buttonImage = Image.createImage("/ok.png");
            pageIcon = Image.createImage("/b1.png");
            woodImage = Image.createImage("/w.png");
            redTabImage = Image.createImage("/r.png");
            numberImage = Image.createImage("/num.png");
        }
        catch(Exception e)
        {
            return;
        }
    }

    // Header drawn over the background: a label row from bubbleImage
    // chosen by sel (any sel >= 1 uses row 3) plus the indicator pieces
    // cut from the sprite sheet.
    public final void drawHeader(Graphics g, int sel)
    {
        // Negative sel is left as is, so it moves the bubbleImage strip down by 11 px per step.
        if(sel >= 1)
            sel = 3;
        g.drawImage(background, 0, 0, 20);
        g.setClip(64, 149, 47, 10);
        // The strip is drawn at y 149 - 11*sel into a 10 px clip at y 149: sel 0 shows bubbleImage
        // row 0, and sel 3 shows the row starting at y 33.
        int base = 127;
        // bubbleImage row picked by sel.
        g.drawImage(bubbleImage, 64, base - sel * 11 + 22, 20);
        // Two 18x12 side pieces at x 43 and x 113; the second draws the sheet at x 95, so it shows
        // sheet column 18 onward.
        g.setClip(43, 149, 18, 12);
        g.drawImage(sheetImage, 43, 149, 20);
        g.setClip(113, 149, 18, 12);
        g.drawImage(sheetImage, 95, 149, 20);
        // Two 7x4 pieces above and below the label, read from sheet rows 12 and 17.
        g.setClip(85, 143, 7, 4);
        g.drawImage(sheetImage, 85, 131, 20);
        g.setClip(85, 162, 7, 4);
        g.drawImage(sheetImage, 85, 145, 20);
        // Restores the full-screen clip so later drawing is not cut to the last piece.
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    // The two soft-key buttons slide in from the screen edges while
    // buttonSlideOffset counts down to zero; a pressed button is shifted via
    // offsets until it settles back.
    public final void animateButtons(Graphics g)
    {
        // Each button sits 18 px above the bottom edge, plus the swing shift picked through
        // offsets. The left clip stays on-screen while the image is drawn buttonSlideOffset
        // further left, so the button slides into view.
        g.setClip(-7, screenHeight - 17 - 1 + offsets[offsets[1]], 49, 17);
        g.drawImage(buttonImage, -7 - buttonSlideOffset, screenHeight - 17 - 1 + offsets[offsets[1]], 20);
        g.setClip(screenWidth - 42, screenHeight - 17 - 1 + offsets[offsets[0]], 49, 17);
        // The image is drawn 17 px higher than its clip, which exposes buttonImage's second row;
        // the positive slide pushes it right, off the edge.
        g.drawImage(buttonImage, screenWidth - 42 + buttonSlideOffset, (screenHeight - 34) - 1 + offsets[offsets[0]], 20);
        g.setClip(0, 0, screenWidth, screenHeight);
        // The swing index steps down once per frame and stops at 2. After setSwing(-6), offsets[0]
        // goes 4, 3, 2, so the right button draws at +3, then -3, then rests at 0.
        if(offsets[0] > 2)
            offsets[0]--;
        if(offsets[1] > 2)
            offsets[1]--;
        // Decrementing happens after drawing, so the first call draws at 50 and the eleventh at 0.
        // A value that is not a multiple of 5 passes through one negative frame before it is
        // clamped to 0.
        if(buttonSlideOffset > 0)
            buttonSlideOffset -= 5;
        else
            buttonSlideOffset = 0;
    }

    // Bordered panel: fills the interior with the tint chosen by style and
    // strokes a bevel with a dark drop shadow. The striped inner pattern
    // is only drawn when stipple is set.
    public static void drawFrame(Graphics g, int x, int y, int w, int h, int style, boolean stipple)
    {
        // Any style other than 0 to 2 keeps whatever colour g already had, for the fill and for
        // both strokes.
        switch(style)
        {
        case 0:
            g.setColor(255, 255, 255);
            break;

        case 1:
            g.setColor(255, 205, 0);
            break;

        case 2:
            g.setColor(191, 255, 191);
            break;
        }
        g.fillRect(x, y, w, h);
        switch(style)
        {
        case 0:
            g.setColor(148, 148, 148);
            break;

        case 1:
            g.setColor(148, 119, 0);
            break;

        case 2:
            g.setColor(111, 148, 111);
            break;
        }
        // Inner outline 1 px inside the fill; the fill covers x to x+w-1, so this stroke reaches
        // the last filled column.
        g.drawRect(x + 1, y + 1, w - 2, h - 2);
        switch(style)
        {
        case 0:
            g.setColor(228, 228, 228);
            break;

        case 1:
            g.setColor(228, 183, 0);
            break;

        case 2:
            g.setColor(171, 228, 171);
            break;
        }
        // With stipple set, horizontal lines run every 2 px from y+3 to y+h-2; h 16 gives six
        // lines, at offsets 3, 5, 7, 9, 11 and 13.
        if(stipple)
        {
            for(int i = 3; i <= h - 2; i += 2)
                g.drawLine(x + 2, y + i, (x + w) - 2, y + i);

        }
        // The black shadow lies just outside the fill: a column at x+w from y+2 to y+h+1, and a
        // row at y+h. Graphics is left black, which is the colour later text draws in.
        g.setColor(0, 0, 0);
        g.drawLine(x + w, y + 2, x + w, (y + h) + 1);
        g.drawLine(x + 2, y + h, x + w, y + h);
    }

    /**
     * Repaints the whole background first, so the box replaces the screen. The title is centred on
     * x + w/2 with anchor 17 (TOP | HCENTER), and the two 37x10 ornaments at y 23 ignore y.
     */
    public final void drawTitledBox(Graphics g, SpriteDrawer spriteDrawer, int x, int y, int w, int h, String title)
    {
        g.drawImage(background, 0, 0, 20);
        drawFrame(g, x, y, w, h, 0, true);
        g.setColor(0, 0, 0);
        // Narrow boxes put the ornaments 40 px left of and 3 px right of the centre; boxes 110 px
        // or wider push them 4 px further out, to 44 and 7.
        if(w < 110)
        {
            g.drawString(title, x + w / 2, y + 6, 17);
            // The sheet is drawn 37 px left of the clip, so the left ornament shows sheet columns
            // 37 to 73 of the top rows.
            g.setClip((x + w / 2) - 40, 23, 37, 10);
            g.drawImage(sheetImage, ((x + w / 2) - 40) - 37, 23, 20);
            g.setClip(x + w / 2 + 3, 23, 37, 10);
            spriteDrawer.drawTransformed(sheetImage, (x + w / 2 + 3) - 8, 23, 20, 2);
        }
        else
        {
            g.drawString(title, x + w / 2, y + 6, 17);
            g.setClip((x + w / 2) - 44, 23, 37, 10);
            g.drawImage(sheetImage, ((x + w / 2) - 44) - 37, 23, 20);
            g.setClip(x + w / 2 + 7, 23, 37, 10);
            spriteDrawer.drawTransformed(sheetImage, (x + w / 2 + 7) - 8, 23, 20, 2);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Builds a tab of any width w from three sheet columns at y 29: a 2 px left cap, one middle
     * column repeated, and a 2 px right cap. Style moves all of them by 6 px per step; style 1
     * uses caps at columns 22-23 and 25-26 around middle column 24.
     */
    private void drawTabEdge(Graphics g, int x, int y, int w, int h, int style)
    {
        // A 1 px clip per column stretches the single middle sheet column across w-4 pixels; with
        // w below 5 the loop does not run and only the caps are drawn.
        for(int j = 0; j < w - 4; j++)
        {
            g.setClip(x + 2 + j, y, 1, h);
            g.drawImage(sheetImage, (x + 2 + j) - (18 + style * 6), y - 29, 20);
        }

        // Left cap at sheet columns 16+6*style to 17+6*style; the right cap below takes 19+6*style
        // to 20+6*style.
        g.setClip(x, y, 2, h);
        g.drawImage(sheetImage, x - (16 + style * 6), y - 29, 20);
        g.setClip((x + w) - 2, y, 2, h);
        g.drawImage(sheetImage, ((x + w) - 2) - (19 + style * 6), y - 29, 20);
    }

    /**
     * Covers the screen with the 8x8 sheet tile at (45, 30), then adds a double black border.
     */
    private void drawTiledBackground(Graphics g)
    {
        // One extra column and row cover the remainder: 176/8+1 = 23 columns by 220/8+1 = 28 rows,
        // 644 clipped draws in all.
        for(int i = 0; i < screenWidth / 8 + 1; i++)
        {
            for(int j = 0; j < screenHeight / 8 + 1; j++)
            {
                g.setClip(i * 8, j * 8, 8, 8);
                g.drawImage(sheetImage, i * 8 - 45, j * 8 - 30, 20);
            }

        }

        // The outer rectangle's right and bottom edges land at x 176 and y 220; the inner one at 1
        // to 175 stays on-screen.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0, 0, 0);
        g.drawRect(0, 0, screenWidth, screenHeight);
        g.drawRect(1, 1, screenWidth - 2, screenHeight - 2);
    }

    /**
     * The edge always uses tab style 0; style only selects the bubbleImage caption row, at y
     * style*12+43, so style 1 reads row 55. The clip is left as set.
     */
    private void drawCaptionBox(Graphics g, int x, int y, int w, int h, int style)
    {
        drawTabEdge(g, x, y, w, h, 0);
        // 48x12 caption window inset 8 px from the left and 2 px from the top of the tab.
        g.setClip(x + 8, y + 2, 48, 12);
        // bubbleImage caption row selected by style
        g.drawImage(bubbleImage, x + 8, (y + 2) - (style * 12 + 43), 20);
    }

    /**
     * Tiled background, caption, two side tabs, two 16x17 icons, then an empty 168x126 striped
     * frame and the soft-key buttons.
     */
    public final void drawMainMenu(Graphics g, SpriteDrawer spriteDrawer, int selection)
    {
        drawTiledBackground(g);
        drawCaptionBox(g, 56, 8, 64, 16, 1);
        int tabX;
        // Selection 0 places the left tab at -3 and the right at 152; any other value moves both 8
        // px left, to -11 and 144. Both tabs run partly off-screen.
        if(selection == 0)
            tabX = -3;
        else
            tabX = -11;
        drawTabEdge(g, tabX, 31, 35, 16, 1);
        drawTabEdge(g, (tabX + 107) + 48, 31, 35, 16, 2);
        // The sheet is drawn 29 px above the clip, so this icon shows the 16x17 block at sheet (0,
        // 29).
        g.setClip(68, 31, 16, 17);
        g.drawImage(sheetImage, 68, 2, 20);
        g.setClip(92, 31, 16, 17);
        spriteDrawer.drawTransformed(sheetImage, 26, 2, 20, 2);
        g.setClip(0, 0, screenWidth, screenHeight);
        drawFrame(g, 4, 55, 168, 126, 0, true);
        animateButtons(g);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Three rows 50 px apart from y 42, so looks and nameStrings need at least 3 entries. A null
     * name shows an empty-row caption. slot -1 puts the corners on row selection; otherwise they
     * mark slot's 11x11 icon and empty rows get none.
     */
    public final void drawSlotList(Graphics g, int selection, int slot, short[] looks, char[][] nameStrings)
    {
        // Tabs sit at y 42, 92 and 142 (32 + i*50 + 10), with the label and icon offset inside
        // each one.
        drawTiledBackground(g);
        for(int i = 0; i < 3; i++)
            if(nameStrings[i] != null)
            {
                // Bit 15 of a short is its sign bit, so non-negative looks take tab style 1.
                // Negative ones take style 2 and read the label 10 px further down the sheet.
                if((looks[i] >> 15 & 1) == 0)
                {
                    drawTabEdge(g, 30, 32 + i * 50 + 10, 98, 16, 1);
                    // The label clip at (71, 45 + i*50) reads sheet x 34 and, per the branch, row
                    // 10 or row 20.
                    g.setClip(71, 35 + i * 50 + 10, 48, 10);
                    g.drawImage(sheetImage, 37, 35 + i * 50 - 10 + 10, 20);
                } else
                {
                    drawTabEdge(g, 30, 32 + i * 50 + 10, 98, 16, 2);
                    g.setClip(71, 35 + i * 50 + 10, 48, 10);
                    g.drawImage(sheetImage, 37, 35 + i * 50 - 20 + 10, 20);
                }
                // Every filled row reads the same 11x11 icon at sheet (34, 30), placed at x 137.
                g.setClip(137, 38 + i * 50 + 10, 11, 11);
                g.drawImage(sheetImage, 103, 8 + i * 50 + 10, 20);
                // With slot -1 the marker follows selection over whole rows; with any other slot,
                // selection is ignored for filled rows.
                if(slot == -1)
                {
                    if(selection == i)
                        drawCorners(g, 30, 32 + i * 50 + 10, 98, 16);
                } else
                if(slot == i)
                    drawCorners(g, 137, 38 + i * 50 + 10, 11, 11);
            } else
            {
                // An empty row shows caption row 1 in a 64 px tab at x 54 and is only marked while
                // slot is -1.
                drawCaptionBox(g, 54, 32 + i * 50 + 10, 64, 16, 1);
                if(selection == i)
                    if(slot == -1)
                        drawCorners(g, 54, 32 + i * 50 + 10, 64, 16);
            }

        animateButtons(g);
    }

    // "Cursor corners": selection marker at the four corners of a box.
    public final void drawCorners(Graphics g, int x, int y, int w, int h)
    {
        // Four 6x6 pieces centred on the box corners, all cut from the 12x12 block at sheet (54,
        // 30): left pieces from x 54, right from 60, top from y 30, bottom from 36.
        g.setClip(x - 3, y - 3, 6, 6);
        g.drawImage(sheetImage, x - 3 - 54, y - 3 - 30, 20);
        g.setClip(x + w - 3, y - 3, 6, 6);
        g.drawImage(sheetImage, x + w - 3 - 60, y - 3 - 30, 20);
        g.setClip(x - 3, y + h - 3, 6, 6);
        g.drawImage(sheetImage, x - 3 - 54, y + h - 3 - 36, 20);
        g.setClip(x + w - 3, y + h - 3, 6, 6);
        g.drawImage(sheetImage, x + w - 3 - 60, y + h - 3 - 36, 20);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * The layout depends on panelMode: 18 and 19 use a 59 px middle band, 12 a 30 px one, and any
     * other value a 108 px band in middleBandStyle. Menus with no case below set the icon clip but
     * draw no title icon.
     */
    public final void drawItemPanelFrame(Graphics g, SpriteDrawer spriteDrawer, int selectedCell, int panelMode)
    {
        // The 51 px header band is always drawn; the middle and lower bands below split the
        // remaining height per panelMode.
        drawFrame(g, 0, 0, screenWidth, 51, 0, true);
        if(panelMode == 18 || panelMode == 19)
        {
            drawFrame(g, 0, 51, screenWidth, 59, 1, true);
            drawFrame(g, 0, 110, screenWidth, 98, 0, true);
        } else
        if(panelMode == 12)
        {
            drawFrame(g, 0, 51, screenWidth, 30, 2, true);
            drawFrame(g, 0, 81, screenWidth, 139, 0, true);
        } else
        {
            drawFrame(g, 0, 51, screenWidth, 108, middleBandStyle, true);
            drawFrame(g, 0, 159, screenWidth, 61, 0, true);
        }
        // Mode 7's icon clip is one row taller, 13 px, than every other mode's 12.
        if(panelMode == 7)
            g.setClip(4, 4, 23, 13);
        else
            g.setClip(4, 4, 23, 12);
        // Each case shifts titleIcon so that one cell lands in the clip at (4, 4); mode 10 draws
        // at (-42, 4) and so shows titleIcon (46, 0).
        switch(panelMode)
        {
        case 7:
            g.drawImage(titleIcon, 4, 4, 20);
            break;

        case 18:
            g.drawImage(titleIcon, -20, -20, 20);
            break;

        case 21:
            g.drawImage(titleIcon, -42, -32, 20);
            break;

        case 9:
            g.drawImage(titleIcon, 4, -8, 20);
            break;

        case 10:
            g.drawImage(titleIcon, -42, 4, 20);
            break;

        case 12:
            g.drawImage(titleIcon, -42, -44, 20);
            break;

        case 11:
            g.drawImage(titleIcon, -42, -20, 20);
            break;

        case 19:
            g.drawImage(titleIcon, -19, -20, 20);
            break;

        case 40:
            g.drawImage(titleIcon, -42, -8, 20);
            break;

        case 45:
            g.drawImage(titleIcon, 4, -32, 20);
            break;
        }
        // These two 7x4 pieces come from sheet (71, 30) and (67, 38), the same pieces drawArrow
        // uses for dir 0 and dir 1.
        g.setClip(29, 5, 7, 4);
        g.drawImage(sheetImage, -42, -25, 20);
        g.setClip(29, 12, 7, 4);
        g.drawImage(sheetImage, -38, -26, 20);
        g.setClip(0, 0, screenWidth, screenHeight);
        // This leaves the clip at (60, 4, 23, 12) for modes 7, 9 and 21; those modes take the
        // final branch below, which sets its own clip first.
        if(panelMode == 7 || panelMode == 9 || panelMode == 21)
        {
            g.setClip(60, 4, 23, 12);
            g.drawImage(pageIcon, 37, 4, 20);
        }
        if(panelMode == 18 || panelMode == 19)
        {
            // drawRegion takes the 25x6 sheet region at (8, 12) with transform 3
            // (Sprite.TRANS_ROT180) and anchor 6 (VCENTER | LEFT); modes that reach the final
            // branch get no such strip.
            g.drawRegion(sheetImage, 8, 12, 25, 6, 3, 148, 6, 6);
            g.setClip(148, 100, 25, 6);
            spriteDrawer.drawTransformed(sheetImage, 99, 88, 20, 2);
            g.setClip(3, 114, 25, 6);
            g.drawImage(sheetImage, -5, 102, 20);
        } else
        if(panelMode == 10 || panelMode == 11 || panelMode == 45)
        {
            g.drawRegion(sheetImage, 8, 12, 25, 6, 3, 148, 6, 6);
            g.setClip(148, 150, 25, 6);
            spriteDrawer.drawTransformed(sheetImage, 99, 138, 20, 2);
            g.setClip(3, 162, 25, 6);
            g.drawImage(sheetImage, -5, 150, 20);
        } else
        if(panelMode == 12)
        {
            g.drawRegion(sheetImage, 8, 12, 25, 6, 3, 148, 6, 6);
            g.setClip(42, 60, 7, 12);
            g.drawImage(numberImage, -35, 60, 20);
        } else
        {
            g.setClip(148, 150, 25, 6);
            spriteDrawer.drawTransformed(sheetImage, 99, 138, 20, 2);
            g.setClip(3, 162, 25, 6);
            g.drawImage(sheetImage, -5, 150, 20);
        }
        // Modes 18 and 19 show two fixed pageIcon pieces, (23, 62) at (93, 66) and the 46 px piece
        // at (0, 48) at (23, 87), instead of the label columns.
        if(panelMode == 18 || panelMode == 19)
        {
            g.setClip(93, 66, 14, 10);
            g.drawImage(pageIcon, 70, 4, 20);
            g.setClip(23, 87, 46, 12);
            g.drawImage(pageIcon, 23, 39, 20);
        } else
        {
            // xOffset is added to y values here: mode 12 shifts the whole label block down 28 px,
            // and every other mode leaves it unmoved.
            int xOffset = panelMode != 12 ? 0 : 28;
            g.setClip(93, 66 + xOffset, 14, 10);
            g.drawImage(pageIcon, 70, (66 + xOffset) - 62, 20);
            // Left column of four labels 19 px apart from y 85, reading pageIcon x 0 at rows 0,
            // 12, 24 and 36.
            for(int j = 0; j < 4; j++)
            {
                g.setClip(6, 85 + j * 19 + xOffset, 23, 12);
                g.drawImage(pageIcon, 6, (85 + j * 19 + xOffset) - j * 12, 20);
            }

            // Right column of three labels at x 88, reading pageIcon x 23 at rows 12, 24 and 36.
            for(int j = 0; j < 3; j++)
            {
                g.setClip(88, 85 + j * 19 + xOffset, 23, 12);
                g.drawImage(pageIcon, 65, (85 + j * 19 + xOffset) - (12 + j * 12), 20);
            }

            // These modes add the titleIcon cell at (0, 24) at (38, 169).
            if(panelMode == 7 || panelMode == 21 || panelMode == 40 || panelMode == 9 || panelMode == 45)
            {
                g.setClip(38, 169, 23, 12);
                g.drawImage(titleIcon, 38, 145, 20);
            }
        }
        // Item cells are 27 px apart, starting at x 10.
        drawCorners(g, 10 + selectedCell * 27, 25, 18, 18);
        animateButtons(g);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws count plain frames, each inset 3 px per side from the last and all boxHeight tall. Then
     * only the one at selectedIndex is redrawn striped, selectedWidth wide and shifted by
     * selectedX. A selectedIndex outside 0 to count-1 leaves none highlighted.
     */
    private void drawStackedBoxes(Graphics g, int selectedX, int y, int selectedWidth, int boxHeight, int count, int selectedIndex)
    {
        // Drawn outermost first, so each narrower frame overlaps the one before it; with count 6
        // the last is at x 15 and 146 px wide.
        for(int i = 0; i < count; i++)
            drawFrame(g, 0 + i * 3, y, screenWidth - i * 6, boxHeight, 0, false);

        // The loop runs backwards, but only the frame whose index equals selectedIndex is redrawn.
        for(int i = count - 1; i >= 0; i--)
            if(i == selectedIndex)
                drawFrame(g, selectedX + i * 3, y, selectedWidth, boxHeight, 0, true);

    }

    /**
     * modeIdx picks which of the six stacked frames is highlighted, and one of the blocks below
     * fills it; values above 4 get only the frames, strip and buttons.
     */
    public final void drawModeScreen(Graphics g, int modeIdx)
    {
        drawStackedBoxes(g, 0, 0, 161, screenHeight, 6, modeIdx);
        // With modeIdx 2, the highlighted frame starts at x 6 and the rotated 25x6 strip moves to
        // x 136, keeping them aligned.
        g.setClip(130 + modeIdx * 3, 6, 25, 6);
        g.drawRegion(sheetImage, 8, 12, 25, 6, 3, 130 + modeIdx * 3, 6, 0);
        if(modeIdx == 0)
        {
            // The first three labels read pageIcon column 46 at rows 0, 12 and 24; from j = 3 on,
            // the four labels read column 0, rows 0 to 36, because yOffset 36 cancels the j*12
            // step.
            int xOffset = 46;
            int yOffset = 0;
            g.setClip(7, 12, 12, 24);
            g.drawImage(titleIcon, -16, -24, 20);
            for(int j = 0; j < 7; j++)
            {
                if(j >= 3)
                {
                    xOffset = 0;
                    yOffset = 36;
                }
                // Only the first two of the seven rows, 22 px apart, get the 7x12 numberImage
                // piece at x 84.
                if(j < 2)
                {
                    g.setClip(98, 12 + j * 22, 7, 12);
                    g.drawImage(numberImage, 14, 12 + j * 22, 20);
                }
                g.setClip(30, 12 + j * 22, 23, 12);
                g.drawImage(pageIcon, 30 - xOffset, (12 + j * 22 + yOffset) - j * 12, 20);
            }

            // Footer piece 35x12 from pageIcon (11, 48).
            g.setClip(19, 166, 35, 12);
            g.drawImage(pageIcon, 8, 118, 20);
            g.setClip(0, 0, screenWidth, screenHeight);
        }
        if(modeIdx == 1)
        {
            g.setClip(8, 10, 23, 12);
            g.drawImage(titleIcon, 8, -38, 20);
            // Four labels from pageIcon column 69 in rows 0 to 36, at row positions 0 to 3, 19 px
            // apart from y 29.
            for(int j = 0; j < 4; j++)
            {
                g.setClip(20, 29 + j * 19, 23, 12);
                g.drawImage(pageIcon, -49, (29 + j * 19) - j * 12, 20);
            }

            // Two 12x12 icons at x 140 on row positions 3 and 4, read from pageIcon (46, 36) and
            // (46, 48).
            for(int j = 0; j < 2; j++)
            {
                g.setClip(140, 29 + (j + 3) * 19, 12, 12);
                g.drawImage(pageIcon, 94, ((29 + (j + 3) * 19) - j * 12) - 36, 20);
            }

            // Rows j 4 to 6 are drawn one position lower, at 5 to 7, from pageIcon column 68.
            for(int j = 4; j < 7; j++)
            {
                g.setClip(20, 29 + (j + 1) * 19, 23, 12);
                g.drawImage(pageIcon, -48, (29 + (j + 1) * 19) - j * 12, 20);
            }

            g.setClip(0, 0, screenWidth, screenHeight);
            // A filled bar with a black outline; drawRect spans 103x10, one pixel more than the
            // fill on each axis.
            g.setColor(0, 51, 102);
            g.fillRect(49, 164, 102, 9);
            g.setColor(0, 0, 0);
            g.drawRect(49, 164, 102, 9);
        }
        if(modeIdx == 2)
        {
            g.setClip(13, 6, 48, 12);
            g.drawImage(titleIcon, 13, -54, 20);
            g.setClip(65, 7, 7, 4);
            g.drawImage(sheetImage, -6, -23, 20);
            g.setClip(65, 13, 7, 4);
            g.drawImage(sheetImage, -2, -25, 20);
            // drawNumber with align 0 draws a single small "0" glyph at (76, 8).
            drawNumber(g, 0, 76, 8, 0, 0);
        }
        if(modeIdx == 3)
        {
            // Two adjacent titleIcon cells, (23, 0) and (23, 60), make up this header.
            g.setClip(15, 6, 23, 12);
            g.drawImage(titleIcon, -8, 6, 20);
            g.setClip(38, 6, 23, 12);
            g.drawImage(titleIcon, 15, -54, 20);
            g.setClip(65, 7, 7, 4);
            g.drawImage(sheetImage, -6, -23, 20);
            g.setClip(65, 13, 7, 4);
            g.drawImage(sheetImage, -2, -25, 20);
            drawNumber(g, 0, 76, 8, 0, 0);
        }
        if(modeIdx == 4)
        {
            // Same two sheet arrow pieces as modes 2 and 3, 20 px further left, with the digit at
            // x 56.
            g.setClip(18, 6, 23, 12);
            g.drawImage(titleIcon, -5, -6, 20);
            g.setClip(45, 7, 7, 4);
            g.drawImage(sheetImage, -26, -23, 20);
            g.setClip(45, 13, 7, 4);
            g.drawImage(sheetImage, -22, -25, 20);
            drawNumber(g, 0, 56, 8, 0, 0);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        animateButtons(g);
    }

    /**
     * menuNumber 0 lists six fixed rows. Any other value lists entryCount rows under a header, in a
     * frame (entryCount+1)*16+4 tall; 4 entries give 84. menuNumber 1 to 6 take the header from
     * redTabImage, and 7 and above from titleIcon, with labels only for rows 0 and 1.
     */
    public final void drawListScreen(Graphics g, SpriteDrawer spriteDrawer, int menuNumber, int selectedIndex, int entryCount)
    {
        // Menu 0 uses a fixed 85x100 frame with six rows 16 px apart. Row j shows label row j*12
        // and the digit j, shifted 12 px right and taken from redTabImage when selected.
        if(menuNumber == 0)
        {
            drawFrame(g, 0, 0, 85, 100, 0, true);
            for(int j = 0; j < 6; j++)
            {
                int xOffset = 0;
                // the selected row is indented and drawn from redTabImage
                Image imageIdx = woodImage;
                if(j == selectedIndex)
                {
                    xOffset = 12;
                    imageIdx = redTabImage;
                }
                drawNumber(g, j, 14 + xOffset, 7 + j * 16, 0, 0);
                g.setClip(22 + xOffset, 4 + j * 16, 45, 12);
                g.drawImage(imageIdx, 22 + xOffset, (4 + j * 16) - j * 12, 20);
            }

        } else
        {
            // The frame is 67 px wide; row j puts its digit at y 23 + j*16 and its label 3 px
            // higher.
            drawFrame(g, 0, 0, 67, (entryCount + 1) * 16 + 4, 0, true);
            for(int j = 0; j < entryCount; j++)
            {
                int xOffset = 0;
                Image imageIdx = woodImage;
                if(j == selectedIndex)
                {
                    xOffset = 12;
                    imageIdx = redTabImage;
                }
                drawNumber(g, j, 14 + xOffset, 23 + j * 16, 0, 0);
                if(menuNumber < 7)
                {
                    // The header is drawn inside the row loop, so entryCount 0 leaves a 20 px
                    // frame with no header.
                    g.setClip(17, 4, 45, 12);
                    // Header labels are 12 px rows of redTabImage: menuNumber 1 reads row 0 and 6
                    // reads row 60.
                    g.drawImage(redTabImage, 17, 4 - (menuNumber - 1) * 12, 20);
                    g.setClip(22 + xOffset, 20 + j * 16, 23, 12);
                    if(menuNumber == 1)
                        g.drawImage(imageIdx, (22 + xOffset) - 45, (20 + j * 16) - j * 12, 20);
                    if(menuNumber == 2)
                        g.drawImage(imageIdx, (22 + xOffset) - 69, (20 + j * 16) - j * 12, 20);
                    if(menuNumber == 3)
                    {
                        // In menu 3, rows 0 to 3 read column 0 at rows 72 to 108, row 4 column 23
                        // at row 72, and row 5 column 46 at row 84.
                        if(j < 4)
                            g.drawImage(imageIdx, 22 + xOffset, ((20 + j * 16) - j * 12) - 72, 20);
                        if(j == 4)
                            g.drawImage(imageIdx, (22 + xOffset) - 23, (20 + j * 16) - 72, 20);
                        if(j == 5)
                            g.drawImage(imageIdx, (22 + xOffset) - 46, (20 + j * 16) - 84, 20);
                    }
                    if(menuNumber == 4)
                        if(j == 0)
                        {
                            g.drawImage(imageIdx, (22 + xOffset) - 69, (20 + j * 16) - 72, 20);
                        } else
                        if(j == 5)
                        {
                            // Row 5 of menu 4 has fixed clips at y 100: a selected row reads
                            // column 23 at x 34, while an unselected one reads column 0 at x 22.
                            // Both read row 120.
                            if(j == selectedIndex)
                            {
                                g.setClip(34, 100, 23, 12);
                                g.drawImage(imageIdx, 11, -20, 20);
                            } else
                            {
                                g.setClip(22, 100, 23, 12);
                                g.drawImage(imageIdx, 22, -20, 20);
                            }
                        } else
                        {
                            if(j == 4)
                                g.setClip(22 + xOffset, 20 + j * 16, 22, 12);
                            // The other menu 4 rows read column 23 at row 120 - j*12: j 1 gives
                            // 108, and j 4 gives 72 through a clip narrowed to 22 px.
                            g.drawImage(imageIdx, (22 + xOffset) - 23, ((20 + j * 16) - (48 - j * 12)) - 72, 20);
                        }
                    if(menuNumber == 5)
                    {
                        // Menu 5 rows 0 to 4 read column 69 at rows 48 to 96, row 5 column 23 at
                        // 72, and row 6 column 69 at 108.
                        if(j < 5)
                            g.drawImage(imageIdx, (22 + xOffset) - 69, ((20 + j * 16) - j * 12) - 48, 20);
                        if(j == 5)
                            g.drawImage(imageIdx, (22 + xOffset) - 23, (20 + j * 16) - 72, 20);
                        if(j == 6)
                            g.drawImage(imageIdx, (22 + xOffset) - 69, (20 + j * 16) - 108, 20);
                    }
                    if(menuNumber == 6)
                    {
                        // Rows from 2 on all show the same label, at column 46 row 96.
                        if(j < 2)
                            g.drawImage(imageIdx, (22 + xOffset) - 46, ((20 + j * 16) - j * 12) - 60, 20);
                        else
                            g.drawImage(imageIdx, (22 + xOffset) - 46, (20 + j * 16) - 96, 20);
                    }
                } else
                {
                    // Menus 7 and above share one header, titleIcon cell (23, 12), and labels
                    // exist only for rows 0 and 1.
                    g.setClip(17, 4, 23, 12);
                    g.drawImage(titleIcon, -6, -8, 20);
                    g.setClip(22 + xOffset, 20 + j * 16, 23, 12);
                    if(j == 0)
                        g.drawImage(imageIdx, (22 + xOffset) - 69, (20 + j * 16) - 72, 20);
                    if(j == 1)
                        g.drawImage(imageIdx, (22 + xOffset) - 46, (20 + j * 16) - 108, 20);
                }
            }

        }
        // Top-left 6x25 piece of the frame, drawn through spriteDrawer with code 5.
        g.setClip(3, 3, 6, 25);
        spriteDrawer.drawTransformed(sheetImage, -25, -5, 20, 5);
        if(menuNumber == 0)
        {
            g.setClip(77, 72, 6, 25);
            // Transform 6 (Sprite.TRANS_ROT270) turns the 25x6 region into 6x25, matching the
            // clip. It sits 3 px above the frame bottom: y 72 in the 100 px menu-0 frame, and for
            // 4 entries 84 - 28 = 56.
            g.drawRegion(sheetImage, 8, 12, 25, 6, 6, 77, 72, 0);
        } else
        {
            g.setClip(59, ((entryCount + 1) * 16 + 4) - 25 - 3, 6, 25);
            g.drawRegion(sheetImage, 8, 12, 25, 6, 6, 59, ((entryCount + 1) * 16 + 4) - 25 - 3, 0);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    // Draws num as a row of digit glyphs from numberImage. align 0 draws
    // left to right starting at x, align 1 draws right-aligned ending at x.
    // width 0 uses the small 6px glyphs, anything else the 7px glyphs.
    public final void drawNumber(Graphics g, int num, int x, int y, int align, int width)
    {
        // Other align values draw nothing but still reset the clip.
        if(align == 0)
        {
            // place becomes 10 to the power (length - 1). For 305, place 100 gives digit 3, then
            // 10 gives 0, then 1 gives 5, at x, x+6 and x+12; num 0 still draws one "0" because
            // the loop body runs before the test.
            String s = "" + num;
            int l = s.length();
            int place = 1;
            for(int i = 1; i < l; i++)
                place *= 10;

            // Peel digits left to right: digit = num / place, then num %=
            // place, then place /= 10.
            int k = 0;
            do
            {
                int m = num / place;
                num %= place;
                place /= 10;
                if(width == 0)
                    drawDigit(g, numberImage, m, x + k * 6, y, width);
                else
                    drawDigit(g, numberImage, m, x + k * 7, y, width);
                k++;
            } while(place > 0);
        } else
        if(align == 1)
        {
            // Right-aligned: least significant digit first, moving left.
            int k = 0;
            // Because the loop stops at num 0, a zero draws nothing here. 305 at x draws 5 at x-6,
            // 0 at x-12 and 3 at x-18.
            while(num > 0) 
            {
                if(width == 0)
                    drawDigit(g, numberImage, num % 10, x - (k + 1) * 6, y, width);
                else
                    drawDigit(g, numberImage, num % 10, x - (k + 1) * 7, y, width);
                num /= 10;
                k++;
            }
        }
        // Restores the full clip that drawDigit leaves narrowed to the last glyph.
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Anchor 0 is treated as TOP | LEFT. Small digit 3 clips 6x10 at (x, y) and shows numberImage
     * (18, 12); large digit 3 shows (21, 0).
     */
    private static void drawDigit(Graphics g, Image numberImage, int c, int x, int y, int width)
    {
        if(width == 0)
        {
            g.setClip(x, y, 6, 10);
            g.drawImage(numberImage, x - c * 6, y - 12, 0);
        } else
        {
            g.setClip(x, y, 7, 12);
            g.drawImage(numberImage, x - c * 7, y, 0);
        }
    }

    public final void drawArrow(Graphics g, int x, int y, int dir)
    {
        // dir 0 and 1 take 7x4 sheet pieces at (71, 30) and (67, 38); dir 2 and 3 take 4x7 pieces
        // at (67, 30) and (74, 38). Any dir outside 0 to 5 draws nothing.
        switch(dir)
        {
        case 0:
            g.setClip(x, y, 7, 4);
            g.drawImage(sheetImage, x - 71, y - 30, 20);
            break;

        case 1:
            g.setClip(x, y, 7, 4);
            g.drawImage(sheetImage, x - 67, y - 38, 20);
            break;

        case 2:
            g.setClip(x, y, 4, 7);
            g.drawImage(sheetImage, x - 67, y - 30, 20);
            break;

        case 3:
            g.setClip(x, y, 4, 7);
            g.drawImage(sheetImage, x - 74, y - 38, 20);
            break;

        // dir 4 and 5 take 8x4 and 8x5 pieces at sheet x 0, rows 13 and 17.
        case 4:
            g.setClip(x, y, 8, 4);
            g.drawImage(sheetImage, x, y - 13, 20);
            break;

        case 5:
            g.setClip(x, y, 8, 5);
            g.drawImage(sheetImage, x, y - 17, 20);
            break;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * The active entry is drawn 12 px further right than the other two, and only entry 0 gets the
     * side arrows. Other selectedRow values draw just the frame and header.
     */
    public final void drawOptionLabels(Graphics g, int selectedRow)
    {
        // Full-height 120 px frame at x 28; the text below draws in the black drawFrame leaves
        // set.
        drawFrame(g, 28, 0, 120, 220, 0, true);
        // The same rotated 25x6 strip as the other screens, at (79, 3) with anchor 0, and a
        // redTabImage header cell at (23, 60).
        g.drawRegion(sheetImage, 8, 12, 25, 6, 3, 79, 3, 0);
        g.setClip(35, 6, 23, 12);
        g.drawImage(redTabImage, 12, -54, 20);
        g.setClip(0, 0, screenWidth, screenHeight);
        // The three rows sit at y 65, 90 and 115; the chosen row's text starts at x 57 and the
        // others at x 45.
        if(selectedRow == 0)
        {
            g.drawString("\u804A\u901F", 57, 65, 20);
            drawArrow(g, 101, 75, 2);
            drawArrow(g, 124, 75, 3);
            g.drawString("\u9707\u52A8", 45, 90, 20);
            g.drawString("\u5168\u666F", 45, 115, 20);
        }
        if(selectedRow == 1)
        {
            g.drawString("\u9707\u52A8", 57, 90, 20);
            g.drawString("\u804A\u901F", 45, 65, 20);
            g.drawString("\u5168\u666F", 45, 115, 20);
        }
        if(selectedRow == 2)
        {
            g.drawString("\u5168\u666F", 57, 115, 20);
            g.drawString("\u804A\u901F", 45, 65, 20);
            g.drawString("\u9707\u52A8", 45, 90, 20);
        }
    }

    /**
     * Primes the swing for one button; animateButtons then counts it down. Any softKey other than
     * -6 or -7 changes nothing.
     */
    public final void setSwing(int softKey)
    {
        // -6 points the right button at the +3 entry and parks the left one at the 0 entry; -7
        // does the reverse.
        if(softKey == -6)
        {
            offsets[0] = 4;
            offsets[1] = 2;
        }
        if(softKey == -7)
        {
            offsets[1] = 4;
            offsets[0] = 2;
        }
    }
}
