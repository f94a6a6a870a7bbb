/*
 * Covers writing and editing a post through ComposeActivity. open waits until the form data is
 * loaded or restored. The write test goes from the board's write menu through the category picker
 * and an image attachment. It then recreates the activity from a parcelled state and sends. The
 * edit test checks that the form is read back, special characters included. The others check a
 * site refusal, the attachment size limit and the back-press question. Every test starts logged
 * in.
 */
package net.misator.app.clian.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import net.misator.app.clian.ForumTestCase;
import net.misator.app.clian.R;
import net.misator.app.clian.model.Post;
import net.misator.app.clian.support.AppUtils;
import net.misator.stub.forum.Forum;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 9 and 19: writing and editing a post through ComposeActivity, with CategoryActivity as its picker. */
public class ComposeActivityTest extends ForumTestCase {

    @Before
    public void logInTestuser() {
        logIn("testuser");
    }

    private static ComposeActivity open(ActivityController<ComposeActivity> controller, Bundle saved) {
        // setup with a bundle restores the saved draft instead of fetching the form. In both cases
        // data is filled asynchronously, so the test waits for it.
        ComposeActivity a = (saved == null ? controller.setup() : controller.setup(saved)).get();
        waitFor(() -> a.data != null);
        return a;
    }

    private static ComposeActivity open(Intent intent) {
        return open(Robolectric.buildActivity(ComposeActivity.class, intent), null);
    }

    private static Intent write(String table) {
        return new Intent(RuntimeEnvironment.getApplication(), ComposeActivity.class).putExtra("bo_table", table);
    }

    private static Intent edit(String table, int id) {
        // Editing is the write intent plus the article id as a string.
        return write(table).putExtra("wr_id", Integer.toString(id));
    }

    private static void send(ComposeActivity a) {
        // clickMenuItem returns true only when the activity handled the send item.
        assertTrue(shadowOf(a).clickMenuItem(R.id.menu_send));
    }

    @Test
    public void newPostWithCategoryAndImageAppearsInTheBoard() throws Exception {
        TableActivity table = Robolectric.buildActivity(TableActivity.class,
            new Intent().putExtra("bo_table", "park")).setup().get();
        waitFor(() -> table.listAdapter.getCount() > 0);
        assertTrue(shadowOf(table).clickMenuItem(R.id.menu_write));
        // This intent is reused later, both to rebuild the activity and to hand the board its
        // result.
        Intent writeIntent = shadowOf(table).getNextStartedActivity();
        ActivityController<ComposeActivity> controller = Robolectric.buildActivity(ComposeActivity.class, writeIntent);
        ComposeActivity a = open(controller, null);
        // The form has two attachment slots, both empty at first.
        assertEquals(Arrays.asList(null, null), a.data.fileSlots);
        a.subjectField.setText("새 글 제목");
        a.contentField.setText("첫 줄\n둘째 줄");

        // The category button opens CategoryActivity with the form's categories; its pick comes back as the index.
        a.categoryButton.performClick();
        Intent pick = shadowOf(a).getNextStartedActivity();
        CategoryActivity categories = Robolectric.buildActivity(CategoryActivity.class, pick).setup().get();
        ListView list = (ListView) categories.findViewById(R.id.list_category);
        // The picker lists the form's four categories.
        assertEquals(4, list.getAdapter().getCount());
        // the form has no leading entry: the first category has colour 1, as in the board list
        View first = list.getAdapter().getView(0, null, list).findViewById(R.id.list_item_color);
        // The list's first category gets colour 1 from the colour array, matching the board list.
        assertEquals(AppUtils.getColorFromArray(categories, 1), ((ColorDrawable) first.getBackground()).getColor());
        // Position 2 is the third category, "정보", which comes back as the picker's result.
        list.performItemClick(null, 2, 2);
        assertTrue(categories.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(categories).getResultCode());
        // Passes the picker's result intent back to the compose screen, as the platform would.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, shadowOf(categories).getResultIntent());
        assertEquals("정보", a.categoryButton.getText().toString());

        // The first attachment button picks an image; AttachTask puts it into slot 0.
        byte[] png = Forum.png(8, 6, "compose");
        File file = new File(a.getCacheDir(), "photo.png");
        Files.write(file.toPath(), png);
        // The first child of attachLayout is slot 0's button; it starts a GET_CONTENT request.
        a.attachLayout.getChildAt(0).performClick();
        Intent getContent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, getContent.getAction());
        shadowOf(a).receiveResult(getContent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        waitFor(() -> a.data.fileSlots.get(0) != null);
        // The slot holds the picked file's URI as a string.
        assertEquals(Uri.fromFile(file).toString(), a.data.fileSlots.get(0));

        // The draft survives a recreation through a parcel (DraftCreator) and is not reloaded.
        Bundle state = new Bundle();
        // The state goes through a real Parcel so the draft's Parcelable creator is exercised. It
        // is read back with the app's class loader.
        controller.saveInstanceState(state).pause().stop().destroy();
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle restored = parcel.readBundle(ComposeActivity.class.getClassLoader());
        parcel.recycle();
        ComposeActivity b = open(Robolectric.buildActivity(ComposeActivity.class, writeIntent), restored);
        assertEquals("정보", b.categoryButton.getText().toString());
        // The restored slot button shows its number and file name.
        assertEquals("1. photo.png", ((Button) b.attachLayout.getChildAt(0)).getText().toString());
        assertEquals("새 글 제목", b.subjectField.getText().toString());

        send(b);
        // A successful send finishes with RESULT_OK.
        waitFor(b::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(b).getResultCode());
        Forum.Post p;
        synchronized (server.forum()) {
            p = server.forum().posts.get(server.forum().posts.size() - 1);
        }
        assertEquals("testuser", p.author);
        assertEquals("정보", p.category);
        assertEquals("첫 줄\n둘째 줄", p.content);
        assertEquals("photo.png", p.files.get(0).name);
        // The uploaded file keeps its name and bytes on the server.
        assertArrayEquals(png, p.files.get(0).bytes);

        // The board list reloads on the result and shows the new post first.
        shadowOf(table).receiveResult(writeIntent, Activity.RESULT_OK, null);
        // The board reloads on the result and lists the new post first.
        waitFor(() -> table.listAdapter.getCount() > 0 && ((Post) table.listAdapter.getItem(0)).postId == p.id);
        assertEquals("새 글 제목", ((Post) table.listAdapter.getItem(0)).subject.toString());
    }

