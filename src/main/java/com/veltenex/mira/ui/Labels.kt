/*
 * Turns internal tool and card identifiers into Chinese display labels through fixed maps, and its
 * lookup functions fall back to the identifier itself when no label exists. Tool names are looked
 * up across two maps, while card names use one map. The COMPUTER_CARDS set marks a subset of card
 * names, and neither lookup reads it.
 */
package com.veltenex.mira.ui

/**
 * 工具 / 卡片名称的中文标签。
 */
object Labels {
    val TOOLS: Map<String, String> = mapOf(
        "get_company_profile" to "看公司档案",
        "list_customers" to "查客户",
        "get_customer" to "看客户详情",
        "render_customer_list" to "整理客户名单",
        "customer_overview" to "看客户统计",
        "list_search_tasks" to "查搜索任务",
        "list_emails" to "查已发邮件",
        "get_activity_summary" to "看最近的工作",
        "web_search" to "网上搜索",
        "fetch_webpage" to "看网页",
        "search_knowledge" to "查外贸知识库",
        "read_knowledge" to "读知识库",
        "get_marketing" to "看营销中心",
        "read_inbox" to "看收件箱",
        "add_preference" to "记喜好",
        "control_search_task" to "调整搜索任务",
    )

    val COMPUTER: Map<String, String> = mapOf(
        "list_local_files" to "看电脑里的文件",
        "read_local_file" to "读电脑里的文件",
        "write_file" to "写文件",
        "edit_file" to "改文件",
        "glob_files" to "找文件",
        "grep_files" to "搜文件内容",
        "download_file" to "下载文件到电脑",
        "update_memory" to "改记忆",
        "run_skill_script" to "运行技能脚本",
        "use_skill" to "用技能",
        "read_skill_file" to "读技能",
        "load_tools" to "准备工具",
        "open_page" to "打开页面",
        "manage_skill" to "开关技能",
    )

    val CARDS: Map<String, String> = mapOf(
        "search_task" to "搜索任务",
        "profile_update" to "更新公司档案",
        "product_update" to "更新产品",
        "mailbox" to "配置发信邮箱",
        "template" to "邮件模板",
        "marketing_task" to "自动营销任务",
        "send_email" to "发邮件",
        "delete" to "删除",
        "skill_install" to "安装技能",
        "save_file" to "生成文件",
        "cert_package" to "认证材料包",
        "adopt_template" to "Mira 建议的新模板",
        "trade_report" to "外贸数据报告",
    )

    /** 归属电脑端的动作卡。 */
    val COMPUTER_CARDS: Set<String> = setOf(
        "save_file", "cert_package", "skill_install", "product_update"
    )

    /**
     * TOOLS is checked before COMPUTER, so a name in both maps would get the TOOLS label; for
     * example, write_file is not in TOOLS and yields 写文件, while an unknown name comes back
     * unchanged.
     */
    fun tool(name: String): String = TOOLS[name] ?: COMPUTER[name] ?: name
    /**
     * Every name in COMPUTER_CARDS also has an entry in CARDS.
     */
    fun card(name: String): String = CARDS[name] ?: name
}
