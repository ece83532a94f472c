// Stand-in for the support library's NotificationCompat (not served), which Parse's
// ParsePushBroadcastReceiver links against. This app builds its notifications with androidx, so the
// two classes Parse names are empty.
package android.support.v4.app;

public class NotificationCompat {

    public static class Style {
    }

    /**
     * This stub's class is empty, while the support library's BigTextStyle has bigText and title
     * setters.
     */
    public static class BigTextStyle extends Style {
    }
}
