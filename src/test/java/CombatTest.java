import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Shots, grenades and enemies in the mines (level 1-0). */
public class CombatTest extends Game
{
    private static int health(Object actor) throws Exception
    {
        // Attribute 18 holds health.
        return Game.attribute(actor, 18);
    }

    @Test
    public void shotsHitOtherActorsAndStopAtWalls() throws Exception
    {
        Game.toWorld(1);
        Game.face(0);
        // the shot reaches the wall in a frame or two, so it is looked for while the key is down
        Game.call("GameScreen", Game.get("GameScreen", "instance"), "keyPressed", Game.FIRE);
        Game.waitFor("a shot", () -> Game.particles("trailSlot") > 0);
        Game.release(Game.FIRE);
        Game.frames(10);
        assertEquals("the wall stopped the shot before its life ended", 0, Game.particles("trailSlot"));

        Object soldier = Game.actor(12);
        Game.invulnerable();
        Game.teleport(31);
        Game.waitFor("the soldier hit", () -> {
            Game.face(Game.intField(soldier, "posX") >> 8);
            Game.press(Game.FIRE);
            // A drop below 128 or a disabled soldier both count, since the hit may destroy it
            // outright.
            return health(soldier) < 128 || !(Boolean)Game.field(soldier, "enabled");
        });
    }

    @Test
    public void grenadeBlastPushesAndHurtsActorsInItsRadius() throws Exception
    {
        Game.toWorld(1);
        Game.teleport(5);
        Game.waitFor("the grenades picked up", () -> (Integer)Game.get("Scene", "bombCount") == 4);
        // a grenade lands about four tiles ahead
        Object big = Game.actor(11);
        // 1024 units is four tiles, so the player stands four tiles before the big enemy.
        Game.teleport((Game.intField(big, "posX") - 1024) >> 8);
        Game.face(50);
        int before = health(big);
        Game.hold('#');
        // Throwing one grenade takes the count from 4 to 3.
        Game.waitFor("a throw", () -> (Integer)Game.get("Scene", "bombCount") == 3);
        Game.release('#');
        Game.waitFor("the blast", () -> health(big) < before);
        assertTrue("pushed", Game.intField(big, "velX") != 0 || Game.intField(big, "velY") != 0);
    }

    @Test
    public void enemiesMoveShootAndDieDroppingWhatTheyCarry() throws Exception
    {
        Game.toWorld(1);

        // the turret shoots the player standing before it, then one shot destroys it
        Object turret = Game.actor(6);
        Game.teleport(8);
        Game.face(12);
        // The player starts with 512 health, as the asserts at the end also assume.
        Game.waitFor("the player hurt", () -> health(Game.player()) < 512);
        Game.invulnerable();
        Game.waitFor("the turret destroyed", () -> {
            Game.press(Game.FIRE);
            return !(Boolean)Game.field(turret, "enabled");
        });
        assertTrue("sparks", Game.particles("sparkSlot") > 0);

        // the flyer comes for the player, comes down when hit and bursts, dropping the ammo it carries
        Object flyer = Game.actor(9);
        int flyerX = Game.intField(flyer, "posX");
        Game.teleport(24);
        // 128 units is half a tile.
        Game.waitFor("the flyer to come", () -> Game.intField(flyer, "posX") < flyerX - 128);
        Game.waitFor("the flyer destroyed", () -> {
            Game.face(Game.intField(flyer, "posX") >> 8);
            Game.press(Game.FIRE);
            return !(Boolean)Game.field(flyer, "enabled");
        });
        assertNotNull("the dropped ammo", Game.item(1));
    }

    @Test
    public void flyersStopBelowTheCeilingAndDronesBurstAtOnceWhenNoSlotIsFree() throws Exception
    {
        Game.toWorld(1);
        Game.press(Game.RIGHT_SOFT);
        // The fields below are set and checked while the pause menu (state 3) is up.
        Game.waitFor("the pause menu", () -> (Integer)Game.get("GameFlow", "state") == 3);

        // a flyer rising into the ceiling (row 0) stops in the row below it
        Object flyer = Game.actor(9);
        Game.setField(flyer, "prevX", Game.intField(flyer, "posX"));
        // posY 288 minus 64 is 224, inside row 0, the ceiling, and prevY 352 lies below it; the
        // assert expects row 1 (256..511).
        Game.setField(flyer, "prevY", 256 + 64 + 32);
        Game.setField(flyer, "posY", 256 + 64 - 32);
        assertTrue((Boolean)Game.call("SceneNode", flyer, "moveWithCollision", 0, 256));
        assertEquals(1, Game.intField(flyer, "posY") - 64 >> 8);

        // a drone dying with health left splits in two, but with every actor slot taken it just bursts
        Object drone = Game.actor(10);
        Object[] entities = (Object[])Game.get("Scene", "entities");
        int first = (Integer)Game.get("Scene", "effectSlot");
        // Enables the 36 slots from effectSlot on, taken to cover every actor slot.
        for (int i = first; i < first + 36; i++)
            Game.setField(entities[i], "enabled", true);
        long start = System.currentTimeMillis();
        Game.call("Scene", null, "onActorHit", drone, 0, 0);
        // The call must return within a second rather than wait for a free slot.
        assertTrue("no wait for a free slot", System.currentTimeMillis() - start < 1000);
    }

    private static boolean hit(Object actor, int damage) throws Exception
    {
        return (Boolean)Game.call("SceneActor", actor, "applyHit", 0, 0, damage, null);
    }

    @Test
    public void hitsHurtOrDestroyByActorType() throws Exception
    {
        Game.toWorld(1);
        for (int type : new int[] { 6, 7, 8 })
        {
            Object turret = Game.actor(type);
            // 36 damage destroys each turret at once, while the enemies below lose exactly the 8
            // dealt.
            assertTrue("turret " + type, hit(turret, 36));
            assertFalse((Boolean)Game.field(turret, "enabled"));
        }
        for (int type : new int[] { 12, 13, 11 })
        {
            Object enemy = Game.actor(type);
            int before = health(enemy);
            assertFalse(hit(enemy, 8));
            assertEquals("enemy " + type, before - 8, health(enemy));
        }

        // the flyer falls when its health is gone and bursts at the next hit
        Object flyer = Game.actor(9);
        assertFalse(hit(flyer, 36));
        // The first hit sets flag 0x400; the second destroys the flyer.
        assertTrue((Game.intField(flyer, "flags") & 0x400) != 0);
        assertTrue(hit(flyer, 36));

        // a shot bursts the splitting drone without splitting it
        assertTrue(hit(Game.actor(10), 36));
        // No actor of type 16 exists after the burst.
        assertEquals(null, Game.actor(16));

        assertFalse("items are not hit", hit(Game.actor(5), 36));
        Object player = Game.player();
        hit(player, 36);
        // 512 less the 36 just dealt.
        assertEquals(512 - 36, health(player));
        Game.invulnerable();
        hit(player, 36);
        assertEquals("invulnerable", 512 - 36, health(player));
    }
}
