/*
 * Empty PageGroup with no cache and ids of -1; its overridden methods add, find, create and remove
 * nothing.
 */
package com.obnomex.p4p.pagecache;

import android.graphics.Bitmap;

import java.util.List;

public class NullPageGroup extends PageGroup 
{
	public NullPageGroup()
	{
		super(null, -1, -1, null);
	}
	
	public void addEntry(CacheEntry ae) {}
	public List<CacheEntry> getPages() {return pages;	}
	public boolean hasPage(int aPageNumber) {return false;}
	public CacheEntry createPage(Bitmap aBitmap,int aNumber) {return null;}
	public void removePage(int aNumber) {}

}
