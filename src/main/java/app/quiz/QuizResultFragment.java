/*
 * Shows the outcome of a finished quiz. On creation it requests the result from the quiz service,
 * and the response handler fills shared fields (reward, winner flag, winner count) and the items
 * list that the inner adapter renders. An empty winner array switches to a single summary view
 * with a count-based sentence. A non-empty array builds list rows, and the first row carries the
 * result header. Display names are filled lazily, only for the visible index range tracked by the
 * scroll listener, from the user's current name, the local database or a remote profile call, and
 * destroying the view marks the controller's quiz as finished.
 */
package app.quiz;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;

import app.chat.AppContext;
import app.chat.JsonResponseCallback;
import app.chat.RequestException;
import app.channel.model.BaseChat;
import app.channel.model.User;
import app.database.ChatDatabase;
import app.media.AppLog;
import app.media.Notification.NotificationType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.my.util.AppImageView;
import tv.ip.school.box.R;

public class QuizResultFragment extends QuizHostFragment {

    /**
     * Index of the first winner row, which holds the result header; getView also compares
     * totalWinners against it as the zero threshold.
     */
    public static final int INITIAL_INDEX = 0;
    public View rootView, winnerView, winView, loseView;
    public TextView prizeText, winnerInfoText;
    public TextView peopleCountText;
    public List<User> items;
    public ListView listView;
    public WinnerListAdapter adapter;
    /**
     * These three are written by the result callback off the UI thread and read by the UI-thread
     * runnables and getView. totalWinners stays -1 only when the server sends no count together
     * with an empty winner array.
     */
    public String reward = "";
    public boolean isWinner = false;
    public int totalWinners = 0;
    /**
     * Inclusive index range of rows whose names loadVisibleUserInfo resolves; the scroll listener
     * updates it, and the result handler sets the first end value.
     */
    public int listStartItem = 0;
    public int listEndItem = 0;

    public ImageButton closeButton;
    public Button closeButton2;

    /**
     * Walks the inclusive range listStartItem..listEndItem, so listEndItem must be below
     * items.size(). The empty-nick trailer row is skipped. A name is resolved in this order: keep
     * an existing display name, else copy one from ChatDatabase, else request the basic profile,
     * whose AvatarLoadCallback updates the same User later and redraws. The notify at the end
     * shows any names taken from the database at once.
     */
    public static void loadVisibleUserInfo(QuizResultFragment fragment) {
        Log.d("QUIZLOG", "loadVisibleUserInfo: mListStartItem: " + fragment.listStartItem + " - mListEndItem: " + fragment.listEndItem);
        int num = fragment.listStartItem;
        while (num <= fragment.listEndItem) {
            User user = fragment.adapter.getUser(num);
            if (!user.nick.isEmpty()) {
                Log.d("QUIZLOG", "loadUserAvatar: " + user.nick);
                if (user.getDisplayName() == null || user.getDisplayName().isEmpty()) {
                    BaseChat userSetting = ChatDatabase.instance.getUser(user.nick);
                    if (userSetting == null || userSetting.getDisplayName() == null || userSetting.getDisplayName().isEmpty()) {
                        AppContext.instance.servicesController.getUserBasicProfile(user.nick, new AvatarLoadCallback(fragment, user));
                    } else {
                        user.name = userSetting.getDisplayName();
                        Log.d("QUIZLOG", "loadUserAvatar: Name from DB: " + user.getDisplayName());
                    }
                } else {
                    Log.d("QUIZLOG", "loadUserAvatar: Name NOT empty: " + user.getDisplayName());
                }
            }
            num++;
        }
        fragment.adapter.notifyDataSetChanged();
        Log.d("QUIZLOG", "loadVisibleUserInfo END");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter exists before items does; getCount returns 0 while items is null, so an
        // early count query is harmless.
        this.adapter = new WinnerListAdapter();
        this.items = new ArrayList();
        // Starts the network request as soon as the fragment is created, so the result can load
        // while the layout is being inflated.
        loadWinners();

        QuizController controller = this.controller;
        if(controller != null) {
            controller.showNotification(new WeakReference<>(getContext()), getString(R.string.quiz_notification_result_title), getString(R.string.quiz_notification_result_message));
        }
    }

