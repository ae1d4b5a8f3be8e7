/*
 * The application under Robolectric, which plays Android here. At process start it does what the
 * device does before Application.onCreate: it offers the device's AndroidKeyStore, which
 * Robolectric lacks (a stand-in that keeps AES keys in memory), names the app's process, counts a
 * boot, reports a connected and validated network, and installs the content providers that the
 * manifest declares, so that Firebase and WorkManager start as they do on a device.
 */
package ua.callatix.pwa.parity

import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ContentProvider
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Process
import android.provider.Settings
import android.security.keystore.KeyGenParameterSpec
import androidx.startup.AppInitializer
import androidx.work.impl.WorkManagerImpl
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

class AndroidHost : Application() {
    override fun onCreate() {
        Security.removeProvider(KEYSTORE)
        Security.addProvider(KeyStoreStandIn())
        applicationInfo.processName = packageName
        Settings.Global.putInt(contentResolver, Settings.Global.BOOT_COUNT, 1)
        // Robolectric's credential service never answers; this device has none, so sign-in hears
        // from the credential library that no provider is there, as such a device answers.
        Shadow.extract<ShadowContextImpl>(baseContext).removeSystemService(Context.CREDENTIAL_SERVICE)
        val connectivity = getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true),
        )
        shadowOf(connectivity).setNetworkCapabilities(
            connectivity.activeNetwork,
            ShadowNetworkCapabilities.newInstance().apply {
                shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            },
        )
        // A new process has started nothing yet; tests run one after another in this JVM.
        listOf(WorkManagerImpl::class.java to "sDefaultInstance", WorkManagerImpl::class.java to "sDelegatedInstance",
            AppInitializer::class.java to "sInstance", FirebaseMessaging::class.java to "store").forEach { (type, name) ->
            type.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        FirebaseApp.clearInstancesForTest()
        packageManager.getPackageInfo(packageName, PackageManager.GET_PROVIDERS).providers.orEmpty()
            .sortedByDescending { it.initOrder }
            .forEach {
                @Suppress("UNCHECKED_CAST")
                Robolectric.setupContentProvider(Class.forName(it.name) as Class<ContentProvider>, it.authority)
            }
        // As on a device, starting an activity that nothing installed handles fails; the system's
        // permission dialog and share sheet are installed.
        shadowOf(this).checkActivities(true)
        mapOf(
            packageManager.permissionControllerPackageName to PackageManager.ACTION_REQUEST_PERMISSIONS,
            "android" to Intent.ACTION_CHOOSER,
        ).forEach { (system, action) ->
            val component = ComponentName(system, "$system.SystemActivity")
            shadowOf(packageManager).addActivityIfNotPresent(component)
            shadowOf(packageManager).addIntentFilterForActivity(component, IntentFilter(action).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        }
        // The launcher knows the app's widget providers from its manifest.
        packageManager.queryBroadcastReceivers(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(packageName), 0).forEach {
            val info = AppWidgetProviderInfo().apply { provider = ComponentName(packageName, it.activityInfo.name) }
            shadowOf(AppWidgetManager.getInstance(this)).addInstalledProvider(info)
            shadowOf(AppWidgetManager.getInstance(this)).addInstalledProvidersForProfile(Process.myUserHandle(), info)
        }
        super.onCreate()
    }

    class KeyStoreStandIn : Provider(KEYSTORE, "1.0", "The device's key store for AES keys, in memory") {
        init {
            put("KeyStore.$KEYSTORE", Store::class.java.name)
            put("KeyGenerator.AES", Generator::class.java.name)
        }
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases() = Collections.enumeration(keys.keys)
        override fun engineContainsAlias(alias: String) = alias in keys
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = alias in keys
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    /** Makes a 256-bit AES key and keeps it in the store under the spec's alias. */
    class Generator : KeyGeneratorSpi() {
        private var alias: String? = null
        override fun engineInit(random: SecureRandom?) = Unit
        override fun engineInit(keysize: Int, random: SecureRandom?) = Unit
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            alias = (params as KeyGenParameterSpec).keystoreAlias
        }
        override fun engineGenerateKey(): SecretKey =
            SecretKeySpec(ByteArray(32).also(SecureRandom()::nextBytes), "AES").also { key -> alias?.let { keys[it] = key } }
    }

    companion object {
        private const val KEYSTORE = "AndroidKeyStore"
        private val keys = Collections.synchronizedMap(mutableMapOf<String, SecretKey>())
    }
}
