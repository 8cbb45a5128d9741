import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen extends BaseCanvas {
    private Image backgroundImage;
    private int blinkTimer;
    private Image overlayImage;
    private int flashTick;
    private int barWidth;
    private int barHeight;
    private Image arrowImage;
    public Fighter leftButton;
    public Fighter bottomPanel;
    private boolean effectOne;
    private boolean effectTwo;
    private boolean effectThree;
    private boolean effectFour;
    public int hitPause;
    public int effectTwoTicks;
    public int effectThreeTicks;
    public int effectFourTicks;
    private Sprite effectOneTimer;
    private Sprite effectTwoTimer;
    private Sprite effectThreeTimer;
    private Sprite downButton;
    private boolean effectAActive;
    private boolean effectBActive;
    private boolean effectCActive;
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
    private Sprite burstSpriteA;
    private Sprite burstSpriteB;
    private Sprite burstSpriteC;
    private Sprite centerSpriteA;
    private Sprite centerSpriteB;
    private Sprite centerSpriteC;
    private Sprite dymekSprite1;
    private Sprite dymekSprite2;
    private Sprite dymekSprite3;
    private boolean effectFourteen;
    private boolean effectFifteen;
    private boolean effectLActive;
    private int effectFourteenTicks;
    private int effectFifteenTicks;
    private int effectLTimer;
    private Sprite dymekTailSprite1;
    private Sprite dymekTailSprite2;
    private Sprite dymekTailSprite3;
    private Image avatarImage;
    private Image barBgImage;
    private int countdown;
    private int bonusValue;
    private int popupX;
    private int popupY;
    private int hitTimer;
    private int dialogHeight;
    private boolean bonusReady;
    private boolean bonusActive;
    private byte alertLevel;
    private int barOffsetLeft;
    private int barOffsetRight;
    private Image bottomBarImage;
    private int lastKey;
    private int barColor;

    // Emblem data: a count of filled rectangles (x1, y1, x2, y2), then a count of single pixels (x, y).
    private void drawPixelRuns(Graphics graphics, Emblem emblem, int x, int y) {
        // Resetting the read position makes every call replay the emblem data from its first byte.
        emblem.readPosition = 0;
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

    private void drawLabelBox(Graphics graphics, int x, int y, int textId) {
        String primary = readText(140);
        if (primary == "") {
            return;
        }
        String label = readText(textId);
        if (label == "") {
            return;
        }

        if (textId == 144) {
            label = label + " " + bonusValue;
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

    public final void triggerEffect(int soundId, int position, int x, int y) {
        // Nothing is started while state is 10, and no soundId other than 0 to 4 does anything.
        if (state != 10) {
            if (soundId == 0) {
                // A trio starts only when all three of its flags are clear, so a trio still
                // running cannot be restarted.
                if (effectAActive) {
                    return;
                }
                if (effectBActive) {
                    return;
                }
                if (effectCActive) {
                    return;
                }

                effectAActive = true;
                effectBActive = true;
                effectCActive = true;
                // The three sprites sit 6 px apart and are centred on x.
                dymekSprite1.x = x - 6;
                dymekSprite1.y = y;
                dymekSprite2.x = x;
                dymekSprite2.y = y;
                dymekSprite3.x = x + 6;
                dymekSprite3.y = y;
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
                    Sprite sprite = dymekSprite1;
                    sprite.x--;
                    sprite = dymekSprite3;
                    sprite.x++;
                    sprite = dymekSprite2;
                    sprite.y -= 2;
                    effectATimer = 3;
                    effectBTimer = 0;
                    effectCTimer = 3;
                }
                dymekSprite1.setActive(true);
                dymekSprite2.setActive(true);
                dymekSprite3.setActive(true);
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
                    Sprite sprite = dymekTailSprite1;
                    sprite.x--;
                    sprite = dymekTailSprite3;
                    sprite.x++;
                    sprite = dymekTailSprite2;
                    sprite.y -= 2;
                    effectFourteenTicks = 3;
                    effectFifteenTicks = 0;
                    effectLTimer = 3;
                }
                dymekTailSprite1.setActive(true);
                dymekTailSprite2.setActive(true);
                dymekTailSprite3.setActive(true);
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
                    // positionSprites leaves the sprite coordinates as they were.
                    positionSprites(position, x, y);
                    burstFrames = 0;
                    burstOffsetA = 4;
                    burstOffsetB = 2;
                    burstSpriteA.setActive(true);
                    burstSpriteB.setActive(true);
                    burstSpriteC.setActive(true);
                } else {
                    centerBurstA = true;
                    centerBurstB = true;
                    centerBurstC = true;
                    positionSprites(position, x, y);
                    centerBurstFrames = 0;
                    centerBurstOffsetA = 4;
                    centerBurstOffsetB = 2;
                    centerSpriteA.setActive(true);
                    centerSpriteB.setActive(true);
                    centerSpriteC.setActive(true);
                }
                return;
            }
            if (soundId == 3) {
                // Both star variants share effectOne, so neither can start while the other is
                // showing.
                if (effectOne) {
                    return;
                }

                Sprite sprite = leftButton.sprite;
                // The hit height is taken relative to leftButton's current animation frame,
                // whatever x was passed in.
                y += this.getFrameOffsetY(sprite.y, sprite.animIndex, sprite.frameIndex);
                effectOne = true;
                effectOneTimer.x = x;
                effectOneTimer.y = y;
                effectOneTimer.setAnimation("starHit");
                // Only position 1 adds the three surrounding stars, at (+4, +6), (-5, +6) and (0,
                // -7) from the main star.
                if (position == 1) {
                    effectTwoTimer.setAnimation("starHit");
                    effectThreeTimer.setAnimation("starHit");
                    downButton.setAnimation("starHit");
                    hitPause = 8;
                    effectTwoTimer.x = x + 4;
                    effectTwoTimer.y = y + 6;
                    effectThreeTimer.x = x - 5;
                    effectThreeTimer.y = y + 6;
                    downButton.x = x;
                    downButton.y = y - 7;
                    effectTwo = true;
                    effectTwoTicks = 10;
                    effectTwoTimer.setActive(true);
                    effectThree = true;
                    effectThreeTicks = 3;
                    effectThreeTimer.setActive(true);
                    effectFour = true;
                    effectFourTicks = 6;
                    downButton.setActive(true);
                }
                // hitPause is raised to at least 3 and never lowered here. A value of 0 becomes 3,
                // 5 stays 5, and position 1 leaves 8.
                if (hitPause < 3) {
                    hitPause = 3;
                }
                effectOneTimer.setActive(true);
                return;
            }
            if (soundId == 4) {
                if (effectOne) {
                    return;
                }

                Sprite sprite = leftButton.sprite;
                // This variant puts its stars 6 px left of and 8 px above the positions that
                // soundId 3 would use.
                x -= 6;
                y += this.getFrameOffsetY(sprite.y, sprite.animIndex, sprite.frameIndex) - 8;
                effectOne = true;
                effectOneTimer.x = x;
                effectOneTimer.y = y;
                effectOneTimer.setAnimation("starHit2");
                if (position == 1) {
                    effectTwoTimer.setAnimation("starHit2");
                    effectThreeTimer.setAnimation("starHit2");
                    downButton.setAnimation("starHit2");
                    hitPause = 8;
                    effectTwoTimer.x = x + 4;
                    effectTwoTimer.y = y + 6;
                    effectThreeTimer.x = x - 5;
                    effectThreeTimer.y = y + 6;
                    downButton.x = x;
                    downButton.y = y - 7;
                    effectTwo = true;
                    effectTwoTicks = 10;
                    effectTwoTimer.setActive(true);
                    effectThree = true;
                    effectThreeTicks = 3;
                    effectThreeTimer.setActive(true);
                    effectFour = true;
                    effectFourTicks = 6;
                    downButton.setActive(true);
                }
                if (hitPause < 3) {
                    hitPause = 3;
                }
                effectOneTimer.setActive(true);
                return;
            }
        }
    }

    public final void positionSprites(int position, int x, int y) {
        // Placement is skipped while state is 10, which matches triggerEffect.
        if (state == 10) {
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
            centerSpriteA.x = x + 2;
            centerSpriteA.y = y + 3;
            centerSpriteB.x = x - 4;
            centerSpriteB.y = y - 5;
            centerSpriteC.x = x + 5;
            centerSpriteC.y = y - 9;
            return;
        }
        // Position 2 reuses the burst sprites from position 0 in a different layout, and position
        // 1 uses its own centre set.
        if (position == 2) {
            burstSpriteA.x = x;
            burstSpriteA.y = y - 6;
            burstSpriteB.x = x + 4;
            burstSpriteB.y = y + 4;
            burstSpriteC.x = x - 4;
            burstSpriteC.y = y + 5;
        }
    }

    private void drawBottomBar(Graphics graphics, boolean showStats) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // The bottom bar is 10 px tall and every label in it is drawn on its top line.
        graphics.drawImage(bottomBarImage, 0, screenHeight - 10, 0);

        int displayText = 0;
        int rightText = 0;

        int baseY = screenHeight - 10;

        if (!showStats) {
            String health = Integer.toString(leftButton.score);
            drawText(graphics, health, (screenWidth - measureText(health, 1)) >> 1,
                    baseY, 1, 20);

            if (!bonusReady) {
                displayText = 9;
                rightText = 10;
            } else if (!bonusActive) {
                // (dialogHeight & 0xF) <= 7 is true for 8 of every 16 values, which makes the
                // label blink.
                if ((dialogHeight & 0xF) <= 7) {
                    displayText = 12;
                }
                rightText = 10;
            } else {
                if ((dialogHeight & 0xF) <= 7) {
                    displayText = 14;
                    rightText = 15;
                }
            }

            if (displayText != 0) {
                String text = readText(displayText);
                int width = measureText(text, 1) + 3;

                if ((displayText == 12) || (displayText == 9)) {
                    // A label at least half the screen width minus 16 is swapped for a short
                    // marker. The marker blinks between "II" and a space every 2 blinkTimer ticks.
                    if (width >= (screenWidth >> 1) - 16) {
                        if ((blinkTimer & 3) <= 1) {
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

        if (!bonusReady) {
            displayText = 19;
            if (lastKey == 13) {
                rightText = 10;
            } else {
                rightText = 4;
            }

            // Above alertLevel 10 the right label is hidden for 7 of every 16 flashTick values.
            if (alertLevel > 10) {
                if ((flashTick & 15) < 7) {
                    rightText = 0;
                }
            }
        } else if (!bonusActive) {
            displayText = 20;
            if (lastKey == 13) {
                rightText = 10;
            } else {
                rightText = 4;
            }
        } else {
            // In the blink-off phase both ids stay 0 and the bar shows no labels.
            if ((dialogHeight & 0xF) <= 7) {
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

    private void drawHud(Graphics graphics) {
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
        if (((dialogHeight & 0xF) <= 7) || (alertLevel > 8)) {
            graphics.drawImage(avatarImage, 3, 3, 0);
            graphics.drawImage(avatarImage, avatarX, 3, 0);
        }

        int rowY = 3 + avatarImage.getHeight() + 2;
        int leftBarX = 3 + avatarImage.getWidth() - barBgImage.getWidth();

        // This test is false only when alertLevel is exactly 10 and the blink is in its off phase.
        if (((dialogHeight & 0xF) <= 7) || (alertLevel > 10)
                || (alertLevel < 10)) {
            graphics.drawImage(barBgImage, leftBarX, rowY, 0);
            graphics.drawImage(barBgImage, avatarX, rowY, 0);

            // The fill scales power by 1/256 over the inner width of the background. A 44 px
            // background at power 128 gives (40 * 128) >> 8 = 20 px.
            int hpBarWidth = (barBgImage.getWidth() - 4)
                    * leftButton.power >> 8;
            int leftFlash = 0;
            // At power 256 or more the three stripes switch to the flash colours on 2 of every 4
            // flashTick values.
            if (leftButton.power >= 256) {
                if ((flashTick & 3) <= 1) {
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
            if (bottomPanel.power >= 256 && (flashTick & 3) <= 1) {
                rightFlash = 1;
            }

            hpBarWidth = (barBgImage.getWidth() - 4) * bottomPanel.power >> 8;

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

        if (((dialogHeight & 0xF) <= 7) || (alertLevel > 8)) {
            // Health also scales by 1/256. The right bar is shifted by the unused length so that
            // it lines up with the right end.
            int leftBarWidth = (longBarWidth * leftButton.health) >> 8;
            int modifiedBarWidth = (longBarWidth * bottomPanel.health) >> 8;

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

        if (((dialogHeight & 0xF) <= 7) || (alertLevel > 9)
                || (alertLevel == 8)) {
            // The clip leaves a single barHeight-tall row visible starting at y = 14.
            graphics.setClip(0, 14, screenWidth, barHeight);
            graphics.setColor(barColor);
            graphics.fillRect(5, 14, barWidth, barHeight);
            graphics.fillRect(screenWidth - barWidth - 6, 14,
                    barWidth, barHeight);
            // Shifting the image up by an index times barHeight picks which band of arrowImage
            // shows through the clip. The left index is offset by 9.
            graphics.drawImage(arrowImage, 5, 14
                    - (9 + barOffsetLeft) * barHeight, 0);
            graphics.drawImage(arrowImage, screenWidth - barWidth - 6,
                    14 - barOffsetRight * barHeight, 0);
            drawText(graphics, "X" + leftButton.lives, barWidth + 7,
                    barHeight + 5, 1, 16);

            String text = bottomPanel.lives + "X";
            drawText(graphics, text, screenWidth - barWidth - 8
                    - measureText(text, 1), barHeight + 5, 1, 16);
        }

        if (((dialogHeight & 0xF) <= 7) || (alertLevel > 8)) {
            if (countdown > 0) {
                // From 5 down, the countdown is hidden for 4 of every 8 flashTick values.
                if ((countdown <= 5) && ((flashTick & 7) > 3)) {
                    ;
                } else {
                    String text = Integer.toString(countdown);
                    drawText(graphics, text, (screenWidth - measureText(text, 2)) >> 1,
                            1, 2, 16);
                }
            } else {
                // When either side's health is 0, "0" is shown steadily, shifted 1 px left of
                // centre.
                if ((leftButton.health == 0) || (bottomPanel.health == 0)) {
                    drawText(graphics, "0",
                            ((screenWidth - measureText("0", 2)) >> 1) - 1, 1, 2,
                            16);
                } else if ((flashTick & 15) <= 7) {
                    drawWrappedEntry(graphics, 7, 0, 0, screenWidth, -1, -1);
                    drawWrappedEntry(graphics, 8, 0, 6, screenWidth, -1,
                            -1);
                }
            }
        }

        if (((dialogHeight & 0xF) <= 7) || (alertLevel > 9)
                || (alertLevel == 8)) {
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
            // The popup counts down once per drawHud call, so hitTimer is measured in drawn
            // frames.
            hitTimer--;
            int w = measureText("", 17) + 10;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0xFF, 0x00, 0x59);
            graphics.fillRect(popupX - 5, popupY - 5, w, 15);
            graphics.setColor(0xFF, 0xFF, 0xFF);
            graphics.drawRect(popupX - 5, popupY - 5, w, 15);
            drawWrappedEntry(graphics, 17, popupX, popupY - 3, -1, -1, -1);
        }
    }
}
