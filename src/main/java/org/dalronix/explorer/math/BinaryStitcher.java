/*
 * Stitches two bitmaps with OpenCV. Both are converted to grey, KAZE keypoints and descriptors are
 * found in each, and a FLANN matcher pairs the first image's descriptors with the second's.
 * Matches closer than twice the best distance feed a RANSAC homography from the first image's
 * points to the second's, which is then shifted by one image width and height. The first image is
 * warped with the shifted homography onto a canvas three times the second's size, and the second
 * is copied into the canvas's centre cell, where the shift puts it.
 */
package org.dalronix.explorer.math;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.calib3d.Calib3d;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.DMatch;
import org.opencv.core.KeyPoint;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDMatch;
import org.opencv.core.MatOfKeyPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.features2d.DescriptorMatcher;
import org.opencv.features2d.KAZE;
import org.opencv.imgproc.Imgproc;

/**
 * Warps the first bitmap into the plane of the second and draws the second, unwarped, in the
 * centre of a canvas three times its width and height. stitch returns null when the bitmaps do
 * not match well enough for a homography.
 */
class BinaryStitcher {

	@SuppressWarnings("SuspiciousNameCombination")
	Bitmap stitch(Bitmap bitmap1, Bitmap bitmap2) {
		// start times the stitching phase for the log and is reset further down to time the crop.
		long start = System.currentTimeMillis();
		Mat img1 = new Mat();
		Mat img2 = new Mat();
		Utils.bitmapToMat(bitmap1, img1);
		Utils.bitmapToMat(bitmap2, img2);

		Mat grey_img1 = new Mat();
		Mat grey_img2 = new Mat();
		// Keypoints are found on the grey copies, but the colour mats img1 and img2 are what get
		// warped and copied into the result.
		Imgproc.cvtColor(img1, grey_img1, Imgproc.COLOR_RGB2GRAY);
		Imgproc.cvtColor(img2, grey_img2, Imgproc.COLOR_RGB2GRAY);

		// keypoints
		MatOfKeyPoint keypoints1 = new MatOfKeyPoint();
		MatOfKeyPoint keypoints2 = new MatOfKeyPoint();
		Mat descriptor1 = new Mat();
		Mat descriptor2 = new Mat();

		KAZE detector = KAZE.create();
		detector.detect(grey_img1, keypoints1);
		detector.detect(grey_img2, keypoints2);

		detector.compute(grey_img1, keypoints1, descriptor1);
		detector.compute(grey_img2, keypoints2, descriptor2);

		// matching descriptor vectors using FLANN based matcher
		MatOfDMatch matches = new MatOfDMatch();
		DescriptorMatcher matcher = DescriptorMatcher.create(DescriptorMatcher.FLANNBASED);
		// With descriptor1 as query and descriptor2 as train, each DMatch's queryIdx indexes
		// keypoints1 and trainIdx indexes keypoints2, which the point-gathering loop below relies
		// on.
		matcher.match(descriptor1, descriptor2, matches);

		List<DMatch> matchesList = matches.toList();

		double max_dist = 0;
		// min_dist starts at 100, so if every match distance is 100 or more the minimum stays 100
		// and the later cut-off is 200.
		double min_dist = 100;

		for (DMatch t : matchesList) {
			double dist = t.distance;
			if (dist < min_dist) min_dist = dist;
			if (dist > max_dist) max_dist = dist;
		}

		Log.i(getClass().getSimpleName(), "Minimum distance: " + min_dist);
		Log.i(getClass().getSimpleName(), "Maximum distance: " + max_dist);

		LinkedList<DMatch> good_matches = new LinkedList<>();
		MatOfDMatch gm = new MatOfDMatch();

		for (DMatch dMatch : matchesList) {
			// The cut-off scales with the best match: a minimum of 0.05 keeps distances under 0.1.
			// A minimum of 0 gives a cut-off of 0 that the strict test never meets, so no match is
			// kept and stitch returns null.
			if (dMatch.distance < (2 * min_dist)) {
				good_matches.addLast(dMatch);
			}
		}

		gm.fromList(good_matches);

		Log.i(getClass().getSimpleName(), "Number of matches: " + matchesList.size());
		Log.i(getClass().getSimpleName(), "Number of good matches: " + good_matches.size());

		LinkedList<Point> objList = new LinkedList<>();
		LinkedList<Point> sceneList = new LinkedList<>();

		List<KeyPoint> keypoints_objectList = keypoints1.toList();
		List<KeyPoint> keypoints_sceneList = keypoints2.toList();

		for (DMatch good_match : good_matches) {
			objList.addLast(keypoints_objectList.get(good_match.queryIdx).pt);
			sceneList.addLast(keypoints_sceneList.get(good_match.trainIdx).pt);
		}

		MatOfPoint2f obj = new MatOfPoint2f();
		obj.fromList(objList);

		MatOfPoint2f sce = new MatOfPoint2f();
		sce.fromList(sceneList);

		// RANSAC with a 3-pixel reprojection tolerance. h maps img1 points onto img2 and needs at
		// least four point pairs; with fewer, or when none is found, there is no stitch.
		if (good_matches.size() < 4) return null;
		Mat h = Calib3d.findHomography(obj, sce, Calib3d.RANSAC, 3);
		if (h.empty()) return null;

		final int cols = img2.cols();
		final int rows = img2.rows();

		// translate is the homogeneous shift by (cols, rows); for a 160x120 second image it moves
		// points 160 right and 120 down.
		Mat translate = new Mat(3, 3, h.type());
		translate.put(0, 0, 1.0);
		translate.put(0, 1, 0.0);
		translate.put(0, 2, (double) cols);
		translate.put(1, 0, 0.0);
		translate.put(1, 1, 1.0);
		translate.put(1, 2, (double) rows);
		translate.put(2, 0, 0.0);
		translate.put(2, 1, 0.0);
		translate.put(2, 2, 1.0);

		// With beta 0 the empty third matrix is ignored and translate times h is written back into
		// h, so every warped point lands one image size further right and down.
		Core.gemm(translate, h, 1, new Mat(), 0, h);

		Mat obj_corners = new Mat(4, 1, CvType.CV_32FC2);
		Mat scene_corners = new Mat(4, 1, CvType.CV_32FC2);
		obj_corners.put(0, 0, new double[]{0, 0});
		obj_corners.put(1, 0, new double[]{(double) img2.cols(), 0});
		obj_corners.put(2, 0, new double[]{(double) img2.cols(), (double) img2.rows()});
		obj_corners.put(3, 0, new double[]{0, (double) img2.rows()});

		Core.perspectiveTransform(obj_corners, scene_corners, h);

		Size holderSize = new Size(img2.cols() * 3, img2.rows() * 3);
		Size matchingSize = new Size(img1.cols() + img2.cols(), img1.rows());
		Mat imgMatches = new Mat(matchingSize, CvType.CV_32FC2);
		// warpPerspective sizes its output to holderSize and gives it img1's type, so imgMatches
		// ends up three times img2 in each dimension, whatever shape it was allocated with.
		Imgproc.warpPerspective(img1, imgMatches, h, holderSize);
		// For a 480x360 canvas and a 160x120 img2 this gives (240-80, 180-60) = (160, 120), the
		// same (cols, rows) the homography was shifted by, so img2 sits where the warped img1
		// points expect it.
		int centeredX = (int) (imgMatches.size().width / 2 - img2.size().width / 2);
		int centeredY = (int) (imgMatches.size().height / 2 - img2.size().height / 2);
		// m is a view into imgMatches, so copyTo writes img2 over the warped pixels in that cell
		// rather than into a separate mat.
		Mat m = new Mat(imgMatches, new Rect(centeredX, centeredY, img2.cols(), img2.rows()));
		img2.copyTo(m);
		Log.i(getClass().getSimpleName(), "Size of img2: width=" + img2.size().width + ", height=" + img2.size().height);
		Log.i(getClass().getSimpleName(), "Size of m: width=" + m.size().width + ", height=" + m.size().height);
		Log.i(getClass().getSimpleName(), "Size of imgMatches: width=" + imgMatches.size().width + ", height=" + imgMatches.size().height);
		long runtime = System.currentTimeMillis() - start;
		Log.i(getClass().getSimpleName(), "Stitching took " + runtime + "ms");

		start = System.currentTimeMillis();
		// the whole stitched image is kept
		Rect r = new Rect(0, 0, imgMatches.width(), imgMatches.height());
		runtime = System.currentTimeMillis() - start;
		Log.i(getClass().getSimpleName(), "Resulting rect has tl(x=" + r.tl().x + ", y=" + r.tl().y + ") and br(x=" + r.br().x + ", y=" + r.br().y + ") with stepping=6 and auto-correct=true\n");
		Log.i(getClass().getSimpleName(), "Cropping stitched image took " + runtime + "ms");
		Mat cropped = imgMatches.submat(r);
		// The bitmap is sized to the whole canvas and filled from the four-channel mat that
		// warping the bitmap-derived img1 produces.
		Bitmap result = Bitmap.createBitmap(cropped.cols(), cropped.rows(), Bitmap.Config.ARGB_8888);
		Utils.matToBitmap(cropped, result);
		return result;
	}

}
