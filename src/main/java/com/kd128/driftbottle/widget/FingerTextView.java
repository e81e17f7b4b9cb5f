/*
 * Handwritten notepad: each finished finger stroke becomes a JSON letter inserted at cursorIndex
 * in items, next to the integers 10 for a new line and 32 for a space. A tap without movement
 * places the cursor through relayout. A moving touch schedules a CommitTask, and the handler later
 * calls commitStroke unless a new touch-down cancels it first, which keeps the points until the
 * next commit. Every edit re-runs drawWords into cacheBitmap, and that pass reports the cursor
 * position back through the TextLayoutListener methods. A daemon timer toggles the cursor every
 * blinkInterval ms, and toJson and renderToBitmap serialize and rasterize the words.
 */
package com.kd128.driftbottle.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class FingerTextView extends FingerPictureView implements
		TextLayoutListener {
	/**
	 * Number of rows the height is split into; every layout pass divides by it, so it must stay
	 * positive. With a height of 500, each row is 50 px.
	 */
	public static int gridDivisions = 10;

	private Canvas bitmapCanvas;

	/**
	 * Created by redraw at the view's size at that moment, then reused and erased for every later
	 * redraw.
	 */
	public Bitmap cacheBitmap;

	public int clearColor;

	/**
	 * Insertion point in items, from 0 to items.size(); inserts and removals happen here.
	 */
	int cursorIndex = 0;
	
	int blinkInterval = 600;

	float cursorX = 0;

	float cursorY = 0;

	boolean cursorVisible = false;

	public int commitDelay = 500;

	/**
	 * Non-null only while a commit is scheduled; the handler nulls it before committing, and
	 * ACTION_DOWN cancels it.
	 */
	TimerTask commitTask;

	public List items = new ArrayList();

	/**
	 * Decides on ACTION_UP whether the touch places the cursor or schedules a commit.
	 */
	private boolean moved = false;

	Timer timer = new Timer(true);

	/**
	 * Built during construction, so messages sent from the timer thread run on the constructing
	 * thread's looper.
	 */
	Handler handler = new FingerTextHandler(this);

	TimerTask blinkTask = new BlinkTask(this);

	public FingerTextView(Context context) {
		super(context);

		startBlink();
	}

	public FingerTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		startBlink();
	}

	public void newLine() {
		items.add(cursorIndex, Integer.valueOf(10));
		cursorIndex++;
		redraw();
		invalidate();
	}

	public void addSpace() {
		items.add(cursorIndex, Integer.valueOf(32));
		cursorIndex++;
		redraw();
		invalidate();
	}

	/**
	 * A stroke whose maxX - minX is zero or less is dropped and only repaints; otherwise the
	 * letter is inserted before the cursor and the cursor moves past it.
	 */
	final void commitStroke() {
		if (maxX - minX <= 0) {
			invalidate();
			return;
		}
		JSONObject obj = super.toJson();

		items.add(cursorIndex, obj);
		cursorIndex++;
		points = new ArrayList();
		redraw();
		invalidate();
	}

	/**
	 * Removes the item at cursorIndex - 1, the one just before the cursor; with the cursor at 0
	 * nothing changes.
	 */
	public void deleteLast() {
		if (cursorIndex > 0) {
			cursorIndex--;
			items.remove(cursorIndex);
			redraw();
			invalidate();
		}
	}

	private void startBlink() {
		// The first toggle comes after blinkInterval (600 ms), then one every 600 ms.
		timer.schedule(blinkTask, blinkInterval, blinkInterval);
		strokeInProgress = true;
	}

	// the view leaves its window when its screen is destroyed: the timer stops blinking into it
	@Override
	protected void onDetachedFromWindow() {
		timer.cancel();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Paints gridDivisions - 1 ruling lines, then the cached words, then the cursor one row
		// tall, and the superclass drawing last.
		paint.setStrokeWidth(1);
		paint.setColor(0x55555555);
		float nl_height = getHeight() / (float)gridDivisions;

		for (int y = 1; y < gridDivisions; y++) {
			canvas
					.drawLine(3, nl_height * y, getWidth()-3,
							nl_height * y, paint);
		}

		// Builds the cache on the first draw when items exist but no bitmap has been made yet.
		if (items.size() > 0 && cacheBitmap == null) {
			redraw();
		}
		if (cacheBitmap != null) {
			canvas.drawBitmap(cacheBitmap, 0, 0, null);
		}

		paint.setStrokeWidth(4);
		paint.setColor(color);

		if (cursorVisible) {
			canvas.drawLine(cursorX, cursorY, cursorX, cursorY
					+ nl_height, paint);
		}

		super.onDraw(canvas);
	}

	// places the cursor at the last touch, or commits the stroke after a delay
	private void relayout() {
		// Walks items with row wrapping and stops at the first item whose right edge passes the
		// tap on the tapped row, or where that row ends; cursorIndex becomes that item's index.
		if (!moved) {
			points.clear();
			float nl_height = getHeight() / (float)gridDivisions;
			float letter_gap = nl_height * 0.1f;

			// Row of the tap: with rows of 50 px, lastY 120 gives row 2.
			int yLine = (int) (lastY / nl_height);
			int i = 0;
			float lineTop = 0;
			int line = 0;
			float position = 0;

			for (; i < items.size(); i++) {
				// Set before the item is measured, so a break leaves the cursor just before item
				// i.
				cursorX = position;
				cursorY = lineTop;
				JSONObject obj = null;
				if (items.get(i).getClass().equals(JSONObject.class)) {
					obj = (JSONObject) items.get(i);
				}
				if (obj != null) {
					float w = (float) (obj.optDouble("right") - obj
							.optDouble("left"))
							/ (float)gridDivisions;
					float left = (float) obj.optDouble("left") / (float)gridDivisions;
					// A letter that does not fit wraps; on the tapped row the walk stops instead,
					// putting the cursor at the end of that row.
					if (position + w + letter_gap * 2 > getWidth()) {
						if (yLine == line) {
							break;
						} else {
							line++;
							lineTop += nl_height;
							position = 0;
						}
					}
					position = position + w + letter_gap * 2;
					if (yLine == line && position > lastX) {
						break;
					}
				} else if (items.get(i).equals(Integer.valueOf(10))) {
					if (yLine == line) {
						break;
					} else {
						lineTop += nl_height;
						line++;
						position = 0;
					}
				} else if (items.get(i).equals(Integer.valueOf(32))) {
					// the same space width as drawWords
					position += (getWidth() / (float)gridDivisions);
					if (position > getWidth()) {
						if (yLine == line) {
							break;
						} else {
							lineTop += nl_height;
							line++;
							position = 0;
						}
					}
					if (yLine == line && position > lastX) {
						break;
					}
				}
			}
			// Running past every item leaves i at items.size(), so the cursor goes after the last
			// item at the final position.
			cursorIndex = i;
			if (items.size() == cursorIndex) {
				cursorX = position;
				cursorY = lineTop;
			}
		} else {
			// The timer thread runs the task, and CommitTask hands the commit back to the handler.
			commitTask = new CommitTask(this);
			timer.schedule(commitTask, commitDelay);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A down during a pending commit cancels it and leaves moved true, so this touch's up
			// schedules a fresh commit instead of moving the cursor.
			if (commitTask != null) {
				commitTask.cancel();
				commitTask = null;
			} else {
				moved = false;
			}
			break;
		case MotionEvent.ACTION_UP:
			relayout();
			break;
		case MotionEvent.ACTION_MOVE:
			// a move of 4 pixels or more counts as writing, not cursor placement
			if (Math.abs(x - lastX) >= 4 || Math.abs(y - lastY) >= 4) {
				moved = true;
			}
			break;
		}
		// The up of an unmoved touch is consumed here; every other event also reaches the
		// superclass.
		if (moved || event.getAction() != MotionEvent.ACTION_UP) {
			return super.onTouchEvent(event);
		} else {
			return true;
		}
	}

	// convert a list of strokes to JSON
	@Override
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("v", 2);
			// w and h record the view size, which renderToBitmap reads back as the layout space.
			json.put("w", getWidth());
			json.put("h", getHeight());

			JSONArray words = new JSONArray();
			json.put("words", words);

			for (int i = 0; i < items.size(); i++) {
				// Items go in unchanged, so letters stay objects and the codes stay integers.
				words.put(items.get(i));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Rows are height/gridDivisions tall with a gap of a tenth of a row. Each letter is scaled so
	 * its h fills a row and wraps when its width plus two gaps exceeds width. A 10 starts a new
	 * row and a 32 adds width/gridDivisions. Example: height 500 gives row 50 and gap 5, so a
	 * letter with h 200 and right-left 80 scales by 0.25, is 20 wide and advances 30. With
	 * calcTextSize nothing is drawn, so canvas and paint may be null. Returns the row count,
	 * starting at 1.
	 */
	public static int drawWords(Canvas canvas, Paint paint, List words,
			float width, float height, int cursorIndex,
			TextLayoutListener listener, boolean calcTextSize) {
		Matrix matrix = new Matrix();

		float nl_height = height / (float)gridDivisions;
		float letter_gap = nl_height * 0.1f;

		float cursorY = 0;
		float position = 0;
		float mx = 0;
		int lines = 1;

		for (int i = 0; i < words.size(); i++) {
			if (listener != null) {
				// Reports the pen position before item cursorIndex, ahead of any wrap for that
				// item.
				if (cursorIndex == i) {
					listener.onCursorPosition(position, cursorY);
				}
			}
			JSONObject obj = null;
			if (words.get(i).getClass().equals(JSONObject.class)) {
				obj = (JSONObject) words.get(i);
			}
			if (obj != null) {
				// scale letters to the notepad
				float letterScale = nl_height / (float) obj.optDouble("h");
				float ow = (float) (obj.optDouble("right") - obj
						.optDouble("left"))
						* letterScale;

				if (position + ow + letter_gap * 2 > width) {
					cursorY += nl_height;
					lines++;
					position = 0;
				}

				if (!calcTextSize) {
					matrix.reset();
					// move the letter to its place in the line
					matrix.preTranslate(position + letter_gap, cursorY);
					// scale the letter
					matrix.preScale(letterScale, letterScale);
					// Pre-concatenated, so it applies first: it moves the letter's left edge to 0
					// before scaling and placement.
					matrix.preTranslate(-(float) obj.optDouble("left"), 0);
					canvas.save();
					canvas.concat(matrix);
					drawJsonPoints(canvas, paint, obj.optJSONArray("points"),
							null, 3);
					canvas.restore();
				}
				position = position + ow + letter_gap * 2;
				if (position > mx) {
					mx = position;
				}
			} else if (words.get(i).equals(Integer.valueOf(10))) {
				position = 0;
				lines++;
				cursorY += nl_height;
			} else if (words.get(i).equals(Integer.valueOf(32))) {
				position += (width / (float)gridDivisions);
				if (position > width) {
					cursorY += nl_height;
					lines++;
					position = 0;
				}
				if (position > mx) {
					mx = position;
				}
			}
		}

		// A cursor at the end of the list is reported after the loop, at the final pen position.
		if (words.size() == cursorIndex && listener != null) {
			listener.onCursorPosition(position, cursorY);
		}
		
		if (listener != null) {
			// mx is the widest pen position reached on any row.
			listener.onLayoutMeasured(mx, lines);
		}
		return lines;
	}
	
	/**
	 * Same layout as the List overload, reading the words of a toJson result.
	 */
	public static int drawWords(Canvas canvas, Paint paint, JSONArray words,
			float width, float height, int cursorIndex,
			TextLayoutListener listener, boolean calcTextSize) {
		Matrix matrix = new Matrix();

		float nl_height = height / (float)gridDivisions;
		float letter_gap = nl_height * 0.1f;

		float cursorY = 0;
		float position = 0;
		float mx = 0;
		int lines = 1;

		for (int i = 0; i < words.length(); i++) {
			if (listener != null) {
				if (cursorIndex == i) {
					listener.onCursorPosition(position, cursorY);
				}
			}
			JSONObject obj = null;
			if (words.opt(i).getClass().equals(JSONObject.class)) {
				obj = (JSONObject) words.opt(i);
			}
			if (obj != null) {
				// scale letters to the notepad
				float letterScale = nl_height / (float) obj.optDouble("h");
				float ow = (float) (obj.optDouble("right") - obj
						.optDouble("left"))
						* letterScale;

				if (position + ow + letter_gap * 2 > width) {
					cursorY += nl_height;
					lines++;
					position = 0;
				}

				if (!calcTextSize) {
					matrix.reset();
					// move the letter to its place in the line
					matrix.preTranslate(position + letter_gap, cursorY);
					// scale the letter
					matrix.preScale(letterScale, letterScale);
					matrix.preTranslate(-(float) obj.optDouble("left"), 0);
					canvas.save();
					canvas.concat(matrix);
					drawJsonPoints(canvas, paint, obj.optJSONArray("points"),
							null, 3);
					canvas.restore();
				}
				position = position + ow + letter_gap * 2;
				if (position > mx) {
					mx = position;
				}
			} else if (words.opt(i).equals(Integer.valueOf(10))) {
				position = 0;
				lines++;
				cursorY += nl_height;
			} else if (words.opt(i).equals(Integer.valueOf(32))) {
				position += (width / (float)gridDivisions);
				if (position > width) {
					cursorY += nl_height;
					lines++;
					position = 0;
				}
				if (position > mx) {
					mx = position;
				}
			}
		}

		if (words.length() == cursorIndex && listener != null) {
			listener.onCursorPosition(position, cursorY);
		}
		
		if (listener != null) {
			listener.onLayoutMeasured(mx, lines);
		}
		return lines;
	}

	@Override
	public void onCursorPosition(float x, float y) {
		cursorX = x;
		cursorY = y;
	}

	@Override
	public void onLayoutMeasured(float width, int lines) {
	}

	private void redraw() {
		// Erasing to the fresh bitmap's first pixel returns the cache to its blank starting state
		// before the words are redrawn.
		if (cacheBitmap == null) {
			cacheBitmap = Bitmap.createBitmap(getWidth(), getHeight(),
					Bitmap.Config.ARGB_4444);
			clearColor = cacheBitmap.getPixel(0, 0);
			bitmapCanvas = new Canvas(cacheBitmap);
		}
		cacheBitmap.eraseColor(clearColor);
		drawWords(bitmapCanvas, paint, items, getWidth(), getHeight(),
				cursorIndex, this, false);
	}

	/**
	 * Lays out in the stored w/h space and scales the canvas by width/w. The height is rows times
	 * the scaled row height, capped at the page height, plus 20 px with 10 at the top. Example: w
	 * 480, h 800 and width 240 give useheight 400 and rows of 40, so three rows make a 140 px
	 * bitmap.
	 */
	public static Bitmap renderToBitmap(Context context, JSONObject data,
			int width) {
		float dowidth = (float) data.optDouble("w");
		float doheight = (float) data.optDouble("h");
		JSONArray words = data.optJSONArray("words");

		int useheight = (int) (width * (doheight / dowidth));
		// Integer division happens before the float conversion, so a useheight of 405 gives 40.
		float lnHeight = useheight / gridDivisions;
		
		float totalHeight = drawWords(null, null, words, dowidth, doheight, 0, null,
				true) * lnHeight;
		
		Bitmap bitmap = Bitmap.createBitmap(width,
				(int) (totalHeight > useheight ? useheight : totalHeight) + 20,
				Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(bitmap);
		canvas.save();
		canvas.translate(0, 10);
		canvas.scale(width / dowidth, width / dowidth);
		drawWords(canvas, createPaint(1, 1.0f), words, dowidth, doheight, 0, null,
				false);
		canvas.restore();
		
		return bitmap;
	}
}
