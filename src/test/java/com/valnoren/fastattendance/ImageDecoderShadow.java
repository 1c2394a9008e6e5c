/*
 * Registers a Robolectric shadow of ImageDecoder that, on SDK 31 and up, decodes an image opened
 * from an asset file descriptor through the stream decoder that ShadowImageDecoder already has.
 */
package com.valnoren.fastattendance;

import android.content.res.AssetFileDescriptor;
import android.graphics.ImageDecoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

import java.io.FileInputStream;

/**
 * Robolectric's legacy ImageDecoder has no file descriptor decoder for API 31+, which ImageView.setImageURI
 * uses for a file: this one reads the file as a stream.
 */
@Implements(value = ImageDecoder.class, isInAndroidSdk = false)
public class ImageDecoderShadow extends ShadowImageDecoder {
    @Implementation(minSdk = 31)
    protected static ImageDecoder createFromAssetFileDescriptor(AssetFileDescriptor fd, boolean preferAnimation, ImageDecoder.Source src) {
        // The descriptor is read as a plain file stream, and the 8192-byte array is the read
        // buffer handed to the stream decoder.
        return ImageDecoder_nCreateInputStream(new FileInputStream(fd.getFileDescriptor()), new byte[8192], src);
    }
}
