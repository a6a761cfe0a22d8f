/*
 * Shows one mail's text in a single styled Text.
 */
package com.veltenex.mira.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.veltenex.mira.data.Mail

/** 邮件正文：为空时显示预览，预览也为空时显示提示文字 */
@Composable
internal fun MailPreviewText(mail: Mail) {
    // Only body_text is trimmed; a non-blank preview is shown as it is.
    val body = mail.body_text.trim().ifBlank {
        mail.preview.ifBlank { "（这封邮件没有文字内容，可以在电脑上查看原件）" }
    }
    Text(body, color = C.ink, fontSize = 14.sp, lineHeight = 22.sp)
}