    @Test
    public void editReadsTheFormAndChangesTheSubject() {
        Forum.Post p;
        synchronized (server.forum()) {
            p = server.forum().post("park", 59);
            // Quotes, ampersand, angle brackets, an apostrophe, a newline and a tab test how the
            // form is read back.
            p.subject = "\"첫\" 글 & <인사>";
            p.content = "it's\n둘째\t줄";
            p.category = "유머";
            server.forum().addUpload(p, 1, "old.png", "image/png", Forum.png(4, 4, "old"));
        }
        ComposeActivity a = open(edit("park", 59));
        assertEquals("\"첫\" 글 & <인사>", a.subjectField.getText().toString());
        // The line break survives, but the tab comes back as a space.
        assertEquals("it's\n둘째 줄", a.contentField.getText().toString());
        assertEquals(Arrays.asList("잡담", "질문", "정보", "유머"), a.data.categories);
        // Index 3 is "유머", the category set above.
        assertEquals(3, a.data.selectedIndex);
        // Slot 1 shows "*" for the existing upload; slot 0 is empty.
        assertEquals(Arrays.asList(null, "*"), a.data.fileSlots);
        // The form's size limit is 2097152 bytes, that is 2 MiB.
        assertEquals(2097152, a.data.maxSize);

        a.subjectField.setText("고친 제목");
        send(a);
        waitFor(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("고친 제목", p.subject);
        assertEquals("유머", p.category);
        // The category and the existing upload are kept when only the subject changes.
        assertEquals("old.png", p.files.get(1).name);

        // Editing again shows what was stored, line breaks included.
        ComposeActivity again = open(edit("park", 59));
        assertEquals("고친 제목", again.subjectField.getText().toString());
        assertEquals("it's\n둘째 줄", again.contentField.getText().toString());
    }

    @Test
    public void refusedPostShowsTheAlertAndKeepsTheForm() {
        ComposeActivity a = open(write("news"));
        // This board's form has no categories, so the category button is hidden.
        assertEquals(View.GONE, a.categoryButton.getVisibility());
        a.contentField.setText("제목 없는 글");
        send(a);
        // The site's refusal comes back as a toast, and the fields are enabled again for another
        // try.
        waitFor(() -> "제목을 입력하십시오.".equals(ShadowToast.getTextOfLatestToast()) && a.subjectField.isEnabled());
        assertFalse(a.isFinishing());
        assertEquals("제목 없는 글", a.contentField.getText().toString());
    }

    @Test
    public void attachmentOverTheFormsLimitIsRefused() throws Exception {
        ComposeActivity a = open(write("news"));
        // Lowers the limit to 100 bytes so that a 101-byte file is over it by one.
        a.data.maxSize = 100;
        File file = new File(a.getCacheDir(), "big.png");
        Files.write(file.toPath(), new byte[101]);
        // The second child is slot 1's attach button.
        a.attachLayout.getChildAt(1).performClick();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        waitFor(() -> a.getString(R.string.msg_attach_size).equals(ShadowToast.getTextOfLatestToast()));
        // The refused file fills neither slot.
        assertEquals(Arrays.asList(null, null), a.data.fileSlots);
    }

    @Test
    public void leavingWithTextAsksFirst() {
        ComposeActivity a = open(write("news"));
        a.contentField.setText("쓰던 글");
        // With text in the form, back only asks for confirmation.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.msg_confirm_compose_back), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button's work is posted, so the looper is idled before checking that the
        // screen finished with RESULT_CANCELED.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }
}
