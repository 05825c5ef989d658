import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable
{
    public I_Fighters   fighters = null;
    public Thread       gameThread = null;
    public boolean running = false;
    public boolean paused = false;
    private AppHub controller;
    private String   exitUrl = "";

    private String[] labels = new String[53];

    public long         lastTime = 0L;
    public RecordStore  rs = null;
    public RecordStore  rs2 = null;
    public RecordStore  rs3 = null;

    private String[] labels2 = new String[55];
    private int      scrollX = 0;
    private long     scrollXTime = 0L;
    private int      scrollZOffset = 0;
    private long     scrollZTime = 0L;

    private Image     logoImage;
    private Image     splashImg;
    private Image     logoCache = null;

    private Layout    bgLayout = null;
    private Layout    frameLayout = null;
    private Layout    menuLayout = null;
    private Layout    botLayout  = null;
    private Layout    iconLayout = null;
    private Image     bgImage = null;
    private int      scrollPos = 0;
    private int      pageCount = 0;
    private boolean  vibration = false;
    private int      menuMode = 0;

    public Vector   items = new Vector();
    public int      picksIndex = 0;
    public int      picksCount = 0;
    private int     lives = 0;
    private int     highlightColor = 11428709;
    public Vector   picks = new Vector();
    public TextEvent[] scenarios = null;
    public int     isIdle = 0;
    public int     idleCount = 0;
    public boolean  stop = false;

    private Image     backtop = null;
    private Layout    barLayout = null;
    private Layout    laLayout = null;

    public Effect  road1 = null;
    public Effect  effects = null;
    public boolean  waiting = false;

    public byte[] shardTypes = new byte[3];
    public byte    shape;
    public byte    shields;
    public byte    counter2;
    public byte    visCursor;
    public byte    huddleCount;
    public int      position;
    public boolean  bonusDone = false;
    public int      chLot;
    public int      enemyPose = 0;
    public int      attackerPose = 0;
    public int      defenderPose = 0;
    public boolean  turn3 = false;
    public boolean  heroLost = false;
    public boolean  over = false;
    public boolean  overPending = false;
    public boolean  victory = false;
    private int     damage = 0;
    private int     heal = 0;
    public int      dcf = 0;
    public boolean  menuOpen = false;
    public String menuItems[] = null;
    public int      menuCursor = 0;
    public long     turnStart = 0L;
    /**
     * 30000 ms gives a 30 second turn, shown as "00:30" when turnStart is set.
     */
    public long     turnDuration = 30000L;
    private Image[] cursorImages = new Image[2];
    public String   heroName = "";
    public int      heroPose = 0;
    public int      level = 1;
    public int      heroHealth = 0;
    public int      heroMaxHealth = 0;
    public int      healthMillis = 0;
    private int     barMode = 0;
    private long    timer8 = 0L;
    private long    deathStart = 0L;
    public int      connectResult;
    private long    timer2 = 0L;
    private long    hitTimer = 0L;
    public boolean  striking = false;
    public boolean  turn4;
    public byte     hitVariant;
    public int      heroPos;
    public int      heroCol;
    public boolean  critical;
    public int      coins = 0;

    // Экран боя
    private void drawBattleScreen(Graphics g) {
        int top = 0;
        clearScreen(g);
        clipScreen(g);
        g.setColor(0);
        g.fillRect(0, 0, 176, 220);

        g.drawImage(backtop, 0, 0, Graphics.TOP | Graphics.LEFT);
        drawTitleBar(g, null);

        if (!over) {
            if (turn4) {
                // timer2, hitTimer and deathStart use 0 to mean not started. The first frame that
                // needs one stamps it with timer8.
                if (timer2 == 0L) {
                    timer2 = timer8;
                }
                if (hitTimer == 0L) {
                    hitTimer = timer8;
                }
                if (isIdle > 0) {
                    // Анимация действий из сценария
                    int actorAnim = scenarios[idleCount].attackerPose * 5;
                    int actorFrame = road1.frameAt(actorAnim, timer8 - timer2, true);
                    // The fighter whose id equals connectResult always stands on the left at x -7,
                    // untransformed. The other fighter stands at x 183, drawn with transform 2.
                    if (scenarios[idleCount].defenderId != connectResult) {
                        road1.draw(g, actorAnim, actorFrame, -7, 0 + backtop.getHeight() - 11, 36, 0);
                    } else {
                        road1.draw(g, actorAnim, actorFrame, 183, backtop.getHeight() - 11, 36, 2);
                    }
                    int targetAnim = scenarios[idleCount].defenderPose * 5;
                    int targetFrame = road1.frameAt(targetAnim, timer8 - hitTimer, true);
                    if (scenarios[idleCount].defenderId != connectResult) {
                        road1.draw(g, targetAnim, targetFrame, 183, 0 + backtop.getHeight() - 11, 36, 2);
                    } else {
                        road1.draw(g, targetAnim, targetFrame, -7, 0 + backtop.getHeight() - 11, 36, 0);
                    }
                    // Heals from scenario types 17 to 20 are added only while timer2 equals
                    // timer8. That holds on the frame the step's clock was stamped above, so this
                    // relies on timer8 changing between frames.
                    if (timer2 == timer8 && scenarios[idleCount].type >= 17 && scenarios[idleCount].type <= 20) {
                        for (int i = 0; i < picks.size(); i++) {
                            Fighter pick = (Fighter)picks.elementAt(i);
                            if (pick.id == scenarios[idleCount].healedId) {
                                pick.health += scenarios[idleCount].amount;
                                break;
                            }
                        }
                    }
                    // The effect plays once. A negative frame means it has finished, which ends
                    // the current scenario step.
                    int effectFrame = effects.frameAt(0, timer8 - timer2, false);
                    if (effectFrame >= 0) {
                        if (scenarios[idleCount].defenderId != connectResult) {
                            effects.draw(g, 0, effectFrame, 4, 17 + barLayout.heights[0] + 5, 20, 0);
                        } else {
                            effects.draw(g, 0, effectFrame, 92 + barLayout.widths[0] + barLayout.widths[1] + barLayout.widths[2], 17 + barLayout.heights[0] + 5, 20, 2);
                        }
                    } else {
                        idleCount++;
                        timer2 = 0L;
                        hitTimer = 0L;
                        // After the last step idleCount has run past the used steps, so isIdle is
                        // cleared and later checks skip scenarios[idleCount].
                        if (idleCount >= isIdle) {
                            isIdle = 0;
                        }
                    }
                    // isIdle is tested first because idleCount may have just moved past the last
                    // step. On the frame a step advances, timer2 is 0, so the rise below is
                    // measured from 0 rather than from the step's start.
                    if (isIdle > 0 && scenarios[idleCount].type >= 17 && scenarios[idleCount].type <= 20) {
                        TextRenderer.setColor(2);
                        clipScreen(g);
                        // Text rises one pixel every 15 ms from y 88, so after 600 ms it is at 48.
                        // It stops being drawn once it reaches 5 px below the health bar frame (17
                        // + heights[0] + 5).
                        int textY = 88 - (int)((timer8 - timer2) / 15L);
                        if (textY > 17 + barLayout.heights[0] + 5) {
                            if (scenarios[idleCount].defenderId != connectResult) {
                                TextRenderer.drawString("+" + scenarios[idleCount].amount, 46, textY, Graphics.TOP | Graphics.HCENTER);
                            } else {
                                TextRenderer.drawString("+" + scenarios[idleCount].amount, 130, textY, Graphics.TOP | Graphics.HCENTER);
                            }
                        }
                    }
                } else {
                    int actorAnim;
                    int actorFrame;
                    if (!striking) {
                        // Outside a scenario, the attacker plays its lead-in once, then switches
                        // to the looping stance with striking set. Until then the target keeps its
                        // stance, timed from hitTimer.
                        actorAnim = attackerPose * 5 + 1;
                        actorFrame = road1.frameAt(actorAnim, timer8 - timer2, false);
                        if (actorFrame < 0) {
                            timer2 = timer8;
                            // Restarting both clocks on the same frame that sets striking makes
                            // hitTimer equal timer8 in the target block below. Damage and heal
                            // therefore land on the very frame the lead-in ends, once per strike.
                            hitTimer = timer8;
                            actorAnim = attackerPose * 5;
                            actorFrame = road1.frameAt(actorAnim, timer8 - timer2, true);
                            striking = true;
                        }
                    } else {
                        actorAnim = attackerPose * 5;
                        actorFrame = road1.frameAt(actorAnim, timer8 - timer2, true);
                    }
                    if (heroCol != connectResult) {
                        road1.draw(g, actorAnim, actorFrame, -7, 0 + backtop.getHeight() - 11, 36, 0);
                    } else {
                        road1.draw(g, actorAnim, actorFrame, 183, backtop.getHeight() - 11, 36, 2);
                    }
                    int targetAnim;
                    int targetFrame;
                    if (!striking) {
                        targetAnim = defenderPose * 5;
                        targetFrame = road1.frameAt(targetAnim, timer8 - hitTimer, true);
                    } else {
                        // hitVariant shifts the reaction within the pose's slots: 0 gives slot +2
                        // and 1 gives +3.
                        targetAnim = defenderPose * 5 + 2 + hitVariant;
                        if (hitTimer == timer8) {
                            // Damage always goes to the pick whose id is heroCol, and heal to
                            // heroPos. The 200 ms vibration fires only for non-zero damage on a
                            // matching pick.
                            if (damage != 0) {
                                for (int i = 0; i < picks.size(); i++) {
                                    Fighter pick = (Fighter)picks.elementAt(i);
                                    if (pick.id == heroCol) {
                                        pick.health -= damage;
                                        if (vibration) {
                                            fighters.display.vibrate(200);
                                        }
                                        break;
                                    }
                                }
                            }
                            if (heal != 0) {
                                for (int i = 0; i < picks.size(); i++) {
                                    Fighter pick = (Fighter)picks.elementAt(i);
                                    if (pick.id == heroPos) {
                                        pick.health += heal;
                                        break;
                                    }
                                }
                            }
                        }
                        targetFrame = road1.frameAt(targetAnim, timer8 - hitTimer, false);
                        // The reaction has finished. Only now is the local fighter checked for
                        // defeat, after the damage was already applied at the start of the
                        // reaction.
                        if (targetFrame < 0) {
                            if (damage != 0) {
                                for (int i = 0; i < picks.size(); i++) {
                                    Fighter pick = (Fighter)picks.elementAt(i);
                                    if (pick.id == heroCol) {
                                        if (heroCol == connectResult && pick.health <= 0) {
                                            heroLost = true;
                                            heroHealth = pick.health;
                                            if (heroHealth < 0) {
                                                heroHealth = 0;
                                            }
                                            // Health is clamped at 0 before scaling, so 35 health
                                            // gives 35000 and -5 gives 0.
                                            healthMillis = heroHealth * 1000;
                                        }
                                        break;
                                    }
                                }
                            }
                            // These resets end the action. turn3 picks up heroLost, so the next
                            // frame plays the +4 animation from a fresh deathStart. over takes
                            // overPending, and turnStart restarts the turn countdown.
                            hitTimer = timer8;
                            targetAnim = defenderPose * 5;
                            targetFrame = road1.frameAt(targetAnim, timer8 - hitTimer, true);
                            turn4 = false;
                            striking = false;
                            damage = 0;
                            turn3 = heroLost;
                            deathStart = 0L;
                            over = overPending;
                            turnStart = timer8;
                        }
                    }
                    if (heroCol != connectResult) {
                        road1.draw(g, targetAnim, targetFrame, 183, 0 + backtop.getHeight() - 11, 36, 2);
                    } else {
                        road1.draw(g, targetAnim, targetFrame, -7, 0 + backtop.getHeight() - 11, 36, 0);
                    }
                    // Numbers float over their fighters. Damage sits over the target, driven by
                    // hitTimer, in colour 3 when critical. Heal sits over the attacker, driven by
                    // timer2. x 46 and 130 lie near the centres of the left and right halves.
                    if (striking) {
                        if (damage != 0) {
                            if (critical) {
                                TextRenderer.setColor(3);
                            } else {
                                TextRenderer.setColor(0);
                            }
                            clipScreen(g);
                            if (heroCol != connectResult) {
                                TextRenderer.drawString("" + -damage, 130,
                                        88 - (int)((timer8 - hitTimer) / 15L), Graphics.BOTTOM | Graphics.HCENTER);
                            } else {
                                TextRenderer.drawString("" + -damage, 46,
                                        88 - (int)((timer8 - hitTimer) / 15L), Graphics.BOTTOM | Graphics.HCENTER);
                            }
                        }
                        if (heal != 0) {
                            TextRenderer.setColor(2);
                            clipScreen(g);
                            if (heroCol != connectResult) {
                                TextRenderer.drawString("+" + heal, 46,
                                        88 - (int)((timer8 - timer2) / 15L), Graphics.BOTTOM | Graphics.HCENTER);
                            } else {
                                TextRenderer.drawString("+" + heal, 130,
                                        88 - (int)((timer8 - timer2) / 15L), Graphics.BOTTOM | Graphics.HCENTER);
                            }
                        }
                    }
                }
            } else if (!turn3) {
                if (timer2 == 0L) {
                    timer2 = timer8;
                }
                if (hitTimer == 0L) {
                    hitTimer = timer8;
                }
                int heroAnim = heroPose * 5;
                int heroFrame = road1.frameAt(heroAnim, timer8 - timer2, true);
                road1.draw(g, heroAnim, heroFrame, -7, 0 + backtop.getHeight() - 11, 36, 0);
                int enemyAnim = enemyPose * 5;
                int enemyFrame = road1.frameAt(enemyAnim, timer8 - hitTimer, true);
                road1.draw(g, enemyAnim, enemyFrame, 183, 0 + backtop.getHeight() - 11, 36, 2);
                // over follows overPending here, so a pending end takes effect while both fighters
                // stand idle.
                if (overPending) {
                    over = overPending;
                }
            } else {
                if (deathStart == 0L) {
                    deathStart = timer8;
                }
                // The +4 animation runs from deathStart, which is stamped on the first frame of
                // this branch.
                int heroAnim = heroPose * 5 + 4;
                int heroFrame = road1.frameAt(heroAnim, timer8 - deathStart, true);
                road1.draw(g, heroAnim, heroFrame, -7, 0 + backtop.getHeight() - 11, 36, 0);
                if (overPending) {
                    over = overPending;
                }
            }

            clipScreen(g);
            drawWindow(g, 0, 0 + backtop.getHeight() - 6, 176, 80);
            drawTextArea(g, 15, 130, 160, 57, scrollPos, pageCount);
            clipScreen(g);

            // Полоски здоровья
            barLayout.drawPart(g, 0, 4, 17);
            barLayout.drawPart(g, 2, 4 + barLayout.widths[0], 17);
            barLayout.drawPart(g, 1, 4 + barLayout.widths[0] + barLayout.widths[2], 17);
            barLayout.drawPart(g, 3, 4 + barLayout.widths[0], 17 + barLayout.heights[0] - barLayout.heights[3]);
            barLayout.drawPart(g, 4, 4 + barLayout.widths[0], 17 + barLayout.heights[2]);

            // The right frame is hidden only while the local fighter is down and no action is
            // running.
            if (!turn3 || turn4) {
                barLayout.drawPart(g, 0, 92, 17);
                barLayout.drawPart(g, 2, 92 + barLayout.widths[0], 17);
                barLayout.drawPart(g, 1, 92 + barLayout.widths[0] + barLayout.widths[2], 17);
                barLayout.drawPart(g, 3, 92 + barLayout.widths[0], 17 + barLayout.heights[0] - barLayout.heights[3]);
                barLayout.drawPart(g, 4, 92 + barLayout.widths[0], 17 + barLayout.heights[2]);
            }

            if (!turn3) {
                int index = 0;
                int nameR;
                int acc;

                // nameR is drawn on the left and acc on the right. Outside an action they are
                // connectResult and chLot. During one, heroCol goes right unless it equals
                // connectResult.
                if (!turn4) {
                    nameR = connectResult;
                    acc = chLot;
                } else if (heroCol != connectResult) {
                    nameR = heroPos;
                    acc = heroCol;
                } else {
                    nameR = heroCol;
                    acc = heroPos;
                }

                if (picks.size() > 0) {
                    Object enB = null;

                    for (int i = 0; i < picks.size(); i++) {
                        Fighter pick = (Fighter)picks.elementAt(i);

                        if (pick.id == acc) {
                            clipScreen(g);
                            TextRenderer.setColor(1);
                            TextRenderer.setStyle(2);
                            TextRenderer.drawString(pick.name, 107, 17, Graphics.BOTTOM | Graphics.LEFT);

                            // Fill width scales the bar by health, so 30 of 120 with an 80 px bar
                            // gives 20 px. maxHealth > 0 avoids division by zero, and health >= 0
                            // keeps the clip width non-negative.
                            if (pick.health >= 0 && pick.maxHealth > 0) {
                                int w = pick.health * barLayout.widths[4] / pick.maxHealth;
                                g.setClip(92 + barLayout.widths[0], 17 + barLayout.heights[2], w, barLayout.heights[4]);
                                barLayout.drawPart(g, 5, 92 + barLayout.widths[0], 17 + barLayout.heights[2]);
                                clipScreen(g);

                                TextRenderer.drawString("" + pick.health + "/" + pick.maxHealth, 92 + barLayout.widths[0] + barLayout.widths[4] / 2, 17 + barLayout.heights[4] / 2 + barLayout.heights[2] + TextRenderer.getHeight() / 2, Graphics.BOTTOM | Graphics.HCENTER);
                            }
                        } else if (pick.id == nameR) {
                            clipScreen(g);
                            TextRenderer.setColor(1);
                            TextRenderer.setStyle(2);
                            TextRenderer.drawString(pick.name, 4 + barLayout.widths[0] + barLayout.widths[1] + barLayout.widths[4] - 15, 17, Graphics.BOTTOM | Graphics.RIGHT);

                            if (pick.health >= 0 && pick.maxHealth > 0) {
                                int w = pick.health * barLayout.widths[4] / pick.maxHealth;
                                // The left fill is anchored at its inner end, so it shrinks toward
                                // the screen centre, as the right bar does.
                                g.setClip(4 + barLayout.widths[0] + barLayout.widths[4] - w, 17 + barLayout.heights[2], w, barLayout.heights[4]);
                                barLayout.drawPart(g, 5, 4 + barLayout.widths[0], 17 + barLayout.heights[2]);
                                clipScreen(g);

                                TextRenderer.drawString("" + pick.health + "/" + pick.maxHealth, 4 + barLayout.widths[0] + barLayout.widths[4] / 2, 17 + barLayout.heights[4] / 2 + barLayout.heights[2] + TextRenderer.getHeight() / 2, Graphics.BOTTOM | Graphics.HCENTER);
                            }
                        }
                    }
                }

                if (!waiting && !turn4) {
                    clipScreen(g);

                    if (dcf == 1) {
                        // Four option rows are spaced laLayout.heights[1] + 1 apart from y 30.
                        // With a 20 px row they sit at 30, 51, 72 and 93. huddleCount 1 works the
                        // right column at x 101, and 2 the left column at x 15.
                        for (int i = 0; i < 4; i++) {
                            if (huddleCount == 1) {
                                // && binds tighter than ||. Every row is drawn when shape is 0;
                                // otherwise every row but shardTypes[0] is drawn.
                                if (shape == 0 || shape == 1 && i != shardTypes[0]) {
                                    drawRibbon(g, 101, 30 + (laLayout.heights[1] + 1) * i, 60, 3);
                                }
                            } else if (huddleCount == 2 && (shields == 0 || shields == 1 && i != shardTypes[1]
                                    || shields == 2 && i != shardTypes[1] && i != shardTypes[2])) {
                                drawRibbon(g, 15, 30 + (laLayout.heights[1] + 1) * i, 60, 3);
                            }
                        }

                        // Chosen rows get style 0. shardTypes[0] holds the right column's choice,
                        // and shardTypes[1] and [2] hold up to two left choices. shields above 2
                        // would index past the three-element array.
                        if (shape > 0) {
                            drawRibbon(g, 101, 30 + (laLayout.heights[1] + 1) * shardTypes[0], 60, 0);
                        }

                        if (shields > 0) {
                            for (int i = 0; i < shields; i++) {
                                drawRibbon(g, 15, 30 + (laLayout.heights[1] + 1) * shardTypes[1 + i], 60, 0);
                            }
                        }

                        if (huddleCount == 1) {
                            drawRibbon(g, 101, 30 + (laLayout.heights[1] + 1) * counter2, 60, 6);
                            // The cursor image is centred on the 60 px ribbon, at x 131 on the
                            // right and 45 on the left.
                            g.drawImage(cursorImages[0], 131, 30 + (laLayout.heights[1] + 1) * counter2 + laLayout.heights[1] / 2, Graphics.VCENTER | Graphics.HCENTER);
                        } else if (huddleCount == 2) {
                            drawRibbon(g, 15, 30 + (laLayout.heights[1] + 1) * visCursor, 60, 6);
                            g.drawImage(cursorImages[1], 45, 30 + (laLayout.heights[1] + 1) * visCursor + laLayout.heights[1] / 2, Graphics.VCENTER | Graphics.HCENTER);
                        }
                    }

                    // Таймер хода
                    StringBuffer sb2 = new StringBuffer();

                    // Remaining turn time in ms is turnDuration minus the time since turnStart.
                    // For example, 30000 - 12500 = 17500 gives mins 0 and secs 17, shown as
                    // "00:17".
                    int ki = (int)(turnDuration - timer8 + turnStart);
                    int mins = ki / 60000;

                    if (mins < 10) {
                        sb2.append('0');
                    }

                    sb2.append(mins);

                    sb2.append(':');
                    int secs = (ki - mins * 60000) / 1000;
                    if (secs < 10) {
                        sb2.append('0');
                    }

                    sb2.append(secs);

                    TextRenderer.setColor(0);

                    TextRenderer.drawString(sb2.toString(), 88, 17, Graphics.BOTTOM | Graphics.HCENTER);
                }

                if (dcf == 2 && position > 0) {
                    // position is 1-based, and 0 means no item card.
                    Item item = (Item)items.elementAt(position - 1);

                    clipScreen(g);

                    drawPanel(g, 5, 42, 165, 75, 40, 25, 0, false);
                    drawFramedImage(g, 9, 51, (byte)0, item != null ? item.icon : null, item != null ? item.iconIndex : 0);

                    frameLayout.drawPart(g, 4, 170 - frameLayout.widths[8] - frameLayout.widths[9], 42 - frameLayout.heights[4] - 2);
                    frameLayout.drawPart(g, 5, 170 - frameLayout.widths[8] - frameLayout.widths[9] + frameLayout.widths[4], 42 - frameLayout.heights[5] - 2);
                    frameLayout.drawPart(g, 6, 170 - frameLayout.widths[8] - frameLayout.widths[9], 119);
                    frameLayout.drawPart(g, 7, 170 - frameLayout.widths[8] - frameLayout.widths[9] + frameLayout.widths[6], 119);

                    TextRenderer.setColor(0);
                    TextRenderer.setStyle(0);
                    TextRenderer.setSpacing(-2);

                    // The counter is relative to picksIndex. Position 7 with picksIndex 5 and 5
                    // picks reads "3 / 5".
                    if (picksCount > 0) {
                        TextRenderer.drawString("" + (position - picksIndex + 1) + " / " + picksCount, 88, 42, Graphics.BOTTOM | Graphics.HCENTER);
                    }
                    TextRenderer.setSpacing(2);

                    int textX = 9 + iconLayout.widths[0] + 5;
                    g.setClip(textX, 46, 125, TextRenderer.getHeight());

                    // The name is clipped to a 125 px window and shifted by scrollX, which
                    // updateScrollX sets for this name and width.
                    updateScrollX(item.name, 125);
                    TextRenderer.drawString(item.name, textX + scrollX, 46, Graphics.TOP | Graphics.LEFT);

                    clipScreen(g);
                    int textY = 46 + TextRenderer.getHeight();
                    // Stat rows start 5 px higher than a full line below the name.
                    textY -= 5;

                    TextRenderer.setColor(1);
                    TextRenderer.setStyle(2);
                    TextRenderer.setSpacing(-4);

                    TextRenderer.drawString(labels[9] + ":", 9 + iconLayout.widths[0] + 5, textY, Graphics.TOP | Graphics.LEFT);
                    TextRenderer.drawString("" + item.baseValue, 165, textY, Graphics.TOP | Graphics.RIGHT);

                    // Only non-zero bonuses get a row, so rows close up without gaps. Labels run
                    // 10, 11, 14, 12, 13 for bonuses one to five. Kinds 10 and above print the raw
                    // value without "+", and get a description below.
                    if (item.firstBonus != 0) {
                        textY += TextRenderer.getHeight();

                        TextRenderer.drawString(labels[10] + ":", 9 + iconLayout.widths[0] + 5, textY, Graphics.TOP | Graphics.LEFT);
                        TextRenderer.drawString((item.kind >= 10 ? "" : "+") + item.firstBonus, 165, textY, Graphics.TOP | Graphics.RIGHT);
                    }

                    if (item.secondBonus != 0) {
                        textY += TextRenderer.getHeight();

                        TextRenderer.drawString(labels[11] + ":", 9 + iconLayout.widths[0] + 5, textY, Graphics.TOP | Graphics.LEFT);
                        TextRenderer.drawString((item.kind >= 10 ? "" : "+") + item.secondBonus, 165, textY, Graphics.TOP | Graphics.RIGHT);
                    }

                    if (item.thirdBonus != 0) {
                        textY += TextRenderer.getHeight();

                        TextRenderer.drawString(labels[14] + ":", 9 + iconLayout.widths[0] + 5, textY, Graphics.TOP | Graphics.LEFT);
                        TextRenderer.drawString((item.kind >= 10 ? "" : "+") + item.thirdBonus, 165, textY, Graphics.TOP | Graphics.RIGHT);
                    }

                    if (item.fourthBonus != 0) {
                        textY += TextRenderer.getHeight();

                        TextRenderer.drawString(labels[12] + ":", 9 + iconLayout.widths[0] + 5, textY, Graphics.TOP | Graphics.LEFT);
                        TextRenderer.drawString((item.kind >= 10 ? "" : "+") + item.fourthBonus, 165, textY, Graphics.TOP | Graphics.RIGHT);
                    }

                    if (item.fifthBonus != 0) {
                        textY += TextRenderer.getHeight();

                        TextRenderer.drawString(labels[13] + ":", 9 + iconLayout.widths[0] + 5, textY, Graphics.TOP | Graphics.LEFT);
                        TextRenderer.drawString((item.kind >= 10 ? "" : "+") + item.fifthBonus, 165, textY, Graphics.TOP | Graphics.RIGHT);
                    }

                    // Описание предмета
                    if (item.kind >= 10) {
                        int descY = textY + (TextRenderer.getHeight() - TextRenderer.leading);
                        int descX = 9 + iconLayout.widths[0] + 5;
                        // The description fills down to 10 px above y 117, the card's bottom (42 +
                        // 75). If the stat rows already reach that far, the height is zero or less
                        // and nothing shows.
                        int height = 117 - descY - 10;

                        g.setClip(descX, descY, 165 - iconLayout.widths[0] - 4 - 15, height);
                        TextRenderer.setBounds(descX, descY, 165 - iconLayout.widths[0] - 15, height);

                        updateScrollZ(item.description, height);

                        TextRenderer.drawText(item.description, scrollZOffset, 20, false);
                        clipScreen(g);
                    }
                }
            } else {
                int index = 0;

                if (!turn4) {
                    clipScreen(g);
                    TextRenderer.setColor(1);
                    TextRenderer.setStyle(2);
                    TextRenderer.drawString(heroName, 4 + barLayout.widths[0] + barLayout.widths[1] + barLayout.widths[4] - 15, 17, Graphics.BOTTOM | Graphics.RIGHT);

                    if (heroHealth >= 0 && heroMaxHealth > 0) {
                        int w = heroHealth * barLayout.widths[4] / heroMaxHealth;
                        g.setClip(4 + barLayout.widths[0] + barLayout.widths[4] - w, 17 + barLayout.heights[2], w, barLayout.heights[4]);
                        barLayout.drawPart(g, 5, 4 + barLayout.widths[0], 17 + barLayout.heights[2]);
                        clipScreen(g);

                        TextRenderer.drawString("" + heroHealth + "/" + heroMaxHealth, 4 + barLayout.widths[0] + barLayout.widths[4] / 2, 17 + barLayout.heights[4] / 2 + barLayout.heights[2] + TextRenderer.getHeight() / 2, Graphics.BOTTOM | Graphics.HCENTER);
                    }

                    if (timer2 == 0L) {
                        timer2 = timer8;
                    }
                    if (hitTimer == 0L) {
                        hitTimer = timer8;
                    }

                    int heroAnim = heroPose * 5 + 4;
                    int heroFrame = road1.frameAt(heroAnim, timer8 - timer2, true);
                    road1.draw(g, heroAnim, heroFrame, -7, 0 + backtop.getHeight() - 11, 36, 0);
                } else {
                    int leftId = heroPos;
                    int rightId = heroCol;

                    if (picks.size() > 0) {
                        Object enB = null;

                        for (int i = 0; i < picks.size(); i++) {
                            Fighter pick = (Fighter)picks.elementAt(i);

                            if (pick.id == rightId) {
                                clipScreen(g);
                                TextRenderer.setColor(1);
                                TextRenderer.setStyle(2);
                                TextRenderer.drawString(pick.name, 107, 17, Graphics.BOTTOM | Graphics.LEFT);

                                // Here the right side needs health above zero. A right fighter at
                                // exactly 0 shows no fill and no numbers, while the left side
                                // still shows "0/max".
                                if (pick.health > 0 && pick.maxHealth > 0) {
                                    int w = pick.health * barLayout.widths[4] / pick.maxHealth;
                                    g.setClip(92 + barLayout.widths[0], 17 + barLayout.heights[2], w, barLayout.heights[4]);
                                    barLayout.drawPart(g, 5, 92 + barLayout.widths[0], 17 + barLayout.heights[2]);
                                    clipScreen(g);

                                    TextRenderer.drawString("" + pick.health + "/" + pick.maxHealth, 92 + barLayout.widths[0] + barLayout.widths[4] / 2, 17 + barLayout.heights[4] / 2 + barLayout.heights[2] + TextRenderer.getHeight() / 2, Graphics.BOTTOM | Graphics.HCENTER);
                                }
                            } else if (pick.id == leftId) {
                                clipScreen(g);
                                TextRenderer.setColor(1);
                                TextRenderer.setStyle(2);
                                TextRenderer.drawString(pick.name, 4 + barLayout.widths[0] + barLayout.widths[1] + barLayout.widths[4] - 15, 17, Graphics.BOTTOM | Graphics.RIGHT);

                                if (pick.health >= 0 && pick.maxHealth > 0) {
                                    int w = pick.health * barLayout.widths[4] / pick.maxHealth;
                                    g.setClip(4 + barLayout.widths[0] + barLayout.widths[4] - w, 17 + barLayout.heights[2], w, barLayout.heights[4]);
                                    barLayout.drawPart(g, 5, 4 + barLayout.widths[0], 17 + barLayout.heights[2]);
                                    clipScreen(g);

                                    TextRenderer.drawString("" + pick.health + "/" + pick.maxHealth, 4 + barLayout.widths[0] + barLayout.widths[4] / 2, 17 + barLayout.heights[4] / 2 + barLayout.heights[2] + TextRenderer.getHeight() / 2, Graphics.BOTTOM | Graphics.HCENTER);
                                }
                            }
                        }
                    }
                }
            }

            clipScreen(g);

            // Меню
            if (menuOpen) {
                drawWindow(g, 27, 60, 118, 100);

                int w = 118 - menuLayout.widths[2] - menuLayout.widths[4] - 4;
                int menuTop = 60 + menuLayout.heights[0] + botLayout.heights[0];

                TextRenderer.setColor(1);

                int h2 = TextRenderer.getHeight();
                int x2 = 27 + menuLayout.widths[2] + 2;
                int c = menuTop;

                // Row 1, with the coin count, appears only with coins, level 3 or more, lives left
                // and bonusDone unset. Row 2 is hidden when menuMode is 1. Each hidden row moves
                // the list down half a row to keep it centred: with h2 = 16 and both rows hidden,
                // it starts 16 px lower.
                if (coins <= 0 || level < 3 || lives <= 0 || bonusDone) {
                    c += h2 / 2;
                }

                if (menuMode == 1) {
                    c += h2 / 2;
                }

                for (int i = 0; i < menuItems.length; i++) {
                    // This reads as i == 2 ? (menuMode != 1) : (i != 1 || the bonus conditions).
                    // These conditions must match the offsets above, or the list is no longer
                    // centred.
                    if (i == 2 ? menuMode != 1 : i != 1 || coins > 0 && level >= 3 && lives > 0 && !bonusDone) {
                        if (i == 1) {
                            drawLabelBox(g, w, h2, x2, c, highlightColor, menuItems[i] + " (" + coins + ")", 1, menuCursor == i);
                        } else {
                            drawLabelBox(g, w, h2, x2, c, highlightColor, menuItems[i], 1, menuCursor == i);
                        }

                        c += h2;
                    }
                }
            }

            if (stop) {
                drawInfoPanel(g, 1, 0);
            }

            // Нижняя панель
            if (barMode == 0) {
                clipScreen(g);

                drawTiledWrap(g, 0, 220 - bgLayout.heights[2] + bgLayout.heights[16] - bgLayout.heights[18], 176, bgLayout.image, bgLayout.offsetsX[18],
                        bgLayout.offsetsY[18], bgLayout.widths[18], bgLayout.heights[18], false);

                // dcf == 2 does not return, so later checks may paint over the same soft key
                // slots. The order of these returns decides which labels end up visible.
                if (!stop) {
                    if (dcf == 2) {
                        drawMenuWithLabel(g, labels2[6], true);
                        drawMenuWithLabel(g, labels2[20], false);
                    }
                    if (dcf == 3) {
                        drawMenuWithLabel(g, labels2[50], true);
                        drawMenuWithLabel(g, labels2[20], false);
                        return;
                    }
                    if (menuOpen) {
                        drawMenuWithLabel(g, labels2[6], true);
                        drawMenuWithLabel(g, labels2[20], false);
                        return;
                    }
                    if (turn4 || waiting) {
                        drawMenuWithLabel(g, labels2[50], true);
                        return;
                    }
                    drawMenuWithLabel(g, labels2[50], true);
                    // The second soft key appears only after a full selection: one right choice,
                    // or two left ones.
                    if (!turn3 && (huddleCount == 1 && shape > 0 || huddleCount == 2 && shields == 2)) {
                        drawMenuWithLabel(g, labels2[20], false);
                        return;
                    }
                } else {
                    drawMenuWithLabel(g, labels2[53], true);
                    drawMenuWithLabel(g, labels2[52], false);
                }
            }
            // This ends the live battle frame, so the result screen below is drawn only once over
            // is set.
            return;
        }

        TextRenderer.setColor(1);
        TextRenderer.setStyle(2);

        if (victory) {
            TextRenderer.drawString("Победа!", 88, 0 + backtop.getHeight() / 2, Graphics.BOTTOM | Graphics.HCENTER);
        } else {
            TextRenderer.drawString("Поражение", 88, 0 + backtop.getHeight() / 2, Graphics.BOTTOM | Graphics.HCENTER);
        }

        int windowY = 0 + backtop.getHeight() - 6;
        int left = 0;

        drawWindow(g, 0, windowY, 176, 80);
        drawTextArea(g, 15, 130, 160, 57, scrollPos, pageCount);
        clipScreen(g);

        if (barMode == 0) {
            clipScreen(g);
            drawTiledWrap(g, 0, 220 - bgLayout.heights[2] + bgLayout.heights[16] - bgLayout.heights[18], 176, bgLayout.image, bgLayout.offsetsX[18], bgLayout.offsetsY[18],
                    bgLayout.widths[18], bgLayout.heights[18], false);
            drawMenuWithLabel(g, labels2[20], false);
        }
    }

}
