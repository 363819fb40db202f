/*
 * Drives the packaged game through Game's reflection helpers to check level content: pick-ups,
 * keys, a key-locked switch, the hacking and revive mini-games, breakable tiles and the zone
 * scripting of world 2. Each test starts its own game with toFirstLevel or toWorld. It moves the
 * player by teleporting to tile columns and sends key presses. It then polls Scene and GameFlow
 * statics with waitFor until the expected state shows. The small readers at the top read Scene
 * statics through the game's class loader, so they work only once a game is running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Pick-ups, keys, terminal hacking, revive, breakable tiles and level scripting. */
public class ContentTest extends Game
{
    /**
     * Unboxes an int static of Scene; the Integer cast fails if the field holds any other type.
     */
    private static int sceneInt(String field)
    {
        return (Integer)Game.get("Scene", field);
    }

    private static int[] stats()
    {
        return (int[])Game.get("Scene", "stats");
    }

    private static boolean solid(int x, int y)
    {
        // The tile map is row-major and 64 columns wide, so column 50 of row 12 is index 12 * 64 +
        // 50 = 818; a tile counts as solid when bit 0x80 of its short is set.
        return (((short[])Game.get("Scene", "tiles"))[y * 64 + x] & 0x80) != 0;
    }

    private static boolean hint(int id)
    {
        // True only while a hint is showing and it is the one asked for; a matching hintId with no
        // active hint reads false.
        return (Boolean)Game.get("Scene", "hintActive") && sceneInt("hintId") == id;
    }

    @Test
    public void pickUpsDoWhatTheirSubTypeSays() throws Exception
    {
        Game.toFirstLevel();
        Object player = Game.player();
        int[] attributes = (int[])Game.field(player, "attributes");
        // Health starts at 100 so the pick-up's effect can be read exactly: the check below
        // expects 356, a rise of 256.
        attributes[18] = 100;
        // From three grenades the pick-up is expected to leave four.
        Game.set("Scene", "bombCount", 3);
        Game.teleport(5);
        Game.hold(Game.RIGHT);
        // Walking right is held until no enabled item of sub-type 2 is left; all the asserts below
        // run after this single wait.
        Game.waitFor("the last pick-up by the start", () -> Game.item(2) == null);
        Game.release(Game.RIGHT);
        assertEquals("grenades up to four", 4, sceneInt("bombCount"));
        assertEquals("the machine gun", 1, sceneInt("playerState"));
        assertEquals("health", 356, attributes[18]);
        assertEquals("ammo", 200, stats()[1]);
        assertEquals("armour", 256, sceneInt("dragState"));
        assertTrue("the card", (Game.intField(player, "flags") & 0x8000000) != 0);

        // a second weapon waits for *, which swaps it for the one carried
        Game.teleport(31);
        // The offer is read from stateVars[5], which holds -1 while nothing is offered.
        Game.waitFor("the shotgun offered", () -> ((int[])Game.field(player, "stateVars"))[5] != -1);
        Game.press('*');
        assertEquals("the shotgun", 2, sceneInt("playerState"));
        // The swapped-out gun must appear as an enabled item of sub-type 7.
        Game.waitFor("the machine gun dropped", () -> Game.item(7) != null);

        for (int key = 0; key < 3; key++)
        {
            // Each key maps to a flag bit by a shift: key 0 at column 16 is 4, key 1 at column 25
            // is 2, and key 2 at column 35 is 1.
            int flag = 4 >> key;
            Game.teleport(new int[] { 16, 25, 35 }[key]);
            // Bits set by earlier keys stay set and do not affect this wait, which looks only at
            // its own bit.
            Game.waitFor("a key", () -> ((Integer)Game.get("Scene", "flags") & flag) != 0);
        }
    }

    @Test
    public void keyLockedSwitchHintsUntilTheKeyThenOpensItsDoor() throws Exception
    {
        Game.toFirstLevel();
        Object door = null;
        // posX is in 1/256 tile units, so posX >> 8 is the tile column; if several entities share
        // column 29, the last one found is kept.
        for (Object entity : (Object[])Game.get("Scene", "entities"))
            if (Game.intField(entity, "posX") >> 8 == 29)
                door = entity;
        // Attribute 11 reads zero while the door is shut; the test later waits for it to turn
        // non-zero.
        assertEquals("locked", 0, Game.attribute(door, 11));
        Game.teleport(26);
        // Using the switch at column 26 without the green key must raise hint 2 instead.
        Game.press(Game.FIRE);
        Game.waitFor("the green key hint", () -> hint(2));

        Game.teleport(25);
        Game.waitFor("the green key", () -> ((Integer)Game.get("Scene", "flags") & 2) != 0);
        Game.teleport(26);
        Game.press(Game.FIRE);
        Game.waitFor("the switch", () -> ((Integer)Game.get("Scene", "flags") & 0x040) != 0);
        // The lambda needs an effectively final copy, because door is reassigned in the search
        // loop.
        Object switched = door;
        Game.waitFor("its door enabled", () -> Game.attribute(switched, 11) != 0);
    }

