/*
 * Shows the customer's material check list as a card with a bold title and one text line per
 * CheckRow, in list order. Rows with a non-blank url are tinted and open that url through the
 * given UriHandler when tapped. Other rows are plain. An empty material list leaves only the
 * title.
 */
package com.veltenex.mira.ui

import androidx.compose.foundation.clickable
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.veltenex.mira.data.CheckRow
import com.veltenex.mira.data.CustomerDetail

class CustomerMaterialItem(
    private val customer: CustomerDetail,
    private val uriHandler: UriHandler,
) {
    @Composable
    fun Content() {
        Card {
            Text("材料核查", color = C.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            customer.material.forEach { row: CheckRow ->
                val text = if (row.k == "产品文件") {
                    row.v
                } else {
                    "${row.k}：${row.v}${if (row.url.isNotBlank()) "（看原文）" else ""}"
                }
                Text(
                    text = text,
                    color = if (row.url.isNotBlank()) C.tealDark else C.ink2,
                    fontSize = 13.sp,
                    lineHeight = 20.sp,
                    modifier = if (row.url.isNotBlank()) {
                        Modifier.clickable { runCatching { uriHandler.openUri(row.url) } }
                    } else {
                        Modifier
                    },
                )
            }
        }
    }
}
