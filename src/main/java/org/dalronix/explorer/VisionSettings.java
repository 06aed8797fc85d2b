/*
 * Shows a modal dialog that edits the blob-detection settings held by the activity's
 * thermalImageView. openDialog builds the dialog, shows it, and only then looks up its views and
 * fills them from the view's current getters. Pressing OK copies each control back through the
 * setters and calls invalidate so the view redraws. Frame processing is suspended when the dialog
 * appears and resumed when it is dismissed or cancelled, so those listeners bracket the dialog's
 * whole lifetime.
 */
package org.dalronix.explorer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import org.dalronix.explorer.ui.RangeSeekBar;

class VisionSettings {

	/**
	 * Only a static entry point exists; the private constructor keeps the class from being
	 * instantiated.
	 */
	private VisionSettings() {
	}

	static void openDialog(final MainActivity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog_Alert);
		builder.setTitle(activity.getString(R.string.vision_settings)).setIcon(R.drawable.ic_settings).setView(activity.getLayoutInflater().inflate(R.layout.dialog_vision_settings, null));
		final AlertDialog alertDialog = builder.create();
		// Controls are read only here, at click time, so nothing changed in the dialog reaches
		// thermalImageView if the user closes it any other way.
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				Switch detectBlobs = alertDialog.findViewById(R.id.blob_detection_switch);
				activity.thermalImageView.setDetectBlobs(detectBlobs.isChecked());
				Switch innermostBlob = alertDialog.findViewById(R.id.inner_blob_switch);
				activity.thermalImageView.setInnermostBlob(innermostBlob.isChecked());
				SeekBar blobStep = alertDialog.findViewById(R.id.blob_step_seekbar);
				activity.thermalImageView.setBlobStep(blobStep.getProgress());
				Switch autofit = alertDialog.findViewById(R.id.auto_fit_switch);
				activity.thermalImageView.setBlobAutofit(autofit.isChecked());
				RangeSeekBar<Integer> bounds = alertDialog.findViewById(R.id.blob_bounds_seekbar);
				activity.thermalImageView.setBlobLowerBound(bounds.getSelectedMinValue());
				activity.thermalImageView.setBlobUpperBound(bounds.getSelectedMaxValue());
				activity.thermalImageView.invalidate();
			}
		});
		// The empty handler still closes the dialog, and the dismiss listener then resumes frame
		// processing.
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
			}
		});
		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				activity.resumeFrameProcessing();
			}
		});
		// A back press cancels the dialog, and a cancel also dismisses it, so both this listener
		// and the dismiss listener may run for one closing.
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				activity.resumeFrameProcessing();
			}
		});
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				activity.suspendFrameProcessing();
			}
		});

		// The views are looked up on the dialog only after show, because the inflated layout is
		// installed in the dialog when it is first shown.
		alertDialog.show();

		Switch detectBlobs = alertDialog.findViewById(R.id.blob_detection_switch);
		detectBlobs.setChecked(activity.thermalImageView.getDetectBlobs());
		Switch innermostBlob = alertDialog.findViewById(R.id.inner_blob_switch);
		innermostBlob.setChecked(activity.thermalImageView.isInnermostBlob());
		final TextView blobStepLabel = alertDialog.findViewById(R.id.blob_step_label);
		final SeekBar blobStep = alertDialog.findViewById(R.id.blob_step_seekbar);
		// The step getter's value is narrowed by the int cast, so a step of 2.7 shows as 2 and, if
		// OK is pressed, is written back as 2.
		blobStep.setProgress((int) activity.thermalImageView.getBlobStep());
		blobStepLabel.setText(activity.getString(R.string.blob_step) + " (" + blobStep.getProgress() + "°C)");
		blobStep.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Changes made from code are skipped here, which is why the initial label text is
				// set by hand above.
				if (fromUser) {
					blobStepLabel.setText(activity.getString(R.string.blob_step) + " (" + progress + "°C)");
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});
		final TextView blobBoundsLabel = alertDialog.findViewById(R.id.blob_bounds_label);
		final RangeSeekBar<Integer> bounds = alertDialog.findViewById(R.id.blob_bounds_seekbar);
		// The bounds are truncated to int in the same way, since the range bar holds Integer
		// values.
		bounds.setSelectedMinValue((int) activity.thermalImageView.getBlobLowerBound());
		bounds.setSelectedMaxValue((int) activity.thermalImageView.getBlobUpperBound());
		Switch autofit = alertDialog.findViewById(R.id.auto_fit_switch);
		// The listener is registered before setChecked, so a stored auto-fit of true fires it and
		// the bounds bar and its label start disabled.
		autofit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				blobBoundsLabel.setEnabled(!isChecked);
				bounds.setEnabled(!isChecked);
			}
		});
		autofit.setChecked(activity.thermalImageView.getBlobAutofit());
	}

}
