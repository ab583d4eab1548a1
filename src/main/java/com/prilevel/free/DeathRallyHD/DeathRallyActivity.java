/*
 * Hosts the game: on first start it unpacks the bundled assets.zip into external storage, and only
 * then starts billing, Tapjoy, the native game and the GL view. onCreate builds the main-thread
 * handler first. copyAssets then either finds the marker file, so androidInit runs at once, or
 * asks the user and runs UnzipOperation. On success that task posts INIT_AFTER_UNZIP to run
 * androidInit. Small private methods post numbered messages, and handleMessage turns those codes
 * into purchases, restores, URL viewing, event logging, store checks and Tapjoy calls. Billing
 * results come back through the observer to onPurchaseStateChanged, which maps store item names
 * back to MarketProduct ids for the native side.
 */
package com.prilevel.free.DeathRallyHD;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyNotifier;
import com.tapjoy.TapjoySpendPointsNotifier;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.robotmedia.billing.BillingController;
import net.robotmedia.billing.BillingRequest;
import net.robotmedia.billing.helper.AbstractBillingObserver;
import net.robotmedia.billing.model.Transaction;

/**
 * Implements the Tapjoy point callbacks so that getTapPoints and spendTapPoints report back to
 * this activity.
 */
public class DeathRallyActivity extends Activity implements TapjoyNotifier, TapjoySpendPointsNotifier {
	/**
	 * Id passed to showDialog when billing is unsupported; onCreateDialog builds the alert for it.
	 */
	private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
	/**
	 * Created in onCreate, acquired in onResume and released in onPause, so the screen stays on
	 * only while the activity is in front.
	 */
	private PowerManager.WakeLock wakeLock;
	/**
	 * Null until androidInit runs, which on a first start happens only after the unzip finishes;
	 * the lifecycle methods check for that.
	 */
	private DeathRallyGLSurfaceView mGLView;
	protected Dialog mSplashDialog;
	/**
	 * Forwards billing library callbacks to this activity; registered in androidInit and
	 * unregistered in onDestroy.
	 */
	private AbstractBillingObserver mBillingObserver;
	static {
		// Both native libraries load when the class is first used, before any native method can be
		// called.
		System.loadLibrary("fmodexL");
		System.loadLibrary("DeathRallyHD");
	}
	/**
	 * Message codes for handleMessage; each posting helper puts one in Message.what.
	 */
	public static final int PURCHASE = 0;
	public static final int RESTORE_TRANSACTIONS = 1;
	public static final int OPEN_URL = 2;
	public static final int LOG_EVENT = 3;
	public static final int CHECK_NETWORK_CONNECTION = 4;
	public static final int DISMISS_DIALOG = 5;
	/**
	 * Same value as the platform's sensor-landscape orientation constant, and passed straight to
	 * setRequestedOrientation.
	 */
	public static final int SCREEN_ORIENTATION_SENSOR_LANDSCAPE = 6;
	public static final int GET_TAPJOY_POINTS = 7;
	public static final int INIT_AFTER_UNZIP = 8;
	/**
	 * Compared with Build.VERSION.SDK_INT; 9 is the API level where sensor-landscape orientation
	 * became available.
	 */
	public static final int ANDROID_BUILD_GINGERBREAD = 9;
	public static final int SHOW_TAPJOY_OFFERS = 6;
	/**
	 * Absolute data path with a trailing slash, set in onCreate before any copy starts, so
	 * onPostExecute can use it to delete the marker file.
	 */
	public static String dataDir = "";
	/**
	 * Set by onBillingChecked; read when a network check decides whether the store is enabled.
	 */
	private boolean billing_supported = false;
	private boolean is_online = false;
	/**
	 * Store item ids are this prefix plus a MarketProduct name; onPurchaseStateChanged strips it
	 * off again.
	 */
	public final String IAP_PRODUCT_PREFIX = "drdebug1_";
	public Handler handler;
	/**
	 * Holds whichever progress dialog is current: the copy progress bar during the unzip, then the
	 * loading dialog from runDialog.
	 */
	private ProgressDialog progressDialog;
	private final int ASSET_STATUS_EXISTS = 0;
	private final int ASSET_STATUS_FAILED = 1;
	private final int ASSET_STATUS_UNZIPPING = 2;
	/**
	 * Maximum of the copy progress bar; Decompress adds one per file written, so the bar fills
	 * when this many files are done.
	 */
	private final int ASSET_FILE_COUNT = 431;

