package net.misator.app.clian.model;

import android.text.Spanned;

public class Memo {
    public String readDate;
    public String sentDate;
    public int memoId;
    public Spanned body;
    public Spanned subject;

    /**
     * Unlike in Post and Scrap, sender and recipient start null.
     */
    public PostMeta sender;
    public PostMeta recipient;
}
