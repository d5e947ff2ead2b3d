/*
 * Callback that receives the overall progress fraction and an optional stage name.
 */
package com.jalrivio.firmware.progress;

import java.util.Optional;

public interface ProgressListener {
	
	public void updateProgress(final double progress, final Optional<String> stage);
}
