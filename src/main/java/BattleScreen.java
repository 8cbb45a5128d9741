/*
 * Runs a two-fighter game canvas. onLoad reads the colours, the bitmap font and the text table.
 * setScreen then swaps in the assets for each numbered screen, update advances input and game
 * state once per tick, and render draws whatever the current screen id selects. Screen ids chain
 * together: the fight loads on 4, plays its intro on 6 or 27, runs on 7 and ends through 20 or 21,
 * while 8 and 10 run the tutorial. All text comes from textEntries, packed offsets into
 * textReader, so every text read moves that shared reader. Progress and options persist through
 * the numbered setting slots that saveState writes and screen 29 reads back.
 */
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
    /**
     * Set on first run and stored in slot 27. While it is true, starting a fight from the menu or
     * from fighter select detours through screen 25 and the tutorial; the flag is cleared and
     * saved as that detour begins.
     */
    private boolean tutorialPending;
    /**
     * Shadow drawn under each fighter, 10 px left of the sprite x and 43 px below its aligned top.
     * Loaded by step 2 of loadNextResource.
     */
    private Image shadowImage;
    // Full-screen background drawn when no foreground layer is shown
    private Image backgroundImage;
    /**
     * Graphics of backgroundImage. initLevel paints each level's sky gradient through it once, and
     * drawStage then copies backgroundImage every frame instead of repainting the gradient.
     */
    private Graphics bufferGraphics;
    /**
     * Twenty-four strings from the "lang" file, read only when that file exists; the language
     * screen draws its names, title and bar labels from them.
     */
    private String[] labels;
    /**
     * Reader over the current language's text file. drawParagraph, showMessage, readText and
     * measureText each move its position to an entry before reading, so no caller may rely on
     * where it was left.
     */
    private Banner textReader;
    /**
     * One packed int per text id, filled by loadFont. Bits 0-1 hold the base style, bits 2-7 the
     * align flags, bits 8-15 the letter spacing, and bits 16 and up the string's position in
     * textReader.
     */
    private int[] textEntries;
    /**
     * Counts every update call, paused or not, starting at 96. drawStatus uses its low bits for
     * the blinking pause marker.
     */
    private int frameCount;
    /**
     * Language index saved in slot 0. Screen 11 keeps it at 0 or 1, and loadFont maps it to a text
     * file.
     */
    private int language;
    /**
     * Stays -1 until the options screen opens screen 11. From then on it holds the language to
     * restore on cancel, and whether it is -1 decides where screen 11 returns to and whether it
     * shows a right bar label.
     */
    private int previousLanguage;
    /**
     * True when a "text2" file exists. It enables screen 11 and the fourth options row.
     */
    private boolean multiLanguage;
    // Frame counter driving the drift of the back layer
    private int backDrift;
    /**
     * Direction of the level 4 back-layer drift in updateScene: up while true, down while false.
     */
    private boolean backDriftRising;
    /**
     * Vertical strip of glyphs. Each character is drawn by positioning the whole image so its
     * glyph row falls inside an 8-row clip.
     */
    private Image fontImg;
    /**
     * Pixel advance per character code. Codes the font file does not list stay 0.
     */
    private byte[] charAdvance;
    /**
     * Row of each character's glyph in fontImg, 8 rows per record in file order.
     */
    private short[] charOffset;
    /** Frame counter that drives the blinking. */
    private int flashCounter;
    /**
     * Shared timer for menu animations. On screen 23 it stays 0 until loading finishes. On list
     * screens it is set to flashCounter plus half the screen width, so flashCounter - menuAnimTime
     * restarts slide animations and the name ticker on screen 14.
     */
    private int menuAnimTime;
    /**
     * Music on or off. playMusic starts nothing while it is false, and the cancel key on screen 12
     * clears it.
     */
    public boolean musicEnabled;
    /**
     * Saved in slot 26. When true, a fire press in the fight becomes a random punch or kick of
     * strength 1 to 3 instead of the number-key mapping.
     */
    private boolean easyControls;
    // Scene layers
    private AnimatedSprite groundSprite;
    private AnimatedSprite backSprite;
    private AnimatedSprite starSprite;
    /**
     * Also holds the logo sprite on screen 29. In the fight it is the level's front layer, which
     * level 3 draws in place of the background image.
     */
    private AnimatedSprite foregroundSprite;
    private AnimatedSprite groundOverlaySprite;
    /** Width of each icon box below the top corners. */
    private int faceWidth;
    /** Height of each icon box below the top corners. */
    private int faceHeight;
    /** Icon strip drawn normally. */
    private Image facesImage;
    /** Icon strip drawn while a fighter's damage is above 20. */
    private Image redFacesImage;
    // Bottom composite
    private Image mainMenuImg;
    /**
     * Ground-level image that drawStage draws in 2-row strips whose x shifts from row to row.
     */
    private Image badgeImage;
    /**
     * Second level image. initLevel hands it to several of the layer sprites.
     */
    private Image linemapImg;
    // Layer widths used for parallax scrolling
    private int foregroundWidth;
    /**
     * Width of level 3's front layer, read by drawStage. Only level 3 sets it.
     */
    private int groundWidth;
    private int badgeWidth;
    private int backWidth;
    // Layer heights
    private int groundHeight;
    /**
     * Height of badgeImage. startRound also uses it as the initial yScroll.
     */
    private int badgeHeight;
    private int backHeight;
    public CpuFighter playerActor; // first fighter
    public CpuFighter opponentActor; // second fighter
    public Cursor fighterFrames; // frames loaded from "klatki"
    public Cursor fighterBuffer; // 60x60 buffer in palette "ab" that each fighter is composed in
    /** True when the first fighter won the last round. */
    private boolean player1Won;
    /**
     * Set by render on the help screen when the current page is the last of its text. update needs
     * it before fire or down moves to the next page.
     */
    private boolean canAdvance;
    /**
     * Sky colours painted into backgroundImage by initLevel, for the top, middle and bottom of
     * three equal bands.
     */
    private int gradientTopColor;
    private int gradientMiddleColor;
    private int gradientBottomColor;
    /**
     * xScroll is the horizontal scroll in 1/256 px units. resolveCollision keeps it between 0 and
     * ((groundWidth - screenWidth) << 8) - 1. Each change to it is paired with shifting the sprites'
     * x and screenX, so the fighters keep their place in the arena.
     */
    private int xScroll;
    // Scroll Y (8.8 fixed)
    private int yScroll;
    /**
     * Scroll step base in 1/256 px; initLevel sets it to 512. The scroll code derives every step
     * from it: three quarters (384), five quarters (640), scrollSpeed >> 7 (4 px), >> 8 (2 px) and
     * >> 9 (1 px).
     */
    private int scrollSpeed;
    /** Display mode; 47 shows the marker count as a number. */
    private int gameMode;
    /**
     * Hit-star flags. Each stays true until its sprite's animation ends during the screen 7
     * update.
     */
    private boolean mainStarPlaying;
    private boolean rightStarPlaying;
    private boolean leftStarPlaying;
    private boolean topStarPlaying;
    /**
     * Ticks during which the fight skips scene, input and collision updates. showEffect and
     * onEvent raise it on hits, and slow motion refills it.
     */
    public int hitPause;
    /**
     * Ticks before the right star starts advancing. It counts down on every unpaused fight tick
     * and is held at 0.
     */
    public int rightStarDelay;
    public int leftStarDelay;
    public int topStarDelay;
    private AnimatedSprite mainStarSprite;
    private AnimatedSprite rightStarSprite;
    private AnimatedSprite leftStarSprite;
    private AnimatedSprite topStarSprite;
    /**
     * Flags for the three puffs started by showEffect 0. Each puff is drawn and advanced only
     * after its delay reaches 0.
     */
    private boolean leftPuffPlaying;
    private boolean middlePuffPlaying;
    private boolean rightPuffPlaying;
    /**
     * Flags for the burst set that showEffect 2 uses with position 1.
     */
    private boolean centerBurstA;
    private boolean centerBurstB;
    private boolean centerBurstC;
    /**
     * Flags for the burst set that showEffect 2 uses with positions other than 1.
     */
    private boolean burstA;
    private boolean burstB;
    private boolean burstC;
    /**
     * Delays in update ticks before each puff starts. showEffect staggers them by 3 and 6.
     */
    private int leftPuffDelay;
    private int middlePuffDelay;
    private int rightPuffDelay;
    private int burstDelayA;
    private int burstDelayB;
    private int burstDelayC;
    private int centerBurstDelayA;
    private int centerBurstDelayB;
    private int centerBurstDelayC;
    /**
     * Burst sprites that placeSprites positions around the hit point.
     */
    private AnimatedSprite burstSpriteA;
    private AnimatedSprite burstSpriteB;
    private AnimatedSprite burstSpriteC;
    private AnimatedSprite centerBurstSpriteA;
    private AnimatedSprite centerBurstSpriteB;
    private AnimatedSprite centerBurstSpriteC;
    private AnimatedSprite leftPuffSprite;
    private AnimatedSprite middlePuffSprite;
    private AnimatedSprite rightPuffSprite;
    /**
     * Effect strip shared by all star, puff and burst sprites except the three alternate puffs.
     */
    private Image effectsImage;
    /**
     * Second bitmap built from "dymek", used by the alternate puffs of showEffect 1.
     */
    private Image altEffectsImage;
    private boolean leftAltPuffPlaying;
    private boolean middleAltPuffPlaying;
    private boolean rightAltPuffPlaying;
    private int leftAltPuffDelay;
    private int middleAltPuffDelay;
    private int rightAltPuffDelay;
    private AnimatedSprite leftAltPuffSprite;
    private AnimatedSprite middleAltPuffSprite;
    private AnimatedSprite rightAltPuffSprite;
    /**
     * Stars shown while either fighter is in state 22.
     */
    public AnimatedSprite dizzyStarsSprite;
    /**
     * Emblem data read by drawEmblem: the round-start, fight, win, loss, perfect, superb and
     * time-over banners.
     */
    private Banner readyEmb;
    private Banner challengeEmb;
    private Banner superbEmb;
    private Banner successEmb;
    private Banner failEmb;
    private Banner perfectEmb;
    private Banner timeOverEmb;
    /**
     * Counts ticks after time ran out. render grows the time-over banner from it.
     */
    private int timeUpTicks;
    /**
     * Set when the timer reaches 0 during a round.
     */
    private boolean timeUp;
    // --- HUD images. ---
    /** Image drawn at both top corners of the HUD. */
    private Image healthBarImage;
    /** Bar frame drawn below each top-corner image. */
    private Image barBgImage;
    // --- Timers. ---
    /** Current battle timer shown at the centre top. */
    private int timeLeft;
    /**
     * Ticks since the last timer step. timeLeft drops by one every 23 ticks.
     */
    private int timerTicks;
    /**
     * Seconds converted into score during the end-of-round tally.
     */
    private int timeBonus;
    /**
     * Health points converted into score during the tally. render shows it as healthBonus * 100 >>
     * 8.
     */
    private int healthBonus;
    /**
     * Sum of the stage scores on the ladder screens, or the final score in gameMode 47. Name entry
     * and the high-score check use it.
     */
    private int totalScore;
    /**
     * Ticks after the round's slow motion ends; the tally starts once it passes 2. startRound sets
     * it to -60.
     */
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
    private int comboTextId;
    /** Emphasised text for the most recent combo popup. */
    private String message;
    /** Set when event 0 is received. */
    public boolean dizzyActive;
    /** True when the fighter that sent event 0 was the first fighter. */
    private boolean dizzyByPlayer;
    /**
     * Ticks since event 0. It drives the dizzy banner in render.
     */
    private int dizzyTicks;
    /** Sprites drawn while either fighter is of type 6. */
    private AnimatedSprite[] bonusSprites;
    /**
     * Screen positions for each bonus sprite, taken from the fighter when the sprite spawns.
     */
    private int[] bonusX;
    private int[] bonusY;
    /**
     * Two spawn slots per bonus index that share one sprite. bonusVisible spawns in fighter state
     * 1 and bonusShown in state 2, and each is cleared when its advanceFrame returns false.
     */
    private boolean[] bonusVisible;
    private boolean[] bonusShown;
    /** Sprites drawn while the round is running. */
    private AnimatedSprite[] sparkSprites;
    /**
     * Spark sprite positions, set when a fighter in states 43 to 45 spawns one.
     */
    private int[] sparkX;
    private int[] sparkY;
    /**
     * Like the bonus flags, sparkActive and sparkVisible are two spawn slots that share one sprite
     * per index.
     */
    private boolean[] sparkActive;
    private boolean[] sparkVisible;
    /** Frames to wait after a round ends. */
    public int slowMotionFrames;
    /**
     * Set by any key during the tally. The tally then converts 32 seconds or 128 health per tick
     * instead of 1 or 4.
     */
    private boolean fastTally;
    /**
     * Ticks spent waiting after the tally. Play moves on after 35 ticks or on any key.
     */
    private int tallyWait;
    /** Set when a round ends. */
    public boolean roundOver;
    /**
     * Counts up every tick once the round is over, starting from -30. The result banners appear
     * once it is positive.
     */
    public int roundEndTicks;
    /**
     * Ticks since pausing or since the quit prompt opened. Its low four bits make the paused
     * labels and the tutorial HUD blink.
     */
    private int pauseTicks;
    /**
     * Stops fight updates and freezes flashCounter. render draws the pause band while it is set.
     */
    private boolean gamePaused;
    /**
     * When set together with gamePaused, confirm leaves the fight and cancel resumes it.
     */
    private boolean quitPrompt;
    /** Particle X positions in 8.8 fixed point. */
    private int[] particleX;
    /** Particle Y positions in 8.8 fixed point. */
    private int[] particleY;
    /** Horizontal particle velocity in 8.8 fixed point. */
    private int[] particleSpeedX;
    /** Vertical particle velocity in 8.8 fixed point. */
    private int[] particleSpeedY;
    /** Frames until the particle's velocity is picked again. */
    private int[] particleSpeedTimer;
    /** Set to 2 when the first fighter wins a round or gets combo text 18. */
    public int freezeFrames;
    /**
     * Index of the current tutorial step in the arrays below.
     */
    private byte tutorialStep;
    /**
     * Number of tutorial steps found in the "tut" file.
     */
    private short tutorialStepCount;
    /**
     * Text entry shown for each tutorial step.
     */
    private int[] tutorialTextIds;
    /**
     * How many move states complete each step. A count of 0 makes the step complete by itself.
     */
    private byte[] tutorialMoveCounts;
    /**
     * Fighter states that complete each step. The same values index playerActor.stateEnabled.
     */
    private byte[][] tutorialMoves;
    /**
     * Set once the player reaches a move of the current step. stepTimer then counts toward the
     * next step.
     */
    private boolean stepComplete;
    /**
     * Ticks since the step completed. The step ends when it passes 60.
     */
    private int stepTimer;
    /**
     * Selected row, cell, page or loading step, depending on the screen.
     */
    private int menuIndex;
    /**
     * A second index. On screen 22 it is 0 for the topic list and 1 for pages; on screen 14 it is
     * the face cycling in the random slot.
     */
    private int secondaryIndex;
    /** Frame index of the left icon strip. */
    private int playerFighter;
    /** Frame index of the right icon strip. */
    private int opponentFighter;
    // Scene state selecting which layers are drawn
    private int levelNumber;
    /**
     * Saved in slot 2. A value of 0 means no ladder is in progress, so screen 24 starts a new one.
     */
    private int roundProgress;
    /**
     * Saved in slot 3. The number of selectable fighters: 4 on a fresh save, raised by one per
     * finished ladder up to 7.
     */
    private int unlockedFighters;
    /**
     * Saved in slot 4. The furthest ladder stage reached, 1 to 6.
     */
    private int ladderProgress;
    /**
     * Saved in slot 5. The fighter used on the ladder, restored when continuing.
     */
    private int savedFighter;
    /**
     * Ladder stage shown or selected, counted from 1. A value of -1 hides the round caption on
     * screen 15.
     */
    private int ladderCursor;
    /**
     * Best score per ladder stage, saved in slots 6 to 11.
     */
    private int[] stageScores;
    /**
     * Which message box screens 14 and 17 show; 0 shows none.
     */
    private int dialogMode;
    /**
     * Ten-pixel bottom bar built once in onLoad and drawn under the soft-key labels.
     */
    private Image bottomBarImage;
    /**
     * True until gameMode 47 is first chosen in a session. That first choice shows message 95.
     */
    private boolean specialSelectPending;
    /**
     * Five music clips: the menu at index 0 and one per level at 1 to 4.
     */
    private MenuItem[] musicClips;
    /**
     * Index of the clip playing, or -1 when none is.
     */
    private int currentMusic;
    /**
     * Screen the tutorial leaves to. A value of 13 also changes the tutorial's soft-key labels and
     * quit text.
     */
    private int nextScreen;
    /**
     * Page of the wrapped text box. A value of -1 makes drawParagraph draw without a frame or
     * paging.
     */
    private int textPage;
    /**
     * Saved in slot 12. A text id from 86 upward naming the rank reached, raised one step per
     * ladder win when totalScore passes the next threshold.
     */
    private int categoryIndex;
    /**
     * Rank returned by addHighScore and highlighted on screen 18; -1 highlights nothing.
     */
    private int highScoreRank;
    /**
     * High-score table used by name entry: 0 for the ladder and 1 for gameMode 47.
     */
    private int nameSlot;
    /**
     * Six-character player name, stored character by character in slots 13 to 18.
     */
    private StringBuffer playerName;
    /**
     * Opponent fighter for each of the six ladder stages, saved in slots 19 to 24.
     */
    private int[] ladder;
    /**
     * Ticks left before backgroundOffsetY moves again in level 2.
     */
    private int backgroundStepTicks;
    // Vertical offset of the background image
    private int backgroundOffsetY;
    /**
     * Direction of the level 2 background bob.
     */
    private boolean backgroundRising;
    /**
     * Screen-sized image that showMessage draws its text box into and then copies from.
     */
    private Image textBoxImage;
    private Graphics textBoxGraphics;
    /**
     * Remaining calls on which showMessage rebuilds textBoxImage before it goes back to reusing
     * it.
     */
    private int textBoxRedraws;
    /**
     * Saved in slot 25. Round length of 30, 60 or 90 seconds, cycled on the options screen.
     */
    private int roundTime;
    /**
     * Colours read in order by onLoad from the "colors" file.
     */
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
    /**
     * Set by page turns and screen changes. It makes showMessage rebuild its cached box.
     */
    private boolean textPageChanged;

    public final void onLoad() {
        // Colours are read in a fixed file order, so the assignments below must keep that order.
        Banner colorReader = findFile("colors");
        backgroundColor = colorReader.readInt24();
        accentColor = colorReader.readInt24();
        shadowColor = colorReader.readInt24();
        panelTopColor = colorReader.readInt24();
        panelMiddleColor = colorReader.readInt24();
        borderColor2 = colorReader.readInt24();
        highlightColor = colorReader.readInt24();
        // Two values are read and dropped so that the fields after them stay in step with the
        // file.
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
        // Whether a second text file exists decides if the language choice is offered at all.
        if (findFile("text2") == null) {
            multiLanguage = false;
        } else {
            multiLanguage = true;
        }
        // Each bonus and spark sprite is created from "Sp". startRound later replaces its image,
        // texture and renderer with a fighter's.
        bonusSprites = new AnimatedSprite[4];
        bonusX = new int[4];
        bonusY = new int[4];
        bonusVisible = new boolean[4];
        bonusShown = new boolean[4];
        for (int index = 0; index < 4; index++) {
            bonusSprites[index] = createSprite("Sp", 0, 0, 100, 100, 1);
        }
        sparkSprites = new AnimatedSprite[4];
        sparkX = new int[4];
        sparkY = new int[4];
        sparkActive = new boolean[4];
        sparkVisible = new boolean[4];
        for (int index = 0; index < 4; index++) {
            sparkSprites[index] = createSprite("Sp", 0, 0, 100, 100, 1);
        }
        // Six opponent slots, one per ladder stage.
        ladder = new int[6];
        active = true;
        frameCount = 96;
        // The default game mode is 46, the six-stage ladder; the menu overwrites it for the other
        // modes.
        gameMode = 46;
        musicEnabled = true;
        easyControls = true;
        // Default faces for the HUD before any selection is made.
        playerFighter = 1;
        opponentFighter = 4;
        previousLanguage = -1;
        // The language must be read before loadFont, which picks the text file from it.
        language = readSetting(0);
        loadFont(true);
        specialSelectPending = true;
        musicClips = new MenuItem[5];
        currentMusic = -1;
        // The bottom bar is built once: two 5-row gradients with a one-row white line on top.
        bottomBarImage = createEmptyImage(this.screenWidth, 10, "panel");
        Graphics graphics;
        (graphics = bottomBarImage.getGraphics()).setClip(0, 0, this.screenWidth, 10);
        drawRowGradient(graphics, 0, 5, panelTopColor, panelMiddleColor);
        drawRowGradient(graphics, 5, 5, panelMiddleColor, borderColor2);
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, this.screenWidth, 1);
        // Screen 29 shows the logo and, 150 ticks later, loads or creates the saved settings.
        setScreen(29);
    }

    /**
     * With loadAssets true it reads the glyph table, the font image and the labels. Either way it
     * reopens textReader for the current language and rebuilds textEntries, which is all a
     * language change needs.
     */
    private void loadFont(boolean loadAssets) {
        if (loadAssets) {
            Banner fontReader = findFile("font");
            fontImg = loadImage("f");
            // The arrays are indexed by the low byte of a character, so codes above 255 share the
            // entries of their low byte.
            charAdvance = new byte[256];
            charOffset = new short[256];
            for (int index = 0; index < 256; index++) {
                charAdvance[index] = 0;
            }
            int code = 0;
            int offset = 0;
            byte byteValue;
            // Each record is a character code followed by its advance, and the loop ends at a byte
            // that reads as -1. offset counts records, so each record's glyph row follows the
            // previous one.
            while (code != -1 && (byteValue = fontReader.readByte()) != -1) {
                code = byteValue & 0xff;
                charOffset[code] = (short) offset;
                charAdvance[code] = fontReader.readByte();
                // Glyphs sit 8 pixels apart down the strip in file order, so the third record's
                // glyph starts at row 16.
                offset += 8;
            }
            // Space gets offset 4000, beyond the 2040 that 256 records can reach, so no record's
            // glyph row lands in its clip. It still advances 2 pixels.
            charOffset[32] = 4000;
            charAdvance[32] = 2;
            // labels stays full of nulls when there is no "lang" file.
            labels = new String[24];
            Banner langReader;
            if ((langReader = findFile("lang")) != null) {
                for (int labelIndex = 0; labelIndex < 24; labelIndex++) {
                    labels[labelIndex] = langReader.readString();
                }
            }
        }
        textReader = null;
        // A single-language build always reads "text0". Otherwise language 1 reads "text2", 2
        // reads "text1" and any other value reads "text" plus its number, so language 0 reads
        // "text0".
        if (!multiLanguage) {
            textReader = findFile("text0");
        } else if (language == 1) {
            textReader = findFile("text2");
        } else if (language == 2) {
            textReader = findFile("text1");
        } else {
            textReader = findFile(new StringBuffer().append("text").append(language).toString());
        }
        // The count is an unsigned byte, so at most 255 entries. Ids are bytes too, so a 256-slot
        // textEntries covers every id. A repeated id overwrites the earlier entry, and an unlisted
        // id stays 0 (style 0, align 0, spacing 0, position 0).
        int count = textReader.readByte() & 0xff;
        textEntries = new int[256];
        // Each entry packs style/align flags, spacing and the string's position in the text data.
        for (int entry = 0; entry < count; entry++) {
            // Record layout: a flags byte, an id byte, a spacing byte, then the string itself.
            int flags = textReader.readByte() & 0xff;
            int id = textReader.readByte() & 0xff;
            int packed = (textReader.readByte() & 0xff) << 8 | flags;
            // The position is taken before readString, so it points at the start of the string;
            // readString only moves past it. For flags 0x11, spacing 1 and position 300 the entry
            // is 0x11 | 0x100 | 300 << 16.
            textEntries[id] = packed | textReader.position << 16;
            textReader.readString();
        }
    }

    /**
     * Fixed slot layout: 0 language, 2-5 options, 6-11 high scores, 12 total score, 13-18 name
     * characters, 19-24 records, 25 round time, 26-27 on/off flags stored as 1 or 0.
     */
    private void saveState() {
        // Slot 1 is not written here. It is the first-run marker that screen 29 sets.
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
            // Each character is stored as its int value and read back with a cast on screen 29.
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
     * Convenience form. Align 12 or 20 selects font 1 and any other value font 2. align is passed
     * as drawText's flags, so 16 and 20 also get the shadow pass, and the alignment argument is 0,
     * so x is never adjusted for width.
     */
    private void drawText(Graphics graphics, String text, int x, int y, int spacing, int align) {
        int font = 2;
        if (align == 12 || align == 20) {
            font = 1;
        }
        drawText(graphics, text, font, spacing, x, y, align, 0, 0, 0);
    }

    /**
     * Draws text entry id. With lines -1 it draws one unwrapped line. Otherwise it wraps at spaces
     * and at backslash-N into lines of up to width pixels and shows the lines of page textPage.
     * When textPage is 0 or more it also draws the framed box, page arrows and closing hint, and
     * reads up, down, fire and confirm to turn pages. Returns true while text remains past the
     * shown page.
     */
    private boolean drawParagraph(Graphics graphics, int id, int x, int y, int width, int lines, int align) {
        int entry;
        // The low two bits are the horizontal alignment drawText applies: 1 centres the text and 2
        // right-aligns it.
        int baseStyle = (entry = this.textEntries[id]) & 3;
        // An align of -1 takes the entry's own align bits.
        if (align == -1) {
            align = entry & 0xfc;
        }
        // entry >> 8 leaves the spacing in its low byte and the position above it. Position 300
        // with spacing 1 gives info 0x12C01.
        int info = entry >> 8;
        textReader.position = info >> 8;
        int spacing = info & 0xff;
        String text = textReader.readString();
        int font = 2;
        if (align == 12 || align == 20) {
            font = 1;
        }
        int length = text.length();
        // Single-line form. Style 0 draws at x. Other styles first measure the whole string so
        // drawText can align it within width: three characters of advance 5 with spacing 1 measure
        // 5 * 3 + 1 * 2 = 17.
        if (lines == -1) {
            if (baseStyle == 0) {
                drawText(graphics, text, font, spacing, x, y, align, 0, 0, 0);
            } else {
                int totalWidth = spacing * (length - 1);
                for (int pos = 0; pos < length; pos++) {
                    totalWidth += charAdvance[text.charAt(pos) & 0xff];
                }
                drawText(graphics, text, font, spacing, -x, y, align, baseStyle, width, totalWidth);
            }
        } else {
            // Only entry 207 gets "<V>" replaced with version. Any other '<' is copied
            // unchanged.
            if (id == 207) {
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
            // skip is the number of wrapped lines that belong to earlier pages. They are still
            // laid out but not drawn.
            int skip = 0;
            int scrollX = 0;
            int scrollBottom = 0;
            // Paging and the frame only run with textPage 0 or more. Callers that set textPage to
            // -1 get bare text.
            if (textPage >= 0) {
                // Up turns back one page, clamped at 0. textPageChanged tells showMessage to
                // rebuild.
                if (keyUp) {
                    textPageChanged = true;
                    keyUp = false;
                    textPage--;
                    if (textPage < 0) {
                        textPage = 0;
                    }
                }
                // Each page line takes 10 px and the frame adds 15, so 6 lines give a 75 px box
                // starting 13 px above y.
                int boxHeight = lines * 10 + 15;
                skip = textPage * lines;
                // barX centres the face box on the text width. For width 160 and faceWidth 20 it
                // is x + 70.
                int barX = x + (width - faceWidth >> 1);
                // Screen 22 pages draw neither frame nor face.
                if (screen != 22) {
                    graphics.setClip(x - 4, 0, width + 8, screenHeight);
                    drawRowGradient(graphics, y - 13, boxHeight, boxTopColor, boxBottomColor);
                    graphics.setColor(16777215);
                    graphics.drawRect(x - 4, y - 13, width + 7, boxHeight);
                    graphics.drawRect(x - 3, y - 12, width + 5, boxHeight - 2);
                    graphics.setColor(iconBackgroundColor);
                    graphics.fillRect(barX - 1, y - faceHeight - 5, faceWidth, faceHeight);
                    graphics.setClip(barX - 1, y - faceHeight - 5, faceWidth, faceHeight);
                    // Offsetting the strip by 6 * faceHeight puts its seventh frame inside the
                    // clip.
                    graphics.drawImage(facesImage, barX - 1, y - faceHeight - 5 - 6 * faceHeight, 0);
                }
                // The page arrows are 8 px wide glyphs centred over the box: "{" above the text
                // when earlier pages exist, "}" near the bottom when more pages follow.
                scrollX = x + (width - 8 >> 1);
                if (textPage > 0) {
                    drawText(graphics, "{", scrollX, y - 7, 2, 0);
                }
                scrollBottom = boxHeight + y;
                // Text starts one pixel right of the frame's inner edge.
                x++;
            }
            int style = baseStyle;
            int lineWidth = 0;
            int lineStart = 0;
            int nextStart = 0;
            int lastSpace = -1;
            int breakWidth = 0;
            int lineIndex = 0;
            String line = "";
            int wrapFlag = 0;
            // Wrap loop. Characters are appended to line while lineWidth grows, and lastSpace and
            // breakWidth remember the latest space and the width before it. A break is decided
            // only at a space, at the last character or at backslash-N; it cuts line back to just
            // before lastSpace and resumes at the character after it.
            for (int pos = 0; pos < length; pos++) {
                char ch = text.charAt(pos);
                byte advance = charAdvance[ch & 0xff];
                // A second space while the line is already past width breaks at the first one.
                // Otherwise this space becomes the new break candidate.
                if (ch == ' ') {
                    if (lastSpace != -1) {
                        if (lineWidth > width) {
                            wrapFlag = 1;
                            // line holds the characters from lineStart on, so cut - lineStart + 1
                            // keeps those before the space. With lineStart 10 and lastSpace 16 it
                            // keeps six characters.
                            int cut = lastSpace - 1;
                            nextStart = lastSpace + 1;
                            // pos jumps back to the space, and the loop increment then continues
                            // at the first character of the next line.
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
                        // Both characters are skipped: nextStart points past the N, and pos++ plus
                        // the loop increment step over it.
                        nextStart = pos + 2;
                        pos++;
                        lastSpace = -1;
                        if (style == 3) {
                            style = 0;
                        }
                    }
                }
                int nextWidth;
                // Mid-line characters are appended and counted, and nextWidth feeds the spacing
                // added at the end of the loop body.
                if (wrapFlag == 0 && pos != length - 1) {
                    line = new StringBuffer().append(line).append(ch).toString();
                    nextWidth = lineWidth + advance;
                } else {
                    // A natural end of text appends its last character here. A forced break
                    // already has its line complete.
                    if (wrapFlag == 0) {
                        line = new StringBuffer().append(line).append(ch).toString();
                        lineWidth += advance;
                        if (style == 3) {
                            style = 0;
                        }
                    }
                    // Lines before skip only advance the count. Shown lines step down 9 px each.
                    if (lineIndex >= skip) {
                        drawText(graphics, line, font, spacing, x, y, align, style, width, lineWidth);
                        y += 9;
                    }
                    lineIndex++;
                    // The page is full and text remains: draw the down arrow and, on down, fire or
                    // confirm, move to the next page. Returning true tells callers the text is not
                    // finished.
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
                    // Reset for the next line, which starts at nextStart.
                    style = baseStyle;
                    nextWidth = 0;
                    wrapFlag = 0;
                    lineStart = nextStart;
                    line = "";
                }
                // Every processed character adds its advance plus spacing, and a new line starts
                // at spacing instead of 0.
                lineWidth = nextWidth + spacing;
            }
            // Reaching this point means the last page is shown, so text 20 is drawn centred 23 px
            // above the box bottom.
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
     * Boxed, paged version of drawParagraph that caches its output. It renders into textBoxImage
     * on the two calls that follow a key (anyKeyHeld) or a page change, and on other calls only
     * copies the box area from that image. The face icon is drawn straight to graphics every time.
     * Returns true while more pages remain and also on every cached call, so a caller that acts on
     * false acts only during a rebuilding call.
     */
    private boolean showMessage(Graphics graphics, int id, int x, int y, int width, int lines) {
        graphics.setClip(0, 0, this.screenWidth, screenHeight);
        graphics.setColor(iconBackgroundColor);
        int barX = x + (width - faceWidth >> 1);
        graphics.fillRect(barX - 1, y - faceHeight - 5, faceWidth, faceHeight);
        graphics.setClip(barX - 1, y - faceHeight - 5, faceWidth, faceHeight);
        graphics.drawImage(facesImage, barX - 1, y - faceHeight - 5 - 6 * faceHeight, 0);
        // Any key or page change queues two rebuilds.
        if (anyKeyHeld || textPageChanged) {
            textPageChanged = false;
            anyKeyHeld = false;
            textBoxRedraws = 2;
        }
        // Nothing changed: reuse the cached text box.
        if (textBoxRedraws <= 0) {
            // The clip limits the full-screen copy to the box and its frame.
            graphics.setClip(x - 4, y - 13, width + 8, lines * 10 + 16);
            graphics.drawImage(textBoxImage, 0, 0, 0);
            return true;
        }
        textBoxRedraws--;
        // The box origin is kept for the final copy, because x and y move while lines are drawn.
        int originX = x;
        int originY = y;
        int entry;
        int baseStyle = (entry = this.textEntries[id]) & 3;
        int align = entry & 0xfc;
        int info = entry >> 8;
        // Same entry decoding as drawParagraph, except that align always comes from the entry.
        textReader.position = info >> 8;
        int spacing = info & 0xff;
        String text = textReader.readString();
        int font = 2;
        if (align == 12 || align == 20) {
            font = 1;
        }
        int length = text.length();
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
        // The frame and face are drawn into the cached image, so later cached calls show them too.
        if (screen != 22) {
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
        int lastSpace = -1;
        int breakWidth = 0;
        int lineIndex = 0;
        String line = "";
        int wrapFlag = 0;
        // Same wrapping rules as drawParagraph, drawing into textBoxGraphics.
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
                // Page full: the cached image gets the down arrow, and the box is copied to the
                // screen before returning true.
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
        // On the last page the hint is added to the cache before copying.
        String hint = readText(20);
        if (screen != 22) {
            drawText(textBoxGraphics, hint, this.screenWidth - measureText(hint, 1) >> 1, scrollBottom - 23, 1, 16);
        }
        graphics.setClip(originX - 4, originY - 13, width + 8, lines * 10 + 16);
        graphics.drawImage(textBoxImage, 0, 0, 0);
        return false;
    }

    /**
     * Draws str glyph by glyph from fontImg. Alignment 1 or 2 shifts x to centre or right-align
     * textWidth within width, and flags of 16 or more add a shadow pass first. Each glyph is drawn
     * by placing fontImg so that its row (charOffset, plus 576 per font) falls inside an 8-row
     * clip at y; x then advances by the glyph's advance plus spacing.
     */
    private void drawText(Graphics g, String str, int font, int spacing, int x, int y, int flags, int align, int width, int textWidth) {

        int length = str.length();
        int xPos = x;
        int code = 0;

        // align 1 centers the text within width, 2 aligns it right, and any other value leaves it
        // at x.
        switch (align) {
            case 1:
                // For width 100 and textWidth 40, centring adds 30 and right-aligning adds 60.
                xPos += (width - textWidth) >> 1;
                break;
            case 2:
                xPos += width - textWidth;
                break;
            default:
                break;
        }
        if (flags >= 16) {
            // shadow pass, one pixel down and right
            y = y + 1;
            int shadowX = xPos + 1;

            // The clip stays one screen wide and 8 rows tall, so only the glyph's row shows.
            g.setClip(0, y, this.screenWidth, 8);
            for (int pos = 0; pos < length; pos++) {
                // Characters are masked to 0 to 255 before indexing charOffset and charAdvance.
                code = str.charAt(pos) & 255;
                g.drawImage(fontImg, shadowX, y - charOffset[code], 0x00);
                shadowX += charAdvance[code] + spacing;
            }

            y = y - 1;
        }
        // Each font value moves fontImg up by another 576 rows, so a different band of the image
        // shows through the 8-row clip below. The shadow pass above always draws with font 0.
        int rowY = y - font * 576;
        g.setClip(0, y, this.screenWidth, 8);
        for (int pos = 0; pos < length; pos++) {
            code = str.charAt(pos) & 255;
            g.drawImage(fontImg, xPos, rowY - charOffset[code], 0x00);
            xPos += charAdvance[code] + spacing;
        }
    }

    /**
     * Returns text entry id. Its position is entry >> 16, the bits above the spacing and flags.
     * Moves textReader.
     */
    private String readText(int id) {
        textReader.position = textEntries[id] >> 16;
        return textReader.readString();
    }

    /**
     * Returns the width in pixels: the sum of each character's advance plus space between
     * neighbouring characters. "AB" with advances 5 and 6 and space 1 measures 12.
     */
    private int measureText(String text, int space) {
        int number = 0;

        if (text == "") {
            // When called with the "" literal, space is an index into textEntries instead of a
            // spacing. The entry keeps the stream position in bits 16 and up and the letter
            // spacing in bits 8 to 15, so number >> 8 is the position and number & 255 is the
            // spacing.
            number = textEntries[space] >> 8;
            textReader.position = number >> 8;
            space = number & 255;
            text = textReader.readString();
        }

        int length = text.length();
        number = (length - 1) * space;
        for (int i = 0; i < length; i++) {
            number += charAdvance[text.charAt(i) & 255];
        }

        return number;
    }

    /**
     * Switches to screen newId. It drops every screen and fight asset, collects garbage, then
     * loads what the new id needs. Screens 20 and 21 only record results and call setScreen again.
     * Screen 4 loads the fight and then changes screen to 6 or 27 itself. Every other id keeps
     * newId.
     */
    public final void setScreen(int newId) {
        // score is saved before playerActor is cleared below. Screen 20 then stores it into stageScores.
        int playerScore = 0;
        if (this.playerActor != null) {
            playerScore = this.playerActor.score;
        }
        // active stays false while assets are swapped and is set true only at the end. The branches
        // that switch screens again return early and leave this to the nested call.
        this.active = false;
        // screen is set before the branches so that chained calls and the loaders see the new id.
        this.screen = newId;

        // Dropping the references lets the collection below reclaim the previous screen's images
        // before new ones are loaded.
        playerActor = null;
        opponentActor = null;
        groundSprite = null;
        backSprite = null;
        starSprite = null;
        foregroundSprite = null;
        groundOverlaySprite = null;

        mainStarSprite = null;
        rightStarSprite = null;
        leftStarSprite = null;
        topStarSprite = null;

        leftPuffSprite = null;
        middlePuffSprite = null;
        rightPuffSprite = null;

        burstSpriteA = null;
        burstSpriteB = null;
        burstSpriteC = null;
        centerBurstSpriteA = null;
        centerBurstSpriteB = null;
        centerBurstSpriteC = null;

        leftAltPuffSprite = null;
        middleAltPuffSprite = null;
        rightAltPuffSprite = null;

        leftPuffSprite = null;
        middlePuffSprite = null;

        leftAltPuffSprite = null;
        middleAltPuffSprite = null;
        rightAltPuffSprite = null;

        dizzyStarsSprite = null;

        challengeEmb = null;
        successEmb = null;
        failEmb = null;
        perfectEmb = null;
        readyEmb = null;
        superbEmb = null;
        timeOverEmb = null;

        textBoxGraphics = null;
        textBoxImage = null;
        healthBarImage = null;
        barBgImage = null;
        effectsImage = null;
        altEffectsImage = null;
        mainMenuImg = null;
        badgeImage = null;
        linemapImg = null;

        particleX = null;
        particleY = null;
        particleSpeedX = null;
        particleSpeedY = null;
        particleSpeedTimer = null;
        tutorialTextIds = null;
        tutorialMoveCounts = null;
        tutorialMoves = null;
        gamePaused = false;
        quitPrompt = false;
        pauseTicks = 0;
        freezeFrames = 0;
        // Forces the new screen's first message box to rebuild.
        textPageChanged = true;
        clearKeys();
        Runtime runtime;
        (runtime = Runtime.getRuntime()).gc();

        try {
            Thread.sleep(100);
        } catch (InterruptedException e) { }

        runtime.gc();

        menuIndex = 0;
        flashCounter = 0;
        textPage = 0;

        // Screen 22 is the help screen, and it opens on its topic list.
        if (this.screen == 22) {
            secondaryIndex = 0;
            mainMenuImg = loadImage("karma");
        } else if (this.screen == 11) {
            // Screen 11, the language choice, takes its arrow glyphs from "flagi".
            mainMenuImg = loadImage("flagi");
        } else if (this.screen == 26) {
            menuIndex = 0;
        } else if (this.screen == 29) {
            // Screen 29 shows the "logo" sprite, which update advances every tick.
            foregroundSprite = createSprite("logo", 0, 0, 1000, 1000, 1);
            foregroundSprite.image = loadImage("logo");
            foregroundSprite.restart(true);
        } else if (this.screen == 23) {
            // Screen 23 runs the resource loading in update, with menuIndex as the step counter.
            menuIndex = 0;
            menuAnimTime = 0;
            mainMenuImg = loadImage("karma");
        } else if (this.screen == 20) {
            // Screen 20 follows a won match. Modes 45 and 47 go straight to screen 13, while the
            // ladder mode records the result and continues to screen 17.
            switch (this.gameMode) {
                case 45:
                    this.setScreen(13);
                    return;
                case 46:
                    // Winning the furthest stage unlocks the next one. Replaying an earlier stage
                    // instead sets dialogMode to -1 or 0, which screen 17 turns into a message or
                    // none.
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
                    if (this.stageScores[this.ladderCursor - 1] < playerScore) {
                        this.stageScores[this.ladderCursor - 1] = playerScore;
                    }

                    // ladderProgress never goes above 6. Passing it sets dialogMode 4, which skips the score
                    // thresholds below.
                    if (this.ladderProgress > 6)
                    {
                        this.ladderProgress =  6;
                        dialogMode= 4;
                    }
                    this.totalScore = 0;
                    for (int i = 0; i < this.ladderProgress; i++)  {
                        this.totalScore += this.stageScores[i];
                    }

                    // Each threshold moves categoryIndex at most one step per win and shows
                    // message 146 through dialogMode 3. A total of 15000 at category 87 gives 88;
                    // reaching 89 then needs more than 20000.
                    if (dialogMode < 4)
                    switch (this.categoryIndex) {
                        case 86:
                            if (this.totalScore > 1000) {
                                dialogMode = 3;
                                this.categoryIndex++;
                            }
                            break;
                        case 87:
                            if (this.totalScore > 10000) {
                                dialogMode = 3;
                                this.categoryIndex++;
                            }
                            break;
                        case 88:
                            if (this.totalScore > 20000) {
                                dialogMode = 3;
                                this.categoryIndex++;
                            }
                            break;
                        case 89:
                            if (this.totalScore > 40000) {
                                dialogMode = 3;
                                this.categoryIndex++;
                            }
                            break;
                        default:
                            break;
                    }

                    // The cursor moves to the furthest stage, and progress is saved before screen
                    // 17 opens.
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
            // Screen 21 follows a lost match. The ladder mode shows message 149 (dialogMode 2) on
            // screen 17.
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
            // Screen 18 opens on the table that name entry just used.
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
            // The total is recomputed over the stages reached.
            this.totalScore = 0;
            for (int i = 0; i < this.ladderProgress; i++)  this.totalScore += this.stageScores[i];

            this.ladderCursor = this.ladderProgress;
            // Screens 17, 14, 28 and 8 allocate textBoxImage for showMessage.
            textBoxImage = createEmptyImage(this.screenWidth, this.screenHeight - 10, "ramka");
            mainMenuImg = loadBitmap("karma", "karmaB");

        } else if (this.screen == 16) {
            mainMenuImg = loadImage("karma");
            // Half the screen width gives the menu animation its starting offset.
            menuAnimTime = this.screenWidth >> 1;
        } else if (this.screen == 15) {
            // levelNumber ends in the range 1 to 4 in every branch. gameMode 45 and 46 replace the random pick
            // with the player's or the partner's choice, and 47 does so only when playerFighter is below 5.
            int pick = random(4);
            // For example, levelNumber 2 with pick 2 gives pick 3 and level 4, while pick 1 gives
            // level 2 again.
            if (this.levelNumber == pick) {
                pick++;
            }
            this.levelNumber = (pick & 3) + 1;

            switch (this.gameMode) {
                case 45:
                    this.levelNumber = (this.playerFighter & 3) + 1;
                    break;
                case 46:
                    this.levelNumber = (this.opponentFighter & 3) + 1;
                    break;
                case 47:
                    if (this.playerFighter < 5) this.levelNumber = (this.playerFighter & 3) + 1;
                    break;
                default:
                    break;
            }
            mainMenuImg = loadBitmap("karma", "karmaB");

        } else if (this.screen == 19) {
            menuAnimTime = this.screenWidth >> 1;
        } else if (this.screen == 13) {
            // When the menu clip (index 0) is already current both calls are skipped, so the music
            // is not restarted.
            if (this.currentMusic != 0) this.stopMusic();
            this.ladderCursor = -1;
            mainMenuImg = loadImage("karma");
            menuAnimTime = this.screenWidth >> 1;
            if (this.currentMusic != 0) this.playMusic(0);
        } else if (this.screen == 14) {
            menuAnimTime = 0;
            // Screen 14 is fighter select. Its preview fighter starts on slot 0 at 12/128 of the
            // width, 16 px on a 176 px screen.
            this.playerActor = new CpuFighter(0, this, this.screenWidth * 12 >> 7, 16, false, 0);
            this.playerActor.exhausted = true;
            textBoxImage = createEmptyImage(this.screenWidth, this.screenHeight - 10, "ramka");
        } else if (this.screen == 28) {
            // Screen 28 shows the end message of gameMode 47.
            textBoxImage = createEmptyImage(this.screenWidth, this.screenHeight - 10, "ramka");

        } else if (this.screen == 4) {
            // Screen 4 loads the fight: HUD bars, banners, the effect sprites and both fighters.
            healthBarImage      =           loadImage("energy");
            barBgImage       =           loadImage("special");

            challengeEmb       =   findFile("tFigth");
            successEmb       =    findFile("tYW");
            failEmb        =    findFile("tYL");
            perfectEmb         =    findFile("tPerf");
            readyEmb       =    findFile("tRound");
            superbEmb      =    findFile("tSuperb");
            timeOverEmb         =    findFile("tTO");
            effectsImage = loadImage("dymek");
            altEffectsImage = loadBitmap("dymek", "dymekA");
            // All effect sprites share effectsImage except the three alternate puffs, which take
            // altEffectsImage.
            mainStarSprite = createSprite("starHit", 10, 20, 10, 10, 255);
            rightStarSprite   = createSprite("starHit", 10, 20, 10, 10, 255);
            leftStarSprite   = createSprite("starHit", 10, 20, 10, 10, 255);
            topStarSprite     = createSprite("starHit", 10, 20, 10, 10, 255);

            leftPuffSprite = createSprite("dymek", 10, 20, 10, 10, 255);
            middlePuffSprite = createSprite("dymek", 10, 20, 10, 10, 255);
            rightPuffSprite = createSprite("dymek", 10, 20, 10, 10, 255);

            burstSpriteA = createSprite("dymek", 10, 20, 10, 10, 255);
            burstSpriteB = createSprite("dymek", 10, 20, 10, 10, 255);
            burstSpriteC = createSprite("dymek", 10, 20, 10, 10, 255);
            centerBurstSpriteA = createSprite("dymek", 10, 20, 10, 10, 255);
            centerBurstSpriteB = createSprite("dymek", 10, 20, 10, 10, 255);
            centerBurstSpriteC = createSprite("dymek", 10, 20, 10, 10, 255);

            leftAltPuffSprite = createSprite("dymek", 10, 20, 10, 10, 255);
            middleAltPuffSprite = createSprite("dymek", 10, 20, 10, 10, 255);
            rightAltPuffSprite = createSprite("dymek", 10, 20, 10, 10, 255);

            dizzyStarsSprite     = createSprite("stars", 10, 20, 10, 10, 255);

            mainStarSprite.image = effectsImage;
            rightStarSprite.image = effectsImage;
            leftStarSprite.image = effectsImage;
            topStarSprite.image = effectsImage;

            leftPuffSprite.image = effectsImage;
            middlePuffSprite.image = effectsImage;
            rightPuffSprite.image = effectsImage;

            burstSpriteA.image = effectsImage;
            burstSpriteB.image = effectsImage;
            burstSpriteC.image = effectsImage;
            centerBurstSpriteA.image = effectsImage;
            centerBurstSpriteB.image = effectsImage;
            centerBurstSpriteC.image = effectsImage;

            leftAltPuffSprite.image = altEffectsImage;
            middleAltPuffSprite.image = altEffectsImage;
            rightAltPuffSprite.image = altEffectsImage;

            dizzyStarsSprite.image = effectsImage;

            // Each match starts at round 1.
            roundNumber = 1;
            int opponentLevel = 1;
            switch (this.gameMode) {
                case 45:
                    // Free play draws the opponent's level at random, bounded by the unlocked
                    // fighter count.
                    opponentLevel = 1 + this.random(this.unlockedFighters);
                    break;
                case 46:
                    // Opponent strength rises with ladderCursor and unlockedFighters. For example, ladderCursor 2
                    // and unlockedFighters 5 give 4 + 3 = 7. ladderCursor 1 with unlockedFighters 4 gives 0, which
                    // the floor below raises to 1.
                    opponentLevel = ((this.ladderCursor - 1) << 2) + ((this.unlockedFighters - 4) * 3);
                    if (this.unlockedFighters >= 6 && this.ladderCursor > 4) {
                        opponentLevel += 5;
                    }
                    if (this.unlockedFighters == 4 && this.ladderCursor == 6) {
                        opponentLevel =  3;
                    }
                    if (opponentLevel < 1) opponentLevel = 1;
                    break;

                case 47:
                    opponentLevel = 1;
                    break;
                default:
                    break;
            }

            // startRound places both fighters again, so these x values are only initial.
            this.playerActor = new CpuFighter(this.playerFighter, this, 30, 19, false, 0);
            this.opponentActor = new CpuFighter(this.opponentFighter, this, this.screenWidth - 30 - 25, 19, true, (short) opponentLevel);

            // The two fighters must point at each other before initLevel and startRound run.
            this.playerActor.opponent = this.opponentActor;
            this.opponentActor.opponent = this.playerActor;
            // initLevel reads levelNumber, which screen 15 set, and startRound needs the widths
            // initLevel records.
            this.initLevel();
            this.startRound();

            // Screen 4 only loads assets. The active id becomes 6, or 27 when gameMode is 47.
            if (this.gameMode != 47) {
                this.screen = 6;
            } else {
                this.screen = 27;
            }

            // The level music is clip levelNumber, 1 to 4.
            this.playMusic(this.levelNumber);
        } else if (this.screen == 8) {
            // Screen 8 loads the tutorial: fighter 4 as a hidden partner, the step table, and the
            // level of the player's fighter.
            textBoxImage = createEmptyImage(this.screenWidth, this.screenHeight - 10, "ramka");
            healthBarImage      = loadImage("energy");
            barBgImage       = loadImage("special");

            this.playerActor = new CpuFighter(this.playerFighter, this, 60, 19, false, 0);
            this.opponentActor = new CpuFighter(4, this, this.screenWidth - 30 - 25, 19, true, 0);

            this.playerActor.opponent = this.opponentActor;
            this.opponentActor.opponent = this.playerActor;

            // The player starts frozen and exhausted. Screen 10 clears exhausted after step 10.
            this.playerActor.frozen = true;
            this.playerActor.exhausted = true;

            this.loadTutorial();

            this.levelNumber = (this.playerFighter & 3) + 1;

            this.initLevel();
            this.startRound();

            // The tutorial starts with only flag 0 set. stateEnabled must hold at least 56 entries.
            for (int k = 0; k < 56; k++) {
                this.playerActor.stateEnabled[k] = false;
            }
            this.playerActor.stateEnabled[0] = true;
            this.playMusic(this.levelNumber);
        }
            // The new screen's first two showMessage calls rebuild the box.
            textBoxRedraws = 2;
            // textBoxImage was cleared above, so textBoxGraphics is set only for screens that loaded a
            // menu image.
            if (textBoxImage != null) textBoxGraphics = textBoxImage.getGraphics();
        // active is restored only after every asset is in place.
        this.active = true;
    }

    /**
     * Reads the "tut" file twice: first to count the steps and find the longest move list, then to
     * fill tutorialMoveCounts, tutorialMoves and tutorialTextIds. The second pass reads each
     * record as a count byte, that many move bytes and an int text id.
     */
    private void loadTutorial() {
        Banner tutorialReader = findFile("tut");

        this.tutorialStepCount = 0;

        byte maxCount = 0;
        byte count = 0;

        // The first pass only sizes the arrays. this.tutorialStepCount counts records and maxCount keeps the largest
        // leading count byte, so every tutorialMoves row fits. A record is the last one when the byte
        // after it is -1; otherwise position is stepped back so that byte is read again as the
        // next count.
        do {
            count = tutorialReader.readByte();
            if (count> maxCount) maxCount = count;
            if (count> 0) {
                tutorialReader.skip(count);
            }
            tutorialReader.readByte();
            this.tutorialStepCount++;
            count = tutorialReader.readByte();

            if (count== -1) break;
            tutorialReader.position--;

        } while (count!= -1);

        this.tutorialStep = 0;

        this.tutorialMoveCounts = new byte[this.tutorialStepCount];
        this.tutorialMoves = new byte[this.tutorialStepCount][maxCount];

        this.tutorialTextIds = new int[this.tutorialStepCount];

        // The second pass starts again from the beginning of the file.
        tutorialReader.position = 0;

        for (int i = 0x00; i < this.tutorialStepCount; i++) {
            this.tutorialMoveCounts[i] = tutorialReader.readByte();

            for (int j = 0; j < this.tutorialMoveCounts[i]; j++) {
                this.tutorialMoves[i][j] = tutorialReader.readByte();
            }
            this.tutorialTextIds[i] = tutorialReader.readInt();
        }

    }
    /**
     * Builds the arena for levelNumber 1 to 4. It sets the sky colours, loads the level images,
     * creates the layer sprites and records their sizes, then paints the sky into backgroundImage.
     * Level 1 also seeds the particles.
     */
    private void initLevel() {
        // Level 1 uses these default colours; the other levels replace them.
        this.gradientTopColor = 16748287;
        this.gradientMiddleColor = 12039423;
        this.gradientBottomColor = 10801407;
        this.backgroundOffsetY = 0;

        switch (this.levelNumber) {
            case 1:
                mainMenuImg = loadImage("l1a");
                linemapImg = loadImage("l1b");
                badgeImage = loadImage("l1d");

                foregroundSprite
                        = createSprite("l1a1", 0, 0, 1000, 1000, 1);
                groundSprite = createSprite("l1u", 0, 0, 1000, 1000, 1);
                groundOverlaySprite   = createSprite("l1u1", 0, 0, 1000, 1000, 1);
                backSprite  = createSprite("l1m", 0, 0, 1000, 1000, 1);
                starSprite   = createSprite("l1m1", 0, 0, 1000, 1000, 1);

                groundSprite.image =  mainMenuImg;
                groundOverlaySprite.image= linemapImg;
                foregroundSprite.image=  linemapImg;
                backSprite.image=  mainMenuImg;
                starSprite.image=  linemapImg;

                foregroundSprite.restart(true);
                groundSprite.restart(true);
                groundOverlaySprite.restart(true);
                backSprite.restart(true);
                starSprite.restart(true);

                    // Only level 1 moves and draws particles.
                    initParticles();
                break;
            case 2:
                   // Level 2 starts its background bob rising after 7 ticks.
                   this.backgroundStepTicks = 7;
                this.backgroundRising = true;
                this.gradientTopColor = 36000;
                this.gradientMiddleColor = 7126229;
                this.gradientBottomColor = 13166310;
                mainMenuImg = loadImage("l2a");
                badgeImage = loadImage("l2d");
                linemapImg = loadImage("l2b");

                foregroundSprite
                        = createSprite("l2l", 0, 0, 1000, 1000, 1);
                groundOverlaySprite = createSprite("l2p", 0, 0, 1000, 1000, 1);
                groundSprite   = createSprite("l2u", 0, 0, 1000, 1000, 1);
                backSprite  = createSprite("l2m", 0, 0, 1000, 1000, 1);

                groundSprite.image = mainMenuImg;
                foregroundSprite.image= linemapImg;
                groundOverlaySprite.image= linemapImg;
                backSprite.image= mainMenuImg;

                foregroundSprite.restart(true);
                groundOverlaySprite.restart(true);
                groundSprite.restart(true);
                backSprite.restart(true);
                break;
            case 3:
                this.gradientTopColor = 37084;
                this.gradientMiddleColor = 53500;
                this.gradientBottomColor = 10088447;

                mainMenuImg = loadImage("l3a");
                linemapImg = loadImage("l3b");
                badgeImage = loadImage("l3d");
                groundSprite = createSprite("l3u", 0, 0, 1000, 1000, 1);
                groundOverlaySprite = createSprite("l3u1", 0, 0, 1000, 1000, 1);
                foregroundSprite= createSprite("l3b", 0, 0, 1000, 1000, 1);

                groundSprite.image = mainMenuImg;
                foregroundSprite.image = mainMenuImg;
                groundOverlaySprite.image= linemapImg;

                groundSprite.restart(true);
                foregroundSprite.restart(true);
                groundOverlaySprite.restart(true);

                groundSprite.y = 0x9F;

                // Only level 3 sets foregroundWidth, from the width of its foregroundSprite.
                this.foregroundWidth = foregroundSprite.frameWidth;

                // Level 3 has no back layer. drawStage draws its front layer in place of the
                // background image.
                backSprite = null;
                break;
            case 4:
                this.gradientTopColor = 2723050;
                this.gradientMiddleColor = 3981055;
                this.gradientBottomColor = 9888511;
                mainMenuImg = loadImage("l4a");
                badgeImage = loadImage("l4d");
                linemapImg = loadImage("l4b");
                foregroundSprite
                        = createSprite("l4f", 0, 0, 1000, 1000, 1);
                groundOverlaySprite = createSprite("l4p", 0, 0, 1000, 1000, 1);
                groundSprite   = createSprite("l4u", 0, 0, 1000, 1000, 1);
                backSprite  = createSprite("l4m", 0, 0, 1000, 1000, 1);

                foregroundSprite.image= linemapImg;
                groundOverlaySprite.image= linemapImg;
                groundSprite.image = mainMenuImg;
                backSprite.image= linemapImg;

                foregroundSprite.restart(true);
                groundOverlaySprite.restart(true);
                groundSprite.restart(true);
                backSprite.restart(true);
                break;
            default:
                break;
        }
        // setColor takes 0xRRGGBB values, so these fields hold colors. The top third fades from
        // gradientTopColor to gradientMiddleColor, the middle third from gradientMiddleColor to
        // gradientBottomColor, and the bottom third is filled with gradientBottomColor.
        this.drawRowGradient( this.bufferGraphics, 0, this.screenHeight / 3, this.gradientTopColor, this.gradientMiddleColor);

        this.drawRowGradient(this.bufferGraphics, this.screenHeight / 3, this.screenHeight / 3, this.gradientMiddleColor, this.gradientBottomColor);

        this.bufferGraphics.setColor(this.gradientBottomColor);
        this.bufferGraphics.fillRect(0, this.screenHeight * 2 / 3, this.screenWidth, this.screenHeight / 3);

        // Level 2 adds a lower band: a 15 px gradient starting at screenHeight - 72, then 57 solid
        // rows to the bottom.
        if (this.levelNumber == 2) {
            this.drawRowGradient( this.bufferGraphics, this.screenHeight - 72, 15, 1415613, 6071168);
            this.bufferGraphics.setColor(6071168);
            this.bufferGraphics.fillRect(0, this.screenHeight - 57, this.screenWidth, 57);
        }

        // levelNumber must be 1 to 4. Otherwise the switch leaves groundSprite and badgeImage unset, and
        // they are read here.
        this.groundWidth = groundSprite.frameWidth;
        this.badgeWidth = badgeImage.getWidth();
        this.groundHeight = groundSprite.frameHeight;
        this.badgeHeight = badgeImage.getHeight();

        if (backSprite != null) {
            this.backWidth = backSprite.frameWidth;
            this.backHeight = backSprite.frameHeight;
        } else {
            // Level 3 has no backSprite, so fixed sizes take the place of its width and height.
            this.backWidth = 310;
            this.backHeight = 145;
        }

        // scrollSpeed is reset for every level. The collision and centring code derive all their
        // steps from it.
        this.scrollSpeed = 512;
        this.backDrift = 0;

        this.backDriftRising = true;
    }

    /**
     * Stops the clip in currentMusic, if any, and marks that none is playing.
     */
    private void stopMusic() {
        if (this.currentMusic >= 0) {
            this.musicClips[this.currentMusic].stop();
            this.currentMusic = -1;
        }
    }

    /**
     * Any clip that is playing is stopped first, so at most one plays at a time. With music off,
     * currentMusic stays -1.
     */
    private void playMusic(int id) {
        this.stopMusic();
        if (this.musicEnabled) {
            this.musicClips[id].start(-1);
            this.currentMusic = id;
        }
    }

    /**
     * Resets the per-round state: effect flags and delays, popups, timers, tally counters and
     * scroll. It then places both fighters and points the bonus and spark sprites at a fighter's
     * image.
     */
    private void startRound() {
        this.mainStarPlaying = false;
        this.rightStarPlaying = false;
        this.leftStarPlaying = false;
        this.topStarPlaying = false;
        this.hitPause = 0;
        this.leftPuffPlaying = false;
        this.middlePuffPlaying = false;
        this.rightPuffPlaying = false;
        this.burstA = false;
        this.burstB = false;
        this.burstC = false;
        this.centerBurstA = false;
        this.centerBurstB = false;
        this.centerBurstC = false;
        leftPuffDelay = 0;
        middlePuffDelay = 0;
        rightPuffDelay = 0;
        this.timeUp = false;
        this.timeUpTicks = 0;
        this.leftAltPuffPlaying = false;
        this.middleAltPuffPlaying = false;
        this.rightAltPuffPlaying = false;
        leftAltPuffDelay = 0;
        middleAltPuffDelay = 0;
        rightAltPuffDelay = 0;
        bonusTimer = 0;
        hitTimer = 0;
        messageTimer = 0;
        comboTextId = 0;
        message = "";
        // health is saved before place() and put back only when gameMode is 47 and
        // roundNumber is above 1.
        int savedHealth = this.playerActor.health;
        // Screens 4 and 7 put the player at 14/128 of the width, and other screens, such as the
        // tutorial, at 48/128; on a 176 px screen that is x 19 or 66. The opponent goes to the
        // screen width minus 39/128 of it, x 123 there.
        if (this.screen == 4 || this.screen == 7) {
            this.playerActor.place(14 * this.screenWidth >> 7, 19, false);
        } else {
            this.playerActor.place(48 * this.screenWidth >> 7, 19, false);
        }
        if (this.gameMode == 47 && this.roundNumber > 1) {
            this.playerActor.health = savedHealth;
        }
        this.opponentActor.place(this.screenWidth - (39 * this.screenWidth >> 7), 19, true);
        for (int i = 0; i < 4; i++) {
            // Bonus sprites show the first fighter's image unless the opponent is of type 6.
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
        // Spark sprites start with the first fighter's image; updateFighterEffects swaps in the
        // spawning fighter's image.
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
        // The vertical scroll starts at the badge height, in 1/256 px.
        this.yScroll = this.badgeHeight << 8;
        // timeLeft starts at 0, and the intro on screens 6 and 27 counts it up to roundTime.
        timeLeft = 0;
        timerTicks = 0;
        this.slowMotionFrames = 0;
        this.roundOver = false;
        // Starting roundEndTicks at -30 delays the result banners by 30 ticks after the round
        // ends.
        this.roundEndTicks = -30;
        roundEndDelay = -60;
        this.dizzyActive = false;
        this.dizzyTicks = 0;
        timeBonus = 0;
        healthBonus = 0;
        totalScore = 0;
        this.flashCounter = 0;
        this.fastTally = false;
        this.tallyWait = 0;
    }

    /**
     * Drops held keys so that none are acted on after returning.
     */
    public final void onPause() {
        clearKeys();
    }

    public final void onResume() {
        clearKeys();
        // The !gamePaused guard makes this switch happen once. After it, resuming again only clears
        // keys.
        if ((screen == 6 || screen == 7)
                && !gamePaused) {
            confirmPressed = false;
            gamePaused = true;
            quitPrompt = false;
            pauseTicks = 0;
        }
    }

    /**
     * Spawns and advances the extra sprites around one fighter. A type 6 fighter gets bonus
     * sprites: state 2 fills bonusShown slots and state 1 fills bonusVisible slots. Any fighter in
     * states 43 to 45 with frameIndex below 6 gets spark sprites. At most one bonus and one spark
     * start per call, and each spawn needs random(255) below 64.
     */
    private void updateFighterEffects(CpuFighter fighter) {
        // Once the round is over, nothing spawns and running effects stop advancing, because
        // advanceFrame() is never reached.
        if (roundOver) {
            return;
        }

        boolean spawned = false;
        if (fighter.type == 6) {
            for (int i = 0; i < 4; i++) {
                if (!bonusShown[i]) {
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
                        // Slot i sits i * 11 px lower plus random(11) px of jitter. A state 2
                        // bonus goes 15 px to the side chosen by the fighter's mirrorX and copies
                        // its flip.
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

                // State 1 places the bonus on the opposite side, with the opposite flip.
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
            if (!sparkVisible[i] && (fighter.state >= 43) && (fighter.state <= 45) && (random(255) < 64)
                    && (extraSpawned == false) && (fighter.animator.frameIndex < 6)) {
                sparkSprites[i].image = fighter.animator.image;
                sparkSprites[i].texture = fighter.animator.texture;
                sparkSprites[i].renderer = fighter.animator.renderer;
                extraSpawned = true;
                sparkVisible[i] = true;
                // Sparks stack 3 px apart per slot, starting 5 px below screenY and 20 px to one
                // side; sparkActive uses the other side.
                sparkY[i] = fighter.animator.screenY + 5 + random(3) + i * 3;
                if (fighter.animator.mirrorX) {
                    sparkX[i] = fighter.animator.x + 20;
                    sparkSprites[i].mirrorX = true;
                } else {
                    sparkX[i] = fighter.animator.x - 20;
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
                sparkY[i] = fighter.animator.screenY + 5 + random(3) + i * 3;
                if (fighter.animator.mirrorX) {
                    sparkX[i] = fighter.animator.x - 20;
                    sparkSprites[i].mirrorX = false;
                } else {
                    sparkX[i] = fighter.animator.x + 20;
                    sparkSprites[i].mirrorX = true;
                }
            }
            if (sparkActive[i] && !sparkSprites[i].advanceFrame()) {
                sparkActive[i] = false;
                sparkSprites[i].restart(true);
            }
        }
    }

    /**
     * Per-tick scene update. It runs the effects around both fighters, then the level's layer
     * animations, then a small scroll that keeps the pair centred (skipped on tutorial screen 10).
     */
    private void updateScene() {
        updateFighterEffects(playerActor);
        updateFighterEffects(opponentActor);
        switch (levelNumber) {
            // Level 1 moves the particles and pins its front layer at y 138.
            case 1:
                this.moveParticles();
                if (!this.foregroundSprite.advanceFrame()) {
                    this.foregroundSprite.restart(true);
                }
                this.foregroundSprite.y = 138;
                break;
            case 2:
                // In case 2, backgroundStepTicks counts ticks while backgroundOffsetY steps upward. Each step lasts 3 ticks
                // below 3, 2 ticks from 3 to 7, and 3 ticks at 8. There is a 7-tick hold at 9,
                // then backgroundOffsetY steps back down the same way and holds 7 ticks below 1.
                if (backgroundRising) {
                    backgroundStepTicks--;
                    if (backgroundStepTicks <= 0) {
                        backgroundOffsetY++;
                        if (backgroundOffsetY < 3) {
                            backgroundStepTicks = 3;
                        } else if (backgroundOffsetY < 8) {
                            backgroundStepTicks = 2;
                        } else if (backgroundOffsetY < 9) {
                            backgroundStepTicks = 3;
                        } else {
                            backgroundStepTicks = 7;
                            backgroundRising = false;
                        }
                    }
                } else {
                    backgroundStepTicks--;
                    if (backgroundStepTicks <= 0) {
                        backgroundOffsetY--;
                        if (backgroundOffsetY < 1) {
                            backgroundStepTicks = 7;
                            backgroundRising = true;
                        } else if (backgroundOffsetY < 3) {
                            backgroundStepTicks = 3;
                        } else if (backgroundOffsetY < 8) {
                            backgroundStepTicks = 2;
                        } else if (backgroundOffsetY < 9) {
                            backgroundStepTicks = 3;
                        }
                    }
                }
                if (!foregroundSprite.advanceFrame()) {
                    foregroundSprite.restart(true);
                }
                if (!groundOverlaySprite.advanceFrame()) {
                    if (groundOverlaySprite.frameIndex > 2) {
                        groundOverlaySprite.restart(false);
                    } else {
                        groundOverlaySprite.restart(true);
                    }
                }
                break;
            case 3:
                // Level 3 only counts backDrift up.
                backDrift++;
                if (!foregroundSprite.advanceFrame()) {
                    foregroundSprite.restart(true);
                }

                break;
            case 4:
                // backDrift moves only on even flashCounter values, so it runs at half rate, climbing
                // past 200 and falling back to 0 over and over.
                if ((flashCounter & 1) == 0) {
                    if (backDriftRising) {
                        backDrift++;
                        if (backDrift > 200) {
                            backDriftRising = false;
                        }
                    } else {
                        backDrift--;
                        if (backDrift <= 0) {
                            backDriftRising = true;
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
                if (!foregroundSprite.advanceFrame()) {
                    foregroundSprite.restart(true);
                }
                if (!groundOverlaySprite.advanceFrame()) {
                    groundOverlaySprite.restart(true);
                }
                if (!groundSprite.advanceFrame()) {
                    groundSprite.restart(true);
                }

                this.foregroundSprite.y = 142;
                this.groundSprite.y = 142;
                break;
        }

        if (screen != 10) {
            // keep both fighters centred on screen by scrolling
            final int offset = (((playerActor.animator.x + 25) + opponentActor.animator.x) - (this.screenWidth)) >> 1;
            // offset is the midpoint of the first fighter's right edge (x + 25) and the second
            // fighter's x, minus half the screen. With x 60 and 120 on a 176 px screen it is 14,
            // so shift is -2: xScroll grows by 512 and both sprites move 2 px left.
            int shift = 0;
            if (offset > 4) {
                shift = -2;
            } else if (offset < -4) {
                shift = 2;
            }
            if (shift != 0) {
                // Near either end of the scroll range, within 2 px, nothing recentres.
                if (xScroll > 512) {
                    final int maxScroll = (this.groundWidth - this.screenWidth - 2) << 8;
                    if (xScroll < maxScroll) {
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
    public final boolean resolveCollision(CpuFighter fighter) {
        CpuFighter opponent = fighter.opponent;
        AnimatedSprite sprite = fighter.animator;
        AnimatedSprite opponentSprite = opponent.animator;

        // upper limit for the scale value
        final int maxScroll = ((this.groundWidth - this.screenWidth) << 8) - 1;
        int distance = (sprite.x - opponentSprite.x);
        if (distance < 0) {
            distance = -distance;
        }

        // only a collidable opponent on the same lane is pushed
        if ((fighter.airborne != opponent.airborne) || (!opponent.visible)) {
        } else if (fighter.movingLeft) {
            // pushBack undoes this tick's move: lastX 50 and x 48 give 2, and adding it puts the
            // sprite back at 50.
            int pushBack = (fighter.lastX - sprite.x);
            if (opponent.movingLeft) {
                // When both fighters walk left, the view scrolls left by three quarters of
                // scrollSpeed instead of letting them overlap. With scrollSpeed 1024 that is 768
                // units, or 3 px.
                xScroll -= (scrollSpeed - (scrollSpeed >> 2));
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
                    // While the view is still scrolling, a sprite whose frame changed since the last
                    // tick and is not its end frame (0, or frameCount - 1 when flipped) is nudged right
                    // by scrollSpeed >> 7 to follow the scroll. It is clamped to minX when already at
                    // the wall.
                    if ((sprite.frameIndex != fighter.lastFrameIndex) && (sprite.frameIndex != lastFrame)) {
                        if (sprite.x > sprite.minX) {
                            sprite.screenX += (scrollSpeed >> 7);
                            sprite.x += (scrollSpeed >> 7);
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
                            opponentSprite.screenX += (scrollSpeed >> 7);
                            opponentSprite.x += (scrollSpeed >> 7);
                        } else {
                            opponentSprite.x = sprite.minX;
                        }
                    }
                }
                return true;
            }
            // Contact while moving left: the pair is closer than 21 px plus the move, with this
            // fighter on the right.
            if ((distance < (21 + pushBack)) && (sprite.x > opponentSprite.x)) {
                // If the opponent is walking into it, both moves are undone.
                if (opponent.movingRight) {
                    sprite.screenX += pushBack;
                    sprite.x += pushBack;
                    pushBack = opponent.lastX - opponentSprite.x;
                    opponentSprite.screenX += pushBack;
                    opponentSprite.x += pushBack;
                } else {
                    // With the opponent within 30 px of the left edge, the view tries to scroll by
                    // five quarters of scrollSpeed, and only this fighter's move is undone. If the
                    // scroll runs out, xScroll is clamped to 0 and the opponent is shoved instead.
                    if (opponentSprite.x <= 30) {
                        xScroll -= (scrollSpeed + (scrollSpeed >> 2));
                        if (xScroll > 0) {
                            sprite.screenX += pushBack;
                            sprite.x += pushBack;
                            return true;
                        }
                        xScroll = 0;
                    }
                    // Otherwise the opponent is shoved 4 px left. If that pushes it past minX,
                    // both fighters go back to their last x.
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
            // This mirrors the movingLeft branch: xScroll grows toward maxScroll, and the right wall
            // is screenWidth - 25 - marginX.
            int pushBack = (fighter.lastX - sprite.x);
            if (opponent.movingRight) {
                xScroll += (scrollSpeed - (scrollSpeed >> 2));
                if (xScroll > maxScroll) {
                    xScroll = maxScroll;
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
                            sprite.screenX -= (scrollSpeed >> 7);
                            sprite.x -= (scrollSpeed >> 7);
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
                            opponentSprite.screenX -= (scrollSpeed >> 7);
                            opponentSprite.x -= (scrollSpeed >> 7);
                        } else {
                            opponentSprite.x = opponentRightLimit;
                        }
                    }
                }
                return true;
            }
            // Mirror of the left case: this fighter is on the left, walking right into the
            // opponent.
            if ((distance < (21 + pushBack)) && (sprite.x < opponentSprite.x)) {
                if (opponent.movingLeft) {
                    sprite.screenX += pushBack;
                    sprite.x += pushBack;
                    pushBack = opponent.lastX - opponentSprite.x;
                    opponentSprite.screenX += pushBack;
                    opponentSprite.x += pushBack;
                } else {
                    // Within 30 px of the right edge (measured from the opponent's right side at x
                    // + 25), the view scrolls by five quarters of scrollSpeed.
                    if (((this.screenWidth) - opponentSprite.x - 25) <= 30) {
                        xScroll += (scrollSpeed + (scrollSpeed >> 2));
                        if (xScroll <= maxScroll) {
                            sprite.screenX += pushBack;
                            sprite.x += pushBack;
                            return true;
                        }
                        xScroll = maxScroll;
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
        // the view. The moving fighter shifts by scrollSpeed >> 9 and the opponent by scrollSpeed
        // >> 8, so the opponent moves twice as far. Nothing shifts on the tick the scale gets
        // clamped.
        if (sprite.x < 7) {
            if (fighter.movingLeft && (xScroll > 0) && (opponentSprite.x < (this.screenWidth - 25 - 5))) {
                xScroll -= (scrollSpeed - (scrollSpeed >> 2));
                if (xScroll <= 0) {
                    xScroll = 0;
                } else {
                    opponentSprite.screenX += (scrollSpeed >> 8);
                    opponentSprite.x += (scrollSpeed >> 8);
                }
            }
        } else if (sprite.x < ((this.screenWidth - 25) >> 1) && (sprite.x < opponentSprite.x)) {
            if (fighter.movingLeft) {
                if ((xScroll > 0) && (opponentSprite.x < (this.screenWidth - 25 - 3))) {
                    xScroll -= (scrollSpeed - (scrollSpeed >> 2));
                    if (xScroll <= 0) {
                        xScroll = 0;
                    } else {
                        sprite.screenX += (scrollSpeed >> 9);
                        sprite.x += (scrollSpeed >> 9);
                        opponentSprite.screenX += (scrollSpeed >> 8);
                        opponentSprite.x += (scrollSpeed >> 8);
                    }
                }
            } else if (fighter.movingRight) {
                xScroll += (scrollSpeed - (scrollSpeed >> 2));
                if (xScroll >= maxScroll) {
                    xScroll = maxScroll;
                } else {
                    sprite.screenX -= (scrollSpeed >> 9);
                    sprite.x -= (scrollSpeed >> 9);
                    opponentSprite.screenX -= (scrollSpeed >> 8);
                    opponentSprite.x -= (scrollSpeed >> 8);
                }
            }
        }

        if (sprite.x > (this.screenWidth - 25 - 5)) {
            if (fighter.movingRight && (xScroll < maxScroll) && (opponentSprite.x > 5)) {
                xScroll += (scrollSpeed - (scrollSpeed >> 2));
                if (xScroll > maxScroll) {
                    xScroll = maxScroll;
                } else {
                    opponentSprite.screenX -= (scrollSpeed >> 8);
                    opponentSprite.x -= (scrollSpeed >> 8);
                }
            }
        } else if (sprite.x > ((this.screenWidth + 25) >> 1) && (sprite.x > opponentSprite.x)) {
            if (fighter.movingLeft) {
                xScroll -= (scrollSpeed - (scrollSpeed >> 2));
                if (xScroll < 0) {
                    xScroll = 0;
                } else {
                    sprite.screenX += (scrollSpeed >> 9);
                    sprite.x += (scrollSpeed >> 9);
                    opponentSprite.screenX += (scrollSpeed >> 8);
                    opponentSprite.x += (scrollSpeed >> 8);
                }
            } else if (fighter.movingRight && (xScroll < maxScroll) && (opponentSprite.x > 5)) {
                xScroll += (scrollSpeed - (scrollSpeed >> 2));
                if (xScroll > maxScroll) {
                    xScroll = maxScroll;
                } else {
                    sprite.screenX -= (scrollSpeed >> 9);
                    sprite.x -= (scrollSpeed >> 9);
                    opponentSprite.screenX -= (scrollSpeed >> 8);
                    opponentSprite.x -= (scrollSpeed >> 8);
                }
            }
        }
        return false;
    }

    // loads one resource every few ticks; returns true once the last one is loaded
    private boolean loadNextResource() {
        // Each call with flashCounter above 5 loads one item and resets flashCounter, which spreads
        // loading over several calls. menuIndex is not reset here, so true comes back once, on the
        // call that loads step 8. Later calls match no case and return false.
        boolean done = false;

        if (flashCounter > 5) {
            flashCounter = 0;
            switch (menuIndex) {
                case 0:
                    facesImage = loadImage("faces");
                    faceWidth = facesImage.getWidth();
                    // The faces strip holds 16 equal frames, so each frame is one sixteenth of the
                    // image height.
                    faceHeight = facesImage.getHeight() / 16;
                    break;
                case 1:
                    redFacesImage = loadBitmap("faces", "fRed");
                    break;
                case 2:
                    shadowImage = loadFileImage("shadow");
                    break;
                case 3:
                    // items must have room for at least five entries, for steps 3 to 7.
                    musicClips[0] = loadMusic("mMenu");
                    break;
                case 4:
                    musicClips[1] = loadMusic("mL1");
                    break;
                case 5:
                    musicClips[2] = loadMusic("mL2");
                    break;
                case 6:
                    musicClips[3] = loadMusic("mL3");
                    break;
                case 7:
                    musicClips[4] = loadMusic("mL4");
                    break;
                case 8:
                    this.fighterFrames = loadAnimation("klatki");
                    this.fighterBuffer = createBitmap(60, 60, true, "ab");
                    // backgroundImage is the full-screen sky that initLevel paints into through
                    // bufferGraphics.
                    this.backgroundImage = createEmptyImage(screenWidth, screenHeight, "back");
                    this.bufferGraphics = backgroundImage.getGraphics();
                    done = true;
                    break;
            }

            menuIndex++;
        }
        return done;
    }

	/**
	 * Per-tick update. flashCounter stops while paused, so the screen timers do not advance.
	 */
	public final void update() {
		frameCount++;

		if (!gamePaused) {
			flashCounter++;
		}

		// Screen 11: left and right toggle between the two languages, wrapping.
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

			// Confirm saves the choice and reloads only the text. Cancel works only when arriving
			// from the options screen, and restores the old language.
			if (confirmPressed || firePressed) {
				writeSetting(0, language);

				loadFont(false);

				// previousLanguage -1 means first setup, which goes on to screen 12; otherwise the
				// choice returns to the options screen.
				if (previousLanguage == -1) {
					setScreen(12);
				} else {
					setScreen(16);
				}
			} else if (cancelPressed && previousLanguage != -1) {
				language = previousLanguage;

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

			if (keyUp || firePressed) {
				keyUp = false;
				firePressed = false;

				// Up or fire cycles space, A to Z, and back again. Slot 0 wraps from Z to A so a
				// name never starts blank; the other slots wrap to space. Down runs the other way.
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
				// The returned rank is highlighted on screen 18.
				highScoreRank = addHighScore(totalScore, new String(playerName), nameSlot);

				saveState();

				setScreen(18);
			}
		} else if (screen == 29) {
			foregroundSprite.advanceFrame();

			// After 150 ticks of logo the settings are loaded, or created while slot 1 is still 0.
			if (flashCounter > 150) {
				stageScores = new int[6];

				playerName = new StringBuffer("A     ");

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

					// Seed entries for both tables. Each name gets one score in table 0 and double
					// that score in table 1.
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

					// A build with only one language skips the language choice.
					if (!multiLanguage) {
						setScreen(12);
					} else {
						setScreen(11);
					}
				} else {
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
			// Screen 23 loads one resource every few ticks. Once the last is in, menuAnimTime
			// becomes 1 and the menu music starts, and fire then moves on to screen 13.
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
			// Help topic list: three topics, each opening at its first page. Topic 0 opens page 0,
			// topic 1 page 3 and topic 2 page 7.
			if (secondaryIndex == 0) {
				canAdvance = false;

				if (confirmPressed || firePressed) {
					clearKeys();

					textPage = 0;
					secondaryIndex = 1;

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

			// Cancel backs out of the pages to the list, then out of the list to screen 13.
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
			// Screen 18 flips between the two tables every 100 ticks or on any key.
			if (flashCounter > 100 || confirmPressed || firePressed || keyLeft || keyRight || keyUp || keyDown) {
				clearKeys();

				flashCounter = 0;

				++menuIndex;

				menuIndex &= 1;
			}

			if (cancelPressed) {
				setScreen(13);
			}
		} else if (screen == 17) {
			// Screen 17: with no message up, down and up move the stage cursor, and fire starts
			// that stage's opponent.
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
				// Cancel leaves the ladder except while the finishing messages (mode 4 and above)
				// are showing.
				if (dialogMode < 4) {
					setScreen(13);
				}
			}
		} else if (screen == 16) {
			// Screen 16 lists three options, or four when languages exist.
			if (keyDown) {
				keyDown = false;

				++menuIndex;

				int optionCount = 3;

				if (multiLanguage) {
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

				if (multiLanguage) {
					lastOption = 3;
				}

				if (menuIndex < 0) menuIndex = lastOption;

				menuAnimTime = flashCounter + (screenWidth >> 1);
			}

			if (confirmPressed || firePressed) {
				confirmPressed = false;
				firePressed = false;

				// Confirm toggles music, cycles the round time, toggles easy controls, or opens
				// the language screen.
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
					if (multiLanguage) {
						previousLanguage = language;

						setScreen(11);
					}

					return;
				default:
					break;
				}
			}

			// Leaving the options screen saves them.
			if (cancelPressed) {
				saveState();

				setScreen(13);
			}
		} else if (screen == 15) {
			// Screen 15 shows the matchup for 50 ticks, then loads the fight.
			if (flashCounter > 50) {
				setScreen(4);
			}
		} else if (screen == 14) {
			// Screen 14: a two-row grid of eight cells, where slot 7 is a random pick.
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

				// Moving from an unlocked or random slot into a locked one restarts the ticker,
				// while moving into an unlocked or random slot shifts its phase by 200. Unlocked
				// slots also get a fresh preview fighter.
				if (previousIndex != menuIndex) {
					if (menuIndex >= unlockedFighters && menuIndex != 7) {
						if (menuIndex < unlockedFighters || menuIndex == 7 || previousIndex < unlockedFighters || previousIndex == 7) {
							menuAnimTime = flashCounter + (screenWidth >> 1);
						}
					} else {
						menuAnimTime -= 200;
					}

					playerActor = null;

					if (menuIndex < unlockedFighters) {
						playerActor = new CpuFighter(menuIndex, this, screenWidth * 12 >> 7, 16, false, 0);
					}
				}

				if (confirmPressed || firePressed) {
					confirmPressed = false;
					firePressed = false;

					// Only unlocked slots and the random slot can be chosen. The random slot takes
					// whatever face secondaryIndex shows.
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

							// Stages 4 to 6 face fighters 4, 5 and 6. A player on fighter 4 or
							// above also gets a random opponent at stage 4, and stages 5 and 6
							// then take the two of fighters 4 to 6 that are not the player's.
							ladder[3] = 4;
							ladder[4] = 5;
							ladder[5] = 6;

							if (playerFighter > 3) {
								count = 4;

								if (playerFighter == 5) {
									ladder[4] = 4;
								} else if (playerFighter == 6) {
									ladder[4] = 4;
									ladder[5] = 5;
								}
							}

							int previousFirst = ladder[0];

							for (int slot = 0; slot < count; ++slot) {
								// Each pick is nudged up, modulo 4, past the player's fighter and
								// past any earlier stage's value, and the pass loop repeats that
								// nudging count * 8 times. Stage 1 also moves off the first
								// opponent of the previous ladder.
								int pick = random(255) & 3;

								if (slot == 0 && previousFirst == pick) {
									++pick;
									pick &= 3;
								}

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

							// A pending tutorial switches screen directly, without setScreen, so
							// the current assets stay loaded. Screen 25 then opens the tutorial,
							// which later leaves to nextScreen.
							if (tutorialPending) {
								tutorialPending = false;

								saveState();

								nextScreen = 17;

								screen = 25;

								mainMenuImg = loadBitmap("karma", "karmaB");

								flashCounter = 0;
								return;
							}

							setScreen(17);
							return;
						}
						case 47:
							// Mode 47 starts against a random fighter from 0 to 3 other than the
							// player's.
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

			// Every other tick the random slot shows a different unlocked face.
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
			// Screen 25 waits five ticks, then loads the tutorial.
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

					// A new ladder with only the first four fighters unlocked shows message 100 on
					// screen 14; otherwise it shows message 13.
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
			// Screen 13: eight rows, wrapping at both ends.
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
					// Row 0, free play: a random player and opponent among the unlocked fighters,
					// never the same one.
					gameMode = 45;

					int pick = random(unlockedFighters);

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
					// Row 1 goes through screen 24, which starts or continues the ladder.
					screen = 24;

					mainMenuImg = loadBitmap("karma", "karmaB");

					flashCounter = 0;
					return;
				case 2:
					// Row 2 is gameMode 47. The first choice in a session shows message 95 through
					// dialogMode 3.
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
					// Row 3 runs the tutorial with a random fighter and returns to this menu.
					nextScreen = 13;

					playerFighter = random(4);

					screen = 25;

					mainMenuImg = loadBitmap("karma", "karmaB");

					flashCounter = 0;
					return;
				case 4:
					// Rows 4 to 7 open high scores with no highlight, help and options, or save
					// and quit.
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

			// Cancel also saves and quits.
			if (cancelPressed) {
				saveState();

				stopMusic();

				quit();
			}
		} else if (screen == 19) {
			// Screen 19: rows 0 and 1 continue or restart. Restart asks again through menuIndex 3,
			// and confirming clears all ladder progress, unlocked fighters included.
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
			// Screen 12: confirm keeps the music on and cancel turns it off; both go on to
			// loading.
			if (confirmPressed || firePressed) {
				setScreen(23);
			} else if (cancelPressed) {
				musicEnabled = false;

				setScreen(23);
			}
		} else if (screen == 8) {
			// Screen 8 hands over to the tutorial on the next tick. It starts paused so the first
			// step's message shows, with stepComplete already set.
			if (flashCounter >= 1) {
				flashCounter = 0;

				screen = 10;

				playerActor.recovering = false;

				gamePaused = true;
				quitPrompt = false;

				pauseTicks = 0;

				stepComplete = true;

				stepTimer = 0;
			}
		} else if (screen == 6 || screen == 27) {
			// Intro screens 6 and 27: both bars and the timer fill up while the fighters idle.
			if (!gamePaused) {
				updateScene();

				if (confirmPressed) {
					confirmPressed = false;

					gamePaused = true;
					quitPrompt = false;

					pauseTicks = 0;
				}

				if (cancelPressed) {
					cancelPressed = false;

					gamePaused = true;
					quitPrompt = true;

					pauseTicks = 0;
				}

				// timeLeft fills at roundTime / 15 per tick, so the clock is full after 15 ticks
				// for any round length.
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

				// In gameMode 47 after round 1, health carries over and only tops up by 2 per tick
				// while flashCounter is below 16. Otherwise it fills by 24 per tick, reaching 256
				// from 0 within 11 ticks.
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

				// Fire between ticks 11 and 79 jumps the intro to tick 80, except in gameMode 47.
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

				if (screen == 27) {
					introLength = 60;
				}

				// After 112 ticks, or 60 on screen 27, the round starts on screen 7.
				if (flashCounter > introLength) {
					flashCounter = 0;

					screen = 7;

					playerActor.recovering = false;
					opponentActor.recovering = false;
				}
			} else {
				// Pause: confirm resumes, or leaves for screen 13 from the quit prompt. Cancel
				// opens the quit prompt or, from the prompt, resumes.
				pauseTicks++;

				if (confirmPressed) {
					confirmPressed = false;

					if (quitPrompt) {
						setScreen(13);
						return;
					}

					gamePaused = false;
				}

				if (cancelPressed) {
					cancelPressed = false;

					if (quitPrompt) {
						gamePaused = false;
						return;
					}

					quitPrompt = true;

					pauseTicks = 0;
				}
			}
		} else if (screen == 7) {
			if (!gamePaused) {
				// The fight halts while the white flash from freezeFrames is being painted; render
				// counts it down.
				if (freezeFrames > 0) return;

				if (confirmPressed) {
					confirmPressed = false;

					gamePaused = true;
					quitPrompt = false;

					pauseTicks = 0;
				}

				if (cancelPressed) {
					cancelPressed = false;

					gamePaused = true;
					quitPrompt = true;

					pauseTicks = 0;
				}

				if (!roundOver) {
					// timerTicks reaches 23 before it resets, so one second of the clock lasts 23
					// ticks.
					timerTicks++;

					if (timerTicks > 22) {
						timerTicks = 0;

						timeLeft--;

						if (timeLeft <= 0) {
							timeLeft = 0;

							timeUp = true;

							timeUpTicks = 0;

							// Running out of time ends the round through event 1, which awards it
							// to the fighter with more health.
							onEvent(1, null, 0, 0);

							playerActor.recovering = true;
							opponentActor.recovering = true;
						}
					}
				} else {
					if (timeUp) {
						timeUpTicks++;
					}

					timerTicks++;
					roundEndTicks++;

					// Fire during ticks 43 to 83 skips the banners and the slow motion.
					if (roundEndTicks > 42 && roundEndTicks < 84 && firePressed) {
						firePressed = false;

						roundEndTicks = 84;

						slowMotionFrames = 0;

						roundEndDelay = 0;
					}

					if (slowMotionFrames <= 0) {
						// Once slow motion ends, a 3-tick delay comes before the tally or the next
						// round.
						roundEndDelay++;

						if (roundEndDelay > 2) {
							// The first fighter lost. Outside gameMode 47 the match ends at two
							// opponent wins, or else the next round begins on screen 6. In
							// gameMode 47 the run ends, going to screen 13 while still on round 1
							// and to the end message otherwise.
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

								totalScore = playerActor.score;

								if (roundNumber == 1) {
									setScreen(13);
									return;
								}

								stopMusic();
								setScreen(28);
								return;
							}

							// Each second left adds 20, 10 or 6 points for a 30, 60 or 90 second
							// round, so a full clock is worth 600, 600 or 540. In gameMode 47 it
							// also restores health.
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
									// The fast tally takes 32 seconds at once and gives back any
									// overshoot. With 10 seconds left at roundTime 60, timeLeft
									// becomes -22, timeBonus 32 - 22 = 10 and the score gain 320 -
									// 220 = 100.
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
								// Then each health point becomes one point of score, 4 per tick or
								// 128 when fast, stopping at 0.
								if (playerActor.health > 0) {
									// convert the remaining health into score
									if (!fastTally) {
										playerActor.health -= 4;
										healthBonus += 4;

										playerActor.score += 4;

										if (playerActor.health < 0) {
											healthBonus += playerActor.health;
											playerActor.score += playerActor.health;

											playerActor.health = 0;
										}
									} else {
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
									// After the tally, 36 ticks or any key move on. Two wins end
									// the match on screen 20 or 21; otherwise the next round
									// starts.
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
								// gameMode 47: after the tally a new random opponent is built for
								// the next round, moved off the player's fighter and off the
								// previous opponent.
								tallyWait++;

								if (anyKeyHeld || tallyWait > 35) {
									roundNumber++;

									opponentActor = null;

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

									// Rounds 5, 10, 15 and 20 (modulo 32) bring fighters 4 and 5,
									// and round 25 brings fighter 6 at half level. The level is
									// roundNumber / 2, at least 1, so round 10 gives fighter 5 at
									// level 5.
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

									// A special opponent that matches the player's own fighter is
									// swapped for another.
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

									opponentActor = new CpuFighter(opponentFighter, this, screenWidth - 30 - 25, 19, true, (short) opponentLevel);

									playerActor.opponent = opponentActor;
									opponentActor.opponent = playerActor;

									startRound();

									screen = 27;
									return;
								}
							}

							// Any key held during the tally switches to the fast tally.
							if (anyKeyHeld) {
								fastTally = true;

								clearKeys();
							}
						}
					}
				}

				if (dizzyActive) {
					dizzyTicks++;
				}

				// The dizzy stars start while either fighter is in move 22, unless they are
				// already playing.
				if ((playerActor.state == 22 || opponentActor.state == 22) && !dizzyStarsSprite.advanceFrame()) {
					dizzyStarsSprite.restart(true);
				}

				// Stars advance only while flagged; the main star has no delay.
				if (mainStarPlaying && !mainStarSprite.advanceFrame()) {
					mainStarPlaying = false;
				}

				// A star counts as finished only once its delay has reached 0 and its animation
				// has ended.
				if (rightStarPlaying && rightStarDelay == 0 && !rightStarSprite.advanceFrame()) {
					rightStarPlaying = false;
				}

				if (leftStarPlaying && leftStarDelay == 0 && !leftStarSprite.advanceFrame()) {
					leftStarPlaying = false;
				}

				if (topStarPlaying && topStarDelay == 0 && !topStarSprite.advanceFrame()) {
					topStarPlaying = false;
				}

				// With no hitPause, the scene, power, input, collision and effects all advance.
				if (hitPause <= 0) {
					updateScene();

					if (!roundOver) {
						// Power regenerates by 1 per tick, at half that rate for the player once
						// all 7 fighters are unlocked. A type 4 opponent gets an extra point every
						// other tick.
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

						// Direction comes from the arrow keys or from keys 2, 4, 6 and 8, and key
						// 5 acts as fire.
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

					// The opponent's collision check runs only when the player's call did not
					// already handle contact.
					if (!resolveCollision(playerActor)) {
						resolveCollision(opponentActor);
					}

					// queued puffs and bursts: wait out the delay, then clear the flag once the animation ends
					if (leftPuffDelay <= 0) {
						if (leftPuffPlaying && !leftPuffSprite.advanceFrame()) {
							leftPuffPlaying = false;
						}
					} else {
						leftPuffDelay--;
					}

					if (middlePuffDelay <= 0) {
						if (middlePuffPlaying && !middlePuffSprite.advanceFrame()) {
							middlePuffPlaying = false;
						}
					} else {
						middlePuffDelay--;
					}

					if (rightPuffDelay <= 0) {
						if (rightPuffPlaying && !rightPuffSprite.advanceFrame()) {
							rightPuffPlaying = false;
						}
					} else {
						rightPuffDelay--;
					}

					if (burstDelayA <= 0) {
						if (burstA && !burstSpriteA.advanceFrame()) {
							burstA = false;
						}
					} else {
						burstDelayA--;
					}

					if (burstDelayB <= 0) {
						if (burstB && !burstSpriteB.advanceFrame()) {
							burstB = false;
						}
					} else {
						burstDelayB--;
					}

					if (burstDelayC <= 0) {
						if (burstC && !burstSpriteC.advanceFrame()) {
							burstC = false;
						}
					} else {
						burstDelayC--;
					}

					if (centerBurstDelayA <= 0) {
						if (centerBurstA && !centerBurstSpriteA.advanceFrame()) {
							centerBurstA = false;
						}
					} else {
						centerBurstDelayA--;
					}

					if (centerBurstDelayB <= 0) {
						if (centerBurstB && !centerBurstSpriteB.advanceFrame()) {
							centerBurstB = false;
						}
					} else {
						centerBurstDelayB--;
					}

					if (centerBurstDelayC <= 0) {
						if (centerBurstC && !centerBurstSpriteC.advanceFrame()) {
							centerBurstC = false;
						}
					} else {
						centerBurstDelayC--;
					}

					if (leftAltPuffDelay <= 0) {
						if (leftAltPuffPlaying && !leftAltPuffSprite.advanceFrame()) {
							leftAltPuffPlaying = false;
						}
					} else {
						leftAltPuffDelay--;
					}

					if (middleAltPuffDelay <= 0) {
						if (middleAltPuffPlaying && !middleAltPuffSprite.advanceFrame()) {
							middleAltPuffPlaying = false;
						}
					} else {
						middleAltPuffDelay--;
					}

					if (rightAltPuffDelay <= 0) {
						if (rightAltPuffPlaying && !rightAltPuffSprite.advanceFrame()) {
							rightAltPuffPlaying = false;
						}
					} else {
						rightAltPuffDelay--;
					}

					// Each remaining slow-motion frame sets hitPause to 4, so the scene updates
					// only on every fifth tick while the else branch counts down.
					if (slowMotionFrames > 0) {
						slowMotionFrames--;

						hitPause = 4;
					}
				} else {
					// Paused ticks count hitPause down.
					hitPause--;
				}

				// Star delays count down on every unpaused tick, skipped frames included, and
				// stop at 0, which the ==0 checks above rely on.
				rightStarDelay--;
				leftStarDelay--;
				topStarDelay--;

				if (rightStarDelay < 0) rightStarDelay = 0;
				if (leftStarDelay < 0) leftStarDelay = 0;
				if (topStarDelay < 0) topStarDelay = 0;
			} else {
				// Pause menu, handled as on the intro screens.
				pauseTicks++;

				if (confirmPressed) {
					confirmPressed = false;

					if (quitPrompt) {
						setScreen(13);
						return;
					}

					gamePaused = false;
				}

				if (cancelPressed) {
					cancelPressed = false;

					if (quitPrompt) {
						gamePaused = false;
						return;
					}

					quitPrompt = true;
					pauseTicks = 0;
				}
			}
		} else if (screen == 10) {
			// Screen 10, the tutorial.
			try {
				Thread.sleep(5L);
			} catch (InterruptedException er) {
			}

			updateScene();

			if (!gamePaused) {
				if (confirmPressed) {
					// Confirm after a step is done jumps its timer forward; otherwise confirm
					// pauses.
					if (stepComplete && tutorialStep < tutorialStepCount) {
						stepTimer += 1000;
					} else {
						confirmPressed = false;

						gamePaused = true;
						quitPrompt = false;

						pauseTicks = 0;
					}
				}

				// Past step 10 the bars and timer refill so the player can practise freely.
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

					gamePaused = true;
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

				// The tutorial always uses the random attack of easy controls.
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

				// The partner is hidden. It is placed 60 px to the right for the collision check,
				// then kept 30 px away.
				opponentActor.visible = false;

				playerActor.handleInput(kick, punch, left, right, up, down);

				opponentActor.animator.x = playerActor.animator.x + 60;
				opponentActor.animator.screenX = playerActor.animator.screenX + 60;

				resolveCollision(playerActor);

				opponentActor.animator.x = playerActor.animator.x + 30;
				opponentActor.animator.screenX = playerActor.animator.screenX + 30;

				keyUp = false;
				keyDown = false;

				// the current step is done once the player performs one of its moves
				if (tutorialStep < tutorialStepCount) {
					// The step completes when the player's state matches any of its moves.
					if (tutorialMoveCounts[tutorialStep] > 0) {
						for (int move = 0; move < tutorialMoveCounts[tutorialStep]; ++move) {
							if (playerActor.state == tutorialMoves[tutorialStep][move]) {
								stepComplete = true;
							}
						}
					}
				} else {
					// Past the last step, the index is held at the last one.
					tutorialStep = (byte) (tutorialStepCount - 1);
				}

				// Step 0 counts 21 per tick and passes 60 after 3 ticks; later steps need 61
				// ticks.
				if (stepComplete && tutorialStep < tutorialStepCount) {
					if (tutorialStep == 0) {
						stepTimer += 20;
					}

					stepTimer++;

					if (stepTimer > 60) {
						stepComplete = false;

						tutorialStep++;

						// The next step pauses on its message. A step without moves completes by
						// itself 11 ticks after resuming, starting from timer 50; otherwise its
						// moves are enabled on the player.
						if (tutorialStep < tutorialStepCount) {
							confirmPressed = false;

							gamePaused = true;
							quitPrompt = false;

							pauseTicks = 0;

							stepTimer = 0;

							if (tutorialMoveCounts[tutorialStep] <= 0) {
								stepComplete = true;

								stepTimer = 50;

								return;
							}

							// The new step's moves are flagged in stateEnabled; the values in each
							// squares row are used as indices into that array.
							for (int move = 0; move < tutorialMoveCounts[tutorialStep]; ++move) {
								playerActor.stateEnabled[tutorialMoves[tutorialStep][move]] = true;
							}
						}
					}
				}
			} else {
				// While paused, the player idles and the partner follows. Confirm on the quit
				// prompt ends the tutorial and opens nextScreen.
				playerActor.handleInput(0, 0, false, false, false, false);

				opponentActor.animator.x = playerActor.animator.x + 30;
				opponentActor.animator.screenX = playerActor.animator.screenX + 30;

				pauseTicks++;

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
						gamePaused = false;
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
        emblem.position = 0;
        // Rectangles are drawn in red and single pixels in white.
        graphics.setColor(255, 0, 0);
        int run = emblem.readByte();
        while (run > 0) {
            int x1 = emblem.readByte() & 0xFF;
            int y1 = emblem.readByte() & 0xFF;
            // Width and height come from inclusive right and bottom edges: x1 3 and x2 7 give
            // width 5.
            int width = (emblem.readByte() & 0xFF) - x1 + 1;
            int height = (emblem.readByte() & 0xFF) - y1 + 1;
            graphics.fillRect(x1 + x, y1 + y, width, height);
            run--;
        }
        graphics.setColor(255, 255, 255);
        run = emblem.readByte();
        while (run > 0) {
            int pixelX = emblem.readByte() & 0xFF;
            int pixelY = emblem.readByte() & 0xFF;
            graphics.fillRect(pixelX + x, pixelY + y, 1, 1);
            run--;
        }
    }

    /**
     * Draws the caption for a banner: text textId in a framed box centred 24 px above the bottom,
     * with a shadow. Caption 144 gets the round number appended. Nothing is drawn when readText
     * returns the "" literal for text 140 or for the caption.
     */
    private void drawCaption(Graphics graphics, int x, int y, int textId) {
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

        int spacing = 1;
        // A caption wider than the screen minus 6 px is drawn without letter spacing.
        if (measureText(label, spacing) > screenWidth - 6) {
            spacing = 0;
        }

        int w = measureText(label, spacing);
        int boxX = (screenWidth - w) >> 1;
        int boxY = screenHeight - 10 - 8 - 6;

        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xFF, 0x00, 0x59);
        graphics.fillRect(boxX - 4, boxY, w + 8, 12);
        graphics.setColor(0xFF, 0xFF, 0xFF);
        graphics.drawRect(boxX - 4, boxY, w + 8, 12);
        drawText(graphics, label, boxX, boxY + 1, spacing, 16);
    }

    /**
     * Starts a hit effect at x, y. Effect 0 plays the three puffs, 1 the alternate puffs, 2 a
     * burst, and 3 and 4 the star sets. A puff or star set that is already playing is not
     * restarted.
     */
    public final void showEffect(int effectId, int position, int x, int y) {
        // Nothing is started while screen is 10, and no effectId other than 0 to 4 does anything.
        if (screen != 10) {
            if (effectId == 0) {
                if (leftPuffPlaying) {
                    return;
                }
                if (middlePuffPlaying) {
                    return;
                }
                if (rightPuffPlaying) {
                    return;
                }

                leftPuffPlaying = true;
                middlePuffPlaying = true;
                rightPuffPlaying = true;
                leftPuffSprite.x = x - 6;
                leftPuffSprite.y = y;
                middlePuffSprite.x = x;
                middlePuffSprite.y = y;
                rightPuffSprite.x = x + 6;
                rightPuffSprite.y = y;
                // Puffs stagger by 3 ticks. Position 0 runs left to right and 2 right to left. Any
                // other position starts the middle puff 2 px higher, with both side puffs 3 ticks
                // later and 1 px further out.
                middlePuffDelay = 3;
                if (position == 0) {
                    leftPuffDelay = 0;
                    rightPuffDelay = 6;
                } else if (position == 2) {
                    leftPuffDelay = 6;
                    rightPuffDelay = 0;
                } else {
                    leftPuffSprite.x--;
                    rightPuffSprite.x++;
                    middlePuffSprite.y -= 2;
                    leftPuffDelay = 3;
                    middlePuffDelay = 0;
                    rightPuffDelay = 3;
                }
                leftPuffSprite.restart(true);
                middlePuffSprite.restart(true);
                rightPuffSprite.restart(true);
                return;
            }
            if (effectId == 1) {
                if (leftAltPuffPlaying) {
                    return;
                }
                if (middleAltPuffPlaying) {
                    return;
                }
                if (rightAltPuffPlaying) {
                    return;
                }

                leftAltPuffPlaying = true;
                middleAltPuffPlaying = true;
                rightAltPuffPlaying = true;
                leftAltPuffSprite.x = x - 6;
                leftAltPuffSprite.y = y;
                middleAltPuffSprite.x = x;
                middleAltPuffSprite.y = y;
                rightAltPuffSprite.x = x + 6;
                rightAltPuffSprite.y = y;
                middleAltPuffDelay = 3;
                if (position == 0) {
                    leftAltPuffDelay = 0;
                    rightAltPuffDelay = 6;
                } else if (position == 2) {
                    leftAltPuffDelay = 6;
                    rightAltPuffDelay = 0;
                } else {
                    leftAltPuffSprite.x--;
                    rightAltPuffSprite.x++;
                    middleAltPuffSprite.y -= 2;
                    leftAltPuffDelay = 3;
                    middleAltPuffDelay = 0;
                    rightAltPuffDelay = 3;
                }
                leftAltPuffSprite.restart(true);
                middleAltPuffSprite.restart(true);
                rightAltPuffSprite.restart(true);
                return;
            }
            if (effectId == 2) {
                if (position != 1) {
                    burstA = true;
                    burstB = true;
                    burstC = true;
                    // For a position other than 0, 1 or 2 the burst flags are still set, but
                    // placeSprites leaves the sprite coordinates as they were.
                    placeSprites(position, x, y);
                    burstDelayA = 0;
                    burstDelayB = 4;
                    burstDelayC = 2;
                    burstSpriteA.restart(true);
                    burstSpriteB.restart(true);
                    burstSpriteC.restart(true);
                } else {
                    centerBurstA = true;
                    centerBurstB = true;
                    centerBurstC = true;
                    placeSprites(position, x, y);
                    centerBurstDelayA = 0;
                    centerBurstDelayB = 4;
                    centerBurstDelayC = 2;
                    centerBurstSpriteA.restart(true);
                    centerBurstSpriteB.restart(true);
                    centerBurstSpriteC.restart(true);
                }
                return;
            }
            if (effectId == 3) {
                // Both star variants share mainStarPlaying, so neither can start while the other is
                // showing.
                if (mainStarPlaying) {
                    return;
                }

                AnimatedSprite sprite = playerActor.animator;
                // The hit height is taken relative to playerActor's current animation frame,
                // whatever x was passed in.
                y += this.alignY(sprite.y, sprite.height, sprite.anchor);
                mainStarPlaying = true;
                mainStarSprite.x = x;
                mainStarSprite.y = y;
                mainStarSprite.setAnimation("starHit");
                // Position 1 adds three more stars around the main one, starting after 3, 6 and 10
                // ticks, and pauses the fight for 8 ticks. Any other position pauses for at least
                // 3.
                if (position == 1) {
                    rightStarSprite.setAnimation("starHit");
                    leftStarSprite.setAnimation("starHit");
                    topStarSprite.setAnimation("starHit");
                    hitPause = 8;
                    rightStarSprite.x = x + 4;
                    rightStarSprite.y = y + 6;
                    leftStarSprite.x = x - 5;
                    leftStarSprite.y = y + 6;
                    topStarSprite.x = x;
                    topStarSprite.y = y - 7;
                    rightStarPlaying = true;
                    rightStarDelay = 10;
                    rightStarSprite.restart(true);
                    leftStarPlaying = true;
                    leftStarDelay = 3;
                    leftStarSprite.restart(true);
                    topStarPlaying = true;
                    topStarDelay = 6;
                    topStarSprite.restart(true);
                }
                if (hitPause < 3) {
                    hitPause = 3;
                }
                mainStarSprite.restart(true);
                return;
            }
            if (effectId == 4) {
                if (mainStarPlaying) {
                    return;
                }

                AnimatedSprite sprite = playerActor.animator;
                // This variant puts its stars 6 px left of and 8 px above the positions that
                // effectId 3 would use.
                x -= 6;
                y += this.alignY(sprite.y, sprite.height, sprite.anchor) - 8;
                mainStarPlaying = true;
                mainStarSprite.x = x;
                mainStarSprite.y = y;
                mainStarSprite.setAnimation("starHit2");
                if (position == 1) {
                    rightStarSprite.setAnimation("starHit2");
                    leftStarSprite.setAnimation("starHit2");
                    topStarSprite.setAnimation("starHit2");
                    hitPause = 8;
                    rightStarSprite.x = x + 4;
                    rightStarSprite.y = y + 6;
                    leftStarSprite.x = x - 5;
                    leftStarSprite.y = y + 6;
                    topStarSprite.x = x;
                    topStarSprite.y = y - 7;
                    rightStarPlaying = true;
                    rightStarDelay = 10;
                    rightStarSprite.restart(true);
                    leftStarPlaying = true;
                    leftStarDelay = 3;
                    leftStarSprite.restart(true);
                    topStarPlaying = true;
                    topStarDelay = 6;
                    topStarSprite.restart(true);
                }
                if (hitPause < 3) {
                    hitPause = 3;
                }
                mainStarSprite.restart(true);
                return;
            }
        }
    }

    /**
     * Sets the burst sprite positions around x, y for showEffect 2. Positions 0 and 2 place the
     * side burst set and 1 places the centre set; other positions change nothing.
     */
    public final void placeSprites(int position, int x, int y) {
        // Placement is skipped while screen is 10, which matches showEffect.
        if (screen == 10) {
            return;
        }
        if (position == 0) {
            burstSpriteA.x = x - 2;
            burstSpriteA.y = y - 1;
            burstSpriteB.x = x + 2;
            burstSpriteB.y = y - 7;
            burstSpriteC.x = x + 4;
            burstSpriteC.y = y + 1;
            return;
        }
        if (position == 1) {
            centerBurstSpriteA.x = x + 2;
            centerBurstSpriteA.y = y + 3;
            centerBurstSpriteB.x = x - 4;
            centerBurstSpriteB.y = y - 5;
            centerBurstSpriteC.x = x + 5;
            centerBurstSpriteC.y = y - 9;
            return;
        }
        if (position == 2) {
            burstSpriteA.x = x;
            burstSpriteA.y = y - 6;
            burstSpriteB.x = x + 4;
            burstSpriteB.y = y + 4;
            burstSpriteC.x = x - 4;
            burstSpriteC.y = y + 5;
        }
    }

    /**
     * Bottom bar. In the fight it shows the score in the centre with soft-key labels at both ends;
     * in the tutorial it shows labels only. The labels depend on whether the game is paused and
     * whether the quit prompt is up.
     */
    private void drawStatus(Graphics graphics, boolean tutorial) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(bottomBarImage, 0, screenHeight - 10, 0);

        int leftText = 0;
        int rightText = 0;

        int baseY = screenHeight - 10;

        if (!tutorial) {
            String scoreText = Integer.toString(playerActor.score);
            drawText(graphics, scoreText, (screenWidth - measureText(scoreText, 1)) >> 1,
                    baseY, 1, 20);

            if (!gamePaused) {
                // Running: labels 9 and 10. Paused: a blinking 12 and a steady 10. Quit prompt: 14
                // and 15, both blinking.
                leftText = 9;
                rightText = 10;
            } else if (!quitPrompt) {
                // (pauseTicks & 0xF) <= 7 is true for 8 of every 16 values, which makes the
                // label blink.
                if ((pauseTicks & 0xF) <= 7) {
                    leftText = 12;
                }
                rightText = 10;
            } else {
                if ((pauseTicks & 0xF) <= 7) {
                    leftText = 14;
                    rightText = 15;
                }
            }

            if (leftText != 0) {
                String text = readText(leftText);
                int width = measureText(text, 1) + 3;

                if ((leftText == 12) || (leftText == 9)) {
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
                        text = "X";
                        width = 7;
                    }
                }
                drawText(graphics, text, screenWidth - width, baseY, 1, 0);
            }

            return;
        }

        // Tutorial: label 19 with label 4, or with 10 when it returns to the menu. Paused: 20
        // instead of 19.
        if (!gamePaused) {
            leftText = 19;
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
            leftText = 20;
            if (nextScreen == 13) {
                rightText = 10;
            } else {
                rightText = 4;
            }
        } else {
            if ((pauseTicks & 0xF) <= 7) {
                leftText = 14;
                rightText = 15;
            }
        }

        if (leftText != 0) {
            drawText(graphics, readText(leftText), 3, baseY, 1, 0);
        }

        if (rightText != 0) {
            String text = readText(rightText);
            drawText(graphics, text, screenWidth - 3 - measureText(text, 1), baseY,
                    1, 0);
        }
    }

    /**
     * HUD used on tutorial steps above 7: health and power bars, faces, win counts, the timer, one
     * marker and the damage popup. While paused, each part blinks with pauseTicks unless the
     * current step lets it stay. Bars and timer stay past step 8, power bars stay on every step
     * except 10, and faces stay past step 9 or on step 8.
     */
    private void drawOverlay(Graphics graphics) {
        int markerX = 0;
        int marker = 0;
        int longBarWidth = healthBarImage.getWidth() - 4;
        int thinBarHeight = 3;
        int thinBarOffset = 2;

        // Bar frames wider than 50 px get a thicker bar set further in.
        if (longBarWidth > 50) {
            longBarWidth -= 4;
            thinBarOffset += 2;
            thinBarHeight += 2;
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);

        int avatarX = screenWidth - 3 - healthBarImage.getWidth();
        if (((pauseTicks & 0xF) <= 7) || (tutorialStep > 8)) {
            graphics.drawImage(healthBarImage, 3, 3, 0);
            graphics.drawImage(healthBarImage, avatarX, 3, 0);
        }

        int rowY = 3 + healthBarImage.getHeight() + 2;
        int leftBarX = 3 + healthBarImage.getWidth() - barBgImage.getWidth();

        // This test is false only when tutorialStep is exactly 10 and the blink is in its off phase.
        if (((pauseTicks & 0xF) <= 7) || (tutorialStep > 10)
                || (tutorialStep < 10)) {
            graphics.drawImage(barBgImage, leftBarX, rowY, 0);
            graphics.drawImage(barBgImage, avatarX, rowY, 0);

            // Power fills (width - 4) * power / 256 pixels, so a 60 px frame at power 128 gives 28
            // px.
            int powerBarWidth = (barBgImage.getWidth() - 4)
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
            graphics.fillRect(leftBarX + 2, rowY + 1, powerBarWidth, 1);

            graphics.setColor(0, 255, 0);
            if (leftFlash == 1) {
                graphics.setColor(255, 0, 0);
            }
            graphics.fillRect(leftBarX + 2, rowY + 2, powerBarWidth, 1);

            graphics.setColor(0, 178, 139);
            if (leftFlash == 1) {
                graphics.setColor(160, 0, 0);
            }
            graphics.fillRect(leftBarX + 2, rowY + 3, powerBarWidth, 1);

            int rightFlash = 0;
            if (opponentActor.power >= 256 && (flashCounter & 3) <= 1) {
                rightFlash = 1;
            }

            powerBarWidth = (barBgImage.getWidth() - 4) * opponentActor.power >> 8;

            graphics.setColor(214, 255, 0);
            if (rightFlash == 1) {
                graphics.setColor(255, 160, 0);
            }
            graphics.fillRect(avatarX + barBgImage.getWidth() - 2
                    - powerBarWidth, rowY + 1, powerBarWidth, 1);

            graphics.setColor(0, 255, 0);
            if (rightFlash == 1) {
                graphics.setColor(255, 0, 0);
            }
            graphics.fillRect(avatarX + barBgImage.getWidth() - 2
                    - powerBarWidth, rowY + 2, powerBarWidth, 1);

            graphics.setColor(0, 178, 139);
            if (rightFlash == 1) {
                graphics.setColor(160, 0, 0);
            }
            graphics.fillRect(avatarX + barBgImage.getWidth() - 2
                    - powerBarWidth, rowY + 3, powerBarWidth, 1);
        }

        if (((pauseTicks & 0xF) <= 7) || (tutorialStep > 8)) {
            // Health is scaled the same way. The right bar grows leftward from the frame's inner
            // right edge.
            int leftBarWidth = (longBarWidth * playerActor.health) >> 8;
            int rightBarWidth = (longBarWidth * opponentActor.health) >> 8;

            graphics.setColor(0xFF, 0xD0, 0x2E);
            graphics.fillRect(3 + thinBarOffset, 5, leftBarWidth,
                    thinBarHeight);
            graphics.fillRect(avatarX + thinBarOffset
                    + (longBarWidth - rightBarWidth), 5, rightBarWidth,
                    thinBarHeight);

            graphics.setColor(0xFF, 0xFF, 0x00);
            graphics.fillRect(3 + thinBarOffset, 5, leftBarWidth, 1);
            graphics.fillRect(avatarX + thinBarOffset
                    + (longBarWidth - rightBarWidth), 5,
                    rightBarWidth, 1);

            graphics.setColor(0xFF, 0xA4, 0x5D);
            graphics.fillRect(3 + thinBarOffset, 5 + thinBarHeight - 1,
                    leftBarWidth, 1);
            graphics.fillRect(avatarX + thinBarOffset
                    + (longBarWidth - rightBarWidth),
                    5 + thinBarHeight - 1, rightBarWidth, 1);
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
            markerX = (screenWidth - 9) >> 1;
            while (marker < 1) {
                graphics.setColor(0x00, 0x00, 0x00);
                graphics.drawRect(markerX + 1, 12, 5, 9);
                graphics.setColor(0xFF, 0xFF, 0xFF);
                graphics.drawRect(markerX + 2, 13, 3, 7);
                graphics.setColor(0x00, 0xBB, 0xFF);
                graphics.drawRect(markerX + 3, 14, 1, 5);
                marker++;
                markerX += 7;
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
        // Bonus and spark sprites only show while the round runs.
        if (!roundOver) {
            if (playerActor.type == 6 || opponentActor.type == 6) {
                for (int i = 0; i < 4; i++) {
                    if (bonusShown[i] || bonusVisible[i])
                        bonusSprites[i].renderOffset(graphics, bonusX[i], bonusY[i]);
                }
            }
            for (int i = 0; i < 4; i++) {
                if (sparkVisible[i] || sparkActive[i])
                    sparkSprites[i].renderOffset(graphics, sparkX[i], sparkY[i]);
            }
        }
        int leftPulse = 0;
        int topBarWidth = healthBarImage.getWidth() - 4;
        int topBarInset = 2;
        int topBarHeight = 3;
        if (topBarWidth > 50) {
            topBarWidth -= 4;
            topBarInset += 2;
            topBarHeight += 2;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int statusBarStartLeft = 3;
        int statusBarStartRight = screenWidth - statusBarStartLeft - healthBarImage.getWidth();
        graphics.drawImage(healthBarImage, statusBarStartLeft, statusBarStartLeft, 0);
        graphics.drawImage(healthBarImage, statusBarStartRight, statusBarStartLeft, 0);
        int lowerBarY = statusBarStartLeft + healthBarImage.getHeight() + 2;
        int lowerBarX = statusBarStartLeft + healthBarImage.getWidth() - barBgImage.getWidth();
        graphics.drawImage(barBgImage, lowerBarX, lowerBarY, 0);
        graphics.drawImage(barBgImage, statusBarStartRight, lowerBarY, 0);
        int lowerBarWidth = barBgImage.getWidth() - 4;
        int leftPowerWidth = (lowerBarWidth * playerActor.power) >> 8;
        if (playerActor.power >= 256 && (flashCounter & 3) <= 1)
            leftPulse = 1;
        graphics.setColor(14089984);
        if (leftPulse == 1) graphics.setColor(16752640);
        graphics.fillRect(lowerBarX + 2, lowerBarY + 1, leftPowerWidth, 1);
        graphics.setColor(65280);
        if (leftPulse == 1) graphics.setColor(16711680);
        graphics.fillRect(lowerBarX + 2, lowerBarY + 2, leftPowerWidth, 1);
        graphics.setColor(45707);
        if (leftPulse == 1) graphics.setColor(10485760);
        graphics.fillRect(lowerBarX + 2, lowerBarY + 3, leftPowerWidth, 1);
        int rightPulse = 0;
        if (opponentActor.power >= 256 && (flashCounter & 3) <= 1)
            rightPulse = 1;
        int rightPowerWidth = (lowerBarWidth * opponentActor.power) >> 8;
        graphics.setColor(14089984);
        if (rightPulse == 1) graphics.setColor(16752640);
        graphics.fillRect((statusBarStartRight + barBgImage.getWidth() - 2) - rightPowerWidth, lowerBarY + 1, rightPowerWidth, 1);
        graphics.setColor(65280);
        if (rightPulse == 1) graphics.setColor(16711680);
        graphics.fillRect((statusBarStartRight + barBgImage.getWidth() - 2) - rightPowerWidth, lowerBarY + 2, rightPowerWidth, 1);
        graphics.setColor(45707);
        if (rightPulse == 1) graphics.setColor(10485760);
        graphics.fillRect((statusBarStartRight + barBgImage.getWidth() - 2) - rightPowerWidth, lowerBarY + 3, rightPowerWidth, 1);
        int leftMeterWidth = (topBarWidth * playerActor.health) >> 8;
        int rightMeterWidth = (topBarWidth * opponentActor.health) >> 8;
        // energy is the recent-damage segment drawn beyond the health fill, on the same 1/256
        // scale. It shrinks by 2 on every drawn frame.
        if (playerActor.energy > 0) {
            graphics.setColor(13631488);
            int leftDamageWidth = (topBarWidth * playerActor.energy) >> 8;
            graphics.fillRect(statusBarStartLeft + topBarInset + leftMeterWidth, 5, leftDamageWidth + 1, topBarHeight);
            graphics.setColor(16711680);
            graphics.fillRect(statusBarStartLeft + topBarInset + leftMeterWidth, 5, leftDamageWidth + 1, 1);
            graphics.setColor(10747904);
            graphics.fillRect(statusBarStartLeft + topBarInset + leftMeterWidth, 5 + topBarHeight - 1, leftDamageWidth + 1, 1);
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
        // A fighter with any health left always shows at least 1 px of bar.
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
        // Faces turn red while recent damage is above 20.
        if (playerActor.energy > 20) {
            graphics.drawImage(redFacesImage, 5, 14 - ((playerFighter + 9) * faceHeight), 0);
        } else {
            graphics.drawImage(facesImage, 5, 14 - ((playerFighter + 9) * faceHeight), 0);
        }
        if (opponentActor.energy > 20) {
            graphics.drawImage(redFacesImage, (screenWidth - faceWidth) - 6, 14 - (opponentFighter * faceHeight), 0);
        } else {
            graphics.drawImage(facesImage, (screenWidth - faceWidth) - 6, 14 - (opponentFighter * faceHeight), 0);
        }
        // A timer of 5 or less blinks, hidden on 4 of every 8 frames.
        if (timeLeft <= 0) {
            drawText(graphics, "0", (screenWidth - measureText("0", 2)) >> 1, 1, 2, 16);
        } else if (timeLeft > 5 || (flashCounter & 7) <= 3) {
            String countDownStr = Integer.toString(timeLeft);
            drawText(graphics, countDownStr, (screenWidth - measureText(countDownStr, 2)) >> 1, 1, 2, 16);
        }
        // Outside gameMode 47 the HUD shows win counts beside the faces and one marker per round,
        // centred in a row 7 px per marker. In gameMode 47 the round number is printed instead.
        if (gameMode != 47) {
            drawText(graphics, "X" + playerActor.wins, faceWidth + 7, faceHeight + 5, 1, 16);
            String opponentWins = new StringBuffer().append(opponentActor.wins).append("X").toString();
            drawText(graphics, opponentWins, screenWidth - faceWidth - 8 - measureText(opponentWins, 1), faceHeight + 5, 1, 16);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            int markerX = (screenWidth - roundNumber * 7) >> 1;
            for (int marker = 0; marker < roundNumber; marker++) {
                graphics.setColor(0);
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
        // Combo popup: text comboTextId on top and the points followed by text 2 below, in a box
        // as wide as the wider line. The number blinks.
        if (messageTimer > 0) {
            messageTimer--;
            int comboTextWidth = measureText("", comboTextId);
            int pointsLineWidth;
            if ((pointsLineWidth = measureText(new StringBuffer().append(message).append(readText(2)).toString(), 1) + 5) > comboTextWidth)
                comboTextWidth = pointsLineWidth;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(255, 0, 89);
            graphics.fillRect(popupX - 5, popupY - 3, comboTextWidth + 10, 17);
            graphics.setColor(16777215);
            graphics.drawRect(popupX - 5, popupY - 3, comboTextWidth + 10, 17);
            drawParagraph(graphics, comboTextId, (popupX + comboTextWidth) - measureText("", comboTextId), popupY - 3, -1, -1, -1);
            int pointsX = (popupX + comboTextWidth) - measureText(message, 1);
            if ((flashCounter & 3) <= 1)
                drawText(graphics, message, pointsX, popupY + statusBarStartLeft + 1, 1, 16);
            drawParagraph(graphics, 2, pointsX - (5 + measureText(readText(2), 1)), popupY + statusBarStartLeft + 1, -1, -1, -1);
        }
        // Bonus popup: text 1 above a blinking 500 and text 2. When the timer reaches 0 it is
        // turned to -1.
        if (bonusTimer > 0) {
            bonusTimer--;
            if (bonusTimer == 0) bonusTimer = -1;
            int bonusTextWidth = measureText("", 1);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(255, 0, 89);
            graphics.fillRect(popupX - 5, popupY - 3, bonusTextWidth + 10, 17);
            graphics.setColor(16777215);
            graphics.drawRect(popupX - 5, popupY - 3, bonusTextWidth + 10, 17);
            drawParagraph(graphics, 1, popupX, popupY - 3, -1, -1, -1);
            int labelX = (popupX + bonusTextWidth) - measureText("", 2);
            if ((flashCounter & 3) <= 1)
                drawText(graphics, "500", (labelX - 5) - measureText("500", 1), popupY + statusBarStartLeft + 1, 1, 16);
            drawParagraph(graphics, 2, labelX, popupY + statusBarStartLeft + 1, -1, -1, -1);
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
  public final void onEvent(int event, CpuFighter source, int points, int textId) {
        // While screen is 10, only event 2 (the hit popup) is handled. Every other event is
        // ignored.
        if (!(screen != 10 || event == 2))
            return;
        // Event 0 starts the dizzy stars and banner. The banner shows only when the first fighter
        // caused the dizzy.
        if (event == 0) {
            hitPause = 0;
            dizzyActive = true;
            dizzyTicks = 0;
            dizzyStarsSprite.restart(true);
            if (source == playerActor) {
                dizzyByPlayer = true;
            } else {
                dizzyByPlayer = false;
            }
        } else if (event == 1) {
            // Event 1 ends the round, once: the fighter with more health wins, and a tie goes to
            // the second fighter. A first-fighter win at full health (256) earns 1000 points, and
            // any first-fighter win flashes the screen for 2 frames.
            if (!roundOver) {
                slowMotionFrames = 10;
                roundOver = true;
                player1Won = false;
                playerActor.rushing = false;
                opponentActor.rushing = false;
                playerActor.makeVisible();
                opponentActor.makeVisible();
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
                    if (playerActor.health == 256) {
                        playerActor.score += 1000;
                    }
                }
            }
        } else if (event == 2) {
            // Event 2: a damage popup beside the source fighter for 12 drawn frames, with a 4-tick
            // pause.
            hitPause = 4;
            hitTimer = 12;
            messageTimer = 0;
            int popupWidth = measureText("", 17) + 10;
            int hitX = source.animator.x;
            // This local shadows the field and is copied to it below. The popup sits on the side
            // the fighter is facing away from, overlapping the fighter by 12 px.
            int popupX;
            if (!source.animator.mirrorX) {
                popupX = hitX - popupWidth;
                popupX += 12;
            } else {
                popupX = hitX + popupWidth;
                popupX -= 12;
            }
            // The popup is kept 6 px inside both screen edges.
            if (popupX + popupWidth > screenWidth - 6) {
                popupX = screenWidth - 6 - popupWidth;
            }
            if (popupX < 6) {
                popupX = 6;
            }
            this.popupX = popupX;
            popupY = source.animator.screenY - 25;
        } else if (event == 3) {
            // Event 3: a combo popup, for the first fighter only, lasting 25 drawn frames and held
            // no lower than mid-screen.
            if (source != playerActor) return;
            hitPause = 2;
            messageTimer = 25;
            message = Integer.toString(points);
            hitTimer = 0;
            bonusTimer = -1;
            if (textId == 18) {
                freezeFrames = 2;
            }
            comboTextId = textId;
            int popupWidth = measureText("", comboTextId) + 10;
            int sx = source.animator.x;
            int pos = source.animator.mirrorX ? sx + popupWidth - 12 : sx - popupWidth + 12;
            if (pos + popupWidth > screenWidth - 6) pos = screenWidth - 6 - popupWidth;
            if (pos < 6) pos = 6;
            popupX = pos;
            popupY = source.animator.screenY - 25;
            if (popupY > screenHeight >> 1) popupY = screenHeight >> 1;
        } else if (event == 4) {
            // Event 4: a bonus popup for the first fighter. From the second fighter it only ends
            // any bonus popup.
            if (source != playerActor) {
                bonusTimer = -1;
                return;
            }
            hitPause = 4;
            bonusTimer = 30;
            int popupWidth = measureText("", 1);
            int bsx = source.animator.x;
            int bpos;
            if (source.animator.mirrorX) {
                bpos = bsx + popupWidth - 12;
            } else {
                bpos = bsx - popupWidth + 12;
            }
            if (bpos + popupWidth > screenWidth - 6) bpos = screenWidth - 6 - popupWidth;
            if (bpos < 6) bpos = 6;
            popupX = bpos;
            popupY = source.animator.screenY - 25;
        }
        // Every popup stays at least 25 px from the top, below the HUD.
        if (popupY < 25) {
            popupY = 25;
        }
    }
    /** Initialises the particle arrays. */
    private void initParticles() {
        particleX = new int[72];
        particleY = new int[72];
        particleSpeedX = new int[72];
        particleSpeedY = new int[72];
        particleSpeedTimer = new int[72];
        for (int i = 0; i < 72; i++) {
            resetParticle(i);
            // Start heights are spread up to 99 px below the start points, so the particles begin
            // already part way through their fall.
            particleY[i] += random(100) << 8;
        }
    }
    /** Moves all particles and recycles ones that fall too low. */
    private void moveParticles() {
        for (int i = 0; i < 72; i++) {
            // Velocities are in 1/256 px per tick: a speedX of 256 moves a particle one pixel left
            // per tick. New velocities are drawn after 5 to 34 ticks.
            particleX[i] -= particleSpeedX[i];
            particleY[i] += particleSpeedY[i];
            particleSpeedTimer[i]--;
            if (particleSpeedTimer[i] <= 0) {
                particleSpeedX[i] = random(400);
                particleSpeedY[i] = 30 + random(400);
                particleSpeedTimer[i] = 5 + random(30);
            }
            // A particle is recycled once it passes a floor between 190 and 209 px, drawn anew on
            // each check.
            if (particleY[i] >= (190 + random(20)) << 8)
                resetParticle(i);
        }
    }
    /** Respawns one particle at one of twelve start points chosen at random. */
    private void resetParticle(int particle) {
        int startX = 243;
        int startY = 125;
        int startPoint = random(12);
        switch(startPoint) {

        case 0:
            startX = 200;
            startY = 135;
            break;

        case 1:
            startX = 250;
            startY = 142;
            break;

        case 2:
            startX = 251;
            startY = 118;
            break;

        case 3:
            startX = 243;
            startY = 125;
            break;

        case 4:
            startX = 275;
            startY = 116;
            break;

        case 5:
            startX = 290;
            startY = 108;
            break;

        case 6:
            startX = 267;
            startY = 142;
            break;

        case 7:
            startX = 290;
            startY = 152;
            break;

        case 8:
            startX = 283;
            startY = 130;
            break;

        case 9:
            startX = 300;
            startY = 130;
            break;

        case 10:
            startX = 300;
            startY = 113;
            break;

        case 11:
            startX = 296;
            startY = 114;
            break;

        default:
            break;
        }
        // Start points are given for a 208 px tall screen and move up by the difference: startY
        // 125 on a 176 px screen becomes 93.
        int shiftedY = startY - (208 - screenHeight);
        particleX[particle] = startX << 8;
        particleY[particle] = shiftedY << 8;
        particleSpeedX[particle] = random(400);
        particleSpeedY[particle] = 30 + random(400);
        particleSpeedTimer[particle] = 5 + random(10);
    }
    /** Draws the particles in groups of four shapes; above row 150 three of them are drawn larger. */
    private void drawSceneEffects(Graphics graphics, int offsetX, int offsetY) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(16239831);
        // Each pass handles four particles, because i also advances three times in the body. The
        // particle count must therefore be a multiple of 4, as 72 is.
        for (int i = 0; i < 72; i++) {
            // Positions are shifted by the scroll and offset, and particles outside the screen
            // horizontally are skipped.
            int x = (particleX[i] >> 8) - offsetX;
            if (x >= 0 && x <= screenWidth) {
                int y = (particleY[i] >> 8) - offsetY;
                graphics.fillRect(x, y, 1, 1);
            }
            x = (particleX[++i] >> 8) - offsetX;
            if (x >= 0 && x <= screenWidth) {
                int y = (particleY[i] >> 8) - offsetY;
                if (y < 150)
                    graphics.fillRect(x, y, 2, 1);
                else
                    graphics.fillRect(x, y, 1, 1);
            }
            x = (particleX[++i] >> 8) - offsetX;
            if (x >= 0 && x <= screenWidth) {
                int y = (particleY[i] >> 8) - offsetY;
                if (y < 150)
                    graphics.fillRect(x, y, 1, 2);
                else
                    graphics.fillRect(x, y, 1, 1);
            }
            x = (particleX[++i] >> 8) - offsetX;
            if (x >= 0 && x <= screenWidth) {
                int y = (particleY[i] >> 8) - offsetY;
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
		// Each layer scrolls in proportion to its spare width: its x is xScroll times (layer width
		// - screen width) over (ground width - screen width), kept between 0 and that range minus
		// 2. With ground 352, screen 176, back layer 264 and xScroll 22528 (88 px), the back layer
		// moves 44 px. groundWidth must exceed screenWidth, since the range divides.
		int scroll = xScroll >> 8;
		int frontRange = foregroundWidth - screenWidth;
		int viewRange = groundWidth - screenWidth;
		int frontX;
		if ((frontX = scroll * frontRange / viewRange) < 0) {
			frontX = 0;
		}
		frontRange -= 2;
		if (frontX > frontRange) {
			frontX = frontRange;
		}

		// Level 4's front offset follows the scene offset, less 14.
		if (levelNumber == 4) {
			frontOffsetY = offsetY - 14;
		}

		// State 3 shows the foreground layer instead of the background image
		if (levelNumber == 3) {
			foregroundSprite.drawFrameAt(g, alignX(-frontX, foregroundWidth, 6), alignY(0, foregroundSprite.frameHeight, 6) - 10 + frontOffsetY);
		} else {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawImage(backgroundImage, 0, -backgroundOffsetY, 0);
		}

		// lift raises the lower layers by 10 px, less the vertical scene offset passed in.
		int lift = 10 - offsetY;

		// Back layer
		int backRange = backWidth - screenWidth;
		int backX;
		if ((backX = (xScroll * backRange >> 8) / viewRange) < 0) {
			backX = 0;
		}
		backRange -= 2;
		if (backX > backRange) {
			backX = backRange;
		}

		if (levelNumber == 1 || levelNumber == 4) {
			// The back layer, and level 1's star layer with it, also drifts left by half of
			// backDrift, wrapping every 170 px.
			backSprite.drawFrameAt(g, alignX(-backX, backWidth, 6) - (backDrift >> 1) % 170, alignY(0, backHeight, 6) - lift);
		}

		if (levelNumber == 1) {
			starSprite.drawFrameAt(g, alignX(-backX, backWidth, 6) - (backDrift >> 1) % 170, alignY(0, backHeight, 6) - lift);
		}

		// Ground layer
		int groundY = screenHeight - (yScroll >> 8) - groundHeight - lift;
		groundSprite.drawFrameAt(g, alignX(-scroll, groundWidth, 6), groundY);
		groundOverlaySprite.drawFrameAt(g, alignX(-scroll, groundWidth, 6), alignY(yScroll >> 8, groundHeight, 6) - lift);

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
		// Perspective strips: the top strip lines up with the ground scroll, and each 2-row strip
		// below moves by rowStep (in 1/256 px) toward the badge's own parallax x, which it reaches
		// at the bottom.
		int rowStep = (badgeX - scroll - badgeCenter << 9) / badgeHeight;
		int rowX = scroll + badgeCenter << 8;
		int row = badgeHeight;
		int badgeY = alignY(0, badgeHeight, 6) - lift;

		// Screens 170 px or taller draw the badge in one piece, aligned with the ground.
		if (screenHeight < 170) {
			for (; row >= 0; row -= 2) {
				g.setClip(0, screenHeight - row - lift, screenWidth, 2);
				g.drawImage(badgeImage, alignX(-rowX >> 8, badgeWidth, 6), badgeY, 0);
				rowX += rowStep;
			}
		} else {
			g.setClip(0, screenHeight - badgeHeight - lift, screenWidth, badgeHeight);
			g.drawImage(badgeImage, alignX(-rowX >> 8, badgeWidth, 6), badgeY, 0);
		}

		// Foreground layer per state
		switch (levelNumber) {
			case 1:
				foregroundSprite.drawFrameAt(g, alignX(-scroll, groundWidth, 6), alignY(yScroll >> 8, groundHeight, 6) - lift);
				drawSceneEffects(g, scroll, -offsetY + 32);
				return;
			case 2:
				foregroundSprite.drawFrameAt(g, alignX(-scroll, groundWidth, 6), alignY(yScroll >> 8, groundHeight, 6) - lift);
				return;
			case 4:
				foregroundSprite.drawFrameAt(g, alignX(-scroll, groundWidth, 6), alignY(yScroll >> 8, groundHeight, 6) - lift);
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
		// Channels are kept with 8 fraction bits: red and blue are shifted into bits 8-15, where
		// green already sits.
		int sr = (startColor & 0xFF0000) >> 8;
		int sg = (startColor & 0x00FF00);
		int sb = (startColor & 0x0000FF) << 8;

		final int er = (endColor & 0xFF0000) >> 8;
		final int eg = (endColor & 0x00FF00);
		final int eb = (endColor & 0x0000FF) << 8;

		final int dr = er - sr;
		final int dg = eg - sg;
		final int db = eb - sb;

		// The colour changes once per 16 px column, in screenWidth / 16 equal steps, so a 176 px
		// screen gets 11 columns of 1/11 of the difference each. screenWidth must be at least 16,
		// since steps divides.
		final int gradLen = this.screenWidth >> 2;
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

		// The colour steps once per 2-row band, over h / 2 bands, so h must be at least 2. A 20 px
		// region takes 10 steps.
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
		// When h is even the loop ends exactly at endY, and one more 1-row line is painted there
		// in the next step's colour.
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
		// Below the top quarter the backdrop is solid. The top quarter fades from the accent
		// colour, and a 15 px shade sits above the bottom bar.
		g.fillRect(0, panelTop, screenWidth, screenHeight - panelTop);

		drawRowGradient(g, 0, panelTop, this.accentColor, this.backgroundColor);
		drawRowGradient(g, screenHeight - 26, 15, backgroundColor, shadowColor);

		int panelY = 2;
		if (screenHeight >= 182) {
			panelY = 4;
		}
		if (layout == 1) {
			// Layout 1 shows the top 39 rows of mainMenuImg. Layout 3 shows its rows 39 to 90 and
			// 0 to 38 as two bands around the screen centre, the first shifted 4 px right.
			g.setClip(0, panelY, screenWidth, 39);
			g.drawImage(mainMenuImg, screenWidth - mainMenuImg.getWidth() >> 1, panelY, 0);
		} else if (layout == 3) {
			int panelX = screenWidth - mainMenuImg.getWidth() >> 1;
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
				// A label wider than half the screen passes 1 instead of 2 as drawText's spacing
				// argument, and that value carries over to the right label.
				if (measureText(leftLabel, 2) + 3 > screenWidth >> 1) {
					font = 1;
				}
				drawText(g, leftLabel, 3, textY, font, 0);
			}
		}

		// Right soft key
		if (rightText >= 0) {
			final String rightLabel = readText(rightText);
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
		int dx1 = x2 - x1 << shift;  // edge x1 to x2
		int dx2 = x3 - x1 << shift;  // edge x1 to x3
		int dx3 = x3 - x2 << shift;  // edge x2 to x3

		// Rows y1 to y3 - 1 are filled. The edge from x1 to x3 spans both phases, while the short
		// edge switches at y2.
		int rowsTop = y2 - y1;
		int rowsLong = y3 - y1;
		int rowsBottom = y3 - y2;

		int curX = x1 << shift;      // long edge x1 to x3
		int curX2;                   // short edges
		int step1, step2, step3;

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
			// Each span is drawn left to right, whichever edge is on the left, and stops one pixel
			// short of the right edge.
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
		// Screen 28, the end of gameMode 47: message 33 and the final score. Dismissing it opens
		// name entry for table 1 when the score beats that table's tenth entry, and the menu
		// otherwise.
		if (screen == 28) {
			drawBackdrop(graphics, 20, -1, 2);
			if (!showMessage(graphics, 33, 7, (screenHeight >> 2) + 4, screenWidth - 14,
					(screenHeight * 7) >> 7) && (firePressed || confirmPressed)) {
				clearKeys();
				if (getHighScore(9, 1) < totalScore) {
					nameSlot = 1;
					setScreen(26);
				} else {
					setScreen(13);
				}
			}

			int textY = screenHeight >> 1;
			String scoreText = Integer.toString(totalScore);
			drawText(graphics, scoreText,
					(screenWidth - measureText(scoreText, 1)) >> 1, textY + 15, 1, 20);
		} else if (screen == 11) {
			// Each language owns four labels starting at base. They are the name at base, the
			// title at base + 1, and the left and right bar labels at base + 2 and base + 3.
			// Language 1 uses labels 4 to 7.
			int base = language << 2;
			// Screen 11 draws its own bar labels: the left one always, the right one only when
			// returning to the options screen is possible.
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
			// A previousLanguage of -1 leaves the right bar label off.
			if (previousLanguage != -1) {
				String rightLabel = labels[base + 3];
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
			int flagX = (screenWidth - flagWidth * 2 - gap) >> 1;
			int flagY = flagTop + (flagHeight >> 1);
			// Two flag boxes side by side, gap px apart, drawn from filled rectangles, lines and a
			// stepped triangle.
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
			// The triangle widens by halfWidth / halfHeight px per row, in 8.8 fixed point: 22 and
			// 12 give 469, about 1.83 px per row, mirrored from top and bottom.
			int step = (halfWidth << 8) / halfHeight;
			int secondX = flagX + (flagWidth + gap);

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

			// The arrows sit 100 or 130 px apart, depending on the screen width.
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
			// Screen 29: the logo, centred on highlightColor and raised 5 px above centre.
			graphics.setColor(highlightColor);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			int logoX = (screenWidth - foregroundSprite.frameWidth) >> 1;
			int logoY = ((screenHeight - foregroundSprite.frameHeight) >> 1) - 5;
			foregroundSprite.drawFrameAt(graphics, logoX, logoY);
		} else if (screen == 23) {
			// Screen 23: the title panel, a fan of 7 rotating triangles above it once loading is
			// done, a progress bar and a prompt.
			int top = (screenHeight - 78 - 10) >> 1;
			graphics.setColor(backgroundColor);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			drawRowGradient(graphics, top + 71, screenHeight - top - 71
					- 10 - 10, 681921, backgroundColor);
			if (menuAnimTime != 0) {
				int originX = screenWidth >> 1;
				int originY = top + 71;
				int fade;
				// fade ramps up by 16 per tick to 255, then follows sin around its peak, capped at
				// 256. It blends the ray colour.
				if ((fade = flashCounter << 4) > 255
						&& (fade = (sin((flashCounter << 4) - 255 + 90) >> 2) + 255 - 64) > 255) {
					fade = 256;
				}

				graphics.setColor(0xf8 | 115 * fade >> 8 << 16
						| 136 + (58 * fade >> 8) << 8);
				graphics.setClip(0, 0, screenWidth, originY);
				// rotating fan of rays behind the logo
				int reach = -(isqrt(screenWidth * screenWidth + screenHeight * screenHeight) + 2);
				int spread = sin(7) * reach / sin(-83);
				int otherReach = reach;
				int otherSpread = -spread;
				// The fan turns one step per tick and repeats every 30 ticks, the spacing between
				// rays.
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
			// While loading, the bar shows text 32; afterwards text 3 blinks.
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
			// Screen 22 topic list: three rows spaced 11/128 of the height apart, at least 11 px.
			if (secondaryIndex == 0) {
				drawBackdrop(graphics, 36, 22, 1);
				int lineStep;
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
				// Page view: the left soft key shows arrows while pages cycle, and the heading
				// follows the topic.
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
			// Screen 26, name entry: titles, the score, the rank line for table 0, and six letter
			// cells.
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
			String scoreText = Integer.toString(totalScore);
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
				// The selected cell shows arrows above and below and blinks its letter. A space is
				// drawn as a short underline.
				if (slot == menuIndex) {
					drawText(graphics, "{", charX + 6, entryY - 6, 1, 8);
					drawText(graphics, "}", charX + 6, entryY + 7, 1, 8);
					if ((flashCounter & 7) < 3) {
						letterText = "";
					}
				}

				if (letterText != "") {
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
			// Screen 18: the table that menuIndex names, ten rows. The rank just entered blinks
			// while its own table is shown.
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
			// Screen 17: the stage cursor with the player's face, the opponent column, the scores
			// and the category, plus any message that dialogMode selects.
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

			// Stages above the cursor are drawn higher, faceHeight + 7 px each. Only those between
			// y 18 and 36 px above the bottom are drawn.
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
			// The top and bottom shades are redrawn inside the column's clip, so faces scrolling
			// past them are covered.
			graphics.setClip(ladderX - 2, 18, faceWidth + 6,
					10);
			drawRowGradient(graphics, 0, screenHeight >> 2, accentColor, backgroundColor);
			graphics.setClip(ladderX - 2, 0, faceWidth + 6, screenHeight);
			graphics.fillRect(screenWidth >> 1, screenHeight - 32, screenWidth >> 1, 9);
			drawRowGradient(graphics, screenHeight - 26, 15, backgroundColor, shadowColor);
			String roundText = readText(64) + " " + ladderCursor;
			drawText(graphics, roundText, (screenWidth - measureText(roundText, 2)) >> 1, 18, 2, 8);
			drawText(graphics, readText(5) + ": " + stageScores[ladderCursor - 1], 6, screenHeight - 39, 2, 8);
			drawText(graphics, readText(84) + " " + totalScore, 6, screenHeight - 31, 2, 8);
			String level = readText(85) + " " + readText(categoryIndex);
			int levelFont = 2;
			if (measureText(level, 2) > screenWidth - 4) {
				levelFont = 1;
			}

			drawText(graphics, level, 6, screenHeight - 23, levelFont, 8);
			if (dialogMode != 0) {
				// Messages: 118 + ladderCursor for mode 1, 149 for 2, 146 for 3, 33 for 4 and 34
				// for 5.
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

						if (getHighScore(9, 0) < totalScore) {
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

				// Mode 3 names the new category below the box; mode 4 shows the total and the
				// category.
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
					String scoreText = Integer.toString(totalScore);
					drawText(graphics, scoreText, (screenWidth - measureText(scoreText, 1)) >> 1, scoreY, 2, 20);
					String levelText = readText(85) + " " + readText(categoryIndex);
					drawText(graphics, levelText, (screenWidth - measureText(levelText, 1)) >> 1, scoreY + 10, 1, 20);
				}
			}
		} else if (screen == 16) {
			// Screen 16: option rows, each label followed by its current value.
			drawBackdrop(graphics, 36, 22, 1);
			int lineY = (screenHeight - 15) >> 1;
			int lineStep = (screenHeight * 10) >> 7;
			int optionCount = 3;
			if (multiLanguage) {
				optionCount = 4;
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
			// Screen 15: the mode title, both faces and names, the round number for ladder stages,
			// and the level name (text 114 + levelNumber).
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
			// gameMode 47 hides the opponent behind face 7 and text 43.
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

			drawParagraph(graphics, 114 + levelNumber, 0, screenHeight - 23, screenWidth, -1,
					-1);
		} else if (screen == 14) {
			// Screen 14: the soft keys drop the left label on a locked slot. Below come the name
			// ticker, the eight cells, the caption, the title, the preview fighter and any
			// message.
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

			// Cells sit in two right-aligned rows of four. For faceWidth 20 on a 176 px screen,
			// the rightmost column starts at 176 - 35 = 141.
			for (int slot = 0; slot < 8; ++slot) {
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

			// Messages: 100 for mode 1, 13 for mode 2 and 95 for mode 3. Dismissing 95 moves on to
			// mode 4.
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
					// Setting textPageChanged keeps showMessage rebuilding while the last page is
					// up, so it returns false on every frame and a press is seen at once.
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
			// Screens 24 and 25 show only the backdrop during their few ticks.
			drawBackdrop(graphics, -1, -1, 3);
		} else if (screen == 13) {
			// Screen 13: eight rows, starting at least 41 px down and spaced 9/128 of the height
			// apart.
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
			// Screen 19 confirmation view: text 11 as bare wrapped text.
			if (menuIndex == 3) {
				int textY = screenHeight * 3 >> 3;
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
			// Screen 12: text 44 centred on a band.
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
			// Screen 6, the round intro: scene, shadows, fighters and HUD, then the round banner
			// timeline driven by flashCounter.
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
				// The white band grows 32 px per tick from tick 21, shrinks back from tick 105,
				// and is gone by 112.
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
					drawCaption(graphics, emblemX, bannerY, 144);
					graphics.setClip(0, 0, screenWidth, screenHeight);
					if (flashCounter > 46 && flashCounter < 72) {
						// Round cards shrink from size 27 at tick 47. They appear once size drops
						// below 24 (tick 49), one per round and 16 px apart, and stop shrinking at
						// size 1.
						int size = (56 - flashCounter) * 3;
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
				// From tick 86 to 107 the fight emblem blinks above caption 64.
				if (flashCounter >= 86 && flashCounter < 108) {
					if ((flashCounter & 3) <= 1) {
						drawEmblem(graphics, challengeEmb, (screenWidth - 115) >> 1, bannerY);
					}

					drawCaption(graphics, (screenWidth - 115) >> 1, bannerY, 64);
				}
			}

			drawStatus(graphics, false);
		} else if (screen == 27) {
			// Screen 27, the shorter intro of gameMode 47: the band shrinks from tick 55, and only
			// the fight emblem shows, during ticks 32 to 51.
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

					drawCaption(graphics, (screenWidth - 115) >> 1, bannerY, 64);
				}
			}

			drawStatus(graphics, false);
		} else if (screen == 7) {
			// Screen 7, the fight. A fighter above mid-screen lifts the scene by a sixth of its
			// distance above the middle: mid 88 and screenY 40 give 8 px.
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

			// Above state 24 the opponent is drawn last, on top; otherwise the player is.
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

			// Each effect appears only after its delay has run out.
			if (leftPuffPlaying && leftPuffDelay <= 0) {
				leftPuffSprite.drawFrame(graphics);
			}

			if (middlePuffPlaying && middlePuffDelay <= 0) {
				middlePuffSprite.drawFrame(graphics);
			}

			if (rightPuffPlaying && rightPuffDelay <= 0) {
				rightPuffSprite.drawFrame(graphics);
			}

			if (burstA && burstDelayA <= 0) {
				burstSpriteA.drawFrame(graphics);
			}

			if (burstB && burstDelayB <= 0) {
				burstSpriteB.drawFrame(graphics);
			}

			if (burstC && burstDelayC <= 0) {
				burstSpriteC.drawFrame(graphics);
			}

			if (centerBurstA && centerBurstDelayA <= 0) {
				centerBurstSpriteA.drawFrame(graphics);
			}

			if (centerBurstB && centerBurstDelayB <= 0) {
				centerBurstSpriteB.drawFrame(graphics);
			}

			if (centerBurstC && centerBurstDelayC <= 0) {
				centerBurstSpriteC.drawFrame(graphics);
			}

			if (leftAltPuffPlaying && leftAltPuffDelay <= 0) {
				leftAltPuffSprite.drawFrame(graphics);
			}

			if (middleAltPuffPlaying && middleAltPuffDelay <= 0) {
				middleAltPuffSprite.drawFrame(graphics);
			}

			if (rightAltPuffPlaying && rightAltPuffDelay <= 0) {
				rightAltPuffSprite.drawFrame(graphics);
			}

			if (mainStarPlaying) {
				mainStarSprite.drawFrame(graphics);
			}

			if (rightStarPlaying) {
				rightStarSprite.drawFrame(graphics);
			}

			if (leftStarPlaying) {
				leftStarSprite.drawFrame(graphics);
			}

			if (topStarPlaying) {
				topStarSprite.drawFrame(graphics);
			}

			drawEffects(graphics);
			drawStatus(graphics, false);
			// The dizzy banner runs only for a dizzy that the first fighter caused.
			if (dizzyActive) {
				if (playerActor.state == 22
						|| opponentActor.state == 22) {
					dizzyStarsSprite.drawFrame(graphics);
				}

				if (dizzyByPlayer) {
					int bannerY = ((screenHeight - 29) >> 1) - 15;
					// The banner grows 32 px per step of dizzyTicks, and past 32 it shrinks as (40 -
					// dizzyTicks) * 32, reaching 0 at dizzyTicks 40.
					int bannerWidth = dizzyTicks * 32;
					if (dizzyTicks > 32) {
						bannerWidth = (40 - dizzyTicks) * 32;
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
					if (dizzyTicks >= 8 && dizzyTicks <= 32) {
						if ((dizzyTicks & 3) <= 1) {
							drawEmblem(graphics, superbEmb, (screenWidth - 115) >> 1, bannerY + 2);
						}

						drawCaption(graphics, (screenWidth - 115) >> 1, bannerY + 2, 143);
					}
				}
			}

			// This banner grows 32 px per frame from timeUpTicks 9 and is capped at the screen
			// width. Its badge shows from 24 to 52 and blinks for 5 of every 8 frames.
			if (timeUp && timeUpTicks > 8 && timeUpTicks < 80) {
				int bannerY = ((screenHeight - 29) >> 1) - 15;
				int bannerWidth;
				if ((bannerWidth = (timeUpTicks - 8) * 32) > screenWidth) {
					bannerWidth = screenWidth;
				}

				if (bannerWidth < 0) {
					bannerWidth = 0;
				}

				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.setColor(16777215);
				graphics.fillRect(screenWidth - bannerWidth, bannerY + 5, bannerWidth, 36);
				if (timeUpTicks >= 24 && timeUpTicks <= 52) {
					if ((timeUpTicks & 7) <= 4) {
						drawEmblem(graphics, timeOverEmb, (screenWidth - 115) >> 1, bannerY + 13);
					}

					drawCaption(graphics, (screenWidth - 115) >> 1, bannerY + 13, 8);
				}
			}

			// The result banner shows once the round is over and the first fighter's damage
			// segment has drained.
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
							if (playerActor.health == 256) {
								drawEmblem(graphics, perfectEmb, (screenWidth - 118) >> 1, bannerY + 11);
							} else {
								drawEmblem(graphics, successEmb, (screenWidth - 115) >> 1, bannerY + 10);
							}
						} else {
							drawEmblem(graphics, failEmb, (screenWidth - 115) >> 1, bannerY + 10);
						}
					}

					if (player1Won) {
						if (playerActor.health == 256) {
							drawCaption(graphics, (screenWidth - 118) >> 1, bannerY + 11, 142);
						} else {
							drawCaption(graphics, (screenWidth - 115) >> 1, bannerY + 10, 140);
						}
					} else {
						drawCaption(graphics, (screenWidth - 115) >> 1, bannerY + 10, 141);
					}
				}
			}

			// Tally box for a first-fighter win once slow motion is over: time bonus, health bonus
			// (not in gameMode 47) and score, with lines blinking while they count.
			if (roundOver && slowMotionFrames <= 0 && roundEndDelay >= 0 && player1Won
					&& (playerActor.energy == 0 || opponentActor.energy == 0)) {
				int rowY = (screenHeight >> 2) + 12;
				int boxHeight = 62;
				if (gameMode == 47) {
					boxHeight -= 16;
					rowY += 7;
				}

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
			// Screen 10, the tutorial: scene, player, extra sprites and the tutorial bar, plus the
			// HUD overlay from step 8. While paused without the quit prompt, the step's message
			// shows, and a press on its last page resumes play.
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
								sparkX[index],
								lift + sparkY[index]);
					}
				}
			}

			drawStatus(graphics, true);
			if (gamePaused && !quitPrompt) {
				int boxY = (screenHeight >> 2) - 4;
				int lineStep = (screenHeight * 8) >> 7;
				// A tutorialStep above 7 moves the box down 16 px with one pixel less per line and
				// adds the overlay. tutorialStep must be a valid index into tutorialTextIds.
				if (tutorialStep > 7) {
					boxY += 16;
					--lineStep;
				}

				if (!showMessage(graphics,
						tutorialTextIds[tutorialStep],
						7, boxY, screenWidth - 14, lineStep)
						&& (firePressed || confirmPressed)) {
					clearKeys();
					gamePaused = false;
					textPage = 0;
				}

				if (tutorialStep > 7) {
					drawOverlay(graphics);
				}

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

		// The pause band is drawn over whatever screen is showing.
		if (gamePaused) {
			int bandY = (screenHeight >> 1) - 10;
			graphics.setClip(0, 0, screenWidth, screenHeight);
			drawBar(graphics, bandY, 11, selectionColor, backColor);
			drawBar(graphics, bandY - 2, 1, selectionColor, backColor);
			drawBar(graphics, bandY + 12, 1, selectionColor, backColor);
			int message = 9;
			// The band shows text 9 by default. With the quit prompt up it shows 21, or on screen 10 it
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
