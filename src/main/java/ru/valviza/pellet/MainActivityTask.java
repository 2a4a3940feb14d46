/*
 * Packs one snapshot of connection and task state into a Runnable, so the MainActivity.applyResult
 * call can be handed over and run later.
 */
package ru.valviza.pellet;

import org.json.JSONObject;

final class MainActivityTask implements Runnable {
    private final MainActivity activity;
    private final JSONObject json;
    private final boolean connected;
    private final String trace;
    private final boolean busy;
    private final String step;
    private final boolean failed;
    private final String outcome;

    MainActivityTask(MainActivity activity, JSONObject json, boolean connected,
                     String trace, boolean busy, String step,
                     boolean failed, String outcome) {
        this.activity = activity;
        this.json = json;
        this.connected = connected;
        this.trace = trace;
        this.busy = busy;
        this.step = step;
        this.failed = failed;
        this.outcome = outcome;
    }

    @Override
    public void run() {
        // Passes the fields in constructor order. The constructor stores the JSONObject reference
        // as given, so any later change to that object is seen here.
        activity.applyResult(json, connected, trace, busy, step, failed, outcome);
    }
}
