/*
 * Drives the store, analytics and offer calls that the engine makes into the free activity. Data
 * is present, so the game starts at once. Engine.call invokes a method by name and idles the main
 * looper. Results are read from the engine lines, and from other log tags through logged. Product
 * names carry a release prefix or a debug prefix, and both must map to the same engine item.
 */
package com.prilevel.DeathRallyFREE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.prilevel.Engine;

import java.io.File;
import java.lang.reflect.Field;

import net.robotmedia.billing.BillingController;
import net.robotmedia.billing.helper.AbstractBillingObserver;
import net.robotmedia.billing.model.Transaction.PurchaseState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** What the engine asks of the store and services, and what it hears back. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private ActivityController<DeathRallyActivity> started;
	private DeathRallyActivity activity;

	@Before
	public void startWithData() throws Exception {
		File data = new File(app.getDir("dr_data", Context.MODE_PRIVATE), "dr/Risoursa");
		data.mkdirs();
		new File(data, "WeaponStriker.pod").createNewFile();
		started = Robolectric.buildActivity(DeathRallyActivity.class).setup();
		activity = started.get();
		ShadowLog.clear();
	}

	@After
	public void close() {
		started.destroy();
	}

	private static boolean logged(String tag, String line) {
		// True when any message logged under the tag equals line exactly.
		return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.equals(line));
	}

	@Test
	public void storeStateFollowsBillingSupportWhileOnline() throws Exception {
		// The three checks must produce exactly two engine lines, true and then false. The billing
		// check fails between the first two calls, and the network is removed before the third.
		Engine.call(activity, "purchaseEnabled");
		// A failed billing check also shows the billing-not-supported alert.
		activity.onBillingChecked(false);
		assertEquals(app.getString(R.string.billing_not_supported_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		Engine.call(activity, "purchaseEnabled");
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Engine.call(activity, "purchaseEnabled");

		assertEquals(2, Engine.lines().size());
		assertEquals("nativeStoreEnabled(true)", Engine.lines().get(0));
		assertEquals("nativeStoreEnabled(false)", Engine.lines().get(1));
	}

	@Test
	public void purchaseAsksTheStoreUnderTheReleaseNameAndReportsTheCancel() throws Exception {
		// Item 19's purchase ends canceled here. The engine gets (19, 1), and the analytics tag
		// logs the cancel under the item's product name.
		Engine.call(activity, "purchase", 19);
		assertEquals("nativePurchaseDone(19, 1)", Engine.lines().get(0));
		assertTrue(logged("FlurryAgent", "event: canceled car_wraith"));

		ShadowLog.clear();
		// Item 33 has no product, so nothing reaches the engine and handleMessage logs the error.
		Engine.call(activity, "purchase", 33);
		assertTrue(Engine.lines().isEmpty());
		assertTrue(logged("handleMessage", "Error: Product id not found!"));
	}

	@Test
	public void purchaseStateIsMatchedUnderEitherPrefix() {
		// The booster, bought under the release prefix, arrives as (4, 0), and the mines, refunded
		// under the debug prefix, arrive as (10, 2). An unknown product under a known prefix is
		// dropped.
		activity.onPurchaseStateChanged("drrel1_part_booster_3", PurchaseState.PURCHASED);
		activity.onPurchaseStateChanged("drdebug1_weapon_mines", PurchaseState.REFUNDED);
		activity.onPurchaseStateChanged("drdebug1_no_such_item", PurchaseState.PURCHASED);

		assertEquals(2, Engine.lines().size());
		assertEquals("nativePurchaseDone(4, 0)", Engine.lines().get(0));
		assertEquals("nativePurchaseDone(10, 2)", Engine.lines().get(1));
		assertTrue(logged("FlurryAgent", "event: bought part_booster_3"));
		assertTrue(logged("FlurryAgent", "event: refunded weapon_mines"));
	}

	@Test
	public void restoreHandsBoughtItemsToTheEngineAndAFailureIsShown() throws Exception {
		// A product recorded as bought is replayed by restore_bought_items as item 23 with the
		// purchased state, and the restoring toast is shown.
		BillingController.recordBought("drrel1_track_rift");
		Engine.call(activity, "restore_bought_items");
		assertTrue(Engine.lines().contains("nativePurchaseDone(23, 0)"));
		assertEquals(app.getString(R.string.restoring_transactions), ShadowToast.getTextOfLatestToast());

		// The billing observer is private, so reflection reaches it to fire a restore failure,
		// which must show the failed-to-restore toast.
		Field observer = DeathRallyActivity.class.getDeclaredField("mBillingObserver");
		observer.setAccessible(true);
		((AbstractBillingObserver) observer.get(activity)).onTransactionsRestoreFailed();
		assertEquals(app.getString(R.string.failed_to_restore_transactions), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void eventsGoToAnalyticsAndMissingOffersAreShown() throws Exception {
		// logEvent passes its text to analytics unchanged. showGameOffers has no offers here and
		// shows the unavailable toast.
		Engine.call(activity, "logEvent", "race won");
		assertTrue(logged("FlurryAgent", "event: race won"));

		Engine.call(activity, "showGameOffers");
		assertEquals(app.getString(R.string.game_offers_unavailable), ShadowToast.getTextOfLatestToast());
	}
}
