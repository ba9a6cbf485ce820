/*
 * Checks what MainActivity does with the stored session when the server answers. No session leads
 * to login, and a session the server accepts leads to the dashboard with the server's balances. A
 * token the server rejects clears the session, and a blocked account gets a dialog instead of a
 * new screen. startedFrom waits until the screen either starts an activity or shows a dialog, then
 * returns the started class, or null when only a dialog appeared.
 */
package com.bravomex.snbattlezone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.bravomex.snbattlezone.classes.SessionManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Start and the block dialog. */
public class StartTest extends AppTestBase {

    private Class<?> startedFrom(MainActivity main) {
        // Waiting for either event keeps the blocked case from hanging, because that path shows a
        // dialog and starts nothing. getNextStartedActivity then consumes the intent, so a second
        // call would not see it again.
        idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null || ShadowDialog.getLatestDialog() != null);
        Intent next = shadowOf(main).getNextStartedActivity();
        try {
            return next == null ? null : Class.forName(next.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void loggedOutUserIsHandedToLogin() {
        MainActivity main = launch(MainActivity.class);
        assertEquals("v1.2.5", text(main, R.id.tvVersion));
        assertEquals(LoginActivity.class, startedFrom(main));
    }

    @Test
    public void verifiedSessionOpensDashboardWithServerBalances() throws Exception {
        JSONObject me = signIn("uid-player");
        // 0.5 diamonds per ad: the session must keep the fraction that verify_session reports
        post("watch_ad_reward", new JSONObject().put("user_id", me.getInt("id")).put("remember_token", me.getString("remember_token")));
        assertEquals(DashboardActivity.class, startedFrom(launch(MainActivity.class)));
        // The expected 50.5 needs the half diamond from the one ad to survive in the session. A
        // value stored as a whole number would fail here. The 0.001 tolerance covers
        // floating-point error.
        assertEquals(50.5, new SessionManager(RuntimeEnvironment.getApplication()).getDiamonds(), 0.001);
    }

    @Test
    public void rejectedSessionIsClearedAndGoesToLogin() {
        // The server never issued "stale-token", so verify_session rejects it, and the app must
        // both send the user to login and clear this saved session.
        new SessionManager(RuntimeEnvironment.getApplication()).saveSession(1, "player", "Demo Player",
                "player@snbattlezone.test", "stale-token", 500, 50);
        assertEquals(LoginActivity.class, startedFrom(launch(MainActivity.class)));
        assertFalse(new SessionManager(RuntimeEnvironment.getApplication()).isLoggedIn());
    }

    @Test
    public void blockedUserSeesBlockDialogAndCanContactSupport() throws Exception {
        signIn("uid-blocked");
        // This test builds the screen through a controller rather than launch so that it can
        // destroy this exact screen later.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = screen.get();
        // Null means the blocked path started no activity and only showed the dialog.
        assertNull(startedFrom(main));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Use of hacks in a tournament", ((TextView) dialog.findViewById(R.id.tvBlockReason)).getText().toString());
        idleFor(500);
        dialog.findViewById(R.id.btnContactSupport).performClick();
        // The support button starts its ACTION_VIEW intent through the activity, so the intent is
        // read from main's shadow and not from the dialog's.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://t.me/snbattlezone_support", open.getDataString());

        screen.destroy(); // the dialog goes with its screen, and the next screen shows it again
        launch(MainActivity.class);
        // Waits until a new dialog has replaced the old one as the latest, which shows that the
        // second launch builds its own copy.
        idleUntil(() -> ShadowDialog.getLatestDialog() != dialog);
        assertFalse(dialog.isShowing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
