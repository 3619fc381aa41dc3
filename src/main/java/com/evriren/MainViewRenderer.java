package com.evriren;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Runs on the GL thread, which is the game thread of AMTActivity.runInGameThread.
 */
class MainViewRenderer implements GLSurfaceView.Renderer
{
	/**
	 * The surface is created again after the context is lost; the game is initialised only once.
	 */
	private boolean mGameInitialized = false;

	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		if (!mGameInitialized)
		{
			mGameInitialized = true;
			AMTActivity.get().gameInit();
		}
	}

	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		AMTRoot.onSurfaceChanged(width, height);
	}

	public void onDrawFrame(GL10 gl)
	{
		// The engine is shut down once the game is torn down.
		if (AMTActivity.get() != null)
			AMTRoot.process();
	}
}
