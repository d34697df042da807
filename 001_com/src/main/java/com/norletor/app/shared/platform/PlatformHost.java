/*
 * Single access point from shared code to platform services. OS name, version, the key-value
 * router store, preferences and tunnel config are always present, while every other getter may
 * return null where a platform lacks that service, so callers must check before use. Defaults
 * supplies null for four of them so an implementation can leave them out.
 */
package com.norletor.app.shared.platform;

import com.norletor.app.shared.tunnel.TunnelController;

import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PlatformHost {
    @NotNull
    String osName();

    @NotNull
    String getVersion();

    @NotNull
    KeyValueStore getRouter();

    @Nullable
    SettingsStore getSettingsStore();

    @Nullable
    ExemptionStore getProxyRules();

    @Nullable
    ImageProvider getImageProvider();

    @Nullable
    RouterCommandClient getRouterClient();

    @Nullable
    PermissionChecker2 getBackendHost();

    @Nullable
    PlatformRequests getRequests();

    @Nullable
    RecordStore getRecords();

    @Nullable
    Translator getUpdater();

    @Nullable
    DnsResolver getDnsResolver();

    @NotNull
    PreferenceStore getPreferences();

    @Nullable
    String logText();

    @Nullable
    Function1<String, String> getTextFormatter();

    @Nullable
    LogSource getLogSource();

    @Nullable
    PermissionChecker getPermissions();

    @Nullable
    FilePicker getFilePicker();

    @NotNull
    TunnelController getTunnelConfig();

    @Nullable
    StatusProvider getStatusProvider();

    /**
     * Each helper ignores the host and returns null, meaning the service is absent.
     */
    public static final class Defaults {
        @Nullable
        public static SettingsStore getSettingsStore(@NotNull PlatformHost host) {
            return null;
        }

        @Nullable
        public static ExemptionStore getProxyRules(@NotNull PlatformHost host) {
            return null;
        }

        @Nullable
        public static ImageProvider getImageProvider(@NotNull PlatformHost host) {
            return null;
        }

        @Nullable
        public static RouterCommandClient getRouterClient(@NotNull PlatformHost host) {
            return null;
        }
    }
}
