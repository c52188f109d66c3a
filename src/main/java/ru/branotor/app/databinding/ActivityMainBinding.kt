/*
 * Inflates activity_main with no parent and looks up the web view, progress bar, pull-to-refresh
 * layout, offline screen and its reconnect button once, so callers reach them as typed properties.
 */
package ru.branotor.app.databinding

import android.view.LayoutInflater
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import ru.branotor.app.R

// binding для res/layout/activity_main.xml - то, что viewBinding сборки Android сгенерировал бы по id вьюшек
class ActivityMainBinding private constructor(val root: FrameLayout) {
    /**
     * Every lookup runs when the binding is built, and !! makes a missing id throw right then
     * instead of leaving a null property.
     */
    val myWebView: WebView = root.findViewById(R.id.myWebView)!!
    val myProgressBar: ProgressBar = root.findViewById(R.id.myProgressBar)!!
    val swipe: SwipeRefreshLayout = root.findViewById(R.id.swipe)!!
    val constraintNoInternet: ConstraintLayout = root.findViewById(R.id.constraintNoInternet)!!
    val btnReconnect: Button = root.findViewById(R.id.btnReconnect)!!

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityMainBinding =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false) as FrameLayout)
    }
}
