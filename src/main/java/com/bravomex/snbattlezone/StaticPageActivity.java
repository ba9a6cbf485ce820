/*
 * Fetches one page's HTML with a Volley GET and shows it in a TextView with clickable links.
 * onCreate binds the header, back button and views, then passes the "slug" extra to loadPage.
 * loadPage shows the progress bar, sends the request, and on reply hides the bar and either
 * renders data.content or shows a toast with the server's message, a parse error or a connection
 * error. tvContent and progressBar are kept as fields because the Volley callbacks, which run
 * later on the main thread, need them.
 */
package com.bravomex.snbattlezone;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.bravomex.snbattlezone.classes.ApiConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a static page (about, privacy, terms) from get_static_page.php for the "slug" extra, as
 * HTML, under the "title" extra.
 */
public class StaticPageActivity extends AppCompatActivity {

    private TextView tvContent;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_static_page);

        // A missing title extra shows an empty header instead of passing null to setText.
        String title = getIntent().getStringExtra("title");
        ((TextView) findViewById(R.id.tvTitle)).setText(title != null ? title : "");
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        tvContent = findViewById(R.id.tvContent);
        // Without LinkMovementMethod, links in the rendered HTML would show but would not respond
        // to taps.
        tvContent.setMovementMethod(LinkMovementMethod.getInstance());
        progressBar = findViewById(R.id.progressBar);

        loadPage(getIntent().getStringExtra("slug"));
    }

    private void loadPage(String slug) {
        progressBar.setVisibility(View.VISIBLE);
        String url = ApiConfig.GET_STATIC_PAGE_URL + "?slug=" + slug;
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                response -> {
                    // Both callbacks hide the progress bar first, so it clears on success, on a
                    // failed request and on malformed JSON alike.
                    progressBar.setVisibility(View.GONE);
                    try {
                        // getBoolean throws JSONException when "success" is missing, which leads
                        // to the parse-error toast; a false value shows the server's message, or
                        // "Page not found" if there is none.
                        if (response.getBoolean("success")) {
                            JSONObject data = response.getJSONObject("data");
                            // FROM_HTML_MODE_COMPACT separates block-level elements with single
                            // line breaks rather than blank lines.
                            tvContent.setText(Html.fromHtml(data.getString("content"), Html.FROM_HTML_MODE_COMPACT));
                        } else {
                            Toast.makeText(this, response.optString("message", "Page not found"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(this, "Error parsing server data", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(this, "Connection error", Toast.LENGTH_SHORT).show();
                });
        Volley.newRequestQueue(this).add(request);
    }
}
