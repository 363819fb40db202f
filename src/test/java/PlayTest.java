/*
 * Plays the packaged game along its main paths: new game and intro, the player's moves, level ends
 * with saving and the ending, the pause menu, continuing a save, level select, pause codes and the
 * level file contents. Tests start with toFirstLevel or startFresh, steer with teleports and key
 * presses, and read GameFlow, Scene and MenuController statics by reflection, waiting whenever the
 * game must run frames first. walkIntoEnd returns once the level number changes or the game ends,
 * so callers still call waitForLevel before playing on.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The way through the game: new game, playing, level end, pause, continue, level select, codes. */
public class PlayTest extends Game
{
    private static int flow(String field)
    {
        return (Integer)Game.get("GameFlow", field);
    }

    // puts the player just before the level's end and walks into it
    private static void walkIntoEnd() throws Exception
    {
        // The level is read before walking so the wait can see it change; the walk starts from
        // column 57.
        int level = flow("currentLevel");
        Game.teleport(57);
        Game.hold(Game.RIGHT);
        Game.waitFor("the level to end", () -> (Boolean)Game.get("Scene", "finished"));
        Game.release(Game.RIGHT);
        Game.waitFor("the next level or the ending", () -> flow("currentLevel") != level || (Boolean)Game.get("GameFlow", "gameEnded"));
    }

    private static String[] items() throws Exception
    {
        // One string per row of itemLines, decoded through Game.text in row order.
        int[][] lines = (int[][])Game.get("MenuController", "itemLines");
        String[] result = new String[lines.length];
        for (int i = 0; i < lines.length; i++)
            result[i] = Game.text(lines[i]);
        return result;
    }

    @Test
    public void newGameShowsIntroThenFirstLevelWithHud() throws Exception
    {
        Game.startFresh();
        Game.toMainMenu(false);
        Game.choose(0);
        Game.waitFor("the intro", () -> Game.menuScreen() == 11 && Game.menuReady());
        int scroll = (Integer)Game.get("MenuController", "scrollOffset");
        // The intro must scroll more than 5 beyond the offset first read.
        Game.waitFor("the intro to scroll", () -> (Integer)Game.get("MenuController", "scrollOffset") > scroll + 5);
        Game.press(Game.FIRE);
        Game.waitForLevel();

        assertEquals(0, flow("currentLevel"));
        assertEquals(0, flow("worldIndex"));
        assertNotNull(Game.player());
        assertNotNull("HUD", Game.get("Scene", "hudSheetC"));
        // A new level starts with player attribute 18 at 512.
        assertEquals(512, ((int[])Game.field(Game.player(), "attributes"))[18]);
    }

    @Test
    public void playerWalksJumpsCrouchesFiresThrowsAndSwitchesWeapon() throws Exception
    {
        Game.toFirstLevel();
        Object player = Game.player();
        int x = Game.intField(player, "posX");
        int camera = (Integer)Game.get("Scene", "cameraX");

        // walking right picks up the grenades and the machine gun by the start
        Game.hold(Game.RIGHT);
        // After 90 frames posX must have grown by more than four tiles (4 * 256), passing the
        // grenades and machine gun by the start.
        Game.frames(90);
        Game.release(Game.RIGHT);
        assertTrue("walks right", Game.intField(player, "posX") > x + 4 * 256);
        assertTrue("the camera follows", (Integer)Game.get("Scene", "cameraX") > camera);
        assertEquals(4, Game.get("Scene", "bombCount"));
        assertEquals(1, Game.get("Scene", "playerState"));

        int y = Game.intField(player, "posY");
        Game.press(Game.UP);
        // posY shrinks as the player rises, so the jump counts once it is more than one tile (256)
        // above the start.
        Game.waitFor("a jump", () -> Game.intField(player, "posY") < y - 256);
        Game.waitFor("landing", () -> (Boolean)Game.field(player, "landed"));

        Game.hold(Game.DOWN);
        Game.waitFor("crouching", () -> (Game.intField(player, "flags") & 0x800) != 0);
        Game.release(Game.DOWN);
        Game.frames(5);

        Game.press(Game.FIRE);
        // A shot shows as live particles in the layer whose entity index trailSlot holds.
        Game.waitFor("a shot", () -> Game.particles("trailSlot") > 0);

        // # is held until the grenade count falls from four to three.
        Game.hold('#');
        Game.waitFor("a grenade", () -> (Integer)Game.get("Scene", "bombCount") == 3);
        Game.release('#');

        int[] state = (int[])Game.field(player, "stateVars");
        // stateVars[3] is 1 after the machine gun pick-up; the array was read once, so the last
        // check needs the game to change it in place.
        assertEquals(1, state[3]);
        Game.frames(10);
        Game.press('*');
        assertEquals("back to the pistol", 0, state[3]);
    }

