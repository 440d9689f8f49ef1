/*
 * Keeps a player in one of five integer states and turns each public request into a move made by
 * setState, which calls the subclass's do-hooks needed to get from the old state to the new one.
 * The states used are 100 at start, then 200, 300 and 400, and 0, which closes the player: after
 * it, any move to another state throws ProtocolException. begin, finish and deal also report
 * "closed", "started" and "stopped" to the listeners once the move succeeds. Subclasses supply
 * only the hooks, and the private state field changes only through setState.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractPlayer implements GameListener {
    /**
     * Listeners told of state events; notifyListeners treats each entry as a RecordListener.
     */
    private List listeners = new ArrayList();
    /**
     * Current state: 100 at construction, and 0 once closed, after which it never changes.
     */
    private int state = 100;
    /**
     * Starts at 1, and setSpeed refuses 0, so it stays nonzero, though it may be negative.
     */
    protected int loopCount = 1;
    
    /**
     * The new state is stored before the hooks run, so a hook that throws still leaves it set.
     * Same-state calls do nothing. Leaving 0 always throws and keeps the player closed. Hook
     * exceptions are rethrown with only their message.
     */
    private final void setState(int newState) throws ProtocolException {
        int oldState = this.state;
        if (oldState != 0) {
            this.state = newState;
        }

        if (newState != oldState) {
            if (oldState == 0) {
                throw new ProtocolException("Player is closed");
            } else {
                try {
                    // The switch reads the state just stored. Each inner switch ends in return, so
                    // no outer case falls into the next one.
                    switch(this.state) {
                    case 0:
                        this.doRealize();
                        break;
                    // Going down to 100: from 200 or 300 only doStop runs, and from 400
                    // doDeallocate runs first.
                    case 100:
                        switch(oldState) {
                        case 200:
                        case 300:
                            this.doStop();
                            return;
                        case 400:
                            this.doDeallocate();
                            this.doStop();
                            return;
                        default:
                            return;
                        }
                    case 200:
                        switch(oldState) {
                        case 100:
                            this.doPrefetch();
                            return;
                        case 300:
                            this.doStop();
                            return;
                        case 400:
                            this.doDeallocate();
                            this.doStop();
                            return;
                        default:
                            return;
                        }
                    // Going to 300 from 100 runs doPrefetch then doPause, and from 400 only
                    // doDeallocate runs.
                    case 300:
                        switch(oldState) {
                        case 100:
                            this.doPrefetch();
                            this.doPause();
                            return;
                        case 200:
                            this.doPause();
                            return;
                        case 400:
                            this.doDeallocate();
                            return;
                        default:
                            return;
                        }
                    // Going to 400 runs each missing step in order. For example, from 100 it runs
                    // doPrefetch, doPause, doStart, and from 300 only doStart.
                    case 400:
                        switch(oldState) {
                        case 100:
                            this.doPrefetch();
                            this.doPause();
                            this.doStart();
                            return;
                        case 200:
                            this.doPause();
                            this.doStart();
                            return;
                        case 300:
                            this.doStart();
                            return;
                        default:
                            return;
                        }
                    }
                } catch (Exception ex) {
                    throw new ProtocolException(ex.getMessage());
                }
            }
        }
    }

    /**
     * Closes the player. The move to 0 runs doRealize, then listeners hear "closed". A failure is
     * printed, not thrown, so a second call on a closed player just notifies again.
     */
    @Override
    public final void begin() {
        try {
            this.setState(0);
            this.notifyListeners("closed");
        } catch (ProtocolException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only 0 is refused; negative counts are stored as given.
     */
    @Override
    public void setSpeed(int count) {
        if (count == 0) {
            throw new IllegalArgumentException("Cannot loop 0 times");
        } else {
            this.loopCount = count;
        }
    }

    /**
     * Calls onRecordChanged on each listener in list order, passing this player, the event name
     * and null.
     */
    protected void notifyListeners(String event) {
        for (RecordListener listener : (List<RecordListener>) this.listeners) {
            listener.onRecordChanged(this, event, null);
        }

    }

    protected abstract void doDeallocate();

    protected abstract void doStart();

    /**
     * Moves to 400 and reports "started". If setState throws, no listener is told.
     */
    @Override
    public final void finish() throws ProtocolException {
        this.setState(400);
        this.notifyListeners("started");
    }

    protected abstract void doStop();

    protected abstract void doPause();

    /**
     * Moves to 300 and reports "stopped".
     */
    @Override
    public final void deal() throws ProtocolException {
        this.setState(300);
        this.notifyListeners("stopped");
    }

    protected abstract void doPrefetch();

    /**
     * The same move to 300 as deal, but with no listener event.
     */
    @Override
    public final void resume() throws ProtocolException {
        this.setState(300);
    }

    /**
     * From 300 it steps back to 200, which runs doStop, and from any other state it drops to 100.
     * Errors, including the one from a closed player, are printed, not thrown.
     */
    @Override
    public final void pause() {
        try {
            if (this.state == 300) {
                this.setState(200);
            } else {
                this.setState(100);
            }
        } catch (ProtocolException ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Returns null for every name here.
     */
    @Override
    public ImageSource loadImage(String name) {
        return null;
    }

    /**
     * Moves to 200: from 100 that runs doPrefetch, and from 400 it runs doDeallocate then doStop.
     */
    @Override
    public final void restart() throws ProtocolException {
        this.setState(200);
    }

    protected abstract void doRealize();
}
