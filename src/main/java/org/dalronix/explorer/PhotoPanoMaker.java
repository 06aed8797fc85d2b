/*
 * Drives a panorama capture dialog. It shows live thermal, visible and blended frames in an image
 * collector and records orientation, temperature bounds and location for each captured image. It
 * then exports the stored images as numbered PNG sets plus an info.json, and stitches the last
 * exported set into three panoramas. Frame processing in the activity is suspended while an export
 * or stitch worker thread runs, and resumed when the worker finishes on the UI thread. The running
 * flag blocks the close, clear, export and stitch buttons during a run, and stitching needs a
 * prior export because it reads the folder whose name the export stores.
 */
package org.dalronix.explorer;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Process;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import org.bytedeco.opencv.global.opencv_imgcodecs;
import org.bytedeco.opencv.opencv_core.Mat;
import org.bytedeco.opencv.opencv_core.MatVector;
import org.bytedeco.opencv.opencv_stitching.Stitcher;
import org.dalronix.explorer.ui.AzimuthMeter;
import org.dalronix.explorer.ui.PitchMeter;
import org.dalronix.explorer.ui.RollMeter;

import static org.bytedeco.opencv.global.opencv_imgcodecs.imread;
import static org.bytedeco.opencv.global.opencv_imgcodecs.imwrite;

/**
 * Holds one dialog and one image collector per instance, created lazily by open and reused on
 * later opens. panoImagesInfo is built from the activity's point count at construction and given
 * the current count again by setPoints on every open.
 */
class PhotoPanoMaker {
    private MainActivity activity;
    /**
     * Null until the first open; it is looked up inside the dialog's layout, so it lives as long
     * as the dialog. The image setters use it without a null check, so open must run first.
     */
    ImageCollector collector;
    /**
     * Per-image azimuth, pitch, roll and temperature bounds, plus location and timestamp, written
     * to info.json on export.
     */
    PanoImagesInfo panoImagesInfo;

    private AlertDialog dialog;
    /**
     * Set when an export or stitch starts and cleared only in the UI-thread cleanup at its end.
     * Each of the four button handlers refuses to act while it is true.
     */
    private volatile boolean running;
    /**
     * Static, so the name of the last export stays visible to the stitch button across instances.
     * It is null until an export has started, and the stitch button refuses to stitch until then.
     * It is set on the export worker thread before any file is written.
     */
    static String exportedImagesFolderName;

    /**
     * Taken when the stitch button's checks pass, before the confirmation dialog is shown;
     * showImage subtracts it from stitchEndTime.
     */
    private long stitchStartTime;
    private long stitchEndTime;

    /**
     * Output paths for the three panoramas, set by the stitch worker and read by showImage after
     * the worker posts its completion runnable to the UI thread.
     */
    private String vlPath;
    private String irPath;
    private String mxPath;

    PhotoPanoMaker(MainActivity activity) {
        this.activity = activity;
        panoImagesInfo = new PanoImagesInfo(activity.photoPanomakerPoints);
    }

    /**
     * True only once open has created the collector and made it visible because a device was
     * connected; dismissal hides it again.
     */
    boolean isShown() {
        return collector != null && collector.getVisibility() == View.VISIBLE;
    }

    void setBlendedImage(Bitmap blendedBitmap) {
        collector.setCurrentBlendedBitmap(blendedBitmap);
    }

    void setInfraredImage(Bitmap infraredBitmap) {
        collector.setCurrentInfraredBitmap(infraredBitmap);
    }

    void setVisibleImage(Bitmap visibleBitmap) {
        collector.setCurrentVisibleBitmap(visibleBitmap);
    }