	/**
	 * Linear search over the enum by id; returns null for an id with no product.
	 */
	private MarketProduct getProduct(int product_id) {
		for (MarketProduct m : MarketProduct.values()) {
			if (m.getId() == product_id) {
				return m;
			}
		}
		return null;
	}

	/**
	 * Builds the store item id: id 7 matches weapon_gatling and gives drdebug1_weapon_gatling. An
	 * unknown id returns null, and the PURCHASE case then logs an error and sends no request.
	 */
	private String getProductNameWithPrefix(int product_id) {
		for (MarketProduct m : MarketProduct.values()) {
			if (m.getId() == product_id) {
				return IAP_PRODUCT_PREFIX + m.toString();
			}
		}
		return null;
	}

	/**
	 * Matches on the constant name, which toString returns because MarketProduct does not override
	 * it; the caller must already have removed the prefix.
	 */
	private MarketProduct getProductByName(String productName) {
		for (MarketProduct m : MarketProduct.values()) {
			if (m.toString().equals(productName))
				return m;
		}
		return null;
	}

	/**
	 * Warning dialog whose single OK button only closes it; not cancelable, so that button is the
	 * only way out.
	 */
	private Dialog createDialog(int titleId, int messageId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(titleId)
		.setIcon(android.R.drawable.stat_sys_warning)
		.setMessage(messageId)
		.setCancelable(false)
		.setPositiveButton(android.R.string.ok, null);

		return builder.create();
	}

	/**
	 * The platform calls this the first time showDialog is used with an id; any id other than the
	 * billing one gets null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case DIALOG_BILLING_NOT_SUPPORTED_ID:
			dialog = createDialog(R.string.billing_not_supported_title, R.string.billing_not_supported_message);
			break;
		default:
			dialog = null;
			break;
		}

		return dialog;
	}

	/**
	 * Records the result of the billing check started in androidInit, and shows the warning alert
	 * when billing is unsupported.
	 */
	public void onBillingChecked(boolean supported) {
		if (supported) {
			billing_supported = true;
		} else {
			showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
			billing_supported = false;
		}
	}

	/**
	 * Shows the indeterminate loading dialog and keeps it in progressDialog, so a later
	 * DISMISS_DIALOG message can close it.
	 */
	private void runDialog() {
		progressDialog = ProgressDialog.show(this, "Please wait...", "Loading Death Rally");
	}

	/**
	 * Receives the Tapjoy balance after getTapPoints, spends the whole balance and hands the same
	 * total to the native game, moving the points into the game; a total of 50 spends 50 and gives
	 * the game 50.
	 */
	@Override
	public void getUpdatePoints(String currencyName, int pointTotal) {
		Log.i("DeathRallyHD", "updatepoints");
		Log.i("DeathRallyHD", "currencyName: " + currencyName);
		Log.i("DeathRallyHD", "pointTotal: "+ pointTotal);
		TapjoyConnect.getTapjoyConnectInstance().spendTapPoints(pointTotal, this);
		nativeSetTapjoyPoints(pointTotal);
	}

	@Override
	public void getUpdatePointsFailed(String error) {
		Log.i("DeathRallyHD", "getTapPoints error: " + error);
	}

