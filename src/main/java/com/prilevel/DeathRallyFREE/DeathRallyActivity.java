/*
 * Hosts the game: on create it checks whether the unpacked game data exist in a private directory.
 * If they do not, it asks the user, unzips the bundled assets.zip on a background task with a
 * progress bar, and only then runs androidInit. androidInit registers billing, checks the
 * hardware, initializes native code and installs the GL view. One Handler dispatches integer
 * message codes for purchases, restores, links, analytics events, network checks, ads and exit.
 * Lifecycle callbacks save native state and pause view and sound, and billing callbacks map store
 * item names back to product ids for native code.
 */
package com.prilevel.DeathRallyFREE;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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
import android.util.Log;
import android.widget.Toast;

import com.bda.controller.Controller;
import com.chartboost.sdk.ChartBoost;
import com.chartboost.sdk.ChartBoostDelegate;
import com.flurry.android.FlurryAgent;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.robotmedia.billing.BillingController;
import net.robotmedia.billing.BillingRequest;
import net.robotmedia.billing.helper.AbstractBillingObserver;
import net.robotmedia.billing.model.Transaction;

public class DeathRallyActivity extends Activity {

	// whether billing is supported or not
	private boolean billing_supported = false; 
	// whether the game is online or not
	private boolean is_online = false;
	/**
	 * Set only by the SIMULATE_BACK message; the next onPause then treats the pause as the end of
	 * the game and exits the process.
	 */
	private boolean is_finishing = false;
	
	/**
	 * Store item ids are one of these prefixes followed by a MarketProduct name, and the release
	 * prefix is tried first; for id 19 the request goes out as drrel1_car_wraith.
	 */
	public final String IAP_PRODUCT_PREFIX_PRERELEASE = "drdebug1_";
	public final String IAP_PRODUCT_PREFIX = "drrel1_";
	/**
	 * Set in onCreate to the unpacked data folder with a trailing slash, so a file name can be
	 * appended directly; static, so it stays empty until an activity has been created.
	 */
	public static String dataDir = "";
	/**
	 * Status returned by copyAssets: EXISTS lets onCreate call androidInit at once, while
	 * UNZIPPING leaves that call to the INIT_AFTER_UNZIP message.
	 */
	private final int ASSET_STATUS_EXISTS = 0;
	private final int ASSET_STATUS_FAILED = 1;
	private final int ASSET_STATUS_UNZIPPING = 2;
	/**
	 * Maximum of the unzip progress bar; Decompress adds one for each file entry written, so the
	 * bar is full when the archive holds this many files.
	 */
	private final int ASSET_FILE_COUNT = 447;
	private ProgressDialog progressDialog;
	
	
	/**
	 * Passed to ChartBoost in onStart together with the delegate below.
	 */
	public static final String CHARTBOOST_APP_ID = "YOUR_CHARTBOOST_APP_ID"; 
	public static final String CHARTBOOST_APP_SIGNATURE = "YOUR_CHARTBOOST_APP_SIGNATURE";
	/**
	 * Message type for PURCHASE. This message needs to have the corresponding productId value
	 */
	public static final int PURCHASE = 0;
	/**
	 * The codes below are matched by the handler built in onCreate, one branch each, so their
	 * values must stay distinct from one another.
	 */
	public static final int RESTORE_TRANSACTIONS = 1;
	public static final int OPEN_URL = 2;
	/**
	 * Message type for LOG_EVENT. This message needs to have the eventId value
	 */
	public static final int LOG_EVENT = 3;
	/**
	 * Message type for CHECK_NETWORK_CONNECTION.
	 */
	public static final int CHECK_NETWORK_CONNECTION = 4;

	public static final int DISMISS_DIALOG = 5;
	public static final int SHOW_GAME_OFFERS = 6;
	public static final int INIT_AFTER_UNZIP = 7;
	public static final int SIMULATE_BACK = 8;
	
