/*
 * Chooses per-device audio and camera workarounds at init and exposes them through static getters.
 * Init works through four areas: mic volume flags, the AEC skip count, audio track mixing and the
 * preview image format. For each area it uses the caller's provisioning map when that map has the
 * area's key, and otherwise a built-in table keyed by setting name, device model and Android
 * release. For the first three areas, a loader that returns false makes init apply hard-coded
 * device defaults. All state is static and shared, and init also changes Config.audioCaptureMode
 * as a side effect.
 */
package com.zalmemex.tblock.media.core;

import android.graphics.ImageFormat;
import android.os.Build;

import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.android.util.Util;
import com.zalmemex.tblock.poa.core.controller.Controller;
import com.zalmemex.tblock.poa.core.controller.PlayerController;

import java.util.HashMap;
import java.util.Map;

public class DeviceCharacteristicHandler {

  // AUDIO
	private static boolean enableAmplify;
	/**
	 * These gains are only read when the amplify flag is set. Otherwise they keep their earlier
	 * values, which are zero before any load.
	 */
	private static float amplifyingRateOnSpeakeroffForStreamer;
	private static float amplifyingRateOnSpeakeronForStreamer;
	private static boolean enableToneHack;
	private static boolean enableAudioRecorderRecreate;
	private static boolean enableAudioTrackPauseAndPlay;
	private static boolean enableAudioRecordAudioSourceWithVoiceCommunication;

	// IMAGE_FORMAT
	private static int previewFormat = ImageFormat.NV21;

	private static boolean enableProxyRecorder;

	// AUDIO TRACK ERROR
	private static boolean enableAudioTrackMixing;

	/**
	 * Rebuilt on each init. Keys have the form "NAME|model|release", except the image format key,
	 * which ends with an empty release so that it matches on model alone.
	 */
	private static Map configData;
	private static String androidVersion = android.os.Build.VERSION.RELEASE;
	private static String deviceModel = android.os.Build.MODEL;

	private static int skipCountForAEC;

	/**
	 * Only an exact "IMAGE_FORMAT_YUV420" entry for this model switches the format to YV12. A
	 * missing or different entry leaves the current format untouched rather than resetting it to
	 * NV21.
	 */
	private static void initImageFormatFromConfig() {
		if (configData.get("IMAGE_FORMAT_WORKAROUND|" + deviceModel + "|") == null
				|| !((String) configData.get("IMAGE_FORMAT_WORKAROUND|" + deviceModel + "|")).equals("IMAGE_FORMAT_YUV420")) {
		} else {
			previewFormat = ImageFormat.YV12;
		}
		Logger.debug(DeviceCharacteristicHandler.class.getSimpleName(), "initImageFormatWorkAroundConfig previewFormat : " + previewFormat + " configData : " + configData);
	}

	/**
	 * Accepts a boxed Float, Double or Integer by trying each cast in turn. For example, the
	 * table's 30 is an Integer, so both earlier casts fail and it becomes 30.0f. A null value
	 * throws NullPointerException on unboxing, and that exception is not caught here.
	 */
	private static void setAmplifyingRates(Object rate_1, Object rate_2) {
		try {
			amplifyingRateOnSpeakeroffForStreamer = ((Float) rate_1).floatValue();
			amplifyingRateOnSpeakeronForStreamer = ((Float) rate_2).floatValue();
		} catch (ClassCastException e) {
			try {
				amplifyingRateOnSpeakeroffForStreamer = new Float(((Double) rate_1).doubleValue());
				amplifyingRateOnSpeakeronForStreamer = new Float(((Double) rate_2).doubleValue());
			} catch (ClassCastException e2) {
				amplifyingRateOnSpeakeroffForStreamer = new Float(((Integer) rate_1).intValue());
				amplifyingRateOnSpeakeronForStreamer = new Float(((Integer) rate_2).intValue());
			}
		}
	}

