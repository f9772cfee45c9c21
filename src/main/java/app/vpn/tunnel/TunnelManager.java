/*
 * Owns the tunnel backend, the main-thread handler, the executor and the connection notification
 * that the tunnel classes share. The constructor creates an AppTunnel that calls back into this
 * manager, starts in DOWN, and on API 26 and above creates the notification channel. State changes
 * arrive through AppTunnel, which stores them here, resets connectedNotified and cancels
 * notification 1701 when the tunnel is not UP. showConnectedNotification posts that same id only
 * when state is UP and the UI has set connectedNotified.
 */
package app.vpn.tunnel;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.collection.ArraySet;

import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Tunnel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;

import su.devpool.vpn.DevpoolVpnApp;
import su.devpool.vpn.MainActivity;
import su.devpool.vpn.R;

public final class TunnelManager {
    /**
     * Handler on the main looper. AppTunnel and TunnelTaskRunnable post UI follow-up work through
     * it.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Runs tunnel commands such as TunnelCommand and TunnelTaskRunnable, apart from the UI code
     * that queues them.
     */
    public final ExecutorService executor;
    public final Context context;
    public final NotificationManager notificationManager;
    public final GoBackend backend;
    /**
     * Passed to backend.setState as the tunnel. Its onStateChange writes back into state and
     * connectedNotified.
     */
    public final AppTunnel tunnelCallback;
    /**
     * May be null. TunnelTaskRunnable checks it before touching the activity.
     */
    public volatile MainActivity activity;
    public volatile Tunnel.State state;
    /**
     * AppTunnel resets this on every state change, and TunnelStateRunnable sets it only after it
     * has seen UP. A notification therefore needs a confirmation made after the latest change.
     */
    public volatile boolean connectedNotified;

