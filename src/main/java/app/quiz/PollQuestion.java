/*
 * Mutable model of one poll question, filled and read by the poll code. selectedIndex -1 means
 * nothing is selected, and duration is in milliseconds (10 seconds by default). Each PollAnswer
 * carries its option's vote count and percent.
 */
package app.quiz;

import java.util.ArrayList;

public class PollQuestion {
        public int questionId = 0;
        public int questionNumber = 0;
        public int selectedIndex = -1;
        public String text = "";
        public int duration = 10000;
        public boolean answered = false;
        public boolean questionShown = false;
        public boolean resultShown = false;
        public ArrayList<PollAnswer> answers = new ArrayList<>();

        public static class PollAnswer {
            public int answerId;
            public String text;
            public int count;
            public int percent;
        }
    }
