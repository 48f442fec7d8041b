/**
 * Moves and draws one map actor on a tile grid. posX/posY is the drawn position, and destX/destY
 * is the tile the actor is heading for, kept one pixel above posY, so the actor counts as arrived
 * when posY equals destY plus one. Each tick, update() handles blinking and the end of scripted
 * walks; step() then applies a pending state and new facing only at a tile boundary, plays the
 * motion and advances the position; updateMode() then drives wandering or looping patrols. Scripts
 * register a ScriptRunner with setCallback, and fireCallback runs it once when a walk, path, hop,
 * delay, aura or held animation ends.
 */
public class Walker {
    public static final byte KEY_CODE_NEG4 = -4;
    GameMain game;
    int stepDelay;
    int frameDivisor;
    int moveRate;
    int moveStep;
    int nextDir;
    int queuedDir;
    int facing;
    int drawX;
    int drawY;
    int posY;
    int posX;
    int currentDir;
    /**
     * Vertical draw offsets for the hop state, one per tick: the actor rises 8 pixels and lands
     * again over five ticks.
     */
    static byte[] hopOffsets = new byte[]{0, -4, -8, -4, 0};
    byte hopIndex;
    int moveCount;
    int destX;
    int destY;
    /**
     * Collision box size; load overwrites both values from sprite data.
     */
    short width = 16;
    short height = 16;
    int dirX = 0;
    int dirY = 0;
    /**
     * state is the motion being played, and pendingState is what input and scripts request; step
     * copies pendingState into state only when the actor is at its destination.
     */
    byte state;
    byte pendingState;
    byte frameOffset;
    int frameCounter;
    /**
     * Mode 1 makes the actor wander and mode 2 makes it loop over path; other values do nothing in
     * updateMode.
     */
    byte mode;
    boolean passThrough;
    int index;
    String label;
    short spriteId;
    boolean visible = true;
    boolean showShadow;
    byte stepsLeft = 0;
    byte flipFlag;
    /**
     * Waypoints as {x, y} pairs, used both by setPath following and by mode 2 patrols.
     */
    short[][] path;
    /**
     * Countdown for blinking; blinkRate divides it to decide on which ticks visibility toggles.
     */
    short auraTimer;
    short blinkRate;
    /**
     * Negative state ids are idle and walk. Other ids are motion indices played by the default
     * branch of step, except 14, which is the hop.
     */
    public static final byte STATE_IDLE = -1;
    public static final byte STATE_WALK = -2;
    public static final byte ACTION_0 = 0;
    public static final byte ACTION_1_ = 1;
    public static final byte ACTION_2 = 2;
    public static final byte ACTION_3 = 3;
    public static final byte ACTION_4 = 4;
    public static final byte ACTION_5 = 5;
    public static final byte ACTION_6 = 6;
    public static final byte ACTION_7 = 7;
    public static final byte ACTION_8 = 8;
    public static final byte ACTION_9 = 9;
    public static final byte ACTION_10 = 10;
    public static final byte ACTION_11 = 11;
    public static final byte ACTION_12 = 12;
    public static final byte ACTION_13 = 13;
    public static final byte STATE_HOP = 14;
    public static final byte ACTION_15 = 15;
    public static final byte SUBSTATE_0 = 0;
    public static final byte SUBSTATE_1 = 1;
    public static final byte SUBSTATE_2 = 2;
    public static final byte SUBSTATE_3 = 3;
    public static final byte SUBSTATE_4 = 4;
    public static final byte SUBSTATE_5 = 5;
    public static final byte SUBSTATE_6 = 6;
    public static final byte FACING_0 = 0;
    public static final byte FACING_1 = 1;
    public static final byte FACING_2 = 2;
    public static final byte FACING_3 = 3;
    static final int FLAG = 1;
    /**
     * Set by queueRestart during continuous walking; step consumes it at the next tile boundary to
     * return to idle.
     */
    boolean pendingRestart;
    boolean following;
    private int frameTotal;
    /**
     * Recomputed at the start of every step; true when the actor has reached its destination tile.
     */
    boolean atDest;
    boolean toggle = true;
    byte timer;
    byte pathIndex;
    int effectId = -1;
    int auraId = -1;
    int auraIndex;
    byte turnDir;
    /**
     * Sheet column for each of the nine aura ticks. Columns are 21 pixels wide, so frames 0, 1 and
     * 3 show for two ticks each and frame 2 for three.
     */
    static byte[] auraFrames = new byte[]{0, 0, 1, 1, 2, 2, 2, 3, 3};
    /**
     * Records whether the last move() was allowed; the walk branch only advances pixels when it is
     * true.
     */
    boolean moved;
    int targetIndex = -1;
    private static final byte BASE_STEP = 1;
    /**
     * Direction last pressed; only used in continuous walking, where step passes it through
     * chooseTurn.
     */
    byte inputDir;
    ScriptRunner callback;
    short callbackArg;
    /**
     * While walkingTiles is set, tilesLeft counts tile boundaries still to cross; update ends the
     * walk when it reaches zero at a boundary.
     */
    int tilesLeft;
    boolean walkingTiles;
    boolean paused;
    /**
     * Ticks left in a scripted idle pause; zero means no pause is running.
     */
    int delay;
    /**
     * Divisors of tileWidth: index 0 gives 16 pixel steps per tile, and index 4 moves a whole tile
     * per step.
     */
    static byte[] speedTable = new byte[]{16, 8, 4, 2, 1};
    /**
     * Ticks between pixel steps in walk motions; index 0 waits 5 ticks and index 4 waits 1.
     */
    static byte[] stepTable = new byte[]{5, 4, 3, 2, 1};

