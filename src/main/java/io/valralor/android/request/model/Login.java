/*
 * Login reply with a message, the user's email, first and last names, and a session token.
 */
package io.valralor.android.request.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Login implements Serializable {
	public String message;
	public String email;
	@SerializedName("first_name")
	public String firstName;
	@SerializedName("last_name")
	public String lastName;
	public String token;
}
