/*
 * ApiClient subclass whose only member passes the Android Context straight to the ApiClient
 * constructor.
 */
package app.chat.request;

import android.content.Context;

import app.chat.ApiClient;

public class ChatContextBase extends ApiClient {

    public ChatContextBase(Context context) {
        super(context);
    }
}
