package org.dalronix.explorer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Toast;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.Date;

/**
 * Video view class for playing thermal video clips. Has methods for adding/removing thermometers.
 *
 */
public abstract class MyVideoView extends VideoView {

    /** Number of frames in current video */
    int                    frameCount;

    /** Current frame (zero-based) */
    int                    currentFrame;

    /** Video date */
    Date                   videoDate;

    /** Thermal data. Array storing data for the entire video.
     First dimension is frame, second one is the pixel index within the frame. */
    int[][]                thermalData;

    /** Frame width */
    int                    frameWidth;

    /** Frame height */
    int                    frameHeight;

    /** Timestamp used for adding to database (-1 signals no adding to database */
    long                   videoTimestamp = -1;

    /** Video title */
    String                 videoTitle;

    /** Video description */
    String                 videoDescription;

    /** Selected palette */
    String                 palette        = "Iron";

    /** Whether thermometer labels have black background */
    boolean                labelBackground   = true;

    /** Whether an info pane is shown in the middle of the top */
    boolean                showInfoPane      = true;

    /** Whether heatmap scale is shown around max cursor */
    boolean                showHeatmapScale  = true;

    /** Whether IR images are shown as IR images, or grayscale images with isotherms. */
    boolean                showIsotherms;

    /** Minimum temperature in heatmap scale */
    float                  tmin           = 0f;

    /** Maximum temperature in heatmap scale */
    float                  tmax           = 100f;

    /** Arraylist of thermometers in image */
    ArrayList<Thermometer> thermometers;

    /** Arraylist of thermorulers in image */
    ArrayList<Thermoruler> thermorulers;
    
    /** Currently selected thermometer */
    Thermometer            selectedThermometer;
    
    /** Currently selected thermoruler */
    Thermoruler            selectedThermoruler;

    /** Thermometer icon */
    Drawable               thermometerDrawable;

    /** Thermometer icon half width in display units */
    int                    thermometerHalfWidth;

    /** Thermometer icon half height in display units */
    int                    thermometerHalfHeight;

    /** Trash can icon in middle top */
    Drawable               deleteDrawable;

    /** Position of trash can (surroundings used for touch) in middle top */
    Rect                   trashCan;

    /** Name of the technician taking the pictures */
    String                 thermographer;

    /** Computes contour Map from frame data. */
    ContourMap             contourMap;


    /** Constructor */
    public MyVideoView(Context context) {
        this(context, null);
    }


