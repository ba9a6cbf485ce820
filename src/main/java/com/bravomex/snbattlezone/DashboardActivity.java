/*
 * Drives the main home screen. onCreate binds the views and shows session-cached user data, then
 * fires independent Volley requests for banners, announcements, check-in status, support, social
 * links, app details and the profile; each callback writes into views or fields of this activity.
 * The shared fields (link URLs, app name and URL, support number) start as defaults and are read
 * later by click handlers, so taps made before a response arrives use those defaults.
 * sliderHandler and sliderRunnable auto-advance the banner pager. onPause stops it, and onResume
 * restarts it while also refreshing the balance, the check-in state and the bottom-bar highlight.
 */
package com.bravomex.snbattlezone;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.viewpager2.widget.ViewPager2;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.bravomex.snbattlezone.adapters.NewsBannerAdapter;
import com.bravomex.snbattlezone.classes.ApiConfig;
import com.bravomex.snbattlezone.classes.BlockManager;
import com.bravomex.snbattlezone.classes.JsonArrayRequestWrapper;
import com.bravomex.snbattlezone.classes.SessionManager;
import com.bravomex.snbattlezone.classes.UnityAdManager;
import com.bravomex.snbattlezone.classes.UpdateManager;
import com.bravomex.snbattlezone.models.SliderImage;
import com.onesignal.Continue;
import com.onesignal.OneSignal;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses one RequestQueue for all of its requests; Volley delivers responses on the main thread, so
 * the callbacks below touch views directly.
 */
public class DashboardActivity extends AppCompatActivity {
    private SessionManager sessionManager;
    private RequestQueue requestQueue;
    private ViewPager2 vpNewsSlider;
    private TabLayout tlIndicator;
    private ViewFlipper announcementFlipper;
    /**
     * Bound to the main looper so sliderRunnable runs on the UI thread; the same handler both
     * posts and cancels it, so removeCallbacks in onPause and onPageSelected finds any pending
     * post.
     */
    private final Handler sliderHandler = new Handler(Looper.getMainLooper());

    private TextView tvUsername, tvHeaderBalance, tvHeaderDiamonds, tvGreeting, tvCheckinStreak;
    /**
     * checkinFloatingContainer is hidden at the start of every check-in load and shown only when
     * the server reports today's reward unclaimed.
     */
    private View checkinFloatingContainer, fabDailyCheckin, dotCheckinUnclaimed;

    /**
     * One indicator and one icon per bottom-bar tab; resetBottomNav hides every indicator and
     * tints every icon inactive, after which callers mark one pair active.
     */
    private View indicatorHome, indicatorContests, indicatorLeaderboard, indicatorWallet, indicatorProfile;
    private ImageView ivHome, ivContests, ivLeaderboard, ivWallet, ivProfile;

    /**
     * Filled by loadSupportSettings; stays empty if that request fails or the key is absent.
     */
    private String supportWhatsapp = "";

    /**
     * Social URLs start empty, so openUrl shows "Link not available" until loadSocialLinks fills
     * them.
     */
    private String urlInstagram = "";
    private String urlTelegram = "";
    private String urlWhatsappChannel = "";
    private String urlYoutube = "";
    
    /**
     * Fallback name and download link read by shareApp; loadAppDetails overwrites both, using
     * these same values when the keys are missing.
     */
    private String appName = "SN BATTLE ZONE";
    private String appUrl = "https://arena-app.example/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_dashboard);

        sessionManager = new SessionManager(this);
        requestQueue = Volley.newRequestQueue(this);