    public Walker(GameMain gameMain, int index) {
        // Narrowed to byte, so indices above 127 wrap to negative values.
        this.index = (byte)index;
        this.game = gameMain;
    }

    public void load(short[] spriteData) {
        // Six sprite-data slots are read in order: label, visibility, mode, pass-through flag,
        // shadow flag, and an index to a shorts row with sprite, x, y, width, height and
        // direction.
        this.label = Config.getString(spriteData[0], EventSystem.textData);
        this.visible = Config.getBool(spriteData[1], EventSystem.textData);
        this.mode = (byte)Config.getInt(spriteData[2], EventSystem.textData, EventSystem.numberData);
        this.passThrough = Config.getBool(spriteData[3], EventSystem.textData);
        this.showShadow = Config.getBool(spriteData[4], EventSystem.textData);
        short[] stateData = Config.getShorts(spriteData[5], EventSystem.shortData);
        this.spriteId = stateData[0];
        this.posX = stateData[1];
        // Converts the stored y to the actor's baseline; for example, y 100 with height 32 gives
        // posY 84.
        this.posY = stateData[2] - stateData[4] + 16;
        this.width = stateData[3];
        this.height = stateData[4];
        // All four direction fields start equal, so no turn is pending at the first boundary.
        this.facing = this.currentDir = this.nextDir = this.queuedDir = stateData[5];
        // Puts the destination at the current position so the first step counts as arrived and
        // applies the idle state.
        this.resetDest();
        this.state = -1;
        this.pendingState = -1;
        this.frameCounter = 0;
        this.stepsLeft = 0;
        this.pathIndex = 0;
        this.path = null;
        // Default speed of a quarter tile per pixel step, with one tick between steps.
        this.frameDivisor = 4;
        this.moveRate = 4;
        this.stepDelay = 1;
    }

    public void resetDest() {
        this.destX = this.posX;
        // The one-pixel offset pairs with the posY == destY + 1 arrival test in step and update.
        this.destY = this.posY - 1;
    }

    public void onKey(int key) {
        // Keys are ignored while a script drives the actor through a path, a pause or a tile walk.
        if (!this.following && !this.paused && !this.walkingTiles) {
            switch (key) {
                case -4:
                case 54:
                    // Two key codes map to each direction: 1 is +x, 3 is -x, 2 is +y and 0 is -y.
                    // Only the pending state and inputDir change here; facing is chosen in step.
                    this.setPendingState(-2);
                    this.inputDir = 1;
                    this.resetFrame();
                    break;
                case -3:
                case 52:
                    this.setPendingState(-2);
                    this.inputDir = 3;
                    this.resetFrame();
                    break;
                case -2:
                case 56:
                    this.setPendingState(-2);
                    this.inputDir = 2;
                    this.resetFrame();
                    break;
                case -1:
                case 50:
                    this.setPendingState(-2);
                    this.inputDir = 0;
                    this.resetFrame();
                    return;
                case 55:
                    boolean unlocked = false;
                    // The toggle works only when switch 23 is 1 and the actor is idle; it is
                    // unlocked only when SmsPayment.sentCounts[3] is 0, and otherwise a message is
                    // shown.
                    if (Config.switches[23] == 1 && this.state == -1) {
                        if (SmsPayment.sentCounts[3] == 0) {
                            unlocked = true;
                        } else {
                            MainCanvas canvas = MainCanvas.instance;
                            MainCanvas.showMessages(new String[]{"请在#B商城#A中#B购买神兽#A之后才能使用此功能"});
                        }
                    }

                    if (unlocked) {
                        if (!GameMain.mounted) {
                            GameMain.mountBeast();
                            EffectManager.spawn(GameMain.npcs[0].posX + 8, GameMain.npcs[0].posY + 1, 4, 0, 5000);
                            EffectManager.spawn(GameMain.npcs[0].posX + 8, GameMain.npcs[0].posY + 1, 24, 0, 5000);
                        } else if (GameMain.gameView.isWalkable(this.destX, this.destY) && this.game.findCollidingNpc(this.index, this.destX, this.destY, this.width, this.height) == -1 && GameMain.gameView.findHitObject(this.destX, this.destY, this.width, this.height) == -1) {
                            GameMain.dismountBeast();
                            EffectManager.spawn(GameMain.npcs[0].posX + 8, GameMain.npcs[0].posY + 1, 49, 0, GameMain.npcs[0].posY + 1000 + 1);
                        } else {
                            MainCanvas.showMessages(new String[]{"无法降落！"});
                        }
                    }
            }

        }
    }