    /** Constructor */
    public MyVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    /** Constructor */
    public MyVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }


    /** Constructor */
    public MyVideoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // Every constructor chains here, so init runs exactly once whichever constructor inflation
        // uses. The four-argument View constructor requires API 21.
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }


    /** Initialization function */
    void init() {
        // VideoView, as a SurfaceView, skips onDraw by default. Clearing the flag lets drawExtra
        // paint the overlays.
        setWillNotDraw(false);

        // Defaults to the current time.
        videoDate = new Date();

        // Reset thermometers and date fields
        thermometers = new ArrayList<>();
        thermorulers = new ArrayList<>();

        // Values are fixed in display coordinates.
        // Other solution: scale these values from frame dimensions to display dimensions.
        thermometerDrawable = getResources().getDrawable(R.drawable.ic_thermometer, null);
        // 50 units on each side gives a 100x100 touch and draw box whatever the frame size.
        thermometerHalfWidth = 50;
        thermometerHalfHeight = 50;

        //  Delete icon
        deleteDrawable = getResources().getDrawable(R.drawable.ic_delete, null);
        // Starts as an empty rectangle with all coordinates zero.
        trashCan = new Rect();

        contourMap = new ContourMap();
    }


    @Override
    public void onDraw(Canvas canvas) {
        // The base class draws first, so icons and labels end up on top of the video.
        super.onDraw(canvas);
        drawExtra(canvas);
    }


    /** Draws icons and labels on the screen. */
    abstract void drawExtra(Canvas canvas);


    /** Update thermometers and draw values text. */
    abstract void updateAllThermometers(boolean clearValues);


    /** Update thermoruler and draw values text. */
    abstract void updateAllThermorulers(boolean clearValues);


    /** Remove all thermometers. */
    abstract void removeAllThermometers();


    /** Remove all thermorulers. */
    abstract void removeAllThermorulers();


    /**
     Set thermal data.
     The first two elements of data are skipped; the rest is the data for all frames.

     @param frames Number of frames.
     @param width  Frame width.
     @param height Frame height.
     @param data   Thermal data.
     @param clear  Whether to erase the thermometer values.
     */
    void setThermalData(int frames, int width, int height, int[] data, boolean clear) {

        // data[0] and data[1] are not pixel values; frame samples start at index 2.
        int td_startindex = 2;
        int planesize = width*height;

        // The array is reallocated only when the frame count or plane size changes. Otherwise it
        // is overwritten in place, and cells past the end of data keep their previous values.
        if (thermalData == null || thermalData.length != frames || thermalData[0].length != planesize) {
            thermalData = new int[frames][planesize];
        }

        // Example: width 4, height 3 gives planesize 12. data[2..13] fill frame 0, and data[14]
        // lands at frame 1, column 0.
        for (int i = td_startindex; i < data.length; i++) {
            int row = (i-td_startindex) / planesize;
            int col = (i-td_startindex) - row*planesize;
            thermalData[row][col] = data[i];
        }

        // Dimensions are stored before the thermometer and thermoruler updates, so those updates
        // see the new frame shape.
        frameWidth = width;
        frameHeight = height;
        frameCount = frames;
        // A frame index left from a longer clip starts the new one at its first frame.
        if (currentFrame >= frames) {
            currentFrame = 0;
        }
        updateAllThermometers(clear);
        updateAllThermorulers(clear);
    }


    /**
     Sets current frame, fractionFrame should be between 0 and 1.
     @param fractionFrame The fraction of the video.

     */
    void setCurrentFrame(float fractionFrame) {

        // With no frames, currentFrame is left unchanged and the contour map is not touched.
        if (frameCount > 0) {
            // Example: 10 frames and fraction 0.96 gives round(9.6) = 10, which is clamped to 9. A
            // fraction of 0 gives 0.
            currentFrame = Math.round(fractionFrame * frameCount);

            // The clamp keeps the index within 0 to frameCount-1 for fractions outside 0..1 and
            // for rounding up at the end.
            if (currentFrame < 0) {
                currentFrame = 0;
            } else if (currentFrame >= frameCount) {
                currentFrame = frameCount - 1;
            }

            // The contour map is rebuilt only in isotherm mode and only when thermal data is
            // present.
            if (showIsotherms) {
                if (thermalData != null) {
                    int[] frameData = thermalData[currentFrame];
                    setDataForIsotherms(frameData, frameWidth, frameHeight);
                }
            }
        }
    }


    void removeThermalData() {
        // While this is null, setCurrentFrame and setShowIsotherms skip the contour update. The
        // next setThermalData reallocates.
        thermalData = null;
    }


    /** Returns the frame count */
    int getFrameCount() {
        return frameCount;
    }


    /** Returns the arraylist of thermometers. */
    public ArrayList<Thermometer> getThermometers() {
        return thermometers;
    }


    /** Returns the arraylist of thermorulers. */
    public ArrayList<Thermoruler> getThermorulers() {
        return thermorulers;
    }


    /** Get currently selected thermometer. Is null if no thermometer is selected. */
    public Thermometer getSelectedThermometer() {
        return selectedThermometer;
    }


    /** Gets whether thermometer labels are drawn with background. */
    public boolean getLabelBackground() {
        return labelBackground;
    }


    /** Set whether thermometer labels should have a background. */
    public void setLabelBackground(boolean labelBackground) {
        this.labelBackground = labelBackground;
    }


    /** Gets whether info pane is shown or not. */
    public boolean getShowInfoPane() {
        return showInfoPane;
    }


    /** Set whether Info pane at middle top top should be shown. */
    public void setShowInfoPane(boolean showInfoPane) {
        this.showInfoPane = showInfoPane;
    }


    /** Gets whether heatmap scale is shown or not. */
    public boolean getShowHeatmapScale() {
        return showHeatmapScale;
    }


    /** Set whether heatmap scale around max cursor. */
    public void setShowHeatmapScale(boolean showHeatmapScale) {
        this.showHeatmapScale = showHeatmapScale;
    }


    /** Get whether IR images are shown as IR images, or isotherms with a grayscale background. */
    public boolean getShowIsotherms() {
        return showIsotherms;
    }


    /** Set whether IR images are shown as IR images, or isotherms with a grayscale background. */
    public void setShowIsotherms(boolean showIsotherms) {
        // Turning isotherms on rebuilds the contour map for the current frame at once. Turning
        // them off leaves contourMap as it was.
        this.showIsotherms = showIsotherms;
        if (showIsotherms) {
            if (thermalData != null) {
                int[] frameData = thermalData[currentFrame];
                setDataForIsotherms(frameData, frameWidth, frameHeight);
            }
        }
    }


    /** Set the data for the isotherms. This is a grayscale image. */
    public void setDataForIsotherms(int[] data, int width, int height) {
        contourMap.setData(data, width, height);
    }


    /** Remove all thermometers from image? */
    void clearThermometers() {

        // An empty list shows a toast instead of asking for confirmation.
        if (thermometers.isEmpty()) {
            Toast.makeText(getContext(), "No thermometer.", Toast.LENGTH_SHORT).show();
        } else {
            new AlertDialog.Builder(getContext(), android.R.style.Theme_Material_Dialog_Alert)
                    .setTitle(getContext().getString(R.string.clear_thermometers))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(getContext().getString(R.string.clear_thermometers_confirmation_question))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Thermometers are removed only after the user confirms.
                            removeAllThermometers();
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // do nothing
                        }
                    }).show();
        }
    }


    /** Remove all thermorulers from image? */
    void clearThermorulers() {

        if (thermorulers.isEmpty()) {
            Toast.makeText(getContext(), "No thermoruler.", Toast.LENGTH_SHORT).show();
        } else {
            new AlertDialog.Builder(getContext(), android.R.style.Theme_Material_Dialog_Alert)
                    .setTitle(getContext().getString(R.string.clear_thermorulers))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(getContext().getString(R.string.clear_thermorulers_confirmation_question))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Thermorulers are removed only after the user confirms.
                            removeAllThermorulers();
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // do nothing
                        }
                    }).show();
        }
    }


    /** Set the min temperature for heat map. */
    void setMinimumTemperature(float tmin) {
        // No check against tmax is made here.
        this.tmin = tmin;
    }


    /** Set the max temperature for heat map. */
    void setMaximumTemperature(float tmax) {
        // No check against tmin is made here.
        this.tmax = tmax;
    }

}
