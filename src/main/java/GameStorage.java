import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/** Manages storage-related functionality like RecordStore and resource storage. */

public final class GameStorage
{
	public static int savedState;
	public static int progressTotal;
	public static int progressIndex;
	public static int subProgress;
	public static int progressUnit;
	public static int stepSize;
	public static int progressValue;
	public static boolean trackingProgress = false;

	public static boolean progressEnabled = false;
	public static boolean progressText = false;
	public static boolean progressLog = false;
	
	
	// Storage entry objects
	private Object[] entries;
	// Type of an entry
	private byte[] entryTypes;
	// Names of entries
	private String[] entryNames;

	/** Loads and manages data like sprites and audio. */
	public GameStorage(DataInputStream dis, boolean preload)
	{
		try
		{
			dis.readInt();
			// Number of entries that will be loaded
			nextProgressStep((entryTypes = new byte[(entries = new Object[(entryNames = new String[dis.readInt()]).length]).length]).length);
	
			for (int a = 0, len; a < entries.length; ++a)
			{
				// Each entry header is an int and a byte (both skipped), the type byte, the
				// payload length, and then the name.
				dis.readInt();
				dis.readByte();
				entryTypes[a] = dis.readByte();
				len = dis.readInt();
				entryNames[a] = readString(dis);
				switch (entryTypes[a])
				{
				// Type 5 carries no payload and only counts as a finished step.
				case 5:
					endProgressStep();
					break;
				case 0: // Raw byte array
					entries[a] = readBytes(dis, len);
					endProgressStep();
					break;
				case 1: // Sprite frame set
					// SpriteSet reads its payload straight from the shared stream and ends its own
					// progress step. len is not used, so the encoded set must be exactly that
					// long.
					entries[a] = new SpriteSet(dis);
					break;
				case 2: // Audio players
					entries[a] = readPlayer(dis, len, 0);
					break;
				case 3:
					entries[a] = readPlayer(dis, len, 1);
					break;
				case 4:
					entries[a] = readPlayer(dis, len, 2);
					break;
				}
			}
		}
		catch (Exception ex)
		{
			Main.showError("" + ex, ex);
		}
	}
	
	/** Deletes resources owned by this. */
	public final void releaseEntries()
	{
		if (entries != null)
		{
			for (int a = 0; a < entries.length; ++a)
			{
				switch (entryTypes[a])
				{
				case 1:
					((SpriteSet) entries[a]).releaseImages();
					break;
				case 2:
				case 3:
				case 4: // Player
					GameScreen.releasePlayer((Player) entries[a]);
					break;
				}
				entries[a] = null;
				entryNames[a] = null;
			}
		}
		entries = null;
		entryNames = null;
	}

	/** Reads a short String. */
	private String readString(DataInputStream dis) throws Exception
	{
		// The length is a signed byte, so names hold at most 127 bytes. A negative length throws
		// and is reported by the constructor. The bytes are decoded with the platform default
		// charset.
		return new String(readBytes(dis, dis.readByte()));
	}
	
	/** Reads a raw byte array. */
	private byte[] readBytes(DataInputStream dis, int len) throws Exception
	{
		byte[] buff = new byte[len];
		KeypadText.readFully(dis, buff, 0, buff.length);
		return buff;
	}

	/** Reads and creates a Player. */
	private Player readPlayer(DataInputStream dis, int len, int dataType) throws Exception
	{
		byte[] buff = readBytes(dis, len);
		// The payload is buffered first so that the outer stream always advances exactly len
		// bytes, however much createPlayer consumes.
		dis = new DataInputStream(new ByteArrayInputStream(buff));
		Player player = GameScreen.createPlayer(dis, dataType);
		dis.close();
		return player;
	}
	
	/** Gets data of an entry. */
	public final Object getEntry(String name)
	{
		for (int a = 0; a < entryNames.length; ++a)
		{
			// The first match wins on duplicate names. name must be non-null. Do not call this
			// after releaseEntries, which nulls entryNames.
			if (name.compareTo(entryNames[a]) == 0)
			{
				return entries[a];
			}
		}
		return null;
	}
	
