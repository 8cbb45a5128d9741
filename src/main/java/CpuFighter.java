/**
 * Drives one fighter of a two-fighter match: a state number picks the animation, and each game
 * tick handleInput advances that animation, chooses the next state from the given buttons
 * (difficulty 0) or from random AI rolls, resolves attack frames against the opponent and keeps
 * the two fighters spaced apart. setState is the one place that changes state: it turns the sprite
 * toward the opponent and clears queued attacks. resolveHit applies damage, score, combo counts
 * and the opponent's reaction by calling the opponent's setState. Each fighter reads and writes
 * its opponent's fields directly, so opponent must be set before handleInput or inStrikeRange run.
 * The constructor and place both play 15 idle frames and then set recovering.
 */
public final class CpuFighter {

    // width of the playfield, taken from the game canvas
    private int screenWidth;

    // AI difficulty; 0 means the fighter is driven by the given input instead of the AI
    public int difficulty;

    public int type;            // Which character this controls (0..6). Determines moveset and visual layers.
    public boolean specialMoveActive;   // True while a special move is running.
    public boolean airborne;   // Set during the airborne part of jumps and some special moves.
    public boolean crouching;    // Set during the duck states and duck attacks.
    /**
     * handleInput takes its recovering branch while this is set, playing only dizzy, knockout
     * holds and the return to idle. setState also refuses any change while it is set and health is
     * 0 or below. resolveHit clears it on the defender before the reaction and sets it on both
     * fighters after a knockout.
     */
    public boolean recovering;  // While set, input is ignored and the current animation plays out.
    public boolean rushing;     // Advances most animations by two frames per tick.
    private int leftCooldown;   // Raised on each walk start in state 1; a high value enables a special move.
    private int rightCooldown;  // Raised on each walk start in state 2; a high value enables a special move.
    private int duckCooldown;  // Raised on each start of state 16.
    /**
     * setState sets it true for every state it enters and false for the reactions 9 and 11 to 15.
     * resolveHit returns at once when the opponent's flag is false, so a fighter in a reaction
     * cannot be hit again until the reaction ends.
     */
    public boolean canTurn;     // False while the fighter is in a hit reaction.
    public boolean movingLeft;    // Set for this tick when the fighter moves left.
    public boolean movingRight;   // Set for this tick when the fighter moves right.
    /**
     * resolveHit sets it on the third quick hit. setState(0) consumes it and enters state 22
     * instead of idle.
     */
    public boolean dizzyPending;// Switches to the dizzy state the next time the fighter goes idle.
    public boolean exhausted;   // Disables special moves.
    public boolean frozen;      // Keeps the fighter facing right.
    /**
     * Cleared at the end of state 54 and set again by makeVisible and state 55. resolveHit calls
     * makeVisible on both fighters, so any landed hit brings a hidden type 4 back.
     */
    public boolean visible;    // False while the type 4 fighter has vanished.
    public CpuFighter opponent;  // The other fighter.
    private BattleScreen match;         // Master logic controller object
    public AnimatedSprite animator;       // AnimatedSprite object running animations for this fighter
    public int state;           // Integer containing the index corresponding to this fighter's animation
    /**
     * place sets all three to 0. resolveHit lowers health by the damage and clamps it at 0 on a
     * knockout, and raises energy by the same amount. power gains 32 per landed hit up to 256, and
     * every special move check needs it at 256.
     */
    public int health, energy, power; // Values used for displaying on HUD
    /**
     * resolveHit adds five times the damage plus the bonuses. place does not reset it, so it
     * carries over from round to round.
     */
    public int score;            // Score added on to with attacks
    /**
     * The constructor sizes it for states 0 to 55 and sets every entry to true. When setState is
     * asked for a disabled state it never enters it and may instead cut the current state short.
     */
    public boolean[] stateEnabled; // Array containing whether a given state can be entered
    /**
     * Set during the rising part of a jump (states 3 and 7) and read when that animation ends to
     * pick a jump attack. setState clears both on every state change.
     */
    private boolean kickQueued, punchQueued;
    private boolean specialQueued; // Triggers a special move once the current jump animation ends.
    /**
     * Recorded at the start of handleInput, before the slide step moves the sprite.
     */
    public int lastX, lastFrameIndex;    // sprite x position and frame index from the last game tick
    /**
     * Raised by both updateFrame and handleInput and set to 0 by place. resolveHit compares it
     * with lastHitTick to find hits less than 60 ticks apart.
     */
    public int tick;			// ticks since the last place
    public int lastHitTick;		// tick of the last landed hit
    /**
     * Reaching 3 makes the opponent dizzy. A landed hit 60 or more ticks after the previous one
     * sets it back to 0.
     */
    public int hitCount;			// hits landed in quick succession

    /**
     * A positive value moves the sprite 2 pixels left per tick and counts down; a negative one
     * moves it right and counts up. So 12 means 24 pixels over 12 ticks. While it is nonzero,
     * handleInput drops the left and right input and the AI's movement wishes.
     */
    public int slideOffset;         // Remaining steps to slide away from the screen edge

    /**
     * Set to 0 only in the constructor; place leaves it unchanged.
     */
    public int wins;

    /**
     * Set to 0 when state 54 starts. In the input branch an idle fighter that is still hidden
     * reappears through state 55 once this passes 100.
     */
    private int hiddenTicks;          // ticks spent while not visible
    /**
     * Starts at 64 plus match.random(128) and moves by one on each AI tick, turning back when it
     * passes 224 or drops below 32. A fresh roll is compared with it only when the distance lies
     * strictly between nearDistance and farDistance.
     */
    private int aggression;         // chance to move forward in the middle distance band
    private boolean aggressionRising;
    /**
     * place resets it to 0, so the idle animation starts each round on a whole frame.
     */
    private int frameAccumulator;   // sub-frame accumulator for the idle animation
    /**
     * Example: 352 advances 1, 1, then 2 frames over three ticks, since 352 becomes 96, 448
     * becomes 192, and 544 becomes 32 after two subtractions. 192 advances nothing on the first
     * tick and then one frame on each of the next three ticks.
     */
    private int frameSpeed;         // idle animation speed (256 = one frame per tick)
    /**
     * The AI enters the standing block 21 when a high attack is in range and the tick's attackRoll
     * is below this. The base value is three times the difficulty, and the per-type switch then
     * shifts it.
     */
    private int guardThreshold;
    /**
     * Same rule for low attacks, using blockRoll and the duck block state 20. For the tick, 30 is
     * added when the opponent is in state 39.
     */
    private int duckGuardThreshold;
    /**
     * The AI rolls a kick only when the distance is below kickRange, and takes it when a roll
     * falls below kickChance. Punches follow the same rule with punchRange and punchChance.
     */
    private int kickChance;
    private int kickRange;
    private int punchChance;
    private int punchRange;
    /**
     * When both a kick and a punch were rolled, a roll below this keeps the kick and drops the
     * punch. 128 splits about evenly; type 3's value of 0 drops the kick whenever the roll is not
     * negative.
     */
    private int kickPreference;
    /**
     * Compared with actionRoll when the AI advances (forward jump or walk) and when idle ends with
     * nothing else chosen (jump start or not).
     */
    private int jumpChance;
    private int jumpRange;
    /**
     * Compared with attackRoll, both to start a duck from idle and to stay down when a duck
     * animation ends.
     */
    private int duckChance;
    private int blockDelay;
    /**
     * Both limits are screen distances, derived from screenWidth in the constructor. At or below
     * nearDistance the AI wants to retreat; at or above farDistance it wants to advance.
     */
    private int nearDistance;
    private int farDistance;
    /**
     * In idle, the AI starts moving when blockRoll is below moveChance. It then sets moveCountdown
     * to moveMin + match.random(moveSpread), and walking stops once the countdown drops below 0.
     */
    private int moveChance;
    private int moveMin;
    private int moveSpread;
    /**
     * Decremented on every AI tick whatever the state, and read only by the walk states 1 and 2.
     */
    private int moveCountdown;
    /**
     * While closingIn is set the AI pushes forward until the gap is under 20. closeInTimer counts
     * down the wait before the next such phase, and each new wait is drawn from closeInMin and
     * closeInSpread.
     */
    private boolean closingIn;
    private int closeInTimer;
    private int closeInMin;
    private int closeInSpread;
    /**
     * Set only in the AI setup. In idle it is checked together with specialChance, power and
     * distance before any special move is picked.
     */
    private boolean specialEnabled;
    private int specialChance;

