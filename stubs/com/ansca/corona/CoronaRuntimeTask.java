package com.ansca.corona;

/** Stand-in for the Corona runtime's CoronaRuntimeTask: work to run with the runtime. */
public interface CoronaRuntimeTask
{
    void executeUsing(CoronaRuntime runtime);
}
