/*
 * Forwards each Message this Handler receives to its EventDispatcher; the no-argument super()
 * binds it to the Looper of the thread that constructs it.
 */
package com.zalmemex.lookietalkie.lsmp.client;

import android.os.Handler;
import android.os.Message;

class ClientHandler extends Handler {
	final EventDispatcher owner;
	
	ClientHandler(EventDispatcher owner) {
        super();
        this.owner = owner;
    }
	
	@Override
    public void handleMessage(Message msg) {	    	
    	this.owner.handleMessage(msg);
    }
}
