/*
 * Runs the menu and result screens. setScreen() selects an entry of screenTable and caches its
 * trailing bytes in fields. handleKeys() reads Game.pressed each frame to move the cursor, switch
 * screens or call runAction(), and paint() draws the current entry according to renderType.
 * runAction() changes shared static Game state such as level, maxLevel, total, starMask and the
 * score arrays. It returns false when it sets Game.mode to 0 or 3, which ends menu handling. A key
 * sequence tracked across frames unlocks every level.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 SplashScreen: menu and result screen flow.

 The menus are data-driven. Each entry in screenTable holds the rows of one
 screen and ends with four trailing bytes: the screens opened by the left
 and right arrows, the title text id, and the render mode.
 */
public final class SplashScreen {

    // Screen shown now, and the one shown before it
    private byte screen, lastScreen;

    /** Highlighted row for the current vertical menu. */
    private byte cursor;
    /**
     * Number of selectable rows, derived from the entry length in setScreen() only for modes 0, 2
     * and 3. Other modes keep the previous value.
     */
    private byte itemCount;
    /**
     * Chooses both the drawing branch in paint() and the key handling in handleKeys(). Modes 0, 2
     * and any unlisted value start content at y 32.
     */
    private byte renderType; 

    // Title text id of the current screen.
    private short title;

    // Screens opened by left and right on the current screen (-1 = none).
    private byte leftScreen, rightScreen;

    // Scrolling text state: total rows of the sheet and rows shown at once.
    private byte sheetRows;
    /**
     * Set only for modes 1, 4 and 7, from the height available divided by the line height. With
     * lineHeight 14, mode 1 gets 112 / 14 = 8 rows and mode 7 gets 7.
     */
    private int visibleRows;

    // A key was handled this frame. See handleKeys().
    public boolean actionPending;

    // Choices on the custom game screen; see labelFor() and runAction().
    private int tabIndex = 0, speedIndex = 0, timeIndex = 0, altIndex = 0;

    /*
     Screen table; setScreen() reads the trailing bytes of each entry.
     */
    private final byte[][] screenTable =
        {
            {16, 0, 6, 1, 1, 1},
            {8, -1, 0, 2, 3, 1},
            {5, 0, 6, 31, 3, 8, 6, 1, 7, -122, 2, 22, 35, 4, 9, 1, 3, 4, 2},
            {91, 24, 92, 25, 93, 26, 94, 27, 2, 4, -96, 0},
            {91, 14, 92, 15, 93, 16, 94, 17, 3, 5, 26, 0},
            {27, -1, 4, 6, 7, 1},
            {29, 5, 30, 21, 5, 0, 9, 0},
            {21, 0, 11, 21, 1, 11, 21, 2, 11, 21, 3, 11, 10, 8, 39, 3},
            {21, 4, 11, 21, 5, 11, 21, 6, 11, 21, 7, 11, 7, 9, 40, 3},
            {21, 8, 11, 21, 9, 11, 21, 10, 11, 21, 11, 11, 8, 10, 41, 3},
            {21, 12, 11, 21, 13, 11, 21, 14, 11, 21, 15, 11, 9, 7, 42, 3},
            {63, 0, 12, -1, -1, 12, 4},
            {64, 0, 12, -1, -1, 12, 4},
            {65, 0, 12, -1, -1, 12, 4},
            {66, 0, 12, -1, -1, 12, 4},
            {67, 1, 12, -1, -1, 12, 4},
            {68, 1, 12, -1, -1, 12, 4},
            {69, 1, 12, -1, -1, 12, 4},
            {70, 1, 12, -1, -1, 12, 4},
            {71, 2, 12, -1, -1, 12, 4},
            {72, 2, 12, -1, -1, 12, 4},
            {73, 2, 12, -1, -1, 12, 4},
            {74, 2, 12, -1, -1, 12, 4},
            {75, 3, 12, -1, -1, 12, 4},
            {76, 3, 12, -1, -1, 12, 4},
            {77, 3, 12, -1, -1, 12, 4},
            {78, 3, 12, -1, -1, 12, 4},
            {13, -1, -1, 12, 5},
            {19, -1, -1, 12, 6},
            {79, 10, -1, -1, 12, 7},
            {0, 18, -1, -1, 91, 8},
            {1, 18, -1, -1, 92, 8},
            {2, 18, -1, -1, 93, 8},
            {3, 18, -1, -1, 94, 8},
            {16, 1, 6, 0, 2, 1},
            {29, 20, 30, 10, -1, -1, 105, 0},
            {2, 18, -1, -1, -103, 8},
            {0, 28, -1, -1, 91, 9},
            {1, 28, -1, -1, 92, 9},
            {2, 28, -1, -1, 93, 9},
            {3, 28, -1, -1, 94, 9},
            // Custom game options
            {-94, 5, 29, -93, 6, 30, -92, 7, 31, -91, 8, 32, -82, -1, 33, 0, 1, -90, 2}
        };

