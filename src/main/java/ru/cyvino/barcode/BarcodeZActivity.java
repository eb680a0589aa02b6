package ru.cyvino.barcode;

import android.content.Intent;
import android.os.Bundle;

import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import ru.cyvino.activity.BaseMAActivity;
import ru.cyvino.utils.MALogger;

/**
 * ZXing scanner. It answers like BarcodeActivity: result code 3 with the scanned text in "code".
 */
public class BarcodeZActivity extends BaseMAActivity implements ZXingScannerView.ResultHandler {
    private ZXingScannerView mScannerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mScannerView = new ZXingScannerView(this);
        setContentView(mScannerView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mScannerView.setResultHandler(this);
        mScannerView.startCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mScannerView.stopCamera();
    }

    @Override
    public void handleResult(Result result) {
        MALogger.i("BARCODE: " + result.getText());
        setResult(3, new Intent().putExtra("code", result.getText()));
        finish();
    }
}
