/*
 * Runs a splash screen that other code drives through static state. setText posts text to the live
 * instance's view on the UI thread, and finishPlease closes that instance and marks the splash as
 * cancelled. onCreate registers itself as the instance only while not cancelled, and otherwise
 * finishes at once.
 */
package fr.ralvatec.newage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.microids.google.darkstone.R;

import fr.ralvatec.common.Utilities;

public class SplashActivity extends Activity {
	private static int counter = 0;

	static volatile SplashActivity mInstance = null;
	
	/**
	 * Set only by finishPlease and never reset here, so every later splash finishes immediately.
	 */
	static boolean cancelledAlready = false;

    public static void setText(final String text) {
    	if (null != mInstance) {
    	    mInstance.runOnUiThread(new Runnable() {

    	        public void run() {
    	    		// Checked again because finishPlease may clear mInstance before the posted
    	    		// task runs.
    	    		if (null != mInstance) {
    	    	        TextView textField = mInstance.findViewById(R.id.text1);
    	    	        textField.setText(text);
    	    		}
    	        }
    	    });
    	}
    }
    
	public static void finishPlease() {
		Utilities.Debug.logMethod(SplashActivity.class, counter++);
		cancelledAlready  = true;
		if (null != mInstance) {
			mInstance.finish();
		}
		mInstance = null;
	}
	
	@Override
	public void onBackPressed() {
		// Until finishPlease is called, the back button is ignored and the splash stays up.
		if (cancelledAlready) {
			finish();	
		}
		//do nothing
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		setContentView(R.layout.activity_splash);
		String title = MainActivity.AE_getTitle();
		this.setTitle(title);
		TextView textField = this.findViewById(R.id.text1);
		textField.setText("");
		super.onCreate(savedInstanceState);	
		// The result is set up front, so the caller receives RESULT_OK with the ResumeInit extra
		// however the splash finishes.
		Intent resultIntent = new Intent() {{ putExtra("ResumeInit", "yes"); addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION); }};
		setResult(Activity.RESULT_OK, resultIntent);

		if (!cancelledAlready) {
			mInstance = this;
		}
		else {
			this.finish();
		}
	}

	@Override
	public void onStart() {
		Utilities.Debug.logMethod(this, counter++);
		super.onStart();
	}

}
