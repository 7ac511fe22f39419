/*
 * Sets up the billing client for product 8 on a bare activity, lets the main looper run, then
 * tries to buy. With no store available no product is found, a no-products toast appears and the
 * BUY8 preference stays false.
 */
package io.valralor.android.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import io.valralor.android.R;

/** Nothing in the app calls InAppPurchase; its own flow runs here up to the purchase check. */
@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTest {
    @Test
    public void withoutAPlayStoreNoProductIsOfferedAndNothingIsBought() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        InAppPurchase.getInstance().setUpBillingClient(activity, "8");
        // Idling lets the setup's posted callbacks finish before the purchase is tried.
        ShadowLooper.idleMainLooper();
        InAppPurchase.getInstance().purchase(activity);
        assertEquals(activity.getString(R.string.no_products), ShadowToast.getTextOfLatestToast());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("BUY8", false));
    }
}
