/*
 * Runs a dialog for sweeping the device through a panoramic video capture: the activity pushes
 * azimuth samples and orientation angles in, and the dialog shows them on angle meters, an azimuth
 * distribution view and a collector view. The dialog and collector are built on the first open()
 * and then reused, so the button listeners are attached only once. A toggle button starts and
 * stops recording through the activity. When the collector runs its finish task, the recorded
 * azimuths are graded, the verdict is shown in an alert, and it is logged once the alert is
 * confirmed.
 */
package org.dalronix.explorer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;
import android.widget.ToggleButton;

import org.dalronix.explorer.ui.AzimuthMeter;
import org.dalronix.explorer.ui.PitchMeter;
import org.dalronix.explorer.ui.RollMeter;

class VideoPanoMaker {
    /**
     * Computed once when the class loads, as 90% of the screen width; a 1080-pixel screen gives
     * 972.
     */
    private static final int WIDTH = (int) (MyActivity.screenWidth * 0.9);
    /**
     * Both stay null until the first open(), which creates the dialog and then looks up the
     * collector inside it.
     */
    private AlertDialog dialog;
    private MainActivity activity;
    VideoCollector collector;

    VideoPanoMaker(MainActivity activity) {
        this.activity = activity;
    }

    boolean isShown() {
        return collector != null && collector.getVisibility() == View.VISIBLE;
    }

    /**
     * Does nothing before the first open(). Otherwise it scales to WIDTH and keeps the aspect
     * ratio: a 160x120 bitmap with WIDTH 972 gives a ratio of 6.075 and a height of 729 after int
     * truncation, with filtering off.
     */
    void setImageBitmap(Bitmap bitmap){
        if(collector != null){
            float ratio = (float)WIDTH/bitmap.getWidth();
            collector.setImageBitmap( Bitmap.createScaledBitmap(bitmap, WIDTH, (int)(bitmap.getHeight()*ratio), false) );
        }
    }

