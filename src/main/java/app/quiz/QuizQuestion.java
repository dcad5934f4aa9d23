/*
 * Plain data holder for one question and its answers, filled and read by other quiz classes;
 * answeredIndex and correctIndex use -1 for none, and timeLimit is in milliseconds, 10000 by
 * default.
 */
package app.quiz;

import java.util.ArrayList;

public class QuizQuestion {
    public int questionId = 0;
    public int questionNumber = 0;
    public int answeredIndex = -1;
    public int correctIndex = -1;
    public String questionText = "";
    public int timeLimit = 10000;
    public boolean resultShown = false;
    public boolean lifeAvailable = false;
    public boolean questionShown = false;
    public boolean isClosed = false;
    public ArrayList<QuizAnswer> answers = new ArrayList<QuizAnswer>();

    public static class QuizAnswer {
        public int answerId;
        public String answerText;
        public int percent;
        public int count;
        public boolean isCorrect;
    }
}
