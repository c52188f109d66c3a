/*
 * Hosts a single web site inside a full-screen WebView and turns that view into a small app shell.
 * onCreate builds the start address from a push extra or a deep link path, stores the messaging
 * token as a cookie, configures the WebView's clients, downloads and link routing, then registers
 * a network callback. The no-internet screen, the progress bar and the Snackbar messages are all
 * driven by isOnline, which the page callbacks, the swipe-to-refresh, the reconnect button and the
 * network callback call again on each event. Cookies are flushed after each page load and on
 * pause, and the network callback is unregistered in onDestroy.
 */
package ru.branotor.app

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.app.DownloadManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.messaging.FirebaseMessaging

import ru.branotor.app.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity() {
    /**
     * Assigned first thing in onCreate; every other member reads views through it, so nothing may
     * touch it before setContentView.
     */
    lateinit var binding: ActivityMainBinding
    /**
     * Set only inside the token listener on success, or to a fixed text when Play services are
     * absent; reading it before either happens throws UninitializedPropertyAccessException.
     */
    lateinit var tokenForFirebase: String
    lateinit var tokenHmsFromThread: String
    /**
     * Whenever the token listener runs it sets this to "GMS", whether or not the token request
     * succeeded.
     */
    lateinit var tokenPushServiceType: String
    /**
     * Time of the last back press with no WebView history left; starting at 0 means the first such
     * press can never fall inside the 2000 ms exit window.
     */
    private var backPressedTime: Long = 0
    /**
     * Holds the registered callback so onDestroy can unregister the same instance; stays null
     * until onCreate registers it.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)


        // Only swaps the visible views; the page load below still goes ahead, so a later reconnect
        // can reveal it.
        if(!isOnline()){
            showNoInternetScreen()
        }

        // A missing extra makes Kotlin's nullable toString() return the text "null", which is why
        // the else-if below compares with that string instead of null.
        var myUrl : String = intent.getStringExtra("putExtraUrlPath").toString() // проверяем были ли получены доп данные из пуш уведомления с урл адреса
        if(intent.data != null){ // проверяем был ли произведен переход по deeplink или обычный (нет) запуск приложения
            // A deep link wins over a push extra; only the path of the incoming URI is kept, so
            // the host of the link is discarded.
            myUrl = intent.data?.path.toString() // получаем данные из deeplink
        }else if(myUrl == "null") { // проверяем получали ли мы что-то из пуш сообщения, текстовое значение, не null
            myUrl = "" // при обычном запуске приложения по логотипу - используем "кореневой" адрес
        }
        // Example: an extra "news/5" becomes "/news/5", while an empty value stays empty and loads
        // the site root.
        if (myUrl.isNotEmpty() && !myUrl.startsWith("/")) myUrl = "/$myUrl" // путь идет после "/", чтобы хост оставался нашим
        // Every source therefore ends up as a path appended to one fixed origin.
        myUrl = "https://branotor.example$myUrl"

        // The dialog is raised on every launch while notifications stay disabled for the app.
        if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            showRequestAlertDialog("Для работы приложения необходимо разрешение на получение уведомлений.")
        }


                ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 0)

                // если все успешно - получаем и сохраняем токен --------------------------------------------------
                if (isOnline()) {
                    // Without Play services no token is requested and a fixed text takes its
                    // place.
                    if (isGmsAvailable(this)){ // проверяем наличие на устройстве GMS
                        try{
                            // The listener runs asynchronously, so the cookie may be written after
                            // the first page request has already gone out.
                            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                                if (task.isSuccessful) {
                                    // task.result can still throw on a successful task; the
                                    // exception text is then used in place of the token.
                                    val token = try {
                                        task.result
                                    } catch(e : Exception) {
                                        e.toString()
                                    }
                                    tokenForFirebase = token

                                    tokenPushServiceType = "GMS"

                                    val cookieManager = CookieManager.getInstance()
                                    // The token reaches the site as a push_token cookie on the
                                    // start address, with path=/ so every page of that host
                                    // receives it.
                                    cookieManager.setCookie(myUrl, "push_token=${tokenForFirebase}; path=/")
                                } else {
                                    tokenPushServiceType = "GMS"
                                }
                            }
                        }catch (e : Exception) {
                            e.toString()
                        }

                    } else {
                        tokenForFirebase = "Not support GMS or HMS"
                    }

                }
                //------------------------------------------------------------------------------------------------


                // котлин-extensions
                fun View.show() {
                    this.visibility = VISIBLE
                }
                fun View.hide() {
                    this.visibility = GONE
                }

                // проверяем наличие экземпляра binding.myWebView - нужен для его дальнейшей корректной отработки
                if (binding.myWebView != null) {
                    val webSettings: WebSettings = binding.myWebView.getSettings() // получаем http-настройки вебВью
                    webSettings.javaScriptEnabled = true // поддержка JS-скриптов
                    webSettings.domStorageEnabled = true
                    webSettings.loadWithOverviewMode = true


                    // Downloads are handed to the system DownloadManager instead of being shown in
                    // the WebView.
                    binding.myWebView.setDownloadListener({ url, userAgent, contentDisposition, mimetype, contentLength ->
                        val uri = Uri.parse(url)
                        if (uri.scheme !in arrayOf("http", "https")) return@setDownloadListener // DownloadManager качает только http(s)
                        val request = DownloadManager.Request(uri)

                        val cookieManager = CookieManager.getInstance()
                        val cookies = cookieManager.getCookie(url)
                        // The WebView's cookies for that address are copied so the download
                        // request carries the same logged-in session.
                        request.addRequestHeader("Cookie", cookies) // загрузка идет в сессии пользователя
                        request.allowScanningByMediaScanner()
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED) //Notify client once download is completed!

                        val dm : DownloadManager =  getSystemService(DOWNLOAD_SERVICE) as DownloadManager;
                        dm.enqueue(request); // запускаем загрузку файла
                    })



                    // Replaced by the custom client assigned further down in this same block.
                    binding.myWebView.webViewClient = WebViewClient() // начальная загрузка
                    binding.myWebView.loadUrl(myUrl) // загрузка основного ресурса

                    // страховка: если WebViewClient не вызовет binding.myProgressBar.hide() - через 10 сек спрятать
                    Handler().postDelayed({
                        binding.myProgressBar.hide()
                    }, 10000)

                    // actions by swipe
                    binding.swipe.setOnRefreshListener {
                        // The spinner stays for a fixed 1000 ms, then the reload runs; the reload
                        // itself does nothing when offline.
                        binding.swipe.isRefreshing = true // запускаем кружок загрузки
                        val handler = Handler() // время для кружка загрузки
                        handler.postDelayed({
                            binding.swipe.isRefreshing = false // скрываем кружок загрузки
                            customReloadWebView() // перезагружаем вебВью
                        }, 1000) // время для кружка загрузки


                    }


                    // функция Progress Bar
                    binding.myWebView.webChromeClient = object : WebChromeClient() { // сменилось состояние загрузки
                        override fun onProgressChanged(view: WebView, progress: Int) {
                            // Any value below 100 re-shows the bar, so a new load started after a
                            // finished one brings it back.
                            if (progress == 100) {
                                binding.myProgressBar.hide() // скрываем
                            } else { // вместо setVisibility
                                binding.myProgressBar.show() // показываем progressBar
                            }
                        }
                    }


                    // если покинули страницу в процессе загрузки - спрятать прогресс-бар
                    binding.myWebView.webViewClient = object : WebViewClient() { // сменилось состояние загрузки


                        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                            super.onPageStarted(view, url, favicon);
                            // With a null view only the bar is shown; with a real view the
                            // connection is checked and the offline screen shown if needed.
                            if(view === null){ binding.myProgressBar.show() // если страница только начала грузиться, но девайс ушел в офлайн
                            }else{ // проверять есть ли связь
                                if(!isOnline()){ showNoInternetScreen() }
                            }
                        }

                        // проверяем есть ли связь перед каждым Update вебВью (клики, скриптом и т.п.)
                        override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
                            // Runs on every history change, including script-driven ones, so a
                            // lost connection is noticed without a full page load.
                            super.doUpdateVisitedHistory(view, url, isReload);
                            if(view != null) {
                                if(!isOnline()){ showNoInternetScreen() }
                            }
                        }

                        // зикрываем progress-bar, если страница была загружена
                        override fun onPageFinished(view: WebView?, url: String?) {
                            super.onPageFinished(view, url)
                            // Hides the bar at the end of each load, in addition to the progress
                            // callback.
                            binding.myProgressBar.hide()

                            val cookieManager = CookieManager.getInstance()

                            // Writes cookies, including the push_token one, to persistent storage
                            // after each page.
                            cookieManager.flush();
                        }

                        // обработка ошибки при загрузке
                        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                            super.onReceivedError(view, request, error)
                        }

                        // обработка ошибки при загрузке
                        override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String
                        ) {
                            // The offline screen is shown only when the failing address is the
                            // page itself and the error is the name-not-resolved text, so failed
                            // sub-resources are ignored.
                            super.onReceivedError(view, errorCode, description, failingUrl)
                            // в description возвращает ошибку, если url запроса, что мы передаем, возвращает ошибку ERR_NAME_NOT_RESOLVED
                            if(view.url == failingUrl && description == "net::ERR_NAME_NOT_RESOLVED"){
                                showNoInternetScreen()
                            }
                        }





                        // Always returns true, so the WebView never navigates on its own; ordinary
                        // addresses are reloaded through view.loadUrl at the end.
                        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean { // custom transitions for another pages
                            if (url.startsWith("tel:")) {
                                val intent = Intent(Intent.ACTION_DIAL, Uri.parse(url))
                                startActivity(intent)
                            } else if(url.contains("mailto:")){
                                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                view.context.startActivity(intent)
                            } else if(url.contains("tg:") || url.contains("whatsapp:")){
                                // ссылки tg: и whatsapp: не открываются
                            } else if(url.contains("whatsapp.com")){
                                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                view.context.startActivity(intent)
                            }else if (url.startsWith("intent://")) {
                                try {
                                    // Parsing or starting can fail on a malformed URI or when no
                                    // app handles it; the catch drops the link and keeps the page
                                    // as it is.
                                    val intent = restrictParsedIntent(Intent.parseUri(url, Intent.URI_INTENT_SCHEME))
                                    startActivity(intent)
                                } catch (e: Exception) {
                                    e.toString()
                                }
                            } else if (url.startsWith("sberpay://")) {

                                try {
                                    val intent = restrictParsedIntent(Intent.parseUri(url, Intent.URI_INTENT_SCHEME))
                                    startActivity(intent)
                                } catch (e: Exception) {
                                    e.toString()
                                }
                            }
                            else if (url.contains("https://t.me")) {
                                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                view.context.startActivity(intent)
                            } else if (url.contains("https://vk.com")) {
                                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                view.context.startActivity(intent)
                            } else {
                                // Everything unmatched stays inside the WebView.
                                view.loadUrl(url)
                            }
                            return true
                        }
                    }


                } // конец if { проверки на binding.myWebView

                    // check & start connection

                    var itWasDisconnected = 0
                    // 0 means connected, 1 means a disconnect was reported; the captured local var
                    // carries that state between callbacks.
                    itWasDisconnected = myCheckIsInternetOnline(itWasDisconnected)
                    var connectivityManager: ConnectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    // Every onAvailable or onLost feeds the last flag back in, so the restored
                    // message appears once after an outage.
                    connectivityManager.registerNetworkCallback(
                        NetworkRequest.Builder().build(),
                        object : ConnectivityManager.NetworkCallback() {
                            override fun onAvailable(network: Network) {
                                itWasDisconnected = myCheckIsInternetOnline(itWasDisconnected)
                            }

                            override fun onLost(network: Network) {
                                // isOnline checks the active network, so losing one network while
                                // another is active produces no message.
                                itWasDisconnected = myCheckIsInternetOnline(itWasDisconnected)
                            }
                        }.also { networkCallback = it })


                    // Reloads only when online; otherwise the offline screen stays.
                    binding.btnReconnect.setOnClickListener {
                        customReloadWebView()
                    }



    } // END OnCreate() ----------------------------------------------------------------------------


    // ссылки из веб-страницы открываются только как BROWSABLE, без явного компонента, селектора и выдачи прав на URI
    private fun restrictParsedIntent(intent: Intent): Intent {
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        intent.component = null
        intent.selector = null
        // Keeps every flag except the four URI grant flags: ACTIVITY_NEW_TASK plus
        // GRANT_READ_URI_PERMISSION comes out as ACTIVITY_NEW_TASK alone.
        intent.flags = intent.flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION or
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                Intent.FLAG_GRANT_PREFIX_URI_PERMISSION).inv()
        return intent
    }

    /**
     * Reloads the current address instead of the start address, then hides the offline screen
     * after 3000 ms, giving the load time to start first.
     */
    private fun customReloadWebView() {
        if(isOnline()) {
            binding.myWebView.loadUrl(binding.myWebView.getUrl().toString());
            val handler = Handler()
            handler.postDelayed({
                hideNoInternetScreen()
            }, 3000)
        }
    }

    /**
     * Both methods toggle the same two views in opposite directions, so exactly one of them is
     * visible.
     */
    private fun showNoInternetScreen(){
        binding.constraintNoInternet.visibility = VISIBLE
        binding.myWebView.visibility = GONE

    }

    private fun hideNoInternetScreen(){
        binding.constraintNoInternet.visibility = GONE
        binding.myWebView.visibility = VISIBLE
    }

    // функция повившейся ошибки
    private fun showErrorAlertDialog(messageText: String){
        // Builds a cancellable message box whose OK button only dismisses it.
        val builder = AlertDialog.Builder(this)
        builder.setMessage(messageText)
        builder.setPositiveButton("OK"){dialog, which->
        }
        builder.setCancelable(true)
        val alertDialog = builder.create()
        alertDialog.show()
    }

    // функция уведомлений
    private fun showRequestAlertDialog(messageText: String){
        // Shows the notification prompt; the positive button opens the notification settings
        // screen for this package.
        val builder = AlertDialog.Builder(this)
        builder.setMessage(messageText)
        builder.setPositiveButton("Разрешить"){dialog, which->
            var intent = Intent()
            // The settings action and its extras depend on the OS version; 5.0 to 7.1 take the
            // package and uid as plain string extras.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                //for Android 8.0 and above
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, builder.context.packageName)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                //for Android 5.0 to 7.1
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                intent.putExtra("app_package", builder.context.packageName)
                intent.putExtra("app_uid", builder.context.applicationInfo.uid )
            } else {
                //for Android 4.4 and lower
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                intent.addCategory(Intent.CATEGORY_DEFAULT)
                intent.setData(Uri.parse("package:" + builder.context.packageName))
            }
            builder.context.startActivity(intent)

        }
        // Refusing or cancelling shows the same short notice and leaves notifications off.
        builder.setNegativeButton("Отказать"){dialog, which->
            Toast.makeText(this, "Уведомления ОТКЛЮЧЕНЫ", Toast.LENGTH_SHORT).show()
        }
        builder.setOnCancelListener {
            Toast.makeText(this, "Уведомления ОТКЛЮЧЕНЫ", Toast.LENGTH_SHORT).show()
        }
        builder.setCancelable(true)
        val alertDialog = builder.create()
        alertDialog.show()
    }

    // показываем состояние интернет-соединения и возвращаем признак разрыва связи
    fun myCheckIsInternetOnline(itWasDisconnected : Int): Int {
        // Example: offline with input 0 shows the red message and returns 1; online with input 1
        // shows the green message and returns 0; online with input 0 shows nothing and returns 0.
        var myItWasDisconnected : Int = itWasDisconnected
        if (!isOnline()) {
            // LENGTH_INDEFINITE keeps the warning until another Snackbar replaces it, such as the
            // restored message below.
            Snackbar.make(binding.root, "НЕТ ИНТЕРНЕТ СОЕДИНЕНИЯ", Snackbar.LENGTH_INDEFINITE)
                .setTextColor(Color.WHITE)
                .setBackgroundTint(Color.RED)
                .show()

            myItWasDisconnected = 1

        } else {
            if(myItWasDisconnected == 1){
                Snackbar.make(binding.root, "СОЕДИНЕНИЕ ВОССТАНОВЛЕНО", Snackbar.LENGTH_LONG)
                    .setTextColor(Color.WHITE)
                    .setBackgroundTint(Color.parseColor("#00aa00"))
                    .show()

                myItWasDisconnected = 0
            }
        }
        return myItWasDisconnected
    }

    // функция проверки наличия интернет-соединения
    private fun isOnline(): Boolean {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Counts any active network as online, without checking that it actually reaches the
        // internet.
        return connectivityManager.activeNetworkInfo != null
    }

    // проверка наличия services "GMS" on user's device
    private fun isGmsAvailable(context: Context?): Boolean {
        // A null context yields false without calling Play services.
        val isAvailable = context != null && GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
        Log.i("MyLOG", "isGmsAvailable: $isAvailable")
        return isAvailable
    }

    // обработка кнопки «Назад»
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // When the current page is the local 404 asset, back steps two entries, so the entry
        // before the error page is skipped as well.
        if (binding.myWebView.canGoBack()) {
            if(binding.myWebView.url == "file:///android_asset/404.html"){
                binding.myWebView.goBack()
            }
            binding.myWebView.goBack()
        } else {
            // Example: a press at t=1000 shows the notice and stores 1000; a press at t=2500 exits
            // because 1000+2000 > 2500; a press at t=3500 would only show the notice again.
            if (backPressedTime + 2000 > System.currentTimeMillis()) {
                // Closes this activity together with every activity below it in the same task.
                finishAffinity()
            } else {
                Toast.makeText(applicationContext, "Нажмите еще раз для выхода", Toast.LENGTH_SHORT)
                    .show()
            }
            backPressedTime = System.currentTimeMillis()

        }
    }


    override fun onPause() {
        super.onPause()
        // Saves the WebView's cookies whenever the activity leaves the foreground.
        CookieManager.getInstance().flush()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Skipped when onCreate never registered the callback.
        networkCallback?.let { (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(it) }
    }
}