	/**
	 * Only logs; getUpdatePoints already gave the game the points without waiting for this reply.
	 */
	@Override
	public void getSpendPointsResponse(String currencyName, int pointTotal) {
		Log.i("DeathRallyHD", "spend response");
		Log.i("DeathRallyHD", "currencyName: " + currencyName);
		Log.i("DeathRallyHD", "pointTotal: "+ pointTotal);
	}

	@Override
	public void getSpendPointsResponseFailed(String error) {
		Log.i("DeathRallyHD", "spendTapPoints error: " + error);
	}

	/**
	 * Starts the analytics session that onStop ends, so each visible period counts as one session.
	 */
	@Override
	public void onStart() 
	{
		super.onStart();
		// Initialize Flurry Agent with the api key
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	public void onStop() 
	{
		super.onStop();
		FlurryAgent.onEndSession(this);  
		// Saves native game state every time the activity leaves the screen.
		DeathRallyRenderer.nativeSave();
	}

	/**
	 * Uses WeaponStriker.pod as the marker that the data was copied. When it is missing, this
	 * shows the prompt and returns at once, leaving the copy to the OK button, so the caller must
	 * not start the game on ASSET_STATUS_UNZIPPING.
	 */
	private int copyAssets() {
		// setup our asset directory
		File assets = new File(this.getExternalFilesDir(null),"/dr/Risoursa/WeaponStriker.pod");
		if (!assets.exists()) {
			AlertDialog ad = new AlertDialog.Builder(this).create();
			ad.setCancelable(false); // This blocks the 'BACK' button
			ad.setMessage("The game needs to copy the game data files to the external storage. This will take a moment. Press OK to start copying.");
			ad.setButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();

					// setup our asset directory
					File assets = new File(getExternalFilesDir(null),"/dr/Risoursa/");
					// mkdirs returns false when the directory already exists, so isDirectory
					// accepts that case.
					boolean success = assets.mkdirs() || assets.isDirectory();
					if (success){
						progressDialog = new ProgressDialog(DeathRallyActivity.this);
						progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						progressDialog.setMax(ASSET_FILE_COUNT);
						progressDialog.setMessage("Copying game data to external storage");
						progressDialog.show();

						// The copy runs off the main thread; on success its completion posts
						// INIT_AFTER_UNZIP, which starts the game.
						new UnzipOperation().execute("");
					} else {
						copyFailed();
					}
				}

			});
			ad.show(); 
			// On this path the game is started later by the unzip task, not by onCreate.
			return ASSET_STATUS_UNZIPPING;

		} else {
			return ASSET_STATUS_EXISTS;
		}
	}

	/**
	 * Builds the handler first because the unzip task and the GL view both post to it. It then
	 * sets dataDir, the orientation and the wake lock, and starts the game directly only when the
	 * data is already present.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new Handler() {
			@Override 
			public void handleMessage(Message msg) {
				Log.i("handleMessage", "in handleMessage!");
				// Each branch handles one message code; afterwards every message also goes to the
				// base handler.
				if (msg.what == PURCHASE) {
					String product_id = getProductNameWithPrefix(msg.arg1);
					Log.i("handleMessage", "making purchase request");
					if (product_id != null) {
						Log.i("handleMessage", "product id:" + product_id);
						try {
							// A failed request is only logged, so the native side gets no purchase
							// result for it.
							BillingController.requestPurchase(DeathRallyActivity.this, product_id, true);
						} catch (Exception e) {
							Log.e("IAP", "requestPurchase failed");
						}
					} else {
						Log.i("handleMessage", "Error: Product id not found!");
					}
				} else if (msg.what == RESTORE_TRANSACTIONS) {
					restoreTransactions();
				} else if (msg.what == OPEN_URL) {
					Uri uri = Uri.parse((String) msg.obj);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				} else if (msg.what == LOG_EVENT) {
					String logText = (String) msg.obj;
					FlurryAgent.logEvent(logText);
				} else if (msg.what == CHECK_NETWORK_CONNECTION) {
					// Stores the result; when offline nothing is sent, so the native side keeps
					// whatever store state it had.
					is_online = isOnline();
					if (is_online) {
						// Online with billing supported enables the store; online without billing
						// disables it.
						if (billing_supported) {
							nativeStoreEnabled(true);
						} else {
							nativeStoreEnabled(false);
						}
					}
				} else if (msg.what == DISMISS_DIALOG) {
					// Closes whatever dialog progressDialog holds at that moment, normally the
					// loading dialog from runDialog.
					progressDialog.dismiss();
				} else if (msg.what == SHOW_TAPJOY_OFFERS) {
					Log.i("handleMessage", "show offers");
					if (!isOnline()) {
						Toast.makeText(DeathRallyActivity.this, "Cannot connect to Tapjoy server, check your network connection", Toast.LENGTH_SHORT).show();
					} else {
						TapjoyConnect.getTapjoyConnectInstance().showOffers();
					}
				} else if (msg.what == GET_TAPJOY_POINTS) {
					Log.i("handleMessage", "get points");
					TapjoyConnect.getTapjoyConnectInstance().getTapPoints(DeathRallyActivity.this);
				} else if (msg.what == INIT_AFTER_UNZIP) {
					progressDialog.dismiss();
					androidInit();
				}
				super.handleMessage(msg);
				Log.i("handleMessage", "message handled");
			}
		};

		File assets = new File(this.getExternalFilesDir(null),"/dr/Risoursa/");
		// The trailing slash lets callers append file names directly.
		dataDir = assets.toString()+"/";
		//setup the screen
		if (Build.VERSION.SDK_INT >= ANDROID_BUILD_GINGERBREAD) {
			// Passing 6 asks for a landscape orientation that follows the sensor.
			setRequestedOrientation(SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
		//make sure the screen stays on
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// A full wake lock keeps the screen on and bright; it is taken in onResume.
		wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "DoNotDimScreen");

		int asset_status = copyAssets();

		if (asset_status == ASSET_STATUS_EXISTS) {
			androidInit();
		} 
	}

	/**
	 * Starts the game proper once the data is on disk; runs on the main thread, either from
	 * onCreate or from the INIT_AFTER_UNZIP message.
	 */
	public void androidInit() {
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Every callback is forwarded, so the billing logic lives in the activity's own methods.
		mBillingObserver = new AbstractBillingObserver(this) {

			@Override
			public void onBillingChecked(boolean supported) {
				DeathRallyActivity.this.onBillingChecked(supported);
			}

			/** Called when a transaction status has changed. */
			@Override
			public void onPurchaseStateChanged(String itemId, Transaction.PurchaseState state) {
				DeathRallyActivity.this.onPurchaseStateChanged(itemId, state);
			}
			@Override
			public void onRequestPurchaseResponse(String itemId, BillingRequest.ResponseCode response) {
				DeathRallyActivity.this.onRequestPurchaseResponse(itemId, response);
			}

			/** Called when transactions could not be restored. */
			@Override 
			public void onTransactionsRestoreFailed() {
				super.onTransactionsRestoreFailed();
				Toast.makeText(DeathRallyActivity.this, R.string.failed_to_restore_transactions, Toast.LENGTH_SHORT).show();
			}
		};
		// Registered before the billing check so that the check's result reaches onBillingChecked.
		BillingController.registerObserver(mBillingObserver);
		BillingController.checkBillingSupported(this);
		// Must come before getTapjoyConnectInstance is used, both here and in the message handler.
		TapjoyConnect.requestTapjoyConnect(this, "YOUR_TAPJOY_APP_ID", "YOUR_TAPJOY_SECRET_KEY");
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// Uses the telephony device id as the Tapjoy user id.
		TapjoyConnect.getTapjoyConnectInstance().setUserID(telephonyManager.getDeviceId());
		// The loading dialog stays up until a DISMISS_DIALOG message arrives.
		this.runDialog();
		// Hands the platform build details to the native game before the GL view exists.
		nativeInit(Build.VERSION.SDK_INT, Build.VERSION.CODENAME, Build.DEVICE, Build.MANUFACTURER, Build.MODEL, Build.PRODUCT, android.provider.Settings.Secure.ANDROID_ID);

		// The view gets the handler so it can post messages back to this activity.
		mGLView = new DeathRallyGLSurfaceView(this, handler);
		setContentView(mGLView);
	}  

	//handle pause/resume here
	@Override 
	protected void onPause() {
		Log.i("DeathRallyActivity", "onPause()");
		super.onPause();
		// pause(true) runs before the view's own onPause, and onResume undoes both in reverse
		// order.
		if (mGLView != null) {
			mGLView.pause(true);
			mGLView.onPause();
		}
		if (wakeLock != null) 
			wakeLock.release();
	}

	@Override
	protected void onResume() {
		Log.i("DeathRallyActivity", "onResume()");
		super.onResume();
		if (mGLView != null) {
			mGLView.onResume();
			mGLView.pause(false);
		}
		if (wakeLock != null) 
			wakeLock.acquire();
	}

	@Override
	protected void onDestroy() {
		Log.i("DeathRallyActivity", "onDestroy()");
		// Shuts the native game down before the billing observer is removed.
		DeathRallyRenderer.nativeDone();
		BillingController.unregisterObserver(this.mBillingObserver);
		super.onDestroy();
	}

	/** Tells the user that the game data could not be copied, and ends the activity. */
	private void copyFailed() {
		Toast.makeText(this, "The game data files could not be copied to the external storage. Check the storage and start the game again.", Toast.LENGTH_LONG).show();
		finish();
	}

	/**
	 * Swallows the back key, so it never ends the activity.
	 */
	@Override 
	public void onBackPressed() {
		// disabled
		return;
	}

	/**
	 * Like the other posting methods below, this builds the message from the renderer's static
	 * handler, so that handler receives it; in this class the OPEN_URL case opens the url in a
	 * viewing app.
	 */
	private void openExternalLink(String url) {
		Message msg = DeathRallyRenderer.myHandler.obtainMessage();
		msg.what = OPEN_URL;
		msg.obj = url;
		DeathRallyRenderer.myHandler.sendMessage(msg);
	}

	private void logEvent(String logtext) {
		Message msg = DeathRallyRenderer.myHandler.obtainMessage();
		msg.what = LOG_EVENT;
		msg.obj = logtext;
		DeathRallyRenderer.myHandler.sendMessage(msg);
	}

	private void showTapjoyOffers() {
		Message msg = DeathRallyRenderer.myHandler.obtainMessage();
		msg.what = SHOW_TAPJOY_OFFERS;
		DeathRallyRenderer.myHandler.sendMessage(msg);
	}

	private void getTapjoyPoints() {
		Message msg = DeathRallyRenderer.myHandler.obtainMessage();
		msg.what = GET_TAPJOY_POINTS;
		DeathRallyRenderer.myHandler.sendMessage(msg);
	}

	/**
	 * Returns false when there is no active network, because getActiveNetworkInfo returns null
	 * then.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		return networkInfo == null ? false : networkInfo.isConnected();
	}

	/**
	 * Requests the network and billing check that decides what nativeStoreEnabled is told.
	 */
	private void purchaseEnabled() {
		Message msg = DeathRallyRenderer.myHandler.obtainMessage();
		msg.what = CHECK_NETWORK_CONNECTION;
		DeathRallyRenderer.myHandler.sendMessage(msg);
	}

	/**
	 * arg1 carries the MarketProduct id; the handler turns it into the prefixed store id.
	 */
	private void purchase(int product_id) {
		Message msg = DeathRallyRenderer.myHandler.obtainMessage();
		msg.what = PURCHASE;
		msg.arg1 = product_id;
		DeathRallyRenderer.myHandler.sendMessage(msg);
	}

	/**
	 * Strips the prefix, so drdebug1_car_wraith becomes car_wraith, id 19; itemId must be at least
	 * as long as the prefix or substring throws. Ordinals 0 to 2 are logged as bought, canceled
	 * and refunded. The native side gets the id and ordinal for any state, but nothing when the
	 * name matches no product.
	 */
	public void onPurchaseStateChanged(String itemId, Transaction.PurchaseState state) {
		String itemId_without_prefix = itemId.substring(IAP_PRODUCT_PREFIX.length());
		if (state.ordinal() == 0) {
			FlurryAgent.logEvent("bought "+ itemId_without_prefix);
		} else if (state.ordinal() == 1) {
			FlurryAgent.logEvent("canceled "+ itemId_without_prefix);
		} else if (state.ordinal() == 2) {
			FlurryAgent.logEvent("refunded "+ itemId_without_prefix);
		}

		MarketProduct m = getProductByName(itemId_without_prefix);
		if (m != null)
			nativePurchaseDone(m.getId(), state.ordinal());
		else Log.i("IAP", "Error, could not find product by name");
	}

	/**
	 * Purchase request responses are ignored; purchase results arrive through
	 * onPurchaseStateChanged.
	 */
	public void onRequestPurchaseResponse(String itemId, BillingRequest.ResponseCode response) {

	}

	private void restore_bought_items() {
		Message msg = DeathRallyRenderer.myHandler.obtainMessage();
		msg.what = RESTORE_TRANSACTIONS;
		msg.arg1 = 0;
		DeathRallyRenderer.myHandler.sendMessage(msg);
	}

	/**
	 * The notice is shown even when the restore call threw; a failed restore also shows its own
	 * notice through the observer.
	 */
	private void restoreTransactions() {
		try {
			BillingController.restoreTransactions(this);
		} catch (Exception e) {
			Log.e("restoreTransactions", "restoreTransactions failed");
		}
		Toast.makeText(this, R.string.restoring_transactions, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Native entry points: nativeInit runs in androidInit, and the others report purchase results,
	 * store state and Tapjoy points.
	 */
	private static native void nativeInit(int build_version, String versioncodename, String device, String manufacturer, String model, String product, String android_id);
	private static native void nativePurchaseDone(int product_id, int purchase_result);
	private static native void nativeStoreEnabled(boolean enabled);
	private static native void nativeSetTapjoyPoints(int points);

	/**
	 * Each id equals its constant's declaration position (0 to 32), and the constant name after
	 * the prefix is the store item name. Renaming a constant or changing an id changes which
	 * purchase the native side is told about.
	 */
	public enum MarketProduct {
		income_booster_1_5(0, true),
		income_booster_3(1, true),
		income_booster_10(2, true),

		part_booster_1_5(3, true),
		part_booster_3(4, true),
		part_booster_10(5, true),

		weapon_shotgun(6, true),
		weapon_gatling(7, true),
		weapon_bumpers(8, true),
		weapon_sniper(9, true),
		weapon_mines(10, true),
		weapon_sight(11, true),
		weapon_missile(12, true),
		weapon_striker(13, true),
		weapon_flamer(14, true),

		car_vagabond(15, true),
		car_sentinel(16, true),
		car_dervish(17, true),
		car_shrieker(18, true),
		car_wraith(19, true),
		car_deliverator(20, true),
		car_interceptor(21, true),
		car_mightyfoot(22, true),

		track_rift(23, true),
		track_refinery(24, true),
		track_eureka(25, true),

		quick_start(26, false),
		infinite_ammo(27, false),
		lucky_shots(28, false),
		shotgun_blues(29, false),
		insurance(30, false),
		strikers(31, false),
		consumix(32, false),
		;

		private final int product_id;
		/**
		 * True for ids 0 to 25 and false for ids 26 to 32.
		 */
		private final boolean managed;

		private MarketProduct(int id, boolean m) {
			this.product_id = id;
			this.managed = m;
		}

		public int getId() {
			return product_id;
		}

		public boolean getManaged() {
			return managed;
		}
	}


	/**
	 * Runs the copy off the main thread and reports back on it; a null result means failure.
	 */
	public class UnzipOperation extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			AssetManager assetManager = getAssets();
			// Reads assets.zip from the bundled app assets and writes into the same directory as
			// dataDir, without its trailing slash.
			Decompress d = new Decompress("assets.zip", new File(getExternalFilesDir(null),"/dr/Risoursa").toString(), assetManager);
			// null tells onPostExecute that the copy failed
			return d.unzip() ? "copied" : null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// After a failed copy the game does not start on partial data, and the next start
			// copies again: a partly written last file must not mark the copy as done.
			if (result == null) {
				progressDialog.dismiss();
				new File(dataDir, "WeaponStriker.pod").delete();
				copyFailed();
				return;
			}
			// Success goes through the handler, which closes the progress bar and starts the game.
			Message msg = handler.obtainMessage();
			msg.what = INIT_AFTER_UNZIP;
			handler.sendMessage(msg); 
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}
	}

	/**
	 * Streams the entries of a zip in the app assets into a target directory, creating directories
	 * for directory entries.
	 */
	public class Decompress {
		private String _zipFile; 
		private String _location; 
		private AssetManager _assetManager;

		/**
		 * Creates the target directory at construction, so unzip can write top-level files
		 * straight away.
		 */
		public Decompress(String zipFile, String location, AssetManager assetManager) { 
			_zipFile = zipFile; 
			_location = location;
			_assetManager = assetManager;

			_dirChecker(""); 
		} 

		/** Returns false when the copy failed part way. */
		public boolean unzip() {
			ZipInputStream zin = null;
			FileOutputStream fout = null;
			try  { 
				Log.v("Decompress", "creating input stream from assets"); 
				zin = new ZipInputStream(_assetManager.open(_zipFile)); 

				if (zin != null) {
					Log.v("Decompress", "input stream created"); 
					ZipEntry ze = null; 
					int bufferSize = 2048;
					byte[] buffer = new byte[bufferSize];

					// Entries are handled in archive order. A file in a subdirectory needs that
					// directory to exist already, made by an earlier directory entry, because
					// FileOutputStream does not create parents.
					while ((ze = zin.getNextEntry()) != null)  { 
						Log.v("Decompress", "Unzipping " + ze.getName()); 

						if(ze.isDirectory()) { 
							_dirChecker(ze.getName()); 
						} else { 

							// Entry names are appended to the target path unchanged, so the
							// archive's folder layout is kept.
							fout = new FileOutputStream(_location + "/" + ze.getName()); 
							BufferedOutputStream dest = new BufferedOutputStream(fout, bufferSize); 
							int length;
							// read returns -1 at the end of the current entry, which ends the loop
							// for this file only.
							while ((length = zin.read(buffer, 0, buffer.length)) > 0) {
								dest.write(buffer, 0, length);
							}
							dest.flush(); 
							dest.close(); 
							zin.closeEntry();

							//for every file copied, increment our progress dialog
							progressDialog.incrementProgressBy(1);

						} 
					} 

					zin.close(); 
				}
			} catch (Exception e) { 
				Log.e("Decompress", "unzip", e); 
				try {
					if (fout != null) fout.close();
					if (zin != null) zin.close();
				} catch (Exception closing) {
				}
				return false;
			} 
			return true;
		} 

		/**
		 * mkdirs also creates missing parents; its result is ignored, so a failed create only
		 * shows up later as a failed file write.
		 */
		private void _dirChecker(String dir) { 
			File f = new File(_location + "/" + dir); 

			if (!f.isDirectory()) { 
				f.mkdirs(); 
			} 
		} 
	}

}
