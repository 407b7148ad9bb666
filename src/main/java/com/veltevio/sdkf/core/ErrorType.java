/*
 * Error categories written on an ErrorReport's type line; only UNHANDLED exists.
 */
package com.veltevio.sdkf.core;

/**
 * ErrorType
 *
 */
public enum ErrorType {
    UNHANDLED;
}
