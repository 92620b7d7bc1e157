/*
 * Purchase tests that call SQVM's static purchase methods through the billing service bound in
 * Start.launch. Each outcome comes back as an alert event for VM 6, and the tests check
 * ShadowSQVM.events in order.
 */
package com.solnovik.getamped;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.solnovik.getamped.ShadowSQVM.Event;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** In-app purchases, called as the game's script calls them, through the store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
	/**
	 * Purchase data with productId gem and token t1. It is used both to give the store an owned
	 * item and as the purchase screen's answer.
	 */
	static final String GEM = "{\"productId\":\"gem\",\"purchaseToken\":\"t1\"}";
	KGLActivity game;

	@Before
	public void launch() throws Exception {
		game = Start.launch().get();
	}

	/** The store's purchase screen answers with a response code. */
	void answer(int responseCode) {
		// Delivers an OK result, carrying the given response code and GEM, to the request that
		// opened PURCHASE_SCREEN.
		shadowOf(game).receiveResult(StoreStandIn.PURCHASE_SCREEN, Activity.RESULT_OK,
				new Intent().putExtra("RESPONSE_CODE", responseCode).putExtra("INAPP_PURCHASE_DATA", GEM));
	}

	@Test
	public void purchaseSendsTheStoreAnswer() throws Exception {
		SQVM.beginAppPurchase(6, "gem");
		ShadowActivity.IntentSenderRequest request = null;
		// The buy request arrives from another thread, so this polls up to 100 times at 50 ms,
		// about 5 seconds. If nothing comes, request stays null and the next assertion throws.
		for (int i = 0; i < 100 && request == null; i++) {
			Thread.sleep(50);
			request = shadowOf(game).getLastIntentSenderRequest();
		}
		assertEquals(1001, request.requestCode);
		answer(0);
		answer(1);
		// Traced: 0 gives "purchaseresult" followed by GEM, 1 gives an empty text, and 6 gives
		// "purchaseerror", each with num 1.
		answer(6);
		assertEquals(List.of(new Event(6, "purchaseresult" + GEM, 1), new Event(6, "", 1), new Event(6, "purchaseerror", 1)),
				ShadowSQVM.events);
	}

	@Test
	public void purchaseOfAnOwnedItemOrWithoutTheStoreSendsNoScreen() throws Exception {
		// For an owned item, getBuyIntent answers 7 with no buy intent, and the result is
		// "purchaseresult#" plus GEM. With billingService null, the same call ends in
		// "purchaseerror".
		Start.store.addPurchase(GEM);
		SQVM.beginAppPurchase(6, "gem");
		Start.awaitEvents(1);
		game.billingService = null;
		SQVM.beginAppPurchase(6, "gem");
		Start.awaitEvents(2);
		assertEquals(List.of(new Event(6, "purchaseresult#" + GEM, 1), new Event(6, "purchaseerror", 1)), ShadowSQVM.events);
	}

	@Test
	public void consumeAndRestore() throws Exception {
		Start.store.addPurchase(GEM);
		SQVM.getRePurchaseItem(6);
		// Consuming removes token t1, so the next restore sends "repurchasenone"; data that isn't
		// JSON ends in "purchaseerror".
		SQVM.consumePurchaseItem(6, GEM);
		SQVM.getRePurchaseItem(6);
		SQVM.consumePurchaseItem(6, "not json");
		assertEquals(List.of(new Event(6, "repurchaseitem" + GEM, 1), new Event(6, "consumesuccess", 1),
				new Event(6, "repurchasenone", 1), new Event(6, "purchaseerror", 1)), ShadowSQVM.events);
	}
}