    /**
     * Posts invalidate to the UI thread so callers on other threads can request a redraw; does
     * nothing before the collector exists.
     */
    void refreshView() {
        if(collector != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    collector.invalidate();
                }
            });
        }
    }

    /**
     * Posts to the UI thread and needs the dialog to exist already. The progress circle receives
     * the collector's status, or null when no collector exists yet.
     */
    void updateImageCount() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                PanoProgressCircle progressCircle = dialog.findViewById(R.id.panomaker_progress_circle);
                progressCircle.setStatus(collector != null ? collector.getStatus() : null);
                progressCircle.invalidate();
            }
        });
    }

    /**
     * Keeps the previous coordinates when the activity has no location fix yet.
     */
    void updateLocation() {
        if (activity.lastKnownLocation != null) {
            panoImagesInfo.latitude = activity.lastKnownLocation.getLatitude();
            panoImagesInfo.longitude = activity.lastKnownLocation.getLongitude();
        }
    }

    /**
     * Records the current pose and temperature bounds for the image at imageIndex; indexes outside
     * the arrays are ignored. Angles come from the activity in radians and are stored in degrees
     * with pitch negated, so a pitch of 0.5 rad is stored as about -28.6.
     */
    void storeImageInfo(int imageIndex) {
        if (imageIndex >= 0 && imageIndex < panoImagesInfo.azimuths.length) {
            panoImagesInfo.azimuths[imageIndex] = Math.toDegrees(activity.orientationAnglesVertical[0]);
            panoImagesInfo.pitches[imageIndex] = -Math.toDegrees(activity.orientationAnglesVertical[1]);
            panoImagesInfo.rolls[imageIndex] = Math.toDegrees(activity.orientationAnglesVertical[2]);

            // Index 0 holds the low bound and index 1 the high bound.
            float[] optimalBounds = activity.getTemperatureBounds();
            panoImagesInfo.lowestTemperatures[imageIndex] = optimalBounds[0];
            panoImagesInfo.highestTemperatures[imageIndex] = optimalBounds[1];
        }
    }

    /**
     * Uses the same radian-to-degree conversion and pitch negation as storeImageInfo, so the
     * meters match the stored values; hidden meters are skipped.
     */
    void updateOrientationAngles() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                AzimuthMeter azimuthMeter = dialog.findViewById(R.id.panomaker_azimuth_meter);
                if (azimuthMeter.getVisibility() == View.VISIBLE) {
                    azimuthMeter.setAngle((float) Math.toDegrees(activity.orientationAnglesVertical[0]));
                }

                PitchMeter pitchMeter = dialog.findViewById(R.id.panomaker_pitch_meter);
                if (pitchMeter.getVisibility() == View.VISIBLE) {
                    pitchMeter.setAngle(-(float) Math.toDegrees(activity.orientationAnglesVertical[1]));
                }

                RollMeter rollMeter = dialog.findViewById(R.id.panomaker_roll_meter);
                if (rollMeter.getVisibility() == View.VISIBLE) {
                    rollMeter.setAngle((float) Math.toDegrees(activity.orientationAnglesVertical[2]));
                }
            }
        });
    }

    /**
     * Dismissal fires the dismiss listener set in initDialog, which closes the panomaker in the
     * activity and hides the collector.
     */
    void close() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Order matters: the dialog is shown before initCollector because views placed with setView
     * are found by findViewById only after the dialog has been created, which show does.
     */
    void open() {
        if (dialog == null) {
            initDialog();
        }

        dialog.show();

        if (collector == null) {
            initCollector();
        }

        // Without a connected device the collector stays hidden, so isShown reports false.
        if (activity.isDeviceConnected()) {
            collector.setVisibility(View.VISIBLE);
            collector.setImageBitmap(activity.thermalBitmap);
        } else {
            collector.setVisibility(View.GONE);
        }

        updateImageCount();
        updateLocation();
        // Picks up a point count that changed since construction.
        panoImagesInfo.setPoints(activity.photoPanomakerPoints);
    }

    /**
     * Builds the dialog from the panomaker layout. Back and outside touches cannot cancel it, so
     * the close button's confirmation leading to close is the way out.
     */
    private void initDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert);
        builder.setView(activity.getLayoutInflater().inflate(R.layout.dialog_panomaker, null));

        dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        // Showing the dialog restarts frame processing in the activity.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                activity.resumeFrameProcessing();
            }
        });

        // Dismiss and cancel both notify the activity and hide the collector. initCollector sets
        // collector right after the first show, so it exists by the time either listener runs.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                activity.closePanomaker();
                collector.setVisibility(View.GONE);
            }
        });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                activity.closePanomaker();
                collector.setVisibility(View.GONE);
            }
        });

        dialog.setCanceledOnTouchOutside(false);

        // Full width, content height, centered on screen.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
        }
    }

    /**
     * Wires the four action buttons. Each one first refuses while running is true, then checks the
     * current state and asks for confirmation before acting.
     */
    private void initCollector() {
        collector = dialog.findViewById(R.id.image_collector);

        View closeButton = dialog.findViewById(R.id.panomaker_close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (running) {
                    Toast.makeText(activity, R.string.some_tasks_are_still_running, Toast.LENGTH_SHORT).show();
                } else {
                    new AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog_Alert)
                            .setTitle(activity.getString(R.string.close))
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setMessage(activity.getString(R.string.close_panomaker_confirmation_question))
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                close();
                            }
                        })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) { }
                        })
                            .show();
                }
            }
        });

        View clearButton = dialog.findViewById(R.id.panomaker_clear_button);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (running) {
                    Toast.makeText(activity, R.string.some_tasks_are_still_running, Toast.LENGTH_SHORT).show();
                } else {
                    // A toast replaces the confirmation when the collector holds no images.
                    int imageCount = collector.getNumberOfTakenImages();
                    if (imageCount == 0) {
                        Toast.makeText(activity, R.string.no_image_to_clear, Toast.LENGTH_SHORT).show();
                    } else {
                        new AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog_Alert)
                                .setTitle(activity.getString(R.string.clear_images))
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setMessage(activity.getString(R.string.clear_images_confirmation_question))
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Clears the images, redraws, refreshes the progress circle,
                                    // then logs the action as a grouped set of properties.
                                    collector.clearAllImages();
                                    collector.invalidate();
                                    updateImageCount();

                                    activity.startLogGroup();
                                    activity.logProperty("Name", "Panomaker");
                                    activity.logSeparator();
                                    activity.logProperty("Mode", "Photo");
                                    activity.logSeparator();
                                    activity.logProperty("Action", "Clear Images");
                                    activity.finishLogGroup();
                                }
                            })
                                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) { }
                            })
                                .show();
                    }
                }
            }
        });

        View exportButton = dialog.findViewById(R.id.panomaker_export_button);
        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (running) {
                    Toast.makeText(activity, R.string.some_tasks_are_still_running, Toast.LENGTH_SHORT).show();
                } else {
                    // Export needs a full set: with 6 of 8 points captured, for example, the toast
                    // ends in (6/8) and nothing is exported.
                    int imageCount = collector.getNumberOfTakenImages();
                    if (imageCount == 0) {
                        Toast.makeText(activity, R.string.no_image_to_export, Toast.LENGTH_SHORT).show();
                    } else if (imageCount < activity.photoPanomakerPoints) {
                        Toast.makeText(activity,  activity.getResources().getString(R.string.image_collection_incomplete)
                                + " (" + imageCount + "/"
                                + activity.photoPanomakerPoints + ")", Toast.LENGTH_SHORT).show();
                    } else {
                        new AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog_Alert)
                                .setTitle(activity.getString(R.string.export))
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setMessage(activity.getString(R.string.export_images_confirmation_question))
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Passing true lets a missing storage permission trigger a
                                        // permission request.
                                        exportAllImages(true);

                                        activity.startLogGroup();
                                        activity.logProperty("Name", "Panomaker");
                                        activity.logSeparator();
                                        activity.logProperty("Mode", "Photo");
                                        activity.logSeparator();
                                        activity.logProperty("Action", "Export Images");
                                        activity.finishLogGroup();
                                    }
                                })
                                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) { }
                                })
                                .show();
                    }
                }
            }
        });

        View stitchButton = dialog.findViewById(R.id.panomaker_stitch_button);
        stitchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (running) {
                    Toast.makeText(activity, R.string.some_tasks_are_still_running, Toast.LENGTH_SHORT).show();
                } else {
                    // Stitching reads the folder of the most recent export, so an export must have
                    // started first.
                    if (exportedImagesFolderName == null) {
                        Toast.makeText(activity, R.string.export_images_first, Toast.LENGTH_SHORT).show();
                    } else {
                        File exportedImagesFolder = new File(MyActivity.getPictureFolder() + File.separator + exportedImagesFolderName);
                        if (!exportedImagesFolder.exists()) {
                            Toast.makeText(activity, R.string.no_image_to_stitch, Toast.LENGTH_SHORT).show();
                        } else {
                            File[] vlImageFiles = exportedImagesFolder.listFiles(new FilenameFilter() {
                                @Override
                                public boolean accept(File dir, String name) {
                                    return name.contains("vl");
                                }
                            });

                            // At least five visible-light files are required; a failed listing
                            // returns null and is treated as too few.
                            if (vlImageFiles == null || vlImageFiles.length < 5) {
                                Toast.makeText(activity, R.string.too_few_images_to_stitch, Toast.LENGTH_SHORT).show();
                            } else {
                                stitchStartTime = System.currentTimeMillis();

                                // Name order gives index order because exportImages pads indices
                                // below 10 with a zero, so vl09 sorts before vl10.
                                Comparator<File> byName = new Comparator<File>() {
                                    @Override
                                    public int compare(File f1, File f2) {
                                        return f1.getName().compareTo(f2.getName());
                                    }
                                };

                                Arrays.sort(vlImageFiles, byName);

                                // Infrared and blended files are listed and sorted the same way,
                                // so position i in each array refers to the same capture as
                                // vlImageFiles[i].
                                File[] irImageFiles = exportedImagesFolder.listFiles(new FilenameFilter() {
                                    @Override
                                    public boolean accept(File dir, String name) {
                                        return name.contains("ir");
                                    }
                                });

                                Arrays.sort(irImageFiles, byName);

                                File[] mxImageFiles = exportedImagesFolder.listFiles(new FilenameFilter() {
                                    @Override
                                    public boolean accept(File dir, String name) {
                                        return name.contains("mx");
                                    }
                                });

                                Arrays.sort(mxImageFiles, byName);
                                
                                new AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog_Alert)
                                        .setTitle(activity.getString(R.string.stitch))
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setMessage(activity.getString(R.string.stitch_panorama_confirmation_question))
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Passing true lets a missing storage permission
                                                // trigger a request, with a retry kept in
                                                // stitchAsking.
                                                stitchImages(vlImageFiles, irImageFiles, mxImageFiles, true);

                                                activity.startLogGroup();
                                                activity.logProperty("Name", "Panomaker");
                                                activity.logSeparator();
                                                activity.logProperty("Mode", "Photo");
                                                activity.logSeparator();
                                                activity.logProperty("Action", "Stitch Images");
                                                activity.finishLogGroup();
                                            }
                                        })
                                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) { }
                                        })
                                        .show();
                            }
                        }
                    }
                }
            }
        });
    }

    /** The stitch that asked for storage (request code 14) */
    Runnable stitchAsking;

    /**
     * Stitches with OpenCV on a background thread when write permission is held. Otherwise, when
     * askPermission is true, it stores a retry in stitchAsking and requests the permission with
     * request code 14. The bar stays indeterminate for the whole run, and frame processing is
     * suspended until the worker's UI-thread cleanup.
     */
    private void stitchImages(final File[] vlImageFiles, final File[] irImageFiles, final File[] mxImageFiles, boolean askPermission) {
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            running = true;

            final ProgressBar progressBar = dialog.findViewById(R.id.panomaker_progress_bar);
            progressBar.setMax(collector.getNumberOfTakenImages());
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setIndeterminate(true);

            activity.suspendFrameProcessing();

            Thread workerThread = new Thread(new Runnable() {
                @Override
                public void run() {

                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                    // The count comes from the visible-light set; the infrared and blended arrays
                    // are read at the same indices.
                    final int imageCount = vlImageFiles.length;
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(activity, activity.getResources().getString(R.string.total_number_of_images)
                                    + ": " + imageCount + " (" + exportedImagesFolderName + ")", Toast.LENGTH_LONG).show();
                        }
                    });

                    MyActivity.makePictureFolder();
                    // All three outputs share one timestamp, so they can be matched as a set.
                    String timestamp = MyActivity.dateStringFormat.format(new Date());

                    vlPath = MyActivity.getPictureFolder() + File.separator
                            + "smartir-pano-vl-" + timestamp + ".png";

                    irPath = MyActivity.getPictureFolder() + File.separator
                            + "smartir-pano-ir-" + timestamp + ".png";

                    mxPath = MyActivity.getPictureFolder() + File.separator
                            + "smartir-pano-mx-" + timestamp + ".png";

                    Stitcher stitcher = Stitcher.create();

                    MatVector vlMats = new MatVector();
                    for(int i = 0; i < imageCount; i++) {
                        Mat bgr = opencv_imgcodecs.imread(vlImageFiles[i].getPath());
                        vlMats.push_back(bgr);
                    }

                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(activity, "Estimating transform...", Toast.LENGTH_SHORT).show();
                        }
                    });

                    // Registration and camera estimation run once, on the visible-light images
                    // only. The later composePanorama calls reuse that transform for the infrared
                    // and blended sets, so all three panoramas share the same geometry. This needs
                    // all three sets in the same count and order.
                    final int stitcherResponseCode = stitcher.estimateTransform(vlMats);
                    // On any other code nothing is written, and showImage reports the code.
                    if(stitcherResponseCode == Stitcher.OK) {
                        Mat panoMat = new Mat();

                        stitcher.composePanorama(vlMats, panoMat);
                        imwrite(vlPath, panoMat);
                        reportProgress(vlPath, "Visible light images stitched.");
                        // The vector is cleared and refilled for each set. panoMat is overwritten
                        // by each compose, after its previous content was written to disk.
                        vlMats.clear();

                        for(int i = 0; i < imageCount; i++) {
                            Mat irMat = imread(irImageFiles[i].getPath());
                            vlMats.push_back(irMat);
                        }

                        stitcher.composePanorama(vlMats, panoMat);
                        imwrite(irPath, panoMat);
                        reportProgress(irPath, "Infrared images stitched.");
                        vlMats.clear();

                        for(int i = 0; i < imageCount; i++) {
                            Mat mxMat = imread(mxImageFiles[i].getPath());
                            vlMats.push_back(mxMat);
                        }

                        stitcher.composePanorama(vlMats, panoMat);
                        imwrite(mxPath, panoMat);
                        reportProgress(mxPath, "Blended images stitched.");
                    }

                    // Released whether or not estimation succeeded.
                    stitcher.close();

                    // Cleanup runs on the UI thread after all writes, so showImage can decode the
                    // files at the stored paths, and running turns false only at the very end.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            progressBar.setIndeterminate(false);
                            progressBar.setProgress(0);
                            progressBar.setVisibility(View.GONE);

                            showImage(stitcherResponseCode);
                            activity.resumeFrameProcessing();
                            running = false;
                        }
                    });
                }
            });

            workerThread.start();
        } else if (askPermission) {
            // Without the permission, nothing runs. The request is made only when askPermission is
            // true, and a grant runs this stitch.
            stitchAsking = new Runnable() {
                @Override
                public void run() {
                    stitchImages(vlImageFiles, irImageFiles, mxImageFiles, false);
                }
            };
            ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 14);
        }
    }

    /**
     * Called from the stitch worker. It registers the written PNG with the media scanner, whose
     * callback only logs, and posts a toast with the message to the UI thread.
     */
    private void reportProgress(String path, String message) {
        MediaScannerConnection.scanFile(activity, new String[] { path }, new String[] { "image/png" },
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        Log.i("ExternalStorage", "Scanned " + path + ":");
                        Log.i("ExternalStorage", "-> uri=" + uri);
                    }
                });

        activity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Builds the result dialog for a stitcher status. On OK it reports whole seconds since
     * stitchStartTime and shows the three panoramas side by side in visible, infrared, blended
     * order, each decoded from its file and rotated 90 degrees. Other listed codes get a text
     * message, and unlisted ones get None.
     */
    private void showImage(int stitcherResponseCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog_Alert);

        String responseMessage;
        switch (stitcherResponseCode) {
            case Stitcher.OK:
                stitchEndTime = System.currentTimeMillis();
                // Milliseconds to seconds, truncated by the int cast below: 12345 ms gives 12.345,
                // shown as 12.
                double secondsSpent = (stitchEndTime - stitchStartTime) * 0.001;
                responseMessage = "Success in stitching! Total time: "
                        + (int)secondsSpent + " seconds.";

                ArrayList<Bitmap> bitmaps = new ArrayList<>();

                bitmaps.add(Util.rotateBitmap(BitmapFactory.decodeFile(vlPath), 90));
                bitmaps.add(Util.rotateBitmap(BitmapFactory.decodeFile(irPath), 90));
                bitmaps.add(Util.rotateBitmap(BitmapFactory.decodeFile(mxPath), 90));

                Bitmap combination = Util.combineBitmapsHorizontal(bitmaps);
                
                ImageView imageView = new ImageView(activity);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setImageBitmap(combination);

                builder.setView(imageView);
                break;
            case Stitcher.ERR_NEED_MORE_IMGS:
                responseMessage = "More images are needed to stitch.";
                break;
            case Stitcher.ERR_HOMOGRAPHY_EST_FAIL:
                responseMessage = "RANSAC homography estimation fails.";
                break;
            case Stitcher.ERR_CAMERA_PARAMS_ADJUST_FAIL:
                responseMessage = "Failed to properly estimate camera intrinsics/extrinsics from the input images.";
                break;
            default:
                responseMessage = "None";
        }

        builder.setTitle(activity.getString(R.string.panorama))
                .setIcon(R.drawable.ic_360)
                .setMessage(responseMessage);

        AlertDialog imageDialog = builder.create();
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                imageDialog.dismiss();
            }
        });

        builder.show();
    }

    /**
     * Saves each non-null bitmap by passing Util a name built from the export folder name, a
     * separator, the prefix and a two-digit index for indices 0 to 99. For example, prefix ir with
     * index 3 gives ir03.png and index 12 gives ir12.png. Null slots are skipped but keep their
     * index, so numbers may have gaps. The count shown on the bar restarts at zero for each call.
     */
    private void exportImages(Bitmap[] images, String imageFilePrefix, final ProgressBar progressBar) {
        int exportedImageCount = 0;
        for (int i = 0; i < images.length; i++) {
            if (images[i] != null) {
                String filePrefix;
                if (i < 10) {
                    filePrefix = exportedImagesFolderName
                            + File.separator
                            + imageFilePrefix
                            + "0" + i;
                } else {
                    filePrefix = exportedImagesFolderName
                            + File.separator
                            + imageFilePrefix + i;
                }

                Util.saveBitmapWithoutThread(activity, images[i], filePrefix + ".png", "image/png", 40);

                exportedImageCount++;
                final int progressValue = exportedImageCount;
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        progressBar.setProgress(progressValue);
                    }
                });
            }
        }
    }

    /**
     * Writes panoImagesInfo as JSON into the given file, replacing any earlier content, and
     * registers it with the media scanner. Any exception is printed and swallowed, so the export
     * worker still reaches its cleanup.
     */
    private void exportPanoImagesInfo(File file) {
        try {
            file.createNewFile();
            FileWriter fileWriter = new FileWriter(file);
            try {
                fileWriter.append(panoImagesInfo.toJson());
                fileWriter.flush();
            } finally {
                // Closing in finally releases the writer even when append or flush throws.
                fileWriter.close();
            }

            // Register the file with the media scanner
            MediaScannerConnection.scanFile(activity, new String[] { file.getPath() }, new String[] { "application/json" },
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                            Log.i("ExternalStorage", "Scanned " + path + ":");
                            Log.i("ExternalStorage", "-> uri=" + uri);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Exports on a background thread when write permission is held. Otherwise, when askPermission
     * is true, it requests the permission with the activity's export request code and does nothing
     * else. Frame processing is suspended for the run and resumed, with running cleared, in the
     * UI-thread cleanup.
     */
    void exportAllImages(boolean askPermission) {
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            running = true;

            final ProgressBar progressBar = dialog.findViewById(R.id.panomaker_progress_bar);
            // The bar's maximum is one set's size, and each of the three exportImages calls counts
            // up from 1 toward it, so 8 images fill it three times.
            progressBar.setMax(collector.getNumberOfTakenImages());
            progressBar.setVisibility(View.VISIBLE);

            activity.suspendFrameProcessing();

            Thread workerThread = new Thread(new Runnable() {
                public void run() {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                    // A fresh timestamped name, stored in the static field so the stitch button
                    // later finds this folder. An existing folder with the same name is emptied
                    // rather than merged.
                    exportedImagesFolderName = "pano" + "-"
                            + MyActivity.dateStringFormat.format(new Date());
                    File exportFolder = new File(MyActivity.getPictureFolder()
                            + File.separator + exportedImagesFolderName);

                    if (exportFolder.exists()) {
                        Util.emptyFolder(activity, exportFolder);
                    } else {
                        exportFolder.mkdirs();
                    }

                    // Stamped when the worker starts writing, so info.json carries this time.
                    panoImagesInfo.timestamp = System.currentTimeMillis();

                    // Blended, infrared and visible sets are written with the mx, ir and vl
                    // prefixes that the stitch button filters on.
                    exportImages(collector.getStoredBlendedImages(), "mx", progressBar);
                    exportImages(collector.getStoredInfraredImages(), "ir", progressBar);
                    exportImages(collector.getStoredVisibleImages(), "vl", progressBar);

                    // The info file is written last, after all three image sets have been handed
                    // to Util.
                    exportPanoImagesInfo(new File(exportFolder, "info.json"));

                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            progressBar.setProgress(0);
                            progressBar.setVisibility(View.GONE);
                            activity.resumeFrameProcessing();
                            running = false;
                        }
                    });
                }
            });

            workerThread.start();
        } else if (askPermission) {
            ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, ThermalCameraActivity.MY_PERMISSION_EXPORT_PANO_IMAGES);
        }
    }

}
