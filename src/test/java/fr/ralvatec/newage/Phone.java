package fr.ralvatec.newage;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/** Runs the app as a phone would. */
public class Phone {
	/** Launches MainActivity from the launcher intent, with a splash not yet cancelled. */
	public static ActivityController<MainActivity> launch() {
		// SplashActivity keeps static state, so it is cleared here to stop a splash from an
		// earlier launch or test from carrying over.
		SplashActivity.cancelledAlready = false;
		SplashActivity.mInstance = null;
		Context context = RuntimeEnvironment.getApplication();
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// setup() runs the whole start, so MainActivity has already started the splash when this
		// returns.
		return Robolectric.buildActivity(MainActivity.class, launcher).setup();
	}

	/** Shows the splash that MainActivity started, which is then on top. */
	public static SplashActivity splash(MainActivity main) {
		// peekNextStartedActivity leaves the intent queued, so startUp can still take it with
		// getNextStartedActivity.
		return Robolectric.buildActivity(SplashActivity.class, shadowOf(main).peekNextStartedActivity()).setup().get();
	}

	/** Launches the app, lets the engine close the splash and hands its result back. */
	public static MainActivity startUp() {
		MainActivity main = launch().get();
		SplashActivity splash = splash(main);
		// The splash's result is read only after finishPlease has closed it.
		SplashActivity.finishPlease();
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(),
				shadowOf(splash).getResultCode(), shadowOf(splash).getResultIntent());
		// This runs the store's posted answers, so the store is set up when startUp returns.
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}
}
