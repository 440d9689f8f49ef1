package unnamed;

/**
 * Draws nothing by default. The gameLike argument is ignored.
 */
public class DisplayBase extends KeyInputHandler {
	protected DisplayBase(boolean gameLike) {
	}

	@Override
	public void onPaint(CanvasGraphics g) {
		// do nothing unless override
	}


}
