/*
 * Drives premium through the real UI under Robolectric. Each test launches from the splash screen
 * to the home page, taps through settings and the upgrade screen, and steps the paused main looper
 * by hand to decide when queued work runs. Results are read from stored preferences such as
 * is_premium_version and num_item_need_acknowledge, and from MainActivity fields such as
 * billingClient, noticeDialog and expiredDialog. Owned purchases go in through a test hook at
 * chosen points. Whether they are set before or after the buy tap decides if the purchase is found
 * already owned or arrives after the owned-purchases query.
 */
package viet.dev.apps.wpchangerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.Collections;

import viet.dev.apps.wpchangerpro.activities.MainActivity;
import viet.dev.apps.wpchangerpro.activities.SplashActivity;

/**
 * Premium from the app's start: the gate, the upgrade screen and the billing stand-in, a purchase
 * that only the stand-in's test hook can make, the expiry check and the rating after a purchase.
 */
@RunWith(RobolectricTestRunner.class)
public class PremiumTest {

    /**
     * Puts null back after every test, including one that fails midway, so owned purchases set by
     * one test never reach the next.
     */
    @After
    public void resetStore() {
        i8.setOwnedPurchasesForTest(null);
    }

    /**
     * Follows the app's own launch path. The splash's next started intent starts MainActivity with
     * whatever it carries, and the first screen's start button leads to HomeFragment, which is
     * asserted before returning.
     */
    private static ActivityController<MainActivity> startHome() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        shown(controller.get()).getView().findViewById(R.id.btnStart).performClick();
        assertTrue(shown(controller.get()) instanceof HomeFragment);
        return controller;
    }

    private static Fragment shown(MainActivity main) {
        // Idling first lets pending fragment transactions commit. Without it the lookup could
        // return the fragment shown before the last click.
        ShadowLooper.idleMainLooper();
        return main.getSupportFragmentManager().findFragmentById(R.id.mainFrameContent);
    }

    private static void idleFor(long millis) {
        // Moves the paused main looper's clock forward and runs every task that falls due in that
        // span, so delayed dialogs appear without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    // The settings page's "change when back home" button: a premium-only option
    private static View backHomeOption(MainActivity main) {
        main.findViewById(R.id.btnTabSettings).performClick();
        // The settings tab's content only appears once the looper has run, so the button is looked
        // up after the idle.
        ShadowLooper.idleMainLooper();
        return main.findViewById(R.id.btnChangeWhenBackHome);
    }

    private static EmptyStateFragment openUpgradeScreen(MainActivity main) {
        // The upgrade screen is reached from the settings page, so that page is opened first and
        // the returned button is ignored.
        backHomeOption(main);
        main.findViewById(R.id.layoutPremium).performClick();
        Fragment upgrade = shown(main);
        assertTrue(upgrade instanceof EmptyStateFragment);
        return (EmptyStateFragment) upgrade;
    }

    private static Purchase weeklyPurchase() throws Exception {
        // Marked not acknowledged, so a buy that receives it must acknowledge it before the
        // pending count reads zero. The Purchase constructor parses the JSON and can throw, hence
        // the throws clause.
        return new Purchase("{\"productId\":\"premium_weekly\",\"purchaseToken\":\"token-1\",\"acknowledged\":false}",
                "signature-1");
    }

    /**
     * Taps buy with nothing owned; the user then pays in the store's purchase sheet, which here is
     * the stand-in's test hook, set once the owned-purchases query has been made.
     */
    private static void buyWeekly(EmptyStateFragment upgrade) throws Exception {
        upgrade.getView().findViewById(R.id.btnBuyWeekly).performClick();
        // Runs only the next queued task, the query named above, while nothing is owned. The
        // purchase set after it is what the remaining tasks see when the idle runs them. Setting
        // it before the click instead makes the tap find the plan already owned, as the
        // failed-acknowledge test does.
        shadowOf(Looper.getMainLooper()).runOneTask();
        i8.setOwnedPurchasesForTest(Collections.singletonList(weeklyPurchase()));
        ShadowLooper.idleMainLooper();
    }

    // Buying a plan the user owns already only checks it again
    private static void buyWeeklyOwned(EmptyStateFragment upgrade) {
        upgrade.getView().findViewById(R.id.btnBuyWeekly).performClick();
        // Relies on the owned purchase left set by an earlier buyWeekly; the idle runs the whole
        // check at once.
        ShadowLooper.idleMainLooper();
    }

    private static boolean premium(MainActivity main) {
        // Reads only the stored flag, so it reports what the last purchase check wrote and says
        // nothing about the expiry time.
        return main.getPrefBoolean("is_premium_version");
    }

    @Test
    public void gatedActionAsksForPremiumAndTheUnpaidStoreChangesNothing() {
        ActivityController<MainActivity> controller = startHome();
        MainActivity main = controller.get();
        // Pausing and resuming runs the resume-time check. With no purchase ever made, it neither
        // shows the expiry dialog nor creates a billing client, as asserted below.
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        // A user who never bought is not asked about an expired subscription, nor is the store
        assertNull(main.expiredDialog);
        assertNull(main.billingClient);

        View option = backHomeOption(main);
        // Not premium, so the tap shows the upgrade notice instead of switching the option on.
        // Both the button's selected state and the stored flag stay false.
        option.performClick();
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice instanceof UpgradeNoticeDialog && notice.isShowing());
        assertEquals(main.getString(R.string.msg_function_not_available),
                ((TextView) notice.findViewById(R.id.tvMessage)).getText().toString());
        assertFalse(option.isSelected());
        assertFalse(main.getPrefBoolean("live_wp_enable_change_when_back_home"));

        notice.findViewById(R.id.btnUpgrade).performClick();
        Fragment upgrade = shown(main);
        assertTrue(upgrade instanceof EmptyStateFragment);
        // Both plans' prices are already on screen when the upgrade fragment is first shown; the
        // idle inside shown() is the only wait.
        assertEquals("$0.99", ((TextView) upgrade.getView().findViewById(R.id.tvPriceWeekly)).getText().toString());
        assertEquals("$4.99", ((TextView) upgrade.getView().findViewById(R.id.tvPriceQuarterly)).getText().toString());

        upgrade.getView().findViewById(R.id.btnBuyQuarterly).performClick();
        // No purchase is ever set in this test. The checks below therefore show that the quarterly
        // tap leaves nothing behind but a ready billing connection and the upgrade screen still
        // shown.
        ShadowLooper.idleMainLooper();
        // The flow reached the connected store and was cancelled: nothing bought or pending
        assertTrue(main.isBillingReady());
        assertFalse(main.progressDialog != null && main.progressDialog.isShowing());
        assertFalse(premium(main));
        assertEquals(0, main.getPrefInt("num_item_need_acknowledge"));
        assertTrue(shown(main) instanceof EmptyStateFragment);

        // Closing returns to home with the gate unchanged: the next tap shows the notice again
        // through the same noticeDialog field.
        upgrade.getView().findViewById(R.id.btnClose).performClick();
        assertTrue(shown(main) instanceof HomeFragment);
        backHomeOption(main).performClick();
        assertTrue(main.noticeDialog.isShowing());
    }

    @Test
    public void testPurchaseTurnsPremiumOnThenRatingAndTheGatedActionRun() throws Exception {
        ActivityController<MainActivity> controller = startHome();
        MainActivity main = controller.get();
        // The purchase handed over is unacknowledged, so the zero pending count below means the
        // acknowledge finished within buyWeekly's idle.
        buyWeekly(openUpgradeScreen(main));
        assertTrue(premium(main));
        assertEquals(0, main.getPrefInt("num_item_need_acknowledge"));

        // Thank-you dialog, then the in-app review (due: never asked) through the review stand-in
        idleFor(400);
        // The 400 ms step above covers the delay before the thank-you dialog appears.
        Dialog thanks = ShadowDialog.getLatestDialog();
        assertTrue(thanks instanceof ThanksDialog && thanks.isShowing());
        // OK on the thank-you dialog leads to the review. After 150 ms the app is stored as rated
        // with a positive request time, and no activity has started because the review stayed
        // in-app.
        thanks.findViewById(R.id.btnOk).performClick();
        idleFor(150);
        assertTrue(main.getPrefBoolean("pref_is_rated"));
        assertTrue(main.getPrefLong("time_rq_in_app_review") > 0);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(shown(main) instanceof HomeFragment);

        // Buying again only checks the owned plan; the review was just asked, so the store page opens
        buyWeeklyOwned(openUpgradeScreen(main));
        // The same 400 ms and 150 ms steps as after the first purchase. This time the outcome
        // differs because time_rq_in_app_review was set moments ago, so OK opens the store listing
        // for this package instead.
        idleFor(400);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        idleFor(150);
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=" + main.getPackageName(), store.getDataString());

        View option = backHomeOption(main);
        // Premium now, so the same tap selects the option and stores it, and no notice appears.
        option.performClick();
        assertTrue(option.isSelected());
        assertTrue(main.getPrefBoolean("live_wp_enable_change_when_back_home"));
        assertFalse(main.noticeDialog != null && main.noticeDialog.isShowing());

        // The next check finds the purchase acknowledged: premium stays and nothing is pending
        controller.pause().resume();
        // queryDone confirms the resume check ran to its end before the premium flag and the
        // pending count are read.
        ShadowLooper.idleMainLooper();
        assertTrue(main.queryDone);
        assertTrue(premium(main));
        assertEquals(0, main.getPrefInt("num_item_need_acknowledge"));
        assertNull(main.expiredDialog);
    }

    @Test
    public void withNothingOwnedPremiumIsRevokedAndTheExpiredDialogShows() throws Exception {
        ActivityController<MainActivity> controller = startHome();
        MainActivity main = controller.get();
        EmptyStateFragment upgrade = openUpgradeScreen(main);
        // The owned purchase stays set until it is cleared further down, so premium is revoked
        // only by the resume check that finds nothing.
        buyWeekly(upgrade);
        assertTrue(premium(main));
        upgrade.getView().findViewById(R.id.btnClose).performClick();

        assertTrue(shown(main) instanceof HomeFragment);
        // The paid week has passed before the store is asked again: the gate is closed
        main.putPrefLong("expiry_time_premium", System.currentTimeMillis() - 1);
        // Only expiry_time_premium changed since the purchase, and it is one millisecond in the
        // past, yet the tap now shows the notice and the option is not stored. The gate therefore
        // compares that time with the clock, with no store query involved.
        backHomeOption(main).performClick();
        assertTrue(main.noticeDialog.isShowing());
        assertFalse(main.getPrefBoolean("live_wp_enable_change_when_back_home"));
        main.noticeDialog.dismiss();

        // With nothing owned, the resume check finds no purchase for a user who bought before. It
        // clears premium and shows the expired alert, whose message is checked below.
        i8.setOwnedPurchasesForTest(null);
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        assertFalse(premium(main));
        AlertDialog expired = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(expired);
        assertEquals(main.getString(R.string.msg_subs_expired), shadowOf(expired).getMessage().toString());
        // The positive button opens the store's subscriptions page, checked by the start of the
        // intent's data string.
        expired.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent subscriptions = shadowOf(main).getNextStartedActivity();
        assertTrue(subscriptions.getDataString().startsWith("https://play.google.com/store/account/subscriptions"));

        // Premium was cleared by the resume check, so the gate shows the notice again.
        backHomeOption(main).performClick();
        assertTrue(main.noticeDialog.isShowing());
    }

    @Test
    public void aFailedAcknowledgeIsRetriedAtTheNextResume() throws Exception {
        ActivityController<MainActivity> controller = startHome();
        MainActivity main = controller.get();
        // Set before the tap, so the buy finds the plan already owned and goes straight to
        // checking it rather than waiting for a new purchase.
        i8.setOwnedPurchasesForTest(Collections.singletonList(weeklyPurchase()));
        EmptyStateFragment upgrade = openUpgradeScreen(main);
        upgrade.getView().findViewById(R.id.btnBuyWeekly).performClick();
        // The owned purchase is found, then the store loses it before the acknowledge
        shadowOf(Looper.getMainLooper()).runOneTask();
        // Cleared after the query task and before the remaining tasks run, so the acknowledge that
        // follows fails.
        i8.setOwnedPurchasesForTest(null);
        ShadowLooper.idleMainLooper();
        // The failed acknowledge leaves premium off with one item counted as pending. purchaseBusy
        // is false, so the flow was released rather than left waiting.
        assertFalse(premium(main));
        assertEquals(1, main.getPrefInt("num_item_need_acknowledge"));
        assertFalse(main.purchaseBusy);

        // With the purchase owned again, the resume check retries the pending acknowledge: premium
        // turns on and the count drops from 1 to 0.
        i8.setOwnedPurchasesForTest(Collections.singletonList(weeklyPurchase()));
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        assertTrue(premium(main));
        assertEquals(0, main.getPrefInt("num_item_need_acknowledge"));
    }
}
