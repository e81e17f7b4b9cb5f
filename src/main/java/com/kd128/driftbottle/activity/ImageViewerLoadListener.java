/*
 * Receives image loader callbacks for the image viewer. On success it stores the bitmap on the
 * viewer, where ShareImageTask compresses it for sharing, and displays it in the given ImageView.
 */
package com.kd128.driftbottle.activity;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

class ImageViewerLoadListener implements ImageLoadingListener {
	final ActivityImageViewer viewer;
	private final ImageView imageView;

	ImageViewerLoadListener(ActivityImageViewer viewer, ImageView imageView) {
		this.viewer = viewer;
		this.imageView = imageView;
	}

	@Override
	public void onLoadingStarted(String uri, View view) {
	}

	@Override
	public void onLoadingComplete(String uri, View view, Bitmap bitmap) {
		// Start, failure and cancel are ignored, so a failed load leaves the viewer's bitmap
		// unchanged.
		viewer.bitmap = bitmap;
		imageView.setImageBitmap(bitmap);
	}

	@Override
	public void onLoadingFailed(String uri, View view, FailReason failReason) {
	}

	@Override
	public void onLoadingCancelled(String uri, View view) {
	}
}
