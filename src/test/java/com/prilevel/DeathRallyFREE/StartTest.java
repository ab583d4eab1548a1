/*
 * Checks the free game's first and later starts, with AsyncTask work run inline by runTasksAtOnce.
 * The data folder is dr/Risoursa under the private dr_data folder. The marker file
 * WeaponStriker.pod there decides whether a start asks a question and unpacks, or inits the engine
 * at once. pressOk answers the question and idles the main looper, so the unpack and the steps
 * after it finish before the assertions. A package-replaced broadcast removes the marker, so the
 * next start asks again.
 */
package com.prilevel.DeathRallyFREE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;

import com.prilevel.Engine;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final File data = new File(app.getDir("dr_data", Context.MODE_PRIVATE), "dr/Risoursa");
	private ActivityController<DeathRallyActivity> started;

	@Before
	public void runTasksAtOnce() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void close() {
		// Destroys the last started activity, if a controller is held.
		if (started != null) started.destroy();
	}

	private DeathRallyActivity start() {
		started = Robolectric.buildActivity(DeathRallyActivity.class).setup();
		return started.get();
	}

	private static void pressOk() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void firstStartAsksThenCopiesSaveAndUnpacksBeforeInit() throws Exception {
		// A save left under the app's external files folder must be copied into the private data
		// folder once OK is pressed.
		File oldSave = new File(app.getExternalFilesDir(null), "dr/Risoursa/DeathRally.dat");
		oldSave.getParentFile().mkdirs();
		Files.write(oldSave.toPath(), "saved game".getBytes());

		DeathRallyActivity activity = start();
		// Until the question is answered, nativeInit must not be called.
		assertFalse(Engine.lines().stream().anyMatch(l -> l.startsWith("nativeInit")));
		pressOk();

		assertEquals("saved game", new String(Files.readAllBytes(new File(data, "DeathRally.dat").toPath())));
		assertTrue(new File(data, "data/placeholder.txt").isFile());
		assertTrue(new File(data, "WeaponStriker.pod").isFile());
		// Shown dialogs are listed in the order they were shown: the question comes first, then
		// the unpack's progress dialog, which must end at 2 and be dismissed.
		ProgressDialog unzip = (ProgressDialog) ShadowDialog.getShownDialogs().get(1);
		assertEquals(2, unzip.getProgress());
		assertFalse(unzip.isShowing());
		assertTrue(Engine.lines().contains("nativeCheckHardwareForCompatibility()"));
		assertTrue(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof DeathRallyGLSurfaceView);
	}

	@Test
	public void failedUnzipEndsWithANoticeInsteadOfStartingTheGame() {
		// A directory named placeholder.txt leaves no place to write the file of that name, so the
		// unpack cannot finish. There is no init, a toast is shown, the activity finishes, and no
		// marker is written.
		new File(data, "data/placeholder.txt").mkdirs();
		DeathRallyActivity activity = start();
		pressOk();

		assertFalse(Engine.lines().stream().anyMatch(l -> l.startsWith("nativeInit")));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The game data files could not be initialized."));
		assertTrue(activity.isFinishing());
		assertFalse(new File(data, "WeaponStriker.pod").exists());
	}

	@Test
	public void laterStartInitsAtOnce() throws Exception {
		data.mkdirs();
		new File(data, "WeaponStriker.pod").createNewFile();

		DeathRallyActivity activity = start();

		List<String> lines = Engine.lines();
		// When the marker is present there is no question: the hardware check is the first line
		// and nativeInit the second.
		assertEquals("nativeCheckHardwareForCompatibility()", lines.get(0));
		assertTrue(lines.get(1).startsWith("nativeInit(35, REL, robolectric, "));
		// While the game waits for its renderer, a restoring-transactions toast and a showing
		// loading dialog are expected.
		assertEquals(app.getString(R.string.restoring_transactions), ShadowToast.getTextOfLatestToast());
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading instanceof ProgressDialog && loading.isShowing());
		// dataDir is the data folder with a trailing slash, and the renderer passes it on to
		// nativeInit.
		assertEquals(data + "/", DeathRallyActivity.dataDir);
		assertTrue(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof DeathRallyGLSurfaceView);
	}

	@Test
	public void packageUpdateMakesTheNextStartUnpackAgain() throws Exception {
		start();
		pressOk();
		started.destroy();
		started = null;
		// queryBroadcastReceivers finds the app's receiver for PACKAGE_REPLACED. Setting its
		// component makes the broadcast explicit, so it is delivered to that receiver.
		Intent replaced = new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + app.getPackageName()));
		List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(replaced, 0);
		replaced.setComponent(new ComponentName(app, receivers.get(0).activityInfo.name));
		app.sendBroadcast(replaced);
		shadowOf(Looper.getMainLooper()).idle();

		// The broadcast removes the marker but leaves unpacked files in place, so the next start
		// shows the question and does not init.
		assertFalse(new File(data, "WeaponStriker.pod").exists());
		assertTrue(new File(data, "data/placeholder.txt").exists());
		ShadowLog.clear();
		start();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertFalse(Engine.lines().stream().anyMatch(l -> l.startsWith("nativeInit")));
	}
}
