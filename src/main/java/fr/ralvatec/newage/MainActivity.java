package fr.ralvatec.newage;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.microids.google.darkstone.R;

import fr.ralvatec.common.ActivityWithPurchases;
import fr.ralvatec.common.Utilities;

/**
 * The launcher activity: it dims the system bars, shows the splash and, when the splash hands
 * back ResumeInit, starts the in-app store. The game engine that would take the callbacks is not
 * here, so they only log.
 */
public class MainActivity extends ActivityWithPurchases {
	static final int RC_SPLASH = 1;
	private static String sTitle = null;

	/** The title the splash shows: the app's name. */
	public static String AE_getTitle() {
		return sTitle;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This comes first so Utilities.isDebuggable works from here on; the application context
		// outlives this activity.
		Utilities.setContext(getApplicationContext());
		// AE_getTitle is static, so it gives null until a MainActivity has been created.
		sTitle = getString(R.string.app_name);
		hideSystemUI();
		autoHideSystemUI();
		// The store is not started here; it starts only when the splash returns, in
		// onActivityResult.
		startActivityForResult(new Intent(this, SplashActivity.class), RC_SPLASH);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled splash hands back no data, so the store never starts; the extra must be
		// exactly "yes".
		if (requestCode == RC_SPLASH && data != null && "yes".equals(data.getStringExtra("ResumeInit"))) {
			initInAppBilling(new String[] { SKU_DS12_PREMIUM, SKU_DS12_CONSUMABLE }, getStoreName());
		}
	}

	@Override
	public int purchaseResult(int nResult, String sItemStoreID) {
		Log.i(TAG, "purchaseResult(" + nResult + ", " + sItemStoreID + ")");
		return nResult;
	}

	@Override
	public boolean AE_callGenericCB(String name, long data, long size) {
		Log.i(TAG, "AE_callGenericCB(" + name + ", " + data + ", " + size + ") not handled");
		return false;
	}

	/** Cheats would pass the purchase checks, so none is ever on. */
	@Override
	public boolean cheatsEnabled() {
		return false;
	}
}
