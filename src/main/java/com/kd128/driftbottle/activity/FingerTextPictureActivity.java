/*
 * Lets the user compose a drawing either as finger-written text in a FingerTextView or as a
 * freehand picture in a FingerPictureView. mode (0 for text, 1 for picture) decides which view is
 * visible and which view every color, width and undo button acts on. onClick is the single
 * dispatcher for the toolbar and the two option popups. Switching to a mode while the other view
 * already holds content first asks for confirmation through a dialog listener. Completing
 * serializes the active view to JSON, writes it zipped into the app directory and returns the file
 * name as the activity result.
 */
package com.kd128.driftbottle.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.kd128.driftbottle.R;
import com.kd128.driftbottle.net.ApiClient;
import com.kd128.driftbottle.net.JsonFileWriter;
import com.kd128.driftbottle.widget.FingerPictureView;
import com.kd128.driftbottle.widget.FingerTextView;

import java.io.File;
import java.util.UUID;

import org.json.JSONObject;

public class FingerTextPictureActivity extends Activity
	implements OnClickListener, OnTouchListener {

	/** Mode - whether in text or picture mode */
	int mode = 0;
	
	/** Color selected for picture mode */
	int pictureColorId = R.id.finger_color;

	/** Color selected for text mode */
	int textColorId = R.id.finger_color;
	
	/** Text mode view */
	FingerTextView textView;
	
	/** Picture mode view */
	FingerPictureView pictureView;
	
	/** EditText for the text input field */
	EditText textInput;

	/**
	 * Static, so one value is shared by every instance; onCreate reads it to pick the starting
	 * mode.
	 */
	public static boolean startWithPicture = true;

	JSONObject initialData;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_finger_textpicture);
        
        // setup finger text view and picture view
        textView = (FingerTextView)findViewById(R.id.finger_text);
        pictureView = (FingerPictureView)findViewById(R.id.finger_picture);
        textView.setOnTouchListener(this);
        pictureView.setOnTouchListener(this);
        
        textInput = (EditText)findViewById(R.id.input_text);
  		// setTextSize(float) takes scaled pixels, so this size follows the user's font scale.
  		textInput.setTextSize(20.5f);

        // navigation
        findViewById(R.id.nav_cancel).setOnClickListener(this);

        // mode switches and edit buttons
        TextView textModeView = (TextView)findViewById(R.id.nav_text);
        TextView pictureModeView = (TextView)findViewById(R.id.nav_picture);
        textModeView.setOnClickListener(this);
        pictureModeView.setOnClickListener(this);
        findViewById(R.id.nav_space).setOnClickListener(this);
        findViewById(R.id.nav_undo).setOnClickListener(this);
        findViewById(R.id.nav_newline).setOnClickListener(this);
        findViewById(R.id.nav_color).setOnClickListener(this);
        findViewById(R.id.nav_complete).setOnClickListener(this);
        findViewById(R.id.nav_chat).setOnClickListener(this);
        
        // colors
        ImageView finger_color_less = (ImageView)findViewById(R.id.finger_color_less_options);
        ImageView finger_color = (ImageView)findViewById(R.id.finger_color);
        ImageView finger_color_lighter = (ImageView)findViewById(R.id.finger_color_lighter);
        ImageView finger_color_dark = (ImageView)findViewById(R.id.finger_color_dark);
        ImageView finger_color_more_dark = (ImageView)findViewById(R.id.finger_color_more_dark);
        ImageView finger_color_gray = (ImageView)findViewById(R.id.finger_color_gray);
        ImageView finger_color_blue = (ImageView)findViewById(R.id.finger_color_blue);
        finger_color_less.setOnClickListener(this);
        finger_color.setOnClickListener(this);
        finger_color_lighter.setOnClickListener(this);
        finger_color_dark.setOnClickListener(this);
        finger_color_more_dark.setOnClickListener(this);
        finger_color_gray.setOnClickListener(this);
        finger_color_blue.setOnClickListener(this);

        // line widths
        ImageView finger_width_less = (ImageView)findViewById(R.id.finger_width_less_options);
        ImageView finger_width_thickest = (ImageView)findViewById(R.id.finger_width_thickest);
        ImageView finger_width_thicker = (ImageView)findViewById(R.id.finger_width_thicker);
        ImageView finger_width_thick = (ImageView)findViewById(R.id.finger_width_thick);
        ImageView finger_width_medium = (ImageView)findViewById(R.id.finger_width_medium);
        ImageView finger_width_lighter = (ImageView)findViewById(R.id.finger_width_lighter);
        ImageView finger_width_lightest = (ImageView)findViewById(R.id.finger_width_lightest);
        finger_width_less.setOnClickListener(this);
        finger_width_thickest.setOnClickListener(this);
        finger_width_thicker.setOnClickListener(this);
        finger_width_thick.setOnClickListener(this);
        finger_width_medium.setOnClickListener(this);
        finger_width_lighter.setOnClickListener(this);
        finger_width_lightest.setOnClickListener(this);

        // start with one mode or another
        if (initialData == null) {
        	// Picture mode is the default; either show method also highlights its tab and restores
        	// that mode's remembered color.
        	if (FingerTextPictureActivity.startWithPicture) showPictureMode(pictureModeView);
            else showTextMode(textModeView);
        }
    }
    
    /**
     * Makes text mode active. mode is set before selectColorOption runs, so the remembered color
     * is stored back into textColorId rather than pictureColorId. The tab passed as v is
     * highlighted and the picture tab cleared. Space and newline are shown because they only act
     * in text mode.
     */
    void showTextMode(View v)
    {
        mode = 0;
        v.setBackgroundColor(0x55EEEEEE);
        findViewById(R.id.nav_picture).setBackgroundColor(0);
    	findViewById(R.id.input_layout).setVisibility(View.GONE);
        findViewById(R.id.finger_picture).setVisibility(View.GONE);
        findViewById(R.id.finger_text).setVisibility(View.VISIBLE);
        findViewById(R.id.finger_width_more_options).setVisibility(View.GONE);
        findViewById(R.id.finger_color_more_option).setVisibility(View.GONE);
        selectColorOption(textColorId);
        findViewById(R.id.nav_newline).setVisibility(View.VISIBLE);
        findViewById(R.id.nav_space).setVisibility(View.VISIBLE);        
    }

    /**
     * Mirror of showTextMode for picture mode; space and newline are hidden because onClick
     * ignores them when mode is 1.
     */
    void showPictureMode(View v)
    {
        mode = 1;
        v.setBackgroundColor(0x55EEEEEE);
        findViewById(R.id.nav_text).setBackgroundColor(0);
    	findViewById(R.id.input_layout).setVisibility(View.GONE);
        findViewById(R.id.finger_text).setVisibility(View.GONE);
        findViewById(R.id.finger_picture).setVisibility(View.VISIBLE);        
        findViewById(R.id.finger_width_more_options).setVisibility(View.GONE);
        findViewById(R.id.finger_color_more_option).setVisibility(View.GONE);
        selectColorOption(pictureColorId);
        findViewById(R.id.nav_newline).setVisibility(View.GONE);
        findViewById(R.id.nav_space).setVisibility(View.GONE);
    }

    /**
     * Change color selection
     * @param newColorId
     */
    private void selectColorOption(int newColorId)
    {
    	// change selected color id
    	if (mode == 0) textColorId = newColorId;
    	else pictureColorId = newColorId;
    	
    	// remove selection from all
    	findViewById(R.id.finger_color).setBackgroundColor(0);
    	findViewById(R.id.finger_color_lighter).setBackgroundColor(0);
    	findViewById(R.id.finger_color_dark).setBackgroundColor(0);
    	findViewById(R.id.finger_color_more_dark).setBackgroundColor(0);
    	findViewById(R.id.finger_color_gray).setBackgroundColor(0);
    	findViewById(R.id.finger_color_blue).setBackgroundColor(0);
    
    	// newColorId has to name a view in this layout, or findViewById returns null here;
    	// choosing a color also closes both popups.
    	findViewById(newColorId).setBackgroundResource(R.drawable.bg_alphalayer);
    	findViewById(R.id.finger_width_more_options).setVisibility(View.GONE);
        findViewById(R.id.finger_color_more_option).setVisibility(View.GONE);
    }

    /**
     * Change line width selection
     * @param newWidthId
     */
    private void selectWidthOption(int newWidthId)
    {
    	// remove selection from all
    	findViewById(R.id.finger_width_thickest).setBackgroundColor(0);
    	findViewById(R.id.finger_width_thicker).setBackgroundColor(0);
    	findViewById(R.id.finger_width_thick).setBackgroundColor(0);
    	findViewById(R.id.finger_width_medium).setBackgroundColor(0);
    	findViewById(R.id.finger_width_lighter).setBackgroundColor(0);
    	findViewById(R.id.finger_width_lightest).setBackgroundColor(0);
    	
        // change selected width
    	findViewById(newWidthId).setBackgroundResource(R.drawable.bg_width_selected);
    	// Unlike colors, the width highlight is not remembered per mode; one highlight serves both
    	// views, and picking a width closes both popups.
    	findViewById(R.id.finger_width_more_options).setVisibility(View.GONE);
        findViewById(R.id.finger_color_more_option).setVisibility(View.GONE);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        
    }
    
	@Override
	public void onDestroy() {
        super.onDestroy();
        
        // Recycling frees the text view's cached bitmap; nulling the field lets both onStop and
        // onDestroy run this check without recycling the same bitmap twice.
        if (textView.cacheBitmap != null) {
        	textView.cacheBitmap.recycle();
        	textView.cacheBitmap = null;
        }
	}
    
    @Override
    protected void onStop() {
        super.onStop();
        
        // Frees the same cached bitmap as onDestroy as soon as the screen is no longer visible.
        if (textView.cacheBitmap != null) {
        	textView.cacheBitmap.recycle();
        	textView.cacheBitmap = null;
        }
    }
    
	@Override
	public void onClick(View v) {
		// Records whether either popup was open before this click closes them both. nav_color uses
		// it, so a click with a popup open only closes it, and a click with none open shows the
		// color popup.
		boolean moreColorsVisible = (findViewById(R.id.finger_width_more_options).getVisibility() != View.GONE);
		if (!moreColorsVisible) moreColorsVisible = (findViewById(R.id.finger_color_more_option).getVisibility() != View.GONE);
		findViewById(R.id.finger_width_more_options).setVisibility(View.GONE);
        findViewById(R.id.finger_color_more_option).setVisibility(View.GONE);
		switch (v.getId()) {
		// Cancel finishes without setting a result, so the caller receives the default
		// RESULT_CANCELED.
		case R.id.nav_cancel:
			finish();
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
			break;
		case R.id.nav_text: {
			// are we already in picture mode with pictures done?
			if (pictureView.points.size() == 0) {
				showTextMode(v);
			}
			else {
				DialogInterface.OnClickListener listener = (new TextModeConfirmListener(this, v));
		        new AlertDialog.Builder(this)
		            .setMessage(R.string.prompt_warning_overwrite_picture_with_text)
		            .setPositiveButton(R.string.action_yes_short, listener)
		            .setNegativeButton(R.string.action_no_short, listener)
		            .show();
			}
			break;
		}
		case R.id.nav_picture: {
			// are we already in text mode with text done?
			if (textView.items.size() == 0) {
				showPictureMode(v);
			}
			else {
				DialogInterface.OnClickListener listener = (new PictureModeConfirmListener(this, v));
		        new AlertDialog.Builder(this)
		            .setMessage(R.string.prompt_warning_overwrite_text_with_picture)
		            .setPositiveButton(R.string.action_yes_short, listener)
		            .setNegativeButton(R.string.action_no_short, listener)
		            .show();
			}
			break;
		}
		// The two "less options" buttons swap popups: this one hides the width popup and shows the
		// color popup, and the color one does the reverse.
		case R.id.finger_width_less_options:
			findViewById(R.id.finger_width_more_options).setVisibility(View.GONE);
			findViewById(R.id.finger_color_more_option).setVisibility(View.VISIBLE);
			break;
		case R.id.finger_color_less_options:
			findViewById(R.id.finger_color_more_option).setVisibility(View.GONE);
			findViewById(R.id.finger_width_more_options).setVisibility(View.VISIBLE);
			break;
		case R.id.finger_color:
			// Each swatch sets its ARGB color on the view of the current mode, then records and
			// highlights the swatch id.
			if (mode == 0) textView.setColor(0xFF2B2B29);
			else pictureView.setColor(0xFF2B2B29);
			selectColorOption(v.getId());
			break;
		case R.id.finger_color_lighter:
			if (mode == 0) textView.setColor(0xFFFD3649);
			else pictureView.setColor(0xFFFD3649);
			selectColorOption(v.getId());
			break;
		case R.id.finger_color_dark:
			if (mode == 0) textView.setColor(0xFFFCA941);
			else pictureView.setColor(0xFFFCA941);
			selectColorOption(v.getId());
			break;
		case R.id.finger_color_more_dark:
			if (mode == 0) textView.setColor(0xFFFDF912);
			else pictureView.setColor(0xFFFDF912);
			selectColorOption(v.getId());
			break;
		case R.id.finger_color_gray:
			if (mode == 0) textView.setColor(0xFF5BD623);
			else pictureView.setColor(0xFF5BD623);
			selectColorOption(v.getId());
			break;
		case R.id.finger_color_blue:
			if (mode == 0) textView.setColor(0xFF38AFFF);
			else pictureView.setColor(0xFF38AFFF);
			selectColorOption(v.getId());
			break;
		case R.id.finger_width_thickest:
			// Widths scale with the active view's current height. For a view 1000 tall, the
			// factors 1.4, 1.2, 1, 0.8, 0.6 and 0.4 give 28, 24, 20, 16, 12 and 8.
			if (mode == 0) textView.setWidth(textView.getHeight() * 0.02f * 1.4f);
			else pictureView.setWidth(pictureView.getHeight() * 0.02f * 1.4f);
			selectWidthOption(v.getId());
			break;
		case R.id.finger_width_thicker:
			if (mode == 0) textView.setWidth(textView.getHeight() * 0.02f * 1.2f);
			else pictureView.setWidth(pictureView.getHeight() * 0.02f * 1.2f);
			selectWidthOption(v.getId());
			break;
		case R.id.finger_width_thick:
			if (mode == 0) textView.setWidth(textView.getHeight() * 0.02f * 1f);
			else pictureView.setWidth(pictureView.getHeight() * 0.02f * 1f);
			selectWidthOption(v.getId());
			break;
		case R.id.finger_width_medium:
			if (mode == 0) textView.setWidth(textView.getHeight() * 0.02f * 0.8f);
			else pictureView.setWidth(pictureView.getHeight() * 0.02f * 0.8f);
			selectWidthOption(v.getId());
			break;
		case R.id.finger_width_lighter:
			if (mode == 0) textView.setWidth(textView.getHeight() * 0.02f * 0.6f);
			else pictureView.setWidth(pictureView.getHeight() * 0.02f * 0.6f);
			selectWidthOption(v.getId());
			break;
		case R.id.finger_width_lightest:
			if (mode == 0) textView.setWidth(textView.getHeight() * 0.02f * 0.4f);
			else pictureView.setWidth(pictureView.getHeight() * 0.02f * 0.4f);
			selectWidthOption(v.getId());
			break;
		case R.id.nav_space:
	        // Space and newline act only on the text view; in picture mode these buttons are
	        // hidden and the click does nothing.
	        if (mode == 0) textView.addSpace();
	        break;
		case R.id.nav_undo:
			// Undo calls the active view's own removal method: deleteLast for text, undo for
			// picture.
			if (mode == 0) textView.deleteLast();
			else pictureView.undo();
			break;
		case R.id.nav_newline:
	        if (mode == 0) textView.newLine();
			break;
		case R.id.nav_color:
			if (!moreColorsVisible) findViewById(R.id.finger_color_more_option).setVisibility(View.VISIBLE);
			break;
		case R.id.nav_complete: {
			// fname is null if saving failed, and the caller then gets RESULT_CANCELED.
			String fname = saveDrawing();
			Intent returnIntent = new Intent();
			// The extra is present even on failure, holding null, so only the result code tells
			// success apart.
			returnIntent.putExtra("fname", fname);
			setResult(fname != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, returnIntent);
			finish();
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Serializes the active view with toJson and writes it zipped to a file named by a random UUID
	 * in the app directory. It returns that bare file name, not a full path. Any exception while
	 * writing is printed and yields null.
	 */
	private String saveDrawing()
	{
		// get name
		String fname = UUID.randomUUID().toString() + ".json.zip";
		
		// save the drawing to a file
		JSONObject json = null;
        // mode is only ever set to 0 or 1, so json comes from exactly one of the two views.
        if (mode == 0) json = textView.toJson();
        else if (mode == 1) json = pictureView.toJson();
		
        // write
        String filePath = null;
        File file = ApiClient.getFileInAppDir(fname);
        try {
			JsonFileWriter.writeJsonToZip(json, file);
			// filePath is set only after the write returns, so a failed write leaves it null.
			filePath = fname;
		} catch (Exception e) {
			e.printStackTrace();
		}
        
        // done
        return filePath;
	}
	
	/**
	 * Touches that no view consumes close both popups; returning false leaves the event
	 * unconsumed.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		findViewById(R.id.finger_width_more_options).setVisibility(View.GONE);
        findViewById(R.id.finger_color_more_option).setVisibility(View.GONE);
		return false;
	}

	/**
	 * Touches on either drawing view close the popups too; returning false lets the view still
	 * handle the touch, so drawing goes on.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		findViewById(R.id.finger_width_more_options).setVisibility(View.GONE);
        findViewById(R.id.finger_color_more_option).setVisibility(View.GONE);
		return false;
	}
	
}
