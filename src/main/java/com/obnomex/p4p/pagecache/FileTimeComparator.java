/*
 * Orders Files by lastModified, newest first; the PageCache argument is not kept.
 */
package com.obnomex.p4p.pagecache;

import java.io.File;
import java.util.Comparator;

class FileTimeComparator implements Comparator {

	FileTimeComparator(PageCache cache) {
	}

	@Override
	public int compare(Object arg0, Object arg1) {
		File f1 = (File)arg0;
		File f2 = (File)arg1;
		return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
	}

}
