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
    public List points;
    public int strokeStart;
    public float lastX, lastY;
    int color;
    float strokeWidth, minX, maxX, minY, maxY;
    boolean strokeInProgress;
    protected Paint paint;

    public FingerPictureView(Context context) {
        super(context);
        points = new ArrayList();
        strokeStart = -1;
        color = 0xff000000;
        minX = Float.MAX_VALUE;
        // Float.MIN_VALUE is the smallest positive float, not the most negative, so maxX and maxY
        // start near zero.
        maxX = Float.MIN_VALUE;
        minY = Float.MAX_VALUE;
        maxY = Float.MIN_VALUE;
        strokeInProgress = false;
        paint = createPaint(color, strokeWidth);
    }

    public FingerPictureView(Context context, AttributeSet attributeset) {
        super(context, attributeset);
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

    public static Paint createPaint(int i, float f) {
        Paint paint1 = new Paint();
        paint1.setAntiAlias(true);
        paint1.setDither(true);
        paint1.setStyle(android.graphics.Paint.Style.STROKE);
        paint1.setStrokeJoin(android.graphics.Paint.Join.ROUND);
        paint1.setStrokeCap(android.graphics.Paint.Cap.ROUND);
        paint1.setColor(i);
        paint1.setStrokeWidth(f);
        return paint1;
    }

    @Override
    protected void onSizeChanged(int i, int j, int k, int l) {
        if (i > 0 && j > 0) {
            // Stroke width follows the view height, e.g. 500 px gives 10 px; the paint is not
            // updated, only the width saved with new strokes.
            setWidth((float) j * 0.02F);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Drawing rebuilds the bounds through this listener and returns the start index of the
        // last stroke, which undo uses.
        strokeStart = drawPoints(canvas, paint, points, this, 1.0F);
    }

    /**
     * Action 1 starts a stroke and saves its colour and width, 0 is a move, 3 ends the stroke; a
     * point with action 0 has no "a" key and reads back as 0.
     */
    void addPoint(int i, float f, float f1, int j, float f2) {
        JSONObject jsonobject = new JSONObject();
        try {
            if (i != 0) {
                jsonobject.put("a", i);
            }
            if (i == 1) {
                if (strokeStart == -1 || !strokeInProgress) {
                    jsonobject.put("c", j);
                    jsonobject.put("w", f2);
                    // Set to the index before the new point; onDraw replaces it with the real
                    // start index.
                    strokeStart = points.size() - 1;
                }
            }
            jsonobject.put("x", f);
            jsonobject.put("y", f1);
            points.add(jsonobject);
        } catch (JSONException jsonexception) {
            jsonexception.printStackTrace();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionevent) {
        int i = (int) motionevent.getX();
        int j = (int) motionevent.getY();
        switch (motionevent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                addPoint(1, i, j, color, strokeWidth);
                lastX = i;
                lastY = j;
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                addPoint(3, i, j, color, strokeWidth);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                float f = Math.abs((float) i - lastX);
                float f1 = Math.abs((float) j - lastY);
                // Moves under 4 px on both axes are dropped to keep the point list short.
                if (f >= 4.0F || f1 >= 4.0F) {
                    addPoint(0, i, j, color, strokeWidth);
                    lastX = i;
                    lastY = j;
                    invalidate();
                    break;
                }
        }
        return true;
    }

    /**
     * Removes points from strokeStart to the end, meaning the last stroke; a value of -1 removes
     * nothing.
     */
    public void undo() {
        while (points.size() > strokeStart && strokeStart >= 0) {
            points.remove(points.size() - 1);
        }
        if (strokeStart == 0)
            strokeStart = -1;
        invalidate();
    }

    public void setColor(int hasColorAlpha) {
        color = hasColorAlpha;
    }

    public void setWidth(float s) {
        strokeWidth = s;
    }

    /**
     * The bounds come from the last draw pass, so they are only current after onDraw has run.
     */
    public JSONObject toJson() {
        JSONObject jsonobject = new JSONObject();
        JSONArray jsonarray;
        try {
            jsonobject.put("v", 1);
            jsonobject.put("w", getWidth());
            jsonobject.put("h", getHeight());
            jsonobject.put("top", minY);
            jsonobject.put("bottom", maxY);
            jsonobject.put("left", minX);
            jsonobject.put("right", maxX);
            jsonarray = new JSONArray();
            jsonobject.put("points", jsonarray);
            for (int i = 0; i < points.size(); i++) {
                jsonarray.put(points.get(i));
            }

        } catch (JSONException jsonexception) {
            jsonexception.printStackTrace();
            return jsonobject;
        }
        return jsonobject;
    }

    /**
     * Moves are smoothed with quadratic curves through the midpoints of successive points. An
     * unfinished final stroke is still drawn. Returns the index of the last stroke start, or -1.
     */
    public static int drawPoints(Canvas canvas, Paint paint1, List points, StrokeListener strokeListener, float ss) {
        Path path = new Path();
        float f = 0.0F;
        float f1 = 0.0F;
        int i = -1;
        if (strokeListener != null) strokeListener.onStrokeEnd();
        for (int j = 0; j < points.size(); j++) {
            JSONObject jsonobject = (JSONObject) points.get(j);
            float f2 = (float) jsonobject.optDouble("x");
            float f3 = (float) jsonobject.optDouble("y");
            byte byte0 = (byte) jsonobject.optInt("a");
            if (strokeListener != null) strokeListener.onPointAdded(f2, f3);
            if (byte0 == 1) {
                if (jsonobject.has("w"))
                    paint1.setStrokeWidth((float) jsonobject.optDouble("w") * ss);
                if (jsonobject.has("c"))
                    paint1.setColor(jsonobject.optInt("c"));
                path.moveTo(f2, f3);
                i = j;
            } else if (byte0 == 0) {
                path.quadTo(f, f1, (f2 + f) / 2F, (f3 + f1) / 2F);
            } else if (byte0 == 3) {
                path.lineTo(f2, f3);
                canvas.drawPath(path, paint1);
                path.reset();
            }
            f = f2;
            f1 = f3;
        }

        if (!path.isEmpty())
            canvas.drawPath(path, paint1);
        return i;
    }

    /**
     * Same as drawPoints but reads from a JSONArray and truncates coordinates to ints; an
     * unfinished final stroke is not drawn.
     */
    public static int drawJsonPoints(Canvas canvas, Paint paint1, JSONArray jsonarray, StrokeListener strokelistener, float f) {
        Path path = new Path();
        float f1 = 0.0F;
        float f2 = 0.0F;
        int i = -1;
        if (strokelistener != null)
            strokelistener.onStrokeEnd();
        for (int j = 0; j < jsonarray.length(); j++) {
            JSONObject jsonobject = jsonarray.optJSONObject(j);
            int k = jsonobject.optInt("x");
            int l = jsonobject.optInt("y");
            byte byte0 = (byte) jsonobject.optInt("a");
            if (strokelistener != null)
                strokelistener.onPointAdded(k, l);
            if (byte0 == 1) {
                if (jsonobject.has("w"))
                    paint1.setStrokeWidth((float) jsonobject.optDouble("w") * f);
                if (jsonobject.has("c"))
                    paint1.setColor(jsonobject.optInt("c"));
                path.moveTo(k, l);
                i = j;
            } else if (byte0 == 0)
                path.quadTo(f1, f2, ((float) k + f1) / 2.0F, ((float) l + f2) / 2.0F);
            else if (byte0 == 3) {
                path.lineTo(k, l);
                canvas.drawPath(path, paint1);
                path.reset();
            }
            f1 = k;
            f2 = l;
        }

        return i;
    }

    @Override
    public void onStrokeEnd() {
        minX = Float.MAX_VALUE;
        maxX = Float.MIN_VALUE;
        minY = Float.MAX_VALUE;
        maxY = Float.MIN_VALUE;
    }

    @Override
    public void onPointAdded(float f, float f1) {
        if (f > maxX)
            maxX = f;
        if (f < minX)
            minX = f;
        if (f1 > maxY)
            maxY = f1;
        if (f1 < minY)
            minY = f1;
    }

    /**
     * Renders a stored drawing at width i, scaled evenly and cropped to the stored top and bottom
     * bounds with 10 px margins above and below.
     */
    public static Bitmap renderBitmap(Context context, JSONObject jsonobject, int i) {
        float f = (float) jsonobject.optDouble("w");
        float f1 = (float) jsonobject.optDouble("h");
        JSONArray jsonarray = jsonobject.optJSONArray("points");
        float f2 = (float) jsonobject.optDouble("top");
        float f3 = (float) jsonobject.optDouble("bottom");
        // Scale factor from stored width to output width, e.g. 400/800 gives 0.5.
        float f4 = (float) i / f;
        float f5 = (f3 - f2) * f4;
        // Fall back to the full scaled height when the stored bounds are unusable
        if (f5 < 0.0F || f5 > f4 * f1)
            f5 = f4 * f1;
        Bitmap bitmap = Bitmap.createBitmap(i, (int) f5 + 20, android.graphics.Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bitmap);
        canvas.save();
        canvas.translate(0.0F, 10F);
        canvas.scale(f4, f4);
        // Moving up by the top bound puts the highest point at the top margin.
        canvas.translate(0.0F, -f2);
        drawJsonPoints(canvas, createPaint(1, 1.0F), jsonarray, null, 1.0F);
        canvas.restore();
        return bitmap;
    }


}
