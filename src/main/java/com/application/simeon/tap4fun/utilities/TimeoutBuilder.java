package com.application.simeon.tap4fun.utilities;

/**
 * Class TimeoutBuilder - runs a task once after a delay, on a background thread. Callers that touch
 * views wrap their work in runOnUiThread themselves.
 */
public class TimeoutBuilder {

    /**
     * Method setTimeout runs the runnable once, after the delay
     *
     * @param runnable this is the task to run
     * @param delay    this is the delay in milliseconds
     */
    public static void setTimeout(Runnable runnable, int delay) {
        Thread thread = new Thread(() -> {
            try {
                Thread.sleep(delay);
                runnable.run();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // A pending timeout does not keep the process alive
        thread.setDaemon(true);
        thread.start();
    }
}
