/*
 * Represents a chat message that carries a file and opens it as a PDF. toJson sends a "document= "
 * text holding the online URL, plus the file id. getView inflates a sent or received file row,
 * shows the formatted size, and puts the download frame in one of three states: download button,
 * progress view, or hidden, chosen by direction, download state and status. Taps go through
 * requestPermissions with one of two listener fields: openDocumentListener starts the download
 * through AppContext.openFile, and readPermissionListener calls openPdf, which hands the local
 * file to a viewer or shows a dialog when none accepts it.
 */
package app.chat.attachment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.my.model.chatAttachments.ChatBubbleView;
import tv.ip.permission.PermissionListener;
import tv.ip.school.box.R;

import app.channel.model.ChatCallback;
import app.channel.model.ChatMessage;
import app.chat.AppContext;
import app.media.FileUtils;

public class DocumentChatAttachment extends ChatAttachment {


    public DocumentChatAttachment(Context context, ChatCallback chatListener, ChatMessage message) {
        super(context, chatListener, message);
    }


    @Override
    public String getKey() {
        // The key prefixes mediaOnlineUrl with "document= ": a URL of files/a.pdf gives "document=
        // files/a.pdf", and a null URL becomes "document= null".
        return String.format("document= %s", message.mediaOnlineUrl);
    }


    @Override
    public JSONObject toJson() throws JSONException {

        JSONObject json = new JSONObject();
        json.put("type", "text");
        json.put("sent", AppContext.instance.getServerTime());
        // The text repeats the getKey string; the file itself is referred to by file_id.
        json.put("text", String.format("document= %s", this.message.mediaOnlineUrl));
        json.put("file_id", this.message.fileId);

        if (this.message.isGroup) {
            json.put("target_group", this.message.targetUser);
            json.put("no_confirm", true);
        } else {
            json.put("target", this.message.targetUser);
        }

        json.put("read_once", true);
        return json;
    }


    @Override
    public String getAvatarId() {
        // Ignores the message and returns a fixed prefix plus a localized string.
        return "📄 " + context.getString(R.string.notification_document);
    }


    @Override
    public boolean isEnabled() {
        // Unlike contact and control attachments, document attachments report true.
        return true;
    }

