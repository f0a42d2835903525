/*
 * Runs one session of a ball game with tennis-style scoring: practice modes 0 to 2 of
 * saveBytes[0], where machine balls or the player's serves are scored, and match modes 3 to 5
 * between two Tanks with points, games, sets and a tie-break. load builds sprites, Tanks and Track
 * balls from saveBytes and playerStats. Each update runs phase logic, camera, input or AI,
 * players, balls and messages in that order, and Tracks raise events that the phase code reads on
 * the next update. Shots share the static aimTarget and the route arrays that the planning methods
 * fill, and draw projects world positions through projectPoint.
 */
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class MenuScreen {
    /**
     * Animation table loaded by loadGame. The row is a pose number and the column a side, so
     * animFrames[anim][o.side] gives the frame set for a Tank at either end.
     */
    byte[][] animFrames;
    /**
     * Frames left before message slot 2 is hidden after a scoring serve in phase 4; 0 means no
     * countdown is running.
     */
    int hideDelay = 0;
    StringBuffer scoreText;
    StringBuffer leftText;
    StringBuffer rightText;
    StringBuffer centerText;
    /**
     * Step counter inside one stepPhase phase (result wait, point and score messages).
     * applyNextPhase zeroes it for the phases that use it.
     */
    int phaseStep;
    int blinkCounter;
    /**
     * Current phase. updatePhase (modes 0 to 2) and stepPhase (modes 3 to 5) give the numbers
     * different meanings, and it changes only through applyPhase or applyNextPhase, which both
     * read nextPhase.
     */
    byte phase;
    boolean tieBreak;
    int roundKeys;
    byte faultCount;
    boolean serving;
    byte lastSide;
    /**
     * Requested phase change. applyPhase copies values 0 to 8 straight into phase, while
     * applyNextPhase maps codes to phases (4 to 12, 6 to 7 and so on); both leave phase alone for
     * values they do not list.
     */
    byte nextPhase;
    /**
     * Index of the message sprite that showPointScore blinks, set by pickScorerSlot and
     * showPointsMessage.
     */
    int messageType;
    /**
     * Shots since the serve in match modes. stepPhase zeroes it when the serve is seen and adds
     * one per shot event, so it reads 1 from the serve until the return is processed; hitBall,
     * combineFlags and the volleyed-serve check test for that value.
     */
    int rallyShots;
    /**
     * Ball tracks. loadRound creates ballCount of them: two in modes 0 and 2 so the machine can
     * alternate balls, one otherwise.
     */
    Track[] tracks = new Track[2];
    /**
     * Screen offset added by projectPoint. updateGame sets it to (0, 3) before updateCamera shifts
     * it, so camera shifts do not pile up across frames.
     */
    public int offsetX;
    public int offsetY;
    Image bg;
    /**
     * Top-left corner that centres the backdrop on point (64, 80); drawBackdrop adds the camera
     * shift.
     */
    int backdropX;
    int backdropY;
    /**
     * Camera shift in pixels, moved toward targetX and targetY by updateCamera and then applied to
     * the offsets.
     */
    int cameraX;
    int cameraY;
    int targetX;
    int targetY;
    /**
     * Ball machine used in modes 0 and 2: its sprite, its position, the launch countdown, the
     * value the countdown reloads from, and a counter that lowers that value every fifth rearm.
     */
    public int machineSprite;
    public int[] machinePos = new int[5];
    public int machineTimer;
    public int machineInterval;
    public int machineCounter;
    /**
     * Sweep direction of the machine along x, and whether a launch is pending. rearmMachine sets
     * machineArmed again after a point is settled.
     */
    boolean machineRight;
    boolean machineArmed;
    /**
     * Which of the two tracks the machine launched last. Each launch toggles it, so the previous
     * ball keeps its own track.
     */
    int ballIndex;
    /**
     * Zone chosen at launch time in mode 2. updateMachine moves it into targetZone once no zone
     * highlight is running; -1 means none is waiting.
     */
    int pendingZone;
    /**
     * Frames the serve scoreboard stays up. placeForServe sets 45, updateGame counts it down, and
     * charging a serve clears it.
     */
    int scoreboardTimer;
    /**
     * events[i][0] enables event i and events[i][1] marks that it fired. Index 0 is a ground
     * bounce, 3 a barrier hit, 4 the ball leaving the play area and 5 a shot. Shot and track code
     * set [1] while a frame updates. The phase code reads it through phaseReady at the start of
     * the next frame, and updateRound then clears every [1], so each firing is seen by exactly
     * one phase step.
     */
    boolean[][] events = new boolean[6][2];
    /**
     * Gates input and AI in match modes. Phase 15 clears it while players are placed for the
     * serve, and phase 0 sets it again.
     */
    boolean playersActive;
    /**
     * Screen wipe counter. It is set to 22 and lowered by 2 each frame; phase changes that wait
     * for it act once it drops below 11, while drawGame covers the screen.
     */
    int fade;
    /**
     * Shared aim point, written by aimShot and chooseDirection and read by the next launch.
     */
    static int[] aimTarget = new int[5];
    int[] spareVec = new int[5];
    /**
     * Candidate intercepts as {x, height, z, time}: routeA after the bounce, routeB and routeC
     * from traceRoute, routeD from canTakeRoute. A time of -1, as resetRoute leaves it, marks a
     * route without a solution.
     */
    int[] routeA = new int[4];
    int[] routeB = new int[4];
    int[] routeC = new int[4];
    int[] routeD = new int[4];
    /**
     * Route chosen by planning; Tank.setMode(5) copies it into the receiver's target.
     */
    int[] chosenRoute;
    int ballCount;
    /**
     * Current ball. ballPos aliases its pos array, and updateGame refreshes the alias each frame
     * because updateMachine switches ball between tracks.
     */
    Track ball;
    /**
     * Games won by each player in each of up to five sets. winGame writes the column at setIndex
     * and the values stay after games resets, so the scoreboard and result panel can list finished
     * sets.
     */
    byte[][] setGames = new byte[2][5];
    /**
     * Index of the match winner, set by winSet; updateGame stores 0 or 1 into saveBytes[40] from
     * it when the match ends.
     */
    int winner;
    /**
     * Completed sets, and also the column that winGame writes in setGames.
     */
    byte setIndex;
    /**
     * Tank expected to hit the ball next. stepPhase flips it on every shot event, so
     * tanks[receiver ^ 1] is the last hitter when a bounce is judged.
     */
    byte receiver = 0;
    /**
     * Tank serving the current game; swapServer flips it after each game and on odd tie-break
     * totals.
     */
    byte server;
    /**
     * Ground bounces since the last shot, cleared on each shot event and when a point is settled.
     */
    byte bounces;
    /**
     * Points played in the current game (winGame zeroes it). Its parity picks the serve court in
     * inTargetLane, aimShot and placeForServe; in serve practice it counts scoring serves.
     */
    static int pointCount;
    /**
     * End of the court for tanks[0]: 1 puts it at negative z and 0 at positive z, and tanks[1]
     * takes the other end.
     */
    byte side;
    /**
     * Games finished in the match; endGame changes ends after each odd total.
     */
    byte gamesPlayed;
    /**
     * Points counted by advancePoints when a count simply rises. In a tie-break its parity moves
     * the serve and reaching 6 changes ends.
     */
    byte tieBreakPoints;
    /**
     * Scoring serves in a row in serve practice; at 4 the player swaps ends and the count
     * restarts.
     */
    byte serveStreak = 0;
    /**
     * Eight target areas for mode 2, each as four (x, z) corners in drawing order. Rows 0 and 1
     * are the left and right halves of the far court, rows 2 and 3 its deep and short halves, rows
     * 4 to 7 its quarters. updateMachine picks from rows 0 to 3 until score reaches 5, and
     * judgePracticeShot reads entries 0, 1, 2 and 5 as left x, far z, right x and near z.
     */
    int[][] targetZones = {{-11328, 24576, 0, 24576, 0, 0, -11328, 0}, {0, 24576, 11328, 24576, 11328, 0, 0, 0},
            {-11328, 24576, 11328, 24576, 11328, 12288, -11328, 12288},
            {-11328, 12288, 11328, 12288, 11328, 0, -11328, 0}, {-11328, 24576, 0, 24576, 0, 12288, -11328, 12288},
            {0, 24576, 11328, 24576, 11328, 12288, 0, 12288}, {0, 12288, 11328, 12288, 11328, 0, 0, 0},
            {-11328, 12288, 0, 12288, 0, 0, -11328, 0}};
    /**
     * Index into targetZones of the zone drawn and judged now; -1 when there is none.
     */
    int targetZone = -1;
    /**
     * Set when a ball lands in the zone. drawGame flashes the outline, and updatePhase clears the
     * zone once the 1500 ms timer has run out.
     */
    boolean zoneHit = false;
    /**
     * Z that hitBall judges the receiver against: the target z of the last launch, or the ball's z
     * when a lunge begins.
     */
    int hitZ;
    boolean hitFlag;
    /**
     * Practice score, best score for the current mode, and miss count; score drops to 0 on each
     * miss.
     */
    int score;
    int bestScore;
    int misses;
    /**
     * Point counts per player in the current game. Normal games run 0 to 3, with 3 and 4 used as
     * deuce and advantage; tie-breaks use 6 and 7. prevPoints keeps the counts from before the
     * last point for pickScorerSlot.
     */
    byte[] points = new byte[2];
    byte[] prevPoints = new byte[2];
    byte[] games = new byte[2];
    byte[] sets = new byte[2];
    /**
     * Pause menu selection, 0 or 1.
     */
    byte menuIndex;
    Tank[] tanks = new Tank[2];
    /**
     * Sprite handles from createSprite for the court, the tossed ball and the serve marker.
     */
    int courtSprite;
    int tossSprite;
    /**
     * Tossed ball position and vertical speed during a serve, set by updateTank when the toss
     * starts.
     */
    int[] tossPos = new int[5];
    int tossSpeed;
    int markerSprite;
    /**
     * Hit effect sprite and the point where startImpact placed it; drawGame hides it when its
     * animation ends.
     */
    int impactSprite;
    int[] impactPos = new int[5];
    /**
     * One dust puff per Tank, with the place it started.
     */
    int[] dustSprites = new int[2];
    int[][] dustPos = new int[2][5];
    /**
     * Alias of ball.pos, not a copy, so writes through it move the ball.
     */
    int[] ballPos;
    /**
     * Bounce factor chosen in loadRound from saveBytes[4] (40, 60 or 85). serveBall and hitBall
     * put it back on the ball before each launch, because a spin 2 shot sets 90.
     */
    int ballBounce;
    /**
     * Handles from registerImageSet and addSpriteSheet. The draw methods take a base frame index
     * from the upper 16 bits of an image handle with (h & ~0xffff) >> 16 and add frame numbers to
     * it.
     */
    int playerImages;
    int playerPalette;
    int effectImages;
    int effectPalette;
    int hudImages;
    int hudPalette;
    int font;
    int fontPalette;
    int scoreImages;
    int scorePalette;
    /**
     * Four trail points for each look, each {x, y, z, screen x, screen y, sprite}; slot 5 holds
     * the sprite handle made in loadGame.
     */
    int[][] ballTrail = new int[4][6];
    int[][] powerTrail = new int[4][6];
    /**
     * Next trail slot to write, 0 or 2, since drawGame writes two slots each frame.
     */
    int trailIndex;
    /**
     * paused shows the pause menu. pauseDrawn and resultDrawn let drawGame paint the pause and
     * result screens once until fullRedraw is set, and started turns true once the load timer has
     * run out.
     */
    boolean paused;
    boolean pauseDrawn;
    boolean resultDrawn;
    boolean started;
    /**
     * finished ends play when the match or the result wait is over; quitting is set by the pause
     * menu's second item.
     */
    boolean finished;
    boolean quitting;
    /**
     * Side output of withinDistance, the approximate distance it measured last. Tank.swing reads
     * it after calling withinDistance with range 0.
     */
    int lastDistance;
    /**
     * Four text sprites shared by every message. Slots 0 to 2 hold score text and labels, and the
     * fade and clear loops touch all four.
     */
    int[] messageSprites = new int[4];
    /**
     * Frames a message stays up; 0 or less means it stays until something clears it. messageState
     * is 0 idle, 5 showing or 6 fading, messageHide decides whether clearMessages hides the
     * sprites, and messageFade whether the end goes through the fade.
     */
    int messageDuration;
    int messageTimer;
    int messageState;
    boolean messageHide;
    int messageExtra;
    boolean messageFade;

    /**
     * Bounds value to [min, max]. The upper check runs last, so if min exceeds max the result is
     * max.
     */
    int clamp(int value, int min, int max) {
        if (value < min) {
            value = min;
        }
        if (value > max) {
            value = max;
        }
        return value;
    }

    /**
     * Copies only x, y and z; slots 3 and 4, the screen coordinates from projectPoint, stay as
     * they were.
     */
    void copyVec(int[] dst, int[] src) {
        dst[0] = src[0];
        dst[1] = src[1];
        dst[2] = src[2];
    }

    /**
     * Chooses the next pose for a Tank from its action and motion, and drives the swing and serve
     * steps that depend on animation timing. Actions seen here are 1 (moving), 2 (swing started,
     * waiting for contact), 3 (swing playing), 4 and 5 (serve stance and charging), 6 (toss
     * begins) and 7 (toss in the air). anim stays -1 unless a new pose must start; updatePlayer
     * calls this right after Tank.update has moved the player.
     */
    void updateTank(Tank o) {
        int anim = -1;
        int absStepZ = GameCanvas.instance.abs(o.stepZ);
        int absStepX = GameCanvas.instance.abs(o.stepX);
        if (o.action == 2) {
            boolean ready = false;
            if (o.lunging) {
                // A lunging tank waits until the ball is past it. If the ball is then above 12288,
                // the lunge is dropped and the swing plays without calling hitBall.
                if (o.isBehind(ballPos[2], o.pos[2])) {
                    if (ballPos[1] > 12288) {
                        o.lunging = false;
                    }
                    ready = true;
                }
            } else {
                ready = true;
            }
            if (ready) {
                // The power look is cleared before hitBall runs, because hitBall may set it again
                // through setPowerShot.
                ball.state[12] = 0;
                o.action = 3;
                // Follow-through pose from the shot type startSwing chose: types 2 and 1 pick one
                // of a pair by spin 2 against other spins, and type 3 uses pose 25.
                if (o.shotType == 2) {
                    if (o.spin == 2) {
                        anim = 23;
                    } else {
                        anim = 22;
                    }
                }
                if (o.shotType == 1) {
                    if (o.spin == 2) {
                        anim = 20;
                    } else {
                        anim = 19;
                    }
                }
                if (o.shotType == 3) {
                    anim = 25;
                }
                // Only a lunging swing calls hitBall here. A swing that never lunged, or whose
                // lunge was dropped above, plays its animation without striking the ball.
                if (o.lunging) {
                    hitBall(o);
                }
                // A receiver in mode 5 drops to mode 0, then goes back to mode 5 and plans a new
                // route when the swing was neither a lunge nor skipped.
                if (o.mode == 5) {
                    o.setMode(0);
                    if (!o.lunging && !o.skipSwing) {
                        o.setMode(5);
                    }
                }
            }
        } else if (o.action == 3) {
            // The swing ends when its animation has finished, leaving the Tank free to move or
            // swing from action 0.
            if (GameCanvas.instance.isAnimationDone(o.sprite)) {
                o.action = 0;
            }
        } else if (o.action != 4 && o.action != 5) {
            if (o.action == 6) {
                // Toss start: the power look is cleared, the tossed ball appears 768 to the right
                // of the Tank at height 8960, and the toss pose begins.
                ball.state[12] = 0;
                tossPos[0] = o.pos[0] + 768;
                tossPos[1] = 8960;
                tossPos[2] = o.pos[2];
                tossSpeed = 1536;
                placeSprite(tossSprite, tossPos);
                GameCanvas.instance.showSprite(tossSprite);
                anim = 14;
                o.action = 7;
                // A charge stopped between 115200 and 128000 gives serveKind 2 and the power look.
                // In serve practice this kind is required for a scoring serve.
                if (o.charge >= 115200 && o.charge <= 128000) {
                    o.serveKind = 2;
                    o.setPowerShot(true);
                }
            } else if (o.action == 7) {
                // The toss falls by 180 per frame. From 8960 with speed 1536 it rises to about
                // 14768 after eight frames. On the third falling frame it is near 13976, at or
                // under 14080, so it is held at 14080 and pose 15, the hit, starts.
                tossSpeed -= 180;
                tossPos[1] += tossSpeed;
                placeSprite(tossSprite, tossPos);
                if (o.anim == 15) {
                    if (GameCanvas.instance.isAnimationDone(o.sprite)) {
                        o.action = 0;
                        o.setMode(0);
                    }
                    // Contact happens on frame 1 of the hit animation. Clearing charging makes
                    // serveBall run only once.
                    if (GameCanvas.instance.getSpriteFrame(o.sprite) == 1 && o.charging) {
                        GameCanvas.instance.hideSprite(tossSprite);
                        o.charging = false;
                        serveBall(o);
                        o.setPowerShot(false);
                    }
                } else if (tossPos[1] <= 14080 && tossSpeed < 0) {
                    o.action = 7;
                    anim = 15;
                    tossPos[1] = 14080;
                }
            } else if ((o.velX | o.velZ | o.accelX | o.accelZ) == 0 && GameCanvas.instance.isAnimationDone(o.sprite)) {
                anim = 0;
                o.action = 0;
            }
        } else if (o.velX > 0) {
            anim = 16;
        } else if (o.velX < 0) {
            anim = 17;
        } else {
            anim = 13;
        }
        // For a moving Tank, the axis with the larger last step picks the pose family. While it
        // accelerates, pickState plays a start pose and then a loop pose. When coasting, a run
        // pose needs speed beyond 256; slower x drift falls back to pose 0 unless that run pose is
        // already showing, and slower z drift keeps the current pose.
        if (o.action == 1) {
            if (absStepZ > absStepX) {
                if (o.accelZ != 0) {
                    if (o.accelZ > 0) {
                        anim = pickState(o, 7, 8);
                    }
                    if (o.accelZ < 0) {
                        anim = pickState(o, 10, 11);
                    }
                } else if (o.velZ != 0) {
                    if (o.velZ < 0) {
                        if (o.velZ < -256) {
                            anim = 9;
                        }
                    } else if (o.velZ > 256) {
                        anim = 12;
                    }
                }
            } else if (o.accelX != 0) {
                if (o.accelX > 0) {
                    anim = pickState(o, 1, 2);
                }
                if (o.accelX < 0) {
                    anim = pickState(o, 4, 5);
                }
            } else if (o.velX != 0) {
                if (o.velX < 0) {
                    if (o.velX < -256) {
                        anim = 6;
                        // dustState counts up on every fast sideways frame. drawGame starts a puff
                        // only when it reads 1 and zeroes the count when the puff ends, so a long
                        // run gives one puff per animation.
                        o.dustState++;
                    } else if (o.anim != 6) {
                        anim = 0;
                    }
                } else if (o.velX > 256) {
                    anim = 3;
                    o.dustState++;
                } else if (o.anim != 3) {
                    anim = 0;
                }
            } else {
                anim = 0;
            }
        }
        // anim stays -1 when the current pose should continue. Tanks with speed 224 or more (stat
        // 88 and up) get animation speed 512; others get 256.
        if (anim >= 0) {
            GameCanvas.instance.setSpriteAnimation(o.sprite, playerImages, animFrames[anim][o.side]);
            if (o.speed >= 224) {
                GameCanvas.instance.setSpriteSpeed(o.sprite, 512);
            } else {
                GameCanvas.instance.setSpriteSpeed(o.sprite, 256);
            }
            o.anim = anim;
        }
    }

    /**
     * Plays first, then second once first's animation is done. Returns -1 (no change) while either
     * pose is running.
     */
    int pickState(Tank o, int first, int second) {
        if (o.anim == first) {
            if (GameCanvas.instance.isAnimationDone(o.sprite)) {
                return second;
            }
        } else if (o.anim != second) {
            return first;
        }
        return -1;
    }

    /**
     * Turns key bits into movement and shot intent for one Tank, for both players and the keys
     * tankAi builds. Bits 4 and 8 move along -x and +x, bits 1 and 2 along +z and -z, and 0x10,
     * 0x20 and 0x40 are shot keys. Accelerations are cleared first so updateTank sees only this
     * frame's input.
     */
    void applyInput(int held, int pressed, Tank o) {
        o.accelX = 0;
        o.accelZ = 0;
        // Free movement in mode 0, refused while a swing is winding up or playing.
        if (o.mode == 0 && o.action != 3 && o.action != 2) {
            if ((held & 8) != 0) {
                o.accelerate(1);
            }
            if ((held & 4) != 0) {
                o.accelerate(0);
            }
            if ((held & 1) != 0) {
                o.accelerate(2);
            }
            if ((held & 2) != 0) {
                o.accelerate(3);
            }
        }
        // Mode 5 is receiving. During an automatic run (moveMode 1), pressing away from the target
        // cancels the run and steers by hand. Pressing toward it only sets the acceleration the
        // pose code reads, and leaves the run's speed alone.
        if (o.mode == 5) {
            if (o.moveMode == 1) {
                if (o.pos[0] < o.target[0]) {
                    if ((held & 4) != 0) {
                        o.resetMove();
                        o.accelerate(0);
                    }
                    if ((held & 8) != 0) {
                        o.accelX = 406;
                    }
                }
                if (o.pos[0] > o.target[0]) {
                    if ((held & 8) != 0) {
                        o.resetMove();
                        o.accelerate(1);
                    }
                    if ((held & 4) != 0) {
                        o.accelX = -406;
                    }
                }
                if ((held & 1) != 0) {
                    o.accelerate(2);
                }
                if ((held & 2) != 0) {
                    o.accelerate(3);
                }
            }
            // During a lunge (moveMode 2) shot keys only retune spin and direction; otherwise a
            // shot key also starts a swing.
            if (o.moveMode == 2) {
                applyShotInput(held, pressed, o);
            } else if ((pressed & 0x70) != 0) {
                applyShotInput(held, pressed, o);
                o.swing(0);
            }
            // Hand movement when no run is active. Each key works the same on either side of the
            // target.
            if (o.moveMode == 0) {
                if (o.pos[0] < o.target[0]) {
                    if ((held & 8) != 0) {
                        o.accelerate(1);
                    }
                    if ((held & 4) != 0) {
                        o.accelerate(0);
                    }
                }
                if (o.pos[0] > o.target[0]) {
                    if ((held & 4) != 0) {
                        o.accelerate(0);
                    }
                    if ((held & 8) != 0) {
                        o.accelerate(1);
                    }
                }
                if ((held & 1) != 0) {
                    o.accelerate(2);
                }
                if ((held & 2) != 0) {
                    o.accelerate(3);
                }
            }
        }
        // Mode 7 is serving. In the stance (action 4) the Tank slides at a fixed 662 along the
        // baseline. A shot key starts charging (action 5), with the direction taken from a held
        // 0x20 or 0x40 and centre otherwise, and zeroes the charge. A second press while charging
        // starts the toss (action 6).
        if (o.mode == 7) {
            if (o.action == 4) {
                if ((held & 8) != 0) {
                    o.velX = 662;
                } else if ((held & 4) != 0) {
                    o.velX = -662;
                } else {
                    o.velX = 0;
                }
                if ((pressed & 0x70) != 0) {
                    o.direction = 1;
                    if ((held & 0x20) != 0) {
                        o.direction = 0;
                    } else if ((held & 0x40) != 0) {
                        o.direction = 2;
                    }
                    o.action = 5;
                    o.swingPower = 0;
                    o.chargeStep = 0;
                    o.charge = 0;
                    o.spin = 0;
                    o.charging = true;
                    o.serveKind = 0;
                }
            } else if (o.action == 5) {
                applyShotInput(held, pressed, o);
                if ((pressed & 0x70) != 0) {
                    o.action = 6;
                }
            } else if (o.action == 6 || o.action == 7) {
                applyShotInput(held, pressed, o);
            }
        }
    }

    void trackInput(Tank o, int input) {
        if (o.mode == 5) {
            // repeat is true when the same shot key was pressed twice in a row while receiving.
            // hitBall turns that into an automatic spin.
            if (o.lastInput == input) {
                o.repeat = true;
            } else {
                o.repeat = false;
            }
            o.lastInput = input;
        }
    }

    /**
     * Reads spin and direction for the next shot. Holding 1 or 2 sets the spin, mirrored by side,
     * so key 1 gives spin 1 from side 1 and spin 2 from side 0. Shot keys set direction 0, 1 or 2
     * and feed trackInput. Pressing 4 or 8 in the same frame is checked last and wins, giving
     * direction 0 or 2.
     */
    void applyShotInput(int held, int pressed, Tank o) {
        if ((held & 1) != 0) {
            o.spin = o.side == 1 ? 1 : 2;
        }
        if ((held & 2) != 0) {
            o.spin = o.side == 1 ? 2 : 1;
        }
        if ((pressed & 0x20) != 0) {
            o.direction = 0;
            trackInput(o, 32);
        }
        if ((pressed & 0x10) != 0) {
            o.direction = 1;
            trackInput(o, 16);
        }
        if ((pressed & 0x40) != 0) {
            o.direction = 2;
            trackInput(o, 64);
        }
        if ((pressed & 4) != 0) {
            o.direction = 0;
        }
        if ((pressed & 8) != 0) {
            o.direction = 2;
        }
    }

    /**
     * Restarts the hit effect at the given point, then collapses the trail onto the ball so it
     * does not streak from the last flight.
     */
    void startImpact(int x, int y, int z) {
        impactPos[0] = x;
        impactPos[1] = y;
        impactPos[2] = z;
        GameCanvas.instance.initSpriteStatus(impactSprite);
        GameCanvas.instance.setSpriteAnimation(impactSprite, effectImages, 4);
        GameCanvas.instance.showSprite(impactSprite);
        updateTrails();
    }

    void serveBall(Tank o) {
        int minHeight = 5376;
        // The bounce factor is restored before launch because hitBall may have changed it, and the
        // contact height becomes 11520 whatever height the toss reached.
        ball.setBounce(ballBounce);
        GameCanvas.instance.playSound(3);
        tossPos[1] = 11520;
        int height;
        if (o.serveKind == 1) {
            // Overcharged serves use twice the power scale. A charge of 139568 gives 139568*16/500
            // >> 8 = 17, so aimShot gets 212 percent. A normal serve peaks at 126000*8/500 >>
            // 8 = 7, which is 87 percent.
            o.swingPower = o.charge * 2 * 8 / 500 >> 8;
            height = 15872;
            aimShot(o, o.swingPower * 100 / 8, true);
        } else {
            o.swingPower = o.charge * 8 / 500 >> 8;
            // A CPU server picks direction and spin at random, each from 0 to 2.
            if (o.cpu) {
                o.direction = GameCanvas.instance.abs(GameCanvas.instance.random.nextInt() % 3);
                o.spin = GameCanvas.instance.abs(GameCanvas.instance.random.nextInt() % 3);
            }
            aimShot(o, o.swingPower * 100 / 8, true);
            // Apex for launch mode 1. blendValue scales 5376 by the depth of the serve, then 512
            // comes off per power step (swingPower * 4096 / 8), so stronger serves fly flatter.
            // serveKind 2 takes off 512 more, and the result is floored at 5376.
            height = blendValue(minHeight, tossPos, aimTarget) + 5376 - o.swingPower * 4096 / 8;
            if (o.serveKind == 2) {
                height -= 512;
            }
        }
        if (height < minHeight) {
            height = minHeight;
        }
        // Mode 1 reads height as the apex of the arc. The update right after gives the ball its
        // first step in the serve frame, before updateGame's own track update adds another.
        ball.launch(1, height, tossPos, aimTarget);
        ball.update();
        startImpact(tossPos[0], tossPos[1], o.pos[2]);
        // Raises the shot event; on the next update stepPhase reads it to flip receiver and count
        // the shot.
        events[5][1] = true;
        if (!o.cpu && o.powerShot) {
            GameCanvas.instance.onTimer(333);
        }
    }

    /**
     * Strikes the ball for Tank o. It estimates strength from how far the Tank stands from the
     * launch and its power stat, aims through chooseDirection for a CPU or aimShot for a player,
     * picks the launch mode and value from shot type and spin, and launches from beside the Tank.
     * It reads ball.state and hitZ from the flight in progress, so it has to run before the ball
     * is relaunched.
     */
    void hitBall(Tank o) {
        int[] from = new int[5];
        int power = o.swingPower;
        int lift = 3072;
        hitFlag = false;
        from[0] = ballPos[0];
        // Contact point: the ball's x, height 3840, and 256 toward +z from the Tank; high and flat
        // shots change the height below.
        from[1] = 3840;
        from[2] = o.pos[2] + 256;
        // Horizontal ball speed, capped at 2900, sets the CPU's control.
        int speedSq = ball.state[5] * ball.state[5] + ball.state[6] * ball.state[6];
        int speed = GameCanvas.instance.sqrtApprox(speedSq);
        if (speed > 2900) {
            speed = 2900;
        }
        ball.setBounce(ballBounce);
        // reachPct compares the Tank's distance to hitZ with its distance to the launch z:
        // standing at hitZ gives 0, and results above 100 are capped. CPU hitters always count as
        // 100.
        int reachPct = GameCanvas.instance.abs(o.pos[2] - hitZ) * 100 / GameCanvas.instance.abs(o.pos[2] - ball.state[2]);
        if (reachPct > 100) {
            reachPct = 100;
        }
        int strengthStat = o.power;
        if (o.cpu) {
            reachPct = 100;
        }
        // Strength out of 7680: reachPct adds up to 1920 and the power stat up to 5760 per 100.
        // reachPct 100 with power 80 gives 1920 + 4608 = 6528, a loss of 85 and no power shot;
        // power 83 gives 6700, past 6656, and the power look turns on.
        int strength = reachPct * 1920 / 100 + strengthStat * 5760 / 100;
        int loss = strength * 100 / 7680;
        if (strength >= 6656) {
            o.setPowerShot(true);
        }
        // CPU return: loss is forced to 5 on the return of serve. Control falls as the ball gets
        // faster: speed 2900 with loss 85 gives 2900 - 2465 + 1 = 436, and interpolate returns
        // 100. Precision starts at accuracy and falls toward 70 percent of it: loss 85 and
        // accuracy 80 give 80 - 15 * 24 / 100 = 77.
        if (o.cpu) {
            if (rallyShots == 1) {
                loss = 5;
            }
            chooseDirection(interpolate(speed - loss * speed / 100 + 1, 2900, 100, 97),
                    interpolate(100 - loss, 100, o.accuracy, 70));
        } else {
            // A player who pressed the same shot key twice gets spin 2 when the opponent stands
            // more than 12288 from z 0, and spin 1 otherwise.
            if (!o.cpu && !serving && o.repeat) {
                if (GameCanvas.instance.abs(tanks[receiver ^ 1].pos[2]) > 12288) {
                    o.spin = 2;
                } else {
                    o.spin = 1;
                }
            }
            aimShot(o, reachPct, false);
        }
        int shotValue;
        int launchMode;
        // Shot type 3 (high contact) uses mode 0 at speed 4000 from height 11520 with no spin. A
        // spinless shot with the Tank within 12288 of z 0 is a flat mode 0 shot at speed 2500 to
        // 3000, by swingPower.
        if (o.shotType == 3) {
            shotValue = 4000;
            from[1] = 11520;
            o.spin = 0;
            launchMode = 0;
        } else {
            int base = 6144;
            if (GameCanvas.instance.abs(o.pos[2]) < 12288 && o.spin == 0) {
                from[1] = 4864;
                shotValue = 2500 + power * 500 / 8;
                o.spin = 0;
                launchMode = 0;
            } else {
                // Other shots use mode 1 with an apex from blendValue plus 3072. Spin 2 keeps that
                // apex with a bounce of 90, unless strength falls short of what the depth needs;
                // the target then becomes a short fixed point with apex 5760. Spin 1 sends a 30720
                // apex, and spin 0 raises the apex by however much strength is short of 7680.
                launchMode = 1;
                shotValue = blendValue(base, from, aimTarget) + lift;
                if (!o.cpu && o.spin == 2) {
                    if (strength < GameCanvas.instance.abs(o.pos[2]) * 4500 / 24576) {
                        shotValue = 5760;
                        aimTarget[2] = 1280;
                        aimTarget[1] = 7680;
                    }
                    ball.setBounce(90);
                } else if (o.spin == 1) {
                    shotValue = 30720;
                } else if (o.spin == 0) {
                    shotValue += 7680 - strength;
                }
            }
        }
        ball.launch(launchMode, shotValue, from, aimTarget);
        ball.update();
        startImpact(from[0], from[1], from[2]);
        events[5][1] = true;
        GameCanvas.instance.playSound(3);
        if (!o.cpu && o.powerShot) {
            GameCanvas.instance.onTimer(333);
        }
    }

    /**
     * Maps value in 0..range linearly from max down to minPct percent of max; values past range go
     * lower still. interpolate(15, 100, 80, 70) gives 80 - 15 * (80 - 56) / 100 = 77.
     */
    int interpolate(int value, int range, int max, int minPct) {
        return max - value * (max - minPct * max / 100) / range;
    }

    /**
     * Scales base by the ratio of the shot's z travel to twice the target's distance from z 0; the
     * distance terms in base * (d / 2) / (|to.z| * d / dz) cancel to that. A serve from z -24576
     * to z 8271 gives about 5376 * 32847 / 16542, near 10670.
     */
    int blendValue(int base, int[] from, int[] to) {
        int dx = GameCanvas.instance.abs(to[0] - from[0]);
        int dz = GameCanvas.instance.abs(to[2] - from[2]);
        int distance = GameCanvas.instance.approxDistance(dx, dz);
        return base * (distance >> 1) / (GameCanvas.instance.abs(to[2]) * distance / dz);
    }

    /**
     * Drives a CPU Tank by building the key bits a player would press and passing them to
     * applyInput, so AI and player share the movement and serve code.
     */
    void tankAi(Tank o) {
        int held = 0;
        int pressed = 0;
        switch (o.mode) {
            // Mode 0: while the receiving Tank is in mode 5 and a ball is in flight, walk to the
            // recovery target from setMode(0). Once there, if tanks[0] is lunging, move the target
            // to -2 times its own x.
            case 0:
                if (tanks[receiver].mode != 5 || ball.state[11] != 0 || o.action == 3) {
                    break;
                }
                if (!withinDistance(o.stopDistance, o.pos, o.target)) {
                    o.startMove();
                    break;
                }
                if (tanks[0].moveMode == 2) {
                    o.target[0] = -o.pos[0] * 2;
                    o.target[2] = o.pos[2];
                }
                break;
            // Mode 5: the reaction delay ticks down, and is cut to 0 once 7/8 of the flight time
            // has passed or the ball has bounced; the run toward the planned route then starts.
            case 5:
                if (o.action == 0) {
                    if (ball.state[4] >= ball.state[3] - (ball.state[3] >> 3) || ball.state[10] > 0) {
                        o.delay = 0;
                    }
                    if (o.delay == 0 && o.moveMode == 0) {
                        o.startMove();
                    }
                }
                // Swing when the ball has bounced or will land in bounds, and either it is within
                // swingReach and not yet past the Tank, or the Tank is near its target with the
                // ball within twice reach, not past and in bounds.
                if (ball.state[10] > 0 || ball.state[10] == 0 && inBounds(ball.landing)) {
                    if (withinDistance(o.swingReach, o.pos, ballPos)) {
                        if (!o.isBehind(ballPos[2], o.pos[2])) {
                            o.swing(0);
                        }
                    } else if (withinDistance(o.reach, o.pos, o.target) && withinDistance(o.reach * 2, o.pos, ballPos)
                            && !o.isBehind(ballPos[2], o.pos[2]) && inBounds(ballPos)) {
                        o.swing(0);
                    }
                }
                if (o.delay != 0) {
                    o.delay--;
                }
                break;
            // Mode 7: shotType serves as a wait counter (setMode zeroes it), giving 16 frames
            // before the first press. That press picks a random stop charge from power * 128000 /
            // 111 upward, less 3878 (power 100 gives 115315); the second press comes on the first
            // frame the charge passes it.
            case 7:
                if (o.shotType > 15) {
                    if (!o.charging) {
                        int minCharge = o.power * 128000 / 111;
                        o.steps = GameCanvas.instance.random.nextInt() % (128000 - minCharge) + minCharge - 3878;
                        pressed |= 0x10;
                        break;
                    }
                    if (o.charge > o.steps) {
                        pressed |= 0x10;
                    }
                    break;
                }
                o.shotType++;
                break;
            default:
                break;
        }
        applyInput(held, pressed, o);
    }

    /**
     * Phase step for practice modes 0 to 2; next is the play phase the mode goes to after setup
     * (3, 4 or 5). The setup phases load the stored best score for the mode as two bytes, low byte
     * first, from saveBytes 34/35, 36/37 or 38/39, where drawResultPanel writes it.
     */
    void updatePhase(byte next) {
        nextPhase = 0;
        switch (phase) {
            case 0:
                bestScore = ((GameCanvas.instance.saveBytes[35] & 0xff) << 8) + (GameCanvas.instance.saveBytes[34] & 0xff);
                resetPlayer(0);
                nextPhase = next;
                applyPhase();
                break;
            case 1:
                bestScore = ((GameCanvas.instance.saveBytes[37] & 0xff) << 8) + (GameCanvas.instance.saveBytes[36] & 0xff);
                resetPlayer(2);
                nextPhase = next;
                applyPhase();
                serveStreak = 0;
                break;
            case 2:
                bestScore = ((GameCanvas.instance.saveBytes[39] & 0xff) << 8) + (GameCanvas.instance.saveBytes[38] & 0xff);
                resetPlayer(0);
                nextPhase = next;
                applyPhase();
                targetZone = -1;
                break;
            // Phase 5 (target zones) first clears a hit zone once its timer has expired, then
            // judges the rally as phase 3 does.
            case 5:
                if (zoneHit && GameCanvas.instance.timerExpired) {
                    zoneHit = false;
                    targetZone = -1;
                }
                // fall through
            case 3:
                if (ball.active) {
                    advanceMatch();
                    if (score > bestScore) {
                        bestScore = score;
                    }
                    updateScoreText();
                }
                break;
            // Phase 4 judges only the first bounce after each serve: bounces becomes 1 so later
            // bounces are ignored until the next shot event zeroes it at the end of this method. A
            // scoring serve needs the ball in the serve lane and serveKind 2.
            case 4:
                if (hideDelay > 0) {
                    hideDelay--;
                    if (hideDelay == 0) {
                        GameCanvas.instance.hideSprite(messageSprites[2]);
                    }
                }
                if (phaseReady(0) && bounces == 0) {
                    bounces++;
                    if (inTargetLane(true) && tanks[0].serveKind == 2) {
                        score++;
                        GameCanvas.instance.playSound(-1);
                        hideDelay = 30;
                        setSlotText(2, GameCanvas.instance.getText(73), 8);
                        showMessageSlot(2, 64, 80, 0, -1, true, true);
                        pointCount++;
                        serveStreak++;
                        // Every fourth scoring serve in a row switches ends.
                        if (serveStreak == 4) {
                            serveStreak = 0;
                            side = side == 0 ? (byte) 1 : (byte) 0;
                            tanks[0].setSide(side);
                        }
                        // setMode(1) records serveSide 0 and setMode(2) records serveSide 1, so
                        // each scoring serve moves to the other court.
                        if (tanks[0].serveSide == 1) {
                            tanks[0].setMode(1);
                        } else {
                            tanks[0].setMode(2);
                        }
                    } else {
                        // A miss resets the score and moves to phase 7, which waits for the 2000
                        // ms timer.
                        misses++;
                        score = 0;
                        GameCanvas.instance.playSound(-1);
                        nextPhase = 7;
                        applyPhase();
                        GameCanvas.instance.startTimer(2000);
                        setSlotText(2, GameCanvas.instance.getText(71), 8);
                        showMessageSlot(2, 64, 80, 0, 30, true, true);
                    }
                }
                if (score > bestScore) {
                    bestScore = score;
                }
                updateScoreText();
                break;
            // After a miss in phase 3 or 5: when the timer expires the wipe starts, and at its
            // midpoint the player, tracks, machine position and message are reset under cover and
            // play goes back to phase 3 or 5.
            case 6:
            case 8:
                if (GameCanvas.instance.timerExpired && fade == 0) {
                    fade = 22;
                }
                if (fade != 0 && fade < 11) {
                    resetPlayer(0);
                    if (phase == 6) {
                        nextPhase = 3;
                    }
                    if (phase == 8) {
                        nextPhase = 5;
                    }
                    applyPhase();
                    tracks[0].reset();
                    tracks[1].reset();
                    clearRoundState();
                    machinePos[0] = 0;
                    machinePos[1] = 0;
                    GameCanvas.instance.hideSprite(messageSprites[2]);
                }
                break;
            // Restart of serve practice after a miss, under the same wipe: streak, side and
            // pointCount return to their starting values.
            case 7:
                if (GameCanvas.instance.timerExpired && fade == 0) {
                    fade = 22;
                }
                if (fade != 0 && fade < 11) {
                    tracks[0].reset();
                    pointCount = 0;
                    serveStreak = 0;
                    side = 1;
                    tanks[0].setSide(side);
                    resetPlayer(2);
                    nextPhase = 4;
                    applyPhase();
                    GameCanvas.instance.hideSprite(messageSprites[2]);
                }
                break;
            default:
                break;
        }
        // A shot event zeroes bounces only after the phase code has run, so the judging above
        // still saw the bounces of the previous shot.
        if (phaseReady(5)) {
            bounces = 0;
        }
    }

    /**
     * Judges the rally in phases 3 and 5. Leaving the area is judged first; otherwise a ground
     * bounce is counted and must be in the lane (with serving, which practice phases leave false,
     * that is any in-bounds point) or the round is lost.
     */
    void advanceMatch() {
        if (phaseReady(4)) {
            judgePracticeShot(4);
        } else if (phaseReady(0)) {
            bounces++;
            if (inTargetLane(serving)) {
                judgePracticeShot(0);
            } else {
                loseRound();
            }
        }
    }

    /**
     * Copies nextPhase into phase with no other effect, unlike applyNextPhase.
     */
    void applyPhase() {
        switch (nextPhase) {
            case 0:
                phase = 0;
                break;
            case 1:
                phase = 1;
                break;
            case 2:
                phase = 2;
                break;
            case 3:
                phase = 3;
                break;
            case 4:
                phase = 4;
                break;
            case 5:
                phase = 5;
                break;
            case 6:
                phase = 6;
                break;
            case 7:
                phase = 7;
                break;
            case 8:
                phase = 8;
                break;
            default:
                break;
        }
    }

    /**
     * Puts tanks[0] at the centre of its baseline (z ±24576 by side) in the given mode and makes
     * it the receiver.
     */
    void resetPlayer(int mode) {
        tanks[0].setSide(side);
        tanks[0].setMode(mode);
        tanks[0].pos[0] = 0;
        tanks[0].pos[1] = 0;
        tanks[0].pos[2] = -24576;
        if (side != 1) {
            tanks[0].pos[2] = 24576;
        }
        receiver = 0;
    }

    /**
     * Settles a practice ball after a bounce (event 0) or on leaving the area (event 4). It counts
     * as landed on the half away from the player. Mode 2 also needs it inside the target zone, z
     * mirrored for side 0, and a miss there sets bounces to 2 so the check below loses at once. A
     * first bounce on the player's own half waits for a second.
     */
    void judgePracticeShot(int event) {
        boolean landed;
        if (side == 1) {
            landed = ball.pos[2] > 0;
        } else {
            landed = ball.pos[2] < 0;
        }
        if (GameCanvas.instance.saveBytes[0] == 2 && targetZone != -1) {
            int left = targetZones[targetZone][0];
            int far = targetZones[targetZone][1];
            int right = targetZones[targetZone][2];
            int near = targetZones[targetZone][5];
            boolean inZone = ball.pos[0] >= left && ball.pos[0] <= right && ball.pos[2] >= near && ball.pos[2] <= far;
            if (side == 0) {
                inZone = ball.pos[0] >= left && ball.pos[0] <= right && ball.pos[2] <= -near && ball.pos[2] >= -far;
            }
            if (landed && !inZone) {
                landed = false;
                bounces = 2;
            }
        }
        if (landed) {
            score++;
            GameCanvas.instance.playSound(-1);
            clearRoundState();
            if (GameCanvas.instance.saveBytes[0] == 2) {
                zoneHit = true;
                GameCanvas.instance.startTimer(1500);
            }
            setSlotText(2, GameCanvas.instance.getText(73), 8);
            showMessageSlot(2, 64, 80, 0, -1, true, false);
        } else if (bounces > 1 && event == 0 || event == 4) {
            if (event == 4) {
                ball.reset();
            }
            loseRound();
        }
    }

    /**
     * Counts a miss, resets the score, shows the message in slots 0 and 2, and moves to phase 6 in
     * mode 0 or phase 8 in mode 2, where the 2000 ms timer and the wipe restart play.
     */
    void loseRound() {
        misses++;
        score = 0;
        setSlotText(0, GameCanvas.instance.getText(71), 8);
        showMessageSlot(0, 64, 80, 0, 30, true, false);
        GameCanvas.instance.playSound(-1);
        if (GameCanvas.instance.saveBytes[0] == 0) {
            nextPhase = 6;
        }
        if (GameCanvas.instance.saveBytes[0] == 2) {
            nextPhase = 8;
        }
        setSlotText(2, GameCanvas.instance.getText(71), 8);
        showMessageSlot(2, 64, 80, 0, 30, true, true);
        applyPhase();
        GameCanvas.instance.startTimer(2000);
    }

    /**
     * After a point the machine is rearmed, the ball is made inactive so its later bounces raise
     * no practice events, and the player returns to mode 0.
     */
    void clearRoundState() {
        rearmMachine();
        ball.active = false;
        tanks[0].setMode(0);
        bounces = 0;
    }

    /**
     * Shows score at the left edge and best score at the right, three digits each. The buffer is
     * reused, so the best score overwrites the first number after that one has been copied into
     * its slot.
     */
    void updateScoreText() {
        StringBuffer buffer = new StringBuffer("   ");
        formatNumber(buffer, score);
        setSlotText(0, buffer.toString(), 0);
        showMessageSlot(0, 4, 4, 0, -1, true, false);
        formatNumber(buffer, bestScore);
        setSlotText(1, buffer.toString(), 1);
        showMessageSlot(1, 124, 4, 0, -1, true, false);
    }

    /**
     * Resets match state and enables all six events, then chooses ball count and starting phase by
     * mode: practice modes go to phases 0, 1 or 2 with the score shown, and match modes to phase
     * 15 through applyNextPhase(11) with the wipe then zeroed. Tracks are built last, so ball and
     * ballPos point at the first track only once this returns.
     */
    void loadRound() {
        int bounce = 60;
        playersActive = true;
        server = 0;
        receiver = server;
        tieBreak = false;
        // Positions 0 and 4 receive the two counts in showScoreMessage.
        scoreText = new StringBuffer("     ");
        scoreText.setCharAt(1, ' ');
        scoreText.setCharAt(2, '\u0086');
        scoreText.setCharAt(3, ' ');
        leftText = new StringBuffer(" ");
        rightText = new StringBuffer(" ");
        centerText = new StringBuffer(" ");
        rightText.setCharAt(0, '\u0086');
        resetRoute(routeA);
        resetRoute(routeB);
        resetRoute(routeC);
        resetRoute(routeD);
        chosenRoute = routeA;
        for (int i = 0; i < 6; i++) {
            events[i][0] = false;
            events[i][1] = false;
        }
        events[0][0] = true;
        events[1][0] = true;
        events[2][0] = true;
        events[3][0] = true;
        events[4][0] = true;
        events[5][0] = true;
        if (GameCanvas.instance.saveBytes[0] == 0) {
            ballCount = 2;
            nextPhase = 0;
            applyPhase();
            updateScoreText();
        }
        if (GameCanvas.instance.saveBytes[0] == 1) {
            ballCount = 1;
            nextPhase = 1;
            applyPhase();
            updateScoreText();
        }
        if (GameCanvas.instance.saveBytes[0] == 2) {
            ballCount = 2;
            nextPhase = 2;
            applyPhase();
            updateScoreText();
        }
        if (GameCanvas.instance.saveBytes[0] == 4 || GameCanvas.instance.saveBytes[0] == 3
                || GameCanvas.instance.saveBytes[0] == 5) {
            ballCount = 1;
            nextPhase = 11;
            applyNextPhase();
            fade = 0;
        }
        for (int i = 0; i < ballCount; i++) {
            tracks[i] = new Track();
        }
        // Bounce factor by saveBytes[4]; values outside 0 to 2 keep 60.
        switch (GameCanvas.instance.saveBytes[4]) {
            case 0:
                bounce = 40;
                break;
            case 1:
                bounce = 60;
                break;
            case 2:
                bounce = 85;
                break;
            default:
                break;
        }
        for (int i = 0; i < ballCount; i++) {
            tracks[i].start(bounce);
        }
        ball = tracks[0];
        ballPos = ball.pos;
    }

    /**
     * Dispatches by mode: practice modes pass the phase they move to after setup, match modes use
     * stepPhase. roundKeys keeps this frame's pressed keys for runResultWait.
     */
    void updateRound(int keys) {
        this.roundKeys = keys;
        switch (GameCanvas.instance.saveBytes[0]) {
            case 0:
                updatePhase((byte) 3);
                break;
            case 1:
                updatePhase((byte) 4);
                break;
            case 2:
                updatePhase((byte) 5);
                break;
            case 3:
            case 4:
            case 5:
                stepPhase();
                break;
            default:
                break;
        }
        for (int i = 0; i < 6; i++) {
            events[i][1] = false;
        }
    }

    /**
     * Phase step for match modes 3 to 5. Phase 15 places players under the wipe, 0 waits for
     * messages, 1 waits for the serve, 2 and 4 judge the rally, 7 to 11 show point, game and set
     * results, and 12 holds the result. After the switch, a shot event flips receiver, puts the
     * new receiver in mode 5 and counts the shot.
     */
    void stepPhase() {
        nextPhase = 0;
        switch (phase) {
            case 0:
                if (messageState == 0) {
                    idle();
                    nextPhase = 2;
                    applyNextPhase();
                    playersActive = true;
                }
                break;
            // Phase 1 moves on when a shot is seen or the messages have cleared: serving starts,
            // the current message starts fading, and phase 2 judges the rally.
            case 1:
                if (!events[5][1] && messageState != 0) {
                    break;
                }
                serving = true;
                rallyShots = 0;
                setMessageState(6);
                nextPhase = 3;
                applyNextPhase();
                break;
            case 2:
                applyRallyRules();
                applyNextPhase();
                break;
            case 4:
                applyRallyRules();
                applyNextPhase();
                break;
            case 7:
                showPointScore();
                break;
            case 8:
                showScoreMessage(false);
                break;
            case 9:
                showScoreMessage(true);
                break;
            case 10:
                if (messageState == 0) {
                    nextPhase = 11;
                    applyNextPhase();
                    ball.reset();
                }
                break;
            case 11:
                if (messageState == 0) {
                    nextPhase = 11;
                    tieBreak = true;
                    applyNextPhase();
                    ball.reset();
                }
                break;
            case 12:
                runResultWait();
                break;
            // Phase 15 waits for idle messages and the wipe's midpoint, then announces any game or
            // set point, places both Tanks, resets the ball to the server's z and returns to phase
            // 0.
            case 15:
                if (messageState == 0 && fade < 11) {
                    playersActive = false;
                    announceBigPoint();
                    placeForServe();
                    ball.reset();
                    ballPos[2] = tanks[server].pos[2];
                    nextPhase = 1;
                    applyNextPhase();
                    if (GameCanvas.instance.exitFlag) {
                        GameCanvas.instance.hideNotify();
                        GameCanvas.instance.exitFlag = false;
                    }
                }
                break;
            default:
                break;
        }
        // A serve hit back before it bounces (serving, no bounce, rallyShots still 1) ends the
        // point: receiver is still the Tank that returned it, so endPoint(true) credits the
        // server. Otherwise the other Tank becomes the receiver and plans a route.
        if (phaseReady(5)) {
            if (serving && bounces == 0 && rallyShots == 1) {
                GameCanvas.instance.playSound(4);
                setSlotText(0, GameCanvas.instance.getText(71), 8);
                showMessageSlot(0, 64, 80, 0, 30, true, true);
                bounces = 0;
                endPoint(true);
                applyNextPhase();
            } else {
                bounces = 0;
                receiver ^= 1;
                tanks[receiver].setMode(5);
            }
            rallyShots++;
        }
    }

    /**
     * Turns a request code into a phase with its side effects. Code 4 ends the match into phase
     * 12; 6, 7 and 8 show point, game and set scores with both Tanks reset; 9 (first fault) and 10
     * (tie-break) lead to phases 10 and 11; 11 starts the wipe into phase 15; 12 finishes.
     */
    void applyNextPhase() {
        switch (nextPhase) {
            case 1:
                phase = 0;
                break;
            case 2:
                phase = 1;
                break;
            case 3:
                phase = 2;
                break;
            case 4:
                phase = 12;
                tanks[0].setMode(6);
                tanks[1].setMode(6);
                phaseStep = 0;
                GameCanvas.instance.playSound(2);
                break;
            case 5:
                phase = 4;
                break;
            case 6:
                phase = 7;
                resetTanks();
                break;
            case 7:
                phase = 8;
                GameCanvas.instance.playSound(2);
                resetTanks();
                break;
            case 8:
                phase = 9;
                GameCanvas.instance.playSound(2);
                resetTanks();
                break;
            case 9:
                phase = 10;
                resetTanks();
                break;
            case 10:
                phase = 11;
                // Tie-break message at equal games: 2-2 when saveBytes[2] is 2 and 6-6 otherwise;
                // other game targets show none.
                if (GameCanvas.instance.saveBytes[2] == 2) {
                    if (games[0] == 2 && games[1] == 2) {
                        setMessage(GameCanvas.instance.getText(77), GameCanvas.instance.getText(78), 15);
                    }
                    break;
                }
                if (games[0] == 6 && games[1] == 6) {
                    setMessage(GameCanvas.instance.getText(77), GameCanvas.instance.getText(78), 15);
                }
                break;
            case 11:
                phase = 15;
                phaseStep = 0;
                if (fade == 0) {
                    fade = 22;
                }
                break;
            case 12:
                phase = 13;
                finished = true;
                phaseStep = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Mode 6 sets action 0 and passes on to mode 0, which stops both Tanks between points.
     */
    void resetTanks() {
        tanks[0].setMode(6);
        tanks[1].setMode(6);
        phaseStep = 0;
    }

    /**
     * Sets both ends and makes the server the receiver, so its own shot event hands the ball to
     * the other Tank, then shows the scoreboard for 45 frames. Even pointCount puts the server in
     * mode 2 and the other in mode 4; odd uses 1 and 3. Modes 3 and 4 take the matching serve spot
     * and then free the Tank in mode 0, a CPU moved to x ±8496.
     */
    void placeForServe() {
        tanks[0].setSide(side);
        tanks[1].setSide(side == 0 ? 1 : 0);
        receiver = server;
        int other;
        if (server == 0) {
            other = 1;
        } else {
            other = 0;
        }
        scoreboardTimer = 45;
        if ((pointCount & 1) == 0) {
            tanks[server].setMode(2);
            tanks[other].setMode(4);
        } else {
            tanks[server].setMode(1);
            tanks[other].setMode(3);
        }
    }

    /**
     * Shows the point score once (phaseStep 1); when that 18-frame message ends, phaseStep 2
     * resets the ball and asks for phase 15. The blink tints on counter values 0 and 4 and clears
     * on 1 to 3 and 5; the counter stops at 5, so the slot ends untinted.
     */
    void showPointScore() {
        if (messageState == 0) {
            phaseStep++;
            if (phaseStep == 1) {
                pickScorerSlot((byte) 0, (byte) 4);
                showPointsMessage(points[0], points[1], 18, false);
                blinkCounter = 0;
            }
            if (phaseStep > 1) {
                nextPhase = 11;
                applyNextPhase();
                ball.reset();
                clearMessages(true);
            }
        }
        if (phaseStep == 1) {
            if ((blinkCounter & 3) == 0) {
                GameCanvas.instance.tintSprite(messageSprites[messageType], 16777215);
            } else {
                GameCanvas.instance.clearTint(messageSprites[messageType]);
            }
            if (blinkCounter < 5) {
                blinkCounter++;
            }
        }
    }

    /**
     * Shows games, or sets, as counts in positions 0 and 4 for 30 frames. Then, if changeEnds
     * moved side away from lastSide and saveBytes[29] is set, a second message follows, and
     * setting lastSide keeps it from repeating. Once no message is up, phase 15 follows.
     */
    void showScoreMessage(boolean showSets) {
        if (messageState == 0 && phaseStep == 0) {
            phaseStep++;
            int textId;
            if (showSets) {
                textId = 70;
                scoreText.setCharAt(0, (char) (sets[0] + 176));
                scoreText.setCharAt(4, (char) (sets[1] + 176));
            } else {
                textId = 69;
                scoreText.setCharAt(0, (char) (games[0] + 176));
                scoreText.setCharAt(4, (char) (games[1] + 176));
            }
            setMessage(GameCanvas.instance.getText(textId), scoreText.toString(), 30);
        }
        if (messageState == 0 && phaseStep == 1 && GameCanvas.instance.saveBytes[29] != 0 && lastSide != side) {
            lastSide = side;
            setMessage(GameCanvas.instance.getText(75), GameCanvas.instance.getText(76), 15);
        }
        if (messageState == 0) {
            nextPhase = 11;
            applyNextPhase();
        }
    }

    /**
     * End-of-match message held with duration -1 and a 4000 ms timer. A key in the low nine bits
     * or the timer sets duration 1, so updateMessages clears it two frames later, and the next
     * idle frame sets finished.
     */
    void runResultWait() {
        if (messageState == 0 && phaseStep == 0) {
            phaseStep = 1;
            setMessage(GameCanvas.instance.getText(79), GameCanvas.instance.getText(80), -1);
            GameCanvas.instance.startTimer(4000);
        } else if (phaseStep == 1) {
            if ((roundKeys & 0x1ff) != 0 || GameCanvas.instance.timerExpired) {
                messageDuration = 1;
                phaseStep = 2;
            }
        } else if (messageState == 0) {
            finished = true;
            phaseStep = 3;
        }
    }

    /**
     * Judges one rally event in phase 2 or 4, with tanks[receiver ^ 1] as the last hitter. Leaving
     * the area gives the hitter the point. A bounce in the lane on the receiver's half counts, and
     * a second one wins the point for the hitter; a bounce on the hitter's own half loses it.
     * Outside the lane: while serving it is a fault (the first replays through phase 10, the
     * second loses the point); otherwise the hitter loses before any bounce and wins after one.
     * Any bounce ends serving.
     */
    void applyRallyRules() {
        if (phaseReady(4)) {
            bounces = 0;
            endPoint(true);
            GameCanvas.instance.playSound(2);
        } else if (phaseReady(0)) {
            if (inTargetLane(serving)) {
                bounces++;
                // Halves are compared by the sign of z: ball and last hitter on different halves
                // means the ball landed on the receiver's side.
                if ((ball.pos[2] < 0 ? 1 : 0) != (tanks[receiver ^ 1].pos[2] < 0 ? 1 : 0)) {
                    if (bounces > 1) {
                        bounces = 0;
                        endPoint(true);
                        GameCanvas.instance.playSound(2);
                    }
                } else {
                    bounces = 0;
                    setSlotText(0, GameCanvas.instance.getText(68), 8);
                    showMessageSlot(0, 64, 80, 0, 30, true, false);
                    endPoint(false);
                    GameCanvas.instance.playSound(2);
                }
            } else {
                if (serving) {
                    faultCount++;
                    int textId;
                    if (faultCount == 1) {
                        nextPhase = 9;
                        textId = 71;
                    } else {
                        textId = 72;
                        endPoint(false);
                    }
                    GameCanvas.instance.playSound(4);
                    setSlotText(0, GameCanvas.instance.getText(textId), 8);
                    showMessageSlot(0, 64, 80, 0, 30, true, true);
                } else if (bounces == 0) {
                    setSlotText(0, GameCanvas.instance.getText(67), 8);
                    showMessageSlot(0, 64, 80, 0, 30, true, false);
                    endPoint(false);
                    GameCanvas.instance.playSound(4);
                } else {
                    endPoint(true);
                    GameCanvas.instance.playSound(2);
                }
                bounces = 0;
            }
            serving = false;
        }
    }

    /**
     * hitterWins gives the point to the tank that last hit, the one that is not receiver; receiver
     * flips after every shot. pointCount parity picks the serve court for placeForServe.
     */
    void endPoint(boolean hitterWins) {
        nextPhase = 6;
        pointCount++;
        faultCount = 0;
        prevPoints[0] = points[0];
        prevPoints[1] = points[1];
        byte other;
        byte scorer;
        if (hitterWins) {
            other = this.receiver;
            scorer = this.receiver == 0 ? (byte) 1 : (byte) 0;
        } else {
            scorer = this.receiver;
            other = this.receiver == 0 ? (byte) 1 : (byte) 0;
        }
        // In a tie-break the serve changes after odd totals, that is after the first point and
        // then every two, and ends change every six points.
        if (tieBreak) {
            if (advancePoints(other, scorer, (byte) 6, (byte) 7)) {
                winTieBreak(other, scorer);
            } else {
                if ((tieBreakPoints & 1) == 1) {
                    swapServer();
                }
                if (tieBreakPoints == 6) {
                    tieBreakPoints = 0;
                    changeEnds();
                }
            }
        } else if (advancePoints(other, scorer, (byte) 3, (byte) 4)) {
            endGame(other, scorer);
        }
    }

    void winTieBreak(byte other, byte scorer) {
        winGame(other, scorer);
        winSet(other, scorer);
    }

    /**
     * Closes a set: game counts reset while setGames keeps them, the scorer's sets rise, and the
     * next phase shows the set score, or ends the match with winner set when hasLead holds.
     */
    void winSet(byte other, byte scorer) {
        tieBreak = false;
        games[other] = 0;
        games[scorer] = 0;
        setIndex++;
        sets[scorer]++;
        nextPhase = 8;
        if (hasLead(GameCanvas.instance.saveBytes[1], setIndex, scorer)) {
            nextPhase = 4;
            this.winner = scorer;
        }
    }

    /**
     * The match is won once a player's sets exceed the other's sets plus the sets still to play.
     * With totalSets 3: at 2-0 after 2 sets, 0 + 1 < 2, so it is won; at 1-0, 0 + 2 < 1 is false.
     * With 5, 2-2 after 4 sets gives 2 + 1 < 2, false: the fifth set decides.
     */
    boolean hasLead(byte totalSets, byte playedSets, byte player) {
        if (sets[1 - player] + totalSets - playedSets < sets[player]) {
            return true;
        }
        return false;
    }

    /**
     * After a game the server changes every game, and ends change after each odd game; gamesPlayed
     * is already counted by winGame.
     */
    void endGame(byte other, byte scorer) {
        nextPhase = 7;
        winGame(other, scorer);
        swapServer();
        if ((gamesPlayed & 1) == 1) {
            changeEnds();
        }
        switch (setOutcome(other, scorer)) {
            case 1:
                winSet(other, scorer);
                break;
            case 2:
                nextPhase = 10;
                break;
            default:
                break;
        }
    }

    /**
     * Returns 1 when the scorer has reached the saveBytes[2] game target with a two-game lead, 2
     * when both have reached it without one, and 0 otherwise. With target 6: 6-4 gives 1, 6-5
     * gives 0, and 6-6 gives 2, so the next game is played as a tie-break.
     */
    byte setOutcome(byte other, byte scorer) {
        int outcome = 0;
        if (games[scorer] >= GameCanvas.instance.saveBytes[2]) {
            if (games[scorer] - games[other] >= 2) {
                outcome = 1;
            } else if (games[other] >= GameCanvas.instance.saveBytes[2]) {
                outcome = 2;
            }
        }
        return (byte) outcome;
    }

    /**
     * Adds a point with deuce and advantage rules and reports a won game. Normal games pass 3 and
     * 4: at 2-1 the scorer goes to 3 and play goes on; at 3-2 the scorer wins; at 3-3 the scorer
     * gets 4; at 3-4 both go back to 3; at 4-3 the scorer wins. Tie-breaks pass 6 and 7 the same
     * way. The winning point leaves points unchanged.
     */
    boolean advancePoints(byte other, byte scorer, byte deuce, byte advantage) {
        boolean gameWon = false;
        if (points[scorer] == deuce) {
            if (points[other] == deuce) {
                points[scorer] = advantage;
            } else if (points[other] == advantage) {
                points[scorer] = deuce;
                points[other] = deuce;
            } else {
                gameWon = true;
            }
        } else if (points[scorer] == advantage) {
            gameWon = true;
        } else {
            points[scorer]++;
            tieBreakPoints++;
        }
        return gameWon;
    }

    void changeEnds() {
        // Ends change only outside link matches and when saveBytes[29] is set. lastSide keeps the
        // old end so showScoreMessage can announce the change.
        if (!GameCanvas.instance.inMatch && GameCanvas.instance.saveBytes[29] != 0) {
            lastSide = side;
            if (side == 1) {
                side = 0;
            } else {
                side = 1;
            }
        }
    }

    void swapServer() {
        if (server == 0) {
            server = 1;
        } else {
            server = 0;
        }
    }

    /**
     * Counts the game, clears points and pointCount, and records the scorer's game count for the
     * current set; setIndex has to stay below 5 for that write.
     */
    void winGame(int other, int scorer) {
        gamesPlayed++;
        tieBreakPoints = 0;
        pointCount = 0;
        points[other] = 0;
        points[scorer] = 0;
        games[scorer]++;
        setGames[scorer][setIndex] = games[scorer];
    }

    /**
     * Rally bounces only need to be in bounds. A serve must land in one box on the half facing the
     * server: z from 0 to 13747 (or -13747 to 0 when the server is at positive z), and x from
     * -11840 to 512, or the mirror -512 to 11840 for an odd point with the server at negative z or
     * an even point with it at positive z. On point 0 from negative z the box is x -11840..512, z
     * 0..13747.
     */
    boolean inTargetLane(boolean serve) {
        if (!serve) {
            return inBounds(ball.pos);
        }
        int minX = -11840;
        int maxX = 512;
        int maxZ = 13747;
        int minZ = 0;
        if ((pointCount & 1) == 1 && tanks[server].pos[2] < 0 || (pointCount & 1) == 0 && tanks[server].pos[2] > 0) {
            minX = -512;
            maxX = 11840;
        }
        if (tanks[server].pos[2] > 0) {
            minZ = -13747;
            maxZ = 0;
        }
        if (ball.pos[0] >= minX && ball.pos[0] <= maxX && ball.pos[2] >= minZ && ball.pos[2] <= maxZ) {
            return true;
        }
        return false;
    }

    public boolean phaseReady(int event) {
        boolean ready = false;
        if (events[event][0] && events[event][1]) {
            ready = true;
        }
        return ready;
    }

    void idle() {}

    /**
     * Checks whether the player ahead would win the game with the next point by scoring it on the
     * live counts, then restores every count it touched. A game won that way which would also take
     * the set goes to announceSetPoint; otherwise one of two messages is chosen by whether the
     * leader serves. Equal points announce nothing; 2-1 becomes 3-1 and is no game point, while
     * 3-1 or advantage is.
     */
    public void announceBigPoint() {
        if (points[0] == points[1]) {
            return;
        }
        byte savedPoints0 = points[0];
        byte savedPoints1 = points[1];
        byte savedGames0 = games[0];
        byte savedGames1 = games[1];
        byte savedSets0 = sets[0];
        byte savedSets1 = sets[1];
        byte savedSetIndex = this.setIndex;
        byte savedTieBreakPoints = this.tieBreakPoints;
        int leader;
        int trailer;
        if (points[0] > points[1]) {
            leader = 0;
            trailer = 1;
        } else {
            leader = 1;
            trailer = 0;
        }
        if (!tieBreak) {
            if (advancePoints((byte) trailer, (byte) leader, (byte) 3, (byte) 4)) {
                games[leader]++;
                if (setOutcome((byte) trailer, (byte) leader) == 1) {
                    announceSetPoint((byte) leader);
                } else if (leader == server) {
                    setMessage(GameCanvas.instance.getText(85), GameCanvas.instance.getText(86), 15);
                } else {
                    setMessage(GameCanvas.instance.getText(81), GameCanvas.instance.getText(82), 15);
                }
            }
        } else if (advancePoints((byte) trailer, (byte) leader, (byte) 6, (byte) 7)) {
            announceSetPoint((byte) leader);
        }
        points[0] = savedPoints0;
        points[1] = savedPoints1;
        games[0] = savedGames0;
        games[1] = savedGames1;
        sets[0] = savedSets0;
        sets[1] = savedSets1;
        this.setIndex = savedSetIndex;
        this.tieBreakPoints = savedTieBreakPoints;
    }

    /**
     * Part of the simulation: the sets and setIndex it changes are restored by announceBigPoint.
     */
    void announceSetPoint(byte player) {
        sets[player]++;
        setIndex++;
        if (hasLead(GameCanvas.instance.saveBytes[1], setIndex, player)) {
            setMessage(GameCanvas.instance.getText(87), GameCanvas.instance.getText(88), 15);
        } else {
            setMessage(GameCanvas.instance.getText(83), GameCanvas.instance.getText(84), 15);
        }
    }

    /**
     * Shows the point score across three slots with the server's count first: slot 0 on the left,
     * the separator from rightText in slot 1 centred at x 64, and slot 2 on the right, each side
     * offset by half the separator width plus 2. Counts are stored as value plus 129, or plus 176
     * in a tie-break. 3-3, or 6-6 in a tie-break, shows one centred label instead.
     */
    void showPointsMessage(int first, int second, int duration, boolean hide) {
        int base = tieBreak ? 176 : 129;
        if (tieBreak && first == 6 && second == 6 || !tieBreak && first == 3 && second == 3) {
            clearMessages(true);
            setSlotText(0, GameCanvas.instance.getText(74), 8);
            showMessageSlot(0, 64, 80, 0, duration, hide, false);
            messageType = 0;
        } else {
            if (server == 0) {
                leftText.setCharAt(0, (char) (first + base));
                centerText.setCharAt(0, (char) (second + base));
            } else {
                leftText.setCharAt(0, (char) (second + base));
                centerText.setCharAt(0, (char) (first + base));
            }
            setSlotText(0, leftText.toString(), 1);
            setSlotText(1, rightText.toString(), 8);
            setSlotText(2, centerText.toString(), 0);
            int halfWidth = GameCanvas.instance.getLabelWidth(messageSprites[1]) >> 1;
            showMessageSlot(0, 64 - halfWidth - 2, 80, 0, duration, hide, false);
            showMessageSlot(1, 64, 80, 0, duration, hide, false);
            showMessageSlot(2, 64 + halfWidth + 2, 80, 0, duration, hide, false);
        }
    }

    /**
     * messageType is 0 when the server won the point or neither score rose (as after a game, when
     * points reset). It is 2 when the other side won. showPointScore blinks that slot.
     */
    void pickScorerSlot(byte first, byte second) {
        byte chosen = 0;
        byte serverValue = server == 0 ? first : second;
        byte otherValue = server == 1 ? first : second;
        if (points[0] > prevPoints[0]) {
            chosen = serverValue;
        } else if (points[1] > prevPoints[1]) {
            chosen = otherValue;
        }
        messageType = chosen == 0 ? 0 : 2;
    }

    /**
     * Two-line message: slot 1 sits one label height below slot 0; both last duration frames and
     * are hidden at the end.
     */
    void setMessage(String first, String second, int duration) {
        setSlotText(0, first, 12);
        setSlotText(1, second, 12);
        showMessageSlot(0, 64, 80, 0, duration, true, false);
        showMessageSlot(1, 64, 80, 1, duration, true, false);
    }

    /**
     * Projects a world point to the screen. x, y and z lose 8 fraction bits after y and z are
     * shifted by fixed terms, y and z are mixed by a fixed pair of coefficients, and x and y are
     * divided by the resulting depth with scale 138 and centred on (64, 80) plus the offsets.
     * Results go into p[3] and p[4], so p needs five slots; a depth of 0 is replaced by 256.
     */
    void projectPoint(int[] p) {
        int x = p[0] >> 8;
        int y = (p[1] * 256 >> 8) - 145846 >> 8;
        int z = p[2] + 221203 >> 8;
        int screenX = 65536 * x >> 8;
        int screenY = 54713 * y + 36074 * z >> 8;
        int depth = (-36074 * y + 54713 * z >> 8) * 38 >> 8;
        if (depth == 0) {
            depth = 256;
        }
        p[3] = 138 * screenX / depth + 64 + offsetX;
        p[4] = -(138 * screenY) / depth + 80 + offsetY;
    }

    void loadBackdrop() {
        bg = GameCanvas.instance.loadImageCopy("/4");
        backdropX = 64 - (bg.getWidth() >> 1);
        backdropY = 80 - (bg.getHeight() >> 1);
    }

    /**
     * The extra -3 cancels the 3 that updateGame puts in offsetY, so the backdrop moves with the
     * camera shift only.
     */
    void drawBackdrop(Graphics graphics) {
        graphics.drawImage(bg, backdropX + offsetX, backdropY + (offsetY - 3), 0);
    }

    /**
     * Sets the camera from a focus point. Within ±8192 in x and ±2048 in z the target stays 0;
     * beyond that the excess is divided (by 256 and 1024 when following the ball, 512 and 4096
     * otherwise) and clamped so the backdrop still fills the 128 by 160 screen. snap jumps
     * straight there, and follow closes a quarter of the gap in x and a third in y each frame. The
     * result goes into offsets that updateGame has just reset.
     */
    void updateCamera(int[] focus, boolean snap, boolean follow) {
        int[] point = new int[3];
        point[0] = focus[0];
        point[1] = focus[1];
        point[2] = focus[2];
        targetX = 0;
        targetY = 0;
        if (point[0] >= 8192) {
            targetX = point[0] - 8192;
        } else if (point[0] < -8192) {
            targetX = point[0] + 8192;
        }
        if (point[2] >= 2048) {
            targetY = point[2] - 2048;
        } else if (point[2] < -2048) {
            targetY = point[2] + 2048;
        }
        // Following the ball at x 16384 gives (16384 - 8192) / 256 = 32 pixels; easing from 0
        // moves the camera by 8, then 6, then 4 toward it.
        if (follow) {
            targetX /= 256;
            targetY /= 1024;
        } else {
            targetX /= 512;
            targetY /= 4096;
        }
        if (targetX > (bg.getWidth() - 128) / 2) {
            targetX = (bg.getWidth() - 128) / 2;
        }
        if (targetX < -((bg.getWidth() - 128) / 2)) {
            targetX = -((bg.getWidth() - 128) / 2);
        }
        if (targetY > (bg.getHeight() - 160) / 2) {
            targetY = (bg.getHeight() - 160) / 2;
        }
        if (targetY < -(bg.getHeight() - 160 - (bg.getHeight() - 160) / 2)) {
            targetY = -(bg.getHeight() - 160 - (bg.getHeight() - 160) / 2);
        }
        if (snap) {
            cameraX = targetX;
            cameraY = targetY;
        } else if (follow) {
            if (cameraX < targetX) {
                cameraX += (targetX - cameraX) / 4;
            }
            if (cameraX > targetX) {
                cameraX -= (cameraX - targetX) / 4;
            }
            if (cameraY < targetY) {
                cameraY += (targetY - cameraY) / 3;
            }
            if (cameraY > targetY) {
                cameraY -= (cameraY - targetY) / 3;
            }
        } else {
            if (cameraX < targetX) {
                cameraX += 2;
            }
            if (cameraX > targetX) {
                cameraX -= cameraX - targetX;
            }
            if (cameraY < targetY) {
                cameraY += targetY - cameraY;
            }
            if (cameraY > targetY) {
                cameraY -= cameraY - targetY;
            }
        }
        offsetX -= cameraX;
        offsetY += cameraY;
    }

    /**
     * Places the machine at z 24576 at the end opposite the player (mirrored for side 0), clears
     * score and misses, and arms a first launch after 30 frames.
     */
    void setupMachine() {
        machineArmed = true;
        machineRight = false;
        score = 0;
        misses = 0;
        ballIndex = 0;
        pendingZone = -1;
        machinePos[0] = 0;
        machinePos[1] = 0;
        machinePos[2] = 24576;
        if (side == 0) {
            machinePos[2] = -machinePos[2];
        }
        machineCounter = 4;
        machineInterval = 30;
        machineTimer = machineInterval;
        machineSprite = GameCanvas.instance.createSprite(0, hudImages, 1, hudPalette, 1);
    }

    /**
     * Each frame the machine sweeps 256 along x between ±11328, a waiting zone becomes the target
     * once the last highlight is over, and an armed countdown fires a launch.
     */
    void updateMachine() {
        int[] target = new int[3];
        if (machineRight) {
            machinePos[0] += 256;
            if (machinePos[0] >= 11328) {
                machineRight = false;
            }
        } else {
            machinePos[0] -= 256;
            if (machinePos[0] <= -11328) {
                machineRight = true;
            }
        }
        if (!zoneHit && pendingZone != -1) {
            targetZone = pendingZone;
            pendingZone = -1;
        }
        // A launch aims at a random x within ±11328 (sign from the same roll), z 7680 to 24575
        // into the player's half, and an apex of 10240 to 17919. It moves to the other track; mode
        // 2 first resets the previous ball if it has bounced. The player enters mode 5 to plan a
        // route to the new ball, and mode 2 picks the next zone from the first four rows until
        // score reaches 5.
        if (machineArmed) {
            machineTimer--;
            if (machineTimer < 0) {
                int[] from = new int[5];
                machineArmed = false;
                machineTimer = machineInterval;
                int roll = GameCanvas.instance.random.nextInt();
                int x = GameCanvas.instance.abs(roll) % 11328;
                if ((roll & 0x80000000) != 0) {
                    x = -x;
                }
                int z = -(GameCanvas.instance.abs(GameCanvas.instance.random.nextInt()) % 16896) - 7680;
                int height = GameCanvas.instance.abs(GameCanvas.instance.random.nextInt()) % 7680 + 10240;
                target[0] = x;
                target[1] = 0;
                target[2] = z;
                if (side == 0) {
                    target[2] = -target[2];
                }
                if (GameCanvas.instance.saveBytes[0] == 2 && ball.state[10] > 0) {
                    ball.reset();
                }
                bounces = 0;
                ballIndex ^= 1;
                ball = tracks[ballIndex];
                ballPos = ball.pos;
                ball.active = true;
                from[0] = machinePos[0];
                from[1] = 4352;
                from[2] = machinePos[2];
                ball.launch(1, height, from, target);
                if (GameCanvas.instance.saveBytes[0] == 2) {
                    if (score < 5) {
                        pendingZone = GameCanvas.instance.abs(GameCanvas.instance.random.nextInt()) & 3;
                    } else {
                        pendingZone = GameCanvas.instance.abs(GameCanvas.instance.random.nextInt()) & 7;
                    }
                }
                startImpact(from[0], from[1], from[2] - 1);
                tanks[0].setMode(5);
                GameCanvas.instance.hideSprite(messageSprites[2]);
            }
        }
    }

    void drawMachine(Graphics graphics) {
        projectPoint(machinePos);
        GameCanvas.instance.setSpriteData(machineSprite, machinePos[3], machinePos[4], machinePos[2]);
    }

    /**
     * Arms the next launch; every fifth call lowers machineInterval by one frame (30, then 29, and
     * so on), floored at 0.
     */
    void rearmMachine() {
        machineArmed = true;
        machineCounter--;
        if (machineCounter < 0) {
            machineCounter = 4;
            machineInterval--;
            if (machineInterval < 0) {
                machineInterval = 0;
            }
        }
    }

    /**
     * Plans where the Tank should meet the ball and writes chosenRoute. It returns false after two
     * bounces or when the Tank is already behind the ball. Three candidates are built: routeA at
     * the top of the rebound, routeC where the ball passes the highLevel height within 3072 of z
     * 0, and routeB where it passes lowLevel anywhere. The fastest run is used if it beats the
     * ball to that point; otherwise it is dropped and later candidates are tried, and with none
     * left routeA is used.
     */
    public boolean planRoute(Track track, Tank tank, int level, int lowLevel, int highLevel) {
        int max = Integer.MAX_VALUE;
        if (bounces > 1) {
            return false;
        }
        if (track.state[6] < 0) {
            if (tank.pos[2] > track.pos[2]) {
                return false;
            }
        } else {
            if (tank.pos[2] < track.pos[2]) {
                return false;
            }
        }
        computeRouteA(track, tank, level);
        traceRoute(tank, highLevel, routeC, true, track.startPos, track.pos, track.state[5], track.state[6],
                track.state[7], track.state[3], track.state[4]);
        traceRoute(tank, lowLevel, routeB, false, track.startPos, track.pos, track.state[5], track.state[6],
                track.state[7], track.state[3], track.state[4]);
        int[] times = new int[3];
        int[][] routes = new int[3][];
        int found = 0;
        routes[0] = routeA;
        routes[1] = routeB;
        routes[2] = routeC;
        int distanceA = GameCanvas.instance.distance(tank.pos, routeA);
        int distanceB = GameCanvas.instance.distance(tank.pos, routeB);
        int distanceC = GameCanvas.instance.distance(tank.pos, routeC);
        // A route without a solution (time -1) gets the largest time, so it cannot be the minimum.
        times[0] = routeA[3] < 0 ? max : scaleRoute(distanceA, tank.velX);
        times[1] = routeB[3] < 0 ? max : scaleRoute(distanceB, tank.velX);
        times[2] = routeC[3] < 0 ? max : scaleRoute(distanceC, tank.velX);
        int index;
        // A strict minimum is needed: when two of the run times tie for fastest, neither is
        // picked, and routeA is used.
        for (index = 0; index < 3; index++) {
            int next = index + 1 > 2 ? index + 1 - 3 : index + 1;
            int after = index + 2 > 2 ? index + 2 - 3 : index + 2;
            if (times[index] < times[next] && times[index] < times[after]) {
                if (times[index] < routes[index][3]) {
                    found = 1;
                    break;
                }
                times[index] = max;
            }
        }
        if (found != 0) {
            chosenRoute = routes[index];
        } else {
            chosenRoute = routeA;
        }
        return true;
    }

    /**
     * Run time for a distance, accelerating by 406 per frame from the given speed up to 1400, with
     * 150 of slack. From speed 0, accelTime is 882 and accelDistance 1248; 1000 takes (1150 << 8)
     * / 406 = 725, and 5000 takes 3902 * 256 / 1400 + 882 = 1595.
     */
    int scaleRoute(int distance, int speed) {
        int accelTime = (1400 - speed << 8) / 406;
        int accelDistance = (406 * accelTime >> 8) - 150;
        int time;
        if (distance < accelDistance) {
            time = (distance + 150 << 8) / 406;
        } else {
            time = (distance - accelDistance + 150 << 8) / 1400 + accelTime;
        }
        return time;
    }

    /**
     * Predicts the top of the first rebound. The landing vertical speed is the launch speed less
     * gravity over the whole flight, applyBounce gives the rebound, and the ball drifts at the
     * reduced horizontal speed for rebound[2] * 256 / 170 until it peaks; routeA[3] adds the
     * flight time still left.
     */
    void computeRouteA(Track track, Tank tank, int level) {
        int[] rebound = new int[3];
        int vy = track.state[7] - (170 * track.state[3] >> 8);
        track.applyBounce(rebound, track.state[0], track.state[5], track.state[6], vy);
        int vx = track.state[5] - rebound[0];
        int vz = track.state[6] - rebound[1];
        int peakTime = (rebound[2] << 8) / 170;
        if (peakTime == 0) {
            peakTime = 1;
        }
        routeA[0] = track.landing[0] + (vx * peakTime >> 8);
        routeA[2] = track.landing[2] + (vz * peakTime >> 8);
        routeA[1] = 0;
        routeA[3] = track.state[3] - track.state[4] + peakTime;
    }

    /**
     * Finds where the ball's arc from start crosses height and writes {x, height, z, time from
     * now} into out, or leaves time -1. It gives up if the ball is already falling below height or
     * is under it at mid-flight. The two roots with gravity 85 give the rising (early) and falling
     * (late) crossings. The late one is used if it lies on the half the ball is heading to, within
     * 3072 of z 0 when nearNet; the early one replaces it if the ball is still rising toward
     * height, the point is nearer the Tank and meets the same limits.
     */
    public void traceRoute(Tank tank, int height, int[] out, boolean nearNet, int[] start, int[] current, int vx, int vz,
            int vy, int duration, int elapsed) {
        int max = Integer.MAX_VALUE;
        int[] early = new int[3];
        int[] late = new int[3];
        out[0] = max;
        out[1] = max;
        out[2] = max;
        out[3] = -1;
        if (vy < 0 && height > current[1]) {
            return;
        }
        int half = duration >> 1;
        if (start[1] + (vy * half >> 8) - (170 * (half * half >> 8) >> 9) < height) {
            return;
        }
        int drop = start[1] - height;
        int rise = vy;
        int gravity = -85;
        int earlyTime = (-rise + GameCanvas.instance.sqrtApprox(rise * rise - (gravity << 2) * drop) << 8) / (gravity << 1);
        early[0] = start[0] + (vx * earlyTime >> 8);
        early[2] = start[2] + (vz * earlyTime >> 8);
        int lateTime = (-rise - GameCanvas.instance.sqrtApprox(rise * rise - (gravity << 2) * drop) << 8) / (gravity << 1);
        late[0] = start[0] + (vx * lateTime >> 8);
        late[2] = start[2] + (vz * lateTime >> 8);
        out[1] = height;
        if ((vz < 0 && late[2] < 0 || vz > 0 && late[2] > 0)
                && (!nearNet || nearNet && GameCanvas.instance.abs(late[2]) <= 3072)) {
            out[0] = late[0];
            out[2] = late[2];
            out[3] = lateTime - elapsed;
        }
        if (vy > 0 && height > current[1] && (vz < 0 && early[2] < 0 || vz > 0 && early[2] > 0)
                && GameCanvas.instance.distance(tank.pos, early) < GameCanvas.instance.distance(tank.pos, late)
                && (!nearNet || nearNet && GameCanvas.instance.abs(early[2]) <= 3072)) {
            out[0] = early[0];
            out[2] = early[2];
            out[3] = earlyTime - elapsed;
        }
    }

    public void resetRoute(int[] route) {
        route[0] = -1;
        route[1] = -1;
        route[2] = -1;
        route[3] = -1;
    }

    /**
     * Tests whether the ball will pass within maxOffset in x of point at where it crosses at's z,
     * and writes that crossing into routeD. It refuses after two bounces, when at is past the
     * landing after a bounce, or when at is behind the ball. If at lies beyond the first landing
     * before any bounce, the rebound arc is used, at is refused if out of its reach, and routeD[3]
     * starts from the flight time left.
     */
    public boolean canTakeRoute(Track track, int maxOffset, int[] at) {
        int beforeLanding = 0;
        resetRoute(routeD);
        if (bounces > 1) {
            return false;
        }
        if (bounces == 1 && GameCanvas.instance.abs(at[2]) > GameCanvas.instance.abs(track.landing[2])) {
            return false;
        }
        if (track.state[6] < 0) {
            if (at[2] > track.pos[2]) {
                return false;
            }
            if (at[2] > track.landing[2]) {
                beforeLanding = 1;
            }
        } else {
            if (at[2] < track.pos[2]) {
                return false;
            }
            if (at[2] < track.landing[2]) {
                beforeLanding = 1;
            }
        }
        int offset;
        if (beforeLanding == 0 && bounces == 0) {
            int[] rebound = new int[3];
            int vy = track.state[7] - (170 * track.state[3] >> 8);
            track.applyBounce(rebound, track.state[0], track.state[5], track.state[6], vy);
            int vx = track.state[5] - rebound[0];
            int vz = track.state[6] - rebound[1];
            int up = rebound[2];
            int flight = (up << 8) / 170 << 1;
            if (flight <= 0) {
                flight = 256;
            }
            if (GameCanvas.instance.abs(track.landing[2]) + GameCanvas.instance.abs(vz * flight >> 8)
                    < GameCanvas.instance.abs(at[2])) {
                return false;
            }
            int remaining = track.state[3] - track.state[4];
            routeD[3] = remaining;
            offset = routeCost(at, track.landing, vx, vz, up);
        } else {
            offset = routeCost(at, track.pos, track.state[5], track.state[6], track.state[8]);
        }
        return offset <= maxOffset;
    }

    /**
     * Moves the ball in a straight line from from to at's z: time is |dz * 256 / vz|, with vz 0
     * counted as 1, and x and height follow from that time, height floored at 0. Returns |x - at
     * x|. With dz 2560 and vz 640, time is 1024 and x moves by vx * 4.
     */
    public int routeCost(int[] at, int[] from, int vx, int vz, int vy) {
        int dz = at[2] - from[2] << 8;
        if (vz == 0) {
            vz++;
        }
        int time = dz / vz;
        if (time < 0) {
            time = -time;
        }
        routeD[3] += time;
        routeD[0] = from[0] + (vx * time >> 8);
        int offset = routeD[0] - at[0];
        if (offset < 0) {
            offset = -offset;
        }
        routeD[1] = from[1] + (vy * time >> 8) - (170 * (time * time >> 8) >> 9);
        if (routeD[1] < 0) {
            routeD[1] = 0;
        }
        routeD[2] = at[2];
        return offset;
    }

    /**
     * Measures on x and z only.
     */
    public boolean withinDistance(int range, int[] from, int[] to) {
        int dx = to[0] - from[0];
        int dz = to[2] - from[2];
        lastDistance = GameCanvas.instance.approxDistance(dx, dz);
        return lastDistance <= range;
    }

    /**
     * Writes the aim point for Tank o into aimTarget. percent becomes factor out of 256; a rally
     * adds half of placement and caps it at 256, while a serve leaves it uncapped, so an
     * overcharged 212 percent serve gives 542. Serves use one service box, picked by pointCount
     * and the server's half; rallies use the full court with a window of ±4384 around the Tank's
     * x. Directions 0 and 2 push toward the left or right edge by factor.
     */
    void aimShot(Tank o, int percent, boolean serve) {
        int direction = o.direction;
        int shotType = o.shotType;
        int lobDepth = 0;
        int lobShort = 0;
        int spin = o.spin;
        int lob = 0;
        int factor = (percent << 8) / 100;
        if (!serve) {
            factor += o.placement * 128 >> 8;
            if (factor > 256) {
                factor = 256;
            }
        }
        int x = o.pos[0];
        if (x < -11328) {
            x = -11328;
        }
        if (x > 11328) {
            x = 11328;
        }
        // Rally slack lets a Tank on the right aim past the right line: at x 11328 offset is 2832,
        // and with factor 128 half of it, 1416, is added to maxX. A Tank at negative x gets none,
        // since negative slack is clamped to 0.
        int offset = (serve ? 0 : x * 64) >> 8;
        int slack = offset - (factor * offset >> 8);
        if (slack < 0) {
            slack = 0;
        }
        int courtLeft;
        int boxLeft;
        int boxRight;
        int courtRight;
        int baseline;
        int serviceLine;
        if (serve) {
            courtLeft = 0;
            boxLeft = 2512;
            boxRight = 7536;
            courtRight = 10048;
            baseline = 13235;
            serviceLine = 8271;
            if ((pointCount & 1) == 0 && o.pos[2] < 0 || (pointCount & 1) == 1 && o.pos[2] > 0) {
                courtLeft = -courtRight;
                courtRight = 0;
                boxRight = -boxLeft;
                boxLeft = -7536;
            }
        } else {
            courtLeft = -11328;
            boxLeft = -4384;
            boxRight = 4384;
            courtRight = 11328;
            lobDepth = 12288;
            lobShort = 5568;
            baseline = 24576;
            serviceLine = 12288;
        }
        if (spin == 2) {
            lob = 1;
        }
        int minX;
        int maxX;
        if (o.pos[0] < 0) {
            minX = courtLeft + slack;
            maxX = courtRight;
        } else {
            minX = courtLeft;
            maxX = courtRight + slack;
        }
        int low;
        int high;
        if (serve) {
            low = boxLeft;
            high = boxRight;
        } else {
            low = boxLeft + o.pos[0];
            high = boxRight + o.pos[0];
            if (high > maxX) {
                high = maxX;
            }
            if (low < minX) {
                low = minX;
            }
        }
        int spanLeft = low - minX;
        int spanRight = maxX - high;
        int spanDepth = lob != 0 ? lobDepth - lobShort : baseline - serviceLine;
        int centre;
        if (serve) {
            centre = boxRight - boxLeft >> 1;
        } else {
            centre = o.pos[0] - low;
        }
        int shiftLeft = spanLeft * factor >> 8;
        int shiftRight = spanRight * factor >> 8;
        int shiftDepth = spanDepth * factor >> 8;
        int shiftCentre = centre * factor >> 8;
        // Depth: a rally shot with spin 1 goes to the baseline. A serve without spin 1 lands on
        // serviceLine and goes deeper only when factor passes 256: 212 percent adds 4964 * 542 >>
        // 8 = 10509, z 18780, past the 13747 that inTargetLane accepts. Other shots go from
        // serviceLine toward the baseline with power, or for spin 2 back from lobDepth.
        if (!serve && spin == 1) {
            aimTarget[2] = o.pos[2] < 0 ? baseline : -baseline;
        } else if (serve && (!serve || spin != 1)) {
            if (factor <= 256) {
                shiftDepth = 0;
            }
            if (o.pos[2] < 0) {
                aimTarget[2] = serviceLine + shiftDepth;
            } else {
                aimTarget[2] = -serviceLine - shiftDepth;
            }
        } else if (o.pos[2] < 0) {
            aimTarget[2] = lob != 0 ? lobDepth - shiftDepth : serviceLine + shiftDepth;
        } else {
            aimTarget[2] = lob != 0 ? -lobDepth + shiftDepth : -serviceLine - shiftDepth;
        }
        // Direction 1 aims at the window's far edge less the centre share for shotType 2, the near
        // edge plus it for type 1, the middle of the box on a serve, and straight at the Tank's x
        // otherwise.
        if (direction == 0) {
            aimTarget[0] = low - shiftLeft;
        }
        if (direction == 2) {
            aimTarget[0] = high + shiftRight;
        }
        if (direction == 1) {
            if (shotType == 2) {
                aimTarget[0] = high - shiftCentre;
            } else if (shotType == 1) {
                aimTarget[0] = low + shiftCentre;
            } else if (serve) {
                aimTarget[0] = boxLeft + (boxRight - boxLeft >> 1);
            } else {
                aimTarget[0] = o.pos[0];
            }
        }
        aimTarget[1] = 0;
    }

    /**
     * Picks the CPU's aim. decideActions returns plan bits: 1, 2 and 4 choose a depth band, 8
     * keeps x positive, and 0x10 and 0x20 set spin 1 and 2. Depth is flipped to the half away from
     * the hitter. Both coordinates then go through jitter with spread (100 - control) * 2048 /
     * 100, and a roll above control moves x to ±12864, outside inBounds.
     */
    public void chooseDirection(int control, int precision) {
        Tank hitter = tanks[receiver];
        Tank opponent = tanks[receiver ^ 1];
        byte plan = decideActions(hitter, opponent, precision, hitter.pos[0] >= 0, opponent.pos[0] >= 0);
        if ((plan & 1) != 0) {
            int offset = randomSign(precision, 4032);
            aimTarget[2] = pickBound(offset, 13632, 5568, 0);
        }
        if ((plan & 2) != 0) {
            int offset = randomSign(precision, 4224);
            aimTarget[2] = pickBound(offset, 13632, 16512, 1);
        }
        if ((plan & 4) != 0) {
            int offset = randomSign(precision, 4032);
            aimTarget[2] = pickBound(offset, 16512, 24576, 1);
        }
        if (hitter.pos[2] > 0) {
            aimTarget[2] = -aimTarget[2];
        }
        // With mode 1 and a range equal to the span, both branches of randomSign land near low +
        // precision percent of the span: precision 80 gives 9062 or 9063, close to the sideline.
        int offset = randomSign(precision, 11328);
        aimTarget[0] = pickBound(offset, 0, 11328, 1);
        if ((plan & 8) == 0) {
            aimTarget[0] = -aimTarget[0];
        }
        aimTarget[1] = 0;
        int roll = GameCanvas.instance.random.nextInt() % 100;
        int spread = (100 - control) * 2048 / 100;
        aimTarget[0] += GameCanvas.instance.jitter(aimTarget[0], spread);
        aimTarget[2] += GameCanvas.instance.jitter(aimTarget[2], spread);
        if (roll > control) {
            if (aimTarget[0] > 0) {
                aimTarget[0] = 12864;
            }
            if (aimTarget[0] < 0) {
                aimTarget[0] = -12864;
            }
        }
        if ((plan & 0x10) != 0) {
            hitter.spin = 1;
        }
        if ((plan & 0x20) != 0) {
            hitter.spin = 2;
        }
    }

    int pickBound(int value, int low, int high, int mode) {
        int result;
        // the sign bit marks an offset measured from the low bound
        if ((value & 0x80000000) == Integer.MIN_VALUE) {
            int magnitude = value & 0x7fffffff;
            // Mode 0 subtracts a flagged offset from low and adds a plain one to high; mode 1 adds
            // a flagged offset to low and subtracts a plain one from high.
            if (mode == 0) {
                result = low - magnitude;
            } else {
                result = low + magnitude;
            }
        } else if (mode == 1) {
            result = high - value;
        } else {
            result = high + value;
        }
        return result;
    }

    /**
     * Coin flip: one side returns percent of range flagged with the sign bit, measured from low in
     * pickBound; the other returns 100 - percent of range unflagged, measured from high. Precision
     * 80 with range 4032 gives 3225 flagged or 806 plain.
     */
    int randomSign(int percent, int range) {
        int share;
        int fromHigh;
        if ((GameCanvas.instance.random.nextInt() & 1) == 1) {
            share = 100 - percent;
            fromHigh = 1;
        } else {
            share = percent;
            fromHigh = 0;
        }
        int offset = share * range / 100;
        if (fromHigh == 0) {
            offset |= 0x80000000;
        }
        return offset;
    }

    /**
     * Builds the CPU plan from the opponent's depth and a roll against sideThreshold, which is 50,
     * 70 or 90 as the hitter stands beyond 16512, beyond 13632 or nearer. Deep and mid-depth
     * opponents get a band from pickOutcome. A near opponent on the same x half may get a deep
     * spin 1 shot when the roll is under the threshold and the shot is not type 3; otherwise an
     * opponent within 6144 of the point at z ±6048 gets fixed side flags.
     */
    byte decideActions(Tank hitter, Tank opponent, int precision, boolean hitterRight, boolean opponentRight) {
        int roll = GameCanvas.instance.abs(GameCanvas.instance.random.nextInt() % 100);
        int threshold = sideThreshold(GameCanvas.instance.abs(hitter.pos[2]));
        int depth = GameCanvas.instance.abs(opponent.pos[2]);
        byte plan;
        if (depth > 16512) {
            if (roll < threshold && hitter.shotType != 3) {
                plan = pickOutcome(precision, (byte) 2, (byte) 4, (byte) 1);
            } else {
                plan = pickOutcome(precision, (byte) 4, (byte) 4, (byte) 2);
            }
        } else if (depth > 13632) {
            plan = pickOutcome(precision, (byte) 1, (byte) 4, (byte) 4);
        } else if (!(hitterRight ^ opponentRight) && roll < threshold && hitter.shotType != 3 && depth < 13632) {
            plan = (byte) (4 | 0x10);
        } else {
            int[] netSpot = new int[3];
            netSpot[0] = 0;
            netSpot[1] = 0;
            netSpot[2] = 6048;
            if (opponent.pos[2] < 0) {
                netSpot[2] = -netSpot[2];
            }
            plan = pickOutcome(precision, (byte) 1, (byte) 1, (byte) 4);
            if (withinDistance(6144, netSpot, opponent.pos)) {
                return (byte) (plan | combineFlags(hitterRight, opponentRight, false, true));
            }
        }
        // By default the x half chosen is the one the opponent is not on; one call in four swaps
        // the flags and aims at the opponent's half. The fixed flags near the net point give the
        // same result as the swap.
        boolean crossWhenSplit = true;
        boolean crossWhenSame = false;
        if ((GameCanvas.instance.abs(GameCanvas.instance.random.nextInt()) & 3) == 3) {
            crossWhenSplit = crossWhenSame;
            crossWhenSame = true;
        }
        return (byte) (plan | combineFlags(hitterRight, opponentRight, crossWhenSplit, crossWhenSame));
    }

    /**
     * On the return of serve, if tanks[0] moved sideways more than 700 in its last step, x goes
     * against that motion: 8 (positive x) when it moved toward negative x.
     */
    byte combineFlags(boolean hitterRight, boolean opponentRight, boolean crossWhenSplit, boolean crossWhenSame) {
        if (rallyShots == 1 && GameCanvas.instance.abs(tanks[0].stepX) > 700) {
            if (tanks[0].stepX < 0) {
                return 8;
            }
            return 0;
        }
        if (hitterRight ^ opponentRight) {
            return hitterRight == crossWhenSplit ? (byte) 8 : (byte) 0;
        }
        return hitterRight == crossWhenSame ? (byte) 8 : (byte) 0;
    }

    int sideThreshold(int depth) {
        if (depth > 16512) {
            return 50;
        }
        if (depth > 13632) {
            return 70;
        }
        return 90;
    }

    /**
     * Precision 80 gives safeChance 60: rolls 0 to 59 pick safe, 60 to 79 middle, 80 to 99 wide. A
     * choice with bit 1 also gets 0x20, so the short band always comes with spin 2.
     */
    byte pickOutcome(int precision, byte wide, byte middle, byte safe) {
        int safeChance = precision * 75 / 100;
        int value = GameCanvas.instance.random.nextInt();
        int roll = GameCanvas.instance.abs(value) % 100;
        byte choice;
        if (roll < safeChance) {
            choice = safe;
        } else if (roll < safeChance + (100 - safeChance >> 1)) {
            choice = middle;
        } else {
            choice = wide;
        }
        if ((choice & 1) == 1) {
            choice |= 0x20;
        }
        return choice;
    }

    /**
     * Rally court limits: x within ±11840 and z within ±25088; height is ignored.
     */
    public boolean inBounds(int[] p) {
        if (p[0] >= -11840 && p[0] <= 11840 && p[2] >= -25088 && p[2] <= 25088) {
            return true;
        }
        return false;
    }

    /**
     * Draws the end panel. Match modes show sets won, the games of each of saveBytes[1] sets as
     * single digits, and a result label for quitting, a win or a loss, judged from the local slot
     * (1 on a linked device in slot 1). Practice modes show score and best score and store the
     * best back into saveBytes, low byte first, at the indexes updatePhase reads.
     */
    public void drawResultPanel(Graphics graphics) {
        StringBuffer buffer = new StringBuffer(" - ");
        DirectUtils.getDirectGraphics(graphics).setARGBColor(-1057173916);
        graphics.fillRect(13, 7, 102, 144);
        drawFrame(graphics, 13, 7, 102, 144, 2, 1879048192);
        drawBorder(graphics, 13, 7, 102, 13, 1, -10223099);
        drawBorder(graphics, 13, 136, 102, 13, 1, -6540015);
        buffer.setCharAt(0, (char) (48 + sets[0]));
        buffer.setCharAt(2, (char) (48 + sets[1]));
        if (GameCanvas.instance.saveBytes[0] > 2) {
            drawTextRes(graphics, 95, 64, 37, 4, 0);
            drawTextAligned(graphics, buffer.toString().substring(0, 3), 64, 51, 4, 0);
            drawTextRes(graphics, 96, 64, 77, 4, 0);
            for (int i = 0; i < GameCanvas.instance.saveBytes[1]; i++) {
                buffer.setCharAt(0, (char) (48 + setGames[0][i]));
                buffer.setCharAt(1, (char) (48 + setGames[1][i]));
                drawTextAligned(graphics, buffer.toString().substring(0, 1),
                        64 - (GameCanvas.instance.saveBytes[1] - 1) * 5 + i * 11, 91, 4, 0);
                drawTextAligned(graphics, buffer.toString().substring(1, 2),
                        64 - (GameCanvas.instance.saveBytes[1] - 1) * 5 + i * 11, 105, 4, 0);
            }
            if (quitting) {
                drawTextRes(graphics, 99, 64, 136, 4, 0);
            } else {
                int localSlot = 0;
                if (GameCanvas.instance.inMatch && GameCanvas.instance.link.sentSlot == 1) {
                    localSlot = 1;
                }
                if (winner == localSlot) {
                    drawTextRes(graphics, 97, 64, 136, 4, 0);
                } else {
                    drawTextRes(graphics, 98, 64, 136, 4, 0);
                }
            }
        } else {
            formatNumber(buffer, score);
            drawTextRes(graphics, 100, 64, 45, 4, 0);
            drawTextAligned(graphics, buffer.toString().substring(0, 3), 64, 59, 4, 0);
            drawTextRes(graphics, 101, 64, 85, 4, 0);
            formatNumber(buffer, bestScore);
            drawTextAligned(graphics, buffer.toString().substring(0, 3), 64, 99, 4, 0);
            if (GameCanvas.instance.saveBytes[0] == 0) {
                GameCanvas.instance.saveBytes[34] = (byte) (bestScore & 0xff);
                GameCanvas.instance.saveBytes[35] = (byte) (bestScore >> 8 & 0xff);
            } else if (GameCanvas.instance.saveBytes[0] == 1) {
                GameCanvas.instance.saveBytes[36] = (byte) (bestScore & 0xff);
                GameCanvas.instance.saveBytes[37] = (byte) (bestScore >> 8 & 0xff);
            } else if (GameCanvas.instance.saveBytes[0] == 2) {
                GameCanvas.instance.saveBytes[38] = (byte) (bestScore & 0xff);
                GameCanvas.instance.saveBytes[39] = (byte) (bestScore >> 8 & 0xff);
            }
        }
        DirectUtils.getDirectGraphics(graphics).setARGBColor(-16777216);
        graphics.drawRect(12, 6, 103, 145);
    }

    /**
     * Pause screen. Match modes add a table of sets, points and games, with points as value plus
     * 129, or 176 in a tie-break, and a fixed pair of glyphs when either count is 9. The two-item
     * menu box and two HUD frames are drawn in every mode.
     */
    public void drawStatus(Graphics graphics) {
        StringBuffer buffer = new StringBuffer("    ");
        StringBuffer firstPoints = new StringBuffer(" ");
        StringBuffer secondPoints = new StringBuffer(" ");
        if (GameCanvas.instance.saveBytes[0] > 2) {
            DirectUtils.getDirectGraphics(graphics).setARGBColor(-1057173916);
            graphics.fillRect(6, 21, 115, 61);
            drawFrame(graphics, 6, 21, 115, 61, 2, 1879048192);
            setDigit(0, buffer, sets[0], true);
            setDigit(1, buffer, sets[1], true);
            setDigit(2, buffer, games[0], true);
            setDigit(3, buffer, games[1], true);
            byte points0 = points[0];
            byte points1 = points[1];
            int base = 129;
            if (tieBreak) {
                base = 176;
            }
            if (points0 == 9) {
                firstPoints.setCharAt(0, '\u0085');
                secondPoints.setCharAt(0, '\u0086');
            } else if (points1 == 9) {
                firstPoints.setCharAt(0, '\u0086');
                secondPoints.setCharAt(0, '\u0085');
            } else {
                firstPoints.setCharAt(0, (char) (points0 + base));
                secondPoints.setCharAt(0, (char) (points1 + base));
            }
            drawBorder(graphics, 6, 21, 115, 13, 1, -10223099);
            drawBorder(graphics, 6, 73, 115, 7, 1, -6540015);
            drawTextRes(graphics, 104, 25, 21, 4, 0);
            drawTextRes(graphics, 102, 63, 21, 4, 0);
            drawTextRes(graphics, 103, 101, 21, 4, 0);
            drawTextAligned(graphics, buffer.toString().substring(0, 1), 25, 40, 4, 0);
            drawTextAligned(graphics, buffer.toString().substring(1, 2), 25, 58, 4, 0);
            drawTextAligned(graphics, firstPoints.toString().substring(0, 1), 63, 40, 4, 0);
            drawTextAligned(graphics, secondPoints.toString().substring(0, 1), 63, 58, 4, 0);
            drawTextAligned(graphics, buffer.toString().substring(2, 3), 101, 40, 4, 0);
            drawTextAligned(graphics, buffer.toString().substring(3, 4), 101, 58, 4, 0);
            DirectUtils.getDirectGraphics(graphics).setARGBColor(-16777216);
            graphics.drawRect(5, 20, 116, 62);
        }
        DirectUtils.getDirectGraphics(graphics).setARGBColor(-1057173916);
        graphics.fillRect(16, 105, 96, 31);
        drawFrame(graphics, 16, 105, 96, 31, 2, 1879048192);
        drawMenu(graphics);
        GameCanvas.instance.drawSpriteFrame(graphics, 2, 146, ((hudImages & ~0xffff) >> 16) + 1, 0,
                GameCanvas.instance.getFrameData(hudPalette, 3));
        GameCanvas.instance.drawSpriteFrame(graphics, 107, 146, ((hudImages & ~0xffff) >> 16) + 4, 0,
                GameCanvas.instance.getFrameData(hudPalette, 3));
        DirectUtils.getDirectGraphics(graphics).setARGBColor(-16777216);
        graphics.drawRect(15, 104, 97, 32);
    }

    /**
     * Draws a drop shadow only: a strip thickness wide down the right edge and one along the
     * bottom, offset by thickness.
     */
    void drawFrame(Graphics graphics, int x, int y, int width, int height, int thickness, int color) {
        DirectUtils.getDirectGraphics(graphics).setARGBColor(color);
        graphics.fillRect(x + width + 1, y + thickness, thickness, height - thickness + 1);
        graphics.fillRect(x + thickness, y + height + 1, width + 1, thickness);
    }

    /**
     * Returns 0 to resume, 1 to quit or 2 to stay. Key 0x100 resumes at once; any of 0xf0 confirms
     * the highlighted item; any other key outside 0x1f0 toggles the highlight and asks for a
     * redraw.
     */
    public byte updateMenuInput(int keys) {
        if ((keys & 0x100) != 0) {
            return 0;
        }
        if ((keys & 0xf0) != 0) {
            if (menuIndex == 0) {
                return 0;
            }
            return 1;
        }
        if ((keys & ~0x1f0) != 0) {
            menuIndex++;
            menuIndex &= 1;
            pauseDrawn = false;
        }
        return 2;
    }

    /**
     * Highlights row menuIndex, 14 pixels per row, behind the two labels.
     */
    public void drawMenu(Graphics graphics) {
        graphics.setColor(-10223099);
        graphics.fillRect(18, 107 + menuIndex * 13 + menuIndex * 1, 92, 13);
        drawTextRes(graphics, 90, 64, 106, 4, 0);
        drawTextRes(graphics, 89, 64, 120, 4, 0);
    }

    /**
     * Fills a band height + 2 * padding tall and draws a line one pixel above it and one at height
     * + padding + 1 below its top.
     */
    void drawBorder(Graphics graphics, int x, int y, int width, int height, int padding, int color) {
        DirectUtils.getDirectGraphics(graphics).setARGBColor(color);
        graphics.fillRect(x, y, width, height + padding * 2);
        DirectUtils.getDirectGraphics(graphics).setARGBColor(-16777216);
        graphics.drawLine(x, y - 1, x + width - 1, y - 1);
        graphics.drawLine(x, y + height + padding + 1, x + width - 1, y + height + padding + 1);
    }

    /**
     * With blankZero, 0 is written with base 129 as in the point display, and other values with
     * base 176.
     */
    void setDigit(int index, StringBuffer buffer, int value, boolean blankZero) {
        int code;
        if (blankZero) {
            if (value == 0) {
                code = value + 129;
            } else {
                code = value + 176;
            }
        } else {
            code = value + 176;
        }
        buffer.setCharAt(index, (char) code);
    }

    void drawTextRes(Graphics graphics, int textId, int x, int y, int align, int palette) {
        drawTextAligned(graphics, GameCanvas.instance.getText(textId), x, y, align, palette);
    }

    /**
     * align 4 centres on x, any other non-zero value right-aligns, and 0 left-aligns.
     */
    void drawTextAligned(Graphics graphics, String text, int x, int y, int align, int palette) {
        int glyphBase = 0;
        int width = GameCanvas.instance.measureText(text, -1, font, glyphBase);
        if (align != 0) {
            x = align == 4 ? x - (width >> 1) : x - width;
        }
        GameCanvas.instance.drawString(graphics, text, x, y, -1, font, glyphBase,
                GameCanvas.instance.getFrameData(fontPalette, palette));
    }

    /**
     * Writes value as three digits into positions 0 to 2, each as digit plus 176: 47 becomes 0, 4,
     * 7. Values of 1000 or more give a hundreds digit above 9.
     */
    void formatNumber(StringBuffer buffer, int value) {
        int hundreds = value / 100;
        int rest = value - hundreds * 100;
        int tens = rest / 10;
        int ones = rest - tens * 10;
        buffer.setCharAt(0, (char) (hundreds + 176));
        buffer.setCharAt(1, (char) (tens + 176));
        buffer.setCharAt(2, (char) (ones + 176));
    }

    /**
     * Collapses both trails onto the ball's current position.
     */
    void updateTrails() {
        for (int i = 0; i < 4; i++) {
            copyVec(ballTrail[i], ballPos);
            copyVec(powerTrail[i], ballPos);
        }
    }

    /**
     * Builds the whole session in order: link notice reset, animation table and backdrop, sprite
     * buffers, image sets and palettes, then sprites once loadSheetData and loadSpriteData have
     * run, then the two Tanks, messages and loadRound. Stats come from playerStats, five per
     * player selection ({placement, accuracy, power, reaction, speed}); the opponent is scaled by
     * saveBytes[3] and, in mode 5, by saveBytes[22]. It ends with one updateGame so ballPos is
     * set.
     */
    void loadGame() {
        System.gc();
        GameCanvas.instance.linkLostNotice = false;
        GameCanvas.instance.linkLostNoticeEnd = 0L;
        // On a linked device in slot 1 the two player selections are swapped before they pick
        // stats and palettes.
        if (GameCanvas.instance.linkAvailable && GameCanvas.instance.link.isReady()
                && GameCanvas.instance.link.sentSlot == 1) {
            byte swap = GameCanvas.instance.saveBytes[6];
            GameCanvas.instance.saveBytes[6] = GameCanvas.instance.saveBytes[5];
            GameCanvas.instance.saveBytes[5] = swap;
        }
        fade = 0;
        scoreboardTimer = 0;
        pointCount = 0;
        side = 1;
        lastSide = side;
        // The packed size holds the row count in its upper 16 bits and the column count in its
        // lower 16.
        int size = GameCanvas.instance.readTableValue(4, 2);
        animFrames = new byte[size >> 16 & 0xffff][size & 0xffff];
        GameCanvas.instance.loadByteRows(animFrames, 4);
        loadBackdrop();
        try {
            Thread.sleep(3000L);
        } catch (Exception e) {}
        GameCanvas.instance.initSpriteBuffers(48, 768);
        GameCanvas.instance.freeSpriteData();
        font = GameCanvas.instance.registerImageSet("5");
        playerImages = GameCanvas.instance.registerImageSet("17");
        scoreImages = GameCanvas.instance.registerImageSet("7");
        hudImages = GameCanvas.instance.registerImageSet("14");
        effectImages = GameCanvas.instance.registerImageSet("15");
        fontPalette = GameCanvas.instance.addSpriteSheet("16", 0);
        hudPalette = GameCanvas.instance.addSpriteSheet("16", 592);
        scorePalette = GameCanvas.instance.addSpriteSheet("16", 128);
        playerPalette = GameCanvas.instance.addSpriteSheet("16", 784);
        effectPalette = GameCanvas.instance.addSpriteSheet("16", 736);
        GameCanvas.instance.loadSheetData();
        GameCanvas.instance.loadSpriteData();
        GameCanvas.instance.predecodeAnimation(effectImages, 9, effectPalette, 0);
        if (GameCanvas.instance.saveBytes[0] == 0 || GameCanvas.instance.saveBytes[0] == 2) {
            setupMachine();
        }
        GameCanvas.instance.predecodeAnimation(effectImages, 11, effectPalette, 0);
        GameCanvas.instance.predecodeAnimation(effectImages, 7, effectPalette, 0);
        GameCanvas.instance.predecodeAnimation(effectImages, 0, effectPalette, 0);
        GameCanvas.instance.predecodeAnimation(effectImages, 6, effectPalette, 0);
        GameCanvas.instance.predecodeAnimation(effectImages, 10, effectPalette, 0);
        GameCanvas.instance.predecodeAnimation(effectImages, 2, effectPalette, 0);
        GameCanvas.instance.predecodeAnimation(hudImages, 0, hudPalette, 2);
        GameCanvas.instance.predecodeAnimation(effectImages, 4, effectPalette, 0);
        GameCanvas.instance.predecodeAnimation(font, 0, fontPalette, 0);
        GameCanvas.instance.predecodeAnimation(hudImages, 1, hudPalette, 1);
        offsetX = 0;
        offsetY = 4;
        courtSprite = GameCanvas.instance.createSprite(0, hudImages, 0, hudPalette, 2);
        tossSprite = GameCanvas.instance.createSprite(0, effectImages, 11, effectPalette, 0);
        GameCanvas.instance.hideSprite(tossSprite);
        markerSprite = GameCanvas.instance.createSprite(0, effectImages, 5, effectPalette, 0);
        GameCanvas.instance.hideSprite(markerSprite);
        // unload() drops these arrays, so each load makes them anew.
        tanks = new Tank[2];
        tracks = new Track[2];
        setGames = new byte[2][5];
        events = new boolean[6][2];
        tanks[0] = new Tank();
        tanks[1] = new Tank();
        tanks[1].action = 0;
        tanks[0].action = 0;
        tanks[0].swingReach = 6400;
        tanks[0].reach = 7424;
        tanks[1].swingReach = 6400;
        tanks[1].reach = 7424;
        // Opponent reach by saveBytes[3], except in mode 3: 0 gives 4352 and 4864, 1 gives 5376
        // and 5888, other values keep 6400 and 7424; in each pair reach exceeds swingReach.
        if (GameCanvas.instance.saveBytes[0] != 3) {
            if (GameCanvas.instance.saveBytes[3] == 0) {
                tanks[1].swingReach = 4352;
                tanks[1].reach = 4864;
            } else if (GameCanvas.instance.saveBytes[3] == 1) {
                tanks[1].swingReach = 5376;
                tanks[1].reach = 5888;
            }
        }
        tanks[0].sprite = GameCanvas.instance.createSprite(0, playerImages, animFrames[0][1], playerPalette,
                GameCanvas.instance.saveBytes[5] % 8);
        tanks[1].sprite = GameCanvas.instance.createSprite(0, playerImages, animFrames[0][0], playerPalette,
                GameCanvas.instance.saveBytes[6] % 8);
        if (GameCanvas.instance.saveBytes[0] == 0 || GameCanvas.instance.saveBytes[0] == 2) {
            GameCanvas.instance.hideSprite(tanks[1].sprite);
        }
        GameCanvas.instance.setSpritePalette(tanks[0].sprite, playerPalette, GameCanvas.instance.saveBytes[5] % 8);
        GameCanvas.instance.setSpritePalette(tanks[1].sprite, playerPalette, GameCanvas.instance.saveBytes[6] % 8);
        trailIndex = 0;
        for (int i = 0; i < 4; i++) {
            ballTrail[i][5] = GameCanvas.instance.createSprite(0, effectImages, 9, effectPalette, 0);
            powerTrail[i][5] = GameCanvas.instance.createSprite(0, effectImages, 8, effectPalette, 0);
        }
        impactSprite = GameCanvas.instance.createSprite(0, effectImages, 4, effectPalette, 0);
        GameCanvas.instance.hideSprite(impactSprite);
        for (int i = 0; i < 2; i++) {
            dustSprites[i] = GameCanvas.instance.createSprite(0, effectImages, 4, effectPalette, 0);
            GameCanvas.instance.setSpriteAnimation(dustSprites[i], effectImages, 3);
            GameCanvas.instance.hideSprite(dustSprites[i]);
        }
        initMessages();
        loadRound();
        if (GameCanvas.instance.linkAvailable) {
            tanks[1].cpu = !GameCanvas.instance.link.isReady();
        } else {
            tanks[1].cpu = true;
        }
        tanks[1].power = 0;
        int base = GameCanvas.instance.saveBytes[5] * 5;
        tanks[0].placement = GameCanvas.instance.playerStats[base + 0];
        tanks[0].power = GameCanvas.instance.playerStats[base + 2];
        tanks[0].speed = GameCanvas.instance.playerStats[base + 4];
        if (GameCanvas.instance.saveBytes[0] != 3) {
            int opponentBase = GameCanvas.instance.saveBytes[6] * 5;
            tanks[1].placement = GameCanvas.instance.playerStats[opponentBase + 0];
            tanks[1].accuracy = GameCanvas.instance.playerStats[opponentBase + 1];
            tanks[1].power = GameCanvas.instance.playerStats[opponentBase + 2];
            tanks[1].reaction = GameCanvas.instance.playerStats[opponentBase + 3];
            tanks[1].speed = GameCanvas.instance.playerStats[opponentBase + 4];
            if (GameCanvas.instance.saveBytes[3] == 0) {
                scaleOpponentStats(30, 20, 92);
                tanks[1].speed -= tanks[1].speed / 4;
            }
            if (GameCanvas.instance.saveBytes[3] == 1) {
                scaleOpponentStats(70, 60, 96);
                tanks[1].speed -= tanks[1].speed / 8;
            }
            if (GameCanvas.instance.saveBytes[0] == 5) {
                if (GameCanvas.instance.saveBytes[22] == 0) {
                    applyDifficulty(75);
                }
                if (GameCanvas.instance.saveBytes[22] == 1) {
                    applyDifficulty(80);
                }
                if (GameCanvas.instance.saveBytes[22] == 2) {
                    applyDifficulty(85);
                }
                if (GameCanvas.instance.saveBytes[22] == 3) {
                    applyDifficulty(90);
                }
                if (GameCanvas.instance.saveBytes[22] == 4) {
                    applyDifficulty(94);
                }
                if (GameCanvas.instance.saveBytes[22] == 5) {
                    applyDifficulty(98);
                }
                if (GameCanvas.instance.saveBytes[22] == 6) {
                    applyDifficulty(100);
                }
            } else if (GameCanvas.instance.saveBytes[0] == 4 || GameCanvas.instance.saveBytes[0] == 3) {
                applyDifficulty(100);
            }
        } else {
            int opponentBase = GameCanvas.instance.saveBytes[6] * 5;
            tanks[1].placement = GameCanvas.instance.playerStats[opponentBase + 0];
            tanks[1].power = GameCanvas.instance.playerStats[opponentBase + 2];
            tanks[1].speed = GameCanvas.instance.playerStats[opponentBase + 4];
        }
        // Placement and speed become factors out of 256: 80 gives 204, 88 gives 225.
        tanks[0].placement = (tanks[0].placement << 8) / 100;
        tanks[1].placement = (tanks[1].placement << 8) / 100;
        tanks[0].speed = (tanks[0].speed << 8) / 100;
        tanks[1].speed = (tanks[1].speed << 8) / 100;
        paused = false;
        pauseDrawn = false;
        resultDrawn = false;
        finished = false;
        started = false;
        updateTrails();
        updateGame();
        if (GameCanvas.instance.linkAvailable) {
            GameCanvas.instance.link.sendIfReady();
        }
    }

    /**
     * Scales tanks[1]'s accuracy, power and reaction by percentages, with integer division
     * rounding down.
     */
    void scaleOpponentStats(int accuracyPct, int powerPct, int reactionPct) {
        tanks[1].accuracy = tanks[1].accuracy * accuracyPct / 100;
        tanks[1].power = tanks[1].power * powerPct / 100;
        tanks[1].reaction = tanks[1].reaction * reactionPct / 100;
    }

    void applyDifficulty(int percent) {
        scaleOpponentStats(percent, percent, percent);
    }

    void placeSprite(int sprite, int[] p) {
        projectPoint(p);
        GameCanvas.instance.setSpriteData(sprite, p[3], p[4], p[2]);
    }

    /**
     * The shadow goes at ground level below p, with the largest int passed as its depth.
     */
    void placeShadow(int sprite, int[] p) {
        int[] ground = new int[5];
        ground[0] = p[0];
        ground[1] = 0;
        ground[2] = p[2];
        projectPoint(ground);
        GameCanvas.instance.setSpriteData(sprite, ground[3], ground[4], Integer.MAX_VALUE);
    }

    /**
     * The coloured part shrinks as the charge grows: height = 20 - (10 * charge >> 16), so 0 gives
     * 20, 65536 gives 10 and 128000 gives 1. Past 128000 the charge reads as 0 in a different
     * colour. During a power shot the emptied part flashes on every fourth flashCounter value.
     */
    void drawPowerBar(Graphics graphics, int x, int y, int charge, Tank o) {
        int color;
        if (charge > 128000) {
            charge = 0;
            color = 16737894;
        } else {
            color = 8388608;
        }
        int height = 20 - (10 * charge >> 16);
        int top = y - 22;
        GameCanvas.instance.drawSpriteFrame(graphics, x, top, ((hudImages & ~0xffff) >> 16) + 3, 0,
                GameCanvas.instance.getFrameData(hudPalette, 0));
        graphics.setColor(color);
        graphics.fillRect(x + 1, top + 1, 4, height);
        if (o.powerShot && (o.flashCounter & 3) == 0) {
            graphics.setColor(16777215);
            graphics.fillRect(x + 1, top + 1 + height, 4, 20 - height);
        }
    }

    /**
     * Blinks text 50 centred at y 80, shown on five frames out of every eight.
     */
    void drawNotice(Graphics graphics) {
        int glyphBase = 0;
        String text = GameCanvas.instance.getText(50);
        int x = 64 - GameCanvas.instance.measureText(text, -1, font, glyphBase) / 2;
        if ((GameCanvas.instance.frameTick & 7) > 2) {
            GameCanvas.instance.drawString(graphics, text, x, 80, -1, font, glyphBase,
                    GameCanvas.instance.getFrameData(fontPalette, 0));
        }
    }

    /**
     * Draws by state: nothing until started turns on once the load timer expires; the pause
     * screen, painted again only when fullRedraw asks; the live scene; or the result panel,
     * painted once. The live scene places players, machine, zone, balls and effects, draws
     * sprites, messages and the scoreboard, then moves the trails on and draws the wipe.
     */
    void drawGame(Graphics graphics) {
        if (started) {
            if (paused) {
                if (GameCanvas.instance.linkLostNotice) {
                    drawBackdrop(graphics);
                    GameCanvas.instance.drawSprites(graphics);
                    drawNotice(graphics);
                } else {
                    if (pauseDrawn) {
                        if (!GameCanvas.fullRedraw) {
                            return;
                        }
                    }
                    pauseDrawn = true;
                    GameCanvas.fullRedraw = false;
                    drawBackdrop(graphics);
                    GameCanvas.instance.drawSprites(graphics);
                    drawStatus(graphics);
                }
            } else if (!finished && !quitting) {
                drawBackdrop(graphics);
                if (GameCanvas.instance.saveBytes[0] > 2) {
                    for (int index = 0; index < 2; index++) {
                        drawPlayer(graphics, index);
                    }
                } else {
                    drawPlayer(graphics, 0);
                    drawMachine(graphics);
                    if (GameCanvas.instance.saveBytes[0] == 2) {
                        int[][] corners = new int[4][5];
                        if (targetZone != -1) {
                            // Corners are mirrored for side 0 as in judgePracticeShot. The outline is
                            // drawn three times, each pass inset by one more pixel.
                            for (int c = 0; c < 4; c++) {
                                corners[c][0] = targetZones[targetZone][(c << 1) + 0];
                                corners[c][2] = targetZones[targetZone][(c << 1) + 1];
                                if (side != 1) {
                                    corners[c][2] = -corners[c][2];
                                }
                                corners[c][1] = 0;
                                projectPoint(corners[c]);
                            }
                            if (zoneHit) {
                                if ((GameCanvas.instance.frameTick & 2) != 0) {
                                    graphics.setColor(11534255);
                                } else {
                                    graphics.setColor(2105599);
                                }
                            } else {
                                graphics.setColor(2105599);
                            }
                            for (int w = 0; w < 3; w++) {
                                graphics.drawLine(corners[0][3] + w, corners[0][4] + w, corners[1][3] - w, corners[1][4] + w);
                                graphics.drawLine(corners[1][3] - w, corners[1][4] + w, corners[2][3] - w, corners[2][4] - w);
                                graphics.drawLine(corners[2][3] - w, corners[2][4] - w, corners[3][3] + w, corners[3][4] - w);
                                graphics.drawLine(corners[3][3] + w, corners[3][4] - w, corners[0][3] + w, corners[0][4] + w);
                            }
                        }
                    }
                }
                for (int index = 0; index < ballCount; index++) {
                    tracks[index].draw(graphics);
                }
                int[] origin = new int[5];
                origin[0] = 0;
                origin[1] = 0;
                origin[2] = 0;
                placeSprite(courtSprite, origin);
                // Trails hide while the ball is idle and show the power or plain version by
                // ball.state[12].
                for (int t = 0; t < 4; t++) {
                    if (ball.state[11] != 0) {
                        GameCanvas.instance.hideSprite(powerTrail[t][5]);
                        GameCanvas.instance.hideSprite(ballTrail[t][5]);
                    } else if (ball.state[12] == 1) {
                        GameCanvas.instance.showSprite(powerTrail[t][5]);
                        placeSprite(powerTrail[t][5], powerTrail[t]);
                        GameCanvas.instance.hideSprite(ballTrail[t][5]);
                    } else {
                        GameCanvas.instance.showSprite(ballTrail[t][5]);
                        placeSprite(ballTrail[t][5], ballTrail[t]);
                        GameCanvas.instance.hideSprite(powerTrail[t][5]);
                    }
                }
                if (GameCanvas.instance.isAnimationDone(impactSprite)) {
                    GameCanvas.instance.hideSprite(impactSprite);
                } else {
                    placeSprite(impactSprite, impactPos);
                }
                // A dust puff starts when a Tank's dustState reaches 1 and stays where it started.
                for (int index = 0; index < 2; index++) {
                    if (tanks[index].dustState == 1) {
                        dustPos[index][0] = tanks[index].pos[0];
                        dustPos[index][1] = tanks[index].pos[1];
                        dustPos[index][2] = tanks[index].pos[2];
                        GameCanvas.instance.showSprite(dustSprites[index]);
                        GameCanvas.instance.initSpriteStatus(dustSprites[index]);
                        tanks[index].dustState++;
                    }
                    if (GameCanvas.instance.isAnimationDone(dustSprites[index])) {
                        GameCanvas.instance.hideSprite(dustSprites[index]);
                        tanks[index].dustState = 0;
                    }
                    placeSprite(dustSprites[index], dustPos[index]);
                }
                GameCanvas.instance.drawSprites(graphics);
                drawMessages(graphics);
                drawScoreboard(graphics);
                // trail slots are written in pairs: a midpoint and the current ball position
                int previous = trailIndex - 1;
                if (previous <= 0) {
                    previous += 4;
                }
                for (int axis = 0; axis < 3; axis++) {
                    ballTrail[trailIndex][axis] = (ballTrail[previous][axis] + ballPos[axis]) / 2;
                    ballTrail[trailIndex + 1][axis] = ballPos[axis];
                    powerTrail[trailIndex][axis] = (powerTrail[previous][axis] + ballPos[axis]) / 2;
                    powerTrail[trailIndex + 1][axis] = ballPos[axis];
                }
                trailIndex += 2;
                if (trailIndex >= 4) {
                    trailIndex -= 4;
                }
                // Wipe width: at fade 20 it is 128 * 2 / 8 = 32, growing from the left; full from
                // 14 down to 8; at 6 it is 96 wide and anchored to the right edge, shrinking away.
                if (fade != 0) {
                    graphics.setColor(0);
                    int left = 0;
                    int width = 128;
                    if (fade > 14) {
                        width = 128 * (11 - (fade - 11)) / 8;
                    } else if (fade < 8) {
                        width = 128 * fade / 8;
                        left = 128 - width;
                    }
                    graphics.fillRect(left, 0, width, 160);
                }
                if (GameCanvas.instance.linkLostNotice) {
                    drawNotice(graphics);
                }
            } else {
                if (resultDrawn) {
                    if (!GameCanvas.fullRedraw) {
                        return;
                    }
                }
                resultDrawn = true;
                GameCanvas.fullRedraw = false;
                drawBackdrop(graphics);
                GameCanvas.instance.drawSprites(graphics);
                drawResultPanel(graphics);
            }
        } else if (GameCanvas.instance.timerExpired) {
            started = true;
        }
    }

    /**
     * One game step; returns 1 when the screen should be left and 0 otherwise. A link failure
     * shows the notice for 5000 ms and then returns 1. During play the order is phase logic,
     * scoreboard timer, camera, input or AI, serve marker, players, machine, sprites, tracks,
     * messages, pause key and wipe. When paused it runs the menu; when the match is over it stores
     * the result in saveBytes[40] and starts the 4000 ms timer.
     */
    byte updateGame() {
        if (!GameCanvas.instance.linkLostNotice && GameCanvas.instance.linkAvailable
                && GameCanvas.instance.link.isFailed()) {
            GameCanvas.instance.link.reset();
            GameCanvas.instance.linkLostNotice = true;
            GameCanvas.instance.linkLostNoticeEnd = System.currentTimeMillis() + 5000L;
        }
        if (GameCanvas.instance.linkLostNotice) {
            if (System.currentTimeMillis() > GameCanvas.instance.linkLostNoticeEnd) {
                GameCanvas.instance.linkLostNotice = false;
                return 1;
            }
            return 0;
        }
        ballPos = this.ball.pos;
        if (!started) {
            return 0;
        }
        int held = GameCanvas.instance.keysHeld;
        int pressed = GameCanvas.instance.keysPressed;
        if (!paused && !quitting && !finished) {
            // Phase logic runs before input, players and ball tracks. It therefore reacts to
            // events raised during the previous frame, and updateRound clears them before this
            // frame raises new ones.
            updateRound(pressed);
            if (scoreboardTimer > 0) {
                scoreboardTimer--;
            }
            offsetX = 0;
            offsetY = 3;
            // The camera snaps to the player in practice modes and to a serving Tank in matches,
            // and otherwise follows the ball.
            if (GameCanvas.instance.saveBytes[0] <= 2) {
                updateCamera(tanks[0].pos, true, false);
            } else if (tanks[0].mode == 7) {
                updateCamera(tanks[0].pos, true, false);
            } else if (tanks[1].mode == 7) {
                updateCamera(tanks[1].pos, true, false);
            } else {
                updateCamera(ballPos, false, true);
            }
            // Without a link, or while the link is not ready, each Tank gets AI or the local keys
            // by its cpu flag; with a ready link each gets the keys the link reports for its slot.
            if (GameCanvas.instance.saveBytes[0] > 2) {
                if (playersActive) {
                    if (!GameCanvas.instance.linkAvailable) {
                        if (tanks[1].cpu) {
                            tankAi(tanks[1]);
                        } else {
                            applyInput(held, pressed, tanks[1]);
                        }
                        if (tanks[0].cpu) {
                            tankAi(tanks[0]);
                        } else {
                            applyInput(held, pressed, tanks[0]);
                        }
                    } else if (GameCanvas.instance.link.isReady()) {
                        applyInput(GameCanvas.instance.link.keysHeld[1], GameCanvas.instance.link.keysPressed[1], tanks[1]);
                        applyInput(GameCanvas.instance.link.keysHeld[0], GameCanvas.instance.link.keysPressed[0], tanks[0]);
                    } else {
                        if (tanks[1].cpu) {
                            tankAi(tanks[1]);
                        } else {
                            applyInput(held, pressed, tanks[1]);
                        }
                        if (tanks[0].cpu) {
                            tankAi(tanks[0]);
                        } else {
                            applyInput(held, pressed, tanks[0]);
                        }
                    }
                }
            } else {
                applyInput(held, pressed, tanks[0]);
            }
            // The serve marker shows while a Tank waits in the stance or the other Tank charges,
            // placed at the local Tank.
            if (GameCanvas.instance.linkAvailable) {
                int localSlot = GameCanvas.instance.link.sentSlot;
                if (tanks[localSlot].action != 4 && tanks[localSlot ^ 1].action != 4
                        && tanks[localSlot ^ 1].action != 5) {
                    GameCanvas.instance.hideSprite(markerSprite);
                } else {
                    GameCanvas.instance.showSprite(markerSprite);
                    placeSprite(markerSprite, tanks[localSlot].pos);
                }
            } else if (tanks[0].action != 4 && tanks[1].action != 4 && tanks[1].action != 5) {
                GameCanvas.instance.hideSprite(markerSprite);
            } else {
                GameCanvas.instance.showSprite(markerSprite);
                placeSprite(markerSprite, tanks[0].pos);
            }
            if (GameCanvas.instance.saveBytes[0] > 2) {
                for (int index = 0; index < 2; index++) {
                    updatePlayer(index);
                }
            } else {
                updatePlayer(0);
                // The machine runs only in modes 0 and 2; serve practice has none.
                if (GameCanvas.instance.saveBytes[0] != 1) {
                    updateMachine();
                }
            }
            GameCanvas.instance.updateSprites();
            for (int index = 0; index < ballCount; index++) {
                tracks[index].update();
            }
            updateMessages();
            if ((pressed & 0x180) != 0) {
                openPauseMenu();
            }
            if (fade != 0) {
                fade -= 2;
            }
            return 0;
        }
        if (paused) {
            byte choice = updateMenuInput(pressed);
            if (choice == 0) {
                paused = false;
                GameCanvas.instance.setSpritesHidden(false);
                GameCanvas.instance.exitFlag = false;
            } else if (choice == 1) {
                quitting = true;
                paused = false;
                GameCanvas.instance.saveBytes[40] = 2;
                GameCanvas.instance.startTimer(4000);
                GameCanvas.instance.exitFlag = false;
            }
            return 0;
        }
        if (quitting && resultDrawn) {
            return 1;
        }
        if (winner == 0) {
            GameCanvas.instance.saveBytes[40] = 0;
        } else {
            GameCanvas.instance.saveBytes[40] = 1;
        }
        GameCanvas.instance.startTimer(4000);
        return 1;
    }

    /**
     * The power bar is drawn beside the Tank's projected position while it charges.
     */
    void drawPlayer(Graphics graphics, int index) {
        placeSprite(tanks[index].sprite, tanks[index].pos);
        if (tanks[index].charging) {
            drawPowerBar(graphics, tanks[index].pos[3] + 8, tanks[index].pos[4], tanks[index].charge, tanks[index]);
        }
    }

    /**
     * Moves the Tank, picks its pose, flashes the power look on every fourth frame and grows a
     * serve charge.
     */
    void updatePlayer(int index) {
        tanks[index].update();
        updateTank(tanks[index]);
        if (tanks[index].powerShot && (tanks[index].flashCounter & 3) == 0) {
            GameCanvas.instance.tintSprite(tanks[index].sprite, 16777215);
        } else {
            GameCanvas.instance.clearTint(tanks[index].sprite);
        }
        tanks[index].flashCounter++;
        if (tanks[index].action == 5) {
            scoreboardTimer = 0;
            // Charge grows by 3878 plus 646 more each frame (3878, 4524, 5170, ...). On the 16th
            // frame it passes 128000 and the toss starts by itself as serveKind 1, which
            // serveBall treats as overcharged.
            tanks[index].charge += 3878 + tanks[index].chargeStep;
            tanks[index].chargeStep += 646;
            if (tanks[index].charge > 128000) {
                tanks[index].serveKind = 1;
                tanks[index].action = 6;
            }
        }
    }

    /**
     * Ignored when finished, already paused or not started; otherwise pauses with the first item
     * selected, hides sprites and asks for a full redraw.
     */
    void openPauseMenu() {
        if (finished) {
            return;
        }
        if (paused) {
            return;
        }
        if (!started) {
            return;
        }
        pauseDrawn = false;
        GameCanvas.fullRedraw = true;
        paused = true;
        menuIndex = 0;
        GameCanvas.instance.setSpritesHidden(true);
    }

    void initMessages() {
        messageState = 0;
        messageHide = true;
        messageFade = false;
        createMessageSprites();
    }

    void setSlotText(int slot, String text, int anchor) {
        GameCanvas.instance.setSpriteText(messageSprites[slot], text);
        GameCanvas.instance.setSpriteAnchor(messageSprites[slot], (byte) anchor);
    }

    /**
     * Shows one slot and restarts the shared message timer. All slots share messageTimer,
     * messageDuration, hide and fade, so the last call sets them for every visible slot. line
     * moves the slot down by whole label heights.
     */
    void showMessageSlot(int slot, int x, int y, int line, int duration, boolean hide, boolean fade) {
        messageState = 5;
        this.messageHide = hide;
        messageTimer = 0;
        messageDuration = duration;
        this.messageFade = fade;
        GameCanvas.instance.setSpriteData(messageSprites[slot], x,
                y + line * GameCanvas.instance.getLabelHeight(messageSprites[slot]), -32768);
        GameCanvas.instance.showSprite(messageSprites[slot]);
    }

    /**
     * Going straight to state 6 starts a fade from level 0.
     */
    void setMessageState(int state) {
        messageState = state;
        messageDuration = 0;
        messageTimer = 0;
    }

    /**
     * In state 5 a positive duration counts up, and once passed the messages are cleared or the
     * fade begins, so a 30-frame message ends on frame 31. In state 6 the fade level rises by 2
     * per frame on all four slots, and they are cleared after 8 frames.
     */
    void updateMessages() {
        switch (messageState) {
            case 5:
                if (messageDuration > 0) {
                    messageTimer++;
                    if (messageTimer > messageDuration) {
                        if (!messageFade) {
                            clearMessages(messageHide);
                            break;
                        }
                        messageState = 6;
                        messageTimer = 0;
                    }
                }
                break;
            case 6:
                messageDuration = 0;
                messageTimer += 2;
                if (messageTimer < 16) {
                    for (int i = 0; i < 4; i++) {
                        GameCanvas.instance.setSpriteFade(messageSprites[i], (byte) messageTimer);
                    }
                    break;
                }
                clearMessages(messageHide);
                break;
            default:
                break;
        }
    }

    void createMessageSprites() {
        for (int i = 0; i < 4; i++) {
            messageSprites[i] = GameCanvas.instance.createTextSprite(font, 0, " ", 0);
            GameCanvas.instance.setSpritePalette(messageSprites[i], fontPalette, 0);
            GameCanvas.instance.hideSprite(messageSprites[i]);
        }
    }

    void drawMessages(Graphics graphics) {
        if (messageState == 0) {
            return;
        }
    }

    /**
     * Fade and tint are always removed and the state returns to 0; hiding is optional.
     */
    void clearMessages(boolean hide) {
        if (hide) {
            for (int i = 0; i < 4; i++) {
                GameCanvas.instance.hideSprite(messageSprites[i]);
            }
        }
        for (int i = 0; i < 4; i++) {
            GameCanvas.instance.setSpriteFade(messageSprites[i], (byte) 0);
            GameCanvas.instance.clearTint(messageSprites[i]);
        }
        messageTimer = 0;
        messageExtra = 0;
        messageState = 0;
    }

    /**
     * Shown during a serve while scoreboardTimer runs: a row per player with the frame 30 past
     * that player's selection, a marker on the server's row, the point frame (9 plus points, plus
     * 5 more in a tie-break), and five set columns where sets after setIndex use frame 8.
     */
    void drawScoreboard(Graphics graphics) {
        if (!serving) {
            return;
        }
        if (scoreboardTimer == 0) {
            return;
        }
        int x = 7;
        int y = 71;
        GameCanvas.instance.drawSpriteFrame(graphics, x, y,
                ((scoreImages & ~0xffff) >> 16) + (22 + GameCanvas.instance.saveBytes[5] + 8), 0,
                GameCanvas.instance.getFrameData(scorePalette, 0));
        GameCanvas.instance.drawSpriteFrame(graphics, x, y + 8 + 1,
                ((scoreImages & ~0xffff) >> 16) + (22 + GameCanvas.instance.saveBytes[6] + 8), 0,
                GameCanvas.instance.getFrameData(scorePalette, 0));
        GameCanvas.instance.drawSpriteFrame(graphics, x, y + (server == 0 ? 0 : 9),
                ((scoreImages & ~0xffff) >> 16) + 38, 0, GameCanvas.instance.getFrameData(scorePalette, 0));
        x += 59;
        GameCanvas.instance.drawSpriteFrame(graphics, x, y,
                ((scoreImages & ~0xffff) >> 16) + (9 + points[0] + (tieBreak ? 5 : 0)), 0,
                GameCanvas.instance.getFrameData(scorePalette, 0));
        GameCanvas.instance.drawSpriteFrame(graphics, x, y + 8 + 1,
                ((scoreImages & ~0xffff) >> 16) + (9 + points[1] + (tieBreak ? 5 : 0)), 0,
                GameCanvas.instance.getFrameData(scorePalette, 0));
        x += 11;
        for (int set = 0; set < 5; set++) {
            GameCanvas.instance.drawSpriteFrame(graphics, x, y,
                    ((scoreImages & ~0xffff) >> 16) + (0 + (setIndex >= set ? setGames[0][set] : (byte) 8)), 0,
                    GameCanvas.instance.getFrameData(scorePalette, 0));
            GameCanvas.instance.drawSpriteFrame(graphics, x, y + 8 + 1,
                    ((scoreImages & ~0xffff) >> 16) + (0 + (setIndex >= set ? setGames[1][set] : (byte) 8)), 0,
                    GameCanvas.instance.getFrameData(scorePalette, 0));
            x += 9;
        }
    }

    public MenuScreen() {}

    /**
     * Entry points: load builds the session, update runs one step, draw paints it, and unload
     * frees sprite data and the per-session arrays that load builds again.
     */
    public void load() {
        loadGame();
    }

    public byte update() {
        return updateGame();
    }

    public void draw(Graphics graphics) {
        drawGame(graphics);
    }

    public void unload() {
        GameCanvas.instance.freeSpriteData();
        tanks = null;
        tracks = null;
        bg = null;
        setGames = null;
        events = null;
        System.gc();
    }

    /**
     * One ball in flight. state holds [0] bounce factor, [1] time added per frame, [2] launch z,
     * [3] flight time to landing, [4] time elapsed, [5] and [6] x and z speed, [7] launch vertical
     * speed, [8] current vertical speed, [9] peak height since the last bounce, [10] bounces and
     * barrier hits since launch, [11] 1 while idle, and [12] 1 for the power look. Position
     * follows start plus speed times time with gravity 170, and landing holds where the ball next
     * meets the ground.
     */
    class Track {
        int[] sprites = new int[6];
        int[] markPos = new int[5];
        int[] pos = new int[5];
        int[] prevPos = new int[5];
        int[] startPos = new int[5];
        int[] landing = new int[5];
        int[] state = new int[13];
        public boolean active;

        /**
         * Creates the ball's sprites; sprites[1] keeps the plain ball so sprites[0] can switch to
         * the power ball in sprites[2] and back. The time step comes from saveBytes[3] (228, 247
         * or 294; other values leave it unchanged), and the track ends idle.
         */
        void start(int bounce) {
            active = false;
            sprites[3] = GameCanvas.instance.createSprite(0, effectImages, 6, effectPalette, 0);
            sprites[0] = GameCanvas.instance.createSprite(0, effectImages, 11, effectPalette, 0);
            sprites[1] = sprites[0];
            sprites[2] = GameCanvas.instance.createSprite(0, effectImages, 7, effectPalette, 0);
            sprites[4] = GameCanvas.instance.createSprite(0, effectImages, 10, effectPalette, 0);
            sprites[5] = GameCanvas.instance.createSprite(0, effectImages, 0, effectPalette, 0);
            GameCanvas.instance.hideSprite(sprites[5]);
            if (GameCanvas.instance.saveBytes[3] == 0) {
                state[1] = 228;
            }
            if (GameCanvas.instance.saveBytes[3] == 1) {
                state[1] = 247;
            }
            if (GameCanvas.instance.saveBytes[3] == 2) {
                state[1] = 294;
            }
            zero(markPos);
            zero(pos);
            zero(prevPos);
            zero(startPos);
            zero(landing);
            ballBounce = bounce;
            state[0] = bounce;
            reset();
        }

        /**
         * Clears all five slots, screen coordinates included.
         */
        void zero(int[] v) {
            v[0] = 0;
            v[1] = 0;
            v[2] = 0;
            v[3] = 0;
            v[4] = 0;
        }

        void launch(int mode, int value, int[] from, int[] to) {
            copyVec(pos, from);
            copyVec(startPos, from);
            // state[2] keeps the launch z and hitZ the target z; hitBall compares the two to see
            // how far back the receiver stands.
            state[2] = from[2];
            hitZ = to[2];
            state[4] = 0;
            state[10] = 0;
            aimAt(mode, value, to);
            state[11] = 0;
            GameCanvas.instance.showSprite(sprites[0]);
            GameCanvas.instance.showSprite(sprites[4]);
        }

        /**
         * Sets the flight so the ball meets the ground at to after state[3], up to rounding:
         * horizontal speeds are the offset over that time, and state[7] is chosen so the height
         * formula in update gives 0 then. Mode 0 reads value as speed, time = distance * 256 /
         * value. Mode 1 reads it as apex and takes time from the square root of (2 * value - start
         * height) scaled by 85: from 4352 with 10240 that is about 3526, some 14 frames at step
         * 247.
         */
        void aimAt(int mode, int value, int[] to) {
            int dx = to[0] - pos[0];
            int dz = to[2] - pos[2];
            copyVec(landing, to);
            int distance = GameCanvas.instance.approxDistance(dx, dz);
            if (mode == 0) {
                state[3] = (distance << 8) / value;
            } else {
                state[3] = 1;
                if (value != startPos[1]) {
                    state[3] = (value * 2 - startPos[1] << 8) / 85;
                    int magnitude;
                    if (state[3] < 0) {
                        magnitude = -state[3];
                    } else {
                        magnitude = state[3];
                    }
                    int root = GameCanvas.instance.sqrtApprox(magnitude << 8);
                    if (state[3] < 0) {
                        state[3] = -root;
                    } else {
                        state[3] = root;
                    }
                }
            }
            state[5] = (dx << 8) / GameCanvas.instance.abs(state[3]);
            state[6] = (dz << 8) / GameCanvas.instance.abs(state[3]);
            state[7] = (170 * state[3] >> 1 >> 8) - (startPos[1] << 8) / state[3];
            state[10] = 0;
            projectPoint(landing);
            GameCanvas.instance.showSprite(sprites[3]);
            bounces = 0;
        }

        /**
         * Advances the ball when it is not idle. The sprite follows state[12], the position is
         * start plus speed times time with gravity, the barrier at z 0 (below 3840) and one at z
         * 38400 are checked, the far limits end the flight with an out event, and bounce handles
         * the ground. Time only advances while some speed is non-zero.
         */
        void update() {
            if (state[11] == 0) {
                if (state[12] == 0) {
                    GameCanvas.instance.hideSprite(sprites[2]);
                    sprites[0] = sprites[1];
                } else {
                    GameCanvas.instance.hideSprite(sprites[0]);
                    sprites[0] = sprites[2];
                }
                GameCanvas.instance.showSprite(sprites[0]);
                copyVec(prevPos, pos);
                pos[0] = startPos[0] + (state[5] * state[4] >> 8);
                pos[2] = startPos[2] + (state[6] * state[4] >> 8);
                state[8] = state[7] - (170 * state[4] >> 8);
                int timeSq = state[4] * state[4] >> 8;
                pos[1] = startPos[1] + (state[7] * state[4] >> 8) - (170 * timeSq >> 9);
                if (state[9] < pos[1]) {
                    state[9] = pos[1];
                }
                if (hitBarrier(0, 3840)) {
                    computeLanding();
                }
                // After the far barrier has reversed the z speed, it loses another quarter.
                if (hitBarrier(38400, 128000)) {
                    state[6] -= state[6] >> 2;
                    computeLanding();
                }
                if (pos[0] < -51200 || pos[0] > 51200 || pos[2] < -51200) {
                    // Outside modes 0 and 2 any track raises events; in those modes only the
                    // active ball does, so the machine's previous ball stays quiet.
                    if (GameCanvas.instance.saveBytes[0] != 0 && GameCanvas.instance.saveBytes[0] != 2) {
                        if (events[4][0]) {
                            events[4][1] = true;
                        }
                    } else if (active && events[4][0]) {
                        events[4][1] = true;
                    }
                    reset();
                }
                bounce();
                if (state[5] != 0 || state[6] != 0 || state[7] != 0) {
                    state[4] += state[1];
                }
            }
        }

        /**
         * The barrier stops the ball when its z is crossed within the frame with both the old and
         * new heights below barrierHeight. The ball restarts 256 on the near side, with z speed
         * reversed and cut to a quarter and x speed cut to a quarter, counts as a hit in
         * state[10], and in match modes both Tanks stop.
         */
        boolean hitBarrier(int barrierZ, int barrierHeight) {
            boolean crossed = false;
            if (state[6] > 0 && prevPos[2] < barrierZ && pos[2] > barrierZ) {
                crossed = true;
            }
            if (state[6] < 0 && prevPos[2] > barrierZ && pos[2] < barrierZ) {
                crossed = true;
            }
            if (crossed && prevPos[1] < barrierHeight && pos[1] < barrierHeight) {
                if (state[6] < 0) {
                    pos[2] = barrierZ + 256;
                } else {
                    pos[2] = barrierZ - 256;
                }
                state[4] = 0;
                state[6] = -(state[6] >> 2);
                state[5] = state[5] >> 2;
                copyVec(startPos, pos);
                if (GameCanvas.instance.saveBytes[0] != 0 && GameCanvas.instance.saveBytes[0] != 2) {
                    if (events[3][0]) {
                        events[3][1] = true;
                    }
                } else if (ball.active && events[3][0]) {
                    events[3][1] = true;
                }
                if (state[10] == 0) {
                    GameCanvas.instance.playSound(-1);
                }
                state[10]++;
                GameCanvas.instance.hideSprite(sprites[3]);
                if (GameCanvas.instance.saveBytes[0] > 2) {
                    tanks[0].setMode(0);
                    tanks[1].setMode(0);
                }
                return true;
            }
            return false;
        }

        /**
         * On reaching the ground the ball snaps to landing, restarts from there with the speeds
         * from applyBounce and a new landing, raises the bounce event and shows the mark. If the
         * arc before it peaked at 512 or lower, the ball stops bouncing, and in match modes
         * bounces jumps to 2.
         */
        void bounce() {
            if (pos[1] < 0) {
                copyVec(pos, landing);
                pos[1] = 0;
                state[4] = 0;
                copyVec(startPos, pos);
                int[] rebound = new int[3];
                applyBounce(rebound, state[0], state[5], state[6], state[8]);
                state[5] -= rebound[0];
                state[6] -= rebound[1];
                state[7] = rebound[2];
                if (state[9] <= 512) {
                    state[7] = 0;
                    if (GameCanvas.instance.saveBytes[0] > 2) {
                        bounces = 2;
                    }
                }
                computeLanding();
                if (GameCanvas.instance.saveBytes[0] != 0 && GameCanvas.instance.saveBytes[0] != 2) {
                    if (events[0][0]) {
                        events[0][1] = true;
                    }
                } else if (active && events[0][0]) {
                    events[0][1] = true;
                }
                GameCanvas.instance.initSpriteStatus(sprites[5]);
                copyVec(markPos, pos);
                markPos[1] = 0;
                GameCanvas.instance.showSprite(sprites[5]);
                if (state[10] == 0) {
                    GameCanvas.instance.playSound(-1);
                }
                state[10]++;
                GameCanvas.instance.hideSprite(sprites[3]);
                state[9] = 0;
            }
            if (pos[1] < 0) {
                pos[1] = 0;
            }
        }

        /**
         * out[0] and out[1] are the horizontal speed lost, (bounce * 220 >> 8) / 256 of it; out[2]
         * is the new upward speed, what is left of vy after removing bounce / 256. With bounce 60,
         * 51/256 of x and z speed is lost, and vy -1000 gives 765 upward.
         */
        void applyBounce(int[] out, int bounce, int vx, int vz, int vy) {
            out[0] = vx * (bounce * 220 >> 8) >> 8;
            out[1] = vz * (bounce * 220 >> 8) >> 8;
            out[2] = -(vy - (vy * bounce >> 8));
        }

        /**
         * Time to return to the ground as for an arc from height 0, 2 * state[7] * 256 / 170, with
         * landing at that horizontal offset; used after a bounce or a barrier hit.
         */
        void computeLanding() {
            state[3] = (state[7] << 8) / 170 << 1;
            landing[0] = pos[0] + (state[5] * state[3] >> 8);
            landing[1] = 0;
            landing[2] = pos[2] + (state[6] * state[3] >> 8);
        }

        /**
         * The bounce mark plays out its animation; the ball, its shadow and the landing marker are
         * placed only while the ball is not idle.
         */
        void draw(Graphics graphics) {
            if (GameCanvas.instance.isAnimationDone(sprites[5])) {
                GameCanvas.instance.hideSprite(sprites[5]);
            } else {
                projectPoint(markPos);
                GameCanvas.instance.setSpriteData(sprites[5], markPos[3], markPos[4], markPos[2]);
            }
            if (state[11] == 0) {
                projectPoint(pos);
                if (state[12] == 0) {
                    GameCanvas.instance.setSpriteData(sprites[0], pos[3], pos[4], pos[2]);
                } else {
                    GameCanvas.instance.setSpriteData(sprites[2], pos[3], pos[4], pos[2]);
                }
                placeShadow(sprites[4], pos);
                projectPoint(landing);
                GameCanvas.instance.setSpriteData(sprites[3], landing[3], landing[4], landing[2] + 65535);
            }
        }

        void setBounce(int bounce) {
            state[0] = bounce;
        }

        /**
         * Puts the ball at the origin and hides its sprites; state[11] = 1 keeps update from
         * moving it until the next launch. Bounce factor and time step stay as they were.
         */
        void reset() {
            zero(pos);
            state[4] = 0;
            state[5] = 0;
            state[6] = 0;
            state[7] = 0;
            state[8] = 0;
            state[9] = 0;
            state[10] = 0;
            state[12] = 0;
            GameCanvas.instance.hideSprite(sprites[0]);
            GameCanvas.instance.hideSprite(sprites[2]);
            GameCanvas.instance.hideSprite(sprites[3]);
            GameCanvas.instance.hideSprite(sprites[4]);
            GameCanvas.instance.hideSprite(sprites[5]);
            state[11] = 1;
        }
    }

    /**
     * A player on the court. pos is in world units, velX and velZ are speeds applied per axis
     * through factorX and factorZ, and accelX and accelZ record this frame's push for the pose
     * code. mode is 0 (free), 5 (receiving) or 7 (serving), with 1 to 4 and 6 acting as commands
     * in setMode. action tracks swing and serve steps, and moveMode the running: 0 by hand, 1 to
     * target, 2 lunging, 3 swinging without a lunge.
     */
    class Tank {
        public int reach;
        public int swingReach;
        public int velX;
        public int velZ;
        public int factorX = 256;
        public int factorZ = 256;
        public int accelX;
        public int accelZ;
        public int stepX;
        public int stepZ;
        public int[] pos = new int[5];
        public int accuracy;
        public int placement;
        public int power;
        public int reaction;
        public int speed;
        public int delay;
        public int action = 0;
        public int anim;
        public int shotType;
        public int spin;
        public boolean lunging;
        public int steps;
        public int swingPower;
        public int direction;
        public byte serveKind;
        public boolean repeat;
        public int lastInput;
        public int moveMode = 0;
        public int side;
        public int serveSide;
        public int mode;
        public int charge;
        public boolean charging;
        public int chargeStep;
        public int[] target = new int[5];
        public int stopDistance;
        public int sprite;
        public boolean powerShot = false;
        public byte flashCounter = 0;
        public boolean cpu;
        public boolean skipSwing;
        public int dustState;

        /**
         * anim -1 means no pose is showing, so the next pose check starts fresh.
         */
        public void stop() {
            stepZ = 0;
            stepX = 0;
            velX = 0;
            velZ = 0;
            accelZ = 0;
            accelX = 0;
            anim = -1;
        }

        /**
         * Sets the axis factors from the gap to target and starts an automatic run.
         */
        public void startMove() {
            setDirection(target[0] - pos[0], target[2] - pos[2]);
            moveMode = 1;
        }

        /**
         * Ends an automatic run and clears the power look.
         */
        public void resetMove() {
            factorZ = 256;
            factorX = 256;
            moveMode = 0;
            setPowerShot(false);
        }

        /**
         * Scales the axes so the longer one moves at full rate and the shorter one in proportion,
         * giving a straight path: dx 3000 and dz 1000 give factorZ 85. Zero on both axes gives 0
         * and 0.
         */
        void setDirection(int dx, int dz) {
            if (dx < 0) {
                dx = -dx;
            }
            if (dz < 0) {
                dz = -dz;
            }
            if (dx > dz) {
                factorZ = (dz << 8) / dx;
                factorX = 256;
            } else if (dz > dx) {
                factorX = (dx << 8) / dz;
                factorZ = 256;
            } else if (dx == 0) {
                factorZ = 0;
                factorX = 0;
            } else {
                factorZ = 256;
                factorX = 256;
            }
        }

        /**
         * Applies a mode; asking for 0 while already in 0 does nothing, so repeated calls keep the
         * current target.
         */
        public void setMode(int newMode) {
            if (mode == 0 && newMode == 0) {
                return;
            }
            mode = newMode;
            switch (mode) {
                // A CPU recovering picks a target: x at half the ball's landing x, and if it
                // stands deeper, z pulled in to 18905 (stopping within 5120), or to 5670 (within
                // 2560) once the rally is past two shots and the landing is over 14080 from
                // tanks[0]. A landing within 16384 of z 0 counts as distance 0.
                case 0:
                    resetMove();
                    if (cpu) {
                        int distance = GameCanvas.instance.distance(ball.landing, tanks[0].pos);
                        if (GameCanvas.instance.abs(ball.landing[2]) < 16384) {
                            distance = 0;
                        }
                        int depth;
                        if (distance > 14080 && rallyShots > 2) {
                            depth = 5670;
                            stopDistance = 2560;
                        } else {
                            depth = 18905;
                            stopDistance = 5120;
                        }
                        target[0] = ball.landing[0] / 2;
                        if (GameCanvas.instance.abs(this.pos[2]) > depth) {
                            target[2] = side == 0 ? depth : -depth;
                        }
                    }
                    break;
                // Modes 1 and 2 put a server on the baseline, mirrored by side, and turn into mode
                // 7 with action 4. Mode 1 records serveSide 0 and mode 2 serveSide 1, with x
                // offsets of opposite sign.
                case 1:
                    {
                        int offset = serveOffset();
                        mode = 7;
                        action = 4;
                        serveSide = 0;
                        shotType = 0;
                        stop();
                        resetMove();
                        if (side == 0) {
                            this.pos[0] = offset;
                            this.pos[2] = 24576;
                        } else {
                            this.pos[0] = -offset;
                            this.pos[2] = -24576;
                        }
                        target[0] = this.pos[0];
                        target[2] = this.pos[2];
                        break;
                    }
                case 2:
                    {
                        int offset = serveOffset();
                        serveSide = 1;
                        shotType = 0;
                        mode = 7;
                        action = 4;
                        stop();
                        resetMove();
                        if (side == 0) {
                            this.pos[0] = -offset;
                            this.pos[2] = 24576;
                        } else {
                            this.pos[0] = offset;
                            this.pos[2] = -24576;
                        }
                        target[0] = this.pos[0];
                        target[2] = this.pos[2];
                        break;
                    }
                // Modes 3 and 4 take the matching serve spot, then become mode 0 with a CPU moved
                // to x ±8496.
                case 3:
                    setMode(1);
                    snapToSideline();
                    mode = 0;
                    action = 0;
                    stop();
                    resetMove();
                    break;
                case 4:
                    setMode(2);
                    snapToSideline();
                    mode = 0;
                    action = 0;
                    stop();
                    resetMove();
                    break;
                // Mode 5 plans a route, sets a CPU delay and copies the route into target. Delay
                // is (100 - reaction) * 15 / 100 frames, rounded, times 75264 / time step over
                // 256: reaction 80 gives 3, and 3 * 304 >> 8 = 3 at step 247. A CPU may skip a
                // serveKind 2 serve when nextInt() % 3 is 0. A route behind the Tank gives way to
                // routeD at the Tank's z, for a CPU only when that point is under 12288 high.
                case 5:
                    {
                        skipSwing = false;
                        lastInput = 0;
                        repeat = false;
                        planRoute(ball, this, 3840, 11520, 3840);
                        if (cpu) {
                            int gravityScale = 75264 / ball.state[1];
                            delay = (100 - reaction) * 15 * 256 / 100;
                            if ((delay & 0x80) != 0) {
                                delay += 256;
                            }
                            delay >>= 8;
                            delay = delay * gravityScale >> 8;
                            if (serving && tanks[receiver ^ 1].serveKind == 2
                                    && GameCanvas.instance.random.nextInt() % 3 == 0) {
                                skipSwing = true;
                            }
                        }
                        if (isBehind(chosenRoute[2], this.pos[2])) {
                            canTakeRoute(ball, 65536, this.pos);
                            if (!cpu || routeD[1] < 12288) {
                                chosenRoute = routeD;
                            }
                        }
                        copyVec(target, chosenRoute);
                        stopDistance = reach;
                        resetMove();
                        break;
                    }
                case 6:
                    action = 0;
                    setMode(0);
                    break;
                default:
                    break;
            }
        }

        void snapToSideline() {
            if (cpu) {
                int x = 8496;
                if (pos[0] < 0) {
                    x = -x;
                }
                pos[0] = x;
            }
        }

        /**
         * Server's x distance from the centre: 5664 for a player, random from 1280 to 11327 for a
         * CPU.
         */
        int serveOffset() {
            if (cpu) {
                int offset = GameCanvas.instance.abs(GameCanvas.instance.random.nextInt() % 11328);
                if (offset < 1280) {
                    offset = 1280;
                }
                return offset;
            }
            return 5664;
        }

        /**
         * anim -1 makes the next pose be picked again for the new end.
         */
        public void setSide(int side) {
            this.side = side;
            anim = -1;
        }

        /**
         * Pushes 406 along one axis, capped at 1400 * speed / 256 (speed 204 gives 1115), and
         * marks the Tank as moving.
         */
        public void accelerate(int dir) {
            int maxX = 1400 * speed >> 8;
            int maxZ = 1400 * speed >> 8;
            switch (dir) {
                case 0:
                    accelX = -406;
                    velX += accelX;
                    if (velX < -maxX) {
                        velX = -maxX;
                    }
                    break;
                case 1:
                    accelX = 406;
                    velX += accelX;
                    if (velX > maxX) {
                        velX = maxX;
                    }
                    break;
                case 2:
                    accelZ = 406;
                    velZ += accelZ;
                    if (velZ > maxZ) {
                        velZ = maxZ;
                    }
                    break;
                case 3:
                    accelZ = -406;
                    velZ += accelZ;
                    if (velZ < -maxZ) {
                        velZ = -maxZ;
                    }
                    break;
                default:
                    break;
            }
            action = 1;
        }

        /**
         * flashCounter restarts so the flash begins now; turning the look off leaves
         * ball.state[12] as it is.
         */
        public void setPowerShot(boolean powerShot) {
            flashCounter = 0;
            this.powerShot = powerShot;
            if (this.powerShot) {
                ball.state[12] = 1;
            }
        }

        /**
         * True when z is more than 1024 past reference toward this Tank's own end, which is
         * positive z for side 0.
         */
        public boolean isBehind(int z, int reference) {
            return side == 0 ? z > reference + 1024 : z < reference - 1024;
        }

        /**
         * Picks the shot from the contact point: height 10240 or more is type 3, a point at or
         * right of the Tank type 2, left of it type 1, each with its wind-up pose.
         */
        public void startSwing(int[] at) {
            action = 2;
            if (at[1] >= 10240) {
                shotType = 3;
                GameCanvas.instance.setSpriteAnimation(sprite, playerImages, animFrames[24][side]);
            } else if (at[0] >= pos[0]) {
                shotType = 2;
                GameCanvas.instance.setSpriteAnimation(sprite, playerImages, animFrames[21][side]);
            } else {
                shotType = 1;
                GameCanvas.instance.setSpriteAnimation(sprite, playerImages, animFrames[18][side]);
            }
        }

        /**
         * Starts a swing only from action 0 or 1. With the target within reach, the swing starts;
         * if the ball has not passed the target, steps is routeD's time in whole units plus 2, and
         * contact up to 12288 high becomes a lunge of at most 6 steps, with the animation sped up
         * to fit and target x shifted 3840 (left for type 2, right for type 1). Otherwise, if the
         * ball will pass within swingReach, target moves there and swing runs again; if not, the
         * Tank swings at the ball where it is.
         */
        public void swing(int spin) {
            if (action != 0 && action != 1) {
                return;
            }
            this.spin = spin;
            lunging = false;
            withinDistance(0, pos, target);
            if (lastDistance <= reach && !skipSwing) {
                startSwing(target);
                if (!isBehind(ballPos[2], target[2])) {
                    canTakeRoute(ball, 65280, pos);
                    steps = ((routeD[3] << 8) / 256 >> 8) + 2;
                    if (steps <= 0) {
                        steps = 1;
                    }
                    if (target[1] <= 12288) {
                        lunging = true;
                        if (shotType == 2) {
                            target[0] -= 3840;
                        } else if (shotType == 1) {
                            target[0] += 3840;
                        }
                        stop();
                        if (steps > 6) {
                            steps = 6;
                        }
                        GameCanvas.instance.setSpriteSpeed(sprite,
                                (GameCanvas.instance.getFrameCount(sprite) << 8) / steps * 256 >> 8);
                        moveMode = 2;
                        swingPower = 0;
                        hitZ = ball.pos[2];
                    } else {
                        moveMode = 3;
                    }
                } else {
                    moveMode = 3;
                }
            } else if (canTakeRoute(ball, swingReach, pos) && !skipSwing) {
                copyVec(target, routeD);
                swing(spin);
            } else {
                startSwing(ballPos);
                moveMode = 3;
            }
        }

        /**
         * Moves the Tank one frame. A run is dropped once the ball is behind a receiver, and
         * otherwise accelerates toward target until within stopDistance. Without a lunge, friction
         * of 150 per axis slows the Tank and the step is speed times factor. Serving then pins it
         * to its baseline with |x| from 1024 to 11328 on the serveSide court; other modes keep it
         * on its own half, 1024 to 32256 from z 0 and within ±17664 in x.
         */
        public void update() {
            if (moveMode == 1 && mode == 5 && isBehind(ballPos[2], pos[2])) {
                resetMove();
            }
            if (moveMode == 1) {
                if (!withinDistance(stopDistance, pos, target)) {
                    if (target[0] < pos[0]) {
                        accelerate(0);
                    } else if (target[0] > pos[0]) {
                        accelerate(1);
                    }
                    if (target[2] < pos[2]) {
                        accelerate(3);
                    } else if (target[2] > pos[2]) {
                        accelerate(2);
                    }
                } else {
                    resetMove();
                    if (accelX > 0) {
                        accelerate(1);
                    }
                    if (accelX < 0) {
                        accelerate(0);
                    }
                    if (accelZ > 0) {
                        accelerate(2);
                    }
                    if (accelZ < 0) {
                        accelerate(3);
                    }
                }
            }
            if (moveMode == 2) {
                if (!withinDistance(256, pos, target)) {
                    // Each lunge frame covers 1/steps of the remaining gap, so the lunge slows as
                    // it closes: a gap of 3000 at 6 steps moves 500, then 416. swingPower counts
                    // up to 8 meanwhile, and hitBall uses it as shot power for flat shots near z
                    // 0.
                    int dx = (target[0] - pos[0]) / steps;
                    int dz = (target[2] - pos[2]) / steps;
                    pos[0] += dx;
                    pos[2] += dz;
                }
                swingPower++;
                if (swingPower > 8) {
                    swingPower = 8;
                }
            }
            if (moveMode != 2) {
                if (velX > 0) {
                    velX -= 150;
                    if (velX < 0) {
                        velX = 0;
                    }
                }
                if (velX < 0) {
                    velX += 150;
                    if (velX > 0) {
                        velX = 0;
                    }
                }
                if (velZ > 0) {
                    velZ -= 150;
                    if (velZ < 0) {
                        velZ = 0;
                    }
                }
                if (velZ < 0) {
                    velZ += 150;
                    if (velZ > 0) {
                        velZ = 0;
                    }
                }
                this.stepX = velX * factorX >> 8;
                stepZ = velZ * factorZ >> 8;
                pos[0] += this.stepX;
                pos[2] += stepZ;
            }
            if (mode == 7) {
                pos[2] = 24576;
                pos[0] = clamp(GameCanvas.instance.abs(pos[0]), 1024, 11328);
                if ((serveSide ^ side) == 1) {
                    pos[0] = -pos[0];
                }
                if (side == 1) {
                    pos[2] = -pos[2];
                }
            } else {
                if (side == 0) {
                    pos[2] = clamp(pos[2], 1024, 32256);
                } else {
                    pos[2] = clamp(pos[2], -32256, -1024);
                }
                pos[0] = clamp(pos[0], -17664, 17664);
            }
        }
    }
}
