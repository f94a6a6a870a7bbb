/*
 * Manages a list footer that shows one state at a time: a loading indicator, an end marker, a text
 * message or a previous/next page bar. Each state method first hides every part and then shows its
 * own, so the last call wins; the footer starts in the loading state. attachTo adds the inflated
 * root to a ListView. setPagination wires both page links to one PaginationClickListener, which
 * reports the chosen page info.
 */
package net.misator.app.clian.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import net.misator.app.clian.R;

public class FooterView {
    private final TextView messageText;
    private final View statusBar;
    private final View root;
    private final View endView;
    private final View pageBar;
    private final View loadingView;

    public FooterView(Context context) {
        root = LayoutInflater.from(context).inflate(R.layout.list_footer, null);
        pageBar = root.findViewById(R.id.layout_pagebar);
        statusBar = root.findViewById(R.id.layout_status);
        messageText = (TextView)root.findViewById(R.id.txt_msg);
        loadingView = root.findViewById(R.id.loading);
        endView = root.findViewById(R.id.item_eof);
        hideAll();
        showLoading();
    }

    public FooterView showHint(String info, Object obj)
    {
        // A null info means there are no more results, so the end marker replaces the hint.
        // Otherwise obj chooses between the touch message and the search-more message.
        if(info == null)
            showEnd();
        else {
            int id = obj == null ? R.string.msg_footer_touch : R.string.msg_footer_search_more;
            setMessage(root.getResources().getString(id));
        }
        return this;
    }

    public FooterView setPagination(PageSelectListener listener, String prevInfo, String nextInfo)
    {
        hideAll();
        // With neither page available, the end marker is shown instead of an empty bar.
        if(prevInfo == null && nextInfo == null) {
            showEnd();
        }else {
            pageBar.setVisibility(View.VISIBLE);
            View prevView = pageBar.findViewById(R.id.txt_prev);
            View nextView = pageBar.findViewById(R.id.txt_next);
            // One listener serves both links and tells them apart by comparing the clicked view
            // with prevView.
            PaginationClickListener clickListener = new PaginationClickListener(this, prevView, listener, prevInfo, nextInfo);
            // Each link is hidden when its page info is null; for example, a null prevInfo leaves
            // only next visible.
            prevView.setVisibility(prevInfo == null ? View.GONE : View.VISIBLE);
            nextView.setVisibility(nextInfo == null ? View.GONE : View.VISIBLE);
            prevView.setOnClickListener(clickListener);
            nextView.setOnClickListener(clickListener);
        }
        return this;
    }

    public void attachTo(ListView listview)
    {
        listview.addFooterView(root);
    }

    public View getView()
    {
        return root;
    }

    public void hideAll()
    {
        pageBar.setVisibility(View.GONE);
        statusBar.setVisibility(View.GONE);
        messageText.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
        endView.setVisibility(View.GONE);
    }

    public FooterView showLoading()
    {
        hideAll();
        statusBar.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.VISIBLE);
        return this;
    }

    public void showEnd()
    {
        hideAll();
        statusBar.setVisibility(View.VISIBLE);
        endView.setVisibility(View.VISIBLE);
    }

    public void setMessage(String message)
    {
        hideAll();
        statusBar.setVisibility(View.VISIBLE);
        messageText.setVisibility(View.VISIBLE);
        messageText.setText(message);
    }
}
