/*
 * Serializable base reply holding a server message shared by subclasses.
 */
package io.valralor.android.request.model;

import java.io.Serializable;

public class BaseResponse implements Serializable {
	public String message;
}
