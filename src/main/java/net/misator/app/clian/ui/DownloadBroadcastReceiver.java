/*
 * Copies each finished system download into the public Downloads folder and reports the result,
 * and opens the system downloads screen when a download notification is tapped. On a completion
 * broadcast, onReceive looks the download up by id, resolves its local file path through the
 * content resolver, and copies it with copyFile under the first free name. It then deletes the
 * source, removes the original download entry and, on API 12 and later, registers the copy as a
 * completed download. Before API 12 it posts its own notification that opens either the copied
 * file or the downloads screen.
 */
package net.misator.app.clian.ui;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import net.misator.app.clian.R;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class DownloadBroadcastReceiver extends BroadcastReceiver {

    /**
     * Copies src to dst through a 1 KB buffer until read reports no more bytes, and returns true
     * only when every write and both closes succeeded. Any exception is swallowed and yields
     * false, so callers learn of failure only through the return value.
     */
    private boolean copyFile(File src, File dst) {
        final int bufferSize = 1024;
        boolean success = false;
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            byte[] buf = new byte[bufferSize];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
            success = true;
        } catch (Exception ee) {
            // nothing to do
        } finally {
            // streams a failure left open are closed here; closing a closed one does nothing
            try {
                if (in != null) in.close();
            } catch (Exception ee) {}
            try {
                if (out != null) out.close();
            } catch (Exception ee) {}
        }
        return success;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;

        // Tapping a running download's notification opens the system downloads list in a new task,
        // since a receiver has no task of its own to start an activity in.
        if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(intent.getAction())) {
            Intent i = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
            return;
        }

        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            if (dm == null) return;

            // A missing extra gives id 0, which normally matches no row, so the cursor below is
            // empty and nothing happens.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            DownloadManager.Query query = new DownloadManager.Query().setFilterById(id);
            Cursor c = dm.query(query);

            // An empty cursor skips all work, and the cursor is still closed below.
            if (c.moveToFirst()) {
                int statusColumn = c.getColumnIndex(DownloadManager.COLUMN_STATUS);

                String uri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                Cursor fileCursor = uri == null ? null : context.getContentResolver().query(Uri.parse(uri), null, null, null, null);
                // The local URI is resolved through the content resolver, and its DATA column is
                // used as the file path on disk. A download with no local file gets an empty path,
                // so no copy is made and the failure is reported.
                String path = "";
                if (fileCursor != null) {
                    if (fileCursor.moveToFirst())
                        path = fileCursor.getString(fileCursor.getColumnIndex(MediaStore.Video.Media.DATA));
                    fileCursor.close();
                }

                String srcName = new File(path).getName();
                // The name is split at the last dot, so "clip.mp4" becomes "clip" and ".mp4"; a name
                // without a dot has an empty extension.
                int dot = srcName.lastIndexOf('.') == -1 ? srcName.length() : srcName.lastIndexOf('.');
                String[] srcNameEx = {
                        srcName.substring(0, dot),
                        srcName.substring(dot)
                };

                // copy into the public download folder under the first free name
                boolean renameOK = false;
                File dst = null, src = null;
                // Tries the original name first, then name_1 through name_998 before the
                // extension. For example, if "clip.mp4" exists, "clip_1.mp4" is tried next. If all
                // 999 names are taken, renameOK stays false and a failure is reported.
                for (int i = 0; i < 999; i++) {
                    String dstName = (i == 0) ? srcName :
                            srcNameEx[0] + '_' + Integer.toString(i) + srcNameEx[1];
                    try {
                        dst = new File(
                                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                                        + "/" + dstName);
                        if (!dst.exists()) {
                            src = new File(path);
                            if (copyFile(src, dst)) {
                                renameOK = true;
                                src.delete();
                            }
                            // Stops at the first free name whether or not the copy worked, so a
                            // failed copy is not retried under another name.
                            break;
                        }
                    } catch (Exception ee) {
                        // nothing to do
                    }
                }

                String title;
                PendingIntent contentIntent;
                // Failure is reported when the copy did not happen or the download's own status
                // was not successful. The notification then opens the downloads list instead of
                // the file.
                if (!renameOK || DownloadManager.STATUS_SUCCESSFUL != c.getInt(statusColumn)) {
                    contentIntent = PendingIntent.getActivity(
                            context, 0, new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS)
                                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0);
                    title = "다운로드 실패";
                } else {
                    // The extension loses its leading dot before the lookup, so ".mp4" is looked
                    // up as "mp4". An unknown or empty extension gives a null type.
                    String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(srcNameEx[1].replaceFirst("^\\.", ""));
                    contentIntent = PendingIntent.getActivity(
                            context, 0, new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(dst), type), 0);
                    // The original download entry is dropped once its file has been copied and the
                    // source deleted.
                    dm.remove(id);
                    title = "다운로드 완료";

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                        // addCompletedDownload needs a non-empty MIME type, so an unknown type
                        // falls back to the generic binary type.
                        if (TextUtils.isEmpty(type)) {
                            type = "application/octet-stream";
                        }
                        dm.addCompletedDownload(
                                dst.getName(), "CLiANN", true, type, dst.getPath(), dst.length(), true);
                    }
                }

                // From API 12 this receiver posts nothing itself; on success, the
                // completed-download entry above, created with notification enabled, shows the
                // result instead.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
                    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    String ticker = context.getString(R.string.noti_download);

                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                    builder.setAutoCancel(true);
                    builder.setTicker(ticker);
                    builder.setSmallIcon(R.drawable.ic_stat_noti);
                    builder.setContentTitle("CLiANN");
                    builder.setContentText(title + ": " + dst.getName());
                    builder.setContentIntent(contentIntent);

                    // Using the string resource id as the notification id makes each new result
                    // replace the previous one rather than stack.
                    nm.notify(R.string.noti_download, builder.build());
                }
            }
            c.close();
        }
    }
}
