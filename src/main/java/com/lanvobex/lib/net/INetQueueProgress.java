/*
 * Callback for counts of finished and remaining queued network tasks.
 */
package com.lanvobex.lib.net;

public interface INetQueueProgress {
	public void onProgress( int tasksDone, int tasksLeft );
}
