/*
 * Handles the download button. If write access to storage is already granted, it starts the
 * attachment download at once. Otherwise it requests access, first showing an explanation dialog
 * when the platform says a rationale is due. The download is not started here after a later grant.
 */
package net.misator.app.clian.widget;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

class DownloadPermissionListener implements DialogInterface.OnClickListener {
    DownloadPermissionListener (ArticleWebViewClient webViewClient) {
        this.outer = webViewClient;
    }

    @Override
    public void onClick(DialogInterface dialog, final int which) {
        if (ContextCompat.checkSelfPermission(outer.articleView.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(outer.articleView.activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                new AlertDialog.Builder(outer.articleView.getContext())
                    .setMessage("다운로드를 하려면 파일 액세스 권한이 필요합니다.")
                    .setNeutralButton(android.R.string.ok, new PermissionRequestListener(this))
                    .show();
            } else {
                ActivityCompat.requestPermissions(outer.articleView.activity,
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE }, 0);
            }
        } else {
            outer.articleView.downloadAttachment();
        }
    }

    final ArticleWebViewClient outer;
}
