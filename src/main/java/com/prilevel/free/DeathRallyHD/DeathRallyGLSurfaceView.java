/*
 * Turns Android touch and key input on the game's GL surface into calls to native game functions.
 * The constructor builds a DeathRallyRenderer around the caller's Handler and installs it on the
 * view. Key presses and releases set or clear slots in the shared gamepadState array, and each
 * handled key then sends the whole array to nativeGamepad. Touch events pack up to five live
 * pointers into nativeTouch, and pause forwards its flag to nativePause.
 */
package com.prilevel.free.DeathRallyHD;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

// GLSurfaceView that forwards touch, key and gamepad input to the native game.
class DeathRallyGLSurfaceView extends GLSurfaceView 
{
	DeathRallyRenderer mRenderer;	
	/**
	 * Holds 1 for held and 0 for released, one slot per nativeGamepad parameter in the same order:
	 * up, down, left, right, fire, back, acc, br, zoomin, zoomout, menu, start. It keeps its
	 * values between events, so every call sends the full current state rather than just the
	 * change.
	 */
	int[] gamepadState = new int[12];
	/**
	 * Takes five fixed pointer slots of id, x, y, size and pressure, and count says how many
	 * leading slots hold real pointers.
	 */
	private static native void nativeTouch(int count, int id0, float x0, float y0, float size0, float press0,
										 		 		  int id1, float x1, float y1, float size1, float press1,
										 		 		  int id2, float x2, float y2, float size2, float press2,
										 		 		  int id3, float x3, float y3, float size3, float press3,
										 		 		  int id4, float x4, float y4, float size4, float press4);
	
	private static native void nativeGamepad(int up, int down, int left, int right, int fire, int back, int acc, int br, int zoomin, int zoomout, int menu, int start);
	private static native void nativePause(boolean bPause);
	private static native void nativeBack();
	private static native void nativeSetTapjoyPoints(int points);
	
