package com.galvovan.stubs;

import com.galvovan.MainActivity;
import com.galvovan.SyncEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: MainActivity opened under Robolectric, with the stand-ins in place (server, keystore,
 * the Android host), and what its screen shows printed once the first sync has answered.
 * Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void main() throws Exception {
        StubServer.start();
        AndroidHost host = new AndroidHost(); host.online(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        host.await(() -> !SyncEngine.state.equals("initial"));
        System.out.println("----- MainActivity -----\n" + AndroidHost.screen(activity.getWindow().getDecorView()));
    }
}
