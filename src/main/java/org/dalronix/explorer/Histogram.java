/*
 * Turns the grid passed to setData into a histogram of pixel share per temperature bin and draws
 * it. setData finds the smallest and largest value in the inherited data grid, counts values into
 * bins of the inherited resolution width, then turns each bin's sum into its mean value and its
 * count into a percentage of all cells. draw lays out a framed plot area, tick marks and axis
 * titles, then draws one bar per bin with its mean temperature above it. It draws nothing while
 * the minimum equals the maximum.
 */
package org.dalronix.explorer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class Histogram extends OverlayGraph {
	private float minimumX = 0;
    private float maximumX = 0;
    private float minimumY = 0;
    private float maximumY = 100;
    private int graphWidth;
    private int marginBottom = 120;
    private int marginLeft = 150;
    private int marginRight = 50;
    private int marginTop = 50;
    private int graphHeight;
    private String titleAxisX = "Temperature";
    private String titleAxisY = "Pixels (%)";
    /**
     * Pixel width the X axis title is fitted to and centred with.
     */
    private int desireTitleLength = 250;
    private int numberOfTickmarksX = 10;
    private int numberOfTickmarksY = 10;

    private float[] binAverage;
	private float[] binWeight;

	private Paint windowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public Histogram() {
		windowPaint.setStyle(Paint.Style.STROKE);
		windowPaint.setColor(Color.LTGRAY);
	}

	@Override
	public void setData(int[] rawData, int width, int height) {
		super.setData(rawData, width, height);

		// Starting from opposite extremes lets the first value replace both bounds.
		minimumX = Float.MAX_VALUE;
		maximumX = -Float.MAX_VALUE;

		for(int i = 0; i < nx; i++) {
		    for(int j = 0; j < ny; j++) {
				final float x = data[i][j];

				if(x > maximumX)
					maximumX = x;
                if(x < minimumX)
					minimumX = x;
			}
		}

		// One bin per resolution step plus one so the maximum has a slot, e.g. range 20.0 to 25.3
		// with resolution 0.5 gives (int)10.6 + 1 = 11 bins, and 25.3 lands in bin 10.
		final int dx = (int) ((maximumX - minimumX) / resolution) + 1;
		binWeight = new float[dx];
		binAverage = new float[dx];

		for(int i = 0; i < nx; i++) {
		    for(int j = 0; j < ny; j++) {
				final float x = data[i][j];
				final int index = (int) ((x - minimumX) / resolution);
				binWeight[index]++;
				binAverage[index] += x;
			}
		}

		// Converts counts to percent of all cells, e.g. a 100 by 80 grid gives 0.0125, so a bin of
		// 400 cells becomes 5.
		final float norm = 100.0f / (nx * ny);

        for(int i = 0; i < dx; i++) {
			// Empty bins are skipped, avoiding a division by zero and leaving their average at 0.
			if (binWeight[i] > 0) {
				binAverage[i] /= binWeight[i];
				binWeight[i] *= norm;
			}
		}
	}

	public void draw(Canvas canvas) {
		// Also true before any setData, when both are still 0.
		if(minimumX == maximumX) return; // nothing to draw

		final int width = canvas.getWidth();
		final int height = canvas.getHeight();

		// Height of an area with the grid's aspect at full canvas width, centred by splitting the
		// leftover height; e.g. width 1000, nx 160, ny 120 gives 750, and height 1200 leaves a gap
		// of 225 above and below.
		final int plotHeight = (int) ((float) width * ny / nx);
		final int gap = (height - plotHeight) / 2;
		final int top = gap + this.marginTop;
		final int bottom = gap + this.marginBottom;

		canvas.drawRect(marginLeft, top, width - marginRight, height - bottom, windowPaint);

		graphWidth = width - marginLeft - marginRight;
		graphHeight = height - top - bottom;

		// Rebuilt on every draw so a unit switch shows on the next frame.
		titleAxisX = "Temperature (°" + (MainActivity.useFahrenheit ? "F" : "C") + ")";

		final float minimum = MainActivity.useFahrenheit ? Util.toFahrenheit(minimumX) : minimumX;
		final float maximum = MainActivity.useFahrenheit ? Util.toFahrenheit(maximumX) : maximumX;

		final float dx = (float) graphWidth / numberOfTickmarksX;

		for(int i = 0; i <= numberOfTickmarksX; i++) {
			final float x = marginLeft + i * dx;
			canvas.drawLine(x, height - bottom - 10, x, height - bottom, linePaint);
			// Labels step linearly from minimum to maximum, e.g. 20 to 30 with ten ticks gives 20,
			// 21, ... 30.
			String value = LineChart.formatter.format((maximum - minimum) * i / numberOfTickmarksX + minimum);
			Util.fitTextToHeight(textPaint, 20, value);
			canvas.drawText(value, x - textPaint.measureText(value) / 2, height - bottom + 35, textPaint);
		}

		canvas.drawText(titleAxisX, marginLeft + (graphWidth - desireTitleLength) / 2, height - bottom + 90, Util.fitTextToWidth(textPaint, desireTitleLength, titleAxisX));

		// Rotates around the left margin's middle to draw the Y title vertically, then rotates
		// back so later drawing is upright.
		canvas.rotate(-90, marginLeft / 2, height / 2);

		canvas.drawText(titleAxisY, marginLeft / 2 - 100, height / 2, textPaint);

		canvas.rotate(90, marginLeft / 2, height / 2);

		final float dy = (float) graphHeight / numberOfTickmarksY;

		for(int j = 0; j <= numberOfTickmarksY; j++) {
			final float y = top + j * dy;
			canvas.drawLine(marginLeft, y, marginLeft + 10, y, linePaint);
			// Counts down from the top, so the top tick shows maximumY (100) and the bottom
			// minimumY (0).
			final String value = (int) ((numberOfTickmarksY - j) * (maximumY - minimumY) / numberOfTickmarksY + minimumY) + "";
			Util.fitTextToHeight(textPaint, 20, value);
			canvas.drawText(value, marginLeft - textPaint.measureText(value) - 15, y + 10, textPaint);
		}

		if(binWeight != null) {
			final float width0 = (float) graphWidth / binWeight.length;
			// Pixels per percentage point; e.g. a 580 pixel plot over 0 to 100 gives 5.8, so a 5
			// percent bin is 29 pixels tall.
			final float height0 = (height - bottom - top) / (maximumY - minimumY);

			for(int i = 0; i < binWeight.length; i++) {
				final float y0 = height - bottom;
				final float y1 = y0 - binWeight[i] * height0;
				canvas.drawRect(marginLeft + i * width0, y1, marginLeft + (i + 1) * width0, y0, solidPaint);
				if (binWeight[i] == 0)
					continue; // an empty bin has no mean temperature to print
				final String value = MainActivity.formatTemperatureOneDecimal(binAverage[i]);
				canvas.drawText(value, marginLeft + (i + 0.5f) * width0 - textPaint.measureText(value) / 2, y1 - 20, textPaint);
			}
		}
	}
}
