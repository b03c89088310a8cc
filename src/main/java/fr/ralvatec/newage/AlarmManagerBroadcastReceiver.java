package fr.ralvatec.newage;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.microids.google.darkstone.R;

/**
 * Schedules one-shot alarms keyed by an integer id carried in the intent action, and posts a toast
 * plus a notification when one fires.
 */
public class AlarmManagerBroadcastReceiver extends BroadcastReceiver {
	/**
	 * Added to every id so notification ids here line up between posting and cancelling; id 0
	 * becomes notification 1337.
	 */
	private static final int NOTIF_OFFSET = 1337;

	/** a key within the Intent.Bundle */
	public static final String NOTIFICATION_MSG = "NotificationMessage";

	@Override
	public void onReceive(final Context context, final Intent intent) {
		@SuppressWarnings("deprecation")
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// Holds the CPU awake only while this method builds and posts the notification, then
		// releases it.
		PowerManager.WakeLock wakeLock = pm
				.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DS12_WAKELOCK_TAG");
		if (null != wakeLock) {
			wakeLock.acquire();
		}

		Bundle bundle = intent.getExtras();
		// the action carries the numeric alarm id
		String actionName = intent.getAction();
		int id = 0;
		// The pattern also matches an empty string or a lone sign, which parseInt rejects, so such
		// actions would throw here.
		if (null != actionName && actionName.matches("[-+]?[0-9]*")) {
			id = Integer.parseInt(actionName);
		}
		// Assumes the firing intent has extras; setSingleAlarm always puts the message in.
		String notificationMessage = bundle.getString(NOTIFICATION_MSG);

		Toast.makeText(context, notificationMessage, Toast.LENGTH_LONG).show();
		
		NotificationCompat.Builder mBuilder = 
			        new NotificationCompat.Builder(context)
			        .setSmallIcon(com.littleworlds.ase.R.drawable.ic_launcher)
			        .setAutoCancel(true)
			        .setContentTitle(context.getString(R.string.app_name))
			        .setContentText(notificationMessage);
			// Creates an Intent for the Activity
			Intent notifyIntent = 
			        new Intent(context, MainActivity.class);
			// Brings an existing Activity instance to the top instead of creating a new one
			notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
			        Intent.FLAG_ACTIVITY_SINGLE_TOP);
			
			// Creates the PendingIntent
			PendingIntent notifyPendingIntent =
			        PendingIntent.getActivity(
			        context,
			        0,
			        notifyIntent,
			        0
				);
			// Puts the PendingIntent into the notification builder
			mBuilder.setContentIntent(notifyPendingIntent);
			// Notifications are issued by sending them to the
			// NotificationManager system service.
			NotificationManager mNotificationManager =
			        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Builds an anonymous Notification object from the builder, and
			// passes it to the NotificationManager
			mNotificationManager.notify(id + NOTIF_OFFSET, mBuilder.build()); 
		if (null != wakeLock) {
			wakeLock.release();
		}
	}

	public static void cancelAlarm(final Context context, int id) {
		Intent intent = new Intent(context, AlarmManagerBroadcastReceiver.class);
		// An id of -1 leaves the action unset, matching an alarm set with scenario -1; any other
		// id must match the action used when setting.
		if (-1 != id) {
			intent.setAction(Integer.toString(id));
		}
		// PendingIntents compare by action, component and request code, not extras, so this finds
		// the alarm set with the same id.
		final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
	    final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	    alarmManager.cancel(pendingIntent);
	 // also cancel the matching notification
		NotificationManager notificationManager =
		        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// A fired action-less alarm (id -1) posts under id 0, so it is cancelled there.
		notificationManager.cancel((-1 == id ? 0 : id) + NOTIF_OFFSET);
	}

	public static void setSingleAlarm(final Context context, int scenarioId, final String message, final long alarmTime) {
		Intent intent = new Intent(context, AlarmManagerBroadcastReceiver.class);
		intent.putExtra(NOTIFICATION_MSG, message);
		if (-1 != scenarioId) {
			intent.setAction(Integer.toString(scenarioId));
		}
		final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	    final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	    // alarmTime is a delay in milliseconds from now, not an absolute time; RTC_WAKEUP wakes
	    // the device.
	    alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + alarmTime, pendingIntent);
	}

}
