/*
 * Holds every user-facing string in three flat maps, one per interface language, and turns a
 * dotted key into display text for the language currently selected. The selected language id is
 * Compose snapshot state, so composables that call translate or format read it and recompose when
 * setCurrentLanguage changes it. Platform suffixes set through setPlatformSuffixes let one key
 * carry a per-platform variant, which is tried before the bare key. Lookup falls back from
 * suffixed keys to the bare key in the current table, then to the zh-CN table, then to the key
 * itself, so it never fails. format builds on translate by filling {name} placeholders.
 */
package com.norletor.app.shared.strings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

// Localizer —— 多语言文案: 简中 / 繁中 / English 三份平级字典。
// translate(key) 按当前界面语言查, 缺翻译回落简中, 缺简中回落 key。
object Localizer {
    // 支持的界面语言: (id, 显示名)
    val languages: List<Pair<String, String>> = listOf(
        "zh-CN" to "简体中文",
        "zh-TW" to "繁體中文",
        "en" to "English"
    )

    /**
     * Starts as zh-CN, the first id in languages. The setter stores any string without checking it
     * against languages. An id with no table, such as "fr", makes every lookup in translate miss
     * the current table and land on the zh-CN entry or the key itself. Because this is state from
     * mutableStateOf, reading value during composition subscribes that composable, and a later
     * write to value schedules it to recompose with the new language.
     */
    private val currentLanguage: MutableState<String> = mutableStateOf("zh-CN")

    /**
     * Returns the raw stored id, which may be one not listed in languages. translate calls this on
     * each lookup step, so inside a composable this read ties the rendered text to language
     * changes.
     */
    fun getCurrentLanguage(): String = currentLanguage.value
    /**
     * Any id is accepted. Strings that translate has already returned are ordinary values and do
     * not change. Only code that reads the state again, such as a recomposed composable, sees the
     * new language.
     */
    fun setCurrentLanguage(lang: String) { currentLanguage.value = lang }

    // 平台文案后缀: translate 先按顺序试 "key@后缀", 都查不到再用裸 key。
    private var platformSuffixes: List<String> = emptyList()

    /**
     * Replaces the whole list. Order matters because translate takes the first suffix that has an
     * entry. The field is a plain var, not Compose state, so this write alone triggers no
     * recomposition: text rendered before the call keeps its earlier wording until its composable
     * recomposes for another reason. It therefore belongs before the first strings are read. An
     * empty list, the initial value, turns suffixed lookups off entirely.
     */
    fun setPlatformSuffixes(value: List<String>) { platformSuffixes = value }

    /**
     * Resolution order: each "key@suffix" in platformSuffixes order within the current language's
     * table, then the bare key in that table, then the bare key in zh-CN, then the key string
     * itself. Example with suffixes ["desktop"] and language en: "settings.addHint" finds
     * "settings.addHint@desktop" and returns the drop-an-exported-file wording. "nav.home" has no
     * suffixed entry and returns "Home". An unlisted key such as "x.y" comes back as "x.y".
     * Because the language is read through state, calling this in a composable subscribes it to
     * language changes.
     */
    fun translate(key: String): String {
        // Suffixed keys are looked up only in the current language's table, never in zh-CN. With
        // language "fr" and suffixes ["desktop"], tables["fr"] is null for every suffix, so
        // "settings.addHint" ends at the bare zh-CN entry, not its zh-CN desktop variant. In the
        // same way, a zh-TW or en table that lacks a suffixed key present in zh-CN gets its own
        // bare entry. firstNotNullOfOrNull stops at the first hit, so later suffixes are not
        // consulted. An empty suffix list yields null at once and goes straight to the bare
        // lookups.
        val hit = platformSuffixes.firstNotNullOfOrNull { suffix -> tables[getCurrentLanguage()]?.get("$key@$suffix") }
            ?: (tables[getCurrentLanguage()]?.get(key) ?: tables.getValue("zh-CN")[key] ?: key)
        // Never null, because the elvis chain ends with key. getValue on "zh-CN" cannot throw
        // while tables keeps that entry. Without it, every key absent from the current table would
        // throw NoSuchElementException instead of falling back.
        return hit
    }

    // 带占位参数的翻译: 把 {name} 替换成 args。
    fun format(key: String, vararg args: Pair<String, Any?>): String {
        // The template comes from translate with all its fallbacks, so placeholder names must
        // match in whichever table answered. For example, "wifi.count" uses {n} in all three
        // tables. If the key is missing everywhere, the key itself is returned; it holds no
        // braces, so the args have no effect.
        var result = translate(key)
        // Arguments apply in the order given, and each pass works on the output of the previous
        // one. A value whose text itself contains "{other}" can therefore be filled by a later
        // argument named other, while an earlier one would not reach it. If a name is passed
        // twice, the first pair has already replaced every occurrence, so the second finds
        // nothing.
        for ((name, value) in args) {
            // String.replace with a String pattern is literal, not a regular expression, and it
            // replaces every occurrence, so a placeholder used twice is filled twice. A null value
            // becomes the text "null", since toString on a null Any? returns that. Worked example:
            // format("wifi.count", "n" to 3) gives "3 个网络" in zh-CN and "3 network(s)" in en.
            result = result.replace("{$name}", value.toString())
        }
        // Placeholders without a matching argument stay in the text as written:
        // format("proxies.usage", "used" to "5 GB") in en returns "Used 5 GB / {total}, {left}
        // left". Arguments whose names do not occur in the template are ignored.
        return result
    }

