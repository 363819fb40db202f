import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the packaged game inside MicroEmulator without a display, as its host
 * does, and reaches the game's classes through the MIDlet class loader. The
 * game tests extend it, so that each test ends its game.
 */
class Game
{
    /**
     * Game and soft keys go to keyPressed as these negative codes. Digits, '*' and '#' are passed
     * as their character codes.
     */
    static final int LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private static ClassLoader loader;
    /**
     * Kept so that start() waits for a new MIDlet instead of accepting the one from the previous
     * run.
     */
    private static Object lastMIDlet;

    @After
    public void stopGame() throws Exception
    {
        // A test that already ended the game, or never started it, leaves nothing to stop.
        if (running())
            stop();
    }

    // starts the game with a fresh record store folder
    static void startFresh() throws Exception
    {
        File home = new File(System.getProperty("user.home"));
        // Removes user.home with everything in it, then recreates it empty, so the file record
        // stores start blank.
        delete(home);
        home.mkdirs();
        start();
    }

    // starts the game, keeping the record stores of the last run
    static void start() throws Exception
    {
        // "Main" is the MIDlet class the wait below looks for.
        Headless.main(new String[] { "--rms", "file", "--appclasspath", "target/program.jar",
            "--propertiesjad", "target/program.jad", "Main" });
        waitFor("the game to start", () -> {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            // Right after a start, the bridge may still report the previous MIDlet or the
            // launcher. Both are skipped.
            if (midlet == lastMIDlet || !midlet.getClass().getName().equals("Main"))
                return false;
            // The game's classes live in the MIDlet's own class loader. Every get, set and call
            // lookup must go through it.
            loader = midlet.getClass().getClassLoader();
            return get("GameScreen", "instance") != null;
        });
        lastMIDlet = MIDletBridge.getCurrentMIDlet();
    }

    // runs the game from the start to its main menu, answering the sound question
    static void toMainMenu(boolean sound) throws Exception
    {
        waitFor("the sound question", () -> menuScreen() == 10 && menuReady());
        // FIRE on the first answer turns sound on, while DOWN first moves to the other answer.
        press(sound ? FIRE : DOWN);
        if (!sound)
            press(FIRE);
        waitFor("the main menu", () -> menuScreen() == 0 && menuReady());
    }

    // from a fresh start through Play and the intro into the first level, past its opening message
    // (without sound: the README tells how MicroEmulator can fail as a level starts with sound on)
    static void toFirstLevel() throws Exception
    {
        startFresh();
        toMainMenu(false);
        choose(0);
        waitFor("the intro", () -> menuScreen() == 11 && menuReady());
        press(FIRE);
        waitForLevel();
    }

    // waits until a level is loaded and playing, dismissing its opening message
    static void waitForLevel() throws Exception
    {
        // Playable means: screen state 4, no transition, the scene past its first update, a
        // player, no fade, and either play or a ready opening message.
        waitFor("a level", () -> (Integer)get("GameScreen", "state") == 4 && !(Boolean)get("GameScreen", "transitioning")
            && !(Boolean)get("Scene", "firstUpdate") && get("Scene", "player") != null
            && (Integer)get("GameFlow", "fadeAlpha") == 0 && ((Integer)get("GameFlow", "state") == 0
            || (Integer)get("GameFlow", "state") == 3 && menuScreen() == 7 && menuReady()));
        // A level may open with its message in GameFlow state 3, which fire dismisses.
        if ((Integer)get("GameFlow", "state") == 3)
            press(FIRE);
        waitFor("play", () -> (Integer)get("GameFlow", "state") == 0 && (Boolean)field(player(), "landed"));
    }

    static Object player()
    {
        return get("Scene", "player");
    }

