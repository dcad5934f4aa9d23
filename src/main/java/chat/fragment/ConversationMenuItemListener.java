/*
 * Handles the conversation item of a row's menu: it shows a confirmation dialog whose title,
 * message and button embed the action word, and hands the confirmed case to DeleteConfirmListener,
 * which reads the fragment and conversation from this object.
 */
package chat.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MenuItem;

import app.channel.model.Conversation;

public class ConversationMenuItemListener implements MenuItem.OnMenuItemClickListener {

	public final String action;
	public final Conversation conversation;
	public final ConversationListFragment fragment;

	public ConversationMenuItemListener(ConversationListFragment fragment, String action, Conversation conversation) {
		this.fragment = fragment;
		this.action = action;
		this.conversation = conversation;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		new AlertDialog.Builder(fragment.getActivity())
			.setTitle(action + " Conversa")
			.setMessage("Deseja realmente " + action.toLowerCase() + " a conversa selecionada?")
			.setPositiveButton("Sim, " + action.toLowerCase() + "!", new DeleteConfirmListener(this))
			.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.show();
		// Returns false, so the click is not consumed.
		return false;
	}
}
