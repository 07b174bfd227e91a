// Stand-in for the JPush SDK's JPushInterface (push service, served by no registry here). The push
// server can't be had: the device's tags are kept in this stand-in's own SharedPreferences file
// ("jpush", key "tags") so a run can see what was subscribed. Pushes reach MyReceiver as the
// cn.jpush.android.intent.* broadcasts it already filters.
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class JPushInterface {
    private static final String TAG = "JPushInterface";
    private static boolean debugMode = false;

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void init(Context context) {
        if (debugMode) Log.d(TAG, "init, tags: " + prefs(context).getStringSet("tags", null));
    }

    public static void setTags(Context context, int sequence, Set<String> tags) {
        prefs(context).edit().putStringSet("tags", new HashSet<String>(tags)).apply();
        if (debugMode) Log.d(TAG, "setTags " + sequence + ": " + tags);
    }

    public static void cleanTags(Context context, int sequence) {
        prefs(context).edit().remove("tags").apply();
        if (debugMode) Log.d(TAG, "cleanTags " + sequence);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("jpush", Context.MODE_PRIVATE);
    }
}
