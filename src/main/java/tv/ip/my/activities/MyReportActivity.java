/*
 * Lets the user report the current channel by picking one of three fixed answers or typing their
 * own, then posts the report to the server. onRadioButtonClicked records the pick in
 * selectedAnswer (0 none, 1 to 3 fixed, 4 custom) and shows the text field only for 4. The send
 * button checks that state, builds a JSON report, posts it and starts a ConnectionTask to watch
 * the request. The response callbacks and onConnectionFailure each call cancelConnection and tell
 * the user the outcome. A confirmed report, or a 404 reply, closes the screen once its dialog is
 * dismissed.
 */
package tv.ip.my.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

import okhttp3.RequestBody;

import app.chat.ApiClient;
import app.chat.AppContext;
import app.chat.JsonResponseCallback;
import app.chat.RequestException;
import app.chat.ServicesController;
import app.media.ConnectionTask;
import app.media.Notification;
import app.ui.listeners.BaseActivity2;

import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.school.box.R;

public class MyReportActivity extends BaseActivity2 {
    /**
     * Fixed answer texts. The send handler picks answers.get(selectedAnswer - 1), so
     * selectedAnswer 2 sends the report_answer_2 string.
     */
    public List<String> answers;
    public EditText customAnswerInput;
    /**
     * Sent with every report as the question field, next to the chosen answer.
     */
    public String question;
    /**
     * Stays 0 until a radio button is checked, and the send handler treats 0 as no choice made.
     */
    public int selectedAnswer = 0;

