/*
 * Lets an object receive the ProgressTracker it should report through.
 */
package com.jalrivio.firmware.progress;

public interface Progressive {
	
	public void setProgressTracker(final ProgressTracker tracker);
}
