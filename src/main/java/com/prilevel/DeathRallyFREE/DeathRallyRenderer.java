package com.prilevel.DeathRallyFREE;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.bda.controller.Controller;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

//----------------------------------------------------------------------------------------------------------------------------------------------------
class DeathRallyRenderer implements GLSurfaceView.Renderer
{
	private static final int MAX_FPS = 30; // the FPS to aim for
	private static final int MAX_FRAME_SKIPS = 5; // the maximum number of frames that can be skipped in any one animation loop
	/**
	 * Integer division: 1000 / 30 = 33 ms, so frames are paced at about 30.3 per second.
	 */
	private static final int FRAME_PERIOD = (1000 / MAX_FPS); // the frame period
	long beginTime; // the time when the cycle began
	long timeDiff; // the time it took for the cycle to execute
	int sleepTime; // ms to sleep (<0 if we're behind)
	int framesSkipped; // number of frames being skipped
	/**
	 * Static, so the most recently constructed renderer sets the handler for every user of this
	 * field.
	 */
	public static Handler myHandler;

	public DeathRallyRenderer(Handler c, boolean fatalError) {
		myHandler = c;
		fatalErrorsEncountered = fatalError;
	}

    //------------------------------------------------------------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------------------------------------------------------------
    // Calls
    //------------------------------------------------------------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
    	// After a fatal error, nativeInit is skipped and the activity gets no message. onDrawFrame
    	// also does nothing, but onSurfaceChanged still calls nativeResize.
    	if ( fatalErrorsEncountered == false )
    	{
    		nativeInit(DeathRallyActivity.dataDir);
    	
    		// notify the activity through its handler
    		Message m = myHandler.obtainMessage();
    		// The activity's handler receives DISMISS_DIALOG only after nativeInit has returned on
    		// the GL thread.
    		m.what = DeathRallyActivity.DISMISS_DIALOG;
    		myHandler.sendMessage(m);
    	}
    }
    
    //------------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public void onSurfaceChanged(GL10 gl, int w, int h)
	{
    	nativeResize(w, h);
	}
    
    //------------------------------------------------------------------------------------------------------------------------------------------------
    public void controllerUpdate()
    {
        // Read from the activity's static field on every frame; when it is null or not connected,
        // no gamepad state is sent that frame.
        Controller mController = DeathRallyActivity.mController;

        // state 1 is the connection state, value 1 means connected
        if (mController != null && mController.getState(1) == 1)
        {        
                // gamepad buttons; a key code state of 0 means pressed
                int a =mController.getKeyCode(96) == 0 ? 1 : 0;
                int b =mController.getKeyCode(97) == 0 ? 1 : 0;
                int x =mController.getKeyCode(98) == 0 ? 1 : 0;
                int y =mController.getKeyCode(99) == 0 ? 1 : 0;

                // d-pad states are read but not passed on
                int left =mController.getKeyCode(21) == 0 ? 1 : 0;
                int right =mController.getKeyCode(22) == 0 ? 1 : 0;
                int up =mController.getKeyCode(19) == 0 ? 1 : 0;
                int down =mController.getKeyCode(20) == 0 ? 1 : 0;

                int l1 =mController.getKeyCode(102) == 0 ? 1 : 0;
                int r1 =mController.getKeyCode(103) == 0 ? 1 : 0;
                int start =mController.getKeyCode(108) == 0 ? 1 : 0;
                int select =mController.getKeyCode(109) == 0 ? 1 : 0;
            

                
                // Get the controller's left and right joystick values and give them to Death Rally
                float tempRightStickX, tempRightStickY, tempLeftStickX, tempLeftStickY;
                
                tempRightStickX = mController.getAxisValue(11);
                tempRightStickY = mController.getAxisValue(14);
                // Both Y axes are negated before sending.
                tempRightStickY = -tempRightStickY;
                
                tempLeftStickX = mController.getAxisValue(0);
                tempLeftStickY = mController.getAxisValue(1);
                tempLeftStickY = -tempLeftStickY;

                // Both sticks are summed into one stick value, so the result can exceed the range
                // of either stick alone. The int values l1 and r1 widen to float in the third and
                // fourth stick positions.
                DeathRallyGLSurfaceView.nativeGamepad(true,
                        tempLeftStickX + tempRightStickX, tempLeftStickY + tempRightStickY, l1, r1, 
                        0, 0, 0, 0,
                        a, b, x, y, 
                          l1, r1, start, select
                          );

                if ( mController.getState(2) == 1 )
                {
                }
        }
    }
	
	//------------------------------------------------------------------------------------------------------------------------------------------------
	public final boolean fatalErrorsEncountered;

    //------------------------------------------------------------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public void onDrawFrame(GL10 gl)
    {
    	if ( fatalErrorsEncountered == false )
    	{
			sleepTime = 0; // ms to sleep (<0 if we're behind)
			// Uptime, not wall-clock time, so a clock change during the frame cannot make the
			// sleep longer than one period.
			beginTime = SystemClock.uptimeMillis();
			framesSkipped = 0; // number of frames being skipped

			controllerUpdate();

			nativeUpdate();
			nativeRender();

			timeDiff = SystemClock.uptimeMillis() - beginTime;
			// For example, 20 ms of update and render leaves 33 - 20 = 13 ms of sleep; 40 ms gives
			// -7 and no sleep.
			sleepTime = (int) (FRAME_PERIOD - timeDiff);

			// Sleeping on the GL thread holds back the next onDrawFrame call, which caps the frame
			// rate; an interrupt just ends the wait early.
			if (sleepTime > 0) {
				// if sleepTime > 0 we're OK
				try {
					// send the thread to sleep for a short period
					// very useful for battery saving
					Thread.sleep(sleepTime);
				} catch (InterruptedException e) {
				}
			}

			// Both fields are reset at the start of every frame and no extra update runs here, so
			// this loop only changes sleepTime and framesSkipped.
			while (sleepTime < 0 && framesSkipped < MAX_FRAME_SKIPS) {
				// we need to catch up
				sleepTime += FRAME_PERIOD; // add frame period to check if in next
										   // frame
				framesSkipped++;
			}
    	}
    }
    
    //------------------------------------------------------------------------------------------------------------------------------------------------
    private static native void nativeInit(String dir);
    private static native void nativeResize(int w, int h);
    private static native void nativeUpdate();
    private static native void nativeRender();
    public static native void nativeDone();
    public static native void nativeSave();

}
