/*
 * A dialog activity with a text field and OK/Cancel buttons that collects either a channel
 * password or a channel number, chosen by the popup type in the launching intent's bundle.
 * onCreate reads the current channel configuration, sets up the field for the requested type and
 * keeps OK disabled while the field is empty. OK returns the typed text as a result extra with
 * RESULT_OK, unless it equals the current channel id. Cancel, or an input equal to that id,
 * returns RESULT_CANCELED with no data. onResume asks for the soft keyboard shortly after the
 * screen appears.
 */
package com.zalmemex.airptt.popup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zalmemex.airptt.activity.NewWalkieTalkie;
import com.zalmemex.airptt.client.wtConst;
import com.zalmemex.airptt.core.PTTContextManager;
import com.zalmemex.airptt.packet.ChannelInfoPacket;
import com.zalmemex.airptt.util.FileLogger;

import jp.co.nesic.skytransceiver2.R;

public class TwoButtonEditPopup extends RootPopupActivity implements View.OnClickListener {

    EditText contentInput;
    Button okButton, cancelButton;

    /**
     * Filled in onCreate and read again in onClick to compare the input with its chId. When null,
     * every non-empty OK input is returned as a result.
     */
    ChannelInfoPacket channelConfig = null;

    @Override
    public void finish() {
        super.finish();
        // Passing 0 for both animations makes the popup close without a transition.
        overridePendingTransition(0, 0);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ok:
                String input = contentInput.getText().toString();

                // Entering the id of the channel already in use is reported exactly like the
                // cancel button.
                if(channelConfig != null && input.equals(channelConfig.chId) == true) {
                    setResult(RESULT_CANCELED, null);
                } else {
                    Intent intentResult = new Intent();
                    intentResult.putExtra(wtConst.RESULT, input);
                    setResult(RESULT_OK, intentResult);
                }
                finish();
                // finish() only schedules the close, so this log still runs. Input is masked as
                // "****" whenever the field has the password transformation, which the password
                // popup type sets.
                FileLogger.write("UI", "BTN_GoToCh", "Input= "+ (contentInput.getTransformationMethod() instanceof PasswordTransformationMethod ? "****" : input));
                break;
            case R.id.btn_cancel:
                setResult(RESULT_CANCELED, null);
                finish();
                break;
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // The window is flagged to dim what lies behind it, but a dimAmount of 0 means the content
        // behind is not darkened.
        lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lp.dimAmount= 0f;
        getWindow().setAttributes(lp);

        setContentView(R.layout.popup_twobutton_edit);

        contentInput = (EditText) findViewById(R.id.edit_twobutton_content);
        okButton = (Button) findViewById(R.id.btn_ok);
        cancelButton = (Button) findViewById(R.id.btn_cancel);

        // OK starts disabled, and only the text watcher below enables it, so an empty input can
        // never be submitted through OK.
        okButton.setEnabled(false);

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // password view 에 현재 채널명과 슬롯 번호를 보여줌.
        channelConfig = PTTContextManager.getInstance().getChannelConfig();

        // Builds the "number. name" label shown in password mode. The number is chNo when
        // non-empty, otherwise chId; for example, chNo "12" gives "12. " followed by the localized
        // channel name. With no configuration, the label is just ". " and the name.
        StringBuilder chInfo = new StringBuilder();
        if(channelConfig != null) {
            chInfo.append(channelConfig.chNo.length() > 0 ? channelConfig.chNo : channelConfig.chId);
        }
        chInfo.append(". " + NewWalkieTalkie.changeChannelNameByCurLang());

        Intent intent = getIntent();
        Bundle extras = intent.getBundleExtra(wtConst.BUNDLE);
        if (extras != null) {
            String type = extras.getString(wtConst.POPUP_TYPE);
            if (type != null) {
                // A missing bundle, a missing type or an unrecognized type leaves the field with
                // its layout defaults.
                if (type.equals(wtConst.POPUP_TYPE_PASSWD)) {
                    TextView textView = (TextView)findViewById(R.id.text_channel_name);
                    textView.setText(chInfo.toString());
                    contentInput.setHint(getString(R.string.enter_passwd));
                    contentInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                } else if (type.equals(wtConst.POPUP_TYPE_CHANNEL_NUM)) {
                    contentInput.setHint(getString(R.string.enter_channel_number));
                    contentInput.setInputType(InputType.TYPE_CLASS_NUMBER);

                }
            }
        }

        contentInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit, so OK follows the field: deleting the last character
                // disables it again.
                if(s.length()==0) {
                    okButton.setEnabled(false);
                    return;
                }
                okButton.setEnabled(true);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {}
        });

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Deferred by 100 ms on the field's queue instead of being called directly, because
        // showSoftInput can be ignored while the window does not yet have focus.
        contentInput.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if(im != null)
                    im.showSoftInput(contentInput, 0);
            }
        }, 100);
    }

}