    @Override
    public View getView(final int position, View createView, ViewGroup parent) {

        // if it's not recycled, initialize some attributes

        if (createView == null || createView.getTag() == null) {
            // Create a new row view
            this.holder = new ChatMessage.MessageViewHolder();
            // The sent layout fills the status icons and upload_progress; the received layout
            // fills dateText and download_progress.
            if (message.isOutgoing()) {
                createView = ((Activity) context).getLayoutInflater().inflate(R.layout.chat_item_file_sent, null);
                this.holder.detailText = createView.findViewById(R.id.txt_status);
                this.holder.avatarView = createView.findViewById(R.id.icon_status_sending);
                this.holder.thumbView = createView.findViewById(R.id.icon_status_srv_rcv);
                this.holder.iconView = createView.findViewById(R.id.icon_status_cli_rcv);
                this.holder.playIcon = createView.findViewById(R.id.icon_status_read);
                this.holder.stickerView = createView.findViewById(R.id.icon_failed);
                this.holder.progressView = createView.findViewById(R.id.upload_progress);
            } else {
                createView = ((Activity) context).getLayoutInflater().inflate(R.layout.chat_item_file_received, null);
                this.holder.dateText = createView.findViewById(R.id.txt_name);
                this.holder.progressView = createView.findViewById(R.id.download_progress);
            }

            this.holder.statusText = createView.findViewById(R.id.txt_date);

            this.holder.timeText = createView.findViewById(R.id.date_header);

            this.holder.bubbleFrame = createView.findViewById(R.id.download_view);
            this.holder.menuButton = createView.findViewById(R.id.btn_download);
            // This runs for both directions and overrides either progressView chosen above, so the
            // field ends up as the download_progress view, or null when the layout has no such id;
            // the null checks in the outgoing branch below tolerate that.
            this.holder.progressView = createView.findViewById(R.id.download_progress);

            this.holder.sizeText = createView.findViewById(R.id.txt_file_size);

            this.holder.rootView = createView.findViewById(R.id.parent_chat_balloon);

            this.holder.rightDivider = this.holder.bubble = (ChatBubbleView) createView.findViewById(R.id.chat_balloon);

            this.holder.senderText = createView.findViewById(R.id.txt_message);

            this.holder.overlayView = createView.findViewById(R.id.selection_view);

            this.holder.separatorView = createView.findViewById(R.id.llab);

            createView.setTag(this.holder);
            if(AppContext.debugEnabled) Log.d("CHATREFACTORLOG", "DocumentChatAttachment: createView()");

        } else {
            // get holder from view
            this.holder = (ChatMessage.MessageViewHolder) createView.getTag();
            if(AppContext.debugEnabled) Log.d("CHATREFACTORLOG", "DocumentChatAttachment: getTag()");
        }

        //da valores aos componentes da view

        this.holder.sizeText.setText(FileUtils.formatSize(this.message.mediaSize));

        //if is incoming and not downloaded
        if (!message.isOutgoing() && !message.mediaDownloaded) {

            //set download view visible
            this.holder.bubbleFrame.setVisibility(View.VISIBLE);
            // For an incoming file not yet downloaded, the frame and button show and progress
            // hides by default, and the bubble's tap listener is removed so the absent file is not
            // opened.
            this.holder.progressView.setVisibility(View.GONE);
            this.holder.menuButton.setVisibility(View.VISIBLE);

            //clear open click listener
            this.holder.rightDivider.setOnClickListener(null);

            //if already on download queue show progress, else bind menuButton click listener to start new download
            if (AppContext.instance.isDownloading(this.message.sequence))
            {
                //set menuButton invisible and progress view visible
                this.holder.menuButton.setVisibility(View.GONE);
                // isDownloading is checked on every bind, so a download already queued under this
                // message's sequence shows progress instead of the button each time the row is
                // rebound.
                this.holder.progressView.setVisibility(View.VISIBLE);
            }
            else
            {
                this.holder.menuButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Downloading needs write storage permission; once it is granted,
                        // openDocumentListener starts the transfer.
                        requestPermissions(openDocumentListener, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }
                });
            }

        } else {
            // Outgoing messages with status 2 show the frame with progress and no button;
            // everything else, including downloaded incoming files, hides the frame. The null
            // checks guard fields a layout may lack.
            if (message.isOutgoing() && message.status == 2) {
                //view upload state
                if (this.holder.bubbleFrame != null){this.holder.bubbleFrame.setVisibility(View.VISIBLE);}
                //set menuButton invisible
                if (this.holder.menuButton != null){this.holder.menuButton.setVisibility(View.GONE);}
                //set progress view visible
                if (this.holder.progressView != null){this.holder.progressView.setVisibility(View.VISIBLE);}
            } else {
                //hide download view
                if (this.holder.bubbleFrame != null){this.holder.bubbleFrame.setVisibility(View.GONE);}
                //set menuButton invisible
                if (this.holder.menuButton != null){this.holder.menuButton.setVisibility(View.GONE);}
                //set progress view invisible
                if (this.holder.progressView != null){this.holder.progressView.setVisibility(View.GONE);}
            }

            this.holder.rightDivider.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Incoming or web-chat files that are not downloaded yet take the download
                    // path; anything else asks for read permission and opens as a PDF. For
                    // example, an outgoing message with fromWebChat false goes straight to openPdf
                    // even when mediaDownloaded is false.
                    if (!message.isOutgoing() || message.fromWebChat) {
                        if (!message.mediaDownloaded) {
                            requestPermissions(openDocumentListener, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            return;
                        }
                    }
                    requestPermissions(readPermissionListener, Manifest.permission.READ_EXTERNAL_STORAGE);
                }
            });

            // The long press is set only in this branch; the download branch neither sets nor
            // clears it.
            this.holder.rightDivider.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    chatListener.onItemChecked(position, true);
                    return true;
                }
            });
        }

        //define cores

        if (!message.isOutgoing()) {
            if (holder.bubble != null && this.holder.rootView != null) {
                //baloes
                if (message.notice) {
                    holder.bubble.getBackground().setColorFilter(AppContext.instance.settings.accentColorFilter);

                } else {
                    holder.bubble.getBackground().setColorFilter(AppContext.instance.settings.whiteColorFilter);

                }
            }
        }

        // This is applied on every bind, recycled or new, whenever the layout has a button.
        if (holder.menuButton != null) {
            this.holder.menuButton.setFocusable(false);
        }

        // bindStatus runs last, on the finished holder and the row being returned.
        this.bindStatus(position, createView, parent);
        return createView;
    }

    /**
     * Both listener fields read this attachment's message and the holder last assigned by getView,
     * so they act on whichever row was bound most recently.
     */
    public PermissionListener openDocumentListener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            // openFile receives the whole message. The view swap after it is best effort: any
            // exception there, such as a holder not yet set by getView, is dropped.
            AppContext.instance.openFile(message);

            try {
                holder.menuButton.setVisibility(View.GONE);
                holder.progressView.setVisibility(View.VISIBLE);
            } catch (Exception ex) {
            }
        }

        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {

        }
    };


    /**
     * mediaUri must be a local path. It becomes a File and then a content URI from the app's
     * FileProvider authority, and this happens outside the try, so a path the provider does not
     * cover throws to the caller.
     */
    public final void openPdf() {

        Intent myIntent = new Intent(Intent.ACTION_VIEW);
        File file = new File(message.mediaUri);
        Uri path = FileProvider.getUriForFile(context, "tv.ip.school.box.fileprovider", file);
        // The MIME type is always application/pdf, whatever the file is. The read grant lets the
        // viewer open the content URI, and NO_HISTORY keeps the viewer out of the back stack.
        myIntent.setDataAndType(path, "application/pdf");
        myIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NO_HISTORY);
        try {
            // Any failure to start an activity, such as no app handling the type, falls through to
            // the dialog below.
            context.startActivity(myIntent);

        } catch (Exception ignored) {

            TextView t = new TextView(context);

            // The Portuguese hint includes a web address, which Linkify turns into a span and
            // LinkMovementMethod makes tappable.
            SpannableString s = new SpannableString("Instale um aplicativo visualizador de pdf para abrir o documento. https://play.google.com/store/search?q=pdf%20viewer");
            Linkify.addLinks(s, Linkify.WEB_URLS);
            t.setText(s);
            t.setMovementMethod(LinkMovementMethod.getInstance());

            LinearLayout box = new LinearLayout(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            // 16 density-independent pixels are converted to pixels: at density 2.0 this gives a
            // 32 px margin on each side.
            int padding = (int)(context.getResources().getDisplayMetrics().density * 16);
            params.setMargins(padding, padding, padding, padding);
            box.addView(t, params);

            // The dialog has a Portuguese title and a single close button that only dismisses it.
            new AlertDialog.Builder(context)
                    .setTitle("Visualizador de PDF não encontrado")
                    .setView(box)
                    .setPositiveButton("Fechar", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss(); // FECHA O DIALOG

                        }
                    })

                    .show();
        }
    }
    public PermissionListener readPermissionListener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            // After read permission is granted the file opens as a PDF; a denial does nothing, as
            // in openDocumentListener.
            openPdf();
        }

        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
        }
    };
}