    /**
     * lastScreen must be -1 before the first setScreen() call. Once a level is unlocked,
     * setScreen() turns a jump to screen 0 from -1 into screen 34.
     */
    public SplashScreen() {
        lastScreen = -1;
        if (Game.mode != 4) {
            advanceState();
        } else {
            setScreen((byte) 0);
        }
    }

    /**
     * Picks the screen shown after a game, from Game.mode and Game.level. A level of -1 always
     * leads back to screen 0.
     */
    public final void advanceState() {
        switch (Game.mode) {
            case 2:
                if (Game.level == -1) {
                    setScreen((byte) 0);
                } else {
                    setScreen((byte) 28);
                }
                break;
            case 3:
                if (Game.level == -1) {
                    setScreen((byte) 0);
                } else {
                    // total becomes the sum of the other levels' stored scores. For example,
                    // levelScores {10, 20, 5} with level 1 gives 10 + 20 + 5 - 20 = 15.
                    Game.total = 0;
                    for (int i = 0; i < Game.levelScores.length; i++) {
                        Game.total += Game.levelScores[i];
                    }
                    Game.total = Game.total - Game.levelScores[Game.level];

                    // With hits 40 and multiplier 3 the score is 70. It replaces the stored score
                    // only when higher, and the scores are saved either way. Screen 27 (mode 5)
                    // then adds the new score onto total for display.
                    int score = Game.hits + Game.multiplier * 10;
                    if (score > Game.levelScores[Game.level]) {
                        Game.levelScores[Game.level] = score;
                    }
                    Game.saveScores();
                    setScreen((byte) 27);
                }
                break;
            default:
                setScreen((byte) 0);
                break;
        }
    }

    /**
     * Each step is a key bit that must appear in Game.pressed. Steps 4 and 8 are also the left and
     * right bits that handleKeys() follows.
     */
    public static final byte[] cheatSequence =
        {
            1, 2, 1, 2, 4, 8, 4, 8, 1, 1, 1, 1, 2
        };
    /**
     * Index of the next expected step. It is static, so progress carries across instances.
     */
    private  static byte cheatIndex = 0;

    // Step of the resource loading; see loadNextImage().
    private int resourceStep = 0;

    // Loads one image per call; returns false when all are loaded.
   public final boolean loadNextImage() throws Exception {
        // Call repeatedly until it returns false: the first two calls load /data/mbg and /c11, and
        // the third returns false without advancing. If Image.createImage throws, resourceStep is
        // not advanced, so the next call retries the same image.
        switch (resourceStep) {
            case 0:
                new Sprite(Image.createImage("/data/mbg"));
                break;
            case 1:
                new Sprite(Image.createImage("/c11"));
                break;
            default:
                return false;
        }
        resourceStep++;
        return true;
    }

