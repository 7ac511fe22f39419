/*
 * Error payload inside the envelope; its message becomes the Volley error text.
 */
package io.valralor.android.request;

public class Error {
	public int code;
	public String message;
}
