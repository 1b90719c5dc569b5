package com.ansca.corona;

/** Stand-in for the Corona runtime's CoronaRuntimeListener: the runtime's lifecycle callbacks. */
public interface CoronaRuntimeListener
{
    void onLoaded(CoronaRuntime runtime);
    void onStarted(CoronaRuntime runtime);
    void onSuspended(CoronaRuntime runtime);
    void onResumed(CoronaRuntime runtime);
    void onExiting(CoronaRuntime runtime);
}
