/*
 * Robolectric tests cover page turning and wrapping, page text read from files, the first page's
 * state and the two-press back exit. They also supply static helpers that other test classes
 * reuse, reaching the running activity and drawing view through their static instance fields.
 * Pages are told apart by the story text and by the drawing's centre pixel compared with the
 * bundled picture resource; native graphics mode gives decoded bitmaps real pixels. Sound checks
 * read the activity's private SoundPool through its shadow.
 */
package cc.velraren.bible.kids.english.daniel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.SoundPool;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Main_ActivityTest {

	/** The centre pixel, which tells the nine page pictures apart. */
	private static int centreColour(Bitmap b) {
		// Integer halves pick the centre, for example (24, 16) in a 48x32 bitmap.
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	static int pictureColour(int imageID) {
		// The resource is decoded afresh, giving the unpainted picture to compare with the
		// drawing's centre while nothing has been painted there.
		return centreColour(BitmapFactory.decodeResource(Main_Activity.instance.getResources(), imageID));
	}

	static int drawingColour() {
		return centreColour(Main_Drawing.instance.getBitmap());
	}

	static ShadowSoundPool sounds() {
		// The SoundPool is a private field, so it is fetched by reflection to get its shadow.
		return shadowOf((SoundPool) ReflectionHelpers.getField(Main_Activity.instance, "soundPool"));
	}

	/**
	 * Clicks go to whichever activity is the current instance; a count of zero clicks nothing.
	 */
	static void click(int id, int times) {
		for (int i = 0; i < times; i++) {
			Main_Activity.instance.findViewById(id).performClick();
		}
	}

	static String storyText() {
		return ((TextView) Main_Activity.instance.findViewById(R.id.textStory)).getText().toString();
	}

	@Test
	public void startShowsPageOne() {
		Main_Activity activity = Robolectric.setupActivity(Main_Activity.class);
		assertEquals(activity.getString(R.string.string4kbs00), storyText());
		assertEquals(pictureColour(R.drawable.image4kbs00), drawingColour());
		// The first page starts with a transparent pen.
		assertEquals(Color.TRANSPARENT, activity.mPaint.getColor());
	}

	@Test
	public void buttonsTurnAndWrapThePages() {
		Main_Activity activity = Robolectric.setupActivity(Main_Activity.class);
		ShadowSoundPool sounds = sounds();
		HorizontalScrollView scroll = activity.findViewById(R.id.horizontalScrollBar);
		// Scrolling and picking red first lets the next page turn be seen to reset both the scroll
		// position and the pen.
		scroll.scrollTo(50, 0);
		assertEquals(50, scroll.getScrollX());
		click(R.id.buttonRed, 1);

		click(R.id.buttonRight, 1);
		assertEquals(activity.getString(R.string.string4kbs01), storyText());
		assertEquals(pictureColour(R.drawable.image4kbs01), drawingColour());
		assertEquals(0, scroll.getScrollX());
		assertEquals(Color.TRANSPARENT, activity.mPaint.getColor());
		// An ordinary forward turn plays the paper sound and not the end sound.
		assertTrue(sounds.wasResourcePlayed(R.raw.sound_paper));
		assertFalse(sounds.wasResourcePlayed(R.raw.sound_end));

		// From page 1, eight more clicks reach page 8 on the seventh and wrap to page 0 on the
		// eighth, which plays the end sound.
		click(R.id.buttonRight, 8);
		assertEquals(activity.getString(R.string.string4kbs00), storyText());
		assertEquals(pictureColour(R.drawable.image4kbs00), drawingColour());
		assertTrue(sounds.wasResourcePlayed(R.raw.sound_end));

		// Clearing the played list makes the next check see only the sound of the backward wrap
		// from page 0 to page 8.
		sounds.clearPlayed();
		click(R.id.buttonLeft, 1);
		assertEquals(activity.getString(R.string.string4kbs08), storyText());
		assertEquals(pictureColour(R.drawable.image4kbs08), drawingColour());
		assertTrue(sounds.wasResourcePlayed(R.raw.sound_end));
		click(R.id.buttonLeft, 1);
		assertEquals(activity.getString(R.string.string4kbs07), storyText());
	}

	@Test
	public void pageTextFileReplacesTheBundledText() throws Exception {
		new File(Main_Activity.AUDIO_FOLDER_NAME).mkdirs();
		// Text files named by page index sit in the audio folder; "\r\n" in the file comes back as
		// separate lines, each ending in "\n".
		writeText("KBS-Daniel-1.txt", "Daniel\r\nprays");
		writeText("KBS-Daniel-8.txt", "The last page");
		Main_Activity activity = Robolectric.setupActivity(Main_Activity.class);

		click(R.id.buttonRight, 1);
		assertEquals("Daniel\nprays\n", storyText());
		// Two presses from page 1 go to page 0 and then wrap to page 8, whose file text replaces
		// the bundled text.
		click(R.id.buttonLeft, 2);
		assertEquals("The last page\n", storyText());
		// Page 7 has no file, so its bundled string shows.
		click(R.id.buttonLeft, 1);
		assertEquals(activity.getString(R.string.string4kbs07), storyText());
	}

	static void writeText(String name, String text) throws Exception {
		try (FileOutputStream out = new FileOutputStream(Main_Activity.AUDIO_FOLDER_NAME + name)) {
			// The text is written as UTF-8, and try-with-resources closes the stream even if the
			// write fails.
			out.write(text.getBytes("UTF-8"));
		}
	}

	@Test
	public void backExitsOnlyWhenPressedTwiceWithinOneSecond() throws Exception {
		Main_Activity activity = Robolectric.setupActivity(Main_Activity.class);
		activity.onBackPressed();
		assertEquals("Press \"Back\" again to exit", ShadowToast.getTextOfLatestToast());
		// A second press within one second would end this JVM: System.exit(1).
		Thread.sleep(1100);
		// Sleeping 1.1 s puts this press outside the one-second window, so it shows the toast
		// again instead of exiting, which makes two toasts.
		activity.onBackPressed();
		assertEquals(2, ShadowToast.shownToastCount());
	}
}
