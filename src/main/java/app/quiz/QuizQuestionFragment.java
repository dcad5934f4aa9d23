/*
 * Screen for one poll question, using the PollController inherited from PollHostFragment and the
 * question id in its arguments. While the question is unanswered, it runs a countdown on a
 * handler, tints the progress bar and shows one button per answer. The first tap sends that answer
 * and locks the buttons, and when time runs out the screen closes itself three seconds later. For
 * an answered question it instead shows each answer's percentage bar and the vote total. Both
 * modes post a notification with the question text.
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

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.media.AppLog;
import shared.chat.util.media.ChatMediaUtils;
import androidx.core.content.ContextCompat;
import tv.ip.school.box.R;

public class QuizQuestionFragment extends PollHostFragment{
    public View timerView;
    public ProgressBar timerProgress;
    public View timerProgressBg;
    public TextView timerText;
    public TextView questionText;
    public LinearLayout answersLayout;
    public TextView timeOverLabel;
    public TextView resultLabel;
    /**
     * In milliseconds; it is replaced by question.duration when the countdown starts.
     */
    public int duration = 10000;  // 10 seconds
    /**
     * Wall-clock start of the countdown in ms. Each tick derives the remaining time from it rather
     * than counting ticks, so late ticks do not make the timer drift.
     */
    public long startTime = 0;

    public PollQuestion question = null;
    public List<Button> answerButtons = new ArrayList<>();
    /**
     * Local guard so only the first tap sends an answer. It is separate from question.answered,
     * which only picks the screen mode.
     */
    public boolean answered = false;

    // Required empty public constructor
    public QuizQuestionFragment() {}

    /**
     * Only the id travels in the arguments; onCreate looks the question up in the controller, so
     * the question must already be stored there.
     */
    public static QuizQuestionFragment newInstance(int questionId) {
        QuizQuestionFragment fragment = new QuizQuestionFragment();
        Bundle args = new Bundle();
        args.putInt("questionId", questionId);
        fragment.setArguments(args);
        return fragment;
    }

    // busca a questao pelo id recebido nos argumentos
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            int questionId = getArguments().getInt("questionId");
            // poll was set in onAttach, which runs before onCreate. A missing id reads as 0.
            question = poll.getQuestion(questionId);
        }

        // forcar sair da pergunta caso nao ache
        if (question == null) {
            try {
                // Any exception from the host is ignored. onCreateView skips all question content
                // when question is null.
                listener.hideFragment("poll_view");
            } catch (Exception e) {}
        }
    }

    /**
     * Bound to the looper of the thread that constructs the fragment, which is where the ticks and
     * their view updates run.
     */
    public Handler handler = new Handler();
    public Runnable timerTask = new Runnable() {
        public void run() {

            // Clears any pending tick first, so at most one tick stays queued even if the task is
            // posted twice.
            handler.removeCallbacks(timerTask);

            long now = System.currentTimeMillis();
            long delta = now - startTime;
            int timerValue = (int) (duration - delta);
            // Example: with a duration of 10000 and 2500 ms elapsed, timerValue is 7500, progress
            // is 2500 / 100 = 25, and the text shows 8 (7 whole seconds plus one).
            int progress = (duration - timerValue) / (duration / 100);

            if (timerText != null) {
                int seconds = timerValue / 1000;
                timerText.setText(String.valueOf(seconds + 1));
                // The number appears only in the last three seconds; onCreateView starts it
                // hidden.
                if (timerValue <= 3000) timerText.setVisibility(View.VISIBLE);
            }

            if (timerProgress != null) {
                timerProgress.setProgress(progress);
            }

            if (timerValue > 0) {
                // Ticks about 20 times a second while time remains.
                handler.postDelayed(timerTask, 50);
            }
            else {
                // These views are not null-checked, so this branch relies on onCreateView having
                // run.
                timerView.setVisibility(View.GONE);
                timeOverLabel.setVisibility(View.VISIBLE);
                disableAnswers();
                // The close is posted on a separate handler three seconds later. listener may be
                // null by then after detach, hence the ignored exception.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        try {
                            listener.hideFragment("poll_view");
                        } catch (Exception ignore) {}
                    }
                }, 3000);
            }
        }
    };

    // desativa as respostas para impedir de ser clicado depois do tempo
    public final void disableAnswers() {
        // Covers only buttons already created; in results mode the list is empty and this does
        // nothing.
        for (Button b : answerButtons) {
            b.setEnabled(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_quiz_question, container, false);

        View lifeCountView =  view.findViewById(R.id.life_count_view);
        TextView peopleCountTxt =  (TextView) view.findViewById(R.id.people_count_txt);
        TextView questionNumber = (TextView) view.findViewById(R.id.question_number);
        View peopleCountView =  view.findViewById(R.id.people_count_view);
        View questionNumberView =  view.findViewById(R.id.question_number_view);
        // The number, lives and people views start hidden, and the branches below reveal only what
        // they need. The lives view is not shown anywhere in this fragment.
        questionNumberView.setVisibility(View.GONE);
        lifeCountView.setVisibility(View.GONE);
        peopleCountView.setVisibility(View.GONE);

        questionText = (TextView) view.findViewById(R.id.question_txt);

        answersLayout = (LinearLayout) view.findViewById(R.id.answer_view);

        timeOverLabel = (TextView) view.findViewById(R.id.time_over_label);
        resultLabel = (TextView) view.findViewById(R.id.result_label);

        timerView = view.findViewById(R.id.timer_view);
        timerProgress = (ProgressBar) view.findViewById(R.id.timer_progress);
        timerProgressBg = view.findViewById(R.id.timer_progress_bg);
        timerText = (TextView) view.findViewById(R.id.timer_txt);
        timerText.setVisibility(View.GONE);

        // Caso encontre a questao
        if (question != null) {
            // A number of 0 or less leaves the number badge hidden.
            if (question.questionNumber > 0) {
                questionNumber.setText(String.valueOf(question.questionNumber));
                questionNumberView.setVisibility(View.VISIBLE);
                // caso seja a primero numero de pergunta, esconder o numero de pessoas
                if (question.questionNumber <= 1) peopleCountView.setVisibility(View.GONE);
            }

            questionText.setText(question.text);

            Context context = getContext();
            if (context != null) {
                // answered picks the screen: false runs the countdown and answer buttons, while
                // true shows the results.
                if (!question.answered) {
                    duration = question.duration;
                    // The starting text matches the first tick: 10000 ms shows 11, using the same
                    // seconds-plus-one rule as the timer.
                    timerText.setText(String.valueOf((duration / 1000) + 1));
                    timerProgress.setProgress(0);
                    // startTime is set right before the first post, so the first tick sees almost
                    // no elapsed time.
                    startTime = System.currentTimeMillis();
                    handler.post(timerTask);
                    timerView.setVisibility(View.VISIBLE);

                    // animacao barra progresso VERDE -> LARANJA -> VERMELHO
                    try {
                        PowerManager pm = (PowerManager)getActivity().getSystemService(Context.POWER_SERVICE);
                        boolean powerSave = false;
                        // isPowerSaveMode exists only from API 21, so older devices always
                        // animate.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            powerSave = pm.isPowerSaveMode();
                        }
                        if (!powerSave) {
                            // Runs once over the same duration as the countdown. It is independent
                            // of the timer and is not stopped by an answer.
                            ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), 0xff1cca86, 0xffff7e0a, 0xfff95353);
                            colorAnimation.setDuration(duration);
                            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animator) {
                                    if (timerProgressBg != null) {
                                        try {
                                            Object val = animator.getAnimatedValue();
                                            // SRC_IN tints the bar's background drawable with the
                                            // current colour; any failure is only logged.
                                            timerProgressBg.getBackground().setColorFilter((Integer) val, PorterDuff.Mode.SRC_IN);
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

                    // mostrar os botoes
                    for (PollQuestion.PollAnswer answer : question.answers) {
                        // One button per answer, in list order; the click handler relies on that
                        // order.
                        answerButtons.add(ChatMediaUtils.createButton(context, answer.answerId, answer.text));
                    }
                    for (Button b : answerButtons) {
                        answersLayout.addView(b);
                        b.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The tag is used both as the position in answerButtons and as the
                                // index sent to sendAnswer, so each button's tag must equal its
                                // position in question.answers.
                                int index = (int) v.getTag();
                                if (!answered) {
                                    answerButtons.get(index).setSelected(true);
                                    answered = true;
                                    disableAnswers();

                                    // Nothing here re-enables the buttons, so after a failed send
                                    // the screen stays locked until the timeout closes it.
                                    poll.sendAnswer(question.questionId, index, new SendAnswerCallback(QuizQuestionFragment.this));

                                }
                            }
                        });
                    }

                    // notificar!
                    poll.showNotification(new WeakReference<>(getContext()), getString(R.string.quiz_notification_question_title), question.text);
                }
                else {
                    // Sum of the raw counts, shown as the people total. The percentages come
                    // precomputed in each answer.
                    int total = 0;
                    // Mostrar os resultados
                    for (PollQuestion.PollAnswer answer : question.answers) {
                        total += answer.count;
                        View responseView = View.inflate(context, R.layout.quiz_response, null);
                        float density = context.getResources().getDisplayMetrics().density;
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        // Margins are 16 dp at the sides and 8 dp above and below, so at density
                        // 2.0 they are 32 px and 16 px.
                        params.rightMargin = params.leftMargin = (int) (16.0F * density);
                        params.bottomMargin = params.topMargin = (int) (density * 8.0F);
                        responseView.setLayoutParams(params);
                        TextView answerTxt = (TextView) responseView.findViewById(R.id.answer_txt);
                        TextView countTxt = (TextView) responseView.findViewById(R.id.count_txt);
                        ProgressBar percentBar = (ProgressBar) responseView.findViewById(R.id.progress);
                        answerTxt.setText(answer.text);
                        // The bar value below maps percent 0 to 100 onto 20 to 100: for example,
                        // 50% gives 0.8 × 50 + 20 = 60.
                        countTxt.setText(String.valueOf(answer.percent).concat("%"));
                        // a barra comeca em 20% para o texto caber
                        percentBar.setProgress((int) (answer.percent * 0.8 + 20.0));
                        percentBar.setProgressDrawable(ContextCompat.getDrawable(context,
                                R.drawable.quiz_response_percent_grey_background));
                        answersLayout.addView(responseView);
                    }
                    // Mostrar o total de respostas computadas
                    peopleCountTxt.setText(String.valueOf(total));
                    // Shown here for every question number, unlike the unanswered path, which
                    // keeps it hidden.
                    peopleCountView.setVisibility(View.VISIBLE);
                    resultLabel.setVisibility(View.VISIBLE);
                    // notificar!
                    poll.showNotification(new WeakReference<>(getContext()), getString(R.string.quiz_notification_question_result_title), question.text);
                }
            }
        }
        return view;
    }


    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        poll = null;
        // Also stops the countdown ticks. The close posted after a timeout is on another handler
        // and still runs.
        handler.removeCallbacks(timerTask);
    }
}
