/*
 * Watches the clipboard while the service exists and, when the first item of a new clip is text
 * that passes a link test, posts a notification whose tap opens ReceiverActivity with that text
 * under "shared_url". onCreate registers the listener and publishes the instance in the static
 * currentInstance, and onDestroy undoes both. onStartCommand turns start and stop actions into
 * "serviceBroadcast" intents carrying a boolean "status", and stops itself on the stop action or a
 * null intent. onDestroy sends a false status as well, so listeners hear false however the service
 * ends.
 */
package in.callelin.storysaver;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.util.Date;
import java.util.Objects;

public class ReceiverService extends Service {

    private ClipboardManager clipboardManager;

    /**
     * Set in onCreate and cleared in onDestroy, so it is non-null only between those two calls.
     */
    public static ReceiverService currentInstance;

    private final ClipboardManager.OnPrimaryClipChangedListener clipboardListener = () -> {

        // The listener can run only after onCreate has set the manager, but the check keeps a null
        // manager from throwing.
        if (clipboardManager == null) return;

        ClipData clipData = clipboardManager.getPrimaryClip();
        if (clipData == null) return;

        if (clipData.getItemAt(0) == null) return;

        // Clips without text (e.g. URIs or images) are ignored
        CharSequence text = clipData.getItemAt(0).getText();
        if (text == null) return;

        String url = text.toString();

        // Clipboard text that looks like an Instagram link
        if (url.startsWith("https://www.instagram.com/") || url.contains("/reel/") || url.contains("/p/")) {
            showDownloadNotification(url);
        }
    };

    private void showDownloadNotification(String url) {

        // Milliseconds become whole seconds, so two clips copied within the same second share an
        // id and the second notification replaces the first. For example, 1,700,000,000,999 ms
        // gives 1,700,000,000, which is below the modulus and so is kept as it is.
        int notificationId = (int) ((new Date().getTime() / 1000L) % Integer.MAX_VALUE); // max value of int: 2 147 483 647

        NotificationCompat.Builder notificationBuilder;

        // Channels exist only from API 26, and creating a channel whose id already exists adds no
        // second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager)
                    this.getSystemService(Context.NOTIFICATION_SERVICE);
            String CHANNEL_ID = "ScreenCapture";
            String name = getString(R.string.app_name);
            String description = getString(R.string.tap_to_download);

            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.setDescription(description);
            mChannel.enableLights(true);
            mChannel.setLightColor(getColor(R.color.colorAccent));

            if (notificationManager != null) notificationManager.createNotificationChannel(mChannel);

            notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
        } else {
            // Below API 26 the channel id is ignored, so only the builder settings below apply.
            notificationBuilder = new NotificationCompat.Builder(this, "ScreenCapture");
        }

        notificationBuilder
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_storysaver_noti)
                .setContentTitle(getString(R.string.tap_to_download));

        Intent resultIntent = new Intent(this, ReceiverActivity.class);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        resultIntent.putExtra("shared_url", url);

        int flags = android.app.PendingIntent.FLAG_UPDATE_CURRENT;
        // From API 31 a PendingIntent must state its mutability, or getActivity throws.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= android.app.PendingIntent.FLAG_MUTABLE;
        }

        // The notification id is the request code, so each notification keeps its own
        // PendingIntent and url. FLAG_UPDATE_CURRENT only writes a newer url into a notification
        // that replaces one with the same id.
        android.app.PendingIntent resultPendingIntent = android.app.PendingIntent.getActivity(this, notificationId, resultIntent, flags);
        notificationBuilder.setContentIntent(resultPendingIntent);

        NotificationManager mNotificationManager =
                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager != null)
            mNotificationManager.notify(notificationId, notificationBuilder.build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so the service runs only when started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboardManager != null) {
            clipboardManager.addPrimaryClipChangedListener(clipboardListener);
        }

        currentInstance = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (clipboardManager != null) {
            clipboardManager.removePrimaryClipChangedListener(clipboardListener);
        }

        currentInstance = null;

        // The action is set with no target component, so any registered receiver for
        // "serviceBroadcast" can receive it.
        sendBroadcast(new Intent()
                .putExtra("status", false)
                .setAction("serviceBroadcast"));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            // The start action only reports a true status. The clipboard listener was already
            // registered in onCreate.
            if (Objects.equals(intent.getAction(), "in.callelin.snapstory.action.startforeground")) {

                sendBroadcast(new Intent()
                        .putExtra("status", true)
                        .setAction("serviceBroadcast"));

                // START_REDELIVER_INTENT makes the system redeliver the last intent if it restarts
                // the killed service, so the start action is replayed.
                return Service.START_REDELIVER_INTENT;

            } else if (Objects.equals(intent.getAction(), "in.callelin.snapstory.action.stopforeground")) {

                sendBroadcast(new Intent()
                        .putExtra("status", false)
                        .setAction("serviceBroadcast"));

                stopSelf();

                return Service.START_REDELIVER_INTENT;

            } else {
                // Unknown actions leave the service running and send no status.
                return Service.START_REDELIVER_INTENT;
            }
        }

        // A null intent means a restart with nothing redelivered, so the service reports false and
        // stops.
        sendBroadcast(new Intent()
                .putExtra("status", false)
                .setAction("serviceBroadcast"));

        stopSelf();

        return Service.START_REDELIVER_INTENT;
    }
}
