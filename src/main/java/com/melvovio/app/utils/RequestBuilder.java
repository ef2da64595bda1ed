/*
 * Sends a POST-style parameter request off the UI thread and routes the JSON reply to a
 * caller-supplied callback. A builder collects the URL, parameters, callback, optional progress
 * dialog and error-dialog flag, and execute() then starts an AsyncTask that calls Internet.request
 * in the background. Back on the UI thread, the reply is read as a JSON envelope whose "status"
 * and "data" fields select which callback hook runs. Failures become a localized message that can
 * be shown in an alert and is passed to the callback.
 */
package com.melvovio.app.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.melvovio.app.utils.localization.Localization;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestBuilder {

    private Context context;
    private String url;
    /**
     * Starts with an "eventid" pair taken from the current Event, so every request carries it
     * unless setAllParameters replaces the list.
     */
    private List<NameValuePair> parameters;
    private RequestCallback callback;
    private ProgressDialog progressDialog;
    /**
     * Defaults to true, so failures raise an alert unless disableErrorDialog() is called before
     * execute().
     */
    private boolean showErrorDialog = true;

    /**
     * Every hook has an empty body, so a subclass overrides only the ones it needs.
     */
    public abstract static class RequestCallback {

        protected void receivedJsonObject(JSONObject jsonObject) throws JSONException {
        }

        protected void receivedJsonArray(JSONArray jsonArray) {
        }

        protected void receivedString(String stringResponse) {
        }

        public void start() {
        }

        public void end() {
        }

        public void error(String error) {
        }
    }

    public RequestBuilder(@NonNull Context context, String url) {
        this.context = context;
        this.url = url;
        this.parameters = new ArrayList<>();
        this.parameters.add(new BasicNameValuePair("eventid", Event.getInstance().getId()));
    }

    public RequestBuilder setAllParameters(List<NameValuePair> nameValuePairs) {
        // Replaces the list, which drops the "eventid" pair added by the constructor unless the
        // given list includes it.
        this.parameters = nameValuePairs;
        return this;
    }

    public RequestBuilder addParameter(String key, String value) {
        this.parameters.add(new BasicNameValuePair(key, value));
        return this;
    }

    public RequestBuilder setCallback(RequestCallback callback) {
        this.callback = callback;
        return this;
    }

    public RequestBuilder disableErrorDialog() {
        this.showErrorDialog = false;
        return this;
    }

    public RequestBuilder setProgessDialog(ProgressDialog progessDialog) {
        this.progressDialog = progessDialog;
        return this;
    }

    public void execute() {
        new AsyncTask<Void, String, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return Internet.request(url, parameters, context, true);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (progressDialog != null && !progressDialog.isShowing()) {
                    progressDialog.show();
                }
                if (callback != null) {
                    callback.start();
                }
            }

            @Override
            protected void onPostExecute(String response) {
                super.onPostExecute(response);

                // The dialog is dismissed before the reply is parsed, so it also closes on error
                // paths.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (response != null && !response.equals("")) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // Only the string "200" counts as success. Any other status is passed to
                        // error() using the reply's "error" field.
                        if (jsonObject.getString("status").equals("200")) {
                            Object data = jsonObject.get("data");
                            if (data instanceof JSONObject) {
                                if (callback != null) {
                                    callback.receivedJsonObject((JSONObject) data);
                                }
                            } else if (data instanceof JSONArray) {
                                if (callback != null) {
                                    callback.receivedJsonArray((JSONArray) data);
                                }
                            } else {
                                if (callback != null) {
                                    callback.receivedString(data.toString());
                                }
                            }
                        } else {
                            if (callback != null) {
                                error(jsonObject.getString("error"));
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        if (callback != null) {
                            error(Localization.getStringByName(context, "general_alert_message_something_wrong"));
                        }
                    }
                } else {
                    if (callback != null) {
                        error(Localization.getStringByName(context, "general_alert_message_please_check_your_connection"));
                    }
                }
                // end() runs after every outcome once a callback is set, whether it succeeded or
                // failed.
                if (callback != null) {
                    callback.end();
                }
            }

            // The alert's single button is labelled with the error title string and has no
            // listener, so pressing it only closes the dialog.
            private void error(String message) {
                if (showErrorDialog) {
                    AlertDialog.Builder alertbox = new AlertDialog.Builder(context);
                    alertbox.setMessage(message);
                    alertbox.setPositiveButton(Localization.getStringByName(context, "general_alert_title_error"), null);
                    alertbox.show();
                }

                if (callback != null) {
                    callback.error(message);
                }
            }
        }.execute();
    }
}
