/*
 * On every broadcast it receives, deletes one named file under the private "dr_data" directory if
 * it exists; the log message says this forces the updated package to uncompress.
 */
package com.prilevel.DeathRallyFREE;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.File;

public class PackageUpdatedBroadcastReceiver extends BroadcastReceiver {
	public static final String LAST_FILE_IN_THE_ASSET_PACKAGE = "/dr/Risoursa/WeaponStriker.pod";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		File lastFile = new File(context.getDir(
				"dr_data", Context.MODE_PRIVATE),
				LAST_FILE_IN_THE_ASSET_PACKAGE);
		if (lastFile.exists()) {
			Log.d("com.prilevel.DeathRallyFREE.PackageUpdatedBroadcastReceiver", "forcing updated package to uncompress");
			lastFile.delete();
		}
	}
}
