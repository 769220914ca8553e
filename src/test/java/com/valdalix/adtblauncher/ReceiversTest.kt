/*
 * Tests two broadcast receivers under Robolectric. The first test starts a local HTTP server in a
 * child process and reads every line it prints into one queue. It takes the server's port from the
 * first line. It then sends install-result broadcasts to InstallResultReceiver and reads each
 * posted JSON from the next line. The second test checks that exactly one device admin receiver is
 * declared, that BIND_DEVICE_ADMIN guards it, and that it parses as a device admin.
 */
package com.valdalix.adtblauncher

import android.app.admin.DeviceAdminInfo
import android.app.admin.DeviceAdminReceiver
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Looper
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReceiversTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun reportsInstallResultsToServer() {
        // Passing port 0 lets the OS choose a free port, which the server prints first. The source
        // path is relative to the test's working directory.
        val server = ProcessBuilder("java", "stubs/AdtbServer.java", "0").start()
        try {
            val lines = LinkedBlockingQueue<String>()
            // A background thread feeds stdout into the queue in order, so the port line is read
            // before any event line.
            Thread { server.inputStream.bufferedReader().forEachLine(lines::put) }.start()
            val servidor = "http://127.0.0.1:" + lines.poll(60, TimeUnit.SECONDS)

            fun send(status: Int, extras: Map<String, Any>): Map<String, Any>? {
                val intent = Intent(context, InstallResultReceiver::class.java)
                    .putExtra(PackageInstaller.EXTRA_STATUS, status)
                    .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "sin espacio")
                    .putExtra("servidor", servidor)
                // Int values become int extras and everything else is cast to String, so any other
                // value type throws.
                extras.forEach { (k, v) -> if (v is Int) intent.putExtra(k, v) else intent.putExtra(k, v as String) }
                context.sendBroadcast(intent)
                // Runs the queued broadcast on the main looper, so the receiver finishes before
                // the server output is polled.
                shadowOf(Looper.getMainLooper()).idle()
                // No line within 10 seconds means nothing was posted, so send returns null.
                val json = JSONObject(lines.poll(10, TimeUnit.SECONDS) ?: return null)
                return json.keys().asSequence().associateWith(json::get)
            }

            val event = mapOf("codigo_tablet" to "T-01", "despliegue_id" to 7, "aplicacion" to "Notas",
                "package_name" to "com.example.notas", "version_name" to "2.1", "version_code" to 21)
            assertEquals(event + mapOf("estado" to "INSTALADO", "mensaje" to "Instalación silenciosa completada."),
                send(PackageInstaller.STATUS_SUCCESS, event))
            assertEquals(event + mapOf("estado" to "ERROR", "mensaje" to "Instalación silenciosa falló: sin espacio"),
                send(PackageInstaller.STATUS_FAILURE, event))
            // Without codigo_tablet no event reaches the server, so send times out to null.
            assertNull(send(PackageInstaller.STATUS_SUCCESS, event - "codigo_tablet"))
        } finally {
            // Stops the child server even when an assertion fails.
            server.destroy()
        }
    }

    @Test
    fun registersDeviceAdmin() {
        val intent = Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setPackage(context.packageName)
        // single() fails unless exactly one receiver in this package handles the enable action.
        val receiver = context.packageManager.queryBroadcastReceivers(intent, PackageManager.GET_META_DATA).single()
        assertEquals(android.Manifest.permission.BIND_DEVICE_ADMIN, receiver.activityInfo.permission)
        // Parses the policy file, as Android does when the admin is enabled.
        assertEquals(MyDeviceAdminReceiver::class.java.name, DeviceAdminInfo(context, receiver).receiverName)
    }
}
