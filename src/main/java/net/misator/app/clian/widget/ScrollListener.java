/*
 * Receives an ArticleView together with its new and old x and y.
 */
package net.misator.app.clian.widget;

public interface ScrollListener {

    public abstract void onScrolled(ArticleView articleView, int x, int y, int oldx, int oldy);
}
