/*
 * Full-screen OpenGL view that drives DeathRallyRenderer and forwards input to native code. Key
 * presses and releases update a twelve-slot button array, and after each handled change the whole
 * array is sent with nativeGamepad. The back key instead calls nativeBack when pressed. Every
 * touch event is flattened into at most five pointer slots and sent with nativeTouch. pause
 * forwards the audio pause state, which the activity pairs with GLSurfaceView's own onPause and
 * onResume.
 */
package com.prilevel.DeathRallyHD;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

class DeathRallyGLSurfaceView extends GLSurfaceView {
    
    /**
     * The renderer is set once, at construction. Being focusable in touch mode lets the view
     * receive key events, including while the screen is being touched.
     */
    public DeathRallyGLSurfaceView(Context context, Handler handler){
    	super(context);
        mRenderer = new DeathRallyRenderer(handler);
        setRenderer(mRenderer);
        setFocusableInTouchMode(true);
    }

    // slots: up, down, left, right, action, back, action2, action3, action4, action5, zoom in, zoom out
    int[] gamepadState = new int[12];
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
    
        boolean bHandled = false;
		
		// Switches on the event's own key code, the same value as keyCode.
		switch (event.getKeyCode()) {
        case KeyEvent.KEYCODE_DPAD_UP:
        	gamepadState[0] = 1;
        	bHandled = true; 
            break;
        case KeyEvent.KEYCODE_DPAD_DOWN:
        	gamepadState[1] = 1;
        	bHandled = true; 
            break;
        case KeyEvent.KEYCODE_DPAD_LEFT:
        	gamepadState[2] = 1;
        	bHandled = true; 
            break;
        case KeyEvent.KEYCODE_DPAD_RIGHT:
        	gamepadState[3] = 1;
        	bHandled = true; 
            break;
            
        case KeyEvent.KEYCODE_DPAD_CENTER:
        	gamepadState[4] = 1;
        	bHandled = true; 
            break;
        // Back calls nativeBack on press and leaves bHandled false, so no nativeGamepad call
        // follows and the key event is passed on.
        case KeyEvent.KEYCODE_BACK:
        	nativeBack();
            break;
        case KeyEvent.KEYCODE_BUTTON_X:
        	gamepadState[6] = 1;
        	bHandled = true; 
            break;
        case KeyEvent.KEYCODE_BUTTON_Y:
        	gamepadState[7] = 1;
        	bHandled = true; 
            break;
        case KeyEvent.KEYCODE_BUTTON_L1:
        	gamepadState[8] = 1;
        	bHandled = true; 
            break;
        case KeyEvent.KEYCODE_BUTTON_R1:
        	gamepadState[9] = 1;
        	bHandled = true; 
            break;
        case KeyEvent.KEYCODE_BUTTON_SELECT:
        	gamepadState[10] = 1;
        	bHandled = true; 
            break;
        case KeyEvent.KEYCODE_BUTTON_START:
        	gamepadState[11] = 1;
        	bHandled = true; 
            break;            
        }

		// Example: holding left and then pressing X sends left=1 and action2=1 in one call.
		if (bHandled) {
			nativeGamepad(gamepadState[0], gamepadState[1], gamepadState[2], gamepadState[3], gamepadState[4], gamepadState[5], gamepadState[6], gamepadState[7], gamepadState[8], gamepadState[9], gamepadState[10], gamepadState[11]);
		}
    	
