/*
 * Shows a Material 3 alert dialog for an UpdateInfo value, where the confirm button calls onGet
 * and the later button calls onLater. When must is true the later button is left out, but
 * onDismissRequest still calls onLater, so a dismissal outside the buttons reaches the caller
 * either way.
 */
package com.veltenex.mira.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 有新版本弹窗：版本号 + 改动点 +「去下载」按钮 +「以后再说」。
 * 强制更新时没有「以后再说」按钮。
 */
@Composable
fun UpdateDialog(u: UpdateInfo, onGet: () -> Unit, onLater: () -> Unit) {
    AlertDialog(
        onDismissRequest = onLater,
        confirmButton = {
            TextButton(onClick = onGet) { Text("去下载") }
        },
        dismissButton = if (u.must) null else {
            { TextButton(onClick = onLater) { Text("以后再说") } }
        },
        title = {
            Text(
                "Mira 有新版本 ${u.version}",
                fontSize = 17.sp, fontWeight = FontWeight.Bold,
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Only forced updates get this extra warning line, placed above the notes.
                if (u.must) {
                    Text(
                        "这个版本太旧了，更新后才能继续用。",
                        color = C.frame, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                    )
                }
                // At most the first eight notes are listed: a list of ten shows eight lines, and
                // an empty list shows none.
                u.notes.take(8).forEach { note ->
                    Text("· $note", fontSize = 13.sp, lineHeight = 19.sp)
                }
                // This install hint always appears last, whatever the notes hold.
                Text(
                    "点「去下载」后用浏览器下载安装包，下载完点开安装即可，聊天记录和设置都会保留。",
                    color = C.muted, fontSize = 12.sp, lineHeight = 17.sp,
                )
            }
        },
    )
}