    /**
     * Populate configuration for the desired fighter
     * @param type	ID for the character
     * @param match	Instance of the fight game controller
     * @param x	Starting X coordinate
     * @param y	Starting Y coordinate
     * @param mirrored	Whether the sprite is flipped
     * @param defaultDifficulty	AI difficulty, 0 for an input-driven fighter
     */
    public CpuFighter(int type, BattleScreen match, int x, int y, boolean mirrored, int defaultDifficulty) {
        // assign local values
        this.type = type;
        // These steps must run in this order. The sprite has to exist before layers are switched,
        // the AI values are computed before the per-type switch adjusts them, and setState(0) with
        // the 15 frames comes last. At that point opponent is still null, so setState keeps the
        // facing passed in.
        this.match = match;
        difficulty = defaultDifficulty;
        // Read once here; every distance band and edge limit below scales from this copy.
        screenWidth = this.match.screenWidth;

        // assign default values
        exhausted = frozen = false;
        score = 0;
        wins = 0;

        // create animated sprite
        animator = this.match.createSprite("Idle", x, y, 25, 47, 2);

        // allow all action states
        stateEnabled = new boolean[56];
        // Covers every state index setState handles. Clearing an entry later makes setState fall
        // back instead of entering that state.
        for (int index = 0; index < 56; index++) {
            stateEnabled[index] = true;
        }

        // activate the base sprite layers
        for (int layer = 1; layer < 10; layer++) {
            // Layer 10 lies outside this loop, and layers 0, 5, 8 and 10 are then shown. Every
            // fighter therefore starts with those four plus the layers its case in the type switch
            // adds.
            animator.setLayerVisible(layer, false);
        }
        animator.setLayerVisible(0, true);
        animator.setLayerVisible(5, true);
        animator.setLayerVisible(8, true);
        animator.setLayerVisible(10, true);

        // initialize AI
        if (difficulty > 0) {

            // adjust difficulty per character
            if (this.type == 4) {
                // The type offsets apply only to AI fighters, so an input-driven fighter keeps
                // difficulty 0. Example: a starting difficulty of 2 gives 0 for type 5, which the
                // clamp below raises to 1, and gives 6 for type 6.
                difficulty += 3;
            }
            if (this.type == 5) {
                difficulty -= 2;
            }
            if (this.type == 6) {
                difficulty += 4;
            }

            // don't let the difficulty go below 1
            if (difficulty < 1) {
                difficulty = 1;
            }

            // how aggressive the CPU should be; drifts up and down during the match
            aggression = 64 + this.match.random(128);
            // The drift direction is a coin flip, so two fighters with the same starting
            // aggression can drift apart.
            if (this.match.random(256) < 128) {
                aggressionRising = true;
            } else {
                aggressionRising = false;
            }

            blockDelay = 256 - difficulty * 3;
            if (blockDelay < 50) {
                blockDelay = 50;
            }

            // distance intervals to back off from or approach the opponent
            nearDistance = (40 * screenWidth) >> 8;
            // Both limits are fractions of screenWidth in steps of 1/256. Example with screenWidth
            // 256 and difficulty 5: nearDistance is 40 and farDistance (60 - 10) = 50. At
            // difficulty 25 farDistance would be 10, so it is raised to 41 to keep it above
            // nearDistance.
            farDistance = ((60 - difficulty * 2) * screenWidth) >> 8;
            if (farDistance <= (nearDistance + 1)) {
                farDistance = nearDistance + 1;
            }

            // chance to start moving
            moveChance = 2 + difficulty * 5;
            // Example: difficulty 3 gives 17; difficulty 10 would give 52 and is held at 50.
            if (moveChance > 50) {
                moveChance = 50;
            }

            // how long a movement lasts
            moveMin = 5;
            // Shrinks with difficulty: 25 at difficulty 1 and 10 from difficulty 4 upward, so
            // stronger AI fighters make shorter movements.
            moveSpread = 30 - difficulty * 5;
            if (moveSpread < 10) {
                moveSpread = 10;
            }
            moveCountdown = 0;

            // reactions to incoming attacks
            guardThreshold = difficulty * 3;
            // Example at difficulty 4: guardThreshold 12 and duckGuardThreshold 32. Types 3 and 6
            // raise both in the switch below, and type 5 subtracts 16 from both.
            duckGuardThreshold = difficulty * 8;
            kickPreference = 128;

            // chances and distances for kicks and punches
            kickChance = difficulty * 3;
            // In the AI's choice, kicks reach slightly further than punches: distance below 50
            // against below 45.
            kickRange = 50;
            punchChance = difficulty * 3;
            punchRange = 45;

            jumpChance = 36 + difficulty * 3;
            // Example: difficulty 10 gives 66; difficulty 25 would give 111 and is held at 110.
            // Type 2 adds 20 later, after this cap.
            if (jumpChance > 110) {
                jumpChance = 110;
            }

            jumpRange = 1 + difficulty * 1;
            if (jumpRange > 10) {
                jumpRange = 10;
            }

            duckChance = 4 + difficulty * 3;
            // Values below 100 are raised to 100, so duckChance is 100 up to difficulty 32 and 4 +
            // 3 × difficulty above it. Type 1 repeats this with 14 + 7 × difficulty, which passes
            // 100 from difficulty 13 (105).
            if (duckChance < 100) {
                duckChance = 100;
            }

            // periodic phase in which the CPU closes in on the opponent
            closingIn = false;
            // Example at difficulty 10: closeInMin 140 and closeInSpread 200, so the first
            // closing-in phase starts after 140 plus match.random(200) AI ticks.
            closeInMin = 200 - difficulty * 6;
            if (closeInMin < 80) {
                closeInMin = 80;
            }
            closeInSpread = 400 - difficulty * 20;
            if (closeInSpread < 100) {
                closeInSpread = 100;
            }
            closeInTimer = closeInMin + this.match.random(closeInSpread);

            // special attack usage
            specialEnabled = true;
            // Difficulty 2 gives 35. Type 5 later subtracts 20, and type 6 replaces the value with
            // 256.
            specialChance = 5 + difficulty * 15;
        }

        // Cleared for every type here; only type 6 sets it again in the switch.
        rushing = false;

        // local variable containing character sprite name
        String spriteName = "";

        // per-character sprite, idle speed, layers and AI tweaks
        switch (this.type) {
            // Each case picks the sprite name passed to applyPalette, the idle speed and any extra
            // layers. The AI tweaks in cases 1, 2, 3, 5 and 6 also run for difficulty 0, but only
            // the AI branch of handleInput reads those fields.
            case 0:
                spriteName = "pKa";
                frameSpeed = 256;
                animator.setLayerVisible(1, true);
                break;
            case 1:
                spriteName = "pPi";
                frameSpeed = 192;
                duckChance = 14 + difficulty * 7;
                if (duckChance < 100) {
                    duckChance = 100;
                }
                animator.setLayerVisible(3, true);
                break;
            case 2:
                spriteName = "pCz";
                frameSpeed = 352;
                animator.setLayerVisible(2, true);
                // Type 2 replaces the general movement values. Difficulty 1 gives moveChance 12
                // and moveSpread 10; difficulty 2 gives 22 and 6 (20 - 20, raised to 6). Movements
                // last at least 3 ticks.
                moveChance = 2 + difficulty * 10;
                if (moveChance > 30) {
                    moveChance = 30;
                }
                moveMin = 3;
                moveSpread = 20 - difficulty * 10;
                if (moveSpread < 6) {
                    moveSpread = 6;
                }
                moveCountdown = 0;
                jumpChance += 20;
                break;
            case 3:
                spriteName = "pBo";
                frameSpeed = 320;
                animator.setLayerVisible(1, true);
                animator.setLayerVisible(6, true);
                blockDelay = 256 - difficulty * 15;
                if (blockDelay < 50) {
                    blockDelay = 50;
                }
                // Type 3 leans toward guarding and punching. At difficulty 4 kickChance is 21 and
                // punchChance 101, and its kickPreference of 0 lets the punch win whenever both
                // are rolled.
                guardThreshold += 20;
                duckGuardThreshold += 50;
                kickPreference = 0;
                kickChance = 1 + difficulty * 5;
                punchChance = 1 + difficulty * 25;
                break;
            case 4:
                spriteName = "pNi";
                frameSpeed = 196 + this.match.random(128);
                animator.setLayerVisible(2, true);
                break;
            case 5:
                spriteName = "pAk";
                frameSpeed = 256;
                animator.setLayerVisible(1, true);
                specialChance -= 20;
                guardThreshold -= 16;
                duckGuardThreshold -= 16;
                break;
            case 6:
                spriteName = "pPe";
                frameSpeed = 192;
                animator.setLayerVisible(1, true);
                animator.setLayerVisible(7, true);
                // Type 6 rushes from the start, so most of its animations advance two frames per
                // tick in handleInput; place sets the flag again each round.
                rushing = true;
                specialChance = 256;
                guardThreshold += 26;
                duckGuardThreshold += 26;
                break;
        }

        // Set sprite image
        this.animator.texture = this.match.applyPalette(this.match.fighterFrames, spriteName);
        this.animator.renderer = this.match.fighterBuffer;
        this.animator.minX = 5;
        this.animator.marginX = 5;
        // The facing given here is kept by setState(0) below, because opponent is still null at
        // that point.
        this.animator.mirrorX = mirrored;

        // reset opponent and set initial state
        opponent = null;
        // restart(true) comes before setState(0). With dizzyPending still false, the idle case
        // goes straight to the Idle sequence instead of state 22.
        animator.restart(true);
        setState(0);

        // run 15 frames
        for (int index = 0; index < 15; index++) {
            // Plays the idle animation for 15 ticks at frameSpeed and raises tick to 15.
            updateFrame();
        }

        // From here handleInput ignores input and AI decisions, taking its recovering branch,
        // until the flag is cleared.
        recovering = true;
    }

    /**
     * Moves the fighter back to the given position and resets its round state.
     * @param x	Starting X coordinate
     * @param y	Starting Y coordinate
     * @param mirrored	Whether character is flipped
     */
    public final void place(int x, int y, boolean mirrored) {
        // reset position and direction
        animator.x = animator.screenX = x;
        // Resets the state of the round but keeps score, wins, difficulty and all AI tuning
        // values. x and screenX are always moved together, as in the slide and spacing code of
        // handleInput.
        animator.y = animator.screenY = y;
        animator.mirrorX = mirrored;

        // reset controls
        kickQueued = punchQueued = specialQueued = false;

        // reset stats
        tick = lastHitTick = hitCount = 0;

        // reset bars on HUD
        health = energy = power = 0;

        // A dizzy earned at the end of the last round must not carry into the new one.
        dizzyPending = false;

        frameAccumulator = slideOffset = 0;

        // Zeroing these stops walk starts from the previous round from completing a special move
        // input.
        leftCooldown = rightCooldown = duckCooldown = 0;

        // type 6 always rushes
        if (type == 6) {
            rushing = true;
        }

        // reset state
        visible = true;
        // Idle is entered by writing state and the sequence directly, not through setState. This
        // is needed because setState refuses every change while recovering with health 0, which is
        // the situation a knocked-out fighter ends the round in.
        canTurn = true;
        animator.setAnimation("Idle");
        animator.restart(true);
        state = 0;

        // run 15 frames
        for (int index = 0; index < 15; index++) {
            // Afterwards tick goes back to 0, equal to lastHitTick. As a result, a first hit
            // within 60 ticks of the round start already counts as a quick follow-up hit.
            updateFrame();
        }
        tick = 0;
        recovering = true;
    }

    /** Makes the type 4 fighter visible again. */
    public final void makeVisible() {
        // exit if fighter is not type 4
        if (type != 4) {
            // Only type 4 ever hides, so for the other types the calls from resolveHit return here
            // at once.
            return;
        }
        visible = true;
        // These are the three layers state 54 hides and state 55 brings back.
        animator.setLayerVisible(0, true);
        animator.setLayerVisible(2, true);
        animator.setLayerVisible(10, true);
    }