    private static void startHacking() throws Exception
    {
        // Using the object at column 20 opens the hacking screen, GameFlow state 1.
        Game.teleport(20);
        Game.press(Game.FIRE);
        Game.waitFor("the hacking screen", () -> (Integer)Game.get("GameFlow", "state") == 1);
        // The code counts as shown once miniPhase is 1 and the low nibble of digitStatus has
        // reached the number of digits.
        Game.waitFor("the code shown", () -> (Integer)Game.get("GameFlow", "miniPhase") == 1
            && ((Integer)Game.get("GameFlow", "digitStatus") & 0xf) >= (Integer)Game.get("GameFlow", "hackingDigits"));
    }

    // the code as the game packs it, one nibble a digit
    private static String code() throws Exception
    {
        int digits = (Integer)Game.get("GameFlow", "hackingDigits");
        // Reading the display as hex turns each nibble into one character; toHexString drops
        // leading zeros, so the loop pads them back, e.g. 0x0421 with four digits gives "421" and
        // then "0421".
        String code = Integer.toHexString((Integer)Game.get("GameFlow", "hackingDisplay"));
        while (code.length() < digits)
            code = "0" + code;
        return code;
    }

    @Test
    public void hackingOpensWithTheShownCodeRefusesAWrongOneAndTimesOut() throws Exception
    {
        Game.toFirstLevel();
        Game.invulnerable();
        Game.teleport(16);
        // The red key is flag 4; the last assert checks that a successful hack uses it up.
        Game.waitFor("the red key", () -> ((Integer)Game.get("Scene", "flags") & 4) != 0);

        startHacking();
        // The first round types nothing and waits for the screen to close by itself; flag 0x010
        // must stay clear.
        Game.waitFor("the time-out", () -> (Integer)Game.get("GameFlow", "state") == 0);
        assertEquals(0, (Integer)Game.get("Scene", "flags") & 0x010);

        startHacking();
        String wrong = "";
        // Each digit is raised by one, wrapping 9 to 0, so with decimal digits every position
        // differs from the code: "0421" becomes "1532".
        for (char c : code().toCharArray())
            wrong += (char)('0' + (c - '0' + 1) % 10);
        Game.type(wrong);
        // miniPhase 4 is the refusal and 2 the granted access; in both cases the game returns to
        // state 0 by itself.
        Game.waitFor("wrong code", () -> (Integer)Game.get("GameFlow", "miniPhase") == 4);
        Game.waitFor("play", () -> (Integer)Game.get("GameFlow", "state") == 0);
        assertEquals(0, (Integer)Game.get("Scene", "flags") & 0x010);

        startHacking();
        Game.type(code());
        Game.waitFor("access", () -> (Integer)Game.get("GameFlow", "miniPhase") == 2);
        Game.waitFor("play", () -> (Integer)Game.get("GameFlow", "state") == 0);
        assertTrue("hacked", ((Integer)Game.get("Scene", "flags") & 0x010) != 0);
        assertEquals("the red key is used up", 0, (Integer)Game.get("Scene", "flags") & 4);
    }

    private static void dieBeforeTheTurret() throws Exception
    {
        ((int[])Game.field(Game.player(), "attributes"))[18] = 1;
        Game.teleport(8);
        Game.waitFor("the revive game", () -> (Integer)Game.get("GameFlow", "state") == 2);
        Game.waitFor("the digits", () -> (Integer)Game.get("GameFlow", "subPhase") == 1);
    }

    @Test
    public void reviveRestoresHealthWhenTheDigitsArePressedAndRestartsOtherwise() throws Exception
    {
        Game.toWorld(1);
        dieBeforeTheTurret();
        // Each poll presses the expected digit whenever cursorRect[4] is 256 and glyphs exist.
        // Returning false keeps polling, and the wait ends as soon as subPhase leaves 1.
        Game.waitFor("all digits", () -> {
            if ((Integer)Game.get("GameFlow", "subPhase") != 1)
                return true;
            int[] cursor = (int[])Game.get("GameFlow", "cursorRect");
            if (cursor[4] == 256 && Game.get("GameFlow", "digitGlyphs") != null)
                Game.press('0' + (Integer)Game.get("GameFlow", "expectedDigit"));
            return false;
        });
        Game.waitFor("play", () -> (Integer)Game.get("GameFlow", "state") == 0);
        // A won revive leaves health at 256, where a restarted level gives 512.
        assertEquals(256, Game.attribute(Game.player(), 18));

        Object before = Game.player();
        dieBeforeTheTurret();
        // With timeLeft forced to 1 the revive runs out; the restart shows as a new player object.
        Game.set("GameFlow", "timeLeft", 1);
        Game.waitFor("the level restarted", () -> Game.player() != before && (Integer)Game.get("GameFlow", "state") == 0);
        assertEquals(512, Game.attribute(Game.player(), 18));
    }

