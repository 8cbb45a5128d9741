import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen extends BaseCanvas {
	private Image backImage;
	private Image backgroundImage;
	private String[] labels;
	private int colorScheme;
	private int continueIndex;
	private boolean showExtraOption;
	private Image overlayImage;
	private int flashCounter;
	private int centerX;
	public boolean enabled;
	private boolean musicOn;
	private Sprite buttonRight;
	private int faceWidth;
	private int faceHeight;
	private Image facesImage;
	private Image panelImage;
	public Fighter playerActor;
	public Fighter opponentActor;
	private boolean player1Won;
	private boolean textComplete;
	private int stageIndex;
	private boolean effectAActive;
	private boolean effectBActive;
	private boolean effectCActive;
	private boolean effectFour;
	private Sprite effectOneSprite;
	private Sprite effectTwoTimer;
	private Sprite effectThreeTimer;
	private Sprite downButton;
	private boolean effectOne;
	private boolean effectTwo;
	private boolean leftBlocked;
	private boolean rightBlocked;
	private boolean upBlocked;
	private boolean downBlocked;
	private boolean wasLeftBlocked;
	private boolean wasRightBlocked;
	private boolean wasUpBlocked;
	private int effectATimer;
	private int effectBTimer;
	private int effectCTimer;
	private int burstFrames;
	private int burstOffsetA;
	private int burstOffsetB;
	private int centerBurstFrames;
	private int centerBurstOffsetA;
	private int centerBurstOffsetB;
	private Sprite centerSpriteA;
	private Sprite centerSpriteB;
	private Sprite centerSpriteC;
	private Sprite dymekSprite1;
	private Sprite dymekSprite2;
	private Sprite dymekSprite3;
	private Sprite burstSpriteA;
	private Sprite burstSpriteB;
	private Sprite burstSpriteC;
	private boolean isSpawning;
	private boolean isExploding;
	private boolean isVisible;
	private int waitTimer;
	private int jumpTimer;
	private int fallTimer;
	private Sprite dymekTailSprite1;
	private Sprite backItem;
	private Sprite dymekTailSprite3;
	public Sprite controls;
	private Emblem fireEmblem;
	private Emblem bodyEntry;
	private Emblem bonusEmblem;
	private Emblem helpEntry;
	private Emblem errorEntry;
	private Emblem bonusBadge;
	private Emblem pulseBadge;
	private int dropCount;
	private boolean bonusReady;
	private int penalty;
	private int score;
	private int bonusPoints;
	private int totalScore;
	private int resultTimer;
	private int cardCount;
	public boolean isTwoPlayer;
	private boolean changed;
	private int depth;
	private Sprite[] trailSprites;
	private int[] trailX;
	private int[] trailY;
	private boolean[] trailActive;
	private boolean[] trailVisible;
	private Sprite[] sparkSprites;
	private int[] sparkX;
	private int[] sparkY;
	private boolean[] sparkActive;
	private boolean[] sparkVisible;
	public int delayTimer;
	public boolean roundOver;
	public int countdownTimer;
	private boolean finished;
	private boolean bonusActive;
	public int endState;
	private byte alertLevel;
	private int[] durationTable;
	private int counter;
	private int subCursor;
	private int barOffsetLeft;
	private int barOffsetRight;
	private int cardOffset;
	private int roundProgress;
	private int moveCount;
	private int mapWidth;
	private int lastRound;
	private int[] roundScores;
	private int dialogMode;
	private Image bottomBarImage;
	private int messageType;
	private int animTick;
	private int categoryIndex;
	private int hoverIndex;
	private int nameSlot;
	private StringBuffer nameBuffer;
	private int[] roundFaces;
	private int levelNameIndex;
	private int backgroundColor;
	private int accentColor;
	private int borderColor;
	private int highlightColor;
	private int cursorX;
	private int backColor;
	private int fontSizeSmall;
	private int fontSizeLarge;
	private int borderColor2;
	private int barColor;
	private int disabledColor;
	private int fillColor2;
	private int focusX;
	private int focusY;
	private boolean dialogShown;

	/**
	 * Draws the current screen, chosen by state. Some branches also handle input: once their
	 * message box is done, a fire or soft key press changes dialogMode or calls setScreen. After
	 * the state branch, a white full-screen flash is drawn while endState is positive, followed by
	 * the finished band.
	 */
	public final void paintScreen(Graphics graphics) {
		if (state == 28) {
			drawBackdrop(graphics, 20, -1, 2);
			if (!showMessage(graphics, 33, 7, (height >> 2) + 4, width - 14,
					(height * 7) >> 7) && (firePressed || softPressed)) {
				clearKeys();
				// Rank 9 is the last of the ten rows listed on the table screen, so any score
				// above it earns a place. nameSlot tells name entry which table (1 here) it is
				// filling.
				if (getHighScore(9, 1) < totalScore) {
					nameSlot = 1;
					setScreen(26);
				} else {
					setScreen(13);
				}
			}

			int textY = height >> 1;
			String scoreText = Integer.toString(totalScore);
			drawText(graphics, scoreText,
					(width - measureText(scoreText, 1)) >> 1, textY + 15, 1, 20);
		} else if (state == 11) {
			// Each colour scheme owns four labels starting at base. They are the name at base, the
			// title at base + 1, and the left and right bar labels at base + 2 and base + 3.
			// Scheme 1 uses labels 4 to 7.
			int base = colorScheme << 2;
			drawBackdrop(graphics, -1, -1, 0);
			graphics.setClip(0, 0, width, height);
			graphics.drawImage(bottomBarImage, 0, height - 10, 0);
			int barY = height - 10;
			int font = 2;
			String leftLabel = labels[base + 2];
			if (measureText(leftLabel, 2) + 3 > width >> 1) {
				font = 1;
			}

			drawText(graphics, leftLabel, 3, barY, font, 0);
			// A continueIndex of -1 leaves the right bar label off.
			if (continueIndex != -1) {
				String rightLabel = labels[base + 3];
				// The font carries over from the left label, so once either label needs the small
				// font, the right label uses it too.
				if (measureText(rightLabel, 2) + 3 > width >> 1) {
					font = 1;
				}

				drawText(graphics, rightLabel, width - 3 - measureText(rightLabel, font),
						barY, font, 0);
			}

			graphics.setClip(0, 0, width, height);
			drawBar(graphics, 10, 13, cursorX, backColor);
			drawBar(graphics, 8, 1, cursorX, backColor);
			drawBar(graphics, 24, 1, cursorX, backColor);
			int flagTop = (height * 26) / 128;
			if (height < 200) {
				flagTop += 10;
			}

			int flagWidth = 44;
			int flagHeight = 24;
			if (width < 160) {
				flagWidth = 33;
				flagHeight = 18;
				flagTop += 5;
			}

			int gap = (height * 8) / 208;
			// The two flags and the gap are centred together. For example, width 176, 44 px flags
			// and gap 8 give flagX 40.
			int flagX = (width - flagWidth * 2 - gap) >> 1;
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
			graphics.setClip(0, 0, width, height);
			graphics.setColor(16777215);
			if ((flashCounter & 7) < 4) {
				// The box steps by flag size plus gap: column colorScheme % 3, row colorScheme /
				// 3. It shows for 4 of every 8 frames.
				int boxX = firstX + (flagWidth + gap) * (colorScheme % 3);
				int boxY = flagY + (flagHeight + gap) * (colorScheme / 3);
				graphics.drawRect(boxX - 2, boxY - 2,
						flagWidth + 3, flagHeight + 3);
				graphics.drawRect(boxX - 1, boxY - 1, flagWidth + 1,
						flagHeight + 1);
			}

			int leftSpan;
			if (width < 160) {
				leftSpan = 100;
			} else {
				leftSpan = 130;
			}
			int leftArrowX = (width - leftSpan) >> 1;
			int arrowY = (height * 82) / 128;
			if (height < 200) {
				arrowY += 15;
			}

			// Each arrow is an 8x7 window into panelImage at image row 13. The left arrow takes
			// image columns 0..7; the right one is shifted so columns 8..15 show.
			graphics.setClip(leftArrowX, arrowY, 8, 7);
			graphics.drawImage(panelImage, leftArrowX, arrowY - 13, 0);
			int rightSpan;
			if (width < 160) {
				rightSpan = 100;
			} else {
				rightSpan = 130;
			}
			int rightArrowX = ((width + rightSpan) >> 1) - 8;
			graphics.setClip(rightArrowX, arrowY, 8, 7);
			graphics.drawImage(panelImage, rightArrowX - 8,
					arrowY - 13, 0);
			int titleFont = 2;
			String title = labels[base + 1];
			if (measureText(title, 2) > width - 6) {
				titleFont = 1;
			}

			drawText(graphics, title, (width - measureText(title, titleFont)) >> 1, 11,
					titleFont, 20);
			String name = labels[base];
			drawText(graphics, name, (width - measureText(name, 1)) >> 1,
					arrowY - 1, 1, 0);
		} else if (state == 29) {
			graphics.setColor(highlightColor);
			graphics.fillRect(0, 0, width, height);
			int logoX = (width - buttonRight.frameWidth) >> 1;
			int logoY = ((height - buttonRight.frameHeight) >> 1) - 5;
			buttonRight.drawAt(graphics, logoX, logoY);
		} else if (state == 23) {
			int top = (height - 78 - 10) >> 1;
			graphics.setColor(backgroundColor);
			graphics.fillRect(0, 0, width, height);
			drawGradient(graphics, top + 71, height - top - 71
					- 10 - 10, 681921, backgroundColor);
			if (centerX != 0) {
				int originX = width >> 1;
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
				graphics.setClip(0, 0, width, originY);
				// rotating fan of rays behind the logo
				int reach = -(sqrt(width * width + height * height) + 2);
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

			int logoX = (width - panelImage.getWidth()) >> 1;
			// The logo is drawn in two clipped slices. Image rows from 39 down go at the top,
			// shifted 4 px right, and rows 0..38 go below at top + 42.
			graphics.setClip(logoX + 4, top - 1, width, 52);
			graphics.drawImage(panelImage, logoX + 4, top - 39 - 1,
					0);
			graphics.setClip(logoX, top + 42, width, 39);
			graphics.drawImage(panelImage, logoX, top + 42, 0);
			graphics.setClip(0, 0, width, height);
			graphics.drawImage(bottomBarImage, 0, height - 10, 0);
			// The bar fills in eighths: counter 0 shows 1/8 of the width and counter 7 the whole
			// width, so width 176 at counter 3 shows 88 px.
			graphics.setClip(0, 0, (width * (counter + 1)) / 8, height);
			drawGradient(graphics, height - 9, 9, fontSizeSmall, fontSizeLarge);
			if (centerX == 0) {
				int font = 2;
				String prompt = readText(32);
				if (measureText(prompt, 2) > width - 4) {
					font = 1;
				}

				drawText(graphics, prompt, (width - measureText(prompt, font)) >> 1, height - 10,
						font, 0);
			} else if ((flashCounter & 15) <= 7) {
				String prompt = readText(3);
				int font = 2;
				if (measureText(prompt, 2) > width - 4) {
					font = 1;
				}

				drawText(graphics, prompt, (width - measureText(prompt, font)) >> 1, height - 10,
						font, 0);
			}

			animTick = -1;
			drawParagraph(graphics, 41, 0, height - 21, width, -1, -1);
		} else if (state == 22) {
			if (subCursor == 0) {
				drawBackdrop(graphics, 36, 22, 1);
				int lineStep;
				// The line step is 11/128 of the height but never less than 11 px.
				if ((lineStep = (11 * height) / 128) < 11) {
					lineStep = 11;
				}

				int lineY = (height - 22) >> 1;

				for (int item = 0; item < 3; ++item) {
					int style = 8;
					if (item == counter) {
						graphics.setClip(0, 0, width, height);
						drawBar(graphics, lineY + 1, 9, cursorX, backColor);
						style = 20;
					}

					String label = readText(150 + item);
					if ((flashCounter & 7) < 5 || item != counter) {
						drawText(graphics, label, (width - measureText(label, 1)) >> 1, lineY, 1, style);
					}

					lineY += lineStep;
				}
			} else {
				if (counter < 7) {
					drawBackdrop(graphics, 77, 22, 0);
				} else {
					drawBackdrop(graphics, -1, 22, 0);
				}

				graphics.setClip(0, 0, width, height);
				drawBar(graphics, 7, 9, cursorX, backColor);
				drawBar(graphics, 5, 1, cursorX, backColor);
				drawBar(graphics, 17, 1, cursorX, backColor);
				if (counter < 3) {
					drawParagraph(graphics, 150, 0, 6, width, -1, -1);
				} else if (counter < 7) {
					drawParagraph(graphics, 151, 0, 6, width, -1, -1);
				} else {
					drawParagraph(graphics, 152, 0, 6, width, -1, -1);
				}

				// textComplete is cleared every frame and set only when drawParagraph returns
				// false for a page other than 7.
				textComplete = false;
				if (counter == 7) {
					drawParagraph(graphics, 200 + counter, 5, (height - 21) >> 1, width - 10, 6, -1);
				} else if (!drawParagraph(graphics, 200 + counter, 5, 25, width - 10, (9 * height) / 128, -1)) {
					textComplete = true;
				}
			}
		} else if (state == 26) {
			drawBackdrop(graphics, 20, -1, 2);
			graphics.setClip(0, 0, width, height);
			drawBar(graphics, 3, 18, cursorX, backColor);
			drawBar(graphics, 1, 1, cursorX, backColor);
			drawBar(graphics, 22, 1, cursorX, backColor);
			String title = readText(46 + nameSlot);
			int titleFont = 2;
			if (measureText(title, 2) > width - 4) {
				titleFont = 1;
			}

			drawText(graphics, title, (width - measureText(title, titleFont)) >> 1, 3,
					titleFont, 20);
			String heading = readText(49);
			int headingFont = 2;
			if (measureText(heading, 2) > width - 4) {
				headingFont = 1;
			}

			drawText(graphics, heading, (width - measureText(heading, headingFont)) >> 1, 11,
					headingFont, 20);
			String scoreLabel = readText(40);
			int scoreLabelFont = 2;
			if (measureText(scoreLabel, 2) > width - 4) {
				scoreLabelFont = 1;
			}

			drawText(graphics, scoreLabel, (width - measureText(scoreLabel, scoreLabelFont)) >> 1, 28,
					scoreLabelFont, 0);
			String scoreText = Integer.toString(totalScore);
			drawText(graphics, scoreText, (width - measureText(scoreText, 2)) >> 1, 40, 2,
					20);
			int entryY = (height * 5) >> 3;
			if (nameSlot == 0) {
				String level = readText(85) + " " + readText(categoryIndex);
				int levelFont = 2;
				if (measureText(level, 2) > width - 4) {
					levelFont = 1;
				}

				drawText(graphics, level, (width - measureText(level, levelFont)) >> 1,
						56, levelFont, 16);
			} else {
				entryY -= 10;
			}

			String prompt = readText(91);
			int promptFont = 2;
			if (measureText(prompt, 2) > width - 4) {
				promptFont = 1;
			}

			drawText(graphics, prompt, (width - measureText(prompt, promptFont)) >> 1, entryY
					- 3, promptFont, 0);
			int charX = (width - 84) >> 1;
			entryY += 12;

			for (int slot = 0; slot < 6; ++slot) {
				// nameBuffer must hold at least 6 characters. The six cells are 14 px apart, 84 px
				// in all, centred on the screen.
				char letter = nameBuffer.charAt(slot);
				String letterText = "" + letter;
				if (slot == counter) {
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
						graphics.setClip(0, 0, width, height);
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
		} else if (state == 18) {
			drawBackdrop(graphics, 77, 93, 3);
			graphics.setClip(0, 0, width, height);
			drawBar(graphics, 3, 18, cursorX, backColor);
			drawBar(graphics, 1, 1, cursorX, backColor);
			drawBar(graphics, 22, 1, cursorX, backColor);
			String title = readText(46 + counter);
			int titleFont = 2;
			if (measureText(title, 2) > width - 4) {
				titleFont = 1;
			}

			drawText(graphics, title, (width - measureText(title, titleFont)) >> 1, 3,
					titleFont, 20);
			String heading = readText(49);
			int headingFont = 2;
			if (measureText(heading, 2) > width - 4) {
				headingFont = 1;
			}

			drawText(graphics, heading, (width - measureText(heading, headingFont)) >> 1, 11,
					headingFont, 20);
			int rowY = (height >> 2) - 8;
			int rowStep = (height * 9) >> 7;

			for (int rank = 0; rank < 10; ++rank) {
				String points = Integer.toString(getHighScore(rank, counter));
				int style = 8;
				// The highlighted row is hidden for frames 0..3 of every 8, using style -1 as the
				// marker that skips drawing.
				if (hoverIndex == rank && nameSlot == counter) {
					if ((flashCounter & 7) <= 3) {
						style = -1;
					} else {
						style = 12;
					}
				}

				if (style != -1) {
					drawText(graphics, getHighScoreName(rank, counter), 8, rowY, 3,
							style);
					drawText(graphics, points, width - 8
							- measureText(points, 3), rowY, 3, 12);
				}

				rowY += rowStep;
			}
		} else if (state == 17) {
			if (dialogMode < 4) {
				drawBackdrop(graphics, 20, 93, 3);
			} else {
				drawBackdrop(graphics, 20, -1, 3);
			}

			graphics.setClip(0, 0, width, height);
			drawBar(graphics, 5, 11, cursorX, backColor);
			drawBar(graphics, 3, 1, cursorX, backColor);
			drawBar(graphics, 17, 1, cursorX, backColor);
			int bandY = ((height - 12) >> 1) - 4;
			drawBar(graphics, bandY + 2, 8, focusY, focusX);
			drawBar(graphics, bandY, 1, focusY, focusX);
			drawBar(graphics, bandY + 11, 1, focusY, focusX);
			drawParagraph(graphics, 63, 0, bandY, width, -1, -1);
			if (lastRound != mapWidth) {
				drawText(graphics, "{", (width - measureText("{", 1)) >> 1, bandY - 15,
						1, 0);
			}

			if (lastRound > 1) {
				drawText(graphics, "}", (width - measureText("}", 1)) >> 1, bandY + 15,
						1, 0);
			}

			int faceY = ((height - faceWidth - 4) >> 1) - 2;
			int faceX = ((width - faceHeight - 3) >> 2) - 5;
			graphics.setClip(0, 0, width, height);
			graphics.setColor(fillColor2);
			graphics.fillRect(faceX, faceY, faceWidth,
					faceHeight);
			graphics.setColor(borderColor2);
			graphics.drawRect(faceX - 1, faceY - 1,
					faceWidth + 1, faceHeight + 1);
			graphics.setClip(faceX, faceY, faceWidth, faceHeight);
			graphics.drawImage(facesImage, faceX, faceY - (barOffsetLeft
					+ 9) * faceHeight, 0);
			int ladderX = (((width - faceWidth - 4) * 3) >> 2) + 9;
			// The ladder starts where round 0 falls, so the current round (lastRound - 1) lines up
			// with faceY. Earlier rounds rise above it by faceHeight + 7 each. lastRound must be
			// 1..6, because roundScores is also indexed by lastRound - 1.
			int ladderY = faceY + (faceHeight + 7) * (lastRound - 1);

			for (int round = 0; round < 6; ++round) {
				int face = roundFaces[round];
				if (round != lastRound - 1) {
					graphics.setColor(barColor);
				} else {
					graphics.setColor(fillColor2);
				}

				// Rounds at or past mapWidth show face 7 instead of their own face.
				if (round >= mapWidth) {
					face = 7;
				}

				// Ladder cells are drawn only when they fall between y 18 and height - 36, clear
				// of the header and footer text.
				if (ladderY > 18 && ladderY < height - 36) {
					graphics.setClip(0, 0, width, height);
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

			drawParagraph(graphics, 46, 0, 5, width, -1, 20);
			graphics.setColor(backgroundColor);
			graphics.setClip(ladderX - 2, 18, faceWidth + 6,
					10);
			drawGradient(graphics, 0, height >> 2, accentColor, backgroundColor);
			graphics.setClip(ladderX - 2, 0, faceWidth + 6, height);
			graphics.fillRect(width >> 1, height - 32, width >> 1, 9);
			drawGradient(graphics, height - 26, 15, backgroundColor, borderColor);
			String roundText = readText(64) + " " + lastRound;
			drawText(graphics, roundText, (width - measureText(roundText, 2)) >> 1, 18, 2, 8);
			drawText(graphics, readText(5) + ": " + roundScores[lastRound - 1], 6, height - 39, 2, 8);
			drawText(graphics, readText(84) + " " + totalScore, 6, height - 31, 2, 8);
			String level = readText(85) + " " + readText(categoryIndex);
			int levelFont = 2;
			if (measureText(level, 2) > width - 4) {
				levelFont = 1;
			}

			drawText(graphics, level, 6, height - 23, levelFont, 8);
			if (dialogMode != 0) {
				int message = 118 + lastRound;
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

				if (!showMessage(graphics, message, 7, (height >> 2) - 4, width - 14,
						(height * 8) >> 7) && (firePressed || softPressed)) {
					clearKeys();
					// Dismissing message 33 (mode 4) moves on to mode 5. When moveCount is under
					// 7, the return lets message 34 be shown on the next frame. At 7 it falls
					// straight through to the mode 5 reset in the same press.
					if (dialogMode == 4) {
						dialogMode = 5;
						if (moveCount < 7) {
							return;
						}
					}

					// Mode 5 ends the run. Progress is cleared, moveCount goes up by one but not
					// past 7, and the six round scores are zeroed. The score then goes to name
					// entry for table 0 if it beats rank 9; otherwise resetProgress runs and
					// screen 13 opens.
					if (dialogMode == 5) {
						roundProgress = 0;
						moveCount++;
						if (moveCount > 7) {
							moveCount = 7;
						}

						mapWidth = 1;
						for (int round = 0; round < 6; round++) {
							roundScores[round] = 0;
						}

						if (getHighScore(9, 0) < totalScore) {
							nameSlot = 0;
							setScreen(26);
							return;
						}

						resetProgress();
						setScreen(13);
						return;
					}

					// Dismissing mode 3 while moveCount is exactly 4 chains into mode 1; every
					// other dismissal closes the dialog.
					if (dialogMode == 3 && moveCount == 4) {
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
					if (measureText(levelName, 2) > width - 24) {
						levelNameFont = 1;
					}

					drawText(graphics, levelName, (width - measureText(levelName, levelNameFont)) >> 1,
							(height * 8) >> 4, levelNameFont, 0);
				} else if (dialogMode == 4) {
					int scoreY = (height * 8) >> 4;
					String scoreText = Integer.toString(totalScore);
					drawText(graphics, scoreText, (width - measureText(scoreText, 1)) >> 1, scoreY, 2, 20);
					String levelText = readText(85) + " " + readText(categoryIndex);
					drawText(graphics, levelText, (width - measureText(levelText, 1)) >> 1, scoreY + 10, 1, 20);
				}
			}
		} else if (state == 16) {
			drawBackdrop(graphics, 36, 22, 1);
			int lineY = (height - 15) >> 1;
			int lineStep = (height * 10) >> 7;
			int option = 0;
			int optionCount = 3;
			if (showExtraOption) {
				optionCount = 4;
				// With the fourth option, the list moves up half a step so it stays centred.
				lineY -= lineStep >> 1;
			}

			for (; option < optionCount; ++option) {
				int style = 8;
				if (option == counter) {
					graphics.setClip(0, 0, width, height);
					drawBar(graphics, lineY + 1, 9, cursorX, backColor);
					style = 20;
				}

				String label = readText(65 + option);
				switch (option) {
				case 0:
					if (!enabled) {
						label = label + " "
								+ readText(74);
						break;
					}
					label = label + " "
							+ readText(73);
					break;
				case 1:
					label = label + " "
							+ levelNameIndex;
					break;
				case 2:
					if (musicOn) {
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

				if ((flashCounter & 7) <= 3 || option != counter) {
					int font = 2;
					if (measureText(label, 2) > width - 4) {
						font = 1;
					}

					drawText(graphics, label, (width - measureText(label, font)) >> 1, lineY, font, style);
				}

				lineY += lineStep;
			}
		} else if (state == 15) {
			drawBackdrop(graphics, -1, -1, 3);
			graphics.setClip(0, 0, width, height);
			drawBar(graphics, 5, 11, cursorX, backColor);
			drawBar(graphics, 3, 1, cursorX, backColor);
			drawBar(graphics, 17, 1, cursorX, backColor);
			int bandY = ((height - 12) >> 1) - 4;
			drawBar(graphics, bandY + 2, 8, focusY, focusX);
			drawBar(graphics, bandY, 1, focusY, focusX);
			drawBar(graphics, bandY + 11, 1, focusY, focusX);
			String title = readText(stageIndex);
			int titleFont = 2;
			if (measureText(title, 2) > width - 4) {
				titleFont = 1;
			}

			drawText(graphics, title, (width - measureText(title, titleFont)) >> 1, 5,
					titleFont, 20);
			drawParagraph(graphics, 63, 0, bandY, width, -1, -1);
			int faceY = ((height - faceHeight - 3) >> 1) - 2;
			int faceX = ((width - faceWidth - 4) >> 2) - 5;
			graphics.setClip(0, 0, width, height);
			graphics.setColor(fillColor2);
			graphics.fillRect(faceX, faceY, faceWidth,
					faceHeight);
			graphics.setColor(borderColor2);
			graphics.drawRect(faceX - 1, faceY - 1,
					faceWidth + 1, faceHeight + 1);
			drawParagraph(graphics, 24 + barOffsetLeft, faceX, faceY + faceHeight + 1,
					-1, -1, -1);
			graphics.setClip(faceX, faceY, faceWidth, faceHeight);
			graphics.drawImage(facesImage, faceX, faceY - (barOffsetLeft
					+ 9) * faceHeight, 0);
			int opponentFace = this.barOffsetRight;
			// Stage 47 shows face 7 and name text 43 in place of the opponent's own.
			if (stageIndex == 47) {
				opponentFace = 7;
			}

			int opponentX = (((width - faceWidth - 4) * 3) >> 2) + 9;
			graphics.setClip(0, 0, width, height);
			graphics.setColor(fillColor2);
			graphics.fillRect(opponentX, faceY, faceWidth,
					faceHeight);
			graphics.setColor(borderColor2);
			graphics.drawRect(opponentX - 1, faceY - 1,
					faceWidth + 1, faceHeight + 1);
			graphics.setClip(opponentX, faceY, faceWidth, faceHeight);
			graphics.drawImage(facesImage, opponentX, faceY - opponentFace * faceHeight, 0);
			int nameText;
			if (stageIndex == 47) {
				nameText = 43;
			} else {
				nameText = 24 + opponentFace;
			}

			drawParagraph(graphics, nameText, opponentX + faceWidth + 1 - measureText("", nameText),
					faceY + faceHeight + 1, -1, -1, -1);
			// A lastRound of -1 hides the round caption.
			if (lastRound != -1) {
				String roundText = readText(64) + " " + lastRound;
				drawText(graphics, roundText, (width - measureText(roundText, 2)) >> 1,
						18, 2, 8);
			}

			drawParagraph(graphics, 114 + cardOffset, 0, height - 23, width, -1,
					-1);
		} else if (state == 14) {
			if (counter >= moveCount && counter != 7) {
				drawBackdrop(graphics, -1, 22, 2);
			} else if (dialogMode != 0) {
				drawBackdrop(graphics, 20, 22, 2);
			} else {
				drawBackdrop(graphics, 36, 22, 2);
			}

			int nameText = 61;
			int spacing;
			// A locked slot (counter at or past moveCount but not 7) uses text 61 with a full
			// screen width of spacing. That leaves at most one copy on screen at a time.
			if (counter >= moveCount && counter < 7) {
				spacing = width;
			} else {
				nameText = 24 + counter;
				spacing = 10;
			}

			int stride = measureText("", nameText) + spacing;

			// The ticker moves 2 px per frame, and flashCounter - centerX sets the phase. The
			// modulo keeps the start a whole stride or more off the left edge, and copies repeat
			// every stride px until past the right edge.
			for (int tickerX = -((flashCounter - centerX) << 1) % (stride << 1) - stride; tickerX < width; tickerX += stride) {
				drawParagraph(graphics, nameText, tickerX, 17, -1, -1, 8);
			}

			graphics.setClip(0, 0, width, height);
			drawBar(graphics, 5, 11, cursorX, backColor);
			drawBar(graphics, 3, 1, cursorX, backColor);
			drawBar(graphics, 17, 1, cursorX, backColor);
			int bandY = height - 41;
			drawBar(graphics, bandY - 1, 9, focusY, focusX);
			drawBar(graphics, bandY - 3, 1, focusY, focusX);
			drawBar(graphics, bandY + 9, 1, focusY, focusX);

			for (int slot = 0; slot < 8; ++slot) {
				// The eight slots form a 4x2 grid aligned to the right edge: slot & 3 is the
				// column and slot >> 2 is the row.
				int cellX = width - ((width * (faceWidth + 6)) >> 7)
						- (3 - (slot & 3)) * (faceWidth + 5);
				int cellY = (height >> 2) + 3
						+ (slot >> 2) * (faceHeight + 5);
				graphics.setClip(cellX, cellY,
						faceWidth + 4, faceHeight + 3);
				int face = slot;
				graphics.setColor(barColor);
				if (slot == counter) {
					// The selected last slot shows face subCursor instead of its own.
					if (slot == 7) {
						face = subCursor;
					}

					graphics.setColor(disabledColor);
				}

				graphics.fillRect(cellX, cellY, faceWidth,
						faceHeight);
				graphics.setClip(cellX, cellY, faceWidth,
						faceHeight);
				graphics.drawImage(facesImage, cellX, cellY
						- face * faceHeight, 0);
				// Slots from moveCount up to 6 get face 8 drawn over them; slot 7 never does.
				if (slot >= moveCount && slot < 7) {
					graphics.drawImage(facesImage, cellX, cellY
							- 8 * faceHeight, 0);
				}

				graphics.setClip(0, 0, width, height);
				if (slot == counter
						&& (flashCounter & 7) >= 3) {
					graphics.setColor(16777215);
					graphics.drawRect(cellX - 1, cellY - 1, faceWidth + 1, faceHeight + 1);
				} else {
					graphics.setColor(borderColor2);
					graphics.drawRect(cellX - 1, cellY - 1, faceWidth + 1, faceHeight + 1);
				}
			}

			int captionText = 61;
			if (counter < moveCount || counter == 7) {
				captionText = 24 + counter;
			}

			String caption = readText(captionText);
			int captionFont = 2;
			if (measureText(caption, 2) > width - 20) {
				captionFont = 1;
			}

			drawText(graphics, caption, width - measureText(caption,
					captionFont) - 10, height - 43, captionFont, 16);
			String title = readText(37);
			int titleFont = 2;
			if (measureText(title, 2) > width - 4) {
				titleFont = 1;
			}

			drawText(graphics, title, (width - measureText(title, titleFont)) >> 1, 5,
					titleFont, 20);
			if (playerActor != null) {
				Sprite sprite = playerActor.sprite;
				int shadowX = sprite.x - 10;
				int shadowTop = shadowY(sprite.ground, sprite.jump, sprite.bounce) + 43;
				graphics.setClip(0, 0, width, height);
				graphics.drawImage(backImage, shadowX, shadowTop, 0);
				playerActor.sprite.render(graphics);
			}

			if (dialogMode != 0) {
				int message = 100;
				if (dialogMode == 2) {
					message = 13;
				}

				if (dialogMode == 3) {
					message = 95;
				}

				if (!showMessage(graphics, message, 7, (height >> 2) - 4,
						width - 14, (height * 8) >> 7)) {
					dialogShown = true;
					if (firePressed || softPressed) {
						clearKeys();
						animTick = 0;
						if (dialogMode == 3) {
							dialogMode = 4;
						} else {
							dialogMode = 0;
						}
					}
				}
			}
		} else if (state == 24 || state == 25) {
			drawBackdrop(graphics, -1, -1, 3);
		} else if (state == 13) {
			drawBackdrop(graphics, 36, 10, 1);
			int lineY;
			if ((lineY = (height >> 2) + 8) < 41) {
				lineY = 41;
			}

			int lineStep = (height * 9) >> 7;

			for (int item = 0; item < 8; ++item) {
				int style = 8;
				if (item == counter) {
					graphics.setClip(0, 0, width, height);
					drawBar(graphics, lineY + 1, 9, cursorX, backColor);
					style = 20;
				}

				if ((flashCounter & 7) <= 3 || item != counter) {
					String label = readText(45 + item);
					int font = 2;
					if (measureText(label, 2) > width - 4) {
						font = 1;
					}

					drawText(graphics, label, (width - measureText(label, font)) >> 1, lineY, font, style);
				}

				lineY += lineStep;
			}
		} else if (state == 19) {
			if (counter == 3) {
				int textY = height * 3 >> 3;
				// Counter 3 replaces the two-item list with paragraph 11. The list blinks faster
				// than other menus, for 2 of every 4 frames.
				drawBackdrop(graphics, 14, 15, 0);
				animTick = -1;
				drawParagraph(graphics, 11, 10, textY, width - 20, 10, -1);
			} else {
				int lineY = (height * 54) / 128;
				drawBackdrop(graphics, 36, 22, 0);
				int lineStep = (height * 10) >> 7;

				for (int item = 0; item < 2; ++item) {
					int style = 16;
					if (item == counter) {
						graphics.setClip(0, 0, width, height);
						drawBar(graphics, lineY + 1, 9, cursorX, backColor);
						style = 20;
					}

					if ((flashCounter & 3) <= 1
							|| item != counter) {
						drawParagraph(graphics, 78 + item, 0, lineY, width, -1, style);
					}

					lineY += lineStep;
				}
			}

			graphics.setClip(0, 0, width, height);
			drawBar(graphics, 5, 11, cursorX, backColor);
			drawBar(graphics, 3, 1, cursorX, backColor);
			drawBar(graphics, 17, 1, cursorX, backColor);
			drawParagraph(graphics, 46, 0, 5, width, -1, 20);
		} else if (state == 12) {
			drawBackdrop(graphics, 14, 15, 0);
			int bandY = (height - 12) >> 1;
			drawBar(graphics, bandY + 1, 9, cursorX, backColor);
			drawBar(graphics, bandY - 1, 1, cursorX, backColor);
			drawBar(graphics, bandY + 11, 1, cursorX, backColor);
			String text = readText(44);
			int font = 2;
			if (measureText(text, 2) > width - 4) {
				font = 1;
			}

			drawText(graphics, text, (width - measureText(text, font)) >> 1, bandY,
					font, 16);
		} else if (state == 6) {
			drawStage(graphics, 0, 0);
			graphics.setClip(0, 0, width, height - 10);
			Sprite player = playerActor.sprite;
			Sprite opponent = opponentActor.sprite;
			int shadowX = player.x - 10;
			int shadowTop = shadowY(player.ground, player.jump, player.bounce) + 43;
			graphics.drawImage(backImage, shadowX, shadowTop, 0);
			int opponentShadowX = opponent.x - 10;
			graphics.drawImage(backImage, opponentShadowX, shadowTop, 0);
			player.renderOffset(graphics, 0, 0);
			opponent.renderOffset(graphics, 0, 0);
			drawEffects(graphics);
			int bannerY = ((height - 29) >> 1) - 15;
			if (flashCounter > 20) {
				// The banner grows 32 px per frame after frame 20, for example 160 px at frame 25.
				// From frame 105 it shrinks as (112 - frame) * 32. It is clamped to 0..width.
				int bannerWidth = (flashCounter - 20) * 32;
				if (flashCounter > 104) {
					bannerWidth = (112 - flashCounter) * 32;
				}

				if (bannerWidth > width) {
					bannerWidth = width;
				}

				if (bannerWidth < 0) {
					bannerWidth = 0;
				}

				graphics.setClip(0, 0, width, height);
				graphics.setColor(16777215);
				graphics.fillRect(width - bannerWidth, bannerY - 2, bannerWidth, 35);
				if (flashCounter >= 30 && flashCounter < 76) {
					int emblemX = (width - 115) >> 1;
					// the emblem is revealed piece by piece
					if (flashCounter >= 30) {
						graphics.setClip(emblemX, bannerY, 25, height);
					}

					// Each later step widens the reveal window two frames after the last, to 46,
					// 69 and 90 px. From frame 38 the window is removed.
					if (flashCounter >= 32) {
						graphics.setClip(emblemX, bannerY, 46, height);
					}

					if (flashCounter >= 34) {
						graphics.setClip(emblemX, bannerY, 69, height);
					}

					if (flashCounter >= 36) {
						graphics.setClip(emblemX, bannerY, 90, height);
					}

					if (flashCounter >= 38) {
						graphics.setClip(0, 0, width, height);
					}

					drawEmblem(graphics, fireEmblem, emblemX, bannerY);
					drawGlyph(graphics, emblemX, bannerY, 144);
					graphics.setClip(0, 0, width, height);
					if (flashCounter > 46 && flashCounter < 72) {
						// Size falls by 3 per frame and is clamped at 1. Since cards show only
						// below 24, they first appear at frame 49 at size 21 and shrink to 10x30
						// px by frame 56.
						int size = (56 - flashCounter) * 3;
						int count;
						// Cards are 16 px apart and centred as a row: with 3 cards, halfRow = 16
						// and the first card sits 16 px left of centre.
						int halfRow = ((count = this.cardCount) - 1) * 16 >> 1;
						int cardX = (width >> 1) - halfRow;
						if (size < 1) {
							size = 1;
						}

						if (size < 24) {
							for (int card = 0; card < count; ++card) {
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

				graphics.setClip(0, 0, width, height);
				if (flashCounter >= 86 && flashCounter < 108) {
					if ((flashCounter & 3) <= 1) {
						drawEmblem(graphics, bodyEntry, (width - 115) >> 1, bannerY);
					}

					drawGlyph(graphics, (width - 115) >> 1, bannerY, 64);
				}
			}

			drawStatus(graphics, false);
		} else if (state == 27) {
			drawStage(graphics, 0, 0);
			graphics.setClip(0, 0, width, height - 10);
			Sprite player = playerActor.sprite;
			Sprite opponent = opponentActor.sprite;
			int shadowX = player.x - 10;
			int shadowTop = shadowY(player.ground, player.jump, player.bounce) + 43;
			graphics.drawImage(backImage, shadowX, shadowTop, 0);
			int opponentShadowX = opponent.x - 10;
			graphics.drawImage(backImage, opponentShadowX, shadowTop, 0);
			player.renderOffset(graphics, 0, 0);
			opponent.renderOffset(graphics, 0, 0);
			drawEffects(graphics);
			int bannerY = ((height - 29) >> 1) - 15;
			if (flashCounter > 20) {
				int bannerWidth = (flashCounter - 20) * 32;
				if (flashCounter > 54) {
					bannerWidth = (112 - flashCounter) * 32;
				}

				if (bannerWidth > width) {
					bannerWidth = width;
				}

				if (bannerWidth < 0) {
					bannerWidth = 0;
				}

				graphics.setClip(0, 0, width, height);
				graphics.setColor(16777215);
				graphics.fillRect(width - bannerWidth, bannerY - 2, bannerWidth, 35);
				graphics.setClip(0, 0, width, height);
				if (flashCounter >= 32 && flashCounter < 52) {
					if ((flashCounter & 7) <= 4) {
						drawEmblem(graphics, bodyEntry, (width - 115) >> 1, bannerY);
					}

					drawGlyph(graphics, (width - 115) >> 1, bannerY, 64);
				}
			}

			drawStatus(graphics, false);
		} else if (state == 7) {
			int playerLift = 0;
			int opponentLift = 0;
			int midY = height >> 1;
			if (playerActor.sprite.y < midY
					&& (playerLift = (midY - playerActor.sprite.y) / 6) < 0) {
				playerLift = 0;
			}

			if (opponentActor.sprite.y < midY
					&& (opponentLift = (midY - opponentActor.sprite.y) / 6) < 0) {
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
			graphics.setClip(0, 0, width, height - 10);
			Sprite player = playerActor.sprite;
			Sprite opponent = opponentActor.sprite;
			int shadowX = player.x - 10;
			int shadowTop = shadowY(player.ground, player.jump, player.bounce) + 43 + lift;
			graphics.drawImage(backImage, shadowX, shadowTop, 0);
			int opponentShadowX = opponent.x - 10;
			if (opponentActor.visible || moveCount < 7) {
				graphics.drawImage(backImage, opponentShadowX, shadowTop, 0);
			}

			// When the opponent's action is above 24, the opponent is drawn after the player and
			// so on top; otherwise the player is on top.
			if (opponentActor.action > 24) {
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
			if (effectOne && effectATimer <= 0) {
				burstSpriteA.draw(graphics);
			}

			if (effectTwo && effectBTimer <= 0) {
				burstSpriteB.draw(graphics);
			}

			if (leftBlocked && effectCTimer <= 0) {
				burstSpriteC.draw(graphics);
			}

			if (wasLeftBlocked && burstFrames <= 0) {
				centerSpriteA.draw(graphics);
			}

			if (wasRightBlocked && burstOffsetA <= 0) {
				centerSpriteB.draw(graphics);
			}

			if (wasUpBlocked && burstOffsetB <= 0) {
				centerSpriteC.draw(graphics);
			}

			if (rightBlocked && centerBurstFrames <= 0) {
				dymekSprite1.draw(graphics);
			}

			if (upBlocked && centerBurstOffsetA <= 0) {
				dymekSprite2.draw(graphics);
			}

			if (downBlocked && centerBurstOffsetB <= 0) {
				dymekSprite3.draw(graphics);
			}

			if (isSpawning && waitTimer <= 0) {
				dymekTailSprite1.draw(graphics);
			}

			if (isExploding && jumpTimer <= 0) {
				backItem.draw(graphics);
			}

			if (isVisible && fallTimer <= 0) {
				dymekTailSprite3.draw(graphics);
			}

			if (effectAActive) {
				effectOneSprite.draw(graphics);
			}

			if (effectBActive) {
				effectTwoTimer.draw(graphics);
			}

			if (effectCActive) {
				effectThreeTimer.draw(graphics);
			}

			if (effectFour) {
				downButton.draw(graphics);
			}

			drawEffects(graphics);
			drawStatus(graphics, false);
			if (isTwoPlayer) {
				if (playerActor.action == 22
						|| opponentActor.action == 22) {
					controls.draw(graphics);
				}

				if (changed) {
					int bannerY = ((height - 29) >> 1) - 15;
					// The banner grows 32 px per step of depth, and past 32 it shrinks as (40 -
					// depth) * 32, reaching 0 at depth 40.
					int bannerWidth = depth * 32;
					if (depth > 32) {
						bannerWidth = (40 - depth) * 32;
					}

					if (bannerWidth > width) {
						bannerWidth = width;
					}

					if (bannerWidth < 0) {
						bannerWidth = 0;
					}

					graphics.setClip(0, 0, width, height);
					graphics.setColor(16777215);
					graphics.fillRect(width - bannerWidth,
							bannerY - 2, bannerWidth, 35);
					if (depth >= 8 && depth <= 32) {
						if ((depth & 3) <= 1) {
							drawEmblem(graphics, bonusEmblem, (width - 115) >> 1, bannerY + 2);
						}

						drawGlyph(graphics, (width - 115) >> 1, bannerY + 2, 143);
					}
				}
			}

			// This banner grows 32 px per frame from dropCount 9 and is capped at the screen
			// width. Its badge shows from 24 to 52 and blinks for 5 of every 8 frames.
			if (bonusReady && dropCount > 8 && dropCount < 80) {
				int bannerY = ((height - 29) >> 1) - 15;
				int bannerWidth;
				if ((bannerWidth = (dropCount - 8) * 32) > width) {
					bannerWidth = width;
				}

				if (bannerWidth < 0) {
					bannerWidth = 0;
				}

				graphics.setClip(0, 0, width, height);
				graphics.setColor(16777215);
				graphics.fillRect(width - bannerWidth, bannerY + 5, bannerWidth, 36);
				if (dropCount >= 24 && dropCount <= 52) {
					if ((dropCount & 7) <= 4) {
						drawEmblem(graphics, pulseBadge, (width - 115) >> 1, bannerY + 13);
					}

					drawGlyph(graphics, (width - 115) >> 1, bannerY + 13, 8);
				}
			}

			if (countdownTimer > 0 && playerActor.status == 0) {
				int bannerY = ((height - 29) >> 1) - 15;
				int bannerWidth;
				// The banner width is (countdownTimer - 30) * 25, capped at the screen width.
				// Above 64 it becomes (84 - countdownTimer) * 25, so at 80 it is 100 px. At 30 or
				// below nothing is filled.
				if ((bannerWidth = (countdownTimer - 30) * 25) > width) {
					bannerWidth = width;
				}

				graphics.setClip(0, 0, width, height);
				graphics.setColor(16777215);
				if (countdownTimer > 64
						&& (bannerWidth = (84 - countdownTimer) * 25) > width) {
					bannerWidth = width;
				}

				if (bannerWidth > 0) {
					graphics.fillRect(0, bannerY + 5,
							bannerWidth, 36);
				}

				if (countdownTimer >= 40
						&& countdownTimer < 68) {
					if ((countdownTimer & 7) <= 4) {
						if (player1Won) {
							// A player life of exactly 256 picks the bonus badge, whose 118 px
							// width shifts it 3 px left of the other emblems.
							if (playerActor.life == 256) {
								drawEmblem(graphics, bonusBadge, (width - 118) >> 1, bannerY + 11);
							} else {
								drawEmblem(graphics, helpEntry, (width - 115) >> 1, bannerY + 10);
							}
						} else {
							drawEmblem(graphics, errorEntry, (width - 115) >> 1, bannerY + 10);
						}
					}

					if (player1Won) {
						if (playerActor.life == 256) {
							drawGlyph(graphics, (width - 118) >> 1, bannerY + 11, 142);
						} else {
							drawGlyph(graphics, (width - 115) >> 1, bannerY + 10, 140);
						}
					} else {
						drawGlyph(graphics, (width - 115) >> 1, bannerY + 10, 141);
					}
				}
			}

			if (roundOver && delayTimer <= 0 && resultTimer >= 0 && player1Won
					&& (playerActor.status == 0 || opponentActor.status == 0)) {
				int rowY = (height >> 2) + 12;
				int boxHeight = 62;
				if (stageIndex == 47) {
					boxHeight -= 16;
					rowY += 7;
				}

				// Stage 47 drops the middle row, so the box is 16 px shorter and starts 7 px
				// lower.
				graphics.setClip(4, 0, width - 8, height);
				drawGradient(graphics, rowY - 8, boxHeight, 1085695, 8842);
				graphics.setColor(16777215);
				graphics.setClip(0, 0, width, height);
				graphics.drawRect(4, rowY - 8, width - 8, boxHeight);
				if (resultTimer <= 50 || penalty <= 0 || (flashCounter & 7) <= 3) {
					drawText(graphics, readText(7) + ":", 10, rowY, 1, 12);
				}

				String scoreText = Integer.toString(score);
				drawText(graphics, scoreText,
						width - 10 - measureText(scoreText, 1), rowY, 1, 8);
				rowY += 14;
				int remainingLife = playerActor.life;
				if (stageIndex != 47) {
					if (penalty <= 0) {
						if (playerActor.life <= 0 || (flashCounter & 7) <= 3) {
							drawText(graphics, readText(6) + ":", 10, rowY, 1,
									12);
						}

						// bonusPoints is shown scaled by 100 / 256: 128 displays as 50, 256 as
						// 100.
						String lifeText = Integer.toString(bonusPoints * 100 >> 8);
						drawText(graphics, lifeText, width - 10 - measureText(lifeText, 1),
								rowY, 1, 8);
					} else {
						drawText(graphics, readText(6) + ":", 10, rowY, 1, 12);
						drawText(graphics, "0", width - 10 - measureText("0", 1),
								rowY, 1, 8);
					}

					rowY += 14;
				} else if (penalty <= 0) {
					// On stage 47 with no penalty, remainingLife is forced to 0, so the points row
					// below blinks instead of staying lit.
					remainingLife = 0;
				}

				if (remainingLife > 0 || (flashCounter & 7) <= 3) {
					drawText(graphics, readText(5) + ":", 10, rowY + 8, 1, 12);
					String pointsText = Integer.toString(playerActor.points);
					drawText(graphics, pointsText, width - 10 - measureText(pointsText, 1),
							rowY + 8, 1, 8);
				}

				graphics.setClip(0, 0, width, height);
				graphics.setColor(16777215);
				graphics.fillRect(10, rowY + 2, width - 20, 1);
				graphics.setColor(0);
				graphics.fillRect(10, rowY + 2 + 1, width - 20, 1);
			}
		} else if (state == 10) {
			int lift = 0;
			int midY = height >> 1;
			if (playerActor.sprite.y < midY
					&& (lift = (midY - playerActor.sprite.y) / 6) < 0) {
				lift = 0;
			}

			drawStage(graphics, lift, 0);
			graphics.setClip(0, 0, width, height - 10);
			Sprite player = playerActor.sprite;
			int shadowX = player.x - 10;
			int shadowTop = shadowY(player.ground, player.jump, player.bounce) + 43 + lift;
			graphics.drawImage(backImage, shadowX, shadowTop, 0);
			player.renderOffset(graphics, 0, lift);
			if (!roundOver) {
				if (playerActor.kind == 6
						|| opponentActor.kind == 6) {
					// Trail sprites are drawn only when either fighter is of kind 6. Trail and
					// spark arrays must each hold at least 4 entries.
					for (int index = 0; index < 4; ++index) {
						if (trailVisible[index] || trailActive[index]) {
							trailSprites[index].renderOffset(graphics,
									trailX[index],
									lift + trailY[index]);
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
			if (finished && !bonusActive) {
				int boxY = (height >> 2) - 4;
				int lineStep = (height * 8) >> 7;
				// An alertLevel above 7 moves the box down 16 px with one pixel less per line and
				// adds the overlay. alertLevel must be a valid index into durationTable.
				if (alertLevel > 7) {
					boxY += 16;
					--lineStep;
				}

				if (!showMessage(graphics,
						durationTable[alertLevel],
						7, boxY, width - 14, lineStep)
						&& (firePressed || softPressed)) {
					clearKeys();
					finished = false;
					animTick = 0;
				}

				if (alertLevel > 7) {
					drawOverlay(graphics);
				}

				// Returning here skips both the end-state flash and the finished band while this
				// message is up.
				return;
			}

			if (alertLevel > 7) {
				drawOverlay(graphics);
			}
		}

		// endState counts painted frames: each paint uses up one frame of the full white flash.
		if (endState > 0) {
			--endState;
			graphics.setColor(16777215);
			graphics.setClip(0, 0, width, height);
			graphics.fillRect(0, 0, width, height);
		}

		if (finished) {
			int bandY = (height >> 1) - 10;
			graphics.setClip(0, 0, width, height);
			drawBar(graphics, bandY, 11, cursorX, backColor);
			drawBar(graphics, bandY - 2, 1, cursorX, backColor);
			drawBar(graphics, bandY + 12, 1, cursorX, backColor);
			int message = 9;
			// The band shows text 9 by default. With a bonus active it shows 21, or in state 10 it
			// shows 94 when messageType is 13 and 42 otherwise.
			if (bonusActive) {
				message = 21;
				if (state == 10) {
					if (messageType == 13) {
						message = 94;
					} else {
						message = 42;
					}
				}
			}

			String text = readText(message);
			drawText(graphics, text, (width - measureText(text, 1)) >> 1, bandY,
					1, 16);
		}
	}
}
