/*
 * Turns a two-letter country code into a display name in Simplified Chinese, Traditional Chinese
 * or English, using a fixed read-only table. The locale string alone picks which of the three
 * names is returned. Codes missing from the table fall back to the trimmed, uppercased code
 * itself, whatever the locale.
 */
package com.norletor.app.shared.model

// ISO 3166-1 alpha-2 -> (zh-CN, zh-TW, en).
private val countries = mapOf(
    "HK" to Triple("香港", "香港", "Hong Kong"),
    "TW" to Triple("台湾", "台灣", "Taiwan"),
    "JP" to Triple("日本", "日本", "Japan"),
    "SG" to Triple("新加坡", "新加坡", "Singapore"),
    "KR" to Triple("韩国", "韓國", "Korea"),
    "US" to Triple("美国", "美國", "United States"),
    "GB" to Triple("英国", "英國", "United Kingdom"),
    "DE" to Triple("德国", "德國", "Germany"),
    "FR" to Triple("法国", "法國", "France"),
    "NL" to Triple("荷兰", "荷蘭", "Netherlands"),
    "CA" to Triple("加拿大", "加拿大", "Canada"),
    "AU" to Triple("澳大利亚", "澳大利亞", "Australia"),
    "RU" to Triple("俄罗斯", "俄羅斯", "Russia"),
    "TR" to Triple("土耳其", "土耳其", "Turkey"),
    "IN" to Triple("印度", "印度", "India"),
    "MY" to Triple("马来西亚", "馬來西亞", "Malaysia"),
    "TH" to Triple("泰国", "泰國", "Thailand"),
    "VN" to Triple("越南", "越南", "Vietnam"),
    "PH" to Triple("菲律宾", "菲律賓", "Philippines"),
    "ID" to Triple("印度尼西亚", "印度尼西亞", "Indonesia"),
    "MO" to Triple("澳门", "澳門", "Macao"),
    "CN" to Triple("中国", "中國", "China"),
    "IT" to Triple("意大利", "義大利", "Italy"),
    "ES" to Triple("西班牙", "西班牙", "Spain"),
    "PT" to Triple("葡萄牙", "葡萄牙", "Portugal"),
    "CH" to Triple("瑞士", "瑞士", "Switzerland"),
    "AT" to Triple("奥地利", "奧地利", "Austria"),
    "BE" to Triple("比利时", "比利時", "Belgium"),
    "IE" to Triple("爱尔兰", "愛爾蘭", "Ireland"),
    "SE" to Triple("瑞典", "瑞典", "Sweden"),
    "NO" to Triple("挪威", "挪威", "Norway"),
    "FI" to Triple("芬兰", "芬蘭", "Finland"),
    "DK" to Triple("丹麦", "丹麥", "Denmark"),
    "PL" to Triple("波兰", "波蘭", "Poland"),
    "CZ" to Triple("捷克", "捷克", "Czechia"),
    "RO" to Triple("罗马尼亚", "羅馬尼亞", "Romania"),
    "UA" to Triple("乌克兰", "烏克蘭", "Ukraine"),
    "KZ" to Triple("哈萨克斯坦", "哈薩克", "Kazakhstan"),
    "MN" to Triple("蒙古", "蒙古", "Mongolia"),
    "KH" to Triple("柬埔寨", "柬埔寨", "Cambodia"),
    "MM" to Triple("缅甸", "緬甸", "Myanmar"),
    "AE" to Triple("阿联酋", "阿聯酋", "United Arab Emirates"),
    "SA" to Triple("沙特阿拉伯", "沙烏地阿拉伯", "Saudi Arabia"),
    "IL" to Triple("以色列", "以色列", "Israel"),
    "EG" to Triple("埃及", "埃及", "Egypt"),
    "ZA" to Triple("南非", "南非", "South Africa"),
    "NG" to Triple("尼日利亚", "奈及利亞", "Nigeria"),
    "BR" to Triple("巴西", "巴西", "Brazil"),
    "AR" to Triple("阿根廷", "阿根廷", "Argentina"),
    "CL" to Triple("智利", "智利", "Chile"),
    "MX" to Triple("墨西哥", "墨西哥", "Mexico"),
    "NZ" to Triple("新西兰", "紐西蘭", "New Zealand"),
)

/** Localized country name for a display locale, or the normalized code if unknown. */
fun localizedCountryName(country: String, locale: String): String {
    // Trimming and uppercasing let " hk" match the key "HK", and the same normalized form is what
    // the fallback returns.
    val code = country.trim().uppercase()
    // An unknown code returns early, so "xx" gives "XX" with any locale.
    val names = countries[code] ?: return code
    // This is a case-sensitive prefix test, so "zh", "zh-TW" and "zh_Hant" count, while "ZH-tw"
    // gets English.
    val isZh = locale.startsWith("zh")
    // This is a substring test anywhere in the locale. "zh-Hant-HK" counts as traditional, but
    // "zh-HK" gets Simplified because neither TW nor Hant appears in it.
    val isTraditional = locale.contains("TW") || locale.contains("Hant")
    // Order matters: the non-Chinese branch runs first, so "en-TW" gets English, and isTraditional
    // only chooses between the two Chinese names.
    return when {
        // For example, ("JP", "en-US") gives "Japan".
        !isZh -> names.third
        // For example, ("TW", "zh-Hant") gives "台灣", while ("TW", "zh-CN") falls to else and gives
        // "台湾".
        isTraditional -> names.second
        else -> names.first
    }
}
