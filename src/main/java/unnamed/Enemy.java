/*
 * Drives one enemy actor. Its behaviour is picked each frame by its category code in
 * ActorType.categories, and updateAllowed sends it to one of several routines: a weighted-random
 * melee AI, a scripted chase, a flying spawner, a contact guard, a grab-and-return trap, a moving
 * hazard, or a bouncing fused bomb. Most routines do a one-time setup while flag 0x40080000 is
 * set: they clear the flag and load tuning values through getStat. After that they run per-frame
 * state handlers. These handlers share state, timer, animID and the sprite's flag 4. They change
 * state through enterState or setAttackAnimation, which map each state to a start animation.
 */
package unnamed;

public class Enemy extends Actor {
	// Base stats
	private short sneakChance;
	private short attackChance;
	private short retreatChance;
	private short waitChance;
	private short patrolChance;
	private short wanderChance;

	private short idleChance;
	private short fleeChance;
	private short baseSpeed;
	private short sightRange;

	/**
	 * Default odds used by decideNextAction when the player is out of reach; encounter setup
	 * overwrites it from stat 0x401D.
	 */
	private short alertRange = 40;
	private short pursueChance;
	private short pursueLimit;
	private short ambushChance;
	private short chaseSpeedFactor;

	// AI timing
	private short sleepDelay;
	private short huntDelay;
	private short returnDelay;
	private short waitDelay;

	// AI state
	private short currentMode;
	private short movementSpeed;
	private short stepSize;
	private short fastStepSize;
	private short slowStepSize;
	private short moveCounter;
	private short detectRange;
	private short lostTimer;
	private short heldTarget;
	private short condSlot;
	private short condType;
	private short condThreshold;
	private short condActor;
	private boolean flagB;
	private boolean doneFlag;
	private boolean pendingAttack;

	/**
	 * Indexed by state in enterState, where entry [state][0] is the start animation; updateBite
	 * and chooseFlee also read the other elements of rows 3, 4 and 5.
	 */
	public static final int[][] attackFrames = { { 4, 4 }, { 6 }, { 9 },
			{ 5, 7, 8 }, { 23, 23, 23 }, { 0, 1, 2, 21, 20, 3 }, {},
			{ -1 }, { -1 }, {19}, {6}, {-1}, {}, {} };
	/**
	 * Animation ids for the chase routine: indices 1 to 4 form a loop and index 5 is the defeat
	 * animation.
	 */
	private static final byte[][] animIds = { { 0 }, { 1 }, { 2 }, { 3 }, { 4 }, {5} };
	public short frameIndex = 0;
	/**
	 * Static, so all Enemy instances share one counter. updateChase lifts the actor one pixel per
	 * frame while it is above 2, then lowers it while it is 1 or 2. Starting at 4 gives up, up,
	 * down, down, with no net displacement.
	 */
	public static short knockback = 0;
	/**
	 * Lets rollAmbush roll only once per bite animation; updateBite sets it back to true when flag
	 * 4 is seen.
	 */
	private boolean firstTick = true;
	/**
	 * Guard animations: row 0 is the resting animation and row 1 plays after contact with the
	 * player.
	 */
	private static final byte[][] hitFrames = { { 0 }, { 1 }, { -1 }, { -1 } };
	/**
	 * Circle routine animations: row 0 waits, row 1 returns to the grab point, row 3 ends; row 2
	 * is not read.
	 */
	private static final byte[][] stateIds = { { 0 }, { 1 }, { -1 }, { 2 } };
	/**
	 * Positions use 8 fractional bits (posX >> 8 gives pixels), so this is 80 pixels and offsetY
	 * is 120 pixels.
	 */
	private short offsetX = 20 * 1024;
	private short offsetY = 30 * 1024;
	/**
	 * 30 pixels in the same fixed-point units, used when the spawner lines up beside the player.
	 */
	private short sideOffsetX = 30 * 256;
	private short sideOffsetY = 30 * 256;
	/**
	 * Destination for moveTowards in the spawner states, in the same fixed-point units as posX.
	 */
	private int targetX;
	private int targetY;
	private int randomRoll;
	/**
	 * Indexed by state in setAttackAnimation, where entry [state][0] is the animation that the
	 * spawner routine starts.
	 */
	public static final int[][] deathFrames = { { 0 }, { 1 }, { 1 }, { 4 }, { 6 },
			{ 6 }, {}, { -1 }, { -1 }, { 1 }, { 1 }, {}, { 1 }, { 5 } };

	private static final byte[][] soundIds = { { 4, 5 }, {}, {},
			{ 6, 7, 8, 9, 10, 11, 12, 13, 14 }, {16,17}, {18,19,20} };

	@Override
	public byte[][] getLayers() {
		return new byte[][] { Actor.defaultLayers, {} };
	}

	@Override
	public void reset() {
		// With flag 8 set, clamp and collision are reset and move flags 0x01000001 are set before
		// the base reset runs.
		if (hasFlag(8)) {
			resetClamp();
			resetCollision();
			moveFlags |= 0x01000001;
		}
		super.reset();
	}

