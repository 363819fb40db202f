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
    private static File folder;

    public static void main(String[] args)
        throws IOException
    {
        folder = new File(args[0]);
        folder.mkdirs();

        writePak("splash.pak", new Object[] { "S0", box(1, 96, 48, 0x641818) });
        writePak("generic.pak", new Object[] {
            "fontBig.s2", font(0xFFFFFF),
            "fontBigRedNumbers.s2", font(0xED1E1E),
            "icons.s2", icons() });
        writePak("menu.pak", new Object[] { "M0", box(1, 120, 40, 0xC03030), "S0", silence() });
    }

    // -------------------------------------------------------------------------
    // sprite sets
    // -------------------------------------------------------------------------
    static final class Sprite
    {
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
            out.write(frames.size());
            out.writeShort(width);
            out.writeShort(height);

            // set data
            out.write((rows != null ? 1 : 0) + (anchors != null ? 1 : 0) + (hitBox != null ? 1 : 0) + (auxData != null ? 1 : 0));
            if (auxData != null)
            {
                out.write(-7);
                out.writeShort(auxData.length);
                out.write(auxData);
            }
            if (rows != null)
            {
                out.write(-1);
                out.writeShort(0);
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
                out.write(subFrame != null ? 2 : 1);
                out.write(4);
                out.write(2);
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
                out.writeInt(data.length - 8 - 12);
                out.write(data, 8, data.length - 8 - 12);
            }
            return bytes.toByteArray();
        }
    }

    static byte[] bytes(int[] values)
    {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++)
            result[i] = (byte)values[i];
        return result;
    }

    static BufferedImage rect(int width, int height, int color)
    {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(color));
        g.fillRect(0, 0, width, height);
        g.dispose();
        return image;
    }

    // a set of plain frames of one size and colour
    static Sprite box(int frames, int width, int height, int color)
    {
        Sprite sprite = new Sprite(width, height);
        for (int i = 0; i < frames; i++)
            sprite.frame(rect(width, height, color));
        return sprite;
    }

    // 85 glyphs in the order of KeypadText.toGlyphCodes
    static Sprite font(int color)
    {
        String glyphs = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789,.:\"/?!'()\u00A1";
        for (char c = '\u00BF'; c <= '\u00DF'; c++)
            glyphs += c;
        glyphs += "$#-+*";

        Font awtFont = new Font(Font.SANS_SERIF, Font.BOLD, 10);
        FontMetrics metrics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(awtFont);
        Sprite sprite = new Sprite(8, 12);
        for (int i = 0; i < glyphs.length(); i++)
        {
            BufferedImage image = new BufferedImage(Math.max(1, metrics.charWidth(glyphs.charAt(i))), 12, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setFont(awtFont);
            g.setColor(new Color(color));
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
        return new Sprite(12, 12)
            .frame(rect(12, 12, 0x40C040))
            .frame(rect(12, 12, 0xC04040))
            .frame(rect(8, 4, 0xFFFFFF), 12, 4)
            .frame(rect(8, 4, 0xFFFFFF), 12, 0);
    }

    // -------------------------------------------------------------------------
    // sounds and paks
    // -------------------------------------------------------------------------
    static final class Sound
    {
        byte[] data;
    }

    // a tenth of a second of silence as 8 kHz, 8 bit mono WAV
    static Sound silence()
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try
        {
            int samples = 800;
            out.writeBytes("RIFF");
            out.writeInt(Integer.reverseBytes(36 + samples));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short)1));
            out.writeShort(Short.reverseBytes((short)1));
            out.writeInt(Integer.reverseBytes(8000));
            out.writeInt(Integer.reverseBytes(8000));
            out.writeShort(Short.reverseBytes((short)1));
            out.writeShort(Short.reverseBytes((short)8));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(samples));
            for (int i = 0; i < samples; i++)
                out.write(128);
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
        Sound sound = new Sound();
        sound.data = bytes.toByteArray();
        return sound;
    }

    // entries are name, value pairs: a Sprite (type 1), a Sound (type 3) or raw bytes (type 0)
    static void writePak(String name, Object[] entries)
        throws IOException
    {
        DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(folder, name)));
        out.writeInt(0);
        out.writeInt(entries.length / 2);
        for (int i = 0; i < entries.length; i += 2)
        {
            Object entry = entries[i + 1];
            byte[] data = entry instanceof Sprite ? ((Sprite)entry).write() : entry instanceof Sound ? ((Sound)entry).data : (byte[])entry;
            out.writeInt(0);
            out.write(0);
            out.write(entry instanceof Sprite ? 1 : entry instanceof Sound ? 3 : 0);
            out.writeInt(data.length);
            out.write(((String)entries[i]).length());
            out.writeBytes((String)entries[i]);
            out.write(data);
        }
        out.close();
    }
}