    	return bHandled;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)  {
        boolean bHandled = false;
        
    	switch (event.getKeyCode()) {
        case KeyEvent.KEYCODE_DPAD_UP:
        	gamepadState[0] = 0;
        	bHandled = true; 
            break;
        case KeyEvent.KEYCODE_DPAD_DOWN:
        	gamepadState[1] = 0;
        	bHandled = true; 
            break;
        case KeyEvent.KEYCODE_DPAD_LEFT:
        	gamepadState[2] = 0;
        	bHandled = true; 
            break;
        case KeyEvent.KEYCODE_DPAD_RIGHT:
        	gamepadState[3] = 0;
        	bHandled = true; 
            break;
            
        case KeyEvent.KEYCODE_DPAD_CENTER:
        	gamepadState[4] = 0;
        	bHandled =true; 
            break;
        case KeyEvent.KEYCODE_BACK:
        	// A back release always counts as handled, but slot 5 is cleared only for scan code
        	// 305.
        	if (event.getScanCode() == 305)
        		gamepadState[5] = 0;
        	bHandled = true;
            break;
        case KeyEvent.KEYCODE_BUTTON_X:
        	gamepadState[6] = 0;
        	bHandled = true; 
            break;
        case KeyEvent.KEYCODE_BUTTON_Y:
        	gamepadState[7] = 0;
        	bHandled = true; 
            break;
        case KeyEvent.KEYCODE_BUTTON_L1:
        	gamepadState[8] = 0;
        	bHandled = true; 
            break;
        case KeyEvent.KEYCODE_BUTTON_R1:
        	gamepadState[9] = 0;
        	bHandled = true; 
            break;
        case KeyEvent.KEYCODE_BUTTON_SELECT:
        	gamepadState[10] = 0;
        	bHandled = true; 
            break;
        case KeyEvent.KEYCODE_BUTTON_START:
        	gamepadState[11] = 0;
        	bHandled = true; 
            break;
        }
    	
    	// Releases send the whole state, just as presses do.
    	if (bHandled) {
    		nativeGamepad(gamepadState[0], gamepadState[1], gamepadState[2], gamepadState[3], gamepadState[4], gamepadState[5], gamepadState[6], gamepadState[7], gamepadState[8], gamepadState[9], gamepadState[10], gamepadState[11]);
    	}

    	return bHandled;
    }   
    
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
    	// For ACTION_UP, ACTION_POINTER_UP or ACTION_CANCEL, the pointer at the action index is
    	// left out, so lifting the last finger reports a count of 0.
    	int ptrIndex = -1;
    	if (event.getActionMasked() == MotionEvent.ACTION_UP ||	// finger up
    		event.getActionMasked() == MotionEvent.ACTION_POINTER_UP || // one of several fingers up
    		event.getActionMasked() == MotionEvent.ACTION_CANCEL) // touch canceled
    	{
    		ptrIndex = event.getActionIndex();
    	}

		// Empty slots keep id -1 and zeros. Real pointer ids are shifted up by one, so native code
		// can tell real pointers from empty slots.
		final int MAX_POINTERS = 10;
    	int id[] = new int [MAX_POINTERS];
    	id[0] = -1; id[1] = -1; id[2] = -1; id[3] = -1; id[4] = -1; id[5] = -1; id[6] = -1; id[7] = -1; id[8] = -1; id[9] = -1;
    	float x[] = new float[MAX_POINTERS];
    	x[0] = 0.0f; x[1] = 0.0f; x[2] = 0.0f; x[3] = 0.0f; x[4] = 0.0f; x[5] = 0.0f; x[6] = 0.0f; x[7] = 0.0f; x[8] = 0.0f; x[9] = 0.0f;
    	float y[] = new float[MAX_POINTERS];
    	y[0] = 0.0f; y[1] = 0.0f; y[2] = 0.0f; y[3] = 0.0f; y[4] = 0.0f; y[5] = 0.0f; y[6] = 0.0f; y[7] = 0.0f; y[8] = 0.0f; y[9] = 0.0f;
    	float pressure[] = new float[MAX_POINTERS];
    	pressure[0] = 0.0f; pressure[1] = 0.0f; pressure[2] = 0.0f; pressure[3] = 0.0f; pressure[4] = 0.0f; pressure[5] = 0.0f; pressure[6] = 0.0f; pressure[7] = 0.0f; pressure[8] = 0.0f; pressure[9] = 0.0f;
    	float size[] = new float  [MAX_POINTERS];
    	size[0] = 0.0f; size[1] = 0.0f; size[2] = 0.0f; size[3] = 0.0f; size[4] = 0.0f; size[5] = 0.0f; size[6] = 0.0f; size[7] = 0.0f; size[8] = 0.0f; size[9] = 0.0f;

    	int numContacts = event.getPointerCount();
    	// More than ten pointers are cut to ten before collection.
    	if (numContacts > MAX_POINTERS) numContacts = MAX_POINTERS;
    	int count = 0;
    	for (int index = 0; index < numContacts; index++) {
    		// Example: with two fingers down, when the second lifts (ACTION_POINTER_UP, action
    		// index 1) only index 0 is collected, so count is 1.
    		if (index == ptrIndex) {
    			continue; // do not count this pointer towards the total touches
    		}

    		// Shifting by one keeps real ids at 1 or above, apart from the -1 of empty slots.
    		id[count] = event.getPointerId(index)+1;
    		x[count] = event.getX(index);
    		y[count] = event.getY(index);
    		pressure[count] = event.getPressure(index);
    		size[count] = event.getSize(index);
    		count++;
    	}

    	// Only the first five collected slots are passed, so the count sent stops at five.
    	nativeTouch(Math.min(count, 5), 
			id[0], x[0], y[0], size[0], pressure[0],
			id[1], x[1], y[1], size[1], pressure[1],
			id[2], x[2], y[2], size[2], pressure[2],
			id[3], x[3], y[3], size[3], pressure[3],
			id[4], x[4], y[4], size[4], pressure[4]
		);
    	
    	// Every event is consumed, so the view keeps receiving the rest of the gesture.
    	return true;
    }
    
    /** Pause or resume the game in native code */
    public void pause(boolean state) { 
    	Log.i("GLview", "pause("+state+")");
    	nativePause(state); 
    } 
    
    // implemented in native code
    private static native void nativeBack();
    /**
     * Argument order follows gamepadState slots 0 to 11.
     */
    private static native void nativeGamepad(int up, int down, int left, int right, int action, int back, int action2, int action3, int action4, int action5, int zoom_in, int zoom_out);
    /**
     * Takes five fixed groups of id, x, y, size and pressure; each size value arrives in the
     * argument named area.
     */
    private static native void nativeTouch(
    		int count,
    		int id1, float x1, float y1, float area1, float pressure1,
    		int id2, float x2, float y2, float area2, float pressure2,
    		int id3, float x3, float y3, float area3, float pressure3,
    		int id4, float x4, float y4, float area4, float pressure4,
    		int id5, float x5, float y5, float area5, float pressure5
    	);
    private static native void nativePause(boolean pause);
    
    /**
     * Set in the constructor before setRenderer is called.
     */
    DeathRallyRenderer mRenderer;
}
