/*
 * Forwards every observed content change to its own Handler as an empty message with what 100;
 * that Handler is also the one the change callbacks are delivered on.
 */
package com.zalmemex.airptt.util;

import android.database.ContentObserver;
import android.os.Handler;

import com.zalmemex.airptt.client.wtConst;
import com.zalmemex.tblock.android.util.Logger;

public class SettingsContentObserver extends ContentObserver {
  Handler handler;
  public SettingsContentObserver(Handler handler) {
    super(handler);
    this.handler = handler;
  }

  @Override
  public boolean deliverSelfNotifications(){
    return super.deliverSelfNotifications();
  }

  @Override
  public void onChange(boolean selfChange) {
    super.onChange(selfChange);
    Logger.debug(wtConst.TAGS, "onChange - " + selfChange);
    handler.sendEmptyMessage(100);
  }
}
