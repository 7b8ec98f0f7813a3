/*
 * Robolectric tests that drive MyIABManager's pay flow against a scripted BillingClient and check
 * what reached the game and the log. Each case queues the store's next answer with
 * BillingClient.answerNextFlow before calling doPay, then looks for Unity messages: code 6 on
 * failure, 7 on cancel, and no 5 after a refused purchase. A refused purchase shows as a
 * "signature is bad" line under the BillingManager tag, which the refusals helper counts.
 * AppHost.close runs after each test.
 */
package com.belsavio.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.belsavio.utils.billing.BillingManager;
import com.rensara.xiawuyu.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Google Play billing through BillingManager, for a game that turns it on. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private final MyIABManager billing = MyIABManager.getInstance();

    @After
    public void closeActivity() {
        AppHost.close();
    }

    private static Purchase purchase(String order, String product) throws Exception {
        // Builds a Purchase from JSON with the given order and product ids and a token "token-"
        // plus the order, so "GPA.1" gets "token-GPA.1"; the signature argument is fixed text.
        return new Purchase("{\"orderId\":\"" + order + "\",\"productId\":\"" + product
                + "\",\"purchaseToken\":\"token-" + order + "\"}", "c2lnbmF0dXJl");
    }

    private static int refusals() {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BillingManager")) {
            // Counts instead of returning a boolean so that a later check can see a second refusal
            // was logged, not just the first.
            count += item.msg.contains("signature is bad") ? 1 : 0;
        }
        return count;
    }

    @Test
    public void payIsAnsweredUnpaidOrCancelledAndNoPurchasePassesTheCheck() throws Exception {
        AppHost.startWithFeatures();
        assertEquals("YOUR_GOOGLE_PLAY_LICENSE_KEY", BillingManager.BASE_64_ENCODED_PUBLIC_KEY);
        // With no answer queued, the flow still ends as a failure (6); false asks for an "inapp"
        // product and true, below, for "subs".
        billing.doPay("gems_100", false);
        assertTrue(AppHost.unity().contains("GameApp.OnEventFromSdk: 6"));
        assertTrue(AppHost.logged("BillingClient", "launchBillingFlow gems_100 inapp"));

        // USER_CANCELED is reported as cancel (7) rather than failure.
        BillingClient.answerNextFlow(BillingClient.BillingResponse.USER_CANCELED, null);
        billing.doPay("vip_month", true);
        assertTrue(AppHost.unity().contains("GameApp.OnEventFromSdk: 7"));
        assertTrue(AppHost.logged("BillingClient", "launchBillingFlow vip_month subs"));

        // the store says paid, but the key is no key: the purchase is refused
        BillingClient.answerNextFlow(BillingClient.BillingResponse.OK, purchase("GPA.1", "gems_100"));
        billing.doPay("gems_100", false);
        assertEquals(1, refusals());
        assertFalse(AppHost.unity().contains("GameApp.OnEventFromSdk: 5"));
        // The refused purchase is kept out of mPurchaseList, so each lookup by its order id gives
        // "".
        assertTrue(billing.mPurchaseList.isEmpty());
        assertEquals("", billing.getPurchaseJson("GPA.1"));
        assertEquals("", billing.getPurchaseSignature("GPA.1"));
        assertEquals("", billing.getPurchaseProductId("GPA.1"));
        // Consuming an order the manager does not hold must not disturb the flow's log, which
        // records the store's OK answer as 0.
        billing.consumePurchase("GPA.1");
        assertTrue(AppHost.logged("BillingClient", "launchBillingFlow gems_100 inapp -> 0"));

        // the store still owns it: each resume asks again, and it is refused again
        billing.onResume();
        assertEquals(2, refusals());
        billing.onDestroy();
        assertTrue(AppHost.logged(Common.TAG, "Destroying helper."));
    }

    @Test
    public void otherStoreAnswersCountAsFailure() throws Exception {
        AppHost.startWithFeatures();
        // SERVICE_UNAVAILABLE and ERROR are both mapped to failure, one message each.
        BillingClient.answerNextFlow(BillingClient.BillingResponse.SERVICE_UNAVAILABLE, null);
        billing.doPay("gems_100", false);
        BillingClient.answerNextFlow(BillingClient.BillingResponse.ERROR, null);
        billing.doPay("gems_100", false);
        int failures = 0;
        // A loop rather than contains, because two failures must appear as two separate messages.
        for (String message : AppHost.unity()) {
            failures += message.equals("GameApp.OnEventFromSdk: 6") ? 1 : 0;
        }
        assertEquals(2, failures);
        assertFalse(AppHost.unity().contains("GameApp.OnEventFromSdk: 7"));
    }
}
