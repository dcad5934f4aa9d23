/*
 * Presents one quiz question in one of two modes, chosen by question.resultShown. While the
 * question is open it builds one button per answer and a countdown; a playing user may tap once,
 * which disables the buttons and calls controller.sendAnswer, and when time runs out the buttons
 * are disabled and 3 s later listener.showError("quiz_view") is called. Once the result is shown
 * it renders each answer's count and a percentage bar and labels the outcome from the controller's
 * confirmed or pending answer. On elimination it updates controller.playing and state and posts
 * NavigateToEliminatedTask after 5 s. onDestroyView removes only the countdown ticks.
 */
package app.quiz;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.media.AppLog;
import app.quiz.QuizQuestion.QuizAnswer;
import shared.chat.util.media.ChatMediaUtils;
import tv.ip.school.box.R;

public class QuestionFragment extends QuizHostFragment {

    public QuizQuestion question = null;

    public TextView questionText;
    public LinearLayout answerContainer;
    public ProgressBar timerProgress;
    public TextView timerText;
    public TextView timeOverLabel;
    public TextView correctLabel;
    public TextView incorrectLabel;
    public TextView notAnsweredLabel;
    public TextView eliminatedLabel;
    public TextView noInternetLabel;
    public View timerView;
    public View timerProgressBg;

    public View noInternetView;
    public Button noInternetCloseButton;

    /**
     * Countdown length in milliseconds; onCreateView replaces it with question.timeLimit raised to
     * at least 9000.
     */
    public int timerDuration = 9000;
    public long startTime = 0;

    /**
     * Buttons in the same order as question.answers; the click handler indexes into this list with
     * the tapped button's tag.
     */
    public List<Button> answerButtons = new ArrayList<Button>();
    /**
     * Set on the first tap so that only one answer is ever sent from this fragment instance.
     */
    public boolean answerSent = false;

