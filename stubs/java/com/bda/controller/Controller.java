// Stand-in for the gamepad library: no pad is connected unless a test sets the pad's state.
package com.bda.controller;

import android.content.Context;

import java.util.Arrays;

public class Controller {
	private final int[] states = new int[8];
	private final int[] keyCodes = new int[256];
	private final float[] axes = new float[64];

	private Controller() {
		// a key reads 0 while pressed, 1 while up
		Arrays.fill(keyCodes, 1);
	}

	public static Controller getInstance(Context context) {
		return new Controller();
	}

	public boolean init() {
		return true;
	}

	public void onResume() {
	}

	public void exit() {
	}

	public int getState(int state) {
		return states[state];
	}

	public int getKeyCode(int keyCode) {
		return keyCodes[keyCode];
	}

	public float getAxisValue(int axis) {
		return axes[axis];
	}

	/** For tests only: sets what the pad reports. */
	public void setState(int state, int value) {
		states[state] = value;
	}

	public void setKeyCode(int keyCode, int value) {
		keyCodes[keyCode] = value;
	}

	public void setAxisValue(int axis, float value) {
		axes[axis] = value;
	}
}
