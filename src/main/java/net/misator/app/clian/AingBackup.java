/*
 * Backs up the default shared preferences file, the one named after the package with
 * "_preferences", which loadSettings reads, under the helper key "default".
 */
package net.misator.app.clian;

import android.annotation.TargetApi;
import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.FROYO)
public class AingBackup extends BackupAgentHelper {
	@Override
	public void onCreate() {
		super.onCreate();
		
		BackupHelper defaultBackup = new SharedPreferencesBackupHelper(this, "net.misator.app.clian_preferences");
		addHelper("default", defaultBackup);
	}
}
