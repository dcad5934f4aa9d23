/*
 * Shows the banned users of the current channel and lets admins and moderators lift a ban. On
 * attach the fragment registers with the host as a user-list listener. Only onUsersChanged fills
 * bannedUsers, and BanListAdapter reads its rows straight from that list. onCreateView clears the
 * list and then asks AppContext to load the banned users. Each row opens the user's profile on a
 * tap of the name or avatar. For privileged users, a popup sends a ban-removal channel mode and
 * then requests the list again.
 */
package chat.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.chat.AppContext;
import app.chat.AppSettings;
import app.channel.model.ChannelItem;
import app.ui.listeners.BaseActivity;
import app.ui.listeners.ChatScreenContract;
import tv.ip.my.util.AppImageView;

/**
 * UI Fragment (tela) de usuários bloqueados - banidos
 */
public class BanListFragment extends androidx.fragment.app.Fragment implements BaseActivity.UserListListener {

    public static final int initialPosition = 0;
    public ListView banListView;
    public ImageButton backButton;

    /**
     * Both indexes are written by onScroll and read when scrolling stops; lastVisibleIndex is
     * inclusive, so first 3 with 5 visible rows gives 7.
     */
    public int firstVisibleIndex = 0;
    public int lastVisibleIndex = 0;

    /**
     * Backing store of the adapter, which keeps no copy, so every change here must be followed by
     * notifyDataSetChanged on the adapter.
     */
    public List<ChannelItem> bannedUsers = new ArrayList<ChannelItem>();

    /**
     * Created in a field initializer because the inner adapter needs this fragment instance to
     * reach bannedUsers.
     */
    public BanListAdapter bannedUserAdapter = new BanListAdapter();

    // Activity que hospeda o fragmento
    public ChatScreenContract hostActivity;

    /**
     * Chamado quando a UI altera a lista de usuários
     */
    @Override
    public void onUsersChanged(List<ChannelItem> users) {
        // Atualiza a lista de usuários na tela
        this.bannedUsers.clear();
        // Clearing first means the incoming list replaces the old contents rather than being
        // appended, so a repeated notification does not duplicate rows.
        this.bannedUsers.addAll(users);
        // The ListView must be told right after its backing data changes, or it may fail its
        // consistency check on the next layout.
        this.bannedUserAdapter.notifyDataSetChanged();
    }

    /**
     * Registra este fragmento como ouvinte da lista de usuários na activity
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // If the host does not implement ChatScreenContract, the failed cast is swallowed and this
        // fragment never receives list updates.
        try {
            ((ChatScreenContract) getActivity()).addUserListListener(this);
        } catch (Exception e) {
            // Não implementa
        }
    }

    /**
     * Referência a Activity que está exibindo o fragmento no instante
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The host activity must implement ChatScreenContract or this cast throws; onAttach instead
        // tolerates a host that does not.
        hostActivity = (ChatScreenContract) getActivity();
    }

    /**
     * Retorna a exibição da UI (View)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(tv.ip.school.box.R.layout.fragment_channel_ban_list, container, false);

        this.backButton = (ImageButton) view.findViewById(tv.ip.school.box.R.id.btn_back);
        this.banListView = (ListView) view.findViewById(tv.ip.school.box.R.id.list_view);
        this.banListView.setAdapter(this.bannedUserAdapter);
        // Tracks the visible window so that the idle handler below knows which positions are on
        // screen.
        this.banListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                firstVisibleIndex = firstVisibleItem;
                lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Acts only once scrolling has settled, walking positions firstVisibleIndex
                // through lastVisibleIndex inclusive.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // Percorre os itens visíveis ao fim da rolagem
                    for (int i = firstVisibleIndex; i <= lastVisibleIndex; ++i) {
                        if (!bannedUserAdapter.getUser(i).online) {
                            Objects.requireNonNull(AppContext.instance.settings);
                        }
                    }
                }
            }
        });

        // Limpa a lista de usuários exibida
        this.bannedUsers.clear();

        // Configura ações dos botões
        this.backButton.setOnClickListener(new View.OnClickListener() {
            // popBackStack reverses the last back-stack transaction, which closes this screen when
            // it was shown through one.
            @Override
            public void onClick(View view) {
                // Dismiss Fragment
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Solicita a lista de usuários banidos
        AppContext.instance.loadBannedUsers();

        return view;
    }

    @Override
    public void onDetach() {
        // Only the base method runs before this (it just marks the call); the fragment stops listening
        // and the ban list is then reloaded through the host on every resume.
        super.onDetach();
        // Any failure here, such as no host activity or a host without the contract, is ignored,
        // and both calls are then skipped.
        try {
            ((ChatScreenContract) getActivity()).removeUserListListener(this);
            ((ChatScreenContract) getActivity()).reloadBanList();
        } catch (Exception e) {
            // Não implementa
        }
    }

    /**
     * Caches a row's child views; it is stored as the row's tag so a recycled row skips the
     * findViewById lookups.
     */
    public static class BanListRowHolder {
        public TextView nameText;
        public AppImageView image;
        public ImageButton optionsButton;
    }