   /**
    * Redraws the whole 128x160 screen on every call, in this order: background, footer bar, mode
    * header, highlight, rows, then title on top.
    */
   public final void paint(Graphics g) throws Exception {
        int y1, x1, y2, top;
        // Draw the background as horizontal bands that get lighter downward.
        x1 = 0;
        g.setColor(0);
        g.fillRect(x1, 0, 128, 160);
        // Errors while drawing the background are swallowed, so the menu content is still painted.
        try {
            // Each 3-pixel band adds 4 to every RGB channel. The 50 bands from y 10 to 157 end at
            // 0xC4C4C4, and setColor ignores the high byte.
            y1 = 0xFF000000;
            for (y2 = 10; y2 < 160; y2 += 3) {
                g.setColor(y1);
                g.fillRect(x1, y2, 128, 3);
                y1 += 0x00040404;
            }

          // Draw the footer bar behind the title.
            g.setColor(0xFF000000);
            // Dark bar at y 146, one grey line above and two darker lines below it.
            g.fillRect(x1, 146, 128, Game.font.lineHeight - 2);
            g.setColor(0xFF808080);
            g.drawLine(x1, 146, x1 + 128, 146);
            g.drawLine(x1, 146 + Game.font.lineHeight - 3, x1 + 128, 146 + Game.font.lineHeight - 3);
            g.setColor(0xFF404040);
            g.drawLine(x1, 146 + Game.font.lineHeight - 2, x1 + 128, 146 + Game.font.lineHeight - 2);
            g.drawLine(x1, 146 + Game.font.lineHeight - 1, x1 + 128, 146 + Game.font.lineHeight - 1);
        } catch (Exception x) {
        }
    
        // Each branch draws the header and sets top, the y of the first content row. Only types
        // 3 and 4 draw text 95 at the bottom right, and they are the types handleKeys() gives a
        // 0x40 shortcut.
        if (renderType == 3) {
            Game.font.drawAlignedId(g, 20, 64, 6, Graphics.HCENTER);
            top = 63 + Game.font.lineHeight;
            Game.font.drawAlignedId(g, 95, 124, 160 - Game.font.lineHeight - 1, 2);
        } else if (renderType == 4) {
            // The header text follows the level, so level 3 shows text 50. This branch and mode 5
            // expect Game.level to be set.
            Game.font.drawAlignedId(g, 47 + Game.level, 64, 6, Graphics.HCENTER);
            top = Game.font.lineHeight * 3;
            Game.font.drawAlignedId(g, 95, 124, 160 - Game.font.lineHeight - 1, 2);
        } else if (renderType == 5) {
            Game.font.drawAlignedId(g, 47 + Game.level, 64, 6, Graphics.HCENTER);
            // For example, lineHeight 14 gives top 63 + 7 = 70.
            top = 63 + (Game.font.lineHeight >> 1);
        } else if (renderType == 6) {
            Game.font.drawAlignedId(g, 38, 64, 6, Graphics.HCENTER);
            top = 63 + Game.font.lineHeight;
        } else if (renderType == 7) {
            Game.font.drawAlignedId(g, 37, 64, 6, Graphics.HCENTER);
            top = 63 + (Game.font.lineHeight >> 1);
        } else if (renderType == 8) {
            Game.font.drawAlignedId(g, 90, 64, 6, Graphics.HCENTER);
            top = 63 + (Game.font.lineHeight >> 1);
        } else if (renderType == 9) {
            Game.font.drawAlignedId(g, 161, 64, 6, Graphics.HCENTER);
            top = 63 + (Game.font.lineHeight >> 1);
        } else if (renderType == 1) {
            top = 16;
        } else {
            top = 32;
        }

        // Highlight the selected row of the menu.
        x1 = 0;
        g.setClip(x1, 0, 128, 160);
        if (renderType == 0 || renderType == 2 || renderType == 3) {
            // Highlight y is top plus cursor rows plus 2. For example, top 32, cursor 2 and
            // lineHeight 14 give 62. The bevel lines reach one pixel below the next row's top.
            y1 = top + (cursor * Game.font.lineHeight) + 2;
            g.setColor(0xFF000000);
            g.fillRect(x1, y1, 128, Game.font.lineHeight);
            g.setColor(0xFF808080);
            g.drawLine(x1, y1, x1 + 128, y1);
            g.drawLine(x1, y1 + Game.font.lineHeight - 1, x1 + 128, y1 + Game.font.lineHeight - 1);
            g.setColor(0xFF404040);
            g.drawLine(x1, y1 + Game.font.lineHeight, x1 + 128, y1 + Game.font.lineHeight);
            g.drawLine(x1, y1 + Game.font.lineHeight + 1, x1 + 128, y1 + Game.font.lineHeight + 1);
        }

        if (renderType == 0) {
            // Rows are stored as text id/action pairs before the terminator.
            y1 = top;
            for (y2 = 0; y2 < itemCount; y2++) {
                // Even index y2 << 1 holds the row's text id. handleKeys() reads the action from
                // the odd index after it.
                Game.font.drawAlignedId(g, screenTable[screen][y2 << 1], 64, y1, Graphics.HCENTER);
                y1 += Game.font.lineHeight;
            }
            if (screen == 3) {
              // Screen 3 also shows the sum of all level scores.
                y1 += Game.font.lineHeight;
                // y2 and x1 are reused here as the sum and the loop counter.
                y2 = 0;
                for (x1 = 0; x1 < Game.levelScores.length; x1++) {
                    y2 += Game.levelScores[x1];
                }
                Game.font.drawAligned(g, Game.texts[158] + " " + y2, 64, y1, Graphics.HCENTER);
            }
        } else if (renderType == 2) {
            // Rows are text id, option kind and action id triples.
            y1 = top;
            for (y2 = 0; y2 < itemCount; y2++) {
                // The & 0xFF lets text ids above 127 be stored as negative bytes, so -94 reads as
                // 162.
                Game.font.drawStringId(g, screenTable[screen][y2 * 3] & 0xFF, 16, y1);
                // The option kind picks the right-hand label. The last row of screen 41 has kind
                // -1, which falls to the default in labelFor() and shows nothing.
                Game.font.drawAligned(g, labelFor(screenTable[screen][(y2 * 3) + 1]), 112, y1, 2);
                y1 += Game.font.lineHeight;
            }
        } else if (renderType == 1 || renderType == 4) {
            // Scrollable text sheets.
            Game.font.drawWrappedId(g, screenTable[screen][0], 6, top, cursor, visibleRows);
            if (cursor > 0) {
                Game.font.drawGlyph(g, 91, 61, top - Game.font.lineHeight);
            }
            // The down arrow shows while cursor is below sheetRows - visibleRows - 1, the same
            // limit handleKeys() scrolls to. With 20 rows and 8 visible it shows until cursor
            // reaches 11.
            if (cursor < sheetRows - visibleRows - 1) {
                Game.font.drawGlyph(g, 93, 61, top + ((visibleRows + 1) * Game.font.lineHeight));
            }
        } else if (renderType == 3) {
            // Each level row gets a glyph by comparison with the highest unlocked level.
            y1 = top;
            for (y2 = 0; y2 < itemCount; y2++) {
                // The second byte of a row is a level number. Levels below maxLevel get glyph 98,
                // the level equal to it gets 99, and higher levels get 97.
                if (screenTable[screen][(y2 * 3) + 1] < Game.maxLevel) {
                    x1 = 98;
                } else if (screenTable[screen][(y2 * 3) + 1] == Game.maxLevel) {
                    x1 = 99;
                } else {
                    x1 = 97;
                }
                Game.font.drawGlyph(g, x1, 32, y1);
                // Levels are shown from 1, so level 0 reads as 1.
                String str = Game.text(screenTable[screen][y2 * 3]) + " " + (screenTable[screen][(y2 * 3) + 1] + 1);
                Game.font.drawAligned(g, str, 64, y1, Graphics.HCENTER);
                // One starMask bit per level. Level 5 tests 0x20.
                if ((Game.starMask & (1 << screenTable[screen][(y2 * 3) + 1])) != 0) {
                    Game.font.drawGlyph(g, 100, 96, y1);
                }
                y1 += Game.font.lineHeight;
            }
        } else if (renderType == 5) {
            y1 = top;
            Game.font.drawStringId(g, 104, 16, y1);
            Game.font.drawAligned(g, "" + Game.total, 112, y1, 2);
            y1 += Game.font.lineHeight;
            Game.font.drawStringId(g, 99, 16, y1);
            Game.font.drawAligned(g, "" + Game.hits, 112, y1, 2);
            y1 += Game.font.lineHeight;
            Game.font.drawStringId(g, 100, 16, y1);
            Game.font.drawAligned(g, "" + (Game.multiplier * 10), 112, y1, 2);

            y1 += Game.font.lineHeight;
            // A half-line gap separates the breakdown from the sum below it.
            y1 += Game.font.lineHeight >> 1;
            Game.font.drawStringId(g, 101, 16, y1);
            // total here excludes the level just played, so total 150, hits 40 and multiplier 3
            // show 150 + 40 + 30 = 220.
            Game.font.drawAligned(g, "" + (Game.total + Game.hits + (Game.multiplier * 10)), 112, y1, 2);
            y1 += Game.font.lineHeight;
            y1 += Game.font.lineHeight >> 1;
            Game.font.drawStringId(g, 102, 16, y1);
            if ((Game.starMask & (1 << Game.level)) != 0) {
                Game.font.drawAlignedId(g, 29, 112, y1, 2);
            } else {
                Game.font.drawAlignedId(g, 30, 112, y1, 2);
            }
        } else if (renderType == 6) {
            y1 = top;
            Game.font.drawStringId(g, 104, 16, y1);
            Game.font.drawAligned(g, "" + Game.total, 112, y1, 2);
        } else if (renderType == 7) {
            y1 = top;
            Game.font.drawStringId(g, 104, 16, y1);
            Game.font.drawAligned(g, "" + Game.total, 112, y1, 2);
            y1 += Game.font.lineHeight;
            y1 += Game.font.lineHeight;
            // The sheet starts two lines below the total, which is why mode 7 gets one row fewer
            // than mode 1.
            Game.font.drawWrappedId(g, screenTable[screen][0], 6, y1, cursor, visibleRows);

            // Arrows mark additional rows above or below this sheet.
            if (cursor > 0) {
                Game.font.drawGlyph(g, 91, 61, y1 - Game.font.lineHeight);
            }
            if (cursor < sheetRows - visibleRows - 1) {
                Game.font.drawGlyph(g, 93, 61, y1 + ((visibleRows + 1) * Game.font.lineHeight));
            }
        } else if (renderType == 8) {
            // The first byte is a page number; each page lists four levels.
            y2 = screenTable[screen][0] << 2;
            y1 = top;
            for (x1 = 0; x1 < 4; x1++) {
                String str = Game.text(21) + " " + (y2 + x1 + 1);
                Game.font.drawString(g, str, 16, y1);
                // Page 2 lists bestScores[8..11], labelled levels 9 to 12.
                Game.font.drawAligned(g, "" + Game.bestScores[y2 + x1],
                                      112, y1, 2);
                y1 += Game.font.lineHeight;
            }
        } else if (renderType == 9) {
            // Same layout as mode 8, but reading levelScores instead of bestScores.
            y2 = screenTable[screen][0] << 2;
            y1 = top;
            for (x1 = 0; x1 < 4; x1++) {
                String str = Game.text(21) + " " + (y2 + x1 + 1);
                Game.font.drawString(g, str, 16, y1);
                Game.font.drawAligned(g, "" + Game.levelScores[y2 + x1],
                                      112, y1, 2);
                y1 += Game.font.lineHeight;
            }
        }

        // Screen title in the footer bar.
        Game.font.drawAlignedId(g, title, 64, 143, Graphics.HCENTER);
    }

