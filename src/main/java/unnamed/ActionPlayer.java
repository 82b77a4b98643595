/*
 * Plays back frame-based animations whose timing, frame indices and collision boxes come from
 * packed tables in the shared MapData. setAction picks an action and resets the counters. update
 * adds time each tick and moves sequenceIndex forwards or backwards once a frame's duration has
 * passed. computePose then rebuilds the twelve-entry boxes array from the current frame. Drawing
 * reads the same frameData entry to find the frame and decodes its packed parts into sprite draws.
 * loadPose returns one of two static scratch arrays shared by every instance, so the next call of
 * the same type overwrites the result.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class ActionPlayer {
    public MapData mapData;
    public int actionId;
    /**
     * Time spent on the current frame; update compares it with the frame duration times 3.
     * setAction sets it to -1 when flag 1 is set.
     */
    public int elapsed;
    public int sequenceIndex;
    /**
     * Extra duration units added to the current frame's duration; update zeroes it once that
     * frame's time has run out.
     */
    public int holdTime;
    public int direction;
    public int ticks;
    /**
     * Filled by computePose: 0-3 from the type 1 box, 4-7 from the type 2 box, 8-9 the type 1
     * horizontal edges in reverse order, 10-11 the type 1 centre.
     */
    public short[] boxes;
    public int flags;
    /**
     * Static, so every ActionPlayer shares these four-short buffers; loadPose hands them out
     * directly rather than copies.
     */
    private static short[] scratchA;
    private static short[] scratchB;
    /**
     * Selects a step of 1 instead of 3 in getStep.
     */
    public static boolean fastMode;

    static {
        ActionPlayer.scratchA = new short[4];
        ActionPlayer.scratchB = new short[4];
    }

    public ActionPlayer(final MapData mapData) {
        this.boxes = new short[12];
        this.mapData = mapData;
    }

    public void setFlag(final int mask) {
        this.flags |= mask;
    }

    public boolean hasFlag(final int mask) {
        return (this.flags & mask) == mask;
    }

    public void clearFlag(final int mask) {
        this.flags &= ~mask;
    }

    public void reset() {
        // Mask 15 clears only flag bits 1, 2, 4 and 8; higher bits survive.
        this.clearFlag(15);
        this.elapsed = 0;
        this.sequenceIndex = 0;
        this.holdTime = 0;
        this.direction = 0;
    }

    public void start(final int action, final int unused, final int extraFlags) {
        // Flags are set before setAction so that flags 1 and 2 already shape its starting index
        // and elapsed value.
        this.setFlag(extraFlags);
        this.setAction(action);
        // Forces the last frame whatever the direction, e.g. 5 steps gives index 4. The pose that
        // setAction computed is kept until the next frame change, so boxes describe the frame
        // setAction chose.
        this.sequenceIndex = this.getSequenceCount(action) - 1;
    }

    public boolean setAction(final int action) {
        // A negative id leaves all state untouched and reports false.
        if (action < 0) {
            return false;
        }
        this.ticks = 0;
        this.actionId = action;
        if (this.hasFlag(2)) {
            this.sequenceIndex = this.mapData.actionSeqCounts[this.actionId] - 1;
        }
        else {
            this.sequenceIndex = 0;
        }
        if (this.hasFlag(1)) {
            this.elapsed = -1;
        }
        else {
            this.elapsed = 0;
        }
        // Clearing flag 4 lets callers detect completion of the new action afresh.
        this.clearFlag(4);
        this.computePose();
        return true;
    }

    public void computePose() {
        final short[] pose1 = this.loadPose((byte)1, this.actionId, this.sequenceIndex);
        final short[] pose2 = this.loadPose((byte)2, this.actionId, this.sequenceIndex);
        this.setValue(1, pose1[1]);
        this.setValue(3, pose1[3]);
        this.setValue(5, pose2[1]);
        this.setValue(7, pose2[3]);
        // >> binds looser than +, so this is (y1 + y3) / 2, the vertical centre.
        this.setValue(11, pose1[1] + pose1[3] >> 1);
        // Facing -1 mirrors horizontally: each x is negated and the pair swapped so the left edge
        // stays smaller. Example: pose1 x values -4 and 10 give boxes[0] = -10, boxes[2] = 4,
        // boxes[10] = -((10 + -4) >> 1) = -3.
        if (this.getDirection() == -1) {
            this.setValue(0, -pose1[2]);
            this.setValue(2, -pose1[0]);
            this.setValue(4, -pose2[2]);
            this.setValue(6, -pose2[0]);
            this.setValue(8, -pose1[2]);
            this.setValue(9, -pose1[0]);
            this.setValue(10, -(pose1[2] + pose1[0] >> 1));
        }
        else {
            this.setValue(0, pose1[0]);
            this.setValue(2, pose1[2]);
            this.setValue(4, pose2[0]);
            this.setValue(6, pose2[2]);
            this.setValue(8, pose1[2]);
            this.setValue(9, pose1[0]);
            this.setValue(10, pose1[2] + pose1[0] >> 1);
        }
    }

    public void setValue(final int index, final int value) {
        this.boxes[index] = (short)value;
    }

    public void setDirection(final int direction) {
        this.direction = direction;
    }

    public int getDirection() {
        return this.direction;
    }

    public int getSequenceCount(final int action) {
        return this.mapData.actionSeqCounts[action];
    }

    public short[] loadPose(final byte type, final int action, final int sequence) {
        if (GameCanvas.isFrameLookupBlocked()) {
            return null;
        }
        // Each sequence step takes two shorts in frameData. The low 10 bits of the first short are
        // the frame index, and bits 10-14 are the duration that update reads.
        final int frameIdx = this.mapData.frameData[this.mapData.actionOffsets[action] + (sequence << 1)] >> 0 & 0x3FF;
        switch (type) {
            case 1: {
                // frameBoxRefs holds two bytes per frame, one per box type. Each byte selects a
                // four-short group, e.g. frame 3 reads byte 6 for type 1, and a ref of 5 becomes
                // offset 20.
                final int boxOffset = (this.mapData.frameBoxRefs[frameIdx << 1] & 0xFF) << 2;
                System.arraycopy(this.mapData.primaryBoxes, boxOffset, ActionPlayer.scratchB, 0, 4);
                return ActionPlayer.scratchB;
            }
            case 2: {
                final int boxOffset = (this.mapData.frameBoxRefs[(frameIdx << 1) + 1] & 0xFF) << 2;
                System.arraycopy(this.mapData.secondaryBoxes, boxOffset, ActionPlayer.scratchA, 0, 4);
                return ActionPlayer.scratchA;
            }
            default:
                return null;
        }
    }

    public byte[] getRecord() {
        if (GameCanvas.isRecordLookupBlocked()) {
            return null;
        }
        final byte[] records = this.mapData.actionRecords;
        // Records are 5 bytes apart but only the first 4 are copied into a fresh array, e.g. index
        // 2 copies bytes 10-13.
        final int offset = this.mapData.actionRecordIndex[this.actionId] * 5;
        final byte[] result = new byte[4];
        System.arraycopy(records, offset, result, 0, result.length);
        return result;
    }

    public void drawWithSuits(final Graphics g, final int action, final int sequence, final int x, final int y, final boolean flag, short[] suitInfo) {
        if (suitInfo == null) {
            suitInfo = this.mapData.defaultSuits;
        }
        for (int i = 0; i < this.mapData.suitCount; ++i) {
            // Each entry packs the variant in its high byte and a parameter in its low byte. For
            // example, 0x0203 picks altSuits[i][1] with parameter 3, while variant 0 keeps the
            // base sprite.
            final int variant = suitInfo[i] >> 8 & 0xFF;
            final int suitParam = suitInfo[i] & 0xFF;
            this.mapData.activeSuits[i] = ((variant == 0) ? this.mapData.baseSuits[i] : this.mapData.altSuits[i][variant - 1]);
            // activeSuits lives in the shared MapData, so this selection persists after the draw.
            MapData.sprites[this.mapData.activeSuits[i]].applySuit(MapData.sprites[this.mapData.baseSuits[i]], suitParam);
        }
        this.drawFrame(g, action, sequence, x, y, flag);
    }

    public void drawFrame(final Graphics g, final int action, final int sequence, final int x, final int y, boolean flag) {
        final int frameIdx = this.mapData.frameData[this.mapData.actionOffsets[action] + (sequence << 1)] >> 0 & 0x3FF;
        for (int i = 0; i < this.mapData.partCounts[frameIdx]; ++i) {
            final int ii = this.mapData.partStarts[frameIdx] + i;
            // Part word layout: bits 18-27 module, 9-17 x offset, 0-8 y offset, 28-30 transform.
            final int mdi = this.mapData.partPacked[ii] >> 18 & 0x3FF;
            int ox = this.mapData.partPacked[ii] >> 9 & 0x1FF;
            int oy = this.mapData.partPacked[ii] & 0x1FF;
            int tf = this.mapData.partPacked[ii] >> 28 & 0x7;
            // Sign-extends the 9-bit offsets, e.g. 0x1F0 (496) becomes -16.
            if ((ox & 0x100) != 0x0) {
                ox |= 0xFFFFFE00;
            }
            if ((oy & 0x100) != 0x0) {
                oy |= 0xFFFFFE00;
            }
            final int mi = this.mapData.modulePacked[mdi] >> 16 & 0xFFFF;
            final int fi = this.mapData.modulePacked[mdi] & 0xFFFF;
            final Sprite sprite = this.mapData.getSprite(mi);
            if (sprite == null) {
                System.out.println(new StringBuffer().append(">>Error: drawFrameWithNoSuit(), mlg = null, MLGID = ").append(mi).append(", moudleID = ").append(mdi).toString());
            }
            else {
                // Mirroring swaps transforms 0 and 4, swaps 2 and 5, and maps 1 to 6 and 3 to 7.
                // The part is reflected about x, so a part starting at ox with width w starts at
                // -ox - w; for 6 and 7 the frame height stands in for the width.
                if (flag) {
                    tf = ((tf == 0) ? 4 : ((tf == 4) ? 0 : ((tf == 2) ? 5 : ((tf == 5) ? 2 : ((tf == 1) ? 6 : ((tf == 3) ? 7 : tf))))));
                    if (tf == 6 || tf == 7) {
                        ox = -ox - sprite.getFrameHeight(fi);
                    }
                    else {
                        ox = -ox - sprite.getFrameWidth(fi);
                    }
                }
                // Anchor 20 is the MIDP TOP | LEFT constant.
                sprite.draw(g, fi, x + ox, y + oy, 20, tf);
            }
        }
    }

    /**
     * The second short of each step carries four nibbles that the getters below split apart; this
     * only tests whether any of them is set.
     */
    public boolean hasSlotFlag(final int action, final int sequence) {
        return this.mapData.frameData[this.mapData.actionOffsets[action] + (sequence << 1) + 1] != 0;
    }

    public int getPriority(final int action, final int sequence) {
        // Bits 0-3.
        return this.mapData.frameData[this.mapData.actionOffsets[action] + (sequence << 1) + 1] & 0xF;
    }

    public int getGroup(final int action, final int sequence) {
        // Bits 4-7.
        return (this.mapData.frameData[this.mapData.actionOffsets[action] + (sequence << 1) + 1] & 0xF0) >> 4;
    }

    public int getLayer(final int action, final int sequence) {
        // Bits 8-11.
        return (this.mapData.frameData[this.mapData.actionOffsets[action] + (sequence << 1) + 1] & 0xF00) >> 8;
    }

    public int getKind(final int action, final int sequence) {
        if (GameCanvas.isFrameLookupBlocked()) {
            return 0;
        }
        // Bits 12-15; a blocked frame lookup reads as 0.
        return (this.mapData.frameData[this.mapData.actionOffsets[action] + (sequence << 1) + 1] & 0xF000) >> 12;
    }

    public static int getStep() {
        // With step 3 a frame of d units ends after d calls to update; with step 1 it takes 3d
        // calls.
        return ActionPlayer.fastMode ? 1 : 3;
    }

    // Flag 2 plays the sequence backwards, flag 1 stops the clock, flag 4 marks a completed pass,
    // flag 8 keeps the last frame instead of looping.
    public void update() {
        if (this.actionId < 0) {
            return;
        }
        if (!this.hasFlag(2)) {
            // Flag 1 freezes the clock and sets the completion flag on every call, so elapsed
            // never reaches the threshold.
            if (!this.hasFlag(1)) {
                this.elapsed += getStep();
            }
            else {
                this.setFlag(4);
            }
            final short s1 = this.mapData.actionOffsets[this.actionId];
            try {
                // Threshold example: duration 4 and holdTime 0 give 12, reached on the fourth call
                // at step 3. A failed lookup is logged and then falls through, so the frame still
                // advances.
                if (this.elapsed < ((this.mapData.frameData[s1 + (this.sequenceIndex << 1)] >> 10 & 0x1F) + this.holdTime) * 3) {
                    return;
                }
                this.holdTime = 0;
            }
            catch (Exception e) {
                e.printStackTrace();
                System.out.println(new StringBuffer().append("***m_actionID=").append(this.actionId).toString());
                System.out.println(new StringBuffer().append("m_actionSequenceID =").append(this.sequenceIndex).toString());
                System.out.println(new StringBuffer().append("offset =").append(s1).toString());
                System.out.println(new StringBuffer().append("count=").append(this.mapData.actionSeqCounts[this.actionId]).toString());
            }
            this.elapsed = 0;
            ++this.sequenceIndex;
            // Past the last frame: flag 8 steps back and keeps the existing pose; otherwise
            // playback wraps to frame 0.
            if (this.sequenceIndex < this.mapData.actionSeqCounts[this.actionId]) {
                this.computePose();
            }
            else {
                this.setFlag(4);
                if (this.hasFlag(8)) {
                    --this.sequenceIndex;
                }
                else {
                    this.sequenceIndex = 0;
                    this.computePose();
                }
            }
        }
        else {
            if (!this.hasFlag(1)) {
                this.elapsed += getStep();
            }
            else {
                this.setFlag(4);
            }
            final short s2 = this.mapData.actionOffsets[this.actionId];
            try {
                if (this.elapsed < ((this.mapData.frameData[s2 + (this.sequenceIndex << 1)] >> 10 & 0x1F) + this.holdTime) * 3) {
                    return;
                }
                this.holdTime = 0;
            }
            catch (Exception e) {
                e.printStackTrace();
                System.out.println(new StringBuffer().append("***m_actionID=").append(this.actionId).append("$$$m_actorID==").toString());
                System.out.println(new StringBuffer().append("m_actionSequenceID =").append(this.sequenceIndex).toString());
                System.out.println(new StringBuffer().append("offset =").append(s2).toString());
                System.out.println(new StringBuffer().append("count=").append(this.mapData.actionSeqCounts[this.actionId]).toString());
            }
            this.elapsed = 0;
            --this.sequenceIndex;
            // Mirror of the forward case: below 0, flag 8 holds frame 0, otherwise playback wraps
            // to the last frame.
            if (this.sequenceIndex >= 0) {
                this.computePose();
            }
            else {
                this.setFlag(4);
                if (this.hasFlag(8)) {
                    ++this.sequenceIndex;
                }
                else {
                    this.sequenceIndex = this.mapData.actionSeqCounts[this.actionId] - 1;
                    this.computePose();
                }
            }
        }
    }
}
