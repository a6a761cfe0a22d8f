/*
 * Draws the customer pool screen and the detail page for one customer, using Compose. PoolScreen
 * picks what to show from the UI state: the detail page when a customer is selected, otherwise the
 * search bar plus a spinner, an empty-state note or the list. Row taps pass the customer id up
 * through onOpen, and the back arrow passes null. Neither page holds its own state: the query and
 * the selection both come in through UiState, and changes leave only through the callbacks. The
 * smaller helpers (Card, Chip, Initials, PhoneLine and others) are shared by both pages.
 */
package com.veltenex.mira.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.veltenex.mira.data.Contact
import com.veltenex.mira.data.CustomerBrief
import com.veltenex.mira.data.CustomerDetail
import com.veltenex.mira.data.CustomerMail

/**
 * Top bar shared by both pages. The leading icon and the trailing text each sit in a fixed 96dp
 * slot, so the weighted title stays centred whatever the trailing text is. When badge is true, a
 * small dot is drawn over the icon's top-right corner.
 */
@Composable
fun PageBar(
    title: String, icon: ImageVector = Icons.Filled.Menu, iconLabel: String = "对话历史",
    badge: Boolean = false, onIcon: () -> Unit, trailing: String = ""
) {
    Row(Modifier.fillMaxWidth().windowInsetsPadding(WindowInsets.statusBars.union(WindowInsets.displayCutout)).padding(horizontal = 4.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.width(96.dp)) { IconButton(onClick = onIcon) { Box(contentAlignment = Alignment.TopStart) {
            Icon(icon, iconLabel, tint = C.ink)
            if (badge) Box(Modifier.align(Alignment.TopEnd).size(8.dp).clip(CircleShape).background(C.crit))
        } } }
        Text(title, Modifier.weight(1f), color = C.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis, maxLines = 1)
        Text(trailing, Modifier.width(96.dp).padding(end = 14.dp), color = C.muted, fontSize = 12.sp, textAlign = TextAlign.End)
    }
}

/**
 * The early return means the pool list and the detail page are never composed together. Selecting
 * a customer makes ui.customer non-null, and the back arrow calls onOpen(null) to return to the
 * list.
 */
@Composable
fun PoolScreen(ui: UiState, badge: Boolean, onMenu: () -> Unit,
               onSearch: (String) -> Unit, onOpen: (String?) -> Unit, onCopied: (String) -> Unit) {
    val cust = ui.customer
    if (cust != null) { CustomerPage(cust, onBack = { onOpen(null) }, onCopied = onCopied); return }
    val pool = ui.pool
    Column(Modifier.fillMaxSize().background(C.page)) {
        Column(Modifier.background(C.card)) {
            PageBar("客户池", badge = badge, onIcon = onMenu,
                trailing = if (pool == null) "" else "${pool.total} 家")
            SearchBox(ui.poolQuery, onSearch)
        }
        when {
            // A null pool is treated as still loading. An empty list is a separate, loaded state
            // and is handled by the next branch.
            pool == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = C.frame)
            }
            // The message depends on the query. A blank query means the pool itself is empty;
            // otherwise the search matched nothing and the query is quoted back.
            pool.customers.isEmpty() -> Text(
                if (ui.poolQuery.isBlank()) "客户池还是空的。在对话里让 Mira 建一个搜索任务，找到的客户会出现在这里。"
                else "没有符合「${ui.poolQuery}」的客户",
                Modifier.padding(24.dp), color = C.muted, fontSize = 13.sp, lineHeight = 20.sp)
            else -> LazyColumn(Modifier.windowInsetsPadding(WindowInsets.navigationBars),
                contentPadding = PaddingValues(start = 12.dp, top = 12.dp, end = 12.dp, bottom = 24.dp)) {
                // All rows go into one lazy item so they share a single Card background and its
                // dividers.
                item {
                    val cs = pool.customers
                    Card {
                        cs.forEachIndexed { i, c ->
                            PoolRow(c) { onOpen(c.id) }
                            // A divider is drawn only between rows. With 3 customers, dividers
                            // follow rows 0 and 1 but not row 2.
                            if (i < cs.size - 1) Box(Modifier.fillMaxWidth().height(1.dp).background(C.soft))
                        }
                    }
                }
                // 满 500 家时在末尾加一条提示
                if (pool.customers.size >= 500) item {
                    Text("只显示最新的 500 家。用上面的搜索缩小范围。", Modifier.padding(horizontal = 14.dp, vertical = 8.dp), color = C.muted, fontSize = 11.5.sp)
                }
            }
        }
    }
}

