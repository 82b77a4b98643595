/*
 * Holds the per-frame state of one game object: fixed-point position and velocity, a flag word
 * that is partly saved back into a shared slot table, an Animation whose boxes give its collision
 * rectangles, and a stats array that includes health. load binds an instance to an actor slot and
 * reads its spawn record from ActorType.slotData; reset then sets up motion and animation, and
 * unload writes the flags back and hands the slot to GameCanvas. Movement runs through applyMove:
 * when tile resolution is enabled, computeMove and resolveAxis trim the step against the tile map,
 * resolveTileCollision refreshes the contact booleans, and commitMove adds the result. Combat
 * copies the attacker's current frame data into the target's statsArr, and the target applies it
 * later in tryStart. The static tmpRectA and tmpRectB scratch arrays are shared by every instance,
 * so each rectangle helper overwrites what the previous one left there.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;


public class Actor implements Screen {

	/**
	 * When true, tryDamage still applies the health change but skips setting its flag.
	 */
	public boolean dormant = false;

	public int spawnCount;

	public static Actor playerActor;

	public static Actor sharedActor;

	/**
	 * Built lazily by reset from ActorType.animationData. Its boxes array holds two rectangles
	 * relative to the actor's position: entries 0..3 are read for state 1 and entries 4..7 for any
	 * other state, and turnAround also mirrors entries 8 and 9.
	 */
	public Animation sprite;

	/**
	 * Index into GameCanvas.actors, or negative when the instance is not bound. load refuses to
	 * run while it is non-negative.
	 */
	public int activeSlot;

	/**
	 * Index into ActorType.slotOffsets, which gives where this actor's record starts in slotData.
	 * A negative value marks a spawned copy; getStat then reads the record of linkedSlot instead.
	 */
	public int classSlot;
	public int classID;

	/**
	 * checkCollision fires ActorEvents only while this is above -1; spawnFrom sets it to -1.
	 */
	public int linkIndex;
	public int linkedSlot = -1;

	public int tableIndex;

	// positions and speeds are fixed point with 8 fraction bits
	public int posX;
	public int posY;
	public int startX;
	public int startY;
	public int velX;
	public int velY;
	public int accelX;
	public int accelY;
	public int maxSpeed;
	/**
	 * Loaded from record offset 3; setState writes each new value back to that offset.
	 */
	public int state;
	public int spriteDataId;
	public int animID;
	/**
	 * While positive, tryDamage and changeHealth ignore damage. decrementTimer counts it down and
	 * stops at zero.
	 */
	public int stunTimer;
	public boolean attackQueued;

	/**
	 * Shared scratch rectangles. collidesWith, isAdjacentTo, checkContacts, applyMove, overlapsBox
	 * and others all overwrite them, so a result must be used before the next helper runs.
	 */
	public static short[] tmpRectA = new short[4];
	public static short[] tmpRectB = new short[4];

	/**
	 * Written only through setFlags and clearFlags, which keep the low 30 bits. The bits kept by
	 * the mask 805306623 (the low eight bits plus bits 28 and 29) are copied to record offset 2 by
	 * unload and startFollow.
	 */
	public int flags;

	public int timer;

	/**
	 * updateKnockback clears this, and lowers ActorEvents.knockbackCount, once both knock timers
	 * are spent.
	 */
	public boolean knocked;

	/**
	 * A distance budget in fixed point. Each updateKnockback call subtracts the absolute
	 * horizontal speed from it.
	 */
	public int knockTimerX;

	public int knockTimerY;

	/**
	 * Makes updateEffect run. It is cleared, and ActorEvents.effectCount decremented, when
	 * stunFrames reaches zero.
	 */
	public boolean animating;

	public int nextAnimId;
	public int loopAnimId;
	public int frozenTimer;
	public int stunFrames;
	public boolean resumeOnEnd;
	/**
	 * Set by resolveAxis when the vertical probe moves downward. While it is set,
	 * resolveTileCollision counts tiles whose value is 17 as ground.
	 */
	public boolean edgeFlag;

	/**
	 * Indices used here: 1 and 2 are health and its maximum, 3 and 4 a second clamped pair, 7 and
	 * 15 the level-up counter and threshold, 19 the level, 25 and 26 the state pair recorded by
	 * setState, and 27 to 32 the path playback fields.
	 */
	public short stats[] = new short[39];

	public int[] params = new int[23];

	public boolean initialized;

	public int prevState;

	/**
	 * Row of ActorType.scripts inside the current GameCanvas.scriptGroup, or -1 when no script is
	 * running. release refuses while a script group is active and this is set.
	 */
	public int pathIndex;

	/**
	 * Current 9-byte step within that script row; stepScript moves it one step at a time in either
	 * direction.
	 */
	public int scriptIndex = 0;

	public byte blockMasksA[][], blockMasksB[][];

	public short lastStatus;
	public short unused = 0;

	public byte extraData[];

	public boolean collided;

	public Vector bubbles = new Vector();

	/**
	 * A packed word. The low byte sets the vertical camera step, the next byte the horizontal
	 * step, and the top byte selects modes. updateCamera resets it to 0 on any call where no mode
	 * bit is set.
	 */
	public static int cameraMode;

	/**
	 * Supplies the low two bytes to updateCamera whenever cameraMode's own byte is zero.
	 */
	public int lastMode;
	public static int cameraTargetX;
	public static int cameraTargetY;
	public int cameraOffsetY;

	/**
	 * Displacement for the next commitMove, in fixed point. computeMove or applyMove fill it, and
	 * commitMove zeroes it after use.
	 */
	public int pendingDX;
	public int pendingDY;

	public short rectCur[] = new short[4];
	/**
	 * Bounds for a single resolveAxis call. resolveAxis calls setClampBox(null) after using it, so
	 * a box applies to one move only.
	 */
	public short clampBox[] = new short[4];
	public boolean hasClampBox;

	/**
	 * Bit 16777216 makes applyMove resolve against tiles, bit 32 makes commitMove skip the
	 * position and velocity update, and bit 1 makes computeMove probe vertically even when the
	 * actor is not moving vertically.
	 */
	public int moveFlags;
	/**
	 * Extra velocity added only for the next computeMove. applyMove zeroes both components after
	 * committing.
	 */
	public int extraVelX;
	public int extraVelY;
	/**
	 * Read only by computeMove: it picks an upward probe of 20 pixels instead of a downward one.
	 */
	public boolean facingLeft;

	/**
	 * Result bits of the last computeMove: 1 for the forced probe, 4 and 8 for horizontal and
	 * vertical stops or ground snapping, 64 or 128 depending on TileMap.lastFlags in groundY, and
	 * 256 for tile types 8 and 9.
	 */
	public int collisionFlags;

	private int lastRectA[] = new int[4];
	private int tileRectPrev[] = new int[4];
	private short tileRect[] = new short[4];
	/**
	 * This flag and the booleans after it are outputs of resolveTileCollision. resetCollision
	 * clears them at the start of every scan.
	 */
	public boolean hitSpecial;
	public boolean wallAhead;
	public boolean hardWallAhead;
	public boolean wallAtTop;
	public boolean wallBehind;
	public boolean hardWallBehind;
	public boolean hitCeiling;
	public boolean onGround;
	public boolean onHardGround;
	public boolean groundAtMiddle;
	public boolean groundAtFront;
	public boolean groundAtBack;
	public boolean contactFront;
	public boolean contactBehind;
	public boolean groundContact;
	public boolean ceilingContact;
	public boolean wallAtBottom;
	public boolean hitSlope;
	public boolean hitHigh;

	/**
	 * Fixed-point contact point recorded by the last matching tile in resolveTileCollision.
	 */
	public int anchorX;
	public int pivotY;
	public boolean hitPlatform;
	public boolean pathClear;
	public boolean hitLadderTop;
	public boolean hitLadder;
	public int pivotX;
	public int contactX;
	public int platformDir;
	public boolean hitFloor;
	public int moveDirX;
	public boolean hitBonus;

	/**
	 * Bit sets tested against 1 << tileType. tileFlags turns wallMask into result bit 4, solidMask
	 * into bit 8 and groundMask into bit 512.
	 */
	public static int groundMask = 131072;
	public static int solidMask = 101504;
	public static int wallMask = 101376;

	/**
	 * Turn a tile index into the pixel edge that touches it: (tile + A) * 16 + B. For right or
	 * bottom edges, tile 5 gives 79, the last pixel before the tile; for left or top edges it
	 * gives 96, the first pixel after it.
	 */
	private static final short rectOffsetA[] = { 1, 1, 0, 0 };
	private static final short rectOffsetB[] = { 0, 0, -1, -1 };

	/**
	 * Hit snapshot filled by snapshotFrom and used by tryStart: [0] is the animation to play, [1]
	 * the sprite hold time, [2] the signed push, [3] the damage and [4] the facing.
	 */
	public int statsArr[] = new int[5];
	/**
	 * When non-zero, replaces getFacing as the direction in applyMoveStep. Every setAnimation call
	 * resets it to 0.
	 */
	public int facingOffset;
	public boolean ready;
	public boolean prevReady;
	// the projectile slot that homes in on this actor
	public int ownerSlot = -1;
	/**
	 * Set to 10 by resolveCollision for the side on which this actor was placed against the other,
	 * and to -1 otherwise: A means to its right, C to its left, B below it and D on top of it.
	 */
	public byte jumpDirA;
	public byte jumpDirB;
	public byte jumpDirC;
	public byte jumpDirD;
	/**
	 * Bits read by resolveCollision: 2 allows landing on top, 1 allows bouncing off the underside,
	 * and 4 or 8 allow horizontal placement.
	 */
	public int contactMask;
	/**
	 * The actor that updateContact resolves against and that isTargeting compares with.
	 */
	public Actor ownerActor;

	/**
	 * Gates the path step that updateAllowed runs each call.
	 */
	public boolean canUpdatePos = true;

	/**
	 * Built by buildPath from FrameTable.pathSets[stats[27]]; the row layout is described at
	 * advancePath.
	 */
	private short pathTable[][];
	public int pathLoops = 0;

	public static int ANIM_FLAG_A = 16411;
	public static int ANIM_FLAG_B = 16412;
	public static int maxTypes = 2;
	/**
	 * Returned by getLayers.
	 */
	public static final byte defaultLayers[] = new byte[] { 2, 3, 8, 9, 7 };

	/**
	 * Floating texts. Each entry is a String[3] of text, rise counter and digit layer; see
	 * drawBubbles.
	 */
	public Vector messages = new Vector();
	/**
	 * Id of the emote being shown, or -1 when there is none.
	 */
	public int emoteId = -1;

	public Animation emote;

	public boolean inLadder;

	public short hitCount;
	public boolean busy;

	public static byte maxSkillSlots = 5;
	/**
	 * Each entry holds a link id for spawnFrom, and becomes -1 once tryUseSkill has used it.
	 */
	public int skillCooldowns[] = new int[Actor.maxSkillSlots];
	/**
	 * canUseSkill(0) succeeds when health is at or below this value.
	 */
	public static short skillThreshold;
	public short bounceX;
	public short prevHp;
	public short pendingHp;
	public short damageTaken;

	/**
	 * Set by reset. pushOthers skips actors whose flag is false.
	 */
	public boolean alive = false;
	public boolean noEvent;
	/**
	 * Call counter for tickCounter.
	 */
	private int waitCounter = 0;

	/**
	 * Must follow load or spawnFrom, which set the position, class, sprite id and animation. The
	 * flag set before setAnimation lets the first animation load its velocity record through
	 * applyAnimSpeed. The actor registers with ActorEvents and finally runs updateAllowed once, so
	 * the first path or hit step happens immediately.
	 */
	public void reset() {
		this.velX = 0;
		this.velY = 0;
		this.accelX = 0;
		this.accelY = 0;
		this.stunTimer = 0;
		this.maxSpeed = ActorType.speeds[this.classID];
		this.timer = 0;
		this.setFlags(1077936128);
		this.startX = this.posX;
		this.startY = this.posY;
		this.attackQueued = false;
		this.linkedSlot = -1;
		this.knocked = false;
		this.animating = false;
		this.edgeFlag = false;
		this.busy = false;
		this.alive = true;
		this.ready = false;
		if (ActorType.animationData == null)
			;
		if (this.sprite == null && this.spriteDataId != -1) {
			this.sprite = new Animation(ActorType.animationData[this.spriteDataId], this.posX >> 8, this.posY >> 8);
		}
		for (int n = 0; n < this.params.length; ++n) {
			this.params[n] = 0;
		}
		this.pathIndex = -1;
		this.ownerActor = null;
		this.messages.removeAllElements();
		this.setAnimation(this.animID);
		ActorEvents.register(this);
		this.setFlags(1074266112);
		this.initialized = true;
		this.updateAllowed();
	}

	/**
	 * Returns false, keeping the slot, when the actor is not bound, is scripted while a script
	 * group is active, or has the tested flag. Otherwise it only marks activeSlot as -1; unlike
	 * unload, it neither calls GameCanvas.deactivateActor nor writes flags back.
	 */
	public boolean release() {
		if (this.activeSlot < 0) {
			return false;
		}
		if (GameCanvas.scriptGroup >= 0 && this.pathIndex >= 0) {
			return false;
		}
		if (this.isFlagSet(-2147483392)) {
			return false;
		}
		this.activeSlot = 0xFFFFFFFF;
		return true;
	}

	/**
	 * Fails when the actor is already bound. For a record slot it reads offset 2 for flags, 0 for
	 * class, 8 and 9 for whole-pixel position (shifted into fixed point), 5 for link, 14 for
	 * table, 7 for animation and 3 for state.
	 */
	public boolean load(int actorSlot, int classSlot, boolean dead) {
		if (this.activeSlot >= 0) {
			return false;
		}
		this.classSlot = classSlot;
		if (this.classSlot >= 0) {
			this.flags = this.getStat(2);
			// A record carrying the flag that unload and startFollow set is refused unless dead is
			// true. isFlagSet returns false when no map is loaded, so the check passes then.
			if (!dead && this.isFlagSet(-2147483646)) {
				return false;
			}
			if (classSlot == 59) {
				int breakpoint = 0;
			}
			this.classID = this.getStat(0);
			this.posX = this.getStat(8) << 8;
			this.posY = this.getStat(9) << 8;
			this.linkIndex = this.getStat(5);
			this.tableIndex = this.getStat(14);
			this.spriteDataId = ActorType.spriteIds[this.classID];
			if (Assert.enabled) {
				if (this.isFlagSet(-2147483640) && this.spriteDataId > 0
						&& ActorType.animationData[this.spriteDataId] == null) {
					System.out.println("you are a foolish pig");
					System.out.println("m_classID>>=" + this.classID + "   Animationsi's flag is not seleceted");
				}
			}
			this.animID = this.getStat(7);
			this.state = this.getStat(3);
		} else {
			this.flags = -2147483636;
		}
		this.activeSlot = actorSlot;
		return true;
	}

	/**
	 * Also clears the player's ownerActor when it points here, so the player no longer resolves
	 * against this actor. Nulling the sprite makes the next reset build a fresh Animation.
	 */
	public void clearLinks() {
		if (this.ownerActor != null) {
			this.ownerActor = null;
		}
		if (GameCanvas.player.ownerActor == this) {
			GameCanvas.player.ownerActor = null;
		}
		if (this.sprite != null) {
			this.sprite.reset();
			this.sprite = null;
		}
	}

	/**
	 * The flag changes are copied to record offset 2, so a later load of the same record sees
	 * them.
	 */
	public void unload(boolean dead) {
		if (this.activeSlot < 0) {
			return;
		}
		this.setFlags(-2147483520);
		this.clearFlags(-2147483392);
		this.setFlags(-2147483646);
		if (dead) {
			this.setFlags(-2147483584);
		}
		this.velX = 0;
		if (this.classSlot >= 0) {
			this.writeSlot((short) 2, this.flags & 805306623);
		}
		// The successor is read before deactivation so that, when GameCanvas.updateCursor was on
		// this slot, iteration continues at the next actor.
		int activeActor = this.activeSlot;
		int nextActor = GameCanvas.actorNext[activeActor];
		if (GameCanvas.deactivateActor(this.activeSlot) != null) {
			this.clearLinks();
			if (GameCanvas.updateCursor == activeActor) {
				GameCanvas.updateCursor = nextActor;
			}
		}
		this.writeSlot((short) 2, this.flags & 805306623);
	}

	/**
	 * The offset is masked to 0..255 and added to the record start; the value is truncated to a
	 * short.
	 */
	public void writeSlot(short offset, int value) {
		if (this.classSlot < 0) {
			return;
		}
		if (this.classSlot >= 0) {
			ActorType.slotData[(offset & 255) + ActorType.slotOffsets[this.classSlot]] = (short) value;
		}
	}

	public static void writeSlotOf(int classSlot, short offset, int value) {
		if (classSlot < 0) {
			return;
		}
		ActorType.slotData[(offset & 255) + ActorType.slotOffsets[classSlot]] = (short) value;
	}

	/**
	 * True only when every requested bit within the low 30 is set; for example, -2147483647 tests
	 * just bit 0. Always false when no map is loaded.
	 */
	public boolean isFlagSet(int flag) {
		if (GameCanvas.noMapLoaded()) {
			return false;
		}
		flag &= 1073741823;
		return (this.flags & flag) == flag;
	}

	/**
	 * Applies the same test to the word saved at record offset 2, using the same mask that unload
	 * writes with, and skips the map check.
	 */
	public boolean slotFlagSet(int classSlot, int flag) {
		return (ActorType.slotData[2 + ActorType.slotOffsets[classSlot]] & (flag &= 805306623)) == flag;
	}

	/**
	 * A zero direction leaves both the flag and the sprite direction unchanged.
	 */
	public void face(int dir) {
		if (dir < 0) {
			this.setFlags(-2147483647);
			if (this.sprite != null) {
				this.sprite.setDirection(-1);
			}
		} else if (dir > 0) {
			this.clearFlags(-2147483647);
			if (this.sprite != null) {
				this.sprite.setDirection(1);
			}
		}
	}

	public int getFacing() {
		return !this.isFlagSet(-2147483647) ? 1 : -1;
	}

	/**
	 * Only exactly 1 maps to 1; every other value, including 0, gives -1.
	 */
	public int facingFor(int x2) {
		if (x2 == 1) {
			return 1;
		}
		return -1;
	}

	/**
	 * Takes whole pixels and stores them in fixed point.
	 */
	public void setPos(int x2, int y2) {
		this.posX = x2 << 8;
		this.posY = y2 << 8;
	}

	/**
	 * Facing is +1 or -1, and XOR with -1 flips the sign bit, so the result is negative when the
	 * other actor lies on the facing side. For example, facing +1 at 100 with the other at 150
	 * gives true; at equal positions the result is false facing +1 and true facing -1.
	 */
	public boolean isFacingTarget(Actor other) {
		return (this.posX - other.posX ^ this.getFacing()) < 0;
	}

	/**
	 * The top two bits are dropped, so the negative constants used as arguments contribute only
	 * their low bits.
	 */
	public void setFlags(int flags) {
		this.flags |= (flags &= 1073741823);
	}

	public void clearFlags(int flags) {
		this.flags &= (flags &= 1073741823) ^ 0xFFFFFFFF;
	}

	/**
	 * Tests type-wide flags from ActorType.typeFlags for the class, not the per-actor flag word;
	 * any overlapping bit counts.
	 */
	public boolean hasFlag(int mask) {
		if ((ActorType.typeFlags[this.classID] & mask) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Compares the first box of each actor in world pixels.
	 */
	public boolean collidesWith(Actor other) {
		this.readRect(1, Actor.tmpRectA);
		other.readRect(1, Actor.tmpRectB);
		return Geometry.intersects(Actor.tmpRectA, Actor.tmpRectB);
	}

	/**
	 * Copies record offsets 10..13, the rectangle that applyStats writes.
	 */
	public static short[] readSlotRect(int classSlot, short[] rect) {
		System.arraycopy(ActorType.slotData, ActorType.slotOffsets[classSlot] + 10, rect, 0, 4);
		return rect;
	}

	/**
	 * Spawned copies read the template record named by linkedSlot; when that is also negative,
	 * readSlotOf returns 0.
	 */
	public short getStat(int offset) {
		if (this.classSlot < 0) {
			return this.readSlotOf(offset, this.linkedSlot);
		}
		return ActorType.slotData[(offset & 255) + ActorType.slotOffsets[this.classSlot]];
	}

	public short readSlotOf(int offset, int classSlot) {
		if (classSlot < 0) {
			return 0;
		}
		return ActorType.slotData[(offset & 255) + ActorType.slotOffsets[classSlot]];
	}

	/**
	 * State 1 selects boxes 0..3 and any other value selects 4..7. The result is translated into
	 * world pixels. readRectInto and readRectAlt copy the same entries but leave them relative to
	 * the actor.
	 */
	public void readRect(int state, short out[]) {
		int boxOffset = 4;
		if (state == 1) {
			boxOffset = 0;
		}
		int off = boxOffset;
		System.arraycopy(this.sprite.boxes, off, out, 0, 4);
		Geometry.translate(out, this.posX >> 8, this.posY >> 8);
	}

	public void readRectInto(int state, short out[]) {
		int boxOffset = 4;
		if (state == 1) {
			boxOffset = 0;
		}
		int off = boxOffset;
		System.arraycopy(this.sprite.boxes, off, out, 0, 4);
	}

	public void setPosX(int x2) {
		this.posX = x2;
	}

	public void readRectAlt(int state, short out[]) {
		int boxOffset = 4;
		if (state == 1) {
			boxOffset = 0;
		}
		int off = boxOffset;
		System.arraycopy(this.sprite.boxes, off, out, 0, 4);
	}

	/**
	 * The record's first four bytes are whole-pixel values. The x components are negated when the
	 * actor faces left, so a byte of 3 becomes velX 768, or -768 when facing left.
	 */
	public void applyAnimSpeed() {
		byte[] speed = this.sprite.getRecord();
		this.velX = speed[0] << 8;
		this.velY = speed[1] << 8;
		this.accelX = speed[2] << 8;
		this.accelY = speed[3] << 8;
		if (this.isFlagSet(-2147483647)) {
			this.velX = -this.velX;
			this.accelX = -this.accelX;
		}
	}

	/**
	 * Rejects -1. Otherwise it saves the state to record offset 3, records the previous and new
	 * states in stats[26] and stats[25] for checkCollision, and resets timer. State 4 additionally
	 * runs the onStateChanged hook and sets a flag. It requires a sprite.
	 */
	public boolean setState(int skill) {
		if (skill == -1) {
			return false;
		}
		this.writeSlot((short) 3, skill);
		this.prevState = this.state;
		this.state = skill;
		this.sprite.clearFlag(15);
		this.setCollisionRef((short) this.prevState, (short) this.state);
		this.timer = 0;
		if (skill == 4) {
			this.onStateChanged();
			this.setFlags(1075838976);
		}
		return true;
	}

	public void setAnimation(int animID) {
		this.animID = animID;
		if (this.sprite == null) {
			System.out.println("actorID>>>" + this.classSlot
					+ ">>>>\u7684\u52a8\u753b\u6570\u636e\u4e3anull");
			return;
		}
		// The direction and position are pushed into the sprite before setAction, so the new
		// action starts where the actor stands.
		this.sprite.setDirection(this.getFacing());
		this.sprite.setPosition(this.posX >> 8, this.posY >> 8);
		if (animID == 0) {
			int breakpoint = 0;
		}
		this.sprite.setAction(animID);
		// The velocity record is applied only when the flag is already set, and it is set right
		// after. Every call after the first therefore loads the new animation's speeds.
		if (this.isFlagSet(1077936128)) {
			this.applyAnimSpeed();
		}
		this.setFlags(1077936128);
		this.facingOffset = 0;
	}

	/**
	 * The frame flag is set before the action changes. A frameCounter of -1 keeps the sequence
	 * index that setAction chose.
	 */
	public void setAnimFrame(int animID, int frameIndex, int frameCounter) {
		if (this.sprite == null) {
			return;
		}
		this.sprite.setFlag(frameIndex);
		this.setAnimation(animID);
		if (frameCounter != -1) {
			this.sprite.sequenceIndex = frameCounter;
		}
	}

	public void updateAnim() {
		if (GameCanvas.noMapLoaded()) {
			return;
		}
		if (this.sprite == null) {
			return;
		}
		this.sprite.update();
	}

	/**
	 * Runs only in scene 4 while no knockback or effect is pending. It tests the player against
	 * this actor's record rectangle rather than its sprite box, and on overlap hands control to
	 * startFollow.
	 */
	public void tryAttackPlayer() {
		if (GameCanvas.noSlotsLoaded()) {
			return;
		}
		if (GameCanvas.sceneId != 4) {
			return;
		}
		if (ActorEvents.knockbackCount != 0) {
			return;
		}
		if (ActorEvents.effectCount != 0) {
			return;
		}
		if (this.isOverlapping(GameCanvas.player)) {
			this.startFollow();
		}
	}

	/**
	 * Acts only while the player's health is positive. Any other scripted actor is unloaded first.
	 * This record is then flagged (the flag that makes load refuse it) and saved, and the script
	 * group, owner slot and actor are recorded with scriptTime reset to -1.
	 */
	public void startFollow() {
		if (GameCanvas.player.stats[1] > 0) {
			if (GameCanvas.scriptActor != null && GameCanvas.scriptActor != this) {
				GameCanvas.scriptActor.pathIndex = -1;
				GameCanvas.scriptActor.unload(false);
			}
			this.setFlags(-2147483646);
			if (this.classSlot >= 0) {
				this.writeSlot((short) 2, this.flags & 805306623);
			}
			GameCanvas.scriptGroup = GameCanvas.findLevelForActor(this.classSlot);
			GameCanvas.scriptOwnerSlot = this.classSlot;
			GameCanvas.scriptActor = this;
			GameCanvas.scriptTime = -1;
		}
	}

	// each script step is 9 bytes: time, action, direction, x, y, control flags
	public void stepScript() {
		// Each pass of the loop below moves scriptIndex one step toward the step whose time window
		// holds GameCanvas.scriptTime.
		if (GameCanvas.noSlotsLoaded()) {
			return;
		}
		byte[] script = ActorType.scripts[GameCanvas.scriptGroup][this.pathIndex];
		int len = script.length / 9;
		int off;
		while (true) {
			off = this.scriptIndex * 9;
			byte stepFlags = script[off + 8];
			// On an exact time match the step's effects run only on frames divisible by 3, but the
			// search ends either way.
			if (GameCanvas.scriptTime == Geometry.toShort(script[0 + off], script[0 + off + 1])) {
				if (GameCanvas.frameCount % 3 == 0) {
					// Flag byte: bit 2 clears the flag instead of setting it, bit 1 sets the
					// facing flag, bit 8 ends the script and keeps the actor, and bit 4 ends it
					// and unloads the actor unless it owns the script.
					if ((stepFlags & 2) == 2) {
						this.clearFlags(-2147483640);
					} else {
						this.setFlags(-2147483640);
					}
					if ((stepFlags & 1) == 1) {
						this.setFlags(-2147483647);
					} else {
						this.clearFlags(-2147483647);
					}
					if ((stepFlags & 8) == 8) {
						this.pathIndex = -1;
						return;
					}
					if ((stepFlags & 4) == 4 && this.classSlot != GameCanvas.scriptOwnerSlot) {
						this.pathIndex = -1;
						this.unload(false);
						return;
					}
					// Byte 2 is the animation to play. For classes in category 2 some values also
					// switch letterboxing, the view mode or GameCanvas.scriptSwitch, and other
					// values end the level when spriteDataId is 3.
					int speedOffset = script[2 + off] & 255;
					this.posX = Geometry.toShort(script[off + 4], script[off + 4 + 1]) << 8;
					this.posY = Geometry.toShort(script[off + 6], script[off + 6 + 1]) << 8;
					if (ActorType.categories[this.classID] == 2) {
						if (speedOffset == 1) {
							Renderer.setLetterbox(true);
						} else if (speedOffset == 2) {
							Renderer.setLetterbox(false);
						}
						if (speedOffset == 9) {
							Renderer.setViewMode(1);
						} else if (speedOffset == 10) {
							Renderer.setViewMode(2);
						} else if (speedOffset == 11) {
							Renderer.setViewMode(0);
						} else if (speedOffset == 12) {
							GameCanvas.scriptSwitch = false;
						} else if (speedOffset == 13) {
							GameCanvas.scriptSwitch = true;
						} else if (this.spriteDataId == 3) {
							GameCanvas.endLevel();
						}
					}
					this.setAnimation(speedOffset);
				}
				break;
			}
			// Stops searching once scriptTime is past the final step's time (read as unsigned) or
			// lies strictly between the current step and the next.
			if (GameCanvas.scriptTime > (Geometry.toShort(script[script.length - 9 + 0], script[script.length - 9 + 0 + 1])
					& 65535)
					|| GameCanvas.scriptTime > Geometry.toShort(script[0 + off], script[0 + off + 1])
							&& GameCanvas.scriptTime < Geometry.toShort(script[0 + off + 9], script[0 + off + 1 + 9])) {
				break;
			}
			// Before the current step: step back once. Falling below step 0 clears the flag, pins
			// the index to 0 and returns without moving the actor.
			if (GameCanvas.scriptTime < Geometry.toShort(script[0 + off], script[0 + off + 1])) {
				--this.scriptIndex;
				if (this.scriptIndex < 0) {
					this.clearFlags(-2147483640);
					this.scriptIndex = 0;
					return;
				}
				continue;
			}
			// At or past the next step's time: advance. An equal time is then matched exactly on
			// the next pass.
			if (GameCanvas.scriptTime >= Geometry.toShort(script[0 + off + 9], script[0 + off + 1 + 9])) {
				++this.scriptIndex;
			}
		}
		// Any velocity or acceleration takes over from the script path. Otherwise the position is
		// interpolated in pixels and shifted into fixed point at the end.
		if (this.velX != 0 || this.velY != 0 || this.accelX != 0 || this.accelY != 0) {
			this.velX += this.scaleMove(this.accelX);
			this.velY += this.scaleMove(this.accelY);
			this.posX += this.scaleMove(this.velX);
			this.posY += this.scaleMove(this.velY);
		} else if (this.scriptIndex < len - 1) {
			// interpolate between this step and the next one
			int curX = Geometry.toShort(script[off + 4], script[off + 4 + 1]);
			int curY = Geometry.toShort(script[off + 6], script[off + 6 + 1]);
			int nextX = Geometry.toShort(script[off + 4 + 9], script[off + 4 + 9 + 1]);
			int nextY = Geometry.toShort(script[off + 6 + 9], script[off + 6 + 9 + 1]);
			int t0 = Geometry.toShort(script[off + 0 + 9], script[off + 0 + 1 + 9]);
			int t1 = Geometry.toShort(script[0 + off], script[0 + off + 1]);
			// Worked example: a step at time 10 at x 100 and the next at time 14 at x 140 give a
			// total of 12 frames; at frameCount 36, elapsed is 6 and x becomes 100 + 40 * 6 / 12 =
			// 120.
			int total = (t0 - t1) * 3;
			int elapsed = GameCanvas.frameCount - Geometry.toShort(script[0 + off], script[0 + off + 1]) * 3;
			this.posX = curX + (nextX - curX) * elapsed / total << 8;
			this.posY = curY + (nextY - curY) * elapsed / total << 8;
		}
	}

	/**
	 * Integer division truncates toward zero, so in slow motion 256 becomes 85 and -256 becomes
	 * -85.
	 */
	public int scaleMove(int dy) {
		if (Renderer.slowMotion) {
			return dy / 3;
		}
		return dy;
	}

	/**
	 * Triggers events only for linked actors that have not yet collided while ActorEvents is not
	 * suspended. The state pair recorded in stats[25] and stats[26] is reset to -1 after each
	 * trigger. Returns true only when the trigger set collided.
	 */
	public final boolean checkCollision() {
		if (this.linkIndex > -1 && !this.collided && !ActorEvents.suspended) {
			ActorEvents.trigger(this);
			this.clearCollision();
			if (this.collided) {
				return true;
			}
		}
		return false;
	}

	private void setCollisionRef(short id, short type) {
		this.stats[25] = type;
		this.stats[26] = id;
	}

	private void clearCollision() {
		this.stats[25] = -1;
		this.stats[26] = -1;
	}

	public void updateCamera() {
		// The top byte comes from cameraMode. The low byte and the second byte each come from
		// cameraMode when non-zero, otherwise from lastMode.
		int cameraMask = Actor.cameraMode & -16777216
				| ((Actor.cameraMode & 0xff) != 0 ? Actor.cameraMode : this.lastMode) & 0xff
				| ((Actor.cameraMode & 0xff00) != 0 ? Actor.cameraMode : this.lastMode) & 0xff00;
		if ((cameraMask & 268435456) != 0 || (cameraMask & 1073741824) != 0) {
			if ((cameraMask & 536870912) != 0) {
				this.cameraOffsetY = Camera.centerY;
			}
		} else {
			// A low byte of 8 centres on the actor; each unit away moves the target by
			// CAMERA_STEP_Y, so 10 gives posY minus two steps.
			this.cameraOffsetY = (this.posY >> 8) - ((cameraMask & 0xff) - 8) * Screen.CAMERA_STEP_Y;
		}
		// The second byte works the same way around 8: 0x0A gives (0x0A00 - 0x800) >> 8 = 2 steps.
		// The result is mirrored for a left-facing actor only when the byte came from lastMode.
		int dx = ((cameraMask & 0xff00) - 2048 >> 8) * Screen.CAMERA_STEP_X;
		if (this.getFacing() == -1 && (Actor.cameraMode & 0xff00) == 0) {
			dx = -dx;
		}
		int ax = (this.posX >> 8) - dx;
		// Mode bits fix x at cameraTargetX (and pin the actor on screen), fix y at cameraTargetY,
		// or fix both; bit 1073741824 holds the current camera centre instead.
		if ((cameraMask & 33554432) != 0) {
			ax = Actor.cameraTargetX;
			this.clampToCameraX();
		} else if ((cameraMask & 67108864) != 0) {
			this.cameraOffsetY = Actor.cameraTargetY;
		} else if ((cameraMask & 134217728) != 0) {
			ax = Actor.cameraTargetX;
			this.cameraOffsetY = Actor.cameraTargetY;
			this.clampToCameraX();
		}
		if ((cameraMask & 1073741824) != 0) {
			ax = Camera.centerX;
			this.cameraOffsetY = Camera.centerY;
		}
		Camera.focus(ax, this.cameraOffsetY);
		// With no mode bit set, cameraMode resets to 0, so step bytes written without a mode bit
		// last for one call.
		if ((cameraMask & 33554432) == 0 && (cameraMask & 67108864) == 0 && (cameraMask & 134217728) == 0
				&& (cameraMask & 268435456) == 0 && (cameraMask & 1073741824) == 0 && (cameraMask & 536870912) == 0) {
			Actor.cameraMode = 0;
		}
	}

	/**
	 * Keeps the leading box edge within 120 pixels of Camera.centerX, but only while the actor is
	 * still or moving outward, and stops its x motion. For example, centre 200 and edge offset -10
	 * put the left limit at 90 px, which is 23040 in fixed point.
	 */
	public void clampToCameraX() {
		short halfW = this.getFacing() == 1 ? this.sprite.boxes[0] : this.sprite.boxes[2];
		if (this.posX <= Camera.centerX - 120 + Math.abs(halfW) << 8 && this.velX <= 0) {
			this.posX = Camera.centerX - 120 + Math.abs(halfW) << 8;
			this.accelX = 0;
			this.velX = 0;
		} else if (this.posX >= Camera.centerX + 120 - Math.abs(halfW) << 8 && this.velX >= 0) {
			this.posX = Camera.centerX + 120 - Math.abs(halfW) << 8;
			this.accelX = 0;
			this.velX = 0;
		}
	}

	/**
	 * Same limit against bounds[0] and bounds[2], but velocity and acceleration are left as they
	 * are.
	 */
	public void clampToBounds(short[] bounds) {
		short halfW = this.getFacing() == 1 ? this.sprite.boxes[0] : this.sprite.boxes[2];
		if (this.posX <= bounds[0] + Math.abs(halfW) << 8 && this.velX <= 0) {
			this.posX = bounds[0] + Math.abs(halfW) << 8;
		} else if (this.posX >= bounds[2] - Math.abs(halfW) << 8 && this.velX >= 0) {
			this.posX = bounds[2] - Math.abs(halfW) << 8;
		}
	}

	public void decrementTimer() {
		--this.stunTimer;
		if (this.stunTimer <= 0) {
			this.stunTimer = 0;
		}
	}

	/**
	 * Shifting by a box value of the old animation and then back by the same index of the new one
	 * keeps that edge fixed in the world. For example, bottom 20 then 30 at y 100 gives 120 and
	 * then 90, so the bottom stays at 120.
	 */
	public void startAnimation(int state, int xOffset, int yOffset) {
		if (xOffset != -1) {
			this.posX += this.sprite.boxes[xOffset] << 8;
		}
		if (yOffset != -1) {
			this.posY += this.sprite.boxes[yOffset] << 8;
		}
		this.setAnimation(state);
		if (xOffset != -1) {
			this.posX -= this.sprite.boxes[xOffset] << 8;
		}
		if (yOffset != -1) {
			this.posY -= this.sprite.boxes[yOffset] << 8;
		}
	}

	public void resetClamp() {
		this.moveFlags = 0;
		this.extraVelX = 0;
		this.extraVelY = 0;
		this.collisionFlags = 0;
		this.setClampBox(null);
	}

	/**
	 * A null box means bounds of plus or minus 32767, which is effectively no limit.
	 */
	public void setClampBox(short[] box) {
		if (box == null) {
			this.clampBox[0] = -32767;
			this.clampBox[1] = -32767;
			this.clampBox[2] = 32767;
			this.clampBox[3] = 32767;
			this.hasClampBox = false;
		} else {
			System.arraycopy(box, 0, this.clampBox, 0, 4);
			this.hasClampBox = true;
		}
	}

	/**
	 * The tile path computes a trimmed step, offsets the body rectangle by it, and rescans tile
	 * contacts using the facing as the scan direction. The other path copies scaled velocity into
	 * the pending step. Either way the extra velocity lasts one move only.
	 */
	public void applyMove() {
		if ((this.moveFlags & 16777216) != 0) {
			this.computeMove();
			this.readRect(1, Actor.tmpRectA);
			if (this.pendingDX != 0) {
				Actor.tmpRectA[0] = (short) (Actor.tmpRectA[0] + (this.scaleMove(this.pendingDX) >> 8));
				Actor.tmpRectA[2] = (short) (Actor.tmpRectA[2] + (this.scaleMove(this.pendingDX) >> 8));
			}
			if (this.pendingDY != 0) {
				Actor.tmpRectA[1] = (short) (Actor.tmpRectA[1] + (this.scaleMove(this.pendingDY) >> 8));
				Actor.tmpRectA[3] = (short) (Actor.tmpRectA[3] + (this.scaleMove(this.pendingDY) >> 8));
			}
			this.resolveTileCollision(Actor.tmpRectA, this.getFacing(), 0);
		} else {
			this.collisionFlags = 0;
			this.pendingDX = this.scaleMove(this.velX);
			this.pendingDY = this.scaleMove(this.velY);
		}
		this.commitMove();
		this.onAfterMove();
		this.extraVelX = 0;
		this.extraVelY = 0;
	}

	public void commitMove() {
		// Moveflag bit 32 freezes position and velocity, but the pending step is still discarded.
		if ((this.moveFlags & 32) == 0) {
			this.posX += this.scaleMove(this.pendingDX);
			this.posY += this.scaleMove(this.pendingDY);
			this.velX += this.scaleMove(this.accelX);
			this.velY += this.scaleMove(this.accelY);
		}
		this.pendingDY = 0;
		this.pendingDX = 0;
	}

	/**
	 * Position advances with the old velocity before acceleration is added: with velX 512 and
	 * accelX -128, posX gains 512 and velX becomes 384.
	 */
	public void integrate() {
		if (GameCanvas.noMapLoaded()) {
			return;
		}
		this.posX += this.scaleMove(this.velX);
		this.posY += this.scaleMove(this.velY);
		this.velX += this.scaleMove(this.accelX);
		this.velY += this.scaleMove(this.accelY);
	}

	/**
	 * A one-off 100-pixel downward step (25600 in fixed point) passed through applyMove; velY is
	 * restored to 0 afterwards.
	 */
	public void fallDown() {
		if (GameCanvas.noSlotsLoaded()) {
			return;
		}
		this.velY = 25600;
		this.applyMove();
		this.velY = 0;
	}

	// mirrors the sprite boxes around the actor's position
	public void turnAround() {
		// The position shifts by box[0] + box[2] while box 0 is mirrored, so the world rectangle
		// stays put: x 100 with box -10..30 becomes x 120 with box -30..10, covering 90..130 both
		// times. Entries 4 and 6 are mirrored about the new position.
		short save0 = this.sprite.boxes[0];
		short save2 = this.sprite.boxes[2];
		this.posX += save0 + save2 << 8;
		this.sprite.setValue(0, -save2);
		this.sprite.setValue(2, -save0);
		short save8 = this.sprite.boxes[8];
		short save9 = this.sprite.boxes[9];
		this.sprite.setValue(8, -save8);
		this.sprite.setValue(9, -save9);
		short save4 = this.sprite.boxes[4];
		short save6 = this.sprite.boxes[6];
		this.sprite.setValue(4, -save4);
		this.sprite.setValue(6, -save6);
		this.face(-this.getFacing());
		this.sprite.setDirection(this.getFacing());
		this.velX = -this.velX;
		this.accelX = -this.accelX;
	}

	/**
	 * pathClear starts true and is cleared only when a blocking tile is found; every other contact
	 * flag starts false.
	 */
	public void resetCollision() {
		this.hitSpecial = false;
		this.wallAhead = false;
		this.wallBehind = false;
		this.hitCeiling = false;
		this.onGround = false;
		this.groundAtMiddle = false;
		this.groundAtFront = false;
		this.groundAtBack = false;
		this.wallAtBottom = false;
		this.hitPlatform = false;
		this.hitSlope = false;
		this.hitHigh = false;
		this.hitFloor = false;
		this.hitBonus = false;
		this.pathClear = true;
		this.hitLadderTop = false;
		this.hitLadder = false;
		this.wallAtTop = false;
		this.contactFront = false;
		this.contactBehind = false;
		this.groundContact = false;
		this.ceilingContact = false;
		this.hardWallBehind = false;
		this.hardWallAhead = false;
		this.onHardGround = false;
	}

	// scans the tile map around the rectangle and records the contacts found
	public void resolveTileCollision(short rect[], int dx, int dy) {
		// Each call starts from cleared flags, so contacts set earlier by updateContact are lost
		// if this runs after it.
		this.resetCollision();
		// A bottom edge outside the map height sets only hitSpecial and stops the scan.
		if (rect[3] >= GameCanvas.world.tileMap.pixelHeight - 1 || rect[3] < 1) {
			this.hitSpecial = true;
			return;
		}
		if (rect[1] < 1) {
			rect[1] = 1;
		}
		// Map edges count as hard walls. Which side they are reported on depends on the sign of
		// dx, the facing passed in by applyMove.
		if (rect[0] <= 1) {
			if (dx > 0) {
				this.wallBehind = true;
				this.hardWallBehind = true;
			} else {
				this.wallAhead = true;
				this.hardWallAhead = true;
				this.wallAtTop = true;
			}
		}
		if (rect[2] >= GameCanvas.world.tileMap.pixelWidth - 1) {
			if (dx < 0) {
				this.wallBehind = true;
				this.hardWallBehind = true;
			} else {
				this.wallAhead = true;
				this.hardWallAhead = true;
				this.wallAtTop = true;
			}
		}
		// Tiles are 16 pixels. For rect 35,20,60,47: left 2, right 3, top 1, bottom 2, midX 2,
		// midY 2. An outer index differs from its inner one only when the edge sits on a tile
		// boundary pixel, such as right edge 63 giving 4.
		int left = rect[0] / 16;
		int right = rect[2] / 16;
		int top = rect[1] / 16;
		int bottom = rect[3] / 16;
		int midX = (rect[0] + rect[2]) / 32;
		int midY = (rect[1] + rect[3]) / 32;
		int leftOuter = (rect[0] - 1) / 16;
		int rightOuter = (rect[2] + 1) / 16;
		int topOuter = (rect[1] - 1) / 16;
		int bottomOuter = (rect[3] + 1) / 16;
		int frontX;
		int backX;
		int frontOuter;
		int backOuter;
		int frontEdge;
		// frontEdge is the pixel column inside the front tile that faces outward: 15 when moving
		// right, 0 when moving left.
		if (dx > 0) {
			frontX = right;
			backX = left;
			frontOuter = rightOuter;
			backOuter = leftOuter;
			frontEdge = 16 - 1;
		} else {
			frontX = left;
			backX = right;
			frontOuter = leftOuter;
			backOuter = rightOuter;
			frontEdge = 0;
		}
		// Tiles are indexed as row * cols + col, and dx is added directly to these indices, so it
		// must be exactly +1 or -1.
		int rowTop = top * GameCanvas.world.tileMap.cols;
		int rowBottom = bottom * GameCanvas.world.tileMap.cols;
		byte midTile = GameCanvas.world.tileMap.tiles[rowBottom + midX];
		if ((midTile & 63) == 14) {
			this.hitSpecial = true;
			return;
		}
		// A type-3 tile under the front column with a blocking neighbour records the front pixel;
		// front column 3 facing right gives moveDirX of 63 << 8.
		int floorIdx = rowBottom + frontX;
		if ((GameCanvas.world.tileMap.tiles[floorIdx] & 63) == 3
				&& (GameCanvas.world.tileMap.tiles[floorIdx + dx] & 127) >= 10) {
			this.hitFloor = true;
			this.moveDirX = frontX * 16 + frontEdge << 8;
		}
		// Checks the front outer column from the top row to the bottom row inclusive: any value of
		// 10 or more blocks, exactly 10 counts as hard, and the rows where hits occur are noted.
		int idx = rowTop + frontOuter;
		int row = top - 1;
		while (row != bottom) {
			++row;
			byte tile = GameCanvas.world.tileMap.tiles[idx];
			if ((tile & 127) >= 10) {
				this.wallAhead = true;
				if ((tile & 127) == 10) {
					this.hardWallAhead = true;
				}
				if (row == top) {
					this.wallAtTop = true;
				}
				if (row == bottom) {
					this.wallAtBottom = true;
				}
			}
			idx += GameCanvas.world.tileMap.cols;
		}
		// Scans from the top row down to the middle row. Types 11 and 16 count only when the tile
		// above them does not block; pivotY is the last pixel of the row above.
		idx = rowTop + frontOuter;
		row = top - 1;
		while (row != midY) {
			++row;
			byte tile = GameCanvas.world.tileMap.tiles[idx];
			if ((tile & 63) == 11) {
				if ((GameCanvas.world.tileMap.tiles[idx - GameCanvas.world.tileMap.cols] & 127) < 10) {
					this.hitSlope = true;
					this.anchorX = frontX * 16 + frontEdge << 8;
					this.pivotY = row * 16 - 1 << 8;
				}
			} else if ((tile & 63) == 16) {
				if ((GameCanvas.world.tileMap.tiles[idx - GameCanvas.world.tileMap.cols] & 127) < 10) {
					this.hitHigh = true;
					this.anchorX = frontX * 16 + frontEdge << 8;
					this.pivotY = row * 16 - 1 << 8;
				}
			}
			idx += GameCanvas.world.tileMap.cols;
		}
		// Ground is read from the bottom row, or from the row below when the bottom edge is the
		// last pixel of its tile. The loop covers the front column through the back column
		// inclusive.
		int snap = rowBottom + frontX;
		if (bottomOuter > bottom) {
			snap += GameCanvas.world.tileMap.cols;
		}
		int col = frontX + dx;
		byte firstTile = GameCanvas.world.tileMap.tiles[snap];
		if ((firstTile & 63) == 11) {
			this.pathClear = false;
		}
		while (col != backX) {
			col -= dx;
			byte tile = GameCanvas.world.tileMap.tiles[snap];
			// The direction points away from a non-blocking neighbour on the front side. pivotX
			// lands one pixel outside the column, at col * 16 - 1 or col * 16 + 16.
			if ((tile & 63) == 11) {
				this.hitPlatform = true;
				byte next = GameCanvas.world.tileMap.tiles[snap + dx];
				this.platformDir = (next & 63) < 10 ? -dx : dx;
				this.contactX = bottomOuter * 16 - 1 << 8;
				int base = col * 16;
				int edge;
				if (this.platformDir > 0) {
					edge = -1;
				} else {
					edge = 16;
				}
				this.pivotX = base + edge << 8;
			}
			if ((tile & 63) == 2) {
				this.hitLadder = true;
				this.anchorX = col * 16 + (16 >> 1) << 8;
				this.pivotY = bottom * 16 + 16 - 1 << 8;
			}
			// Counts as ground: any value of 10 or more except 17, types 4..9, or 17 while
			// edgeFlag is set. Hits in the front, back and middle columns are recorded separately.
			if ((tile & 127) >= 10 && (tile & 127) != 17 || Actor.isSolidTile(tile)
					|| this.edgeFlag && (tile & 127) == 17) {
				this.onGround = true;
				if ((tile & 127) == 10) {
					this.onHardGround = true;
				}
				if (col == frontX) {
					this.groundAtFront = true;
				}
				if (col == backX) {
					this.groundAtBack = true;
				}
				if (col == midX) {
					this.groundAtMiddle = true;
				}
				if ((tile & 63) == 14) {
					this.hitSpecial = true;
				}
			}
			snap -= dx;
		}
		// Checks the back outer column over the same rows for walls behind.
		idx = rowTop + backOuter;
		row = top - 1;
		while (row != bottom) {
			++row;
			byte tile = GameCanvas.world.tileMap.tiles[idx];
			if ((tile & 127) >= 10) {
				this.wallBehind = true;
			}
			if ((tile & 127) == 10) {
				this.hardWallBehind = true;
			}
			idx += GameCanvas.world.tileMap.cols;
		}
		// The column just beyond the front column, not the outer one, decides pathClear.
		idx = rowTop + frontX + dx;
		int checkRow = top - 1;
		while (checkRow != bottom) {
			++checkRow;
			byte tile = GameCanvas.world.tileMap.tiles[idx];
			if ((tile & 127) >= 10) {
				this.pathClear = false;
			}
			idx += GameCanvas.world.tileMap.cols;
		}
		// Checks the row above (when the top edge is the first pixel of its tile) and the top row
		// itself. The ladder-top pivot uses checkRow, which the previous loop left equal to
		// bottom.
		int aboveSnap = rowTop + frontX;
		int topSnap = rowTop + frontX;
		if (topOuter < top) {
			aboveSnap -= GameCanvas.world.tileMap.cols;
		}
		col = frontX + dx;
		while (col != backX) {
			col -= dx;
			byte above = GameCanvas.world.tileMap.tiles[aboveSnap];
			byte inRow = GameCanvas.world.tileMap.tiles[topSnap];
			if ((above & 63) == 11) {
				byte next = GameCanvas.world.tileMap.tiles[aboveSnap + dx];
				if ((next & 63) >= 10 && col != backX) {
					this.hitSlope = true;
					this.pivotY = topOuter * 16 - 1 << 8;
					int base = col * 16;
					int edge;
					if (dx > 0) {
						edge = -1;
					} else {
						edge = 16;
					}
					this.anchorX = base + edge << 8;
				}
			}
			if ((inRow & 63) == 2) {
				this.hitLadderTop = true;
				this.anchorX = col * 16 + (16 >> 1) << 8;
				this.pivotY = (checkRow + 1) * 16 - 1 << 8;
			}
			if ((above & 127) >= 10 && (above & 127) != 17) {
				this.hitCeiling = true;
			}
			aboveSnap -= dx;
			topSnap -= dx;
		}
		// After the loop aboveSnap sits one column past the back column, so aboveSnap + dx reads
		// the back column of the row above.
		if (this.hitCeiling && this.hitSlope) {
			byte t = GameCanvas.world.tileMap.tiles[aboveSnap + dx];
			if ((t & 127) >= 10) {
				this.hitSlope = false;
			}
		}
	}

	/**
	 * True for low-six-bit types 4 through 9 inclusive.
	 */
	private static boolean isSolidTile(int tile) {
		if ((tile & 63) < 4 || (tile & 63) > 9) {
			return false;
		}
		return true;
	}

	public void computeMove() {
		this.collisionFlags = 0;
		this.readRect(1, this.rectCur);
		// A zero-size body leaves the pending step that the last commitMove zeroed, so the actor
		// does not move.
		if (this.rectCur[0] == this.rectCur[2] || this.rectCur[1] == this.rectCur[3]) {
			return;
		}
		int dirX = this.velX + this.extraVelX;
		int dirY = this.velY + this.extraVelY;
		// A 20-pixel probe (5120) lets resolveAxis and groundY see the tiles next to a body that
		// is not moving vertically.
		if (this.velY == 0 && (this.moveFlags & 1) != 0) {
			this.collisionFlags |= 1;
			dirY = this.facingLeft ? -5120 : 5120;
		}
		// Only the leading edges are extended: the right edge when moving right or still, the
		// bottom edge when moving down or still.
		int baseX = dirX >= 0 ? 2 : 0;
		int baseY = dirY >= 0 ? 3 : 1;
		System.arraycopy(this.rectCur, 0, this.tileRect, 0, 4);
		this.tileRect[baseX] += dirX >> 8;
		this.tileRect[baseY] += dirY >> 8;
		int result = this.resolveAxis(this.rectCur, this.tileRect, baseX, baseY);
		this.collisionFlags |= result;
		this.lastRectA[0] = this.tileRect[0];
		this.lastRectA[1] = this.tileRect[1];
		this.lastRectA[2] = this.tileRect[2];
		this.lastRectA[3] = this.tileRect[3];
		if ((this.moveFlags & 4) != 0) {
			this.collisionFlags |= result;
		}
		this.tileRectPrev[0] = this.rectCur[0];
		this.tileRectPrev[1] = this.rectCur[1];
		this.tileRectPrev[2] = this.rectCur[2];
		this.tileRectPrev[3] = this.rectCur[3];
		this.lastRectA[0] = this.tileRect[0];
		this.lastRectA[1] = this.tileRect[1];
		this.lastRectA[2] = this.tileRect[2];
		this.lastRectA[3] = this.tileRect[3];
		// How far the leading edges were allowed to travel. For example, right edge 60 asked to
		// move 5 pixels but stopped at 63 gives deltaX 3.
		int deltaX = this.lastRectA[baseX] - this.tileRectPrev[baseX];
		int deltaY = this.lastRectA[baseY] - this.tileRectPrev[baseY];
		// When falling or still, the body snaps to one pixel above the ground: with newY 100 and
		// ground 98, deltaY drops by 3, ending at 97.
		if (this.velY >= 0) {
			int newX = (this.posX >> 8) + deltaX;
			int newY = (this.posY >> 8) + deltaY;
			int groundResult = this.groundY(newX, newY);
			if (groundResult >= 0) {
				deltaY += groundResult - newY - 1;
				this.collisionFlags |= 8;
			}
		}
		// An untrimmed move keeps its sub-pixel velocity (1300 stays 1300); a trimmed one becomes
		// whole pixels (delta 3 gives 768).
		if (dirX >> 8 == deltaX) {
			this.pendingDX = dirX;
		} else {
			this.pendingDX = deltaX << 8;
		}
		if (dirY >> 8 == deltaY) {
			this.pendingDY = dirY;
		} else {
			this.pendingDY = deltaY << 8;
		}
	}

	public boolean resolveRect(short rect[], short out[]) {
		int leftInside = 0;
		int rightInside = 0;
		short avail[] = new short[4];
		System.arraycopy(out, 0, avail, 0, 4);
		// Without a start rectangle, a point is built from the top corners of out: their midpoint
		// when both or neither lie in wall tiles, otherwise the corner that does not.
		if (rect == null) {
			rect = new short[4];
			leftInside = (1 << GameCanvas.world.tileMap.tileType(out[0] / 16, out[1] / 16)
					& Actor.wallMask) != 0 ? 1 : 0;
			rightInside = (1 << GameCanvas.world.tileMap.tileType(out[2] / 16, out[1] / 16)
					& Actor.wallMask) != 0 ? 1 : 0;
			if (leftInside == rightInside) {
				rect[0] = rect[2] = (short) ((out[0] + out[2]) / 2);
				rect[1] = rect[3] = (short) ((out[1] + out[3]) / 2);
			} else if (leftInside != 0) {
				rect[0] = rect[2] = out[2];
				rect[1] = rect[3] = out[1];
			} else {
				rect[0] = rect[2] = out[0];
				rect[1] = rect[3] = out[1];
			}
		}
		int baseX = 0;
		int minSlot = rect[0] / 16;
		int maxSlot = out[2] / 16;
		int minRow = rect[1] / 16;
		int maxRow = out[3] / 16;
		int colStep = 1;
		int rowStep = 1;
		if (leftInside != 0) {
			colStep = -1;
			baseX = 0;
		}
		if (rightInside != 0) {
			colStep = 1;
			baseX = 2;
		}
		int firstRow = minRow;
		// Scans columns and rows for wall tiles and snaps out[baseX] to the tile edge; a later
		// column overwrites an earlier hit. posX moves by the change, and the method returns true
		// only when it moved.
		for (int slot = minSlot; slot != maxSlot + 1; slot += colStep) {
			for (int row = minRow; row != maxRow + 1; row += rowStep) {
				if ((this.tileFlags(slot, row, this.moveFlags) & 4) != 0) {
					out[baseX] = (short) ((slot + Actor.rectOffsetA[baseX] << 4) + Actor.rectOffsetB[baseX]);
					break;
				}
			}
		}
		int delta = out[baseX] - avail[baseX];
		if (delta != 0) {
			this.posX += delta << 8;
			return true;
		}
		return false;
	}

	// walks the tiles between the old and the new rectangle along both axes
	public int resolveAxis(short[] rect, short[] out, int axisIndex, int otherAxisIndex) {
		int flags = 0;
		// Nothing moved, so there is nothing to test.
		if (out[axisIndex] == rect[axisIndex] && out[otherAxisIndex] == rect[otherAxisIndex]) {
			return flags;
		}
		// A leading edge outside the clamp box is pinned to it, adding bit 4 for x or bit 8 for y,
		// and the box is then consumed.
		if (this.hasClampBox) {
			if (out[axisIndex] < this.clampBox[0] || out[axisIndex] > this.clampBox[2]) {
				out[axisIndex] = this.clampBox[axisIndex];
				flags |= 4;
			}
			if (out[otherAxisIndex] < this.clampBox[1] || out[otherAxisIndex] > this.clampBox[3]) {
				out[otherAxisIndex] = this.clampBox[otherAxisIndex];
				flags |= 8;
			}
			this.setClampBox(null);
		}
		// When moving down (other index 3) the vertical start moves one pixel below the bottom
		// edge.
		int axisOffset = otherAxisIndex >> 1;
		short axisFrom = rect[axisIndex];
		int otherFrom = rect[otherAxisIndex] + axisOffset;
		// Trailing edges: index 2 - axisIndex swaps left and right, and 4 - otherAxisIndex swaps
		// top and bottom.
		short axisBack = rect[2 - axisIndex];
		short otherBack = rect[4 - otherAxisIndex];
		short axisTo = out[axisIndex];
		short otherTo = out[otherAxisIndex];
		int axisFromSlot = axisFrom >> 4;
		int axisBackSlot = axisBack >> 4;
		int axisToSlot = axisTo >> 4;
		int otherFromSlot = otherFrom >> 4;
		int otherBackSlot = otherBack >> 4;
		int otherToSlot = otherTo >> 4;
		// Step -1 for left or top leading edges, +1 for right or bottom ones.
		int axisStep = axisIndex - 1;
		int otherStep = otherAxisIndex - 2;
		// When the vertical edge stays in its row, columns start at the leading column. Otherwise
		// they start at the trailing column, and wall tests begin only when the leading column is
		// reached.
		boolean clampOnAxis = otherFromSlot == otherToSlot;
		int slot = clampOnAxis ? axisFromSlot : axisBackSlot;
		int slotEnd = axisToSlot + axisStep;
		int rowEnd = otherToSlot + otherStep;
		this.edgeFlag = otherStep == 1;
		for (; slot != slotEnd; slot += axisStep) {
			if (!clampOnAxis) {
				clampOnAxis = slot == axisFromSlot;
			}
			boolean clampOnOther = !clampOnAxis;
			for (int row = clampOnAxis ? otherBackSlot : otherFromSlot; row != rowEnd; row += otherStep) {
				if (!clampOnOther) {
					clampOnOther = row == otherFromSlot;
				}
				int cell = this.tileFlags(slot, row, this.moveFlags);
				// Vertical block: bit 8, or bit 512 only while moving down. The edge is trimmed,
				// and rowEnd shrinks so later columns scan no further than this row.
				if (clampOnOther && ((cell & 8) != 0 || (cell & 512) != 0 && otherStep == 1)) {
					flags |= 8;
					out[otherAxisIndex] = (short) ((row + Actor.rectOffsetA[otherAxisIndex] << 4)
							+ Actor.rectOffsetB[otherAxisIndex]);
					rowEnd = row + otherStep;
					break;
				}
				// The first wall column stops the move at once. For example, moving the right edge
				// from 60 toward 70 with a wall at column 4 gives (4 << 4) - 1 = 63.
				if (clampOnAxis && (cell & 4) != 0) {
					int result = flags | 4;
					out[axisIndex] = (short) ((slot + Actor.rectOffsetA[axisIndex] << 4) + Actor.rectOffsetB[axisIndex]);
					return result;
				}
			}
		}
		return flags;
	}

	public int tileFlags(int slot, int row, int mask) {
		// A single tile type can match several masks and so produce several result bits.
		int tile = 1 << GameCanvas.world.tileMap.tileType(slot, row);
		int flags = 0;
		if ((tile & Actor.wallMask) != 0) {
			flags |= 4;
		}
		if ((tile & Actor.solidMask) != 0) {
			flags |= 8;
		}
		if ((tile & Actor.groundMask) != 0) {
			flags |= 512;
		}
		return flags;
	}

	public int groundY(int posX, int posY) {
		int col = posX >> 4;
		int row = posY >> 4;
		int type = GameCanvas.world.tileMap.tileType(col, row);
		int bit = 1 << type;
		// 0x13f0 is the same mask as 4976. When the tile under the point does not match, the pixel
		// below is tried; when neither matches, the result is -1.
		if ((bit & 0x13f0) == 0) {
			row = posY + 1 >> 4;
			type = GameCanvas.world.tileMap.tileType(col, row);
			bit = 1 << type;
			if ((bit & 0x13f0) == 0) {
				return -1;
			}
		} else if ((bit & 128) != 0) {
			type = GameCanvas.world.tileMap.tileType(col, --row);
			bit = 1 << type;
			if ((bit & 0x13f0) == 0) {
				row++;
				type = GameCanvas.world.tileMap.tileType(col, row);
				bit = 1 << type;
			}
		}
		int result;
		if ((bit & 4976) != 0) {
			// TileMap.lastFlags bit 128 picks which way the offset runs inside the tile, and the
			// chosen way is reported through collisionFlags bit 64 or 128.
			int offset = posX & 0xF;
			if ((TileMap.lastFlags & 128) == 0) {
				offset = 16 - offset;
				this.collisionFlags |= 64;
			} else {
				this.collisionFlags |= 128;
			}
			// Types 4..6 fall one pixel per three across three tiles, and types 8 and 9 one per
			// two across two. For example, type 5 in row 10 at offset 6 gives 176 - 22 / 3 = 169.
			if ((bit & 112) != 0) {
				result = (row + 1 << 4) - ((6 - type << 4) + offset) / 3;
			} else if ((bit & 768) != 0) {
				result = (row + 1 << 4) - ((9 - type << 4) + offset) / 2;
				this.collisionFlags |= 256;
			} else {
				result = (row + 1 << 4) - offset;
			}
		} else {
			result = row << 4;
		}
		return result;
	}

	/**
	 * Tests this actor's second box against the other's first box; readRect(1) is the first box
	 * and any other state selects the second.
	 */
	public boolean isAdjacentTo(Actor other) {
		if (other != null) {
			this.readRect(2, Actor.tmpRectA);
			other.readRect(1, Actor.tmpRectB);
			return Geometry.intersects(Actor.tmpRectA, Actor.tmpRectB);
		}
		return false;
	}

	public boolean isAdjacentFacing(Actor other) {
		if (other != null) {
			this.readRect(1, Actor.tmpRectA);
			other.readRect(1, Actor.tmpRectB);
			return Geometry.intersects(Actor.tmpRectA, Actor.tmpRectB);
		}
		return false;
	}

	/**
	 * Reads the source's current animation frame: the frame's damage value plus the source's
	 * stats[5], and its speed times the facing, so the push follows the attacker's direction.
	 */
	public void snapshotFrom(Actor source) {
		for (int i2 = 0; i2 < this.statsArr.length; ++i2) {
			this.statsArr[i2] = 255;
		}
		this.statsArr[0] = source.getDamage();
		this.statsArr[1] = source.getRange();
		this.statsArr[2] = source.getSpeed() * source.getFacing();
		this.statsArr[3] = source.getStage() + source.stats[5];
		this.statsArr[4] = source.getFacing();
	}

	/**
	 * Each of these getters reads one per-frame value of the current animation at the current
	 * sequence index.
	 */
	private int getDamage() {
		return this.sprite.getPriority(this.animID, this.sprite.sequenceIndex);
	}

	private int getRange() {
		return this.sprite.getGroup(this.animID, this.sprite.sequenceIndex);
	}

	private int getSpeed() {
		return this.sprite.getLayer(this.animID, this.sprite.sequenceIndex);
	}

	public int getStage() {
		return this.sprite.getKind(this.animID, this.sprite.sequenceIndex);
	}

	public boolean hasSpeed() {
		return this.getSpeed() != 0;
	}

	public void applyRange() {
		this.sprite.holdTime = this.getRange();
	}

	/**
	 * A stage of 11 moves against the facing. Type flag 8 routes the step through extraVelX for
	 * the next collision-checked move instead of changing posX directly; for example, speed 3
	 * facing right gives 768.
	 */
	public void applyMoveStep() {
		if (this.getStage() == 11) {
			if (this.hasFlag(8)) {
				this.extraVelX = (this.getSpeed() << 8) * -this.getFacing();
			} else {
				this.posX += (this.getSpeed() << 8) * -this.getFacing();
			}
		} else {
			int dir = this.facingOffset == 0 ? this.getFacing() : this.facingOffset;
			if (this.hasFlag(8)) {
				this.extraVelX = (this.getSpeed() << 8) * dir;
			} else {
				this.posX += (this.getSpeed() << 8) * dir;
			}
		}
	}

	public void applyAnim() {
		this.sprite.holdTime = this.statsArr[1];
	}

	public void applyDash() {
		if (this.hasFlag(8)) {
			this.extraVelX = this.statsArr[2] << 8;
		} else {
			this.posX += this.statsArr[2] << 8;
		}
	}

	/**
	 * Consumes the flag that tryHitPlayer and pushOthers set on their targets. It is cleared first
	 * so the hit is handled once. Only when tryDamage accepts the hit does the actor play the
	 * reaction animation, adopt the attacker's facing and push, and become ready.
	 */
	public void tryStart() {
		if (this.isFlagSet(1082130432)) {
			this.clearFlags(1082130432);
			if (this.tryDamage(this.statsArr[3])) {
				this.setAnimation(this.statsArr[0]);
				this.facingOffset = this.statsArr[4];
				this.applyAnim();
				this.applyDash();
				this.ready = true;
			}
		}
	}

	/**
	 * True only when the current frame carries the slot flag and sprite.elapsed is 0.
	 */
	public boolean isReady() {
		if (this.sprite == null) {
			return false;
		}
		if (this.sprite.hasSlotFlag(this.animID, this.sprite.sequenceIndex) && this.sprite.elapsed == 0) {
			return true;
		}
		return false;
	}

	public void onAfterMove() {
	}

	public boolean isTargeting(Actor target) {
		if (this.ownerActor == null) {
			return false;
		}
		if (this.ownerActor.equals(target)) {
			return true;
		}
		return false;
	}

	/**
	 * Uses this actor's record rectangle (offsets 10..13) rather than its sprite, against the
	 * other actor's first box.
	 */
	public boolean isOverlapping(Actor other) {
		if (GameCanvas.noSlotsLoaded()) {
			return false;
		}
		other.readRect(1, Actor.tmpRectA);
		Actor.readSlotRect(this.classSlot, Actor.tmpRectB);
		return Geometry.intersects(Actor.tmpRectA, Actor.tmpRectB);
	}

	// checkMask: 1 below, 2 above, 4 front, 8 back, 16 test even without movement
	public int checkContacts(Actor other, int checkMask) {
		int mirrorFlag = 0;
		int result = 0;
		if ((checkMask & 15) == 0) {
			return 0;
		}
		// A is the other actor and B is this one, both using their first box in world pixels.
		other.readRect(1, Actor.tmpRectA);
		this.readRect(1, Actor.tmpRectB);
		mirrorFlag = (checkMask & 16) != 0 ? 1 : 0;
		int mirror;
		int mirrorB;
		int onTarget;
		// When the pair is closing, the facing-side edges are stretched by one frame of velocity,
		// tested, then restored so the scratch rectangles stay usable. For example, right edge 100
		// moving +3 against a left edge 104 moving -2 overlap at 103 and 102, assuming vertical
		// overlap.
		if ((checkMask & 4) == 4) {
			if (!this.isFlagSet(-2147483647)) {
				onTarget = other.velX >= 0 && this.velX <= 0 || other.posX < this.posX ? 0 : 1;
				mirror = 0;
				mirrorB = 2;
			} else {
				onTarget = other.velX <= 0 && this.velX >= 0 || other.posX > this.posX ? 0 : 1;
				mirror = 2;
				mirrorB = 0;
			}
			if (mirrorFlag != 0 || onTarget != 0) {
				if (onTarget != 0) {
					Actor.tmpRectA[mirror] = (short) (Actor.tmpRectA[mirror] + (other.velX >> 8));
					Actor.tmpRectB[mirrorB] = (short) (Actor.tmpRectB[mirrorB] + (this.velX >> 8));
				}
				if (Geometry.intersects(Actor.tmpRectA, Actor.tmpRectB)) {
					result |= 4;
				}
				if (onTarget != 0) {
					Actor.tmpRectA[mirror] = (short) (Actor.tmpRectA[mirror] - (other.velX >> 8));
					Actor.tmpRectB[mirrorB] = (short) (Actor.tmpRectB[mirrorB] - (this.velX >> 8));
				}
			}
		}
		// The back check mirrors the front one using the opposite edges.
		if ((checkMask & 8) == 8) {
			if (!this.isFlagSet(-2147483647)) {
				onTarget = other.velX <= 0 && this.velX >= 0 || other.posX > this.posX ? 0 : 1;
				mirror = 2;
				mirrorB = 0;
			} else {
				onTarget = other.velX >= 0 && this.velX <= 0 || other.posX < this.posX ? 0 : 1;
				mirror = 0;
				mirrorB = 2;
			}
			if (mirrorFlag != 0 || onTarget != 0) {
				if (onTarget != 0) {
					Actor.tmpRectA[mirror] = (short) (Actor.tmpRectA[mirror] + (other.velX >> 8));
					Actor.tmpRectB[mirrorB] = (short) (Actor.tmpRectB[mirrorB] + (this.velX >> 8));
				}
				if (Geometry.intersects(Actor.tmpRectA, Actor.tmpRectB)) {
					result |= 8;
				}
				if (onTarget != 0) {
					Actor.tmpRectA[mirror] = (short) (Actor.tmpRectA[mirror] - (other.velX >> 8));
					Actor.tmpRectB[mirrorB] = (short) (Actor.tmpRectB[mirrorB] - (this.velX >> 8));
				}
			}
		}
		// The below and above checks stretch the bottom and top edges by vertical velocity, and
		// are skipped when this actor's vertical middle already lies past the other's edge.
		if ((checkMask & 1) == 1) {
			onTarget = other.velY <= 0 && this.velY >= 0
					|| (this.posY >> 8) + (this.sprite.boxes[1] + this.sprite.boxes[3]) / 2 < (other.posY >> 8)
							+ other.sprite.boxes[3] ? 0 : 1;
			mirror = 3;
			mirrorB = 1;
			if (mirrorFlag != 0 || onTarget != 0) {
				if (onTarget != 0) {
					Actor.tmpRectA[mirror] = (short) (Actor.tmpRectA[mirror] + (other.velY >> 8));
					Actor.tmpRectB[mirrorB] = (short) (Actor.tmpRectB[mirrorB] + (this.velY >> 8));
				}
				if (Geometry.intersects(Actor.tmpRectA, Actor.tmpRectB)) {
					result |= 1;
				}
				if (onTarget != 0) {
					Actor.tmpRectA[mirror] = (short) (Actor.tmpRectA[mirror] - (other.velY >> 8));
					Actor.tmpRectB[mirrorB] = (short) (Actor.tmpRectB[mirrorB] - (this.velY >> 8));
				}
			}
		}
		if ((checkMask & 2) == 2) {
			onTarget = other.velY >= 0 && this.velY <= 0
					|| (this.posY >> 8) + (this.sprite.boxes[3] + this.sprite.boxes[1]) / 2 > (other.posY >> 8)
							+ other.sprite.boxes[1] ? 0 : 1;
			mirror = 1;
			mirrorB = 3;
			if (mirrorFlag != 0 || onTarget != 0) {
				if (onTarget != 0) {
					Actor.tmpRectA[mirror] = (short) (Actor.tmpRectA[mirror] + (other.velY >> 8));
					Actor.tmpRectB[mirrorB] = (short) (Actor.tmpRectB[mirrorB] + (this.velY >> 8));
				}
				if (Geometry.intersects(Actor.tmpRectA, Actor.tmpRectB)) {
					result |= 2;
				}
				if (onTarget != 0) {
					Actor.tmpRectA[mirror] = (short) (Actor.tmpRectA[mirror] - (other.velY >> 8));
					Actor.tmpRectB[mirrorB] = (short) (Actor.tmpRectB[mirrorB] - (this.velY >> 8));
				}
			}
		}
		return result;
	}

	public boolean resolveCollision(Actor other) {
		if (other == null) {
			return false;
		}
		this.jumpDirA = -1;
		this.jumpDirC = -1;
		this.jumpDirB = -1;
		this.jumpDirD = -1;
		// Works on the other actor's first box, relative to its position.
		int deltaX = this.posX - other.posX >> 8;
		int deltaY = this.posY - other.posY >> 8;
		other.readRectAlt(1, Actor.tmpRectA);
		short[] tbox = Actor.tmpRectA;
		// Falling onto the top puts this origin on the other's top edge and stops all motion.
		// Rising into the underside puts it on the bottom edge and reverses velY.
		if (this.velY > 0) {
			if ((this.contactMask & 2) != 0) {
				this.posY = other.posY + (tbox[1] << 8);
				this.jumpDirD = 10;
				this.pendingDX = 0;
				this.velX = 0;
				this.pendingDY = 0;
				this.velY = 0;
				this.accelY = 0;
				return true;
			}
		} else if (this.velY < 0) {
			if ((this.contactMask & 1) != 0) {
				this.posY = other.posY + (tbox[3] << 8);
				this.velY = this.pendingDY = -this.velY;
				this.jumpDirB = 10;
				return true;
			}
		} else {
			// A still actor only reports whether its box already rests on, or sits just under, the
			// other.
			if (deltaY + this.sprite.boxes[3] == tbox[1]) {
				this.jumpDirD = 10;
				return true;
			}
			if (deltaY + this.sprite.boxes[1] == tbox[3]) {
				this.jumpDirB = 10;
				return true;
			}
		}
		// Bit 4 picks the side from the facing flag, and bit 8 the opposite side. For example,
		// other at 100 with right edge 20 and this left edge -8 gives posX 129, one pixel clear.
		// Motion stops unless the owner has type flag 16. Always returns true for a non-null
		// other.
		if ((this.contactMask & 4) != 0) {
			if (this.isFlagSet(-2147483647)) {
				this.jumpDirA = 10;
			} else {
				this.jumpDirC = 10;
			}
			if (this.jumpDirA == 10) {
				this.posX = other.posX + (other.sprite.boxes[2] - this.sprite.boxes[0] << 8);
				this.posX += 256;
				if (this.ownerActor != null && !this.ownerActor.hasFlag(16)) {
					this.pendingDX = 0;
					this.velX = 0;
				}
			} else if (this.jumpDirC == 10) {
				this.posX = other.posX + (other.sprite.boxes[0] - this.sprite.boxes[2] << 8);
				this.posX -= 256;
				if (this.ownerActor != null && !this.ownerActor.hasFlag(16)) {
					this.pendingDX = 0;
					this.velX = 0;
				}
			}
		} else if ((this.contactMask & 8) != 0) {
			if (!this.isFlagSet(-2147483647)) {
				this.jumpDirA = 10;
			} else {
				this.jumpDirC = 10;
			}
			if (this.jumpDirA == 10) {
				this.posX = other.posX + (other.sprite.boxes[2] - this.sprite.boxes[0] << 8);
				this.posX += 256;
				if (this.ownerActor != null && !this.ownerActor.hasFlag(16)) {
					this.pendingDX = 0;
					this.velX = 0;
				}
			} else if (this.jumpDirC == 10) {
				this.posX = other.posX + (other.sprite.boxes[0] - this.sprite.boxes[2] << 8);
				this.posX -= 256;
				if (this.ownerActor != null && !this.ownerActor.hasFlag(16)) {
					this.pendingDX = 0;
					this.velX = 0;
				}
			}
		}
		return true;
	}

	public void updateContact() {
		// Turns the placement side into contacts relative to facing. Placed to the right while
		// facing left means the other is in front.
		if (this.ownerActor != null && this.resolveCollision(this.ownerActor)) {
			if (this.jumpDirB == 10) {
				this.hitCeiling = true;
				this.ceilingContact = true;
			}
			if (this.jumpDirD == 10) {
				this.onGround = true;
				this.groundContact = true;
			}
			if (this.jumpDirA == 10 && this.getFacing() == -1
					|| this.jumpDirC == 10 && this.getFacing() == 1) {
				this.contactFront = true;
			}
			if (this.jumpDirA == 10 && this.getFacing() == 1
					|| this.jumpDirC == 10 && this.getFacing() == -1) {
				this.contactBehind = true;
			}
		}
	}

	/**
	 * When the linked actor is not active it is created, and its region is placed by combining its
	 * record rectangle with this actor's, then stored both in its record and in
	 * GameCanvas.slotRegions. Returns null only when creation fails.
	 */
	public Actor getOrCreateActor(int type) {
		if (GameCanvas.linkedActorIndex[type] < 0) {
			Actor created = GameCanvas.createLinkedActor(type);
			if (created == null) {
				return null;
			}
			Actor.readSlotRect(type, Actor.tmpRectA);
			Actor.readSlotRect(this.classSlot, Actor.tmpRectB);
			Geometry.translateBy(Actor.tmpRectA, Actor.tmpRectB);
			created.applyStats(Actor.tmpRectA);
			GameCanvas.slotRegions[created.classSlot] = GameCanvas.regionOf(Actor.tmpRectA);
		}
		return GameCanvas.actors[GameCanvas.linkedActorIndex[type]];
	}

	/**
	 * Only a newly activated actor is reset; an already active one is returned as it is.
	 */
	public Actor getOrLoadActor(int classSlot, boolean forceReset) {
		if (GameCanvas.linkedActorIndex[classSlot] < 0) {
			Actor loaded = GameCanvas.activateActor(classSlot, forceReset);
			if (loaded == null) {
				return null;
			}
			loaded.reset();
		}
		return GameCanvas.actors[GameCanvas.linkedActorIndex[classSlot]];
	}

	public void applyStats(short[] stats) {
		this.writeSlot((short) 10, (int) stats[0]);
		this.writeSlot((short) 11, (int) stats[1]);
		this.writeSlot((short) 12, (int) stats[2]);
		this.writeSlot((short) 13, (int) stats[3]);
	}

	public boolean updateAllowed() {
		// Scene 2 always refuses. In scenes other than 15 to 19, with no effect or knockback
		// pending, checkCollision runs and a collision stops the update.
		if (GameCanvas.sceneId == 2) {
			return false;
		}
		if (!(GameCanvas.sceneId == 16 || GameCanvas.sceneId == 19
				|| GameCanvas.sceneId == 15 || GameCanvas.sceneId == 17
				|| GameCanvas.sceneId == 18 || ActorEvents.effectCount != 0 || ActorEvents.knockbackCount != 0
				|| !this.checkCollision())) {
			return false;
		}
		if (this.isFlagSet(-2147483616)) {
			return false;
		}
		// The pending hit is applied before the path step, so a hit taken this frame sets the
		// animation first.
		this.tryStart();
		// Uninitialised actors stop after a path step, so the frame-driven move does not also
		// apply.
		if (this.canUpdatePos && this.advancePath() && !this.initialized) {
			return false;
		}
		if (this.isReady() && this.hasSpeed()) {
			this.applyMoveStep();
		}
		return true;
	}

	public void buildPath() {
		// Rows copy the step set, repeat count and animation; repeats done starts at 0 and the
		// step position at 1. Without a path set, the path is marked finished and the state in
		// stats[32] is entered.
		if (!(this.stats[27] == -1 || FrameTable.pathSets == null)) {
			int len = FrameTable.pathSets[this.stats[27]].length;
			this.pathTable = new short[len][5];
			for (int i2 = 0; i2 < this.pathTable.length; ++i2) {
				for (int n = 0; n < this.pathTable[0].length; ++n) {
					this.pathTable[i2][0] = FrameTable.pathSets[this.stats[27]][i2][0];
					this.pathTable[i2][1] = FrameTable.pathSets[this.stats[27]][i2][1];
					this.pathTable[i2][2] = 0;
					this.pathTable[i2][3] = 1;
					this.pathTable[i2][4] = FrameTable.pathSets[this.stats[27]][i2][2];
				}
			}
			this.setState(8);
			this.setAnimation(this.pathTable[0][4]);
			this.stats[31] = 0;
		} else {
			this.stats[31] = 1;
			this.setState(this.stats[32]);
		}
	}

	// path table row: step set, repeat count, repeats done, step position, animation
	public boolean advancePath() {
		if (this.stats[27] == -1 || FrameTable.pathSets == null || this.pathTable == null) {
			return false;
		}
		if (this.stats[31] == 1) {
			return false;
		}
		// Each call adds one offset pair to the position in pixels, then clamps it 8 pixels inside
		// the map: with a width of 320, -3 becomes 8 and 330 becomes 312.
		short[][] pathList = FrameTable.pathSteps;
		short step = this.pathTable[this.stats[29]][0];
		short stepMove = this.pathTable[this.stats[29]][3];
		int pathX = (this.posX >> 8) + pathList[step][stepMove << 1];
		int pathY = (this.posY >> 8) + pathList[step][(stepMove << 1) + 1];
		pathX = pathX <= 0 ? 8
				: (pathX >= GameCanvas.world.tileMap.pixelWidth ? (GameCanvas.world.tileMap.pixelWidth - 8) : pathX);
		pathY = pathY <= 0 ? 8
				: (pathY >= GameCanvas.world.tileMap.pixelHeight ? (GameCanvas.world.tileMap.pixelHeight - 8) : pathY);
		this.setPos((short) pathX, (short) pathY);
		this.pathTable[this.stats[29]][3]++;
		// Past the last pair the row repeats from pair 1 until its count is used, then the next
		// row starts and switches animation.
		if (this.pathTable[this.stats[29]][3] >= pathList[this.pathTable[this.stats[29]][0]].length / 2) {
			this.pathTable[this.stats[29]][2]++;
			if (this.pathTable[this.stats[29]][2] < this.pathTable[this.stats[29]][1]) {
				this.pathTable[this.stats[29]][3] = 1;
			} else {
				this.stats[29]++;
				if (this.stats[29] < this.pathTable.length) {
					this.pathTable[this.stats[29]][2] = 0;
					this.setAnimation(this.pathTable[this.stats[29]][4]);
				} else if (this.stats[30] == -1) {
					this.stats[29] = 0;
					for (int i3 = 0; i3 < this.pathTable.length; ++i3) {
						for (int n = 0; n < this.pathTable[0].length; ++n) {
							this.pathTable[i3][2] = 0;
							this.pathTable[i3][3] = 1;
						}
					}
				} else {
					if (this.stats[30] <= this.pathLoops + 1) {
						this.stats[31] = 1;
						this.setState(this.stats[28]);
						return false;
					}
					this.stats[29] = 0;
					for (int i3 = 0; i3 < this.pathTable.length; ++i3) {
						for (int n = 0; n < this.pathTable[0].length; ++n) {
							this.pathTable[i3][2] = 0;
							this.pathTable[i3][3] = 1;
						}
					}
					this.pathLoops++;
				}
			}
		}
		return true;
	}

	/**
	 * Uses the second box as the attack area and skips empty boxes or frames that are not flagged.
	 * A hit flags the player for tryStart, copies this frame's data to the player, and turns the
	 * player to face this actor.
	 */
	public void tryHitPlayer() {
		this.readRect(2, Actor.tmpRectA);
		if (Actor.tmpRectA[0] == Actor.tmpRectA[2] || Actor.tmpRectA[1] == Actor.tmpRectA[3]) {
			return;
		}
		if (!this.isReady()) {
			return;
		}
		if (this.isAdjacentTo(GameCanvas.player)) {
			this.applyRange();
			GameCanvas.player.setFlags(1082130432);
			GameCanvas.player.snapshotFrom(this);
			if (!GameCanvas.player.isFacingTarget(this)) {
				GameCanvas.player.turnAround();
			}
		}
	}

	/**
	 * Syncs the sprite position first. Bubbles are drawn in screen coordinates, which is why the
	 * camera offset is subtracted.
	 */
	public void draw(Graphics g) {
		if (this.sprite == null) {
			return;
		}
		this.sprite.setPosition(this.posX >> 8, this.posY >> 8);
		this.sprite.paint(g, null);
		this.drawBubbles(g, (this.posX >> 8) - Camera.cameraX, (this.posY >> 8) - Camera.cameraY);
		this.drawEmote(g);
		this.drawOverlay(g);
	}

	public void drawOverlay(Graphics g) {
	}

	/**
	 * The box is relative to the fixed-point point dx,dy and is converted into this actor's local
	 * pixels; margin widens the test on all sides. A zero-width box never overlaps.
	 */
	public boolean overlapsBox(int dx, int dy, short[] box, int margin) {
		if (box[0] == box[2]) {
			return false;
		}
		this.readRectAlt(1, Actor.tmpRectA);
		short[] myRect = Actor.tmpRectA;
		int relX = dx - this.posX >> 8;
		int relY = dy - this.posY >> 8;
		if (relX + box[0] > myRect[2] + margin || relY + box[1] > myRect[3] + margin
				|| relX + box[2] < myRect[0] - margin || relY + box[3] < myRect[1] - margin) {
			return false;
		}
		return true;
	}

	/**
	 * Builds new arrays on every call, with an empty second layer.
	 */
	public byte[][] getLayers() {
		return new byte[][] { Actor.defaultLayers, new byte[0] };
	}

	/**
	 * The rise counter starts at 0 and is stored as a string beside the text.
	 */
	public final void addFloatText(int amount, String text, byte layer) {
		if (text == null) {
			text = String.valueOf(amount);
		}
		this.messages.addElement(new String[] { text, String.valueOf(0), String.valueOf(layer) });
	}

	// each entry holds the text, its rise counter and the digit font to use
	public final void drawBubbles(Graphics g, int x2, int y2) {
		if (this.messages.size() == 0) {
			return;
		}
		// Entries start 55 pixels above the anchor. Glyph size is one tenth of each digit image's
		// width and height.
		int bHeight = 55;
		int getFontWidth = 0;
		int getGreenFontWidth = 0;
		int getGreenFontHeight = 0;
		int getRedFontHeight = 0;
		int getRedFontWidth = 0;
		if (GameCanvas.digitImages[0] != null) {
			getGreenFontWidth = GameCanvas.digitImages[0].getWidth() / 10;
			getGreenFontHeight = GameCanvas.digitImages[0].getHeight() / 10;
		}
		if (GameCanvas.digitImages[1] != null) {
			getRedFontWidth = GameCanvas.digitImages[1].getWidth() / 10;
			getRedFontHeight = GameCanvas.digitImages[1].getHeight() / 10;
		}
		for (int i2 = 0; i2 < this.messages.size(); ++i2) {
			String[] entry = (String[]) this.messages.elementAt(i2);
			int scrollSpeed = Integer.parseInt(entry[1]);
			int getType = Integer.parseInt(entry[2]);
			// Text starting with '-' is drawn from the digit image chosen by the layer. Other text
			// is drawn with FontInfo and kept within x 0..240.
			if (entry[0].startsWith("-")) {
				scrollSpeed += 1;
				if (getType == 0) {
					getFontWidth = String.valueOf(entry[0]).length() * getGreenFontWidth >> 1;
					Geometry.drawDigits(g, GameCanvas.digitImages[0], String.valueOf(entry[0]),
							new int[] { 0, x2 - getFontWidth,
									y2 - bHeight - 2 * scrollSpeed - getGreenFontHeight,
									getFontWidth << 1, getGreenFontHeight });
				} else {
					getFontWidth = String.valueOf(entry[0]).length() * getRedFontWidth >> 1;
					Geometry.drawDigits(g, GameCanvas.digitImages[1], String.valueOf(entry[0]),
							new int[] { 0, x2 - getFontWidth,
									y2 - bHeight - 2 * scrollSpeed - getRedFontHeight,
									getFontWidth << 1, 10 });
				}
			} else {
				++scrollSpeed;
				if (scrollSpeed > 0) {
					if (x2 - FontInfo.charWidth * entry[0].length() / 2 < 0) {
						x2 = FontInfo.charWidth * entry[0].length() / 2;
					}
					if (x2 + FontInfo.charWidth * entry[0].length() / 2 > 240) {
						x2 = 240 - FontInfo.charWidth * entry[0].length() / 2;
					}
					Geometry.drawText(g, entry[0], x2, y2 - bHeight - scrollSpeed * 2, 33, 15979870, 0);
				}
			}
			// Each entry is removed and put back with counter + 1 while below 20, so it is drawn
			// 20 times, rising 2 pixels each time. On removal, i2 steps back so the entry that
			// shifted into its place is not skipped.
			this.messages.removeElementAt(i2);
			if (scrollSpeed < 20) {
				entry[1] = String.valueOf(scrollSpeed);
				entry[2] = String.valueOf(getType);
				this.messages.insertElementAt(entry, i2);
			} else {
				--i2;
			}
		}
	}

	/**
	 * Clamps stats[3] to 0..stats[4] and health to 0..stats[2].
	 */
	public final void clampRange() {
		if (this.stats[3] < 0) {
			this.stats[3] = 0;
		} else if (this.stats[3] > this.stats[4]) {
			this.stats[3] = this.stats[4];
		}
		if (this.stats[1] < 0) {
			this.stats[1] = 0;
		} else if (this.stats[1] > this.stats[2]) {
			this.stats[1] = this.stats[2];
		}
	}

	/**
	 * Only a change of id shows the type-0 emote.
	 */
	public final void setTarget(int targetID) {
		if (this.emoteId != targetID) {
			this.emoteId = targetID;
			this.showEmote(0);
		}
	}

	/**
	 * Types 0 to 3 pick the ActorType emote ids. The Animation is built only when none exists,
	 * centred over the first box and 20 pixels above its top.
	 */
	public final void showEmote(int type) {
		if (GameCanvas.noMapLoaded()) {
			return;
		}
		if (this.emoteId != -1) {
			short animID = -1;
			switch (type) {
				case 0: {
					animID = ActorType.firstEmote;
					break;
				}
				case 1: {
					animID = ActorType.secondEmote;
					break;
				}
				case 2: {
					animID = ActorType.thirdEmote;
					break;
				}
				case 3: {
					animID = ActorType.fourthEmote;
					break;
				}
				case 4: {
					animID = -1;
					break;
				}
				case 5: {
					animID = -1;
					break;
				}
				default: {
					break;
				}
			}
			if (animID < 0 || animID > ActorType.animationData.length) {
				System.out.println(">>\u516c\u5171\u52a8\u753b\u7ed8\u5236(): Public AnimationID=" + animID
						+ ", \u8bf7\u68c0\u6d4b\u516c\u5171\u52a8\u753b\u7684\u8bbe\u7f6e\u662f\u5426\u6b63\u786e\uff01\uff01\uff01\uff01\uff01");
			}
			if (this.emote == null) {
				int baseX = this.posX >> 8;
				int animX = baseX + (this.sprite.boxes[0] + this.sprite.boxes[2]) / 2;
				int baseY = this.posY >> 8;
				int animY = baseY + this.sprite.boxes[1] - 20;
				this.emote = new Animation(ActorType.animationData[animID], animX, animY, this.emoteId);
			}
		}
	}

	/**
	 * GameCanvas.drawOnce returning true ends the emote; clearing both fields lets setTarget start
	 * another one.
	 */
	public final void drawEmote(Graphics g) {
		if (this.emote == null) {
			return;
		}
		if (GameCanvas.drawOnce(g, this.emote)) {
			this.emote = null;
			this.emoteId = -1;
		}
	}

	/**
	 * The timers drain by speed: knockTimerX 2560 with velX 512 gives four moves, because the
	 * fifth call reaches zero, clears knocked and returns before moving.
	 */
	public void updateKnockback() {
		if (this.velX == 0) {
			this.knockTimerX = 0;
		} else {
			this.knockTimerX -= Math.abs(this.velX);
		}
		if (this.knockTimerX <= 0) {
			this.knockTimerX = 0;
		}
		if (this.velY == 0) {
			this.knockTimerY = 0;
		} else {
			this.knockTimerY -= Math.abs(this.velY);
		}
		if (this.knockTimerY <= 0) {
			this.knockTimerY = 0;
		}
		if (this.knockTimerX <= 0 && this.knockTimerY <= 0) {
			this.knocked = false;
			ActorEvents.knockbackCount -= 1;
		}
		if (!this.knocked) {
			return;
		}
		// The camera follows Camera.target, or the player when there is none, before this actor
		// moves.
		if (Camera.target != null) {
			Camera.target.updateCamera();
		} else {
			GameCanvas.player.updateCamera();
		}
		this.applyMove();
	}

	/**
	 * While frozenTimer is positive the call only counts it down. At zero it becomes -1, so the
	 * loop animation starts exactly once.
	 */
	public void updateEffect() {
		if (!this.animating) {
			return;
		}
		if (this.frozenTimer > 0) {
			this.frozenTimer -= 1;
			return;
		}
		if (this.loopAnimId > 0 && this.frozenTimer == 0) {
			this.frozenTimer = -1;
			this.sprite.clearFlag(15);
			this.setAnimation(this.loopAnimId);
		}
		this.updateAnim();
		// Each time the sprite raises flag 4, one stun frame is used, and the flag is cleared
		// while more remain so the next one can be detected.
		if (this.stunFrames > 0) {
			if (this.sprite.hasFlag(4)) {
				this.stunFrames -= 1;
				if (this.stunFrames > 0) {
					this.sprite.clearFlag(4);
				}
			}
		}
		// At zero the effect ends, including when it started at zero: the actor either switches to
		// nextAnimId or holds the last frame of its current animation.
		if (this.stunFrames == 0) {
			this.animating = false;
			ActorEvents.effectCount -= 1;
			if (this.resumeOnEnd) {
				this.setAnimation(this.nextAnimId);
			} else {
				int lastFrame = this.sprite.getSequenceCount(this.animID) - 1;
				this.sprite.start(this.animID, lastFrame, 1);
			}
		}
		if (Camera.target != null) {
			Camera.target.updateCamera();
		} else {
			GameCanvas.player.updateCamera();
		}
	}

	/**
	 * Returns 0 with no map loaded, 1 for team mode 1, for a non-zero class in mode 2, for class 0
	 * in mode 0, or in slow motion; otherwise 3.
	 */
	public int getTeamType() {
		if (GameCanvas.noMapLoaded()) {
			return 0;
		}
		if (Renderer.teamMode == 1) {
			return 1;
		}
		if (Renderer.teamMode == 2) {
			if (this.classID != 0) {
				return 1;
			}
		} else if (Renderer.teamMode == 0 && this.classID == 0) {
			return 1;
		}
		if (Renderer.slowMotion) {
			return 1;
		}
		return 3;
	}

	/**
	 * Activates with slot -1, so load takes its branch for negative class slots. The position is
	 * given in fixed point and assigned directly, unlike setPos.
	 */
	public static Actor spawnFrom(int linkId, int posX, int posY, boolean flipped) {
		GameCanvas.prepareLink(linkId);
		Actor actor = GameCanvas.activateActor(-1, true);
		if (actor == null) {
			System.out.println("****\u521b\u5efa\u5bf9\u8c61\u4e3anull******");
			return null;
		}
		// Without an active template the new actor is unloaded again and null is returned.
		if (GameCanvas.linkedActorIndex[linkId] == -1) {
			actor.unload(false);
			System.out.println(
					"******\u5173\u8054\u5bf9\u8c61\u7684LinkID\u4e3anull \u6216\u8005 \u672a\u88ab\u6fc0\u6d3b*******");
			return null;
		}
		Actor linkedActor = GameCanvas.actors[GameCanvas.linkedActorIndex[linkId]];
		actor.posX = posX;
		actor.posY = posY;
		actor.classID = linkedActor.classID;
		if (actor.classSlot == 59) {
			int breakpoint = 0;
		}
		actor.animID = linkedActor.animID;
		// linkIndex is set to -1 before reset, so the updateAllowed run inside reset triggers no
		// events.
		actor.linkIndex = -1;
		short spriteDataId;
		if (actor.classID < 0) {
			spriteDataId = -1;
		} else {
			spriteDataId = ActorType.spriteIds[actor.classID];
		}
		actor.spriteDataId = spriteDataId;
		// Facing is set before reset so the animation set inside it uses the right direction.
		actor.face(flipped ? -1 : 1);
		actor.reset();
		// Set after reset, which clears it, so getStat reads the template's record.
		actor.linkedSlot = linkId;
		if (actor.animID != -1) {
			actor.setAnimation(actor.animID);
		}
		actor.setFlags(-2147483640);
		actor.setFlags(-2147483644);
		return actor;
	}

	/**
	 * Refused while stunned or at zero health. The dormant flag only suppresses the flag set after
	 * a hit.
	 */
	public boolean tryDamage(int damage) {
		if (this.stunTimer <= 0 && this.stats[1] > 0) {
			this.changeHealth(-damage);
			if (!this.dormant) {
				this.setFlags(1074790400);
			}
			return true;
		}
		return false;
	}

	public boolean changeHealth(int amount) {
		if (amount < 0) {
			if (this.stats[1] > 0 && this.stunTimer <= 0) {
				// Losses of 12 or more use digit layer 1, and smaller ones layer 0. For example,
				// health 30 hit for 12 shows layer 1 and drops to 18.
				if (Math.abs(amount) >= 12) {
					this.addFloatText(amount, null, (byte) 1);
				} else if (amount != 0) {
					this.addFloatText(amount, null, (byte) 0);
				}
				this.stats[1] += amount;
				if (this.stats[1] <= 0) {
					// A kill awards stats[5] * 10 score when the type has flag 1, the saved record
					// lacks the tested flag, and the class category is 52 or 201.
					if (this.hasFlag(1) && !this.slotFlagSet(this.classSlot, -2147483520)) {
						short slotType = ActorType.slotData[0 + ActorType.slotOffsets[this.classSlot]];
						short category = ActorType.categories[slotType];
						if (category == 52 || category == 201) {
							GameCanvas.player.score += this.stats[5] * 10;
						}
					}
					this.setFlags(1074790400);
				}
				this.clampHealth();
				return true;
			}
			return false;
		}
		// Healing adds a labelled float text and is capped at stats[2]. A zero amount changes
		// nothing but still returns true.
		if (amount > 0) {
			this.addFloatText(amount, "\u751f\u547d+" + amount, (byte) 1);
			this.stats[1] += amount;
			this.clampHealth();
			return true;
		}
		return true;
	}

	public final void clampHealth() {
		if (this.stats[1] < 0) {
			this.stats[1] = 0;
		} else if (this.stats[1] > this.stats[2]) {
			this.stats[1] = this.stats[2];
		}
	}

	public void onStateChanged() {
	}

	/**
	 * Refills health and the second pair to their maximums. For example, level 3 gives 400, 120,
	 * 15, 18 and a threshold of 100.
	 */
	public void initStats(int level) {
		this.stats[1] = (this.stats[2] = this.statBase(0, level));
		this.stats[3] = (this.stats[4] = this.statBase(1, level));
		this.stats[5] = this.statBase(2, level);
		this.stats[6] = this.statBase(3, level);
		this.stats[19] = (short) level;
		this.stats[15] = this.statBase(4, level);
	}

	/**
	 * Returns 0 when no slots are loaded and -1 for an unknown kind.
	 */
	private short statBase(int kind, int level) {
		if (GameCanvas.noSlotsLoaded()) {
			return 0;
		}
		switch (kind) {
			case 0: {
				return 400;
			}
			case 1: {
				return (short) (100 + (level - 1) * 10);
			}
			case 2: {
				return 15;
			}
			case 3: {
				return (short) (10 + (level - 1) * 4);
			}
			case 4: {
				return (short) (10 + level * 30);
			}
			default: {
				return -1;
			}
		}
	}

	public boolean tryLevelUp() {
		// Excess progress is discarded: with threshold 100 and stats[7] at 130, the level rises by
		// one and the counter restarts at 0. The level caps at 99.
		if (this.stats[7] >= this.stats[15] && this.stats[7] > 0) {
			this.stats[7] = 0;
			this.stats[19]++;
			if (this.stats[19] >= 99) {
				this.stats[19] = 99;
			}
			this.initStats(this.stats[19]);
			return true;
		}
		return false;
	}

	public Actor findTarget(int targetType, int hostileMask, int maxDist, int dirX, int dirY) {
		if (GameCanvas.noSlotsLoaded()) {
			return null;
		}
		Actor result = null;
		// A maxDist of 0 or less means no limit, and a strictly smaller distance is needed to
		// replace a match, so ties keep the earlier actor.
		int dist = maxDist > 0 ? maxDist : Integer.MAX_VALUE;
		int minX = 0;
		int maxX = 0;
		int minY = 0;
		int maxY = 0;
		// A positive direction requires the difference on that axis to be above 0, a negative one
		// requires it below 0, and zero accepts either side.
		if (dirX >= 0) {
			maxX = Integer.MAX_VALUE;
		}
		if (dirX <= 0) {
			minX = Integer.MIN_VALUE;
		}
		if (dirY >= 0) {
			maxY = Integer.MAX_VALUE;
		}
		if (dirY <= 0) {
			minY = Integer.MIN_VALUE;
		}
		for (int slot = GameCanvas.firstActiveActor; slot >= 0; slot = GameCanvas.actorNext[slot]) {
			Actor candidate = GameCanvas.actors[slot];
			if ((candidate.classID == targetType || (hostileMask & ActorType.typeFlags[candidate.classID]) != 0)
					&& candidate.activeSlot != this.activeSlot) {
				int diffX = candidate.posX - this.posX;
				int diffY = candidate.posY - this.posY;
				if (diffX > minX && diffX < maxX && diffY > minY && diffY < maxY) {
					int dist2 = Geometry.distance(diffX >> 8, diffY >> 8);
					if (dist2 < dist) {
						result = candidate;
						dist = dist2;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Takes pixel coordinates and considers living actors with type flag 1, without excluding any
	 * caller.
	 */
	public static Actor findNearest(int maxDist, int px, int py) {
		Actor result = null;
		int dist = maxDist > 0 ? maxDist : Integer.MAX_VALUE;
		for (int slot = GameCanvas.firstActiveActor; slot >= 0; slot = GameCanvas.actorNext[slot]) {
			Actor candidate = GameCanvas.actors[slot];
			if ((1 & ActorType.typeFlags[candidate.classID]) != 0 && candidate.stats[1] > 0) {
				int dist2 = Geometry.distance(candidate.posX - (px << 8) >> 8, candidate.posY - (py << 8) >> 8);
				if (dist2 < dist) {
					result = candidate;
					dist = dist2;
				}
			}
		}
		return result;
	}

	/**
	 * Only index 0 can succeed, and only at or below skillThreshold.
	 */
	public boolean canUseSkill(int skillIndex) {
		switch (skillIndex) {
			case 0: {
				if (this.stats[1] <= skillThreshold) {
					return true;
				}
				break;
			}
			default: {
				break;
			}
		}
		return false;
	}

	/**
	 * A negative slot is spent. A successful use spawns the stored link and marks the slot -1, so
	 * each slot fires at most once.
	 */
	public void tryUseSkill(int skillIndex) {
		if (this.skillCooldowns[skillIndex] < 0) {
			return;
		}
		if (this.canUseSkill(0)) {
			Actor.spawnFrom(this.skillCooldowns[skillIndex], -1, -1, false);
			this.skillCooldowns[skillIndex] = -1;
		}
	}

	public boolean moveTowards(int destX, int destY, int speed) {
		int absSpeed;
		int stepX;
		int stepY;
		int newX;
		int newY;
		// All values are fixed point. The step is limited to the remaining distance and split in
		// proportion to the whole-pixel differences.
		int range = Geometry.distance(destX - this.posX, destY - this.posY);
		if ((absSpeed = Math.abs(speed)) > range) {
			absSpeed = range;
		}
		if (absSpeed == 0) {
			return this.posX == destX && this.posY == destY;
		}
		if (range >> 8 == 0) {
			return true;
		}
		stepX = absSpeed * (destX - this.posX >> 8) / (range >> 8);
		stepY = absSpeed * (destY - this.posY >> 8) / (range >> 8);
		// An axis whose step rounds to zero snaps straight to its target, and a step that would
		// cross the target is clipped to it.
		if (stepX == 0) {
			this.posX = destX;
		}
		if (stepY == 0) {
			this.posY = destY;
		}
		newX = stepX + this.posX;
		newY = stepY + this.posY;
		boolean passedX = this.posX <= destX;
		boolean passesAfterX = newX <= destX;
		boolean passedY = this.posY <= destY;
		boolean passesAfterY = newY <= destY;
		if (passedX != passesAfterX) {
			newX = destX;
		}
		if (passedY != passesAfterY) {
			newY = destY;
		}
		this.posX = newX;
		this.posY = newY;
		// Arrival is judged at whole-pixel precision.
		return newX >> 8 == destX >> 8 && newY >> 8 == destY >> 8;
	}

	/**
	 * True for low-six-bit type 10 or for types 4 through 9.
	 */
	public static boolean isSolidType(int tile) {
		if ((tile & 63) != 10 && !Actor.isSolidTile(tile)) {
			return false;
		}
		return true;
	}

	/**
	 * Returns true on every limit-th call: with limit 3 the calls give false, false, true. A limit
	 * of 1 or less fires on every call.
	 */
	public boolean tickCounter(int limit) {
		if (GameCanvas.noSlotsLoaded()) {
			return false;
		}
		if (this.waitCounter < 0) {
			this.waitCounter = 0;
		}
		if (++this.waitCounter < limit) {
			return false;
		}
		this.waitCounter = 0;
		return true;
	}

	/**
	 * Like tryHitPlayer but applied to every active actor with type flag 1 that is alive, has
	 * health and is not stunned. Each hit re-sets this actor's flag and hold time, and copies this
	 * frame's data to the target.
	 */
	public void pushOthers() {
		this.readRect(2, Actor.tmpRectA);
		if (Actor.tmpRectA[0] == Actor.tmpRectA[2] || Actor.tmpRectA[1] == Actor.tmpRectA[3]) {
			return;
		}
		if (!this.isReady()) {
			return;
		}
		for (int slot = GameCanvas.firstActiveActor; slot != -1; slot = GameCanvas.actorNext[slot]) {
			Actor target = GameCanvas.actors[slot];
			if ((ActorType.typeFlags[target.classID] & 1) == 0 || target.stats[1] <= 0 || target.stunTimer > 0
					|| !target.alive || !this.isAdjacentTo(target)) {
				continue;
			}
			this.setFlags(1073807360);
			this.applyRange();
			target.setFlags(1082130432);
			if (target.classSlot == 11) {
				int breakpoint = 0;
			}
			target.snapshotFrom(this);
		}
	}

	public void spawnEffect(int effectType, short spawnFlags) {
		// Only a box collapsed to a single point is skipped; any other box spawns the group.
		this.readRectInto(2, Actor.tmpRectA);
		if (Actor.tmpRectA[0] == Actor.tmpRectA[2] && Actor.tmpRectA[1] == Actor.tmpRectA[3]) {
			return;
		}
		int stage = this.getStage();
		// The frame group is chosen by stage + 16 and spawned at the second box's right and bottom
		// edges in world pixels, mirrored by the facing flag.
		GameCanvas.projectiles.spawnGroup(FrameTable.frames[stage + 16], (this.posX >> 8) + Actor.tmpRectA[2],
				(this.posY >> 8) + Actor.tmpRectA[3], this.isFlagSet(-2147483647), spawnFlags);
	}
}
