/*
 * Turns an action card's JSON args into an ordered list of editable Field entries for each card
 * type, and turns the edited list back into args for submission. cardFields reads args through the
 * private JsonObject helpers, which fall back to an empty string, an empty list, a default or
 * false when a key is missing or has the wrong shape. collectArgs walks the same list and writes
 * each field under its key, so the keys chosen in cardFields are the keys submitted, while Info
 * entries are display only. blocked and cardNote look fields up by key in the current list to
 * decide whether submission is held back and which hint shows under the card.
 */
package com.veltenex.mira.ui

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.put

// 概况页字段的中文名。
private val PROFILE_LABELS = mapOf(
    "company_name" to "公司名", "website" to "官网", "products" to "主营产品", "applications" to "应用场景",
    "target_markets" to "目标市场", "customer_types" to "客户类型", "certifications" to "认证",
    "intro" to "公司介绍", "advantages" to "核心优势", "exclude" to "排除",
)

/**
 * A missing key, a JSON null, an array or an object all give "".
 */
private fun JsonObject.text(k: String): String = (this[k] as? JsonPrimitive)?.contentOrNull ?: ""
private fun JsonObject.strings(k: String): List<String> =
    (this[k] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull } ?: emptyList()
/**
 * Goes through doubleOrNull, so 7.9 becomes 7 and a string primitive such as "5" still parses; a
 * missing or non-numeric value gives d.
 */
private fun JsonObject.int(k: String, d: Int): Int =
    (this[k] as? JsonPrimitive)?.doubleOrNull?.toInt() ?: d
/**
 * A missing or non-boolean value counts as false.
 */
private fun JsonObject.bool(k: String): Boolean =
    (this[k] as? JsonPrimitive)?.booleanOrNull ?: false
/**
 * A blank string counts as absent, and so does an array or object, since text gives "" for them.
 */
private fun JsonObject.has(k: String): Boolean = text(k).isNotBlank()

/**
 * 把动作单的 args 拆成可编辑字段。拆成功返回字段表；不认识的单据类型返回 null。
 */