        View mainView = findViewById(R.id.main);
        // Only the top system-bar inset is applied, and it goes to the scroll view rather than the
        // root, so content clears the status bar; returning the insets unchanged lets child views
        // still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(mainView, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            View scrollView = findViewById(R.id.dashboardScroll);
            scrollView.setPadding(0, systemBars.top, 0, 0);
            return insets;
        });

        // Must run before the setup and load calls, because their listeners and callbacks read the
        // view fields, and setupNavigation uses fabDailyCheckin without a null check.
        initViews();
        UnityAdManager.init(this);

        // Requests notification permission; the result is discarded through Continue.none().
        OneSignal.getNotifications().requestPermission(true, Continue.none());
        if (sessionManager.isLoggedIn()) {
            // Only for a logged-in session: sets the OneSignal login to the session user id, then
            // replaces the "user_id" tag with the username.
            OneSignal.login(String.valueOf(sessionManager.getUserId()));
            OneSignal.getUser().removeTag("user_id");
            OneSignal.getUser().addTag("user_id", sessionManager.getUsername());
        }

        // Each loader sends its own request; responses can arrive in any order and none depends on
        // another.
        loadSliders();
        setupNavigation();
        setupCustomBottomNav();
        loadSupportSettings();
        loadCheckinPreview();
        loadAnnouncements();
        loadSocialLinks();
        loadAppDetails();

        UpdateManager.checkForUpdates(this);
        
        // Shows session-cached values at once; refreshWalletBalance overwrites balance and
        // diamonds when the profile response arrives.
        bindUserData();
        refreshWalletBalance();
    }

    private void initViews() {
        vpNewsSlider = findViewById(R.id.vpNewsSlider);
        tlIndicator = findViewById(R.id.tlIndicator);
        announcementFlipper = findViewById(R.id.announcementFlipper);
        tvUsername = findViewById(R.id.tvUsername);
        tvHeaderBalance = findViewById(R.id.tvHeaderBalance);
        tvHeaderDiamonds = findViewById(R.id.tvHeaderDiamonds);
        tvGreeting = findViewById(R.id.tvGreeting);
        checkinFloatingContainer = findViewById(R.id.checkinFloatingContainer);
        fabDailyCheckin = findViewById(R.id.fabDailyCheckin);
        dotCheckinUnclaimed = findViewById(R.id.dotCheckinUnclaimed);
        tvCheckinStreak = findViewById(R.id.tvCheckinStreak);

        indicatorHome = findViewById(R.id.indicatorHome);
        indicatorContests = findViewById(R.id.indicatorContests);
        indicatorLeaderboard = findViewById(R.id.indicatorLeaderboard);
        indicatorWallet = findViewById(R.id.indicatorWallet);
        indicatorProfile = findViewById(R.id.indicatorProfile);

        ivHome = findViewById(R.id.ivHome);
        ivContests = findViewById(R.id.ivContests);
        ivLeaderboard = findViewById(R.id.ivLeaderboard);
        ivWallet = findViewById(R.id.ivWallet);
        ivProfile = findViewById(R.id.ivProfile);

        // Keeps the page on each side of the current one created and laid out.
        if (vpNewsSlider != null) {
            vpNewsSlider.setOffscreenPageLimit(1);
        }
    }

    /**
     * Fills the header from SessionManager alone, with no network call; a null or empty username
     * shows "Guest User".
     */
    private void bindUserData() {
        String username = sessionManager.getUsername();
        if (tvUsername != null) {
            tvUsername.setText(username != null && !username.isEmpty() ? username : "Guest User");
        }
        
        // "0.##" drops trailing zeros and keeps at most two decimals: 100.0 shows "100", 12.5
        // shows "12.5", and 3.456 shows "3.46".
        DecimalFormat df = new DecimalFormat("0.##");
        
        if (tvHeaderBalance != null) {
            tvHeaderBalance.setText(df.format(sessionManager.getWalletBalance()));
        }
        
        if (tvHeaderDiamonds != null) {
            tvHeaderDiamonds.setText(df.format(sessionManager.getDiamonds()));
        }

        if (tvGreeting != null) {
            Calendar calendar = Calendar.getInstance();
            // Uses device local time. Hours 0–11 give Morning, 12–15 Afternoon, 16–20 Evening and
            // 21–23 Night, so 15:59 (hour 15) reads "Good Afternoon,".
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            String greeting;
            if (hour < 12) greeting = "Good Morning,";
            else if (hour < 16) greeting = "Good Afternoon,";
            else if (hour < 21) greeting = "Good Evening,";
            else greeting = "Good Night,";
            tvGreeting.setText(greeting);
        }
    }

    /**
     * Posts the user id and token to the profile endpoint and, on success, stores the new balance
     * and diamonds in the session and the header; runs from onCreate and from every onResume.
     */
    private void refreshWalletBalance() {
        JSONObject postData = new JSONObject();
        try {
            postData.put("user_id", sessionManager.getUserId());
            postData.put("remember_token", sessionManager.getToken());
        } catch (JSONException e) { return; }

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, ApiConfig.GET_PROFILE_URL, postData,
                response -> {
                    try {
                        if (response.getBoolean("success")) {
                            JSONObject data = response.getJSONObject("data");

                            // A blocked account shows the block dialog and returns before any
                            // balance is stored or displayed; a missing flag counts as not
                            // blocked.
                            if (data.optInt("is_blocked", 0) == 1) {
                                String reason = data.optString("block_reason", "");
                                BlockManager.showBlockDialog(DashboardActivity.this, reason);
                                return;
                            }

                            // wallet_balance is required: if it is absent, getDouble throws, the
                            // catch ends the callback, and neither session nor header changes.
                            // diamonds falls back to 0.0.
                            double balance = data.getDouble("wallet_balance");
                            double diamonds = data.optDouble("diamonds", 0.0);

                            // The session is updated before the views, so bindUserData on a later
                            // create shows these values.
                            sessionManager.updateWalletBalance(balance);
                            sessionManager.updateDiamonds(diamonds);

                            DecimalFormat df = new DecimalFormat("0.##");
                            if (tvHeaderBalance != null) {
                                tvHeaderBalance.setText(df.format(balance));
                            }
                            if (tvHeaderDiamonds != null) {
                                tvHeaderDiamonds.setText(df.format(diamonds));
                            }
                        }
                    } catch (JSONException e) { }
                }, error -> { });
        // 15-second initial timeout with one retry; Volley grows the timeout by 1.0 times itself,
        // so the retry waits up to 30 seconds.
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1.0f));
        requestQueue.add(request);
    }

    /**
     * Runs on create and on every resume, so the check-in button reflects a claim made on another
     * screen.
     */
    private void loadCheckinPreview() {
        if (checkinFloatingContainer == null) return;
        // Hidden before the request, so an earlier visible state does not linger while the answer
        // is pending or after a failure.
        checkinFloatingContainer.setVisibility(View.GONE);
        // The _ts millisecond stamp makes each URL unique; together with setShouldCache(false), it
        // keeps Volley from serving an earlier status.
        String url = ApiConfig.GET_CHECKIN_STATUS_URL + "?user_id=" + sessionManager.getUserId() + "&remember_token=" + sessionManager.getToken() + "&_ts=" + System.currentTimeMillis();
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                response -> {
                    try {
                        if (response.getBoolean("success")) {
                            JSONObject data = response.getJSONObject("data");
                            // already_claimed_today is required; if it is missing, the exception
                            // leaves the container hidden.
                            boolean alreadyClaimed = data.getBoolean("already_claimed_today");
                            int streak = data.optInt("current_streak", 0);

                            if (alreadyClaimed) {
                                checkinFloatingContainer.setVisibility(View.GONE);
                                checkinFloatingContainer.clearAnimation();
                            } else {
                                checkinFloatingContainer.setVisibility(View.VISIBLE);
                                if (tvCheckinStreak != null) {
                                    // The label adds one to current_streak: a streak of 4 reads
                                    // "Day 5", and a missing streak reads "Day 1".
                                    tvCheckinStreak.setText("Day " + (streak + 1));
                                }
                                if (dotCheckinUnclaimed != null) {
                                    dotCheckinUnclaimed.setVisibility(View.VISIBLE);
                                }
                                // Each unclaimed result restarts the looping pulse from scale 1.
                                startPulseAnimation(checkinFloatingContainer);
                            }
                        }
                    } catch (JSONException e) { }
                }, error -> checkinFloatingContainer.setVisibility(View.GONE));
        request.setShouldCache(false);
        requestQueue.add(request);
    }

    /**
     * Rebuilds the flipper's children from the announcements array; removeAllViews comes first so
     * repeated loads do not stack old messages.
     */
    private void loadAnnouncements() {
        if (announcementFlipper == null) return;
        String url = ApiConfig.GET_ANNOUNCEMENTS_URL + "?_ts=" + System.currentTimeMillis();
        JsonArrayRequestWrapper.request(requestQueue, url,
                response -> {
                    announcementFlipper.removeAllViews();
                    if (response != null && response.length() > 0) {
                        for (int i = 0; i < response.length(); i++) {
                            try {
                                // An entry lacking a string "message" is skipped while the rest
                                // still load.
                                JSONObject obj = response.getJSONObject(i);
                                String message = obj.getString("message");
                                addAnnouncementView(message);
                            } catch (JSONException e) { }
                        }
                        // Flipping starts only for a non-empty array; the single fallback message
                        // below is shown without startFlipping.
                        announcementFlipper.startFlipping();
                    } else {
                        addAnnouncementView("Welcome to BattleZone - The Ultimate Arena!");
                    }
                }, error -> {
                    // On failure the flipper shows one fixed welcome line, worded differently from
                    // the empty-list case.
                    announcementFlipper.removeAllViews();
                    addAnnouncementView("Welcome to BattleZone Arena!");
                });
    }

    /**
     * Builds one full-width, wrap-height text row in the app's text colour and font; the flipper
     * shows one child at a time.
     */
    private void addAnnouncementView(String text) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextColor(ContextCompat.getColor(this, R.color.text_primary));
        tv.setTextSize(12.5f);
        tv.setLineSpacing(0, 1.2f);
        tv.setTypeface(ResourcesCompat.getFont(this, R.font.montserrat_semibold));
        tv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        announcementFlipper.addView(tv);
    }

    /**
     * Replaces the appName and appUrl used by shareApp; on failure or a non-success response the
     * defaults stay.
     */
    private void loadAppDetails() {
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, ApiConfig.GET_APP_DETAILS_URL, null,
                response -> {
                    try {
                        if (response.getBoolean("success")) {
                            JSONObject data = response.getJSONObject("data");
                            appName = data.optString("app_name", "SN BATTLE ZONE");
                            appUrl = data.optString("app_url", "https://arena-app.example/");
                        }
                    } catch (JSONException e) { }
                }, error -> { });
        requestQueue.add(request);
    }

    /**
     * Fills the four social URLs; a missing key becomes empty, which openUrl reports as "Link not
     * available".
     */
    private void loadSocialLinks() {
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, ApiConfig.GET_SOCIAL_LINKS_URL, null,
                response -> {
                    try {
                        if (response.getBoolean("success")) {
                            JSONObject data = response.getJSONObject("data");
                            urlInstagram = data.optString("instagram", "");
                            urlTelegram = data.optString("telegram", "");
                            urlWhatsappChannel = data.optString("whatsapp", "");
                            urlYoutube = data.optString("youtube", "");
                        }
                    } catch (JSONException e) { }
                }, error -> { });
        requestQueue.add(request);
    }

    /**
     * Reads the support WhatsApp value into supportWhatsapp, uncached and with a _ts stamp, like
     * the check-in request.
     */
    private void loadSupportSettings() {
        String url = ApiConfig.GET_SUPPORT_SETTINGS_URL + "?_ts=" + System.currentTimeMillis();
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                response -> {
                    try {
                        if (response.getBoolean("success")) {
                            JSONObject data = response.getJSONObject("data");
                            supportWhatsapp = data.optString("whatsapp", "");
                        }
                    } catch (JSONException e) { }
                }, error -> { });
        request.setShouldCache(false);
        requestQueue.add(request);
    }

    /**
     * A network error, or an empty or fully unparsable result passed through onSlidersLoaded, both
     * fall back to the three built-in banners.
     */
    private void loadSliders() {
        JsonArrayRequestWrapper.request(requestQueue, ApiConfig.GET_SLIDERS_URL, this::onSlidersLoaded,
                error -> loadDefaultSliders());
    }

    /**
     * Each entry needs an integer id and an image_url, or it is skipped; image_url passes through
     * ApiConfig.resolveImageUrl, and link, title and description default to empty.
     */
    private void onSlidersLoaded(JSONArray response) {
        List<SliderImage> sliders = new ArrayList<>();
        if (response != null) {
            for (int i = 0; i < response.length(); i++) {
                try {
                    JSONObject obj = response.getJSONObject(i);
                    sliders.add(new SliderImage(
                            obj.getInt("id"), ApiConfig.resolveImageUrl(obj.getString("image_url")),
                            obj.optString("link_url", ""), obj.optString("title", ""), obj.optString("description", "")
                    ));
                } catch (JSONException e) { }
            }
        }
        if (sliders.isEmpty()) {
            loadDefaultSliders();
        } else {
            setupSliderWithList(sliders);
        }
    }

    /**
     * Three fixed banners with empty links, so the pager always gets pages.
     */
    private void loadDefaultSliders() {
        List<SliderImage> mockSliders = new ArrayList<>();
        mockSliders.add(new SliderImage(1, "https://wallpaperaccess.com/full/2315050.jpg", "", "MEGA BGMI TOURNAMENT", "Join now and win huge rewards in our pro league."));
        mockSliders.add(new SliderImage(2, "https://wallpaperaccess.com/full/2735165.jpg", "", "FREE FIRE SHOWDOWN", "Show your survival skills and dominate the field."));
        mockSliders.add(new SliderImage(3, "https://wallpaperaccess.com/full/1888497.jpg", "", "WELCOME TO BATTLEZONE", "The ultimate destination for competitive mobile gaming."));
        setupSliderWithList(mockSliders);
    }

    /**
     * Installs the adapter, ties the indicator tabs to the pages, and schedules the auto-advance
     * on each page selection.
     */
    private void setupSliderWithList(List<SliderImage> sliders) {
        if (vpNewsSlider == null) return;
        vpNewsSlider.setAdapter(new NewsBannerAdapter(sliders));
        if (tlIndicator != null) {
            // The configure callback sets nothing, so each tab is an unlabeled marker for one
            // page.
            new TabLayoutMediator(tlIndicator, vpNewsSlider, (tab, position) -> { }).attach();
        }
        vpNewsSlider.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override public void onPageSelected(int position) {
                super.onPageSelected(position);
                // The runnable does not repost itself. This callback, fired by a swipe or by the
                // runnable's own setCurrentItem, cancels any pending advance and schedules the
                // next one, so an untouched banner changes every 5 seconds.
                sliderHandler.removeCallbacks(sliderRunnable);
                sliderHandler.postDelayed(sliderRunnable, 5000);
            }
        });
    }

    /**
     * Advances one page and wraps around: with 3 banners, item 2 goes to (2 + 1) % 3 = 0. Does
     * nothing while the pager or adapter is missing.
     */
    private final Runnable sliderRunnable = () -> {
        if (vpNewsSlider != null && vpNewsSlider.getAdapter() != null) {
            int next = (vpNewsSlider.getCurrentItem() + 1) % vpNewsSlider.getAdapter().getItemCount();
            vpNewsSlider.setCurrentItem(next, true);
        }
    };

    private void setupCustomBottomNav() {
        int activeColor = ContextCompat.getColor(this, R.color.primary);
        int inactiveColor = ContextCompat.getColor(this, R.color.nav_inactive);

        // One shared listener: it resets every tab to inactive, then highlights the tapped one;
        // every tab except Home also opens its activity with a slide transition.
        View.OnClickListener navListener = view -> {
            resetBottomNav(inactiveColor);
            if (view.getId() == R.id.navHome) {
                // Home only changes the highlight, because this activity is the home screen.
                indicatorHome.setVisibility(View.VISIBLE);
                ivHome.setColorFilter(activeColor);
            } else if (view.getId() == R.id.navContests) {
                indicatorContests.setVisibility(View.VISIBLE);
                ivContests.setColorFilter(activeColor);
                startActivity(new Intent(DashboardActivity.this, CategoriesActivity.class));
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            } else if (view.getId() == R.id.navLeaderboard) {
                indicatorLeaderboard.setVisibility(View.VISIBLE);
                ivLeaderboard.setColorFilter(activeColor);
                startActivity(new Intent(DashboardActivity.this, LeaderboardActivity.class));
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            } else if (view.getId() == R.id.navWallet) {
                indicatorWallet.setVisibility(View.VISIBLE);
                ivWallet.setColorFilter(activeColor);
                startActivity(new Intent(DashboardActivity.this, WalletActivity.class));
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            } else if (view.getId() == R.id.navProfile) {
                indicatorProfile.setVisibility(View.VISIBLE);
                ivProfile.setColorFilter(activeColor);
                startActivity(new Intent(DashboardActivity.this, ProfileActivity.class));
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        };
        findViewById(R.id.navHome).setOnClickListener(navListener);
        findViewById(R.id.navContests).setOnClickListener(navListener);
        findViewById(R.id.navLeaderboard).setOnClickListener(navListener);
        findViewById(R.id.navWallet).setOnClickListener(navListener);
        findViewById(R.id.navProfile).setOnClickListener(navListener);
    }

    /**
     * Hides all five indicators and tints all five icons; callers then mark exactly one tab
     * active.
     */
    private void resetBottomNav(int color) {
        indicatorHome.setVisibility(View.GONE);
        indicatorContests.setVisibility(View.GONE);
        indicatorLeaderboard.setVisibility(View.GONE);
        indicatorWallet.setVisibility(View.GONE);
        indicatorProfile.setVisibility(View.GONE);
        ivHome.setColorFilter(color);
        ivContests.setColorFilter(color);
        ivLeaderboard.setColorFilter(color);
        ivWallet.setColorFilter(color);
        ivProfile.setColorFilter(color);
    }

    /**
     * Wires the header, shortcut, social and share controls; each startActivity here uses the same
     * slide-in-right, slide-out-left transition.
     */
    private void setupNavigation() {
        View.OnClickListener goToCategories = view -> {
            startActivity(new Intent(DashboardActivity.this, CategoriesActivity.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        };

        // Opens TournamentsActivity limited to joined matches: btnMyLive maps to "live",
        // btnMyResults to "completed", and any other view (here btnMyUpcoming) to "upcoming".
        View.OnClickListener myJoinedTabClick = v -> {
            String targetTab;
            if (v.getId() == R.id.btnMyLive) {
                targetTab = "live";
            } else if (v.getId() == R.id.btnMyResults) {
                targetTab = "completed";
            } else {
                targetTab = "upcoming";
            }
            Intent intent = new Intent(DashboardActivity.this, TournamentsActivity.class);
            intent.putExtra("ONLY_JOINED", true);
            intent.putExtra("OPEN_TAB", targetTab);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        };

        findViewById(R.id.walletLayout).setOnClickListener(v -> {
            startActivity(new Intent(DashboardActivity.this, WalletActivity.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });

        findViewById(R.id.diamondsLayout).setOnClickListener(v -> {
            startActivity(new Intent(DashboardActivity.this, DiamondDepositActivity.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });

        findViewById(R.id.btnMyLive).setOnClickListener(myJoinedTabClick);
        findViewById(R.id.btnMyUpcoming).setOnClickListener(myJoinedTabClick);
        findViewById(R.id.btnMyResults).setOnClickListener(myJoinedTabClick);
        
        findViewById(R.id.navOfferwalls).setOnClickListener(v -> {
            // Appends the session user id as uid and opens the result through openInChrome.
            String offerwallUrl = "https://timewall.io/users/login?oid=YOUR_TIMEWALL_OID&uid=" + sessionManager.getUserId();
            openInChrome(offerwallUrl);
        });
        
        findViewById(R.id.navDailyCheckin).setOnClickListener(v -> {
            startActivity(new Intent(DashboardActivity.this, DailyCheckinActivity.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });

        findViewById(R.id.navWhatsapp).setOnClickListener(v -> {
            // navWhatsapp opens the same URL as btnWhatsappChannel, not supportWhatsapp.
            openUrl(urlWhatsappChannel);
        });

        findViewById(R.id.navMyWallet).setOnClickListener(v -> {
            startActivity(new Intent(DashboardActivity.this, WalletActivity.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });

        findViewById(R.id.btnAddMoney).setOnClickListener(v -> {
            startActivity(new Intent(DashboardActivity.this, WalletActivity.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });

        // The BGMI card only shows a toast, while the Free Fire card opens categories.
        findViewById(R.id.cardBGMI).setOnClickListener(v -> {
            Toast.makeText(this, "BGMI Tournaments: Coming Soon!", Toast.LENGTH_SHORT).show();
        });

        findViewById(R.id.cardFreeFire).setOnClickListener(goToCategories);

        // fabDailyCheckin and navDailyCheckin open the same screen.
        fabDailyCheckin.setOnClickListener(v -> {
            startActivity(new Intent(DashboardActivity.this, DailyCheckinActivity.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });

        // These listeners read the URL fields at tap time, so links loaded after setup are used.
        findViewById(R.id.btnInstagram).setOnClickListener(v -> openUrl(urlInstagram));
        findViewById(R.id.btnTelegram).setOnClickListener(v -> openUrl(urlTelegram));
        findViewById(R.id.btnWhatsappChannel).setOnClickListener(v -> openUrl(urlWhatsappChannel));
        findViewById(R.id.btnYoutube).setOnClickListener(v -> openUrl(urlYoutube));

        // Share app via generic chooser
        findViewById(R.id.btnShareApp).setOnClickListener(v -> shareApp(false));

        // Share app directly via WhatsApp
        findViewById(R.id.btnWhatsappShare).setOnClickListener(v -> shareApp(true));
    }

    /**
     * Builds one plain-text message from the current appName and appUrl; with isWhatsApp true, it
     * targets the WhatsApp package directly.
     */
    private void shareApp(boolean isWhatsApp) {
        String shareMessage = "Hey! Download " + appName + ", the best arena for competitive gaming. Join now and start winning!\n\nDownload Link: " + appUrl;

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Download " + appName);
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);

        if (isWhatsApp) {
            // setPackage limits the send to that one package; if it is not installed,
            // startActivity throws ActivityNotFoundException, which the catch handles.
            shareIntent.setPackage("com.whatsapp");
            try {
                startActivity(shareIntent);
            } catch (Exception e) {
                // If launching WhatsApp fails, fall back to generic chooser
                startActivity(Intent.createChooser(shareIntent, "Share via"));
            }
        } else {
            startActivity(Intent.createChooser(shareIntent, "Share via"));
        }
    }

    /**
     * Tries the package set below first; if that launch throws, openUrl retries with no package so
     * any handler may answer. A null or empty URL shows "Link not available".
     */
    private void openInChrome(String url) {
        if (url != null && !url.isEmpty()) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // FLAG_ACTIVITY_NEW_TASK launches the browser in its own task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setPackage("com.android.chrome");
                startActivity(intent);
            } catch (Exception e) {
                openUrl(url);
            }
        } else {
            Toast.makeText(this, "Link not available", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Lets the system pick a handler; a URL no app can handle shows "Cannot open link" instead of
     * throwing.
     */
    private void openUrl(String url) {
        if (url != null && !url.isEmpty()) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(this, "Cannot open link", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, "Link not available", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Scales up to 1.15 over one second and back to 1 over one second, then calls itself from the
     * end action, so one cycle takes two seconds; resetting the scale first makes each restart
     * begin at normal size.
     */
    private void startPulseAnimation(View view) {
        view.setScaleX(1f);
        view.setScaleY(1f);
        view.animate()
                .scaleX(1.15f)
                .scaleY(1.15f)
                .setDuration(1000)
                .withEndAction(() -> view.animate()
                        .scaleX(1f)
                        .scaleY(1f)
                        .setDuration(1000)
                        .withEndAction(() -> startPulseAnimation(view))
                        .start())
                .start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the banner auto-advance while the screen is not visible; onResume posts it again.
        sliderHandler.removeCallbacks(sliderRunnable);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first advance comes 3 seconds after resume; later ones follow the 5-second schedule
        // set in onPageSelected.
        sliderHandler.postDelayed(sliderRunnable, 3000);
        // Refreshes values that other screens may change: the balance and the check-in state.
        refreshWalletBalance();
        loadCheckinPreview();
        // Asks again only while notification permission is still missing.
        if (!OneSignal.getNotifications().getPermission()) {
            OneSignal.getNotifications().requestPermission(true, Continue.none());
        }
        int activeColor = ContextCompat.getColor(this, R.color.primary);
        int inactiveColor = ContextCompat.getColor(this, R.color.nav_inactive);
        // Reselects Home, because tapping another tab highlights that tab before leaving; without
        // this, the bar would still show it on return.
        resetBottomNav(inactiveColor);
        indicatorHome.setVisibility(View.VISIBLE);
        ivHome.setColorFilter(activeColor);
    }
}
