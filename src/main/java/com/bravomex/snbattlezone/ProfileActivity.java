/*
 * Shows the session user's profile: it fetches the full profile from the server with the session's
 * user id and token, then fills the name, account id, balances and match stats from the reply. It
 * also offers tiles that open other screens, and a logout flow. loadProfile runs the fetch, and
 * both onCreate and onResume call it. Its listener always hides the spinner, but reveals the
 * scroll content only when the reply reports success and binds without error. The logout dialog is
 * built once in onCreate and reused, and the Volley queue created there is stopped in onDestroy.
 */
package com.bravomex.snbattlezone;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.card.MaterialCardView;
import com.google.firebase.auth.FirebaseAuth;
import com.bravomex.snbattlezone.classes.ApiConfig;
import com.bravomex.snbattlezone.classes.SessionManager;
import com.onesignal.OneSignal;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends AppCompatActivity {
    private ProgressBar loadingIndicator;
    private Dialog logoutDialog;
    private MaterialCardView menuDailyCheckin;
    private MaterialCardView menuLeaderboard;
    private MaterialCardView menuMatchHistory;
    private MaterialCardView menuRefer;
    private MaterialCardView menuSupport;
    /**
     * One queue per activity instance, created in onCreate and stopped in onDestroy; every profile
     * request goes through it.
     */
    private RequestQueue requestQueue;
    private NestedScrollView scrollContent;
    private SessionManager sessionManager;
    private TextView tvAccountId;
    private TextView tvAvatarInitial;
    private TextView tvDiamonds;
    private TextView tvMemberSince;
    private TextView tvPlayedCount;
    private TextView tvProfileEmail;
    private TextView tvProfileName;
    private TextView tvTotalEarnings;
    private TextView tvWalletBalance;
    private TextView tvWinsCount;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        this.sessionManager = new SessionManager(this);
        this.requestQueue = Volley.newRequestQueue(this);
        this.loadingIndicator = findViewById(R.id.loadingIndicator);
        this.scrollContent = findViewById(R.id.scrollContent);
        this.tvAvatarInitial = findViewById(R.id.tvAvatarInitial);
        this.tvProfileName = findViewById(R.id.tvProfileName);
        this.tvProfileEmail = findViewById(R.id.tvProfileEmail);
        this.tvAccountId = findViewById(R.id.tvAccountId);
        this.tvDiamonds = findViewById(R.id.tvDiamonds);
        this.tvMemberSince = findViewById(R.id.tvMemberSince);
        this.tvPlayedCount = findViewById(R.id.tvPlayedCount);
        this.tvWinsCount = findViewById(R.id.tvWinsCount);
        this.tvTotalEarnings = findViewById(R.id.tvTotalEarnings);
        this.tvWalletBalance = findViewById(R.id.tvWalletBalance);
        this.menuMatchHistory = findViewById(R.id.menuMatchHistory);
        this.menuLeaderboard = findViewById(R.id.menuLeaderboard);
        this.menuRefer = findViewById(R.id.menuRefer);
        this.menuSupport = findViewById(R.id.menuSupport);
        this.menuDailyCheckin = findViewById(R.id.menuDailyCheckin);
        // Each listener only forwards to a package-private handler below, so the navigation
        // targets are kept in one set of small methods.
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                ProfileActivity.this.onBackClick(view);
            }
        });
        findViewById(R.id.btnEditProfile).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                ProfileActivity.this.onEditProfileClick(view);
            }
        });
        this.menuMatchHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                ProfileActivity.this.onMatchHistoryClick(view);
            }
        });
        this.menuLeaderboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                ProfileActivity.this.onLeaderboardClick(view);
            }
        });
        this.menuRefer.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                ProfileActivity.this.onReferClick(view);
            }
        });
        this.menuSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                ProfileActivity.this.onSupportClick(view);
            }
        });
        this.menuDailyCheckin.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                ProfileActivity.this.onDailyCheckinClick(view);
            }
        });
        findViewById(R.id.menuGameplayRules).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                ProfileActivity.this.onGameplayRulesClick(view);
            }
        });
        findViewById(R.id.menuAboutUs).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                ProfileActivity.this.onAboutUsClick(view);
            }
        });
        findViewById(R.id.menuPrivacyPolicy).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                ProfileActivity.this.onPrivacyPolicyClick(view);
            }
        });
        findViewById(R.id.menuTerms).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                ProfileActivity.this.onTermsClick(view);
            }
        });
        // Built before the logout button gets its listener, so logoutDialog is non-null by the
        // time onLogoutClick can call show().
        buildLogoutDialog();
        findViewById(R.id.btnLogout).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                ProfileActivity.this.onLogoutClick(view);
            }
        });
        // Starts the first fetch; since onResume always follows onCreate, loadProfile is also
        // called again straight after this.
        loadProfile();
    }

    void onBackClick(View v) {
        finish();
    }

    void onEditProfileClick(View v) {
        startActivity(new Intent(this, EditProfileActivity.class));
    }

    void onMatchHistoryClick(View v) {
        startActivity(new Intent(this, MatchHistoryActivity.class));
    }

    void onLeaderboardClick(View v) {
        startActivity(new Intent(this, LeaderboardActivity.class));
    }

    void onReferClick(View v) {
        startActivity(new Intent(this, PromoCodeActivity.class));
    }

    void onSupportClick(View v) {
        startActivity(new Intent(this, SupportActivity.class));
    }

    void onDailyCheckinClick(View v) {
        startActivity(new Intent(this, DailyCheckinActivity.class));
        // Only this handler and openStaticPage apply the slide transition; the other tiles open
        // with the default animation.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    void onGameplayRulesClick(View v) {
        openStaticPage("gameplay-rules", "Gameplay Rules");
    }

    void onAboutUsClick(View v) {
        openStaticPage("about-us", "About Us");
    }

    void onPrivacyPolicyClick(View v) {
        openStaticPage("privacy-policy", "Privacy Policy");
    }

    void onTermsClick(View v) {
        openStaticPage("terms", "Terms & Conditions");
    }

    void onLogoutClick(View v) {
        this.logoutDialog.show();
    }

    /**
     * Passes the slug and display title as extras to StaticPageActivity, so the four info tiles
     * share one screen and differ only in these two strings.
     */
    private void openStaticPage(String slug, String title) {
        Intent intent = new Intent(this, StaticPageActivity.class);
        intent.putExtra("slug", slug);
        intent.putExtra("title", title);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Creates the confirm dialog once; its cancel button only dismisses it, while its confirm
     * button runs the full logout.
     */
    private void buildLogoutDialog() {
        this.logoutDialog = new Dialog(this);
        // It has to be requested before setContentView, or the framework throws.
        this.logoutDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.logoutDialog.setContentView(R.layout.dialog_confirm_logout);
        if (this.logoutDialog.getWindow() != null) {
            // Replaces the dialog's window background with a translucent dark fill; getWindow() is
            // checked first because Dialog can return null there.
            this.logoutDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#B3000000")));
        }
        this.logoutDialog.findViewById(R.id.btnCancelLogout).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                ProfileActivity.this.onCancelLogoutClick(view);
            }
        });
        this.logoutDialog.findViewById(R.id.btnConfirmLogout).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                ProfileActivity.this.onConfirmLogoutClick(view);
            }
        });
    }

    void onCancelLogoutClick(View v) {
        this.logoutDialog.dismiss();
    }

    void onConfirmLogoutClick(View v) {
        performLogout();
    }

    /**
     * Clears the local session and then signs out of Firebase and OneSignal, all before the login
     * screen is opened.
     */
    private void performLogout() {
        this.sessionManager.logout();
        FirebaseAuth.getInstance().signOut();
        OneSignal.logout();
        // The dialog is dismissed before finish(), because a dialog still showing when its
        // activity is destroyed leaks its window.
        this.logoutDialog.dismiss();
        Intent intent = new Intent(this, LoginActivity.class);
        // Drops the back stack after logout.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private void loadProfile() {
        // The spinner replaces the content until a successful response is bound, and this happens
        // on every resume too.
        this.loadingIndicator.setVisibility(View.VISIBLE);
        this.scrollContent.setVisibility(View.GONE);
        // _ts keeps the response from being served from a cache
        String url = ApiConfig.GET_PROFILE_FULL_URL + "?user_id=" + this.sessionManager.getUserId() + "&remember_token=" + this.sessionManager.getToken() + "&_ts=" + System.currentTimeMillis();
        // Volley delivers both callbacks on the main thread, so the handlers they call can touch
        // views directly.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public final void onResponse(JSONObject response) {
                ProfileActivity.this.onProfileResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public final void onErrorResponse(VolleyError volleyError) {
                ProfileActivity.this.onProfileError(volleyError);
            }
        });
        // Also turns off Volley's own response cache for this request, alongside the timestamp
        // parameter.
        request.setShouldCache(false);
        this.requestQueue.add(request);
    }

    void onProfileResponse(JSONObject response) {
        // The spinner is hidden on every outcome, but the content appears only after a successful
        // bind; a reply with success false, or a missing field, leaves the screen blank.
        this.loadingIndicator.setVisibility(View.GONE);
        try {
            if (response.getBoolean("success")) {
                bindProfile(response.getJSONObject("data"));
                this.scrollContent.setVisibility(View.VISIBLE);
            }
        } catch (JSONException e) {
        }
    }

    void onProfileError(VolleyError error) {
        // Only the spinner is hidden; the content stays GONE and no message is shown.
        this.loadingIndicator.setVisibility(View.GONE);
    }

    /**
     * Every required field is read with a throwing getter before any view is touched. A reply
     * missing, say, played_count throws here and leaves every view and the stored balances
     * unchanged. Only email and member_since fall back to empty strings.
     */
    private void bindProfile(JSONObject data) throws JSONException {
        String name = data.getString("username");
        int id = data.getInt("id");
        double walletBalance = data.getDouble("wallet_balance");
        double diamonds = data.getDouble("diamonds");
        String email = data.optString("email", "");
        int played = data.getInt("played_count");
        int wins = data.getInt("wins_count");
        double earnings = data.getDouble("total_earnings");
        String memberSince = data.optString("member_since", "");
        // The 0.## pattern drops trailing zeros and keeps at most two decimals: 12.0 shows as 12,
        // 12.5 as 12.5 and 3.456 as 3.46. The decimal separator follows the default locale.
        DecimalFormat fmt = new DecimalFormat("0.##");
        this.tvProfileName.setText(name);
        this.tvProfileEmail.setText(email);
        // Zero-pads the numeric id to six digits, so id 42 gives ID: SNB000042; ids longer than
        // six digits print in full.
        this.tvAccountId.setText("ID: SNB" + String.format(Locale.getDefault(), "%06d", id));
        this.tvDiamonds.setText(fmt.format(diamonds));
        this.tvPlayedCount.setText(String.valueOf(played));
        this.tvWinsCount.setText(String.valueOf(wins));
        this.tvTotalEarnings.setText(fmt.format(earnings));
        this.tvWalletBalance.setText(fmt.format(walletBalance));
        // An empty username leaves the avatar text as it was and avoids calling charAt(0) on an
        // empty string.
        if (!name.isEmpty()) {
            this.tvAvatarInitial.setText(String.valueOf(Character.toUpperCase(name.charAt(0))));
        }
        // When member_since is absent or unparseable, formatMemberSince returns an empty string,
        // so the line reads only the prefix.
        this.tvMemberSince.setText("Member since " + formatMemberSince(memberSince));
        // Stored after the views are filled, so the session takes balances only from a reply whose
        // fields all parsed.
        this.sessionManager.updateWalletBalance(walletBalance);
        this.sessionManager.updateDiamonds(diamonds);
    }

    /**
     * Turns a server timestamp in the yyyy-MM-dd HH:mm:ss form into an abbreviated month name and
     * a four-digit year in the device locale. Null, empty or unparseable input returns an empty
     * string instead of throwing.
     */
    private String formatMemberSince(String raw) {
        if (raw == null || raw.isEmpty()) {
            return "";
        }
        try {
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            SimpleDateFormat outputFormat = new SimpleDateFormat("MMM yyyy", Locale.getDefault());
            // parse reads from the start of the string and ignores text after the seconds; a
            // string that does not begin in this form throws ParseException.
            Date date = inputFormat.parse(raw);
            return date != null ? outputFormat.format(date) : "";
        } catch (ParseException e) {
            return "";
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refetches each time the screen comes back to the foreground, so the shown values are
        // reloaded after any screen opened from here closes.
        loadProfile();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the queue's worker threads, which would otherwise outlive the screen.
        this.requestQueue.stop();
    }
}
