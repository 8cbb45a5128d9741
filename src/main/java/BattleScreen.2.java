import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game canvas that loads and releases assets for each screen id, draws bitmap text and runs the
 * battle and tutorial setup.
 */
public final class BattleScreen extends BaseCanvas {
    private Image bufferImg;
    private Graphics graphics;
    private Emblem textReader;
    /**
     * Each entry packs a text stream position in its upper 16 bits. measureText also reads a
     * letter spacing from bits 8 to 15.
     */
    private int[] charIndex;
    private int auraCounter2mod100;
    private boolean paneResetted;
    private Image fontImg;
    private byte[] charWidth;
    private short[] charOffsets;
    private int temp2;
    private int optionX;
    public boolean music;
    private Sprite plusSprite1;
    private Sprite bonusSprite3;
    private Sprite starSprite1;
    private Sprite geese;
    private Sprite bonusSprite2;
    private Image mainMenuImg;
    private Image menuBoxImg;
    private Image linemapImg;
    private int diraBonusX;
    private int leftSidesCount;
    private int sidesCount;
    private int regulateDown;
    private int speedL;
    private int speedR;
    private int regulateSpeed;
    public Fighter monkey;
    public Fighter bonusMonkey;
    private int diraBonusX2;
    private int diraBonusY2;
    private int auraCounter;
    private int numberObjects;
    private int menu2;
    private Sprite effectOneTimer;
    private Sprite effectTwoTimer;
    private Sprite effectThreeTimer;
    private Sprite downButton;
    private Sprite bonus1Sprite1;
    private Sprite bonus2Sprite1;
    private Sprite bonus3Sprite1;
    private Sprite bonus4Sprite1;
    private Sprite bonus5Sprite1;
    private Sprite bonus6Sprite1;
    private Sprite dymekSprite1;
    private Sprite dymekSprite2;
    private Sprite dymekSprite3;
    private Image dymekImg;
    private Image dymekImg2;
    private Sprite bonusMainSprite1;
    private Sprite bonusMainSprite2;
    private Sprite bonusMainSprite3;
    public Sprite bonusStarSprite;
    private Emblem readyEmb;
    private Emblem challengeEmb;
    private Emblem superbEmb;
    private Emblem successEmb;
    private Emblem failEmb;
    private Emblem tROUND;
    private Emblem tToEmb;
    private Image energyImg;
    private Image pauseImg;
    private int all;
    private int forceFeedback;
    private int stepCounter;
    private boolean nextLevel;
    private boolean nextRound;
    private int[] bonusList;
    private int[] speedList;
    private int[] rocketList;
    private int[] similarList;
    private int[] extraList;
    public int roundScore;
    private byte min;
    private short max;
    private int[] tutorialValues;
    private byte[] byteBuff;
    private byte[][] squares;
    private int score2;
    private int score3;
    private int sm1;
    private int sm2;
    private int dk;
    private int menu;
    private int heartNumber;
    private int level;
    private int choice;
    private int scoreF;
    private int[] best;
    private int endState;
    private SoundClip[] playButton;
    private int actualSound;
    private int timer2;
    private int count;
    private int lives;
    private int levelVariant;
    private int optionY;
    private boolean levelVariantOn;
    private Image menuImg;
    private Graphics menuGraphics;
    private int drawState;
    private boolean musicAb;

