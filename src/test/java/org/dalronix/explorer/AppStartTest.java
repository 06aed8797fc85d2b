/*
 * Starts the app through AppDriver, logs in, places a thermometer at the image's centre and runs
 * the simulated camera for two seconds. It then renders the whole window to a PNG and prints the
 * title, the battery text, the centre reading and the colour scale. The assertions check that the
 * battery display is visible, that the scale has a width and that a frame was drawn.
 */
package org.dalronix.explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start: MainActivity from its launcher intent, login as Admin, the simulated camera on. It writes
 * target/start.png (the screen) and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h800dp-xhdpi")
public class AppStartTest {

    @Test
    public void startsWithTheLiveSimulatedImage() throws Exception {
        MainActivity activity = AppDriver.start().get();
        AppDriver.login(0, "admin");
        assertTrue(MyActivity.authenticated);

        ThermalImageView view = activity.findViewById(R.id.image_view);
        // Placed at half the view's width and at half the actual height below the vertical offset,
        // so the reading comes from the middle of the drawn frame.
        Thermometer centre = new Thermometer(view.getWidth() / 2, view.getVerticalOffset() + view.getActualHeight() / 2);
        view.addThermometer(centre);
        // Two seconds at about 115 ms per frame lets around seventeen frames arrive before the
        // screen is captured.
        AppDriver.simulate(activity, true, 2000);

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // A relative path, resolved against the directory the tests run in.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String battery = ((TextView) activity.findViewById(R.id.battery_level_text_view)).getText().toString();
        // Index 0 is the low end of the scale and index 1 the high end, as both the printout and
        // the last assertion treat them.
        float[] bounds = activity.getTemperatureBounds();
        System.out.println("Title: " + activity.getTitle());
        System.out.println("Battery: " + battery);
        System.out.println("Centre: " + MainActivity.formatTemperatureOneDecimal(centre.getCurrentReading())
                + ", scale " + MainActivity.formatTemperatureOneDecimal(bounds[0]) + " to " + MainActivity.formatTemperatureOneDecimal(bounds[1]));
        System.out.println("Screen: " + png.getAbsolutePath());

        assertEquals(View.VISIBLE, activity.findViewById(R.id.camera_battery_display).getVisibility());
        assertTrue(battery.endsWith("%"));
        assertTrue(bounds[1] > bounds[0]);
        assertTrue(view.getDrawable() != null);
    }
}
