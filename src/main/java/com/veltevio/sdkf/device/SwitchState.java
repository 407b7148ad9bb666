/*
 * Enumerates a switch setting as ON, OFF or NA.
 */
package com.veltevio.sdkf.device;

/**
 * SwitchState
 *
 */
public enum SwitchState {
	ON,  OFF, NA;
}