    public TunnelManager(DevpoolVpnApp app, ExecutorService executor) {
        this.tunnelCallback = new AppTunnel(this);
        // Starting at DOWN keeps showConnectedNotification inert until a state change reports UP.
        this.state = Tunnel.State.DOWN;
        this.executor = executor;
        Context applicationContext = app.getApplicationContext();
        this.context = applicationContext;
        this.notificationManager = (NotificationManager) applicationContext.getSystemService(NotificationManager.class);
        this.backend = new GoBackend(applicationContext);
        // Notification channels exist only from API 26. IMPORTANCE_LOW makes the channel post
        // without sound.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel("devpool_vpn_connection", applicationContext.getString(R.string.vpn_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(applicationContext.getString(R.string.vpn_channel_description));
            this.notificationManager.createNotificationChannel(channel);
        }
    }

    public final void showConnectedNotification() {
        // Both checks are needed. If either fails, nothing is built or posted, and the flag must
        // be set again after the next change to UP.
        if (state != Tunnel.State.UP || !connectedNotified) {
            return;
        }
        Context appContext = context;
        Intent launchIntent = new Intent(appContext, MainActivity.class);
        // Tapping the notification opens MainActivity through this PendingIntent, which uses
        // request code 0.
        PendingIntent contentIntent = PendingIntent.getActivity(appContext, 0, launchIntent.setFlags(603979776), 201326592);

        ArrayList actions = new ArrayList();
        ArrayList persons = new ArrayList();
        ArrayList invisibleActions = new ArrayList();
        Notification notificationTemplate = new Notification();
        notificationTemplate.when = System.currentTimeMillis();
        notificationTemplate.audioStreamType = -1;
        ArrayList people = new ArrayList();
        notificationTemplate.icon = R.drawable.ic_notification;

        String contentTitle = appContext.getString(R.string.vpn_connected_title);
        // Text longer than 5120 characters is cut to its first 5120. For example, a 6000-character
        // title keeps its first 5120, and shorter strings pass unchanged.
        CharSequence contentTitleCut = contentTitle != null && contentTitle.length() > 5120 ? contentTitle.subSequence(0, 5120) : contentTitle;

        String contentText = appContext.getString(R.string.vpn_connected_text);
        CharSequence contentTextCut = contentText != null && contentText.length() > 5120 ? contentText.subSequence(0, 5120) : contentText;

        // The value 10 sets bits 2 and 8, which the builder below reads as ongoing and
        // only-alert-once. Bit 0x10 stays clear, so auto-cancel is false.
        notificationTemplate.flags = 10 | notificationTemplate.flags;

        new ArrayList();
        Bundle extras = new Bundle();
        // From API 26 the builder is bound to the channel. Below that, the plain constructor is used.
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(appContext, "devpool_vpn_connection") : new Notification.Builder(appContext);
        // Most values come from the fresh template and so stay at their defaults. The inputs that
        // matter are the icon, the trimmed title and text, and the content intent.
        builder.setWhen(notificationTemplate.when)
                .setSmallIcon(notificationTemplate.icon, notificationTemplate.iconLevel)
                .setContent(notificationTemplate.contentView)
                .setTicker(notificationTemplate.tickerText, null)
                .setVibrate(notificationTemplate.vibrate)
                .setLights(notificationTemplate.ledARGB, notificationTemplate.ledOnMS, notificationTemplate.ledOffMS)
                .setOngoing((notificationTemplate.flags & 2) != 0)
                .setOnlyAlertOnce((notificationTemplate.flags & 8) != 0)
                .setAutoCancel((notificationTemplate.flags & 0x10) != 0)
                .setDefaults(notificationTemplate.defaults)
                .setContentTitle(contentTitleCut)
                .setContentText(contentTextCut)
                .setContentInfo(null)
                .setContentIntent(contentIntent)
                .setDeleteIntent(notificationTemplate.deleteIntent)
                .setFullScreenIntent(null, (notificationTemplate.flags & 0x80) != 0)
                .setNumber(0)
                .setProgress(0, 0, false);
        builder.setLargeIcon((Icon) null);
        builder.setSubText(null)
                .setUsesChronometer(false)
                .setPriority(-1);
        Iterator actionIterator = actions.iterator();
        if (actionIterator.hasNext()) {
            actionIterator.next();
            throw new ClassCastException();
        }
        builder.setShowWhen(false);
        builder.setLocalOnly(false);
        builder.setGroup(null);
        builder.setSortKey(null);
        builder.setGroupSummary(false);
        // The service category plus ongoing flag mark this as a notification that lasts for the
        // life of the connection.
        builder.setCategory("service");
        builder.setColor(-3377060);
        builder.setVisibility(0);
        builder.setPublicVersion(null);
        builder.setSound(notificationTemplate.sound, notificationTemplate.audioAttributes);
        if (Build.VERSION.SDK_INT < 28) {
            ArrayList combined = new ArrayList(persons.size());
            Iterator personIterator = persons.iterator();
            if (personIterator.hasNext()) {
                personIterator.next();
                throw new ClassCastException();
            }
            int size = combined.size() + people.size();
            ArraySet set = new ArraySet(size);
            set.addAll(combined);
            set.addAll(people);
            people = new ArrayList(set);
        }
        if (!people.isEmpty()) {
            Iterator peopleIterator = people.iterator();
            while (peopleIterator.hasNext()) {
                builder.addPerson((String) peopleIterator.next());
            }
        }
        Bundle extenderExtras;
        if (invisibleActions.size() > 0) {
            extenderExtras = new Bundle();
            Bundle bundle = extenderExtras.getBundle("android.car.EXTENSIONS");
            Bundle extender = bundle == null ? new Bundle() : bundle;
            Bundle split = new Bundle(extender);
            Bundle actionBundles = new Bundle();
            if (invisibleActions.size() > 0) {
                Integer.toString(0);
                if (invisibleActions.get(0) == null) {
                    new Bundle();
                    throw null;
                }
                throw new ClassCastException();
            }
            extender.putBundle("invisible_actions", actionBundles);
            split.putBundle("invisible_actions", actionBundles);
            extenderExtras.putBundle("android.car.EXTENSIONS", extender);
            extras.putBundle("android.car.EXTENSIONS", split);
        } else {
            extenderExtras = null;
        }
        int sdkLevel = Build.VERSION.SDK_INT;
        builder.setExtras(extenderExtras);
        builder.setRemoteInputHistory((CharSequence[]) null);
        // The channel id is a non-empty constant, so on API 26 and above sound, defaults, lights
        // and vibration are always cleared. From that level on, alerting follows the channel.
        if (sdkLevel >= 26) {
            builder.setBadgeIconType(Notification.BADGE_ICON_NONE);
            builder.setShortcutId(null);
            builder.setTimeoutAfter(0L);
            builder.setGroupAlertBehavior(Notification.GROUP_ALERT_ALL);
            builder.setSettingsText(null);
            if (!TextUtils.isEmpty("devpool_vpn_connection")) {
                builder.setSound(null).setDefaults(0).setLights(0, 0, 0).setVibrate(null);
            }
        }
        if (sdkLevel >= 28) {
            Iterator personIterator = persons.iterator();
            if (personIterator.hasNext()) {
                personIterator.next();
                throw new ClassCastException();
            }
        }
        if (sdkLevel >= 29) {
            builder.setAllowSystemGeneratedContextualActions(true);
            builder.setBubbleMetadata(null);
        }
        Notification built = sdkLevel >= 26 ? builder.build() : builder.build();
        // Uses the same id 1701 that AppTunnel cancels, so posting again replaces the existing
        // notification instead of adding a second one.
        notificationManager.notify(1701, built);
    }
}