    @Test
    public void levelEndSavesAndLoadsNextThenEndingAfterLast() throws Exception
    {
        Game.toFirstLevel();
        walkIntoEnd();
        assertEquals(1, flow("currentLevel"));
        // After level 0 both level and world are 1, and the save holds them in slots 0 and 1.
        assertEquals(1, flow("worldIndex"));
        int[] save = (int[])Game.get("GameStorage", "saveGame");
        assertEquals(1, save[0]);
        assertEquals(1, save[1]);

        Game.waitForLevel();
        walkIntoEnd();
        Game.waitForLevel();
        // The second level end moves to world 2; the third walk leads to the ending, menu screen
        // 12, which resets save slot 0.
        assertEquals(2, flow("worldIndex"));
        walkIntoEnd();
        Game.waitFor("the ending", () -> (Integer)Game.get("GameScreen", "state") == 3 && Game.menuScreen() == 12);
        assertEquals(0, save[0]);
        Game.press(Game.FIRE);
        Game.waitFor("the main menu", () -> Game.menuScreen() == 0);
    }

    @Test
    public void pauseMenuResumesShowsObjectiveAndOptionsAndQuits() throws Exception
    {
        Game.toFirstLevel();
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor("the pause menu", () -> Game.menuScreen() == 1 && Game.menuReady());
        // The first level's pause menu, screen 1, has these four items in this order.
        assertArrayEquals(new String[] { "RESUME", "OBJECTIVE", "OPTIONS", "EXIT" }, items());

        Game.choose(1);
        Game.waitFor("the objective", () -> Game.menuScreen() == 7 && Game.menuReady());
        Game.press(Game.FIRE);
        Game.waitFor("the pause menu", () -> Game.menuScreen() == 1 && Game.menuReady());
        Game.choose(2);
        Game.waitFor("options", () -> Game.menuScreen() == 3 && Game.menuReady());
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor("the pause menu", () -> Game.menuScreen() == 1 && Game.menuReady());
        Game.choose(0);
        Game.waitFor("play", () -> flow("state") == 0);

        Game.press(Game.RIGHT_SOFT);
        Game.waitFor("the pause menu", () -> Game.menuScreen() == 1 && Game.menuReady());
        Game.choose(3);
        // Item 3 quits to the main menu, seen as GameScreen state 3 with menu screen 0.
        Game.waitFor("the main menu", () -> (Integer)Game.get("GameScreen", "state") == 3 && Game.menuScreen() == 0);
    }

    @Test
    public void continueLoadsSavedLevelOrStartsNewGame() throws Exception
    {
        Game.toFirstLevel();
        walkIntoEnd();
        Game.waitForLevel();
        Game.stop();

        Game.start();
        Game.toMainMenu(false);
        Game.choose(0);
        // With a save present, Play first asks continue or new game (screen 8); item 0 continues
        // at level 1.
        Game.waitFor("continue or new game", () -> Game.menuScreen() == 8 && Game.menuReady());
        Game.choose(0);
        Game.waitForLevel();
        assertEquals(1, flow("currentLevel"));

        Game.press(Game.RIGHT_SOFT);
        // Here the pause menu is screen 2 and its item 2 quits, where screen 1 quits with item 3.
        Game.waitFor("the pause menu", () -> Game.menuScreen() == 2 && Game.menuReady());
        Game.choose(2);
        Game.waitFor("the main menu", () -> (Integer)Game.get("GameScreen", "state") == 3 && Game.menuScreen() == 0 && Game.menuReady());
        Game.choose(0);
        Game.waitFor("continue or new game", () -> Game.menuScreen() == 8 && Game.menuReady());
        Game.choose(1);
        Game.waitFor("the intro", () -> Game.menuScreen() == 11 && Game.menuReady());
        Game.press(Game.FIRE);
        Game.waitForLevel();
        assertEquals(0, flow("currentLevel"));
    }

