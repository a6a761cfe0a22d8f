/*
 * Shows a full-screen dialog with a title row and a WebView that displays one bundled legal HTML
 * page. "privacy" selects the privacy title and page, and any other kind, such as "terms" or
 * "faq", selects the terms. Link taps are routed through LegalSheetWebViewClient. The close button
 * and a dismiss request both call onClose, so the caller decides whether the dialog stays shown.
 */
package com.veltenex.mira.ui

import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/** 法律页全屏对话框：内嵌 WebView 加载 assets/legal/{privacy|terms}.html。 */
@Composable
fun LegalSheet(kind: String, onClose: () -> Unit) {
    // Turning off the platform default width lets the dialog span the full screen width instead of
    // a narrower window.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(Modifier.fillMaxSize().background(C.card)) {
            // 头部：标题 + 关闭
            Row(
                Modifier.fillMaxWidth().padding(start = 18.dp, top = 6.dp, end = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    if (kind == "privacy") "隐私政策" else "用户协议",
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    color = C.ink,
                    modifier = Modifier.weight(1f),
                )
                TextButton(onClick = onClose) { Text("关闭") }
            }
            AndroidView(
                factory = { ctx ->
                    WebView(ctx).apply {
                        // Scripts, file access, content access and network loads are all turned
                        // off, but android_asset URLs still load because the file-access setting
                        // does not cover them.
                        settings.javaScriptEnabled = false
                        settings.allowFileAccess = false
                        settings.allowContentAccess = false
                        settings.blockNetworkLoads = true
                        webViewClient = LegalSheetWebViewClient(ctx)
                        loadUrl("file:///android_asset/legal/${if (kind == "privacy") "privacy" else "terms"}.html")
                    }
                },
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}
