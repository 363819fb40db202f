/*
 * Checks the menus of the packaged game end to end: splash and sound question, help and about,
 * options kept across a restart, the exit question, the 778 reset code and the record store round
 * trip. Each test starts the game, moves through menus with choose and key presses, and waits on
 * MenuController's screen and fade before reading item lines as text. The storage tests call
 * GameStorage's read and write methods directly, each after beginProgress, and compare its static
 * arrays.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The menu jobs, each run in the packaged game inside MicroEmulator. */
public class MenuTest extends Game
{
    /**
     * Main menu item indexes in the order choose counts them; the first test expects five items.
     */
    static final int PLAY = 0, OPTIONS = 1, HELP = 2, ABOUT = 3, EXIT = 4;

    @Test
    public void startShowsSplashThenAsksForSoundThenShowsMainMenu() throws Exception
    {
        Game.startFresh();
        // GameScreen state 5 is the splash; the sound question is menu screen 10, and the main
        // menu is screen 0.
        Game.waitFor("the splash", () -> (Integer)Game.get("GameScreen", "state") == 5);
        assertNotNull(Game.get("GameScreen", "splashSprite"));
        Game.waitFor("the sound question", () -> Game.menuScreen() == 10 && Game.menuReady());
        assertNotNull("fonts loaded", Game.get("KeypadText", "fonts"));

        // FIRE answers the first choice, which must turn sound flag 0 on.
        Game.press(Game.FIRE);
        Game.waitFor("the main menu", () -> Game.menuScreen() == 0 && Game.menuReady());
        assertTrue("Yes turns sound on", ((boolean[])Game.get("GameStorage", "flags"))[0]);
        assertEquals(5, Game.get("MenuController", "itemCount"));
        assertNotNull("logo", Game.get("MenuController", "menuSprite"));
        assertEquals("PLAY", Game.text(((int[][])Game.get("MenuController", "itemLines"))[PLAY]));
    }

    @Test
    public void helpScrollsAndAboutShowsVersionAndBackReturns() throws Exception
    {
        Game.startFresh();
        Game.toMainMenu(true);

        Game.choose(HELP);
        Game.waitFor("help", () -> Game.menuScreen() == 9 && Game.menuReady());
        Game.hold(Game.DOWN);
        Game.frames(5);
        Game.release(Game.DOWN);
        // Five frames of held DOWN must move scrollOffset above zero.
        assertTrue("help text scrolls down", (Integer)Game.get("MenuController", "scrollOffset") > 0);
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor("the main menu", () -> Game.menuScreen() == 0 && Game.menuReady());

        Game.choose(ABOUT);
        Game.waitFor("about", () -> Game.menuScreen() == 5 && Game.menuReady());
        String about = Game.text(((int[][])Game.get("MenuController", "itemLines"))[0]);
        // The first about line must start with the program name and contain version 1.0.0.
        assertTrue(about, about.startsWith("PROGRAM") && about.contains("1.0.0"));
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor("the main menu", () -> Game.menuScreen() == 0 && Game.menuReady());
    }

    @Test
    public void optionsToggleAndAreKeptForTheNextStart() throws Exception
    {
        Game.startFresh();
        Game.toMainMenu(true);

        Game.choose(OPTIONS);
        Game.waitFor("options", () -> Game.menuScreen() == 3 && Game.menuReady());
        // Choosing item 0 and then item 1 switches sound and then vibration, both on before, to
        // off.
        Game.choose(0);
        Game.choose(1);
        boolean[] flags = (boolean[])Game.get("GameStorage", "flags");
        assertFalse("sound off", flags[0]);
        assertFalse("vibration off", flags[1]);
        int[][] items = (int[][])Game.get("MenuController", "itemLines");
        assertEquals("SOUND: OFF", Game.text(items[0]));
        assertEquals("VIBRATION: OFF", Game.text(items[1]));
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor("the main menu", () -> Game.menuScreen() == 0 && Game.menuReady());
        // stop and start, not startFresh, keep the record store folder, so the options must come
        // back from it.
        Game.stop();

        Game.start();
        Game.toMainMenu(false);
        Game.choose(OPTIONS);
        Game.waitFor("options", () -> Game.menuScreen() == 3 && Game.menuReady());
        items = (int[][])Game.get("MenuController", "itemLines");
        assertEquals("SOUND: OFF", Game.text(items[0]));
        assertEquals("VIBRATION: OFF", Game.text(items[1]));
    }

    @Test
    public void exitAsksAndNoReturnsAndYesEnds() throws Exception
    {
        Game.startFresh();
        Game.toMainMenu(true);

        Game.choose(EXIT);
        Game.waitFor("the exit question", () -> Game.menuScreen() == 4 && Game.menuReady());
        // Item 0 of the exit question returns to the main menu; item 1 ends the MIDlet, after
        // which the emulator's launcher must appear.
        Game.choose(0);
        Game.waitFor("the main menu", () -> Game.menuScreen() == 0 && Game.menuReady());

        Game.choose(EXIT);
        Game.waitFor("the exit question", () -> Game.menuScreen() == 4 && Game.menuReady());
        Game.choose(1);
        Game.waitFor("the game to end", () -> !Game.running());
        Game.waitForLauncher();
    }

    @Test
    public void code778ResetsSettingsAndSavedGame() throws Exception
    {
        Game.startFresh();
        Game.toMainMenu(true);
        int[] save = (int[])Game.get("GameStorage", "saveGame");
        // Non-default values are written so the reset has something to clear.
        save[0] = 1;
        save[1] = 2;
        storage("writeSaveGame");

        Game.type("778");
        // The wait reads the array fetched earlier, so it passes only if the reset clears that
        // array in place.
        Game.waitFor("the reset", () -> save[0] == 0);
        assertEquals(0, save[1]);
        assertFalse("sound back to its default", ((boolean[])Game.get("GameStorage", "flags"))[0]);
        Game.frames(2);
        // Filling with 5 makes readSaveGame overwrite every slot; six zeros are the default game.
        java.util.Arrays.fill(save, 5);
        storage("readSaveGame");
        assertArrayEquals("the record store holds the default game", new int[6], save);
    }

    @Test
    public void settingsAndSavedGameRecordsAreReadBack() throws Exception
    {
        Game.startFresh();
        Game.toMainMenu(true);
        int[] save = (int[])Game.get("GameStorage", "saveGame");
        boolean[] flags = (boolean[])Game.get("GameStorage", "flags");
        int[] settings = (int[])Game.get("GameStorage", "settings");
        for (int i = 0; i < save.length; i++)
            save[i] = i * 300 - 1;
        flags[1] = false;
        settings[0] = 9;
        storage("writeSaveGame");
        storage("writeSettings");

        // The in-memory copies are changed before reading, so the asserts pass only if the reads
        // restore them.
        java.util.Arrays.fill(save, 0);
        flags[1] = true;
        settings[0] = 0;
        storage("readSaveGame");
        storage("readSettings");
        assertArrayEquals(new int[] { -1, 299, 599, 899, 1199, 1499 }, save);
        assertFalse(flags[1]);
        assertEquals(9, settings[0]);
    }

    // as the game does it: inside a progress bar, which restores the screen state
    private static void storage(String method) throws Exception
    {
        // call takes the first declared method with that name and argument count, so beginProgress
        // is matched by its four arguments.
        Game.call("GameStorage", null, "beginProgress", 1, false, false, false);
        Game.call("GameStorage", null, method);
    }
}
