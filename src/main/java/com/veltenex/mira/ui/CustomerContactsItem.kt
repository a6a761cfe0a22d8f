/*
 * Renders a customer's contacts as a lazy-list card: one ContactRow per contact, whose lambda
 * copies that email to the clipboard and reports it via onCopied, or else a status hint.
 */
package com.veltenex.mira.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.veltenex.mira.data.CustomerDetail

@Composable
internal fun LazyItemScope.CustomerContactsItem(
    detail: CustomerDetail,
    clip: ClipboardManager,
    onCopied: (String) -> Unit,
) {
    Card {
        Text("联系人", color = C.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        if (detail.contacts.isNotEmpty()) {
            detail.contacts.forEach { contact ->
                ContactRow(contact) {
                    // Copies before notifying, so the message matches what is on the clipboard.
                    clip.setText(AnnotatedString(contact.email))
                    onCopied("已复制 ${contact.email}")
                }
            }
        } else {
            // contacts_status is read only when the list is empty; values other than "finding" and
            // "locked" get the plain no-contacts text.
            when (detail.contacts_status) {
                "finding" -> Text("正在找这家公司的联系人，找到后会出现在这里", color = C.muted, fontSize = 13.sp)
                "locked" -> Text("这家评分不到 70 分，点「感兴趣」后 Mira 再找联系人（找到才扣积分）", color = C.muted, fontSize = 13.sp)
                else -> Text("还没有联系人", color = C.muted, fontSize = 13.sp)
            }
        }
    }
}
