/*
 * Shows a user's reported app version on a ProfileFragment, only while AppContext.debugEnabled is
 * set; each such report is logged, and one whose nick matches the profile's, ignoring case, fills
 * versionText.
 */
package chat.fragment;

import android.view.View;

import java.util.Locale;

import app.chat.AppContext;
import app.chat.ContextEventListener;
import app.media.AppLog;

public class UserVersionListener extends ContextEventListener {
    
    public final ProfileFragment fragment;
    
    public UserVersionListener(ProfileFragment fragment) {
        super();
        this.fragment = fragment;
    }
    
    @Override
    public void onUserVersion(String nick, String versionSuffix,
    String versionCode, String storeDownloadId) {
        
        if(!AppContext.debugEnabled) {
            return;
        }
        
        AppLog.logDebug("USERVERSIONLOG", "onUserVersion: " + nick + " - " + versionSuffix + " - " + versionCode + " - " + storeDownloadId);
        
        if(nick.equalsIgnoreCase(this.fragment.nick)) {
            this.fragment.versionText.setVisibility(View.VISIBLE);
            // Empty parts read "empty": suffix beta, code "" and id 42 give "[beta] empty (42)".
            this.fragment.versionText.setText(String.format(Locale.ENGLISH, "[%s] %s (%s)",
                versionSuffix, versionCode.isEmpty() ? "empty" : versionCode,
                storeDownloadId.isEmpty() ? "empty" : storeDownloadId));
        }
    }

}
