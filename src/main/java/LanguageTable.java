import java.io.DataInputStream;

/**
 * Loader for the external `lang.txt` strings file.
 *
 * <p>The file is stored as a little-endian UTF-16 text file with quoted strings
 * on separate lines. {@link #loadLanguage()} parses one entry per line and
 * exposes the results through {@link #getString(int)}.</p>
 */
public final class LanguageTable {

    /**
     * Loaded string table indexed by {@code lang.txt} entry number. Null until a call to
     * {@link #loadLanguage()} parses the file successfully.
     */
    private static String[] strings;

    /** Latched when a full quoted string has been parsed from {@link #charBuffer}. */
    private static boolean tokenReady;
    /** UTF-16 code-unit offset within {@link #charBuffer} where the current token starts. */
    private static int tokenStart;
    /** UTF-16 code-unit offset where the current token ends (exclusive). */
    private static int tokenEnd;

    /**
     * Scratch buffer that accumulates UTF-16 code units while scanning a quoted token.
     */
    private static char[] charBuffer = new char[2048];

    /**
     * Loads {@code lang.txt} from the resource store and populates {@link #strings}.
     * Safe to call repeatedly; a null stream leaves the previous table intact.
     */
    public static final void loadLanguage() {
        DataInputStream data;
        if ((data = GameStorage.openResource("lang.txt")) != null) {
            // A failed parse also stores null here, so after a read or format error isLoaded
            // reports false.
            strings = LanguageTable.parseStrings(data);
            if (data != null) {
                GameStorage.closeResource(data);
            }
        }
    }

    /**
     * Parses a language file from {@code input} and returns the resulting string array.
     *
     * <p>Layout: 2-byte byte-order mark (0xFF 0xFE), then a line holding the quoted
     * decimal entry count, then one quoted string per line.</p>
     *
     * @param input UTF-16 stream positioned at the byte-order mark
     * @return populated string array on success; null on I/O or format error
     */
    private static String[] parseStrings(DataInputStream input) {
        try {
            int marker;
            // readUnsignedShort is big-endian, so the file's leading bytes 0xFF 0xFE read as
            // 0xFFFE; any other marker makes the method return null.
            if (input != null && (marker = input.readUnsignedShort()) == 0xfffe) {
                // The first line holds the number of entries that follow.
                int count;
                if (!LanguageTable.readToken(input)) {
                    return null;
                }
                // A non-numeric count or a negative count throws, and the catch turns it into
                // null.
                String[] result = new String[count = Integer.parseInt(new String(LanguageTable.charBuffer, LanguageTable.tokenStart, LanguageTable.tokenEnd - LanguageTable.tokenStart))];
                int index = 0;
                while (index < count && LanguageTable.readToken(input)) {
                    // Lines without a quoted string use no slot. Slots not reached before end of
                    // stream stay null.
                    if (tokenReady) {
                        result[index++] = new String(LanguageTable.charBuffer, LanguageTable.tokenStart, LanguageTable.tokenEnd - LanguageTable.tokenStart);
                        tokenReady = false;
                    }
                    // Progress is scaled to 0..256. For example, 50 of 200 entries gives 64. A
                    // count of zero never enters the loop, so there is no division by zero.
                    GameStorage.updateProgress((index << 8) / count);
                }
                GameStorage.endProgressStep();
                return result;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return null;
    }

    /**
     * Reads one line from {@code reader} character-by-character, accumulating the content
     * of the first quoted string on that line into {@link #charBuffer}.
     *
     * <p>Supports the escape sequences {@code \n} -> newline, {@code \b} -> backspace and
     * {@code \t} -> tab; any other character following a backslash is dropped.</p>
     *
     * <p>Line-end detection: a {@code \r\n} sequence terminates the current line.</p>
     *
     * @return true when the line was read; on an exception, whether a token had been completed
     */
    private static boolean readToken(DataInputStream reader) {
        try {
            char previous = ' ';
            int writeOffset = 0;
            boolean inside = false;
            LanguageTable.tokenReady = false;
            LanguageTable.tokenStart = 0;
            LanguageTable.tokenEnd = 0;
            char current;
            // Each code unit is assembled low byte first, as UTF-16LE. Only a CR followed by LF
            // ends the line, so a lone LF does not. End of stream throws and is handled by the
            // catch below.
            while (!((current = (char) (reader.readUnsignedByte() + (reader.readUnsignedByte() << 8))) == '\n' && previous == '\r')) {
                if (current == '\n' || current == '\r') {
                    previous = current;
                    continue;
                }
                if (inside) {
                    if (current == '"') {
                        LanguageTable.tokenEnd = writeOffset;
                        inside = false;
                        LanguageTable.tokenReady = true;
                    } else if (writeOffset < LanguageTable.charBuffer.length) {
                        if (previous == '\\') {
                            if (current == 'n') {
                                // The backslash was already stored at writeOffset - 1, so the
                                // escaped letter replaces it. For other characters the backslash
                                // stays and the character is dropped.
                                LanguageTable.charBuffer[writeOffset - 1] = '\n';
                            } else if (current == 'b') {
                                LanguageTable.charBuffer[writeOffset - 1] = '\b';
                            } else if (current == 't') {
                                LanguageTable.charBuffer[writeOffset - 1] = '\t';
                            }
                        } else {
                            LanguageTable.charBuffer[writeOffset++] = current;
                        }
                    }
                } else if (current == '"' && !LanguageTable.tokenReady) {
                    inside = true;
                    LanguageTable.tokenStart = writeOffset;
                }
                previous = current;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            // At end of stream a final line without CRLF still counts when its quoted string was
            // closed. Otherwise false stops the caller's loop.
            return tokenReady;
        }
        return true;
    }

    /**
     * Returns true when the string table has been loaded and {@link #strings} is non-null.
     */
    public static final boolean isLoaded() {
        if (strings != null) {
            return true;
        }
        return false;
    }

    /**
     * Returns the localized string for {@code index} (the entry number in {@code lang.txt}).
     *
     * @param index 0-based index into the loaded table
     * @return the string, or {@code "langfault"} when {@link #strings} is null
     *         or {@code index} is past the end of the table
     */
    public static final String getString(int index) {
        if (strings != null && index < strings.length) {
            return strings[index];
        }
        return "langfault";
    }
}
