import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that loads the colour table, bitmap font and text tables, saves settings, and draws
 * wrapped text entries, optionally paged inside a framed box.
 */
public final class BattleScreen extends BaseCanvas {
    private boolean vibrationEnabled;
    private Image backgroundImage;
    private Image bufferImage;
    private Graphics bufferGraphics;
    private String[] labels;
    private Emblem textReader;
    private int[] charIndex;
    private int boxWidth;
    private int language;
    private int selectedIndex;
    private boolean multiLanguage;
    private int scrollOffset;
    private boolean paused;
    private Image fontImage;
    private byte[] charAdvance;
    private short[] charOffset;
    private int cursorX;
    private int cursorY;
    public boolean musicEnabled;
    private boolean soundEnabled;
    private Sprite cursorSprite;
    private Sprite arrowSprite;
    private Sprite iconSprite;
    private Sprite frameSprite;
    private Sprite markerSprite;
    private int iconWidth;
    private int iconHeight;
    private Image iconsImage;
    private Image titleImage;
    private Image logoImage;
    private Image menuImage;
    private Image frameImage;
    private int menuX;
    private int menuY;
    private int menuWidth;
    private int menuHeight;
    private int menuIndex;
    private int menuCount;
    private int menuScroll;
    public Actor player;
    public Actor opponent;
    public Stats playerStats;
    public Stats opponentStats;
    private boolean turnOver;
    private boolean gameOver;
    private int turn;
    private int round;
    private int timer;
    private int delay;
    private int frame;
    private int step;
    private int boxTop;
    private boolean moving;
    private boolean attacking;
    private boolean blocking;
    private boolean hit;
    public int posX;
    public int posY;
    public int targetX;
    public int targetY;
    private Sprite playerSprite;
    private Sprite opponentSprite;
    private Sprite shadowSprite;
    private Sprite effectSprite;
    private boolean showHud;
    private boolean showMenu;
    private boolean showHelp;
    private boolean showScore;
    private boolean showMessage;
    private boolean showBonus;
    private boolean showTimer;
    private boolean showCursor;
    private boolean showArrows;
    private int scoreX;
    private int scoreY;
    private int timerX;
    private int timerY;
    private int messageX;
    private int messageY;
    private int messageTime;
    private int bonusTime;
    private int blinkTime;
    private Sprite bulletSprite;
    private Sprite explosionSprite;
    private Sprite smokeSprite;
    private Sprite sparkSprite;
    private Sprite starSprite;
    private Sprite heartSprite;
    private Sprite coinSprite;
    private Sprite keySprite;
    private Sprite doorSprite;
    private Image hudImage;
    private Image scoreImage;
    private boolean levelDone;
    private boolean levelFailed;
    private boolean levelReady;
    private int level;
    private int lives;
    private int score;
    private Sprite bossSprite;
    private Sprite enemySprite;
    private Sprite itemSprite;
    public Sprite mainSprite;
    private Emblem levelReader;
    private Emblem mapReader;
    private Emblem enemyReader;
    private Emblem itemReader;
    private Emblem soundReader;
    private Emblem scriptReader;
    private Emblem dialogReader;
    private int mapWidth;
    private boolean mapLoaded;
    private Image tilesImage;
    private Image mapImage;
    private int mapHeight;
    private int tileSize;
    private int cameraX;
    private int cameraY;
    private int viewWidth;
    private int viewHeight;
    private int tileCount;
    public int gameState;
    private int subState;
    private int stateTimer;
    private int fadeLevel;
    private int fadeStep;
    private int shakeTime;
    private String message;
    public boolean messageVisible;
    private boolean messageDone;
    private int messageIndex;
    private Sprite[] bonusSprites;
    private int[] bonusX;
    private int[] bonusY;
    private boolean[] bonusVisible;
    private boolean[] bonusShown;
    private Sprite[] bonusButtons;
    private int[] bonusButtonX;
    private int[] bonusButtonY;
    private boolean[] bonusButtonVisible;
    private boolean[] bonusButtonShown;
    public int bonusCount;
    private boolean bonusActive;
    private int bonusTimer;
    public boolean demoMode;
    public int difficulty;
    private int combo;
    private boolean comboActive;
    private boolean comboShown;
    private int[] enemyX;
    private int[] enemyY;
    private int[] enemyType;
    private int[] enemyState;
    private int[] enemyTimer;
    public int enemyCount;
    private byte mapType;
    private short mapSize;
    private int[] tileFlags;
    private byte[] mapData;
    private byte[][] layers;
    private boolean scrolling;
    private int startX;
    private int startY;
    private int speed;
    private int speedStep;
    private int maxSpeed;
    private int bestScore;
    private int soundVolume;
    private int musicVolume;
    private int controlMode;
    private int hintsMode;
    private int unlockedLevel;
    private int[] highScores;
    private int highScoreIndex;
    private Image panelImage;
    private boolean panelDirty;
    private Item[] items;
    private int selectedItem;
    private int itemCount;
    private int textPage;
    private int totalScore;
    private int itemX;
    private int itemY;
    private StringBuffer playerName;
    private int[] records;
    private int nameCursor;
    private int nameChar;
    private boolean nameEntered;
    private Image textBoxImage;
    private Graphics textBoxGraphics;
    private int textBoxRedraws;
    private int playCount;
    private int backgroundColor;
    private int textColor;
    private int shadowColor;
    private int highlightColor;
    private int selectionColor;
    private int selectionTextColor;
    private int panelTopColor;
    private int panelMiddleColor;
    private int panelBottomColor;
    private int hintColor;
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
    public final void loadResources() {
        Emblem colorReader = loadData("colors");
        backgroundColor = colorReader.readInt();
        textColor = colorReader.readInt();
        shadowColor = colorReader.readInt();
        panelTopColor = colorReader.readInt();
        panelMiddleColor = colorReader.readInt();
        panelBottomColor = colorReader.readInt();
        highlightColor = colorReader.readInt();
        // These two values are read and dropped only to keep the stream aligned with the colours
        // that follow.
        colorReader.readInt();
        colorReader.readInt();
        selectionColor = colorReader.readInt();
        selectionTextColor = colorReader.readInt();
        titleColor = colorReader.readInt();
        titleShadowColor = colorReader.readInt();
        iconBackgroundColor = colorReader.readInt();
        boxTopColor = colorReader.readInt();
        boxBottomColor = colorReader.readInt();
        borderColor = colorReader.readInt();
        scoreColor = colorReader.readInt();
        timerColor = colorReader.readInt();
        warningColor = colorReader.readInt();
        hintColor = colorReader.readInt();
        hintShadowColor = colorReader.readInt();
        Emblem text2Reader;
        // Whether "text2" exists decides multiLanguage, and loadFont uses that to pick which text
        // file to open.
        if ((text2Reader = loadData("text2")) == null) {
            multiLanguage = false;
        } else {
            multiLanguage = true;
        }
        bonusSprites = new Sprite[4];
        bonusX = new int[4];
        bonusY = new int[4];
        bonusVisible = new boolean[4];
        bonusShown = new boolean[4];
        for (int index = 0; index < 4; index++) {
            bonusSprites[index] = createSprite("Sp", 0, 0, 100, 100, 1);
        }
        bonusButtons = new Sprite[4];
        bonusButtonX = new int[4];
        bonusButtonY = new int[4];
        bonusButtonVisible = new boolean[4];
        bonusButtonShown = new boolean[4];
        for (int index = 0; index < 4; index++) {
            bonusButtons[index] = createSprite("Sp", 0, 0, 100, 100, 1);
        }
        records = new int[6];
        ready = true;
        boxWidth = 96;
        boxTop = 46;
        musicEnabled = true;
        soundEnabled = true;
        speedStep = 1;
        maxSpeed = 4;
        selectedIndex = -1;
        // The language must be known before loadFont, because it selects the text file.
        language = readSetting(0);
        loadFont(true);
        panelDirty = true;
        items = new Item[5];
        selectedItem = -1;
        panelImage = createImage(this.screenWidth, 10, "panel");
        Graphics graphics;
        (graphics = panelImage.getGraphics()).setClip(0, 0, this.screenWidth, 10);
        // The 10-pixel panel is two 5-row gradients, top to middle and then middle to bottom, with
        // a 1-pixel white line drawn over the first row.
        drawRowGradient(graphics, 0, 5, panelTopColor, panelMiddleColor);
        drawRowGradient(graphics, 5, 5, panelMiddleColor, panelBottomColor);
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
            Emblem fontReader = loadData("font");
            fontImage = loadImage("f");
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
            Emblem langReader;
            // Without a "lang" file all 24 labels stay null.
            if ((langReader = loadData("lang")) != null) {
                for (int labelIndex = 0; labelIndex < 24; labelIndex++) {
                    labels[labelIndex] = langReader.readString();
                }
            }
        }
        textReader = null;
        // With a single language only "text0" is used. Otherwise language 1 maps to "text2", 2
        // maps to "text1", and any other value maps to "text" followed by the number.
        if (!multiLanguage) {
            textReader = loadData("text0");
        } else if (language == 1) {
            textReader = loadData("text2");
        } else if (language == 2) {
            textReader = loadData("text1");
        } else {
            textReader = loadData(new StringBuffer().append("text").append(language).toString());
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
        writeSetting(2, soundVolume);
        writeSetting(3, musicVolume);
        writeSetting(4, controlMode);
        writeSetting(5, hintsMode);
        // highScores needs at least 6 entries here, or the loop throws.
        for (int index = 0; index < 6; index++) {
            writeSetting(index + 6, highScores[index]);
        }
        writeSetting(12, totalScore);
        for (int index = 0; index < 6; index++) {
            // playerName must hold at least 6 characters, or charAt throws.
            writeSetting(index + 13, playerName.charAt(index));
        }
        for (int index = 0; index < 6; index++) {
            writeSetting(index + 19, records[index]);
        }
        writeSetting(25, playCount);
        if (!soundEnabled) {
            writeSetting(26, 0);
        } else {
            writeSetting(26, 1);
        }
        if (!vibrationEnabled) {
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
    private boolean drawWrappedEntry(Graphics graphics, int charIndex, int x, int y, int width, int lines, int align) {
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
            // Only entry 207 gets "<V>" replaced with versionText. Any other '<' is copied
            // unchanged.
            if (charIndex == 207) {
                // Replace the "<V>" token with the version text.
                String fixed = "";
                for (int pos = 0; pos < text.length(); pos++) {
                    char ch;
                    if ((ch = text.charAt(pos)) == '<') {
                        if (text.charAt(pos + 1) == 'V' && text.charAt(pos + 2) == '>') {
                            fixed = new StringBuffer().append(fixed).append(versionText).toString();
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
                if (upPressed) {
                    textPageChanged = true;
                    // The up key is consumed here, so it moves back only one page per press, and
                    // never below page 0.
                    upPressed = false;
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
                int barX = x + (width - iconWidth >> 1);
                // On screen 22 the frame and icon are left out, but the text still pages.
                if (currentScreen != 22) {
                    graphics.setClip(x - 4, 0, width + 8, screenHeight);
                    drawRowGradient(graphics, y - 13, boxHeight, boxTopColor, boxBottomColor);
                    graphics.setColor(16777215);
                    graphics.drawRect(x - 4, y - 13, width + 7, boxHeight);
                    graphics.drawRect(x - 3, y - 12, width + 5, boxHeight - 2);
                    graphics.setColor(iconBackgroundColor);
                    graphics.fillRect(barX - 1, y - iconHeight - 5, iconWidth, iconHeight);
                    graphics.setClip(barX - 1, y - iconHeight - 5, iconWidth, iconHeight);
                    // The sheet is shifted up by 6 icon heights, so the seventh icon row shows
                    // through the clip.
                    graphics.drawImage(iconsImage, barX - 1, y - iconHeight - 5 - 6 * iconHeight, 0);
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
                        if (downPressed || firePressed || softKeyPressed) {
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
                if (currentScreen != 22) {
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
    private boolean drawScrollBox(Graphics graphics, int charIndex, int x, int y, int width, int lines) {
        graphics.setClip(0, 0, this.screenWidth, screenHeight);
        graphics.setColor(iconBackgroundColor);
        int barX = x + (width - iconWidth >> 1);
        graphics.fillRect(barX - 1, y - iconHeight - 5, iconWidth, iconHeight);
        graphics.setClip(barX - 1, y - iconHeight - 5, iconWidth, iconHeight);
        graphics.drawImage(iconsImage, barX - 1, y - iconHeight - 5 - 6 * iconHeight, 0);
        // A full repaint or page change schedules redrawing of the cache on the next two calls.
        if (fullRepaint || textPageChanged) {
            textPageChanged = false;
            fullRepaint = false;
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
        if (upPressed) {
            upPressed = false;
            textPage--;
            if (textPage < 0) {
                textPage = 0;
            }
        }
        // Same layout as drawWrappedEntry: 10 pixels per line plus 15 for the frame.
        int boxHeight = lines * 10 + 15;
        int skip = textPage * lines;
        if (currentScreen != 22) {
            // The cache is drawn in screen coordinates and copied at 0,0, so it must cover the
            // box's screen area.
            textBoxGraphics.setClip(x - 4, 0, width + 8, screenHeight);
            drawRowGradient(textBoxGraphics, y - 13, boxHeight, boxTopColor, boxBottomColor);
            textBoxGraphics.setColor(16777215);
            textBoxGraphics.drawRect(x - 4, y - 13, width + 7, boxHeight);
            textBoxGraphics.drawRect(x - 3, y - 12, width + 5, boxHeight - 2);
            textBoxGraphics.setClip(0, 0, this.screenWidth, screenHeight);
            textBoxGraphics.setColor(iconBackgroundColor);
            textBoxGraphics.fillRect(barX - 1, y - iconHeight - 5, iconWidth, iconHeight);
            textBoxGraphics.setClip(barX - 1, y - iconHeight - 5, iconWidth, iconHeight);
            textBoxGraphics.drawImage(iconsImage, barX - 1, y - iconHeight - 5 - 6 * iconHeight, 0);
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
                    if (downPressed || firePressed || softKeyPressed) {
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
        if (currentScreen != 22) {
            drawText(textBoxGraphics, hint, this.screenWidth - measureText(hint, 1) >> 1, scrollBottom - 23, 1, 16);
        }
        // drawRect covers one pixel more than its size, so the frame spans width+8 by boxHeight+1
        // pixels. That is exactly this clip: lines*10+16 tall.
        graphics.setClip(originX - 4, originY - 13, width + 8, lines * 10 + 16);
        graphics.drawImage(textBoxImage, 0, 0, 0);
        return false;
    }
}