    /**
     * Tries to switch to the given state and starts its animation.
     * @param newState	index of the state
     */
    public final void setState(int newState) {
        // no state change while a knocked-out fighter recovers
        if (recovering && health <= 0) {
            return;
        }
        // A disabled state is never entered. If the fighter is outside idle, or idle's last frame
        // has run out, the current action is cut short: the duck 18 rises through 17, the jumps 3
        // and 7 go to their landings 4 and 8, and anything else goes idle. These direct writes
        // skip the rest of this method, so facing, canTurn and specialMoveActive keep their old
        // values. While idle is still playing, the call does nothing.
        if (!stateEnabled[newState]) {
            boolean keepState = true;
            if (state != 0) {
                keepState = false;
            } else {
                if (animator.frameIndex >= (animator.frameCount - 1) && animator.frameTimer <= 0) {
                    keepState = false;
                }
            }
            if (!keepState) {
                if (state == 18) {
                    state = 17;
                    animator.changeSequence("GD", true, animator.mirrorX, false, true, false);
                } else if (state == 3) {
                    state = 4;
                    animator.changeSequence("JUpB", true, animator.mirrorX, false, true, false);
                } else if (state == 7) {
                    state = 8;
                    animator.changeSequence("JFB", true, animator.mirrorX, false, true, false);
                } else {
                    state = 0;
                    animator.changeSequence("Idle", true, animator.mirrorX, false, true, false);
                }
                kickQueued = punchQueued = specialQueued = false;
            }
            return;
        }

        // local variable containing animation name for state
        String animationName = "";
        // local variable determining whether the animation plays forward
        boolean forward = true;
        // local variable determining whether to face the opponent
        boolean faceOpponent = true;

        // set state
        state = newState;

        // permit the fighter to turn
        canTurn = true;

        // Set again only by the special cases below. It decides the special-hit bonus, effect and
        // airborne reaction in resolveHit, and the meter reset at the end of this method.
        specialMoveActive = false;

        switch (state) {
            case 0: // idle
                // switch to dizzy once idle if it was earned
                if (dizzyPending) {
                    // Cleared before the recursive call so that state 22 is entered once. The
                    // return skips the facing and clearing steps here, because the inner call has
                    // already done them.
                    dizzyPending = false;
                    setState(22);
                    return;
                }
                animationName = "Idle";
                break;
            case 1:
                animationName = "Walk";
                break;
            case 2: // walk played backwards
                forward = false;
                animationName = "Walk";
                break;
            case 3:
                animationName = "JUp";
                break;
            case 4:
                animationName = "JUpB";
                break;
            case 7:
                animationName = "JF";
                break;
            case 8:
                // The forward jump's descent and the jump attacks 29 and 30 keep their current
                // facing, so passing the opponent in mid-air does not flip the sprite.
                faceOpponent = false;
                animationName = "JFB";
                break;
            // ---------------------------------------------------------------- hit reactions
            case 9:
                animationName = "FH";
                canTurn = false;
                break;
            case 11:
                animationName = "F1";
                canTurn = false;
                break;
            case 12:
                animationName = "F2";
                canTurn = false;
                break;
            case 13:
                animationName = "H1";
                canTurn = false;
                break;
            case 14:
                animationName = "H2";
                canTurn = false;
                break;
            case 15:
                animationName = "HU";
                canTurn = false;
                break;
            case 16:
            case 17:
                animationName = "GD";
                break;
            case 18:
            case 19:
                animationName = "D";
                break;
            case 20:
                animationName = "DB";
                break;
            case 21:
                animationName = "B";
                break;
            case 22:
                animationName = "Dizzy";
                break;
            // ---------------------------------------------------------------- jumps
            case 23:
                animationName = "JUn";
                break;
            case 25:
                animationName = "JUpBK";
                break;
            case 26:
                animationName = "JUpBP";
                break;
            case 29:
                faceOpponent = false;
                animationName = "JFBK";
                break;
            case 30:
                faceOpponent = false;
                animationName = "JFBP";
                break;
            // ---------------------------------------------------------------- kicks
            case 31:
                animationName = "K1";
                break;
            case 32:
                animationName = "K2";
                break;
            case 33:
                animationName = "K3";
                break;
            case 34:
                animationName = "K4";
                break;
            // ---------------------------------------------------------------- punches
            case 35:
                animationName = "P1";
                break;
            case 36:
                animationName = "P2";
                break;
            case 37:
                animationName = "P3";
                break;
            case 38:
                animationName = "H";
                break;
            // ---------------------------------------------------------------- duck attacks
            case 39:
                animationName = "DK1";
                break;
            case 40:
                animationName = "DK2";
                break;
            case 41:
                animationName = "DP";
                break;
            // ---------------------------------------------------------------- special moves
            case 42:
                specialMoveActive = true;
                animationName = "S1";
                break;
            case 43:
                specialMoveActive = true;
                animationName = "S2";
                break;
            case 44:
                specialMoveActive = true;
                animationName = "S3";
                break;
            case 45:
                specialMoveActive = true;
                animationName = "S4";
                break;
            case 46:
                specialMoveActive = true;
                animationName = "S5";
                break;
            case 47:
                specialMoveActive = true;
                animationName = "S6";
                break;
            case 48:
                specialMoveActive = true;
                animationName = "S7";
                break;
            case 49:
                specialMoveActive = true;
                animationName = "S8";
                break;
            case 50:
                specialMoveActive = true;
                animationName = "S9";
                break;
            case 52:
                specialMoveActive = true;
                animationName = "S11";
                break;
            case 54: // type 4 vanishes
                specialMoveActive = true;
                // Restarting the count here makes the 100-tick limit in handleInput measure from
                // this vanish.
                hiddenTicks = 0;
                animationName = "Idle";
                break;
            case 55: // type 4 reappears
                animationName = "Idle";
                break;
        }

        // copy value for X-mirror
        boolean mirror = animator.mirrorX;
        // face the opponent if one exists
        if (opponent != null) {
            // Facing is decided by position: an opponent to the right gives mirror false; level or
            // to the left gives true. Example: own screenX 40 and opponent 90 give a difference of
            // 50 > 0, so the sprite is not mirrored.
            if (faceOpponent) {
                if ((opponent.animator.screenX - animator.screenX) > 0) {
                    mirror = false;
                } else {
                    mirror = true;
                }
            }
        }
        // frozen fighters always face right
        if (frozen) {
            // Applied after the facing step so it always overrides it.
            mirror = false;
        }
        // change animation
        animator.changeSequence(animationName, forward, mirror, false, true, false);

        // hold the first frame a little longer in state 19
        if (state == 19) {
            // Written after changeSequence so the value applies to the landing sequence that was
            // just started.
            animator.frameTimer = 3;
        }

        // a special move uses up the super meter
        if (specialMoveActive) {
            // Entering a special state empties the meter at once, before the move can land; a hit
            // from it then adds 32 again in resolveHit.
            power = 0;
            match.onEvent(2, this, 0, 0);
        }
        // clear controls
        kickQueued = punchQueued = specialQueued = false;
    }