fun cardFields(card: String, a: JsonObject): List<Field>? {
    // Append order is display order; a non-null result is returned even when no field was added.
    val f = mutableListOf<Field>()
    when (card) {
        "trade_report" -> f += Field.Text("keyword", "产品", a.text("keyword"))

        "adopt_template" -> {
            if (a.has("task")) f += Field.Info("用于任务", a.text("task"))
            f += Field.Text("name", "模板名", a.text("name"))
            // Only kind "fixed" gets a subject, and there content is the mail body; any other kind
            // treats content as writing instructions.
            if (a.text("kind") == "fixed") f += Field.Text("subject", "主题", a.text("subject"))
            f += Field.Text("content", if (a.text("kind") == "fixed") "正文" else "写信要求", a.text("content"), lines = 6)
        }

        "template" -> {
            f += Field.Text("name", "名字", a.text("name"))
            // An unknown kind is shown as its raw value; as an Info entry it is never submitted.
            val kindName = mapOf("single" to "AI 按要求写", "fixed" to "固定内容", "multi" to "多轮跟进")
                .getOrDefault(a.text("kind"), a.text("kind"))
            f += Field.Info("类型", kindName)
            if (a.text("kind") == "multi") {
                // 没有 round_names 时退回用 rounds。
                val titles = a.strings("round_names").ifEmpty { a.strings("rounds") }
                // For rounds ["a","b"] this shows "第 1 轮：a" and "第 2 轮：b" on two lines, read only.
                f += Field.Info("每一轮", titles.mapIndexed { i, it -> "第 ${i + 1} 轮：$it" }.joinToString("\n"))
            } else {
                f += Field.Text("subject", "主题", a.text("subject"))
                f += Field.Text("content", if (a.text("kind") == "fixed") "正文" else "写信要求", a.text("content"), lines = 6)
            }
            f += Field.Text("group", "分组", a.text("group"))
        }

        "delete" -> f += Field.Info("要删的", a.text("label").ifBlank { a.text("name") })

        "marketing_task" -> {
            f += Field.Text("name", "任务名", a.text("name"))
            f += pickOrInfo("template", "模板", a.text("template"), a.strings("template_options"))
            f += pickOrInfo("mailbox", "发信邮箱", a.text("mailbox"), a.strings("mailbox_options"))
            // When the arg is missing or not numeric, the defaults used are 3 days, 9 to 18
            // o'clock and 50 mails.
            f += Field.Num("every_days", "跟进间隔", a.int("every_days", 3), 1, 90, "天")
            f += Field.Num("hour_from", "从", a.int("hour_from", 9), 0, 23, "点（客户当地时间）")
            f += Field.Num("hour_to", "到", a.int("hour_to", 18), 1, 24, "点（客户当地时间）")
            f += Field.Num("daily_limit", "每天最多", a.int("daily_limit", 50), 1, 500, "封")
            f += Field.Chips("countries", "只发国家", a.strings("countries"), "不填就不限")
            f += Field.Toggle("enabled", "自动发信", a.bool("enabled"), "确认后马上开始按时间发")
            // ai_note 默认为开：服务器没带值时按开处理，只有明确给了 false 才关。
            val aiNote = if (a.has("ai_note") && !a.bool("ai_note")) false else true
            f += Field.Toggle("ai_note", "AI 标识", aiNote, "邮件末尾注明由 AI 辅助撰写；关掉后由你自行告知收件人")
        }

        "search_task" -> {
            f += Field.Text("title", "任务名", a.text("title"))
            // 用途：选项多于一个时才给这一行复选。
            if (a.strings("use_options").size > 1) {
                // With zero or one option no uses field exists, so blocked and cardNote skip the
                // uses check and no uses key is submitted.
                f += Field.Checks("uses", "这次找哪几类", a.strings("use_options"), a.strings("uses"), a.strings("from_materials"))
            }
            f += Field.Chips("countries", "目标国家", a.strings("countries"), "加国家")
            // 客户类型：选项多于一个时用复选（还能自己加），否则用可自由添加的列表。
            if (a.strings("type_options").size > 1) {
                // addable makes collectArgs send the option list back as type_options as well.
                f += Field.Checks("customer_types", "客户类型",
                    a.strings("type_options"), a.strings("customer_types"), a.strings("from_materials"), addable = true)
            } else {
                f += Field.Chips("customer_types", "客户类型", a.strings("customer_types"), "加类型")
            }
            // Shown only when the args carry a non-blank table; otherwise the key is not
            // submitted.
            if (a.has("buyer_table")) f += Field.Text("buyer_table", "买家表", a.text("buyer_table"), lines = 5)
            f += Field.Chips("keywords", "产品词", a.strings("keywords"), "加产品")
            f += Field.Chips("exclude", "排除", a.strings("exclude"), "加排除项")
            // With the defaults 5 per day and 7 days, cardNote estimates 35 customers.
            f += Field.Num("per_day", "每天", a.int("per_day", 5), 1, 200, "家")
            f += Field.Num("days", "持续", a.int("days", 7), 1, 30, "天")
        }

        "send_email" -> {
            // Both are read-only context and are left out of the submitted args.
            if (a.has("replying_to")) f += Field.Info("回复", a.text("replying_to"))
            if (a.has("mailbox")) f += Field.Info("发件邮箱", a.text("mailbox"))
            f += Field.Chips("to", "收件人", a.strings("to"), "加收件人")
            f += Field.Text("subject", "主题", a.text("subject"))
            f += Field.Text("body", "正文", a.text("body"), lines = 8)
        }

        "mailbox" -> {
            f += Field.Text("email", "邮箱", a.text("email"))
            f += Field.Text("sender_name", "发件人", a.text("sender_name"))
            // 授权码不回填：输入框总是空的，只在用户填了时才提交
            f += Field.Text("password", "授权码", "", secret = true,
                hint = if (a.bool("has_password")) "已保存过；要换才填" else "在这里填授权码，不要发在对话里")
            // Blank parts are dropped before joining, so provider "P" with text "T" shows "P：T",
            // and a blank provider shows only "T".
            if (a.has("how_to_get_code")) f += Field.Info("怎么拿", listOf(a.text("provider"), a.text("how_to_get_code"))
                .filter { it.isNotBlank() }.joinToString("："))
            f += Field.Text("smtp_host", "发信服务器", a.text("smtp_host"))
            // Ports default to 465 and 993 when the args lack a number.
            f += Field.Num("smtp_port", "发信端口", a.int("smtp_port", 465), 1, 65535)
            f += Field.Text("imap_host", "收信服务器", a.text("imap_host"))
            f += Field.Num("imap_port", "收信端口", a.int("imap_port", 993), 1, 65535)
            f += Field.Num("daily_limit", "每天最多", a.int("daily_limit", 50), 1, 500, "封")
        }

        "profile_update" -> {
            // A missing or non-object changes value gives no editable fields, only a possible
            // error line.
            val changes = a["changes"] as? JsonObject ?: JsonObject(emptyMap())
            // Fields follow the key order of changes; keys without a known label show the raw key.
            for ((k, v) in changes) {
                val label = PROFILE_LABELS[k] ?: k
                // Arrays become chips; every other value goes through text, so numbers arrive as
                // strings and nested objects as "", and text longer than 30 characters gets a
                // 4-line box.
                if (v is JsonArray) f += Field.Chips(k, label, changes.strings(k))
                else changes.text(k).let { f += Field.Text(k, label, it, lines = if (it.length > 30) 4 else 1) }
            }
        }

        else -> return null
    }
    // Added last for every known card type, and display only.
    if (a.has("error")) f += Field.Info("问题", a.text("error"))
    return f
}

