import javax.microedition.lcdui.Graphics;

/**
 * Game object placed in the scene.
 * <p>
 * Holds position, velocity, sprite animation and attribute data shared by
 * all scene objects, with type-dependent key handling and tile collision.
 * Nodes of object class 1 are SceneActor instances and forward their
 * callbacks to it.
 */
public class SceneNode
{
    // object state
    public int objectClass;
    public int flags;
    public boolean enabled;
    public boolean onScreen;
    public boolean landed;
    public int blockedFrames;
    /**
     * Indices used here: 0 type (-1 once destroyed), 1 behaviour bits, 2 rect id, 8 actor slot, 9
     * offscreen frame limit, 10 flag state, 11 enabled result.
     */
    public int[] attributes;

    // update
    public int posX;
    public int posY;
    public int velX;
    public int velY;
    public int targetY;
    public int prevX;
    public int prevY;
    public int screenX;
    public int screenY;

    // pre-rendering
    public SpriteSet sprite;
    public int boxX;
    public int boxY;
    public int originX;
    public int originY;
    /**
     * 0 and 1 are the top-left corner and 2 and 3 the size, all in position units of 1/16 pixel. 4
     * and 5 are the half size.
     */
    public int[] bounds = new int[6];

    public int[] frameOffsets = null;
    public int cellX;

    // collision
    public int cellY;
    public int cellSpanX;
    public int cellSpanY;

    // Animation
    public int animIndex;
    public int animFrame;
    public int animTimer;

    public SceneNode()
    {
        objectClass = 0;
        attributes = new int[12];
    }
    public void dispose()
    {
        sprite = null;
        attributes = null;
    }