    public void resetFrame() {
        // Resets the animation only when idle, so a walk cycle already playing is not restarted by
        // a repeated key.
        this.pendingRestart = false;
        if (this.state == -1) {
            this.frameCounter = 0;
        }

    }

    public void queueRestart() {
        // Restart requests only matter in continuous walking, where step would otherwise keep
        // walking after the key is released.
        if (!EventSystem.continuousWalk) {
            return;
        }

        this.pendingRestart = true;
    }

    private int frameCount(byte stateId) {
        // Falls back to motion 0's length when the sprite lacks the requested motion, and returns
        // 0 when it has no motions at all.
        if (PakLoader.spriteMotions[this.spriteId] == null) {
            return 0;
        } else {
            return PakLoader.spriteMotions[this.spriteId][stateId] == null ? PakLoader.spriteMotions[this.spriteId][0].length : PakLoader.spriteMotions[this.spriteId][stateId].length;
        }
    }

    private byte lookupFrame(byte stateId, byte dirIndex) {
        if (PakLoader.spriteMotions[this.spriteId] == null) {
            return 0;
        } else if (PakLoader.spriteMotions[this.spriteId][stateId] == null) {
            // Only the fallback wraps frameCounter by the length of motion 0; the direct path
            // indexes frameCounter as it stands and relies on step keeping it below frameTotal.
            int frameIdx = this.frameCounter % PakLoader.spriteMotions[this.spriteId][0].length;
            return (byte)ImageRenderer.getMotionValue(PakLoader.spriteMotions[this.spriteId][0][frameIdx], dirIndex);
        } else {
            return (byte)ImageRenderer.getMotionValue(PakLoader.spriteMotions[this.spriteId][stateId][this.frameCounter], dirIndex);
        }
    }

    private void applyFrame(byte stateId, boolean flipHint) {
        // Motion fields: 0 is the frame image, 1 the flip bit, 2 the tick count, 3 or 4 the x
        // offset, and 5 the y offset. The offsets are subtracted from drawX and drawY, which step
        // has zeroed.
        this.frameOffset = this.lookupFrame(stateId, (byte)0);
        // Flipping one motion lets a single horizontal walk or stand motion serve both the +x and
        // -x facings.
        this.flipFlag = (byte)(flipHint ? this.lookupFrame(stateId, (byte)1) ^ 1 : this.lookupFrame(stateId, (byte)1));
        this.drawX += this.lookupFrame(stateId, flipHint ? (byte)4 : 3) * -1;
        this.drawY += this.lookupFrame(stateId, (byte)5) * -1;
        // stepsLeft is refilled only once it runs out. Walk motions 3 to 5 use the speed setting
        // stepDelay, and all others use the frame's own tick count.
        if (this.stepsLeft <= 0) {
            switch (stateId) {
                case 3:
                case 4:
                case 5:
                    this.stepsLeft = (byte)this.stepDelay;
                    break;
                default:
                    this.stepsLeft = this.lookupFrame(stateId, (byte)2);
            }
        }

        this.frameTotal = this.frameCount(stateId);
    }

    public void update() {
        if (this.auraTimer > 0) {
            // With blinkRate 2 and auraTimer 10, the quotient is 5 (no toggle), then 4 and 4 (two
            // toggles), then 3 and 3, so visibility flips on paired ticks.
            if (this.auraTimer / this.blinkRate % 2 == 0) {
                this.visible = !this.visible;
            }

            --this.auraTimer;
            if (this.auraTimer == 0) {
                this.fireCallback();
            }
        }

        if (this.walkingTiles) {
            // A tile walk ends only when its tile count is used up and the actor has reached the
            // last destination; the callback runs after the actor turns idle.
            if (this.tilesLeft == 0 && this.posX == this.destX && this.posY == this.destY + 1) {
                this.setPendingState(-1);
                this.walkingTiles = false;
                this.facing = this.nextDir;
                this.fireCallback();
            }
        } else if (this.following) {
            this.followPath();
        }

        this.step();
        this.updateMode();
    }

