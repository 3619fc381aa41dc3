/*
 * Hosts the OpenGL ES 2 surface and turns touch events into native input calls. dumpEvent packs up
 * to four pointers into a flat x,y array and queues the call on the GL thread.
 */
package com.evriren;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class MainView extends GLSurfaceView {

	public MainView(Context ctx, AttributeSet as) {
		super(ctx, as);

		this.setEGLContextClientVersion(2);
		this.setEGLContextFactory(new ContextFactory());
		this.setDebugFlags(GLSurfaceView.DEBUG_LOG_GL_CALLS|GLSurfaceView.DEBUG_CHECK_GL_ERROR);
		
		mRenderer = new MainViewRenderer();
		setRenderer(mRenderer);   
	}
	
	public boolean dumpEvent(final MotionEvent event) {
		// Four x,y pairs indexed by pointer id; a pair left at -1 means that pointer is not
		// reported.
		final float[] pointers = new float[] { -1.0f, -1.0f, -1.0f, -1.0f, -1.0f, -1.0f, -1.0f, -1.0f };
		switch (event.getActionMasked()){
		case MotionEvent.ACTION_MOVE:
			{
				for (int i = 0; i < event.getPointerCount(); i++) {
					int pointerId = event.getPointerId(i);
					// Only pointer ids 0 to 3 fit in the array. On a move every such pointer is
					// filled; for other actions only the pointer that acted is filled.
					if (pointerId >= 0 && pointerId < 4) {
						pointers[pointerId * 2 + 0] = event.getX(i);
						pointers[pointerId * 2 + 1] = event.getY(i);
					}
				}
			}
			break;
			
		default:
			{
				int pointerIdx = event.getActionIndex();
				int pointerId = event.getPointerId(pointerIdx);
				if (pointerId >= 0 && pointerId < 4) {
					pointers[pointerId * 2 + 0] = event.getX(pointerIdx);
					pointers[pointerId * 2 + 1] = event.getY(pointerIdx);
				}
			}
			break;
		}
		
		// Native codes are 0 pressed, 1 moved and 2 released; other actions, such as hover, are
		// not forwarded.
		int gameEventType = -1;
		switch (event.getActionMasked()){
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			gameEventType = 0; // pressed
		    break;

		case MotionEvent.ACTION_MOVE:
			gameEventType = 1; // moved
			break;
			
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_CANCEL:
			gameEventType = 2; // released
			break;
		}
		
		if (gameEventType >= 0) {
			final int gameEventTypeF = gameEventType;
			// queueEvent runs the call on the renderer thread, so input reaches native code on the
			// same thread as drawing. Example: a second finger with id 1 touching down at
			// (100,200) sends pointers[2]=100 and pointers[3]=200, the rest -1, type 0.
			queueEvent(new Runnable() {
				public void run() {
					AMTRoot.onInputEvent(pointers, 4, gameEventTypeF);
				}
			});
		}
		
		return true;
	}
	
	private MainViewRenderer mRenderer;
}