    /**
     * Maps an option kind from screenTable to its right-hand label. Kinds 0 to 3 pick text 22 or
     * 23 from a flag, and kind 4 offsets by the language. Kinds 5 to 8 offset by the custom game
     * choices, so timeIndex 2 gives text 171. Any other kind gives an empty string.
     */
    private String labelFor(int kind) {
        switch (kind) {
            case 0:
                return Game.text(Game.musicOn ? 22 : 23);
            case 1:
                return Game.text(Game.vibrateOn ? 22 : 23);
            case 2:
                return Game.text(Game.hardMode ? 22 : 23);
            case 3:
                return Game.text(Game.soundOn ? 22 : 23);
            case 4:
                return Game.text(32 + Game.language);
            case 5:
                return Game.text(91 + tabIndex);
            case 6:
                return Game.text(167 + speedIndex);
            case 7:
                return Game.text(169 + timeIndex);
            case 8:
                return Game.text(172 + altIndex);
            default:
                return "";
        }
    }

   /**
    * Handles one frame of Game.pressed in this order: cheat tracking, left and right jumps, cursor
    * or scroll movement, the 0x40 shortcut, then 0x10 selection. It returns false only when
    * runAction() does. actionPending is set when a key moved something or an action ran.
    */
   public final boolean handleKeys() throws Exception {
        actionPending = false;
        // This runs before the early returns, so the left and right steps of the sequence are
        // still counted.
        updateCheatCode();
        // Left or right ends handling for the frame even with no target (-1), so other bits pressed
        // with it are ignored.
        if ((Game.pressed & 4) != 0) {
            if (leftScreen != -1) {
                setScreen(leftScreen);
                actionPending = true;
            }
            return true;
        }
        if ((Game.pressed & 8) != 0) {
            if (rightScreen != -1) {
                setScreen(rightScreen);
                actionPending = true;
            }
            return true;
        }
        if (renderType == 0 || renderType == 2 || renderType == 3) {
            // Vertical cursor wraps throughout the selected menu/screen.
            if ((Game.pressed & 2) != 0) {
                // The cursor wraps: with itemCount 4, moving down from 3 gives 0 and moving up
                // from 0 gives 3.
                cursor++;
                if (cursor == itemCount) {
                    cursor = 0;
                }
                actionPending = true;
            } else if ((Game.pressed & 1) != 0) {
                cursor--;
                if (cursor == -1) {
                    cursor = (byte) (itemCount - 1);
                }
                actionPending = true;
            }
        } else if (renderType == 1 || renderType == 4 || renderType == 7) {
            // Text sheets are not cursor choices; they scroll
            if ((Game.pressed & 2) != 0) {
                // Scrolling stops at the same limit paint() uses for the down arrow. actionPending
                // is set even when the cursor could not move.
                if (cursor < sheetRows - visibleRows - 1) {
                    cursor++;
                }
                actionPending = true;
            } else if ((Game.pressed & 1) != 0) {
                if (cursor > 0) {
                    cursor--;
                }
                actionPending = true;
            }
        }

        // The results of runAction(10) and runAction(19) are not checked; both paths in
        // runAction() return true.
        if ((Game.pressed & 0x40) != 0) {
            // Shortcut key on the level pages and level sheets.
            switch (renderType) {
                case 3:
                    // Clearing lastScreen makes runAction(10)'s jump to screen 0 become screen 34
                    // when maxLevel is nonzero.
                    lastScreen = -1;
                    runAction(10);
                    break;
                case 4:
                    runAction(19);
                    break;
            }
        }

        if ((Game.pressed & 0x10) != 0) {
            // Runs the action of the selected row or of the screen
            switch (renderType) {
                case 0:
                    // Row actions sit at odd indexes. On screen 6, cursor 1 reads index 3, which
                    // is action 21.
                    if (!runAction(screenTable[screen][(cursor << 1) + 1])) {
                        return false;
                    }
                    break;
                case 1:
                    // Modes 1 and 7 take the action from byte 1, mode 4 from byte 2, and modes 5
                    // and 6 from byte 0. For example, screen 0 runs action 0, a level sheet runs
                    // action 12 and screen 27 runs action 13.
                    if (!runAction(screenTable[screen][1])) {
                        return false;
                    }
                    break;
                case 2:
                    if (!runAction(screenTable[screen][(cursor * 3) + 2])) {
                        return false;
                    }
                    break;
                case 3:
                    if (!runAction(screenTable[screen][(cursor * 3) + 2])) {
                        return false;
                    }
                    break;
                case 4:
                     if (!runAction(screenTable[screen][2])) {
                        return false;
                    }
                    break;
                case 5:
                    if (!runAction(screenTable[screen][0])) {
                        return false;
                    }
                    break;
                case 6:
                    if (!runAction(screenTable[screen][0])) {
                        return false;
                    }
                    break;
                case 7:
                    if (!runAction(screenTable[screen][1])) {
                        return false;
                    }
                    break;
                      case 8:
                case 9:
                   if (!runAction(screenTable[screen][1])) {
                        return false;
                    }
                    break;
            }
        }
        return true;
    }