    public void followPath() {
        // Points are approached along x first and then along y, so moves between waypoints are
        // L-shaped.
        short targetX = this.path[this.pathIndex][0];
        short targetY = this.path[this.pathIndex][1];
        if (this.posX < targetX) {
            this.setFacing(1);
        } else if (this.posX > targetX) {
            this.setFacing(3);
        } else if (this.posY < targetY) {
            this.setFacing(2);
        } else if (this.posY > targetY) {
            this.setFacing(0);
        } else if (++this.pathIndex >= this.path.length) {
            this.setPendingState(-1);
            this.following = false;
            this.fireCallback();
        } else {
            // Recursing picks the facing for the next waypoint in the same tick; repeated
            // identical points are skipped the same way.
            this.followPath();
        }

    }

    public void step() {
        // Draw offsets are rebuilt from zero every tick by applyFrame and the anchor added at the
        // end.
        this.moveCount = 0;
        this.drawX = 0;
        this.drawY = 0;
        this.atDest = this.posX == this.destX && this.posY == this.destY + 1;
        if (this.atDest) {
            // A released key in continuous walking turns the actor idle at a tile boundary, but
            // not while a script moves it.
            if (this.state == -2 && this.pendingRestart && !this.following && !this.walkingTiles) {
                this.setPendingState(-1);
                this.pendingRestart = false;
                this.frameCounter = 0;
            }

            // Changing state restarts the motion's timing and frame counter.
            if (this.state != this.pendingState) {
                this.state = this.pendingState;
                this.stepsLeft = 0;
                this.frameCounter = 0;
            }

            // In continuous walking, the player's pressed direction may be bent sideways around a
            // map obstacle before it is applied.
            if (EventSystem.continuousWalk && this.state == -2 && this.index == GameMain.playerIndex) {
                this.setFacing(this.chooseTurn(this.inputDir));
            }

            // Facing, queued direction and speed are latched only here, at a tile boundary, so the
            // actor never changes direction or step size midway between tiles.
            this.currentDir = this.facing;
            this.nextDir = this.queuedDir;
            this.frameDivisor = this.moveRate;
        }

        // With tileWidth 16 and frameDivisor 4, each pixel step moves 4 pixels and a tile takes
        // four steps.
        this.moveStep = TileMap.tileWidth / this.frameDivisor;
        switch (this.state) {
            case STATE_IDLE:
                switch (this.nextDir) {
                    case 0:
                        // Idle motion by facing: -y uses 1, +x uses 2 flipped, +y uses 0, and -x
                        // uses 2.
                        this.applyFrame((byte)1, false);
                        break;
                    case 1:
                        this.applyFrame((byte)2, true);
                        break;
                    case 2:
                        this.applyFrame((byte)0, false);
                        break;
                    case 3:
                        this.applyFrame((byte)2, false);
                }

                // Idle clears any restart request so it is not applied to a later walk.
                this.pendingRestart = false;
                --this.stepsLeft;
                if (this.stepsLeft <= 0 && ++this.frameCounter >= this.frameTotal) {
                    this.frameCounter = 0;
                    this.stepsLeft = 0;
                }

                // setDelay's countdown; when it reaches zero, the pause ends and the script
                // callback runs.
                if (this.delay > 0 && --this.delay == 0) {
                    this.paused = false;
                    this.fireCallback();
                }
                break;
            case STATE_WALK:
                switch (this.nextDir) {
                    case 0:
                        this.applyFrame((byte)4, false);
                        break;
                    case 1:
                        this.applyFrame((byte)5, true);
                        break;
                    case 2:
                        this.applyFrame((byte)3, false);
                        break;
                    case 3:
                        this.applyFrame((byte)5, false);
                }

                // Unit vector from currentDir, which only changes at tile boundaries.
                this.dirX = this.currentDir == 1 ? 1 : (this.currentDir == 3 ? -1 : 0);
                this.dirY = this.currentDir == 2 ? 1 : (this.currentDir == 0 ? -1 : 0);
                // At each boundary the next tile is claimed through move. If blocked, moved is
                // false and the actor keeps walking in place.
                if (this.atDest) {
                    this.move(this.dirX * TileMap.tileWidth, this.dirY * TileMap.tileWidth);
                    // Counts each boundary reached, whether or not the move was allowed.
                    if (this.tilesLeft > 0) {
                        --this.tilesLeft;
                    }
                }

                --this.stepsLeft;
                if (this.stepsLeft <= 0) {
                    // Position advances one pixel step each time stepsLeft runs out. With
                    // stepDelay 1 and moveStep 4, a 16-pixel tile takes four ticks.
                    if (this.moved) {
                        this.posX += this.dirX * this.moveStep;
                        this.posY += this.dirY * this.moveStep;
                    }

                    if (++this.frameCounter >= this.frameTotal) {
                        this.frameCounter = 0;
                        this.stepsLeft = 0;
                    }
                }
                break;
            // The hop holds the idle frame for the facing and adds hopOffsets to drawY; after five
            // ticks it returns to idle, runs the callback and clears paused.
            case STATE_HOP:
                this.frameCounter = 0;
                switch (this.nextDir) {
                    case 0:
                        this.applyFrame((byte)1, false);
                        break;
                    case 1:
                        this.applyFrame((byte)2, true);
                        break;
                    case 2:
                        this.applyFrame((byte)0, false);
                        break;
                    case 3:
                        this.applyFrame((byte)2, false);
                }

                this.drawY += hopOffsets[this.hopIndex];
                ++this.hopIndex;
                if (this.hopIndex >= hopOffsets.length) {
                    this.hopIndex = 0;
                    this.setPendingState(-1);
                    this.fireCallback();
                    this.paused = false;
                }
                break;
            default:
                // Any other state plays the motion of that index, mirrored when facing +x.
                this.applyFrame(this.state, this.nextDir == 1);
                --this.stepsLeft;
                if (this.stepsLeft <= 0 && ++this.frameCounter >= this.frameTotal) {
                    // When started by queueCallback, the animation stops on its last frame and the
                    // callback runs once; otherwise it loops.
                    if (this.paused) {
                        this.frameCounter = this.frameTotal - 1;
                        this.fireCallback();
                        this.paused = false;
                    } else {
                        this.frameCounter = 0;
                        this.stepsLeft = 0;
                    }
                }
        }

        // Anchors drawing at the actor's horizontal centre, 4 pixels above posY.
        this.drawX += this.posX + this.width / 2;
        this.drawY += this.posY - 4;
    }

