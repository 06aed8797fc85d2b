/*
 * Shows a modal dialog of seven switches that decide which on-screen overlays the main activity
 * draws. The chosen states are applied only when OK is pressed. openDialog builds the dialog from
 * a layout, attaches button and lifecycle listeners, shows it, and only then looks up each switch
 * to preset it from the activity's current getter. The activity's frame processing is suspended
 * while the dialog is visible and resumed when it is dismissed or cancelled. Toggling a switch
 * only writes a log group to the activity; the OK handler then rereads all seven switches and
 * calls the matching setters.
 */
package org.dalronix.explorer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CompoundButton;
import android.widget.Switch;

/**
 * Methods for handling the tools dialog.
 */
class Tools {
    // private constructor prevents instantiation
    private Tools() { }

    /**
     * Open a dialog for configuring optional display of on-screen tools.
     *
     * @param activity the activity requesting the dialog
     */
    static void openDialog(final MainActivity activity) {
        // create the alert dialog builder
        AlertDialog.Builder builder =
                new AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog_Alert);

        // configure the tools dialog
        builder.setTitle(activity.getString(R.string.tools))
                .setIcon(R.drawable.ic_build)
                .setView(activity.getLayoutInflater().inflate(R.layout.dialog_tools, null));
        // The dialog is created rather than shown straight from the builder so that the listeners
        // below and the OK handler's view lookups can refer to this one instance; it is final so
        // the anonymous classes can use it.
        final AlertDialog alertDialog = builder.create();

        // ok button listener
        // * apply the switch states to the activity
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                activity.getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    // Runs on OK after the user has toggled freely. Each switch is looked up again
                    // by id in the dialog rather than captured from setup, and its checked state
                    // is pushed to the activity's matching setter, so every overlay is set even if
                    // it was left unchanged.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // fps data
                        Switch fpsMeterSwitch = alertDialog.findViewById(R.id.fps_meter_switch);
                        activity.setShowFpsMeter(fpsMeterSwitch.isChecked());

                        // sensor data
                        Switch sensorDataSwitch = alertDialog.findViewById(R.id.sensor_data_switch);
                        activity.setShowSensorMeter(sensorDataSwitch.isChecked());

                        // compass
                        Switch compassSwitch = alertDialog.findViewById(R.id.compass_switch);
                        activity.setShowCompass(compassSwitch.isChecked());

                        // spirit level
                        Switch spiritLevelSwitch = alertDialog.findViewById(R.id.spirit_level_switch);
                        activity.setShowSpiritLevel(spiritLevelSwitch.isChecked());

                        // azimuth meter
                        Switch azimuthMeterSwitch = alertDialog.findViewById(R.id.azimuth_meter_switch);
                        activity.setShowAzimuthMeter(azimuthMeterSwitch.isChecked());

                        // pitch meter
                        Switch pitchMeterSwitch = alertDialog.findViewById(R.id.pitch_meter_switch);
                        activity.setShowPitchMeter(pitchMeterSwitch.isChecked());