    /**
     * Carries out one action id from screenTable or handleKeys(). It returns false only for 5, 12
     * and 33, which set Game.mode. Unknown ids change nothing and return true.
     */
    private boolean runAction(int action) {
        // Setting this first marks every call as handled, including ids no case matches.
        actionPending = true;
        switch (action) {
            case 0:
                // With progress saved, this opens screen 35 (opened on its second row). Otherwise
                // it clears the run state and opens the first level page.
                if (Game.maxLevel != 0) {
                    setScreen((byte) 35);
                } else {
                    Game.total = 0;
                    Game.starMask = 0;
                    Game.flags = 0;
                    setScreen((byte) 7);
                }
                break;
            case 1:
                // Opens the level page of the current level
                Game.total = 0;
                if (Game.level == -1) {
                    Game.level = 0;
                }
                // Four levels per page: level 6 opens page screen 8 with row 2 selected.
                setScreen((byte) (7 + Game.level / 4));
                cursor = (byte) (Game.level % 4);
                break;
            case 2:
                // Opens the options screen
                setScreen((byte) 2);
                break;
            case 5:
                // Leaves the menu screens
                Game.mode = 0;
                return false;
            // Toggles the music option
            case 6:
                Game.musicOn = !Game.musicOn;
                if (!Game.musicOn) {
                    MenuScreen.stopLastSound();
                }
                break;
            // Toggles vibration
            case 7:
                Game.vibrateOn = !Game.vibrateOn;
                break;
            // Toggles the sound option
            case 8:
                Game.soundOn = !Game.soundOn;
                if (!Game.soundOn) {
                    MenuScreen.stopLastSound();
                }
                break;
            // Cycles through the available languages
            case 9:
                // The languages cycle 0, 1, 2, 0.
                Game.language++;
                if (Game.language == 3) {
                    Game.language = 0;
                }
                break;
            // Keeps the best total and returns to the first screen
            case 10:
                if (Game.total > Game.bestTotal) {
                    Game.bestTotal = Game.total;
                }
                setScreen((byte) 0);
                break;
            case 11:
                // Opens the text sheet of the selected level if it is unlocked
                Game.level = screenTable[screen][(cursor * 3) + 1];
                if (Game.level <= Game.maxLevel) {
                    setScreen((byte) (11 + Game.level));
                }
                break;
            case 12:
                // Starts the game
                Game.mode = 3;
                return false;
            case 13: {
                // Records the level score and moves on to the next level
                int score = Game.hits + Game.multiplier * 10;
                if (score > Game.bestScores[Game.level]) {
                    Game.bestScores[Game.level] = (short) (score & 0xFFFF);
                }
                Game.total += score;
                // Levels run 0 to 15. Finishing level 15 opens screen 29 instead of another sheet.
                if (Game.level < 15) {
                    Game.level++;
                    // Reaching a new level unlocks it on the level pages.
                    if (Game.maxLevel < Game.level) {
                        Game.maxLevel = Game.level;
                    }
                    setScreen((byte) (11 + Game.level));
                    break;
                }
                setScreen((byte) 29);
                break;
            }
            case 14:
                setScreen((byte) 30);
                break;
            case 15:
                setScreen((byte) 31);
                break;
            case 16:
                setScreen((byte) 32);
                break;
            case 17:
                setScreen((byte) 33);
                break;
            case 18:
                setScreen((byte) 4);
                break;
            case 19:
                setScreen((byte) (7 + Game.level / 4));
                cursor = (byte) (Game.level % 4);
                break;
            case 20:
                // Starts over from the first level page
                Game.total = 0;
                Game.resetGame();
                setScreen((byte) 7);
                break;
            case 21:
                setScreen((byte) 0);
                break;
            case 22:
                Game.hardMode = !Game.hardMode;
                break;
            // Score pages
            case 23:
                setScreen((byte) 36);
                break;
            case 24:
                setScreen((byte) 37);
                break;
            case 25:
                setScreen((byte) 38);
                break;
            case 26:
                setScreen((byte) 39);
                break;
            case 27:
                setScreen((byte) 40);
                break;
            case 28:
                setScreen((byte) 3);
                break;
            case 29:
                // The custom game choices cycle: tabIndex 0..3, speedIndex 0..1, timeIndex 0..2,
                // altIndex 0..1.
                tabIndex = (tabIndex + 1) % 4;
                break;
            case 30:
                speedIndex = (speedIndex + 1) & 1;
                break;
            case 31:
                timeIndex = (timeIndex + 1) % 3;
                break;
            case 32:
                altIndex = (altIndex + 1) % 2;
                break;
            case 33: {
                // Starts a custom game with the chosen options
                int index = tabIndex * 4 + altIndex;
                // Level -1 marks a custom game; afterwards advanceState() returns to screen 0.
                Game.level = -1;
                Game.mapId = Game.levelTable[index][0];
                Game.sheetId = Game.levelTable[index][1];
                Game.speedShift = speedIndex;
                // For example, timeIndex 2 with speedIndex 1 gives timeCut 5.
                Game.timeCut = timeIndex * 2 + speedIndex;
                Game.speed = Game.levelTable[index][4];
                Game.timeLimit = Game.levelTable[index][5];
                Game.startColumn = Game.levelTable[index][6];
                Game.startRow = Game.levelTable[index][7];
                GameWorld.worldId = Game.levelTable[index][8];
                Game.lastLevel = -1;
                Game.total = 0;
                Game.mode = 3;
                return false; 
            }
        }
        return true;
    }

