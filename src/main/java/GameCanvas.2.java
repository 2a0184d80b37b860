/*
 * Turns key codes into state changes for a menu-driven game screen. keyPressed is one large
 * dispatcher keyed on mode and on a set of boolean flags that decide which overlay owns a key. A
 * key passes through fixed gates in order: a blocked battle slot, tab cycling, the digit remap,
 * open dialogs, chat text, overlays on the map, and then the per-mode handlers for title, slot,
 * map, bag, shop, battle, list and settings screens. Almost all state is in public fields, so a
 * handler mostly changes cursorIndex, column, flags and stage codes and leaves the rest to
 * setStage and sendRecord. Grid screens address a slot as column * 6 + cursorIndex, and moveCursor
 * keeps both parts in range.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas
{
	public boolean paused;
	public boolean optionLocked;
	public short currentValue;
	public int[] values;
	private int delayTimer = 0;
	public char[][] pairLines = new char[2][];
	public boolean editingValue;
	public byte animStep;
	public byte[] submenuSizes = new byte[7];
	public int frame3;
	public int lastKey = -1;
	public boolean tabCycling;
	public int tabIndex;
	public boolean confirmDialog;
	public ScreenCanvas heroScreen = new ScreenCanvas();
	public boolean reloadAfterDialog;
	/**
	 * Byte table. The upgrade step reads indices 113 to 124 of it, three bytes for each of four
	 * material grades, which fits inside the 125 bytes.
	 */
	public byte[] dataBuffer = new byte[125];
	public short[] upgradeMaterial;
	public short[] upgradeTarget;
	public byte enemyCount;
	public int eventIndex;
	public int coins;
	public byte stage;
	public byte pageIndex = -1;
	public boolean keyGridOpen;
	public boolean fled;
	public boolean switchPending;
	public boolean active;
	public byte textProgress;
	public byte selectedItem;
	public byte[][] spots;
	/**
	 * For each fighter, the enemyRecords index chosen for it in mode 18.
	 */
	public byte[] dialogStep = new byte[10];
	public int enteredValue = 0;
	/**
	 * Row 1, word 0, bits 10 to 12 give the hero type. Mode 8 uses it to pick a record, and mode
	 * 18 checks item types against it.
	 */
	public short[][] heroStats = new short[6][11];
	/**
	 * 30 bag slots of 14 shorts. Word 0 holds the item type in bits 13 to 15. Word 10 is a count,
	 * or upgrade flag bits for types below 3. Word 11 is the amount entered for sale, and words 12
	 * and 13 hold the high and low halves of the price typed in mode 40.
	 */
	public short[][] bagSlots = new short[30][14];
	public short[][] doorData;
	public boolean blinkActive;
	public char[][][] dialogs;
	public byte volume = 5;
	public Image backImage;
	public boolean offerReady;
	public boolean exitAfterDialog;
	/**
	 * One entry per battle slot, 0 to 9. The value -2 blocks all input for that slot and makes the
	 * turn search skip it.
	 */
	public short[] cooldowns = new short[10];
	public short[][] battleStats;
	public boolean hasPending;
	public byte cursorSlot = -1;
	public boolean attacking;
	public boolean dropped;
	public boolean inMatch;
	public boolean flashing;
	public byte cursorSlot2;
	public boolean offerSent;
	public boolean enteringPrice;
	public boolean enteringCount;
	public boolean editing;
	public boolean bossSeen;
	public char[] inputText;
	public byte lastMove = -1;
	public boolean battleMode = false;
	public boolean helpShown;
	public char[] chatText;
	public boolean bossActive;
	public MIDlet midlet;
	public Random random = new Random();
	public Flags clock = new Flags();
	public byte endingPhase = 0;
	public char[][] menuItems2;
	public char[][][] textTable;
	public char[][][] menuItems;
	public char[][][][] animations;
	public char[][] chatLog = new char[40][];
	public byte column;
	public byte cursorIndex;
	public byte cursorY2;
	public byte defense;
	public byte agility;
	public byte effectPhase;
	public byte delayFrames;
	public byte frame;
	public byte chapter;
	public short[] stats = new short[17];
	public int[] counters = new int[3];
	public byte[] equipment2 = new byte[7];
	/**
	 * Actor 0 words 1 and 2 are compared with spot coordinates shifted left by 4. Word 5 receives
	 * flag bits 0x2000 and 0x4000 from the trade actions.
	 */
	public short[][] actors = new short[100][6];
	/**
	 * Word 0 holds the type in bits 13 to 15 and a kind in its low 3 bits. Word 1 is the id
	 * matched against shop items. Word 5 bits 7 to 15 and word 8 low byte are costs. Word 8 high
	 * byte is the price growth in tenths, and word 9 is the owned level, capped at 10 by
	 * purchases.
	 */
	public short[][] enemyRecords = new short[40][10];
	public byte[][] eventEntries;
	public short[][] tradeList;
	public byte eventSlot;
	public boolean mapDirty;
	public boolean menuOpen;
	public boolean submenuOpen;
	public short[] resultSlots;
	public byte spotIndex;
	public DataInputStream dataStream;
	public char[][] itemNames2;
	public byte currentStage;
	public boolean[] flags = new boolean[3];
	public boolean autoSave = false;
	public byte mode;
	public int frame2;
	public short[][] shopItems;
	public char[][] shopNames;
	public char[][] creditLines = new char[40][];
	public char[][] helpLines = new char[15][];
	public short[][][] cutsceneData = new short[10][12][2];
	public int itemPrice = 0;
	public boolean exiting;

	/**
	 * Most gates return early, so a key is used by the first overlay that owns it. Moving a block
	 * changes which screen wins, and the remap must stay ahead of every check that tests -6 or -7.
	 */
	public final void keyPressed(int ch)
	{
		// While fighting, a slot whose cooldown is -2 ignores every key, including the dialog and
		// soft-key paths below.
		if (battleMode && cooldowns[cursorSlot] == -2)
		{
			return;
		}

		// Left and right wrap tabIndex over 0 to 3; for example, left from tab 0 gives tab 3. The
		// key is not consumed and keeps falling through the rest of the handler.
		if (tabCycling && (ch == -3 || ch == -4))
		{
			if (ch == -3)
			{
				if (--tabIndex < 0)
				{
					tabIndex = 3;
				}
			}
			if (ch == -4)
			{
				if (++tabIndex > 3)
				{
					tabIndex = 0;
				}
			}
			switch (tabIndex)
			{
				case 0 :
					setStage(6);
					break;
				case 1 :
					setStage(44);
					break;
				case 2 :
					setStage(23);
					break;
				case 3 :
					setStage(13);
					break;
				default :
					break;
			}
		}

		// outside mode 40 the number keys act as soft keys and arrows
		if (mode != 40)
		{
			if (ch == 55)
			{
				ch = -7;
			}
			if (ch == 53)
			{
				ch = -6;
			}
			if (ch == 50)
			{
				ch = -1;
			}
			if (ch == 56)
			{
				ch = -2;
			}
			if (ch == 52)
			{
				ch = -3;
			}
			if (ch == 54)
			{
				ch = -4;
			}
		}

		// Either soft key starts the shake and swing on heroScreen, even when a later gate
		// swallows the key.
		if (ch == -6 || ch == -7)
		{
			heroScreen.shakeOffset = 50;
			heroScreen.setSwing(ch);
		}
		// Any key clears delayFrames, except in mode 8 or while mapDirty is set, where the value
		// must survive the press.
		if (delayFrames != 0 && mode != 8 && !mapDirty)
		{
			delayFrames = 0;
		}

		// An open dialog treats any key as next page. With three pages, the third press sees
		// animStep reach 3, drops the dialog and, if exitAfterDialog is set, destroys the MIDlet.
		if (dialogs != null)
		{
			if (++animStep >= dialogs.length)
			{
				dialogs = null;
				animStep = 0;
				if (exitAfterDialog)
				{
					midlet.notifyDestroyed();
				}
			}
			return;
		}

		// Chat text responds only to the soft keys. Confirm sends 129, and sets lastMove to 1 only
		// if it was negative; back sends 130. Both dismiss the text, and every other key is
		// swallowed.
		if (chatText != null)
		{
			if (ch == -6)
			{
				if (lastMove < 0)
				{
					lastMove = 1;
					sendRecord((short) 129);
				}
				chatText = null;
			}

			if (ch == -7)
			{
				sendRecord((short) 130);
				chatText = null;
			}
			return;
		}

		if (ch == 49 && mode == 5)
		{
			// Key 1 cycles pageIndex through -1, 0, 1 and back to -1.
			if (++pageIndex > 1)
			{
				pageIndex = -1;
			}
		}

		// Key 0 opens submenu 5 directly, the same submenu the main menu reaches through row 4.
		if (ch == 48 && mode == 5)
		{
			frame3 = 5;
			cursorY2 = 0;
			defense = 0;
			cursorIndex = 0;
			submenuOpen = true;
			menuOpen = true;
			return;
		}

		// While bossSeen is set on the plain map, only back is accepted, and only once:
		// delayFrames 5 marks the request as sent, so repeat presses return early.
		if (bossSeen && mode == 5 && !menuOpen && !keyGridOpen)
		{
			if (delayFrames == 5)
			{
				return;
			}
			if (ch == -7)
			{
				delayFrames = 5;
				sendRecord((short) 53);
			}
			return;
		}

		if (editingValue && mode == 5 && !menuOpen && !keyGridOpen)
		{
			if (ch == -7)
			{
				sendRecord((short) 56);
				delayFrames = 14;
			}
			return;
		}

		if (editing)
		{
			return;
		}

		// The pound key sends 132 whenever lastMove is set. A lastMove of 0 is cleared by this,
		// while a positive value stays.
		if (lastMove >= 0 && ch == 35 && mode == 5)
		{
			sendRecord((short) 132);
			if (lastMove == 0)
			{
				lastMove = -1;
			}
		}

		// A positive lastMove freezes the plain map: any key just drops the current dialog text.
		if (lastMove > 0 && mode == 5 && !keyGridOpen && !menuOpen && !submenuOpen)
		{
			menuItems = null;
			return;
		}

		if (lastMove > 0 && delayFrames > 0)
		{
			return;
		}

		// Everything below runs only when no pending, exiting, switching or active state is set;
		// otherwise the key is dropped.
		if (!hasPending && !exiting && !switchPending && !active)
		{
			// Target selection inside a battle: arrows move the selection, confirm runs the turn
			// for the current fighter, and back returns to the command menu with all action flags
			// cleared.
			if (flashing)
			{
				moveSelection(ch);
				if (ch == -6)
				{
					advanceTurn(combatRound(cursorSlot));
				}
				if (ch == -7)
				{
					flashing = false;
					inMatch = true;
					dropped = false;
					attacking = false;
				}
				return;
			}

			if (helpShown)
			{
				return;
			}

			if (mode == -1)
			{
				return;
			}

			if (mode == 5 && ch == 42)
			{
				if (!bossSeen)
				{
					setStage(20);
				}
				return;
			}

			if (!menuOpen && mode == 5 && ch == 51)
			{
				bossActive = !bossActive;
				frame2 = 0;
				return;
			}

			if (!menuOpen && mode == 5 && ch == 57)
			{
				refreshNearby();
				return;
			}

			// Confirm on a map with an event waiting starts the event at eventSlot. Its first byte
			// goes into cursorY2 before record 24 is sent, and helpShown then blocks further keys
			// until something clears it.
			if (mode == 5 && menuItems == null && mapDirty && ch == -6)
			{
				helpShown = true;
				delayFrames = 0;
				cursorY2 = eventEntries[eventSlot][0];
				sendRecord((short) 24);
				setStage(-1);
				return;
			}

			// Two-entry menu: row 0 shows the start screen and row 1 exits.
			if (mode == 0)
			{
				moveCursor2(ch, 2);
				if (ch == -6)
				{
					if (cursorIndex == 0)
					{
						MainProg.display.setCurrent(MainProg.startScreen);
					}
					if (cursorIndex == 1)
					{
						midlet.notifyDestroyed();
					}
				}
			}

			if (mode == 1)
			{
				moveCursor2(ch, menuItems2.length);
				if (ch == -6)
				{
					chapter = 0;
					setStage(2);
				}
				return;
			}

			// Confirm copies the chosen entry's name into clock.text before sending 16. It then
			// swaps textTable for a small one, because the next screen only needs three rows.
			if (mode == 2)
			{
				moveCursor2(ch, textTable[chapter].length);
				if (ch == -6)
				{
					clock.text = new String(menuItems[chapter][cursorIndex]);
					sendRecord((short) 16);
					setStage(-1);
					textTable = new char[1][3][];
					releaseImages(0);
				}
				if (ch == -7)
				{
					chapter = 0;
					setStage(1);
				}
				return;
			}

			// Left and right set cursorIndex to 0 or 1 and reload the same text set. Confirm opens
			// the input box limited to 4 characters, and back returns to mode 41 through frame and
			// switchPending.
			if (mode == 42)
			{
				if (ch == -3 || ch == 52)
				{
					cursorIndex = 0;
					menuItems2 = loadTexts("sm0", 4, 11, 0);
				}
				if (ch == -4 || ch == 54)
				{
					cursorIndex = 1;
					menuItems2 = loadTexts("sm0", 4, 11, 0);
				}
				if (ch == -6)
				{
					if (ch == -6)
					{
						MainProg.inputBox.inputMode = 1;
						((TextBox) MainProg.inputBox).setMaxSize(4);
						MainProg.display.setCurrent(MainProg.inputBox);
					}
				}
				if (ch == -7)
				{
					frame = 41;
					switchPending = true;
				}
			}

			// Two-panel slot screen. A lastKey of -1 means the left panel, where cursorIndex runs
			// 0 to 2. Otherwise lastKey indexes textTable[0], and up and down step only onto
			// filled neighbours.
			if (mode == 41)
			{
				if (ch == -3)
				{
					lastKey = -1;
					cursorIndex = 0;
				}

				if (ch == -4 && textTable[0][0] != null)
				{
					lastKey = 0;
				}

				if (ch == -1 || ch == 52)
				{
					if (lastKey == -1)
					{
						if (--cursorIndex < 0)
						{
							cursorIndex = 0;
						}
					}
					else if (lastKey > 0 && textTable[0][lastKey - 1] != null)
					{
						lastKey--;
					}
				}

				if (ch == -2 || ch == 54)
				{
					if (lastKey == -1)
					{
						if (++cursorIndex > 2)
						{
							cursorIndex--;
						}
					}
					else if (lastKey != -1 && lastKey < 2 && textTable[0][lastKey + 1] != null)
					{
						lastKey++;
					}
				}

				if (mode == 41)
				{
					if (lastKey == -1)
					{
						if (ch == -6)
						{
							// A filled slot builds a fresh 18-row textTable that keeps only the
							// chosen name at [4][0]. An empty slot opens mode 42 instead.
							if (textTable[0][cursorIndex] != null)
							{
								effectPhase = cursorIndex;
								sendRecord((short) -55);
								MainProg.startScreen = null;
								char[] name = textTable[0][cursorIndex];
								textTable = new char[18][][];
								textTable[4] = new char[100][];
								textTable[4][0] = name;
								menuItems2 = null;
								setStage(-1);
								backImage = null;
								releaseImages(3);
							}
							else
							{
								frame = 42;
								menuItems2 = loadTexts("sm0", 4, 11, 0);
								switchPending = true;
							}
						}
					}
					else
					{
						if (ch == -6)
						{
							// Deleting takes two confirms: the first sets confirmDialog and the
							// second sends -4 for that index. The selection then moves up, and
							// falls back to the left panel when it drops below 0.
							if (confirmDialog)
							{
								effectPhase = (byte) lastKey;
								sendRecord((short) -4);
								lastKey--;
								if (lastKey < 0)
								{
									cursorIndex = 0;
								}
								confirmDialog = false;
							}
							else
							{
								confirmDialog = true;
							}
						}

						if (ch == -7)
						{
							confirmDialog = false;
							frame = 41;
						}
					}
				}
			}

			if (mode == 5)
			{
				// Character grid of 4 columns by 3 rows, clamped at the edges. On confirm, row 2,
				// column 3 gives 2 * 4 + 3 + 6 = 17, so the codes passed on run from 6 to 17.
				if (keyGridOpen)
				{
					if ((ch == -3 || ch == 52) && --cursorIndex < 0)
					{
						cursorIndex = 0;
					}
					if ((ch == -4 || ch == 54) && ++cursorIndex > 3)
					{
						cursorIndex = 3;
					}
					if ((ch == -1 || ch == 50) && --cursorY2 < 0)
					{
						cursorY2 = 0;
					}
					if ((ch == -2 || ch == 56) && ++cursorY2 > 2)
					{
						cursorY2 = 2;
					}
					if (ch == -6 || ch == 53)
					{
						keyGridOpen = false;
						cursorIndex = (byte) (cursorY2 * 4 + cursorIndex + 6);
						MainProg.display.setCurrent(MainProg.inputBox);
					}
					if (ch == -7)
					{
						keyGridOpen = false;
						MainProg.display.setCurrent(MainProg.inputBox);
					}
					return;
				}

				// Result list: confirm on a non-negative entry opens submenu 4 on that name, and
				// both keys drop the list and its text row.
				if (resultSlots != null)
				{
					moveCursor2(ch, textTable[14].length);
					if (ch == -6 && resultSlots[column * defense + cursorIndex] >= 0)
					{
						inputText = textTable[4][resultSlots[cursorIndex]];
						frame3 = 4;
						cursorY2 = 0;
						defense = 0;
						cursorIndex = 0;
						submenuOpen = true;
						menuOpen = true;
						resultSlots = null;
						textTable[14] = null;
					}
					if (ch == -7)
					{
						cursorY2 = 0;
						defense = 0;
						cursorIndex = 0;
						resultSlots = null;
						textTable[14] = null;
					}
					return;
				}

				if (menuItems != null)
				{
					try
					{
						if (ch == -6)
						{
							// The first confirm completes a partly shown line. Only a confirm on a
							// complete line moves agility to the next line.
							if (textProgress < 100)
							{
								textProgress = 100;
								return;
							}

							textProgress = 0;
							if (++agility >= menuItems.length)
							{
								// Past the last line of a page, the dialog ends when there is no
								// page set, when it is on page 0, or when it is on the page before
								// last. Otherwise the next page of animations is loaded.
								if (animations == null || currentStage == 0 || currentStage == animations.length - 2)
								{
									menuItems = null;
									animations = null;
									if (reloadAfterDialog)
									{
										loadState(dataStream);
									}
									else if (dataStream != null)
									{
										dataStream.close();
										dataStream = null;
									}

									reloadAfterDialog = false;
									currentStage = 0;
								}
								else
								{
									// One page earlier, the open stream supplies the next event. A
									// short is read and dropped, a byte becomes eventIndex, coins
									// resets, and loadState reads the rest.
									if (currentStage == animations.length - 3 && dataStream != null)
									{
										dataStream.readShort();
										eventIndex = dataStream.readByte();
										coins = 0;
										loadState(dataStream);
									}

									currentStage++;
									menuItems = animations[currentStage];
								}

								agility = 0;
							}
						}

						if (ch == -7)
						{
							// Back skips to the end unless the dialog sits on that event-loading
							// page with a stream open. In that case it restarts at page 0 after
							// reading the next event.
							if (animations == null || currentStage != animations.length - 3 || dataStream == null)
							{
								menuItems = null;
								animations = null;
								if (dataStream != null)
								{
									dataStream.close();
									dataStream = null;
								}

								currentStage = 0;
							}
							else
							{
								currentStage = 0;
								if (reloadAfterDialog)
								{
									loadState(dataStream);
								}

								short skipLength;
								// A positive length skips that many bytes before reading
								// eventIndex and the state. Zero or a negative length reads
								// nothing more.
								if (dataStream != null && !reloadAfterDialog && (skipLength = dataStream.readShort()) > 0)
								{
									dataStream.skip(skipLength);
									eventIndex = dataStream.readByte();
									coins = 0;
									loadState(dataStream);
								}

								menuItems = animations[currentStage];
							}

							agility = 0;
							reloadAfterDialog = false;
						}
						return;
					}
					catch (Exception ex)
					{
						return;
					}
				}

				// Reaching this point means no dialog is showing, so any stream still held is
				// dropped.
				dataStream = null;
				if (menuOpen)
				{
					if (submenuOpen)
					{
						// The submenu wraps at both ends. With submenuSizes[frame3 - 1] equal to
						// 4, up from row 0 gives row 3.
						if (ch == -1 && --cursorIndex < 0)
						{
							cursorIndex = (byte) (submenuSizes[frame3 - 1] - 1);
						}

						if (ch == -2 && ++cursorIndex >= submenuSizes[frame3 - 1])
						{
							cursorIndex = 0;
						}

						if (ch == -6)
						{
							// Cases 0 to 2 and 5 come from main-menu rows of the same number. Case
							// 3 comes from the result list, case 4 from main-menu row 4 or key 0,
							// and case 6 from mode 13.
							switch (frame3 - 1)
							{
								case 0 :
									if (bossSeen)
									{
										break;
									}
									if (cursorIndex == 0)
									{
										setStage(10);
									}

									if (cursorIndex == 1)
									{
										setStage(11);
									}

									if (cursorIndex == 2)
									{
										setStage(12);
									}

									if (cursorIndex == 3)
									{
										// Row 3 works only on stage 0 with equipment2[2] above 10;
										// otherwise the menu stays open.
										if (stage != 0 || equipment2[2] <= 10)
										{
											return;
										}
										setStage(40);
									}

									if (cursorIndex == 4)
									{
										if (optionLocked)
										{
											return;
										}
										// With a trade list present, row 4 starts value editing
										// and marks actor 0. Without one it only sets delayFrames
										// to 13.
										if (tradeList != null)
										{
											editingValue = true;
											sendRecord((short) 55);
											actors[0][5] |= 0x2000;
											break;
										}
										delayFrames = 13;
									}

									break;

								case 1 :
									// spotIndex was set by the proximity scan when this submenu
									// opened.
									if (cursorIndex == 0 && lastMove == -1)
									{
										dataStream = runScript(spots[spotIndex]);
										if (dataStream != null)
										{
											switchSet();
										}
									}

									if (cursorIndex == 1)
									{
										// The low 3 bits of the spot's first byte select the shop.
										// For example, 0x0A gives 2, so loadItems(3) runs. Values
										// of 3 or more set delayFrames to 10 instead.
										if ((spots[spotIndex][0] & 7) < 3)
										{
											loadItems((short) ((spots[spotIndex][0] & 7) + 1));
											setStage(7);
										}
										else
										{
											delayFrames = 10;
										}
									}

									if (cursorIndex == 2)
									{
										if ((spots[spotIndex][0] & 7) < 3)
										{
											setStage(9);
										}
										else
										{
											delayFrames = 10;
										}
									}

									if (cursorIndex == 3)
									{
										paused = true;
										// Row 3 always sets paused, and sends 210 only when the
										// low 4 bits of the spot byte equal 6.
										if ((spots[spotIndex][0] & 0xf) == 6)
										{
											sendRecord((short) 210);
											break;
										}
										delayFrames = 10;
									}

									break;

								case 2 :
									// Rows 0 and 2 to 4 leave tab cycling on, so left and right
									// can then switch between those screens.
									if (cursorIndex < 5 && cursorIndex != 1)
									{
										tabCycling = true;
										tabIndex = cursorIndex;
									}

									if (cursorIndex == 0)
									{
										setStage(6);
									}

									if (cursorIndex == 1)
									{
										setStage(45);
									}

									if (cursorIndex == 2)
									{
										setStage(44);
									}

									if (cursorIndex == 3)
									{
										setStage(23);
									}

									if (cursorIndex == 4)
									{
										setStage(13);
									}

									if (cursorIndex == 5)
									{
										setStage(18);
									}

									cursorIndex = 0;
									menuOpen = false;
									submenuOpen = false;
									return;

								case 3 :
									if (cursorIndex == 5)
									{
										sendRecord((short) 106);
									}

									if (cursorIndex == 4)
									{
										// Stores the current name in the first of the ten free
										// text slots; nothing happens when all ten are filled.
										for (byte i = 0; i < 10; i++)
										{
											if (textTable[2][i] == null)
											{
												textTable[2][i] = inputText;
												sendRecord((short) -10);
												if (cursorIndex == 5)
												{
													sendRecord((short) 106);
												}
												break;
											}
										}
									}

									if (cursorIndex == 2 && !offerSent && offerReady)
									{
										sendRecord((short) 20);
									}

									if (cursorIndex == 1)
									{
										sendRecord((short) 50);
										editing = true;
									}

									if (cursorIndex == 0)
									{
										MainProg.inputBox.inputMode = 2;
										cursorY2 = 0;
										cursorIndex = 0;
										keyGridOpen = true;
									}

									break;

								// Each row picks an input mode code and opens the character grid.
								// Row 5 instead opens the slot list, and only when slot 0 is
								// filled.
								case 4 :
									if (cursorIndex == 5)
									{
										if (textTable[2][0] != null)
										{
											setStage(13);
										}
										return;
									}
									if (cursorIndex == 0)
									{
										MainProg.inputBox.inputMode = 255;
									}

									if (cursorIndex == 4)
									{
										MainProg.inputBox.inputMode = 252;
									}

									if (cursorIndex == 1)
									{
										MainProg.inputBox.inputMode = 253;
									}

									if (cursorIndex == 2)
									{
										MainProg.inputBox.inputMode = 250;
									}

									if (cursorIndex == 3)
									{
										MainProg.inputBox.inputMode = 251;
									}

									if (cursorIndex == 6)
									{
										MainProg.inputBox.inputMode = 249;
									}

									keyGridOpen = true;
									cursorIndex = 0;
									cursorY2 = 0;
									break;

								case 5 :
									if (cursorIndex == 0)
									{
										setStage(15);
									}

									if (cursorIndex == 1)
									{
										sendRecord((short) 214);
									}

									if (cursorIndex == 2)
									{
										MainProg.inputBox.inputMode = 217;
										((TextBox) MainProg.inputBox).setString("\u5bf9\u65b9\u624b\u673a\u53f7");
										MainProg.display.setCurrent(MainProg.inputBox);
									}

									break;

								case 6 :
									if (cursorIndex == 1)
									{
										// Removes entry chapter and shifts the rest up. For
										// chapter 3, entries 4 to 9 move to 3 to 8 and entry 9
										// becomes null.
										for (byte i = chapter; i < 9; i++)
										{
											textTable[2][i] = textTable[2][i + 1];
										}
										textTable[2][9] = null;
										sendRecord((short) -10);
									}

									if (cursorIndex == 0)
									{
										MainProg.inputBox.inputMode = 3;
										inputText = textTable[2][chapter];
										cursorY2 = 0;
										cursorIndex = 0;
										keyGridOpen = true;
									}

									break;

								default :
									break;
							}

							// Cases that did not return close the whole menu and reset tab
							// cycling.
							menuOpen = false;
							submenuOpen = false;
							tabCycling = false;
							cursorIndex = 0;
						}

						if (ch == -7)
						{
							menuOpen = false;
							setStage(5);
							submenuOpen = false;
							tabCycling = false;
						}

						return;
					}

					// The main menu has six rows, 0 to 5, and wraps at both ends.
					if (ch == -1 && --cursorIndex < 0)
					{
						cursorIndex = 5;
					}

					if (ch == -2 && ++cursorIndex > 5)
					{
						cursorIndex = 0;
					}

					if (ch == -6)
					{
						int nearby = 0;
						if (spots != null)
						{
							for (byte i = 0; i < spots.length; i++)
							{
								// Spot coordinates are multiplied by 16 and must lie within 24
								// units of actor 0 on both axes. Spot (5, 3) becomes (80, 48),
								// which counts as near an actor at (100, 60). The last matching
								// spot wins.
								if (Math.abs((spots[i][1] << 4) - actors[0][1]) < 25 && Math.abs((spots[i][2] << 4) - actors[0][2]) < 25)
								{
									nearby = 1;
									spotIndex = i;
								}
							}
						}

						if (cursorIndex == 3)
						{
							refreshNearby();
							defense = 0;
							cursorY2 = 0;
							cursorIndex = 0;
							menuOpen = false;
							return;
						}

						// Row 1 opens only when a spot is near. Every other row opens submenu row
						// + 1 without that check.
						if (cursorIndex == 1 && nearby != 0 || cursorIndex != 1)
						{
							frame3 = cursorIndex + 1;
							cursorIndex = 0;
							submenuOpen = true;
						}
						else
						{
							delayFrames = 1;
						}
					}

					if (ch == -7)
					{
						menuOpen = false;
						cursorIndex = 0;
					}

					return;
				}

				if (ch == -6)
				{
					menuOpen = true;
					return;
				}
				// Any other key on the bare map is kept in effectPhase for movement, and
				// keyReleased clears it again.
				effectPhase = (byte) ch;
				movePlayer(ch, (byte) 6);
			}

			if ((mode == 6 || mode == 44) && ch == -7)
			{
				setStage(5);
			}

			if (mode == 45)
			{
				moveCursor(ch, 0);
				// Confirm removes this hero only when addItem accepts the hero's data. It then
				// clears five stats, the name and the packed bits, and sends -6.
				if (ch == -6 && addItem(heroStats[cursorIndex], textTable[0][cursorIndex], false))
				{
					for (int i = 0; i < 5; i++)
					{
						heroStats[cursorIndex][i] = 0;
					}

					textTable[0][cursorIndex] = null;
					updateStats(0);
					packHeroBits();
					endingPhase = 15;
					sendRecord((short) -6);
				}

				if (ch == -7)
				{
					setStage(5);
				}
			}

			// Modes 7 and 21 fall through to the doorData block at the end, and modes 9 to 12 to
			// the bag block. Every other mode is handled inside and returns.
			if (mode != 7 && mode != 21)
			{
				if (mode != 9 && mode != 10 && mode != 11 && mode != 12)
				{
					if (mode == 40)
					{
						// typing the price of the selected bag slot
						if (enteringPrice)
						{
							// Digits append to the price. Typing 7, then 5, then 0 gives 7, 75,
							// 750.
							if (ch >= 48 && ch < 58)
							{
								enteredValue = enteredValue * 10 + (ch - 48);
							}
							// The typed value is capped at 29999999 and then split across two
							// shorts. For 70000, word 12 gets 1 and word 13 gets 4464, which mode
							// 21 joins back as (1 << 16) + 4464.
							if (enteredValue > 29999999)
							{
								enteredValue = 29999999;
							}
							bagSlots[column * 6 + cursorIndex][12] = (short) (enteredValue >> 16);
							bagSlots[column * 6 + cursorIndex][13] = (short) (enteredValue & 0xffff);
							if (ch == -6)
							{
								enteringPrice = false;
								enteringCount = false;
								// A confirmed price sets bossSeen, and that locks the map to the
								// single back action until it is cleared.
								bossSeen = true;
								enteredValue = 0;
							}
							if (ch == -7)
							{
								enteringPrice = false;
								enteringCount = false;
								for (byte i = 11; i < 14; i++)
								{
									bagSlots[column * 6 + cursorIndex][i] = 0;
								}
								enteredValue = 0;
							}
							return;
						}

						// typing the amount of the selected bag slot
						if (enteringCount)
						{
							if (ch >= 48 && ch < 58)
							{
								bagSlots[column * 6 + cursorIndex][11] = (short) (bagSlots[column * 6 + cursorIndex][11] * 10 + (ch - 48));
							}
							// The count cannot exceed the amount held in word 10. With 12 held,
							// typing 1 then 5 gives 15, which is cut back to 12.
							if (bagSlots[column * 6 + cursorIndex][11] > bagSlots[column * 6 + cursorIndex][10])
							{
								bagSlots[column * 6 + cursorIndex][11] = bagSlots[column * 6 + cursorIndex][10];
							}
							if (ch == -6)
							{
								// A zero count does not move on to the price. The key is changed
								// to 7, so the back check below does not match either, and count
								// entry stays open.
								if (bagSlots[column * 6 + cursorIndex][11] == 0)
								{
									ch = 7;
								}
								else
								{
									enteringPrice = true;
									enteredValue = 0;
								}
							}
							if (ch == -7)
							{
								enteringCount = false;
								bagSlots[column * 6 + cursorIndex][11] = 0;
								enteredValue = 0;
							}
							return;
						}

						moveCursor(ch, 5);
						byte slot = (byte) (column * 6 + cursorIndex);
						if (ch == -6)
						{
							if (lastMove >= 0)
							{
								return;
							}
							// A slot can be offered only when it is filled, not already priced and
							// of type 1 or higher. Types 3 and up ask for an amount first, while
							// lower types go straight to the price with an amount of 1.
							if (bagSlots[slot][0] != 0 && bagSlots[slot][11] == 0 && (bagSlots[slot][0] >> 13 & 7) >= 1)
							{
								if ((bagSlots[slot][0] >> 13 & 7) >= 3)
								{
									enteringCount = true;
									return;
								}
								enteringPrice = true;
								bagSlots[slot][11] = 1;
							}
							return;
						}

						if (ch == -7)
						{
							if (bossSeen)
							{
								sendRecord((short) 51);
								actors[0][5] |= 0x4000;
							}
							setStage(5);
						}
					}

					if (mode == 8)
					{
						// Battle command menu of four entries, clamped at the edges.
						if ((ch == -3 || ch == 52) && --cursorIndex < 0)
						{
							cursorIndex = 0;
						}

						if ((ch == -4 || ch == 54) && ++cursorIndex > 3)
						{
							cursorIndex = 3;
						}

						if (ch == -6 || ch == 53)
						{
							byte fighter = combatRound(cursorSlot);
							fled = false;
							if (inMatch)
							{
								if (cursorIndex == 0)
								{
									// Attack loads the record picked by the hero type bits, then
									// waits for a target through the flashing path.
									loadSlot(enemyRecords[(heroStats[1][0] & 0x1c00) >> 10], fighter);
									flashing = true;
								}

								if (cursorIndex == 1)
								{
									battleMode = true;
									setStage(10);
									return;
								}

								if (cursorIndex == 2)
								{
									if (cutsceneData[cursorSlot][7][0] > 0)
									{
										return;
									}

									setStage(18);
								}

								if (cursorIndex == 3)
								{
									// Math.abs of nextInt() % 10 is spread about evenly over 0 to
									// 9, so autoSave is set roughly half the time.
									if (Math.abs(random.nextInt() % 10) > 4)
									{
										autoSave = true;
									}

									battleStats[fighter][9] = -1;
									battleStats[fighter][11] = 0;
									battleStats[fighter][10] = 0;
									advanceTurn(fighter);
									inMatch = false;
									fled = true;
									return;
								}

								inMatch = false;
								// Finds the first slot on the other side that is not -2. From slot
								// 2 it scans 5 to 9, and from slot 7 it scans 0 to 4.
								int start = 5;
								if (cursorSlot >= 5)
								{
									start = 0;
								}

								for (byte i = (byte) start; i < start + 5; i++)
								{
									if (cooldowns[i] != -2)
									{
										cursorSlot2 = i;
										return;
									}
								}
							}
						}

						return;
					}

					if (mode == 13)
					{
						moveCursor2(ch, 10);

						if ((ch == -6 || ch == 53) && textTable[2][cursorIndex] != null)
						{
							chapter = cursorIndex;
							submenuOpen = true;
							menuOpen = true;
							setStage(5);
							frame3 = 7;
						}

						if (ch == -7)
						{
							setStage(5);
							submenuOpen = false;
							menuOpen = false;
						}
					}

					if (mode == 15)
					{
						moveCursor2(ch, 3);
						if (cursorIndex == 0)
						{
							// Volume wraps within 1 to 10 while row 0 is selected.
							if ((ch == -4 || ch == 54) && ++volume > 10)
							{
								volume = 1;
							}

							if ((ch == -3 || ch == 52) && --volume < 1)
							{
								volume = 10;
							}
						}

						if (ch == -6 || ch == 53)
						{
							if (cursorIndex == 0)
							{
								return;
							}

							// Rows 1 and 2 toggle flags[0] and flags[1]. The second is also copied
							// to the shared Flags.effectsOn.
							flags[cursorIndex - 1] = !flags[cursorIndex - 1];
							Flags.effectsOn = flags[1];
						}

						if (ch == -7 || ch == 55)
						{
							setStage(5);
							menuOpen = false;
						}
					}

					if (mode == 18)
					{
						moveCursor(ch, enemyRecords.length / 6);

						byte slot = (byte) (column * 6 + cursorIndex);

						if ((ch == -6 || ch == 53) && battleMode)
						{
							// Records 0 to 4 are not listed here; list slot 0 is record 5.
							int record = slot + 5;
							if (enemyRecords[record][0] == 0)
							{
								return;
							}

							int heroType = (heroStats[1][0] & 0x1c00) >> 10;
							int itemType = enemyRecords[record][0] >> 13 & 7;

							if (heroType != itemType && itemType != 5)
							{
								delayFrames = 9;
								return;
							}

							// The item is refused when the running total would pass stats[15].
							// With stats[9] = 40, a word 5 cost of 20 and a per-level cost of 3 at
							// level 2, the total is 66, so a limit of 60 refuses it.
							if (stats[9] + (enemyRecords[record][5] >> 7 & 0x1ff) + (enemyRecords[record][8] & 0xff) * enemyRecords[record][9] > stats[15])
							{
								delayFrames = 9;
								return;
							}

							byte fighter = combatRound(cursorSlot);
							attacking = true;
							loadSlot(enemyRecords[record], fighter);
							// Kinds above 1 act at once without a target, and kind 2 aims at slot
							// 10. Kind 0 or 1 waits for target selection.
							if ((enemyRecords[record][0] & 7) > 1)
							{
								cursorSlot2 = cursorSlot;
								if ((enemyRecords[record][0] & 7) == 2)
								{
									cursorSlot2 = 10;
								}

								advanceTurn(fighter);
							}
							else
							{
								flashing = true;
								selectedItem = slot;
							}

							dialogStep[fighter] = (byte) record;

							// keep the chosen record in slot 5
							if (record != 5)
							{
								short[] chosen = enemyRecords[record];
								char[] chosenName = creditLines[record];
								enemyRecords[record] = enemyRecords[5];
								creditLines[record] = creditLines[5];
								enemyRecords[5] = chosen;
								creditLines[5] = chosenName;
							}

							setStage(8);
							cursorIndex = 2;
						}

						if (ch == -7 || ch == 55)
						{
							if (battleMode)
							{
								mode = 8;
								setStage(8);
								cursorIndex = 2;
								inMatch = true;
							}
							else
							{
								setStage(5);
							}
						}
					}

					if (mode == 19)
					{
						// There is one extra page, so the cursor may stop past the last item; that
						// slot is ignored.
						moveCursor(ch, shopItems.length / 6 + 1);
						byte slot;
						if ((slot = (byte) (column * 6 + cursorIndex)) >= shopItems.length)
						{
							return;
						}

						// the price rises with the level already owned
						itemPrice = shopItems[slot][3];
						for (int i = 0; i < enemyRecords.length; i++)
						{
							if (enemyRecords[i][1] != shopItems[slot][1])
							{
								continue;
							}

							for (int level = 1; level <= enemyRecords[i][9]; level++)
							{
								// Each owned level multiplies the price by the high byte of word
								// 8, in tenths. A base of 100 with factor 12 at level 2 gives 120,
								// then 144.
								itemPrice = itemPrice * (enemyRecords[i][8] >> 8 & 0xff) / 10;
							}

							break;
						}

						if (ch == -6)
						{
							int requiredLevel = 0;
							for (int i = 0; i < enemyRecords.length; i++)
							{
								if (enemyRecords[i][1] == shopItems[slot][1])
								{
									// The level needed is the high byte of the item id plus 5 for
									// each level already owned.
									requiredLevel = (shopItems[slot][1] >> 8 & 0xff) + enemyRecords[i][9] * 5;
								}
							}

							if (counters[2] < itemPrice || equipment2[2] < requiredLevel)
							{
								return;
							}

							// A purchase raises an owned record by one level, up to 10, or copies
							// the item and its name into the first empty record from index 5. A
							// full table charges nothing.
							for (int i = 5; i < enemyRecords.length; i++)
							{
								if (enemyRecords[i][1] == shopItems[slot][1])
								{
									if (enemyRecords[i][9] < 10)
									{
										enemyRecords[i][9]++;
										counters[2] -= itemPrice;
									}

									return;
								}

								if (enemyRecords[i][0] == 0)
								{
									for (int j = 0; j < 9; j++)
									{
										enemyRecords[i][j] = shopItems[slot][j];
									}

									enemyRecords[i][9]++;
									counters[2] -= itemPrice;
									creditLines[i] = new char[shopNames[slot].length];
									for (int j = 0; j < shopNames[slot].length; j++)
									{
										creditLines[i][j] = shopNames[slot][j];
									}

									return;
								}
							}
						}

						if (ch == -7)
						{
							shopItems = null;
							shopNames = null;
							endingPhase = 15;
							sendRecord((short) -6);
							setStage(5);
						}
					}

					if (mode == 20 || mode == 23)
					{
						// Scrolling the chat log or help lines stops at the first empty entry or
						// at the end of the array.
						if ((ch == -1 || ch == 50) && --cursorIndex < 0)
						{
							cursorIndex = 0;
						}

						if (ch == -2 || ch == 56)
						{
							if (mode == 20)
							{
								if (++cursorIndex > 39 || chatLog[cursorIndex] == null)
								{
									cursorIndex--;
								}
							}
							else if (++cursorIndex >= helpLines.length || helpLines[cursorIndex] == null)
							{
								cursorIndex--;
							}
						}

						// Confirm on a chat line loads it into the input box. Any failure, such as
						// a missing line, is ignored.
						if (ch == -6 && mode == 20 && blinkActive)
						{
							try
							{
								MainProg.inputBox.inputMode = 250;
								((TextBox) MainProg.inputBox).setString(new String(chatLog[cursorIndex]));
								MainProg.display.setCurrent(MainProg.inputBox);
							}
							catch (Exception ex)
							{
							}
						}

						if ((ch == -7 || ch == 42) && mode == 20)
						{
							setStage(5);
						}

						if (ch == -7 && mode == 23)
						{
							setStage(5);
						}
					}
					return;
				}

				moveCursor(ch, 5);

				byte slot;
				if ((slot = (byte) (column * 6 + cursorIndex)) >= bagSlots.length)
				{
					return;
				}

				// Item type from bits 13 to 15, shared by the use, equip and upgrade branches.
				int type = bagSlots[slot][0] >> 13 & 7;

				if (ch == -6)
				{
					if (mode == 9)
					{
						delayTimer = 5;
						useItem(slot, 0);
					}

					if (mode == 10)
					{
						if (slot >= 30 || bagSlots[slot][0] <= 0)
						{
							return;
						}

						// During a battle only types 3 and up can be used, and using one ends the
						// current fighter's turn.
						if (battleMode)
						{
							if (type < 3)
							{
								delayFrames = 9;
								return;
							}

							setStage(8);
							cursorIndex = 1;
							inMatch = false;
							selectedItem = slot;
							cursorSlot2 = cursorSlot;
							dropped = true;
							advanceTurn(combatRound(cursorSlot));
						}
						else
						{
							useItem(slot, type);
						}
					}

					if (mode == 11)
					{
						removeItem((int) slot);
					}

					if (mode == 12)
					{
						// Once both parts are chosen, the first confirm applies the upgrade. The
						// table column depends on the target: type 1 uses offset 0, type 2 with
						// subtype 1 offset 1, and higher subtypes offset 2.
						if (upgradeTarget != null && upgradeMaterial != null)
						{
							if ((upgradeTarget[0] >> 13 & 7) == 1)
							{
								upgradeTarget[10] = (short) (upgradeTarget[10] + (dataBuffer[113 + (upgradeMaterial[0] & 0xf) % 4 * 3] << 4));
							}

							if ((upgradeTarget[0] >> 13 & 7) == 2 && (upgradeTarget[0] >> 10 & 7) == 1)
							{
								upgradeTarget[10] = (short) (upgradeTarget[10] + (dataBuffer[113 + (upgradeMaterial[0] & 0xf) % 4 * 3 + 1] << 4));
							}

							if ((upgradeTarget[0] >> 13 & 7) == 2 && (upgradeTarget[0] >> 10 & 7) > 1)
							{
								upgradeTarget[10] = (short) (upgradeTarget[10] + (dataBuffer[113 + (upgradeMaterial[0] & 0xf) % 4 * 3 + 2] << 4));
							}

							upgradeTarget[10] = (short) (upgradeTarget[10] + (upgradeMaterial[0] & 0xf) / 4 + 1);
							upgradeTarget = null;
							upgradeMaterial = null;
							// Each upgrade uses up one of the material's count, and the slot is
							// removed when the count runs out.
							if (--bagSlots[enemyCount][10] <= 0)
							{
								removeItem((int) enemyCount);
							}
							return;
						}

						// A target must be type 1 or 2 with bit 7 of word 10 set and its low 7
						// bits zero. Material must be type 5.
						if (type < 3 && (bagSlots[slot][10] & 0x80) == 128 && (bagSlots[slot][10] & 0x7f) == 0)
						{
							upgradeTarget = bagSlots[slot];
						}

						if (type == 5)
						{
							upgradeMaterial = bagSlots[slot];
							enemyCount = slot;
						}
					}
				}

				if (ch == -7)
				{
					// Back first cancels a half-chosen upgrade and only leaves the screen on the
					// next press.
					if (upgradeTarget != null || upgradeMaterial != null)
					{
						upgradeTarget = null;
						upgradeMaterial = null;
						return;
					}

					if (!battleMode)
					{
						setStage(5);
					}
					else
					{
						setStage(8);
						cursorIndex = 1;
						inMatch = true;
					}

					endingPhase = 15;
					packHeroBits();
					sendRecord((short) -6);
					if (bossSeen)
					{
						sendRecord((short) 51);
						actors[0][5] |= 0x4000;
					}
				}
				return;
			}

			// Shop lists built from doorData and itemNames2. Mode 7 charges word 9, while mode 21
			// charges the price split across words 12 and 13 and needs stock in word 11.
			moveCursor(ch, doorData.length / 6 + 1);
			byte slot = (byte) (column * 6 + cursorIndex);
			if (ch == -6 && slot < doorData.length && doorData[slot][0] != 0)
			{
				if (mode == 7)
				{
					if (doorData[slot][9] <= counters[1])
					{
						delayTimer = 5;
						addItem(doorData[slot], itemNames2[slot], true);
					}
					else
					{
						delayFrames = 4;
					}
				}

				if (mode == 21 && doorData[slot][11] > 0)
				{
					if ((doorData[slot][12] << 16) + (doorData[slot][13] & 0xffff) <= counters[1])
					{
						delayTimer = 5;
						if (addItem(doorData[slot], itemNames2[slot], true))
						{
							// A successful purchase moves one unit from stock (word 11) to the
							// sold count (word 14).
							doorData[slot][14]++;
							doorData[slot][11]--;
						}
					}
					else
					{
						delayFrames = 4;
					}
				}
			}

			if (ch == -7)
			{
				// Leaving mode 21 keeps the list and sets editing, so later map keys are ignored
				// at the editing check until it is cleared.
				if (mode == 21)
				{
					sendRecord((short) 54);
					delayFrames = 5;
					editing = true;
					setStage(5);
					return;
				}

				doorData = null;
				itemNames2 = null;
				endingPhase = 15;
				sendRecord((short) -6);
				setStage(5);
			}
			return;
		}
	}

	public final void keyReleased(int ch)
	{
		// Ends the map movement started by the key stored in effectPhase.
		if (mode == 5)
		{
			effectPhase = 0;
		}
	}

	/**
	 * Moves the cursor in a grid of six cells per row. column is the row, wrapping to 0 past maxX,
	 * and a maxX of 0 or less keeps it at 0. Nothing moves while both upgrade parts are held.
	 */
	private void moveCursor(int ch, int maxX)
	{
		if (upgradeMaterial != null && upgradeTarget != null)
		{
			return;
		}

		if (maxX < 0)
		{
			maxX = 0;
		}

		// Left and right wrap across the six cells; left from 0 gives 5.
		if ((ch == -3 || ch == 52) && --cursorIndex < 0)
		{
			cursorIndex = 5;
		}

		if ((ch == -4 || ch == 54) && ++cursorIndex > 5)
		{
			cursorIndex = 0;
		}

		// Changing the row resets the cell to 0, so slot = column * 6 + cursorIndex always starts
		// a row at its first cell.
		if (ch == -1 || ch == 50)
		{
			cursorIndex = 0;
			if (--column < 0)
			{
				column = 0;
			}
		}

		if (ch == -2 || ch == 56)
		{
			cursorIndex = 0;
			if (++column >= maxX)
			{
				column = 0;
			}
		}
	}
}
