/*
 * Sends named events to Firebase Analytics and measures one connection session. startSession
 * stamps the start, clears the timers and logs IrmConnect. endSession closes any open media or
 * background interval, logs IrmSession, then clears the session. A nonzero mediaStartTime or
 * backgroundStartTime marks an open interval, which the update methods add to the running total.
 */
package app.media;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import app.chat.AppContext;
import tv.ip.analytics.log.Logger;

public class AnalyticsTracker {
	public FirebaseAnalytics firebaseAnalytics = null;
	public long sessionStart = 0;
	public long mediaStartTime = 0;
	public long backgroundStartTime = 0;
	public long backgroundTime = 0;
	public long mediaRxTime = 0;
	public String server = "";
	public String networkState = "";

	public enum AnalyticsEvent {
		SIGN_UP("SignUp"),
		SMS_REQUEST("SmsRequest"),
		SMS_CONFIRM("SmsConfirm"),
		CALL_SESSION("CallSession"),
		CHANNEL_SESSION("ChannelSession"),
		CHANNEL_JOIN("ChannelJoin"),
		ROOM_JOIN("RoomJoin"),
		ROOM_SESSION("RoomSession"),
		ON_DATAMI_CHANGE("OnDatamiChangeState"),
		ON_NETWORK_CHANGE("OnNetworkChangeState"),
		IRM_CONNECT("IrmConnect"),
		IRM_SESSION("IrmSession");

		public final String label;

		AnalyticsEvent(String label) {
			this.label = label;
		}
	}

	public enum LoginMethod {
		PHONE("Phone"),
		LOGIN("Login");
		public final String label;

		LoginMethod(String label) {
			this.label = label;
		}
	}

	public AnalyticsTracker(Context context) {
		firebaseAnalytics = FirebaseAnalytics.getInstance(context);
	}

	/**
	 * Any exception while logging is caught and passed to Logger, so analytics never throws to
	 * the caller.
	 */
	public void logEvent(AnalyticsEvent event, Bundle params) {
		try {
			if(firebaseAnalytics == null) {
				Log.e("Analytics", "FirebaseAnalytics not initialized");
				return;
			}
			if(AppContext.debugEnabled) Log.d("Analytics", "logEvent: " + event.label + " " + params.toString());
			firebaseAnalytics.logEvent(event.label, params);
		}catch(Exception e) {
			Logger.log(e);
		}
	}

	public void startSession(String datamiState, String networkState) {
		sessionStart = System.currentTimeMillis();
		this.networkState = networkState;
		mediaRxTime = 0;
		mediaStartTime = 0;
		backgroundStartTime = 0;
		backgroundTime = 0;
		Bundle params = new Bundle();
		params.putString("server", server);
		params.putString("network_state", networkState);
		params.putString("datami_state", datamiState);
		logEvent(AnalyticsEvent.IRM_CONNECT, params);
	}

	public void endSession(String datamiState) {
		// A zero sessionStart means no session is open, so calling endSession twice, or before
		// startSession, logs nothing.
		if(sessionStart == 0) return;
		long durationMillis = System.currentTimeMillis() - sessionStart;
		// Seconds, rounded down: 90500 ms gives 90, and a clock that moved backwards gives 0.
		long duration = durationMillis <= 0 ? 0 : durationMillis / 1000;
		// Runs before the bundle is built so that intervals still open now count toward the
		// totals.
		updateMediaRxTime();
		updateBackgroundTime();
		Bundle params = new Bundle();
		params.putString("server", server);
		params.putString("network_state", networkState);
		params.putString("datami_state", datamiState);
		// Duration is in seconds, but the two time totals below are in milliseconds.
		params.putLong("duration", duration);
		params.putLong("background_time", backgroundTime);
		params.putLong("media_rx_time", mediaRxTime);
		logEvent(AnalyticsEvent.IRM_SESSION, params);
		// After this, server is reported empty until something sets it again.
		server = "";
		sessionStart = 0;
		networkState = "";
	}

	public void logSmsConfirm(boolean success) {
		Bundle params = new Bundle();
		params.putBoolean("success", success);
		logEvent(AnalyticsEvent.SMS_CONFIRM, params);
	}

	public void updateBackgroundTime() {
		long d = 0;
		// A background start at 10000 ms closed at 25000 ms adds 15000. Zeroing the start
		// afterwards means a second call adds nothing.
		if(backgroundStartTime > 0) {
			d = System.currentTimeMillis() - backgroundStartTime;
		}
		backgroundTime += d;
		backgroundStartTime = 0;
	}

	public void updateMediaRxTime() {
		long d = 0;
		if(mediaStartTime > 0) {
			d = System.currentTimeMillis() - mediaStartTime;
		}
		mediaRxTime += d;
		mediaStartTime = 0;
	}
}
