/*
 * Drives one shared MediaRecorder and one shared MediaPlayer, held in static fields, so the
 * activity can record microphone audio to a 3GPP file and play a file back. Playback is skipped
 * while isRecordingStarted is set. Errors are logged or shown as toasts instead of thrown, so
 * callers learn the outcome by reading the getters after each call.
 */
package cc.velraren.bible.kids.english.daniel;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;

public class AudioRecorder {
	/**
	 * Created once when the class loads and reused for every file; each use starts with reset().
	 */
	private static MediaPlayer player = new MediaPlayer();
	private static MediaRecorder recorder = new MediaRecorder();
	/**
	 * Set true only after start() succeeds and false once stop() has run, even if it failed, so
	 * callers can use it to tell whether the shared recorder is actually running.
	 */
	private static volatile boolean isRecordingStarted = false;

	public static boolean getIsRecordingStarted() {
		return isRecordingStarted;
	}

	public static boolean getIsPlayingStarted() {
		return player.isPlaying();
	}

	public static void audioRecordStart(String audioFilePath) {
		File folder = new File(Main_Activity.AUDIO_FOLDER_NAME);
		// mkdirs is tried only when the folder is missing; if it cannot be made, nothing is
		// recorded.
		if (!(folder.isDirectory()) && !folder.mkdirs()) {
			Toast.makeText(Main_Activity.instance.getApplicationContext(),
					"Sorry, \"Audio4Bible\" folder does not exist.",
					Toast.LENGTH_LONG).show();
			return;
		}

		File file = new File(audioFilePath);
		// An existing file is never overwritten; it must be deleted before that path can be
		// recorded again.
		if (file.exists()) {
			Toast.makeText(Main_Activity.instance.getApplicationContext(),
					"Record file already exists.", Toast.LENGTH_LONG).show();
			return;
		}

		try {
			if (!isRecordingStarted) {
				// After reset the setters must come in this order: source, format, encoder, output
				// file, then prepare and start; a step out of order throws into the catch with the
				// flag still false.
				recorder.reset();

				recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				recorder.setOutputFile(audioFilePath);

				recorder.prepare();
				recorder.start();
				isRecordingStarted = true;
			}
		} catch (Exception e) {
			Log.d("cc.velraren", e.getMessage());
		}
	}

	public static void audioRecordStop() {
		try {
			if (isRecordingStarted) {
				recorder.stop();
				isRecordingStarted = false;
			}
		} catch (Exception e) {
			// stop() throws when no audio was captured; the recorder is no longer running then.
			isRecordingStarted = false;
			Log.d("cc.velraren", e.getMessage());
		}
	}

	public static void audioRecordPlay(String audioFilePath) {
		try {
			if (!isRecordingStarted) {
				File file = new File(audioFilePath);
				if (file.exists()) {
					player.reset();

					FileInputStream fileInputStream = new FileInputStream(
							audioFilePath);
					FileDescriptor fileDescriptor = fileInputStream.getFD();
					// The player keeps its own reference to the descriptor after setDataSource, so
					// the stream can be closed while playback goes on.
					try {
						player.setDataSource(fileDescriptor);
						player.prepare();
						player.start();
					} finally {
						fileInputStream.close();
					}

					player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							Main_Activity.instance.setText4ButtonPlay("\u25b6");
						}
					});
				} else {
					Toast.makeText(
							Main_Activity.instance.getApplicationContext(),
							"Record file does not exist.", Toast.LENGTH_LONG)
							.show();
				}
			}
		} catch (Exception e) {
			Log.d("cc.velraren", e.getMessage());
		}
	}

	public static void audioPlayStop() {
		try {
			if (player.isPlaying()) {
				player.stop();
				player.reset();
			}
		} catch (Exception e) {
			Log.d("cc.velraren", e.getMessage());
		}
	}
}
