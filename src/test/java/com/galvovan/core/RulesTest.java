/*
 * Unit checks of the rules under the wearable jobs. They cover how Protocol.decode classifies
 * frames and reduces malformed ones to an error reason, how Protocol.command builds frames, and
 * how Wellness summarises a night. They also check the small state holders that pace measurements,
 * automatic tasks, pulse points, writes and capture leases. Frames are built byte by byte so the
 * offsets under test stay visible; several match the frames Ring sends.
 */
package com.galvovan.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The rules that the wearable jobs rest on. */
public class RulesTest {
  /**
   * Narrows each int to a byte, so values above 127 such as 0xff keep their bit pattern.
   */
  private static byte[] bytes(int... values) { byte[] b = new byte[values.length]; for (int i = 0; i < b.length; i++) b[i] = (byte) values[i]; return b; }
  /**
   * Takes the measurement before the frame bytes, the reverse of Protocol.decode's order.
   */
  private static Protocol.Decoded decode(Protocol.Model model, int measurement, int... frame) { return Protocol.decode(model, bytes(frame), measurement); }

  @Test public void malformedFramesAreMarkedAndKeepOnlyTheReason() {
    assertEquals("invalid_length", Protocol.decode(Protocol.Model.X3, new byte[0], 0).fields.get("error"));
    Protocol.Decoded battery = decode(Protocol.Model.X3, 0, 0x13, 101, 0);
    assertFalse(battery.valid); assertEquals("malformed", battery.quality);
    // Only the error key survives; the rejected 101 is not kept as a reading.
    assertEquals(1, battery.fields.size()); assertEquals("invalid_battery", battery.fields.get("error"));
    assertEquals("short_address", decode(Protocol.Model.X3, 0, 0x22, 1, 2).fields.get("error"));
    // 0x5A has a low digit of 10, so it is not BCD and the frame fails before any date check.
    assertEquals("invalid_bcd", decode(Protocol.Model.X3, 0, 0x41, 0x24, 0x01, 0x01, 0x5A, 0, 0).fields.get("error"));
    // 0x13 is valid BCD, but in the month position it reads as month 13, so the reason becomes
    // invalid_device_time.
    assertEquals("invalid_device_time", decode(Protocol.Model.X3, 0, 0x41, 0x24, 0x13, 0x01, 0, 0, 0).fields.get("error"));
    byte[] partial = new byte[25]; partial[0] = 0x54;
    // A heart history record is 24 bytes, as in Ring, so 25 bytes hold one full record plus a
    // stray byte and no end marker.
    assertEquals("partial_history_record", Protocol.decode(Protocol.Model.X3, partial, 0).fields.get("error"));
  }

  @Test public void echoesAreNotReadingsAndReadingsNeedTheirRequest() {
    // A HEART_START frame coming back while measurement 2 runs is an echo, not a reading.
    Protocol.Decoded echo = Protocol.decode(Protocol.Model.X3, Protocol.command(Protocol.Action.HEART_START, 0, false, 60), 2);
    assertEquals("measurement_command_echo", echo.kind); assertFalse(echo.fields.containsKey("heart_rate_bpm"));
    // The same 0x28 reading yields 72 only while measurement 2 is the one requested; with 0
    // requested it gives no heart rate.
    assertEquals(72, decode(Protocol.Model.X3, 2, 0x28, 2, 72, 0, 0, 0, 0, 0).fields.get("heart_rate_bpm"));
    assertFalse(decode(Protocol.Model.X3, 0, 0x28, 2, 72, 0, 0, 0, 0, 0).fields.containsKey("heart_rate_bpm"));
    // 101 in the oxygen byte is dropped even with measurement 3 requested.
    assertFalse(decode(Protocol.Model.X3, 3, 0x28, 3, 0, 101, 0, 0, 0, 0).fields.containsKey("spo2_percent"));
    assertEquals("live_upload_control", Protocol.decode(Protocol.Model.V8, Protocol.liveUpload(true), 2).kind);
    // A 25-byte frame with opcode 9 is V8 live data with the heart rate at byte 21 and oxygen at
    // byte 24, the places Ring fills.
    byte[] live = new byte[25]; live[0] = 9; live[21] = 80; live[24] = 98;
    assertEquals(80, Protocol.decode(Protocol.Model.V8, live, 2).fields.get("heart_rate_bpm"));
    // Its mode stays live even with no measurement requested.
    assertEquals("live", Protocol.decode(Protocol.Model.V8, live, 0).mode);
    // 300 is written little-endian as 0x2C, 0x01 at bytes 4 and 5. The last byte is the low byte
    // of the sum of the first fifteen: 0x28+2+1+0x2C+1 = 0x58.
    assertArrayEquals(bytes(0x28, 2, 1, 0, 0x2C, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x58), Protocol.command(Protocol.Action.HEART_START, 0, false, 300));
    assertThrows(IllegalArgumentException.class, () -> Protocol.command(Protocol.Action.MEASUREMENT_STOP, 0, false, 60));
  }

