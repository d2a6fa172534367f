/*
 * Singleton that maps an issue to its media folder, <base dir>/<issue id>, and loads that folder's
 * ContentResolver through PdfMediaLoader. It also provides a "resources" folder beside the base
 * dir.
 */
package com.obnomex.p4p.content;

import com.obnomex.p4p.media.PdfMediaLoader;
import com.obnomex.p4p.model.Issue;

import java.io.File;

/**
 * Makes the media resolver of an issue from its folder, which is named by the issue id under the
 * folder given to init.
 */
public class ContentResolverFactory {

    private static ContentResolverFactory instance;

    private final File baseDir;

    private ContentResolverFactory(File baseDir) {
        this.baseDir = baseDir;
    }

    public static synchronized void init(File baseDir) {
        // Every call replaces the previous instance and its base dir.
        instance = new ContentResolverFactory(baseDir);
    }

    /** Null until init was called. */
    public static synchronized ContentResolverFactory getInstance() {
        return instance;
    }

    public ContentResolver createResolver(Issue issue) {
        // Example: issue id 17 under base dir /x/issues reads /x/issues/17.
        return PdfMediaLoader.load(new File(baseDir, String.valueOf(issue.getId())));
    }

    /** The folder of shared resources, beside the issue folders. */
    public File getResourceDir() {
        File dir = new File(baseDir.getParentFile(), "resources");
        // Made on demand; mkdirs does nothing when the folder already exists.
        dir.mkdirs();
        return dir;
    }
}
