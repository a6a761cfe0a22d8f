/*
 * Renders either the inbox list or, when a mail is selected in the state, that mail's detail page
 * in place of the list. Both views are driven by UiState, and every user action goes out through
 * callbacks. Search text is fed back through onSearch and then read again from ui.inboxQuery.
 * Opening a mail and going back both go through onOpen, which is passed a mail id or null. The
 * draft button calls onDraft with the current mail.
 */
package com.veltenex.mira.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veltenex.mira.data.Mail

/** 收件箱列表页，或邮件详情页（传入 mail 时覆盖）。 */
@Composable
fun InboxScreen(
    ui: UiState,
    busy: Boolean,
    onMenu: () -> Unit,
    onSearch: (String) -> Unit,
    onOpen: (String?) -> Unit,
    onDraft: (Mail) -> Unit,
) {
    // A selected mail takes over the whole screen, and the return skips the list entirely. Back
    // calls onOpen(null), so the caller must clear ui.mail for the list to reappear.
    ui.mail?.let { mail ->
        MailPage(mail = mail, busy = ui.busy, onBack = { onOpen(null) }, onDraft = { onDraft(mail) })
        return
    }
    Column(Modifier.fillMaxSize().background(C.page)) {
        Column(Modifier.background(C.card)) {
            // The unread count is the sum of the per-key counts and falls back to 0 while the
            // inbox is null. For example, counts of 2 and 3 give a subtitle of 5 unread. A total
            // of 0 gives an empty subtitle.
            val unread = ui.inbox?.unread?.values?.sum() ?: 0
            PageBar("收件箱", onIcon = onMenu, trailing = if (unread > 0) "${unread} 封未读" else "")
            MailSearch(ui.inboxQuery, onSearch)
        }
        val inbox = ui.inbox
        // There are three states. A null inbox shows a spinner. An empty list shows a message that
        // depends on whether a search query is active. Anything else shows the list.
        when {
            inbox == null -> Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator(color = C.frame) }
            inbox.emails.isEmpty() -> Text(
                if (ui.inboxQuery.isBlank()) "还没有收到邮件。在电脑上的 Mira 里绑定发信邮箱后，客户的回信会出现在这里。" else "没有符合「${ui.inboxQuery}」的邮件",
                modifier = Modifier.padding(24.dp), color = C.muted, fontSize = 13.sp, lineHeight = 20.sp,
            )
            else -> LazyColumn(Modifier.windowInsetsPadding(WindowInsets.navigationBars), contentPadding = PaddingValues(start = 12.dp, top = 12.dp, end = 12.dp, bottom = 24.dp)) {
                // The whole inbox goes into a single lazy item, so all its rows are composed
                // together rather than one item per mail.
                item { MailItemContent(inbox, onOpen) }
                // The notice is appended once the list reaches 300 entries. Exactly 300 shows it,
                // while 299 does not.
                if (inbox.emails.size >= 300) item(content = InboxScreenSlots.newestOnlyNote)
            }
        }
    }
}