	/**
	 * Stores the state through the base setState, then reads this.state back to choose the
	 * animation. State 3 lets chooseFlee pick the animation from currentMode, and state 10 also
	 * reverses horizontal velocity. States with no case, such as 5, keep the current animation.
	 * The result is always true.
	 */
	public boolean enterState(int state, boolean custom) {
		super.setState(state);
		if (custom) {
			switch (this.state) {
			case 0:
				setAnimation(attackFrames[0][0]);
				break;
			case 1:
				setAnimation(attackFrames[1][0]);
				break;
			case 2:
				setAnimation(attackFrames[2][0]);
				break;
			case 3:
				chooseFlee(currentMode);
				break;
			case 4:
				setAnimation(attackFrames[4][0]);
				break;
			case 7:
				setAnimation(attackFrames[7][0]);
				break;
			case 8:
				setAnimation(attackFrames[8][0]);
				break;
			case 9:
				setAnimation(attackFrames[9][0]);
				break;
			case 10:
				setAnimation(attackFrames[10][0]);
				velX = -velX;
				break;
			case 11:
				setAnimation(attackFrames[11][0]);
				break;
			case 12:
				setAnimation(attackFrames[12][0]);
				break;
			}
		}
		return true;
	}

	public boolean updateAllowed() {
		// The category from ActorType.categories selects the routine; a category with no case only
		// clears initialized.
		short type = ActorType.categories[classID];
		// Readiness is copied to prevReady before the base check, so the previous value is kept
		// even on frames where the base check refuses the update.
		if (type == 0x34 || type == 0xC9)
			this.prevReady = this.ready;
		if (!super.updateAllowed()) {
			return false;
		}
		switch (type) {
		case 0x34:
			updateEncounter();
			break;
		case 0xC9:
			updateChase();
			break;
		case 0x35:
			updateSpawn();
			break;
		case 0x1B:
			updateGuard();
			break;
		case 0x1C:
			updateCircle();
			break;
		case 0x36:
			updateTouch();
			break;
		case 0x37:
			updateTick();
			break;
		}
		this.initialized = false;
		return true;
	}

	/**
	 * Works in pixels, using own y offset by sprite box element 1. With diag set, the player must
	 * be on the side that flag 0x80000001 selects. The vertical gap must be under 63 pixels. At
	 * least one of two points on the player must have a clear path: its box elements 3 and 1 added
	 * to its y. Finally the horizontal gap must be within range, so lx 100, px 140 and range 40
	 * pass.
	 */
	public boolean canReach(int range, boolean diag) {
		Actor player = GameCanvas.player;
		int lx = posX >> 8;
		int ly = posY >> 8;
		int px = player.posX >> 8;
		int py = player.posY >> 8;
		ly += sprite.boxes[1];
		if (diag && ((lx > px) != isFlagSet(0x80000001))) {
			return false;
		}
		if (Math.abs(py - ly) >= 63) {
			return false;
		}
		if (!Geometry.isPathClear(lx, ly, px, (py + player.sprite.boxes[3]))
				&& !Geometry.isPathClear(lx, ly, px, (py + player.sprite.boxes[1]))) {
			return false;
		}
		if (Math.abs(lx - px) <= range)
			return true;
		return false;
	}

	// Rolls 0-100 and returns the first behaviour whose threshold covers the roll.
	private int chooseBehavior() {
		int r = Geometry.randomInt(0, 100);
		if (isAtMost(r, 25)) {
			currentMode = 3;
			return 3;
		} else if (isAtMost(r, sneakChance)) {
			currentMode = 0;
			setMovement(currentMode);
			return 3;
		} else if (isAtMost(r, attackChance)) {
			currentMode = 1;
			setMovement(currentMode);
			return 3;
		} else if (isAtMost(r, retreatChance)) {
			currentMode = 2;
			setMovement(currentMode);
			return 3;
		} else if (isAtMost(r, waitChance)) {
			return 1;
		} else if (isAtMost(r, patrolChance)) {
			return 2;
		} else if (isAtMost(r, wanderChance)) {
			return 10;
		} else if (isAtMost(r, idleChance)) {
			return 0;
		} else if (isAtMost(r, fleeChance)) {
			return 6;
		} else
			return -1;
	}