    @Test
    public void levelSelectStartsEachWorld() throws Exception
    {
        Game.startFresh();
        Game.toMainMenu(false);
        // Worlds run from 2 down to 0, each started by typing 000 at the main menu to reach level
        // select.
        for (int world = 2; world >= 0; world--)
        {
            Game.type("000");
            Game.waitFor("level select", () -> Game.menuScreen() == 6 && Game.menuReady());
            Game.choose(world);
            Game.waitForLevel();
            assertEquals(world, flow("worldIndex"));
            // Each world must start at its own first level; the message shows the overall level
            // number.
            assertEquals("level " + flow("currentLevel"), 0, flow("levelInWorld"));

            Game.press(Game.RIGHT_SOFT);
            Game.waitFor("the pause menu", () -> Game.menuReady() && (Integer)Game.get("GameFlow", "state") == 3);
            // Screen 1 quits with item 3, the other pause screen with item 2.
            Game.choose(Game.menuScreen() == 1 ? 3 : 2);
            Game.waitFor("the main menu", () -> (Integer)Game.get("GameScreen", "state") == 3 && Game.menuScreen() == 0 && Game.menuReady());
        }
    }

    @Test
    public void pauseCodesFinishLevelAndToggleInvulnerability() throws Exception
    {
        Game.toFirstLevel();
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor("the pause menu", () -> Game.menuScreen() == 1 && Game.menuReady());
        // 6664 switches Scene.started: true after the first entry and false after the second.
        Game.type("6664");
        Game.waitFor("play", () -> flow("state") == 0);
        assertTrue("invulnerable", (Boolean)Game.get("Scene", "started"));

        Game.press(Game.RIGHT_SOFT);
        Game.waitFor("the pause menu", () -> Game.menuScreen() == 1 && Game.menuReady());
        Game.type("6664");
        Game.waitFor("play", () -> flow("state") == 0);
        assertFalse((Boolean)Game.get("Scene", "started"));

        Game.press(Game.RIGHT_SOFT);
        Game.waitFor("the pause menu", () -> Game.menuScreen() == 1 && Game.menuReady());
        // 911 in the pause menu finishes the level and moves on to level 1.
        Game.type("911");
        Game.waitFor("the next level", () -> flow("currentLevel") == 1);
    }

    @Test
    public void levelFilesAreReadSectionBySection() throws Exception
    {
        Game.toFirstLevel();
        short[] tiles = (short[])Game.get("Scene", "tiles");
        // The map is 64 by 16 tiles; tile 0 has low byte 0x81, and index 818 (column 50, row 12)
        // has high byte 64.
        assertEquals(64 * 16, tiles.length);
        assertEquals("solid wall", 0x81, tiles[0] & 0xff);
        assertEquals("a breakable tile becomes tile 64", 64, tiles[12 * 64 + 50] >> 8);
        assertEquals(1, Game.get("Scene", "rectCount"));
        int[] rects = (int[])Game.get("Scene", "rects");
        // Ints 4 to 8 of rects must hold 60, 9, 3 and 5 times 256, then 0x1000000 | 0x100 << 12,
        // which is 0x1100000.
        assertArrayEquals(new int[] { 60 * 256, 9 * 256, 3 * 256, 5 * 256, 0x1000000 | 0x100 << 12 },
            java.util.Arrays.copyOfRange(rects, 4, 9));
        assertEquals(2, Game.get("Scene", "commandCount"));
        assertNotNull("a node spawned at once", ((Object[])Game.get("Scene", "entities"))[0]);
        assertTrue((Boolean)Game.field(((Object[])Game.get("Scene", "entities"))[0], "enabled"));

        // the core keeps two soldiers buffered for its arena
        walkIntoEnd();
        Game.waitForLevel();
        walkIntoEnd();
        Game.waitForLevel();
        // The third level keeps two actors; 32 * 256 + 128 is the middle of column 32, the same
        // form teleport writes.
        assertEquals(2, Game.get("Scene", "actorCount"));
        int[] actors = (int[])Game.get("Scene", "actors");
        assertArrayEquals(new int[] { 1, 3, 1, 12, 32 * 256 + 128 }, java.util.Arrays.copyOfRange(actors, 0, 5));
        assertEquals(13, actors[13]);
    }
}
