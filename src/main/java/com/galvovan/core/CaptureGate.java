package com.galvovan.core;

/** Permite una sola captura activa a la vez, identificada por una generación. */
public final class CaptureGate {
    private long generation;
    private boolean active;

    public synchronized long begin(){
        if(active) throw new IllegalStateException("Desconectá el wearable actual antes de conectar otro");
        active=true;
        // Each begin issues a new generation, so leases from earlier captures never satisfy
        // accepts again.
        return ++generation;
    }
    public synchronized boolean accepts(long lease){return active&&lease==generation;}
    public synchronized void end(long lease){if(accepts(lease))active=false;}
    /**
     * Advancing the generation rejects every outstanding lease, even after a later begin.
     */
    public synchronized void invalidate(){active=false;generation++;}
    /** Rechaza cambios de conexión con una captura activa o con eventos pendientes. */
    public synchronized void requireConfigurationChange(boolean changed,long pending){
        if(!changed)return;
        if(active)throw new IllegalStateException("Desconectá el wearable antes de cambiar la conexión del colector");
        if(pending>0)throw new IllegalStateException("Hay eventos pendientes. Sincronizalos con su conexión original antes de cambiarla");
    }
}
