package unnamed;

class QueueWorker implements Runnable {
	final KeyInputHandler owner;

	QueueWorker(KeyInputHandler owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		// Replays queued key events until owner.paused is set. Each event waits delayMs
		// milliseconds, then pressed chooses between a press and a release.
		while (!owner.paused) {
			Placement current = null;
			synchronized (owner.pendingEvents) {
				if (owner.pendingEvents.size() > 0) {
					current = (Placement) owner.pendingEvents.remove(0);
				}
			}

			if (current != null) {
				try {
					Thread.sleep(current.delayMs);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
				if (current.pressed)
					owner.keyPressed(current.keyCode);
				else
					owner.keyReleased(current.keyCode);
			}

			// The size is read outside the lock, so it can be stale. An empty queue is polled
			// every 25 ms.
			if (owner.pendingEvents.size() == 0) {
				Thread.yield();
				try {
					Thread.sleep(25);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
			}

			// An inactive owner adds 500 ms to each pass.
			if (!owner.active)
				try {
					Thread.sleep(500);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
		}
	}
}
