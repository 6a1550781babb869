/*
 * Shows a microphone dialog where the OK button toggles recording. The first press starts the
 * inner Recorder, which writes mono AAC audio in an MPEG-4 container to a new file. The second
 * press stops it and keeps the file only if the take lasted over one second. While recording, the
 * Recorder polls the microphone peak every 100 ms through a Handler and swaps the level image. A
 * 60-second limit stops the take by itself and waits for one more OK press. Callers read the path,
 * duration and hasRecording afterwards; show resets them.
 */
package com.welneren.chat;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.welneren.chat.util.StoragePaths;
import com.welneren.project_jsnh.R;
import com.pt.loadimage.ToastUtil;

import java.io.File;

/**
 * 功能：录制窗对话框管理类
 * 
 */
public final class VoiceRecordDialog extends Dialog implements
		View.OnClickListener {
	public final String getFilePath() {
		return filePath;
	}

	public final int getDuration() {
		return duration;
	}

	/**
	 * True only when a positive duration was kept, the path is set and the file still exists; a
	 * too-short take deletes its file, so this then returns false.
	 */
	public final boolean hasRecording() {
		return this.duration > 0 && !TextUtils.isEmpty(filePath) ? new File(
				this.filePath).exists() : false;
	}

	private Button okButton;
	private String filePath;
	private int duration;
	/**
	 * Set when the 60-second limit stopped the recorder; the next OK press then goes straight to
	 * the keep-or-discard step.
	 */
	protected boolean limitReached;
	public VoiceRecordDialog(Context context) {
		super(context, R.style.voiceDialog);
	}

	@Override
	public final void onBackPressed() {
		// Stops an active take before its file is deleted; the returned length is ignored because
		// a cancelled take is discarded.
		if (this.recorder != null) {
			recorder.stop();
			recorder = null;
		}
		if (!TextUtils.isEmpty(this.filePath)) {
			File file = new File(this.filePath);
			if (file.exists())
				file.delete();
			this.duration = 0;
		}
		// okButton is assigned in onCreate, so onCreate must have run before back handling or
		// show.
		this.okButton.setText("开始说话");
		this.limitReached = false;
		super.onBackPressed();
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View v = LayoutInflater.from(getContext()).inflate(
				R.layout.chat_msg_voice_recorder, null);
		setContentView(v);

		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = WindowManager.LayoutParams.WRAP_CONTENT;
		params.height = getContext().getResources().getDimensionPixelSize(
				R.dimen.voice_dialog_height);
		onWindowAttributesChanged(params);

		this.findViewById(R.id.btnVoiceCancel).setOnClickListener(this);
		this.okButton = (Button)this.findViewById(R.id.btnVoiceOk);
		this.okButton.setOnClickListener(this);
		this.micView = (ImageView)v.findViewById(R.id.ivMicrophone);

		this.setCanceledOnTouchOutside(false);
	}
	@Override
	public final void show() {
		super.show();
		this.duration = 0;
		this.filePath = null;
		this.limitReached = false;
		this.okButton.setText("开始说话");
	}
	@Override
	public final void onClick(View v) {
		if (v.getId() == R.id.btnVoiceCancel) {
			this.onBackPressed();
		} else if (v.getId() == R.id.btnVoiceOk) {
			if (this.limitReached || this.recorder != null) {
				// after the maximum duration the recorder is already stopped and the duration kept
				if (recorder != null)
					this.duration = (int) recorder.stop();
				// Only takes longer than 1000 ms are kept; e.g. an 800 ms tap shows the too-short
				// toast, deletes the file and leaves the dialog open for another try.
				if (this.duration > 1000) {
					this.dismiss();
				} else {
					ToastUtil.show("录音时间太短!");
					new File(this.filePath).delete();
					this.okButton.setText("开始说话");
				}
				recorder = null;
				return;
			}
			if (recorder == null) {
				// Each take gets a fresh file; if start fails the dialog closes with filePath set
				// but duration 0, so hasRecording stays false.
				this.filePath = StoragePaths.createFileName("msc_voice", "mp3");
				recorder = new Recorder(new File(this.filePath), micView);
				if (!this.recorder.start()) {
					recorder = null;
					Toast.makeText(getContext(), "录制失败!", Toast.LENGTH_SHORT).show();
					this.dismiss();
				} else {
					okButton.setText("说完了");
				}
			}
		}
	}
	/**
	 * Wraps one MediaRecorder for one output file, timing the take by wall clock and driving the
	 * level image; stop releases the MediaRecorder through a Handler post, so it stays non-null
	 * until that post runs.
	 */
	final class Recorder
	{
		private long startTime;
		private long endTime;
		private final Handler handler = new Handler();
		private Runnable amplitudeTask = new Runnable() {
			@Override
			public final void run() {
				updateLevel();
			}
		};
		private int intervalMillis = 100;
		private File outputFile;
		private ImageView levelView;
		public Recorder(File file, ImageView levelView) {
			this.outputFile = file;
			this.levelView = levelView;
		}
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		public final boolean start() {
			if (this.recorder == null) {
				this.recorder = new MediaRecorder();
			}
			boolean success = true;
			try {
				this.recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				this.recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
				this.recorder.setAudioChannels(1);
				this.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
				this.recorder.setOutputFile(this.outputFile.getAbsolutePath());
				this.recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
					@Override
					public final void onInfo(MediaRecorder mr, int what, int extra) {
						// At the limit the take is stopped and its length kept, and the dialog's
						// reference is cleared so onClick treats the next OK press as the send
						// step.
						if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
							duration = (int) stop();
							VoiceRecordDialog.this.recorder = null;
							okButton.setText("立即发送");
							limitReached = true;
							updateLevel();
						}
					}
				});
				this.recorder.setMaxDuration(60 * 1000);
				this.recorder.prepare();
				this.recorder.start();
				startTime = System.currentTimeMillis();
				// MediaRecorder.getMaxAmplitude reports the peak since its previous call, so this
				// call starts a fresh window before polling begins.
				this.recorder.getMaxAmplitude();
				this.updateLevel();
				Log.i("ACTION_START", "startTime" + startTime);
			} catch (Exception e) {
				// Any failure in setup, prepare or start releases the MediaRecorder and reports
				// false; onClick then closes the dialog.
				this.recorder.reset();
				this.recorder.release();
				this.recorder = null;
				success = false;
			}
			return success;
		}
		public final long stop() {
			// Returns 0 when nothing was started; otherwise the wall-clock length in milliseconds,
			// computed before the posted release runs.
			if (this.recorder == null) return 0;
			endTime = System.currentTimeMillis();
			Log.i("ACTION_LENGTH", "Time" + (endTime - startTime));
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					Recorder.this.levelView.setImageDrawable(null);
					try {
						Recorder.this.recorder.stop();
					} catch(Exception e) {}
					Recorder.this.recorder.release();
					Recorder.this.recorder = null;
				}
			});
			return (endTime - startTime);
		}
		/**
		 * Polls every intervalMillis while a MediaRecorder exists; once it is null the first
		 * microphone image is shown and no further poll is scheduled.
		 */
		protected final void updateLevel() {
			if (this.recorder == null || this.levelView == null) {
				if (this.levelView != null)
					this.levelView.setImageResource(R.drawable.microphone1);
				return;
			}
			// Scales the peak amplitude, 0 to 32767, to a level of 0 to 13; e.g. 16384 * 14 /
			// 32768 = 7 selects microphone8.
			int db = this.recorder.getMaxAmplitude() * 14 / (32768);
			switch (db) {
				case 0: this.levelView.setImageResource(R.drawable.microphone1); break;
				case 1: this.levelView.setImageResource(R.drawable.microphone2); break;
				case 2: this.levelView.setImageResource(R.drawable.microphone3); break;
				case 3: this.levelView.setImageResource(R.drawable.microphone4); break;
				case 4: this.levelView.setImageResource(R.drawable.microphone5); break;
				case 5: this.levelView.setImageResource(R.drawable.microphone6); break;
				case 6: this.levelView.setImageResource(R.drawable.microphone7); break;
				case 7: this.levelView.setImageResource(R.drawable.microphone8); break;
				case 8: this.levelView.setImageResource(R.drawable.microphone9); break;
				case 9: this.levelView.setImageResource(R.drawable.microphone10); break;
				case 10: this.levelView.setImageResource(R.drawable.microphone11); break;
				case 11: this.levelView.setImageResource(R.drawable.microphone12); break;
				case 12: this.levelView.setImageResource(R.drawable.microphone13); break;
				default: this.levelView.setImageResource(R.drawable.microphone1); break;
			}
			this.handler.postDelayed(this.amplitudeTask, this.intervalMillis);
		}
		MediaRecorder recorder;
	}
	protected ImageView micView;
	protected Recorder recorder;
}
