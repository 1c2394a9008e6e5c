package com.valnoren.fastattendance;

import android.content.res.AssetFileDescriptor;
import android.graphics.ImageDecoder;

import java.io.FileInputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

/**
 * Fills a gap of Robolectric's legacy graphics on SDK 35, where an image file shown with ImageView.setImageURI (a
 * picked image) is decoded from a file descriptor through a native call its ImageDecoder shadow doesn't cover: the
 * file's bytes are decoded as a byte array instead.
 */
@Implements(value = ImageDecoder.class, isInAndroidSdk = false, minSdk = 28)
public class PickedImageDecoderShadow extends ShadowImageDecoder {
    @Implementation
    protected static ImageDecoder createFromAssetFileDescriptor(AssetFileDescriptor assetFd, boolean preferAnimation,
                                                                ImageDecoder.Source source) throws IOException {
        byte[] bytes = new FileInputStream(assetFd.getFileDescriptor()).readAllBytes();
        return ImageDecoder_nCreateByteArray(bytes, 0, bytes.length, source);
    }
}
