/*
 * onCreate decodes the source and keeps the scaled crop in memory. It then shows that crop above a
 * save button and a cancel button. onClick writes the JPEG only for save. Every exit sets a result
 * code and finishes the activity.
 */
package com.kd128.driftbottle.camera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Crops the image of the intent's data to its centred aspectX:aspectY part, scales it to
 * outputX x outputY and saves it as JPEG to outFilePath.
 */
public class CropImage extends Activity implements View.OnClickListener {
	private Bitmap cropped;
	private Button saveButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		// Any failure here, such as unreadable data, missing extras or a zero aspect value,
		// cancels and finishes before the layout is built.
		try (InputStream in = getContentResolver().openInputStream(getIntent().getData())) {
			Bitmap source = BitmapFactory.decodeStream(in);
			int w = source.getWidth(), h = source.getHeight();
			int ax = extras.getInt("aspectX", 1), ay = extras.getInt("aspectY", 1);
			// This gives the largest aspectX:aspectY box that fits, with integer division rounding
			// down. For 600x400 at 1:1, cw = min(600, 400) = 400 and ch = min(400, 600) = 400. The
			// box is cut from x = 100, y = 0.
			int cw = Math.min(w, h * ax / ay), ch = Math.min(h, w * ay / ax);
			Bitmap part = Bitmap.createBitmap(source, (w - cw) / 2, (h - ch) / 2, cw, ch);
			// Without outputX or outputY, the crop keeps its own width or height.
			cropped = Bitmap.createScaledBitmap(part, extras.getInt("outputX", cw),
					extras.getInt("outputY", ch), true);
		} catch (Exception e) {
			e.printStackTrace();
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		ImageView preview = new ImageView(this);
		preview.setImageBitmap(cropped);
		saveButton = new Button(this);
		saveButton.setText(extras.getString("saveText"));
		saveButton.setOnClickListener(this);
		Button cancelButton = new Button(this);
		cancelButton.setText(android.R.string.cancel);
		cancelButton.setOnClickListener(this);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(preview, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		layout.addView(saveButton);
		layout.addView(cancelButton);
		setContentView(layout);
	}

	@Override
	public void onClick(View v) {
		// Cancel, and a save whose write throws, both end as RESULT_CANCELED.
		int result = RESULT_CANCELED;
		if (v == saveButton) {
			try (OutputStream out = new FileOutputStream(getIntent().getStringExtra("outFilePath"))) {
				cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
				result = RESULT_OK;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		setResult(result);
		finish();
	}
}
