/*
 * Covers the leaderboard's period tabs and the pinned bar for the signed-in user's own rank, the
 * profile screen with its stats, a static page and logout, profile editing with validation and
 * saving, and support ticket submission. Tests sign in a chosen test user and wait on idleUntil
 * for asynchronous content. To check saved data they read the server back through post rather than
 * relying on the screen. The support test inspects the tickets recorded by ApiServer to check what
 * was sent.
 */
package com.bravomex.snbattlezone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.bravomex.snbattlezone.classes.SessionManager;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import apistub.ApiServer;

/** Leaderboard, profile with static pages and logout, edit profile, support. */
public class ProfileTest extends AppTestBase {

    @Test
    public void leaderboardShowsPodiumListAndPinsOwnRank() throws Exception {
        signIn("uid-player");
        LeaderboardActivity board = launch(LeaderboardActivity.class);
        // The Today tab is clicked first. The pinned self bar appearing is the signal that its
        // data has arrived.
        click(board, R.id.tabToday);
        idleUntil(() -> board.findViewById(R.id.pinnedSelfBar).getVisibility() == View.VISIBLE);
        assertEquals("ace_sniper", text(board, R.id.rank1Name));
        assertEquals("300", text(board, R.id.rank1Earnings));
        RecyclerView rest = board.findViewById(R.id.rvLeaderboard);
        // The list below the podium holds two entries, and the user's own rank #5 is shown in the
        // pinned bar.
        assertEquals(2, count(rest));
        assertEquals("#5", text(board, R.id.tvSelfRankNumber));

        List<RecyclerView.Adapter<?>> shown = listsShownOn(rest);
        click(board, R.id.tabWeekly);
        click(board, R.id.tabAllTime); // before the weekly reply: that reply must not be shown
        idleUntil(() -> "blaze".equals(text(board, R.id.rank1Name)));
        // The short extra idle gives a late weekly reply time to land, so the single-adapter check
        // would catch it if it were drawn.
        idleFor(300);
        assertEquals(1, shown.size());
        // The period label and the podium earnings both come from the all-time data.
        assertEquals("All-time rankings", text(board, R.id.tvPeriodRange));
        assertEquals("940", text(board, R.id.rank1Earnings));
    }

    @Test
    public void podiumUserIsNotPinnedAndUnrankedUserIsMarked() throws Exception {
        // A user on the podium gets no pinned bar. A user absent from the rankings gets the bar
        // with Unranked in place of a number.
        signIn("uid-ace");
        LeaderboardActivity top = launch(LeaderboardActivity.class);
        click(top, R.id.tabToday);
        idleUntil(() -> "ace_sniper".equals(text(top, R.id.rank1Name)));
        assertEquals(View.GONE, top.findViewById(R.id.pinnedSelfBar).getVisibility());

        signIn("uid-blocked");
        LeaderboardActivity unranked = launch(LeaderboardActivity.class);
        click(unranked, R.id.tabToday);
        idleUntil(() -> unranked.findViewById(R.id.pinnedSelfBar).getVisibility() == View.VISIBLE);
        assertEquals("Unranked", text(unranked, R.id.tvSelfRankNumber));
    }

    @Test
    public void profileShowsStatsOpensPagesAndLogsOutAfterConfirming() throws Exception {
        signIn("uid-player");
        ProfileActivity profile = launch(ProfileActivity.class);
        idleUntil(() -> profile.findViewById(R.id.scrollContent).getVisibility() == View.VISIBLE);
        // The account id carries an ID: prefix. The played count and earnings come from the same
        // profile load.
        assertEquals("ID: SNB000001", text(profile, R.id.tvAccountId));
        assertEquals("2", text(profile, R.id.tvPlayedCount));
        assertEquals("12", text(profile, R.id.tvTotalEarnings));

        click(profile, R.id.menuAboutUs);
        StaticPageActivity page = (StaticPageActivity) follow(profile);
        assertEquals("About Us", text(page, R.id.tvTitle));
        idleUntil(() -> text(page, R.id.tvContent).contains("daily mobile esports tournaments"));

        // Logout asks for confirmation first. Only the confirm button in the dialog clears the
        // session and starts LoginActivity.
        click(profile, R.id.btnLogout);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.findViewById(R.id.btnConfirmLogout).performClick();
        Intent next = shadowOf(profile).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(new SessionManager(RuntimeEnvironment.getApplication()).isLoggedIn());
    }