  @Test public void historyEndMarkers() {
    // One 24-byte heart record with its BCD year, month and day at bytes 3 to 5, followed by the
    // two-byte end marker 0x54, 0xff.
    byte[] heart = new byte[26]; heart[0] = 0x54; heart[3] = 0x24; heart[4] = 1; heart[5] = 2; heart[24] = 0x54; heart[25] = (byte) 0xff;
    Protocol.Decoded one = Protocol.decode(Protocol.Model.X3, heart, 0);
    assertTrue(one.end); assertEquals(1, one.records.size());
    Protocol.Decoded onlyEnd = decode(Protocol.Model.V8, 0, 0x53, 0xff);
    // An end marker alone is a valid, ended frame with no records, while a lone opcode below is
    // invalid.
    assertTrue(onlyEnd.valid); assertTrue(onlyEnd.end); assertTrue(onlyEnd.records.isEmpty());
    assertFalse(decode(Protocol.Model.V8, 0, 0x51).valid);
    // The V8 activity record puts its BCD date at bytes 2 to 4 and steps from byte 5. With no 0xff
    // marker after the 26 bytes, the frame is not ended.
    byte[] notEnded = new byte[26]; notEnded[0] = 0x51; notEnded[2] = 0x24; notEnded[3] = 1; notEnded[4] = 2; notEnded[5] = 100;
    Protocol.Decoded activity = Protocol.decode(Protocol.Model.V8, notEnded, 0);
    assertFalse(activity.end); assertEquals(100L, activity.records.get(0).get("steps"));
    // X3 does not read 0x51 as activity history.
    assertEquals("vendor_unknown", Protocol.decode(Protocol.Model.X3, notEnded, 0).kind);
    // A second record starting at byte 24 with another opcode turns the whole frame into an error.
    byte[] mixed = new byte[48]; mixed[0] = 0x54; mixed[3] = 0x24; mixed[4] = 1; mixed[5] = 1; mixed[24] = 0x62;
    assertEquals("mixed_history_opcode", Protocol.decode(Protocol.Model.X3, mixed, 0).fields.get("error"));
  }

  @Test public void wellnessSummaryTrimsAwakeEdgesAndKeysTheNightByItsMorning() throws Exception {
    // Seven 5-minute slots from 23:30: 120 at both edges is trimmed as awake, leaving 23:35 to
    // 00:00. That is 25 minutes: the 120 at 23:50 is one 5-minute awake episode and the other four
    // slots make 20 minutes asleep.
    JSONObject sleep = new JSONObject().put("start_local", "2024-03-01T23:30").put("unit_minutes", 5).put("sleep_values", new JSONArray("[120,10,40,100,120,40,120]"));
    JSONObject day1 = new JSONObject().put("date_local", "2024-03-01"), day2 = new JSONObject().put("date_local", "2024-03-02");
    JSONObject summary = new Wellness(new JSONObject().put("sleep", new JSONArray().put(sleep)).put("activity", new JSONArray().put(day1).put(day2))).summary();
    // The first entry of days is 2024-03-02, not the first day given.
    assertEquals("2024-03-02", summary.getJSONArray("days").getJSONObject(0).getString("date_local"));
    JSONObject night = summary.getJSONArray("nights").getJSONObject(0);
    assertEquals("2024-03-02", night.getString("date_local"));
    assertEquals("2024-03-01T23:35", night.getString("start_local")); assertEquals("2024-03-02T00:00", night.getString("end_local"));
    assertEquals(20, night.getInt("asleep_minutes")); assertEquals(5, night.getInt("deep_minutes")); assertEquals(5, night.getInt("awake_minutes"));
    // The timeline has one entry per minute of the trimmed 25 minutes.
    assertEquals(1, night.getInt("awake_episodes")); assertEquals(25, night.getJSONArray("timeline").length());
    // A 1-minute record at 23:35 overrides that minute of the 5-minute slot: deep falls from 5 to
    // 4, so the 10 slot was the deep one. The value 3 adds one REM minute to five others.
    JSONObject fine = new JSONObject().put("start_local", "2024-03-01T23:35").put("unit_minutes", 1).put("sleep_values", new JSONArray("[3]"));
    JSONObject both = new Wellness(new JSONObject().put("sleep", new JSONArray().put(sleep).put(fine))).summary().getJSONArray("nights").getJSONObject(0);
    assertEquals(4, both.getInt("deep_minutes")); assertEquals(6, both.getInt("rem_minutes"));
    assertThrows(IllegalArgumentException.class, () -> Wellness.stage(1, 2));
  }

