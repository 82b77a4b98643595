/*
 * Runs every projectile in the game from a fixed pool of 100 slots, each a short array whose
 * indices hold type, damage, angle, velocity, position, animation and flags. spawnGroup copies
 * templates into free slots through initSlot, which turns a speed and angle into a velocity with
 * fixed-point trig tables. Each tick, updateAll moves the active slots by type-specific rules,
 * tests them against terrain and actors, and frees slots that leave the screen. paint then draws
 * them and advances their frames. One static Animation is shared by every slot and effect, so its
 * mapData is reassigned before each pose lookup or draw. Angles are in degrees, with 0 pointing
 * right and 90 pointing up, because screen y grows downward.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// 投射物管理器：以槽位池管理所有投射物
public class ProjectileManager {

    /**
     * Created lazily by initSlot, drawSlot or drawEffects. computeBox dereferences it without a
     * null check, so box tests depend on some slot having passed through initSlot first.
     */
    public static Animation animation;
    // 槽位: [0]类型 [1]动画编号 [2]动画 [3]伤害 [4]方向角 [5]速度 [6]爆炸动画 [7][8]加速度
    // [9][10]发射偏移 [11]标志位 [12]延迟 [13][14]位置 [15][16]速度分量 [17][18]帧框
    // [19]帧序号 [20]帧计时 [21]朝左 [22]是否有效 [23]队伍 [24]附加值 [25]基础动画
    // [26]追踪计数 [27]循环播放 [28]与地形碰撞
    private static short[][] slots = new short[100][36];
    /**
     * Scratch box for a projectile's own collision box, reused by findCollision and hitPlayer.
     */
    private static short[] box = new short[4];
    /**
     * Scratch box for an actor's rectangle in hitPlayer and for the projectile box in isOnScreen.
     */
    private static short[] tmpBox = new short[4];
    /**
     * Copy of the last projectile box that hit a category-201 actor. It is replaced with a new
     * array on each such hit, so a holder of the old array keeps the old values.
     */
    public static short[] hitBox = new short[4];
    // effects槽位: [0]动画编号 [2]延迟 [5][6]位置 [10]是否有效
    private static short[][] effects = new short[20][13];
    // 方向角表，每3个对应一个朝向动画
    private static short[] angleSteps = {90, 90, 90, 45, 135, 135, 0, 180, 360, 225, 315, 315, 270, 270, 270};
    // sin(0..90度)，放大2^20
    private static final int[] sinTable = {0, 18300, 36594, 54878, 73144, 91389, 109606, 127789, 145933, 164033,
            182083, 200077, 218011, 235878, 253673, 271391, 289026, 306573, 324027, 341382, 358634, 375776, 392803,
            409711, 426494, 443147, 459665, 476043, 492276, 508359, 524287, 540056, 555660, 571095, 586356, 601438,
            616337, 631048, 645567, 659890, 674011, 687927, 701634, 715127, 728402, 741455, 754282, 766879, 779243,
            791370, 803255, 814896, 826289, 837430, 848315, 858943, 869308, 879409, 889242, 898805, 908093, 917105,
            925837, 934288, 942453, 950332, 957921, 965219, 972222, 978930, 985339, 991448, 997255, 1002758,
            1007955, 1012846, 1017428, 1021701, 1025662, 1029310, 1032645, 1035666, 1038371, 1040760, 1042831,
            1044585, 1046021, 1047138, 1047937, 1048416, 1048576};
    // tan(0..90度)，放大2^20
    private static final int[] tanTable = {0, 18302, 36617, 54953, 73323, 91738, 110209, 128748, 147367, 166078,
            184892, 203822, 222881, 242082, 261439, 280965, 300674, 320581, 340702, 361053, 381650, 402510, 423652,
            445094, 466856, 488959, 511424, 534276, 557537, 581235, 605395, 630048, 655223, 680953, 707273, 734220,
            761835, 790158, 819237, 849120, 879859, 911513, 944142, 977812, 1012598, 1048575, 1085832, 1124460,
            1164561, 1206248, 1249644, 1294883, 1342116, 1391507, 1443241, 1497521, 1554577, 1614665, 1678072,
            1745123, 1816186, 1891681, 1972084, 2057946, 2149899, 2248678, 2355140, 2470290, 2595316, 2731633,
            2880938, 3045285, 3227185, 3429737, 3656819, 3913338, 4205608, 4541881, 4933162, 5394455, 5946770,
            6620448, 7461005, 8539966, 9976534, 11985278, 14995335, 20008021, 30027287, 60072878,
            Integer.MAX_VALUE};

    /**
     * Only column 0 of each group row is read; it picks a template list. The list's templates fill
     * free slots in index order. If the pool runs out, the remaining templates of that group are
     * silently dropped.
     */
    public void spawnGroup(short[][] groups, int origX, int origY, boolean faceLeft,
            short team) {
        Assert.check(groups != null && groups.length > 0,
                "子弹组为null，或长度为0！！");
        for (int gi = 0; gi < groups.length; ++gi) {
            // n is how many projectiles this group fires, one per template.
            final int n = ProjectileData.spawnTemplates[groups[gi][0]].length;
            int spawned = 0;
            // The scan restarts at slot 0 for every group. A slot that initSlot released at once,
            // because it spawned off screen, can therefore be reused by a later group.
            for (int i2 = 0; i2 < slots.length && spawned < n; ++i2) {
                // Index 22 is the active flag; 0 means the slot is free.
                if (slots[i2][22] == 0) {
                    initSlot(ProjectileData.spawnTemplates[groups[gi][0]][spawned], slots[i2],
                            origX,
                            origY, faceLeft, team, i2);
                    spawned++;
                }
            }
        }
    }

    /** 将model指定的子弹放置到slot中 **/
    private void initSlot(final short[] model, final short[] slot, final int ox, final int oy,
            final boolean faceLeft, final short team, final int slotIdx) {
        // Indices 0 to 13 come from the template, and index 13 is overwritten below. Damage is
        // then doubled, so a template damage of 5 becomes 10.
        System.arraycopy(model, 0, slot, 0, 14);
        slot[3] *= 2;
        slot[11] = model[11];
        // Bit 5 of the flag word enables terrain collision and bit 4 enables looping; for example,
        // flags 0x30 set both index 28 and index 27 to 1.
        slot[28] = (short) ((slot[11] & 1 << 5) >> 5); // 是否与地形碰撞
        slot[27] = (short) ((slot[11] & 1 << 4) >> 4); // 是否循环播放
        // Mirroring for a left-facing shooter: the angle becomes 180 minus the angle (30 becomes
        // 150), and the x acceleration and x launch offset change sign.
        if (faceLeft) {
            slot[4] = (short) (180 - slot[4]);
            slot[7] = (short) -slot[7];
            slot[9] = (short) -slot[9];
        }
        // Spawn point is the shooter origin plus the launch offset, after any mirroring.
        slot[13] = (short) (ox + slot[9]);
        slot[14] = (short) (oy + slot[10]);
        int n2 = 0;
        // These types fly along the template's fixed angle.
        if (slot[0] == 0 || slot[0] == 3 || slot[0] == 4 || slot[0] == 5
                || slot[0] == 7 || slot[0] == 8 || slot[0] == 9) {
            final int n3 = slot[4];
            // For example, speed 8 at angle 90 gives velocity (0, -8), straight up.
            final int[] projectVector = projectVector(slot[5], n3);
            slot[15] = (short) projectVector[0];
            slot[16] = (short) projectVector[1];
        } else if (slot[0] == 1 || slot[0] == 2) {
            // 朝向玩家发射
            final int[] projectVector = projectVector(slot[5], angleTo(slot[13],
                    slot[14],
                    GameCanvas.player.posX >> 8,
                    (GameCanvas.player.posY >> 8) - 17));
            // The target is the player's position shifted right by 8 into slot units, aimed 17
            // units above it.
            slot[15] = (short) projectVector[0];
            slot[16] = (short) projectVector[1];
        } else if (slot[0] == 6 && GameCanvas.sceneId == 4) {
            // 自动追踪敌人
            int n3 = slot[4];
            // -1 in index 24 means no target is locked yet; updateSlot fills it with an actor
            // index.
            slot[24] = -1;
            final int[] projectVector = projectVector(slot[5], n3);
            slot[15] = (short) projectVector[0];
            slot[16] = (short) projectVector[1];
            if (slot[15] < 0) {
                slot[21] = 1;
            } else {
                slot[21] = 0;
            }
            // Index 25 keeps the base action. The actual action is base plus a direction variant
            // from 0 to 4.
            slot[25] = slot[2];
            // angleSteps holds five groups of three entries, so i / 3 is the variant. The first
            // entry within 23 degrees wins: 100 matches 90 (variant 0), 140 matches 135 (1), 200
            // matches 180 (2), 225 gives 3 and 270 gives 4. Every angle from 0 to 360 falls inside
            // some window.
            for (int i = 0; i < angleSteps.length; i++) {
                if (Math.abs(n3 - angleSteps[i]) <= 23) {
                    n2 = i / 3;
                    break;
                }
            }
            slot[2] = (short) (slot[25] + n2);
            slot[26] = 0;
        }
        // Types 4 and 5 keep their initial vertical velocity in index 24 as a reference. Type 4
        // uses its size as the cap and type 5 its sign. Other non-homing types start the counter
        // at 0, which types 2 and 3 count up.
        if (slot[0] == 4 || slot[0] == 5) {
            slot[24] = slot[16];
        } else if (slot[0] != 6) {
            slot[24] = 0;
        }
        // Frame index and frame timer restart for the new projectile.
        slot[19] = 0;
        slot[20] = 0;
        slot[21] = (short) (faceLeft ? 1 : 0);
        slot[22] = 1; // 激活该槽位
        slot[23] = team;
        final short classId = slot[1];
        // Index 1 selects the animation set and index 2 the action within it.
        final MapData map = ActorType.animationData[classId];
        if (animation == null) {
            animation = new Animation(map, slot[13], slot[14]);
        }
        animation.mapData = map; // one Animation plays every slot: use the slot's own set
        animation.setAction(slot[2]);
        Assert.check(map != null, "子弹动画空");
        // Only the first two box values are stored, in indices 18 and 17. isOnScreen treats both
        // being zero as "no box" and then tests the point position alone.
        final short[] frameBox = animation.loadPose((byte) 1, slot[2],
                slot[19]);
        slot[18] = frameBox[0];
        slot[17] = frameBox[1];
        // A projectile that spawns off screen is freed at once, with no explosion.
        if (!isOnScreen(slot)) {
            releaseSlot(slot, false); // 不产生爆炸
        }
        // Hits are tested in the spawn tick, so point-blank shots land before the first move. Team
        // 2 slots are never hit-tested.
        if (slot[23] != 2) {
            hitPlayer(slot);
        }
    }

    /**
     * Only active slots whose delay in index 12 has reached 0 are moved. The delay itself is
     * counted down in paint.
     */
    public static final void updateAll() {
        for (int i = 0; i < slots.length; ++i) {
            if (slots[i][22] != 0 && slots[i][12] <= 0) {
                updateSlot(slots[i], i);
                if (slots[i][23] != 2) {
                    hitPlayer(slots[i]);
                }
                // A hit may already have freed the slot. A slot playing its explosion is still
                // active and is dropped here once it leaves the screen.
                if (slots[i][22] == 1 && !isOnScreen(slots[i])) {
                    releaseSlot(slots[i], false); // 不产生爆炸
                }
            }
        }
    }

    // 更新槽位
    private static void updateSlot(final short[] slot, final int slotIdx) {
        // Type -1 marks a slot playing its explosion; it only animates, in drawSlot.
        if (slot[22] == 0 || slot[0] == -1) {
            return;
        }
        // A slot whose damage is zero stops moving unless it belongs to team 2.
        if (slot[3] == 0 && slot[23] != 2) {
            return;
        }
        // updateAll calls this only with a delay of 0 or less, so the decrement leaves it negative
        // and falls through.
        if (--slot[12] > 0) {
            return; // 不发动
        }
        // Any slot with terrain collision on, in scene 4, that already meets solid tiles along its
        // velocity path is released with an explosion. This applies to type 3 as well, before its
        // bounce logic runs.
        if (slot[22] == 1 && slot[28] == 1 && GameCanvas.sceneId == 4
                && findCollision(slot) >= 0) {
            releaseSlot(slot, true);
            return;
        }

        switch (slot[0]) {
        case 0:
        case 1:
        case 7:
        case 8:
        case 9:
            // Position moves by the old velocity and the acceleration is added afterwards. For
            // example, x 10, vx 4 and ax 1 give x 14 and vx 5.
            slot[13] += slot[15];
            slot[14] += slot[16];
            slot[15] += slot[7];
            slot[16] += slot[8];
            break;
        case 2: {
            // Type 2 re-aims at the player every tick at its full speed.
            final int[] projectVector3 = projectVector(slot[5],
                    angleTo(slot[13], slot[14],
                            GameCanvas.player.posX >> 8,
                            (GameCanvas.player.posY >> 8) - 17));
            slot[15] = (short) projectVector3[0];
            slot[16] = (short) projectVector3[1];
            slot[13] += slot[15];
            slot[14] += slot[16];
            // 追踪一段时间后改为直线飞行
            if (slot[24]++ >= 15) {
                slot[0] = 0;
            }
            break;
        }
        case 3:
            slot[13] += slot[15];
            slot[14] += slot[16];
            slot[15] += slot[7];
            slot[16] += slot[8];
            // Type 3 bounces. findCollision reports which side was hit and has already snapped the
            // position against the tile.
            if (slot[22] == 1 && slot[28] == 1) {
                final int side = findCollision(slot);
                // Sides 3 and 1 come from the vertical probe. The y speed reverses and halves and
                // the x speed halves, so vy 10 and vx 6 become -5 and 3. Integer division brings
                // vy 1 to 0, and a zero vy no longer counts as a bounce.
                if (side == 3 || side == 1) {
                    if (slot[16] != 0) {
                        slot[16] = (short) (-slot[16] / 2);
                        slot[14] += slot[16];
                        slot[15] /= 2;
                        slot[24]++;
                    }
                    // Returning skips the bounce-limit check in this tick.
                    return;
                }
                if (side == 0 || side == 2) {
                    if (slot[15] != 0) {
                        slot[15] = (short) (-slot[15] / 2);
                        slot[13] += slot[15];
                        slot[16] /= 2;
                        slot[24]++;
                    }
                    return;
                }
            }
            // 反弹次数用尽后消失
            if (slot[24] >= 4) {
                releaseSlot(slot, true);
            }
            break;
        case 4:
            slot[13] += slot[15];
            slot[14] += slot[16];
            slot[15] += slot[7];
            slot[16] += slot[8];
            // 竖直速度到达上限后加速度反向
            if ((slot[16] ^ slot[8]) > 0
                    && Math.abs(slot[16]) >= Math.abs(slot[24])) {
                slot[8] = (short) -slot[8];
                // The flipped acceleration is applied at once, so vy does not stay past the cap
                // for a tick.
                slot[16] += slot[8];
            }
            break;
        case 5:
            slot[13] += slot[15];
            slot[14] += slot[16];
            slot[15] += slot[7];
            slot[16] += slot[8];
            // The XOR is negative once vy has the opposite sign from its initial value. For
            // example, a launch at vy -8 with acceleration +1 levels off into flat flight at speed
            // index 5 once vy turns positive. A vx of 0 sends it left.
            if ((slot[24] ^ slot[16]) < 0) {
                slot[16] = 0;
                slot[8] = 0;
                slot[15] = (short) (slot[15] > 0 ? slot[5] : -slot[5]);
            }
            break;
        case 6: {
            // Seekers move only in scene 4.
            if (GameCanvas.sceneId != 4) {
                break;
            }
            // For the first 5 ticks the seeker follows its launch velocity and acceleration.
            if (slot[26] < 5) {
                slot[26]++;
                slot[13] += slot[15];
                slot[14] += slot[16];
                slot[15] += slot[7];
                slot[16] += slot[8];
                break;
            }
            // On the sixth tick, acceleration stops and the speed becomes Geometry.distance of the
            // velocity. The velocity is reset to that speed pointing at angle 0.
            if (slot[26] == 5) {
                slot[26]++;
                slot[8] = 0;
                slot[7] = 0;
                slot[5] = (short) Geometry.distance(slot[15], slot[16]);
                slot[15] = slot[5];
                slot[16] = 0;
                break;
            }
            // 检查追击的目标
            Actor aProjectileTarget;
            // A target is kept only while the actor at the stored index still names this slot as
            // its owner. Otherwise the nearest actor within 200 is searched for and claimed by
            // writing this slot into its ownerSlot.
            if (slot[24] >= 0
                    && GameCanvas.actors[slot[24]].ownerSlot == slotIdx) {
                aProjectileTarget = GameCanvas.actors[slot[24]];
            } else {
                aProjectileTarget = Actor.findNearest(200, slot[13], slot[14]);
                if (aProjectileTarget != null) {
                    slot[24] = (short) aProjectileTarget.activeSlot;
                    aProjectileTarget.ownerSlot = slotIdx;
                } else {
                    slot[24] = -1;
                }
            }
            if (aProjectileTarget != null) {
                // Aims at the centre of the target's type-1 rectangle, read into the shared
                // Actor.tmpRectA.
                aProjectileTarget.readRect(1, Actor.tmpRectA);
                int toAngle = angleTo(slot[13], slot[14],
                        (Actor.tmpRectA[0] + Actor.tmpRectA[2]) >> 1,
                        (Actor.tmpRectA[1] + Actor.tmpRectA[3])
                                >> 1);
                final int dirAngle = vectorAngle(slot[15], slot[16]);
                // 每次最多转向45度
                if (Math.abs(toAngle - dirAngle) > 45
                        && Math.abs(toAngle - dirAngle) < 315) {
                    if (Math.abs(toAngle - dirAngle) <= 180) {
                        toAngle = dirAngle + ((toAngle > dirAngle) ? 45 : -45);
                    } else {
                        toAngle = dirAngle + ((toAngle > dirAngle) ? -45 : 45);
                    }
                }
                // Brings the angle back into 0 to 360 for projectVector; 360 itself is kept.
                if (toAngle < 0) {
                    toAngle += 360;
                } else if (toAngle > 360) {
                    toAngle -= 360;
                }
                final int[] projectVector2 = projectVector(slot[5], toAngle);
                slot[15] = (short) projectVector2[0];
                slot[16] = (short) projectVector2[1];
                int n = 0;
                // Same sprite-variant lookup as in initSlot, applied to the new heading.
                for (int i2 = 0; i2 < angleSteps.length; ++i2) {
                    if (Math.abs(toAngle - angleSteps[i2]) <= 23) {
                        n = i2 / 3;
                        break;
                    }
                }
                slot[2] = (short) (slot[25] + n);
                if (slot[15] < 0) {
                    slot[21] = 1;
                } else {
                    slot[21] = 0;
                }
            }
            // Without a target the seeker keeps flying straight.
            slot[13] += slot[15];
            slot[14] += slot[16];
            break;
        }
        default:
            break;
        }
    }

    /** 与地形瓦片的碰撞检测，返回碰撞的边，无碰撞返回-1 **/
    private static int findCollision(final short[] slot) {
        // Returns 2 or 0 for a hit found by the horizontal probe at the box's top or bottom edge.
        // Returns 3 or 1 for the vertical probe at the left or right edge.
        if (slot[28] == 0/* 不和环境相撞 */) {
            return -1;
        }
        final short velX = slot[15];
        final short velY = slot[16];
        short left = slot[13];
        short top = slot[14];
        final boolean faceLeft = slot[21] == 1;// 朝左
        computeBox(slot, box);
        // A zero-size box cannot collide, so -1 is returned after the debug print.
        if (box[0] == box[2] && box[1] == box[3]) {
            System.out.println("BOX is null");
            return -1;
        }
        // 按速度分段检测，每段不超过16像素
        int detectionDepth = Math.abs(slot[15]) / 16 + 1;
        final int detectionDepthY = Math.abs(slot[16]) / 16 + 1;
        detectionDepth = detectionDepth >= detectionDepthY ? detectionDepth : detectionDepthY;
        short velDivX = 0;
        short velDivY = 0;
        if (detectionDepth > 1) {
            velDivX = (short) (slot[15] / detectionDepth);
            velDivY = (short) (slot[16] / detectionDepth);
        } else {
            velDivX = slot[15];
            velDivY = slot[16];
        }
        // With zero velocity on both axes nothing is probed, and the method returns -1.
        for (int i = 0; i < detectionDepth; i++) {
            if (velX != 0) {
                if (velX > 0) {
                    // The leading x edge is picked from the velocity sign and facing, then pushed
                    // ahead by the accumulated step offset.
                    left = (short) (velDivX + (faceLeft ? box[0] : box[2]));
                } else if (velX < 0) {
                    left = (short) (velDivX + (faceLeft ? box[2] : box[0]));
                }
                final short left2 = left;
                top = box[1];
                final int n11 = left2 / 16;
                final int n12 = top / 16;
                // On a hit, the x position snaps to the tile's left edge when moving right, or to
                // the tile's right edge when moving left.
                if (Actor.isSolidType(GameCanvas.world.tileMap.tileType(n11, n12))) {
                    if (velX > 0) { // 限制向右撞到砖的x
                        slot[13] = (short) (n11 * 16);
                    } else if (velX < 0) {// 限制向左撞到砖的x
                        slot[13] = (short) ((n11 + 1) * 16);
                    }
                    return 2;
                }
                final short top2 = (top = box[3]);
                final short n13 = (short) (top2 / 16);
                if (Actor.isSolidType(GameCanvas.world.tileMap.tileType(n11, n13))) {
                    if (velX > 0) { // 限制向右撞到砖的x
                        slot[13] = (short) (n11 * 16);
                    } else if (velX < 0) {// 限制向左撞到砖的x
                        slot[13] = (short) ((n11 + 1) * 16);
                    }
                    return 0;
                }
            }
            if (velY != 0) {
                if (velY > 0) {// 当向下运动时
                    // The vertical probe uses the bottom edge when falling and the top edge when
                    // rising, tested at the left column and then the right column.
                    top = (short) (velDivY + box[3]);
                } else if (velY < 0) {// 当向上运动时
                    top = (short) (velDivY + box[1]);
                }
                final int n11 = (short) (box[0] / 16);
                final int n12 = (short) (top / 16);
                if (Actor.isSolidType(GameCanvas.world.tileMap.tileType(n11, n12))) {
                    if (velY > 0) {
                        // The y position snaps to the tile's top when falling, or to just below
                        // the tile when rising.
                        slot[14] = (short) (n12 * 16);
                    } else if (velY < 0) {
                        slot[14] = (short) ((n12 + 1) * 16);
                    }
                    return 3;
                }
                final short left2 = (left = box[2]);
                final short n13 = (short) (left2 / 16);
                if (Actor.isSolidType(GameCanvas.world.tileMap.tileType(n13, n12))) {
                    if (velY > 0) {
                        slot[14] = (short) (n12 * 16);
                    } else if (velY < 0) {// 限制向上撞到砖的y
                        slot[14] = (short) ((n12 + 1) * 16);
                    }
                    return 1;
                }
            }
            // Each step adds velocity divided by step count, and integer division can leave the
            // last offset short of the full velocity (40 / 3 reaches 39).
            velDivX = (short) (velDivX + slot[15] / detectionDepth);
            velDivY = (short) (velDivY + slot[16] / detectionDepth);
        }
        return -1;
    }

    /** 释放槽位；makesBoom为true且有爆炸动画时改为播放爆炸动画 */
    private static void releaseSlot(final short[] slot, final boolean makesBoom) {
        // With an explosion action, the slot stays active but switches to that action. Damage is
        // zeroed, type becomes -1 so movement and hit tests skip it, and terrain collision is
        // turned off. drawSlot frees it when the action ends. Index 6 is cleared, so a second
        // release does not restart the explosion.
        if (makesBoom) {// 产生爆炸
            if (slot[6] >= 0) {
                slot[2] = slot[6];
                slot[19] = 0;
                slot[20] = 0;
                slot[3] = 0;
                slot[6] = -1;
                slot[0] = -1;
                slot[28] = 0;
            } else {
                // Without an explosion action the slot is simply freed.
                slot[22] = 0;
            }
        } else {// 不产生爆炸
            slot[22] = 0;
        }
    }

    /** 子弹与角色的碰撞：队伍1的子弹打敌人，队伍0的子弹打玩家 **/
    private static void hitPlayer(final short[] slot) {
        // Hits are tested only in scene 4, and never for exploding slots.
        if (slot[22] == 0
                || GameCanvas.sceneId != 4
                || slot[0] == -1) {
            return;
        }
        // Team 1 projectiles hit actors and team 0 projectiles hit the player; other teams hit
        // nothing.
        if (slot[23] == 1
                && slot[3] != 0) {
            // Walks the active-actor linked list through actorNext until -1.
            for (int oi = GameCanvas.firstActiveActor; oi != -1; oi = GameCanvas.actorNext[oi]) {
                final Actor other = GameCanvas.actors[oi];
                final int otherId = ActorType.categories[other.classID];
                // Actors of category 52 or 201 are skipped while prevReady is false.
                if ((otherId == 52 || otherId == 201) && !other.prevReady) {
                    continue;
                }
                // A target needs typeFlags bit 0, a positive stats[1] and no stun timer.
                if ((ActorType.typeFlags[other.classID] & 1) == 0
                        || other.stats[1] <= 0 || other.stunTimer != 0) {
                    continue;
                }
                computeBox(slot, box);
                other.readRect(1, tmpBox);
                // Only the first intersecting actor in list order is hit, because both paths below
                // return.
                if (Geometry.intersects(box, tmpBox)) {
                    if (ActorType.categories[other.classID] == 201
                            && slot[23] == 1) {
                        // 拷贝一份可用于画的碰撞盒
                        hitBox = new short[4];
                        System.arraycopy(box, 0, hitBox, 0, 4);
                        if (((Enemy) other).knockback == 0) {
                            ((Enemy) other).knockback = (short) 4;
                        }
                    }
                    // tryDamage receives the damage value from before any change to index 3.
                    final short origDmg = slot[3];
                    if (other.stunTimer > 0) {
                        slot[3] = 0;
                    } else {
                        slot[3] -= other.stats[1];
                    }
                    other.tryDamage(origDmg);
                    // Awake actors outside category 201 switch to animation 0 when hit.
                    if (ActorType.categories[other.classID] != 201
                            && !other.dormant) {
                        other.setAnimation(0);
                    }
                    // With damage zeroed the slot cannot hit again; it then explodes or vanishes.
                    slot[3] = 0;
                    if (slot[3] <= 0) {
                        if (other.stats[1] <= 0) {
                            releaseSlot(slot, true);
                            return;
                        }
                        releaseSlot(slot, true);
                    }
                    return;
                }
            }
        } else if (slot[23] == 0 && slot[3] != 0) {
            computeBox(slot, box);
            GameCanvas.player.readRect(1, tmpBox);
            if (Geometry.intersects(box, tmpBox)) {
                GameCanvas.player.tryDamage(slot[3]);
                // Type 8 is not released when it hits the player, so it can keep dealing damage
                // every tick while overlapping.
                if (slot[0] != 8) {
                    releaseSlot(slot, true);
                }
            }
        }
    }

    /**画子弹**/
    public void paint(final Graphics graphics) {
        // Delayed slots are counted down here and neither drawn nor moved, so the delay is
        // measured in paint calls.
        graphics.setClip(0, 0, Screen.width, Screen.height);
        for (int i = 0; i < slots.length; ++i) {
            if (slots[i][22] != 0) {
                if (slots[i][12] > 0) {
                    slots[i][12]--;// 延迟中，不画
                } else {
                    drawSlot(slots[i], graphics);
                }
            }
        }
    }

    /** 画一个槽位的子弹并推进其动画 */
    private void drawSlot(final short[] slot, final Graphics graphics) {
        if (animation == null && slot[1] != -1) {
            animation = new Animation(ActorType.animationData[slot[1]], slot[13], slot[14]);
        }
        animation.mapData = ActorType.animationData[slot[1]];
        final int screenY = slot[14] - Camera.cameraY;
        // World coordinates become screen coordinates by subtracting the camera, and index 21
        // mirrors the sprite.
        animation.drawWithSuits(graphics, slot[2], slot[19], slot[13] - Camera.cameraX,
                screenY, slot[21] == 1, null);
        slot[20]++;
        // Each frame takes two shorts starting at the action's offset. A word of 0x0C00 gives a
        // hold of 3 draws.
        final short frameAddr = animation.mapData.actionOffsets[slot[2]];
        final short runtimeWord =
                animation.mapData.frameData[frameAddr + (slot[19] << 1)];
        // 帧的停留时间保存在第10~14位
        if (slot[20] < (runtimeWord >> 10 & 0x1F)) {
            return;
        }
        slot[20] = 0;
        slot[19]++;
        if (slot[19] < animation.mapData.actionSeqCounts[slot[2]]) {
            return;
        }
        // At the end of the sequence, normal projectiles loop or hold on the last frame. Exploding
        // slots and type 7 are freed after one play.
        if (slot[0] != -1 && slot[0] != 7) {
            if (slot[27] == 0) {
                // 不循环时停在最后一帧
                slot[19]--;
                return;
            }
            slot[19] = 0;
        } else {
            releaseSlot(slot, false);
        }
    }

    public void updateAnimation() {
        // Skips when no slots are loaded or the shared animation does not exist yet.
        if (GameCanvas.noSlotsLoaded()) {
            return;
        }
        if (animation == null) {
            return;
        }

        animation.update();
    }

    /** 清除所有槽位子弹 **/
    public static final void clearAll() {
        // Only the active flags are cleared; initSlot rewrites the other fields on reuse. Effects
        // are not touched.
        for (int i = 0; i < slots.length; ++i) {
            slots[i][22] = 0;
        }
    }

    /** 子弹是否在屏幕范围内 */
    private static final boolean isOnScreen(final short[] slot) {
        // Without a box, the point is tested against Camera.screenBox with inclusive edges.
        if (slot[18] == 0 && slot[17] == 0) {
            return (slot[13] >= Camera.screenBox[0] && slot[13] <= Camera.screenBox[2] &&
                    slot[14] >= Camera.screenBox[1] && slot[14] <= Camera.screenBox[3]);
        }
        computeBox(slot, tmpBox);
        return Geometry.intersects(Camera.screenBox, tmpBox);
    }

    // 当前帧的碰撞框平移到子弹坐标
    private static final void computeBox(final short[] model, final short[] result) {
        // Leaves the shared animation's mapData switched to this slot's set. The result holds x1,
        // y1, x2, y2 in slot coordinates.
        animation.mapData = ActorType.animationData[model[1]];
        final short[] frameBox = animation.loadPose((byte) 1, model[2],
                model[19]);
        result[0] = (short) (frameBox[0] + model[13]);
        result[1] = (short) (frameBox[1] + model[14]);
        result[2] = (short) (frameBox[2] + model[13]);
        result[3] = (short) (frameBox[3] + model[14]);
    }

    /**
     * Effects use index 2 as a delay counted per paint and 5 and 6 as position. Index 0 is read
     * only to create the shared animation when none exists yet.
     */
    public void drawEffects(final Graphics g) {
        g.setClip(0, 0, Screen.width, Screen.height);
        for (int i = 0; i < effects.length; i++) {
            if (effects[i][10] != 0) {
                if (effects[i][2] > 0) {
                    effects[i][2]--;
                } else {
                    final short actorClassID = effects[i][0];
                    if (animation == null && actorClassID != -1) {
                        animation = new Animation(ActorType.animationData[actorClassID], effects[i][5],
                                effects[i][6]);
                    }
                    animation.setPosition(effects[i][5], effects[i][6]);
                    animation.paint(g, null);
                    updateAnimation();
                    // The effect is freed once the shared animation reports flag 4.
                    if (animation.hasFlag(4)) {
                        effects[i][10] = 0;
                    }
                }

            }
        }
    }

    /** 从(x1,y1)指向(x2,y2)的角度，单位为度，y轴向下 */
    public static final int angleTo(int x1, int y1, int x2, int y2) {
        // Screen y grows downward, so dy is negated in meaning. From (0,0) to (10,-10) gives ratio
        // 2^20, which is 45, up-right. To (-10,10) gives 180 + 45 = 225.
        int dy = y2 - y1;
        int dx = x2 - x1;
        int angle = 0;
        if (dx != 0 && dy != 0) {
            // The ratio of the absolute dy to dx is formed in 2^20 fixed point, and atan maps it
            // to a whole number of degrees.
            angle = atan(Math.abs((dy << 20) / dx));
            if (dx < 0 && dy < 0) {
                angle = 180 - angle;
            } else if (dx < 0 && dy > 0) {
                angle = 180 + angle;
            } else if (dx > 0 && dy > 0) {
                angle = 360 - angle;
            }
        } else if (dx == 0) {
            if (dy > 0) {
                angle = 270;
            } else {
                angle = 90;
            }
        } else if (dy == 0) {
            if (dx > 0) {
                angle = 0;
            } else {
                angle = 180;
            }
        }
        return angle;
    }

    /** 速度向量的角度，单位为度，y轴向下 */
    public static final int vectorAngle(int vx, int vy) {
        // Same quadrant rules as angleTo, applied to a velocity; a zero vector gives 90.
        int angle = 0;
        if (vx != 0 && vy != 0) {
            angle = atan(Math.abs((vy << 20) / vx));
            if (vx < 0 && vy < 0) {
                angle = 180 - angle;
            } else if (vx < 0 && vy > 0) {
                angle = 180 + angle;
            } else if (vx > 0 && vy > 0) {
                angle = 360 - angle;
            }
        } else if (vx == 0) {
            if (vy > 0) {
                angle = 270;
            } else {
                angle = 90;
            }
        } else if (vy == 0) {
            if (vx > 0) {
                angle = 0;
            } else {
                angle = 180;
            }
        }
        return angle;
    }

    /** 按速度大小和角度分解为x、y分量 */
    public static final int[] projectVector(int speed, int angle) {
        // Only one 360 is added, so the angle must lie between -360 and 360 or the table lookup
        // goes out of range.
        if (angle < 0) {
            angle += 360;
        }
        int deg = angle;
        int len = speed;
        int sinValue;
        int cosValue;
        if (deg != 180 && deg != 0) {
            if (deg != 270 && deg != 90) {
                // The angle is reduced to its reference angle within 0 to 90. Signs are restored
                // after scaling.
                if (deg > 0 && deg < 90) {
                    sinValue = sin(deg);
                    cosValue = cos(deg);
                } else if (deg > 90 && deg < 180) {
                    sinValue = sin(180 - deg);
                    cosValue = cos(180 - deg);
                } else if (deg > 180 && deg < 270) {
                    sinValue = sin(deg - 180);
                    cosValue = cos(deg - 180);
                } else {
                    sinValue = sin(360 - deg);
                    cosValue = cos(360 - deg);
                }
            } else {
                // At 90 and 270 the cosine is sinTable[0] = 0. At 270, y stays positive, which
                // points down.
                sinValue = sin(90);
                cosValue = cos(90);
            }
        } else {
            sinValue = sin(0);
            cosValue = cos(0);
        }
        // For example, speed 8 at 150 uses reference 30: x = 8 × 908093 >> 20 = 6 and y = 8 ×
        // 524287 >> 20 = 3. The sign rules then give (-6, -3).
        int x = len * cosValue >> 20;
        int y = len * sinValue >> 20;
        if (deg > 0 && deg < 180) {
            y = -y;
        }
        if (deg > 90 && deg < 270) {
            x = -x;
        }
        return new int[]{x, y};
    }

    private static final int sin(int deg) {
        // The degree is the table index, valid from 0 to 90.
        return sinTable[deg];
    }

    private static final int cos(int deg) {
        // cos(d) equals sin(90 - d), read from the table in reverse.
        return sinTable[sinTable.length - 1 - deg];
    }

    // 由放大2^20的正切值反查角度
    private static final int atan(int ratio) {
        // Scans downward, so a ratio sitting exactly on tanTable[k] returns k; otherwise it
        // returns the whole degree below the ratio. For example, 1048576 lies between tanTable[45]
        // and tanTable[46], which gives 45.
        for (int i = tanTable.length - 2; i >= 0; i--) {
            if (tanTable[i] <= ratio && ratio <= tanTable[i + 1]) {
                return i;
            }
        }
        // Reached only when no bracket matches, which happens for a negative ratio.
        return 90;
    }
}
