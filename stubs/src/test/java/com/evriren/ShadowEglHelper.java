/*
 * Stand-in for the device's EGL in GLSurfaceView: a Robolectric shadow of GLSurfaceView$EglHelper.
 * Robolectric's host has no native EGL, so no display, surface or context is made; the real GL
 * thread of GLSurfaceView still runs and calls the renderer, and swap paces it at about 60 frames
 * a second.
 */
package com.evriren;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.opengles.GL;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "android.opengl.GLSurfaceView$EglHelper", isInAndroidSdk = false)
public class ShadowEglHelper
{
	@Implementation protected void start() {}

	@Implementation protected boolean createSurface() { return true; }

	@Implementation protected GL createGL() { return null; }

	@Implementation
	protected int swap()
	{
		try { Thread.sleep(16); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
		return EGL10.EGL_SUCCESS;
	}

	@Implementation protected void destroySurface() {}

	@Implementation protected void finish() {}
}
