/*
 * Bridges a J2ME-style canvas to an Android View. getView lazily builds the inner view, whose
 * onDraw calls the subclass's paint and bumps the counter that serviceRepaints waits on. Touches
 * and keys are translated and sent to this same object as a KeyInputHandler, so every concrete
 * subclass must also be one. Visibility changes that J2MEProxy makes on pause and resume arrive
 * here as hideNotify and showNotify.
 */
package unnamed;

import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import c2ma.android.J2MEProxy;

/**
 * The J2ME Canvas of the layer: it owns the Android view that paints through paint(CanvasGraphics)
 * and turns touches and keys into the J2ME pointer and key calls of KeyInputHandler.
 */
public abstract class ScreenBase {
	private View view;
	private int drawCount;

	public abstract void paint(CanvasGraphics g);

	protected void showNotify() {
	}

	protected void hideNotify() {
	}

	public View getView() {
		// Built on first use, which must come after J2MEProxy.onCreate has set context, since the
		// view's constructor needs it.
		if (view == null) {
			view = new CanvasView();
		}
		return view;
	}

	public void setFullScreenMode(final boolean fullScreen) {
		J2MEProxy.instance.runOnUiThread(new Runnable() {
			public void run() {
				if (fullScreen) {
					J2MEProxy.instance.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				} else {
					J2MEProxy.instance.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}
			}
		});
	}

	/**
	 * The laid-out view size, or the screen size before layout.
	 */
	public int getWidth() {
		// Before layout the view reports 0, so the display size is returned until then.
		return view != null && view.getWidth() > 0 ? view.getWidth() : J2MEProxy.context.getResources().getDisplayMetrics().widthPixels;
	}

	public int getHeight() {
		return view != null && view.getHeight() > 0 ? view.getHeight() : J2MEProxy.context.getResources().getDisplayMetrics().heightPixels;
	}

	public boolean isShown() {
		return view != null && view.isShown();
	}

	public void repaint() {
		if (view != null) {
			// postInvalidate may be called from any thread; before getView there is no view and
			// the request is dropped.
			view.postInvalidate();
		}
	}

	/**
	 * Waits, for at most a second, until the view has drawn once more.
	 */
	public synchronized void serviceRepaints() {
		// wait releases the lock, letting onDraw take it to bump drawCount and call notifyAll. On
		// the main thread the loop never runs, since waiting there would block the very draw it
		// waits for. Example: with drawCount 5 at entry, the call returns once a draw makes it 6,
		// or after 1000 ms.
		int count = drawCount;
		long end = System.currentTimeMillis() + 1000;
		while (view != null && drawCount == count && Looper.myLooper() != Looper.getMainLooper() && System.currentTimeMillis() < end) {
			try {
				wait(20);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * The J2ME game action of a key code: UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8, or 0.
	 */
	public int getGameAction(int keyCode) {
		// Accepts both the D-pad codes from toJ2meKey and the digit keys 2, 4, 6, 8 and 5, which
		// are ASCII 50, 52, 54, 56 and 53.
		switch (keyCode) {
			case -1:
			case 50:
				return 1;
			case -3:
			case 52:
				return 2;
			case -4:
			case 54:
				return 5;
			case -2:
			case 56:
				return 6;
			case -5:
			case 53:
				return 8;
			default:
				return 0;
		}
	}

	/**
	 * The J2ME key code of an Android key: the D-pad and its centre, MENU and BACK as the left and
	 * right soft keys, the digits, '*' and '#'; 0 for any other key.
	 */
	static int toJ2meKey(int keyCode) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_UP:
				return -1;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				return -2;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				return -3;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				return -4;
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
				return -5;
			case KeyEvent.KEYCODE_MENU:
				return -6;
			case KeyEvent.KEYCODE_BACK:
				return -7;
			case KeyEvent.KEYCODE_STAR:
				return 42;
			case KeyEvent.KEYCODE_POUND:
				return 35;
			default:
				if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
					// KEYCODE_0 to KEYCODE_9 are consecutive, so KEYCODE_7 gives 48 + 7 = 55, the
					// character '7'.
					return 48 + keyCode - KeyEvent.KEYCODE_0;
				}
				return 0;
		}
	}

	private class CanvasView extends View {
		CanvasView() {
			super(J2MEProxy.context);
		}

		/**
		 * Like the J2ME event thread, an exception from paint is printed and the next paint comes
		 * as usual.
		 */
		@Override
		protected void onDraw(Canvas canvas) {
			try {
				paint(new CanvasGraphics(canvas));
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			// The count rises even after a failed paint, so threads waiting in serviceRepaints
			// still wake.
			synchronized (ScreenBase.this) {
				drawCount++;
				ScreenBase.this.notifyAll();
			}
		}

		@Override
		protected void onVisibilityChanged(View changedView, int visibility) {
			super.onVisibilityChanged(changedView, visibility);
			// Only changes to this view itself count; a change to a parent arrives with another
			// changedView and is ignored.
			if (changedView == this) {
				if (visibility == VISIBLE) {
					showNotify();
				} else {
					hideNotify();
				}
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			KeyInputHandler canvas = (KeyInputHandler) ScreenBase.this;
			// Coordinates are truncated to ints; cancel and multi-touch actions fall through to
			// View.
			int x = (int) event.getX();
			int y = (int) event.getY();
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					canvas.dispatchPointerPressed(x, y);
					return true;
				case MotionEvent.ACTION_MOVE:
					canvas.dispatchPointerDragged(x, y);
					return true;
				case MotionEvent.ACTION_UP:
					canvas.dispatchPointerReleased(x, y);
					return true;
			}
			return super.onTouchEvent(event);
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			int key = toJ2meKey(keyCode);
			// Unmapped keys, such as volume, get default handling. Mapped ones, BACK included, are
			// consumed here.
			if (key == 0) {
				return super.onKeyDown(keyCode, event);
			}
			// Auto-repeat events are consumed without another press, so holding a key sends one
			// pressKey.
			if (event.getRepeatCount() == 0) {
				((KeyInputHandler) ScreenBase.this).pressKey(key, 0);
			}
			return true;
		}

		@Override
		public boolean onKeyUp(int keyCode, KeyEvent event) {
			int key = toJ2meKey(keyCode);
			if (key == 0) {
				return super.onKeyUp(keyCode, event);
			}
			((KeyInputHandler) ScreenBase.this).releaseKey(key, 0);
			return true;
		}
	}
}
