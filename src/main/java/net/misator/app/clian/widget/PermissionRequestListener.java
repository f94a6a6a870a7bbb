/*
 * Dialog button handler, shown after the storage explanation. It requests write and read storage
 * access for the article's activity under request code 0.
 */
package net.misator.app.clian.widget;

import android.Manifest;
import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat;

class PermissionRequestListener implements DialogInterface.OnClickListener {
    PermissionRequestListener (DownloadPermissionListener outer) {
        this.outer = outer;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ActivityCompat.requestPermissions(outer.outer.articleView.activity,
            new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE }, 0);
    }

    final DownloadPermissionListener outer;
}