    // moves the player to the tile column x, again until the game's own update does not undo it
    static void teleport(int x) throws Exception
    {
        Object player = player();
        waitFor("the player to move", () -> {
            // x * 256 + 128 is the middle of column x, for example 1408 for column 5. The move is
            // retried until, two frames later, the player is still within half a tile (128) of it.
            setField(player, "prevX", x * 256 + 128);
            setField(player, "posX", x * 256 + 128);
            frames(2);
            return Math.abs(intField(player, "posX") - (x * 256 + 128)) < 128;
        });
        // Callers act only once the player has landed and flags 0x3000 are clear.
        waitFor("the player to stand", () -> (Boolean)field(player, "landed") && (intField(player, "flags") & 0x3000) == 0);
    }

    // the first enabled actor of a type, or null
    static Object actor(int type) throws Exception
    {
        for (Object entity : (Object[])get("Scene", "entities"))
            if (intField(entity, "objectClass") == 1 && (Boolean)field(entity, "enabled") && attribute(entity, 0) == type)
                return entity;
        return null;
    }

    // the first enabled item (actor type 5) of a sub-type, or null
    static Object item(int subType) throws Exception
    {
        for (Object entity : (Object[])get("Scene", "entities"))
            if (intField(entity, "objectClass") == 1 && (Boolean)field(entity, "enabled") && attribute(entity, 0) == 5 && attribute(entity, 4) == subType)
                return entity;
        return null;
    }

    static int attribute(Object entity, int index) throws Exception
    {
        return ((int[])field(entity, "attributes"))[index];
    }

    // the live particles of the particle layer in a Scene slot field
    static int particles(String slot) throws Exception
    {
        Object layer = ((Object[])get("Scene", "entities"))[(Integer)get("Scene", slot)];
        int[] data = (int[])field(layer, "particleData");
        int count = 0;
        // Each particle takes eight ints, and its first int is above 0 while it is live.
        for (int n = 0; n < data.length; n += 8)
            if (data[n] > 0)
                count++;
        return count;
    }

    // turns the player towards a tile column with a short step
    static void face(int x) throws Exception
    {
        // Flag 8 set means facing left, so the wait ends when it matches the wanted direction.
        boolean left = intField(player(), "posX") >> 8 > x;
        hold(left ? LEFT : RIGHT);
        waitFor("the player to turn", () -> ((intField(player(), "flags") & 8) != 0) == left);
        release(left ? LEFT : RIGHT);
    }

    // the pause menu code 6-6-6-4
    static void invulnerable() throws Exception
    {
        press(RIGHT_SOFT);
        waitFor("the pause menu", () -> (Integer)get("GameFlow", "state") == 3 && menuReady());
        type("6664");
        waitFor("play", () -> (Integer)get("GameFlow", "state") == 0 && (Boolean)get("Scene", "started"));
    }

    // levels by their world, from the level select
    static void toWorld(int world) throws Exception
    {
        startFresh();
        toMainMenu(false);
        type("000");
        waitFor("level select", () -> menuScreen() == 6 && menuReady());
        choose(world);
        waitForLevel();
    }

    static int intField(Object target, String name) throws Exception
    {
        return (Integer)field(target, name);
    }

    static Object field(Object target, String name) throws Exception
    {
        return findField(target, name).get(target);
    }

    static void setField(Object target, String name, Object value) throws Exception
    {
        findField(target, name).set(target, value);
    }

