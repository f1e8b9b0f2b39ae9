/*
 * Checked exception type with no fields, message or behaviour of its own.
 */
package org.telbelor.greenpower;

public final class AppException extends Exception {}
