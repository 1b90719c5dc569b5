package com.ansca.corona;

import android.os.Handler;
import android.os.Looper;

/** Stand-in for the Corona runtime's CoronaRuntimeTaskDispatcher: runs tasks on the main looper. */
public class CoronaRuntimeTaskDispatcher
{
    private final CoronaRuntime runtime;

    CoronaRuntimeTaskDispatcher(CoronaRuntime runtime) { this.runtime = runtime; }

    /**
     * Corona runs tasks on its runtime's own thread; this stub runs them on the main thread
     * instead.
     */
    public void send(final CoronaRuntimeTask task) { new Handler(Looper.getMainLooper()).post(() -> task.executeUsing(runtime)); }
}
