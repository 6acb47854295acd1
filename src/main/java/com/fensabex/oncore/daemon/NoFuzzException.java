/*
 * A checked exception with no message, cause or state of its own.
 */
package com.fensabex.oncore.daemon;

public class NoFuzzException extends Exception {
}
