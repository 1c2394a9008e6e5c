// Stand-in for OpenCV's Android glue (the served Android build carries only Android natives), written for this app's calls.
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {
    /** Copies an 8-bit gray, RGB or RGBA Mat into a mutable Bitmap of the same size. */
    public static void matToBitmap(Mat mat, Bitmap bitmap) {
        int rows = mat.rows();
        int cols = mat.cols();
        int channels = mat.channels();
        if (mat.depth() != CvType.CV_8U || (channels != 1 && channels != 3 && channels != 4)) {
            throw new IllegalArgumentException("8-bit gray, RGB or RGBA Mat expected, got " + CvType.typeToString(mat.type()));
        }
        if (bitmap.getWidth() != cols || bitmap.getHeight() != rows) {
            throw new IllegalArgumentException("Bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight() + " for Mat " + cols + "x" + rows);
        }
        Mat source = mat.isContinuous() ? mat : mat.clone();
        byte[] data = new byte[rows * cols * channels];
        source.get(0, 0, data);
        int[] pixels = new int[rows * cols];
        for (int i = 0; i < pixels.length; i++) {
            int at = i * channels;
            int r = data[at] & 0xff;
            int g = channels == 1 ? r : data[at + 1] & 0xff;
            int b = channels == 1 ? r : data[at + 2] & 0xff;
            int a = channels == 4 ? data[at + 3] & 0xff : 0xff;
            pixels[i] = a << 24 | r << 16 | g << 8 | b;
        }
        bitmap.setPixels(pixels, 0, cols, 0, 0, cols, rows);
    }
}
