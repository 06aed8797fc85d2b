/*
 * Builds and shows a settings dialog for the main activity: once it is shown, each control is
 * loaded from current activity or static values, and pressing OK copies every control back,
 * logging emissivity and panomaker points only when the user dragged those sliders. Two static
 * flags, reset at each open, carry that dragged state from the slider listeners to the OK handler.
 * Frame processing is suspended when the dialog shows and resumed when it is dismissed or
 * cancelled.
 */
package org.dalronix.explorer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

class SystemSettings {

    /**
     * Set true only by user drags on the matching slider and cleared at each openDialog, so a
     * reopened dialog does not log stale changes.
     */
    private static boolean emissivityChanged, panomakerPointsChanged;

    private SystemSettings() {}

    static void openDialog(final MainActivity activity) {
        emissivityChanged = false;
        panomakerPointsChanged = false;
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog_Alert);
        dialogBuilder.setTitle(activity.getString(R.string.system_settings)).setIcon(R.drawable.ic_settings).setView(activity.getLayoutInflater().inflate(R.layout.dialog_system_settings, null));
        final AlertDialog alertDialog = dialogBuilder.create();

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Values are read from the views at click time, so they reflect whatever the user
                // left in each control.
                MyActivity.owner = ((EditText) alertDialog.findViewById(R.id.owner_edit_text)).getText().toString();

                Switch temperatureUnitSwitch = alertDialog.findViewById(R.id.temperature_unit_switch);
                boolean newTemperatureUnit = temperatureUnitSwitch.isChecked();

                // Only a real change redraws the thermal image; invalidate just schedules the
                // redraw, which runs after this handler and so sees the new unit.
                if (newTemperatureUnit != MainActivity.useFahrenheit) {
                    activity.thermalImageView.invalidate();
                    MainActivity.useFahrenheit = newTemperatureUnit;
                }

                Switch locationServiceSwitch = alertDialog.findViewById(R.id.location_service_switch);
                activity.setGpsLocationProvider(locationServiceSwitch.isChecked());

                SeekBar emissivitySeekBar = alertDialog.findViewById(R.id.emissivity_seekbar);
                // Progress is hundredths of emissivity: a progress of 95 gives 0.95.
                float emissivity = .01f * emissivitySeekBar.getProgress();
                activity.setEmissivity(emissivity);

                // The value is applied on every OK but logged only if the user dragged the slider.
                if (emissivityChanged) {
                    activity.startLogGroup();
                    activity.logProperty("Name", "System Settings");

                    activity.logSeparator();

                    activity.logProperty("Emissivity", emissivity);

                    activity.finishLogGroup();
                }

                Switch loggingInBackgroundSwitch = alertDialog.findViewById(R.id.logging_switch);
                ThermalCameraActivity.loggingInBackground = loggingInBackgroundSwitch.isChecked();

                Switch autoScreencastSwitch = alertDialog.findViewById(R.id.auto_screencast_switch);
                activity.setScreencastInBackground(autoScreencastSwitch.isChecked());

                Switch fullBareImageSwitch = alertDialog.findViewById(R.id.full_bare_image_switch);
                activity.setBarePhotoOnly(fullBareImageSwitch.isChecked());

                Switch fullBareVideoSwitch = alertDialog.findViewById(R.id.full_bare_video_switch);
                activity.setBareVideoOnly(fullBareVideoSwitch.isChecked());

                Switch panomakerModeSwitch = alertDialog.findViewById(R.id.panomaker_mode_switch);
                activity.videoPanoMode = panomakerModeSwitch.isChecked();

                SeekBar panomakerPointsSeekBar = alertDialog.findViewById(R.id.panomaker_points_seekbar);
                int panomakerPoints = panomakerPointsSeekBar.getProgress();
                // Even counts are bumped to the next odd number, so progress 10 stores 11, 9 stays
                // 9 and 0 becomes 1; the label listener below uses the same rule.
                if (panomakerPoints % 2 == 0)
                    panomakerPoints++;
                activity.photoPanomakerPoints = panomakerPoints;
                // An existing panorama maker is refreshed after the new count is set; with none
                // yet, only the field changes.
                if (activity.photoPanoMaker != null) {
                    activity.photoPanoMaker.collector.initImages();
                    activity.photoPanoMaker.updateImageCount();
                }

