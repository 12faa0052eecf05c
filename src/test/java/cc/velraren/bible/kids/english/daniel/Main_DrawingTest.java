/*
 * Robolectric tests paint on the page picture by dispatching touch events to the static drawing
 * view and compare bitmap pixels with the bundled picture's colour; another test checks that menu
 * item 20 saves the bitmap as a PNG. A stroke is a down, a move to the midpoint, a move to the end
 * and an up, so a stroke with equal ends acts as a tap. Native graphics mode gives real pixels for
 * these checks.
 */
package cc.velraren.bible.kids.english.daniel;

import static cc.velraren.bible.kids.english.daniel.Main_ActivityTest.click;
import static cc.velraren.bible.kids.english.daniel.Main_ActivityTest.pictureColour;
import static cc.velraren.bible.kids.english.daniel.Main_ActivityTest.sounds;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Main_DrawingTest {

	private static void stroke(float fromX, float toX, float y) {
		touch(MotionEvent.ACTION_DOWN, fromX, y);
		touch(MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y);
		touch(MotionEvent.ACTION_MOVE, toX, y);
		touch(MotionEvent.ACTION_UP, toX, y);
	}

	private static void touch(int action, float x, float y) {
		// Down time and event time are both 0 and no meta keys are set; only the action and
		// position matter here.
		Main_Drawing.instance.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	private static int pixel(int x, int y) {
		return Main_Drawing.instance.getBitmap().getPixel(x, y);
	}

	@Test
	public void colourButtonsSetThePenForStrokesAndTaps() {
		Robolectric.setupActivity(Main_Activity.class);
		int picture = pictureColour(R.drawable.image4kbs00);
		int[] buttons = {R.id.buttonBlack, R.id.buttonRed, R.id.buttonGreen, R.id.buttonBlue,
				R.id.buttonYellow, R.id.buttonWhite};
		// Expected colours line up with the buttons array by index.
		int[] colours = {Color.BLACK, Color.RED, 0xFF00BB00, 0xFF0044FF, 0xFFFFFF44, Color.WHITE};
		for (int i = 0; i < buttons.length; i++) {
			// Rows lie 40 px apart, at 20, 60 and so on up to 220, so each colour's stroke stays
			// clear of the others.
			int y = 20 + 40 * i;
			click(buttons[i], 1);
			// A horizontal stroke from 30 to 90 passes through x = 60, where its colour is read.
			stroke(30, 90, y);
			assertEquals(colours[i], pixel(60, y));
			// 10 px off the stroke: only the 24 px white pen reaches there
			assertEquals(i == 5 ? Color.WHITE : picture, pixel(60, y + 10));
		}
		click(R.id.buttonRed, 1);
		// Equal start and end points make a tap, which still has to leave a red dot.
		stroke(150, 150, 300);
		assertEquals(Color.RED, pixel(150, 300));

		// A new page starts clean, with a transparent pen that leaves the picture as it was.
		click(R.id.buttonRight, 1);
		stroke(30, 90, 20);
		stroke(150, 150, 300);
		// Finding page 2's colour at both spots shows the earlier marks were cleared and the
		// transparent pen changed nothing.
		int page2 = pictureColour(R.drawable.image4kbs01);
		assertEquals(page2, pixel(60, 20));
		assertEquals(page2, pixel(150, 300));
	}

	/** The 48x32 pictures plus the 76x39 px margins fill this screen, so no scaling is needed. */
	@Test
	@Config(qualifiers = "w124dp-h71dp-mdpi")
	public void pictureThatFitsTheScreenUnscaledCanBeColoured() {
		Robolectric.setupActivity(Main_Activity.class);
		click(R.id.buttonRight, 1);
		click(R.id.buttonRed, 1);
		stroke(10, 40, 10);
		// A width of 48 confirms the picture was not scaled, so touch and bitmap coordinates
		// coincide.
		assertEquals(48, Main_Drawing.instance.getBitmap().getWidth());
		assertEquals(Color.RED, pixel(25, 10));
	}

	@Test
	public void screenShotSavesThePictureAsPng() throws Exception {
		Main_Activity activity = Robolectric.setupActivity(Main_Activity.class);
		// Screenshots need mounted external storage; the first shot is expected in the ScreenShot
		// folder.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File screenShotDir = new File(Environment.getExternalStorageDirectory(), "ScreenShot");
		shadowOf(activity).clickMenuItem(20);
		File[] shots = screenShotDir.listFiles();
		assertEquals(1, shots.length);
		// The name carries eight digits, an underscore and six more digits before ".png".
		assertTrue(shots[0].getName().matches("ScreenShot_\\d{8}_\\d{6}\\.png"));
		assertEquals("Canvas has been captured in \"" + shots[0].getPath() + "\"",
				ShadowToast.getTextOfLatestToast());
		assertTrue(sounds().wasResourcePlayed(R.raw.sound_camera));
		byte[] bytes = Files.readAllBytes(shots[0].toPath());
		Bitmap png = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		Bitmap picture = Main_Drawing.instance.getBitmap();
		assertEquals(picture.getWidth(), png.getWidth());
		assertEquals(picture.getHeight(), png.getHeight());
		// Matching size and one sample pixel show that the PNG holds the drawing's bitmap.
		assertEquals(picture.getPixel(10, 10), png.getPixel(10, 10));

		// Once DCIM/Camera exists, the next shot goes there and the ScreenShot folder still holds
		// only the first.
		File cameraDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
		cameraDir.mkdirs();
		shadowOf(activity).clickMenuItem(20);
		assertEquals(1, cameraDir.listFiles().length);
		assertEquals(1, screenShotDir.listFiles().length);

		// With storage unmounted, the shot is refused with a toast and no file is added.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		shadowOf(activity).clickMenuItem(20);
		assertEquals("External SD Card is not mounted.", ShadowToast.getTextOfLatestToast());
		assertEquals(1, cameraDir.listFiles().length);
	}
}
