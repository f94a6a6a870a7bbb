/*
 * Checks that a board list shows nick images for members who have one and text nicks for those who
 * do not. It also checks that a loaded image is written to a disk cache under the cache
 * directory's pants folder and served from there once the site no longer has it. writers
 * summarises the laid-out rows as a set, so the test can poll until no image is still loading.
 */
package net.misator.app.clian.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import net.misator.app.clian.ForumTestCase;
import net.misator.app.clian.R;
import net.misator.app.clian.ui.TableActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Member nick images in a board list (AppUtils.bindImage, ImageLoader, its disk cache). */
public class MemberImageTest extends ForumTestCase {
    /**
     * Returns null when the view has no drawable or a non-bitmap one. writers counts that case as
     * still loading.
     */
    private static Bitmap bitmapOf(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    /** What the laid-out rows show as writers: nick texts, and "image WxH" for every loaded nick image. */
    private static Set<String> writers(ListView list) {
        // A set, so repeated writers collapse. For example, a row with a loaded 32 by 16 image
        // adds "image 32x16", and one still waiting adds "loading".
        Set<String> shown = new HashSet<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            ImageView image = (ImageView) row.findViewById(R.id.list_item_nick_img);
            TextView nick = (TextView) row.findViewById(R.id.list_item_nick);
            // Rows without the nick image view are skipped.
            if (image == null)
                continue;
            if (image.getVisibility() == View.VISIBLE)
                shown.add(bitmapOf(image) == null ? "loading" : "image " + bitmapOf(image).getWidth() + "x" + bitmapOf(image).getHeight());
            if (nick.getVisibility() == View.VISIBLE)
                shown.add(nick.getText().toString());
        }
        return shown;
    }

    @Test
    public void nickImagesComeFromTheSiteThenFromTheDiskCache() {
        TableActivity table = Robolectric.buildActivity(TableActivity.class,
                new Intent().putExtra("bo_table", "park")).setup().get();
        ListView list = (ListView) table.findViewById(R.id.list_articles);
        // alice's image is under /cs2/data/, bob's under ../data/; testuser and carol have none
        waitFor(() -> writers(list).contains("image 32x16") && !writers(list).contains("loading"));
        assertTrue(writers(list).toString(), writers(list).containsAll(Set.of("테스터", "캐롤")));
        // The cache file name is the image's file name with ".png" appended.
        assertTrue(new File(table.getCacheDir(), "pants/alice.gif.png").isFile());
        assertTrue(new File(table.getCacheDir(), "pants/bob.gif.png").isFile());

        // the site no longer has alice's image: a new binding is served from the disk cache
        synchronized (server.forum()) {
            server.forum().members.remove("alice");
        }
        ImageLoader loader = table.getApp().getCache();
        // clearCache leaves the disk files in place, so the binding below can only be served from
        // them.
        loader.clearCache();
        ImageView image = new ImageView(table);
        TextView nick = new TextView(table);
        // bindImage takes the site path of the image. Once the image is shown it hides the text
        // nick, as the last assertion checks.
        AppUtils.bindImage(table, loader, "/cs2/data/member/al/alice.gif", nick, image);
        waitFor(() -> bitmapOf(image) != null);
        assertEquals(32, bitmapOf(image).getWidth());
        assertEquals(View.GONE, nick.getVisibility());
    }
}
