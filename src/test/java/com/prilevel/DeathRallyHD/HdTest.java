/*
 * Checks the paid HD activity, which keeps its data in dr/Risoursa at the root of external
 * storage. The first start asks a question, copies the data in an AsyncTask once OK is pressed,
 * and then inits. A start that finds WeaponStriker.pod inits at once. A failed copy ends the
 * activity with a toast and leaves the next start asking again. The other tests cover purchase
 * names, the store state returned to the engine, keys and touch. close destroys the controller
 * left in started.
 */
package com.prilevel.DeathRallyHD;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.prilevel.Engine;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HdTest {
	private final File data = new File(Environment.getExternalStorageDirectory(), "dr/Risoursa");
	private ActivityController<DeathRallyActivity> started;

	@After
	public void close() {
		started.destroy();
	}

	private DeathRallyActivity start() {
		started = Robolectric.buildActivity(DeathRallyActivity.class).setup();
		return started.get();
	}

	/**
	 * The marker file lets start skip the question and begin the game.
	 */
	private DeathRallyActivity startWithData() throws Exception {
		data.mkdirs();
		new File(data, "WeaponStriker.pod").createNewFile();
		return start();
	}

	private static void pressOk() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The GL view is the first child of the content view.
	 */
	private static DeathRallyGLSurfaceView view(DeathRallyActivity activity) {
		return (DeathRallyGLSurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void firstStartCopiesDataToExternalStorageOnOkThenLaterStartsInitAtOnce() {
		// Collecting the background runnables instead of running them lets the test see that
		// nothing is copied between the OK click and the task's run.
		List<Runnable> background = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		DeathRallyActivity activity = start();
		assertTrue(Engine.lines().isEmpty());
		pressOk();
		assertFalse(new File(data, "data/placeholder.txt").exists());
		// Running the copy and then idling for its main-thread step must leave the files in place
		// and call nativeInit.
		background.get(0).run();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(new File(data, "data/placeholder.txt").isFile());
		assertTrue(new File(data, "WeaponStriker.pod").isFile());
		assertTrue(Engine.lines().get(0).startsWith("nativeInit(35, "));
		assertTrue(view(activity) != null);

		// The first run wrote the marker, so the second start inits without asking.
		started.destroy();
		ShadowLog.clear();
		activity = start();
		assertTrue(Engine.lines().get(0).startsWith("nativeInit(35, "));
		ShadowLog.clear();
		DeathRallyRenderer renderer = view(activity).mRenderer;
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 1280, 720);
		renderer.onDrawFrame(null);
		// The renderer passes the data folder with a trailing slash, followed by the surface size
		// and one update and render.
		assertEquals(Arrays.asList("nativeInit(" + data + "/)", "nativeResize(1280, 720)", "nativeUpdate()", "nativeRender()"),
				Engine.lines());
	}

	@Test
	public void failedCopyEndsWithANoticeAndTheNextStartAsksAgain() throws Exception {
		// A file named dr sits where the folder must go, so dr/Risoursa cannot be made and the
		// copy cannot finish.
		data.getParentFile().createNewFile();
		okEndsWithANotice(start());

		data.getParentFile().delete();
		// The second way to block the copy is a directory named placeholder.txt. From here on,
		// tasks run inline.
		new File(data, "data/placeholder.txt").mkdirs();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		okEndsWithANotice(start());

		// Neither attempt wrote the marker, so a third start shows the question again and calls no
		// init. close destroys this one, because okEndsWithANotice destroyed the two before it.
		start();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertFalse(Engine.lines().stream().anyMatch(l -> l.startsWith("nativeInit")));
	}

	/** Answers the first start's question; the copy can't be made, so the activity ends with a notice. */
	private void okEndsWithANotice(DeathRallyActivity activity) {
		ShadowToast.reset();
		pressOk();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The game data files could not be copied"));
		assertTrue(activity.isFinishing());
		started.destroy();
	}

	@Test
	public void purchaseAsksUnderBothPrefixesAndStoreStateFollowsBilling() throws Exception {
		DeathRallyActivity activity = startWithData();
		ShadowLog.clear();
		// Items 19 and 40 must both come back to the engine as item 19 with the canceled state.
		Engine.call(activity, "purchase", 19);
		Engine.call(activity, "purchase", 40);
		assertEquals(Arrays.asList("nativePurchaseDone(19, 1)", "nativePurchaseDone(19, 1)"), Engine.lines());

		// Here purchaseEnabled returns its answer: true until the billing check fails, then false.
		assertTrue((Boolean) Engine.call(activity, "purchaseEnabled"));
		activity.onBillingChecked(false);
		Context app = RuntimeEnvironment.getApplication();
		assertEquals(app.getString(R.string.billing_not_supported_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertFalse((Boolean) Engine.call(activity, "purchaseEnabled"));
	}

	@Test
	public void keysSendTheTwelveButtonsAndALiftedFingerIsLeftOut() throws Exception {
		DeathRallyGLSurfaceView view = view(startWithData());
		ShadowLog.clear();
		// DPAD_CENTER down sets the fifth of twelve buttons and up clears it. The HD line carries
		// only the button values, with no axes.
		view.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
		view.onKeyUp(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
		view.onTouchEvent(Engine.twoFingers(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
		assertEquals(Arrays.asList("nativeGamepad(0 0 0 0 1 0 0 0 0 0 0 0)", "nativeGamepad(0 0 0 0 0 0 0 0 0 0 0 0)", Engine.FIRST_FINGER_ONLY),
				Engine.lines());
	}
}
