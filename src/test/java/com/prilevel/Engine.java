package com.prilevel;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowLog;

/** What reached the native engine stand-in, and calls made as the engine makes them. */
public class Engine {
	/** The lines that the engine stand-in logged since the last clear. */
	public static List<String> lines() {
		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("engine")) {
			lines.add(item.msg);
		}
		return lines;
	}

	/** Two fingers, ids 0 and 3, at (10, 20) and (30, 40); lifting the second is ACTION_POINTER_UP with index 1. */
	public static MotionEvent twoFingers(int action) {
		MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		ids[0].id = 0;
		ids[1].id = 3;
		at[0].x = 10; at[0].y = 20; at[0].pressure = 1; at[0].size = 0.5f;
		at[1].x = 30; at[1].y = 40; at[1].pressure = 1; at[1].size = 0.5f;
		return MotionEvent.obtain(0, 0, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** What the engine gets when the second of {@link #twoFingers} lifts: only the first finger. */
	public static final String FIRST_FINGER_ONLY = "nativeTouch(1, 1 10 20 0.5 1" + ", -1 0 0 0 0".repeat(4) + ")";

	/**
	 * Calls a method of the activity by name, as the engine does through JNI, then lets the main
	 * loop handle what it posted.
	 */
	public static Object call(Object target, String name, Object... args) throws Exception {
		for (Method m : target.getClass().getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				Object result = m.invoke(target, args);
				shadowOf(Looper.getMainLooper()).idle();
				return result;
			}
		}
		throw new NoSuchMethodException(name);
	}
}