	// Separate game options and save game in fixed fields

	private static int[] defaultSave = new int[6];

	public static boolean[] flags = new boolean[2];
	private static boolean[] savedFlags = new boolean[2];
	public static int[] settings = new int[2];
	private static int[] savedSettings = new int[2];
	public static int[] saveGame = new int[6];
	private static int[] savedSaveGame = new int[6];

	private static final boolean[] defaultFlags = new boolean[] {
		false,
		true,
	};
	private static int[] defaultSettings = new int[] {
		5,
		-1
	};
	private static String[] recordNames = { "termSettings", "termSavegame" };
	private static boolean settingsDirty;

	/** Checks if a Record Store exists. */
	private static boolean hasRecordStore(int v)
	{
		// The listing is checked first because opening a missing store with createIfNecessary
		// false throws.
		if (v < 0 || v >= recordNames.length)
		{
			return false;
		}
		String[] a = RecordStore.listRecordStores();
		if (a != null)
		{
			for (int b = 0; b < a.length; ++b)
			{
				if (a[b].equals(recordNames[v]))
				{
					return true;
				}
			}
		}
		return false;
	}

	/** Resets settings and global data to their defaults. */
	public static final void resetSettings()
	{
		settingsDirty = true;
		for (int a = 0; a < flags.length; ++a)
		{
			flags[a] = defaultFlags[a];
			savedFlags[a] = defaultFlags[a];
		}
		for (int a = 0; a < settings.length; ++a)
		{
			settings[a] = defaultSettings[a];
			savedSettings[a] = defaultSettings[a];
		}
	}

	/** Loads settings and global data. */
	public static final void readSettings()
	{
		try
		{
			if (hasRecordStore(0))
			{
				RecordStore dataStore = RecordStore.openRecordStore(recordNames[0], false);
				// The store must hold exactly one record per flag and per setting, or defaults are
				// used. RecordStore IDs start at 1, hence b + 1.
				if (dataStore.getNumRecords() == flags.length + settings.length)
				{
					// Index in record store
					int b = 0;
					for (int a = 0; a < flags.length; ++a)
					{
						// Flags are one-byte records where any non-zero byte means true. Settings
						// are 4-byte little-endian ints.
						flags[a] = dataStore.getRecord(b + 1)[0] != 0;
						savedFlags[a] = flags[a];
						++b;
						// Example: after 2 of 4 records, (2 << 8) / 4 = 128, half of the step.
						updateProgress((b << 8) / (flags.length + settings.length));
					}
					for (int a = 0; a < settings.length; ++a)
					{
						settings[a] = bytesToInt(dataStore.getRecord(b + 1));
						savedSettings[a] = settings[a];
						++b;
						updateProgress((b << 8) / (flags.length + settings.length));
					}
					endProgress();
					dataStore.closeRecordStore();
					return;
				}
				dataStore.closeRecordStore();
			}
			// Reached when the store is missing or has the wrong size. resetSettings sets
			// settingsDirty so that the next write rewrites every record.
			resetSettings();
		}
		catch (Exception ex)
		{
			Main.showError("Setup.readSettings: " + ex.toString(), ex);
		}
		endProgress();
	}