    // create & setup
    public void reset()
    {
        // reset movement and animation state
        flags = 0;
        blockedFrames = 0;
        // With the previous position equal to the current one, the next moveWithCollision sees no
        // cell change.
        prevX = posX;
        prevY = targetY = posY;
        velY = velX = 0;
        animFrame = animTimer = animIndex = 0;

        // get the initial flags
        updateFlags(true);

        // initialize per type
        switch (attributes[0])
        {
            // Type 5 already chose its sequence in onStateChange, which updateFlags(true) called.
            case 5:
                return;

            case 8:
                playSequence(0, true);
                break;

            default:
                playSequence(0, false);
                break;
        }
    }
    public void deactivate(boolean permanent)
    {
        // disable the object
        enabled = onScreen = false;
        // An actor slot is only touched with behaviour bit 8. A temporary removal keeps bit 0 of
        // the slot, and a permanent one clears it.
        if (attributes[8] != -1 && (attributes[1] & 8) != 0)
        {
            if (permanent)
            {
                Scene.unlockFlag(33554432, attributes[10]);
                Scene.actors[attributes[8]] = 0;
            }
            else
                Scene.actors[attributes[8]] &= 1;
        }

        // decrement the amount of active triggers
        if (attributes[2] == Scene.activeRectId &&
            objectClass == 1 && (attributes[1] & 0x20) != 0)
            Scene.activeRectTriggers--;

        // destroy
        attributes[0] = -1;
    }
    public final int getLeft()
    {
        // Without a hit box this returns bounds[0], which update() only refreshes for class 0.
        return frameOffsets != null ? (posX - boxX + frameOffsets[0]) : bounds[0];
    }
    public final int getTop()
    {
        return frameOffsets != null ? (posY - boxY + frameOffsets[1]) : bounds[1];
    }
    public final boolean tryActivate()
    {
        // Returns true only when the flag could be unlocked. Activating a class 0 type 5 node also
        // plays track 0 once, cutting the current sound.
        if (Scene.unlockFlag(50331648, attributes[10]))
        {
            // play the activation sound
            if (objectClass == 0 && attributes[0] == 5)
                GameScreen.scheduleTrack(0, false, true);

            return true;
        }
        return false;
    }
    public final void updateFlags(boolean force)
    {
        // The three lock bits pick the rule. None set means enabled. 0x08000000 means enabled
        // while its flag check passes. 0x10000000 means enabled while it fails. Otherwise
        // attributes[11] is left as it was.
        int lockState = attributes[10], lockMask = 0x38000000;

        int oldFlags = attributes[11];

        // the lock bits decide whether the node is enabled
        {
            if ((lockState & lockMask) == 0)
                attributes[11] = 1;
            else
                if ((lockState & 0x08000000) != 0)
                    attributes[11] = Scene.checkFlagBits(134217728, lockState) ? 1 : 0;
                else if ((lockState & 0x10000000) != 0)
                    attributes[11] = Scene.checkFlagBits(268435456, lockState) ? 0 : 1;
        }

        // With force true, onStateChange always runs.
        if (oldFlags != attributes[10] || force)
            onStateChange(attributes[11] != 0);
    }
    public void onStateChange(boolean enabled)
    {
        // actor state change
        if (objectClass == 1)
            ((SceneActor)this).onStateChange(enabled);

        // common state change
        switch (attributes[0])
        {
            case 5:
                // Clearing ITEM_HIT lets the proximity sound in onKey play again.
                flags &= ~ITEM_HIT;

                // Sequence choice: 1 when the flag is set, 2 for bit 4, 0 for bits 1 or 2,
                // otherwise 0 when enabled and 3 when disabled.
                if (!Scene.hasFlag(attributes[10]))
                {
                    if ((attributes[10] & 4) != 0)
                    {
                        playSequence(2, true);
                    }
                    else if ((attributes[10] & 3) != 0)
                    {
                        playSequence(0, true);
                    }
                    else
                    {
                        playSequence(attributes[11] != 0 ? 0 : 3, true);
                    }
                }
                else
                {
                    playSequence(1, true);
                }
                break;
        }
    }
    public void update()
    {
        // pre-update
        if (objectClass == 0)
        {
            targetY = posY;
            advanceAnimation();
        }

        // calculate the cells occupied by this entity
        int centerX = posX >> 8, centerY = posY >> 8;

        cellX = centerX < 0 ? 0 :
            cellSpanX << (centerX >> Scene.tileCols);
        cellY = centerY < 0 ? 0 :
            cellSpanY << (centerY >> Scene.tileCols);

        // remember pos for next collision and reset
        prevX = posX;
        // moveWithCollision measures movement and cell changes from these values.
        prevY = posY;

        // calculate the bounding box if necessary
        if (objectClass == 0)
        {
            bounds[0] = posX - boxX;
            bounds[1] = posY - boxY;
        }

        // clear the collision flag
        flags &= ~0x20;
    }
    public void draw(Graphics g)
    {
        // Pairs with the increment in updateVisibility, which counts each visible node.
        Scene.spawnCount--;
        if (sprite != null)
        {
            // draw
            if (sprite.frameData != null)
                sprite.paint(g, screenX, screenY,
                    sprite.frameData[animIndex][animFrame], false);
            else
                sprite.paint(g, screenX, screenY, 1, false);
        }
        else
        {
            // draw a red placeholder square
            g.setColor(0xFF0000);
            // A 5×5 square centred on the screen position.
            g.fillRect(screenX - 2, screenY - 2, 5, 5);
        }
    }

    // camera
    public final boolean updateVisibility()
    {
        // check the bounds against the camera view
        if (Math.abs(bounds[0] + bounds[4] - Scene.cameraX) <= bounds[4] + Scene.viewOffsets[4] &&
            Math.abs(bounds[1] + bounds[5] - Scene.cameraY) <= bounds[5] + Scene.viewOffsets[5])
        {
            // hidden inside solid tiles?
            if ((attributes[1] & 0x1000) != 0 &&
                Scene.isSolid(posX >> 8, posY >> 8))
                onScreen = false;
            else
            {
                // Visible when the distance from the box centre to the camera is at most the half
                // size plus the view margin on both axes.
                onScreen = true;
                Scene.spawnCount++;
            }
        }
        else
        {
            // offscreen objects with the kill flag are removed after a while
            onScreen = false;
            if ((attributes[1] & 8) != 0)
            {
                if (!onScreen && Scene.activeRectId != attributes[2])
                {
                    // Counts offscreen frames only while the node's own rect is not active. The
                    // node is removed temporarily once the count exceeds attributes[9].
                    blockedFrames++;

                    // have reached the limit?
                    if (blockedFrames > attributes[9])
                        deactivate(false);
                }
                else
                    blockedFrames = 0;
            }
        }
        return onScreen;
    }
    /**
     * Position units are 1/16 pixel, so >> 4 gives pixels before the origin and scroll are
     * subtracted.
     */
    public final void updateScreenPos()
    {
        // update drawing position
        if (onScreen)
        {
            // calc final position
            screenX = (posX >> 0x04) - originX - Scene.tileX;
            screenY = (posY >> 0x04) - originY - Scene.tileY;
        }
    }

