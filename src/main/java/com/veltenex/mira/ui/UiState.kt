package com.veltenex.mira.ui

import com.veltenex.mira.data.Activity
import com.veltenex.mira.data.Conversation
import com.veltenex.mira.data.CustomerDetail
import com.veltenex.mira.data.CustomerList
import com.veltenex.mira.data.Inbox
import com.veltenex.mira.data.Mail
import com.veltenex.mira.data.MailStats
import com.veltenex.mira.data.User

/** Everything the screen renders. */
data class UiState(
    val starting: Boolean = true,
    val user: User? = null,
    val server: String = "",
    val convs: List<Conversation> = emptyList(),
    val open: Conversation? = null,
    val items: List<Item> = emptyList(),
    val loading: Boolean = false,
    val busy: Boolean = false,
    val error: String? = null,
    val notice: String? = null,
    val activity: Activity? = null,
    val page: Page = Page.Chat,
    val pool: CustomerList? = null,
    val poolQuery: String = "",
    val customer: CustomerDetail? = null,
    val stats: MailStats? = null,
    val statsDays: Int = 0,
    val callSetup: String? = null,
    val decks: Map<String, DeckUi> = emptyMap(),
    val setupReady: Boolean = true,
    val update: UpdateInfo? = null,
    val inbox: Inbox? = null,
    val inboxQuery: String = "",
    val mail: Mail? = null,
    val mic: Float? = null,             // live microphone level
    val hearing: Boolean = false,
    val thinking: Boolean = false,
)
