/*
 * Base screen that receives key and pointer input and passes it to overridable hooks, all of which
 * are empty here. pressKey and releaseKey can defer an event: with a positive delay it is queued
 * in pendingEvents, and a low-priority thread running a QueueWorker on this object is started on
 * first use; otherwise the hook runs at once. pause and resume set the active flag before calling
 * their hooks.
 */
package unnamed;

import c2ma.android.J2MEProxy;

import java.util.ArrayList;

public class KeyInputHandler extends ScreenBase {
    /**
     * Deferred Placement records; additions are made while holding this list's lock.
     */
    ArrayList pendingEvents;
    /**
     * Started by the first pressKey or releaseKey call, whatever its delay, and reused afterwards.
     */
    private Thread keyWorker;
    boolean active=false;
    boolean paused=false;
    protected KeyInputHandler() {
        setFullScreenMode(J2MEProxy.fullScreenMode);
        this.pendingEvents = new ArrayList();
        active = true;
    }

    private void queueKeyEvent(boolean pressed, int keyCode, int delayMs) {
        if (this.keyWorker == null) {
            this.keyWorker = new Thread(new QueueWorker(this));
            this.keyWorker.setPriority(Thread.MIN_PRIORITY);
            this.keyWorker.setName("Key Worker");
            this.keyWorker.start();
        }

        // Events with a positive delayMs are queued, up to 64 pending. When the queue is full or
        // delayMs <= 0, the event is handled at once on the caller's thread.
        if (this.pendingEvents.size() < 64 && delayMs > 0) {
            synchronized(this.pendingEvents) {
                this.pendingEvents.add(new Placement(pressed, keyCode, delayMs));
            }
        } else if (pressed) {
            this.keyPressed(keyCode);
        } else {
            this.keyReleased(keyCode);
        }

    }

    protected void keyPressed(int keyCode) {
    }

    protected void pointerPressed(int x, int y) {
    }

    protected void onPaint(CanvasGraphics canvasGraphics) {
    }

    public final void dispatchKeyReleased(int keyCode) {

        keyReleased(keyCode);
    }

    public final void dispatchPointerPressed(int x, int y) {

        pointerPressed(x, y);
    }

    protected void keyReleased(int keyCode) {
    }

    public final void dispatchPointerDragged(int x, int y) {

        pointerDragged(x, y);
    }

    protected void handleRelease(int keyCode) {
    }

    protected void pointerDragged(int x, int y) {
    }

    public final void paint(CanvasGraphics g) {

        onPaint(g);
    }

    protected void pointerReleased(int x, int y) {
    }

    public void onVisibilityChanged(boolean active) {
    }

    public final void dispatchPointerReleased(int x, int y) {
        pointerReleased(x, y);
    }

    public final void pressKey(int keyCode, int delayMs) {

        queueKeyEvent(true, keyCode, delayMs);
    }

    /**
     * Returns keyCode unchanged here.
     */
    public int mapKey(int keyCode) {
        return keyCode;
    }

    public final void releaseKey(int keyCode, int delayMs) {

        queueKeyEvent(false, keyCode, delayMs);
    }

    protected void onResumed() {
    }

    protected void onPaused() {
    }

    /**
     * active is set before onResumed runs, so the hook already sees the screen as active.
     */
    public final void resume() {
        this.active = true;
        this.onResumed();
    }

    /**
     * active is cleared before onPaused runs, so the hook already sees the screen as paused.
     */
    public final void pause() {
        active = false;

        this.onPaused();
    }

    public final void clearKeys() {

        J2MEProxy.clearKeys();
    }

    /**
     * Blocks the calling thread, checking about every 16 ms until the proxy reports ready.
     * Interruptions are ignored and the loop goes on.
     */
    public final void waitUntilReady() {

        while (!J2MEProxy.isReady()) {
            try {
                Thread.yield();
                Thread.sleep(16);
            } catch (InterruptedException e) {
            }
        }

    }
}
