package com.ansca.corona;

/** Stand-in for the Corona runtime's CoronaEnvironment. */
public class CoronaEnvironment
{
    static CoronaActivity activity;

    public static CoronaActivity getCoronaActivity() { return activity; }

    /** The stand-in runs no runtime lifecycle to report. */
    public static void addRuntimeListener(CoronaRuntimeListener listener)
    {
    }
}
