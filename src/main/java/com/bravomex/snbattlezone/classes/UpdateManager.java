/*
 * Compares the server's newest version_code with BuildConfig.VERSION_CODE and shows dialog_update
 * over the given activity when the server's code is higher. checkForUpdates sends one GET; a
 * failed request, a false success flag or a missing data object ends silently with no dialog.
 * showUpdateDialog reads force_update: when it is 1, the dialog cannot be cancelled and the Later
 * button is hidden, so the dialog stays up.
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

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.bravomex.snbattlezone.BuildConfig;
import com.bravomex.snbattlezone.R;

import org.json.JSONObject;

/**
 * Asks check_update.php for the newest version and shows dialog_update when its version_code is
 * above this build's. "Update now" opens update_url; "Later" closes the dialog unless the update
 * is forced.
 */
public class UpdateManager {

    public static void checkForUpdates(Activity activity) {
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, ApiConfig.CHECK_UPDATE_URL, null,
                response -> {
                    JSONObject data = response.optJSONObject("data");
                    if (!response.optBoolean("success") || data == null) return;
                    // A missing version_code reads as 0; for example, a server code of 15 against
                    // build 14 shows the dialog, while 14 against 14 does not.
                    if (data.optInt("version_code", 0) > BuildConfig.VERSION_CODE) {
                        showUpdateDialog(activity, data);
                    }
                }, error -> { });
        Volley.newRequestQueue(activity).add(request);
    }

    private static void showUpdateDialog(Activity activity, JSONObject data) {
        // The reply arrives asynchronously, so the activity may already be finishing; in that case
        // no dialog is shown on it.
        if (activity.isFinishing()) return;
        boolean forced = data.optInt("force_update", 0) == 1;
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_update);
        dialog.setCancelable(!forced);
        if (dialog.getWindow() != null) {
            // Full width and a transparent window background let the layout's own background show
            // instead of the default dialog frame.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        ((TextView) dialog.findViewById(R.id.tvVersionName)).setText("Version " + data.optString("version_name", ""));
        String message = data.optString("message", "");
        // An empty message leaves the layout's default description text in place.
        if (!message.isEmpty()) ((TextView) dialog.findViewById(R.id.tvUpdateDescription)).setText(message);
        dialog.findViewById(R.id.btnUpdateNow).setOnClickListener(v ->
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(data.optString("update_url", ApiConfig.APP_URL)))));
        TextView later = dialog.findViewById(R.id.btnUpdateLater);
        later.setVisibility(forced ? View.GONE : View.VISIBLE);
        later.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }
}
