/*
 * Shows a paged story: a background picture, a text and a per-page audio file number move together
 * through nine pages, wrapping at both ends with a sound. A page's text comes from a UTF-8 file in
 * the audio folder when one exists, otherwise from a string resource. The options menu starts or
 * stops recording for the current page through AudioRecorder, or saves the Main_Drawing bitmap as
 * a PNG. Colour buttons set the stroke of the public mPaint, and each page turn sets it back to
 * transparent. The static instance lets AudioRecorder reach this activity for toasts and the play
 * button label.
 */
package cc.velraren.bible.kids.english.daniel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Main_Activity extends Activity {
	private SoundPool soundPool = null;
	private int sound4button, sound4camera, sound4paper, sound4end;

	/**
	 * Paging does arithmetic on these IDs, so the generated IDs from 00 to 08, for both images and
	 * strings, must be consecutive integers.
	 */
	public static final int startImageID = R.drawable.image4kbs00;
	public static final int endImageID = R.drawable.image4kbs08;
	public static final int startStringID = R.string.string4kbs00;
	public static final int endStringID = R.string.string4kbs08;
	/**
	 * Ends with a separator, so file names can be appended directly, for example AUDIO_FOLDER_NAME
	 * + "KBS-Daniel-3.3gp".
	 */
	public static final String AUDIO_FOLDER_NAME =
			Environment.getExternalStorageDirectory().getAbsolutePath() + 
			File.separator + "audio4bible" + File.separator;
	public static final String AUDIO_FILE_NAME = "KBS-Daniel-";
	public static final String AUDIO_FILE_EXTENSION = ".3gp";
	public static final String TEXT_FILE_EXTENSION = ".txt";
	
	/**
	 * Set when a recording is requested for an existing file and read by the dialog's Delete
	 * button.
	 */
	private File audioFileToDelete = null;
	/**
	 * Current page number from 0 to 8; it names both the .3gp recording and the .txt text file for
	 * the page.
	 */
	private int audioFileNumber = 0;
	private int audioFileNumberStart = 0;
	private int audioFileNumberEnd = 8;

	private TextView textStory = null;
	private int imageResourceID = 0;
	private int imageResourceStart = 0;
	private int imageResourceEnd = 0;
	private int stringResourceID = 0;
	private int stringResourceStart = 0;
	private int stringResourceEnd = 0;
	private Button buttonPlay = null;

	/**
	 * Time of the last Back press in milliseconds; starting at 0 makes the first press always show
	 * the toast.
	 */
	private long previous_time = 0;

	private LinearLayout layout4canvas;
	public Paint mPaint;
	private Main_Drawing mDrawing;
	private Button button4black;
	private Button button4red;
	private Button button4green;
	private Button button4blue;
	private Button button4yellow;
	private Button button4white;

	private static final int optionsMenuGroupID = 0;
	/**
	 * These IDs double as the menu order, so recording is listed before the screenshot item.
	 */
	private static final int optionsMenu4record = 10;
	private static final int optionsMenu4capture = 20;

	/**
	 * Points at the most recently created activity; AudioRecorder and the toasts use it.
	 */
	public static Main_Activity instance = null;

	private HorizontalScrollView hScrollView = null;

	public void setText4ButtonPlay(String text) {
		buttonPlay.setText(text);
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	instance = this;
    	
        super.onCreate(savedInstanceState);
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The SoundPool must exist before any click handler can play a sound.
        setSoundEffect();
        setContentView(R.layout.main);

		imageResourceStart = startImageID;
		imageResourceEnd = endImageID;
		imageResourceID = imageResourceStart;
		stringResourceStart = startStringID;
		stringResourceEnd = endStringID;
		stringResourceID = stringResourceStart;

		hScrollView = findViewById(R.id.horizontalScrollBar);
		
		textStory = findViewById(R.id.textStory);
		// audioFileNumber is still 0 here, so this reads the text file for the first page.
		String text = getTextFromFile();
		if (null == text) {
			text = getString(stringResourceID);
		}
		textStory.setText(text);
        
      buttonPlay = findViewById(R.id.buttonPlay);
        buttonPlay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			synchronized public void onClick(View v) {
				// While recording, the button only shows a toast. Otherwise it stops playback if
				// playing, or plays the current page's file. The label changes only when the state
				// actually changed, because AudioRecorder swallows its errors.
				if (!AudioRecorder.getIsRecordingStarted()) {
					if (AudioRecorder.getIsPlayingStarted()) {
						AudioRecorder.audioPlayStop();
						if (!AudioRecorder.getIsPlayingStarted()) {
							buttonPlay.setText("\u25B6"); // play button
						}
					} else {
						String path_name = AUDIO_FOLDER_NAME + AUDIO_FILE_NAME + audioFileNumber + AUDIO_FILE_EXTENSION;
						AudioRecorder.audioRecordPlay(path_name);
						if (AudioRecorder.getIsPlayingStarted()) {
							buttonPlay.setText("\u25A0"); // stop button
						}
					}
				} else {
					Toast.makeText(Main_Activity.instance.getApplicationContext(), "Recording is in progress...", Toast.LENGTH_SHORT).show(); 
				}
			}
		});

        Button buttonLeft = findViewById(R.id.buttonLeft);
        buttonLeft.setOnClickListener(new View.OnClickListener() {
			
			@Override
			synchronized public void onClick(View v) {
				// Example on the first page: imageResourceID drops below imageResourceStart, so it
				// wraps to imageResourceEnd with the end sound. The picture offset becomes end
				// minus start, which is 8 with consecutive IDs. The string ID wraps the same way,
				// and audioFileNumber goes from -1 to 8.
				imageResourceID--;
				if (imageResourceID < imageResourceStart) {
					imageResourceID = imageResourceEnd;
					soundPool.play(sound4end, 1.0f, 1.0f, 0, 0, 1.0f);
				} else {
					soundPool.play(sound4paper, 1.0f, 1.0f, 0, 0, 1.0f);
				}
				Main_Drawing.instance.getCanvas().setBitmap(Main_Drawing.instance.setNewBackgroundBitmap(imageResourceID - imageResourceStart));
				Main_Drawing.instance.invalidate();
				stringResourceID--;
				// audioFileNumber has no bounds check of its own; it is wrapped by the string ID
				// test, so both stay aligned.
				audioFileNumber--;
				if (stringResourceID < stringResourceStart) {
					stringResourceID = stringResourceEnd;
					audioFileNumber = audioFileNumberEnd;
				}
				String text = getTextFromFile();
				if (null == text) {
					text = getString(stringResourceID);
				}
				textStory.setText(text);
				hScrollView.scrollTo(0, 0);
				// A page turn clears the chosen colour, so a colour button must be pressed again.
				mPaint.setColor(Color.TRANSPARENT);
			}
		});
        
        Button buttonRight = findViewById(R.id.buttonRight);
        buttonRight.setOnClickListener(new View.OnClickListener() {
			
			@Override
			synchronized public void onClick(View v) {
				// Mirrors the left button: moving past the last page returns all three indices to
				// the start, so audioFileNumber goes from 9 back to 0.
				imageResourceID++;
				if (imageResourceID > imageResourceEnd) {
					imageResourceID = imageResourceStart;
					soundPool.play(sound4end, 1.0f, 1.0f, 0, 0, 1.0f);
				} else {
					soundPool.play(sound4paper, 1.0f, 1.0f, 0, 0, 1.0f);
				}
				Main_Drawing.instance.getCanvas().setBitmap(Main_Drawing.instance.setNewBackgroundBitmap(imageResourceID - imageResourceStart));
				Main_Drawing.instance.invalidate();
				stringResourceID++;
				audioFileNumber++;
				if (stringResourceID > stringResourceEnd) {
					stringResourceID = stringResourceStart;
					audioFileNumber = audioFileNumberStart;
				}
				String text = getTextFromFile();
				if (null == text) {
					text = getString(stringResourceID);
				}
				textStory.setText(text);
				hScrollView.scrollTo(0, 0);
				mPaint.setColor(Color.TRANSPARENT);
			}
		});

        // The paint stays transparent until a colour button sets a visible colour.
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setColor(Color.TRANSPARENT);

        mDrawing = new Main_Drawing(this);
        layout4canvas = findViewById(R.id.layout4canvas);
        // Main_Drawing.instance, used by the page buttons and the screenshot, is read from the
        // Main_Drawing class rather than from mDrawing.
        layout4canvas.addView(mDrawing);
        
        button4black = findViewById(R.id.buttonBlack);
        button4yellow = findViewById(R.id.buttonYellow);
        button4white = findViewById(R.id.buttonWhite);
        button4red = findViewById(R.id.buttonRed);
        button4green = findViewById(R.id.buttonGreen);
        button4blue = findViewById(R.id.buttonBlue);
        
        button4black.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				soundPool.play(sound4button, 1.0f, 1.0f, 0, 0, 1.0f);
				mPaint.setColor(Color.BLACK);
				mPaint.setStrokeWidth(4);
			}
		});
        
        button4yellow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				soundPool.play(sound4button, 1.0f, 1.0f, 0, 0, 1.0f);
		        mPaint.setColor(0xFFFFFF44);
				mPaint.setStrokeWidth(4);
			}
		});
        
        button4red.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				soundPool.play(sound4button, 1.0f, 1.0f, 0, 0, 1.0f);
		        mPaint.setColor(Color.RED);
				mPaint.setStrokeWidth(4);
			}
		});
        
        button4green.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				soundPool.play(sound4button, 1.0f, 1.0f, 0, 0, 1.0f);
		        mPaint.setColor(0xFF00BB00);
				mPaint.setStrokeWidth(4);
			}
		});
        
        button4blue.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				soundPool.play(sound4button, 1.0f, 1.0f, 0, 0, 1.0f);
		        mPaint.setColor(0xFF0044FF);
				mPaint.setStrokeWidth(4);
			}
		});
        
        button4white.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				soundPool.play(sound4button, 1.0f, 1.0f, 0, 0, 1.0f);
				mPaint.setColor(Color.WHITE);
				// White uses a stroke of 24 against 4 for the other colours.
				mPaint.setStrokeWidth(24);
			}
		});
    }

    private void createDialogForRecord() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(audioFileToDelete.getAbsolutePath());
        dialog.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The boolean result of delete is ignored, so a failed deletion is not reported.
				audioFileToDelete.delete();
			}
		});
        dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// nothing to do...
			}
		});
        dialog.create().show();
    }

    @Override
    public void onBackPressed() {
    	// exit only when "Back" is pressed twice within one second
    	long current_time = System.currentTimeMillis();
    	// Example: presses at 5000 ms and 5600 ms differ by 600, which is under 1000, so the
    	// process exits; a second press after 1000 ms only restarts the window.
    	if (current_time - previous_time < 1000) {
    		System.exit(1);
    	} else {
    		Toast.makeText(instance, "Press \"Back\" again to exit", Toast.LENGTH_LONG).show();
    		previous_time = current_time;
    	}
    }
    
    private String getTextFromFile() {
    	String textFromFile = null;
    	
		// Example: on page 2 this reads AUDIO_FOLDER_NAME + "KBS-Daniel-2.txt".
		String inputFileName = AUDIO_FOLDER_NAME + AUDIO_FILE_NAME + audioFileNumber + TEXT_FILE_EXTENSION;
		File f = new File(inputFileName);
    	FileInputStream fis = null;
    	if (f.exists()) {
        	try {
        		fis = new FileInputStream(f);
    			BufferedReader reader = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
    			String line = null;
    			StringBuilder builderText = new StringBuilder();
    			// Every line gets a '\n' appended, so the result always ends with a newline. An
    			// empty file yields "" rather than null, so an empty page is shown instead of the
    			// string resource.
    			while ((line = reader.readLine()) != null) {
    				builderText.append(line);
    				builderText.append('\n');
    			}
    			textFromFile = builderText.toString(); 
    			
    			fis.close();
    			// Cleared after a successful close so the finally block does not close it a second
    			// time.
    			fis = null;
    		} catch (IOException e) {
    		} finally {
    			if (null != fis) {
					try {
						fis.close();
						fis = null;
					} catch (IOException e) {
					}
    			}
    		} 
    	}
    	
    	return textFromFile;
    }
    
    private void setSoundEffect() {
        // At most 3 of these sounds play at once. load works asynchronously, so a sound played
        // before loading ends may stay silent.
        soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
        sound4button = soundPool.load(this, R.raw.sound_button, 1);
        sound4camera = soundPool.load(this, R.raw.sound_camera, 1);
        sound4paper = soundPool.load(this, R.raw.sound_paper, 1);
        sound4end = soundPool.load(this, R.raw.sound_end, 1);
    }

    @Override
    protected void onDestroy() {
    	// Each onCreate makes a new SoundPool, so this one is released here.
    	soundPool.release();
    	super.onDestroy();
    }

    private void saveScreenShot(Bitmap bitmap) {
    	FileOutputStream fos = null;
       	if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
		try {
			// Uses DCIM/Camera if it exists, otherwise a ScreenShot folder at the external storage
			// root, created if needed, and the root itself if that fails.
			String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + File.separator + "Camera";
			File cameraDir = new File(path);
			if (!cameraDir.isDirectory()) {
				path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "ScreenShot";
				File screenDir = new File(path);
				if (!screenDir.isDirectory()) {
					if (!screenDir.mkdirs()) {
						path = Environment.getExternalStorageDirectory().getAbsolutePath();
					}
				}
			}
			// Names have one-second resolution. A second capture in the same second makes
			// createNewFile return false, so nothing is written and no toast appears.
			SimpleDateFormat dateFormat = new SimpleDateFormat("_yyyyMMdd_HHmmss");
			String suffix = dateFormat.format(new Date(System.currentTimeMillis()));
			path = path + File.separator + "ScreenShot"+suffix+".png";
			File f = new File(path);
			if (f.createNewFile()) {
		    	fos = new FileOutputStream(f);
		        // PNG is lossless, so the quality value of 100 has no effect on the output.
		        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
		        Toast.makeText(this, "Canvas has been captured in \""+path+"\"", Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			Log.d("cc.velraren", "Exception: "+e.getMessage());
		} finally {
			if (null != fos) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
    	} else {
    		Toast.makeText(this, "External SD Card is not mounted.", Toast.LENGTH_LONG).show();
    	}
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// Called before each menu display, so the recording item's label follows the current
    	// recorder state.
    	prepareMyOptionsMenu(menu);
    	return true;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	prepareMyOptionsMenu(menu);
    	return true;
    }

	private void prepareMyOptionsMenu(Menu menu) {
		// Removing the group first stops repeated calls from adding duplicate items.
		menu.removeGroup(optionsMenuGroupID);
		if (AudioRecorder.getIsRecordingStarted()) {
			menu.add(optionsMenuGroupID, optionsMenu4record, optionsMenu4record, "Stop Recording");
		} else {
			menu.add(optionsMenuGroupID, optionsMenu4record, optionsMenu4record, "Start Recording");
		}
        menu.add(optionsMenuGroupID, optionsMenu4capture, optionsMenu4capture, "ScreenShot");
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	if (item.getItemId() == optionsMenu4record) {
    		// The recording item does nothing but show a toast while playback runs.
    		if (!AudioRecorder.getIsPlayingStarted()) {
	    		if (AudioRecorder.getIsRecordingStarted()) {
	    			AudioRecorder.audioRecordStop();
	    			if (!AudioRecorder.getIsRecordingStarted()) {
	    				Toast.makeText(Main_Activity.instance.getApplicationContext(), "The record has been saved.", Toast.LENGTH_SHORT).show();
	    			}
	    		} else {
					String path_name = AUDIO_FOLDER_NAME + AUDIO_FILE_NAME + audioFileNumber + AUDIO_FILE_EXTENSION;
					audioFileToDelete = new File(path_name);
					// The dialog does not block. audioRecordStart then runs while the file still
					// exists, so it shows "already exists" and returns. Recording over an old file
					// takes Delete and then a second Start.
					if (audioFileToDelete.exists()) {
						createDialogForRecord();
					}
	    			AudioRecorder.audioRecordStart(path_name);
	    			if (AudioRecorder.getIsRecordingStarted()) {
	    				Toast.makeText(Main_Activity.instance.getApplicationContext(), "Recording has been started...", Toast.LENGTH_LONG).show();
	    			}
	    		}
    		} else {
				Toast.makeText(Main_Activity.instance.getApplicationContext(), "Playing is in progress...", Toast.LENGTH_SHORT).show();
    		}
    	} else if (item.getItemId() == optionsMenu4capture) {
    		soundPool.play(sound4camera, 1.0f, 1.0f, 0, 0, 1.0f);
    		// Main_Drawing.instance.getBitmap() must be non-null for the capture to produce a
    		// file.
    		saveScreenShot(Main_Drawing.instance.getBitmap());
    	}

    	return super.onOptionsItemSelected(item);
    }
}
