package io.valralor.android.request.model;

/**
 * Registration reply: a success flag and an optional server message.
 */
public class LoginResponse extends BaseResponse {
	public boolean success;
}
