/*
 * Shows a modal settings dialog over MainActivity that edits the isotherm visibility, histogram
 * visibility and isotherm resolution of its thermalImageView. The controls are seeded from the
 * view's current values after show(), and the changes are applied only on OK, followed by
 * invalidate() to redraw. Frame processing is suspended while the dialog is shown and resumed when
 * it is dismissed or cancelled. Switch toggles are logged as they happen, while a resolution
 * change is logged once, on OK, and only if the user moved the slider.
 */
package org.dalronix.explorer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

class ViewSettings {
    /**
     * Reset at each openDialog, so only slider moves in the current dialog count. It is set only
     * by user drags, never by the initial setProgress.
     */
    private static boolean isothermResolutionChanged;

    /**
     * Not instantiable; the class is used only through openDialog.
     */
    private ViewSettings() {
    }

    static void openDialog(final MainActivity activity) {
        isothermResolutionChanged = false;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog_Alert);
        builder.setTitle(activity.getString(R.string.view_settings))
                .setIcon(R.drawable.ic_settings)
                .setView(activity.getLayoutInflater().inflate(R.layout.dialog_view_settings, null));

        final AlertDialog alertDialog = builder.create();

        // OK copies all three control values to the view, even unchanged ones. Cancel leaves the
        // view as it was.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Switch isothermSwitch = (Switch) alertDialog.findViewById(R.id.isotherms_switch);
                activity.thermalImageView.setShowIsotherms(isothermSwitch.isChecked());

                Switch histogramSwitch = (Switch) alertDialog.findViewById(R.id.histogram_switch);
                activity.thermalImageView.setShowHistogram(histogramSwitch.isChecked());

                SeekBar seekBar = (SeekBar) alertDialog.findViewById(R.id.isotherm_resolution_seekbar);
                // Progress is a whole number of degrees Celsius; for example, progress 2 sets a
                // resolution of 2, shown as "2°C".
                activity.thermalImageView.setIsothermResolution(seekBar.getProgress());

                if (isothermResolutionChanged) {
                    activity.startLogGroup();
                    activity.logProperty("Name", "View");
                    activity.logSeparator();
                    activity.logProperty("Isotherm Resolution", activity.thermalImageView.getIsothermResolution());
                    activity.finishLogGroup();
                }

                activity.thermalImageView.invalidate();
            }
        });

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        // Dismiss and cancel both resume, so frame processing restarts however the dialog closes.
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

        alertDialog.setOnShowListener((new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface dialog) {
                activity.suspendFrameProcessing();
            }
        }));

        alertDialog.show();

        // The controls exist only after show(). Each is seeded before its listener is attached, so
        // setting the initial value does not log a change.
        Switch isothermSwitch = (Switch) alertDialog.findViewById(R.id.isotherms_switch);
        isothermSwitch.setChecked(activity.thermalImageView.getShowIsotherms());
        isothermSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                activity.startLogGroup();
                activity.logProperty("Name", "View");
                activity.logSeparator();
                activity.logProperty("Isotherm", b);
                activity.finishLogGroup();
            }
        });

        Switch histogramSwitch = (Switch) alertDialog.findViewById(R.id.histogram_switch);
        histogramSwitch.setChecked(activity.thermalImageView.getShowHistogram());
        histogramSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                activity.startLogGroup();
                activity.logProperty("Name", "View");
                activity.logSeparator();
                activity.logProperty("Histogram", b);
                activity.finishLogGroup();
            }
        });

        final TextView resolutionLabel = (TextView) alertDialog.findViewById(R.id.isotherm_resolution_label);
        final SeekBar seekBar = (SeekBar) alertDialog.findViewById(R.id.isotherm_resolution_seekbar);
        // The resolution is cast to int for the slider, so a value of 2.5 shows as 2, and OK then
        // stores 2.
        seekBar.setProgress((int) activity.thermalImageView.getIsothermResolution());
        resolutionLabel.setText(activity.getString(R.string.isotherm_resolution) + " (" + seekBar.getProgress() + "\u00B0C)");

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                // Programmatic progress changes are ignored, so the label and the flag follow only
                // user drags.
                if (fromUser) {
                    resolutionLabel.setText(activity.getString(R.string.isotherm_resolution) + " (" + progressValue + "\u00B0C)");
                    isothermResolutionChanged = true;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }
}
