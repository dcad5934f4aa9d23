/*
 * Shows a panel of call controls whose icons mirror the shared AppContext state: received audio
 * and video, microphone mute, picture-in-picture, nick label, camera and screen sharing.
 * refreshButtons reads that state plus the host activity's video source and redraws every icon. It
 * runs once at the end of onCreateView, on each AvSettingsCallback event, from click handlers
 * after a video source switch, and from the handler-driven poll. Click handlers either write flags
 * on AppContext or call the host activity through ChatScreenContract, then set the icon directly
 * or leave it to the next refresh. onCreate must run before onCreateView, because the views'
 * handlers and refreshButtons use the controller it stores.
 */
package chat.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.core.content.ContextCompat;

import app.chat.AppContext;
import app.chat.AppSettings;
import app.chat.ContextEventListener;
import app.chat.FocusedWindowInfo;
import app.ui.listeners.BaseActivity;
import app.ui.listeners.ChatScreenContract;

import androidx.fragment.app.Fragment;

public class AvSettingsFragment extends Fragment {
    public static final int defaultIndex = 0;
    /**
     * Set once in onCreate from AppContext.instance; every icon is derived from this object's
     * fields, and the click handlers mutate the same object.
     */
    public AppContext callController;
    /**
     * Kept as a field so onDestroy can pass the exact instance that onCreate registered to
     * removeListener.
     */
    public ContextEventListener callEventListener;
    public Button audioRxButton;
    public Button audioTxButton;
    public Button videoRxButton;
    public Button pipButton;
    public Button nickLabelButton;
    public Button videoTxButton;
    public Button screenShareButton;

    /**
     * Switched between VISIBLE and GONE by refreshButtons depending on isInCall().
     */
    public View txView;

