package com.nvidia.devtech;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Stand-in for NVIDIA's GLES2 activity framework, which is not here: a plain Activity that only
 * declares the GL callbacks its subclasses override. It renders nothing.
 */
public abstract class NvGLES2Activity extends Activity
{
	public abstract boolean init();
	public abstract boolean render(int drawWidth, int drawHeight, boolean forceRedraw);
	public abstract boolean inputEvent(int action, float x, float y, MotionEvent event);
	public abstract boolean keyEvent(int action, int unicodeChar, int keyCode, KeyEvent event);
	public abstract void cleanup();
}
