/*
 * Readies each test in one call: it installs this JVM's keystore provider, a test WorkManager, a
 * fresh AndroidViewModel factory and an online network, and it patches HttpURLConnection's
 * JVM-wide method list, which setOnline alone can later flip.
 */
package com.dalvara.stubs.host

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.lifecycle.ViewModelProvider
import androidx.work.testing.WorkManagerTestInitHelper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.net.HttpURLConnection
import java.security.Security

/**
 * Host side of the device stand-ins (tests and the start command, never the app): install() in
 * each test's @Before, after Robolectric made the Application and before the app reads the
 * keystore or the network, registers the AndroidKeyStore provider and gives the default network
 * INTERNET and VALIDATED; setOnline(false) takes it away (registered callbacks hear onLost), so a
 * test runs offline. Robolectric resets the network after each test. WorkManager, which a device
 * starts from the manifest's InitializationProvider, is WorkManager's own test instance here: work
 * runs once its constraints are met through WorkManagerTestInitHelper.getTestDriver. A device's HTTP
 * stack sends PATCH (a supplier edit); the JDK's HttpURLConnection refuses it, so install() swaps its
 * allowed method "TRACE", which nothing here sends, for "PATCH" (argLine opens java.net for this).
 */
object HostStandIns {
    fun install() {
        val registered = Security.getProvider("AndroidKeyStore")
        if (registered?.javaClass != AndroidKeyStoreProvider::class.java) {
            // A provider left by another Robolectric sandbox holds that sandbox's classes.
            registered?.let { Security.removeProvider(it.name) }
            Security.addProvider(AndroidKeyStoreProvider())
        }
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication())
        // The factory of AndroidViewModels keeps the first Application it meets; each test has its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        setOnline(true)
        val methods = HttpURLConnection::class.java.getDeclaredField("methods").apply { isAccessible = true }.get(null) as Array<String>
        methods[methods.indexOfFirst { it == "TRACE" || it == "PATCH" }] = "PATCH"
    }

    fun setOnline(online: Boolean) {
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val shadow = shadowOf(manager)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (online) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        manager.allNetworks.forEach { shadow.setNetworkCapabilities(it, capabilities) }
        // Robolectric calls onAvailable or onLost on the registered default-network callbacks.
        shadow.setDefaultNetworkActive(online)
    }
}