	/**
	 * For results 2 and 10, a player out of reach either gives a turn into state 1 with alertRange
	 * odds, or a fresh roll through recursion.
	 */
	private void decideNextAction() {
		switch (chooseBehavior()) {
		case 0:
			if (!isFacingTarget(GameCanvas.player) && canReach(detectRange, false)) {
				turnAround();
			}
			enterState(0, true);
			break;
		case 1:
			if (!isFacingTarget(GameCanvas.player) && canReach(detectRange, false)) {
				turnAround();
			}
			enterState(1, true);
			break;
		case 2:
			if (!isFacingTarget(GameCanvas.player) && canReach(detectRange, false)) {
				turnAround();
			}
			if (canReach(detectRange, false)) {
				enterState(2, true);
			} else if (rollChance(alertRange)) {
				this.turnAround();
				enterState(1, true);
			} else {
				decideNextAction();
			}
			break;
		case 3:
			enterState(3, true);
			break;
		case 10:
			if (canReach(detectRange, false)) {
				enterState(10, true);
			} else if (rollChance(alertRange)) {
				this.turnAround();
				enterState(1, true);
			} else {
				decideNextAction();
			}
			break;
		}
	}

	/**
	 * Setup loads health, conditions and path, then starts at animIds[0]. Until conditionMet
	 * passes, each frame only polls it. Slot flag 0x80000080 pauses the actor. The frames after
	 * that handle defeat, a camera-tied advance, animation looping and knockback. When isReady is
	 * true, an effect is spawned, and a pending 0x40100000 flag fires projectile group 0x10.
	 */
	public void updateChase() {
		if (isFlagSet(0x40080000)) {
			clearFlags(0x40080000);
			this.stats[5] = getStat(0x4013);
			this.stats[1] = this.stats[2] = getStat(0x400F);
			this.stats[27] = getStat(0x4012);
			this.condSlot = getStat(0x4010);
			this.flagB = getStat(0x4011) == 1;
			this.condType = getStat(0x4014);
			this.condThreshold = getStat(0x4015);
			this.condActor = getStat(0x4016);
			buildPath();
			setAnimation(animIds[frameIndex][0]);
		} else if (!ready) {
			this.ready = conditionMet();
			return;
		} else {
			if (slotFlagSet(classSlot, 0x80000080)) {
				return;
			}
			// Defeat sequence: switch once to state 4 and the defeat animation, spawn the stage's
			// group (stage + 0x10) whenever ready, and unload when the sprite raises flag 4 on
			// that animation.
			if (stats[1] <= 0) {
				if (animID != animIds[5][0]) {
					this.setState(4);
					setAnimation(animIds[5][0]);
				}
				if (animID == animIds[5][0] && sprite.hasFlag(4)) {
					unload(false);
					return;
				}
				if (isReady() && animID == animIds[5][0]) {
					moveToTile(getStage() + 0x10);
				}
				return;
			}
			// While cameraShake is 8, the actor moves right one pixel per frame. The camera is
			// pinned 45 pixels right of it at y 0xDF, and an overlap with the player deals 100
			// (0x64) damage.
			if (GameCanvas.cameraShake == 8) {
				posX += +0x100;
				Camera.cameraX = (posX >> 8) + 45;
				Camera.cameraY = 0xDF;
				GameCanvas.player.readRect(1, tmpRectA);
				readRect(1, tmpRectB);
				if (Geometry.intersects(tmpRectA, tmpRectB)) {
					GameCanvas.player.tryDamage(0x64);
				}
			}
			// Steps 1, 2, 3, 4, 0 through the loop but skips 0, so the loop is 1 to 4 and never
			// the defeat frame 5.
			if (sprite.hasFlag(4)) {
				frameIndex += (+1);
				frameIndex %= 0x5;
				if (frameIndex == 0)
					frameIndex++;
				setAnimation(animIds[frameIndex][0]);
			}
			if (knockback > 0x2) {
				posY -= 0x100;
				knockback -= (+1);
			} else if (knockback > 0) {
				posY += 0x100;
				knockback -= (+1);
			}
			if (!isReady()) {
				return;
			}
			spawnEffect(3, (short) 0);
			if (isFlagSet(0x40100000)) {
				clearFlags(0x40100000);
				moveToTile(0x10);
			}
		}
	}

	/**
	 * Takes the spawn box from rect 2 unless ProjectileManager.hitBox holds one. That box is used
	 * once and then cleared. A zero-size box spawns nothing. During the defeat animation, elements
	 * 2 and 3 are offsets from the actor's pixel position; otherwise elements 0 and 1 are used as
	 * given.
	 */
	public void moveToTile(int tile) {
		int id = tile;
		readRectInto(2, tmpRectA);
		if (ProjectileManager.hitBox != null) {
			System.arraycopy(ProjectileManager.hitBox, 0, tmpRectA, 0, 4);
		}
		ProjectileManager.hitBox = null;
		if (tmpRectA[0] == tmpRectA[2] && tmpRectA[1] == tmpRectA[3]) {
			return;
		}
		if (animID != animIds[5][0]) {
			GameCanvas.projectiles.spawnGroup(FrameTable.frames[id],
					tmpRectA[0], tmpRectA[1], isFlagSet(0x80000001), (short) 2);
		} else {
			GameCanvas.projectiles.spawnGroup(FrameTable.frames[id],
					(posX >> 8) + tmpRectA[2], (posY >> 8) + tmpRectA[3],
					isFlagSet(0x80000001), (short) 2);
		}
	}