    /**
     * Built with the no-argument constructor in onCreate, so it is bound to the looper of the
     * thread running onCreate, and refreshTask runs on that thread.
     */
    public Handler handler;
    public Runnable refreshTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        callController = AppContext.instance;
        // Registration here pairs with removeListener in onDestroy; between the two, each
        // AvSettingsCallback event calls refreshButtons on this fragment.
        callEventListener = new AvSettingsCallback(this);
        callController.addListener(callEventListener);
        handler = new Handler();
        // Self-rescheduling poll, once per second; it re-posts only while isVisible() holds, and onPause/onDestroy
        // remove pending runs so the loop stops when the panel is paused or destroyed.
        refreshTask = new Runnable() {
            @Override
            public void run() {
                refreshButtons();
                if (isVisible()) {
                    handler.postDelayed(refreshTask, 1000);
                }
            }
        };
    }

    /**
     * Rewrites every icon from current state on each call, so the result depends only on
     * AppContext and the host activity, never on the icon shown before. It needs the views bound
     * in onCreateView, and requireContext() throws IllegalStateException if the fragment is not
     * attached.
     */
    public final void refreshButtons() {
        Log.d("AVSettingsFragment", "setupButtons()");

        // The container is hidden entirely outside a call.
        if (callController.isInCall()) {
            txView.setVisibility(View.VISIBLE);
        } else {
            txView.setVisibility(View.GONE);
        }

        // The icon is set as the top compound drawable; the flag picks between the speaker on and
        // off images.
        if (callController.audioRxEnabled) {
            audioRxButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(requireContext(), tv.ip.school.box.R.drawable.ic_speaker_on_36dp), null, null);
        } else {
            audioRxButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(requireContext(), tv.ip.school.box.R.drawable.ic_speaker_off_36dp), null, null);
        }
        if (callController.videoRxEnabled) {
            videoRxButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(requireContext(), tv.ip.school.box.R.drawable.ic_rx_enabled), null, null);
        } else {
            videoRxButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(requireContext(), tv.ip.school.box.R.drawable.ic_rx_disabled), null, null);
        }

        // Visibility depends only on whether pipWindow is empty, while the icon below tracks the
        // separate enabled flag, so a hidden button still gets the current icon.
        if (callController.focusedWindowInfo.pipWindow.isEmpty()) {
            pipButton.setVisibility(View.GONE);
        } else {
            pipButton.setVisibility(View.VISIBLE);
        }
        if (callController.focusedWindowInfo.enabled) {
            pipButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(requireContext(), tv.ip.school.box.R.drawable.ic_picture_in_picture_36), null, null);
        } else {
            pipButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(requireContext(), tv.ip.school.box.R.drawable.ic_picture_in_picture_off_36), null, null);
        }
        nickLabelButton.setVisibility(View.GONE);
        // The icon tracks settings.isReady, the same flag the nick-label click handler flips.
        if (callController.settings.isReady) {
            nickLabelButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(requireContext(), tv.ip.school.box.R.drawable.ic_video_nick_label_36dp), null, null);
        } else {
            nickLabelButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(requireContext(), tv.ip.school.box.R.drawable.ic_video_nick_label_off_36dp), null, null);
        }

        // This reads micMuted alone; the audioTxButton handler changes mute only while in a call.
        if (callController.micMuted) {
            audioTxButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(requireContext(), tv.ip.school.box.R.drawable.ic_mic_off_36dp), null, null);
        } else {
            audioTxButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(requireContext(), tv.ip.school.box.R.drawable.ic_mic_on_36dp), null, null);
        }

        // If the host activity is not a ChatScreenContract or getVideoSource throws, vs keeps NONE
        // and the switch uses NONE's ordinal.
        BaseActivity.VideoSource vs = BaseActivity.VideoSource.NONE;
        try {
            vs = ((ChatScreenContract) getActivity()).getVideoSource();
        } catch (Exception ignored) {
        }
        // branches follow the declaration order of VideoSource
        switch (vs.ordinal()) {
            // Both the camera and the screen-share icons are set to their off images.
            case 0:
                videoTxButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(requireContext(), tv.ip.school.box.R.drawable.ic_video_off_36dp), null, null);
                screenShareButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(requireContext(), tv.ip.school.box.R.drawable.ic_stop_screen_share_off_36dp), null, null);
                break;
            // The camera icon follows isVideoStreamReady; a failure there is logged and treated as
            // not ready, so the off image is shown. Screen share is shown as off.
            case 1:
                boolean camON;
                try {
                    camON = ((ChatScreenContract) getActivity()).isVideoStreamReady();
                } catch (Exception e) {
                    e.printStackTrace();
                    camON = false;
                }
                if (camON) {
                    videoTxButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(requireContext(), tv.ip.school.box.R.drawable.ic_video_on_36dp), null, null);
                } else {
                    videoTxButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(requireContext(), tv.ip.school.box.R.drawable.ic_video_off_36dp), null, null);
                }
                screenShareButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(requireContext(), tv.ip.school.box.R.drawable.ic_stop_screen_share_off_36dp), null, null);
                break;
            // The camera icon is off; the screen-share icon is the off image when
            // isShareWithAudio() is true and the on image when it is false.
            case 2:
                videoTxButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getActivity(), tv.ip.school.box.R.drawable.ic_video_off_36dp), null, null);
                if (((ChatScreenContract) getActivity()).isShareWithAudio()) {
                    screenShareButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(requireContext(), tv.ip.school.box.R.drawable.ic_stop_screen_share_off_36dp), null, null);
                } else {
                    screenShareButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(requireContext(), tv.ip.school.box.R.drawable.ic_screen_share_on_36dp), null, null);
                }
                break;
            // Both icons show their on images. With no default branch, any ordinal above 3 leaves
            // both icons as they were.
            case 3:
                videoTxButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(requireContext(), tv.ip.school.box.R.drawable.ic_video_on_36dp), null, null);
                screenShareButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(requireContext(), tv.ip.school.box.R.drawable.ic_screen_share_on_36dp), null, null);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View rootView = inflater.inflate(tv.ip.school.box.R.layout.fragment_audio_video_settings, container, false);

        // These fields must be set before refreshButtons runs at the end of this method and before
        // any listener callback or poll uses them.
        audioRxButton = rootView.findViewById(tv.ip.school.box.R.id.btn_toggle_audio_rx);
        audioTxButton = rootView.findViewById(tv.ip.school.box.R.id.btn_toggle_audio_tx);
        videoRxButton = rootView.findViewById(tv.ip.school.box.R.id.btn_toggle_video_rx);
        pipButton = rootView.findViewById(tv.ip.school.box.R.id.btn_toggle_video_pip);
        nickLabelButton = rootView.findViewById(tv.ip.school.box.R.id.btn_toggle_nick_label);
        videoTxButton = rootView.findViewById(tv.ip.school.box.R.id.btn_toggle_video_tx);
        screenShareButton = rootView.findViewById(tv.ip.school.box.R.id.btn_toggle_screen_share);

        ImageButton closeButton = rootView.findViewById(tv.ip.school.box.R.id.btn_close);
        View frameView = rootView.findViewById(tv.ip.school.box.R.id.frame_view);
        txView = rootView.findViewById(tv.ip.school.box.R.id.tx_view);

        // Disabling sets audioRxOverride to true, and enabling clears it. This handler does not
        // redraw the icon; it changes on the next refreshButtons call, at the latest from the poll
        // while the panel is visible.
        audioRxButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callController.audioRxEnabled) {
                    callController.audioRxOverride = true;
                    callController.setAudioRxEnabled(false);
                } else {
                    callController.audioRxOverride = false;
                    callController.setAudioRxEnabled(true);
                }
            }
        });

        // Same pattern as received audio: videoRxOverride is true only after the user turns
        // received video off here, and the icon waits for the next refresh.
        videoRxButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callController.videoRxEnabled) {
                    callController.videoRxOverride = true;
                    callController.setVideoRxEnabled(false);
                } else {
                    callController.videoRxOverride = false;
                    callController.setVideoRxEnabled(true);
                }
            }
        });

        // Flips enabled on the shared FocusedWindowInfo in place and redraws the icon at once. It
        // then asks the host activity to apply the layout; the cast is not guarded, so a host that
        // is not a ChatScreenContract throws here.
        pipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FocusedWindowInfo focusedWindowInfo = callController.focusedWindowInfo;
                if (focusedWindowInfo.enabled) {
                    focusedWindowInfo.enabled = false;
                    pipButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(requireContext(), tv.ip.school.box.R.drawable.ic_picture_in_picture_off_36), null, null);
                } else {
                    focusedWindowInfo.enabled = true;
                    pipButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(requireContext(), tv.ip.school.box.R.drawable.ic_picture_in_picture_36), null, null);
                }
                ((ChatScreenContract) getActivity()).applyPipLayout();
            }
        });

        // Flips settings.isReady and updates the icon immediately, then reapplies the layout so
        // the change shows without waiting for a refresh.
        nickLabelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettings appSettings = callController.settings;
                if (appSettings.isReady) {
                    appSettings.isReady = false;
                    nickLabelButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(requireContext(), tv.ip.school.box.R.drawable.ic_video_nick_label_off_36dp), null, null);
                } else {
                    appSettings.isReady = true;
                    nickLabelButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(requireContext(), tv.ip.school.box.R.drawable.ic_video_nick_label_36dp), null, null);
                }
                ((ChatScreenContract) getActivity()).applyPipLayout();
            }
        });

        // Mute state changes only while in a call, but refreshAudio is requested in every case; a
        // null or non-contract activity is skipped or its exception swallowed.
        audioTxButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callController.isInCall()) {
                    if (callController.micMuted) {
                        callController.unmuteMic();
                        audioTxButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(requireContext(), tv.ip.school.box.R.drawable.ic_mic_on_36dp), null, null);
                    } else {
                        callController.muteMic();
                        audioTxButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(requireContext(), tv.ip.school.box.R.drawable.ic_mic_off_36dp), null, null);
                    }
                }
                try {
                    if (getActivity() != null)
                        ((ChatScreenContract) getActivity()).refreshAudio();
                } catch (Exception ignored) {
                }
            }
        });

        // Ignored outside a call or while callController.transitioning is set. From CAMERA it
        // pauses or resumes the stream based on isVideoStreamReady; from either screen source it
        // switches back to the camera.
        videoTxButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callController.isInCall() && !callController.transitioning) {
                    BaseActivity.VideoSource vs = BaseActivity.VideoSource.NONE;
                    try {
                        vs = ((ChatScreenContract) getActivity()).getVideoSource();
                    } catch (Exception ignored) {
                    }
                    if (vs == BaseActivity.VideoSource.CAMERA) {
                        boolean isCamON;
                        try {
                            isCamON = ((ChatScreenContract) getActivity()).isVideoStreamReady();
                        } catch (Exception e) {
                            e.printStackTrace();
                            isCamON = false;
                        }
                        if (isCamON) {
                            try {
                                // The flag is written before pauseVideo, so it stays set even if
                                // pauseVideo throws; the icon is set after the call inside the
                                // same try, so a failed pause leaves the icon unchanged.
                                callController.videoStoppedByUser = true;
                                ((ChatScreenContract) getActivity()).pauseVideo();
                                videoTxButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getActivity(), tv.ip.school.box.R.drawable.ic_video_off_36dp), null, null);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                // This mirrors the pause path: the flag is cleared first, and the
                                // icon changes only if resumeVideo returns normally.
                                callController.videoStoppedByUser = false;
                                ((ChatScreenContract) getActivity()).resumeVideo();
                                videoTxButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getActivity(), tv.ip.school.box.R.drawable.ic_video_on_36dp), null, null);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (vs == BaseActivity.VideoSource.SCREEN) {
                        // From SCREEN the camera is selected with true as the second argument;
                        // from SCREEN_CAMERA below it is selected with false. Both then redraw all
                        // icons, and failures are silently dropped.
                        try {
                            ((ChatScreenContract) getActivity()).setVideoSource(BaseActivity.VideoSource.CAMERA, true);
                            refreshButtons();
                        } catch (Exception e) {
                        }
                    } else if (vs == BaseActivity.VideoSource.SCREEN_CAMERA) {
                        try {
                            ((ChatScreenContract) getActivity()).setVideoSource(BaseActivity.VideoSource.CAMERA, false);
                            refreshButtons();
                        } catch (Exception e) {
                        }
                    }
                }
            }
        });
        // The button is hidden when isLollipopOrLater() is false, but its click listener is still
        // attached below.
        if (!callController.settings.isLollipopOrLater()) {
            screenShareButton.setVisibility(View.GONE);
        }
        // Uses the same in-call and non-transitioning guard as the camera button. Only
        // getVideoSource is wrapped in try here, so a failing cast or setVideoSource call
        // propagates out of the click.
        screenShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callController.isInCall() && !callController.transitioning) {
                    BaseActivity.VideoSource vs = BaseActivity.VideoSource.NONE;
                    try {
                        vs = ((ChatScreenContract) getActivity()).getVideoSource();
                    } catch (Exception ignored) {
                    }

                    // Camera to screen: SCREEN is selected with true, then all icons are redrawn.
                    if (vs == BaseActivity.VideoSource.CAMERA) {
                        ((ChatScreenContract) getActivity()).setVideoSource(BaseActivity.VideoSource.SCREEN, true);
                        refreshButtons();
                    } else if (vs == BaseActivity.VideoSource.SCREEN) {
                        // Re-selects SCREEN, passing the current isShareWithAudio() value as the
                        // second argument: true when it is true, false otherwise.
                        if (((ChatScreenContract) getActivity()).isShareWithAudio()) {
                            ((ChatScreenContract) getActivity()).setVideoSource(BaseActivity.VideoSource.SCREEN, true);
                        } else {
                            ((ChatScreenContract) getActivity()).setVideoSource(BaseActivity.VideoSource.SCREEN, false);
                        }
                        refreshButtons();
                    } else if (vs == BaseActivity.VideoSource.SCREEN_CAMERA) {
                        ((ChatScreenContract) getActivity()).setVideoSource(BaseActivity.VideoSource.SCREEN, false);
                        // After SCREEN_CAMERA this sets only the screen-share icon, with no full
                        // refresh; the camera icon waits for the next refreshButtons call.
                        screenShareButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(requireContext(), tv.ip.school.box.R.drawable.ic_stop_screen_share_off_36dp), null, null);
                    }
                }
            }
        });

        // The close button and the surrounding frame both dismiss the panel by popping the
        // activity's fragment back stack.
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        frameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // The first draw happens here, once views are bound, so the panel opens with correct icons
        // before the first poll fires.
        refreshButtons();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This drops any pending poll so the runnable no longer touches this fragment's views.
        // Unregistering stops AppContext callbacks from reaching refreshButtons.
        handler.removeCallbacks(refreshTask);
        callController.removeListener(callEventListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        // refreshTask re-posts itself only when it runs, so removing the pending post stops the
        // loop until onResume posts it again.
        handler.removeCallbacks(refreshTask);
    }

    /**
     * Restarts the one-second poll on resume, after onPause cancelled it on pause.
     */
    @Override
    public void onResume() {
        super.onResume();
        handler.postDelayed(refreshTask,1000);
    }
}
