/*
 * Holds a post and a comment index; getEntry reads that comment from the post's list on every
 * call.
 */
package net.misator.app.clian.widget;

import net.misator.app.clian.model.BoardPost;
import net.misator.app.clian.model.Reply;

public class ItemCursor {

    public int index;

	public BoardPost thread;

    public ItemCursor(BoardPost thread, int index) {
        this.thread = thread;
        this.index = index;
    }

    public Reply getEntry() {
        return (Reply)thread.comments.get(index);
    }
}
