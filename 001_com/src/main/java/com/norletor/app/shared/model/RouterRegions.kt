package com.norletor.app.shared.model

import kotlinx.serialization.Serializable

/**
 * Гео-группы (города/регионы) для маршрутизации.
 */
@Serializable
data class RouterRegions(
    val version: String,
    val groups: List<RegionGroup>,
    val fetchedAt: Long = 0L,
    // Ноды с метаданными. Дефолт emptyList() — поле может отсутствовать
    // в сериализованных данных.
    val nodes: List<RouterNodeMeta> = emptyList(),
    // Карточка сервера. null — карточки нет; дефолт null — поле может
    // отсутствовать в сериализованных данных.
    val server: ServerCard? = null,
    // Картинка фона. null — своего фона нет.
    val background: RouterBackground? = null,
    // Список сайтов для замера задержки. null — список не задан.
    val testSites: List<ViewTestSite>? = null,
    // Параметры замеров. null — параметры не заданы.
    val testSettings: TestSettings? = null,
)
