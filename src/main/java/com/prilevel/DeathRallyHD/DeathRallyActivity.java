/*
 * Hosts the game. At start it checks whether the game data has already been extracted from the
 * bundled archive to external storage. If not, it extracts it on a background task after the user
 * presses OK, and only then calls androidInit. androidInit builds a main-thread Handler, registers
 * a billing observer, starts the native side and installs the GL view. The private request methods
 * post Messages with PURCHASE, RESTORE_TRANSACTIONS, OPEN_URL or LOG_EVENT codes to
 * DeathRallyRenderer.myHandler. Purchase results come back through onPurchaseStateChanged, which
 * maps store item names to MarketProduct ids for native code. Lifecycle callbacks pause and resume
 * the view's audio and graphics and hold a screen wake lock while resumed.
 */
package com.prilevel.DeathRallyHD;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.tapjoy.TapjoyConnect;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.robotmedia.billing.BillingController;
import net.robotmedia.billing.BillingRequest;
import net.robotmedia.billing.helper.AbstractBillingObserver;
import net.robotmedia.billing.model.Transaction;

public class DeathRallyActivity extends Activity {
    /**
     * API level compared with Build.VERSION.SDK_INT in onCreate.
     */
    public static final int ANDROID_BUILD_GINGERBREAD = 9;
    /**
     * Passed to setRequestedOrientation; the same value as
     * ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE.
     */
    public static final int SCREEN_ORIENTATION_SENSOR_LANDSCAPE = 6;
    
    private DeathRallyGLSurfaceView mGLView;
    /**
     * Created in androidInit and handed to the GL view; null until the game data is in place.
     */
    public Handler handler;
    /**
     * Store item names are one of these prefixes plus a MarketProduct constant name. Purchases are
     * requested under both, and onPurchaseStateChanged accepts either, so "drrel1_weapon_gatling"
     * and "drdebug1_weapon_gatling" both map to weapon_gatling.
     */
    public final String IAP_PRODUCT_PREFIX_PRERELEASE = "drdebug1_";
    public final String IAP_PRODUCT_PREFIX = "drrel1_";
	
    /**
     * Acquired in onResume and released in onPause, so the screen is kept on only while the
     * activity is in the foreground.
     */
    private PowerManager.WakeLock wakeLock;

	/**
	 * Message.what codes that the Handler built in androidInit dispatches.
	 */
	private static final int PURCHASE = 0;
    private static final int RESTORE_TRANSACTIONS = 1;
    private static final int OPEN_URL = 2;
    private static final int LOG_EVENT = 3;
    /**
     * A showDialog id, not a Message code; sharing the value 2 with OPEN_URL is harmless because
     * the two are never compared.
     */
    private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;

    /**
     * Results of copyAssets; onCreate calls androidInit at once only for ASSET_STATUS_EXISTS.
     */
    private final int ASSET_STATUS_EXISTS = 0;
    private final int ASSET_STATUS_FAILED = 1;
    private final int ASSET_STATUS_UNZIPPING = 2;

    /**
     * Set by onBillingChecked and reported by purchaseEnabled, so it reads false until the billing
     * check has answered.
     */
    private boolean billing_supported = false;
    private AbstractBillingObserver mBillingObserver;
    
