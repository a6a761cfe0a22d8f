/*
 * Holds one customer's profile text along with its contact, phone, mail and material lists,
 * decoded with kotlinx.serialization.
 */
package com.veltenex.mira.data

import kotlinx.serialization.Serializable

/**
 * Only id has no default, so input without an id fails to decode, while any other missing key
 * takes its empty value.
 */
@Serializable
data class CustomerDetail(
    val id: String,
    val name: String = "",
    val domain: String = "",
    val country: String = "",
    val industry: String = "",
    val intro: String = "",
    val why: String = "",
    val search_tag: String = "",
    val contacts_status: String = "",
    val contacts: List<Contact> = emptyList(),
    val phones: List<Phone> = emptyList(),
    val mails: List<CustomerMail> = emptyList(),
    val material: List<CheckRow> = emptyList(),
)
