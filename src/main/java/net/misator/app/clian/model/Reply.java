/*
 * Holds one reply read from a page: its body, post id, page index, date and author meta, with the
 * flags bits deciding visibility, editing, deleting and nesting.
 */
package net.misator.app.clian.model;

public class Reply {
    public String body;
    public int postId;
    public int pageIndex;
    public int flags;
    public String date;
    public PostMeta meta = new PostMeta();

    /**
     * Flag bits: 0x01 editable, 0x02 deletable, 0x04 nested reply, 0x10 hidden. Visibility is true
     * when 0x10 is clear.
     */
    public boolean isVisible() {
        // For flags 0x13 this returns false, while isEditable and isDeletable return true.
        return (flags & 0x10) == 0;
    }

    public boolean isEditable() {
        return (flags & 0x01) != 0;
    }

    public boolean isNestedReply() {
        return (flags & 0x04) != 0;
    }

    public boolean isDeletable() {
        return (flags & 0x02) != 0;
    }
}
