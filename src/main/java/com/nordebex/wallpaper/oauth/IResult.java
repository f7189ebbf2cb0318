/*
 * Contract for the outcome of an operation: a success flag, an expired-token flag and a message.
 */
package com.nordebex.wallpaper.oauth;

public interface IResult {
	public boolean isSucceeded();
	public boolean isTokenExpire();
	public String message();
}