    @Test
    public void editProfileChecksNameAndPhoneThenSaves() throws Exception {
        JSONObject me = signIn("uid-player");
        EditProfileActivity edit = launch(EditProfileActivity.class);
        // Waiting for the loaded name ensures the form is filled from the server before the test
        // overwrites its fields.
        idleUntil(() -> "Demo Player".equals(text(edit, R.id.etFullName)));
        assertEquals("player@snbattlezone.test", text(edit, R.id.tvEmailReadonly));
        // A one-letter name sets an error on the EditText itself rather than on a layout, and
        // nothing is saved.
        type(edit, R.id.etFullName, "D");
        click(edit, R.id.btnSaveProfile);
        assertEquals("Enter a valid name", ((EditText) edit.findViewById(R.id.etFullName)).getError().toString());
        type(edit, R.id.etFullName, "Demo Champion");
        // A five-digit phone is refused as well. A ten-digit one passes, and saving finishes the
        // activity with a toast.
        type(edit, R.id.etPhone, "12345");
        click(edit, R.id.btnSaveProfile);
        assertTrue(((EditText) edit.findViewById(R.id.etPhone)).getError() != null);
        type(edit, R.id.etPhone, "9876543210");
        click(edit, R.id.btnSaveProfile);
        idleUntil(edit::isFinishing);
        assertEquals("Profile updated successfully", toast());
        // The saved values are read back through get_profile_full to confirm the server stored
        // them.
        JSONObject saved = post("get_profile_full", new JSONObject().put("user_id", me.getInt("id"))
                .put("remember_token", me.getString("remember_token"))).getJSONObject("data");
        assertEquals("9876543210", saved.getString("phone"));
        assertEquals("Demo Champion", saved.getString("full_name"));

        // A second edit changes only the name. The phone read back must still be the earlier one,
        // so saving one field keeps the others.
        EditProfileActivity rename = launch(EditProfileActivity.class);
        idleUntil(() -> "9876543210".equals(text(rename, R.id.etPhone)));
        type(rename, R.id.etFullName, "Demo Legend");
        click(rename, R.id.btnSaveProfile);
        idleUntil(rename::isFinishing);
        assertEquals("9876543210", post("get_profile_full", new JSONObject().put("user_id", me.getInt("id"))
                .put("remember_token", me.getString("remember_token"))).getJSONObject("data").getString("phone"));
    }

    @Test
    public void supportListsChannelsAndSubmitsCompleteTickets() throws Exception {
        signIn("uid-player");
        SupportActivity support = launch(SupportActivity.class);
        // The form is used only after all four contact channels have loaded.
        idleUntil(() -> ((ViewGroup) support.findViewById(R.id.contactChannelsContainer)).getChildCount() == 4);
        // Submitting the empty form gives a toast at once, with no wait.
        click(support, R.id.btnSubmitTicket);
        assertEquals("Please fill in all fields", toast());
        type(support, R.id.etFullName, "Demo Player");
        type(support, R.id.etContact, "player@snbattlezone.test");
        type(support, R.id.etMessage, "My deposit is not showing");
        // The Technical chip sets the ticket's project_type, which is checked on the first ticket
        // ApiServer recorded. The message field is cleared after a successful submit.
        click(support, R.id.chipTechnical);
        click(support, R.id.btnSubmitTicket);
        idleUntil(() -> toast().startsWith("Ticket #1 submitted"));
        assertEquals("Technical", ApiServer.platform().tickets().get(0).getString("project_type"));
        assertEquals("", text(support, R.id.etMessage));
    }
}
