import javax.microedition.lcdui.Image;

public final class BattleScreen extends BaseCanvas {

	private boolean tutorialPending;
	private Image cachedImage;
	private int frameCount;
	private int selectedOption;
	private int continueIndex;
	private boolean useExtendedMenu;
	private int screenTicks;
	private int menuAnimTime;
	public boolean musicEnabled;
	private boolean easyControls;
	private SoundPlayer introSound;
	private Image loadingImage;
	public Fighter player;
	public Fighter opponent;
	private boolean roundWon;
	private boolean canAdvance;
	private int gameMode;
	private boolean effectPlaying;
	private boolean impactPlaying;
	private boolean strikePlaying;
	private boolean blowPlaying;
	public int frameSkip;
	public int impactDelay;
	public int strikeDelay;
	public int blowDelay;
	private SoundPlayer effectSound;
	private SoundPlayer impactSound;
	private SoundPlayer strikeSound;
	private SoundPlayer blowSound;
	private boolean firstCuePlaying;
	private boolean secondCuePlaying;
	private boolean thirdCuePlaying;
	private boolean seventhCuePlaying;
	private boolean eighthCuePlaying;
	private boolean ninthCuePlaying;
	private boolean fourthCuePlaying;
	private boolean fifthCuePlaying;
	private boolean sixthCuePlaying;
	private int firstCueDelay;
	private int secondCueDelay;
	private int thirdCueDelay;
	private int fourthCueDelay;
	private int fifthCueDelay;
	private int sixthCueDelay;
	private int seventhCueDelay;
	private int eighthCueDelay;
	private int ninthCueDelay;
	private SoundPlayer fourthCueSound;
	private SoundPlayer fifthCueSound;
	private SoundPlayer sixthCueSound;
	private SoundPlayer seventhCueSound;
	private SoundPlayer eighthCueSound;
	private SoundPlayer ninthCueSound;
	private SoundPlayer firstCueSound;
	private SoundPlayer secondCueSound;
	private SoundPlayer thirdCueSound;
	private boolean tenthCuePlaying;
	private boolean eleventhCuePlaying;
	private boolean twelfthCuePlaying;
	private int tenthCueDelay;
	private int eleventhCueDelay;
	private int twelfthCueDelay;
	private SoundPlayer tenthCueSound;
	private SoundPlayer eleventhCueSound;
	private SoundPlayer twelfthCueSound;
	public SoundPlayer specialSound;
	private int timeUpTicks;
	private boolean timeUp;
	private int timeLeft;
	private int timerTicks;
	private int timeBonus;
	private int healthBonus;
	private int finalScore;
	private int roundEndDelay;
	private int roundNumber;
	public boolean countActive;
	private int countTicks;
	public int slowMotionFrames;
	private boolean fastTally;
	private int tallyWait;
	public boolean roundOver;
	public int roundEndTicks;
	private int pauseTicks;
	private boolean paused;
	private boolean quitPrompt;
	public int freezeFrames;
	private byte tutorialStep;
	private short tutorialStepCount;
	private byte[] byteBuffer;
	private byte[][] byteGrid;
	private boolean stepComplete;
	private int stepTimer;
	private int menuIndex;
	private int secondaryIndex;
	private int playerFighter;
	private int opponentFighter;
	private int difficulty;
	private int unlockedFighters;
	private int ladderProgress;
	private int savedFighter;
	private int ladderCursor;
	private int[] stageScores;
	private int selectMode;
	private boolean specialSelectPending;
	private int nextScreen;
	private int helpScroll;
	private int savedLevel;
	private int highScoreRank;
	private int scoreTable;
	private StringBuffer playerName;
	private int[] ladder;
	private int roundTime;

