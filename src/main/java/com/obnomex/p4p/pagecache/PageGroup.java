/*
 * Holds the cache entries of one group and writes new ones through PageCache.saveEntry, using
 * names built from document id, group id and creation time. pageNumbers records pages that have a
 * plain entry, so hasPage needs no scan. Bookmark entries are kept in pages but never counted in
 * pageNumbers.
 */
package com.obnomex.p4p.pagecache;

import android.graphics.Bitmap;

import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class PageGroup 
{
	PageCache cache;
	int documentId;
	int groupId;
	Date created;
	LinkedList<CacheEntry> pages = new LinkedList<CacheEntry>();
	/**
	 * One list per type key known when the group was created; loadGroup depends on each list
	 * existing.
	 */
	Hashtable<Character, LinkedList<CacheEntry>> pagesByType = new Hashtable<Character, LinkedList<CacheEntry>>();
	HashSet<Integer> pageNumbers = new HashSet<Integer>();
	
	public List<CacheEntry> getPages()
	{
		return pages;
	}
	
	public boolean hasPage(int aPageNumber)
	{
		return pageNumbers.contains(aPageNumber);
	}

	public CacheEntry createPage(
			Bitmap aBitmap,
			int aNumber
	)
	{
		 // Writes an empty marker file with a four-part name; the bitmap is not stored.
		 CacheEntry result = cache.saveEntry(null,
				String.format
						(
							".%1$s_%2$s_%3$s_%4$s",
							Integer.toString(documentId, 36),
							Integer.toString(groupId, 36),
							Long.toString(created.getTime(), 36),
							Integer.toString(aNumber, 36)
						)
				);
		
		if (result != null)
		{
			pageNumbers.add(aNumber);
			pages.add(result);
		}
		
		return result;
	}
	
	public CacheEntry addPage(
			Bitmap aBitmap,
			int aNumber
	)
	{
		// Current time in units of 1024 ms, added as a fifth name part so the entry parses as a
		// bookmark.
		int someUniqueID = (int)((System.currentTimeMillis() >> 10l) & 0xFFFFFFFFL);
		 CacheEntry result = cache.saveEntry(aBitmap,
				String.format
						(
							".%1$s_%2$s_%3$s_%4$s_%5$s",
							Integer.toString(documentId, 36),
							Integer.toString(groupId, 36),
							Long.toString(created.getTime(), 36),
							Integer.toString(aNumber, 36),
							Integer.toString(someUniqueID, 36)
						)
				);
		
		// als Bookmarm Entry markieren
		if (result != null) result.bookmark = true;
		
		if (result != null)
		{
			pages.add(result);
		}
		
		return result;
	}

	public void removePage(int aNumber)
	{
		pageNumbers.remove(aNumber);
		Iterator<CacheEntry> it = pages.iterator();
		while (it.hasNext())
		{
			CacheEntry e = it.next();
			// Bookmark entries with the same number are kept.
			if (e.pageNumber == aNumber && !e.bookmark)
			{
				try { e.file.delete(); }
				catch(Throwable t)
				{
				}
				
				it.remove();
			}
		}
	}

	public void addEntry(
			CacheEntry aEntry
	)
	{
		if (!aEntry.bookmark) pageNumbers.add(aEntry.pageNumber);
		// Prepends, so the newest-first order from loadEntries leaves the oldest entry first.
		pages.add(0, aEntry);
	}

	public PageGroup(
			PageCache aCache,
			int aDocumentId,
			int aGroupId,
			Date aCreated
	)
	{
		cache = aCache;
		documentId = aDocumentId;
		groupId    = aGroupId;
		created    = aCreated;
		
		char[] keys = PageCache.getTypeKeys();
		for (int i = 0; i < keys.length; i++)
		{
			pagesByType.put
			(
				keys[i],
				new LinkedList<CacheEntry>()
			);
		}
	}
}
