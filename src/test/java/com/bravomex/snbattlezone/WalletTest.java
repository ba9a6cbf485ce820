/*
 * Drives the wallet screens against the server and checks both their texts and the balances that
 * SessionManager keeps. The flows are adding cash through a UPI order, a Steam gift-card
 * withdrawal, five rewarded ads, a promo code entered twice and one daily check-in. Each test
 * signs in first and then waits with idleUntil on a visible text, a toast or a list size, because
 * replies arrive asynchronously. The player starts with 500 in the wallet and 50 diamonds; the
 * expected values below are derived from those numbers.
 */
package com.bravomex.snbattlezone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.Uri;
import android.view.View;
import android.widget.GridLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkDispatcher;
import com.bravomex.snbattlezone.classes.SessionManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import apistub.TestPayments;

/** Wallet and add cash, gift-card withdrawal, diamonds for ads, promo codes, daily check-in. */
public class WalletTest extends AppTestBase {

    private static double diamonds() {
        return new SessionManager(RuntimeEnvironment.getApplication()).getDiamonds();
    }

    private static long networkThreads() {
        // Counts every live Volley NetworkDispatcher thread in the whole JVM, so threads left over
        // from earlier screens are counted too. For that reason only the drop is compared, never
        // an absolute number.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    @Test
    public void addCashIsCreditedOnlyOncePaid() throws Exception {
        signIn("uid-player");
        WalletActivity wallet = launch(WalletActivity.class);
        idleUntil(() -> "500.00".equals(text(wallet, R.id.tvWalletBalance)));
        click(wallet, R.id.btnAddCash);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.chip100).performClick();
        dialog.findViewById(R.id.btnCreateOrder).performClick();
        idleUntil(() -> dialog.findViewById(R.id.paymentActionArea).getVisibility() == View.VISIBLE);
        dialog.findViewById(R.id.btnPayUpi).performClick();
        // The UPI link comes from the intent that the pay button starts. Its am parameter carries
        // the chosen chip amount of 100, and its tn parameter carries the order id that markPaid
        // needs later.
        Uri upi = shadowOf(wallet).getNextStartedActivity().getData();
        assertEquals("upi", upi.getScheme());
        assertEquals("100.0", upi.getQueryParameter("am"));

        // The first confirmation must fail because nothing has marked the order as paid yet. Only
        // after markPaid does the same button credit the wallet, which takes 500.00 to 600.00.
        dialog.findViewById(R.id.btnConfirmPayment).performClick();
        idleUntil(() -> toast() != null && toast().startsWith("Payment not received"));
        TestPayments.markPaid(upi.getQueryParameter("tn"));
        dialog.findViewById(R.id.btnConfirmPayment).performClick();
        idleUntil(() -> "600.00".equals(text(wallet, R.id.tvWalletBalance)));
        RecyclerView activity = wallet.findViewById(R.id.rvTransactions);
        // The first row of the list must be the credit that was just made, shown with a plus sign
        // and two decimals.
        assertEquals("+₹100.00", text(row(activity, 0), R.id.tvTxnAmount));
    }

    @Test
    public void giftCardWithdrawalHoldsLimitsAndBalance() throws Exception {
        signIn("uid-player");
        ActivityController<WithdrawActivity> screen = Robolectric.buildActivity(WithdrawActivity.class).setup();
        WithdrawActivity withdraw = screen.get();
        idleUntil(() -> "Min: 100 | Max: 5000".equals(text(withdraw, R.id.tvWithdrawLimitsNote)));
        type(withdraw, R.id.etWithdrawAmount, "50");
        click(withdraw, R.id.btnSubmitWithdrawal);
        // 50 is below the minimum of 100 shown in the limits note. 600 is within the 5000 maximum
        // but above the 500 balance. Each case therefore gets its own message.
        assertEquals("Minimum withdrawal is 100.0 balance", toast());
        type(withdraw, R.id.etWithdrawAmount, "600");
        click(withdraw, R.id.btnSubmitWithdrawal);
        assertEquals("Insufficient wallet balance", toast());

        click(withdraw, R.id.cardSteam);
        type(withdraw, R.id.etWithdrawAmount, "200");
        // A 200 withdrawal for a Steam card previews as ₹20.00, a tenth of the wallet amount.
        assertEquals("₹20.00", text(withdraw, R.id.tvConversionPreview));
        click(withdraw, R.id.btnSubmitWithdrawal);
        // The balance drops by the 200 withdrawn, from 500 to 300, and the request then appears
        // once in the history as PENDING.
        idleUntil(() -> "300.00".equals(text(withdraw, R.id.tvAvailableBalance)));
        RecyclerView history = withdraw.findViewById(R.id.rvWithdrawals);
        idleUntil(() -> count(history) == 1);
        assertEquals("PENDING", text(row(history, 0), R.id.tvStatus));
        assertEquals("Steam Card", text(row(history, 0), R.id.tvGiftCardType));

        long open = networkThreads();
        screen.destroy();
        idleUntil(() -> networkThreads() <= open - 4); // the screen's four network threads end with it
    }

