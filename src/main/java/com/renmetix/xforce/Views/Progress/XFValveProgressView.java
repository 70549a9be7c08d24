package com.renmetix.xforce.Views.Progress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.renmetix.xforce.D;
import com.renmetix.xforce.XFColor;
import com.renmetix.xforce.XFFontProvider;

/**
 * Round gauge of the valve opening: a red arc over a dark ring with the percentage in the middle.
 * Without a valid reading the ring turns grey and shows "--".
 */
public class XFValveProgressView extends View {

    public enum Size {
        REGULAR,
        COMPACT,
        GEO
    }

    private int percentage = 0;
    private boolean uncalibrated = true;
    private int reduceSizeBy = 0;
    private int diameter;

    private Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF arcBounds = new RectF();

    public XFValveProgressView(Context context, Size size) {
        super(context);

        // Used until the parent offers a size; the geo gauge sits between two 48 px buttons.
        if (size == Size.REGULAR) {
            diameter = D.pxInt(220);
        } else if (size == Size.COMPACT) {
            diameter = D.pxInt(140);
        } else {
            diameter = D.pxInt(64);
        }

        ringPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setColor(XFColor.APP_RED);
        textPaint.setColor(XFColor.WHITE_SMOKE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(XFFontProvider.getOswaldLight());
    }

    /**
     * The width offered is shared with controls beside the gauge; this much is left for them.
     */
    public void setReduceSizeBy(int px) {
        reduceSizeBy = px;
    }

    /**
     * Called from the parent's onMeasure. The height can be 0 or less when the other controls
     * take all of it, and then the gauge gets no room.
     */
    public void setBestSizeForHeight(int availableHeight, int availableWidth) {
        diameter = Math.max(0, Math.min(availableHeight, availableWidth - reduceSizeBy));
    }

    public void setPercentage(int percent) {
        percentage = Math.max(0, Math.min(100, percent));
        uncalibrated = false;
        invalidate();
    }

    public void setUncalibrated() {
        uncalibrated = true;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(diameter, widthMeasureSpec), resolveSize(diameter, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        if (size <= 0) {
            return;
        }

        float stroke = size / 12;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = (size - stroke) / 2;
        ringPaint.setStrokeWidth(stroke);
        arcPaint.setStrokeWidth(stroke);
        arcBounds.set(cx - radius, cy - radius, cx + radius, cy + radius);

        ringPaint.setColor(uncalibrated ? XFColor.XF_GREY : XFColor.MATT_BLACK);
        canvas.drawOval(arcBounds, ringPaint);

        String text = "--";
        if (!uncalibrated) {
            // 0 % is a closed valve: the arc starts at the top and runs clockwise.
            canvas.drawArc(arcBounds, -90, percentage * 3.6f, false, arcPaint);
            text = percentage + "%";
        }

        textPaint.setTextSize(size / 4);
        canvas.drawText(text, cx, cy - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
    }
}
