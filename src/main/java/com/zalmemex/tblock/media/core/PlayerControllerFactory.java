/*
 * Builds a PlayerController through one of four static overloads. Each overload first hands the
 * Android context to PlayerController, then asks SwController or AltPlayerController for an
 * instance. Any exception during creation is logged, not thrown, so callers must check the result
 * for null. The overload chosen decides the surfaces: a GL view gated on OpenGL ES 2 support, two
 * GL views plus a holder, one holder whose surface type follows Config.playerMode, or three
 * holders, which only work when playerMode is not 1400.
 */
package com.zalmemex.tblock.media.core;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.zalmemex.tblock.android.util.Logger;
import com.zalmemex.tblock.poa.core.controller.AltPlayerController;
import com.zalmemex.tblock.poa.core.controller.PlayerController;
import com.zalmemex.tblock.poa.core.controller.SwController;

/**
 * Use this class to get an instance of PlayerController Instances (decoders)
 * 
 */
public class PlayerControllerFactory {
	
	/**
	 * Returns null without creating anything when the device reports no OpenGL ES 2 and is not
	 * recognized as an emulator.
	 */
	public static PlayerController getPlayerController(Handler handler, Context androidContext , PGLSurfaceView view ) {

		PlayerController controller = null;
		PlayerController.setAndroidContext(androidContext);
		
		ActivityManager am = (ActivityManager) androidContext.getSystemService(Context.ACTIVITY_SERVICE);
		// reqGlEsVersion keeps the major version in its upper 16 bits, so 0x20000 is 2.0 and a 3.0
		// device (0x30000) also passes. On SDK 15 or later, a generic fingerprint or an emulator
		// model name also counts as support.
		android.content.pm.ConfigurationInfo configurationInfo = am.getDeviceConfigurationInfo();
		// GLES 2.0 or an emulator
		boolean supportsGlEs2 = configurationInfo.reqGlEsVersion >= 0x20000 || (Build.VERSION.SDK_INT >= 15 && (Build.FINGERPRINT.startsWith("generic")
					|| Build.MODEL.contains("google_sdk")
					|| Build.MODEL.contains("Emulator")));
		try {
				if( supportsGlEs2 ){
					controller = SwController.createGlView(view, handler);
				}
		} catch (Exception e_) {
			if (Logger.isErrorEnabled()) {
				Logger.error("ControllerFactory" , " getPlayerController : error", e_);
			}
		}
		
		return controller;
	}

	/**
	 * Attaches both GL views only after createDualSurface succeeds. A null mainView or subView
	 * throws before creation, which yields null.
	 */
	public static PlayerController getPlayerController(Handler handler, Context androidContext , PGLSurfaceView mainView,  PGLSurfaceView subView, SurfaceHolder holder ) {

		PlayerController controller = null;
		PlayerController.setAndroidContext(androidContext);
		if (Logger.isDebugEnabled()) {
			Logger.debug("ControllerFactory" , " getPlayerController called");
		}
		
		try {
				controller = SwController.createDualSurface(mainView.getHolder(), subView.getHolder(), holder, handler);
				controller.setPlayGLView( mainView );
				controller.setPlayGLView2( subView );
				
		} catch (Exception e_) {
			if (Logger.isErrorEnabled()) {
				Logger.error("ControllerFactory" , " getPlayerController : error", e_);
			}
		}
		
		// The catch does not reset controller, so if creation succeeded but attaching a view
		// threw, that controller is still returned.
		return controller;
	}

	/**
	 * Obtain an instance of your choice of decoder to play your stream.
	 * 
	 * @param holder
	 *            The holder (output) of the decoder. It should be part of a View.
	 * @return The decoder.
	 */
	public static PlayerController getPlayerController(SurfaceHolder holder, Handler handler, Context androidContext) {

		PlayerController controller = null;
		PlayerController.setAndroidContext(androidContext);
		if (Logger.isDebugEnabled()) {
			Logger.debug("ControllerFactory" , " getPlayerController called");
		}
		try {
			// Mode 1400 selects AltPlayerController with a push-buffer surface, and every other
			// mode uses SwController with a normal surface. A null holder is passed on without its
			// type being set.
			if ( Config.playerMode  == 1400 ){
				if (holder != null) {
					holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
				}
				controller = AltPlayerController.create(holder, handler);
			} else {
				if (holder != null) {
					holder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
				}
				controller = SwController.create(holder, handler);
			}
		} catch (Exception e_) {
			if (Logger.isErrorEnabled()) {
				Logger.error("ControllerFactory" , " getPlayerController : error", e_);
			}
			controller = null;
		}
		return controller;
	}
	
	
	/**
	 * Obtain an instance of your choice of decoder to play your stream.
	 * 
	 * @return The decoder.
	 */
	public static PlayerController getPlayerController(SurfaceHolder pipHolder , SurfaceHolder mainHolder , SurfaceHolder ptzHolder, Handler handler, Context androidContext) {
		PlayerController controller = null;
		PlayerController.setAndroidContext(androidContext);

		if (Logger.isDebugEnabled()) {
			Logger.debug("ControllerFactory" , " getPlayerController called");
		}
			
		try {
			// With playerMode 1400 nothing is created and null is returned, because this overload
			// has no AltPlayerController path. ptzHolder is passed on without its type being set.
			if ( Config.playerMode != 1400 ){
				if (pipHolder != null) {
					pipHolder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
				}
				if (mainHolder != null) {
					mainHolder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
				}
				controller = SwController.createDualSurface(pipHolder, mainHolder, ptzHolder, handler);
			}
		}catch (Exception e_) {
			if (Logger.isErrorEnabled()) {
				Logger.error("ControllerFactory" , " getPlayerController : error", e_);
			}
			controller = null;
		}		
		
		return controller;
	}
}
