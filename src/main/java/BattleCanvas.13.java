import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Battle screen canvas. drawBattle paints one frame from the state fields, and it also advances
 * several of them: the animation clocks, contestant HP and the end-of-battle flags.
 */
public final class BattleCanvas extends Canvas implements Runnable {	

	private String caption = "";
	private String[] labels2 = new String[53];
	public long elapsedTime2 = 0;
	private String[] labels3 = new String[48];
	private int scrollOffset2 = 0;
	private long lastUpdate = 0;
	private int blinkFrame = 0;
	private long accumulatedA = 0;
	private SpriteSet bottomBar = null;
	private SpriteSet arrowSheet = null;
	private SpriteSet cardSet = null;
	private SpriteSet buttonPanel = null;
	private SpriteSet frameSet = null; 
	public I_Fighters fighters = null;
	private int cursorX = 0;
	private int cursorY = 0;
	private boolean vibrateOn = false;
	private int halfCount = 0;
	public Vector items = new Vector();
	public int coinY = 0;
	public int addedCount = 0;
	private int extraCount = 0;
	private int highlightColor = 11428709;
	public Vector pendingList = new Vector();
	public BonusSlot[] slots = null;
	public int queueSize = 0;
	public int activeSlot = 0;
	public boolean inAllocation = false;
	private Image backgroundImage2 = null;
	private SpriteSet hudLayout = null;
	private SpriteSet buttonSprites = null;
	public Effect barAnimator = null;
	public Effect effectAnimator = null;
	public boolean choicesHidden = false;
	public byte[] moveParams = new byte[3];
	public byte primaryCount;
	public byte secondaryCount;
	public byte cursorA;
	public byte cursorB;
	public byte choiceMode;
	public int lastPointerX;
	public boolean animDone = false;
	public int resultValue;
	public int fadeAlpha = 0;
	public int attackLeft = 0;
	public int attackRight = 0;
	public boolean battleEnded = false;
	public boolean isDead = false;
	public boolean inBattle = false;
	public boolean bonusTaken = false;
	public boolean victory = false;
	private int deltaX = 0;
	private int deltaY = 0;
	public int gameMode = 0;
	public boolean exiting = false;
	public String[] labels = null;
	public int labelIndex = 0;
	public long battleStartTime = 0;
	public long retryInterval = 30000;
	private Image[] cursorImages = new Image[2];
	public String enemyName = "";
	public int defaultLevel = 0;
	public int ammoCount = 1;
	public int currentHp = 0;
	public int dropBonus = 0;
	public int defeatDelay = 0;
	private int phaseCode = 0;
	private long lastSendTime = 0;
	private long idleStart = 0;
	public int currentLevelId;
	private long lastPingTime = 0;
	private long pingInterval = 0;
	public boolean attackPhase = false;
	public boolean fighting;
	public byte moveDir;
	public int enemyId;
	public int attackerId;
	public boolean hitSound;
	public int bonusTurns = 0;


