/*
 * Runs the question screens' background work: performBackground reads an integer identifier from
 * an AsyncInputOperations, casts its data to a QuestionRequestObject and hands it to one private
 * helper. Most helpers post the request's params to a "question/..." path through
 * Internet.requestInputstream and turn the reply into JSON with getJsonObject. They accept the
 * reply only when status is "200" and error is empty, then write the changed fields into the local
 * "question" table through DB and also return them in a TCObject's vars. The fetch helper also
 * clears stored rows for a first page and upserts each question and registrant it receives. Two
 * other helpers run the request's SQL against the local database and return the rows, and the only
 * shared state is the Context kept for the network calls.
 */
package com.melvovio.app.modules.askaquestion;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Performs Background Operations
 */
public class QuestionController implements AsyncLoaderBackgroundImpl {
    /**
     * Set once by the constructor and read only as the context argument of each
     * Internet.requestInputstream call; the two database reads and the parsing methods never use
     * it.
     */
    private Context mContext;

    /**
     * The context is stored as given, with no null check, and nothing else is prepared, so
     * performBackground can be called right after construction.
     */
    public QuestionController(Context context) {
        mContext = context;
    }

    /**
     * Get Json object from inputstream
     *
     * @param inputStreamObject
     * @return jsonObject, or null when reading or parsing fails
     */
    private JSONObject getJsonObject(InputStream inputStreamObject) {
        JSONObject object;
        BufferedReader streamReader;
        // Reads the whole stream as UTF-8 one line at a time and joins the lines with no
        // separator, so a body sent as {"status": on one line and "200"} on the next becomes
        // {"status":"200"} before parsing. Newlines between JSON tokens are only whitespace, so
        // joining them this way does not change the parse result.
        try {
            streamReader = new BufferedReader(new InputStreamReader(inputStreamObject, "UTF-8"));
            StringBuilder responseStrBuilder = new StringBuilder();

            String inputStr;
            while ((inputStr = streamReader.readLine()) != null)
                responseStrBuilder.append(inputStr);
            // The body must be a single JSON object: a top-level array, plain text or an empty
            // body makes the JSONObject constructor throw JSONException, which the catch below
            // turns into a null result.
            object = new JSONObject(responseStrBuilder.toString());

        } catch (IOException | JSONException e) {
            // Null here is how helpers tell an unreadable or unparseable body apart from a missing
            // stream. They return null to performBackground for it, while a missing stream leaves
            // them holding the empty object they were given.
            object = null;
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Dispatches on getmIdentifier and returns the helper's result as a plain Object, so the
     * caller must know which type each identifier yields: a list of TCObject for the two database
     * reads, the QuestionRequestObject itself for the fetch, a JSONObject or null for the send,
     * and a TCObject or null for the rest. The data is cast before the switch, so every
     * identifier, even one no case handles, must carry a QuestionRequestObject or a
     * ClassCastException is thrown here.
     */
    @Override
    public Object performBackground(AsyncInputOperations asyncInputOperations) {
        /*Fetch Inputs*/
        QuestionRequestObject addQuestionRequestObject = (QuestionRequestObject) asyncInputOperations.getmData();
        // One empty JSONObject is handed to whichever helper runs. A helper keeps it as its reply
        // when no stream comes back, so with no network answer the helpers see an object with no
        // status key rather than null.
        JSONObject jsonObject = new JSONObject();
        String status;
        String error;
        // These start empty and are passed by value; each helper assigns its own parameter copies,
        // so these locals stay empty and are never read again here.
        status = "";
        error = "";
        Object object;
        switch (asyncInputOperations.getmIdentifier()) {
            // The two database reads take only the request and use its query string; they make no
            // network call and ignore the status and error values.
            case 100015:
                object = getTCObjectQuestionDb(addQuestionRequestObject);
                return object;
            // This helper receives the whole AsyncInputOperations and casts getmData again itself,
            // which gives the same object already held in addQuestionRequestObject.
            case 10003:
                object = getTCObjectQuestions(asyncInputOperations, jsonObject, status, error);
                return object;
            case 10001:
                object = getJsonObjectQuestionSend(addQuestionRequestObject, jsonObject);
                return object;
            case 10002:
                object = getTcObjectSpeakerDb(addQuestionRequestObject);
                return object;
            case 10004:
                object = getTCObjectLike(addQuestionRequestObject, jsonObject, status, error);
                // For this case and all that follow, a null helper result breaks out of the switch
                // and reaches the final return null, so the caller receives null either way.
                if (object != null)
                    return object;
                break;
            case 10005:
                object = getTCObjectRemoveLike(addQuestionRequestObject, jsonObject, status, error);
                if (object != null)
                    return object;
                break;
            case 10006:
                object = getTCObjectDisLike(addQuestionRequestObject, jsonObject, status, error);
                if (object != null)
                    return object;
                break;
            case 10007:
                object = getTCObjectRemoveDisLike(addQuestionRequestObject, jsonObject, status, error);
                if (object != null)
                    return object;
                break;
            case 10008:
                object = getTCObjectMarkAsAnswered(addQuestionRequestObject, jsonObject, status, error);
                if (object != null)
                    return object;
                break;
            case 10009:
                object = getTCObjectQuestionApprove(addQuestionRequestObject, jsonObject, status, error);
                if (object != null)
                    return object;
                break;
            case 10010:
                object = getTCObjectQuestionDeny(addQuestionRequestObject, jsonObject, status, error);
                if (object != null)
                    return object;
                break;
            case 10011:
                object = getTCObjectSendToSpeaker(addQuestionRequestObject, jsonObject, status, error);
                if (object != null)
                    return object;
                break;

            case 100014:
                object = getTCObjectAnswerSend(addQuestionRequestObject, jsonObject, status, error);
                if (object != null)
                    return object;
                break;

            case 10016:
                object = getTCObjectRemoveFromScreen(addQuestionRequestObject, jsonObject, status, error);
                if (object != null)
                    return object;
                break;

            case 10012:
                object = getTCObjectSendToScreen(addQuestionRequestObject, jsonObject, status, error);
                if (object != null)
                    return object;
                break;
            case 10013:
                object = getTCObjectQuestionDelete(addQuestionRequestObject, jsonObject, status, error);
                if (object != null)
                    return object;
                break;
        }
        // Reached for an identifier that no case matches and for a helper that answered null; the
        // caller cannot tell these two apart from the result.
        return null;
    }

    /**
     * Posts the request's params to "question/addlike" and, on a reply with status "200" and an
     * empty error, records the vote locally. The TCObject's vars and the stored question row both
     * get like_dislike "like" plus the like and dislike counts the server reports, so the local
     * totals follow the server rather than being incremented here. Returns null only when the body
     * could not be read or parsed; a reply with another status, or no stream at all, gives an
     * empty TCObject.
     */
    @Nullable
    private Object getTCObjectLike(QuestionRequestObject addQuestionRequestObject, JSONObject jsonObject, String status, String error) {
        // Copies the params into a new list, so the list inside the request is not the one handed
        // to the network call; this compiles because ParcelableNameValuePair items are
        // NameValuePair instances.
        List<NameValuePair> nameValuePairList = new ArrayList<>(addQuestionRequestObject.getmPostParams());
        InputStream inputStream = Internet.requestInputstream("question/addlike", nameValuePairList, mContext, addQuestionRequestObject.ismHasCredential());
        // A null stream leaves jsonObject as the empty object from performBackground, so the
        // branch below still runs. getString then throws for the missing status, status stays
        // empty, and an empty TCObject comes back instead of null.
        if (inputStream != null)
            jsonObject = getJsonObject(inputStream);
        TCObject tcObject;
        if (jsonObject != null) {
            /*Fetch status and error codes from server*/
            try {
                // getString throws as soon as a key is missing, so a reply that has a status but
                // no error key keeps the status and leaves error empty. For example
                // {"status":"200"} passes the check below even though it has no error field.
                status = jsonObject.getString("status");
                error = jsonObject.getString("error");
            } catch (JSONException e) {
                Log.e("TC : GET_QUESTION", "Error while parsing mTvquestion ADD LIKE");
                e.printStackTrace();
            }
            // Created before the status check, so every readable reply yields a TCObject; its vars
            // stay empty unless the reply is accepted.
            tcObject = new TCObject();
            ContentValues questionContentValues = new ContentValues();
            String questionId = "";
            // The comparison ignores case but is otherwise exact: "200" passes, while " 200" or
            // "201" does not, and any non-empty error rejects the reply even when status is "200".
            if (status.equalsIgnoreCase("200") && error.equalsIgnoreCase("")) {
                /*Parse response data*/
                try {
                    // getJSONObject throws when data is missing or is not an object, and the catch
                    // below then leaves both vars and the content values empty.
                    JSONObject dataObject = jsonObject.getJSONObject("data");
                    if (dataObject != null) {
                        // optString yields "" for an absent key, so a reply without questionid
                        // leaves the id empty both in vars and in the where argument of the
                        // update.
                        questionId = dataObject.optString("questionid");
                        dataObject.optString("registrant");
                        String likeCount = dataObject.optString("likecount");
                        String disLikeCount = dataObject.optString("dislikecount");
                        // vars mirrors what is written to the row, under the same column names, so
                        // the returned TCObject and the stored question agree after an accepted
                        // reply.
                        tcObject.vars.put("id", questionId);
                        tcObject.vars.put("like_count", likeCount);
                        tcObject.vars.put("dislike_count", disLikeCount);
                        tcObject.vars.put("like_dislike", "like");
                        questionContentValues.put("like_dislike", "like");
                        questionContentValues.put("like_count", likeCount);
                        questionContentValues.put("dislike_count", disLikeCount);
                    }
                } catch (JSONException e) {
                    Log.e("TC : GET_QUESTION", "Error while parsing mTvquestion ADD LIKE");
                    e.printStackTrace();
                }
                // Any exception from the update is logged and swallowed, so the TCObject is still
                // returned when the local write fails and the result alone does not show it.
                try {
                    /*Update in DB*/
                    DB.update("question", questionContentValues, "id=?", new String[]{questionId});
                } catch (Exception e) {
                    Log.e("TC : GET_QUESTION", "Error while updating db mTvquestion ADD LIKE");
                    e.printStackTrace();
                }
            }
        } else
            tcObject = null;
        return tcObject;
    }

    /**
     * Same request-parse-update flow as adding a like, sent to "question/removelike". On an
     * accepted reply the vote marker is cleared and the server's counts replace the stored ones.
     */
    @Nullable
    private Object getTCObjectRemoveLike(QuestionRequestObject addQuestionRequestObject, JSONObject jsonObject, String status, String error) {
        List<NameValuePair> nameValuePairList = new ArrayList<>(addQuestionRequestObject.getmPostParams());
        InputStream inputStream = Internet.requestInputstream("question/removelike", nameValuePairList, mContext, addQuestionRequestObject.ismHasCredential());
        if (inputStream != null)
            jsonObject = getJsonObject(inputStream);
        TCObject tcObject;
        // As with adding a like, only an unparseable body makes this null; a missing stream goes
        // on with the empty object and ends with an empty TCObject.
        if (jsonObject != null) {
            /*Fetch status and error codes from server*/
            try {
                status = jsonObject.getString("status");
                error = jsonObject.getString("error");
            } catch (JSONException e) {
                Log.e("TC : GET_QUESTION", "Error while parsing mTvquestion REMOVE LIKE");
                e.printStackTrace();
            }
            tcObject = new TCObject();
            ContentValues questionContentValues = new ContentValues();
            String questionId = "";
            // Only an accepted reply touches vars or the table; any other status returns the empty
            // TCObject created just above and leaves the row unchanged.
            if (status.equalsIgnoreCase("200") && error.equalsIgnoreCase("")) {
                /*Parse response data*/
                try {
                    JSONObject dataObject = jsonObject.getJSONObject("data");
                    if (dataObject != null) {
                        questionId = dataObject.optString("questionid");
                        dataObject.optString("registrant");
                        String likeCount = dataObject.optString("likecount");
                        String disLikeCount = dataObject.optString("dislikecount");
                        tcObject.vars.put("id", questionId);
                        tcObject.vars.put("like_count", likeCount);
                        tcObject.vars.put("dislike_count", disLikeCount);
                        // vars gets null for like_dislike while the row gets an empty string, so a
                        // reader of the TCObject sees no value and a reader of the table sees "".
                        tcObject.vars.put("like_dislike", null);
                        questionContentValues.put("like_dislike", "");
                        questionContentValues.put("like_count", likeCount);
                        questionContentValues.put("dislike_count", disLikeCount);
                    }
                } catch (JSONException e) {
                    Log.e("TC : GET_QUESTION", "Error while parsing mTvquestion REMOVE LIKE");
                    e.printStackTrace();
                }
                try {
                    DB.update("question", questionContentValues, "id=?", new String[]{questionId});
                } catch (Exception e) {
                    Log.e("TC : GET_QUESTION", "Error while updating db mTvquestion REMOVE LIKE");
                    e.printStackTrace();
                }
            }
        } else
            tcObject = null;
        return tcObject;
    }

    /**
     * Posts to "question/removedislike" and otherwise follows the remove-like helper: on
     * acceptance it clears like_dislike and stores the server's like and dislike counts.
     */
    @Nullable
    private Object getTCObjectRemoveDisLike(QuestionRequestObject addQuestionRequestObject, JSONObject jsonObject, String status, String error) {
        List<NameValuePair> nameValuePairList = new ArrayList<>(addQuestionRequestObject.getmPostParams());
        InputStream inputStream = Internet.requestInputstream("question/removedislike", nameValuePairList, mContext, addQuestionRequestObject.ismHasCredential());
        if (inputStream != null)
            jsonObject = getJsonObject(inputStream);
        TCObject tcObject;
        if (jsonObject != null) {
            /*Fetch status and error codes from server*/
            try {
                status = jsonObject.getString("status");
                error = jsonObject.getString("error");
            } catch (JSONException e) {
                Log.e("TC : GET_QUESTION", "Error while parsing mTvquestion REMOVE LIKE");
                e.printStackTrace();
            }
            tcObject = new TCObject();
            ContentValues questionContentValues = new ContentValues();
            String questionId = "";
            if (status.equalsIgnoreCase("200") && error.equalsIgnoreCase("")) {
                /*Parse response data*/
                try {
                    JSONObject dataObject = jsonObject.getJSONObject("data");
                    if (dataObject != null) {
                        questionId = dataObject.optString("questionid");
                        dataObject.optString("registrant");
                        String likeCount = dataObject.optString("likecount");
                        String disLikeCount = dataObject.optString("dislikecount");
                        tcObject.vars.put("id", questionId);
                        tcObject.vars.put("like_count", likeCount);
                        tcObject.vars.put("dislike_count", disLikeCount);
                        // Uses the same null-in-vars, empty-in-row split as removing a like, so
                        // removing either vote leaves the question with the same cleared marker.
                        tcObject.vars.put("like_dislike", null);
                        questionContentValues.put("like_dislike", "");
                        questionContentValues.put("like_count", likeCount);
                        questionContentValues.put("dislike_count", disLikeCount);
                    }
                } catch (JSONException e) {
                    Log.e("TC : GET_QUESTION", "Error while parsing mTvquestion REMOVE LIKE");
                    e.printStackTrace();
                }
                try {
                    // The counts written here come from the reply, so after a removal the row
                    // holds the server's totals even if the local ones had drifted.
                    DB.update("question", questionContentValues, "id=?", new String[]{questionId});
                } catch (Exception e) {
                    Log.e("TC : GET_QUESTION", "Error while updating db mTvquestion REMOVE LIKE");
                    e.printStackTrace();
                }
            }
        } else
            tcObject = null;
        return tcObject;
    }

    /**
     * Posts to "question/markanswered" and copies the server's isanswered value into
     * question_isanswered in both vars and the row. Unlike the screen helpers, the value is not
     * fixed here; it is whatever the reply carries.
     */
    @Nullable
    private Object getTCObjectMarkAsAnswered(QuestionRequestObject addQuestionRequestObject, JSONObject jsonObject, String status, String error) {
        List<NameValuePair> nameValuePairList = new ArrayList<>(addQuestionRequestObject.getmPostParams());
        InputStream inputStream = Internet.requestInputstream("question/markanswered", nameValuePairList, mContext, addQuestionRequestObject.ismHasCredential());
        if (inputStream != null)
            jsonObject = getJsonObject(inputStream);
        TCObject tcObject;
        if (jsonObject != null) {
            /*Fetch status and error codes from server*/
            try {
                status = jsonObject.getString("status");
                error = jsonObject.getString("error");
            } catch (JSONException e) {
                Log.e("TC : GET_QUESTION", "Error while parsing mTvquestion REMOVE LIKE");
                e.printStackTrace();
            }
            tcObject = new TCObject();
            ContentValues questionContentValues = new ContentValues();
            String questionId = "";
            if (status.equalsIgnoreCase("200") && error.equalsIgnoreCase("")) {
                /*Parse response data*/
                try {
                    JSONObject dataObject = jsonObject.getJSONObject("data");
                    if (dataObject != null) {
                        questionId = dataObject.optString("questionid");
                        // Kept as the string the reply sends, with no conversion; if data lacks
                        // isanswered, optString stores "".
                        String is_Answered = dataObject.optString("isanswered");
                        tcObject.vars.put("id", questionId);
                        tcObject.vars.put("question_isanswered", is_Answered);
                        questionContentValues.put("question_isanswered", is_Answered);
                    }
                } catch (JSONException e) {
                    Log.e("TC : GET_QUESTION", "Error while parsing mTvquestion REMOVE LIKE");
                    e.printStackTrace();
                }
                try {
                    // Only question_isanswered is in the content values, so the update leaves
                    // every other column of the row as it was.
                    DB.update("question", questionContentValues, "id=?", new String[]{questionId});
                } catch (Exception e) {
                    Log.e("TC : GET_QUESTION", "Error while updating db mTvquestion MARK ANSWERED ");
                    e.printStackTrace();
                }
            }
        } else
            tcObject = null;
        return tcObject;
    }

    /**
     * Posts to "question/approve" and stores the questionstatus the server returns in
     * question_questionstatus. The new status comes from the reply, so this helper does not set
     * any status value of its own.
     */
    @Nullable
    private Object getTCObjectQuestionApprove(QuestionRequestObject addQuestionRequestObject, JSONObject jsonObject, String status, String error) {
        List<NameValuePair> nameValuePairList = new ArrayList<>(addQuestionRequestObject.getmPostParams());
        InputStream inputStream = Internet.requestInputstream("question/approve", nameValuePairList, mContext, addQuestionRequestObject.ismHasCredential());
        if (inputStream != null)
            jsonObject = getJsonObject(inputStream);
        TCObject tcObject;
        if (jsonObject != null) {
            /*Fetch status and error codes from server*/
            try {
                status = jsonObject.getString("status");
                error = jsonObject.getString("error");
            } catch (JSONException e) {
                Log.e("TC : GET_QUESTION", "Error while parsing mTvquestion REMOVE LIKE");
                e.printStackTrace();
            }
            tcObject = new TCObject();
            ContentValues questionContentValues = new ContentValues();
            String questionId = "";
            if (status.equalsIgnoreCase("200") && error.equalsIgnoreCase("")) {
                /*Parse response data*/
                try {
                    JSONObject dataObject = jsonObject.getJSONObject("data");
                    if (dataObject != null) {
                        questionId = dataObject.optString("questionid");
                        // When data has no questionstatus, optString gives "" and that empty value
                        // is written to the column.
                        String questionStatus = dataObject.optString("questionstatus");
                        tcObject.vars.put("id", questionId);
                        tcObject.vars.put("question_questionstatus", questionStatus);
                        questionContentValues.put("question_questionstatus", questionStatus);
                    }
                } catch (JSONException e) {
                    Log.e("TC : GET_QUESTION", "Error while parsing Question Approved status");
                    e.printStackTrace();
                }
                try {
                    DB.update("question", questionContentValues, "id=?", new String[]{questionId});
                } catch (Exception e) {
                    Log.e("TC : GET_QUESTION", "Error while updating db Question Approved status ");
                    e.printStackTrace();
                }
            }
        } else
            tcObject = null;
        return tcObject;
    }

    /**
     * Posts to "question/deny". After the request, the body matches the approval helper, so the
     * two differ only in the path and in the questionstatus value the server sends back.
     */
    @Nullable
    private Object getTCObjectQuestionDeny(QuestionRequestObject addQuestionRequestObject, JSONObject jsonObject, String status, String error) {
        List<NameValuePair> nameValuePairList = new ArrayList<>(addQuestionRequestObject.getmPostParams());
        InputStream inputStream = Internet.requestInputstream("question/deny", nameValuePairList, mContext, addQuestionRequestObject.ismHasCredential());
        if (inputStream != null)
            jsonObject = getJsonObject(inputStream);
        TCObject tcObject;
        if (jsonObject != null) {
            /*Fetch status and error codes from server*/
            try {
                status = jsonObject.getString("status");
                error = jsonObject.getString("error");
            } catch (JSONException e) {
                Log.e("TC : GET_QUESTION", "Error while parsing mTvquestion REMOVE LIKE");
                e.printStackTrace();
            }
            tcObject = new TCObject();
            ContentValues questionContentValues = new ContentValues();
            String questionId = "";
            if (status.equalsIgnoreCase("200") && error.equalsIgnoreCase("")) {
                /*Parse response data*/
                try {
                    JSONObject dataObject = jsonObject.getJSONObject("data");
                    if (dataObject != null) {
                        questionId = dataObject.optString("questionid");
                        // Both vars and the row receive exactly what the server reports, so the
                        // local status is whatever the deny call produced on the server side.
                        String questionStatus = dataObject.optString("questionstatus");
                        tcObject.vars.put("id", questionId);
                        tcObject.vars.put("question_questionstatus", questionStatus);
                        questionContentValues.put("question_questionstatus", questionStatus);
                    }
                } catch (JSONException e) {
                    Log.e("TC : GET_QUESTION", "Error while parsing Question Approved status");
                    e.printStackTrace();
                }
                try {
                    DB.update("question", questionContentValues, "id=?", new String[]{questionId});
                } catch (Exception e) {
                    Log.e("TC : GET_QUESTION", "Error while updating db Question Approved status ");
                    e.printStackTrace();
                }
            }
        } else
            tcObject = null;
        return tcObject;
    }

    /**
     * Posts to "question/sendtospeaker" and, like approve and deny, stores only the reported
     * questionstatus; no other column of the question row is written.
     */
    @Nullable
    private Object getTCObjectSendToSpeaker(QuestionRequestObject addQuestionRequestObject, JSONObject jsonObject, String status, String error) {
        List<NameValuePair> nameValuePairList = new ArrayList<>(addQuestionRequestObject.getmPostParams());
        InputStream inputStream = Internet.requestInputstream("question/sendtospeaker", nameValuePairList, mContext, addQuestionRequestObject.ismHasCredential());
        if (inputStream != null)
            jsonObject = getJsonObject(inputStream);
        TCObject tcObject;
        if (jsonObject != null) {
            /*Fetch status and error codes from server*/
            try {
                status = jsonObject.getString("status");
                error = jsonObject.getString("error");
            } catch (JSONException e) {
                Log.e("TC : GET_QUESTION", "Error while parsing response Send to speaker");
                e.printStackTrace();
            }
            tcObject = new TCObject();
            ContentValues questionContentValues = new ContentValues();
            String questionId = "";
            if (status.equalsIgnoreCase("200") && error.equalsIgnoreCase("")) {
                /*Parse response data*/
                try {
                    JSONObject dataObject = jsonObject.getJSONObject("data");
                    if (dataObject != null) {
                        questionId = dataObject.optString("questionid");
                        String questionStatus = dataObject.optString("questionstatus");
                        tcObject.vars.put("id", questionId);
                        tcObject.vars.put("question_questionstatus", questionStatus);
                        // question_questionstatus is the only column updated, so a send-to-speaker
                        // reply can change the status but never the vote or answer fields.
                        questionContentValues.put("question_questionstatus", questionStatus);
                    }
                } catch (JSONException e) {
                    Log.e("TC : GET_QUESTION", "Error while parsing response Send to speaker");
                    e.printStackTrace();
                }
                try {
                    DB.update("question", questionContentValues, "id=?", new String[]{questionId});
                } catch (Exception e) {
                    Log.e("TC : GET_QUESTION", "Error while updating db Question Send to speaker status ");
                    e.printStackTrace();
                }
            }
        } else
            tcObject = null;
        return tcObject;
    }

    /**
     * Posts to "question/showonexternalscreen". On an accepted reply it sets
     * question_showonexternalscreen to "1" itself instead of reading it from the reply, so only
     * questionid is taken from data.
     */
    @Nullable
    private Object getTCObjectSendToScreen(QuestionRequestObject addQuestionRequestObject, JSONObject jsonObject, String status, String error) {
        List<NameValuePair> nameValuePairList = new ArrayList<>(addQuestionRequestObject.getmPostParams());
        InputStream inputStream = Internet.requestInputstream("question/showonexternalscreen", nameValuePairList, mContext, addQuestionRequestObject.ismHasCredential());
        if (inputStream != null)
            jsonObject = getJsonObject(inputStream);
        TCObject tcObject;
        if (jsonObject != null) {
            /*Fetch status and error codes from server*/
            try {
                status = jsonObject.getString("status");
                error = jsonObject.getString("error");
            } catch (JSONException e) {
                Log.e("TC : GET_QUESTION", "Error while parsing response Send to screen");
                e.printStackTrace();
            }
            tcObject = new TCObject();
            ContentValues questionContentValues = new ContentValues();
            String questionId = "";
            if (status.equalsIgnoreCase("200") && error.equalsIgnoreCase("")) {
                /*Parse response data*/
                try {
                    JSONObject dataObject = jsonObject.getJSONObject("data");
                    if (dataObject != null) {
                        questionId = dataObject.optString("questionid");
                        // Fixed at "1"; the removal helper writes "0", and parseQuestionData
                        // stores whatever the fetch returns, so a later fetch can overwrite this
                        // value.
                        String screenValue = "1";
                        tcObject.vars.put("id", questionId);
                        tcObject.vars.put("question_showonexternalscreen", screenValue);
                        questionContentValues.put("question_showonexternalscreen", screenValue);
                    }
                } catch (JSONException e) {
                    Log.e("TC : GET_QUESTION", "Error while parsing response Send to screen");
                    e.printStackTrace();
                }
                try {
                    DB.update("question", questionContentValues, "id=?", new String[]{questionId});
                } catch (Exception e) {
                    Log.e("TC : GET_QUESTION", "Error while updating db Question  Send to screen status ");
                    e.printStackTrace();
                }
            }
        } else
            tcObject = null;
        return tcObject;
    }

    /**
     * Posts to "question/delete" and, on an accepted reply, removes the question row through
     * DB.remove instead of updating it. No ContentValues are built, and the returned TCObject
     * carries only id.
     */
    @Nullable
    private Object getTCObjectQuestionDelete(QuestionRequestObject addQuestionRequestObject, JSONObject jsonObject, String status, String error) {
        List<NameValuePair> nameValuePairList = new ArrayList<>(addQuestionRequestObject.getmPostParams());
        InputStream inputStream = Internet.requestInputstream("question/delete", nameValuePairList, mContext, addQuestionRequestObject.ismHasCredential());
        if (inputStream != null)
            jsonObject = getJsonObject(inputStream);
        TCObject tcObject;
        if (jsonObject != null) {
            /*Fetch status and error codes from server*/
            try {
                status = jsonObject.getString("status");
                error = jsonObject.getString("error");
            } catch (JSONException e) {
                Log.e("TC : GET_QUESTION", "Error while parsing response question delete");
                e.printStackTrace();
            }
            tcObject = new TCObject();
            String questionId = "";
            if (status.equalsIgnoreCase("200") && error.equalsIgnoreCase("")) {
                /*Parse response data*/
                try {
                    JSONObject dataObject = jsonObject.getJSONObject("data");
                    if (dataObject != null) {
                        questionId = dataObject.optString("questionid");
                         tcObject.vars.put("id", questionId);
                    }
                } catch (JSONException e) {
                    Log.e("TC : GET_QUESTION", "Error while parsing  response question delete");
                    e.printStackTrace();
                }
                try {
                    // Removal keys on column "id" with the questionid from data, and it runs only
                    // after the server accepted the delete, so a rejected reply leaves the stored
                    // question in place.
                    DB.remove("question", "id", questionId);
                } catch (Exception e) {
                    Log.e("TC : GET_QUESTION", "Error while updating db Question  delete ");
                    e.printStackTrace();
                }
            }
        } else
            tcObject = null;
        return tcObject;
    }

    /**
     * Posts to "question/removedfromexternalscreen" and mirrors the show helper, writing "0" to
     * question_showonexternalscreen on an accepted reply.
     */
    @Nullable
    private Object getTCObjectRemoveFromScreen(QuestionRequestObject addQuestionRequestObject, JSONObject jsonObject, String status, String error) {
        List<NameValuePair> nameValuePairList = new ArrayList<>(addQuestionRequestObject.getmPostParams());
        InputStream inputStream = Internet.requestInputstream("question/removedfromexternalscreen", nameValuePairList, mContext, addQuestionRequestObject.ismHasCredential());
        if (inputStream != null)
            jsonObject = getJsonObject(inputStream);
        TCObject tcObject;
        if (jsonObject != null) {
            /*Fetch status and error codes from server*/
            try {
                status = jsonObject.getString("status");
                error = jsonObject.getString("error");
            } catch (JSONException e) {
                Log.e("TC : GET_QUESTION", "Error while parsing response remove from screen");
                e.printStackTrace();
            }
            tcObject = new TCObject();
            ContentValues questionContentValues = new ContentValues();
            String questionId = "";
            if (status.equalsIgnoreCase("200") && error.equalsIgnoreCase("")) {
                /*Parse response data*/
                try {
                    JSONObject dataObject = jsonObject.getJSONObject("data");
                    if (dataObject != null) {
                        questionId = dataObject.optString("questionid");
                        // Fixed at "0" rather than read from the reply; together with the "1" set
                        // by the show helper these are the only two values the screen helpers
                        // write.
                        String screenValue = "0";
                        tcObject.vars.put("id", questionId);
                        tcObject.vars.put("question_showonexternalscreen", screenValue);
                        questionContentValues.put("question_showonexternalscreen", screenValue);
                    }
                } catch (JSONException e) {
                    Log.e("TC : GET_QUESTION", "Error while parsing response remove from  screen");
                    e.printStackTrace();
                }
                try {
                    DB.update("question", questionContentValues, "id=?", new String[]{questionId});
                } catch (Exception e) {
                    Log.e("TC : GET_QUESTION", "Error while updating db Question  remove from  screen status ");
                    e.printStackTrace();
                }
            }
        } else
            tcObject = null;
        return tcObject;
    }

    /**
     * Posts to "question/answer" and, on acceptance, writes three answer fields at once to both
     * vars and the row: question_answer, question_isanswered and question_answeredtimestamp. A
     * single update call carries all three, so they change together or not at all locally.
     */
    @Nullable
    private Object getTCObjectAnswerSend(QuestionRequestObject addQuestionRequestObject, JSONObject jsonObject, String status, String error) {
        List<NameValuePair> nameValuePairList = new ArrayList<>(addQuestionRequestObject.getmPostParams());
        InputStream inputStream = Internet.requestInputstream("question/answer", nameValuePairList, mContext, addQuestionRequestObject.ismHasCredential());
        if (inputStream != null)
            jsonObject = getJsonObject(inputStream);
        TCObject tcObject;
        if (jsonObject != null) {
            /*Fetch status and error codes from server*/
            try {
                status = jsonObject.getString("status");
                error = jsonObject.getString("error");
            } catch (JSONException e) {
                Log.e("TC : GET_QUESTION", "Error while parsing send answer response");
                e.printStackTrace();
            }
            tcObject = new TCObject();
            ContentValues questionContentValues = new ContentValues();
            String questionId = "";
            if (status.equalsIgnoreCase("200") && error.equalsIgnoreCase("")) {
                /*Parse response data*/
                try {
                    JSONObject dataObject = jsonObject.getJSONObject("data");
                    if (dataObject != null) {
                        questionId = dataObject.optString("questionid");
                        String answered = dataObject.optString("isanswered");
                        String answer = jsonObject.optString("answer");
                        String answered_Timestamp = jsonObject.optString("answeredtimestamp");
                        tcObject.vars.put("id", questionId);
                        tcObject.vars.put("question_answer", answer);
                        tcObject.vars.put("question_isanswered", answered);
                        tcObject.vars.put("question_answeredtimestamp", answered_Timestamp);
                        questionContentValues.put("question_answer", answer);
                        questionContentValues.put("question_isanswered", answered);
                        questionContentValues.put("question_answeredtimestamp", answered_Timestamp);
                    }
                } catch (JSONException e) {
                    Log.e("TC : GET_QUESTION", "Error while parsing send answer response");
                    e.printStackTrace();
                }
                try {
                    // As elsewhere, an update failure is only logged; the TCObject holding the
                    // answer is still returned to the caller.
                    DB.update("question", questionContentValues, "id=?", new String[]{questionId});
                } catch (Exception e) {
                    Log.e("TC : GET_QUESTION", "Error while updating db  send answer response");
                    e.printStackTrace();
                }
            }
        } else
            tcObject = null;
        return tcObject;
    }

    /**
     * Posts to "question/adddislike" and matches the like helper except that like_dislike becomes
     * "dislike"; both counts still come from the reply.
     */
    @Nullable
    private Object getTCObjectDisLike(QuestionRequestObject addQuestionRequestObject, JSONObject jsonObject, String status, String error) {
        List<NameValuePair> nameValuePairList = new ArrayList<>(addQuestionRequestObject.getmPostParams());
        InputStream inputStream = Internet.requestInputstream("question/adddislike", nameValuePairList, mContext, addQuestionRequestObject.ismHasCredential());
        if (inputStream != null)
            jsonObject = getJsonObject(inputStream);
        TCObject tcObject;
        if (jsonObject != null) {
            /*Fetch status and error codes from server*/
            try {
                status = jsonObject.getString("status");
                error = jsonObject.getString("error");
            } catch (JSONException e) {
                Log.e("TC : GET_QUESTION", "Error while parsing mTvquestion ADD DISLIKE");
                e.printStackTrace();
            }
            tcObject = new TCObject();
            ContentValues questionContentValues = new ContentValues();
            String questionId = "";
            if (status.equalsIgnoreCase("200") && error.equalsIgnoreCase("")) {
                /*Parse response data*/
                try {
                    JSONObject dataObject = jsonObject.getJSONObject("data");
                    if (dataObject != null) {
                        questionId = dataObject.optString("questionid");
                        dataObject.optString("registrant");
                        String likeCount = dataObject.optString("likecount");
                        String disLikeCount = dataObject.optString("dislikecount");
                        tcObject.vars.put("id", questionId);
                        tcObject.vars.put("like_count", likeCount);
                        tcObject.vars.put("dislike_count", disLikeCount);
                        // The marker value "dislike" here, "like" in the like helper and "" from
                        // the removals are the only values the vote helpers write to like_dislike.
                        tcObject.vars.put("like_dislike", "dislike");
                        questionContentValues.put("like_dislike", "dislike");
                        questionContentValues.put("like_count", likeCount);
                        questionContentValues.put("dislike_count", disLikeCount);
                    }
                } catch (JSONException e) {
                    Log.e("TC : GET_QUESTION", "Error while parsing mTvquestion ADD DISLIKE");
                    e.printStackTrace();
                }
                try {
                    DB.update("question", questionContentValues, "id=?", new String[]{questionId});
                } catch (Exception e) {
                    Log.e("TC : GET_QUESTION", "Error while updating db mTvquestion ADD DISLIKE");
                    e.printStackTrace();
                }
            }
        } else
            tcObject = null;
        return tcObject;
    }

    /**
     * Fetch question  from Database
     *
     * @param addQuestionRequestObject
     */
    @NonNull
    private Object getTCObjectQuestionDb(QuestionRequestObject addQuestionRequestObject) {
        TCObject tcObjectQuestion;
        ArrayList<TCObject> tcObjectQuestionList = new ArrayList<>();
        // Runs the request's getmQuery string unchanged with no selection arguments, so the query
        // must be complete SQL with its values already in it. Each row becomes a TCObject built
        // from the cursor, and an empty result or a null cursor gives an empty list, never null.
        Cursor questionCursor = DB.getDatabase().rawQuery(addQuestionRequestObject.getmQuery(), null);
        if (questionCursor != null) {
            // moveToNext from the initial position lands on the first row, so the do-while handles
            // row one before advancing; with zero rows the body never runs.
            if (questionCursor.moveToNext()) {
                do {
                    tcObjectQuestion = new TCObject(questionCursor);
                    tcObjectQuestionList.add(tcObjectQuestion);
                } while (questionCursor.moveToNext());
            }
            questionCursor.close();
        }
        return tcObjectQuestionList;
    }

    /**
     * Get and parse questions
     *
     * @param asyncInputOperations
     * @param jsonObject
     * @param status
     * @param error
     */
    @Nullable
    private Object getTCObjectQuestions(AsyncInputOperations asyncInputOperations, JSONObject jsonObject, String status, String error) {
        /*Declarations and Initializations*/
        List<TCObject> tcObjectQuestionsList = new ArrayList<>();


        // The same object performBackground already cast. It is also the value returned, with the
        // parsed list attached through setmResponse.
        QuestionRequestObject addQuestionRequest = (QuestionRequestObject) asyncInputOperations.getmData();
        List<NameValuePair> nameValuePairList = new ArrayList<>(addQuestionRequest.getmPostParams());
        // Sends a copy of the params to "question/get"; the loop below reads the original list to
        // find the paging and filter values.
        InputStream inputStream = Internet.requestInputstream("question/get", nameValuePairList, mContext, addQuestionRequest.ismHasCredential());
        if (inputStream != null)
            jsonObject = getJsonObject(inputStream);
        if (jsonObject != null) {

            /*Delete old data from DB when the first page is loaded*/
            List<ParcelableNameValuePair> listQuestionParams = addQuestionRequest.getmPostParams();
            String offSetValue = "";
            String sessionID = "";
            String speakerID = "";
            // Scans the params by name, ignoring case, and stops at the first offset, so a
            // sessionid or speakerid placed after offset is not read. With sessionid=7, offset=0
            // the first-page cleanup removes session 7's rows, but with offset=0, sessionid=7
            // sessionID stays "" and the speaker branch runs instead.
            for (ParcelableNameValuePair parcelableNameValuePair : listQuestionParams) {
                if (parcelableNameValuePair.getName().equalsIgnoreCase("sessionid"))
                    sessionID = parcelableNameValuePair.getValue();
                if (parcelableNameValuePair.getName().equalsIgnoreCase("speakerid"))
                    speakerID = parcelableNameValuePair.getValue();
                if (parcelableNameValuePair.getName().equalsIgnoreCase("offset")) {
                    offSetValue = parcelableNameValuePair.getValue();
                    break;
                }
            }
            // Only the exact value "0" marks a first page; "00" or a missing offset keeps the
            // cached rows. The rows are deleted only when the reply has status 200 and no error.
            // So a first-page reply with an error status, or the empty object used when no stream
            // came back, keeps that session's or speaker's rows.
            if (offSetValue.equalsIgnoreCase("0") && jsonObject.optString("status").equalsIgnoreCase("200")
                    && jsonObject.optString("error").equalsIgnoreCase("")) {
                // A non-empty session id takes precedence; otherwise the cleanup falls back to
                // rows matched on question_speakerid, using whatever speakerID holds.
                if (sessionID.length() > 0) {
                    try {
                        DB.remove("question", "question_sessionid", sessionID);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        DB.remove("question", "question_speakerid", speakerID);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            /*Fetch status and error codes from server*/
            try {
                status = jsonObject.getString("status");
                error = jsonObject.getString("error");
            } catch (JSONException e) {
                Log.e("TC : GET_QUESTION", "Error while parsing getQuestion api data");
                e.printStackTrace();
            }
            // Uses the same acceptance rule as the cleanup above, so on a first page the old rows
            // are removed only when the new ones are about to be parsed.
            if (status.equalsIgnoreCase("200") && error.equalsIgnoreCase("")) {
                /*Parse Question and Registrant data*/
                try {
                    // Parsing runs after the first-page cleanup, so the rows stored for this page
                    // are not removed by it; reversing the two steps would drop the page just
                    // stored.
                    JSONObject dataObject = jsonObject.getJSONObject("data");
                    JSONArray questionArray = dataObject.getJSONArray("question");
                    // parseQuestionData also writes each question to the table. If question is
                    // missing, getJSONArray throws, the list stays empty and registrants are
                    // skipped; if only registrant is missing, the questions are already stored and
                    // returned.
                    tcObjectQuestionsList = parseQuestionData(questionArray);
                    JSONObject registrantObject = dataObject.getJSONObject("registrant");
                    parseRegistrantData(registrantObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e("TC : GET_QUESTION", "Error while parsing getQuestion api  data");
                }
            } else
                Log.e("TC : GET_QUESTION", "Error code:" + status + " " + error);
            // The request object is returned with the list attached, not the list itself. A
            // rejected reply still returns it with an empty list; for example
            // {"status":"401","error":"x"} logs "Error code:401 x" and yields an empty response.
            addQuestionRequest.setmResponse(tcObjectQuestionsList);
            return addQuestionRequest;
        }
        // Null only when getJsonObject could not read or parse the body; a missing stream keeps
        // the empty object and goes through the branch above.
        return null;
    }


    /**
     * Send a question
     *
     * @param addQuestionRequestObject
     * @param jsonObject
     */
    private Object getJsonObjectQuestionSend(QuestionRequestObject addQuestionRequestObject, JSONObject jsonObject) {
        // Sends the new question to "question/add" and returns the parsed reply as it is, with no
        // status check and no database write, so the caller sees status and error itself. With no
        // stream it returns the empty object from performBackground, and an unparseable body gives
        // null.
        List<NameValuePair> nameValuePairList = new ArrayList<>(addQuestionRequestObject.getmPostParams());
        InputStream inputStream = Internet.requestInputstream("question/add", nameValuePairList, mContext, addQuestionRequestObject.ismHasCredential());
        return (inputStream != null)  ? getJsonObject(inputStream):jsonObject;
    }


    /**
     * Fetch speaker details from Database
     *
     * @param addQuestionRequestObject
     */
    @NonNull
    private Object getTcObjectSpeakerDb(QuestionRequestObject addQuestionRequestObject) {
        TCObject tcObjectSpeaker;
        ArrayList<TCObject> tcObjectSpeakerList = new ArrayList<>();
        // Identical to the question read: which table is read, and so what the returned rows hold,
        // depends only on the SQL in getmQuery.
        Cursor speakerCursor = DB.getDatabase().rawQuery(addQuestionRequestObject.getmQuery(), null);
        if (speakerCursor != null) {
            if (speakerCursor.moveToNext()) {
                do {
                    tcObjectSpeaker = new TCObject(speakerCursor);
                    tcObjectSpeakerList.add(tcObjectSpeaker);
                } while (speakerCursor.moveToNext());
            }
            speakerCursor.close();
        }
        return tcObjectSpeakerList;
    }

    /**
     * Parses registrant json data and stores it in the database
     *
     * @param registrantObject
     */
    private void parseRegistrantData(JSONObject registrantObject) {
        JSONObject registrant;
        ContentValues registrantContentValues;
        // Walks every key of the registrant object. The key itself is not stored; each value must
        // be a JSON object, and its registrant_id becomes the row id. A value that is not an
        // object throws ClassCastException, which the catch logs before the loop moves on to the
        // next key.
        for (Iterator<String> iterator = registrantObject.keys(); iterator.hasNext(); ) {
            String key;
            try {
                key = iterator.next();
                registrant = (JSONObject) registrantObject.get(key);
                registrantContentValues = new ContentValues();
                // Nine columns are filled, each from the registrant_-prefixed field of the
                // matching name; any absent field is stored as "" by optString.
                registrantContentValues.put("id", registrant.optString("registrant_id"));
                registrantContentValues.put("external_id", registrant.optString("registrant_external_id"));
                registrantContentValues.put("eventid", registrant.optString("registrant_eventid"));
                registrantContentValues.put("scancode", registrant.optString("registrant_scancode"));
                registrantContentValues.put("name", registrant.optString("registrant_name"));
                registrantContentValues.put("firstname", registrant.optString("registrant_firstname"));
                registrantContentValues.put("imageurl", registrant.optString("registrant_imageurl"));
                registrantContentValues.put("email", registrant.optString("registrant_email"));
                registrantContentValues.put("company", registrant.optString("registrant_company"));
                // Upsert by id: when DB.getFirstObject returns something that has an id, the
                // existing row is updated with the same values; otherwise a new row is inserted.
                if (DB.getFirstObject("registrant", "id", registrant.optString("registrant_id")).has("id")) {
                    DB.update("registrant", registrantContentValues, "id=?", new String[]{registrant.optString("registrant_id")});
                } else {
                    DB.insert("registrant", registrantContentValues);
                }
            } catch (Exception e) {
                // Only logged, without a stack trace, and the loop continues, so one bad entry
                // does not stop the remaining registrants from being stored.
                Log.e("TC : GET_QUESTION", "Error while parsing registrant data");
            }
        }
    }

    /**
     * Parses Question json data
     *
     * @param jsonArray
     * @return tcObjectList
     */
    private List<TCObject> parseQuestionData(JSONArray jsonArray) {
        // A null array gives length 0 and so an empty list. For each element, the same fields go
        // into a TCObject's vars and into ContentValues for the "question" table under the same
        // keys, and the row is then upserted by the question id.
        JSONObject questionObject;
        int arrayLength = 0;
        if (jsonArray != null)
            arrayLength = jsonArray.length();
        List<TCObject> tcObjectQuestionList = new ArrayList<>();
        TCObject tcObjectQuestion;
        ContentValues mTvtcObjectQuestionContent;
        for (int i = 0; i < arrayLength; i++) {
            try {
                questionObject = jsonArray.getJSONObject(i);
                tcObjectQuestion = new TCObject();
                mTvtcObjectQuestionContent = new ContentValues();
                // Only the first two fields are renamed, question_questionid to id and
                // question_eventid to eventid; every later field keeps its JSON key as its column
                // name.
                mTvtcObjectQuestionContent.put("id", questionObject.optString("question_questionid"));
                tcObjectQuestion.vars.put("id", questionObject.optString("question_questionid"));
                mTvtcObjectQuestionContent.put("eventid", questionObject.optString("question_eventid"));
                tcObjectQuestion.vars.put("eventid", questionObject.optString("question_eventid"));
                mTvtcObjectQuestionContent.put("question_registrantid", questionObject.optString("question_registrantid"));
                tcObjectQuestion.vars.put("question_registrantid", questionObject.optString("question_registrantid"));
                mTvtcObjectQuestionContent.put("question_askedbyname", questionObject.optString("question_askedbyname"));
                tcObjectQuestion.vars.put("question_askedbyname", questionObject.optString("question_askedbyname"));
                mTvtcObjectQuestionContent.put("question_askedbycompany", questionObject.optString("question_askedbycompany"));
                tcObjectQuestion.vars.put("question_askedbycompany", questionObject.optString("question_askedbycompany"));
                mTvtcObjectQuestionContent.put("question_description", questionObject.optString("question_description"));
                tcObjectQuestion.vars.put("question_description", questionObject.optString("question_description"));
                mTvtcObjectQuestionContent.put("question_answer", questionObject.optString("question_answer"));
                tcObjectQuestion.vars.put("question_answer", questionObject.optString("question_answer"));
                mTvtcObjectQuestionContent.put("question_answeredtimestamp", questionObject.optString("question_answeredtimestamp"));
                tcObjectQuestion.vars.put("question_answeredtimestamp", questionObject.optString("question_answeredtimestamp"));
                mTvtcObjectQuestionContent.put("question_questionstatus", questionObject.optString("question_questionstatus"));
                tcObjectQuestion.vars.put("question_questionstatus", questionObject.optString("question_questionstatus"));
                mTvtcObjectQuestionContent.put("question_sessionid", questionObject.optString("question_sessionid"));
                tcObjectQuestion.vars.put("question_sessionid", questionObject.optString("question_sessionid"));
                mTvtcObjectQuestionContent.put("question_speakerid", questionObject.optString("question_speakerid"));
                tcObjectQuestion.vars.put("question_speakerid", questionObject.optString("question_speakerid"));
                mTvtcObjectQuestionContent.put("question_sortorder", questionObject.optString("question_sortorder"));
                tcObjectQuestion.vars.put("question_sortorder", questionObject.optString("question_sortorder"));
                mTvtcObjectQuestionContent.put("question_anonymous", questionObject.optString("question_anonymous"));
                tcObjectQuestion.vars.put("question_anonymous", questionObject.optString("question_anonymous"));
                mTvtcObjectQuestionContent.put("question_showonexternalscreen", questionObject.optString("question_showonexternalscreen"));
                tcObjectQuestion.vars.put("question_showonexternalscreen", questionObject.optString("question_showonexternalscreen"));
                mTvtcObjectQuestionContent.put("question_isanswered", questionObject.optString("question_isanswered"));
                tcObjectQuestion.vars.put("question_isanswered", questionObject.optString("question_isanswered"));
                mTvtcObjectQuestionContent.put("question_timestampcreated", questionObject.optString("question_timestampcreated"));
                tcObjectQuestion.vars.put("question_timestampcreated", questionObject.optString("question_timestampcreated"));
                mTvtcObjectQuestionContent.put("question_isdeleted", questionObject.optString("question_isdeleted"));
                tcObjectQuestion.vars.put("question_isdeleted", questionObject.optString("question_isdeleted"));
                // registrant_id, like_count, dislike_count and like_dislike are read unprefixed
                // from the question element; these are the same columns the vote helpers later
                // overwrite.
                mTvtcObjectQuestionContent.put("registrant_id", questionObject.optString("registrant_id"));
                tcObjectQuestion.vars.put("registrant_id", questionObject.optString("registrant_id"));
                mTvtcObjectQuestionContent.put("like_count", questionObject.optString("like_count"));
                tcObjectQuestion.vars.put("like_count", questionObject.optString("like_count"));
                mTvtcObjectQuestionContent.put("dislike_count", questionObject.optString("dislike_count"));
                tcObjectQuestion.vars.put("dislike_count", questionObject.optString("dislike_count"));
                mTvtcObjectQuestionContent.put("like_dislike", questionObject.optString("like_dislike"));
                tcObjectQuestion.vars.put("like_dislike", questionObject.optString("like_dislike"));
                // The TCObject is added before the database write, so an exception from
                // getFirstObject, update or insert still leaves it in the returned list. An
                // exception from getJSONObject(i) skips the element entirely.
                tcObjectQuestionList.add(tcObjectQuestion);
                // The exists check by id chooses update or insert. Both paths use the same
                // ContentValues, so an update also writes id with the value it already has.
                if (DB.getFirstObject("question", "id", questionObject.optString("question_questionid")).has("id")) {
                    DB.update("question", mTvtcObjectQuestionContent, "id=?", new String[]{questionObject.optString("question_questionid")});
                } else {
                    DB.insert("question", mTvtcObjectQuestionContent);
                }
            } catch (Exception e) {
                // Logged without a stack trace, and the loop moves on to index i + 1; for example,
                // a bad element at index 2 of 5 still leaves the other four parsed.
                Log.e("TC : GET_QUESTION", "Error while parsing mTvquestion data");
            }
        }
        // Holds the elements in array order, minus any skipped ones; getTCObjectQuestions attaches
        // this list to the request as its response.
        return tcObjectQuestionList;
    }


}
