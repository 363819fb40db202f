/*
 * Generates the game's data folder: paks of placeholder sprite sets and silent sounds, plus three
 * binary level files. main sets the shared folder from args[0] and then hands each pak to
 * writePak, which turns Sprite values into bytes through Sprite.write and copies byte-array values
 * (the WAV data from silence) unchanged. Levels are assembled with the chained Level builder: its
 * rect, actor and command calls append records to separate buffers and bump matching counters.
 * writeLevel then emits the tile map, the breakable-tile patch and those buffers, each preceded by
 * its count.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's paks and levels into the given folder (the build runs it
 * before packaging): placeholder art as single-colour rectangles, font glyphs
 * drawn with Java's own font, silent sounds.
 * <p>
 * Formats: GameStorage(DataInputStream, boolean) for paks, SpriteSet(InputStream)
 * for sprite sets and Scene.loadMap for levels.
 */
public final class MakeData
{
    /**
     * Assigned once by main; writePak and writeLevel resolve every file name against it, so it
     * must be set before either of them is called.
     */
    private static File folder;

    public static void main(String[] args)
        throws IOException
    {
        folder = new File(args[0]);
        // mkdirs also creates missing parents. Its result is ignored, so an existing folder is
        // fine, and a real failure only surfaces when FileOutputStream throws.
        folder.mkdirs();

        // Pak entries alternate name and value, so this pak holds a single sprite set named S0.
        writePak("splash.pak", new Object[] { "S0", box(1, 96, 48, 0x641818) });
        writePak("generic.pak", new Object[] {
            "fontBig.s2", font(0xFFFFFF),
            "fontBigRedNumbers.s2", font(0xED1E1E),
            "icons.s2", icons() });
        writePak("menu.pak", new Object[] { "M0", box(1, 120, 40, 0xC03030), "S0", silence() });
        writePak("gameGeneric.pak", gameGeneric());
        Level[] levels = levels();
        // World index 0..2 is written as world1.pak..world3.pak but as level0-0..level2-0, so a
        // level's pak number is one higher than its own, and levels[world] must line up with
        // world(world).
        for (int world = 0; world < 3; world++)
        {
            writePak("world" + (world + 1) + ".pak", world(world));
            writeLevel("level" + world + "-0", levels[world]);
        }
    }

    // -------------------------------------------------------------------------
    // game data
    // -------------------------------------------------------------------------
    static Object[] gameGeneric()
        throws IOException
    {
        List<Object> entries = new ArrayList<Object>();
        // Both picker frames start grey; frame 1 is then swapped for a green one. The four anchor
        // points are the corners inset by 8 pixels.
        Sprite picker = box(2, 48, 64, 0x404040);
        picker.frames.set(1, rect(48, 64, 0x40C040));
        picker.anchors = new int[] { 8, 8, 40, 8, 8, 56, 40, 56 };
        Sprite status = box(4, 10, 10, 0x4060FF);
        // Two rows with delay 0: one steps through frames 1..4 and one holds frame 0.
        status.rows(0, new int[] { 1, 2, 3, 4 }, new int[] { 0, 0, 0, 0 });
        // box makes three 6x4 frames, frame appends a fourth 10x10 frame with sub-frame 12, 14,
        // and frame 2 is then replaced by a 4x4 one. The set keeps its declared 6x4 size whatever
        // its frames measure.
        Sprite hud = box(3, 6, 4, 0x808080)
            .frame(rect(10, 10, 0xFFFFFF), 12, 14);
        hud.frames.set(2, rect(4, 4, 0xFFE020));
        Collections.addAll(entries,
            "M0", picker,
            "G0", box(2, 16, 16, 0xFF4040),
            "G1", status,
            "G2", hud,
            "G3", box(6, 14, 8, 0xC0C0C0),
            "G4", box(2, 12, 30, 0x4080FF),
            "N0", box(6, 3, 3, 0x806040),
            "N1", box(8, 2, 2, 0xFFFF80),
            "N2", box(8, 4, 2, 0xFFFFFF),
            "N3", box(6, 6, 6, 0xFFC040));
        // Fourteen silent sounds, S0..S13.
        for (int i = 0; i < 14; i++)
            Collections.addAll(entries, "S" + i, silence());
        return entries.toArray();
    }

