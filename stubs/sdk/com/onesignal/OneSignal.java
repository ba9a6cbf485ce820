// Stand-in for the OneSignal push SDK (not served by any registry reachable here): keeps the app
// id, the external user id, the user's tags and the notification permission in memory.
package com.onesignal;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class OneSignal {

    private static String appId;
    private static String externalId;
    private static final User USER = new User();
    private static final Notifications NOTIFICATIONS = new Notifications();

    public static void initWithContext(Context context, String id) { appId = id; }

    public static void login(String id) { externalId = id; }

    public static void logout() {
        externalId = null;
        USER.tags.clear();
    }

    public static User getUser() { return USER; }

    public static Notifications getNotifications() { return NOTIFICATIONS; }

    public static class User {
        final Map<String, String> tags = new HashMap<>();

        public void addTag(String key, String value) { tags.put(key, value); }

        public void removeTag(String key) { tags.remove(key); }
    }

    public static class Notifications {
        private boolean permission;

        public boolean getPermission() { return permission; }

        /** The stand-in device grants the permission when asked. */
        public void requestPermission(boolean fallbackToSettings, Continue<Boolean> continuation) {
            permission = true;
            continuation.resume(true);
        }
    }
}
