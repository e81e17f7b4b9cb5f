/*
 * Records finger drawing as a list of JSON point objects and redraws it from that list. It can
 * also export the list, with the view size and point bounds, as JSON, or render stored JSON into a
 * bitmap. Touch events append down, move and up points, tagged with action codes 1, 0 and 3.
 * onDraw replays the list through drawPoints, which smooths moves into curves, rebuilds the
 * bounding box through this view's StrokeListener callbacks and returns where the last stroke
 * began so that undo can trim it.
 */
package com.kd128.driftbottle.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FingerPictureView extends View implements StrokeListener {
    /**
     * Each entry is a JSONObject holding x and y, plus a for down and up points; down points may
     * also hold c and w.
     */
    public List points;
    /**
     * Index of the first point of the last stroke, set on every draw; -1 means there is none.
     */
    public int strokeStart;
    public float lastX, lastY;
    int color;
    /**
     * Bounding box of the drawn points, reset and refilled on every draw; toJson exports it.
     */
    float strokeWidth, minX, maxX, minY, maxY;
    boolean strokeInProgress;
    protected Paint paint;

    public FingerPictureView(Context context) {
        super(context);
        points = new ArrayList();
        strokeStart = -1;
        color = 0xff000000;
        minX = Float.MAX_VALUE;
        maxX = Float.MIN_VALUE;
        minY = Float.MAX_VALUE;
        maxY = Float.MIN_VALUE;
        strokeInProgress = false;
        // strokeWidth is still 0 at this point. During drawing, width and colour come from each
        // stroke's first point.
        paint = createPaint(color, strokeWidth);
    }

    public FingerPictureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        points = new ArrayList();
        strokeStart = -1;
        color = 0xff000000;
        minX = Float.MAX_VALUE;
        maxX = Float.MIN_VALUE;
        minY = Float.MAX_VALUE;
        maxY = Float.MIN_VALUE;
        strokeInProgress = false;
        paint = createPaint(color, strokeWidth);
    }

    public static Paint createPaint(int color, float width) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(color);
        paint.setStrokeWidth(width);
        return paint;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (w > 0 && h > 0) {
            // Stroke width becomes 2% of the height, e.g. 10 for a height of 500, and applies only
            // to points added afterwards.
            setWidth(h * 0.02F);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        strokeStart = drawPoints(canvas, paint, points, this, 1.0F);
    }

    void addPoint(int action, float x, float y, int color, float width) {
        JSONObject point = new JSONObject();
        try {
            // Move points leave out a, which optInt reads back as 0, the move code.
            if (action != 0) {
                point.put("a", action);
            }
            if (action == 1) {
                if (strokeStart == -1 || !strokeInProgress) {
                    point.put("c", color);
                    point.put("w", width);
                    strokeStart = points.size() - 1;
                }
            }
            point.put("x", x);
            point.put("y", y);
            points.add(point);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                addPoint(1, x, y, color, strokeWidth);
                lastX = x;
                lastY = y;
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                addPoint(3, x, y, color, strokeWidth);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(x - lastX);
                float dy = Math.abs(y - lastY);
                // Moves under 4 px on both axes since the last recorded point are dropped. From
                // (100,100), a move to (102,103) is skipped, while (104,101) is recorded and
                // becomes the new reference.
                if (dx >= 4.0F || dy >= 4.0F) {
                    addPoint(0, x, y, color, strokeWidth);
                    lastX = x;
                    lastY = y;
                    invalidate();
                    break;
                }
        }
        return true;
    }

    public void undo() {
        // Removes points from the end back to and including strokeStart, and removes nothing when
        // strokeStart is -1. For example, 12 points with the last stroke starting at 7 leave 7
        // points.
        while (points.size() > strokeStart && strokeStart >= 0) {
            points.remove(points.size() - 1);
        }
        // At 0 the list is now empty, so the index is reset at once; otherwise the next draw
        // recomputes it.
        if (strokeStart == 0)
            strokeStart = -1;
        invalidate();
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setWidth(float width) {
        strokeWidth = width;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        JSONArray pointArray;
        try {
            json.put("v", 1);
            json.put("w", getWidth());
            json.put("h", getHeight());
            json.put("top", minY);
            json.put("bottom", maxY);
            json.put("left", minX);
            json.put("right", maxX);
            pointArray = new JSONArray();
            json.put("points", pointArray);
            for (int i = 0; i < points.size(); i++) {
                pointArray.put(points.get(i));
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return json;
        }
        return json;
    }

    public static int drawPoints(Canvas canvas, Paint paint, List points, StrokeListener strokeListener, float scale) {
        Path path = new Path();
        float prevX = 0.0F;
        float prevY = 0.0F;
        int strokeStart = -1;
        // Resetting the listener's bounds first means every replay rebuilds them from scratch.
        if (strokeListener != null) strokeListener.onStrokeEnd();
        for (int i = 0; i < points.size(); i++) {
            JSONObject point = (JSONObject) points.get(i);
            float x = (float) point.optDouble("x");
            float y = (float) point.optDouble("y");
            byte action = (byte) point.optInt("a");
            if (strokeListener != null) strokeListener.onPointAdded(x, y);
            if (action == 1) {
                if (point.has("w"))
                    paint.setStrokeWidth((float) point.optDouble("w") * scale);
                if (point.has("c"))
                    paint.setColor(point.optInt("c"));
                path.moveTo(x, y);
                strokeStart = i;
            } else if (action == 0) {
                // The previous point serves as the control point and the midpoint as the end,
                // which smooths the line. From (0,0) to (10,4) the curve ends at (5,2), and the
                // next point continues from there.
                path.quadTo(prevX, prevY, (x + prevX) / 2F, (y + prevY) / 2F);
            } else if (action == 3) {
                // An up point finishes with a straight line to the last position, then draws and
                // clears the path, so the next stroke can use its own paint settings.
                path.lineTo(x, y);
                canvas.drawPath(path, paint);
                path.reset();
            }
            prevX = x;
            prevY = y;
        }

        // Draws a stroke that has no up point yet, so a line shows while the finger is still down.
        if (!path.isEmpty())
            canvas.drawPath(path, paint);
        return strokeStart;
    }

    /**
     * Performs the same replay as drawPoints over a JSONArray, but reads coordinates as whole
     * numbers and leaves unclosed strokes undrawn.
     */
    public static int drawJsonPoints(Canvas canvas, Paint paint, JSONArray points, StrokeListener strokeListener, float scale) {
        Path path = new Path();
        float prevX = 0.0F;
        float prevY = 0.0F;
        int strokeStart = -1;
        if (strokeListener != null)
            strokeListener.onStrokeEnd();
        for (int i = 0; i < points.length(); i++) {
            JSONObject point = points.optJSONObject(i);
            int x = point.optInt("x");
            int y = point.optInt("y");
            byte action = (byte) point.optInt("a");
            if (strokeListener != null)
                strokeListener.onPointAdded(x, y);
            if (action == 1) {
                if (point.has("w"))
                    paint.setStrokeWidth((float) point.optDouble("w") * scale);
                if (point.has("c"))
                    paint.setColor(point.optInt("c"));
                path.moveTo(x, y);
                strokeStart = i;
            } else if (action == 0)
                path.quadTo(prevX, prevY, (x + prevX) / 2.0F, (y + prevY) / 2.0F);
            else if (action == 3) {
                path.lineTo(x, y);
                canvas.drawPath(path, paint);
                path.reset();
            }
            prevX = x;
            prevY = y;
        }

        return strokeStart;
    }

    @Override
    public void onStrokeEnd() {
        minX = Float.MAX_VALUE;
        maxX = Float.MIN_VALUE;
        minY = Float.MAX_VALUE;
        maxY = Float.MIN_VALUE;
    }

    /**
     * Widens the box to include the point, so after a reset the first point sets minX and minY.
     */
    @Override
    public void onPointAdded(float x, float y) {
        if (x > maxX)
            maxX = x;
        if (x < minX)
            minX = x;
        if (y > maxY)
            maxY = y;
        if (y < minY)
            minY = y;
    }

    /**
     * Renders a stored drawing at the given width, scaled evenly and cropped to the stored top and bottom
     * bounds with 10 px margins above and below.
     */
    public static Bitmap renderBitmap(Context context, JSONObject json, int width) {
        float storedWidth = (float) json.optDouble("w");
        float storedHeight = (float) json.optDouble("h");
        JSONArray points = json.optJSONArray("points");
        float top = (float) json.optDouble("top");
        float bottom = (float) json.optDouble("bottom");
        // For example, a target width of 360 from a stored width of 720, height of 1000, top of
        // 200 and bottom of 500 gives scale 0.5, height 150 and a 360 by 170 bitmap.
        float scale = (float) width / storedWidth;
        float height = (bottom - top) * scale;
        // Fall back to the full scaled height when the stored bounds are unusable
        if (height < 0.0F || height > scale * storedHeight)
            height = scale * storedHeight;
        Bitmap bitmap = Bitmap.createBitmap(width, (int) height + 20, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bitmap);
        canvas.save();
        // The order matters: the 10 px margin is in output pixels, then the canvas is scaled, then
        // it shifts by top in stored units, so the drawing's top lands at y 10.
        canvas.translate(0.0F, 10F);
        canvas.scale(scale, scale);
        canvas.translate(0.0F, -top);
        // The width scale stays at 1 because the canvas scale already shrinks widths along with
        // the coordinates.
        drawJsonPoints(canvas, createPaint(1, 1.0F), points, null, 1.0F);
        canvas.restore();
        return bitmap;
    }


}
