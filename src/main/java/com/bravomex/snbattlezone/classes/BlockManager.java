/*
 * Places a full-screen, non-cancelable block notice over an activity and offers a way to reach
 * support. State is static and shared across activities: blockDialog allows only one notice at a
 * time, and supportLink caches the contact link that fetchSupportLink loads when the dialog opens.
 * If the user taps support before that link is known, fetchSupportLinkAndOpen requests it again
 * and opens it on arrival through openLink. A lifecycle observer dismisses the dialog when its
 * activity is destroyed.
 */
package com.bravomex.snbattlezone.classes;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.bravomex.snbattlezone.R;

import org.json.JSONException;
import org.json.JSONObject;

public class BlockManager {

    /**
     * Set while a dialog exists; cleared by the onDestroy observer below.
     */
    private static Dialog blockDialog;
    /**
     * Stays empty until a support-settings response succeeds. Once set, it is reused by later
     * dialogs, even in other activities.
     */
    private static String supportLink = "";
    /** One queue for every support link lookup, on the application context. */
    private static RequestQueue requestQueue;

    /**
     * Shows a full-screen, non-cancelable dialog telling the user they are blocked,
     * with an optional reason and a button to contact support.
     */
    public static void showBlockDialog(Activity activity, String reason) {
        if (activity == null || activity.isFinishing()) return;
        // A second call while a notice is showing does nothing, so a new reason is not shown until
        // the first dialog goes away.
        if (blockDialog != null && blockDialog.isShowing()) return;

        blockDialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        blockDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        blockDialog.setContentView(R.layout.dialog_user_blocked);
        blockDialog.setCancelable(false);

        if (blockDialog.getWindow() != null) {
            blockDialog.getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            blockDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        TextView tvReason = blockDialog.findViewById(R.id.tvBlockReason);
        // A null or blank reason leaves the text the layout gives tvBlockReason.
        if (reason != null && !reason.trim().isEmpty()) {
            tvReason.setText(reason);
        }

        // Fetch support links
        fetchSupportLink(activity);

        View btnSupport = blockDialog.findViewById(R.id.btnContactSupport);
        btnSupport.setOnClickListener(v -> {
            if (supportLink != null && !supportLink.isEmpty()) {
                openLink(activity, supportLink);
            } else {
                Toast.makeText(activity, "Opening support...", Toast.LENGTH_SHORT).show();
                fetchSupportLinkAndOpen(activity);
            }
        });

        blockDialog.show();

        // Dismissed and let go with its activity, so a destroyed screen is not kept and a
        // recreated one shows the dialog again.
        Dialog shown = blockDialog;
        ((LifecycleOwner) activity).getLifecycle().addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onDestroy(LifecycleOwner owner) {
                shown.dismiss();
                // Clears the field only if no newer dialog has replaced it, so a late onDestroy
                // from an old activity cannot drop the current one.
                if (blockDialog == shown) blockDialog = null;
            }
        });
    }

    private static void fetchSupportLink(Activity activity) {
        String url = ApiConfig.GET_SUPPORT_SETTINGS_URL;
        JsonObjectRequest req = new JsonObjectRequest(
                Request.Method.GET, url, null,
                resp -> {
                    try {
                        // The fallback order is telegram, then whatsapp, then the email as a
                        // mailto: link; with no email either, the link is just "mailto:". A
                        // response with success false, or a failed request, keeps the previous
                        // value.
                        if (resp.getBoolean("success")) {
                            JSONObject data = resp.getJSONObject("data");
                            supportLink = data.optString("telegram", "");
                            if (supportLink.isEmpty()) supportLink = data.optString("whatsapp", "");
                            if (supportLink.isEmpty()) supportLink = "mailto:" + data.optString("email", "");
                        }
                    } catch (JSONException e) { /* ignore */ }
                },
                err -> { /* ignore */ }
        );
        // Created lazily on the application context, so the queue does not hold the activity that
        // first needed it.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(activity.getApplicationContext());
        requestQueue.add(req);
    }

    private static void fetchSupportLinkAndOpen(Activity activity) {
        String url = ApiConfig.GET_SUPPORT_SETTINGS_URL;
        JsonObjectRequest req = new JsonObjectRequest(
                Request.Method.GET, url, null,
                resp -> {
                    try {
                        if (resp.getBoolean("success")) {
                            JSONObject data = resp.getJSONObject("data");
                            supportLink = data.optString("telegram", "");
                            if (supportLink.isEmpty()) supportLink = data.optString("whatsapp", "");
                            if (supportLink.isEmpty()) supportLink = "mailto:" + data.optString("email", "");
                            // The link opens only on a successful response. Otherwise the tap
                            // produces just the "Opening support..." toast.
                            openLink(activity, supportLink);
                        }
                    } catch (JSONException e) { /* ignore */ }
                },
                err -> { /* ignore */ }
        );
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(activity.getApplicationContext());
        requestQueue.add(req);
    }

    /**
     * Catching Exception also covers ActivityNotFoundException, raised when no installed app
     * handles the link's scheme, and turns it into a toast.
     */
    private static void openLink(Activity activity, String link) {
        if (link == null || link.isEmpty()) return;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            activity.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(activity, "Cannot open support link", Toast.LENGTH_SHORT).show();
        }
    }
}
