/*
 * Robolectric test of the backup setup. It checks the manifest's backup agent name, attaches a new
 * agent to the test application through reflection and runs onCreate. It then reads the
 * framework's private fields to find the helper stored under the key default and compares its
 * preference file list.
 */
package net.misator.app.clian;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.backup.BackupAgentHelper;
import android.content.Context;
import android.content.ContextWrapper;
import android.preference.PreferenceManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AingBackupTest extends ForumTestCase {

	/** The manifest names AingBackup as the backup agent, and the agent backs up the default preferences file. */
	@Test
	@SuppressWarnings("deprecation")
	public void backsUpTheDefaultPreferences() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		assertEquals(AingBackup.class.getName(),
				app.getPackageManager().getApplicationInfo(app.getPackageName(), 0).backupAgentName);

		AingBackup agent = new AingBackup();
		// attachBaseContext is protected in ContextWrapper, so it is called through reflection to
		// give the agent a context before onCreate runs.
		Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
		attach.setAccessible(true);
		attach.invoke(agent, app);
		agent.onCreate();
		// The framework keeps the helpers in BackupAgentHelper.mDispatcher.mHelpers, by key.
		Object dispatcher = field(agent, BackupAgentHelper.class, "mDispatcher");
		Object helper = ((Map<?, ?>) field(dispatcher, dispatcher.getClass(), "mHelpers")).get("default");
		// The helper must list exactly one file, the default shared preferences name of this
		// application.
		assertArrayEquals(new String[] { PreferenceManager.getDefaultSharedPreferencesName(app) },
				(String[]) field(helper, helper.getClass(), "mPrefGroups"));
	}

	/**
	 * getDeclaredField finds only fields declared on c itself, not inherited ones, which is why
	 * each caller names the declaring class.
	 */
	private static Object field(Object o, Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