                        // roll meter
                        Switch rollMeterSwitch = alertDialog.findViewById(R.id.roll_meter_switch);
                        activity.setShowRollMeter(rollMeterSwitch.isChecked());
                    }
                });

        // cancel button listener
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                activity.getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    // The handler is empty because the platform closes the dialog after any of its
                    // buttons is clicked. Nothing from the switches is applied, so the activity
                    // keeps its previous settings.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // dismiss
                    }
                });

        // dialog dismissal listener
        // * resume frame processing
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Dismissal follows OK, Cancel or any other way of closing, so this is where the
                // work paused in onShow starts again.
                activity.resumeFrameProcessing();
            }
        });

        // dialog cancellation listener
        // * resume frame processing
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancellation, such as via the back key, reaches this listener, and it resumes
                // processing as the dismissal path does.
                activity.resumeFrameProcessing();
            }
        });

        // dialog display listener
        // * suspend frame processing
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Frame processing is paused for as long as the dialog is on screen, pairing with
                // the resume calls above.
                activity.suspendFrameProcessing();
            }
        });

        // display the dialog
        alertDialog.show();

        // set the layout values and listeners
        // * fps meter
        Switch fpsMeterSwitch = alertDialog.findViewById(R.id.fps_meter_switch);
        // Switches are found only after show(), since the dialog's content is not set up until
        // then. Each switch is preset from the activity's current value before its listener is
        // attached, so this initial setChecked produces no log entry.
        fpsMeterSwitch.setChecked(activity.getShowFpsMeter());
        // This listener only logs; the new value reaches the activity only if OK is pressed
        // afterwards.
        fpsMeterSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle writes one group: a Name property of View, a separator, then the
                // switch's label with its new boolean. For example, turning the fps meter off logs
                // Name View, a separator, and Fps Meter false.
                activity.startLogGroup();
                activity.logProperty("Name", "View");
                activity.logSeparator();
                activity.logProperty("Fps Meter", isChecked);
                activity.finishLogGroup();
            }
        });

        // * sensor data
        Switch sensorDataSwitch = alertDialog.findViewById(R.id.sensor_data_switch);
        sensorDataSwitch.setChecked(activity.getShowSensorMeter());
        sensorDataSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                activity.startLogGroup();
                activity.logProperty("Name", "View");
                activity.logSeparator();
                // The logged label here is Sensor Panel, while the switch id and the getter use
                // sensor data and sensor meter.
                activity.logProperty("Sensor Panel", isChecked);
                activity.finishLogGroup();
            }
        });

        // * compass
        Switch compassSwitch = alertDialog.findViewById(R.id.compass_switch);
        compassSwitch.setChecked(activity.getShowCompass());
        compassSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                activity.startLogGroup();
                activity.logProperty("Name", "View");
                activity.logSeparator();
                activity.logProperty("Compass", isChecked);
                activity.finishLogGroup();
            }
        });

        // * spirit level
        Switch spiritLevelSwitch = alertDialog.findViewById(R.id.spirit_level_switch);
        spiritLevelSwitch.setChecked(activity.getShowSpiritLevel());
        spiritLevelSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                activity.startLogGroup();
                activity.logProperty("Name", "View");
                activity.logSeparator();
                activity.logProperty("Spirit Level", isChecked);
                activity.finishLogGroup();
            }
        });

        // * azimuth meter
        Switch azimuthMeterSwitch = alertDialog.findViewById(R.id.azimuth_meter_switch);
        azimuthMeterSwitch.setChecked(activity.getShowAzimuthMeter());
        azimuthMeterSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                activity.startLogGroup();
                activity.logProperty("Name", "View");
                activity.logSeparator();
                activity.logProperty("Azimuth Meter", isChecked);
                activity.finishLogGroup();
            }
        });

        // * pitch meter
        Switch pitchMeterSwitch = alertDialog.findViewById(R.id.pitch_meter_switch);
        pitchMeterSwitch.setChecked(activity.getShowPitchMeter());
        pitchMeterSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                activity.startLogGroup();
                activity.logProperty("Name", "View");
                activity.logSeparator();
                activity.logProperty("Pitch Meter", isChecked);
                activity.finishLogGroup();
            }
        });

        // * roll meter
        Switch rollMeterSwitch = alertDialog.findViewById(R.id.roll_meter_switch);
        // Last of the seven switches. Adding an overlay needs a matching entry here and in the OK
        // handler, both keyed by the same view id.
        rollMeterSwitch.setChecked(activity.getShowRollMeter());
        rollMeterSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                activity.startLogGroup();
                activity.logProperty("Name", "View");
                activity.logSeparator();
                activity.logProperty("Roll Meter", isChecked);
                activity.finishLogGroup();
            }
        });
    }
}
