package com.zalmemex.tblock.tca.controller.listener;

/** 
* @ClassName: RTCEventListener 
 */
public interface RTCEventListener {

	/** 
	* @Title: onLocalStreamAdded 
	* @param streamId
	* @param peerId
	* @return void 返回类型 
	*/ 
	void onLocalStreamAdded(String streamId, String peerId);

	/** 
	* @Title: onLocalStreamConnected 
	* @param streamId
	* @param peerId
	* @return void 返回类型 
	*/ 
	void onLocalStreamConnected(String streamId, String peerId);

	/** 
	* @Title: onRemoteStreamAdded 
	* @param streamId
	* @param peerId
	* @return void 返回类型 
	*/ 
	void onRemoteStreamAdded(String streamId, String peerId);

	/** 
	* @Title: onRemoteStreamConnected 
	* @param streamId
	* @param peerId
	* @return void 返回类型 
	*/ 
	void onRemoteStreamConnected(String streamId, String peerId);

	/** 
	* @Title: onStatsUpdated 
	* @return void 返回类型 
	*/ 
	void onStatsUpdated(String stats);
}
