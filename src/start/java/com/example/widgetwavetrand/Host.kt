/*
 * The host's part of a run in Robolectric, shared by the start and the tests: what a device and
 * its launcher would do around the app. start installs the stand-ins of stubs/ (the keystore
 * provider and the local server) and initialises WorkManager for the application, as the
 * manifest's startup provider does on a device (Robolectric creates no content providers). place
 * binds a widget instance and delivers the broadcasts a launcher sends; awaitWork idles the main
 * looper until the queued one-time work has run.
 */
package com.example.widgetwavetrand

import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkQuery
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.close
import com.example.widgetwavetrand.stubs.StubKeyStore
import com.example.widgetwavetrand.stubs.StubServer
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.security.Security
import kotlin.concurrent.thread
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

object Host {
    private var server: StubServer? = null
    private var nextId = 1

    val app: Application get() = RuntimeEnvironment.getApplication()

    fun start() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(StubKeyStore())
        startServer()
        // The device's network is up: Robolectric's default one lacks the capabilities that
        // WorkManager's network constraint checks.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, Configuration.Builder().build()))
    }

    fun stop() {
        // Lets the queued WorkManager operations finish before its database closes.
        awaitWork(2_000)
        stopServer()
        WorkManagerImpl.getInstance()?.close()
        WorkManagerImpl.setDelegate(null)
    }

    fun startServer() {
        server = StubServer(File(System.getProperty("stub.data")))
    }

    fun stopServer() {
        server?.stop()
        server = null
    }

    /**
     * Runs fetch on another thread while the hosts take its connection and never answer, calls
     * look while the request waits, then drops the connection so that the fetch fails.
     */
    fun whileFetching(fetch: () -> Unit, look: () -> Unit) {
        stopServer()
        val silent = ServerSocket(443, 0, InetAddress.getLoopbackAddress()).apply { soTimeout = 15_000 }
        val running = thread { fetch() }
        try {
            silent.use { it.accept().use { look() } }
        } finally {
            running.join()
        }
        startServer()
    }

    /** Binds a new instance, then sends what a launcher sends: ENABLED for the first, UPDATE. */
    fun place(provider: Class<out AppWidgetProvider>): Int {
        val manager = AppWidgetManager.getInstance(app)
        val component = ComponentName(app, provider)
        val first = manager.getAppWidgetIds(component).isEmpty()
        val id = nextId++
        shadowOf(manager).bindAppWidgetId(id, component)
        if (first) broadcast(provider, AppWidgetManager.ACTION_APPWIDGET_ENABLED)
        broadcast(provider, AppWidgetManager.ACTION_APPWIDGET_UPDATE, id)
        return id
    }

    /** Stores new size options, then tells the provider as the system does after a resize. */
    fun resize(provider: Class<out AppWidgetProvider>, id: Int, options: Bundle) {
        AppWidgetManager.getInstance(app).updateAppWidgetOptions(id, options)
        broadcast(provider, AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED, id, options)
    }

    fun broadcast(provider: Class<out AppWidgetProvider>, action: String, id: Int? = null, options: Bundle? = null) {
        val intent = Intent(action).setComponent(ComponentName(app, provider))
        if (id != null) {
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id))
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        }
        if (options != null) intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options)
        app.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Waits, at most the timeout, while one-time work is running or due. */
    fun awaitWork(timeoutMillis: Long = 20_000) {
        val query = WorkQuery.fromStates(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING, WorkInfo.State.BLOCKED)
        val deadline = System.currentTimeMillis() + timeoutMillis
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            val busy = WorkManagerImpl.getInstance(app).getWorkInfos(query).get().any {
                it.periodicityInfo == null &&
                    (it.state != WorkInfo.State.ENQUEUED || it.nextScheduleTimeMillis <= System.currentTimeMillis())
            }
            if (!busy) break
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The widget as the launcher shows it: the view its last RemoteViews built. */
    fun widget(id: Int): View = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id)

    fun text(view: View, id: Int): String = view.findViewById<TextView>(id).text.toString()
}
