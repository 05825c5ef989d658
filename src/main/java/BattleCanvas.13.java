/*
 * Draws the fixed 128x160 battle screen and moves the battle forward while it draws, so each paint
 * both renders and changes state. drawBattle reads paintTime as the current paint's clock and
 * measures every animation from the start times actorAnimStart, targetAnimStart and idleStart,
 * where zero means not started yet. The path taken depends on the flags. showingResult draws a
 * result screen and returns. While fighting, a queue of bonus slots plays first, then a two-phase
 * attack that applies HP changes and knockouts to the Contestant entries in fighters. Otherwise
 * idle loops play. After that come the log frame, HUD panels with HP bars, move buttons and
 * countdown, the item card, the exit menu, the allocation popup and the soft keys.
 */
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A canvas whose fields hold the battle state that drawBattle reads and changes from paint to
 * paint. The three animation start fields and the phase flags only make sense together, so
 * changing one without the others can desync the exchange.
 */
public final class BattleCanvas extends Canvas implements Runnable {	

	private String messageText = "";
	/**
	 * 53 captions, of which drawBattle reads indices 9 to 14 as the labels of the item card's
	 * stats.
	 */
	private String[] screenLabels = new String[53];
	public long sleepTime = 0;
	/**
	 * 48 soft-key captions, of which drawBattle uses indices 6, 17, 43, 45 and 46.
	 */
	private String[] commandLabels = new String[48];
	/**
	 * Horizontal offset added to the item name's x so a long name can slide inside its 90 px clip,
	 * updated by scrollTextX.
	 */
	private int textScrollX = 0;
	private long lastUpdate = 0;
	/**
	 * Vertical offset passed to drawWrapped for the item description, updated by
	 * scrollTextVertically.
	 */
	private int textScrollY = 0;
	private long textScrollYStart = 0;
	/**
	 * Frames 2, 16 and 18 set the y of the bottom strip, and frame 18 is the tile repeated across
	 * the width.
	 */
	private SpriteSet bottomBar = null;
	private SpriteSet arrowSheet = null;
	private SpriteSet cardSet = null;
	private SpriteSet buttonPanel = null;
	private SpriteSet frameSet = null; 
	/**
	 * Its display is used to vibrate for 200 ms when damage lands and vibrateOn is set.
	 */
	public I_Fighters midlet = null;
	/**
	 * cursorX and cursorY are passed on to drawTextLines for the battle log, on both the fight and
	 * result screens.
	 */
	private int cursorX = 0;
	private int cursorY = 0;
	private boolean vibrateOn = false;
	/**
	 * With a value of 1, exit option 2 is hidden and the list moves down half a line.
	 */
	private int teamSize = 0;
	public Vector inventory = new Vector();
	/**
	 * battleItemIndex minus firstMatchIndex, plus one, is the position shown in the item card's "n
	 * / matchCount" counter.
	 */
	public int firstMatchIndex = 0;
	public int matchCount = 0;
	/**
	 * Exit option 1 needs this above zero, together with usableItemCount above zero, playerLevel
	 * of at least 3 and itemUsed false.
	 */
	private int extraCount = 0;
	private int highlightColor = 11428709;
	public Vector fighters = new Vector();
	/**
	 * Bonus entries played in order from activeSlot. Only indices below queueSize are valid while
	 * playback runs.
	 */
	public BonusSlot[] slots = null;
	/**
	 * Nonzero means bonus playback is in progress. It drops to 0 once activeSlot passes the last
	 * entry.
	 */
	public int queueSize = 0;
	public int activeSlot = 0;
	public boolean inAllocation = false;
	private Image battleBackground = null;
	private SpriteSet hudLayout = null;
	private SpriteSet buttonSprites = null;
	/**
	 * Rows come five per avatar. Row a*5 loops, a*5+1 plays once before the hit phase,
	 * a*5+2+moveDir plays once as the target's reaction, and a*5+4 loops once the battle has
	 * ended.
	 */
	public Effect fighterAnimation = null;
	/**
	 * Row 0 plays once for each bonus slot, and its end moves playback to the next slot.
	 */
	public Effect effectAnimator = null;
	public boolean choicesHidden = false;
	/**
	 * Index 0 holds the single attack pick, and indices 1 and 2 hold up to two block picks.
	 */
	public byte[] chosenZones = new byte[3];
	public byte attackCount;
	public byte blockCount;
	public byte attackZoneCursor;
	public byte blockZoneCursor;
	public byte choiceMode;
	/**
	 * One-based index into inventory, where 0 means no item card is drawn.
	 */
	public int battleItemIndex;
	public boolean itemUsed = false;
	public int opponentId;
	public int opponentAvatar = 0;
	public int attackerAvatar = 0;
	public int targetAvatar = 0;
	public boolean battleEnded = false;
	public boolean isDead = false;
	public boolean showingResult = false;
	public boolean battleFinished = false;
	public boolean victory = false;
	/**
	 * Subtracted from the attacker's hp in the first paint of the hit phase, drawn as a rising
	 * negative number, and set to 0 when the exchange ends.
	 */
	private int damage = 0;
	/**
	 * Added to the enemy's hp in the same paint as damage, and drawn as a rising "+n".
	 */
	private int hpGain = 0;
	/**
	 * Mode 1 draws the move buttons, mode 2 draws the item card and its soft keys, and mode 3
	 * draws its own soft-key pair.
	 */
	public int gameMode = 0;
	public boolean exiting = false;
	/**
	 * Texts of the exit menu options. The entry at labelIndex is drawn highlighted.
	 */
	public String[] labels = null;
	public int labelIndex = 0;
	/**
	 * The countdown shows retryInterval minus the time since battleStartTime, so the default 30000
	 * starts at "00:30".
	 */
	public long battleStartTime = 0;
	public long retryInterval = 30000;
	/**
	 * Index 0 marks the attack cursor and index 1 the block cursor.
	 */
	private Image[] cursorImages = new Image[2];
	public String profileName = "";
	public int avatarIndex = 0;
	public int playerLevel = 1;
	public int currentHp = 0;
	public int maxHp = 0;
	/**
	 * Set to currentHp times 1000 when the local fighter is knocked out.
	 */
	public int hpThousandths = 0;
	/**
	 * Only value 0 draws the bottom strip and soft keys.
	 */
	private int menuState = 0;
	private long paintTime = 0;
	/**
	 * Clock of the post-battle loop. Zero means it is seeded on the next paint that needs it.
	 */
	private long idleStart = 0;
	public int playerId;
	private long actorAnimStart = 0;
	private long targetAnimStart = 0;
	/**
	 * False during the attacker's one-shot row and true during the hit phase. It returns to false
	 * when the target's reaction row ends.
	 */
	public boolean attackPhase = false;
	public boolean fighting;
	/**
	 * Added to the target's reaction row, a*5+2, to pick which reaction plays.
	 */
	public byte moveDir;
	public int enemyId;
	public int attackerId;
	/**
	 * Chooses font color 3 instead of 0 for the damage number.
	 */
	public boolean hitSound;
	public int usableItemCount = 0;


