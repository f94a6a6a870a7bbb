/*
 * Wraps a single ArticleHost in a final field that is set once, at construction.
 */
package net.misator.app.clian.widget;

class ArticleHostRef {
    final ArticleHost host;

    ArticleHostRef(ArticleHost host) {
        this.host = host;
    }
}
