/*
 * Cache entry whose type is always '.', whatever the file name begins with.
 */
package com.obnomex.p4p.pagecache;

import java.io.File;

public class BookmarkEntry extends CacheEntry
{
	public char getType()
	{
		return '.';
	}

	protected BookmarkEntry(
			File aFile,
			PageCache aCache
	)
	{
		super(aFile, aCache);
	}
}