@Composable
private fun MailSearch(query: String, onSearch: (String) -> Unit) {
    // This is a controlled field. Its text is always the query passed in, so typing only shows up
    // if the caller stores what onSearch receives and passes it back.
    Row(
        Modifier
            .padding(start = 14.dp, end = 14.dp, bottom = 12.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(C.soft)
            .padding(horizontal = 12.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Outlined.Search, contentDescription = null, modifier = Modifier.size(18.dp), tint = C.muted)
        // No keyboardActions are set, so the keyboard's search key adds nothing beyond the
        // per-keystroke onValueChange calls.
        BasicTextField(
            value = query,
            onValueChange = onSearch,
            modifier = Modifier.padding(start = 8.dp).weight(1f).semantics(mergeDescendants = false) { contentDescription = "搜索邮件" },
            textStyle = TextStyle(color = C.ink, fontSize = 14.sp),
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            cursorBrush = SolidColor(C.ink),
            decorationBox = { inner ->
                Box {
                    // The placeholder is drawn in the same Box beneath the inner field and
                    // disappears as soon as the query has any character.
                    if (query.isEmpty()) Text("搜发件人、主题", color = C.muted, fontSize = 14.sp)
                    inner()
                }
            },
        )
        // The clear button exists only while there is text, and it resets the search by sending an
        // empty query through the same onSearch path.
        if (query.isNotEmpty()) Text(
            "×",
            modifier = Modifier.clip(CircleShape).clickable { onSearch("") }.padding(horizontal = 6.dp),
            color = C.muted,
            fontSize = 16.sp,
        )
    }
}

@Composable
internal fun MailRow(mail: Mail, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp)
            .semantics(mergeDescendants = false) {
                // The spoken label prefixes an unread marker only for unread mail. For example,
                // unread mail from A about B reads as the unread prefix followed by A：B.
                contentDescription = (if (mail.is_read) "" else "未读，") + "${mail.who}：${mail.subject}"
            },
        verticalAlignment = Alignment.Top,
    ) {
        Box(contentAlignment = Alignment.TopStart) {
            Initials(mail.who)                                        // 未读靠角标区分
            // The red dot is placed at the top-end corner of the initials and is drawn only for
            // unread mail.
            if (!mail.is_read) Box(Modifier.align(Alignment.TopEnd).size(9.dp).clip(CircleShape).background(C.crit))
        }
        Column(Modifier.padding(start = 12.dp).weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Unread mail is also marked by a bolder sender and subject and a darker subject
                // color. The sender takes the remaining width, so the time is never pushed off.
                Text(mail.who, color = C.ink, fontSize = 14.sp, fontWeight = if (mail.is_read) FontWeight.Medium else FontWeight.Bold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                Text(localTime(mail.received_at), color = C.muted, fontSize = 11.sp, modifier = Modifier.padding(start = 8.dp))
            }
            // Attachments add a clip prefix, and a blank subject is replaced by the no-subject
            // text. Both are cut to one line.
            Text((if (mail.has_attachments) "📎 " else "") + mail.subject.ifBlank { "（无主题）" },
                color = if (mail.is_read) C.ink2 else C.ink, fontSize = 13.sp,
                fontWeight = if (mail.is_read) FontWeight.Normal else FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 2.dp))
            // A blank preview is omitted rather than leaving an empty line. Otherwise it is capped
            // at two lines.
            if (mail.preview.isNotBlank()) Text(mail.preview, color = C.muted, fontSize = 12.sp, lineHeight = 17.sp,
                maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}

@Composable
private fun MailPage(mail: Mail, busy: Boolean, onBack: () -> Unit, onDraft: () -> Unit) {
    Column(Modifier.fillMaxSize().background(C.page)) {
        Box(Modifier.background(C.card)) {
            // The title uses the same no-subject fallback as the list rows, so a blank subject
            // reads the same in both places.
            PageBar(mail.subject.ifBlank { "（无主题）" }, Icons.AutoMirrored.Filled.ArrowBack, "返回收件箱", false, onBack, "")
        }

        // 与底部起草动作解耦滚动，长邮件仍能完整阅读。
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Only the LazyColumn takes the weight, so the draft bar below keeps its full height
            // however long the mail is.
            item { MailDetail(mail) }
        }
        // 底部：触发起草
        Column(Modifier.fillMaxWidth().background(C.card).windowInsetsPadding(WindowInsets.navigationBars).padding(horizontal = 16.dp, vertical = 12.dp)) {
            // While busy, the button is grayed, and clickable(enabled = false) keeps onDraft from
            // firing. The spoken label stays the draft action in both states, even though the
            // visible text changes.
            Text(
                if (busy) "Mira 正在忙，等这轮说完再起草" else "✦ 让 Mira 起草回复",
                modifier = Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(if (busy) C.muted else C.frame)
                    .clickable(enabled = !busy, onClick = onDraft)
                    .padding(vertical = 14.dp).semantics(mergeDescendants = false) { contentDescription = "让 Mira 起草回复" },
                color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
            )
            // This hint sits under the button in both states.
            Text("Mira 起草好以后会弹出发邮件卡片，你看过、改好再发", modifier = Modifier.padding(top = 6.dp).align(Alignment.CenterHorizontally),
                color = C.muted, fontSize = 11.5.sp)
        }
    }
}

/** The opened mail: sender, recipient, time, then the whole text. */
@Composable
private fun MailDetail(mail: Mail) {
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(C.card).padding(16.dp)) {
        Text(mail.who, color = C.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Text(listOf(mail.from_email, mail.to_email).filter { it.isNotBlank() }.joinToString(" → ") + " · " + localTime(mail.received_at),
            Modifier.padding(top = 2.dp, bottom = 12.dp), color = C.muted, fontSize = 12.sp)
        Text(mail.body_text.ifBlank { mail.preview }, color = C.ink, fontSize = 14.sp, lineHeight = 22.sp)
    }
}
