package app.ui.listeners;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import java.io.File;
import java.util.Locale;

import tv.ip.school.box.R;

public class FileTransferResultRunnable implements Runnable {
    
    public final ChatActivityHolder holder;
    public final File file;
    public final boolean success;
    
    /**
     * @param holder holds the chat activity
     * @param file the file received or written to
     * @param success the result
     */
    public FileTransferResultRunnable(ChatActivityHolder holder, File file, boolean success) {
        this.holder = holder;
        this.file = file;
        this.success = success;
    }
    
    @Override
    public void run() {
        // Hide the progress view
        holder.activity.progressView.setVisibility(View.GONE);
        
        // Create a new dialog
        String message = "A transferência do arquivo ".concat(file.getName());
        if (success) {
            message = message.concat(
                    " foi concluída com sucesso. O arquivo encontra-se na pasta Downloads."
            );
        }
        else {
            message = message.concat(
                    " falhou ou foi " + "cancelada pelo transmissor."
            );
            
        }
        holder.activity.alertDialog = new AlertDialog.Builder(holder.activity)
                .setTitle("Transferência de arquivo")
                .setMessage(message)
                .setPositiveButton(
                        R.string.close,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }
                )
                .create();
        
        // Show the new dialog
        try {
            if (!holder.activity.isFinishing()) {
                holder.activity.alertDialog.show();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        
        if (success) {
            // Report the completed transfer
            holder.activity.appContext.sendChatEvent(
                    String.format(Locale.ENGLISH, "FTPENDRCV\u0001%s", holder.activity.transferId),
                    holder.activity.chatId,
                    false
            );
        }
        else {
            // Cancel the file transfer
            holder.activity.appContext.sendChatEvent(
                    String.format(
                            Locale.ENGLISH,
                            "FTPCANCELRCV\u0001%s",
                            holder.activity.transferId
                    ),
                    holder.activity.chatId,
                    false
            );
        }
    }
}
