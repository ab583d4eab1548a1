/*
 * Exercises the free game's running activity with its data already present, so setup goes straight
 * to the GL view instead of the first-run question. Each test drives the view, its renderer or the
 * activity directly. It then compares the engine lines read through Engine.lines with the exact
 * calls expected. ShadowLog.clear before a step makes that list start empty. close destroys
 * whatever controller is held in started, so a test that destroys the activity itself must leave a
 * fresh controller there.
 */
package com.prilevel.DeathRallyFREE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.prilevel.Engine;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

/** The running game: renderer, input, links and lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class PlayTest {
	private ActivityController<DeathRallyActivity> started;
	private DeathRallyActivity activity;
	private DeathRallyGLSurfaceView view;

	@Before
	public void startWithData() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The marker file in the private dr_data folder is what lets the activity treat the data
		// as unpacked and skip the question.
		File data = new File(app.getDir("dr_data", Context.MODE_PRIVATE), "dr/Risoursa");
		data.mkdirs();
		new File(data, "WeaponStriker.pod").createNewFile();
		started = Robolectric.buildActivity(DeathRallyActivity.class).setup();
		activity = started.get();
		// The GL view is the first child of the content view. Holding it lets tests call its
		// renderer directly, passing null for the GL and config arguments.
		view = (DeathRallyGLSurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		// Drops the lines logged during startup, so each test sees only the calls it causes.
		ShadowLog.clear();
	}

	@After
	public void close() {
		started.destroy();
	}

	@Test
	public void rendererInitsDismissesLoadingAndPacesFrames() {
		Dialog loading = ShadowDialog.getLatestDialog();
		view.mRenderer.onSurfaceCreated(null, null);
		// Idling runs what onSurfaceCreated posted to the main looper, and the test expects that
		// to dismiss the loading dialog.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(loading.isShowing());
		view.mRenderer.onSurfaceChanged(null, 800, 480);
		long begin = System.currentTimeMillis();
		view.mRenderer.onDrawFrame(null);
		// The logged native calls return at once, so the 30 ms can only come from the renderer
		// waiting out the rest of its frame period.
		assertTrue(System.currentTimeMillis() - begin >= 30);
		assertEquals(Arrays.asList("nativeInit(" + DeathRallyActivity.dataDir + ")", "nativeResize(800, 480)", "nativeUpdate()", "nativeRender()"),
				Engine.lines());

		ShadowLog.clear();
		// A renderer built with true as its second argument must send nothing to the engine,
		// either on create or on draw.
		DeathRallyRenderer failed = new DeathRallyRenderer(activity.handler, true);
		failed.onSurfaceCreated(null, null);
		failed.onDrawFrame(null);
		assertTrue(Engine.lines().isEmpty());
	}

	@Test
	public void connectedPadIsSentEachFrame() {
		view.mRenderer.onDrawFrame(null);
		assertEquals(Arrays.asList("nativeUpdate()", "nativeRender()"), Engine.lines());

		// After the state, one key code and four axes are set, the next frame must open with a
		// single nativeGamepad line of 4 axis values and 12 buttons. The assertion ties these
		// inputs to "0.75 -0.75 0 0" with the fifth button set.
		DeathRallyActivity.mController.setState(1, 1);
		DeathRallyActivity.mController.setKeyCode(96, 0);
		DeathRallyActivity.mController.setAxisValue(0, 0.5f);
		DeathRallyActivity.mController.setAxisValue(1, 0.25f);
		DeathRallyActivity.mController.setAxisValue(11, 0.25f);
		DeathRallyActivity.mController.setAxisValue(14, 0.5f);
		ShadowLog.clear();
		view.mRenderer.onDrawFrame(null);
		assertEquals("nativeGamepad(true, 0.75 -0.75 0 0, 0 0 0 0 1 0 0 0 0 0 0 0)", Engine.lines().get(0));
	}

	@Test
	public void keysSetAndClearTheirButtonAndBackGoesToTheEngine() {
		// DPAD_UP is consumed and sets the first of twelve buttons, R1 adds the tenth, and
		// releasing DPAD_UP clears only the first. KEYCODE_A is not handled, and BACK returns
		// false while still sending nativeBack.
		assertTrue(view.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)));
		view.onKeyDown(KeyEvent.KEYCODE_BUTTON_R1, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_R1));
		view.onKeyUp(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP));
		assertFalse(view.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		assertFalse(view.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));

		assertEquals(Arrays.asList("nativeGamepad(true, 0 0 0 0, 1 0 0 0 0 0 0 0 0 0 0 0)",
				"nativeGamepad(true, 0 0 0 0, 1 0 0 0 0 0 0 0 0 1 0 0)",
				"nativeGamepad(true, 0 0 0 0, 0 0 0 0 0 0 0 0 0 1 0 0)",
				"nativeBack()"), Engine.lines());
	}

	@Test
	public void touchSendsKeptPointersWithIdsRaisedByOne() {
		// Each pointer id is sent plus one, so ids 0 and 3 arrive as 1 and 4, and each unused slot
		// of the five is "-1 0 0 0 0". Lifting index 1 leaves only the first finger, and the last
		// ACTION_UP sends a count of 0 with all five slots empty.
		assertTrue(view.onTouchEvent(Engine.twoFingers(MotionEvent.ACTION_MOVE)));
		view.onTouchEvent(Engine.twoFingers(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
		view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 20, 0));

		String empty = ", -1 0 0 0 0";
		assertEquals(Arrays.asList("nativeTouch(2, 1 10 20 0.5 1, 4 30 40 0.5 1" + empty + empty + empty + ")", Engine.FIRST_FINGER_ONLY,
				"nativeTouch(0, -1 0 0 0 0" + empty + empty + empty + empty + ")"), Engine.lines());
	}

	@Test
	public void focusAndLifecyclePauseSaveAndHoldTheScreen() {
		// The wake lock taken at startup must be released when focus is lost and taken again when
		// focus returns.
		PowerManager.WakeLock screen = ShadowPowerManager.getLatestWakeLock();
		// On losing focus the expected order is save, then pause, then sound pause. On regaining
		// focus, pause(false) comes before pauseSound(0).
		activity.onWindowFocusChanged(false);
		assertEquals(Arrays.asList("nativeSave()", "nativePause(true)", "nativePauseSound(1)"), Engine.lines());
		assertFalse(screen.isHeld());
		ShadowLog.clear();
		activity.onWindowFocusChanged(true);
		assertEquals(Arrays.asList("nativePause(false)", "nativePauseSound(0)"), Engine.lines());
		assertTrue(screen.isHeld());

		ShadowLog.clear();
		// Pause saves and then pauses sound before the engine. Resume only unpauses the engine.
		// Stop saves again, and destroy ends with nativeDone.
		started.pause().resume().stop().destroy();
		assertEquals(Arrays.asList("nativeSave()", "nativePauseSound(1)", "nativePause(true)", "nativePause(false)", "nativeSave()", "nativeDone()"),
				Engine.lines());
		// The activity was destroyed above, so an unstarted controller gives close something to
		// destroy instead of destroying this one a second time.
		started = Robolectric.buildActivity(DeathRallyActivity.class);
	}

	@Test
	public void linksOpenAndSimulatedBackFinishes() throws Exception {
		// The engine's link request must become an ACTION_VIEW intent that carries the same URI.
		Engine.call(activity, "openExternalLink", "market://details?id=com.prilevel.DeathRallyFREE");
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(Uri.parse("market://details?id=com.prilevel.DeathRallyFREE"), opened.getData());

		// simulateBack must finish the activity.
		Engine.call(activity, "simulateBack");
		assertTrue(activity.isFinishing());
	}
}