    /**
     * Looks in the scene pak first and falls back to the generic pak. Throws when neither has the
     * sprite.
     */
    public void setSprite(int spriteId, GameStorage scenePak, GameStorage genericPak)
    {
        // get the sprite from the scene pak, else from the generic pak
        sprite = (SpriteSet)scenePak.getEntry("N" + spriteId);
        if (sprite == null)
            sprite = (SpriteSet)genericPak.getEntry("N" + spriteId);

        if (sprite == null)
			throw new RuntimeException("SceneNode::setSprite() - Sprite 'N+" + spriteId + "' doesn't exit.");

        // use the origin if it exists
        if (sprite.anchors != null)
        {
            // Anchor 0 is the drawing origin and anchor 1 the box size. Without anchors the sprite
            // size is used with origin 0.
            originX = sprite.anchors[0][0];
            originY = sprite.anchors[0][1];

            bounds[2] = sprite.anchors[1][0];
            bounds[3] = sprite.anchors[1][1];
        }
        else
        {
            originX = originY = 0;
            bounds[2] = sprite.size[2];
            bounds[3] = sprite.size[3];
        }
        // Sizes are scaled by 16 into position units, like posX and posY.
        bounds[2] = bounds[2] << 0x04;
        bounds[3] = bounds[3] << 0x04;

        // half collision box for updating
        bounds[4] = bounds[2] >> 1;
        bounds[5] = bounds[3] >> 1;

        boxX = originX << 0x04;
        boxY = originY << 0x04;

        // calculate the cell size
        frameOffsets = sprite.defaultHitBox;
        if (frameOffsets != null)
        {
            // The low two bits are always set, so the smallest span is 3.
            cellSpanX = (((frameOffsets[2] >> (0x08 + Scene.tileCols)) << 2) | 3);
            cellSpanY = (((frameOffsets[3] >> (0x08 + Scene.tileCols)) << 2) | 3);
        }
        else
            cellSpanY = cellSpanX = 3;
    }
    public void setType(int type)
    {
        setAttribute(0, type);
    }
    /**
     * Only key code 8 is handled. Every other key returns false.
     */
    public boolean onKey(int keyCode)
    {
        if (objectClass == 1)
            return ((SceneActor)this).onKey(keyCode);

        // what type is this entity?
        switch (attributes[0])
        {
            case 5:
            {
                if (keyCode == 8)
                {
                    // An enabled type 5 node either starts the mini-game, while its flag is unset
                    // and bit 4 is set, or tries to activate.
                    if (Scene.checkFlagBits(134217728, attributes[10]))
                    {
                        // launch the mini-game
                        if ((attributes[10] & 4) != 0 && !Scene.hasFlag(attributes[10]))
                        {
                            GameFlow.sceneNode = this;
                            GameFlow.setState(1);
                            return true;
                        }

                        // try to be enabled
                        if (tryActivate())
                            return true;
                        break;
                    }

                    // not activated yet, see if it is close to the player
                    if ((flags & ITEM_HIT) == 0 && !Scene.hasFlag(attributes[10]) && Scene.checkPair(this, Scene.player))
                    {
                        GameScreen.scheduleTrack(1, false, true);

                        flags |= ITEM_HIT;
                        return true;
                    }
                    return false;
                }
            }
            break;

            case 8:
            {
                // An enabled type 8 node is removed permanently once it activates.
                if (keyCode == 8 && Scene.checkFlagBits(134217728, attributes[10]) && tryActivate())
                {
                    deactivate(true);
                    return true;
                }
            }
            break;

            // no input
            default:
                break;
        }
        return false;
    }
    /**
     * Hook for subclasses, called whenever movement is stopped by a solid cell.
     */
    public void onBlocked()
    {
    }
    public void onLanded()
    {
        if (objectClass == 1)
            ((SceneActor)this).onLanded();
    }
    /**
     * Touching the player unlocks the node's flag. Only class 0 sets the collision bit, which
     * update() clears again.
     */
    public void onCollide(SceneNode e)
    {
        // touching the player sets the node's flag
        if (e == Scene.player)
            Scene.unlockFlag(16777216, attributes[10]);

        // call overloaded function
        if (objectClass == 1)
            ((SceneActor)this).onCollide(e);
        else
            flags |= 0x20;
    }
    public void onContact(SceneNode e)
    {
        if (objectClass == 1)
            ((SceneActor)this).onContact(e);
    }
  
