/*
 * Serves as the base activity over the NVIDIA GLES2 activity, with its init, render, input, key
 * and cleanup hooks stubbed to return false or do nothing. It keeps, per activity event, a list of
 * listeners that onStart and onStop fire after the superclass call. It also offers helpers to dim
 * the system bars, to schedule or cancel notifications through the alarm receiver, and to check
 * whether the caller runs on the main thread. Subclasses must supply AE_callGenericCB.
 */
package fr.ralvatec.common;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.nvidia.devtech.NvGLES2Activity;

import fr.ralvatec.newage.AlarmManagerBroadcastReceiver;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public abstract class ActivityBase extends NvGLES2Activity
{
	protected static final String TAG = "DS12";

	/**
	 * These no-op overrides make the base hooks report nothing handled; subclasses override the
	 * ones they need.
	 */
	@Override public boolean init() { return false; }
	@Override public boolean render( int drawWidth, int drawHeight, boolean forceRedraw ) { return false; }
	@Override public boolean inputEvent( int action, float x, float y, MotionEvent event ) { return false; }
	@Override public boolean keyEvent( int action, int unicodeChar, int keyCode, KeyEvent event ) { return false; }
	@Override public void cleanup() {}

	public abstract boolean AE_callGenericCB(String name, long data, long size);

/* **
** Events on Activity
** */
	public enum EActivityEvent { EVENT_ON_START, EVENT_ON_STOP }
	public interface EventListener { public void onEvent(EActivityEvent eEvent); }

	/**
	 * Built empty in the constructor; a listener list for an event is only created on the first
	 * addEventListener for that event.
	 */
	private Map<EActivityEvent, Vector<EventListener>> m_oEventListeners;

    @Override
	public void onStart()
	{
		super.onStart();
        // Listeners run only after the superclass has finished its own start handling.
        onActivityEvent(EActivityEvent.EVENT_ON_START);
	}

 	@Override
	public void onStop()
	{
		super.onStop();
        // As with onStart, listeners are notified after the superclass stop handling.
        onActivityEvent(EActivityEvent.EVENT_ON_STOP);
	}

    protected ActivityBase()
    {
        m_oEventListeners = new HashMap<EActivityEvent, Vector<EventListener>>();
    }

	/**
	 * Below Ice Cream Sandwich this does nothing; otherwise it installs a decor-view listener that
	 * reapplies low-profile mode each time the bars report fully visible.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    protected void autoHideSystemUI()
   	{
      	// Check the Android version to determine if autoHide is possible
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Create an internal reference to the root view
            final View rootView = getWindow().getDecorView();
            rootView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
       		{
                @Override
                public void onSystemUiVisibilityChange (int visibility)
                {
                    if (visibility == View.SYSTEM_UI_FLAG_VISIBLE)
                    {
                        rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                        // The second call replaces the first, so the view ends in low-profile
                        // mode.
                        rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                    }
                }
            });
        }
    }

	/**
	 * This is a one-shot dimming of the bars; unlike autoHideSystemUI it does not react when they
	 * reappear.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void hideSystemUI()
	{
		// Check the Android version
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
 			// Create an internal reference to the root view
            final View rootView = getWindow().getDecorView();

            rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		}
	}

	/**
	 * The delay is converted to milliseconds for the alarm, so 30 seconds becomes 30000; the toast
	 * appears only in debuggable builds, and the method always returns true.
	 */
	public boolean showSimpleNotification(int notificationId, String text, int secondsInFuture) {
        if (Utilities.isDebuggable()) {
            Toast.makeText(this,String.format("Notification #%d in %d seconds!", notificationId, secondsInFuture) , Toast.LENGTH_LONG).show();
        }
		AlarmManagerBroadcastReceiver.setSingleAlarm(this, notificationId, text, secondsInFuture * 1000 );
        return true;
	}
	/**
	 * Cancels by the same id given to showSimpleNotification; always returns true.
	 */
	public boolean cancelNotification (int notificationId) {
        if (Utilities.isDebuggable()) {
		    Toast.makeText(this, String.format("Notification #%d cancelled.", notificationId), Toast.LENGTH_LONG).show();
        }
		AlarmManagerBroadcastReceiver.cancelAlarm(this, notificationId);
        return true;
	}

	public void addEventListener(EActivityEvent eEvent, EventListener oListener)
	{
		Vector<EventListener> oList = m_oEventListeners.get(eEvent);

		if (oList == null)
		{
			oList = new Vector<EventListener>();
			m_oEventListeners.put(eEvent, oList);
		}

		// Duplicates are detected with equals, so one listener is stored at most once per event.
		if (!oList.contains(oListener))
		{
			oList.add(oListener);
		}
	}

	public void delEventListener(EActivityEvent eEvent, EventListener oListener)
	{
		// Removing from an event that never had listeners is a no-op.
		Vector<EventListener> oList = m_oEventListeners.get(eEvent);

		if (oList != null)
		{
			oList.remove (oListener);
		}
	}

	protected void onActivityEvent(EActivityEvent eEvent)
	{

		Vector<EventListener> oList = m_oEventListeners.get(eEvent);

		if (oList != null)
		{
			// Listeners are called in the order they were added.
			for (EventListener oListener : oList)
			{
				oListener.onEvent (eEvent);
			}
		}
	}

    public static boolean areWeInMainThread() {
        // On a thread without a looper, myLooper returns null, so this returns false.
        return Looper.getMainLooper().equals(Looper.myLooper());
    }
}