    /**
     * Paints in layers: the background and title bar, then either the result screen or the fight
     * with its HUD, then the exit menu, the allocation panel and the bottom bar. Early returns
     * skip every layer after them.
     */
    private void drawBattle(Graphics graphics) {
        int textY = 0;

        clearScreen(graphics);
        resetClip(graphics);
        graphics.setColor(0);
        // The screen is taken as 128 by 160, and every coordinate below assumes that size.
        graphics.fillRect(0, 0, 128, 160);
        graphics.drawImage(backgroundImage2, 0, 0, Graphics.LEFT | Graphics.TOP);

        drawTitleBar(graphics, null);

        // The result screen returns early, skipping the exit menu, the allocation panel and the
        // bottom bar block below, so it draws its own bottom bar.
        if (inBattle) {
            // Post-battle result screen
            FontRenderer.setColor(1);
            FontRenderer.setStyle(2);

            if (victory) {
                FontRenderer.drawString("\u041f\u043e\u0431\u0435\u0434\u0430!", 64,
                        0 + backgroundImage2.getHeight() / 2, Graphics.HCENTER | Graphics.BOTTOM);
            } else {
                FontRenderer.drawString("\u041f\u043e\u0440\u0430\u0436\u0435\u043d\u0438\u0435", 64,
                        0 + backgroundImage2.getHeight() / 2, Graphics.HCENTER | Graphics.BOTTOM);
            }

            drawFrameBorder(graphics, 0, 0 + backgroundImage2.getHeight() - 5, 128, 68);
            drawTextLines(graphics, 10, 95, 110, 41, cursorX, cursorY);
            resetClip(graphics);

            if (phaseCode == 0) {
                resetClip(graphics);
                drawHorizontalTiles(graphics, 0,
                        160 - bottomBar.heights[2] + bottomBar.heights[16] - bottomBar.heights[18],
                        128, bottomBar.image,
                        bottomBar.srcX[18], bottomBar.srcY[18],
                        bottomBar.widths[18], bottomBar.heights[18], false);
                drawHeaderPanel(graphics, labels3[17], false);
            }
            return;
        } else {
            // Fight animation phase
            boolean isLeftToRight;

            if (fighting) {
            	// Active fighting animation
            	if (lastPingTime == 0)
	                lastPingTime = lastSendTime;
	            if (pingInterval == 0)
	                pingInterval = lastSendTime;

	            if (queueSize > 0) {
	                // Bonus queue playback
	                int frame = slots[activeSlot].sourceAnim * 5;
	                // A true last argument loops the row. With false, the code takes a negative
	                // frame as the end of a one-shot row.
	                int frame2 = barAnimator.getFrame(frame, lastSendTime - lastPingTime, true);
	                // The slot owner decides the side. A slot owned by another id starts on the
	                // left (x -5, last argument 0), a local one on the right (x 133, argument 2),
	                // and the target takes the other side.
	                if (slots[activeSlot].ownerId != currentLevelId)
	                    barAnimator.draw(graphics, frame, frame2, -5,
	                            0 + backgroundImage2.getHeight() - 8, 36, 0);
	                else
	                    barAnimator.draw(graphics, frame, frame2, 133,
	                            backgroundImage2.getHeight() - 8, 36, 2);

	                frame = slots[activeSlot].targetAnim * 5;
	                frame2 = barAnimator.getFrame(frame, lastSendTime - pingInterval, true);
	                if (slots[activeSlot].ownerId != currentLevelId)
	                    barAnimator.draw(graphics, frame, frame2, 133,
	                            0 + backgroundImage2.getHeight() - 8, 36, 2);
	                else
	                    barAnimator.draw(graphics, frame, frame2, -5,
	                            0 + backgroundImage2.getHeight() - 8, 36, 0);

	                // Bonus types 17..20 add their amount to the target's HP
	                if (lastPingTime == lastSendTime && slots[activeSlot].type >= 17 && slots[activeSlot].type <= 20)
	                {
	                	for(int i=0; i < pendingList.size(); ++i) {
	                		Contestant c = (Contestant) pendingList.elementAt(i);
	                		if (c.id == slots[activeSlot].targetId) {
	                    		c.hp += slots[activeSlot].amount;
	                    		// Stops at the first matching id, so ids in pendingList are
	                    		// expected to be unique.
	                    		break;
	                		}
	                	}
	                }

	                // A one-shot effect row. When it ends, playback moves to the next slot.
	                frame = effectAnimator.getFrame(0, lastSendTime - lastPingTime, false);
	                if (frame >= 0) {
	                	if (slots[activeSlot].ownerId != currentLevelId)
		                    effectAnimator.draw(graphics, 0, frame, 4, 15 + hudLayout.heights[0] + 5, 20, 0);
	                	else
	                    	effectAnimator.draw(graphics, 0, frame, 67 + hudLayout.widths[0] + hudLayout.widths[1] + hudLayout.widths[2],
	                    		15 + hudLayout.heights[0] + 5, 20, 2);
		            }
	                else {
	                    // Next bonus slot
	                    activeSlot++;
	                    // Zero means not started, so the next slot's clocks are seeded from
	                    // lastSendTime on the next paint.
	                    lastPingTime = pingInterval = 0;
	                    // Setting queueSize to 0 ends playback while activeSlot stays at
	                    // queueSize. slots must hold at least queueSize entries.
	                    if (activeSlot >= queueSize)
	                        queueSize = 0;
	                }

	                // queueSize is tested again because the slot may have just ended above, which
	                // would leave slots[activeSlot] one past the last played entry.
	                if (queueSize > 0 && slots[activeSlot].type >= 17 && slots[activeSlot].type <= 20) {
	                	// Rising "+amount" text for the HP bonus
	                	FontRenderer.setColor(2);
	                	resetClip(graphics);
		                // The text rises one pixel per 20 ms from y 67, so after 600 ms it sits at
		                // y 37. It is drawn only while it stays below the bottom of the HUD
		                // panels.
		                textY = 67 - (int) ((lastSendTime - lastPingTime) / 20);
		                if (textY > 15 + hudLayout.heights[0] + 5) {
			                if (slots[activeSlot].ownerId != currentLevelId)
			                	FontRenderer.drawString("+" + slots[activeSlot].amount, 34, textY, Graphics.TOP | Graphics.HCENTER);
			                else
			                	FontRenderer.drawString("+" + slots[activeSlot].amount, 94, textY, Graphics.TOP | Graphics.HCENTER);
			            }
	                }
	            } else {
	                // Regular attack
	                isLeftToRight = attackerId != currentLevelId;
	                int frame;
	                int frame2;
	                // The attack runs in two phases. First the attacker plays its one-shot row
	                // (offset 1) while the target loops row 0. When that ends, both clocks
	                // restart, the attacker loops row 0 and the target plays its one-shot row 2 +
	                // moveDir.
	                if (!attackPhase) {
	                    frame = attackLeft * 5 + 1;
	                    frame2 = barAnimator.getFrame(frame, lastSendTime - lastPingTime, false);
	                    if (frame2 < 0) {
	                        lastPingTime = lastSendTime;
	                        pingInterval = lastSendTime;
	                        frame = attackLeft * 5;
	                        frame2 = barAnimator.getFrame(frame, lastSendTime - lastPingTime, true);
	                        attackPhase = true;
	                    }
	                } else {
	                    frame = attackLeft * 5;
	                    frame2 = barAnimator.getFrame(frame, lastSendTime - lastPingTime, true);
	                }
	                // Attacker and target take opposite sides: an attacker that is not the local
	                // id draws on the left, the local one on the right.
	                if (isLeftToRight)
	                    barAnimator.draw(graphics, frame, frame2, -5,
	                            0 + backgroundImage2.getHeight() - 8, 36, 0);
	                else
	                    barAnimator.draw(graphics, frame, frame2, 133,
	                            backgroundImage2.getHeight() - 8, 36, 2);

	                if (!attackPhase) {
	                    frame = attackRight * 5;
	                    frame2 = barAnimator.getFrame(frame, lastSendTime - pingInterval, true);
	                } else {
	                    frame = attackRight * 5 + 2 + moveDir;
	                    // pingInterval was set to lastSendTime in the paint that switched to the
	                    // hit phase, so the HP deltas below are applied in that paint and not on
	                    // later frames.
	                    if (pingInterval == lastSendTime) {
		                    if (deltaX != 0) {
		                    	// Apply the attacker's HP change
		                    	for(int i=0; i < pendingList.size(); ++i) {
		                    		Contestant c = (Contestant) pendingList.elementAt(i);
		                    		if (c.id == attackerId) {
		                        		c.hp -= deltaX;
		                        		// A 200 ms vibration, only when vibrateOn is set.
		                        		if (vibrateOn)
			                        		fighters.display.vibrate(200);
		                        		break;
		                    		}
		                    	}
		                    }
		                    if (deltaY != 0) {
		                    	// Apply the enemy's HP gain
		                    	for(int i=0; i < pendingList.size(); ++i) {
		                    		Contestant c = (Contestant) pendingList.elementAt(i);
		                    		if (c.id == enemyId) {
		                        		c.hp += deltaY;
		                        		break;
		                    		}
		                    	}
		                    }
		                }
	                    frame2 = barAnimator.getFrame(frame, lastSendTime - pingInterval, false);
	                    // The target's one-shot row ending closes the exchange. The knockout check
	                    // must run before the reset below, which clears deltaX.
	                    if (frame2 < 0) {
	                    	// Check whether the player's fighter was knocked out
		                    if (deltaX != 0) {
		                    	for(int i=0; i < pendingList.size(); ++i) {
		                    		Contestant c = (Contestant) pendingList.elementAt(i);
		                    		if (c.id == attackerId) {
		                        		if (attackerId == currentLevelId && c.hp <= 0) {
		                        			isDead = true;
		                        			currentHp = c.hp;
		                        			// Clamped so the post-battle HP bar never gets a
		                        			// negative width from currentHp.
		                        			if (currentHp < 0)
			                            		currentHp = 0;
			                            	defeatDelay = currentHp * 1000;
		                        		}
		                        		break;
		                    		}
		                    	}
		                    }
	                        pingInterval = lastSendTime;
	                        frame = attackRight * 5;
	                        frame2 = barAnimator.getFrame(frame, lastSendTime - pingInterval, true);
	                        // Attack animation finished
	                        fighting = false;
	                        attackPhase = false;
	                        deltaX = 0;
	                        // battleEnded copies isDead. inBattle switches to the result screen on
	                        // the next paint when bonusTaken is set. battleStartTime restarts the
	                        // round timer from this paint.
	                        battleEnded = isDead;
	                        idleStart = 0;
	                        inBattle = bonusTaken;
	                        battleStartTime = lastSendTime;
	                    }
	                }
	                if (isLeftToRight)
	                    barAnimator.draw(graphics, frame, frame2, 133,
	                            0 + backgroundImage2.getHeight() - 8, 36, 2);
	                else
	                    barAnimator.draw(graphics, frame, frame2, -5,
	                            0 + backgroundImage2.getHeight() - 8, 36, 0);

	                if (attackPhase) {
	                    if (deltaX != 0)
	                    {
			                if (hitSound)
			                	FontRenderer.setColor(3);
			            	else
			                	FontRenderer.setColor(0);
	                		resetClip(graphics);
		                    // The damage number rises one pixel per 20 ms on the hit clock, and a
		                    // deltaX of 12 shows as "-12". x 94 or 34 picks the side from whether
		                    // the local id attacked.
		                    if (attackerId != currentLevelId)
		                    	FontRenderer.drawString("" + (-deltaX), 94, 67 - (int) ((lastSendTime - pingInterval) / 20), Graphics.BOTTOM | Graphics.HCENTER);
		                    else
		                    	FontRenderer.drawString("" + (-deltaX), 34, 67 - (int) ((lastSendTime - pingInterval) / 20), Graphics.BOTTOM | Graphics.HCENTER);
	                	}
	                    // The gain rises on lastPingTime, which restarts in the same paint as the
	                    // hit clock, so both numbers rise together.
	                    if (deltaY != 0) {
			                FontRenderer.setColor(2);
	                		resetClip(graphics);
		                    if (attackerId != currentLevelId)
		                    	FontRenderer.drawString("+" + deltaY, 34, 67 - (int) ((lastSendTime - lastPingTime) / 20), Graphics.BOTTOM | Graphics.HCENTER);
		                    else
		                    	FontRenderer.drawString("+" + deltaY, 94, 67 - (int) ((lastSendTime - lastPingTime) / 20), Graphics.BOTTOM | Graphics.HCENTER);
	                	}
	                }
	            }
            } else if (!battleEnded) {
            	// Between exchanges both fighters loop their row 0, the left from defaultLevel and
            	// the right from fadeAlpha.
            	if (lastPingTime == 0)
                	lastPingTime = lastSendTime;
            	if (pingInterval == 0)
                	pingInterval = lastSendTime;
                int frame = defaultLevel * 5;
                int frame2 = barAnimator.getFrame(frame, lastSendTime - lastPingTime, true);
                barAnimator.draw(graphics, frame, frame2, -5, 0 + backgroundImage2.getHeight() - 8, 36, 0);
                frame = fadeAlpha * 5;
                frame2 = barAnimator.getFrame(frame, lastSendTime - pingInterval, true);
                barAnimator.draw(graphics, frame, frame2, 133, 0 + backgroundImage2.getHeight() - 8, 36, 2);
            	// Once bonusTaken is set, the next paint shows the result screen.
            	if (bonusTaken)
                	inBattle = bonusTaken;
            } else {
            	// A separate clock for the end-of-battle row (offset 4). It is zeroed when an
            	// exchange ends, so the row restarts from its first frame.
            	if (idleStart == 0)
                	idleStart = lastSendTime;
                int frame = defaultLevel * 5 + 4;
                int frame2 = barAnimator.getFrame(frame, lastSendTime - idleStart, true);
                barAnimator.draw(graphics, frame, frame2, -5, 0 + backgroundImage2.getHeight() - 8, 36, 0);
            	if (bonusTaken)
                	inBattle = bonusTaken;
            }

	        resetClip(graphics);
            // Frame for battle log
            drawFrameBorder(graphics, 0, 0 + backgroundImage2.getHeight() - 5, 128, 61);
            drawTextLines(graphics, 10, 95, 110, 41, cursorX, cursorY);

            resetClip(graphics);

            // Draw participant HUD panels (bordered)
	        hudLayout.drawFrame(graphics, 0, 4, 15);
	        hudLayout.drawFrame(graphics, 2, 4 + hudLayout.widths[0], 15);
	        hudLayout.drawFrame(graphics, 1, 4 + hudLayout.widths[0]  + hudLayout.widths[2], 15);
	        hudLayout.drawFrame(graphics, 3,  4 + hudLayout.widths[0], 15 + hudLayout.heights[0] - hudLayout.heights[3]);
	        hudLayout.drawFrame(graphics, 4, 4 + hudLayout.widths[0], 15 + hudLayout.heights[2]);  // HP bar frame
            
            // The second panel stays while an exchange is still playing, even after the battle has
            // ended.
            if (!battleEnded || fighting) {
            	// Second participant panel
	            hudLayout.drawFrame(graphics, 0, 67, 15);
	            hudLayout.drawFrame(graphics, 2, 67 + hudLayout.widths[0], 15);
		        hudLayout.drawFrame(graphics, 1, 67 + hudLayout.widths[0]  + hudLayout.widths[2], 15);
	            hudLayout.drawFrame(graphics,  3, 67 + hudLayout.widths[0], 15 + hudLayout.heights[0] - hudLayout.heights[3]);
	            hudLayout.drawFrame(graphics,  4, 67 + hudLayout.widths[0], 15 + hudLayout.heights[2]); // HP bar frame
        	}

            if (!battleEnded) {
            	int leftId;
            	int rightId;
	            // When not fighting, the local id stays on the left and resultValue goes on the
	            // right. When fighting, a local attacker takes the left panel; otherwise the enemy
	            // takes the left and the attacker the right.
	            if (!fighting) {
	            	leftId = currentLevelId;
	            	rightId = resultValue;
	            } else if (attackerId != currentLevelId) {
	            	leftId = enemyId;
	            	rightId = attackerId;
	            } else {
	            	leftId = attackerId;
	            	rightId = enemyId;
	            }
	            if (pendingList.size() > 0) {
	            	// Stats for 2 fighter units
	                Object fa = null;
                	for(int i=0; i < pendingList.size(); ++i) {
	                	Contestant c = (Contestant) pendingList.elementAt(i);
	                    if (c.id == rightId) {
	                        // Right panel
		                    resetClip(graphics);
		                    FontRenderer.setColor(1);
		            		FontRenderer.setStyle(2);
	                		FontRenderer.drawString(c.name, 82, 15, Graphics.LEFT | Graphics.BOTTOM);
	                		if (c.hp >= 0 && c.maxHp > 0) {
		                        // The bar width scales hp to the full bar: hp 30 of maxHp 60 with
		                        // a 40 px bar gives 20 px. The guard keeps the divisor above zero
		                        // and the clip width non-negative.
		                        int width = c.hp * hudLayout.widths[4] / c.maxHp;
		                        graphics.setClip(67 + hudLayout.widths[0], 15 + hudLayout.heights[2], width, hudLayout.heights[4]);
		                        hudLayout.drawFrame(graphics, 5, 67 + hudLayout.widths[0], 15 + hudLayout.heights[2]); // fighter HP bar
		                    }
	                    } else if (c.id == leftId) {
	                        // Left panel
		                    resetClip(graphics);
		                    FontRenderer.setColor(1);
		            		FontRenderer.setStyle(2);
		                    FontRenderer.drawString(c.name, 4 + hudLayout.widths[0] + hudLayout.widths[1] + hudLayout.widths[4] - 15, 15, Graphics.RIGHT | Graphics.BOTTOM);
		                    if (c.hp >= 0 && c.maxHp > 0) {
		                        int width = c.hp * hudLayout.widths[4] / c.maxHp;
		                        // The left bar keeps its right end and the right bar its left end,
		                        // so both shrink away from the screen centre.
		                        graphics.setClip(4 + hudLayout.widths[0] + hudLayout.widths[4] - width,
		                        	15 + hudLayout.heights[2], width, hudLayout.heights[4]);
		                        hudLayout.drawFrame(graphics, 5, 4 + hudLayout.widths[0], 15 + hudLayout.heights[2]); // fighter HP bar
            				}
	                    }
	                }
	            }

            	// Move selection and round timer
            	if (!choicesHidden && !fighting) {
            		
            		resetClip(graphics);

		            if (gameMode == 1) {
            	
	            	// Four move buttons per column, each row one pixel below the previous button.
	            	// choiceMode 1 uses the right column with one pick in moveParams[0].
	            	// choiceMode 2 uses the left column with up to two picks in moveParams[1] and
	            	// [2]. Style 3 marks an open button, 0 a picked one and 6 the cursor.
	            	for (int i = 0; i < 4; ++i) {
	                    if (choiceMode == 1) {
	                        if (primaryCount == 0 || ((primaryCount == 1) && (i != moveParams[0]))) {
		                        drawButtonFrame(graphics, 78, 26 + (buttonSprites.heights[1] + 1) * i, 40, 3);
	                        }
	                    } else if (choiceMode == 2) {
	                        if (secondaryCount == 0 || ((secondaryCount == 1) && (i != moveParams[1])) || ((secondaryCount == 2) && (i != moveParams[1]) && (i != moveParams[2]))) {
		                        drawButtonFrame(graphics, 10, 26 + (buttonSprites.heights[1] + 1) * i, 40, 3);
	                        }
	                    }
	                }

	                if (primaryCount > 0)
	                    drawButtonFrame(graphics, 78, 26 + (buttonSprites.heights[1] + 1) * moveParams[0], 40, 0);

	                if (secondaryCount > 0) {
	                    for (int i = 0; i < secondaryCount; ++i) {
		                    drawButtonFrame(graphics, 10, 26 + (buttonSprites.heights[1] + 1) * moveParams[1 + i], 40, 0);
	                    }
	                }

	                if (choiceMode == 1) {
	                    drawButtonFrame(graphics, 78, 26 + (buttonSprites.heights[1] + 1) * cursorA, 40, 6);
	                    graphics.drawImage(cursorImages[0], 98, 26 + (buttonSprites.heights[1] + 1) * cursorA + buttonSprites.heights[1] / 2, 3);
	                } else if (choiceMode == 2) {
	                    drawButtonFrame(graphics, 10, 26 + (buttonSprites.heights[1] + 1) * cursorB, 40, 6);
	                    graphics.drawImage(cursorImages[1], 30, 26 + (buttonSprites.heights[1] + 1) * cursorB + buttonSprites.heights[1] / 2, 3);
	                }
	                }

	            	StringBuffer curTime = new StringBuffer();
	            	int s, ms, m;

	                // The remaining time is retryInterval minus the time since battleStartTime:
	                // 30000 - 12500 ms leaves 17500, shown as "00:17". Fractions of a second are
	                // dropped.
	                ms = (int)(retryInterval - lastSendTime + battleStartTime);
	                m = ms / (1000 * 60);
	                if (m < 10)
	                	curTime.append('0');
	                curTime.append(m);
	                curTime.append(':');
	                s = (ms - m * (1000 * 60)) / 1000;
	                if (s < 10)
	                	curTime.append('0');
	                curTime.append(s);

            		FontRenderer.setColor(0);
            		FontRenderer.drawString(curTime.toString(), 64, 15, Graphics.BOTTOM | Graphics.HCENTER);
            	}
            
	            // lastPointerX indexes items from 1, and 0 hides the card.
	            if (gameMode == 2 && lastPointerX > 0) {
	            	int infoID = 9;
		            Unit challenge = (Unit) items.elementAt(lastPointerX - 1);

		            resetClip(graphics);
		            drawFramedBox(graphics, 2, 42, 124, 65, 32, 27, 0, false);
		            drawCardFrameTinted(graphics, 6, 51, (byte) 0, challenge != null ? challenge.icon : null, challenge != null ? challenge.tint : 0);
		            arrowSheet.drawFrame(graphics, 4, 126 - (arrowSheet.widths[8] + arrowSheet.widths[9]), 42 - arrowSheet.heights[4] - 2);
		            arrowSheet.drawFrame(graphics, 5, 126 - (arrowSheet.widths[8] + arrowSheet.widths[9]) + arrowSheet.widths[4], 42 - arrowSheet.heights[5] - 2);
		            arrowSheet.drawFrame(graphics, 6, 126 - (arrowSheet.widths[8] + arrowSheet.widths[9]), 109);
		            arrowSheet.drawFrame(graphics, 7, 126 - (arrowSheet.widths[8] + arrowSheet.widths[9]) + arrowSheet.widths[6], 109);

		            FontRenderer.setColor(0);
		            FontRenderer.setStyle(0);
		            FontRenderer.setSpacing(-2);

		            if (addedCount > 0)
		            	FontRenderer.drawString("" + ((lastPointerX - coinY) + 1) + " / " + addedCount, 64, 42, Graphics.BOTTOM | Graphics.HCENTER);

		            FontRenderer.setSpacing(2);

		            // The left x of the name, just right of the card frame. The 90 px clip keeps
		            // the name to one line and lets scrollOffset2 slide a long one.
		            int strY = 6 + frameSet.widths[0] + 2;
            		graphics.setClip(strY, 44, 90, FontRenderer.getLineHeight());
		            updateNameScroll(challenge.name, 90);
            		FontRenderer.drawString(challenge.name, strY + scrollOffset2, 44, Graphics.LEFT | Graphics.TOP);
            		resetClip(graphics);

		            int strBaseX = 6 + frameSet.widths[0] + 2;
		            int strY2 = 44 + FontRenderer.getLineHeight();
		            strY2 -= 6;

            		FontRenderer.setColor(1);
		            FontRenderer.setStyle(2);
		            if (challenge.firstStat != 0 && challenge.secondStat != 0 && challenge.thirdStat != 0 && challenge.fourthStat != 0 && challenge.fifthStat != 0)
		            	FontRenderer.setSpacing(-6); // tighter lines when all five stats are listed
	            	else
		            	FontRenderer.setSpacing(-5);
	                // Captions start at labels2[9], and the five stats use indices 10, 11, 14, 12
	                // and 13 in that order. Reordering labels2 therefore changes which caption
	                // each stat gets.
	                FontRenderer.drawString(labels2[infoID] + ":", 6 + frameSet.widths[0] + 2, strY2, Graphics.LEFT | Graphics.TOP);
	                FontRenderer.drawString("" + challenge.baseValue, 124, strY2, Graphics.RIGHT | Graphics.TOP);

	                if (challenge.firstStat != 0) {
	                	strY2 += FontRenderer.getLineHeight();
		                FontRenderer.drawString(labels2[infoID + 1] + ":", strBaseX, strY2, Graphics.LEFT | Graphics.TOP);
	                    // Kinds 10 and up print the raw value without a plus sign and also get a
	                    // description below the stats.
	                    FontRenderer.drawString((challenge.kind >= 10? "" : "+") + challenge.firstStat, 124, strY2, Graphics.RIGHT | Graphics.TOP);
	                }
	                if (challenge.secondStat != 0) {
	                	strY2 += FontRenderer.getLineHeight();
		                FontRenderer.drawString(labels2[infoID + 1 + 1] + ":", strBaseX, strY2, Graphics.LEFT | Graphics.TOP);
	                    FontRenderer.drawString((challenge.kind >= 10? "" : "+") + challenge.secondStat, 124, strY2, Graphics.RIGHT | Graphics.TOP);
	                }
	                if (challenge.thirdStat != 0) {
	                	strY2 += FontRenderer.getLineHeight();
		                FontRenderer.drawString(labels2[infoID + 1 + 4] + ":", strBaseX, strY2, Graphics.LEFT | Graphics.TOP);
	                    FontRenderer.drawString((challenge.kind >= 10? "" : "+") + challenge.thirdStat, 124, strY2, Graphics.RIGHT | Graphics.TOP);
	                }
	                if (challenge.fourthStat != 0) {
	                	strY2 += FontRenderer.getLineHeight();
		                FontRenderer.drawString(labels2[infoID + 1 + 2] + ":", strBaseX, strY2, Graphics.LEFT | Graphics.TOP);
	                    FontRenderer.drawString((challenge.kind >= 10? "" : "+") + challenge.fourthStat, 124, strY2, Graphics.RIGHT | Graphics.TOP);
	                }
	                if (challenge.fifthStat != 0) {
	                	strY2 += FontRenderer.getLineHeight();
		                FontRenderer.drawString(labels2[infoID + 1 + 3] + ":", strBaseX, strY2, Graphics.LEFT | Graphics.TOP);
	                    FontRenderer.drawString((challenge.kind >= 10? "" : "+") + challenge.fifthStat, 124, strY2, Graphics.RIGHT | Graphics.TOP);
	                }
	                if (challenge.kind >= 10) {
	                	// Scrolling description below the stats
			            strY2 += FontRenderer.getLineHeight() - FontRenderer.spacing;
			            strBaseX = 6 + frameSet.widths[0] + 2;
			            // The description gets the space down to y 107 less a 4 px margin, so a
			            // top at 60 leaves 43 px.
			            int clipH = (107 - strY2) - 4;
		            	graphics.setClip(strBaseX, strY2, 124 - frameSet.widths[0] - 4 - 6, clipH);
		            	FontRenderer.setTextArea(strBaseX, strY2, 124 - frameSet.widths[0] - 6, clipH);
		                updateDescriptionScroll(challenge.description, clipH);
		                FontRenderer.drawWrapped(challenge.description, blinkFrame, 20, false);
			            resetClip(graphics);
	                }
	            }
        	} else {
            	if (!fighting) {
            		// Left panel after the battle has ended
	                resetClip(graphics);
	                FontRenderer.setColor(1);
	        		FontRenderer.setStyle(2);
	                FontRenderer.drawString(enemyName, 4 + hudLayout.widths[0] + hudLayout.widths[1] + hudLayout.widths[4] - 15, 15, Graphics.RIGHT | Graphics.BOTTOM);
	                // dropBonus serves as the maximum for the post-battle bar, and the test keeps
	                // the divisor above zero.
	                if (currentHp >= 0 && dropBonus > 0) {
	                    int width = currentHp * hudLayout.widths[4] / dropBonus;
	                    graphics.setClip(4 + hudLayout.widths[0] + hudLayout.widths[4] - width, 15 + hudLayout.heights[2], width, hudLayout.heights[4]);
	                    hudLayout.drawFrame(graphics, 5, 4 + hudLayout.widths[0], 15 + hudLayout.heights[2]); // HP bar
	                }
	            	if (lastPingTime == 0)
	                	lastPingTime = lastSendTime;
	            	if (pingInterval == 0)
	                	pingInterval = lastSendTime;
	                int frame = defaultLevel * 5 + 4;
	                int frame2 = barAnimator.getFrame(frame, lastSendTime - lastPingTime, true);
	                barAnimator.draw(graphics, frame, frame2, -5, 0 + backgroundImage2.getHeight() - 8, 36, 0);
            	} else {
            		int leftId = enemyId;
            		int rightId = attackerId;
            		if (pendingList.size() > 0) {
            			Object fa = null;
		            	for (int i = 0; i < pendingList.size(); ++i) {
		                	Contestant c = (Contestant) pendingList.elementAt(i);
		                    if (c.id == rightId) {
		                        // Right panel
			                    resetClip(graphics);
			                    FontRenderer.setColor(1);
			            		FontRenderer.setStyle(2);
		                		FontRenderer.drawString(c.name, 82, 15, Graphics.LEFT | Graphics.BOTTOM);
		                		if (c.hp > 0 && c.maxHp > 0) {
			                        int width = c.hp * hudLayout.widths[4] / c.maxHp;
			                        graphics.setClip(67 + hudLayout.widths[0], 15 + hudLayout.heights[2], width, hudLayout.heights[4]);
			                        hudLayout.drawFrame(graphics, 5, 67 + hudLayout.widths[0], 15 + hudLayout.heights[2]);
			                    }
		                    } else if (c.id == leftId) {
		                        // Left panel
			                    resetClip(graphics);
			                    FontRenderer.setColor(1);
			            		FontRenderer.setStyle(2);
			                    FontRenderer.drawString(c.name, 4 + hudLayout.widths[0] + hudLayout.widths[1] + hudLayout.widths[4] - 15, 15, Graphics.RIGHT | Graphics.BOTTOM);
			                    if (c.hp >= 0 && c.maxHp > 0) {
			                        int width = c.hp * hudLayout.widths[4] / c.maxHp;
			                        graphics.setClip(4 + hudLayout.widths[0] + hudLayout.widths[4] - width,
			                        	15 + hudLayout.heights[2], width, hudLayout.heights[4]);
			                        hudLayout.drawFrame(graphics, 5, 4 + hudLayout.widths[0], 15 + hudLayout.heights[2]);
	            				}
		                    }
		                }
            		}
	            }
        	}
        }

        resetClip(graphics);

        if (exiting) {
	        drawFrameBorder(graphics, 22, 40, 90, 80);
            int buttonH = 0;
            int maxW = 90 - cardSet.widths[2] - cardSet.widths[4];
            int offsetX = 22 + cardSet.widths[2];
            int offsetY = 40 + cardSet.heights[0] + buttonPanel.heights[0];
            FontRenderer.setColor(1);
            buttonH = FontRenderer.getLineHeight();
            
            // Each hidden option moves the list down half a line so the rest stays centred. This
            // test must match the one that skips option 1 below.
            if (bonusTurns <= 0 || ammoCount < 3 || extraCount <= 0 || animDone)
            	offsetY += buttonH / 2;
            if (halfCount == 1)
            	offsetY += buttonH / 2;

            for (int i = 0; i < labels.length; i++) {
            	if (i == 2) {
            		if (halfCount == 1)
            			continue;
            	} else if (i == 1) {
            		if (bonusTurns <= 0 || ammoCount < 3 || extraCount <= 0 || animDone)
            			continue;
            	}
                // Option 1 shows the bonusTurns count after its label.
                if (i == 1)
                	drawTextBox(graphics, maxW, buttonH, offsetX, offsetY, highlightColor, labels[i] + " (" + bonusTurns + ")", 1, labelIndex == i);
                else
                	drawTextBox(graphics, maxW, buttonH, offsetX, offsetY, highlightColor, labels[i], 1, labelIndex == i);
                offsetY += buttonH;
            }
        }
        
        if (inAllocation) {
            // Drawn after the fight and the exit menu, so it covers both.
            drawFighterPanel(graphics, 1, 0);
        }

        // Soft-key labels in the bottom bar. The branches that return keep later labels from being
        // drawn over theirs.
        if (phaseCode == 0) {
	        // Bottom frame
	        resetClip(graphics);
	        drawHorizontalTiles(graphics, 0, 160 - bottomBar.heights[2] + bottomBar.heights[16] - bottomBar.heights[18], 128,
	        		bottomBar.image, bottomBar.srcX[18], bottomBar.srcY[18],
            		bottomBar.widths[18], bottomBar.heights[18], false);
			if (inAllocation) {
	            drawHeaderPanel(graphics, labels3[46], true);
	            drawHeaderPanel(graphics, labels3[45], false);
	            return;
        	}
            if (gameMode == 2) {
	            drawHeaderPanel(graphics, labels3[6], true);
	            drawHeaderPanel(graphics, labels3[17], false);
            }
	        if (gameMode == 3) {
	            drawHeaderPanel(graphics, labels3[43], true);
	            drawHeaderPanel(graphics, labels3[17], false);
	            return;
	        }
            if (exiting) {
	            drawHeaderPanel(graphics, labels3[6], true);
	            drawHeaderPanel(graphics, labels3[17], false);
                return;
            }
            if (fighting || choicesHidden) {
	            drawHeaderPanel(graphics, labels3[43], true);
                return;
            }
            drawHeaderPanel(graphics, labels3[43], true);
            // The right label appears only once the choice is complete: one pick in mode 1, or two
            // in mode 2.
            if (!battleEnded && ((choiceMode == 1 && primaryCount > 0) || (choiceMode == 2 && secondaryCount == 2)))
	            drawHeaderPanel(graphics, labels3[17], false);
        }
    }


}
