package com.lanviza.util.constants;

/**
 * Class names looked up by reflection.
 */
public class ClassNames {
    /**
     * Type of the SurfaceView field that queues the pixel read tasks.
     */
    public static final String QUEUE_FIELD_TYPE = "java.util.concurrent.ConcurrentLinkedQueue";
    public static final String UNITY_PLAYER = "com.unity3d.player.UnityPlayer";
    /**
     * Present when the app uses the LanviZa Flutter plugin.
     */
    public static final String LANVIZA_FLUTTER_PLUGIN = "com.lanviza.flutter.LanvizaFlutterPlugin";
}
