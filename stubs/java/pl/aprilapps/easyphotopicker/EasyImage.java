// Stand-in for the EasyImage library (which no registry serves), written for this app's calls.
package pl.aprilapps.easyphotopicker;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Picks images from the gallery (a GET_CONTENT request for image/*): each picked URI is copied into
 * a file in cacheDir/EasyImage and the files are handed to the callback. The settings are kept in
 * SharedPreferences. This app opens no camera, so no photo is ever taken here.
 */
public final class EasyImage {
    public enum ImageSource { GALLERY, CAMERA }

    private static final int REQUEST_PICK_FROM_GALLERY = 0x2A67;
    private static final String PREFERENCES = "pl.aprilapps.easyphotopicker";
    private static final String KEY_TYPE = "type";
    private static final String KEY_FOLDER_NAME = "folder_name";
    private static final String KEY_COPY_TAKEN = "copy_taken_photos";
    private static final String KEY_COPY_PICKED = "copy_picked_images";
    private static final String KEY_MULTIPLE = "allow_multiple";

    private EasyImage() {
    }

    public static Configuration configuration(Context context) {
        return new Configuration(context);
    }

    public static final class Configuration {
        private final SharedPreferences preferences;

        private Configuration(Context context) {
            preferences = preferences(context);
        }

        /** Folder under the public Pictures folder that copies go to. */
        public Configuration setImagesFolderName(String folderName) {
            preferences.edit().putString(KEY_FOLDER_NAME, folderName).apply();
            return this;
        }

        /** Kept for the camera, which this app never opens. */
        public Configuration setCopyTakenPhotosToPublicGalleryAppFolder(boolean copy) {
            preferences.edit().putBoolean(KEY_COPY_TAKEN, copy).apply();
            return this;
        }

        public Configuration setCopyPickedImagesToPublicGalleryAppFolder(boolean copy) {
            preferences.edit().putBoolean(KEY_COPY_PICKED, copy).apply();
            return this;
        }

        public Configuration setAllowMultiplePickInGallery(boolean allow) {
            preferences.edit().putBoolean(KEY_MULTIPLE, allow).apply();
            return this;
        }
    }

    /** Asks for images; the result comes back to fragment.onActivityResult, for handleActivityResult. */
    public static void openGallery(Fragment fragment, int type) {
        SharedPreferences preferences = preferences(fragment.requireContext());
        preferences.edit().putInt(KEY_TYPE, type).commit();
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT)
                .setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, preferences.getBoolean(KEY_MULTIPLE, false));
        fragment.startActivityForResult(intent, REQUEST_PICK_FROM_GALLERY);
    }

    /** Handles the gallery's result; results of other requests are left alone. */
    public static void handleActivityResult(int requestCode, int resultCode, Intent data, Activity activity, DefaultCallback callbacks) {
        if (requestCode != REQUEST_PICK_FROM_GALLERY) {
            return;
        }
        SharedPreferences preferences = preferences(activity);
        int type = preferences.getInt(KEY_TYPE, 0);
        if (resultCode != Activity.RESULT_OK) {
            callbacks.onCanceled(ImageSource.GALLERY, type);
            return;
        }
        List<File> files = new ArrayList<>();
        try {
            for (Uri uri : pickedUris(data)) {
                files.add(copy(activity, uri, new File(activity.getCacheDir(), "EasyImage")));
            }
        } catch (IOException | SecurityException e) {
            callbacks.onImagePickerError(e, ImageSource.GALLERY, type);
            return;
        }
        if (preferences.getBoolean(KEY_COPY_PICKED, false)) {
            File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                    preferences.getString(KEY_FOLDER_NAME, "EasyImage"));
            // Copies are made synchronously, before onImagesPicked is called, where EasyImage
            // copies to the public folder on a separate thread.
            for (File file : files) {
                try {
                    copy(activity, Uri.fromFile(file), folder);
                } catch (IOException | SecurityException e) {
                    Log.w("EasyImage", "no copy in " + folder, e);
                }
            }
        }
        callbacks.onImagesPicked(files, ImageSource.GALLERY, type);
    }

    /** The camera photo whose taking was canceled; this app opens no camera, so there is none. */
    public static File lastlyTakenButCanceledPhoto(Context context) {
        return null;
    }

    private static List<Uri> pickedUris(Intent data) throws IOException {
        List<Uri> uris = new ArrayList<>();
        ClipData clip = data == null ? null : data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                uris.add(clip.getItemAt(i).getUri());
            }
        } else if (data != null && data.getData() != null) {
            uris.add(data.getData());
        }
        if (uris.isEmpty()) {
            throw new IOException("the gallery returned no image");
        }
        return uris;
    }

    private static File copy(Context context, Uri uri, File folder) throws IOException {
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("can't make " + folder);
        }
        String mimeType = context.getContentResolver().getType(uri);
        String extension = mimeType == null ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        if (extension == null) {
            extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        }
        File file = new File(folder, UUID.randomUUID() + (extension == null || extension.isEmpty() ? "" : "." + extension));
        try (InputStream in = "file".equals(uri.getScheme()) ? new FileInputStream(uri.getPath()) : context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                throw new IOException("can't open " + uri);
            }
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return file;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
