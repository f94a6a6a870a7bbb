package net.misator.app.clian.widget;

import android.view.View;

/**
 * Both page strings are fixed when setPagination builds this listener.
 */
class PaginationClickListener implements android.view.View.OnClickListener {
    final PageSelectListener listener;
    final View prevView;
    final FooterView outer;
    final String prevPage;
    final String nextPage;

    PaginationClickListener(FooterView footerview, View view, PageSelectListener pageselectlistener, String s, String s1) {
        outer = footerview;
        prevView = view;
        listener = pageselectlistener;
        prevPage = s;
        nextPage = s1;
    }

    public void onClick(View view) {
        // Any view other than prevView is treated as the next button.
        if(view == prevView)
            listener.onPageChosen(prevPage);
        else
            listener.onPageChosen(nextPage);
    }
}
