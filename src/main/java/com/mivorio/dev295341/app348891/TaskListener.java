package com.mivorio.dev295341.app348891;

/** A background task the screens keep while it runs and cancel when they go away. */
public interface TaskListener {

    /** AsyncTask's own cancel; no callback follows a cancel. */
    boolean cancel(boolean mayInterruptIfRunning);
}