    /**
     * Returns true if the opponent is close and in one of the given attack states.
     * @param extraDistance	added to the distance before the range check
     * @param checkHigh	true checks states 25..38, false checks states 31..41
     * @return	whether the opponent attacks within range
     */
    public final boolean inStrikeRange(int extraDistance, boolean checkHigh) {
        // local variable containing the distance between the fighter and opponent
        int distance;
        // Uses only the absolute screen distance, not facing. The AI passes -difficulty, which
        // widens the range: at difficulty 5 a listed state counts from distance 39 down, since 39
        // - 5 = 34 < 35. States 31 to 38 count for both checks.
        if ((distance = animator.screenX - opponent.animator.screenX) < 0) {
            distance = -distance;
        }
        if ((distance + extraDistance) < 35) {
            int opponentState = opponent.state;
            if (checkHigh) {
                if (opponentState >= 25 && opponentState <= 38) {
                    return true;
                }
            } else {
                if (opponentState >= 31 && opponentState <= 41) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks whether the current attack frame reaches the opponent and applies the hit:
     * damage, score, combo bonuses, the opponent's hit reaction and the effects.
     * Blocked hits only push the opponent back.
     * @param firstFrame	first frame of the attack that can hit
     * @param lastFrame	last frame of the attack that can hit
     * @param reach	maximum distance to the opponent
     * @param hitState	reaction state for the opponent
     * @param effectOffsetX	x offset of the hit effect from the opponent
     * @param effectY	y value passed for the hit effect
     */
    private void resolveHit(int firstFrame, int lastFrame, int reach, int hitState, int effectOffsetX, int effectY) {
        // no hit while the opponent is in a hit reaction, knocked out, or hits are suspended
        if (!opponent.canTurn || opponent.health <= 0 || match.roundOver) {
            // Called on every tick of an attack state, so these checks and the frame window below
            // decide which ticks can land. Once a hit lands the opponent is put into a reaction
            // with canTurn false, so the same attack does not land again on the following ticks of
            // its window.
            return;
        }
        // local variable containing the amount of damage to apply
        int damage = 30;
        // Example damages: 30 for most attacks, 15 for state 39 and 60 for states 42 to 52. The
        // attacker's score then gains 150, 75 or 300.
        if (state == 39) {
            damage = 15;
        }
        // special moves do double damage
        if (state >= 42 && state <= 52) {
            damage = 60;
        }
        // rushing fighters skip frames, so the hit window is one frame longer
        if (rushing) {
            lastFrame++;
        }
        if (animator.frameIndex >= firstFrame && animator.frameIndex <= lastFrame) {
            // relative attacker-defender x-distance
            int dx = animator.screenX - opponent.animator.screenX;
            // Reach is a strict limit on the screen distance, and the attacker must face the
            // target. A target on the right (dx < 0) needs mirrorX false; one on the left or level
            // needs true. Example: reach 38, attacker at 100 mirrored, target at 70: distance 30 →
            // hit.
            boolean hit = false;
            int distance;
            if (dx < 0) {
                distance = -dx;
            } else {
                distance = dx;
            }
            // hit if within reach and facing the opponent
            if (distance < reach) {
                if (dx < 0) {
                    if (!animator.mirrorX) {
                        hit = true;
                    }
                } else {
                    if (animator.mirrorX) {
                        hit = true;
                    }
                }
            }
            // state 50 always hits
            if (state == 50) {
                hit = true;
            }
            if (hit) {
                // get opponent current position
                int targetX = opponent.animator.screenX;
                int targetY = opponent.animator.screenY;
                // slide away from a screen edge when attacking towards it
                if (animator.screenX < 42) {
                    // Near the left edge, striking a target further left sets slideOffset -12,
                    // which moves the attacker 24 pixels right over the next 12 ticks. The right
                    // edge does the same in the other direction.
                    if (animator.screenX > targetX) {
                        slideOffset = -12;
                    }
                } else {
                    // The right-edge limit is screenWidth - 25 - 42; with screenWidth 256 it is
                    // 189.
                    if (animator.screenX > (screenWidth - 25 - 42)) {
                        if (animator.screenX < targetX) {
                            slideOffset = 12;
                        }
                    }
                }
                // Against an airborne target the caller's hitState is replaced by 15, or by 9 for
                // a special move. The knockout and dizzy branches below can still change it.
                if (opponent.airborne) {
                    hitState = 15;
                    if (specialMoveActive) {
                        hitState = 9;
                    }
                }
                // blocked hit: push the opponent back
                if (opponent.state == 21 || opponent.state == 20) {
                    int hitY = targetY;
                    if (opponent.state == 21) {
                        hitY = targetY + 40;
                    } else if (opponent.state == 20) {
                        hitY = targetY + 22;
                    }
                    if (animator.screenX > targetX) {
                        opponent.slideOffset = 12;
                        match.showEffect(0, 2, targetX + 3, hitY);
                    } else {
                        opponent.slideOffset = -12;
                        match.showEffect(0, 0, targetX + 6, hitY);
                    }
                    if (specialMoveActive) {
                        match.showEffect(3, 1, targetX + effectOffsetX, effectY);
                    } else {
                        match.showEffect(3, 0, targetX + effectOffsetX, effectY);
                    }
                    return;
                }
                opponent.energy = opponent.energy + damage;
                opponent.health = opponent.health - damage;
                score += damage * 5;
                makeVisible();
                opponent.makeVisible();
                // Cleared before opponent.setState below, because setState ignores every change
                // while a fighter is recovering with health 0 or below, and a knockout reaction
                // must still be entered.
                opponent.recovering = false;
                // On a knockout the reaction becomes 9 in the air, otherwise 11 unless the caller
                // chose 12; these are the states handleInput holds on their last frame. A knockout
                // skips the special and combo bonuses.
                if (opponent.health <= 0) {
                    opponent.health = 0;
                    if (opponent.airborne) {
                        hitState = 9;
                    } else if (hitState != 12) {
                        hitState = 11;
                    }
                    match.onEvent(1, null, 0, 0);
                } else if (specialMoveActive) {
                    // A special-move hit adds 500 plus match.random(4) times 100 and sets
                    // freezeFrames to 2. It does not touch hitCount.
                    match.bonusTimer = -1;
                    // bonus for a special move hit
                    int bonus = 500 + match.random(4) * 100;
                    score += bonus;
                    match.onEvent(3, this, bonus, 18);
                    match.freezeFrames = 2;
                } else if ((tick - lastHitTick) < 60) {
                    // hit landed soon after the previous one
                    hitCount++;
                    // Example from round start, with tick and lastHitTick at 0: hits at ticks 100,
                    // 130, 150 and 170 give hitCount 0, 1, 2 and 3. The first comes 100 ticks
                    // after lastHitTick, so the count resets; the second pays the 200-plus bonus;
                    // the fourth triggers dizzy, +1000 and closingIn. Further quick hits raise the
                    // count past 3 with no more rewards until a slow hit resets it.
                    if (hitCount == 1) {
                        int bonus = 200 + match.random(4) * 100;
                        score += bonus;
                        match.onEvent(3, this, bonus, 0);
                    }
                    // three quick hits make the opponent dizzy
                    if (hitCount == 3) {
                        if (opponent.airborne) {
                            hitState = 9;
                        }
                        // Takes effect only when the opponent next enters idle, after the reaction
                        // from this hit.
                        opponent.dizzyPending = true;
                        score += 1000;
                        match.onEvent(0, this, 0, 0);
                        // closingIn is read only by the AI branch of handleInput, so for an
                        // input-driven attacker it has no effect.
                        closingIn = true;
                    }
                } else {
                    hitCount = 0;
                    if (hitCount < 0) {
                        hitCount = 0;
                    }
                }
                // remember last tick for this hit
                lastHitTick = tick;
                // put opponent into the hit reaction state
                opponent.setState(hitState);
                // After a knockout both fighters take their recovering branch in handleInput.
                if (opponent.health <= 0) {
                    recovering = true;
                    opponent.recovering = true;
                }
                // charge super meter
                if (power < 256) {
                    // Eight hits fill the meter from 0 to 256, and the cap holds it there.
                    power += 32;
                    if (power >= 256) {
                        power = 256;
                    }
                }
                // While the match's bonusTimer is 0, each non-special landed hit pays 500 and
                // raises event 4.
                if (match.bonusTimer == 0 && !specialMoveActive) {
                    match.onEvent(4, this, 0, 0);
                    score += 500;
                }
                if (specialMoveActive) {
                    match.showEffect(4, 1, targetX + effectOffsetX, effectY);
                } else {
                    match.showEffect(4, 0, targetX + effectOffsetX, effectY);
                }
            }
        }
    }

    /**
     * For fighter type 5 only: spawns an effect on certain frames of an attack and moves
     * the fighter 3 pixels forward.
     * @param offset	x offset of the effect
     * @param frameShift	added to the frame index in mode 0
     * @param mode	attack kind (0, 1 or 2)
     */
    private void applyLunge(int offset, int frameShift, int mode) {
        // Only frames 2 and 3 of the computed frame move the fighter, 3 pixels per tick toward its
        // facing, and set the matching moving flag. In mode 0 frameShift moves that window: state
        // 37 passes 1, so frameIndex 1 and 2 lunge and frameIndex 1 shows the effect. Modes 1 and
        // 2 ignore frameShift.
        if (type == 5) {
            boolean lunged = false;
            // local variable containing the current frame
            int currentFrame = animator.frameIndex;
            // local variable containing fighter's position
            int xPos = animator.screenX;
            int yPos = animator.screenY;
            boolean mirrored = animator.mirrorX;
            int frame;
            if (mode == 0) {
                frame = frameShift + currentFrame;
            } else {
                frame = currentFrame;
            }
            if (frame == 2 || frame == 3) {
                if (mode == 0) {
                    if (frame == 2) {
                        if (!mirrored) {
                            match.showEffect(1, 0, xPos - 6 + offset, yPos + 38);
                        } else {
                            match.showEffect(1, 2, xPos + 12 - offset, yPos + 38);
                        }
                    }
                } else {
                    if (mode == 1) {
                        if (currentFrame == 2) {
                            if (!mirrored) {
                                match.showEffect(1, 0, xPos + 11 + offset, yPos + 34);
                            } else {
                                match.showEffect(1, 2, xPos - 2 - offset, yPos + 34);
                            }
                        }
                    } else {
                        if (currentFrame == 1) {
                            if (!mirrored) {
                                match.showEffect(1, 0, xPos + 11 + offset, yPos + 16 + frame);
                            } else {
                                match.showEffect(1, 2, xPos - 2 - offset, yPos + 16 + frame);
                            }
                        }
                    }
                }
                lunged = true;
            }
            // x and screenX move together, as in the slide and spacing code of handleInput.
            if (lunged) {
                if (!mirrored) {
                    animator.x += 3;
                    animator.screenX += 3;
                    movingRight = true;
                } else {
                    animator.x -= 3;
                    animator.screenX -= 3;
                    movingLeft = true;
                }
            }
        }
    }

    /** Advances the animation by one tick; the idle animation runs at frameSpeed. */
    public final void updateFrame() {

        // increase tick count
        tick++;

        // Stays true on ticks where the idle accumulator advances no frame, so a slow idle is not
        // taken as ended. Callers treat advanceFrame returning false as the animation having
        // finished.
        boolean frameEnded = true;

        if (state == 0) {

            // adjust frame speed accumulator
            frameAccumulator += frameSpeed;

            // The second subtraction can only happen when frameSpeed is above 256, because the
            // value is below 256 before each addition. The result of the extra advance is
            // discarded; only the last advance decides frameEnded.
            if (frameAccumulator > 255) {
                frameAccumulator -= 256;

                // advance by an additional frame
                if (frameAccumulator > 255) {
                    frameAccumulator -= 256;
                    animator.advanceFrame();
                }
                frameEnded = animator.advanceFrame();
            }
        } else {
            frameEnded = animator.advanceFrame();
        }

        // idle animation if current animation has ended
        if (!frameEnded) {
            // Only the sequence switches to Idle here; state keeps its value.
            animator.changeSequence("Idle", true, animator.mirrorX, false, true, false);
        }
    }

    /**
     * Starts a kick or punch if requested.
     * @param kick	kick value (0 for none)
     * @param punch	punch value (0 for none)
     * @param distance	distance to the opponent
     * @return	true if an attack state was set
     */
    private boolean chooseAttack(int kick, int punch, int distance) {
        // Kick wins over punch when both are given. Against an airborne opponent any kick becomes
        // 31. Otherwise, under 22 pixels the close attacks 34 or 38 are used, and from 22 up the
        // value maps in order: kick 2 at distance 30 gives 32, punch 3 gives 37. Returning true
        // tells callers that an attack was started.
        if (kick > 0) {
            if (opponent.airborne) {
                setState(31);
            } else {
                // close range uses kick #4
                if (distance < 22) {
                    setState(34);
                } else {
                    setState(31 + kick - 1);
                }
            }
            return true;
        }
        if (punch > 0) {
            // close range uses state 38
            if (distance < 22) {
                setState(38);
            } else {
                setState(35 + punch - 1);
            }
            return true;
        }
        return false;
    }

    /**
     * Advances one game tick: runs the animation, reads input (difficulty 0) or the AI,
     * changes state and resolves overlaps with the opponent.
     * @param kick	kick input
     * @param punch	punch input
     * @param left	left input
     * @param right	right input
     * @param up	input that starts a jump
     * @param down	input that ducks
     */
    public final void handleInput(int kick, int punch, boolean left, boolean right, boolean up, boolean down) {

        // increase tick count
        tick++;

        // remember last position and frame
        lastX = animator.screenX;
        // Order on each tick: record position, apply the slide, advance the animation (twice when
        // rushing), reset the per-tick flags, pick the next state from input or AI, run the shared
        // per-state logic, turn moveDirection into movingLeft or movingRight, then correct edge
        // squeezes and spacing. This method does not call updateFrame and raises tick itself.
        lastFrameIndex = animator.frameIndex;

        // Same meaning as in updateFrame: false means the animation has just finished.
        boolean frameEnded = true;

        // slide away while a slide offset is pending; direction input is ignored meanwhile
        if (slideOffset != 0) {
            if (slideOffset > 0) {
                animator.x -= 2;
                animator.screenX -= 2;
                slideOffset--;
            } else {
                animator.x += 2;
                animator.screenX += 2;
                slideOffset++;
            }
            // Clearing left and right here also stops the input branch from starting walks, back
            // specials or blocks while the fighter is being pushed.
            left = false;
            right = false;
        }

        if (state == 0) {

            // adjust frame speed accumulator
            frameAccumulator += frameSpeed;

            if (frameAccumulator > 255) {
                frameAccumulator -= 256;

                // advance by an additional frame
                if (frameAccumulator > 255) {
                    frameAccumulator -= 256;
                    animator.advanceFrame();
                }
                frameEnded = animator.advanceFrame();
            }
        } else {
            frameEnded = animator.advanceFrame();
            // With rushing the second advance replaces frameEnded, so only its result decides
            // whether the animation finished.
            if (rushing) {
                // hit reactions play at normal speed
                if (state >= 9 && state <= 15) {
                } else {
                    frameEnded = animator.advanceFrame();
                }
            }
        }

        if (!visible) {
            // Counted before the state logic, so the input branch's hiddenTicks > 100 check
            // already sees this tick.
            hiddenTicks++;
        }

        // local variable determining whether the state was handled
        boolean commandExecuted = false;
        // local variable containing the airborne flag of the previous tick
        boolean wasAirborne = airborne;

        // These flags describe only the current tick: each state case sets airborne or crouching
        // again while it applies, and wasAirborne keeps the previous tick's value for the spacing
        // step at the end.
        movingLeft = movingRight = airborne = crouching = false;

        // map input to the facing direction
        if (animator.mirrorX) {
            // After the swap, left always means away from the facing direction and right means
            // toward it. That is why state 1 walks backward and state 2 forward.
            boolean swap = left;
            left = right;
            right = swap;
        } else {
            // When facing right the attack values are reversed, 1 and 3 swapping and 2 staying:
            // kick 1 becomes 3 and so starts state 33 instead of 31. This mapping runs before the
            // AI rolls its own choices, and those choices are not mapped.
            if (kick > 0) {
                kick = 4 - kick;
            }
            if (punch > 0) {
                punch = 4 - punch;
            }
        }

        // Without recovering the fighter has full control; the recovering branch near the end of
        // the method handles the other case. distance and moveDirection exist only inside full
        // control.
        if (!recovering) {
            // movement for this tick: 0 - none, 1 - backward, 2 - forward
            int moveDirection = 0;

            // local variable containing the distance between the fighter and opponent
            int distance;
            // The absolute screen x gap. Both branches use it for attack choice and the special
            // checks, and the AI also uses it for its movement bands.
            if ((distance = animator.screenX - opponent.animator.screenX) < 0) {
                distance = -distance;
            }

            // input-driven fighter
            if (difficulty == 0) {

                // decrease cooldowns each tick
                if (leftCooldown > 0) {
                    // All three cooldowns fall by one each tick before the state switch can add to
                    // them.
                    leftCooldown--;
                }
                if (rightCooldown > 0) {
                    rightCooldown--;
                }
                if (duckCooldown > 0) {
                    duckCooldown--;
                }

                // Each state lists its actions in priority order. States not listed here fall
                // through to the shared switch below.
                switch (state) {
                    case 0:
                        // A vanished type 4 reappears through state 55 after more than 100 hidden
                        // ticks. Before that, idle input is handled as usual.
                        if (!visible && hiddenTicks > 100) {
                            setState(55);
                        } else if (chooseAttack(kick, punch, distance)) {
                        } else if (up) {
                            setState(23);
                        } else if (down) {
                            duckCooldown += 15;
                            setState(16);
                        } else if (left) {
                            // Pressing back while a high attack is within range blocks (21)
                            // instead of walking away. Forward input has no block.
                            if (inStrikeRange(0, true)) {
                                setState(21);
                            } else {
                                leftCooldown += 15;
                                setState(1);
                            }
                        } else if (right) {
                            rightCooldown += 15;
                            setState(2);
                        } else if (!frameEnded) {
                            // Restarting idle when it ends keeps it looping; every input above
                            // takes priority.
                            setState(0);
                        }
                        commandExecuted = true;
                        break;

                    case 1: {
                        moveDirection = 1;
                        // a repeated walk start with a full super meter fires a special move
                        boolean specialReady = false;
                        // Tapping back twice quickly with a full meter fires a special. Each walk
                        // start adds 15 and each tick removes 1, so a second start 10 ticks after
                        // the first leaves 5 + 15 = 20. On the next tick that is 19, which passes
                        // the > 16 test while back is held. Types 0, 1 and 5 have no back special
                        // and fall through to attacks and blocks.
                        if (left && leftCooldown > 16 && !exhausted && power >= 256) {
                            specialReady = true;
                        }
                        if (specialReady && (type == 2 || type == 6)) {
                            setState(43);
                            leftCooldown = 0;
                        } else if (specialReady && type == 4) {
                            setState(49);
                            leftCooldown = 0;
                        } else if (specialReady && type == 3) {
                            setState(46);
                            leftCooldown = 0;
                        } else if (chooseAttack(kick, punch, distance)) {
                        } else if (left && inStrikeRange(0, true)) {
                            // Holding back keeps walking unless a high attack comes into range, in
                            // which case the fighter blocks.
                            setState(21);
                        } else if (!left) {
                            setState(0);
                        } else if (!frameEnded) {
                            setState(1);
                        }
                        commandExecuted = true;
                        break;
                    }

                    case 2: {
                        moveDirection = 2;
                        // a repeated walk start near the opponent with a full super meter fires a special move
                        boolean specialReady = false;
                        // The forward version also needs distance below 55. Types 3 and 6 use 42,
                        // type 0 uses 48, type 1 uses 52, type 5 uses 47, and a visible type 4
                        // vanishes with 54. Type 2 and a hidden type 4 have no forward special.
                        if (right && rightCooldown > 16 && distance < 55 && !exhausted && power >= 256) {
                            specialReady = true;
                        }
                        if (specialReady && (type == 3 || type == 6)) {
                            setState(42);
                            rightCooldown = 0;
                        } else if (specialReady && type == 0) {
                            setState(48);
                            rightCooldown = 0;
                        } else if (specialReady && type == 1) {
                            setState(52);
                            rightCooldown = 0;
                        } else if (specialReady && type == 4 && visible) {
                            setState(54);
                            // Sets the opponent recovering so it ignores input. State 55 clears
                            // that on reappearing, and so does a hit landed by this fighter in
                            // resolveHit.
                            opponent.recovering = true;
                            rightCooldown = 0;
                        } else if (specialReady && type == 5) {
                            setState(47);
                            rightCooldown = 0;
                        } else if (chooseAttack(kick, punch, distance)) {
                        } else if (!right) {
                            setState(0);
                        } else if (!frameEnded) {
                            setState(2);
                        }
                        commandExecuted = true;
                        break;
                    }

                    case 3:
                        airborne = true;

                        // remember attack buttons pressed during the jump
                        if (kick > 0) {
                            kickQueued = true;
                        }

                        if (punch > 0) {
                            punchQueued = true;
                        }

                        // The queued buttons decide what follows the rise: kick first (25), then
                        // punch (26), else the plain landing 4. A button pressed on any tick of
                        // the rise counts.
                        if (frameEnded) {
                        } else {
                            if (kickQueued) {
                                setState(25);
                            } else {
                                if (punchQueued) {
                                    setState(26);
                                } else {
                                    setState(4);
                                }
                            }
                        }
                        commandExecuted = true;
                        break;

                    case 7:
                        commandExecuted = true;

                        moveDirection = 2;

                        airborne = true;

                        // remember attack buttons pressed during the jump
                        if (kick > 0) {
                            kickQueued = true;
                        }

                        if (punch > 0) {
                            punchQueued = true;
                        }

                        // The forward jump maps the same way to 29, 30 or the landing 8, and moves
                        // forward on every tick of the rise.
                        if (frameEnded) {
                        } else {
                            if (kickQueued) {
                                setState(29);
                            } else {
                                if (punchQueued) {
                                    setState(30);
                                } else {
                                    setState(8);
                                }
                            }
                        }
                        break;

                    case 18: {
                        crouching = true;
                        boolean specialReady = false;
                        // Holding down in a duck with a full meter fires special 45 for types 1
                        // and 6 only.
                        if (down && !exhausted && power >= 256) {
                            specialReady = true;
                        }
                        if (specialReady && (type == 1 || type == 6)) {
                            setState(45);
                        } else if (punch > 0) {
                            // After the special the priorities are: punch 41; back with a low
                            // attack near gives the duck block 20; kick 3 (after facing mapping)
                            // or back gives 39; kick 1 or forward gives 40; holding down re-enters
                            // 18; up, or the end of the animation, rises through 17. Kick 2 alone
                            // falls through to the down check.
                            setState(41);
                        } else if (left && inStrikeRange(0, false)) {
                            setState(20);
                        } else if (kick == 3 || left) {
                            setState(39);
                        } else if (kick == 1 || right) {
                            setState(40);
                        } else if (down) {
                            setState(18);
                        } else if (up || !frameEnded) {
                            setState(17);
                        }
                        commandExecuted = true;
                        break;
                    }

                    case 19:
                        crouching = true;

                        // State 19 is the landing, whose first frame setState holds with
                        // frameTimer 3; when it ends the fighter rises through 17.
                        if (frameEnded) {

                        } else {
                            setState(17);
                        }

                        commandExecuted = true;
                        break;

                    case 20:
                        crouching = true;

                        if (frameEnded) {

                        } else {
                            if (left) {
                                setState(20);
                            } else {
                                setState(17);
                            }
                        }

                        commandExecuted = true;
                        break;

                    case 21:
                        if (frameEnded) {
                        } else {
                            if (left) {
                                setState(21);
                            } else {
                                setState(0);
                            }
                        }

                        commandExecuted = true;
                        break;

                    case 23:
                        // The special is queued on any tick of the jump start while up is held
                        // with a full meter, for types 0, 2 and 6 only. Type 2 then launches 50,
                        // the others 44.
                        if (!exhausted && power >= 256) {
                            if (up && (type == 0 || type == 6 || type == 2)) {
                                // execute special move when the jump starts
                                specialQueued = true;
                            }
                        }
                        if (frameEnded) {
                        } else {
                            if (specialQueued) {
                                if (type == 2) {
                                    setState(50);
                                } else {
                                    setState(44);
                                }
                            } else {
                                // Without a special, a gap of more than 30 pixels makes it a
                                // forward jump, otherwise a vertical one. Example: distance 31
                                // gives 7; distance 30 gives 3.
                                if (distance > 30) {
                                    setState(7);
                                } else {
                                    setState(3);
                                }
                            }
                        }
                        commandExecuted = true;
                        break;
                }
            } else
            {
                // AI-driven fighter

                // let the aggression drift between 32 and 224
                if (aggressionRising) {
                    // Moves one step per AI tick and turns only after leaving 32..224, so it
                    // overshoots by one: rising from 224 it reaches 225 before falling again.
                    aggression++;
                    if (aggression > 224) {
                        aggressionRising = false;
                    }
                } else {
                    aggression--;
                    if (aggression < 32) {
                        aggressionRising = true;
                    }
                }

                // random rolls for this tick
                int blockRoll  = match.random(256);
                // The three rolls are drawn once per tick and shared: attackRoll drives both the
                // standing guard and the duck decisions, blockRoll drives both the duck guard and
                // starting to move, and actionRoll drives jumps and the special picks.
                int attackRoll = match.random(256);
                int actionRoll = match.random(256);

                boolean wantForward  = false;
                boolean wantBackward = false;

                // back off when close, approach when far, otherwise decide by aggression
                if (distance <= nearDistance) {
                    // Example with screenWidth 256 and difficulty 5 (near 40, far 50): distance 40
                    // retreats, 50 advances, and 41 to 49 advance only when a fresh roll falls
                    // below aggression.
                    wantBackward = true;
                }
                else if (distance >= farDistance) {
                    wantForward = true;
                }
                else {
                    if (match.random(256) < aggression) {
                        wantForward = true;
                    } else {
                        wantBackward = true;
                    }
                }

                // no movement while sliding
                if (slideOffset != 0) {
                    wantBackward = false;
                    wantForward = false;
                }

                // safety margins at the screen edges
                if (wantBackward && animator.screenX < 2) {
                    // Checked after the slide step. A fighter within 2 pixels of the left edge
                    // that wants to retreat advances instead; on the right the limit is
                    // screenWidth - 2 - 25. Both tests look only at screen position, not at
                    // facing.
                    wantBackward = false;
                    wantForward  = true;
                }
                if (wantForward && animator.screenX > (screenWidth - 2 - 25)) {
                    wantBackward = true;
                    wantForward  = false;
                }

                // from time to time close in on the opponent until within 20 pixels
                if (closingIn) {
                    // While closing in, forward overrides every other movement wish until the gap
                    // is under 20; then a new wait of closeInMin + match.random(closeInSpread)
                    // ticks starts. The wait counts down only while not closing in.
                    if (distance < 20) {
                        closingIn = false;
                        closeInTimer = closeInMin + match.random(closeInSpread);
                    } else {
                        wantBackward = false;
                        wantForward = true;
                    }
                } else {
                    closeInTimer--;
                    if (closeInTimer <= 0) {
                        closingIn = true;
                    }
                }

                // random kick and punch choices
                int kickChoice = 0;
                // The choices are rolled on every tick whatever the state, but only the idle, jump
                // and duck cases use them.
                if (distance < kickRange) {
                    if (match.random(256) < kickChance) {
                        kickChoice = 1 + match.random(3);
                    }
                }
                int punchChoice = 0;
                if (distance < punchRange) {
                    if (match.random(256) < punchChance) {
                        punchChoice = 1 + match.random(3);
                    }
                }

                // never kick and punch at once
                if (kickChoice > 0 && punchChoice > 0) {
                    // With kickPreference 128, a roll below 128 keeps the kick and drops the
                    // punch.
                    if (match.random(256) < kickPreference) {
                        punchChoice = 0;
                    } else {
                        kickChoice = 0;
                    }
                }

                // Falls on every AI tick, so the walk ends a fixed number of ticks after it
                // started.
                moveCountdown--;

                switch (state) {

                    case 0: {
                        // Guard order in idle: a high attack within 35 + difficulty pixels blocks
                        // standing when attackRoll < guardThreshold; otherwise a low attack blocks
                        // ducking when blockRoll is below duckGuardThreshold, plus 30 against
                        // state 39.
                        int effectiveBlockChance = duckGuardThreshold;
                        if (opponent.state == 39) effectiveBlockChance += 30;
                        if (inStrikeRange(-difficulty, true) && attackRoll < guardThreshold) {
                            setState(21);
                        } else if (inStrikeRange(-difficulty, false) && blockRoll < effectiveBlockChance) {
                            setState(20);
                        }
                        // try to start melee attack if in range
                        else if (chooseAttack(kickChoice, punchChoice, distance)) {}
                        // chance to start moving
                        else if (blockRoll < moveChance) {
                            // Movement starts only when blockRoll falls below moveChance.
                            // Retreating walks (1); advancing is a forward jump when actionRoll <
                            // jumpChance, else a walk (2). With neither wish, which happens while
                            // sliding, the end of idle picks jump, duck or idle. Each of these
                            // paths resets moveCountdown.
                            if (wantBackward) {
                                setState(1);
                            } else if (wantForward) {
                                if (actionRoll < jumpChance) {
                                    setState(7);
                                } else {
                                    setState(2);
                                }
                            } else if (!frameEnded) {
                                if (actionRoll < jumpChance) {
                                    setState(23);
                                } else if (attackRoll < duckChance) {
                                    setState(16);
                                } else {
                                    setState(0);
                                }
                            }
                            // how long the movement lasts
                            moveCountdown = moveMin + match.random(moveSpread);
                        }
                        // special move with a full super meter
                        else if (opponent.canTurn && distance < 60 && power >= 256 && specialEnabled && match.random(256) < specialChance) {
                            // Reached only when no guard, attack or movement was chosen. Types 0,
                            // 1 and 2 split on actionRoll < 128; type 3 picks 42 within 30 pixels,
                            // else 46; a visible type 4 vanishes when actionRoll < 192, else uses
                            // 49. Type 6 uses the low two bits of actionRoll to pick one of four
                            // options.
                            switch (type) {
                                case 0:
                                    if (actionRoll < 128) setState(23);
                                    else setState(48);
                                    break;
                                case 1:
                                    if (actionRoll < 128) setState(45);
                                    else setState(52);
                                    break;
                                case 2:
                                    if (actionRoll < 128) setState(43);
                                    else setState(50);
                                    break;
                                case 3:
                                    if (distance < 30) setState(42);
                                    else setState(46);
                                    break;
                                case 4:
                                    if (actionRoll < 192 && visible) setState(54);
                                    else setState(49);
                                    break;
                                case 5:
                                    setState(47);
                                    break;
                                case 6:
                                    switch (actionRoll & 3) {
                                        case 0: setState(42); break;
                                        case 1: setState(43); break;
                                        case 2: setState(23); break;
                                        case 3: setState(45); break;
                                        default: break;
                                    }
                                    break;
                            }
                            // Set after setState because setState clears it. When the pick was the
                            // jump start 23 (types 0 and 6), AI case 23 reads this flag and
                            // launches 44 when the jump start ends.
                            specialQueued = true;
                        } else if (!frameEnded) {
                            // Idle ended with nothing else chosen: jump start if actionRoll <
                            // jumpChance, else duck if attackRoll < duckChance, else restart idle.
                            if (actionRoll < jumpChance) {
                                setState(23);
                            } else if (attackRoll < duckChance) {
                                setState(16);
                            } else {
                                setState(0);
                            }
                        }
                        commandExecuted = true;
                        break;
                    }

                    case 1:
                        moveDirection = 1;
                        {
                        // The walk can be interrupted by the same guard checks as idle. break then
                        // leaves the whole switch with the block state already set.
                        boolean shouldBlock = false;
                        int effectiveBlockChance = duckGuardThreshold;
                        if (opponent.state == 39) effectiveBlockChance += 30;
                        if (inStrikeRange(-difficulty, true) && attackRoll < guardThreshold) {
                            setState(21);
                            shouldBlock = true;
                        } else if (inStrikeRange(-difficulty, false) && blockRoll < effectiveBlockChance) {
                            setState(20);
                            shouldBlock = true;
                        }
                        if (shouldBlock) {
                            commandExecuted = true;
                            break;
                        }
                        // movement time is over
                        if (moveCountdown < 0) {
                            // Example: moveMin 5 and a roll of 7 from moveSpread give
                            // moveCountdown 12, so the walk ends on the 13th AI tick after it
                            // started. Until then the walk animation restarts each time it ends.
                            setState(0);
                        } else {
                            if (frameEnded) {
                            } else {
                                setState(1);
                            }
                        }
                        commandExecuted = true;
                        break;
                        }

                    case 2:
                        moveDirection = 2;
                        {
                        boolean shouldBlock = false;
                        int effectiveBlockChance = duckGuardThreshold;
                        if (opponent.state == 39) effectiveBlockChance += 30;
                        if (inStrikeRange(-difficulty, true) && attackRoll < guardThreshold) {
                            setState(21);
                            shouldBlock = true;
                        } else if (inStrikeRange(-difficulty, false) && blockRoll < effectiveBlockChance) {
                            setState(20);
                            shouldBlock = true;
                        }
                        if (shouldBlock) {
                            commandExecuted = true;
                            break;
                        }
                        // movement time is over
                        if (moveCountdown < 0) {
                            setState(0);
                        } else {
                            if (frameEnded) {
                            } else {
                                setState(2);
                            }
                        }
                        commandExecuted = true;
                        break;
                        }

                    case 3: {
                        airborne = true;

                        // remember attacks chosen during the jump
                        if (kickChoice > 0) {
                            kickQueued = true;
                        }
                        if (punchChoice > 0) {
                            punchQueued = true;
                        }

                        if (frameEnded) {
                        } else {
                            if (kickQueued) {
                                setState(25);
                            } else {
                                if (punchQueued) {
                                    setState(26);
                                } else {
                                    // otherwise pick kick or punch at random
                                    if (match.random(256) < 128) {
                                        setState(26);
                                    } else {
                                        setState(25);
                                    }
                                }
                            }
                        }
                        commandExecuted = true;
                        break;
                    }

                    case 7:
                        commandExecuted = true;

                        moveDirection = 2;

                        airborne = true;

                        // remember attacks chosen during the jump
                        if (kickChoice > 0) {
                            kickQueued = true;
                        }
                        if (punchChoice > 0) {
                            punchQueued = true;
                        }

                        if (frameEnded) {
                        } else {
                            if (kickQueued) {
                                setState(29);
                            } else {
                                if (punchQueued) {
                                    setState(30);
                                } else {
                                    setState(8);
                                }
                            }
                        }
                        break;

                    case 18: {
                        crouching = true;

                        int effectiveBlockChance = duckGuardThreshold;
                        if (opponent.state == 39) effectiveBlockChance += 30;
                        if (inStrikeRange(-difficulty, true) && attackRoll < guardThreshold) {
                            setState(21);
                        } else if (inStrikeRange(-difficulty, false) && blockRoll < effectiveBlockChance) {
                            setState(20);
                        } else if (kickChoice == 3) {
                            // kickChoice is not mapped to facing, so 3 always gives 39 and 1 gives
                            // 40. A kick of 2 has no duck attack and falls through to the punch
                            // check or the duck timing.
                            setState(39);
                        } else if (kickChoice == 1) {
                            setState(40);
                        } else if (punchChoice > 0) {
                            setState(41);
                        } else {
                            // When the duck animation ends, the AI stays down if attackRoll <
                            // duckChance and otherwise rises through 17.
                            if (frameEnded) {
                            }
                            else if (attackRoll < duckChance) {
                                setState(18);
                            } else {
                                setState(17);
                            }
                        }
                        commandExecuted = true;
                        break;
                    }

                    case 20:
                        crouching = true;

                        if (frameEnded) {
                        } else {
                            int effectiveBlockChance = duckGuardThreshold;
                            if (opponent.state == 39) effectiveBlockChance += 30;
                            // The duck block and the standing block re-roll their guard only when
                            // their animation ends; a passing roll restarts the block.
                            if (inStrikeRange(-difficulty, false) && blockRoll < effectiveBlockChance) {
                                setState(20);
                            } else {
                                setState(17);
                            }
                        }

                        commandExecuted = true;
                        break;

                    case 21:
                        if (frameEnded) {
                        } else {
                            if (inStrikeRange(-difficulty, true) && attackRoll < guardThreshold) {
                                setState(21);
                            } else {
                                setState(0);
                            }
                        }

                        commandExecuted = true;
                        break;

                    case 23:
                        if (frameEnded) {
                        } else {
                            // Types 0 and 6 come here through a queued special; the AI's other
                            // special picks enter their special states directly.
                            if (specialQueued && (type == 0 || type == 6)) {
                                setState(44);
                            } else {
                                if (wantForward) {
                                    setState(7);
                                } else {
                                    setState(3);
                                }
                            }
                        }

                        commandExecuted = true;
                        break;
                }
            }

            // states shared by input and AI
            if (!commandExecuted) {

                // States the branch above did not handle, including every attack, landing and
                // reaction, run here the same way for input and AI fighters.
                switch (state) {
                    case 4:
                        // The landing 4 counts as airborne for its first 8 frames and ends in the
                        // landing hold 19. The airborne flag feeds the opponent's hit rules and
                        // the spacing step.
                        if (animator.frameIndex < 8) {
                            airborne = true;
                        }
                        if (frameEnded) {
                        } else {
                            setState(19);
                        }
                        break;

                    case 8:
                        moveDirection = 2;
                        if (animator.frameIndex <= 6) {
                            airborne = true;
                        }
                        if (frameEnded) {
                        } else {
                            setState(19);
                        }
                        break;

                    case 9:
                        // Reaction 9 pushes the fighter backward until frame 8, where the impact
                        // effect appears. At health 0 it is pinned to frame 9 by rewriting
                        // frameTimer to 40 on every tick.
                        if (animator.frameIndex < 8) {
                            moveDirection = 1;
                        }
                        if (animator.frameIndex == 8) {
                            match.showEffect(0, 1, animator.screenX + 4, animator.screenY + 5);
                        }
                        // knocked out: stay on the last frame
                        if (health == 0 && animator.frameIndex >= 9) {
                            animator.frameIndex = 9;
                            animator.frameTimer = 40;
                        }
                        if (frameEnded) {
                        } else {
                            setState(0);
                        }
                        break;

                    case 11:
                        if (animator.frameIndex < 7) {
                            moveDirection = 1;
                        }

                        if (animator.frameIndex == 7) {
                            match.showEffect(0, 1, animator.screenX + 4, animator.screenY + 5);
                        }

                        // knocked out: stay on the last frame
                        if (health == 0 && animator.frameIndex >= 9) {
                            animator.frameIndex = 9;
                            animator.frameTimer = 40;
                            // Forcing frameEnded true keeps the held knockout frame from counting
                            // as the end, so the fighter does not rise through 17.
                            frameEnded = true;
                        }
                        if (frameEnded) {
                        } else {
                            setState(17);
                        }

                        canTurn = false;
                        break;

                    case 12:
                        // The effect fires on the tick when frame 3's timer reaches 1, and its x
                        // offset depends on mirrorX.
                        if (animator.frameIndex == 3 && animator.frameTimer == 1) {
                            if (!animator.mirrorX) {
                                match.showEffect(0, 1, animator.screenX + 14, animator.screenY + 38);
                            } else {
                                match.showEffect(0, 1, animator.screenX - 5, animator.screenY + 38);
                            }
                        }

                        // knocked out: stay on the last frame
                        if (health == 0 && animator.frameIndex >= 4) {
                            animator.frameIndex = 4;
                            animator.frameTimer = 40;
                            frameEnded = true;
                        }

                        if (frameEnded) {
                        } else {
                            setState(0);
                        }
                        break;

                    case 13:
                        moveDirection = 1;
                        if (animator.frameIndex == 1) {
                            if (!animator.mirrorX) {
                                match.showEffect(0, 2, animator.screenX + 3, animator.screenY + 40);
                            } else {
                                match.showEffect(0, 0, animator.screenX + 6, animator.screenY + 40);
                            }
                        }

                        if (frameEnded) {
                        } else {
                            setState(0);
                        }
                        break;

                    case 14:
                        moveDirection = 1;
                        if (animator.frameIndex == 4) {
                            if (!animator.mirrorX) {
                                match.showEffect(0, 1, animator.screenX + 1, animator.screenY + 34);
                            } else {
                                match.showEffect(0, 1, animator.screenX + 7, animator.screenY + 34);
                            }
                        }

                        if (frameEnded) {
                        } else {
                            setState(0);
                        }
                        break;

                    case 16:
                        // State 16 leads into the duck 18; state 17 leads back to idle.
                        if (frameEnded) {
                        } else {
                            setState(18);
                        }
                        break;

                    case 17:
                        if (frameEnded) {
                        } else {
                            setState(0);
                        }
                        break;

                    case 22:
                        // dizzy: the fighter turns back and forth
                        if (animator.frameIndex == 1) {
                            // On frame 1 the facing flips every 8 ticks: tick & 15 from 0 to 7
                            // gives mirrorX false, from 8 to 15 true. Example: tick 37 gives 5,
                            // not mirrored; tick 45 gives 13, mirrored.
                            if ((tick & 15) <= 7) {
                                animator.mirrorX = false;
                            } else {
                                animator.mirrorX = true;
                            }
                        }
                        // The match's stars sprite is placed 10 pixels above the dizzy fighter on
                        // every tick.
                        match.dizzyStarsSprite.x = animator.screenX;
                        match.dizzyStarsSprite.y = animator.screenY - 10;
                        match.dizzyStarsSprite.screenX = animator.screenX;
                        match.dizzyStarsSprite.screenY = animator.screenY - 10;

                        if (!frameEnded) {
                            setState(0);
                            match.dizzyActive = false;
                        }
                        break;

                    case 25:
                        // Jump attacks pass their first and last active frames, their reach, the
                        // standing reaction 13 and the effect offsets. resolveHit replaces the
                        // reaction with 15 or 9 when the target is airborne.
                        resolveHit(7, 9, 40, 13, 4, -12);
                        if (animator.frameIndex < 10) {
                            airborne = true;
                        }

                        if (frameEnded) {
                        } else {
                            setState(19);
                        }
                        break;

                    case 26:
                        resolveHit(7, 9, 33, 13, 0, -12);
                        if (animator.frameIndex < 10) {
                            airborne = true;
                        }

                        if (frameEnded) {
                        } else {
                            setState(19);
                        }
                        break;

                    case 29:
                        moveDirection = 2;
                        resolveHit(4, 8, 40, 13, 4, -12);
                        if (animator.frameIndex < 8) {
                            airborne = true;
                        }
                        if (frameEnded) {
                        } else {
                            setState(19);
                        }
                        break;

                    case 30:
                        moveDirection = 2;
                        resolveHit(4, 8, 33, 13, 0, -12);
                        if (animator.frameIndex < 8) {
                            airborne = true;
                        }

                        if (frameEnded) {
                        } else {
                            setState(19);
                        }
                        break;

                    case 31:
                        // Each ground attack calls applyLunge first, which moves type 5 only, and
                        // then resolveHit guarded by the target's stance. High attacks 31 and 33
                        // miss a crouching target, 32, 34 and 36 miss an airborne one, and 35, 37
                        // and 38 miss both.
                        applyLunge(0, 0, 1);
                        if (!opponent.crouching) {
                            resolveHit(3, 5, 38, 13, -3, -10);
                        }
                        if (!frameEnded) {
                            setState(0);
                        }
                        break;

                    case 32:
                        applyLunge(-7, 0, 1);
                        if (!opponent.airborne) {
                            resolveHit(3, 5, 39, 14, 3, -5);
                        }
                        if (!frameEnded) {
                            setState(0);
                        }
                        break;

                    case 33:
                        applyLunge(-7, 0, 1);
                        if (!opponent.crouching) {
                            // K3 has the single active frame 3, which becomes 3 to 4 when rushing.
                            resolveHit(3, 3, 32, 11, -3, -10);
                        }
                        if (!frameEnded) {
                            setState(0);
                        }
                        break;

                    case 34:
                        if (!opponent.airborne) {
                            // The close attacks 34 and 38, chosen under 22 pixels, have the
                            // shortest reach: 26 and 23.
                            resolveHit(2, 2, 26, 14, -2, -7);
                        }
                        if (!frameEnded) {
                            setState(0);
                        }
                        break;

                    case 35:
                        applyLunge(0, 0, 0);
                        if (!(opponent.crouching || opponent.airborne)) {
                            resolveHit(4, 4, 36, 11, -2, -7);
                        }
                        if (!frameEnded) {
                            setState(0);
                        }
                        break;

                    case 36:
                        applyLunge(3, 0, 0);
                        if (!opponent.airborne) {
                            resolveHit(3, 3, 30, 11, 0, -8);
                        }
                        if (!frameEnded) {
                            setState(0);
                        }
                        break;

                    case 37:
                        applyLunge(0, 1, 0);
                        if (!(opponent.crouching || opponent.airborne)) {
                            resolveHit(1, 3, 32, 13, 0, -3);
                        }
                        if (!frameEnded) {
                            setState(0);
                        }
                        break;

                    case 38:
                        if (!(opponent.crouching || opponent.airborne)) {
                            resolveHit(2, 2, 23, 11, -3, -11);
                        }
                        if (!frameEnded) {
                            setState(0);
                        }
                        break;

                    case 39:
                        // The duck attacks keep crouching set, so the opponent's attacks 31, 33,
                        // 35, 37 and 38 skip their hit check. All three rise through 17 when done.
                        crouching = true;
                        if (!opponent.airborne) {
                            resolveHit(3, 3, 37, 12, -2, 32);
                        }
                        if (frameEnded) {
                        } else {
                            setState(17);
                        }
                        break;

                    case 40:
                        applyLunge(-11, 0, 2);
                        crouching = true;
                        if (!opponent.airborne) {
                            resolveHit(2, 3, 42, 13, -4, 32);
                        }
                        if (frameEnded) {
                        } else {
                            setState(17);
                        }
                        break;

                    case 41:
                        applyLunge(-11, 5, 2);
                        crouching = true;
                        if (!(opponent.airborne)) {
                            resolveHit(3, 4, 32, 14, 2, 7);
                        }
                        if (frameEnded) {
                        } else {
                            setState(17);
                        }
                        break;

                    case 42:
                        // move forward on every other tick from frame 3
                        if ((animator.frameIndex >= 3) && ((tick & 1) == 0)) {
                            moveDirection = 2;
                        }

                        resolveHit(3, 5, 36, 11, 4, -12);

                        if (animator.frameIndex >= 3 && animator.frameIndex <= 9) {
                            airborne = true;
                        }

                        if (frameEnded) {
                        } else {
                            setState(0);
                        }
                        break;

                    case 43:
                        if (animator.frameIndex >= 1) {
                            moveDirection = 2;
                        }

                        if (!opponent.airborne) {
                            // resolveHit itself sets the 60 damage for states 42 to 52; these
                            // calls only give the active frames, the reach, the reaction and the
                            // effect offsets.
                            resolveHit(4, 7, 40, 11, 4, -12);
                        }
                        if (!frameEnded) {
                            setState(0);
                        }
                        break;

                    case 44:
                        moveDirection = 2;
                        resolveHit(2, 7, 45, 11, 4, -12);
                        if (animator.frameIndex <= 7) {
                            airborne = true;
                        }

                        if (!frameEnded) {
                            setState(0);
                        }
                        break;

                    case 45:
                        moveDirection = 2;
                        if (!opponent.airborne) {
                            resolveHit(1, 7, 30, 11, 4, 21);
                        }
                        if (!frameEnded) {
                            setState(0);
                        }
                        break;

                    case 46:
                        moveDirection = 2;
                        // Special 46 stays active from frame 2 to 24. It can land again if the
                        // target's reaction ends and its canTurn returns while the move is still
                        // running.
                        resolveHit(2, 24, 36, 11, 5, -12);
                        if (!frameEnded) {
                            setState(0);
                        }
                        break;

                    case 47:
                        moveDirection = 2;
                        if (!opponent.airborne) {
                            resolveHit(2, 7, 34, 11, 0, 22);
                        }
                        if (!frameEnded) {
                            setState(0);
                        }
                        break;

                    case 48:
                        // move forward on every other tick from frame 2
                        if ((animator.frameIndex >= 2) && ((tick & 1) == 0)) {
                            moveDirection = 2;
                        }
                        resolveHit(2, 5, 36, 11, 4, -12);
                        if (animator.frameIndex >= 3 && animator.frameIndex <= 7) {
                            airborne = true;
                        }
                        if (!frameEnded) {
                            setState(0);
                        }
                        break;

                    case 49:
                        // Special 49 counts as airborne on frames 2 to 11, moves forward on every
                        // tick, and can hit on frames 3 to 11.
                        if (animator.frameIndex > 1 && animator.frameIndex < 12) {
                            airborne = true;
                        }
                        moveDirection = 2;
                        resolveHit(3, 11, 32, 11, 5, -12);
                        if (!frameEnded) {
                            setState(0);
                        }
                        break;

                    case 50:
                        // Special 50 is airborne before frame 18 and strikes only on frame 18,
                        // against a grounded target. The window 0..50 and reach 2232 always
                        // include that frame, and resolveHit treats state 50 as a hit whatever the
                        // facing. It ends through 17.
                        if (animator.frameIndex < 18) {
                            airborne = true;
                        }
                        // hits on frame 18 regardless of distance
                        if (animator.frameIndex == 18 && !opponent.airborne) {
                            resolveHit(0, 50, 2232, 12, 0, 22);
                        }
                        if (!frameEnded) {
                            setState(17);
                        }
                        break;

                    case 52:
                        // move forward on every other tick from frame 1
                        if (animator.frameIndex >= 1 && ((tick & 1) == 0)) {
                            moveDirection = 2;
                        }
                        // Special 52 moves forward on even ticks from frame 1 and checks no
                        // stance, so it can hit airborne and crouching targets.
                        resolveHit(3, 5, 39, 11, 4, -12);
                        if (!frameEnded) {
                            setState(0);
                        }
                        break;

                    case 54:
                        // vanish: hide the sprite layers one after another
                        if (animator.frameIndex == 0 && animator.frameTimer == 1) {
                            match.showEffect(2, 0, animator.screenX + 2, animator.screenY);
                        }
                        if (animator.frameIndex == 1 && animator.frameTimer == 1) {
                            match.showEffect(2, 1, animator.screenX + 2, animator.screenY + 18);
                        }
                        if (animator.frameIndex == 2) {
                            animator.setLayerVisible(2, false);
                        }
                        if (animator.frameIndex == 3 && animator.frameTimer == 1) {
                            if (animator.isLayerVisible(0)) {
                                animator.frameTimer += 3;
                                match.showEffect(2, 2, animator.screenX + 6, animator.screenY + 28);
                            }
                            animator.setLayerVisible(0, false);
                        }
                        match.placeSprites(1, animator.screenX + 2, animator.screenY + 18);
                        if (animator.isLayerVisible(0)) {
                            match.placeSprites(0, animator.screenX + 2, animator.screenY);
                        } else {
                            match.placeSprites(2, animator.screenX + 6, animator.screenY + 28);
                        }
                        if (!frameEnded) {
                            // At the end layer 10 is hidden too, visible is cleared and the
                            // fighter idles unseen, with hiddenTicks counting from the start of
                            // state 54.
                            animator.setLayerVisible(10, false);
                            visible = false;
                            setState(0);
                        }
                        break;

                    case 55:
                        // reappear: show the sprite layers again
                        visible = true;
                        // Reappearing frees the opponent that the vanish had set recovering.
                        opponent.recovering = false;
                        if (animator.frameIndex == 0 && animator.frameTimer == 1) {
                            match.showEffect(2, 2, animator.screenX + 6, animator.screenY + 28);
                        }
                        // The layers come back in order: 10 on frame 2, 0 on frame 4, and 2 when
                        // the animation ends. These are the three layers makeVisible also shows.
                        if (animator.frameIndex == 2) {
                            animator.setLayerVisible(10, true);
                        }
                        if (animator.frameIndex == 1 && animator.frameTimer == 1) {
                            match.showEffect(2, 1, animator.screenX + 2, animator.screenY + 17);
                        }
                        if (animator.frameIndex == 4) {
                            animator.setLayerVisible(0, true);
                        }
                        if (animator.frameIndex == 3) {
                            match.showEffect(2, 0, animator.screenX + 2, animator.screenY);
                        }
                        match.placeSprites(1, animator.screenX + 2, animator.screenY + 17);
                        if (animator.frameIndex < 3) {
                            match.placeSprites(2, animator.screenX + 6, animator.screenY + 28);
                        } else {
                            match.placeSprites(0, animator.screenX + 2, animator.screenY);
                        }
                        if (!frameEnded) {
                            animator.setLayerVisible(2, true);
                            setState(0);
                        }
                        break;

                    default:
                        // Any other state returns to idle when its animation ends.
                        if (frameEnded) {
                        } else {
                            setState(0);
                        }
                        break;
                }
            }

            // move the fighter if moving
            if (moveDirection > 0) {
                // backward
                if (moveDirection == 1) {
                    // moveDirection 1 is backward, so facing right (mirrorX false) means moving
                    // left; forward is the reverse. Only the flags are set here; this method does
                    // not move the sprite for walking.
                    if (!animator.mirrorX) {
                        movingLeft = true;
                    } else {
                        movingRight = true;
                    }
                    // forward
                } else {
                    if (animator.mirrorX) {
                        movingLeft = true;
                    } else {
                        movingRight = true;
                    }
                }
            }
        } else {
            // Recovering means no input and no AI. Dizzy still turns and places the stars, and it
            // ends by writing idle directly instead of calling setState, which refuses changes
            // while recovering with health 0 or below.
            if (state == 22) {
                // dizzy: the fighter turns back and forth
                if (animator.frameIndex == 1) {
                    if ((tick & 15) <= 7) {
                        animator.mirrorX = false;
                    } else {
                        animator.mirrorX = true;
                    }
                }
                match.dizzyStarsSprite.x = animator.screenX;
                match.dizzyStarsSprite.y = animator.screenY - 10;
                match.dizzyStarsSprite.screenX = animator.screenX;
                match.dizzyStarsSprite.screenY = animator.screenY - 10;

                if (!frameEnded) {
                    canTurn = true;
                    state = 0;
                    animator.changeSequence("Idle", true, animator.mirrorX, false, true, false);

                    match.dizzyActive = false;
                }
            } else if ((state == 9 || state == 11) && health == 0) {
                // knocked out: stay on the last frame
                if (animator.frameIndex >= 9) {
                    // The knockout reactions 9 and 11 are pinned to frame 9, and 12 to frame 4,
                    // with frameTimer rewritten to 40 on every tick, so the pose lasts while
                    // recovering stays set.
                    animator.frameIndex = 9;
                    animator.frameTimer = 40;
                }
                if (state == 11) {
                    if (animator.frameIndex == 7 && animator.frameTimer == 1) {
                        match.showEffect(0, 1, animator.screenX + 4, animator.screenY + 5);
                    }
                }
                else {
                    if (animator.frameIndex == 8 && animator.frameTimer == 0) {
                        match.showEffect(0, 1, animator.screenX + 4, animator.screenY + 5);
                    }
                }
            } else if (state == 12 && health == 0) {
                if (animator.frameIndex == 3 && animator.frameTimer == 1) {
                    if (!animator.mirrorX) {
                        match.showEffect(0, 1, animator.screenX + 14, animator.screenY + 38);
                    } else {
                        match.showEffect(0, 1, animator.screenX - 5, animator.screenY + 38);
                    }
                }

                // knocked out: stay on the last frame
                if (animator.frameIndex >= 4) {
                    animator.frameIndex = 4;
                    animator.frameTimer = 40;
                }
            } else {
                // Other recovering states go back to idle when they end. A vertical or forward
                // jump shows the JUpB landing sequence instead, and state becomes 4 for both.
                if (!frameEnded) {
                    canTurn = true;

                    // finish a jump before idling
                    if (state == 3 || state == 7) {
                        state = 4;
                        animator.changeSequence("JUpB", true, animator.mirrorX, false, true, false);
                    } else {
                        animator.changeSequence("Idle", true, animator.mirrorX, false, true, false);
                    }
                }
            }
        }

        // keep fighters at the same height from being squeezed against a screen edge
        if (airborne == opponent.airborne) {
            // Runs only when both fighters share the airborne flag. Example with screenWidth 256:
            // innerLimit 213 and outerLimit 221. If this fighter is at 225, left of an opponent at
            // 230 that can turn, the opponent moves to 213 with mirrorX true. At the left edge,
            // this fighter under 10 pushes an opponent under 18 out to 18.
            if (animator.screenX < opponent.animator.screenX) {
                if (opponent.animator.screenX < 18 && animator.screenX < 10) {
                    opponent.animator.screenX = 18;
                    opponent.animator.x = 18;
                }
                int innerLimit = screenWidth - 18 - 25;
                int outerLimit = screenWidth - 10 - 25;
                if (opponent.animator.screenX > innerLimit && opponent.canTurn && animator.screenX > outerLimit) {
                    opponent.animator.screenX = innerLimit;
                    opponent.animator.x = innerLimit;
                    opponent.animator.mirrorX = true;
                }
            } else {
                // Same limits with the roles swapped: here this fighter is moved, and its mirrorX
                // is set false.
                if (opponent.animator.screenX < 10 && animator.screenX < 18) {
                    animator.screenX = 18;
                    animator.x = 18;
                }
                int innerLimit = screenWidth - 18 - 25;
                int outerLimit = screenWidth - 10 - 25;
                if (opponent.animator.screenX > outerLimit && canTurn && animator.screenX > innerLimit) {
                    animator.screenX = innerLimit;
                    animator.x = innerLimit;
                    animator.mirrorX = false;
                }
            }
        }

        // keep the fighters 26 pixels apart when the airborne flag changes
        if (airborne != wasAirborne) {
            // When this fighter takes off or lands, an overlap under 26 pixels is resolved by
            // pushing this fighter away by the missing amount, or, with no room, by jumping 26
            // pixels the other way. Example: this at 5 and the opponent at 25 leave a gap of 20,
            // so the push of 6 ends at -1, which is allowed since -1 > -14. From -10 the push
            // would reach -16, so the fighter moves +26 to 16 instead.
            int distX;
            if ((distX = animator.screenX - opponent.animator.screenX) < 0) {
                distX = -distX;
            }
            if (distX < 26) {

                distX = 26 - distX;

                if (animator.screenX < opponent.animator.screenX) {
                    // move left if there is room, otherwise jump to the other side
                    if ((animator.screenX - distX) > (-14)) {
                        animator.screenX -= distX;
                        animator.x -= distX;
                    } else {
                        animator.screenX += 26;
                        animator.x += 26;
                    }
                } else {
                    // move right if there is room, otherwise jump to the other side
                    if ((animator.screenX + distX) < ((screenWidth - 25) + 13)) {
                        // On the right the limit is (screenWidth - 25) + 13; with screenWidth 256
                        // a push may end at 243 at most.
                        animator.screenX += distX;
                        animator.x += distX;
                    } else {
                        animator.screenX -= 26;
                        animator.x -= 26;
                    }
                }
            }
        }
    }

}
