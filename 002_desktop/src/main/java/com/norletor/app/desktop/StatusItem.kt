/*
 * Wraps the native status item. install loads two PNG icons from resources and hands them, with
 * the listener, to native code. It then sets a volatile flag, and update checks that flag before
 * forwarding label and check-state changes.
 */
package com.norletor.app.desktop

/**
 * JNI bridge to the native menu-bar status item.
 *
 * The native item is **dormant until [install] is called**; [update] is a
 * safe no-op before then.
 */
object StatusItem {
    /** Menu actions replayed from the native item into Kotlin. */
    interface Listener {
        fun onOpen()

        fun onToggleWindow()

        fun onToggle()

        fun onQuit()
    }

    /**
     * Volatile so that a write in install is seen by update callers on other threads. It is set
     * only after nativeInstall returns normally, so a throwing install leaves it false.
     */
    @Volatile
    private var installed: Boolean = false

    /**
     * Creates the native status item and routes its clicks to [listener].
     * Returns `true` if installation succeeded; `false` when the native
     * library or an icon resource is missing, or installation throws.
     */
    fun install(listener: Listener): Boolean =
        runCatching {
            // runCatching's lambda is inline, so these return-false statements exit install
            // directly. getOrDefault only covers thrown exceptions.
            if (!StatusItemLoader.isStatusItemAvailable()) return false
            // The icons are read from resources and handed to native as PNG bytes.
            val logo = StatusItem::class.java.getResourceAsStream("/statusbar-logo@2x.png")?.use { it.readBytes() } ?: return false
            val color = StatusItem::class.java.getResourceAsStream("/statusbar-color@2x.png")?.use { it.readBytes() } ?: return false
            // Both icons must load before this call, so native code never receives a missing
            // image.
            nativeInstall(listener, logo, color)
            installed = true
            true
        }.getOrDefault(false)

    /**
     * Pushes fresh labels / check state into the live menu. Labels are passed
     * in from Kotlin so the native side stays locale-agnostic.
     */
    fun update(
        openLabel: String,
        toggleLabel: String,
        toggleChecked: Boolean,
        quitLabel: String,
        enabled: Boolean,
    ) {
        // No-op until install() has created the native item.
        if (!installed) return
        nativeUpdate(openLabel, toggleLabel, toggleChecked, quitLabel, enabled)
    }

    @JvmStatic
    private external fun nativeInstall(
        listener: Listener,
        logoPng: ByteArray,
        colorPng: ByteArray,
    )

    @JvmStatic
    private external fun nativeUpdate(
        openLabel: String,
        toggleLabel: String,
        toggleChecked: Boolean,
        quitLabel: String,
        enabled: Boolean,
    )
}
