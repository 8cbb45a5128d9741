import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that loads the colour table, bitmap font and text tables, saves settings, and draws
 * wrapped text entries, optionally paged inside a framed box.
 *
 * Game canvas that loads and releases assets for each screen id, draws bitmap text and runs the
 * battle and tutorial setup.
 *
 * This is the fight screen for two Fighters. It scrolls a view wider than the screen and keeps the
 * fighters from overlapping.
 *
 * Battle screen: draws the HUD, reacts to fighter events and runs the falling-particle background.
 */
public final class BattleScreen extends BaseCanvas {
    private boolean tutorialPending;
    private Image shadowImage;
    // Full-screen background drawn when no foreground layer is shown
    private Image backgroundImage;
    private Graphics bufferGraphics;
    private String[] labels;
    private Banner textReader;
    /**
     * Each entry packs a text stream position in its upper 16 bits. measureText also reads a
     * letter spacing from bits 8 to 15.
     */
    private int[] charIndex;
    private int frameCount;
    private int language;
    private int selectedIndex;
    private boolean useExtendedMenu;
    // Frame counter driving the drift of the back layer
    private int animTick2;
    private boolean levelReady;
    private Image fontImg;
    private byte[] charAdvance;
    private short[] charOffset;
    /** Frame counter that drives the blinking. */
    private int flashCounter;
    private int menuAnimTime;
    public boolean musicEnabled;
    private boolean easyControls;
    // Scene layers
    private AnimatedSprite plusSprite1;
    private AnimatedSprite backSprite;
    private AnimatedSprite starSprite1;
    private AnimatedSprite geese;
    private AnimatedSprite bonusSprite2;
    /** Width of each icon box below the top corners. */
    private int faceWidth;
    /** Height of each icon box below the top corners. */
    private int faceHeight;
    /** Icon strip drawn normally. */
    private Image facesImage;
    /** Icon strip drawn while a fighter's damage is above 20. */
    private Image barChargedImage;
    // Bottom composite
    private Image mainMenuImg;
    private Image menuBoxImg;
    private Image linemapImg;
    // Layer widths used for parallax scrolling
    private int foregroundWidth;
    private int groundWidth;
    private int badgeWidth;
    private int backWidth;
    // Layer heights
    private int groundHeight;
    private int badgeHeight;
    private int backHeight;
    public CpuFighter playerActor; // first fighter
    public CpuFighter opponentActor; // second fighter
    public Cursor cursorA; // frames loaded from "klatki"
    public Cursor abFrames; // 60x60 frames loaded from "ab"
    /** True when the first fighter won the last round. */
    private boolean player1Won;
    private boolean canAdvance;
    private int diraBonusX2;
    private int diraBonusY2;
    private int auraCounter;
    /**
     * xScroll is the horizontal scroll in 1/256 px units. resolveAttack keeps it between 0 and
     * ((groundWidth - screenWidth) << 8) - 1. Each change to it is paired with shifting the sprites'
     * x and screenX, so the fighters keep their place in the arena.
     */
    private int xScroll;
    // Scroll Y (8.8 fixed)
    private int yScroll;
    private int screenLimit;
    /** Display mode; 47 shows the marker count as a number. */
    private int gameMode;
    private boolean effectPlaying;
    private boolean impactPlaying;
    private boolean effectThree;
    private boolean effectFour;
    public int hitPause;
    public int impactDelay;
    public int strikeDelay;
    public int blowDelay;
    private AnimatedSprite effectOneSprite;
    private AnimatedSprite effectTwoTimer;
    private AnimatedSprite effectThreeTimer;
    private AnimatedSprite effectSprite;
    private boolean firstCuePlaying;
    private boolean secondCuePlaying;
    private boolean thirdCuePlaying;
    private boolean centerBurstA;
    private boolean centerBurstB;
    private boolean centerBurstC;
    private boolean burstA;
    private boolean burstB;
    private boolean burstC;
    private int effectATimer;
    private int effectBTimer;
    private int effectCTimer;
    private int burstFrames;
    private int burstOffsetA;
    private int burstOffsetB;
    private int centerBurstFrames;
    private int centerBurstOffsetA;
    private int centerBurstOffsetB;
    private AnimatedSprite bonus1Sprite1;
    private AnimatedSprite bonus2Sprite1;
    private AnimatedSprite bonus3Sprite1;
    private AnimatedSprite bonus4Sprite1;
    private AnimatedSprite bonus5Sprite1;
    private AnimatedSprite bonus6Sprite1;
    private AnimatedSprite firstCueSound;
    private AnimatedSprite secondCueSound;
    private AnimatedSprite thirdCueSound;
    private Image dymekImg;
    private Image dymekImg2;
    private boolean effectFourteen;
    private boolean effectFifteen;
    private boolean effectLActive;
    private int effectFourteenTicks;
    private int effectFifteenTicks;
    private int effectLTimer;
    private AnimatedSprite dymekTailSprite1;
    private AnimatedSprite dymekTailSprite2;
    private AnimatedSprite dymekTailSprite3;
    public AnimatedSprite bonusStarSprite;
    private Banner readyEmb;
    private Banner challengeEmb;
    private Banner superbEmb;
    private Banner successEmb;
    private Banner failEmb;
    private Banner bonusBadge;
    private Banner tToEmb;
    private int dropCount;
    private boolean timeUp;
    // --- HUD images. ---
    /** Image drawn at both top corners of the HUD. */
    private Image avatarImage;
    /** Bar frame drawn below each top-corner image. */
    private Image barBgImage;
    // --- Timers. ---
    /** Current battle timer shown at the centre top. */
    private int timeLeft;
    private int timerTicks;
    private int timeBonus;
    private int healthBonus;
    private int all;
    private int roundEndDelay;
    /** Number of markers drawn below the timer, or shown as a number in display mode 47. */
    private int roundNumber;
    /** Remaining frames for the bonus popup; -1 when it has ended. */
    public int bonusTimer;
    /** Temporary floating label x. */
    private int popupX;
    /** Temporary floating label y. */
    private int popupY;
    // --- Floating message timers. ---
    /** Remaining frames for the damage popup. */
    private int hitTimer;
    /** Remaining frames for the combo popup. */
    private int messageTimer;
    /** Text row currently used by the combo popup. */
    private int maxRow;
    /** Emphasised text for the most recent combo popup. */
    private String message;
    /** Set when event 0 is received. */
    public boolean countActive;
    /** True when the fighter that sent event 0 was the first fighter. */
    private boolean changed;
    private int countTicks;
    /** Sprites drawn while either fighter is of type 6. */
    private AnimatedSprite[] bonusSprites;
    private int[] bonusX;
    private int[] bonusY;
    private boolean[] bonusVisible;
    private boolean[] bonusShown;
    /** Sprites drawn while the round is running. */
    private AnimatedSprite[] sparkSprites;
    private int[] extraX;
    private int[] extraY;
    private boolean[] sparkActive;
    private boolean[] sparkVisible;
    /** Frames to wait after a round ends. */
    public int slowMotionFrames;
    private boolean fastTally;
    private int tallyWait;
    /** Set when a round ends. */
    public boolean roundOver;
    public int roundEndTicks;
    private int pauseTicks;
    private boolean finished;
    private boolean quitPrompt;
    /** Particle X positions in 8.8 fixed point. */
    private int[] particleX;
    /** Particle Y positions in 8.8 fixed point. */
    private int[] heights;
    /** Horizontal particle velocity in 8.8 fixed point. */
    private int[] rocketList;
    /** Vertical particle velocity in 8.8 fixed point. */
    private int[] offsetsY;
    /** Frames until the particle's velocity is picked again. */
    private int[] extraList;
    /** Set to 2 when the first fighter wins a round or gets combo text 18. */
    public int freezeFrames;
    private byte tutorialStep;
    private short tutorialStepCount;
    private int[] tutorialValues;
    private byte[] byteBuffer;
    private byte[][] squares;
    private boolean stepComplete;
    private int stepTimer;
    private int menuIndex;
    private int secondaryIndex;
    /** Frame index of the left icon strip. */
    private int playerFighter;
    /** Frame index of the right icon strip. */
    private int opponentFighter;
    // Scene state selecting which layers are drawn
    private int dk;
    private int roundProgress;
    private int unlockedFighters;
    private int ladderProgress;
    private int savedFighter;
    private int ladderCursor;
    private int[] stageScores;
    private int dialogMode;
    private Image bottomBarImage;
    private boolean specialSelectPending;
    private MenuItem[] items;
    private int actualSound;
    private int nextScreen;
    private int textPage;
    private int categoryIndex;
    private int highScoreRank;
    private int nameSlot;
    private StringBuffer playerName;
    private int[] ladder;
    private int levelVariant;
    // Vertical offset of the background image
    private int menuY;
    private boolean levelVariantOn;
    private Image textBoxImage;
    private Graphics textBoxGraphics;
    private int textBoxRedraws;
    private int roundTime;
    private int backgroundColor;
    private int accentColor;
    private int shadowColor;
    private int highlightColor;
    private int selectionColor;
    private int backColor;
    private int panelTopColor;
    private int panelMiddleColor;
    private int borderColor2;
    /** Fill colour behind the two icon boxes. */
    private int barColor;
    private int hintShadowColor;
    private int iconBackgroundColor;
    private int boxTopColor;
    private int boxBottomColor;
    private int borderColor;
    private int scoreColor;
    private int timerColor;
    private int warningColor;
    private int titleColor;
    private int titleShadowColor;
    private boolean textPageChanged;

