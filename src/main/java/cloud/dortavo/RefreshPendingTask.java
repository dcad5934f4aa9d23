/*
 * Runs a periodic sweep over controller.pendingCommands that times out stale requests. Each run
 * removes any queued copy of itself and calls onTimeout on each command older than a minute, then
 * drops those commands. It reschedules itself in ten seconds whenever any command was pending when
 * the run started.
 */
package cloud.dortavo;

import app.chat.AppContext;
import app.media.AppLog;
import java.util.ArrayList;

public class RefreshPendingTask implements Runnable {

	public final ApiClient controller;
	
	public RefreshPendingTask(ApiClient controller) {
		this.controller = controller;
	}
	
	@Override
	public void run() {
		
		// Removing queued runs first means a direct call does not leave a second sweep scheduled.
		controller.handler.removeCallbacks(controller.refreshTask);
				
		synchronized (controller.pendingCommands) {
			
			final String className = "CloudStreamController"; 
			
			AppLog.log(className, "refreshPendingRequests");
	    	
	    	if (controller.pendingCommands.size() > 0) {
                ArrayList<Long> toRemove = new ArrayList<Long>();
				long curTs = System.currentTimeMillis();
				
				for (int i = 0; i < controller.pendingCommands.size(); i++) {
					long id = controller.pendingCommands.keyAt(i);
					Command req = controller.pendingCommands.get(id);
					
					try {
						if (AppContext.debugEnabled) AppLog.log(className, "refreshPendingRequests: " + id + ": " + req.describe() + "req.getTs(): " + req.timestamp + " - curTs: " +  curTs);
					} catch (Exception e) { }
					
					// requests older than one minute time out
					if (req != null && (req.timestamp + 60000) < curTs) {
						
						// Example: a command sent at 1000 ms, checked at 61001 ms, gives 61000 <
						// 61001, so it is removed.
						try {
							if (AppContext.debugEnabled) AppLog.log(className, "refreshPendingRequests: REMOVE: " + id + ": " + req.describe());
						} catch (Exception e) { }
						
						// Ids are collected and removed after the loop, since removing inside it
						// would shift the indexes that keyAt relies on.
						toRemove.add(id);

						try {
							(req.handler).onTimeout();
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				
				for (long id : toRemove) {
					AppLog.log(className, "timeout command (" + id + ")");
					controller.pendingCommands.remove(id);
				}
				
				// When nothing is pending, the sweep is not rescheduled.
				controller.handler.postDelayed(controller.refreshTask, 10000);
			}
		}
		
	}

}
