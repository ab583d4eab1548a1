package com.prilevel.free.DeathRallyHD;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class DeathRallyRenderer implements GLSurfaceView.Renderer {	
	int sleepTime;
	/**
	 * Integer division gives 1000 / 30 = 33 ms, a cap of about 30.3 frames per second.
	 */
	private static final int FRAME_PERIOD = (1000 / 30); // Period of 1 frame in 30fps
	private static final int MAX_FPS = 30;
	private static final int MAX_FRAME_SKIPS = 5;

	long beginTime;
	int framesSkipped;
	long timeDiff;
	/**
	 * Static, so each new renderer replaces the handler for every instance. It must be set before
	 * the surface is created.
	 */
	public static Handler myHandler;
	
    
	public DeathRallyRenderer(Handler handler) {
		myHandler = handler;
	}
		
	public void onSurfaceCreated(GL10 gl, EGLConfig config) 
	{	
		// Runs on the GL thread every time a surface and GL context are created, not only once.
		nativeInit(DeathRallyActivity.dataDir);

		// notify the activity's handler that the surface has been created
		Message msg = myHandler.obtainMessage();
		msg.what = DeathRallyActivity.DISMISS_DIALOG;
		myHandler.sendMessage(msg);
	}
	
	
    public void onSurfaceChanged(GL10 gl, int w, int h) 
    {
    	nativeResize(w,h);
    }

    public void onDrawFrame(GL10 gl)
    {				
			sleepTime = 0;
			beginTime = SystemClock.uptimeMillis();
			framesSkipped = 0; // resetting the frames skipped

			nativeUpdate();
			nativeRender();
			
			timeDiff = SystemClock.uptimeMillis() - beginTime;
			// calculate sleep time
			sleepTime = (int) (FRAME_PERIOD - timeDiff);

			// For example, 20 ms of update and render leaves 13 ms of sleep. Over 33 ms gives a
			// negative value and no sleep.
			if (sleepTime > 0) 
			{
				// if sleepTime > 0 we're OK
				try 
				{
						// send the thread to sleep for a short period
						Thread.sleep(sleepTime);
				} catch (InterruptedException e) {}
			}

			while (sleepTime < 0 && framesSkipped < MAX_FRAME_SKIPS) 
			{
				// we need to catch up
				sleepTime += FRAME_PERIOD; // add frame period to check if
				// in next frame
				framesSkipped++;
			}
	}		
	
    private static native void nativeInit(String dataPath);
    private static native void nativeResize(int w, int h);
    public static native void nativeDone();
    public static native void nativeSave();
    private static native void nativeUpdate();
    private static native void nativeRender();
  
}
