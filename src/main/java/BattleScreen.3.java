import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This is the fight screen for two Fighters. It scrolls a view wider than the screen and keeps the
 * fighters from overlapping.
 */
public final class BattleScreen extends BaseCanvas {
    private Image shadowImage;
    private Image backgroundImage;

    private Graphics bufferGraphics;
    private int animTick2;
    private boolean levelReady;
    private Image fontImage;

    private int flashTick;
    private Sprite buttonUp;
    private Sprite backSprite;
    private Sprite buttonRight;
    private Sprite arrowSprite;
    private int barWidth;
    private int barHeight;
    private Image arrowImage;
    private Image barChargedImage;
    private int midLimit;
    private int badgeHeight;
    public Fighter leftButton; // first fighter
    public Fighter bottomPanel; // second fighter
    public Animation topCursor; // frames loaded from "klatki"
    public Animation bottomCursor; // 60x60 frames loaded from "ab"
    /**
     * scale is the horizontal scroll in 1/256 px units. resolveCollision keeps it between 0 and
     * ((midLimit - screenWidth) << 8) - 1. Each change to it is paired with shifting the sprites'
     * x and drawX, so the fighters keep their place in the arena.
     */
    private int scale, yScroll;
    private int screenLimit;

    private int displayMode;

    private boolean effectOne, effectTwo, effectThree, effectFour;
    public int hitPause;

    private boolean effectAActive, effectBActive, effectCActive;
    private boolean centerBurstA, centerBurstB, centerBurstC;
    private boolean burstA, burstB, burstC;
    private int effectATimer, effectBTimer, effectCTimer;
    private boolean effectFourteen, effectFifteen, effectLActive;
    private int effectFourteenTicks, effectFifteenTicks, effectLTimer;
    private int pulseTimer;

    private boolean dirty;
    private int countdown;

    private int tickCounter;

    private int score, bonusPoints, totalScore;
    private int idleCount;
    private int bonusValue;
    public int bonusTimer;
    private int hitTimer;
    private int messageTimer;
    private int maxRow;
    private String caption;
    public boolean autoPlay;
    private int animFrame;
    private Sprite[] bonusSprites;
    private int[] bonusX;
    private int[] bonusY;
    private boolean[] bonusVisible;
    private boolean[] bonusShown;
    private Sprite[] extraButtons;
    private int[] extraX;
    private int[] extraY;
    private boolean[] extraPressed;
    private boolean[] extraHeld;
    public int delayTimer;
    private boolean animating;
    private int animFrame2;
    public boolean roundOver;
    public int countdownTimer;
    private int dialogHeight;
    private boolean finished, finishedFlag;
    private int counter2;
    private int cardOffset;

    private Effect[] effects;
    private int menuX, menuY;
    private boolean fastMode;

