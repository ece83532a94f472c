/*
 * Handles Parse push broadcasts. onPushReceive parses the JSON in the KEY_PUSH_DATA extra and does
 * one of two things. If the push is a chat link and the app reports its chat screen is showing, it
 * sends an in-app broadcast. Otherwise it builds a system notification, first loading a picture if
 * "media-url" is given. generateNotification posts a group summary under the fixed NOTIFICATION_ID
 * on Android N and newer, plus a child under a random id; both share a PendingIntent that
 * rebroadcasts ACTION_PUSH_OPEN with the original extras. That open broadcast reaches onPushOpen,
 * which logs Firebase Analytics events and starts MainActivity with the same extras.
 */
package com.quarotor.branded.parsepush;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.core.app.NotificationCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.parse.ParsePushBroadcastReceiver;
import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.helper.Utility;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class ParseReceiver extends ParsePushBroadcastReceiver {

    /**
     * Fixed id of the group summary, so each new summary replaces the previous one instead of
     * stacking.
     */
    public static final int NOTIFICATION_ID = 888888;
    /**
     * Shared by the summary and every child notification so the system bundles them together.
     */
    public static final String NOTIFICATION_GROUP_KEY = "com.quarotor.q1075.NOTIFICATION_GROUP";
    /**
     * Action of the broadcast sent instead of a notification while the chat screen is showing; it
     * may carry a "deepLinkShowName" extra.
     */
    public static final String ACTION_RESP_MESSAGE = "com.quarotor.intent.action.MESSAGE_RECEIVED";

    @Override
    protected void onPushOpen(Context context, Intent intent) {
        // A missing payload does nothing. A payload that fails to parse is printed and dropped, so
        // MainActivity is not started either.
        if (intent != null && intent.getExtras() != null) {
            if (intent.getStringExtra(KEY_PUSH_DATA) != null) {
                try {
                    JSONObject json = new JSONObject(intent.getStringExtra(KEY_PUSH_DATA));
                    // optString gives an empty string for a missing key, so a push without url or
                    // alert still logs the tap event, with empty values.
                    String url = json.optString("url");
                    String message = json.optString("alert");
                    String id = json.optString("pushStatusId");

                    if (url != null && message != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString("message", Utility.truncate(message, 97));
                        bundle.putString("url", Utility.truncate(url, 97));
                        bundle.putString("source", "push_notification");
                        // alert_id is logged only when the push carries a non-empty pushStatusId.
                        if (id != null && !id.isEmpty()) {
                            bundle.putString("alert_id", id);
                        }
                        FirebaseAnalytics.getInstance(context).logEvent("push_notification_tap", bundle);

                        // Chat links log a second "live_chat" entry event on top of the tap event.
                        if (url.startsWith("app://chat")) {
                            Bundle liveChatBundle = new Bundle();
                            liveChatBundle.putString("action", "entry");
                            liveChatBundle.putString("origin", "message push");
                            FirebaseAnalytics.getInstance(context).logEvent("live_chat", liveChatBundle);
                        }
                    }

                    System.out.println("OPENING PUSH NOTIFICATION AND GOING TO MAIN ACTIVITY");

                    // Every extra of the open intent is copied, so MainActivity also receives the
                    // raw KEY_PUSH_DATA JSON and can route on its url.
                    Intent mainActivity = new Intent(context, MainActivity.class);
                    if (intent.getExtras() != null) {
                        mainActivity.putExtras(intent.getExtras());
                    }
                    // NEW_TASK is needed because a receiver context is not an activity. CLEAR_TOP
                    // brings an existing MainActivity forward and removes the activities above it.
                    mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(mainActivity);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Does not call super, so this method replaces the parent class's handling of incoming pushes.
     */
    @Override
    protected void onPushReceive(final Context context, final Intent intent) {
        if (intent != null && intent.getExtras() != null) {
            if (intent.getStringExtra(KEY_PUSH_DATA) != null) {
                try {
                    final JSONObject json = new JSONObject(intent.getStringExtra(KEY_PUSH_DATA));

                    System.out.println("PUSH RECEIVED");

                    // Application-wide flag held by BrandedApplication; it decides whether a chat
                    // push becomes a notification at all.
                    boolean onChatActivity = BrandedApplication.getContext().isOnChatScreen();
                    String url = json.optString("url");
                    // A chat push while the chat screen is open produces no notification, only the
                    // broadcast below.
                    if (url != null && url.startsWith("app://chat") && onChatActivity) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_RESP_MESSAGE);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        String[] linkWithParams = url.split("app://")[1].split("/");
                        if (linkWithParams.length > 1 && !linkWithParams[1].isEmpty()) {
                            try {
                                broadcastIntent.putExtra("deepLinkShowName", URLDecoder.decode(linkWithParams[1], "UTF-8"));
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }

                        // Implicit broadcast: any receiver registered for this action and the
                        // default category gets it.
                        context.sendBroadcast(broadcastIntent);

                    } else {
                        // Title and alert are both optional. A missing title is replaced by the
                        // app name later, and a missing alert means no notification is posted.
                        String title = null;
                        if (json.has("title")) {
                            title = json.getString("title");
                        }

                        String message = null;
                        if (json.has("alert")) {
                            message = json.getString("alert");
                        }

                        // Sound mapping: no "sound" key means vibrate only. "push-sound.wav"
                        // selects the bundled raw push_sound. Any other value selects the system
                        // defaults.
                        boolean soundFileSpecified = false;
                        boolean useDefaultSound = true;
                        if (json.has("sound")) {
                            soundFileSpecified = true;
                            useDefaultSound = !json.getString("sound").equals("push-sound.wav");
                        }

                        if (json.has("media-url")) {
                            // Full-colour bitmap, cached on disk so a repeated media-url is not
                            // downloaded again.
                            DisplayImageOptions options = new DisplayImageOptions.Builder()
                                    .bitmapConfig(Bitmap.Config.ARGB_8888)
                                    .cacheOnDisk(true)
                                    .build();
                            // Copied into final locals because the anonymous listener below
                            // captures them.
                            final String finalMessage = message;
                            final String finalTitle = title;
                            final boolean finalSound = soundFileSpecified;
                            final boolean finalDefaultSound = useDefaultSound;
                            // The notification is posted later from the loader's callback. A failed
                            // or cancelled load posts the text without the picture.
                            ImageLoader.getInstance().loadImage(json.getString("media-url"), options, new SimpleImageLoadingListener() {
                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    // With no alert nothing is posted, even when the image loaded.
                                    if (loadedImage != null && finalMessage != null) {
                                        generateNotification(context, intent, finalTitle, finalMessage, loadedImage, finalSound, finalDefaultSound);
                                    } else if (finalMessage != null) {
                                        generateNotification(context, intent, finalTitle, finalMessage, null, finalSound, finalDefaultSound);
                                    }
                                }

                                @Override
                                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                    // Failure and cancellation reuse the completion path with a
                                    // null bitmap.
                                    onLoadingComplete(imageUri, view, null);
                                }

                                @Override
                                public void onLoadingCancelled(String imageUri, View view) {
                                    onLoadingComplete(imageUri, view, null);
                                }
                            });
                        } else if (message != null) {
                            // Without media-url the notification is posted at once. With neither
                            // media-url nor alert nothing is shown.
                            generateNotification(context, intent, title, message, null, soundFileSpecified, useDefaultSound);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds two notifications with the same title, text, tap action, style and sound settings: a
     * group summary and a child. It can be called from the image loader's callback as well as
     * directly from onPushReceive.
     */
    private void generateNotification(Context context, Intent intent, String title, String message, Bitmap image,
                                      boolean soundFileSpecified, boolean useDefaultSound) {
        // Parse
        Random rand = new Random();
        // The open intent carries the original push extras, so onPushOpen later sees the same
        // KEY_PUSH_DATA. Callers have already checked that getExtras is not null.
        Intent openIntent = new Intent(ParsePushBroadcastReceiver.ACTION_PUSH_OPEN);
        openIntent.putExtras(intent.getExtras());
        // Restricting the broadcast to this package keeps the open action inside the app.
        openIntent.setPackage(context.getPackageName());
        // The random request code, from 999 to 9997, usually gives each notification its own
        // PendingIntent. With FLAG_UPDATE_CURRENT a matching earlier one would instead have its
        // extras replaced by this push's.
        PendingIntent pendingOpenIntent = PendingIntent.getBroadcast(context, rand.nextInt(8999) + 999,
                openIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String titleString = title;
        // Falls back to the app name when the push has no title.
        if (title == null) {
            titleString = context.getResources().getString(R.string.app_name);
        }

        // Group
        NotificationCompat.Builder notificationBuilderGroup = new NotificationCompat.Builder(context, "branded_notification_channel")
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(context.getResources().getColor(R.color.link_color))
                .setContentTitle(titleString)
                .setContentText(message)
                .setGroupSummary(true)
                .setGroup(NOTIFICATION_GROUP_KEY)
                .setContentIntent(pendingOpenIntent)
                .setAutoCancel(true);

        // Child
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "branded_notification_channel")
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(context.getResources().getColor(R.color.link_color))
                .setContentTitle(titleString)
                .setContentText(message)
                .setContentIntent(pendingOpenIntent)
                .setAutoCancel(true)
                .setGroup(NOTIFICATION_GROUP_KEY);

        // With a picture, BigPictureStyle shows it expanded, and bigLargeIcon(null) hides the
        // large icon in that view. Without one, BigTextStyle lets a long alert expand.
        if (image != null) {
            notificationBuilderGroup.setLargeIcon(image);
            notificationBuilderGroup.setStyle(new NotificationCompat.BigPictureStyle()
                    .bigPicture(image)
                    .bigLargeIcon(null));

            notificationBuilder.setLargeIcon(image);
            notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle()
                    .bigPicture(image)
                    .bigLargeIcon(null));
        } else {
            notificationBuilderGroup.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        }

        // The "PushSounds" preference defaults to true; when it is off, only vibration is used,
        // whatever the push requested.
        SharedPreferences prefs = context.getSharedPreferences("com.quarotor.branded", Context.MODE_PRIVATE);
        if (prefs.getBoolean("PushSounds", true)) {
            if (soundFileSpecified && !useDefaultSound) {
                // Builds an android.resource URI from the package name and the raw resource id of
                // push_sound.
                notificationBuilderGroup.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.push_sound));
                notificationBuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.push_sound));
            } else if (soundFileSpecified && useDefaultSound) {
                notificationBuilderGroup.setDefaults(Notification.DEFAULT_ALL);
                notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
            } else {
                notificationBuilderGroup.setDefaults(Notification.DEFAULT_VIBRATE);
                notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
            }
        } else {
            notificationBuilderGroup.setDefaults(Notification.DEFAULT_VIBRATE);
            notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
        }

        // Child ids fall from 1000 to 9998, below NOTIFICATION_ID, so a child never replaces the
        // summary. Two pushes drawing the same id make the newer child replace the older.
        int rndNotificationId = rand.nextInt(8999) + 1000;
        // The summary is posted only on Android N and newer; older versions get just the child.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            notificationManager.notify(NOTIFICATION_ID, notificationBuilderGroup.build());
        }
        notificationManager.notify(rndNotificationId, notificationBuilder.build());
    }
}
