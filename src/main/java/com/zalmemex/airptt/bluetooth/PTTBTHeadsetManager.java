/*
 * Decides whether a Bluetooth headset is present and switches Bluetooth SCO audio routing on or
 * off through an AudioManager the caller supplies. Callers reach it through a lazily created
 * single instance. startBluetoothSCO calls isHeadsetConnected and also reads the shared
 * PlayerService.isSpeakerOn flag, so speaker mode blocks SCO; stopBluetoothSCO is the matching
 * teardown.
 */
package com.zalmemex.airptt.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import com.zalmemex.airptt.service.PlayerService;
import com.zalmemex.tblock.android.util.Logger;

import java.util.Set;

public class PTTBTHeadsetManager {
    /**
     * Holds the single instance; it is created on the first getInstance call and returned by every
     * later call.
     */
    static PTTBTHeadsetManager instance = null;

    private PTTBTHeadsetManager() {
    }

    public static PTTBTHeadsetManager getInstance() {
        if (instance == null) {
            instance = new PTTBTHeadsetManager();
        }
        return instance;
    }

    /**
     * Bluetooth headset check
     */
    public boolean isHeadsetConnected(Context context) {
        // Stays false when the device has no Bluetooth adapter, so such devices report no headset.
        boolean res = false;
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            // On API 11 and later, only the HEADSET profile's connection state decides the result;
            // the A2DP state is read for the log and does not change it.
            if (Build.VERSION.SDK_INT >= 11) {
                int statusHeadsetProfile = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
                int statusA2dpProfile = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP);
                Logger.debug(getClass().getSimpleName(), "isHeadsetConnected HEADSET : " + statusHeadsetProfile);
                Logger.debug(getClass().getSimpleName(), "isHeadsetConnected A2DP : " + statusA2dpProfile);

                if (statusHeadsetProfile == BluetoothProfile.STATE_CONNECTED) {
                    res = true;
                } 
            } else {
                //for Android 3.0 below
                Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();
                // Before API 11 getProfileConnectionState is not available, so any paired device
                // whose class lies in the inclusive range AUDIO_VIDEO_WEARABLE_HEADSET to
                // AUDIO_VIDEO_CAMCORDER counts; the loop stops at the first match.
                if (devices.size() > 0) {
                    for (BluetoothDevice d : devices) {
                        if (d.getBluetoothClass() != null) {
                            int cod = d.getBluetoothClass().getDeviceClass();
                            if (BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET <= cod
                                    && cod <= BluetoothClass.Device.AUDIO_VIDEO_CAMCORDER) {
                                res = true;
                                break;
                            }
                        }
                    }
                }
            }
        }
        return res;
    }

    public void startBluetoothSCO(AudioManager audioManager, Context context) {
        boolean isHeadsetConnected = this.isHeadsetConnected(context);
        Logger.debug(getClass().getSimpleName(), "startBluetoothSCO isHeadsetConnected=" + isHeadsetConnected
                + ", audioManager.isWiredHeadsetOn()=" + audioManager.isWiredHeadsetOn()
                + ", audioManager.isBluetoothScoOn()=" + audioManager.isBluetoothScoOn()
                + ", PlayerService.isSpeakerOn=" + PlayerService.isSpeakerOn);
        // SCO starts only when all four conditions hold: no wired headset, a Bluetooth headset
        // connected, SCO not already on, and speaker mode off. setBluetoothScoOn is called before
        // startBluetoothSco.
        if (!audioManager.isWiredHeadsetOn() && isHeadsetConnected && !audioManager.isBluetoothScoOn() && !PlayerService.isSpeakerOn) {
            audioManager.setBluetoothScoOn(true);
            audioManager.startBluetoothSco();
        }
    }

    public void stopBluetoothSCO(AudioManager audioManager) {
        Logger.debug(getClass().getSimpleName(), "stopBluetoothSCO audioManager.isBluetoothScoOn()=" + audioManager.isBluetoothScoOn());
        // Does nothing when SCO is already off, so repeated stop calls have no effect.
        if (audioManager.isBluetoothScoOn()) {
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
        }
    }
}