    void updateMode() {
        switch (this.mode) {
            // Wander: each time timer runs out, the actor alternates between a random facing with
            // a two-tile walk and reversing its current direction for another two tiles, then
            // waits 20 to 40 ticks. timer starts at 0, so the first wander begins at once.
            case 1:
                --this.timer;
                if (this.timer <= 0) {
                    if (this.toggle) {
                        this.setFacing(ImageRenderer.randomUpTo(new byte[]{0, 2, 3, 1}.length - 1));
                        this.walkTiles(false, 2);
                        this.toggle = false;
                    } else {
                        // XOR with 2 swaps 0 and 2, and 1 and 3, giving the opposite direction.
                        this.setFacing(this.currentDir ^ 2);
                        this.walkTiles(false, 2);
                        this.toggle = true;
                    }

                    this.timer = (byte)ImageRenderer.randomRange(20, 40);
                }
                break;
            case ACTION_2:
                // Patrol: waypoints wrap with modulo, so the loop never ends and never runs a
                // callback.
                if (this.path != null) {
                    short targetX = this.path[this.pathIndex][0];
                    short targetY = this.path[this.pathIndex][1];
                    if (this.posX < targetX) {
                        this.setFacing(1);
                    } else if (this.posX > targetX) {
                        this.setFacing(3);
                    } else if (this.posY < targetY) {
                        this.setFacing(2);
                    } else if (this.posY > targetY) {
                        this.setFacing(0);
                    } else {
                        // When the actor was already walking, idle stays pending here, so it
                        // briefly goes idle at each reached waypoint before the next tick requests
                        // walking again.
                        this.setPendingState(-1);
                        this.pathIndex = (byte)((this.pathIndex + 1) % this.path.length);
                    }

                    if (this.state != -2) {
                        this.setPendingState(-2);
                    }
                }
        }

    }

