/*
 * Drives many kinds of level object from one Actor subclass: each tick updateAllowed looks up
 * ActorType.categories[classID] and runs one handler, such as a moving platform, a rope, a camera
 * zone, a ray-casting spinner or a pickup. Most handlers split into a one-time setup branch and a
 * per-tick state machine. reset arms the setup branch by setting flag 1074266112; the handler
 * clears the flag and fills params from getStat words. The per-tick part works through state,
 * animID and sprite flag 4, and acts by writing fields of GameCanvas.player, Camera and the tile
 * map. Static fields hold state that all instances share: linkActive for linked pairs, plus the
 * steering velocity and drift counters used by the static steerPlayer.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Mover
extends Actor
{
    /**
     * Starts at -1 so that tickCounter knows it has not run yet. tickCounter is the only method
     * that changes it, and spinner and jump objects both count with it.
     */
    public int idleCounter = -1;
    /**
     * End point, in 8.8 fixed point, that the last traceLine reached: either the hit point or
     * where the walk stopped. castRay draws its line up to this point.
     */
    public int lastX;
    public int lastY;

    /**
     * Indexed by state; each entry holds the animation that updateChase sets for that state (state
     * 3 uses animation 2, state 4 uses animation 4, state 0 uses animation 0).
     */
    private static final byte[][] STATE_ANIMS = new byte[][] {
            new byte[] { 0 }, new byte[] { 1 }, new byte[] { 1 },
            new byte[] { 2 }, new byte[] { 4 }, new byte[] { 3 }
    };

    /**
     * updateCoinTrigger uses animGroups[1][0] (10) as the first animation of the pickup variants,
     * which are spaced three animations apart.
     */
    public byte[][]  animGroups     = new byte[][] { new byte[0], { 10 } };
    /**
     * Static, so every Mover shares one value. Only one linked-pair sequence can be active at a
     * time, and setup on any instance clears it.
     */
    private static boolean linkActive;
    /**
     * Steering speed added on top of the base 5-pixel step. Each axis changes by 256 (one pixel)
     * per tick held, up to ±9 pixels.
     */
    public static int     steerVelX;
    public static int     steerVelY;
    /**
     * When 1, steerPlayer wobbles the steered actor by one pixel per axis per tick while no
     * direction key is held.
     */
    public static byte     idleDrift;
    /**
     * One-shot switch. While set, steerPlayer neither adds nor resets the inertia for one tick,
     * then clears it.
     */
    public static boolean skipInertia = false;
    /**
     * Phase counters for the idle wobble. Each runs upward and wraps from above 8 to -8.
     */
    private static short driftX;
    private static short driftY;
    public static int[] scratchPair = new int[2];

    public Mover()
    {
        super();
    }

    /**
     * Re-arms the one-time setup branch of whichever handler this actor's category selects. Flag
     * 1074266112 is set after super.reset so that the base reset does not undo it.
     */
    public void reset()
    {
        // For actors with flag 8, resetClamp runs and move flags 16777217 are ORed in before the
        // base reset.
        if(hasFlag(8))
        {
            resetClamp();
            this.moveFlags |= 16777217;
        }
        super.reset();
        setFlags(1074266112);
    }

    /**
     * Unloads the actor once its sprite reports flag 4. Category 300 reaches this through
     * updateAllowed.
     */
    public void handleTrigger()
    {
        if (sprite.hasFlag(4))
        {
            unload(false);
        }
    }

    /**
     * Returns false only when the base class refuses the update. Otherwise it runs the handler for
     * this actor's category and returns true, also for categories with no handler.
     */
    public boolean updateAllowed()
    {
        if(!super.updateAllowed())
        {
            return false;
        }
        // Each handler below is private or public to this class, and at most one runs per tick for
        // a given actor.
        switch(ActorType.categories[classID])
        {
        default:
            break;

        case 30:
            updateLadder();
            break;

        case 29:
            updateLinkedPair();
            break;

        case 21:
            movePlatform();
            break;

        case 23:
            updateSwitch();
            break;

        case 24:
            updateSpinner();
            break;

        case 22:
            updateShooter();
            break;

        case 25:
            // updateContact runs only while the hero's inEdgeZone is false. Once one contact actor
            // sets it, the other contact actors stop writing the edge fields.
            if(!GameCanvas.player.inEdgeZone)
            {
                updateContact();
            }
            break;

        case 31:
            updateCarrier();
            break;

        case 300: /* '\u012C' */
            handleTrigger();
            break;

        case 3: /* '\003' */
            updateRail();
            break;

        case 32: /* ' ' */
            updateMover();
            break;

        case 34: /* '"' */
            updateCoinTrigger();
            break;

        case 26: /* '\032' */
            updateChase();
            break;

        case 33: /* '!' */
            updatePlayerControl();
            break;

        case 68: /* 'D' */
            updateJump();
            break;
        }
        return true;
    }

    /**
     * Platform that shuttles between two bounds. params[2] is the travel distance in pixels,
     * params[3] the direction mode (0 to 3), params[7] the current sign, and params[5]/params[6]
     * the larger and smaller bound in pixels.
     */
    private void movePlatform()
    {
        if(this.isFlagSet(1074266112))
        {
            this.clearFlags(1074266112);
            this.params[0] = this.getStat(16399);
            this.params[1] = this.getStat(16400);
            this.params[2] = this.getStat(16401);
            this.params[3] = this.getStat(16402);
            this.params[4] = this.getStat(16403);
            // In every mode params[5] ends up as the larger coordinate and params[6] as the
            // smaller one, so the moving state can compare against them the same way whatever the
            // starting direction.
            if(this.params[3] == 0)
            {//up down
                this.params[7] = -1;
                this.params[5] = this.startY >> 8;
                // Example: startY of 100 pixels, distance 40, mode 0 gives sign -1 and bounds 100
                // and 60. The platform rises to 60, flips to +1 and falls back to 100.
                this.params[6] = (this.startY >> 8) + this.params[2] * this.params[7];
            } else
            if(this.params[3] == 1)
            {//down up
                this.params[7] = 1;
                this.params[6] = this.startY >> 8;
                this.params[5] = (this.startY >> 8) + this.params[2] * this.params[7];
            } else
            if(this.params[3] == 2)
            {//left right
                this.params[7] = -1;
                this.params[5] = this.startX >> 8;
                this.params[6] = (this.startX >> 8) + this.params[2] * this.params[7];
            } else
            if(this.params[3] == 3)
            {//right left
                this.params[7] = 1;
                this.params[6] = this.startX >> 8;
                this.params[5] = (this.startX >> 8) + this.params[2] * this.params[7];
            }
            // State 0 waits and state 1 moves. Setup returns without moving in the tick it runs.
            this.setState(0);
        } else
        {
            // Lets the hero register this platform as the actor it stands on (ownerActor) before
            // this tick's movement.
            GameCanvas.player.checkStandOn(this);
            // Both timer and the threshold are scaled by getTeamType(), so the wait in state 0
            // lasts params[4] ticks for any positive factor.
            timer += getTeamType();
            switch(state)
            {
            default:
                break;

            case 0: //idle
                if(this.params[0] == 1)
                {
                    if(timer > this.params[4] * getTeamType())
                    {
                        this.setState(1);
                        if(this.params[3] == 1 || this.params[3] == 0)
                        {
                            // * binds tighter than <<, so the pixel speed times the sign is
                            // converted to 8.8 fixed point. Speed 2 with sign -1 gives -512.
                            this.velY = Math.abs(this.params[1]) * this.params[7] << 8;
                        } else
                        {
                            this.velX = Math.abs(this.params[1]) * this.params[7] << 8;
                        }
                    }
                } else
                if(this.params[0] == 0 && (GameCanvas.player.ownerActor == this || this.startY != this.posY || this.startX != this.posX))
                {
                    // With params[0] == 0 the platform starts only when the hero stands on it or
                    // it is away from its start. Snapping to the bound below puts it back exactly
                    // on its start, so it then waits for a rider again.
                    this.setState(1);
                    if(this.params[3] == 1 || this.params[3] == 0)
                    {
                        this.velY = Math.abs(this.params[1]) * this.params[7] << 8;
                    } else
                    {
                        this.velX = Math.abs(this.params[1]) * this.params[7] << 8;
                    }
                }
                break;

            case 1: //moving
                // integrate advances the position by velX/velY. The checks below stop at the bound
                // the sign is heading for.
                this.integrate();
                if(this.params[7] == 1)
                {
                    if(this.params[3] == 1 || this.params[3] == 0)
                    {
                        if(this.posY >= this.params[5] << 8)
                        {
                            // Snaps to the bound so that an overshoot is never carried into the
                            // next trip, and the start comparison in state 0 stays exact.
                            this.posY = this.params[5] << 8;
                            this.params[7] *= -1;
                            this.setState(0);
                        }
                    } else
                    if(this.posX >= this.params[5] << 8)
                    {
                        this.posX = this.params[5] << 8;
                        this.params[7] *= -1;
                        this.setState(0);
                    }
                } else
                if(this.params[3] == 1 || this.params[3] == 0)
                {
                    if(this.posY <= this.params[6] << 8)
                    {
                        this.posY = this.params[6] << 8;
                        this.params[7] *= -1;
                        this.setState(0);
                    }
                } else
                if(this.posX <= this.params[6] << 8)
                {
                    this.posX = this.params[6] << 8;
                    this.params[7] *= -1;
                    this.setState(0);
                }
                break;
            }
            // Carries the rider by pinning the hero's posY to the platform's top box edge.
            // Horizontal modes also pass velX on as extraVelX, and extraVelX is zeroed while idle.
            if(GameCanvas.player.ownerActor != null && GameCanvas.player.ownerActor == this)
            {
                GameCanvas.player.posY = this.posY + ( this.sprite.boxes[1] << 8);
                if(this.params[3] == 2 || this.params[3] == 3)
                {
                    GameCanvas.player.extraVelX = this.velX;
                }
                if(this.state == 0)
                {
                    GameCanvas.player.extraVelX = 0;
                }
            }
        }
    }

    /**
     * Tile block that gives way under the hero. Setup marks its box in the tile map as tile 10,
     * which traceLine treats as blocking (type 10 or more). After the timed states it removes the
     * tiles and moves.
     */
    private void updateShooter()
    {
        if(this.isFlagSet(1074266112))
        {
            this.clearFlags(1074266112);
            this.params[0] = this.getStat(16400);
            this.params[1] = this.getStat(16401);
            this.params[2] = 20;
            this.readRect(1, Actor.tmpRectB);
            // Box 1 is read into tmpRectB only to fill the map. tmpRectB is shared scratch space,
            // so it must be used at once.
            GameCanvas.world.tileMap.fillRegion(Actor.tmpRectB, 10, true);
            this.setState(0);
        } else
        {
            Hero player = GameCanvas.player;
            switch(this.state)
            {
            case 0: //'\0'
                if(this.isOverlapping(player))
                {
                    // The wait is params[0] ticks of overlap. The timer is not reset when the hero
                    // steps off in state 0.
                    timer += getTeamType();
                    if(timer > this.params[0] * getTeamType())
                    {
                        this.setState(1);
                        this.setAnimation(1);
                    }
                }
                break;

            case 1: //'\001'
                // Only after the current animation reports flag 4 does state 1 count further
                // overlap. Leaving the box restarts the count from zero.
                if(this.sprite.hasFlag(4))
                {
                    if(this.isOverlapping(player))
                    {
                        timer += getTeamType();
                        if(timer > this.params[0] * getTeamType())
                        {
                            this.setState(2);
                            this.setAnimation(1);
                            this.sprite.setFlag(8);
                        }
                    } else
                    {
                        timer = 0;
                    }
                }
                break;

            case 2: //'\002'
                // A fixed 10-tick delay, scaled by getTeamType like the other timers.
                timer += getTeamType();
                if(timer > 10 * getTeamType())
                {
                    this.readRect(1, Actor.tmpRectB);
                    // Writes -1 over the region filled at setup, so the block stops being solid
                    // before it starts to move.
                    GameCanvas.world.tileMap.fillRegion(Actor.tmpRectB, -1, false);
                    this.setState(3);
                    this.setAnimation(2);
                }
                break;

            case 3: //'\003'
                timer += getTeamType();
                // From state 3 on, applyMove moves the actor every tick.
                applyMove();
                if(this.sprite.hasFlag(4))
                {
                    this.sprite.setFlag(8);
                }
                break;

            default:
                break;
            }
        }
    }

    /**
     * Bounce pad. The hero must both overlap it and have it as ownerActor, that is, be standing on
     * it.
     */
    private void updateSwitch()
    {
        if(this.isFlagSet(1074266112))
        {
            this.clearFlags(1074266112);
        } else
        {
            Hero hero = GameCanvas.player;
            GameCanvas.player.checkStandOn(this);
            switch(this.state)
            {
            case 0: //'\0'
                if(this.animID == 1 && this.sprite.hasFlag(4))
                {
                    this.setState(1);
                }
                // checkStandOn above updates ownerActor in the same tick, so a hero who has just
                // landed is launched at once.
                if(this.isOverlapping(hero) && hero.ownerActor == this)
                {
                    this.setAnimation(1);
                    hero.changeState(6, -1, true);
                    hero.sprite.setFlag(8);
                    // -7936 is -31 pixels per tick in 8.8 fixed point, set directly as an upward
                    // velocity after the hero enters state 6.
                    hero.velY = -7936;
                }
                break;

            case 1: //'\001'
                // The pad waits for the hero's animation flag 4, not its own, before returning to
                // state 0 with animation 0.
                if(hero.sprite.hasFlag(4))
                {
                    this.setState(0);
                    this.setAnimation(0);
                }
                break;

            default:
                break;
            }
        }
    }
    
    /**
     * Camera zone. Setup reads ten stat words into params. Then either the actor locks the camera
     * to its slot rectangle (params[4]), or it writes follow modes into the hero's cameraMode
     * while the hero is inside. With params[5] set, it removes itself once every linked actor is
     * dead.
     */
    public void updateRail()
	{
		if(isFlagSet(1074266112))
		{
			params[0] = getStat(16399);
			params[1] = getStat(16400);
			params[2] = getStat(16401);
			params[3] = getStat(16402);
			params[4] = getStat(16403);
			params[5] = getStat(16404);
			params[6] = getStat(16405);
			params[7] = getStat(16406);
			params[8] = getStat(16407);
			params[9] = getStat(16408);
			clearFlags(1074266112);
		}
		// params[6..9] name up to four actors to watch. The zone stays alive while any of them has
		// stats[1] above zero.
		if(params[5] != 0)
		{
			boolean allDead = true;
			int slot = 0;
			do
			{
				if(slot >= 4)
					break;
				// A negative entry marks an unused slot and is skipped.
				if(params[6 + slot] >= 0)
				{
					Actor linked = getOrLoadActor(params[6 + slot], false);
					if(linked != null && linked.stats[1] > 0)
					{
						allDead = false;
						break;
					}
				}
				slot++;
			} while(true);
			// When all watched actors are dead or missing, it unlocks the camera, unloads itself
			// and clears the hero's camera mode. The return means nothing else in this tick
			// touches cameraMode.
			if(allDead)
			{
				Camera.locked = false;
				unload(false);
				GameCanvas.player.cameraMode = 0;
				params[0] = 0;
				params[1] = 0;
				return;
			}
		}
		// Lock mode checks the slot rectangle against the visible screen box, not against the
		// hero.
		if(params[4] != 0)
		{
			if(Geometry.intersects(Camera.screenBox, Actor.readSlotRect(classSlot, Actor.tmpRectA)))
			{
				// lockRect is copied only on the tick the lock starts. Later ticks keep it as is,
				// even if the zone moves.
				if(!Camera.locked)
				{
					System.arraycopy(Actor.tmpRectA, 0, Camera.lockRect, 0, 4);
					// Widens the locked area by one screen width on each side, so sideways
					// scrolling can go on inside it.
					Camera.lockRect[0] -= Screen.width;
					Camera.lockRect[2] += Screen.width;
				}
				Camera.locked = true;
				return;
			}
		} else
		{
			// Follow mode needs the hero's box 1 to intersect the zone's slot rectangle.
			Actor.readSlotRect(classSlot, Actor.tmpRectA);
			GameCanvas.player.readRect(1, Actor.tmpRectB);
			if(!Geometry.intersects(Actor.tmpRectA, Actor.tmpRectB))
			{
				// Leaving a zone that sets a camera target clears cameraMode. Zones without a
				// target leave it for others.
				if(params[5] == 0 && (params[0] != 0 || params[1] != 0))
				{
					GameCanvas.player.cameraMode = 0;
				}
				return;
			}
			if(params[0] == 0 && params[1] == 0)
			{
				// Example: params[2] = 3 and params[3] = 5 OR in 0x305. Only the low four bits of
				// each are kept.
				GameCanvas.player.cameraMode |= (params[2] & 15) << 8;
				GameCanvas.player.cameraMode |= params[3] & 15;
			} else
			{
				// A nonzero params[0] tracks this actor's x, a nonzero params[1] tracks its y, and
				// both together set a third bit.
				if(params[0] != 0 && params[1] != 0)
				{
					GameCanvas.player.cameraTargetX = posX >> 8;
					GameCanvas.player.cameraTargetY = posY >> 8;
					GameCanvas.player.cameraMode |= 0x8000000;
				} else
				if(params[0] != 0)
				{
					GameCanvas.player.cameraTargetX = posX >> 8;
					// In int arithmetic this expression wraps around to 0x02000000, and the one
					// for y to 0x04000000.
					GameCanvas.player.cameraMode |= Integer.MIN_VALUE - 2113929216;
				} else
				if(params[1] != 0)
				{
					GameCanvas.player.cameraTargetY = posY >> 8;
					GameCanvas.player.cameraMode |= Integer.MIN_VALUE - 2080374784;
				}
			}
		}
		// Reached only in follow mode while the hero is inside. The animation number goes into
		// bits 24 and up.
		GameCanvas.player.cameraMode |= animID << 24;
	}  
    
  //areas
    public void updateSpinner()
    {
        // Three ray patterns chosen by params[0]: 0 or 1 sweep back and forth, 2 is a rotating
        // fan, and 3 or 4 is a straight beam. Setup reads seven stat words, and params[4] is the
        // running sweep value.
        if(this.isFlagSet(1074266112))
        {
            this.clearFlags(1074266112);
            this.params[0] = this.getStat(16399);
            this.params[1] = this.getStat(16400);
            this.params[2] = this.getStat(16401);
            this.params[5] = this.getStat(16402);
            this.params[7] = this.getStat(16403);
            this.params[6] = this.getStat(16404);
            this.params[8] = this.getStat(16405);
            this.params[9] = this.getStat(16406);
            this.setAnimation(1);
        }
        // Animation 0 is never kept. The spinner always shows animation 1 or a later one.
        if(this.animID == 0)
        {
            this.setAnimation(1);
        }
        // Sweep mode: params[4] walks one step per tick between -params[1] and +params[1], and
        // rays are cast along (params[4], params[7]).
        if(this.params[0] == 0 || this.params[0] == 1)
        {
            // Away from either end, a ray is cast. The result is not used further here.
            if(this.params[4] != -this.params[1] && this.params[4] != this.params[1])
            {
                if(castRay(this.params[4], this.params[7], true, 65280) == GameCanvas.player)
                {
                }
            } else
            {
                // At an end it pauses for params[2] ticks with animation 2, then switches to
                // animation 3 and picks the direction to go.
                if(!this.tickCounter(this.params[2]))
                {
                    if(this.animID != 2)
                    {
                        this.setAnimation(2);
                    }
                    return;
                }
                if(this.animID != 3)
                {
                    this.setAnimation(3);
                }
                // At the positive end params[3] becomes 1 (count down); otherwise it becomes 0
                // (count up). The step below moves in the same tick.
                this.params[3] = this.params[4] > 0 ? 1 : 0;
            }
            // Example: params[1] = 20 sweeps 20, 19 … -20, pauses, then -19 … 20.
            if(this.params[3] == 1)
            {
                this.params[4]--;
            } else
            {
                this.params[4]++;
            }
        } else
        if(this.params[0] == 2)
        {
            // With no rays configured there is nothing to cast. This check also stops the division
            // below from dividing by zero.
            if(this.params[5] <= 0)
            {
                return;
            }
            // Integer spacing: 4 rays give 90 degrees apart, while 7 rays give 51, leaving a
            // 54-degree gap after the last one.
            int step = 360 / this.params[5];
            for(int n = 0; n < this.params[5]; n++)
            {
                // The y part is negated before it goes to castRay. Colour 16737677 means every ray
                // in the fan is drawn.
                castRay( Geometry.trigValue( 1, this.params[4] + step * n ), - Geometry.trigValue( 0, this.params[4] + step * n ), true, 16737677 );
            }
            // Turns the fan by params[6] degrees per tick and keeps the angle in 0..359. An angle
            // of 0 goes to 360 and back to 0.
            this.params[4] += this.params[6];
            if(this.params[4] <= 0)
            {
                this.params[4] += 360;
            }
            if(this.params[4] >= 360)
            {
                this.params[4] -= 360;
            }
        } else
        if(this.params[0] == 3 || this.params[0] == 4)
        {
            // timer drives both the animation cycle and the beam's flicker.
            this.timer++;
            // With params[2] == 0 the beam cycles: animation 1 waits params[8] ticks, animation 2
            // plays once, and animation 3 shows the beam for params[9] ticks. Animations 1 and 2
            // return before casting.
            if(this.params[2] == 0)
            {
                if(this.animID == 1)
                {
                    if(this.timer > this.params[8])
                    {
                        this.setAnimation(2);
                    }
                    return;
                }
                if(this.animID == 2)
                {
                    if(this.sprite.hasFlag(4))
                    {
                        this.timer = 0;
                        this.setAnimation(3);
                    }
                    return;
                }
                if(this.animID == 3 && this.timer > this.params[9])
                {
                    this.timer = 0;
                    this.setAnimation(1);
                }
            }
            // Mode 3 casts horizontally and mode 4 vertically. Flag Integer.MIN_VALUE + 1 decides
            // the sign.
            int dx = 0;
            int dy = 0;
            if(this.params[0] == 3)
            {
                if(this.isFlagSet(Integer.MIN_VALUE + 1))
                {
                    dx = -256;
                } else
                {
                    dx = 256;
                }
                dy = 0;
            } else
            if(this.params[0] == 4)
            {
                dx = 0;
                if(this.isFlagSet(Integer.MIN_VALUE + 1))
                {
                    dy = -256;
                } else
                {
                    dy = 256;
                }
            }
            // On even ticks the colour is 0xffffffff, which is -1 as an int, so castRay traces
            // without drawing and the beam flickers.
            int color = 0xff0000;
            if((this.timer & 1) == 0)
            {
                color = 0xffffffff;
            }
            if(castRay(dx, dy, true, color) == null)
            {
                return;
            }
        }
    }
    
    /**
     * Returns true on every limit-th call. Example with limit 15: calls 1 to 14 return false, call
     * 15 returns true and restarts the count. A limit of 1 or less is true on every call.
     */
    public boolean tickCounter(int limit)
    {
        // Turns the -1 sentinel into a fresh count, so the first call counts as 1.
        if(this.idleCounter < 0)
        {
            this.idleCounter = 0;
        }
        this.idleCounter++;
        if(this.idleCounter < limit)
        {
            return false;
        } else
        {
            this.idleCounter = 0;
            return true;
        }
    }

    // traces a ray from the box centre, draws it when a color is given and returns the actor hit
    public Actor castRay(int dirX, int dirY, boolean includeActors, int color)
    {
        // A zero direction has no length to normalise, so no ray is cast.
        if(dirX == 0 && dirY == 0)
        {
            return null;
        }
        readRect(1, Actor.tmpRectA);
        // + binds before <<, so (left + right) << 7 is the box centre in 8.8 fixed point. Left 10
        // and right 30 give 20 << 8.
        int fromX = Actor.tmpRectA[0] + Actor.tmpRectA[2] << 7;
        int fromY = Actor.tmpRectA[1] + Actor.tmpRectA[3] << 7;
        // Each direction component is divided by dist to give a direction of about 256 units per
        // pixel, then <<9 stretches it by 512.
        int dist = Geometry.distance(dirX, dirY);
        int stepX = (dirX << 8) / dist;
        int stepY = (dirY << 8) / dist;
        // Example: if dist for (256, 0) is 256, stepX is 256 before the shift and 131072 after it,
        // so the end point lies 512 pixels to the right.
        stepX <<= 9;
        stepY <<= 9;
        int hit = traceLine(fromX, fromY, fromX + stepX,
                fromY + stepY, includeActors);
        // traceLine returns -2 when it runs its full length without stopping. Only a ray that hits
        // a wall, the screen edge or an actor is drawn, and any negative colour skips drawing.
        if(hit != -2 && color >= 0)
        {
            Renderer.drawLine(color, fromX >> 8, fromY >> 8, this.lastX >> 8, this.lastY >> 8);
            if(stepX == 0)
            {
                Renderer.drawLine(color, fromX - 1 >> 8, fromY >> 8, this.lastX - 1 >> 8, this.lastY >> 8);
            } else
            if(stepY == 0)
            {
                Renderer.drawLine(color, fromX >> 8, fromY - 1 >> 8, this.lastX >> 8, this.lastY - 1 >> 8);
            } else
            {
                Renderer.drawLine(color, fromX - 1 >> 8, fromY - 1 >> 8, this.lastX - 1 >> 8, this.lastY - 1 >> 8);
            }
        }
        // Hits are reported as classSlot values, mapped back to actors through linkedActorIndex.
        // -1 and -2 give null.
        return hit < 0 ? null : GameCanvas.actors[GameCanvas.linkedActorIndex[hit]];
    }
    
    /**
     * Walks from (x, y) toward (endX, endY) in 8.8 fixed point, about two pixels per step. It
     * returns -1 on a tile of type 10 or more or at the screen edge, an actor's classSlot on
     * contact, or -2 when the walk runs out. lastX/lastY record where it stopped.
     */
    public int traceLine(int x, int y, int endX, int endY, boolean includeActors)
    {
        Actor actorFound = null;
        // Without a map it returns 0, a non-negative result that castRay treats as an actor slot.
        if (GameCanvas.noMapLoaded())
        {
            return 0;
        }
        int xStep = 0;
        int yStep = 0;
        int lastTileX   = -1;
        int lastTileY   = -1;
        int retVal;
        retVal = -2;
        // Half the pixel length: a 512-pixel ray gives 256 steps of 512 units (two pixels) each. A
        // ray shorter than two pixels takes no steps.
        int steps = Math.max(Math.abs(endX - x), Math.abs(endY - y)) / 2 >> 8;
        int viewTop = Camera.cameraY;
        if(steps > 0)
        {
            xStep = (endX - x) / steps;
            yStep = (endY - y) / steps;
        }
        for(int step = 0; step < steps; step++)
        {
            // Tiles are 16 pixels. The map test runs only when the walk enters a new tile.
            int tileX = (x >> 8) / 16;
            int tileY = (y >> 8) / 16;
            if(tileX != lastTileX || tileY != lastTileY)
            {
                // The screen test uses <= and >=, so points on the border already count as
                // off-screen.
                if(GameCanvas.world.tileMap.tileType(tileX, tileY) >= 10 || x >> 8
                        <= Camera.cameraX || x >> 8
                        >= Camera.cameraX + Screen.width || y >> 8
                        <= viewTop || y >> 8
                        >= Camera.cameraY + Screen.height)
                {
                    retVal = -1;
                    break;
                }
                lastTileX = tileX;
                lastTileY = tileY;
            }

            // Active actors are visited in the GameCanvas.actorNext linked list. The first one
            // whose box contains the point wins.
            if(includeActors)
            {
                for(int idx = GameCanvas.firstActiveActor; idx >= 0; idx = GameCanvas.actorNext[idx])
                {
                    actorFound = GameCanvas.actors[idx];
                    // The bottom edge uses boxes[3] + 1, which reaches one pixel lower than the
                    // other edges.
                    if(actorFound != this && x >= actorFound.posX + (actorFound.sprite.boxes[0] << 8) && x <= actorFound.posX + (actorFound.sprite.boxes[2] << 8) && y >= actorFound.posY + (actorFound.sprite.boxes[1] << 8) && y <= actorFound.posY + (actorFound.sprite.boxes[3] + 1 << 8))
                    {
                        retVal = actorFound.classSlot;
                        this.lastX = x;
                        this.lastY = y;
                        return retVal;
                    }
                }
            }
            x += xStep;
            y += yStep;
        }
        // Both early exits and a full walk leave the stop point in lastX/lastY.
        this.lastX = x;
        this.lastY = y;
        return retVal;
    }

    /**
     * While the hero's box 1 overlaps this actor's slot rectangle, copies the rectangle (in 8.8
     * fixed point), the position, facing and animation into the hero's edge fields.
     */
    public void updateContact()
    {
        if(isFlagSet(1074266112))
        {
            clearFlags(1074266112);
        }
        Hero hero = GameCanvas.player;
        Actor.readSlotRect(classSlot, Actor.tmpRectA);
        hero.readRect(1, Actor.tmpRectB);
        // tmpRectA holds the slot rectangle and tmpRectB the hero's box until the copy below.
        if(Geometry.intersects(Actor.tmpRectA, Actor.tmpRectB))
        {
            hero.inEdgeZone = true;
            hero.auxIndex = animID;
            hero.edgeMode = getFacing();
            hero.auxState = posX;
            hero.groundY = posY;
            hero.leftBound = Actor.tmpRectA[0] << 8;
            hero.edgeTop = Actor.tmpRectA[1] << 8;
            hero.rightBound = Actor.tmpRectA[2] << 8;
            hero.edgeRange = Actor.tmpRectA[3] << 8;
        } else
        {
            hero.inEdgeZone = false;
        }
    }

    /**
     * Rope. params[3] is the segment length (box 1 height), params[1] the number of segments,
     * params[2] how many segments swing, and params[0] the swing angle that paintPath reads.
     */
    public void updateMover()
    {
        if(this.isFlagSet(1074266112))
        {
            this.readRect(1, Actor.tmpRectA);
            // Box 1 height gives one segment. Example: segment 8 pixels and a 100-pixel slot
            // rectangle give 12 segments by integer division.
            this.params[3] = (Actor.tmpRectA[3] - Actor.tmpRectA[1]);
            Actor.readSlotRect(this.classSlot , Actor.tmpRectA );
            int height = (Actor.tmpRectA[3] - Actor.tmpRectA[1]);
            this.params[1] = height / this.params[3];
            this.params[0] = 64;
            this.clearFlags(1074266112);
        }
        Hero hero = GameCanvas.player;
        // Flags 0x80000100 are cleared only while the hero is out of state 26 and swingSettled.
        if(hero.state != 26 && hero.swingSettled)
        {
            this.clearFlags(0x80000100);
        } else
        {
            this.setFlags(0x80000100);
        }
        // The hero can grab only from state 6, and only if no rope has already set ropeContact.
        if(hero.ropeContact || !this.isOverlapping(hero) || hero.state != 6) 
        {
            return;
        }
        hero.ropeContact = true;
        hero.lastAction = classSlot;
        // getStat(16399) == 1 lets the hero climb. Otherwise the hero hangs at the bottom.
        hero.canClimb = this.getStat(16399) == 1;
        hero.climbLimit = this.params[1] * this.params[3];
        hero.baseX = posX;
        hero.baseY = posY;
        // Just after leaving state 26 (hero timer under 15) the hero is linked again, but the
        // climb height is not recomputed.
        if(hero.state == 26 || hero.prevState == 26 && hero.timer < 15)
        {
            return;
        }
        if(this.getStat(16399) == 0)
        {
            hero.climbHeight = hero.climbLimit;
        } else
        {
            hero.readRect(1, Actor.tmpRectA);
            // Snaps the hero's top, measured from the anchor, down to whole segments. Example:
            // segment 8 and offset 29 give 3 segments, so climbHeight is 24.
            int offset = Actor.tmpRectA[1] - (posY >> 8);
            this.params[2] = offset / this.params[3];
            hero.climbHeight = this.params[2] * this.params[3];
        }
    }

    /**
     * Grab zone: sets the hero's grab fields when the hero overlaps the slot rectangle and canGrab
     * is still false.
     */
    public void updateCarrier()
    {
        //Carrier = actor type 31
        if(this.isFlagSet(1074266112))
        {
            Actor.readSlotRect(this.classSlot, Actor.tmpRectA);
            // Setup centres the actor horizontally in its slot rectangle. grabX below uses this
            // value.
            this.posX = (Actor.tmpRectA[2] + Actor.tmpRectA[0]) / 2 << 8;
            this.clearFlags(1074266112);
        }
        Hero hero = GameCanvas.player;
        hero.readRect(1, Actor.tmpRectA);
        Actor.readSlotRect(classSlot, Actor.tmpRectB);
        // With canGrab already true, a second overlapping carrier leaves the first one's values
        // alone.
        if(!hero.canGrab && Geometry.intersects(Actor.tmpRectA, Actor.tmpRectB))
        {
            hero.canGrab = true;
            hero.grabTop = Actor.tmpRectB[1];
            hero.grabBottom = Actor.tmpRectB[3];
            hero.grabX = posX;
            hero.grabMode = getFacing();
        }
    }

    /**
     * Enemy-like actor with health. Setup copies health into stats[1] and stats[2]. When flag
     * 1074790400 is set it reacts by entering hurt state 3 or dying in state 4. applyMove runs
     * every tick unless it unloads.
     */
    private void updateChase()
    {
        if(isFlagSet(1074266112))
        {
            this.clearFlags(1074266112);
            // params[0] (unload when the death animation ends) and params[1] (drop the linked
            // pickup) are both set by stat word 16400.
            stats[2] = stats[1] = this.getStat(16399);
            stats[5] = this.getStat(16401);
            this.params[2] = this.getStat(16403);
            this.params[3] = this.getStat(16404);
            this.params[4] = this.getStat(16405);
            if(this.getStat(16400) == 1)
            {
                this.params[0] = 1;
            }
            if(this.getStat(16400) == 1)
            {
                this.params[1] = 1;
            }
            // Actors with flag 8 fall at once on setup.
            if(this.hasFlag(8))
            {
                fallDown();
            }
            this.setState(0);
        } else
        {
            // A hit already in the hurt animation changes nothing but clears the flag. At zero
            // health the hit always switches to the death state.
            if(this.isFlagSet(1074790400))
            {
                if(this.animID != STATE_ANIMS[3][0] && stats[1] > 0)
                {
                    this.setState(3);
                    this.setAnimation(STATE_ANIMS[3][0]);
                } else
                if(stats[1] <= 0)
                {
                    this.setState(4);
                    this.setAnimation(STATE_ANIMS[4][0]);
                }
                this.clearFlags(1074790400);
            }
            // State 0 is idle, 3 plays the hurt animation once and 4 is death.
            switch(this.state)
            {
            case 0:
            default:
                break;

            case 2:
                if(this.onGround)
                {
                }
                break;

            case 3:
                if(this.sprite.hasFlag(4))
                {
                    this.setState(0);
                    this.setAnimation(STATE_ANIMS[0][0]);
                }
                break;

            case 4:
                // Starts a screen shake only when none is running, so the death state does not
                // restart it every tick.
                if(Renderer.shakeTimer <= 0)
                {
                    Renderer.setShake(3, 500);
                }
                // Spawns the effect every tick until the death animation reports flag 4.
                if(this.animID == STATE_ANIMS[4][0])
                {
                    if(!this.sprite.hasFlag(4))
                    {
                        this.spawnEffect(getStage() + 16, (short) 2);
                    }
                }
                // With params[0] == 1 the corpse unloads once the animation ends. Otherwise sprite
                // flag 8 is set each tick.
                if(this.params[0] == 1)
                {
                    if(this.sprite.hasFlag(4))
                    {
                        this.unload(false);
                        return;
                    }
                } else
                {
                    this.sprite.setFlag(8);
                }
                // Runs every tick in the death state. The drop and the spawn below each clear
                // their own param so they happen only once.
                pushOthers();
                if(this.params[1] == 1)
                {
                    dropItem();
                }
                // Spawns params[2] once, passing params[4] and params[3] as the new actor's
                // params[0] and params[1]. Then params[2] is set to -1.
                if(this.params[2] > 0)
                {
                    this.spawnActor(this.params[2], this.params[4], this.params[3]);
                    this.params[2] = -1;
                }
                break;
            }
        }
        // Reached for every state except the unload return above.
        applyMove();
    }

    /**
     * Spawns projectile group FrameTable.frames[i] at this actor's pixel position plus the far
     * corner of box 2, using the facing flag. An empty box (both corners equal) spawns nothing.
     */
    public void playEffect(int i)
    {
        short[] box = Actor.tmpRectA;
        readRectInto(2, box);
        if(box[0] == box[2] && box[1] == box[3])
        {
            return;
        }
        GameCanvas.projectiles.spawnGroup(FrameTable.frames[i], (posX >> 8) + Actor.tmpRectA[2], (posY >> 8) + Actor.tmpRectA[3], isFlagSet(Integer.MIN_VALUE + 1), (short)2);
    }

    /**
     * Creates the actor from slot slotIndex 1280 units (5 pixels) above this one and starts it in
     * state 1 with the two params. Returns null if spawning failed.
     */
    private Actor spawnActor(int slotIndex, int param0, int param1)
    {
    	Actor newActor = Actor.spawnFrom(slotIndex, posX, posY - 1280, false);
        if(newActor != null)
        {
            newActor.params[1] = param1;
            newActor.params[0] = param0;
            newActor.setState(1);
        }
        return newActor;
    }

    // drops the pickup linked by slot word 18 (0x4012, the word updateChase does not read otherwise);
    // the death state calls this every frame, so clear params[1] to drop once
    private void dropItem()
    {
        this.params[1] = 0;
        if(this.getStat(16402) > 0)
        {
            this.spawnActor(this.getStat(16402), 0, 0);
        }
    }

    /**
     * Pickup. Setup stores stat word 16399 in params[2]. Collection needs params[2] == -1 and the
     * hero adjacent and facing it, then applies a reward chosen by animation number. It unloads
     * once its animation and message queue are done.
     */
    private void updateCoinTrigger()
    {
        if(this.isFlagSet(1074266112))
        {
            this.params[2] = this.getStat(16399);
            this.clearFlags(1074266112);
        } else
        {
            switch(this.state)
            {
            case 0: //'\0'
            {
                // After the first animation ends it switches to its variant: 10 + params[0] * 3.
                if(this.sprite.hasFlag(4))
                {
                    this.setState(1);
                    // Example: params[0] = 1 gives animation 13, the variant that adds 10 to the
                    // hero's stats[37].
                    this.setAnimation(animGroups[1][0] + this.params[0] * 3);
                }
            }
            break;

            case 1: //'\001'
                // Each rewarded case then switches to the next animation, which plays after
                // collection.
                if(this.isAdjacentFacing(GameCanvas.player) && this.params[2] == -1)
                {
                    switch(this.animID)
                    {
                    default:
                        break;

                    case 10: //'\n'
                        GameCanvas.player.score += 500;
                        this.addFloatText(0, "\u5206\u6570+500", (byte)1);
                        this.setAnimation(11);
                        break;

                    case 13: //'\r'
                        GameCanvas.player.stats[37] += 10;
                        this.addFloatText(0, "\u624b\u96f7+10", (byte)1);
                        this.setAnimation(14);
                        break;

                    case 16: //'\020'
                    {
                        GameCanvas.player.ammo[3]++;
                        this.setAnimation(17);
                        break;
                    }

                    case 19: //'\023'
                        GameCanvas.player.score += 1000;
                        this.addFloatText(0, "\u5206\u6570+1000", (byte)1);
                        this.setAnimation(20);
                        break;

                    case 22: //'\026'
                        GameCanvas.player.score += 2000;
                        this.addFloatText(0, "\u5206\u6570+2000", (byte)1);
                        this.setAnimation(23);
                        break;

                    // Lives go up by one but never above 5. No animation change happens here.
                    case 24: //'\030'
                        Hero.lives++;
                        if(Hero.lives > 5)
                        {
                            Hero.lives = 5;
                        }
                        break;
                    }
                    // Any collected variant, rewarded or not, goes to state 2 so that it cannot be
                    // collected twice.
                    this.setState(2);
                }
                break;

            case 2: //'\002'
            {
                // Waits for messages to empty as well, so the float text queued above is not cut
                // off by unloading.
                if(this.sprite.hasFlag(4) && messages.size() == 0)
                {
                    this.unload(false);
                }
            }
            break;

            default:
                break;
            }
        }
    }

    /**
     * Climb point. Setup picks the hero's climb counter (params[0]) and facing (params[1]) from
     * the resting animation: 0 means facing -1, 2 means facing +1, and 4 or 6 means no fixed
     * facing. Each resting animation is followed by its active one.
     */
    private void updateLadder() {
        if(isFlagSet(1074266112))
        {
            clearFlags(1074266112);
            // Any other animation leaves params at what they were before.
            if(animID == 0)
            {
                params[0] = ActionIds.actionAnims[21][1];
                params[1] = -1;
            } else 
            if(animID == 2)
            {
                params[0] = ActionIds.actionAnims[21][1];
                params[1] = 1;
            } else 
            if(animID == 4 || animID == 6)
            {
                params[0] = ActionIds.actionAnims[21][0];
                params[1] = 0;
            }
            setState(0);
            return;
        }
        Hero hero = GameCanvas.player;
        switch(state)
        {
        case 0: //'\0'
        	// Waits until the hero is next to the point and facing it.
        	if(!GameCanvas.player.isAdjacentFacing(this))
        	{
        		return;
        	} else
        	{
        		hero.setPosX(posX);
        		hero.face(params[1]);
        		// With no fixed facing, the actor's flag picks -1 over the face(0) just applied.
        		if(params[1] == 0 && isFlagSet(Integer.MIN_VALUE + 1))
        		{
        			hero.face(-1);
        		}
        		hero.setState(21);
        		hero.sprite.setFlag(8);
        		hero.setAnimation(ActionIds.actionAnims[21][3]);
        		// Hands the climb length to the hero through the static Hero.sharedCounter.
        		Hero.sharedCounter = params[0];
        		setAnimation(animID + 1);
        		setState(1);
        		return;
        	}

        // When the active animation ends it steps back to the resting one, ready for the next use.
        case 1: //'\001'
        	if(sprite.hasFlag(4))
        	{
        		setAnimation(animID - 1);
        		setState(0);
        	}
        	break;

        default:
        	break;
        }
    }
    
    /**
     * Two-part object. params[0] names a linked actor that is kept at the centre of box 2, at the
     * box's bottom or top by facing. When the hero comes adjacent, the hero is held in state 20
     * while the animation steps 0 to 4 and the linked actor rises and falls.
     */
    private void updateLinkedPair()
    {
        if(this.isFlagSet(1074266112))
        {
            this.clearFlags(1074266112);
            this.params[0] = this.getStat(16399);
            // Clearing the static flag here resets it for every Mover, not just this one.
            linkActive = false;
            this.setState(0);
            return;
        }
        Hero hero = GameCanvas.player;
        switch(this.state)
        {
        default:
            break;

        case 0: //'\0'
            // Placing the linked actor at the start is done only from animation 0.
            if(this.animID == 0)
            {
                Actor linked = this.getOrCreateActor(this.params[0]);
                if (linked == null) {
                    Assert.check(false, "linkerActor is null");
                    return;
                }
                this.readRect(2, Actor.tmpRectA);
                // (left + right) << 7 puts the linked actor at the horizontal centre of box 2 in
                // 8.8 fixed point.
                linked.posX = Actor.tmpRectA[2] + Actor.tmpRectA[0] << 7;
                linked.posY = ((this.getFacing() == -1 ? Actor.tmpRectA[3] : Actor.tmpRectA[1]) << 8);
                linkActive = false;
            }
            this.setState(1);
            break;

        case 1: //'\001'
            // Counts ticks on the sprite. Animation 2 times itself by this count below.
            sprite.ticks++;
            if(linkActive)
            {
                // The sequence ends after animation 4 finishes: the hero goes back to state 6 and
                // this object to animation 0.
                if(this.sprite.hasFlag(4) && this.animID == 4)
                {
                    linkActive = false;
                    this.sprite.setFlag(8);
                    this.setAnimation(0);
                    hero.setState(6);
                    hero.setAnimation(ActionIds.actionAnims[6][3]);
                    hero.sprite.setFlag(8);
                }
            } else
            if(GameCanvas.player.isAdjacentFacing(this))
            {//overlapping
                // Centres the hero on box 1 before locking it in state 20.
                this.readRect(1, Actor.tmpRectA);
                hero.setPosX((Actor.tmpRectA[0] + Actor.tmpRectA[2]) / 2 << 8);
                this.sprite.setFlag(8);
                this.setAnimation(0);
                hero.setState(20);
                hero.setAnimation(ActionIds.actionAnims[20][0]);
                linkActive = true;
            }
            if(linkActive)
            {
                // Animations 0, 1, 3 and 4 advance when they finish. Animation 2 advances once
                // ticks passes 5 instead. The hero's animation follows at 2 and 3.
                if(this.sprite.hasFlag(4) && this.animID != 2 || this.animID == 2 && this.sprite.ticks > 5)
                {
                    this.sprite.setFlag(8);//next loop
                    this.setAnimation(this.animID + 1);
                    if(this.animID == 2)
                    {
                        hero.setAnimation(ActionIds.actionAnims[20][1]);
                    } else
                    if(this.animID == 3)
                    {
                        hero.setAnimation(ActionIds.actionAnims[20][2]);
                    }
                }
                // Pins the hero one pixel above this object's top edge and stops it every tick of
                // the sequence.
                hero.posY = this.posY + ((this.sprite.boxes[1] - 1) << 8);
                hero.velX = 0;
                hero.velY = 0;
                Actor linked = getOrCreateActor(params[0]);
                if (linked == null) {
                    Assert.check(false, "linkerActor is null");
                } else {
                    readRect(2, Actor.tmpRectA);
                    // 10 * (ticks - 7) is in pixels: ticks 3 to 6 move the linked actor up 40, 30,
                    // 20 and 10, and from tick 8 on it moves down.
                    if (animID == 2 && sprite.ticks > 2) {
                        linked.posY += 10 * (sprite.ticks - 7) << 8;
                        linked.sprite.setPosition(linked.posX >> 8, linked.posY >> 8);
                        return;
                    } else {
                        linked.posY = ((getFacing() == -1 ? Actor.tmpRectA[3] : Actor.tmpRectA[1]) << 8);
                        linked.sprite.setPosition(linked.posX >> 8, linked.posY >> 8);
                    }
                }
            }
            return;

        }
    }

    /**
     * Draws the rope as a chain of params[1] + 1 copies of the sprite, starting at the anchor. The
     * first params[2] segments follow the swing angle and the rest hang straight down.
     */
    private void paintPath(Graphics g)
    {
        if(this.sprite == null)
        {
            return;
        }
        // While the hero swings on this rope the angle and swinging count come from the hero. When
        // settled the angle is 64. Otherwise the hero's swing physics are advanced from here, once
        // per paint.
        if(GameCanvas.player.state == 26 && GameCanvas.player.lastAction == classSlot)
        {
           params[0] = GameCanvas.player.swingAngle;
           params[2] = GameCanvas.player.climbHeight / params[3];
        } else
        if(GameCanvas.player.swingSettled || GameCanvas.player.state == 26)
        {
            params[0] = 64;
        } else
        if(GameCanvas.player.lastAction == classSlot)
        {
            // Runs inside drawing, so the swing advances at the paint rate.
            GameCanvas.player.updateSwingPhysics();
            params[0] = GameCanvas.player.swingAngle;
        }
        g.setColor(65280);
        int curX = posX;
        int curY = posY;
        int nextX = 0;
        int nextY = 0;
        // Each segment starts where the previous one ended. The sprite is left at the last
        // segment's position.
        for(int seg = 0; seg <= params[1]; seg++)
        {
            if(seg == 0)
            {
                nextX = curX;
                nextY = curY;
            } else
            if(seg <= params[2])
            {
                // Swinging segments step params[3] pixels (as 8.8 fixed point) along the angle,
                // through Geometry.polarX and polarY.
                nextX = curX + Geometry.polarX(params[3] << 8, params[0]);
                nextY = curY + 
                    Geometry.polarY(params[3] << 8, params[0]);
            } else
            {
                nextX = curX;
                nextY = curY + (params[3] << 8);
            }
            sprite.setPosition(nextX >> 8, nextY >> 8);
            sprite.paint(g, null);
            curX = nextX;
            curY = nextY;

        }

    }

    /**
     * Category 32, the rope driven by updateMover, draws its chain. Every other category uses the
     * base drawing.
     */
    public void draw(Graphics g)
    {
        if(ActorType.categories[classID] == 32)
        {
            paintPath(g);
        } else
        {
            super.draw(g);
        }
    }

    /**
     * Bouncing debris. Animation 76 bounces off walls and ground for 15 ticks, animation 77
     * follows for 10 ticks, and then the actor unloads. Both use the same idleCounter.
     */
    private void updateJump()
    {
        if(this.isFlagSet(1074266112))
        {
            this.clearFlags(1074266112);
            return;
        }
        if(this.animID == 76)
        {
            // Hitting a wall turns the actor around and halves its horizontal speed.
            if(this.wallAhead)
            {
                this.turnAround();
                this.velX /= 2;
            }
            // On landing while still moving sideways it bounces up at a third or a quarter of its
            // falling speed. Example: velY 1200 becomes -400 or -300, and velX is halved.
            if(this.velY > 0 && this.onGround && this.velX != 0)
            {
                if(Geometry.randomInt(0, 1) == 1)
                {
                    this.velY /= -3;
                    this.velX /= 2;
                } else
                {
                    this.velY /= -4;
                    this.velX /= 2;
                }
            }
            // tickCounter resets to zero when it fires, so animation 77 then counts a fresh 10
            // ticks.
            if(this.tickCounter(15))
            {
                this.setAnimation(77);
            }
            applyMove();
            return;
        }
        // Any other animation does nothing until unloaded elsewhere.
        if(this.animID == 77 && this.tickCounter(10))
        {
            this.unload(false);
        }
    }
    
    /**
     * Steered cursor actor. After setup, each tick it finds the actor under it, moves itself with
     * steerPlayer and integrates. The camera follows it until steerPlayer ends steering.
     */
    private void updatePlayerControl()
	{
		if(isFlagSet(1074266112))
		{
			clearFlags(1074266112);
			// start steering (what '#' in steerPlayer undoes): the view follows this actor, centred, the hero waits
			sharedActor = this;
			lastMode = 2056;
			Camera.target = this;
			GameCanvas.player.setFlags(-2147483616);
		}
		else
		{
			// Stores the first qualifying actor whose box contains this actor's position, or null.
			playerActor = findNearbyActor();
			steerPlayer();
			integrate();
			// steerPlayer may have unloaded the actor and set sharedActor to null, so the camera
			// is moved only if it is still set.
			if(sharedActor != null)
			{
				Camera.focus(sharedActor.posX >> 8, sharedActor.posY >> 8);
				return;
			}
		}
	}

    /**
     * Visits active actors in list order. It returns the first one, other than this actor and the
     * hero, that has flag 1 and flag -2147483640 and whose box 1 contains this actor's pixel
     * position. Returns null if none does.
     */
    public Actor findNearbyActor()
    {
        for(int i = GameCanvas.firstActiveActor; i >= 0; i = GameCanvas.actorNext[i])
        {
            Actor actor = GameCanvas.actors[i];
            if(actor.hasFlag(1) && actor != this && actor != GameCanvas.player && actor.isFlagSet(-2147483640))
            {
                actor.readRect(1, Actor.tmpRectB);
                if(Geometry.contains(Actor.tmpRectB, this.posX >> 8, this.posY >> 8))
                {
                    return actor;
                }
            }
        }

        return null;
    }

    /**
     * Moves sharedActor from the arrow keys. Each held axis steps 5 pixels plus the built-up
     * steerVel, which reaches at most 14 pixels per tick. The position is clamped to the map in
     * pixels, and the exit key hands control back to the hero. It needs sharedActor to be set.
     */
    public static void steerPlayer()
    {
       boolean left = KeyInput.isHeld(4);
       boolean right = KeyInput.isHeld(8);
       boolean up = KeyInput.isHeld(1);
       boolean down = KeyInput.isHeld(2);
       int dx = 0;
       int dy = 0;
       // If both keys on an axis are held, right or down sets dx last, but both velocity changes
       // apply.
       if (left) {
           dx = -5 << 8;
           if (steerVelX > -9 << 8) {
               steerVelX -= 256;
           }
       } 
       if (right) {
           dx = 5 << 8;
           if (steerVelX < 9 << 8) {
               steerVelX += 256;
           }
       } 
       if (up) {
           dy = -5 << 8;
           if (steerVelY > -9 << 8) {
               steerVelY -= 256;
           }
       } 
       if (down) {
           dy = 5 << 8;
           if (steerVelY < 9 << 8) {
               steerVelY += 256;
           }
       }
       // Example, holding right: tick 1 gives steerVelX 256 and dx 1536 (6 pixels), and from tick
       // 9 on it gives 2304 and 3584 (14 pixels). Releasing the key drops the speed to zero at
       // once.
       if (!skipInertia) {
           if (dx == 0) {
               steerVelX = 0;
           } else {
               dx += steerVelX;
           }
           if (dy == 0) {
               steerVelY = 0;
           } else {
               dy += steerVelY;
           }
       } else {
           skipInertia = false;
       }
       // without input, drift back and forth
       if (dx == 0 && dy == 0 && idleDrift == 1) {
           // From -8 each cycle gives 8 ticks of -1 pixel (counter -7 to 0) and then 9 ticks of +1
           // (counter 1 to 9), after which the counter wraps.
           if (++driftX <= 0) {
               dx = -256;
           } else {
               dx = 256;
               if (driftX > 8) {
                   driftX = -8;
               }
           }
           if (++driftY <= 0) {
               dy = -256;
           } else {
               dy = 256;
               if (driftY > 8) {
                   driftY = -8;
               }
           }
       }
       // The position is updated directly, not through velocity, before the clamps below.
       int newX = dx + sharedActor.posX;
       int newY = dy + sharedActor.posY;
       sharedActor.posX = newX;
       sharedActor.posY = newY;
       // Clamps keep the pixel position within 0 and the map width and height, both ends included.
       if (sharedActor.posX >> 8 >= GameCanvas.world.tileMap.pixelWidth) {
           sharedActor.posX = GameCanvas.world.tileMap.pixelWidth << 8;
       }
       if (sharedActor.posX >> 8 < 0) {
           sharedActor.posX = 0;
       }
       if (sharedActor.posY >> 8 >= GameCanvas.world.tileMap.pixelHeight) {
           sharedActor.posY = GameCanvas.world.tileMap.pixelHeight << 8;
       }
       if (sharedActor.posY >> 8 < 0) {
           sharedActor.posY = 0;
       }

       boolean hasTarget = playerActor != null;
       
       // Exit: the hero returns to state 0, the camera target is dropped, input is cleared so the
       // key does not act again, and the cursor actor unloads.
       if (KeyInput.isPressed(2048))
       {
           GameCanvas.player.changeState(0, -1, true);
           GameCanvas.player.clearFlags(Integer.MIN_VALUE + 32);
           Camera.target = null;
           KeyInput.reset();
           sharedActor.unload(false);
           sharedActor = null;
       } else
       if (hasTarget && KeyInput.isPressed(20480)) {
       }
    }
    
    /**
     * Builds a new two-entry array on every call: the default layers and an empty layer.
     */
    public byte[][] getLayers()
    {
        return new byte[][] {
            Actor.defaultLayers, new byte[0]
        };
    }

}
