/*
 * Drives the player character each frame: updateAllowed lets the Actor base decide whether to run,
 * applies any pending hit reaction in onDamaged, dispatches on the numeric state to one handler
 * per state, then moves the hero and clamps it to a locked camera. Handlers read KeyInput, pick
 * animations from actionAnims and switch state through changeState, usually once sprite flag 4
 * reports that the current animation has finished. Static fields hold ammo, lives, combo progress
 * and free-move drift across frames. Instance fields carry ledge, grab-wall and rope contact data,
 * which is cleared after every dispatch. Weapon or pickup swaps replace classID and rebuild the
 * sprite in state 29, and savedState keeps the first form for restoreStateFromSave.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Hero is the player-controlled character.
 */
public class Hero extends Actor implements ActionIds {
    public static int sharedCounter;
    public static int[][] colorTable = {{130, 120, 200}};

    /** Ammo per weapon slot; slot 3 counts first-aid kits. */
    public static int[] ammo = {999, 0, 0, 0};

    /**
     * Grenade count that reset copies into stats[37]; newGame sets it to 10.
     */
    public short startGrenades;
    public int score;
    /**
     * Static run-animation selector: changeState for state 1 uses actionAnims[1][1] when it is 1,
     * actionAnims[1][2] when it is 3, and actionAnims[1][0] otherwise. Walk input sets it to 0 and
     * upward input sets it to 1.
     */
    public static int moveDir = 0;
    /**
     * Set when a sideways jump starts from idle. While the airborne flag is set, updateGrapple
     * reapplies velX of -1792 or 1792 (7 pixels per frame) every frame, so the jump keeps its
     * speed. stateIdle clears both flags.
     */
    private boolean dashLeft = false;
    private boolean dashRight = false;

    /** Class IDs cycled through by the weapon switch key. */
    public static int[] stageIds = {0, 11, 12, 16};

    /** Effect drawn over the hero until its animation ends. */
    private static Animation currentMap;

    /**
     * Decremented by tryUseItem for each helper spawn; at zero the helper key does nothing.
     */
    public static int lives = 5;

    /** True when the screen shake for the hurt animation is still to be started. */
    private boolean wasInvincible = true;

    private static boolean pendingReset;
    /**
     * Free-move momentum in 1/256-pixel units per frame. stateFreeMove changes it by 256 per held
     * direction per frame and stops it at ±2304. Because it is static, it survives leaving and
     * re-entering state 11.
     */
    private static int driftX;
    public static int driftY;

    /** Frames left to enter the next key of a combo. */
    public int activeTimer;

    /** Keys expected for each step of each combo. */
    public static final int[][] hitMasks = {
            {16384, 16384},
            {16384, 16384, 16384},
            {16384, 16384, 16384},
    };
    /** Animation played for each step of each combo. */
    public static final int[][] hitSequences = {
            {35, 36},
            {-1, -1, -1},
    };
    /**
     * Three, the row count of hitMasks. Bit i of hitFlags refers to row i, and updateActive loops
     * over exactly these rows.
     */
    public static final int maskCount = Hero.hitMasks.length;
    /**
     * Bit set of the combo rows still allowed. stateGrapple sets it (-1 enables every row),
     * updateActive drops rows that did not match, and tryBounce drops a row once its sequence has
     * played out.
     */
    public static int hitFlags;
    /**
     * Position within the combo, used as the column for both hitMasks and hitSequences;
     * stateGrapple resets it to 0 and tryBounce advances it.
     */
    public static byte hitStep;
    /**
     * Row matched by updateActive and waiting for tryBounce; -1 means no match is pending.
     */
    public static int hitIndex;

    /**
     * Last saved state for resume after a weapon swap.
     */
    public int[] savedState = null;
    public boolean hasSavedState = false;
    /**
     * Ledge contact for this frame. updateState clears it after the dispatch, so it must be set
     * again before the next dispatch for tryWallSlide to see it.
     */
    public boolean inEdgeZone;
    public int auxIndex;
    public int edgeTop;
    /**
     * Fixed-point y (pixels << 8) that tryWallSlide and stateEdge pin posY to.
     */
    public int groundY;
    public int edgeMode;
    /**
     * Fixed-point x limits of the ledge; stateEdge keeps the hero's collision box inside them, not
     * just its origin.
     */
    public int leftBound;
    public int rightBound;
    public int edgeRange;
    public int auxState;
    /**
     * Grab-wall contact for this frame, cleared after each dispatch like inEdgeZone.
     */
    public boolean canGrab;
    /**
     * Grab-wall limits in whole pixels: tryGrabFall compares them with posY >> 8 and shifts them
     * left by 8 when snapping.
     */
    public int grabTop;
    public int grabBottom;
    /**
     * Fixed-point x the hero snaps to when grabbing; one extra pixel is added when facing -1.
     */
    public int grabX;
    /**
     * Facing passed to face() when a grab starts.
     */
    public int grabMode;
    /**
     * Rope length in pixels at which climbing down lets go and falls.
     */
    public int climbLimit;
    public boolean canClimb;
    /**
     * Rope length in pixels between the pivot and the hero; stateClimb2 shifts it left by 8 and
     * combines it with swingAngle into an offset.
     */
    public int climbHeight;
    /**
     * Angular speed added to swingAngle each frame, capped at ±swingLimit by updateSwingPhysics.
     */
    public int bobVelocity;
    /**
     * Per-frame change of bobVelocity; its sign flips when the swing crosses the centre angle with
     * canReverse set.
     */
    public int bobStep = 2;
    /**
     * Fixed-point rope pivot; startSwing and stateClimb2 place the hero relative to it.
     */
    public int baseX;
    public int baseY;
    /**
     * Rope angle, clamped to 0..128; startSwing pairs 64 with the position straight below the
     * pivot.
     */
    public int swingAngle;
    /**
     * Rope contact for this frame, cleared after each dispatch.
     */
    public boolean ropeContact;
    public int lastAction;
    /**
     * True while the swing is at rest; updateSwingPhysics does nothing until a push clears it.
     */
    public boolean swingSettled = true;
    /**
     * swingAtRest and swingRightReady gate the left and right pushes in stateClimb2. Each push
     * clears its own flag, and updateSwingPhysics sets both again at a turning point or when the
     * swing settles.
     */
    public boolean swingAtRest;
    public boolean swingRightReady;
    /**
     * Current swing direction; updateSwingPhysics flips it when bobVelocity reaches zero or runs
     * against it.
     */
    public boolean swingFacingLeft;
    /**
     * Lets one centre crossing reverse bobStep. It is set at each turning point and cleared after
     * use, so the step flips at most once per half swing.
     */
    public boolean canReverse;
    /**
     * Cap on the magnitude of bobVelocity.
     */
    public int swingLimit = 15;
    /**
     * Magnitude of bobStep when a swing is started or pushed from rest.
     */
    public int swingPower = 2;

    private static short[][] offsetTable = {{1, -1, 0}, {-1, 0, 0}, {-1, 0, 0}};

    /**
     * Rows are picked by stats[34], which newGame sets to 0. stateFreeze reads columns 0 and 1,
     * stateSlide reads 2 and 3, and stateAttack reads 4.
     */
    private static short[][] specialAnims = new short[][]{{37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47},
        new short[0], {60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70}};

    /**
     * Resets Hero for a new game.
     */
    public void reset() {
        // After the base reset, bits 0 and 24 of moveFlags are set. setState then keeps bit 0 in
        // step with the state, and startSwing clears bit 24.
        super.reset();
        moveFlags |= 0x1000001;
        fallDown();
        // Forcing state 0 starts the idle animation and clears attackQueued.
        changeState(0, -1, true);
        // Dropping the snapshot lets the next weapon swap or pickup record the current form
        // afresh.
        savedState = null;
        // Grenades come from GameCanvas.player's startGrenades, which newGame sets to 10.
        GameCanvas.player.stats[37] = GameCanvas.player.startGrenades;
        initStats(GameCanvas.startLevelIndex);
    }

    public void newGame() {
        // While the game is suspended nothing is cleared, so the old stats stay.
        if (GameCanvas.isSuspended()) {
            return;
        }
        // Every stat is zeroed before initStats, so only the values it or the lines below set
        // survive.
        for (int i = 0; i < stats.length; i++)
            stats[i] = 0;
        initStats(1);
        stats[33] = 1;
        // stats[34] set to 0 selects row 0 of specialAnims.
        stats[34] = 0;
        startGrenades = 10;
        stats[37] = 10;
    }