    private val zhCN: Map<String, String> = mapOf(
        "settings.deleteConfirmBody@desktop" to "删除后要重新粘贴码或导入才能再用。",

        "settings.addHint@desktop" to "码或分享链接,一行一条;导出的文件可以直接拖进来",

        "import.badConfig@desktop" to "配置解不开:到面板「本地分流（客户端）」重新复制码",

        "import.unpaired@desktop" to "这个码已经失效:到面板「本地分流（客户端）」重新复制码",

        "localSub.routerTooOld@desktop" to "路由器上的 Open-Box 版本太旧,升级后在「设置」里同步一次,才能在这台电脑上刷新订阅",

        "localSub.noEngine@desktop" to "这个版本的 App 还不能在这台电脑上刷新订阅",

        "localSub.versionMismatch@desktop" to "配置兼容性检查未通过,暂不能在这台电脑上刷新订阅。请先在路由器刷新,再同步配置",

        "rules.myFooter@desktop" to "我的规则存在这台电脑上,只对当前地区组生效,优先于默认规则。",

        "dns.systemText@desktop" to "这台电脑当前网络的 DNS",

        "nav.home" to "首页",

        "nav.nodes" to "代理",

        "nav.conn" to "连接",

        "nav.settings" to "设置",

        "custom.badge" to "前置",

        "custom.disabled" to "已停用",

        "custom.noRule" to "还没有规则(这条不生效)",

        "custom.viewDetail" to "查看详情",

        "custom.colValue" to "内容",

        "custom.colOutbound" to "出口",

        "custom.disabledNote" to "路由器上停用了这条,下面的规则现在不生效",

        "custom.type.domainSuffix" to "域名后缀",

        "custom.type.domain" to "域名",

        "custom.type.domainKeyword" to "域名关键词",

        "custom.type.ipCidr" to "IP 段",

        "custom.type.geosite" to "geosite",

        "custom.type.geoip" to "geoip",

        "custom.type.ruleUrl" to "规则集链接",

        "custom.type.ruleset" to "规则集",

        "custom.type.port" to "端口",

        "ring.disconnected" to "未连接",

        "ring.connecting" to "连接中",

        "ring.connected" to "已连接",

        "ring.failed" to "连接失败",

        "ring.direct" to "已直连",

        "ring.filterDirectHint" to "已连接指定 Wi-Fi，流量直连并保留内容过滤 · 轻点断开",

        "ring.tapToConnect" to "轻点连接",

        "ring.tapToDisconnect" to "轻点断开",

        "ring.nodeDownHint" to "节点不可用 · 轻点断开后检查或同步配置",

        "ring.nodeUnavailable" to "线路异常",

        "ring.tapToCancel" to "轻点取消",

        "tray.open" to "打开 Open-Box",

        "tray.connect" to "连接",

        "tray.disconnect" to "断开",

        "tray.quit" to "退出",

        "uninstall.title" to "卸载 Open-Box",

        "uninstall.confirm" to "卸载 Open-Box",

        "uninstall.action" to "卸载",

        "uninstall.confirmBody" to "会断开 VPN,删除 App、后台服务、内核和这台电脑上的配置。",

        "uninstall.failed" to "没有卸载:要用管理员账户卸载",

        "setup.title" to "安装后台服务",

        "setup.updateTitle" to "更新后台服务",

        "setup.install" to "安装",

        "setup.update" to "更新",

        "setup.message" to "Open-Box 要在这台电脑上装一个后台服务(建立 VPN、改系统 DNS 用),只装一次。下一步系统会请你输入管理员密码,框里会提示 Apple 无法验证这个 App(Open-Box 没有签名),点「允许」即可。",

        "setup.updateMessage" to "这个版本的 Open-Box 带了新的后台服务,换上才能连接。下一步系统会请你输入管理员密码,框里会提示 Apple 无法验证这个 App,点「允许」即可。",

        "setup.prompt" to "Open-Box 要安装后台服务(建立 VPN 用)。",

        "setup.installing" to "正在安装后台服务…",

        "setup.done" to "后台服务已装好",

        "setup.canceled" to "没有安装后台服务,无法连接",

        "setup.failed" to "后台服务没装上:{reason}",

        "setup.moveToApplications" to "请先把 Open-Box 拖进「应用程序」文件夹,再从那里打开",

        "ring.noProfile" to "未就绪",

        "ring.noProfileHint" to "先在「设置」里添加配置",

        "ring.paused" to "已暂停",

        "ring.pausedHint" to "连着指定 Wi-Fi,离开后自动恢复 · 轻点断开",

        "tunnel.pausedText" to "{mode} · 已暂停（已连接指定 Wi-Fi）",

        "wifi.pause" to "连接指定 Wi-Fi 暂停 VPN",

        "wifi.pauseHint" to "离开指定 Wi-Fi 后自动恢复连接",

        "wifi.statusPaused" to "VPN 已暂停",

        "wifi.statusActive" to "VPN 已启动",

        "wifi.statusDirect" to "直连 · 内容过滤中",

        "wifi.statusOff" to "VPN 未启动",

        "wifi.needPermission" to "要位置权限",

        "wifi.needBackground" to "要「始终允许」",

        "wifi.locationOff" to "定位关着",

        "wifi.title" to "Wi-Fi 管理",

        "wifi.count" to "{n} 个网络",

        "wifi.subtitle" to "连着这些 Wi-Fi 时 VPN 自动暂停",

        "wifi.empty" to "还没有添加 Wi-Fi",

        "wifi.add" to "添加 Wi-Fi SSID",

        "wifi.addDesc" to "连着这个 Wi-Fi 时 VPN 自动暂停",

        "wifi.fieldSsid" to "Wi-Fi 名称(SSID)",

        "wifi.exists" to "这个 Wi-Fi 已经在列表里",

        "wifi.current" to "当前连接",

        "wifi.currentTap" to "点一下填入",

        "wifi.currentAdded" to "已在列表里",

        "wifi.currentReading" to "正在读取当前 Wi-Fi…",

        "wifi.currentNone" to "现在没有连接 Wi-Fi",

        "wifi.currentHidden" to "读不到当前 Wi-Fi 的名称",

        "wifi.footer" to "名称要一字不差,区分大小写",

        "apps.title" to "指定 App 进 / 不进 VPN",

        "apps.include" to "只让选中的走",

        "apps.exclude" to "选中的不走",

        "apps.hint" to "没选 App 时,所有 App 都进 VPN",

        "apps.lockdown" to "不进的 App 会断网",

        "apps.choose" to "选择 App",

        "apps.count" to "{n} 个 App",

        "apps.pageInclude" to "只有勾上的 App 走 VPN,其余直接上网",

        "apps.pageExclude" to "勾上的 App 直接上网,其余走 VPN",

        "apps.all" to "全部",

        "apps.selected" to "已选",

        "apps.search" to "搜索 App 名称或包名",

        "apps.loading" to "正在读取 App 列表…",

        "apps.footer" to "返回后生效,只列有桌面图标的 App",

        "apps.takenInclude" to "已设为进 VPN",

        "apps.takenExclude" to "已设为不进 VPN",

        "common.back" to "返回",

        "common.save" to "保存",

        "home.region" to "我现在在",

        "home.autoLocate" to "自动定位",

        "home.autoLocated" to "已按所在地定位:{name}",

        "home.locateFailed" to "没查到所在地区,请手动选择",

        "home.recommended" to "推荐",

        "proxies.policies" to "策略",

        "proxies.nodes" to "节点",

        "proxies.subs" to "订阅",

        "proxies.failover" to "故障转移",

        "proxies.loadBalance" to "负载均衡",

        "proxies.balanceRecent" to "最近连接",

        "proxies.balanceActive" to "{count} 个节点正在使用",

        "proxies.testMeta" to "检测间隔 {interval} · 容差 {tolerance} 毫秒",

        "proxies.subsEmpty" to "路由器还没发订阅信息:路由器升级后在「设置」里同步一次",

        "proxies.subDisabled" to "已停用",

        "proxies.usage" to "已用 {used} / {total},剩 {left}",

        "proxies.usageNoTotal" to "已用 {used}",

        "proxies.expireAt" to "{date} 到期（剩 {left}）",

        "proxies.expired" to "已于 {date} 到期",

        "proxies.updated" to "更新于 {time}",

        "proxies.autoDaily" to "每天 {time} 自动更新",

        "proxies.autoEvery" to "每 {days} 天 {time} 自动更新",

        "proxies.autoHourly" to "每 {hours} 小时自动更新",

        "rel.past" to "{s}前",

        "rel.future" to "{s}内",

        "rel.s" to "几秒",

        "rel.m" to "1 分钟",

        "rel.mm" to "{n} 分钟",

        "rel.h" to "1 小时",

        "rel.hh" to "{n} 小时",

        "rel.d" to "1 天",

        "rel.dd" to "{n} 天",

        "rel.M" to "1 个月",

        "rel.MM" to "{n} 个月",

        "rel.y" to "1 年",

        "rel.yy" to "{n} 年",

        "proxies.unitMinute" to "分钟",

        "proxies.unitSecond" to "秒",

        "proxies.domainDrill" to "域名穿透",

        "proxies.strategyDrill" to "策略穿透",

        "proxies.hideDrill" to "收起穿透",

        "proxies.failoverPrimary" to "主用",

        "proxies.failoverBackup" to "备用 {n}",

        "proxies.failoverLane" to "候选",

        "proxies.modeEmpty" to "没有有效节点",

        "proxies.modeSingle" to "单节点",

        "proxies.modeAuto" to "自动优选",

        "proxies.modeManual" to "手动选择",

        "proxies.laneEmpty" to "这个页签没有成员",

        "proxies.invalid" to "失效",

        "proxies.chainUpstream" to "前置",

        "penetration.search" to "输入关键字查询",

        "penetration.loading" to "正在加载规则明细...",

        "penetration.empty" to "暂无匹配的规则明细",

        "penetration.fallback" to "兜底站点集没有自己的规则:上面的站点集都没命中的流量走它。",

        "penetration.missing" to "以下规则集没能展开（下载或解码失败）",

        "penetration.all" to "全部",

        "penetration.domain" to "域名",

        "penetration.ip" to "IP",

        "penetration.colType" to "类别",

        "penetration.colContent" to "域名/IP",

        "penetration.colSource" to "来源",

        "penetration.custom" to "自定义",

        "penetration.type.domain" to "域名",

        "penetration.type.domain_suffix" to "域名后缀",

        "penetration.type.domain_keyword" to "关键字",

        "penetration.type.domain_regex" to "正则",

        "penetration.type.ip_cidr" to "目标IP",

        "penetration.type.other" to "其他",

        "penetration.needUpdate" to "路由器上的 Open-Box 版本太旧,升级后在「设置」里同步一次再看",

        "penetration.unsupported" to "这个平台暂不支持域名穿透",

        "penetration.needVpn" to "连上 VPN 后才能展开",

        "home.profile" to "档案",

        "nodes.title" to "分流节点",

        "nodes.test" to "测速",

        "nodes.testing" to "测速中",

        "nodes.timeout" to "超时",

        "nodes.empty" to "还没有节点",

        "conn.title" to "连接",

        "conn.tab.conns" to "连接",

        "conn.tab.logs" to "日志",

        "conn.empty" to "暂无连接",

        "conn.notRunning" to "未连接",

        "conn.direct" to "直连",

        "conn.proxy" to "回路由器",

        "conn.viaProxy" to "代理",

        "conn.logsEmpty" to "暂无日志",

        "conn.tab.route" to "路由",

        "conn.searchConns" to "搜索连接",

        "conn.searchLogs" to "搜索日志",

        "conn.noMatch" to "没有符合的结果",

        "route.showSites" to "展开测试站点",

        "route.hideSites" to "收起测试站点",

        "route.placeholder" to "网址或 IP",

        "route.badTarget" to "认不出这个网址:填域名、IPv4 / IPv6 地址,可以带 http(s):// 和端口",

        "route.unsupported" to "这个平台还不能推算规则路由",

        "route.needVpn" to "连上 VPN 后才能推算规则路由",

        "route.noProfile" to "还没有配置",

        "route.queryUnavailable" to "VPN 路由查询未返回，请稍后重试",

        "route.ruleTitle" to "规则路由",

        "route.ruleSub" to "依据当前设置推算",

        "route.realTitle" to "真实路由",

        "route.realSub" to "本机发起一次真实访问",

        "route.waiting" to "等待查询…",

        "route.pillPredicted" to "已推算",

        "route.pillFailed" to "查询失败",

        "route.pillOk" to "访问成功",

        "route.pillFail" to "访问失败",

        "route.stageStart" to "发起访问",

        "route.stageDns" to "DNS 解析",

        "route.stageEntry" to "业务入口",

        "route.stageRule" to "规则匹配",

        "route.stageExit" to "最终出口",

        "route.stageExitReal" to "最终出口 / 访问结果",

        "route.kindDomain" to "域名",

        "route.port" to "端口 {port}",

        "route.portDefault" to "端口 {port}(按 {scheme} 默认)",

        "route.startPhone" to "本机",

        "route.dnsNone" to "无需 DNS",

        "route.dnsNoneSub" to "直接用输入的 {kind} 地址",

        "route.dnsPredicted" to "规则推算",

        "route.dnsRule" to "第 {index} 条",

        "route.dnsFinal" to "兜底",

        "route.dnsDirect" to "直连 DNS",

        "route.dnsDirectSub" to "本机网络的 DNS",

        "route.dnsProxy" to "代理 DNS",

        "route.dnsVia" to "经 {detour}",

        "route.dnsFake" to "FakeIP 占位",

        "route.dnsFakeSub" to "占位段 {range},连接进内核后按域名交给出口",

        "route.dnsReject" to "DNS 拒绝",

        "route.dnsPredefined" to "DNS 直接应答",

        "route.dnsResolved" to "解析到 {count} 个地址",

        "route.dnsResolvedFake" to "拿到 FakeIP 占位地址",

        "route.dnsNoAddress" to "没解析到地址",

        "route.dnsPhone" to "本机 DNS",

        "route.dnsPhoneVpn" to "连着 VPN 时由内核应答",

        "route.dnsPhoneDirect" to "VPN 没连,本机网络直接解析",

        "route.entryPredicted" to "配置推算",

        "route.entryKernel" to "进内核",

        "route.entryBypass" to "不进内核",

        "route.entryUnknown" to "未知",

        "route.entry.fakeip" to "占位地址,进入 Open-Box 内核",

        "route.entry.routed" to "在 VPN 路由里,进入 Open-Box 内核",

        "route.entry.excluded" to "直连地址,在 VPN 入口放行,不进内核",

        "route.entry.not-routed" to "不在 VPN 路由里,本机网络直接访问(入口默认放行)",

        "route.entry.family" to "VPN 没接管 IPv6(设置里 IPv6 关着),本机网络直接访问",

        "route.entry.unresolved" to "没有地址,判断不了进不进内核",

        "route.entry.no-tun" to "配置里没有 VPN 入口",

        "route.entryRealKernel" to "已进入",

        "route.entryRealBypass" to "已旁路",

        "route.entryRealNoVpn" to "VPN 未连接",

        "route.entryRealKernelText" to "进入 Open-Box 内核(连接表已记录)",

        "route.entryRealBypassText" to "入口旁路,未进内核,本机网络直接转发",

        "route.entryRealNoVpnText" to "本机直接访问,没经过 Open-Box",

        "route.entryRealNoBypass" to "直连不进内核已关,进入 Open-Box 内核",

        "route.entryRealGone" to "访问失败,连接表里已没有记录",

        "route.entryRealUnknownText" to "访问失败,判断不了进没进内核",

        "route.ruleGone" to "访问失败,没拿到命中的规则",

        "route.ruleIndex" to "第 {index} 条",

        "route.ruleFallback" to "兜底",

        "route.ruleSkipped" to "跳过",

        "route.ruleHit" to "已命中",

        "route.ruleFallbackText" to "规则都没命中,走兜底",

        "route.ruleNotInKernel" to "未进内核,分流规则未参与",

        "route.ruleReject" to "拒绝",

        "route.hit.domain" to "域名",

        "route.hit.domain_suffix" to "域名后缀",

        "route.hit.domain_keyword" to "域名关键词",

        "route.hit.domain_regex" to "域名正则",

        "route.hit.ip_cidr" to "IP 段",

        "route.hit.ip_is_private" to "私网地址",

        "route.hit.rule_set" to "规则集",

        "route.hit.ip" to "IP",

        "route.exitDirect" to "直连",

        "route.exitProxy" to "代理",

        "route.exitReject" to "拒绝",

        "route.exitSystem" to "本机网络直接出去",

        "route.resultOk" to "访问正常",

        "route.resultTcp" to "TCP 已连上",

        "route.resultTls" to "TLS 握手成功",

        "route.rerun" to "重新测试",

        "conn.log.info" to "信息",

        "conn.log.debug" to "调试",

        "conn.log.warn" to "警告",

        "conn.log.error" to "错误",

        "filter.title" to "内容过滤",

        "filter.hint" to "规则来自路由器，离线可用",

        "filter.manage" to "过滤设置",

        "filter.settingsHint" to "管理本机证书与信任状态",

        "filter.lockedWhileConnected" to "已连接时不能修改，请先断开 VPN",

        "filter.ruleDetails" to "规则详情",

        "filter.home.off" to "内容过滤已关闭",

        "filter.home.noRules" to "尚未同步过滤规则",

        "filter.home.consent" to "过滤范围待确认",

        "filter.home.certificate" to "过滤证书待信任",

        "filter.home.inactive" to "内容过滤暂未运行",

        "filter.home.running" to "正在过滤 · {n} 个域名",

        "filter.home.ready" to "内容过滤已就绪",

        "filter.enable" to "启用内容过滤",

        "filter.domains" to "过滤域名",

        "filter.domainsCount" to "{n} 个域名",

        "filter.rules" to "已同步的规则",

        "filter.counts" to "{rules} 条规则 · {scripts} 个脚本",

        "filter.empty" to "在路由器添加规则，然后同步本地分流配置。节点分流可使用同一路由器已配对的规则。",

        "filter.offlineHint" to "规则在路由器管理；手机离线使用最后一次有效规则。",

        "filter.captureHint" to "开启后，直连流量也会进入 VPN 进行过滤。在指定 Wi-Fi 下保留直连和过滤。",

        "filter.certificate" to "HTTPS 证书",

        "filter.trust" to "信任状态",

        "filter.trusted" to "已完全信任",

        "filter.untrusted" to "等待安装与信任",

        "filter.noCertificate" to "尚未生成",

        "filter.trust.notInstalled" to "尚未安装内容过滤证书",

        "filter.trust.installedNotTrusted" to "证书已安装，等待开启完全信任",

        "filter.trust.trusted" to "内容过滤证书已完全信任",

        "filter.trust.cannotProbe" to "证书不可用，请重新生成并安装",

        "filter.stepDownload" to "1. 下载证书",

        "filter.stepDownloadHint" to "仅用于规则指定的域名，私钥保存在本机。",

        "filter.install" to "生成并下载证书",

        "filter.installAgain" to "下载或重新安装证书",

        "filter.certificateDetails" to "证书详情",

        "filter.stepInstall" to "2. 安装描述文件",

        "filter.stepInstallHint" to "设置 → 通用 → VPN 与设备管理",

        "filter.stepTrust" to "3. 开启完全信任",

        "filter.stepTrustHint" to "设置 → 通用 → 关于本机 → 证书信任设置",

        "filter.keyPrivacy" to "本机私钥不发送给路由器。关闭过滤后，可在系统设置中移除证书。",

        "filter.runtime" to "运行状态",

        "filter.connections" to "处理的连接",

        "filter.hits" to "规则命中",

        "filter.scriptFailures" to "脚本错误 / 超时",

        "filter.diagnostics" to "诊断详情",

        "filter.connectForStats" to "连接 VPN 后可查看运行计数。",

        "filter.refresh" to "检查证书与运行状态",

        "filter.checking" to "正在检查…",

        "filter.confirmScope" to "确认新的过滤范围",

        "filter.agreeEnable" to "同意并开启",

        "filter.disclosure" to "将解密并处理以下规则指定域名的 HTTPS 内容。你可以随时关闭过滤。",

        "filter.scriptDisclosure" to "第三方脚本可读取和修改这些内容，并向允许的域名请求数据。",

        "filter.regenerate" to "重新生成证书",

        "filter.regenerateHint" to "旧证书将不再用于过滤。需要重新下载、安装并信任新证书；完成前正常转发流量。",

        "filter.failure" to "无法读取内容过滤状态，请重试。",

        "filter.status.off" to "已关闭",

        "filter.status.noRules" to "等待同步规则",

        "filter.status.consent" to "需要确认范围",

        "filter.status.certificate" to "等待信任证书",

        "filter.status.inactive" to "暂未运行",

        "filter.status.running" to "正在运行",

        "filter.status.ready" to "已就绪",

        "filter.detail.off" to "开启后，仅处理规则指定域名的内容。",

        "filter.detail.noRules" to "在路由器添加规则，再同步到手机。",

        "filter.detail.consent" to "规则范围已变更，确认后恢复过滤。",

        "filter.detail.certificate" to "完成下方证书安装与完全信任步骤。",

        "filter.detail.inactive" to "检查 VPN 连接和下方运行状态。",

        "filter.detail.running" to "使用已同步的规则；离线仍可运行。",

        "filter.detail.ready" to "VPN 连接时运行，离线使用已同步的规则。",

        "settings.title" to "设置",

        "mode.share" to "节点分流",

        "mode.local" to "本地分流",

        "settings.config" to "配置",

        "settings.configEmpty" to "还没有配置,点右上角 + 添加",

        "settings.addConfig" to "添加配置",

        "settings.addConfigDesc" to "节点分流、本地分流都从这里导入,自动区分",

        "settings.addHint" to "码或分享链接,一行一条",

        "settings.dropRelease" to "松开导入",

        "settings.scanImport" to "扫码导入",

        "settings.pasteImport" to "粘贴配置",

        "settings.scanImportHint" to "扫码导入路由器配置时，请连接同一局域网，或确认可通过公网访问路由器面板。",

        "settings.pickFile" to "选择文件",

        "settings.pasteEmpty" to "先把分享链接或码粘贴进来",

        "update.check" to "检查更新",

        "update.checking" to "检查中…",

        "update.upToDate" to "当前是最新版本",

        "update.failed" to "检查失败:连不上 GitHub",

        "update.rateLimited" to "检查失败:GitHub 限制了查询次数,请稍后再试",

        "update.found" to "发现新版本",

        "update.versions" to "当前 {current} · 最新 {latest}",

        "update.allReleases" to "所有版本",

        "update.install" to "更新",

        "update.downloading" to "下载中 {percent}%",

        "update.downloadingSource" to "下载中 {percent}% · {source}",

        "update.sourceDirect" to "直连",

        "update.cancelDownload" to "取消下载",

        "update.switchingSource" to "正在切换至 {source}…",

        "update.downloadFailed" to "更新下载失败,请稍后再试",

        "update.installFailed" to "安装失败,可在「检查更新」里点「所有版本」用浏览器下载安装",

        "tunnel.routerEditionRunning" to "这台电脑上的路由器版 Open-Box 正在运行,请先在它的面板里停止内核再连接",

        "update.hasNew" to "有新版 {version}",

        "update.restarting" to "正在换上新版本,Open-Box 会自动重新打开",

        "update.canceled" to "已取消更新",

        "update.prompt" to "Open-Box 要换上新版本。",

        "settings.delete" to "删除",

        "settings.ipv6" to "IPv6",

        "settings.blockQuic" to "关闭 QUIC",

        "settings.blockQuicHint" to "HTTP/3 走 UDP 不进过滤，关闭后 App 自动退回 TCP 才能解密广告",

        "settings.background" to "开启背景",

        "settings.launchAtLogin" to "开机自启",

        "settings.connectOnStartup" to "启动后自动连接",

        "settings.colorIconWhenConnected" to "连接成功图标变彩色",

        "settings.directBypass" to "直连不进内核",

        "settings.directBypassHint" to "有些 App 异常(如 QQ 浏览器、夸克等),请关闭",

        "settings.deleteConfirm" to "删除配置「{name}」",

        "settings.deleteConfirmBody" to "删除后要重新扫码或导入才能再用。",

        "wifi.deleteTitle" to "删除 Wi-Fi「{ssid}」",

        "wifi.deleteBody" to "连上这个 Wi-Fi 时 VPN 不再自动暂停。",

        "rules.deleteTitle" to "删除规则「{value}」",

        "rules.deleteBody" to "删除后按这一组的默认规则分流。",

        "settings.language" to "语言",

        "settings.theme" to "主题",

        "settings.theme.system" to "系统",

        "settings.theme.light" to "亮色",

        "settings.theme.dark" to "深色",

        "import.invalid" to "没认出分享链接",

        "import.added" to "已添加 {n} 个节点",

        "import.scanFailed" to "没有扫到内容",

        "common.cancel" to "取消",

        "common.ok" to "确定",

        "import.configAdded" to "已导入「{name}」的本地分流配置",

        "import.routerUnreachable" to "无法连接路由器面板。请连接同一局域网，或确认可通过公网访问路由器面板。",

        "import.badConfig" to "配置解不开:到面板「本地分流（客户端）」重新扫码",

        "import.ruleSetFailed" to "规则集 {tag} 没拿到,稍后再试",

        "ruleSet.needsAppUpdate" to "路由器的配置用到了规则库 {tag},这个 App 里没有:升级 App 后再同步",

        "bundle.appTooOld" to "路由器上的 Open-Box 比这个 App 新,它的配置这个 App 用不了:升级 App 后再同步",

        "localSub.noConfig" to "这份配置还没从路由器同步下来",

        "localSub.routerTooOld" to "路由器上的 Open-Box 版本太旧,升级后在「设置」里同步一次,才能在手机上刷新订阅",

        "localSub.noEngine" to "这个版本的 App 还不能在手机上刷新订阅",

        "localSub.versionMismatch" to "配置兼容性检查未通过,暂不能在手机上刷新订阅。请先在路由器刷新,再同步配置",

        "localSub.noSubscription" to "路由器上已经没有这条订阅",

        "localSub.failed" to "订阅更新失败",

        "localSub.missingRuleSet" to "新配置要用的规则集「{tag}」路由器没发来,在「设置」里同步一次再试",

        "localSub.syncedWithNotice" to "已同步。{notice}",

        "localSub.refreshed" to "已更新「{name}」:{n} 个节点",

        "localSub.refreshFailed" to "「{name}」更新失败:{reason}",

        "localSub.refreshedAll" to "已更新 {n} 个订阅",

        "localSub.refreshedPartly" to "已更新 {ok} 个订阅,{failed} 个失败:{names}",

        "localSub.invalidNodes" to "有 {n} 个节点有问题(字段写坏了或内核不认),已丢掉:{list}",

        "localSub.invalidItem" to "{name}({detail})",

        "nodes.listSep" to "、",

        "nodes.listMore" to "等,另外还有 {n} 个",

        "notice.sep" to "。",

        "tunnel.skippedNodes" to "有 {n} 个节点内核不认,这次连接跳过了它们:{list}。其余照常;刷新订阅或修改这些节点后会重新检查",

        "tunnel.skippedItem" to "「{name}」:{reason}",

        "tunnel.skippedItemSub" to "「{name}」(订阅「{sub}」):{reason}",

        "tunnel.skippedVia" to "前置节点「{via}」被跳过",

        "nodes.unsupported" to "内核不支持",

        "keepAlive.title" to "系统设置",

        "keepAlive.hint" to "以下设置由系统掌管,只有你能改",

        "keepAlive.ok" to "已配置",

        "keepAlive.todo" to "{n} 项待设置",

        "keepAlive.notif" to "允许通知",

        "keepAlive.notifHint" to "关了系统会把 VPN 当后台程序清理",

        "keepAlive.battery" to "不受电池优化限制",

        "keepAlive.batteryHint" to "熄屏后不会为了省电冻结 VPN",

        "keepAlive.alwaysOn" to "系统「始终开启的 VPN」",

        "keepAlive.alwaysOnHint" to "不是必须,后台老是断线时再开",

        "keepAlive.location" to "位置权限「始终允许」",

        "keepAlive.locationHint" to "「连接指定 Wi-Fi 暂停」靠它认出 Wi-Fi",

        "settings.googleCn" to "Google CN 域名重写",

        "settings.googleCnHint" to "在中国大陆境内 Google Play 异常时打开",

        "keepAlive.done" to "已完成",

        "keepAlive.pending" to "待设置",

        "keepAlive.optional" to "可选",

        "keepAlive.markDone" to "设好了,标记完成",

        "keepAlive.open" to "去设置",

        "tunnel.skippedSep" to ";",

        "localSub.refreshedNone" to "{failed} 个订阅都没更新成:{names}",

        "localSub.nameSep" to "、",

        "localSub.url" to "订阅地址",

        "localSub.urlN" to "第 {n} 个订阅地址",

        "import.badFile" to "这不是 Open-Box 导出的配置文件",

        "settings.sync" to "同步",

        "settings.synced" to "已同步",

        "settings.syncUnchanged" to "已是最新,和路由器上的配置一致",

        "settings.syncFailed" to "同步失败:连不上路由器",

        "settings.disconnectToSync" to "请先断开 VPN 再同步配置",

        "profile.unpaired" to "配对失效,请重新配对",

        "profile.rotated" to "节点连接参数或配对信息已更新，请点击同步验证",

        "profile.syncDisabled" to "路由器上关了本地分流同步:在面板「本地分流（客户端）」点电源图标打开后再同步",

        "import.syncDisabled" to "路由器上关了本地分流同步:在面板「本地分流（客户端）」点电源图标打开后再导入",

        "import.unpaired" to "这个码已经失效:到面板「本地分流（客户端）」重新扫码",

        "pair.syncHint" to "请输入路由器当前配对码，验证后同步配置",

        "pair.changed" to "配对信息又有变化，请输入路由器当前配对码",

        "pair.routerUpdate" to "请先升级路由器，再输入当前配对码同步",

        "settings.syncCancelled" to "已取消同步",

        "pair.title" to "输入配对码",

        "pair.subtitle" to "在路由器面板「设置 · 客户端」里",

        "pair.label" to "「{name}」的配对码",

        "pair.confirm" to "导入",

        "pair.cancel" to "取消",

        "pair.cancelled" to "已取消导入",

        "pair.wrong" to "配对码不对,请核对后重新输入",

        "pair.wrongRemaining" to "配对码不对,还能再试 {n} 次",

        "pair.locked" to "配对码错太多次,请 {min} 分钟后再试",

        "pair.expired" to "此二维码的连接或配对信息已更新，请在路由器重新扫码",

        "tunnel.fullTitle" to "{name} · 本地分流",

        "home.policies" to "分流",

        "home.activeConns" to "活跃连接",

        "home.upload" to "上行",

        "home.download" to "下行",

        "home.policiesHint" to "按路由器「{name}」的站点集,点一行换出口",

        "nodes.groups" to "节点组",

        "nodes.manual" to "手动选择",

        "nodes.auto" to "自动选择",

        "policy.tabRules" to "规则",

        "policy.tabDns" to "DNS",

        "rules.myTitle" to "我的规则",

        "rules.addRule" to "添加规则",

        "rules.addRuleDesc" to "只在这一组生效,优先于默认规则",

        "rules.myFooter" to "我的规则存在这台手机上,只对当前地区组生效,优先于默认规则。",

        "rules.defaultTitle" to "默认规则 · {name}",

        "rules.everythingElse" to "其余流量",

        "rules.fieldType" to "类型",

        "rules.fieldValue" to "值",

        "rules.fieldAction" to "动作",

        "rules.invalid" to "这条规则的内容不对",

        "rules.noRuleSet" to "App 里没有规则库 {tag}",

        "rules.exists" to "这一组已经有这条规则",

        "dns.title" to "DNS 策略 · {name}",

        "dns.direct" to "直连 DNS",

        "dns.proxy" to "代理 DNS",

        "dns.system" to "系统 DNS",

        "dns.systemText" to "手机当前网络的 DNS",

        "dns.wanDirect" to "直连,不经代理",

        "dns.backup" to "备用",

        "rules.type.domain" to "域名",

        "rules.type.domainSuffix" to "域名后缀",

        "rules.type.ipcidr" to "IP 段",

        "rules.type.geoip" to "geoip",

        "rules.type.geosite" to "geosite",

        "rules.geoPlaceholder" to "cn、google、netflix"
    )