	/**
	 * Parses "|"-separated codes and sets the matching flags; for example, "1|5" turns on proxy
	 * recording and amplify. Proxy recording is reset first, but the other flags are only ever set
	 * to true here, so earlier true values remain. Unknown codes are ignored. A null argument
	 * throws at trim.
	 */
	private static void applyMicVolErrorProfile(String keyValues) {
		int size = 0;
		int position = 0;
		setProxyRecording(false);
		String initValue = "MIC_VOL_ERROR_WORKAROUND";
		if (initValue.trim().equals("")) {
			return;
		}
		// The pipe is escaped because split takes a regular expression, and a bare "|" would split
		// between every character.
		String[] values = keyValues.trim().split("\\|");
        if(Logger.isDebugEnabled()) {
            Logger.debug(DeviceCharacteristicHandler.class.getSimpleName(), "setMicVolErrorWorkAroundProfile : " + keyValues);
        }
		size = values.length;
		while (size > position) {
			if (values[position].equals("1")) {
    			// This also switches Config.audioCaptureMode to 1400.
    			setProxyRecording(true);
      			enableProxyRecorder = true;
			} else if (values[position].equals("2")) {
				enableToneHack = true;
			} else if (values[position].equals("3")) {
				enableAudioRecorderRecreate = true;
			} else if (values[position].equals("4")) {
				enableAudioTrackPauseAndPlay = true;
			} else if (values[position].equals("5")) {
				enableAmplify = true;
			} else if (values[position].equals("6")) {
				enableAudioRecordAudioSourceWithVoiceCommunication = true;
			}
			position++;
		}
	}

	/**
	 * The caller must make sure the key is present, because a missing value throws
	 * NullPointerException at equals. Values other than the two known names leave the format
	 * unchanged.
	 */
	private static void initImageFormatFromProvisioning(Map ctx) {
		String data = (String) ctx.get("IMAGE_FORMAT_WORKAROUND");
		if (data.equals("IMAGE_FORMAT_NV21")) {
			previewFormat = ImageFormat.NV21;
		} else if (data.equals("IMAGE_FORMAT_YUV420")) {
			previewFormat = ImageFormat.YV12;
		}
		Logger.debug(DeviceCharacteristicHandler.class.getSimpleName(), "initImageFormatWorkAroundData previewFormat : " + previewFormat + " format: " + data);
	}

  /**
   * Keeps the flag and Config.audioCaptureMode in step: 1400 when proxy recording is on and 1401
   * when it is off.
   */
  private static void setProxyRecording(boolean isProxy) {

			if (Logger.isDebugEnabled()) {
				Logger.debug(DeviceCharacteristicHandler.class.getSimpleName(), "setForProxyRecording : " + isProxy);
			}
			enableProxyRecorder = isProxy;
			Config.audioCaptureMode = isProxy ? 1400 : 1401;

  }

  /**
   * Returns false when there is no controller, when there is no table entry for this model and
   * release, or when the controller is a PlayerController. Each of these makes init apply
   * setSkipCountForDevice. The table built by loadWorkaroundTable has no skipCountForAEC keys.
   */
  private static boolean loadSkipCountForAEC(Controller controller) {
    if (controller == null || configData.get("skipCountForAEC|" + deviceModel + "|" + androidVersion) == null) {
      return false;
    }

    if (!(controller instanceof PlayerController)) {
      skipCountForAEC = ((Integer) configData.get("skipCountForAEC|" + deviceModel + "|" + androidVersion)).intValue();
      return true;
    }

    return false;
  }

  /**
   * Starts at 0, picks 8 or 5 from the model checks, and then lets a PlayerController override the
   * result to 8. A player therefore gets 8 on every device.
   */
  private static void setSkipCountForDevice(Controller controller) {
    skipCountForAEC = 0;

    if (Util.isSamsungGalaxySorK()) {
      skipCountForAEC = 8;
    } else if (Util.isSamsungGalaxyS2()) {
			skipCountForAEC = 5;
		}

		if (controller != null && controller instanceof PlayerController) {
			skipCountForAEC = 8;
		}
  }

  /**
   * Returns true only when the table has a profile for this model and release. For example,
   * release 2.3.3 on one of the listed models maps to "5", which enables amplify; both gains are
   * then read as Integer 30.
   */
  private static boolean initMicVolFromConfig(){

    boolean ok = false;

    if (configData.get("MIC_VOL_ERROR_WORKAROUND|" + deviceModel + "|" + androidVersion) != null) {

      applyMicVolErrorProfile((String)configData.get("MIC_VOL_ERROR_WORKAROUND|" + deviceModel + "|" + androidVersion));
      ok = true;

      // Because the rates are read only when the profile turned amplify on, the table pairs every
      // profile containing code 5 with both rate keys for the same model and release.
      if (enableAmplify) {
        setAmplifyingRates(configData.get("amplifyingRateOnSpeakeroffForStreamer|" + deviceModel + "|" + androidVersion),
            configData.get("amplifyingRateOnSpeakeronForStreamer|" + deviceModel + "|" + androidVersion));
      }
    }

    return ok;
  }


