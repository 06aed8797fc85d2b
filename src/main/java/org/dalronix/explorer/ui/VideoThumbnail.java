/*
 * Adds a caption box in the bottom-right corner and an optional centred play icon to the
 * selectable image. The paints and icon are static, built once and shared, and showIcon switches
 * the icon for every thumbnail at once. onDraw paints the parent's image and check box first, then
 * the caption and icon on top, and draws neither without a label.
 */
package org.dalronix.explorer.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import org.dalronix.explorer.R;

public class VideoThumbnail extends SelectableImageView {

    private static Paint foregroundPaint;
    private static Paint backgroundPaint;
    private static Drawable playIcon;

    private static boolean showIcon;

    private String label;

    public VideoThumbnail(Context context) {
        super(context);
        init();
    }

    public VideoThumbnail(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VideoThumbnail(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public static void setShowIcon(boolean showIcon) {
        VideoThumbnail.showIcon = showIcon;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    void init() {
        super.init();
        if (foregroundPaint == null) {
            foregroundPaint = new Paint();
            foregroundPaint.setColor(Color.LTGRAY);
            foregroundPaint.setAntiAlias(true);
            foregroundPaint.setTextSize(50);
            foregroundPaint.setTextAlign(Paint.Align.RIGHT);
        }
        if (backgroundPaint == null) {
            backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            backgroundPaint.setStyle(Paint.Style.FILL);
            backgroundPaint.setColor(Color.BLACK);
        }
        if (playIcon == null) {
            playIcon = getResources().getDrawable(R.drawable.ic_play_circle, null);
            playIcon.setTint(Color.LTGRAY);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (label != null) {
            float textWidth = foregroundPaint.measureText(label);
            int width = getWidth();
            int height = getHeight();
            // Text is right-aligned at width - 10. The black box pads it 2 px on each side and
            // spans height - 60 to height - 10, matching the 50 px text size.
            float left = width - 10 - textWidth;
            float bottom = height - 10;
            canvas.drawRect(left - 2, bottom - 50, left + textWidth + 2, bottom, backgroundPaint);
            canvas.drawText(label, width - 10, height - 20, foregroundPaint);
            if (showIcon) {
                // Half-size is width/8 but at least 48: a 300 px wide view gives a 96 px icon, and
                // an 800 px one a 200 px icon.
                int d = Math.max(48, width / 8);
                playIcon.setBounds(width / 2 - d, height / 2 - d, width / 2 + d, height / 2 + d);
                playIcon.draw(canvas);
            }
        }
    }
}
