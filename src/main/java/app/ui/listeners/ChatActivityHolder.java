/*
 * Holds a BaseActivity reference as a FileTransferController.FileTransferListener and adds no
 * handling of its own.
 */
package app.ui.listeners;

import app.chat.FileTransferController;

public class ChatActivityHolder implements FileTransferController.FileTransferListener {
	
	public final BaseActivity activity;
	
	public ChatActivityHolder(BaseActivity activity) {
		this.activity = activity;
	}
}