    @Test
    public void breakableTilesShowMarkersAndBreakByKickAndGroundPound() throws Exception
    {
        Game.toFirstLevel();
        Game.invulnerable();
        Game.teleport(49);
        // Standing at column 49 and turning towards 52 must bring up the markers and hint 0.
        Game.face(52);
        Game.waitFor("the markers", () -> sceneInt("hudRectCount") > 0 && hint(0));
        Game.press(Game.FIRE);
        // The kick must open row 12 of column 50 first; rows 11 and 10 above must clear after it.
        Game.waitFor("the wall broken", () -> !solid(50, 12));
        Game.waitFor("the break spread", () -> !solid(50, 11) && !solid(50, 10));

        Game.teleport(55);
        Game.hold(Game.DOWN);
        // While DOWN is held, player attribute 4 must read 2 and three HUD rects must be drawn.
        Game.waitFor("the floor markers when looking down", () -> Game.attribute(Game.player(), 4) == 2 && sceneInt("hudRectCount") == 3);
        Game.release(Game.DOWN);
        // Flag 0x800, set while crouching, must clear before UP starts the jump.
        Game.waitFor("standing", () -> (Game.intField(Game.player(), "flags") & 0x800) == 0);
        Game.press(Game.UP);
        Game.waitFor("falling", () -> Game.intField(Game.player(), "velY") > 0);
        // DOWN held while falling (positive velY) must break row 13 under column 55, and then its
        // neighbours.
        Game.hold(Game.DOWN);
        Game.waitFor("the floor broken", () -> !solid(55, 13));
        Game.release(Game.DOWN);
        Game.waitFor("the break spread", () -> !solid(54, 13) && !solid(56, 13));
    }

    // fires at the nearest hittable enemy until the condition holds
    private static void fightUntil(String what, Game.Condition done) throws Exception
    {
        // Each poll picks the enabled actor of type 12 or 13 nearest the player in x, faces it and
        // fires once, then checks done; with no such actor it only checks.
        Game.waitFor(what, () -> {
            Object target = null;
            int px = Game.intField(Game.player(), "posX");
            for (Object entity : (Object[])Game.get("Scene", "entities"))
                if (Game.intField(entity, "objectClass") == 1 && (Boolean)Game.field(entity, "enabled")
                    && (Game.attribute(entity, 0) == 12 || Game.attribute(entity, 0) == 13)
                    && (target == null || Math.abs(Game.intField(entity, "posX") - px) < Math.abs(Game.intField(target, "posX") - px)))
                    target = entity;
            if (target != null)
            {
                // posX >> 8 gives the tile column that face expects.
                Game.face(Game.intField(target, "posX") >> 8);
                Game.press(Game.FIRE);
            }
            return done.holds();
        });
    }

    @Test
    public void zonesLockTheCameraUntilClearedAndTheTimerRestarts() throws Exception
    {
        Game.toWorld(2);
        // World 2 starts with its timer running; invulnerability keeps the fights from ending the
        // run.
        assertTrue("the timer runs", (Boolean)Game.get("Scene", "timerActive"));
        Game.invulnerable();

        // entering the zone shows its message and sets its flags
        Game.teleport(7);
        // Menu screen 7 shows the zone message; entering also sets both flags 0x001 and 0x008.
        Game.waitFor("the zone message", () -> Game.menuScreen() == 7 && Game.menuReady());
        assertEquals("WARNING", Game.text((int[])Game.get("MenuController", "titleLines")));
        assertTrue(((Integer)Game.get("Scene", "flags") & 0x009) == 0x009);
        Game.press(Game.FIRE);
        Game.waitFor("play", () -> (Integer)Game.get("GameFlow", "state") == 0);

        // the arena keeps the camera until its soldiers are down, then clears flag 0x008
        Game.teleport(29);
        // The arena holds while scrolling is true and two rect triggers are live; clearing it sets
        // flag 0x020.
        Game.waitFor("the arena", () -> (Boolean)Game.get("Scene", "scrolling") && sceneInt("activeRectTriggers") == 2);
        fightUntil("the arena cleared", () -> ((Integer)Game.get("Scene", "flags") & 0x020) != 0);
        assertFalse((Boolean)Game.get("Scene", "scrolling"));
        assertEquals(0, (Integer)Game.get("Scene", "flags") & 0x008);

        // waves of soldiers come from the sides
        Game.teleport(43);
        // The waves begin once scrolling is true and rectCounter is below 2; flag 0x080 marks them
        // cleared.
        Game.waitFor("the waves", () -> (Boolean)Game.get("Scene", "scrolling") && sceneInt("rectCounter") < 2);
        fightUntil("the waves cleared", () -> ((Integer)Game.get("Scene", "flags") & 0x080) != 0);

        // the timer's end runs the restart command
        Object before = Game.player();
        // Setting timer to 10 brings its end on; the restart shows as a new player object and must
        // clear every bit of 0x0FF.
        Game.set("Scene", "timer", 10);
        Game.waitFor("the level restarted", () -> Game.player() != before && (Integer)Game.get("GameFlow", "state") == 0);
        assertEquals(0, (Integer)Game.get("Scene", "flags") & 0x0FF);
    }
}
