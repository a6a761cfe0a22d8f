/*
 * Builds the side drawer's content: a brand header, a new-conversation row, three page rows, a
 * scrollable conversation list split into two groups, and an account bar. HistoryDrawer reads
 * everything from one UiState and reports each tap through its callback parameters, so the page,
 * the open conversation and the list all stay with the caller. Its only local state is whether the
 * account dialog is showing. NavRow, Section and ConvItem are private row builders, and ConvItem
 * derives its glyph, title and badge from the Conversation alone.
 */
package com.veltenex.mira.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.MailOutline
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veltenex.mira.data.Conversation

/**
 * 左侧抽屉：品牌 / 新对话 / 三个导航项 / 会话分组列表 / 底部账号条。
 */
@Composable
fun HistoryDrawer(
    ui: UiState,
    onOpen: (Conversation) -> Unit,
    onNew: () -> Unit,
    onPage: (Page) -> Unit,
    onSignOut: () -> Unit,
    hooks: AccountHooks = AccountHooks(),
) {
    // Held with remember, so the flag survives recomposition but resets whenever the drawer leaves
    // composition.
    var showAccount by remember { mutableStateOf(false) }
    if (showAccount) {
        // The first argument is true only when the user's role is exactly "owner", and it is false
        // when no user is signed in; sign-out and password change are passed through unchanged.
        AccountDialog(
            ui.user?.role == "owner",
            { showAccount = false },
            onSignOut,
            hooks.changePassword,
            {
                // The dialog flag is cleared before hooks.delete runs, so the dialog is gone from
                // the next composition whatever delete then does.
                showAccount = false
                hooks.delete(it)
            },
        )
    }

    // 非普通对话（kind != "chat"）单独成组
    val (special, chats) = ui.convs.partition { it.kind != "chat" }

    ModalDrawerSheet(
        drawerContainerColor = C.card,
        drawerShape = RoundedCornerShape(topEnd = 20.dp, bottomEnd = 20.dp),
        modifier = Modifier.widthIn(max = 310.dp),
    ) {
        // —— 顶部品牌
        Row(
            Modifier.padding(start = 20.dp, end = 20.dp, top = 14.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier.size(32.dp).clip(RoundedCornerShape(10.dp)).background(C.frame),
                contentAlignment = Alignment.Center,
            ) { Text("M", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold) }
            Text("MIRA", Modifier.padding(start = 10.dp), color = C.ink, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
        }

        // "New conversation" is an action rather than a page, so it is never drawn as selected.
        NavRow(Icons.Outlined.Edit, "新对话", selected = false, onClick = onNew)
        // Each page row is highlighted only when ui.page equals its own Page, so at most one of
        // the three is selected.
        NavRow(Icons.Outlined.Person, "客户池", ui.page == Page.Pool) { onPage(Page.Pool) }
        NavRow(Icons.Outlined.MailOutline, "收件箱", ui.page == Page.Inbox) { onPage(Page.Inbox) }
        NavRow(Icons.Outlined.Email, "邮件情况", ui.page == Page.Mail) { onPage(Page.Mail) }

        HorizontalDivider(color = C.line, modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp))

        // —— 会话分组列表
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // The starred header, its items and the trailing spacer appear only if some
            // conversation has a kind other than "chat". The recent header below is always shown.
            if (special.isNotEmpty()) {
                item { Section("星标会话") }
                // Both groups share one LazyColumn, so conversation ids must be unique across
                // them. An item is active only on the chat page: with ui.page == Page.Pool, no row
                // is highlighted even when ui.open is set.
                items(special, key = { it.id }) { c -> ConvItem(c, active = ui.page == Page.Chat && c.id == ui.open?.id) { onOpen(c) } }
                item { Spacer(Modifier.height(8.dp)) }
            }
            item { Section("最近会话") }
            // The placeholder depends only on the chat group, so it still shows when starred
            // conversations exist but no plain chats do.
            if (chats.isEmpty()) item { Text("暂无会话", color = C.muted, fontSize = 12.sp, modifier = Modifier.padding(10.dp)) }
            items(chats, key = { it.id }) { c -> ConvItem(c, active = ui.page == Page.Chat && c.id == ui.open?.id) { onOpen(c) } }
        }

        HorizontalDivider(color = C.line)

        // —— 底部账号条
        Row(
            Modifier.fillMaxWidth().padding(start = 20.dp, end = 8.dp, top = 10.dp, bottom = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With no user, email is empty and take(1) yields "", so the avatar circle stays blank
            // and the text row is empty.
            val email = ui.user?.email.orEmpty()
            Box(
                Modifier.size(34.dp).clip(CircleShape).background(C.soft),
                contentAlignment = Alignment.Center,
            ) { Text(email.take(1).uppercase(), color = C.ink2, fontSize = 13.sp, fontWeight = FontWeight.SemiBold) }
            Text(email, Modifier.weight(1f).padding(start = 10.dp), color = C.ink, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The button labelled "exit" only opens the account dialog; onSignOut runs only from
            // inside that dialog.
            TextButton(onClick = { showAccount = true }) {
                Text("退出", color = C.muted, fontSize = 12.sp)
            }
        }
    }
}

@Composable
private fun NavRow(icon: ImageVector, label: String, selected: Boolean, onClick: () -> Unit) {
    // The outer padding comes before clip and clickable, so the highlight and touch area are inset
    // 12dp from the drawer edge. The inner padding then enlarges the tap target around the icon
    // and label.
    Row(
        Modifier.padding(horizontal = 12.dp, vertical = 1.dp).fillMaxWidth().clip(RoundedCornerShape(12.dp))
            .background(if (selected) C.soft else Color.Transparent)
            .clickable(onClick = onClick).padding(horizontal = 10.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no description because the label beside it already names the row.
        Icon(icon, contentDescription = null, tint = C.ink, modifier = Modifier.size(20.dp))
        Text(label, Modifier.padding(start = 12.dp), color = C.ink, fontSize = 15.sp, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal)
    }
}

@Composable
internal fun Section(label: String) {
    Text(label, color = C.muted, fontSize = 12.sp, modifier = Modifier.padding(start = 10.dp, top = 8.dp, bottom = 4.dp))
}

@Composable
private fun ConvItem(c: Conversation, active: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
            .background(if (active) C.frame else Color.Transparent)
            .clickable(onClick = onClick).padding(horizontal = 10.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only the kinds "weixin", "itome" and "reports" get a glyph. Its colour is white on an
        // active row, otherwise teal when isReports is true, otherwise muted.
        val kindGlyph = when (c.kind) { "weixin" -> "◆"; "itome" -> "✧"; "reports" -> "✦"; else -> null }
        if (kindGlyph != null) Text(kindGlyph, color = if (active) Color.White else if (c.isReports) C.teal else C.muted, fontSize = 12.sp, modifier = Modifier.padding(end = 10.dp))
        // When isReports is true, the stored title is replaced by a fixed label in semibold.
        Text(if (c.isReports) "Mira 汇报" else c.title, Modifier.weight(1f), color = if (active) Color.White else C.ink, fontSize = 15.sp, fontWeight = if (c.isReports) FontWeight.SemiBold else FontWeight.Normal, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // The badge appears only for a positive unread count; zero hides it.
        if (c.unread > 0) {
            // contentDescription 让 TalkBack 不只听到 "18" 而是 "18 条未读"
            Box(Modifier.widthIn(min = 18.dp).height(18.dp).clip(CircleShape).background(C.crit).padding(horizontal = 5.dp).semantics { contentDescription = "${c.unread} 条未读" }, contentAlignment = Alignment.Center) {
                Text("${c.unread}", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
