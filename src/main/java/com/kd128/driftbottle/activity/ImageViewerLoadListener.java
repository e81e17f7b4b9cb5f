package com.kd128.driftbottle.activity;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

/**
 * Keeps the loaded bitmap on the viewer so it can be shared later; the start, failure and cancel
 * callbacks do nothing.
 */
class ImageViewerLoadListener implements com.a.a.b.f.a_2 {
	final ActivityImageViewer viewer;
	private final ImageView imageView;

	ImageViewerLoadListener(ActivityImageViewer activityImageViewer, ImageView imageView2) {
		viewer = activityImageViewer;
		imageView = imageView2;
	}

	@Override
	public void a(String uri, View view) {
	}

	@Override
	public void a(String uri, View view, Bitmap bitmap) {
		// viewer.bitmap stays null until this runs, and ShareImageTask reads it.
		viewer.bitmap = bitmap;
		imageView.setImageBitmap(bitmap);
	}

	@Override
	public void a(String uri, View view, com.a.a.b.a.b failReason) {
	}

	@Override
	public void b(String uri, View view) {
	}
}
