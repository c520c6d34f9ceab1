package com.evlelia.port;

import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

/** Tells which connected controllers can stand in for every control of the touch pad. */
final class GameControls {
    private GameControls() {}

    /** The id of the first connected full gamepad, or -1 when there is none. */
    static int fullGamepadId() {
        for (int id : InputDevice.getDeviceIds()) {
            if (fullGamepad(InputDevice.getDevice(id))) {
                return id;
            }
        }
        return -1;
    }

    /**
     * A real gamepad with both sticks and the four face buttons. A remote with a D-pad, or a
     * keyboard, lacks controls the pad offers, so it does not hide the pad.
     */
    static boolean fullGamepad(InputDevice device) {
        if (device == null || device.isVirtual()) {
            return false;
        }
        int sources = device.getSources();
        if ((sources & InputDevice.SOURCE_GAMEPAD) != InputDevice.SOURCE_GAMEPAD
                || (sources & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK) {
            return false;
        }
        // The right stick reports as Z/RZ on most pads and as RX/RY on some.
        boolean sticks = axis(device, MotionEvent.AXIS_X) && axis(device, MotionEvent.AXIS_Y)
                && (axis(device, MotionEvent.AXIS_Z) && axis(device, MotionEvent.AXIS_RZ)
                || axis(device, MotionEvent.AXIS_RX) && axis(device, MotionEvent.AXIS_RY));
        if (!sticks) {
            return false;
        }
        for (boolean key : device.hasKeys(KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B,
                KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_Y)) {
            if (!key) {
                return false;
            }
        }
        return true;
    }

    private static boolean axis(InputDevice device, int axis) {
        return device.getMotionRange(axis, InputDevice.SOURCE_JOYSTICK) != null;
    }
}
