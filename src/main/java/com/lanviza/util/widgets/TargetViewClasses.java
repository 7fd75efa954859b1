package com.lanviza.util.widgets;

public class TargetViewClasses {

    /**
     * Class name prefix of the ad views whose frames are reported with a screenshot.
     */
    public static final String CLASS_NAME_PREFIX = "com.google.android.gms.ads.";
}
