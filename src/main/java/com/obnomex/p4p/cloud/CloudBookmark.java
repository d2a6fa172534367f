/*
 * A bookmark in an issue, with no setters once it is built. It can be read from a JSON object and
 * written back with toJson, and the two agree: a null articleId round-trips through JSON null.
 * getIssue looks the issue up in the current catalog and falls back to the archive. key builds the
 * identifier under which CloudBookmarks stores the bookmark.
 */
package com.obnomex.p4p.cloud;

import com.obnomex.p4p.App;
import com.obnomex.p4p.model.Issue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A bookmark in an issue: a page ("page"), an article ("text_article") or an article in the
 * audio/visual reader ("av_bookmark"). Kept as JSON
 * {"type", "groupId", "issueId", "pageIdx", "articleId", "created"}.
 */
public class CloudBookmark {

	private final String type;
	private final int groupId;
	private final int issueId;
	private final int pageIdx;
	private final String articleId;
	private final long created;

	public CloudBookmark(String type, int groupId, int issueId, int pageIdx, String articleId, long created) {
		this.type = type;
		this.groupId = groupId;
		this.issueId = issueId;
		this.pageIdx = pageIdx;
		this.articleId = articleId;
		this.created = created;
	}

	CloudBookmark(JSONObject json) throws JSONException {
		// type and issueId are required. groupId and created default to 0, pageIdx defaults to -1,
		// and articleId is null whether it is missing or JSON null.
		this(json.getString("type"), json.optInt("groupId"), json.getInt("issueId"), json.optInt("pageIdx", -1),
				json.isNull("articleId") ? null : json.optString("articleId", null), json.optLong("created"));
	}

	public String getType() {
		return type;
	}

	public int getGroupId() {
		return groupId;
	}

	public int getIssueId() {
		return issueId;
	}

	/** Raw page index; -1 for article bookmarks. */
	public int getPageIdx() {
		return pageIdx;
	}

	public String getArticleId() {
		return articleId;
	}

	/** The issue from the catalog, else from the archive; null when neither has it. */
	public Issue getIssue() {
		// The catalog is tried first. The archive is consulted only when the state or catalog is
		// missing or does not know this issue id.
		Issue issue = null;
		if (App.get().getState() != null && App.get().getState().getCatalog() != null) {
			issue = App.get().getState().getCatalog().findIssue(issueId);
		}
		if (issue == null && App.get().archive() != null) {
			issue = App.get().archive().findIssue(issueId);
		}
		return issue;
	}

	public JSONObject toJson() throws JSONException {
		JSONObject o = new JSONObject();
		o.put("type", type);
		o.put("groupId", groupId);
		o.put("issueId", issueId);
		o.put("pageIdx", pageIdx);
		// JSONObject.NULL is written explicitly, because putting a null value would leave the key
		// out altogether.
		o.put("articleId", articleId == null ? JSONObject.NULL : articleId);
		o.put("created", created);
		return o;
	}

	/** Key of this bookmark in the store. */
	String key() {
		// Issue id, type and then the article id, falling back to the page index. For example,
		// issue 123 with a "page" bookmark on page 4 gives the prefix followed by "123:page:4".
		// Two bookmarks with the same issue, type and target share one key.
		return CloudBookmarks.PREFIX_BOOKMARK + issueId + ":" + type + ":" + (articleId != null ? articleId : String.valueOf(pageIdx));
	}
}