	/** Writes settings and global data. */
	public static final void writeSettings()
	{
		try
		{
			RecordStore dataStore;
			int b = (dataStore = RecordStore.openRecordStore(recordNames[0], true)).getNumRecords();
			// A store with any other record count is deleted and rebuilt. With b = 0, every record
			// is then appended in order as IDs 1..n.
			if (b != 0 && b != flags.length + settings.length)
			{
				dataStore.closeRecordStore();
				RecordStore.deleteRecordStore(recordNames[0]);
				dataStore = RecordStore.openRecordStore(recordNames[0], true);
				b = 0;
			}
			// Index in record store
			int recID = 0;
			byte[] bRec;
			for (int a = 0; a < flags.length; ++a)
			{
				if (b != 0)
				{
					// In an existing store only changed values are rewritten, unless settingsDirty
					// forces all of them.
					if (settingsDirty || flags[a] != savedFlags[a])
					{
						dataStore.setRecord(recID + 1, bRec = new byte[] { (byte) (flags[a] ? 1 : 0) }, 0, bRec.length);
					}
				}
				else
				{
					dataStore.addRecord(bRec = new byte[] { (byte) (flags[a] ? 1 : 0) }, 0, bRec.length);
				}
				savedFlags[a] = flags[a];
				++recID;
				updateProgress((recID << 8) / (flags.length + settings.length));
			}
			for (int a = 0; a < settings.length; ++a)
			{
				if (b != 0)
				{
					if (settingsDirty || settings[a] != savedSettings[a])
					{
						dataStore.setRecord(recID + 1, bRec = intToBytes(settings[a]), 0, bRec.length);
					}
				}
				else
				{
					dataStore.addRecord(bRec = intToBytes(settings[a]), 0, bRec.length);
				}
				savedSettings[a] = settings[a];
				++recID;
				updateProgress((recID << 8) / (flags.length + settings.length));
			}
			dataStore.closeRecordStore();
			// settingsDirty is shared with the savegame functions, so a successful write of either
			// one clears it.
			settingsDirty = false;
		}
		catch (Exception ex)
		{
			Main.showError("Setup.writeSettings: " + ex.toString(), ex);
		}
		endProgress();
	}

	/** Loads the game if one has been started. */
	public static final void readSaveGame()
	{
		try
		{
			if (hasRecordStore(1))
			{
				RecordStore dataStore = RecordStore.openRecordStore(recordNames[1], false);
				if (dataStore.getNumRecords() == saveGame.length)
				{
					// Index in record store
					int b = 0;
					for (int a = 0; a < saveGame.length; ++a)
					{
						saveGame[a] = bytesToInt(dataStore.getRecord(b + 1));
						savedSaveGame[a] = saveGame[a];
						++b;
						updateProgress((b << 8) / saveGame.length);
					}
					endProgress();
					dataStore.closeRecordStore();
					return;
				}
				dataStore.closeRecordStore();
			}
			// This forces the next writeSaveGame to rewrite all records, because resetSaveGame
			// leaves savedSaveGame untouched.
			settingsDirty = true;
			resetSaveGame();
		}
		catch (Exception ex)
		{
			Main.showError("Setup.readSaveGame: " + ex.toString(), ex);
		}
		endProgress();
	}
	
	public static final void resetSaveGame()
	{
		for (int a = 0; a < defaultSave.length; ++a)
		{
			saveGame[a] = defaultSave[a];
		}
	}

	/** Writes the game if one has been started. */
	public static final void writeSaveGame()
	{
		try
		{
			RecordStore dataStore;
			int b = (dataStore = RecordStore.openRecordStore(recordNames[1], true)).getNumRecords();
			if (b != 0 && b != saveGame.length)
			{
				dataStore.closeRecordStore();
				RecordStore.deleteRecordStore(recordNames[1]);
				dataStore = RecordStore.openRecordStore(recordNames[1], true);
				settingsDirty = true; // valid savegame not found
				b = 0;
			}
			// Index in record store
			int recID = 0;
			byte[] bRec;
			for (int a = 0; a < saveGame.length; ++a)
			{
				if (b != 0)
				{
					if (settingsDirty || saveGame[a] != savedSaveGame[a])
					{
						dataStore.setRecord(recID + 1, bRec = intToBytes(saveGame[a]), 0, bRec.length);
					}
				}
				else
				{
					dataStore.addRecord(bRec = intToBytes(saveGame[a]), 0, bRec.length);
				}
				savedSaveGame[a] = saveGame[a];
				++recID;
				updateProgress((recID << 8) / saveGame.length);
			}
			dataStore.closeRecordStore();
			settingsDirty = false;
		}
		catch (Exception ex)
		{
			Main.showError("Setup.writeSaveGame: " + ex.toString(), ex);
		}
		endProgress();
	}

	/** Checks if a setting was changed. */
	public static final boolean settingsChanged()
	{
		for (int a = 0; a < flags.length; ++a)
		{
			if (flags[a] != savedFlags[a])
			{
				return true;
			}
		}
		for (int a = 0; a < settings.length; ++a)
		{
			if (settings[a] != savedSettings[a])
			{
				return true;
			}
		}
		return false;
	}

