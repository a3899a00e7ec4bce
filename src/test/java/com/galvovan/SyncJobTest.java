/*
 * Runs SyncJob directly against a store that has a collector URL and token and one queued X3
 * frame. The job must finish in the background, leave the queue empty and deliver exactly one
 * batch to the stub server under "lab:lab-token".
 */
package com.galvovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.galvovan.core.Envelope;
import com.galvovan.core.Protocol;
import com.galvovan.stubs.AndroidHost;
import com.galvovan.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncJobTest {
  @Test public void uploadsTheQueueInTheBackground() throws Exception {
    AndroidHost host = Fresh.app(); host.online(true);
    Store store = Store.get(host.app);
    store.configure("https://collector.example/v1/batches", "lab-token");
    // The same three-byte battery frame shape that Ring answers 0x13 with, carrying 80.
    byte[] frame = {0x13, 80, 0};
    store.append(Envelope.frame(store.collectorId(), "device", "session", Protocol.Model.X3, "1.0.0.0", frame, Protocol.decode(Protocol.Model.X3, frame, 0), false));
    SyncJob job = Robolectric.buildService(SyncJob.class).create().get();
    // Returning true means the work goes on after this call returns, so the test waits for
    // jobFinished instead of checking at once.
    assertTrue(job.onStartJob(null));
    assertTrue(host.await(() -> shadowOf(job).getIsJobFinished()));
    assertEquals(0, store.count());
    assertEquals(1, StubServer.received("lab:lab-token").size());
  }
}