    private val zhTW: Map<String, String> = mapOf(
        "settings.deleteConfirmBody@desktop" to "刪除後要重新貼上碼或匯入才能再用。",

        "settings.addHint@desktop" to "碼或分享連結,一行一條;匯出的檔案可以直接拖進來",

        "import.badConfig@desktop" to "設定解不開:到面板「本地分流（用戶端）」重新複製碼",

        "import.unpaired@desktop" to "這個碼已經失效:到面板「本地分流（用戶端）」重新複製碼",

        "localSub.routerTooOld@desktop" to "路由器上的 Open-Box 版本太舊,升級後在「設定」裡同步一次,才能在這台電腦上重新整理訂閱",

        "localSub.noEngine@desktop" to "這個版本的 App 還不能在這台電腦上重新整理訂閱",

        "localSub.versionMismatch@desktop" to "設定相容性檢查未通過,暫時無法在這台電腦上重新整理訂閱。請先在路由器重新整理,再同步設定",

        "rules.myFooter@desktop" to "我的規則存在這台電腦上,只對目前地區組生效,優先於預設規則。",

        "dns.systemText@desktop" to "這台電腦目前網路的 DNS",

        "nav.home" to "首頁",

        "nav.nodes" to "代理",

        "nav.conn" to "連線",

        "nav.settings" to "設定",

        "custom.badge" to "前置",

        "custom.disabled" to "已停用",

        "custom.noRule" to "還沒有規則(這條不生效)",

        "custom.viewDetail" to "查看詳情",

        "custom.colValue" to "內容",

        "custom.colOutbound" to "出口",

        "custom.disabledNote" to "路由器上停用了這條,下面的規則現在不生效",

        "custom.type.domainSuffix" to "網域後綴",

        "custom.type.domain" to "網域",

        "custom.type.domainKeyword" to "網域關鍵詞",

        "custom.type.ipCidr" to "IP 段",

        "custom.type.geosite" to "geosite",

        "custom.type.geoip" to "geoip",

        "custom.type.ruleUrl" to "規則集連結",

        "custom.type.ruleset" to "規則集",

        "custom.type.port" to "連接埠",

        "ring.disconnected" to "未連線",

        "ring.connecting" to "連線中",

        "ring.connected" to "已連線",

        "ring.failed" to "連線失敗",

        "ring.direct" to "已直連",

        "ring.filterDirectHint" to "已連接指定 Wi-Fi，流量直連並保留內容過濾 · 輕點中斷",

        "ring.tapToConnect" to "輕點連線",

        "ring.tapToDisconnect" to "輕點中斷",

        "ring.nodeDownHint" to "節點無法使用 · 輕點中斷後檢查或同步設定",

        "ring.nodeUnavailable" to "連線異常",

        "ring.tapToCancel" to "輕點取消",

        "tray.open" to "開啟 Open-Box",

        "tray.connect" to "連線",

        "tray.disconnect" to "斷開",

        "tray.quit" to "結束",

        "uninstall.title" to "解除安裝 Open-Box",

        "uninstall.confirm" to "解除安裝 Open-Box",

        "uninstall.action" to "解除安裝",

        "uninstall.confirmBody" to "會中斷 VPN,刪除 App、背景服務、核心和這台電腦上的設定。",

        "uninstall.failed" to "沒有解除安裝:要用管理員帳號解除安裝",

        "setup.title" to "安裝背景服務",

        "setup.updateTitle" to "更新背景服務",

        "setup.install" to "安裝",

        "setup.update" to "更新",

        "setup.message" to "Open-Box 要在這台電腦上裝一個背景服務(建立 VPN、改系統 DNS 用),只裝一次。下一步系統會請你輸入管理員密碼,框裡會提示 Apple 無法驗證這個 App(Open-Box 沒有簽名),點「允許」即可。",

        "setup.updateMessage" to "這個版本的 Open-Box 帶了新的背景服務,換上才能連線。下一步系統會請你輸入管理員密碼,框裡會提示 Apple 無法驗證這個 App,點「允許」即可。",

        "setup.prompt" to "Open-Box 要安裝背景服務(建立 VPN 用)。",

        "setup.installing" to "正在安裝背景服務…",

        "setup.done" to "背景服務已裝好",

        "setup.canceled" to "沒有安裝背景服務,無法連線",

        "setup.failed" to "背景服務沒裝上:{reason}",

        "setup.moveToApplications" to "請先把 Open-Box 拖進「應用程式」資料夾,再從那裡打開",

        "ring.noProfile" to "未就緒",

        "ring.noProfileHint" to "先在「設定」裡新增設定檔",

        "ring.paused" to "已暫停",

        "ring.pausedHint" to "連著指定 Wi-Fi,離開後自動恢復 · 輕點中斷",

        "tunnel.pausedText" to "{mode} · 已暫停（已連接指定 Wi-Fi）",

        "wifi.pause" to "連接指定 Wi-Fi 暫停 VPN",

        "wifi.pauseHint" to "離開指定 Wi-Fi 後自動恢復連線",

        "wifi.statusPaused" to "VPN 已暫停",

        "wifi.statusActive" to "VPN 已啟動",

        "wifi.statusDirect" to "直連 · 內容過濾中",

        "wifi.statusOff" to "VPN 未啟動",

        "wifi.needPermission" to "要位置權限",

        "wifi.needBackground" to "要「一律允許」",

        "wifi.locationOff" to "定位關著",

        "wifi.title" to "Wi-Fi 管理",

        "wifi.count" to "{n} 個網路",

        "wifi.subtitle" to "連著這些 Wi-Fi 時 VPN 自動暫停",

        "wifi.empty" to "還沒有新增 Wi-Fi",

        "wifi.add" to "新增 Wi-Fi SSID",

        "wifi.addDesc" to "連著這個 Wi-Fi 時 VPN 自動暫停",

        "wifi.fieldSsid" to "Wi-Fi 名稱(SSID)",

        "wifi.exists" to "這個 Wi-Fi 已經在列表裡",

        "wifi.current" to "目前連線",

        "wifi.currentTap" to "點一下填入",

        "wifi.currentAdded" to "已在列表裡",

        "wifi.currentReading" to "正在讀取目前的 Wi-Fi…",

        "wifi.currentNone" to "目前沒有連線 Wi-Fi",

        "wifi.currentHidden" to "讀不到目前 Wi-Fi 的名稱",

        "wifi.footer" to "名稱要一字不差,區分大小寫",

        "apps.title" to "指定 App 進 / 不進 VPN",

        "apps.include" to "只讓選取的走",

        "apps.exclude" to "選取的不走",

        "apps.hint" to "沒選 App 時,所有 App 都進 VPN",

        "apps.lockdown" to "不進的 App 會斷網",

        "apps.choose" to "選擇 App",

        "apps.count" to "{n} 個 App",

        "apps.pageInclude" to "只有勾選的 App 走 VPN,其餘直接上網",

        "apps.pageExclude" to "勾選的 App 直接上網,其餘走 VPN",

        "apps.all" to "全部",

        "apps.selected" to "已選",

        "apps.search" to "搜尋 App 名稱或套件名稱",

        "apps.loading" to "正在讀取 App 列表…",

        "apps.footer" to "返回後生效,只列有桌面圖示的 App",

        "apps.takenInclude" to "已設為進 VPN",

        "apps.takenExclude" to "已設為不進 VPN",

        "common.back" to "返回",

        "common.save" to "儲存",

        "home.region" to "我現在在",

        "home.autoLocate" to "自動定位",

        "home.autoLocated" to "已按所在地定位:{name}",

        "home.locateFailed" to "沒查到所在地區,請手動選擇",

        "home.recommended" to "推薦",

        "proxies.policies" to "策略",

        "proxies.nodes" to "節點",

        "proxies.subs" to "訂閱",

        "proxies.failover" to "故障轉移",

        "proxies.loadBalance" to "負載均衡",

        "proxies.balanceRecent" to "最近連線",

        "proxies.balanceActive" to "{count} 個節點正在使用",

        "proxies.testMeta" to "檢測間隔 {interval} · 容差 {tolerance} 毫秒",

        "proxies.subsEmpty" to "路由器還沒發訂閱資訊:路由器升級後在「設定」裡同步一次",

        "proxies.subDisabled" to "已停用",

        "proxies.usage" to "已用 {used} / {total},剩 {left}",

        "proxies.usageNoTotal" to "已用 {used}",

        "proxies.expireAt" to "{date} 到期（剩 {left}）",

        "proxies.expired" to "已於 {date} 到期",

        "proxies.updated" to "更新於 {time}",

        "proxies.autoDaily" to "每天 {time} 自動更新",

        "proxies.autoEvery" to "每 {days} 天 {time} 自動更新",

        "proxies.autoHourly" to "每 {hours} 小時自動更新",

        "rel.past" to "{s}前",

        "rel.future" to "{s}內",

        "rel.s" to "幾秒",

        "rel.m" to "1 分鐘",

        "rel.mm" to "{n} 分鐘",

        "rel.h" to "1 小時",

        "rel.hh" to "{n} 小時",

        "rel.d" to "1 天",

        "rel.dd" to "{n} 天",

        "rel.M" to "1 個月",

        "rel.MM" to "{n} 個月",

        "rel.y" to "1 年",

        "rel.yy" to "{n} 年",

        "proxies.unitMinute" to "分鐘",

        "proxies.unitSecond" to "秒",

        "proxies.domainDrill" to "域名穿透",

        "proxies.strategyDrill" to "策略穿透",

        "proxies.hideDrill" to "收起穿透",

        "proxies.failoverPrimary" to "主用",

        "proxies.failoverBackup" to "備用 {n}",

        "proxies.failoverLane" to "候選",

        "proxies.modeEmpty" to "沒有有效節點",

        "proxies.modeSingle" to "單節點",

        "proxies.modeAuto" to "自動優選",

        "proxies.modeManual" to "手動選擇",

        "proxies.laneEmpty" to "這個頁籤沒有成員",

        "proxies.invalid" to "失效",

        "proxies.chainUpstream" to "前置",

        "penetration.search" to "輸入關鍵字查詢",

        "penetration.loading" to "正在載入規則明細...",

        "penetration.empty" to "暫無匹配的規則明細",

        "penetration.fallback" to "兜底站點集沒有自己的規則:上面的站點集都沒命中的流量走它。",

        "penetration.missing" to "以下規則集沒能展開（下載或解碼失敗）",

        "penetration.all" to "全部",

        "penetration.domain" to "域名",

        "penetration.ip" to "IP",

        "penetration.colType" to "類別",

        "penetration.colContent" to "域名/IP",

        "penetration.colSource" to "來源",

        "penetration.custom" to "自訂",

        "penetration.type.domain" to "域名",

        "penetration.type.domain_suffix" to "域名後綴",

        "penetration.type.domain_keyword" to "關鍵字",

        "penetration.type.domain_regex" to "正則",

        "penetration.type.ip_cidr" to "目標IP",

        "penetration.type.other" to "其他",

        "penetration.needUpdate" to "路由器上的 Open-Box 版本太舊,升級後在「設定」裡同步一次再看",

        "penetration.unsupported" to "這個平台暫不支援域名穿透",

        "penetration.needVpn" to "連上 VPN 後才能展開",

        "home.profile" to "檔案",

        "nodes.title" to "分流節點",

        "nodes.test" to "測速",

        "nodes.testing" to "測速中",

        "nodes.timeout" to "逾時",

        "nodes.empty" to "還沒有節點",

        "conn.title" to "連線",

        "conn.tab.conns" to "連線",

        "conn.tab.logs" to "日誌",

        "conn.empty" to "暫無連線",

        "conn.notRunning" to "未連線",

        "conn.direct" to "直連",

        "conn.proxy" to "回路由器",

        "conn.viaProxy" to "代理",

        "conn.logsEmpty" to "暫無日誌",

        "conn.tab.route" to "路由",

        "conn.searchConns" to "搜尋連線",

        "conn.searchLogs" to "搜尋日誌",

        "conn.noMatch" to "沒有符合的結果",

        "route.showSites" to "展開測試站點",

        "route.hideSites" to "收起測試站點",

        "route.placeholder" to "網址或 IP",

        "route.badTarget" to "認不出這個網址:填網域、IPv4 / IPv6 位址,可以帶 http(s):// 和連接埠",

        "route.unsupported" to "這個平台還不能推算規則路由",

        "route.needVpn" to "連上 VPN 後才能推算規則路由",

        "route.noProfile" to "還沒有設定",

        "route.queryUnavailable" to "VPN 路由查詢未回應，請稍後重試",

        "route.ruleTitle" to "規則路由",

        "route.ruleSub" to "依據目前設定推算",

        "route.realTitle" to "真實路由",

        "route.realSub" to "本機發起一次真實存取",

        "route.waiting" to "等待查詢…",

        "route.pillPredicted" to "已推算",

        "route.pillFailed" to "查詢失敗",

        "route.pillOk" to "存取成功",

        "route.pillFail" to "存取失敗",

        "route.stageStart" to "發起存取",

        "route.stageDns" to "DNS 解析",

        "route.stageEntry" to "業務入口",

        "route.stageRule" to "規則比對",

        "route.stageExit" to "最終出口",

        "route.stageExitReal" to "最終出口 / 存取結果",

        "route.kindDomain" to "網域",

        "route.port" to "連接埠 {port}",

        "route.portDefault" to "連接埠 {port}(按 {scheme} 預設)",

        "route.startPhone" to "本機",

        "route.dnsNone" to "無需 DNS",

        "route.dnsNoneSub" to "直接用輸入的 {kind} 位址",

        "route.dnsPredicted" to "規則推算",

        "route.dnsRule" to "第 {index} 條",

        "route.dnsFinal" to "兜底",

        "route.dnsDirect" to "直連 DNS",

        "route.dnsDirectSub" to "本機網路的 DNS",

        "route.dnsProxy" to "代理 DNS",

        "route.dnsVia" to "經 {detour}",

        "route.dnsFake" to "FakeIP 佔位",

        "route.dnsFakeSub" to "佔位段 {range},連線進核心後按網域交給出口",

        "route.dnsReject" to "DNS 拒絕",

        "route.dnsPredefined" to "DNS 直接應答",

        "route.dnsResolved" to "解析到 {count} 個位址",

        "route.dnsResolvedFake" to "拿到 FakeIP 佔位位址",

        "route.dnsNoAddress" to "沒解析到位址",

        "route.dnsPhone" to "本機 DNS",

        "route.dnsPhoneVpn" to "連著 VPN 時由核心應答",

        "route.dnsPhoneDirect" to "VPN 沒連,本機網路直接解析",

        "route.entryPredicted" to "設定推算",

        "route.entryKernel" to "進核心",

        "route.entryBypass" to "不進核心",

        "route.entryUnknown" to "未知",

        "route.entry.fakeip" to "佔位位址,進入 Open-Box 核心",

        "route.entry.routed" to "在 VPN 路由裡,進入 Open-Box 核心",

        "route.entry.excluded" to "直連位址,在 VPN 入口放行,不進核心",

        "route.entry.not-routed" to "不在 VPN 路由裡,本機網路直接存取(入口預設放行)",

        "route.entry.family" to "VPN 沒接管 IPv6(設定裡 IPv6 關著),本機網路直接存取",

        "route.entry.unresolved" to "沒有位址,判斷不了進不進核心",

        "route.entry.no-tun" to "設定裡沒有 VPN 入口",

        "route.entryRealKernel" to "已進入",

        "route.entryRealBypass" to "已旁路",

        "route.entryRealNoVpn" to "VPN 未連線",

        "route.entryRealKernelText" to "進入 Open-Box 核心(連線表已記錄)",

        "route.entryRealBypassText" to "入口旁路,未進核心,本機網路直接轉發",

        "route.entryRealNoVpnText" to "本機直接存取,沒經過 Open-Box",

        "route.entryRealNoBypass" to "直連不進核心已關,進入 Open-Box 核心",

        "route.entryRealGone" to "存取失敗,連線表裡已沒有記錄",

        "route.entryRealUnknownText" to "存取失敗,判斷不了進沒進核心",

        "route.ruleGone" to "存取失敗,沒拿到命中的規則",

        "route.ruleIndex" to "第 {index} 條",

        "route.ruleFallback" to "兜底",

        "route.ruleSkipped" to "跳過",

        "route.ruleHit" to "已命中",

        "route.ruleFallbackText" to "規則都沒命中,走兜底",

        "route.ruleNotInKernel" to "未進核心,分流規則未參與",

        "route.ruleReject" to "拒絕",

        "route.hit.domain" to "網域",

        "route.hit.domain_suffix" to "網域後綴",

        "route.hit.domain_keyword" to "網域關鍵字",

        "route.hit.domain_regex" to "網域正則",

        "route.hit.ip_cidr" to "IP 段",

        "route.hit.ip_is_private" to "私網位址",

        "route.hit.rule_set" to "規則集",

        "route.hit.ip" to "IP",

        "route.exitDirect" to "直連",

        "route.exitProxy" to "代理",

        "route.exitReject" to "拒絕",

        "route.exitSystem" to "本機網路直接出去",

        "route.resultOk" to "存取正常",

        "route.resultTcp" to "TCP 已連上",

        "route.resultTls" to "TLS 交握成功",

        "route.rerun" to "重新測試",

        "conn.log.info" to "資訊",

        "conn.log.debug" to "除錯",

        "conn.log.warn" to "警告",

        "conn.log.error" to "錯誤",

        "filter.title" to "內容過濾",

        "filter.hint" to "規則來自路由器，離線可用",

        "filter.manage" to "過濾設置",

        "filter.settingsHint" to "管理本機憑證與信任狀態",

        "filter.lockedWhileConnected" to "已連線時不能修改，請先斷開 VPN",

        "filter.ruleDetails" to "規則詳情",

        "filter.home.off" to "內容過濾已關閉",

        "filter.home.noRules" to "尚未同步過濾規則",

        "filter.home.consent" to "過濾範圍待確認",

        "filter.home.certificate" to "過濾憑證待信任",

        "filter.home.inactive" to "內容過濾暫未執行",

        "filter.home.running" to "正在過濾 · {n} 個域名",

        "filter.home.ready" to "內容過濾已就緒",

        "filter.enable" to "啟用內容過濾",

        "filter.domains" to "過濾域名",

        "filter.domainsCount" to "{n} 個域名",

        "filter.rules" to "已同步的規則",

        "filter.counts" to "{rules} 條規則 · {scripts} 個腳本",

        "filter.empty" to "在路由器添加規則，然後同步本地分流配置。節點分流可使用同一路由器已配對的規則。",

        "filter.offlineHint" to "規則在路由器管理；手機離線使用最後一次有效規則。",

        "filter.captureHint" to "開啟後，直連流量也會進入 VPN 進行過濾。在指定 Wi-Fi 下保留直連和過濾。",

        "filter.certificate" to "HTTPS 證書",

        "filter.trust" to "信任狀態",

        "filter.trusted" to "已完全信任",

        "filter.untrusted" to "等待安裝與信任",

        "filter.noCertificate" to "尚未生成",

        "filter.trust.notInstalled" to "尚未安裝內容過濾憑證",

        "filter.trust.installedNotTrusted" to "憑證已安裝，等待開啟完全信任",

        "filter.trust.trusted" to "內容過濾憑證已完全信任",

        "filter.trust.cannotProbe" to "憑證無法使用，請重新產生並安裝",

        "filter.stepDownload" to "1. 下載憑證",

        "filter.stepDownloadHint" to "僅用於規則指定的網域，私鑰儲存在本機。",

        "filter.install" to "生成並下載證書",

        "filter.installAgain" to "下載或重新安裝證書",

        "filter.certificateDetails" to "證書詳情",

        "filter.stepInstall" to "2. 安裝描述文件",

        "filter.stepInstallHint" to "設定 → 一般 → VPN 與裝置管理",

        "filter.stepTrust" to "3. 開啟完全信任",

        "filter.stepTrustHint" to "設定 → 一般 → 關於本機 → 憑證信任設定",

        "filter.keyPrivacy" to "本機私鑰不發送給路由器。關閉過濾後，可在系統設置中移除證書。",

        "filter.runtime" to "運行狀態",

        "filter.connections" to "處理的連接",

        "filter.hits" to "規則命中",

        "filter.scriptFailures" to "腳本錯誤 / 超時",

        "filter.diagnostics" to "診斷詳情",

        "filter.connectForStats" to "連接 VPN 後可查看運行計數。",

        "filter.refresh" to "檢查證書與運行狀態",

        "filter.checking" to "正在檢查…",

        "filter.confirmScope" to "確認新的過濾範圍",

        "filter.agreeEnable" to "同意並開啟",

        "filter.disclosure" to "將解密並處理以下規則指定域名的 HTTPS 內容。你可以隨時關閉過濾。",

        "filter.scriptDisclosure" to "第三方腳本可讀取和修改這些內容，並向允許的域名請求數據。",

        "filter.regenerate" to "重新生成證書",

        "filter.regenerateHint" to "舊證書將不再用於過濾。需要重新下載、安裝並信任新證書；完成前正常轉發流量。",

        "filter.failure" to "無法讀取內容過濾狀態，請重試。",

        "filter.status.off" to "已關閉",

        "filter.status.noRules" to "等待同步規則",

        "filter.status.consent" to "需要確認範圍",

        "filter.status.certificate" to "等待信任證書",

        "filter.status.inactive" to "暫未運行",

        "filter.status.running" to "正在運行",

        "filter.status.ready" to "已就緒",

        "filter.detail.off" to "開啟後，僅處理規則指定域名的內容。",

        "filter.detail.noRules" to "在路由器添加規則，再同步到手機。",

        "filter.detail.consent" to "規則範圍已變更，確認後恢復過濾。",

        "filter.detail.certificate" to "完成下方證書安裝與完全信任步驟。",

        "filter.detail.inactive" to "檢查 VPN 連接和下方運行狀態。",

        "filter.detail.running" to "使用已同步的規則，離線仍可運行。",

        "filter.detail.ready" to "VPN 連接時運行，離線使用已同步的規則。",

        "settings.title" to "設定",

        "mode.share" to "節點分流",

        "mode.local" to "本地分流",

        "settings.config" to "設定檔",

        "settings.configEmpty" to "還沒有設定檔,點右上角 + 新增",

        "settings.addConfig" to "新增設定檔",

        "settings.addConfigDesc" to "節點分流、本地分流都從這裡匯入,自動區分",

        "settings.addHint" to "碼或分享連結,一行一條",

        "settings.dropRelease" to "放開匯入",

        "settings.scanImport" to "掃碼匯入",

        "settings.pasteImport" to "貼上設定",

        "settings.scanImportHint" to "掃碼匯入路由器設定時，請連線到同一區域網路，或確認可透過公用網路存取路由器面板。",

        "settings.pickFile" to "選擇檔案",

        "settings.pasteEmpty" to "先把分享連結或碼貼進來",

        "update.check" to "檢查更新",

        "update.checking" to "檢查中…",

        "update.upToDate" to "目前是最新版本",

        "update.failed" to "檢查失敗:連不上 GitHub",

        "update.rateLimited" to "檢查失敗:GitHub 限制了查詢次數,請稍後再試",

        "update.found" to "發現新版本",

        "update.versions" to "目前 {current} · 最新 {latest}",

        "update.allReleases" to "所有版本",

        "update.install" to "更新",

        "update.downloading" to "下載中 {percent}%",

        "update.downloadingSource" to "下載中 {percent}% · {source}",

        "update.sourceDirect" to "直連",

        "update.cancelDownload" to "取消下載",

        "update.switchingSource" to "正在切換至 {source}…",

        "update.downloadFailed" to "更新下載失敗,請稍後再試",

        "update.installFailed" to "安裝失敗,可在「檢查更新」裡點「所有版本」用瀏覽器下載安裝",

        "tunnel.routerEditionRunning" to "這台電腦上的路由器版 Open-Box 正在執行,請先在它的面板裡停止核心再連線",

        "update.hasNew" to "有新版 {version}",

        "update.restarting" to "正在換上新版本,Open-Box 會自動重新開啟",

        "update.canceled" to "已取消更新",

        "update.prompt" to "Open-Box 要換上新版本。",

        "settings.delete" to "刪除",

        "settings.ipv6" to "IPv6",

        "settings.blockQuic" to "關閉 QUIC",

        "settings.blockQuicHint" to "HTTP/3 走 UDP 不進過濾，關閉後 App 自動退回 TCP 才能解密廣告",

        "settings.background" to "開啟背景",

        "settings.launchAtLogin" to "開機自啟",

        "settings.connectOnStartup" to "啟動後自動連線",

        "settings.colorIconWhenConnected" to "連線成功圖示變彩色",

        "settings.directBypass" to "直連不進核心",

        "settings.directBypassHint" to "有些 App 異常(如 QQ 瀏覽器、夸克等),請關閉",

        "settings.deleteConfirm" to "刪除設定檔「{name}」",

        "settings.deleteConfirmBody" to "刪除後要重新掃碼或匯入才能再用。",

        "wifi.deleteTitle" to "刪除 Wi-Fi「{ssid}」",

        "wifi.deleteBody" to "連上這個 Wi-Fi 時 VPN 不再自動暫停。",

        "rules.deleteTitle" to "刪除規則「{value}」",

        "rules.deleteBody" to "刪除後按這一組的預設規則分流。",

        "settings.language" to "語言",

        "settings.theme" to "主題",

        "settings.theme.system" to "系統",

        "settings.theme.light" to "亮色",

        "settings.theme.dark" to "深色",

        "import.invalid" to "沒認出分享連結",

        "import.added" to "已新增 {n} 個節點",

        "import.scanFailed" to "沒有掃到內容",

        "common.cancel" to "取消",

        "common.ok" to "確定",

        "import.configAdded" to "已匯入「{name}」的本地分流設定",

        "import.routerUnreachable" to "無法連線到路由器面板。請連線到同一區域網路，或確認可透過公用網路存取路由器面板。",

        "import.badConfig" to "設定解不開:到面板「本地分流（用戶端）」重新掃碼",

        "import.ruleSetFailed" to "規則集 {tag} 沒拿到,稍後再試",

        "ruleSet.needsAppUpdate" to "路由器的設定用到了規則庫 {tag},這個 App 裡沒有:升級 App 後再同步",

        "bundle.appTooOld" to "路由器上的 Open-Box 比這個 App 新,它的設定這個 App 用不了:升級 App 後再同步",

        "localSub.noConfig" to "這份設定還沒從路由器同步下來",

        "localSub.routerTooOld" to "路由器上的 Open-Box 版本太舊,升級後在「設定」裡同步一次,才能在手機上重新整理訂閱",

        "localSub.noEngine" to "這個版本的 App 還不能在手機上重新整理訂閱",

        "localSub.versionMismatch" to "設定相容性檢查未通過,暫時無法在手機上重新整理訂閱。請先在路由器重新整理,再同步設定",

        "localSub.noSubscription" to "路由器上已經沒有這條訂閱",

        "localSub.failed" to "訂閱更新失敗",

        "localSub.missingRuleSet" to "新設定要用的規則集「{tag}」路由器沒發來,在「設定」裡同步一次再試",

        "localSub.syncedWithNotice" to "已同步。{notice}",

        "localSub.refreshed" to "已更新「{name}」:{n} 個節點",

        "localSub.refreshFailed" to "「{name}」更新失敗:{reason}",

        "localSub.refreshedAll" to "已更新 {n} 個訂閱",

        "localSub.refreshedPartly" to "已更新 {ok} 個訂閱,{failed} 個失敗:{names}",

        "localSub.invalidNodes" to "有 {n} 個節點有問題(欄位寫壞了或核心不認),已丟掉:{list}",

        "localSub.invalidItem" to "{name}({detail})",

        "nodes.listSep" to "、",

        "nodes.listMore" to "等,另外還有 {n} 個",

        "notice.sep" to "。",

        "tunnel.skippedNodes" to "有 {n} 個節點核心不認,這次連線跳過了它們:{list}。其餘照常;重新整理訂閱或修改這些節點後會重新檢查",

        "tunnel.skippedItem" to "「{name}」:{reason}",

        "tunnel.skippedItemSub" to "「{name}」(訂閱「{sub}」):{reason}",

        "tunnel.skippedVia" to "前置節點「{via}」被跳過",

        "nodes.unsupported" to "核心不支援",

        "keepAlive.title" to "系統設定",

        "keepAlive.hint" to "以下設定由系統掌管,只有你能改",

        "keepAlive.ok" to "已設定",

        "keepAlive.todo" to "{n} 項待設定",

        "keepAlive.notif" to "允許通知",

        "keepAlive.notifHint" to "關了系統會把 VPN 當背景程式清理",

        "keepAlive.battery" to "不受電池最佳化限制",

        "keepAlive.batteryHint" to "熄屏後不會為了省電凍結 VPN",

        "keepAlive.alwaysOn" to "系統「永遠開啟的 VPN」",

        "keepAlive.alwaysOnHint" to "不是必須,背景老是斷線時再開",

        "keepAlive.location" to "位置權限「一律允許」",

        "keepAlive.locationHint" to "「連接指定 Wi-Fi 暫停」靠它認出 Wi-Fi",

        "settings.googleCn" to "Google CN 網域重寫",

        "settings.googleCnHint" to "在中國大陸境內 Google Play 異常時打開",

        "keepAlive.done" to "已完成",

        "keepAlive.pending" to "待設定",

        "keepAlive.optional" to "可選",

        "keepAlive.markDone" to "設好了,標記完成",

        "keepAlive.open" to "去設定",

        "tunnel.skippedSep" to ";",

        "localSub.refreshedNone" to "{failed} 個訂閱都沒更新成:{names}",

        "localSub.nameSep" to "、",

        "localSub.url" to "訂閱地址",

        "localSub.urlN" to "第 {n} 個訂閱地址",

        "import.badFile" to "這不是 Open-Box 匯出的設定檔",

        "settings.sync" to "同步",

        "settings.synced" to "已同步",

        "settings.syncUnchanged" to "已是最新,和路由器上的設定一致",

        "settings.syncFailed" to "同步失敗:連不上路由器",

        "settings.disconnectToSync" to "請先斷開 VPN 再同步設定",

        "profile.unpaired" to "配對失效,請重新配對",

        "profile.rotated" to "節點連線參數或配對資訊已更新，請點選同步驗證",

        "profile.syncDisabled" to "路由器上關了本地分流同步:在面板「本地分流（用戶端）」點電源圖示開啟後再同步",

        "import.syncDisabled" to "路由器上關了本地分流同步:在面板「本地分流（用戶端）」點電源圖示開啟後再匯入",

        "import.unpaired" to "這個碼已經失效:到面板「本地分流（用戶端）」重新掃碼",

        "pair.syncHint" to "請輸入路由器目前的配對碼，驗證後同步設定",

        "pair.changed" to "配對資訊又有變更，請輸入路由器目前的配對碼",

        "pair.routerUpdate" to "請先升級路由器，再輸入目前的配對碼同步",

        "settings.syncCancelled" to "已取消同步",

        "pair.title" to "輸入配對碼",

        "pair.subtitle" to "在路由器面板「設定 · 用戶端」裡",

        "pair.label" to "「{name}」的配對碼",

        "pair.confirm" to "匯入",

        "pair.cancel" to "取消",

        "pair.cancelled" to "已取消匯入",

        "pair.wrong" to "配對碼不對,請核對後重新輸入",

        "pair.wrongRemaining" to "配對碼不對,還能再試 {n} 次",

        "pair.locked" to "配對碼錯太多次,請 {min} 分鐘後再試",

        "pair.expired" to "此QR Code的連線或配對資訊已更新，請在路由器重新掃碼",

        "tunnel.fullTitle" to "{name} · 本地分流",

        "home.policies" to "分流",

        "home.activeConns" to "活躍連線",

        "home.upload" to "上行",

        "home.download" to "下行",

        "home.policiesHint" to "依路由器「{name}」的站點集,點一行換出口",

        "nodes.groups" to "節點組",

        "nodes.manual" to "手動選擇",

        "nodes.auto" to "自動選擇",

        "policy.tabRules" to "規則",

        "policy.tabDns" to "DNS",

        "rules.myTitle" to "我的規則",

        "rules.addRule" to "新增規則",

        "rules.addRuleDesc" to "只在這一組生效,優先於預設規則",

        "rules.myFooter" to "我的規則存在這支手機上,只對目前地區組生效,優先於預設規則。",

        "rules.defaultTitle" to "預設規則 · {name}",

        "rules.everythingElse" to "其餘流量",

        "rules.fieldType" to "類型",

        "rules.fieldValue" to "值",

        "rules.fieldAction" to "動作",

        "rules.invalid" to "這條規則的內容不對",

        "rules.noRuleSet" to "App 裡沒有規則庫 {tag}",

        "rules.exists" to "這一組已經有這條規則",

        "dns.title" to "DNS 策略 · {name}",

        "dns.direct" to "直連 DNS",

        "dns.proxy" to "代理 DNS",

        "dns.system" to "系統 DNS",

        "dns.systemText" to "手機目前網路的 DNS",

        "dns.wanDirect" to "直連,不經代理",

        "dns.backup" to "備用",

        "rules.type.domain" to "網域",

        "rules.type.domainSuffix" to "網域後綴",

        "rules.type.ipcidr" to "IP 段",

        "rules.type.geoip" to "geoip",

        "rules.type.geosite" to "geosite",

        "rules.geoPlaceholder" to "cn、google、netflix"
    )