	/**
	 * Setup drops the actor to the ground, loads every chance, delay and step value, picks the
	 * first action, then builds the path. Actor.skillThreshold is static, so the last enemy set up
	 * decides it for all.
	 */
	public void updateEncounter() {
		if (isFlagSet(0x40080000)) {
			clearFlags(0x40080000);
			this.fallDown();
			this.stats[1] = this.stats[2] = getStat(0x400F);
			this.stats[5] = getStat(0x4010);
			this.sneakChance = getStat(0x4011);
			this.attackChance = getStat(0x4012);
			this.retreatChance = getStat(0x4013);
			this.waitChance = getStat(0x4014);
			this.patrolChance = getStat(0x4015);
			this.wanderChance = getStat(0x4016);
			this.idleChance = getStat(0x4017);
			this.fleeChance = getStat(0x4018);
			this.pursueChance = getStat(0x401C);
			this.alertRange = getStat(0x401D);
			this.maxSpeed = this.baseSpeed = getStat(0x4019);
			this.sightRange = getStat(0x401B);
			this.ambushChance = getStat(0x401A);
			this.chaseSpeedFactor = getStat(0x401F);
			this.sleepDelay = getStat(0x4020);
			this.huntDelay = getStat(0x4021);
			this.returnDelay = getStat(0x4022);
			this.pursueLimit = getStat(0x401E);
			this.detectRange = getStat(0x4023);
			this.stepSize = getStat(0x4024);
			this.fastStepSize = getStat(0x4025);
			this.slowStepSize = getStat(0x4026);
			this.lostTimer = getStat(0x4027);
			this.stats[27] = getStat(0x402A);
			this.skillCooldowns[0] = getStat(0x4029);
			Actor.skillThreshold = getStat(0x4028);
			this.condSlot = getStat(0x402C);
			this.condType = getStat(0x402D);
			this.condThreshold = getStat(0x402E);
			this.condActor = getStat(0x402F);
			this.flagB = getStat(0x4031) == 1;
			this.doneFlag = getStat(0x4032) == 1;
			decideNextAction();
			buildPath();
		} else {
			if (!this.ready) {
				this.ready = conditionMet();
				return;
			}
			// Per-frame order: a pending hit is handled before the skill attempt, the move and the
			// state handler, so the handler sees the state that the hit set.
			if (slotFlagSet(classSlot, 0x80000080)) {
				return;
			}
			updateDefend();
			tryUseSkill(0);
			applyMove();
			runMode();
			if (Camera.locked) {
			}
		}
	}

	/**
	 * condSlot and condActor are shorts, so comparing them with 0xFFFFFFFF tests for -1, which
	 * means unset. Type 0 passes for any set slot. Type 1 passes while the slot's rect overlaps
	 * the screen. Type 2 passes when a linked actor with flag 1 has slot condActor and state 4.
	 * Type 3 passes when the linked actor's health is at or below condThreshold. Other types never
	 * pass.
	 */
	public boolean conditionMet() {
		switch (this.condType) {
		case 0:
			if (condSlot != 0xFFFFFFFF)
				return true;
			break;
		case 1:// on screen
			Actor.readSlotRect(classSlot, tmpRectA);
			if (Geometry.intersects(Camera.screenBox, tmpRectA))
				return true;
			break;
		case 2:// Actor state met
			if (condActor == 0xFFFFFFFF)
				break;
			int index = -1;
			for (int i = 0; i < LinkTable.linkList.size(); i++) {
				// linkList stores actor indices as strings.
				index = Integer.parseInt((String) LinkTable.linkList.elementAt(i));
				if (GameCanvas.actors[index].hasFlag(1)) {
					Enemy other = (Enemy) GameCanvas.actors[index];
					if (other.classSlot == condActor && other.state == 4) {
						return true;
					}
				}
			}
			break;
		case 3:// Actor's HP
			if (condActor == 0xFFFFFFFF)
				break;
			Enemy other = (Enemy) GameCanvas.actors[GameCanvas.linkedActorIndex[condActor]];
			if (other.stats[1] <= condThreshold) {
				return true;
			}
			break;
		}
		return false;
	}

	/**
	 * States 6 and 11 have no handler here, so an actor in them does nothing until a hit changes
	 * its state.
	 */
	private void runMode() {
		switch (this.state) {
		case 0:
			updateWander();
			break;
		case 1:
			updatePatrol();
			break;
		case 2:
			updateHunt();
			break;
		case 3:
			updateFlee();
			break;
		case 4:
			updateSearch();
			break;
		case 5:
			updateBite();
			break;
		case 7:
			updateAlert();
			break;
		case 8:
			updateWaitTick();
			break;
		case 9:
			updateRecover();
			break;
		case 10:
			updateSleep();
			break;
		case 12:
			updateWatch();
			break;
		}
	}