    private void paintLetter(Graphics g, String str, int count, int before, int PosX, int PosY, int centerY, int align, int width, int textWidth) {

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
            g.setClip(0, PosY, this.width, 8);
            for (int ct = 0; ct < stringLenght; ct++) {
                // Characters are masked to 0 to 255 before indexing charOffsets and charWidth.
                i = str.charAt(ct) & 255;
                g.drawImage(fontImg, shadowX, PosY - charOffsets[i], 0x00);
                shadowX += charWidth[i] + before;
            }

            PosY = PosY - 1;
        }
        // Each count value moves fontImg up by another 576 rows, so a different band of the image
        // shows through the 8-row clip below. The shadow pass above always draws with count 0.
        int rowY = PosY - count * 576;
        g.setClip(0, PosY, this.width, 8);
        for (int ctt = 0; ctt < stringLenght; ctt++) {
            i = str.charAt(ctt) & 255;
            g.drawImage(fontImg, xPos, rowY - charOffsets[i], 0x00);
            xPos += charWidth[i] + before;
        }
    }

    private String readvCharIdx(int vCharIdx) {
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
            number += charWidth[zdanie.charAt(i) & 255];
        }

        return number;
    }

    public final void setScreen(int newId) {
        // stateIndex is saved before monkey is cleared below. Screen 20 then stores it into best.
        int proca2 = 0;
        if (this.monkey != null) {
            proca2 = this.monkey.stateIndex;
        }
        // ready stays false while assets are swapped and is set true only at the end. The branches
        // that switch screens again return early and leave this to the nested call.
        this.ready = false;
        this.screenId = newId;

        monkey = null;
        bonusMonkey = null;
        plusSprite1 = null;
        bonusSprite3 = null;
        starSprite1 = null;
        geese = null;
        bonusSprite2 = null;

        effectOneTimer = null;
        effectTwoTimer = null;
        effectThreeTimer = null;
        downButton = null;

        dymekSprite1 = null;
        dymekSprite2 = null;
        dymekSprite3 = null;

        bonus1Sprite1 = null;
        bonus2Sprite1 = null;
        bonus3Sprite1 = null;
        bonus4Sprite1 = null;
        bonus5Sprite1 = null;
        bonus6Sprite1 = null;

        bonusMainSprite1 = null;
        bonusMainSprite2 = null;
        bonusMainSprite3 = null;

        dymekSprite1 = null;
        dymekSprite2 = null;

        bonusMainSprite1 = null;
        bonusMainSprite2 = null;
        bonusMainSprite3 = null;

        bonusStarSprite = null;

        challengeEmb = null;
        successEmb = null;
        failEmb = null;
        tROUND = null;
        readyEmb = null;
        superbEmb = null;
        tToEmb = null;

        menuGraphics = null;
        menuImg = null;
        energyImg = null;
        pauseImg = null;
        dymekImg = null;
        dymekImg2 = null;
        mainMenuImg = null;
        menuBoxImg = null;
        linemapImg = null;

        bonusList = null;
        speedList = null;
        rocketList = null;
        similarList = null;
        extraList = null;
        tutorialValues = null;
        byteBuff = null;
        squares = (byte[][])null;
        nextLevel = false;
        nextRound = false;
        stepCounter = 0;
        roundScore = 0;
        musicAb = true;
        refresh();
        Runtime runtime;
        (runtime = Runtime.getRuntime()).gc();

        try {
            Thread.sleep(100);
        } catch (InterruptedException is) { }

        runtime.gc();

        score2 = 0;
        temp2 = 0;
        timer2 = 0;

        if (this.screenId == 22) {
            score3 = 0;
            mainMenuImg = loadImage("karma");
        } else if (this.screenId == 11) {
            mainMenuImg = loadImage("flagi");
        } else if (this.screenId == 26) {
            score2 = 0;
        } else if (this.screenId == 29) {
            geese = createSprite("logo", 0, 0, 1000, 1000, 1);
            geese.image = loadImage("logo");
            geese.setVisible(true);
        } else if (this.screenId == 23) {
            score2 = 0;
            optionX = 0;
            mainMenuImg = loadImage("karma");
        } else if (this.screenId == 20) {
            switch (this.menu2) {
                case 45:
                    this.setScreen(13);
                    return;
                case 46:
                    if (this.scoreF == this.level)
                    {
                        this.level++;
                        this.menu = 1;
                    } else if (heartNumber == 4) {
                        endState = -1;
                    } else {
                        endState = 0;
                    }
                    this.choice = this.sm1;
                    // scoreF must be at least 1 here, since it indexes best as scoreF - 1.
                    if (this.best[this.scoreF - 1] < proca2) {
                        this.best[this.scoreF - 1] = proca2;
                    }

                    // level never goes above 6. Passing it sets endState 4, which skips the score
                    // thresholds below.
                    if (this.level > 6)
                    {
                        this.level =  6;
                        endState= 4;
                    }
                    this.all = 0;
                    for (int i = 0; i < this.level; i++)  {
                        this.all += this.best[i];
                    }

                    if (endState < 4)
                    switch (this.count) {
                        case 86:
                            if (this.all > 1000) {
                                endState = 3;
                                this.count++;
                            }
                            break;
                        case 87:
                            if (this.all > 10000) {
                                endState = 3;
                                this.count++;
                            }
                            break;
                        case 88:
                            if (this.all > 20000) {
                                endState = 3;
                                this.count++;
                            }
                            break;
                        case 89:
                            if (this.all > 40000) {
                                endState = 3;
                                this.count++;
                            }
                            break;
                        default:
                            break;
                    }

                    this.scoreF = this.level;
                    this.saveState();
                    setScreen(17);
                    return;
                case 47:
                    this.setScreen(13);
                    return;
                default:
                    return;
            }
        } else if (this.screenId == 21) {
            switch (this.menu2) {
                case 45:
                    this.setScreen(13);
                    return;
                case 46:
                    this.scoreF = this.level;
                    endState = 2;
                    this.setScreen(17);
                    return;
                case 47:
                    this.setScreen(13);
                    return;
                default:
                    return;
            }

        } else if (this.screenId == 18) {
            score2 = lives;
            mainMenuImg = loadPairedImage("karma", "karmaB");
        } else if (this.screenId == 17) {

            // This check must run before -1 is mapped to 0 on the next line. Otherwise the -1 set
            // on screen 20 when heartNumber is 4 would turn into 1 here.
            if (endState == 0) {
                if (heartNumber == 4) {
                    endState = 1;
                }
            }
            if (endState == -1) endState = 0;
            this.all = 0;
            for (int i = 0; i < this.level; i++)  this.all += this.best[i];

            this.scoreF = this.level;
            menuImg = loadScaledImage(this.width, this.height - 10, "ramka");
            mainMenuImg = loadPairedImage("karma", "karmaB");

        } else if (this.screenId == 16) {
            mainMenuImg = loadImage("karma");
            optionX = this.width >> 1;
        } else if (this.screenId == 15) {
            // dk ends in the range 1 to 4 in every branch. menu2 45 and 46 replace the random pick
            // with the player's or the partner's choice, and 47 does so only when sm1 is below 5.
            int aud = randomBelow(4);
            if (this.dk == aud) {
                aud++;
            }
            this.dk = (aud & 3) + 1;

            switch (this.menu2) {
                case 45:
                    this.dk = (this.sm1 & 3) + 1;
                    break;
                case 46:
                    this.dk = (this.sm2 & 3) + 1;
                    break;
                case 47:
                    if (this.sm1 < 5) this.dk = (this.sm1 & 3) + 1;
                    break;
                default:
                    break;
            }
            mainMenuImg = loadPairedImage("karma", "karmaB");

        } else if (this.screenId == 19) {
            optionX = this.width >> 1;
        } else if (this.screenId == 13) {
            if (this.actualSound != 0) this.stopEffect();
            this.scoreF = -1;
            mainMenuImg = loadImage("karma");
            optionX = this.width >> 1;
            if (this.actualSound != 0) this.playEffect(0);
        } else if (this.screenId == 14) {
            optionX = 0;
            this.monkey = new Fighter(0, this, this.width * 12 >> 7, 16, false, 0);
            this.monkey.floating = true;
            menuImg = loadScaledImage(this.width, this.height - 10, "ramka");
        } else if (this.screenId == 28) {
            menuImg = loadScaledImage(this.width, this.height - 10, "ramka");

        } else if (this.screenId == 4) {
            energyImg      =           loadImage("energy");
            pauseImg       =           loadImage("special");

            challengeEmb       =   loadEmblem("tFigth");
            successEmb       =    loadEmblem("tYW");
            failEmb        =    loadEmblem("tYL");
            tROUND         =    loadEmblem("tPerf");
            readyEmb       =    loadEmblem("tRound");
            superbEmb      =    loadEmblem("tSuperb");
            tToEmb         =    loadEmblem("tTO");
            dymekImg = loadImage("dymek");
            dymekImg2 = loadPairedImage("dymek", "dymekA");
            effectOneTimer = createSprite("starHit", 10, 20, 10, 10, 255);
            effectTwoTimer   = createSprite("starHit", 10, 20, 10, 10, 255);
            effectThreeTimer   = createSprite("starHit", 10, 20, 10, 10, 255);
            downButton     = createSprite("starHit", 10, 20, 10, 10, 255);

            dymekSprite1 = createSprite("dymek", 10, 20, 10, 10, 255);
            dymekSprite2 = createSprite("dymek", 10, 20, 10, 10, 255);
            dymekSprite3 = createSprite("dymek", 10, 20, 10, 10, 255);

            bonus1Sprite1 = createSprite("dymek", 10, 20, 10, 10, 255);
            bonus2Sprite1 = createSprite("dymek", 10, 20, 10, 10, 255);
            bonus3Sprite1 = createSprite("dymek", 10, 20, 10, 10, 255);
            bonus4Sprite1 = createSprite("dymek", 10, 20, 10, 10, 255);
            bonus5Sprite1 = createSprite("dymek", 10, 20, 10, 10, 255);
            bonus6Sprite1 = createSprite("dymek", 10, 20, 10, 10, 255);

            bonusMainSprite1 = createSprite("dymek", 10, 20, 10, 10, 255);
            bonusMainSprite2 = createSprite("dymek", 10, 20, 10, 10, 255);
            bonusMainSprite3 = createSprite("dymek", 10, 20, 10, 10, 255);

            bonusStarSprite     = createSprite("stars", 10, 20, 10, 10, 255);

            effectOneTimer.image = dymekImg;
            effectTwoTimer.image = dymekImg;
            effectThreeTimer.image = dymekImg;
            downButton.image = dymekImg;

            dymekSprite1.image = dymekImg;
            dymekSprite2.image = dymekImg;
            dymekSprite3.image = dymekImg;

            bonus1Sprite1.image = dymekImg;
            bonus2Sprite1.image = dymekImg;
            bonus3Sprite1.image = dymekImg;
            bonus4Sprite1.image = dymekImg;
            bonus5Sprite1.image = dymekImg;
            bonus6Sprite1.image = dymekImg;

            bonusMainSprite1.image = dymekImg2;
            bonusMainSprite2.image = dymekImg2;
            bonusMainSprite3.image = dymekImg2;

            bonusStarSprite.image = dymekImg;

            forceFeedback = 1;
            int newSkill = 0;
            int i = 1;
            switch (this.menu2) {
                case 45:
                    i = 1 + this.randomBelow(this.heartNumber);
                    break;
                case 46:
                    // Opponent strength rises with scoreF and heartNumber. For example, scoreF 2
                    // and heartNumber 5 give 4 + 3 = 7. scoreF 1 with heartNumber 4 gives 0, which
                    // the floor below raises to 1.
                    i = ((this.scoreF - 1) << 2) + ((this.heartNumber - 4) * 3);
                    if (this.heartNumber >= 6 && this.scoreF > 4) {
                        i += 5;
                    }
                    if (this.heartNumber == 4 && this.scoreF == 6) {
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

            this.monkey = new Fighter((short) this.sm1, this, 30, 19, false, 0);
            this.bonusMonkey = new Fighter((short) this.sm2, this, this.width - 30 - 25, 19, true, (short) i);

            // The two fighters must point at each other before initLevel and resetState run.
            this.monkey.partner = this.bonusMonkey;
            this.bonusMonkey.partner = this.monkey;
            this.initLevel();
            this.resetState();

            // Screen 4 only loads assets. The active id becomes 6, or 27 when menu2 is 47.
            if (this.menu2 != 47) {
                this.screenId = 6;
            } else {
                this.screenId = 27;
            }

            this.playEffect(this.dk);
        } else if (this.screenId == 8) {
            menuImg = loadScaledImage(this.width, this.height - 10, "ramka");
            energyImg      = loadImage("energy");
            pauseImg       = loadImage("special");

            this.monkey = new Fighter((short) this.sm1, this, 60, 19, false, 0);
            this.bonusMonkey = new Fighter((short) 4, this, this.width - 30 - 25, 19, true, 0);

            this.monkey.partner = this.bonusMonkey;
            this.bonusMonkey.partner = this.monkey;

            this.monkey.frozen = true;
            this.monkey.floating = true;

            this.loadTutorial();

            this.dk = (this.sm1 & 3) + 1;

            this.initLevel();
            this.resetState();

            // The tutorial starts with only flag 0 set. flags must hold at least 56 entries.
            for (int k = 0; k < 56; k++) {
                this.monkey.flags[k] = false;
            }
            this.monkey.flags[0] = true;
            this.playEffect(this.dk);
        }
            drawState = 2;
            // menuImg was cleared above, so menuGraphics is set only for screens that loaded a
            // menu image.
            if (menuImg != null) menuGraphics = menuImg.getGraphics();
        this.ready = true;
    }

    private void loadTutorial() {
        Emblem zs = loadEmblem("tut");

        this.max = 0;

        int max = 0;
        int i2 = 0x00;
        byte max2 = 0;
        byte tut = 0;

        // The first pass only sizes the arrays. this.max counts records and max2 keeps the largest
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
            this.max++;
            tut = zs.readByte();

            if (tut== -1) break;
            zs.position--;

        } while (tut!= -1);

        this.min = 0;

        this.byteBuff = new byte[this.max];
        this.squares = new byte[this.max][max2];

        this.tutorialValues = new int[this.max];

        // Rewinds so the second pass reads the records from the start.
        zs.position = 0;

        for (int i = 0x00; i < this.max; i++) {
            this.byteBuff[i] = zs.readByte();

            for (int o = 0; o < this.byteBuff[i]; o++) {
                this.squares[i][o] = zs.readByte();
            }
            this.tutorialValues[i] = zs.readInt();
        }

    }
    private void initLevel() {
        this.diraBonusX2 = 16748287;
        this.diraBonusY2 = 12039423;
        this.auraCounter = 10801407;
        this.optionY = 0;

        switch (this.dk) {
            case 1:
                mainMenuImg = loadImage("l1a");
                linemapImg = loadImage("l1b");
                menuBoxImg = loadImage("l1d");

                geese
                        = createSprite("l1a1", 0, 0, 1000, 1000, 1);
                plusSprite1 = createSprite("l1u", 0, 0, 1000, 1000, 1);
                bonusSprite2   = createSprite("l1u1", 0, 0, 1000, 1000, 1);
                bonusSprite3  = createSprite("l1m", 0, 0, 1000, 1000, 1);
                starSprite1   = createSprite("l1m1", 0, 0, 1000, 1000, 1);

                plusSprite1.image =  mainMenuImg;
                bonusSprite2.image= linemapImg;
                geese.image=  linemapImg;
                bonusSprite3.image=  mainMenuImg;
                starSprite1.image=  linemapImg;

                geese.setVisible(true);
                plusSprite1.setVisible(true);
                bonusSprite2.setVisible(true);
                bonusSprite3.setVisible(true);
                starSprite1.setVisible(true);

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
                bonusSprite3  = createSprite("l2m", 0, 0, 1000, 1000, 1);

                plusSprite1.image = mainMenuImg;
                geese.image= linemapImg;
                bonusSprite2.image= linemapImg;
                bonusSprite3.image= mainMenuImg;

                geese.setVisible(true);
                bonusSprite2.setVisible(true);
                plusSprite1.setVisible(true);
                bonusSprite3.setVisible(true);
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

                plusSprite1.setVisible(true);
                geese.setVisible(true);
                bonusSprite2.setVisible(true);

                plusSprite1.depth = 0x9F;

                // Only level 3 sets diraBonusX, from the width of its geese sprite.
                this.diraBonusX = geese.width;

                bonusSprite3 = null;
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
                bonusSprite3  = createSprite("l4m", 0, 0, 1000, 1000, 1);

                geese.image= linemapImg;
                bonusSprite2.image= linemapImg;
                plusSprite1.image = mainMenuImg;
                bonusSprite3.image= linemapImg;

                geese.setVisible(true);
                bonusSprite2.setVisible(true);
                plusSprite1.setVisible(true);
                bonusSprite3.setVisible(true);
                break;
            default:
                break;
        }
        // setColor takes 0xRRGGBB values, so these fields hold colors. The top third fades from
        // diraBonusX2 to diraBonusY2, the middle third from diraBonusY2 to auraCounter, and the
        // bottom third is filled with auraCounter.
        this.drawRowGradient( this.graphics, 0, this.height / 3, this.diraBonusX2, this.diraBonusY2);

        this.drawRowGradient(this.graphics, this.height / 3, this.height / 3, this.diraBonusY2, this.auraCounter);

        this.graphics.setColor(this.auraCounter);
        this.graphics.fillRect(0, this.height * 2 / 3, this.width, this.height / 3);

        if (this.dk == 2) {
            // The 15-row band starts 72 rows from the bottom and ends where the 57-row fill
            // starts, since 72 - 15 = 57.
            this.drawRowGradient( this.graphics, this.height - 72, 15, 1415613, 6071168);
            this.graphics.setColor(6071168);
            this.graphics.fillRect(0, this.height - 57, this.width, 57);
        }

        // dk must be 1 to 4. Otherwise the switch leaves plusSprite1 and menuBoxImg unset, and
        // they are read here.
        this.leftSidesCount = plusSprite1.width;
        this.sidesCount = menuBoxImg.getWidth();
        this.speedL = plusSprite1.height;
        this.speedR = menuBoxImg.getHeight();

        if (bonusSprite3 != null) {
            this.regulateDown = bonusSprite3.width;
            this.regulateSpeed = bonusSprite3.height;
        } else {
            // Level 3 has no bonusSprite3, so fixed sizes take the place of its width and height.
            this.regulateDown = 310;
            this.regulateSpeed = 145;
        }

        this.numberObjects = 512;
        this.auraCounter2mod100 = 0;

        this.paneResetted = true;
    }

    private void stopEffect() {
        // -1 means nothing is playing, so a second call does nothing.
        if (this.actualSound >= 0) {
            this.playButton[this.actualSound].stop();
            this.actualSound = -1;
        }
    }

    /**
     * Any clip that is playing is stopped first, so at most one plays at a time. With music off,
     * actualSound stays -1.
     */
    private void playEffect(int id) {
        this.stopEffect();
        if (this.music) {
            this.playButton[id].start(-1);
            this.actualSound = id;
        }
    }
}