    /**
     * Consulted only while the current language id is "en"; missing keys fall back to zh-CN text,
     * not to the key. Unlike the Chinese tables, separator values such as "nodes.listSep",
     * "notice.sep" and "tunnel.skippedSep" carry their own trailing space, so text joined with the
     * translated separator needs no extra spacing in either language. The backslash-u escapes are
     * Kotlin string escapes that become single characters at compile time. "wifi.count" and
     * "apps.count" read "(s)" because format only substitutes {n} and does no plural selection.
     */
    private val en: Map<String, String> = mapOf(
        "settings.deleteConfirmBody@desktop" to "To use it again you'll need to paste the code or import it again.",

        "settings.addHint@desktop" to "Codes or share links, one per line, or drop an exported file here",

        "import.badConfig@desktop" to "Could not open the config: copy the code again from the panel's Local routing (app)",

        "import.unpaired@desktop" to "This code no longer works: copy the code again from the panel's Local routing (app)",

        "localSub.routerTooOld@desktop" to "The Open-Box on the router is too old. Update it and sync once in Settings to refresh subscriptions on this computer",

        "localSub.noEngine@desktop" to "This App version can't refresh subscriptions on this computer yet",

        "localSub.versionMismatch@desktop" to "The config compatibility check failed, so subscriptions cannot be refreshed on this computer. Refresh them on the router, then sync the config",

        "rules.myFooter@desktop" to "My rules live on this computer and apply to the current region group only, ahead of the defaults.",

        "dns.systemText@desktop" to "this computer's current network DNS",

        "nav.home" to "Home",

        "nav.nodes" to "Proxies",

        "nav.conn" to "Traffic",

        "nav.settings" to "Settings",

        "custom.badge" to "Pre-route",

        "custom.disabled" to "Disabled",

        "custom.noRule" to "No rules yet (inactive)",

        "custom.viewDetail" to "Details",

        "custom.colValue" to "Content",

        "custom.colOutbound" to "Exit",

        "custom.disabledNote" to "Disabled on the router: these rules are not in effect",

        "custom.type.domainSuffix" to "Domain suffix",

        "custom.type.domain" to "Domain",

        "custom.type.domainKeyword" to "Domain keyword",

        "custom.type.ipCidr" to "IP CIDR",

        "custom.type.geosite" to "geosite",

        "custom.type.geoip" to "geoip",

        "custom.type.ruleUrl" to "Rule list URL",

        "custom.type.ruleset" to "Rule sets",

        "custom.type.port" to "Port",

        "ring.disconnected" to "Disconnected",

        "ring.connecting" to "Connecting",

        "ring.connected" to "Connected",

        "ring.failed" to "Failed",

        "ring.direct" to "Direct",

        "ring.filterDirectHint" to "On selected Wi-Fi, traffic goes direct with content filtering · Tap to disconnect",

        "ring.tapToConnect" to "Tap to connect",

        "ring.tapToDisconnect" to "Tap to disconnect",

        "ring.nodeDownHint" to "Node unavailable · tap to disconnect, then check or sync configuration",

        "ring.nodeUnavailable" to "Node unavailable",

        "ring.tapToCancel" to "Tap to cancel",

        "tray.open" to "Open Open-Box",

        "tray.connect" to "Connect",

        "tray.disconnect" to "Disconnect",

        "tray.quit" to "Quit",

        "uninstall.title" to "Uninstall Open-Box",

        "uninstall.confirm" to "Uninstall Open-Box",

        "uninstall.action" to "Uninstall",

        "uninstall.confirmBody" to "This disconnects the VPN and removes the App, the background service, the kernel and the configs on this computer.",

        "uninstall.failed" to "Not uninstalled: use an administrator account to uninstall",

        "setup.title" to "Install background service",

        "setup.updateTitle" to "Update background service",

        "setup.install" to "Install",

        "setup.update" to "Update",

        "setup.message" to "Open-Box needs to install a background service on this Mac (for the VPN and system DNS). It's a one-time step. Next, macOS asks for an administrator password and warns that Apple can't verify this app (Open-Box isn't signed); choose Allow.",

        "setup.updateMessage" to "This version of Open-Box comes with a new background service, which has to be installed before connecting. Next, macOS asks for an administrator password and warns that Apple can't verify this app; choose Allow.",

        "setup.prompt" to "Open-Box wants to install its background service (for the VPN).",

        "setup.installing" to "Installing the background service\u2026",

        "setup.done" to "Background service installed",

        "setup.canceled" to "Background service not installed, can't connect",

        "setup.failed" to "Background service not installed: {reason}",

        "setup.moveToApplications" to "Drag Open-Box into the Applications folder first, then open it from there",

        "ring.noProfile" to "Not ready",

        "ring.noProfileHint" to "Add a config in Settings first",

        "ring.paused" to "Paused",

        "ring.pausedHint" to "On a trusted Wi-Fi; resumes when you leave · tap to disconnect",

        "tunnel.pausedText" to "{mode} · paused (on a trusted Wi-Fi)",

        "wifi.pause" to "Pause VPN on trusted Wi-Fi",

        "wifi.pauseHint" to "Reconnects when you leave",

        "wifi.statusPaused" to "VPN paused",

        "wifi.statusActive" to "VPN running",

        "wifi.statusDirect" to "Direct · Filtering",

        "wifi.statusOff" to "VPN off",

        "wifi.needPermission" to "Needs location",

        "wifi.needBackground" to "Allow all the time",

        "wifi.locationOff" to "Location off",

        "wifi.title" to "Wi-Fi",

        "wifi.count" to "{n} network(s)",

        "wifi.subtitle" to "The VPN pauses on these networks",

        "wifi.empty" to "No Wi-Fi added yet",

        "wifi.add" to "Add Wi-Fi SSID",

        "wifi.addDesc" to "The VPN pauses on this network",

        "wifi.fieldSsid" to "Wi-Fi name (SSID)",

        "wifi.exists" to "Already in the list",

        "wifi.current" to "Connected now",

        "wifi.currentTap" to "Tap to fill in",

        "wifi.currentAdded" to "Already in the list",

        "wifi.currentReading" to "Reading the current Wi-Fi\u2026",

        "wifi.currentNone" to "Not connected to Wi-Fi",

        "wifi.currentHidden" to "Can't read the current Wi-Fi name",

        "wifi.footer" to "Names must match exactly (case-sensitive)",

        "apps.title" to "Per-app VPN",

        "apps.include" to "Only selected",

        "apps.exclude" to "Except selected",

        "apps.hint" to "All apps use VPN if none chosen",

        "apps.lockdown" to "Non-VPN blocked",

        "apps.choose" to "Choose apps",

        "apps.count" to "{n} app(s)",

        "apps.pageInclude" to "Only selected apps use VPN; others connect directly",

        "apps.pageExclude" to "Selected apps connect directly; others use VPN",

        "apps.all" to "All",

        "apps.selected" to "Selected",

        "apps.search" to "Search by app name or package",

        "apps.loading" to "Loading apps\u2026",

        "apps.footer" to "Applies when you go back; launcher apps only",

        "apps.takenInclude" to "Set to use VPN",

        "apps.takenExclude" to "Set to bypass VPN",

        "common.back" to "Back",

        "common.save" to "Save",

        "home.region" to "I'm in",

        "home.autoLocate" to "Locate automatically",

        "home.autoLocated" to "Located: {name}",

        "home.locateFailed" to "Couldn't tell where you are \u2014 pick a region",

        "home.recommended" to "Recommended",

        "proxies.policies" to "Policies",

        "proxies.nodes" to "Nodes",

        "proxies.subs" to "Subscriptions",

        "proxies.failover" to "failover",

        "proxies.loadBalance" to "Load Balance",

        "proxies.balanceRecent" to "Recent connection",

        "proxies.balanceActive" to "{count} nodes in use",

        "proxies.testMeta" to "Test interval {interval} · Tolerance {tolerance} ms",

        "proxies.subsEmpty" to "No subscription info from the router yet \u2014 update the router, then sync in Settings",

        "proxies.subDisabled" to "Disabled",

        "proxies.usage" to "Used {used} / {total}, {left} left",

        "proxies.usageNoTotal" to "Used {used}",

        "proxies.expireAt" to "Expires {date} ({left} left)",

        "proxies.expired" to "Expired on {date}",

        "proxies.updated" to "Updated {time}",

        "proxies.autoDaily" to "Auto-updates daily at {time}",

        "proxies.autoEvery" to "Auto-updates every {days} days at {time}",

        "proxies.autoHourly" to "Auto-updates every {hours} hours",

        "rel.past" to "{s} ago",

        "rel.future" to "in {s}",

        "rel.s" to "seconds",

        "rel.m" to "a minute",

        "rel.mm" to "{n} minutes",

        "rel.h" to "an hour",

        "rel.hh" to "{n} hours",

        "rel.d" to "a day",

        "rel.dd" to "{n} days",

        "rel.M" to "a month",

        "rel.MM" to "{n} months",

        "rel.y" to "a year",

        "rel.yy" to "{n} years",

        "proxies.unitMinute" to "min",

        "proxies.unitSecond" to "s",

        "proxies.domainDrill" to "Domain Drill",

        "proxies.strategyDrill" to "Strategy Drill",

        "proxies.hideDrill" to "Hide Drill",

        "proxies.failoverPrimary" to "Primary",

        "proxies.failoverBackup" to "Backup {n}",

        "proxies.failoverLane" to "lane",

        "proxies.modeEmpty" to "no valid node",

        "proxies.modeSingle" to "single node",

        "proxies.modeAuto" to "url-test",

        "proxies.modeManual" to "manual",

        "proxies.laneEmpty" to "this lane has no members",

        "proxies.invalid" to "stale",

        "proxies.chainUpstream" to "Upstream",

        "penetration.search" to "Enter keywords to search",

        "penetration.loading" to "Loading rule entries...",

        "penetration.empty" to "No matching rule entries",

        "penetration.fallback" to "The fallback site set has no rules of its own: traffic that matches none of the site sets above goes here.",

        "penetration.missing" to "These rule sets could not be expanded (download or decode failed)",

        "penetration.all" to "All",

        "penetration.domain" to "Domain",

        "penetration.ip" to "IP",

        "penetration.colType" to "Category",

        "penetration.colContent" to "Domain/IP",

        "penetration.colSource" to "Source",

        "penetration.custom" to "Custom",

        "penetration.type.domain" to "Domain",

        "penetration.type.domain_suffix" to "Domain suffix",

        "penetration.type.domain_keyword" to "Keyword",

        "penetration.type.domain_regex" to "Regex",

        "penetration.type.ip_cidr" to "Destination IP",

        "penetration.type.other" to "Other",

        "penetration.needUpdate" to "The Open-Box on the router is too old. Update it, then sync once in Settings",

        "penetration.unsupported" to "Domain Drill isn't supported on this platform yet",

        "penetration.needVpn" to "Connect the VPN to expand this",

        "home.profile" to "Profile",

        "nodes.title" to "Routing nodes",

        "nodes.test" to "Test",

        "nodes.testing" to "Testing",

        "nodes.timeout" to "Timeout",

        "nodes.empty" to "No nodes yet",

        "conn.title" to "Traffic",

        "conn.tab.conns" to "Connections",

        "conn.tab.logs" to "Logs",

        "conn.empty" to "No connections",

        "conn.notRunning" to "Not connected",

        "conn.direct" to "Direct",

        "conn.proxy" to "Via router",

        "conn.viaProxy" to "Proxy",

        "conn.logsEmpty" to "No logs",

        "conn.tab.route" to "Route",

        "conn.searchConns" to "Search connections",

        "conn.searchLogs" to "Search logs",

        "conn.noMatch" to "No matches",

        "route.showSites" to "Show test sites",

        "route.hideSites" to "Hide test sites",

        "route.placeholder" to "URL or IP",

        "route.badTarget" to "Not a valid address: use a domain or an IPv4 / IPv6 address, optionally with http(s):// and a port",

        "route.unsupported" to "Rule routing can't be predicted on this platform yet",

        "route.needVpn" to "Connect the VPN to predict the rule route",

        "route.noProfile" to "No configuration yet",

        "route.queryUnavailable" to "The VPN route query did not respond. Try again shortly.",

        "route.ruleTitle" to "Rule route",

        "route.ruleSub" to "Predicted from current settings",

        "route.realTitle" to "Real route",

        "route.realSub" to "A real request from this phone",

        "route.waiting" to "Waiting for a lookup\u2026",

        "route.pillPredicted" to "Predicted",

        "route.pillFailed" to "Lookup failed",

        "route.pillOk" to "Reachable",

        "route.pillFail" to "Failed",

        "route.stageStart" to "Request",

        "route.stageDns" to "DNS",

        "route.stageEntry" to "Entry",

        "route.stageRule" to "Rule match",

        "route.stageExit" to "Exit",

        "route.stageExitReal" to "Exit / result",

        "route.kindDomain" to "Domain",

        "route.port" to "Port {port}",

        "route.portDefault" to "Port {port} ({scheme} default)",

        "route.startPhone" to "This phone",

        "route.dnsNone" to "No DNS needed",

        "route.dnsNoneSub" to "Uses the {kind} address directly",

        "route.dnsPredicted" to "Predicted",

        "route.dnsRule" to "Rule {index}",

        "route.dnsFinal" to "Fallback",

        "route.dnsDirect" to "Direct DNS",

        "route.dnsDirectSub" to "DNS of the phone's network",

        "route.dnsProxy" to "Proxy DNS",

        "route.dnsVia" to "via {detour}",

        "route.dnsFake" to "FakeIP",

        "route.dnsFakeSub" to "Placeholder range {range}; the kernel maps it back to the domain",

        "route.dnsReject" to "DNS rejected",

        "route.dnsPredefined" to "Answered by a DNS rule",

        "route.dnsResolved" to "{count} addresses",

        "route.dnsResolvedFake" to "Got a FakeIP placeholder",

        "route.dnsNoAddress" to "No address resolved",

        "route.dnsPhone" to "Phone DNS",

        "route.dnsPhoneVpn" to "Answered by the kernel while the VPN is on",

        "route.dnsPhoneDirect" to "VPN off, resolved by the phone's network",

        "route.entryPredicted" to "From config",

        "route.entryKernel" to "Kernel",

        "route.entryBypass" to "Bypassed",

        "route.entryUnknown" to "Unknown",

        "route.entry.fakeip" to "Placeholder address, enters the Open-Box kernel",

        "route.entry.routed" to "Inside the VPN routes, enters the Open-Box kernel",

        "route.entry.excluded" to "Direct address, let through at the VPN entry, never enters the kernel",

        "route.entry.not-routed" to "Outside the VPN routes, goes straight out (entry lets it through)",

        "route.entry.family" to "The VPN doesn't take IPv6 (IPv6 is off in Settings), goes straight out",

        "route.entry.unresolved" to "No address, can't tell",

        "route.entry.no-tun" to "No VPN entry in the config",

        "route.entryRealKernel" to "Entered",

        "route.entryRealBypass" to "Bypassed",

        "route.entryRealNoVpn" to "VPN off",

        "route.entryRealKernelText" to "Entered the Open-Box kernel (in the connection table)",

        "route.entryRealBypassText" to "Bypassed at the entry, forwarded by the phone's network",

        "route.entryRealNoVpnText" to "Straight from the phone, not through Open-Box",

        "route.entryRealNoBypass" to "Direct bypass is off, enters the Open-Box kernel",

        "route.entryRealGone" to "Access failed, no longer in the connection table",

        "route.entryRealUnknownText" to "Access failed, can't tell",

        "route.ruleGone" to "Access failed, matched rule unknown",

        "route.ruleIndex" to "Rule {index}",

        "route.ruleFallback" to "Fallback",

        "route.ruleSkipped" to "Skipped",

        "route.ruleHit" to "Matched",

        "route.ruleFallbackText" to "No rule matched, using the fallback",

        "route.ruleNotInKernel" to "Didn't enter the kernel, no rule involved",

        "route.ruleReject" to "Reject",

        "route.hit.domain" to "Domain",

        "route.hit.domain_suffix" to "Domain suffix",

        "route.hit.domain_keyword" to "Domain keyword",

        "route.hit.domain_regex" to "Domain regex",

        "route.hit.ip_cidr" to "IP range",

        "route.hit.ip_is_private" to "Private address",

        "route.hit.rule_set" to "Rule set",

        "route.hit.ip" to "IP",

        "route.exitDirect" to "Direct",

        "route.exitProxy" to "Proxy",

        "route.exitReject" to "Reject",

        "route.exitSystem" to "Straight out via the phone's network",

        "route.resultOk" to "OK",

        "route.resultTcp" to "TCP connected",

        "route.resultTls" to "TLS handshake done",

        "route.rerun" to "Run again",

        "conn.log.info" to "Info",

        "conn.log.debug" to "Debug",

        "conn.log.warn" to "Warn",

        "conn.log.error" to "Error",

        "filter.title" to "Content filtering",

        "filter.hint" to "Rules from your router, available offline",

        "filter.manage" to "Filter settings",

        "filter.settingsHint" to "Manage this device\u2019s certificate and trust",

        "filter.lockedWhileConnected" to "Disconnect the VPN to change content filtering",

        "filter.ruleDetails" to "Rule details",

        "filter.home.off" to "Content filtering is off",

        "filter.home.noRules" to "No filtering rules synced",

        "filter.home.consent" to "Confirm filtering scope",

        "filter.home.certificate" to "Trust the filtering certificate",

        "filter.home.inactive" to "Content filtering is not running",

        "filter.home.running" to "Filtering \u00b7 {n} domains",

        "filter.home.ready" to "Content filtering is ready",

        "filter.enable" to "Enable content filtering",

        "filter.domains" to "Filtered domains",

        "filter.domainsCount" to "{n} domains",

        "filter.rules" to "Synced rule sets",

        "filter.counts" to "{rules} rules \u00b7 {scripts} scripts",

        "filter.empty" to "Add rules on your router, then sync your local routing configuration. Node routing can use rules paired with the same router.",

        "filter.offlineHint" to "Manage rules on your router. Your phone uses the last valid rules offline.",

        "filter.captureHint" to "Direct traffic also enters the VPN for filtering. Direct routing and filtering remain available on selected Wi-Fi networks.",

        "filter.certificate" to "HTTPS certificate",

        "filter.trust" to "Trust status",

        "filter.trusted" to "Fully trusted",

        "filter.untrusted" to "Installation and trust required",

        "filter.noCertificate" to "Not generated",

        "filter.trust.notInstalled" to "Filtering certificate is not installed",

        "filter.trust.installedNotTrusted" to "Certificate installed; enable full trust",

        "filter.trust.trusted" to "Filtering certificate is fully trusted",

        "filter.trust.cannotProbe" to "Certificate is unusable; regenerate and install it",

        "filter.stepDownload" to "1. Download the certificate",

        "filter.stepDownloadHint" to "Used only for domains covered by your rules. The private key stays on this device.",

        "filter.install" to "Generate and download certificate",

        "filter.installAgain" to "Download or reinstall certificate",

        "filter.certificateDetails" to "Certificate details",

        "filter.stepInstall" to "2. Install the profile",

        "filter.stepInstallHint" to "Settings \u2192 General \u2192 VPN & Device Management",

        "filter.stepTrust" to "3. Enable full trust",

        "filter.stepTrustHint" to "Settings \u2192 General \u2192 About \u2192 Certificate Trust Settings",

        "filter.keyPrivacy" to "The private key stays on your phone. You can remove the certificate in Settings after disabling filtering.",

        "filter.runtime" to "Runtime status",

        "filter.connections" to "Processed connections",

        "filter.hits" to "Rule hits",

        "filter.scriptFailures" to "Script errors / timeouts",

        "filter.diagnostics" to "Diagnostics",

        "filter.connectForStats" to "Connect the VPN to view runtime counters.",

        "filter.refresh" to "Check certificate and runtime status",

        "filter.checking" to "Checking\u2026",

        "filter.confirmScope" to "Confirm the updated scope",

        "filter.agreeEnable" to "Agree and enable",

        "filter.disclosure" to "HTTPS content will be decrypted and processed for the domains listed below. You can disable filtering at any time.",

        "filter.scriptDisclosure" to "Third-party scripts can read and modify this content and request data from allowed domains.",

        "filter.regenerate" to "Regenerate certificate",

        "filter.regenerateHint" to "The old certificate will no longer be used. Download, install and fully trust the new certificate. Traffic is forwarded normally until then.",

        "filter.failure" to "Unable to read filtering status. Please retry.",

        "filter.status.off" to "Off",

        "filter.status.noRules" to "Sync rules first",

        "filter.status.consent" to "Confirm scope",

        "filter.status.certificate" to "Trust required",

        "filter.status.inactive" to "Not running",

        "filter.status.running" to "Running",

        "filter.status.ready" to "Ready",

        "filter.detail.off" to "Only domains specified by your rules are processed when enabled.",

        "filter.detail.noRules" to "Add rules on your router and sync them to your phone.",

        "filter.detail.consent" to "The rule scope changed. Confirm it to resume filtering.",

        "filter.detail.certificate" to "Complete certificate installation and full trust below.",

        "filter.detail.inactive" to "Check your VPN connection and runtime status below.",

        "filter.detail.running" to "Using synced rules, available offline.",

        "filter.detail.ready" to "Runs while the VPN is connected, using synced rules offline.",

        "settings.title" to "Settings",

        "mode.share" to "Node routing",

        "mode.local" to "Local routing",

        "settings.config" to "Configs",

        "settings.configEmpty" to "No configs yet \u2014 tap + to add one",

        "settings.addConfig" to "Add config",

        "settings.addConfigDesc" to "Node or local routing, detected automatically",

        "settings.addHint" to "Codes or share links, one per line",

        "settings.dropRelease" to "Release to import",

        "settings.scanImport" to "Scan QR",

        "settings.pasteImport" to "Paste",

        "settings.scanImportHint" to "To import a router config by QR code, join the router\u2019s local network or make sure you can reach its panel over the internet.",

        "settings.pickFile" to "Choose file",

        "settings.pasteEmpty" to "Paste a share link or code first",

        "update.check" to "Check for updates",

        "update.checking" to "Checking\u2026",

        "update.upToDate" to "Already the latest version",

        "update.failed" to "Check failed: can't reach GitHub",

        "update.rateLimited" to "Check failed: GitHub is limiting requests \u2014 try again later",

        "update.found" to "New version available",

        "update.versions" to "Current {current} \u00b7 Latest {latest}",

        "update.allReleases" to "All releases",

        "update.install" to "Update",

        "update.downloading" to "Downloading {percent}%",

        "update.downloadingSource" to "Downloading {percent}% \u00b7 {source}",

        "update.sourceDirect" to "Direct",

        "update.cancelDownload" to "Cancel download",

        "update.switchingSource" to "Switching to {source}\u2026",

        "update.downloadFailed" to "Update download failed \u2014 try again later",

        "update.installFailed" to "Install failed \u2014 open Check for updates, tap All releases and install it from your browser",

        "tunnel.routerEditionRunning" to "Open-Box (router edition) is running on this computer. Stop its kernel in its panel first, then connect.",

        "update.hasNew" to "New {version}",

        "update.restarting" to "Installing the new version \u2014 Open-Box will reopen by itself",

        "update.canceled" to "Update canceled",

        "update.prompt" to "Open-Box wants to install its new version.",

        "settings.delete" to "Delete",

        "settings.ipv6" to "IPv6",

        "settings.blockQuic" to "Block QUIC",

        "settings.blockQuicHint" to "HTTP/3 runs over UDP and bypasses filtering; blocking it forces apps back to TCP so ads can be decrypted",

        "settings.background" to "Show background",

        "settings.launchAtLogin" to "Launch at login",

        "settings.connectOnStartup" to "Connect on startup",

        "settings.colorIconWhenConnected" to "Color icon when connected",

        "settings.directBypass" to "Direct traffic bypasses the core",

        "settings.directBypassHint" to "Turn off if apps like QQ Browser or Quark fail",

        "settings.deleteConfirm" to "Delete config \u201c{name}\u201d",

        "settings.deleteConfirmBody" to "To use it again you'll need to scan or import it again.",

        "wifi.deleteTitle" to "Remove Wi-Fi \u201c{ssid}\u201d",

        "wifi.deleteBody" to "The VPN will no longer pause on this Wi-Fi.",

        "rules.deleteTitle" to "Delete rule \u201c{value}\u201d",

        "rules.deleteBody" to "Traffic it matched follows this group's default rules again.",

        "settings.language" to "Language",

        "settings.theme" to "Theme",

        "settings.theme.system" to "System",

        "settings.theme.light" to "Light",

        "settings.theme.dark" to "Dark",

        "import.invalid" to "No share link found",

        "import.added" to "Added {n} nodes",

        "import.scanFailed" to "Nothing scanned",

        "common.cancel" to "Cancel",

        "common.ok" to "OK",

        "import.configAdded" to "Imported local routing from \u201c{name}\u201d",

        "import.routerUnreachable" to "Could not reach the router\u2019s panel. Join its local network or make sure you can reach the panel over the internet.",

        "import.badConfig" to "Could not open the config: scan the code again from the panel's Local routing (app)",

        "import.ruleSetFailed" to "Could not fetch rule set {tag}; try again later",

        "ruleSet.needsAppUpdate" to "The router's config uses rule database {tag}, which this App doesn't include. Update the App, then sync again",

        "bundle.appTooOld" to "The router's Open-Box is newer than this App, so this App can't use its config. Update the App, then sync again",

        "localSub.noConfig" to "This config hasn't been synced from the router yet",

        "localSub.routerTooOld" to "The Open-Box on the router is too old. Update it and sync once in Settings to refresh subscriptions on the phone",

        "localSub.noEngine" to "This App version can't refresh subscriptions on the phone yet",

        "localSub.versionMismatch" to "The config compatibility check failed, so subscriptions cannot be refreshed on the phone. Refresh them on the router, then sync the config",

        "localSub.noSubscription" to "This subscription no longer exists on the router",

        "localSub.failed" to "Subscription update failed",

        "localSub.missingRuleSet" to "The router didn't send rule set \"{tag}\" that the new config needs. Sync once in Settings and try again",

        "localSub.syncedWithNotice" to "Synced. {notice}",

        "localSub.refreshed" to "Updated \"{name}\": {n} nodes",

        "localSub.refreshFailed" to "\"{name}\" update failed: {reason}",

        "localSub.refreshedAll" to "Updated {n} subscriptions",

        "localSub.refreshedPartly" to "Updated {ok} subscriptions, {failed} failed: {names}",

        "localSub.invalidNodes" to "{n} node(s) have problems (broken fields or rejected by the kernel) and were dropped: {list}",

        "localSub.invalidItem" to "{name} ({detail})",

        "nodes.listSep" to ", ",

        "nodes.listMore" to ", and {n} more",

        "notice.sep" to ". ",

        "tunnel.skippedNodes" to "{n} node(s) were rejected by the kernel and skipped this time: {list}. Everything else works; they're checked again after you refresh the subscription or edit them",

        "tunnel.skippedItem" to "\"{name}\": {reason}",

        "tunnel.skippedItemSub" to "\"{name}\" (subscription \"{sub}\"): {reason}",

        "tunnel.skippedVia" to "its upstream \"{via}\" was skipped",

        "nodes.unsupported" to "Unsupported",

        "keepAlive.title" to "System settings",

        "keepAlive.hint" to "Only you can change these system settings",

        "keepAlive.ok" to "Configured",

        "keepAlive.todo" to "{n} to set up",

        "keepAlive.notif" to "Allow notifications",

        "keepAlive.notifHint" to "Without it the system may kill the VPN",

        "keepAlive.battery" to "Unrestricted battery",

        "keepAlive.batteryHint" to "Keeps the VPN running with the screen off",

        "keepAlive.alwaysOn" to "System Always-on VPN",

        "keepAlive.alwaysOnHint" to "Optional: turn on if the VPN keeps dropping",

        "keepAlive.location" to "Location set to \u201cAllow all the time\u201d",

        "keepAlive.locationHint" to "Needed to recognise your Wi-Fi for pausing",

        "settings.googleCn" to "Google CN domain rewrite",

        "settings.googleCnHint" to "Turn on if Google Play fails in mainland China",

        "keepAlive.done" to "Done",

        "keepAlive.pending" to "Not yet",

        "keepAlive.optional" to "Optional",

        "keepAlive.markDone" to "Done it \u2014 mark complete",

        "keepAlive.open" to "Open settings",

        "tunnel.skippedSep" to "; ",

        "localSub.refreshedNone" to "None of the {failed} subscriptions updated: {names}",

        "localSub.nameSep" to ", ",

        "localSub.url" to "subscription URL",

        "localSub.urlN" to "subscription URL #{n}",

        "import.badFile" to "Not a config file exported by Open-Box",

        "settings.sync" to "Sync",

        "settings.synced" to "Synced",

        "settings.syncUnchanged" to "Up to date with the router",

        "settings.syncFailed" to "Sync failed: router unreachable",

        "settings.disconnectToSync" to "Disconnect VPN before syncing configuration",

        "profile.unpaired" to "Pairing no longer valid. Please pair again",

        "profile.rotated" to "Node connection or pairing details changed. Tap Sync to verify",

        "profile.syncDisabled" to "Local routing sync is off on the router: turn it on with the power icon in the panel's Local routing (app), then sync again",

        "import.syncDisabled" to "Local routing sync is off on the router: turn it on with the power icon in the panel's Local routing (app), then import again",

        "import.unpaired" to "This code no longer works: scan the code again from the panel's Local routing (app)",

        "pair.syncHint" to "Enter the router\u2019s current pairing code to verify and sync",

        "pair.changed" to "Pairing details changed again. Enter the router\u2019s current code",

        "pair.routerUpdate" to "Update the router, then enter its current pairing code to sync",

        "settings.syncCancelled" to "Sync cancelled",

        "pair.title" to "Enter pairing code",

        "pair.subtitle" to "In the router panel: Settings \u00b7 App",

        "pair.label" to "Pairing code for \u201c{name}\u201d",

        "pair.confirm" to "Import",

        "pair.cancel" to "Cancel",

        "pair.cancelled" to "Import cancelled",

        "pair.wrong" to "Wrong pairing code. Check it and try again",

        "pair.wrongRemaining" to "Wrong pairing code: {n} tries left",

        "pair.locked" to "Too many wrong pairing codes. Try again in {min} min",

        "pair.expired" to "This QR code has outdated connection or pairing details. Scan the current code on the router",

        "tunnel.fullTitle" to "{name} \u00b7 local routing",

        "home.policies" to "Routing",

        "home.activeConns" to "Active",

        "home.upload" to "Up",

        "home.download" to "Down",

        "home.policiesHint" to "Site sets from router \u201c{name}\u201d; tap a row to change its exit",

        "nodes.groups" to "Node groups",

        "nodes.manual" to "Manual",

        "nodes.auto" to "Auto",

        "policy.tabRules" to "Rules",

        "policy.tabDns" to "DNS",

        "rules.myTitle" to "My rules",

        "rules.addRule" to "Add rule",

        "rules.addRuleDesc" to "Applies to this group only, ahead of the defaults",

        "rules.myFooter" to "My rules live on this phone and apply to the current region group only, ahead of the defaults.",

        "rules.defaultTitle" to "Default rules \u00b7 {name}",

        "rules.everythingElse" to "everything else",

        "rules.fieldType" to "Type",

        "rules.fieldValue" to "Value",

        "rules.fieldAction" to "Action",

        "rules.invalid" to "That value isn't valid for this type",

        "rules.noRuleSet" to "This App has no rule database {tag}",

        "rules.exists" to "This group already has that rule",

        "dns.title" to "DNS policy \u00b7 {name}",

        "dns.direct" to "Direct DNS",

        "dns.proxy" to "Proxy DNS",

        "dns.system" to "System DNS",

        "dns.systemText" to "the phone's current network DNS",

        "dns.wanDirect" to "direct, not via proxy",

        "dns.backup" to "backup",

        "rules.type.domain" to "Domain",

        "rules.type.domainSuffix" to "Suffix",

        "rules.type.ipcidr" to "IP CIDR",

        "rules.type.geoip" to "geoip",

        "rules.type.geosite" to "geosite",

        "rules.geoPlaceholder" to "cn, google, netflix"
    )

    /**
     * Declared after zhCN, zhTW and en. Object properties are initialized in textual order, so the
     * three tables are already built when this map is created. Keys must match the ids in
     * languages: an id listed there but missing here leaves tables[id] null, and every lookup then
     * falls back to zh-CN. translate reads the "zh-CN" entry through getValue, so that entry must
     * remain. Adding a language takes its own map, an entry here and a pair in languages.
     */
    private val tables: Map<String, Map<String, String>> = mapOf(
        "zh-CN" to zhCN,
        "zh-TW" to zhTW,
        "en" to en
    )
}
