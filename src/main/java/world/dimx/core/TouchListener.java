/*
 * Forwards touch events from a view to native code, choosing the native call by the masked action.
 */
package world.dimx.core;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

class TouchListener implements View.OnTouchListener {
	public TouchListener(Activity activiy) {
	}

	@Override
	public boolean onTouch(View v, final MotionEvent event) {
		int action = event.getActionMasked();
		// The pointer index comes from the high action bits: an action of 0x0105 gives index 1
		// with masked action pointer-down.
		int index = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				JniInterface.onTouchDown(event.getX(), event.getY());
				break;

			case MotionEvent.ACTION_UP:
				JniInterface.onTouchUp(event.getX(), event.getY());
				break;

			case MotionEvent.ACTION_POINTER_DOWN:
				JniInterface.onTouchPointerDown(index, event.getX(), event.getY(), event.getX(1), event.getY(1));
				break;

			case MotionEvent.ACTION_POINTER_UP:
				JniInterface.onTouchPointerUp(index, event.getX(), event.getY(), event.getX(1), event.getY(1));
				break;

			case MotionEvent.ACTION_MOVE:
				JniInterface.onTouchMove(event.getX(), event.getY());
				break;
		}

		// Every event is consumed, including unhandled ones like cancel, so the view keeps
		// receiving the rest of each gesture.
		return true;
	}
}
