/*
 * Chooses the next due automatic task, skipping WELLNESS when history is not allowed; callers must
 * report each launch through started(), which pushes that task's due time forward, or next() keeps
 * returning it.
 */
package com.galvovan.core;

/** Tareas automáticas independientes; el historial tiene menor prioridad. */
public final class AutomaticSchedule {
    public static final long HEART_MS=5*60_000L, OXYGEN_MS=60*60_000L, WELLNESS_MS=10*60_000L;
    public enum Task { HEART, OXYGEN, WELLNESS }
    private final long[] due=new long[]{0,0,0};

    public Task next(long now, boolean enabled, boolean busy, boolean historyAllowed){
        if(!enabled||busy)return null; int chosen=-1;
        // The earliest due time wins and ties keep the lower index, so at first, with every slot
        // at zero, HEART comes first.
        for(int i=0;i<due.length;i++){ if(i==2&&!historyAllowed)continue; if(due[i]<=now&&(chosen<0||due[i]<due[chosen])) chosen=i; }
        return chosen<0?null:Task.values()[chosen];
    }
    public void started(Task task,long now){ due[task.ordinal()]=now+(task==Task.HEART?HEART_MS:task==Task.OXYGEN?OXYGEN_MS:WELLNESS_MS); }
}