    // Properties
    public final void setAttribute(int propertyId, int value)
    {
        attributes[propertyId] = value;
    }
    public final int getAttribute(int propertyId)
    {
        return attributes[propertyId];
    }

    public final void advanceAnimation()
    {
        try
        {
            if (sprite == null || animIndex < 0 || sprite.frameData == null)
                return;

            // The timer counts down. When it drops below 0 it is reloaded with the sequence's
            // frame delay.
            animTimer--;
            if (animTimer >= 0)
                return;

            animTimer = sprite.frameTags[animIndex];
            if (animFrame + 1 < sprite.frameData[animIndex].length)
            {
                animFrame++;
                return;
            }

            // mark the animation as finished    
            flags |= HIT_END;
            // HIT_END is set every time the last frame's delay runs out. Only HIT_REPEAT restarts
            // at frame 0.
            if ((flags & HIT_REPEAT) != 0)
                animFrame = 0;
        }
        catch (Exception ex)
        {
        }
    }
    public final String toString()
    {
        String result = "objectClass: " + objectClass + "\n";

        result += "type: " + attributes[0] + "\n";
        if (sprite != null)
        {
            result += "sprite: " + sprite + "\n";
            result += "sprite: " + sprite.toString() + "\n";
        }
        return result;
    }
    public final void playSequence(int actionIndex, boolean loop)
    {
        try
        {
            flags &= ~(HIT_END | HIT_REPEAT);
            if (loop)
                flags |= HIT_REPEAT;

            animIndex = actionIndex;
            // The first frame also gets the full delay. If sprite is null, the exception is
            // ignored after animIndex is already set.
            animFrame = animTimer = 0;

            // set the frame delay
            if (sprite.frameTags != null)
                animTimer = sprite.frameTags[animIndex];
        }
        catch (Exception ex)
        {
        }
    }