/**
 * Without options the value is only shown, with "—" for blank, and is not submitted; with options
 * it becomes a Pick that is.
 */
private fun pickOrInfo(k: String, label: String, value: String, options: List<String>): Field =
    if (options.isEmpty()) Field.Info(label, value.ifBlank { "—" })
    else Field.Pick(k, label, value, options)

/** 把编辑后的字段收回成提交用的 args；profile_update 的改动包在 changes 里。 */
fun collectArgs(card: String, fields: List<Field>): JsonObject {
    val collected = buildJsonObject {
        for (f in fields) when (f) {
            // 保密项留空时不提交
            is Field.Text -> if (!f.secret || f.value.isNotBlank()) put(f.key, f.value.trim())
            is Field.Chips -> {
                // 还没回车的输入也算一项，重复的不加
                val pending = f.draft.trim().takeIf { it.isNotEmpty() && it !in f.values }
                // With values ["US"], draft " DE " gives ["US","DE"], while draft "US" gives just
                // ["US"].
                put(f.key, JsonArray((f.values + listOfNotNull(pending)).map { JsonPrimitive(it) }))
            }
            is Field.Num -> put(f.key, f.value)
            is Field.Pick -> put(f.key, f.value)
            is Field.Toggle -> put(f.key, f.value)
            is Field.Checks -> {
                put(f.key, JsonArray(f.picked.map { JsonPrimitive(it) }))
                // The key is always type_options, whatever the field's own key is.
                if (f.addable) put("type_options", JsonArray(f.options.map { JsonPrimitive(it) }))
            }
            is Field.Info -> Unit
        }
    }
    // Mirrors cardFields, which reads this card's fields from changes.
    return if (card == "profile_update") buildJsonObject { put("changes", collected) } else collected
}

/** 找客户单里用途或客户类型一项都没勾时返回 true。 */
fun blocked(card: String, fields: List<Field>?): Boolean {
    // A null field list is treated as empty and never blocks.
    if (card != "search_task") return false
    // Only Checks entries count; a customer_types field built as Chips cannot block.
    return (fields ?: emptyList()).any { it is Field.Checks && it.key in setOf("uses", "customer_types") && it.picked.isEmpty() }
}

/** 单据底部的提示文字；找客户单按当前的每天 × 天算出预计家数。 */
fun cardNote(card: String, a: JsonObject, fields: List<Field>): String {
    // A missing or non-Num field reads as 0, so the estimate can show 0.
    fun num(k: String): Int = (fields.firstOrNull { it.key == k } as? Field.Num)?.value ?: 0
    fun on(k: String): Boolean = (fields.firstOrNull { it.key == k } as? Field.Toggle)?.value ?: false
    // marketing_task reads the edited toggle, while send_email, mailbox and template read flags
    // from the original args; unknown cards get "".
    return when (card) {
        "search_task" -> {
            val uses = (fields.firstOrNull { it.key == "uses" } as? Field.Checks)
            val types = (fields.firstOrNull { it.key == "customer_types" } as? Field.Checks)
            // The uses check comes first, so only one warning shows even if both lists are empty.
            when {
                uses != null && uses.picked.isEmpty() -> "至少勾一类用途"
                types != null && types.picked.isEmpty() -> "至少勾一类客户"
                else -> "预计 ${num("per_day") * num("days")} 家客户 · 找到的联系人和邮箱直接可见"
            }
        }
        "marketing_task" -> if (on("enabled")) "打开后会给客户池里符合条件的客户自动发开发信"
            else "先保存不发，想发的时候再打开"
        "send_email" -> if (a.bool("draft")) "这是 Mira 起草的回信，[待填] 的地方要补上；确认后马上发出"
            else "确认后马上发出，会记在营销中心的已发送里"
        "profile_update" -> "确认后写进“概况”页，Mira 以后预填任务和写开发信都会用"
        "mailbox" -> if (a.bool("editing")) "改的是已有的邮箱；授权码不填就用原来的。测试连接要在电脑上做"
            else "授权码只用来登录邮箱发信、收信，加密保存，Mira 看不到。测试连接要在电脑上做"
        "template" -> if (a.bool("editing")) "改已有的模板；附件和图片设置不变"
            else "保存到营销中心的邮件模板，附件可以在营销中心里加"
        "adopt_template" -> "确认后保存到营销中心的模板，任务从下一封起改用它；原来的模板保留"
        "delete" -> "删了就找不回来了"
        else -> ""
    }
}
