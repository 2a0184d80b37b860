/*
 * Draws one frame of a MIDP game canvas chosen by `mode`: the nickname prompt and connecting
 * screen, title, region and server lists, the field view with actors and roaming monsters, the
 * turn-based battle view, and overlays such as dialogs, banners and fades. `paint` also moves the
 * game forward. Timers, typewriter text, monster wandering, encounter checks, battle resolution
 * and mode changes all advance once per repaint, so the repaint rate sets the game speed. The
 * field and battle branches share the `actors`, `itemRecords`, `battleStats`, `cutsceneData`,
 * `cooldowns` and `dropTable` arrays. A change of screen is finished by the fade block at the end,
 * which calls `setStage(pendingMode)`.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas {
	public boolean enabled;
	public boolean blinkActive;
	public short blinkTimer;
	public char[][] textLines = new char[2][];
	public char[][] messages = new char[100][];
	public boolean eventLocked;
	public byte subMode;
	public byte dialogPage;
	public byte[] listCounts = new byte[7];
	public int listIndex;
	public int lastKey = -1;
	public boolean paused;
	public boolean confirmDelete;
	/**
	 * Drawing helper that supplies framed boxes, headers, numbers, list screens and button
	 * animations; it is not the canvas that gets painted.
	 */
	public ScreenCanvas heroState = new ScreenCanvas();
	public boolean hitRightSide;
	public short[] valueTable;
	public char[] nameBuffer;
	public short[] damageList = new short[5];
	public boolean ready;
	public byte[][] itemSlots = new byte[20][2];
	public byte popupTimer;
	/**
	 * Starts at -1. A value of 0 shows labels from `textTable[4]`, `dialog` and the age line; 1
	 * shows `messages` labels, tile coordinates and `nameBuffer`.
	 */
	public byte pageIndex = -1;
	public boolean itemGridVisible;
	public int gold2;
	public int experience2;
	public boolean rewardPopup;
	public boolean hideDamage;
	public byte attackFrame = 0;
	public boolean fadingOut;
	public boolean active;
	public short fadeAlpha;
	public byte animStep;
	public Image[] images;
	public boolean attackEffect;
	public byte[][] extraData;
	public byte currentNpc;
	public byte[] dialogStep = new byte[10];
	public boolean canPickup = true;
	public char[][] dialog;
	public char[][][] dialogLines;
	public byte borderStyle;
	public int agility2;
	public int attack;
	public int combo;
	public boolean statusPhase;
	public byte activeUnit;
	public byte armor;
	public int bossHp = 0;
	/**
	 * Inventory rows, indexed as `column * 6 + cursorIndex`; element 11 is the value shown in the
	 * mode 40 info popup.
	 */
	public short[][] bagSlots = new short[30][14];
	public char[][] itemLabels;
	public boolean updateNeeded;
	public int ageDays = 0;
	public char[][][] dialogs;
	public int delay = 0;
	public byte maxCombo = 5;
	public short currentTarget;
	public Image backImage;
	/**
	 * Per battle slot: slots 0 to 4 are the left side and 5 to 9 the right. A value of -2 marks an
	 * empty or defeated slot, and 2 marks an offline monster. Bit 15 also selects the sprite data
	 * index.
	 */
	public short[] cooldowns = new short[10];
	public short[][] battleStats;
	public boolean hasPending;
	public byte actorIndex;
	public byte cursorSlot = -1;
	public byte difficultyLevel;
	public int animFrame = 0;
	/**
	 * Screen positions: rows 0 to 9 belong to the battle slots, row 10 is the attack position used
	 * for slots 0 to 4 and row 11 the one for slots 5 to 9.
	 */
	public short[][] dropTable = new short[12][2];
	public boolean inMatch;
	public boolean targetMarker;
	public int cameraY;
	public byte cursorSlot2;
	public byte count;
	public short[] dropQueue;
	public byte dropCount;
	public boolean onlineBattle;
	public boolean valueInfoVisible;
	public boolean itemInfoVisible;
	public boolean encounterBlocked;
	public byte lastMove = -1;
	public boolean battleMode = false;
	public boolean loadingMap;
	public boolean firstFrame = true;
	public boolean helpShown;
	public char[] chatText;
	public boolean bossActive;
	/**
	 * Pending banner queue that runs parallel to `nameList`: bytes 0 to 2 are the text colour and
	 * byte 3 is an optional icon frame.
	 */
	public byte[][] actorStates = new byte[40][4];
	/**
	 * Colour and icon bytes for the `chatLog` history, shifted in step with it.
	 */
	public byte[][] actorFlags = new byte[40][4];
	public Random random = new Random();
	public SpriteRenderer activeSprite;
	public char[][] menuItems2;
	public char[][][] textTable;
	public char[][][] menuItems;
	public char[][][][] animations;
	public char[][] nameList = new char[40][];
	public char[][] chatLog = new char[40][];
	public byte lastDirection = -1;
	public String chatLine;
	public short chatScroll;
	public byte column;
	public byte cursorIndex;
	public byte cursorY2;
	public byte agility;
	public byte effectPhase;
	public byte delayFrames;
	public byte pendingMode;
	/**
	 * Frame counters reset whenever `moveActor` returns true: entries 0 to 99 belong to `actors`,
	 * and 100 to 119 to the 20 `itemRecords`.
	 */
	public byte[] monsterCooldowns = new byte[120];
	public byte chapter;
	/**
	 * In battle, `stats[8]` and `stats[9]` hold the player's used health and mana against the
	 * maxima in `stats[14]` and `stats[15]`, so the bars show what remains.
	 */
	public short[] stats = new short[17];
	public int[] counters = new int[3];
	public byte[] equipment2 = new byte[7];
	/**
	 * Each row: elements 1 and 2 are the position used for distance tests and, shifted right by 4,
	 * for the tile; elements 3 and 4 are the drawn position the camera follows; element 5 holds
	 * flag bits 13, 14 and 15.
	 */
	public short[][] actors = new short[100][6];
	public int goal;
	public byte[][] enemies;
	public short[][] battleGrid;
	public byte borderStyleValue;
	public boolean nearExit;
	public boolean listOpen;
	public boolean listDetail;
	/**
	 * Roaming monsters: element 0 is the monster type (-1 ends the list), 1 and 2 the target, 3
	 * and 4 the position, and 5 the group size minus one.
	 */
	public short[][] itemRecords = new short[20][8];
	public short[] bossTable;
	public int[] cameraOffset;
	public int elapsedTime;
	public byte combo_timer = 0;
	public byte languageId;
	public DataInputStream dataStream;
	public byte animationIndex;
	public char[][] monsterLabels;
	/**
	 * The first two entries are on/off options shown on the mode 15 screen.
	 */
	public boolean[] flags = new boolean[3];
	public byte mode;
	public byte[][] actorMeta = new byte[100][3];
	public char[][] helpLines = new char[15][];
	/**
	 * Indexed as [battle slot][effect kind][0 = remaining duration, 1 = amount]. Kind 2 is applied
	 * to health and kind 3 to mana between turns, and kind 8 blocks a unit from acting.
	 */
	public short[][][] cutsceneData = new short[10][12][2];
	public boolean initialized;
	public boolean exiting;
	public byte damageFrame;
	public char[][] headerText;

	/**
	 * Runs once per repaint. A fresh `SpriteRenderer` is wrapped around the `Graphics` object of
	 * this call, because that object is only valid during the call.
	 */
	public final void paint(Graphics graphics) {
		activeSprite = new SpriteRenderer(graphics);
		// Font face 0, style 0 and size 8 are the `FACE_SYSTEM`, `STYLE_PLAIN` and `SIZE_SMALL`
		// constants.
		graphics.setFont(Font.getFont(0, 0, 8));
		switch (mode) {
			case -4:
				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, 0, 176, 220);
				graphics.setColor(255, 255, 0);
				// Anchor 17 is `HCENTER|TOP`, so text is centred on x = 88, half of the 176-pixel
				// screen width.
				graphics.drawString("\u8bf7\u8f93\u5165\u56db\u5b57\u7b26\u4ee5\u5185\u6635\u79f0", 88, 40, 17);
				graphics.drawString("\u5982\uff1a1234", 88, 55, 17);
				graphics.drawString("ABCD", 88, 70, 17);
				graphics.drawString("abcd", 88, 85, 17);
				graphics.drawString("\u6c49\u6b66\u5927\u5e1d", 88, 100, 17);
				graphics.drawString("$%&@", 88, 115, 17);
				graphics.drawString("+-*/", 88, 130, 17);
				heroState.animateButtons(graphics);
				// falls through to the connecting screen
			case -1:
				// Counts up once per frame and saturates at 254: on reaching 255 it steps back.
				if (++fadeAlpha > 254) {
					fadeAlpha--;
				}
				// The text appears only after about 100 frames on this screen.
				if (fadeAlpha > 100) {
					graphics.setColor(255, 255, 0);
					graphics.drawString("\u6b63\u5728\u8fde\u63a5\u670d\u52a1\u5668", 88, 30, 17);
					graphics.drawString("\u8bf7\u7a0d\u5019", 88, 45, 17);
				}
				// The counter is placed in the top byte of the colour value passed to `setColor`.
				graphics.setColor(fadeAlpha << 24);
				graphics.fillRect(0, 0, 176, 220);
				break;
			case 0:
				heroState.drawHeader(graphics, cursorIndex);
				graphics.setColor(255, 255, 255);
				graphics.drawString("\u63095\u952e\u6216\u786e\u5b9a\u952e\u8fdb\u5165", 88, 202, 17);
				break;
			case 1:
				heroState.drawTitledBox(graphics, activeSprite, 26, 0, 121, 220, "\u9009\u62e9\u533a\u57df");
				drawLines(graphics, menuItems2, 26, 98);
				graphics.drawString("\u63095\u952e\u6216\u786e\u5b9a\u952e\u8fdb\u5165", 88, 202, 17);
				break;
			case 2:
				heroState.drawTitledBox(graphics, activeSprite, 21, 0, 128, 220, "\u9009\u62e9\u670d\u52a1\u5668");
				drawLines(graphics, textTable[chapter], 21, 107);
				graphics.drawString("\u63095\u952e\u6216\u786e\u5b9a\u952e\u8fdb\u5165", 88, 202, 17);
				break;
			case 5:
			case 6:
			case 7:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 18:
			case 19:
			case 20:
			case 21:
			case 23:
			case 30:
			case 40:
			case 44:
			case 45:
				// All field modes share this branch; it is skipped while help is shown or a battle
				// is being drawn.
				if (!helpShown && !battleMode) {
					// The blink state lasts 300 frames and then turns itself off.
					if (blinkActive && ++blinkTimer > 300) {
						blinkTimer = 0;
						blinkActive = false;
					}
					// During a boss scene only the top tile layer is drawn, and the rest of the
					// frame, including the fade handling, is skipped.
					if (bossActive) {
						drawTiles(graphics, true);
						return;
					}
					// The camera follows the player's drawn position, 20 pixels above it. Element
					// 0 of the result is subtracted from x and element 1 from y.
					cameraOffset = setScrollTarget(actors[0][3], actors[0][4] - 20);
					drawTiles(graphics, false);
					if (extraData != null) {
						// Turns 0 when any object is on screen. `canPickup` is re-armed only on a
						// frame with no object visible, so a script does not fire again while the
						// player stays nearby.
						int noneVisible = 1;
						for (byte id = 0; id < extraData.length; id++) {
							// Object tiles are 16 pixels wide, so a shift by 4 converts to pixels.
							// For example, tile (5, 3) with camera (40, 0) lands at (40, 48),
							// which is inside the 0 to 180 by 0 to 220 window.
							if ((extraData[id][1] << 4) - cameraOffset[0] > 0 && (extraData[id][1] << 4) - cameraOffset[0] < 180
									&& (extraData[id][2] << 4) - cameraOffset[1] > 0 && (extraData[id][2] << 4) - cameraOffset[1] < 220) {
								int mx = extraData[id][1] << 4;
								int my = extraData[id][2] << 4;
								noneVisible = 0;
								// Bit 7 hides the object's image, and bits 4 to 6 pick one of
								// eight `images`. Anchor 33 is `HCENTER|BOTTOM`.
								if ((extraData[id][0] & 0x80) == 0) {
									graphics.drawImage(images[extraData[id][0] >> 4 & 7], (extraData[id][1] << 4) - cameraOffset[0],
											(extraData[id][2] << 4) - cameraOffset[1], 33);
								}
								if (pageIndex == 0) {
									drawOutlinedText(graphics, monsterLabels[id], mx - cameraOffset[0], my - cameraOffset[1] - 35, 16776960);
								}
								// The low bits choose the marker frame drawn 15 pixels above the
								// object: kinds 0 and 1 share frame 0, kind 2 uses frame 1, and a
								// low nibble of 6 uses frame 2.
								if ((extraData[id][0] & 7) < 2) {
									drawFrame(graphics, activeSprite, mx - cameraOffset[0], my - cameraOffset[1] - 15, 4, 0, 0, 0);
								}
								if ((extraData[id][0] & 7) == 2) {
									drawFrame(graphics, activeSprite, mx - cameraOffset[0], my - cameraOffset[1] - 15, 4, 0, 1, 0);
								}
								if ((extraData[id][0] & 0xf) == 6) {
									drawFrame(graphics, activeSprite, mx - cameraOffset[0], my - cameraOffset[1] - 15, 4, 0, 2, 0);
								}
								// a scripted object close to the player triggers its script once
								if (Math.abs(mx - actors[0][1]) < 40 && Math.abs(my - actors[0][2]) < 40
										&& (extraData[id][0] & 8) == 8 && canPickup && lastMove == -1) {
									// The object must be within 40 pixels on both axes and carry
									// bit 3. A non-null script stream switches sets, and pickup is
									// disarmed either way until no object is on screen.
									dataStream = runScript(extraData[id]);
									if (dataStream != null) {
										switchSet();
									}
									canPickup = false;
								}
							}
						}
						if (noneVisible != 0) {
							canPickup = true;
						}
					}
					// Scans all 100 actor rows. `firstFrame` is cleared as soon as any row after
					// the first is reached, or when `lastMove` is positive.
					for (int i = 0; i < 100; i++) {
						if (i > 0 || lastMove > 0) {
							firstFrame = false;
						}
						if (actors[i] != null) {
							// Runs once after a map load, on the first non-null actor. The
							// argument is 0 when the map has roaming monsters and -1 otherwise.
							// After that the player is re-placed if standing on a blocked spot or
							// if `equipment2[4]` is negative.
							if (loadingMap) {
								if (battleGrid != null) {
									releaseImages(0);
								} else {
									releaseImages(-1);
								}
								loadingMap = false;
								if (isBlockedAt(actors[0][1], actors[0][2]) || equipment2[4] < 0) {
									placeActor(actors[0], -1, -1);
								}
							}
							char[] tempRes = null;
							if (pageIndex == 0) {
								tempRes = textTable[4][i];
							}
							if (pageIndex == 1) {
								tempRes = messages[i];
							}
							// The last argument packs the three `actorMeta` bytes into one RGB
							// value, so (1, 2, 3) gives 0x010203.
							if (moveActor(graphics, activeSprite, actors[i], tempRes, monsterCooldowns[i], (byte) 6, actors[i][5] >> 15 & 1, actors[i][5],
									(byte) 0, (byte) 0, (actorMeta[i][0] << 16) + (actorMeta[i][1] << 8) + (actorMeta[i][2] & 0xff))) {
								monsterCooldowns[i] = 0;
							} else {
								monsterCooldowns[i]++;
							}
							// Bit 14 draws a 15 by 13 slice of `backImage` over the actor, using
							// the clip. The clip is then restored for later drawing.
							if ((actors[i][5] & 0x4000) == 16384) {
								graphics.setClip(actors[i][3] - cameraOffset[0] - 11, actors[i][4] - cameraOffset[1] - 14, 15, 13);
								graphics.drawImage(backImage, actors[i][3] - cameraOffset[0] - 11, actors[i][4] - cameraOffset[1] - 14, 20);
								graphics.setClip(0, 0, 170, 220);
							}
							// Bit 13 draws a 40 by 14 slice. The image is placed 15 pixels left of
							// the clip so that a different part of `backImage` shows.
							if ((actors[i][5] & 0x2000) == 8192) {
								graphics.setClip(actors[i][3] - cameraOffset[0] - 21, actors[i][4] - cameraOffset[1] - 13, 40, 14);
								graphics.drawImage(backImage, actors[i][3] - cameraOffset[0] - 36, actors[i][4] - cameraOffset[1] - 13, 20);
								graphics.setClip(0, 0, 176, 220);
							}
						}
					}
					// The attack effect steps one frame of sprite set 5 per repaint until
					// `drawFrame` reports the end. It waits while a fade-in, reward popup or label
					// delay is showing.
					if (attackEffect && !this.active && !rewardPopup && delayFrames == 0) {
						if (drawFrame(graphics, activeSprite, actors[0][3] - cameraOffset[0], actors[0][4] - cameraOffset[1], 5, 0, 0, attackFrame)) {
							attackEffect = false;
							attackFrame = 0;
						} else {
							attackFrame++;
						}
					}
					// `battleGrid` is non-null only on maps with roaming monsters; `firstFrame` is
					// set again here.
					if (battleGrid != null) {
						firstFrame = true;
						// Stops at the first record whose type is -1, or after 20 records.
						for (int index = 0; index < 20 && itemRecords[index][0] != -1; index++) {
							char[] tempRes = null;
							if (pageIndex == 0) {
								tempRes = dialog[itemRecords[index][0]];
							}
							// Roaming monsters use `itemSlots` as their step values and are drawn
							// with white labels.
							if (moveActor(graphics, activeSprite, itemRecords[index], tempRes, monsterCooldowns[100 + index], (byte) 3, 2, 0,
									itemSlots[index][0], itemSlots[index][1], 16777215)) {
								monsterCooldowns[100 + index] = 0;
							} else {
								monsterCooldowns[100 + index]++;
							}
							// touching a roaming monster starts a battle
							if (menuItems == null && !encounterBlocked && !eventLocked && lastMove <= 0
									&& Math.abs(itemRecords[index][3] - actors[0][1]) <= 16
									&& Math.abs(itemRecords[index][4] - actors[0][2]) <= 16 && !onlineBattle && !listOpen) {
								currentNpc = (byte) itemRecords[index][0];
								count = (byte) (itemRecords[index][5] + 1);
								startLevel();
								break;
							}
						}
						// Every 21 frames each monster picks a random axis and a value from 0 to
						// 1023. The step on that axis is +16 if the value is above the old target
						// and -16 otherwise; for example, 700 against 500 gives +16. Both targets
						// are then overwritten: the monster chases the player when within 64
						// pixels, or holds its current position otherwise.
						if (++combo_timer > 20) {
							for (int index = 0; index < 20; index++) {
								short target = (short) Math.abs(random.nextInt() % 1024);
								int axis = Math.abs(random.nextInt() % 2);
								if (target > itemRecords[index][axis + 1]) {
									itemSlots[index][axis] = 16;
								} else {
									itemSlots[index][axis] = -16;
								}
								itemRecords[index][axis + 1] = target;
								if (Math.abs(itemRecords[index][3] - actors[0][1]) <= 64 && Math.abs(itemRecords[index][4] - actors[0][2]) <= 64) {
									itemRecords[index][1] = actors[0][1];
									itemRecords[index][2] = actors[0][2];
								} else {
									itemRecords[index][2] = itemRecords[index][4];
									itemRecords[index][1] = itemRecords[index][3];
								}
							}
							combo_timer = 0;
						}
					}
					// The top tile layer is drawn after the actors so that it covers them.
					drawTiles(graphics, true);
					if (pageIndex == 0) {
						// `ageDays` is split into years of 365 days, so 800 days shows 2 and 70.
						drawOutlinedText(graphics, new String(ageDays / 365 + " \u5c81 " + ageDays % 365 + " \u5929").toCharArray(), 38, 18, 16776960);
					}
					if (bossTable != null) {
						ScreenCanvas.drawFrame(graphics, 33, 0, 110, 220, 0, true);
						drawLines(graphics, textTable[14], 33, 85);
					}
					// Mode 13 leaves the switch here, skipping the overlays below but still
					// running the fades.
					if (mode == 13) {
						heroState.drawModeScreen(graphics, 4);
						graphics.setClip(0, 0, 176, 220);
						drawLines(graphics, textTable[2], 33, 77);
						break;
					}
					// Labels for the two options are drawn at y = 90 and y = 111. The return skips
					// every later overlay and the fade handling.
					if (mode == 15) {
						heroState.drawOptionLabels(graphics, cursorIndex);
						graphics.setColor(0, 0, 0);
						for (byte option = 0; option < 2; option++) {
							if (flags[option]) {
								graphics.drawString("\u5f00", 106, 36 + option * 21 + 54, 20);
							} else {
								graphics.drawString("\u5173", 106, 36 + option * 21 + 54, 20);
							}
						}
						graphics.drawString(maxCombo + "", 113, 70, 20);
						return;
					}
					if (pageIndex == 1) {
						// Shows the player's position in tiles, which is the pixel position
						// shifted right by 4.
						drawOutlinedText(graphics, new String("x:" + (actors[0][1] >> 4) + " y:" + (actors[0][2] >> 4)).toCharArray(), 105, 20, 16776960);
						if (nameBuffer != null) {
							graphics.setColor(0);
							// The name is drawn twice in black, offset down and right, then once
							// in yellow on top, which gives it an outline.
							graphics.drawChars(nameBuffer, 0, nameBuffer.length, 3, 1, 0);
							graphics.drawChars(nameBuffer, 0, nameBuffer.length, 4, 0, 0);
							graphics.setColor(16776960);
							graphics.drawChars(nameBuffer, 0, nameBuffer.length, 3, 0, 0);
						}
					}
					if (chatText != null) {
						ScreenCanvas.drawFrame(graphics, 0, 0, 176, 21, 0, true);
						graphics.setColor(255, 255, 0);
						graphics.drawChars(chatText, 0, chatText.length, 5, 3, 20);
						heroState.animateButtons(graphics);
					}
					// The top-level list has 6 entries. In detail view, `listIndex` counts from 1,
					// so its entry count is `listCounts[listIndex - 1]`.
					if (listOpen) {
						if (!listDetail) {
							heroState.drawListScreen(graphics, activeSprite, 0, cursorIndex, 6);
						} else {
							heroState.drawListScreen(graphics, activeSprite, listIndex, cursorIndex, listCounts[listIndex - 1]);
						}
					}
					// `enemies` must be non-null here; its tile coordinates are multiplied by 16.
					// Within 25 pixels on both axes, label 1 is shown and the index is kept in
					// `borderStyleValue`.
					for (byte id = 0; id < enemies.length; id++) {
						if (Math.abs(actors[0][1] - enemies[id][1] * 16) < 25 && Math.abs(actors[0][2] - enemies[id][2] * 16) < 25) {
							drawLabel(graphics, 1);
							borderStyleValue = id;
							nearExit = true;
							break;
						}
						nearExit = false;
					}
					movePlayer(effectPhase, (byte) 6);
					// report the player's tile position when it changes
					if (!nearExit && lastMove <= 0 && ++languageId >= 6) {
						if (equipment2[3] != actors[0][1] >> 4 || equipment2[4] != actors[0][2] >> 4) {
							equipment2[3] = (byte) (actors[0][1] >> 4);
							equipment2[4] = (byte) (actors[0][2] >> 4);
							sendRecord((short) 19);
						}
						languageId = 0;
					}
					if (menuItems != null) {
						ScreenCanvas.drawFrame(graphics, 15, 28, 146, 67, cursorIndex, true);
						ScreenCanvas.drawFrame(graphics, 148, 87, 16, 16, cursorIndex, true);
						heroState.drawArrow(graphics, 153, 92, 1);
						graphics.setColor(0, 0, 0);
						if (animStep < menuItems[agility].length * menuItems[agility][0].length - 1) {
							animStep++;
						} else {
							animStep = 100;
						}
						if (animStep < 100) {
							for (byte line = 0; line < animStep / 8; line++) {
								graphics.drawChars(menuItems[agility][line], 0, 8, 25, 36 + line * 17, 20);
							}
							graphics.drawChars(menuItems[agility][animStep / 8], 0, animStep % 8, 25, 36 + animStep / 8 * 17, 20);
						} else {
							for (byte line = 0; line < 3; line++) {
								graphics.drawChars(menuItems[agility][line], 0, 8, 25, 36 + line * 17, 20);
							}
						}
						// Buttons animate only for pages between the first and the last.
						if (animations != null && animationIndex != 0 && animationIndex < animations.length - 1) {
							heroState.animateButtons(graphics);
						}
					}
					if (mode == 6) {
						drawStats(graphics, activeSprite);
					}
					if (mode == 20) {
						drawDialog(graphics, activeSprite, chatLog, (char[][]) null);
					}
					if (mode == 23) {
						drawDialog(graphics, activeSprite, (char[][]) null, helpLines);
					}
					if (mode == 40) {
						drawPanel(graphics, activeSprite);
						graphics.setColor(255, 255, 255);
						if (itemInfoVisible || valueInfoVisible) {
							// The popup shows element 11 of the selected bag slot, or `bossHp`
							// when `valueInfoVisible` is set. The two y offsets choose which part
							// of `pageIcon` falls inside the 23 by 12 clip.
							String tmp_item = new String(itemLabels[11]);
							String des_item = null;
							int item_tag = bagSlots[column * 6 + cursorIndex][11];
							if (valueInfoVisible) {
								tmp_item = new String(itemLabels[9]);
								item_tag = bossHp;
							}
							ScreenCanvas.drawFrame(graphics, -5, 60, 180, 38, 0, true);
							graphics.setClip(32, 73, 23, 12);
							if (valueInfoVisible) {
								graphics.drawImage(heroState.pageIcon, 32, 13, 0);
							} else {
								graphics.drawImage(heroState.pageIcon, 32, 1, 0);
							}
							heroState.drawNumber(graphics, item_tag, 70, 73, 0, 1);
						}
					}
					if (mode == 44) {
						heroState.drawModeScreen(graphics, 1);
						// `borderStyle` counts from 1 into `textLines`. The progress bar is `100 *
						// (counters[0] - elapsedTime) / (goal - elapsedTime)` pixels wide, so 50
						// of a span of 200 gives 25, and `goal` must differ from `elapsedTime`.
						if (borderStyle > 0) {
							graphics.drawString(new String(textLines[borderStyle - 1]), 45, 22, 20);
						}
						graphics.drawString("", 50, 29, 0);
						graphics.drawString(new String(headerText[0]), 50, 48, 0);
						graphics.drawString("", 50, 67, 0);
						heroState.drawNumber(graphics, attack, 50, 86, 0, 1);
						heroState.drawNumber(graphics, combo, 50, 105, 0, 1);
						heroState.drawNumber(graphics, agility2, 50, 124, 0, 1);
						heroState.drawNumber(graphics, stats[5], 50, 143, 0, 1);
						graphics.setColor(0, 255, 155);
						graphics.fillRect(50, 166, 100 * (counters[0] - elapsedTime) / (goal - elapsedTime), 6);
					}
					if ((mode == 19 || mode == 10) && !battleMode) {
						drawPanel(graphics, activeSprite);
					}
					if (mode == 45 || mode == 7 || mode == 12 || mode == 18 || mode == 9 || mode == 21 || mode == 10 || mode == 11) {
						drawPanel(graphics, activeSprite);
					}
					// The two reward boxes rise 8 pixels per frame. `popupTimer` runs from 0 to
					// 16, and the popup closes after that.
					if (rewardPopup) {
						ScreenCanvas.drawFrame(graphics, 5, 80 - popupTimer * 8, 93, 25, 0, true);
						graphics.setColor(0);
						graphics.drawString(new StringBuffer().append("\u91d1\u94b1+\u3000").append(gold2).toString(), 9, 84 - popupTimer * 8, 20);
						ScreenCanvas.drawFrame(graphics, 5, 105 - popupTimer * 8, 93, 25, 0, true);
						graphics.setColor(0);
						graphics.drawString(new StringBuffer().append("\u7ecf\u9a8c+\u3000").append(experience2).toString(), 9, 109 - popupTimer * 8, 20);
						if (++popupTimer > 16) {
							popupTimer = 0;
							rewardPopup = false;
						}
					}
					if (itemGridVisible) {
						heroState.animateButtons(graphics);
						heroState.animateButtons(graphics);
						for (int row = 0; row < 3; row++) {
							for (int col = 0; col < 4; col++) {
								graphics.setColor(0);
								graphics.drawRect(52 + col * 18, 75 + row * 18, 18, 18);
								drawFrame(graphics, activeSprite, 55 + col * 18, 78 + row * 18, 3, 0, row * 4 + col + 6, 0);
							}
						}
						heroState.drawCorners(graphics, 52 + cursorIndex * 18, 75 + cursorY2 * 18, 18, 18);
					}
				}
				break;
			case 41:
				// The slot screen. The delete prompt reads the name at `textTable[0][lastKey]`, so
				// `lastKey` must be a valid index while `confirmDelete` is set.
				drawSlots(graphics, activeSprite);
				graphics.drawString("\u6309\u786e\u5b9a\u952e\u62165\u952e\u7ee7\u7eed", 88, 69, 17);
				graphics.drawString("\u5220\u9664\u89d2\u8272\u9009\u53f3\u8fb9\u7684\u53c9", 88, 117, 17);
				if (confirmDelete) {
					graphics.setColor(255, 255, 0);
					ScreenCanvas.drawFrame(graphics, -2, 67, 180, 43, 0, true);
					graphics.drawString(new StringBuffer().append(new String(textTable[0][lastKey]))
							.append("\u5c06\u544a\u8001\u8fd8\u4e61\u3002").toString(), 10, 80, 0);
				}
				break;
			case 42:
				drawMenu(graphics, activeSprite);
				break;
			default:
				break;
		}
		// Battle drawing runs after the switch. Mode 8 reaches it through the default case, while
		// modes 10 and 18 also draw their field branch, which is skipped while `battleMode` is
		// set.
		if (battleMode && (mode == 8 || mode == 10 || mode == 18)) {
			// `delay` counts down here and is also the width in pixels of the bar drawn later.
			if (delay > 0) {
				delay--;
			}
			drawTiles(graphics, false);
			for (int battleIndex = 0; battleIndex < 10; battleIndex++) {
				if (cooldowns[battleIndex] != -2) {
					int dataIndex = 2;
					int level = 1;
					// Data index 2 is used only for an offline monster on the right side; every
					// other unit takes bit 15 of its `cooldowns` value. Left units use level 1 and
					// right units level 0.
					if (cooldowns[battleIndex] != 2 || onlineBattle || battleIndex < 5) {
						dataIndex = cooldowns[battleIndex] >> 15 & 1;
					}
					if (battleIndex >= 5) {
						level = 0;
					}
					// While an action is pending, units stay in place only for an area action
					// (`activeUnit` above 9), and then the `armor` slot is hidden. The acting
					// target is redrawn at attack position 10 or 11 below.
					if (!hasPending || hasPending && activeUnit > 9 && battleIndex != armor) {
						drawFrame(graphics, activeSprite, dropTable[battleIndex][0], dropTable[battleIndex][1], dataIndex, cooldowns[battleIndex], level, 0);
					}
					if (hasPending && battleIndex == battleStats[this.actorIndex][1] || exiting && hasPending && (battleIndex == activeUnit || battleIndex == armor)) {
						int realIndex = 11;
						if (battleIndex < 5) {
							realIndex = 10;
						}
						drawFrame(graphics, activeSprite, dropTable[realIndex][0], dropTable[realIndex][1], dataIndex, cooldowns[battleIndex], level, 0);
					}
					if (battleIndex == cursorSlot && onlineBattle) {
						drawOutlinedText(graphics, textTable[4][0], dropTable[battleIndex][0], dropTable[battleIndex][1] - 35, 16777215);
					}
				}
			}
			// Four command icons sit 20 pixels apart from x = 49, and the one at `cursorIndex` is
			// boxed.
			if (inMatch && mode == 8) {
				for (int i = 0; i < 4; i++) {
					drawFrame(graphics, activeSprite, 24 + i * 20 + 25, 72, 4, 0, i, 0);
					graphics.setColor(255, 255, 0);
					if (cursorIndex == i) {
						graphics.drawRect(24 + i * 20 + 25, 72, 16, 16);
					}
				}
			}
			// The marker shrinks by 2 pixels per side each frame over a six-frame cycle and fades
			// from yellow toward red.
			if (targetMarker) {
				graphics.setColor(255, 255 - animFrame * 50, 0);
				if (++animFrame > 5) {
					animFrame = 0;
				}
				graphics.drawRect(dropTable[cursorSlot2][0] - 12 + animFrame * 2, dropTable[cursorSlot2][1] - cameraY - 7 + animFrame * 2,
						24 - animFrame * 4, 25 - animFrame * 4);
			}
			// poison and paralysis indicators between turns
			if (statusPhase && !exiting) {
				// The status phase lasts 11 frames and shares `animFrame` with the marker. Then it
				// either skips turns when unit 0 has a kind 8 effect, or opens the command icons.
				if (++animFrame > 10) {
					animFrame = 0;
					statusPhase = false;
					if (cutsceneData[0][8][0] > 0) {
						advanceTurn((byte) -1);
						return;
					}
					inMatch = true;
					return;
				}
				for (int index = 0; index < 10; index++) {
					if (cutsceneData[index][2][1] > 0) {
						drawOutlinedText(graphics, new String("\u6bd2 -" + cutsceneData[index][2][1]).toCharArray(),
								dropTable[index][0], dropTable[index][1] - animFrame * 10, 65280);
					}
					if (cutsceneData[index][8][0] > 0) {
						drawOutlinedText(graphics, new String("\u9ebb").toCharArray(), dropTable[index][0], dropTable[index][1] - animFrame * 10 - 14,
								11842740);
					}
				}
				return;
			}
			// The action resolves only once `updateAnimations` returns -1.
			if (hasPending && !exiting && updateAnimations(graphics, activeSprite) == -1) {
				currentTarget = battleStats[this.actorIndex][1];
				// In a `battleStats` row, element 1 is the target (a value above 9 means all
				// units). Element 11 holds the amount in its low 15 bits, and element 9 shifted
				// right by 11 is the effect duration.
				if ((battleStats[this.actorIndex][11] & 0x7fff) >= 0 && currentTarget > -1) {
					// Element 10 stores the skill kind in bits 6 to 10 and the sign in bit 11. For
					// example, 0x0880 gives kind 2 with a multiplier of -1.
					int skillKind = (battleStats[this.actorIndex][10] & 0x7c0) >> 6;
					damageList[0] = (short) (battleStats[this.actorIndex][11] & 0x7fff);
					int mul = 1;
					// Kinds 0 and 1 deal damage through `applyDamage`; other kinds write a timed
					// effect into `cutsceneData`.
					if (skillKind != 0 && skillKind != 1) {
						if ((battleStats[this.actorIndex][10] & 0x800) == 2048) {
							mul = -1;
						}
						if (currentTarget > 9) {
							for (int i = 0; i < 10; i++) {
								int ok = 0;
								if (battleStats[i][0] != -1) {
									// The side is the slot divided by 5. A negative multiplier
									// targets the opposing side and a positive one the actor's own
									// side.
									if (mul == -1 && battleStats[i][0] / 5 != battleStats[this.actorIndex][0] / 5) {
										ok = 1;
									}
									if (mul == 1 && battleStats[i][0] / 5 == battleStats[this.actorIndex][0] / 5) {
										ok = 1;
									}
									if (ok != 0) {
										cutsceneData[battleStats[i][0]][skillKind][0] = (short) (battleStats[this.actorIndex][9] >> 11);
										cutsceneData[battleStats[i][0]][skillKind][1] = (short) (damageList[0] * mul);
										if (battleStats[i][0] >= 5) {
											hitRightSide = true;
										}
									}
								}
							}
						} else {
							cutsceneData[battleStats[this.actorIndex][1]][skillKind][0] = (short) (battleStats[this.actorIndex][9] >> 11);
							cutsceneData[battleStats[this.actorIndex][1]][skillKind][1] = (short) (damageList[0] * mul);
						}
					} else if (currentTarget > 9) {
						// An area hit damages every living opposing unit. `type` counts how many
						// have been hit so far.
						byte type = 0;
						for (int i = 0; i < 10; i++) {
							if (battleStats[i][0] != -1 && battleStats[i][0] / 5 != battleStats[this.actorIndex][0] / 5) {
								applyDamage(type, skillKind, i);
								if (i >= 5 || lastMove >= 0) {
									hitRightSide = true;
								}
								type++;
							}
						}
					} else {
						// `findSlot` maps the target's slot number to its `battleStats` row.
						applyDamage(0, skillKind, findSlot(currentTarget));
					}
				}
				// `actorIndex` stops at 9.
				if (this.actorIndex <= 8) {
					this.actorIndex++;
				}
				// Starts the 7-frame rising damage number phase.
				exiting = true;
				hasPending = false;
			}
			if (exiting) {
				// Numbers rise 15 pixels per frame. `hideDamage` suppresses only the number for a
				// left-side actor.
				if (activeUnit < 5 && !hideDamage) {
					drawOutlinedText(graphics, new String("" + Math.abs(damageList[0])).toCharArray(),
							dropTable[10][0], dropTable[10][1] - damageFrame * 15, 16711680);
				}
				if (activeUnit >= 5 && activeUnit < 10) {
					drawOutlinedText(graphics, new String("" + Math.abs(damageList[0])).toCharArray(),
							dropTable[11][0], dropTable[11][1] - damageFrame * 15, 16711680);
				}
				// For area actions, `hitRightSide` chooses which five slots show numbers.
				if (activeUnit > 9) {
					int first = 0;
					if (hitRightSide) {
						first = 5;
					}
					for (int i = first; i < first + 5; i++) {
						if (cooldowns[i] != -2) {
							drawOutlinedText(graphics, new String("" + Math.abs(damageList[0])).toCharArray(),
									dropTable[i][0], dropTable[i][1] - damageFrame * 15, 16711680);
						}
					}
				}
				// After the numbers finish, effects are applied and deaths are settled.
				if (++damageFrame > 6) {
					exiting = false;
					damageFrame = 0;
					hitRightSide = false;
					for (int i = 0; i < 10; i++) {
						if (battleStats[i][11] == -2) {
							cooldowns[battleStats[i][0]] = -2;
						}
						// Health use (element 3) and mana use (element 5) are adjusted by the kind
						// 2 and kind 3 amounts and clamped at 0. A unit whose use exceeds its
						// maximum (element 4) is defeated.
						if (battleStats[i][4] > 0) {
							battleStats[i][3] -= cutsceneData[battleStats[i][0]][2][1];
							if (battleStats[i][3] < 0) {
								battleStats[i][3] = 0;
							}
							battleStats[i][5] -= cutsceneData[battleStats[i][0]][3][1];
							if (battleStats[i][5] < 0) {
								battleStats[i][5] = 0;
							}
							if (battleStats[i][3] > battleStats[i][4]) {
								// defeated monsters may leave drops
								if (!onlineBattle && cooldowns[battleStats[i][0]] == 2) {
									for (byte index = 0; index < 3; index++) {
										if (Math.abs(random.nextInt() % 65535) < (battleGrid[currentNpc][19 + index * 2] & 0xffff)) {
											dropQueue[dropCount] = battleGrid[currentNpc][18 + index * 2];
											dropCount++;
										}
									}
								}
								cooldowns[battleStats[i][0]] = -2;
							}
						}
					}
					// If the player is alive, health and mana are copied back to `stats`, and the
					// amounts of effects whose duration is 0 or less are cleared.
					byte playerSlot = findSlot(cursorSlot);
					if (cooldowns[cursorSlot] != -2) {
						stats[8] = battleStats[playerSlot][3];
						stats[9] = battleStats[playerSlot][5];
						for (int i = 0; i < 10; i++) {
							for (byte j = 0; j < 14; j++) {
								if (cutsceneData[i][j][0] <= 0) {
									cutsceneData[i][j][1] = 0;
								}
							}
						}
					} else {
						// A defeated player sends record 198 once, guarded by `initialized`.
						// Health use is set to one below the maximum so that the bar stays at its
						// smallest width.
						if ((lastMove >= 0 || onlineBattle) && !initialized) {
							sendRecord((short) 198);
							initialized = true;
						}
						stats[8] = (short) (stats[14] - 1);
						stats[9] = battleStats[playerSlot][5];
					}
					byte leftAlive = 0;
					byte rightAlive = 0;
					for (int i = 0; i < 5; i++) {
						if (cooldowns[i] != -2) {
							leftAlive++;
						}
						if (cooldowns[i + 5] != -2) {
							rightAlive++;
						}
					}
					// With both sides standing, the next row from `actorIndex` that is placed,
					// alive, has an action and is not held by a kind 8 effect gets the turn. If
					// there is none, the status phase runs.
					if (leftAlive != 0 && rightAlive != 0) {
						for (int index = this.actorIndex; index < 10; index++) {
							if (battleStats[index][0] >= 0 && (battleStats[index][0] < 0 || cooldowns[battleStats[index][0]] != -2)
									&& battleStats[index][9] != -1 && cutsceneData[index][8][0] <= 0) {
								selectUnit(index);
								return;
							}
						}
						if (!initialized) {
							statusPhase = true;
						}
						return;
					}
					// If both sides fall, the right-side check comes last, so the result is 0
					// (win). Offline, a loss shows label 7 and a win label 11, through
					// `delayFrames - 1`.
					if (leftAlive == 0) {
						difficultyLevel = 1;
						if (!onlineBattle && lastMove < 0) {
							delayFrames = 8;
						}
					}
					if (rightAlive == 0) {
						difficultyLevel = 0;
						if (!onlineBattle && lastMove < 0) {
							delayFrames = 12;
						}
					}
					// Record 199 is sent for online or `lastMove`-driven battles, and for an
					// offline win with drops.
					if (onlineBattle || lastMove >= 0 || difficultyLevel == 0 && dropCount > 0) {
						attackFrame = 1;
						statusPhase = false;
						sendRecord((short) 199);
					}
					if (!onlineBattle && lastMove < 0 && difficultyLevel == 0) {
						// Rewards are multiplied by the group size, so a base of 10 against 3
						// monsters gives 30.
						addProgress(battleGrid[currentNpc][15] * count, battleGrid[currentNpc][17] * count, battleGrid[currentNpc][16] * count);
						rewardPopup = true;
					}
					if (difficultyLevel == 1 && !onlineBattle) {
						decayTimer();
					}
					if (lastMove < 0 && !onlineBattle) {
						startGame();
					}
					return;
				}
			}
			drawTiles(graphics, true);
			// Black bars 55 pixels high cover the top and bottom while an action is shown.
			if (hasPending || exiting) {
				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, 0, 176, 55);
				graphics.fillRect(0, 165, 176, 55);
				graphics.setColor(255, 255, 255);
				if (!onlineBattle && hasPending) {
					// Enemy rows (index 5 and above) show a line of speech while their
					// `dialogStep` is below 5.
					if (this.actorIndex >= 5 && dialogStep[this.actorIndex] < 5) {
						graphics.drawString(new String(dialogLines[currentNpc][dialogStep[this.actorIndex]]), 70, 5, 20);
					}
					graphics.drawChars(dialog[currentNpc], 0, dialog[currentNpc].length, 88, 203, 20);
				}
			}
			graphics.setColor(200, 200, 200);
			for (int i = 0; i < 2; i++) {
				graphics.drawRect(3, 3 + i * 5, 45, 5);
			}
			graphics.setColor(255, 0, 0);
			// The bar width is `43 * (max - used) / max`. For example, a maximum of 200 with 50
			// used gives 32 pixels.
			if (stats[14] > 0 && 43 * (stats[14] - stats[8]) / stats[14] > 0) {
				graphics.fillRect(4, 4, 43 * (stats[14] - stats[8]) / stats[14], 4);
			}
			graphics.setColor(0, 0, 255);
			if (stats[15] > 0 && 43 * (stats[15] - stats[9]) / stats[15] > 0) {
				graphics.fillRect(4, 9, 43 * (stats[15] - stats[9]) / stats[15], 4);
			}
			// small health and mana bars above the player's allies
			int groupStart = cursorSlot / 5 * 5;
			// `groupStart` is the first slot of the player's side, so `cursorSlot` 7 gives 5. Each
			// ally gets 14-pixel mini bars, and the health line is drawn only while use does not
			// exceed the maximum.
			for (int index = groupStart; index < 5 + groupStart; index++) {
				int resX = dropTable[index][0] - 8;
				int resY = dropTable[index][1] - 40;
				if (index != cursorSlot && cooldowns[index] != -2) {
					graphics.setColor(0, 0, 0);
					graphics.fillRect(resX, resY, 16, 5);
					graphics.setColor(226, 216, 255);
					graphics.drawLine(resX + 1, resY + 1, resX + 14, resY + 1);
					graphics.drawLine(resX + 1, resY + 3, resX + 14, resY + 3);
					graphics.setColor(255, 0, 0);
					byte unitSlot;
					if ((unitSlot = findSlot(index)) != -1) {
						if (battleStats[unitSlot][4] >= battleStats[unitSlot][3]) {
							graphics.drawLine(resX + 1, resY + 1, resX + 14 * (battleStats[unitSlot][4] - battleStats[unitSlot][3]) / battleStats[unitSlot][4],
									resY + 1);
						}
						graphics.setColor(0, 0, 255);
						graphics.drawLine(resX + 1, resY + 3, resX + 14 * (battleStats[unitSlot][6] - battleStats[unitSlot][5]) / battleStats[unitSlot][6],
								resY + 3);
					}
				}
			}
			if ((mode == 10 || mode == 18) && battleMode) {
				drawPanel(graphics, activeSprite);
			}
		}
		// Full-screen dialog: the page is chosen by `dialogPage`, and its lines are centred 30
		// pixels apart from y = 52.
		if (dialogs != null) {
			ScreenCanvas.drawFrame(graphics, 0, 0, 176, 220, 0, true);
			graphics.setColor(0, 0, 0);
			for (byte line = 0; line < dialogs[dialogPage].length; line++) {
				graphics.drawChars(dialogs[dialogPage][line], 0, dialogs[dialogPage][line].length, 88, 52 + 30 * line, 17);
			}
		}
		if (delay > 0) {
			drawBox(graphics, -1593835521, 36, 150, 102, 5);
			graphics.setColor(0, 0, 255);
			graphics.fillRect(37, 151, delay, 3);
		}
		// `delayFrames` is not counted down here; the label index is `delayFrames` minus one.
		if (delayFrames != 0) {
			drawLabel(graphics, delayFrames - 1);
		}
		// scrolling chat banner
		if (lastDirection >= 0 && chatLine != null && (mode == 5 || mode == 8) && !listOpen && !listDetail && !hasPending) {
			int bannerY = 0;
			// An all-white colour moves the banner to the bottom of the screen, at y = 199.
			if ((actorStates[0][0] & 0xff) == 255 && (actorStates[0][1] & 0xff) == 255 && (actorStates[0][2] & 0xff) == 255) {
				bannerY = 199;
			}
			drawBox(graphics, -1342177280, 0, bannerY, 200, 22);
			graphics.setColor(actorStates[0][0] & 0xff, actorStates[0][1] & 0xff, actorStates[0][2] & 0xff);
			// The text scrolls left by `5 + maxCombo * 3` pixels per frame, which is 20 when
			// `maxCombo` is 5. It starts at x = 196, and a line is done once it has scrolled its
			// length plus 196 pixels.
			graphics.drawString(chatLine, 148 - chatScroll * (5 + maxCombo * 3) + 48, bannerY + 3, 20);
			if (actorStates[0][3] >= 6) {
				// An icon is drawn 20 pixels ahead of the text for frames 6 and above.
				drawFrame(graphics, activeSprite, 128 - chatScroll * (5 + maxCombo * 3) + 48, bannerY + 3, 3, 0, actorStates[0][3], 0);
			}
			if (++chatScroll * (5 + maxCombo * 3) > chatLine.length() * (5 + maxCombo * 3) + 148 + 48) {
				chatScroll = 0;
				lastDirection--;
				if (chatLog[0] != null) {
					for (byte line = 39; line > 0; line--) {
						chatLog[line] = chatLog[line - 1];
						actorFlags[line][0] = actorFlags[line - 1][0];
						actorFlags[line][1] = actorFlags[line - 1][1];
						actorFlags[line][2] = actorFlags[line - 1][2];
						actorFlags[line][3] = actorFlags[line - 1][3];
					}
					chatLog[0] = new char[nameList[0].length];
					for (int index = 0; index < chatLog[0].length; index++) {
						chatLog[0][index] = nameList[0][index];
					}
					actorFlags[0][0] = actorStates[0][0];
					actorFlags[0][1] = actorStates[0][1];
					actorFlags[0][2] = actorStates[0][2];
					actorFlags[0][3] = actorStates[0][3];
				} else {
					int copied = 0;
					chatLog[0] = new char[nameList[0].length];
					for (int index = 0; index < chatLog[0].length; index++) {
						chatLog[0][index] = nameList[0][index];
					}
					actorFlags[0][0] = actorStates[0][0];
					actorFlags[0][1] = actorStates[0][1];
					actorFlags[0][2] = actorStates[0][2];
					actorFlags[0][3] = actorStates[0][3];
				}
				// Pops the front of the pending queue. The last slot is cleared, and the next
				// line, if there is one, becomes `chatLine`.
				for (byte line = 0; line < 39; line++) {
					nameList[line] = nameList[line + 1];
					actorStates[line][0] = actorStates[line + 1][0];
					actorStates[line][1] = actorStates[line + 1][1];
					actorStates[line][2] = actorStates[line + 1][2];
					actorStates[line][3] = actorStates[line + 1][3];
				}
				nameList[39] = null;
				try {
					if (nameList[0] != null) {
						chatLine = new String(nameList[0]);
					}
				} catch (Exception ignored) {
				}
			}
		}
		// Fade-in after a switch: the counter drops by 50 per frame, so 240 goes to 190, 140, 90
		// and 40, then resets.
		if (this.active) {
			if (fadeAlpha > 50) {
				fadeAlpha -= 50;
				graphics.setColor(fadeAlpha << 24);
				graphics.fillRect(0, 0, 176, 220);
			} else {
				this.active = false;
				fadeAlpha = 0;
			}
		}
		// fade out, then switch to the pending mode
		if (fadingOut) {
			// Clears `delay` so its bar disappears during the fade.
			delay = 0;
			graphics.setColor(fadeAlpha << 24);
			graphics.fillRect(0, 0, 176, 220);
			// Rising by 40 per frame from 0, the counter reaches 240 on the seventh frame, and
			// only then does the switch happen.
			if (fadeAlpha < 225) {
				fadeAlpha += 40;
			} else {
				// Leaving a battle: the saved state is loaded only after a win with a stream
				// present, and the stream is then dropped.
				if (mode == 8 && pendingMode == 5) {
					endBattle();
					if (difficultyLevel == 0 && dataStream != null) {
						loadState(dataStream);
					}
					if (dataStream != null) {
						dataStream = null;
					}
					pendingMode = 5;
				}
				// Entering a battle from the field or the connecting screen: images are released
				// and the battle prepared before `setStage`.
				if ((mode == 5 || mode == -1) && pendingMode == 8) {
					releaseImages(1);
					prepareBattle();
				}
				setStage(pendingMode);
				// In mode 3, the cursor starts on 1 when the first name entry is empty.
				if (mode == 3 && textTable[0][0] == null) {
					cursorIndex = 1;
				}
				fadingOut = false;
				this.active = true;
			}
		}
		// Leaves the colour white for whatever draws next.
		graphics.setColor(255, 255, 255);
	}
}
