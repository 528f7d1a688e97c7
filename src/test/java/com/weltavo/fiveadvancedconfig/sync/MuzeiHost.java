/*
 * Plays Muzei's side of the art source protocol in Robolectric. It builds one GetArtSource
 * service, delivers subscribe and command intents to it, and collects the states the source
 * publishes back as started-service intents. send runs each intent on the source's worker looper
 * and then on the main looper before returning, so callers can read published() straight after.
 * setWifi only changes what ConnectivityManager reports, so it must be called before the command
 * whose update should see it.
 */
package com.weltavo.fiveadvancedconfig.sync;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.google.android.apps.muzei.api.MuzeiArtSource;
import com.google.android.apps.muzei.api.internal.ProtocolConstants;
import com.google.android.apps.muzei.api.internal.SourceState;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;

/**
 * Stand-in for Muzei, the host app that no registry serves, for the start and the tests: it
 * subscribes to GetArtSource, sends it commands as Muzei does, and reads back what it publishes
 * to the subscriber.
 */
public class MuzeiHost {
    /**
     * Token sent on subscribe; published() accepts only states that carry it back.
     */
    public static final String TOKEN = "muzei-host";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Publish intents addressed to this component are read from Robolectric's record of started
     * services.
     */
    private final ComponentName subscriber = new ComponentName(app.getPackageName(), MuzeiHost.class.getName());
    /**
     * Created once and reused, so the source keeps its state across the subscribe call and later
     * commands.
     */
    private final ServiceController<GetArtSource> controller = Robolectric.buildService(GetArtSource.class).create();
    /**
     * Incremented on every send, giving each start a new id.
     */
    private int startId = 0;
    private SourceState state;

    public GetArtSource source() {
        return controller.get();
    }

    /** Wi-Fi, the device's only network, connected or not. */
    public void setWifi(boolean connected) {
        // The arguments are the detailed state, type Wi-Fi, subtype 0, available, and a connected
        // flag that matches the argument.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        if (connected) shadowOf(cm).setActiveNetworkInfo(wifi);
    }

    public void subscribe() throws Exception {
        send(new Intent(ProtocolConstants.ACTION_SUBSCRIBE)
                .putExtra(ProtocolConstants.EXTRA_SUBSCRIBER_COMPONENT, subscriber)
                .putExtra(ProtocolConstants.EXTRA_TOKEN, TOKEN));
    }

    public void command(int id) throws Exception {
        send(new Intent(ProtocolConstants.ACTION_HANDLE_COMMAND).putExtra(ProtocolConstants.EXTRA_COMMAND_ID, id));
    }

    public void nextArtwork() throws Exception {
        command(MuzeiArtSource.BUILTIN_COMMAND_ID_NEXT_ARTWORK);
    }

    /** The newest state published to the subscriber. */
    public SourceState published() {
        // Every queued started-service intent is consumed. The last one matching the action,
        // subscriber and token wins; with no new match, the previous state (or null) is returned.
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (ProtocolConstants.ACTION_PUBLISH_STATE.equals(intent.getAction())
                    && subscriber.equals(intent.getComponent())
                    && TOKEN.equals(intent.getStringExtra(ProtocolConstants.EXTRA_TOKEN))) {
                state = SourceState.fromBundle(intent.getBundleExtra(ProtocolConstants.EXTRA_STATE));
            }
        }
        return state;
    }

    /** Hands the intent to the source as Android does, then waits until it has handled it. */
    public void send(Intent intent) throws Exception {
        // The component must be GetArtSource for the controller's service to receive the intent;
        // the flags are 0.
        controller.withIntent(intent.setComponent(new ComponentName(app, GetArtSource.class)))
                .startCommand(0, ++startId);
        // MuzeiArtSource handles intents on a private looper, read here by reflection. Idling it
        // first runs the command, then idling the main looper runs whatever the command posted
        // there.
        Field looper = MuzeiArtSource.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        shadowOf((Looper) looper.get(source())).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
