/*
 * Shows a settings dialog for VideoStreetActivity whose only active control is a switch for
 * showing the user's location. openDialog builds the dialog from a layout, shows it, then sets the
 * switch from the activity's current value. Only the OK button copies the switch back into the
 * activity and logs the resulting setting as one group.
 */
package org.dalronix.explorer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CompoundButton;
import android.widget.Switch;

class StreetViewSettings {
    /**
     * The private constructor leaves only the static openDialog for use.
     */
    private StreetViewSettings() {}

    static void openDialog(final VideoStreetActivity activity) {
        // Create the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog_Alert);
        builder.setTitle(activity.getString(R.string.settings))
                .setIcon(R.drawable.ic_settings).setView(activity.getLayoutInflater().inflate(R.layout.dialog_streetview_settings, null));
        // Add the action buttons
        final AlertDialog alertDialog = builder.create();
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The switch is read at click time, so toggling it has no effect until OK; Cancel
                // or dismissal leaves the setting unchanged.
                Switch uiSwitch = alertDialog.findViewById(R.id.my_location_switch);
                activity.setShowMyLocation(uiSwitch.isChecked());
                // startLogGroup and finishLogGroup bracket the logged properties, and the logged
                // location value is read back from the activity after it was set.
                activity.startLogGroup();
                activity.logProperty("Name", "Street View");
                activity.logSeparator();
                activity.logProperty("My Location", activity.getShowMyLocation());
                activity.finishLogGroup();
            }
        });

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });

        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
            }
        });

        // Initialize from current settings
        alertDialog.show();
        // Looked up only after show, because AlertDialog builds its content view when first shown
        // and findViewById returns null before that.
        Switch myLocationSwitch = alertDialog.findViewById(R.id.my_location_switch);
        myLocationSwitch.setChecked(activity.getShowMyLocation());
        // The listener is empty, so changing the switch triggers nothing by itself.
        myLocationSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            }
        });
    }
}
