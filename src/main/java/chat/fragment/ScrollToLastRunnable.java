package chat.fragment;

/**
 * Private fragment message list scroll runnable.
 */
public class ScrollToLastRunnable implements Runnable {

    public final PrivateMessageFragment fragment;

    public ScrollToLastRunnable(PrivateMessageFragment privateMessageFragment) {
        this.fragment = privateMessageFragment;
    }

    @Override
    public void run() {
        int scrollToPosition = fragment.messageAdapter.getCount() - 1;

        // The loop runs downward and stops at the highest index whose message is not status 1 and
        // not type 5. If every message is skipped, the last adapter row is used.
        for (int i = fragment.messages.size() - 1; i >= 0; i--) {
            if (fragment.messages.get(i).status == 1 || fragment.messages.get(i).mediaType == 5) {
                continue;
            }

            scrollToPosition = i;
            break;
        }

        fragment.chatListView.setSelection(scrollToPosition);
    }
}
