package com.prilevel.DeathRallyHD;

import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Hands the GL surface's life to native code. The game data lives in the folder that the
 * activity's copyAssets fills on external storage.
 */
class DeathRallyRenderer implements GLSurfaceView.Renderer {
	private static final int MAX_FPS = 30;
	private static final int MAX_FRAME_SKIPS = 5;
	private static final int FRAME_PERIOD = (1000 / MAX_FPS); // Period of 1 frame in 30fps
	long beginTime;
	long timeDiff;
	int sleepTime;
	int framesSkipped;
	/**
	 * Static, so the activity posts its requests to the handler of the latest renderer.
	 */
	public static Handler myHandler;

	public DeathRallyRenderer(Handler handler) {
		myHandler = handler;
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		nativeInit(Environment.getExternalStorageDirectory() + "/dr/Risoursa/");
	}

	public void onSurfaceChanged(GL10 gl, int w, int h) {
		nativeResize(w, h);
	}

	public void onDrawFrame(GL10 gl) {
		sleepTime = 0;
		beginTime = SystemClock.uptimeMillis();
		framesSkipped = 0;

		nativeUpdate();
		nativeRender();

		timeDiff = SystemClock.uptimeMillis() - beginTime;
		sleepTime = (int) (FRAME_PERIOD - timeDiff);

		if (sleepTime > 0) {
			try {
				Thread.sleep(sleepTime);
			} catch (InterruptedException e) {}
		}

		while (sleepTime < 0 && framesSkipped < MAX_FRAME_SKIPS) {
			sleepTime += FRAME_PERIOD;
			framesSkipped++;
		}
	}

	private static native void nativeInit(String dataPath);
	private static native void nativeResize(int w, int h);
	private static native void nativeUpdate();
	private static native void nativeRender();
	public static native void nativeDone();
}
