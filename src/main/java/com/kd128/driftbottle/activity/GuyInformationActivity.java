/*
 * Shows another user's profile and lets the current user act on it. onCreate wires the buttons,
 * reads both user ids and starts GuyInfoLoadTask. onClick closes the screen, opens the profile
 * image in ActivityImageViewer, starts ActivityReport for this user, or toggles a locally stored
 * inappropriate flag through ChatDatabase.
 */
package com.kd128.driftbottle.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;

import com.kd128.driftbottle.R;
import com.kd128.driftbottle.database.ChatDatabase;
import com.kd128.driftbottle.database.Preferences;

import org.json.JSONException;
import org.json.JSONObject;

public class GuyInformationActivity extends Activity implements OnClickListener {

	/**
	 * The information for the other user
	 */
	JSONObject info;
	
	/**
	 * This user's id
	 */
	String userId;
	
	/**
	 * The other user's id
	 */
	String otherUserId;
	
	/**
	 * The other user's image
	 */
	String imageUri;
	
	/**
	 * Flags this user as inappropriate,
	 * or unflags this user as inappropriate
	 */
	boolean flagged = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guy_information);
		
        // navigation
        findViewById(R.id.nav_close).setOnClickListener(this);
        findViewById(R.id.panel).setOnClickListener(this);
        findViewById(R.id.nav_report).setOnClickListener(this);
        findViewById(R.id.nav_mark_inappropriate).setOnClickListener(this);
        
        // "other user id" must exist
		otherUserId = this.getIntent().getExtras().getString("other_user_id");
		userId = Preferences.getInstance().getUserId();
		
		(new GuyInfoLoadTask(this)).execute(new Void[] { });
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.nav_close) {
			finish();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
		}
		else if (v.getId() == R.id.panel) {
			// A null, empty or literal "null" imageUri means there is no picture, so tapping the
			// panel does nothing.
			if (imageUri != null && imageUri.length() > 0 && !"null".equals(imageUri)) {
				Intent i = new Intent(this, ActivityImageViewer.class);
				i.putExtra("uri", imageUri);
				startActivity(i);
				overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
			}
		}
		else if (v.getId() == R.id.nav_report) {
			Intent i = new Intent(this, ActivityReport.class);
			i.putExtra("other_user_id", otherUserId);
			startActivity(i);
			overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_in_right);
		}
		else if (v.getId() == R.id.nav_mark_inappropriate) {
			// Clicks are ignored while info is still null, that is, until profile data has been
			// assigned.
			if (info != null) {
				// Flagging marks the profile with "dirty" set to 1 and stores it via saveFriend;
				// unflagging removes the stored record by the other user's id. The button icon
				// then follows the new state.
				flagged = !(flagged);
				try {
					if (flagged) {
						info.put("dirty", 1);
						ChatDatabase.saveFriend(this, info);
					} else ChatDatabase.deleteFriend(this, otherUserId); 
				} catch (JSONException e) {
					e.printStackTrace();
				}
				((ImageButton)findViewById(R.id.nav_mark_inappropriate)).setImageResource(
						flagged ? R.drawable.marked_red : R.drawable.marked_white);
			}
		}
		else if (v.getId() == R.id.music_option) {
			boolean status = !(Preferences.getInstance().isMusicEnabled());
			Preferences.getInstance().setMusicEnabled(status);

			((Button)findViewById(R.id.music_option))
				.setCompoundDrawablesWithIntrinsicBounds(
					0,
					0,
					(status ? R.drawable.checkbox_selected : R.drawable.checkbox_unselected),
					0);
		}
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Hardware back behaves like the close button, including its slide-left transition;
		// repeated key events are not consumed.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			finish();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
			return true;
		}
		return false;
	}
}
