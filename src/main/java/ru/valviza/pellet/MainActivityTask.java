package ru.valviza.pellet;

import org.json.JSONObject;

/**
 * Holds one result so it can run later as a Runnable. The values are fixed at construction and
 * passed to applyResult unchanged, in the same order.
 */
final class MainActivityTask implements Runnable {
    private final MainActivity activity;
    private final JSONObject json;
    private final boolean firstFlag;
    private final String firstText;
    private final boolean secondFlag;
    private final String secondText;
    private final boolean thirdFlag;
    private final String thirdText;

    MainActivityTask(MainActivity activity, JSONObject json, boolean firstFlag,
                     String firstText, boolean secondFlag, String secondText,
                     boolean thirdFlag, String thirdText) {
        this.activity = activity;
        this.json = json;
        this.firstFlag = firstFlag;
        this.firstText = firstText;
        this.secondFlag = secondFlag;
        this.secondText = secondText;
        this.thirdFlag = thirdFlag;
        this.thirdText = thirdText;
    }

    @Override
    public void run() {
        activity.applyResult(json, firstFlag, firstText, secondFlag, secondText, thirdFlag, thirdText);
    }
}
