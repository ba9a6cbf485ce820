/*
 * Sends a GET that expects a JSON object with success, data and message fields, then passes either
 * the data array or an error text to the caller's callbacks, one of the two per response.
 */
package com.bravomex.snbattlezone.classes;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONArray;
import org.json.JSONException;

public class JsonArrayRequestWrapper {

    public interface OnSuccess {
        void onSuccess(JSONArray data);
    }

    public interface OnError {
        void onError(String message);
    }

    public static void request(
            RequestQueue queue,
            String url,
            OnSuccess success,
            OnError error) {

        JsonObjectRequest objectRequest =
                new JsonObjectRequest(Request.Method.GET,
                        url,
                        null,
                        response -> {

                            try {

                                // A missing success flag, a success response whose data is not an
                                // array, or a failed response with no message each throw
                                // JSONException and are reported as "Parse error".
                                boolean status = response.getBoolean("success");

                                if (status) {

                                    JSONArray array =
                                            response.getJSONArray("data");

                                    success.onSuccess(array);

                                } else {

                                    error.onError(
                                            response.getString("message"));

                                }

                            } catch (JSONException e) {

                                error.onError("Parse error");

                            }

                        },
                        volleyError -> error.onError("Network error"));

        // Sets a 15 s timeout, one retry and multiplier 1. After a timeout, Volley adds the
        // timeout times the multiplier, so the retry waits up to 30 s.
        objectRequest.setRetryPolicy(
                new DefaultRetryPolicy(
                        15000,
                        1,
                        1f));

        queue.add(objectRequest);
    }
}