    @Test
    public void watchingAdsCreditsDiamondsUpToTheDailyLimit() throws Exception {
        signIn("uid-player");
        DiamondDepositActivity ads = launch(DiamondDepositActivity.class);
        idleUntil(() -> "0 / 5".equals(text(ads, R.id.tvAdsWatchedCount)));
        idleFor(500); // onCreate and onResume both ask for the status; let the second reply land
        // Each click waits for the counter to read "n / 5" before the next click, so no two
        // rewards are ever in flight at once.
        for (int watched = 1; watched <= 5; watched++) {
            String expected = watched + " / 5";
            click(ads, R.id.btnWatchAd);
            idleUntil(() -> expected.equals(text(ads, R.id.tvAdsWatchedCount)));
        }
        // 52.5 is the starting 50 diamonds plus five rewards of 0.5 each.
        assertEquals(52.5, diamonds(), 0.001);
        // After the fifth ad, the limit notice takes the place of the watch button.
        assertEquals(View.VISIBLE, ads.findViewById(R.id.limitReachedNotice).getVisibility());
        assertEquals(View.GONE, ads.findViewById(R.id.btnWatchAd).getVisibility());
    }

    @Test
    public void promoCodeRedeemsOncePerUser() throws Exception {
        signIn("uid-player");
        PromoCodeActivity promo = launch(PromoCodeActivity.class);
        type(promo, R.id.etPromoCode, "WELCOME50");
        click(promo, R.id.btnRedeemCode);
        RecyclerView history = promo.findViewById(R.id.rvPromoHistory);
        idleUntil(() -> count(history) == 1);
        // WELCOME50 is worth 50 diamonds, which takes the balance from 50 to 100.
        assertEquals(100.0, diamonds(), 0.001);
        assertEquals("+50 💎", text(row(history, 0), R.id.tvDiamondsAwarded));

        // The lower-case retry must count as the same code, so it is refused and the balance stays
        // at 100.
        type(promo, R.id.etPromoCode, "welcome50");
        click(promo, R.id.btnRedeemCode);
        idleUntil(() -> "You have already used this code".equals(toast()));
        assertEquals(100.0, diamonds(), 0.001);
    }

    @Test
    public void checkinClaimsTodayOnceAndGrowsTheStreak() throws Exception {
        JSONObject me = signIn("uid-player");
        DailyCheckinActivity checkin = launch(DailyCheckinActivity.class);
        GridLayout grid = checkin.findViewById(R.id.checkinGrid);
        // Seven cells in the grid show that the check-in status has loaded.
        idleUntil(() -> grid.getChildCount() == 7);
        assertEquals("CLAIM REWARD", text(checkin, R.id.btnClaimReward));
        click(checkin, R.id.btnClaimReward);
        idleUntil(() -> "COME BACK TOMORROW".equals(text(checkin, R.id.btnClaimReward)));
        assertFalse(checkin.findViewById(R.id.btnClaimReward).isEnabled());
        // 52.0 is the starting 50 plus a first-day reward of 2.
        assertEquals(52.0, diamonds(), 0.001);
        // A second claim on the same day, made straight to the server, must fail, and the streak
        // must stay at 1.
        JSONObject again = post("claim_checkin_reward", new JSONObject().put("user_id", me.getInt("id"))
                .put("remember_token", me.getString("remember_token")));
        assertFalse(again.getBoolean("success"));
        JSONObject status = post("get_checkin_status", new JSONObject().put("user_id", me.getInt("id"))
                .put("remember_token", me.getString("remember_token"))).getJSONObject("data");
        assertEquals(1, status.getInt("current_streak"));
    }
}
