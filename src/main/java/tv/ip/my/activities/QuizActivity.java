/*
 * Creates a QuizController for the channel tag and passes it each "session" payload, both from the
 * launch intent and from later intents. The controller drives the screens through QuizView: it
 * swaps fragments into the content area, removes them by tag, and reports network trouble, which
 * shows a toast. When the quiz ends, the result fragment is shown.
 */
package tv.ip.my.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import org.json.JSONException;
import org.json.JSONObject;

import app.media.AppLog;
import app.quiz.QuizController;
import app.quiz.QuizResultFragment;
import app.ui.listeners.BaseActivity2;
import tv.ip.school.box.R;

/**
 * Host of the quiz screens (QuizController.QuizView). A channel's quiz session payload arrives as
 * the intent extra "session" (again through onNewIntent), with the channel tag in "tag"; its
 * question is shown once the session key is known.
 */
public class QuizActivity extends BaseActivity2 implements QuizController.QuizView {

    public QuizController quizController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        quizController = new QuizController(this, getIntent().getStringExtra("tag"));
        onSession(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        onSession(intent);
    }

    public void onSession(Intent intent) {
        String session = intent.getStringExtra("session");
        if (session == null) {
            return;
        }
        try {
            // optInt returns 0 when "question_id" is missing or not a number, so only a positive
            // id is marked as pending, with the time it arrived.
            int questionId = new JSONObject(session).optInt("question_id", 0);
            if (questionId > 0) {
                quizController.pendingQuestionId = questionId;
                quizController.pendingQuestionTime = System.currentTimeMillis();
            }
        } catch (JSONException e) {
            AppLog.logException(e);
        }
        // Reached even when the payload failed to parse, so the controller still receives the raw
        // session text.
        quizController.createSession(session);
    }

    @Override
    public void showFragment(Fragment fragment, String tag, boolean showAnimationLeft) {
        if (isFinishingOrDestroyed()) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The slide animation is used only when the caller asks for it. The new fragment is placed
        // in the activity's content area under the given tag.
        if (showAnimationLeft) {
            transaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        }
        transaction.replace(android.R.id.content, fragment, tag);
        transaction.commitAllowingStateLoss();
    }

    @Override
    public QuizController getController() {
        return quizController;
    }

    @Override
    public boolean isActive() {
        return resumed;
    }

    @Override
    public void onQuizError() {
        showToast();
    }

    @Override
    public void onSlowInternet() {
        showToast();
    }

    /**
     * The server ended this player's quiz: the result screen follows.
     */
    @Override
    public void onQuizFinished() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Shown under the tag "quiz_view", with no slide animation.
                showFragment(new QuizResultFragment(), "quiz_view", false);
            }
        });
    }

    /**
     * Closes the quiz screen shown under tag.
     */
    @Override
    public void showError(final String tag) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
                if (fragment != null && !isFinishingOrDestroyed()) {
                    // Removes the fragment only; no error message is shown here.
                    getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
                }
            }
        });
    }

    /**
     * Both quiz errors and slow-network warnings show the same networkError toast, posted to the
     * UI thread.
     */
    public void showToast() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(QuizActivity.this, R.string.networkError, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
