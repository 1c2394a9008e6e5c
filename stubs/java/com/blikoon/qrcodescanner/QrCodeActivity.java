// Stand-in for the blikoon QRCodeScanner library (which no registry serves), written for this app's calls.
package com.blikoon.qrcodescanner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * There is no camera here, so the code "in front of the camera" is the static field scannedText,
 * which a test (or the run script) sets; the app's callers put nothing in the launching intent. The
 * activity finishes at once with RESULT_OK and that text under the extra the callers read, or with
 * RESULT_CANCELED (as if the user backed out) while scannedText is null.
 */
public class QrCodeActivity extends Activity {
    private static final String EXTRA_RESULT = "com.blikoon.qrcodescanner.got_qr_scan_relult";

    public static volatile String scannedText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String text = scannedText;
        if (text != null) {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_RESULT, text));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
