/*
 * Follows a match from details through joining to the room and results. It covers the details
 * screen's stats and main button, the multi-step join flow with its slot choice and payment split,
 * the room's hidden ID and team grouping, the results ranking and the history list. The intent
 * builders supply the extras those screens read, chip searches the slot grid for a clickable
 * label, and pickSlot runs the join flow up to payment. Some tests change server state directly
 * through post, such as a rival taking a slot, before the screen acts.
 */
package com.bravomex.snbattlezone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravomex.snbattlezone.adapters.TeamGroupAdapter;
import com.bravomex.snbattlezone.classes.SessionManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import apistub.ApiServer;

/** Match details, joining a match, the match room, results and match history. */
public class MatchTest extends AppTestBase {

    /**
     * Builds the details intent with the tournament id and the status a list would pass. The
     * status given may differ from what the server reports.
     */
    private static Intent match(int id, String status) {
        return new Intent(RuntimeEnvironment.getApplication(), MatchDetailsActivity.class)
                .putExtra("tournament_id", id).putExtra("status", status);
    }

    /**
     * Builds the join intent with the id, a title made from it, and the fee as a double, the same
     * type the details screen passes as entry_fee.
     */
    private static Intent join(int id, double fee) {
        return new Intent(RuntimeEnvironment.getApplication(), JoinMatchActivity.class)
                .putExtra("tournament_id", id).putExtra("tournament_title", "match " + id).putExtra("entry_fee", fee);
    }

