import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteSet
{
	public static boolean simpleMode = false;
	// Frame: A sprite at some point in an animation or a specific pose
	// Set: A collection of frames, usually all belonging to the same animation
	// Animation: A chronological series of frames

	public Image[] images;
	// Clipping rectange of the frame (only used if frameRects[i] is null)
	public short[] size;
	// Clipping rectangle of the frame (null if full image), [x,y] are relative to size, [w,h] dimensions of the sprite
	public short[][] frameRects;
	// Position, size and origin of main hit box
	public int[][] hitBoxes;
	// Position, size and origin of default hit box
	public int[] defaultHitBox;
	// Attribute data (other than from the .PNG file)
	public byte[][] frameData;
	// Tags for each frame
	public byte[] frameTags;
	// Anchor points
	public short[][] anchors;
	// Parts of frames
	public short[][][] subFrames;
	// Number of frames not counting special frames like frame 0 and mirrored frames
	public int frameCount = 0;
	// Items are in separate images and step size for tiled set
	public short[] tileStep = null;
	// Number of tiles per row in a tiled set
	public int tilesPerRow;
	// Additional data
	public byte[] auxData = null;

	private static final short[] emptyFrame = new short[4];
	
	// PNG Header/Trailer
	private static final byte[] pngHeader = new byte[] { (byte) -119, 'P', 'N', 'G', '\r', '\n', '\32', '\n' };
	private static final byte[] pngTrailer = new byte[] { 0, 0, 0, 0, 'I', 'E', 'N', 'D', (byte) -82, 'B', '`', (byte) -126 };
	
	/**
	 * Layout: frame count byte, 16-bit big-endian width and height, set tag count, tagged blocks,
	 * then per-frame data. Ends with one progress step.
	 */
	public SpriteSet(InputStream stream) throws IOException
	{
		// Width and height make up the frame rectangle
		frameCount = (short) stream.read();
		short width, height;
		size = new short[] {
			(short) 0,
			 (short) 0,
		     (short) ((stream.read() & 0xFF) << 8 | stream.read() & 0xFF),
			 (short) ((stream.read() & 0xFF) << 8 | stream.read() & 0xFF)
		};
		byte[] simplePNG = null;
		short tCount = (short) stream.read();
		byte itemMode = 0;
		// Read set data
		for (int a = 0, b; a < tCount; ++a)
		{
			// Set tags fill the first half of the step (0..128) and frames the second (128..256).
			GameStorage.updateProgress((a << 7) / tCount);
			b = (byte) stream.read();
			// Negative tags carry a 2-byte big-endian length, others a 1-byte length. Cases 1, 3
			// and 5 read a fixed amount regardless of tLength.
			int tLength = (b < 0) ? ((stream.read() & 0xFF) << 8 | stream.read() & 0xFF) :
				((short) stream.read());
			switch ((byte) b)
			{
			case -7:
			case 7: // Auxiliary data
				auxData = new byte[tLength];
				KeypadText.readFully(stream, auxData, 0, auxData.length);
				break;
			case -1: // Frame tags
				short tagCount = (short) stream.read();
				frameTags = new byte[tagCount];
				frameData = new byte[tagCount][];
				for (b = 0; b < tagCount; ++b)
				{
					frameTags[b] = (byte) ((short) stream.read());
					short bCount;
					if ((bCount = (short) stream.read()) > 0)
					{
						frameData[b] = new byte[bCount];
						KeypadText.readFully(stream, frameData[b], 0, frameData[b].length);
					}
					else
					{
						frameData[b] = null;
					}
				}
				break;
			case -2: // Simple PNG header block
				simplePNG = new byte[tLength];
				KeypadText.readFully(stream, simplePNG, 0, simplePNG.length);
				break;
			case 1: // Standard hit box
				// Hit box bytes are scaled by 16. Example: x 2, y 3, w 4, h 6 give {64, 96, 64,
				// 96, 32, 48}: center, size, half size.
				int bpBoxX = (stream.read() & 0xFF) << 4, bpBoxY = (stream.read() & 0xFF) << 4;
				width = (short) (stream.read() & 0xFF);
				height = (short) (stream.read() & 0xFF);
				width <<= 4;
				height <<= 4;
				defaultHitBox = new int[] {
					bpBoxX + (width >> 1),
					bpBoxY + (height >> 1),
					width,
					height,
					width >> 1,
					height >> 1
				};
				break;
			case 2: // Standard anchor points
				// tLength bytes hold tLength / 2 unsigned (x, y) pairs.
				anchors = new short[tLength / 2][2];
				for (b = 0; b < anchors.length; ++b)
				{
					anchors[b][0] = (short) stream.read();
					anchors[b][1] = (short) stream.read();
				}
				break;
			case 3: // Tile step size of a tiled set
				tileStep = new short[2];
				tileStep[0] = (short) stream.read();
				tileStep[1] = (short) stream.read();
				break;
			case 5: // Unpack tiles into separate images
				itemMode = 1;
				break;
			}
		}
		// Read PNGs and additional data (frames)
		images = new Image[(tileStep != null) && (itemMode == 0) ? 1 : frameCount];
		byte[] pngBuffer = null;
		int pngOffs = 0;
		frameRects = new short[frameCount][];
		for (int a = 0; a < frameRects.length; ++a)
		{
			frameRects[a] = null;
		}
		for (int a = 0; a < frameCount; ++a)
		{
			GameStorage.updateProgress(0x80 + ((a << 7) / frameCount));
			short posX = (short) stream.read();
			short posY = (short) stream.read();
			// An offset-only rectangle gets width and height 0 until a size attribute or the image
			// dimensions fill them.
			if (posX != 0 || posY != 0)
			{
				frameRects[a] = new short[] {
					posX,
					posY,
					0,
					0
				};
			}
			// Read attributes
			int[] hitBox = null;
			tCount = (short) stream.read();
			for (int c = 0, d; c < tCount; ++c)
			{
				d = (byte) stream.read();
				int dLength = (d < 0) ? ((stream.read() & 0xFF) << 8 | stream.read() & 0xFF) :
					((short) stream.read());
				switch ((byte) d)
				{
				case 1: // Hit box
					int bpBoxX = (stream.read() & 0xFF) << 4, bpBoxY = (stream.read() & 0xFF) << 4;
					width = (short) (stream.read() & 0xFF);
					height = (short) (stream.read() & 0xFF);
					width <<= 4;
					height <<= 4;
					hitBox = new int[] {
						bpBoxX + (width >> 1),
						bpBoxY + (height >> 1),
						width,
						height,
						width >> 1,
						height >> 1
					};
					break;
				case 2: // Sub-frames
					short[][] sFrames = new short[dLength / 2][2];
					for (int b2 = 0; b2 < sFrames.length; ++b2)
					{
						// Sub-frame coordinates are signed bytes, unlike anchors.
						sFrames[b2][0] = (short) ((byte) stream.read());
						sFrames[b2][1] = (short) ((byte) stream.read());
					}
					if (subFrames == null)
					{
						subFrames = new short[frameCount][][];
						for (int b2 = 0; b2 < subFrames.length; ++b2)
						{
							subFrames[a] = null;
						}
					}
					subFrames[a] = sFrames;
					break;
				case 4: // Size
					width = (short) stream.read();
					height = (short) stream.read();
					if (frameRects[a] == null)
					{
						frameRects[a] = new short[] { 0, 0, width, height };
					}
					else
					{
						frameRects[a][2] = width;
						frameRects[a][3] = height;
					}
					break;
				}
			}
			// Hit box if any
			if (hitBox != null)
			{
				if (hitBoxes == null)
				{
					hitBoxes = new int[frameCount][];
					for (int b = 0; b < frameCount; ++b)
					{
						hitBoxes[b] = null;
					}
				}
				// Frames without a hit box attribute leave their slot null. The array stays null
				// if no frame has one.
				hitBoxes[a] = (hitBox != null) ? hitBox : defaultHitBox;
			}
			// Sprite images
			if (tileStep == null || a == 0)
			{
				// Read as single blob
				int pngLength = (stream.read() & 0xFF) << 24 |
						(stream.read() & 0xFF) << 16 |
						(stream.read() & 0xFF) << 8 |
						stream.read() & 0xFF;
				// In a tiled set only frame 0 carries PNG data. The stored bytes omit the
				// signature and trailer, and the simple block goes after the first 25 bytes.
				// Example: pngLength 300 with a 40-byte simple block gives 360 bytes, with the
				// trailer at 348.
				pngBuffer = new byte[pngLength + pngHeader.length + pngTrailer.length
						+ ((simplePNG != null) ? simplePNG.length : 0)];
				// Write header (at 0)
				System.arraycopy(pngHeader, 0, pngBuffer, (pngOffs = 0), pngHeader.length);
				pngOffs += pngHeader.length;
				// Read header block
				KeypadText.readFully(stream, pngBuffer, pngOffs, 25);
				pngOffs += 25;
				// Write simplified header
				if (simplePNG != null)
				{
					System.arraycopy(simplePNG, 0, pngBuffer, pngOffs, simplePNG.length);
					pngOffs += simplePNG.length;
				}
				// Read data blocks
				KeypadText.readFully(stream, pngBuffer, pngOffs, pngLength - 25);
				// Write trailer block
				System.arraycopy(pngTrailer, 0, pngBuffer, pngOffs += pngLength - 25, pngTrailer.length);
				// Create image
				images[a] = Image.createImage(pngBuffer, 0, pngBuffer.length);
				// Clipping rectangle for full image sets
				if (tileStep == null)
				{
					// A full-image frame gets its own rectangle only if it has an offset or size,
					// or its image differs from the set size. Width and height then come from the
					// image. Otherwise getFrame falls back to size.
					if ((frameRects[a] != null) || (images[a].getWidth() != size[2]) || (images[a].getHeight() != size[3]))
					{
						if (frameRects[a] == null)
						{
							frameRects[a] = new short[] { 0, 0, (short) images[a].getWidth(), (short) images[a].getHeight() };
						}
						else
						{
							frameRects[a][2] = (short) images[a].getWidth();
							frameRects[a][3] = (short) images[a].getHeight();
						}
					}
				}
			}
			pngBuffer = null;
		}
		// Load tiled sets
		if (tileStep != null)
		{
			// Example: width 64 and step 16 give 4 tiles per row, so frame index 5 sits at (16,
			// 16).
			tilesPerRow = images[0].getWidth() / tileStep[0];
			// Unpack items
			if (itemMode != 0)
			{
				// Separate images
				Image tiledImg = images[0];
				for (int a = 0; a < frameCount; ++a)
				{
					// Tile dimensions come from that frame's rectangle or the set size. tileStep
					// is cleared afterwards so that paint uses the full-image path.
					images[a] = Image.createImage(tiledImg,
							(a % tilesPerRow) * tileStep[0], (a / tilesPerRow) * tileStep[1],
							getFrame(a + 1)[2], getFrame(a + 1)[3], 0);
				}
				// Mark as separate
				tileStep = null;
			}
		}
		GameStorage.endProgressStep();
	}

	public final void releaseImages()
	{
		if (images != null)
		{
			for (int a = 0; a < images.length; ++a)
			{
				images[a] = null;
			}
		}
	}

	public final short[] getFrame(int frameNum)
	{
		if (frameNum == 0)
		{
			return emptyFrame;
		}
		// The sign selects mirroring, and n and -n both index |n| - 1. The stored arrays are
		// returned, not copies, and frame 0 gets the shared emptyFrame.
		frameNum = (frameNum >= 0) ? (frameNum - 1) : (-frameNum - 1);
		return (frameRects != null && frameRects[frameNum] != null) ? frameRects[frameNum] : size;
	}

	public final short[][] getSubFrames(int frameNum)
	{
		if (frameNum == 0 || subFrames == null)
		{
			return null;
		}
		frameNum = (frameNum >= 0) ? (frameNum - 1) : (-frameNum - 1);
		return subFrames[frameNum];
	}

	private void drawSimple(Graphics g, int x, int y, int frameNum, boolean h)
	{
		if (frameNum != 0)
		{
			short[] frame = getFrame(frameNum);
			g.drawImage(images[(frameNum >= 0) ? (frameNum - 1) : (-frameNum - 1)], x + frame[0], y + frame[1], 0);
		}
	}
	
	public final int getFrameWidth(int frameNum)
	{
		return getFrame(frameNum)[2];
	}

	public final int getFrameHeight(int frameNum)
	{
		return getFrame(frameNum)[3];
	}

	// frameNum negative mirrors the frame (frame 0 is empty)
	public final void paint(Graphics g, int x, int y, int frameNum, boolean h)
	{
		// simpleMode applies only to sets that are not tiled.
		if (simpleMode && tileStep == null)
		{
			drawSimple(g, x,y, frameNum, h);
			return;
		}
		if (frameNum != 0)
		{
			short[] frame = getFrame(frameNum);
			if (frameNum < 0)
			{
				h = !h;
				frameNum = -frameNum - 1;
			}
			else
			{
				frameNum = frameNum - 1;
			}
			// Paint frame
			if (tileStep == null)
			{
				// Full image
				if (h)
				{
					// Adjust center offset for mirrored frame (frames have different sizes)
					g.drawRegion(images[frameNum], 0, 0, frame[2], frame[3], Sprite.TRANS_MIRROR,
							x + (size[2] - (frame[0] + frame[2])), y + frame[1], 0);
				}
				else
				{
					// Normal
					g.drawImage(images[frameNum], x + frame[0], y + frame[1], 0);
				}
			}
			else
			{
				// Tiled
				int tileY = frameNum / tilesPerRow;
				int tileX = (frameNum - tileY * tilesPerRow) * tileStep[0];
				tileY *= tileStep[1];
				int drawX, transform;
				if (h)
				{
					// The frame is mirrored within the set width. Example: width 32 with a frame
					// at x 4, w 20 draws at x + 8.
					drawX = x + (size[2] - (frame[0] + frame[2]));
					transform = Sprite.TRANS_MIRROR;
				}
				else
				{
					drawX = x + frame[0];
					transform = Sprite.TRANS_NONE;
				}
				g.drawRegion(images[0], tileX, tileY, frame[2], frame[3], transform,
						drawX, y + frame[1], 0);
			}
		}
	}
}