    /**
     * The fields are read from "colors" strictly in file order, so adding or removing a read
     * shifts every later colour.
     */
    public final void onLoad() {
        Banner colorReader = findFile("colors");
        backgroundColor = colorReader.readInt24();
        accentColor = colorReader.readInt24();
        shadowColor = colorReader.readInt24();
        panelTopColor = colorReader.readInt24();
        panelMiddleColor = colorReader.readInt24();
        borderColor2 = colorReader.readInt24();
        highlightColor = colorReader.readInt24();
        // These two values are read and dropped only to keep the stream aligned with the colours
        // that follow.
        colorReader.readInt24();
        colorReader.readInt24();
        selectionColor = colorReader.readInt24();
        backColor = colorReader.readInt24();
        titleColor = colorReader.readInt24();
        titleShadowColor = colorReader.readInt24();
        iconBackgroundColor = colorReader.readInt24();
        boxTopColor = colorReader.readInt24();
        boxBottomColor = colorReader.readInt24();
        borderColor = colorReader.readInt24();
        scoreColor = colorReader.readInt24();
        timerColor = colorReader.readInt24();
        warningColor = colorReader.readInt24();
        barColor = colorReader.readInt24();
        hintShadowColor = colorReader.readInt24();
        Banner text2Reader;
        // Whether "text2" exists decides useExtendedMenu, and loadFont uses that to pick which text
        // file to open.
        if ((text2Reader = findFile("text2")) == null) {
            useExtendedMenu = false;
        } else {
            useExtendedMenu = true;
        }
        bonusSprites = new AnimatedSprite[4];
        bonusX = new int[4];
        bonusY = new int[4];
        bonusVisible = new boolean[4];
        bonusShown = new boolean[4];
        for (int index = 0; index < 4; index++) {
            bonusSprites[index] = createSprite("Sp", 0, 0, 100, 100, 1);
        }
        sparkSprites = new AnimatedSprite[4];
        extraX = new int[4];
        extraY = new int[4];
        sparkActive = new boolean[4];
        sparkVisible = new boolean[4];
        for (int index = 0; index < 4; index++) {
            sparkSprites[index] = createSprite("Sp", 0, 0, 100, 100, 1);
        }
        ladder = new int[6];
        active = true;
        frameCount = 96;
        gameMode = 46;
        musicEnabled = true;
        easyControls = true;
        playerFighter = 1;
        opponentFighter = 4;
        selectedIndex = -1;
        // The language must be known before loadFont, because it selects the text file.
        language = readSetting(0);
        loadFont(true);
        specialSelectPending = true;
        items = new MenuItem[5];
        actualSound = -1;
        bottomBarImage = createEmptyImage(this.screenWidth, 10, "panel");
        Graphics graphics;
        (graphics = bottomBarImage.getGraphics()).setClip(0, 0, this.screenWidth, 10);
        // The 10-pixel panel is two 5-row gradients, top to middle and then middle to bottom, with
        // a 1-pixel white line drawn over the first row.
        drawRowGradient(graphics, 0, 5, panelTopColor, panelMiddleColor);
        drawRowGradient(graphics, 5, 5, panelMiddleColor, borderColor2);
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, this.screenWidth, 1);
        setScreen(29);
    }

    /**
     * Passing false skips reloading the glyph strip and labels and only reloads the text table,
     * for example after the language changes.
     */
    private void loadFont(boolean loadAssets) {
        if (loadAssets) {
            Banner fontReader = findFile("font");
            fontImg = loadImage("f");
            charAdvance = new byte[256];
            charOffset = new short[256];
            for (int index = 0; index < 256; index++) {
                charAdvance[index] = 0;
            }
            int code = 0;
            int offset = 0;
            byte byteValue;
            // A code byte of 0xff reads as -1 and ends the table, so code 255 can never get a
            // glyph.
            while (code != -1 && (byteValue = fontReader.readByte()) != -1) {
                code = byteValue & 0xff;
                charOffset[code] = (short) offset;
                charAdvance[code] = fontReader.readByte();
                // Glyphs sit 8 pixels apart down the strip in file order, so the third record's
                // glyph starts at row 16.
                offset += 8;
            }
            // Space is always forced to advance 2 and offset 4000, whatever the font table says.
            charOffset[32] = 4000;
            charAdvance[32] = 2;
            labels = new String[24];
            Banner langReader;
            // Without a "lang" file all 24 labels stay null.
            if ((langReader = findFile("lang")) != null) {
                for (int labelIndex = 0; labelIndex < 24; labelIndex++) {
                    labels[labelIndex] = langReader.readString();
                }
            }
        }
        textReader = null;
        // With a single language only "text0" is used. Otherwise language 1 maps to "text2", 2
        // maps to "text1", and any other value maps to "text" followed by the number.
        if (!useExtendedMenu) {
            textReader = findFile("text0");
        } else if (language == 1) {
            textReader = findFile("text2");
        } else if (language == 2) {
            textReader = findFile("text1");
        } else {
            textReader = findFile(new StringBuffer().append("text").append(language).toString());
        }
        // The count is an unsigned byte, so at most 255 entries. Ids are bytes too, so a 256-slot
        // charIndex covers every id. A repeated id overwrites the earlier entry, and an unlisted
        // id stays 0 (style 0, align 0, spacing 0, position 0).
        int count = textReader.readByte() & 0xff;
        charIndex = new int[256];
        // Each entry packs style/align flags, spacing and the string's position in the text data.
        for (int entry = 0; entry < count; entry++) {
            int flags = textReader.readByte() & 0xff;
            int id = textReader.readByte() & 0xff;
            int packed = (textReader.readByte() & 0xff) << 8 | flags;
            // Position is taken after the three header bytes, so it points at the string itself,
            // and readString then moves past it to the next record. Bits 0-1 hold the style, bits
            // 2-7 the alignment, bits 8-15 the spacing, and bits 16 and up the position. For
            // example, flags 0x0D, spacing 1 and position 300 pack to 0x012C010D. Decoding uses
            // arithmetic shifts, so positions must stay below 32768.
            charIndex[id] = packed | textReader.position << 16;
            textReader.readString();
        }
    }

    /**
     * Fixed slot layout: 0 language, 2-5 options, 6-11 high scores, 12 total score, 13-18 name
     * characters, 19-24 records, 25 play count, 26-27 on/off flags stored as 1 or 0.
     */
    private void saveState() {
        writeSetting(0, language);
        writeSetting(2, roundProgress);
        writeSetting(3, unlockedFighters);
        writeSetting(4, ladderProgress);
        writeSetting(5, savedFighter);
        // stageScores needs at least 6 entries here, or the loop throws.
        for (int index = 0; index < 6; index++) {
            writeSetting(index + 6, stageScores[index]);
        }
        writeSetting(12, categoryIndex);
        for (int index = 0; index < 6; index++) {
            // playerName must hold at least 6 characters, or charAt throws.
            writeSetting(index + 13, playerName.charAt(index));
        }
        for (int index = 0; index < 6; index++) {
            writeSetting(index + 19, ladder[index]);
        }
        writeSetting(25, roundTime);
        if (!easyControls) {
            writeSetting(26, 0);
        } else {
            writeSetting(26, 1);
        }
        if (!tutorialPending) {
            writeSetting(27, 0);
        } else {
            writeSetting(27, 1);
        }
        saveSettings();
    }

    /**
     * Alignments 12 and 20 select font 1. Every other alignment uses font 2.
     */
    private void drawText(Graphics graphics, String text, int x, int y, int spacing, int align) {
        int font = 2;
        if (align == 12 || align == 20) {
            font = 1;
        }
        drawText(graphics, text, font, spacing, x, y, align, 0, 0, 0);
    }

    /**
     * Draws a text entry by id. With lines == -1 it draws one line. Otherwise it word-wraps into
     * at most `lines` rows of `width` pixels. It returns true while more text remains past the
     * visible page.
     */
    private boolean drawParagraph(Graphics graphics, int charIndex, int x, int y, int width, int lines, int align) {
        int entry;
        // An align of -1 means the alignment is taken from the entry's own flags.
        int baseStyle = (entry = this.charIndex[charIndex]) & 3;
        if (align == -1) {
            align = entry & 0xfc;
        }
        int info = entry >> 8;
        textReader.position = info >> 8;
        int spacing = info & 0xff;
        String text = textReader.readString();
        int font = 2;
        if (align == 12 || align == 20) {
            font = 1;
        }
        int length = text.length();
        if (lines == -1) {
            if (baseStyle == 0) {
                drawText(graphics, text, font, spacing, x, y, align, 0, 0, 0);
            } else {
                // The width of n glyphs is the sum of their advances plus n-1 gaps. For example,
                // "AB" with advances 5 and 6 and spacing 1 gives 12.
                int totalWidth = spacing * (length - 1);
                for (int pos = 0; pos < length; pos++) {
                    totalWidth += charAdvance[text.charAt(pos) & 0xff];
                }
                drawText(graphics, text, font, spacing, -x, y, align, baseStyle, width, totalWidth);
            }
        } else {
            // Only entry 207 gets "<V>" replaced with version. Any other '<' is copied
            // unchanged.
            if (charIndex == 207) {
                // Replace the "<V>" token with the version text.
                String fixed = "";
                for (int pos = 0; pos < text.length(); pos++) {
                    char ch;
                    if ((ch = text.charAt(pos)) == '<') {
                        if (text.charAt(pos + 1) == 'V' && text.charAt(pos + 2) == '>') {
                            fixed = new StringBuffer().append(fixed).append(version).toString();
                            pos += 2;
                        } else {
                            fixed = new StringBuffer().append(fixed).append(ch).toString();
                        }
                    } else {
                        fixed = new StringBuffer().append(fixed).append(ch).toString();
                    }
                }
                text = fixed;
                length = fixed.length();
            }
            int skip = 0;
            int scrollX = 0;
            int scrollBottom = 0;
            // A negative textPage turns off the frame, the arrows, paging keys and the hint,
            // leaving plain wrapped text.
            if (textPage >= 0) {
                if (keyUp) {
                    textPageChanged = true;
                    // The up key is consumed here, so it moves back only one page per press, and
                    // never below page 0.
                    keyUp = false;
                    textPage--;
                    if (textPage < 0) {
                        textPage = 0;
                    }
                }
                // Each row takes 10 pixels plus 15 for the frame, so 4 lines give a 55-pixel box.
                int boxHeight = lines * 10 + 15;
                // Whole earlier pages are skipped by line count. Page 2 with 4 lines starts
                // drawing at the ninth wrapped line.
                skip = textPage * lines;
                int barX = x + (width - faceWidth >> 1);
                // On screen 22 the frame and icon are left out, but the text still pages.
                if (screen != 22) {
                    graphics.setClip(x - 4, 0, width + 8, screenHeight);
                    drawRowGradient(graphics, y - 13, boxHeight, boxTopColor, boxBottomColor);
                    graphics.setColor(16777215);
                    graphics.drawRect(x - 4, y - 13, width + 7, boxHeight);
                    graphics.drawRect(x - 3, y - 12, width + 5, boxHeight - 2);
                    graphics.setColor(iconBackgroundColor);
                    graphics.fillRect(barX - 1, y - faceHeight - 5, faceWidth, faceHeight);
                    graphics.setClip(barX - 1, y - faceHeight - 5, faceWidth, faceHeight);
                    // The sheet is shifted up by 6 icon heights, so the seventh icon row shows
                    // through the clip.
                    graphics.drawImage(facesImage, barX - 1, y - faceHeight - 5 - 6 * faceHeight, 0);
                }
                // This centres the 8-pixel page arrows over the box.
                scrollX = x + (width - 8 >> 1);
                if (textPage > 0) {
                    drawText(graphics, "{", scrollX, y - 7, 2, 0);
                }
                scrollBottom = boxHeight + y;
                x++;
            }
            int style = baseStyle;
            int lineWidth = 0;
            int lineStart = 0;
            int nextStart = 0;
            int wordEnd = 0;
            int lastSpace = -1;
            int breakWidth = 0;
            int lineIndex = 0;
            String line = "";
            int wrapFlag = 0;
            // lastSpace and breakWidth remember the latest space on the current line and the width
            // before it. On overflow the line is cut there and pos rewinds to the space, so the
            // loop resumes on the word after it.
            for (int pos = 0; pos < length; pos++) {
                char ch = text.charAt(pos);
                byte advance = charAdvance[ch & 0xff];
                if (ch == ' ') {
                    if (lastSpace != -1) {
                        if (lineWidth > width) {
                            wrapFlag = 1;
                            int cut = lastSpace - 1;
                            nextStart = lastSpace + 1;
                            pos = lastSpace;
                            lineWidth = breakWidth;
                            lastSpace = -1;
                            line = line.substring(0, cut - lineStart + 1);
                        } else {
                            lastSpace = pos;
                            breakWidth = lineWidth;
                        }
                    } else {
                        lastSpace = pos;
                        breakWidth = lineWidth;
                    }
                } else if (pos == length - 1) {
                    if (lastSpace != -1 && lineWidth + advance > width) {
                        wrapFlag = 1;
                        int cut = lastSpace - 1;
                        nextStart = lastSpace + 1;
                        pos = lastSpace;
                        lineWidth = breakWidth;
                        lastSpace = -1;
                        line = line.substring(0, cut - lineStart + 1);
                    }
                } else if (ch == '\\' && pos < length - 1 && text.charAt(pos + 1) == 'N') {
                    if (lineWidth > width && lastSpace != -1) {
                        wrapFlag = 1;
                        int cut = lastSpace - 1;
                        nextStart = lastSpace + 1;
                        pos = lastSpace;
                        lineWidth = breakWidth;
                        lastSpace = -1;
                        line = line.substring(0, cut - lineStart + 1);
                    } else {
                        wrapFlag = 1;
                        nextStart = pos + 2;
                        pos++;
                        lastSpace = -1;
                        // Style 3 is dropped to 0 on a line that ends at "\N" or at the end of the
                        // text. Each new line starts again from baseStyle.
                        if (style == 3) {
                            style = 0;
                        }
                    }
                }
                int nextWidth;
                // A line is emitted only on a wrap or at the last character. Until then characters
                // are only accumulated.
                if (wrapFlag == 0 && pos != length - 1) {
                    line = new StringBuffer().append(line).append(ch).toString();
                    nextWidth = lineWidth + advance;
                } else {
                    if (wrapFlag == 0) {
                        line = new StringBuffer().append(line).append(ch).toString();
                        lineWidth += advance;
                        if (style == 3) {
                            style = 0;
                        }
                    }
                    // Lines before the current page are counted but not drawn. Rows step 9 pixels,
                    // while the box reserves 10 per line.
                    if (lineIndex >= skip) {
                        drawText(graphics, line, font, spacing, x, y, align, style, width, lineWidth);
                        y += 9;
                    }
                    lineIndex++;
                    // The page is full and text remains. Down, fire or the soft key moves to the
                    // next page, and the keys are cleared so one press turns one page.
                    if (lineIndex >= skip + lines && pos + 1 < length) {
                        if (textPage >= 0) {
                            drawText(graphics, "}", scrollX, scrollBottom - 24, 2, 0);
                        }
                        if (keyDown || firePressed || confirmPressed) {
                            textPageChanged = true;
                            clearKeys();
                            textPage++;
                        }
                        return true;
                    }
                    style = baseStyle;
                    nextWidth = 0;
                    wrapFlag = 0;
                    lineStart = nextStart;
                    line = "";
                }
                // Every glyph adds its advance plus spacing. With spacing 1 and advances 5 then 6,
                // the width goes 6, then 13.
                lineWidth = nextWidth + spacing;
            }
            // The hint (text 20) is drawn only once the last page is reached.
            if (textPage >= 0) {
                String hint = readText(20);
                if (screen != 22) {
                    drawText(graphics, hint, this.screenWidth - measureText(hint, 1) >> 1, scrollBottom - 23, 1, 16);
                }
            }
        }
        return false;
    }

    /**
     * Cached variant of the paged box: the frame and text are drawn into textBoxImage and then
     * copied to the screen. The icon is drawn straight to the screen on every call. This variant
     * always pages, whatever textPage's sign.
     */
    private boolean showMessage(Graphics graphics, int charIndex, int x, int y, int width, int lines) {
        graphics.setClip(0, 0, this.screenWidth, screenHeight);
        graphics.setColor(iconBackgroundColor);
        int barX = x + (width - faceWidth >> 1);
        graphics.fillRect(barX - 1, y - faceHeight - 5, faceWidth, faceHeight);
        graphics.setClip(barX - 1, y - faceHeight - 5, faceWidth, faceHeight);
        graphics.drawImage(facesImage, barX - 1, y - faceHeight - 5 - 6 * faceHeight, 0);
        // A full repaint or page change schedules redrawing of the cache on the next two calls.
        if (anyKeyHeld || textPageChanged) {
            textPageChanged = false;
            anyKeyHeld = false;
            textBoxRedraws = 2;
        }
        // Nothing changed: reuse the cached text box.
        if (textBoxRedraws <= 0) {
            // This path returns true without checking whether more text remains.
            graphics.setClip(x - 4, y - 13, width + 8, lines * 10 + 16);
            graphics.drawImage(textBoxImage, 0, 0, 0);
            return true;
        }
        textBoxRedraws--;
        int originX = x;
        int originY = y;
        int entry;
        int baseStyle = (entry = this.charIndex[charIndex]) & 3;
        int align = entry & 0xfc;
        int info = entry >> 8;
        textReader.position = info >> 8;
        int spacing = info & 0xff;
        String text = textReader.readString();
        int font = 2;
        if (align == 12 || align == 20) {
            font = 1;
        }
        int length = text.length();
        int pad = 0;
        int gap = 0;
        if (keyUp) {
            textPageChanged = true;
            keyUp = false;
            textPage--;
            if (textPage < 0) {
                textPage = 0;
            }
        }
        // Same layout as drawParagraph: 10 pixels per line plus 15 for the frame.
        int boxHeight = lines * 10 + 15;
        int skip = textPage * lines;
        if (screen != 22) {
            // The cache is drawn in screen coordinates and copied at 0,0, so it must cover the
            // box's screen area.
            textBoxGraphics.setClip(x - 4, 0, width + 8, screenHeight);
            drawRowGradient(textBoxGraphics, y - 13, boxHeight, boxTopColor, boxBottomColor);
            textBoxGraphics.setColor(16777215);
            textBoxGraphics.drawRect(x - 4, y - 13, width + 7, boxHeight);
            textBoxGraphics.drawRect(x - 3, y - 12, width + 5, boxHeight - 2);
            textBoxGraphics.setClip(0, 0, this.screenWidth, screenHeight);
            textBoxGraphics.setColor(iconBackgroundColor);
            textBoxGraphics.fillRect(barX - 1, y - faceHeight - 5, faceWidth, faceHeight);
            textBoxGraphics.setClip(barX - 1, y - faceHeight - 5, faceWidth, faceHeight);
            textBoxGraphics.drawImage(facesImage, barX - 1, y - faceHeight - 5 - 6 * faceHeight, 0);
        }
        int scrollX = x + (width - 8 >> 1);
        if (textPage > 0) {
            drawText(textBoxGraphics, "{", scrollX, y - 7, 2, 0);
        }
        int scrollBottom = boxHeight + y;
        x++;
        int style = baseStyle;
        int lineWidth = 0;
        int lineStart = 0;
        int nextStart = 0;
        int wordEnd = 0;
        int lastSpace = -1;
        int breakWidth = 0;
        int lineIndex = 0;
        String line = "";
        int wrapFlag = 0;
        for (int pos = 0; pos < length; pos++) {
            char ch = text.charAt(pos);
            byte advance = charAdvance[ch & 0xff];
            if (ch == ' ') {
                if (lastSpace != -1) {
                    if (lineWidth > width) {
                        wrapFlag = 1;
                        int cut = lastSpace - 1;
                        nextStart = lastSpace + 1;
                        pos = lastSpace;
                        lineWidth = breakWidth;
                        lastSpace = -1;
                        line = line.substring(0, cut - lineStart + 1);
                    } else {
                        lastSpace = pos;
                        breakWidth = lineWidth;
                    }
                } else {
                    lastSpace = pos;
                    breakWidth = lineWidth;
                }
            } else if (pos == length - 1) {
                if (lastSpace != -1 && lineWidth + advance > width) {
                    wrapFlag = 1;
                    int cut = lastSpace - 1;
                    nextStart = lastSpace + 1;
                    pos = lastSpace;
                    lineWidth = breakWidth;
                    lastSpace = -1;
                    line = line.substring(0, cut - lineStart + 1);
                }
            } else if (ch == '\\' && pos < length - 1 && text.charAt(pos + 1) == 'N') {
                if (lineWidth > width && lastSpace != -1) {
                    wrapFlag = 1;
                    int cut = lastSpace - 1;
                    nextStart = lastSpace + 1;
                    pos = lastSpace;
                    lineWidth = breakWidth;
                    lastSpace = -1;
                    line = line.substring(0, cut - lineStart + 1);
                } else {
                    wrapFlag = 1;
                    nextStart = pos + 2;
                    pos++;
                    lastSpace = -1;
                    if (style == 3) {
                        style = 0;
                    }
                }
            }
            int nextWidth;
            if (wrapFlag == 0 && pos != length - 1) {
                line = new StringBuffer().append(line).append(ch).toString();
                nextWidth = lineWidth + advance;
            } else {
                if (wrapFlag == 0) {
                    line = new StringBuffer().append(line).append(ch).toString();
                    lineWidth += advance;
                    if (style == 3) {
                        style = 0;
                    }
                }
                if (lineIndex >= skip) {
                    drawText(textBoxGraphics, line, font, spacing, x, y, align, style, width, lineWidth);
                    y += 9;
                }
                lineIndex++;
                // The cache must be copied out before returning, or this frame's page would not
                // reach the screen.
                if (lineIndex >= skip + lines && pos + 1 < length) {
                    if (textPage >= 0) {
                        drawText(textBoxGraphics, "}", scrollX, scrollBottom - 24, 2, 0);
                    }
                    if (keyDown || firePressed || confirmPressed) {
                        textPageChanged = true;
                        clearKeys();
                        textPage++;
                    }
                    graphics.setClip(originX - 4, originY - 13, width + 8, lines * 10 + 16);
                    graphics.drawImage(textBoxImage, 0, 0, 0);
                    return true;
                }
                style = baseStyle;
                nextWidth = 0;
                wrapFlag = 0;
                lineStart = nextStart;
                line = "";
            }
            lineWidth = nextWidth + spacing;
        }
        String hint = readText(20);
        if (screen != 22) {
            drawText(textBoxGraphics, hint, this.screenWidth - measureText(hint, 1) >> 1, scrollBottom - 23, 1, 16);
        }
        // drawRect covers one pixel more than its size, so the frame spans width+8 by boxHeight+1
        // pixels. That is exactly this clip: lines*10+16 tall.
        graphics.setClip(originX - 4, originY - 13, width + 8, lines * 10 + 16);
        graphics.drawImage(textBoxImage, 0, 0, 0);
        return false;
    }

    private void drawText(Graphics g, String str, int count, int before, int PosX, int PosY, int centerY, int align, int width, int textWidth) {

        int stringLenght = str.length();
        int xPos = PosX;
        int i = 0;

        // align 1 centers the text within width, 2 aligns it right, and any other value leaves it
        // at PosX.
        switch (align) {
            case 1:
                xPos += (width - textWidth) >> 1;
                break;
            case 2:
                xPos += width - textWidth;
                break;
            default:
                break;
        }
        if (centerY >= 16) {
            // shadow pass, one pixel down and right
            PosY = PosY + 1;
            int shadowX = xPos + 1;

            // The clip limits drawing to one 8-row text line across the whole screen, and it stays
            // set after the call.
            g.setClip(0, PosY, this.screenWidth, 8);
            for (int ct = 0; ct < stringLenght; ct++) {
                // Characters are masked to 0 to 255 before indexing charOffset and charAdvance.
                i = str.charAt(ct) & 255;
                g.drawImage(fontImg, shadowX, PosY - charOffset[i], 0x00);
                shadowX += charAdvance[i] + before;
            }

            PosY = PosY - 1;
        }
        // Each count value moves fontImg up by another 576 rows, so a different band of the image
        // shows through the 8-row clip below. The shadow pass above always draws with count 0.
        int rowY = PosY - count * 576;
        g.setClip(0, PosY, this.screenWidth, 8);
        for (int ctt = 0; ctt < stringLenght; ctt++) {
            i = str.charAt(ctt) & 255;
            g.drawImage(fontImg, xPos, rowY - charOffset[i], 0x00);
            xPos += charAdvance[i] + before;
        }
    }

    private String readText(int vCharIdx) {
        // The upper 16 bits of the entry give the read position.
        textReader.position = charIndex[vCharIdx] >> 16;
        return textReader.readString();
    }

    private int measureText(String zdanie, int space) {
        int number = 0;

        if (zdanie == "") {
            // When called with the "" literal, space is an index into charIndex instead of a
            // spacing. The entry keeps the stream position in bits 16 and up and the letter
            // spacing in bits 8 to 15, so number >> 8 is the position and number & 255 is the
            // spacing.
            int charidxMask = charIndex[space];
            number = charidxMask >> 8;
            textReader.position = number >> 8;
            space = number & 255;
            zdanie = textReader.readString();
        }

        int dlugosc = zdanie.length();
        // Spacing falls only between letters. For example, widths 5 and 6 with space 1 give 1 + 11
        // = 12. A zero-length string gives -space.
        number = (dlugosc - 1) * space;
        int i = 0;
        for (i = 0; i < dlugosc; i++) {
            number += charAdvance[zdanie.charAt(i) & 255];
        }

        return number;
    }

    public final void setScreen(int newId) {
        // score is saved before playerActor is cleared below. Screen 20 then stores it into stageScores.
        int proca2 = 0;
        if (this.playerActor != null) {
            proca2 = this.playerActor.score;
        }
        // active stays false while assets are swapped and is set true only at the end. The branches
        // that switch screens again return early and leave this to the nested call.
        this.active = false;
        this.screen = newId;

        playerActor = null;
        opponentActor = null;
        plusSprite1 = null;
        backSprite = null;
        starSprite1 = null;
        geese = null;
        bonusSprite2 = null;

        effectOneSprite = null;
        effectTwoTimer = null;
        effectThreeTimer = null;
        effectSprite = null;

        firstCueSound = null;
        secondCueSound = null;
        thirdCueSound = null;

        bonus1Sprite1 = null;
        bonus2Sprite1 = null;
        bonus3Sprite1 = null;
        bonus4Sprite1 = null;
        bonus5Sprite1 = null;
        bonus6Sprite1 = null;

        dymekTailSprite1 = null;
        dymekTailSprite2 = null;
        dymekTailSprite3 = null;

        firstCueSound = null;
        secondCueSound = null;

        dymekTailSprite1 = null;
        dymekTailSprite2 = null;
        dymekTailSprite3 = null;

        bonusStarSprite = null;

        challengeEmb = null;
        successEmb = null;
        failEmb = null;
        bonusBadge = null;
        readyEmb = null;
        superbEmb = null;
        tToEmb = null;

        textBoxGraphics = null;
        textBoxImage = null;
        avatarImage = null;
        barBgImage = null;
        dymekImg = null;
        dymekImg2 = null;
        mainMenuImg = null;
        menuBoxImg = null;
        linemapImg = null;

        particleX = null;
        heights = null;
        rocketList = null;
        offsetsY = null;
        extraList = null;
        tutorialValues = null;
        byteBuffer = null;
        squares = (byte[][])null;
        finished = false;
        quitPrompt = false;
        pauseTicks = 0;
        freezeFrames = 0;
        textPageChanged = true;
        clearKeys();
        Runtime runtime;
        (runtime = Runtime.getRuntime()).gc();

        try {
            Thread.sleep(100);
        } catch (InterruptedException is) { }

        runtime.gc();

        menuIndex = 0;
        flashCounter = 0;
        textPage = 0;

        if (this.screen == 22) {
            secondaryIndex = 0;
            mainMenuImg = loadImage("karma");
        } else if (this.screen == 11) {
            mainMenuImg = loadImage("flagi");
        } else if (this.screen == 26) {
            menuIndex = 0;
        } else if (this.screen == 29) {
            geese = createSprite("logo", 0, 0, 1000, 1000, 1);
            geese.image = loadImage("logo");
            geese.restart(true);
        } else if (this.screen == 23) {
            menuIndex = 0;
            menuAnimTime = 0;
            mainMenuImg = loadImage("karma");
        } else if (this.screen == 20) {
            switch (this.gameMode) {
                case 45:
                    this.setScreen(13);
                    return;
                case 46:
                    if (this.ladderCursor == this.ladderProgress)
                    {
                        this.ladderProgress++;
                        this.roundProgress = 1;
                    } else if (unlockedFighters == 4) {
                        dialogMode = -1;
                    } else {
                        dialogMode = 0;
                    }
                    this.savedFighter = this.playerFighter;
                    // ladderCursor must be at least 1 here, since it indexes stageScores as ladderCursor - 1.
                    if (this.stageScores[this.ladderCursor - 1] < proca2) {
                        this.stageScores[this.ladderCursor - 1] = proca2;
                    }

                    // ladderProgress never goes above 6. Passing it sets dialogMode 4, which skips the score
                    // thresholds below.
                    if (this.ladderProgress > 6)
                    {
                        this.ladderProgress =  6;
                        dialogMode= 4;
                    }
                    this.all = 0;
                    for (int i = 0; i < this.ladderProgress; i++)  {
                        this.all += this.stageScores[i];
                    }

                    if (dialogMode < 4)
                    switch (this.categoryIndex) {
                        case 86:
                            if (this.all > 1000) {
                                dialogMode = 3;
                                this.categoryIndex++;
                            }
                            break;
                        case 87:
                            if (this.all > 10000) {
                                dialogMode = 3;
                                this.categoryIndex++;
                            }
                            break;
                        case 88:
                            if (this.all > 20000) {
                                dialogMode = 3;
                                this.categoryIndex++;
                            }
                            break;
                        case 89:
                            if (this.all > 40000) {
                                dialogMode = 3;
                                this.categoryIndex++;
                            }
                            break;
                        default:
                            break;
                    }

                    this.ladderCursor = this.ladderProgress;
                    this.saveState();
                    setScreen(17);
                    return;
                case 47:
                    this.setScreen(13);
                    return;
                default:
                    return;
            }
        } else if (this.screen == 21) {
            switch (this.gameMode) {
                case 45:
                    this.setScreen(13);
                    return;
                case 46:
                    this.ladderCursor = this.ladderProgress;
                    dialogMode = 2;
                    this.setScreen(17);
                    return;
                case 47:
                    this.setScreen(13);
                    return;
                default:
                    return;
            }

        } else if (this.screen == 18) {
            menuIndex = nameSlot;
            mainMenuImg = loadBitmap("karma", "karmaB");
        } else if (this.screen == 17) {

            // This check must run before -1 is mapped to 0 on the next line. Otherwise the -1 set
            // on screen 20 when unlockedFighters is 4 would turn into 1 here.
            if (dialogMode == 0) {
                if (unlockedFighters == 4) {
                    dialogMode = 1;
                }
            }
            if (dialogMode == -1) dialogMode = 0;
            this.all = 0;
            for (int i = 0; i < this.ladderProgress; i++)  this.all += this.stageScores[i];

            this.ladderCursor = this.ladderProgress;
            textBoxImage = createEmptyImage(this.screenWidth, this.screenHeight - 10, "ramka");
            mainMenuImg = loadBitmap("karma", "karmaB");

        } else if (this.screen == 16) {
            mainMenuImg = loadImage("karma");
            menuAnimTime = this.screenWidth >> 1;
        } else if (this.screen == 15) {
            // dk ends in the range 1 to 4 in every branch. gameMode 45 and 46 replace the random pick
            // with the player's or the partner's choice, and 47 does so only when playerFighter is below 5.
            int aud = random(4);
            if (this.dk == aud) {
                aud++;
            }
            this.dk = (aud & 3) + 1;

            switch (this.gameMode) {
                case 45:
                    this.dk = (this.playerFighter & 3) + 1;
                    break;
                case 46:
                    this.dk = (this.opponentFighter & 3) + 1;
                    break;
                case 47:
                    if (this.playerFighter < 5) this.dk = (this.playerFighter & 3) + 1;
                    break;
                default:
                    break;
            }
            mainMenuImg = loadBitmap("karma", "karmaB");

        } else if (this.screen == 19) {
            menuAnimTime = this.screenWidth >> 1;
        } else if (this.screen == 13) {
            if (this.actualSound != 0) this.stopMusic();
            this.ladderCursor = -1;
            mainMenuImg = loadImage("karma");
            menuAnimTime = this.screenWidth >> 1;
            if (this.actualSound != 0) this.playMusic(0);
        } else if (this.screen == 14) {
            menuAnimTime = 0;
            this.playerActor = new CpuFighter(0, this, this.screenWidth * 12 >> 7, 16, false, 0);
            this.playerActor.exhausted = true;
            textBoxImage = createEmptyImage(this.screenWidth, this.screenHeight - 10, "ramka");
        } else if (this.screen == 28) {
            textBoxImage = createEmptyImage(this.screenWidth, this.screenHeight - 10, "ramka");

        } else if (this.screen == 4) {
            avatarImage      =           loadImage("energy");
            barBgImage       =           loadImage("special");

            challengeEmb       =   findFile("tFigth");
            successEmb       =    findFile("tYW");
            failEmb        =    findFile("tYL");
            bonusBadge         =    findFile("tPerf");
            readyEmb       =    findFile("tRound");
            superbEmb      =    findFile("tSuperb");
            tToEmb         =    findFile("tTO");
            dymekImg = loadImage("dymek");
            dymekImg2 = loadBitmap("dymek", "dymekA");
            effectOneSprite = createSprite("starHit", 10, 20, 10, 10, 255);
            effectTwoTimer   = createSprite("starHit", 10, 20, 10, 10, 255);
            effectThreeTimer   = createSprite("starHit", 10, 20, 10, 10, 255);
            effectSprite     = createSprite("starHit", 10, 20, 10, 10, 255);

            firstCueSound = createSprite("dymek", 10, 20, 10, 10, 255);
            secondCueSound = createSprite("dymek", 10, 20, 10, 10, 255);
            thirdCueSound = createSprite("dymek", 10, 20, 10, 10, 255);

            bonus1Sprite1 = createSprite("dymek", 10, 20, 10, 10, 255);
            bonus2Sprite1 = createSprite("dymek", 10, 20, 10, 10, 255);
            bonus3Sprite1 = createSprite("dymek", 10, 20, 10, 10, 255);
            bonus4Sprite1 = createSprite("dymek", 10, 20, 10, 10, 255);
            bonus5Sprite1 = createSprite("dymek", 10, 20, 10, 10, 255);
            bonus6Sprite1 = createSprite("dymek", 10, 20, 10, 10, 255);

            dymekTailSprite1 = createSprite("dymek", 10, 20, 10, 10, 255);
            dymekTailSprite2 = createSprite("dymek", 10, 20, 10, 10, 255);
            dymekTailSprite3 = createSprite("dymek", 10, 20, 10, 10, 255);

            bonusStarSprite     = createSprite("stars", 10, 20, 10, 10, 255);

            effectOneSprite.image = dymekImg;
            effectTwoTimer.image = dymekImg;
            effectThreeTimer.image = dymekImg;
            effectSprite.image = dymekImg;

            firstCueSound.image = dymekImg;
            secondCueSound.image = dymekImg;
            thirdCueSound.image = dymekImg;

            bonus1Sprite1.image = dymekImg;
            bonus2Sprite1.image = dymekImg;
            bonus3Sprite1.image = dymekImg;
            bonus4Sprite1.image = dymekImg;
            bonus5Sprite1.image = dymekImg;
            bonus6Sprite1.image = dymekImg;

            dymekTailSprite1.image = dymekImg2;
            dymekTailSprite2.image = dymekImg2;
            dymekTailSprite3.image = dymekImg2;

            bonusStarSprite.image = dymekImg;

            roundNumber = 1;
            int newSkill = 0;
            int i = 1;
            switch (this.gameMode) {
                case 45:
                    i = 1 + this.random(this.unlockedFighters);
                    break;
                case 46:
                    // Opponent strength rises with ladderCursor and unlockedFighters. For example, ladderCursor 2
                    // and unlockedFighters 5 give 4 + 3 = 7. ladderCursor 1 with unlockedFighters 4 gives 0, which
                    // the floor below raises to 1.
                    i = ((this.ladderCursor - 1) << 2) + ((this.unlockedFighters - 4) * 3);
                    if (this.unlockedFighters >= 6 && this.ladderCursor > 4) {
                        i += 5;
                    }
                    if (this.unlockedFighters == 4 && this.ladderCursor == 6) {
                        i =  3;
                    }
                    if (i < 1) i = 1;
                    break;

                case 47:
                    i = 1;
                    break;
                default:
                    break;
            }

            this.playerActor = new CpuFighter((short) this.playerFighter, this, 30, 19, false, 0);
            this.opponentActor = new CpuFighter((short) this.opponentFighter, this, this.screenWidth - 30 - 25, 19, true, (short) i);

            // The two fighters must point at each other before initLevel and startRound run.
            this.playerActor.opponent = this.opponentActor;
            this.opponentActor.opponent = this.playerActor;
            this.initLevel();
            this.startRound();

            // Screen 4 only loads assets. The active id becomes 6, or 27 when gameMode is 47.
            if (this.gameMode != 47) {
                this.screen = 6;
            } else {
                this.screen = 27;
            }

            this.playMusic(this.dk);
        } else if (this.screen == 8) {
            textBoxImage = createEmptyImage(this.screenWidth, this.screenHeight - 10, "ramka");
            avatarImage      = loadImage("energy");
            barBgImage       = loadImage("special");

            this.playerActor = new CpuFighter((short) this.playerFighter, this, 60, 19, false, 0);
            this.opponentActor = new CpuFighter((short) 4, this, this.screenWidth - 30 - 25, 19, true, 0);

            this.playerActor.opponent = this.opponentActor;
            this.opponentActor.opponent = this.playerActor;

            this.playerActor.frozen = true;
            this.playerActor.exhausted = true;

            this.loadTutorial();

            this.dk = (this.playerFighter & 3) + 1;

            this.initLevel();
            this.startRound();

            // The tutorial starts with only flag 0 set. stateEnabled must hold at least 56 entries.
            for (int k = 0; k < 56; k++) {
                this.playerActor.stateEnabled[k] = false;
            }
            this.playerActor.stateEnabled[0] = true;
            this.playMusic(this.dk);
        }
            textBoxRedraws = 2;
            // textBoxImage was cleared above, so textBoxGraphics is set only for screens that loaded a
            // menu image.
            if (textBoxImage != null) textBoxGraphics = textBoxImage.getGraphics();
        this.active = true;
    }

    private void loadTutorial() {
        Banner zs = findFile("tut");

        this.tutorialStepCount = 0;

        int max = 0;
        int i2 = 0x00;
        byte max2 = 0;
        byte tut = 0;

        // The first pass only sizes the arrays. this.tutorialStepCount counts records and max2 keeps the largest
        // leading count byte, so every squares row fits. A record is the last one when the byte
        // after it is -1; otherwise position is stepped back so that byte is read again as the
        // next count.
        do {
            tut = zs.readByte();
            if (tut> max2) max2 = tut;
            if (tut> 0) {
                zs.skip(tut);
            }
            i2 = (int) zs.readByte();
            this.tutorialStepCount++;
            tut = zs.readByte();

            if (tut== -1) break;
            zs.position--;

        } while (tut!= -1);

        this.tutorialStep = 0;

        this.byteBuffer = new byte[this.tutorialStepCount];
        this.squares = new byte[this.tutorialStepCount][max2];

        this.tutorialValues = new int[this.tutorialStepCount];

        // Rewinds so the second pass reads the records from the start.
        zs.position = 0;

        for (int i = 0x00; i < this.tutorialStepCount; i++) {
            this.byteBuffer[i] = zs.readByte();

            for (int o = 0; o < this.byteBuffer[i]; o++) {
                this.squares[i][o] = zs.readByte();
            }
            this.tutorialValues[i] = zs.readInt();
        }

    }
    private void initLevel() {
        this.diraBonusX2 = 16748287;
        this.diraBonusY2 = 12039423;
        this.auraCounter = 10801407;
        this.menuY = 0;

        switch (this.dk) {
            case 1:
                mainMenuImg = loadImage("l1a");
                linemapImg = loadImage("l1b");
                menuBoxImg = loadImage("l1d");

                geese
                        = createSprite("l1a1", 0, 0, 1000, 1000, 1);
                plusSprite1 = createSprite("l1u", 0, 0, 1000, 1000, 1);
                bonusSprite2   = createSprite("l1u1", 0, 0, 1000, 1000, 1);
                backSprite  = createSprite("l1m", 0, 0, 1000, 1000, 1);
                starSprite1   = createSprite("l1m1", 0, 0, 1000, 1000, 1);

                plusSprite1.image =  mainMenuImg;
                bonusSprite2.image= linemapImg;
                geese.image=  linemapImg;
                backSprite.image=  mainMenuImg;
                starSprite1.image=  linemapImg;

                geese.restart(true);
                plusSprite1.restart(true);
                bonusSprite2.restart(true);
                backSprite.restart(true);
                starSprite1.restart(true);

                    initParticles();
                break;
            case 2:
                   this.levelVariant = 7;
                this.levelVariantOn = true;
                this.diraBonusX2 = 36000;
                this.diraBonusY2 = 7126229;
                this.auraCounter = 13166310;
                mainMenuImg = loadImage("l2a");
                menuBoxImg = loadImage("l2d");
                linemapImg = loadImage("l2b");

                geese
                        = createSprite("l2l", 0, 0, 1000, 1000, 1);
                bonusSprite2 = createSprite("l2p", 0, 0, 1000, 1000, 1);
                plusSprite1   = createSprite("l2u", 0, 0, 1000, 1000, 1);
                backSprite  = createSprite("l2m", 0, 0, 1000, 1000, 1);

                plusSprite1.image = mainMenuImg;
                geese.image= linemapImg;
                bonusSprite2.image= linemapImg;
                backSprite.image= mainMenuImg;

                geese.restart(true);
                bonusSprite2.restart(true);
                plusSprite1.restart(true);
                backSprite.restart(true);
                break;
            case 3:
                this.diraBonusX2 = 37084;
                this.diraBonusY2 = 53500;
                this.auraCounter = 10088447;

                mainMenuImg = loadImage("l3a");
                linemapImg = loadImage("l3b");
                menuBoxImg = loadImage("l3d");
                plusSprite1 = createSprite("l3u", 0, 0, 1000, 1000, 1);
                bonusSprite2 = createSprite("l3u1", 0, 0, 1000, 1000, 1);
                geese= createSprite("l3b", 0, 0, 1000, 1000, 1);

                plusSprite1.image = mainMenuImg;
                geese.image = mainMenuImg;
                bonusSprite2.image= linemapImg;

                plusSprite1.restart(true);
                geese.restart(true);
                bonusSprite2.restart(true);

                plusSprite1.y = 0x9F;

                // Only level 3 sets foregroundWidth, from the width of its geese sprite.
                this.foregroundWidth = geese.frameWidth;

                backSprite = null;
                break;
            case 4:
                this.diraBonusX2 = 2723050;
                this.diraBonusY2 = 3981055;
                this.auraCounter = 9888511;
                mainMenuImg = loadImage("l4a");
                menuBoxImg = loadImage("l4d");
                linemapImg = loadImage("l4b");
                geese
                        = createSprite("l4f", 0, 0, 1000, 1000, 1);
                bonusSprite2 = createSprite("l4p", 0, 0, 1000, 1000, 1);
                plusSprite1   = createSprite("l4u", 0, 0, 1000, 1000, 1);
                backSprite  = createSprite("l4m", 0, 0, 1000, 1000, 1);

                geese.image= linemapImg;
                bonusSprite2.image= linemapImg;
                plusSprite1.image = mainMenuImg;
                backSprite.image= linemapImg;

                geese.restart(true);
                bonusSprite2.restart(true);
                plusSprite1.restart(true);
                backSprite.restart(true);
                break;
            default:
                break;
        }
        // setColor takes 0xRRGGBB values, so these fields hold colors. The top third fades from
        // diraBonusX2 to diraBonusY2, the middle third from diraBonusY2 to auraCounter, and the
        // bottom third is filled with auraCounter.
        this.drawRowGradient( this.bufferGraphics, 0, this.screenHeight / 3, this.diraBonusX2, this.diraBonusY2);

        this.drawRowGradient(this.bufferGraphics, this.screenHeight / 3, this.screenHeight / 3, this.diraBonusY2, this.auraCounter);

        this.bufferGraphics.setColor(this.auraCounter);
        this.bufferGraphics.fillRect(0, this.screenHeight * 2 / 3, this.screenWidth, this.screenHeight / 3);

        if (this.dk == 2) {
            // The 15-row band starts 72 rows from the bottom and ends where the 57-row fill
            // starts, since 72 - 15 = 57.
            this.drawRowGradient( this.bufferGraphics, this.screenHeight - 72, 15, 1415613, 6071168);
            this.bufferGraphics.setColor(6071168);
            this.bufferGraphics.fillRect(0, this.screenHeight - 57, this.screenWidth, 57);
        }

        // dk must be 1 to 4. Otherwise the switch leaves plusSprite1 and menuBoxImg unset, and
        // they are read here.
        this.groundWidth = plusSprite1.frameWidth;
        this.badgeWidth = menuBoxImg.getWidth();
        this.groundHeight = plusSprite1.frameHeight;
        this.badgeHeight = menuBoxImg.getHeight();

        if (backSprite != null) {
            this.backWidth = backSprite.frameWidth;
            this.backHeight = backSprite.frameHeight;
        } else {
            // Level 3 has no backSprite, so fixed sizes take the place of its width and height.
            this.backWidth = 310;
            this.backHeight = 145;
        }

        this.screenLimit = 512;
        this.animTick2 = 0;

        this.levelReady = true;
    }

    private void stopMusic() {
        // -1 means nothing is playing, so a second call does nothing.
        if (this.actualSound >= 0) {
            this.items[this.actualSound].stop();
            this.actualSound = -1;
        }
    }

    /**
     * Any clip that is playing is stopped first, so at most one plays at a time. With music off,
     * actualSound stays -1.
     */
    private void playMusic(int id) {
        this.stopMusic();
        if (this.musicEnabled) {
            this.items[id].start(-1);
            this.actualSound = id;
        }
    }

    private void startRound() {
        this.effectPlaying = false;
        this.impactPlaying = false;
        this.effectThree = false;
        this.effectFour = false;
        this.hitPause = 0;
        this.firstCuePlaying = false;
        this.secondCuePlaying = false;
        this.thirdCuePlaying = false;
        this.burstA = false;
        this.burstB = false;
        this.burstC = false;
        this.centerBurstA = false;
        this.centerBurstB = false;
        this.centerBurstC = false;
        effectATimer = 0;
        effectBTimer = 0;
        effectCTimer = 0;
        this.timeUp = false;
        this.dropCount = 0;
        this.effectFourteen = false;
        this.effectFifteen = false;
        this.effectLActive = false;
        effectFourteenTicks = 0;
        effectFifteenTicks = 0;
        effectLTimer = 0;
        bonusTimer = 0;
        hitTimer = 0;
        messageTimer = 0;
        maxRow = 0;
        message = "";
        // health is saved before place() and put back only when gameMode is 47 and
        // roundNumber is above 1.
        int sx = this.playerActor.health;
        if (this.screen == 4 || this.screen == 7) {
            // Fighter x positions are fractions of screenWidth in 128ths. On a 176 px screen,
            // 14/128 gives 19 and 48/128 gives 66, and the second fighter sits at 176 - 53 = 123.
            this.playerActor.place(14 * this.screenWidth >> 7, 19, false);
        } else {
            this.playerActor.place(48 * this.screenWidth >> 7, 19, false);
        }
        if (this.gameMode == 47 && this.roundNumber > 1) {
            this.playerActor.health = sx;
        }
        this.opponentActor.place(this.screenWidth - (39 * this.screenWidth >> 7), 19, true);
        for (int i = 0; i < 4; i++) {
            // Bonus sprites take the first fighter's sprite data, but character 6 as the second
            // fighter overrides it. The restart comes after, so the sprite begins with the chosen
            // data.
            this.bonusSprites[i].image = this.playerActor.animator.image;
            this.bonusSprites[i].texture = this.playerActor.animator.texture;
            this.bonusSprites[i].renderer = this.playerActor.animator.renderer;
            if (this.opponentActor.type == 6) {
                this.bonusSprites[i].image = this.opponentActor.animator.image;
                this.bonusSprites[i].texture = this.opponentActor.animator.texture;
                this.bonusSprites[i].renderer = this.opponentActor.animator.renderer;
            }
            this.bonusSprites[i].restart(true);
            this.bonusVisible[i] = false;
            this.bonusShown[i] = false;
        }
        for (int i = 0; i < 4; i++) {
            this.sparkSprites[i].restart(true);
            this.sparkSprites[i].image = this.playerActor.animator.image;
            this.sparkSprites[i].texture = this.playerActor.animator.texture;
            this.sparkSprites[i].renderer = this.playerActor.animator.renderer;
            this.sparkActive[i] = false;
            this.sparkVisible[i] = false;
        }
        // Start with the view centred in the arena, in 1/256 px. For example, groundWidth 352 and
        // screenWidth 176 give (176 >> 1) << 8 = 22528, which is 88 px.
        this.xScroll = ((this.groundWidth - this.screenWidth) >> 1) << 8;
        this.yScroll = this.badgeHeight << 8;
        timeLeft = 0;
        timerTicks = 0;
        this.slowMotionFrames = 0;
        this.roundOver = false;
        this.roundEndTicks = -30;
        roundEndDelay = -60;
        this.countActive = false;
        this.countTicks = 0;
        timeBonus = 0;
        healthBonus = 0;
        all = 0;
        this.flashCounter = 0;
        this.fastTally = false;
        this.tallyWait = 0;
    }

    public final void onPause() {
        clearKeys();
    }

    public final void onResume() {
        clearKeys();
        // The !finished guard makes this switch happen once. After it, resuming again only clears
        // keys.
        if ((screen == 6 || screen == 7)
                && !finished) {
            confirmPressed = false;
            finished = true;
            quitPrompt = false;
            pauseTicks = 0;
        }
    }

    private void updateParticles(CpuFighter fighter) {
        // Once the round is over, nothing spawns and running effects stop advancing, because
        // advanceFrame() is never reached.
        if (roundOver) {
            return;
        }

        // spawned is shared by both kinds of bonus below, so at most one bonus sprite starts per
        // call, in the first free slot that passes its checks.
        boolean spawned = false;
        if (fighter.type == 6) {
            for (int i = 0; i < 4; i++) {
                if (!bonusShown[i]) {
                    // Each free slot gets a 64-in-255 check per call, only for character 6. Action
                    // 2 places the effect behind the fighter, and action 1 places it in front with
                    // the opposite flip.
                    if ((fighter.state == 2) && (random(255) < 64) && (spawned == false)) {
                        bonusSprites[i].image = playerActor.animator.image;
                        bonusSprites[i].texture = playerActor.animator.texture;
                        bonusSprites[i].renderer = playerActor.animator.renderer;
                        if (opponentActor.type == 6) {
                            bonusSprites[i].image = opponentActor.animator.image;
                            bonusSprites[i].texture = opponentActor.animator.texture;
                            bonusSprites[i].renderer = opponentActor.animator.renderer;
                        }

                        spawned = true;
                        bonusShown[i] = true;
                        // Each slot has its own 11 px band below the sprite's y, so slot 2 starts
                        // at y + 22 plus the random part.
                        bonusY[i] = fighter.animator.screenY + random(11) + i * 11;
                        if (fighter.animator.mirrorX) {
                            bonusX[i] = fighter.animator.x + 15;
                            bonusSprites[i].mirrorX = true;
                        } else {
                            bonusX[i] = fighter.animator.x - 15;
                            bonusSprites[i].mirrorX = false;
                        }
                    }
                }
                // if bonus finished
                if ((bonusShown[i]) && (bonusSprites[i].advanceFrame() == false)) {
                    bonusShown[i] = false;
                    bonusSprites[i].restart(true);
                }

                if (!bonusVisible[i]) {
                    if ((fighter.state == 1) && (random(255) < 64) && (spawned == false)) {
                        bonusSprites[i].image = playerActor.animator.image;
                        bonusSprites[i].texture = playerActor.animator.texture;
                        bonusSprites[i].renderer = playerActor.animator.renderer;
                        if (opponentActor.type == 6) {
                            bonusSprites[i].image = opponentActor.animator.image;
                            bonusSprites[i].texture = opponentActor.animator.texture;
                            bonusSprites[i].renderer = opponentActor.animator.renderer;
                        }

                        spawned = true;
                        bonusVisible[i] = true;
                        bonusY[i] = fighter.animator.screenY + random(11) + i * 11;
                        if (fighter.animator.mirrorX) {
                            bonusX[i] = fighter.animator.x - 15;
                            bonusSprites[i].mirrorX = false;
                        } else {
                            bonusX[i] = fighter.animator.x + 15;
                            bonusSprites[i].mirrorX = true;
                        }
                    }
                }
                // if bonus finished
                if (bonusVisible[i] && (bonusSprites[i].advanceFrame() == false)) {
                    bonusVisible[i] = false;
                    bonusSprites[i].restart(true);
                }
            }
        }

        boolean extraSpawned = false;
        for (int i = 0; i < 4; i++)
        {
            // Extra effects start only during actions 43 to 45 and within the first six frames of
            // the move. extraSpawned limits them to one new start per call across both kinds.
            if (!sparkVisible[i] && (fighter.state >= 43) && (fighter.state <= 45) && (random(255) < 64)
                    && (extraSpawned == false) && (fighter.animator.frameIndex < 6)) {
                sparkSprites[i].image = fighter.animator.image;
                sparkSprites[i].texture = fighter.animator.texture;
                sparkSprites[i].renderer = fighter.animator.renderer;
                extraSpawned = true;
                sparkVisible[i] = true;
                // The bands here are 3 px per slot, starting 5 px below the sprite's y.
                extraY[i] = fighter.animator.screenY + 5 + random(3) + i * 3;
                if (fighter.animator.mirrorX) {
                    extraX[i] = fighter.animator.x + 20;
                    sparkSprites[i].mirrorX = true;
                } else {
                    extraX[i] = fighter.animator.x - 20;
                    sparkSprites[i].mirrorX = false;
                }
            }
            if (sparkVisible[i] && !sparkSprites[i].advanceFrame()) {
                sparkVisible[i] = false;
                sparkSprites[i].restart(true);
            }

            if (!sparkActive[i] && (fighter.state >= 43) && (fighter.state <= 45) && (random(255) < 64)
                    && (extraSpawned == false) && (fighter.animator.frameIndex < 6)) {
                sparkSprites[i].image = fighter.animator.image;
                sparkSprites[i].texture = fighter.animator.texture;
                sparkSprites[i].renderer = fighter.animator.renderer;
                extraSpawned = true;
                sparkActive[i] = true;
                extraY[i] = fighter.animator.screenY + 5 + random(3) + i * 3;
                if (fighter.animator.mirrorX) {
                    extraX[i] = fighter.animator.x - 20;
                    sparkSprites[i].mirrorX = false;
                } else {
                    extraX[i] = fighter.animator.x + 20;
                    sparkSprites[i].mirrorX = true;
                }
            }
            if (sparkActive[i] && !sparkSprites[i].advanceFrame()) {
                sparkActive[i] = false;
                sparkSprites[i].restart(true);
            }
        }
    }

    private void updateScene() {
        updateParticles(playerActor);
        updateParticles(opponentActor);
        switch (dk) {
            case 1:
                this.updateIntro();
                if (!this.geese.advanceFrame()) {
                    this.geese.restart(true);
                }
                this.geese.y = 138;
                break;
            case 2:
                // In case 2, levelVariant counts ticks while menuY steps upward. Each step lasts 3 ticks
                // below 3, 2 ticks from 3 to 7, and 3 ticks at 8. There is a 7-tick hold at 9,
                // then menuY steps back down the same way and holds 7 ticks below 1.
                if (levelVariantOn) {
                    levelVariant--;
                    if (levelVariant <= 0) {
                        menuY++;
                        if (menuY < 3) {
                            levelVariant = 3;
                        } else if (menuY < 8) {
                            levelVariant = 2;
                        } else if (menuY < 9) {
                            levelVariant = 3;
                        } else {
                            levelVariant = 7;
                            levelVariantOn = false;
                        }
                    }
                } else {
                    levelVariant--;
                    if (levelVariant <= 0) {
                        menuY--;
                        if (menuY < 1) {
                            levelVariant = 7;
                            levelVariantOn = true;
                        } else if (menuY < 3) {
                            levelVariant = 3;
                        } else if (menuY < 8) {
                            levelVariant = 2;
                        } else if (menuY < 9) {
                            levelVariant = 3;
                        }
                    }
                }
                if (!geese.advanceFrame()) {
                    geese.restart(true);
                }
                if (!bonusSprite2.advanceFrame()) {
                    if (bonusSprite2.frameIndex > 2) {
                        bonusSprite2.restart(false);
                    } else {
                        bonusSprite2.restart(true);
                    }
                }
                break;
            case 3:
                animTick2++;
                if (!geese.advanceFrame()) {
                    geese.restart(true);
                }

                break;
            case 4:
                // animTick2 moves only on even flashCounter values, so it runs at half rate, climbing
                // past 200 and falling back to 0 over and over.
                if ((flashCounter & 1) == 0) {
                    if (levelReady) {
                        animTick2++;
                        if (animTick2 > 200) {
                            levelReady = false;
                        }
                    } else {
                        animTick2--;
                        if (animTick2 <= 0) {
                            levelReady = true;
                        }
                    }
                }
                if (!backSprite.advanceFrame()) {
                    if (backSprite.frameIndex > 1) {
                        backSprite.restart(false);
                    } else {
                        backSprite.restart(true);
                    }
                }
                if (!geese.advanceFrame()) {
                    geese.restart(true);
                }
                if (!bonusSprite2.advanceFrame()) {
                    bonusSprite2.restart(true);
                }
                if (!plusSprite1.advanceFrame()) {
                    plusSprite1.restart(true);
                }

                this.geese.y = 142;
                this.plusSprite1.y = 142;
                break;
        }

        if (screen != 10) {
            // keep both fighters centred on screen by scrolling
            final int offset = (((playerActor.animator.x + 25) + opponentActor.animator.x) - (this.screenWidth)) >> 1;
            int shift = 0;
            // A dead zone of 4 px each way keeps the view still when the pair is nearly centred.
            if (offset > 4) {
                shift = -2;
            } else if (offset < -4) {
                shift = 2;
            }
            if (shift != 0) {
                // The view only follows while it is more than 2 px from either end of its range.
                // Both sprites move by the same shift, so they stay put relative to the arena.
                if (xScroll > 512) {
                    final int maxScale = (this.groundWidth - this.screenWidth - 2) << 8;
                    if (xScroll < maxScale) {
                        xScroll -= shift << 8;
                        playerActor.animator.screenX += shift;
                        playerActor.animator.x += shift;
                        opponentActor.animator.screenX += shift;
                        opponentActor.animator.x += shift;
                    }
                }
            }
        }
    }

    /*
     * when fighters collide with each other - do not let them stay
     * on each other
     */
    public final boolean resolveAttack(CpuFighter fighter) {
        CpuFighter opponent = fighter.opponent;
        AnimatedSprite sprite = fighter.animator;
        AnimatedSprite opponentSprite = opponent.animator;

        // upper limit for the scale value
        final int maxScale = ((this.groundWidth - this.screenWidth) << 8) - 1;
        int distance = (sprite.x - opponentSprite.x);
        if (distance < 0) {
            distance = -distance;
        }

        // only a collidable opponent on the same lane is pushed
        if ((fighter.airborne != opponent.airborne) || (!opponent.visible)) {
        } else if (fighter.movingLeft) {
            // pushBack is how far this fighter moved this tick, so adding it to x undoes the move.
            // It is positive while moving left, which also widens the contact range below to 21 +
            // pushBack.
            int pushBack = (fighter.lastX - sprite.x);
            if (opponent.movingLeft) {
                // When both fighters walk left, the view scrolls left by three quarters of
                // screenLimit instead of letting them overlap. With screenLimit 1024 that is 768
                // units, or 3 px.
                xScroll -= (screenLimit - (screenLimit >> 2));
                // Once the view reaches its left end, both moves are undone only when the leading
                // fighter is at the wall and they are closer than 21 px. Which sprite leads
                // depends on mirrorX.
                if (xScroll <= 0) {
                    xScroll = 0;
                    if (!sprite.mirrorX) {
                        if ((sprite.x <= sprite.minX) && (distance < 21)) {
                            sprite.screenX += pushBack;
                            sprite.x += pushBack;
                            pushBack = opponent.lastX - opponentSprite.x;
                            opponentSprite.screenX += pushBack;
                            opponentSprite.x += pushBack;
                        }
                    } else if ((opponentSprite.x <= sprite.minX) && (distance < 21)) {
                        sprite.screenX += pushBack;
                        sprite.x += pushBack;
                        pushBack = opponent.lastX - opponentSprite.x;
                        opponentSprite.screenX += pushBack;
                        opponentSprite.x += pushBack;
                    }
                } else {
                    // this fighter - check for hitting wall
                    int lastFrame = 0;
                    if (sprite.mirrorX) {
                        lastFrame = sprite.frameCount - 1;
                    }
                    // While the view is still scrolling, a sprite whose frame changed since the last tick and is not its
                    // end frame (0, or frameCount - 1 when flipped) is nudged right by screenLimit
                    // >> 7 to follow the scroll. It is clamped to minX when already at the wall.
                    if ((sprite.frameIndex != fighter.lastFrameIndex) && (sprite.frameIndex != lastFrame)) {
                        if (sprite.x > sprite.minX) {
                            sprite.screenX += (screenLimit >> 7);
                            sprite.x += (screenLimit >> 7);
                        } else {
                            sprite.x = sprite.minX;
                        }
                    }
                    // opponent - check for hitting wall
                    lastFrame = 0;
                    if (opponentSprite.mirrorX) {
                        lastFrame = sprite.frameCount - 1;
                    }
                    if ((opponentSprite.frameIndex != opponent.lastFrameIndex) && (opponentSprite.frameIndex != lastFrame)) {
                        if (opponentSprite.x > sprite.minX) {
                            opponentSprite.screenX += (screenLimit >> 7);
                            opponentSprite.x += (screenLimit >> 7);
                        } else {
                            opponentSprite.x = sprite.minX;
                        }
                    }
                }
                return true;
            }
            // This fighter walked into the opponent from the opponent's right side. If the
            // opponent walks back toward it, both moves are undone and neither advances.
            if ((distance < (21 + pushBack)) && (sprite.x > opponentSprite.x)) {
                if (opponent.movingRight) {
                    sprite.screenX += pushBack;
                    sprite.x += pushBack;
                    pushBack = opponent.lastX - opponentSprite.x;
                    opponentSprite.screenX += pushBack;
                    opponentSprite.x += pushBack;
                } else {
                    // With the opponent within 30 px of the left edge, the view tries to scroll by
                    // five quarters of screenLimit, and only this fighter's move is undone. If the
                    // scroll runs out, xScroll is clamped to 0 and the opponent is shoved instead.
                    if (opponentSprite.x <= 30) {
                        xScroll -= (screenLimit + (screenLimit >> 2));
                        if (xScroll > 0) {
                            sprite.screenX += pushBack;
                            sprite.x += pushBack;
                            return true;
                        }
                        xScroll = 0;
                    }
                    // The opponent is shoved 4 px. If that puts it past minX, pushBack is
                    // recomputed from the opponent's lastX, so adding it cancels both the shove
                    // and the opponent's own move.
                    opponentSprite.screenX -= 4;
                    opponentSprite.x -= 4;
                    if (opponentSprite.x < sprite.minX) {
                        sprite.screenX += pushBack;
                        sprite.x += pushBack;
                        pushBack = opponent.lastX - opponentSprite.x;
                        opponentSprite.screenX += pushBack;
                        opponentSprite.x += pushBack;
                    }
                }
                return true;
            }
        } else if (fighter.movingRight) {
            // This mirrors the movingLeft branch: xScroll grows toward maxScale, and the right wall
            // is screenWidth - 25 - marginX.
            int pushBack = (fighter.lastX - sprite.x);
            if (opponent.movingRight) {
                xScroll += (screenLimit - (screenLimit >> 2));
                if (xScroll > maxScale) {
                    xScroll = maxScale;
                    if (!sprite.mirrorX) {
                        if (opponentSprite.x >= ((this.screenWidth - 25) - sprite.marginX) && (distance < 21)) {
                            sprite.screenX += pushBack;
                            sprite.x += pushBack;
                            pushBack = opponent.lastX - opponentSprite.x;
                            opponentSprite.screenX += pushBack;
                            opponentSprite.x += pushBack;
                        }
                    } else if (sprite.x >= ((this.screenWidth - 25) - sprite.marginX) && (distance < 21)) {
                        sprite.screenX += pushBack;
                        sprite.x += pushBack;
                        pushBack = opponent.lastX - opponentSprite.x;
                        opponentSprite.screenX += pushBack;
                        opponentSprite.x += pushBack;
                    }
                } else {
                    // this fighter - check for hitting wall
                    int lastFrame = 0;
                    if (!sprite.mirrorX) {
                        lastFrame = sprite.frameCount - 1;
                    }
                    if ((sprite.frameIndex != fighter.lastFrameIndex) && (sprite.frameIndex != lastFrame)) {
                        int rightLimit = this.screenWidth - sprite.width - sprite.marginX;
                        if (sprite.x < rightLimit) {
                            sprite.screenX -= (screenLimit >> 7);
                            sprite.x -= (screenLimit >> 7);
                        } else {
                            sprite.x = rightLimit;
                        }
                    }
                    // opponent - check for hitting wall
                    lastFrame = 0;
                    if (!opponentSprite.mirrorX) {
                        lastFrame = sprite.frameCount - 1;
                    }
                    if ((opponentSprite.frameIndex != opponent.lastFrameIndex) && (opponentSprite.frameIndex != lastFrame)) {
                        int opponentRightLimit = this.screenWidth - opponentSprite.width - sprite.marginX;
                        if (opponentSprite.x < opponentRightLimit) {
                            opponentSprite.screenX -= (screenLimit >> 7);
                            opponentSprite.x -= (screenLimit >> 7);
                        } else {
                            opponentSprite.x = opponentRightLimit;
                        }
                    }
                }
                return true;
            }
            if ((distance < (21 + pushBack)) && (sprite.x < opponentSprite.x)) {
                if (opponent.movingLeft) {
                    sprite.screenX += pushBack;
                    sprite.x += pushBack;
                    pushBack = opponent.lastX - opponentSprite.x;
                    opponentSprite.screenX += pushBack;
                    opponentSprite.x += pushBack;
                } else {
                    if (((this.screenWidth) - opponentSprite.x - 25) <= 30) {
                        xScroll += (screenLimit + (screenLimit >> 2));
                        if (xScroll <= maxScale) {
                            sprite.screenX += pushBack;
                            sprite.x += pushBack;
                            return true;
                        }
                        xScroll = maxScale;
                    }
                    opponentSprite.screenX += 4;
                    opponentSprite.x += 4;
                    if (opponentSprite.x > this.screenWidth - 25 - sprite.marginX) {
                        sprite.screenX += pushBack;
                        sprite.x += pushBack;
                        pushBack = opponent.lastX - opponentSprite.x;
                        opponentSprite.screenX += pushBack;
                        opponentSprite.x += pushBack;
                    }
                }
                return true;
            }
        }
        // Past the collision cases, a fighter near an edge, or on its own side of centre, drags
        // the view. The moving fighter shifts by screenLimit >> 9 and the opponent by screenLimit
        // >> 8, so the opponent moves twice as far. Nothing shifts on the tick the scale gets
        // clamped.
        if (sprite.x < 7) {
            if (fighter.movingLeft && (xScroll > 0) && (opponentSprite.x < (this.screenWidth - 25 - 5))) {
                xScroll -= (screenLimit - (screenLimit >> 2));
                if (xScroll <= 0) {
                    xScroll = 0;
                } else {
                    opponentSprite.screenX += (screenLimit >> 8);
                    opponentSprite.x += (screenLimit >> 8);
                }
            }
        } else if (sprite.x < ((this.screenWidth - 25) >> 1) && (sprite.x < opponentSprite.x)) {
            if (fighter.movingLeft) {
                if ((xScroll > 0) && (opponentSprite.x < (this.screenWidth - 25 - 3))) {
                    xScroll -= (screenLimit - (screenLimit >> 2));
                    if (xScroll <= 0) {
                        xScroll = 0;
                    } else {
                        sprite.screenX += (screenLimit >> 9);
                        sprite.x += (screenLimit >> 9);
                        opponentSprite.screenX += (screenLimit >> 8);
                        opponentSprite.x += (screenLimit >> 8);
                    }
                }
            } else if (fighter.movingRight) {
                xScroll += (screenLimit - (screenLimit >> 2));
                if (xScroll >= maxScale) {
                    xScroll = maxScale;
                } else {
                    sprite.screenX -= (screenLimit >> 9);
                    sprite.x -= (screenLimit >> 9);
                    opponentSprite.screenX -= (screenLimit >> 8);
                    opponentSprite.x -= (screenLimit >> 8);
                }
            }
        }

        if (sprite.x > (this.screenWidth - 25 - 5)) {
            if (fighter.movingRight && (xScroll < maxScale) && (opponentSprite.x > 5)) {
                xScroll += (screenLimit - (screenLimit >> 2));
                if (xScroll > maxScale) {
                    xScroll = maxScale;
                } else {
                    opponentSprite.screenX -= (screenLimit >> 8);
                    opponentSprite.x -= (screenLimit >> 8);
                }
            }
        } else if (sprite.x > ((this.screenWidth + 25) >> 1) && (sprite.x > opponentSprite.x)) {
            if (fighter.movingLeft) {
                xScroll -= (screenLimit - (screenLimit >> 2));
                if (xScroll < 0) {
                    xScroll = 0;
                } else {
                    sprite.screenX += (screenLimit >> 9);
                    sprite.x += (screenLimit >> 9);
                    opponentSprite.screenX += (screenLimit >> 8);
                    opponentSprite.x += (screenLimit >> 8);
                }
            } else if (fighter.movingRight && (xScroll < maxScale) && (opponentSprite.x > 5)) {
                xScroll += (screenLimit - (screenLimit >> 2));
                if (xScroll > maxScale) {
                    xScroll = maxScale;
                } else {
                    sprite.screenX -= (screenLimit >> 9);
                    sprite.x -= (screenLimit >> 9);
                    opponentSprite.screenX -= (screenLimit >> 8);
                    opponentSprite.x -= (screenLimit >> 8);
                }
            }
        }
        // false means no collision was resolved, though the view may still have been scrolled
        // above.
        return false;
    }

    // loads one resource every few ticks; returns true once the last one is loaded
    private boolean loadNextResource() {
        // Each call with flashCounter above 5 loads one item and resets flashCounter, which spreads
        // loading over several calls. menuIndex is not reset here, so true comes back once, on the
        // call that loads step 8. Later calls match no case and return false.
        boolean flag = false;

        if (flashCounter > 5) {
            flashCounter = 0;
            switch (menuIndex) {
                case 0:
                    facesImage = loadImage("faces");
                    faceWidth = facesImage.getWidth();
                    // The faces image holds 16 rows stacked vertically, so one bar is a sixteenth
                    // of its height; a 320 px image gives 20.
                    faceHeight = facesImage.getHeight() / 16;
                    break;
                case 1:
                    barChargedImage = loadBitmap("faces", "fRed");
                    break;
                case 2:
                    shadowImage = loadFileImage("shadow");
                    break;
                case 3:
                    // items must have room for at least five entries, for steps 3 to 7.
                    items[0] = loadMusic("mMenu");
                    break;
                case 4:
                    items[1] = loadMusic("mL1");
                    break;
                case 5:
                    items[2] = loadMusic("mL2");
                    break;
                case 6:
                    items[3] = loadMusic("mL3");
                    break;
                case 7:
                    items[4] = loadMusic("mL4");
                    break;
                case 8:
                    this.cursorA = loadAnimation("klatki");
                    this.abFrames = createBitmap(60, 60, true, "ab");
                    this.backgroundImage = createEmptyImage(screenWidth, screenHeight, "back");
                    // bufferGraphics draws into backgroundImage, so it must be taken after that
                    // image is created in the same step.
                    this.bufferGraphics = backgroundImage.getGraphics();
                    flag = true;
                    break;
            }

            menuIndex++;
        }
        return flag;
    }

	/**
	 * Per-tick update. flashCounter stops while paused, so the screen timers do not advance.
	 */
	public final void update() {
		frameCount++;

		if (!finished) {
			flashCounter++;
		}

		if (screen == 11) {
			if (keyLeft) {
				keyLeft = false;
				language--;
			}

			if (keyRight) {
				keyRight = false;
				language++;
			}

			if (language > 1) language = 0;
			if (language < 0) language = 1;

			if (confirmPressed || firePressed) {
				writeSetting(0, language);

				loadFont(false);

				// selectedIndex -1 means first setup, which goes on to screen 12; otherwise the
				// choice returns to the options screen.
				if (selectedIndex == -1) {
					setScreen(12);
				} else {
					setScreen(16);
				}
			} else if (cancelPressed && selectedIndex != -1) {
				language = selectedIndex;

				loadFont(false);

				setScreen(16);
			}
		} else if (screen == 26) {
			// name entry: left/right picks the slot, up/fire and down cycle its letter
			if (keyLeft) {
				keyLeft = false;
				menuIndex--;

				if (menuIndex < 0) menuIndex = 5;
			}

			if (keyRight) {
				keyRight = false;
				menuIndex++;

				if (menuIndex > 5) menuIndex = 0;
			}

			char letter = playerName.charAt(menuIndex);

			// Letters run from A to Z. Every slot except the first may also be a space, which sits
			// between Z and A in the cycle.
			if (keyUp || firePressed) {
				keyUp = false;
				firePressed = false;

				if (letter == 32) {
					letter = 65;
				} else if (++letter > 90) {
					if (menuIndex == 0) {
						letter = 65;
					} else {
						letter = 32;
					}
				}
			}

			if (keyDown) {
				keyDown = false;

				if (letter == 32) {
					letter = 90;
				} else if (--letter < 65) {
					if (menuIndex == 0) {
						letter = 90;
					} else {
						letter = 32;
					}
				}
			}

			playerName.setCharAt(menuIndex, letter);

			if (confirmPressed) {
				highScoreRank = addHighScore(all, new String(playerName), nameSlot);

				saveState();

				setScreen(18);
			}
		} else if (screen == 29) {
			geese.advanceFrame();

			// The splash lasts 150 ticks before the save is read or seeded.
			if (flashCounter > 150) {
				stageScores = new int[6];

				playerName = new StringBuffer("A     ");

				// Record 1 reads 0 only before the first run, and it is set to 1 at once.
				if (readSetting(1) == 0) {
					// first run: default settings and high-score table
					writeSetting(1, 1);

					tutorialPending = true;
					easyControls = true;

					roundProgress = 0;
					unlockedFighters = 4;
					categoryIndex = 86;
					ladderProgress = 0;
					savedFighter = 0;
					roundTime = 60;

					// For each seeded name, table 1 gets twice the score of table 0.
					addHighScore(60000, readText(30), 0);
					addHighScore(120000, readText(30), 1);
					addHighScore(55000, readText(29), 0);
					addHighScore(110000, readText(29), 1);
					addHighScore(50000, readText(28), 0);
					addHighScore(100000, readText(28), 1);
					addHighScore(45000, readText(27), 0);
					addHighScore(90000, readText(27), 1);
					addHighScore(40000, readText(26), 0);
					addHighScore(80000, readText(26), 1);
					addHighScore(30000, readText(25), 0);
					addHighScore(60000, readText(25), 1);
					addHighScore(20000, readText(24), 0);
					addHighScore(40000, readText(24), 1);

					addHighScore(10000, "ROBIN", 0);
					addHighScore(20000, "ROBIN", 1);

					addHighScore(5000, "CASEY", 0);
					addHighScore(10000, "CASEY", 1);
					addHighScore(1000, "DANA", 0);
					addHighScore(2000, "DANA", 1);

					for (int i = 0; i < 6; ++i) {
						stageScores[i] = 0;
					}

					saveState();

					if (!useExtendedMenu) {
						setScreen(12);
					} else {
						setScreen(11);
					}
				} else {
					// Record layout: 1 first-run flag, 2 difficulty, 3 unlocked fighters, 4 ladder
					// progress, 5 saved fighter, 6-11 stage scores, 12 saved level, 13-18 name
					// characters, 19-24 ladder, 25 round time, 26 easy controls, 27 tutorial
					// pending.
					roundProgress = readSetting(2);
					unlockedFighters = readSetting(3);
					ladderProgress = readSetting(4);
					savedFighter = readSetting(5);

					for (int i = 0; i < 6; ++i) {
						stageScores[i] = readSetting(i + 6);
					}

					categoryIndex = readSetting(12);

					for (int i = 0; i < 6; ++i) {
						playerName.setCharAt(i, (char) readSetting(i + 13));
					}

					for (int i = 0; i < 6; ++i) {
						ladder[i] = readSetting(i + 19);
					}

					roundTime = readSetting(25);

					if (readSetting(26) == 0) {
						easyControls = false;
					} else {
						easyControls = true;
					}

					if (readSetting(27) == 0) {
						tutorialPending = false;
					} else {
						tutorialPending = true;
					}

					setScreen(12);
				}
			}
		} else if (screen == 23) {
			// menuAnimTime 0 means resources are not loaded yet; loading is retried every tick
			// until it succeeds.
			if (menuAnimTime == 0) {
				if (loadNextResource()) {
					++menuAnimTime;

					anyKeyHeld = false;

					playMusic(0);
				}
			} else if (firePressed) {
				setScreen(13);
			}
		} else if (screen == 22) {
			if (secondaryIndex == 0) {
				canAdvance = false;

				if (confirmPressed || firePressed) {
					clearKeys();

					textPage = 0;
					secondaryIndex = 1;

					// Each help section starts at its own page: 0, 3 or 7.
					if (menuIndex == 0) {
						menuIndex = 0;
					} else if (menuIndex == 1) {
						menuIndex = 3;
					} else if (menuIndex == 2) {
						menuIndex = 7;
					}
				}

				if (keyUp) {
					keyUp = false;
					menuIndex--;

					if (menuIndex < 0) menuIndex = 2;
				}

				if (keyDown) {
					keyDown = false;
					menuIndex++;

					if (menuIndex > 2) menuIndex = 0;
				}
			} else if (menuIndex < 7 && canAdvance && (confirmPressed || firePressed || keyDown)) {
				canAdvance = false;

				clearKeys();

				textPage = 0;
				menuIndex++;

				// Pages 0-2 and pages 3-6 each loop within their section. Page 7 stands alone and
				// never advances.
				if (menuIndex < 4) {
					if (menuIndex == 3) {
						menuIndex = 0;
					}
				} else if (menuIndex < 8) {
					if (menuIndex == 7) {
						menuIndex = 3;
					}
				}
			}

			if (cancelPressed) {
				clearKeys();

				if (secondaryIndex == 0) {
					setScreen(13);
				} else {
					secondaryIndex = 0;
					menuIndex = 0;
				}
			}
		} else if (screen == 18) {
			if (flashCounter > 100 || confirmPressed || firePressed || keyLeft || keyRight || keyUp || keyDown) {
				clearKeys();

				flashCounter = 0;

				++menuIndex;

				// The display switches between the two high-score tables every 100 ticks or on any
				// key.
				menuIndex &= 1;
			}

			if (cancelPressed) {
				setScreen(13);
			}
		} else if (screen == 17) {
			if (dialogMode == 0) {
				if (keyDown) {
					keyDown = false;

					// Down moves toward stage 1 and up toward the furthest stage reached. The
					// cursor stays within 1..ladderProgress and indexes ladder starting from 1.
					--ladderCursor;

					if (ladderCursor < 1) ladderCursor = 1;
				}

				if (keyUp) {
					keyUp = false;

					++ladderCursor;

					if (ladderCursor > ladderProgress) ladderCursor = ladderProgress;
				}

				if (confirmPressed || firePressed) {
					opponentFighter = ladder[ladderCursor - 1];

					setScreen(15);
					return;
				}
			}

			if (cancelPressed) {
				if (dialogMode < 4) {
					setScreen(13);
				}
			}
		} else if (screen == 16) {
			if (keyDown) {
				keyDown = false;

				++menuIndex;

				int optionCount = 3;

				if (useExtendedMenu) {
					optionCount = 4;
				}

				if (menuIndex >= optionCount) menuIndex = 0;

				// Setting menuAnimTime to flashCounter plus half the screen width restarts the
				// slide animation.
				menuAnimTime = flashCounter + (screenWidth >> 1);
			}

			if (keyUp) {
				keyUp = false;

				--menuIndex;

				int lastOption = 2;

				if (useExtendedMenu) {
					lastOption = 3;
				}

				if (menuIndex < 0) menuIndex = lastOption;

				menuAnimTime = flashCounter + (screenWidth >> 1);
			}

			if (confirmPressed || firePressed) {
				confirmPressed = false;
				firePressed = false;

				switch (menuIndex) {
				case 0:
					if (!musicEnabled) {
						musicEnabled = true;

						playMusic(0);
					} else {
						stopMusic();

						musicEnabled = false;
					}
					break;
				case 1:
					// Round time cycles through 30, 60 and 90.
					if (roundTime == 30) {
						roundTime = 60;
					} else if (roundTime == 60) {
						roundTime = 90;
					} else if (roundTime == 90) {
						roundTime = 30;
					}
					break;
				case 2:
					if (!easyControls) {
						easyControls = true;
					} else {
						easyControls = false;
					}
					break;
				case 3:
					if (useExtendedMenu) {
						selectedIndex = language;

						setScreen(11);
					}

					return;
				default:
					break;
				}
			}

			if (cancelPressed) {
				saveState();

				setScreen(13);
			}
		} else if (screen == 15) {
			if (flashCounter > 50) {
				setScreen(4);
			}
		} else if (screen == 14) {
			if (dialogMode == 0) {
				int previousIndex = menuIndex;

				if (keyLeft) {
					keyLeft = false;
					--menuIndex;
				}

				if (keyRight) {
					keyRight = false;

					++menuIndex;
				}

				if (keyUp) {
					keyUp = false;

					// The grid has two rows of four. Up and down jump by 4 and left and right
					// step by 1, all wrapping within cells 0-7.
					menuIndex -= 4;

					if (menuIndex < 0) menuIndex += 8;
				}

				if (keyDown) {
					keyDown = false;

					menuIndex += 4;

					if (menuIndex > 7) menuIndex -= 8;
				}

				if (menuIndex > 7) menuIndex = 0;
				if (menuIndex < 0) menuIndex = 7;

				if (previousIndex != menuIndex) {
					if (menuIndex >= unlockedFighters && menuIndex != 7) {
						if (menuIndex < unlockedFighters || menuIndex == 7 || previousIndex < unlockedFighters || previousIndex == 7) {
							menuAnimTime = flashCounter + (screenWidth >> 1);
						}
					} else {
						menuAnimTime -= 200;
					}

					// No preview fighter is built for a locked cell or for cell 7.
					playerActor = null;

					if (menuIndex < unlockedFighters) {
						playerActor = new CpuFighter((short) menuIndex, this, screenWidth * 12 >> 7, 16, false, 0);
					}
				}

				if (confirmPressed || firePressed) {
					confirmPressed = false;
					firePressed = false;

					// Cell 7 takes the fighter currently rolled into secondaryIndex; locked cells
					// cannot be confirmed.
					if (menuIndex < unlockedFighters || menuIndex == 7) {
						if (menuIndex == 7) {
							playerFighter = secondaryIndex;
						} else {
							playerFighter = menuIndex;
						}

						switch (gameMode) {
						case 46: {
							// build the opponent ladder, avoiding the player's fighter and repeats
							int count = 3;

							// Slots 3 to 5 default to fighters 4, 5 and 6; slots 0 to count-1 are
							// drawn below from fighters 0 to 3.
							ladder[3] = 4;
							ladder[4] = 5;
							ladder[5] = 6;

							// A player on fighter 4, 5 or 6 gets a fourth regular opponent in slot
							// 3. Slots 4 and 5 then hold the two of 4, 5 and 6 the player is not:
							// player 5 gives 4 and 6, player 6 gives 4 and 5.
							if (playerFighter > 3) {
								count = 4;

								if (playerFighter == 5) {
									ladder[4] = 4;
								} else if (playerFighter == 6) {
									ladder[4] = 4;
									ladder[5] = 5;
								}
							}

							// Kept so that the new ladder does not open with the same opponent as
							// the last one.
							int previousFirst = ladder[0];

							for (int slot = 0; slot < count; ++slot) {
								int pick = random(255) & 3;

								if (slot == 0 && previousFirst == pick) {
									++pick;
									pick &= 3;
								}

								// Each pass pushes the pick forward, modulo 4, past earlier slots
								// and past the player's fighter. The count*8 passes put a fixed
								// bound on the loop.
								for (int pass = 0; pass < count * 8; ++pass) {
									for (int earlier = 0; earlier < slot; ++earlier) {
										if (pick == ladder[earlier]) {
											++pick;
										}

										int wrapped;

										if ((wrapped = pick & 3) == playerFighter) {
											++wrapped;
										}

										pick = wrapped & 3;
									}

									if (pick == playerFighter) {
										++pick;
									}

									pick &= 3;
								}

								ladder[slot] = pick;
							}

							if (tutorialPending) {
								tutorialPending = false;

								saveState();

								nextScreen = 17;

								// Setting screen directly keeps nextScreen as the destination,
								// which is reached when the tutorial is closed.
								screen = 25;

								mainMenuImg = loadBitmap("karma", "karmaB");

								flashCounter = 0;
								return;
							}

							setScreen(17);
							return;
						}
						case 47:
							opponentFighter = random(4);

							if (playerFighter == opponentFighter) {
								++opponentFighter;

								if (opponentFighter >= 4) opponentFighter = 0;
							}

							if (tutorialPending) {
								tutorialPending = false;

								saveState();

								nextScreen = 15;

								screen = 25;

								mainMenuImg = loadBitmap("karma", "karmaB");

								flashCounter = 0;
								return;
							}

							setScreen(15);
							return;
						default:
							return;
						}
					}
				}
			}

			if (playerActor != null) {
				playerActor.updateFrame();
			}

			if (cancelPressed) {
				setScreen(13);
				return;
			}

			// On cell 7 the displayed fighter is re-rolled every other tick and never repeats
			// twice in a row.
			if ((flashCounter & 1) == 0 && menuIndex == 7) {
				int randomFighter;

				if ((randomFighter = random(unlockedFighters)) == secondaryIndex) {
					++randomFighter;

					if (randomFighter >= unlockedFighters) {
						randomFighter = 0;
					}
				}

				secondaryIndex = randomFighter;
			}
		} else if (screen == 25) {
			if (flashCounter > 4) {
				setScreen(8);
			}
		} else if (screen == 24) {
			if (flashCounter > 4) {
				gameMode = 46;

				// roundProgress 0 starts a fresh ladder; otherwise the continue/restart screen is
				// shown.
				if (roundProgress == 0) {
					categoryIndex = 86;
					ladderProgress = 1;

					for (int i = 0; i < 6; ++i) {
						stageScores[i] = 0;
					}

					saveState();

					if (unlockedFighters == 4) {
						dialogMode = 1;
					} else {
						dialogMode = 2;
					}

					setScreen(14);
				} else {
					setScreen(19);
				}
			}
		} else if (screen == 13) {
			if (keyDown) {
				keyDown = false;

				++menuIndex;

				if (menuIndex >= 8) menuIndex = 0;

				menuAnimTime = flashCounter + (screenWidth >> 1);
			}

			if (keyUp) {
				keyUp = false;

				--menuIndex;

				if (menuIndex < 0) menuIndex = 7;

				menuAnimTime = flashCounter + (screenWidth >> 1);
			}

			if (confirmPressed || firePressed) {
				switch (menuIndex) {
				case 0: {
					gameMode = 45;

					int pick = random(unlockedFighters);

					// Quick match picks a player fighter different from the last one and an
					// opponent different from the player, both among the unlocked fighters.
					if (playerFighter != pick) {
						playerFighter = pick;
					} else {
						playerFighter = pick + 1;
					}

					if (playerFighter >= unlockedFighters) playerFighter = 0;

					opponentFighter = random(unlockedFighters);

					if (playerFighter == opponentFighter) {
						++opponentFighter;

						if (opponentFighter >= unlockedFighters) opponentFighter = 0;
					}

					if (tutorialPending) {
						tutorialPending = false;

						saveState();

						nextScreen = 15;

						screen = 25;

						mainMenuImg = loadBitmap("karma", "karmaB");

						flashCounter = 0;
						return;
					}

					setScreen(15);
					return;
				}
				case 1:
					screen = 24;

					mainMenuImg = loadBitmap("karma", "karmaB");

					flashCounter = 0;
					return;
				case 2:
					gameMode = 47;

					if (specialSelectPending) {
						dialogMode = 3;

						specialSelectPending = false;
					} else {
						dialogMode = 0;
					}

					setScreen(14);
					return;
				case 3:
					nextScreen = 13;

					playerFighter = random(4);

					screen = 25;

					mainMenuImg = loadBitmap("karma", "karmaB");

					flashCounter = 0;
					return;
				case 4:
					highScoreRank = -1;

					setScreen(18);
					return;
				case 5:
					setScreen(22);
					return;
				case 6:
					setScreen(16);
					return;
				case 7:
					saveState();

					stopMusic();

					quit();
					return;
				default:
					break;
				}
			}

			if (cancelPressed) {
				saveState();

				stopMusic();

				quit();
			}
		} else if (screen == 19) {
			// menuIndex 3 is the restart confirmation. Confirm wipes progress and sets unlocked
			// fighters back to 4; cancel returns to the choices.
			if (menuIndex == 3) {
				if (confirmPressed) {
					categoryIndex = 86;
					roundProgress = 0;
					unlockedFighters = 4;
					ladderProgress = 1;
					gameMode = 46;

					for (int i = 0; i < 6; ++i) {
						stageScores[i] = 0;
					}

					saveState();

					dialogMode = 1;

					setScreen(14);
				} else if (cancelPressed) {
					cancelPressed = false;

					menuIndex = 0;
				}
			} else {
				if (keyDown) {
					keyDown = false;

					++menuIndex;

					if (menuIndex >= 2) menuIndex = 0;

					menuAnimTime = flashCounter + (screenWidth >> 1);
				}

				if (keyUp) {
					keyUp = false;

					--menuIndex;

					if (menuIndex < 0) menuIndex = 1;

					menuAnimTime = flashCounter + (screenWidth >> 1);
				}

				if (confirmPressed || firePressed) {
					clearKeys();

					switch (menuIndex) {
					case 0:
						playerFighter = savedFighter;

						setScreen(17);
						return;
					case 1:
						menuIndex = 3;

						return;
					default:
						break;
					}
				}

				if (cancelPressed) {
					setScreen(13);
				}
			}
		} else if (screen == 12) {
			if (confirmPressed || firePressed) {
				setScreen(23);
			} else if (cancelPressed) {
				// Cancel here moves on with music turned off.
				musicEnabled = false;

				setScreen(23);
			}
		} else if (screen == 8) {
			// After one tick the tutorial opens on screen 10, paused, with step 0 already marked
			// complete.
			if (flashCounter >= 1) {
				flashCounter = 0;

				screen = 10;

				playerActor.recovering = false;

				finished = true;
				quitPrompt = false;

				pauseTicks = 0;

				stepComplete = true;

				stepTimer = 0;
			}
		} else if (screen == 6 || screen == 27) {
			if (!finished) {
				updateScene();

				if (confirmPressed) {
					confirmPressed = false;

					finished = true;
					quitPrompt = false;

					pauseTicks = 0;
				}

				if (cancelPressed) {
					cancelPressed = false;

					finished = true;
					quitPrompt = true;

					pauseTicks = 0;
				}

				// During the intro the clock refills toward roundTime in 15 ticks for each of 30,
				// 60 and 90.
				if (roundTime == 30) {
					timeLeft += 2;
				}

				if (roundTime == 60) {
					timeLeft += 4;
				}

				if (roundTime == 90) {
					timeLeft += 6;
				}

				if (timeLeft > roundTime) {
					timeLeft = roundTime;
				}

				// After the first survival round the player keeps their health and regains only 2
				// per tick over the first 16 ticks, at most 32. Otherwise both fighters refill by
				// 24 per tick up to the 256 cap.
				if (gameMode == 47 && roundNumber != 1) {
					if (flashCounter < 16) {
						playerActor.health += 2;
					}
				} else {
					playerActor.health += 24;
				}

				if (playerActor.health > 256) {
					playerActor.health = 256;
				}

				opponentActor.health += 24;

				if (opponentActor.health > 256) {
					opponentActor.health = 256;
				}

				playerActor.handleInput(0, 0, false, false, false, false);
				opponentActor.handleInput(0, 0, false, false, false, false);

				int introLength = 112;

				// Fire between ticks 11 and 79 skips the intro ahead to tick 80, except in
				// survival.
				if (firePressed) {
					firePressed = false;

					if (flashCounter > 10) {
						if (flashCounter < 80) {
							if (gameMode != 47) {
								flashCounter = 80;
							}
						}
					}
				}

				// Screen 27, between survival rounds, uses a 60-tick intro instead of 112.
				if (screen == 27) {
					introLength = 60;
				}

				if (flashCounter > introLength) {
					flashCounter = 0;

					screen = 7;

					playerActor.recovering = false;
					opponentActor.recovering = false;
				}
			} else {
				// While paused, confirm resumes, or leaves for the main menu if the quit prompt is
				// up. Cancel raises the quit prompt, or dismisses it if it is already up.
				pauseTicks++;

				if (confirmPressed) {
					confirmPressed = false;

					if (quitPrompt) {
						setScreen(13);
						return;
					}

					finished = false;
				}

				if (cancelPressed) {
					cancelPressed = false;

					if (quitPrompt) {
						finished = false;
						return;
					}

					quitPrompt = true;

					pauseTicks = 0;
				}
			}
		} else if (screen == 7) {
			if (!finished) {
				// While freezeFrames is positive the whole tick is skipped, including pause keys.
				if (freezeFrames > 0) return;

				if (confirmPressed) {
					confirmPressed = false;

					finished = true;
					quitPrompt = false;

					pauseTicks = 0;
				}

				if (cancelPressed) {
					cancelPressed = false;

					finished = true;
					quitPrompt = true;

					pauseTicks = 0;
				}

				if (!roundOver) {
					timerTicks++;

					// One clock second passes every 23 ticks. Reaching 0 ends the round on time
					// and freezes both fighters.
					if (timerTicks > 22) {
						timerTicks = 0;

						timeLeft--;

						if (timeLeft <= 0) {
							timeLeft = 0;

							timeUp = true;

							dropCount = 0;

							onEvent(1, null, 0, 0);

							playerActor.recovering = true;
							opponentActor.recovering = true;
						}
					}
				} else {
					if (timeUp) {
						dropCount++;
					}

					timerTicks++;
					roundEndTicks++;

					// Fire between ticks 43 and 83 of the round end jumps straight to tick 84 and
					// drops any slow motion.
					if (roundEndTicks > 42 && roundEndTicks < 84 && firePressed) {
						firePressed = false;

						roundEndTicks = 84;

						slowMotionFrames = 0;

						roundEndDelay = 0;
					}

					// The result is processed only once slow motion is over and three more ticks
					// have passed.
					if (slowMotionFrames <= 0) {
						roundEndDelay++;

						if (roundEndDelay > 2) {
							// Round lost. Outside survival (mode 47) a match is best of three: the
							// opponent's second win ends it, otherwise the next round starts. In
							// survival the run ends, and a loss in round 1 returns to the main
							// menu instead of screen 28.
							if (!player1Won) {
								if (gameMode != 47) {
									if (playerActor.opponent.wins == 2) {
										stopMusic();

										setScreen(21);
										return;
									}

									roundNumber++;

									startRound();

									screen = 6;
									return;
								}

								all = playerActor.score;

								if (roundNumber == 1) {
									setScreen(13);
									return;
								}

								stopMusic();
								setScreen(28);
								return;
							}

							// Round won. Remaining time is converted first, then remaining health
							// (outside survival), then the game waits 36 ticks or for a key. Any
							// key during this switches both tallies to their fast rate.
							if (timeLeft > 0) {
								// convert the remaining time into score
								if (!fastTally) {
									timeLeft--;

									timeBonus++;

									if (roundTime == 30) {
										playerActor.score += 20;
									}

									if (roundTime == 60) {
										playerActor.score += 10;
									}

									if (roundTime == 90) {
										playerActor.score += 6;
									}

									// In survival, remaining time also restores health: two points
									// per second at 30, one at 60, and one on three ticks of every
									// four at 90.
									if (gameMode == 47) {
										if (roundTime == 30) {
											playerActor.health += 2;
										}

										if (roundTime == 60) {
											playerActor.health++;
										}

										if (roundTime == 90 && (flashCounter & 3) < 3) {
											playerActor.health++;
										}
									}
								} else {
									// The fast tally takes 32 seconds per tick at the same
									// per-second rate as the slow path, and any overshoot is
									// refunded below. Example at roundTime 60 with 10 s left:
									// score +320, timeLeft becomes -22, then -22*10 is added, for
									// a net +100, the same as ten slow ticks.
									timeLeft -= 32;

									timeBonus += 32;

									if (roundTime == 30) {
										playerActor.score += 640;
									}

									if (roundTime == 60) {
										playerActor.score += 320;
									}

									if (roundTime == 90) {
										playerActor.score += 213;
									}

									if (gameMode == 47) {
										if (roundTime == 30) {
											playerActor.health += 64;
										}

										if (roundTime == 60) {
											playerActor.health += 32;
										}

										if (roundTime == 90) {
											playerActor.health += 21;
										}
									}

									// Here timeLeft holds the overshoot as a negative number.
									// Adding it, scaled, takes back what the last 32-second step
									// over-credited, and pinning timeLeft to 0 ends the time
									// tally.
									if (timeLeft < 0) {
										timeBonus += timeLeft;

										if (roundTime == 30) {
											playerActor.score += timeLeft * 20;
										}

										if (roundTime == 60) {
											playerActor.score += timeLeft * 10;
										}

										if (roundTime == 90) {
											playerActor.score += timeLeft * 20 / 3;
										}

										if (gameMode == 47) {
											if (roundTime == 30) {
												playerActor.health += timeLeft << 1;
											}

											if (roundTime == 60) {
												playerActor.health += timeLeft;
											}

											if (roundTime == 90) {
												playerActor.health += timeLeft * 2 / 3;
											}
										}

										timeLeft = 0;
									}
								}

								if (playerActor.health > 256) {
									playerActor.health = 256;
								}
							} else if (gameMode != 47) {
								if (playerActor.health > 0) {
									// convert the remaining health into score
									if (!fastTally) {
										// Each tick turns four health points into four score
										// points; a remainder below 4 is corrected just after.
										playerActor.health -= 4;
										healthBonus += 4;

										playerActor.score += 4;

										if (playerActor.health < 0) {
											healthBonus += playerActor.health;
											playerActor.score += playerActor.health;

											playerActor.health = 0;
										}
									} else {
										// The overshoot is handled as in the time tally: health
										// 100 becomes -28, so healthBonus nets 128-28 = 100 and
										// health ends at exactly 0.
										playerActor.health -= 128;
										healthBonus += 128;

										playerActor.score += 128;

										if (playerActor.health < 0) {
											healthBonus += playerActor.health;
											playerActor.score += playerActor.health;

											playerActor.health = 0;
										}
									}
								} else {
									tallyWait++;

									if (anyKeyHeld || tallyWait > 35) {
										if (playerActor.wins == 2) {
											stopMusic();

											setScreen(20);
											return;
										}

										if (playerActor.opponent.wins == 2) {
											stopMusic();

											setScreen(21);
											return;
										}

										roundNumber++;

										startRound();

										screen = 6;
										return;
									}
								}
							} else {
								tallyWait++;

								if (anyKeyHeld || tallyWait > 35) {
									roundNumber++;

									opponentActor = null;

									// The new opponent differs from the player and, unless
									// wrapping lands on it again, from the previous opponent. The
									// forced stages below override both.
									int previousOpponent = opponentFighter;

									opponentFighter = random(4);

									if (playerFighter == opponentFighter) {
										opponentFighter++;

										if (opponentFighter >= 4) {
											opponentFighter = 0;
										}
									}

									if (previousOpponent == opponentFighter) {
										opponentFighter++;

										if (opponentFighter >= 4) {
											opponentFighter = 0;
										}

										if (playerFighter == opponentFighter) {
											opponentFighter++;

											if (opponentFighter >= 4) {
												opponentFighter = 0;
											}
										}
									}

									// Survival stages repeat every 32 rounds. Rounds 5, 10, 15, 20
									// and 25 of each cycle force fighters 4, 5, 4, 5 and 6. The
									// level rises by one every two rounds and is halved again on
									// slot 25, so round 25 gives 12, then 6. It never drops below
									// 1.
									int stageSlot = roundNumber & 0x1f;
									int opponentLevel = roundNumber >> 1;

									if (stageSlot == 5) {
										opponentFighter = 4;
									}

									if (stageSlot == 10) {
										opponentFighter = 5;
									}

									if (stageSlot == 15) {
										opponentFighter = 4;
									}

									if (stageSlot == 20) {
										opponentFighter = 5;
									}

									if (stageSlot == 25) {
										opponentLevel >>= 1;
										opponentFighter = 6;
									}

									// If the forced opponent is the player's own fighter, another
									// of fighters 4 to 6 takes its place.
									if (playerFighter == opponentFighter) {
										if (playerFighter == 4) {
											opponentFighter = 5;
										}

										if (playerFighter == 5) {
											opponentFighter = 4;
										}

										if (playerFighter == 6) {
											opponentFighter = 5;
										}
									}

									if (opponentLevel < 1) {
										opponentLevel = 1;
									}

									// Each survival round rebuilds the opponent at the new level
									// and links both fighters to each other before startRound.
									opponentActor = new CpuFighter((short) opponentFighter, this, screenWidth - 30 - 25, 19, true, (short) opponentLevel);

									playerActor.opponent = opponentActor;
									opponentActor.opponent = playerActor;

									startRound();

									screen = 27;
									return;
								}
							}

							if (anyKeyHeld) {
								fastTally = true;

								clearKeys();
							}
						}
					}
				}

				if (countActive) {
					countTicks++;
				}

				// The special sound starts while either fighter is in move 22, unless it is
				// already playing.
				if ((playerActor.state == 22 || opponentActor.state == 22) && !bonusStarSprite.advanceFrame()) {
					bonusStarSprite.restart(true);
				}

				if (effectPlaying && !effectOneSprite.advanceFrame()) {
					effectPlaying = false;
				}

				// A sound counts as finished only once its delay has reached 0 and playback has
				// stopped.
				if (impactPlaying && impactDelay == 0 && !effectTwoTimer.advanceFrame()) {
					impactPlaying = false;
				}

				if (effectThree && strikeDelay == 0 && !effectThreeTimer.advanceFrame()) {
					effectThree = false;
				}

				if (effectFour && blowDelay == 0 && !effectSprite.advanceFrame()) {
					effectFour = false;
				}

				if (hitPause <= 0) {
					updateScene();

					if (!roundOver) {
						// Once seven fighters are unlocked, the player's power refills at half
						// speed; power caps at 256.
						if (playerActor.power < 256) {
							if (unlockedFighters >= 7) {
								if ((flashCounter & 1) == 0) {
									playerActor.power++;
								}
							} else {
								playerActor.power++;
							}

							if (playerActor.power >= 256) {
								playerActor.power = 256;
							}
						}

						if (opponentActor.power < 256) {
							opponentActor.power++;

							// An opponent of style 4 refills power at one and a half times the
							// normal rate.
							if (opponentActor.type >= 4 && opponentActor.type < 5 && (flashCounter & 1) == 0) {
								opponentActor.power++;
							}

							if (opponentActor.power >= 256) {
								opponentActor.power = 256;
							}
						}
					}

					if (roundOver) {
						playerActor.handleInput(0, 0, false, false, false, false);
						opponentActor.handleInput(0, 0, false, false, false, false);
					} else {
						int kick = 0;
						int punch = 0;

						boolean left = keyLeft;
						boolean right = keyRight;
						boolean up = keyUp;
						boolean down = keyDown;

						if (key2) up = true;
						if (key4) left = true;
						if (key5) firePressed = true;
						if (key6) right = true;
						if (key8) down = true;

						// Easy controls turn any fire press into a random attack. Strengths 1, 2
						// and 3 are equally likely, and it is a kick 50% of the time (10% for
						// style 3), otherwise a punch.
						if (easyControls) {
							if (keyStar) {
								firePressed = true;
							}

							if (firePressed) {
								firePressed = false;
								key5 = false;
								keyStar = false;

								int roll;
								int strength;

								if ((roll = random(300)) < 100) {
									strength = 1;
								} else if (roll < 200) {
									strength = 2;
								} else {
									strength = 3;
								}

								int kickChance = 50;

								if (playerActor.type == 3) {
									kickChance = 10;
								}

								if (random(100) < kickChance) {
									kick = strength;
									punch = 0;
								} else {
									kick = 0;
									punch = strength;
								}
							}
						} else if (!playerActor.animator.mirrorX) {
							if (key1) {
								punch = 1;
							}

							if (key3) {
								punch = 2;
							}

							if (firePressed) {
								punch = 3;
							}

							if (key7) {
								kick = 1;
							}

							if (key9) {
								kick = 2;
							}

							if (key0) {
								kick = 3;
							}
						} else {
							if (key1) {
								punch = 3;
							}

							if (key3) {
								punch = 2;
							}

							if (firePressed) {
								punch = 1;
							}

							if (key7) {
								kick = 3;
							}

							if (key9) {
								kick = 2;
							}

							if (key0) {
								kick = 1;
							}
						}

						// Direction and attack keys are consumed on each processed frame; left and
						// right are not cleared here.
						key2 = false;
						key8 = false;
						keyUp = false;
						keyDown = false;
						key1 = false;
						key3 = false;
						key5 = false;
						key7 = false;
						key9 = false;
						key0 = false;
						firePressed = false;

						playerActor.handleInput(kick, punch, left, right, up, down);
						opponentActor.handleInput(0, 0, false, false, false, false);
					}

					// The opponent's attack is resolved only when resolving the player's returns
					// false.
					if (!resolveAttack(playerActor)) {
						resolveAttack(opponentActor);
					}

					// queued sound cues: wait out the delay, then clear the flag once playback ends
					if (effectATimer <= 0) {
						if (firstCuePlaying && !firstCueSound.advanceFrame()) {
							firstCuePlaying = false;
						}
					} else {
						effectATimer--;
					}

					if (effectBTimer <= 0) {
						if (secondCuePlaying && !secondCueSound.advanceFrame()) {
							secondCuePlaying = false;
						}
					} else {
						effectBTimer--;
					}

					if (effectCTimer <= 0) {
						if (thirdCuePlaying && !thirdCueSound.advanceFrame()) {
							thirdCuePlaying = false;
						}
					} else {
						effectCTimer--;
					}

					if (burstFrames <= 0) {
						if (burstA && !bonus1Sprite1.advanceFrame()) {
							burstA = false;
						}
					} else {
						burstFrames--;
					}

					if (burstOffsetA <= 0) {
						if (burstB && !bonus2Sprite1.advanceFrame()) {
							burstB = false;
						}
					} else {
						burstOffsetA--;
					}

					if (burstOffsetB <= 0) {
						if (burstC && !bonus3Sprite1.advanceFrame()) {
							burstC = false;
						}
					} else {
						burstOffsetB--;
					}

					if (centerBurstFrames <= 0) {
						if (centerBurstA && !bonus4Sprite1.advanceFrame()) {
							centerBurstA = false;
						}
					} else {
						centerBurstFrames--;
					}

					if (centerBurstOffsetA <= 0) {
						if (centerBurstB && !bonus5Sprite1.advanceFrame()) {
							centerBurstB = false;
						}
					} else {
						centerBurstOffsetA--;
					}

					if (centerBurstOffsetB <= 0) {
						if (centerBurstC && !bonus6Sprite1.advanceFrame()) {
							centerBurstC = false;
						}
					} else {
						centerBurstOffsetB--;
					}

					if (effectFourteenTicks <= 0) {
						if (effectFourteen && !dymekTailSprite1.advanceFrame()) {
							effectFourteen = false;
						}
					} else {
						effectFourteenTicks--;
					}

					if (effectFifteenTicks <= 0) {
						if (effectFifteen && !dymekTailSprite2.advanceFrame()) {
							effectFifteen = false;
						}
					} else {
						effectFifteenTicks--;
					}

					if (effectLTimer <= 0) {
						if (effectLActive && !dymekTailSprite3.advanceFrame()) {
							effectLActive = false;
						}
					} else {
						effectLTimer--;
					}

					// Each remaining slow-motion frame sets hitPause to 4, so the scene updates
					// only on every fifth tick while the else branch counts down.
					if (slowMotionFrames > 0) {
						slowMotionFrames--;

						hitPause = 4;
					}
				} else {
					hitPause--;
				}

				// Sound delays count down on every unpaused tick, skipped frames included, and
				// stop at 0, which the ==0 checks above rely on.
				impactDelay--;
				strikeDelay--;
				blowDelay--;

				if (impactDelay < 0) impactDelay = 0;
				if (strikeDelay < 0) strikeDelay = 0;
				if (blowDelay < 0) blowDelay = 0;
			} else {
				pauseTicks++;

				if (confirmPressed) {
					confirmPressed = false;

					if (quitPrompt) {
						setScreen(13);
						return;
					}

					finished = false;
				}

				if (cancelPressed) {
					cancelPressed = false;

					if (quitPrompt) {
						finished = false;
						return;
					}

					quitPrompt = true;
					pauseTicks = 0;
				}
			}
		} else if (screen == 10) {
			try {
				Thread.sleep(5L);
			} catch (InterruptedException er) {
			}

			updateScene();

			if (!finished) {
				if (confirmPressed) {
					// While the current step is complete, confirm adds 1000 to stepTimer, so the
					// step ends on this same tick instead of opening the pause.
					if (stepComplete && tutorialStep < tutorialStepCount) {
						stepTimer += 1000;
					} else {
						confirmPressed = false;

						finished = true;
						quitPrompt = false;

						pauseTicks = 0;
					}
				}

				// From step 11 on, health, power and the clock are topped up every tick.
				if (tutorialStep > 10) {
					playerActor.exhausted = false;

					if (playerActor.health < 255) {
						playerActor.health += 4;
					} else {
						playerActor.health = 255;
					}

					if (opponentActor.health < 255) {
						opponentActor.health += 4;
					} else {
						opponentActor.health = 255;
					}

					if (playerActor.power < 255) {
						playerActor.power += 2;
					} else {
						playerActor.power = 256;
					}

					timeLeft++;

					if (timeLeft > roundTime) {
						timeLeft = roundTime;
					}
				}

				if (cancelPressed) {
					cancelPressed = false;

					finished = true;
					quitPrompt = true;

					pauseTicks = 0;
				}

				int kick = 0;
				int punch = 0;

				boolean left = keyLeft;
				boolean right = keyRight;
				boolean up = keyUp;
				boolean down = keyDown;

				if (key2) up = true;
				if (key4) left = true;
				if (key5) firePressed = true;
				if (key6) right = true;
				if (key8) down = true;
				if (keyStar) firePressed = true;

				if (firePressed) {
					firePressed = false;
					key5 = false;
					keyStar = false;

					int roll;
					int strength;

					if ((roll = random(300)) < 100) {
						strength = 1;
					} else if (roll < 200) {
						strength = 2;
					} else {
						strength = 3;
					}

					int kickChance = 50;

					if (playerActor.type == 3) {
						kickChance = 10;
					}

					if (random(100) < kickChance) {
						kick = strength;
						punch = 0;
					} else {
						kick = 0;
						punch = strength;
					}
				}

				opponentActor.visible = false;

				playerActor.handleInput(kick, punch, left, right, up, down);

				// The opponent stands 60 pixels ahead of the player while the player's attack is
				// resolved and 30 pixels ahead the rest of the time.
				opponentActor.animator.x = playerActor.animator.x + 60;
				opponentActor.animator.screenX = playerActor.animator.screenX + 60;

				resolveAttack(playerActor);

				opponentActor.animator.x = playerActor.animator.x + 30;
				opponentActor.animator.screenX = playerActor.animator.screenX + 30;

				keyUp = false;
				keyDown = false;

				// the current step is done once the player performs one of its moves
				if (tutorialStep < tutorialStepCount) {
					if (byteBuffer[tutorialStep] > 0) {
						for (int move = 0; move < byteBuffer[tutorialStep]; ++move) {
							if (playerActor.state == squares[tutorialStep][move]) {
								stepComplete = true;
							}
						}
					}
				} else {
					// Once past the last step, tutorialStep is held on the final step.
					tutorialStep = (byte) (tutorialStepCount - 1);
				}

				if (stepComplete && tutorialStep < tutorialStepCount) {
					// The first step ends 3 ticks after completion, because it gains 21 per tick
					// toward 60; later steps wait 61 ticks.
					if (tutorialStep == 0) {
						stepTimer += 20;
					}

					stepTimer++;

					if (stepTimer > 60) {
						stepComplete = false;

						tutorialStep++;

						if (tutorialStep < tutorialStepCount) {
							confirmPressed = false;

							finished = true;
							quitPrompt = false;

							pauseTicks = 0;

							stepTimer = 0;

							// A step with no moves listed completes on its own: stepTimer 50 ends
							// it 11 ticks after its pause is closed.
							if (byteBuffer[tutorialStep] <= 0) {
								stepComplete = true;

								stepTimer = 50;

								return;
							}

							// The new step's moves are flagged in stateEnabled; the values in each
							// squares row are used as indices into that array.
							for (int move = 0; move < byteBuffer[tutorialStep]; ++move) {
								playerActor.stateEnabled[squares[tutorialStep][move]] = true;
							}
						}
					}
				}
			} else {
				playerActor.handleInput(0, 0, false, false, false, false);

				opponentActor.animator.x = playerActor.animator.x + 30;
				opponentActor.animator.screenX = playerActor.animator.screenX + 30;

				pauseTicks++;

				// Quitting the tutorial clears tutorialPending, saves, and goes to the screen
				// stored in nextScreen when the tutorial was entered.
				if (confirmPressed && quitPrompt) {
					stopMusic();

					tutorialPending = false;

					saveState();

					setScreen(nextScreen);

					return;
				}

				if (cancelPressed) {
					cancelPressed = false;

					if (quitPrompt) {
						finished = false;
						return;
					}

					quitPrompt = true;
					pauseTicks = 0;
				}
			}
		}
	}

    // Emblem data: a count of filled rectangles (x1, y1, x2, y2), then a count of single pixels (x, y).
    private void drawEmblem(Graphics graphics, Banner emblem, int x, int y) {
        // Resetting the read position makes every call replay the emblem data from its first byte.
        emblem.position = 0;
        graphics.setColor(255, 0, 0);
        // Counts are read signed and only values above zero draw anything, so a zero or negative
        // count skips its whole section.
        int run = emblem.readByte();
        while (run > 0) {
            // Masking with 0xFF turns each coordinate byte into 0..255 before it is offset.
            int x1 = emblem.readByte() & 0xFF;
            int y1 = emblem.readByte() & 0xFF;
            // Corner coordinates are inclusive: x1 = 3 and x2 = 5 give a width of 3.
            int width = (emblem.readByte() & 0xFF) - x1 + 1;
            int height = (emblem.readByte() & 0xFF) - y1 + 1;
            graphics.fillRect(x1 + x, y1 + y, width, height);
            run--;
        }
        graphics.setColor(255, 255, 255);
        run = emblem.readByte();
        while (run > 0) {
            int x2 = emblem.readByte() & 0xFF;
            int y2 = emblem.readByte() & 0xFF;
            graphics.fillRect(x2 + x, y2 + y, 1, 1);
            run--;
        }
    }

    private void drawGlyph(Graphics graphics, int x, int y, int textId) {
        String primary = readText(140);
        if (primary == "") {
            return;
        }
        String label = readText(textId);
        if (label == "") {
            return;
        }

        if (textId == 144) {
            label = label + " " + roundNumber;
        }

        int align = 1;
        // Falls back to alignment mode 0 when the mode 1 width would leave less than 3 px on each
        // side.
        if (measureText(label, align) > screenWidth - 6) {
            align = 0;
        }

        int w = measureText(label, align);
        int boxX = (screenWidth - w) >> 1;
        // Places the box 24 px above the bottom edge, which clears the 10 px bottom bar.
        int boxY = screenHeight - 10 - 8 - 6;

        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xFF, 0x00, 0x59);
        // The box extends 4 px beyond the text on each side, so its width is w + 8.
        graphics.fillRect(boxX - 4, boxY, w + 8, 12);
        graphics.setColor(0xFF, 0xFF, 0xFF);
        graphics.drawRect(boxX - 4, boxY, w + 8, 12);
        drawText(graphics, label, boxX, boxY + 1, align, 16);
    }

    public final void showEffect(int soundId, int position, int x, int y) {
        // Nothing is started while screen is 10, and no soundId other than 0 to 4 does anything.
        if (screen != 10) {
            if (soundId == 0) {
                // A trio starts only when all three of its flags are clear, so a trio still
                // running cannot be restarted.
                if (firstCuePlaying) {
                    return;
                }
                if (secondCuePlaying) {
                    return;
                }
                if (thirdCuePlaying) {
                    return;
                }

                firstCuePlaying = true;
                secondCuePlaying = true;
                thirdCuePlaying = true;
                // The three sprites sit 6 px apart and are centred on x.
                firstCueSound.x = x - 6;
                firstCueSound.y = y;
                secondCueSound.x = x;
                secondCueSound.y = y;
                thirdCueSound.x = x + 6;
                thirdCueSound.y = y;
                effectBTimer = 3;
                // With position 0 the timers run 0, 3, 6 from left to right, and with position 2
                // they run 6, 3, 0. Any other position gives 3, 0, 3.
                if (position == 0) {
                    effectATimer = 0;
                    effectCTimer = 6;
                } else if (position == 2) {
                    effectATimer = 6;
                    effectCTimer = 0;
                } else {
                    // In the centre case the outer sprites move out by 1 px, to x - 7 and x + 7,
                    // and the middle one rises by 2 px.
                    AnimatedSprite sprite = firstCueSound;
                    sprite.x--;
                    sprite = thirdCueSound;
                    sprite.x++;
                    sprite = secondCueSound;
                    sprite.y -= 2;
                    effectATimer = 3;
                    effectBTimer = 0;
                    effectCTimer = 3;
                }
                firstCueSound.restart(true);
                secondCueSound.restart(true);
                thirdCueSound.restart(true);
                return;
            }
            if (soundId == 1) {
                if (effectFourteen) {
                    return;
                }
                if (effectFifteen) {
                    return;
                }
                if (effectLActive) {
                    return;
                }

                effectFourteen = true;
                effectFifteen = true;
                effectLActive = true;
                dymekTailSprite1.x = x - 6;
                dymekTailSprite1.y = y;
                dymekTailSprite2.x = x;
                dymekTailSprite2.y = y;
                dymekTailSprite3.x = x + 6;
                dymekTailSprite3.y = y;
                effectFifteenTicks = 3;
                if (position == 0) {
                    effectFourteenTicks = 0;
                    effectLTimer = 6;
                } else if (position == 2) {
                    effectFourteenTicks = 6;
                    effectLTimer = 0;
                } else {
                    AnimatedSprite sprite = dymekTailSprite1;
                    sprite.x--;
                    sprite = dymekTailSprite3;
                    sprite.x++;
                    sprite = dymekTailSprite2;
                    sprite.y -= 2;
                    effectFourteenTicks = 3;
                    effectFifteenTicks = 0;
                    effectLTimer = 3;
                }
                dymekTailSprite1.restart(true);
                dymekTailSprite2.restart(true);
                dymekTailSprite3.restart(true);
                return;
            }
            // Bursts have no guard, so calling this again restarts the frames and offsets of a
            // burst that is already playing.
            if (soundId == 2) {
                if (position != 1) {
                    burstA = true;
                    burstB = true;
                    burstC = true;
                    // For a position other than 0, 1 or 2 the burst flags are still set, but
                    // placeSprites leaves the sprite coordinates as they were.
                    placeSprites(position, x, y);
                    burstFrames = 0;
                    burstOffsetA = 4;
                    burstOffsetB = 2;
                    bonus1Sprite1.restart(true);
                    bonus2Sprite1.restart(true);
                    bonus3Sprite1.restart(true);
                } else {
                    centerBurstA = true;
                    centerBurstB = true;
                    centerBurstC = true;
                    placeSprites(position, x, y);
                    centerBurstFrames = 0;
                    centerBurstOffsetA = 4;
                    centerBurstOffsetB = 2;
                    bonus4Sprite1.restart(true);
                    bonus5Sprite1.restart(true);
                    bonus6Sprite1.restart(true);
                }
                return;
            }
            if (soundId == 3) {
                // Both star variants share effectPlaying, so neither can start while the other is
                // showing.
                if (effectPlaying) {
                    return;
                }

                AnimatedSprite sprite = playerActor.animator;
                // The hit height is taken relative to playerActor's current animation frame,
                // whatever x was passed in.
                y += this.alignY(sprite.y, sprite.height, sprite.anchor);
                effectPlaying = true;
                effectOneSprite.x = x;
                effectOneSprite.y = y;
                effectOneSprite.setAnimation("starHit");
                // Only position 1 adds the three surrounding stars, at (+4, +6), (-5, +6) and (0,
                // -7) from the main star.
                if (position == 1) {
                    effectTwoTimer.setAnimation("starHit");
                    effectThreeTimer.setAnimation("starHit");
                    effectSprite.setAnimation("starHit");
                    hitPause = 8;
                    effectTwoTimer.x = x + 4;
                    effectTwoTimer.y = y + 6;
                    effectThreeTimer.x = x - 5;
                    effectThreeTimer.y = y + 6;
                    effectSprite.x = x;
                    effectSprite.y = y - 7;
                    impactPlaying = true;
                    impactDelay = 10;
                    effectTwoTimer.restart(true);
                    effectThree = true;
                    strikeDelay = 3;
                    effectThreeTimer.restart(true);
                    effectFour = true;
                    blowDelay = 6;
                    effectSprite.restart(true);
                }
                // hitPause is raised to at least 3 and never lowered here. A value of 0 becomes 3,
                // 5 stays 5, and position 1 leaves 8.
                if (hitPause < 3) {
                    hitPause = 3;
                }
                effectOneSprite.restart(true);
                return;
            }
            if (soundId == 4) {
                if (effectPlaying) {
                    return;
                }

                AnimatedSprite sprite = playerActor.animator;
                // This variant puts its stars 6 px left of and 8 px above the positions that
                // soundId 3 would use.
                x -= 6;
                y += this.alignY(sprite.y, sprite.height, sprite.anchor) - 8;
                effectPlaying = true;
                effectOneSprite.x = x;
                effectOneSprite.y = y;
                effectOneSprite.setAnimation("starHit2");
                if (position == 1) {
                    effectTwoTimer.setAnimation("starHit2");
                    effectThreeTimer.setAnimation("starHit2");
                    effectSprite.setAnimation("starHit2");
                    hitPause = 8;
                    effectTwoTimer.x = x + 4;
                    effectTwoTimer.y = y + 6;
                    effectThreeTimer.x = x - 5;
                    effectThreeTimer.y = y + 6;
                    effectSprite.x = x;
                    effectSprite.y = y - 7;
                    impactPlaying = true;
                    impactDelay = 10;
                    effectTwoTimer.restart(true);
                    effectThree = true;
                    strikeDelay = 3;
                    effectThreeTimer.restart(true);
                    effectFour = true;
                    blowDelay = 6;
                    effectSprite.restart(true);
                }
                if (hitPause < 3) {
                    hitPause = 3;
                }
                effectOneSprite.restart(true);
                return;
            }
        }
    }

    public final void placeSprites(int position, int x, int y) {
        // Placement is skipped while screen is 10, which matches showEffect.
        if (screen == 10) {
            return;
        }
        if (position == 0) {
            bonus1Sprite1.x = x - 2;
            bonus1Sprite1.y = y - 1;
            bonus2Sprite1.x = x + 2;
            bonus2Sprite1.y = y - 7;
            bonus3Sprite1.x = x + 4;
            bonus3Sprite1.y = y + 1;
            return;
        }
        if (position == 1) {
            bonus4Sprite1.x = x + 2;
            bonus4Sprite1.y = y + 3;
            bonus5Sprite1.x = x - 4;
            bonus5Sprite1.y = y - 5;
            bonus6Sprite1.x = x + 5;
            bonus6Sprite1.y = y - 9;
            return;
        }
        // Position 2 reuses the burst sprites from position 0 in a different layout, and position
        // 1 uses its own centre set.
        if (position == 2) {
            bonus1Sprite1.x = x;
            bonus1Sprite1.y = y - 6;
            bonus2Sprite1.x = x + 4;
            bonus2Sprite1.y = y + 4;
            bonus3Sprite1.x = x - 4;
            bonus3Sprite1.y = y + 5;
        }
    }

    private void drawStatus(Graphics graphics, boolean showStats) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // The bottom bar is 10 px tall and every label in it is drawn on its top line.
        graphics.drawImage(bottomBarImage, 0, screenHeight - 10, 0);

        int displayText = 0;
        int rightText = 0;

        int baseY = screenHeight - 10;

        if (!showStats) {
            String health = Integer.toString(playerActor.score);
            drawText(graphics, health, (screenWidth - measureText(health, 1)) >> 1,
                    baseY, 1, 20);

            if (!finished) {
                displayText = 9;
                rightText = 10;
            } else if (!quitPrompt) {
                // (pauseTicks & 0xF) <= 7 is true for 8 of every 16 values, which makes the
                // label blink.
                if ((pauseTicks & 0xF) <= 7) {
                    displayText = 12;
                }
                rightText = 10;
            } else {
                if ((pauseTicks & 0xF) <= 7) {
                    displayText = 14;
                    rightText = 15;
                }
            }

            if (displayText != 0) {
                String text = readText(displayText);
                int width = measureText(text, 1) + 3;

                if ((displayText == 12) || (displayText == 9)) {
                    // A label at least half the screen width minus 16 is swapped for a short
                    // marker. The marker blinks between "II" and a space every 2 frameCount ticks.
                    if (width >= (screenWidth >> 1) - 16) {
                        if ((frameCount & 3) <= 1) {
                            text = "II";
                        } else {
                            text = " ";
                        }
                    }
                }

                drawText(graphics, text, 3, baseY, 1, 0);
            }

            if (rightText != 0) {
                String text = readText(rightText);
                int width = measureText(text, 1) + 3;
                if (rightText == 10) {
                    if (width >= (screenWidth >> 1) - 16) {
                        // A right label that is too wide becomes "X", with a fixed width of 7 so
                        // that it is placed against the right edge.
                        text = "X";
                        width = 7;
                    }
                }
                drawText(graphics, text, screenWidth - width, baseY, 1, 0);
            }

            return;
        }

        if (!finished) {
            displayText = 19;
            if (nextScreen == 13) {
                rightText = 10;
            } else {
                rightText = 4;
            }

            // Above tutorialStep 10 the right label is hidden for 7 of every 16 flashCounter values.
            if (tutorialStep > 10) {
                if ((flashCounter & 15) < 7) {
                    rightText = 0;
                }
            }
        } else if (!quitPrompt) {
            displayText = 20;
            if (nextScreen == 13) {
                rightText = 10;
            } else {
                rightText = 4;
            }
        } else {
            // In the blink-off phase both ids stay 0 and the bar shows no labels.
            if ((pauseTicks & 0xF) <= 7) {
                displayText = 14;
                rightText = 15;
            }
        }

        if (displayText != 0) {
            drawText(graphics, readText(displayText), 3, baseY, 1, 0);
        }

        if (rightText != 0) {
            String text = readText(rightText);
            drawText(graphics, text, screenWidth - 3 - measureText(text, 1), baseY,
                    1, 0);
        }
    }

    private void drawOverlay(Graphics graphics) {
        int x = 0;
        int y = 0;
        int longBarWidth = avatarImage.getWidth() - 4;
        int thinBarHeight = 3;
        int thinBarOffset = 2;
        int seconds = 0;

        // Wide avatars get a shorter, thicker bar. For a 60 px avatar the bar is 52 px long, 5 px
        // tall and offset by 4.
        if (longBarWidth > 50) {
            longBarWidth -= 4;
            thinBarOffset += 2;
            thinBarHeight += 2;
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);

        int avatarX = screenWidth - 3 - avatarImage.getWidth();
        if (((pauseTicks & 0xF) <= 7) || (tutorialStep > 8)) {
            graphics.drawImage(avatarImage, 3, 3, 0);
            graphics.drawImage(avatarImage, avatarX, 3, 0);
        }

        int rowY = 3 + avatarImage.getHeight() + 2;
        int leftBarX = 3 + avatarImage.getWidth() - barBgImage.getWidth();

        // This test is false only when tutorialStep is exactly 10 and the blink is in its off phase.
        if (((pauseTicks & 0xF) <= 7) || (tutorialStep > 10)
                || (tutorialStep < 10)) {
            graphics.drawImage(barBgImage, leftBarX, rowY, 0);
            graphics.drawImage(barBgImage, avatarX, rowY, 0);

            // The fill scales power by 1/256 over the inner width of the background. A 44 px
            // background at power 128 gives (40 * 128) >> 8 = 20 px.
            int hpBarWidth = (barBgImage.getWidth() - 4)
                    * playerActor.power >> 8;
            int leftFlash = 0;
            // At power 256 or more the three stripes switch to the flash colours on 2 of every 4
            // flashCounter values.
            if (playerActor.power >= 256) {
                if ((flashCounter & 3) <= 1) {
                    leftFlash = 1;
                }
            }

            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(214, 255, 0);
            if (leftFlash == 1) {
                graphics.setColor(255, 160, 0);
            }
            graphics.fillRect(leftBarX + 2, rowY + 1, hpBarWidth, 1);

            graphics.setColor(0, 255, 0);
            if (leftFlash == 1) {
                graphics.setColor(255, 0, 0);
            }
            graphics.fillRect(leftBarX + 2, rowY + 2, hpBarWidth, 1);

            graphics.setColor(0, 178, 139);
            if (leftFlash == 1) {
                graphics.setColor(160, 0, 0);
            }
            graphics.fillRect(leftBarX + 2, rowY + 3, hpBarWidth, 1);

            int rightFlash = 0;
            if (opponentActor.power >= 256 && (flashCounter & 3) <= 1) {
                rightFlash = 1;
            }

            hpBarWidth = (barBgImage.getWidth() - 4) * opponentActor.power >> 8;

            graphics.setColor(214, 255, 0);
            if (rightFlash == 1) {
                graphics.setColor(255, 160, 0);
            }
            // The right bar is anchored to its right end and grows leftward, so its x moves as the
            // width changes.
            graphics.fillRect(avatarX + barBgImage.getWidth() - 2
                    - hpBarWidth, rowY + 1, hpBarWidth, 1);

            graphics.setColor(0, 255, 0);
            if (rightFlash == 1) {
                graphics.setColor(255, 0, 0);
            }
            graphics.fillRect(avatarX + barBgImage.getWidth() - 2
                    - hpBarWidth, rowY + 2, hpBarWidth, 1);

            graphics.setColor(0, 178, 139);
            if (rightFlash == 1) {
                graphics.setColor(160, 0, 0);
            }
            graphics.fillRect(avatarX + barBgImage.getWidth() - 2
                    - hpBarWidth, rowY + 3, hpBarWidth, 1);
        }

        if (((pauseTicks & 0xF) <= 7) || (tutorialStep > 8)) {
            // Health also scales by 1/256. The right bar is shifted by the unused length so that
            // it lines up with the right end.
            int leftBarWidth = (longBarWidth * playerActor.health) >> 8;
            int modifiedBarWidth = (longBarWidth * opponentActor.health) >> 8;

            graphics.setColor(0xFF, 0xD0, 0x2E);
            graphics.fillRect(3 + thinBarOffset, 5, leftBarWidth,
                    thinBarHeight);
            graphics.fillRect(avatarX + thinBarOffset
                    + (longBarWidth - modifiedBarWidth), 5, modifiedBarWidth,
                    thinBarHeight);

            graphics.setColor(0xFF, 0xFF, 0x00);
            graphics.fillRect(3 + thinBarOffset, 5, leftBarWidth, 1);
            graphics.fillRect(avatarX + thinBarOffset
                    + (longBarWidth - modifiedBarWidth), 5,
                    modifiedBarWidth, 1);

            graphics.setColor(0xFF, 0xA4, 0x5D);
            graphics.fillRect(3 + thinBarOffset, 5 + thinBarHeight - 1,
                    leftBarWidth, 1);
            graphics.fillRect(avatarX + thinBarOffset
                    + (longBarWidth - modifiedBarWidth),
                    5 + thinBarHeight - 1, modifiedBarWidth, 1);
        }

        if (((pauseTicks & 0xF) <= 7) || (tutorialStep > 9)
                || (tutorialStep == 8)) {
            // The clip leaves a single faceHeight-tall row visible starting at y = 14.
            graphics.setClip(0, 14, screenWidth, faceHeight);
            graphics.setColor(barColor);
            graphics.fillRect(5, 14, faceWidth, faceHeight);
            graphics.fillRect(screenWidth - faceWidth - 6, 14,
                    faceWidth, faceHeight);
            // Shifting the image up by an index times faceHeight picks which band of facesImage
            // shows through the clip. The left index is offset by 9.
            graphics.drawImage(facesImage, 5, 14
                    - (9 + playerFighter) * faceHeight, 0);
            graphics.drawImage(facesImage, screenWidth - faceWidth - 6,
                    14 - opponentFighter * faceHeight, 0);
            drawText(graphics, "X" + playerActor.wins, faceWidth + 7,
                    faceHeight + 5, 1, 16);

            String text = opponentActor.wins + "X";
            drawText(graphics, text, screenWidth - faceWidth - 8
                    - measureText(text, 1), faceHeight + 5, 1, 16);
        }

        if (((pauseTicks & 0xF) <= 7) || (tutorialStep > 8)) {
            if (timeLeft > 0) {
                // From 5 down, the countdown is hidden for 4 of every 8 flashCounter values.
                if ((timeLeft <= 5) && ((flashCounter & 7) > 3)) {
                    ;
                } else {
                    String text = Integer.toString(timeLeft);
                    drawText(graphics, text, (screenWidth - measureText(text, 2)) >> 1,
                            1, 2, 16);
                }
            } else {
                // When either side's health is 0, "0" is shown steadily, shifted 1 px left of
                // centre.
                if ((playerActor.health == 0) || (opponentActor.health == 0)) {
                    drawText(graphics, "0",
                            ((screenWidth - measureText("0", 2)) >> 1) - 1, 1, 2,
                            16);
                } else if ((flashCounter & 15) <= 7) {
                    drawParagraph(graphics, 7, 0, 0, screenWidth, -1, -1);
                    drawParagraph(graphics, 8, 0, 6, screenWidth, -1,
                            -1);
                }
            }
        }

        if (((pauseTicks & 0xF) <= 7) || (tutorialStep > 9)
                || (tutorialStep == 8)) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            x = (screenWidth - 9) >> 1;
            // y starts at 0, so this loop draws exactly one nested marker of three rectangles,
            // centred for a 9 px width.
            while (y < 1) {
                graphics.setColor(0x00, 0x00, 0x00);
                graphics.drawRect(x + 1, 12, 5, 9);
                graphics.setColor(0xFF, 0xFF, 0xFF);
                graphics.drawRect(x + 2, 13, 3, 7);
                graphics.setColor(0x00, 0xBB, 0xFF);
                graphics.drawRect(x + 3, 14, 1, 5);
                y++;
                x += 7;
            }
        }

        if (hitTimer > 0) {
            // The popup counts down once per drawOverlay call, so hitTimer is measured in drawn
            // frames.
            hitTimer--;
            int w = measureText("", 17) + 10;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0xFF, 0x00, 0x59);
            graphics.fillRect(popupX - 5, popupY - 5, w, 15);
            graphics.setColor(0xFF, 0xFF, 0xFF);
            graphics.drawRect(popupX - 5, popupY - 5, w, 15);
            drawParagraph(graphics, 17, popupX, popupY - 3, -1, -1, -1);
        }
    }

    /**
     * Draws the HUD: sprites, bars, timer, win counters and popup notices.
     */
    private void drawEffects(Graphics graphics) {
        // These sprites are drawn only while the round is running.
        if (!roundOver) {
            if (playerActor.type == 6 || opponentActor.type == 6) {
                for (int i = 0; i < 4; i++) {
                    if (bonusShown[i] || bonusVisible[i])
                        bonusSprites[i].renderOffset(graphics, bonusX[i], bonusY[i]);
                }
            }
            for (int i = 0; i < 4; i++) {
                if (sparkVisible[i] || sparkActive[i])
                    sparkSprites[i].renderOffset(graphics, extraX[i], extraY[i]);
            }
        }
        int hpPulse = 0;
        int clipTop = 0;
        // The top bar is 4 px narrower than the avatar. Avatars wider than 54 px get a thicker bar
        // with a larger inset. For example, a 60 px avatar gives a width of 52, an inset of 4 and
        // a height of 5.
        int topBarWidth = avatarImage.getWidth() - 4;
        int topBarInset = 2;
        int topBarHeight = 3;
        if (topBarWidth > 50) {
            topBarWidth -= 4;
            topBarInset += 2;
            topBarHeight += 2;
        }
        // hpPulse and clipTop are both still 0 here, so the clip covers the whole screen.
        graphics.setClip(hpPulse, clipTop, screenWidth, screenHeight);
        int statusBarStartLeft = 3;
        // The right corner mirrors the left one with the same 3 px margin.
        int statusBarStartRight = screenWidth - statusBarStartLeft - avatarImage.getWidth();
        graphics.drawImage(avatarImage, statusBarStartLeft, statusBarStartLeft, 0);
        graphics.drawImage(avatarImage, statusBarStartRight, statusBarStartLeft, 0);
        int lowerBarY = statusBarStartLeft + avatarImage.getHeight() + 2;
        // The lower bar frame is right-aligned under the left avatar.
        int lowerBarX = statusBarStartLeft + avatarImage.getWidth() - barBgImage.getWidth();
        graphics.drawImage(barBgImage, lowerBarX, lowerBarY, 0);
        graphics.drawImage(barBgImage, statusBarStartRight, lowerBarY, 0);
        int lowerBarWidth = barBgImage.getWidth() - 4;
        // Health is scaled so that 256 fills the bar. For example, with a 40 px bar and health 128
        // the width is 20 px. At 256 or more the bar pulses, two frames on and two off.
        int leftHealthWidth = (lowerBarWidth * playerActor.power) >> 8;
        if (playerActor.power >= 256 && (flashCounter & 3) <= 1)
            hpPulse = 1;
        graphics.setColor(14089984);
        if (hpPulse == 1) graphics.setColor(16752640);
        graphics.fillRect(lowerBarX + 2, lowerBarY + 1, leftHealthWidth, 1);
        graphics.setColor(65280);
        if (hpPulse == 1) graphics.setColor(16711680);
        graphics.fillRect(lowerBarX + 2, lowerBarY + 2, leftHealthWidth, 1);
        graphics.setColor(45707);
        if (hpPulse == 1) graphics.setColor(10485760);
        graphics.fillRect(lowerBarX + 2, lowerBarY + 3, leftHealthWidth, 1);
        int rightPulse = 0;
        if (opponentActor.power >= 256 && (flashCounter & 3) <= 1)
            rightPulse = 1;
        int rightHealthWidth = (lowerBarWidth * opponentActor.power) >> 8;
        graphics.setColor(14089984);
        if (rightPulse == 1) graphics.setColor(16752640);
        // The right health bar is anchored 2 px inside the right edge of its frame and grows to
        // the left.
        graphics.fillRect((statusBarStartRight + barBgImage.getWidth() - 2) - rightHealthWidth, lowerBarY + 1, rightHealthWidth, 1);
        graphics.setColor(65280);
        if (rightPulse == 1) graphics.setColor(16711680);
        graphics.fillRect((statusBarStartRight + barBgImage.getWidth() - 2) - rightHealthWidth, lowerBarY + 2, rightHealthWidth, 1);
        graphics.setColor(45707);
        if (rightPulse == 1) graphics.setColor(10485760);
        graphics.fillRect((statusBarStartRight + barBgImage.getWidth() - 2) - rightHealthWidth, lowerBarY + 3, rightHealthWidth, 1);
        // Meters use the same 256 = full scale. The right meter grows leftward from the right end
        // of its bar.
        int leftMeterWidth = (topBarWidth * playerActor.health) >> 8;
        int rightMeterWidth = (topBarWidth * opponentActor.health) >> 8;
        if (playerActor.energy > 0) {
            graphics.setColor(13631488);
            int leftDamageWidth = (topBarWidth * playerActor.energy) >> 8;
            // The damage trail starts where the left meter ends and is drawn 1 px wider than its
            // scaled length.
            graphics.fillRect(statusBarStartLeft + topBarInset + leftMeterWidth, 5, leftDamageWidth + 1, topBarHeight);
            graphics.setColor(16711680);
            graphics.fillRect(statusBarStartLeft + topBarInset + leftMeterWidth, 5, leftDamageWidth + 1, 1);
            graphics.setColor(10747904);
            graphics.fillRect(statusBarStartLeft + topBarInset + leftMeterWidth, 5 + topBarHeight - 1, leftDamageWidth + 1, 1);
            // Drawing the HUD also decays the red damage trail by 2 per call, clamped at 0.
            // Calling this method more or less often changes how fast the trail fades and how long
            // the charged icon at 225 stays up.
            playerActor.energy -= 2;
            if (playerActor.energy < 0) playerActor.energy = 0;
        }
        if (opponentActor.energy > 0) {
            graphics.setColor(13631488);
            int rightDamageWidth = (topBarWidth * opponentActor.energy) >> 8;
            graphics.fillRect((statusBarStartRight + topBarInset + (topBarWidth - rightMeterWidth)) - rightDamageWidth, 5, rightDamageWidth + 1, topBarHeight);
            graphics.setColor(16711680);
            graphics.fillRect((statusBarStartRight + topBarInset + (topBarWidth - rightMeterWidth)) - rightDamageWidth, 5, rightDamageWidth + 1, 1);
            graphics.setColor(10747904);
            graphics.fillRect((statusBarStartRight + topBarInset + (topBarWidth - rightMeterWidth)) - rightDamageWidth, 5 + topBarHeight - 1, rightDamageWidth + 1, 1);
            opponentActor.energy -= 2;
            if (opponentActor.energy < 0) opponentActor.energy = 0;
        }
        // Any nonzero meter shows at least 1 px, even when scaling rounds it down to 0.
        if (playerActor.health != 0 && leftMeterWidth == 0)
            leftMeterWidth = 1;
        if (opponentActor.health != 0 && rightMeterWidth == 0)
            rightMeterWidth = 1;
        graphics.setColor(16764974);
        int leftLowFlash = 0;
        // A meter below 64 (a quarter) flashes on 3 of every 8 frames. This happens only in
        // screen 7 while the round runs.
        if (playerActor.health < 64 && (flashCounter & 7) >= 5 && screen == 7 && !roundOver)
            leftLowFlash = 1;
        if (leftLowFlash == 1) graphics.setColor(13631488);
        graphics.fillRect(statusBarStartLeft + topBarInset, 5, leftMeterWidth, topBarHeight - 1);
        graphics.setColor(16776960);
        if (leftLowFlash == 1) graphics.setColor(16711680);
        graphics.fillRect(statusBarStartLeft + topBarInset, 5, leftMeterWidth, 1);
        graphics.setColor(16753757);
        if (leftLowFlash == 1) graphics.setColor(10747904);
        graphics.fillRect(statusBarStartLeft + topBarInset, 5 + topBarHeight - 1, leftMeterWidth, 1);
        graphics.setColor(16764974);
        int rightLowFlash = 0;
        if (opponentActor.health < 64 && (flashCounter & 7) >= 5 && screen == 7 && !roundOver)
            rightLowFlash = 1;
        if (rightLowFlash == 1) graphics.setColor(13631488);
        graphics.fillRect(statusBarStartRight + topBarInset + (topBarWidth - rightMeterWidth), 5, rightMeterWidth, topBarHeight - 1);
        graphics.setColor(16776960);
        if (rightLowFlash == 1) graphics.setColor(16711680);
        graphics.fillRect(statusBarStartRight + topBarInset + (topBarWidth - rightMeterWidth), 5, rightMeterWidth, 1);
        graphics.setColor(16753757);
        if (rightLowFlash == 1) graphics.setColor(10747904);
        graphics.fillRect(statusBarStartRight + topBarInset + (topBarWidth - rightMeterWidth), 5 + topBarHeight - 1, rightMeterWidth, 1);
        // The clip shows a single faceHeight row of each icon strip. The strip is shifted up by
        // frame index times faceHeight. Left frames start 9 rows further in. For example, with
        // playerFighter 0 and faceHeight 10, the strip is drawn at y -76, so row 9 lands at y 14.
        graphics.setClip(0, 14, screenWidth, faceHeight);
        graphics.setColor(barColor);
        graphics.fillRect(5, 14, faceWidth, faceHeight);
        graphics.fillRect((screenWidth - faceWidth) - 6, 14, faceWidth, faceHeight);
        // The damage checked here has already been decayed this frame.
        if (playerActor.energy > 20) {
            graphics.drawImage(barChargedImage, 5, 14 - ((playerFighter + 9) * faceHeight), 0);
        } else {
            graphics.drawImage(facesImage, 5, 14 - ((playerFighter + 9) * faceHeight), 0);
        }
        if (opponentActor.energy > 20) {
            graphics.drawImage(barChargedImage, (screenWidth - faceWidth) - 6, 14 - (opponentFighter * faceHeight), 0);
        } else {
            graphics.drawImage(facesImage, (screenWidth - faceWidth) - 6, 14 - (opponentFighter * faceHeight), 0);
        }
        // A timer at 0 or below shows "0". From 5 down to 1 it blinks, visible 4 of every 8
        // frames.
        if (timeLeft <= 0) {
            drawText(graphics, "0", (screenWidth - measureText("0", 2)) >> 1, 1, 2, 16);
        } else if (timeLeft > 5 || (flashCounter & 7) <= 3) {
            String countDownStr = Integer.toString(timeLeft);
            drawText(graphics, countDownStr, (screenWidth - measureText(countDownStr, 2)) >> 1, 1, 2, 16);
        }
        if (gameMode != 47) {
            drawText(graphics, "X" + playerActor.wins, faceWidth + 7, faceHeight + 5, 1, 16);
            String winsLeft = new StringBuffer().append(opponentActor.wins).append("X").toString();
            drawText(graphics, winsLeft, screenWidth - faceWidth - 8 - measureText(winsLeft, 1), faceHeight + 5, 1, 16);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // Markers are 7 px apart and centred. For example, with 3 markers on a 176 px screen
            // the first starts at x 77.
            int markerX = (screenWidth - roundNumber * 7) >> 1;
            for (int marker = 0; marker < roundNumber; marker++) {
                graphics.setColor(0);
                // statusBarStartLeft (3) is reused as a size here, giving a 5 by 9 outer box.
                graphics.drawRect(markerX + 1, 16, statusBarStartLeft + 2, 9);
                graphics.setColor(16777215);
                graphics.drawRect(markerX + 2, 17, statusBarStartLeft, 7);
                graphics.setColor(48127);
                graphics.drawRect(markerX + statusBarStartLeft, 18, 1, statusBarStartLeft + 2);
                markerX += 7;
            }
        } else {
            String bonusCountStr = Integer.toString(roundNumber);
            drawText(graphics, bonusCountStr, (screenWidth - measureText(bonusCountStr, 1)) >> 1, 12, 1, 20);
        }
        if (hitTimer > 0) {
            hitTimer--;
            int damageTextWidth = measureText("", 17);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(255, 0, 89);
            graphics.fillRect(popupX - 5, popupY - 5, damageTextWidth + 10, 15);
            graphics.setColor(16777215);
            graphics.drawRect(popupX - 5, popupY - 5, damageTextWidth + 10, 15);
            drawParagraph(graphics, 17, popupX, popupY - 3, -1, -1, -1);
        }
        if (messageTimer > 0) {
            messageTimer--;
            int comboTextWidth = measureText("", maxRow);
            int bonusSprtTxtWidth;
            // The box is as wide as the wider of the text entry and the message plus text 2 plus 5
            // px.
            if ((bonusSprtTxtWidth = measureText(new StringBuffer().append(message).append(readText(2)).toString(), 1) + 5) > comboTextWidth)
                comboTextWidth = bonusSprtTxtWidth;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(255, 0, 89);
            graphics.fillRect(popupX - 5, popupY - 3, comboTextWidth + 10, 17);
            graphics.setColor(16777215);
            graphics.drawRect(popupX - 5, popupY - 3, comboTextWidth + 10, 17);
            // The text is right-aligned to the box.
            drawParagraph(graphics, maxRow, (popupX + comboTextWidth) - measureText("", maxRow), popupY - 3, -1, -1, -1);
            int hitsTextX = (popupX + comboTextWidth) - measureText(message, 1);
            if ((flashCounter & 3) <= 1)
                drawText(graphics, message, hitsTextX, popupY + statusBarStartLeft + 1, 1, 16);
            drawParagraph(graphics, 2, hitsTextX - (5 + measureText(readText(2), 1)), popupY + statusBarStartLeft + 1, -1, -1, -1);
        }
        if (bonusTimer > 0) {
            bonusTimer--;
            // A timer that runs out is set to -1, the value that marks an ended popup. A value of
            // 0 is not left behind.
            if (bonusTimer == 0) bonusTimer = -1;
            int bonusSprtTxtWidth = measureText("", 1);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(255, 0, 89);
            graphics.fillRect(popupX - 5, popupY - 3, bonusSprtTxtWidth + 10, 17);
            graphics.setColor(16777215);
            graphics.drawRect(popupX - 5, popupY - 3, bonusSprtTxtWidth + 10, 17);
            drawParagraph(graphics, 1, popupX, popupY - 3, -1, -1, -1);
            int sparkleX = (popupX + bonusSprtTxtWidth) - measureText("", 2);
            if ((flashCounter & 3) <= 1)
                drawText(graphics, "500", (sparkleX - 5) - measureText("500", 1), popupY + statusBarStartLeft + 1, 1, 16);
            drawParagraph(graphics, 2, sparkleX, popupY + statusBarStartLeft + 1, -1, -1, -1);
        }
    }
  /**
   * Reacts to an event reported by one of the two fighters.
   *
   * @param event event kind, 0 to 4.
   * @param source fighter that reported the event.
   * @param integer number shown by the combo popup (event 3).
   * @param textId text shown by the combo popup (event 3).
   */
  public final void onEvent(int event, CpuFighter source, int integer, int textId) {
        // While screen is 10, only event 2 (the hit popup) is handled. Every other event is
        // ignored.
        if (!(screen != 10 || event == 2))
            return;
        if (event == 0) {
            hitPause = 0;
            countActive = true;
            countTicks = 0;
            bonusStarSprite.restart(true);
            if (source == playerActor) {
                changed = true;
            } else {
                changed = false;
            }
        } else if (event == 1) {
            // Only the first event 1 of a round counts. Later ones are ignored until roundOver is
            // cleared.
            if (!roundOver) {
                slowMotionFrames = 10;
                roundOver = true;
                player1Won = false;
                playerActor.rushing = false;
                opponentActor.rushing = false;
                // Hit flags are cleared and both fighters updated before the meters are compared,
                // so the comparison sees the updated meters.
                playerActor.makeVisible();
                opponentActor.makeVisible();
                // A tie in meter goes to the second fighter.
                if (playerActor.health > opponentActor.health) {
                    playerActor.wins++;
                    if (playerActor == playerActor) {
                        player1Won = true;
                    }
                } else {
                    opponentActor.wins++;
                    if (opponentActor == playerActor) {
                        player1Won = true;
                    }
                }
                if (player1Won) {
                    freezeFrames = 2;
                    // A win with a full meter (256) adds 1000 to the first fighter's score.
                    if (playerActor.health == 256) {
                        playerActor.score += 1000;
                    }
                }
            }
        } else if (event == 2) {
            // A hit popup replaces any combo popup.
            hitPause = 4;
            hitTimer = 12;
            messageTimer = 0;
            int menuButtonWidth = measureText("", 17) + 10;
            int hitX = source.animator.x;
            // This local shadows the field and is copied to it at 371. The popup sits on the side
            // the fighter is facing away from, overlapping the fighter by 12 px.
            int popupX;
            if (!source.animator.mirrorX) {
                popupX = hitX - menuButtonWidth;
                popupX += 12;
            } else {
                popupX = hitX + menuButtonWidth;
                popupX -= 12;
            }
            // The popup is clamped to a 6 px margin on each side. If it is wider than the screen
            // minus 12, the left clamp wins.
            if (popupX + menuButtonWidth > screenWidth - 6) {
                popupX = screenWidth - 6 - menuButtonWidth;
            }
            if (popupX < 6) {
                popupX = 6;
            }
            this.popupX = popupX;
            popupY = source.animator.screenY - 25;
        } else if (event == 3) {
            // Only the first fighter gets combo popups.
            if (source != playerActor) return;
            hitPause = 2;
            messageTimer = 25;
            message = Integer.toString(integer);
            hitTimer = 0;
            // -1 ends any running bonus popup.
            bonusTimer = -1;
            if (textId == 18) {
                freezeFrames = 2;
            }
            maxRow = textId;
            int combo = measureText("", maxRow) + 10;
            int sx = source.animator.x;
            int pos = source.animator.mirrorX ? sx + combo - 12 : sx - combo + 12;
            if (pos + combo > screenWidth - 6) pos = screenWidth - 6 - combo;
            if (pos < 6) pos = 6;
            popupX = pos;
            popupY = source.animator.screenY - 25;
            // Combo popups are also kept out of the lower half of the screen. Events 2 and 4 are
            // not.
            if (popupY > screenHeight >> 1) popupY = screenHeight >> 1;
        } else if (event == 4) {
            // A bonus event from the second fighter only cancels a running bonus popup.
            if (source != playerActor) {
                bonusTimer = -1;
                return;
            }
            hitPause = 4;
            bonusTimer = 30;
            int bonusBtnWidth = measureText("", 1);
            int bsx = source.animator.x;
            int bpos;
            if (source.animator.mirrorX) {
                bpos = bsx + bonusBtnWidth - 12;
            } else {
                bpos = bsx - bonusBtnWidth + 12;
            }
            if (bpos + bonusBtnWidth > screenWidth - 6) bpos = screenWidth - 6 - bonusBtnWidth;
            if (bpos < 6) bpos = 6;
            popupX = bpos;
            popupY = source.animator.screenY - 25;
        }
        // This applies after every event, including 0 and 1, which do not move the popup. The
        // popup is never placed above row 25.
        if (popupY < 25) {
            popupY = 25;
        }
    }
    /** Initialises the particle arrays. */
    private void initParticles() {
        particleX = new int[72];
        heights = new int[72];
        rocketList = new int[72];
        offsetsY = new int[72];
        extraList = new int[72];
        for (int i = 0; i < 72; i++) {
            resetParticle(i);
            // Initial heights are pushed down by random(100) whole pixels so the particles do not
            // all start at their spawn points.
            heights[i] += random(100) << 8;
        }
    }
    /** Moves all particles and recycles ones that fall too low. */
    private void updateIntro() {
        for (int i = 0; i < 72; i++) {
            // Subtracting the velocity moves particles to the left. A velocity of random(400) is
            // under about 1.6 px per frame.
            particleX[i] -= rocketList[i];
            heights[i] += offsetsY[i];
            extraList[i]--;
            if (extraList[i] <= 0) {
                rocketList[i] = random(400);
                // Vertical speed is at least 30/256 px per frame, so particles always move down.
                offsetsY[i] = 30 + random(400);
                // New velocities last 5 + random(30) frames. resetParticle gives a shorter first
                // spell.
                extraList[i] = 5 + random(30);
            }
            // The reset height is 190 + random(20) px and is rolled again every frame.
            if (heights[i] >= (190 + random(20)) << 8)
                resetParticle(i);
        }
    }
    /** Respawns one particle at one of twelve start points chosen at random. */
    private void resetParticle(int particle) {
        int dx = 243;
        int dy = 125;
        int column = random(12);
        switch(column) {

        case 0:
            dx = 200;
            dy = 135;
            break;

        case 1:
            dx = 250;
            dy = 142;
            break;

        case 2:
            dx = 251;
            dy = 118;
            break;

        case 3:
            dx = 243;
            dy = 125;
            break;

        case 4:
            dx = 275;
            dy = 116;
            break;

        case 5:
            dx = 290;
            dy = 108;
            break;

        case 6:
            dx = 267;
            dy = 142;
            break;

        case 7:
            dx = 290;
            dy = 152;
            break;

        case 8:
            dx = 283;
            dy = 130;
            break;

        case 9:
            dx = 300;
            dy = 130;
            break;

        case 10:
            dx = 300;
            dy = 113;
            break;

        case 11:
            dx = 296;
            dy = 114;
            break;

        default:
            break;
        }
        // Spawn rows are given for a 208 px tall screen and shifted so they keep the same distance
        // from the bottom. For example, on a 160 px screen dy 125 becomes 77.
        int randomY = dy - (208 - screenHeight);
        // Positions are stored in 8.8 fixed point.
        particleX[particle] = dx << 8;
        heights[particle] = randomY << 8;
        rocketList[particle] = random(400);
        offsetsY[particle] = 30 + random(400);
        extraList[particle] = 5 + random(10);
    }
    /** Draws the particles in groups of four shapes; above row 150 three of them are drawn larger. */
    private void drawSceneEffects(Graphics graphics, int offsetX, int offsetY) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(16239831);
        // Each pass handles four particles, because i also advances at 530, 538 and 546. The
        // particle count must therefore be a multiple of 4, as 72 is.
        for (int i = 0; i < 72; i++) {
            int x = (particleX[i] >> 8) - offsetX;
            // Only x is range-checked, and x equal to screenWidth is still drawn. y is left to the
            // clip.
            if (x >= 0 && x <= screenWidth) {
                int y = (heights[i] >> 8) - offsetY;
                graphics.fillRect(x, y, 1, 1);
            }
            x = (particleX[++i] >> 8) - offsetX;
            if (x >= 0 && x <= screenWidth) {
                int y = (heights[i] >> 8) - offsetY;
                // Row 150 is measured after the offset, in screen coordinates.
                if (y < 150)
                    graphics.fillRect(x, y, 2, 1);
                else
                    graphics.fillRect(x, y, 1, 1);
            }
            x = (particleX[++i] >> 8) - offsetX;
            if (x >= 0 && x <= screenWidth) {
                int y = (heights[i] >> 8) - offsetY;
                if (y < 150)
                    graphics.fillRect(x, y, 1, 2);
                else
                    graphics.fillRect(x, y, 1, 1);
            }
            x = (particleX[++i] >> 8) - offsetX;
            if (x >= 0 && x <= screenWidth) {
                int y = (heights[i] >> 8) - offsetY;
                if (y < 150)
                    graphics.fillRect(x, y, 2, 2);
                else
                    graphics.fillRect(x, y, 1, 1);
            }
        }
    }

	// Draws the parallax scene.
	//  offsetY       vertical offset of the whole scene
	//  frontOffsetY  vertical offset of the foreground layer (state 3)
	private void drawStage(Graphics g, int offsetY, int frontOffsetY) {
		int scroll = xScroll >> 8;
		int frontRange = foregroundWidth - screenWidth;
		int viewRange = groundWidth - screenWidth;
		int frontX;
		// Maps the ground scroll onto the foreground's wider range. A negative scroll clamps to 0,
		// and groundWidth must differ from screenWidth or this divides by zero.
		if ((frontX = scroll * frontRange / viewRange) < 0) {
			frontX = 0;
		}
		frontRange -= 2;
		if (frontX > frontRange) {
			frontX = frontRange;
		}

		if (dk == 4) {
			frontOffsetY = offsetY - 14;
		}

		// State 3 shows the foreground layer instead of the background image
		if (dk == 3) {
			geese.drawFrameAt(g, alignX(-frontX, foregroundWidth, 6), alignY(0, geese.frameHeight, 6) - 10 + frontOffsetY);
		} else {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawImage(backgroundImage, 0, -menuY, 0);
		}

		int lift = 10 - offsetY;

		// Back layer
		int backRange = backWidth - screenWidth;
		int backX;
		// Multiplies before shifting so the 8.8 fraction is kept. Example: xScroll 0x1000 (16 px),
		// backRange 100, viewRange 200 gives 1600/200 = 8. The product must fit in an int.
		if ((backX = (xScroll * backRange >> 8) / viewRange) < 0) {
			backX = 0;
		}
		backRange -= 2;
		if (backX > backRange) {
			backX = backRange;
		}

		if (dk == 1 || dk == 4) {
			// The drift moves one pixel every two ticks and wraps every 170 px.
			backSprite.drawFrameAt(g, alignX(-backX, backWidth, 6) - (animTick2 >> 1) % 170, alignY(0, backHeight, 6) - lift);
		}

		if (dk == 1) {
			starSprite1.drawFrameAt(g, alignX(-backX, backWidth, 6) - (animTick2 >> 1) % 170, alignY(0, backHeight, 6) - lift);
		}

		// Ground layer
		int groundY = screenHeight - (yScroll >> 8) - groundHeight - lift;
		plusSprite1.drawFrameAt(g, alignX(-scroll, groundWidth, 6), groundY);
		bonusSprite2.drawFrameAt(g, alignX(-scroll, groundWidth, 6), alignY(yScroll >> 8, groundHeight, 6) - lift);

		// Badge layer, skewed row by row for a perspective effect
		int badgeCenter = badgeWidth - groundWidth >> 1;
		int badgeRange = badgeWidth - screenWidth;
		int badgeX;
		if ((badgeX = (xScroll * badgeRange >> 8) / viewRange) < 0) {
			badgeX = 0;
		}
		badgeRange -= 2;
		if (badgeX > badgeRange) {
			badgeX = badgeRange;
		}
		// Per-row x step in 8.8 fixed. The shift is 9, not 8, because rows advance by 2. Over
		// badgeHeight/2 strips, rowX moves from scroll+badgeCenter to badgeX. Example: a
		// difference of 20 px with badgeHeight 40 gives a step of 512 per strip, 20 px in total.
		int steps = (badgeX - scroll - badgeCenter << 9) / badgeHeight;
		int rowX = scroll + badgeCenter << 8;
		int row = badgeHeight;
		int badgeY = alignY(0, badgeHeight, 6) - lift;

		// Small screens draw the badge as 2 px strips for the skew; taller screens draw it once,
		// unskewed.
		if (screenHeight < 170) {
			// The bound is inclusive, so badgeHeight/2 + 1 strips are drawn.
			for (; row >= 0; row -= 2) {
				g.setClip(0, screenHeight - row - lift, screenWidth, 2);
				g.drawImage(menuBoxImg, alignX(-rowX >> 8, badgeWidth, 6), badgeY, 0);
				rowX += steps;
			}
		} else {
			g.setClip(0, screenHeight - badgeHeight - lift, screenWidth, badgeHeight);
			g.drawImage(menuBoxImg, alignX(-rowX >> 8, badgeWidth, 6), badgeY, 0);
		}

		// Foreground layer per state
		switch (dk) {
			case 1:
				geese.drawFrameAt(g, alignX(-scroll, groundWidth, 6), alignY(yScroll >> 8, groundHeight, 6) - lift);
				drawSceneEffects(g, scroll, -offsetY + 32);
				return;
			case 2:
				geese.drawFrameAt(g, alignX(-scroll, groundWidth, 6), alignY(yScroll >> 8, groundHeight, 6) - lift);
				return;
			case 4:
				geese.drawFrameAt(g, alignX(-scroll, groundWidth, 6), alignY(yScroll >> 8, groundHeight, 6) - lift);
				break;
			default:
				break;
		}
	}

	// 2-point linear gradient across the screen width, in 16 px columns
	//  y top of the region
	//  h height in pixels
	//  startColor left colour as 0x00RRGGBB (8.8 fixed internally)
	//  endColor right colour
	private void drawBar(final Graphics g, final int y, final int h, final int startColor, final int endColor) {
		// Each channel becomes 8.8 fixed, so the truncated per-step deltas keep a fraction.
		int sr = (startColor & 0xFF0000) >> 8;
		int sg = (startColor & 0x00FF00);
		int sb = (startColor & 0x0000FF) << 8;

		final int er = (endColor & 0xFF0000) >> 8;
		final int eg = (endColor & 0x00FF00);
		final int eb = (endColor & 0x0000FF) << 8;

		final int dr = er - sr;
		final int dg = eg - sg;
		final int db = eb - sb;

		final int gradLen = this.screenWidth >> 2;
		// Equals screenWidth >> 4, one step per 16 px column. screenWidth below 16 divides by
		// zero.
		final int steps = gradLen >> 2;

		final int colDr = dr / steps;
		final int colDg = dg / steps;
		final int colDb = db / steps;

		for (int x = 0; x < this.screenWidth; x += 16) {
			g.setColor(sr >> 8, sg >> 8, sb >> 8);
			g.fillRect(x, y, 16, h);
			sr += colDr;
			sg += colDg;
			sb += colDb;
		}
	}

	// 2-point linear gradient down the screen, in 2 px rows
	//  y top of the region
	//  h height in pixels
	//  startColor top colour 0x00RRGGBB
	//  endColor bottom colour
	private void drawRowGradient(final Graphics g, int y, final int h, final int startColor, final int endColor) {
		int sr = (startColor & 0xFF0000) >> 8;
		int sg = (startColor & 0x00FF00);
		int sb = (startColor & 0x0000FF) << 8;

		final int er = (endColor & 0xFF0000) >> 8;
		final int eg = (endColor & 0x00FF00);
		final int eb = (endColor & 0x0000FF) << 8;

		final int dr = er - sr;
		final int dg = eg - sg;
		final int db = eb - sb;

		// h must be at least 2, or this divides by zero.
		final int rowDr = dr / (h >> 1);
		final int rowDg = dg / (h >> 1);
		final int rowDb = db / (h >> 1);

		final int endY = y + h;

		for (; y < endY; y += 2) {
			g.setColor(sr >> 8, sg >> 8, sb >> 8);
			g.fillRect(0, y, this.screenWidth, 2);
			sr += rowDr;
			sg += rowDg;
			sb += rowDb;
		}
		// Only for even h does y land exactly on endY, and one more 1 px line is drawn there.
		if (y == endY) {
			g.setColor(sr >> 8, sg >> 8, sb >> 8);
			g.fillRect(0, y, this.screenWidth, 1);
		}
	}

	// Menu panel: gradient background, panel image, bottom bar and soft-key labels.
	//  leftText   text id of the left soft key (-1 = none, 77 = drawn arrows)
	//  rightText  text id of the right soft key (-1 = none)
	//  layout     1 = single panel image at the top, 3 = two panel halves centred
	private void drawBackdrop(Graphics g, int leftText, int rightText, int layout) {

		int panelTop = screenHeight >> 2;

		g.setColor(backgroundColor);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.fillRect(0, panelTop, screenWidth, screenHeight - panelTop);

		drawRowGradient(g, 0, panelTop, this.accentColor, this.backgroundColor);
		// With 15 rows of 2 px, this band ends exactly at screenHeight - 10, where the bottom bar
		// starts.
		drawRowGradient(g, screenHeight - 26, 15, backgroundColor, shadowColor);

		int panelY = 2;
		if (screenHeight >= 182) {
			panelY = 4;
		}
		if (layout == 1) {
			g.setClip(0, panelY, screenWidth, 39);
			g.drawImage(mainMenuImg, screenWidth - mainMenuImg.getWidth() >> 1, panelY, 0);
		} else if (layout == 3) {
			int panelX = screenWidth - mainMenuImg.getWidth() >> 1;
			// Parsed as (screenHeight - 88) >> 1. Example: height 208 gives 60.
			int centerY = screenHeight - 78 - 10 >> 1;
			g.setClip(panelX + 4, centerY - 1, screenWidth, 52);
			g.drawImage(mainMenuImg, panelX + 4, centerY - 39 - 1, 0);
			g.setClip(panelX, centerY + 42, screenWidth, 39);
			g.drawImage(mainMenuImg, panelX, centerY + 42, 0);
		}

		g.setClip(0, 0, screenWidth, screenHeight);
		g.drawImage(bottomBarImage, 0, screenHeight - 10, 0);

		int textY = screenHeight - 10;

		// Left soft key
		int font = 2;
		if (leftText >= 0) {
			if (leftText == 77) {
				// Left and right arrow glyphs
				g.setClip(0, 0, screenWidth, screenHeight);
				// Moves textY to the arrows' centre line; it is restored below for the right key.
				textY += 5;
				g.setColor(16777215);
				g.fillRect(4, textY, 2, 1);
				g.fillRect(6, textY - 1, 2, 3);
				g.fillRect(8, textY - 2, 2, 5);
				g.fillRect(14, textY - 2, 2, 5);
				g.fillRect(16, textY - 1, 2, 3);
				g.fillRect(18, textY, 2, 1);
				textY = screenHeight - 10;
			} else {
				final String leftLabel = readText(leftText);
				if (measureText(leftLabel, 2) + 3 > screenWidth >> 1) {
					font = 1;
				}
				drawText(g, leftLabel, 3, textY, font, 0);
			}
		}

		// Right soft key
		if (rightText >= 0) {
			final String rightLabel = readText(rightText);
			// font is shared with the left key, so once the left label forced font 1, the right
			// label keeps it.
			if (measureText(rightLabel, 2) + 3 > screenWidth >> 1) {
				font = 1;
			}
			drawText(g, rightLabel, screenWidth - 3 - measureText(rightLabel, font), textY, font, 0);
		}

		// Centred text when no soft key is shown
		if (leftText == -1 && rightText == -1) {
			int centerFont = 2;
			final String centerLabel = readText(32);
			if (measureText(centerLabel, 2) > screenWidth - 4) {
				centerFont = 1;
			}
			drawText(g, centerLabel, screenWidth - measureText(centerLabel, centerFont) >> 1, textY, centerFont, 0);
		}

		g.setClip(0, 0, screenWidth, screenHeight);
	}

	// Fill a triangle using horizontal scanline interpolation.
	// All coordinates in screen pixels (not fixed-point).
	//
	// x1, y1 first vertex
	// x2, y2 second vertex
	// x3, y3 third vertex
	private void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
		int tmp;

		// Sort by y
		if (y1 > y2) {
			tmp = x1;
			x1 = x2;
			x2 = tmp;
			tmp = y1;
			y1 = y2;
			y2 = tmp;
		}
		if (y2 > y3) {
			tmp = x2;
			x2 = x3;
			x3 = tmp;
			tmp = y2;
			y2 = y3;
			y3 = tmp;
		}
		if (y1 > y2) {
			tmp = x1;
			x1 = x2;
			x2 = tmp;
			tmp = y1;
			y1 = y2;
			y2 = tmp;
		}

		// Edge widths in 16.16 fixed point
		final int shift = 16;
		// 16.16 fixed edges; coordinates must stay within about ±32767 to avoid overflow.
		int dx1 = x2 - x1 << shift;  // edge x1 to x2
		int dx2 = x3 - x1 << shift;  // edge x1 to x3
		int dx3 = x3 - x2 << shift;  // edge x2 to x3

		int rowsTop = y2 - y1;
		int rowsLong = y3 - y1;
		int rowsBottom = y3 - y2;

		int curX = x1 << shift;      // long edge x1 to x3
		int curX2;                   // short edges
		int step1, step2, step3;

		// A zero-height edge gets step 0 instead of a division by zero.
		if (rowsTop != 0) {
			step1 = dx1 / rowsTop;
			curX2 = curX;
		} else {
			step1 = 0;
			curX2 = x2 << shift;  // flat top: start the short edge at x2
		}

		if (rowsLong != 0) {
			step2 = dx2 / rowsLong;
		} else {
			step2 = 0;
		}
		if (rowsBottom != 0) {
			step3 = dx3 / rowsBottom;
		} else {
			step3 = 0;
		}

		// Phase 1: y1 down to y2
		while (rowsTop > 0) {
			int xStart = curX >> shift;
			int xEnd = curX2 >> shift;
			if (xEnd > xStart) {
				g.fillRect(xStart, y1, xEnd - xStart, 1);
			} else {
				g.fillRect(xEnd, y1, xStart - xEnd, 1);
			}
			curX += step2;
			curX2 += step1;
			rowsTop--;
			y1++;
		}

		// Phase 2: y2 down to y3
		while (rowsBottom > 0) {
			int xStart = curX >> shift;
			int xEnd = curX2 >> shift;
			if (xEnd > xStart) {
				g.fillRect(xStart, y1, xEnd - xStart, 1);
			} else {
				g.fillRect(xEnd, y1, xStart - xEnd, 1);
			}
			curX += step2;
			curX2 += step3;
			rowsBottom--;
			y1++;
		}
	}

	/**
	 * Draws the current screen, chosen by state. Some branches also handle input: once their
	 * message box is done, a fire or soft key press changes dialogMode or calls setScreen. After
	 * the state branch, a white full-screen flash is drawn while freezeFrames is positive, followed by
	 * the finished band.
	 */
	public final void render(Graphics graphics) {
		if (screen == 28) {
			drawBackdrop(graphics, 20, -1, 2);
			if (!showMessage(graphics, 33, 7, (screenHeight >> 2) + 4, screenWidth - 14,
					(screenHeight * 7) >> 7) && (firePressed || confirmPressed)) {
				clearKeys();
				// Rank 9 is the last of the ten rows listed on the table screen, so any score
				// above it earns a place. nameSlot tells name entry which table (1 here) it is
				// filling.
				if (getHighScore(9, 1) < all) {
					nameSlot = 1;
					setScreen(26);
				} else {
					setScreen(13);
				}
			}

			int textY = screenHeight >> 1;
			String scoreText = Integer.toString(all);
			drawText(graphics, scoreText,
					(screenWidth - measureText(scoreText, 1)) >> 1, textY + 15, 1, 20);
		} else if (screen == 11) {
			// Each colour scheme owns four labels starting at base. They are the name at base, the
			// title at base + 1, and the left and right bar labels at base + 2 and base + 3.
			// Scheme 1 uses labels 4 to 7.
			int base = language << 2;
			drawBackdrop(graphics, -1, -1, 0);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.drawImage(bottomBarImage, 0, screenHeight - 10, 0);
			int barY = screenHeight - 10;
			int font = 2;
			String leftLabel = labels[base + 2];
			if (measureText(leftLabel, 2) + 3 > screenWidth >> 1) {
				font = 1;
			}

			drawText(graphics, leftLabel, 3, barY, font, 0);
			// A selectedIndex of -1 leaves the right bar label off.
			if (selectedIndex != -1) {
				String rightLabel = labels[base + 3];
				// The font carries over from the left label, so once either label needs the small
				// font, the right label uses it too.
				if (measureText(rightLabel, 2) + 3 > screenWidth >> 1) {
					font = 1;
				}

				drawText(graphics, rightLabel, screenWidth - 3 - measureText(rightLabel, font),
						barY, font, 0);
			}

			graphics.setClip(0, 0, screenWidth, screenHeight);
			drawBar(graphics, 10, 13, selectionColor, backColor);
			drawBar(graphics, 8, 1, selectionColor, backColor);
			drawBar(graphics, 24, 1, selectionColor, backColor);
			int flagTop = (screenHeight * 26) / 128;
			if (screenHeight < 200) {
				flagTop += 10;
			}

			int flagWidth = 44;
			int flagHeight = 24;
			if (screenWidth < 160) {
				flagWidth = 33;
				flagHeight = 18;
				flagTop += 5;
			}

			int gap = (screenHeight * 8) / 208;
			// The two flags and the gap are centred together. For example, width 176, 44 px flags
			// and gap 8 give flagX 40.
			int flagX = (screenWidth - flagWidth * 2 - gap) >> 1;
			int flagY = flagTop + (flagHeight >> 1);
			graphics.setColor(279952);
			graphics.fillRect(flagX, flagY, flagWidth, flagHeight);
			graphics.setColor(16646155);
			graphics.fillRect(flagX + (flagWidth + gap), flagY, flagWidth,
					flagHeight);
			graphics.drawLine(flagX, flagY, flagX + flagWidth - 1,
					flagY + flagHeight - 1);
			graphics.drawLine(flagX + 1, flagY, flagX + flagWidth - 1,
					flagY + flagHeight - 2);
			graphics.drawLine(flagX, flagY + 1, flagX + flagWidth - 2,
					flagY + flagHeight - 1);
			graphics.drawLine(flagX, flagY + flagHeight - 1, flagX + flagWidth
					- 1, flagY);
			graphics.drawLine(flagX + 1, flagY + flagHeight - 1, flagX
					+ flagWidth - 1, flagY + 1);
			graphics.drawLine(flagX, flagY + flagHeight - 2, flagX + flagWidth
					- 2, flagY);
			graphics.setColor(16777215);
			graphics.drawLine(flagX, flagY + 2, flagX + flagWidth - 3,
					flagY + flagHeight - 1);
			graphics.drawLine(flagX + 2, flagY, flagX + flagWidth - 1,
					flagY + flagHeight - 3);
			graphics.drawLine(flagX + 2, flagY + flagHeight - 1, flagX
					+ flagWidth - 1, flagY + 2);
			graphics.drawLine(flagX, flagY + flagHeight - 3, flagX + flagWidth
					- 3, flagY);
			graphics.fillRect(flagX,
					flagY + (flagHeight >> 1) - 3, flagWidth, 1);
			graphics.fillRect(flagX,
					flagY + (flagHeight >> 1) + 3, flagWidth, 1);
			graphics.fillRect(flagX + (flagWidth >> 1) - 3, flagY, 1,
					flagHeight);
			graphics.fillRect(flagX + (flagWidth >> 1) + 3, flagY, 1,
					flagHeight);
			graphics.setColor(16646155);
			graphics.fillRect(flagX, flagY + (flagHeight >> 1) - 2, flagWidth,
					5);
			graphics.fillRect(flagX + (flagWidth >> 1) - 2, flagY, 5,
					flagHeight);
			graphics.setColor(16777215);
			graphics.fillRect(flagX + (flagWidth + gap), flagY, flagWidth,
					flagHeight >> 1);
			graphics.setColor(8447);
			int halfWidth = flagWidth >> 1;
			int halfHeight = flagHeight >> 1;
			// triangle width grows in 8.8 fixed point per row
			int span = 1;
			// Worked example for the 44x24 flag: halfWidth 22, halfHeight 12, step = 5632 / 12 =
			// 469. Span starts at 1, so row 0 is 0 px wide and row 12 is 5629 >> 8 = 21 px wide.
			int step = (halfWidth << 8) / halfHeight;
			int secondX = flagX + (flagWidth + gap);

			// Each row is drawn twice, mirrored from the top and bottom edges, and the two copies
			// meet at row halfHeight. Row 0 is drawn 0 px wide, so its bottom copy at flagY +
			// flagHeight, one row below the flag, never shows.
			for (int row = 0; row <= halfHeight; ++row) {
				graphics.fillRect(secondX, flagY + row, span >> 8, 1);
				graphics.fillRect(secondX, flagY + flagHeight - row,
						span >> 8, 1);
				span += step;
			}

			int firstX = secondX - (flagWidth + gap);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.setColor(16777215);
			if ((flashCounter & 7) < 4) {
				// The box steps by flag size plus gap: column language % 3, row language /
				// 3. It shows for 4 of every 8 frames.
				int boxX = firstX + (flagWidth + gap) * (language % 3);
				int boxY = flagY + (flagHeight + gap) * (language / 3);
				graphics.drawRect(boxX - 2, boxY - 2,
						flagWidth + 3, flagHeight + 3);
				graphics.drawRect(boxX - 1, boxY - 1, flagWidth + 1,
						flagHeight + 1);
			}

			int leftSpan;
			if (screenWidth < 160) {
				leftSpan = 100;
			} else {
				leftSpan = 130;
			}
			int leftArrowX = (screenWidth - leftSpan) >> 1;
			int arrowY = (screenHeight * 82) / 128;
			if (screenHeight < 200) {
				arrowY += 15;
			}

			// Each arrow is an 8x7 window into mainMenuImg at image row 13. The left arrow takes
			// image columns 0..7; the right one is shifted so columns 8..15 show.
			graphics.setClip(leftArrowX, arrowY, 8, 7);
			graphics.drawImage(mainMenuImg, leftArrowX, arrowY - 13, 0);
			int rightSpan;
			if (screenWidth < 160) {
				rightSpan = 100;
			} else {
				rightSpan = 130;
			}
			int rightArrowX = ((screenWidth + rightSpan) >> 1) - 8;
			graphics.setClip(rightArrowX, arrowY, 8, 7);
			graphics.drawImage(mainMenuImg, rightArrowX - 8,
					arrowY - 13, 0);
			int titleFont = 2;
			String title = labels[base + 1];
			if (measureText(title, 2) > screenWidth - 6) {
				titleFont = 1;
			}

			drawText(graphics, title, (screenWidth - measureText(title, titleFont)) >> 1, 11,
					titleFont, 20);
			String name = labels[base];
			drawText(graphics, name, (screenWidth - measureText(name, 1)) >> 1,
					arrowY - 1, 1, 0);
		} else if (screen == 29) {
			graphics.setColor(highlightColor);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			int logoX = (screenWidth - geese.frameWidth) >> 1;
			int logoY = ((screenHeight - geese.frameHeight) >> 1) - 5;
			geese.drawFrameAt(graphics, logoX, logoY);
		} else if (screen == 23) {
			int top = (screenHeight - 78 - 10) >> 1;
			graphics.setColor(backgroundColor);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			drawRowGradient(graphics, top + 71, screenHeight - top - 71
					- 10 - 10, 681921, backgroundColor);
			if (menuAnimTime != 0) {
				int originX = screenWidth >> 1;
				int originY = top + 71;
				int fade;
				// For flashCounter 0..15 the fade ramps up by 16 per frame, from 0 to 240. After
				// that it swings on a sine around 191 and is clamped to 256.
				if ((fade = flashCounter << 4) > 255
						&& (fade = (sin((flashCounter << 4) - 255 + 90) >> 2) + 255 - 64) > 255) {
					fade = 256;
				}

				// Blue stays 0xf8. Red is 115 * fade / 256 and green is 136 + 58 * fade / 256, so
				// at fade 256 the colour is red 115, green 194.
				graphics.setColor(0xf8 | 115 * fade >> 8 << 16
						| 136 + (58 * fade >> 8) << 8);
				// Clipping to rows above originY keeps only the upper half of the fan, above the
				// logo.
				graphics.setClip(0, 0, screenWidth, originY);
				// rotating fan of rays behind the logo
				int reach = -(isqrt(screenWidth * screenWidth + screenHeight * screenHeight) + 2);
				// Spread is the sideways offset that gives each ray a 7-degree half-angle at that
				// reach. The two far corners of each triangle sit at +spread and -spread.
				int spread = sin(7) * reach / sin(-83);
				int otherReach = reach;
				int otherSpread = -spread;
				// Java's remainder keeps the sign, so the start angle runs from 15 down to -14.
				// The fan turns one step per frame and repeats every 30 frames. Seven rays 30
				// apart cover half a turn.
				int angle = -flashCounter % 30 + 15;

				for (int ray = 0; ray <= 6; ++ray) {
					int sinA = sin(angle);
					int cosA = sin(angle - 90);
					fillTriangle(graphics, originX + ((reach * cosA - spread * sinA) >> 8),
							originY + ((reach * sinA + spread * cosA) >> 8),
							originX + ((otherReach * cosA - otherSpread * sinA) >> 8),
							originY + ((otherReach * sinA + otherSpread * cosA) >> 8),
							originX, originY);
					angle += 30;
				}
			}

			int logoX = (screenWidth - mainMenuImg.getWidth()) >> 1;
			// The logo is drawn in two clipped slices. Image rows from 39 down go at the top,
			// shifted 4 px right, and rows 0..38 go below at top + 42.
			graphics.setClip(logoX + 4, top - 1, screenWidth, 52);
			graphics.drawImage(mainMenuImg, logoX + 4, top - 39 - 1,
					0);
			graphics.setClip(logoX, top + 42, screenWidth, 39);
			graphics.drawImage(mainMenuImg, logoX, top + 42, 0);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.drawImage(bottomBarImage, 0, screenHeight - 10, 0);
			// The bar fills in eighths: menuIndex 0 shows 1/8 of the width and menuIndex 7 the whole
			// width, so width 176 at menuIndex 3 shows 88 px.
			graphics.setClip(0, 0, (screenWidth * (menuIndex + 1)) / 8, screenHeight);
			drawRowGradient(graphics, screenHeight - 9, 9, panelTopColor, panelMiddleColor);
			if (menuAnimTime == 0) {
				int font = 2;
				String prompt = readText(32);
				if (measureText(prompt, 2) > screenWidth - 4) {
					font = 1;
				}

				drawText(graphics, prompt, (screenWidth - measureText(prompt, font)) >> 1, screenHeight - 10,
						font, 0);
			} else if ((flashCounter & 15) <= 7) {
				String prompt = readText(3);
				int font = 2;
				if (measureText(prompt, 2) > screenWidth - 4) {
					font = 1;
				}

				drawText(graphics, prompt, (screenWidth - measureText(prompt, font)) >> 1, screenHeight - 10,
						font, 0);
			}

			textPage = -1;
			drawParagraph(graphics, 41, 0, screenHeight - 21, screenWidth, -1, -1);
		} else if (screen == 22) {
			if (secondaryIndex == 0) {
				drawBackdrop(graphics, 36, 22, 1);
				int lineStep;
				// The line step is 11/128 of the height but never less than 11 px.
				if ((lineStep = (11 * screenHeight) / 128) < 11) {
					lineStep = 11;
				}

				int lineY = (screenHeight - 22) >> 1;

				for (int item = 0; item < 3; ++item) {
					int style = 8;
					if (item == menuIndex) {
						graphics.setClip(0, 0, screenWidth, screenHeight);
						drawBar(graphics, lineY + 1, 9, selectionColor, backColor);
						style = 20;
					}

					String label = readText(150 + item);
					if ((flashCounter & 7) < 5 || item != menuIndex) {
						drawText(graphics, label, (screenWidth - measureText(label, 1)) >> 1, lineY, 1, style);
					}

					lineY += lineStep;
				}
			} else {
				if (menuIndex < 7) {
					drawBackdrop(graphics, 77, 22, 0);
				} else {
					drawBackdrop(graphics, -1, 22, 0);
				}

				graphics.setClip(0, 0, screenWidth, screenHeight);
				drawBar(graphics, 7, 9, selectionColor, backColor);
				drawBar(graphics, 5, 1, selectionColor, backColor);
				drawBar(graphics, 17, 1, selectionColor, backColor);
				if (menuIndex < 3) {
					drawParagraph(graphics, 150, 0, 6, screenWidth, -1, -1);
				} else if (menuIndex < 7) {
					drawParagraph(graphics, 151, 0, 6, screenWidth, -1, -1);
				} else {
					drawParagraph(graphics, 152, 0, 6, screenWidth, -1, -1);
				}

				// canAdvance is cleared every frame and set only when drawParagraph returns
				// false for a page other than 7.
				canAdvance = false;
				if (menuIndex == 7) {
					drawParagraph(graphics, 200 + menuIndex, 5, (screenHeight - 21) >> 1, screenWidth - 10, 6, -1);
				} else if (!drawParagraph(graphics, 200 + menuIndex, 5, 25, screenWidth - 10, (9 * screenHeight) / 128, -1)) {
					canAdvance = true;
				}
			}
		} else if (screen == 26) {
			drawBackdrop(graphics, 20, -1, 2);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			drawBar(graphics, 3, 18, selectionColor, backColor);
			drawBar(graphics, 1, 1, selectionColor, backColor);
			drawBar(graphics, 22, 1, selectionColor, backColor);
			String title = readText(46 + nameSlot);
			int titleFont = 2;
			if (measureText(title, 2) > screenWidth - 4) {
				titleFont = 1;
			}

			drawText(graphics, title, (screenWidth - measureText(title, titleFont)) >> 1, 3,
					titleFont, 20);
			String heading = readText(49);
			int headingFont = 2;
			if (measureText(heading, 2) > screenWidth - 4) {
				headingFont = 1;
			}

			drawText(graphics, heading, (screenWidth - measureText(heading, headingFont)) >> 1, 11,
					headingFont, 20);
			String scoreLabel = readText(40);
			int scoreLabelFont = 2;
			if (measureText(scoreLabel, 2) > screenWidth - 4) {
				scoreLabelFont = 1;
			}

			drawText(graphics, scoreLabel, (screenWidth - measureText(scoreLabel, scoreLabelFont)) >> 1, 28,
					scoreLabelFont, 0);
			String scoreText = Integer.toString(all);
			drawText(graphics, scoreText, (screenWidth - measureText(scoreText, 2)) >> 1, 40, 2,
					20);
			int entryY = (screenHeight * 5) >> 3;
			if (nameSlot == 0) {
				String level = readText(85) + " " + readText(categoryIndex);
				int levelFont = 2;
				if (measureText(level, 2) > screenWidth - 4) {
					levelFont = 1;
				}

				drawText(graphics, level, (screenWidth - measureText(level, levelFont)) >> 1,
						56, levelFont, 16);
			} else {
				entryY -= 10;
			}

			String prompt = readText(91);
			int promptFont = 2;
			if (measureText(prompt, 2) > screenWidth - 4) {
				promptFont = 1;
			}

			drawText(graphics, prompt, (screenWidth - measureText(prompt, promptFont)) >> 1, entryY
					- 3, promptFont, 0);
			int charX = (screenWidth - 84) >> 1;
			entryY += 12;

			for (int slot = 0; slot < 6; ++slot) {
				// playerName must hold at least 6 characters. The six cells are 14 px apart, 84 px
				// in all, centred on the screen.
				char letter = playerName.charAt(slot);
				String letterText = "" + letter;
				if (slot == menuIndex) {
					drawText(graphics, "{", charX + 6, entryY - 6, 1, 8);
					drawText(graphics, "}", charX + 6, entryY + 7, 1, 8);
					if ((flashCounter & 7) < 3) {
						letterText = "";
					}
				}

				// letterText is the "" literal only when the blink above blanked it. "" + letter
				// always holds one character, so the reference test tells the two cases apart.
				if (letterText != "") {
					// A space is shown as a 5 px underline with a one-pixel black shadow, so an
					// empty slot stays visible.
					if (letter != ' ') {
						drawText(graphics, letterText, charX + 8
								- (measureText(letterText, 1) >> 1),
								entryY, 1, 20);
					} else {
						graphics.setClip(0, 0, screenWidth, screenHeight);
						graphics.setColor(0);
						graphics.fillRect(charX + 6 + 1, entryY + 7
								+ 1, 5, 1);
						graphics.setColor(16776960);
						graphics.fillRect(charX + 6, entryY + 7,
								5, 1);
					}
				}

				charX += 14;
			}
		} else if (screen == 18) {
			drawBackdrop(graphics, 77, 93, 3);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			drawBar(graphics, 3, 18, selectionColor, backColor);
			drawBar(graphics, 1, 1, selectionColor, backColor);
			drawBar(graphics, 22, 1, selectionColor, backColor);
			String title = readText(46 + menuIndex);
			int titleFont = 2;
			if (measureText(title, 2) > screenWidth - 4) {
				titleFont = 1;
			}

			drawText(graphics, title, (screenWidth - measureText(title, titleFont)) >> 1, 3,
					titleFont, 20);
			String heading = readText(49);
			int headingFont = 2;
			if (measureText(heading, 2) > screenWidth - 4) {
				headingFont = 1;
			}

			drawText(graphics, heading, (screenWidth - measureText(heading, headingFont)) >> 1, 11,
					headingFont, 20);
			int rowY = (screenHeight >> 2) - 8;
			int rowStep = (screenHeight * 9) >> 7;

			for (int rank = 0; rank < 10; ++rank) {
				String points = Integer.toString(getHighScore(rank, menuIndex));
				int style = 8;
				// The highlighted row is hidden for frames 0..3 of every 8, using style -1 as the
				// marker that skips drawing.
				if (highScoreRank == rank && nameSlot == menuIndex) {
					if ((flashCounter & 7) <= 3) {
						style = -1;
					} else {
						style = 12;
					}
				}

				if (style != -1) {
					drawText(graphics, getHighScoreName(rank, menuIndex), 8, rowY, 3,
							style);
					drawText(graphics, points, screenWidth - 8
							- measureText(points, 3), rowY, 3, 12);
				}

				rowY += rowStep;
			}
		} else if (screen == 17) {
			if (dialogMode < 4) {
				drawBackdrop(graphics, 20, 93, 3);
			} else {
				drawBackdrop(graphics, 20, -1, 3);
			}

			graphics.setClip(0, 0, screenWidth, screenHeight);
			drawBar(graphics, 5, 11, selectionColor, backColor);
			drawBar(graphics, 3, 1, selectionColor, backColor);
			drawBar(graphics, 17, 1, selectionColor, backColor);
			int bandY = ((screenHeight - 12) >> 1) - 4;
			drawBar(graphics, bandY + 2, 8, boxBottomColor, boxTopColor);
			drawBar(graphics, bandY, 1, boxBottomColor, boxTopColor);
			drawBar(graphics, bandY + 11, 1, boxBottomColor, boxTopColor);
			drawParagraph(graphics, 63, 0, bandY, screenWidth, -1, -1);
			if (ladderCursor != ladderProgress) {
				drawText(graphics, "{", (screenWidth - measureText("{", 1)) >> 1, bandY - 15,
						1, 0);
			}

			if (ladderCursor > 1) {
				drawText(graphics, "}", (screenWidth - measureText("}", 1)) >> 1, bandY + 15,
						1, 0);
			}

			int faceY = ((screenHeight - faceWidth - 4) >> 1) - 2;
			int faceX = ((screenWidth - faceHeight - 3) >> 2) - 5;
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.setColor(iconBackgroundColor);
			graphics.fillRect(faceX, faceY, faceWidth,
					faceHeight);
			graphics.setColor(borderColor2);
			graphics.drawRect(faceX - 1, faceY - 1,
					faceWidth + 1, faceHeight + 1);
			graphics.setClip(faceX, faceY, faceWidth, faceHeight);
			graphics.drawImage(facesImage, faceX, faceY - (playerFighter
					+ 9) * faceHeight, 0);
			int ladderX = (((screenWidth - faceWidth - 4) * 3) >> 2) + 9;
			// The ladder starts where round 0 falls, so the current round (ladderCursor - 1) lines up
			// with faceY. Earlier rounds rise above it by faceHeight + 7 each. ladderCursor must be
			// 1..6, because stageScores is also indexed by ladderCursor - 1.
			int ladderY = faceY + (faceHeight + 7) * (ladderCursor - 1);

			for (int round = 0; round < 6; ++round) {
				int face = ladder[round];
				if (round != ladderCursor - 1) {
					graphics.setColor(barColor);
				} else {
					graphics.setColor(iconBackgroundColor);
				}

				// Rounds at or past ladderProgress show face 7 instead of their own face.
				if (round >= ladderProgress) {
					face = 7;
				}

				// Ladder cells are drawn only when they fall between y 18 and height - 36, clear
				// of the header and footer text.
				if (ladderY > 18 && ladderY < screenHeight - 36) {
					graphics.setClip(0, 0, screenWidth, screenHeight);
					graphics.fillRect(ladderX, ladderY, faceWidth,
							faceHeight);
					graphics.setColor(borderColor2);
					graphics.drawRect(ladderX - 1, ladderY - 1,
							faceWidth + 1, faceHeight + 1);
					graphics.setClip(ladderX, ladderY, faceWidth,
							faceHeight);
					graphics.drawImage(facesImage, ladderX,
							ladderY - face * faceHeight, 0);
				}

				ladderY -= faceHeight + 7;
			}

			drawParagraph(graphics, 46, 0, 5, screenWidth, -1, 20);
			graphics.setColor(backgroundColor);
			graphics.setClip(ladderX - 2, 18, faceWidth + 6,
					10);
			drawRowGradient(graphics, 0, screenHeight >> 2, accentColor, backgroundColor);
			graphics.setClip(ladderX - 2, 0, faceWidth + 6, screenHeight);
			graphics.fillRect(screenWidth >> 1, screenHeight - 32, screenWidth >> 1, 9);
			drawRowGradient(graphics, screenHeight - 26, 15, backgroundColor, shadowColor);
			String roundText = readText(64) + " " + ladderCursor;
			drawText(graphics, roundText, (screenWidth - measureText(roundText, 2)) >> 1, 18, 2, 8);
			drawText(graphics, readText(5) + ": " + stageScores[ladderCursor - 1], 6, screenHeight - 39, 2, 8);
			drawText(graphics, readText(84) + " " + all, 6, screenHeight - 31, 2, 8);
			String level = readText(85) + " " + readText(categoryIndex);
			int levelFont = 2;
			if (measureText(level, 2) > screenWidth - 4) {
				levelFont = 1;
			}

			drawText(graphics, level, 6, screenHeight - 23, levelFont, 8);
			if (dialogMode != 0) {
				int message = 118 + ladderCursor;
				if (dialogMode == 2) {
					message = 149;
				}

				if (dialogMode == 3) {
					message = 146;
				}

				if (dialogMode == 4) {
					message = 33;
				}

				if (dialogMode == 5) {
					message = 34;
				}

				if (!showMessage(graphics, message, 7, (screenHeight >> 2) - 4, screenWidth - 14,
						(screenHeight * 8) >> 7) && (firePressed || confirmPressed)) {
					clearKeys();
					// Dismissing message 33 (mode 4) moves on to mode 5. When unlockedFighters is under
					// 7, the return lets message 34 be shown on the next frame. At 7 it falls
					// straight through to the mode 5 reset in the same press.
					if (dialogMode == 4) {
						dialogMode = 5;
						if (unlockedFighters < 7) {
							return;
						}
					}

					// Mode 5 ends the run. Progress is cleared, unlockedFighters goes up by one but not
					// past 7, and the six round scores are zeroed. The score then goes to name
					// entry for table 0 if it beats rank 9; otherwise saveState runs and
					// screen 13 opens.
					if (dialogMode == 5) {
						roundProgress = 0;
						unlockedFighters++;
						if (unlockedFighters > 7) {
							unlockedFighters = 7;
						}

						ladderProgress = 1;
						for (int round = 0; round < 6; round++) {
							stageScores[round] = 0;
						}

						if (getHighScore(9, 0) < all) {
							nameSlot = 0;
							setScreen(26);
							return;
						}

						saveState();
						setScreen(13);
						return;
					}

					// Dismissing mode 3 while unlockedFighters is exactly 4 chains into mode 1; every
					// other dismissal closes the dialog.
					if (dialogMode == 3 && unlockedFighters == 4) {
						dialogMode = 1;
					} else {
						dialogMode = 0;
					}
				}

				// This extra line is drawn under the message for modes 3 and 4 only. It is skipped
				// on any frame that returned above.
				if (dialogMode == 3) {
					String levelName = readText(categoryIndex);
					int levelNameFont = 2;
					if (measureText(levelName, 2) > screenWidth - 24) {
						levelNameFont = 1;
					}

					drawText(graphics, levelName, (screenWidth - measureText(levelName, levelNameFont)) >> 1,
							(screenHeight * 8) >> 4, levelNameFont, 0);
				} else if (dialogMode == 4) {
					int scoreY = (screenHeight * 8) >> 4;
					String scoreText = Integer.toString(all);
					drawText(graphics, scoreText, (screenWidth - measureText(scoreText, 1)) >> 1, scoreY, 2, 20);
					String levelText = readText(85) + " " + readText(categoryIndex);
					drawText(graphics, levelText, (screenWidth - measureText(levelText, 1)) >> 1, scoreY + 10, 1, 20);
				}
			}
		} else if (screen == 16) {
			drawBackdrop(graphics, 36, 22, 1);
			int lineY = (screenHeight - 15) >> 1;
			int lineStep = (screenHeight * 10) >> 7;
			int optionCount = 3;
			if (useExtendedMenu) {
				optionCount = 4;
				// With the fourth option, the list moves up half a step so it stays centred.
				lineY -= lineStep >> 1;
			}

			for (int option = 0; option < optionCount; ++option) {
				int style = 8;
				if (option == menuIndex) {
					graphics.setClip(0, 0, screenWidth, screenHeight);
					drawBar(graphics, lineY + 1, 9, selectionColor, backColor);
					style = 20;
				}

				String label = readText(65 + option);
				switch (option) {
				case 0:
					if (!musicEnabled) {
						label = label + " "
								+ readText(74);
						break;
					}
					label = label + " "
							+ readText(73);
					break;
				case 1:
					label = label + " "
							+ roundTime;
					break;
				case 2:
					if (easyControls) {
						label = label + " "
								+ readText(75);
						break;
					}
					label = label + " "
							+ readText(76);
					break;
				case 3:
					label = label + " "
							+ readText(54);
					break;
				default:
					break;
				}

				if ((flashCounter & 7) <= 3 || option != menuIndex) {
					int font = 2;
					if (measureText(label, 2) > screenWidth - 4) {
						font = 1;
					}

					drawText(graphics, label, (screenWidth - measureText(label, font)) >> 1, lineY, font, style);
				}

				lineY += lineStep;
			}
		} else if (screen == 15) {
			drawBackdrop(graphics, -1, -1, 3);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			drawBar(graphics, 5, 11, selectionColor, backColor);
			drawBar(graphics, 3, 1, selectionColor, backColor);
			drawBar(graphics, 17, 1, selectionColor, backColor);
			int bandY = ((screenHeight - 12) >> 1) - 4;
			drawBar(graphics, bandY + 2, 8, boxBottomColor, boxTopColor);
			drawBar(graphics, bandY, 1, boxBottomColor, boxTopColor);
			drawBar(graphics, bandY + 11, 1, boxBottomColor, boxTopColor);
			String title = readText(gameMode);
			int titleFont = 2;
			if (measureText(title, 2) > screenWidth - 4) {
				titleFont = 1;
			}

			drawText(graphics, title, (screenWidth - measureText(title, titleFont)) >> 1, 5,
					titleFont, 20);
			drawParagraph(graphics, 63, 0, bandY, screenWidth, -1, -1);
			int faceY = ((screenHeight - faceHeight - 3) >> 1) - 2;
			int faceX = ((screenWidth - faceWidth - 4) >> 2) - 5;
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.setColor(iconBackgroundColor);
			graphics.fillRect(faceX, faceY, faceWidth,
					faceHeight);
			graphics.setColor(borderColor2);
			graphics.drawRect(faceX - 1, faceY - 1,
					faceWidth + 1, faceHeight + 1);
			drawParagraph(graphics, 24 + playerFighter, faceX, faceY + faceHeight + 1,
					-1, -1, -1);
			graphics.setClip(faceX, faceY, faceWidth, faceHeight);
			graphics.drawImage(facesImage, faceX, faceY - (playerFighter
					+ 9) * faceHeight, 0);
			int opponentFace = this.opponentFighter;
			// Stage 47 shows face 7 and name text 43 in place of the opponent's own.
			if (gameMode == 47) {
				opponentFace = 7;
			}

			int opponentX = (((screenWidth - faceWidth - 4) * 3) >> 2) + 9;
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.setColor(iconBackgroundColor);
			graphics.fillRect(opponentX, faceY, faceWidth,
					faceHeight);
			graphics.setColor(borderColor2);
			graphics.drawRect(opponentX - 1, faceY - 1,
					faceWidth + 1, faceHeight + 1);
			graphics.setClip(opponentX, faceY, faceWidth, faceHeight);
			graphics.drawImage(facesImage, opponentX, faceY - opponentFace * faceHeight, 0);
			int nameText;
			if (gameMode == 47) {
				nameText = 43;
			} else {
				nameText = 24 + opponentFace;
			}

			drawParagraph(graphics, nameText, opponentX + faceWidth + 1 - measureText("", nameText),
					faceY + faceHeight + 1, -1, -1, -1);
			// A ladderCursor of -1 hides the round caption.
			if (ladderCursor != -1) {
				String roundText = readText(64) + " " + ladderCursor;
				drawText(graphics, roundText, (screenWidth - measureText(roundText, 2)) >> 1,
						18, 2, 8);
			}

			drawParagraph(graphics, 114 + dk, 0, screenHeight - 23, screenWidth, -1,
					-1);
		} else if (screen == 14) {
			if (menuIndex >= unlockedFighters && menuIndex != 7) {
				drawBackdrop(graphics, -1, 22, 2);
			} else if (dialogMode != 0) {
				drawBackdrop(graphics, 20, 22, 2);
			} else {
				drawBackdrop(graphics, 36, 22, 2);
			}

			int nameText = 61;
			int spacing;
			// A locked slot (menuIndex at or past unlockedFighters but not 7) uses text 61 with a full
			// screen width of spacing. That leaves at most one copy on screen at a time.
			if (menuIndex >= unlockedFighters && menuIndex < 7) {
				spacing = screenWidth;
			} else {
				nameText = 24 + menuIndex;
				spacing = 10;
			}

			int stride = measureText("", nameText) + spacing;

			// The ticker moves 2 px per frame, and flashCounter - menuAnimTime sets the phase. The
			// modulo keeps the start a whole stride or more off the left edge, and copies repeat
			// every stride px until past the right edge.
			for (int tickerX = -((flashCounter - menuAnimTime) << 1) % (stride << 1) - stride; tickerX < screenWidth; tickerX += stride) {
				drawParagraph(graphics, nameText, tickerX, 17, -1, -1, 8);
			}

			graphics.setClip(0, 0, screenWidth, screenHeight);
			drawBar(graphics, 5, 11, selectionColor, backColor);
			drawBar(graphics, 3, 1, selectionColor, backColor);
			drawBar(graphics, 17, 1, selectionColor, backColor);
			int bandY = screenHeight - 41;
			drawBar(graphics, bandY - 1, 9, boxBottomColor, boxTopColor);
			drawBar(graphics, bandY - 3, 1, boxBottomColor, boxTopColor);
			drawBar(graphics, bandY + 9, 1, boxBottomColor, boxTopColor);

			for (int slot = 0; slot < 8; ++slot) {
				// The eight slots form a 4x2 grid aligned to the right edge: slot & 3 is the
				// column and slot >> 2 is the row.
				int cellX = screenWidth - ((screenWidth * (faceWidth + 6)) >> 7)
						- (3 - (slot & 3)) * (faceWidth + 5);
				int cellY = (screenHeight >> 2) + 3
						+ (slot >> 2) * (faceHeight + 5);
				graphics.setClip(cellX, cellY,
						faceWidth + 4, faceHeight + 3);
				int face = slot;
				graphics.setColor(barColor);
				if (slot == menuIndex) {
					// The selected last slot shows face secondaryIndex instead of its own.
					if (slot == 7) {
						face = secondaryIndex;
					}

					graphics.setColor(hintShadowColor);
				}

				graphics.fillRect(cellX, cellY, faceWidth,
						faceHeight);
				graphics.setClip(cellX, cellY, faceWidth,
						faceHeight);
				graphics.drawImage(facesImage, cellX, cellY
						- face * faceHeight, 0);
				// Slots from unlockedFighters up to 6 get face 8 drawn over them; slot 7 never does.
				if (slot >= unlockedFighters && slot < 7) {
					graphics.drawImage(facesImage, cellX, cellY
							- 8 * faceHeight, 0);
				}

				graphics.setClip(0, 0, screenWidth, screenHeight);
				if (slot == menuIndex
						&& (flashCounter & 7) >= 3) {
					graphics.setColor(16777215);
					graphics.drawRect(cellX - 1, cellY - 1, faceWidth + 1, faceHeight + 1);
				} else {
					graphics.setColor(borderColor2);
					graphics.drawRect(cellX - 1, cellY - 1, faceWidth + 1, faceHeight + 1);
				}
			}

			int captionText = 61;
			if (menuIndex < unlockedFighters || menuIndex == 7) {
				captionText = 24 + menuIndex;
			}

			String caption = readText(captionText);
			int captionFont = 2;
			if (measureText(caption, 2) > screenWidth - 20) {
				captionFont = 1;
			}

			drawText(graphics, caption, screenWidth - measureText(caption,
					captionFont) - 10, screenHeight - 43, captionFont, 16);
			String title = readText(37);
			int titleFont = 2;
			if (measureText(title, 2) > screenWidth - 4) {
				titleFont = 1;
			}

			drawText(graphics, title, (screenWidth - measureText(title, titleFont)) >> 1, 5,
					titleFont, 20);
			if (playerActor != null) {
				AnimatedSprite sprite = playerActor.animator;
				int shadowX = sprite.x - 10;
				int shadowTop = alignY(sprite.y, sprite.height, sprite.anchor) + 43;
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.drawImage(shadowImage, shadowX, shadowTop, 0);
				playerActor.animator.drawRendered(graphics);
			}

			if (dialogMode != 0) {
				int message = 100;
				if (dialogMode == 2) {
					message = 13;
				}

				if (dialogMode == 3) {
					message = 95;
				}

				if (!showMessage(graphics, message, 7, (screenHeight >> 2) - 4,
						screenWidth - 14, (screenHeight * 8) >> 7)) {
					textPageChanged = true;
					if (firePressed || confirmPressed) {
						clearKeys();
						textPage = 0;
						if (dialogMode == 3) {
							dialogMode = 4;
						} else {
							dialogMode = 0;
						}
					}
				}
			}
		} else if (screen == 24 || screen == 25) {
			drawBackdrop(graphics, -1, -1, 3);
		} else if (screen == 13) {
			drawBackdrop(graphics, 36, 10, 1);
			int lineY;
			if ((lineY = (screenHeight >> 2) + 8) < 41) {
				lineY = 41;
			}

			int lineStep = (screenHeight * 9) >> 7;

			for (int item = 0; item < 8; ++item) {
				int style = 8;
				if (item == menuIndex) {
					graphics.setClip(0, 0, screenWidth, screenHeight);
					drawBar(graphics, lineY + 1, 9, selectionColor, backColor);
					style = 20;
				}

				if ((flashCounter & 7) <= 3 || item != menuIndex) {
					String label = readText(45 + item);
					int font = 2;
					if (measureText(label, 2) > screenWidth - 4) {
						font = 1;
					}

					drawText(graphics, label, (screenWidth - measureText(label, font)) >> 1, lineY, font, style);
				}

				lineY += lineStep;
			}
		} else if (screen == 19) {
			if (menuIndex == 3) {
				int textY = screenHeight * 3 >> 3;
				// Counter 3 replaces the two-item list with paragraph 11. The list blinks faster
				// than other menus, for 2 of every 4 frames.
				drawBackdrop(graphics, 14, 15, 0);
				textPage = -1;
				drawParagraph(graphics, 11, 10, textY, screenWidth - 20, 10, -1);
			} else {
				int lineY = (screenHeight * 54) / 128;
				drawBackdrop(graphics, 36, 22, 0);
				int lineStep = (screenHeight * 10) >> 7;

				for (int item = 0; item < 2; ++item) {
					int style = 16;
					if (item == menuIndex) {
						graphics.setClip(0, 0, screenWidth, screenHeight);
						drawBar(graphics, lineY + 1, 9, selectionColor, backColor);
						style = 20;
					}

					if ((flashCounter & 3) <= 1
							|| item != menuIndex) {
						drawParagraph(graphics, 78 + item, 0, lineY, screenWidth, -1, style);
					}

					lineY += lineStep;
				}
			}

			graphics.setClip(0, 0, screenWidth, screenHeight);
			drawBar(graphics, 5, 11, selectionColor, backColor);
			drawBar(graphics, 3, 1, selectionColor, backColor);
			drawBar(graphics, 17, 1, selectionColor, backColor);
			drawParagraph(graphics, 46, 0, 5, screenWidth, -1, 20);
		} else if (screen == 12) {
			drawBackdrop(graphics, 14, 15, 0);
			int bandY = (screenHeight - 12) >> 1;
			drawBar(graphics, bandY + 1, 9, selectionColor, backColor);
			drawBar(graphics, bandY - 1, 1, selectionColor, backColor);
			drawBar(graphics, bandY + 11, 1, selectionColor, backColor);
			String text = readText(44);
			int font = 2;
			if (measureText(text, 2) > screenWidth - 4) {
				font = 1;
			}

			drawText(graphics, text, (screenWidth - measureText(text, font)) >> 1, bandY,
					font, 16);
		} else if (screen == 6) {
			drawStage(graphics, 0, 0);
			graphics.setClip(0, 0, screenWidth, screenHeight - 10);
			AnimatedSprite player = playerActor.animator;
			AnimatedSprite opponent = opponentActor.animator;
			int shadowX = player.x - 10;
			int shadowTop = alignY(player.y, player.height, player.anchor) + 43;
			graphics.drawImage(shadowImage, shadowX, shadowTop, 0);
			int opponentShadowX = opponent.x - 10;
			graphics.drawImage(shadowImage, opponentShadowX, shadowTop, 0);
			player.renderOffset(graphics, 0, 0);
			opponent.renderOffset(graphics, 0, 0);
			drawEffects(graphics);
			int bannerY = ((screenHeight - 29) >> 1) - 15;
			if (flashCounter > 20) {
				// The banner grows 32 px per frame after frame 20, for example 160 px at frame 25.
				// From frame 105 it shrinks as (112 - frame) * 32. It is clamped to 0..width.
				int bannerWidth = (flashCounter - 20) * 32;
				if (flashCounter > 104) {
					bannerWidth = (112 - flashCounter) * 32;
				}

				if (bannerWidth > screenWidth) {
					bannerWidth = screenWidth;
				}

				if (bannerWidth < 0) {
					bannerWidth = 0;
				}

				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.setColor(16777215);
				graphics.fillRect(screenWidth - bannerWidth, bannerY - 2, bannerWidth, 35);
				if (flashCounter >= 30 && flashCounter < 76) {
					int emblemX = (screenWidth - 115) >> 1;
					// the emblem is revealed piece by piece
					if (flashCounter >= 30) {
						graphics.setClip(emblemX, bannerY, 25, screenHeight);
					}

					// Each later step widens the reveal window two frames after the last, to 46,
					// 69 and 90 px. From frame 38 the window is removed.
					if (flashCounter >= 32) {
						graphics.setClip(emblemX, bannerY, 46, screenHeight);
					}

					if (flashCounter >= 34) {
						graphics.setClip(emblemX, bannerY, 69, screenHeight);
					}

					if (flashCounter >= 36) {
						graphics.setClip(emblemX, bannerY, 90, screenHeight);
					}

					if (flashCounter >= 38) {
						graphics.setClip(0, 0, screenWidth, screenHeight);
					}

					drawEmblem(graphics, readyEmb, emblemX, bannerY);
					drawGlyph(graphics, emblemX, bannerY, 144);
					graphics.setClip(0, 0, screenWidth, screenHeight);
					if (flashCounter > 46 && flashCounter < 72) {
						// Size falls by 3 per frame and is clamped at 1. Since cards show only
						// below 24, they first appear at frame 49 at size 21 and shrink to 10x30
						// px by frame 56.
						int size = (56 - flashCounter) * 3;
						// Cards are 16 px apart and centred as a row: with 3 cards, halfRow = 16
						// and the first card sits 16 px left of centre.
						int halfRow = (this.roundNumber - 1) * 16 >> 1;
						int cardX = (screenWidth >> 1) - halfRow;
						if (size < 1) {
							size = 1;
						}

						if (size < 24) {
							for (int card = 0; card < roundNumber; ++card) {
								int cardWidth = 10 * size;
								int cardHeight = 30 * size;
								int border = size << 1;
								int cardLeft = cardX - (cardWidth >> 1);
								int cardTop = bannerY + 32 - (cardHeight >> 1);
								graphics.setColor(48127);
								graphics.fillRect(cardLeft, cardTop, cardWidth, cardHeight);
								graphics.setColor(16777215);
								graphics.fillRect(cardLeft - border, cardTop - border, border, cardHeight + (border << 1));
								graphics.fillRect(cardLeft + cardWidth, cardTop - border, border, cardHeight + (border << 1));
								graphics.fillRect(cardLeft, cardTop - border, cardWidth, border);
								graphics.fillRect(cardLeft, cardTop + cardHeight, cardWidth, border);
								cardX += 16;
							}
						}
					}
				}

				graphics.setClip(0, 0, screenWidth, screenHeight);
				if (flashCounter >= 86 && flashCounter < 108) {
					if ((flashCounter & 3) <= 1) {
						drawEmblem(graphics, challengeEmb, (screenWidth - 115) >> 1, bannerY);
					}

					drawGlyph(graphics, (screenWidth - 115) >> 1, bannerY, 64);
				}
			}

			drawStatus(graphics, false);
		} else if (screen == 27) {
			drawStage(graphics, 0, 0);
			graphics.setClip(0, 0, screenWidth, screenHeight - 10);
			AnimatedSprite player = playerActor.animator;
			AnimatedSprite opponent = opponentActor.animator;
			int shadowX = player.x - 10;
			int shadowTop = alignY(player.y, player.height, player.anchor) + 43;
			graphics.drawImage(shadowImage, shadowX, shadowTop, 0);
			int opponentShadowX = opponent.x - 10;
			graphics.drawImage(shadowImage, opponentShadowX, shadowTop, 0);
			player.renderOffset(graphics, 0, 0);
			opponent.renderOffset(graphics, 0, 0);
			drawEffects(graphics);
			int bannerY = ((screenHeight - 29) >> 1) - 15;
			if (flashCounter > 20) {
				int bannerWidth = (flashCounter - 20) * 32;
				if (flashCounter > 54) {
					bannerWidth = (112 - flashCounter) * 32;
				}

				if (bannerWidth > screenWidth) {
					bannerWidth = screenWidth;
				}

				if (bannerWidth < 0) {
					bannerWidth = 0;
				}

				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.setColor(16777215);
				graphics.fillRect(screenWidth - bannerWidth, bannerY - 2, bannerWidth, 35);
				graphics.setClip(0, 0, screenWidth, screenHeight);
				if (flashCounter >= 32 && flashCounter < 52) {
					if ((flashCounter & 7) <= 4) {
						drawEmblem(graphics, challengeEmb, (screenWidth - 115) >> 1, bannerY);
					}

					drawGlyph(graphics, (screenWidth - 115) >> 1, bannerY, 64);
				}
			}

			drawStatus(graphics, false);
		} else if (screen == 7) {
			int playerLift = 0;
			int opponentLift = 0;
			int midY = screenHeight >> 1;
			if (playerActor.animator.screenY < midY
					&& (playerLift = (midY - playerActor.animator.screenY) / 6) < 0) {
				playerLift = 0;
			}

			if (opponentActor.animator.screenY < midY
					&& (opponentLift = (midY - opponentActor.animator.screenY) / 6) < 0) {
				opponentLift = 0;
			}

			int lift;
			// The stage is lifted by a sixth of how far the higher fighter is above mid-screen.
			// For example, midY 104 and y 44 give a lift of 10. Shadows and sprites get the same
			// lift so they stay on the ground.
			if (playerLift > opponentLift) {
				lift = playerLift;
			} else {
				lift = opponentLift;
			}

			drawStage(graphics, lift, 0);
			graphics.setClip(0, 0, screenWidth, screenHeight - 10);
			AnimatedSprite player = playerActor.animator;
			AnimatedSprite opponent = opponentActor.animator;
			int shadowX = player.x - 10;
			int shadowTop = alignY(player.y, player.height, player.anchor) + 43 + lift;
			graphics.drawImage(shadowImage, shadowX, shadowTop, 0);
			int opponentShadowX = opponent.x - 10;
			if (opponentActor.visible || unlockedFighters < 7) {
				graphics.drawImage(shadowImage, opponentShadowX, shadowTop, 0);
			}

			// When the opponent's action is above 24, the opponent is drawn after the player and
			// so on top; otherwise the player is on top.
			if (opponentActor.state > 24) {
				if (playerActor.visible) {
					player.renderOffset(graphics, 0, lift);
				}

				if (opponentActor.visible) {
					opponent.renderOffset(graphics, 0, lift);
				}
			} else {
				if (opponentActor.visible) {
					opponent.renderOffset(graphics, 0, lift);
				}

				if (playerActor.visible) {
					player.renderOffset(graphics, 0, lift);
				}
			}

			// Each burst sprite is drawn only while its flag is set and its own delay counter has
			// reached 0 or below.
			if (firstCuePlaying && effectATimer <= 0) {
				firstCueSound.drawFrame(graphics);
			}

			if (secondCuePlaying && effectBTimer <= 0) {
				secondCueSound.drawFrame(graphics);
			}

			if (thirdCuePlaying && effectCTimer <= 0) {
				thirdCueSound.drawFrame(graphics);
			}

			if (burstA && burstFrames <= 0) {
				bonus1Sprite1.drawFrame(graphics);
			}

			if (burstB && burstOffsetA <= 0) {
				bonus2Sprite1.drawFrame(graphics);
			}

			if (burstC && burstOffsetB <= 0) {
				bonus3Sprite1.drawFrame(graphics);
			}

			if (centerBurstA && centerBurstFrames <= 0) {
				bonus4Sprite1.drawFrame(graphics);
			}

			if (centerBurstB && centerBurstOffsetA <= 0) {
				bonus5Sprite1.drawFrame(graphics);
			}

			if (centerBurstC && centerBurstOffsetB <= 0) {
				bonus6Sprite1.drawFrame(graphics);
			}

			if (effectFourteen && effectFourteenTicks <= 0) {
				dymekTailSprite1.drawFrame(graphics);
			}

			if (effectFifteen && effectFifteenTicks <= 0) {
				dymekTailSprite2.drawFrame(graphics);
			}

			if (effectLActive && effectLTimer <= 0) {
				dymekTailSprite3.drawFrame(graphics);
			}

			if (effectPlaying) {
				effectOneSprite.drawFrame(graphics);
			}

			if (impactPlaying) {
				effectTwoTimer.drawFrame(graphics);
			}

			if (effectThree) {
				effectThreeTimer.drawFrame(graphics);
			}

			if (effectFour) {
				effectSprite.drawFrame(graphics);
			}

			drawEffects(graphics);
			drawStatus(graphics, false);
			if (countActive) {
				if (playerActor.state == 22
						|| opponentActor.state == 22) {
					bonusStarSprite.drawFrame(graphics);
				}

				if (changed) {
					int bannerY = ((screenHeight - 29) >> 1) - 15;
					// The banner grows 32 px per step of countTicks, and past 32 it shrinks as (40 -
					// countTicks) * 32, reaching 0 at countTicks 40.
					int bannerWidth = countTicks * 32;
					if (countTicks > 32) {
						bannerWidth = (40 - countTicks) * 32;
					}

					if (bannerWidth > screenWidth) {
						bannerWidth = screenWidth;
					}

					if (bannerWidth < 0) {
						bannerWidth = 0;
					}

					graphics.setClip(0, 0, screenWidth, screenHeight);
					graphics.setColor(16777215);
					graphics.fillRect(screenWidth - bannerWidth,
							bannerY - 2, bannerWidth, 35);
					if (countTicks >= 8 && countTicks <= 32) {
						if ((countTicks & 3) <= 1) {
							drawEmblem(graphics, superbEmb, (screenWidth - 115) >> 1, bannerY + 2);
						}

						drawGlyph(graphics, (screenWidth - 115) >> 1, bannerY + 2, 143);
					}
				}
			}

			// This banner grows 32 px per frame from dropCount 9 and is capped at the screen
			// width. Its badge shows from 24 to 52 and blinks for 5 of every 8 frames.
			if (timeUp && dropCount > 8 && dropCount < 80) {
				int bannerY = ((screenHeight - 29) >> 1) - 15;
				int bannerWidth;
				if ((bannerWidth = (dropCount - 8) * 32) > screenWidth) {
					bannerWidth = screenWidth;
				}

				if (bannerWidth < 0) {
					bannerWidth = 0;
				}

				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.setColor(16777215);
				graphics.fillRect(screenWidth - bannerWidth, bannerY + 5, bannerWidth, 36);
				if (dropCount >= 24 && dropCount <= 52) {
					if ((dropCount & 7) <= 4) {
						drawEmblem(graphics, tToEmb, (screenWidth - 115) >> 1, bannerY + 13);
					}

					drawGlyph(graphics, (screenWidth - 115) >> 1, bannerY + 13, 8);
				}
			}

			if (roundEndTicks > 0 && playerActor.energy == 0) {
				int bannerY = ((screenHeight - 29) >> 1) - 15;
				int bannerWidth;
				// The banner width is (roundEndTicks - 30) * 25, capped at the screen width.
				// Above 64 it becomes (84 - roundEndTicks) * 25, so at 80 it is 100 px. At 30 or
				// below nothing is filled.
				if ((bannerWidth = (roundEndTicks - 30) * 25) > screenWidth) {
					bannerWidth = screenWidth;
				}

				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.setColor(16777215);
				if (roundEndTicks > 64
						&& (bannerWidth = (84 - roundEndTicks) * 25) > screenWidth) {
					bannerWidth = screenWidth;
				}

				if (bannerWidth > 0) {
					graphics.fillRect(0, bannerY + 5,
							bannerWidth, 36);
				}

				if (roundEndTicks >= 40
						&& roundEndTicks < 68) {
					if ((roundEndTicks & 7) <= 4) {
						if (player1Won) {
							// A player life of exactly 256 picks the bonus badge, whose 118 px
							// width shifts it 3 px left of the other emblems.
							if (playerActor.health == 256) {
								drawEmblem(graphics, bonusBadge, (screenWidth - 118) >> 1, bannerY + 11);
							} else {
								drawEmblem(graphics, successEmb, (screenWidth - 115) >> 1, bannerY + 10);
							}
						} else {
							drawEmblem(graphics, failEmb, (screenWidth - 115) >> 1, bannerY + 10);
						}
					}

					if (player1Won) {
						if (playerActor.health == 256) {
							drawGlyph(graphics, (screenWidth - 118) >> 1, bannerY + 11, 142);
						} else {
							drawGlyph(graphics, (screenWidth - 115) >> 1, bannerY + 10, 140);
						}
					} else {
						drawGlyph(graphics, (screenWidth - 115) >> 1, bannerY + 10, 141);
					}
				}
			}

			if (roundOver && slowMotionFrames <= 0 && roundEndDelay >= 0 && player1Won
					&& (playerActor.energy == 0 || opponentActor.energy == 0)) {
				int rowY = (screenHeight >> 2) + 12;
				int boxHeight = 62;
				if (gameMode == 47) {
					boxHeight -= 16;
					rowY += 7;
				}

				// Stage 47 drops the middle row, so the box is 16 px shorter and starts 7 px
				// lower.
				graphics.setClip(4, 0, screenWidth - 8, screenHeight);
				drawRowGradient(graphics, rowY - 8, boxHeight, 1085695, 8842);
				graphics.setColor(16777215);
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.drawRect(4, rowY - 8, screenWidth - 8, boxHeight);
				if (roundEndDelay <= 50 || timeLeft <= 0 || (flashCounter & 7) <= 3) {
					drawText(graphics, readText(7) + ":", 10, rowY, 1, 12);
				}

				String timeBonusText = Integer.toString(timeBonus);
				drawText(graphics, timeBonusText,
						screenWidth - 10 - measureText(timeBonusText, 1), rowY, 1, 8);
				rowY += 14;
				int remainingLife = playerActor.health;
				if (gameMode != 47) {
					if (timeLeft <= 0) {
						if (playerActor.health <= 0 || (flashCounter & 7) <= 3) {
							drawText(graphics, readText(6) + ":", 10, rowY, 1,
									12);
						}

						// healthBonus is shown scaled by 100 / 256: 128 displays as 50, 256 as
						// 100.
						String lifeText = Integer.toString(healthBonus * 100 >> 8);
						drawText(graphics, lifeText, screenWidth - 10 - measureText(lifeText, 1),
								rowY, 1, 8);
					} else {
						drawText(graphics, readText(6) + ":", 10, rowY, 1, 12);
						drawText(graphics, "0", screenWidth - 10 - measureText("0", 1),
								rowY, 1, 8);
					}

					rowY += 14;
				} else if (timeLeft <= 0) {
					// On stage 47 with no penalty, remainingLife is forced to 0, so the points row
					// below blinks instead of staying lit.
					remainingLife = 0;
				}

				if (remainingLife > 0 || (flashCounter & 7) <= 3) {
					drawText(graphics, readText(5) + ":", 10, rowY + 8, 1, 12);
					String pointsText = Integer.toString(playerActor.score);
					drawText(graphics, pointsText, screenWidth - 10 - measureText(pointsText, 1),
							rowY + 8, 1, 8);
				}

				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.setColor(16777215);
				graphics.fillRect(10, rowY + 2, screenWidth - 20, 1);
				graphics.setColor(0);
				graphics.fillRect(10, rowY + 2 + 1, screenWidth - 20, 1);
			}
		} else if (screen == 10) {
			int lift = 0;
			int midY = screenHeight >> 1;
			if (playerActor.animator.screenY < midY
					&& (lift = (midY - playerActor.animator.screenY) / 6) < 0) {
				lift = 0;
			}

			drawStage(graphics, lift, 0);
			graphics.setClip(0, 0, screenWidth, screenHeight - 10);
			AnimatedSprite player = playerActor.animator;
			int shadowX = player.x - 10;
			int shadowTop = alignY(player.y, player.height, player.anchor) + 43 + lift;
			graphics.drawImage(shadowImage, shadowX, shadowTop, 0);
			player.renderOffset(graphics, 0, lift);
			if (!roundOver) {
				if (playerActor.type == 6
						|| opponentActor.type == 6) {
					// Trail sprites are drawn only when either fighter is of kind 6. Trail and
					// spark arrays must each hold at least 4 entries.
					for (int index = 0; index < 4; ++index) {
						if (bonusShown[index] || bonusVisible[index]) {
							bonusSprites[index].renderOffset(graphics,
									bonusX[index],
									lift + bonusY[index]);
						}
					}
				}

				for (int index = 0; index < 4; ++index) {
					if (sparkVisible[index] || sparkActive[index]) {
						sparkSprites[index].renderOffset(graphics,
								extraX[index],
								lift + extraY[index]);
					}
				}
			}

			drawStatus(graphics, true);
			if (finished && !quitPrompt) {
				int boxY = (screenHeight >> 2) - 4;
				int lineStep = (screenHeight * 8) >> 7;
				// A tutorialStep above 7 moves the box down 16 px with one pixel less per line and
				// adds the overlay. tutorialStep must be a valid index into tutorialValues.
				if (tutorialStep > 7) {
					boxY += 16;
					--lineStep;
				}

				if (!showMessage(graphics,
						tutorialValues[tutorialStep],
						7, boxY, screenWidth - 14, lineStep)
						&& (firePressed || confirmPressed)) {
					clearKeys();
					finished = false;
					textPage = 0;
				}

				if (tutorialStep > 7) {
					drawOverlay(graphics);
				}

				// Returning here skips both the end-state flash and the finished band while this
				// message is up.
				return;
			}

			if (tutorialStep > 7) {
				drawOverlay(graphics);
			}
		}

		// freezeFrames counts painted frames: each paint uses up one frame of the full white flash.
		if (freezeFrames > 0) {
			--freezeFrames;
			graphics.setColor(16777215);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
		}

		if (finished) {
			int bandY = (screenHeight >> 1) - 10;
			graphics.setClip(0, 0, screenWidth, screenHeight);
			drawBar(graphics, bandY, 11, selectionColor, backColor);
			drawBar(graphics, bandY - 2, 1, selectionColor, backColor);
			drawBar(graphics, bandY + 12, 1, selectionColor, backColor);
			int message = 9;
			// The band shows text 9 by default. With a bonus active it shows 21, or in state 10 it
			// shows 94 when nextScreen is 13 and 42 otherwise.
			if (quitPrompt) {
				message = 21;
				if (screen == 10) {
					if (nextScreen == 13) {
						message = 94;
					} else {
						message = 42;
					}
				}
			}

			String text = readText(message);
			drawText(graphics, text, (screenWidth - measureText(text, 1)) >> 1, bandY,
					1, 16);
		}
	}
}
