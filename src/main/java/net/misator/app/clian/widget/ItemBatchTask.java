package net.misator.app.clian.widget;

import net.misator.app.clian.model.BoardPost;
import net.misator.app.clian.model.PostPermissions;

// Adds comment views in batches of 25, scheduling the next batch 200 ms later.
public class ItemBatchTask implements Runnable {

    final ArticleView view;

    public int endIndex;

    public boolean stopped;

    public int startIndex;

    public final BoardPost thread;

    public ItemBatchTask(ArticleView articleview, BoardPost contentblockmodel, int i) {
        view = articleview;
        stopped = false;
        thread = contentblockmodel;
        startIndex = i;
        // Clamped to the comment count. For example, a start of 50 with 60 comments gives 50..60.
        endIndex = startIndex + 25;
        if (endIndex > contentblockmodel.comments.size())
        {
            endIndex = contentblockmodel.comments.size();
        }
    }

    public void run() {
        int i = startIndex;
        do
        {
            // Checked before every item, so stop() halts even in the middle of a batch.
            if (i >= endIndex || stopped)
            {
                break;
            }
            PostPermissions contentitemmodel = (PostPermissions)thread.comments.get(i);
            // Null entries are skipped but still count toward the batch.
            if (contentitemmodel != null)
            {
                view.addReplyView(thread, contentitemmodel);
            }
            i++;
        } while (true);
        if (!stopped) {
            // onRetry fires only once a batch ends exactly at the list size.
            if (endIndex != thread.comments.size())
            {
                view.scrollTask = new ItemBatchTask(view, thread, endIndex);
                view.postDelayed(view.scrollTask, 200L);
            } else {
                if (view.callback != null)
                {
                    view.callback.onRetry();
                }
                view.scrollTask = null;
            }
        }
    }

    public void stop()
    {
        stopped = true;
    }
}
