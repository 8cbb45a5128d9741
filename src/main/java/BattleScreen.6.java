import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Battle screen: draws the HUD, reacts to fighter events and runs the falling-particle background.
 */
public final class BattleScreen extends BaseCanvas {

    private Image backgroundImage;
    private Image foregroundImage;

    /** Frame counter that drives the blinking. */
    private int flashTick;
    /** Width of each icon box below the top corners. */
    private int barWidth;
    /** Height of each icon box below the top corners. */
    private int barHeight;
    /** Icon strip drawn normally. */
    private Image arrowImage;
    /** Icon strip drawn while a fighter's damage is above 20. */
    private Image barChargedImage;

    public Fighter leftButton;
    public Fighter bottomPanel;
    /** True when the first fighter won the last round. */
    private boolean player1Won;
    /** Display mode; 47 shows the marker count as a number. */
    private int displayMode;
    public int hitPause;
    public Sprite controls;

    // --- HUD images. ---
    /** Image drawn at both top corners of the HUD. */
    private Image avatarImage;
    /** Bar frame drawn below each top-corner image. */
    private Image barBgImage;
    // --- Timers. ---
    /** Current battle timer shown at the centre top. */
    private int countdown;
    /** Number of markers drawn below the timer, or shown as a number in display mode 47. */
    private int bonusValue;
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
    public boolean autoPlay;
    /** True when the fighter that sent event 0 was the first fighter. */
    private boolean changed;
    private int depth;

    /** Sprites drawn while either fighter is in state 6. */
    private Sprite[] bonusSprites;
    private int[] bonusX;
    private int[] bonusY;
    private boolean[] bonusVisible;
    private boolean[] bonusShown;

    /** Sprites drawn while the round is running. */
    private Sprite[] extraButtons;
    private int[] extraX;
    private int[] extraY;
    private boolean[] extraPressed;
    private boolean[] extraHeld;

    /** Frames to wait after a round ends. */
    public int delayTimer;
    /** Set when a round ends. */
    public boolean roundOver;

    /** Particle X positions in 8.8 fixed point. */
    private int[] particleX;
    /** Particle Y positions in 8.8 fixed point. */
    private int[] heights;
    /** Horizontal particle velocity in 8.8 fixed point. */
    private int[] colorTable;
    /** Vertical particle velocity in 8.8 fixed point. */
    private int[] offsetsY;
    /** Frames until the particle's velocity is picked again. */
    private int[] colors;
    /** Set to 2 when the first fighter wins a round or gets combo text 18. */
    public int endState;
    /** Frame index of the left icon strip. */
    private int barOffsetLeft;
    /** Frame index of the right icon strip. */
    private int barOffsetRight;

