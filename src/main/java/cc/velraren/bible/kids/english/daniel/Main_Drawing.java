/*
 * Shows a scaled background picture and lets the user draw freehand strokes over it with the
 * hosting Main_Activity's paint. Touch events build a smoothed Path that onDraw shows live, and on
 * release the stroke is painted into the bitmap through mCanvas so it stays. The background comes
 * from a list of drawable resource ids, picked by an index that the setter steps, clamps or sets
 * directly. The constructor stores the view in a static field and needs its Context to be an
 * Activity to read the screen size.
 */
package cc.velraren.bible.kids.english.daniel;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class Main_Drawing extends View {

	public static Main_Drawing instance = null;
	
	private int width, height;
	private Context context = null;
	
    private Bitmap  mBitmap;
    private Canvas  mCanvas;
    private Path    mPath;
    private Paint   mBitmapPaint;
    
    private float mX, mY;
    /**
     * Minimum movement in pixels on either axis before a move extends the stroke, so smaller
     * jitter is ignored.
     */
    private static final float TOUCH_TOLERANCE = 4;

	private ArrayList<Integer> imageList = new ArrayList<Integer>();
	private int imageLoop = 0;
    
    public Main_Drawing(Context c) {
        super(c);
        context = c;
        instance = this;
        
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		width = metrics.widthPixels;
		height = metrics.heightPixels;

		// Collects every integer resource id from the first named picture to the last, in order.
		for (int i=R.drawable.image4kbs00;i<=R.drawable.image4kbs08;i++) {
			imageList.add(i);
		}
        
		cleanBackgroundBitmap();
        // The canvas draws into the first bitmap, so finished strokes are burned into that bitmap.
        mCanvas = new Canvas(mBitmap);
        mPath = new Path();
        mBitmapPaint = new Paint(Paint.DITHER_FLAG);
    }
    
    public Bitmap setNewBackgroundBitmap(int number) {
    	
    	if (mBitmap != null) mBitmap.recycle();
    	
    	// -1 steps forward and -2 steps back, while any other negative leaves the index alone.
    	if (number == -1) {
    		imageLoop++;
    	}
    	else if (number == -2) {
    		imageLoop--;
    	}

    	// Past the end wraps to 0 (with nine ids, 8 plus one gives 9, then 0), and below 0 also
    	// resets to 0 rather than wrapping.
    	if (imageLoop > imageList.size()-1) {
    		imageLoop = 0;
    	}
    	else if (imageLoop < 0) {
    		imageLoop = 0;
    	}

    	// A non-negative number is applied after the clamp, so it is taken as is.
    	if (number >= 0) {
    		imageLoop = number;
    	}

    	mBitmap = getBitmapByImageList();
        
        return mBitmap;
    }

    public Bitmap cleanBackgroundBitmap() {

    	if (mBitmap != null) mBitmap.recycle();

    	mBitmap = getBitmapByImageList();

		return mBitmap;
	}

    public Bitmap getBitmapByImageList() {
    	// Decoded mutable, so that scaling copies it even when it already has the target size.
    	BitmapFactory.Options options = new BitmapFactory.Options();
    	options.inMutable = true;
    	Bitmap loadedImage = BitmapFactory.decodeResource(context.getResources(), imageList.get(imageLoop), options);
        Bitmap scaledBitmap;
        // Shrink the picture to leave margins for the controls
        if (width > height) {
        	scaledBitmap = Bitmap.createScaledBitmap(loadedImage, width-4-30-2-2-30-8, height-4-30-5, true);
        }
        else {
        	scaledBitmap = Bitmap.createScaledBitmap(loadedImage, width-4-30-5, height-4-30-2-2-30-8, true);
        }
        loadedImage.recycle();
		return scaledBitmap;
	}

    public int getImageLoop() {
    	return imageLoop;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }
    public Canvas getCanvas() {
        return mCanvas;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
        // The stroke still in progress is drawn over the bitmap until touch_up commits it.
        canvas.drawPath(mPath, ((Main_Activity)context).mPaint);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touch_start(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                touch_move(x, y);
                break;
            case MotionEvent.ACTION_UP:
                touch_up(x, y);
                break;
        }
        // Every event redraws, and returning true keeps the following move and up events coming to
        // this view.
        invalidate();
        return true;
    }

    private void touch_start(float x, float y) {
        mPath.reset();
        mPath.moveTo(x, y);
        mX = x;
        mY = y;
    }

    private void touch_move(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            // Curves toward the midpoint of the last and new points, using the last point as the
            // control point, e.g. moving from x 10 to 20 ends the segment at 15.
            mPath.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
            mX = x;
            mY = y;
        }
    }

    private void touch_up(float x, float y) {
		float dx = Math.abs(x - mX);
		float dy = Math.abs(y - mY);
		// A touch that barely moved counts as a tap, so a single dot is drawn where it lifted.
		if (dx < TOUCH_TOLERANCE && dy < TOUCH_TOLERANCE){
			mCanvas.drawPoint(x, y, ((Main_Activity)context).mPaint);
		}
        // Finishes the path at the last accepted point, then paints the whole path into the
        // bitmap.
        mPath.lineTo(mX, mY);
        mCanvas.drawPath(mPath, ((Main_Activity)context).mPaint);
        // kill this so we don't double draw
        mPath.reset();
    }
}