    private void resetState() {
        this.effectOne = false;
        this.effectTwo = false;
        this.effectThree = false;
        this.effectFour = false;
        this.hitPause = 0;
        this.effectAActive = false;
        this.effectBActive = false;
        this.effectCActive = false;
        this.burstA = false;
        this.burstB = false;
        this.burstC = false;
        this.centerBurstA = false;
        this.centerBurstB = false;
        this.centerBurstC = false;
        effectATimer = 0;
        effectBTimer = 0;
        effectCTimer = 0;
        this.dirty = false;
        this.pulseTimer = 0;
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
        caption = "";
        // carriedValue is saved before place() and put back only when displayMode is 47 and
        // bonusValue is above 1.
        int sx = this.leftButton.carriedValue;
        if (this.gameState == 4 || this.gameState == 7) {
            // Fighter x positions are fractions of screenWidth in 128ths. On a 176 px screen,
            // 14/128 gives 19 and 48/128 gives 66, and the second fighter sits at 176 - 53 = 123.
            this.leftButton.place(14 * this.screenWidth >> 7, 19, false);
        } else {
            this.leftButton.place(48 * this.screenWidth >> 7, 19, false);
        }
        if (this.displayMode == 47 && this.bonusValue > 1) {
            this.leftButton.carriedValue = sx;
        }
        this.bottomPanel.place(this.screenWidth - (39 * this.screenWidth >> 7), 19, true);
        for (int i = 0; i < 4; i++) {
            // Bonus sprites take the first fighter's sprite data, but character 6 as the second
            // fighter overrides it. The restart comes after, so the sprite begins with the chosen
            // data.
            this.bonusSprites[i].imageData = this.leftButton.sprite.imageData;
            this.bonusSprites[i].frameData = this.leftButton.sprite.frameData;
            this.bonusSprites[i].layoutData = this.leftButton.sprite.layoutData;
            if (this.bottomPanel.characterId == 6) {
                this.bonusSprites[i].imageData = this.bottomPanel.sprite.imageData;
                this.bonusSprites[i].frameData = this.bottomPanel.sprite.frameData;
                this.bonusSprites[i].layoutData = this.bottomPanel.sprite.layoutData;
            }
            this.bonusSprites[i].restart(true);
            this.bonusVisible[i] = false;
            this.bonusShown[i] = false;
        }
        for (int i = 0; i < 4; i++) {
            this.extraButtons[i].restart(true);
            this.extraButtons[i].imageData = this.leftButton.sprite.imageData;
            this.extraButtons[i].frameData = this.leftButton.sprite.frameData;
            this.extraButtons[i].layoutData = this.leftButton.sprite.layoutData;
            this.extraPressed[i] = false;
            this.extraHeld[i] = false;
        }
        // Start with the view centred in the arena, in 1/256 px. For example, midLimit 352 and
        // screenWidth 176 give (176 >> 1) << 8 = 22528, which is 88 px.
        this.scale = ((this.midLimit - this.screenWidth) >> 1) << 8;
        this.yScroll = this.badgeHeight << 8;
        countdown = 0;
        tickCounter = 0;
        this.delayTimer = 0;
        this.roundOver = false;
        this.countdownTimer = -30;
        idleCount = -60;
        this.autoPlay = false;
        this.animFrame = 0;
        score = 0;
        bonusPoints = 0;
        totalScore = 0;
        this.flashTick = 0;
        this.animating = false;
        this.animFrame2 = 0;
    }

    public final void pause() {
        clearKeys();
    }

    public final void resume() {
        clearKeys();
        // The !finished guard makes this switch happen once. After it, resuming again only clears
        // keys.
        if ((gameState == 6 || gameState == 7)
                && !finished) {
            active = false;
            finished = true;
            finishedFlag = false;
            dialogHeight = 0;
        }
    }

