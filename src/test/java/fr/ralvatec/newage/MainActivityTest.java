/*
 * Checks the start-up and activity plumbing MainActivity offers: bar dimming, the splash round
 * trip, splash text and finishing, alarm-driven local notifications, debug toasts, event listener
 * dispatch and main-thread detection. Activities come from Phone, so each test starts from the
 * launcher intent with the splash statics cleared. setUp resets the billing service because
 * startUp connects to it. Alarms are fired by sending their PendingIntent and idling the main
 * looper, which is when the toast and notification appear.
 */
package fr.ralvatec.newage;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.microids.google.darkstone.R;

import fr.ralvatec.common.ActivityBase;
import fr.ralvatec.common.ActivityBase.EActivityEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Before
	public void setUp() {
		InAppBillingService.reset();
	}

	@Test
	public void startDimsBarsShowsSplashThenStartsStore() {
		MainActivity main = Phone.launch().get();
		View decor = main.getWindow().getDecorView();
		// Launch leaves low profile set; after the bars are made visible and the change
		// dispatched, low profile is back, so the activity re-dims whenever the bars show.
		assertEquals(View.SYSTEM_UI_FLAG_LOW_PROFILE, decor.getSystemUiVisibility());
		decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
		decor.dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_VISIBLE);
		assertEquals(View.SYSTEM_UI_FLAG_LOW_PROFILE, decor.getSystemUiVisibility());

		Intent splash = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
		// A cancelled splash with no data intent leaves the store unstarted; only a result
		// carrying ResumeInit "yes", as startUp hands back, starts it.
		shadowOf(main).receiveResult(splash, Activity.RESULT_CANCELED, null);
		assertNull(main.mWhichInAppStore);

		main = Phone.startUp();
		assertEquals("Google", main.mWhichInAppStore);
		assertTrue(main.isItemStoreConnected());
	}

	@Test
	public void splashWaitsForTheEngine() {
		MainActivity main = Phone.launch().get();
		// Two splashes from the same intent; setText and finishPlease act on the later one, and
		// back does nothing until finishPlease has run.
		SplashActivity first = Phone.splash(main);
		SplashActivity splash = Phone.splash(main);
		TextView text = splash.findViewById(R.id.text1);
		assertEquals("Adventure", splash.getTitle());
		assertEquals("", text.getText().toString());
		SplashActivity.setText("Loading");
		assertEquals("Loading", text.getText().toString());
		splash.onBackPressed();
		assertFalse(splash.isFinishing());

		SplashActivity.finishPlease();
		assertTrue(splash.isFinishing());
		// After finishPlease, back finishes the earlier splash and a splash built afterwards
		// finishes at once, until Phone.launch clears the statics.
		first.onBackPressed();
		assertTrue(first.isFinishing());
		assertTrue(Phone.splash(main).isFinishing());
	}

	@Test
	public void localNotificationFiresAndCancels() throws Exception {
		Context context = Phone.launch().get();
		ActivityBase main = (ActivityBase) context;
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		long now = System.currentTimeMillis();
		// The second schedule under id 5 replaces the first, so the next alarm is at least 60 s
		// out and carries "ready"; no toast shows while the app is not debuggable.
		main.showSimpleNotification(5, "Your potion is brewing", 30);
		main.showSimpleNotification(5, "Your potion is ready", 60);
		assertNull(ShadowToast.getLatestToast());
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertTrue(alarm.getTriggerAtMs() >= now + 60000);
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("Your potion is ready", ShadowToast.getTextOfLatestToast());
		// The notification is posted under the given id plus 1337, titled with the app's title,
		// and opens MainActivity.
		Notification posted = shadowOf(notifications).getNotification(5 + 1337);
		assertEquals("Adventure", shadowOf(posted).getContentTitle());
		assertEquals(MainActivity.class.getName(),
				shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());

		// Id -1 is posted under 1337 and a delay of 0 still goes through an alarm; cancelling
		// removes both the pending alarm and the shown notification.
		main.showSimpleNotification(-1, "Come back", 0);
		shadowOf(alarms).getNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(shadowOf(notifications).getNotification(1337));
		main.showSimpleNotification(-1, "Come back", 30);
		main.cancelNotification(-1);
		assertNull(shadowOf(alarms).getNextScheduledAlarm());
		assertNull(shadowOf(notifications).getNotification(1337));
	}

	@Test
	public void debuggableAppToastsItsNotifications() {
		ActivityBase main = Phone.launch().get();
		main.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		main.showSimpleNotification(3, "Hi", 10);
		// Debuggable builds toast the id and delay on scheduling, and the id on cancelling.
		assertEquals("Notification #3 in 10 seconds!", ShadowToast.getTextOfLatestToast());
		main.cancelNotification(3);
		assertEquals("Notification #3 cancelled.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void activityEventsReachListenersInOrder() {
		ActivityController<MainActivity> controller = Phone.launch();
		final List<String> got = new ArrayList<String>();
		ActivityBase.EventListener first = new ActivityBase.EventListener() {
			public void onEvent(EActivityEvent e) { got.add("first " + e); }
		};
		ActivityBase.EventListener second = new ActivityBase.EventListener() {
			public void onEvent(EActivityEvent e) { got.add("second " + e); }
		};
		MainActivity main = controller.get();
		// Adding first twice to ON_STOP still calls it once, listeners run in the order added, and
		// deleting one not registered for ON_START changes nothing.
		main.addEventListener(EActivityEvent.EVENT_ON_STOP, first);
		main.addEventListener(EActivityEvent.EVENT_ON_STOP, second);
		main.addEventListener(EActivityEvent.EVENT_ON_STOP, first);
		main.addEventListener(EActivityEvent.EVENT_ON_START, second);
		main.delEventListener(EActivityEvent.EVENT_ON_START, first);
		controller.pause().stop().restart();
		assertEquals("[first EVENT_ON_STOP, second EVENT_ON_STOP, second EVENT_ON_START]", got.toString());

		got.clear();
		// Deleting first leaves second as the only ON_STOP listener.
		main.delEventListener(EActivityEvent.EVENT_ON_STOP, first);
		controller.stop();
		assertEquals("[second EVENT_ON_STOP]", got.toString());
	}

	@Test
	public void knowsTheMainThread() throws Exception {
		// Under Robolectric the test thread counts as main; a new thread does not, and join makes
		// its written result visible before the check.
		assertTrue(ActivityBase.areWeInMainThread());
		final boolean[] elsewhere = { true };
		Thread other = new Thread(new Runnable() {
			public void run() { elsewhere[0] = ActivityBase.areWeInMainThread(); }
		});
		other.start();
		other.join();
		assertFalse(elsewhere[0]);
	}
}
