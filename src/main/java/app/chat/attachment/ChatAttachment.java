/*
 * Base class for chat list rows: it holds the message, its callback and the view holder that a
 * subclass's getView fills, then finishes the binding. bindStatus sets the date header, the time
 * and, for sent messages, one status indicator chosen by message.status. It then calls
 * bindSelection, which shows a tappable overlay when the callback reports isActive and attaches
 * long-click listeners otherwise. Static helpers turn URLs and @mentions in a TextView into spans
 * that report taps to the callback. requestPermissions wraps the permission library so that
 * subclasses receive the result in a listener.
 */
package app.chat.attachment;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import app.chat.AppContext;
import app.channel.model.ChatCallback;
import app.channel.model.ChatMessage;
import app.channel.model.JsonConvertible;
import tv.ip.my.activities.PermissionActivity;
import tv.ip.permission.Permission;
import tv.ip.permission.PermissionListener;
import tv.ip.school.box.R;

public abstract class ChatAttachment implements JsonConvertible {

    /**
     * Set by the subclass before bindStatus is called; bindStatus and bindSelection dereference it
     * without a null check.
     */
    public ChatMessage.MessageViewHolder holder;

    public ChatMessage message;
    public Context context;
    public ChatCallback chatListener;

    public ChatAttachment(Context context, ChatCallback chatListener, ChatMessage message) {
        this.context = context;
        this.message = message;
        this.chatListener = chatListener;
    }

    public abstract View getView(int position, View view, ViewGroup parent);

