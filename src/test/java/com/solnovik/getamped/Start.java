package com.solnovik.getamped;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The README's start: launches the game under Robolectric as the launcher does, with the store
 * stand-in bound, and prints what reached the engine stand-in. The tests launch it the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	static StoreStandIn store;

	@SuppressWarnings("unchecked")
	static ActivityController<KGLActivity> launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		store = new StoreStandIn(app);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage(StoreStandIn.PACKAGE),
				new ComponentName(StoreStandIn.PACKAGE, "InAppBillingService"), store);
		// The launcher starts the activity that the manifest names for the app's package.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The activity class comes from the manifest's launch intent, so the cast fails if the
		// manifest names another activity.
		Class<KGLActivity> activity = (Class<KGLActivity>) Class.forName(intent.getComponent().getClassName());
		// Handle, events, stacks and engine flags are static and outlive each test, so every
		// launch clears them first.
		SQVM.sqvm = 0;
		ShadowSQVM.reset();
		ShadowKGLView.reset();
		ActivityController<KGLActivity> controller = Robolectric.buildActivity(activity, intent).setup();
		// setup runs create, start and resume. Idling then runs the work they posted to the main
		// looper.
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	/** Waits for the events that the app sends from its own threads. */
	static void awaitEvents(int count) throws InterruptedException {
		// This polls up to 100 times every 50 ms, about 5 seconds. It returns without failing, so
		// the caller's asserts catch a shortfall.
		for (int i = 0; i < 100 && ShadowSQVM.events.size() < count; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void start() throws Exception {
		KGLActivity game = launch().get();
		System.out.println("engine started with " + Arrays.toString(ShadowKGLView.startedWith)
				+ ", running: " + ShadowKGLView.running + ", content view: " + game.v.getClass().getSimpleName());
		System.out.println("billing service bound: " + (game.billingService != null));
		System.out.println("events: " + ShadowSQVM.events);
	}
}
