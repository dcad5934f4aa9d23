/*
 * Shows the screen a player reaches after being eliminated: life and player counters plus exactly
 * one of three panels, an offer to spend a life bounded by a countdown, a message saying why no
 * life is offered, or an invite-friends share button when no lives are left. onCreate looks the
 * question up in the controller by the "questionId" argument. onCreateView builds the views and,
 * when a life is offered, starts timerTask on handler, which reposts itself every 100 ms until
 * time runs out and then swaps in the locked button. Tapping the live button POSTs to the quiz
 * life endpoint and hands the reply to UseLifeCallback; onDestroyView stops the countdown.
 */
package app.quiz;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Map;
import java.util.Objects;

import app.chat.AppContext;
import app.media.Notification;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.my.util.AppImageView;
import tv.ip.school.box.R;

public class EliminatedFragment extends QuizHostFragment {

    public static final int initialCount = 0;
    public ProgressBar timerProgress;
    public TextView timerText;
    public View lockedLiveView;
    public View liveView;
    public Button useLiveButton;

    public QuizQuestion question = null;
    /**
     * Countdown length in milliseconds; onCreateView replaces this default with
     * controller.lifesTimeout, raised to at least 5000.
     */
    public int timerDuration = 10000;
    /**
     * Wall-clock start of the countdown in milliseconds, set just before timerTask is first
     * posted; each tick measures elapsed time from it rather than counting ticks, so late ticks do
     * not make the display drift.
     */
    public long startTime = 0;
    /**
     * Created with no looper argument, so it runs its tasks on the looper of the thread that
     * constructs the fragment.
     */
    public Handler handler = new Handler();
    /**
     * One countdown tick. With timerDuration 10000 and 2500 ms passed, remainingTime is 7500, the
     * label shows 7500/1000+1 = 8 and progress is 2500/(10000/100) = 25; all of this is integer
     * arithmetic, so the bar moves in whole percent.
     */
    public Runnable timerTask = new Runnable() {
        public void run() {
            // Drops any still-queued copy of this task first, so there is never more than one
            // pending tick even if it is posted again.
            handler.removeCallbacks(timerTask);
            long now = System.currentTimeMillis();
            long passed = now - startTime;
            int triggerTime = timerDuration;
            int remainingTime = (int) (triggerTime - passed);
            float progress = ((triggerTime - remainingTime) / (triggerTime / 100));
            if (timerText != null) timerText.setText(String.valueOf((remainingTime / 1000) + 1));
            if (timerProgress != null) timerProgress.setProgress((int) progress);

            if (remainingTime > 0) {
                // Keeps ticking every 100 ms while time remains; once remainingTime reaches zero
                // or below, the chain stops here.
                handler.postDelayed(this, 100);
            } else {
                // Time is up: the live button view is hidden and its locked variant shown, so the
                // life can no longer be requested from this screen.
                liveView.setVisibility(View.GONE);
                lockedLiveView.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Empty public constructor, which Android requires to recreate the fragment; the question
     * arrives through the argument bundle instead.
     */
    public EliminatedFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Bundle.getInt yields 0 when the key is absent, so a missing id is looked up as
            // question 0.
            int questionId = args.getInt("questionId");
            this.question = controller.getQuestion(questionId);
        }

        // Without a question it calls listener.showError("quiz_view"), the same call the
        // keep-watching button makes; any exception from that call is swallowed so creation still
        // completes.
        if (this.question == null) {
            try {
                listener.showError("quiz_view");
            } catch (Exception e) {
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_quiz_eliminated, container, false);

        TextView lifeCountTxt = view.findViewById(R.id.life_count_txt);
        TextView peopleCountTxt = view.findViewById(R.id.people_count_txt);
        View lifeCountView = view.findViewById(R.id.life_count_view);
        View peopleCountView = view.findViewById(R.id.people_count_view);

        // The life counter appears only for a positive count; with zero lives its whole view is
        // hidden.
        if (controller.lifes > 0) {
            lifeCountTxt.setText(String.valueOf(controller.lifes));
        } else {
            lifeCountView.setVisibility(View.GONE);
        }
        peopleCountTxt.setText(String.valueOf(controller.players));

        try {
            Map<Integer, QuizQuestion> questions = this.controller.questions;
            int count = (questions != null) ? questions.size() : 0;
            // While the player is still in play and the controller holds at most one question, the
            // people counter is hidden; any exception in this check leaves it visible.
            if (this.controller.playing && count <= 1) {
                peopleCountView.setVisibility(View.GONE);
            }
        } catch (Exception e) {

        }

        View inviteFriendsView = view.findViewById(R.id.invite_friends_view);
        View useLivesView = view.findViewById(R.id.use_lives_view);
        View emptyView = view.findViewById(R.id.empty_view);
        TextView notUseLifeTxt = view.findViewById(R.id.txt_eliminated_not_use_life);

        Button keepWatchingBtn = (Button)view.findViewById(R.id.keep_watching);
        keepWatchingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.showError("quiz_view");
            }
        });