    /**
     * Base colour per world. Tile i adds i * 0x020202, so in world 0 tile 63 is 0x806040 +
     * 0x7E7E7E = 0xFEDEBE; no channel of any of these bases carries over.
     */
    static final int[] WORLD_COLORS = { 0x806040, 0x606070, 0x407060 };

    static Object[] world(int world)
    {
        // tiles 1..127, one colour each; from 64 on the background shows through
        Sprite tiles = new Sprite(16, 16);
        // Indexed by tile number. Entry 0 stays 0 and gets no frame, so tile i is frame i,
        // counting frames from 1 as the font's rows do.
        tiles.auxData = new byte[128];
        for (int i = 1; i < 128; i++)
        {
            tiles.frame(rect(16, 16, i < 64 ? WORLD_COLORS[world] + i * 0x020202 : 0x202020));
            // Marks tiles 64..127 with 1; they are also the ones drawn in the single dark grey.
            tiles.auxData[i] = (byte)(i < 64 ? 0 : 1);
        }
        List<Object> entries = new ArrayList<Object>();
        Collections.addAll(entries, "T0", tiles);
        // One sprite set per ACTOR_SIZES row, named A0..A18.
        for (int type = 0; type < ACTOR_SIZES.length; type++)
        {
            Sprite sprite = actor(ACTOR_SIZES[type][0], ACTOR_SIZES[type][1], ACTOR_SIZES[type][2]);
            // the flyer hovers above the player's head: its body hangs below its position
            if (type == 9)
                sprite.anchors[1] = 0;
            Collections.addAll(entries, "A" + type, sprite);
        }
        // Five 16x16 sprite sets, N4..N8, all drawn with actor's template.
        for (int type = 4; type <= 8; type++)
            Collections.addAll(entries, "N" + type, actor(16, 16, 0x30C0C0));
        return entries.toArray();
    }

    // width, height and colour of each actor type's placeholder
    static final int[][] ACTOR_SIZES =
    {
        { 16, 32, 0x2060FF }, { 16, 16, 0xA06020 }, { 32, 8, 0x909090 }, { 8, 48, 0x707070 }, { 16, 16, 0xA08020 },
        { 8, 8, 0x40FF40 }, { 16, 16, 0xC04040 }, { 16, 16, 0xC04040 }, { 16, 16, 0xC04040 }, { 16, 32, 0xE06000 },
        { 16, 16, 0xE0A000 }, { 24, 24, 0xB00000 }, { 16, 32, 0xD02020 }, { 16, 32, 0x902020 }, { 8, 8, 0 },
        { 8, 8, 0 }, { 12, 12, 0xFFA000 }, { 8, 48, 0x707070 }, { 32, 8, 0x909090 }
    };

    // one template for actors: frame 1 body, 2 arm, 3 weapon, rows 0..25 in pairs
    // (body, arm) and row 26 the weapons
    static Sprite actor(int width, int height, int color)
    {
        // Body and arm share the sub-frame point (width / 2, 4); the weapon's is 0, 0.
        Sprite sprite = new Sprite(width, height)
            .frame(rect(width, height, color), width / 2, 4)
            .frame(rect(width / 2, 4, 0xFFD0A0), width / 2, 4)
            .frame(rect(8, 3, 0x202020), 0, 0);
        // 27 rows: even rows hold frame 1 five times, odd rows frame 2, and row 26 holds frame 3
        // six times.
        int[][] rows = new int[27][];
        for (int i = 0; i < 26; i++)
            rows[i] = (i & 1) == 0 ? new int[] { 1, 1, 1, 1, 1 } : new int[] { 2, 2, 2, 2, 2 };
        rows[26] = new int[] { 3, 3, 3, 3, 3, 3 };
        sprite.rows(2, rows);
        // Two points on the bottom edge, centre and right corner; for a 16x32 actor this is {8,
        // 32, 16, 32}.
        sprite.anchors = new int[] { width / 2, height, width, height };
        // Read as x, y, width, height, a 16x32 actor gets {2, 2, 12, 30}: inset 2 on both sides
        // and reaching the bottom edge.
        sprite.hitBox = new int[] { 2, 2, width - 4, height - 2 };
        return sprite;
    }