  @Test public void measurementStatus() {
    MeasurementStatus status = new MeasurementStatus();
    // Measurement 2 starts at 1000 ms and runs for 15 s; a second start before it ends throws.
    status.start(2, 1000, 15);
    assertThrows(IllegalStateException.class, () -> status.start(3, 1000, 60));
    // A time before the start leaves the full 15 s.
    assertEquals(15, status.remainingSeconds(500));
    // At 14 500 ms, 13.5 of the 15 s have passed, and the 1.5 s left round up to 2.
    assertEquals(2, status.remainingSeconds(14_500)); assertEquals("measuring", status.status(2, 14_500));
    // At 16 000 ms the 15 s are over with no reading, so the state turns from measuring to
    // waiting.
    assertEquals("waiting", status.status(2, 16_000));
    // A value for measurement 3 does not count as a reading of measurement 2.
    status.receive(3, 98); assertFalse(status.currentReading(2));
    status.receive(2, 70); assertTrue(status.currentReading(2));
    status.finish(false); assertEquals("complete", status.status(2, 0));
    // 101 is not taken as an oxygen reading, so finishing leaves no_reading.
    status.start(3, 0, 60); status.receive(3, 101); status.finish(false); assertEquals("no_reading", status.status(3, 0));
    status.start(3, 0, 60); status.disconnect(); assertEquals("disconnected", status.status(3, 0));
  }

  @Test public void automaticScheduleTakesTheOldestDueTask() {
    AutomaticSchedule schedule = new AutomaticSchedule();
    // At time 0, nothing is offered when the second argument is false or the third is true.
    assertNull(schedule.next(0, false, false, true)); assertNull(schedule.next(0, true, true, true));
    // Each task starts out due, and starting one moves next on in the order heart, oxygen,
    // wellness.
    assertEquals(AutomaticSchedule.Task.HEART, schedule.next(0, true, false, true));
    schedule.started(AutomaticSchedule.Task.HEART, 0);
    assertEquals(AutomaticSchedule.Task.OXYGEN, schedule.next(1, true, false, true));
    schedule.started(AutomaticSchedule.Task.OXYGEN, 1);
    // With heart and oxygen just started, wellness is offered only when the last argument is true.
    assertNull(schedule.next(2, true, false, false));
    assertEquals(AutomaticSchedule.Task.WELLNESS, schedule.next(2, true, false, true));
    schedule.started(AutomaticSchedule.Task.WELLNESS, 2);
    // Heart started at 0, so at HEART_MS it is due again and comes first as the oldest start.
    assertEquals(AutomaticSchedule.Task.HEART, schedule.next(AutomaticSchedule.HEART_MS, true, false, true));
  }

  @Test public void pulseSeriesKeepsThreeMinutesOfIncreasingPoints() {
    PulseSeries series = new PulseSeries();
    // One point at 1000 survives. The repeated time and 500, which goes back in time, are dropped,
    // and 0 and 256 at 2000 are rejected by value, since the time alone would have been accepted.
    series.add(1000, 70); series.add(1000, 71); series.add(500, 72); series.add(2000, 0); series.add(2000, 256);
    assertEquals(1, series.points().size());
    // 182 000 is 181 000 ms after the point at 1000, more than three minutes, so that point is
    // dropped and 80 alone remains.
    series.add(182_000, 80);
    assertEquals(1, series.points().size()); assertEquals(80L, (long) series.points().get(0).get("bpm"));
  }

  @Test public void writeQueueHoldsOneInFlightAndCapsTheWaiting() {
    WriteQueue queue = new WriteQueue();
    queue.add(bytes(1)); queue.add(bytes(2));
    // next hands out one frame and then null until complete, so only one write is ever in flight.
    assertArrayEquals(bytes(1), queue.next()); assertNull(queue.next()); assertTrue(queue.busy());
    queue.complete(); assertArrayEquals(bytes(2), queue.next());
    queue.clear(); assertFalse(queue.busy()); assertNull(queue.next());
    // After clear, 32 waiting frames are accepted and the 33rd throws.
    for (int i = 0; i < 32; i++) queue.add(bytes(i));
    assertThrows(IllegalStateException.class, () -> queue.add(bytes(0)));
  }

  @Test public void captureGateAcceptsOnlyTheCurrentLease() {
    CaptureGate gate = new CaptureGate();
    long lease = gate.begin();
    // Only one lease may be open at a time.
    assertThrows(IllegalStateException.class, gate::begin);
    assertTrue(gate.accepts(lease));
    gate.invalidate(); assertFalse(gate.accepts(lease));
    // invalidate allows a new begin, and ending the stale lease leaves the new one accepted.
    long next = gate.begin(); gate.end(lease); assertTrue(gate.accepts(next));
    gate.end(next); assertFalse(gate.accepts(next));
  }
}
