package com.kd128.driftbottle.widget;

/**
 * Frame loop about every 16 ms while animating; when idle it waits until resumeAnimation() or quit()
 * notifies it.
 */
public class AnimationThread extends Thread {
	private AnimationView view;

	private boolean running = false;

	private boolean animating = false;

	private long lastFrameTime = -1;
	
	private FrameCallback callback;
	
	public AnimationThread(AnimationView view, String name) {
		super(name);
		this.view = view;
	}

	@Override
	public void run() {
		running = true;

		while (running) {
			while (animating && callback != null) {
				long time = System.currentTimeMillis();
				long start = lastFrameTime;
				// The first elapsed value is measured from resumeAnimation(), not from -1.
				boolean more = callback.onFrame(view, time - start);
				view.postInvalidate();
				synchronized (this) {
					// a resumeAnimation() during the frame set a new start and keeps the animation going
					if (lastFrameTime == start) {
						animating = more;
						lastFrameTime = time;
					}
				}
				try {
					Thread.sleep(16);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// running and animating are checked under the lock so that a quit() or resumeAnimation()
			// just before cannot be missed and leave the thread waiting for ever.
			synchronized (this) {
				if (running && !(animating && callback != null)) {
					try {
						wait();
					} catch (InterruptedException ie) {
					}
				}
			}
		}
	}

	public synchronized void quit() {
		running = false;
		animating = false;
		notifyAll();
	}
		
	public void setCallback(FrameCallback callback) {
		if (animating) {
			pause();
		}
		
		this.callback = callback;
		resumeAnimation();
	}
	
	public synchronized void resumeAnimation() {
		lastFrameTime = System.currentTimeMillis();
		animating = true;
		notifyAll();
	}

	/**
	 * Takes effect after the current frame; the thread then waits.
	 */
	public void pause() {
		animating = false;
	}
}
