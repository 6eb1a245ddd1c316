/*
 * Shows the message passed in the wtConst.BUNDLE bundle with OK and Cancel buttons. The choice is
 * returned to the caller as RESULT_OK or RESULT_CANCELED before the popup finishes. The bundle's
 * "type" only decides which click is written to the file log.
 */
package com.zalmemex.airptt.popup;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zalmemex.airptt.client.wtConst;
import com.zalmemex.airptt.util.FileLogger;

import jp.co.nesic.skytransceiver2.R;

public class ConfirmPopup extends RootPopupActivity implements View.OnClickListener {

    String type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_confirm);

        Bundle extras = getIntent().getBundleExtra(wtConst.BUNDLE);

        TextView messageView = (TextView) findViewById(R.id.text_confirm_msg);

        String message = extras.getString("message");
        // Defaults to "None" and is compared case-insensitively; types other than GroupCall and
        // GPS log nothing.
        type = extras.getString("type", "None");
        messageView.setText(message);

        findViewById(R.id.btn_ok).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ok: {

                if(type.equalsIgnoreCase("GroupCall")){
                    FileLogger.write("UI", "BTN_OneToOnePttAccept", "Click");
                }else if(type.equalsIgnoreCase("GPS")){
                    FileLogger.write("UI", "RB_AllowSendingLocation", " GPS_ON");
                }

                setResult(RESULT_OK);
                break;
            }
            case R.id.btn_cancel: {

                if(type.equalsIgnoreCase("GroupCall")){
                    FileLogger.write("UI", "BTN_OneToOnePttReject", "Click");
                }

                setResult(RESULT_CANCELED);
                break;
            }
            default:
                // Clicks from any other view return without setting a result or finishing.
                return;
        }
        finish();
    }

}
