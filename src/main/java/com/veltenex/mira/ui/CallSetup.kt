/*
 * Shows a dark card docked at the bottom of the screen for one step of the call-reliability setup,
 * with its title and body looked up in STEPS by step key. The later button calls onLater, while
 * the allow button hands the same step key back through onFix, so the caller knows which step to
 * act on.
 */
package com.veltenex.mira.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 通话可靠性向导底部面板（2 步）。未知的 step 不显示任何内容。 */
@Composable
fun CallSetup(step: String, onFix: (String) -> Unit, onLater: () -> Unit) {
    // A key missing from STEPS returns before any layout is emitted, so nothing is drawn; a found
    // pair is split into title and body.
    val (title, body) = STEPS[step] ?: return
    // The full-size box exists only to align the card to the bottom center.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
        // Modifier order matters: insets keep the card above the navigation bar, the 12dp padding
        // is the outer margin, the shadow comes before clip so it is not cut off, and the 18dp
        // padding after background is inner spacing.
        Column(
            Modifier
                .windowInsetsPadding(WindowInsets.navigationBars)
                .padding(12.dp)
                .fillMaxWidth()
                .shadow(16.dp, RoundedCornerShape(20.dp))
                .clip(RoundedCornerShape(20.dp))
                .background(C.frame)
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("☎  $title", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text(body, color = Color(0xFFD5D7DB), fontSize = 13.sp, lineHeight = 19.sp)
            Row(
                Modifier.padding(top = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Both buttons have weight 1f, so they split the row equally after the 10dp gap.
                Button(onClick = onLater, modifier = Modifier.weight(1f).height(42.dp),
                    shape = RoundedCornerShape(11.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2C2E33))) {
                    Text("稍后再说", color = Color(0xFFD5D7DB), fontSize = 13.sp)
                }
                // Passing step instead of a fixed value lets one callback serve both steps.
                Button(onClick = { onFix(step) }, modifier = Modifier.weight(1f).height(42.dp),
                    shape = RoundedCornerShape(11.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = C.frame)) {
                    Text("去允许", fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/**
 * Maps each step key to its title and body; only notify and battery are recognized.
 */
private val STEPS = mapOf(
    "notify" to ("允许 Mira 发通知" to "Mira 来电要靠通知响铃。不允许的话，客户回信、早报都打不进来。"),
    "battery" to ("让 Mira 在后台一直在线" to "手机省电时会断开 Mira，来电就收不到了。下一页选「允许」。国产手机还要在设置里打开 Mira 的「自启动」。"),
)
