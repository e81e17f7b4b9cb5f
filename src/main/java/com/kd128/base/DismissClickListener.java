/*
 * Closes its dialog; used for the postpone button of a non-forced upgrade dialog.
 */
package com.kd128.base;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {

	@Override
	public void onClick(final DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
