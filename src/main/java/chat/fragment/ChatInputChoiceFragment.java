/*
 * Shows a received multiple-choice prompt as tappable balloons and sends the user's answer back in
 * the private chat. onCreate builds an outgoing ChatMessage and fills choices from the fragment
 * arguments, so the list is ready when onCreateView binds ChoiceAdapter and sizes the parent's
 * panel from the measured rows. In single-select mode a tap submits at once; in multi-select mode
 * taps toggle entries in selectedChoices and the send button submits them. submitChoices stores
 * one local message per chosen label, deletes the prompt identified by sequence, sends the index
 * array through the parent PrivateMessageFragment's session and closes the panel.
 */
package chat.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.fragment.app.Fragment;

import app.chat.AppContext;
import app.database.ChatDatabase;
import app.channel.model.ChatMessage;
import tv.ip.school.box.R;

public class ChatInputChoiceFragment extends Fragment {

    /**
     * Answer template: built in onCreate as an outgoing message of media type 10 with empty text,
     * then given the chosen indexes in submitChoices.
     */
    public ChatMessage pendingMessage;
    /**
     * Value of the seq argument; identifies the stored prompt that submitChoices deletes.
     */
    public long sequence;
    /**
     * Turns true only when the options argument allows more than one choice; decides whether a tap
     * toggles or submits.
     */
    public boolean multiSelect = false;
    public int minChoices = 1;
    public int maxChoices = 1;

    public List<ChoiceItem> choices = new ArrayList<ChoiceItem>();
    /**
     * Choices toggled on in multi-select mode, in tap order until submitChoices sorts them.
     */
    public List<ChoiceItem> selectedChoices = new ArrayList<ChoiceItem>();
    public ChoiceAdapter choiceAdapter = new ChoiceAdapter();
    public TextView selectionText;
    public ListView listView;
    public Button sendButton;
    public View multiSelectionView;

    public class ChoiceItem {
        /**
         * Position of the entry in the body JSON array, which is what the answer reports, not its
         * position in choices.
         */
        public int index;
        public String label;
        public boolean selected;

        public ChoiceItem(int index, String label) {
            this.index = index;
            this.label = label;
        }
    }