    /**
     * Builds the response handler, then issues GET {api.url}/quiz/{quizId}/result?skey=... through
     * the controller's OkHttp client. Nothing happens when there is no controller. With a null or
     * empty skey, the listener is told to close via showError. A cancelled api sends nothing but
     * still counts as sent, so no error is shown.
     */
    public final void loadWinners() {
        JsonResponseCallback callback = new JsonResponseCallback() {
            @Override
            public void onRequestError(RequestException e, Object obj, NotificationType type) {
                try {
                    Log.e("QUIZLOG", "loadWinners error: " + e.message);
                    Log.e("QUIZLOG", "loadWinners response: " + obj.toString());
                } catch (Exception ignored) {

                }
                try {
                    // Code 0 or any 5xx counts as transient, and the whole request is issued
                    // again, but only while the activity is alive; 4xx errors end here. Each
                    // reissue is a fresh call, so the interceptor's own retries run again too.
                    if (getActivity() != null && !getActivity().isFinishing() && e != null && (e.code == 0 || e.code >= 500)) {
                        Log.e("QUIZLOG", "loadWinners again error code: " + e.code);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                loadWinners();
                            }
                        }).run();
                    }
                } catch (Exception e2) {
                    AppLog.logException(e2);
                }
            }

            @Override
            public void onResponseSuccess(Object obj, NotificationType type) throws JSONException {
                final JSONObject response = (JSONObject) obj;
                // The result object may sit directly in body or one level deeper under data; both
                // shapes are read the same way from here on.
                JSONObject body = response.optJSONObject("body");
                if (body.has("data")) {
                    body = body.getJSONObject("data");
                }
                final JSONObject result = body;
                reward = result.optString("reward", "");
                isWinner = result.optBoolean("winner", false);
                // -1 marks a missing count, so the non-empty branch can fall back to the array
                // length.
                totalWinners = result.optInt("total_winners", -1);
                String ownUserId = AppContext.instance.getNickname();
                JSONArray winners = result.optJSONArray("winners");
                if (winners == null) {
                    winners = new JSONArray();
                }
                // With no names to list, the simple win or lose view is shown with a sentence
                // built from the count instead of the list.
                if (winners.length() == 0) {
                    try {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (isWinner) {
                                    winView.setVisibility(View.VISIBLE);
                                    loseView.setVisibility(View.GONE);
                                } else {
                                    loseView.setVisibility(View.VISIBLE);
                                    winView.setVisibility(View.GONE);
                                }
                                String txt = "";
                                prizeText.setText(reward);
                                // Example: a winner with total_winners 4 gets the "you and xx
                                // others" text formatted with 3; a non-winner with 4 gets the
                                // plain "xx participants" text with 4.
                                if (totalWinners == 0) {
                                    txt = getString(R.string.there_were_no_winners);
                                } else if (isWinner) {
                                    if (totalWinners == 1) {
                                        txt = getString(R.string.you_were_the_only_winner);
                                    } else if (totalWinners == 2) {
                                        txt = getString(R.string.you_and_1_other_participant_were_winners);
                                    } else {
                                        txt = String.format(getString(R.string.you_and_xx_other_participants_were_winners), totalWinners - 1);
                                    }
                                } else if (totalWinners == 1) {
                                    txt = getString(R.string.one_participant_was_winner);
                                } else {
                                    txt = String.format(getString(R.string.xx_participants_were_winners), totalWinners);
                                }
                                winnerInfoText.setText(txt);

                                listView.setVisibility(View.GONE);
                                winnerView.setVisibility(View.VISIBLE);
                                rootView.setVisibility(View.VISIBLE);
                            }
                        });

                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                } else {
                    // Example: a missing count with winners [a, b, c] gives totalWinners 3.
                    if (totalWinners == -1) {
                        totalWinners = winners.length();
                    }
                    for (int index = INITIAL_INDEX; index < winners.length(); index++) {
                        String winner = winners.getString(index);
                        // The server's winner flag is also turned to true when the local nickname
                        // appears in the list, compared case-insensitively.
                        if (!isWinner && winner.equalsIgnoreCase(ownUserId)) {
                            isWinner = true;
                        }
                        items.add(new User(winner));
                    }

                    // The first row carries the result header; the trailing empty row is hidden.
                    items.add(new User(""));
                    // Example: winners [a, b] give items [a (header), b, empty], and getView shows
                    // the header only on row 0.
                    items.get(INITIAL_INDEX).isPrivate = true;

                    try {
                        Log.d("QUIZLOG", "createSession response: " + result.toString());
                    } catch (Exception ignored) {

                    }
                    try {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                rootView.setVisibility(View.VISIBLE);
                                adapter.notifyDataSetChanged();

                                // Sets the first batch of rows to resolve. With 3 items the range
                                // ends at 2; with 15 items it ends at 10, so eleven rows are
                                // loaded from index 0.
                                if (items.size() > 10) {
                                    listEndItem = 10;
                                } else {
                                    listEndItem = items.size() - 1;
                                }

                                peopleCountText.setText(String.valueOf(totalWinners));
                                peopleCountText.setVisibility(View.VISIBLE);

                                // Resolves names for the first range without waiting for a scroll.
                                loadVisibleUserInfo(QuizResultFragment.this);
                            }
                        });
                    } catch (Exception ignored) {

                    }
                }
            }
        };

        QuizController controller_k = this.controller;
        if (controller_k != null) {
            String skey = controller_k.skey;

            Boolean sent = false;
            if (skey != null && !skey.isEmpty()) {
                QuizServicesController api = controller_k.api;
                int quizId = controller_k.quizId;
                if (!api.cancelled) {
                    Request.Builder builder = new Request.Builder();
                    builder.url(api.url + "/quiz/" + quizId + "/result?skey=" + skey);
                    builder.headers(api.headers);
                    builder.get();
                    builder.tag(Object.class, NotificationType.NOTIFICATION_QUIZ);

                    Request httpRequest = builder.build();

                    if(AppContext.debugEnabled) {
                        Log.d("QUIZLOG", httpRequest.toString());
                    }

                    Call call = api.client.newCall(httpRequest);
                    call.enqueue(callback);

                }
                sent = true;
            }
            try {
                // Only a missing session key reaches this; showError with quiz_view is also what
                // both close buttons call.
                if (!sent && this.listener != null) {
                    this.listener.showError("quiz_view");
                }
            } catch (Exception ignored) {

            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View layout = layoutInflater.inflate(R.layout.fragment_quiz_result, viewGroup, false);

        this.rootView = layout.findViewById(R.id.root_View);
        this.winnerView = layout.findViewById(R.id.simple_winner_view);
        this.winView = layout.findViewById(R.id.view_win);
        this.loseView = layout.findViewById(R.id.view_lose);
        this.prizeText = (TextView) layout.findViewById(R.id.txt_prize);
        this.winnerInfoText = (TextView) layout.findViewById(R.id.txt_winner_info);
        this.closeButton2 = (Button) layout.findViewById(R.id.btn_close2);
        // Both containers stay hidden until the result handler decides which one to reveal.
        this.rootView.setVisibility(View.GONE);
        this.winnerView.setVisibility(View.GONE);
        closeButton = (ImageButton) layout.findViewById(R.id.btn_close);
        this.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if(listener != null)
                        listener.showError("quiz_view");

                } catch (Exception ignored) {

                }
            }
        });
        this.closeButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if(listener != null)
                        listener.showError("quiz_view");

                } catch (Exception ignored) {

                }
            }
        });

        TextView lifeCountText = layout.findViewById(R.id.life_count_txt);
        this.peopleCountText = layout.findViewById(R.id.people_count_txt);
        View lifeLayout = layout.findViewById(R.id.life_count_view);
        // The remaining-lives badge is shown only for a positive count; zero or less hides its
        // whole layout.
        int lifeCount = controller.lifes;
        if (lifeCount > 0) {
            lifeCountText.setText(String.valueOf(lifeCount));
        } else {
            lifeLayout.setVisibility(View.GONE);
        }
        // The winner count stays hidden until the list branch of the result handler fills it in
        // and shows it.
        this.peopleCountText.setVisibility(View.GONE);

        this.listView = layout.findViewById(R.id.list_view);
        this.listView.setAdapter(this.adapter);
        this.adapter.notifyDataSetChanged();

        this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // 0 is AbsListView's idle state, so names are fetched once scrolling stops rather
                // than on every scroll frame.
                if (scrollState == 0) {
                    loadVisibleUserInfo(QuizResultFragment.this);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                listStartItem = firstVisibleItem;
                // Example: a first visible row of 4 with 6 visible rows gives the range 4..9.
                listEndItem = (firstVisibleItem + visibleItemCount) - 1;
            }
        });

        return layout;
    }


    /**
     * Renders rows by position straight from the fragment's items list, so every change to items
     * must be followed by notifyDataSetChanged on the UI thread.
     */
    public class WinnerListAdapter extends BaseAdapter {

        public User getUser(int position) {
            return items.get(position);
        }


        @Override
        public Object getItem(int position) {
            return items.get(position);
        }


        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so rows cannot be told apart by id.
            return 0L;
        }


        @Override
        public int getCount() {
            return items != null ? items.size() : 0;
        }


        @Override
        public View getView(int position, View view, ViewGroup parent) {
            User user = items.get(position);
            ViewHolder holder;

            // A recycled row keeps its ViewHolder in the view tag, so the findViewById lookups run
            // only when a row is first inflated.
            if (view == null) {
                holder = new ViewHolder();
                view = getActivity().getLayoutInflater().inflate(R.layout.quiz_winner_list_row, null);
                holder.titleText = (TextView) view.findViewById(R.id.listText);
                holder.subtitleText = (TextView) view.findViewById(R.id.listSubText);
                holder.icon = (AppImageView) view.findViewById(R.id.listIcon);
                holder.header = view.findViewById(R.id.header);
                holder.parentView = view.findViewById(R.id.parent_view);
                holder.rewardText = (TextView) view.findViewById(R.id.reward_txt);
                holder.noWinnerText = (TextView) view.findViewById(R.id.no_winner_txt);
                holder.youWinText = (TextView) view.findViewById(R.id.txt_you_win);
                holder.youLoseText = (TextView) view.findViewById(R.id.txt_you_lose);
                view.setTag(holder);

            } else {
                holder = (ViewHolder) view.getTag();
            }
            // The trailing empty-nick row hides its content.
            if (user.nick.isEmpty()) {
                holder.parentView.setVisibility(View.GONE);
            } else {
                holder.parentView.setVisibility(View.VISIBLE);
            }
            // Falls back to the nick until a display name has been resolved.
            holder.titleText.setText((user.getDisplayName() != null) ? user.getDisplayName() : user.nick);
            holder.subtitleText.setText(user.nick);
            holder.subtitleText.setVisibility(View.VISIBLE);
            holder.subtitleText.setLines(1);


            // Only the row flagged isPrivate, index 0, shows the header with the reward, the
            // no-winner note and the win or lose text.
            if (user.isPrivate) {
                holder.header.setVisibility(View.VISIBLE);
                if (reward.isEmpty()) {
                    holder.rewardText.setVisibility(View.GONE);
                } else {
                    holder.rewardText.setVisibility(View.VISIBLE);
                    holder.rewardText.setText(reward);
                }
                if (totalWinners == 0) {
                    holder.noWinnerText.setVisibility(View.VISIBLE);
                } else {
                    holder.noWinnerText.setVisibility(View.GONE);
                }
                // A winner sees the win text; a non-winner sees the lose text only when at least
                // one person won.
                if (isWinner) {
                    holder.youWinText.setVisibility(View.VISIBLE);
                } else if (totalWinners > INITIAL_INDEX) {
                    holder.youLoseText.setVisibility(View.VISIBLE);
                }
                holder.header.setClickable(true);
            } else {
                holder.header.setVisibility(View.GONE);
            }

            holder.icon.setVisibility(View.VISIBLE);
            // The avatar address comes from the nick alone, so the avatar loads even before the
            // display name is known.
            holder.icon.setImageURI(Uri.parse(AppContext.instance.settings.getAvatarUrl(user.nick)));
            holder.icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Avatar clicks are consumed without any action.
                }
            });

            return view;
        }
    }

    @Override
    public void onDestroyView() {
        // Marks the quiz finished whenever this view is torn down, whichever button or event
        // closed it.
        controller.state = QuizController.QuizState.FINISHED;
        super.onDestroyView();
    }

    /**
     * One is created per inflated row and stored as that row view's tag.
     */
    public static class ViewHolder {

        public AppImageView icon;
        public TextView titleText;
        public TextView subtitleText;
        public TextView rewardText;
        public TextView noWinnerText;
        public TextView youWinText;
        public TextView youLoseText;
        public View header;
        public View parentView;

    }

}
