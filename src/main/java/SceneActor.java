/*
 * Drives many kinds of scene actor from one class, branching on the kind index in attributes[0].
 * setType sizes stateVars, refills health and picks a sequence table; reset seeds per-kind state;
 * update moves, damps and steers the actor each frame; and draw paints it. The flags word is split
 * into fields: the low byte holds bits such as 0x2 and the flip bit 0x8, bits 8 to 23 hold the
 * current action bit that getActionBits returns, and bit 0x1000000 marks a fired shot for one
 * draw. The hit, landing, collision, contact and key callbacks mostly change those action bits and
 * stateVars, and the next update acts on them. Positions use 256 units per tile, and sprite pixels
 * are scaled by 16 into the same units.
 */
import javax.microedition.lcdui.Graphics;

public final class SceneActor extends SceneNode {
    /**
     * Length of the stateVars array that setType allocates for each kind index. A zero entry
     * leaves stateVars as it was, so kinds 1, 4, 5, 14 and 15 keep whatever array they already
     * had, which is null after construction or deactivate.
     */
    private static final int[] STATE_VAR_COUNTS = new int[]{6, 0, 2, 4, 0, 0, 2, 5, 2, 6, 1, 2, 3, 1, 0, 0, 5, 5, 6};

    /**
     * Starting health per kind, copied into attributes[18] by setType. Draw divides the current
     * health by it to size health bars. A kind-5 pickup of kind 0 heals the player by half of
     * entry 0 (256), capped at entry 0 (512).
     */
    public static final int[] FULL_HEALTH = new int[]{512, 1, 1, 1, 1, 1, 1, 1, 1, 32, 1, 256, 128, 32, 1, 1, 1, 1, 1};
    /**
     * Sequence table for kind 0, indexed by the entry numbers passed to applyTableEntry. Each
     * value's low 7 bits give the sequence and bit 0x80 the boolean passed to playSequence, so 130
     * plays sequence 2 with true and 140 plays sequence 12 with true. A value of -1 marks an entry
     * with no sequence.
     */
    private static final int[] STATE_TABLE_IDLE = new int[]{130, -1, 140, 4, 0, 6, 8, 10, 14, 16, -1, 22, 18, 20};

    /**
     * Table for kind 12. Entry 2 (129) plays sequence 1 with true, entries 5 to 9 are empty, and
     * entry 10 (value 2) is the sequence whose start releases a shot in action 131072.
     */
    private static final int[] STATE_TABLE_WALK = new int[]{0, 4, 129, 3, 3, -1, -1, -1, -1, -1, 2};

    /**
     * Table for kind 13, which uses entries 0 and 2 for its idle and walk sequences and entry 1 on
     * death. Every other entry is -1, so applyTableEntry returns false for them.
     */
    private static final int[] STATE_TABLE_JUMP = new int[]{0, 2, 129, -1, -1, -1, -1, -1, -1, -1, -1};

    /**
     * Per-kind working values whose meaning depends on attributes[0]. For kind 0: index 0 counts
     * key calls since the last update, 1 is the shot cooldown, 2 a shifted fire-key history, 3 the
     * selected weapon, and 5 an entity slot offered for a weapon swap. onCollide writes index 5 of
     * the player's array.
     */
    public int[] stateVars;
    /**
     * Sequence table chosen by setType for kinds 0, 12 and 13, and null for the rest.
     * applyTableEntry returns false while it is null.
     */
    private int[] stateTable;

    /**
     * Allocates the 19 attribute slots and sets the damping factor attributes[13] to 240, which
     * update applies to both velocities every frame. objectClass 1 is the value the handlers here
     * test before reading another node's attributes as an actor's.
     */
    public SceneActor() {
        this.stateVars = null;
        this.stateTable = null;
        this.attributes = new int[19];
        this.objectClass = 1;
        this.attributes[13] = 240;
    }

    /**
     * Kinds 2 and 18 refuse to deactivate while Scene.rectContains reports the rectangle index in
     * attributes[8]. Otherwise the base deactivation runs and both arrays are dropped, so setType
     * must run again before reset, update or draw touch stateVars.
     */
    public final void deactivate(final boolean permanent) {
        switch (this.attributes[0]) {
            case 2:
            case 18: {
                if (Scene.rectContains(this.attributes[8])) {
                    return;
                }
                break;
            }
        }
        super.deactivate(permanent);
        this.stateVars = null;
        this.stateTable = null;
    }

    /**
     * Returns the actor to a standing start. Motion and animation are zeroed, and prevY and
     * targetY are aligned to posY so the first frame shows no vertical movement. The switch then
     * seeds the action bits and stateVars per kind, so kinds that use stateVars need setType to
     * have allocated it first.
     */
    public final void reset() {
        this.flags = 0;
        this.blockedFrames = 0;
        this.prevX = this.posX;
        this.prevY = this.targetY = this.posY;
        this.velX = 0;
        this.velY = 0;
        this.animIndex = 0;
        this.animFrame = 0;
        this.animTimer = 0;
        // attributes[16] names the entity that gets first refusal in onKey, and attributes[17] the
        // entity this actor rides on; -1 means none.
        this.attributes[16] = -1;
        this.attributes[17] = -1;
        this.updateFlags(true);
        switch (this.attributes[0]) {
            // Kinds 0, 12 and 13 step onto the ground and start table entry 0. Only when that
            // entry exists is the action set to 256, so kind 0 starts in action 256 with sequence
            // 2.
            case 0: {
                this.stepUp();
                if (this.applyTableEntry(0)) {
                    this.setMidFlags(256);
                }
                break;
            }
            case 2: {
                // Orders the two tile rows so that attributes[4] <= attributes[5]. stateVars[1] is
                // the travel position, 0 at attributes[4] and 256 at attributes[5], so after a
                // swap the actor starts at 256, on the row that was first in attributes[4]. For
                // example, rows 10 and 4 become 4 and 10, with posY = 10 << 8 = 2560.
                if (this.attributes[4] > this.attributes[5]) {
                    final int n = this.attributes[4];
                    this.attributes[4] = this.attributes[5];
                    this.attributes[5] = n;
                    this.posY = n << 8;
                    this.stateVars[1] = 256;
                    break;
                }
                this.posY = this.attributes[4] << 8;
                this.stateVars[1] = 0;
                break;
            }
            case 3: {
                break;
            }
            case 4: {
                // Kind 4 shows a fixed animation chosen by attributes[6].
                this.animIndex = this.attributes[6];
                break;
            }
            case 5: {
                // Kind 5 sets bit 0x400 in attributes[1] and takes its animation from
                // attributes[4], the same value onCollide reads as the pickup kind.
                this.attributes[1] |= 0x400;
                this.animIndex = this.attributes[4];
                break;
            }
            case 6: {
                // Kind 6 starts in action 256 with flag 0x10 set. Update keeps 0x10 set only while
                // both 0x100 and 0x2 are set.
                this.playSequence(0, false);
                this.setMidFlags(256);
                this.flags |= 0x10;
                break;
            }
            case 7: {
                this.setMidFlags(256);
                // stateVars[2] keeps the starting posY as the base to which update adds the eased
                // extension stateVars[3]. Extension 0 leaves the actor exactly on the base.
                this.stateVars[2] = this.posY;
                this.stateVars[3] = 0;
                this.stateVars[4] = 0;
                this.playSequence(3, false);
                break;
            }
            case 8: {
                // Kind 8 starts in action 1024, and update swaps it with 512 each time its timer
                // runs out.
                this.setMidFlags(1024);
                this.playSequence(0, false);
                break;
            }
            case 9: {
                this.setMidFlags(256);
                this.playSequence(0, false);
                break;
            }
            case 10: {
                this.stepUp();
                this.setMidFlags(256);
                this.playSequence(0, false);
                // The 30-update timer delays the first decision in update.
                this.stateVars[0] = 30;
                break;
            }
            case 11: {
                this.stepUp();
                this.setMidFlags(256);
                this.playSequence(1, false);
                // Kind 11 starts idle with the flip bit set. With a freshly allocated stateVars
                // its timer is 0, so the first idle update already ends the wait.
                this.flags |= 0x8;
                break;
            }
            case 12:
            case 13: {
                this.stepUp();
                if (this.applyTableEntry(0)) {
                    this.setMidFlags(256);
                }
                break;
            }
            case 16: {
                // Flag 0x10 keeps update from steering this actor and makes applyHit ignore it. It
                // stays set until stateVars[2] counts down from 6 past zero and the restart clears
                // it.
                this.flags |= 0x10;
                this.stateVars[2] = 6;
                this.playSequence(0, false);
                this.setMidFlags(256);
                break;
            }
            case 17: {
                // stateVars[0] is the countdown to the next switch, reloaded from stateVars[1],
                // and stateVars[2] is the eased value from 0 to 256. attributes[6] == 0 starts at
                // 256 in action 256; any other value starts at 0 in action 512.
                this.stateVars[0] = this.attributes[4];
                this.stateVars[1] = this.attributes[5];
                this.stateVars[2] = ((this.attributes[6] == 0) ? 256 : 0);
                this.setMidFlags((this.attributes[6] == 0) ? 256 : 512);
                break;
            }
            case 18: {
                // Both stateVars[0] and [1] start at attributes[4], the number of updates between
                // reversals. stateVars[4] gets the smaller of rows attributes[5] and [6], and
                // stateVars[5] the larger. stateVars[2] is placed so the actor starts at the
                // attributes[5] end: with attributes[5] = 12 and [6] = 8 it begins at 256 in
                // action 512, heading for the row-8 end.
                this.stateVars[0] = this.stateVars[1] = this.attributes[4];
                if (this.attributes[5] > this.attributes[6]) {
                    this.stateVars[5] = this.attributes[5];
                    this.stateVars[4] = this.attributes[6];
                    this.stateVars[2] = 256;
                    this.setMidFlags(512);
                } else {
                    this.stateVars[5] = this.attributes[6];
                    this.stateVars[4] = this.attributes[5];
                    this.stateVars[2] = 0;
                    this.setMidFlags(256);
                }
                this.playSequence(0, true);
                break;
            }
        }
    }

    /**
     * Only kind 3 reacts, choosing sequence 0 when attributes[11] is nonzero and sequence 1
     * otherwise.
     */
    public final void onStateChange(final boolean enabled) {
        switch (this.attributes[0]) {
            case 3: {
                if (this.attributes[11] != 0) {
                    this.playSequence(0, false);
                    break;
                }
                this.playSequence(1, false);
                break;
            }
        }
    }

    /**
     * Probes column (posX + 16) >> 8 at row (posY - 64) >> 8 and the row above it, through the
     * inherited collideY. When that reports a hit, the actor is marked landed and posY moves by
     * one unit, with prevY keeping the value from before. For posX 1100 and posY 2600 the probe is
     * column 4, rows 9 and 8.
     */
    public final void stepUp() {
        final int x = this.posX + 16 >> 8;
        final int y = this.posY - 64 >> 8;
        if (this.collideY(x, y, y - 1, 0, 256)) {
            this.landed = true;
            this.prevY = this.posY;
            this.posY++;
        }
    }

