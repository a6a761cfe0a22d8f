/*
 * Decides for each link tap whether the legal WebView navigates: returning false lets the WebView
 * load the URL, and returning true stops it.
 */
package com.veltenex.mira.ui

import android.content.Context
import android.content.Intent
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/** 法律页 WebView 路由：仅放行 assets/legal/ 下的文档；https 与 mailto 链接交给外部应用打开，其余一律拦截。 */
internal class LegalSheetWebViewClient(private val ctx: Context) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, req: WebResourceRequest): Boolean {
        val uri = req.url
        // If the path is null, the comparison with true fails, so that file URL falls through and
        // is blocked.
        if (uri.scheme == "file" && uri.path?.startsWith("/android_asset/legal/") == true) return false
        if (uri.scheme == "https" || uri.scheme == "mailto") {
            try {
                ctx.startActivity(Intent(Intent.ACTION_VIEW, uri))
            } catch (_: Throwable) { /* 没有可处理该链接的应用时忽略 */ }
        }
        // Every URL not let through above ends here, including https and mailto after the
        // hand-off, so the WebView itself does not navigate to it.
        return true
    }
}