	private void updateRecover() {
		// While no slots are loaded the recover state is frozen.
		if (GameCanvas.noSlotsLoaded()) {
			return;
		}
		if (onGround) {
			enterState(0, true);
		} else {
			setAnimation(attackFrames[9][0]);
		}
	}

	/**
	 * Both the timer step and the limit are scaled by getTeamType, so with a steady value the wait
	 * is returnDelay frames. Team type 2 and returnDelay 12 give steps of 2 to a limit of 24,
	 * which is 12 frames.
	 */
	private void updateWander() {
		timer += getTeamType();
		if (!isFacingTarget(GameCanvas.player) && canReach(detectRange, false)) {
			turnAround();
		}
		if (timer >= returnDelay * getTeamType()) {
			decideNextAction();
		}
		// Leaving the ground switches to the falling state 9, which returns to state 0 on landing.
		if (!onGround) {
			enterState(9, true);
		}
	}

	private void updatePatrol() {
		timer += getTeamType();
		if (canEngage()) {
			turnAround();
		}
		// chaseSpeedFactor acts here as the frame count of this state, scaled as in updateWander.
		if (timer >= chaseSpeedFactor * getTeamType()) {
			decideNextAction();
		}

	}

	private void updateHunt() {
		timer += getTeamType();
		if (canEngage()) {
			turnAround();
		}
		if (timer >= huntDelay * getTeamType()) {
			decideNextAction();
		}
	}

	private void updateSleep() {
		timer += getTeamType();
		// Ends early when canChase reports a wall or a drop behind the actor.
		if (timer >= sleepDelay * getTeamType() || canChase()) {
			decideNextAction();
		}
	}

	private void updateFlee() {
		// Modes 1 and 3 spawn effect 3, mode 2 spawns effect 0, and mode 0 spawns none. The player
		// can be hit on every frame of this state.
		if (this.currentMode == 1 || currentMode == 3) {
			spawnEffect(3, (short) 0);
		} else if (this.currentMode == 2) {
			spawnEffect(0, (short) 0);
		}
		if (sprite.hasFlag(4)) {
			decideNextAction();
		}
		tryHitPlayer();
	}

	private void updateBite() {
		// Only the first two bite animations can be cut short by an ambush, and rollAmbush allows
		// a single roll per animation.
		if (((animID == attackFrames[5][0] || animID == attackFrames[5][1])) && rollAmbush()) {
			enterState(3, true);
		} else if (sprite.hasFlag(4)) {
			firstTick = true;
			if (animID == attackFrames[5][0] || animID == attackFrames[5][1]) {
				enterState(0, true);
				sprite.setFlag(8);
			} else if (animID == attackFrames[5][2] || animID == attackFrames[5][5]) {
				heldTarget = (short) animID;
				setAnimation(attackFrames[5][4]);
			} else if (animID == attackFrames[5][4]) {
				if (rollChance(sightRange)) {
					enterState(8, true);
				} else {
					enterState(0, true);
				}
			}
			// Health is checked only on a frame where flag 4 is set. Death enters state 4 without
			// the default animation, and heldTarget is cleared.
			if (this.stats[1] <= 0) {
				enterState(4, false);
				if (heldTarget == attackFrames[5][2]) {
					setAnimation(attackFrames[4][1]);
				} else if (heldTarget == attackFrames[5][5]) {
					setAnimation(attackFrames[4][2]);
				} else {
					setAnimation(attackFrames[4][0]);
				}
				heldTarget = 0;
			} else if (!rollChance(pursueChance) || stats[1] > pursueLimit) {
				return;
			} else {
				return;
			}
		}
	}

	private void updateAlert() {
		if (sprite.hasFlag(4)) {
			decideNextAction();
		}
	}

	private void updateWaitTick() {
		timer += 1;
		// Counts single frames, with no team-type scaling, unlike the other timed states.
		if (timer >= this.waitDelay) {
			decideNextAction();
		}
	}

	private void updateWatch() {
		// Unloads as soon as its slot rectangle no longer overlaps the screen.
		if (!Geometry.intersects(Camera.screenBox,
				Actor.readSlotRect(classSlot, tmpRectA))) {
			unload(false);
		}
	}

	private void updateSearch() {
		if (GameCanvas.noMapLoaded()) {
			return;
		}
		if (sprite.hasFlag(4)) {
			unload(false);
		}
	}

	/**
	 * Inclusive test, so value 0 passes only on a roll of 0.
	 */
	private boolean rollChance(int value) {
		if (Geometry.randomInt(0, 100) <= value)
			return true;
		return false;
	}

	private boolean isAtMost(int value, int other) {
		if (value <= other)
			return true;
		return false;
	}

	/**
	 * True when a wall is ahead or there is no ground in front; the patrol and hunt states turn
	 * around on it.
	 */
	private boolean canEngage() {
		if (!wallAhead && groundAtFront)
			return false;
		return true;
	}

	/**
	 * True when a wall is behind or there is no ground behind.
	 */
	private boolean canChase() {
		if (!wallBehind && groundAtBack)
			return false;
		return true;
	}