    public void draw() {
        if (this.visible && this.spriteId != -1) {
            if (this.showShadow) {
                int circleOffset = 0;
                int labelColor = 4605510;
                if (this.spriteId == 56) {
                    circleOffset = 10;
                    labelColor = 6381660;
                }

                GameMain owner = this.game;
                // The three y terms sum to posY - 4. Sprite 56 gets an ellipse 10 pixels wider and
                // a different colour.
                GameMain.fillEllipse(this.posX + this.width / 2, this.posY - 4 - 4 + 4, 16 + circleOffset, 8, labelColor, this.posY + 1000);
            }

            // Draw order grows with posY, so lower actors draw over higher ones. Sprite 56 is
            // lifted 3000 above the rest, and the listed sprites are forced to order 0.
            int depthBoost = this.spriteId == 56 ? 3000 : 0;
            int drawOrder = this.posY + 1000 + depthBoost;
            if (this.spriteId == 34 || this.spriteId == 64 || this.spriteId == 55 || this.spriteId == 72 || this.spriteId == 76) {
                drawOrder = 0;
            }

            // Three render paths: whole image without clips, part-based frames when both clips and
            // frames exist, and a single clip chosen by frameOffset otherwise.
            if (PakLoader.spriteClips[this.spriteId] == null) {
                if (PakLoader.spriteMotions[this.spriteId] == null) {
                    // A static image with no motions is centred on the actor instead of using
                    // drawX and drawY.
                    ImageRenderer.queueImage(10, this.spriteId, this.posX + this.width / 2 - ImageRenderer.getImage(10, this.spriteId).getWidth() / 2, this.posY - 4, (byte)2, (byte)0, drawOrder);
                } else {
                    ImageRenderer.queueImage(10, this.spriteId, this.drawX, this.drawY, (byte)2, (byte)0, drawOrder);
                }
            } else if (PakLoader.spriteFrames[this.spriteId] != null) {
                short spriteId = this.spriteId;
                // For these sprite ids, image set 0 is used for the parts while the frame and clip
                // tables still come from the actor's own sprite.
                byte[] hiddenSprites = new byte[]{0, 14, 56};

                for (int i = 0; i < hiddenSprites.length; ++i) {
                    if (spriteId == hiddenSprites[i]) {
                        spriteId = 0;
                    }
                }

                ImageRenderer.queueByteSpriteParts(10, spriteId, PakLoader.spriteFrames[this.spriteId], PakLoader.spriteClips[this.spriteId], this.drawX, this.drawY, this.frameOffset, this.flipFlag != 0, (byte)2, drawOrder);
            } else {
                ImageRenderer.queueImageFromBytes(10, this.spriteId, this.drawX, this.drawY, PakLoader.spriteClips[this.spriteId][this.frameOffset], (byte)2, this.flipFlag == 0 ? (byte)0 : (byte)1, drawOrder);
            }

            // When mounted, the aura is drawn 20 pixels higher, with depth raised by 3000 to match
            // the mounted sprite.
            if (!GameMain.mounted) {
                this.drawAura(this.posX, this.posY - 40, this.posY + 1000);
            } else {
                this.drawAura(this.posX, this.posY - 60, this.posY + 1000 + 3000);
            }

            this.drawEffect(this.posX, this.posY - 40, this.posY + 1000);
        }
    }

    void drawShadow(int depth) {
        // Only sprites 36 to 41 get this overlay, drawn from effect sprite 69. The frame
        // alternates between 0 and 1 every 8 ticks, from frameCount % 16 / 8.
        short[] shadowSpriteIds = new short[]{36, 37, 38, 39, 40, 41};

        for (int i = 0; i < shadowSpriteIds.length; ++i) {
            if (this.spriteId == shadowSpriteIds[i]) {
                int shadowSpriteIndex = 69;
                int frameIndex = GMIDlet.frameCount % 16 / 8;
                byte[][] motionFrames = PakLoader.effectMotions[shadowSpriteIndex][0];
                int offsetX = ImageRenderer.getMotionValue(motionFrames[frameIndex], 3) * -1;
                int offsetY = ImageRenderer.getMotionValue(motionFrames[frameIndex], 5) * -1;
                ImageRenderer.queueByteSpriteParts(3, shadowSpriteIndex, PakLoader.effectFrames[shadowSpriteIndex], PakLoader.effectClips[shadowSpriteIndex], this.drawX + offsetX + 15, this.drawY + offsetY, frameIndex, false, (byte)2, depth);
            }
        }

    }

    public void setEffect(int effectId) {
        this.effectId = effectId;
    }

    public void drawEffect(int x, int y, int depth) {
        // The existence check uses effectId, but the drawn image is effectId + 22.
        if (this.effectId <= 0) {
            return;
        } else if (ImageRenderer.getImage(9, this.effectId) == null) {
            return;
        } else {
            int frameIdx;
            switch (this.effectId) {
                case ACTION_2:
                case ACTION_3:
                    // Effects 2 and 3 use 24x25 cells and alternate two cells every three ticks;
                    // the same value nudges y by 0 or 1 pixels.
                    frameIdx = GMIDlet.frameCount % 6 / 3;
                    ImageRenderer.queueImageSized(9, this.effectId + 22, x - 4, y + GMIDlet.frameCount % 6 / 3, 24 * frameIdx, 0, 24, 25, (byte)2, (byte)0, depth);
                    break;
                default:
                    int sourceWidth = 18;
                    int frame = GMIDlet.frameCount % 6 / 3;
                    // Centres an 18-pixel cell over the actor; with width 16 the offset is -1.
                    int offsetX = -(sourceWidth - this.width) / 2;
                    ImageRenderer.queueImageSized(9, this.effectId + 22, x + offsetX, y, frame * sourceWidth, 0, sourceWidth, 18, (byte)2, (byte)0, depth);
            }

        }
    }

