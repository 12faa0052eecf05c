/*
 * Robolectric tests drive recording and playback of page 1's audio through the activity's menu
 * item 10 and its play button, then check toasts, button and menu labels, and the shadow of the
 * MediaRecorder held in AudioRecorder's static "recorder" field. Each test starts a fresh activity
 * with no recording on disk and ends by stopping any recording and playback, because AudioRecorder
 * keeps its state in static members that would otherwise carry into the next test.
 * ShadowMediaPlayer reports every source as 1000 ms long, so playback can run to its end on the
 * paused main looper.
 */
package cc.velraren.bible.kids.english.daniel;

import static cc.velraren.bible.kids.english.daniel.Main_ActivityTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaRecorder;
import android.os.Looper;
import android.widget.Button;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioRecorderTest {
	private Main_Activity activity;
	/** Page 1's recording. */
	private File recording;

	@Before
	public void start() {
		activity = Robolectric.setupActivity(Main_Activity.class);
		// The folder must exist before the recording file can be deleted here or created later;
		// the path is built by plain string concatenation onto the folder name.
		new File(Main_Activity.AUDIO_FOLDER_NAME).mkdirs();
		recording = new File(Main_Activity.AUDIO_FOLDER_NAME + "KBS-Daniel-0.3gp");
		// A leftover recording from an earlier test would trigger the "already exists" dialog
		// instead of starting a new recording.
		recording.delete();
		// Every source gets a duration of 1000 ms and no preparation delay, which is what lets the
		// play test idle 2 s and reach completion.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	@After
	public void stop() {
		AudioRecorder.audioRecordStop();
		AudioRecorder.audioPlayStop();
	}

	/**
	 * A fresh menu is prepared on each call, so the title of item 10 reflects the recording state
	 * at that moment rather than a stale menu.
	 */
	private String recordMenuLabel() {
		RoboMenu menu = new RoboMenu(activity);
		activity.onPrepareOptionsMenu(menu);
		return menu.findItem(10).getTitle().toString();
	}

	private String playLabel() {
		return ((Button) activity.findViewById(R.id.buttonPlay)).getText().toString();
	}

	/** Puts the recording on disk, as the microphone would. */
	private void recordingOnDisk() throws Exception {
		new FileOutputStream(recording).close();
	}

	@Test
	public void recordMenuStartsAndStopsRecording() {
		// The private static recorder is read by reflection before any click, so the shadow being
		// checked is the same object AudioRecorder drives.
		ShadowMediaRecorder recorder = shadowOf(
				(MediaRecorder) ReflectionHelpers.getStaticField(AudioRecorder.class, "recorder"));
		assertEquals("Start Recording", recordMenuLabel());
		shadowOf(activity).clickMenuItem(10);
		assertEquals("Recording has been started...", ShadowToast.getTextOfLatestToast());
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
		assertEquals(recording.getPath(), recorder.getOutputPath());
		assertEquals("Stop Recording", recordMenuLabel());

		// While recording, a press on play is refused with a toast and the label keeps the play
		// symbol.
		click(R.id.buttonPlay, 1);
		assertEquals("Recording is in progress...", ShadowToast.getTextOfLatestToast());
		assertEquals("\u25b6", playLabel());

		shadowOf(activity).clickMenuItem(10);
		assertEquals("The record has been saved.", ShadowToast.getTextOfLatestToast());
		assertFalse(AudioRecorder.getIsRecordingStarted());
		assertEquals("Start Recording", recordMenuLabel());
	}

	@Test
	public void recordingCanStartAgainAfterItsStopFails() {
		// The real recorder is kept so it can be put back once the throwing replacement has been
		// exercised.
		MediaRecorder recorder = ReflectionHelpers.getStaticField(AudioRecorder.class, "recorder");
		// Stopped right after it started, a recorder has no audio data and its stop() throws.
		ReflectionHelpers.setStaticField(AudioRecorder.class, "recorder", new MediaRecorder() {
			@Override
			public void stop() {
				throw new RuntimeException("stop failed.");
			}
		});
		// The first click starts recording; the second calls the overridden stop() and hits the
		// exception.
		shadowOf(activity).clickMenuItem(10);
		shadowOf(activity).clickMenuItem(10);
		// With the working recorder back, the label reading "Start Recording" and a successful new
		// start show that the failed stop still cleared the recording flag.
		ReflectionHelpers.setStaticField(AudioRecorder.class, "recorder", recorder);
		assertEquals("Start Recording", recordMenuLabel());
		shadowOf(activity).clickMenuItem(10);
		assertEquals("Recording has been started...", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void startRecordingOverARecordingOffersToDeleteIt() throws Exception {
		// An empty file is enough for the recording to count as existing.
		recordingOnDisk();
		shadowOf(activity).clickMenuItem(10);
		assertEquals("Record file already exists.", ShadowToast.getTextOfLatestToast());
		assertFalse(AudioRecorder.getIsRecordingStarted());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog title is the recording's absolute path.
		assertEquals(recording.getAbsolutePath(), shadowOf(dialog).getTitle().toString());
		// The negative button keeps the file; idling the main looper runs any work the click
		// posted before the check.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(recording.exists());

		shadowOf(activity).clickMenuItem(10);
		// A second attempt brings the dialog back, and the positive button deletes the recording.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(recording.exists());
	}

	@Test
	public void playButtonPlaysAndStopsTheRecording() throws Exception {
		// With no file on disk, play is refused and the label never changes.
		click(R.id.buttonPlay, 1);
		assertEquals("Record file does not exist.", ShadowToast.getTextOfLatestToast());
		assertEquals("\u25b6", playLabel());

		recordingOnDisk();
		click(R.id.buttonPlay, 1);
		assertEquals("\u25a0", playLabel());
		// A record request during playback is refused and no recording starts.
		shadowOf(activity).clickMenuItem(10);
		assertEquals("Playing is in progress...", ShadowToast.getTextOfLatestToast());
		assertFalse(AudioRecorder.getIsRecordingStarted());
		click(R.id.buttonPlay, 1);
		assertEquals("\u25b6", playLabel());

		// Played to its end, the label returns to play by itself.
		click(R.id.buttonPlay, 1);
		assertEquals("\u25a0", playLabel());
		// Idling 2 s passes the 1000 ms duration set in start(), so the completion callback runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("\u25b6", playLabel());
	}
}