    // move with collision:
    public final boolean moveWithCollision(int restitution, int deadVelocity)
    {
        // calculate the cells
        int cellLeft = (posX -  -16) >> 8;
        // Cells are taken from a probe point 16 units right of and 64 units above the position.
        int cellTop = (posY - 64) >> 8;
        int cellLeftOld = (prevX -  -16) >> 8;
        int cellTopOld = (prevY - 64) >> 8;

        // the movement vector
        int ray = (posX - prevX);
        int screenRay = (posY - prevY);

        // No collision when the probe stays in its cell. The same holds when it did not move down,
        // bit 0x200 is clear, and the new cell is free or is a single solid cell with free cells
        // above and below.
        if ((cellLeft == cellLeftOld && cellTop == cellTopOld) ||
                (cellTop <= cellTopOld && (attributes[1] & 0x200) == 0) &&
                (!Scene.isSolid(cellLeft , cellTop) || !Scene.isSolid(cellLeft , cellTop - 1) &&
                                                          !Scene.isSolid(cellLeft , cellTop + 1)))
            return false;

        // moving up next to another entity - step aside
        if (cellTop < cellTopOld && (attributes[1] & 0x200) == 0 && objectClass == 1 &&
                attributes[17] != -1)
        {
            // step over on one side?
            if (Scene.entities[attributes[17]].posX < posX)
            {
                // Puts the probe on the last unit of the cell to the left. For cellLeft 5: posX =
                // 1280 - 17 = 1263, so the probe at 1279 is in cell 4.
                posX = (cellLeft << 8) - 16 - 1;
                cellLeft--;
            }
            else
            {
                cellLeft++;
                // Puts the probe on the first unit of the next cell. For cellLeft 6: posX = 1520,
                // so the probe at 1536 is in cell 6.
                posX = (cellLeft << 8) - 16;
            }
    	}

        // default x, y edge collision
        if (cellLeft == cellLeftOld || cellTop == cellTopOld)
        {
            // straight x collision - extrapolate
            return cellLeft != cellLeftOld ? collideX(cellLeft, cellLeftOld, cellTop, restitution) :
                collideY(cellLeft, cellTop, cellTopOld, restitution, deadVelocity);
        }

        // x - collision edge
        int edgeX = (cellLeft < cellLeftOld) ? (cellLeftOld << 9) : (cellLeftOld + 1 << 9);

        // y - collision edge
        int edgeY = (cellTop < cellTopOld) ? (cellTopOld << 9) : (cellTopOld + 1 << 9);

        // the sign of this product tells which edge was crossed first
        int result = (edgeX - prevX - 16 - screenRay) * (edgeY - prevY + 64 - ray);

        // The sign of the product picks which axis is resolved first. Moving down flips it.
        if (cellTop > cellTopOld)
            result = -result;

        // decide geometry
        if (result > 0)
        {
            // check x - edge first
            if (!collideX(cellLeft, cellLeftOld, cellTop,
                restitution))
                return collideY(cellLeft, cellTop, cellTopOld, restitution, deadVelocity);

            // try to collide with actual y edge second
            collideY(cellLeftOld, cellTop, cellTopOld,
                restitution, deadVelocity);
            return true;
        }

        // test to see if the object collides with Y side first
        if (collideY(cellLeftOld, cellTop, cellTopOld, restitution, deadVelocity))
        {
            collideX(cellLeft, cellLeftOld, cellTopOld,
                restitution);
            return true;
        }

        // check X second
        return collideX(cellLeft, cellLeftOld, cellTop,
            restitution);
    }
    private boolean collideX(int cellLeft, int cellLeftOld, int cellTop, int restitution)
    {
        if (Scene.isSolid(cellLeft, cellTop))
        {
            // place the object next to the wall
            if (cellLeftOld < cellLeft)
                posX = (((cellLeftOld + 1) << 8) - 0x10 - 1);
            else
                posX = ((cellLeftOld << 8) - 0x10 + 1);

            // hit a wall, roll back
            onBlocked();
            // Velocity is reversed and scaled by restitution/256. 128 turns 40 into -20, and 0
            // stops the node.
            velX = -((velX * restitution) >> 8);
            return true;
        }
        return false;
    }
    public final boolean collideY(int cellLeft, int cellTop, int cellTopOld, int restitution, int deadVelocity)
    {
        if (Scene.isSolid(cellLeft, cellTop))
        {
            // hit the ground
            if (cellTopOld < cellTop)
            {
                // Puts the probe on the last unit of the old row, just above the floor.
                posY = ((((cellTopOld + 1) << 8) + 64 - 1));

                // At or below deadVelocity the node rests. onLanded only fires on the change from
                // airborne to landed.
                if (Math.abs(velY) <= deadVelocity)
                {
                    // notify if the object wasn't already on the ground
                    if (!landed)
                        onLanded();

                    // came to a stop
                    velY = 0;
                    landed = true;
                    return true;
                }
                else landed = false;

                // bounce up
                onBlocked();
                velY = -((velY * restitution) >> 8);
                return true;
            }

            // hit the ceiling 
            landed = false;
            onBlocked();
            velY = -((velY * restitution) >> 8);
            // Puts the probe on the first unit of the old row, just below the ceiling.
            posY = ((cellTopOld << 8) + 64 + 1);
            return true;
        }
        return false;
    }
    /**
     * Bit 0x20 is used as the collision flag, so these bits must not overlap it.
     */
    public static final int ITEM_HIT = 1 << 6;
    public static final int HIT_END = 1 << 1;

    public static final int HIT_REPEAT = 1 << 2;
}