/**
 * Search field that holds no state of its own. Every keystroke is sent straight to onSearch, and
 * the field shows whatever query comes back in.
 */
@Composable
private fun SearchBox(query: String, onSearch: (String) -> Unit) {
    Row(Modifier.padding(start = 14.dp, end = 14.dp, bottom = 12.dp).fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(C.soft).padding(horizontal = 12.dp, vertical = 11.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Outlined.Search, null, Modifier.size(18.dp), tint = C.muted)
        BasicTextField(query, onSearch, Modifier.padding(start = 8.dp).weight(1f).semantics { contentDescription = "搜索客户" }, singleLine = true,
            textStyle = TextStyle(color = C.ink, fontSize = 14.sp), cursorBrush = SolidColor(C.ink),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            decorationBox = { inner ->
                Box {
                    // The hint is drawn under the inner text field only while the query is empty,
                    // so it disappears with the first character typed.
                    if (query.isEmpty()) Text("搜公司名、网站、行业、国家", color = C.muted, fontSize = 14.sp)
                    inner()
                }
            })
        // The clear button appears only when there is text, and it clears by sending an empty
        // query through the same callback.
        if (query.isNotEmpty()) Text("×", Modifier.clip(CircleShape).clickable { onSearch("") }.padding(horizontal = 6.dp), color = C.muted, fontSize = 16.sp)
    }
}

/**
 * One tappable pool row: an initials tile, then name, subtitle and domain. A chip is added while
 * contacts_status is "finding".
 */
