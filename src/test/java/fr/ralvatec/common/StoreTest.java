/*
 * Drives MainActivity's store layer against the in-process Play billing service and Amazon's
 * PurchasingManager, whose static catalogue, owned items and switches setUp clears so no test sees
 * another's. Each test sets that static state first, starts the app through Phone, then checks
 * return codes, prices, inventory and what purchaseResult logged. Answers are posted to the main
 * looper, so checks on the game's results come after idle(). Amazon tests overwrite
 * Build.MANUFACTURER, which tearDown puts back.
 */
package fr.ralvatec.common;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Build;
import android.os.Looper;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.android.vending.billing.InAppBillingService;

import fr.ralvatec.newage.MainActivity;
import fr.ralvatec.newage.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
	/**
	 * Read when the test instance is built, before any test changes it, so tearDown can restore
	 * it; the field is static, so a leftover "Amazon" would make later tests pick the Amazon
	 * store.
	 */
	private final String maker = Build.MANUFACTURER;

	@Before
	public void setUp() {
		InAppBillingService.reset();
		PurchasingManager.reset();
	}

	@After
	public void tearDown() {
		ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", maker);
	}

	/**
	 * Runs the billing answers posted since the last idle, such as purchase results and
	 * consumptions.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** What the game was told of its purchases. */
	private static String gameGot() {
		// Joins, in log order, each purchaseResult line logged under the DS12 tag; a refused then
		// a granted buy gives "purchaseResult(0, unknown) purchaseResult(1, leet_potion)", and
		// nothing logged gives "".
		StringBuilder got = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DS12")) {
			if (item.msg.startsWith("purchaseResult")) {
				got.append(item.msg).append(' ');
			}
		}
		return got.toString().trim();
	}

	/**
	 * Writes into the package info Robolectric keeps, so getStoreName sees the value as manifest
	 * meta-data; null keeps the key with no value.
	 */
	private static void setInAppStore(Context context, String value) {
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
				.applicationInfo.metaData.putString("InAppStore", value);
	}

	@Test
	public void googleStoreConnectsAndConsumesLeftoverTestPurchase() {
		// The purchases ending empty shows that start-up consumes this leftover owned item.
		InAppBillingService.setOwned("android.test.purchased", "");
		MainActivity main = Phone.startUp();
		assertTrue(main.isItemStoreConnected());
		assertNotNull(main.mIabHelper);
		assertTrue(InAppBillingService.getPurchases().isEmpty());
	}

	@Test
	public void failedSetupDropsTheHelper() {
		// Unsupported billing leaves no helper, an unconnected store and a price of 0 for any
		// item.
		InAppBillingService.setSupported(false);
		MainActivity main = Phone.startUp();
		assertNull(main.mIabHelper);
		assertFalse(main.isItemStoreConnected());
		assertEquals(0, main.getItemPurchasePrice("premium_pack"), 0);
	}

	@Test
	public void idsStartingWithADigitAreSkippedAndAmazonKeepsThirty() {
		MainActivity google = Phone.launch().get();
		google.initInAppBilling(new String[] { "1up", "premium_pack" }, "Google");
		assertEquals(Arrays.asList("premium_pack"), google.mPurchasableItemIds);

		MainActivity amazon = Phone.launch().get();
		String[] ids = new String[35];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = "item" + i;
		}
		amazon.initInAppBilling(ids, "Amazon");
		assertEquals(30, amazon.mPurchasableItemIds.size());
	}

	@Test
	public void ownedItemsAreInTheInventory() {
		InAppBillingService.setOwned("premium_pack", "false");
		MainActivity main = Phone.startUp();
		assertTrue(main.doesInventoryHaveItem("premium_pack"));
		assertFalse(main.doesInventoryHaveItem("leet_potion"));
	}

	@Test
	public void pricesAreReadFromThePriceText() {
		// "1,99 €" reads as 1.99 (comma as decimal point) while "1,299.00" reads as 1299 (comma as
		// grouping); an unlisted SKU prices at 0.
		InAppBillingService.addItem("premium_pack", "1,99 €");
		InAppBillingService.addItem("leet_potion", "1,299.00");
		MainActivity main = Phone.startUp();
		assertEquals(1.99f, main.getItemPurchasePrice("premium_pack"), 0.0001);
		assertEquals(1299f, main.getItemPurchasePrice("leet_potion"), 0.0001);
		assertEquals(0, main.getItemPurchasePrice("unlisted"), 0);
	}

	@Test
	public void googlePurchases() {
		MainActivity main = Phone.startUp();
		// The request is accepted (1) even though the service refuses it, and the game is told 0
		// with the item reported as "unknown".
		assertEquals(1, main.requestStoreItemPurchase("premium_pack", false));
		idle();
		assertEquals("purchaseResult(0, unknown)", gameGot());

		// With purchases going through, the bought leet_potion is reported as 1 and then consumed,
		// leaving nothing owned.
		InAppBillingService.letPurchasesGoThrough(true);
		assertEquals(1, main.requestStoreItemPurchase("leet_potion", true));
		idle();
		assertEquals("purchaseResult(0, unknown) purchaseResult(1, leet_potion)", gameGot());
		assertTrue(InAppBillingService.getPurchases().isEmpty());
	}

	@Test
	public void googleOwnedItems() {
		InAppBillingService.setOwned("premium_pack", "false");
		InAppBillingService.setOwned("leet_potion", "true");
		MainActivity main = Phone.startUp();
		// Owned items are not bought again: premium_pack returns 2, while leet_potion returns 0
		// and is consumed once the looper runs.
		assertEquals(2, main.requestStoreItemPurchase("premium_pack", false));
		assertEquals(0, main.requestStoreItemPurchase("leet_potion", true));
		idle();
		assertFalse(InAppBillingService.getPurchases().containsKey("leet_potion"));
	}

	@Test
	public void storeChoice() {
		// The store defaults to Google, an InAppStore value overrides it, a null value falls back,
		// and an Amazon manufacturer selects Amazon.
		MainActivity main = Phone.launch().get();
		assertEquals("Google", main.getStoreName());
		setInAppStore(main, "Samsung");
		assertEquals("Samsung", main.getStoreName());
		setInAppStore(main, null);
		assertEquals("Google", main.getStoreName());
		ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Amazon");
		assertEquals("Amazon", main.getStoreName());
	}

	@Test
	public void amazonStoreSandboxed() {
		ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Amazon");
		PurchasingManager.addItem("premium_pack", "$2.99");
		MainActivity main = Phone.startUp();
		assertTrue(main.isItemStoreConnected());
		assertEquals(2.99f, main.getItemPurchasePrice("premium_pack"), 0.0001);
		assertEquals(0, main.getItemPurchasePrice("leet_potion"), 0);

		// In sandbox mode the purchase is refused with 0, an alarm carries the notice, and the
		// game is told nothing.
		assertEquals(0, main.requestStoreItemPurchase("premium_pack", false));
		AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
		assertEquals("No purchases in side-loaded app!", shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation)
				.getSavedIntent().getStringExtra("NotificationMessage"));
		assertEquals("", gameGot());
	}

	@Test
	public void amazonPurchases() {
		ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Amazon");
		PurchasingManager.setSandboxMode(false);
		PurchasingManager.addItem("premium_pack", "$2.99");
		MainActivity main = Phone.startUp();
		// Outside sandbox a failed buy still returns 1 but reports 0 with the real item id, unlike
		// Google's "unknown".
		assertEquals(1, main.requestStoreItemPurchase("premium_pack", false));
		idle();
		assertEquals("purchaseResult(0, premium_pack)", gameGot());
		assertFalse(main.doesInventoryHaveItem("premium_pack"));

		PurchasingManager.letPurchasesSucceed(true);
		assertEquals(1, main.requestStoreItemPurchase("premium_pack", false));
		idle();
		assertEquals("purchaseResult(0, premium_pack) purchaseResult(1, premium_pack)", gameGot());
		// Once bought, the item returns 2; a fresh start-up sees it owned because
		// PurchasingManager's owned set is static and survives.
		assertEquals(2, main.requestStoreItemPurchase("premium_pack", false));
		assertTrue(Phone.startUp().doesInventoryHaveItem("premium_pack"));
	}
}
