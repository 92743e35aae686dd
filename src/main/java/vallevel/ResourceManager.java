/*
 * Loads game assets from the jar and from RMS record stores, and lets some of them be written
 * back. initialize reads a packed index file once at startup. It yields the embedded resource
 * names, whose array index is the resource id, tables passed on to ImageCanvas, SoundManager and
 * StringTable, locale codes with display names, and optional per-id override flags. A lookup tries
 * a record store named with the locale and then without it, then a localized jar path, then the
 * plain jar file; by id the record store steps run only for ids flagged writable. The opened
 * object is a RecordStore or an InputStream, and readers switch on that type. initialize must run
 * before other calls, since the lookups use its tables and the midlet.
 */
package vallevel;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Object3D;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class ResourceManager 
{
	// File system and record store resources are identified by their filename.
	// Embedded resources are identified with an int index, which is the position in the array
	private static String[] resourceNames;
	private static final String RESOURCES_FILE = "/resources.dat";
	/**
	 * A store keeps its one payload in record id 1, the first id RMS hands out; reads and updates
	 * both use it.
	 */
	private static final int FIRST_RECORD_ID = 1;
	
	// Localization resources
	private static final String LOCALES_FILE = "/locales.dat";
	
	private static MIDlet midlet;
	/**
	 * Index into localeCodes, set by setLocale; initialize sets it to the default locale.
	 */
	private static int currentLocaleIndex;
	// resourceNames is saved in resources.dat
	// localeNames holds the display name for each code in localeCodes
	private static String[] localeCodes, localeNames;
	
	// RMS file overrides
	private static int overrideCount; // signed, can be -1
	/**
	 * Parallel arrays of length overrideCount holding the resource id, its flag bits and a name,
	 * read only when FLAG_NAMED is set. They stay null when the count is 0 or less, and every loop
	 * over them is bounded by overrideCount.
	 */
	private static short[] overrideIds, overrideFlags;
	private static String[] overrideNames;
	/**
	 * FLAG_FILE and FLAG_RECORD both make an id writable; isFileResource reports only FLAG_FILE.
	 */
	private static final short /* bitset */ FLAG_FILE   = 0x1; // 1<<0;
	private static final short /* bitset */ FLAG_RECORD = 0x2; // 1<<1;
	private static final short /* bitset */ FLAG_NAMED  = (short) 0x8000; // 1<<15;
	
	static void initialize (MIDlet m)
	{
		// The read order below must match the file layout exactly, because the image, sound and
		// string tables are read from the same stream in between. Any read error is printed and
		// rethrown as a RuntimeException, which stops startup.
		InputHandler.beginProfile ();
		midlet = m;
		InputStream is = openJarStream (RESOURCES_FILE);
		DataInputStream dis = new DataInputStream (is);

		try
		{
			try
			{
				// Version of the game resource file
				int major = dis.readUnsignedByte ();
				int minor = dis.readUnsignedByte ();
				int build = dis.readUnsignedByte ();
				// A mismatch is only logged; loading continues.
				Log.logIfFalse (major == 1 && minor == 2 && build == 27, "invalid version of " + RESOURCES_FILE);
			
				// Position (index) in this array is used as resource id for embedded assets
				int count = dis.readUnsignedShort ();
				resourceNames = new String [count];

				for (int i = 0; i < count; i++)
				{
					resourceNames [i] = readString (dis);
				}

				ImageCanvas.load (dis);
				SoundManager.loadSoundTable (dis);
				StringTable.readHeader (dis);

				// Version of the localization resource file
				int version = dis.readUnsignedShort ();
				Log.logIfFalse (version == 1, "invalid version of " + LOCALES_FILE);
				// Build some lookup tables
				count = dis.readUnsignedByte ();
				localeCodes = new String[count];
				localeNames = new String[count];
				for (int j = 0; j < count; j++)
				{
					localeCodes[j] = readString (dis);
					localeNames[j] = dis.readUTF ();
				}

				// Overrides for resources stored in a file or RecordStore as opposed to embedded resources
				if (dis.available () <= 0) // no overrides available
					overrideCount = 0;
				else if ((overrideCount = dis.readShort ()) > 0)
				{
					// The override section is optional: with no bytes left the count is 0, and a
					// count of 0 or below leaves the arrays null; a negative count also makes
					// hasOverrides false.
					overrideIds = new short [overrideCount];
					overrideFlags = new short [overrideCount];
					overrideNames = new String [overrideCount];

					for (int k = 0; k < overrideCount; k++)
					{
						overrideIds[k] = dis.readShort ();
						overrideFlags[k] = dis.readShort ();
						if ((overrideFlags[k] & FLAG_NAMED) != 0)
						{
							overrideNames[k] = readString (dis);
						}
					}
				}
			}
			finally
			{
				closeQuietly (dis);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace ();
			throw new RuntimeException ("error loading " + RESOURCES_FILE + ex.toString ());
		}

		// Runs after the locale tables are filled, since getDefaultLocale resolves against
		// localeCodes.
		setLocale (getDefaultLocale ());
		InputHandler.endProfile ();
	}

	private static int indexOfId (int id)
	{
		// Linear search; -1 when the id is absent or overrideCount is 0 or less.
		for (int idx = 0; idx < overrideCount; idx++)
		{
			if (overrideIds[idx] == id)
				return idx;
		}
		return -1;
	}

	public static boolean isFileResource (int id)
	{
		int idx = indexOfId (id);
		return idx < 0 ? false : ((overrideFlags[idx] & FLAG_FILE) != 0);
	}
	
	public static boolean isWritableResource (int id)
	{
		int idx = indexOfId (id);
		return idx < 0 ? false : ((overrideFlags[idx] & (FLAG_FILE | FLAG_RECORD)) != 0);
	}

	static boolean hasOverrides ()
	{
		// True even with zero entries; only a negative count read from the file makes it false.
		return overrideCount >= 0;
	}

	static void reset ()
	{
	}

	public static String getDefaultLocale ()
	{
		// Tries the Locale and Force-Locale app properties, then the platform locale. An unmatched
		// code such as "en-US" is retried as "en". Anything still unknown falls back to the first
		// table entry, so the result is always a code from the table.
		String locale = null;

		try
		{
			// First check for a forced or overriding app property
			locale = midlet.getAppProperty ("Locale");

			if (locale == null)
				locale = midlet.getAppProperty ("Force-Locale");

			if (locale == null)
				locale = System.getProperty ("microedition.locale");
		}
		catch (Exception e)
		{
			locale = null;
		}

		if (locale == null)
			locale = "no locale";

		int idx = indexOfLocale (locale);

		if (idx < 0)
		{
			// 2 letter code maybe
			int dash = locale.indexOf ('-');

			if (dash >= 0)
			{
				idx = indexOfLocale (locale.substring (0, dash));
			}
		}

		if (idx < 0)
			idx = 0;

		// Fall back to the first locale in the table
		locale = localeCodes[idx];

		Log.logChannels (Log.LEVEL_RESOURCES, "Default locale is " + locale);
		return locale;
	}

	public static String getCurrentLocale ()
	{
		return localeCodes[currentLocaleIndex];
	}

	public static boolean setLocale (String locale)
	{
		// Unknown codes leave the current locale unchanged and return false.
		int idx = indexOfLocale (locale);

		if (idx >= 0)
		{
			currentLocaleIndex = idx;
			return true;
		}

		return false;
	}

	public static String[] getLocales ()
	{
		// Hands out a copy so callers cannot change the locale table.
		String[] locales = new String[localeCodes.length];
		System.arraycopy (localeCodes, 0, locales, 0, localeCodes.length);
		return locales;
	}

	public static String getLocalizedName (String locale)
	{
		int idx = indexOfLocale (locale);

		// Falls back to the code itself when it is not in the table.
		if (idx >= 0)
			return localeNames[idx];
		else
			return locale; // unknown locale
	}

	public static boolean hasResource (int id)
	{
		// Opens and closes the resource at once; true if any step of the lookup finds it.
		Object obj = openResourceById (id, null);
		boolean success = obj != null;
		closeResource (obj);
		return success;
	}

	public static boolean hasResourceByName (String name)
	{
		Object obj = openResourceByName (name, null);
		boolean success = obj != null;
		closeResource (obj);
		return success;
	}

	static final void closeQuietly (InputStream is)
	{
		if (is != null)
		{
			try
			{
				is.close ();
			}
			catch (Exception e)
			{}
		}
	}

	private static Object findRecordStoreById (int resourceId, String locale)
	{
		// Returns an open RecordStore that the caller must close, or null. The name with the
		// locale appended is tried first, then the name without a locale.
		String recordName = buildRecordNameById (resourceId, (locale == null) ? getCurrentLocale () : locale);
		InputHandler.beginProfile ();
		RecordStore recordStore;

		if ((recordStore = openRecordStore (recordName)) == null)
		{
			recordName = buildRecordNameById (resourceId, null);
			recordStore = openRecordStore (recordName);
		}

		if (recordStore != null)
			Log.logChannels (Log.LEVEL_RESOURCES, "ResourceManager found in RMS: " + recordName);

		InputHandler.endProfile ();
		return recordStore;
	}


	private static Object findRecordStoreByName (String name, String locale)
	{
		String recordName = buildRecordName (name, (locale == null) ? getCurrentLocale () : locale);
		InputHandler.beginProfile ();
		RecordStore recordStore;

		if ((recordStore = openRecordStore (recordName)) == null)
		{
			recordName = buildRecordName (name, null);
			recordStore = openRecordStore (recordName);
		}

		if (recordStore != null)
			Log.logChannels (Log.LEVEL_RESOURCES, "ResourceManager found in RMS: " + recordName);

		InputHandler.endProfile ();
		return recordStore;
	}

	private static Object openById (int resourceId, String locale)
	{
		// The id indexes resourceNames directly, so an id past the table throws.
		return openLocalizedStream (resourceNames[resourceId], locale);
	}

	private static Object openLocalizedStream (String filename, String locale)
	{
		InputStream is;
		// Tries the locale in the file name first, then the locale as a directory; for
		// "/img/a.png" with "en", that means "/img/a_en.png" and then "/img/en/a.png".
		String localizedName = insertLocaleInName (filename, locale);

		if ((is = openJarStream (localizedName)) == null)
		{
			localizedName = insertLocaleInPath (filename, locale);
			is = openJarStream (localizedName);
		}

		if (is != null)
			Log.logChannels (Log.LEVEL_RESOURCES, "ResourceManager found localized: " + localizedName);

		return is;
	}

	private static Object openUnlocalizedById (int resourceId)
	{
		return openUnlocalizedStream (resourceNames[resourceId]);
	}

	private static Object openUnlocalizedStream (String filename)
	{
		InputStream is;

		if ((is = openJarStream (filename)) != null)
			Log.logChannels (Log.LEVEL_RESOURCES, "ResourceManager found nonlocalized: " + filename);

		return is;
	}

	private static Object openResourceByName (String name, String locale)
	{
		InputHandler.beginProfile ();
		Object obj = null;
		Object result = null;

		// Tries the record store, then the localized jar file. The plain jar file is tried only
		// when locale is null, so asking for a specific locale never returns the generic file. The
		// caller owns and must close the returned object.
		if ((obj = findRecordStoreByName (name, locale)) != null)
		{
			result = obj;
		}
		else if ((obj = openLocalizedStream (name, locale)) != null)
		{
			result = obj;
		}
		else if (locale == null && ((obj = openUnlocalizedStream (name)) != null))
		{
			result = obj;
		}
		else if (obj == null)
		{
			Log.logChannels (Log.LEVEL_RESOURCES, "ResourceManager didn't find resource " + name);
		}

		InputHandler.endProfile ();
		return result;
	}

	private static Object openResourceById (int resourceId, String locale)
	{
		InputHandler.beginProfile ();
		Object obj = null;
		Object result = null;

		// Same order as openResourceByName, except that record stores are consulted only for ids
		// whose override flags mark them writable.
		if (isWritableResource (resourceId) && ((obj = findRecordStoreById (resourceId, locale)) != null))
		{
			result = obj;
		}
		else if ((obj = openById (resourceId, locale)) != null)
		{
			result = obj;
		}
		else if (locale == null && ((obj = openUnlocalizedById (resourceId)) != null))
		{
			result = obj;
		}
		else if (obj == null)
		{
			Log.logChannels (Log.LEVEL_RESOURCES, "ResourceManager didn't find resource " + getResourceName (resourceId));
		}

		InputHandler.endProfile ();
		return result;
	}

	public static byte[] readBytes (int resourceId)
	{
		// Returns the whole payload from whichever source is found, or null if none; the reader
		// closes the stream or store.
		Object obj = openResourceById (resourceId, null);
		boolean forceEOF = resourceId >= resourceNames.length;
		return readBytesFrom (obj, forceEOF);
	}

	public static byte[] readBytesByName (String name)
	{
		Object obj = openResourceByName (name, null);
		return readBytesFrom (obj, false);
	}

	private static byte[] readBytesFrom (Object obj, boolean forceEOF)
	{
		// Dispatches on the type the lookup returned; null covers both a missing resource and any
		// other type.
		if (obj != null)
		{
			if (obj instanceof InputStream)
			{
				InputStream inStream = (InputStream) obj;
				Log.logChannels (Log.LEVEL_RESOURCES, "ResourceManager is loading data from jar");
				return readAll (inStream, forceEOF);
			}
			else if (obj instanceof RecordStore)
			{
				RecordStore rs = (RecordStore) obj;
				Log.logChannels (Log.LEVEL_RESOURCES, "ResourceManager is loading data from RecordStore");
				return readRecord (rs);
			}
		}

		return null;
	}

	public static Object3D loadObject3D (int resourceId)
	{
		Object obj = openResourceById (resourceId, null);
		return loadObject3DFrom (obj);
	}

	public static Object3D loadObject3DByName (String name)
	{
		Object obj = openResourceByName (name, null);
		return loadObject3DFrom (obj);
	}

	// Path of the last stream opened by openJarStream
	private static String lastPath = null;

	private static Object3D loadObject3DFrom (Object obj)
	{
		InputHandler.beginProfile ();
		Object3D[] objects = null;
		Object3D m3g = null;

		if (obj != null)
		{
			try
			{
				// The jar stream is only closed, and Loader reads the file again from lastPath.
				// That is the path just opened, because a successful jar lookup ends with the
				// openJarStream call that found it.
				if (obj instanceof InputStream)
				{
					InputStream is = (InputStream) obj;
					// Only the path is needed; the Loader opens the resource itself
					closeQuietly (is);

					Log.logChannels (Log.LEVEL_RESOURCES, "ResourceManager is loading M3G data from jar");
					objects = Loader.load (lastPath);
				}
				else if (obj instanceof RecordStore)
				{
					RecordStore rs = (RecordStore) obj;
					Log.logChannels (Log.LEVEL_RESOURCES, "ResourceManager is loading M3G data from RecordStore");
					// Record store bytes are parsed from offset 0 of the first record.
					objects = Loader.load (readRecord (rs), 0);
				}
			}
			catch (IOException e)
			{
				Log.log ("ResourceManager error loading M3G data " + e.toString ());
			}
		}

		// Only data with exactly one root object gives a result; none or several return null, as
		// does a logged IOException.
		if (objects != null && objects.length == 1)
		{
			m3g = objects[0];
		}

		InputHandler.endProfile ();
		return m3g;
	}

	public static boolean isWritable (int resourceId)
	{
		// Ids past the embedded name table are never writable.
		return resourceId < resourceNames.length && isWritableResource (resourceId);
	}

	public static boolean matchesName (int resourceId, String fileName)
	{
		// Both names go through the same leading-slash removal and 31-character cut, so "/a.png"
		// and "a.png" match.
		String recordName = buildRecordName (fileName, null);
		String recordNameById = buildRecordNameById (resourceId, null);
		return recordName.equals (recordNameById);
	}

	/**
	 * Measures free RMS space using a scratch store that is deleted before and after. With growUp
	 * true it adds recordSize-byte records until the store is full and returns the bytes added, so
	 * three 1024-byte records give 3072. Otherwise it returns the size the store reports as
	 * available. Store errors give 0.
	 */
	public static final int measureRecordStore (boolean growUp, int recordSize)
	{
		try
		{
			// try to drop existing testRecordStore
			RecordStore.deleteRecordStore (RECORD_STORE_NAME);
		}
		catch (RecordStoreNotFoundException e)
		{}
		catch (RecordStoreException e)
		{
			return 0;
		}

		try
		{
			int size = 0;
			RecordStore testRecordStore = RecordStore.openRecordStore (RECORD_STORE_NAME, true);

			if (growUp)
			{
				boolean growing = true;
				byte[] data = new byte[recordSize];

				do
				{
					try
					{
						testRecordStore.addRecord (data, 0, data.length);
						size += recordSize;
					}
					catch (RecordStoreFullException e)
					{
						growing = false;
					}
				}
				while (growing);
			}
			else
			{
				size = testRecordStore.getSizeAvailable ();
			}

			testRecordStore.closeRecordStore ();
			return size;
		}
		catch (RecordStoreException e)
		{}
		finally
		{
			try
			{
				// try to remove the storage if created as well
				RecordStore.deleteRecordStore (RECORD_STORE_NAME);
			}
			catch (Throwable t)
			{}
		}

		return 0;
	}
	
	private static final int MAX_CHUNK_SIZE = 16 * 1024;
	
	/**
	 * Name of the scratch store used only by measureRecordStore.
	 */
	private static final String RECORD_STORE_NAME = "00b9f9ee7f033bbb2538a879625a3c0e";
	private static final int MAX_NAME_LENGTH = 31;
	private static final int READ_BUFFER_SIZE = 1000;
		
	private static String readString (DataInputStream dis) throws IOException
	{
		InputHandler.beginProfile ();
		// Length prefix is one unsigned byte, so strings hold 0 to 255 bytes, decoded with the
		// platform default charset.
		byte[] data = new byte[dis.readUnsignedByte ()]; // reads unsigned byte
		dis.readFully (data);
		InputHandler.endProfile ();
		return new String (data);
	}
	
	private static String buildRecordName (String name, String locale)
	{
		return buildBoundedName (name, "", locale);
	}

	private static String buildRecordNameById (int id, String locale)
	{
		return buildBoundedName (resourceNames [id], "", locale);
	}
	
	private static String buildBoundedName (String resName, String suffix, String locale)
	{
		// Leading slashes are stripped because record store names are not paths.
		while (resName.charAt (0) == '/')
		{
			resName = resName.substring (1);
		}
		
		if (locale == null)
		{
			locale = "";
		}
		
		// Keep the whole name within MAX_NAME_LENGTH characters
		int leftLength = MAX_NAME_LENGTH - locale.length () - suffix.length ();
		
		if (resName.length () > leftLength)
		{
			resName = resName.substring (0, leftLength);
		}
		
		return resName + suffix + locale;
	}
		
	private static RecordStore openRecordStore (String recordName)
	{
		InputHandler.beginProfile ();
		RecordStore recordStore = null;

		try
		{
			// Opens an existing store only; a missing store or any other failure gives null.
			recordStore = RecordStore.openRecordStore (recordName, false);
		}
		catch (Exception ex)
		{}

		InputHandler.endProfile ();
		return recordStore;
	}

	private static void closeResource (Object obj)
	{
		// Accepts null or any other type, and ignores close errors.
		try
		{
			if (obj instanceof RecordStore)
			{
				RecordStore rs = (RecordStore) obj;
				rs.closeRecordStore ();
			}
			else if (obj instanceof InputStream)
				((InputStream) obj).close ();
		}
		catch (Exception ex)
		{}
	}

	private static byte[] readRecord (RecordStore rs)
	{
		InputHandler.beginProfile ();
		// Reads record 1 and closes the store either way; null if the record cannot be read.
		byte[] data = null;

		try
		{
			// The record to load is always the first one
			data = rs.getRecord (FIRST_RECORD_ID);
		}
		catch (Exception ex)
		{
			Log.logIfFalse (false, "ResourceManager error opening RecordStore" + ex.toString ());
		}
		finally
		{
			closeResource (rs);
		}

		InputHandler.endProfile ();
		return data;
	}

	/**
	 * Reads in 1000-byte chunks, growing the array by each chunk's length, so a 2500-byte file
	 * grows to 1000, 2000, then 2500. A stream empty from the start yields a zero-length array,
	 * and any read error gives null. The stream is closed in every case.
	 */
	private static byte[] readAll (InputStream inStream, boolean forceEOF)
	{
		InputHandler.beginProfile ();
		byte[] data = null;
		DataInputStream dis = new DataInputStream (inStream);
		int length;
		byte[] chunk = new byte [READ_BUFFER_SIZE];
		try
		{
			try
			{
				length = dis.read (chunk);
				int offset;
				data = new byte [Math.max (length, 0)];
				System.arraycopy (chunk, 0, data, 0, data.length);

				while ((length = dis.read (chunk)) != -1)
				{
					offset = data.length; // insert at the end of the old data

					byte[] newData = new byte [data.length + length];

					// copy old data
					System.arraycopy (data, 0, newData, 0, data.length);

					// assign new data
					data = newData;

					System.arraycopy (chunk, 0, data, offset, data.length - offset);
				}
			}
			finally
			{
				closeQuietly (dis);
			}
		}
		catch (Exception ex)
		{
			data = null;
		}

		InputHandler.endProfile ();
		return data;
	}

	private static String insertLocaleInPath (String filename, String locale)
	{
		String loc = (locale == null) ? getCurrentLocale () : locale;
		int slash;
		
		// The locale goes in as a directory just before the last slash: for "/img/a.png" the slash
		// at index 4 gives "/img/" + "en" + "/a.png" = "/img/en/a.png". Names without a slash
		// become "en/a.png".
		if ((slash = filename.lastIndexOf ('/')) != -1)
		{
			filename = filename.substring (0, slash + 1) + loc + filename.substring (slash);
		}
		else
		{
			filename = loc + "/" + filename;
		}

		return filename;
	}

	private static String insertLocaleInName (String filename, String locale)
	{
		String loc = (locale == null) ? getCurrentLocale () : locale;
		int dot;

		// The locale goes in before the last dot: "/img/a.png" becomes "/img/a_en.png", and names
		// without a dot get "_en" appended.
		if ((dot = filename.lastIndexOf ('.')) != -1)
		{
			filename = filename.substring (0, dot) + "_" + loc + filename.substring (dot);
		}
		else
		{
			filename = filename + "_" + loc;
		}

		return filename;
	}

	private static int indexOfLocale (String locale)
	{
		// Exact match only; a null locale returns -1.
		for (int i = 0; i < localeCodes.length; i++)
		{
			if (localeCodes[i].equals (locale))
				return i;
		}

		return -1;
	}

	static boolean isExcluded (int resourceId)
	{
		return false;
	}

	static String getResourceName (int resourceId)
	{
		return resourceNames [resourceId];
	}
	
	// Opens a resource from the jar and remembers its path in lastPath
	static InputStream openJarStream (String filename)
	{
		// lastPath is set on every call, even when the resource is absent, so it always names the
		// most recent jar lookup.
		lastPath = filename;
		return Framework.instance.getClass ().getResourceAsStream (filename);
	}
	
	static boolean isDevBuild ()
	{
		return false;
	}
	// get an InputStream to a resource (file or RecordStore) by its Id
	static InputStream openInputStreamById (int fileId)
	{
		// A RecordStore is copied into a memory stream and closed, so callers always get an
		// InputStream to close.
		Object obj = openResourceById (fileId, null);
		if (obj != null)
		{
			if (obj instanceof InputStream)
			{
				InputStream inStream = (InputStream) obj;
				return inStream;
			}
			else if (obj instanceof RecordStore)
			{
				InputHandler.beginProfile ();
				RecordStore rs = (RecordStore) obj;
				ByteArrayInputStream bais = new ByteArrayInputStream (readRecord (rs));
				InputHandler.endProfile ();
				return bais;
			}
		}
		return null;
	}
	// write resource (override resources stored in the form of RecordStores or Files) by its id from byte[]
	public static boolean writeResource (int fileId, byte[] data, String locale)
	{
		// Ids not flagged writable throw. A null locale writes the name without a locale suffix,
		// which lookups find as the fallback for every locale.
		if (!isWritableResource (fileId))
			throw new IllegalArgumentException ("Attempt to overwrite a read only resource " + fileId);

		return writeRecordStore (buildRecordNameById (fileId, locale), data);
	}

	public static boolean writeResourceById (int fileId, byte[] data)
	{
		return writeResource (fileId, data, null);
	}

	private static boolean writeRecordStore (String name, byte[] data)
	{
		InputHandler.beginProfile ();
		boolean res = true;
		Log.logChannels (Log.LEVEL_RESOURCES, "ResourceManager is putting resource " + name);
		RecordStore rs = null;

		try
		{
			// Creates the store if needed, then overwrites record 1 if it has records or adds the
			// first one. Any failure returns false, and the store is closed in every case.
			rs = RecordStore.openRecordStore (name, true);

			if (rs.getNumRecords () > 0)
			{
				// update
				rs.setRecord (FIRST_RECORD_ID, data, 0, data.length);
			}
			else
			{
				// insert
				rs.addRecord (data, 0, data.length);
			}
		}
		catch (Throwable t)
		{
			res = false;
		}
		finally
		{
			closeResource (rs);			
		}

		Log.logIfFalse (rs != null, "ResourceManager error putting resource");
		InputHandler.endProfile ();
		return res;
	}

	public static boolean writeResourceByName (String fileName, byte[] data, String locale)
	{
		return writeRecordStore (buildRecordName (fileName, locale), data);
	}

	public static boolean writeResourceNamed (String fileName, byte[] data)
	{
		return writeResourceByName (fileName, data, null);
	}

	public static boolean deleteResource (final int fileId, final String locale)
	{
		// Removes only the record store for this id and locale; jar copies remain, so later
		// lookups fall back to them.
		return deleteRecordStore (buildRecordNameById (fileId, locale));
	}

	public static boolean deleteResourceByName (final String fileName, final String locale)
	{
		return deleteRecordStore (buildRecordName (fileName, locale));
	}

	private static boolean deleteRecordStore (String name)
	{
		Log.logChannels (Log.LEVEL_RESOURCES, "ResourceManager is removing resource " + name);
		try {
			RecordStore.deleteRecordStore (name);
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	public static boolean hasResourceFor (int resourceId, String locale)
	{
		// With a specific locale this checks the locale record store, the plain record store for
		// writable ids, and the localized jar paths, but not the plain jar file.
		Object obj = openResourceById (resourceId, locale);
		boolean success = obj != null;
		closeResource (obj);
		return success;
	}

	public static boolean hasResourceNamed (String name, String locale)
	{
		Object obj = openResourceByName (name, locale);
		boolean success = obj != null;
		closeResource (obj);
		return success;
	}

}
