/*
 * Adds a listing of all issues to the id lookup of AppIssueAccess.
 */
package com.obnomex.p4p.model;

import java.util.List;

/**
 * The issues of the app state (com.obnomex.p4p.AppState.getAppState()); the catalog implements
 * it.
 */
public interface AppState extends AppIssueAccess {
    List<Issue> getIssues();
}
