/*
 * Drives MainActivity under Robolectric and checks its behaviour through the shadows of the views
 * and system services it touches. Each test launches a fresh activity with start(), which first
 * sets the shadow connectivity state, then reaches into the view binding, calls WebView client
 * callbacks directly and advances the main looper with later() to run the delayed work the
 * activity posts. Network state belongs to the shadow ConnectivityManager, so flipping it mid-test
 * changes what the activity sees the next time it checks. Cookies live in the shared
 * CookieManager, and toasts and dialogs are read from the latest one recorded.
 */
package ru.branotor.app

import android.Manifest
import android.app.DownloadManager
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.provider.Settings
import android.util.Pair
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Base URL the activity is expected to load; every path assertion below is built on it.
     */
    private val site = "https://branotor.example"
    private val app get() = RuntimeEnvironment.getApplication()
    private val connectivity get() = shadowOf(app.getSystemService(ConnectivityManager::class.java))

    /**
     * Offline means no active network at all (null), not a disconnected one; online is a connected
     * Wi-Fi network.
     */
    private fun network(on: Boolean) = connectivity.setActiveNetworkInfo(if (!on) null else
        ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))

    private fun start(intent: Intent = Intent(Intent.ACTION_MAIN), online: Boolean = true): MainActivity {
        network(online)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // Launch-time starts, such as the permission and settings flows, are dropped here so
        // nextStartedActivity only returns what the test itself triggers.
        shadowOf(activity).clearNextStartedActivities()
        return activity
    }

    /**
     * Runs everything posted to the main looper within the given number of seconds, which is how
     * the activity's delayed hides and reloads are reached.
     */
    private fun later(seconds: Long) = ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS)
    private fun MainActivity.loaded() = shadowOf(binding.myWebView).lastLoadedUrl
    private fun MainActivity.offlineScreen() = binding.constraintNoInternet.visibility == View.VISIBLE
    private fun MainActivity.follow(url: String) = binding.myWebView.webViewClient.shouldOverrideUrlLoading(binding.myWebView, url)
    /**
     * The snackbar lives in the window's decor view rather than in the binding root, so the lookup
     * starts from rootView; null means no snackbar is showing.
     */
    private fun MainActivity.snackbar() =
        binding.root.rootView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()

    @Test
    fun launchLoadsTheSiteAndTracksProgress() {
        val activity = start()
        val web = activity.binding.myWebView
        assertEquals(site, activity.loaded())
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled && web.settings.loadWithOverviewMode)
        val bar = activity.binding.myProgressBar
        // After the initial load settles the bar is hidden; it only shows while progress is below
        // 100.
        later(10)
        assertEquals(View.GONE, bar.visibility)
        web.webChromeClient!!.onProgressChanged(web, 50)
        assertEquals(View.VISIBLE, bar.visibility)
        web.webChromeClient!!.onProgressChanged(web, 100)
        assertEquals(View.GONE, bar.visibility)
        // A page finishing hides the bar even when the last reported progress was 50.
        web.webChromeClient!!.onProgressChanged(web, 50)
        web.webViewClient.onPageFinished(web, site)
        assertEquals(View.GONE, bar.visibility)
    }

    @Test
    fun deepLinkResolvesToTheAppAndOpensItsPath() {
        // Resolution goes through the manifest intent filter, so this fails if the activity stops
        // accepting browsable links to the site.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("$site/some/path")).addCategory(Intent.CATEGORY_BROWSABLE)
        assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(link, 0)!!.activityInfo.name)
        assertEquals("$site/some/path", start(link).loaded())
    }

    @Test
    fun pushPathOpensItsPage() {
        assertEquals("$site/some/path", start(Intent(Intent.ACTION_MAIN).putExtra("putExtraUrlPath", "/some/path")).loaded())
        // A path without a leading slash still lands under the site host: "@other.example" becomes
        // a path segment, not a user-info prefix that could redirect to another host.
        assertEquals("$site/@other.example", start(Intent(Intent.ACTION_MAIN).putExtra("putExtraUrlPath", "@other.example")).loaded())
    }

    @Test
    fun withoutPlayServicesThereIsNoToken() {
        // Robolectric provides no Play services, so the token field holds this fallback text.
        assertEquals("Not support GMS or HMS", start().tokenForFirebase)
    }

    @Test
    fun pushTokenBecomesTheSiteCookieOrOnlyTheServiceTypeWhenItFails() {
        val gms = Mockito.mock(GoogleApiAvailability::class.java)
        val messaging = Mockito.mock(FirebaseMessaging::class.java)
        Mockito.`when`(gms.isGooglePlayServicesAvailable(Mockito.any(Context::class.java))).thenReturn(ConnectionResult.SUCCESS)
        // The static mocks are closed by use, so getInstance() returns the real classes again
        // after this block.
        Mockito.mockStatic(GoogleApiAvailability::class.java).use { gmsStatic ->
            Mockito.mockStatic(FirebaseMessaging::class.java).use { messagingStatic ->
                gmsStatic.`when`<GoogleApiAvailability> { GoogleApiAvailability.getInstance() }.thenReturn(gms)
                messagingStatic.`when`<FirebaseMessaging> { FirebaseMessaging.getInstance() }.thenReturn(messaging)

                // later(1) lets the task's listener run on the main looper; a failed token still
                // records the service type but sets no cookie.
                Mockito.`when`(messaging.token).thenReturn(Tasks.forException(Exception("no token")))
                val failed = start()
                later(1)
                assertEquals("GMS", failed.tokenPushServiceType)
                assertNull(CookieManager.getInstance().getCookie(site))

                Mockito.`when`(messaging.token).thenReturn(Tasks.forResult("t0k"))
                val activity = start()
                later(1)
                assertEquals("t0k", activity.tokenForFirebase)
                // The token reaches the site as a push_token cookie, which the page can read on
                // its next request.
                assertEquals("push_token=t0k", CookieManager.getInstance().getCookie(site))
            }
        }
    }

    @Test
    fun noInternetScreenShowsOfflineAndOnItsOwnPageNameError() {
        val offline = start(online = false)
        assertTrue(offline.offlineScreen())
        assertEquals(View.GONE, offline.binding.myWebView.visibility)

        val activity = start()
        val web = activity.binding.myWebView
        assertFalse(activity.offlineScreen())
        // An error on a subresource leaves the page visible; only a failure of the site URL itself
        // switches to the offline screen.
        web.webViewClient.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", "$site/other.js")
        assertFalse(activity.offlineScreen())
        web.webViewClient.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", site)
        assertTrue(activity.offlineScreen())

        val later = start()
        network(false)
        // Network is checked again whenever a page starts loading, not only at launch.
        later.binding.myWebView.webViewClient.onPageStarted(later.binding.myWebView, site, null)
        assertTrue(later.offlineScreen())

        val history = start()
        network(false)
        // History updates, such as in-page navigation, also trigger the check.
        history.binding.myWebView.webViewClient.doUpdateVisitedHistory(history.binding.myWebView, site, false)
        assertTrue(history.offlineScreen())
    }

    @Test
    fun reconnectReloadsWhenOnlineAndDoesNothingOffline() {
        val activity = start(online = false)
        shadowOf(activity.binding.myWebView).pushEntryToHistory("$site/page")
        // Offline, the reconnect button neither reloads nor hides the screen: loaded() still
        // returns the URL of the launch-time load.
        activity.binding.btnReconnect.performClick()
        later(3)
        assertTrue(activity.offlineScreen())
        assertEquals(site, activity.loaded())

        network(true)
        activity.binding.btnReconnect.performClick()
        // Online, reconnect reloads the web view's current history entry at once.
        assertEquals("$site/page", activity.loaded())
        later(2)
        // The offline screen stays up for between two and three seconds after the reload before
        // the web view is shown again.
        assertTrue(activity.offlineScreen())
        later(1)
        assertFalse(activity.offlineScreen())
        assertEquals(View.VISIBLE, activity.binding.myWebView.visibility)
    }

    @Test
    fun pullToRefreshSpinsForASecondThenReloads() {
        val activity = start(online = false)
        network(true)
        val swipe = activity.binding.swipe
        // SwipeRefreshLayout offers no getter for its listener, so the private field is read by
        // reflection to fire the same refresh a pull would.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertTrue(swipe.isRefreshing)
        later(1)
        // The spinner stops after one second; the reload that hides the offline screen has run by
        // four seconds.
        assertFalse(swipe.isRefreshing)
        later(3)
        assertFalse(activity.offlineScreen())
    }

    @Test
    fun snackbarsTellOfALostAndARestoredConnection() {
        val activity = start()
        // Exactly one network callback is registered per running activity.
        val callback = connectivity.networkCallbacks.single()
        val wifi = ShadowNetwork.newInstance(1)
        callback.onAvailable(wifi)
        ShadowLooper.idleMainLooper()
        // A network becoming available without a prior loss shows no snackbar.
        assertNull(activity.snackbar())
        network(false)
        callback.onLost(wifi)
        ShadowLooper.idleMainLooper()
        assertEquals("НЕТ ИНТЕРНЕТ СОЕДИНЕНИЯ", activity.snackbar())
        network(true)
        callback.onAvailable(wifi)
        ShadowLooper.idleMainLooper()
        assertEquals("СОЕДИНЕНИЕ ВОССТАНОВЛЕНО", activity.snackbar())
        Robolectric.buildActivity(MainActivity::class.java).setup().destroy()
        // Creating and destroying a second activity leaves only the first one's callback
        // registered, so each activity unregisters its own on destroy.
        assertEquals(callback, connectivity.networkCallbacks.single())
    }

    @Test
    fun linksOpenOutsideAreIgnoredOrLoadInTheWebView() {
        val activity = start()
        val started = shadowOf(activity)
        // tel links are handled (true) by opening the dialer with ACTION_DIAL.
        assertTrue(activity.follow("tel:+70000000000"))
        assertEquals(Intent.ACTION_DIAL, started.nextStartedActivity.action)
        for (url in listOf("mailto:a@branotor.example", "https://api.whatsapp.com/send", "https://t.me/branotor", "https://vk.com/branotor")) {
            activity.follow(url)
            // Mail, messenger and social links are started as outside activities carrying the same
            // URL as data.
            assertEquals(url, started.nextStartedActivity.dataString)
        }
        activity.follow("tg://resolve?domain=x")
        activity.follow("whatsapp://send")
        // The bare messenger schemes start nothing and are not loaded into the web view either,
        // which still shows the site.
        assertNull(started.nextStartedActivity)
        assertEquals(site, activity.loaded())
        activity.follow("$site/catalog")
        // Links on the site itself stay inside the web view.
        assertEquals("$site/catalog", activity.loaded())
    }

    @Test
    fun parsedIntentLinksStartOnlyAsBrowsableAndAMalformedOneIsIgnored() {
        val activity = start()
        val started = shadowOf(activity)
        // The parsed intent asks for an explicit component, a selector and launch flags; none of
        // them may survive.
        activity.follow("intent://pay#Intent;scheme=bank;component=com.other/.Secret;launchFlags=0x11;" +
            "SEL;action=android.intent.action.SEND;end")
        val intent = started.nextStartedActivity
        assertEquals("bank://pay", intent.dataString)
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE))
        assertNull(intent.component)
        assertNull(intent.selector)
        // The requested launch flags are dropped, leaving only FLAG_EXCLUDE_STOPPED_PACKAGES, and
        // BROWSABLE is added, so only apps that accept browser links can receive it.
        assertEquals(Intent.FLAG_EXCLUDE_STOPPED_PACKAGES, intent.flags)
        activity.follow("sberpay://invoicing/v2?orderId=1")
        // Other non-web schemes are started as they stand with the URL as data.
        assertEquals("sberpay://invoicing/v2?orderId=1", started.nextStartedActivity.dataString)
        // An extra with no value makes the intent URI unparseable; nothing starts and the activity
        // does not crash.
        activity.follow("intent://broken#Intent;scheme=x;S.key;end")
        assertNull(started.nextStartedActivity)
    }

    @Test
    fun downloadsGoToTheDownloadManager() {
        val activity = start()
        val listener = shadowOf(activity.binding.myWebView).downloadListener
        CookieManager.getInstance().setCookie(site, "session=s1")
        // A data: URL is not handed to the download manager, so only the PDF counts as a request
        // below.
        listener.onDownloadStart("data:text/plain,hi", "", "", "text/plain", 2)
        listener.onDownloadStart("$site/file.pdf", "", "", "application/pdf", 1)
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        assertEquals(1, downloads.requestCount)
        val request = shadowOf(downloads.getRequest(0))
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, request.notificationVisibility)
        // The site's cookies are copied into the download request so the server sees the same
        // session as the web view.
        assertEquals(listOf(Pair.create("Cookie", "session=s1")), request.requestHeaders)
    }

    @Test
    fun notificationDialogOpensSettingsOrWarnsWhenRefused() {
        start()
        // With notifications enabled no dialog appears at launch.
        assertNull(ShadowDialog.getLatestDialog())
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        val activity = start()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.action)
        // The positive button opens this app's notification settings page, identified by the
        // package extra.
        assertEquals(app.packageName, settings.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        for (refuse in listOf({ start(); (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick() },
                              { start(); ShadowDialog.getLatestDialog().cancel() })) {
            // Reset first so the latest toast comes from this refusal and not from the previous
            // pass.
            ShadowToast.reset()
            refuse()
            ShadowLooper.idleMainLooper()
            // Both the negative button and dismissing the dialog produce the same warning toast.
            assertEquals("Уведомления ОТКЛЮЧЕНЫ", ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun storagePermissionIsAskedAtStart() {
        val asked = shadowOf(start()).lastRequestedPermission
        // Storage permission is requested during launch without any download being started.
        assertTrue(asked.requestedPermissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE))
    }

    @Test
    @Config(instrumentedPackages = ["ru.branotor.app"]) // System.currentTimeMillis() идет по часам Robolectric, с нуля
    fun backGoesBackPastTheErrorPageThenAsksTwiceWithinTwoSecondsToExit() {
        val activity = start()
        val web = activity.binding.myWebView
        for (url in listOf(site, "$site/page", "file:///android_asset/404.html")) shadowOf(web).pushEntryToHistory(url)
        activity.onBackPressed()
        // Going back from the local error page lands on the site root rather than stopping on the
        // error page.
        assertEquals(site, web.url)

        // Each three-second wait puts the next press more than two seconds after the previous one,
        // so only the final back-to-back pair closes the activity.
        later(3)
        activity.onBackPressed()
        assertEquals("Нажмите еще раз для выхода", ShadowToast.getTextOfLatestToast())
        later(3)
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
