/*
 * Shows poll matches one at a time. loadMatches asks the poll server for the list under skey, and
 * MatchesResponseHandler fills the match lists and maps. sendMatch posts the user's take or pass
 * for currentMatchId, and the handler for the reply moves to the next match. Replies arrive off
 * the main thread, so showMatch is static, only sets state and hands every view change to
 * runOnUiThread.
 */
package tv.ip.my.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.chat.AppContext;
import app.chat.JsonResponseCallback;
import app.media.AppLog;
import app.media.Notification;
import app.quiz.PollServicesController;
import app.ui.listeners.BaseActivity2;
import app.ui.listeners.EmptyMatchesDialog;
import app.ui.listeners.MatchesPagingHandler;
import app.ui.listeners.MatchesPollHandler;
import app.ui.listeners.MatchesResponseHandler;
import app.ui.listeners.MatchesUpdateTask;
import okhttp3.Request;
import okhttp3.RequestBody;
import tv.ip.my.util.AppImageView;
import tv.ip.school.box.R;

/**
 * The matches of a finished poll: the list comes from the poll server with the session key the
 * poll ended with (intent extra "skey"), and the matches are shown one at a time for the user to
 * take (a like) or to pass (a dislike).
 */
public class MatchesActivity extends BaseActivity2 {

    public static int DEBUG = 0;

    public AppContext appContext;
    /**
     * Stays empty when the intent carries no "skey" extra, and is sent as is in both requests.
     */
    public String skey = "";

    public View loaderView;
    public View matchView;
    public View tryAgainView;
    public TextView userInfoView;
    public TextView matchCountView;
    public TextView matchNumView;
    public Button matchButton;
    public Button matchDisabledButton;
    public AppImageView imageView;

    /** Every match the server sent, in its order; the ones already answered come first. */
    public List<String> matchIds = new ArrayList<>();
    /** The matches the user passed on (the server's "dislikes"). */
    public List<String> matchNames = new ArrayList<>();
    /** The matches the user took (the server's "likes"). */
    public List<String> matchPhotos = new ArrayList<>();
    public Map<String, Integer> matchAges = new HashMap<>();
    public Map<String, String> matchLocations = new HashMap<>();
    public int lastIndex = 0;
    public int pendingIndex = 0;
    public int currentIndex = 0;
    /**
     * The id of the match on screen, sent as "nick" in the answer.
     */
    public String currentMatchId = "";
    public String matchInfoText = "";
    public String pendingMatch = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_matches);
        appContext = AppContext.instance;
        // The poll client must exist before loadMatches and sendMatch use appContext.pollServices.
        PollActivity.buildPollServices(appContext);
        String extra = getIntent().getStringExtra("skey");
        if (extra != null) {
            skey = extra;
        }

        loaderView = findViewById(R.id.loader_view);
        matchView = findViewById(R.id.match_view);
        tryAgainView = findViewById(R.id.try_again_view);
        userInfoView = findViewById(R.id.user_info_txt);
        matchCountView = findViewById(R.id.match_count_txt);
        matchNumView = findViewById(R.id.match_num_txt);
        matchButton = findViewById(R.id.btn_match);
        matchDisabledButton = findViewById(R.id.btn_match_disabled);
        imageView = findViewById(R.id.avatar);

        // Tapping "try again" repeats the whole load.
        tryAgainView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadMatches();
            }
        });
        matchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taking a match sends like=true and is answered by MatchesPollHandler; passing
                // sends like=false and is answered by MatchesPagingHandler.
                sendMatch(true);
            }
        });
        findViewById(R.id.btn_skip_match).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMatch(false);
            }
        });

        loadMatches();
    }

    public void loadMatches() {
        tryAgainView.setVisibility(View.GONE);
        matchView.setVisibility(View.GONE);
        loaderView.setVisibility(View.VISIBLE);
        // The lists are cleared so the reply rebuilds them; the age and location maps are kept,
        // keyed by id.
        matchIds.clear();
        matchNames.clear();
        matchPhotos.clear();
        try {
            appContext.pollServices.requestMatch(skey, new MatchesResponseHandler(this));
        } catch (Exception e) {
            // A failure to start the request is only logged.
            AppLog.logException(e);
        }
    }

    /**
     * Sends the answer for the current match: taken (like) or passed; the handler of the reply
     * moves on.
     */
    public void sendMatch(boolean like) {
        // The loader covers the screen until the handler of the reply shows the next match.
        loaderView.setVisibility(View.VISIBLE);
        matchView.setVisibility(View.GONE);
        JsonResponseCallback callback = like ? new MatchesPollHandler(this) : new MatchesPagingHandler(this);
        try {
            PollServicesController api = appContext.pollServices;
            // Like requestMatch, nothing is sent once the poll client was finished.
            if (api.cancelled) {
                return;
            }
            JSONObject body = new JSONObject();
            body.put("nick", currentMatchId);
            body.put("like", like);
            // The current time in milliseconds gives each answer its own req_id.
            body.put("req_id", System.currentTimeMillis());
            // The request targets baseUrl + "/poll/match?skey=" + skey and uses the poll client's
            // headers; the NOTIFICATION_POLL tag labels the call.
            Request request = new Request.Builder()
                    .url(api.baseUrl + "/poll/match?skey=" + skey)
                    .headers(api.headers)
                    .method("POST", RequestBody.create(PollServicesController.jsonMediaType(), body.toString()))
                    .tag(Object.class, Notification.NotificationType.NOTIFICATION_POLL)
                    .build();
            // enqueue returns at once, and the callback then runs on an OkHttp worker thread.
            api.client.newCall(request).enqueue(callback);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Shows the match at index, or the empty-matches dialog once the list is used up. Safe to call
     * from any thread.
     */
    public static void showMatch(MatchesActivity activity, int index) {
        // For example, with 3 ids, index 3 shows the empty-matches dialog instead of a match.
        if (index >= activity.matchIds.size()) {
            activity.runOnUiThread(new EmptyMatchesDialog(activity));
            return;
        }
        activity.currentIndex = index;
        activity.currentMatchId = activity.matchIds.get(index);
        StringBuilder info = new StringBuilder();
        // The info line puts the age first, then the location parts, all separated by ", ": age 25
        // with location ["Lisbon","PT"] gives "25, Lisbon, PT", and no age gives "Lisbon, PT".
        Integer age = activity.matchAges.get(activity.currentMatchId);
        if (age != null) {
            info.append(age);
        }
        String location = activity.matchLocations.get(activity.currentMatchId);
        if (location != null) {
            try {
                // The location is stored as a JSON array string; if it cannot be parsed, the error
                // is logged and the age alone is shown.
                JSONArray parts = new JSONArray(location);
                for (int i = 0; i < parts.length(); i++) {
                    if (info.length() > 0) {
                        info.append(", ");
                    }
                    info.append(parts.optString(i));
                }
            } catch (JSONException e) {
                AppLog.logException(e);
            }
        }
        activity.matchInfoText = info.toString();
        // The views are updated from matchInfoText and the other fields by MatchesUpdateTask on
        // the UI thread.
        activity.runOnUiThread(new MatchesUpdateTask(activity));
    }
}
