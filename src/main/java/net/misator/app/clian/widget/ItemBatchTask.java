/*
 * Runnable that adds a post's comment views to an ArticleView in chunks. It chains itself through
 * the view's replyTask field and postDelayed, and calls the view's callback once the last chunk is
 * done. stop halts the current chunk before its next item and keeps the next chunk from being
 * scheduled.
 */
package net.misator.app.clian.widget;

import net.misator.app.clian.model.BoardPost;
import net.misator.app.clian.model.Reply;

// Adds comment views in batches of 25, scheduling the next batch 200 ms later.
public class ItemBatchTask implements Runnable {

    final ArticleView view;

    public int endIndex;

    public boolean stopped;

    public int startIndex;

    public final BoardPost thread;

    public ItemBatchTask(ArticleView articleView, BoardPost thread, int start) {
        view = articleView;
        stopped = false;
        this.thread = thread;
        startIndex = start;
        endIndex = startIndex + 25;
        // Clamps the end: a start of 50 on 60 comments gives 50 to 60, and a start equal to the
        // size gives an empty batch that goes straight to the callback.
        if (endIndex > thread.comments.size())
        {
            endIndex = thread.comments.size();
        }
    }

    public void run() {
        int i = startIndex;
        do
        {
            if (i >= endIndex || stopped)
            {
                break;
            }
            Reply reply = (Reply)thread.comments.get(i);
            // Null entries are skipped but still use up a slot in the batch.
            if (reply != null)
            {
                view.addReplyView(thread, reply);
            }
            i++;
        } while (true);
        if (!stopped) {
            // onRepliesLoaded fires only once a batch ends exactly at the list size.
            if (endIndex != thread.comments.size())
            {
                view.replyTask = new ItemBatchTask(view, thread, endIndex);
                view.postDelayed(view.replyTask, 200L);
            } else {
                if (view.callback != null)
                {
                    view.callback.onRepliesLoaded();
                }
                view.replyTask = null;
            }
        }
    }

    public void stop()
    {
        stopped = true;
    }
}
