package chat.fragment;

import java.util.Comparator;

import app.channel.model.CallInvite;

/**
 * Comparação de usuários com base em sua ordem de conexão.
 */
public class UserComparator implements Comparator<CallInvite> {
    /**
     * The fragment argument is not kept; the ordering does not depend on it.
     */
    public UserComparator(NotificationListFragment notificationListFragment) {
    }

    @Override
    public int compare(CallInvite user1, CallInvite user2) {

        long ts1 = user1.timestamp;
        long ts2 = user2.timestamp;

        // Ordena participantes do que recém conectado para o mais antigo
        if (ts1 < ts2) return 1;
        else if (ts1 > ts2) return -1;
        else {
            // Ordena por nome
            String name1 = user1.source.toLowerCase();
            // Ties on timestamp fall back to case-insensitive name order; a null source throws
            // here.
            String name2 = user2.source.toLowerCase();
            return name1.compareTo(name2);
        }
    }
}