	/**
	 * Per-tick update. screenTicks stops while paused, so the screen timers do not advance.
	 */
	public final void step() {
		frameCount++;

		if (!paused) {
			screenTicks++;
		}

		if (screen == 11) {
			if (upPressed) {
				upPressed = false;
				selectedOption--;
			}

			if (downPressed) {
				downPressed = false;
				selectedOption++;
			}

			if (selectedOption > 1) selectedOption = 0;
			if (selectedOption < 0) selectedOption = 1;

			if (confirmPressed || firePressed) {
				writeRecord(0, selectedOption);

				loadFont(false);

				// continueIndex -1 means first setup, which goes on to screen 12; otherwise the
				// choice returns to the options screen.
				if (continueIndex == -1) {
					setScreen(12);
				} else {
					setScreen(16);
				}
			} else if (cancelPressed && continueIndex != -1) {
				selectedOption = continueIndex;

				loadFont(false);

				setScreen(16);
			}
		} else if (screen == 26) {
			// name entry: up/down picks the slot, left/fire and right cycle its letter
			if (upPressed) {
				upPressed = false;
				menuIndex--;

				if (menuIndex < 0) menuIndex = 5;
			}

			if (downPressed) {
				downPressed = false;
				menuIndex++;

				if (menuIndex > 5) menuIndex = 0;
			}

			char letter = playerName.charAt(menuIndex);

			// Letters run from A to Z. Every slot except the first may also be a space, which sits
			// between Z and A in the cycle.
			if (leftPressed || firePressed) {
				leftPressed = false;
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

			if (rightPressed) {
				rightPressed = false;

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
				highScoreRank = addHighScore(finalScore, new String(playerName), scoreTable);

				saveState();

				setScreen(18);
			}
		} else if (screen == 29) {
			introSound.isPlaying();

			// The splash lasts 150 ticks before the save is read or seeded.
			if (screenTicks > 150) {
				stageScores = new int[6];

				playerName = new StringBuffer("A     ");

				// Record 1 reads 0 only before the first run, and it is set to 1 at once.
				if (readRecord(1) == 0) {
					// first run: default settings and high-score table
					writeRecord(1, 1);

					tutorialPending = true;
					easyControls = true;

					difficulty = 0;
					unlockedFighters = 4;
					savedLevel = 86;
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
					difficulty = readRecord(2);
					unlockedFighters = readRecord(3);
					ladderProgress = readRecord(4);
					savedFighter = readRecord(5);

					for (int i = 0; i < 6; ++i) {
						stageScores[i] = readRecord(i + 6);
					}

					savedLevel = readRecord(12);

					for (int i = 0; i < 6; ++i) {
						playerName.setCharAt(i, (char) readRecord(i + 13));
					}

					for (int i = 0; i < 6; ++i) {
						ladder[i] = readRecord(i + 19);
					}

					roundTime = readRecord(25);

					if (readRecord(26) == 0) {
						easyControls = false;
					} else {
						easyControls = true;
					}

					if (readRecord(27) == 0) {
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
				if (loadResources()) {
					++menuAnimTime;

					anyKeyPressed = false;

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

					helpScroll = 0;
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

				if (leftPressed) {
					leftPressed = false;
					menuIndex--;

					if (menuIndex < 0) menuIndex = 2;
				}

				if (rightPressed) {
					rightPressed = false;
					menuIndex++;

					if (menuIndex > 2) menuIndex = 0;
				}
			} else if (menuIndex < 7 && canAdvance && (confirmPressed || firePressed || rightPressed)) {
				canAdvance = false;

				clearKeys();

				helpScroll = 0;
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
			if (screenTicks > 100 || confirmPressed || firePressed || upPressed || downPressed || leftPressed || rightPressed) {
				clearKeys();

				screenTicks = 0;

				++menuIndex;

				// The display switches between the two high-score tables every 100 ticks or on any
				// key.
				menuIndex &= 1;
			}

			if (cancelPressed) {
				setScreen(13);
			}
		} else if (screen == 17) {
			if (selectMode == 0) {
				if (rightPressed) {
					rightPressed = false;

					// Right moves toward stage 1 and left toward the furthest stage reached. The
					// cursor stays within 1..ladderProgress and indexes ladder starting from 1.
					--ladderCursor;

					if (ladderCursor < 1) ladderCursor = 1;
				}

				if (leftPressed) {
					leftPressed = false;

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
				if (selectMode < 4) {
					setScreen(13);
				}
			}
		} else if (screen == 16) {
			if (rightPressed) {
				rightPressed = false;

				++menuIndex;

				int optionCount = 3;

				if (useExtendedMenu) {
					optionCount = 4;
				}

				if (menuIndex >= optionCount) menuIndex = 0;

				// Setting menuAnimTime to screenTicks plus half the screen width restarts the
				// slide animation.
				menuAnimTime = screenTicks + (screenW >> 1);
			}

			if (leftPressed) {
				leftPressed = false;

				--menuIndex;

				int lastOption = 2;

				if (useExtendedMenu) {
					lastOption = 3;
				}

				if (menuIndex < 0) menuIndex = lastOption;

				menuAnimTime = screenTicks + (screenW >> 1);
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
						continueIndex = selectedOption;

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
			if (screenTicks > 50) {
				setScreen(4);
			}
		} else if (screen == 14) {
			if (selectMode == 0) {
				int previousIndex = menuIndex;

				if (upPressed) {
					upPressed = false;
					--menuIndex;
				}

				if (downPressed) {
					downPressed = false;

					++menuIndex;
				}

				if (leftPressed) {
					leftPressed = false;

					// The grid has two columns of four. Left and right jump by 4 and up and down
					// step by 1, all wrapping within cells 0-7.
					menuIndex -= 4;

					if (menuIndex < 0) menuIndex += 8;
				}

				if (rightPressed) {
					rightPressed = false;

					menuIndex += 4;

					if (menuIndex > 7) menuIndex -= 8;
				}

				if (menuIndex > 7) menuIndex = 0;
				if (menuIndex < 0) menuIndex = 7;

				if (previousIndex != menuIndex) {
					if (menuIndex >= unlockedFighters && menuIndex != 7) {
						if (menuIndex < unlockedFighters || menuIndex == 7 || previousIndex < unlockedFighters || previousIndex == 7) {
							menuAnimTime = screenTicks + (screenW >> 1);
						}
					} else {
						menuAnimTime -= 200;
					}

					// No preview fighter is built for a locked cell or for cell 7.
					player = null;

					if (menuIndex < unlockedFighters) {
						player = new Fighter((short) menuIndex, this, screenW * 12 >> 7, 16, false, 0);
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

								loadingImage = loadBitmap("karma", "karmaB");

								screenTicks = 0;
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

								loadingImage = loadBitmap("karma", "karmaB");

								screenTicks = 0;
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

			if (player != null) {
				player.animate();
			}

			if (cancelPressed) {
				setScreen(13);
				return;
			}

			// On cell 7 the displayed fighter is re-rolled every other tick and never repeats
			// twice in a row.
			if ((screenTicks & 1) == 0 && menuIndex == 7) {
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
			if (screenTicks > 4) {
				setScreen(8);
			}
		} else if (screen == 24) {
			if (screenTicks > 4) {
				gameMode = 46;

				// Difficulty 0 starts a fresh ladder; otherwise the continue/restart screen is
				// shown.
				if (difficulty == 0) {
					savedLevel = 86;
					ladderProgress = 1;

					for (int i = 0; i < 6; ++i) {
						stageScores[i] = 0;
					}

					saveState();

					if (unlockedFighters == 4) {
						selectMode = 1;
					} else {
						selectMode = 2;
					}

					setScreen(14);
				} else {
					setScreen(19);
				}
			}
		} else if (screen == 13) {
			if (rightPressed) {
				rightPressed = false;

				++menuIndex;

				if (menuIndex >= 8) menuIndex = 0;

				menuAnimTime = screenTicks + (screenW >> 1);
			}

			if (leftPressed) {
				leftPressed = false;

				--menuIndex;

				if (menuIndex < 0) menuIndex = 7;

				menuAnimTime = screenTicks + (screenW >> 1);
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

						loadingImage = loadBitmap("karma", "karmaB");

						screenTicks = 0;
						return;
					}

					setScreen(15);
					return;
				}
				case 1:
					screen = 24;

					loadingImage = loadBitmap("karma", "karmaB");

					screenTicks = 0;
					return;
				case 2:
					gameMode = 47;

					if (specialSelectPending) {
						selectMode = 3;

						specialSelectPending = false;
					} else {
						selectMode = 0;
					}

					setScreen(14);
					return;
				case 3:
					nextScreen = 13;

					playerFighter = random(4);

					screen = 25;

					loadingImage = loadBitmap("karma", "karmaB");

					screenTicks = 0;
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

					exitGame();
					return;
				default:
					break;
				}
			}

			if (cancelPressed) {
				saveState();

				stopMusic();

				exitGame();
			}
		} else if (screen == 19) {
			// menuIndex 3 is the restart confirmation. Confirm wipes progress and sets unlocked
			// fighters back to 4; cancel returns to the choices.
			if (menuIndex == 3) {
				if (confirmPressed) {
					savedLevel = 86;
					difficulty = 0;
					unlockedFighters = 4;
					ladderProgress = 1;
					gameMode = 46;

					for (int i = 0; i < 6; ++i) {
						stageScores[i] = 0;
					}

					saveState();

					selectMode = 1;

					setScreen(14);
				} else if (cancelPressed) {
					cancelPressed = false;

					menuIndex = 0;
				}
			} else {
				if (rightPressed) {
					rightPressed = false;

					++menuIndex;

					if (menuIndex >= 2) menuIndex = 0;

					menuAnimTime = screenTicks + (screenW >> 1);
				}

				if (leftPressed) {
					leftPressed = false;

					--menuIndex;

					if (menuIndex < 0) menuIndex = 1;

					menuAnimTime = screenTicks + (screenW >> 1);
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
			if (screenTicks >= 1) {
				screenTicks = 0;

				screen = 10;

				player.frozen = false;

				paused = true;
				quitPrompt = false;

				pauseTicks = 0;

				stepComplete = true;

				stepTimer = 0;
			}
		} else if (screen == 6 || screen == 27) {
			if (!paused) {
				updateScene();

				if (confirmPressed) {
					confirmPressed = false;

					paused = true;
					quitPrompt = false;

					pauseTicks = 0;
				}

				if (cancelPressed) {
					cancelPressed = false;

					paused = true;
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
					if (screenTicks < 16) {
						player.health += 2;
					}
				} else {
					player.health += 24;
				}

				if (player.health > 256) {
					player.health = 256;
				}

				opponent.health += 24;

				if (opponent.health > 256) {
					opponent.health = 256;
				}

				player.handleInput(0, 0, false, false, false, false);
				opponent.handleInput(0, 0, false, false, false, false);

				int introLength = 112;

				// Fire between ticks 11 and 79 skips the intro ahead to tick 80, except in
				// survival.
				if (firePressed) {
					firePressed = false;

					if (screenTicks > 10) {
						if (screenTicks < 80) {
							if (gameMode != 47) {
								screenTicks = 80;
							}
						}
					}
				}

				// Screen 27, between survival rounds, uses a 60-tick intro instead of 112.
				if (screen == 27) {
					introLength = 60;
				}

				if (screenTicks > introLength) {
					screenTicks = 0;

					screen = 7;

					player.frozen = false;
					opponent.frozen = false;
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

					paused = false;
				}

				if (cancelPressed) {
					cancelPressed = false;

					if (quitPrompt) {
						paused = false;
						return;
					}

					quitPrompt = true;

					pauseTicks = 0;
				}
			}
		} else if (screen == 7) {
			if (!paused) {
				// While freezeFrames is positive the whole tick is skipped, including pause keys.
				if (freezeFrames > 0) return;

				if (confirmPressed) {
					confirmPressed = false;

					paused = true;
					quitPrompt = false;

					pauseTicks = 0;
				}

				if (cancelPressed) {
					cancelPressed = false;

					paused = true;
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

							timeUpTicks = 0;

							triggerEffect(1, null, 0, 0);

							player.frozen = true;
							opponent.frozen = true;
						}
					}
				} else {
					if (timeUp) {
						timeUpTicks++;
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
							if (!roundWon) {
								if (gameMode != 47) {
									if (player.opponent.wins == 2) {
										stopMusic();

										setScreen(21);
										return;
									}

									roundNumber++;

									startRound();

									screen = 6;
									return;
								}

								finalScore = player.score;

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
										player.score += 20;
									}

									if (roundTime == 60) {
										player.score += 10;
									}

									if (roundTime == 90) {
										player.score += 6;
									}

									// In survival, remaining time also restores health: two points
									// per second at 30, one at 60, and one on three ticks of every
									// four at 90.
									if (gameMode == 47) {
										if (roundTime == 30) {
											player.health += 2;
										}

										if (roundTime == 60) {
											player.health++;
										}

										if (roundTime == 90 && (screenTicks & 3) < 3) {
											player.health++;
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
										player.score += 640;
									}

									if (roundTime == 60) {
										player.score += 320;
									}

									if (roundTime == 90) {
										player.score += 213;
									}

									if (gameMode == 47) {
										if (roundTime == 30) {
											player.health += 64;
										}

										if (roundTime == 60) {
											player.health += 32;
										}

										if (roundTime == 90) {
											player.health += 21;
										}
									}

									// Here timeLeft holds the overshoot as a negative number.
									// Adding it, scaled, takes back what the last 32-second step
									// over-credited, and pinning timeLeft to 0 ends the time
									// tally.
									if (timeLeft < 0) {
										timeBonus += timeLeft;

										if (roundTime == 30) {
											player.score += timeLeft * 20;
										}

										if (roundTime == 60) {
											player.score += timeLeft * 10;
										}

										if (roundTime == 90) {
											player.score += timeLeft * 20 / 3;
										}

										if (gameMode == 47) {
											if (roundTime == 30) {
												player.health += timeLeft << 1;
											}

											if (roundTime == 60) {
												player.health += timeLeft;
											}

											if (roundTime == 90) {
												player.health += timeLeft * 2 / 3;
											}
										}

										timeLeft = 0;
									}
								}

								if (player.health > 256) {
									player.health = 256;
								}
							} else if (gameMode != 47) {
								if (player.health > 0) {
									// convert the remaining health into score
									if (!fastTally) {
										// Each tick turns four health points into four score
										// points; a remainder below 4 is corrected just after.
										player.health -= 4;
										healthBonus += 4;

										player.score += 4;

										if (player.health < 0) {
											healthBonus += player.health;
											player.score += player.health;

											player.health = 0;
										}
									} else {
										// The overshoot is handled as in the time tally: health
										// 100 becomes -28, so healthBonus nets 128-28 = 100 and
										// health ends at exactly 0.
										player.health -= 128;
										healthBonus += 128;

										player.score += 128;

										if (player.health < 0) {
											healthBonus += player.health;
											player.score += player.health;

											player.health = 0;
										}
									}
								} else {
									tallyWait++;

									if (anyKeyPressed || tallyWait > 35) {
										if (player.wins == 2) {
											stopMusic();

											setScreen(20);
											return;
										}

										if (player.opponent.wins == 2) {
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

								if (anyKeyPressed || tallyWait > 35) {
									roundNumber++;

									opponent = null;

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
									opponent = new Fighter((short) opponentFighter, this, screenW - 30 - 25, 19, true, (short) opponentLevel);

									player.opponent = opponent;
									opponent.opponent = player;

									startRound();

									screen = 27;
									return;
								}
							}

							if (anyKeyPressed) {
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
				if ((player.move == 22 || opponent.move == 22) && !specialSound.isPlaying()) {
					specialSound.play(true);
				}

				if (effectPlaying && !effectSound.isPlaying()) {
					effectPlaying = false;
				}

				// A sound counts as finished only once its delay has reached 0 and playback has
				// stopped.
				if (impactPlaying && impactDelay == 0 && !impactSound.isPlaying()) {
					impactPlaying = false;
				}

				if (strikePlaying && strikeDelay == 0 && !strikeSound.isPlaying()) {
					strikePlaying = false;
				}

				if (blowPlaying && blowDelay == 0 && !blowSound.isPlaying()) {
					blowPlaying = false;
				}

				if (frameSkip <= 0) {
					updateScene();

					if (!roundOver) {
						// Once seven fighters are unlocked, the player's power refills at half
						// speed; power caps at 256.
						if (player.power < 256) {
							if (unlockedFighters >= 7) {
								if ((screenTicks & 1) == 0) {
									player.power++;
								}
							} else {
								player.power++;
							}

							if (player.power >= 256) {
								player.power = 256;
							}
						}

						if (opponent.power < 256) {
							opponent.power++;

							// An opponent of style 4 refills power at one and a half times the
							// normal rate.
							if (opponent.style >= 4 && opponent.style < 5 && (screenTicks & 1) == 0) {
								opponent.power++;
							}

							if (opponent.power >= 256) {
								opponent.power = 256;
							}
						}
					}

					if (roundOver) {
						player.handleInput(0, 0, false, false, false, false);
						opponent.handleInput(0, 0, false, false, false, false);
					} else {
						int punch = 0;
						int kick = 0;

						boolean up = upPressed;
						boolean down = downPressed;
						boolean left = leftPressed;
						boolean right = rightPressed;

						if (altLeftPressed) left = true;
						if (altUpPressed) up = true;
						if (altFirePressed) firePressed = true;
						if (altDownPressed) down = true;
						if (altRightPressed) right = true;

						// Easy controls turn any fire press into a random attack. Strengths 1, 2
						// and 3 are equally likely, and it is a punch 50% of the time (10% for
						// style 3), otherwise a kick.
						if (easyControls) {
							if (autoAttackPressed) {
								firePressed = true;
							}

							if (firePressed) {
								firePressed = false;
								altFirePressed = false;
								autoAttackPressed = false;

								int roll;
								int strength;

								if ((roll = random(300)) < 100) {
									strength = 1;
								} else if (roll < 200) {
									strength = 2;
								} else {
									strength = 3;
								}

								int punchChance = 50;

								if (player.style == 3) {
									punchChance = 10;
								}

								if (random(100) < punchChance) {
									punch = strength;
									kick = 0;
								} else {
									punch = 0;
									kick = strength;
								}
							}
						} else if (!player.body.mirrored) {
							if (lightKickPressed) {
								kick = 1;
							}

							if (mediumKickPressed) {
								kick = 2;
							}

							if (firePressed) {
								kick = 3;
							}

							if (lightPunchPressed) {
								punch = 1;
							}

							if (mediumPunchPressed) {
								punch = 2;
							}

							if (heavyPunchPressed) {
								punch = 3;
							}
						} else {
							if (lightKickPressed) {
								kick = 3;
							}

							if (mediumKickPressed) {
								kick = 2;
							}

							if (firePressed) {
								kick = 1;
							}

							if (lightPunchPressed) {
								punch = 3;
							}

							if (mediumPunchPressed) {
								punch = 2;
							}

							if (heavyPunchPressed) {
								punch = 1;
							}
						}

						// Direction and attack keys are consumed on each processed frame; up and
						// down are not cleared here.
						altLeftPressed = false;
						altRightPressed = false;
						leftPressed = false;
						rightPressed = false;
						lightKickPressed = false;
						mediumKickPressed = false;
						altFirePressed = false;
						lightPunchPressed = false;
						mediumPunchPressed = false;
						heavyPunchPressed = false;
						firePressed = false;

						player.handleInput(punch, kick, up, down, left, right);
						opponent.handleInput(0, 0, false, false, false, false);
					}

					// The opponent's attack is resolved only when resolving the player's returns
					// false.
					if (!resolveAttack(player)) {
						resolveAttack(opponent);
					}

					// queued sound cues: wait out the delay, then clear the flag once playback ends
					if (firstCueDelay <= 0) {
						if (firstCuePlaying && !firstCueSound.isPlaying()) {
							firstCuePlaying = false;
						}
					} else {
						firstCueDelay--;
					}

					if (secondCueDelay <= 0) {
						if (secondCuePlaying && !secondCueSound.isPlaying()) {
							secondCuePlaying = false;
						}
					} else {
						secondCueDelay--;
					}

					if (thirdCueDelay <= 0) {
						if (thirdCuePlaying && !thirdCueSound.isPlaying()) {
							thirdCuePlaying = false;
						}
					} else {
						thirdCueDelay--;
					}

					if (fourthCueDelay <= 0) {
						if (fourthCuePlaying && !fourthCueSound.isPlaying()) {
							fourthCuePlaying = false;
						}
					} else {
						fourthCueDelay--;
					}

					if (fifthCueDelay <= 0) {
						if (fifthCuePlaying && !fifthCueSound.isPlaying()) {
							fifthCuePlaying = false;
						}
					} else {
						fifthCueDelay--;
					}

					if (sixthCueDelay <= 0) {
						if (sixthCuePlaying && !sixthCueSound.isPlaying()) {
							sixthCuePlaying = false;
						}
					} else {
						sixthCueDelay--;
					}

					if (seventhCueDelay <= 0) {
						if (seventhCuePlaying && !seventhCueSound.isPlaying()) {
							seventhCuePlaying = false;
						}
					} else {
						seventhCueDelay--;
					}

					if (eighthCueDelay <= 0) {
						if (eighthCuePlaying && !eighthCueSound.isPlaying()) {
							eighthCuePlaying = false;
						}
					} else {
						eighthCueDelay--;
					}

					if (ninthCueDelay <= 0) {
						if (ninthCuePlaying && !ninthCueSound.isPlaying()) {
							ninthCuePlaying = false;
						}
					} else {
						ninthCueDelay--;
					}

					if (tenthCueDelay <= 0) {
						if (tenthCuePlaying && !tenthCueSound.isPlaying()) {
							tenthCuePlaying = false;
						}
					} else {
						tenthCueDelay--;
					}

					if (eleventhCueDelay <= 0) {
						if (eleventhCuePlaying && !eleventhCueSound.isPlaying()) {
							eleventhCuePlaying = false;
						}
					} else {
						eleventhCueDelay--;
					}

					if (twelfthCueDelay <= 0) {
						if (twelfthCuePlaying && !twelfthCueSound.isPlaying()) {
							twelfthCuePlaying = false;
						}
					} else {
						twelfthCueDelay--;
					}

					// Each remaining slow-motion frame sets frameSkip to 4, so the scene updates
					// only on every fifth tick while the else branch counts down.
					if (slowMotionFrames > 0) {
						slowMotionFrames--;

						frameSkip = 4;
					}
				} else {
					frameSkip--;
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

					paused = false;
				}

				if (cancelPressed) {
					cancelPressed = false;

					if (quitPrompt) {
						paused = false;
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

			if (!paused) {
				if (confirmPressed) {
					// While the current step is complete, confirm adds 1000 to stepTimer, so the
					// step ends on this same tick instead of opening the pause.
					if (stepComplete && tutorialStep < tutorialStepCount) {
						stepTimer += 1000;
					} else {
						confirmPressed = false;

						paused = true;
						quitPrompt = false;

						pauseTicks = 0;
					}
				}

				// From step 11 on, health, power and the clock are topped up every tick.
				if (tutorialStep > 10) {
					player.stunned = false;

					if (player.health < 255) {
						player.health += 4;
					} else {
						player.health = 255;
					}

					if (opponent.health < 255) {
						opponent.health += 4;
					} else {
						opponent.health = 255;
					}

					if (player.power < 255) {
						player.power += 2;
					} else {
						player.power = 256;
					}

					timeLeft++;

					if (timeLeft > roundTime) {
						timeLeft = roundTime;
					}
				}

				if (cancelPressed) {
					cancelPressed = false;

					paused = true;
					quitPrompt = true;

					pauseTicks = 0;
				}

				int punch = 0;
				int kick = 0;

				boolean up = upPressed;
				boolean down = downPressed;
				boolean left = leftPressed;
				boolean right = rightPressed;

				if (altLeftPressed) left = true;
				if (altUpPressed) up = true;
				if (altFirePressed) firePressed = true;
				if (altDownPressed) down = true;
				if (altRightPressed) right = true;
				if (autoAttackPressed) firePressed = true;

				if (firePressed) {
					firePressed = false;
					altFirePressed = false;
					autoAttackPressed = false;

					int roll;
					int strength;

					if ((roll = random(300)) < 100) {
						strength = 1;
					} else if (roll < 200) {
						strength = 2;
					} else {
						strength = 3;
					}

					int punchChance = 50;

					if (player.style == 3) {
						punchChance = 10;
					}

					if (random(100) < punchChance) {
						punch = strength;
						kick = 0;
					} else {
						punch = 0;
						kick = strength;
					}
				}

				opponent.aiEnabled = false;

				player.handleInput(punch, kick, up, down, left, right);

				// The opponent stands 60 pixels ahead of the player while the player's attack is
				// resolved and 30 pixels ahead the rest of the time.
				opponent.body.x = player.body.x + 60;
				opponent.body.drawX = player.body.drawX + 60;

				resolveAttack(player);

				opponent.body.x = player.body.x + 30;
				opponent.body.drawX = player.body.drawX + 30;

				leftPressed = false;
				rightPressed = false;

				// the current step is done once the player performs one of its moves
				if (tutorialStep < tutorialStepCount) {
					if (byteBuffer[tutorialStep] > 0) {
						for (int move = 0; move < byteBuffer[tutorialStep]; ++move) {
							if (player.move == byteGrid[tutorialStep][move]) {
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

							paused = true;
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

							// The new step's moves are flagged in hintedMoves; the values in each
							// byteGrid row are used as indices into that array.
							for (int move = 0; move < byteBuffer[tutorialStep]; ++move) {
								player.hintedMoves[byteGrid[tutorialStep][move]] = true;
							}
						}
					}
				}
			} else {
				player.handleInput(0, 0, false, false, false, false);

				opponent.body.x = player.body.x + 30;
				opponent.body.drawX = player.body.drawX + 30;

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
						paused = false;
						return;
					}

					quitPrompt = true;
					pauseTicks = 0;
				}
			}
		}
	}
}