    /**
     * Sets the state without changing the animation.
     *
     * @return true (always succeeds)
     */
    public boolean setState(int state) {
        // The base sets the state first, because bit 0 of moveFlags below depends on both the new
        // state and ownerActor.
        super.setState(state);
        // Bit 0 stays set only in states 0, 1 and 2 while no actor is being stood on or pushed.
        // For example, state 1 with an ownerActor clears it.
        if (state != 1 && state != 0 && state != 2 || ownerActor != null) {
            moveFlags &= ~1;
        } else {
            moveFlags |= 1;
        }
        lastMode = 1548;
        switch (state) {
            // Entering state 26 places the hero on the rope, so baseX, baseY and climbHeight must
            // already hold the rope's values.
            case 26:
                startSwing();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Changes the state and, if forced, starts its default animation.
     *
     * @param state     target state
     * @param checkMask sprite flag to set (-1 = none)
     * @param force     true = start the state's animation
     * @return true (always succeeds)
     */
    public boolean changeState(int state, int checkMask, boolean force) {
        // setState runs first, so moveFlags and, for state 26, the swing setup are done before any
        // animation starts.
        setState(state);
        // Clearing attackQueued stops the airborne handling in updateGrapple; callers that keep
        // falling set it again after this call.
        attackQueued = false;
        // -1 skips setting a sprite flag; tryLedge2 passes 2 | 8.
        if (checkMask != -1)
            sprite.setFlag(checkMask);
        // Without force only the state changes, and the current animation keeps playing.
        if (force) {
            switch (state) {
                case 0:
                    setAnimation(actionAnims[0][0]);
                    break;
                case 1:
                    if (moveDir == 1)
                        setAnimation(actionAnims[1][1]);
                    else if (moveDir == 3)
                        setAnimation(actionAnims[1][2]);
                    else
                        setAnimation(actionAnims[1][0]);
                    break;
                case 2:
                    setAnimation(actionAnims[2][0]);
                    break;
                case 5:
                    setAnimation(actionAnims[5][0]);
                    break;
                case 6:
                    setAnimation(actionAnims[6][1]);
                    break;
                case 9:
                    // When the current animation is actionAnims[22][0], frame 1 of
                    // actionAnims[9][7] is set instead of starting actionAnims[9][2].
                    if (animID == actionAnims[22][0]) {
                        setAnimFrame(actionAnims[9][7], 1, 1);
                    } else {
                        setAnimation(actionAnims[9][2]);
                    }
                    break;
                case 10:
                    // A landing from actionAnims[6][4] uses the second landing animation; both are
                    // started with argument 8.
                    if (animID == actionAnims[6][4]) {
                        startAnimation(actionAnims[10][1], 8, -1);
                    } else {
                        startAnimation(actionAnims[10][0], 8, -1);
                    }
                    break;
                case 11:
                    setAnimation(actionAnims[11][0]);
                    break;
                case 12:
                    setAnimation(actionAnims[12][0]);
                    break;
                case 13:
                    setAnimation(actionAnims[13][0]);
                    break;
                case 14:
                    setAnimation(actionAnims[14][0]);
                    break;
                case 18:
                    setAnimation(actionAnims[18][0]);
                    break;
                case 22:
                    setAnimation(actionAnims[22][0]);
                    break;
                case 24:
                    // Sprite flags 8 and 2 are set before the ladder animation starts.
                    sprite.setFlag(8 | 2);
                    setAnimation(actionAnims[24][1]);
                    break;
                case 28:
                    setAnimation(actionAnims[28][0]);
                    break;
                case 29:
                    // A new sprite is built from the current classID, so callers must assign
                    // classID before entering state 29. tryItemInput, checkPickups,
                    // restoreStateFromSave and stepScript all do.
                    sprite = new Animation(ActorType.animationData[ActorType.spriteIds[classID]], posX >> 8, posY >> 8);
                    setAnimation(actionAnims[29][0]);
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    /**
     * Returns the key mask for the forward (true) or backward (false) direction.
     */
    public int collisionMask(boolean forward) {
        // The facing flag decides which key counts as forward: with the flag clear, forward is 8
        // and backward is 4; with it set, the two swap. stateFreeMove shows key 4 moving toward
        // negative x and key 8 toward positive x.
        return forward ^ isFlagSet(-2147483647) ? 8 : 4;
    }

    public int altCollisionMask(boolean forward) {
        return forward != isFlagSet(-2147483647) ? 128 : 128;
    }

    /**
     * Attempts to apply damage with a stun delay.
     */
    public boolean tryDamage(int damage) {
        // A stun of 12 frames is set only when the base accepted the damage; draw makes the hero
        // blink while stunTimer is above zero.
        if (super.tryDamage(damage)) {
            stunTimer = 12;
            return true;
        }
        return false;
    }

    /**
     * Dispatches update by state.
     */
    private void updateState() {
        // Combo keys are read before the state handler runs, so tryShoot and tryBounce see this
        // frame's match.
        updateActive();
        // Every state except 13 releases the camera lock; stateLadder sets it again on each frame
        // it runs.
        if (state != 13) {
            GameCanvas.cameraLock = false;
        }
        switch (state) {
            case 0:
                stateIdle();
                checkPickups();
                break;
            case 1:
                stateRun();
                checkPickups();
                break;
            case 2:
                stateJump();
                // stepScript returns at once on frames whose box 2 is empty, so shots come only
                // from frames that define one.
                stepScript(0);
                checkPickups();
                break;
            case 3:
                stateHurt();
                // While combo animations 35 or 36 play, stepScript is skipped, so they spawn no
                // projectiles; other state 3 animations do.
                if (animID != 35 && animID != 36) {
                    stepScript(0);
                }
                checkPickups();
                break;
            case 4:
                stateIdleDash();
                break;
            case 5:
                stateDuck();
                stepScript(0);
                break;
            case 6:
                stateSlide();
                stepScript(0);
                checkPickups();
                break;
            case 9:
                stateAttack();
                stepScript(0);
                checkPickups();
                break;
            case 10:
                stateClimb();
                stepScript(0);
                checkPickups();
                break;
            case 11:
                stateFreeMove();
                break;
            case 12:
                stateRecover();
                stepScript(0);
                checkPickups();
                break;
            case 13:
                stateLadder();
                checkPickups();
                break;
            case 14:
                stateFlying();
                stepScript(0);
                break;
            case 15:
                stateLand();
                stepScript(0);
                break;
            case 16:
                stateGrapple2();
                stepScript(0);
                break;
            case 18:
                stateEdge();
                stepScript(0);
                break;
            case 19:
                stateBoxPush();
                break;
            case 22:
                stateFreeze();
                break;
            case 23:
                stateSpring();
                stepScript(0);
                break;
            case 24:
                stateSwim();
                stepScript(0);
                break;
            case 25:
                stateWallHang();
                stepScript(0);
                break;
            case 26:
                stateClimb2();
                stepScript(0);
                break;
            case 28:
                stateBreak();
                stepScript(0);
                break;
            case 29:
                stateFall();
                break;
            default:
                break;
        }
        // Contact flags are cleared after the handler, so each holds for one dispatch only;
        // whatever sets them must run again before the next frame's dispatch.
        inEdgeZone = false;
        ropeContact = false;
        canGrab = false;
    }

    /**
     * State 4 holds the death animation set by onDamaged; nothing happens until that animation
     * ends.
     */
    private void stateIdleDash() {
        if (animID == actionAnims[4][0]) {
            if (sprite.hasFlag(4)) {
                // With stat 16402 equal to 1, the hero returns to the form in savedState instead
                // of ending the game. Otherwise scene 23 is entered after setGameOver, and key
                // state is reset so held keys do not carry over.
                if (getStat(16402) == 1) {
                    restoreStateFromSave();
                } else {
                    GameCanvas.setGameOver(true);
                    GameCanvas.changeScene(23);
                    KeyInput.reset();
                }
            }
        }
    }

    /**
     * Checks for walk input.
     *
     * @return true if walking was started
     */
    private boolean tryJump() {
        // Forward input starts running (state 1), and that is the only case that returns true.
        // Holding key 1 only swaps to actionAnims[0][2] and sets moveDir to 1; releasing it
        // restores the idle animation.
        if (KeyInput.isHeld(collisionMask(true)) || KeyInput.isPressed(collisionMask(true))) {
            moveDir = 0;
            changeState(1, -1, true);
            return true;
        } else if (KeyInput.isHeld(1)) {
            if (animID != actionAnims[0][2]) {
                moveDir = 1;
                setAnimation(actionAnims[0][2]);
            }
        } else if (animID == actionAnims[0][2]) {
            setAnimation(actionAnims[0][0]);
        }
        return false;
    }

    private boolean tryDropGrab() {
        // A repeated forward key during the idle turn animation enters state 2.
        if (KeyInput.isRepeated(collisionMask(true))) {
            changeState(2, -1, true);
            return true;
        } else {
            return false;
        }
    }

    private boolean tryCrouch() {
        // Backward input turns the hero. Returning true stops stateIdle from also checking roll,
        // walk and jump this frame.
        if (KeyInput.isHeld(collisionMask(false)) || KeyInput.isPressed(collisionMask(false))) {
            turnAround();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks for jump input (directional).
     *
     * @return true if a jump was started
     */
    private boolean tryAttackInput() {
        // From idle, key 1 jumps straight up with no horizontal speed. Keys 64 and 32 first turn
        // the hero toward positive or negative x, then jump at ±1792 (7 pixels per frame) and
        // record the side in dashRight or dashLeft.
        if (state == 0) {
            if (KeyInput.isPressed(1) || KeyInput.isHeld(1)) {
                moveDir = 1;
                changeState(6, -1, true);
                velX = 0;
                return true;
            } else if (KeyInput.isPressed(64) || KeyInput.isHeld(64)) {
                if (getFacing() == -1) {
                    turnAround();
                }
                changeState(6, -1, true);
                velX = 1792;
                dashRight = true;
                return true;
            } else if (KeyInput.isPressed(32) || KeyInput.isHeld(32)) {
                if (getFacing() == 1) {
                    turnAround();
                }
                changeState(6, -1, true);
                velX = -1792;
                dashLeft = true;
                return true;
            }
        } else if (state == 1) {
            // Running allows only the straight jump, and velX is zeroed; updateFacing later adds
            // forward speed while the forward key is held.
            if (KeyInput.isPressed(1) || KeyInput.isHeld(1)) {
                moveDir = 1;
                changeState(6, -1, true);
                velX = 0;
                return true;
            }
        } else if (state == 2) {
            // In state 2 the jump keeps the current animation, because force is false.
            if (KeyInput.isPressed(altCollisionMask(true)) || KeyInput.isHeld(altCollisionMask(true))) {
                changeState(6, -1, false);
                return true;
            } else if (KeyInput.isPressed(altCollisionMask(false)) || KeyInput.isHeld(altCollisionMask(false))) {
                turnAround();
                changeState(6, -1, false);
            }
        }
        return false;
    }

    private boolean tryRoll() {
        // Key 2 enters state 9 and resets moveDir.
        if (KeyInput.isPressed(2) || KeyInput.isHeld(2)) {
            moveDir = 0;
            changeState(9, -1, true);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Weapon switch and first-aid kit keys.
     *
     * @return true if an item action was triggered
     */
    private boolean tryItemInput() {
        // Stat 16402 equal to 1 blocks both the weapon switch and first-aid use.
        if (GameCanvas.player.getStat(16402) == 1) {
            return false;
        } else if (KeyInput.isPressed(256)) {
            // weaponIndex cycles 0, 1, 2, so this key picks among the first three stageIds;
            // stageIds[3] is never reached from here.
            GameCanvas.weaponIndex++;
            GameCanvas.weaponIndex %= 3;
            // If the hero is already in that class, the index still advances but no swap happens.
            if (classID == stageIds[GameCanvas.weaponIndex]) {
                return false;
            }

            // Only the first swap records a snapshot; later swaps keep it, so restoreStateFromSave
            // returns to the form held before any swap.
            if (savedState == null) {
                savedState = new int[4];
                savedState[0] = classSlot;
                savedState[1] = animID;
                savedState[2] = classID;
                savedState[3] = stats[1];
            }
            animID = 4;
            classID = stageIds[GameCanvas.weaponIndex];
            changeState(29, -1, true);
            return true;
        } else if (KeyInput.isPressed(512)) {
            // A kit is used only when one is left and stats[1] differs from stats[2]; stats[1] is
            // then set to stats[2] and one kit is spent.
            if (ammo[3] == 0) {
                return false;
            }
            if (stats[1] == stats[2]) {
                return false;
            }
            stats[1] = stats[2];
            ammo[3]--;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Starts falling when there is no ground, or drops through a platform tile.
     *
     * @return true if falling was started
     */
    private boolean tryHurtOrDie() {
        // Without ground, the hero enters state 6 with the falling animation and attackQueued set,
        // so updateGrapple handles the airborne frames. setState is used here because changeState
        // would clear attackQueued.
        if (!onGround) {
            attackQueued = true;
            setState(6);
            setAnimation(actionAnims[6][10]);
            return true;
        } else {
            // Tile coordinates use 16-pixel tiles, and y is taken one pixel below the feet: posY
            // of 100 << 8 gives pixel 101, which is tile row 6.
            int tileX = (posX >> 8) / 16;
            int tileY = ((posY >> 8) + 1) / 16;
            // Dropping through needs state 9, a tile of type 17 under the feet and a fresh press
            // of key 2. posY then moves down by 4096, one 16-pixel tile.
            if (state == 9
                    && GameCanvas.world.tileMap.tileType(tileX, tileY) == 17
                    && KeyInput.isPressed(2)) {
                edgeFlag = false;
                posY += 4096;
                attackQueued = true;
                setState(6);
                setAnimation(actionAnims[6][10]);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Draws the effect attached to the hero.
     */
    private void drawHeld(Graphics graphics) {
        // The effect is moved to the hero, drawn and advanced one step; once its flag 4 is set it
        // is reset and cleared. Because draw calls this only on frames where the hero is shown,
        // the effect also pauses during stun blinking.
        if (Hero.currentMap != null) {
            Hero.currentMap.setPosition(posX >> 8, posY >> 8);
            Hero.currentMap.paint(graphics, null);
            Hero.currentMap.update();
            if (Hero.currentMap.hasFlag(4)) {
                Hero.currentMap.reset();
                Hero.currentMap = null;
            }
        }
    }

    /**
     * Spawns a helper actor on ability input.
     *
     * @return true if spawned
     */
    private boolean tryUseItem() {
        // Each helper costs one life and puts the hero in state 13 until that animation ends.
        if (KeyInput.isPressed(16) && lives > 0) {
            lives--;
            changeState(13, -1, true);
            // The helper's class comes from stat 16403, and it appears at fixed offsets: 30720 and
            // 27136 are 120 and 106 pixels from the top-left of Camera.screenBox.
            Actor spawned = Actor.spawnFrom(GameCanvas.player.getStat(16403),
                    (Camera.screenBox[0] << 8) + 30720,
                    (Camera.screenBox[1] << 8) + 27136, false);
            // The helper's animation follows the hero's class: 0 for class 0, 1 for class 11 and 2
            // for any other class.
            if (classID == 0) {
                spawned.setAnimation(0);
            } else if (classID == 11) {
                spawned.setAnimation(1);
            } else {
                spawned.setAnimation(2);
            }
            return true;
        }

        return false;
    }

    /**
     * State: idle.
     */
    private void stateIdle() {
        final int ANIM_IDLE = actionAnims[0][0];
        final int ANIM_TURN = actionAnims[0][1];
        final int ANIM_SLEEP = 37;
        dashRight = false;
        dashLeft = false;
        // A finished animation restarts as idle, and any animation other than idle, 37 or the turn
        // animation is replaced by idle.
        if (sprite.hasFlag(4)) {
            setAnimation(ANIM_IDLE);
        }
        if (animID != ANIM_IDLE && animID != ANIM_SLEEP && animID != ANIM_TURN) {
            setAnimation(ANIM_IDLE);
        }
        // The order sets priority: falling, then weapon and kit keys, shooting, helper spawn,
        // ladder up, then ladder down. The first check that acts ends the frame.
        if (tryHurtOrDie()) {
            return;
        }
        if (tryItemInput()) {
            return;
        }
        if (tryShoot()) {
            return;
        }
        if (tryUseItem()) {
            return;
        }
        if (tryLedge()) {
            return;
        }
        if (tryLedge2()) {
            return;
        }
        // The turn animation, once finished, either hands over to state 2 on a repeated forward
        // key or goes back to idle.
        if (animID != ANIM_IDLE && animID != ANIM_SLEEP) {
            if (animID == ANIM_TURN) {
                if (sprite.hasFlag(4) && !tryDropGrab()) {
                    setAnimation(ANIM_IDLE);
                }
            }
        } else {
            if (animID == ANIM_IDLE) {
                moveDir = 0;
            }
            // timer grows by getTeamType on each idle frame; stateJump also counts it up.
            timer += getTeamType();
            // When neither a turn nor a roll started, the walk and jump checks both run in order.
            // If tryJump already switched to state 1, tryAttackInput uses its running branch.
            if (!tryCrouch() && !tryRoll()) {
                tryJump();
                tryAttackInput();
            }
        }
    }

    /**
     * State: running.
     */
    private void stateRun() {
        final int ANIM_RUN = actionAnims[1][0];
        final int ANIM_TURN = actionAnims[1][1];
        final int ANIM_SLEEP = 111;
        // The priority order is the same as in idle, minus item keys and ladders, with roll and
        // jump checked before the animation checks.
        if (tryHurtOrDie()) {
            return;
        }
        if (tryShoot()) {
            return;
        }
        if (tryUseItem()) {
            return;
        }
        if (tryRoll()) {
            return;
        }
        if (tryAttackInput()) {
            return;
        }
        // While animation 111 plays, the hero stays in it only while key 256 or 512 is held;
        // otherwise it returns to idle.
        if (animID == ANIM_SLEEP) {
            int mask = 0;
            if (KeyInput.isHeld(256)) {
                mask = 1;
            }
            if (KeyInput.isHeld(512)) {
                mask = 1;
            }
            if (mask == 0) {
                changeState(0, -1, true);
                return;
            }
        }
        // The turn animation likewise ends as soon as neither key 32 nor key 64 is held.
        if (animID == ANIM_TURN) {
            int mask = 0;
            if (KeyInput.isHeld(32)) {
                mask = 1;
            }
            if (KeyInput.isHeld(64)) {
                mask = 1;
            }
            if (mask == 0) {
                changeState(0, -1, true);
                return;
            }
        }
        // Releasing the forward key stops the run.
        if (animID == ANIM_RUN) {
            if (!KeyInput.isHeld(collisionMask(true))) {
                changeState(0, -1, true);
                return;
            }
            tryAttackInput();
        }
    }

    /**
     * State 2.
     */
    private void stateJump() {
        // timer, raised by getTeamType each frame, switches actionAnims[2][0] to actionAnims[2][1]
        // once it reaches 10, and is then reset to 0.
        timer += getTeamType();
        final int ANIM_SLEEP = actionAnims[2][0];
        final int ANIM_TURN = actionAnims[2][1];
        final int ANIM_STOP = actionAnims[2][2];
        if (tryHurtOrDie()) {
            return;
        } else if (tryShoot()) {
            return;
        } else if (tryRoll()) {
            return;
        }
        if (animID == ANIM_SLEEP) {
            // Key 16384 on either of the first two animations switches to actionAnims[2][2], which
            // pushes other actors each frame until it ends.
            if (KeyInput.isPressed(16384)) {
                setAnimation(ANIM_STOP);
                return;
            }
            if (tryAttackInput()) {
                return;
            }
            if (timer >= 10) {
                timer = 0;
                setAnimation(ANIM_TURN);
            }
        } else if (animID == ANIM_TURN || animID == ANIM_STOP) {
            if (animID == ANIM_TURN) {
                if (KeyInput.isPressed(16384)) {
                    setAnimation(ANIM_STOP);
                    return;
                }
                if (tryAttackInput()) {
                    return;
                }
            }
            // When actionAnims[2][1] or actionAnims[2][2] finishes, the hero goes back to idle.
            if (sprite.hasFlag(4)) {
                changeState(0, -1, true);
            }
            if (animID == ANIM_STOP) {
                pushOthers();
            }
        }
    }

    private boolean tryPickUp() {
        // Key state is reset after starting actionAnims[9][1], so the same press is not read again
        // by later checks this frame.
        if (KeyInput.isPressed(1)) {
            setAnimation(actionAnims[9][1]);
            KeyInput.reset();
            return true;
        } else {
            return false;
        }
    }

    /**
     * State 9.
     */
    private void stateAttack() {
        final int ANIM_TURN = actionAnims[9][0];
        final int ANIM_SITUP = actionAnims[9][1];
        final int ANIM_STAND = actionAnims[9][2];
        final int ANIM_RUN = actionAnims[9][3];
        final int ANIM_SIT = actionAnims[9][4];
        final int ANIM_WALK = actionAnims[9][5];
        final int ANIM_STEP = actionAnims[9][6];
        // The special animation comes from column 4 of the specialAnims row for the current
        // stats[34].
        final int ANIM_SPECIAL = specialAnims[stats[34]][4];
        final int ANIM_AFTER = actionAnims[9][8];
        // Falling, item keys and ladder-down take priority; a helper spawn is tried without ending
        // the frame.
        if (tryHurtOrDie()) {
            return;
        } else if (tryItemInput()) {
            return;
        } else if (tryLedge2()) {
            return;
        }
        tryUseItem();
        // Key 16384 switches to actionAnims[9][5] from any other state 9 animation. That animation
        // pushes others and returns to actionAnims[9][0] when it ends.
        if ((KeyInput.isPressed(16384) || KeyInput.isHeld(16384)) && animID != ANIM_WALK) {
            setAnimation(ANIM_WALK);
        }
        if (animID == ANIM_STAND) {
            if (sprite.hasFlag(4)) {
                setAnimation(ANIM_TURN);
                return;
            }
        } else if (animID == ANIM_SITUP) {
            // When actionAnims[9][1] ends, stateGrabFinish chooses between standing, staying
            // crouched under a ceiling and state 22.
            if (sprite.hasFlag(4)) {
                stateGrabFinish();
                return;
            }
        } else if (animID == ANIM_TURN) {
            if (animID == ANIM_TURN) {
                sprite.clearFlag(1);
            }
            // In the base pose, key 1 starts getting up. Otherwise, backward turns, a fresh
            // forward press plays the single step, and a held forward key crawls until it is
            // released.
            if (!tryPickUp()) {
                if (KeyInput.isPressed(collisionMask(false))) {
                    turnAround();
                } else {
                    if (KeyInput.isPressed(collisionMask(true))) {
                        sprite.clearFlag(1);
                        setAnimation(ANIM_STEP);
                        return;
                    }
                    if (KeyInput.isHeld(collisionMask(true))) {
                        sprite.clearFlag(1);
                        setAnimation(ANIM_RUN);
                    }
                }
            }
        } else if (animID == ANIM_RUN) {
            if (!KeyInput.isHeld(collisionMask(true))) {
                setAnimation(ANIM_TURN);
            }
        } else if (animID == ANIM_SIT) {
            if (sprite.hasFlag(4)) {
                setAnimation(ANIM_TURN);
            }
        } else if (animID == ANIM_WALK) {
            if (sprite.hasFlag(4)) {
                setAnimation(ANIM_TURN);
            }
            pushOthers();
        } else if (animID == ANIM_STEP) {
            if (sprite.hasFlag(4)) {
                setAnimation(ANIM_TURN);
            }
        } else if (animID == ANIM_SPECIAL) {
            if (sprite.hasFlag(4)) {
                setAnimation(ANIM_TURN);
            }
            stepScript(0);
        } else if (animID == ANIM_AFTER) {
            if (sprite.hasFlag(4)) {
                setAnimation(ANIM_TURN);
            }
            stateNone();
        }
        if (!KeyInput.isHeld(2)) {
        }
    }

    private boolean tryShoot() {
        // stats[36] is set to 60 on every call and serves as the horizontal reach in pixels.
        stats[36] = 60;
        if (state == 0 || state == 1) {
            // Only idle or running can shoot. The nearest target counts only when it is faced,
            // within 60 pixels horizontally and 16 vertically, outside category 26, and not of
            // class 12, 21 or 18.
            Actor nearest = findTarget(-1, 1, 240, 0, 0);
            if (nearest != null
                    && !slotFlagSet(nearest.classSlot, -2147483520)
                    && isFacingTarget(nearest)
                    && Math.abs(posX - nearest.posX) < stats[36] << 8
                    && Math.abs(posY - nearest.posY) < 16 << 8
                    && (KeyInput.isPressed(16384) || KeyInput.isHeld(16384))
                    && ActorType.categories[nearest.classID] != 26
                    && nearest.classID != 12
                    && nearest.classID != 21
                    && nearest.classID != 18) {
                // A target in reach starts the combo with only row 0 allowed and reads the key at
                // once. A fresh press plays hitSequences[0][0], animation 35; a key that is only
                // held gives no match, and the animation is left unchanged.
                setState(3);
                stateGrapple(1);
                updateActive();
                tryBounce();
                return true;
            }
            // With no target in reach, the key still enters state 3 with animation 37.
            if (KeyInput.isPressed(16384) || KeyInput.isHeld(16384)) {
                setState(3);
                setAnimation(37);
                return true;
            }
        }
        return false;
    }

    /**
     * State 29: weapon swap animation.
     */
    private void stateFall() {
        // Whatever animation plays, state 29 returns to idle once it ends.
        boolean endAnim = sprite.hasFlag(4);
        if (animID != actionAnims[29][0]) {
            if (endAnim) {
                changeState(0, -1, true);
            }
        } else if (endAnim) {
            changeState(0, -1, true);
        }
    }

    /**
     * State 3.
     */
    private void stateHurt() {
        // Nothing advances while the game is suspended.
        if (GameCanvas.isSuspended()) {
            return;
        }
        if (tryHurtOrDie()) {
            return;
        }
        // Animations other than 35 and 36, such as 37 from tryShoot, just return to idle when they
        // end.
        if (animID != 35 && animID != 36) {
            if (sprite.hasFlag(4)) {
                changeState(0, -1, true);
            }
            return;
        }
        // wasInvincible works as a one-shot flag: the shake starts on the first combo frame, and
        // it is stopped and re-armed when the animation ends.
        if (wasInvincible) {
            Renderer.setShake(2, 1600);
            wasInvincible = false;
        }
        if (sprite.hasFlag(4)) {
            changeState(0, -1, true);
            Renderer.setShake(0, 0);
            wasInvincible = true;
            // Clearing flags 1073807360 here makes tryBounce refuse later combo steps until they
            // are set again.
            clearFlags(1073807360);
        }
        pushOthers();
    }

    /**
     * State 13.
     */
    private void stateLadder() {
        if (tryHurtOrDie()) {
            return;
        }
        // State 13, entered by tryUseItem, keeps the camera locked until its animation ends;
        // updateState unlocks it in every other state.
        GameCanvas.cameraLock = true;
        if (sprite.hasFlag(4)) {
            changeState(0, -1, true);
        }
        pushOthers();
    }

    /**
     * State 5.
     */
    private void stateDuck() {
        // State 5 is the ground hit reaction from onDamaged and returns to idle when it ends.
        if (sprite.hasFlag(4)) {
            changeState(0, -1, true);
        }
    }

    public void onDamaged() {
        // Runs each frame before the state update and acts only when one of the 1074790400 flags
        // is set. It clears those flags and ready afterwards, so each hit is handled once.
        if (!isFlagSet(1074790400)) {
            return;
        }
        // No health left enters state 4, whose end leads to a restore or game over in
        // stateIdleDash. Hits in state 6 or 9 only change the animation; any other state enters
        // state 5, keeping the current animation when ready is set.
        if (stats[1] <= 0) {
            setState(4);
            setAnimation(actionAnims[4][0]);
        } else if (state == 6) {
            setAnimation(actionAnims[6][9]);
        } else if (state == 9) {
            setAnimation(actionAnims[9][4]);
        } else {
            setState(5);
            if (!ready) {
                setAnimation(actionAnims[5][0]);
            }
        }
        clearFlags(1074790400);
        ready = false;
    }

    private void updateSwing() {
        // While falling, accelY is raised by 256 per frame unless it is exactly 256, where it
        // stays.
        if (velY > 0) {
            accelY = (accelY == 256) ? 256 : (accelY + 256);
        }
        // While rising within the first 4 * ActionPlayer.getStep() counts of timer, animations
        // actionAnims[6][1] and [6][3] add half of accelY to velY. With accelY at 256, each frame
        // removes 128 of upward speed.
        if (velY <= 0) {
            if (timer < 4 * ActionPlayer.getStep()) {
                if (animID == actionAnims[6][1]) {
                    velY += (accelY >> 1);
                } else if (animID == actionAnims[6][3]) {
                    velY += (accelY >> 1);
                }
            }
        }
    }

    private void updateFacing() {
        // Pressing backward turns the hero except during actionAnims[3][3]. Forward input sets
        // velX to 2048 in the facing direction, 8 pixels per frame.
        final int ANIM_ALERT = actionAnims[3][3];
        if (KeyInput.isPressed(collisionMask(false)) && animID != ANIM_ALERT) {
            turnAround();
        }
        if (KeyInput.isPressed(collisionMask(true)) || KeyInput.isHeld(collisionMask(true))) {
            velX = getFacing() * 2048;
        }
    }

    /**
     * State 6.
     */
    private void stateSlide() {
        final int ANIM_FORWARD = actionAnims[6][1];
        final int ANIM_BACKWARD = actionAnims[6][2];
        final int ANIM_CROUCH = actionAnims[3][3];
        final int ANIM_IDLE = actionAnims[6][3];
        final int ANIM_STAND = actionAnims[6][6];
        final int ANIM_ASCEND = actionAnims[6][4];
        final int ANIM_DUCK = actionAnims[6][5];
        final int ANIM_HURT = actionAnims[6][9];
        final int ANIM_GRAB = specialAnims[stats[34]][2];
        final int ANIM_THREAT = specialAnims[stats[34]][3];
        final int ANIM_LAND = actionAnims[6][11];
        final int ANIM_ATTACK2 = actionAnims[6][7];
        final int ANIM_ATTACK3 = actionAnims[6][8];
        // Airborne transitions in updateGrapple come first; when one happens, the rest of this
        // handler is skipped.
        if (updateGrapple()) {
            return;
        }
        // Each fresh press of key 4 or key 8 shifts the hero 8 pixels sideways at once.
        if (KeyInput.isPressed(4)) {
            posX -= 2048;
        }
        if (KeyInput.isPressed(8)) {
            posX += 2048;
        }
        if (animID == ANIM_FORWARD) {
            if (animID != actionAnims[6][0]) {
                attackQueued = true;
            }
            // The rising animation switches to actionAnims[6][2] once velY is no longer negative,
            // that is, at the top of the jump.
            if (velY >= 0) {
                clearFlags(1077936128);
                sprite.setFlag(8);
                setAnimation(ANIM_BACKWARD);
            }
        } else if (animID == ANIM_HURT) {
            // When the airborne hit animation from onDamaged ends, tryHurtOrDie restarts the
            // falling animation if the hero is still in the air.
            if (sprite.hasFlag(4)) {
                tryHurtOrDie();
            }
        }
    }

    private boolean tryGrapple() {
        // Touching ground during the airborne phase enters state 10, the landing, and clears
        // attackQueued.
        if (onGround) {
            pendingReset = false;
            attackQueued = false;
            changeState(10, -1, true);
            return true;
        }
        return false;
    }

    /**
     * Airborne update shared by the jump states.
     */
    private boolean updateGrapple() {
        // attackQueued marks the airborne phase: it is set when a fall or drop starts and cleared
        // by changeState, so nothing here runs after a state change.
        if (attackQueued) {
            if (dashLeft) {
                velX = -1792;
            }
            if (dashRight) {
                velX = 1792;
            }
            if (tryGrapple()) {
                return true;
            }
            // Fall speed is capped at 4096 (16 pixels per frame), and accelY is zeroed at the cap.
            if (velY >= 4096) {
                velY = 4096;
                accelY = 0;
            }
            // Contact checks run in a fixed order: slope, ledge, grab wall, rope. The first that
            // takes over ends the airborne update.
            if (tryTurn()) {
                return true;
            }
            if (tryWallSlide()) {
                return true;
            }
            if (tryGrabFall()) {
                return true;
            }
            if (tryHoldDrop()) {
                return true;
            }
            updateFacing();
            updateSwing();
            // Hitting a ceiling while rising removes the upward speed.
            if (velY <= 0 && hitCeiling) {
                velY = 0;
                return true;
            }
        }
        return false;
    }

    /**
     * State 10.
     */
    private void stateClimb() {
        // The landing state can still start a fall; otherwise it returns to idle when the landing
        // animation ends.
        if (tryHurtOrDie()) {
            return;
        }
        if (sprite.hasFlag(4)) {
            changeState(0, -1, true);
        }
    }

    /**
     * State 11: free movement with momentum.
     */
    private void stateFreeMove() {
        if (GameCanvas.isSuspended()) {
            return;
        }
        final int ANIM_START = actionAnims[11][0];
        final int ANIM_MOVE = actionAnims[11][1];
        // The start animation plays once, then actionAnims[11][1] takes input.
        if (animID == ANIM_START) {
            if (sprite.hasFlag(4)) {
                setAnimation(ANIM_MOVE);
            }
        } else if (animID == ANIM_MOVE) {
            if (KeyInput.isPressed(collisionMask(false))) {
                turnAround();
            }
            boolean left = KeyInput.isHeld(4);
            boolean right = KeyInput.isHeld(8);
            boolean up = KeyInput.isHeld(1);
            boolean down = KeyInput.isHeld(2);
            int moveX = 0;
            int moveY = 0;
            // Each held direction sets a base speed of ±512 and grows the drift by 256 per frame,
            // up to ±2304. Holding key 8 for three frames from rest gives driftX 768 and velX
            // 1280.
            if (left) {
                moveX = -512;
                if (driftX > -2304) {
                    driftX -= 256;
                }
            }
            if (right) {
                moveX = 512;
                if (driftX < 2304) {
                    driftX += 256;
                }
            }
            if (up) {
                moveY = -512;
                if (driftY > -2304) {
                    driftY -= 256;
                }
            }
            if (down) {
                moveY = 512;
                if (driftY < 2304) {
                    driftY += 256;
                }
            }
            velX = moveX + driftX;
            velY = moveY + driftY;
            // Vertical speed is capped at ±2048; horizontal speed is bounded only by 512 plus the
            // drift limit, which is 2816.
            if (velY >= 2048) {
                velY = 2048;
            } else if (velY <= -2048) {
                velY = -2048;
            }
            if (velX == 2048 * getFacing()) {
                velX = 2048 * getFacing();
            }
            // Horizontal speed is kept only while the forward key is held, so moving the other way
            // needs a turn first. Vertical speed needs key 1 or key 2. Drift itself is not
            // cleared.
            if (!KeyInput.isHeld(collisionMask(true)) && !KeyInput.isPressed(collisionMask(true))) {
                velX = 0;
            }
            if (!KeyInput.isHeld(1) && !KeyInput.isPressed(1) && !KeyInput.isHeld(2) && !KeyInput.isPressed(2)) {
                velY = 0;
            }
            if (KeyInput.isPressed(16)) {
            }
        }
    }

    /**
     * State 12.
     */
    private void stateRecover() {
        // State 12 returns to idle when its animation ends.
        if (sprite.hasFlag(4)) {
            changeState(0, -1, true);
        }
    }

    /**
     * State 19: pushing or pulling the linked box.
     */
    private void stateBoxPush() {
        // In the first push animation, releasing both horizontal keys returns to idle unless some
        // key is pressed. Holding toward the box plays actionAnims[19][2]; holding away from it
        // returns to idle.
        if (animID == actionAnims[19][0]) {
            if (!KeyInput.isHeld(4) && !KeyInput.isHeld(8)) {
                if (!KeyInput.hasPressed()) {
                    changeState(0, -1, true);
                }
            } else {
                boolean left = KeyInput.isHeld(4);
                if (left && posX > ownerActor.posX || !left && posX < ownerActor.posX) {
                    setAnimation(actionAnims[19][2]);
                } else {
                    changeState(0, -1, true);
                }
                // followBox moves the box with the hero and may unlink it when a wall is ahead.
                followBox();
            }
        } else if (animID == actionAnims[19][2]) {
            followBox();
            // The push ends when the box stops or the key in the facing direction is released. The
            // hero is then pushed out of any overlap with resolveRect and stopped.
            if (ownerActor != null && (velX == 0 || animID == actionAnims[19][2]
                    && (getFacing() == -1 && !KeyInput.isHeld(4) || getFacing() == 1 && !KeyInput.isHeld(8)))) {
                changeState(0, -1, true);
                readRect(1, Actor.tmpRectA);
                resolveRect(null, Actor.tmpRectA);
                velX = 0;
            }
        }
    }

    /**
     * Starts listening for a combo.
     *
     * @param mask combo bits to allow, -1 for all
     */
    public void stateGrapple(int mask) {
        // With input locked, no combo is armed, and any earlier combo stays as it was.
        if (GameCanvas.isInputLocked()) {
            return;
        }
        // The window lasts 12 calls of updateActive, one per frame.
        activeTimer = 12;
        hitIndex = -1;
        hitFlags = 0;
        if (mask == -1) {
            hitFlags = -1;
        } else {
            hitFlags |= mask;
        }
        hitStep = 0;
    }

    /**
     * Reads the next combo key.
     */
    public void updateActive() {
        // Counts the window down and stores the first live row whose key for hitStep was just
        // pressed. Other rows are dropped unless they matched the same key and still have steps
        // left. Example: with all rows live and key 16384 pressed at step 0, row 0 is stored,
        // while rows 1 and 2, three steps long, stay live. Setting activeTimer to -1 stops
        // listening until tryBounce or stateGrapple arms it again.
        if (activeTimer <= 0) {
            return;
        }
        activeTimer--;
        for (int i = 0; i < maskCount; i++) {
            if ((hitFlags & 1 << i) != 0 && KeyInput.isPressed(hitMasks[i][hitStep])) {
                hitIndex = i;
                System.out.println("index = " + i);
                for (int j = 0; j < maskCount; j++) {
                    if (i != j && (hitFlags & 1 << j) != 0
                            && (!KeyInput.isPressed(hitMasks[j][hitStep]) || hitStep >= hitMasks[j].length - 1)) {
                        hitFlags &= ~(1 << j);
                    }
                }
                activeTimer = -1;
                return;
            }
        }
    }

    /**
     * Plays the next combo step if a key was matched.
     */
    public boolean tryBounce() {
        // Nothing happens without a pending match. Steps after the first also need the 1073807360
        // flags set.
        if (hitIndex < 0) {
            return false;
        }
        if (!isFlagSet(1073807360) && hitStep != 0) {
            return false;
        }
        // Example: row 0 plays 35 at step 0 and 36 at step 1. hitStep then becomes 2, equal to the
        // row length, and bit 0 is cleared from hitFlags.
        setAnimation(hitSequences[hitIndex][hitStep]);
        // Each played step reopens a 12-frame window for the next key.
        activeTimer = 12;
        hitStep++;
        if (hitStep >= hitSequences[hitIndex].length) {
            hitFlags &= ~(1 << hitIndex);
        }
        hitIndex = -1;
        return true;
    }

    /**
     * Checks pickup collision with nearby items.
     */
    public void checkPickups() {
        readRect(2, Actor.tmpRectA);
        if (Actor.tmpRectA[0] != Actor.tmpRectA[2] && Actor.tmpRectA[1] == Actor.tmpRectA[3]) {
        }
        // Walks the active-actor list from firstActiveActor through actorNext until -1.
        for (int index = GameCanvas.firstActiveActor; index != -1; index = GameCanvas.actorNext[index]) {
            Actor other = GameCanvas.actors[index];
            if (other.classSlot == 58 || other.params[2] == 60) {
            }
            // A category 34 actor whose box 1 overlaps the hero's box 1, and whose params[2] is
            // not -1, is collected and set to state 2.
            if (ActorType.categories[other.classID] == 34) {
                other.readRect(1, Actor.tmpRectA);
                readRect(1, Actor.tmpRectB);
                if (Geometry.intersects(Actor.tmpRectA, Actor.tmpRectB)
                        && other.params[2] != -1) {
                    other.setState(2);
                    // The item's animID picks the reward: 1 adds 50 to ammo slot 1 and selects
                    // weapon 1, 4 adds 30 to slot 2 and selects weapon 2, and 16 adds one kit.
                    // Each reward also shows a floating text.
                    if (other.animID == 1) {
                        ammo[1] += 50;
                        other.clearFlags(-2147483640);
                        GameCanvas.weaponIndex = 1;
                        addFloatText(0, "\u83b7\u5f97\u51b2\u950b\u67aa\uff0c\u5b50\u5f39+50", (byte) 1);
                    } else if (other.animID == 4) {
                        ammo[2] += 30;
                        other.clearFlags(-2147483640);
                        GameCanvas.weaponIndex = 2;
                        addFloatText(0, "\u83b7\u5f97\u6563\u5f39\u67aa\uff0c\u5b50\u5f39+30", (byte) 1);
                    } else if (other.animID == 16) {
                        ammo[3]++;
                        other.clearFlags(-2147483640);
                        addFloatText(0, "\u83b7\u5f97\u6025\u6551\u7bb1", (byte) 1);
                    }
                    int type = other.params[2];
                    if (ActorType.slotData[0 + ActorType.slotOffsets[type]] == GameCanvas.player.classID) {
                    }
                    // Every collected item then also transforms the hero. The first form is
                    // snapshotted if none is saved, classSlot becomes params[2], and animation and
                    // class are copied from the actor linked to that slot.
                    if (savedState == null) {
                        savedState = new int[4];
                        savedState[0] = classSlot;
                        savedState[1] = animID;
                        savedState[2] = classID;
                        savedState[3] = stats[1];
                    }
                    classSlot = other.params[2];
                    // Stat 16402 equal to 1 also refills health.
                    if (GameCanvas.player.getStat(16402) == 1) {
                        stats[1] = stats[2];
                    }
                    short slot = GameCanvas.linkedActorIndex[classSlot];
                    Actor template = GameCanvas.actors[slot];
                    animID = template.animID;
                    classID = template.classID;
                    changeState(29, -1, true);
                    // Returning after the first pickup means at most one item is collected per
                    // frame.
                    return;
                }
            }
        }
    }

    /**
     * Restores animID/classID from savedState.
     */
    public void restoreStateFromSave() {
        // savedState is kept after restoring, so later restores return to the same form, and later
        // swaps do not replace the snapshot.
        if (savedState != null) {
            classSlot = savedState[0];
            animID = savedState[1];
            classID = savedState[2];
            stats[1] = (short) savedState[3];
            changeState(29, -1, true);
        }
    }

    public void pushOthers() {
        // Pushing is skipped while suspended.
        if (GameCanvas.isSuspended()) {
            return;
        }
        super.pushOthers();
    }

    public void onAfterMove() {
        // Runs over every active actor after movement. Actors with flag 32 are surfaces to stand
        // on; actors with flag 16 are pushable boxes that get linked or unlinked.
        for (int index = GameCanvas.firstActiveActor; index != -1; index = GameCanvas.actorNext[index]) {
            Actor other = GameCanvas.actors[index];
            if (other.hasFlag(32)) {
                // extraVelX is added only for the stand-on check and subtracted after it, so velX
                // ends unchanged.
                if (extraVelX != 0) {
                    velX += extraVelX;
                }
                if (other != this && checkStandOn(other)) {
                    updateContact();
                }
                if (extraVelX != 0) {
                    velX -= extraVelX;
                }
            } else if (other != this && other.hasFlag(16)) {
                other.readRectAlt(1, Actor.tmpRectB);
                // An airborne box is always unlinked. A grounded one is linked when it overlaps
                // the hero's box with margin 10, and unlinked otherwise.
                if (!other.onGround) {
                    GameCanvas.player.handleLink(2, other);
                } else if (overlapsBox(other.posX, other.posY, Actor.tmpRectB, 10)) {
                    handleLink(1, other);
                    contactMask = checkContacts(other, 6);
                    updateContact();
                } else {
                    handleLink(2, other);
                }
            }
        }
    }

    /**
     * Checks ground collision when standing on an actor.
     */
    public boolean checkStandOn(Actor other) {
        // Suspension returns false without touching ownerActor.
        if (GameCanvas.isSuspended()) {
            return false;
        }
        // The category groups differ in which contact bits count: bit 2 for 21, 23, 29 and 30, and
        // bits 12 for 26, 101 and 201.
        switch (ActorType.categories[other.classID]) {
            case 21:
            case 23:
            case 29:
            case 30:
                // A new candidate becomes ownerActor when checkContacts reports a matching bit.
                // The current owner is released once the two boxes stop intersecting.
                if (ownerActor != other || ownerActor == null) {
                    int face = checkContacts(other, 2);
                    if ((face & 2) != 0) {
                        contactMask = face;
                        ownerActor = other;
                        return true;
                    }
                } else {
                    ownerActor.readRect(1, Actor.tmpRectA);
                    readRect(1, Actor.tmpRectB);
                    if (ownerActor == other && !Geometry.intersects(Actor.tmpRectA, Actor.tmpRectB)) {
                        contactMask = 0;
                        ownerActor = null;
                        return false;
                    }
                }
                break;
            case 26:
            case 101:
                if (ownerActor != other || ownerActor == null) {
                    int face = checkContacts(other, 12);
                    if ((face & 12) != 0) {
                        contactMask = face;
                        ownerActor = other;
                        return true;
                    }
                } else {
                    ownerActor.readRect(1, Actor.tmpRectA);
                    readRect(1, Actor.tmpRectB);
                    if (ownerActor == other && !Geometry.intersects(Actor.tmpRectA, Actor.tmpRectB)) {
                        contactMask = 0;
                        ownerActor = null;
                        return false;
                    }
                }
                break;
            case 201:
                if (ownerActor != other || ownerActor == null) {
                    int face = checkContacts(other, 12);
                    if ((face & 12) != 0) {
                        contactMask = face;
                        ownerActor = other;
                        return true;
                    }
                } else {
                    ownerActor.readRect(1, Actor.tmpRectA);
                    readRect(1, Actor.tmpRectB);
                    if (ownerActor == other && !Geometry.intersects(Actor.tmpRectA, Actor.tmpRectB)) {
                        contactMask = 0;
                        ownerActor = null;
                        return false;
                    }
                }
                break;
            default:
                break;
        }
        // Returns whether other is the actor stood on after this check, including an owner kept
        // from earlier frames.
        return ownerActor == other;
    }

    /**
     * Links (1) or unlinks (2) a pushable actor.
     */
    public void handleLink(int pattern, Actor other) {
        switch (pattern) {
            case 1:
                // Linking keeps an existing owner during actionAnims[19][0]. Pushing starts only
                // when the hero faces the box, is in state 1 or 2, is on ground, has no wall ahead
                // and is not busy.
                if ((ownerActor == null || !ownerActor.equals(other)) && animID != actionAnims[19][0]) {
                    ownerActor = other;
                }
                if (other != null && isFacingTarget(other) && (state == 1 || state == 2) && other.hasFlag(16)
                        && onGround && !wallAhead && !busy) {
                    setState(19);
                    setAnimation(actionAnims[19][0]);
                    followBox();
                }
                break;
            case 2:
                // Unlinking stops the box and, if the hero was pushing, returns it to idle.
                if (ownerActor != null && ownerActor.equals(other)) {
                    ownerActor.velX = 0;
                    ownerActor = null;
                    if (state == 19) {
                        changeState(0, -1, true);
                        contactMask = 0;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Moves the linked box with the hero and keeps the hero next to it.
     */
    public void followBox() {
        // Calling this without a linked box fails the assertion and does nothing.
        if (ownerActor == null) {
            Assert.check(false, "m_relativeMisc is null(in followBox())");
            return;
        }
        // The box is given the hero's velocity so both move together.
        ownerActor.velX = velX;
        ownerActor.readRectAlt(1, Actor.tmpRectA);
        readRectAlt(1, Actor.tmpRectB);

        // The hero is placed flush against the box using collision-box offsets in pixels. With the
        // facing flag set, its left edge meets the box's right edge: box right 8 and hero left -6
        // put the hero 14 pixels from the box origin. Otherwise its right edge meets the box's
        // left edge. velX is then subtracted from posX.
        if (isFlagSet(-2147483647)) {
            if (!wallAhead || animID == actionAnims[19][0] || animID == actionAnims[19][1]) {
                posX = ownerActor.posX + ((Actor.tmpRectA[2] - Actor.tmpRectB[0]) << 8);
                if (velX != 0) {
                    posX -= velX;
                }
                return;
            }
        } else if (!wallAhead || animID == actionAnims[19][0] || animID == actionAnims[19][1]) {
            posX = ownerActor.posX + ((Actor.tmpRectA[0] - Actor.tmpRectB[2]) << 8);
            if (velX != 0) {
                posX -= velX;
            }
            return;
        }
        // With a wall ahead and neither of the first two push animations playing, the box is
        // unlinked.
        handleLink(2, ownerActor);
    }

    private boolean isBlockedNone() {
        return false;
    }

    /**
     * Per-frame update.
     */
    public boolean updateAllowed() {
        if (isBlockedNone()) {
            return true;
        }
        // onDamaged runs before the state handler, so a hit reaction replaces the state first.
        // When the scene is 2 or 23 after the handler, as after a game over, movement is skipped
        // and false is returned.
        if (super.updateAllowed()) {
            onDamaged();
            updateState();
            if (GameCanvas.sceneId == 2 || GameCanvas.sceneId == 23) {
                return false;
            }
            applyMove();
            // hitSpecial set after moving changes to scene 23.
            if (hitSpecial) {
                GameCanvas.changeScene(23);
            }
            // A locked camera keeps the hero inside the screen box.
            if (Camera.locked) {
                clampToBounds(Camera.screenBox);
            }
        }
        // true is also returned when the base refused the update.
        return true;
    }

    /**
     * Renders the hero, blinking while stunned.
     */
    public void draw(Graphics graphics) {
        if (sprite == null) {
            return;
        }
        // Bubbles and emotes are drawn in screen coordinates regardless of stun.
        drawBubbles(graphics, (posX >> 8) - Camera.cameraX, (posY >> 8) - Camera.cameraY);
        drawEmote(graphics);
        // While stunTimer is positive, only even values draw, so the hero blinks; counted down one
        // per frame from 12, it shows on 12, 10 and so on down to 2.
        if (stunTimer <= 0 || stunTimer % 2 == 0) {
            sprite.setPosition(posX >> 8, posY >> 8);
            sprite.paint(graphics, null);
            drawHeld(graphics);
        }
        drawOverlay(graphics);
    }

    public byte[][] getLayers() {
        // A new outer array is built on each call, holding Actor.defaultLayers and an empty layer.
        return new byte[][]{Actor.defaultLayers, new byte[0]};
    }

    private void stateGrabFinish() {
        // Coming from state 15, the idle animation is first started with argument 8.
        if (state == 15) {
            startAnimation(actionAnims[0][0], 8, -1);
        }
        // A finished actionAnims[9][7] leads toward state 22; any other animation leads toward
        // idle.
        if (this.animID == actionAnims[9][7]) {
            setAnimation(actionAnims[22][0]);
        } else {
            setAnimation(actionAnims[0][0]);
        }
        // The box is tested against tiles first. Under a ceiling the hero stays in state 9 instead
        // of standing up.
        readRect(1, Actor.tmpRectA);
        resolveTileCollision(Actor.tmpRectA, getFacing(), 0);
        if (hitCeiling) {
            changeState(9, -1, true);
        } else if (this.animID == actionAnims[22][0]) {
            changeState(22, -1, true);
            setAnimFrame(this.animID, 1, 1);
        } else {
            changeState(0, -1, true);
        }
    }

    private boolean tryTurn() {
        // timer counts airborne frames here; tryGrabFall and tryHoldDrop read it to delay
        // regrabbing what was just left.
        timer++;
        // Slope contact snaps the hero to anchorX and pivotY and enters state 14, except right
        // after leaving state 14.
        if (hitSlope && prevState != 14) {
            posX = anchorX;
            posY = pivotY;
            changeState(14, -1, true);
            return true;
        } else {
            return false;
        }
    }

    private void stateFlying() {
        // In state 14, key 1 starts actionAnims[15][0] in state 15, and key 2 lets go into state
        // 6, falling straight down with attackQueued set.
        if (KeyInput.isPressed(1)) {
            setState(15);
            setAnimation(actionAnims[15][0]);
            sprite.setFlag(8);
            return;
        } else if (KeyInput.isPressed(2)) {
            attackQueued = true;
            setState(6);
            startAnimation(actionAnims[6][2], 8, 1);
            velX = 0;
            return;
        }
    }

    private void stateLand() {
        // When actionAnims[15][1] ends, the hero goes back to state 14. When actionAnims[15][0]
        // ends, stateGrabFinish settles the final pose.
        if (animID == actionAnims[15][1]) {
            if (sprite.hasFlag(4)) {
                changeState(14, -1, true);
                face(getFacing());
            }
        } else if (animID == actionAnims[15][0]) {
            if (sprite.hasFlag(4)) {
                stateGrabFinish();
            }
        }
    }

    private void stateGrapple2() {
        // State 16 runs through four animations. The first switches to the second once forward is
        // released or it ends. Key 1 in either of the first two starts the third. The third, when
        // it ends, turns the hero and starts the fourth with attackQueued set. The fourth falls
        // once velY is not negative.
        if (animID == actionAnims[16][0]) {
            if (tryTurn()) {
                return;
            }
            if (!KeyInput.isHeld(collisionMask(true)) || sprite.hasFlag(4)) {
                sprite.setFlag(8);
                setAnimation(actionAnims[16][1]);
            }
            if (KeyInput.isPressed(1)) {
                setAnimation(actionAnims[16][2]);
                return;
            }
        } else if (animID == actionAnims[16][1]) {
            // In the second animation, landing takes priority over key 1.
            if (!tryGrapple() && KeyInput.isPressed(1)) {
                setAnimation(actionAnims[16][2]);
                return;
            }
        } else if (animID == actionAnims[16][2]) {
            if (sprite.hasFlag(4)) {
                attackQueued = true;
                startAnimation(actionAnims[16][3], 8, -1);
                turnAround();
            }
        } else if (animID == actionAnims[16][3] && velY >= 0) {
            tryHurtOrDie();
        }
    }

    private boolean tryWallSlide() {
        // Ledge contact snaps posY to groundY, clamps posX to the bounds and enters state 18.
        if (inEdgeZone) {
            posY = groundY;
            if (posX < leftBound) {
                posX = leftBound;
            } else if (posX > rightBound) {
                posX = rightBound;
            }
            changeState(18, -1, true);
            return true;
        } else {
            return false;
        }
    }

    /**
     * State 18: moving along a bounded ledge.
     */
    private void stateEdge() {
        // Box offsets are in pixels and are shifted into fixed point, so the clamp uses the box
        // edges. Example: with leftBound 1000 << 8 and box left -6, a move that would put the left
        // edge at 990 sets posX to 1006 << 8 and stops the hero.
        readRectAlt(1, Actor.tmpRectA);
        if (posX + velX + (Actor.tmpRectA[0] << 8) < leftBound) {
            posX = leftBound - (Actor.tmpRectA[0] << 8);
            velX = 0;
        } else if (posX + velX + (Actor.tmpRectA[2] << 8) > rightBound) {
            posX = rightBound - (Actor.tmpRectA[2] << 8);
            velX = 0;
        }
        posY = groundY;
        // In the standing ledge animation, forward input starts moving and backward turns. Key 2
        // without key 16384 drops off when not on ground.
        if (animID == actionAnims[18][0]) {
            if (!KeyInput.isPressed(collisionMask(true)) && !KeyInput.isHeld(collisionMask(true))) {
                if (!KeyInput.isPressed(collisionMask(false)) && !KeyInput.isPressed(collisionMask(false))) {
                    if (!KeyInput.isPressed(16384) && KeyInput.isPressed(2) && !onGround) {
                        inEdgeZone = false;
                        attackQueued = true;
                        setState(6);
                        startAnimation(actionAnims[6][2], -1, 1);
                    }
                } else {
                    turnAround();
                }
            } else {
                setAnimation(actionAnims[18][1]);
            }
        } else if (animID == actionAnims[18][1]) {
            // The moving animation stops when forward is released; key 2 off the ground drops off
            // the ledge.
            if (!KeyInput.isHeld(collisionMask(true))) {
                setAnimation(actionAnims[18][0]);
            } else if (KeyInput.isPressed(2) && !onGround) {
                inEdgeZone = false;
                attackQueued = true;
                setState(6);
                startAnimation(actionAnims[6][2], -1, 1);
            }
            if (KeyInput.isPressed(16384)) {
            }
        } else if (animID == actionAnims[18][2]) {
            // The other two ledge animations return to standing when they end; actionAnims[18][2]
            // also pushes others.
            if (sprite.hasFlag(4)) {
                setAnimation(actionAnims[18][0]);
            }
            pushOthers();
        } else if (animID == actionAnims[18][3]) {
            if (sprite.hasFlag(4)) {
                setAnimation(actionAnims[18][0]);
            }
        }
    }

    private void stateSpring() {
        // When the spring animation ends, state 0 is set without forcing, the idle animation is
        // started with arguments 8 and 3, and posY moves down one pixel.
        if (animID == actionAnims[23][0]) {
            if (sprite.hasFlag(4)) {
                sprite.clearFlag(8);
                updateContact();
                setState(0);
                startAnimation(actionAnims[0][0], 8, 3);
                posY += 256;
                sprite.clearFlag(8);
            }
        }
    }

    /**
     * State 24: on a ladder.
     */
    private void stateSwim() {
        // In the climbing animation, input is read only when the animation cycle has ended (flag
        // 4), so the hero moves in whole cycles. params[0] equal to 1 forces that flag once, so
        // input is read right after re-entering.
        if (animID == actionAnims[24][0]) {
            boolean up = KeyInput.isHeld(1) | KeyInput.isPressed(1);
            boolean down = KeyInput.isHeld(2) | KeyInput.isPressed(2);
            boolean left = KeyInput.isHeld(4) | KeyInput.isPressed(4);
            boolean right = KeyInput.isHeld(8) | KeyInput.isPressed(8);
            if (down) {
                int step = 1;
                step++;
            }
            // Rising with neither ladder-top nor ceiling contact snaps posY to the bottom pixel
            // row of the tile holding the box top and plays actionAnims[24][2]. Example: box top
            // 37 gives 2 * 16 + 15 = 47, so posY becomes 47 << 8.
            if (velY < 0 && !hitLadderTop && !hitCeiling) {
                readRect(1, Actor.tmpRectA);
                posY = ((Actor.tmpRectA[1] / 16) * 16 + 16 - 1) << 8;
                sprite.clearFlag(8 | 2);
                setAnimation(actionAnims[24][2]);
                return;
            }
            // Descending onto ground counts as holding down and ends the cycle; descending without
            // ladder contact starts a fall.
            if (velY > 0 && onGround) {
                down = true;
                sprite.setFlag(4);
            } else if (velY > 0 && !hitLadder) {
                tryHurtOrDie();
            }
            sprite.clearFlag(1);
            if (params[0] == 1) {
                sprite.setFlag(4);
                params[0] = 0;
            }
            if (!sprite.hasFlag(4)) {
                return;
            }
            // Holding a direction that agrees with the current movement restarts the climb,
            // choosing sprite flag 2 by sequenceIndex, and sets velY to ±1024, 4 pixels per frame.
            // Without such input, the animation is held by setting elapsed to -1 and velY to 0.
            if (up && velY <= 0 || down && velY >= 0) {
                if (!up || !hitCeiling) {
                    if (this.sprite.sequenceIndex == 0) {
                        sprite.setFlag(8);
                        sprite.clearFlag(2);
                        setAnimation(actionAnims[24][0]);
                    } else {
                        sprite.setFlag(8);
                        sprite.setFlag(2);
                        setAnimation(actionAnims[24][0]);
                    }
                    velY = up ? -1024 : 1024;
                }
                // Down on ground plays the bottom exit actionAnims[24][1] at the tile's bottom
                // row. Up without ladder-top or ceiling contact plays actionAnims[24][2].
                if (down) {
                    if (onGround) {
                        readRect(1, Actor.tmpRectA);
                        posY = ((Actor.tmpRectA[3] / 16) * 16 + 16 - 1) << 8;
                        sprite.clearFlag(8 | 2);
                        sprite.setFlag(8);
                        setAnimation(actionAnims[24][1]);
                    }
                } else if (up && !hitLadderTop && !hitCeiling) {
                    readRect(1, Actor.tmpRectA);
                    posY = ((Actor.tmpRectA[1] / 16) * 16 + 16 - 1) << 8;
                    sprite.clearFlag(8 | 2);
                    setAnimation(actionAnims[24][2]);
                    return;
                }
            } else {
                this.sprite.elapsed = -1;
                velY = 0;
            }
        } else if (animID == actionAnims[24][1]) {
            // When the bottom exit ends without flag 2, the hero stands. With flag 2, it climbs
            // on, moved up by the box bottom plus one pixel.
            if (sprite.hasFlag(4)) {
                sprite.clearFlag(8);
                if (!sprite.hasFlag(2)) {
                    changeState(0, -1, true);
                    return;
                }
                sprite.clearFlag(2);
                sprite.setFlag(1);
                setAnimation(actionAnims[24][0]);
                posY -= (this.sprite.boxes[3] + 1) << 8;
                params[0] = 1;
                return;
            }
        } else if (animID == actionAnims[24][2]) {
            // actionAnims[24][2] continues into climbing when flag 2 is set, and ends in idle
            // otherwise.
            if (sprite.hasFlag(2)) {
                if (sprite.hasFlag(4)) {
                    sprite.setFlag(1);
                    params[0] = 1;
                    setAnimation(actionAnims[24][0]);
                }
            } else {
                if (sprite.hasFlag(4)) {
                    changeState(0, -1, true);
                    return;
                }
            }
        } else if (animID == actionAnims[24][6]) {
            // In actionAnims[24][6], the hero falls when descending without ladder-top contact,
            // and stands, snapped to the tile's bottom row, on reaching ground.
            pushOthers();
            if (velY > 0 && !hitLadderTop) {
                tryHurtOrDie();
            }
            if (onGround) {
                readRect(1, Actor.tmpRectA);
                posY = ((Actor.tmpRectA[3] / 16) * 16 + 16 - 1) << 8;
                changeState(0, -1, true);
                return;
            }
        } else if (animID == actionAnims[24][7]) {
            // actionAnims[24][7] runs the airborne update and, when it ends, moves down by the box
            // bottom and switches to the drop animation.
            updateGrapple();
            if (sprite.hasFlag(4)) {
                posY += this.sprite.boxes[3] << 8;
                sprite.setFlag(8);
                setAnimation(actionAnims[6][2]);
            }
        } else if (animID == actionAnims[6][2]) {
            // The drop animation inside state 24 uses the airborne update. It falls when the
            // animation ends, lands in state 10 on ground, and re-grabs the ladder on ladder-top
            // contact, placed so the box spans up from pivotY.
            updateGrapple();
            if (sprite.hasFlag(4)) {
                clearFlags(1077936128);
                tryHurtOrDie();
                return;
            }
            if (onGround) {
                sprite.clearFlag(8);
                changeState(10, -1, true);
            }
            if (hitLadderTop) {
                setState(24);
                sprite.setFlag(1);
                params[0] = 1;
                setAnimation(actionAnims[24][0]);
                posX = anchorX;
                posY = pivotY - ((this.sprite.boxes[3] - this.sprite.boxes[1]) << 8);
                return;
            }
        } else if (animID == actionAnims[24][8]) {
            if (sprite.hasFlag(4)) {
                setAnimation(actionAnims[24][0]);
            }
        } else if (animID == actionAnims[24][5]) {
            pushOthers();
            if (sprite.hasFlag(4)) {
                setAnimation(actionAnims[24][0]);
            }
        }
    }

    private boolean tryLedge() {
        // Key 1 with ladder-top contact snaps the hero to the ladder anchor and climbs.
        if (KeyInput.isPressed(1) && hitLadderTop) {
            posX = anchorX;
            posY = pivotY;
            changeState(24, -1, true);
            return true;
        }
        return false;
    }

    private boolean tryLedge2() {
        // Key 2 with ladder contact enters state 24 without its default animation, sets sprite
        // flags 2 and 8, plays actionAnims[24][2] and moves down at 1536, 6 pixels per frame.
        if (KeyInput.isPressed(2) && hitLadder) {
            posX = anchorX;
            posY = pivotY;
            changeState(24, 2 | 8, false);
            setAnimation(actionAnims[24][2]);
            velY = 1536;
            return true;
        } else {
            return false;
        }
    }

    private boolean tryGrabFall() {
        // A grab is refused while the last state was 25 and timer is at most 10, so letting go
        // does not immediately regrab.
        if (canGrab && (prevState != 25 || timer > 10)) {
            // Falling nearer to grabTop snaps there; otherwise the hero snaps to grabBottom.
            // Example: at y 50 with top 40 and bottom 100 while falling, 50 from the bottom beats
            // 10 from the top, so y becomes 40.
            if (velY > 0
                    && Math.abs((posY >> 8) - grabBottom) > Math.abs((posY >> 8) - grabTop)) {
                posY = grabTop << 8;
            } else {
                posY = grabBottom << 8;
            }
            face(grabMode);
            posX = grabX + ((getFacing() == -1 ? 1 : 0) << 8);
            startAnimation(actionAnims[25][0], -1, 3);
            setState(25);
            sprite.clearFlag(8);
            return true;
        } else {
            return false;
        }
    }

    /**
     * State 25: hanging between grabTop and grabBottom.
     */
    private void stateWallHang() {
        // Slope contact with key 1 leaves the wall for state 14 at the slope anchor.
        if (hitSlope && (KeyInput.isPressed(1) || KeyInput.isHeld(1))) {
            posX = anchorX;
            posY = pivotY;
            setState(14);
            setAnimation(actionAnims[14][0]);
            sprite.setFlag(8);
        }
        // After the grab animation, the idle hang accepts key 1 to climb and key 2 to descend.
        if (animID == actionAnims[25][0]) {
            if (sprite.hasFlag(4)) {
                setAnimation(actionAnims[25][1]);
            }
        }
        if (animID == actionAnims[25][1]) {
            if (KeyInput.isPressed(1)) {
                setAnimation(actionAnims[25][2]);
            }
            if (KeyInput.isPressed(2)) {
                setAnimation(actionAnims[25][3]);
            }
        } else if (animID == actionAnims[25][2]) {
            if (!KeyInput.isHeld(1)) {
                setAnimation(actionAnims[25][1]);
                return;
            }
            // Climbing stops when the box bottom is above grabTop; descending below grabBottom
            // lets go and falls.
            readRect(1, Actor.tmpRectA);
            if (Actor.tmpRectA[3] < grabTop) {
                velY = 0;
            }
        } else if (animID == actionAnims[25][3]) {
            if (!KeyInput.isHeld(2)) {
                setAnimation(actionAnims[25][1]);
            }
            readRect(1, Actor.tmpRectA);
            if (Actor.tmpRectA[3] > grabBottom) {
                tryHurtOrDie();
            }
        }
    }

    private boolean tryHoldDrop() {
        // Rope contact starts state 26, whose setState runs startSwing. Right after leaving state
        // 26, the rope is ignored until timer exceeds 5 times getTeamType.
        if (ropeContact && (prevState != 26 || timer > 5 * getTeamType())) {
            startAnimation(actionAnims[26][0], -1, 1);
            setState(26);
            sprite.clearFlag(8);
            return true;
        } else {
            return false;
        }
    }

    /**
     * State 26: swinging on a rope around (baseX, baseY).
     */
    private void stateClimb2() {
        // A directional animation that has finished while its key is released returns to the plain
        // hanging animation.
        if (sprite.hasFlag(4)
                && (animID == actionAnims[26][1] && !KeyInput.isHeld(4)
                    || animID == actionAnims[26][2] && !KeyInput.isHeld(8)
                    || animID == actionAnims[26][4] && !KeyInput.isHeld(2)
                    || animID == actionAnims[26][3] && !KeyInput.isHeld(1))) {
            setAnimation(actionAnims[26][0]);
        }
        // Key 16384 lets go into the rising jump animation and reverses the changes startSwing
        // made to moveFlags bits 24 and 5.
        if (KeyInput.isPressed(16384)) {
            setState(6);
            startAnimation(actionAnims[6][3], 0, 1);
            sprite.setFlag(8);
            moveFlags |= 0x1000000;
            moveFlags &= ~0x20;
            return;
        }
        // Climbing up shortens the rope by 2 pixels per frame, to no less than 5. Climbing down
        // lengthens it by 5 per frame and falls off at climbLimit.
        if (canClimb && (KeyInput.isPressed(1) || KeyInput.isHeld(1))) {
            climbHeight -= 2;
            if (climbHeight < 5) {
                climbHeight = 5;
            }
            if (animID != actionAnims[26][3]) {
                setAnimation(actionAnims[26][3]);
                sprite.clearFlag(8);
            }
        }
        if (canClimb && (KeyInput.isPressed(2) || KeyInput.isHeld(2))) {
            climbHeight += 5;
            if (animID != actionAnims[26][4]) {
                setAnimation(actionAnims[26][4]);
                sprite.clearFlag(8);
            }
            if (climbHeight >= climbLimit) {
                tryHurtOrDie();
                startAnimation(actionAnims[6][2], -1, 3);
                moveFlags |= 0x1000000;
                moveFlags &= ~0x20;
                return;
            }
        }
        // A left push from rest starts with bobVelocity 8 and bobStep -swingPower. During a swing
        // it grows the speed: by half again when bobVelocity is not positive (-6 becomes -9), or
        // by 4 otherwise. The push clears swingAtRest, so the next one waits for a turning point.
        if (KeyInput.isHeld(4) && swingAtRest) {
            if (animID != actionAnims[26][1]) {
                setAnimation(actionAnims[26][1]);
                sprite.setFlag(8);
            }
            if (swingSettled) {
                bobVelocity = 8;
                swingSettled = false;
                swingFacingLeft = true;
                canReverse = false;
                bobStep = -swingPower;
            } else if (bobVelocity <= 0) {
                bobVelocity += -Math.abs(bobVelocity / 2);
            } else {
                bobVelocity += 4;
            }
            swingAtRest = false;
        }
        // A right push mirrors the left one with opposite signs and waits on swingRightReady.
        if (KeyInput.isHeld(8) && swingRightReady) {
            if (animID != actionAnims[26][2]) {
                setAnimation(actionAnims[26][2]);
                sprite.setFlag(8);
            }
            if (swingSettled) {
                bobVelocity = -8;
                swingSettled = false;
                swingFacingLeft = false;
                canReverse = false;
                bobStep = swingPower;
            } else if (bobVelocity >= 0) {
                bobVelocity += Math.abs(bobVelocity / 2);
            } else {
                bobVelocity -= 4;
            }
            swingRightReady = false;
        }
        // Physics runs before the position is derived, so this frame's angle places the hero.
        updateSwingPhysics();
        // convert the rope length and angle to a position
        int offsetX = Geometry.polarX(climbHeight << 8, swingAngle);
        int offsetY = Geometry.polarY(climbHeight << 8, swingAngle);
        posX = baseX + offsetX;
        posY = baseY + offsetY;
    }

    public void updateSwingPhysics() {
        // A settled swing is left alone.
        if (swingSettled) {
            return;
        }
        // When bobVelocity reaches zero or opposes the direction, the swing turns: the direction
        // flips, the speed resets, and both push flags and canReverse are set.
        if (!swingFacingLeft && bobVelocity >= 0 || swingFacingLeft && bobVelocity <= 0) {
            swingFacingLeft = !swingFacingLeft;
            bobVelocity = 0;
            canReverse = true;
            swingRightReady = true;
            swingAtRest = true;
        } else if ((swingFacingLeft && swingAngle >= 64
                || !swingFacingLeft && swingAngle <= 64)
                && canReverse) {
            // At the centre angle 64 with canReverse set, a speed of at most 2 settles the swing
            // and, in state 26, resets posX to baseX. Otherwise bobStep flips so the swing slows
            // on the far side, and the angle is snapped to 64.
            if (Math.abs(bobVelocity) <= 2) {
                swingSettled = true;
                bobVelocity = 0;
                if (state == 26) {
                    posX = baseX;
                }
                swingRightReady = true;
                swingAtRest = true;
                return;
            }
            bobStep = -bobStep;
            canReverse = false;
            swingAngle = 64;
        }
        // Example: bobVelocity 14 with bobStep 2 becomes 16 and is capped at 15; an angle of 120
        // then becomes 135 and is clamped to 128.
        bobVelocity += bobStep;
        if (Math.abs(bobVelocity) >= swingLimit) {
            bobVelocity = (bobVelocity > 0 ? swingLimit : -swingLimit);
        }
        swingAngle += bobVelocity;
        if (swingAngle < 0) {
            swingAngle = 0;
        } else if (swingAngle > 128) {
            swingAngle = 128;
        }
    }

    private void startSwing() {
        // The hero starts straight below the pivot at climbHeight pixels and angle 64. Facing -1
        // gives bobVelocity 8 and bobStep +swingPower; otherwise -8 and -swingPower.
        posX = baseX;
        posY = baseY + (climbHeight << 8);
        swingFacingLeft = getFacing() == -1;
        swingAngle = 64;
        canReverse = true;
        swingSettled = false;
        swingAtRest = true;
        swingRightReady = true;
        bobVelocity = getFacing() == -1 ? 8 : -8;
        bobStep = getFacing() == -1 ? swingPower : -swingPower;
        // Bit 24 of moveFlags is cleared and bit 5 set while on the rope; letting go with key
        // 16384 in stateClimb2 reverses both.
        moveFlags &= ~(1 << 24);
        moveFlags |= (1 << 5);
    }

    private void stateNone() {
    }

    private void stateBreak() {
        stateNone();
        // When the animation ends, a break entered from state 9 returns there without its default
        // animation and plays animation 9; any other break returns to idle.
        if (sprite.hasFlag(4)) {
            if (prevState == 9) {
                changeState(prevState, -1, false);
                setAnimation(9);
            } else {
                changeState(0, -1, true);
            }
        }
    }

    private void stateFreeze() {
        // Besides returning to idle when its animation ends, state 22 fires from specialAnims
        // columns 0 or 1 of the current stats[34] row.
        if (GameCanvas.isSuspended()) {
            return;
        }
        if (sprite.hasFlag(4)) {
            changeState(0, -1, true);
        }
        if (animID == specialAnims[stats[34]][0]) {
            stepScript(0);
        } else if (animID == specialAnims[stats[34]][1]) {
            stepScript(1);
        }
    }

    /**
     * Fires a projectile from the current frame's muzzle box and uses up ammo.
     */
    public void stepScript(int delta) {
        // Box 2 of the current frame marks where a shot leaves; a zero-size box means this frame
        // fires nothing.
        readRectInto(2, Actor.tmpRectA);
        if (Actor.tmpRectA[0] == Actor.tmpRectA[2] && Actor.tmpRectA[1] == Actor.tmpRectA[3]) {
            return;
        }
        // getStage picks the FrameTable entry. The group spawns at the box's x2, y2 corner
        // relative to the hero's pixel position, aimed by the facing flag.
        int kind = getStage();
        GameCanvas.projectiles.spawnGroup(FrameTable.frames[kind], (posX >> 8) + Actor.tmpRectA[2], (posY >> 8) + Actor.tmpRectA[3], isFlagSet(-2147483647), (short) 1);
        // Shots in state 28 cost no ammo.
        if (state == 28) {
            return;
        }
        // Class 11 spends ammo slot 1 and class 12 spends slot 2, one per shot. When a slot runs
        // out, the hero switches back to class 0 through state 29; class 0 never spends its slot.
        if (classID == 11) {
            ammo[1]--;
            if (ammo[1] <= 0) {
                animID = 4;
                classID = 0;
                changeState(29, -1, true);
            }
        }
        if (classID == 12) {
            ammo[2]--;
            if (ammo[2] <= 0) {
                animID = 4;
                classID = 0;
                changeState(29, -1, true);
            }
        }
    }
}