  /**
   * Any exception, such as a missing rate or a value of the wrong type, clears five flags and
   * returns false. Init then runs applyDeviceDefaults, which also clears the voice-communication
   * flag and resets Config.audioCaptureMode through setProxyRecording(false).
   */
  private static boolean initMicVolFromProvisioning(Map ctx) {
    // tries to read/evaluate provisioning data, will set 'false' if failed
    boolean ok = false;

		try {
			applyMicVolErrorProfile((String) ctx.get("MIC_VOL_ERROR_WORKAROUND"));
      		if (enableAmplify) {
      			setAmplifyingRates(ctx.get("amplifyingRateOnSpeakeroffForStreamer"), ctx.get("amplifyingRateOnSpeakeronForStreamer"));
      		}
      ok = true;

		} catch (Exception e) {
		  enableProxyRecorder = false;
		  enableToneHack = false;
	      enableAudioRecorderRecreate = false;
      	enableAudioTrackPauseAndPlay = false;
      	enableAmplify = false;

      	if (Logger.isErrorEnabled()) {
          Logger.error(DeviceCharacteristicHandler.class.getSimpleName(),"initWithProvisioningData error : check provision data!!.  Local conf or default data will be used", e);
        }
		}

    return ok;
  }

  /**
   * Any entry for this model and release enables mixing, whatever its value. When there is no
   * entry, the method returns false so init applies the model check instead.
   */
  private static boolean initAudioTrackErrorFromConfig(){

    boolean ok = true;
    //Enabling AudioTrack Mixing from config if an entry is present
    if (configData.get("AUDIO_TRACK_ERROR_WORKAROUND|" + deviceModel + "|" + androidVersion) != null) {
      enableAudioTrackMixing = true;
		} else {
      ok = false;
    }
    return ok;
  }

  /**
   * For any value other than "7", returning false makes init run initAudioTrackMixingForDevice,
   * which recomputes the flag from the model, so a stale true from an earlier call does not
   * survive.
   */
  private static boolean initAudioTrackErrorFromProvisioning(Map ctx) {
    // only enables mixing; any other value leaves the flag as it is
    boolean ok = true;
    if (((String) ctx.get("AUDIO_TRACK_ERROR_WORKAROUND")).equals("7")) {
      enableAudioTrackMixing = true;
    } else {
      ok = false;
    }
    return ok;
  }

  /**
   * Resets the flag first so that a value from an earlier init is dropped. Only one model
   * substring enables mixing.
   */
  private static void initAudioTrackMixingForDevice() {

    enableAudioTrackMixing = false;
		if (Build.MODEL.contains("SOL22")) {
      enableAudioTrackMixing = true;
		}
  }

  /**
   * A value that is not an Integer throws ClassCastException, which is logged here. The method
   * then returns false, so init falls back to setSkipCountForDevice.
   */
  private static boolean initSkipCountFromProvisioning(Map ctx){

    try {
      if (ctx.get("skipCountForAEC") != null) {
				skipCountForAEC = ((Integer) ctx.get("skipCountForAEC")).intValue();
        return true;
			}
    } catch (Exception e) {
      if (Logger.isErrorEnabled()) {
        Logger.error(DeviceCharacteristicHandler.class.getSimpleName(), "initSkipCountForAECWithProvisioningData error : check provision data!!. Local conf or default data will be used", e);
      }
    }
    return false;
  }

  /**
   * Clears every mic flag and proxy recording, then applies at most one group of workarounds from
   * the first model check that matches. The general manufacturer check comes after the specific
   * model checks, so moving it earlier would hide them. The amplifying rates are not reset here.
   */
  private static void applyDeviceDefaults() {

    enableProxyRecorder = false;
		enableToneHack = false;
		enableAudioRecorderRecreate = false;
		enableAudioTrackPauseAndPlay = false;
		enableAmplify = false;
		enableAudioRecordAudioSourceWithVoiceCommunication = false;

    setProxyRecording(false);

    //
    // apply device defaults
    //
    if (Util.isSamsungGalaxyS2()) {
			enableAudioTrackPauseAndPlay = false;
    } else if (Util.isSamsungGalaxyNote()) {
			// The listed model, or release 2.3.5 or 2.3.4, selects proxy recording together with
			// pause-and-play. Other devices in this family get the tone workaround instead.
			if (Build.MODEL.contains("GT-N7000")
					|| android.os.Build.VERSION.RELEASE.equals("2.3.5")
					|| android.os.Build.VERSION.RELEASE.equals("2.3.4")) {
				setProxyRecording(true);
				enableAudioTrackPauseAndPlay = true;
      		} else {
      			enableToneHack = true;
    		}
    } else if (Util.isSamsungGalaxyNote2()){
      // no workaround
    } else if (Util.isSamsungGalaxySorK()){
      enableAudioRecorderRecreate = true;
    } else if (Util.isSamsungDeivce()){
      enableAudioRecorderRecreate = true;
    } else if (Build.MODEL.contains("LG-LU6200")) {
      // no workaround
    } else if (Build.MODEL.contains("SOL22")) {

      enableAudioRecordAudioSourceWithVoiceCommunication = true;
    }
  }

