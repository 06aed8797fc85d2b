/*
 * Shows a light-themed dialog with a WebView for card and guide pages, plus either a movable live
 * thermal thumbnail or a button that opens the thermal view. open(url) builds the dialog once,
 * remembers the URL, shows the dialog, sets the controls for the page kind and device state, loads
 * the page and logs the open. open() replays the last URL. close dismisses the dialog and hands
 * the activity a bitmap of the page's visible region for its thumbnail card button.
 */
package org.dalronix.explorer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import org.dalronix.explorer.ui.MovableImageButton;

class DocumentWindow {

    private MainActivity activity;
    private MovableImageButton thumbnailButton;
    private AlertDialog dialog;
    private WebView documentView;
    /**
     * Holds the last URL passed to open(url). It is null until then, which makes open() a no-op.
     */
    private String documentUrl;

    DocumentWindow(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * @return true if the thumbnail is visible; otherwise, false
     */
    boolean isThumbnailShown() {

        // Returns false before the first open(url) and after the dialog is dismissed or cancelled,
        // since both of those hide the button.
        return thumbnailButton != null && thumbnailButton.getVisibility() == View.VISIBLE;
    }

    /**
     * Needs a prior open(url), which is where thumbnailButton is looked up.
     */
    void updateThumbnail(Bitmap bitmap) {

        thumbnailButton.setImageBitmap(bitmap);
    }

    /**
     * Closes the document window and updates the thumbnail card button in the main activity
     */
    void close() {

        if(dialog != null) {
            dialog.dismiss();
            // Runs only once a dialog exists, and by then open(url) has assigned documentView.
            activity.setThumbnailCardButton(Util.getBitmapForVisibleRegion(documentView, 0.2f, Color.WHITE));
        }
    }

    /**
     * Opens the document window
     */
    void open() {

        if(documentUrl != null) {

            open(documentUrl);
        }
    }

    void open(String url) {

        documentUrl = url;

        if(dialog == null) {

            AlertDialog.Builder builder = new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Light_DarkActionBar);
            builder.setView(activity.getLayoutInflater().inflate(R.layout.dialog_document, null));
            dialog = builder.create();

            // Showing a document resumes frame processing and closes the cards window, whose own
            // dismiss listener resumes frames as well.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    activity.resumeFrameProcessing();
                    if(activity.cardsWindow != null) {
                        activity.cardsWindow.close();
                    }
                }
            });

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    thumbnailButton.setVisibility(View.GONE);
                }
            });

            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    thumbnailButton.setVisibility(View.GONE);
                }
            });
        }

        dialog.show();

        // URLs containing /help/ are treated as guides: the open-experiment button is hidden and
        // the log names them Guide rather than Card.
        boolean isHelpdocument = url.contains("/help/");

        // Views are looked up after show, which installs the dialog's content.
        Button openExperimentButton = (Button) dialog.findViewById(R.id.open_document_button);
        openExperimentButton.setVisibility(isHelpdocument ? View.GONE : View.VISIBLE);

        final Button openThermalViewButton = (Button) dialog.findViewById(R.id.open_thermal_view_button);

        // The thumbnail's touch actions are attached only once, because the same dialog, and so
        // the same button, is reused.
        if(thumbnailButton == null) {

            thumbnailButton = (MovableImageButton) dialog.findViewById(R.id.thumbnail_thermal_view_button);
            thumbnailButton.setDownAction(new Runnable() {
                @Override
                public void run() {
                    activity.startLogGroup();
                        activity.logProperty("Name", "Thumbnail Thermal View");
                        activity.logSeparator();
                        activity.logProperty("Action", "Touch Down");
                        activity.logSeparator();
                        activity.logProperty("x", thumbnailButton.getX());
                        activity.logSeparator();
                        activity.logProperty("y", thumbnailButton.getY());
                    activity.finishLogGroup();
                }
            });

            thumbnailButton.setUpAction(new Runnable() {
                @Override
                public void run() {
                    activity.startLogGroup();
                    activity.logProperty("Name", "Thumbnail Thermal View");
                    activity.logSeparator();
                    activity.logProperty("Action", "Touch Up");
                    activity.logSeparator();
                    activity.logProperty("x", thumbnailButton.getX());
                    activity.logSeparator();
                    activity.logProperty("y", thumbnailButton.getY());
                    activity.finishLogGroup();
                }
            });
        }

        // With a device connected, the live thumbnail replaces the open-thermal-view button and
        // starts from the activity's current thermal bitmap.
        if(activity.isDeviceConnected()) {
            openThermalViewButton.setVisibility(View.GONE);
            thumbnailButton.setVisibility(View.VISIBLE);
            thumbnailButton.setImageBitmap(activity.thermalBitmap);
            thumbnailButton.setBackgroundResource(android.R.drawable.dialog_holo_light_frame);
            thumbnailButton.setElevation(10.0f);
        }
        else {
            openThermalViewButton.setVisibility(View.VISIBLE);
            thumbnailButton.setVisibility(View.GONE);
        }

        documentView = (WebView) dialog.findViewById(R.id.document_view);
        // The page is loaded on every call, so reopening reloads it.
        documentView.loadUrl(url);

        activity.startLogGroup();
        activity.logProperty("Name", isHelpdocument ? "Guide" : "Card");
        activity.logSeparator();
        activity.logProperty("Action", "Open");
        activity.logSeparator();
        activity.logProperty("Url", url);
        activity.finishLogGroup();
    }
}