    /**
     * Store products, each with the numeric id that native code uses and whether it is managed
     * (true for the one-time items, false for consumables). The store item name is built from the
     * constant's name, so renaming a constant changes which store item it refers to.
     */
    public enum MarketProduct {
    	income_booster_1_5 			(0, true),	// non-consumable
    	income_booster_3 			(1, true),	// non-consumable
    	income_booster_10 			(2, true),	// non-consumable
    	part_booster_1_5 			(3, true),	// non-consumable
    	part_booster_3 				(4, true),	// non-consumable
    	part_booster_10 			(5, true),	// non-consumable
    	weapon_shotgun 				(6, true),	// non-consumable
    	weapon_gatling 				(7, true),	// non-consumable
    	weapon_bumpers 				(8, true),	// non-consumable
    	weapon_sniper 				(9, true),	// non-consumable
    	weapon_mines 				(10, true),	// non-consumable
    	weapon_sight 				(11, true),	// non-consumable
    	weapon_missile 				(12, true),	// non-consumable
    	weapon_striker 				(13, true),	// non-consumable
    	weapon_flamer 				(14, true),	// non-consumable
    	car_vagabond	 			(15, true),	// non-consumable
    	car_sentinel	 			(16, true),	// non-consumable
    	car_dervish	 				(17, true),	// non-consumable
    	car_shrieker 				(18, true),	// non-consumable
    	car_wraith	 				(19, true),	// non-consumable
    	car_deliverator 			(20, true),	// non-consumable
    	car_interceptor 			(21, true),	// non-consumable
    	car_mightyfoot 				(22, true),	// non-consumable
    	track_rift	 				(23, true),	// non-consumable
    	track_refinery 				(24, true),	// non-consumable
    	track_eureka 				(25, true),	// non-consumable
    	quick_start 				(26, false),	// consumable
    	infinite_ammo 				(27, false),	// consumable
    	lucky_shots 				(28, false),	// consumable
    	shotgun_blues 				(29, false),	// consumable
    	insurance 					(30, false),	// consumable
    	strikers 					(31, false),	// consumable
    	consumix 					(32, false);	// consumable

		private final int product_id;
		private final boolean managed;

		MarketProduct(int id, boolean m) {
			product_id = id;
			managed = m;
		}

		public int getId() {
			return product_id;
		}

		public boolean getManaged() {
			return managed;
		}
    }
    
    /**
     * Linear search by numeric id; null when no constant has that id.
     */
    private MarketProduct getProduct(int product_id) {
        for (MarketProduct m : MarketProduct.values()) {
        	if (m.getId() == product_id) return m;
        }
        return null;
    }
    
    /**
     * Builds the release store name for a numeric id, e.g. 7 gives "drrel1_weapon_gatling"; null
     * for an unknown id.
     */
    private String getProductNameWithPrefix(int product_id) {
        for (MarketProduct m : MarketProduct.values()) {
        	if (m.getId() == product_id)
        		return IAP_PRODUCT_PREFIX + m.toString();
        }
        return null;
    }
    
    /**
     * Same search with the prerelease prefix, e.g. 7 gives "drdebug1_weapon_gatling".
     */
    private String getOldProductNameWithPrefix(int product_id) {
        for (MarketProduct m : MarketProduct.values()) {
        	if (m.getId() == product_id)
        		return IAP_PRODUCT_PREFIX_PRERELEASE + m.toString();
        }
        return null;
    }
    
    /**
     * Compares against the bare constant name, so the caller must strip any prefix first; null
     * when nothing matches.
     */
    private MarketProduct getProductByName(String productName) {
        for (MarketProduct m : MarketProduct.values()) {
			if (m.toString().equals(productName))
            	return m;
        }
        return null;
    }

    /**
     * Builds a warning dialog that back or outside taps cannot dismiss; its OK button only closes
     * it.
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
     * Called by showDialog. Only the billing-not-supported id has a dialog; any other id gives
     * null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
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
     * Reached through the billing observer after checkBillingSupported in androidInit. When
     * billing is supported, earlier transactions are restored at once. Otherwise the user sees the
     * billing dialog, and purchaseEnabled keeps reporting false.
     */
    public void onBillingChecked(boolean supported) {
        if (supported) {
        	billing_supported = true;	// billing API supported and verified
            restoreTransactions();	// restore any transactions
        } else {
            showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
            billing_supported = false;
        }
    }

