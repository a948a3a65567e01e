package common;

import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Maps the keys and the wheel of a mouse, a remote or a headset to player actions: 0 seeks
 * forward, 1 seeks back, 2 and 3 are the wheel turned down and up, 4 plays or pauses, -1 is none.
 */
public class InputHelper
{
    /**
     * Only key presses and wheel turns count, so that one press acts once.
     */
    public static boolean canHandle (InputEvent event)
    {
        if (event instanceof KeyEvent) return ((KeyEvent)event).getAction() == KeyEvent.ACTION_DOWN;
        if (event instanceof MotionEvent) return ((MotionEvent)event).getActionMasked() == MotionEvent.ACTION_SCROLL;
        return false;
    }

    public int getInputAction (InputEvent event)
    {
        if (event instanceof KeyEvent)
        {
            switch (((KeyEvent)event).getKeyCode())
            {
                case KeyEvent.KEYCODE_DPAD_RIGHT: return 0;
                case KeyEvent.KEYCODE_DPAD_LEFT: return 1;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER: return 4;
                default: return -1;
            }
        }
        if (event instanceof MotionEvent)
        {
            float scroll = ((MotionEvent)event).getAxisValue(MotionEvent.AXIS_VSCROLL);
            if (scroll < 0) return 2;
            if (scroll > 0) return 3;
        }
        return -1;
    }
}