	/**
	 * Compared against Build.VERSION.SDK_INT in onCreate; the orientation value 6 below matches
	 * the platform's sensor landscape constant, which exists from API level 9, hence the check.
	 */
	public static final int ANDROID_BUILD_GINGERBREAD = 9;
	
	public static final int SCREEN_ORIENTATION_SENSOR_LANDSCAPE = 6;

	/**
	 * Static, so one controller instance is shared; it is created in onCreate, resumed in onResume
	 * and exited in onDestroy.
	 */
	public static Controller mController = null;

	private PowerManager.WakeLock wakeLock;   // to set the screen always on when the game is on 

	/**
	 * Created in androidInit and unregistered in onDestroy or on a SIMULATE_BACK exit; it is still
	 * null while the data are being unzipped.
	 */
	private AbstractBillingObserver mBillingObserver;

	// check hardware for game compatibility
	private static native boolean nativeCheckHardwareForCompatibility();
	// initialize variables and get supported settings
	private static native void nativeInit(int sdk_version, String android_build_device_id, String android_build_device_product, String android_build_manufacturer,
			String android_build_model, String android_build_product, String android_id);
	// inform native render thread whether in game store is enabled or not
	private static native void nativeStoreEnabled(boolean enableStore);

	/**
	 * When an interstitial cannot be loaded, logs it and tells the user with a short toast that
	 * game offers are unavailable.
	 */
	private ChartBoostDelegate chartBoostDelegate = new ChartBoostDelegate() {
		@Override
		public void didFailToLoadInterstitial() {
			Log.i("DeathRallyActivity.ChartBoostDelegate", "INTERSTITIAL REQUEST FAILED");
			Toast.makeText(DeathRallyActivity.this, R.string.game_offers_unavailable, Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * Created only by androidInit, so it is null while the data are unzipping; each lifecycle
	 * method that uses it checks for null first.
	 */
	private DeathRallyGLSurfaceView mGLView;
	public Handler handler;
	/**
	 * Loads both native libraries when the class is initialized, before any native method declared
	 * here can be called.
	 */
	static 
	{
		System.loadLibrary ("fmodexL");
		System.loadLibrary ("DeathRallyHD");
	}

	// look for the product that matches the product id
	// returns null if not found
	private MarketProduct getProduct(int product_id){
		// Linear scan over the 33 products; the first one whose id equals product_id wins, so ids
		// must stay unique.
		for (MarketProduct m : MarketProduct.values()) {
			if(m.getId() == product_id) {
				return m;
			}
		}
		return null;
	}

	// look for the product that matches the product id
	// returns null if not found
	private String getProductNameWithPrefix(int product_id){
		for (MarketProduct m : MarketProduct.values()) {
			if(m.getId() == product_id) {
				// The enum does not override toString, so it gives the constant name; id 5 yields
				// drrel1_part_booster_10.
				return IAP_PRODUCT_PREFIX + m.toString();
			}
		}
		return null;
	}
	
	// look for the product that matches the product id
	// returns null if not found
	private String getOldProductNameWithPrefix(int product_id){
		for (MarketProduct m : MarketProduct.values()) {
			if(m.getId() == product_id) {
				// Same lookup with the prerelease prefix; id 5 yields drdebug1_part_booster_10.
				return IAP_PRODUCT_PREFIX_PRERELEASE + m.toString();
			}
		}
		return null;
	}

	// look for the product whose enum name matches the product name
	// returns null if not found
	private MarketProduct getProductByName(String productName){
		for (MarketProduct m : MarketProduct.values()) {
			// Matches the bare constant name with no prefix, as produced by onPurchaseStateChanged
			// after it strips one; the comparison is case sensitive.
			if(m.toString().equals(productName)) {
				return m;
			}
		}
		return null;
	}

	/**
	 * Warning dialog whose single OK button only closes it; it cannot be cancelled with the back
	 * key.
	 */
	private Dialog createDialog(int titleId, int messageId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder
		.setTitle(titleId)
		.setIcon(android.R.drawable.stat_sys_warning)
		.setMessage(messageId)
		.setCancelable(false)
		.setPositiveButton(android.R.string.ok, null);
		return builder.create();
	}

	/**
	 * Like createDialog, but OK ends the whole process with System.exit, so it is meant for states
	 * in which the game cannot go on.
	 */
	private Dialog createFatalErrorDialog(int titleId, int messageId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		DialogInterface.OnClickListener exitGameClick = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				System.exit(0);
			}
		};

		builder.setTitle(titleId)
		.setIcon(android.R.drawable.stat_notify_error)
		.setMessage(messageId)
		.setCancelable(false)
		.setPositiveButton(android.R.string.ok, exitGameClick);
		return builder.create();
	}

	/**
	 * Called by the framework for showDialog ids; only DIALOG_BILLING_NOT_SUPPORTED_ID builds a
	 * dialog, and any other id gives null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {

		case DIALOG_BILLING_NOT_SUPPORTED_ID:
			dialog = createDialog(R.string.billing_not_supported_title,
					R.string.billing_not_supported_message);
			break;
		default:
			dialog = null;
			break;
		}
		return dialog;
	}

	/**
	 * Forwarded from the billing observer made in androidInit. On support it records the flag and
	 * restores transactions at once; otherwise it shows the not-supported dialog. The flag later
	 * decides what CHECK_NETWORK_CONNECTION reports to native code.
	 */
	public void onBillingChecked (boolean supported)
	{
		if (supported)
		{
			billing_supported = true;
			restoreTransactions ();
		} else 
		{
			showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
			billing_supported = false;  
		}
	}

	private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
	// The last file in the asset package
	public static final String LAST_FILE_IN_THE_ASSET_PACKAGE = "/dr/Risoursa/WeaponStriker.pod";

	/**
	 * Indeterminate loading dialog; it stays up until a DISMISS_DIALOG message reaches the
	 * handler, and it replaces whatever dialog progressDialog held before.
	 */
	private void runDialog(){
		progressDialog = ProgressDialog.show(this, 
				"Please wait...", "Loading Death Rally");
	}

	/**
	 * Starts the analytics session and configures ChartBoost each time the activity becomes
	 * visible; onStop ends the session.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");

		ChartBoost _cb = ChartBoost.getSharedChartBoost(this);
		_cb.setAppId(CHARTBOOST_APP_ID); 
		_cb.setAppSignature(CHARTBOOST_APP_SIGNATURE);
		_cb.setDelegate(chartBoostDelegate);
		_cb.install();
	}

	/**
	 * Ends the analytics session and asks native code to save, so progress is stored whenever the
	 * activity leaves the screen.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
		DeathRallyRenderer.nativeSave();		
	}

	/** Asks the user to start unpacking the game data if it is missing; returns an asset status */
	private int copyAssets() {
		// The last file of the archive serves as the done marker: if it exists, all earlier
		// entries are taken as unpacked.
		File file = new File(getDir("dr_data", MODE_PRIVATE), LAST_FILE_IN_THE_ASSET_PACKAGE);
		if (!file.exists()) {
			AlertDialog ad = new AlertDialog.Builder(this).create();
			ad.setCancelable(false);
			ad.setMessage("The game needs to initialize the game data files. This will take a moment. Press OK to start.");
			ad.setButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Creates the target folder and its parents before anything is written into
					// it.
					File file = new File(getDir("dr_data", MODE_PRIVATE), "/dr/Risoursa/");
					file.mkdirs();
					
					
					// Carries a save file from the app's external files folder into the private
					// data folder before unpacking; a failing copy is ignored and the unzip still
					// starts.
					File old_10_savefile = new File(getExternalFilesDir(null), "/dr/Risoursa/DeathRally.dat");
					if(old_10_savefile.exists()) {
						File newsave = new File(getDir("dr_data", MODE_PRIVATE), "/dr/Risoursa/DeathRally.dat");
						
						try {
							FileInputStream in = new FileInputStream(old_10_savefile);
					        FileOutputStream out = new FileOutputStream(newsave);
					        byte[] buf = new byte[1024];
					        int i = 0;
					        while ((i = in.read(buf)) != -1) {
					            out.write(buf, 0, i);
					        }
					        in.close();
					        out.close();
						} catch (IOException e) {
						}
				        
						if(newsave.exists()) {
							Log.i("savefile", "moved");
						}
					}
					
					// Determinate bar held in progressDialog, so Decompress can advance it and
					// INIT_AFTER_UNZIP or a failed unzip can dismiss it.
					progressDialog = new ProgressDialog(DeathRallyActivity.this);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					progressDialog.setMax(ASSET_FILE_COUNT);
					progressDialog.setCancelable(false);
					progressDialog.setMessage("Initializing game data files, please wait...");
					progressDialog.show();
					Log.i("DeathRallyActivity", "Initializing game data files, please wait...");
					// doInBackground ignores the argument; the work runs off the UI thread so the
					// progress dialog can keep drawing.
					new UnzipOperation().execute("");
				}
			});
			ad.show();
			// onCreate skips androidInit, and INIT_AFTER_UNZIP calls it once the unzip has succeeded.
			return ASSET_STATUS_UNZIPPING;
		}
		return ASSET_STATUS_EXISTS;
	}

	/**
	 * Unpacks a zip archive read from the app assets into a folder, one entry at a time; the
	 * constructor already creates the target folder.
	 */
	public class Decompress {
		private String _zipFile; 
		private String _location; 
		private AssetManager _assetManager; 

		public Decompress(String zipFile, String location, AssetManager assetManager) { 
			_zipFile = zipFile; 
			_location = location; 
			_assetManager = assetManager; 
			_dirChecker(""); 
		} 

		/** Returns false when the unzip failed part way. */
		public boolean unzip() { 
			ZipInputStream zin = null;
			FileOutputStream fout = null;
			try  { 
				// AssetManager.open throws when the asset cannot be opened, which lands in the
				// catch below and returns false.
				zin = new ZipInputStream(_assetManager.open(_zipFile)); 
				ZipEntry ze = null; 
				if (zin != null) {
					byte[] buffer = new byte[2048];
					while ((ze = zin.getNextEntry()) != null) { 
						Log.v("DeathRallyActivity/Decompress", "Unzipping " + ze.getName()); 

						// Directory entries only create folders; file entries are written to
						// location plus the entry name, so their parent folders must come from
						// earlier directory entries or already exist.
						if(ze.isDirectory()) { 
							_dirChecker(ze.getName()); 
						} else { 
							fout = new FileOutputStream(_location + "/" + ze.getName()); 
							BufferedOutputStream dest = new BufferedOutputStream(fout, 2048); 
							int length;
							// Copies the current entry in 2048-byte blocks until the stream
							// reports the end of that entry.
							while ((length=zin.read(buffer,0,2048))>0) { 
								dest.write(buffer, 0, length);
							} 
							dest.flush();
							dest.close();
							
							zin.closeEntry();
							// One step per file entry, with directories not counted; after 100
							// files the bar shows 100 of ASSET_FILE_COUNT.
							progressDialog.incrementProgressBy(1);
						} 
					} 
					zin.close(); 
				} else {
					Log.e("DeathRallyActivity/Decompress", "Unable to open " + _zipFile); 
				}
			} catch(Exception e) { 
				Log.e("DeathRallyActivity/Decompress", "unzip", e); 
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
		 * Builds location plus a slash plus dir; with an empty dir this is the target folder
		 * itself.
		 */
		private void _dirChecker(String dir) { 
			File f = new File(_location + "/" + dir); 
			if(!f.isDirectory()) { 
				f.mkdirs(); 
			} 
		} 
	} 
	/**
	 * Background task that unpacks assets.zip into the private data folder; its String result
	 * serves only as a success flag.
	 */
	public class UnzipOperation extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			AssetManager assetManager = getAssets();
			Decompress d = new Decompress("assets.zip", 
					new File(getDir("dr_data", MODE_PRIVATE), "/dr/Risoursa").toString(),
					assetManager);
			// null tells onPostExecute that the unzip failed
			return d.unzip() ? "unzipped" : null;
		}

		/**
		 * Runs on the UI thread. It goes through the handler, which dismisses the progress dialog
		 * and then calls androidInit. After a failed unzip the game does not start on partial data,
		 * and the next start unzips again: a partly written last file must not mark it as done.
		 */
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result == null) {
				progressDialog.dismiss();
				new File(getDir("dr_data", MODE_PRIVATE), LAST_FILE_IN_THE_ASSET_PACKAGE).delete();
				Toast.makeText(DeathRallyActivity.this, "The game data files could not be initialized. Free some storage space and start the game again.", Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			Message msg = handler.obtainMessage();
			msg.what = INIT_AFTER_UNZIP;
			handler.sendMessage(msg);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

	}

	/**
	 * Store products: the constant name is the store item name after the prefix, and the id is the
	 * number used by native code and the handler. Ids run from 0 to 32 in declaration order; the
	 * flag is true for the first 26 and false for the last 7.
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
		quick_start       (26, false),
		infinite_ammo     (27, false),
		lucky_shots       (28, false),
		shotgun_blues     (29, false),
		insurance         (30, false),
		strikers          (31, false),
		consumix          (32, false);

		public boolean getManaged() {
			return managed;
		}

		private final int  product_id;
		private final boolean  managed;

		MarketProduct( int id, boolean m ) {
			product_id = id;
			managed = m;
		}

		public int getId() {
			return product_id;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Built before copyAssets and androidInit, because the unzip task and the GL view both
		// post to it; each message runs on the UI thread and takes the branch that matches its
		// what code.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if(msg.what == PURCHASE){
					// msg.arg1 carries the MarketProduct id; an id outside 0 to 32 gives null, and
					// then no request is sent.
					String product_id = getProductNameWithPrefix(msg.arg1);
					Log.i( "handleMessage", "making purchase request: product id:" + product_id );
					if (product_id != null) {
						Log.i( "handleMessage", "product id:" + product_id );
						try {
							BillingController.requestPurchase( DeathRallyActivity.this, product_id, true );
						} catch( Exception e ) {
							Log.e("IAP","requestPurchase failed");
						}
					} else {
						Log.i( "handleMessage", "Error: Product id not found! Trying with old prefix.");
						String product_id1 = getOldProductNameWithPrefix(msg.arg1);
						Log.i("handleMessage", "making older purchase request: product id:" + product_id1);
						if(product_id1 != null) {
							Log.i( "handleMessage", "product id:" + product_id1 );
							try {
								BillingController.requestPurchase( DeathRallyActivity.this, product_id1, true );
							} catch( Exception e ) {
								Log.e("IAP","requestPurchase failed");
							}
						} else {
							Log.i( "handleMessage", "Error: Product id not found!");
						}
					}
				} else if(msg.what == RESTORE_TRANSACTIONS){
					restoreTransactions();	
				} else if(msg.what == OPEN_URL){
					// msg.obj must hold a URL String; it is opened with whatever app handles
					// ACTION_VIEW.
					Uri uri = Uri.parse((String) msg.obj);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				} else if(msg.what == LOG_EVENT){
					String logText = (String) msg.obj;
					FlurryAgent.logEvent(logText);
				} else if(msg.what == CHECK_NETWORK_CONNECTION){
					// When offline, native code is told nothing; when online it learns whether
					// billing was found to be supported.
					is_online = isOnline();
					if( is_online ) {     // only report the store state when network is up
						if (billing_supported) {
							nativeStoreEnabled(true);
						} else {
							nativeStoreEnabled(false);
						}
					}
				} else if(msg.what == DISMISS_DIALOG){
					// Dismisses whichever dialog progressDialog holds at that moment, normally the
					// loading dialog from runDialog.
					progressDialog.dismiss();
				} else if(msg.what == SHOW_GAME_OFFERS){
					Log.i("DeathRallyActivity", "show game offers");
					ChartBoost _cb = ChartBoost.getSharedChartBoost(DeathRallyActivity.this);
					_cb.showInterstitial();
				} else if(msg.what == INIT_AFTER_UNZIP){
					Log.i("DeathRallyActivity", "init after unzip");
					// Order matters: the unzip dialog is dismissed before androidInit calls
					// runDialog, which overwrites progressDialog with the loading dialog.
					progressDialog.dismiss();
					androidInit();
				} else if(msg.what == SIMULATE_BACK) {
					// The flag makes the following onPause unregister billing, shut native code
					// down and exit the process.
					is_finishing = true;
					finish();
				}
				super.handleMessage(msg);
			}
		};

		// The same folder the unzip writes to, so code that reads dataDir finds the unpacked
		// files.
		File file = new File(getDir("dr_data", MODE_PRIVATE), "/dr/Risoursa/");
		dataDir = file.toString() + "/";
		Log.i("DeathRallyActivity", "datadir: " + dataDir);
		if (Build.VERSION.SDK_INT >= ANDROID_BUILD_GINGERBREAD) {
			setRequestedOrientation(SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
		// Held while the window has focus: acquired on resume or focus gain and released on pause
		// or focus loss.
		wakeLock = ((PowerManager) getSystemService (POWER_SERVICE)).newWakeLock (PowerManager.FULL_WAKE_LOCK, "DoNotDimScreen");
		// If the data are missing, androidInit waits for the unzip; the controller below is set up
		// in either case.
		int asset_status = copyAssets();
		if(asset_status == ASSET_STATUS_EXISTS){
			androidInit();
		}
		mController = Controller.getInstance(this);
		mController.init();
	}

	/**
	 * Runs once the data exist, in this order: music volume stream, billing observer and support
	 * check, loading dialog, hardware check, native init, then the GL view as content. A failed
	 * hardware check does not stop init; it shows the exit dialog and passes the flag on to the
	 * view.
	 */
	public void androidInit() {
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// billing observer that forwards the callbacks to this activity
		mBillingObserver = new AbstractBillingObserver(this) {
			@Override
			public void onBillingChecked(boolean supported) {
				DeathRallyActivity.this.onBillingChecked(supported);
			}
			@Override
			public void onPurchaseStateChanged(String itemId, Transaction.PurchaseState state) {
				DeathRallyActivity.this.onPurchaseStateChanged(itemId, state);
			}
			@Override
			public void onRequestPurchaseResponse(String developerPayload, BillingRequest.ResponseCode response) {
				DeathRallyActivity.this.onRequestPurchaseResponse(developerPayload, response);
			}
			@Override 
			public void onTransactionsRestoreFailed() {
				super.onTransactionsRestoreFailed();
				Toast.makeText(DeathRallyActivity.this, R.string.failed_to_restore_transactions, Toast.LENGTH_SHORT).show();
			}
		};
		BillingController.registerObserver(mBillingObserver);  

		// The answer arrives later through the observer's onBillingChecked.
		BillingController.checkBillingSupported(this);   

		runDialog();  

		boolean fatalErrorDoNotLaunch = false;
		if (!nativeCheckHardwareForCompatibility()) {
			Log.i("DeathRallyActivity", "Error: Hardware compatibility check failed.");
			fatalErrorDoNotLaunch = true;
			createFatalErrorDialog(R.string.hardware_not_supported_title, R.string.hardware_not_supported_message).show();
		}
		// Native code receives the SDK level and build strings; the last argument is the fixed
		// text android_id.
		nativeInit (Build.VERSION.SDK_INT, Build.VERSION.CODENAME, Build.DEVICE, Build.MANUFACTURER, Build.MODEL, Build.PRODUCT, "android_id");

		// The view gets the handler, so it can post the message codes, and the flag telling it
		// whether the hardware check failed.
		mGLView = new DeathRallyGLSurfaceView (this, handler, fatalErrorDoNotLaunch);
		setContentView(mGLView);    
	}

	/**
	 * Focus loss saves native state, pauses game, sound and view, and releases the wake lock;
	 * focus gain resumes the view first and then unpauses game and sound.
	 */
	@Override
	public void onWindowFocusChanged( boolean hasFocus ) 
	{
		Log.i("DeathRallyActivity", "onWindowFocusChanged(" + hasFocus + ")");
		if (!hasFocus) { //game lost window focus either because user pressed home button or the lock screen or because a modal dialog was shown
			DeathRallyRenderer.nativeSave();
			if (mGLView != null) {
				mGLView.pause(true);
				mGLView.pauseSound(true);
				mGLView.onPause();
			}
			if (wakeLock!=null) wakeLock.release();
		} else {
			if (mGLView != null) {
				mGLView.onResume();
				mGLView.pause(false);
				mGLView.pauseSound(false);
			}
			if (wakeLock!=null) wakeLock.acquire();
		}
	}

	/**
	 * Saves and pauses as a focus loss does; when SIMULATE_BACK has set is_finishing, it also
	 * tears down billing and native code and ends the process, so onDestroy is not reached in that
	 * case.
	 */
	@Override
	protected void onPause() 
	{   
		Log.i("DeathRallyActivity", "onPause()");
		super.onPause();
		DeathRallyRenderer.nativeSave();
		if (mGLView != null) {
			mGLView.pauseSound( true );
			mGLView.pause( true );
			mGLView.onPause();
		}
		if (wakeLock!=null) wakeLock.release();

		if(is_finishing) { 
			BillingController.unregisterObserver(mBillingObserver);
			DeathRallyRenderer.nativeDone();
			System.exit(0);
		}


	}

	/**
	 * Resumes the controller and the view but leaves sound paused; in this class sound is unpaused
	 * only by a focus gain.
	 */
	@Override
	protected void onResume()
	{  
		Log.i("DeathRallyActivity", "onResume()");
		super.onResume (); 
		if (mController != null) {
			mController.onResume();
		}
		if (mGLView != null) {
			mGLView.onResume();
			mGLView.pause( false );
		}
		if (wakeLock!=null) wakeLock.acquire();

		ChartBoost.getSharedChartBoost(this); 
	}

	/**
	 * Shuts native code down and releases billing and the controller before the framework destroys
	 * the activity.
	 */
	@Override
	protected void onDestroy()
	{ 
		Log.i("DeathRallyActivity", "onDestroy()");
		DeathRallyRenderer.nativeDone();
		BillingController.unregisterObserver(mBillingObserver);
		if (mController != null) {
			mController.exit();
		}
		super.onDestroy ();              
	}

	/**
	 * Empty, so the back key does nothing by itself; leaving the game goes through SIMULATE_BACK
	 * instead.
	 */
	@Override
	public void onBackPressed() {
	}
	
	/**
	 * This method and the similar ones below do not act directly: each posts one message code,
	 * with arg1 or obj as its payload, to DeathRallyRenderer.myHandler, and the activity's handler
	 * has a matching branch for each code.
	 */
	private void simulateBack() {
		Message msg = DeathRallyRenderer.myHandler.obtainMessage();
		msg.what = SIMULATE_BACK;
		DeathRallyRenderer.myHandler.sendMessage(msg);
	}

	private void openExternalLink(String url){
		Message msg = DeathRallyRenderer.myHandler.obtainMessage();
		msg.what = OPEN_URL;
		msg.obj = url;
		DeathRallyRenderer.myHandler.sendMessage(msg);
	}

	private void logEvent(String logtext){
		Message msg = DeathRallyRenderer.myHandler.obtainMessage();
		msg.what = LOG_EVENT;
		msg.obj = logtext;
		DeathRallyRenderer.myHandler.sendMessage(msg);
	}
	
	private void showGameOffers(){
		Message msg = DeathRallyRenderer.myHandler.obtainMessage();
		msg.what = SHOW_GAME_OFFERS;
		DeathRallyRenderer.myHandler.sendMessage(msg);
	}
	
	// check network connectivity
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		return networkInfo == null ? false : networkInfo.isConnected();
	}

	/**
	 * Requests a network check by message; its result decides whether native code is told that the
	 * store is enabled.
	 */
	private void purchaseEnabled() {
		Message msg = DeathRallyRenderer.myHandler.obtainMessage();
		msg.what = CHECK_NETWORK_CONNECTION;
		DeathRallyRenderer.myHandler.sendMessage(msg);
	}

	/**
	 * arg1 is the MarketProduct id, for example 7 for weapon_gatling.
	 */
	private void purchase (int product_id) {
		Message msg = DeathRallyRenderer.myHandler.obtainMessage();
		msg.what = PURCHASE;
		msg.arg1 = product_id;
		DeathRallyRenderer.myHandler.sendMessage(msg);  	    
	}

	/**
	 * Strips the release prefix first: drrel1_car_wraith becomes car_wraith, id 19. If that name
	 * is unknown, it strips the longer prerelease prefix instead, so drdebug1_car_wraith is first
	 * cut to 1_car_wraith, which is not found, and then becomes car_wraith. State ordinals 0, 1
	 * and 2 are logged as bought, canceled and refunded, and every ordinal goes to native code
	 * together with the id.
	 */
	public void onPurchaseStateChanged(String itemId, Transaction.PurchaseState state) {
		
		String itemId_without_prefix = itemId.substring(IAP_PRODUCT_PREFIX.length());
		MarketProduct m = getProductByName(itemId_without_prefix);
		if (m != null) {
			if (state.ordinal() == 0) {
				FlurryAgent.logEvent("bought " + itemId_without_prefix);
			} else if (state.ordinal() == 1) {
				FlurryAgent.logEvent("canceled " + itemId_without_prefix);
			} else if (state.ordinal() == 2) {
				FlurryAgent.logEvent("refunded " + itemId_without_prefix);
			}
			nativePurchaseDone(m.getId(), state.ordinal());
		} else {
			Log.i("IAP", "Error, could not find product by name, trying with old prefix");
			
			itemId_without_prefix = itemId.substring(IAP_PRODUCT_PREFIX_PRERELEASE.length());
			m = getProductByName(itemId_without_prefix);
			if(m != null) {
				if (state.ordinal() == 0) {
					FlurryAgent.logEvent("bought " + itemId_without_prefix);
				} else if (state.ordinal() == 1) {
					FlurryAgent.logEvent("canceled " + itemId_without_prefix);
				} else if (state.ordinal() == 2) {
					FlurryAgent.logEvent("refunded " + itemId_without_prefix);
				}
				nativePurchaseDone(m.getId(), state.ordinal());
			}
		}
		
	}

	/**
	 * Empty, so responses to purchase requests change nothing here; the game reacts only in
	 * onPurchaseStateChanged.
	 */
	public void onRequestPurchaseResponse(String developerPayload, BillingRequest.ResponseCode response) {
	}

	/**
	 * Load the bought items from the Market.
	 */
	private void restore_bought_items() {
		// Posts RESTORE_TRANSACTIONS; arg1 is set to 0, but the handler branch does not read it.
		Message msg = DeathRallyRenderer.myHandler.obtainMessage();
		msg.what = RESTORE_TRANSACTIONS;
		msg.arg1 = 0;
		DeathRallyRenderer.myHandler.sendMessage(msg);  	  
	}

	/**
	 * Exceptions from the billing library are logged and swallowed, and the toast is shown whether
	 * or not the request went out.
	 */
	private void restoreTransactions(){
		try {
			BillingController.restoreTransactions( this );
		} catch( Exception e ) {
			Log.e("restoreTransactions","restoreTransactions failed");
		}
		Toast.makeText(this, R.string.restoring_transactions, Toast.LENGTH_SHORT).show();
	}  

	// which product was purchased and how it went
	// nativePurchaseDone(productId, purchaseState)
	private static native void nativePurchaseDone (int model_id, int success);
}