	/**
	 * Rebuilt from scratch on each init, so any changes made to configData between calls are lost.
	 * Rate values are stored as Integer and converted by setAmplifyingRates.
	 */
	private static void loadWorkaroundTable() {

		configData = new HashMap();
    	configData.put("MIC_VOL_ERROR_WORKAROUND|SHW-M250S|2.3.3", "5");
    	configData.put("MIC_VOL_ERROR_WORKAROUND|SHW-M250S|2.3.4", "5");
    	configData.put("MIC_VOL_ERROR_WORKAROUND|SHW-M250K|2.3.3", "5");
    	configData.put("MIC_VOL_ERROR_WORKAROUND|SHW-M250K|2.3.4", "5");
    	configData.put("MIC_VOL_ERROR_WORKAROUND|SHW-M250L|2.3.3", "5");
    	configData.put("MIC_VOL_ERROR_WORKAROUND|SHW-M250L|2.3.4", "5");

    	configData.put("amplifyingRateOnSpeakeroffForStreamer|SHW-M250S|2.3.3", 30);
    	configData.put("amplifyingRateOnSpeakeroffForStreamer|SHW-M250S|2.3.4", 30);
    	configData.put("amplifyingRateOnSpeakeronForStreamer|SHW-M250S|2.3.3", 30);
    	configData.put("amplifyingRateOnSpeakeronForStreamer|SHW-M250S|2.3.4", 30);
    	configData.put("amplifyingRateOnSpeakeroffForStreamer|SHW-M250K|2.3.3", 30);
    	configData.put("amplifyingRateOnSpeakeroffForStreamer|SHW-M250K|2.3.4", 30);
    	configData.put("amplifyingRateOnSpeakeronForStreamer|SHW-M250K|2.3.3", 30);
    	configData.put("amplifyingRateOnSpeakeronForStreamer|SHW-M250K|2.3.4", 30);
    	configData.put("amplifyingRateOnSpeakeroffForStreamer|SHW-M250L|2.3.3", 30);
    	configData.put("amplifyingRateOnSpeakeroffForStreamer|SHW-M250L|2.3.4", 30);
    	configData.put("amplifyingRateOnSpeakeronForStreamer|SHW-M250L|2.3.3", 30);
    	configData.put("amplifyingRateOnSpeakeronForStreamer|SHW-M250L|2.3.4", 30);

    	configData.put("MIC_VOL_ERROR_WORKAROUND|SOL22|4.1.2", "6");
    	configData.put("AUDIO_TRACK_ERROR_WORKAROUND|SOL22|4.1.2", "7");

		configData.put("IMAGE_FORMAT_WORKAROUND|EK-KC120K|", "IMAGE_FORMAT_YUV420");
	}

	public static float getAmplifyingRateOnSpeakeroffForStreamer() {
		return amplifyingRateOnSpeakeroffForStreamer;
	}

	public static float getAmplifyingRateOnSpeakeronForStreamer() {
		return amplifyingRateOnSpeakeronForStreamer;
	}

	public static int getPreviewFormat() {
		return previewFormat;
	}

	public static int getSkipCountForAEC() {
		return skipCountForAEC;
	}