	// Little-endian int conversion for records

	private static int bytesToInt(byte[] b)
	{
		// Example: bytes {4, 3, 2, 1} give 0x01020304. The record must hold at least 4 bytes.
		return (b[3] & 255) << 24 | (b[2] & 255) << 16 | (b[1] & 255) << 8 | b[0] & 255;
	}
	
	private static byte[] intToBytes(int i)
	{
		byte[] a;
		(a = new byte[4])[0] = (byte) (i & 255);
		a[1] = (byte) (i >> 8 & 255);
		a[2] = (byte) (i >> 16 & 255);
		a[3] = (byte) (i >> 24 & 255);
		return a;
	}
	
	/** Checks if a resource exists. */
	public static final boolean resourceExists(String res)
	{
		try
		{
			InputStream a;
			// Resource exists if a stream can be opened to it
			if ((a = "".getClass().getResourceAsStream("/" + res)) != null)
			{
				a.close();
				return true;
			}
		}
		catch (Exception ex) {}
		return false;
	}
	
	/** Opens a resource. */
	public static final DataInputStream openResource(String res)
	{
		// Opens resource from resource file
		try
		{
			InputStream a;
			if ((a = "".getClass().getResourceAsStream("/" + res)) != null)
			{
				// The caller owns this stream and releases it with closeResource. null is returned
				// when the resource is missing or on error.
				return new DataInputStream(a);
			}
		}
		catch (Exception ex)
		{
			Main.showError("Res.openResource(String) error: " + ex, ex);
		}
		return null;
	}
	
	/** Closes a resource. */
	public static final boolean closeResource(DataInputStream res)
	{
		try
		{
			res.close();
		}
		catch (Exception ex)
		{
			Main.showError("Res.closeResource(): " + ex, ex);
			return false;
		}
		return true;
	}

	/** Signals the beginning of a progress bar and sets up automatic progress indicator. Call endProgress()/endProgressStep() accordingly! */
	public static final void beginProgress(int total, boolean progbar, boolean text, boolean log)
	{
		// Save the screen state and switch to state 2 while loading
		savedState = GameScreen.state;
		GameScreen.state = 2;
		progressTotal = total;
		// total must be non-zero. Example: total 4 gives 16384 per step. Division truncates, so
		// with total 3 each unit is 21845 and the bar tops out at 65535.
		progressUnit = 0x10000 / progressTotal;
		progressIndex = -1;
		progressText = text;
		progressLog = log;
		progressEnabled = progbar;
		trackingProgress = true;
	}

	/** Starts a new progress bar step. */
	public static final void nextProgressStep(int total)
	{
		if (progressEnabled)
		{
			// total must be non-zero while progress is enabled. Example: 10 entries in a 16384
			// unit gives stepSize 1638.
			stepSize = progressUnit / total;
			++progressIndex;
			subProgress = 0;
		}
	}

	/** Ends a progress bar step. */
	public static final void endProgressStep()
	{
		if (progressEnabled)
		{
			++subProgress;
			updateProgress(0);
		}
	}

	/** Updates the progress in the current bar step.
	 * @param progress the fraction of the bar step completed between 0 and 256 (finished) */
	public static final void updateProgress(int progress)
	{
		if (progressEnabled)
		{
			// Values above 256 are clamped; negative values are not.
			if (progress > 256)
			{
				progress = 256;
			}
			if (progressIndex >= 0)
			{
				// The bar spans 0..0x10000: whole steps, then finished sub-steps, then the
				// fraction of the current one. Example: unit 16384, index 1, stepSize 1638,
				// subProgress 3, progress 128 gives 16384 + 4914 + 819 = 22117.
				progressValue = progressUnit * progressIndex + stepSize * subProgress + ((stepSize * progress) >> 8);
			}
			else
			{
				progressValue = 0;
			}
			GameScreen.flush();
		}
	}

	/** Ends the progress bar. */
	public static final void endProgress()
	{
		trackingProgress = false;
		progressEnabled = false;
		GameScreen.state = savedState;
	}
}