    /**
     * Positions are direct indexes into bannedUsers, so getCount, getItem and getUser always agree
     * with the current list.
     */
    public class BanListAdapter extends BaseAdapter {
        /**
         * Typed form of getItem; an index outside the list throws from ArrayList.get.
         */
        public ChannelItem getUser(int position) { return BanListFragment.this.bannedUsers.get(position); }
        @Override public int getCount() {
            return BanListFragment.this.bannedUsers.size();
        }
        @Override public Object getItem(int position) {
            return BanListFragment.this.bannedUsers.get(position);
        }
        @Override
        public long getItemId(int position) {
            // The id is just the position, so ids are not stable when the list is replaced.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is a previously built row that the ListView is recycling, or null when a
            // new row must be made.
            View row = convertView;
            final ChannelItem item = BanListFragment.this.bannedUsers.get(position);
            final BanListFragment.BanListRowHolder holder;

            if(row == null)
            {
                LayoutInflater inflater = BanListFragment.this.getActivity().getLayoutInflater();
                // With a null parent the root layout parameters from the XML are not applied to
                // the row.
                row = inflater.inflate(tv.ip.school.box.R.layout.person_list_row, null);
                holder = new BanListFragment.BanListRowHolder();

                holder.nameText = (TextView)row.findViewById(tv.ip.school.box.R.id.listText);
                holder.image = (AppImageView)row.findViewById(tv.ip.school.box.R.id.listIcon);
                holder.optionsButton = (ImageButton) row.findViewById(tv.ip.school.box.R.id.btn_options);

                row.setTag(holder);
            }
            else
            {
                // A recycled row already carries its holder from the first inflation.
                holder = (BanListFragment.BanListRowHolder)row.getTag();
            }

            holder.nameText.setText(item.channelKey);

            // Listeners are set again on every bind because a recycled row may now show a
            // different user; each one captures this position's item.
            holder.nameText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The profile is opened with channelKey passed through normalizeNick, the same
                    // key used for the thumbnail below.
                    hostActivity.openProfile(AppContext.instance.normalizeNick(item.channelKey));
                }
            });

            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hostActivity.openProfile(AppContext.instance.normalizeNick(item.channelKey));
                }
            });

            if (AppContext.instance.isAdmin() || AppContext.instance.isModerator()) {
                holder.optionsButton.setVisibility(View.VISIBLE);
                holder.optionsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        //Creating the instance of PopupMenu
                        PopupMenu popup = new PopupMenu(BanListFragment.this.getActivity(), view);

                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {

                                // 6 is the item id given to "Desbanir" when the menu is built, so
                                // this branch runs only for that entry.
                                if (menuItem.getItemId() == 6) {
                                    // Unban User -- channelmode(b)
                                    AppContext app = AppContext.instance;
                                    String username = item.channelKey;
                                    String channelId = app.channelId;
                                    // Builds a nick!user@host mask with wildcard user and host; a
                                    // nick that stripSuffix returns as alice becomes alice!*@*.
                                    username = AppSettings.stripSuffix(username) + "!*@*";
                                    // "-b" removes the matching ban from the channel's ban list.
                                    app.heartEngine.engine.requestSetChannelMode(channelId, "-b", username);
                                    // Asks for the list again so the unbanned user can drop out of
                                    // this screen.
                                    AppContext.instance.loadBannedUsers();
                                }
                                // Returning false leaves the click marked as not consumed by this
                                // listener.
                                return false;
                            }
                        });

                        // Arguments are group 0, item id 6 (matched in the listener above), order
                        // 1 and the visible title.
                        popup.getMenu().add(0, 6, 1, "Desbanir");

                        popup.show(); // exibe o menu
                    }
                });
            }

            // Setting an empty URI first clears whatever picture a recycled row showed before the
            // new address is set.
            holder.image.setImageURI(Uri.EMPTY);
            // The thumbnail address is built from the normalized nick in lower case, so nicks
            // differing only in case share one image.
            holder.image.setImageURI(Uri.parse(AppContext.instance.settings.getUserThumbUrl(AppContext.instance.normalizeNick(item.channelKey).toLowerCase())));

            return row;
        }
    }
}