    public View bindStatus(int position, View view, ViewGroup parent) {
        // The header starts hidden so that a recycled view does not keep a previous row's header.
        if (holder.timeText != null) {
            holder.timeText.setVisibility(View.GONE);
        }
        if (message.showDateHeader) {
            holder.timeText.setVisibility(View.VISIBLE);
            holder.timeText.setText(message.subtitle);
        }
        try {
            // Uses a 12-hour clock with AM/PM unless the device uses 24-hour time, so 14:05 shows
            // as "02:05 PM" or "14:05". Any exception while formatting leaves the old time text in
            // place.
            String format = "hh:mm a";
            if (android.text.format.DateFormat.is24HourFormat(context)) {
                format = "HH:mm";
            }
            if (holder.statusText != null) {
                holder.statusText.setText(DateFormat.format(format, message.getAdjustedTimestamp()));
            }
        } catch (Exception ignored) {
        }
        if (message.isOutgoing()) {
            // Every status view is hidden first, so only the one chosen below is visible, even on
            // a recycled view.
            if (holder.stickerView != null) {
                holder.stickerView.setVisibility(View.GONE);
            }
            if (holder.detailText != null) {
                holder.detailText.setVisibility(View.GONE);
            }
            if (holder.avatarView != null) {
                holder.avatarView.setVisibility(View.GONE);
            }
            if (holder.thumbView != null) {
                holder.thumbView.setVisibility(View.GONE);
            }
            if (holder.iconView != null) {
                holder.iconView.setVisibility(View.GONE);
            }
            if (holder.playIcon != null) {
                holder.playIcon.setVisibility(View.GONE);
            }
            // Status 0 and 2 show the sending indicator and text; 3, 4 and 5 each show one icon; 1
            // shows the failure text and a retry control. Any other value shows nothing.
            if (message.status == 0 || message.status == 2) {
                if (holder.avatarView != null) {
                    holder.avatarView.setVisibility(View.VISIBLE);
                }
                if (holder.detailText != null) {
                    holder.detailText.setVisibility(View.VISIBLE);
                    holder.detailText.setText(R.string.sending);
                }
            } else if (message.status == 3) {
                if (holder.thumbView != null) {
                    holder.thumbView.setVisibility(View.VISIBLE);
                }
            } else if (message.status == 4) {
                if (holder.iconView != null) {
                    holder.iconView.setVisibility(View.VISIBLE);
                }
            } else if (message.status == 5) {
                if (holder.playIcon != null) {
                    holder.playIcon.setVisibility(View.VISIBLE);
                }
            } else if (message.status == 1) {
                if (holder.detailText != null) {
                    holder.detailText.setVisibility(View.VISIBLE);
                    holder.detailText.setText(R.string.failed_to_send);
                }
                if (holder.stickerView != null) {
                    holder.stickerView.setVisibility(View.VISIBLE);
                    // Retry resends the message, marks it as status 2 so it renders as sending,
                    // and asks the list to refresh.
                    holder.stickerView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppContext.instance.sendMessage(message, false);
                            message.status = 2;
                            chatListener.onRefresh();
                        }
                    });
                }
            }
            if (holder.dateText != null) {
                holder.dateText.setVisibility(View.VISIBLE);
            }
        }
        view = bindSelection(position, view);
        return view;
    }

    public View bindSelection(int position, View view) {

        // Rows whose layout has no overlay view skip selection handling entirely.
        if (holder.overlayView != null) {
            // Selected rows get the highlight color; all others are transparent.
            if (chatListener.onItemSelected(message)) {
                holder.overlayView.setBackgroundColor(AppContext.resolveColor(context, R.color.chat_item_selected_bg));
            } else {
                holder.overlayView.setBackgroundColor(AppContext.resolveColor(context, R.color.transparent));
            }
            // When isActive is true, the overlay covers the row and each tap toggles it. When it
            // is false, the overlay is hidden and a long press on the row or its text checks the
            // item.
            if (chatListener.isActive()) {
                holder.overlayView.setVisibility(View.VISIBLE);
                holder.overlayView.setOnClickListener(new SelectionClickListener(this, position));
                if (message.showDateHeader) {
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    // Leaves the date header uncovered: 30 dp is converted to pixels, so a density
                    // of 2.0 gives a 60 px top margin.
                    layoutParams.setMargins(0, (int) (context.getResources().getDisplayMetrics().density * 30.0F), 0, 0);
                    holder.overlayView.setLayoutParams(layoutParams);
                } else {
                    // Resets the margin, since a recycled overlay may still carry the header
                    // margin from an earlier row.
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    layoutParams.setMargins(0, 0, 0, 0);
                    holder.overlayView.setLayoutParams(layoutParams);
                }
            } else {
                holder.overlayView.setVisibility(View.GONE);
                holder.separatorView.setOnLongClickListener(new MessageLongClickListener(this, position));
                if (holder.senderText != null) {
                    holder.senderText.setOnLongClickListener(new TextLongClickListener(this, position));
                }
            }
        }
        return view;
    }

    public static void linkifyUrls(final TextView textView, final ChatCallback callback) {
        // Quick check before any spans are built: text without "www" or "http", in any case, is
        // left untouched.
        final String text = textView.getText().toString().toLowerCase();
        if (!text.contains("www") && !text.contains("http")) {
            return;
        }
        SpannableString string = new SpannableString(textView.getText());
        try {
            Linkify.addLinks(string, Pattern.compile("(?:https?:\\/\\/|www\\.)[^\\/$.?#\\r\\n\\s][^\\r\\n\\s]*[.][^\\r\\n\\s]+", Pattern.CASE_INSENSITIVE), "");
        } catch (PatternSyntaxException e) {
            e.printStackTrace();
            Linkify.addLinks(string, Linkify.WEB_URLS);
        }
        URLSpan[] urlSpans = string.getSpans(0, string.length(), URLSpan.class);
        if (urlSpans.length > 0) {
            // Each URLSpan is replaced by a ClickableSpan over the same range, so taps reach
            // callback.onTitleChanged with the URL instead of the URLSpan's own handling.
            for (final URLSpan span : urlSpans) {
                int start = string.getSpanStart(span);
                int end = string.getSpanEnd(span);
                string.removeSpan(span);
                if (start >= 0 && end > start) {
                    ClickableSpan clickableSpan = new ClickableSpan() {
                        @Override
                        public void onClick(View view) {
                            callback.onTitleChanged(span.getURL());
                        }
                    };
                    string.setSpan(clickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            // The text and movement method are replaced only when a link was found;
            // LinkMovementMethod makes the spans respond to taps.
            textView.setText(string);
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    public static void linkifyMentions(final TextView textView, final ChatCallback callback) {

        // Does nothing when mentions are disabled in settings or the text contains no '@'.
        if (!AppContext.instance.settings.isMentionsEnabled()) {
            return;
        }

        if (!textView.getText().toString().contains("@")) {
            return;
        }
        SpannableString string = new SpannableString(textView.getText());
        try {
            // A mention is '@' followed by letters, digits, underscores or hyphens, so "@bob_1"
            // matches while the match stops before a dot.
            Linkify.addLinks(string, Pattern.compile("@[A-Za-z0-9_\\-]+", Pattern.CASE_INSENSITIVE), "");
        } catch (PatternSyntaxException e) {
            e.printStackTrace();
        }
        URLSpan[] urlSpans = string.getSpans(0, string.length(), URLSpan.class);
        if (urlSpans.length > 0) {
            for (final URLSpan span : urlSpans) {
                int start = string.getSpanStart(span);
                int end = string.getSpanEnd(span);
                string.removeSpan(span);
                // Skip any match not delimited by a space, bracket or colon
                if (start > 0 && (string.charAt(start - 1) != ' ' && string.charAt(start - 1) != '[')) {
                    continue;
                }
                // "hi @bob", "[@bob]" and "@bob: hi" keep their span, while "mail@bob" and "@bob."
                // lose it. Skipped matches have already had their URLSpan removed above, so they
                // stay plain text.
                if (end < string.length() && (string.charAt(end) != ' ' && string.charAt(end) != ']' && string.charAt(end) != ':')) {
                    continue;
                }
                if (start >= 0 && end > start) {
                    ClickableSpan clickableSpan = new ClickableSpan() {
                        @Override
                        public void onClick(View view) {
                            // The span's URL is the matched text, so stripping '@' from "@bob"
                            // passes "bob".
                            String user = span.getURL().replaceAll("@", "");
                            callback.onNickClicked(user);
                        }
                    };
                    string.setSpan(clickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            textView.setText(string);
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    public void requestPermissions(PermissionListener permissionListener, String... permissions) {
        // Builds a permission request with localized denial and button texts and a settings
        // button, then checks it; the outcome is reported to permissionListener.
        new Permission(context)
                .setPermissionListener(permissionListener)
                .setPermissions(permissions)
                .setGotoSettingButton(true)
                .setDeniedMessage(context.getResources().getString(R.string.permission_denied))
                .setRationaleConfirmText(context.getResources().getString(R.string.permission_confirm_button_text))
                .setDeniedCloseButtonText(context.getResources().getString(R.string.permission_close_button_text))
                .setSettingMsgButton(context.getResources().getString(R.string.permission_setting_button_text))
                .setActivityClass(PermissionActivity.class)
                .check();
    }

}
