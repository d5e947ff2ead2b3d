/*
 * Declares a marker annotation with no members and default class retention.
 */
package com.jalrivio.firmware.progress;

public @interface ProgressStage {
}
