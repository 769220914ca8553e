/*
 * Turns the status broadcast from a PackageInstaller session into an INSTALADO or ERROR event and
 * POSTs it as JSON to the apk-evento endpoint of the server named in the extras. onReceive reads
 * the status and reporting extras, drops the event if tablet code or server is missing, then sends
 * on a background thread.
 */
package com.valdalix.adtblauncher

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Recibe el resultado de una instalación silenciosa con PackageInstaller.
 * Los extras traen el código de tablet, el servidor, el despliegue y los metadatos de la app.
 */
class InstallResultReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A missing status extra defaults to STATUS_FAILURE, so such an intent is reported as
        // ERROR.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: ""

        val codigoTablet = intent.getStringExtra("codigo_tablet") ?: ""
        val servidor = intent.getStringExtra("servidor") ?: ""
        val despliegueId = intent.getIntExtra("despliegue_id", 0)
        val aplicacion = intent.getStringExtra("aplicacion") ?: "APK"
        val packageName = intent.getStringExtra("package_name") ?: ""
        val versionName = intent.getStringExtra("version_name") ?: ""
        val versionCode = intent.getIntExtra("version_code", 0)

        // With no tablet code or server base URL there is nowhere to report, so the result is
        // silently dropped.
        if (codigoTablet.isEmpty() || servidor.isEmpty()) return

        // Only STATUS_SUCCESS counts as installed; any other status, including
        // STATUS_PENDING_USER_ACTION, becomes ERROR with the installer's message appended.
        val estado = if (status == PackageInstaller.STATUS_SUCCESS) "INSTALADO" else "ERROR"
        val mensaje = if (status == PackageInstaller.STATUS_SUCCESS) {
            "Instalación silenciosa completada."
        } else {
            "Instalación silenciosa falló: $msg"
        }

        // Network calls are not allowed on the main thread that runs onReceive, so the request
        // runs on a new thread.
        Thread {
            try {
                val conn = URL("$servidor/api/tablet/apk-evento").openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json")
                val json = JSONObject().apply {
                    put("codigo_tablet", codigoTablet)
                    put("despliegue_id", despliegueId)
                    put("aplicacion", aplicacion)
                    put("package_name", packageName)
                    put("version_name", versionName)
                    put("version_code", versionCode)
                    put("estado", estado)
                    put("mensaje", mensaje)
                }
                OutputStreamWriter(conn.outputStream).use { it.write(json.toString()) }
                // Reading the response makes the request complete; the body is discarded, and any
                // failure, including an HTTP error status, is swallowed.
                conn.inputStream.bufferedReader().use { it.readText() }
            } catch (e: Exception) {
                // los errores de envío se ignoran
            }
        }.start()
    }
}