    // an instance field of the target's class or its superclasses
    private static Field findField(Object target, String name) throws Exception
    {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields())
                if (f.getName().equals(name))
                {
                    f.setAccessible(true);
                    return f;
                }
        throw new NoSuchFieldException(name);
    }

    // ends the running game and waits until its MIDlet is gone
    static void stop() throws Exception
    {
        // setState(6, false) on GameScreen ends the game, and running() then turns false.
        call("GameScreen", null, "setState", 6, false);
        waitFor("the game to end", () -> running() == false);
        waitForLauncher();
    }

    // MicroEmulator closes an ended MIDlet's threads and players, then shows its launcher
    static void waitForLauncher() throws Exception
    {
        waitFor("the launcher", () -> MIDletBridge.getCurrentMIDlet() != null
            && MIDletBridge.getCurrentMIDlet().getClass().getName().endsWith("Launcher"));
    }

    static boolean running()
    {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        // Main.app must also be set, so a Main MIDlet whose app is null counts as not running.
        return midlet != null && midlet.getClass().getName().equals("Main") && get("Main", "app") != null;
    }

    static int menuScreen()
    {
        return (Integer)get("MenuController", "currentScreen");
    }

    static boolean menuReady()
    {
        // Ready means no screen change is pending and the fade has reached 256.
        return (Integer)get("MenuController", "nextScreen") == menuScreen() && (Integer)get("MenuController", "fadeLevel") == 256;
    }

    static void press(int key) throws Exception
    {
        hold(key);
        release(key);
    }

    static void hold(int key) throws Exception
    {
        call("GameScreen", get("GameScreen", "instance"), "keyPressed", key);
        // Three frames let the game loop see each key change before the next one comes.
        frames(3);
    }

    static void release(int key) throws Exception
    {
        call("GameScreen", get("GameScreen", "instance"), "keyReleased", key);
        frames(3);
    }

    // waits for the game loop to run some frames, so that it sees a key change
    static void frames(int count) throws Exception
    {
        int end = (Integer)get("GameScreen", "frameCount") + count;
        // A key that ends the game would otherwise leave this wait to time out.
        waitFor("the next frames", () -> !running() || (Integer)get("GameScreen", "frameCount") >= end);
    }

    static void type(String digits) throws Exception
    {
        for (int i = 0; i < digits.length(); i++)
            press(digits.charAt(i));
    }

    // selects the n-th item of the current menu screen
    static void choose(int item) throws Exception
    {
        // The cursor first goes up eight times, so the count of downs starts from the top item.
        for (int i = 0; i < 8; i++)
            press(UP);
        for (int i = 0; i < item; i++)
            press(DOWN);
        press(FIRE);
    }

    static Object get(String className, String field)
    {
        try
        {
            // getDeclaredField sees only fields declared in that class, and get(null) reads a
            // static field.
            Field f = loader.loadClass(className).getDeclaredField(field);
            f.setAccessible(true);
            return f.get(null);
        }
        catch (Exception e)
        {
            // Unchecked, so running(), menuScreen() and the timeout message can use it without
            // declaring exceptions.
            throw new RuntimeException(e);
        }
    }

    static void set(String className, String field, Object value) throws Exception
    {
        Field f = loader.loadClass(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    static Object call(String className, Object target, String name, Object... args) throws Exception
    {
        // Takes the first declared method with this name and argument count. Overloads with the
        // same count are not told apart.
        for (Method m : loader.loadClass(className).getDeclaredMethods())
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length)
            {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        throw new NoSuchMethodException(name);
    }

    // the text that a glyph code array of KeypadText.toGlyphCodes spells
    static String text(int[] glyphs)
    {
        String order = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789,.:\"/?!'()";
        StringBuilder result = new StringBuilder();
        // Looks up the low byte: 0 is 'A' and 26 is '0'. Codes past the table become spaces.
        for (int glyph : glyphs)
            result.append((glyph & 0xff) < order.length() ? order.charAt(glyph & 0xff) : ' ');
        return result.toString();
    }

    interface Condition
    {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition condition) throws Exception
    {
        // Each wait allows 30 seconds, polling every 20 ms. The failure message reports the three
        // screen states.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what + " (screen state " + get("GameScreen", "state")
                    + ", game state " + get("GameFlow", "state") + ", menu " + get("MenuController", "currentScreen") + ")");
            Thread.sleep(20);
        }
    }

    private static void delete(File file)
    {
        // listFiles returns null for a plain file or a missing path, which ends the recursion.
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                delete(child);
        file.delete();
    }
}
