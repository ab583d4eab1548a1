/*
 * Checks the free HD activity, which keeps its data in dr/Risoursa under the app's external files
 * folder and adds offers and points to the store. The first start unpacks once OK is pressed and
 * then inits. A failed copy ends with a toast and no init. startWithData writes the marker so the
 * game starts at once, and clears the startup lines. close destroys the controller left in
 * started.
 */
package com.prilevel.free.DeathRallyHD;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.prilevel.Engine;
import com.tapjoy.TapjoyConnect;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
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
public class FreeHdTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private final File data = new File(app.getExternalFilesDir(null), "dr/Risoursa");
	private ActivityController<DeathRallyActivity> started;

	@After
	public void close() {
		started.destroy();
	}

	private DeathRallyActivity startWithData() throws Exception {
		data.mkdirs();
		new File(data, "WeaponStriker.pod").createNewFile();
		started = Robolectric.buildActivity(DeathRallyActivity.class).setup();
		ShadowLog.clear();
		return started.get();
	}

	private static boolean logged(String tag, String line) {
		return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.equals(line));
	}

	@Test
	public void firstStartUnpacksThenConnectsOffersForTheDevice() throws Exception {
		// The device id set here is the one the offers log names in its no-offers message.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("device-7");
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		started = Robolectric.buildActivity(DeathRallyActivity.class).setup();
		DeathRallyActivity activity = started.get();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(new File(data, "data/placeholder.txt").isFile());
		assertTrue(new File(data, "WeaponStriker.pod").isFile());
		assertTrue(Engine.lines().get(0).startsWith("nativeInit(35, "));

		// When online, showing offers logs that none exist for this device. When offline, it shows
		// the cannot-connect toast instead.
		Engine.call(activity, "showTapjoyOffers");
		assertTrue(logged("TapjoyConnect", "no offers available for user device-7"));
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Engine.call(activity, "showTapjoyOffers");
		assertEquals("Cannot connect to Tapjoy server, check your network connection", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void failedCopyEndsWithANoticeInsteadOfStartingTheGame() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// A file named dr where the folder must go makes the first copy attempt fail.
		data.getParentFile().createNewFile();
		okEndsWithANotice();
		// okEndsWithANotice does not destroy its controller, so the first one is destroyed here
		// before the second replaces it, and close destroys the second.
		started.destroy();
		data.getParentFile().delete();
		// A directory named placeholder.txt makes the second copy attempt fail.
		new File(data, "data/placeholder.txt").mkdirs();
		okEndsWithANotice();
		assertFalse(Engine.lines().stream().anyMatch(l -> l.startsWith("nativeInit")));
	}

	/** Starts, answers the question; the copy can't be made, so the activity ends with a notice. */
	private void okEndsWithANotice() {
		ShadowToast.reset();
		started = Robolectric.buildActivity(DeathRallyActivity.class).setup();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The game data files could not be copied"));
		assertTrue(started.get().isFinishing());
	}

	@Test
	public void pointsAreSpentAndHandedToTheEngine() throws Exception {
		DeathRallyActivity activity = startWithData();
		// Asking for points hands the engine a balance of 0 and logs the spend response.
		Engine.call(activity, "getTapjoyPoints");
		assertEquals(Arrays.asList("nativeSetTapjoyPoints(0)"), Engine.lines());
		assertTrue(logged("DeathRallyHD", "spend response"));

		// Spending 5 against a balance of 0 is refused, and the activity, passed as the listener,
		// logs the error it receives.
		TapjoyConnect.getTapjoyConnectInstance().spendTapPoints(5, activity);
		assertTrue(logged("DeathRallyHD", "spendTapPoints error: balance 0 is less than 5"));
	}

	@Test
	public void purchaseUsesThePrereleaseNameAndStoreStateShowsWhileOnline() throws Exception {
		DeathRallyActivity activity = startWithData();
		// Item 7's canceled purchase is logged under its product name. Its result line comes
		// before the two store-state lines, true and then false.
		Engine.call(activity, "purchase", 7);
		assertTrue(logged("FlurryAgent", "event: canceled weapon_gatling"));
		Engine.call(activity, "purchaseEnabled");
		activity.onBillingChecked(false);
		assertEquals(app.getString(R.string.billing_not_supported_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		Engine.call(activity, "purchaseEnabled");
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Engine.call(activity, "purchaseEnabled");
		assertEquals(Arrays.asList("nativePurchaseDone(7, 1)", "nativeStoreEnabled(true)", "nativeStoreEnabled(false)"), Engine.lines());
	}

	@Test
	public void rendererInitsWithTheDataFolderAndDismissesLoadingAndALiftedFingerIsLeftOut() throws Exception {
		DeathRallyActivity activity = startWithData();
		Dialog loading = ShadowDialog.getLatestDialog();
		DeathRallyGLSurfaceView view = (DeathRallyGLSurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		// Creating the surface inits the engine with the data folder plus a slash. Idling then
		// runs the posted step that dismisses loading.
		view.mRenderer.onSurfaceCreated(null, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(loading.isShowing());
		assertEquals(Arrays.asList("nativeInit(" + data + "/)"), Engine.lines());

		ShadowLog.clear();
		// Lifting the second finger must leave only the first finger in the engine's touch line.
		view.onTouchEvent(Engine.twoFingers(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
		assertEquals(Arrays.asList(Engine.FIRST_FINGER_ONLY), Engine.lines());
	}
}