	/**
	 * Mode 0 keeps the base step with moveCounter 0. Modes 1 and 2 use the fast or slow step and
	 * set moveCounter to the base step. Other values change nothing.
	 */
	private void setMovement(int type) {
		if (type == 0) {
			movementSpeed = stepSize;
			moveCounter = 0;
		} else if (type == 1) {
			movementSpeed = fastStepSize;
			moveCounter = stepSize;
		} else if (type == 2) {
			movementSpeed = slowStepSize;
			moveCounter = stepSize;
		}
	}

	// Only rolls once until the next finished animation resets firstTick.
	private boolean rollAmbush() {
		if (firstTick) {
			firstTick = false;
			// Strict comparison, unlike rollChance. A success also stuns the actor for 10 frames.
			if (Geometry.randomInt(0, 100) < ambushChance) {
				stunTimer = 10;
				return true;
			}
		}
		return false;
	}

	/**
	 * If the player is reachable and faced within stepSize, the actor switches to mode 0 and plays
	 * attackFrames[3][0]. Otherwise the animation follows the mode. Mode 0 out of reach keeps the
	 * current animation.
	 */
	private void chooseFlee(int sneakType) {
		if (canReach(stepSize, true)) {
			currentMode = 0;
			setAnimation(attackFrames[3][0]);
		} else if (sneakType == 1) {
			setAnimation(attackFrames[3][1]);
		} else if (sneakType == 2) {
			setAnimation(attackFrames[3][2]);
		} else if (sneakType == 3) {
			setAnimation(11);
		}
	}

	private void updateDefend() {
		// Flag 0x40100000 is consumed here. It gives state 7 when pendingAttack is set, otherwise
		// state 5 with the animation left as it is, and then turns the actor toward the player.
		if (isFlagSet(0x40100000)) {
			if (this.pendingAttack) {
				this.pendingAttack = false;
				enterState(7, true);
			} else {
				this.setState(5);
			}
			clearFlags(0x40100000);
			if (!isFacingTarget(GameCanvas.player)) {
				turnAround();
			}
		}
	}

	private void updateGuard() {
		if (isFlagSet(0x40080000)) {
			clearFlags(0x40080000);
		} else {
			readRect(1, tmpRectA);
			// A zero-width or zero-height rect 1 skips the whole frame.
			if (tmpRectA[0] == tmpRectA[2] || tmpRectA[1] == tmpRectA[3])
				return;
			GameCanvas.player.readRect(1, tmpRectB);
			// Touching the player in the rest animation starts the contact animation, and the end
			// of that animation restores rest.
			if (animID == hitFrames[0][0] && Geometry.intersects(tmpRectA, tmpRectB)) {
				setAnimation(hitFrames[1][0]);
			}
			if (animID == hitFrames[1][0] && sprite.hasFlag(4)) {
				setAnimation(hitFrames[0][0]);
				return;
			}
			if (!isReady())
				return;
			if (isAdjacentTo(GameCanvas.player)) {
				GameCanvas.player.tryDamage(10);
			}
		}
	}

	private void updateCircle() {
		if (isFlagSet(0x40080000)) {
			clearFlags(0x40080000);
			// params 0 to 2 come from stats; only params 1 (return speed in pixels) and 2 (hold
			// frames) are read below.
			params[0] = getStat(0x400F);
			params[1] = getStat(0x4010);
			params[2] = getStat(0x4011);
		} else {
			if (stateIds[0][0] == animID) {
				// Only the first touch triggers, because params[3] then stays 1. The actor saves
				// the player's pixel position and its own. It jumps to the player's x and the
				// vertical centre of its slot rect, and holds there until the timer reaches
				// params[2].
				if (collidesWith(GameCanvas.player) && params[3] == 0) {
					Actor.readSlotRect(classSlot, tmpRectB);
					params[4] = GameCanvas.player.posX >> 8;
					params[5] = GameCanvas.player.posY >> 8;
					params[3] = 1;
					params[6] = posX >> 8;
					params[7] = posY >> 8;
					posX = params[4] << 8;
					posY = ((tmpRectB[1] + tmpRectB[3]) / 2) << 8;
				}
				if (params[3] == 1) {
					setFlags(0x80000008);
					timer += 1;
					if (timer >= params[2]) {
						posX = params[6] << 8;
						posY = params[7] << 8;
						setAnimation(stateIds[1][0]);
					}
				}
			} else if (stateIds[1][0] == animID) {
				// Flies back to the saved player position at params[1] pixels per step and
				// switches to the end animation on arrival.
				if (moveTowards(params[4] << 8, params[5] << 8, params[1] << 8)) {
					setAnimation(stateIds[3][0]);
				}
				tryHitPlayer();
			} else if (stateIds[3][0] == animID) {
				tryHitPlayer();
				if (sprite.hasFlag(4)) {
					unload(false);
				}
			}
		}
	}