    public Handler handler = new Handler();
    /**
     * One countdown tick. With timerDuration 9000 and 3000 ms passed, remainingTime is 6000, the
     * label reads 6000/1000+1 = 7 and progress is 3000/(9000/100) = 33 in integer arithmetic.
     */
    public Runnable timerTask = new Runnable() {
        public void run() {
            handler.removeCallbacks(timerTask);
            long now = System.currentTimeMillis();
            long passed = now - startTime;
            int triggerTime = timerDuration;
            int remainingTime = (int) (triggerTime - passed);
            float progress = ((triggerTime - remainingTime) / (triggerTime / 100));
            if (timerText != null) {
                timerText.setText(String.valueOf((remainingTime / 1000) + 1));
                // The number is hidden at first and only revealed for the last three seconds; once
                // visible it stays visible.
                if (remainingTime <= 3000) {
                    timerText.setVisibility(View.VISIBLE);
                }
            }
            if (timerProgress != null) timerProgress.setProgress((int) progress);

            if (remainingTime > 0) {
                // Ticks every 50 ms while time remains.
                handler.postDelayed(this, 50);
            } else {
                // Time is up: the timer gives way to the time-over label and the buttons are
                // disabled. The 3 s delayed call goes through a new Handler, so onDestroyView does
                // not cancel it, and it runs whether or not an answer was sent.
                timerView.setVisibility(View.GONE);
                timeOverLabel.setVisibility(View.VISIBLE);
                disableAnswerButtons();
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        try {
                            listener.showError("quiz_view");
                        } catch (Exception e) {

                        }
                    }
                }, 3000);
            }

        }
    };

    /**
     * Factory that stores the id under "questionId", the key onCreate reads back.
     */
    public static QuestionFragment newInstance(int questionId) {
        QuestionFragment fragment = new QuestionFragment();
        Bundle args = new Bundle();
        args.putInt("questionId", questionId);
        fragment.setArguments(args);
        return fragment;
    }

    public QuestionFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            int questionId = args.getInt("questionId");
            // A missing key yields 0 from getInt. When no question is found, showError is called
            // and its exceptions are ignored, and onCreateView then builds only the header.
            this.question = controller.getQuestion(questionId);
        }

        if (this.question == null) {
            try {
                listener.showError("quiz_view");
            } catch (Exception e) {

            }
        }
    }

    /**
     * Disables every button built so far; nothing re-enables them, so after a send or timeout the
     * answers stay locked.
     */
    public final void disableAnswerButtons() {
        Iterator<Button> iterator = answerButtons.iterator();
        while (iterator.hasNext()) {
            Button button = iterator.next();
            button.setEnabled(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_quiz_question, container, false);

        TextView lifeCountTxt = view.findViewById(R.id.life_count_txt);
        TextView peopleCountTxt = view.findViewById(R.id.people_count_txt);
        TextView questionNumberTxt = view.findViewById(R.id.question_number);
        View lifeCountView = view.findViewById(R.id.life_count_view);
        View peopleCountView = view.findViewById(R.id.people_count_view);
        View questionNumberView = view.findViewById(R.id.question_number_view);
        // Hidden until the question reports a positive number below.
        questionNumberView.setVisibility(View.GONE);

        if (controller.lifes > 0) {
            lifeCountTxt.setText(String.valueOf(controller.lifes));
        } else {
            lifeCountView.setVisibility(View.GONE);
        }
        peopleCountTxt.setText(String.valueOf(controller.players));

        questionText = view.findViewById(R.id.question_txt);
        answerContainer = view.findViewById(R.id.answer_view);

        timeOverLabel = view.findViewById(R.id.time_over_label);
        correctLabel = view.findViewById(R.id.correct_label);
        incorrectLabel = view.findViewById(R.id.incorrect_label);
        notAnsweredLabel = view.findViewById(R.id.not_answered_label);
        eliminatedLabel = view.findViewById(R.id.eliminated_label);
        noInternetLabel = view.findViewById(R.id.no_internet_label);
        noInternetView = view.findViewById(R.id.no_internet_view);

        noInternetCloseButton = (Button)view.findViewById(R.id.btn_no_internet_close);
        noInternetCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noInternetView.setVisibility(View.GONE);
            }
        });

        timerView = view.findViewById(R.id.timer_view);
        timerProgress = (ProgressBar)view.findViewById(R.id.timer_progress);
        timerProgressBg = view.findViewById(R.id.timer_progress_bg);
        timerText = (TextView)view.findViewById(R.id.timer_txt);
        // Hidden until the last 3 s of the countdown; see timerTask.
        timerText.setVisibility(View.GONE);

        TextView eliminatedTxt = view.findViewById(R.id.eliminated_txt);
        try {
            Map<Integer, QuizQuestion> questions = this.controller.questions;
            int count = (questions != null) ? questions.size() : 0;
            // While in play with at most one question known, the people counter is hidden; any
            // exception leaves it shown.
            if (this.controller.playing && count <= 1) {
                peopleCountView.setVisibility(View.GONE);
            }
        } catch (Exception e) {

        }

        if (question != null) {
            // A positive question number is displayed, and for the first question the people
            // counter is also hidden: number 1 hides it, while number 2 leaves it as set above.
            if (question.questionNumber > 0) {
                questionNumberTxt.setText(String.valueOf(question.questionNumber));
                questionNumberView.setVisibility(View.VISIBLE);
                if (question.questionNumber <= 1) {
                    peopleCountView.setVisibility(View.GONE);
                }
            }
            questionText.setText(question.questionText);

            // A user who is no longer playing sees the eliminated text above the question.
            if (!controller.playing) {
                eliminatedTxt.setVisibility(View.VISIBLE);
            }

            Context context = getContext();
            // Without a context neither mode is built and only the header values remain.
            if (context != null ) {
                if (!question.resultShown) {
                    // Open mode. The countdown lasts at least 9 s: a timeLimit of 10000 keeps
                    // 10000 and shows 11, while a timeLimit of 5000 becomes 9000 and shows 10.
                    timerDuration = Math.max(question.timeLimit, 9000);
                    timerText.setText(String.valueOf((timerDuration / 1000) + 1));
                    timerProgress.setProgress(0);
                    startTime = System.currentTimeMillis();
                    handler.post(timerTask);
                    timerView.setVisibility(View.VISIBLE);

                    // Animate the timer color only when power saving is off
                    try {

                        // PowerManager.isPowerSaveMode exists from Lollipop on, so earlier
                        // versions always animate. Any exception here, for example with no
                        // activity attached, is logged and only skips the animation; the buttons
                        // are still built.
                        int SDK_INT = android.os.Build.VERSION.SDK_INT;
                        PowerManager powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
                        boolean allowAnimation = true;
                        if (SDK_INT >= Build.VERSION_CODES.LOLLIPOP && powerManager.isPowerSaveMode()) {
                            allowAnimation = false;
                        }

                        if (allowAnimation) {
                            // Interpolates through three ARGB colours over the same duration as
                            // the countdown, so the colour change ends when time runs out.
                            ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), -14890362, 0xFFFF7E0A, 0xFFF95353);
                            colorAnimation.setDuration(timerDuration);

                            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animator) {
                                    if (timerProgressBg != null) {
                                        try {


                                            // Tints the timer background drawable with the current
                                            // colour; SRC_IN keeps the drawable's shape and
                                            // replaces its colour.
                                            timerProgressBg.getBackground().setColorFilter((Integer) animator.getAnimatedValue(), PorterDuff.Mode.SRC_IN);
                                        } catch (Exception e) {
                                            AppLog.logException(e);
                                        }
                                    }

                                }
                            });

                            colorAnimation.start();
                        }
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }


                    // Buttons are created in answer order, so answerButtons lines up with
                    // question.answers.
                    for (QuizAnswer answer : question.answers) {
                        Button btn = ChatMediaUtils.createButton(context, answer.answerId, answer.answerText);
                        answerButtons.add(btn);
                    }

                    Iterator<Button> iterator = answerButtons.iterator();
                    while (iterator.hasNext()) {
                        Button button = iterator.next();
                        answerContainer.addView(button);

                        // Only a playing user gets click handlers; everyone else sees disabled
                        // buttons.
                        if (controller.playing) {
                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The tag is read as an int and used both as a position in
                                    // answerButtons and as the answer index sent to the
                                    // controller, so it has to lie within 0 to
                                    // answerButtons.size()-1.
                                    int answerIndex = (int) v.getTag();
                                    if (!answerSent) {
                                        answerButtons.get(answerIndex).setSelected(true);

                                        // answerSent and the disabled buttons are set before
                                        // sendAnswer, so a second tap during the request sends
                                        // nothing; the reply goes to AnswerCallback.
                                        answerSent = true;
                                        disableAnswerButtons();
                                        controller.sendAnswer(question.questionId, answerIndex, new AnswerCallback(QuestionFragment.this));
                                    }
                                }
                            });
                        } else {
                            button.setEnabled(false);
                        }
                    }


                    // Posts a system notification with the question text; the context is passed as
                    // a WeakReference.
                    controller.showNotification(new WeakReference<Context>(getContext()), getString(R.string.quiz_notification_question_title), question.questionText);
                } else {
                    // Result mode. A playing user counts as having answered when the stored
                    // question has a confirmed answeredIndex, or when the controller's
                    // pendingAnswer belongs to this question.
                    boolean answered = false;
                    if (controller.playing) {
                        int questionId = question.questionId;
                        if (controller.getQuestion(questionId).answeredIndex < 0) {
                            QuizController.PendingAnswer pending = controller.pendingAnswer;
                            answered = (pending != null && pending.questionId == questionId);
                        } else {
                            answered = true;
                        }

                        if (answered) {
                            // A confirmed answer equal to correctIndex shows the correct label. A
                            // confirmed wrong one eliminates the user, sets the eliminated state
                            // and opens the eliminated screen after 5 s.
                            if (question.answeredIndex >= 0) {
                                if (question.answeredIndex == question.correctIndex) {
                                    correctLabel.setVisibility(View.VISIBLE);
                                } else {
                                    incorrectLabel.setVisibility(View.VISIBLE);
                                    controller.playing = false;
                                    controller.state = QuizController.QuizState.IN_ELIMINATED_SCREEN;
                                    new Handler().postDelayed(new NavigateToEliminatedTask(this), 5000);
                                }
                            } else {
                                // Only a pending answer exists, treated as a lost connection: the
                                // no-internet panel is shown and playing turns false, but no state
                                // change or navigation is scheduled.
                                noInternetView.setVisibility(View.VISIBLE);
                                noInternetLabel.setVisibility(View.VISIBLE);
                                controller.playing = false;
                            }

                        } else {
                            // No answer at all also eliminates the user, with the same 5 s delay
                            // before the eliminated screen.
                            notAnsweredLabel.setVisibility(View.VISIBLE);
                            controller.playing = false;
                            controller.state = QuizController.QuizState.IN_ELIMINATED_SCREEN;
                            new Handler().postDelayed(new NavigateToEliminatedTask(this), 5000);
                        }
                    } else {
                        // A non-playing user only sees the eliminated label.
                        eliminatedLabel.setVisibility(View.VISIBLE);
                    }

                    for (QuizAnswer answer : question.answers) {
                        LinearLayout answersView = answerContainer;

                        String text = answer.answerText;
                        String count = String.valueOf(answer.count);
                        int percent = answer.percent;
                        boolean correct = answer.isCorrect;
                        boolean selected = false;
                        int returnQuizId = answer.answerId;
                        int questionId = question.questionId;
                        // The user's choice is the confirmed answeredIndex when present, otherwise
                        // the pending answerId for this question, otherwise -1; an answer row
                        // counts as selected when its answerId equals that value.
                        int selectedAnswerId = -1;

                        if (controller.getQuestion(questionId).answeredIndex >= 0) {
                            selectedAnswerId = controller.getQuestion(questionId).answeredIndex;
                        } else {
                            QuizController.PendingAnswer pending = controller.pendingAnswer;
                            if (pending != null && pending.questionId == questionId) {
                                selectedAnswerId = pending.answerId;
                            }
                        }

                        selected = (returnQuizId == selectedAnswerId);


                        View quizResponseLayout = View.inflate(context, R.layout.quiz_response, null);
                        // Margins are given in dp and converted to pixels: at a density of 2.0 the
                        // sides get 32 px and the top and bottom 16 px.
                        float scale = context.getResources().getDisplayMetrics().density;
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                        int padding = (int)(16 * scale);
                        layoutParams.leftMargin = layoutParams.rightMargin = padding;

                        padding = (int)(8 * scale);
                        layoutParams.topMargin = layoutParams.bottomMargin = padding;

                        quizResponseLayout.setLayoutParams(layoutParams);

                        TextView answerTxt = (TextView) quizResponseLayout.findViewById(R.id.answer_txt);
                        TextView countTxt = (TextView) quizResponseLayout.findViewById(R.id.count_txt);
                        ProgressBar progressBar = (ProgressBar) quizResponseLayout.findViewById(R.id.progress);
                        answerTxt.setText(text);
                        countTxt.setText(count);

                        // the bar always shows at least 20%, the percentage fills the rest
                        double progress = percent;
                        // Example: 0% gives 20, 50% gives 20 + 40 = 60 and 100% gives 100.
                        progress = 20 + (progress * 0.8);

                        progressBar.setProgress((int)progress);

                        // The correct answer uses the green fill, others grey, and the user's own
                        // wrong choice red.
                        int fill = correct ? R.drawable.quiz_response_percent_green_background : R.drawable.quiz_response_percent_grey_background;
                        if (selected && !correct) {
                            fill = R.drawable.quiz_response_percent_red_background;
                        }

                        progressBar.setProgressDrawable(ContextCompat.getDrawable(context, fill));
                        answersView.addView(quizResponseLayout);
                    }

                    // Notifies with the result title instead of the question title.
                    controller.showNotification(new WeakReference<Context>(getContext()), getString(R.string.quiz_notification_question_result_title), question.questionText);
                }

            }
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes only pending countdown ticks; runnables posted on separate Handlers, such as the
        // timeout showError and NavigateToEliminatedTask, still run later and catch their own
        // exceptions.
        handler.removeCallbacks(timerTask);
    }
}
