/*
 * Base for one page-cache file whose name encodes its metadata. The name is a type character
 * followed by underscore-separated base-36 fields: documentId, groupId, creation time in
 * milliseconds and page number. A fifth field marks the entry as a bookmark. The protected
 * constructor parses that name into the fields.
 */
package com.obnomex.p4p.pagecache;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

public abstract class CacheEntry
{
	protected File file;
	protected boolean bookmark = false;
	protected char type = '.';
	protected int pageNumber;
	protected int documentId;
	protected int groupId;
	protected Date created;

public char getType()
{
	return type;
}

public File getFile()
{
	return file;
}

public CacheEntry()
{
}

@Override
public String toString()
{
return super.toString();
}

protected CacheEntry(
		File aFile,
		PageCache aCache
)
{
	this.file = aFile;
	
	type = aFile.getName().charAt(0);
	
	// <type>documentId_groupId_timestamp_pageNumber, followed by _uniqueId for bookmarks
	String[] parts = aFile.getName().substring(1).split("_");
	// Any other part count throws. Bad numbers throw NumberFormatException. PageCache.createEntry
	// turns both into null.
	if (parts.length == 4) bookmark = false;
	else if (parts.length == 5)
	{
		bookmark = true;	
		pageNumber = Integer.parseInt(parts[4],36);
	}
	else throw new IllegalArgumentException();
	
	documentId = Integer.parseInt(parts[0], 36);
	groupId    = Integer.parseInt(parts[1], 36);
	
	Calendar cal = Calendar.getInstance();
	cal.setTimeInMillis(Long.parseLong(parts[2], 36));
	created = cal.getTime();
	int year      = cal.get(Calendar.YEAR);
	int month     = cal.get(Calendar.MONTH);
	int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
	int dayOfMonth  = cal.get(Calendar.DAY_OF_MONTH);
	pageNumber = Integer.parseInt(parts[3], 36);
}
}
