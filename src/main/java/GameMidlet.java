/*
 * A lifecycle and main loop for the game, where subclasses supply init, update, render, postFrame
 * and the pause, resume, refresh and release hooks. startApp, pauseApp and the canvas show and
 * hide notices all go through handleEvent, which acts on a static state: 0 not started, 1 running,
 * 2 paused, 3 released. The first start event creates the display, the GameCanvas and the loop
 * thread, and that thread calls init. Each running frame applies the pending flags, publishes
 * input, updates, paints synchronously through paintFrame and sleeps to about 30 ms. requestStop
 * ends the loop, after which release runs and the MIDlet reports itself destroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class GameMidlet extends MIDlet implements Runnable {
    public abstract void init();

    public abstract void pauseGame();

    public abstract void resumeGame();

    public abstract void release();

    public abstract void refresh();

    public abstract void update();

    public abstract void render();

    public abstract void postFrame();

    private static long lastGcTime = 0L;
    public static GameMidlet instance;
    private static Thread thread;
    private static int state;
    /**
     * Volatile because destroyApp sets it on the platform's thread while the loop thread reads it.
     */
    private static volatile boolean stopRequested;
    /**
     * These flags are set by handleEvent and consumed at the start of a running frame, so the
     * matching hooks run on the loop thread.
     */
    private static boolean pendingResume;
    private static boolean pendingRefresh;
    private static boolean pendingPause;
    private static long frameStart;
    private static long lastFrameTime;
    /**
     * elapsedMs is the raw time since the last iteration; frameDelta is the same value clamped to
     * 30..150 for game logic.
     */
    public static int elapsedMs;
    public static int frameDelta;
    public static boolean frameReady;
    public static Display display;

    public GameMidlet() {
        instance = this;
        state = 0;
    }

    public static final void requestStop() {
        stopRequested = true;
    }

    /**
     * @see javax.microedition.midlet.MIDlet#startApp()
     */
    public final void startApp() {
        handleEvent(2);
    }

    /**
     * @see javax.microedition.midlet.MIDlet#destroyApp(boolean unconditional)
     */
    public final void destroyApp(boolean unconditional) {
        requestStop();
    }

    /**
     * @see javax.microedition.midlet.MIDlet#pauseApp()
     */
    public final void pauseApp() {
        handleEvent(0);
    }

    /**
     * Main thread method.
     */
    public final void run() {
        lastFrameTime = System.currentTimeMillis();
        while (!stopRequested) {
            frameStart = System.currentTimeMillis();
            // The first iteration sees about 0 ms because lastFrameTime was just set.
            elapsedMs = (int) (frameStart - lastFrameTime);
            lastFrameTime = frameStart;

            // init midlet
            if (state == 0) {
                // init runs on the loop thread, and no frame is updated before it finishes.
                init();
                state = 1;
            } // midlet initied
            else if (state == 1) {
                if (pendingRefresh) {
                    instance.refresh();
                    pendingRefresh = false;
                }

                // When events 5 or 6 queue a pause and a resume together, both hooks run in this
                // frame, pause first.
                if (pendingPause) {
                    instance.pauseGame();
                    pendingPause = false;
                }

                // switched in
                if (pendingResume) {
                    instance.resumeGame();
                    pendingResume = false;
                }

                frameDelta = elapsedMs;
                // For example, a 200 ms stall gives 150 and a 10 ms frame gives 30.
                if (frameDelta > 150) {
                    frameDelta = 150;
                } else if (frameDelta < 30) {
                    frameDelta = 30;
                }
                // game logic
                GameCanvas.flushInput();
                GameCanvas.commitPendingEvent();
                update();
                GameCanvas.replayPendingSound();

                // game rendering
                frameReady = true;
                GameCanvas.instance.repaint();
                GameCanvas.instance.serviceRepaints();
                postFrame();
                // limit loop
                long remaining = 30L - (System.currentTimeMillis() - frameStart);
                if (remaining > 0) {
                    try {
                        Thread.sleep(remaining);
                    } catch (InterruptedException exception) {
                    }
                }
                long time = System.currentTimeMillis();
                if (time > lastGcTime) {
                    System.gc();
                    lastGcTime = System.currentTimeMillis();
                }
            } // game paused
            else if (state == 2) {
                // sleep
                try {
                    // While paused, the loop only checks for a resume every 500 ms.
                    Thread.sleep(500L);
                } catch (InterruptedException exception) {
                }


                // switched in
                if (pendingResume) {
                    instance.resumeGame();
                    pendingResume = false;
                    state = 1;
                }
            }
        }
        // Runs on the loop thread once stopRequested is seen; no case in handleEvent handles state
        // 3, so later events do nothing.
        release();
        // release
        state = 3;
        display = null;
        thread = null;
        // notify that the application is destroyed
        notifyDestroyed();
    }

    /**
     * Handle event.
     */
    public final static void handleEvent(int event) {
        if (event == 4) {
            // Event 4 queues a refresh in any state, but it is applied only while running.
            pendingRefresh = true;
        }

        switch (state) {
            case 0:
                // start
                if (event == 2) {
                    // The null check makes repeated start events create the canvas and the thread
                    // only once.
                    if (display == null) {
                        // get display
                        display = Display.getDisplay(instance);

                        // create canvas
                        new GameCanvas();

                        // set display
                        display.setCurrent(GameCanvas.instance);

                        // start thread
                        thread = new Thread(instance);
                        thread.start();
                    }
                }
                break;

            case 1:
                // pause
                if (event == 0 || event == 1) {
                    // A queued pause-and-resume is dropped: only start and show resume from here.
                    pendingPause = pendingResume = false;
                    instance.pauseGame();
                    state = 2;
                    break;
                } else if (event == 5 || event == 6) {
                    // Events 5 and 6 stay in the running state and let the loop run pause and then
                    // resume in its next frame.
                    pendingPause = true;
                    pendingResume = true;
                }
                break;

            case 2:
                // From paused, only startApp (2) or showNotify (3) resume; the loop then calls
                // resumeGame and returns to state 1.
                if (event != 2 && event != 3) {
                    break;
                }
                // resume
                pendingResume = true;
                break;
        }
    }

    public final static void paintFrame() {
        instance.render();
    }

    /**
     * Requests a stop, ignoring any exception.
     */
    public final static void requestStopSafely() {
        try {
            requestStop();
        } catch (Exception exception) {
        }
    }
}
