// Stand-in for QRGen Android (which no registry serves), written for this app's calls.
package net.glxn.qrgen.android;

import android.app.ActivityThread;
import android.app.Application;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/** Makes a QR code image of a text with zxing and writes it as a PNG file in the app's cache folder. */
public class QRCode {

    private static final int SIZE = 125;

    private final String text;

    private QRCode(String text) {
        this.text = text;
    }

    public static QRCode from(String text) {
        return new QRCode(text);
    }

    /** A new PNG file in the process's Application cache dir (shareable through a cache-path FileProvider). */
    public File file() {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIZE, SIZE);
            Application app = ActivityThread.currentApplication();
            File file = File.createTempFile("QRCode", ".png", app.getCacheDir());
            try (OutputStream out = new FileOutputStream(file)) {
                writePng(matrix, out);
            }
            return file;
        } catch (WriterException | IOException e) {
            // Failures come as a plain RuntimeException here, where QRGen throws its own
            // QRGenerationException.
            throw new RuntimeException("Failed to create QR code for \"" + text + "\"", e);
        }
    }

    /** 8-bit greyscale PNG: black for set modules, white elsewhere. */
    private static void writePng(BitMatrix matrix, OutputStream stream) throws IOException {
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        DataOutputStream out = new DataOutputStream(stream);
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});

        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(width);
        h.writeInt(height);
        h.write(new byte[]{8, 0, 0, 0, 0}); // bit depth 8, greyscale, deflate, filter 0, no interlace
        writeChunk(out, "IHDR", header.toByteArray());

        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
            byte[] row = new byte[width + 1]; // leading 0: no filter
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    row[x + 1] = matrix.get(x, y) ? 0 : (byte) 0xff;
                }
                z.write(row);
            }
        }
        writeChunk(out, "IDAT", pixels.toByteArray());
        writeChunk(out, "IEND", new byte[0]);
        out.flush();
    }

    private static void writeChunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes("US-ASCII");
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.writeInt(data.length);
        out.write(typeBytes);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }
}
