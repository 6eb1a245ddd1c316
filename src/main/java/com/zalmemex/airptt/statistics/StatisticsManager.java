/*
 * Keeps running counters for lock requests and logs per-response timing. requestLock counts a
 * request and stamps its start time; the next responseLock measures the time since that stamp and
 * adds it to the success totals when successful. It then clears the stamp and logs the success,
 * failure and average figures. Only one outstanding request is tracked at a time.
 */
package com.zalmemex.airptt.statistics;

import com.zalmemex.tblock.android.util.Logger;

public class StatisticsManager {

	private static StatisticsManager instance;
	
	long requestStartTime;
	long requestCount;
	long successCount;
	long totalSuccessTime;
	
	
	public StatisticsManager() {
		requestStartTime = 0;
		requestCount = 0;
		successCount = 0;
		totalSuccessTime = 0;
	}
	
	public static StatisticsManager getInstance() {
		if ( instance == null ) {
			instance = new StatisticsManager();
		}
		
		return instance;
	}
	
	public void requestLock() {
		requestCount++;
		requestStartTime = System.currentTimeMillis();
	}
	
	public void responseLock(boolean success) {
		
		StringBuffer sb = new StringBuffer();
		// requestLock must come first: after a reset, the start time is 0, so the elapsed value
		// would be measured from 0.
		long elapsedTime = System.currentTimeMillis() - requestStartTime;
		
		if ( success ) {
			successCount++;
			totalSuccessTime += elapsedTime;
		}
		
		requestStartTime = 0;
		
		sb.append("sucess=" + success)
		.append(",time=" + elapsedTime)
		.append(",timeRate(sucess)=" + (successCount > 0 ? totalSuccessTime/successCount : 0))
		.append(",totalCount=" + requestCount)
		.append(",sucessCount=" + successCount)
		.append(",failCount=" + (requestCount-successCount));
		
		Logger.debug(this.getClass().getSimpleName(), sb.toString());
		
	}
}
