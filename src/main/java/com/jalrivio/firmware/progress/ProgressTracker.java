/*
 * Tracks progress through nested stages and reports it as a fraction from 0 to 1. Stages form a
 * stack: addStage pushes a child of the current stage whose steps divide one step of its parent,
 * and complete advances the innermost stage. A finished stage pops and counts as one step of its
 * parent. Each advance notifies the registered listeners and reprints a text bar on standard
 * output.
 */
package com.jalrivio.firmware.progress;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Optional;
import java.util.Set;

/**
 * Provides a unified approach to notifying listener(s) of the current progress of a
 * particular task. This is done in a recursive manner, where the root of the hierarchy 
 * represents the native task and children individual subtasks.
 *
 */
public class ProgressTracker {
	
	private static final double MIN_PROGRESS = 0d;
	private static final double MAX_PROGRESS = 1d;
	private static final int BAR_LENGTH = 25;
	private static final String INCOMPLETE = ".";
	private static final String COMPLETE = "#";
	
	private static final String CLI_PROGRESS_BAR = "Progress %.2f%% [%s] (%d/%d)\r";
	
	private static class Stage {
		
		private final int steps;
		/**
		 * The share of the whole task that one step of this stage is worth: the product of 1/steps
		 * over this stage and every enclosing stage.
		 */
		private final double stepWeight;
		Optional<String> name;
		private int progress = 0;
		
		public Stage(final int steps, final double stepWeight, final Optional<String> name) {
			this.steps = steps;
			this.stepWeight = stepWeight;
			this.name = name;
		}
		
		public Optional<String> getName() {
			return name;
		}
	}
	
	/**
	 * Synchronized set; the loops below hold its lock while iterating, as
	 * Collections.synchronizedSet requires.
	 */
	private final Set<ProgressListener> progressListeners = Collections.synchronizedSet(new HashSet<>());
	
	private final LinkedList<Stage> stages = new LinkedList<>();
	private volatile double progress = MIN_PROGRESS;
	
	public void addProgressListener(final ProgressListener listener) {
		progressListeners.add(listener);
	}
	
	public void addStage(final int steps){
		addStage(steps, null);
	}
	
	public void addStage(final int steps, final String name) {
		if (steps <= 0) {
			throw new IllegalArgumentException("Stages must have 1 or more steps");
		}
		
		// if we're adding a root stage we should set the starting progress to 0
		if (stages.isEmpty()) {
			progress = MIN_PROGRESS;
			synchronized (progressListeners) {
				for (final ProgressListener listener : progressListeners) {
					listener.updateProgress(progress, Optional.empty());
				}
			}
		}
		
		// Example: a root of 4 steps and then a child of 5 gives the child a step weight of 1/4 ×
		// 1/5 = 0.05, so finishing the child adds 0.25, which is one root step.
		double stepWeight = 1d;
		for (final Stage stage : stages) {
			stepWeight *= 1d / stage.steps;
		}
		stepWeight *= 1d / steps;
		
		stages.addLast(new Stage(steps, stepWeight, Optional.ofNullable(name)));
	}
	
	public void complete() {
		if (stages.peekLast() == null) {
			return;
		}
		final Stage currentStage = stages.peekLast();
		// Finishes whatever remains of the innermost stage, which also pops it and advances its
		// parent by one step.
		final int remaining = currentStage.steps - currentStage.progress;
		complete(remaining);
	}
	
	/**
	 * Completes {@code steps} number of steps towards the current stage
	 * @param steps The number of steps to complete
	 */
	public double complete(final int steps) {
		Stage currentStage = stages.peekLast();
		if (currentStage == null) {
			throw new IllegalStateException(
				String.format(
					"Tried to complete %d step(s), but no stages have been added",
					steps));
		}

		final int remaining = currentStage.steps - currentStage.progress;
		// A request for more steps than remain is rejected before any state changes.
		if (steps > remaining) {
			throw new IllegalArgumentException(
				String.format(
					"Tried to complete %d step(s) of a stage having only %d step(s) remaining",
					steps,
					remaining));
		}
		currentStage.progress += steps;

		if (stages.isEmpty()) {
			progress = MAX_PROGRESS;
		} else {
			// Math.min stops rounding in the summed step weights from pushing progress past 1.
			progress = Math.min(progress + (currentStage.stepWeight * steps), MAX_PROGRESS);
		}
		updateCLIProgressBar(steps);

		synchronized (progressListeners) {
			for (final ProgressListener listener : progressListeners) {
				listener.updateProgress(progress, currentStage.getName());
			}
		}
		
		// Pops each finished stage and counts it as one step of its parent, cascading upward; that
		// parent step adds no weight, because the child's steps already did.
		while (!stages.isEmpty() && currentStage.steps - currentStage.progress == 0) {
			stages.removeLast();
			currentStage = stages.peekLast();
			if (currentStage != null) {
				currentStage.progress++;
			}
		}
		
		return progress;
	}

	private void updateCLIProgressBar(final int steps) {
		// The bar uses raw step counts summed over all open stages, not weights: a root at 1/4
		// with a child at 3/5 shows 4/9. It runs before finished stages are popped.
		int totalSteps = stages.stream().mapToInt(stage -> stage.steps).sum();
		int completedSteps = stages.stream().mapToInt(stage -> stage.progress).sum();
		double progress = (double) completedSteps / totalSteps;
		int completeLength = (int) (progress * BAR_LENGTH);
		int incompleteLength = BAR_LENGTH - completeLength;
		String bar = COMPLETE.repeat(completeLength) + INCOMPLETE.repeat(incompleteLength);
		String progressBar = String.format(CLI_PROGRESS_BAR, progress * 100d, bar, completedSteps, totalSteps);
		// The trailing carriage return lets the next print overwrite the same console line.
		System.out.print(progressBar);
	}
	
	public double getProgress() {
		return progress;
	}
	
	public void removeProgressListener(final ProgressListener listener) {
		progressListeners.remove(listener);
	}
}
