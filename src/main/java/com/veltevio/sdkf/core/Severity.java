/*
 * Severity levels written on an ErrorReport's severity line; only error exists.
 */
package com.veltevio.sdkf.core;

/**
 * Severity
 *
 */
public enum Severity {
    error;
}
