import javax.microedition.lcdui.Graphics;

/**
 * A layer of short-lived particles drawn with one sprite.
 * <p>
 * The kind (attributes[0]) decides what the particles do: 0 debris and
 * smoke, 1 sparks, 2 shots and grenades that hit actors and walls, 3 muzzle
 * flashes, 4 the chains drawn between two linked actors. Positions are
 * relative to the layer's own position.
 */
public class ParticleLayer extends SceneNode
{
    // sprite frames per particle type, picked by the particle's frame
    public static final int[][] particleFrameTable =
    {
        {1, 2}, {3, 4}, {1, 2, 3, 4}, {1, 2, 3, 4}, {3, 4}, {1}, {2}, {5}, {5}, {5}, {6}, {6}
    };
    public static final int[][] sparkFrameTable = {{1, 2, 3, 4}, {5, 6, 7, 8}};
    public static final int[][] dustFrameTable =
    {
        {1, 2}, {1, 2}, {1, 2}, {1, 2}, {3, 4}, {5, 6}, {1, 2}, {1, 2}, {1, 2},
        {7, 8}, {7, 8}, {7, 8}, {7, 8}, {7, 8}, {7, 8}, {7, 8}, {7, 8}
    };
    public static final int[][] smokeFrameTable = {{1, 2}, {1, 2}, {3, 4}, {3, 4}, {5, 6}, {5, 6}};
    // line colours of the chains
    public static final int[][] colorTable = {{0xFFFFFF, 0x60C0FF}, {0xFFFF80, 0xFF8020}};

    // 8 ints per particle: life, shooter << 16 | type << 2 | frame, x, y, vx, vy, age, unused
    public int[] particleData;
    /**
     * Indexed by particle type; draw picks a frame from the type's row.
     */
    public int[][] particleTypes;
    // 1: the frame steps through the type's row as the particle ages
    public int frameIndex;
    /**
     * The record emit takes when every record is live.
     */
    private int nextSlot;

    public ParticleLayer()
    {
        objectClass = 2;
    }

    public void setCapacity(int count)
    {
        // Must be called with count ≥ 1 before emit, which takes a remainder by
        // particleData.length.
        particleData = new int[count << 3];
        nextSlot = 0;
    }

    public void emit(int x, int y, int vx, int vy, int life, int type, int frame, int target)
    {
        // take a free record, else the oldest one
        int n = nextSlot;
        // A record is free when its life is 0 or below.
        for (int i = 0; i < particleData.length; i += 8)
            if (particleData[i] <= 0)
            {
                n = i;
                break;
            }
        // Moves one record past the one just taken, wrapping to 0 after the last.
        nextSlot = (n + 8) % particleData.length;

        particleData[n] = life;
        // type gets 14 bits between the 2 frame bits and bit 16, and frame is cut to 0..3; target
        // -1 fills the top half with ones and reads back as -1, because >> keeps the sign.
        particleData[n + 1] = target << 16 | type << 2 | (frame & 3);
        particleData[n + 2] = x;
        particleData[n + 3] = y;
        particleData[n + 4] = vx;
        particleData[n + 5] = vy;
        particleData[n + 6] = 0;
    }

    /**
     * x and y carry the two ends' slots, vx the link count, and type the colorTable row, so colour
     * must be 0 or 1.
     */
    public void spawnChain(SceneNode from, SceneNode to, int links, int life, int colour)
    {
        // a chain keeps the slots of its two ends and follows them
        emit(from.attributes[7], to.attributes[7], links, 0, life, colour, 0, -1);
    }

    public void update()
    {
        // a live layer always counts as on screen
        bounds[0] = bounds[1] = 0;
        bounds[4] = bounds[5] = 0x1000000;

        for (int n = 0; n < particleData.length; n += 8)
        {
            if (particleData[n] <= 0)
                continue;

            // Life counts down and age up for every kind, chains included.
            particleData[n]--;
            particleData[n + 6]++;
            // Chains stop here, so the velocity step below never shifts their stored slots.
            if (attributes[0] == 4)
                continue;

            int type = (particleData[n + 1] & 0xFFFF) >> 2;
            particleData[n + 2] += particleData[n + 4];
            particleData[n + 3] += particleData[n + 5];
            // In a shot layer only grenades (type 4) fall; in other layers every particle does.
            if (attributes[3] != 0 && (attributes[0] != 2 || type == 4))
                particleData[n + 5] += attributes[3];

            if (attributes[0] == 2)
                updateShot(n, type);
        }
    }

