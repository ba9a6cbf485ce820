/*
 * Checks the signed-in browsing screens: the dashboard's profile header, sliders, announcements,
 * check-in badge, shortcut buttons and update dialog, the category grid, and the tournament list
 * with its status tabs. Each test signs in a test user, launches a screen and waits on an
 * idleUntil condition covering every asynchronous part it will assert, then reads views by id or
 * from RecyclerView rows. The update test edits the platform's update record in ApiServer before
 * launching, so the dashboard sees a newer version.
 */
package com.bravomex.snbattlezone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import apistub.ApiServer;

/** Dashboard, categories, tournaments, update prompt. */
public class BrowseTest extends AppTestBase {

    @Test
    public void dashboardShowsProfileSlidersAnnouncementsAndCheckin() throws Exception {
        signIn("uid-player");
        DashboardActivity dash = launch(DashboardActivity.class);
        ViewPager2 sliders = dash.findViewById(R.id.vpNewsSlider);
        // The wait covers three separate loads at once: the announcement flipper reaching two
        // children, the check-in container showing, and the slider adapter being set.
        idleUntil(() -> ((ViewFlipper) dash.findViewById(R.id.announcementFlipper)).getChildCount() == 2
                && dash.findViewById(R.id.checkinFloatingContainer).getVisibility() == View.VISIBLE
                && sliders.getAdapter() != null);
        assertEquals("player", text(dash, R.id.tvUsername));
        assertEquals("500", text(dash, R.id.tvHeaderBalance));
        assertEquals("50", text(dash, R.id.tvHeaderDiamonds));
        assertEquals(2, sliders.getAdapter().getItemCount());
        assertEquals("Day 1", text(dash, R.id.tvCheckinStreak));
        // No dialog has appeared, so with the default platform data no update prompt is shown.
        assertTrue(ShadowDialog.getLatestDialog() == null);

        // My Results opens the tournament list limited to joined contests on the completed tab,
        // passing this through the ONLY_JOINED and OPEN_TAB extras.
        click(dash, R.id.btnMyResults);
        Intent mine = shadowOf(dash).getNextStartedActivity();
        assertTrue(mine.getBooleanExtra("ONLY_JOINED", false));
        assertEquals("completed", mine.getStringExtra("OPEN_TAB"));
        idleFor(1000); // the social links and app details arrive with no sign on screen
        click(dash, R.id.btnInstagram);
        assertEquals("https://instagram.com/snbattlezone", shadowOf(dash).getNextStartedActivity().getDataString());
        click(dash, R.id.btnShareApp);
        // Sharing goes through a chooser, so the actual share intent is the EXTRA_INTENT inside
        // the started one, and its text ends with the download link.
        Intent share = shadowOf(dash).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://snbattlezone.test/download"));
    }

    @Test
    public void categoryOpensItsTournaments() throws Exception {
        signIn("uid-player");
        CategoriesActivity categories = launch(CategoriesActivity.class);
        RecyclerView grid = categories.findViewById(R.id.rvCategories);
        // Row 1 is the second category. Clicking it starts TournamentsActivity headed with that
        // category's title and listing its single tournament.
        idleUntil(() -> count(grid) == 2);
        assertEquals("BGMI", text(row(grid, 1), R.id.tvCategoryTitle));
        row(grid, 1).performClick();
        TournamentsActivity list = (TournamentsActivity) follow(categories);
        assertEquals("BGMI", text(list, R.id.tvHeaderTitle));
        RecyclerView cards = list.findViewById(R.id.rvTournaments);
        idleUntil(() -> count(cards) == 1);
        assertEquals("BGMI Squad Showdown", text(row(cards, 0), R.id.tvTournamentTitle));
    }

    @Test
    public void tournamentTabsFilterByStatusAndJoinedOnly() throws Exception {
        signIn("uid-player");
        TournamentsActivity list = launch(TournamentsActivity.class);
        RecyclerView cards = list.findViewById(R.id.rvTournaments);
        idleUntil(() -> count(cards) == 3);
        // The first card shows the fee with the rupee sign, and builds the slot text from joined
        // and total: 2 of 16 joined leaves 16 - 2 = 14.
        assertEquals("₹20", text(row(cards, 0), R.id.tvEntryFee));
        assertEquals("2/16 joined • 14 left", text(row(cards, 0), R.id.tvSlotCount));
        // After two quick tab switches, shown is expected to hold a single adapter, so only the
        // completed tab's reply ends up drawn.
        List<RecyclerView.Adapter<?>> shown = listsShownOn(cards);
        click(list, R.id.tabLive);
        click(list, R.id.tabCompleted); // before the live tab's reply: that reply must not be shown
        idleUntil(() -> count(cards) == 1);
        // The extra idle gives a late live-tab reply time to arrive, so the size check below would
        // catch it.
        idleFor(300);
        assertEquals(1, shown.size());
        row(cards, 0).performClick();
        Intent details = shadowOf(list).getNextStartedActivity();
        // The completed card passes its tournament id and status to the details screen as extras.
        assertEquals(105, details.getIntExtra("tournament_id", -1));
        assertEquals("completed", details.getStringExtra("status"));

        // Launching with ONLY_JOINED titles the screen My Contests. The upcoming tab shows the
        // empty state, while the live tab holds one joined match.
        Intent joinedOnly = new Intent(list, TournamentsActivity.class).putExtra("ONLY_JOINED", true).putExtra("OPEN_TAB", "upcoming");
        TournamentsActivity mine = launch(TournamentsActivity.class, joinedOnly);
        idleUntil(() -> mine.findViewById(R.id.tvEmptyState).getVisibility() == View.VISIBLE);
        assertEquals("My Contests", text(mine, R.id.tvHeaderTitle));
        click(mine, R.id.tabLive);
        RecyclerView live = mine.findViewById(R.id.rvTournaments);
        idleUntil(() -> count(live) == 1);
        assertEquals("Free Fire Live Solo", text(row(live, 0), R.id.tvTournamentTitle));
    }

    @Test
    public void newerVersionShowsUpdatePromptThatOpensTheLink() throws Exception {
        // Raising the version code on the platform's update record before the dashboard loads
        // makes it show the update dialog with that version name. Update Now then opens the
        // download link.
        ApiServer.platform().update.put("version_code", 8).put("version_name", "1.2.6");
        signIn("uid-player");
        DashboardActivity dash = launch(DashboardActivity.class);
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals("Version 1.2.6", ((TextView) prompt.findViewById(R.id.tvVersionName)).getText().toString());
        prompt.findViewById(R.id.btnUpdateNow).performClick();
        assertEquals("https://snbattlezone.test/download", shadowOf(dash).getNextStartedActivity().getDataString());
    }
}
