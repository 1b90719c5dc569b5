package com.ansca.corona;

import android.app.Activity;
import android.os.Bundle;

/** Stand-in for the Corona runtime's CoronaActivity: on create it becomes the activity and starts the runtime. */
public class CoronaActivity extends Activity
{
    private CoronaRuntimeTaskDispatcher dispatcher;

    public CoronaRuntimeTaskDispatcher getRuntimeTaskDispatcher() { return dispatcher; }

    @Override
    protected void onCreate(Bundle state)
    {
        super.onCreate(state);
        CoronaEnvironment.activity = this;
        dispatcher = new CoronaRuntimeTaskDispatcher(new CoronaRuntime());
    }
}