	/**
	 * Setup uses fixed thresholds and 1000 health. rollAttackKind then maps a roll of up to 30 to
	 * kind 0, up to 60 to kind 1, up to 80 to kind 2, and up to 100 to kind 10.
	 */
	private void updateSpawn() {
		if (isFlagSet(0x40080000)) {
			clearFlags(0x40080000);
			idleChance = 30;
			waitChance = 60;
			patrolChance = 80;
			wanderChance = 100;
			returnDelay = 12;
			sleepDelay = 6;
			this.stats[2] = this.stats[1] = 1000;
			pickAttack();
		} else {
			updateRestore();
			runStateFor();
		}
	}

	private void runStateFor() {
		switch (state) {
		case 0:
			updateIdle();
			break;
		case 1:
			updateGoto();
			break;
		case 2:
			updatePursue();
			break;
		case 3:
			updateLock();
			break;
		case 4:
			updateLeave();
			break;
		case 5:
			updateRetarget();
			break;
		case 10:
			updateFollow();
			break;
		case 13:
			updateFollowCharge();
			break;
		}
	}

	private void updateIdle() {
		timer += this.getTeamType();
		if (!isFacingTarget(GameCanvas.player)) {
			this.turnAround();
		}
		if (timer >= returnDelay * getTeamType()) {
			this.pickAttack();
		}
	}

	private void updateGoto() {
		if (!isFacingTarget(GameCanvas.player)) {
			this.turnAround();
		}
		// Moves at 0x600 per step (6 pixels); on arrival a new attack is picked.
		if (this.moveTowards(targetX, targetY, 0x600)) {
			this.pickAttack();
		}
	}

	private void updatePursue() {
		if (!isFacingTarget(GameCanvas.player)) {
			this.turnAround();
		}
		// Faster approach at 0xA00; arrival switches to state 3 instead of picking again.
		if (moveTowards(targetX, targetY, 0xA00)) {
			this.setAttackAnimation(3, true);
		}
	}

	private void updateLock() {
		if (sprite.hasFlag(4)) {
			// Aims 80 pixels left of and 120 pixels above the player, then follows with state 13.
			targetX = GameCanvas.player.posX - offsetX;
			targetY = GameCanvas.player.posY - offsetY;
			setAttackAnimation(13, true);
		}
		tryHitPlayer();
	}

	private void updateFollow() {
		if (moveTowards(targetX, targetY, 0x800)) {
			pickAttack();
		}
	}

	private void updateFollowCharge() {
		if (moveTowards(targetX, targetY, 0x800)) {
			setAttackAnimation(0, true);
		}
	}

	private void updateLeave() {
		if (sprite.hasFlag(4)) {
			unload(false);
		}
	}

	private void updateRetarget() {
		if (sprite.hasFlag(4)) {
			targetX = GameCanvas.player.posX - offsetX;
			targetY = GameCanvas.player.posY - offsetY;
			setAttackAnimation(13, true);
		}
	}

	private void pickAttack() {
		if (GameCanvas.noSlotsLoaded()) {
			return;
		}
		// Kind -1 does nothing.
		int attack = rollAttackKind();
		switch (attack) {
		case 0:
			if (!isFacingTarget(GameCanvas.player)) {
				this.turnAround();
			}
			this.setAttackAnimation(0, true);
			break;
		case 1:
			if (!isFacingTarget(GameCanvas.player)) {
				this.turnAround();
			}
			// Kind 1 picks a side of the player at random, 80 pixels across and 120 pixels up.
			int previousX = targetX;
			int previousY = targetY;
			randomRoll = Geometry.randomInt(0, 100);
			if (isAtMost(this.randomRoll, 50)) {
				targetX = GameCanvas.player.posX - offsetX;
			} else {
				targetX = GameCanvas.player.posX + offsetX;
			}
			targetY = GameCanvas.player.posY - offsetY;
			// Re-roll when the new target equals the previous one.
			if (previousX == targetX && targetY == previousY) {
				pickAttack();
			} else {
				setAttackAnimation(1, true);
			}
			break;
		case 2:
			// Kind 2 stays on the side of the player the actor is already on, 30 pixels across and
			// 30 pixels up.
			if (posX >= GameCanvas.player.posX) {
				targetX = GameCanvas.player.posX + sideOffsetX;
			} else {
				targetX = GameCanvas.player.posX - sideOffsetX;
			}
			targetY = GameCanvas.player.posY - sideOffsetY;
			setAttackAnimation(2, true);
			break;
		case 10:
			int dx;
			int dy;
			if (Geometry.randomInt(0, 100) < 50) {
				dx = -1;
			} else {
				dx = 1;
			}
			if (Geometry.randomInt(0, 100) < 50) {
				dy = -1;
			} else {
				dy = 1;
			}
			// Kind 10 moves 20 pixels (0x1400) diagonally in a random one of four directions.
			targetX = posX + dx * 0x1400;
			targetY = posY + dy * 0x1400;
			setAttackAnimation(10, true);
			break;
		}
	}