    /**
     * Switches to a table entry and loads its trailing bytes: left and right targets at length-4
     * and length-3, title id at length-2, render mode at length-1. Screen 6 ends 5, 0, 9, 0: left
     * and right to screens 5 and 0, title 9, mode 0.
     */
    private void setScreen(byte target) {
        // Once any level is unlocked, a fresh start at screen 0 and moves between screens 0 and 6
        // land on screen 34 instead. Screen 34 is a mode 1 entry whose left and right lead to 6
        // and 0.
        if (Game.maxLevel != 0) {
            if ((lastScreen == -1 && target == 0) || (target == 6 && lastScreen == 0)) {
                target = 34;
            } else if (target == 0 && lastScreen == 6) {
                target = 34;
            }
        }
        // When every star bit is set (starMask -1), moves between screens 0 and 1 land on screen
        // 41, the custom game options.
        if (Game.starMask == 0xFFFFFFFF) {
            if (target == 1 && lastScreen == 0) {
                target = 41;
            } else if (target == 0 && lastScreen == 1) {
                target = 41;
            }
        }
        this.screen = target;
        cursor = 0;
        renderType = screenTable[this.screen][screenTable[this.screen].length - 1];
        // Titles are read unsigned: screen 3 stores -96, giving title 160.
        title = (short) (screenTable[this.screen][screenTable[this.screen].length - 2] & 0xFF);
        leftScreen = screenTable[this.screen][screenTable[this.screen].length - 4];
        rightScreen = screenTable[this.screen][screenTable[this.screen].length - 3];
        // Screens 6 and 35 open with their second row selected.
        if (target == 6 || target == 35) {
            cursor = 1;
        }
        switch (renderType) {
            case 0:
                // Rows are pairs ahead of the four trailing bytes, so screen 6 with length 8 has 2
                // rows.
                itemCount = (byte) ((screenTable[this.screen].length - 4) >> 1);
                break;
            case 1:
                // Game.font must already be loaded, since its line height sets the sheet size.
                visibleRows = 112 / Game.font.lineHeight;
                Game.loadSheet(screenTable[this.screen][0], Game.font, 115);
                sheetRows = (byte) Game.rowCount(screenTable[this.screen][0]);
                break;
            case 2:
                itemCount = (byte) ((screenTable[this.screen].length - 4) / 3);
                break;
            case 3:
                itemCount = (byte) ((screenTable[this.screen].length - 4) / 3);
                break;
            case 4:
                visibleRows = 88 / Game.font.lineHeight;
                Game.loadSheet(screenTable[this.screen][0], Game.font, 115);
                sheetRows = (byte) Game.rowCount(screenTable[this.screen][0]);
                break;
            case 7:
                visibleRows = 112 / Game.font.lineHeight;
                visibleRows = visibleRows - 1;
                Game.loadSheet(screenTable[this.screen][0], Game.font, 115);
                sheetRows = (byte) Game.rowCount(screenTable[this.screen][0]);
                break;
        }
        // The redirected screen is stored, so the next redirect check compares against the screen
        // actually shown.
        lastScreen = this.screen;
    }

    /**
     * Advances on any frame whose pressed bits include the expected step, even if other bits are
     * set too. Any other non-empty press restarts at step 0 without counting that press. Frames
     * with no key leave progress alone.
     */
    public static final void updateCheatCode()
    {
        if ( Game.pressed == 0 )
        {
            return;
        }

        if ( ( Game.pressed & cheatSequence[ cheatIndex ] ) != 0 )
        {
            cheatIndex++;

            if ( cheatIndex == cheatSequence.length )
            {
                Game.maxLevel = 16;
                cheatIndex = 0;

                MenuScreen.playSound( 10 );
                // -1 has all 32 bits set, which matches the 0xFFFFFFFF test in setScreen() and
                // every level bit paint() checks.
                Game.starMask = -1;
            }
        }
        else{
                cheatIndex = 0;
        }
    }
}
