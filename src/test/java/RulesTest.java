/*
 * Checks parsing and flag rules by calling private static methods and setting static fields of the
 * compiled game classes through reflection. A class loader over target/classes supplies the
 * classes, and two helpers look up members by name. The parse test hands the parser an in-memory
 * UTF-16 stream with a byte order mark. The digit and flag tests first set the static state the
 * methods read, then check both the results and the state left behind.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Before;
import org.junit.Test;

/** Rules the jobs rest on, on the game's classes loaded apart from the emulator. */
public class RulesTest
{
    private ClassLoader classes;

    @Before
    public void loadGameClasses() throws Exception
    {
        // The loader is rebuilt before each test, and the test's own loader is its parent.
        classes = new URLClassLoader(new URL[] { new File("target/classes").toURI().toURL() }, getClass().getClassLoader());
    }

    /**
     * Picks the first declared method whose name and parameter count match, without checking
     * parameter types, and invokes it with a null target, so only static methods work; boxed
     * arguments such as Integer 1 are unboxed to int by invoke.
     */
    private Object call(String className, String name, Object... args) throws Exception
    {
        for (Method m : classes.loadClass(className).getDeclaredMethods())
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length)
            {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        throw new NoSuchMethodException(name);
    }

    /**
     * Made accessible so private static fields can be read or set with a null target.
     */
    private Field field(String className, String name) throws Exception
    {
        Field f = classes.loadClass(className).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * Builds little-endian UTF-16 bytes after a FF FE byte order mark, so "A" becomes FF FE 41 00.
     */
    private static DataInputStream utf16(String text) throws Exception
    {
        byte[] body = text.getBytes("UTF-16LE");
        byte[] data = new byte[body.length + 2];
        data[0] = (byte)0xFF;
        data[1] = (byte)0xFE;
        System.arraycopy(body, 0, data, 2, body.length);
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    @Test
    public void languageFileIsParsedByCountLineWithEscapes() throws Exception
    {
        // The count line "3" limits the result to three entries, so "extra" is dropped; the
        // escaped \n becomes a real newline and "" yields an empty string.
        String[] strings = (String[])call("LanguageTable", "parseStrings", utf16("\"3\"\r\n\"Play\"\r\n\"one\\ntwo\"\r\n\"\"\r\n\"extra\"\r\n"));
        assertArrayEquals(new String[] { "Play", "one\ntwo", "" }, strings);

        // getString reads this static array, so it is filled before the lookups; index 3 is past
        // the end and gives "langfault".
        field("LanguageTable", "strings").set(null, strings);
        assertEquals("one\ntwo", call("LanguageTable", "getString", 1));
        assertEquals("langfault", call("LanguageTable", "getString", 3));

        // Big-endian bytes with no mark must give null.
        assertNull("no byte order mark", call("LanguageTable", "parseStrings", new DataInputStream(new ByteArrayInputStream("\"1\"\r\n".getBytes("UTF-16BE")))));
    }

    @Test
    public void digitSequencesMatchFixedDigitsAndCaptureWildcards() throws Exception
    {
        // The buffer is shared static state, filled here directly with the digits 7, 7, 8.
        int[] buffer = (int[])field("KeypadText", "digitBuffer").get(null);
        Field count = field("KeypadText", "digitCount");
        buffer[0] = 7;
        buffer[1] = 7;
        buffer[2] = 8;

        count.set(null, 2);
        assertFalse("wrong length", (Boolean)call("KeypadText", "matchDigits", new int[] { 7, 7, 8 }));
        count.set(null, 3);
        assertFalse("wrong digit", (Boolean)call("KeypadText", "matchDigits", new int[] { 7, 7, 9 }));
        // 0x10 acts as a wildcard: each position it matches is captured in order, giving 7 then 8.
        assertTrue((Boolean)call("KeypadText", "matchDigits", new int[] { 7, 0x10, 0x10 }));
        assertEquals("the buffer is used up", 0, count.get(null));
        assertEquals(2, field("KeypadText", "matchedCount").get(null));
        int[] matched = (int[])field("KeypadText", "matchedValues").get(null);
        assertEquals(7, matched[0]);
        assertEquals(8, matched[1]);
    }

    @Test
    public void sceneFlagsUnlockAndGateByLockBits() throws Exception
    {
        Field flags = field("Scene", "flags");
        flags.set(null, 0);
        // touch is 0x1005000, the kind bit 0x1000000 plus 5 shifted into bits 12 and up.
        int touch = 0x1000000 | 0x005 << 12;
        assertFalse("another trigger kind", (Boolean)call("Scene", "unlockFlag", 0x2000000, touch));
        assertFalse((Boolean)call("Scene", "hasFlag", touch));
        assertTrue((Boolean)call("Scene", "unlockFlag", 0x1000000, touch));
        // After the unlock, flags holds 5, the value taken from bits 12 and up of touch.
        assertEquals(5, flags.get(null));
        assertFalse("already set", (Boolean)call("Scene", "unlockFlag", 0x1000000, touch));
        assertTrue((Boolean)call("Scene", "hasFlag", touch));

        // a node or spawn with lock bits waits for its flags
        assertTrue("no lock bits", (Boolean)call("Scene", "checkFlagBits", 0x8000000, 0x006));
        // With flags 5, the lock bits 0x004 are all set, but 0x006 also needs 0x002, which is
        // clear.
        assertTrue((Boolean)call("Scene", "checkFlagBits", 0x8000000, 0x8000000 | 0x004));
        assertFalse((Boolean)call("Scene", "checkFlagBits", 0x8000000, 0x8000000 | 0x006));
        assertTrue((Boolean)call("Scene", "checkFlagBits", 0x18000000, 0x18000000 | 0x001));
        assertFalse((Boolean)call("Scene", "checkFlagBits", 0x18000000, 0x18000000 | 0x002));
        assertTrue("other lock kinds pass spawns", (Boolean)call("Scene", "checkFlagBits", 0x18000000, 0x8000000 | 0x002));
    }
}