    // -------------------------------------------------------------------------
    // levels (Scene.loadMap): '#' solid, '.' empty
    // -------------------------------------------------------------------------
    static final class Level
    {
        String[] map;
        /**
         * Four independent record buffers. writeLevel writes each counter as a short before its
         * buffer, so every append has to bump exactly its own counter.
         */
        ByteArrayOutputStream rects = new ByteArrayOutputStream(), actors = new ByteArrayOutputStream(),
            buffered = new ByteArrayOutputStream(), commands = new ByteArrayOutputStream();
        int rectCount, actorCount, bufferedCount, commandCount;

        Level(String... map)
        {
            this.map = map;
        }

        // a rect in tiles: kind 0 zone, 1 waves, 2 arena
        Level rect(int id, int kind, int spawn, int x, int y, int w, int h, int flags)
            throws IOException
        {
            // A fresh DataOutputStream over the shared buffer writes straight through, so nothing
            // needs flushing between calls.
            DataOutputStream out = new DataOutputStream(rects);
            // write keeps only the low 8 bits, so ids, kinds and spawn values above 255 wrap.
            out.write(id);
            out.write(kind);
            out.write(spawn);
            // Tile units become 1/256 of a tile: x 60 is stored as 15360.
            out.writeInt(x << 8);
            out.writeInt(y << 8);
            out.writeInt(w << 8);
            out.writeInt(h << 8);
            out.writeInt(flags);
            rectCount++;
            return this;
        }

        // an actor (objectClass 1) standing on the ground of the tile x, y, or a node (0)
        Level actor(boolean spawned, int group, int objectClass, int type, int x, int y, int lock, int a, int b, int c)
            throws IOException
        {
            // spawned records go to actors, the others to buffered, each with its own counter.
            DataOutputStream out = new DataOutputStream(spawned ? actors : buffered);
            out.write(group);
            out.write(objectClass);
            out.write(type);
            // The horizontal centre of the tile: x 3 gives 896.
            out.writeInt((x << 8) + 128);
            // nodes hide inside solid tiles: theirs is the bottom of the tile x, y
            out.writeInt(objectClass == 0 ? (y << 8) + 255 : (y + 1 << 8) + 63);
            // Like x and y, the lock is a full int; a, b and c are single bytes.
            out.writeInt(lock);
            out.write(a);
            out.write(b);
            out.write(c);
            if (spawned)
                actorCount++;
            else
                bufferedCount++;
            return this;
        }

        /**
         * Record of phase and type bytes, a and b as shorts (300 fits), then an int of flags.
         */
        Level command(int phase, int type, int a, int b, int flags)
            throws IOException
        {
            DataOutputStream out = new DataOutputStream(commands);
            out.write(phase);
            out.write(type);
            out.writeShort(a);
            out.writeShort(b);
            out.writeInt(flags);
            commandCount++;
            return this;
        }
    }

