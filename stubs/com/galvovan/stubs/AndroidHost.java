package com.galvovan.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galvovan.CollectorService;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * Stand-in for the parts of Android that Robolectric leaves to its caller: the system creates
 * CollectorService, hands its binder to bindService, delivers startService and
 * startForegroundService intents to onStartCommand, grants the runtime permissions and reports the
 * network.
 */
public final class AndroidHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final CollectorService service;

    public AndroidHost() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS);
        service = Robolectric.buildService(CollectorService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CollectorService.class), service.onBind(new Intent()));
    }

    /** Validated internet on the active network, or none. */
    public void online(boolean validated) {
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (validated) { shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET); shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED); }
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    /** Runs the main thread's work, hands started intents to the service, with the clock moving 100 ms a round,
     * until the condition holds or 20 s pass. */
    public boolean await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) service.onStartCommand(started, 0, 1);
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
        }
    }

    /** Every text the screen shows, one a line, in view order. */
    public static String screen(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(screen(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }
}
