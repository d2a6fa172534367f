/*
 * Declares the single lookup of an issue by its numeric id.
 */
package com.obnomex.p4p.model;

/**
 * Issue lookup by id; the catalog implements it.
 */
public interface AppIssueAccess {
    Issue getIssue(int id);
}