    public class ChoiceAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return choices.size();
        }

        @Override
        public Object getItem(int position) {
            return choices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ChoiceItem choice = (ChoiceItem)getItem(position);
            ChoiceViewHolder viewHolder;
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.chat_item_input_choice_balloon, null);
                viewHolder = new ChoiceViewHolder();
                viewHolder.messageText = (TextView) convertView.findViewById(R.id.txt_message);
                viewHolder.selectionView = convertView.findViewById(R.id.selection_view);
                viewHolder.balloonView = convertView.findViewById(R.id.chat_balloon);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ChoiceViewHolder) convertView.getTag();
            }



            viewHolder.messageText.setText(choice.label);

            if (multiSelect) {

                // Rows whose layout lacks a selection view keep their inflated look, and in
                // single-select mode no background is changed.
                if (viewHolder.selectionView != null) {
                    if (choice.selected == true) {
                        viewHolder.selectionView.setBackgroundColor(AppContext.resolveColor(getContext(), R.color.chat_item_input_selected_bg));
                        viewHolder.balloonView.setBackgroundResource(R.drawable.chat_input_balloon_selected);
                    } else {
                        viewHolder.selectionView.setBackgroundColor(AppContext.resolveColor(getContext(), R.color.transparent));
                        viewHolder.balloonView.setBackgroundResource(R.drawable.chat_input_balloon);
                    }
                }
            }


            return convertView;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        android.util.Log.d("ChatInputChoiceFragment", "onAttach");
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        android.util.Log.d("ChatInputChoiceFragment", "onCreate");

        pendingMessage = new ChatMessage();
        pendingMessage.timestamp = AppContext.instance.getServerTime();
        pendingMessage.direction = 1;
        pendingMessage.isGroup = false;
        pendingMessage.fromNotification = false;
        pendingMessage.message = "";
        pendingMessage.mediaType = 10;

        choices.clear();

        // Every argument is optional; without them the fragment has no choices and keeps the
        // default minimum and maximum of one.
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("seq")) sequence = args.getLong("seq");
            if (args.containsKey("target")) pendingMessage.targetUser = args.getString("target");
            if (args.containsKey("context")) pendingMessage.optionalText3 = args.getString("context");

            if (args.containsKey("body")) {
                try {
                    JSONArray jChoices = new JSONArray(args.getString("body"));
                    // Entries without a label are skipped but still advance i, so indexes follow
                    // the original array: for entries labelled A, unlabelled, labelled C, the
                    // choices are A at 0 and C at 2.
                    for (int i = 0; i < jChoices.length(); i++) {
                        JSONObject jChoice = jChoices.getJSONObject(i);
                        if (jChoice.has("label")) {
                            choices.add(new ChoiceItem(i, jChoice.getString("label")));
                        }
                    }
                } catch (JSONException e) {
                    // A malformed body keeps any choices added before the failing entry.
                    e.printStackTrace();
                }
            }

            if (args.containsKey("options")) {
                try {
                    JSONObject jOptions = new JSONObject(args.getString("options"));
                    if (jOptions.has("max_choices")) {
                        maxChoices = jOptions.getInt("max_choices");
                    }
                    if (jOptions.has("min_choices")) {
                        minChoices = jOptions.getInt("min_choices");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // min_choices does not affect the mode; only a maximum above one enables multi-select.
            if (maxChoices > 1) {
                multiSelect = true;
            }

        }
    }



    /**
     * Callers pass selectedChoices or a one-item list; the list is sorted in place, so
     * selectedChoices itself is reordered.
     */
    public final void submitChoices(List<ChoiceItem> choices) {
        Collections.sort(choices, new Comparator<ChoiceItem>() {
            @Override
            public int compare(ChoiceItem a, ChoiceItem b) {
                // Ascending by original index, so picking C then A still reports [0,2].
                return a.index < b.index ? -1 : a.index > b.index ? 1 : 0;
            }
        });

        try {
            // Every step below needs the parent to be a PrivateMessageFragment; if it is not, the
            // cast throws and the catch skips the whole submission.
            PrivateMessageFragment controller = (PrivateMessageFragment) getParentFragment();

            // the response carries the chosen indexes as a JSON array
            JSONArray jChoices = new JSONArray();

            for (ChoiceItem choice : choices) {
                jChoices.put(choice.index);
            }
            // The same text goes in optionalText1 and message: indexes 0 and 2 give [0,2], and an
            // empty list, possible when min_choices is 0, gives [].
            pendingMessage.optionalText1 = jChoices.toString();
            pendingMessage.message = pendingMessage.optionalText1;


            // persist one message per chosen label
            for (ChoiceItem choice : choices) {
                // Copies are made after the index array is set and before the sender changes; each
                // then carries its label as text, the local nickname and status 4.
                ChatMessage cm = ChatMessage.copy(pendingMessage);
                cm.sender = AppContext.instance.getNickname();
                cm.targetUser = pendingMessage.targetUser;
                cm.message = choice.label;
                cm.direction = 1;
                cm.status = 4;
                cm.saveToDatabase();
            }

            // Deletes the stored prompt by its seq value before the answer is sent and the list
            // refreshed.
            ChatDatabase.instance.deletePrivateMessage(sequence);

            // save the response
            pendingMessage.sender = controller.session.getUserName();
            // The sent message keeps the index array as its text and goes out with status 2 under
            // the session user name.
            pendingMessage.direction = 1;
            pendingMessage.status = 2;
            controller.session.sendMessage(pendingMessage, false);
            controller.refreshMessages(false, true);

            // close the current choice interface
            controller.closeAudioFragment();




        } catch(Exception e) {
            // Any failure above ends here and is only logged, so steps already done, such as saved
            // copies, stay in place.
            android.util.Log.d("ChatInputChoiceFragment", "close: " + e.getMessage());
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        android.util.Log.d("ChatInputChoiceFragment", "onCreateView");
        // Inflate the choice input layout.
        View rootView = inflater.inflate(R.layout.chat_item_input_choice_received, container, false);

        sendButton = (Button) rootView.findViewById(R.id.btn_send);
        selectionText = (TextView) rootView.findViewById(R.id.txt_selection);
        if (sendButton != null) {
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The range is checked again at submit time: with min 2 and max 3, a single
                    // selection does nothing.
                    if (selectedChoices.size() <= maxChoices &&
                            selectedChoices.size() >= minChoices) {
                        submitChoices(selectedChoices);
                    }
                }
            });
        }

        multiSelectionView = rootView.findViewById(R.id.multi_selection_view);
        if (multiSelectionView != null) {
            // Hidden until the first multi-select tap picks something.
            multiSelectionView.setVisibility(View.GONE);
        }

        final float scale = getResources().getDisplayMetrics().density;
        listView = (ListView) rootView.findViewById(R.id.list_view);

        listView.setAdapter(choiceAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                ChoiceItem choice = (ChoiceItem) choiceAdapter.getItem(position);
                if (multiSelect) {
                    if (choice.selected) {
                        choice.selected = false;
                        if (selectedChoices.contains(choice)) {
                            selectedChoices.remove(choice);
                        }
                    } else {
                        // At the maximum a tap on an unselected row is ignored, so the count never
                        // exceeds maxChoices.
                        if (selectedChoices.size() < maxChoices) {
                            choice.selected = true;
                            if (!selectedChoices.contains(choice)) {
                                selectedChoices.add(choice);
                            }
                        }
                    }

                    // Count label, plural above one: 1 selecionado, 2 selecionados.
                    selectionText.setText("" + selectedChoices.size() + " selecionado" + (selectedChoices.size() > 1 ? "s" : ""));
                    // The button is dimmed and disabled below minChoices; its state before the
                    // first tap comes from the layout.
                    if (selectedChoices.size() >= minChoices) {
                        sendButton.setEnabled(true);
                        sendButton.setAlpha((float) 1.0);
                    } else {
                        sendButton.setEnabled(false);
                        sendButton.setAlpha((float) 0.5);
                    }

                    if (selectedChoices.size() > 0) {
                        multiSelectionView.setVisibility(View.VISIBLE);
                        // The 38 dp bottom padding keeps the last row clear of the visible
                        // selection bar.
                        listView.setPadding(0, (int) (8 * scale), 0, (int) (38 * scale));
                    } else {
                        multiSelectionView.setVisibility(View.GONE);
                        listView.setPadding(0, (int) (8 * scale), 0, (int) (8 * scale));
                    }

                    choiceAdapter.notifyDataSetChanged();

                } else {
                    // Single-select answers at once with just the tapped choice.
                    List<ChoiceItem> choices = new ArrayList<ChoiceItem>();
                    choices.add(choice);
                    submitChoices(choices);
                }
            }
        });

        // set the audio panel height from the layout measure
        try {
            PrivateMessageFragment controller = (PrivateMessageFragment) getParentFragment();

            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // Starts at 30 dp and adds each row's height, inflated off-screen through the adapter
            // and measured without constraints.
            int height = (int)(30 * metrics.density);
            for (int i = 0; i < choiceAdapter.getCount(); i++) {
                View item = choiceAdapter.getView(i, null, listView);
                item.measure(0, 0);
                height += item.getMeasuredHeight();
            }

            // Capped at 210 dp: at density 2, a 60 px base plus three 96 px rows gives 348 px,
            // under the 420 px cap, while five rows give 540 px and are cut to 420.
            controller.setAudioPanelHeight(height > (int)(210 *metrics.density) ?
                    (int)(210 *metrics.density) : height);
        } catch(Exception e) {
            // A failure here, such as a parent that is not PrivateMessageFragment, only skips the
            // resize.
            android.util.Log.d("ChatInputChoiceFragment", "onMeasureInputView: " + e.getMessage());
        }


        return rootView;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        android.util.Log.d("ChatInputChoiceFragment", "onDestroy");
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        android.util.Log.d("ChatInputChoiceFragment", "onDestroyView");
    }

    public static class ChoiceViewHolder {
        public View balloonView;
        public View selectionView;
        public TextView messageText;
    }

}