    /**
     * Paints one frame and, as it goes, advances the exchange. It switches phases, applies damage
     * and hpGain, detects a knockout and sets showingResult, so skipping a paint delays these
     * steps but does not repeat them, since each step is tied to the paint in which a clock equals
     * paintTime.
     */
    private void drawBattle(Graphics graphics) {
        int textY = 0;

        // The screen is filled black before the background so any area the background image leaves
        // uncovered stays black.
        clearScreen(graphics);
        resetClip(graphics);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 160);
        graphics.drawImage(battleBackground, 0, 0, Graphics.LEFT | Graphics.TOP);

        // The title bar is drawn before the branches so both the result screen and the fight
        // screen keep it.
        drawTitleBar(graphics, null);

        // The result screen returns early, so nothing below, including the exit menu and popup, is
        // drawn while it shows.
        if (showingResult) {
            // Post-battle result screen
            FontRenderer.setColor(1);
            FontRenderer.setStyle(2);

            // Picks one of two fixed captions by victory, centred at x 64 with its bottom at half
            // the background's height.
            if (victory) {
                FontRenderer.drawString("\u041f\u043e\u0431\u0435\u0434\u0430!", 64,
                        0 + battleBackground.getHeight() / 2, Graphics.HCENTER | Graphics.BOTTOM);
            } else {
                FontRenderer.drawString("\u041f\u043e\u0440\u0430\u0436\u0435\u043d\u0438\u0435", 64,
                        0 + battleBackground.getHeight() / 2, Graphics.HCENTER | Graphics.BOTTOM);
            }

            // The frame starts 5 px above the background's bottom edge and is 68 px tall here,
            // against 61 on the fight screen.
            drawFrameBorder(graphics, 0, 0 + battleBackground.getHeight() - 5, 128, 68);
            drawTextLines(graphics, 10, 95, 110, 41, cursorX, cursorY);
            resetClip(graphics);

            // The strip's y is 160 - heights[2] + heights[16] - heights[18], the same formula as
            // the bottom strip at the end of the method.
            if (menuState == 0) {
                resetClip(graphics);
                drawHorizontalTiles(graphics, 0,
                        160 - bottomBar.heights[2] + bottomBar.heights[16] - bottomBar.heights[18],
                        128, bottomBar.image,
                        bottomBar.srcX[18], bottomBar.srcY[18],
                        bottomBar.widths[18], bottomBar.heights[18], false);
                drawSoftKeyLabel(graphics, commandLabels[17], false);
            }
            return;
        } else {
            // Fight animation phase
            boolean isLeftToRight;

            // While fighting, the bonus queue takes precedence, and the regular attack runs only
            // after queueSize falls to 0.
            if (fighting) {
            	// Active fighting animation
            	if (actorAnimStart == 0)
	                actorAnimStart = paintTime;
	            if (targetAnimStart == 0)
	                targetAnimStart = paintTime;

	            if (queueSize > 0) {
	                // Bonus queue playback
	                int animRow = slots[activeSlot].sourceAnim * 5;
	                int frameIndex = fighterAnimation.getFrame(animRow, paintTime - actorAnimStart, true);
	                // A slot owned by someone other than the local id puts its source on the left
	                // (x -5, transform 0) and its target on the right (x 133, transform 2). A
	                // local slot swaps the two.
	                if (slots[activeSlot].ownerId != playerId)
	                    fighterAnimation.draw(graphics, animRow, frameIndex, -5,
	                            0 + battleBackground.getHeight() - 8, 36, 0);
	                else
	                    fighterAnimation.draw(graphics, animRow, frameIndex, 133,
	                            battleBackground.getHeight() - 8, 36, 2);

	                animRow = slots[activeSlot].targetAnim * 5;
	                frameIndex = fighterAnimation.getFrame(animRow, paintTime - targetAnimStart, true);
	                if (slots[activeSlot].ownerId != playerId)
	                    fighterAnimation.draw(graphics, animRow, frameIndex, 133,
	                            0 + battleBackground.getHeight() - 8, 36, 2);
	                else
	                    fighterAnimation.draw(graphics, animRow, frameIndex, -5,
	                            0 + battleBackground.getHeight() - 8, 36, 0);

	                // Bonus types 17..20 add their amount to the target's HP
	                if (actorAnimStart == paintTime && slots[activeSlot].type >= 17 && slots[activeSlot].type <= 20)
	                {
	                	// The condition actorAnimStart == paintTime holds only in the paint that
	                	// seeded the slot's clock, so each HP bonus is added once.
	                	for(int i=0; i < fighters.size(); ++i) {
	                		Contestant c = (Contestant) fighters.elementAt(i);
	                		if (c.id == slots[activeSlot].targetId) {
	                    		c.hp += slots[activeSlot].amount;
	                    		// Stops at the first matching id, so ids in fighters are
	                    		// expected to be unique.
	                    		break;
	                		}
	                	}
	                }

	                // animRow is reused here for the effect's frame index. It is played once, and
	                // a negative value means the effect has ended.
	                animRow = effectAnimator.getFrame(0, paintTime - actorAnimStart, false);
	                if (animRow >= 0) {
	                	if (slots[activeSlot].ownerId != playerId)
		                    effectAnimator.draw(graphics, 0, animRow, 4, 15 + hudLayout.heights[0] + 5, 20, 0);
	                	else
	                    	effectAnimator.draw(graphics, 0, animRow, 67 + hudLayout.widths[0] + hudLayout.widths[1] + hudLayout.widths[2],
	                    		15 + hudLayout.heights[0] + 5, 20, 2);
		            }
	                else {
	                    // Next bonus slot
	                    activeSlot++;
	                    // Zero means not started, so the next slot's clocks are seeded from
	                    // paintTime on the next paint.
	                    actorAnimStart = targetAnimStart = 0;
	                    // Passing the last slot ends playback, so the next fighting paint goes to
	                    // the regular attack branch.
	                    if (activeSlot >= queueSize)
	                        queueSize = 0;
	                }

	                // The check uses slots[activeSlot] again because activeSlot may have just
	                // advanced. queueSize > 0 guards the read after playback ends.
	                if (queueSize > 0 && slots[activeSlot].type >= 17 && slots[activeSlot].type <= 20) {
	                	// Rising "+amount" text for the HP bonus
	                	FontRenderer.setColor(2);
	                	resetClip(graphics);
		                // The text rises one pixel per 20 ms from y 67, so after 400 ms it sits at
		                // 47. It stops drawing once it reaches the HUD line at 15 + heights[0] +
		                // 5.
		                textY = 67 - (int) ((paintTime - actorAnimStart) / 20);
		                if (textY > 15 + hudLayout.heights[0] + 5) {
			                if (slots[activeSlot].ownerId != playerId)
			                	FontRenderer.drawString("+" + slots[activeSlot].amount, 34, textY, Graphics.TOP | Graphics.HCENTER);
			                else
			                	FontRenderer.drawString("+" + slots[activeSlot].amount, 94, textY, Graphics.TOP | Graphics.HCENTER);
			            }
	                }
	            } else {
	                // Regular attack
	                isLeftToRight = attackerId != playerId;
	                int animRow;
	                int frameIndex;
	                // First phase: the attacker's row +1 plays once. When getFrame reports its
	                // end, both clocks restart at paintTime, the attacker switches to its looping
	                // row and attackPhase turns on, all in this same paint.
	                if (!attackPhase) {
	                    animRow = attackerAvatar * 5 + 1;
	                    frameIndex = fighterAnimation.getFrame(animRow, paintTime - actorAnimStart, false);
	                    if (frameIndex < 0) {
	                        actorAnimStart = paintTime;
	                        targetAnimStart = paintTime;
	                        animRow = attackerAvatar * 5;
	                        frameIndex = fighterAnimation.getFrame(animRow, paintTime - actorAnimStart, true);
	                        attackPhase = true;
	                    }
	                } else {
	                    animRow = attackerAvatar * 5;
	                    frameIndex = fighterAnimation.getFrame(animRow, paintTime - actorAnimStart, true);
	                }
	                if (isLeftToRight)
	                    fighterAnimation.draw(graphics, animRow, frameIndex, -5,
	                            0 + battleBackground.getHeight() - 8, 36, 0);
	                else
	                    fighterAnimation.draw(graphics, animRow, frameIndex, 133,
	                            battleBackground.getHeight() - 8, 36, 2);

	                // During the first phase the target keeps looping its base row. In the hit
	                // phase it plays its reaction row once.
	                if (!attackPhase) {
	                    animRow = targetAvatar * 5;
	                    frameIndex = fighterAnimation.getFrame(animRow, paintTime - targetAnimStart, true);
	                } else {
	                    animRow = targetAvatar * 5 + 2 + moveDir;
	                    // targetAnimStart was set to paintTime in the paint that switched to the
	                    // hit phase, so the HP deltas below are applied in that paint and not on
	                    // later frames.
	                    if (targetAnimStart == paintTime) {
		                    // Only the first Contestant with a matching id is changed, and the
		                    // vibration follows only a real damage value.
		                    if (damage != 0) {
		                    	// Apply the attacker's HP change
		                    	for(int i=0; i < fighters.size(); ++i) {
		                    		Contestant c = (Contestant) fighters.elementAt(i);
		                    		if (c.id == attackerId) {
		                        		c.hp -= damage;
		                        		if (vibrateOn)
			                        		midlet.display.vibrate(200);
		                        		break;
		                    		}
		                    	}
		                    }
		                    if (hpGain != 0) {
		                    	// Apply the enemy's HP gain
		                    	for(int i=0; i < fighters.size(); ++i) {
		                    		Contestant c = (Contestant) fighters.elementAt(i);
		                    		if (c.id == enemyId) {
		                        		c.hp += hpGain;
		                        		break;
		                    		}
		                    	}
		                    }
		                }
	                    // The reaction row is one-shot, so getFrame turns negative when it
	                    // finishes.
	                    frameIndex = fighterAnimation.getFrame(animRow, paintTime - targetAnimStart, false);
	                    // The target's one-shot row ending closes the exchange. The knockout check
	                    // must run before the reset below, which clears damage.
	                    if (frameIndex < 0) {
	                    	// Check whether the player's fighter was knocked out
		                    if (damage != 0) {
		                    	for(int i=0; i < fighters.size(); ++i) {
		                    		Contestant c = (Contestant) fighters.elementAt(i);
		                    		if (c.id == attackerId) {
		                        		// Only the local fighter's knockout is recorded. currentHp
		                        		// is clamped so that, for example, hp -7 gives currentHp 0
		                        		// and hpThousandths 0.
		                        		if (attackerId == playerId && c.hp <= 0) {
		                        			isDead = true;
		                        			currentHp = c.hp;
		                        			if (currentHp < 0)
			                            		currentHp = 0;
			                            	hpThousandths = currentHp * 1000;
		                        		}
		                        		break;
		                    		}
		                    	}
		                    }
	                        // The target goes back to its looping base row, and restarting its
	                        // clock starts that row at its first frame.
	                        targetAnimStart = paintTime;
	                        animRow = targetAvatar * 5;
	                        frameIndex = fighterAnimation.getFrame(animRow, paintTime - targetAnimStart, true);
	                        // Attack animation finished
	                        fighting = false;
	                        attackPhase = false;
	                        damage = 0;
	                        // battleEnded copies isDead. showingResult switches to the result screen on
	                        // the next paint when battleFinished is set. battleStartTime restarts the
	                        // round timer from this paint.
	                        battleEnded = isDead;
	                        idleStart = 0;
	                        showingResult = battleFinished;
	                        battleStartTime = paintTime;
	                    }
	                }
	                // The target is drawn on the side opposite the attacker, with the mirrored
	                // transform on the right.
	                if (isLeftToRight)
	                    fighterAnimation.draw(graphics, animRow, frameIndex, 133,
	                            0 + battleBackground.getHeight() - 8, 36, 2);
	                else
	                    fighterAnimation.draw(graphics, animRow, frameIndex, -5,
	                            0 + battleBackground.getHeight() - 8, 36, 0);

	                // The rising numbers are drawn only during the hit phase, so they vanish in
	                // the same paint that ends the exchange.
	                if (attackPhase) {
	                    if (damage != 0)
	                    {
			                if (hitSound)
			                	FontRenderer.setColor(3);
			            	else
			                	FontRenderer.setColor(0);
	                		resetClip(graphics);
		                    // The damage number rises one pixel per 20 ms on the hit clock, and a
		                    // damage of 12 shows as "-12". x 94 or 34 picks the side from whether
		                    // the local id attacked.
		                    if (attackerId != playerId)
		                    	FontRenderer.drawString("" + (-damage), 94, 67 - (int) ((paintTime - targetAnimStart) / 20), Graphics.BOTTOM | Graphics.HCENTER);
		                    else
		                    	FontRenderer.drawString("" + (-damage), 34, 67 - (int) ((paintTime - targetAnimStart) / 20), Graphics.BOTTOM | Graphics.HCENTER);
	                	}
	                    // The gain rises on actorAnimStart, which restarts in the same paint as the
	                    // hit clock, so both numbers rise together.
	                    if (hpGain != 0) {
			                FontRenderer.setColor(2);
	                		resetClip(graphics);
		                    if (attackerId != playerId)
		                    	FontRenderer.drawString("+" + hpGain, 34, 67 - (int) ((paintTime - actorAnimStart) / 20), Graphics.BOTTOM | Graphics.HCENTER);
		                    else
		                    	FontRenderer.drawString("+" + hpGain, 94, 67 - (int) ((paintTime - actorAnimStart) / 20), Graphics.BOTTOM | Graphics.HCENTER);
	                	}
	                }
	            }
            } else if (!battleEnded) {
            	// Between exchanges both fighters loop their row 0, the left from avatarIndex and
            	// the right from opponentAvatar.
            	if (actorAnimStart == 0)
                	actorAnimStart = paintTime;
            	if (targetAnimStart == 0)
                	targetAnimStart = paintTime;
                int animRow = avatarIndex * 5;
                int frameIndex = fighterAnimation.getFrame(animRow, paintTime - actorAnimStart, true);
                fighterAnimation.draw(graphics, animRow, frameIndex, -5, 0 + battleBackground.getHeight() - 8, 36, 0);
                animRow = opponentAvatar * 5;
                frameIndex = fighterAnimation.getFrame(animRow, paintTime - targetAnimStart, true);
                fighterAnimation.draw(graphics, animRow, frameIndex, 133, 0 + battleBackground.getHeight() - 8, 36, 2);
            	// Once battleFinished is set, the next paint shows the result screen.
            	if (battleFinished)
                	showingResult = battleFinished;
            } else {
            	// After the battle ends, only the local fighter is drawn, looping row
            	// avatarIndex*5+4 on idleStart. The end of an exchange resets idleStart to 0 so
            	// this loop starts fresh.
            	if (idleStart == 0)
                	idleStart = paintTime;
                int animRow = avatarIndex * 5 + 4;
                int frameIndex = fighterAnimation.getFrame(animRow, paintTime - idleStart, true);
                fighterAnimation.draw(graphics, animRow, frameIndex, -5, 0 + battleBackground.getHeight() - 8, 36, 0);
            	if (battleFinished)
                	showingResult = battleFinished;
            }

	        resetClip(graphics);
            // Frame for battle log
            drawFrameBorder(graphics, 0, 0 + battleBackground.getHeight() - 5, 128, 61);
            drawTextLines(graphics, 10, 95, 110, 41, cursorX, cursorY);

            resetClip(graphics);

            // Draw participant HUD panels (bordered)
	        hudLayout.drawFrame(graphics, 0, 4, 15);
	        hudLayout.drawFrame(graphics, 2, 4 + hudLayout.widths[0], 15);
	        hudLayout.drawFrame(graphics, 1, 4 + hudLayout.widths[0]  + hudLayout.widths[2], 15);
	        hudLayout.drawFrame(graphics, 3,  4 + hudLayout.widths[0], 15 + hudLayout.heights[0] - hudLayout.heights[3]);
	        hudLayout.drawFrame(graphics, 4, 4 + hudLayout.widths[0], 15 + hudLayout.heights[2]);  // HP bar frame
            
            // The right panel is skipped after the battle has ended, unless the final exchange is
            // still animating.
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
	            // When not fighting, the local id stays on the left and opponentId goes on the
	            // right. When fighting, a local attacker takes the left panel; otherwise the enemy
	            // takes the left and the attacker the right.
	            if (!fighting) {
	            	leftId = playerId;
	            	rightId = opponentId;
	            } else if (attackerId != playerId) {
	            	leftId = enemyId;
	            	rightId = attackerId;
	            } else {
	            	leftId = attackerId;
	            	rightId = enemyId;
	            }
	            // Each fighter whose id matches rightId or leftId gets its name and bar. An id
	            // matching neither is skipped.
	            if (fighters.size() > 0) {
	            	// Stats for 2 fighter units
	                Object fa = null;
                	for(int i=0; i < fighters.size(); ++i) {
	                	Contestant c = (Contestant) fighters.elementAt(i);
	                    if (c.id == rightId) {
	                        // Right panel
		                    resetClip(graphics);
		                    FontRenderer.setColor(1);
		            		FontRenderer.setStyle(2);
	                		FontRenderer.drawString(c.name, 82, 15, Graphics.LEFT | Graphics.BOTTOM);
	                		// Bar width is hp * widths[4] / maxHp. For example, hp 30 of 120 with
	                		// a 40 px bar gives 10 px. The right bar grows from its left edge, and
	                		// maxHp > 0 keeps the divisor nonzero.
	                		if (c.hp >= 0 && c.maxHp > 0) {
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
		                        // The left bar is clipped from its right end, so clip x is the
		                        // bar's right edge minus width and the bar shrinks toward the
		                        // right.
		                        int width = c.hp * hudLayout.widths[4] / c.maxHp;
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
	            	// choiceMode 1 uses the right column with one pick in chosenZones[0].
	            	// choiceMode 2 uses the left column with up to two picks in chosenZones[1] and
	            	// [2]. Style 3 marks an open button, 0 a picked one and 6 the cursor.
	            	for (int i = 0; i < 4; ++i) {
	                    // An open button is drawn for every row that has not been picked yet, so a
	                    // picked row is left to the style 0 pass below.
	                    if (choiceMode == 1) {
	                        if (attackCount == 0 || ((attackCount == 1) && (i != chosenZones[0]))) {
		                        drawButtonFrame(graphics, 78, 26 + (buttonSprites.heights[1] + 1) * i, 40, 3);
	                        }
	                    } else if (choiceMode == 2) {
	                        if (blockCount == 0 || ((blockCount == 1) && (i != chosenZones[1])) || ((blockCount == 2) && (i != chosenZones[1]) && (i != chosenZones[2]))) {
		                        drawButtonFrame(graphics, 10, 26 + (buttonSprites.heights[1] + 1) * i, 40, 3);
	                        }
	                    }
	                }

	                // Picked rows are drawn after the open ones, with style 0, at the rows stored
	                // in chosenZones.
	                if (attackCount > 0)
	                    drawButtonFrame(graphics, 78, 26 + (buttonSprites.heights[1] + 1) * chosenZones[0], 40, 0);

	                if (blockCount > 0) {
	                    for (int i = 0; i < blockCount; ++i) {
		                    drawButtonFrame(graphics, 10, 26 + (buttonSprites.heights[1] + 1) * chosenZones[1 + i], 40, 0);
	                    }
	                }

	                // The cursor button uses style 6. Its image is centred on the 40 px column (78
	                // + 20 = 98, 10 + 20 = 30) and on the button's middle. Anchor 3 is HCENTER |
	                // VCENTER.
	                if (choiceMode == 1) {
	                    drawButtonFrame(graphics, 78, 26 + (buttonSprites.heights[1] + 1) * attackZoneCursor, 40, 6);
	                    graphics.drawImage(cursorImages[0], 98, 26 + (buttonSprites.heights[1] + 1) * attackZoneCursor + buttonSprites.heights[1] / 2, 3);
	                } else if (choiceMode == 2) {
	                    drawButtonFrame(graphics, 10, 26 + (buttonSprites.heights[1] + 1) * blockZoneCursor, 40, 6);
	                    graphics.drawImage(cursorImages[1], 30, 26 + (buttonSprites.heights[1] + 1) * blockZoneCursor + buttonSprites.heights[1] / 2, 3);
	                }
	                }

	            	StringBuffer curTime = new StringBuffer();
	            	int s, ms, m;

	                // This is the remaining time in ms. With 30000 and 4500 ms elapsed, ms is
	                // 25500, m is 0 and s is 25, giving "00:25".
	                ms = (int)(retryInterval - paintTime + battleStartTime);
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
            
	            // battleItemIndex indexes items from 1, and 0 hides the card.
	            if (gameMode == 2 && battleItemIndex > 0) {
	            	int captionIndex = 9;
		            // Index 3, for example, reads inventory element 2.
		            Unit item = (Unit) inventory.elementAt(battleItemIndex - 1);

		            resetClip(graphics);
		            drawFramedBox(graphics, 2, 42, 124, 65, 32, 27, 0, false);
		            drawCardFrameTinted(graphics, 6, 51, (byte) 0, item != null ? item.icon : null, item != null ? item.tint : 0);
		            // Arrow frames 4 and 5 sit side by side just above the box, and frames 6 and 7
		            // sit at y 109. Both pairs are right-aligned by the widths of frames 8 and 9.
		            arrowSheet.drawFrame(graphics, 4, 126 - (arrowSheet.widths[8] + arrowSheet.widths[9]), 42 - arrowSheet.heights[4] - 2);
		            arrowSheet.drawFrame(graphics, 5, 126 - (arrowSheet.widths[8] + arrowSheet.widths[9]) + arrowSheet.widths[4], 42 - arrowSheet.heights[5] - 2);
		            arrowSheet.drawFrame(graphics, 6, 126 - (arrowSheet.widths[8] + arrowSheet.widths[9]), 109);
		            arrowSheet.drawFrame(graphics, 7, 126 - (arrowSheet.widths[8] + arrowSheet.widths[9]) + arrowSheet.widths[6], 109);

		            FontRenderer.setColor(0);
		            FontRenderer.setStyle(0);
		            FontRenderer.setSpacing(-2);

		            // With battleItemIndex 5, firstMatchIndex 3 and matchCount 4, the counter
		            // reads "3 / 4". It is hidden when matchCount is 0.
		            if (matchCount > 0)
		            	FontRenderer.drawString("" + ((battleItemIndex - firstMatchIndex) + 1) + " / " + matchCount, 64, 42, Graphics.BOTTOM | Graphics.HCENTER);

		            FontRenderer.setSpacing(2);

		            // The left x of the name, just right of the card frame. The 90 px clip keeps
		            // the name to one line and lets textScrollX slide a long one.
		            int nameX = 6 + frameSet.widths[0] + 2;
            		// The clip is one line tall starting at y 44, so a name longer than 90 px
            		// shows only the part shifted into view by textScrollX.
            		graphics.setClip(nameX, 44, 90, FontRenderer.getLineHeight());
		            scrollTextX(item.name, 90);
            		FontRenderer.drawString(item.name, nameX + textScrollX, 44, Graphics.LEFT | Graphics.TOP);
            		resetClip(graphics);

		            // The stats start one line below the name, pulled up 6 px to fit the card.
		            int statX = 6 + frameSet.widths[0] + 2;
		            int statY = 44 + FontRenderer.getLineHeight();
		            statY -= 6;

            		FontRenderer.setColor(1);
		            FontRenderer.setStyle(2);
		            if (item.firstStat != 0 && item.secondStat != 0 && item.thirdStat != 0 && item.fourthStat != 0 && item.fifthStat != 0)
		            	FontRenderer.setSpacing(-6); // tighter lines when all five stats are listed
	            	else
		            	FontRenderer.setSpacing(-5);
	                // Captions start at screenLabels[9], and the five stats use indices 10, 11, 14, 12
	                // and 13 in that order. Reordering screenLabels therefore changes which messageText
	                // each stat gets.
	                FontRenderer.drawString(screenLabels[captionIndex] + ":", 6 + frameSet.widths[0] + 2, statY, Graphics.LEFT | Graphics.TOP);
	                // The base value sits on the caption's line, right-aligned at x 124. Each
	                // nonzero stat below adds a line, and zero stats are skipped so later lines
	                // move up.
	                FontRenderer.drawString("" + item.baseValue, 124, statY, Graphics.RIGHT | Graphics.TOP);

	                if (item.firstStat != 0) {
	                	statY += FontRenderer.getLineHeight();
		                FontRenderer.drawString(screenLabels[captionIndex + 1] + ":", statX, statY, Graphics.LEFT | Graphics.TOP);
	                    // Items with kind of 10 or more show the raw number, and others get a "+"
	                    // prefix, so 5 shows as "+5".
	                    FontRenderer.drawString((item.kind >= 10? "" : "+") + item.firstStat, 124, statY, Graphics.RIGHT | Graphics.TOP);
	                }
	                if (item.secondStat != 0) {
	                	statY += FontRenderer.getLineHeight();
		                FontRenderer.drawString(screenLabels[captionIndex + 1 + 1] + ":", statX, statY, Graphics.LEFT | Graphics.TOP);
	                    FontRenderer.drawString((item.kind >= 10? "" : "+") + item.secondStat, 124, statY, Graphics.RIGHT | Graphics.TOP);
	                }
	                if (item.thirdStat != 0) {
	                	statY += FontRenderer.getLineHeight();
		                FontRenderer.drawString(screenLabels[captionIndex + 1 + 4] + ":", statX, statY, Graphics.LEFT | Graphics.TOP);
	                    FontRenderer.drawString((item.kind >= 10? "" : "+") + item.thirdStat, 124, statY, Graphics.RIGHT | Graphics.TOP);
	                }
	                if (item.fourthStat != 0) {
	                	statY += FontRenderer.getLineHeight();
		                FontRenderer.drawString(screenLabels[captionIndex + 1 + 2] + ":", statX, statY, Graphics.LEFT | Graphics.TOP);
	                    FontRenderer.drawString((item.kind >= 10? "" : "+") + item.fourthStat, 124, statY, Graphics.RIGHT | Graphics.TOP);
	                }
	                if (item.fifthStat != 0) {
	                	statY += FontRenderer.getLineHeight();
		                FontRenderer.drawString(screenLabels[captionIndex + 1 + 3] + ":", statX, statY, Graphics.LEFT | Graphics.TOP);
	                    FontRenderer.drawString((item.kind >= 10? "" : "+") + item.fifthStat, 124, statY, Graphics.RIGHT | Graphics.TOP);
	                }
	                // Only items with kind of 10 or more get a description, placed under the last
	                // stat line.
	                if (item.kind >= 10) {
	                	// Scrolling description below the stats
			            statY += FontRenderer.getLineHeight() - FontRenderer.spacing;
			            statX = 6 + frameSet.widths[0] + 2;
			            // The description area runs down to y 103. For example, statY 80 leaves 23
			            // px.
			            int clipH = (107 - statY) - 4;
		            	// The clip is 4 px narrower than the text area given to FontRenderer, so
		            	// wrapped text cannot spill past the card's right edge.
		            	graphics.setClip(statX, statY, 124 - frameSet.widths[0] - 4 - 6, clipH);
		            	FontRenderer.setTextArea(statX, statY, 124 - frameSet.widths[0] - 6, clipH);
		                // scrollTextVertically sets textScrollY from the description and the
		                // visible height, and drawWrapped then draws from that offset.
		                scrollTextVertically(item.description, clipH);
		                FontRenderer.drawWrapped(item.description, textScrollY, 20, false);
			            resetClip(graphics);
	                }
	            }
        	} else {
            	// With no exchange animating, only the local player's panel is drawn, using
            	// profileName and the stored currentHp and maxHp.
            	if (!fighting) {
            		// Left panel after the battle has ended
	                resetClip(graphics);
	                FontRenderer.setColor(1);
	        		FontRenderer.setStyle(2);
	                FontRenderer.drawString(profileName, 4 + hudLayout.widths[0] + hudLayout.widths[1] + hudLayout.widths[4] - 15, 15, Graphics.RIGHT | Graphics.BOTTOM);
	                // maxHp serves as the maximum for the post-battle bar, and the test keeps
	                // the divisor above zero.
	                if (currentHp >= 0 && maxHp > 0) {
	                    int width = currentHp * hudLayout.widths[4] / maxHp;
	                    graphics.setClip(4 + hudLayout.widths[0] + hudLayout.widths[4] - width, 15 + hudLayout.heights[2], width, hudLayout.heights[4]);
	                    hudLayout.drawFrame(graphics, 5, 4 + hudLayout.widths[0], 15 + hudLayout.heights[2]); // HP bar
	                }
	            	if (actorAnimStart == 0)
	                	actorAnimStart = paintTime;
	            	if (targetAnimStart == 0)
	                	targetAnimStart = paintTime;
	                // Same post-battle row as the idle branch above, but timed on actorAnimStart,
	                // which is seeded here if it was zero.
	                int animRow = avatarIndex * 5 + 4;
	                int frameIndex = fighterAnimation.getFrame(animRow, paintTime - actorAnimStart, true);
	                fighterAnimation.draw(graphics, animRow, frameIndex, -5, 0 + battleBackground.getHeight() - 8, 36, 0);
            	} else {
            		// The final exchange after the battle ends keeps the enemy on the left and the
            		// attacker on the right, the same layout the fighting branch uses when the
            		// attacker is not the local id.
            		int leftId = enemyId;
            		int rightId = attackerId;
            		if (fighters.size() > 0) {
            			Object fa = null;
		            	for (int i = 0; i < fighters.size(); ++i) {
		                	Contestant c = (Contestant) fighters.elementAt(i);
		                    if (c.id == rightId) {
		                        // Right panel
			                    resetClip(graphics);
			                    FontRenderer.setColor(1);
			            		FontRenderer.setStyle(2);
		                		FontRenderer.drawString(c.name, 82, 15, Graphics.LEFT | Graphics.BOTTOM);
		                		// Here the right bar needs hp above zero, so a knocked-out
		                		// attacker shows an empty bar. The width rule is the same as
		                		// above.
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

        // The exit menu box is 90x80 at (22, 40). Its option width excludes the card frame's side
        // widths 2 and 4, and its first row starts below the frame top and the button panel.
        if (exiting) {
	        drawFrameBorder(graphics, 22, 40, 90, 80);
            int buttonH = 0;
            int maxW = 90 - cardSet.widths[2] - cardSet.widths[4];
            int offsetX = 22 + cardSet.widths[2];
            int offsetY = 40 + cardSet.heights[0] + buttonPanel.heights[0];
            FontRenderer.setColor(1);
            buttonH = FontRenderer.getLineHeight();
            
            // Each hidden option shifts the list down half a line to keep it centred, so hiding
            // both options shifts it a full line.
            if (usableItemCount <= 0 || playerLevel < 3 || extraCount <= 0 || itemUsed)
            	offsetY += buttonH / 2;
            if (teamSize == 1)
            	offsetY += buttonH / 2;

            // Hidden options are skipped before offsetY advances, so the visible ones stack
            // without gaps. Their indices keep their place in labels, so labelIndex still refers
            // to the original slot.
            for (int i = 0; i < labels.length; i++) {
            	if (i == 2) {
            		if (teamSize == 1)
            			continue;
            	} else if (i == 1) {
            		if (usableItemCount <= 0 || playerLevel < 3 || extraCount <= 0 || itemUsed)
            			continue;
            	}
                // Option 1 shows the usableItemCount count after its label.
                if (i == 1)
                	drawTextBox(graphics, maxW, buttonH, offsetX, offsetY, highlightColor, labels[i] + " (" + usableItemCount + ")", 1, labelIndex == i);
                else
                	drawTextBox(graphics, maxW, buttonH, offsetX, offsetY, highlightColor, labels[i], 1, labelIndex == i);
                offsetY += buttonH;
            }
        }
        
        // The allocation popup is drawn after everything else so it covers the fight view and the
        // exit menu.
        if (inAllocation) {
            drawPopupMessage(graphics, 1, 0);
        }

        // The soft-key branches below return early, so only the first matching state's labels are
        // drawn. The gameMode 2 branch does not return, so the later branches still run after it.
        if (menuState == 0) {
	        // Bottom frame
	        resetClip(graphics);
	        drawHorizontalTiles(graphics, 0, 160 - bottomBar.heights[2] + bottomBar.heights[16] - bottomBar.heights[18], 128,
	        		bottomBar.image, bottomBar.srcX[18], bottomBar.srcY[18],
            		bottomBar.widths[18], bottomBar.heights[18], false);
			// Allocation takes priority over every other soft-key state.
			if (inAllocation) {
	            drawSoftKeyLabel(graphics, commandLabels[46], true);
	            drawSoftKeyLabel(graphics, commandLabels[45], false);
	            return;
        	}
            if (gameMode == 2) {
	            drawSoftKeyLabel(graphics, commandLabels[6], true);
	            drawSoftKeyLabel(graphics, commandLabels[17], false);
            }
	        if (gameMode == 3) {
	            drawSoftKeyLabel(graphics, commandLabels[43], true);
	            drawSoftKeyLabel(graphics, commandLabels[17], false);
	            return;
	        }
            if (exiting) {
	            drawSoftKeyLabel(graphics, commandLabels[6], true);
	            drawSoftKeyLabel(graphics, commandLabels[17], false);
                return;
            }
            // During an exchange, or with choices hidden, only the left key is offered.
            if (fighting || choicesHidden) {
	            drawSoftKeyLabel(graphics, commandLabels[43], true);
                return;
            }
            drawSoftKeyLabel(graphics, commandLabels[43], true);
            // The right key appears only once the current mode's picks are complete: one attack
            // pick in mode 1, or two block picks in mode 2.
            if (!battleEnded && ((choiceMode == 1 && attackCount > 0) || (choiceMode == 2 && blockCount == 2)))
	            drawSoftKeyLabel(graphics, commandLabels[17], false);
        }
    }


}
