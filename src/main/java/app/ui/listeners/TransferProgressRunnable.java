/*
 * Writes the values captured at construction into the chat activity's transfer status and
 * percentage texts. Because it changes views, it has to run on the UI thread.
 */
package app.ui.listeners;

import java.util.Locale;

import tv.ip.school.box.R;

public class TransferProgressRunnable implements Runnable {
    
    public final ChatActivityHolder dialogHost;
    /**
     * When true, the recovering label is used instead of the receiving label.
     */
    public final boolean recovering;
    public final String fileName;
    /**
     * Shown exactly as given; it is not clamped to 0 to 100.
     */
    public final int percent;
    
    public TransferProgressRunnable(
            ChatActivityHolder dialogHost,
            boolean recovering,
            String fileName,
            int percent
    ) {
        this.dialogHost = dialogHost;
        this.recovering = recovering;
        this.fileName = fileName;
        this.percent = percent;
    }
    
    @Override
    public void run() {
        // Update the status text and the current percentage
        dialogHost.activity.transferStatusText.setText(
                String.format(
                        Locale.ENGLISH,
                        "%s: %s",
                        dialogHost.activity.getString(
                                recovering ? R.string.recovering : R.string.receiving
                        ),
                        fileName
                )
        );
        
        // The doubled percent sign prints a literal %, so 42 shows as "42%". The status line above
        // is the label text, a colon and a space, then the file name.
        dialogHost.activity.transferPercentText.setText(
                String.format(Locale.ENGLISH, "%d%%", percent)
        );
    }
}