    /**
     * Views may only be touched on the UI thread, so the work is posted there. The dialog is read
     * without a null check, so this expects open() to have run. Angles are stored in radians and
     * converted to degrees, the pitch sign is flipped, and hidden views are skipped.
     */
    void updateOrientationAngles() {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final AzimuthMeter azimuthMeter = dialog.findViewById(R.id.video_panomaker_azimuth_meter);
                if(azimuthMeter.getVisibility() == View.VISIBLE) {
                    azimuthMeter.setAngle((float) Math.toDegrees(activity.orientationAnglesVertical[0]));
                }

                final PitchMeter pitchMeter = dialog.findViewById(R.id.video_panomaker_pitch_meter);
                if(pitchMeter.getVisibility() == View.VISIBLE){
                    pitchMeter.setAngle(-(float)Math.toDegrees(activity.orientationAnglesVertical[1]));
                }

                final RollMeter rollMeter = dialog.findViewById(R.id.video_panomaker_roll_meter);
                if(rollMeter.getVisibility() == View.VISIBLE){
                    rollMeter.setAngle( (float)Math.toDegrees(activity.orientationAnglesVertical[2]) );
                }

                final AzimuthDistribution azimuthDistribution = dialog.findViewById(R.id.azimuth_distribution);
                if(azimuthDistribution.getVisibility() == View.VISIBLE){
                    azimuthDistribution.invalidate();
                }
            }
        });
    }

    /**
     * The same sample goes to both the distribution view and the collector, and each is guarded on
     * its own.
     */
    void addAzimuthAngle(double azimuth){
        if(dialog != null){
            AzimuthDistribution distribution = dialog.findViewById(R.id.azimuth_distribution);
            distribution.addAzimuth(azimuth);
        }

        if(collector != null){
            collector.addAzimuth(azimuth);
        }
    }

    /**
     * Dismissing fires the dismiss listener, which tells the activity and hides the collector.
     */
    void close(){
        if(dialog != null){
            dialog.dismiss();
        }
    }

    /**
     * The distribution is emptied only once the dialog exists, and the collector only when it has
     * also been looked up.
     */
    private void clear(){
        if(dialog != null){
            AzimuthDistribution distribution = dialog.findViewById(R.id.azimuth_distribution);
            distribution.clear();

            if( collector != null){
                collector.clearAzimuth();
            }
        }
    }

    void open(){
        // Later calls skip this block and reuse the same dialog with its listeners.
        if(dialog == null){

            AlertDialog.Builder builder = new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog);

            builder.setView(activity.getLayoutInflater().inflate(R.layout.dialog_video_panomaker, null));
            dialog = builder.create();

            // Back presses and outside touches don't close the dialog, which leaves the close
            // button as the way out.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);

            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {

                    // Frame processing resumes each time the dialog appears.
                    activity.resumeFrameProcessing();
                }
            });
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // The collector is hidden so that isShown() returns false after the dialog
                    // closes.
                    activity.closeVideoPanomaker();
                    collector.setVisibility(View.GONE);
                }
            });

            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Mirrors the dismiss listener, for the case where the dialog is cancelled.
                    activity.closeVideoPanomaker();
                    collector.setVisibility(View.GONE);
                }
            });

            dialog.setCanceledOnTouchOutside(false);

            // Set size of the dialog
            Window window = dialog.getWindow();
            if (window != null) {
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                window.setGravity(Gravity.CENTER);
            }
        }

        // The dialog is shown before the lookups below, because an AlertDialog builds its content
        // view the first time it is shown. clear() then drops the previous session's samples.
        dialog.show();

        clear();

        // The collector is null only on the first open(), so the listeners are attached a single
        // time.
        if(collector == null) {
            collector = dialog.findViewById(R.id.video_collector);

            final View uploadButton = dialog.findViewById(R.id.video_panomaker_upload_button);
            uploadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // While the collector is running the upload is refused. Otherwise only a toast
                    // is shown and an entry is logged.
                    if(collector.isRunning())
                    {
                        Toast.makeText(activity, R.string.some_tasks_are_still_running, Toast.LENGTH_SHORT).show();

                    }else {
                        Toast.makeText(activity, "No server is found.", Toast.LENGTH_SHORT).show();

                        activity.startLogGroup();
                        activity.logProperty("Name", "Panomaker");
                        activity.logSeparator();
                        activity.logProperty("Mode", "Video");
                        activity.logSeparator();
                        activity.logProperty("Action", "Upload");
                        activity.finishLogGroup();
                    }
                }
            });

            final View btnClose = dialog.findViewById(R.id.video_panomaker_close_button);
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closing is refused while the collector is running or the activity is
                    // recording.
                    if( collector.isRunning() || activity.isRecording() ){
                        Toast.makeText(activity, R.string.some_tasks_are_still_running, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    close();
                    activity.startLogGroup();
                    activity.logProperty("Name", "Panomaker");
                    activity.logSeparator();
                    activity.logProperty("Mode", "Video");
                    activity.logSeparator();
                    activity.logProperty("Action", "Close");
                    activity.finishLogGroup();
                }
            });

            final ToggleButton startButton = dialog.findViewById(R.id.video_panomaker_start_button);
            startButton.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // At click time isChecked() already holds the new state, so true means the
                    // user just switched it on.
                    if(startButton.isChecked()){
                        if( activity.isRecording() ){
                            Toast.makeText(activity,
                                    activity.getString(R.string.wait_for_completion),
                                    Toast.LENGTH_SHORT).show();
                            // The activity is already recording, so the toggle is switched back
                            // off.
                            startButton.setChecked(false);
                        } else {
                            // Clearing first means the distribution and collector hold only this
                            // sweep's samples.
                            VideoPanoMaker.this.clear();
                            activity.startRecording(true);

                            // The current device azimuth, in degrees, replaces the 0 that open()
                            // set.
                            collector.setStartingAzimuth(Math.toDegrees(activity.orientationAnglesVertical[0]));
                            startButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_turn, 0, 0);
                            startButton.setBackgroundColor(Color.parseColor("#DC143C"));

                            collector.setRunning(true);
                            // The task stops recording, unchecks the toggle and grades the
                            // samples. The verdict is logged only when OK is pressed.
                            collector.setFinishTask(new Runnable() {
                                @Override
                                public void run() {
                                    finishRecording(startButton);
                                    startButton.setChecked(false);

                                    final String qualityMessage = checkVideoQuality();

                                    new AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog_Alert)
                                            .setTitle( activity.getString(R.string.quality_check) )
                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                            .setMessage(qualityMessage)
                                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                            {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    activity.startLogGroup();
                                                    activity.logProperty("Name", "Panomaker");
                                                    activity.logSeparator();
                                                    activity.logProperty("Mode", "Video");
                                                    activity.logSeparator();
                                                    activity.logProperty("Quality Check", qualityMessage);
                                                    activity.finishLogGroup();
                                                }
                                            })
                                            .show();
                                }
                            });

                            activity.startLogGroup();
                            activity.logProperty("Name", "Panomaker");
                            activity.logSeparator();
                            activity.logProperty("Mode", "Video");
                            activity.logSeparator();
                            activity.logProperty("Action", "Start");
                            activity.finishLogGroup();
                        }
                    }
                    else{
                        // Switching the toggle off by hand stops recording without running the
                        // quality check.
                        finishRecording(startButton);
                    }

                    // Redraw azimuth distribution
                    dialog.findViewById(R.id.azimuth_distribution).invalidate();
                }
            });
        }

        // Each open() resets the starting azimuth to 0.
        collector.setStartingAzimuth(0);

        // The collector is shown, seeded with the activity's thermal bitmap, only while a device
        // is connected. Otherwise it stays hidden and isShown() returns false.
        if(activity.isDeviceConnected()) {
            collector.setVisibility(View.VISIBLE);
            collector.setImageBitmap(activity.thermalBitmap);
        }else{
            collector.setVisibility(View.GONE);
        }
    }

    /**
     * Restores the start icon and marks the collector as not running, which lets the upload and
     * close buttons act again.
     */
    private void finishRecording(ToggleButton button){
        activity.finishRecording();

        button.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_star_circle, 0, 0);
        // A transparent background undoes the red one set on start.
        button.setBackgroundColor(Color.TRANSPARENT);

        collector.setRunning(false);
    }

    /**
     * Grades activity.recordedAzimuth, and the first check that fails decides the result: too few
     * samples, then back-and-forth motion, then an off-centre mean, and otherwise acceptable.
     */
    private String checkVideoQuality(){
        int num = activity.recordedAzimuth.size();

        // At least 36 samples are required, so the samples read below are there.
        if(num < 36){
            return activity.getString(R.string.too_few_images);
        }

        // The sweep's first turn, the first sample that differs from the first one, fixes the
        // sweep direction.
        int turn = 1;
        // The loop stops at num - 1 at the latest. If every sample equals the first, the final
        // comparison is between equal values, so clockwise ends up false.
        while(turn < num - 1 && activity.recordedAzimuth.get(turn).equals(activity.recordedAzimuth.get(0)))
            ++turn;
        // For samples 10, 10, 12 the turn lands on index 2 and, since 12 > 10, clockwise is true.
        boolean clockwise = activity.recordedAzimuth.get(turn) > activity.recordedAzimuth.get(0);
        if(clockwise){
            // Checking starts at the pair (1, 2), so the first pair is never tested. Pairs whose
            // product is zero or negative, meaning a zero or a change of sign, are skipped.
            for(int i=2; i<num; ++i){
                double azimuth0 = activity.recordedAzimuth.get(i-1);
                double azimuth1 = activity.recordedAzimuth.get(i);

                if( azimuth0*azimuth1 > 0 ){
                    // Same signs
                    if( azimuth1 + 2 < azimuth0 ){
                        return activity.getString(R.string.back_and_forth_scanning_is_found);
                    }
                }
            }
        }
        else {
            for(int i=2; i<num; ++i){
                double azimuth0 = activity.recordedAzimuth.get(i-1);
                double azimuth1 = activity.recordedAzimuth.get(i);

                if( azimuth0*azimuth1 > 0 ){
                    // Same signs
                    if( azimuth1 - 2 > azimuth0 ){
                        return activity.getString(R.string.back_and_forth_scanning_is_found);
                    }
                }
            }
        }

        double mean = 0;
        // num is at least 36 by this point, so this guard always passes.
        if( num > 0 ) {
            for (Double azimuth : activity.recordedAzimuth) {
                mean += azimuth;
            }
            mean /= num;
        }

        // A mean beyond ±30 is reported as uneven, so samples averaging 40 fail while a sweep
        // balanced around zero passes.
        if( Math.abs(mean) > 30 ){
            return activity.getString(R.string.distribution_of_images_uneven);
        }

        return activity.getString(R.string.acceptable_quality);
    }
}