@Composable
internal fun PoolRow(b: CustomerBrief, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Initials(b.name)
        Column(Modifier.padding(start = 12.dp).weight(1f)) {
            Text(b.name, color = C.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Blank parts are dropped before joining. For example, country "Germany" with a blank
            // industry gives "Germany", and when both are blank the subtitle falls back to "—".
            val sub = listOf(b.country, b.industry).filter { it.isNotBlank() }.joinToString(" · ").ifBlank { "—" }
            Text(sub, color = C.ink2, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 2.dp))
            if (b.domain.isNotBlank())
                Text(b.domain, color = C.muted, fontSize = 11.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        if (b.contacts_status == "finding")
            Chip("找联系人中", C.orangeSoft, Color(0xFF9A4316))
    }
}

/**
 * Both the corner radius and the font size scale with size. At 38 the radius is about 11.2dp and
 * the font about 11.9sp; at 44 they are about 12.9dp and 13.75sp.
 */
@Composable
fun Initials(name: String, size: Int = 38) {
    Box(Modifier.size(size.dp).clip(RoundedCornerShape((size / 3.4).dp)).background(C.soft), contentAlignment = Alignment.Center) {
        // Takes the first character of at most the first two whitespace-separated words and
        // uppercases them. For example, "acme trading co" gives "AT". A blank name leaves nothing,
        // which is shown as "?".
        val ini = name.split(Regex("\\s+")).filter { it.isNotBlank() }.take(2).joinToString("") { it.take(1) }.uppercase()
        Text(ini.ifBlank { "?" }, color = C.ink2, fontSize = (size / 3.2).sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun Chip(text: String, fill: Color, fg: Color) {
    Text(text, Modifier.clip(RoundedCornerShape(20.dp)).background(fill).padding(horizontal = 8.dp, vertical = 3.dp),
        color = fg, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
}

// ── 客户页 ───────────────────────
@Composable
private fun CustomerPage(d: CustomerDetail, onBack: () -> Unit, onCopied: (String) -> Unit) {
    Column(Modifier.fillMaxSize().background(C.page)) {
        // Read once here because the click lambdas below are not composable, so they cannot read
        // CompositionLocals themselves and must capture these values.
        Box(Modifier.background(C.card), contentAlignment = Alignment.TopStart) {
            PageBar(d.name, icon = Icons.AutoMirrored.Filled.ArrowBack, iconLabel = "返回客户池", onIcon = onBack)
        }
        val clip = LocalClipboardManager.current
        val uri = LocalUriHandler.current
        LazyColumn(Modifier.windowInsetsPadding(WindowInsets.navigationBars), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item { CustomerInfoItem(d, uri).Content() }
            item { CustomerContactsItem(d, clip, onCopied) }
            // Sections with no data are left out of the list entirely instead of being shown
            // empty.
            if (d.phones.isNotEmpty()) item { CustomerPhonesItem(d) }
            item { CustomerMailsItem(d) }
            if (d.material.isNotEmpty()) item { CustomerMaterialItem(d, uri).Content() }
        }
    }
}

/**
 * White rounded container used for every section. Its children are spaced 12dp apart, so callers
 * do not add their own gaps.
 */
@Composable
internal fun Card(content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(C.card).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        content()
    }
}

@Composable
internal fun Facts(rows: List<Pair<String, String>>) {
    // Each key is given a fixed 68dp column so the values line up down the card.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        for ((k, v) in rows) Row {
            Text(k, Modifier.width(68.dp), color = C.muted, fontSize = 12.5.sp)
            Text(v, color = C.ink, fontSize = 13.sp)
        }
    }
}

@Composable
internal fun ContactRow(c: Contact, onClick: () -> Unit) {
    // The row only responds to clicks when there is an email, which matches the copy action the
    // caller passes in.
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(C.soft).clickable(enabled = c.email.isNotBlank(), onClick = onClick).padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            val who = listOf(c.name, c.role).filter { it.isNotBlank() }.joinToString(" · ").ifBlank { "—" }
            Text(who, color = C.ink, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold)
            if (c.email.isNotBlank())
                Text(c.email, Modifier.padding(top = 2.dp), color = C.ink2, fontSize = 12.5.sp)
            // The reason text is hidden only when verify is exactly "有效". Any other status with a
            // reason shows it.
            if (c.verifyWhy.isNotBlank() && c.verify != "有效")
                Text(c.verifyWhy, Modifier.padding(top = 2.dp), color = Color(0xFF9A4316), fontSize = 12.sp)
            if (c.phone.isNotBlank())
                PhoneLine(c.phone, c.whatsapp, Modifier.padding(top = 4.dp))
        }
        when {
            "无效" in c.verify || c.verify == "可能退信" -> Chip(c.verify, C.critSoft, Color(0xFFA12626))
            "可能" in c.verify -> Chip("可能有效", C.orangeSoft, Color(0xFF9A4316))
            "有效" in c.verify -> Chip("有效", C.tealSoft, C.tealDark)
            // Any other non-blank status is shown as written on a neutral chip. A blank status
            // shows no chip.
            c.verify.isNotBlank() -> Chip(c.verify, C.soft, C.muted)
        }
    }
}

@Composable
internal fun PhoneLine(phone: String, whatsapp: Boolean, modifier: Modifier = Modifier) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        // Monospace keeps the digits of different numbers aligned.
        Text(phone, color = C.ink, fontSize = 13.sp, fontFamily = FontFamily.Monospace)
        if (whatsapp) Box(Modifier.padding(start = 8.dp)) {
            Chip("WhatsApp", Color(0xFFE3F7EA), Color(0xFF128C4A))
        }
    }
}

/**
 * One sent-mail line: the subject, then its round and time, with a status chip on the right.
 */
@Composable
internal fun MailRow(m: CustomerMail) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            // A blank subject is replaced with a placeholder so the line never renders empty.
            Text(m.subject.ifBlank { "（无主题）" }, color = C.ink, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text("第 ${m.round} 封 · ${localTime(m.at)}", color = C.muted, fontSize = 11.5.sp)
        }
        when {
            // A reply takes precedence, so a replied mail shows "已回复" whatever its status.
            // "failed" and "bounced" get a red chip, and any other status gets no chip.
            m.replied -> Chip("已回复", C.tealSoft, C.tealDark)
            m.status == "failed" || m.status == "bounced" ->
                Chip(if (m.status == "bounced") "退信" else "没发出", C.critSoft, Color(0xFFA12626))
        }
    }
}
