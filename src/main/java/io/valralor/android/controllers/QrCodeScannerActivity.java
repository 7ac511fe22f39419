/*
 * Shows a full-screen camera scanner and hands the first decoded code back to the calling
 * activity. onCreate builds a ZXingScannerView and, if camera access is missing, asks for it
 * before showing the view. The camera runs only between onResume and onPause, and the activity
 * registers itself as result handler on each resume. The first scan result is returned under the
 * "qrcode" extra with RESULT_OK, and the activity closes. If the user denies the permission, the
 * activity shows a message and closes with no result set.
 */
package io.valralor.android.controllers;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.zxing.Result;

import io.valralor.android.R;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class QrCodeScannerActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler {
    private static final String TAG = "QrCodeScanner";
    private ZXingScannerView mScannerView;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        mScannerView = new ZXingScannerView(this);   // Programmatically initialize the scanner view
        // The permission request is asynchronous; the view is still set as content, and the answer
        // arrives in onRequestPermissionsResult.
        if (!isCameraPermissionGranted()) {
            requestForSpecificPermission();
        }
        setContentView(mScannerView);                // Set the scanner view as the content view
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered again on every resume, so scans made after returning from the background
        // still reach handleResult.
        mScannerView.setResultHandler(this);    // Register ourselves as a handler for scan results.
        mScannerView.startCamera();          // Start camera on resume
    }

    @Override
    public void onPause() {
        super.onPause();
        mScannerView.stopCamera();           // Stop camera on pause
    }

    @Override
    public void handleResult(Result rawResult) {
        Intent intent = new Intent();
        Log.e("TAG", "Scanned Texts " + rawResult.getText());
        intent.putExtra("qrcode", rawResult.getText());
        setResult(Activity.RESULT_OK, intent);
        // Closing here means each launch returns at most one scanned code.
        finish();
    }

    private boolean isCameraPermissionGranted() {
        // Below Android 6.0 (API 23) permissions are granted at install time, so the runtime check
        // is skipped.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void requestForSpecificPermission() {
        // Request code 1 must match the code checked in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            // An empty grantResults array (for example an interrupted request) counts as a denial
            // and closes the scanner.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, R.string.permission_granted, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "You must grant permission to use scanner.", Toast.LENGTH_SHORT).show();
                finish();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

}