                if (panomakerPointsChanged) {
                    activity.startLogGroup();
                    activity.logProperty("Name", "System Settings");

                    activity.logSeparator();

                    activity.logProperty("Panomaker Points", panomakerPoints);

                    activity.finishLogGroup();
                }
            }
        });

        // Cancel writes nothing back; the dismiss listener still resumes frame processing.
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            
            }
        });

        // A cancel is followed by a dismiss, so resumeFrameProcessing can run twice for one close.
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                activity.resumeFrameProcessing();
            }
        });
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                activity.resumeFrameProcessing();
            }
        });
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface dialog) {
                activity.suspendFrameProcessing();
            }
        });

        // findViewById on the dialog returns its inflated views only after show, which is why
        // every control is filled in below this call.
        alertDialog.show();

        // Show Owner
        ((EditText) alertDialog.findViewById(R.id.owner_edit_text)).setText(MyActivity.owner);

        // Show Temperature Unit
        Switch temperatureUnitSwitch = alertDialog.findViewById(R.id.temperature_unit_switch);
        // Set before the listener below is attached, so loading the stored unit writes no log
        // entry.
        temperatureUnitSwitch.setChecked(MainActivity.useFahrenheit);
        
        // Each toggle logs at once, even if the dialog is later cancelled.
        temperatureUnitSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                activity.startLogGroup();
                activity.logProperty("Name", "System Settings");
                activity.logSeparator();
                activity.logProperty("Temperature Unit", isChecked ? "F" : "C");
                activity.finishLogGroup();
            }
        });

        Switch locationService = alertDialog.findViewById(R.id.location_service_switch);
        locationService.setChecked(activity.isGpsLocationProvider());

        // Show Emissivity
        TextView emissivityLabel = alertDialog.findViewById(R.id.emissivity_label);
        SeekBar emissivitySeekBar = alertDialog.findViewById(R.id.emissivity_seekbar);
        // Emissivity 0.95 becomes progress 95; the label then shows the slider's actual progress
        // with two fraction digits.
        emissivitySeekBar.setProgress(Math.round(100 * activity.getEmissivity()));

        emissivityLabel.setText(activity.getString(R.string.emissivity) + " (" + MyActivity.fractionDigit2Format.format(.01 * emissivitySeekBar.getProgress()) + ")");

        emissivitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags update the label and set the change flag, so programmatic
                // progress changes are never logged.
                if (fromUser) {
                    emissivityLabel.setText(activity.getString(R.string.emissivity) + " (" + MyActivity.fractionDigit2Format.format(.01 * progress) + ")");
                    emissivityChanged = true;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // Show Logging In Background
        Switch loggingSwitch = alertDialog.findViewById(R.id.logging_switch);

        loggingSwitch.setChecked(ThermalCameraActivity.loggingInBackground);
        // Non-admin users see the current setting but cannot toggle it.
        loggingSwitch.setEnabled(MyActivity.loggedInAsAdmin);

        // Show Auto Screencast
        Switch autoScreencastSwitch = alertDialog.findViewById(R.id.auto_screencast_switch);

        autoScreencastSwitch.setChecked(activity.getScreencastInBackground());
        autoScreencastSwitch.setEnabled(MyActivity.loggedInAsAdmin);

        // Show Full Photo Bare Option
        Switch photoBareSwitch = alertDialog.findViewById(R.id.full_bare_image_switch);

        photoBareSwitch.setChecked(activity.getBarePhotoOnly());

        // Show Full Video Bare Option
        Switch videoBareSwitch = alertDialog.findViewById(R.id.full_bare_video_switch);

        // Non-admins get the switch forced on and locked, so pressing OK sets bare-video-only to
        // true for them whatever was stored.
        if (MyActivity.loggedInAsAdmin) {
            videoBareSwitch.setChecked(activity.getBareVideoOnly());
            videoBareSwitch.setEnabled(true);
        }
        else {
            videoBareSwitch.setChecked(true);
            videoBareSwitch.setEnabled(false);
        }

        // Show Panomaker Video Mode
        Switch panomakerModeSwitch = alertDialog.findViewById(R.id.panomaker_mode_switch);
        panomakerModeSwitch.setChecked(activity.videoPanoMode);

        // Show Panomaker Points
        TextView panomakerPointsLabel = alertDialog.findViewById(R.id.panomaker_points_label);
        SeekBar panomakerPointsSeekBar = alertDialog.findViewById(R.id.panomaker_points_seekbar);
        // The stored count is shown as is, even if even; odd rounding happens only on drag and on
        // OK.
        panomakerPointsSeekBar.setProgress(activity.photoPanomakerPoints);
        panomakerPointsLabel.setText(activity.getString(R.string.panomaker_points) + " (" + panomakerPointsSeekBar.getProgress() + ")");

        panomakerPointsSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Only the label value is bumped; the slider keeps the even progress until OK
                    // rounds it the same way, so a drag to 6 shows 7 and saves 7.
                    if (progress % 2 == 0)
                        progress++;

                    panomakerPointsLabel.setText(activity.getString(R.string.panomaker_points) + " (" + progress + ")");
                    panomakerPointsChanged = true;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
    }
}
