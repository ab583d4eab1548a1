/*
 * Forwards key, touch and pause input from an OpenGL surface to native code, and hosts the
 * renderer that draws into it. Both key handlers share one twelve-slot pressed/released array:
 * each handler updates one slot and then sends the whole array, so native code always receives the
 * full button state. Touch events are packed into at most five pointer tuples, and the pointer
 * that is lifting or cancelled is left out. The pause methods only convert their argument and pass
 * it on.
 */
package com.prilevel.DeathRallyFREE;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

//----------------------------------------------------------------------------------------------------------------------------------------------------
class DeathRallyGLSurfaceView extends GLSurfaceView
{
    /**
     * Created in the constructor and handed to GLSurfaceView, which calls its callbacks on a
     * separate GL thread.
     */
    DeathRallyRenderer 		mRenderer;
    
    /**
     * Each slot holds 1 while its key is held and 0 after release. The state persists between
     * events, so a held key stays 1 while other keys change.
     */
    int[] gamepadState = new int[12];
    
    //------------------------------------------------------------------------------------------------------------------------------------------------
    public DeathRallyGLSurfaceView(Context context, Handler handler, boolean fatalError)
    {
        super(context);
        
        mRenderer = new DeathRallyRenderer(handler, fatalError);
        // setRenderer starts the GL thread and may be called only once for this view.
        setRenderer(mRenderer);
        // Lets the view hold focus in touch mode so that key events still reach onKeyDown and
        // onKeyUp.
        setFocusableInTouchMode(true);
    }
        
    //------------------------------------------------------------------------------------------------------------------------------------------------
    private static native void nativeBack();
    /**
     * Takes five fixed tuples of id, x, y, size and pressure. pointerCount says how many of the
     * leading tuples are real.
     */
    private static native void nativeTouch(
            int pointerCount,
            int p0, float x0, float y0, float size0, float pressure0,
            int p1, float x1, float y1, float size1, float pressure1,
            int p2, float x2, float y2, float size2, float pressure2,
            int p3, float x3, float y3, float size3, float pressure3,
            int p4, float x4, float y4, float size4, float pressure4);
    /**
     * Public because the renderer's controller poll also calls it with stick values. The key
     * handlers here pass zero for all four axes.
     */
    public static native void nativeGamepad(boolean enabled, float stickLX, float stickLY, float stickRX, float stickRY,
    		int left, int up, int right, int down, int A, int B, int X, int Y, int select, int L, int R, int R2);

    //------------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	Log.i("onKeyDown", "onKeyDown:" + event.getScanCode());
    	boolean handled = false;
    	switch (event.getKeyCode())
    	{
		case KeyEvent.KEYCODE_BACK:
			// Back leaves handled false, so the method returns false and the framework still
			// applies its default back handling.
			nativeBack();
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
			gamepadState[0] = 1;
			handled = true;
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			gamepadState[1] = 1;
			handled = true;
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			gamepadState[2] = 1;
			handled = true;
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			gamepadState[3] = 1;
			handled = true;
			break;
		case KeyEvent.KEYCODE_DPAD_CENTER:
			gamepadState[4] = 1;
			handled = true;
			break;
		case KeyEvent.KEYCODE_BUTTON_X:
			gamepadState[6] = 1;
			handled = true;
			break;
		case KeyEvent.KEYCODE_BUTTON_Y:
	    	gamepadState[7] = 1;
	    	handled = true;
			break;
		case KeyEvent.KEYCODE_BUTTON_L1:
			gamepadState[8] = 1;
			handled = true;
			break;
		case KeyEvent.KEYCODE_BUTTON_R1:
			gamepadState[9] = 1;
			handled = true;
			break;
		case KeyEvent.KEYCODE_BUTTON_START:
			gamepadState[11] = 1;
			handled = true;
			break;
		case KeyEvent.KEYCODE_BUTTON_SELECT:
			gamepadState[10] = 1;
			handled = true;
			break;
		default:
			break;
    	}
    	if(handled)
    	{
    		// Sends the twelve slots in index order after four zero axes. This runs only when a
    		// listed key matched; any other key returns false and goes to default handling.
    		nativeGamepad(true, 0.0f, 0.0f, 0.0f, 0.0f, gamepadState[0], gamepadState[1], gamepadState[2], gamepadState[3], gamepadState[4],
    				gamepadState[5], gamepadState[6], gamepadState[7], gamepadState[8], gamepadState[9], gamepadState[10], gamepadState[11]);
    	}
    	return handled;
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
    	boolean handled = false;
    	switch (event.getKeyCode())
    	{
		case KeyEvent.KEYCODE_BACK: // scan code 305 releases the brake slot
			// Any back release counts as handled and resends the state, even when the scan code
			// differs and no slot changed.
			if(event.getScanCode() == 305) {gamepadState[5] = 0;}
			handled = true;
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
			gamepadState[0] = 0;
			handled = true;
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			gamepadState[1] = 0;
			handled = true;
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			gamepadState[2] = 0;
			handled = true;
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			gamepadState[3] = 0;
			handled = true;
			break;
		case KeyEvent.KEYCODE_DPAD_CENTER:
			gamepadState[4] = 0;
			handled = true;
			break;
		case KeyEvent.KEYCODE_BUTTON_X:
			gamepadState[6] = 0;
			handled = true;
			break;
		case KeyEvent.KEYCODE_BUTTON_Y:
    		gamepadState[7] = 0;
    		handled = true;
			break;
		case KeyEvent.KEYCODE_BUTTON_L1:
			gamepadState[8] = 0;
			handled = true;
			break;
		case KeyEvent.KEYCODE_BUTTON_R1:
			gamepadState[9] = 0;
			handled = true;
			break;
		case KeyEvent.KEYCODE_BUTTON_START:
			gamepadState[11] = 0;
			handled = true;
			break;
		case KeyEvent.KEYCODE_BUTTON_SELECT:
			gamepadState[10] = 0;
			handled = true;
			break;
		default:
			break;
    	}
    	
