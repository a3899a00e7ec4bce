/*
 * Tracks one measurement at a time for types 2 and 3 and keeps a last outcome per type. start()
 * opens a run, receive() only marks that a plausible value arrived, and finish() or disconnect()
 * closes the run and stores the outcome. While a run is active, status() reports "measuring" and
 * then "waiting" once the timer runs out, because time alone never ends it.
 */
package com.galvovan.core;

/** Estado funcional de manual/automático; el temporizador no es lectura válida. */
public final class MeasurementStatus{
    public static final long DURATION_MS=60_000L;
    private int active; private long started;private long duration=DURATION_MS;private boolean received;
    private final String[] results={"idle","idle"};
    private int index(int type){if(type!=2&&type!=3)throw new IllegalArgumentException("Unsupported measurement");return type-2;}
    public int active(){return active;}
    public boolean currentReading(int type){return active==type&&received;}
    public void start(int type,long now){start(type,now,60);}
    public void start(int type,long now,int seconds){index(type);if(seconds<1||seconds>600)throw new IllegalArgumentException("Invalid duration");if(active!=0)throw new IllegalStateException("Measurement already running");active=type;started=now;duration=seconds*1000L;received=false;results[index(type)]="idle";}
    public void receive(int type,int value){index(type);if(type!=active||value<=0||(type==3&&value>100))return;received=true;}
    /**
     * Rounds up to whole seconds: with 60000 ms and 59001 ms elapsed, (999+999)/1000 gives 1; a
     * clock going backwards counts as zero elapsed.
     */
    public int remainingSeconds(long now){return active==0?0:(int)Math.max(0,(duration-Math.max(0,now-started)+999)/1000);}
    public String status(int type,long now){if(type==active)return remainingSeconds(now)>0?"measuring":"waiting";return results[index(type)];}
    public void finish(boolean cancelled){if(active==0)return;results[index(active)]=cancelled?"cancelled":received?"complete":"no_reading";active=0;}
    public void disconnect(){if(active!=0)results[index(active)]="disconnected";active=0;}
}
