/*
 * Hosts a barcode scan screen: onCreate binds the views, titles the page from the "name" extra or
 * a default, then hands the DecoratedBarcodeView to a CaptureManager that is set up from the
 * launching intent and starts decoding. Every lifecycle, state-save and permission callback is
 * forwarded to that manager, and key presses go to the scanner view first. One click listener,
 * shared by the back button and the light row, either finishes the activity or flips the torch
 * state.
 */
package com.galranex.pay.activity;

import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.galranex.pay.R;
import com.galranex.pay.view.IconTextview;

// 描述：扫码开票
public class ScanActivity extends MyBassActivity {

    private LinearLayout llTitle;
    private TextView tvTitle;

    private LinearLayout llOff;
    private TextView tvOff;
    private IconTextview tvIcon;

    private Bundle savedInstanceState;
    private Camera camera;
    private Camera.Parameters params;

    private IconTextview tvBack;
    private DecoratedBarcodeView dbvScan;
    private CaptureManager capture;

    /**
     * Torch state as last set by onClickOff; it starts false because the torch starts off, so the
     * first tap turns it on.
     */
    private boolean isOff = false;

    /**
     * Single listener for both clickable views, dispatching by view id; any other id is ignored.
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()){
                case R.id.ll_off:
                    onClickOff();
                    break;
                case R.id.tv_back:
                    finish();
                    break;
                default:
                    break;

            }

        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        this.savedInstanceState = savedInstanceState;
        // initView must run first, because the CaptureManager below needs dbvScan, which is null
        // until findViewById fills it.
        initView();
        capture = new CaptureManager(this, dbvScan);
        // Reads scan options from the launching intent and any saved state; this has to come
        // before decode() so the first decode uses them.
        capture.initializeFromIntent(getIntent(), savedInstanceState);
        capture.decode();

        // Listeners are attached last, after initView has looked up the views they go on.
        setMyClick();
    }

    private void initView() {
        tvBack = findViewById(R.id.tv_back);
        tvTitle = findViewById(R.id.tv_title);
        dbvScan = findViewById(R.id.dbv_scan);

        llTitle = findViewById(R.id.ll_title);

        llOff = findViewById(R.id.ll_off);
        tvIcon = findViewById(R.id.tv_icon);
        tvOff = findViewById(R.id.tv_off);
        String name = getIntent().getStringExtra("name");
        // An absent extra and an empty one both fall back to the default title; for example
        // name="" has length 0 and takes the else branch.
        if (name != null && name.length()>0){
            tvTitle.setText(name);
        }else {
            tvTitle.setText("扫码开票");
        }

        // An alpha of 0 makes the title bar fully transparent, and the back icon and title are
        // drawn in white.
        llTitle.setBackgroundColor(Color.parseColor("#00000000"));
        tvBack.setTextColor(Color.parseColor("#ffffff"));
        tvTitle.setTextColor(Color.parseColor("#ffffff"));

    }

    private void setMyClick(){
        tvBack.setOnClickListener(listener);
        llOff.setOnClickListener(listener);
    }

    private void onClickOff(){
        // The flag is flipped first and then applied: from false the first tap gives true, turns
        // the torch on through the scanner view and switches the label and icon to their turn-off
        // forms, and the next tap reverses all three.
        isOff = !isOff;
        if (isOff){
            tvOff.setText("关灯");
            dbvScan.setTorchOn();
            tvIcon.setText(R.string.icon_on);
        }else {
            tvOff.setText("开灯");
            dbvScan.setTorchOff();
            tvIcon.setText(R.string.icon_off);
        }
    }

    private void torchOn(){
        camera = Camera.open();
        params = camera.getParameters();
        params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        camera.setParameters(params);
    }

    private void torchOff(){
        params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(params);
        camera.release();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forwarded so the capture manager resumes and pauses the scanner together with the
        // activity; dropping these calls would leave the camera out of step with the screen.
        capture.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        capture.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        capture.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        capture.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The capture manager gets the permission result as is, so any request it made can
        // complete.
        capture.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The scanner view sees the key first, and the default Activity handling runs only if it
        // returns false, because || short-circuits.
        return dbvScan.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }
}
