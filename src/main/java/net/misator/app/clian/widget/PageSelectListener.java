/*
 * Receives the page info string of the pagination link clicked.
 */
package net.misator.app.clian.widget;

public interface PageSelectListener {
    void onPageChosen(String pageInfo);
}
