/*
 * Runs its DisplayManager's task field when started, printing any Exception instead of passing it
 * on.
 */
package unnamed;

class ThreadRunner implements Runnable {
    final DisplayManager owner;

    ThreadRunner(DisplayManager owner) {
        this.owner = owner;

    }


    @Override
    public void run() {
        try {
            this.owner.task.run();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
