package com.valdalix.adtblauncher

object Config {
    /**
     * Base URL; request paths such as /api/tablet/apk-evento are appended to the server value.
     */
    const val SERVIDOR_ADTB = "http://203.0.113.29:8010"
    const val INTERVALO_HEARTBEAT_MS = 60_000L
    const val VERSION_LAUNCHER = "1.3.4"
    // Clave numérica de acceso técnico
    const val CLAVE_SOPORTE = "000000"
    // Poll de perfil separado del heartbeat.
    const val INTERVALO_PERFIL_MS      = 120_000L   // cada 2 min
    /**
     * Upper bound for a random offset in milliseconds: 10_000 is 10 seconds.
     */
    const val VARIACION_ALEATORIA_MS   = 10_000L    // variación aleatoria de 10s
    const val INTERVALO_APK_MS        = 60_000L    // cada 1 min
    const val INTERVALO_URGENTE_MS   = 60_000L    // cada 1 min
}
