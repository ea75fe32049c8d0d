/*
 * Draws every screen of the game on a fixed 176x208 full-screen canvas. The layout is chosen from
 * GameLoop.state, and the drawing reads GameLoop's static fields (selected, cursor, tick, blink,
 * level, phase and the block lists), which the game loop updates between repaints. Two static
 * flags control the cost of a repaint: redraw asks paint to rebuild a whole screen and is cleared
 * once that is done, while dirty makes drawText build a new TextPager for its text. Otherwise many
 * screens repaint only the small area that changed. Images are loaded one per loadStep call, using
 * GameLoop.selected as the step counter, and key events are forwarded to GameLoop.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas {
    /**
     * Set elsewhere to ask for a full repaint of the current screen. Each state branch that
     * honours it resets it to false, so later paints update only the changing parts.
     */
    public static boolean redraw;
    /**
     * When true, the next drawText call builds a new pager for the text it is given instead of
     * reusing the current one. drawText clears it again.
     */
    public static boolean dirty;
    /**
     * Y position worked out during a full repaint. Partial repaints reuse it to place the
     * selection marker or the name line under the text without measuring again.
     */
    private static int textY;
    /**
     * Shared by drawText, drawDialog and several states. drawDialog and the text screens replace
     * it, and state 9 reads its page counters to decide which arrows to show.
     */
    public static TextPager pager;
    /**
     * Loaded by the constructor rather than by loadStep, so the loading screens (states 21, 23,
     * 24) can show them before the other images exist.
     */
    private static Image logo1, logo2, logo3;
    /**
     * Filled one per call by loadStep. Several are vertical frame strips: a frame is chosen by
     * moving y up by the frame index times the frame height under a clip of one frame's size.
     */
    private static Image imgP, imgI, imgO, imgH, imgB, imgF, imgQ, imgZ;
    /**
     * Created in loadStep step 6, so nothing may draw text before that step has run.
     */
    public BitmapFont font;

    /**
     * Top y of each of the ten slots in state 2, indexed by the slot's position (j + 9) % 10. The
     * same position times 8 gives the slot's x offset, so position 9 sits at x offset 72, y 67.
     */
    private static final int[] rowYs =
            { 67, 59, 51, 43, 35, 39, 43, 51, 59, 67 };
    /**
     * Colours of the moving track line. States 3 and 11 index it modulo 3, and state 4 uses tick &
     * 3, so only state 4 ever shows the fourth entry.
     */
    private static final int[] cursorColors =
            { 0xffff00, 0x00ffff, 0xff00ff, 0xffffff };
    /**
     * Fill colour for each block type b.x. The same value also picks the imgF end-image frame.
     * There are eleven entries, so types 0 to 10 index it; state 4 draws type 11 as a line and
     * never looks it up.
     */
    private static final int[] blockColors =
            { 0xf90213, 0xffff00, 0xfdb303, 0xc17843, 0xfbc78d, 0xfd6103,
              0xd2ff00, 0x00fff0, 0x1eff00, 0xffffff, 0xb4b4b4 };

    /**
     * Uses only the GameLoop fields for the current state. Most branches draw everything when
     * redraw is set and only the changing pieces otherwise.
     */
    public void paint(Graphics g2) {
        g2.setColor(0xffffff);
        // Each paint starts with the whole screen clippable and the colour white. The branches
        // then narrow the clip for partial updates, and some partial paths rely on white as their
        // erase colour.
        g2.setClip(0, 0, 176, 208);

        switch (GameLoop.state) {
        case 0: {
            // The menu is a grid of three columns of 50 px cells starting at (14, 29). For
            // example, selected 4 gives cell (64, 79).
            int x = 14 + GameLoop.selected % 3 * 50;
            int y = 29 + GameLoop.selected / 3 * 50;

            if (!redraw) {
                // clear selected area only on partial redraw
                g2.setClip(x, y, 50, 50);
            } else {
                // On a full repaint the clip stays at the full screen, so the background covers
                // everything.
                redraw = false;
            }
            drawBackground(g2);

            // header
            drawHeader(g2, -1, GameLoop.menuItems[GameLoop.selected],
                Lang.strings[22], Lang.strings[17]);
            // drawHeader always leaves the clip at the full screen, so the clip for the selected
            // cell has to be set again before its highlight frame is drawn.
            g2.setClip(x, y, 50, 50);
            // Images here are vertical frame strips: offsetting y by frame times frame height under
            // a clip shows one frame.
            g2.drawImage(imgZ, x, y - GameLoop.blink * 50, Graphics.TOP | Graphics.LEFT);

            // icons
            for (int i = GameLoop.menuItems.length; --i >= 0;) {
                // Icons sit 8 px inside their cell, measured from x 13 instead of 14, and each is
                // a 34x33 frame of imgI. For example, i = 5 gives (121, 87).
                x = 13 + (i % 3) * 50 + 8;
                y = 29 + (i / 3) * 50 + 8;
                g2.setClip(x, y, 34, 33);
                int icon = i;
                // Without SMS support, items from index 5 onward take the next icon frame, so
                // frame 5 is skipped. Item 5 shows frame 6, item 6 shows frame 7, and so on.
                if (!GameLoop.smsSupported && i >= 5) {
                    icon++;
                }
                g2.drawImage(imgI, x, y - icon * 33, Graphics.TOP | Graphics.LEFT);
            }
            break;
        }
        // The time-range screen is drawn only on a full repaint. The orange and yellow bars hold
        // the two labels, and each value is right-aligned at x 173.
        case 1:
            if (redraw) {
                redraw = false;
                drawBackground(g2);

                drawHeader(g2, 0, Lang.strings[1], Lang.strings[22],
                    Lang.strings[4]);

                g2.setColor(0xf26522);
                g2.fillRect(0, 50, 176, 17);
                g2.fillRect(0, 111, 176, 17);

                g2.setColor(0xffff00);
                g2.fillRect(1, 51, 173, 14);
                g2.fillRect(1, 112, 173, 14);

                font.draw(g2, Lang.strings[33], 2, 52, Graphics.TOP | Graphics.LEFT);
                // The value text is built twice, once to draw it and once to measure it, so that
                // its right edge ends at 173.
                font.draw(g2, GameLoop.timeRange[0] + Lang.strings[23],
                    173 - font.stringWidth(GameLoop.timeRange[0] + Lang.strings[23]), 52,
                    Graphics.TOP | Graphics.LEFT);

                font.draw(g2, Lang.strings[39], 2, 113, Graphics.TOP | Graphics.LEFT);
                font.draw(g2, GameLoop.timeRange[1] + Lang.strings[23],
                    173 - font.stringWidth(GameLoop.timeRange[1] + Lang.strings[23]), 113,
                    Graphics.TOP | Graphics.LEFT);

                // range bar
                int x = 28;
                int y = 81;
                int w = 120, h = 15;
                g2.setColor(0x9e0b0e);
                g2.fillRect(x - 1, y - 1, w + 2, h + 2);
                g2.setColor(0xff0000);
                g2.fillRect(x, y, w, h);

                w = 2;
                g2.setColor(0x7fff7f);
                g2.fillRect(x + w * GameLoop.timeRange[0], y, w
                        * (GameLoop.timeRange[1] - GameLoop.timeRange[0]), h);

                // Clips a 22 px band at y 69 for the first end or y 87 for the second, and moves
                // the marker with the chosen end. For example, selected 0 with timeRange[0] = 10
                // gives x = 20 + 27 + 1 - 5 = 43.
                g2.setClip(0, 69 + GameLoop.selected * 18, 175, 22);
                g2.drawImage(imgF, (GameLoop.timeRange[GameLoop.selected] << 1) + 27 + 1 - 5
                        - GameLoop.selected * 6, 69 + GameLoop.selected * 18
                        - GameLoop.selected * 22 - 204, Graphics.TOP | Graphics.LEFT);
            }
            break;
        // The background, clock image and digit row are drawn only on a full repaint. The cursor,
        // the selected digit, the slots and the pill below are redrawn on every paint.
        case 2: {
            if (redraw) {
                redraw = false;
                drawBackground(g2);

                drawHeader(g2, 1, Lang.strings[2], Lang.strings[22],
                    Lang.strings[4]);

                g2.setColor(0xffffff);
                g2.fillRect(12, 169, 150, 23);
                g2.setColor(0x000000);
                g2.drawRect(12, 169, 150, 22);

                g2.setClip(51, 52, 83, 98);
                g2.drawImage(imgO, 51, 52, Graphics.TOP | Graphics.LEFT);

                g2.setClip(0, 152, 176, 17);
                // Cell j shows digit (j + 1) % 10 and imgF frame (j + 1) % 10. That puts 1 in the
                // first cell at x 12 and 0 in the last at x 147.
                for (int j = 10; --j >= 0;) {
                    g2.drawImage(imgF, 12 + j * 15, 152
                            - ((j + 1) % 10) * 17, Graphics.TOP | Graphics.LEFT);
                }

                // digits
                g2.setClip(0, 0, 176, 208);
                // Nine dividers go between the ten 15 px cells, and each digit is printed 3 px
                // into its cell.
                for (int j = 10; --j >= 0;) {
                    if (j < 9) {
                        g2.drawLine(12 + (j + 1) * 15, 170, 12 + (j + 1) * 15,
                            190);
                    }
                    font.draw(g2, String.valueOf((j + 1) % 10), 15 + j * 15,
                        175, Graphics.TOP | Graphics.LEFT);
                }
            }
            // cursor
            if (GameLoop.cursor >= 0) {
                // Digit d lives in column (d + 9) % 10, so 1 is column 0 and 0 is column 9. For
                // example, cursor 0 gives x offset 135. The cursor cell is white; the selected
                // cell is grey with its digit 2 px lower.
                int x = ((GameLoop.cursor + 9) % 10) * 15;
                g2.setColor(0xffffff);
                g2.fillRect(13 + x, 170, 14, 21);
                font.draw(g2, String.valueOf(GameLoop.cursor), 15 + x, 175,
                    Graphics.TOP | Graphics.LEFT);
            }
            // selected
            if (GameLoop.selected >= 0) {
                // Drawn after the cursor, so when both refer to the same digit the grey selected
                // look wins.
                int x = ((GameLoop.selected + 9) % 10) * 15;
                g2.setColor(0x7f7f7f);
                g2.fillRect(13 + x, 170, 14, 21);
                font.draw(g2, String.valueOf(GameLoop.selected), 15 + x, 177,
                    Graphics.TOP | Graphics.LEFT);
            }

            // clip on clock
            g2.setClip(49, 0, 88, 93);
            // Repaints the background only inside the clock clip, wiping the old slot frames
            // before they are drawn again.
            drawBackground(g2);

            // header
            g2.setColor(0x7f7fff);
            // The header is painted here by hand because drawHeader would reset the clip to the
            // full screen and repaint the bottom bar. Done this way, the redraw stays inside the
            // clock area.
            g2.fillRect(0, 0, 176, 16);
            font.draw(g2, Lang.strings[2],
                (176 - font.stringWidth(Lang.strings[2])) >> 1, 2, Graphics.TOP | Graphics.LEFT);

            // First pass: each slot gets a 13x21 outer frame of imgO. Timers 0 to 3 pick frames 0
            // to 3, and timers of 4 or more stay on frame 0. For example, j = 0 gives position 9,
            // so slotX = 72 and slotY = 67.
            for (int j = GameLoop.slotTimers.length; --j >= 0;) {
                int timer = GameLoop.slotTimers[j];
                int position = (j + 9) % 10;
                int slotY = rowYs[position];
                int slotX = position << 3;

                g2.setClip(50 + slotX, slotY - 2, 13, 21);
                if (timer < 4)
                    g2.drawImage(imgO, 50 + slotX - 92, slotY - 2 - timer * 21,
                        Graphics.TOP | Graphics.LEFT);
                else
                    g2.drawImage(imgO, 50 + slotX - 92, slotY - 2, Graphics.TOP | Graphics.LEFT);
            }

            // Redraws the clock body over the top 93 rows so that the inner slot frames of the
            // second pass sit on a clean image.
            g2.setClip(51, 0, 83, 93);
            g2.drawImage(imgO, 51, 52, Graphics.TOP | Graphics.LEFT);

            // Second pass: each slot gets a 9x19 inner frame. Timers 4 to 7 also draw an imgF
            // piece above the slot that rises 4 px per step. For example, timer 6 becomes 2, which
            // puts the piece's clip at slotY - 24.
            for (int j = GameLoop.slotTimers.length; --j >= 0;) {
                int timer = GameLoop.slotTimers[j];
                int position = (j + 9) % 10;
                int slotY = rowYs[position];
                int slotX = position << 3;

                g2.setClip(52 + slotX, slotY, 9, 19);
                if (timer < 4) {
                    g2.drawImage(imgO, 52 + slotX - 83, slotY - timer * 19,
                        Graphics.TOP | Graphics.LEFT);
                } else {
                    g2.drawImage(imgO, 52 + slotX - 83, slotY, Graphics.TOP | Graphics.LEFT);
                    if (timer < 8) {
                        timer -= 4;
                        g2.setClip(slotX + 49, slotY - 16 - (timer << 2), 16, 17);
                        g2.drawImage(imgF, slotX + 49, slotY - 16 - (timer << 2) - (timer
                                * 17) - 248, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            // While blink is 0 to 4, the pill alternates between two frames using blink & 1, and
            // the break leaves paint straight away. Any other blink value redraws the clock image
            // in that area, which hides the pill.
            g2.setClip(77, 123, 18, 14);
            if (GameLoop.blink >= 0 && GameLoop.blink < 5) {
                // pill
                g2.drawImage(imgH, 77, -293 - (GameLoop.blink & 1) * 14,
                    Graphics.TOP | Graphics.LEFT);
                break;
            }
            g2.drawImage(imgO, 51, 52, Graphics.TOP | Graphics.LEFT);
            break;
        }
        // The block timeline, the digit strip and the header are redrawn only on a full repaint.
        // The track line is added on every paint.
        case 3: {
            if (redraw) {
                redraw = false;
                drawBackground(g2);

                // draw blocks
                PointList blocks = GameLoop.usingSample ? GameLoop.sampleBlocks
                    : GameLoop.schedule;
                for (int j = blocks.size; --j >= 0;) {
                    Point b = blocks.get(j);
                    g2.setColor(blockColors[b.x]);
                    // Each tick is 4 px. Rows are 176 px (44 ticks) wide and 17 px tall from y 32,
                    // and h holds the horizontal length. For example, b.y = 50 and b.tag = 10 give
                    // w = 200 and h = 40, so x = 24 and y = 49.
                    int w = b.y << 2, h = b.tag << 2;
                    int x = w % 176;
                    int y = 32 + ((w / 176) * 17);
                    g2.setClip(x, y, h, 17);
                    g2.fillRect(x, y, h, 17);
                    // end images
                    g2.drawImage(imgF, x, y - 17 * b.x, Graphics.TOP | Graphics.LEFT);
                    // An end position that wraps to less than the start x means the block runs
                    // past the row's end. A second copy is then drawn one row lower, shifted left
                    // by 176. For example, b.y = 40 and b.tag = 10 give x = 160 and end 24, so the
                    // copy at x = -16 shows 24 px.
                    if ((w + h) % 176 < x) {
                        x = x - 176;
                        y += 17;
                        g2.setClip(x, y, h, 17);
                        g2.fillRect(x, y, h, 17);
                        g2.drawImage(imgF, x, y - 17 * b.x, Graphics.TOP | Graphics.LEFT);
                    }
                }

                // digit strip
                g2.setClip(0, 0, 176, 208);

                // White box that holds the ten digits, with a one-pixel black border. The same
                // layout is repeated in states 11 and 20.
                g2.setColor(0xffffff);
                g2.fillRect(11, 157, 152, 35);
                g2.setColor(0x000000);
                g2.drawRect(11, 157, 152, 34);

                for (int j = 10; --j >= 0;) {
                    font.draw(g2, String.valueOf((j + 1) % 10), 15 + j * 15,
                        178, Graphics.TOP | Graphics.LEFT);
                }

                g2.setClip(0, 159, 176, 17);
                // Frame j is placed at column (j + 9) % 10. So j = 1 lands in column 0 at x 12,
                // and frame 0 lands in the last column at x 147, matching the digit order printed
                // above.
                for (int j = 10; --j >= 0;) {
                    g2.drawImage(imgF, 12 + ((j + 9) % 10) * 15, 160 - j * 17,
                        Graphics.TOP | Graphics.LEFT);
                }

                // header
                drawHeader(g2, 2, Lang.strings[6], Lang.strings[22],
                    Lang.strings[26]);
            }
            // track
            g2.setColor(cursorColors[(GameLoop.selected + GameLoop.tick + 3) % 3]);
            // The line moves 4 px per tick along the 176 px rows. Once it would go below row 6 (y
            // 132), that is after 308 ticks, it stays at the right end of that row. For example,
            // tick 100 gives (48, 64).
            int x = (GameLoop.tick << 2) % 176;
            int y = 30 + (((GameLoop.tick << 2) / 176) * 17);
            if (y > 132) {
                y = 132;
                x = 175;
            }
            g2.drawLine(x, y, x, y + 20);
            break;
        }
        // Editor grid: ten 16 px type rows from y 32, with the left 16 px column showing the type
        // icons. Time runs to the right at 4 px per tick.
        case 4: {
            if (redraw) {
                redraw = false;
                drawBackground(g2);

                drawHeader(g2, 3, Lang.strings[28], Lang.strings[22],
                    Lang.strings[4]);

                // The decrement happens before the test, so j takes the values 160, 144 and so on
                // down to 0. This fills the selected type's row with imgP.
                for (int j = 176; (j -= 16) >= 0;) {
                    g2.drawImage(imgP, j, 32 + (GameLoop.selectedType << 4),
                        Graphics.TOP | Graphics.LEFT);
                }
                // Row j shows imgF frame j, so the ten icon rows follow the block types in order.
                for (int j = 10; --j >= 0;) {
                    g2.setClip(0, (j << 4) + 31, 16, 17);
                    g2.drawImage(imgF, 0, (j << 4) + 31 - j * 17, Graphics.TOP | Graphics.LEFT);
                }
                g2.setColor(0xffffff);
                g2.setClip(0, 0, 176, 208);
                g2.drawLine(15, 32, 15, 192);
            }
            // During playback, the 2 px column behind the previous cursor is restored: first the
            // background, then the imgP row highlight across columns 16 to 160. For example, tick
            // 5 clears x 32 and 33.
            if (GameLoop.tick > 0 && GameLoop.playing) {
                // restore the column behind the previous cursor position
                g2.setClip(((GameLoop.tick - 1) << 2) + 16, 32, 2, 160);
                drawBackground(g2);
                for (int j = 16; j < 176; j += 16) {
                    g2.drawImage(imgP, j, 32 + (GameLoop.selectedType << 4),
                        Graphics.TOP | Graphics.LEFT);
                }
            }
            // Every block is redrawn each paint, clipped to its own 16 px column so it also covers
            // the restored cursor column.
            for (int i = GameLoop.trackBlocks.size; --i >= 0;) {
                Point b = GameLoop.trackBlocks.get(i);
                int x = (b.y << 2) + 16;
                g2.setClip(x, 0, 16, 208);

                // Type 11 is a marker drawn as two white lines. Every other type is a 16x14 box in
                // its own row, coloured from blockColors.
                if (b.x == 11) {
                    g2.setColor(0xffffff);
                    g2.drawLine(x, 32, x, 191);
                    g2.drawLine(x + 2, 32, x + 2, 191);
                } else {
                    g2.setColor(blockColors[b.x]);
                    g2.fillRect(x, 32 + (b.x << 4) + 1, 16, 14);
                    g2.setColor(0x000000);
                    g2.drawRect(x, 32 + (b.x << 4) + 1, 15, 13);
                }
            }
            // track
            g2.setClip(0, 0, 176, 208);
            // Two-pixel cursor line whose colour cycles through all four cursorColors entries with
            // tick.
            g2.setColor(cursorColors[GameLoop.tick & 3]);
            g2.drawLine((GameLoop.tick << 2) + 16, 32, (GameLoop.tick << 2)
                    + 16, 191);
            g2.drawLine((GameLoop.tick << 2) + 17, 32, (GameLoop.tick << 2)
                    + 17, 191);
            break;
        }
        case 5:
        case 18:
        case 19:
        case 22: {
            // Position of the 32x32 pill, moved by level. Level 1 gives (74, 26) and level 2 gives
            // (74, 28).
            int x = 73;
            int y = 23;
            if (GameLoop.level == 1) {
                x++;
                y += 3;
            } else if (GameLoop.level == 2) {
                x++;
                y += 5;
            }

            // Where the pill overlaps the figure below y 54, that band is redrawn from the level's
            // imgB frame. With y from 23 to 28, the band is 1 to 6 rows tall, so for the positions
            // set above it is always present.
            if (!redraw) {
                // clear selected area on partial redraw
                g2.setClip(x, y, 32, 32);
                drawBackground(g2);
                if (y + 32 > 54) {
                    g2.setClip(x, 54, 32, y + 32 - 54);
                    g2.drawImage(imgB, 59, 54 - (111 * GameLoop.level),
                        Graphics.TOP | Graphics.LEFT);
                }
            }
            if (redraw) {
                redraw = false;
                drawBackground(g2);

                // imgB holds one 111 px frame per level, shown in a 65x111 window at (59, 54).
                g2.setClip(59, 54, 65, 111);
                g2.drawImage(imgB, 59, 54 - (111 * GameLoop.level), Graphics.TOP | Graphics.LEFT);

                switch (GameLoop.state) {
                case 5:
                    drawHeader(g2, 4, Lang.strings[24], Lang.strings[22],
                        Lang.strings[4]);
                    // State 5 picks its dialog text from phase: one text for phase 0 and another
                    // for any other phase.
                    if (GameLoop.phase == 0) {
                        drawDialog(Lang.strings[30], g2, false);
                    } else {
                        drawDialog(Lang.strings[40], g2, false);
                    }
                    break;
                case 18:
                    drawHeader(g2, 4, Lang.strings[24], "", Lang.strings[17]);
                    break;
                case 19:
                    drawHeader(g2, 4, Lang.strings[24], "", Lang.strings[17]);
                    break;
                case 22:
                    drawHeader(g2, 4, Lang.strings[24], "", Lang.strings[17]);
                    drawDialog(Lang.strings[31], g2, false);
                    break;
                default:
                    break;
                }
            }
            switch (GameLoop.state) {
            case 18:
                // scattered pieces
                if (GameLoop.blink == 0) {
                    g2.setClip(48, 78, 80, 81);
                    drawBackground(g2);
                    g2.drawImage(imgB, 59, 54 - (111 * GameLoop.level),
                        Graphics.TOP | Graphics.LEFT);
                    for (int j = 3; --j >= 0;) {
                        int px = 80 + GameLoop.random.nextInt() % 32;
                        int py = 110 + GameLoop.random.nextInt() % 32;
                        g2.setClip(px, py, 16, 17);
                        g2.drawImage(imgF, px, py - 51 - 248, Graphics.TOP | Graphics.LEFT);
                    }
                    g2.setClip(0, 0, 176, 208);
                    drawDialog(Lang.strings[38], g2, false);
                }
                break;
            case 19:
                // thrown sprite animation
                if (GameLoop.blink <= 11) {
                    int m = 3;
                    int j = (GameLoop.blink + 10) % 11;
                    int px = 49 + j * 3;
                    if (j < 7) {
                        m = j % 4;
                        if (m == 3)
                            m = 1;
                    }
                    // (1 / 8) * x^2
                    g2.setClip(59 + px, 132 - (((59 - px) * (59 - px)) >> 3), 16,
                        17);

                    drawBackground(g2);
                    g2.drawImage(imgB, 59, 54 - 111 * GameLoop.level, Graphics.TOP | Graphics.LEFT);

                    if (GameLoop.blink <= 10) {
                        m = 3;
                        // Up to blink 6 the frame cycles 0, 1, 2, 1 (blink % 4 with 3 mapped to
                        // 1). From blink 7 it stays on frame 3.
                        if (GameLoop.blink < 7) {
                            m = GameLoop.blink % 4;
                            if (m == 3)
                                m = 1;
                        }
                        px = 49 + GameLoop.blink * 3;
                        g2.setClip(59 + px, 132 - (((59 - px) * (59 - px)) >> 3),
                            16, 17);
                        g2.drawImage(imgF, 59 + px, 132
                                - (((59 - px) * (59 - px)) >> 3) - (m * 17)
                                - 248, Graphics.TOP | Graphics.LEFT);
                    }
                    g2.setClip(0, 0, 176, 208);
                    drawDialog(Lang.strings[32], g2, false);
                }
                break;
            default:
                break;
            }

            // pill
            g2.setClip(x, y, 32, 32);
            // The pill's frame is chosen by phase in 32 px steps. It is drawn last so it sits over
            // the figure and any dialog.
            g2.drawImage(imgH, x, y - (GameLoop.phase << 5), Graphics.TOP | Graphics.LEFT);
            break;
        }
        case 6:
            if (redraw) {
                redraw = false;
                drawBackground(g2);
                // intro text
                textY = drawText(Lang.strings[16] + "\\n>", g2);
                pager = new TextPager(Lang.strings[16], null,
                    176 - 4, 176, font);
                // name
                textY += pager.fitHeight();
                font.draw(g2, GameLoop.playerName, 9, textY, Graphics.TOP | Graphics.LEFT);

                // header
                drawHeader(g2, 5, Lang.strings[15], Lang.strings[17],
                    Lang.strings[4]);
            }
            break;
        case 9:
            if (redraw) {
                redraw = false;
                drawBackground(g2);

                drawHeader(g2, 8, Lang.strings[22], "", Lang.strings[17]);
                // The header is drawn once before the text and again after it, because the text
                // box can be taller than the space between the bars. The second call puts the bars
                // back on top.
                drawText(GameLoop.dataStrings[GameLoop.returnState], g2);
                // header over text
                drawHeader(g2, 8, Lang.strings[22], "", Lang.strings[17]);

                int w = font.stringWidth("^");
                // The "%" mark at the bottom appears while pageCount is above currentPage, and "^"
                // appears when currentPage is above 0. Both are centred using the width of "^".
                if (pager.pageCount - pager.currentPage > 0) {
                    font.draw(g2, "%", (176 - w) >> 1, 208 - font.height + 1,
                        Graphics.TOP | Graphics.LEFT);
                }
                if (pager.currentPage > 0) {
                    font.draw(g2, "^", (176 - w) >> 1, 208 - font.height - 2,
                        Graphics.TOP | Graphics.LEFT);
                }
            }
            break;
        case 10: {
            if (redraw) {
                redraw = false;
                // drawMenu placement 1 puts the box against the bottom edge. The row y used below
                // repeats drawMenu's formula for that placement.
                drawMenu(GameLoop.altMenuItems, g2, 1);
            }
            // The marker text goes 9 px left of the centred item in the selected row. Other rows
            // get a 9x12 fill in the current colour, which is white, the same as the menu box, so
            // an old marker is erased.
            for (int i = GameLoop.altMenuItems.length; --i >= 0;) {
                // clear old
                int w = font.stringWidth(GameLoop.altMenuItems[i]);
                if (i == GameLoop.selected) {
                    font.draw(g2, Lang.strings[0], ((176 - w) >> 1) - 9, 208
                            - (font.height * GameLoop.altMenuItems.length) - 1
                            + (font.height * i), Graphics.TOP | Graphics.LEFT);
                } else {
                    g2.fillRect(((176 - w) >> 1) - 9, 208
                            - (font.height * GameLoop.altMenuItems.length) - 1
                            + (font.height * i), 9, 12);
                }
            }
            break;
        }
        case 11: {
            PointList blocks = GameLoop.usingSample ? GameLoop.sampleBlocks
                : GameLoop.schedule;
            // A full repaint happens at tick 0 or on request. Between those, only the column the
            // line just left is repaired.
            if (GameLoop.tick == 0 || redraw) {
                drawBackground(g2);

                // draw blocks
                for (int j = blocks.size; --j >= 0;) {
                    Point b = blocks.get(j);
                    g2.setColor(blockColors[b.x]);
                    int w = b.y << 2, h = b.tag << 2;
                    int x = w % 176;
                    int y = 32 + ((w / 176) * 17);
                    g2.setClip(x, y, h, 17);
                    g2.fillRect(x, y, h, 17);
                    // end images
                    g2.drawImage(imgF, x, y - 17 * b.x, Graphics.TOP | Graphics.LEFT);
                    if ((w + h) % 176 < x) {
                        x = x - 176;
                        y += 17;
                        g2.setClip(x, y, h, 17);
                        g2.fillRect(x, y, h, 17);
                        g2.drawImage(imgF, x, y - 17 * b.x, Graphics.TOP | Graphics.LEFT);
                    }
                }

                // digit strip
                g2.setClip(0, 0, 176, 208);

                g2.setColor(0xffffff);
                g2.fillRect(11, 157, 152, 35);
                g2.setColor(0x000000);
                g2.drawRect(11, 157, 152, 34);

                for (int j = 10; --j >= 0;) {
                    font.draw(g2, String.valueOf((j + 1) % 10), 15 + j * 15,
                        178, Graphics.TOP | Graphics.LEFT);
                }

                g2.setClip(0, 159, 176, 17);
                for (int j = 10; --j >= 0;) {
                    g2.drawImage(imgF, 12 + ((j + 9) % 10) * 15, 160 - j * 17,
                        Graphics.TOP | Graphics.LEFT);
                }
            }
            // Restores the 1 px column of the previous tick. clipRect narrows the clip to the part
            // of a block inside that column. The loop stops after the first block, scanning from
            // the end of the list, whose start is before tick. For example, tick 45 repairs x 0 at
            // y 49.
            if (GameLoop.tick != 0) {
                // clear previous
                g2.setClip((((GameLoop.tick - 1) << 2) % 176), 32
                        + ((((GameLoop.tick - 1) << 2) / 176) * 17), 1, 17);
                drawBackground(g2);

                // draw blocks
                for (int j = blocks.size; --j >= 0;) {
                    Point b = blocks.get(j);
                    if (b.y >= GameLoop.tick)
                        continue;

                    g2.setColor(blockColors[b.x]);
                    int w = b.y << 2, h = b.tag << 2;
                    int x = w % 176;
                    int y = 32 + ((w / 176) * 17);
                    g2.clipRect(x, y, h, 17);
                    g2.fillRect(x, y, h, 17);
                    // end images
                    g2.drawImage(imgF, x, y - 17 * b.x, Graphics.TOP | Graphics.LEFT);
                    if ((w + h) % 176 < x) {
                        x = x - 176;
                        y += 17;
                        g2.setClip(x, y, h, 17);
                        g2.fillRect(x, y, h, 17);
                        g2.drawImage(imgF, x, y - 17 * b.x, Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                }
                g2.setClip(0, 0, 176, 208);
            }
            // track
            g2.setColor(cursorColors[(GameLoop.selected + GameLoop.tick + 3) % 3]);
            int x = (GameLoop.tick << 2) % 176;
            // This line starts at y 32, the block rows' top, unlike state 3's line, which starts
            // at y 30 and is 20 px long.
            int y = 32 + (((GameLoop.tick << 2) / 176) * 17);
            g2.drawLine(x, y, x, y + 16);

            if (GameLoop.tick != 0 && !redraw) {
                g2.setClip((((GameLoop.tick - 1) << 2) % 176), 32
                        + ((((GameLoop.tick - 1) << 2) / 176) * 17), 1, 17);
            } else {
                // On the tick-0 or full-repaint path, redraw is cleared only here, after the
                // blocks and the line are done, and the header is drawn over them.
                redraw = false;
                drawHeader(g2, 2, Lang.strings[6], "", Lang.strings[21]);
            }

            drawDialog(Lang.strings[7], g2, true);
            break;
        }
        case 12:
            if (redraw) {
                // Setting dirty makes drawText build a pager for this screen's text instead of
                // reusing the previous one.
                dirty = true;
                redraw = false;
                drawBackground(g2);
                drawText(Lang.strings[8], g2);
                drawHeader(g2, 5, Lang.strings[15], "", "");
            }
            break;
        case 13:
            if (redraw) {
                dirty = true;
                redraw = false;
                drawBackground(g2);
                drawText(Lang.strings[9], g2);
                drawHeader(g2, 5, Lang.strings[15], "", Lang.strings[17]);
            }
            break;
        case 14:
            if (redraw) {
                dirty = true;
                redraw = false;
                drawBackground(g2);
                drawText(Lang.strings[10], g2);
                drawHeader(g2, 5, Lang.strings[15], "", Lang.strings[17]);
            }
            break;
        case 15: {
            if (redraw) {
                dirty = true;
                redraw = false;

                // The two options follow the question as separate lines. The pager is then rebuilt
                // for the question alone, so that its fitted height plus the box top gives the y
                // of the first option.
                textY = drawText(Lang.strings[12] + "\\n\\c"
                        + Lang.strings[13] + "\\n"
                        + Lang.strings[14], g2);
                pager = new TextPager(Lang.strings[12], null, 176 - 4, 208, font);
                textY += pager.fitHeight();

                drawHeader(g2, 2, Lang.strings[6], "", Lang.strings[17]);
                g2.setColor(0xffffff);
            }
            // Two option rows at textY and textY + font.height. The marker and the erase fill
            // follow the same scheme as state 10.
            for (int i = 2; --i >= 0;) {
                // clear old
                int w = font.stringWidth(i == 0 ? Lang.strings[13]
                    : Lang.strings[14]);
                if (i == GameLoop.selected) {
                    font.draw(g2, Lang.strings[0], ((176 - w) >> 1) - 9, textY
                            + (font.height * i), Graphics.TOP | Graphics.LEFT);
                } else {
                    g2.fillRect(((176 - w) >> 1) - 9, textY + (font.height * i),
                        9, 12);
                }
            }
            break;
        }
        case 16:
            if (redraw) {
                dirty = true;
                redraw = false;
                // Unlike the other text screens, no background is drawn first, so the text box and
                // the header are painted over whatever the screen already shows.
                drawText(Lang.strings[20], g2);
                drawHeader(g2, -1, "", "", Lang.strings[17]);
            }
            break;
        case 17:
            if (redraw) {
                redraw = false;
                drawBackground(g2);
                // intro text
                textY = drawText(Lang.strings[19] + "\\n\\n ", g2);
                pager = new TextPager(Lang.strings[19], null,
                    176 - 4, 208, font);
                textY += pager.fitHeight();
                textY += 4;

                // digit row
                for (int i = 0; i < 10; ++i) {
                    if (i == 1)
                        g2.setClip(1, textY, 16, 16);
                    else
                        g2.setClip(((i + 9) % 10) << 4, textY, 16, 16);
                    g2.drawImage(imgF, ((i + 9) % 10) << 4, textY - i * 17,
                        Graphics.TOP | Graphics.LEFT);
                }
                g2.setClip(160, textY, 15, 16);
                g2.drawImage(imgF, 160, textY - 17 * 11, Graphics.TOP | Graphics.LEFT);
                g2.setClip(0, 0, 176, 208);
                g2.setColor(0xff0000);
                // Cursor 10 selects the extra cell at x 160. Any other value selects its digit's
                // column, so cursor 0 outlines x 144.
                if (GameLoop.cursor == 10)
                    g2.drawRect(GameLoop.cursor << 4, textY, 15, 15);
                else
                    g2.drawRect(((GameLoop.cursor + 9) % 10) << 4, textY, 15, 15);

                // header
                drawHeader(g2, 5, Lang.strings[15], Lang.strings[17],
                    Lang.strings[18]);
            }
            break;
        case 20: {
            if (redraw) {
                dirty = true;
                redraw = false;
                drawBackground(g2);

                // draw blocks
                PointList blocks = GameLoop.sampleBlocks;
                for (int j = blocks.size; --j >= 0;) {
                    Point b = blocks.get(j);
                    g2.setColor(blockColors[b.x]);
                    int w = b.y << 2, h = b.tag << 2;
                    int x = w % 176;
                    int y = 32 + ((w / 176) * 17);
                    g2.setClip(x, y, h, 17);
                    g2.fillRect(x, y, h, 17);
                    // end images
                    g2.drawImage(imgF, x, y - 17 * b.x, Graphics.TOP | Graphics.LEFT);
                    if ((w + h) % 176 < x) {
                        x = x - 176;
                        y += 17;
                        g2.setClip(x, y, h, 17);
                        g2.fillRect(x, y, h, 17);
                        g2.drawImage(imgF, x, y - 17 * b.x, Graphics.TOP | Graphics.LEFT);
                    }
                }

                // digit strip
                g2.setClip(0, 0, 176, 208);

                g2.setColor(0xffffff);
                g2.fillRect(11, 157, 152, 35);
                g2.setColor(0x000000);
                g2.drawRect(11, 157, 152, 34);

                for (int j = 10; --j >= 0;) {
                    font.draw(g2, String.valueOf((j + 1) % 10), 15 + j * 15,
                        178, Graphics.TOP | Graphics.LEFT);
                }

                g2.setClip(0, 159, 176, 17);
                for (int j = 10; --j >= 0;) {
                    g2.drawImage(imgF, 12 + ((j + 9) % 10) * 15, 160 - j * 17,
                        Graphics.TOP | Graphics.LEFT);
                }

                g2.setClip(0, 0, 176, 208);
                textY = drawText(Lang.strings[27] + "\\n\\c"
                        + Lang.strings[13]
                        + "\\n" + Lang.strings[14], g2);
                pager = new TextPager(Lang.strings[27], null, 176 - 4, 208,
                    font);
                textY += pager.fitHeight();
                drawHeader(g2, 2, Lang.strings[6], "", Lang.strings[17]);
            }
            for (int i = 2; --i >= 0;) {
                // clear old
                int w = font.stringWidth(i == 0 ? Lang.strings[13]
                    : Lang.strings[14]);
                if (i == GameLoop.selected) {
                    font.draw(g2, Lang.strings[0], ((176 - w) >> 1) - 9, textY
                            + (font.height * i), Graphics.TOP | Graphics.LEFT);
                } else {
                    g2.fillRect(((176 - w) >> 1) - 9, textY + (font.height * i),
                        9, 12);
                }
            }
            break;
        }
        case 21:
        case 23:
        case 24:
            // redraw is forced on, so these loading screens are repainted in full on every paint.
            redraw = true;
            if (redraw) {
                // clear background
                redraw = false;
                g2.setColor(0x10336b);
                g2.fillRect(0, 0, 176, 208);

                // intro
                g2.drawImage(logo1, 33, 4, Graphics.TOP | Graphics.LEFT);
                g2.drawImage(logo2, 42, 37, Graphics.TOP | Graphics.LEFT);
                g2.drawImage(logo3, 11, 178, Graphics.TOP | Graphics.LEFT);

                // The dark red frame for the progress bar is drawn except in state 24, which shows
                // a dialog instead.
                if (GameLoop.state != 24) {
                    g2.setColor(0x9e0b0e);
                    g2.fillRect(23, 164, 130, 12);
                }
            }
            if (GameLoop.state == 24) {
                // State 24 shows its dialog only once tick reaches 4, since tick >> 2 is 0 below
                // that.
                if (GameLoop.tick >> 2 > 0) {
                    drawDialog(Lang.strings[29], g2, true);
                }
                break;
            }
            // progress bar
            g2.setColor(0xff0000);
            // Width grows 6 px per unit of selected plus cursor. During loading, selected counts
            // loadStep steps, so for example 5 steps with cursor 0 fill 30 px.
            g2.fillRect(25, 166, 6 * (GameLoop.selected + GameLoop.cursor), 8);
            break;
        case 25: {
            if (redraw) {
                dirty = true;
                redraw = false;
                textY = drawText(Lang.strings[35] + "\\n\\c"
                        + Lang.strings[13]
                        + "\\n" + Lang.strings[14], g2);
                pager = new TextPager(Lang.strings[35], null, 176 - 4, 208,
                    font);
                textY += pager.fitHeight();
                drawHeader(g2, 6, Lang.strings[3], "", Lang.strings[17]);
                g2.setColor(0xffffff);
            }
            for (int i = 2; --i >= 0;) {
                // clear old
                int w = font.stringWidth(i == 0 ? Lang.strings[13]
                    : Lang.strings[14]);
                if (i == GameLoop.selected) {
                    font.draw(g2, Lang.strings[0], ((176 - w) >> 1) - 9, textY
                            + (font.height * i), Graphics.TOP | Graphics.LEFT);
                } else {
                    g2.fillRect(((176 - w) >> 1) - 9, textY + (font.height * i),
                        9, 12);
                }
            }
            break;
        }
        case 26:
            if (redraw) {
                redraw = false;
                // The array alternates the names "segs" and "notes" with the decimal values of
                // selected and cursor.
                drawText(Lang.getString(42, new String[] { "segs",
                    Integer.toString(GameLoop.selected), "notes",
                    Integer.toString(GameLoop.cursor) }), g2);
                drawHeader(g2, 5, Lang.strings[15], Lang.strings[34],
                    Lang.strings[17]);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Paints 16 px bars at the top and bottom. When illustration is non-negative, imgI frame
     * illustration is drawn as a 34x33 picture in the top-left corner. The title is centred at the
     * top, and the labels go in the bottom corners. The clip is left at the full screen.
     */
    private void drawHeader( Graphics g2, int illustration, String title,
                             String leftLabel, String rightLabel) {
        g2.setClip(0, 0, 176, 208);

        g2.setColor(0x7f7fff);
        g2.fillRect(0, 0, 176, 16);
        g2.fillRect(0, 192, 176, 16);

        if (illustration >= 0) {
            g2.setClip(0, 0, 34, 33);
            g2.drawImage(imgI, 0, -illustration * 33, Graphics.TOP | Graphics.LEFT);
            g2.setClip(0, 0, 176, 208);
        }

        font.draw(g2, title, (176 - font.stringWidth(title)) >> 1, 2, Graphics.TOP | Graphics.LEFT);
        font.draw(g2, leftLabel, 0, 208 - font.height, Graphics.TOP | Graphics.LEFT);
        font.draw(g2, rightLabel, 176 - font.stringWidth(rightLabel), 208 - font.height,
            Graphics.TOP | Graphics.LEFT);
    }

    /* includes linebreaks */
    private int drawText(String text, Graphics g) {
        // Reuses the current pager unless dirty is set, so pager must already exist and hold
        // this text.
        if (dirty)
            pager = new TextPager(text, null, 176 - 4, 176, font);
        dirty = false;
        // Long text is cut to a whole number of lines that fit in 176 px. For example, font.height
        // 11 gives 14 lines, so h = 14 * 12 + 3 = 171.
        int h = pager.fitHeight() + 1;
        if (h > 176) {
            // keep y-pos, fit lines
            h = (176 / (font.height + 1)) * (font.height + 1) + 3;
        }
        g.setColor(0);
        // The black box is two rows taller than the white one, forming a border, and both are
        // centred vertically.
        g.fillRect(0, (204 - h) >> 1, 176, h + 2);
        g.setColor(0xffffff);
        g.fillRect(1, (208 - 2 - h) >> 1, 176 - 2, h);
        pager.paint(g, 2, (208 - h - 1) >> 1);
        g.setClip(0, 0, 176, 208);
        // Returns the y where the text starts. For example, h = 51 gives (208 - 52) >> 1 = 78.
        return (208 - h - 1) >> 1;
    }

    /**
     * placement 0 centres the box on screen; any other value puts it against the bottom edge.
     */
    private void drawMenu(String[] items, Graphics g, int placement) {
        g.setClip(0, 0, 176, 208);
        // The box height allows 14 px per item plus 2, while the rows are spaced by font.height.
        // For example, three items give h = 44, which puts the bottom box's black edge at y 162.
        int h = 14 * items.length + 2;

        g.setColor(0);

        // 0 = centered, otherwise at the bottom
        if (placement == 0)
            g.fillRect(0, (204 - h) >> 1, 176, h + 2);
        else
            g.fillRect(0, 207 - 1 - h, 176, h + 2);

        g.setColor(0xffffff);

        if (placement == 0)
            g.fillRect(1, (206 - h) >> 1, 176 - 2, h);
        else
            g.fillRect(1, 208 - 1 - h, 176 - 2, h);

        // menu
        for (int i = items.length; --i >= 0;) {
            if (placement == 0) {
                font.draw(g, items[i], 176 - font.stringWidth(items[i]) >> 1,
                    (208 - font.height * items.length + 1 >> 1)
                            + font.height * i, Graphics.TOP | Graphics.LEFT);
            } else {
                font.draw(g, items[i], 176 - font.stringWidth(items[i]) >> 1,
                    208 - font.height * items.length - 1 + font.height * i,
                    Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Fills the screen magenta, then tiles imgQ in six rows 32 px apart from y 16. Even rows shift
     * 32 px right, so row 0 has tiles at x 32, 96 and 160, and row 1 at 0, 64 and 128.
     */
    private void drawBackground(Graphics g) {
        g.setColor(0xce00cd);
        g.fillRect(0, 0, 176, 208);

        // tiled pattern
        for (int j = 6; --j >= 0;) {
            for (int k = 3; --k >= 0;) {
                g.drawImage(imgQ, (k << 6) + ((1 - (j & 1)) << 5), 16 + (j
                        << 5), Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Only records the key in GameLoop. Game logic and repaint requests are handled there.
     */
    public void keyPressed(int keyCode) {
        GameLoop.setKey(keyCode);
    }

    public void keyReleased(int keyCode) {
        GameLoop.releaseKey(keyCode);
    }

    public GameCanvas() {
        // A logo that fails to load leaves its field null. The exception is swallowed.
        try {
            logo1 = Image.createImage("/s1.png");
            logo2 = Image.createImage("/s2.png");
            logo3 = Image.createImage("/s3.png");
        } catch (Exception e) {
        }
    }

    /**
     * Loads one resource per call, so the caller can repaint the progress bar between steps. If a
     * load throws, selected is not advanced and the same step runs again on the next call. Step 9
     * moves to state 23, after which calls do nothing.
     */
    public void loadStep(GameLoop g) {
        try {
            switch (GameLoop.selected) { // step-counter
            case 0:
                imgP = Image.createImage("/p.png");
                GameLoop.selected++;
                break;
            case 1:
                imgI = Image.createImage("/i.png");
                GameLoop.selected++;
                break;
            case 2:
                imgO = Image.createImage("/o.png");
                GameLoop.selected++;
                break;
            case 3:
                imgH = Image.createImage("/h.png");
                GameLoop.selected++;
                break;
            case 4:
                imgB = Image.createImage("/b.png");
                GameLoop.selected++;
                break;
            case 5:
                imgF = Image.createImage("/f.png");
                GameLoop.selected++;
                break;
            case 6:
                font = new BitmapFont("/a.font");
                GameLoop.selected++;
                break;
            case 7:
                imgQ = Image.createImage("/q.png");
                GameLoop.selected++;
                break;
            case 8:
                imgZ = Image.createImage("/z.png");
                GameLoop.selected++;
                break;
            case 9:
                GameLoop.selected++;
                GameLoop.state = 23;
                break;
            default:
                break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Replaces the shared pager with one for this text. The box is as wide as the text plus 4,
     * capped at the screen. big centres it; otherwise it sits just above the bottom bar. For
     * example, h = 12 makes the black box span y 176 to 190.
     */
    private void drawDialog(String text, Graphics g, boolean big) {
        pager = new TextPager(text, null, 176 - 4, 208, font);
        int h = pager.fitHeight() + 1;
        int w = font.stringWidth(text) + 4;
        if (w > 176)
            w = 176;
        g.setClip(0, 0, 176, 208);

        g.setColor(0x000000);
        if (big)
            g.fillRect((176 - w) >> 1, (208 - 4 - h) >> 1, w, h + 2);
        else
            g.fillRect((176 - w) >> 1, (208 - 4 - h) - 16, w, h + 2);
        g.setColor(0xffffff);
        if (big)
            g.fillRect((176 - w + 2) >> 1, (208 - 2 - h) >> 1, w - 2, h);
        else
            g.fillRect((176 - w + 2) >> 1, (208 - 3 - h) - 16, w - 2, h);
        if (big)
            pager.paint(g, (176 - w + 4) >> 1, (208 - h) >> 1);
        else
            pager.paint(g, (176 - w + 4) >> 1, (208 - h - 2) - 16);
        g.setClip(0, 0, 176, 208);
    }

    /**
     * Releases the last pressed key when the canvas is hidden, so GameLoop does not see it as
     * still held.
     */
    public void hideNotify() {
        keyReleased(GameLoop.keyCode);
    }
}
