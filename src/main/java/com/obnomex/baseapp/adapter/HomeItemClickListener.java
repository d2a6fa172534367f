/*
 * Handles a tap on a home list item. With access to the tapped issue, it opens it through
 * adapter.openDoc. Otherwise, if the list's first issue is a different issue that is purchased, or
 * is covered by a subscription and is not free, it posts a PositionEvent for position 0 and opens
 * that first issue without a holder, so no update popup appears. In all other cases it shows the
 * buy screen for the tapped issue.
 */
package com.obnomex.baseapp.adapter;

import android.view.View;

import com.obnomex.baseapp.MMApp;
import com.obnomex.baseapp.MainActivity;
import com.obnomex.events.EventBus;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.AboModel;
import com.obnomex.p4p.model.Issue;

class HomeItemClickListener implements View.OnClickListener {
    final HomeIssueAdapter adapter;
    final int position;
    final HomeIssueAdapter.IssueViewHolder holder;

    HomeItemClickListener(HomeIssueAdapter adapter, int position, HomeIssueAdapter.IssueViewHolder holder) {
        this.adapter = adapter;
        this.position = position;
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        Issue issueClicked = adapter.issues.get(position);
        // The list holds at least the tapped item, so index 0 exists.
        Issue issueFirst = adapter.issues.get(0);
        AboModel abomodel = App.get().abo();

        if (MMApp.get().hasDocAccess(issueClicked)) {
            adapter.openDoc(issueClicked, holder);
        } else if (issueClicked.getId() != issueFirst.getId() && (abomodel.isPurchased(issueFirst) || (abomodel.isSubscribed(issueFirst.getGroup(), issueFirst.getDate()) && !MMApp.get().isFreeIssue(issueFirst)))) {
            EventBus.post(HomeIssueAdapter.PositionEvent.EVENT_NAME, new HomeIssueAdapter.PositionEvent(0));
            adapter.openDoc(issueFirst, null);
        } else {
            ((MainActivity) App.get().getCurrActivity()).showBuyFragment(adapter.issues.get(position));
        }
    }
}
