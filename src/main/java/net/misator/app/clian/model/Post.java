/*
 * Common fields of a listed post; meta starts as an empty PostMeta rather than null.
 */
package net.misator.app.clian.model;

import android.text.Spanned;

public class Post {
    public int postId;
    public String replyCount;
    public String date;
    public Spanned subject;
    public byte flags;
    public int color;
    public int viewCount;
    public int category;
    public PostMeta meta = new PostMeta();
}
