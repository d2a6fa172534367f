/*
 * Immutable value passed from a bookmark to TmgsAppCallback.articleClicked: the issue is the one
 * checked for access, and the doc is the one opened or downloaded.
 */
package com.obnomex.p4p.tmgs;

import com.obnomex.p4p.model.Issue;

/**
 * A click on an article in one of the module's lists: the issue it belongs to, the document to
 * open (the stored copy when the archive holds one) and the article's id.
 */
public class TmgsArticleClick {

    private final Issue issue;
    private final Issue doc;
    private final String articleId;

    public TmgsArticleClick(Issue issue, Issue doc, String articleId) {
        this.issue = issue;
        this.doc = doc;
        this.articleId = articleId;
    }

    public Issue getIssue() {
        return issue;
    }

    public Issue getDoc() {
        return doc;
    }

    public String getArticleId() {
        return articleId;
    }
}
