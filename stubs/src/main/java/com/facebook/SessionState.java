/*
 * Stand-in for Facebook's Android SDK 3 (com.facebook), which no registry serves: the states a
 * Session goes through here.
 */
package com.facebook;

public enum SessionState
{
	CREATED, OPENED, CLOSED_LOGIN_FAILED, CLOSED
}
