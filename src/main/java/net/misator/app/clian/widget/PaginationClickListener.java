/*
 * Shared click handler for both pagination links. A click on prevView reports prevPage and a click
 * on any other view reports nextPage, both to the PageSelectListener fixed at construction.
 */
package net.misator.app.clian.widget;

import android.view.View;

class PaginationClickListener implements android.view.View.OnClickListener {
    final PageSelectListener listener;
    final View prevView;
    final FooterView outer;
    final String prevPage;
    final String nextPage;

    PaginationClickListener(FooterView footerView, View prevView, PageSelectListener listener, String prevPage, String nextPage) {
        outer = footerView;
        this.prevView = prevView;
        this.listener = listener;
        this.prevPage = prevPage;
        this.nextPage = nextPage;
    }

    public void onClick(View view) {
        if(view == prevView)
            listener.onPageChosen(prevPage);
        else
            listener.onPageChosen(nextPage);
    }
}
