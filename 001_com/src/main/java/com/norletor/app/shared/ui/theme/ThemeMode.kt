package com.norletor.app.shared.ui.theme

/** App theme preference passed to [WfTheme]. */
enum class ThemeMode { System, Light, Dark }
