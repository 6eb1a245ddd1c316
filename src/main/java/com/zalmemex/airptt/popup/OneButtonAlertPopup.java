package com.zalmemex.airptt.popup;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import jp.co.nesic.skytransceiver2.R;

/**
 * Alert with one OK button. Shows the plain intent extra "message" (not the wtConst.BUNDLE bundle)
 * and returns RESULT_OK on OK; Back leaves the default RESULT_CANCELED.
 */
public class OneButtonAlertPopup extends RootPopupActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_one_button_alert);

        TextView messageView = (TextView) findViewById(R.id.text_alert_msg);
        messageView.setText(getIntent().getStringExtra("message"));

        findViewById(R.id.btn_ok).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_ok) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