	public boolean setAttackAnimation(int state, boolean custom) {
		// Same pattern as enterState but reads deathFrames. States 6 and 9 have no case, so they
		// keep the current animation.
		super.setState(state);
		if (custom) {
			switch (this.state) {
			case 0:
				setAnimation(deathFrames[0][0]);
				break;
			case 1:
				setAnimation(deathFrames[1][0]);
				break;
			case 2:
				setAnimation(deathFrames[2][0]);
				break;
			case 3:
				setAnimation(deathFrames[3][0]);
				break;
			case 4:
				setAnimation(deathFrames[4][0]);
				break;
			case 5:
				setAnimation(deathFrames[5][0]);
				break;
			case 7:
				setAnimation(deathFrames[7][0]);
				break;
			case 8:
				setAnimation(deathFrames[8][0]);
				break;
			case 10:
				setAnimation(deathFrames[10][0]);
				break;
			case 11:
				setAnimation(deathFrames[11][0]);
				break;
			case 12:
				setAnimation(deathFrames[12][0]);
				break;
			case 13:
				setAnimation(deathFrames[13][0]);
				break;
			}
		}
		return true;
	}

	// Rolls 0-100 and returns the first attack kind whose threshold covers the roll.
	private int rollAttackKind() {
		int r = Geometry.randomInt(0, 100);
		if (isAtMost(r, idleChance)) {
			return 0;
		} else if (isAtMost(r, waitChance)) {
			return 1;
		} else if (isAtMost(r, patrolChance)) {
			return 2;
		} else if (isAtMost(r, wanderChance)) {
			return 10;
		} else {
			return -1;
		}
	}

	private void updateRestore() {
		// Death takes priority over pendingAttack; otherwise a 10-frame stun and state 5 follow.
		if (isFlagSet(0x40100000)) {
			if (this.stats[1] <= 0) {
				setAttackAnimation(4, true);
			} else if (this.pendingAttack) {
				this.pendingAttack = false;
				setAttackAnimation(7, true);
			} else {
				stunTimer = 10;
				setAttackAnimation(5, true);
			}
			clearFlags(0x40100000);
			// Clearing sprite flags 4 and 8 here means the new state's flag 4 checks only react to
			// a later setting of that flag.
			sprite.clearFlag(4);
			sprite.clearFlag(8);
			if (!isFacingTarget(GameCanvas.player)) {
				turnAround();
			}
		}
	}

	private void updateTouch() {
		if (GameCanvas.noMapLoaded()) {
			return;
		}
		this.applyMove();
		readRect(1, tmpRectA);
		// Moves, then checks tiles ahead; hitting a wall or leaving the screen unloads the actor.
		resolveTileCollision(tmpRectA, getFacing(), 0);
		boolean onScreen = Geometry.intersects(Camera.screenBox, tmpRectA);
		if (this.wallAhead || !onScreen) {
			unload(false);
		}
		GameCanvas.player.pushOthers();
	}

	public void updateTick() {
		if (isFlagSet(0x40080000)) {
			clearFlags(0x40080000);
		} else {
			timer += 1;
			applyMove();
			switch (state) {
			case 0:
				if (wallAhead) {
					this.turnAround();
					this.velX /= 2;
				}
				// On landing while falling, horizontal speed under 128 is zeroed. A moving bomb
				// bounces up at a third of its fall speed and keeps half its horizontal speed:
				// velY 300 and velX 200 become -100 and 100. A stopped bomb is launched at
				// -accelY.
				if (velY > 0 && onGround) {
					if (velX < 128 && velX > -128) {
						velX = 0;
						this.sprite.elapsed = -1;
					}
					if (velX != 0) {
						velY /= -3;
						velX /= 2;
					} else {
						velY = -accelY;
					}
				}
				if (tickCounter(30)) {
					setState(1); // the fuse has burnt: explode
					setAnimation(1);
				}
				readRect(1, tmpRectA);
				// Walks the active-actor list through actorNext until -1, looking for a living,
				// unstunned actor whose type flag 1 and flag 0x80000008 are set.
				for (int index = GameCanvas.firstActiveActor; index != -1; index = GameCanvas.actorNext[index]) {
					Actor other = GameCanvas.actors[index];
					if (other != this) {
						if ((ActorType.typeFlags[other.classID] & 1) != 0
								&& other.stats[1] > 0 && other.stunTimer <= 0
								&& other.isFlagSet(0x80000008)) {
							if (isAdjacentFacing(other)) {
								setState(1); // touched an enemy: explode
								setAnimation(1);
							}
						}
					}
				}
				break;
			case 1:
				// Each exploding frame can hit the player and push nearby actors; the bomb unloads
				// when flag 4 is seen.
				tryHitPlayer();
				pushOthers();

				if (sprite.hasFlag(4)) {
					unload(false);
				}
				break;
			}
		}
	}
}