    private void updateShot(int n, int type)
    {
        // Layer-relative position plus the layer's own; >> 8 gives the tile at 256 units per tile.
        int x = posX + particleData[n + 2], y = posY + particleData[n + 3];
        int shooter = particleData[n + 1] >> 16;

        // walls stop shots
        boolean hit = Scene.isSolid(x >> 8, y >> 8);

        // the first hittable actor other than the shooter takes it
        for (int i = Scene.effectSlot; !hit && i < Scene.actorEnd; i++)
        {
            SceneActor actor = (SceneActor)Scene.entities[i];
            if (i != shooter && actor.enabled && (actor.attributes[1] & 0x20) != 0 &&
                actor.frameOffsets != null && KeypadText.containsPoint(actor, x, y))
            {
                hit = true;
                // A grenade stops on an actor without notifying it; its blast does the damage
                // below.
                if (type != 4)
                    actor.onParticleEvent(this, n);
            }
        }

        // Life 0 on any hit also makes a grenade explode in this same call.
        if (hit)
            particleData[n] = 0;

        // grenades explode where their life ends
        if (type == 4 && particleData[n] <= 0)
        {
            // 768 units is three tiles.
            Scene.damageAround(x, y, 768, 128, shooter);
            Scene.startShake(0);
            ParticleLayer debris = (ParticleLayer)Scene.entities[Scene.hitEffectSlot];
            for (int i = 0; i < 4; i++)
            {
                int r = Main.random.nextInt();
                // Debris starts a quarter tile up with vx from -64 to 63 and vy from -103 to -40,
                // frames 0..3, for 24 ticks.
                debris.emit(x, y - 64, ((r & 0xFF) - 128) >> 1, -40 - ((r >> 8) & 0x3F), 24, 3, i, -1);
            }
        }
    }

    public void draw(Graphics g)
    {
        for (int n = 0; n < particleData.length; n += 8)
        {
            if (particleData[n] <= 0)
                continue;

            int type = (particleData[n + 1] & 0xFFFF) >> 2;
            if (attributes[0] == 4)
            {
                drawChain(g, n, type);
                continue;
            }

            // 16 units per pixel: 256 per tile over 16-pixel tiles.
            int x = ((posX + particleData[n + 2]) >> 4) - originX - Scene.tileX;
            int y = ((posY + particleData[n + 3]) >> 4) - originY - Scene.tileY;
            int[] row = particleTypes[type];
            // With frameIndex set the frame advances one step every two ticks of age, wrapping
            // through the row by the modulo below.
            int frame = (particleData[n + 1] & 3) + (frameIndex != 0 ? particleData[n + 6] >> 1 : 0);

            if (sprite != null)
                sprite.paint(g, x, y, row[frame % row.length], attributes[0] == 2 && particleData[n + 4] < 0);
        }
    }

    private void drawChain(Graphics g, int n, int colour)
    {
        SceneNode from = Scene.entities[particleData[n + 2]], to = Scene.entities[particleData[n + 3]];
        // A chain with a disabled end is not drawn but keeps its record until its life runs out.
        if (!from.enabled || !to.enabled)
            return;

        // a jagged line of links from one end to the other
        int links = particleData[n + 4];
        int x0 = (from.posX >> 4) - Scene.tileX, y0 = (from.posY >> 4) - Scene.tileY;
        int x1 = (to.posX >> 4) - Scene.tileX, y1 = (to.posY >> 4) - Scene.tileY;
        int px = x0, py = y0;
        // The colour alternates between the row's two entries as life counts down.
        g.setColor(colorTable[colour][particleData[n] & 1]);
        // With links 0 nothing is drawn, so the division below never sees 0.
        for (int i = 1; i <= links; i++)
        {
            int r = Main.random.nextInt();
            // Inner points jitter by -4..3 pixels; the last lands exactly on the far end.
            int x = x0 + (x1 - x0) * i / links + (i < links ? (r & 7) - 4 : 0);
            int y = y0 + (y1 - y0) * i / links + (i < links ? ((r >> 3) & 7) - 4 : 0);
            g.drawLine(px, py, x, y);
            px = x;
            py = y;
        }
    }
}
