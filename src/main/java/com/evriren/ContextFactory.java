package com.evriren;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Makes the main view's OpenGL ES 2 context and keeps it, so that a second context sharing its
 * objects can be made for loading on another thread.
 */
class ContextFactory implements GLSurfaceView.EGLContextFactory
{
	private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
	private static final int[] CONTEXT_ATTRIBS = { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };

	private static EGL10 msEgl = null;
	private static EGLDisplay msDisplay = null;
	private static EGLConfig msConfig = null;
	private static EGLContext msContext = null;
	private static EGLContext msSharedContext = null;
	private static EGLSurface msSharedSurface = null;

	public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config)
	{
		msEgl = egl;
		msDisplay = display;
		msConfig = config;
		msContext = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, CONTEXT_ATTRIBS);
		return msContext;
	}

	public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context)
	{
		egl.eglDestroyContext(display, context);
		msContext = null;
	}

	/**
	 * Makes, on the calling thread, a context sharing the main one, with a 1x1 pbuffer surface,
	 * and makes it current. False when there is no main context or EGL refuses.
	 */
	static boolean createSharedContext()
	{
		if (msContext == null)
			return false;
		msSharedContext = msEgl.eglCreateContext(msDisplay, msConfig, msContext, CONTEXT_ATTRIBS);
		int[] surfaceAttribs = { EGL10.EGL_WIDTH, 1, EGL10.EGL_HEIGHT, 1, EGL10.EGL_NONE };
		msSharedSurface = msEgl.eglCreatePbufferSurface(msDisplay, msConfig, surfaceAttribs);
		if (msSharedContext == EGL10.EGL_NO_CONTEXT || msSharedSurface == EGL10.EGL_NO_SURFACE)
		{
			releaseSharedContext();
			return false;
		}
		return msEgl.eglMakeCurrent(msDisplay, msSharedSurface, msSharedSurface, msSharedContext);
	}

	static boolean releaseSharedContext()
	{
		if (msSharedContext == null)
			return false;
		boolean res = msEgl.eglMakeCurrent(msDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
		if (msSharedSurface != EGL10.EGL_NO_SURFACE)
			msEgl.eglDestroySurface(msDisplay, msSharedSurface);
		if (msSharedContext != EGL10.EGL_NO_CONTEXT)
			msEgl.eglDestroyContext(msDisplay, msSharedContext);
		msSharedSurface = null;
		msSharedContext = null;
		return res;
	}
}
