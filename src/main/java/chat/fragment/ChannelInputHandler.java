/*
 * Shows a channel's entry error, or opens the channel, when a range change reports input matching
 * the host fragment's default text; the low bit of positiveValue chooses which.
 */
package chat.fragment;

import android.content.Context;
import android.widget.Toast;

import tv.ip.school.box.R;
import app.chat.ContextEventListener;
import app.ui.listeners.BaseActivity2;

public class ChannelInputHandler extends ContextEventListener {
	public final BaseChatFragment host;

	public ChannelInputHandler(final BaseChatFragment host, Context applicationContext) {
		super(null);
		this.host = host;
	}

	@Override
	public void onRangeChanged(final String channelInput, int positiveValue, int negativeValue) {
		try {
			// Any other input is ignored. Any exception, such as a host that is detached or an
			// activity that is not a BaseActivity2, is swallowed.
			if (channelInput.equalsIgnoreCase(host.defaultText)) {
				if ((positiveValue & 1L) != 0L) {
					((BaseActivity2) host.getActivity()).openChannel(channelInput);
				} else {
					// The channel name from the session gets a leading "#" before it fills the
					// error string.
					String s = String.format(host.getString(R.string.dialog_enter_channel_error), "#".concat(host.session.getChannelName(channelInput)));
					Toast.makeText(host.getContext(), s, Toast.LENGTH_LONG).show();
				}
			}
		} catch (Exception xx) {
			// do nothing
		}
	}
}
