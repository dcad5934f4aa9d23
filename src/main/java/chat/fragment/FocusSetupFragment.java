/*
 * Lets the user choose between a mosaic layout and a focus layout and, for focus, which channels
 * appear, which one is the main window and which one is picture-in-picture, then publishes that
 * choice through AppContext's focusedWindowInfo. onResume reads the currently published focus
 * names and pip window and checks one of the two radio buttons. The focus radio's listener then
 * rebuilds the user list and one row per user. Each row's checkbox and two radio buttons get
 * listeners that receive this fragment and the row index, and the lists users, checkBoxes,
 * pipButtons and mainButtons share that index. Saving reads users, mainIndex and pipIndex,
 * publishes the result and closes the screen.
 */
package chat.fragment;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import app.channel.model.ChannelItem;
import app.chat.AppContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.school.box.R;

public class FocusSetupFragment extends Fragment {

    public AppCompatRadioButton mosaicRadio;
    public AppCompatRadioButton focusRadio;
    public View focusView;
    public LinearLayout userListLayout;

    /**
     * Rebuilt each time focus mode is checked; its order defines the row index used by the button
     * lists and by mainIndex and pipIndex.
     */
    public List<ChannelItem> users = new ArrayList<ChannelItem>();
    public List<RadioButton> pipButtons = new ArrayList<>();
    public List<RadioButton> mainButtons = new ArrayList<>();
    public List<CheckBox> checkBoxes = new ArrayList<>();
    /**
     * -1 means no row is chosen; save compares these against each user's position in users.
     */
    public int pipIndex = -1;
    public int mainIndex = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setup_window_focus, container,false);

        //Dialog / Tela do Settings
        {
            //Botões
            Button cancelButton = view.findViewById(R.id.btn_cancel);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                                // Any failure, such as the fragment no longer being attached to an
                                // activity, is ignored and the screen simply stays.
                                getActivity().getSupportFragmentManager().popBackStack();
                            } catch (Exception e) {
                            }
                }
            });

            Button saveButton = view.findViewById(R.id.btn_save);
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // json stays null unless focus mode is selected and at least one user is
                    // flagged, so mosaic mode and an empty focus selection both publish null.
                    try{
                        //SALVA USANDO PÚBLICA
                        String json = null;

                        //Quando seleciona a opção "focus"
                        if(focusRadio.isChecked()){

                            //Salva lista de usuários
                            JSONArray list = new JSONArray();

                            //Lista e json array com os dados a serem enviados/salvos
                            for (int i=0; i<users.size();i++) {

                                // Only flagged users go into the list; a user matching mainIndex
                                // gets main, otherwise one matching pipIndex gets pip, so one
                                // entry never carries both.
                                ChannelItem user = users.get(i);
                                if(user.flagged){
                                    JSONObject focusedUser = new JSONObject();
                                    focusedUser.put("n",user.channelKey);
                                    if(mainIndex == i){

                                        focusedUser.put("main",true);
                                    }else if(pipIndex == i){

                                        focusedUser.put("pip",true);
                                    }
                                    list.put(focusedUser);
                                }
                            }

                            // Example: with users A (at mainIndex) and B both flagged, the
                            // published payload has the shape
                            // {"wf":{"list":[{"n":"A","main":true},{"n":"B"}]}}.
                            if(list.length() > 0){
                                //Salva lista de usuários
                                {
                                    JSONObject item = new JSONObject();

                                    JSONObject obj = new JSONObject();
                                    obj.put("list",list);

                                    item.put("wf",obj);
                                    json = item.toString();
                                }
                            }else{
                                json = null;
                            }
                        }

                        //Envia
                        AppContext.instance.focusedWindowInfo.publish(json);
                    }catch(JSONException e){
                        e.printStackTrace();
                    }

                    //Fecha a tela
                    try {
                        // The screen closes even when a JSONException was caught above.
                        getActivity().getSupportFragmentManager().popBackStack();
                    } catch (Exception e) {
                    }
                }
            });

            //Atualiza as os componentes

            mosaicRadio = view.findViewById(R.id.radio_mosaic);
            focusRadio = view.findViewById(R.id.radio_focus);
            focusView = view.findViewById(R.id.focus_view);
            userListLayout = view.findViewById(R.id.list_user_focus);



            mosaicRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {

                    //Mosaico
                    if(checked){
                        // Only the backing list is cleared; the rows already added to
                        // userListLayout stay in it, hidden with focusView.
                        focusView.setVisibility(View.GONE);
                        //Limpa a lista
                        users.clear();
                    }
                }
            });


            focusRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {

                    //Foco
                    if(checked){

                        focusView.setVisibility(View.VISIBLE);




                        //Cria a lista com os usuários
                        List<ChannelItem> backup = AppContext.instance.channels;
                        // A fresh copy, so adding focused names below does not change AppContext's
                        // channel list.
                        users = new ArrayList<ChannelItem>(backup);



                        //Usuários em foco podem não estar na lista de canais
                        List<String> fused = AppContext.instance.focusedWindowInfo.windowNames;
                        // Names currently in focus but absent from the channels are inserted at
                        // the top as flagged, unstarred items; the contains check relies on
                        // ChannelItem's equality against the copied channels.
                        for (String s: fused){
                            ChannelItem item = new ChannelItem(s);
                            item.flagged = true;
                            item.starred = false;//importante ser false para a cor vermelha ser aplicada
                            if(!users.contains(item)) //Adiciona somente se a lista de canais não contém
                                users.add(0 , item);
                        }


                        {
                            //Atualiza a posição do checkbox na lista
                            for (ChannelItem user : users) {
                                // Every flag is reset from the published focus list, which uses
                                // case-sensitive contains, unlike the case-insensitive main and
                                // pip matches below.
                                user.flagged = false;
                                if(fused.contains(user.channelKey)){
                                    user.flagged = true;
                                }
                            }
                        }


                        //Cria a lista de chechbox de seleção
                        {

                            // Clearing the views and the three button lists before refilling keeps
                            // them aligned with users when focus mode is entered again.
                            userListLayout.removeAllViews();
                            pipButtons.clear();
                            mainButtons.clear();
                            checkBoxes.clear();


                            int index = 0;
                            String main = AppContext.instance.focusedWindowInfo.mainWindow;
                            String pip = AppContext.instance.focusedWindowInfo.pipWindow;
                            for (ChannelItem user : users) {
                                //Layout com checkbox
                                String n = user.channelKey;
                                boolean f = user.flagged;
                                boolean sub = user.starred;

                                // equalsIgnoreCase returns false for a null main or pip, so no row
                                // is restored for an unset window.
                                boolean isMain = n.equalsIgnoreCase(main);
                                boolean isPip = user.channelKey.equalsIgnoreCase(pip);


                                View view = View.inflate(requireContext(), R.layout.item_select_list_row, null);
                                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                view.setLayoutParams(lp);

                                //Ação para seleção da janela
                                //Usuários no foco
                                CheckBox chck = view.findViewById(tv.ip.permission.R.id.checkbox);
                                //PIP no foco
                                RadioButton pipButton = view.findViewById(R.id.pip);
                                //Janela principal no foco
                                RadioButton mainButton = view.findViewById(R.id.main);

                                //Seta o nome e o estado
                                chck.setText(n);
                                chck.setChecked(f);
                                // Channels that are not starred, which includes every name added
                                // only from the focus list, are shown red and struck through.
                                if(!sub){
                                    chck.setTextColor(Color.RED);
                                    chck.setPaintFlags(chck.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                                }


                                chck.setOnCheckedChangeListener(new ParticipantCheckListener(FocusSetupFragment.this,index));
                                pipButton .setOnClickListener(new PipClickListener     (FocusSetupFragment.this,index, pipButton ));
                                mainButton.setOnClickListener(new MainClickListener    (FocusSetupFragment.this,index, mainButton));

                                // index equals each list's current size after the clear above, so
                                // these adds append and row i maps to users.get(i).
                                FocusSetupFragment.this.checkBoxes.add(index, chck);
                                FocusSetupFragment.this.pipButtons.add(index, pipButton);
                                FocusSetupFragment.this.mainButtons.add(index, mainButton);


                                //Ativa novamente
                                if(isMain){
                                    // performClick runs the same click listener a tap would,
                                    // restoring the published main window, or else the pip window,
                                    // on rebuild; a name matching both is only restored as main.
                                    mainButton.performClick();
                                }else if(isPip){
                                    pipButton.performClick();
                                }

                                userListLayout.addView(view);

                                index   ++;
                            }
                        }
                    }

                }
            });

        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();


        List<String> focused = AppContext.instance.focusedWindowInfo.windowNames;
        String pip = AppContext.instance.focusedWindowInfo.pipWindow;
        if(focused.isEmpty() && pip.isEmpty()){
            // CompoundButton only notifies its listener when the checked state actually changes,
            // so if the same radio is already checked from an earlier resume, the row list is not
            // rebuilt.
            mosaicRadio.setChecked(true);
        }else{
            focusRadio.setChecked(true);
        }
    }
}