    /**
     * Reacts only to the report request's step, and only when retry is true; then it asks the user
     * to try again and cancels the task. Any other failure is ignored here.
     */
    @Override
    public void onConnectionFailure(ConnectionTask task, boolean retry) {
        if (task.step == ConnectionTask.ConnectionStep.DIALOG_TYPE_MAS_REQUEST && retry) {
            Toast.makeText(this, R.string.failed_to_send_please_try_again, Toast.LENGTH_LONG).show();
            cancelConnection();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        if (toolbar != null) {
            toolbar.setTitle(R.string.complaint);
            setSupportActionBar(toolbar);
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        this.question = getString(R.string.report_question);
        this.answers = new ArrayList();
        this.answers.add(getString(R.string.report_answer_1));
        this.answers.add(getString(R.string.report_answer_2));
        this.answers.add(getString(R.string.report_answer_3));
        this.answers.add(getString(R.string.report_answer_4));
        this.customAnswerInput = (EditText) findViewById(R.id.txt_custom_answer);
        ((Button) findViewById(R.id.btn_send)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MyReportActivity.this.selectedAnswer == 0) {
                    MyReportActivity.this.cancelConnection();
                    MyReportActivity.this.alertDialog = new AlertDialog.Builder(MyReportActivity.this).setTitle(R.string.app_name).setMessage(R.string.you_need_to_choose_an_answer).setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MyReportActivity.this.alertDialog.cancel();
                        }
                    }).show();
                } else if (MyReportActivity.this.selectedAnswer != 4 || !MyReportActivity.this.customAnswerInput.getText().toString().isEmpty()) {
                    JsonResponseCallback responseCallback = new JsonResponseCallback() {
                        @Override
                        public void onRequestError(final RequestException exception, Object body, Notification.NotificationType messageType) {
                            // Both callbacks post their work to the UI thread before touching
                            // dialogs and toasts.
                            MyReportActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    MyReportActivity.this.cancelConnection();
                                    // Only a 404 gets the this_channel_cannot_be_reported notice,
                                    // whose close button also finishes the activity. Any other
                                    // error, or a null exception, only shows a retry toast and
                                    // leaves the screen open for another attempt.
                                    if (exception == null || exception.code != 404) {
                                        Toast.makeText(MyReportActivity.this, R.string.failed_to_send_please_try_again, Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                    MyReportActivity.this.alertDialog = new AlertDialog.Builder(MyReportActivity.this).setTitle(R.string.app_name).setMessage(R.string.this_channel_cannot_be_reported).setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            MyReportActivity.this.alertDialog.cancel();
                                            MyReportActivity.this.finish();
                                        }
                                    }).show();
                                }
                            });
                        }

                        @Override
                        public void onResponseSuccess(Object response, Notification.NotificationType messageType) throws JSONException {
                            MyReportActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    MyReportActivity.this.cancelConnection();
                                    MyReportActivity.this.alertDialog = new AlertDialog.Builder(MyReportActivity.this).setTitle(R.string.app_name).setMessage(R.string.report_successfully_completed).setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            MyReportActivity.this.alertDialog.cancel();
                                            MyReportActivity.this.finish();
                                        }
                                    }).show();
                                }
                            });
                        }
                    };
                    AppContext controller = MyReportActivity.this.controller;
                    ServicesController apiClient = controller.servicesController;
                    String channelId = controller.channelId;
                    String reportQuestion = MyReportActivity.this.question;
                    // A custom choice sends the typed text. Otherwise the 1-based choice maps to
                    // the 0-based list, so 3 sends answers.get(2).
                    String answer = MyReportActivity.this.selectedAnswer == 4 ? MyReportActivity.this.customAnswerInput.getText().toString() : MyReportActivity.this.answers.get(MyReportActivity.this.selectedAnswer - 1);
                    boolean customAnswer = MyReportActivity.this.selectedAnswer == 4;
                    // The report date comes from the server time held by AppContext, not from the
                    // device clock.
                    long date = AppContext.instance.getServerTime();
                    String deviceId = apiClient.deviceId;
                    // Nothing is posted unless both deviceId and password are set; without them,
                    // the services callback's onCancelled is called instead.
                    if (deviceId != null && apiClient.password != null) {
                        if (channelId != null && reportQuestion != null && answer != null) {
                            String path = String.format("/device/%s/channel/%s/report", deviceId, channelId);
                            JSONObject report = new JSONObject();
                            try {
                                report.put("question", reportQuestion);
                                report.put("answer", answer);
                                // The custom_answer key is present, as true, only for typed
                                // answers; fixed answers leave it out.
                                if (customAnswer) {
                                    report.put("custom_answer", true);
                                }
                                report.put("date", date);
                                apiClient.postRequest(path, RequestBody.create(ApiClient.jsonMediaType(), report.toString()), Notification.NotificationType.NOTIFICATION_SEND_REPORT, responseCallback);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        apiClient.callback.onCancelled();
                    }
                    MyReportActivity myReportActivity = MyReportActivity.this;
                    // Creates the task for the DIALOG_TYPE_MAS_REQUEST step with 60000 as its
                    // limit. onConnectionFailure matches on this same step, and both response
                    // callbacks cancel the task.
                    myReportActivity.connectionTask = ConnectionTask.create(myReportActivity, myReportActivity, ConnectionTask.ConnectionStep.DIALOG_TYPE_MAS_REQUEST, 60000);
                    BaseActivity2 baseActivity2 = MyReportActivity.this;
                    ConnectionTask.start(baseActivity2.connectionTask, baseActivity2);
                } else {
                    MyReportActivity.this.cancelConnection();
                    MyReportActivity.this.alertDialog = new AlertDialog.Builder(MyReportActivity.this).setTitle(R.string.app_name).setMessage(R.string.you_need_to_write_your_report).setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MyReportActivity.this.alertDialog.cancel();
                        }
                    }).show();
                }
            }
        });
    }

    /**
     * Hides the custom field first, so only answer 4 leaves it visible. A click that leaves its
     * button unchecked keeps the previous selectedAnswer, and an unknown view id changes nothing.
     */
    public void onRadioButtonClicked(View view) {
        boolean checked = ((RadioButton) view).isChecked();
        this.customAnswerInput.setVisibility(View.GONE);
        switch (view.getId()) {
            case R.id.report_answer_1:
                if (checked) {
                    this.selectedAnswer = 1;
                    return;
                }
                return;
            case R.id.report_answer_2:
                if (checked) {
                    this.selectedAnswer = 2;
                    return;
                }
                return;
            case R.id.report_answer_3:
                if (checked) {
                    this.selectedAnswer = 3;
                    return;
                }
                return;
            case R.id.report_answer_4:
                if (checked) {
                    this.selectedAnswer = 4;
                    this.customAnswerInput.setVisibility(View.VISIBLE);
                    return;
                }
                return;
            default:
                return;
        }
    }
}
