package app.quiz;

import app.media.AppLog;

// mostra a tela da pergunta se ainda houver tempo para responder
public class ShowQuestionRunnable implements Runnable {
    public final PollController poll;

    public ShowQuestionRunnable(PollController poll) {
        this.poll = poll;
    }

    @Override
    public void run() {
        // mostrar questao se tiver alguma para mostrar
        int questionId = poll.shownQuestionId;
        if (questionId > 0) {
            PollQuestion question = poll.getQuestion(questionId);
            poll.shownQuestionId = 0;
            if (question != null) {
                // Time since the question arrived; shownQuestionTime is reset so a later run does
                // not reuse it.
                long deltaT = System.currentTimeMillis() - poll.shownQuestionTime;
                poll.shownQuestionTime = 0;
                AppLog.log("POLLLOG", "showQuestionScreenIfNeeded: deltaT: " + deltaT);
                AppLog.log("POLLLOG", "showQuestionScreenIfNeeded: question.getDuration() / 3: " + question.duration / 3);
                // so mostra se ainda nao passou um terco do tempo da pergunta
                if (deltaT < question.duration / 3) {
                    AppLog.log("POLLLOG", "showQuestionScreenIfNeeded: SHOW QUESTION SCREEN");
                    poll.state = PollController.State.IN_QUESTION;
                    poll.host.showFragment(QuizQuestionFragment.newInstance(question.questionId), "poll_view", true);
                    question.questionShown = true;
                }
            }
        }
    }
}