    static void writeLevel(String name, Level level)
        throws IOException
    {
        // The width comes from the first row only, while the loop below writes each row at its own
        // length.
        DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(folder, name)));
        out.write(level.map[0].length());
        out.write(level.map.length);
        // Starting values lie outside any tile, so the first 'B' sets all four bounds, and right
        // stays -1 when there is none.
        int left = 127, top = 127, right = -1, bottom = -1;
        for (int y = 0; y < level.map.length; y++)
            for (int x = 0; x < level.map[y].length(); x++)
            {
                char c = level.map[y].charAt(x);
                // '#' and 'B' write the same byte 0x81, so the base map does not tell them apart;
                // only the patch below marks the breakable ones.
                out.write(c == '#' || c == 'B' ? 0x81 : 0);
                if (c == 'B')
                {
                    left = Math.min(left, x);
                    top = Math.min(top, y);
                    right = Math.max(right, x);
                    bottom = Math.max(bottom, y);
                }
            }

        // one patch around the breakable tiles: each becomes the background tile 64
        out.write(right < 0 ? 0 : 1);
        if (right >= 0)
        {
            // In the outpost the B tiles span columns 50..56 and rows 10..13, so the patch is 7
            // wide and 4 high: 28 bytes, six of them 64.
            out.write(left);
            out.write(top);
            out.write(right - left + 1);
            out.write(bottom - top + 1);
            for (int y = top; y <= bottom; y++)
                for (int x = left; x <= right; x++)
                    out.write(level.map[y].charAt(x) == 'B' ? 64 : 0);
        }
        // Sections follow in a fixed order: rects, spawned actors, buffered actors, commands.
        out.writeShort(level.rectCount);
        out.write(level.rects.toByteArray());
        out.writeShort(level.actorCount);
        out.write(level.actors.toByteArray());
        out.writeShort(level.bufferedCount);
        out.write(level.buffered.toByteArray());
        out.writeShort(level.commandCount);
        out.write(level.commands.toByteArray());
        out.close();
    }

    // lock states (SceneNode.attributes[10]): the flags a node waits for, the flags it
    // sets and when (touched, destroyed, activated)
    static final int WAITS = 0x8000000, TOUCHED = 0x1000000, DESTROYED = 0x2000000, ACTIVATED = 0x3000000;
    static final int RED_KEY = 4, GREEN_KEY = 2;
    /**
     * These flags use at most the low 12 bits; shifted by 12 they occupy bits 12..20, below the
     * state bits from 0x1000000 up. Since << binds tighter than |, TOUCHED | END_FLAG << 12 is
     * 0x1100000.
     */
    static final int ZONE = 0x001, HACKED = 0x010, ARENA = 0x020, SWITCHED = 0x040, WAVES = 0x080, END_FLAG = 0x100;

    // every level starts at the left and ends in the rect at the right
    static Level level(String... map)
        throws IOException
    {
        // The player (actor type 0) stands on row 12. The end rect covers tiles 60..62 and rows
        // 9..13, and a phase 1, type 5 command waits on END_FLAG.
        return new Level(map)
            .actor(true, -1, 1, 0, 3, 12, 0, 0, 0, 0)
            .rect(1, 0, 0, 60, 9, 3, 5, TOUCHED | END_FLAG << 12)
            .command(1, 5, 0, 0, END_FLAG);
    }

    /**
     * Both strings are 64 characters long; AIR keeps a wall at each end.
     */
    static final String WALL = "################################################################";
    static final String AIR  = "#..............................................................#";

    static Level[] levels()
        throws IOException
    {
        // Index i becomes level i-0 and goes with world(i).
        return new Level[] {
        // the outpost: items, a hacking terminal behind the red key, its door, the green key
        // and the switch it opens, the switch's door, weapons, the blue key, crates and
        // breakable tiles
        level(WALL, AIR, AIR, AIR, AIR, AIR, AIR, AIR, AIR, AIR,
            "#...................####..........................B............#",
            "#.................................................B............#",
            "#.................................................B............#",
            "######################################################BBB#######",
            WALL, WALL)
            .command(0, 0, 0, 0, 0)
            .actor(true, -1, 1, 5, 6, 12, 0, 12, 4, 0)
            .actor(true, -1, 1, 5, 8, 12, 0, 7, 0, 0)
            .actor(true, -1, 1, 5, 10, 12, 0, 0, 0, 0)
            .actor(true, -1, 1, 5, 11, 12, 0, 1, 0, 0)
            .actor(true, -1, 1, 5, 12, 12, 0, 3, 0, 0)
            .actor(true, -1, 1, 5, 13, 12, 0, 2, 0, 0)
            .actor(true, -1, 1, 5, 16, 12, 0, 4, 0, 0)
            .actor(true, -1, 0, 5, 20, 12, WAITS | RED_KEY | ACTIVATED | HACKED << 12, 4, 1, 0)
            .actor(true, -1, 1, 3, 23, 12, WAITS | HACKED, 0, 1, 0)
            .actor(true, -1, 1, 5, 25, 12, 0, 5, 0, 0)
            .actor(true, -1, 0, 5, 26, 12, WAITS | GREEN_KEY | ACTIVATED | SWITCHED << 12, 0, 0, 0)
            .actor(true, -1, 1, 3, 29, 12, WAITS | SWITCHED, 0, 1, 0)
            .actor(true, -1, 1, 5, 31, 12, 0, 8, 0, 0)
            .actor(true, -1, 1, 5, 32, 12, 0, 9, 0, 0)
            .actor(true, -1, 1, 5, 33, 12, 0, 10, 0, 0)
            .actor(true, -1, 1, 5, 34, 12, 0, 11, 0, 0)
            .actor(true, -1, 1, 5, 35, 12, 0, 6, 0, 0)
            .actor(true, -1, 1, 1, 37, 12, 0, 1, 0, 0)
            .actor(true, -1, 1, 4, 39, 12, 0, 1, 12, 0)
            .actor(true, -1, 0, 8, 47, 12, ACTIVATED | SWITCHED << 12, 0, 0, 0),

        // the mines: every kind of enemy, some carrying items
        level(WALL, AIR, AIR, AIR, AIR, AIR, AIR, AIR, AIR, AIR, AIR, AIR, AIR, WALL, WALL, WALL)
            .actor(true, -1, 1, 5, 5, 12, 0, 12, 4, 0)
            .actor(true, -1, 1, 6, 10, 12, 0, 0, 0, 0)
            .actor(true, -1, 1, 7, 16, 4, 0, 0, 0, 0)
            .actor(true, -1, 1, 8, 22, 12, 0, 0, 0, 0)
            .actor(true, -1, 1, 9, 28, 8, 0, 1, 1, 0)
            .actor(true, -1, 1, 12, 34, 12, 0, 1, 0, 0)
            .actor(true, -1, 1, 13, 38, 12, 0, 0, 0, 0)
            .actor(true, -1, 1, 11, 44, 12, 0, 1, 12, 0)
            .actor(true, -1, 1, 10, 50, 12, 0, 0, 0, 0),

        // the core: a zone with a message, a lift, a platform, a timed door, an arena
        // whose steps keep its soldiers in, waves of soldiers and a timer that restarts the level
        level(WALL, AIR, AIR, AIR, AIR, AIR, AIR, AIR, AIR, AIR, AIR, AIR,
            "#........................#.........#...........................#",
            WALL, WALL, WALL)
            .rect(2, 0, 0, 6, 9, 4, 5, TOUCHED | ZONE << 12)
            .command(1, 0, 1, 1, ZONE)
            .command(1, 1, 0, 0, ZONE | 0x008 << 12)
            .command(1, 2, 0, 0, ARENA | 0x008 << 12)
            .actor(true, -1, 1, 2, 14, 12, 0, 6, 12, 0)
            .actor(true, -1, 1, 18, 18, 12, 0, 60, 11, 7)
            .actor(true, -1, 1, 17, 22, 12, 0, 30, 60, 0)
            .rect(3, 2, 0, 26, 9, 9, 5, DESTROYED | ARENA << 12)
            .actor(false, 3, 1, 12, 32, 12, 0, 0, 0, 0)
            .actor(false, 3, 1, 13, 33, 12, 0, 0, 0, 0)
            .rect(4, 1, 0x02, 38, 9, 11, 5, DESTROYED | WAVES << 12)
            .command(0, 3, 300, 1, 0)
            .command(2, 4, 0, 0, 1)
        };
    }

    // -------------------------------------------------------------------------
    // sprite sets
    // -------------------------------------------------------------------------
    static final class Sprite
    {
        /**
         * width and height are the set's declared size and are written as shorts; each frame also
         * writes its own size as bytes.
         */
        int width, height;
        List<BufferedImage> frames = new ArrayList<BufferedImage>();
        List<byte[]> subFrames = new ArrayList<byte[]>();
        byte[][] rows;
        byte[] rowDelays;
        int[] anchors;
        int[] hitBox;
        byte[] auxData;

        Sprite(int width, int height)
        {
            this.width = width;
            this.height = height;
        }

        Sprite frame(BufferedImage image, int... subFrame)
        {
            frames.add(image);
            subFrames.add(subFrame.length == 0 ? null : bytes(subFrame));
            return this;
        }

        Sprite rows(int delay, int[]... table)
        {
            rows = new byte[table.length][];
            rowDelays = new byte[table.length];
            for (int i = 0; i < table.length; i++)
            {
                rows[i] = bytes(table[i]);
                rowDelays[i] = (byte)delay;
            }
            return this;
        }

        byte[] write()
            throws IOException
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The frame count is a single byte, so the 127 tiles and 85 glyphs fit, but anything
            // above 255 would wrap.
            out.write(frames.size());
            out.writeShort(width);
            out.writeShort(height);

            // set data
            out.write((rows != null ? 1 : 0) + (anchors != null ? 1 : 0) + (hitBox != null ? 1 : 0) + (auxData != null ? 1 : 0));
            if (auxData != null)
            {
                // write(-7) emits the byte 0xF9 as this block's tag; the rows block uses 0xFF.
                out.write(-7);
                out.writeShort(auxData.length);
                out.write(auxData);
            }
            if (rows != null)
            {
                out.write(-1);
                out.writeShort(0);
                // Row count, then each row's delay, length and frame numbers, one byte apiece.
                out.write(rows.length);
                for (int i = 0; i < rows.length; i++)
                {
                    out.write(rowDelays[i]);
                    out.write(rows[i].length);
                    out.write(rows[i]);
                }
            }
            if (hitBox != null)
            {
                out.write(1);
                out.write(4);
                // bytes keeps the low 8 bits of each value, so box values above 255 wrap.
                out.write(bytes(hitBox));
            }
            if (anchors != null)
            {
                out.write(2);
                out.write(anchors.length);
                out.write(bytes(anchors));
            }

            // frames: size, sub-frames, then the PNG without its signature and IEND chunk
            for (int i = 0; i < frames.size(); i++)
            {
                BufferedImage image = frames.get(i);
                byte[] subFrame = subFrames.get(i);
                out.write(0);
                out.write(0);
                // Bytes in the fixed frame header; the third is 2 when a sub-frame block follows
                // and 1 otherwise.
                out.write(subFrame != null ? 2 : 1);
                out.write(4);
                out.write(2);
                // Frame width and height take one byte each, which is enough for every image drawn
                // here.
                out.write(image.getWidth());
                out.write(image.getHeight());
                if (subFrame != null)
                {
                    out.write(2);
                    out.write(subFrame.length);
                    out.write(subFrame);
                }
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(image, "png", png);
                byte[] data = png.toByteArray();
                // A PNG begins with an 8-byte signature and ends with a 12-byte IEND chunk. For a
                // 100-byte PNG this writes length 80 and bytes 8..87.
                out.writeInt(data.length - 8 - 12);
                out.write(data, 8, data.length - 8 - 12);
            }
            return bytes.toByteArray();
        }
    }

    static byte[] bytes(int[] values)
    {
        // Each value is cut to its low 8 bits: 200 becomes the byte 0xC8.
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++)
            result[i] = (byte)values[i];
        return result;
    }

    static BufferedImage rect(int width, int height, int color)
    {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        // Color(int) ignores the top byte, so the fill is always opaque.
        g.setColor(new Color(color));
        g.fillRect(0, 0, width, height);
        g.dispose();
        return image;
    }

    // a set of plain frames of one size and colour
    static Sprite box(int frames, int width, int height, int color)
    {
        // Every frame gets its own image and none has a sub-frame.
        Sprite sprite = new Sprite(width, height);
        for (int i = 0; i < frames; i++)
            sprite.frame(rect(width, height, color));
        return sprite;
    }

    // 85 glyphs in the order of KeypadText.toGlyphCodes
    static Sprite font(int color)
    {
        // 26 letters, 10 digits and 11 symbols, then the 33 characters U+00BF..U+00DF and five
        // more symbols: 85 in all. Digit '0' sits at index 26 and becomes frame 27.
        String glyphs = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789,.:\"/?!'()\u00A1";
        for (char c = '\u00BF'; c <= '\u00DF'; c++)
            glyphs += c;
        glyphs += "$#-+*";

        Font awtFont = new Font(Font.SANS_SERIF, Font.BOLD, 10);
        FontMetrics metrics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(awtFont);
        Sprite sprite = new Sprite(8, 12);
        for (int i = 0; i < glyphs.length(); i++)
        {
            // Each image is as wide as its glyph's advance; the minimum of 1 keeps zero-width
            // characters from giving an invalid zero-width image.
            BufferedImage image = new BufferedImage(Math.max(1, metrics.charWidth(glyphs.charAt(i))), 12, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            // With anti-aliasing off every pixel is either the full colour or transparent.
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setFont(awtFont);
            g.setColor(new Color(color));
            // Drawing at the ascent puts the baseline at the same height in every 12-pixel frame.
            g.drawString(glyphs.substring(i, i + 1), 0, metrics.getAscent());
            g.dispose();
            sprite.frame(image);
        }
        // frame numbers of the digits 0..9 and ':', then space advance and line height
        sprite.rows(0, new int[] { 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 39 });
        sprite.anchors = new int[] { 4, 12 };
        return sprite;
    }

    // select hint, back hint, scroll up and scroll down arrows
    static Sprite icons()
    {
        // Only the two arrow frames carry sub-frame points, (12, 4) and (12, 0).
        return new Sprite(12, 12)
            .frame(rect(12, 12, 0x40C040))
            .frame(rect(12, 12, 0xC04040))
            .frame(rect(8, 4, 0xFFFFFF), 12, 4)
            .frame(rect(8, 4, 0xFFFFFF), 12, 0);
    }

    // -------------------------------------------------------------------------
    // sounds and paks
    // -------------------------------------------------------------------------
    // a tenth of a second of silence as 8 kHz, 8 bit mono WAV
    static byte[] silence()
        throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // 800 samples at 8000 samples per second make a tenth of a second.
        int samples = 800;
        out.writeBytes("RIFF");
        // DataOutputStream writes big-endian while WAV is little-endian, hence the reverseBytes
        // calls. The RIFF size of 36 + 800 counts "WAVE", the 24-byte fmt chunk and the 8-byte
        // data header, plus the samples.
        out.writeInt(Integer.reverseBytes(36 + samples));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        out.writeShort(Short.reverseBytes((short)1));
        out.writeShort(Short.reverseBytes((short)1));
        out.writeInt(Integer.reverseBytes(8000));
        // Byte rate equals the sample rate because every sample is one byte in one channel.
        out.writeInt(Integer.reverseBytes(8000));
        out.writeShort(Short.reverseBytes((short)1));
        out.writeShort(Short.reverseBytes((short)8));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(samples));
        for (int i = 0; i < samples; i++)
            out.write(128);
        return bytes.toByteArray();
    }

    // entries are name, value pairs: a Sprite (type 1) or a sound's bytes (type 3)
    static void writePak(String name, Object[] entries)
        throws IOException
    {
        // Header: an int 0, then the entry count, which is half the array's length.
        DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(folder, name)));
        out.writeInt(0);
        out.writeInt(entries.length / 2);
        for (int i = 0; i < entries.length; i += 2)
        {
            Object entry = entries[i + 1];
            // Sprites are serialised first so that their length is known before the entry header
            // is written.
            byte[] data = entry instanceof Sprite ? ((Sprite)entry).write() : (byte[])entry;
            out.writeInt(0);
            out.write(0);
            // Type 1 marks a sprite set and 3 a sound.
            out.write(entry instanceof Sprite ? 1 : 3);
            out.writeInt(data.length);
            // The name length is one byte; writeBytes then writes the low byte of each character.
            out.write(((String)entries[i]).length());
            out.writeBytes((String)entries[i]);
            out.write(data);
        }
        out.close();
    }
}