    /**
     * Advances the actor one frame. It stores targetY, steps the animation, moves by the
     * velocities and damps them by attributes[13]/256, then runs the kind logic, riding, collision
     * and gravity, and finally hands over to super.update. The kind-0 tile scan after the enabled
     * block runs even while the actor is disabled. Any exception is caught and dropped, which also
     * skips super.update for that frame.
     */
    public final void update() {
        try {
            if (this.enabled) {
                // targetY holds posY from before this frame's motion; kind 18 derives velY from it
                // so that riders move with it.
                this.targetY = this.posY;
                this.advanceAnimation();
                // Bits 0x1 and 0x2 are read from this snapshot, so any change to those bits made
                // by the kind logic below affects movement only from the next frame.
                final int motionFlags = this.attributes[1];
                this.posX += this.velX;
                this.posY += this.velY;
                // Scales velX by attributes[13]/256 using the magnitude, so negative speeds shrink
                // the same way as positive ones. With factor 240, 100 becomes 93 and -100 becomes
                // -93, whereas shifting -24000 right directly would give -94.
                this.velX = ((this.velX > 0) ? (this.velX * this.attributes[13] >> 8) : (-(-this.velX * this.attributes[13] >> 8)));
                this.velY = ((this.velY > 0) ? (this.velY * this.attributes[13] >> 8) : (-(-this.velY * this.attributes[13] >> 8)));
                switch (this.attributes[0]) {
                    case 0: {
                        // Clears the offered swap slot each frame; only a value written after this
                        // point survives until the next onKey reads it.
                        this.stateVars[5] = -1;
                        switch (this.getActionBits()) {
                            case 512: {
                                // stateVars[0] counts key calls since the last update and is
                                // zeroed at the end of this case. Zero here means no key arrived,
                                // so the walk stops and returns to entry 0. Otherwise the flip bit
                                // follows the sign of velX.
                                if (this.stateVars[0] == 0) {
                                    this.velX = 0;
                                    if (this.applyTableEntry(0)) {
                                        this.setMidFlags(256);
                                    }
                                    break;
                                }
                                if (this.velX < 0) {
                                    this.flags |= 8;
                                    break;
                                }
                                this.flags &= 0xFFFFFFF7;
                                break;
                            }
                            case 2048: {
                                // Action 2048 ends through entry 0 once flag 0x2 is set and no key
                                // came in.
                                if ((this.flags & 0x2) != 0x0 && this.stateVars[0] == 0 && this.applyTableEntry(0)) {
                                    this.setMidFlags(256);
                                }
                                break;
                            }
                            case 4096: {
                                // Action 4096 also stops horizontal motion, then shares the exit
                                // of action 16384.
                                this.velX = 0;
                            }
                            case 16384: {
                                if ((this.flags & 0x2) != 0x0 && this.applyTableEntry(0)) {
                                    this.setMidFlags(256);
                                }
                                break;
                            }
                            case 32768: {
                                // Action 32768 ends at flag 0x2. Before that, on the update where
                                // the animation is at frame 2 with timer 1, it spends one bomb and
                                // spawns effect 2 toward the side given by the flip bit.
                                if ((this.flags & 0x2) != 0x0) {
                                    if (this.applyTableEntry(0)) {
                                        this.setMidFlags(256);
                                    }
                                    break;
                                }
                                if (this.animFrame == 2 && this.animTimer == 1) {
                                    --Scene.bombCount;
                                    Scene.spawnEffect(2, this.posX, this.posY, 70, -40, 128, -400, (this.flags & 0x8) == 0x0, this.attributes[7]);
                                }
                                break;
                            }
                            case 131072: {
                                if ((this.flags & 0x2) != 0x0) {
                                    // When flag 0x2 is set, breaks the tile one column ahead in
                                    // the facing direction on the row above posY's row, shaking
                                    // the view if a tile broke. At frame 0 with timer 0, the actor
                                    // lunges with velX of 20 toward that side.
                                    final int tileX = (this.posX >> 8) + (((this.flags & 0x8) == 0x0) ? 1 : -1);
                                    if (Scene.breakTile(tileX, (this.posY >> 8) - 1)) {
                                        Scene.startShake(0);
                                    }
                                    if (this.applyTableEntry(0)) {
                                        this.setMidFlags(256);
                                    }
                                    break;
                                }
                                if (this.animTimer == 0 && this.animFrame == 0) {
                                    this.velX = (((this.flags & 0x8) == 0x0) ? 20 : -20);
                                }
                                break;
                            }
                            case 262144: {
                                // The second stage after 524288 lands: on flag 0x2 the actor
                                // returns to action 256 and breaks the tile at its own column and
                                // row.
                                if ((this.flags & 0x2) != 0x0) {
                                    this.setMidFlags(256);
                                    this.applyTableEntry(0);
                                    if (Scene.breakTile(this.posX >> 8, this.posY >> 8)) {
                                        Scene.startShake(0);
                                    }
                                }
                                break;
                            }
                            case 524288: {
                                // Waits for landing, then switches to 262144, plays entry 13,
                                // throws six particles 42 units ahead on the facing side, shakes
                                // the view and schedules track 10.
                                if (this.landed) {
                                    this.setMidFlags(262144);
                                    this.applyTableEntry(13);
                                    final ParticleLayer particleLayer = (ParticleLayer) Scene.entities[Scene.hitEffectSlot];
                                    for (int count = 0; count < 6; ++count) {
                                        // One random int feeds every field. Its low byte gives a
                                        // horizontal speed of -128 to 127, bits 8 to 13 a vertical
                                        // speed of -10 to -73, bits 16 to 20 a value of 20 to 51,
                                        // and bits 24 and 25 a value of 2 to 5.
                                        final int nextInt = Main.random.nextInt();
                                        particleLayer.emit(this.posX + (((this.flags & 0x8) == 0x0) ? 42 : -42), this.posY, (nextInt & 0xFF) - 128,
                                                -(10 + (nextInt >> 8 & 0x3F)), 20 + (nextInt >> 16 & 0x1F), 1,
                                                2 + (nextInt >> 24 & 0x3), -1);
                                    }
                                    Scene.startShake(1);
                                    GameScreen.scheduleTrack(10, false, true);
                                }
                                break;
                            }
                            case 1048576: {
                                // Runs once per push animation, at frame 4 with timer 1. It scans
                                // the 36 entity slots from Scene.effectSlot for an enabled actor
                                // other than this one that shares a bit of both cellX and cellY
                                // and has bit 0x400000 in attributes[1]. It keeps the smallest
                                // horizontal distance, but only among actors on the side the flip
                                // bit points to. nearest starts at 65536, so any closer candidate
                                // qualifies.
                                if (this.animFrame == 4 && this.animTimer == 1) {
                                    // push the nearest matching actor in front of this one
                                    int nearest = 65536;
                                    SceneNode target = null;
                                    int slot = Scene.effectSlot;
                                    int count = 0;
                                    while (count < 36) {
                                        SceneNode other;
                                        int distance;
                                        if ((other = (SceneActor) Scene.entities[slot]) != this && Scene.entities[slot].enabled && (Scene.entities[slot].cellX & this.cellX) != 0
                                                && (Scene.entities[slot].cellY & this.cellY) != 0 && (Scene.entities[slot].attributes[1] & 0x400000) != 0
                                                && (distance = Math.abs(this.posX - other.posX)) < nearest) {
                                            if ((this.flags & 0x8) == 0x0) {
                                                if (this.posX < other.posX) {
                                                    nearest = distance;
                                                    target = other;
                                                }
                                            } else if (this.posX > other.posX) {
                                                nearest = distance;
                                                target = other;
                                            }
                                        }
                                        ++count;
                                        ++slot;
                                    }
                                    if (target != null) {
                                        // The chosen target gets 70 added to velX toward the
                                        // facing side; with no match, nothing is pushed.
                                        target.velX += (((this.flags & 0x8) == 0x0) ? 70 : -70);
                                    }
                                }
                                // Whether or not a push happened, the action returns to 256 once
                                // flag 0x2 is set.
                                if ((this.flags & 0x2) != 0x0) {
                                    this.setMidFlags(256);
                                    this.applyTableEntry(0);
                                }
                                break;
                            }
                        }
                        // Keeps posX inside the scroll window while Scene.scrolling is set, and
                        // inside 0 to Scene.mapPixelWidth - 1 otherwise, stopping horizontal
                        // motion at the edge.
                        if (Scene.scrolling) {
                            if (this.posX < Scene.scrollMin) {
                                this.posX = Scene.scrollMin;
                                this.velX = 0;
                            }
                            if (this.posX >= Scene.scrollMax) {
                                this.posX = Scene.scrollMax - 1;
                                this.velX = 0;
                            }
                        } else {
                            if (this.posX < 0) {
                                this.posX = 0;
                                this.velX = 0;
                            }
                            if (this.posX >= Scene.mapPixelWidth) {
                                this.posX = Scene.mapPixelWidth - 1;
                                this.velX = 0;
                            }
                        }
                        // stateVars[1] is the shot cooldown: it counts down to -1 and stays there,
                        // and onKey fires only below 0. A cooldown of 5 therefore allows the next
                        // shot six updates later.
                        if (this.stateVars[1] >= 0) {
                            --this.stateVars[1];
                        }
                        // stateVars[2] records fire-key presses as bit 1 and moves them up one
                        // place per update. A press keeps the value nonzero for 30 updates, and
                        // the 31st shift clears it; this is the window in which key 9 can still
                        // fire.
                        this.stateVars[2] <<= 1;
                        // Zeroed so the next update can tell whether any key arrived in between.
                        this.stateVars[0] = 0;
                        break;
                    }
                    case 2: {
                        // stateVars[0] is the travel rate (-4, 0 or 4) and stateVars[1] the
                        // position from 0 to 256, so a full trip takes 64 updates. Reaching either
                        // end snaps posY to that row exactly, stops, and schedules track 13.
                        if (this.stateVars != null) {
                            if (this.stateVars[0] != 0) {
                                this.stateVars[1] += this.stateVars[0];
                                if (this.stateVars[1] <= 0) {
                                    this.stateVars[1] = 0;
                                    this.stateVars[0] = 0;
                                    this.posY = this.attributes[4] << 8;
                                    this.velY = 0;
                                    GameScreen.scheduleTrack(13, false, true);
                                    break;
                                }
                                if (this.stateVars[1] >= 256) {
                                    this.stateVars[1] = 256;
                                    this.stateVars[0] = 0;
                                    this.posY = this.attributes[5] << 8;
                                    this.velY = 0;
                                    GameScreen.scheduleTrack(13, false, true);
                                    break;
                                }
                                final int oldY = this.posY;
                                // Between the ends, posY is the attributes[4] row plus the row gap
                                // times easeCurve of the position. velY is set to the change, so
                                // anything riding can copy the movement.
                                this.posY = (this.attributes[4] << 8) + ((this.attributes[5] - this.attributes[4]) * KeypadText.easeCurve(this.stateVars[1]));
                                this.velY = this.posY - oldY;
                                break;
                            }
                            this.velY = 0;
                            // At rest with attributes[11] nonzero, it starts toward whichever end
                            // row is nearer the tile row of Scene.player, unless it is already
                            // there. With rows 4 and 10 and the player on row 5, it heads for row
                            // 4 at rate -4.
                            if (this.attributes[11] != 0 && this.stateVars[0] == 0) {
                                if (Math.abs(this.attributes[4] - (Scene.player.posY >> 8)) < Math.abs(this.attributes[5] - (Scene.player.posY >> 8))) {
                                    if (this.stateVars[1] > 0) {
                                        this.stateVars[0] = -4;
                                    }
                                    break;
                                }
                                if (this.stateVars[1] < 256) {
                                    this.stateVars[0] = 4;
                                }
                            }
                        }
                        break;
                    }
                    case 3: {
                        if (this.stateVars != null) {
                            // stateVars[1] is a position from 0 to 256, stateVars[0] its rate of
                            // plus or minus 20 (13 updates end to end), and stateVars[3] a hold
                            // timer of 40; flag 0x20 is the touch mark set in onCollide. With a
                            // nonzero position it heads back when attributes[11] is zero. While
                            // resting at 256, a touch with attributes[11] set refills the timer;
                            // otherwise the timer runs down only when attributes[5] is zero.
                            if (this.stateVars[1] != 0) {
                                if (this.attributes[11] == 0 && this.stateVars[0] == 0) {
                                    this.stateVars[0] = -20;
                                    this.flags &= 0xFFFFFFEF;
                                    GameScreen.scheduleTrack(3, false, true);
                                }
                                if (this.stateVars[0] == 0) {
                                    if ((this.flags & 0x20) != 0x0 && this.attributes[11] != 0) {
                                        this.stateVars[3] = 40;
                                    } else if (this.attributes[5] == 0) {
                                        --this.stateVars[3];
                                        if (this.stateVars[3] == 0) {
                                            this.stateVars[0] = -20;
                                            this.flags &= 0xFFFFFFEF;
                                            GameScreen.scheduleTrack(3, false, true);
                                        }
                                    }
                                }
                            } else if ((this.flags & 0x20) != 0x0 && this.attributes[11] != 0 && this.stateVars[0] == 0) {
                                GameScreen.scheduleTrack(3, false, true);
                                this.stateVars[0] = 20;
                            }
                            if (this.stateVars[0] != 0) {
                                this.stateVars[1] += this.stateVars[0];
                                if (this.stateVars[1] <= 0) {
                                    this.stateVars[1] = 0;
                                    this.stateVars[0] = 0;
                                } else if (this.stateVars[1] >= 256) {
                                    this.stateVars[1] = 256;
                                    this.stateVars[0] = 0;
                                    this.stateVars[3] = 40;
                                    this.flags |= 0x10;
                                }
                                // stateVars[2] is the pixel offset draw uses: the eased position
                                // times the hit-box width in pixels minus 3, divided by 256. With
                                // a width of 512 units (32 pixels) and an ease value of 128, this
                                // is 128 * 29 >> 8 = 14.
                                this.stateVars[2] = KeypadText.easeCurve(this.stateVars[1]) * ((this.frameOffsets[2] >> 4) - 3) >> 8;
                            }
                        }
                        // While attributes[11] is zero, sequence 1 is restarted with true whenever
                        // another animation is showing.
                        if (this.attributes[11] == 0 && this.animIndex != 1) {
                            this.playSequence(1, true);
                        }
                        break;
                    }
                    case 5: {
                        // Bit 0x20000 of attributes[1] stays set only while the magnitude of velX
                        // exceeds 5.
                        if (this.velX <= 5 && this.velX >= -5) {
                            this.attributes[1] &= 0xFFFDFFFF;
                            break;
                        }
                        this.attributes[1] |= 0x20000;
                        break;
                    }
                    case 6: {
                        // stateVars[1] counts onContact calls with a nearby kind-0 actor since the
                        // last update, and stateVars[0] is the shot timer. With contact, once flag
                        // 0x2 is set and the action is not 256, a shot leaves every 31 updates;
                        // its direction flag is true only in action 1024. Without contact, the
                        // actor plays its return sequence and goes back to 256.
                        if (this.attributes[11] != 0) {
                            final int actionBits = this.getActionBits();
                            if (this.stateVars[1] != 0) {
                                this.stateVars[1] = 0;
                                if ((this.flags & 0x2) != 0x0 && actionBits != 256) {
                                    --this.stateVars[0];
                                    if (this.stateVars[0] < 0) {
                                        this.stateVars[0] = 30;
                                        Scene.spawnEffect(0, this.posX, this.posY, 90, 0, 80, -64, actionBits == 1024, this.attributes[7]);
                                    }
                                }
                            } else if ((this.flags & 0x2) != 0x0 && actionBits != 256) {
                                if (this.getActionBits() == 1024) {
                                    this.playSequence(1, false);
                                } else {
                                    this.playSequence(2, false);
                                }
                                this.setMidFlags(256);
                            }
                        }
                        // Flag 0x10 is set only while both 0x100 (action 256) and 0x2 are set.
                        if ((this.flags & 0x102) == 0x102) {
                            this.flags |= 16;
                            break;
                        }
                        this.flags &= 0xFFFFFFEF;
                        break;
                    }
                    case 7: {
                        // stateVars[1] counts contacts, stateVars[3] is the extension from 0 to
                        // 256 in steps of 16, and stateVars[0] the shot timer. Without contact, a
                        // fully extended actor drops to action 256, which pulls it back and steps
                        // the animation 4 to 6, 5 to 7, and 6 or 7 to 3, each once flag 0x2 is
                        // set. In other actions it first waits out stateVars[0], then extends;
                        // when full on animation 4 or 5, it shoots every 16 updates.
                        if (this.attributes[11] != 0) {
                            if (this.stateVars[1] != 0) {
                                this.stateVars[1] = 0;
                            } else if (this.stateVars[3] == 256) {
                                this.setMidFlags(256);
                            }
                            if ((this.flags & 0x100) != 0x0) {
                                this.stateVars[3] -= 16;
                                if (this.stateVars[3] < 0) {
                                    this.stateVars[3] = 0;
                                }
                                if (this.animIndex != 3 && (this.flags & 0x2) != 0x0) {
                                    switch (this.animIndex) {
                                        case 4: {
                                            this.playSequence(6, false);
                                            break;
                                        }
                                        case 5: {
                                            this.playSequence(7, false);
                                            break;
                                        }
                                        case 6:
                                        case 7: {
                                            this.playSequence(3, false);
                                            break;
                                        }
                                    }
                                }
                            } else if (this.stateVars[0] > 0) {
                                --this.stateVars[0];
                                this.stateVars[3] -= 16;
                                if (this.stateVars[3] <= 0) {
                                    this.stateVars[3] = 0;
                                }
                            } else {
                                this.stateVars[3] += 16;
                                if (this.stateVars[3] > 256) {
                                    this.stateVars[3] = 256;
                                    if ((this.flags & 0x2) != 0x0) {
                                        if (this.animIndex == 4 || this.animIndex == 5) {
                                            --this.stateVars[0];
                                        }
                                        if (this.stateVars[0] < 0) {
                                            this.stateVars[0] = 15;
                                            Scene.spawnEffect(0, this.posX, this.posY, 90, 0, 144, -448, this.animIndex == 4, this.attributes[7]);
                                        }
                                    }
                                }
                            }
                        }
                        // posY is the base from reset plus easeCurve of the extension in position
                        // units, since 256 * e >> 8 equals e.
                        this.posY = this.stateVars[2] + (256 * KeypadText.easeCurve(this.stateVars[3]) >> 8);
                        break;
                    }
                    case 8: {
                        // The timer runs only while attributes[11] is nonzero and flag 0x2 is set.
                        // Actions 512 and 1024 swap after 33 to 64 updates. Actions 2048 and 4096,
                        // started by onContact with stateVars[1] = 4 and a timer of 8, fire effect
                        // 7 every 9 updates with direction flag false or true. After the fifth
                        // shot they return to 512 or 1024.
                        if (this.attributes[11] != 0 && (this.flags & 0x2) != 0x0) {
                            --this.stateVars[0];
                            switch (this.getActionBits()) {
                                case 512: {
                                    if (this.stateVars[0] < 0) {
                                        this.stateVars[0] = 32 + (Main.random.nextInt() & 0x1F);
                                        this.setMidFlags(1024);
                                        this.playSequence(0, false);
                                    }
                                    break;
                                }
                                case 1024: {
                                    if (this.stateVars[0] < 0) {
                                        this.stateVars[0] = 32 + (Main.random.nextInt() & 0x1F);
                                        this.setMidFlags(512);
                                        this.playSequence(1, false);
                                    }
                                    break;
                                }
                                case 2048: {
                                    if (this.stateVars[0] < 0) {
                                        Scene.spawnEffect(7, this.posX, this.posY, 70, 0, 176, -240, false, this.attributes[7]);
                                        this.stateVars[0] = 8;
                                        --this.stateVars[1];
                                        if (this.stateVars[1] < 0) {
                                            this.setMidFlags(512);
                                        }
                                    }
                                    break;
                                }
                                case 4096: {
                                    if (this.stateVars[0] < 0) {
                                        Scene.spawnEffect(7, this.posX, this.posY, 70, 0, 176, -240, true, this.attributes[7]);
                                        this.stateVars[0] = 8;
                                        --this.stateVars[1];
                                        if (this.stateVars[1] < 0) {
                                            this.setMidFlags(1024);
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    case 9: {
                        // playerNear comes from KeypadText.isWithinBox with sizes 1280 and 1280
                        // around this actor.
                        final boolean playerNear = KeypadText.isWithinBox(Scene.player.posX, Scene.player.posY, this.posX, this.posY, 1280, 1280);
                        switch (this.getActionBits()) {
                            // Action 2048 lasts until the timer stateVars[0] drops below 0, then
                            // returns to 256.
                            case 2048: {
                                --this.stateVars[0];
                                if (this.stateVars[0] < 0) {
                                    this.setMidFlags(256);
                                }
                                break;
                            }
                        }
                        // 0x400 is the action applyHit gives a kind-9 actor at zero health; until
                        // then the actor hovers, chases and sheds particles.
                        if ((this.flags & 0x400) == 0x0) {
                            int bob;
                            // bob follows a triangle of frameCount over 32 frames, rising from 0
                            // to 16 and falling back. bob >> 4 is 1 only at the peak, so draw
                            // lowers the sprite one pixel on one frame in 32.
                            if ((bob = (GameScreen.frameCount & 0x1F)) > 16) {
                                bob = 32 - bob;
                            }
                            this.stateVars[1] = bob * 1 >> 4;
                            if (playerNear || this.stateVars[0] > 0) {
                                final SceneNode player;
                                if ((player = Scene.player).enabled) {
                                    final int dx = player.posX - this.posX;
                                    final int dy;
                                    // The aim point is 256 units less than the player's posY.
                                    // Being within 384 units of it vertically refreshes the alert
                                    // timer to 270.
                                    if ((dy = player.posY - 256 - this.posY) < 384 && dy > -384) {
                                        this.stateVars[0] = 270;
                                    }
                                    if (dx < 0 && this.animIndex != 1) {
                                        this.playSequence(1, false);
                                    } else if (dx > 0 && this.animIndex != 0) {
                                        this.playSequence(0, false);
                                    }
                                    final int approxDistance;
                                    // Between 640 and 1536 units away, it accelerates toward the
                                    // aim point by 3/256 of the gap per update: a gap of 1024 adds
                                    // 12.
                                    if ((approxDistance = KeypadText.approxDistance(this.posX, this.posY, player.posX, player.posY - 256)) > 640 && approxDistance < 1536) {
                                        this.velX += dx * 3 >> 8;
                                        this.velY += dy * 3 >> 8;
                                    }
                                    // Closer than 896 units, it fires on every fourth frame in the
                                    // first half of each 32-frame cycle, four shots per cycle,
                                    // with a velocity scaled to length 64. For example, dx 600 and
                                    // dy 0 at distance 600 give (64, 0).
                                    if (approxDistance < 896 && approxDistance > 0 && (GameScreen.frameCount & 0x1F) < 16 && (GameScreen.frameCount & 0x3) == 0x0) {
                                        final int shotX = (player.posX - this.posX) * 64 / approxDistance;
                                        final int shotY = (player.posY - 256 - this.posY) * 64 / approxDistance;
                                        Scene.spawnEffect(3, this.posX, this.posY, shotX, shotY, 0, 0, false, this.attributes[7]);
                                    }
                                } else {
                                    this.stateVars[0] = 0;
                                }
                            }
                            // The alert timer runs down every update; below 0 the action returns
                            // to 256.
                            --this.stateVars[0];
                            if (this.stateVars[0] < 0) {
                                this.setMidFlags(256);
                            }
                            final ParticleLayer particleLayer = (ParticleLayer) Scene.entities[Scene.hitEffectSlot];
                            final short[][] subFrames = this.sprite.getSubFrames(this.sprite.frameData[this.animIndex][this.animFrame]);
                            // Two particles are emitted per sub-frame point of the current frame.
                            // On odd frames nothing is emitted. On even frames particles come
                            // every time while velY is negative or the horizontal speed exceeds 8;
                            // otherwise they come only on every fourth frame.
                            if (this.velY >= 0 && Math.abs(this.velX) <= 8 || (GameScreen.frameCount & 0x1) != 0x0) {
                                if ((GameScreen.frameCount & 0x3) == 0x0) {
                                    final int baseX = this.posX - this.boxX;
                                    final int baseY = this.posY - this.boxY + (this.stateVars[1] << 4);
                                    for (int index = 0; index < subFrames.length; ++index) {
                                        final int emitX = (subFrames[index][0] << 4) + baseX;
                                        final int emitY = (subFrames[index][1] << 4) + baseY;
                                        final int nextInt = Main.random.nextInt();
                                        // Each point takes one random int: the low byte spreads
                                        // the horizontal speed, and the low nibble adds 0 to 30 to
                                        // velY. Java binds + before >>, so the shift by 7 applies
                                        // to velX plus the spread. The second particle reuses the
                                        // int shifted right by 8.
                                        particleLayer.emit(emitX, emitY, this.velX + ((nextInt & 0xFF) - 128) * 16 >> 7,
                                                this.velY + ((nextInt & 0xF) << 1), 20, 4, 0, -1);
                                        final int highBits = nextInt >> 8;
                                        particleLayer.emit(emitX, emitY, this.velX + ((highBits & 0xFF) - 128) * 16 >> 7, this.velY + ((highBits & 0xF) << 1), 20,
                                                4, 0, -1);
                                    }
                                }
                                break;
                            }
                            final int baseX = this.posX - this.boxX;
                            final int baseY = this.posY - this.boxY + (this.stateVars[1] << 4);
                            for (int index = 0; index < subFrames.length; ++index) {
                                final int emitX = (subFrames[index][0] << 4) + baseX;
                                final int emitY = (subFrames[index][1] << 4) + baseY;
                                final int nextInt = Main.random.nextInt();
                                particleLayer.emit(emitX, emitY, this.velX + ((nextInt & 0xFF) - 128) * 16 >> 7, this.velY + ((nextInt & 0xF) << 1), 20,
                                        4, 0, -1);
                                final int highBits = nextInt >> 8;
                                particleLayer.emit(emitX, emitY, this.velX + ((highBits & 0xFF) - 128) * 16 >> 7, this.velY + ((highBits & 0xF) << 1), 20, 4, 0, -1);
                            }
                            break;
                        }
                        // While in 0x400, it trails only one particle per update, with horizontal
                        // speed -64 to 63 and vertical speed -70 to -63.
                        final ParticleLayer particleLayer2 = (ParticleLayer) Scene.entities[Scene.hitEffectSlot];
                        int nextInt = Main.random.nextInt();
                        for (int count = 0; count < 1; ++count) {
                            particleLayer2.emit(this.posX, this.posY, ((nextInt & 0xFF) - 128) * 64 >> 7, -70 + (nextInt & 0x7), 20, 1,
                                    0, -1);
                            nextInt >>= 8;
                        }
                        break;
                    }
                    case 10: {
                        // Actions 256, 512 and 1024 set velX to 0, -3 and 3 and keep the flip bit
                        // matching; 2048 marks a jump.
                        final int actionBits = this.getActionBits();
                        final boolean playerInReach = KeypadText.isWithinBox(Scene.player.posX, Scene.player.posY, this.posX, this.posY, 1024, 336);
                        switch (actionBits) {
                            case 256: {
                                this.velX = 0;
                                break;
                            }
                            case 512: {
                                this.velX = -3;
                                this.flags |= 8;
                                break;
                            }
                            case 1024: {
                                this.velX = 3;
                                this.flags &= 0xFFFFFFF7;
                                break;
                            }
                        }
                        // On the ground, a 2048 jump ends at once. Otherwise a new choice needs
                        // the timer stateVars[0] at 0 or below and flag 0x2 set. The choice then
                        // reloads the timer with 100, unless a branch below overrides it.
                        if (this.landed) {
                            if (actionBits == 2048) {
                                this.setMidFlags(256);
                                this.playSequence(0, false);
                                break;
                            }
                            --this.stateVars[0];
                            if ((this.flags & 0x2) != 0x0 && this.stateVars[0] <= 0) {
                                this.stateVars[0] = 100;
                                // With the player inside the 1024 by 336 reach box, a moving actor
                                // first stops for 30 updates. A stopped actor within 640 units
                                // leaps at the player with velY -70, velX of 60 and posY raised by
                                // 70. Otherwise it walks toward the player.
                                if (playerInReach) {
                                    if (actionBits != 256) {
                                        this.setMidFlags(256);
                                        this.playSequence(0, false);
                                        this.stateVars[0] = 30;
                                        break;
                                    }
                                    final int playerX;
                                    if (Math.abs((playerX = Scene.player.posX) - this.posX) < 640) {
                                        this.setMidFlags(2048);
                                        if (playerX < this.posX) {
                                            this.flags |= 8;
                                        } else {
                                            this.flags &= 0xFFFFFFF7;
                                        }
                                        this.velY -= 70;
                                        this.posY -= 70;
                                        this.velX = (((this.flags & 0x8) == 0x0) ? 60 : -60);
                                        this.playSequence(2, true);
                                        break;
                                    }
                                    if (this.posX < playerX) {
                                        this.setMidFlags(1024);
                                    } else {
                                        this.setMidFlags(512);
                                    }
                                    this.playSequence(1, true);
                                    break;
                                }
                                // Out of reach, an idle actor picks a direction at random. A
                                // walker stops when the tile ahead on row posY >> 8 is not solid,
                                // turns when the tile above that one is solid, and otherwise keeps
                                // walking.
                                final int tileX = this.posX >> 8;
                                final int tileY = this.posY >> 8;
                                switch (actionBits) {
                                    case 256: {
                                        if ((Main.random.nextInt() & 0x1) == 0x0) {
                                            this.setMidFlags(512);
                                            this.playSequence(1, true);
                                            break;
                                        }
                                        this.setMidFlags(1024);
                                        this.playSequence(1, true);
                                        break;
                                    }
                                    case 512: {
                                        if (!Scene.isSolid(tileX - 1, tileY) && !playerInReach) {
                                            this.setMidFlags(256);
                                            this.playSequence(0, false);
                                            break;
                                        }
                                        if (!Scene.isSolid(tileX - 1, tileY - 1)) {
                                            this.setMidFlags(512);
                                            this.playSequence(1, true);
                                            break;
                                        }
                                        this.setMidFlags(1024);
                                        this.playSequence(1, true);
                                        break;
                                    }
                                    case 1024: {
                                        if (!Scene.isSolid(tileX + 1, tileY) && !playerInReach) {
                                            this.setMidFlags(256);
                                            this.playSequence(0, false);
                                            break;
                                        }
                                        if (!Scene.isSolid(tileX + 1, tileY - 1)) {
                                            this.setMidFlags(1024);
                                            this.playSequence(1, true);
                                            break;
                                        }
                                        this.setMidFlags(512);
                                        this.playSequence(1, true);
                                        break;
                                    }
                                }
                            }
                            break;
                        }
                        // In the air, any action other than 2048 is replaced by 2048, with
                        // sequence 2 played with true.
                        if (actionBits != 2048) {
                            this.setMidFlags(2048);
                            this.playSequence(2, true);
                        }
                        break;
                    }
                    case 11: {
                        // stateVars[0] is a timer and stateVars[1] counts remaining shots. Idle
                        // (256) ends in one of two ways: with the player inside the 768 by 256
                        // box, a 125-update charge at the player (1024); otherwise, a patrol of 33
                        // to 64 updates (2048).
                        final int tileX = this.posX >> 8;
                        final int tileY = this.posY >> 8;
                        switch (this.getActionBits()) {
                            case 256: {
                                --this.stateVars[0];
                                if (this.stateVars[0] < 0) {
                                    if (KeypadText.isWithinBox(Scene.player.posX, Scene.player.posY, this.posX, this.posY, 768, 256)) {
                                        if (Scene.player.posX < this.posX) {
                                            this.flags |= 8;
                                        } else {
                                            this.flags &= 0xFFFFFFF7;
                                        }
                                        this.stateVars[0] = 125;
                                        this.setMidFlags(1024);
                                        this.playSequence(2, true);
                                    } else {
                                        this.stateVars[0] = 32 + (Main.random.nextInt() & 0x1F);
                                        this.setMidFlags(2048);
                                        this.playSequence(2, true);
                                    }
                                }
                                break;
                            }
                            case 512: {
                                // Action 512 fires effect 4 every 3 updates and sets the 0x1000000
                                // mark that draw uses to shift the arm frame by one pixel.
                                // Starting from stateVars[1] = 5, that is five shots before it
                                // idles for 20 updates.
                                --this.stateVars[0];
                                if (this.stateVars[0] < 0) {
                                    --this.stateVars[1];
                                    if (this.stateVars[1] < 0) {
                                        this.stateVars[0] = 20;
                                        this.setMidFlags(256);
                                        this.playSequence(1, false);
                                    } else {
                                        this.stateVars[0] = 2;
                                        Scene.spawnEffect(4, this.posX, this.posY, 70, 0, 224, -216, (this.flags & 0x8) == 0x0, this.attributes[7]);
                                        this.setHighFlags(16777216);
                                    }
                                }
                                break;
                            }
                            case 1024: {
                                // The charge adds 2 per update toward the facing side until its
                                // 125 updates run out or it comes within 832 units of the player
                                // horizontally; then it switches to firing. If nothing else
                                // touches velX, the 240 damping and the +2 settle the speed at 17:
                                // it climbs 2, 3, 4 up to 17, and 17 * 240 >> 8 = 15, plus 2, is
                                // 17 again.
                                --this.stateVars[0];
                                if (this.stateVars[0] >= 0 && Math.abs(this.posX - Scene.player.posX) >= 832) {
                                    this.velX += (((this.flags & 0x8) != 0x0) ? -2 : 2);
                                    break;
                                }
                                this.stateVars[1] = 5;
                                this.stateVars[0] = 2;
                                this.setMidFlags(512);
                                this.playSequence(1, false);
                                break;
                            }
                            case 2048: {
                                --this.stateVars[0];
                                if (this.stateVars[0] < 0) {
                                    this.stateVars[0] = 20;
                                    this.setMidFlags(256);
                                    this.playSequence(1, false);
                                    break;
                                }
                                // On the ground, the patrol turns around and idles for 40 updates
                                // when the tile ahead on its row is not solid or the tile above it
                                // is.
                                if (this.landed) {
                                    final int aheadX;
                                    if (!Scene.isSolid(aheadX = tileX + (((this.flags & 0x8) != 0x0) ? -1 : 1), tileY) || Scene.isSolid(aheadX, tileY - 1)) {
                                        this.flags ^= 8;
                                        this.setMidFlags(256);
                                        this.playSequence(1, false);
                                        this.stateVars[0] = 40;
                                    }
                                    this.velX += (((this.flags & 0x8) != 0x0) ? -2 : 2);
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case 12: {
                        // stateVars[0] is a timer decremented every update, stateVars[1] a mode of
                        // 0, 1 or 2, and stateVars[2] a shot count. The block below runs only on
                        // the ground with flag 0x10000 clear.
                        --this.stateVars[0];
                        if (this.landed & (this.flags & 0x10000) == 0x0) {
                            // An active scene rectangle whose third value is 1 switches the actor
                            // to mode 1 and turns the flip bit toward the player.
                            if (Scene.activeRect != -1 && Scene.rects[Scene.activeRect + 2] == 1) {
                                this.stateVars[1] = 1;
                                if (Scene.player.posX < this.posX) {
                                    this.flags |= 8;
                                } else {
                                    this.flags &= 0xFFFFFFF7;
                                }
                            }
                            // With none of the actions 256, 512, 1024 or 131072 set, for example
                            // while still in 8192, it goes idle. In mode 0 it waits 16 to 79
                            // updates and reloads 5 shots; in other modes it waits 8.
                            if ((this.flags & 0x20700) == 0x0) {
                                this.applyTableEntry(0);
                                if (this.stateVars[1] == 0) {
                                    this.stateVars[0] = (Main.random.nextInt() & 0x3F) + 16;
                                    this.stateVars[2] = 5;
                                } else {
                                    this.stateVars[0] = 8;
                                }
                                this.setMidFlags(256);
                            }
                            // Once flag 0x2 is set and it is not firing: with the player inside
                            // the 768 by 512 box and the mode not 2, it loads 4 shots. If the
                            // player is on the facing side, or behind by under 256 units, it also
                            // enters mode 1 and action 131072 and sets its flip bit toward the
                            // player. With the player outside the box, mode 2 falls back to mode 1
                            // with a short idle.
                            if ((this.flags & 0x20000) == 0x0 && (this.flags & 0x2) != 0x0) {
                                if (KeypadText.isWithinBox(Scene.player.posX, Scene.player.posY, this.posX, this.posY, 768, 512)) {
                                    if (this.stateVars[1] != 2) {
                                        this.stateVars[2] = 4;
                                        if ((this.flags & 0x8) == 0x0) {
                                            if (Scene.player.posX > this.posX || Scene.player.posX < this.posX && this.posX - Scene.player.posX < 256) {
                                                this.stateVars[1] = 1;
                                                this.setMidFlags(131072);
                                                this.stateVars[0] = 16;
                                                if (Scene.player.posX < this.posX) {
                                                    this.flags |= 8;
                                                }
                                            }
                                        } else if (Scene.player.posX < this.posX || Scene.player.posX > this.posX && Scene.player.posX - this.posX < 256) {
                                            this.stateVars[1] = 1;
                                            this.setMidFlags(131072);
                                            this.stateVars[0] = 16;
                                            if (Scene.player.posX > this.posX) {
                                                this.flags &= 0xFFFFFFF7;
                                            }
                                        }
                                    }
                                } else if (this.stateVars[1] == 2) {
                                    this.stateVars[1] = 1;
                                    this.stateVars[0] = 4;
                                    this.applyTableEntry(0);
                                    this.setMidFlags(256);
                                }
                            }
                        }
                        switch (this.getActionBits()) {
                            case 256: {
                                // Idle ends when the timer is below 0. In mode 1 the flip bit is
                                // cleared when the actor is right of the player and set otherwise;
                                // then walk entry 2 starts action 512.
                                if (this.stateVars[0] < 0) {
                                    if (this.stateVars[1] == 1) {
                                        if (this.posX > Scene.player.posX) {
                                            this.flags &= 0xFFFFFFF7;
                                        } else {
                                            this.flags |= 8;
                                        }
                                    }
                                    if (this.applyTableEntry(2)) {
                                        this.setMidFlags(512);
                                    }
                                }
                                break;
                            }
                            case 512: {
                                // The probe point matches stepUp: column (posX + 16) >> 8, row
                                // (posY - 64) >> 8. Once flag 0x2 is set, mode 1 turns toward the
                                // player and mode 2 away from it, each restarting entry 2.
                                int jump = 0;
                                final int tileX = this.posX + 16 >> 8;
                                final int tileY = this.posY - 64 >> 8;
                                switch (this.stateVars[1]) {
                                    case 1: {
                                        if ((this.flags & 0x2) != 0x0) {
                                            if (Scene.player.posX < this.posX && (this.flags & 0x8) == 0x0) {
                                                this.flags |= 8;
                                                this.applyTableEntry(2);
                                                break;
                                            }
                                            if (Scene.player.posX > this.posX && (this.flags & 0x8) != 0x0) {
                                                this.flags &= 0xFFFFFFF7;
                                                this.applyTableEntry(2);
                                            }
                                        }
                                        break;
                                    }
                                    case 2: {
                                        if ((this.flags & 0x2) != 0x0) {
                                            if (Scene.player.posX > this.posX && (this.flags & 0x8) == 0x0) {
                                                this.flags |= 8;
                                                this.applyTableEntry(2);
                                                break;
                                            }
                                            if (Scene.player.posX < this.posX && (this.flags & 0x8) != 0x0) {
                                                this.flags &= 0xFFFFFFF7;
                                                this.applyTableEntry(2);
                                            }
                                        }
                                        break;
                                    }
                                }
                                final int aheadX;
                                // A solid tile ahead one row up is a step. If the row above it is
                                // clear and the mode is not 0, the actor jumps when (player posY -
                                // posY) >> 8 is negative or the mode is 2. A taller wall, or mode
                                // 0, turns it around to idle for 32 to 159 updates. At a gap
                                // ahead, mode 0 turns around; other modes jump when that row
                                // difference is under 2 or the mode is 2, but only if the tile two
                                // columns ahead is solid.
                                if (Scene.isSolid(aheadX = tileX + (((this.flags & 0x8) != 0x0) ? -1 : 1), tileY - 1)) {
                                    if (!Scene.isSolid(aheadX, tileY - 2) && this.stateVars[1] != 0) {
                                        if (Scene.player.posY - this.posY >> 8 < 0 || this.stateVars[1] == 2) {
                                            jump = 1;
                                        }
                                    } else {
                                        this.flags ^= 8;
                                        this.applyTableEntry(0);
                                        this.setMidFlags(256);
                                        this.stateVars[0] = (Main.random.nextInt() & 0x7F) + 32;
                                    }
                                } else if (!Scene.isSolid(aheadX, tileY)) {
                                    if (this.stateVars[1] == 0) {
                                        this.applyTableEntry(0);
                                        this.setMidFlags(256);
                                        this.flags ^= 8;
                                        this.stateVars[0] = (Main.random.nextInt() & 0x7F) + 32;
                                    } else if ((Scene.player.posY - this.posY >> 8 < 2 || this.stateVars[1] == 2)
                                            && Scene.isSolid(aheadX + (((this.flags & 0x8) != 0x0) ? -1 : 1), tileY)) {
                                        jump = 1;
                                    }
                                }
                                // A jump plays entry 3, enters 1024 with velX of 50 and velY
                                // lowered by 110, and moves posY by the new velY at once;
                                // otherwise the walk speed is 39.
                                if (jump != 0) {
                                    this.applyTableEntry(3);
                                    this.setMidFlags(1024);
                                    this.velX = (((this.flags & 0x8) != 0x0) ? -50 : 50);
                                    this.velY -= 110;
                                    this.posY += this.velY;
                                    this.landed = false;
                                    break;
                                }
                                this.velX = (((this.flags & 0x8) != 0x0) ? -39 : 39);
                                break;
                            }
                            case 1024: {
                                // Once flag 0x2 is set, entry 4 and action 8192 follow.
                                if ((this.flags & 0x2) != 0x0) {
                                    this.applyTableEntry(4);
                                    this.setMidFlags(8192);
                                }
                                break;
                            }
                            case 65536: {
                                // The death action removes the actor through Scene.onActorHit once
                                // flag 0x2 is set and the 40-update timer from applyHit has
                                // passed, returning before super.update.
                                if ((this.flags & 0x2) != 0x0 && this.stateVars[0] < 0) {
                                    Scene.onActorHit(this, 0, 0);
                                    return;
                                }
                                break;
                            }
                            case 131072: {
                                // The firing stance holds still. Each time flag 0x2 is set, it
                                // spends one shot and spawns effect 0 when entry 10 starts. Once
                                // the count is below 0 it walks again (512); if the player is
                                // within 384 units, it turns away and enters mode 2. Starting from
                                // 4, this gives five shots as the count goes 3, 2, 1, 0, -1.
                                this.velX = 0;
                                if (this.stateVars[2] < 0) {
                                    this.stateVars[0] = 8;
                                    if (Math.abs(this.posX - Scene.player.posX) < 384) {
                                        this.stateVars[1] = 2;
                                        if (Scene.player.posX > this.posX && (this.flags & 0x8) == 0x0) {
                                            this.flags |= 8;
                                        } else if (Scene.player.posX < this.posX && (this.flags & 0x8) != 0x0) {
                                            this.flags &= 0xFFFFFFF7;
                                        }
                                    }
                                    this.applyTableEntry(2);
                                    this.setMidFlags(512);
                                    break;
                                }
                                if ((this.flags & 0x2) != 0x0) {
                                    --this.stateVars[2];
                                    if (this.applyTableEntry(10)) {
                                        Scene.spawnEffect(0, this.posX, this.posY, 70, 0, 208, -234, (this.flags & 0x8) == 0x0, this.attributes[7]);
                                    }
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case 13: {
                        // On the ground with flag 0x10000 clear and neither 256 nor 512 set, it
                        // goes idle through entry 0. Entry 2 is tried only when entry 0 is empty.
                        if (this.landed && (this.flags & 0x10000) == 0x0 && (this.flags & 0x300) == 0x0) {
                            if (this.applyTableEntry(0)) {
                                this.setMidFlags(256);
                            } else if (this.applyTableEntry(2)) {
                                this.setMidFlags(512);
                            }
                        }
                        switch (this.getActionBits()) {
                            case 256: {
                                --this.stateVars[0];
                                if (this.stateVars[0] < 0 && this.applyTableEntry(2)) {
                                    this.setMidFlags(512);
                                }
                                break;
                            }
                            case 512: {
                                final int tileX = this.posX >> 8;
                                final int tileY = this.posY >> 8;
                                final int aheadX;
                                // Walking turns when the tile ahead on row posY >> 8 is not solid
                                // or the tile above it is, and moves at a fixed speed of 18.
                                if (!Scene.isSolid((aheadX = tileX + (((this.flags & 0x8) != 0x0) ? -1 : 1)), tileY) || Scene.isSolid(aheadX, tileY - 1)) {
                                    this.flags ^= 8;
                                }
                                this.velX = (((this.flags & 0x8) != 0x0) ? -18 : 18);
                                break;
                            }
                            case 65536: {
                                // Death counts the 40-update timer from applyHit down only while
                                // flag 0x2 is set, then removes the actor and returns before
                                // super.update.
                                if ((this.flags & 0x2) != 0x0) {
                                    --this.stateVars[0];
                                    if (this.stateVars[0] < 0) {
                                        Scene.onActorHit(this, 0, 0);
                                        return;
                                    }
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case 16: {
                        // stateVars[1] holds a partner slot in its low byte and a side bit 0x100.
                        // stateVars[2] cycles down from a value between 7 and 14 to -1, and
                        // stateVars[3] and [4] are the target point. Each restart of that
                        // countdown clears flag 0x10.
                        switch (this.getActionBits()) {
                            case 256: {
                                if (this.stateVars[2] >= 0) {
                                    --this.stateVars[2];
                                } else {
                                    this.playSequence(0, false);
                                    this.flags &= 0xFFFFFFEF;
                                    this.stateVars[2] = 7 + (Main.random.nextInt() & 0x7);
                                }
                                final SceneNode sceneActor;
                                // The pair holds only while the partner slot holds an enabled
                                // kind-16 actor within approxDistance 1150. Otherwise this actor
                                // switches to action 65536 with damping 240, and onLanded turns
                                // that into removal.
                                if ((sceneActor = (SceneActor) Scene.entities[this.stateVars[1] & 0xFF]) != null && sceneActor.enabled && sceneActor.attributes[0] == 16
                                        && KeypadText.approxDistance(this.posX, this.posY, sceneActor.posX, sceneActor.posY) < 1150) {
                                    // Runs only on updates where stateVars[2] is 0, the only value
                                    // from -1 to 14 whose low nibble is zero. The member with bit
                                    // 0x100 draws a particle chain to its partner, and both fire
                                    // effect 5 at speed 64 toward the player's posY - 256.
                                    if ((this.stateVars[2] & 0xF) == 0) {
                                        if ((this.stateVars[1] & 0x100) != 0x0) {
                                            final ParticleLayer particleLayer;
                                            (particleLayer = (ParticleLayer) Scene.entities[Scene.chainSlot]).spawnChain(sceneActor, this, 5, 6, 1 + Main.random.nextInt() & 0x1);
                                        }
                                        final int approxDistance = KeypadText.approxDistance(this.posX, this.posY, Scene.player.posX, Scene.player.posY - 256);
                                        if (approxDistance > 0) {
                                            final int shotX = (Scene.player.posX - this.posX) * 64 / approxDistance;
                                            final int shotY = (Scene.player.posY - 256 - this.posY) * 64 / approxDistance;
                                            Scene.spawnEffect(5, this.posX, this.posY, shotX, shotY, 0, 0, false, this.attributes[7]);
                                        }
                                    }
                                    // The new target is 384 units to the player's larger-posX side
                                    // when bit 0x100 is set (smaller side otherwise), with a posY
                                    // 288 to 415 units less than the player's.
                                    if (this.stateVars[2] == 0) {
                                        this.stateVars[3] = Scene.player.posX + (((this.stateVars[1] & 0x100) != 0x0) ? 384 : -384);
                                        this.stateVars[4] = Scene.player.posY - (288 + (Main.random.nextInt() & 0x7F));
                                    }
                                } else {
                                    this.setMidFlags(65536);
                                    this.attributes[13] = 240;
                                }
                                // While flag 0x10 is clear, velY drops by 14 per update whenever
                                // posY exceeds the target, and velX gains an eighth of the
                                // horizontal gap each update (a gap of 800 adds 100). When landed,
                                // it hops off with velY -70.
                                if ((this.flags & 0x10) == 0x0) {
                                    if (this.posY > this.stateVars[4]) {
                                        this.velY -= 14;
                                    }
                                    this.velX += (this.stateVars[3] - this.posX) * 32 >> 8;
                                    if (this.landed) {
                                        this.velY = -70;
                                        this.posX += this.velX;
                                        this.landed = false;
                                    }
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case 17: {
                        // While attributes[11] is nonzero it alternates: action 256 raises
                        // stateVars[2] by 16 per update toward 256, and 512 lowers it toward 0.
                        // Each phase ends when stateVars[0] reaches 0, and the countdown is then
                        // reloaded from stateVars[1].
                        if (this.attributes[11] != 0) {
                            switch (this.getActionBits()) {
                                case 256: {
                                    this.stateVars[2] += 16;
                                    if (this.stateVars[2] > 256) {
                                        this.stateVars[2] = 256;
                                    }
                                    --this.stateVars[0];
                                    if (this.stateVars[0] <= 0) {
                                        this.stateVars[0] = this.stateVars[1];
                                        this.setMidFlags(512);
                                    }
                                    break;
                                }
                                case 512: {
                                    this.stateVars[2] -= 16;
                                    if (this.stateVars[2] < 0) {
                                        this.stateVars[2] = 0;
                                    }
                                    --this.stateVars[0];
                                    if (this.stateVars[0] <= 0) {
                                        this.stateVars[0] = this.stateVars[1];
                                        this.setMidFlags(256);
                                    }
                                    break;
                                }
                            }
                        }
                        // Flag 0x10 is set from the halfway value 128 upward. stateVars[4] is the
                        // eased value times the hit-box height in pixels over 256, the offset by
                        // which draw slides the frame.
                        if (this.stateVars[2] < 128) {
                            this.flags &= 0xFFFFFFEF;
                        } else {
                            this.flags |= 0x10;
                        }
                        this.stateVars[4] = KeypadText.easeCurve(this.stateVars[2]) * (this.frameOffsets[3] >> 4) >> 8;
                        break;
                    }
                    case 18: {
                        // Same alternation as kind 17, but in steps of 6, so a full sweep takes 43
                        // updates.
                        if (this.attributes[11] != 0) {
                            switch (this.getActionBits()) {
                                case 256: {
                                    this.stateVars[2] += 6;
                                    if (this.stateVars[2] > 256) {
                                        this.stateVars[2] = 256;
                                    }
                                    --this.stateVars[0];
                                    if (this.stateVars[0] <= 0) {
                                        this.stateVars[0] = this.stateVars[1];
                                        this.setMidFlags(512);
                                    }
                                    break;
                                }
                                case 512: {
                                    this.stateVars[2] -= 6;
                                    if (this.stateVars[2] < 0) {
                                        this.stateVars[2] = 0;
                                    }
                                    --this.stateVars[0];
                                    if (this.stateVars[0] <= 0) {
                                        this.stateVars[0] = this.stateVars[1];
                                        this.setMidFlags(256);
                                    }
                                    break;
                                }
                            }
                        }
                        // posY is row stateVars[4] + 1 plus the row gap times
                        // easeCurve(stateVars[2]). velY is the change since targetY was stored at
                        // the start of the update, and riders copy it.
                        this.posY = (this.stateVars[4] + 1 << 8) + ((this.stateVars[5] - this.stateVars[4]) * KeypadText.easeCurve(this.stateVars[2]));
                        this.velY = this.posY - this.targetY;
                        break;
                    }
                }
                // ride along with the platform this actor is standing on
                SceneNode sceneNode;
                // Applies when this actor has bit 0x80000 in attributes[1], attributes[17] names
                // an entity, and that entity has bit 0x40000. velY is copied, and posY is placed
                // one unit past the top that the platform's box and frame offsets give.
                // attributes[17] is emptied at the end of every update, so the link must be
                // recorded again before each update.
                if ((this.attributes[1] & 0x80000) != 0x0 && this.attributes[17] != -1 && ((sceneNode = (SceneActor) Scene.entities[this.attributes[17]]).attributes[1] & 0x40000) != 0x0) {
                    this.velY = sceneNode.velY;
                    this.posY = sceneNode.posY - sceneNode.boxY + sceneNode.frameOffsets[1] - sceneNode.frameOffsets[5] + 1;
                }
                // With motion bit 0x1, the actor moves through moveWithCollision. A false result
                // while riding nothing clears landed and turns action 256 or 512 into the fall
                // entry 4 (8192). A true result ends 1024 or 8192 with landing entry 5 (4096) once
                // the actor is landed with velY not negative.
                if ((motionFlags & 0x1) != 0x0) {
                    if (!this.moveWithCollision(this.attributes[12], this.attributes[15])) {
                        if (this.attributes[17] == -1) {
                            this.landed = false;
                            if ((this.getActionBits() & 0x300) != 0x0 && this.applyTableEntry(4)) {
                                this.setMidFlags(8192);
                            }
                        }
                    } else if ((this.flags & 0x2400) != 0x0 && this.landed && this.velY >= 0 && this.applyTableEntry(5)) {
                        this.setMidFlags(4096);
                    }
                    // Landed actors with bit 0x80000 lose their velX unless they are in action
                    // 512, 16384 or 131072.
                    if ((this.attributes[1] & 0x80000) != 0x0 && this.landed && (this.flags & 0x24200) == 0x0) {
                        this.velX = 0;
                    }
                }
                if ((motionFlags & 0x2) != 0x0) {
                    // Motion bit 0x2 adds attributes[3] to velY after the move, so the added speed
                    // first moves the actor on the next update.
                    this.velY += this.attributes[3];
                }
                // bounds[0] and [1] become the top-left corner, posX and posY minus the box
                // offsets; both link slots are then emptied.
                this.bounds[0] = this.posX - this.boxX;
                this.bounds[1] = this.posY - this.boxY;
                this.attributes[16] = -1;
                this.attributes[17] = -1;
            }
            // For kind 0 only, and even while disabled, this rebuilds Scene.hudPoints and
            // Scene.hudRectCount from isSolidHigh tiles. It also sets attributes[4], which key 8
            // reads: a value of 1 allows the 131072 tile break.
            if (this.attributes[0] == 0) {
                final int tileX = this.posX + 16 >> 8;
                final int tileY = (this.posY >> 8) - 1;
                final int oldRectCount = Scene.hudRectCount;
                Scene.hudRectCount = 0;
                this.attributes[4] = 0;
                if (this.landed) {
                    if ((this.flags & 0x800) == 0x0) {
                        // When landed and not in action 2048, it checks its own column and the
                        // next one on the flip-bit side, on row (posY >> 8) - 1. For each hit it
                        // records the tile, counts it, also records the solid tile above it if
                        // there is one, and sets attributes[4] to 1.
                        for (int step = 0; step < 2; ++step) {
                            final int wallX;
                            if (Scene.isSolidHigh(wallX = tileX + (((this.flags & 0x8) != 0x0) ? (-step) : step), tileY)) {
                                this.attributes[4] = 1;
                                Scene.hudPoints[0] = wallX;
                                Scene.hudPoints[1] = tileY;
                                ++Scene.hudRectCount;
                                if (Scene.isSolidHigh(wallX, tileY - 1)) {
                                    Scene.hudPoints[2] = wallX;
                                    Scene.hudPoints[3] = tileY - 1;
                                    ++Scene.hudRectCount;
                                }
                            }
                        }
                    } else if (Scene.isSolidHigh(tileX, tileY + 1)) {
                        if (Scene.isSolidHigh(tileX - 1, tileY + 1) && Scene.isSolidHigh(tileX + 1, tileY + 1)) {
                            Scene.hudPoints[0] = tileX;
                            Scene.hudPoints[1] = tileY + 1;
                            Scene.hudPoints[2] = tileX - 1;
                            Scene.hudPoints[3] = tileY + 1;
                            Scene.hudPoints[4] = tileX + 1;
                            Scene.hudPoints[5] = tileY + 1;
                            Scene.hudRectCount += 3;
                            this.attributes[4] = 2;
                        }
                    }
                }
                // Scene.resetHudRect runs only when the count goes from zero to nonzero.
                if (Scene.hudRectCount > 0 && oldRectCount == 0) {
                    Scene.resetHudRect();
                }
            }
            super.update();
        } catch (Exception ex) {}
    }

    /**
     * Paints the actor at screenX and screenY according to its kind, decrementing Scene.spawnCount
     * once per call. Without a sprite, it fills a 9 by 9 square in RGB 0xFFFF00 centred on the
     * screen point. Kinds 0, 8 and 9 draw nothing of their animation when the sprite has no
     * frameData.
     */
    public final void draw(final Graphics graphics) {
        --Scene.spawnCount;
        if (this.sprite != null) {
            switch (this.attributes[0]) {
                case 0: {
                    if (this.sprite.frameData != null) {
                        // Kind 0 draws three layers: the body from animIndex, an arm layer from
                        // animIndex + 1, and the weapon frame from row 26 indexed by the selected
                        // weapon stateVars[3]. The 0x1000000 shot mark is cleared here after
                        // moving screenX one pixel away from the facing side, so the arm and
                        // weapon layers shift for that one draw.
                        final boolean flipped = (this.flags & 0x8) != 0x0;
                        this.sprite.paint(graphics, this.screenX, this.screenY, this.sprite.frameData[this.animIndex][this.animFrame], flipped);
                        if ((this.flags & 0x1000000) != 0x0) {
                            this.flags &= 0xFEFFFFFF;
                            this.screenX += (flipped ? 1 : -1);
                        }
                        this.sprite.paint(graphics, this.screenX, this.screenY, this.sprite.frameData[this.animIndex + 1][this.animFrame], flipped);
                        int weaponX = 0;
                        short weaponY = 0;
                        final short[][] subFrames;
                        if ((subFrames = this.sprite.getSubFrames(this.sprite.frameData[this.animIndex + 1][this.animFrame])) != null) {
                            // The weapon is placed at the arm layer's first sub-frame point, with
                            // x negated unless flipped; without sub-frames it sits at the arm
                            // origin.
                            if (!flipped) {
                                weaponX = -subFrames[0][0];
                                weaponY = subFrames[0][1];
                            } else {
                                weaponX = subFrames[0][0];
                                weaponY = subFrames[0][1];
                            }
                        }
                        this.sprite.paint(graphics, this.screenX + weaponX, this.screenY + weaponY, this.sprite.frameData[26][this.stateVars[3]], flipped);
                        return;
                    }
                    break;
                }
                case 2: {
                    // Frame 1 is the base. With attributes[11] nonzero, frame 3 shows only while
                    // bit 0x4 of frameCount is set, four frames on and four off. With
                    // attributes[11] zero, frame 2 is always shown.
                    this.sprite.paint(graphics, this.screenX, this.screenY, 1, false);
                    if (this.attributes[11] != 0) {
                        if ((GameScreen.frameCount & 0x4) != 0x0) {
                            this.sprite.paint(graphics, this.screenX, this.screenY, 3, false);
                            return;
                        }
                        break;
                    }
                    this.sprite.paint(graphics, this.screenX, this.screenY, 2, false);
                    return;
                }
                case 3: {
                    final short[] frame = this.sprite.getFrame(1);
                    final byte frameNum = (this.sprite.frameData != null) ? this.sprite.frameData[this.animIndex][this.animFrame] : (byte) 1;
                    // Clips to frame 1's rectangle, placed from the right edge of the sprite size,
                    // then paints the current frame moved up and left by stateVars[2] pixels, so
                    // part of it leaves the clip. The clip is then reset to the scene view.
                    graphics.setClip(this.screenX + (this.sprite.size[2] - (frame[0] + frame[2])), this.screenY, this.sprite.getFrameWidth(1), this.sprite.getFrameHeight(1));
                    this.sprite.paint(graphics, this.screenX - this.stateVars[2], this.screenY - this.stateVars[2], frameNum, false);
                    graphics.setClip(Scene.viewX, Scene.viewY, Scene.viewW, Scene.viewH);
                    return;
                }
                case 7: {
                    // The base frame is drawn at a height fixed by stateVars[2], the posY from
                    // reset, converted to pixels by >> 4 and reduced by originY and Scene.tileY.
                    // The body uses frame 1 in action 256 and frame 2 otherwise, and the animation
                    // is drawn on top.
                    this.sprite.paint(graphics, this.screenX, (this.stateVars[2] >> 4) - this.originY - Scene.tileY, this.sprite.frameData[0][0], false);
                    if ((this.flags & 0x100) != 0x0) {
                        this.sprite.paint(graphics, this.screenX, this.screenY, this.sprite.frameData[1][0], false);
                    } else {
                        this.sprite.paint(graphics, this.screenX, this.screenY, this.sprite.frameData[2][0], false);
                    }
                    if (this.sprite.frameData != null) {
                        this.sprite.paint(graphics, this.screenX, this.screenY, this.sprite.frameData[this.animIndex][this.animFrame], false);
                        return;
                    }
                    break;
                }
                case 8: {
                    this.sprite.paint(graphics, this.screenX, this.screenY, 1, false);
                    if (this.sprite.frameData != null) {
                        this.sprite.paint(graphics, this.screenX, this.screenY, this.sprite.frameData[this.animIndex][this.animFrame], false);
                        return;
                    }
                    break;
                }
                case 9: {
                    if (this.sprite.frameData != null) {
                        // The 32 by 3 bar is given health * 256 / FULL_HEALTH of the kind, so 16
                        // of 32 health gives 128. It sits at screenX plus boxX in pixels. The
                        // sprite is lowered by the one-pixel bob in stateVars[1].
                        if (this.attributes[18] > 0) {
                            KeypadText.fillSplitBar(graphics, this.screenX + (this.boxX >> 4), this.screenY, 32, 3, (this.attributes[18] << 8) / FULL_HEALTH[this.attributes[0]], 15539742, 6622477,
                                    1574149, true);
                        }
                        this.sprite.paint(graphics, this.screenX, this.screenY + this.stateVars[1], this.sprite.frameData[this.animIndex][this.animFrame], false);
                        return;
                    }
                    break;
                }
                case 11: {
                    if (this.attributes[18] > 0) {
                        KeypadText.fillSplitBar(graphics, this.screenX + (this.boxX >> 4), this.screenY, 32, 3, (this.attributes[18] << 8) / FULL_HEALTH[this.attributes[0]], 15539742, 6622477,
                                1574149, true);
                    }
                    // Draws the base frame [0][0], then the arm frame [0][1] shifted one pixel by
                    // the shot mark (cleared here), then the current animation on top.
                    final boolean flipped = (this.flags & 0x8) != 0x0;
                    int armX = this.screenX;
                    this.sprite.paint(graphics, this.screenX, this.screenY, this.sprite.frameData[0][0], flipped);
                    if ((this.flags & 0x1000000) != 0x0) {
                        this.flags &= 0xFEFFFFFF;
                        armX += (flipped ? 1 : -1);
                    }
                    this.sprite.paint(graphics, armX, this.screenY, this.sprite.frameData[0][1], flipped);
                    this.sprite.paint(graphics, this.screenX, this.screenY, this.sprite.frameData[this.animIndex][this.animFrame], flipped);
                    return;
                }
                case 12:
                case 13: {
                    final boolean flipped = (this.flags & 0x8) != 0x0;
                    if (this.attributes[18] > 0) {
                        KeypadText.fillSplitBar(graphics, this.screenX + (this.boxX >> 4), this.screenY, 32, 3, (this.attributes[18] << 8) / FULL_HEALTH[this.attributes[0]], 15539742, 6622477,
                                1574149, true);
                    }
                    // blink while dying
                    if ((this.flags & 0x10002) == 0x10002 && (GameScreen.frameCount & 0x1) != 0x0) {
                        break;
                    }
                    if (this.sprite.frameData != null) {
                        this.sprite.paint(graphics, this.screenX, this.screenY, this.sprite.frameData[this.animIndex][this.animFrame], flipped);
                        return;
                    }
                    // Without frameData, frame 1 is drawn unflipped.
                    this.sprite.paint(graphics, this.screenX, this.screenY, 1, false);
                    return;
                }
                case 17: {
                    final short[] frame = this.sprite.getFrame(1);
                    // Uses frame 1 while stateVars[2] is 0 and frame 2 otherwise, clipped like
                    // kind 3 and slid by stateVars[4].
                    final int frameNum = (this.stateVars[2] == 0) ? 1 : 2;
                    graphics.setClip(this.screenX + (this.sprite.size[2] - (frame[0] + frame[2])), this.screenY, this.sprite.getFrameWidth(1), this.sprite.getFrameHeight(1));
                    this.sprite.paint(graphics, this.screenX - this.stateVars[4], this.screenY - this.stateVars[4], frameNum, false);
                    graphics.setClip(Scene.viewX, Scene.viewY, Scene.viewW, Scene.viewH);
                    return;
                }
                default: {
                    final boolean flipped = (this.flags & 0x8) != 0x0;
                    if (this.sprite.frameData != null) {
                        this.sprite.paint(graphics, this.screenX, this.screenY, this.sprite.frameData[this.animIndex][this.animFrame], flipped);
                        return;
                    }
                    this.sprite.paint(graphics, this.screenX, this.screenY, 1, false);
                    return;
                }
            }
        } else {
            graphics.setColor(16776960);
            graphics.fillRect(this.screenX - 4, this.screenY - 4, 9, 9);
        }
    }

    /**
     * Looks up the entry in stateTable. When the value is 0 or more, it plays sequence value &
     * 0x7F with bit 0x80 as the boolean and returns true: 129 plays sequence 1 with true, and 2
     * plays sequence 2 with false. A null table or a -1 entry returns false and leaves the
     * animation alone. An entry past the table's end throws.
     */
    public final boolean applyTableEntry(final int entry) {
        if (this.stateTable != null) {
            final int i = this.stateTable[entry];
            if (i >= 0) {
                this.playSequence(i & 0x7F, (i & 0x80) != 0x0);
                return true;
            }
        }
        return false;
    }

    /**
     * Only a particle layer whose attribute 0 is 2 hits actors. The record at offset gives the
     * push at +4 and +5, and the damage from Scene.shotDamage indexed by the low 16 bits of +1
     * shifted right by 2. The source entity slot is the high 16 bits of +1, where a negative value
     * means no source. Returns applyHit's result; any other layer returns false.
     */
    public final boolean onParticleEvent(final ParticleLayer particleLayer, final int offset) {
        switch (particleLayer.getAttribute(0)) {
            case 2: {
                final int pushX = particleLayer.particleData[offset + 4];
                final int pushY = particleLayer.particleData[offset + 5];
                final int damage = Scene.shotDamage[(particleLayer.particleData[offset + 1] & 0xFFFF) >> 2];
                final int source;
                if ((source = (particleLayer.particleData[offset + 1] >> 16)) >= 0) {
                    return this.applyHit(pushX, pushY, damage, Scene.entities[source]);
                }
                return this.applyHit(pushX, pushY, damage, null);
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Ignored unless attributes[1] has bit 0x20. Returns true when the hit removed the actor
     * through Scene.onActorHit or was blocked, and false when it only pushed or damaged. The push
     * is scaled per kind: by 32/256 for kind 0, 176/256 for kind 9, and 16/256 for kinds 11 to 13.
     * Kinds 6, 7, 8 and 10 reach the shared removal with the full push.
     */
    public final boolean applyHit(final int pushX, final int pushY, final int damage, final SceneNode source) {
        if ((this.attributes[1] & 0x20) != 0x0) {
            switch (this.attributes[0]) {
                case 0: {
                    this.velX += pushX * 32 >> 8;
                    this.velY += pushY * 32 >> 8;
                    // In actions 0x40000 and 0x80000, kind 0 only takes the push. In action 2048,
                    // a push of 0 or less with the flip bit clear, or 0 or more with it set, plays
                    // sequence 24 and is blocked.
                    if ((this.flags & 0xC0000) == 0x0) {
                        if ((this.flags & 0x800) != 0x0 && ((this.flags & 0x8) != 0x0 || pushX <= 0) && ((this.flags & 0x8) == 0x0 || pushX >= 0)) {
                            this.playSequence(24, false);
                            return true;
                        }
                        // Damage applies only while Scene.started is false. With Scene.dragState
                        // above 0, the actor loses half the damage plus one and dragState absorbs
                        // the full damage: damage 10 with dragState 30 costs 6 health and leaves
                        // dragState at 20. At zero health it calls GameFlow.setState(2).
                        if (damage > 0 && !Scene.started) {
                            if (Scene.dragState > 0) {
                                this.attributes[18] -= ((damage >> 1) + 1);
                                Scene.dragState -= damage;
                                if (Scene.dragState < 0) {
                                    Scene.dragState = 0;
                                }
                            } else {
                                this.attributes[18] -= damage;
                            }
                            if (this.attributes[18] <= 0) {
                                this.attributes[18] = 0;
                                GameFlow.setState(2);
                            }
                        }
                        // Outside action 2048, the hurt entry 8 and action 16384 follow.
                        if ((this.flags & 0x800) == 0x0) {
                            this.applyTableEntry(8);
                            this.setMidFlags(16384);
                        }
                    }
                    return false;
                }
                case 1:
                case 4: {
                    // Kinds 1 and 4 drop their item and are removed with a quarter of the push.
                    Scene.dropItem(this);
                    Scene.onActorHit(this, pushX >> 2, pushY >> 2);
                    return true;
                }
                case 6:
                case 7:
                case 8: {
                    break;
                }
                case 9: {
                    // A kind-9 actor already in 0x400 is removed. Otherwise, zero health switches
                    // it to action 1024, turns on motion bit 0x2 and raises its damping to 248;
                    // onLanded then removes it when it lands.
                    if ((this.flags & 0x400) != 0x0) {
                        Scene.onActorHit(this, pushX, pushY);
                        return true;
                    }
                    this.velX += pushX * 176 >> 8;
                    this.velY += pushY * 176 >> 8;
                    if (damage > 0) {
                        this.attributes[18] -= damage;
                        if (this.attributes[18] <= 0) {
                            this.attributes[18] = 0;
                            this.setMidFlags(1024);
                            this.attributes[1] |= 0x2;
                            this.attributes[13] = 248;
                        }
                    }
                    return false;
                }
                case 10: {
                    // Kind 10 loses all health and shares the removal below.
                    this.attributes[18] = 0;
                    break;
                }
                case 11: {
                    this.velX += pushX * 16 >> 8;
                    this.velY += pushY * 16 >> 8;
                    if (damage > 0) {
                        this.attributes[18] -= damage;
                        if (this.attributes[18] <= 0) {
                            this.attributes[18] = 0;
                            Scene.onActorHit(this, pushX, pushY);
                            return true;
                        }
                    }
                    // A hit from Scene.player outside actions 512 and 1024 makes kind 11 face the
                    // player and charge for 125 updates, the same start as its idle logic.
                    if (source == Scene.player && (this.flags & 0x600) == 0x0) {
                        if (Scene.player.posX < this.posX) {
                            this.flags |= 8;
                        } else {
                            this.flags &= 0xFFFFFFF7;
                        }
                        this.stateVars[0] = 125;
                        this.setMidFlags(1024);
                        this.playSequence(2, true);
                    }
                    return false;
                }
                case 12: {
                    // Kind 12 goes to mode 1 and faces the source when there is one. If idle, it
                    // walks with the timer set to 50. It then falls through into the kind-13
                    // handling, whose result it returns.
                    this.stateVars[1] = 1;
                    if (source != null) {
                        if (source.posX < this.posX) {
                            this.flags |= 8;
                        } else {
                            this.flags &= 0xFFFFFFF7;
                        }
                    }
                    if ((this.flags & 0x100) != 0x0) {
                        this.stateVars[0] = 50;
                        this.applyTableEntry(2);
                        this.setMidFlags(512);
                    }
                }
                case 13: {
                    // Until flag 0x10000 is set, the actor takes a sixteenth of the push. Zero
                    // health enters 65536, drops the item, plays death entry 1, arms the 40-update
                    // timer and sets flag 0x10. Both branches return false.
                    if ((this.flags & 0x10000) == 0x0) {
                        this.velX += pushX * 16 >> 8;
                        this.velY += pushY * 16 >> 8;
                        if (damage > 0) {
                            this.attributes[18] -= damage;
                            if (this.attributes[18] <= 0) {
                                this.attributes[18] = 0;
                                this.setMidFlags(65536);
                                Scene.dropItem(this);
                                this.applyTableEntry(1);
                                this.stateVars[0] = 40;
                                this.flags |= 16;
                            }
                        }
                        return false;
                    }
                    return false;
                }
                case 16: {
                    // Kind 16 is removed on any hit unless flag 0x10 or 0x10000 is set.
                    if ((this.flags & 0x10010) == 0x0) {
                        Scene.onActorHit(this, 0, 0);
                    }
                    return false;
                }
                default: {
                    return false;
                }
            }
            // Reached by kinds 6, 7, 8 and 10: removal with the full push.
            Scene.onActorHit(this, pushX, pushY);
            return true;
        }
        return false;
    }

    /**
     * Per-kind reaction to a blocked move: kinds 1 and 4 are removed when the magnitude of velY
     * exceeds 30, kind 5 clears flag 0x10, and kind 9 emits one particle shaped like its falling
     * trail.
     */
    public final void onBlocked() {
        switch (this.attributes[0]) {
            case 1:
            case 4: {
                if (Math.abs(this.velY) > 30) {
                    Scene.onActorHit(this, 0, 0);
                    return;
                }
                break;
            }
            case 5: {
                this.flags &= 0xFFFFFFEF;
                return;
            }
            case 9: {
                final ParticleLayer particleLayer = (ParticleLayer) Scene.entities[Scene.hitEffectSlot];
                int nextInt = Main.random.nextInt();
                for (int count = 0; count < 1; ++count) {
                    particleLayer.emit(this.posX, this.posY, ((nextInt & 0xFF) - 128) * 64 >> 7, -70 + (nextInt & 0x7), 20, 0, 0, -1);
                    nextInt >>= 8;
                }
                break;
            }
        }
    }

    /**
     * Kinds 0 and 11 call GameScreen.vibrate(250) on a landing with velY above 100 and 20
     * respectively, and kind 11 is also removed. Kind 5 clears flag 0x10. Kind 9 in action 1024
     * and kind 16 with flag 0x10000 are removed.
     */
    public final void onLanded() {
        switch (this.attributes[0]) {
            case 0: {
                if (this.velY > 100) {
                    GameScreen.vibrate(250);
                    return;
                }
                break;
            }
            case 5: {
                this.flags &= 0xFFFFFFEF;
                break;
            }
            case 9: {
                if (this.getActionBits() == 1024) {
                    Scene.onActorHit(this, 0, 0);
                    return;
                }
                break;
            }
            case 11: {
                if (this.velY > 20) {
                    GameScreen.vibrate(250);
                    Scene.onActorHit(this, 0, 0);
                    return;
                }
                break;
            }
            case 12: {
                return;
            }
            case 16: {
                if ((this.flags & 0x10000) != 0x0) {
                    Scene.onActorHit(this, 0, 0);
                    return;
                }
                break;
            }
        }
    }

    /**
     * Touching Scene.player first calls Scene.unlockFlag with 0x1000000 and attributes[10],
     * whatever the kind; the kind then decides the rest.
     */
    public final void onCollide(final SceneNode sceneNode) {
        if (sceneNode == Scene.player) {
            Scene.unlockFlag(16777216, this.attributes[10]);
        }
        switch (this.attributes[0]) {
            case 0: {
                // Touching an actor with bit 0x40000 while in 1024 or 8192 lands through entry 5.
                // Touching one with bit 0x400000 on the side the flip bit points to, when not
                // already in 1048576, starts the push action with entry 7.
                if (sceneNode.objectClass == 1) {
                    final int otherFlags;
                    if (((otherFlags = sceneNode.attributes[1]) & 0x40000) != 0x0 && (this.getActionBits() & 0x2400) != 0x0 && this.applyTableEntry(5)) {
                        this.setMidFlags(4096);
                    }
                    if ((otherFlags & 0x400000) != 0x0 && (this.flags & 0x100000) == 0x0) {
                        if (this.posX < sceneNode.posX && (this.flags & 0x8) == 0x0) {
                            this.setMidFlags(1048576);
                            this.applyTableEntry(7);
                        }
                        if (this.posX > sceneNode.posX && (this.flags & 0x8) != 0x0) {
                            this.setMidFlags(1048576);
                            this.applyTableEntry(7);
                            return;
                        }
                    }
                }
                break;
            }
            case 3: {
                // Flag 0x20 is set when the position is already nonzero or attributes[4] allows
                // the toucher's side: 0 allows any side, 1 a toucher with smaller posX, 2 one with
                // larger posX. Scene.checkPair then handles the pair.
                if (this.stateVars[1] != 0 || this.attributes[4] == 0 || (this.attributes[4] == 1 && sceneNode.posX < this.posX) || (this.attributes[4] == 2 && sceneNode.posX > this.posX)) {
                    this.flags |= 32;
                }
                Scene.checkPair(this, sceneNode);
                return;
            }
            case 5: {
                if (sceneNode == Scene.player) {
                    // Only Scene.player collects. Branches that return leave the item in place.
                    // Those that break reach the shared end, which shows HUD event 4 + kind for
                    // 40, deactivates the item permanently and schedules track 5.
                    switch (this.attributes[4]) {
                        case 0: {
                            // Heals by half of FULL_HEALTH[0] (256), capped at 512.
                            Scene.player.attributes[18] += SceneActor.FULL_HEALTH[0] >> 1;
                            if (Scene.player.attributes[18] > SceneActor.FULL_HEALTH[0]) {
                                Scene.player.attributes[18] = SceneActor.FULL_HEALTH[0];
                            }
                            break;
                        }
                        case 1: {
                            // For a playerState above 0 other than 3 and 4, adds statMax to that
                            // stat up to maxStats. A full stat shows event 19 and the item stays;
                            // state 3 shows event 20, and states of 0 or less and 4 show event 18.
                            if (Scene.playerState > 0 && Scene.playerState != 4) {
                                if (Scene.playerState != 3) {
                                    if (Scene.stats[Scene.playerState] < Scene.maxStats[Scene.playerState]) {
                                        Scene.stats[Scene.playerState] += Scene.statMax[Scene.playerState];
                                        if (Scene.stats[Scene.playerState] > Scene.maxStats[Scene.playerState]) {
                                            Scene.stats[Scene.playerState] = Scene.maxStats[Scene.playerState];
                                        }
                                        Scene.startHudEvent(5, 20);
                                        break;
                                    }
                                    Scene.startHudEvent(19, 20);
                                    return;
                                }
                                Scene.startHudEvent(20, 20);
                                return;
                            }
                            Scene.startHudEvent(18, 20);
                            return;
                        }
                        case 2: {
                            // Kinds 2, 4, 5 and 6 set a high bit on the toucher's flags, and the
                            // last three also set bits 4, 2 and 1 of Scene.flags. Kind 3 sets
                            // Scene.dragState to 256, which applyHit spends against damage.
                            sceneNode.flags |= 0x8000000;
                            break;
                        }
                        case 3: {
                            Scene.dragState = 256;
                            break;
                        }
                        case 4: {
                            sceneNode.flags |= 0x4000000;
                            Scene.flags |= 4;
                            break;
                        }
                        case 5: {
                            sceneNode.flags |= 0x20000000;
                            Scene.flags |= 2;
                            break;
                        }
                        case 6: {
                            sceneNode.flags |= 0x40000000;
                            Scene.flags |= 1;
                            break;
                        }
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 11: {
                            // Runs only with flag 0x10 clear and only if Scene.tryStartAttack
                            // refuses. When playerState equals kind - 6 it tries a refill, showing
                            // event 5 or 19. Otherwise it shows event 21 and offers this item's
                            // attributes[7] slot through the player's stateVars[5] for key 11. No
                            // branch here consumes the item.
                            if ((this.flags & 0x10) == 0x0 && !Scene.tryStartAttack(this, false)) {
                                if (Scene.playerState == this.attributes[4] - 7 + 1) {
                                    if (Scene.tryRefill(this)) {
                                        Scene.startHudEvent(5, 20);
                                        return;
                                    }
                                    Scene.startHudEvent(19, 20);
                                    return;
                                }
                                Scene.startHudEvent(21, 20);
                                Scene.player.stateVars[5] = this.attributes[7];
                            }
                            return;
                        }
                        case 12: {
                            // Adds 1 bomb when attributes[5] is 0, and ((attributes[5] - 1) & 3) +
                            // 1 bombs otherwise, which is 1 to 4: attributes[5] = 6 gives 2. The
                            // total is capped at 4, and at 4 or more the item is left untouched.
                            if (Scene.bombCount < 4) {
                                Scene.bombCount += ((this.attributes[5] == 0) ? 1 : ((this.attributes[5] - 1 & 0x3) + 1));
                                if (Scene.bombCount > 4) {
                                    Scene.bombCount = 4;
                                }
                                Scene.startHudEvent(16, 20);
                                break;
                            }
                            return;
                        }
                    }
                    Scene.startHudEvent(4 + this.attributes[4], 40);
                    this.deactivate(true);
                    GameScreen.scheduleTrack(5, false, true);
                    return;
                }
                break;
            }
            case 10: {
                // A kind-10 actor touching a kind-0 actor is removed. Touching an enabled kind-3
                // actor, or any other kind, it walks away when the other lies on the side its flip
                // bit points to.
                if (sceneNode.objectClass == 1) {
                    switch (sceneNode.attributes[0]) {
                        case 0: {
                            Scene.onActorHit(this, 0, 0);
                            return;
                        }
                        case 3: {
                            if (sceneNode.attributes[0] == 3 && sceneNode.attributes[11] != 0) {
                                if ((this.flags & 0x8) != 0x0) {
                                    if (this.posX > sceneNode.posX) {
                                        this.setMidFlags(1024);
                                        this.playSequence(1, true);
                                        return;
                                    }
                                    break;
                                }
                                if (this.posX < sceneNode.posX) {
                                    this.setMidFlags(512);
                                    this.playSequence(1, true);
                                    return;
                                }
                            }
                            break;
                        }
                        default: {
                            if ((this.flags & 0x8) != 0x0) {
                                if (this.posX > sceneNode.posX) {
                                    this.setMidFlags(1024);
                                    this.playSequence(1, true);
                                    return;
                                }
                                break;
                            }
                            if (this.posX < sceneNode.posX) {
                                this.setMidFlags(512);
                                this.playSequence(1, true);
                                return;
                            }
                            break;
                        }
                    }
                }
                break;
            }
            case 11: {
                // Always sets flag 0x20. Then, against an actor with bit 0x200000, or a kind-3
                // actor whose attributes[11] is 0 while this actor's flag 0x10 is clear, it flips
                // to face away when the other lies on its facing side.
                this.flags |= 32;
                if (sceneNode.objectClass == 1 && ((sceneNode.attributes[1] & 0x200000) != 0x0 || (sceneNode.attributes[0] == 3 && sceneNode.attributes[11] == 0 && (this.flags & 0x10) == 0x0))) {
                    if ((this.flags & 0x8) != 0x0) {
                        if (sceneNode.posX < this.posX) {
                            this.flags &= 0xFFFFFFF7;
                            return;
                        }
                        break;
                    }
                    if (sceneNode.posX > this.posX) {
                        this.flags |= 8;
                        return;
                    }
                }
                break;
            }
            case 12: {
                // Unless dying, touching Scene.player switches to mode 1, zeroes the timer and
                // faces the player; other obstacles turn it as for kind 11.
                if ((this.flags & 0x10000) == 0x0) {
                    if (sceneNode == Scene.player) {
                        this.stateVars[1] = 1;
                        this.stateVars[0] = 0;
                        if (sceneNode.posX < this.posX) {
                            this.flags |= 8;
                            return;
                        }
                        this.flags &= 0xFFFFFFF7;
                        return;
                    }
                    if (sceneNode.objectClass == 1 && ((sceneNode.attributes[1] & 0x200000) != 0x0 || (sceneNode.attributes[0] == 3 && sceneNode.attributes[11] == 0 && (this.flags & 0x10) == 0x0))) {
                        if ((this.flags & 0x8) != 0x0) {
                            if (sceneNode.posX < this.posX) {
                                this.flags &= 0xFFFFFFF7;
                                return;
                            }
                            break;
                        }
                        if (sceneNode.posX > this.posX) {
                            this.flags |= 8;
                            return;
                        }
                    }
                }
                break;
            }
            case 13: {
                // Kind 13 treats Scene.player as one more obstacle to turn away from.
                if ((this.flags & 0x10000) == 0x0 && sceneNode.objectClass == 1
                        && (sceneNode == Scene.player || (sceneNode.attributes[1] & 0x200000) != 0x0 || (sceneNode.attributes[0] == 3 && sceneNode.attributes[11] == 0 && (this.flags & 0x10) == 0x0))) {
                    if ((this.flags & 0x8) != 0x0) {
                        if (sceneNode.posX < this.posX) {
                            this.flags &= 0xFFFFFFF7;
                            return;
                        }
                        break;
                    }
                    if (sceneNode.posX > this.posX) {
                        this.flags |= 8;
                        return;
                    }
                }
                break;
            }
            default: {
                // Other kinds only set flag 0x20.
                this.flags |= 32;
                break;
            }
        }
    }

    /**
     * Proximity reactions of kinds 6 to 9, only to nodes with objectClass 1. Kinds 6 and 7 count
     * each contact in stateVars[1], which their next update reads and clears.
     */
    public final void onContact(final SceneNode sceneNode) {
        if (sceneNode.objectClass == 1) {
            switch (this.attributes[0]) {
                case 6: {
                    if (this.attributes[11] != 0) {
                        switch (sceneNode.attributes[0]) {
                            case 0: {
                                // Within the 700 by 256 box of a kind-0 actor, each change waits
                                // for flag 0x2. When this actor has the larger posX, it goes from
                                // 256 to 512 with sequence 4, or from 1024 back to 256 with the
                                // return sequence. The mirrored case uses sequence 3 and action
                                // 1024, and also zeroes the shot timer.
                                if (KeypadText.isWithinBox(sceneNode.posX, sceneNode.posY, this.posX, this.posY, 700, 256)) {
                                    ++this.stateVars[1];
                                    final int actionBits = this.getActionBits();
                                    if (this.posX > sceneNode.posX) {
                                        if (actionBits == 256) {
                                            if ((this.flags & 0x2) != 0x0) {
                                                this.playSequence(4, false);
                                                this.setMidFlags(512);
                                            }
                                            break;
                                        }
                                        if (actionBits != 512 && (this.flags & 0x2) != 0x0) {
                                            if (this.getActionBits() == 1024) {
                                                this.playSequence(1, false);
                                            } else {
                                                this.playSequence(2, false);
                                            }
                                            this.setMidFlags(256);
                                        }
                                        break;
                                    }
                                    if (actionBits == 256) {
                                        if ((this.flags & 0x2) != 0x0) {
                                            this.playSequence(3, false);
                                            this.setMidFlags(1024);
                                            this.stateVars[0] = 0;
                                        }
                                        break;
                                    }
                                    if (actionBits != 1024 && (this.flags & 0x2) != 0x0) {
                                        if (this.getActionBits() == 1024) {
                                            this.playSequence(1, false);
                                        } else {
                                            this.playSequence(2, false);
                                        }
                                        this.setMidFlags(256);
                                        this.stateVars[0] = 0;
                                    }
                                }
                                break;
                            }
                        }
                        return;
                    }
                    break;
                }
                case 7: {
                    if (this.attributes[11] != 0) {
                        switch (sceneNode.attributes[0]) {
                            case 0: {
                                // The box is centred 128 units before the stored base rather than
                                // on posY. Once flag 0x2 is set, it plays 5 (or 6 when turning
                                // from 4) with the other actor on the smaller side, and 4 (or 7
                                // when turning from 5) with it on the larger side. When fully
                                // retracted it enters 2048, which sends update into its extend
                                // branch.
                                if (KeypadText.isWithinBox(sceneNode.posX, sceneNode.posY, this.posX, this.stateVars[2] - 128, 700, 256)) {
                                    ++this.stateVars[1];
                                    final int actionBits = this.getActionBits();
                                    if (this.posX > sceneNode.posX) {
                                        if (this.animIndex != 5 && (this.flags & 0x2) != 0x0) {
                                            if (this.animIndex != 4) {
                                                this.playSequence(5, false);
                                            } else {
                                                this.playSequence(6, false);
                                            }
                                        }
                                    } else if (this.animIndex != 4 && (this.flags & 0x2) != 0x0) {
                                        if (this.animIndex != 5) {
                                            this.playSequence(4, false);
                                        } else {
                                            this.playSequence(7, false);
                                        }
                                    }
                                    if (actionBits != 2048 && this.stateVars[3] == 0) {
                                        this.setMidFlags(2048);
                                    }
                                }
                                break;
                            }
                        }
                        return;
                    }
                    break;
                }
                case 8: {
                    // Only Scene.player inside the 700 by 256 box triggers firing, and only on the
                    // side the walk points to. 512 with the player on the smaller-posX side gives
                    // 2048, and 1024 with the player on the larger side gives 4096. Either one
                    // loads stateVars[1] = 4 and a timer of 8.
                    if (this.attributes[11] != 0 && sceneNode == Scene.player && KeypadText.isWithinBox(sceneNode.posX, sceneNode.posY, this.posX, this.posY, 700, 256)) {
                        switch (this.getActionBits()) {
                            case 512: {
                                if (sceneNode.posX < this.posX) {
                                    this.stateVars[1] = 4;
                                    this.stateVars[0] = 8;
                                    this.setMidFlags(2048);
                                }
                                break;
                            }
                            case 1024: {
                                if (sceneNode.posX > this.posX) {
                                    this.stateVars[1] = 4;
                                    this.stateVars[0] = 8;
                                    this.setMidFlags(4096);
                                }
                                break;
                            }
                        }
                        return;
                    }
                    break;
                }
                case 9: {
                    // Any kind-0 actor in contact alerts it for 270 updates.
                    switch (sceneNode.attributes[0]) {
                        case 0: {
                            this.stateVars[0] = 270;
                            this.stateVars[2] = 0;
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Returns true only when the key was consumed. attributes[16] gets the key first when that
     * entity has bit 0x800 in attributes[1], so a kind-2 actor linked there takes keys 0, 1, 4 and
     * 5 away from a kind-0 actor. Kind 0 itself always returns false.
     */
    public final boolean onKey(final int keyCode) {
        if (this.attributes[16] != -1 && (Scene.entities[this.attributes[16]].attributes[1] & 0x800) != 0x0 && Scene.entities[this.attributes[16]].onKey(keyCode)) {
            return true;
        }
        keyHandling:
        switch (this.attributes[0]) {
            case 0: {
                switch (keyCode) {
                    case 0: {
                        // Each movement key bumps stateVars[0] to tell update that input arrived.
                        // Key 0 jumps from the ground through entry 3: velY drops by 100, both
                        // links are cleared, a walk keeps a horizontal speed of 30, and action
                        // 1024 follows.
                        ++this.stateVars[0];
                        if (this.landed && this.applyTableEntry(3)) {
                            this.velY -= 100;
                            this.landed = false;
                            this.attributes[16] = -1;
                            this.attributes[17] = -1;
                            if (this.getActionBits() == 512) {
                                this.velX = (((this.flags & 0x8) != 0x0) ? -30 : 30);
                            }
                            this.setMidFlags(1024);
                        }
                        break keyHandling;
                    }
                    case 1: {
                        ++this.stateVars[0];
                        // On the ground, starts entry 11 and action 2048 unless the actor is in
                        // 0x1000, 0x40000, 0x80000 or already in 2048. In the air, once velY is
                        // above 0 and 0x80000 is not yet set, it starts entry 12 and action
                        // 524288.
                        if (this.landed) {
                            if ((this.flags & 0xC1000) == 0x0 && (this.flags & 0x800) == 0x0 && this.applyTableEntry(11)) {
                                this.setMidFlags(2048);
                            }
                            break keyHandling;
                        }
                        if (this.velY > 0 && (this.flags & 0x80000) == 0x0) {
                            this.setMidFlags(524288);
                            this.applyTableEntry(12);
                        }
                        break keyHandling;
                    }
                    case 2: {
                        ++this.stateVars[0];
                        // On the ground, from action 256 or with flag 0x2 set, and not in 512,
                        // 1024, 2048 or 1048576, it starts walk entry 2. While walking, velX is
                        // set to -24; in 2048 only the flip bit turns. In 1024 or 8192 it steers
                        // by 4 per key, down to -30, and faces that way.
                        if (this.landed) {
                            if ((this.flags & 0x100E00) == 0x0 && (this.flags & 0x102) != 0x0 && this.applyTableEntry(2)) {
                                this.setMidFlags(512);
                            }
                            if (this.getActionBits() == 512) {
                                this.velX = -24;
                                break keyHandling;
                            }
                            if ((this.flags & 0x800) != 0x0) {
                                this.flags |= 8;
                            }
                        }
                        if ((this.flags & 0x2400) != 0x0) {
                            if (this.velX > -30) {
                                this.velX -= 4;
                            }
                            this.flags |= 8;
                        }
                        break keyHandling;
                    }
                    case 3: {
                        // Mirror of key 2, with velX 24 and the flip bit cleared.
                        ++this.stateVars[0];
                        if (this.landed) {
                            if ((this.flags & 0x100E00) == 0x0 && (this.flags & 0x102) != 0x0 && this.applyTableEntry(2)) {
                                this.setMidFlags(512);
                            }
                            if (this.getActionBits() == 512) {
                                this.velX = 24;
                                break keyHandling;
                            }
                            if ((this.flags & 0x800) != 0x0) {
                                this.flags &= 0xFFFFFFF7;
                            }
                        }
                        if ((this.flags & 0x2400) != 0x0) {
                            if (this.velX < 30) {
                                this.velX += 4;
                            }
                            this.flags &= 0xFFFFFFF7;
                        }
                        break keyHandling;
                    }
                    case 4: {
                        ++this.stateVars[0];
                        // Keys 4 and 5 jump with a fixed velX of -30 or 30 and set the flip bit to
                        // match, whether or not the actor was walking.
                        if (this.landed && this.applyTableEntry(3)) {
                            this.velY -= 100;
                            this.velX = -30;
                            this.attributes[16] = -1;
                            this.attributes[17] = -1;
                            this.flags |= 8;
                            this.landed = false;
                            this.setMidFlags(1024);
                        }
                        break keyHandling;
                    }
                    case 5: {
                        ++this.stateVars[0];
                        if (this.landed && this.applyTableEntry(3)) {
                            this.velY -= 100;
                            this.velX = 30;
                            this.attributes[16] = -1;
                            this.attributes[17] = -1;
                            this.flags &= 0xFFFFFFF7;
                            this.landed = false;
                            this.setMidFlags(1024);
                        }
                        break keyHandling;
                    }
                    case 8: {
                        // Unless in 0x40000 or 0x80000: with attributes[4] at 1 from the
                        // isSolidHigh scan and not in 0x1000, it starts tile-break entry 6 and
                        // action 131072 instead of firing. An empty selected weapon goes on to the
                        // shared block, which then stops. A running cooldown returns. Otherwise
                        // bit 1 of the fire history is set and the shared block fires.
                        if ((this.flags & 0xC0000) == 0x0) {
                            if (this.attributes[4] == 1 && this.landed && (this.flags & 0x1000) == 0x0 && this.applyTableEntry(6)) {
                                this.setMidFlags(131072);
                                return false;
                            }
                            if (this.stateVars[3] != 0 && Scene.stats[this.stateVars[3]] == 0) {
                                break;
                            }
                            if (this.stateVars[1] >= 0) {
                                return false;
                            }
                            this.stateVars[2] |= 2;
                        }
                        break;
                    }
                    case 9: {
                        break;
                    }
                    case 10: {
                        ++this.stateVars[0];
                        // From action 256 or 512 with bombs left, it starts entry 9.
                        // setLowFlags(32768) keeps only the low byte, so it also drops the
                        // 0x1000000 shot mark.
                        if ((this.flags & 0x300) != 0x0 && Scene.bombCount > 0 && this.applyTableEntry(9)) {
                            this.setLowFlags(32768);
                        }
                        break keyHandling;
                    }
                    case 11: {
                        // With a swap offered in stateVars[5], it reads playerState and that stat
                        // before Scene.tryStartAttack runs. On success it deactivates the offered
                        // item and hands those values to Scene.spawnFollower. Without an offer it
                        // toggles the selected weapon between 0 and playerState, unless
                        // playerState is 0.
                        if (this.stateVars[5] != -1) {
                            final int weaponType = Scene.playerState;
                            final int ammo = Scene.stats[weaponType];
                            if (Scene.tryStartAttack((SceneActor) Scene.entities[this.stateVars[5]], true)) {
                                Scene.entities[this.stateVars[5]].deactivate(true);
                                Scene.spawnFollower(weaponType, ammo);
                                this.stateVars[5] = -1;
                            }
                            break keyHandling;
                        }
                        if (Scene.playerState != 0) {
                            this.stateVars[3] = ((this.stateVars[3] == 0) ? Scene.playerState : 0);
                        }
                        break keyHandling;
                    }
                    default: {
                        break keyHandling;
                    }
                }
                // fire the selected weapon
                if (this.stateVars[3] != 0 && Scene.stats[this.stateVars[3]] == 0 || (this.flags & 0xC0000) != 0x0 || this.stateVars[2] == 0) {
                    break;
                }
                this.stateVars[2] |= 2;
                if (this.stateVars[1] < 0) {
                    // The shot starts at the arm layer's first sub-frame y, converted to position
                    // units by << 4 and added to each weapon's launch height.
                    int armY = 0;
                    final short[][] subFrames;
                    if ((subFrames = this.sprite.getSubFrames(this.sprite.frameData[this.animIndex + 1][this.animFrame])) != null) {
                        armY = subFrames[0][1] << 4;
                    }
                    int cooldown = 5;
                    // Each weapon picks its effect and cooldown: weapon 0 uses effect 8 with 14,
                    // weapon 1 effect 6 with 2, weapon 2 effect 7 with the default 5, weapon 3
                    // effect 4 with 3, and weapon 5 effect 9 with 12. The direction flag is true
                    // while the flip bit is clear.
                    switch (this.stateVars[3]) {
                        case 0: {
                            Scene.spawnEffect(8, this.posX, this.posY, 90, 0, 168, -242 + armY, (this.flags & 0x8) == 0x0, this.attributes[7]);
                            cooldown = 14;
                            break;
                        }
                        case 1: {
                            Scene.spawnEffect(6, this.posX, this.posY, 90, 0, 176, -240 + armY, (this.flags & 0x8) == 0x0, this.attributes[7]);
                            cooldown = 2;
                            break;
                        }
                        case 2: {
                            Scene.spawnEffect(7, this.posX, this.posY, 90, 0, 184, -250 + armY, (this.flags & 0x8) == 0x0, this.attributes[7]);
                            break;
                        }
                        case 3: {
                            Scene.spawnEffect(4, this.posX, this.posY, 90, 0, 208, -248 + armY, (this.flags & 0x8) == 0x0, this.attributes[7]);
                            cooldown = 3;
                            break;
                        }
                        case 4: {
                            // Weapon 4 fires only while bit 0x800 of Scene.stats[4] is clear, and
                            // spends 32 from the playerState stat. An emptied stat is set to 2048,
                            // which has that bit set. While the bit is set, the method returns
                            // with no cooldown.
                            if ((Scene.stats[4] & 0x800) == 0x0) {
                                Scene.spawnEffect(1, this.posX, this.posY, 90, 0, 208, -234 + armY, (this.flags & 0x8) == 0x0, this.attributes[7]);
                                Scene.stats[Scene.playerState] -= 32;
                                if (Scene.stats[Scene.playerState] <= 0) {
                                    Scene.stats[Scene.playerState] = 2048;
                                }
                                break;
                            }
                            return false;
                        }
                        case 5: {
                            Scene.spawnEffect(9, this.posX, this.posY, 90, -40, 184, -234 + armY, (this.flags & 0x8) == 0x0, this.attributes[7]);
                            cooldown = 12;
                            break;
                        }
                    }
                    // Marks the shot for draw, starts the cooldown, and spends one unit of the
                    // playerState stat for weapons other than 0 and 4.
                    this.flags |= 0x1000000;
                    this.stateVars[1] = cooldown;
                    if (this.stateVars[3] != 0 && this.stateVars[3] != 4) {
                        --Scene.stats[Scene.playerState];
                    }
                }
                break;
            }
            case 2: {
                switch (keyCode) {
                    case 0: {
                        // Keys 0 and 1 start a kind-2 actor toward attributes[4] or attributes[5],
                        // with track 12, when it is enabled and at rest. Keys 0, 1, 4 and 5 are
                        // consumed whatever happens.
                        if (this.attributes[11] != 0 && this.stateVars[0] == 0) {
                            GameScreen.scheduleTrack(12, false, true);
                            this.stateVars[0] = -4;
                        }
                        return true;
                    }
                    case 1: {
                        if (this.attributes[11] != 0 && this.stateVars[0] == 0) {
                            GameScreen.scheduleTrack(12, false, true);
                            this.stateVars[0] = 4;
                        }
                        return true;
                    }
                    case 4:
                    case 5: {
                        return true;
                    }
                }
                break;
            }
        }
        return false;
    }

    /**
     * Keeps only the low byte of flags and ORs in n, so every action bit and high mark is dropped:
     * 0x01000302 with n 0x8000 becomes 0x8002.
     */
    public final void setLowFlags(final int n) {
        this.flags &= 255;
        this.flags |= n;
    }

    /**
     * Replaces the action field: the mask 0x7F0000FF keeps the low byte and bits 24 to 30 and
     * clears bits 8 to 23 and bit 31, then n is ORed in. For example, 0x01000302 with n 256
     * becomes 0x01000102.
     */
    public final void setMidFlags(final int n) {
        this.flags &= 2130706687;
        this.flags |= n;
    }

    /**
     * Keeps bits 0 to 23 and replaces the top byte with n: 0x00000302 with n 0x1000000 becomes
     * 0x01000302.
     */
    public final void setHighFlags(final int n) {
        this.flags &= 16777215;
        this.flags |= n;
    }

    /**
     * Returns bits 8 to 23 of flags (mask 0xFFFF00). Every flag-setter call in this class writes a
     * single bit there, so the switches in update match single values; a value with two action
     * bits set would match no case.
     */
    public final int getActionBits() {
        return this.flags & 16776960;
    }

    /**
     * Loads sprite "A" + n from the first store, then the second, and throws when neither has it.
     * Anchor 0 gives the origin and anchor 1 the box size; without anchors, the origin is 0,0 and
     * the size is the sprite size. Sizes and origins are scaled by 16 into position units, and
     * bounds[4] and [5] take half the size.
     */
    public final void setSprite(final int n, final GameStorage gameStorage, final GameStorage gameStorage2) {
        this.sprite = (SpriteSet) gameStorage.getEntry("A" + n);
        if (this.sprite == null) {
            this.sprite = (SpriteSet) gameStorage2.getEntry("A" + n);
        }
        if (this.sprite == null) {
            throw new RuntimeException("SceneActor::setSprite() - Sprite 'A+" + n + "' doesn't exit.");
        }
        if (this.sprite.anchors != null) {
            this.originX = this.sprite.anchors[0][0];
            this.originY = this.sprite.anchors[0][1];
            this.bounds[2] = this.sprite.anchors[1][0];
            this.bounds[3] = this.sprite.anchors[1][1];
        } else {
            this.originX = 0;
            this.originY = 0;
            this.bounds[2] = this.sprite.size[2];
            this.bounds[3] = this.sprite.size[3];
        }
        this.bounds[2] = this.bounds[2] << 4;
        this.bounds[3] = this.bounds[3] << 4;
        this.bounds[4] = this.bounds[2] >> 1;
        this.bounds[5] = this.bounds[3] >> 1;
        this.boxX = this.originX << 4;
        this.boxY = this.originY << 4;
        this.frameOffsets = this.sprite.defaultHitBox;
        if (this.frameOffsets != null) {
            // Java binds + before >> and << before |, so this is ((height-box value >> (8 +
            // Scene.tileCols)) << 2) | 3 for offsets 2 and 3, and the low two bits of each span
            // are set. Without a hit box, both spans are 3.
            this.cellSpanX = (this.frameOffsets[2] >> 8 + Scene.tileCols << 2 | 3);
            this.cellSpanY = (this.frameOffsets[3] >> 8 + Scene.tileCols << 2 | 3);
            return;
        }
        this.cellSpanY = this.cellSpanX = 3;
    }

    /**
     * Calls the base setType, allocates stateVars from STATE_VAR_COUNTS (a zero entry keeps the
     * old array), refills health from FULL_HEALTH, and picks the sequence table for kinds 0, 12
     * and 13. A type outside 0 to 18 throws.
     */
    public final void setType(final int type) {
        super.setType(type);
        this.blockedFrames = 0;
        if (SceneActor.STATE_VAR_COUNTS[type] != 0) {
            this.stateVars = new int[SceneActor.STATE_VAR_COUNTS[type]];
        }
        this.attributes[18] = SceneActor.FULL_HEALTH[type];
        switch (type) {
            case 0: {
                this.stateTable = SceneActor.STATE_TABLE_IDLE;
                return;
            }
            case 12: {
                this.stateTable = SceneActor.STATE_TABLE_WALK;
                return;
            }
            case 13: {
                this.stateTable = SceneActor.STATE_TABLE_JUMP;
                return;
            }
            default: {
                this.stateTable = null;
                return;
            }
        }
    }
}