    private void updateParticles(Fighter fighter) {
        // Once the round is over, nothing spawns and running effects stop advancing, because
        // animate() is never reached.
        if (roundOver) {
            return;
        }

        // spawned is shared by both kinds of bonus below, so at most one bonus sprite starts per
        // call, in the first free slot that passes its checks.
        boolean spawned = false;
        if (fighter.characterId == 6) {
            for (int i = 0; i < 4; i++) {
                if (!bonusShown[i]) {
                    // Each free slot gets a 64-in-255 check per call, only for character 6. Action
                    // 2 places the effect behind the fighter, and action 1 places it in front with
                    // the opposite flip.
                    if ((fighter.action == 2) && (random(255) < 64) && (spawned == false)) {
                        bonusSprites[i].imageData = leftButton.sprite.imageData;
                        bonusSprites[i].frameData = leftButton.sprite.frameData;
                        bonusSprites[i].layoutData = leftButton.sprite.layoutData;
                        if (bottomPanel.characterId == 6) {
                            bonusSprites[i].imageData = bottomPanel.sprite.imageData;
                            bonusSprites[i].frameData = bottomPanel.sprite.frameData;
                            bonusSprites[i].layoutData = bottomPanel.sprite.layoutData;
                        }

                        spawned = true;
                        bonusShown[i] = true;
                        // Each slot has its own 11 px band below the sprite's y, so slot 2 starts
                        // at y + 22 plus the random part.
                        bonusY[i] = fighter.sprite.y + random(11) + i * 11;
                        if (fighter.sprite.flipped) {
                            bonusX[i] = fighter.sprite.x + 15;
                            bonusSprites[i].flipped = true;
                        } else {
                            bonusX[i] = fighter.sprite.x - 15;
                            bonusSprites[i].flipped = false;
                        }
                    }
                }
                // if bonus finished
                if ((bonusShown[i]) && (bonusSprites[i].animate() == false)) {
                    bonusShown[i] = false;
                    bonusSprites[i].restart(true);
                }

                if (!bonusVisible[i]) {
                    if ((fighter.action == 1) && (random(255) < 64) && (spawned == false)) {
                        bonusSprites[i].imageData = leftButton.sprite.imageData;
                        bonusSprites[i].frameData = leftButton.sprite.frameData;
                        bonusSprites[i].layoutData = leftButton.sprite.layoutData;
                        if (bottomPanel.characterId == 6) {
                            bonusSprites[i].imageData = bottomPanel.sprite.imageData;
                            bonusSprites[i].frameData = bottomPanel.sprite.frameData;
                            bonusSprites[i].layoutData = bottomPanel.sprite.layoutData;
                        }

                        spawned = true;
                        bonusVisible[i] = true;
                        bonusY[i] = fighter.sprite.y + random(11) + i * 11;
                        if (fighter.sprite.flipped) {
                            bonusX[i] = fighter.sprite.x - 15;
                            bonusSprites[i].flipped = false;
                        } else {
                            bonusX[i] = fighter.sprite.x + 15;
                            bonusSprites[i].flipped = true;
                        }
                    }
                }
                // if bonus finished
                if (bonusVisible[i] && (bonusSprites[i].animate() == false)) {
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
            if (!extraHeld[i] && (fighter.action >= 43) && (fighter.action <= 45) && (random(255) < 64)
                    && (extraSpawned == false) && (fighter.sprite.frame < 6)) {
                extraButtons[i].imageData = fighter.sprite.imageData;
                extraButtons[i].frameData = fighter.sprite.frameData;
                extraButtons[i].layoutData = fighter.sprite.layoutData;
                extraSpawned = true;
                extraHeld[i] = true;
                // The bands here are 3 px per slot, starting 5 px below the sprite's y.
                extraY[i] = fighter.sprite.y + 5 + random(3) + i * 3;
                if (fighter.sprite.flipped) {
                    extraX[i] = fighter.sprite.x + 20;
                    extraButtons[i].flipped = true;
                } else {
                    extraX[i] = fighter.sprite.x - 20;
                    extraButtons[i].flipped = false;
                }
            }
            if (extraHeld[i] && !extraButtons[i].animate()) {
                extraHeld[i] = false;
                extraButtons[i].restart(true);
            }

            if (!extraPressed[i] && (fighter.action >= 43) && (fighter.action <= 45) && (random(255) < 64)
                    && (extraSpawned == false) && (fighter.sprite.frame < 6)) {
                extraButtons[i].imageData = fighter.sprite.imageData;
                extraButtons[i].frameData = fighter.sprite.frameData;
                extraButtons[i].layoutData = fighter.sprite.layoutData;
                extraSpawned = true;
                extraPressed[i] = true;
                extraY[i] = fighter.sprite.y + 5 + random(3) + i * 3;
                if (fighter.sprite.flipped) {
                    extraX[i] = fighter.sprite.x - 20;
                    extraButtons[i].flipped = false;
                } else {
                    extraX[i] = fighter.sprite.x + 20;
                    extraButtons[i].flipped = true;
                }
            }
            if (extraPressed[i] && !extraButtons[i].animate()) {
                extraPressed[i] = false;
                extraButtons[i].restart(true);
            }
        }
    }

    private void updateScene() {
        updateParticles(leftButton);
        updateParticles(bottomPanel);
        switch (cardOffset) {
            case 1:
                this.updateIntro();
                if (!this.buttonRight.animate()) {
                    this.buttonRight.restart(true);
                }
                this.buttonRight.y = 138;
                break;
            case 2:
                // In case 2, menuX counts ticks while menuY steps upward. Each step lasts 3 ticks
                // below 3, 2 ticks from 3 to 7, and 3 ticks at 8. There is a 7-tick hold at 9,
                // then menuY steps back down the same way and holds 7 ticks below 1.
                if (fastMode) {
                    menuX--;
                    if (menuX <= 0) {
                        menuY++;
                        if (menuY < 3) {
                            menuX = 3;
                        } else if (menuY < 8) {
                            menuX = 2;
                        } else if (menuY < 9) {
                            menuX = 3;
                        } else {
                            menuX = 7;
                            fastMode = false;
                        }
                    }
                } else {
                    menuX--;
                    if (menuX <= 0) {
                        menuY--;
                        if (menuY < 1) {
                            menuX = 7;
                            fastMode = true;
                        } else if (menuY < 3) {
                            menuX = 3;
                        } else if (menuY < 8) {
                            menuX = 2;
                        } else if (menuY < 9) {
                            menuX = 3;
                        }
                    }
                }
                if (!buttonRight.animate()) {
                    buttonRight.restart(true);
                }
                if (!arrowSprite.animate()) {
                    if (arrowSprite.frame > 2) {
                        arrowSprite.restart(false);
                    } else {
                        arrowSprite.restart(true);
                    }
                }
                break;
            case 3:
                animTick2++;
                if (!buttonRight.animate()) {
                    buttonRight.restart(true);
                }

                break;
            case 4:
                // animTick2 moves only on even flashTick values, so it runs at half rate, climbing
                // past 200 and falling back to 0 over and over.
                if ((flashTick & 1) == 0) {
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
                if (!backSprite.animate()) {
                    if (backSprite.frame > 1) {
                        backSprite.restart(false);
                    } else {
                        backSprite.restart(true);
                    }
                }
                if (!buttonRight.animate()) {
                    buttonRight.restart(true);
                }
                if (!arrowSprite.animate()) {
                    arrowSprite.restart(true);
                }
                if (!buttonUp.animate()) {
                    buttonUp.restart(true);
                }

                this.buttonRight.y = 142;
                this.buttonUp.y = 142;
                break;
        }

        if (gameState != 10) {
            // keep both fighters centred on screen by scrolling
            final int offset = (((leftButton.sprite.x + 25) + bottomPanel.sprite.x) - (this.screenWidth)) >> 1;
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
                if (scale > 512) {
                    final int maxScale = (this.midLimit - this.screenWidth - 2) << 8;
                    if (scale < maxScale) {
                        scale -= shift << 8;
                        leftButton.sprite.drawX += shift;
                        leftButton.sprite.x += shift;
                        bottomPanel.sprite.drawX += shift;
                        bottomPanel.sprite.x += shift;
                    }
                }
            }
        }
    }

    /*
     * when fighters collide with each other - do not let them stay
     * on each other
     */
    public final boolean resolveCollision(Fighter fighter) {
        Fighter opponent = fighter.opponent;
        Sprite sprite = fighter.sprite;
        Sprite opponentSprite = opponent.sprite;

        // upper limit for the scale value
        final int maxScale = ((this.midLimit - this.screenWidth) << 8) - 1;
        int distance = (sprite.x - opponentSprite.x);
        if (distance < 0) {
            distance = -distance;
        }

        // only a collidable opponent on the same lane is pushed
        if ((fighter.lane != opponent.lane) || (!opponent.collidable)) {
        } else if (fighter.movingLeft) {
            // pushBack is how far this fighter moved this tick, so adding it to x undoes the move.
            // It is positive while moving left, which also widens the contact range below to 21 +
            // pushBack.
            int pushBack = (fighter.lastX - sprite.x);
            if (opponent.movingLeft) {
                // When both fighters walk left, the view scrolls left by three quarters of
                // screenLimit instead of letting them overlap. With screenLimit 1024 that is 768
                // units, or 3 px.
                scale -= (screenLimit - (screenLimit >> 2));
                // Once the view reaches its left end, both moves are undone only when the leading
                // fighter is at the wall and they are closer than 21 px. Which sprite leads
                // depends on flipped.
                if (scale <= 0) {
                    scale = 0;
                    if (!sprite.flipped) {
                        if ((sprite.x <= sprite.minX) && (distance < 21)) {
                            sprite.drawX += pushBack;
                            sprite.x += pushBack;
                            pushBack = opponent.lastX - opponentSprite.x;
                            opponentSprite.drawX += pushBack;
                            opponentSprite.x += pushBack;
                        }
                    } else if ((opponentSprite.x <= sprite.minX) && (distance < 21)) {
                        sprite.drawX += pushBack;
                        sprite.x += pushBack;
                        pushBack = opponent.lastX - opponentSprite.x;
                        opponentSprite.drawX += pushBack;
                        opponentSprite.x += pushBack;
                    }
                } else {
                    // this fighter - check for hitting wall
                    int lastFrame = 0;
                    if (sprite.flipped) {
                        lastFrame = sprite.frameCount - 1;
                    }
                    // While the view is still scrolling, a sprite outside its idle frame and its
                    // end frame (0, or frameCount - 1 when flipped) is nudged right by screenLimit
                    // >> 7 to follow the scroll. It is clamped to minX when already at the wall.
                    if ((sprite.frame != fighter.idleFrame) && (sprite.frame != lastFrame)) {
                        if (sprite.x > sprite.minX) {
                            sprite.drawX += (screenLimit >> 7);
                            sprite.x += (screenLimit >> 7);
                        } else {
                            sprite.x = sprite.minX;
                        }
                    }
                    // opponent - check for hitting wall
                    lastFrame = 0;
                    if (opponentSprite.flipped) {
                        lastFrame = sprite.frameCount - 1;
                    }
                    if ((opponentSprite.frame != opponent.idleFrame) && (opponentSprite.frame != lastFrame)) {
                        if (opponentSprite.x > sprite.minX) {
                            opponentSprite.drawX += (screenLimit >> 7);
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
                    sprite.drawX += pushBack;
                    sprite.x += pushBack;
                    pushBack = opponent.lastX - opponentSprite.x;
                    opponentSprite.drawX += pushBack;
                    opponentSprite.x += pushBack;
                } else {
                    // With the opponent within 30 px of the left edge, the view tries to scroll by
                    // five quarters of screenLimit, and only this fighter's move is undone. If the
                    // scroll runs out, scale is clamped to 0 and the opponent is shoved instead.
                    if (opponentSprite.x <= 30) {
                        scale -= (screenLimit + (screenLimit >> 2));
                        if (scale > 0) {
                            sprite.drawX += pushBack;
                            sprite.x += pushBack;
                            return true;
                        }
                        scale = 0;
                    }
                    // The opponent is shoved 4 px. If that puts it past minX, pushBack is
                    // recomputed from the opponent's lastX, so adding it cancels both the shove
                    // and the opponent's own move.
                    opponentSprite.drawX -= 4;
                    opponentSprite.x -= 4;
                    if (opponentSprite.x < sprite.minX) {
                        sprite.drawX += pushBack;
                        sprite.x += pushBack;
                        pushBack = opponent.lastX - opponentSprite.x;
                        opponentSprite.drawX += pushBack;
                        opponentSprite.x += pushBack;
                    }
                }
                return true;
            }
        } else if (fighter.movingRight) {
            // This mirrors the movingLeft branch: scale grows toward maxScale, and the right wall
            // is screenWidth - 25 - margin.
            int pushBack = (fighter.lastX - sprite.x);
            if (opponent.movingRight) {
                scale += (screenLimit - (screenLimit >> 2));
                if (scale > maxScale) {
                    scale = maxScale;
                    if (!sprite.flipped) {
                        if (opponentSprite.x >= ((this.screenWidth - 25) - sprite.margin) && (distance < 21)) {
                            sprite.drawX += pushBack;
                            sprite.x += pushBack;
                            pushBack = opponent.lastX - opponentSprite.x;
                            opponentSprite.drawX += pushBack;
                            opponentSprite.x += pushBack;
                        }
                    } else if (sprite.x >= ((this.screenWidth - 25) - sprite.margin) && (distance < 21)) {
                        sprite.drawX += pushBack;
                        sprite.x += pushBack;
                        pushBack = opponent.lastX - opponentSprite.x;
                        opponentSprite.drawX += pushBack;
                        opponentSprite.x += pushBack;
                    }
                } else {
                    // this fighter - check for hitting wall
                    int lastFrame = 0;
                    if (!sprite.flipped) {
                        lastFrame = sprite.frameCount - 1;
                    }
                    if ((sprite.frame != fighter.idleFrame) && (sprite.frame != lastFrame)) {
                        int rightLimit = this.screenWidth - sprite.width - sprite.margin;
                        if (sprite.x < rightLimit) {
                            sprite.drawX -= (screenLimit >> 7);
                            sprite.x -= (screenLimit >> 7);
                        } else {
                            sprite.x = rightLimit;
                        }
                    }
                    // opponent - check for hitting wall
                    lastFrame = 0;
                    if (!opponentSprite.flipped) {
                        lastFrame = sprite.frameCount - 1;
                    }
                    if ((opponentSprite.frame != opponent.idleFrame) && (opponentSprite.frame != lastFrame)) {
                        int opponentRightLimit = this.screenWidth - opponentSprite.width - sprite.margin;
                        if (opponentSprite.x < opponentRightLimit) {
                            opponentSprite.drawX -= (screenLimit >> 7);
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
                    sprite.drawX += pushBack;
                    sprite.x += pushBack;
                    pushBack = opponent.lastX - opponentSprite.x;
                    opponentSprite.drawX += pushBack;
                    opponentSprite.x += pushBack;
                } else {
                    if (((this.screenWidth) - opponentSprite.x - 25) <= 30) {
                        scale += (screenLimit + (screenLimit >> 2));
                        if (scale <= maxScale) {
                            sprite.drawX += pushBack;
                            sprite.x += pushBack;
                            return true;
                        }
                        scale = maxScale;
                    }
                    opponentSprite.drawX += 4;
                    opponentSprite.x += 4;
                    if (opponentSprite.x > this.screenWidth - 25 - sprite.margin) {
                        sprite.drawX += pushBack;
                        sprite.x += pushBack;
                        pushBack = opponent.lastX - opponentSprite.x;
                        opponentSprite.drawX += pushBack;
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
            if (fighter.movingLeft && (scale > 0) && (opponentSprite.x < (this.screenWidth - 25 - 5))) {
                scale -= (screenLimit - (screenLimit >> 2));
                if (scale <= 0) {
                    scale = 0;
                } else {
                    opponentSprite.drawX += (screenLimit >> 8);
                    opponentSprite.x += (screenLimit >> 8);
                }
            }
        } else if (sprite.x < ((this.screenWidth - 25) >> 1) && (sprite.x < opponentSprite.x)) {
            if (fighter.movingLeft) {
                if ((scale > 0) && (opponentSprite.x < (this.screenWidth - 25 - 3))) {
                    scale -= (screenLimit - (screenLimit >> 2));
                    if (scale <= 0) {
                        scale = 0;
                    } else {
                        sprite.drawX += (screenLimit >> 9);
                        sprite.x += (screenLimit >> 9);
                        opponentSprite.drawX += (screenLimit >> 8);
                        opponentSprite.x += (screenLimit >> 8);
                    }
                }
            } else if (fighter.movingRight) {
                scale += (screenLimit - (screenLimit >> 2));
                if (scale >= maxScale) {
                    scale = maxScale;
                } else {
                    sprite.drawX -= (screenLimit >> 9);
                    sprite.x -= (screenLimit >> 9);
                    opponentSprite.drawX -= (screenLimit >> 8);
                    opponentSprite.x -= (screenLimit >> 8);
                }
            }
        }

        if (sprite.x > (this.screenWidth - 25 - 5)) {
            if (fighter.movingRight && (scale < maxScale) && (opponentSprite.x > 5)) {
                scale += (screenLimit - (screenLimit >> 2));
                if (scale > maxScale) {
                    scale = maxScale;
                } else {
                    opponentSprite.drawX -= (screenLimit >> 8);
                    opponentSprite.x -= (screenLimit >> 8);
                }
            }
        } else if (sprite.x > ((this.screenWidth + 25) >> 1) && (sprite.x > opponentSprite.x)) {
            if (fighter.movingLeft) {
                scale -= (screenLimit - (screenLimit >> 2));
                if (scale < 0) {
                    scale = 0;
                } else {
                    sprite.drawX += (screenLimit >> 9);
                    sprite.x += (screenLimit >> 9);
                    opponentSprite.drawX += (screenLimit >> 8);
                    opponentSprite.x += (screenLimit >> 8);
                }
            } else if (fighter.movingRight && (scale < maxScale) && (opponentSprite.x > 5)) {
                scale += (screenLimit - (screenLimit >> 2));
                if (scale > maxScale) {
                    scale = maxScale;
                } else {
                    sprite.drawX -= (screenLimit >> 9);
                    sprite.x -= (screenLimit >> 9);
                    opponentSprite.drawX -= (screenLimit >> 8);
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
        // Each call with flashTick above 5 loads one item and resets flashTick, which spreads
        // loading over several calls. counter2 is not reset here, so true comes back once, on the
        // call that loads step 8. Later calls match no case and return false.
        boolean flag = false;

        if (flashTick > 5) {
            flashTick = 0;
            switch (counter2) {
                case 0:
                    arrowImage = loadImage("faces");
                    barWidth = arrowImage.getWidth();
                    // The faces image holds 16 rows stacked vertically, so one bar is a sixteenth
                    // of its height; a 320 px image gives 20.
                    barHeight = arrowImage.getHeight() / 16;
                    break;
                case 1:
                    barChargedImage = loadRecoloredImage("faces", "fRed");
                    break;
                case 2:
                    shadowImage = loadTranslucentImage("shadow");
                    break;
                case 3:
                    // effects must have room for at least five entries, for steps 3 to 7.
                    effects[0] = loadEffect("mMenu");
                    break;
                case 4:
                    effects[1] = loadEffect("mL1");
                    break;
                case 5:
                    effects[2] = loadEffect("mL2");
                    break;
                case 6:
                    effects[3] = loadEffect("mL3");
                    break;
                case 7:
                    effects[4] = loadEffect("mL4");
                    break;
                case 8:
                    this.topCursor = loadAnimation("klatki");
                    this.bottomCursor = loadAnimationGrid(60, 60, true, "ab");
                    this.backgroundImage = createBufferImage(screenWidth, screenHeight, "back");
                    // bufferGraphics draws into backgroundImage, so it must be taken after that
                    // image is created in the same step.
                    this.bufferGraphics = backgroundImage.getGraphics();
                    flag = true;
                    break;
            }

            counter2++;
        }
        return flag;
    }
}
