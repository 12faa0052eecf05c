package cc.velraren.bible.kids.english.daniel;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Main_ActivityTest {

	/** The centre pixel of a page picture, which tells the nine pages apart. */
	static int pictureColour(int imageID) {
		Bitmap b = BitmapFactory.decodeResource(Main_Activity.instance.getResources(), imageID);
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	static int drawingColour() {
		Bitmap b = Main_Drawing.instance.getBitmap();
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	@Test
	public void startShowsPageOne() {
		Main_Activity activity = Robolectric.setupActivity(Main_Activity.class);
		assertEquals(activity.getString(R.string.string4kbs00),
				((TextView) activity.findViewById(R.id.textStory)).getText().toString());
		assertEquals(pictureColour(R.drawable.image4kbs00), drawingColour());
		assertEquals(Color.TRANSPARENT, activity.mPaint.getColor());
	}
}