	public DeathRallyGLSurfaceView(Context context, Handler handler) 
    {
        super(context);
        mRenderer = new DeathRallyRenderer(handler);
        // setRenderer starts the rendering thread, so the renderer has to be built first.
        setRenderer(mRenderer);
        // Lets the view keep focus in touch mode, so key and gamepad events still reach it after
        // the screen is touched.
        setFocusableInTouchMode(true);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {    	
    	boolean bRet = false;
    	android.util.Log.i("onKeyDown","onKeyDown:" + event.getScanCode());
    	
		// The switch reads the event's key code, not the keyCode parameter. The scan code is only
		// logged.
		switch (event.getKeyCode()) 
		{
			// Back calls nativeBack but leaves bRet false, so the event is reported as unhandled
			// and no gamepad state is sent.
			case KeyEvent.KEYCODE_BACK:
				nativeBack();
				break;
			case KeyEvent.KEYCODE_DPAD_CENTER:
				gamepadState[4] = 1;
				bRet = true;
				break;
				
			case KeyEvent.KEYCODE_DPAD_UP:
				gamepadState[0] = 1;
				bRet = true;
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				gamepadState[1] = 1;
				bRet = true;
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				gamepadState[2] = 1;
				bRet = true;
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				gamepadState[3] = 1;
				bRet = true;
				break;
			// X, Y, L1, R1, Select and Start map to the acc, br, zoomin, zoomout, menu and start
			// slots, indices 6 to 11.
			case KeyEvent.KEYCODE_BUTTON_X:
				gamepadState[6] = 1;
				bRet = true;
				break;
			case KeyEvent.KEYCODE_BUTTON_Y:
				gamepadState[7] = 1;
				bRet = true;
				break;
			case KeyEvent.KEYCODE_BUTTON_L1:
				gamepadState[8] = 1;
				bRet = true;
				break;
			case KeyEvent.KEYCODE_BUTTON_R1:
				gamepadState[9] = 1;
				bRet = true;
				break;
			
			case KeyEvent.KEYCODE_BUTTON_SELECT:
				gamepadState[10] = 1;
				bRet = true;
				break;
				
			case KeyEvent.KEYCODE_BUTTON_START:
				gamepadState[11] = 1;
				bRet = true;
				break;
		}
				
		// The state is sent only for keys the switch handled, so unlisted keys change nothing on
		// the native side.
		if(bRet == true)
			nativeGamepad(gamepadState[0],gamepadState[1],gamepadState[2],gamepadState[3],gamepadState[4],gamepadState[5],gamepadState[6],gamepadState[7],gamepadState[8],gamepadState[9], gamepadState[10], gamepadState[11]);
		
		return bRet;
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) 
    {    	
    	boolean bRet = false;
    	  	
		switch (event.getKeyCode()) 
		{
			case KeyEvent.KEYCODE_BACK:
				// On release, back is always consumed and resends the state, but slot 5 is cleared
				// only when the scan code is 305.
				if(event.getScanCode() == 305)
					gamepadState[5] = 0;
				bRet = true;
				break;
			case KeyEvent.KEYCODE_DPAD_CENTER:
				gamepadState[4] = 0;
				bRet = true;
				break;
			case KeyEvent.KEYCODE_DPAD_UP:
				gamepadState[0] = 0;
				bRet = true;
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				gamepadState[1] = 0;
				bRet = true;
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				gamepadState[2] = 0;
				bRet = true;
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				gamepadState[3] = 0;
				bRet = true;
				break;
			case KeyEvent.KEYCODE_BUTTON_X:
				gamepadState[6] = 0;
				bRet = true;
				break;
			case KeyEvent.KEYCODE_BUTTON_Y:
				gamepadState[7] = 0;
				bRet = true;
				break;
			case KeyEvent.KEYCODE_BUTTON_L1:
				gamepadState[8] = 0;
				bRet = true;
				break;
			case KeyEvent.KEYCODE_BUTTON_R1:
				gamepadState[9] = 0;
				bRet = true;
				break;
			case KeyEvent.KEYCODE_BUTTON_SELECT:
				gamepadState[10] = 0;
				bRet = true;
				break;
				
			case KeyEvent.KEYCODE_BUTTON_START:
				gamepadState[11] = 0;
				bRet = true;
				break;
		}
				
		if(bRet == true)
			nativeGamepad(gamepadState[0],gamepadState[1],gamepadState[2],gamepadState[3],gamepadState[4],gamepadState[5],gamepadState[6],gamepadState[7],gamepadState[8],gamepadState[9], gamepadState[10],gamepadState[11]);
		
		return bRet;
    }
   
    @Override
    public boolean onTouchEvent(MotionEvent e) 
    {
    	// With -1, no pointer index matches, so down and move events report every pointer.
    	int skipId = -1;
    	
    	// masked, so that a lifting secondary pointer's ACTION_POINTER_UP matches too
    	int action = e.getActionMasked();
    	
    	// the pointer being lifted or cancelled is left out of the report
    	if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_CANCEL)
    		skipId = e.getActionIndex();
    	
    	int count = 0;
    	// Room for 10 pointers, but nativeTouch receives only the first five slots, so the count
    	// sent stops at five. Unfilled slots keep id -1.
    	int actionIds[] = {-1,-1,-1,-1,-1,-1,-1,-1,-1,-1};
    	float x[] = { 0,0,0,0,0,0,0,0,0,0};
    	float y[] = { 0,0,0,0,0,0,0,0,0,0};
    	float size[] = { 0,0,0,0,0,0,0,0,0,0};
    	float press[] = { 0,0,0,0,0,0,0,0,0,0};
    	    	    
    	// at most 10 pointers are collected
    	count = e.getPointerCount();			
    	if(count > 10)
    		count = 10;
   
    	int validPoints = 0;
    	// validPoints packs the kept pointers. For example, three pointers with index 0 lifted give
    	// validPoints 2, with slots 0 and 1 holding indices 1 and 2, each id raised by one.
    	for(int i = 0; i < count; i++)
    	{
    		if(i == skipId)
    			continue;
    		
    		// because we want zero to be unallocated
    		actionIds[validPoints] = e.getPointerId(i) + 1;
    		x[validPoints] = e.getX(i);
    		y[validPoints] = e.getY(i);
    		press[validPoints] = e.getPressure(i);
    		size[validPoints] = e.getSize(i);
    		validPoints++;
    	}
   
    	// A single finger lifting gives skipId 0 and validPoints 0, so nativeTouch gets count 0
    	// and every slot empty. The event is consumed in every case.
    	nativeTouch(Math.min(validPoints, 5), actionIds[0], x[0],y[0],size[0],press[0], actionIds[1], x[1],y[1],size[1],press[1], actionIds[2], x[2],y[2],size[2],press[2], actionIds[3], x[3],y[3],size[3],press[3], actionIds[4], x[4],y[4],size[4],press[4]);
    	return true;
    }
    
    public void pause(boolean bPause)
    {
    	Log.i("GLview","pause("+bPause+")");
    	nativePause(bPause);
    }
}