    /**
     * The analytics session spans onStart to onStop, so events logged in between belong to it.
     */
    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }    
    
    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    /**
     * Returns ASSET_STATUS_EXISTS when the archive's last file is already present. Otherwise it
     * shows a dialog and returns ASSET_STATUS_UNZIPPING, and androidInit runs later, once the copy
     * that the OK button starts has ended, instead of from onCreate.
     */
    private int copyAssets() {
    	int asset_status = ASSET_STATUS_EXISTS;
		
    	// using externally writable storage
        File dir = new File(Environment.getExternalStorageDirectory()+"/dr/Risoursa");
        // This one file is the only completeness test. onPostExecute deletes it after a failed
        // copy, so the next start asks to copy again.
        if (!new File(dir, "WeaponStriker.pod").exists()) {
        	// ask user if he can wait for a minute
        	AlertDialog.Builder adb = new AlertDialog.Builder(this);
        	AlertDialog ad = adb.create();
        	// With cancel disabled, OK is the only way forward, and the game stays uninitialised
        	// until the copy ends.
        	ad.setCancelable(false);
        	ad.setMessage("The game needs to copy the game data files to the external storage. This will take a minute. Press OK to start copying.");
        	ad.setButton("OK", new DialogInterface.OnClickListener() {
   		     @Override
   		     public void onClick(DialogInterface dialog, int which) {
   		            dialog.dismiss();
   		            // The copy goes to the same place that copyAssets checks, off the UI thread;
   		            // androidInit runs once it has ended. A folder left by a failed copy is reused.
		            boolean success = dir.mkdirs() || dir.isDirectory();
		            if (success) { 
		    			new UnzipOperation().execute("");
		            } else {
		            	copyFailed();
		            }
   		     } });
        	ad.show();
        	asset_status = ASSET_STATUS_UNZIPPING;
        }
        
        return asset_status;
    }
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Applied only from API level 9 up.
        if (Build.VERSION.SDK_INT >= ANDROID_BUILD_GINGERBREAD) {
        	// force the orientation to sensor-based-landscape instead of "nosensor" (autorotate)
            setRequestedOrientation(SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }	
        
        //get keep-the-screen-on wakelock
    	PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE); 
        // Created here but acquired only in onResume, so it is held even while the data copy is
        // still running.
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "DoNotDimScreen"); 

        // When the data is missing, UnzipOperation calls androidInit later; until then mGLView is
        // null, which onPause and onResume check for.
        int asset_status = copyAssets();
        if (asset_status == ASSET_STATUS_EXISTS) androidInit();
    }
    
    /**
     * Extracts the archive off the UI thread, then runs androidInit, or ends the activity when the
     * copy failed.
     */
    public class UnzipOperation extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			// gets called on background thread
			AssetManager assetManager = getAssets();
			// Extracts every entry of assets.zip from the app's assets into the folder that
			// copyAssets checks. The trailing slash matters because Decompress appends entry names
			// directly to this path.
			Decompress d = new Decompress("assets.zip", Environment.getExternalStorageDirectory()+"/dr/Risoursa/", assetManager);
			// null tells onPostExecute that the copy failed
			return d.unzip() ? "copied" : null;
		}
		
	    @Override
		protected void onPostExecute(String result)
	    {
	        // gets called on UI thread when doInBackground has finished
	        super.onPostExecute(result);
	        
	    	if (result == null) {
	    		// a partly written last file must not mark the copy as done
	    		new File(Environment.getExternalStorageDirectory()+"/dr/Risoursa/WeaponStriker.pod").delete();
	    		copyFailed();
	    	} else {
	    		androidInit();
	    	}
	    }
	    
	    @Override
	    protected void onPreExecute()
	    {
	        // gets called on UI thread before doInBackground gets called
	        super.onPreExecute();
	    }

	    @Override
	    protected void onProgressUpdate(Void... values)
	    {
	        // gets called on UI thread
	        super.onProgressUpdate(values);
	    }  
    }	
    
    /**
     * Streams a zip archive from the app's assets into a folder, forming each output path as
     * location plus entry name.
     */
    public class Decompress {
    	   private String _zipFile; 
    	   private String _location; 
    	   private AssetManager _assetManager;
    	   
    	   public Decompress(String zipFile, String location, AssetManager assetManager) { 
    		   _zipFile = zipFile; 
    		   _location = location;
    		   _assetManager = assetManager;
    		   // Creates the target folder up front, so files at the archive's top level have
    		   // somewhere to go.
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
    				   // Copies in 1 KB chunks; a read of 0 or -1 ends the current entry.
    				   byte[] buffer = new byte[1024]; 
    				   ZipEntry ze = null; 
    				   while ((ze = zin.getNextEntry()) != null) { 
    					   Log.v("Decompress", "Unzipping " + ze.getName()); 
                       
    					   // File entries need their parent folder to exist already, which holds
    					   // when the archive lists each directory entry before the files inside
    					   // it.
    					   if(ze.isDirectory()) { 
    						   _dirChecker(ze.getName()); 
    					   } else { 
    						   // An existing file with the same name is truncated and rewritten.
    						   fout = new FileOutputStream(_location + ze.getName()); 
    						   int length;
    						   while ((length = zin.read(buffer)) > 0) { 
    							   fout.write(buffer, 0, length); 
    						   }
    						   zin.closeEntry(); 
    						   fout.close(); 
    					   } 
                   
    				   } 
    				   zin.close(); 
    			   }
    		   } catch(Exception e) { 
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
    	    * Creates location plus dir, with parents, when it is not already a folder. A failed
    	    * mkdirs is not reported here; it shows up as an exception when a file is opened inside
    	    * that folder.
    	    */
    	   private void _dirChecker(String dir){ 
    		   File f = new File(_location + dir); 
                
    		   if(!f.isDirectory()) { 
    			   f.mkdirs(); 
    		   } 
    	   } 
    	}  

    /**
     * Runs once the game data is in place, either from onCreate or from UnzipOperation on the UI
     * thread. The handler must exist before the GL view is built with it, and nativeInit runs
     * before the view is created, so before any rendering starts.
     */
    public void androidInit() {
        setVolumeControlStream(AudioManager.STREAM_MUSIC);    
        
        // Created on the UI thread, so every branch below runs on the main thread, whichever
        // thread posted the message.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
            	if (msg.what == PURCHASE) {
    		    	int product_id = msg.arg1;
    		        // Each PURCHASE message starts two store requests, first under the release
    		        // name and then under the prerelease name. A failure to start either is only
    		        // logged.
    		        String productName = getProductNameWithPrefix(product_id);
            		Log.i("handleMessage", "making purchase request: product id:" + productName);
		            if (productName != null) {
		            	Log.i("handleMessage", "product id:" + productName);
		            	try {
		            		BillingController.requestPurchase(DeathRallyActivity.this, productName, true);
		            	} catch (Exception e) {
		            		Log.e("IAP", "requestPurchase failed");
		            	}
		            } else {
	            		Log.i("handleMessage", "Error: Product id not found!");
		            }

		            // make also a purchase request with the older product name prefix
		            productName = getOldProductNameWithPrefix(product_id);
            		Log.i("handleMessage", "making older purchase request: product id:" + productName);
		            if (productName != null) {
		            	Log.i("handleMessage", "product id:" + productName);
		            	try {
		            		BillingController.requestPurchase(DeathRallyActivity.this, productName, true);
		            	} catch (Exception e) {
		            		Log.e("IAP", "requestPurchase failed");
		            	}
		            } else {
	            		Log.i("handleMessage", "Error: Product id not found!");
		            }
		        }
		        else if (msg.what == RESTORE_TRANSACTIONS) {
		        	restoreTransactions();
		        } else if (msg.what == OPEN_URL) {
		        	// msg.obj must be a String holding the link; an ACTION_VIEW intent hands it to
		        	// whichever app handles it.
		        	Uri uri = Uri.parse((String)msg.obj);
		        	Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		        	startActivity(intent);
		        } else if (msg.what == LOG_EVENT) {
		        	String logtext = (String)msg.obj;
		        	FlurryAgent.logEvent(logtext);
		        }
                super.handleMessage(msg);
            }
        };

        // Forwards the billing callbacks to this activity's methods. It is registered before
        // checkBillingSupported, so the answer reaches onBillingChecked.
        mBillingObserver = new AbstractBillingObserver(this) {
            @Override
            public void onBillingChecked(boolean supported) {
                DeathRallyActivity.this.onBillingChecked(supported);
            }
            @Override
            public void onPurchaseStateChanged(String itemId,
                    Transaction.PurchaseState state) {
                DeathRallyActivity.this.onPurchaseStateChanged(itemId, state);
            }
            @Override
            public void onRequestPurchaseResponse(String itemId,
                    BillingRequest.ResponseCode response) {
                DeathRallyActivity.this.onRequestPurchaseResponse(itemId, response);
            }
            @Override
            public void onTransactionsRestoreFailed() {
                super.onTransactionsRestoreFailed();
                Toast.makeText(DeathRallyActivity.this, R.string.failed_to_restore_transactions, Toast.LENGTH_SHORT).show();
            }
        };
        
        BillingController.registerObserver(mBillingObserver);
        BillingController.checkBillingSupported(this);

    	TapjoyConnect.requestTapjoyConnect(this, "YOUR_TAPJOY_APP_ID", "YOUR_TAPJOY_SECRET_KEY"); 

        // Passes device details to native code; the last argument is the fixed text "android_id".
        nativeInit(Build.VERSION.SDK_INT, Build.VERSION.CODENAME, Build.DEVICE, Build.MANUFACTURER, Build.MODEL, Build.PRODUCT, "android_id");

        // The view passes the handler on to its renderer.
        mGLView = new DeathRallyGLSurfaceView(this, handler);
        setContentView(mGLView);
    }

    /**
     * mGLView is null while the game data is still being copied. Audio is paused before the GL
     * thread.
     */
    @Override
    protected void onPause() {
    	Log.i("DeathRallyActivity", "onPause()");
        super.onPause();
        if(mGLView != null) {
        	mGLView.pause(true); // pause audio
        	mGLView.onPause();   // pause graphics
        }
        // Balances the acquire in onResume.
        if (wakeLock != null) wakeLock.release();
    }

    @Override
    protected void onResume() {
    	Log.i("DeathRallyActivity", "onResume()");
        super.onResume();
        if (mGLView != null) {
        	mGLView.onResume();  // resume paused graphics
        	mGLView.pause(false);// resume paused audio
        }
        if (wakeLock != null) wakeLock.acquire();
    }

    /**
     * The observer is unregistered first, and the native side is shut down last, after
     * super.onDestroy.
     */
    @Override
    protected void onDestroy() {
    	Log.i("DeathRallyActivity", "onDestroy()");
        BillingController.unregisterObserver(mBillingObserver);
        super.onDestroy();
        DeathRallyRenderer.nativeDone();
    }
    
    /** Tells the user that the game data could not be copied, and ends the activity. */
    private void copyFailed() {
    	Toast.makeText(this, "The game data files could not be copied to the external storage. Check the storage and start the game again.", Toast.LENGTH_LONG).show();
    	finish();
    }

    /**
     * The empty body keeps the default behaviour, which would finish the activity, from running.
     */
    @Override
    public void onBackPressed() {
    	// the back key is passed to the game by the GL view
    }
    
    /**
     * Posts the link instead of opening it here, so the caller's thread does not matter; a handler
     * with an OPEN_URL branch, like the one in androidInit, opens it.
     */
    private void openExternalLink(String url) {
    	Message msg = DeathRallyRenderer.myHandler.obtainMessage();
    	msg.what = OPEN_URL;
    	msg.obj = url;
    	DeathRallyRenderer.myHandler.sendMessage(msg);
    }   
    
    /**
     * Posts the event text under LOG_EVENT, for the same thread hand-off as openExternalLink.
     */
    private void logEvent(String logtext) {
    	Message msg = DeathRallyRenderer.myHandler.obtainMessage();
    	msg.what = LOG_EVENT;
    	msg.obj = logtext;
    	DeathRallyRenderer.myHandler.sendMessage(msg);
    }   
    
    // Call for checking if purchase is enabled
    private boolean purchaseEnabled() {
    	return billing_supported;
    }

    /**
     * Only the numeric product id travels, in arg1; the handler turns it into both store names.
     */
    private void purchase(int product_id) {
    	// make a trip to android main thread
    	Message msg = DeathRallyRenderer.myHandler.obtainMessage(); 
    	msg.what = PURCHASE;
    	msg.arg1 = product_id;
    	DeathRallyRenderer.myHandler.sendMessage(msg);
    }

    /**
     * Strips the release prefix by length and looks up the rest; if that fails, it strips the
     * prerelease prefix instead. "drrel1_insurance" minus 7 characters gives "insurance", id 30.
     * "drdebug1_insurance" minus 7 gives "1_insurance", which has no match, and minus 9 gives
     * "insurance". Names matching neither prefix are dropped without a log event or native call.
     */
    public void onPurchaseStateChanged(String itemId, Transaction.PurchaseState state) {
        String itemId_without_prefix = itemId.substring(IAP_PRODUCT_PREFIX.length());
        MarketProduct m = getProductByName(itemId_without_prefix);
        if (m != null) {
        	// write notice about state change with flurry
        	if (state.ordinal() == 0)
        		FlurryAgent.logEvent("bought " + itemId_without_prefix);
        	else if (state.ordinal() == 1)
        		FlurryAgent.logEvent("canceled " + itemId_without_prefix);
        	else if (state.ordinal() == 2)
        		FlurryAgent.logEvent("refunded " + itemId_without_prefix);
        	
        	// Native code receives the enum's position, so the ordinals 0, 1 and 2 logged above as
        	// bought, canceled and refunded must match what native code expects.
        	nativePurchaseDone(m.getId(), state.ordinal());
        } else {
        	Log.i("IAP", "Error, could not find product by name, trying with old prefix");
        	itemId_without_prefix = itemId.substring(IAP_PRODUCT_PREFIX_PRERELEASE.length());
            m = getProductByName(itemId_without_prefix);
            if (m != null) {
            	// write notice about state change with flurry
            	if (state.ordinal() == 0)
            		FlurryAgent.logEvent("bought " + itemId_without_prefix);
            	else if (state.ordinal() == 1)
            		FlurryAgent.logEvent("canceled " + itemId_without_prefix);
            	else if (state.ordinal() == 2)
            		FlurryAgent.logEvent("refunded " + itemId_without_prefix);
            	
            	nativePurchaseDone(m.getId(), state.ordinal());
            }
        }
    }

    /**
     * Responses to purchase requests are ignored here; the game learns results only from
     * onPurchaseStateChanged.
     */
    public void onRequestPurchaseResponse(String itemId, BillingRequest.ResponseCode response) {
    }
    
    /**
     * Posts RESTORE_TRANSACTIONS so that the restore runs on the main thread.
     */
    private void restore_bought_items() {
    	// make a trip to android main thread
    	Message msg = DeathRallyRenderer.myHandler.obtainMessage(); 
    	msg.what = RESTORE_TRANSACTIONS;
    	msg.arg1 = 0;
    	DeathRallyRenderer.myHandler.sendMessage(msg);
    }

    /**
     * A failure to start the restore is only logged, and the toast is shown either way.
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
     * Implemented in the DeathRallyHD library loaded below. nativePurchaseDone takes a
     * MarketProduct id and a purchase-state ordinal.
     */
    private static native void nativeInit(int sdk_int, String codename, String device, String manufacturer, String model, String product, String installationId);
    private static native void nativePurchaseDone(int product_id, int state);

    static {
        // Runs when the class is first loaded, before onCreate, so the native methods are bound
        // before use; fmodexL is loaded ahead of DeathRallyHD.
        System.loadLibrary("fmodexL");
        System.loadLibrary("DeathRallyHD");
    }
}