	/**
	 * Must run before the getters are read. devCtx may be null, in which case every area uses the
	 * table. The method holds no lock, so concurrent calls can interleave writes to the shared
	 * static fields.
	 */
	public static void init(Map devCtx, Controller controller) {

        if (Logger.isDebugEnabled()) {
            Logger.debug(DeviceCharacteristicHandler.class.getSimpleName(), "init : " + deviceModel + "|" + androidVersion);
        }

        // load the workaround table, then use provisioning data or the table, falling back to device defaults
        loadWorkaroundTable();

        boolean loaded = false;
        if (devCtx != null && devCtx.get("MIC_VOL_ERROR_WORKAROUND") != null) {
            loaded = initMicVolFromProvisioning(devCtx);
        } else {
            loaded = initMicVolFromConfig();
        }

        if (!loaded) {
            applyDeviceDefaults();
        }

        loaded = false;
        // A PlayerController still gets the provisioned value on this path. Only the table and
        // default paths treat a player differently.
        if (devCtx != null && devCtx.get("skipCountForAEC") != null) {
            loaded = initSkipCountFromProvisioning(devCtx);
        } else {
            loaded = loadSkipCountForAEC(controller);
        }

        if (!loaded) {
            setSkipCountForDevice(controller);
        }

        loaded = false;
        if (devCtx != null && devCtx.get("AUDIO_TRACK_ERROR_WORKAROUND") != null) {
            loaded = initAudioTrackErrorFromProvisioning(devCtx);
        } else {
            loaded = initAudioTrackErrorFromConfig();
        }

        if (!loaded) {
            DeviceCharacteristicHandler.initAudioTrackMixingForDevice();
        }

        // The image format has no device-default fallback; neither branch resets the format first.
        if (devCtx != null && devCtx.get("IMAGE_FORMAT_WORKAROUND") != null) {
          initImageFormatFromProvisioning(devCtx);
        } else {
            DeviceCharacteristicHandler.initImageFormatFromConfig();
        }

        //
        // final conf
        //
        if (Logger.isDebugEnabled()) {
            Logger.debug(DeviceCharacteristicHandler.class.getSimpleName(), "init : enableProxyRecorder=" + enableProxyRecorder + " : " + Config.audioCaptureMode);
        }
        if (Logger.isDebugEnabled()) {
            Logger.debug(DeviceCharacteristicHandler.class.getSimpleName(), "init : enableToneHack=" + enableToneHack);
        }
        if (Logger.isDebugEnabled()) {
            Logger.debug(DeviceCharacteristicHandler.class.getSimpleName(), "init : enableAudioRecorderRecreate=" + enableAudioRecorderRecreate);
        }
        if (Logger.isDebugEnabled()) {
            Logger.debug(DeviceCharacteristicHandler.class.getSimpleName(), "init : enableAudioTrackPauseAndPlay=" + enableAudioTrackPauseAndPlay);
        }
        if (Logger.isDebugEnabled()) {
            Logger.debug(DeviceCharacteristicHandler.class.getSimpleName(), "init : enableAmplify=" + enableAmplify);
        }
        if (Logger.isDebugEnabled()) {
            Logger.debug(DeviceCharacteristicHandler.class.getSimpleName(),"init : amplifyingRateOnSpeakeroffForStreamer=" + amplifyingRateOnSpeakeroffForStreamer);
        }
        if (Logger.isDebugEnabled()) {
            Logger.debug(DeviceCharacteristicHandler.class.getSimpleName(),"init : amplifyingRateOnSpeakeronForStreamer=" + amplifyingRateOnSpeakeronForStreamer);
        }
        if (Logger.isDebugEnabled()) {
            Logger.debug(DeviceCharacteristicHandler.class.getSimpleName(),"init : skipCountForAEC=" + skipCountForAEC);
        }
        if (Logger.isDebugEnabled()) {
            Logger.debug(DeviceCharacteristicHandler.class.getSimpleName(),"init : enableAudioRecordAudioSourceWithVoiceCommunication=" + enableAudioRecordAudioSourceWithVoiceCommunication);
        }
        if (Logger.isDebugEnabled()) {
            Logger.debug(DeviceCharacteristicHandler.class.getSimpleName(),"init : enableAudioTrackMixing=" + enableAudioTrackMixing);
        }
   }

	public static boolean isEnableAmplify() {
		return enableAmplify;
	}

	public static boolean isEnableAudioRecordAudioSourceWithVoiceCommunication() {
		return enableAudioRecordAudioSourceWithVoiceCommunication;
	}

	public static boolean isEnableAudioRecorderRecreate() {
		return enableAudioRecorderRecreate;
	}

	public static boolean isEnableAudioTrackMixing() {
		return enableAudioTrackMixing;
	}

	public static boolean isEnableAudioTrackPauseAndPlay() {
		return enableAudioTrackPauseAndPlay;
	}

	public static boolean isEnableProxyRecorder() {
		return enableProxyRecorder;
	}

	public static boolean isEnableToneHack() {
		return enableToneHack;
	}

	/**
	 * The value set here overrides the one chosen by init until the next init call.
	 */
	public static void setSkipCountForAEC(int skipCountForAEC) {
		DeviceCharacteristicHandler.skipCountForAEC = skipCountForAEC;
	}
}
