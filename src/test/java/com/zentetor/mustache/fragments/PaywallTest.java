/*
 * Exercises the two product rows in the sliding menu against InAppBillingService, whose prices,
 * payable skus and purchases are static, so setUp resets them before each test. openPaywall builds
 * a new activity each time and swipes the menu open from the left edge. buy taps a row and feeds
 * the purchase screen's answer back through receiveResult, as the store's return would. A row's
 * icon colour shows its state: LOCKED before purchase, UNLOCKED after a paid one, and 0 when the
 * row shows a price instead.
 */
package com.zentetor.mustache.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.slidingmenu.lib.SlidingMenu;
import com.zentetor.mustache.Phone;
import com.zentetor.mustache.MustacheActivity;
import com.zentetor.mustache.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The paywall in the sliding menu and its purchase flow. */
@RunWith(RobolectricTestRunner.class)
public class PaywallTest {

	private static final int LOCKED = Color.rgb(0xC6, 0x28, 0x28);
	private static final int UNLOCKED = Color.rgb(0x2E, 0x7D, 0x32);

	private MustacheActivity activity;

	@Before
	public void setUp() {
		InAppBillingService.reset();
	}

	/** Starts the app and opens the sliding menu with a swipe from the left edge. */
	private ListView openPaywall() {
		activity = Robolectric.buildActivity(MustacheActivity.class).setup().get();
		Phone.drain();
		SlidingMenu menu = activity.getSlidingMenu();
		Phone.swipe(menu, 5);
		assertTrue(menu.isMenuShowing());
		ListView list = (ListView) activity.findViewById(R.id.list);
		// The list's grandparent must be visible, not just the list itself.
		assertEquals(View.VISIBLE, ((View) list.getParent().getParent()).getVisibility());
		return list;
	}

	private static String text(ListView list, int row, int id) {
		return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
	}

	/** The colour of the row's icon, or 0 when it shows none. */
	private static int icon(ListView list, int row) {
		// Index 1 of getCompoundDrawables is the top drawable of the price TextView; its centre
		// pixel gives the icon colour.
		BitmapDrawable icon = (BitmapDrawable) ((TextView) list.getChildAt(row).findViewById(R.id.price_container))
				.getCompoundDrawables()[1];
		Bitmap bitmap = icon == null ? null : icon.getBitmap();
		return bitmap == null ? 0 : bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	/** Taps the row and lets the store's purchase screen answer; false when no purchase screen opened. */
	private boolean buy(ListView list, int row) throws Exception {
		list.performItemClick(list.getChildAt(row), row, 0);
		// The purchase screen must be started for result with request code 1; null means the tap
		// started nothing.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		if (started == null) {
			return false;
		}
		assertEquals(1, started.requestCode);
		Instrumentation.ActivityResult answer = InAppBillingService.purchaseScreen(started.intent);
		// Delivering the result through the activity's shadow runs its result handling, as the
		// store screen closing would.
		shadowOf(activity).receiveResult(started.intent, answer.getResultCode(), answer.getResultData());
		Phone.drain();
		return true;
	}

	@Test
	public void listsBothProductsLockedAndATapEndsUnpaid() throws Exception {
		ListView list = openPaywall();

		assertEquals(2, list.getChildCount());
		assertEquals("Remove Advertisements", text(list, 0, R.id.name));
		assertEquals("Remove Branding", text(list, 1, R.id.name));
		assertEquals(LOCKED, icon(list, 0));
		assertEquals(LOCKED, icon(list, 1));

		// Without allowPurchase, purchaseScreen answers cancelled, so nothing is stored, the row
		// stays locked and the menu stays open.
		assertTrue(buy(list, 0));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).contains("remove.ads"));
		assertEquals(LOCKED, icon(list, 0));
		assertTrue(activity.getSlidingMenu().isMenuShowing());
	}

	@Test
	public void showsThePricesTheStoreGives() throws Exception {
		InAppBillingService.setPrice("remove.branding", "$0.99", "No branding on shared photos");
		ListView list = openPaywall();

		// A priced product shows the price where the icon was, while the unpriced row stays
		// locked.
		assertEquals("$0.99", text(list, 1, R.id.price_container));
		assertEquals("No branding on shared photos", text(list, 1, R.id.description));
		assertEquals(0, icon(list, 1));
		assertEquals(LOCKED, icon(list, 0));
	}

	@Test
	public void paidPurchaseIsKeptUnlockedAndNotOfferedAgain() throws Exception {
		InAppBillingService.allowPurchase("remove.ads");
		ListView list = openPaywall();

		assertTrue(buy(list, 0));
		// A paid purchase stores a token under the sku's preference key, unlocks the row and
		// closes the menu.
		String token = PreferenceManager.getDefaultSharedPreferences(activity).getString("remove.ads", null);
		assertTrue(token != null && !token.isEmpty());
		assertEquals(UNLOCKED, icon(list, 0));
		assertFalse(activity.getSlidingMenu().isMenuShowing());

		// A new activity still shows the row unlocked, and a tap on it starts no purchase screen.
		list = openPaywall();
		assertEquals(UNLOCKED, icon(list, 0));
		assertFalse(buy(list, 0));
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}
}