    public void setAura(int auraId) {
        this.auraId = auraId;
        this.auraIndex = 0;
    }

    public void drawAura(int x, int y, int depth) {
        // The existence check uses auraId, but the drawn image is auraId + 3.
        if (this.auraId == -1) {
            return;
        }
        if (ImageRenderer.getImage(9, this.auraId) != null) {
            ImageRenderer.queueImageSized(9, this.auraId + 3, x, y, auraFrames[this.auraIndex] * 21, 0, 21, 23, (byte)2, (byte)0, depth);
        }

        // The aura plays once: after nine draws it clears itself and runs the callback. It
        // advances only on ticks when draw runs, so an invisible actor never finishes it.
        ++this.auraIndex;
        if (this.auraIndex >= auraFrames.length) {
            this.auraIndex = 0;
            this.auraId = -1;
            this.fireCallback();
        }

    }

    public int getX() {
        // Both getters report the destination tile; getYBelow converts it back to baseline
        // coordinates.
        return this.destX;
    }

    public int getYBelow() {
        return this.destY + 1;
    }

    public void move(int dx, int dy) {
        // Only the destination moves here; step then walks posX and posY toward it pixel by pixel.
        if (this.canMove(this.destX + dx, this.destY + dy)) {
            this.destX += dx;
            this.destY += dy;
            this.moved = true;
            // A pending hit layer is cleared at the newly claimed tile, then reset, and the map
            // buffer is marked for redraw.
            if (TileMap.hitLayer != -1) {
                TileMap.clearTile(this.destX, this.destY, TileMap.hitLayer);
                TileMap.hitLayer = -1;
                GameMain owner = this.game;
                GameMain.gameView.bufferDirty = true;
            }
        } else {
            this.moved = false;
        }

    }

    public boolean canMove(int x, int y) {
        // Path following bypasses all collision, so waypoints may cross blocked tiles.
        if (this.following) {
            return true;
        }
        GameMain owner = this.game;
        TileMap map = GameMain.gameView;
        // Sprite 56 only needs canStand and ignores NPCs and hit objects.
        if (this.spriteId == 56) {
            return map.canStand(x, y);
        }
        return map.isWalkable(x, y) && this.game.findCollidingNpc(this.index, x, y, this.width, this.height) == -1 && map.findHitObject(x, y, this.width, this.height) == -1;
    }

    // Only a distance of a single step is probed.
    int probe(int x, int y, int dx, int dy) {
        // Returns 1 when the neighbouring tile is free, otherwise Integer.MAX_VALUE, so a blocked
        // side loses every strict comparison in chooseTurn.
        for (int step = 1; step <= 1; ++step) {
            if (this.canMove(x + dx * step, y + dy * step)) {
                return step;
            }
        }

        return Integer.MAX_VALUE;
    }

    boolean canSweep(int dx, int dy, int steps) {
        // Checks from the current destination rather than the blocked tile; Math.min caps the
        // check at one step even for Integer.MAX_VALUE.
        for (int step = 1; step <= Math.min(steps, 1); ++step) {
            if (!this.canMove(this.destX + dx * step, this.destY + dy * step)) {
                return false;
            }
        }

        return true;
    }

