package com.galvovan.core;

import java.util.ArrayDeque;

/** Serializes ring writes so that only one command is in flight at a time. */
public final class WriteQueue {
    private final ArrayDeque<byte[]> queue = new ArrayDeque<>();
    private byte[] current;

    public void add(byte[] command) {
        // The cap of 32 counts waiting commands only, not the one in flight.
        if (queue.size() >= 32) throw new IllegalStateException("Demasiados comandos pendientes");
        queue.add(command.clone());
    }

    public byte[] next() {
        // Nothing more is handed out until complete or clear releases the current command.
        if (current != null) return null;
        current = queue.poll();
        return current == null ? null : current.clone();
    }

    /** Marks the in-flight command as finished. */
    public void complete() {
        current = null;
    }

    public void clear() {
        current = null;
        queue.clear();
    }

    public boolean busy() {
        return current != null;
    }
}
