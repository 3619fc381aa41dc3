/*
 * Stand-in for Facebook's Android SDK 3 (com.facebook.model): a user as the Graph API gives it,
 * over the map of its fields.
 */
package com.facebook.model;

import java.util.Map;

public interface GraphUser
{
	String getName();
	String getId();
	Map<String, Object> asMap();
}