    // When the tile ahead is blocked by the map, turns sideways toward the free side.
    byte chooseTurn(byte dir) {
        int dx = dir == 1 ? 1 : (dir == 3 ? -1 : 0);
        int dy = dir == 2 ? 1 : (dir == 0 ? -1 : 0);
        int tx = this.destX + dx * TileMap.tileWidth;
        int ty = this.destY + dy * TileMap.tileHeight;
        int result = 0;
        // Turning only happens when the tile ahead fails canMove for a reason other than an NPC
        // there; NPC blocking leaves the direction unchanged.
        if (!this.canMove(tx, ty) && this.game.findCollidingNpc(this.index, tx, ty, this.width, this.height) == -1) {
            int leftDist;
            int rightDist;
            switch (dir) {
                case ACTION_0:
                case ACTION_2:
                    leftDist = this.probe(tx, ty, -TileMap.tileWidth, 0);
                    rightDist = this.probe(tx, ty, TileMap.tileWidth, 0);
                    // Example facing -y: if the tile left of the blocked one is free (1) and the
                    // right is blocked (MAX_VALUE), and the actor can step left, it returns 3. If
                    // both sides are free, neither test holds and dir is kept.
                    if (leftDist < rightDist && this.canSweep(-TileMap.tileWidth, 0, leftDist) || leftDist > rightDist && leftDist <= 1 && this.canSweep(-TileMap.tileWidth, 0, leftDist) && !this.canSweep(TileMap.tileWidth, 0, rightDist)) {
                        return 3;
                    }

                    if (rightDist < leftDist && this.canSweep(TileMap.tileWidth, 0, rightDist) || leftDist < rightDist && rightDist <= 1 && this.canSweep(TileMap.tileWidth, 0, rightDist) && !this.canSweep(-TileMap.tileWidth, 0, leftDist)) {
                        return 1;
                    }
                    break;
                case ACTION_1_:
                case ACTION_3:
                    leftDist = this.probe(tx, ty, 0, -TileMap.tileWidth);
                    rightDist = this.probe(tx, ty, 0, TileMap.tileWidth);
                    if (leftDist < rightDist && this.canSweep(0, -TileMap.tileWidth, leftDist) || leftDist > rightDist && leftDist <= 1 && this.canSweep(0, -TileMap.tileWidth, leftDist) && !this.canSweep(0, TileMap.tileWidth, rightDist)) {
                        return 0;
                    }

                    if (rightDist < leftDist && this.canSweep(0, TileMap.tileWidth, rightDist) || leftDist < rightDist && rightDist <= 1 && this.canSweep(0, TileMap.tileWidth, rightDist) && !this.canSweep(0, -TileMap.tileWidth, leftDist)) {
                        return 2;
                    }
            }

            return dir;
        } else {
            return dir;
        }
    }

    public void setCallback(ScriptRunner callback, short value) {
        this.callback = callback;
        this.callbackArg = value;
    }

    public void fireCallback() {
        // The callback is cleared after running, so each registration fires at most once.
        if (this.callback != null) {
            this.callback.runPending(this.callbackArg);
            this.callback = null;
        }

    }

    public void setPath(short[] pathData) {
        // Reads x,y pairs; an odd trailing value is dropped by integer division, so length 5 gives
        // two points.
        this.path = new short[pathData.length / 2][2];

        for (int i = 0; i < this.path.length; ++i) {
            this.path[i][0] = pathData[i * 2];
            this.path[i][1] = pathData[1 + i * 2];
        }

        this.pathIndex = 0;
        this.setPendingState(-2);
        this.following = true;
    }

    public void walkTiles(boolean turnBack, int tiles) {
        if (turnBack) {
            // Only facing is reversed, for example 1 to 3; the turn takes effect at the next tile
            // boundary.
            this.facing = (this.currentDir + 2) % 4;
        }

        this.tilesLeft = tiles;
        this.setPendingState(-2);
        this.walkingTiles = true;
    }

    public void queueCallback(int stateId) {
        // paused blocks key input, and the default branch of step holds the last frame and then
        // runs the callback.
        this.paused = true;
        this.setPendingState(stateId);
    }

    public void setDelay(int delayTicks) {
        // A delay of 0 never fires, because step only counts down positive values.
        this.paused = true;
        this.delay = delayTicks;
        this.setPendingState(-1);
    }

    public void setSpeed(int index) {
        // Out-of-range indices are ignored. The new rate takes effect at the next tile boundary
        // through frameDivisor.
        if (index >= speedTable.length) {
            return;
        }

        this.moveRate = speedTable[index];
    }

    public void setStep(int index) {
        if (index >= stepTable.length) {
            return;
        }

        // Used when a walk motion's stepsLeft next refills.
        this.stepDelay = stepTable[index];
    }

    void setSprite(int spriteId) {
        this.spriteId = (short)spriteId;
    }

    public void teleport(int x, int y, int dir) {
        this.visible = true;
        this.posX = x;
        this.posY = y;
        this.currentDir = this.nextDir = this.facing = this.queuedDir = dir;
        // Moving the destination with the actor makes the next step count it as arrived.
        this.resetDest();
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    void setPathFromArray(short[] pathData) {
        // Unlike setPath, this leaves following off, so collision still applies, and leaves the
        // state to updateMode's patrol.
        this.mode = 2;
        this.path = new short[pathData.length / 2][2];

        for (int i = 0; i < this.path.length; ++i) {
            this.path[i][0] = pathData[i * 2];
            this.path[i][1] = pathData[1 + i * 2];
        }

    }

    public void setFacing(int dir) {
        // currentDir and nextDir pick these up only at the next tile boundary.
        this.queuedDir = this.facing = dir;
    }

    public void setPendingState(int stateId) {
        // Applied by step only when the actor is at its destination.
        this.pendingState = (byte)stateId;
    }
}