    	if(handled)
    	{
    		nativeGamepad(true, 0.0f, 0.0f, 0.0f, 0.0f, gamepadState[0], gamepadState[1], gamepadState[2], gamepadState[3], gamepadState[4],
    				gamepadState[5], gamepadState[6], gamepadState[7], gamepadState[8], gamepadState[9], gamepadState[10], gamepadState[11]);
    	}
    	
    	return handled;
    }
    
    //------------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
    	// The pointer that lifts (ACTION_UP, or ACTION_POINTER_UP for a secondary one) or is
    	// cancelled is left out. On a single-pointer ACTION_UP the index is 0, which leaves zero
    	// points.
    	int exceptId = -1;
        
        int 	action = event.getActionMasked();
        if(action==MotionEvent.ACTION_UP || action==MotionEvent.ACTION_POINTER_UP || action==MotionEvent.ACTION_CANCEL) {
            // This is a pointer index, not a pointer id, so it is compared with the loop index i.
            exceptId = event.getActionIndex();
        }
        
        // Ten slots are filled but only the first five reach native code, and the count sent says
        // so; unused slots keep id -1 and zeroed values.
        int 	id[] = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        float 	x[] = {0,0,0,0,0,0,0,0,0,0};
        float 	y[] = {0,0,0,0,0,0,0,0,0,0};
        float 	pressure[] = {0,0,0,0,0,0,0,0,0,0};
        float 	size[] = {0,0,0,0,0,0,0,0,0,0};
        
        int 	validPoints = 0;
        int 	numPoints = event.getPointerCount();
        // The cap keeps the loop inside the ten-slot arrays.
        if(numPoints > 10)
            numPoints = 10;
            
        for(int i=0; i<numPoints; i++) {
         
            // Skipping shifts later pointers down, so validPoints indexes the arrays, not i. With
            // two pointers and POINTER_UP at index 0, i=0 is skipped, i=1 fills slot 0, and the
            // count is 1.
            if(i==exceptId)
                continue;
           
            // Ids are shifted up by one, so real ids start at 1 and differ from the -1 in empty
            // slots.
            id[validPoints] = event.getPointerId(i)+1;
            x[validPoints] = event.getX(i);
            y[validPoints] = event.getY(i);
            pressure[validPoints] = event.getPressure(i);
            size[validPoints] = event.getSize(i);
            validPoints++;
        }

		// With seven pointers down, slots 0 to 6 are filled, but the count sent is 5.
		nativeTouch(Math.min(validPoints, 5), id[0], x[0], y[0], size[0], pressure[0], id[1], x[1], y[1], size[1], pressure[1], id[2], x[2], y[2],
				size[2],
				pressure[2], id[3], x[3], y[3], size[3], pressure[3], id[4], x[4], y[4], size[4], pressure[4]);
    	// Every action is consumed, so later events of the same gesture keep coming to this view.
    	return true;
    }
    
    
    //------------------------------------------------------------------------------------------------------------------------------------------------
    private static native void nativePause(boolean pause);
    public void pause(boolean pause) {nativePause(pause);}

    private static native void nativePauseSound(int pause);
    /**
     * The native side takes an int, so true becomes 1 and false becomes 0.
     */
    public void pauseSound(boolean pause) {nativePauseSound(pause?1:0);}
}
