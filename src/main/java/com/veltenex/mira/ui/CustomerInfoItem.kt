/*
 * Shows one customer's details as a single card. A header row pairs Initials for the name (size
 * 48) with the bold name and an optional tappable domain. Below it come Facts built from country,
 * industry and search tag, then the recommendation reason and the intro. The class only holds the
 * CustomerDetail and UriHandler it was built with, and Content must be called from a composable
 * context. Blank optional fields are left out rather than shown empty.
 */
package com.veltenex.mira.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.veltenex.mira.data.CustomerDetail

class CustomerInfoItem(
    private val customer: CustomerDetail,
    private val uriHandler: UriHandler,
) {
    @Composable
    fun Content() {
        Card {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Initials(customer.name, 48)
                Column(
                    modifier = Modifier.padding(start = 12.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(customer.name, color = C.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    if (customer.domain.isNotBlank()) {
                        Text(
                            text = customer.domain,
                            color = C.tealDark,
                            fontSize = 13.sp,
                            modifier = Modifier
                                .padding(top = 2.dp)
                                .clickable { runCatching { uriHandler.openUri("https://${customer.domain}") } },
                        )
                    }
                }
            }
            // These are label/value pairs for country, industry and search type, kept in that
            // order. Pairs with blank values are dropped, so Facts gets between zero and three
            // entries.
            Facts(
                listOf("国家" to customer.country, "行业" to customer.industry, "搜索类型" to customer.search_tag)
                    .filter { it.second.isNotBlank() },
            )
            // The reason is shown after a fixed label prefix, only when non-blank.
            if (customer.why.isNotBlank()) {
                Text("推荐理由：${customer.why}", color = C.tealDark, fontSize = 13.sp, lineHeight = 20.sp)
            }
            if (customer.intro.isNotBlank()) {
                Text(customer.intro, color = C.ink2, fontSize = 13.sp, lineHeight = 20.sp)
            }
        }
    }
}
