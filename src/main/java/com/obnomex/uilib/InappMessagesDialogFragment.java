/*
 * Dialog that pages through a list of messages built from its arguments. onCreateView rebuilds the
 * list on every creation, restores the current index from saved state and shows that page.
 * showPage picks a web view or a text view for the page and reports in-app messages as shown. It
 * dismisses the dialog once the index is past the end. onClick moves the index forward or closes
 * the dialog.
 */
package com.obnomex.uilib;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.obnomex.p4p.inappmsg.InappMessage;
import com.obnomex.p4p.inappmsg.InappMessageManager;

import de.berlinerzeitung.areader.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows messages one after the other in the layout named by the argument "dialogLayoutResId":
 * first the texts "updateMessageString", "helloMessageString" and "eolMessageString" (those
 * given), then the in-app messages "pendingMessages". An HTML message is shown in the layout's
 * web view once its page is on the device, every other message as text (HTML or plain). Each
 * in-app message is reported as shown when it appears. The next button goes to the following
 * message and closes the dialog after the last; the close button closes it. With
 * "shouldDialogBeFullScreen" the dialog fills the screen.
 */
public class InappMessagesDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Saved so a recreated dialog reopens at the same message.
     */
    private static final String STATE_PAGE = "inappMessagesPage";

    /**
     * Holds Strings for the fixed texts and InappMessage objects for the rest; showPage tells them
     * apart by type.
     */
    private final List<Object> pages = new ArrayList<>();
    private int page;
    private TextView text;
    private WebView web;
    private TextView nextBtn;

    public InappMessagesDialogFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = requireArguments();
        // Cleared because onCreateView can run again on the same instance; otherwise the list
        // would grow twice.
        pages.clear();
        for (String key : new String[]{"updateMessageString", "helloMessageString", "eolMessageString"}) {
            if (args.getString(key) != null) {
                pages.add(args.getString(key));
            }
        }
        ArrayList<InappMessage> messages = args.getParcelableArrayList("pendingMessages");
        if (messages != null) {
            pages.addAll(messages);
        }
        if (savedInstanceState != null) {
            page = savedInstanceState.getInt(STATE_PAGE, 0);
        }

        View root = inflater.inflate(args.getInt("dialogLayoutResId"), container, false);
        text = root.findViewById(R.id.p4p_inappmsg_text);
        web = root.findViewById(R.id.p4p_inappmsg_webview);
        nextBtn = root.findViewById(R.id.p4p_inappmsg_next_btn);
        nextBtn.setOnClickListener(this);
        root.findViewById(R.id.p4p_inappmsg_close_btn).setOnClickListener(this);
        showPage();
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // Set in onStart, when the dialog window exists, because a dialog's default size wraps its
        // content.
        if (requireArguments().getBoolean("shouldDialogBeFullScreen", false) && dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_PAGE, page);
    }

    private void showPage() {
        // Also covers a dialog built with no messages at all: it closes right away.
        if (page >= pages.size()) {
            dismissAllowingStateLoss();
            return;
        }
        Object p = pages.get(page);
        String url = null;
        String shown;
        if (p instanceof InappMessage) {
            InappMessage message = (InappMessage) p;
            // Only HTML messages use the web view; every other message type shows its text.
            if ("HTML".equals(message.getType())) {
                url = message.getUrl();
            }
            shown = message.getText();
            // Reported each time the page is shown, including again after the dialog is recreated.
            if (InappMessageManager.isInitialized()) {
                InappMessageManager.get().markAsShown(this, message);
            }
        } else {
            shown = (String) p;
        }
        if (url != null) {
            web.setVisibility(View.VISIBLE);
            text.setVisibility(View.GONE);
            web.loadUrl(url);
        } else {
            web.setVisibility(View.GONE);
            text.setVisibility(View.VISIBLE);
            // Text counts as HTML when it has '<' followed by a letter or '/' and later a '>',
            // anywhere and across lines. "<b>Hi</b>" is rendered as HTML; "a < 3" stays plain.
            text.setText(shown != null && shown.matches("(?s).*<[a-zA-Z/][^>]*>.*") ? Html.fromHtml(shown) : shown);
        }
        // The button reads as next while more messages follow and as close on the last one.
        nextBtn.setText(page + 1 < pages.size() ? R.string.btnNext : R.string.close);
    }

    @Override
    public void onClick(View v) {
        // The close button, or the next button on the last message, dismisses the dialog.
        if (v == nextBtn && page + 1 < pages.size()) {
            page++;
            showPage();
        } else {
            dismissAllowingStateLoss();
        }
    }
}
