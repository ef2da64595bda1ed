/*
 * Sends new meeting requests and accept or decline answers to the server, each on a new background
 * thread, and reports back through MeetingRequestRequestListener on the activity's UI thread. The
 * static create and setStatus methods only build and start a thread. That thread assembles the
 * post parameters, adds the user id, calls Internet.request and reads the JSON reply. A status of
 * "200" calls onComplete, and any other status passes the reply's error text to onError. Any
 * exception while parsing ends in onError with the somethingwrong string; since every call starts
 * its own thread, concurrent calls are not ordered against each other.
 */
package com.melvovio.app.modules.meeting.util;

import android.app.Activity;

import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.westpac2017600000078.R;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class MeetingRequestRequest {

    /**
     * Endpoint paths passed to Internet.request; setStatus's flag selects between the confirm and
     * decline paths.
     */
    private static final String MEETING_CREATE = "meeting/create";
    private static final String MEETING_ACCEPT = "meeting/confirm";
    private static final String MEETING_DECLINE = "meeting/decline";

    /**
     * Both callbacks are invoked through runOnUiThread, so implementations may touch views.
     */
    public interface MeetingRequestRequestListener {
        void onComplete();

        void onError(String error);
    }

    /**
     * Returns at once; the outcome arrives later through the listener.
     */
    public static void create(Activity act,
                              MeetingRequestRequestListener listener,
                              String eventid,
                              String title,
                              String message,
                              String starttime,
                              String endtime,
                              String location,
                              String invitees) {
        CreateThread mCreateThread = new CreateThread(act, listener, eventid, title, message, starttime, endtime, location, invitees);
        mCreateThread.start();
    }

    /**
     * isAccept picks the confirm endpoint when true and decline when false; comment becomes the
     * message parameter.
     */
    public static void setStatus(Activity act, MeetingRequestRequestListener listener, String meetingid, boolean isAccept, String comment) {
        StatusThread mStatusThread = new StatusThread(act, listener, meetingid, isAccept, comment);
        mStatusThread.start();
    }

    /**
     * Same as the other overload with a null comment, so no message parameter is sent.
     */
    public static void setStatus(Activity act, MeetingRequestRequestListener listener, String meetingid, boolean isAccept) {
        StatusThread mStatusThread = new StatusThread(act, listener, meetingid, isAccept, null);
        mStatusThread.start();
    }

    private static class StatusThread extends Thread {
        private Activity act;
        private MeetingRequestRequestListener listener;
        private String meetingid;
        private boolean isAccept;
        private String comment;

        public StatusThread(Activity act, MeetingRequestRequestListener listener, String meetingid, boolean isAccept, String comment) {
            this.act = act;
            this.listener = listener;
            this.meetingid = meetingid;
            this.isAccept = isAccept;
            this.comment = comment;
        }

        @Override
        public void run() {
            super.run();

            ArrayList<NameValuePair> parameters = new ArrayList<>();
            parameters.add(new BasicNameValuePair("meetingid", meetingid));
            parameters.add(new BasicNameValuePair("userid", UserModule.getUserId(act)));

            // A null or empty comment leaves out the message parameter rather than sending a blank
            // one.
            if (comment != null && !comment.isEmpty()) {
                parameters.add(new BasicNameValuePair("message", comment));
            }

            String response = Internet.request(isAccept ? MeetingRequestRequest.MEETING_ACCEPT : MeetingRequestRequest.MEETING_DECLINE, parameters, act);
            try {
                JSONObject json = new JSONObject(response);
                // getString coerces the value, so a numeric status 200 also matches the string
                // "200".
                if (json.getString("status").equals("200")) {
                    act.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onComplete();
                        }
                    });
                } else {
                    // Read before posting to the UI thread; if the reply has no error field,
                    // getString throws and the catch below reports the generic message instead.
                    final String error = json.getString("error");
                    act.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(error);
                        }
                    });
                }
            } catch (Exception e) {
                // Covers a reply that is not JSON or lacks a status field, and any other failure
                // in this block, with the localized generic message.
                e.printStackTrace();
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError(act.getString(R.string.somethingwrong));
                    }
                });
            }
        }
    }

    private static class CreateThread extends Thread {
        private Activity act;
        private MeetingRequestRequestListener listener;
        private String eventid;
        private String title;
        private String message;
        private String starttime;
        private String endtime;
        private String location;
        private String invitees;

        public CreateThread(Activity act,
                            MeetingRequestRequestListener listener,
                            String eventid,
                            String title,
                            String message,
                            String starttime,
                            String endtime,
                            String location,
                            String invitees) {
            this.act = act;
            this.listener = listener;
            this.eventid = eventid;
            this.title = title;
            this.message = message;
            this.starttime = starttime;
            this.endtime = endtime;
            this.location = location;
            this.invitees = invitees;
        }

        @Override
        public void run() {
            super.run();

            // All eight fields are sent as given, with none left out, unlike the optional message
            // in StatusThread; invitees goes as one string.
            ArrayList<NameValuePair> parameters = new ArrayList<>();
            parameters.add(new BasicNameValuePair("eventid", eventid));
            parameters.add(new BasicNameValuePair("title", title));
            parameters.add(new BasicNameValuePair("message", message));
            parameters.add(new BasicNameValuePair("starttime", starttime));
            parameters.add(new BasicNameValuePair("endtime", endtime));
            parameters.add(new BasicNameValuePair("location", location));
            parameters.add(new BasicNameValuePair("invitees", invitees));
            parameters.add(new BasicNameValuePair("userid", UserModule.getUserId(act)));

            String response = Internet.request(MeetingRequestRequest.MEETING_CREATE, parameters, act);

            try {
                JSONObject json = new JSONObject(response);
                // Same reply handling as StatusThread: "200" completes, otherwise the server's
                // error text or the generic message reaches onError on the UI thread.
                if (json.getString("status").equals("200")) {
                    act.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onComplete();
                        }
                    });
                } else {
                    final String error = json.getString("error");
                    act.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(error);
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError(act.getString(R.string.somethingwrong));
                    }
                });
            }
        }
    }
}