        Button inviteBtn = (Button)view.findViewById(R.id.btn_invite);
        inviteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a share message for the quiz channel: the controller tag is used, falling
                // back to the app-wide channelId, and if reading that throws, the click does
                // nothing.
                Resources res = getResources();
                String tag = controller.tag;
                if (tag == null) {
                    try {
                        tag = AppContext.instance.channelId;
                    } catch (Exception e) {
                        return;
                    }
                }

                String url = getString(R.string.channel_url) + tag;
                // The argument order nickname, channel display name, app name, tag, url must match
                // the placeholders in invite_to_quiz_msg.
                String message = String.format(res.getString(R.string.invite_to_quiz_msg), AppContext.instance.getNickname(), AppContext.instance.getChannelDisplayName(), getResources().getString(R.string.app_name), tag, url);

                // Sends the message as plain text through the system chooser, so the user picks
                // the app that shares it.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(Intent.createChooser(sendIntent, res.getString(R.string.share_title)));
            }
        });

        AppImageView avatar = (AppImageView)view.findViewById(R.id.avatar);
        avatar.setImageURI(Uri.parse(AppContext.instance.settings.getUserAvatarUrl(AppContext.instance.getNickname())));
        timerProgress = (ProgressBar)view.findViewById(R.id.timer_progress);
        timerText = (TextView)view.findViewById(R.id.timer_txt);
        liveView = view.findViewById(R.id.use_live_btn_view);
        lockedLiveView = view.findViewById(R.id.use_live_btn_view_locked);
        useLiveButton = (Button)view.findViewById(R.id.use_live_btn);

        // The offer lasts at least 5 s: a lifesTimeout of 3000 becomes 5000 and the label starts
        // at 5000/1000+1 = 6.
        timerDuration = Math.max(controller.lifesTimeout, 5000);
        timerText.setText(String.valueOf((timerDuration / 1000) + 1));

        // All three optional panels start hidden; the branches below reshow exactly one of them.
        useLivesView.setVisibility(View.GONE);
        inviteFriendsView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        if (controller.lifes > 0) {
            // Without a question (onCreate has already asked to close this screen) no life is
            // offered.
            if (question != null && question.lifeAvailable && !controller.usedLifes) {
                // Offers the life: resets the bar, records startTime and posts the first tick
                // immediately.
                useLivesView.setVisibility(View.VISIBLE);
                timerProgress.setProgress(0);
                startTime = System.currentTimeMillis();
                handler.post(timerTask);
                useLiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d("QUIZLOG", "useLive");

                        // Rechecked at tap time because UseLifeCallback sets usedLifes after a
                        // successful request, so later taps send nothing.
                        if (controller.usedLifes) return;

                        UseLifeCallback lifeCallback = new UseLifeCallback(EliminatedFragment.this);
                        Log.d("QUIZLOG", "useLive");
                        QuizServicesController api = controller.api;
                        String skey = controller.skey;
                        // No request is sent when the api is cancelled; the tap then has no
                        // effect.
                        if (!api.cancelled) {
                            String path = "/quiz/life?skey=" + skey;
                            JSONObject payload = new JSONObject();
                            try {
                                // req_id carries the current time in milliseconds; a JSONException
                                // here is only printed and the body is sent without it.
                                payload.put("req_id", System.currentTimeMillis());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            RequestBody body = RequestBody.create(QuizServicesController.jsonMediaType(), payload.toString());
                            Request.Builder builder = new Request.Builder();
                            // sets the request URL from the base URL and the path
                            builder.url(api.url + path);
                            builder.headers(api.headers);
                            builder.method("POST", body);
                            // Tags the request with the quiz notification type under the
                            // Object.class key.
                            builder.tag(Object.class, Notification.NotificationType.NOTIFICATION_QUIZ);
                            Request request = builder.build();
                            if (AppContext.debugEnabled) {
                                Log.d("QUIZLOG", request.toString() + " - body: " + payload.toString());
                            }
                            // Enqueue returns at once; the response or error is delivered later to
                            // UseLifeCallback, which updates the controller.
                            api.client.newCall(request).enqueue(lifeCallback);
                        }
                    }
                });
            } else {
                // This branch is reached because the question is missing, lives are not allowed
                // for it, or the life was already used; once the first test fails, usedLifes must
                // be true, so one of the two messages is always set.
                if (question == null || !question.lifeAvailable) {
                    notUseLifeTxt.setText(R.string.quiz_life_not_allowed_message);
                } else if (controller.usedLifes) {
                    notUseLifeTxt.setText(R.string.quiz_life_already_used_message);
                }
                emptyView.setVisibility(View.VISIBLE);
            }
        } else {
            // Throws NullPointerException if the app settings are absent, before the invite panel
            // is shown.
            Objects.requireNonNull(AppContext.instance.settings);
            inviteFriendsView.setVisibility(View.VISIBLE);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the countdown when the view goes away; otherwise the task would keep reposting and
        // touching the views of the old layout until time ran out.
        handler.removeCallbacks(timerTask);
    }

}
