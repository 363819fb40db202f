/*
 * Runs one tile-based side-scrolling level, with all of its state held in static fields. loadMap
 * reads the tiles, breakable patches, trigger rectangles, actor records and script commands from a
 * stream, then fills the 60 entity slots. Each update moves a damped, shaking camera and redraws
 * only the newly exposed strips of a wrapping off-screen tile buffer. It also activates one
 * rectangle, runs flag-driven commands, updates the entities in a y-sorted order, resolves
 * contacts and routes keys to the player. paint blits the buffer, draws the entities and effects,
 * then the HUD. setViewport must run before loadHud, and loadHud before loadMap, because loadMap's
 * entity setup reads both storages and the buffer.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Scene {
	/**
	 * Count of overlapping pairs whose attributes[1] both carry bit 0x40. It is reset and
	 * recounted by each update's contact pass.
	 */
	public static int totalHits;
	/**
	 * Pairs that actually collided during the last contact pass: hits, platform-free solid pushes
	 * and plain collisions.
	 */
	public static int pairHits;
	/**
	 * Enabled entities whose objectClass is not 2, counted while update walks the slots.
	 */
	public static int movingCount;
	public static boolean started;
	/**
	 * A fresh random value drawn at the start of each loadMap.
	 */
	public static int mapSeed;
	public static boolean visible;
	public static boolean finished;
	public static boolean firstUpdate;
	/**
	 * Twelve-bit scene flags, set by unlockFlag and by commands. update compares them with
	 * lastFlags each frame and runs the phase-1 commands when new bits appear.
	 */
	public static int flags;
	public static int lastFlags;
	public static boolean timerActive;
	/**
	 * Countdown in frames, set by a type-3 command to its argument times 20. When it drops below
	 * zero, the phase-2 commands whose id matches triggerId run.
	 */
	public static int timer;
	public static int triggerId;
	/**
	 * When set, the next update redraws the whole tile buffer through centerView instead of only
	 * the strips exposed by scrolling.
	 */
	public static boolean cameraDirty;
	/**
	 * Camera centre in position units. One 16-pixel tile is 256 units, so one pixel is 16 units
	 * and x >> 8 gives a tile column.
	 */
	public static int cameraX;
	public static int cameraY;
	/**
	 * Pixel position of the view's top-left corner in the map, recomputed by each update as
	 * (cameraX - half view) >> 4.
	 */
	public static int tileX;
	public static int tileY;
	/**
	 * Camera velocity, added each update and then damped to 160/256 of its value.
	 */
	public static int velX;
	public static int velY;
	/**
	 * Scale of the random camera jitter. Each update lowers it by shakeDecay while it is positive,
	 * so 48 with a decay of 3 lasts 16 frames.
	 */
	public static int shakeAmount;
	public static int shakeDecay;
	/**
	 * [2] and [3] hold the view size in position units, and [4] and [5] hold half of it. For a
	 * 176-pixel view, [2] is 2816 and [4] is 1408.
	 */
	public static int[] viewOffsets = new int[6];
	/**
	 * Ring buffer of tilesWide by tilesHigh tiles. Map tile column c is always drawn at (c*16) mod
	 * bufferWidth, so scrolling only repaints the columns and rows that change.
	 */
	public static Image buffer;
	public static int bufferWidth;
	public static int bufferHeight;
	/**
	 * Tiles needed to cover the screen plus one spare. A 176-pixel screen gives (175 >> 4) + 2 =
	 * 12 tiles, a 192-pixel buffer.
	 */
	public static int tilesWide;
	public static int tilesHigh;
	/**
	 * Wrapped pixel offset of the view's top-left corner inside the buffer, which paint uses as
	 * the blit origin.
	 */
	public static int offsetX;
	public static int offsetY;
	/**
	 * Map tile at the view's top-left corner. prevColumn and prevRow keep the previous frame's
	 * value, so scrollView can find the strips that became exposed.
	 */
	public static int tileColumn;
	public static int tileRow;
	public static int prevColumn;
	public static int prevRow;
	/**
	 * Ends of the background gradient that fills empty tiles, blended by map row (row << 8) /
	 * mapH. Chosen per world in loadMap.
	 */
	public static int topColor;
	public static int bottomColor;
	/**
	 * Frames left in the flash started by startShake(0). It starts at 6; update counts it down and
	 * paint draws the flash while it is positive.
	 */
	private static int cooldown;
	/**
	 * Spacing of the flash lines: 1 on the first counted frame, then doubled each frame (2, 4, 8,
	 * 16).
	 */
	private static int shakeStep;
	public static int rectCount;
	// 9 ints per rect: state, id, kind, spawn info, x, y, w, h, flag bits
	public static int[] rects = null;
	/**
	 * The single rect that updateRects examines this call. It advances by one per call and wraps
	 * to 0, so each rect is checked once every rectCount frames.
	 */
	public static int rectIndex;
	/**
	 * Base offset (index times 9) of the rect the player is inside, or -1. It is not a rect index.
	 */
	public static int activeRect;
	/**
	 * Group id of the active rect. Actor records whose group field matches it belong to that rect.
	 */
	public static int activeRectId;
	/**
	 * Counts actors spawned for the active rect, raised on each qualifying spawn. Wave and lock
	 * rects finish only when it has dropped to 0 again.
	 */
	public static int activeRectTriggers;
	/**
	 * Wave spawns still to come for an active type-1 rect, taken from the low four bits of its
	 * spawn info.
	 */
	public static int rectCounter;
	public static int rectSpawnType;
	/**
	 * Actor types for wave spawns, chosen by bits 4 and up of a type-1 rect's spawn info.
	 */
	private static int[] trackTable = {12, 9, 11, 10};
	public static int actorCount;
	// 10 ints per actor: state, group, kind, type, x, y, flag bits, three attributes
	public static int[] actors = null;
	/**
	 * Next write position for buffered actor records. It wraps at actorCount.
	 */
	private static int actorIndex;
	/**
	 * Scratch record in the 10-int actor layout. Code fills it and passes it to spawnActor with
	 * base 0; it is overwritten on every reuse.
	 */
	private static int[] tempActor = new int[10];
	public static int spawnCount;
	/**
	 * Permutation of the entity slot indices. update bubbles part of it by y each frame and walks
	 * it for updates and contacts.
	 */
	public static int[] order = null;
	/**
	 * 60 slots: 16 SceneNode from playerStart, 36 SceneActor from effectSlot, then 8 ParticleLayer
	 * from actorEnd.
	 */
	public static SceneNode[] entities = null;
	private static int particleCount;
	/**
	 * Slots of visible entities with attributes[1] bit 0x400, gathered each update (at most 16)
	 * and drawn in their own passes.
	 */
	private static int[] particleIndices = new int[16];
	public static int playerStart;
	public static int effectSlot;
	public static int actorEnd;
	public static SceneActor player;
	/**
	 * Index into stats for the player's current weapon state. A value of 0 or less lets
	 * tryStartAttack pick up any weapon.
	 */
	public static int playerState;
	/**
	 * Per-state ammo or charge. The low 11 bits hold the amount, and bit 0x800 makes the HUD bar
	 * blink empty.
	 */
	public static int[] stats = new int[6];
	public static int bombCount;
	public static int dragState;
	/**
	 * Upper bound for each stats entry, used when picking up, refilling and scaling the HUD bar.
	 * Entry 0 holds -1.
	 */
	public static final int[] maxStats = {-1, 200, 50, 100, 256, 10};
	public static final int[] statMax = {-1, 100, 25, 50, 100, 3};
	/**
	 * Slot indices of the configured particle layers, fixed by initEntities at 55, 56, 53, 54, 52
	 * and 57.
	 */
	public static int hitEffectSlot;
	public static int sparkSlot;
	public static int trailSlot;
	public static int chargeSlot;
	public static int chainSlot;
	public static int cameraSlot;
	/**
	 * Map size in tiles, read as signed bytes.
	 */
	private static int mapW;
	private static int mapH;
	/**
	 * Map width in position units minus 16. A 64-tile map gives 16384 + 16 - 32 = 16368.
	 */
	public static int mapPixelWidth;
	public static int viewX;
	public static int viewY;
	public static int viewW;
	public static int viewH;
	/**
	 * Map width divided by 32, truncated.
	 */
	public static int tileCols;
	/**
	 * One entry per tile, row-major. The low 7 bits select the sprite and bit 0x80 marks a solid
	 * tile. A non-zero high byte is the tile it becomes when broken.
	 */
	public static short[] tiles;
	/**
	 * Camera limits in position units. They cover the whole map and are applied by update unless a
	 * rect locks the camera horizontally.
	 */
	private static int minY;
	private static int maxY;
	private static int minX;
	private static int maxX;
	/**
	 * Number of marked tiles shown by paint. Their tile coordinates are stored as x,y pairs in
	 * hudPoints, and hudTimer counts the frames they have been marked.
	 */
	public static int hudRectCount;
	public static int hudTimer;
	public static int[] hudPoints = new int[8];
	/**
	 * Highlight frame in screen pixels. resetHudRect sets it to the whole view, and paint eases it
	 * toward the marked tiles.
	 */
	private static int boxTop;
	private static int boxBottom;
	private static int boxLeft;
	private static int boxRight;
	/**
	 * True while breakTile neighbours are queued. flushDirty keeps running until a flush finds
	 * that nothing new was added.
	 */
	private static boolean dirty;
	/**
	 * Frame counter for the break queues. Bit 2 picks which of dirtyA and dirtyB collects new
	 * entries, and every fourth value flushes the other list.
	 */
	private static int dirtyPhase;
	private static int dirtyCount;
	private static int[] dirtyA;
	private static int[] dirtyB;
	/**
	 * While true, update confines cameraX to scrollMin..scrollMax plus a half-tile margin, in
	 * place of the map limits.
	 */
	public static boolean scrolling;
	public static int scrollMin;
	public static int scrollMax;
	public static GameStorage hudStorage;
	public static GameStorage sceneStorage;
	public static SpriteSet tileSheet;
	public static SpriteSet hudSheetA;
	public static SpriteSet hudSheetB;
	public static SpriteSet hudSheetD;
	public static SpriteSet hudSheetC;
	public static SpriteSet hudSheetE;
	/**
	 * Size of frame 1 of hudSheetE, used to slide the side panel in and to split it.
	 */
	private static int hudBarWidth;
	private static int hudBarHeight;
	private static int hudIconHeight;
	/**
	 * hudFade ramps 0..256 toward dragState > 0, and hudFadeOut is its eased value, which moves
	 * the HUD bar.
	 */
	private static int hudFade;
	private static int hudFadeOut;
	/**
	 * statusFade ramps 0..256 and eases into statusAlpha, which slides the status icons.
	 * statusHold counts frames that keep them shown.
	 */
	private static int statusFade;
	private static int statusAlpha;
	private static int statusHold;
	/**
	 * Player flag bits inside 0x6C000000 currently shown as icons. It changes only once the icons
	 * have fully faded out.
	 */
	private static int statusMask;
	/**
	 * healthFade ramps in steps of 32 while the player has a weapon state, and its eased value
	 * healthAlpha raises the weapon icon.
	 */
	private static int healthFade;
	private static int healthAlpha;
	/**
	 * The four bits of the 0x6C000000 mask, in the order their icons are drawn left to right.
	 */
	private static int[] statusOrder = {1073741824, 536870912, 67108864, 134217728};
	/**
	 * Language-table ids. hintId indexes this table and the three parallel text arrays below.
	 */
	private static final int[] hintTextIds = {22, 23, 24, 25, 32, 34, 35, 33, 31, 30, 29, 36, 37, 38, 39, 40, 41, 42, 27, 26, 28,
			43};
	/**
	 * Glyph codes and pixel width of each hint. textClips is filled only for hints wider than the
	 * screen minus 10, and null means the hint is drawn on one line.
	 */
	public static int[][] textImages;
	public static int[] textWidths;
	public static int[][] textClips;
	/**
	 * The hint on screen. hintAge counts up to 256 and reveals glyphs, and hintTimer is the frames
	 * left before it closes.
	 */
	private static boolean hintActive;
	private static int hintId;
	private static int hintAge;
	private static int hintTimer;
	private static int commandCount;
	// 5 ints per command: phase, type, two arguments, condition and flag bits
	private static int[] commands = null;
	/**
	 * One row per actor type. applyTypeAttributes copies columns 0 to 6 into attributes 3, 13, 14,
	 * 12, 15, 9 and 1.
	 */
	public static final int[][] actorTypeAttributes;
	/**
	 * Value put into attributes[1] of a SceneNode, indexed by its attributes[0] type.
	 */
	public static final int[] nodeTypeFlags;
	public static int[] shotDamage;

	static {
		actorTypeAttributes = new int[][] {
			{10, 248, 64, 0, 256, 160, 655459},
			{10, 224, 64, 232, 40, 160, 14811239},
			{10, 256, 0, 0, 0, 0, 265280},
			{10, 0, 0, 0, 0, 120, 132176},
			{10, 224, 64, 232, 40, 160, 14811239},
			{10, 224, 64, 200, 40, 160, 71},
			{10, 0, 0, 0, 0, 0, 8390000},
			{10, 0, 0, 0, 0, 0, 8390000},
			{10, 0, 0, 0, 0, 0, 8390000},
			{10, 208, 32, 192, 16, 160, 8520545},
			{10, 232, 32, 192, 16, 160, 2097507},
			{10, 224, 448, 192, 256, 160, 10617187},
			{10, 248, 64, 0, 256, 160, 11141219},
			{10, 248, 64, 0, 256, 160, 11141219},
			{10, 208, 32, 192, 16, 160, 131427},
			{10, 208, 32, 192, 16, 160, 131427},
			{10, 224, 32, 240, 16, 160, 131939},
			{10, 256, 0, 0, 0, 0, 263232},
			{10, 256, 0, 0, 0, 0, 263232}
		};
		nodeTypeFlags = new int[] {4096, 4096, 4096, 4096, 4096, 6336, 4096, 4096, 2240};
		Scene.shotDamage = new int[] {20, 20, 8, 8, 0, 12, 40, 40, 4, 36, 36, 24, 24, 12, 12, 64, 64};
	}

	/**
	 * Stores the view rectangle, precomputes the view offsets and buffer size, and allocates the
	 * tile buffer. It also converts every hint string to glyphs once, so paintHud never measures
	 * text.
	 */
	public static final void setViewport(final int viewX1, final int viewY1, final int viewW1, final int viewH1) {
		Scene.viewX = viewX1;
		Scene.viewY = viewY1;
		Scene.viewW = viewW1;
		Scene.viewH = viewH1;
		Scene.viewOffsets[0] = 0;
		Scene.viewOffsets[1] = 0;
		// Position units are 16 per pixel, so << 4 gives the full view and << 3 gives half of it.
		Scene.viewOffsets[2] = viewW1 << 4;
		Scene.viewOffsets[3] = viewH1 << 4;
		Scene.viewOffsets[4] = viewW1 << 3;
		Scene.viewOffsets[5] = viewH1 << 3;
		Scene.tilesWide = (GameScreen.screenWidth - 1 >> 4) + 2;
		Scene.tilesHigh = (GameScreen.screenHeight - 1 >> 4) + 2;
		Scene.bufferWidth = Scene.tilesWide << 4;
		Scene.bufferHeight = Scene.tilesHigh << 4;

		System.out.println("Scene.initialize(): Make buffer");
		Scene.buffer = Image.createImage(Scene.bufferWidth, Scene.bufferHeight);
		System.out.println("Scene.initialize(): Buffer=" + Scene.buffer);

		Scene.dirty = false;
		Scene.hintActive = false;
		// Each hint is laid out once here. Only those too wide for one line get wrap data, which
		// paintHud then uses to choose how to draw.
		Scene.textImages = new int[hintTextIds.length][];
		Scene.textWidths = new int[hintTextIds.length];
		Scene.textClips = new int[hintTextIds.length][];
		KeypadText.setFontMode(129);
		for (int index = 0; index < hintTextIds.length; index++) {
			Scene.textImages[index] = KeypadText.toGlyphCodes(LanguageTable.getString(hintTextIds[index]));
			Scene.textWidths[index] = KeypadText.totalWidth(Scene.textImages[index]);
			if (Scene.textWidths[index] <= GameScreen.screenWidth - 10) {
				continue;
			}
			Scene.textClips[index] = KeypadText.wrapTextWidths(Scene.textImages[index], LanguageTable.getString(hintTextIds[index]), GameScreen.screenWidth - 10);
		}
		// Snapping clears any leftover camera velocity and forces a full buffer redraw on the next
		// update.
		setCamera(0, 0, true);
		Scene.particleCount = 0;
		Scene.playerState = 0;
		Scene.statusFade = 0;
		Scene.hudFade = 0;
	}

	/**
	 * Drops the scene arrays, the HUD and scene storages and every sprite sheet, so a new loadHud
	 * and loadMap must follow before the scene is used again.
	 */
	public static final void release() {
		releaseTiles();
		Scene.dirtyA = null;
		Scene.dirtyB = null;
		Scene.sceneStorage = null;
		Scene.hudStorage = null;
		Scene.hudSheetA = null;
		Scene.hudSheetB = null;
		Scene.hudSheetC = null;
		Scene.hudSheetD = null;
		Scene.hudSheetE = null;
		Scene.tileSheet = null;
	}

	/**
	 * Disposes every entity slot, then nulls the slot and the arrays loaded by loadMap. It expects
	 * all 60 slots filled, as initEntities leaves them.
	 */
	public static final void releaseTiles() {
		if (Scene.entities != null) {
			for (int index = 0; index < Scene.entities.length; index++) {
				Scene.entities[index].dispose();
				Scene.entities[index] = null;
			}
			Scene.entities = null;
		}
		Scene.order = null;
		Scene.actors = null;
		Scene.rects = null;
		Scene.commands = null;
	}

	/**
	 * Takes the HUD and scene storages and caches frame sizes. This must run before loadMap,
	 * because initEntities and spawnActor pass both storages to setSprite.
	 */
	public static final void loadHud(
		final GameStorage hudData,
		final GameStorage sceneData) {
		Scene.hudStorage = hudData;
		Scene.hudSheetA = (SpriteSet)Scene.hudStorage.getEntry("G0");
		Scene.hudSheetB = (SpriteSet)Scene.hudStorage.getEntry("G1");
		Scene.hudSheetC = (SpriteSet)Scene.hudStorage.getEntry("G2");
		Scene.hudSheetD = (SpriteSet)Scene.hudStorage.getEntry("G3");
		Scene.hudSheetE = (SpriteSet)Scene.hudStorage.getEntry("G4");
		Scene.hudBarWidth = Scene.hudSheetE.getFrameWidth(1);
		Scene.hudBarHeight = Scene.hudSheetE.getFrameHeight(1);
		Scene.hudIconHeight = Scene.hudSheetC.getFrameHeight(1);
		Scene.sceneStorage = sceneData;
		Scene.tileSheet = (SpriteSet)Scene.sceneStorage.getEntry("T0");
	}

	/**
	 * Reads the level in a fixed order: size, tiles, breakable patches, rects, immediate actors,
	 * buffered actors, commands. It then restores the player's weapon state from the save data.
	 * Any exception aborts the load and is passed to Main.showError.
	 */
	public static final void loadMap(final DataInputStream stream) {
		try {
			mapSeed = Main.random.nextInt();
			// Starts a progress step, and updateProgress reports each row as a 0..256 fraction.
			GameStorage.nextProgressStep(4);
			GameFlow.difficulty = 0;
			hintActive = false;
			visible = false;
			finished = false;
			firstUpdate = true;
			timerActive = false;
			GameFlow.returnWorld = -1;
			lastFlags = 0;
			flags = 0;
			activeRectTriggers = 0;
			activeRect = -1;
			activeRectId = -1;
			scrolling = false;
			actorIndex = 0;
			// Signed bytes, so each map dimension read here is at most 127 tiles.
			mapW = stream.readByte();
			mapH = stream.readByte();
			tileCols = mapW / 32;
			// The camera's horizontal limit minX..maxX is set further down, after the actors are
			// loaded.
			mapPixelWidth = (mapW << 8) + 16 - 32;
			minY = 0;
			maxY = mapH << 8;
			tiles = new short[mapW * mapH];
			int tileIndex = 0;
			for (int row = 0; row < mapH; row++) {
				GameStorage.updateProgress((row << 8) / mapH);
				for (int col = 0; col < mapW; col++) {
					// Masking keeps tile bytes 128..255 positive, so the solid bit 0x80 survives
					// the short.
					tiles[tileIndex++] = (short)(stream.readByte() & 0xff);
				}
			}
			GameStorage.endProgressStep();
			// patches of breakable tiles, stored in the high byte of each tile
			byte triggerCount = stream.readByte();
			// The largest patch area sets the length of both break queues, which bounds how many
			// neighbours can wait at once.
			int maxArea = 0;
			if (triggerCount > 0) {
				for (int t = 0; t < triggerCount; t++) {
					final byte tx = stream.readByte();
					final byte ty = stream.readByte();
					final byte tw = stream.readByte();
					final byte th = stream.readByte();
					int area;
					if ((area = tw * th) > maxArea) {
						maxArea = area;
					}
					// The patch values fill the rectangle row by row at tiles (tx+dx, ty+dy). No
					// bounds check is made against the map.
					for (int dy = 0; dy < th; dy++) {
						for (int dx = 0; dx < tw; dx++) {
							final int tileAt = (ty + dy) * Scene.mapW + tx + dx;
							final byte value = stream.readByte();
							// The compound assignment narrows back to short, so the patch byte
							// ends up in the high half of the tile. This is the tile breakTile
							// leaves behind.
							Scene.tiles[tileAt] |= value << 8;
						}
					}
				}
			}
			// With no patches these are empty arrays, so markDirty can store nothing.
			Scene.dirtyA = new int[maxArea];
			Scene.dirtyB = new int[maxArea];
			GameStorage.endProgressStep();
			// Rects are read before the entity slots are built. The slots must exist before the
			// next read, because those actors spawn immediately.
			setRectCount(stream.readShort());
			loadRects(stream);
			initEntities();
			// This count is read inline: these actors are spawned at once with mode 0, so a type-0
			// record here becomes the player.
			loadActors(stream, 0, stream.readShort());
			// This group is kept as records in actors, and updateRects spawns it later by group
			// id.
			setActorCount(stream.readShort());
			loadActors(stream, 1, Scene.actorCount);
			Scene.minX = 0;
			Scene.maxX = Scene.mapW << 8;
			setCommandCount(stream.readShort());
			if (Scene.commands != null) {
				for (int i = 0; i < Scene.commands.length; i += 5) {
					Scene.commands[i + 0] = stream.readByte();
					Scene.commands[i + 1] = stream.readByte();
					Scene.commands[i + 2] = stream.readShort();
					Scene.commands[i + 3] = stream.readShort();
					Scene.commands[i + 4] = stream.readInt();
				}
			}
			// Restores what saveState stored. Scene.player must already have been set by the
			// immediate actor group above.
			Scene.player.stateVars[3] = GameStorage.saveGame[4];
			Scene.playerState = GameStorage.saveGame[2];
			Scene.stats[Scene.playerState] = GameStorage.saveGame[3];
			Scene.bombCount = GameStorage.saveGame[5];
			// Background gradient colours depend on the loaded world.
			if (GameFlow.loadedWorld == 0) {
				Scene.topColor = 266288;
				Scene.bottomColor = 1322605;
			} else {
				Scene.topColor = 10859474;
				Scene.bottomColor = 8873573;
			}
		} catch (Exception ex) {
			Main.showError("Scene::loadMap - " + ex, ex);
		}
	}

	/**
	 * Reads count actor records in the 10-int layout. Mode 1 stores them into the actors ring at
	 * actorIndex and throws if a slot already holds one. Mode 0 spawns each at once through
	 * tempActor. With count 0 the loop never divides by it.
	 */
	public static final void loadActors(final DataInputStream stream,
		final int mode,
		final int count) {
		try {
			if (mode == 1) {// buffered
				for (int i = 0; i < count; i++) {
					GameStorage.updateProgress((i << 8) / count);
					final int baseIndex = Scene.actorIndex * 10;
					if (Scene.actors[baseIndex + 0] != 0) {
						throw new Exception(
							"Scene::loadActors(): Buffered actors inconsistancy failure!");
					}
					// State 1 marks a record that is waiting to be spawned.
					Scene.actors[baseIndex + 0] = 1;
					Scene.actors[baseIndex + 1] = stream.readByte();
					Scene.actors[baseIndex + 2] = stream.readByte();
					Scene.actors[baseIndex + 3] = stream.readByte();
					Scene.actors[baseIndex + 4] = stream.readInt();
					Scene.actors[baseIndex + 5] = stream.readInt();
					Scene.actors[baseIndex + 6] = stream.readInt();
					// The three attribute bytes are read unsigned.
					Scene.actors[baseIndex + 7] = stream.readByte() & 0xff;
					Scene.actors[baseIndex + 8] = stream.readByte() & 0xff;
					Scene.actors[baseIndex + 9] = stream.readByte() & 0xff;
					Scene.actorIndex++;
					// The write position wraps, so loading exactly actorCount records returns it
					// to 0.
					if (Scene.actorIndex >= Scene.actorCount) {
						Scene.actorIndex = 0;
					}
				}
			} else if (mode == 0) {// spawned immediately
				for (int i = 0; i < count; i++) {
					GameStorage.updateProgress((i << 8) / count);
					Scene.tempActor[0] = 1;
					Scene.tempActor[1] = stream.readByte();
					Scene.tempActor[2] = stream.readByte();
					Scene.tempActor[3] = stream.readByte();
					Scene.tempActor[4] = stream.readInt();
					Scene.tempActor[5] = stream.readInt();
					Scene.tempActor[6] = stream.readInt();
					Scene.tempActor[7] = stream.readByte() & 0xff;
					Scene.tempActor[8] = stream.readByte() & 0xff;
					Scene.tempActor[9] = stream.readByte() & 0xff;
					spawnActor(Scene.tempActor, 0, 0);
				}
			}
		} catch (Exception ex) {
			Main.showError("Scene::loadActors() - " + ex, ex);
		}
		// The progress step is closed even after an error.
		GameStorage.endProgressStep();
	}

	/**
	 * Reads rectCount rects into the 9-int layout. Each starts in state 0, which updateRects
	 * treats as not yet completed, and the scan position and active rect are reset.
	 */
	public static final void loadRects(final DataInputStream stream) {
		try {
			Scene.activeRect = -1;
			int index = Scene.rectIndex = 0;
			for (int i = 0; i < Scene.rectCount; i++) {
				Scene.rects[index + 0] = 0;
				Scene.rects[index + 1] = stream.readByte();
				Scene.rects[index + 2] = stream.readByte();
				Scene.rects[index + 3] = stream.readByte();
				Scene.rects[index + 4] = stream.readInt();
				Scene.rects[index + 5] = stream.readInt();
				Scene.rects[index + 6] = stream.readInt();
				Scene.rects[index + 7] = stream.readInt();
				Scene.rects[index + 8] = stream.readInt();
				index += 9;
			}
		} catch (Exception ex) {
			Main.showError("Scene::loadSceneRects - " + ex, ex);
		}
	}

	/**
	 * With a count of 0 the rects array is left as it is, null after releaseTiles, and updateRects
	 * then does nothing.
	 */
	public static final void setRectCount(final short count) {
		Scene.rectCount = count;
		if (Scene.rectCount > 0) {
			Scene.rects = new int[Scene.rectCount * 9];
		}
	}

	/**
	 * A count of 0 gives an empty array, and the rect loops then find no actors.
	 */
	public static final void setActorCount(final short count) {
		Scene.actorCount = count;
		Scene.actors = new int[Scene.actorCount * 10];
	}

	/**
	 * Commands are null unless the count is positive, and runTriggers walks only commandCount
	 * entries.
	 */
	public static final void setCommandCount(final short count) {
		if ((Scene.commandCount = count) > 0) {
			Scene.commands = new int[count * 5];
			return;
		}
		Scene.commands = null;
	}

	/**
	 * Builds the fixed slot layout: nodes 0..15, actors 16..51, particle layers 52..59. Six of the
	 * layers are configured, at 52..57, and the last two keep their defaults. order starts as the
	 * identity.
	 */
	public static final void initEntities() {
		Scene.entities = new SceneNode[60];
		Scene.order = new int[60];
		for (int i = 0; i < Scene.order.length; i++) {
			Scene.order[i] = i;
		}
		int index = 0;
		Scene.playerStart = 0;
		int n = 0;
		while (n < 16) {
			Scene.entities[index] = new SceneNode();
			++n;
			++index;
		}
		Scene.effectSlot = index;
		int m = 0;
		while (m < 36) {
			Scene.entities[index] = new SceneActor();
			++m;
			++index;
		}
		Scene.actorEnd = index;
		int k = 0;
		while (k < 8) {
			Scene.entities[index] = new ParticleLayer();
			++k;
			++index;
		}
		// Layer slots are handed out in sequence from actorEnd: chain 52, trail 53, charge 54, hit
		// 55, spark 56, camera 57.
		int nextSlot = index = Scene.actorEnd;
		Scene.chainSlot = nextSlot++;
		final ParticleLayer chainLayer = (ParticleLayer)Scene.entities[Scene.chainSlot];
		chainLayer.enabled = true;
		chainLayer.setCapacity(64);
		chainLayer.setType(4);
		chainLayer.setAttribute(1, 65536);
		chainLayer.particleTypes = ParticleLayer.colorTable;
		Scene.trailSlot = nextSlot++;
		final ParticleLayer trailLayer = (ParticleLayer)Scene.entities[Scene.trailSlot];
		trailLayer.enabled = true;
		trailLayer.setCapacity(32);
		trailLayer.setSprite(2, Scene.sceneStorage, Scene.hudStorage);
		trailLayer.setType(2);
		trailLayer.setAttribute(3, 10);
		trailLayer.frameIndex = 1;
		trailLayer.particleTypes = ParticleLayer.dustFrameTable;
		Scene.chargeSlot = nextSlot++;
		final ParticleLayer chargeLayer = (ParticleLayer)Scene.entities[Scene.chargeSlot];
		chargeLayer.enabled = true;
		chargeLayer.setCapacity(16);
		chargeLayer.setSprite(3, Scene.sceneStorage, Scene.hudStorage);
		chargeLayer.setType(3);
		chargeLayer.frameIndex = 0;
		chargeLayer.particleTypes = ParticleLayer.smokeFrameTable;
		Scene.hitEffectSlot = nextSlot++;
		final ParticleLayer hitLayer = (ParticleLayer)Scene.entities[Scene.hitEffectSlot];
		hitLayer.enabled = true;
		hitLayer.setCapacity(64);
		hitLayer.setAttribute(3, 10);
		hitLayer.setSprite(0, Scene.sceneStorage, Scene.hudStorage);
		hitLayer.setType(0);
		hitLayer.particleTypes = ParticleLayer.particleFrameTable;
		Scene.sparkSlot = nextSlot++;
		final ParticleLayer sparkLayer = (ParticleLayer)Scene.entities[Scene.sparkSlot];
		sparkLayer.enabled = true;
		sparkLayer.setCapacity(16);
		sparkLayer.setAttribute(3, 10);
		sparkLayer.setSprite(1, Scene.sceneStorage, Scene.hudStorage);
		sparkLayer.setType(1);
		sparkLayer.frameIndex = 1;
		sparkLayer.particleTypes = ParticleLayer.sparkFrameTable;
		Scene.cameraSlot = nextSlot;
		final ParticleLayer cameraLayer = (ParticleLayer)Scene.entities[Scene.cameraSlot];
		cameraLayer.enabled = true;
		cameraLayer.setCapacity(8);
		cameraLayer.setSprite(3, Scene.sceneStorage, Scene.hudStorage);
		cameraLayer.setType(3);
		cameraLayer.frameIndex = 0;
		cameraLayer.particleTypes = ParticleLayer.smokeFrameTable;
	}

	/**
	 * Puts record data[baseIndex..+9] into the first free slot of the range set by the kind field.
	 * Kind 1 uses the 36 actors from effectSlot and kind 0 the 16 nodes from playerStart. It
	 * returns the slot, or -1 when the record is not waiting (state 1), the kind is neither, or
	 * the range is full.
	 */
	public static final int spawnActor(final int[] data, final int baseIndex, final int mode) {
		if (data[baseIndex + 0] == 1) {
			if (data[baseIndex + 2] == 1) {
				int index = Scene.effectSlot;
				int n = 0;
				while (n < 36) {
					if (!Scene.entities[index].enabled) {
						final SceneActor actor;
						(actor = (SceneActor)Scene.entities[index]).setAttribute(7, index);
						actor.setAttribute(2, data[baseIndex + 1]);
						// The low 6 bits of the type field pick the type and sprite, and bit 0x40
						// makes the record one-shot.
						actor.setType(data[baseIndex + 3] & 0x3f);
						actor.setSprite(data[baseIndex + 3] & 0x3f, Scene.sceneStorage, Scene.hudStorage);
						// applyTypeAttributes looks the type up through attribute 0, which it
						// reads after setType.
						applyTypeAttributes(actor);
						actor.posX = data[baseIndex + 4];
						actor.posY = data[baseIndex + 5];
						actor.setAttribute(10, data[baseIndex + 6]);
						actor.setAttribute(4, data[baseIndex + 7]);
						actor.setAttribute(5, data[baseIndex + 8]);
						actor.setAttribute(6, data[baseIndex + 9]);
						// reset runs after position and attributes are set, then mode decides how
						// the entity is linked back.
						actor.reset();
						// Mode 1 flags the entity with 0x8 and keeps the record's base in
						// attribute 8, so the entity stays tied to its entry in actors.
						if (mode == 1) {
							actor.attributes[1] |= 0x8;
							actor.setAttribute(8, baseIndex);
						} else {
							actor.setAttribute(8, -1);
							// A type-0 actor spawned directly becomes the player, and the camera
							// snaps to it.
							if ((data[baseIndex + 3] & 0x3f) == 0) {
								Scene.player = actor;
								Scene.setCamera(Scene.player.posX, Scene.player.posY, true);
							}
						}
						actor.enabled = true;
						// State 3 marks the record as spawned. For one-shot records it becomes 3 &
						// 2 = 2. In both cases the record is no longer in state 1, so the rect
						// code will not spawn it again.
						data[baseIndex + 0] = 3;
						if ((data[baseIndex + 3] & 0x40) != 0x0) {
							data[baseIndex + 0] &= 0x2;
						}
						return index;
					}
					++n;
					++index;
				}
			} else if (data[baseIndex + 2] == 0) {
				int index = Scene.playerStart;
				int n = 0;
				while (n < 16) {
					if (!Scene.entities[index].enabled) {
						final SceneNode node;
						(node = Scene.entities[index]).setAttribute(7, index);
						node.setAttribute(2, data[baseIndex + 1]);
						node.setType(data[baseIndex + 3] & 0x3f);
						node.setSprite(data[baseIndex + 3] & 0x3f, Scene.sceneStorage, Scene.hudStorage);
						node.posX = data[baseIndex + 4];
						node.posY = data[baseIndex + 5];
						node.setAttribute(10, data[baseIndex + 6]);
						// Nodes take their attribute 1 flags from nodeTypeFlags rather than from
						// actorTypeAttributes.
						node.attributes[1] = Scene.nodeTypeFlags[node.attributes[0]];
						node.setAttribute(4, data[baseIndex + 7]);
						node.setAttribute(5, data[baseIndex + 8]);
						node.setAttribute(6, data[baseIndex + 9]);
						node.reset();
						if (mode == 1) {
							node.attributes[1] |= 0x8;
							node.setAttribute(8, baseIndex);
						}
						node.enabled = true;
						data[baseIndex + 0] = 3;
						if ((data[baseIndex + 3] & 0x40) != 0x0) {
							data[baseIndex + 0] &= 0x2;
						}
						return index;
					}
					++n;
					++index;
				}
			}
		}
		return -1;
	}

	/**
	 * Copies the type's row of actorTypeAttributes into the actor's attributes. Types at or beyond
	 * the table's 19 rows keep whatever attributes they had.
	 */
	public static final void applyTypeAttributes(final SceneActor actor) {
		int type;
		if ((type = actor.getAttribute(0)) < Scene.actorTypeAttributes.length) {
			actor.setAttribute(3, Scene.actorTypeAttributes[type][0]);
			actor.setAttribute(1, Scene.actorTypeAttributes[type][6]);
			actor.setAttribute(14, Scene.actorTypeAttributes[type][2]);
			actor.setAttribute(12, Scene.actorTypeAttributes[type][3]);
			actor.setAttribute(15, Scene.actorTypeAttributes[type][4]);
			actor.setAttribute(13, Scene.actorTypeAttributes[type][1]);
			actor.setAttribute(9, Scene.actorTypeAttributes[type][5]);
		}
	}

	/**
	 * Checks one rect per call, then services the active rect. A rect in state 0 whose condition
	 * bits pass becomes active when the player stands inside it and no rect is active; it then
	 * spawns its group and may lock the camera. Otherwise it pre-spawns group actors near the view
	 * once it is on screen.
	 */
	public static final void updateRects() {
		if (Scene.rects != null) {
			final int base = Scene.rectIndex * 9;
			if (Scene.rects[base + 0] == 0 && checkFlagBits(134217728, Scene.rects[base + 8])) {
				final int rx = Scene.rects[base + 4];
				final int ry = Scene.rects[base + 5];
				final int rw = Scene.rects[base + 6];
				final int rh = Scene.rects[base + 7];
				// Centre of the rect, used to test whether the rect is within half a view of the
				// camera.
				final int cx = rx + (rw >> 1);
				final int cy = ry + (rh >> 1);
				if (Scene.activeRect == -1 && Scene.player.posX >= rx && Scene.player.posY >= ry && Scene.player.posX < rx + rw && Scene.player.posY < ry + rh) {
					if (Scene.actors != null) {
						int actorBase = 0;
						Scene.activeRectId = Scene.rects[base + 1];
						Scene.activeRectTriggers = 0;
						int n = 0;
						while (true) {
							// The scan skips to the first record of this group and spawns the
							// contiguous run that follows. Records of one group therefore have to
							// be stored together.
							if (n < Scene.actorCount) {
								if (Scene.actors[actorBase + 1] != Scene.activeRectId) {
									actorBase += 10;
									++n;
									continue;
								}
								do {
									final int spawned;
									// Only spawns that land in an objectClass 1 entity with
									// attribute bit 0x20 count toward the rect's completion.
									if (Scene.actors[actorBase + 0] == 1 && checkFlagBits(402653184, Scene.actors[actorBase + 6]) && (spawned = spawnActor(Scene.actors, actorBase, 1)) != -1 && Scene.entities[spawned].objectClass == 1 && (Scene.entities[spawned].attributes[1] & 0x20) != 0x0) {
										++Scene.activeRectTriggers;
									}
									actorBase += 10;
									++n;
								} while (n < Scene.actorCount && Scene.actors[actorBase + 1] == Scene.activeRectId);
							}
							// Type 1 is a wave rect: the low nibble gives the spawn count and the
							// next nibble picks the actor type from trackTable. Both type 1 and
							// type 2 lock the camera to the rect's width.
							if (Scene.rects[base + 2] == 1) {
								Scene.rectCounter = (Scene.rects[base + 3] & 0xF);
								Scene.rectSpawnType = Scene.trackTable[Scene.rects[base + 3] >> 4 & 0xF];
								Scene.scrolling = true;
								Scene.scrollMin = rx;
								Scene.scrollMax = rx + rw;
								break;
							}
							if (Scene.rects[base + 2] == 2) {
								Scene.scrolling = true;
								Scene.scrollMin = rx;
								Scene.scrollMax = rx + rw;
								break;
							}
							break;
						}
					}
					// Stored as a base offset, which the service code below uses to read fields
					// directly.
					Scene.activeRect = base;
					// Sets the flag bits the rect carries for kind 0x01000000, which updateRects
					// uses on entering.
					unlockFlag(16777216, Scene.rects[base + 8]);
				} else if (Scene.activeRectId != Scene.rects[base + 1] && Math.abs(Scene.cameraX - cx) <= Scene.viewOffsets[4] + (rw >> 1) && Math.abs(Scene.cameraY - cy) <= Scene.viewOffsets[5] + (rh >> 1)) {
					// Horizontal reach is half a view plus 4 tiles. Vertically it is half a view
					// plus 1.5 tiles around a point 1.25 tiles below the camera.
					final int rangeX = Scene.viewOffsets[4] + 256 * 4;
					final int rangeY = Scene.viewOffsets[5] + 256 + 128;
					final int centerY = Scene.cameraY + 256 + 64;
					int actorBase = 0;
					for (int n = 0; n < Scene.actorCount; ++n) {
						if (Scene.actors[actorBase + 1] == Scene.rects[base + 1]) {
							do {
								if (Scene.actors[actorBase + 0] == 1 && checkFlagBits(402653184, Scene.actors[actorBase + 6]) && Math.abs(Scene.cameraX - Scene.actors[actorBase + 4]) < rangeX && Math.abs(centerY - Scene.actors[actorBase + 5]) < rangeY) {
									spawnActor(Scene.actors, actorBase, 1);
								}
								actorBase += 10;
								++n;
							} while (n < Scene.actorCount && Scene.actors[actorBase + 1] == Scene.rects[base + 1]);
							break;
						}
						actorBase += 10;
					}
				}
			}
			// Round-robin step: update's first frame loops this until it wraps, so every rect is
			// checked once.
			if (++Scene.rectIndex >= Scene.rectCount) {
				Scene.rectIndex = 0;
			}
			// The active rect is serviced every frame, whichever rect the scan examined.
			if (Scene.activeRect != -1) {
				final int rx = Scene.rects[Scene.activeRect + 4];
				final int ry = Scene.rects[Scene.activeRect + 5];
				final int rw = Scene.rects[Scene.activeRect + 6];
				final int rh = Scene.rects[Scene.activeRect + 7];
				switch (Scene.rects[Scene.activeRect + 2]) {
					case 0: {
						// Type 0 releases as soon as the player leaves its bounds, setting its
						// kind-0x02000000 exit flags.
						if (Scene.player.posX < rx || Scene.player.posX > rx + rw || Scene.player.posY < ry || Scene.player.posY > ry + rh) {
							unlockFlag(33554432, Scene.rects[Scene.activeRect + 8]);
							Scene.activeRect = -1;
							Scene.activeRectId = -1;
							Scene.scrolling = false;
							break;
						}
						break;
					}
					case 1: {
						// A wave ends once all spawns are used and the counted actors are gone.
						// Raising the rect's state above 0 keeps it from activating again.
						if (Scene.rectCounter <= 0) {
							if (Scene.activeRectTriggers <= 0) {
								unlockFlag(33554432, Scene.rects[Scene.activeRect + 8]);
								++Scene.rects[Scene.activeRect + 0];
								Scene.activeRect = -1;
								Scene.activeRectId = -1;
								Scene.scrolling = false;
								break;
							}
							break;
						} else {
							// At most two counted wave actors are alive at once, and the counter
							// only moves when a spawn is attempted.
							if (Scene.activeRectTriggers >= 2) {
								break;
							}
							// spawn the next wave actor just outside the view, alternating sides
							final int dir = ((Scene.rectCounter & 0x1) == 0x0) ? 1 : 0;
							int offset;
							if (dir != 0) {
								offset = -(256 + Scene.viewOffsets[4]);
							} else {
								offset = 256 + Scene.viewOffsets[4];
							}
							Scene.tempActor[4] = Scene.cameraX + offset;
							// A landed player gives the top of their tile minus one unit: posY
							// 5000 becomes 4864 - 1 = 4863. Otherwise the actor appears 64 units
							// above the player.
							Scene.tempActor[5] = (Scene.player.landed ? ((Scene.player.posY & 0xFFFFFF00) - 1) : (Scene.player.posY - 64));
							// A solid spawn tile skips the spawn, but the counter below still
							// drops, so a blocked wave slot is lost.
							if (!isSolid(Scene.tempActor[4] >> 8, Scene.tempActor[5] >> 8) && Scene.tempActor[5] != -1) {
								Scene.tempActor[0] = 1;
								Scene.tempActor[1] = -1;
								Scene.tempActor[2] = 1;
								Scene.tempActor[3] = Scene.rectSpawnType;
								Scene.tempActor[6] = 0;
								Scene.tempActor[7] = 0;
								Scene.tempActor[8] = 0;
								Scene.tempActor[9] = 0;
								int spawned;
								if ((spawned = spawnActor(Scene.tempActor, 0, 0)) != -1) {
									// The spawned actor takes the rect's group id, so it counts
									// with the active rect.
									Scene.entities[spawned].attributes[2] = Scene.activeRectId;
									final SceneNode sceneNode = Scene.entities[spawned];
									int velX;
									if (dir != 0) {
										velX = 64;
									} else {
										velX = -64;
									}
									sceneNode.velX = velX;
									if (dir == 0) {
										Scene.entities[spawned].flags |= 0x8;
									}
									++Scene.activeRectTriggers;
								}
							}
							--Scene.rectCounter;
							return;
						}
					}
					// A lock rect ends when its counted actors are gone and turns into type 0. It
					// stays in state 0.
					case 2: {
						if (Scene.activeRectTriggers <= 0) {
							unlockFlag(33554432, Scene.rects[Scene.activeRect + 8]);
							Scene.rects[Scene.activeRect + 2] = 0;
							Scene.activeRect = -1;
							Scene.activeRectId = -1;
							Scene.scrolling = false;
							break;
						}
						break;
					}
				}
			}
		}
	}

	/**
	 * Moves the camera centre and schedules a full buffer redraw. With snap, camera velocity is
	 * also cleared so no drift follows.
	 */
	public static final void setCamera(final int x, final int y, final boolean snap) {
		Scene.cameraX = x;
		Scene.cameraY = y;
		Scene.cameraDirty = true;
		if (snap) {
			Scene.velY = 0;
			Scene.velX = 0;
		}
	}

	/**
	 * Repaints the whole ring buffer for a view centred on x,y. Each tile is drawn at (column*16)
	 * mod bufferWidth, the same place scrollView later uses. Empty tiles, and tiles whose auxData
	 * entry is non-zero, first get the gradient colour of their map row.
	 */
	public static final void centerView(final int x, final int y) {
		final int left = x - Scene.viewOffsets[4];
		final int top = y - Scene.viewOffsets[5];
		Scene.tileColumn = left >> 8;
		Scene.tileRow = top >> 8;
		final int px = left >> 4;
		final int py = top >> 4;
		// Pixel offset of the view inside the ring. With a 192-pixel buffer and a left edge at
		// pixel 500, it is 500 mod 192 = 116.
		Scene.offsetX = px % Scene.bufferWidth;
		Scene.offsetY = py % Scene.bufferHeight;
		System.out.println("Scene.setPosition(): buffer=" + Scene.buffer);
		final Graphics graphics = Scene.buffer.getGraphics();
		int startX = (Scene.tileColumn << 4) % Scene.bufferWidth;
		int startY = (Scene.tileRow << 4) % Scene.bufferHeight;
		int rowBase = Scene.tileRow * Scene.mapW;
		for (int row = 0; row < Scene.tilesHigh; row++) {
			// Rows past the end of the map are left unpainted.
			if (rowBase < Scene.tiles.length) {
				for (int col = 0; col < Scene.tilesWide; col++) {
					final int drawX = (startX + (col << 4)) % Scene.bufferWidth;
					int index;
					if ((index = rowBase + (col + Scene.tileColumn)) < Scene.tiles.length) {
						short tile;
						if ((tile = (short)(Scene.tiles[index] & 0x7f)) == 0 || Scene.tileSheet.auxData[tile] != 0) {
							graphics.setColor(KeypadText.blendColor(Scene.topColor, Scene.bottomColor, (Scene.tileRow + row << 8) / Scene.mapH));
							graphics.fillRect(drawX, startY, 16, 16);
						}
						if (tile > 0) {
							Scene.tileSheet.paint(graphics, drawX, startY, tile, false);
						}
					}
				}
			}
			startY = (startY + 16) % Scene.bufferHeight;
			rowBase += Scene.mapW;
		}
	}

	/**
	 * Updates the ring buffer after a scroll by repainting only the columns and rows that came
	 * into view. Example: tilesWide 12 and a move from column 9 to 10 repaints column 21 alone, at
	 * pixel 336 mod 192 = 144, the spot column 9 used.
	 */
	public static final void scrollView(final int x, final int y) {
		final int left = x - Scene.viewOffsets[4];
		final int top = y - Scene.viewOffsets[5];
		Scene.prevColumn = Scene.tileColumn;
		Scene.prevRow = Scene.tileRow;
		Scene.tileColumn = left >> 8;
		Scene.tileRow = top >> 8;
		final int px = left >> 4;
		final int py = top >> 4;
		Scene.offsetX = px % Scene.bufferWidth;
		Scene.offsetY = py % Scene.bufferHeight;
		final Graphics graphics = Scene.buffer.getGraphics();
		if (Scene.tileColumn - Scene.prevColumn != 0) {
			int from;
			int to;
			if (Scene.tileColumn > Scene.prevColumn) {
				// Moving right exposes columns prevColumn + tilesWide through tileColumn +
				// tilesWide - 1. Moving left exposes tileColumn through prevColumn - 1.
				from = Scene.prevColumn + Scene.tilesWide;
				to = Scene.tileColumn + Scene.tilesWide - 1;
			} else {
				from = Scene.tileColumn;
				to = Scene.prevColumn - 1;
			}
			// The strip is clipped to the map's last column.
			if (to >= Scene.mapW) {
				to = Scene.mapW - 1;
			}
			int dy = (Scene.tileRow << 4) % Scene.bufferHeight;
			int rowBase = Scene.tileRow * Scene.mapW;
			for (int row = 0; row < Scene.tilesHigh; row++) {
				if (rowBase < Scene.tiles.length) {
					for (int col = from; col <= to; col++) {
						// The buffer x comes straight from the map column, matching centerView's
						// mapping.
						final int drawX = (col << 4) % Scene.bufferWidth;
						int index;
						if ((index = rowBase + col) < Scene.tiles.length) {
							short tile;
							if ((tile = (short)(Scene.tiles[index] & 0x7f)) == 0 || Scene.tileSheet.auxData[tile] != 0) {
								graphics.setColor(KeypadText.blendColor(Scene.topColor, Scene.bottomColor, (Scene.tileRow + row << 8) / Scene.mapH));
								graphics.fillRect(drawX, dy, 16, 16);
							}
							if (tile > 0) {
								Scene.tileSheet.paint(graphics, drawX, dy, tile, false);
							}
						}
					}
				}
				rowBase += Scene.mapW;
				dy = (dy + 16) % Scene.bufferHeight;
			}
		}
		// Rows are handled separately from columns, so a diagonal move repaints both strips.
		if (Scene.tileRow - Scene.prevRow != 0) {
			int from;
			int to;
			if (Scene.tileRow > Scene.prevRow) {
				from = Scene.prevRow + Scene.tilesHigh;
				to = Scene.tileRow + Scene.tilesHigh - 1;
			} else {
				from = Scene.tileRow;
				to = Scene.prevRow - 1;
			}
			if (to >= Scene.mapH) {
				to = Scene.mapH - 1;
			}
			int dx = Scene.tileColumn << 4;
			int dy = (from << 4) % Scene.bufferHeight;
			for (int row = from; row <= to; row++) {
				final int rowBase;
				if ((rowBase = row * Scene.mapW) < Scene.tiles.length) {
					for (int col = 0; col < Scene.tilesWide; col++) {
						final int drawX = (dx + (col << 4)) % Scene.bufferWidth;
						int index;
						if ((index = rowBase + (col + Scene.tileColumn)) < Scene.tiles.length) {
							short tile;
							if ((tile = (short)(Scene.tiles[index] & 0x7f)) == 0 || Scene.tileSheet.auxData[tile] != 0) {
								graphics.setColor(KeypadText.blendColor(Scene.topColor, Scene.bottomColor, (row << 8) / Scene.mapH));
								graphics.fillRect(drawX, dy, 16, 16);
							}
							if (tile > 0) {
								Scene.tileSheet.paint(graphics, drawX, dy, tile, false);
							}
						}
					}
				}
				dy = (dy + 16) % Scene.bufferHeight;
			}
			return;
		}
	}

	/**
	 * Kind 0 starts the 6-frame flash and a shake of 48 decaying by 3 (16 frames), plus a sound
	 * and a 500 ms vibration. Kind 1 shakes at 48 decaying by 6 (8 frames) with a shorter
	 * vibration. Any other kind does nothing.
	 */
	public static final void startShake(final int kind) {
		switch (kind) {
			case 0: {
				Scene.cooldown = 6;
				Scene.shakeAmount = 48;
				Scene.shakeDecay = 3;
				GameScreen.scheduleTrack(4, false, true);
				GameScreen.vibrate(500);
				return;
			}
			case 1: {
				Scene.shakeAmount = 48;
				Scene.shakeDecay = 6;
				GameScreen.vibrate(200);
				break;
			}
			default: {
				break;
			}
		}
	}

	/**
	 * One scene frame, in this order. Camera motion and limits come first, then buffer redraw and
	 * one rect check. Flag and timer commands follow, then the sort and entity updates, contacts,
	 * visibility, delayed tile breaks and input. It ends with the camera spring and the weapon-4
	 * recharge.
	 */
	public static final void update() {
		// On the first frame every rect is checked before the phase-0 commands run. The loop also
		// ends at once when there are no rects, since rectIndex stays 0.
		if (Scene.firstUpdate) {
			Scene.firstUpdate = false;
			do {
				updateRects();
			} while (Scene.rectIndex != 0);
			runTriggers(0);
		}
		if (Scene.cooldown > 0) {
			if (Scene.cooldown == 6) {
				Scene.shakeStep = 1;
			} else {
				// The spacing doubles each frame: 1, 2, 4, 8, 16 over the flash's five counted
				// frames.
				Scene.shakeStep += Scene.shakeStep;
			}
			--Scene.cooldown;
		}
		final int oldX = Scene.cameraX;
		Scene.cameraX += Scene.velX;
		Scene.cameraY += Scene.velY;
		if (Scene.shakeAmount > 0) {
			final int rand = Main.random.nextInt();
			// The random bits give -256..255, which scales the jitter to about ±shakeAmount in x
			// and twice that in y.
			Scene.cameraX += (((rand & 0x1FF) - 256) * Scene.shakeAmount >> 8);
			Scene.cameraY += ((((rand >> 9) & 0x1FF) - 256) * Scene.shakeAmount >> 7);
			Scene.shakeAmount -= Scene.shakeDecay;
		}
		// Damping is applied to the magnitude so both directions round toward zero: 100 becomes
		// 62, and -100 becomes -62.
		Scene.velX = ((Scene.velX > 0) ? (Scene.velX * 160 >> 8) : (-(-Scene.velX * 160 >> 8)));
		Scene.velY = ((Scene.velY > 0) ? (Scene.velY * 160 >> 8) : (-(-Scene.velY * 160 >> 8)));
		if (!Scene.scrolling) {
			if (Scene.cameraX - Scene.viewOffsets[4] < Scene.minX) {
				Scene.cameraX = Scene.minX + Scene.viewOffsets[4];
				Scene.velX = 0;
			}
			if (Scene.cameraX + Scene.viewOffsets[4] >= Scene.maxX) {
				Scene.cameraX = Scene.maxX - Scene.viewOffsets[4];
				Scene.velX = 0;
			}
		} else {
			// locked to the active rect, with a soft push back when already outside
			final int lo = Scene.scrollMin - 128;
			final int hi = Scene.scrollMax + 128;
			// The margin lo and hi is half a tile beyond the lock range. A camera that crosses the
			// edge from inside is clamped there. One that was already outside closes 48/256 of the
			// gap per frame: a gap of 1000 moves 187.
			if (Scene.cameraX - Scene.viewOffsets[4] < lo) {
				if (oldX - Scene.viewOffsets[4] > lo) {
					Scene.cameraX = lo + Scene.viewOffsets[4];
					Scene.velX = 0;
				} else {
					Scene.cameraX = oldX + ((lo - (oldX - Scene.viewOffsets[4])) * 48 >> 8);
				}
			}
			if (Scene.cameraX + Scene.viewOffsets[4] > hi) {
				if (oldX + Scene.viewOffsets[4] < hi) {
					Scene.cameraX = hi - Scene.viewOffsets[4];
					Scene.velX = 0;
				} else {
					Scene.cameraX = oldX + ((hi - (oldX + Scene.viewOffsets[4])) * 48 >> 8);
				}
			}
		}
		if (Scene.cameraY - Scene.viewOffsets[5] < Scene.minY) {
			Scene.cameraY = Scene.minY + Scene.viewOffsets[5];
			Scene.velY = 0;
		}
		if (Scene.cameraY + Scene.viewOffsets[5] > Scene.maxY) {
			Scene.cameraY = Scene.maxY - Scene.viewOffsets[5];
			Scene.velY = 0;
		}
		// Pixel top-left of the view, used by paint to place the marked tiles.
		Scene.tileX = Scene.cameraX - Scene.viewOffsets[4] >> 4;
		Scene.tileY = Scene.cameraY - Scene.viewOffsets[5] >> 4;
		// A full redraw is needed after a snap or a broken tile. Otherwise only the exposed strips
		// are repainted.
		if (Scene.cameraDirty) {
			centerView(Scene.cameraX, Scene.cameraY);
			Scene.cameraDirty = false;
		} else {
			scrollView(Scene.cameraX, Scene.cameraY);
		}
		updateRects();
		Scene.spawnCount = 0;
		Scene.movingCount = 0;
		// runTriggers(1) has to run before lastFlags is updated, because it finds the newly set
		// bits from the difference between the two. Every enabled entity is then told the flags
		// changed.
		if (Scene.lastFlags != Scene.flags) {
			runTriggers(1);
			Scene.lastFlags = Scene.flags;
			for (int i = 0; i < Scene.entities.length; i++) {
				if (Scene.entities[i] != null && Scene.entities[i].enabled) {
					Scene.entities[i].updateFlags(false);
				}
			}
		}
		// When the countdown passes zero, the phase-2 commands whose id matches triggerId run
		// once.
		if (Scene.timerActive) {
			--Scene.timer;
			if (Scene.timer < 0) {
				Scene.timerActive = false;
				runTriggers(2);
			}
		}
		if (Scene.entities != null) {
			// one bubble pass per frame keeps the draw order roughly sorted by y
			for (int i = Scene.effectSlot; i < Scene.entities.length - 1; i++) {
				final int i2 = Scene.order[i];
				final int i3 = Scene.order[i + 1];
				final int i4 = Scene.entities[i2].posY + (((Scene.entities[i2].attributes[1] & 0x40000) == 0x0) ? 0 : 4096);
				final int i5 = Scene.entities[i3].posY + (((Scene.entities[i3].attributes[1] & 0x40000) == 0x0) ? 0 : 4096);
				if (Scene.entities[i3].enabled && (!Scene.entities[i2].enabled || i4 < i5)) {
					Scene.order[i] = i3;
					Scene.order[i + 1] = i2;
				}
			}
			for (int i = 0; i < Scene.entities.length; i++) {
				final int i2 = Scene.order[i];
				if (Scene.entities[i2] != null && Scene.entities[i2].enabled) {
					if (Scene.entities[i2].objectClass != 2) {
						Scene.movingCount++;
					}
					Scene.entities[i2].update();
					if (Scene.entities[i2] == Scene.player) {
						// The camera particle layer is moved onto the player after the player's
						// update, so that layer's relative emits follow them.
						Scene.entities[Scene.cameraSlot].posX = Scene.player.posX;
						Scene.entities[Scene.cameraSlot].posY = Scene.player.posY;
					}
				}
			}
		}
		Scene.totalHits = 0;
		Scene.pairHits = 0;
		// Pairs are tested over order positions up to effectSlot + 36. Positions under effectSlot
		// are paired only with positions from effectSlot onward, so those do not meet each other.
		for (int i = Scene.playerStart; i < Scene.effectSlot + 36; i++) {
			final int i2 = Scene.order[i];
			if (Scene.entities[i2].enabled) {
				for (int i3 = (i < Scene.effectSlot) ? Scene.effectSlot : (i + 1); i3 < Scene.effectSlot + 36; i3++) {
					final int i4 = Scene.order[i3];
					// cellX and cellY are compared as bit masks, a cheap overlap test before any
					// exact collision check.
					if (Scene.entities[i4].enabled && (Scene.entities[i2].cellX & Scene.entities[i4].cellX) != 0x0 && (Scene.entities[i2].cellY & Scene.entities[i4].cellY) != 0x0) {
						// Attribute bit 0x100 asks for an onContact call whenever the cells
						// overlap.
						if ((Scene.entities[i2].attributes[1] & 0x100) != 0x0) {
							Scene.entities[i2].onContact(Scene.entities[i4]);
						}
						if ((Scene.entities[i4].attributes[1] & 0x100) != 0x0) {
							Scene.entities[i4].onContact(Scene.entities[i2]);
						}
						// Real interaction needs bit 0x40 on both. Class 0 entities with bit 0x80
						// register a hit and write their slot into the other's attributes[16].
						if ((Scene.entities[i4].attributes[1] & Scene.entities[i2].attributes[1] & 0x40) != 0x0) {
							Scene.totalHits++;
							if (Scene.entities[i2].objectClass == 0) {
								if ((Scene.entities[i2].attributes[1] & 0x80) != 0x0 && KeypadText.collides(Scene.entities[i2], Scene.entities[i4])) {
									Scene.pairHits++;
									Scene.entities[i4].attributes[16] = i2;
								}
							} else if (Scene.entities[i2].objectClass == 1 && Scene.entities[i4].objectClass == 1) {
								final int a1 = Scene.entities[i2].attributes[1];
								final int a2 = Scene.entities[i4].attributes[1];
								if (((a1 | a2) & 0x40000) != 0x0) {
									// one of the two is a platform the other can stand on
									if (((Scene.entities[i2].flags | Scene.entities[i4].flags) & 0x10) == 0x0) {
										final SceneActor platform;
										final SceneNode rider;
										final int platformIndex;
										if ((a1 & 0x40000) != 0x0) {
											platform = (SceneActor)Scene.entities[i2];
											rider = Scene.entities[i4];
											platformIndex = i2;
										} else {
											platform = (SceneActor)Scene.entities[i4];
											rider = Scene.entities[i2];
											platformIndex = i4;
										}
										if (KeypadText.containsPoint(platform, rider.posX, rider.posY) || (KeypadText.collides(platform, rider) && Math.abs(platform.posX - rider.posX) < platform.frameOffsets[4] && rider.targetY <= platform.targetY - platform.boxY + platform.frameOffsets[1])) {
											platform.onCollide(rider);
											rider.onCollide(platform);
											// The rider snaps to the platform's top edge and takes
											// the platform's vertical speed, and onLanded fires
											// only on the first frame of contact.
											rider.posY = platform.posY - platform.boxY + platform.frameOffsets[1] - platform.frameOffsets[5];
											rider.velY = platform.velY;
											if (!rider.landed) {
												rider.landed = true;
												rider.onLanded();
											}
											// Every platform slot is recorded in attributes[17],
											// but only type-2 platforms also go into
											// attributes[16].
											if (platform.attributes[0] == 2) {
												rider.attributes[16] = platformIndex;
											}
											rider.attributes[17] = platformIndex;
										}
									}
								} else if ((a1 & a2 & 0x20000) != 0x0) {
									// both are solid: push them apart, weighted by their masses
									if (KeypadText.collides(Scene.entities[i2], Scene.entities[i4])) {
										Scene.entities[i2].onCollide(Scene.entities[i4]);
										Scene.entities[i4].onCollide(Scene.entities[i2]);
										if (((Scene.entities[i2].flags | Scene.entities[i4].flags) & 0x10) == 0x0) {
											Scene.pairHits++;
											SceneNode left = Scene.entities[i2];
											SceneNode right = Scene.entities[i4];
											int leftX = left.posX - left.boxX + left.frameOffsets[0];
											int rightX = right.posX - right.boxX + right.frameOffsets[0];
											if (leftX > rightX) {
												final int swap = leftX;
												leftX = rightX;
												left = right;
												rightX = swap;
												right = Scene.entities[i2];
											}
											int w1 = ((left.attributes[1] & 0x10) == 0x0) ? left.attributes[14] : 0;
											int w2 = ((right.attributes[1] & 0x10) == 0x0) ? right.attributes[14] : 0;
											if (w1 + w2 == 0) {
												w2 = (w1 = 256);
											}
											final int wSum = w1 + w2;
											// The overlap is the sum of both half widths
											// (frameOffsets[4]) minus the distance between the
											// left edges.
											final int overlap = left.frameOffsets[4] + right.frameOffsets[4] - (rightX - leftX);
											if (w1 == 0) {
												right.posX += overlap;
												if ((right.attributes[1] & 0x80000) == 0x0) {
													right.velX += overlap;
												}
											} else if (w2 == 0) {
												left.posX -= overlap;
												if ((left.attributes[1] & 0x80000) == 0x0) {
													left.velX -= overlap;
												}
											} else {
												final int share1 = overlap * w2 / wSum;
												final int share2 = overlap * w1 / wSum;
												left.posX -= share1;
												if ((left.attributes[1] & 0x80000) == 0x0) {
													left.velX -= share1;
												}
												right.posX += share2;
												if ((right.attributes[1] & 0x80000) == 0x0) {
													right.velX += share2;
												}
											}
										}
									}
								} else if (KeypadText.collides(Scene.entities[i2], Scene.entities[i4])) {
									Scene.pairHits++;
									Scene.entities[i2].onCollide(Scene.entities[i4]);
									Scene.entities[i4].onCollide(Scene.entities[i2]);
								}
							}
						}
					}
				}
			}
		}
		if (Scene.entities != null) {
			Scene.particleCount = 0;
			for (int i = 0; i < Scene.entities.length; i++) {
				// Only visible entities get screen positions, and up to 16 of those with bit 0x400
				// are listed for paint's particle passes.
				if (Scene.entities[i] != null && Scene.entities[i].enabled && Scene.entities[i].updateVisibility()) {
					Scene.entities[i].updateScreenPos();
					if ((Scene.entities[i].attributes[1] & 0x400) != 0x0 && Scene.particleCount < Scene.particleIndices.length) {
						Scene.particleIndices[Scene.particleCount++] = i;
					}
				}
			}
		}
		// Pending tile breaks go through flushDirty once per frame.
		flushDirty();
		// With no player, the held key masks push the camera velocity by 20 per frame on each
		// axis.
		if (Scene.player == null) {
			if (KeypadText.isKeyHeld(2049)) {
				Scene.velX -= 20;
			}
			if (KeypadText.isKeyHeld(8194)) {
				Scene.velX += 20;
			}
			if (KeypadText.isKeyHeld(516)) {
				Scene.velY -= 20;
			}
			if (KeypadText.isKeyHeld(32776)) {
				Scene.velY += 20;
			}
		} else {
			// Keys are turned into player action codes. Each else-if chain lets only one action of
			// its group fire per frame.
			if (KeypadText.isKeyHeld(32776)) {
				Scene.player.onKey(1);
			}
			if (KeypadText.isKeyPressed(8)) {
				Scene.player.onKey(4);
			} else if (KeypadText.isKeyHeld(2305)) {
				Scene.player.onKey(2);
			} else if (KeypadText.isKeyPressed(10)) {
				Scene.player.onKey(5);
			} else if (KeypadText.isKeyHeld(9218)) {
				Scene.player.onKey(3);
			}
			if (KeypadText.isJustPressed(516)) {
				Scene.player.onKey(0);
			}
			if (KeypadText.isJustPressed(4112)) {
				Scene.player.onKey(8);
			} else if (KeypadText.isKeyHeld(4112)) {
				Scene.player.onKey(9);
			} else if (KeypadText.isKeyHeld(262144)) {
				Scene.player.onKey(10);
			} else if (KeypadText.isJustPressed(131072)) {
				Scene.player.onKey(11);
			}
			// camera leads ahead of the player in the facing direction
			final int targetX = Scene.player.posX + (((Scene.player.flags & 0x8) != 0x0) ? -256 : 256);
			final int targetY = Scene.player.posY + (((Scene.player.flags & 0x800) == 0x0) ? -320 : 256);
			Scene.velX += 16 * (targetX - Scene.cameraX) >> 8;
			Scene.velY += 16 * (targetY - Scene.cameraY) >> 8;
		}
		// Weapon state 4 recharges by 4 per frame while it is not the current weapon or
		// stateVars[1] is spent. It is capped at 256. Above 128 the high bits, including the 0x800
		// blink bit, are cleared: 0x87E + 4 becomes 130.
		if (Scene.playerState == 4 && (Scene.player.stateVars[3] != Scene.playerState || Scene.player.stateVars[1] <= 0)) {
			Scene.stats[4] += 4;
			if ((Scene.stats[4] & 0x1FF) > 256) {
				Scene.stats[4] = 256;
				return;
			}
			if ((Scene.stats[4] & 0x1FF) > 128) {
				Scene.stats[4] &= 0x1FF;
			}
		}
	}

	/**
	 * Advances the HUD fades and hint lifetimes each frame. flag keeps the status icons showing.
	 * Hints for marked tiles (0) and the camera lock (17) are refreshed while their condition
	 * lasts and closed when it ends.
	 */
	public static final void updateHud(final boolean flag) {
		if (GameFlow.state != 3 || MenuController.getCurrentScreen() == 7) {
			if (Scene.hintActive) {
				if (Scene.hintAge < 256) {
					Scene.hintAge++;
				}
				// The hint timer only runs out while GameFlow.state is 0. In other states a hint
				// stays until replaced or closed.
				if (GameFlow.state == 0 && --Scene.hintTimer < 0) {
					Scene.hintActive = false;
				}
			}
			if (Scene.hudRectCount > 0) {
				Scene.hudTimer++;
				startHudEvent(0, 10);
			} else {
				Scene.hudTimer = 0;
				if (Scene.hintActive && Scene.hintId == 0) {
					Scene.hintActive = false;
				}
			}
			if (Scene.scrolling) {
				startHudEvent(17, 10);
			} else if (Scene.hintActive && Scene.hintId == 17) {
				Scene.hintActive = false;
			}
		}
		if (Scene.dragState > 0) {
			// 16 per call, so the bar takes 16 frames to slide fully.
			Scene.hudFade += 16;
			if (Scene.hudFade > 256) {
				Scene.hudFade = 256;
			}
		} else {
			Scene.hudFade -= 16;
			if (Scene.hudFade < 0) {
				Scene.hudFade = 0;
			}
		}
		Scene.hudFadeOut = KeypadText.easeCurve(Scene.hudFade);
		// A new status mask is only adopted when the icons are fully faded. Until then the hold is
		// cut to 0, so the old icons fade out first.
		if ((Scene.player.flags & 0x6C000000) != Scene.statusMask) {
			if (Scene.statusFade == 0) {
				Scene.statusMask = (Scene.player.flags & 0x6C000000);
				Scene.statusHold = 100;
			} else {
				Scene.statusHold = 0;
			}
		}
		if (Scene.player.stateVars[3] != 0) {
			// 32 per call, so the weapon icon rises in 8 frames.
			Scene.healthFade += 32;
			if (Scene.healthFade > 256) {
				Scene.healthAlpha = 256;
				Scene.healthFade = 256;
			} else {
				Scene.healthAlpha = KeypadText.easeCurve(Scene.healthFade);
			}
		} else {
			Scene.healthFade -= 32;
			if (Scene.healthFade < 0) {
				Scene.healthAlpha = 0;
				Scene.healthFade = 0;
			} else {
				Scene.healthAlpha = KeypadText.easeCurve(Scene.healthFade);
			}
		}
		if (Scene.statusHold <= 0 && !flag) {
			Scene.statusFade -= 32;
			if (Scene.statusFade < 0) {
				Scene.statusFade = 0;
			}
		} else {
			if (Scene.statusHold > 0) {
				Scene.statusHold--;
			}
			Scene.statusFade += 32;
			if (Scene.statusFade > 256) {
				Scene.statusFade = 256;
			}
		}
		Scene.statusAlpha = KeypadText.easeCurve(Scene.statusFade);
	}

	/**
	 * Draws one frame: the tile buffer, marked tiles and their frame, nodes, particle-flagged
	 * entities, actors and layers, the white flash and finally the HUD.
	 */
	public static final void paint(final Graphics graphics) {
		int wrapX = 0;
		int wrapY = 0;
		// Anchor 20 is Graphics.TOP | Graphics.LEFT.
		graphics.drawImage(Scene.buffer, -Scene.offsetX, -Scene.offsetY, 20);
		// When the view runs past the ring's end, extra copies fill it. With a 192-pixel buffer
		// and a 176-pixel screen, an offset of 16 or more needs the copy at 192 - offsetX, plus a
		// corner copy when y wraps too.
		if (Scene.offsetX >= Scene.bufferWidth - GameScreen.screenWidth) {
			wrapX = 1;
		}
		if (Scene.offsetY >= Scene.bufferHeight - GameScreen.screenHeight) {
			wrapY = 1;
		}
		if (wrapX != 0) {
			graphics.drawImage(Scene.buffer, -Scene.offsetX + Scene.bufferWidth, -Scene.offsetY, 20);
		}
		if (wrapY != 0) {
			graphics.drawImage(Scene.buffer, -Scene.offsetX, -Scene.offsetY + Scene.bufferHeight, 20);
			if (wrapX != 0) {
				graphics.drawImage(Scene.buffer, -Scene.offsetX + Scene.bufferWidth, -Scene.offsetY + Scene.bufferHeight, 20);
			}
		}
		// Splits the view's pixel corner into a tile and a pixel within that tile, so tile
		// coordinates map to screen pixels.
		final int cellX = Scene.tileX >> 4;
		final int cellY = Scene.tileY >> 4;
		final int subX = Scene.tileX - (cellX << 4);
		final int subY = Scene.tileY - (cellY << 4);
		if (Scene.hudRectCount > 0) {
			int i = 0;
			int top = 0;
			int bottom = 0;
			int left = 0;
			int right = 0;
			while (i < Scene.hudRectCount << 1) {
				final int sx = -subX + (Scene.hudPoints[i + 0] - cellX << 4);
				final int sy = -subY + (Scene.hudPoints[i + 1] - cellY << 4);
				if (i == 0) {
					left = sx;
					right = sx;
					top = sy;
					bottom = sy;
				} else {
					if (sx > right) {
						right = sx;
					}
					if (sx < left) {
						left = sx;
					}
					if (sy > bottom) {
						bottom = sy;
					}
					if (sy < top) {
						top = sy;
					}
				}
				// Marks blink on even frames after 8 and stay solid after 16. Their sprite depends
				// on player flags 0x800 and 0x8, with a one-pixel bob from frameCount.
				if ((Scene.hudTimer > 8 && (Scene.hudTimer & 0x1) == 0x0) || Scene.hudTimer > 16) {
					graphics.setClip(sx, sy, 16, 16);
					if ((Scene.player.flags & 0x800) == 0x0) {
						Scene.hudSheetA.paint(graphics, sx, sy - (GameScreen.frameCount >> 1 & 0x1), 1, (Scene.player.flags & 0x8) == 0x0);
					} else {
						Scene.hudSheetA.paint(graphics, sx - (GameScreen.frameCount >> 1 & 0x1), sy, 2, false);
					}
				}
				i += 2;
			}
			graphics.setClip(0, 0, Scene.viewW, Scene.viewH);
			if (Scene.hudTimer < 16) {
				// the frame shrinks smoothly from the whole view onto the marked tiles
				Scene.boxTop += (top - Scene.boxTop) * 64 >> 8;
				Scene.boxBottom += (bottom + 16 - Scene.boxBottom) * 64 >> 8;
				Scene.boxLeft += (left - Scene.boxLeft) * 64 >> 8;
				Scene.boxRight += (right + 16 - Scene.boxRight) * 64 >> 8;
				if (Scene.hintAge < 8 || (Scene.hintAge & 0x1) == 0x0) {
					graphics.setColor(16728128);
					graphics.drawRect(Scene.boxLeft, Scene.boxTop, Scene.boxRight - Scene.boxLeft, Scene.boxBottom - Scene.boxTop);
				}
			}
		}
		// The 16 node slots are drawn first. Then come the listed particle entities, those with
		// bit 0x40000 before the rest, then actors and layers without bit 0x400.
		for (int i = 0; i < 16; i++) {
			if (Scene.entities[i].enabled && Scene.entities[i].onScreen) {
				Scene.entities[i].draw(graphics);
			}
		}
		for (int i = 0; i < Scene.particleCount; i++) {
			if ((Scene.entities[Scene.particleIndices[i]].attributes[1] & 0x40000) != 0x0) {
				Scene.entities[Scene.particleIndices[i]].draw(graphics);
			}
		}
		for (int i = 0; i < Scene.particleCount; i++) {
			if ((Scene.entities[Scene.particleIndices[i]].attributes[1] & 0x40000) == 0x0) {
				Scene.entities[Scene.particleIndices[i]].draw(graphics);
			}
		}
		int index = Scene.effectSlot;
		int count = 0;
		while (count < 36 + 8) {
			if (Scene.entities[index].enabled && Scene.entities[index].onScreen && (Scene.entities[index].attributes[1] & 0x400) == 0x0) {
				Scene.entities[index].draw(graphics);
			}
			++count;
			++index;
		}
		// The first flash frame fills the view. Later frames draw lines every shakeStep pixels in
		// a colour blended by cooldown/6. Outside GameFlow.state 0 the flash is cancelled.
		if (Scene.cooldown > 0) {
			if (GameFlow.state == 0) {
				if (Scene.cooldown != 6) {
					graphics.setColor(KeypadText.blendColor(4133896, 16777215, (Scene.cooldown << 8) / 6));
					for (int y = Scene.viewY; y < Scene.viewY + Scene.viewH; y += Scene.shakeStep) {
						graphics.drawLine(0, y, Scene.viewW, y);
					}
				} else {
					graphics.setColor(16777215);
					graphics.fillRect(Scene.viewX, Scene.viewY, Scene.viewW, Scene.viewH);
				}
			} else {
				Scene.cooldown = 0;
			}
		}
		paintHud(graphics);
		graphics.setColor(16777215);
		graphics.setFont(KeypadText.getSystemFont(0));
	}

	/**
	 * Draws the HUD. In states other than 3 it draws the bottom 40-pixel strip: health, the
	 * sliding side panel, weapon icon and ammo, and four bomb pips. Status icons, timer and hint
	 * text follow.
	 */
	private static void paintHud(final Graphics graphics) {
		graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		if (GameFlow.state != 3) {
			graphics.translate(0, GameScreen.screenHeight - 40);
			// The strip is translated so y runs 0..40 at the screen bottom, and the health bar
			// slides right by hudFadeOut.
			final int barX = 2 + (Scene.hudFadeOut * (Scene.hudBarWidth + 2) >> 8);
			Scene.hudSheetC.paint(graphics, barX, 33 - Scene.hudIconHeight, 1, false);
			// Health fill is attributes[18] scaled to 0..256 against FULL_HEALTH[0].
			KeypadText.fillSplitBar(graphics, barX + 1, 36, 16, 2, (Scene.player.attributes[18] << 8) / SceneActor.FULL_HEALTH[0], 15539742, 6622477, 1574149, false);
			if (Scene.hudFadeOut != 0) {
				// dragState 0..256 sets the split: frame 2 shows above it and frame 1 below.
				final int clipH = Scene.hudSheetE.getFrameHeight(1) - (Scene.dragState * Scene.hudSheetE.getFrameHeight(1) >> 8);
				graphics.setClip(barX - Scene.hudBarWidth - 2, 40 - Scene.hudBarHeight - 3, GameScreen.screenWidth, clipH);
				Scene.hudSheetE.paint(graphics, barX - Scene.hudBarWidth - 2, 40 - Scene.hudBarHeight - 3, 2, false);
				graphics.setClip(barX - Scene.hudBarWidth - 2, 40 - Scene.hudBarHeight - 3 + clipH, GameScreen.screenWidth, Scene.hudSheetE.getFrameHeight(1) - clipH);
				Scene.hudSheetE.paint(graphics, barX - Scene.hudBarWidth - 2, 40 - Scene.hudBarHeight - 3, 1, false);
				graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
			}
			// stateVars[5] names a slot, or -1 for none. Its attributes[4] picks a blinking icon
			// frame.
			final int iconIndex = (Scene.player.stateVars[5] == -1) ? -1 : (2 + (Scene.entities[Scene.player.stateVars[5]].attributes[4] - 7));
			final int stateIndex = Scene.player.stateVars[3];
			if (iconIndex > 0 && (GameScreen.frameCount & 0x2) != 0x0) {
				Scene.hudSheetD.paint(graphics, Scene.viewW - 19 + (19 - Scene.hudSheetD.getFrameWidth(iconIndex) >> 1), 15, iconIndex, false);
			}
			// The weapon icon and its bar rise up to 4 pixels as healthAlpha reaches 256.
			final int bar = Scene.healthAlpha * 4 >> 8;
			Scene.hudSheetD.paint(graphics, Scene.viewW - 19 + (19 - Scene.hudSheetD.getFrameWidth(stateIndex + 1) >> 1), 30 - bar, stateIndex + 1, false);
			if (Scene.player.stateVars[3] != 0) {
				// Bit 0x800 blinks the bar empty. Otherwise the fill is the low 11 bits of the
				// weapon's stats over maxStats, scaled to 256.
				if ((Scene.stats[stateIndex] & 0x800) != 0x0 && (GameScreen.frameCount & 0x2) != 0x0) {
					KeypadText.fillSplitBar(graphics, Scene.viewW - 19, 40 - bar, 9, 2, 0, 15539742, 6622477, 1574149, false);
				} else {
					KeypadText.fillSplitBar(graphics, Scene.viewW - 19, 40 - bar, 9, 2, ((Scene.stats[stateIndex] & 0x7FF) << 8) / Scene.maxStats[stateIndex], 15539742, 6622477, 1574149, false);
				}
			}
			// Four pips in a 2 by 2 grid, filled for each bomb held.
			for (int i = 0; i < 4; i++) {
				Scene.hudSheetC.paint(graphics, Scene.viewW - 19 - 12 + 5 * (i & 0x1), 29 + 5 * ((i & 0x2) >> 1), (Scene.bombCount > i) ? 3 : 2, false);
			}
			graphics.translate(0, -(GameScreen.screenHeight - 40));
			graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
			final short[] sub = Scene.hudSheetC.getSubFrames(4)[0];
			Scene.hudSheetC.paint(graphics, GameScreen.screenWidth - sub[0], GameScreen.screenHeight - sub[1] - 3 + (GameScreen.frameCount >> 2 & 0x1), 4, false);
		}
		if (Scene.statusMask != 0 && Scene.statusAlpha > 0) {
			int x = 1;
			// Icons slide down from one frame height above as statusAlpha grows to 256.
			int y = 1 + (-Scene.hudSheetB.getFrameHeight(1) * (256 - Scene.statusAlpha) >> 8);
			for (int i = 0; i < Scene.statusOrder.length; i++) {
				if ((Scene.statusMask & Scene.statusOrder[i]) != 0x0) {
					Scene.hudSheetB.paint(graphics, x, y, Scene.hudSheetB.frameData[0][i], false);
					Scene.hudSheetB.paint(graphics, x, y, Scene.hudSheetB.frameData[1][i], false);
					x += Scene.hudSheetB.getFrameWidth(i + 1);
				}
			}
		}
		if (Scene.timerActive) {
			KeypadText.setFontMode(130);
			KeypadText.layoutText(KeypadText.formatTime(Scene.timer), 3, true);
			KeypadText.drawLayout(graphics, Scene.viewW - 28, 2);
		}
		graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		if (Scene.hintActive) {
			// Hints are centred horizontally 40 pixels above the view bottom, and hintAge limits
			// how many glyphs are shown.
			final int x = Scene.viewW - Scene.textWidths[Scene.hintId] >> 1;
			final int y = Scene.viewH - 40;
			KeypadText.setFontMode(129);
			if (Scene.textClips[Scene.hintId] == null) {
				KeypadText.drawGlyphPrefix(graphics, x, y, Scene.textImages[Scene.hintId], Scene.hintAge);
				return;
			}
			KeypadText.drawWrappedLines(graphics, Scene.textImages[Scene.hintId], Scene.textClips[Scene.hintId], 0, y, GameScreen.screenWidth, GameScreen.screenHeight, 0, 1, true, Scene.hintAge);
		}
	}

	/**
	 * Tests the solid bit 0x80 of tile (x, y), in tile coordinates. Tiles outside the map count as
	 * not solid.
	 */
	public static final boolean isSolid(final int x, final int y) {
		if (x < 0 || x >= Scene.mapW || y < 0 || y >= Scene.mapH) {
			return false;
		}
		final int index = Scene.mapW * y + x;
		if ((Scene.tiles[index] & 0x80) != 0x0) {
			return true;
		}
		return false;
	}

	/**
	 * True only for a solid tile that also has a broken form in its high byte. Masking with 0xffff
	 * keeps a high byte of 128 or more from going negative.
	 */
	public static final boolean isSolidHigh(final int x, final int y) {
		if (x < 0 || x >= Scene.mapW || y < 0 || y >= Scene.mapH) {
			return false;
		}
		final int index = Scene.mapW * y + x;
		final int value;
		if (((value = (Scene.tiles[index] & 0xffff)) & 0x80) != 0x0 && value >= 256) {
			return true;
		}
		return false;
	}

	/**
	 * Replaces a tile that has a high byte with that byte, e.g. 0x0583 becomes 0x05. It forces a
	 * full buffer redraw, emits a spark and queues the four neighbours. It returns false for tiles
	 * with no broken form and for coordinates outside the map.
	 */
	public static final boolean breakTile(final int x, final int y) {
		if (x < 0 || x >= Scene.mapW || y < 0 || y >= Scene.mapH) {
			return false;
		}
		final int index = Scene.mapW * y + x;
		final int value;
		if ((value = (Scene.tiles[index] & 0xffff)) >= 256) {
			Scene.cameraDirty = true;
			Scene.tiles[index] = (short)(value >> 8);
			final ParticleLayer sparkLayer = (ParticleLayer)Scene.entities[Scene.sparkSlot];
			final int nextInt = Main.random.nextInt();
			sparkLayer.emit((x << 8) + 128, (y << 8) + 128, ((nextInt & 0xFF) - 128) * 48 >> 7, (((nextInt >> 8) & 0xFF) - 128) * 48 >> 7, 20, 0, nextInt & 0x3, 0);
			// neighbours break a few frames later, so the damage spreads
			markDirty(x, y - 1);
			markDirty(x, y + 1);
			markDirty(x - 1, y);
			markDirty(x + 1, y);
			return true;
		}
		return false;
	}

	/**
	 * Queues tile (x, y), packed as x | y << 16, in the list picked by dirtyPhase bit 2.
	 * Duplicates are ignored, and when the list is full the request is dropped. A neighbour off
	 * the left edge packs to -1, which later decodes as 65535,65535 and is rejected by breakTile.
	 */
	public static final void markDirty(final int x, final int y) {
		final int packed = x | y << 16;
		final int[] list = ((Scene.dirtyPhase & 0x4) == 0x0) ? Scene.dirtyA : Scene.dirtyB;
		for (int i = 0; i < Scene.dirtyA.length; i++) {
			if (list[i] == 0) {
				list[i] = packed;
				Scene.dirtyCount++;
				Scene.dirty = true;
				return;
			}
			if (list[i] == packed) {
				return;
			}
		}
	}

	/**
	 * Every fourth call breaks every tile in the list not currently collecting. A neighbour queued
	 * at phase 1 goes into dirtyA and is broken at phase 4, when bit 2 flips. Work stops when a
	 * flush happens with nothing added since the previous one.
	 */
	public static final void flushDirty() {
		if (Scene.dirty) {
			if ((Scene.dirtyPhase & 0x3) == 0x0) {
				final int[] list = ((Scene.dirtyPhase & 0x4) == 0x0) ? Scene.dirtyB : Scene.dirtyA;
				for (int i = 0; i < list.length; i++) {
					if (list[i] != 0) {
						breakTile(list[i] & 0xffff, list[i] >>> 16);
						list[i] = 0;
					}
				}
				if (Scene.dirtyCount == 0) {
					Scene.dirty = false;
				}
				Scene.dirtyCount = 0;
			}
			++Scene.dirtyPhase;
		}
	}

	/**
	 * Handles a destroyed actor: it drops any held item, disables it and plays type-specific
	 * debris and sound. Types 1, 4, 8, 9 and 11 also damage neighbours within 512 units. Type 10
	 * may split into two type-16 actors.
	 */
	public static final void onActorHit(final SceneActor actor, final int pushX, final int pushY) {
		dropItem(actor);
		actor.enabled = false;
		switch (actor.attributes[0]) {
			// Type 9 shakes the screen and then falls through to the shared explosion of types 1,
			// 4 and 8.
			case 9: {
				startShake(0);
			}
			case 1:
			case 4:
			case 8: {
				final ParticleLayer hitLayer = (ParticleLayer)Scene.entities[Scene.hitEffectSlot];
				final ParticleLayer sparkLayer = (ParticleLayer)Scene.entities[Scene.sparkSlot];
				for (int i = 0; i < 4; i++) {
					final int nextInt = Main.random.nextInt();
					// Debris gets the actor's velocity plus ±48 of random spread and the caller's
					// push.
					hitLayer.emit(actor.posX, actor.posY - 256, actor.velX + (((nextInt & 0x1FF) - 256) * 48 >> 8) + pushX, -16 - (((nextInt >> 9) & 0xFF) * 64 >> 8) + pushY, 50, 3, 0, 0);
				}
				for (int i = 0; i < 3; i++) {
					sparkLayer.emit(actor.posX, actor.posY - 64, actor.velX + (((Main.random.nextInt() & 0x1FF) - 256) * 64 >> 8), -(((Main.random.nextInt() & 0x7F) + 128) * 32 >> 8), 20, 1, i, 0);
				}
				for (int i = 0; i < 2; i++) {
					sparkLayer.emit(actor.posX, actor.posY - 256, actor.velX + (((Main.random.nextInt() & 0x1FF) - 256) * 160 >> 8), ((Main.random.nextInt() & 0x7F) + 128) * 96 >> 8, 20, 0, i << 1, 0);
				}
				GameScreen.scheduleTrack(2, false, true);
				damageNearby(actor, 512, 64);
				break;
			}
			case 11: {
				startShake(0);
				final ParticleLayer hitLayer = (ParticleLayer)Scene.entities[Scene.hitEffectSlot];
				final ParticleLayer sparkLayer = (ParticleLayer)Scene.entities[Scene.sparkSlot];
				for (int i = 0; i < 4; i++) {
					final int nextInt = Main.random.nextInt();
					hitLayer.emit(actor.posX, actor.posY - 256, actor.velX + (((nextInt & 0x1FF) - 256) * 48 >> 8) + (pushX >> 3), -16 - (((nextInt >> 9) & 0xFF) * 64 >> 8) + pushY, 50, 3, 0, 0);
				}
				for (int i = 0; i < 2; i++) {
					sparkLayer.emit(actor.posX, actor.posY - 64, actor.velX + (((Main.random.nextInt() & 0x1FF) - 256) * 64 >> 8), -(((Main.random.nextInt() & 0x7F) + 128) * 32 >> 8), 20, 1, i, 0);
				}
				for (int i = 0; i < 2; i++) {
					sparkLayer.emit(actor.posX + (((Main.random.nextInt() & 0x1FF) - 256) * 96 >> 8), actor.posY - 256 + (((Main.random.nextInt() & 0x1FF) - 256) * 96 >> 8), actor.velX + (((Main.random.nextInt() & 0x1FF) - 256) * 160 >> 8), ((Main.random.nextInt() & 0x7F) + 128) * 96 >> 8, 20, 0, i << 1, 0);
				}
				GameScreen.scheduleTrack(2, false, true);
				damageNearby(actor, 512, 64);
				break;
			}
			case 6:
			case 16: {
				final ParticleLayer sparkLayer = (ParticleLayer)Scene.entities[Scene.sparkSlot];
				for (int i = 0; i < 2; i++) {
					sparkLayer.emit(actor.posX, actor.posY - 64, actor.velX + (((Main.random.nextInt() & 0x1FF) - 256) * 64 >> 8), -(((Main.random.nextInt() & 0x7F) + 128) * 32 >> 8), 20, 1, i, 0);
				}
				final ParticleLayer hitLayer = (ParticleLayer)Scene.entities[Scene.hitEffectSlot];
				for (int i = 0; i < 2; i++) {
					hitLayer.emit(actor.posX, actor.posY - 64, ((Main.random.nextInt() & 0x1FF) - 256) * 112 >> 8, ((Main.random.nextInt() & 0x1FF) - 256) * 112 >> 8, 20, 1, i & 0x3, 0);
				}
				GameScreen.scheduleTrack(2, false, true);
				break;
			}
			case 7: {
				final ParticleLayer sparkLayer = (ParticleLayer)Scene.entities[Scene.sparkSlot];
				for (int i = 0; i < 2; i++) {
					sparkLayer.emit(actor.posX, actor.stateVars[2] - 64 - (i << 7), 0, 0, 20, 1, i, 0);
				}
				for (int i = 0; i < 2; i++) {
					sparkLayer.emit(actor.posX, actor.posY - 512 + 64, actor.velX + (((Main.random.nextInt() & 0x1FF) - 256) * 160 >> 8), ((Main.random.nextInt() & 0x7F) + 128) * 96 >> 8, 20, 0, i << 1, 0);
				}
				GameScreen.scheduleTrack(2, false, true);
				break;
			}
			case 10: {
				final ParticleLayer sparkLayer = (ParticleLayer)Scene.entities[Scene.sparkSlot];
				for (int i = 0; i < 2; i++) {
					sparkLayer.emit(actor.posX, actor.posY - 64, actor.velX + (((Main.random.nextInt() & 0x1FF) - 256) * 64 >> 8), -(((Main.random.nextInt() & 0x7F) + 128) * 32 >> 8), 20, 1, i, 0);
				}
				final ParticleLayer hitLayer = (ParticleLayer)Scene.entities[Scene.hitEffectSlot];
				for (int i = 0; i < 2; i++) {
					hitLayer.emit(actor.posX, actor.posY - 64, ((Main.random.nextInt() & 0x1FF) - 256) * 112 >> 8, ((Main.random.nextInt() & 0x1FF) - 256) * 112 >> 8, 20, 1, i & 0x3, 0);
				}
				GameScreen.scheduleTrack(2, false, true);
				// A type-10 actor with no attributes[18] left just disappears.
				if (actor.attributes[18] == 0) {
					actor.deactivate(true);
					return;
				}
				actor.deactivate(true);
				// splits into two type 16 actors flying apart
				Scene.tempActor[0] = 1;
				Scene.tempActor[1] = -1;
				Scene.tempActor[2] = 1;
				Scene.tempActor[3] = 16;
				Scene.tempActor[4] = actor.posX;
				Scene.tempActor[5] = actor.posY;
				Scene.tempActor[6] = 0;
				Scene.tempActor[7] = 0;
				Scene.tempActor[8] = 0;
				Scene.tempActor[9] = 0;
				final int first = spawnActor(Scene.tempActor, 0, 0);
				Scene.tempActor[0] = 1;
				Scene.tempActor[1] = -1;
				Scene.tempActor[2] = 1;
				Scene.tempActor[3] = 16;
				Scene.tempActor[4] = actor.posX;
				Scene.tempActor[5] = actor.posY;
				Scene.tempActor[6] = 0;
				Scene.tempActor[7] = 0;
				Scene.tempActor[8] = 0;
				Scene.tempActor[9] = 0;
				final int second = spawnActor(Scene.tempActor, 0, 0);
				// If either slot could not be filled, no velocities are set, and a half that did
				// spawn stays still.
				if (first == -1 || second == -1) {
					return;
				}
				final SceneActor firstHalf = (SceneActor)Scene.entities[first];
				final SceneActor secondHalf = (SceneActor)Scene.entities[second];
				final int nextInt = Main.random.nextInt();
				firstHalf.velY -= 90 + (nextInt & 0x1F);
				final int r = nextInt >> 5;
				secondHalf.velY -= 90 + (r & 0x1F);
				final int r2 = r >> 5;
				firstHalf.velX = 70 + (r2 & 0x1F);
				secondHalf.velX = -(70 + (r2 >> 5 & 0x1F));
				firstHalf.stateVars[1] = second | 0x100;
				secondHalf.stateVars[1] = first;
				return;
			}
			default: {
				break;
			}
		}
		actor.deactivate(true);
	}

	/**
	 * An actor with bit 0x800000 and a non-zero attributes[4] leaves a type-5 item carrying its
	 * attributes[5]. Clearing the bit afterwards makes the drop happen once.
	 */
	public static final void dropItem(final SceneActor actor) {
		if ((actor.attributes[1] & 0x800000) != 0x0 && actor.attributes[4] != 0) {
			Scene.tempActor[0] = 1;
			// An item from an actor with attributes[6] 0 joins the active rect's group and is
			// spawned in mode 1. Its attributes[8] is then reset to -1, since tempActor is not a
			// slot in actors.
			Scene.tempActor[1] = ((actor.attributes[6] == 0 && Scene.activeRectId != -1) ? Scene.activeRectId : -1);
			Scene.tempActor[2] = 1;
			Scene.tempActor[3] = 5;
			Scene.tempActor[4] = actor.posX;
			Scene.tempActor[5] = actor.posY;
			Scene.tempActor[6] = 0;
			Scene.tempActor[7] = actor.attributes[5];
			Scene.tempActor[8] = 0;
			Scene.tempActor[9] = 0;
			int spawned;
			if ((spawned = spawnActor(Scene.tempActor, 0, (actor.attributes[6] == 0) ? 1 : 0)) != -1) {
				actor.attributes[1] &= 0xFF7FFFFF;
				Scene.entities[spawned].attributes[8] = -1;
				// The item hops away from the player.
				Scene.entities[spawned].velX = ((Scene.player.posX < actor.posX) ? 50 : -50);
				Scene.entities[spawned].velY = -50;
			}
		}
	}

	/**
	 * Damages every enabled actor slot other than node within radius position units, with damage
	 * falling off linearly. Radius 512, power 64 at distance 256 gives (256 << 8) / 512 = 128,
	 * then 128*64 >> 8 = 32.
	 */
	public static final void damageNearby(final SceneNode node, final int radius, final int power) {
		int index = Scene.effectSlot;
		int n = 0;
		while (n < 36) {
			final int[] delta;
			if (Scene.entities[index] != node && Scene.entities[index].enabled && KeypadText.squaredLength(delta = new int[] {
				Scene.entities[index].posX - node.posX, Scene.entities[index].posY - node.posY
							}, 8) < radius * radius >> 8) {
				// The normalised direction is left in delta and passed to applyHit as the push
				// direction.
				final int distance = KeypadText.normalizeVector(delta, delta, 8) >> 8;
				((SceneActor)Scene.entities[index]).applyHit(delta[0], delta[1], (radius - distance << 8) / radius * power >> 8, null);
			}
			++n;
			++index;
		}
	}

	/**
	 * Same falloff as damageNearby, around a point, skipping slot exclude.
	 */
	public static final void damageAround(final int x, final int y, final int radius, final int power, final int exclude) {
		int index = Scene.effectSlot;
		int n = 0;
		while (n < 36) {
			final int[] delta;
			if (index != exclude && Scene.entities[index].enabled && KeypadText.squaredLength(delta = new int[] {
				Scene.entities[index].posX - x, Scene.entities[index].posY - y
							}, 8) < radius * radius >> 8) {
				final int damage = (radius - (KeypadText.normalizeVector(delta, delta, 8) >> 8) << 8) / radius * power >> 8;
				((SceneActor)Scene.entities[index]).applyHit(delta[0], delta[1], damage, null);
			}
			++n;
			++index;
		}
	}

	/**
	 * Emits the visuals for effect kind 0..9 and plays its sound. facingRight mirrors the x
	 * offsets and dx. Most kinds add targetNode's velocity, so they need target to name a slot. A
	 * player target uses the camera layer with offsets relative to the player.
	 */
	public static final void spawnEffect(final int kind, final int x, final int y, final int dx, final int dy, final int ox, final int oy, final boolean facingRight, final int target) {
		SceneNode targetNode = null;
		if (target != -1) {
			targetNode = Scene.entities[target];
		}
		ParticleLayer layer;
		int baseX;
		int baseY;
		if (targetNode == Scene.player) {
			// this layer follows the player, so its offsets are relative
			layer = (ParticleLayer)Scene.entities[Scene.cameraSlot];
			baseX = 0;
			baseY = 0;
		} else {
			layer = (ParticleLayer)Scene.entities[Scene.chargeSlot];
			baseX = x;
			baseY = y;
		}
		final ParticleLayer trailLayer = (ParticleLayer)Scene.entities[Scene.trailSlot];
		final ParticleLayer hitLayer = (ParticleLayer)Scene.entities[Scene.hitEffectSlot];
		switch (kind) {
			case 0: {
				if (facingRight) {
					trailLayer.emit(x + ox, y + oy, dx, dy, 20, 2, 1, target);
					layer.emit(baseX + ox, baseY + oy, targetNode.velX + dx, targetNode.velY + dy, 20, 0, 0, -1);
				} else {
					trailLayer.emit(x - ox, y + oy, -dx, dy, 20, 3, 1, target);
					layer.emit(baseX - ox, baseY + oy, targetNode.velX - dx, targetNode.velY + dy, 20, 1, 0, -1);
				}
				GameScreen.scheduleTrack(7, false, false);
				return;
			}
			case 1: {
				int rand = Main.random.nextInt();
				if (facingRight) {
					trailLayer.emit(x + ox, y + oy, dx, dy, 20, 0, 1, target);
					for (int i = 0; i < 2; i++) {
						hitLayer.emit(x + (ox - 70), y + oy, targetNode.velX + ((dx >> 4) + (rand & 0x3F)), targetNode.velY + (-30 + (rand & 0x7)), 20, 1, 0, -1);
						rand >>= 8;
					}
				} else {
					trailLayer.emit(x - ox, y + oy, -dx, dy, 20, 1, 1, target);
					for (int i = 0; i < 2; i++) {
						hitLayer.emit(x - (ox - 70), y + oy, targetNode.velX - ((dx >> 4) + (rand & 0x3F)), targetNode.velY + (-30 + (rand & 0x7)), 20, 1, 0, -1);
						rand >>= 8;
					}
				}
				GameScreen.scheduleTrack(11, false, false);
				return;
			}
			case 2: {
				if (facingRight) {
					trailLayer.emit(x + ox, y + oy, dx, dy, 30, 4, 1, target);
					return;
				}
				trailLayer.emit(x - ox, y + oy, -dx, dy, 30, 4, 1, target);
				return;
			}
			case 3: {
				int rand = Main.random.nextInt();
				for (int i = 0; i < 2; i++) {
					hitLayer.emit(x, y, (dx >> 3) + (((rand & 0x1F) << 1) - 32), (dy >> 3) + (((rand >> 5 & 0x1F) << 1) - 32), 20, 1, 0, -1);
					rand >>= 10;
				}
				trailLayer.emit(x + ox, y + oy, dx, dy, 30, 5, 1, target);
				GameScreen.scheduleTrack(11, false, false);
				return;
			}
			case 4: {
				final int rand = Main.random.nextInt();
				if (facingRight) {
					trailLayer.emit(x + ox, y + oy, dx, dy, 20, 6, 1, target);
					layer.emit(baseX + ox, baseY + oy, targetNode.velX + dx, targetNode.velY + dy, 20, 2, 0, -1);
					hitLayer.emit(x, y + oy, -(16 + (rand & 0x3)) + targetNode.velX, -(16 + (rand & 0x1F)) + targetNode.velY, 23 + (rand >> 14 & 7), 7, 0, -1);
				} else {
					trailLayer.emit(x - ox, y + oy, -dx, dy, 20, 7, 1, target);
					layer.emit(baseX - ox, baseY + oy, targetNode.velX - dx, targetNode.velY + dy, 20, 3, 0, -1);
					hitLayer.emit(x, y + oy, 16 + (rand & 0x3) + targetNode.velX, -(16 + (rand & 0x1F)) + targetNode.velY, 23 + (rand >> 14 & 7), 7, 0, -1);
				}
				GameScreen.scheduleTrack(9, false, false);
				return;
			}
			case 5: {
				trailLayer.emit(x + ox, y + oy, dx, dy, 30, 8, 1, target);
				GameScreen.scheduleTrack(11, false, false);
				return;
			}
			case 6: {
				final int rand = Main.random.nextInt();
				if (facingRight) {
					trailLayer.emit(x + ox, y + oy, dx, dy, 20, 13, 1, target);
					layer.emit(baseX + ox, baseY + oy, targetNode.velX + dx, targetNode.velY + dy, 20, 4, 0, -1);
					hitLayer.emit(x, y + oy, -(16 + (rand & 0xF)) + targetNode.velX, -(16 + (rand & 0x1F)) + targetNode.velY, 23 + (rand >> 14 & 7), 7, 0, -1);
				} else {
					trailLayer.emit(x - ox, y + oy, -dx, dy, 20, 14, 1, target);
					layer.emit(baseX - ox, baseY + oy, targetNode.velX - dx, targetNode.velY + dy, 20, 5, 0, -1);
					hitLayer.emit(x, y + oy, 16 + (rand & 0xF) + targetNode.velX, -(16 + (rand & 0x1F)) + targetNode.velY, 23 + (rand >> 14 & 7), 7, 0, -1);
				}
				GameScreen.scheduleTrack(6, false, false);
				return;
			}
			case 7: {
				final int rand = Main.random.nextInt();
				if (facingRight) {
					trailLayer.emit(x + ox, y + oy, dx, dy, 20, 11, 1, target);
					layer.emit(baseX + ox, baseY + oy, targetNode.velX + dx, targetNode.velY + dy, 20, 4, 0, -1);
					hitLayer.emit(x, y + oy, -(16 + (rand & 0x3)) + targetNode.velX, -(16 + (rand & 0x1F)) + targetNode.velY, 23 + (rand >> 14 & 7), 7, 0, -1);
				} else {
					trailLayer.emit(x - ox, y + oy, -dx, dy, 20, 12, 1, target);
					layer.emit(baseX - ox, baseY + oy, targetNode.velX - dx, targetNode.velY + dy, 20, 5, 0, -1);
					hitLayer.emit(x, y + oy, 16 + (rand & 0x3) + targetNode.velX, -(16 + (rand & 0x1F)) + targetNode.velY, 23 + (rand >> 14 & 7), 7, 0, -1);
				}
				GameScreen.scheduleTrack(6, false, false);
				return;
			}
			case 8: {
				final int rand = Main.random.nextInt();
				if (facingRight) {
					trailLayer.emit(x + ox, y + oy, dx, dy, 20, 9, 1, target);
					layer.emit(baseX + ox - 32, baseY + oy, targetNode.velX + dx, targetNode.velY + dy, 20, 0, 0, -1);
					hitLayer.emit(x, y + oy, -(16 + (rand & 0x3)) + targetNode.velX, -(16 + (rand & 0xF)) + targetNode.velY, 25 + (rand >> 14 & 7), 8, 0, -1);
				} else {
					trailLayer.emit(x - ox, y + oy, -dx, dy, 20, 10, 1, target);
					layer.emit(baseX - ox + 32, baseY + oy, targetNode.velX - dx, targetNode.velY + dy, 20, 1, 0, -1);
					hitLayer.emit(x, y + oy, 16 + (rand & 0x3) + targetNode.velX, -(16 + (rand & 0xF)) + targetNode.velY, 25 + (rand >> 14 & 7), 9, 0, -1);
				}
				GameScreen.scheduleTrack(8, false, false);
				return;
			}
			case 9: {
				int rand = Main.random.nextInt();
				if (facingRight) {
					trailLayer.emit(x + ox, y + oy, dx, dy, 20, 15, 1, target);
					layer.emit(baseX + ox - 32, baseY + oy, targetNode.velX + dx, targetNode.velY + dy, 20, 0, 0, -1);
					hitLayer.emit(x, y + oy, -(16 + (rand & 0x3)) + targetNode.velX, -(16 + (rand & 0xF)) + targetNode.velY, 25 + (rand >> 14 & 7), 10, 0, -1);
					for (int i = 0; i < 2; i++) {
						hitLayer.emit(x + (ox - 70), y + oy, targetNode.velX + ((dx >> 4) + (rand & 0x3F)), targetNode.velY + (-30 + (rand & 0x7)), 20, 1, 0, -1);
						rand >>= 8;
					}
				} else {
					trailLayer.emit(x - ox, y + oy, -dx, dy, 20, 16, 1, target);
					layer.emit(baseX - ox + 32, baseY + oy, targetNode.velX - dx, targetNode.velY + dy, 20, 1, 0, -1);
					hitLayer.emit(x, y + oy, 16 + (rand & 0x3) + targetNode.velX, -(16 + (rand & 0xF)) + targetNode.velY, 25 + (rand >> 14 & 7), 11, 0, -1);
					for (int i = 0; i < 2; i++) {
						hitLayer.emit(x - (ox - 70), y + oy, targetNode.velX - ((dx >> 4) + (rand & 0x3F)), targetNode.velY + (-30 + (rand & 0x7)), 20, 1, 0, -1);
						rand >>= 8;
					}
				}
				GameScreen.scheduleTrack(8, false, false);
				break;
			}
			default: {
				break;
			}
		}
	}

	/**
	 * Starts the highlight frame at the whole view, so paint can shrink it onto the marked tiles.
	 */
	public static final void resetHudRect() {
		Scene.boxTop = 0;
		Scene.boxBottom = Scene.viewH;
		Scene.boxLeft = 0;
		Scene.boxRight = Scene.viewW;
	}

	/**
	 * Shows a hint when none is active. A repeat of the active hint only extends its time, and a
	 * different hint is ignored until the current one closes.
	 */
	public static final void startHudEvent(final int eventId, final int duration) {
		if (!Scene.hintActive) {
			Scene.hintActive = true;
			Scene.hintAge = 0;
			Scene.hintId = eventId;
			Scene.hintTimer = duration;
			return;
		}
		if (eventId == Scene.hintId) {
			Scene.hintTimer = duration;
		}
	}

	/**
	 * For the player touching node, the low 3 bits of attributes[10] name a required flag (1, 2 or
	 * 4). A missing flag shows hint 1, 2 or 3. It returns true for those three values whether or
	 * not the flag is set.
	 */
	public static final boolean checkPair(final SceneNode node, final SceneNode other) {
		if (other == Scene.player) {
			switch (node.attributes[10] & 0x7) {
				case 1: {
					if ((Scene.flags & 0x1) == 0x0) {
						startHudEvent(1, 64);
					}
					return true;
				}
				case 2: {
					if ((Scene.flags & 0x2) == 0x0) {
						startHudEvent(2, 64);
					}
					return true;
				}
				case 4: {
					if ((Scene.flags & 0x4) == 0x0) {
						startHudEvent(3, 64);
					}
					return true;
				}
				default: {
					break;
				}
			}
		}
		return false;
	}

	/**
	 * Sets flags bits 12..23 of value when its bits 24..26 equal kind. Example: 0x01003000 with
	 * kind 0x01000000 sets flags 3. It returns true only if some bit was newly set.
	 */
	public static final boolean unlockFlag(final int kind, final int value) {
		if ((value & 0x7000000) == kind) {
			final int bits = value >> 12 & 0xFFF;
			if ((Scene.flags & bits) != bits) {
				Scene.flags |= bits;
				return true;
			}
		}
		return false;
	}

	/**
	 * True when every flag named in bits 12..23 of value is set. A value naming none is true.
	 */
	public static final boolean hasFlag(final int value) {
		if ((Scene.flags & 0xFFF & (value >> 12 & 0xFFF)) == (value >> 12 & 0xFFF)) {
			return true;
		}
		return false;
	}

	/**
	 * Bits 27..29 of value give its condition, and 0 always passes. Kinds 0x08000000 and
	 * 0x10000000 need that condition and all low-12 flags set. Kind 0x18000000 fails only when the
	 * condition matches and a required flag is missing. Any other kind passes.
	 */
	public static final boolean checkFlagBits(final int kind, final int value) {
		if ((value & 0x38000000) == 0x0) {
			return true;
		}
		switch (kind) {
			case 134217728:
			case 268435456: {
				if ((value & 0x38000000) == kind && (Scene.flags & (value & 0xFFF)) == (value & 0xFFF)) {
					return true;
				}
				return false;
			}
			case 402653184: {
				if ((value & 0x38000000) == kind && (Scene.flags & (value & 0xFFF)) != (value & 0xFFF)) {
					return false;
				}
				return true;
			}
			default: {
				return true;
			}
		}
	}

	// phase 0: map start, 1: flags were set, 2: the timer ran out
	private static void runTriggers(final int phase) {
		// Phase 0 runs every phase-0 command. Phase 1 runs those whose low 12 bits hit newly set
		// flags. Phase 2 runs those whose low 12 bits equal triggerId. The command's bits 12..23
		// are passed as argument c.
		int base = 0;
		switch (phase) {
			case 0: {
				for (int n = 0; n < Scene.commandCount; n++) {
					if (Scene.commands[base + 0] == 0) {
						runTrigger(Scene.commands[base + 1], Scene.commands[base + 2], Scene.commands[base + 3], (Scene.commands[base + 4] & 0xFFF000) >> 12);
					}
					base += 5;
				}
				return;
			}
			case 1: {
				final int changed;
				// Newly set bits only: flags 0b0110 after 0b0011 gives 0b0100, so a cleared flag
				// triggers nothing.
				if ((changed = ((Scene.flags ^ Scene.lastFlags) & ~Scene.lastFlags & 0xFFF)) != 0) {
					for (int n = 0; n < Scene.commandCount; n++) {
						if (Scene.commands[base + 0] == 1 && (Scene.commands[base + 4] & changed) != 0x0) {
							runTrigger(Scene.commands[base + 1], Scene.commands[base + 2], Scene.commands[base + 3], (Scene.commands[base + 4] & 0xFFF000) >> 12);
						}
						base += 5;
					}
					return;
				}
				break;
			}
			case 2: {
				for (int n = 0; n < Scene.commandCount; n++) {
					if (Scene.commands[base + 0] == 2 && (Scene.commands[base + 4] & 0xFFF) == Scene.triggerId) {
						runTrigger(Scene.commands[base + 1], Scene.commands[base + 2], Scene.commands[base + 3], (Scene.commands[base + 4] & 0xFFF000) >> 12);
					}
					base += 5;
				}
				break;
			}
			default: {
				break;
			}
		}
	}

	/**
	 * Executes one command. Type 0 enters a game sub-state, types 1 and 2 set or clear flags c,
	 * and type 3 starts the timer. Type 4 makes the scene visible, and type 5 saves progress and
	 * marks the level finished.
	 */
	private static void runTrigger(final int type, final int a, final int b, final int c) {
		switch (type) {
			case 0: {
				GameFlow.enterSubState(60 + b, 63 + a);
				return;
			}
			case 1: {
				Scene.flags |= c;
				return;
			}
			case 2: {
				Scene.flags &= ~c;
				return;
			}
			case 3: {
				// The argument is taken as unsigned 16 bits and counted in frames, 20 per unit.
				Scene.timer = (a & 0xFFFF) * 20;
				Scene.triggerId = (b & 0xFFFF);
				Scene.timerActive = true;
				return;
			}
			case 4: {
				Scene.visible = true;
				return;
			}
			case 5: {
				saveState();
				Scene.finished = true;
				break;
			}
			default: {
				break;
			}
		}
	}

	/**
	 * Picks up a weapon item when the player has none, or when forced. The state is attributes[4]
	 * - 6, so 9 gives state 3. Ammo is half the maximum when attributes[5] is 0, otherwise
	 * attributes[5] - 1; state 4 starts at 256.
	 */
	public static final boolean tryStartAttack(final SceneActor actor, final boolean force) {
		if (Scene.playerState <= 0 || force) {
			Scene.playerState = actor.attributes[4] - 7 + 1;
			Scene.player.stateVars[3] = Scene.playerState;
			if (Scene.playerState != 4) {
				if (actor.attributes[5] == 0) {
					Scene.stats[Scene.playerState] = Scene.maxStats[Scene.playerState] >> 1;
				} else {
					Scene.stats[Scene.playerState] = actor.attributes[5] - 1;
				}
			} else {
				Scene.stats[Scene.playerState] = 256;
			}
			Scene.hintActive = false;
			startHudEvent(4 + actor.attributes[4], 40);
			GameScreen.scheduleTrack(5, false, true);
			actor.deactivate(true);
			return true;
		}
		return false;
	}

	/**
	 * Adds a weapon item's ammo to its state, using the same encoding as tryStartAttack, and
	 * clamps it to maxStats. A full state returns false and leaves the item in place.
	 */
	public static final boolean tryRefill(final SceneActor actor) {
		final int index = actor.attributes[4] - 7 + 1;
		if (Scene.stats[index] < Scene.maxStats[index]) {
			if (actor.attributes[5] == 0) {
				Scene.stats[index] += Scene.maxStats[index] >> 1;
			} else {
				Scene.stats[index] += actor.attributes[5] - 1;
			}
			if (Scene.stats[index] > Scene.maxStats[index]) {
				Scene.stats[index] = Scene.maxStats[index];
			}
			GameScreen.scheduleTrack(5, false, true);
			actor.deactivate(true);
			return true;
		}
		return false;
	}

	/**
	 * Drops the given weapon as a type-5 item behind the player. It uses the inverse of the pickup
	 * encoding, weaponType + 6 and ammo + 1, so picking it up restores the same state and amount.
	 * Flag 0x10 and attribute bit 0x400 are set on it.
	 */
	public static final void spawnFollower(final int weaponType, final int ammo) {
		Scene.tempActor[0] = 1;
		Scene.tempActor[1] = ((Scene.activeRectId != -1) ? Scene.activeRectId : -1);
		Scene.tempActor[2] = 1;
		Scene.tempActor[3] = 5;
		Scene.tempActor[4] = Scene.player.posX;
		Scene.tempActor[5] = Scene.player.posY - 256;
		Scene.tempActor[6] = 0;
		Scene.tempActor[7] = weaponType - 1 + 7;
		Scene.tempActor[8] = ammo + 1;
		Scene.tempActor[9] = 0;
		int spawned;
		if ((spawned = spawnActor(Scene.tempActor, 0, (Scene.activeRectId != -1) ? 1 : 0)) != -1) {
			Scene.entities[spawned].velX = (((Scene.player.flags & 0x8) != 0x0) ? 50 : -50);
			Scene.entities[spawned].velY = -50;
			Scene.entities[spawned].flags |= 0x10;
			Scene.entities[spawned].attributes[1] |= 0x400;
		}
	}

	/**
	 * Writes the player's weapon state, its ammo, stateVars[3] and bombs to the save data. loadMap
	 * reads them back in the same slots.
	 */
	public static final void saveState() {
		GameStorage.saveGame[0] = 1;
		GameStorage.saveGame[1] = GameFlow.currentLevel + 1;
		GameStorage.saveGame[2] = Scene.playerState;
		GameStorage.saveGame[3] = Scene.stats[Scene.playerState];
		GameStorage.saveGame[4] = Scene.player.stateVars[3];
		GameStorage.saveGame[5] = Scene.bombCount;
	}

	/**
	 * Tests actor record base index against the view. Horizontal reach is half a view plus 2
	 * tiles; vertical reach is half a view plus 1.5 tiles around a point 1.25 tiles below the
	 * camera.
	 */
	public static final boolean rectContains(final int index) {
		final int range1 = Scene.viewOffsets[4] + 256 * 2;
		final int range2 = Scene.viewOffsets[5] + 256 + 128;
		final int centerY = Scene.cameraY + 256 + 64;
		final int rx = Scene.actors[index + 4];
		final int ry = Scene.actors[index + 5];
		if (Math.abs(Scene.cameraX - rx) <= range1 && Math.abs(centerY - ry) <= range2) {
			return true;
		}
		return false;
	}
}
