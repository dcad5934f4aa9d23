/*
 * Compresses a video through the shared MediaController on a background thread while a cancellable
 * progress dialog shows. onPreExecute builds the dialog, and doInBackground reports onStart and
 * hands the dialog to convertVideo. onPostExecute dismisses the dialog, turns the result status
 * into onFinished or onFailed, and deletes the source. Every callback receives the output path
 * fixed at construction. The activity is held weakly so the task does not keep a closed screen
 * alive.
 */
package app.media;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

import tv.ip.myheart.videocompressor.MediaController;
import tv.ip.school.box.R;

public class VideoCompressTask extends AsyncTask<Void, Integer, MediaController.Result> {

	public interface CompressCallback {
		void onStart(String path);
		void onFinished(String path, MediaController.Status status);
		void onCancelled(String path);
		void onFailed(String path);
	}

	public WeakReference<Activity> activityRef;
	public CompressCallback listener;
	public ProgressDialog progressDialog;
	public File sourceFile;
	public String outputPath;
	public String baseName;
	public int width;
	public int height;

	public VideoCompressTask(Activity activity, CompressCallback listener, File sourceFile, String basePath, String baseName, int width, int height) {
		this.activityRef = new WeakReference<>(activity);
		this.listener = listener;
		this.sourceFile = sourceFile;
		this.baseName = baseName;
		// A basePath of "/data/v" and a baseName of "clip" give "/data/v/clip.mp4".
		this.outputPath = new StringBuilder(basePath).append("/")
				.append(this.baseName).append(".mp4").toString();
		this.width = width;
		this.height = height;
	}

	@Override
	public void onPreExecute() {
		super.onPreExecute();
		Log.d("VideoCompressor", "Start video compression");
		// Without an activity no dialog is built, and progressDialog stays null.
		if(activityRef.get() == null) {
			return;
		}
		this.progressDialog = new ProgressDialog(activityRef.get());
		this.progressDialog.setMessage(activityRef.get().getString(R.string.transcoding_media));
		this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		this.progressDialog.setMax(100);
		this.progressDialog.setProgressNumberFormat(null);
		progressDialog.setCancelable(false);
		// A finishing activity leaves the dialog configured but never shown.
		if(activityRef.get() == null || activityRef.get().isFinishing()) {
			return;
		}
		this.progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activityRef.get().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// cancel(true) interrupts the worker thread, and AsyncTask then calls onCancelled
				// rather than onPostExecute, so cleanup and the callback happen here: the source
				// and any partial output are both deleted.
				cancel(true);
				if(sourceFile.exists()) {
					sourceFile.delete();
				}
				File dest = new File(outputPath);
				if(dest.exists()) {
					dest.delete();
				}
				if(listener != null) {
					listener.onCancelled(outputPath);
				}
			}
		});
		this.progressDialog.show();
	}

	@Override
	public MediaController.Result doInBackground(Void... voids) {
		// This failure result still reaches onPostExecute, which reports onFailed and deletes the
		// source.
		if(activityRef.get() == null) {
			return new MediaController.Result(MediaController.Status.FAILED,
					"context == null");
		}
		try {
			String sourcePath = sourceFile.getPath();
			if(listener != null) {
				// Runs on the background thread, not the UI thread.
				listener.onStart(outputPath);
			}
			// Double-checked creation under the class lock, so concurrent tasks create and share
			// one MediaController.
			MediaController controller = MediaController.instance;
			if(controller == null) {
				synchronized (MediaController.class) {
					controller = MediaController.instance;
					if(controller == null) {
						controller = new MediaController();
						MediaController.instance = controller;
					}
				}
			}
			return controller.convertVideo(progressDialog,
					sourcePath, outputPath, width, height);
		}catch(Exception e) {
			e.printStackTrace();
			return new MediaController.Result(MediaController.Status.FAILED,
					e.getMessage());
		}
	}

	@Override
	public void onPostExecute(MediaController.Result result) {
		super.onPostExecute(result);
		Log.d("VideoCompressor", "onPostExecute");
		try {
			// The dialog is dismissed only while the activity is alive, and any error here is
			// ignored.
			if (activityRef.get() != null && !activityRef.get().isFinishing()) {
				if (this.progressDialog != null) {
					this.progressDialog.dismiss();
				}
			}
		}catch(Exception e) {
		}
		if (result.status == MediaController.Status.SUCCESS) {
			Log.d("VideoCompressor", "Compression successfully!");
			if(listener != null) {
				listener.onFinished(outputPath, MediaController.Status.SUCCESS);
			}
		}else if(result.status == MediaController.Status.UNNECESSARY) {
			Log.d("VideoCompressor", "Compression not necessary");
			// When no compression is needed the source is copied to the output path, so callers
			// always get outputPath; a copy failure is reported as failed.
			File dest = new File(outputPath);
			try {
				FileUtils.copyFile(sourceFile, dest);
				if(listener != null) {
					listener.onFinished(outputPath, MediaController.Status.UNNECESSARY);
				}
			}catch(IOException e) {
				e.printStackTrace();
				if(listener != null) {
					listener.onFailed(outputPath);
				}
			}
		}else {
			if(listener != null) {
				listener.onFailed(outputPath);
			}
		}
		// Runs after every status, so the original file is gone even after a failure; callers must
		// not need it afterwards.
		if(sourceFile != null && sourceFile.exists()) {
			sourceFile.delete();
		}
	}

}
