/*
 * Turns transport outcomes into the Spanish user-facing Fault and works out how long to wait
 * before the next send. forHttp classifies a status code, backoffMillis grows the delay with
 * consecutive failures, and retryAfterMillis follows a server's Retry-After header; every method
 * is static and keeps no state.
 */
package com.galvovan.core;

import java.time.DateTimeException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

/** Maps transport faults to user-safe recovery actions. */
public final class SyncPolicy {
    private SyncPolicy() {}

    /** Fault categories with the title, message and retry flag shown to the user. */
    public enum Fault {
        /**
         * The retry flag is true only for LIMIT, SERVER, NETWORK and CONFIRMATION; the others need
         * someone to act first.
         */
        ACCESS("Acceso al servidor pendiente", "El servidor rechazó la credencial. Pedí al equipo que revise el acceso del colector original; los datos siguen guardados.", false),
        CONFIGURATION("Revisar conexión", "El servidor no admite este envío. Revisá la configuración con soporte antes de volver a intentar.", false),
        LIMIT("Servidor ocupado", "El servidor pidió esperar. Los datos siguen guardados y se enviarán al terminar la espera.", true),
        SERVER("Envío pendiente", "El servidor no está disponible. La app volverá a intentar automáticamente.", true),
        NETWORK("Sin conexión a Internet", "Los datos siguen guardados en el teléfono. La app volverá a intentar cuando haya conexión.", true),
        CERTIFICATE("Conexión segura no disponible", "No se pudo verificar el certificado del servidor. Revisá fecha y hora del teléfono o contactá a soporte.", false),
        CONFIRMATION("Envío sin confirmar", "La respuesta no confirmó el lote completo. Conservamos los datos para volver a intentar sin duplicarlos.", true);

        public final String title;
        public final String message;
        public final boolean retry;

        Fault(String title, String message, boolean retry) {
            this.title = title;
            this.message = message;
            this.retry = retry;
        }
    }

    /**
     * Any code not listed falls through to CONFIGURATION, including 404 or a 2xx; forHttp never
     * returns NETWORK, CERTIFICATE or CONFIRMATION.
     */
    public static Fault forHttp(int code) {
        if (code == 401 || code == 403) return Fault.ACCESS;
        if (code == 429) return Fault.LIMIT;
        if (code >= 500 || code == 408) return Fault.SERVER;
        return Fault.CONFIGURATION;
    }

    public static long backoffMillis(int consecutiveFailures) {
        // Clamping to 1..6 makes zero or negative counts still wait and bounds the shift: 1 gives
        // 10 s, 3 gives 40 s, 6 gives 320 s, cut to 300 s.
        int capped = Math.min(6, Math.max(1, consecutiveFailures));
        return Math.min(300_000L, 5_000L * (1L << capped));
    }

    /** Accepts the delay-seconds or HTTP-date form of a Retry-After header. */
    public static long retryAfterMillis(String header, long nowMillis) {
        if (header == null) return 60_000L;
        try {
            // Seconds are clamped to 0..900 and then raised to a 10 s floor, so "3" gives 10000 ms
            // and "5000" gives 900000 ms.
            long seconds = Math.min(900L, Math.max(0L, Long.parseLong(header.trim())));
            return Math.max(10_000L, seconds * 1_000L);
        } catch (NumberFormatException ignored) {
            try {
                // The date form is parsed untrimmed and its distance from nowMillis is held to
                // 10..900 s, so a past date waits 10 s; unparsable text falls back to 60 s.
                long retryAt = ZonedDateTime.parse(header, DateTimeFormatter.RFC_1123_DATE_TIME)
                        .toInstant().toEpochMilli();
                return Math.max(10_000L, Math.min(900_000L, retryAt - nowMillis));
            } catch (DateTimeException ignoredDate) {
                return 60_000L;
            }
        }
    }
}
