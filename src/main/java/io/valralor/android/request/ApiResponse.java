/*
 * Envelope Gson fills from each reply: either a typed result or an error.
 */
package io.valralor.android.request;

public class ApiResponse<Model> {
	public Model result;
	public Error error;
}