    /** Fill colour behind the two icon boxes. */
    private int barColor;
    /**
     * Draws the HUD: sprites, bars, timer, win counters and popup notices.
     */
    private void drawHud2(Graphics graphics) {
        // These sprites are drawn only while the round is running.
        if (!roundOver) {
            if (leftButton.state == 6 || bottomPanel.state == 6) {
                for (int i = 0; i < 4; i++) {
                    if (bonusShown[i] || bonusVisible[i])
                        bonusSprites[i].draw(graphics, bonusX[i], bonusY[i]);
                }
            }
            for (int i = 0; i < 4; i++) {
                if (extraHeld[i] || extraPressed[i])
                    extraButtons[i].draw(graphics, extraX[i], extraY[i]);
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
        int leftHealthWidth = (lowerBarWidth * leftButton.health) >> 8;
        if (leftButton.health >= 256 && (flashTick & 3) <= 1)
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
        if (bottomPanel.health >= 256 && (flashTick & 3) <= 1)
            rightPulse = 1;
        int rightHealthWidth = (lowerBarWidth * bottomPanel.health) >> 8;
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
        int leftMeterWidth = (topBarWidth * leftButton.meter) >> 8;
        int rightMeterWidth = (topBarWidth * bottomPanel.meter) >> 8;
        if (leftButton.damage > 0) {
            graphics.setColor(13631488);
            int leftDamageWidth = (topBarWidth * leftButton.damage) >> 8;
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
            leftButton.damage -= 2;
            if (leftButton.damage < 0) leftButton.damage = 0;
        }
        if (bottomPanel.damage > 0) {
            graphics.setColor(13631488);
            int rightDamageWidth = (topBarWidth * bottomPanel.damage) >> 8;
            graphics.fillRect((statusBarStartRight + 2 + (topBarWidth - rightMeterWidth)) - rightDamageWidth, 5, rightDamageWidth + 1, topBarHeight);
            graphics.setColor(16711680);
            graphics.fillRect((statusBarStartRight + 2 + (topBarWidth - rightMeterWidth)) - rightDamageWidth, 5, rightDamageWidth + 1, 1);
            graphics.setColor(10747904);
            graphics.fillRect((statusBarStartRight + 2 + (topBarWidth - rightMeterWidth)) - rightDamageWidth, 5 + topBarHeight - 1, rightDamageWidth + 1, 1);
            bottomPanel.damage -= 2;
            if (bottomPanel.damage < 0) bottomPanel.damage = 0;
        }
        // Any nonzero meter shows at least 1 px, even when scaling rounds it down to 0.
        if (leftButton.meter != 0 && leftMeterWidth == 0)
            leftMeterWidth = 1;
        if (bottomPanel.meter != 0 && rightMeterWidth == 0)
            rightMeterWidth = 1;
        graphics.setColor(16764974);
        int leftLowFlash = 0;
        // A meter below 64 (a quarter) flashes on 3 of every 8 frames. This happens only in
        // gameState 7 while the round runs.
        if (leftButton.meter < 64 && (flashTick & 7) >= 5 && gameState == 7 && !roundOver)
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
        if (bottomPanel.meter < 64 && (flashTick & 7) >= 5 && gameState == 7 && !roundOver)
            rightLowFlash = 1;
        if (rightLowFlash == 1) graphics.setColor(13631488);
        graphics.fillRect(statusBarStartRight + topBarInset + (topBarWidth - rightMeterWidth), 5, rightMeterWidth, topBarHeight - 1);
        graphics.setColor(16776960);
        if (rightLowFlash == 1) graphics.setColor(16711680);
        graphics.fillRect(statusBarStartRight + topBarInset + (topBarWidth - rightMeterWidth), 5, rightMeterWidth, 1);
        graphics.setColor(16753757);
        if (rightLowFlash == 1) graphics.setColor(10747904);
        graphics.fillRect(statusBarStartRight + topBarInset + (topBarWidth - rightMeterWidth), 5 + topBarHeight - 1, rightMeterWidth, 1);
        // The clip shows a single barHeight row of each icon strip. The strip is shifted up by
        // frame index times barHeight. Left frames start 9 rows further in. For example, with
        // barOffsetLeft 0 and barHeight 10, the strip is drawn at y -76, so row 9 lands at y 14.
        graphics.setClip(0, 14, screenWidth, barHeight);
        graphics.setColor(barColor);
        graphics.fillRect(5, 14, barWidth, barHeight);
        graphics.fillRect((screenWidth - barWidth) - 6, 14, barWidth, barHeight);
        // The damage checked here has already been decayed this frame.
        if (leftButton.damage > 20) {
            graphics.drawImage(barChargedImage, 5, 14 - ((barOffsetLeft + 9) * barHeight), 0);
        } else {
            graphics.drawImage(arrowImage, 5, 14 - ((barOffsetLeft + 9) * barHeight), 0);
        }
        if (bottomPanel.damage > 20) {
            graphics.drawImage(barChargedImage, (screenWidth - barWidth) - 6, 14 - (barOffsetRight * barHeight), 0);
        } else {
            graphics.drawImage(arrowImage, (screenWidth - barWidth) - 6, 14 - (barOffsetRight * barHeight), 0);
        }
        // A timer at 0 or below shows "0". From 5 down to 1 it blinks, visible 4 of every 8
        // frames.
        if (countdown <= 0) {
            drawText(graphics, "0", (screenWidth - measureText("0", 2)) >> 1, 1, 2, 16);
        } else if (countdown > 5 || (flashTick & 7) <= 3) {
            String countDownStr = Integer.toString(countdown);
            drawText(graphics, countDownStr, (screenWidth - measureText(countDownStr, 2)) >> 1, 1, 2, 16);
        }
        if (displayMode != 47) {
            drawText(graphics, "X" + leftButton.wins, barWidth + 7, barHeight + 5, 1, 16);
            String winsLeft = new StringBuffer().append(bottomPanel.wins).append("X").toString();
            drawText(graphics, winsLeft, screenWidth - barWidth - 8 - measureText(winsLeft, 1), barHeight + 5, 1, 16);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // Markers are 7 px apart and centred. For example, with 3 markers on a 176 px screen
            // the first starts at x 77.
            int markerX = (screenWidth - bonusValue * 7) >> 1;
            for (int marker = 0; marker < bonusValue; marker++) {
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
            String bonusCountStr = Integer.toString(bonusValue);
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
            drawWrappedEntry(graphics, 17, popupX, popupY - 3, -1, -1, -1);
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
            drawWrappedEntry(graphics, maxRow, (popupX + comboTextWidth) - measureText("", maxRow), popupY - 3, -1, -1, -1);
            int hitsTextX = (popupX + comboTextWidth) - measureText(message, 1);
            if ((flashTick & 3) <= 1)
                drawText(graphics, message, hitsTextX, popupY + statusBarStartLeft + 1, 1, 16);
            drawWrappedEntry(graphics, 2, hitsTextX - (5 + measureText(readText(2), 1)), popupY + statusBarStartLeft + 1, -1, -1, -1);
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
            drawWrappedEntry(graphics, 1, popupX, popupY - 3, -1, -1, -1);
            int sparkleX = (popupX + bonusSprtTxtWidth) - measureText("", 2);
            if ((flashTick & 3) <= 1)
                drawText(graphics, "500", (sparkleX - 5) - measureText("500", 1), popupY + statusBarStartLeft + 1, 1, 16);
            drawWrappedEntry(graphics, 2, sparkleX, popupY + statusBarStartLeft + 1, -1, -1, -1);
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
  public final void handleEvent(int event, Fighter source, int integer, int textId) {
        // While gameState is 10, only event 2 (the hit popup) is handled. Every other event is
        // ignored.
        if (!(gameState != 10 || event == 2))
            return;
        if (event == 0) {
            hitPause = 0;
            autoPlay = true;
            depth = 0;
            controls.setActive(true);
            if (source == leftButton) {
                changed = true;
            } else {
                changed = false;
            }
        } else if (event == 1) {
            // Only the first event 1 of a round counts. Later ones are ignored until roundOver is
            // cleared.
            if (!roundOver) {
                delayTimer = 10;
                roundOver = true;
                player1Won = false;
                leftButton.hit = false;
                bottomPanel.hit = false;
                // Hit flags are cleared and both fighters updated before the meters are compared,
                // so the comparison sees the updated meters.
                leftButton.update();
                bottomPanel.update();
                // A tie in meter goes to the second fighter.
                if (leftButton.meter > bottomPanel.meter) {
                    leftButton.wins++;
                    if (leftButton == leftButton) {
                        player1Won = true;
                    }
                } else {
                    bottomPanel.wins++;
                    if (bottomPanel == leftButton) {
                        player1Won = true;
                    }
                }
                if (player1Won) {
                    endState = 2;
                    // A win with a full meter (256) adds 1000 to the first fighter's score.
                    if (leftButton.meter == 256) {
                        leftButton.score += 1000;
                    }
                }
            }
        } else if (event == 2) {
            // A hit popup replaces any combo popup.
            hitPause = 4;
            hitTimer = 12;
            messageTimer = 0;
            int menuButtonWidth = measureText("", 17) + 10;
            int hitX = source.position.x;
            // This local shadows the field and is copied to it at 371. The popup sits on the side
            // the fighter is facing away from, overlapping the fighter by 12 px.
            int popupX;
            if (!source.position.facingLeft) {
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
            popupY = source.position.y - 25;
        } else if (event == 3) {
            // Only the first fighter gets combo popups.
            if (source != leftButton) return;
            hitPause = 2;
            messageTimer = 25;
            message = Integer.toString(integer);
            hitTimer = 0;
            // -1 ends any running bonus popup.
            bonusTimer = -1;
            if (textId == 18) {
                endState = 2;
            }
            maxRow = textId;
            int combo = measureText("", maxRow) + 10;
            int sx = source.position.x;
            int pos = source.position.facingLeft ? sx + combo - 12 : sx - combo + 12;
            if (pos + combo > screenWidth - 6) pos = screenWidth - 6 - combo;
            if (pos < 6) pos = 6;
            popupX = pos;
            popupY = source.position.y - 25;
            // Combo popups are also kept out of the lower half of the screen. Events 2 and 4 are
            // not.
            if (popupY > screenHeight >> 1) popupY = screenHeight >> 1;
        } else if (event == 4) {
            // A bonus event from the second fighter only cancels a running bonus popup.
            if (source != leftButton) {
                bonusTimer = -1;
                return;
            }
            hitPause = 4;
            bonusTimer = 30;
            int bonusBtnWidth = measureText("", 1);
            int bsx = source.position.x;
            int bpos;
            if (source.position.facingLeft) {
                bpos = bsx + bonusBtnWidth - 12;
            } else {
                bpos = bsx - bonusBtnWidth + 12;
            }
            if (bpos + bonusBtnWidth > screenWidth - 6) bpos = screenWidth - 6 - bonusBtnWidth;
            if (bpos < 6) bpos = 6;
            popupX = bpos;
            popupY = source.position.y - 25;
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
        colorTable = new int[72];
        offsetsY = new int[72];
        colors = new int[72];
        for (int i = 0; i < 72; i++) {
            resetParticle(i);
            // Initial heights are pushed down by random(100) whole pixels so the particles do not
            // all start at their spawn points.
            heights[i] += random(100) << 8;
        }
    }
    /** Moves all particles and recycles ones that fall too low. */
    private void updateParticles() {
        for (int i = 0; i < 72; i++) {
            // Subtracting the velocity moves particles to the left. A velocity of random(400) is
            // under about 1.6 px per frame.
            particleX[i] -= colorTable[i];
            heights[i] += offsetsY[i];
            colors[i]--;
            if (colors[i] <= 0) {
                colorTable[i] = random(400);
                // Vertical speed is at least 30/256 px per frame, so particles always move down.
                offsetsY[i] = 30 + random(400);
                // New velocities last 5 + random(30) frames. resetParticle gives a shorter first
                // spell.
                colors[i] = 5 + random(30);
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
        colorTable[particle] = random(400);
        offsetsY[particle] = 30 + random(400);
        colors[particle] = 5 + random(10);
    }
    /** Draws the particles in groups of four shapes; above row 150 three of them are drawn larger. */
    private void drawParticles(Graphics graphics, int offsetX, int offsetY) {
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

}
