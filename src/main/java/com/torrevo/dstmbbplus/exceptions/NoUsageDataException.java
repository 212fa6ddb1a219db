/*
 * Checked exception without fields or message; its type alone marks absent usage data.
 */
package com.torrevo.dstmbbplus.exceptions;

public class NoUsageDataException extends Exception {

}
