/*
 * Runnable that refreshes the given ChannelConferenceFragment's conference controller each time it
 * runs.
 */
package chat.fragment;

public class OwnerRunnable implements Runnable
{
	public final ChannelConferenceFragment owner;

	public OwnerRunnable(ChannelConferenceFragment owner)
	{
		this.owner = owner;
	}

	@Override
	public void run()
	{
		owner.conferenceController.refresh();
	}
}
