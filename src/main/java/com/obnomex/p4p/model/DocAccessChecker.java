/*
 * Something that decides whether a document opens, and names the keys that grant it.
 */
package com.obnomex.p4p.model;

/**
 * A rule that may open a document. The abo model asks each checker added to it.
 */
public interface DocAccessChecker {
    boolean hasDocAccess(Issue doc);

    /** Keys naming what grants the access; empty when there is none. */
    String[] getAccessKeys(Issue doc);
}
