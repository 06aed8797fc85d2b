/*
 * Robolectric tests that drive a streaming main screen through touches, long-press menus and popup
 * menus, then check the thermometers and rulers placed on the thermal image and the line chart
 * drawn from their readings. Helpers from MainScreenTest start streaming, send single touches,
 * pick menu items and render the screen to a bitmap. Here, live lets timed samples build up, while
 * drag and pinch compose longer touch sequences. Each test starts from streaming(), places points
 * from the image's vertical offset and actual height so they land inside the picture, and asserts
 * either on model getters or on pixel colours of the rendered bitmap.
 */
package org.dalronix.explorer;

import static org.dalronix.explorer.MainScreenTest.clickLatestPopup;
import static org.dalronix.explorer.MainScreenTest.longPress;
import static org.dalronix.explorer.MainScreenTest.popup;
import static org.dalronix.explorer.MainScreenTest.screen;
import static org.dalronix.explorer.MainScreenTest.streaming;
import static org.dalronix.explorer.MainScreenTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.dalronix.explorer.ui.RangeSeekBar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;

/** Main screen jobs 5 and 6 (issue 6): thermometers and rulers, graphs and their settings. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h800dp-xhdpi")
public class MeasureGraphTest {

    /**
     * Runs the main looper alongside the wall clock: the app times its graph samples with
     * System.currentTimeMillis, which Robolectric leaves on the real clock.
     */
    static void live(long millis) throws InterruptedException {
        // The loop stops by the wall clock, not by a pass count. Each pass hands 115 to
        // AppDriver.idle and then sleeps 50 ms of real time, so how many passes fit in the window
        // depends on how long idle takes.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            AppDriver.idle(115);
            Thread.sleep(50);
        }
    }

    /** Drags with one finger; the screen is drawn on the way, as the display does. */
    private static void drag(MainActivity activity, View view, float x0, float y0, float x1, float y1) {
        touch(view, MotionEvent.ACTION_DOWN, x0, y0);
        // One intermediate move at the midpoint; a drag from (100, 200) to (300, 400) passes
        // through (150, 300) before reaching the end.
        touch(view, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2);
        touch(view, MotionEvent.ACTION_MOVE, x1, y1);
        // Rendering falls between the last move and the lift, so the frame is drawn while the item
        // is still held.
        screen(activity);
        touch(view, MotionEvent.ACTION_UP, x1, y1);
        // Idle runs after the lift so work posted on release is done before the caller asserts.
        AppDriver.idle(0);
    }

    /**
     * Adds one thermometer and one ruler by long press, then moves, resizes and deletes them, and
     * clears thermometers through the confirmation dialog.
     */
    @Test
    public void thermometersAndRulersAreAddedMovedResizedAndDeleted() throws Exception {
        MainActivity activity = streaming();
        ThermalImageView view = activity.findViewById(R.id.image_view);
        // Quarter, half and three-quarter heights below top all fall inside the image rows,
        // whatever offset the view gives the picture.
        int cx = view.getWidth() / 2, top = view.getVerticalOffset(), h = view.getActualHeight();

        longPress(view, cx, top + h / 4, R.id.menu_item_add_thermometer);
        Thermometer thermometer = view.getThermometers().get(0);
        assertEquals(cx, thermometer.getX());
        assertEquals(top + h / 4, thermometer.getY());
        longPress(view, cx, top + 3 * h / 4, R.id.menu_item_add_thermoruler);
        Thermoruler ruler = view.getThermorulers().get(0);
        // A new ruler is horizontal, 400 px long and centred on the press, so it runs from cx -
        // 200 to cx + 200.
        assertEquals(cx - 200, ruler.getX1(), 0f);
        assertEquals(cx + 200, ruler.getX2(), 0f);
        // Samples come every 2 s, so 2300 ms leaves room for at least one reading; the check
        // allows 5 degrees beyond the frame's bounds.
        live(2300);
        float[] bounds = activity.getTemperatureBounds();
        float reading = thermometer.getCurrentReading();
        assertTrue(reading > bounds[0] - 5 && reading < bounds[1] + 5);
        assertTrue(ruler.size() > 0);

        // Moving a thermometer reads it again at its new place.
        drag(activity, view, cx, top + h / 4, cx - 150, top + h / 2);
        assertEquals(cx - 150, thermometer.getX());
        assertEquals(top + h / 2, thermometer.getY());
        // The message lists old reading, new reading and sample count for a failure; the test
        // relies on the new place having a different temperature.
        assertTrue(reading + " " + thermometer.getCurrentReading() + " " + thermometer.size(), reading != thermometer.getCurrentReading());

        // Dragging a ruler's end resizes it; holding the end first opens no menu.
        int points = ruler.measurePoints();
        // Holding the ruler's end for 700 ms is past Android's default long-press timeout, yet the
        // latest popup, left from the earlier long presses, must not be showing.
        touch(view, MotionEvent.ACTION_DOWN, cx - 200, top + 3 * h / 4);
        AppDriver.idle(700);
        assertFalse(shadowOf(ShadowPopupMenu.getLatestPopupMenu()).isShowing());
        drag(activity, view, cx - 200, top + 3 * h / 4, cx - 300, top + 3 * h / 4 + 50);
        // Only the first end moves. The ruler goes from 400 px to about 502.5 px long (dx 500, dy
        // 50), so it must measure more points.
        assertEquals(cx - 300, ruler.getX1(), 0f);
        assertEquals(top + 3 * h / 4 + 50, ruler.getY1(), 0f);
        assertEquals(cx + 200, ruler.getX2(), 0f);
        assertTrue(ruler.measurePoints() > points);

        // Both go on the trash can at the top centre while dragged.
        drag(activity, view, cx - 150, top + h / 2, cx, 296);
        assertTrue(view.getThermometers().isEmpty());
        // The ruler is grabbed at its centre, which drags it whole rather than resizing an end.
        drag(activity, view, ruler.getXCenter(), ruler.getYCenter(), cx, 296);
        assertTrue(view.getThermorulers().isEmpty());

        // Clear asks first.
        longPress(view, cx, top + h / 2, R.id.menu_item_add_thermometer);
        longPress(view, cx - 200, top + h / 2, R.id.menu_item_add_thermometer);
        assertEquals(2, view.getThermometers().size());
        // The clear item is chosen from a long press away from both thermometers; nothing is
        // removed until the dialog's positive button is clicked.
        longPress(view, cx + 200, top + h / 4, R.id.menu_item_clear_thermometers);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle(0);
        assertTrue(view.getThermometers().isEmpty());
    }

    /** Readings at the image's first and last rows average only the neighbours inside the frame. */
    @Test
    public void readingsAtTheImageEdges() throws Exception {
        MainActivity activity = streaming();
        ThermalImageView view = activity.findViewById(R.id.image_view);
        int top = view.getVerticalOffset(), h = view.getActualHeight();
        // Rows top and top + h - 1 are the first and last rows of the image, where a neighbourhood
        // average would reach outside the frame.
        Thermometer first = new Thermometer(view.getWidth() / 2, top);
        Thermometer last = new Thermometer(view.getWidth() / 2, top + h - 1);
        view.addThermometer(first);
        view.addThermometer(last);
        live(2300);
        float[] bounds = activity.getTemperatureBounds();
        for (Thermometer t : new Thermometer[]{first, last})
            assertTrue(t.getCurrentReading() + " in " + bounds[0] + ".." + bounds[1],
                    t.getCurrentReading() > bounds[0] - 5 && t.getCurrentReading() < bounds[1] + 5);
    }

    /** A thermometer grabbed 80 px above its point and dragged past the corner stays on the image's last pixel. */
    @Test
    public void aThermometerDraggedPastTheEdgeStaysOnTheImage() throws Exception {
        MainActivity activity = streaming();
        ThermalImageView view = activity.findViewById(R.id.image_view);
        int cx = view.getWidth() / 2, top = view.getVerticalOffset(), h = view.getActualHeight();
        longPress(view, cx, top + h / 2, R.id.menu_item_add_thermometer);
        Thermometer thermometer = view.getThermometers().get(0);
        // The press starts 80 px above the thermometer, still picking it up, and ends 40 px beyond
        // the right and bottom edges. The thermometer is held at (width - 1, top + h - 1).
        drag(activity, view, cx, top + h / 2 - 80, view.getWidth() + 40, top + h + 40);
        assertEquals(view.getWidth() - 1, thermometer.getX());
        assertEquals(top + h - 1, thermometer.getY());
        live(2300);
        float[] bounds = activity.getTemperatureBounds();
        float reading = thermometer.getCurrentReading();
        assertTrue(reading + " in " + bounds[0] + ".." + bounds[1], reading > bounds[0] - 5 && reading < bounds[1] + 5);
    }

    /** A thermometer within reach of a ruler's centre is the one moved, and the next drag moves no ruler. */
    @Test
    public void aGrabbedThermometerLeavesTheRulersAlone() throws Exception {
        MainActivity activity = streaming();
        ThermalImageView view = activity.findViewById(R.id.image_view);
        // The ruler is centred at (cx, cy), and the thermometer at (cx + 50, cy - 30) is close
        // enough to its centre to compete for the grab.
        int cx = view.getWidth() / 2, cy = view.getVerticalOffset() + view.getActualHeight() / 2;
        longPress(view, cx, cy, R.id.menu_item_add_thermoruler);
        longPress(view, cx + 50, cy - 30, R.id.menu_item_add_thermometer);
        Thermometer thermometer = view.getThermometers().get(0);
        Thermoruler ruler = view.getThermorulers().get(0);
        // Moving by (+100, -100) must move the thermometer exactly; the ruler's centre is checked
        // later.
        drag(activity, view, cx + 50, cy - 30, cx + 150, cy - 130);
        assertEquals(cx + 150, thermometer.getX());
        assertEquals(cy - 130, thermometer.getY());
        // The second drag starts at (cx - 300, cy + 150), away from both items, so it must leave
        // the ruler's centre at (cx, cy).
        drag(activity, view, cx - 300, cy + 150, cx - 250, cy + 100);
        assertEquals(cx, ruler.getXCenter(), 0f);
        assertEquals(cy, ruler.getYCenter(), 0f);
    }

    /** A ruler's profile is drawn on the space graphs, and not on the time graph (here from x = 5 to 405 px). */
    @Test
    public void rulersAreDrawnOnTheSpaceGraphsOnly() throws Exception {
        MainActivity activity = streaming();
        ThermalImageView view = activity.findViewById(R.id.image_view);
        // Pressing at x = 205 gives a ruler from 5 to 405 px, since new rulers reach 200 px each
        // way.
        longPress(view, 205, view.getVerticalOffset() + view.getActualHeight() / 2, R.id.menu_item_add_thermoruler);
        Thermoruler ruler = view.getThermorulers().get(0);
        // Waits at most 60 passes of 100 ms for two samples.
        for (int i = 0; i < 60 && ruler.size() < 2; i++)
            live(100);
        // Pure green makes the ruler's line the only thing greenPixels is meant to count.
        view.lineChart.setLineColor(ruler, Color.GREEN);
        popup(activity, R.id.graph_button, R.id.menu_item_temperature_vs_time);
        assertEquals(0, greenPixels(screen(activity)));
        popup(activity, R.id.graph_button, R.id.menu_item_temperature_vs_x);
        assertTrue(greenPixels(screen(activity)) > 0);
    }

    /**
     * Counts pixels with green above 200 and red and blue below 60; opaque pure green (0, 255, 0)
     * qualifies, while pale or dark greens do not.
     */
    private static int greenPixels(Bitmap bitmap) {
        int count = 0;
        for (int y = 0; y < bitmap.getHeight(); y++)
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int c = bitmap.getPixel(x, y);
                if (Color.green(c) > 200 && Color.red(c) < 60 && Color.blue(c) < 60)
                    count++;
            }
        return count;
    }

    /**
     * Walks every graph type, the time window dialog, Y panning in the axis strip, pinch zoom and
     * clearing the graph.
     */
    @Test
    public void graphTypesTimeWindowFitPanPinchAndClear() throws Exception {
        MainActivity activity = streaming();
        ThermalImageView view = activity.findViewById(R.id.image_view);
        LineChart chart = view.lineChart;
        int cx = view.getWidth() / 2, top = view.getVerticalOffset(), h = view.getActualHeight();
        longPress(view, cx, top + h / 4, R.id.menu_item_add_thermometer);
        Thermometer thermometer = view.getThermometers().get(0);

        // Fit the window to the first reading: samples come every 2 s.
        for (int i = 0; i < 30 && thermometer.size() == 0; i++)
            live(100);
        assertEquals(1, thermometer.size());
        float reading = thermometer.getCurrentReading();
        popup(activity, R.id.graph_button, R.id.menu_item_fit_window);
        assertTrue(reading + " " + thermometer.size() + " in " + chart.getMinimumY() + ".." + chart.getMaximumY(), chart.getMinimumY() < reading && reading < chart.getMaximumY());
        // With a single reading, fitting must give a window under 1 degree wide around it.
        assertTrue(chart.getMaximumY() - chart.getMinimumY() < 1);
        // The ruler comes after the fit: its readings along the line would widen the window.
        longPress(view, cx, top + 3 * h / 4, R.id.menu_item_add_thermoruler);

        // Space graphs need two samples.
        live(2300);
        int[] items = {R.id.menu_item_temperature_vs_time, R.id.menu_item_temperature_vs_x,
                R.id.menu_item_temperature_vs_y, R.id.menu_item_temperature_vs_r, R.id.menu_item_no_graph};
        Bitmap previous = screen(activity);
        for (int i = 0; i < items.length; i++) {
            popup(activity, R.id.graph_button, items[i]);
            // The menu order maps to types 1, 2, 3, 4, then 0 for no graph, which is (i + 1) % 5.
            assertEquals((i + 1) % 5, chart.getType());
            AppDriver.idle(150);
            Bitmap shown = screen(activity);
            // Each switch must change the rendered screen against the previous frame; the first
            // frame is compared with the screen before any switch.
            assertFalse("type " + chart.getType(), shown.sameAs(previous));
            previous = shown;
        }
        // Back to the time graph, whose long-press popup offers the time window item.
        popup(activity, R.id.graph_button, R.id.menu_item_temperature_vs_time);

        // The time window dialog, from the main popup of the time graph.
        longPress(view, cx + 250, top + h / 2, R.id.menu_item_time_window);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Frame processing stays suspended while the dialog is open and resumes after OK.
        assertTrue(activity.frameProcessingSuspended);
        ((SeekBar) dialog.findViewById(R.id.time_window_seekbar)).setProgress(120);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle(0);
        assertEquals(120, chart.getTimeWindow());
        assertFalse(activity.frameProcessingSuspended);

        // Pan Y: half the graph's height down the axis strip shifts the range by half its span.
        chart.setMinimumY(20);
        chart.setMaximumY(60);
        screen(activity);
        float y0 = top + h / 4f;
        drag(activity, view, chart.getMarginLeft() / 2f, y0, chart.getMarginLeft() / 2f, y0 + chart.getGraphHeight() / 2f);
        assertEquals(40, chart.getMinimumY(), 0.5f);
        assertEquals(80, chart.getMaximumY(), 0.5f);

        // Pinch: spreading the fingers by 1.2 narrows the range by 1.2 - 1 of its span.
        pinch(view, cx + 250, top + h / 2f, new float[]{400, 480, 576});
        assertEquals(44, chart.getMinimumY(), 0.5f);
        assertEquals(76, chart.getMaximumY(), 0.5f);

        // Clear graph asks first, then the time graph starts again at t = 0.
        popup(activity, R.id.graph_button, R.id.menu_item_clear_graph);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the confirmed clear, 200 ms of idling leaves exactly one new sample per item,
        // keyed at time 0.
        AppDriver.idle(200);
        assertEquals(1, thermometer.size());
        assertEquals(0, thermometer.getKey(0));
        Thermoruler ruler = view.getThermorulers().get(0);
        assertEquals(1, ruler.size());
        assertEquals(0, ruler.getKey(0, 0));
    }

    /** T-r counts from the image's centre: a thermometer there sits at the left end of the axis. */
    @Test
    public void temperatureVersusRadiusCountsFromTheImageCentre() throws Exception {
        MainActivity activity = streaming();
        ThermalImageView view = activity.findViewById(R.id.image_view);
        LineChart chart = view.lineChart;
        Thermometer centre = new Thermometer(view.getWidth() / 2, view.getVerticalOffset() + view.getActualHeight() / 2);
        view.addThermometer(centre);
        // Waits up to 60 passes of 100 ms for two samples at the image centre.
        for (int i = 0; i < 60 && centre.size() < 2; i++)
            live(100);
        popup(activity, R.id.graph_button, R.id.menu_item_temperature_vs_r);
        chart.setLineColor(centre, Color.GREEN);
        chart.setMinimumY(0);
        chart.setMaximumY(100);
        AppDriver.idle(150);
        Bitmap shown = screen(activity);
        int[] origin = new int[2];
        // The bitmap covers the window, so the scan is offset by the view's origin and x is stored
        // relative to the view.
        view.getLocationInWindow(origin);
        int right = -1;
        for (int y = origin[1]; y < origin[1] + view.getHeight(); y++)
            for (int x = origin[0]; x < origin[0] + view.getWidth(); x++) {
                int c = shown.getPixel(x, y);
                if (Color.green(c) > 200 && Color.red(c) < 60 && Color.blue(c) < 60)
                    right = Math.max(right, x - origin[0]);
            }
        // The rightmost green pixel must lie left of marginLeft plus a tenth of the graph width,
        // near the axis's zero radius.
        assertTrue("symbol at x " + right, right >= 0 && right < chart.getMarginLeft() + chart.getGraphWidth() / 10);
    }

    /** Two fingers above each other at the given spans. */
    private static void pinch(View view, float x, float y, float[] spans) {
        // Both fingers share this down time so the events form one gesture.
        long down = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
        }
        // The first finger goes down alone at the upper position, y - spans[0] / 2.
        touch(view, MotionEvent.ACTION_DOWN, x, y - spans[0] / 2);
        for (int s = 0; s < spans.length; s++) {
            // Step 0 adds the second finger as pointer index 1 encoded into the action; later
            // steps are moves at each span.
            int action = s == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(twoFingers(down, action, properties, x, y, spans[s]));
        }
        float last = spans[spans.length - 1];
        // The second finger lifts at the last span, and the first then lifts at its upper
        // position.
        view.dispatchTouchEvent(twoFingers(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), properties, x, y, last));
        touch(view, MotionEvent.ACTION_UP, x, y - last / 2);
        AppDriver.idle(0);
    }

    private static MotionEvent twoFingers(long down, int action, MotionEvent.PointerProperties[] properties, float x, float y, float span) {
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = x;
            // Finger 0 sits span / 2 above y and finger 1 span / 2 below; a span of 400 at y = 500
            // gives 300 and 700.
            coords[i].y = y + (i == 0 ? -span / 2 : span / 2);
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Arguments after the coordinates are meta state, button state, x and y precision, device
        // id, edge flags, source and flags.
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * Changes line colour, per-line width and symbol, sampling interval, symbol size and Y range
     * through the settings dialog, then checks sampling at the new interval.
     */
    @Test
    public void graphSettingsSetColoursWidthsSymbolsSamplingAndRange() throws Exception {
        MainActivity activity = streaming();
        ThermalImageView view = activity.findViewById(R.id.image_view);
        LineChart chart = view.lineChart;
        int cx = view.getWidth() / 2, top = view.getVerticalOffset(), h = view.getActualHeight();
        longPress(view, cx, top + h / 4, R.id.menu_item_add_thermometer);
        longPress(view, cx, top + 3 * h / 4, R.id.menu_item_add_thermoruler);
        Thermometer thermometer = view.getThermometers().get(0);
        Thermoruler ruler = view.getThermorulers().get(0);
        popup(activity, R.id.graph_button, R.id.menu_item_temperature_vs_time);

        longPress(view, cx + 250, top + h / 2, R.id.menu_item_graph_settings);
        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(activity.frameProcessingSuspended);

        // Colour of all lines through the colour picker.
        touch(settings.findViewById(R.id.graph_line_color), MotionEvent.ACTION_DOWN, 5, 5);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ArrayList<View> swatches = new ArrayList<>();
        // The black swatch is found by its content description.
        picker.getWindow().getDecorView().findViewsWithText(swatches, "#FF000000", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        swatches.get(0).performClick();
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(Color.BLACK, chart.getLineColor(thermometer));
        assertEquals(Color.BLACK, chart.getLineColor(ruler));

        // Width of T1 only, as a finger sets the seek bar.
        ((Spinner) settings.findViewById(R.id.line_width_spinner)).setSelection(1);
        SeekBar width = settings.findViewById(R.id.graph_line_width_seekbar);
        int rulerWidth = chart.getLineWidth(ruler);
        width.setProgress(rulerWidth + 3);
        // setProgress alone reports fromUser as false, so the listener is called again as a finger
        // would call it.
        shadowOf(width).getOnSeekBarChangeListener().onProgressChanged(width, rulerWidth + 3, true);
        assertEquals(rulerWidth + 3, chart.getLineWidth(thermometer));
        // The ruler keeps its width, showing the change reached only the selected line.
        assertEquals(rulerWidth, chart.getLineWidth(ruler));

        // Symbol of L1.
        ((Spinner) settings.findViewById(R.id.symbol_spinner)).setSelection(1);
        ((Spinner) settings.findViewById(R.id.graph_symbol_chooser)).setSelection(7);
        assertEquals(7, chart.getSymbol(ruler));

        ((SeekBar) settings.findViewById(R.id.sampling_interval_seekbar)).setProgress(1);
        ((SeekBar) settings.findViewById(R.id.symbol_size_seekbar)).setProgress(9);
        @SuppressWarnings("unchecked")
        RangeSeekBar<Integer> range = settings.findViewById(R.id.temperature_range_seekbar);
        // The chart's Y range takes these values only once OK is clicked.
        range.setSelectedMinValue(10);
        range.setSelectedMaxValue(70);
        settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle(0);
        assertFalse(activity.frameProcessingSuspended);
        assertEquals(1000, activity.samplingInterval);
        assertEquals(9, chart.getSymbolRadius());
        assertEquals(10, chart.getMinimumY(), 0f);
        assertEquals(70, chart.getMaximumY(), 0f);
        int readings = thermometer.size();
        // At 1000 ms sampling, 4500 ms of running should add at least three readings.
        live(4500);
        assertTrue(readings + " " + thermometer.size(), thermometer.size() >= readings + 3);
        assertNotNull(screen(activity));
    }
}
