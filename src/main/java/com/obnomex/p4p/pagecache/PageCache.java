/*
 * Singleton store of page files in a hidden ".bookmarks" folder under the app's external files
 * directory. initialize must run first, because getInstance returns null until then. loadEntries
 * scans the folder, turns each file name into a CacheEntry through createEntry, and collects the
 * entries into PageGroups by group id. loadGroup rebuilds a single group from its name. saveEntry
 * writes a bitmap as PNG, scaled down to about maxBytes of raw pixels, and PageGroup calls it to
 * add pages.
 */
package com.obnomex.p4p.pagecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;

public class PageCache 
{
	public static String entryName(int aDocumentId, int aGroupId, long aIdentifier)
	{
		return String.format
		(
			".%1$s_%2$s_%3$s_%4$s",
			Integer.toString(aDocumentId, 36),
			Integer.toString(aGroupId, 36),
			Long.toString(aIdentifier, 36),
			""
		);
	}

	protected static PageCache instance;
	protected File dir;
	protected int maxBytes;
	/**
	 * Maps a file-name type character to the CacheEntry subclass built for it; '.' is handled
	 * separately as BookmarkEntry.
	 */
	protected static Hashtable<Character,Class<? extends CacheEntry>> entryTypes = new Hashtable<Character, Class<? extends CacheEntry>>();
	protected Vector<CacheEntry> entries;
	protected HashMap<Integer, PageGroup> groups;
	
	public static PageCache getInstance()
	{
		return instance;
	}

	private static char[] keyChars;
	/**
	 * Built once on the first call, so types registered later are missing. Slot 0 is always '.'.
	 */
	public static char[] getTypeKeys()
	{
		if (keyChars == null)
		{
			keyChars = new char[entryTypes.size() + 1];
			keyChars[0] = '.'; // default entry = bookmark
			int i = 1;
			Enumeration<Character> e = entryTypes.keys();
			while (e.hasMoreElements()) { keyChars[i++] = e.nextElement().charValue(); }
		}
		
		return keyChars;
	}

        public static boolean initialize(Context context)
	{
                File dir = context.getExternalFilesDir(null);
                instance = new PageCache();
                instance.maxBytes = 204800;
                instance.dir = new File(dir, ".bookmarks");
                if (!instance.dir.exists())
                    return instance.dir.mkdirs();
                else
                    return true;
	}
	
	protected PageCache()
	{
		LinkedList<PageGroup> g = new LinkedList<PageGroup>();
	}

	public boolean loadEntries()
	{
		boolean success = false;
		try
		{
			entries = new Vector<CacheEntry>();
			groups = new HashMap<Integer, PageGroup>();
			File[] files = dir.listFiles();
			// Sorted newest first. Because addEntry prepends, each group ends up ordered oldest to
			// newest.
			Arrays.sort(files, new FileTimeComparator(this));
			for (int i = 0; i < files.length; i++)
			{
				CacheEntry ent = createEntry(files[i]);
				if (ent != null)
				{
					entries.add(ent);
					// Keyed by group id alone; the first entry seen sets the group's document id.
					PageGroup g = groups.get(ent.groupId);
					if (g == null)
					{
						g = new PageGroup(this, ent.documentId, ent.groupId, ent.created);
						groups.put(ent.groupId, g);
					}
					
					g.addEntry(ent);
				}
			}
			
			success = true;
		}
		catch (Throwable t)
		{
		}
		
		// On any exception this stays false, and entries and groups keep whatever was loaded
		// before the failure.
		return success;
	}
	
	public boolean removeGroup(int aGroupId)
	{
		PageGroup g = groups.get(aGroupId);
		if (g == null) return false;
		else
		{
			for (CacheEntry e : g.getPages())
			{
				entries.remove(e);
				try { e.file.delete(); }
				catch (Throwable t)	{}
			}
			
			groups.remove(aGroupId);
			return true;
		}
	}

	public PageGroup loadGroup(
			String aGroupName
	)
	{
		try
		{
			// bypass first char
			String groupData = aGroupName.substring(1);
			String[] data = groupData.split("_");
			int documentId = Integer.parseInt(data[0], 36);
			int groupId    = Integer.parseInt(data[1], 36);
			Date timestamp = new Date(Long.parseLong(data[2], 36));
			
			PageGroup result = new PageGroup(this, documentId, groupId, timestamp);
			
			final String[] names = new String[getTypeKeys().length];
			// Replaces the leading character of aGroupName with each type key, so files of every
			// type that share the group's prefix match.
			for (int i = 0; i < names.length; i++) names[i] = getTypeKeys()[i] + aGroupName.substring(1);
			
			File[] files = dir.listFiles(new FilenameFilter()
			{
				@Override
				public boolean accept(
						File arg0,
						String aName
				)
				{
					for (int i = 0; i < names.length; i++)
						if (aName.startsWith(names[i])) return true;
					
					return false;
				}
			});
			
			for (int i = 0; i < files.length; i++)
			{
				CacheEntry entry = createEntry(files[i]);
				if (entry != null)
				{
					// Only non-bookmark entries add their page number. Other types go to the list
					// that the PageGroup constructor created for their key.
					if (entry.getType() == '.') // bookmark
					{
						result.pages.add(entry);
						if (!entry.bookmark) result.pageNumbers.add(entry.pageNumber);
					}
					else result.pagesByType.get(entry.getType()).add(entry);
				}
			}
			
			return result;
		}
		catch (Throwable t)
		{
			return null;	
		}
	}

	protected CacheEntry createEntry(
			File aFile
	)
	{
		try
		{
			char type = aFile.getName().charAt(0);
			// Other types are built reflectively through a (File, PageCache) constructor; an
			// unregistered type or a bad name ends in null.
			if (type != '.') return entryTypes.get(type).getConstructor(File.class, PageCache.class).newInstance(aFile, this);
			else return new BookmarkEntry(aFile, this);
		}
		catch(Throwable t)
		{
			return null;
		}
	}
	
	public CacheEntry saveEntry(
			Bitmap aData,
			String aName
	)
	{
		FileOutputStream out = null;
		CacheEntry result = null;
		try
		{
			File file = new File(dir, aName);
			if (aData != null) out = new FileOutputStream(file);
			else
			{
				// A null bitmap only creates an empty marker file.
				if (!file.exists()) file.createNewFile();
				return new BookmarkEntry(file, this);
			}
			
			// Example: 400x800 needs 1,280,000 bytes. With maxBytes 204800 the width becomes
			// sqrt(204800*400/3200) = 160 and the height 320, which is exactly 204800 bytes.
			if (aData.getWidth() * aData.getHeight() * 4 > maxBytes)
			{
				// scale down to about maxBytes at 4 bytes per pixel, keeping the aspect ratio
				double width = aData.getWidth();
				double height = aData.getHeight();
				double scaledWidth = Math.sqrt(maxBytes * width / (4 * height));
				
				int outputX = (int) Math.round(scaledWidth);
				int outputY = (int) Math.round(height * scaledWidth / width);
				Point outputSize = new Point(outputX, outputY);
				
				aData = Bitmap.createScaledBitmap(aData, outputSize.x, outputSize.y, true);
			}
			
			aData.compress(Bitmap.CompressFormat.PNG, 100, out);
			
			result = new BookmarkEntry(file, this);
		}
		catch(Throwable t)
		{
		}
		finally
		{
			try { out.close(); }
			catch (Throwable t) {}
		}

		// Null when writing or name parsing fails.
		return result;
	}

}
