/*
 * Checks the first start with nothing configured. Opening MainActivity leaves SyncEngine
 * "unconfigured" and schedules a SyncJob with JobScheduler. Pressing "Sincronizar" without a
 * session then shows the sign-in prompt and an empty queue summary.
 */
package com.galvovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;

import com.galvovan.stubs.AndroidHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  private AndroidHost host;
  @Before public void setUp() throws Exception { host = Fresh.app(); }

  @Test public void opensBindsAndSyncs() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertTrue(host.await(() -> SyncEngine.state.equals("unconfigured")));
    // Only the first pending job is checked, and get(0) throws if none was scheduled.
    JobInfo job = host.app.getSystemService(JobScheduler.class).getAllPendingJobs().get(0);
    assertEquals(SyncJob.class.getName(), job.getService().getClassName());
    // Overwrites both engine fields, so the prompt awaited next must come from this click rather
    // than from the sync that ran at start.
    SyncEngine.status = "antes"; SyncEngine.state = "initial";
    Fresh.button(activity, "Sincronizar").performClick();
    assertTrue(host.await(() -> Fresh.screen(activity).contains("Iniciá sesión para sincronizar")));
    assertTrue(Fresh.screen(activity).contains("Pendientes: 0 · Último envío: Sin envíos confirmados"));
  }
}
