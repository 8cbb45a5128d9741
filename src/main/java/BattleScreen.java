import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that loads the colour table, bitmap font and text tables, saves settings, and draws
 * wrapped text entries, optionally paged inside a framed box.
 */
public final class BattleScreen extends BaseCanvas {
    private boolean tutorialPending;
    private Image shadowImage;
    private Image backgroundImage;
    private Graphics bufferGraphics;
    private String[] labels;
    private Banner textReader;
    private int[] charIndex;
    private int frameCount;
    private int language;
    private int selectedIndex;
    private boolean useExtendedMenu;
    private int animTick2;
    private boolean levelReady;
    private Image fontImg;
    private byte[] charAdvance;
    private short[] charOffset;
    private int flashCounter;
    private int menuAnimTime;
    public boolean musicEnabled;
    private boolean easyControls;
    private AnimatedSprite plusSprite1;
    private AnimatedSprite backSprite;
    private AnimatedSprite starSprite1;
    private AnimatedSprite geese;
    private AnimatedSprite bonusSprite2;
    private int faceWidth;
    private int faceHeight;
    private Image facesImage;
    private Image barChargedImage;
    private Image mainMenuImg;
    private Image menuBoxImg;
    private Image linemapImg;
    private int foregroundWidth;
    private int groundWidth;
    private int badgeWidth;
    private int backWidth;
    private int groundHeight;
    private int badgeHeight;
    private int backHeight;
    public CpuFighter playerActor;
    public CpuFighter opponentActor;
    public Cursor cursorA;
    public Cursor abFrames;
    private boolean player1Won;
    private boolean canAdvance;
    private int diraBonusX2;
    private int diraBonusY2;
    private int auraCounter;
    private int xScroll;
    private int yScroll;
    private int screenLimit;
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
    private Image avatarImage;
    private Image barBgImage;
    private int timeLeft;
    private int timerTicks;
    private int timeBonus;
    private int healthBonus;
    private int all;
    private int roundEndDelay;
    private int roundNumber;
    public int bonusTimer;
    private int popupX;
    private int popupY;
    private int hitTimer;
    private int messageTimer;
    private int maxRow;
    private String message;
    public boolean countActive;
    private boolean changed;
    private int countTicks;
    private AnimatedSprite[] bonusSprites;
    private int[] bonusX;
    private int[] bonusY;
    private boolean[] bonusVisible;
    private boolean[] bonusShown;
    private AnimatedSprite[] sparkSprites;
    private int[] extraX;
    private int[] extraY;
    private boolean[] sparkActive;
    private boolean[] sparkVisible;
    public int slowMotionFrames;
    private boolean fastTally;
    private int tallyWait;
    public boolean roundOver;
    public int roundEndTicks;
    private int pauseTicks;
    private boolean finished;
    private boolean quitPrompt;
    private int[] particleX;
    private int[] heights;
    private int[] rocketList;
    private int[] offsetsY;
    private int[] extraList;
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
    private int playerFighter;
    private int opponentFighter;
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
                // Glyphs sit 8 pixels apart in the strip in file order, so the third record's
                // glyph starts at x = 16.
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
}