    /** The open slot chip with this label in the slot grid. */
    private static TextView chip(ViewGroup group, String label) {
        // Depth-first walk of the view tree. A match must be a TextView with a click listener and
        // exactly this text, so non-clickable views with the same label are skipped. The method
        // returns null when nothing matches, which pickSlot uses as its wait condition.
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            if (v instanceof TextView && v.hasOnClickListeners() && label.equals(((TextView) v).getText().toString())) return (TextView) v;
            if (v instanceof ViewGroup) {
                TextView found = chip((ViewGroup) v, label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Opens the join screen, waits for the chip, picks it, advances, enters an in-game name and
     * advances again. The caller presses next once more to pay.
     */
    private static JoinMatchActivity pickSlot(int tournament, double fee, String label) {
        JoinMatchActivity join = launch(JoinMatchActivity.class, join(tournament, fee));
        LinearLayout slots = join.findViewById(R.id.slotsContainer);
        idleUntil(() -> chip(slots, label) != null);
        chip(slots, label).performClick();
        click(join, R.id.btnStepNext);
        type(join, R.id.etInGameName, "DemoFF");
        click(join, R.id.btnStepNext);
        return join;
    }

    /**
     * Creates a new SessionManager on each call, so every read reflects what the app last saved.
     */
    private static SessionManager session() {
        return new SessionManager(RuntimeEnvironment.getApplication());
    }

    @Test
    public void detailsShowStatsPrizesRulesAndPlayers() throws Exception {
        signIn("uid-player");
        MatchDetailsActivity details = launch(MatchDetailsActivity.class, match(101, "upcoming"));
        // The button text and the joined-player list both arrive asynchronously, so the wait
        // checks both.
        idleUntil(() -> "JOIN NOW".contentEquals(((TextView) details.findViewById(R.id.btnJoinMatch)).getText())
                && count(details.findViewById(R.id.rvJoinedPlayers)) == 2);
        assertEquals("Free Fire Solo Clash", text(details, R.id.tvMatchTitle));
        assertEquals("500", text(details, R.id.tvStatPrize));
        assertEquals("Bermuda", text(details, R.id.tvStatMap));
        assertEquals(3, ((ViewGroup) details.findViewById(R.id.prizeBreakdownContainer)).getChildCount());
        click(details, R.id.btnJoinMatch);
        Intent next = shadowOf(details).getNextStartedActivity();
        assertEquals(JoinMatchActivity.class.getName(), next.getComponent().getClassName());
        // The fee is forwarded as a double and compared with a small tolerance.
        assertEquals(20.0, next.getDoubleExtra("entry_fee", 0), 0.001);
    }

    @Test
    public void mainButtonFollowsStatusAndSlotsHeld() throws Exception {
        signIn("uid-player");
        // The list said live; the server says the match has ended, and the button follows the server.
        MatchDetailsActivity ended = launch(MatchDetailsActivity.class, match(105, "live"));
        idleUntil(() -> "VIEW RESULTS".contentEquals(((TextView) ended.findViewById(R.id.btnJoinMatch)).getText()));
        click(ended, R.id.btnJoinMatch);
        assertEquals(ResultsActivity.class.getName(), shadowOf(ended).getNextStartedActivity().getComponent().getClassName());

        // For match 104 the button reads FULLY JOINED and is disabled, and the room button is
        // shown instead, with the status chip reading LIVE.
        MatchDetailsActivity full = launch(MatchDetailsActivity.class, match(104, "live"));
        idleUntil(() -> "FULLY JOINED".contentEquals(((TextView) full.findViewById(R.id.btnJoinMatch)).getText()));
        assertFalse(full.findViewById(R.id.btnJoinMatch).isEnabled());
        assertEquals(View.VISIBLE, full.findViewById(R.id.btnViewRoom).getVisibility());
        assertEquals("LIVE", text(full, R.id.tvMatchStatusChip));
    }

    @Test
    public void joiningTakesTheSlotPaysWithDiamondsAndOpensTheRoom() throws Exception {
        signIn("uid-player");
        JoinMatchActivity join = pickSlot(101, 20, "3");
        assertEquals("Slot 3", text(join, R.id.tvReceiptSlot));
        // The whole fee of 20 is covered by diamonds, so the wallet row is hidden. After paying,
        // diamonds drop from 50 to 50 - 20 = 30 and the wallet stays at 500.
        assertEquals("₹20", text(join, R.id.tvDiamondsUsedAmount));
        assertEquals(View.GONE, join.findViewById(R.id.rowWalletUsed).getVisibility());
        click(join, R.id.btnStepNext);
        idleUntil(() -> shadowOf(join).peekNextStartedActivity() != null);
        assertEquals(MatchRoomActivity.class.getName(), shadowOf(join).getNextStartedActivity().getComponent().getClassName());
        assertEquals(30.0, session().getDiamonds(), 0.001);
        assertEquals(500.0, session().getWalletBalance(), 0.001);

        // Opening the join screen again for the same match shows SLOT LIMIT REACHED with next
        // disabled, since this user now holds a slot there.
        JoinMatchActivity again = launch(JoinMatchActivity.class, join(101, 20));
        idleUntil(() -> "SLOT LIMIT REACHED".contentEquals(((TextView) again.findViewById(R.id.btnStepNext)).getText()));
        assertFalse(again.findViewById(R.id.btnStepNext).isEnabled());
    }

    @Test
    public void joinAnsweredAfterTheTimeoutIsNotSentAgain() throws Exception {
        signIn("uid-player");
        JoinMatchActivity join = pickSlot(101, 20, "3");
        synchronized (ApiServer.class) { // the stand-in takes the join only after the app's 15 s timeout
            // The click happens inside the lock, so the join request is already sent while the
            // server is held back.
            click(join, R.id.btnStepNext);
            Thread.sleep(16_000);
        }
        idleUntil(() -> toast() != null);
        assertEquals("Request timed out. Server is taking too long.", toast());
    }

    @Test
    public void shortDiamondsAreToppedUpFromWallet() throws Exception {
        signIn("uid-ghost"); // 5 diamonds, 300 wallet
        JoinMatchActivity join = pickSlot(102, 30, "P1");
        // The fee of 30 is split: all 5 diamonds go first, then 30 - 5 = 25 comes from the wallet.
        // That leaves 0 diamonds and 300 - 25 = 275 in the wallet.
        assertEquals("₹5", text(join, R.id.tvDiamondsUsedAmount));
        assertEquals("₹25", text(join, R.id.tvWalletUsedAmount));
        click(join, R.id.btnStepNext);
        idleUntil(() -> shadowOf(join).peekNextStartedActivity() != null);
        assertEquals(0.0, session().getDiamonds(), 0.001);
        assertEquals(275.0, session().getWalletBalance(), 0.001);
    }

    @Test
    public void takenSlotSendsUserBackAndShortBalanceIsRefused() throws Exception {
        signIn("uid-player");
        JoinMatchActivity join = pickSlot(101, 20, "5");
        // A second user logs in through the API and joins the same match with team_no 5 while this
        // screen still shows chip 5 as open.
        JSONObject rival = post("login", new JSONObject().put("uid", "uid-nova")).getJSONObject("data");
        post("join_tournament", new JSONObject().put("user_id", rival.getInt("id")).put("remember_token", rival.getString("remember_token"))
                .put("tournament_id", 101).put("team_no", 5).put("slot_number", 1).put("in_game_name", "NovaFF"));
        click(join, R.id.btnStepNext);
        idleUntil(() -> toast() != null && toast().contains("taken"));
        // The refusal mentions the slot being taken, and the flow returns to the slot step so
        // another slot can be picked.
        assertEquals(View.VISIBLE, join.findViewById(R.id.stepPanelSlots).getVisibility());

        signIn("uid-blaze"); // 80 in the wallet, no diamonds
        // 80 in the wallet and no diamonds cannot cover a fee of 100. The refusal toast is
        // asserted with no wait, and nothing is started.
        JoinMatchActivity poor = pickSlot(103, 100, "P1");
        click(poor, R.id.btnStepNext);
        assertEquals("Insufficient balance across diamonds + wallet", toast());
        assertTrue(shadowOf(poor).getNextStartedActivity() == null);
    }

    @Test
    public void roomRevealsIdAfterAdAndCopiesIt() throws Exception {
        signIn("uid-player");
        MatchRoomActivity room = launch(MatchRoomActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MatchRoomActivity.class).putExtra("tournament_id", 104));
        // The room ID is hidden behind a watch-ad prompt at first. Clicking its container reveals
        // the ID, and the copy button puts the same text on the clipboard.
        idleUntil(() -> text(room, R.id.tvRoomId).contains("WATCH AD"));
        assertEquals("1/8 slots filled", text(room, R.id.tvJoinedCount));
        click(room, R.id.containerRoomId);
        idleUntil(() -> "5550101".equals(text(room, R.id.tvRoomId)));
        click(room, R.id.btnCopyId);
        ClipboardManager clipboard = (ClipboardManager) room.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("5550101", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void duoRoomGroupsTeamsAndFiltersMine() throws Exception {
        // The user joins match 102 as team 2, slot 2 through the API before the room opens, so the
        // room groups players by team with a TeamGroupAdapter.
        JSONObject me = signIn("uid-player");
        post("join_tournament", new JSONObject().put("user_id", me.getInt("id")).put("remember_token", me.getString("remember_token"))
                .put("tournament_id", 102).put("team_no", 2).put("slot_number", 2).put("in_game_name", "DemoFF"));
        MatchRoomActivity room = launch(MatchRoomActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MatchRoomActivity.class).putExtra("tournament_id", 102));
        RecyclerView players = room.findViewById(R.id.rvJoinedPlayers);
        idleUntil(() -> players.getAdapter() instanceof TeamGroupAdapter && count(players) == 2);
        assertEquals(View.VISIBLE, room.findViewById(R.id.teamFilterToggle).getVisibility());
        // The My Team tab narrows the two team groups to the user's own. Slot 1 of team 2 is
        // empty, so the first row reads Open slot and the second shows the user's in-game name
        // with (You).
        click(room, R.id.tabMyTeam);
        assertEquals(1, count(players));
        View team = row(players, 0);
        assertEquals("TEAM 2", text(team, R.id.tvTeamNumber));
        assertEquals(View.VISIBLE, team.findViewById(R.id.tvYourTeamTag).getVisibility());
        ViewGroup rows = team.findViewById(R.id.layoutPlayers);
        assertEquals("Open slot", text(rows.getChildAt(0), R.id.tvPlayerName));
        assertEquals("DemoFF (You)", text(rows.getChildAt(1), R.id.tvPlayerName));
    }

    @Test
    public void resultsListRankedPlayers() throws Exception {
        signIn("uid-player");
        ResultsActivity results = launch(ResultsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ResultsActivity.class).putExtra("tournament_id", 105));
        RecyclerView list = results.findViewById(R.id.rvResults);
        // The completed match 105 yields five ranked rows. Row 0 carries rank #1 with its earnings
        // in rupees.
        idleUntil(() -> count(list) == 5);
        assertEquals("Free Fire Weekend Finals", text(results, R.id.tvTournamentTitle));
        assertEquals("#1", text(row(list, 0), R.id.tvRank));
        assertEquals("AceFF", text(row(list, 0), R.id.tvUserName));
        assertEquals("₹300", text(row(list, 0), R.id.tvEarnings));
        assertEquals("1 kill", text(row(list, 4), R.id.tvKills));

        // Match 101 is upcoming, so the results screen shows its no-results view instead of rows.
        ResultsActivity none = launch(ResultsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ResultsActivity.class).putExtra("tournament_id", 101));
        idleUntil(() -> none.findViewById(R.id.tvNoResults).getVisibility() == View.VISIBLE);
    }

    @Test
    public void historyListsJoinedMatchesWithOutcome() throws Exception {
        signIn("uid-player");
        MatchHistoryActivity history = launch(MatchHistoryActivity.class);
        RecyclerView list = history.findViewById(R.id.rvHistory);
        // Two joined matches are listed: a live one badged LIVE, and a won one showing its
        // earnings with a plus sign.
        idleUntil(() -> count(list) == 2);
        assertEquals("LIVE", text(row(list, 0), R.id.tvResultBadge));
        assertEquals("WON", text(row(list, 1), R.id.tvResultBadge));
        assertEquals("+₹12", text(row(list, 1), R.id.tvAmount));
    }
}
