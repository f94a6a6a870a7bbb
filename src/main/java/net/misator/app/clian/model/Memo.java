package net.misator.app.clian.model;

import android.text.Spanned;

public class Memo {
    public String name;
    public String url;
    public int postId;
    public Spanned preview;
    public Spanned content;

    /**
     * Unlike in Post and Scrap, sender and recipient start null.
     */
    public PostMeta sender;
    public PostMeta recipient;
}
