/*
 * Declares the router operations as coroutine-style calls. Each method takes a Continuation last
 * and returns Object: either the finished result or the coroutine suspension marker, with the
 * typed value delivered through the continuation. Authenticated reads take an authToken. Plain
 * fetches and downloads take only the RouterInfo plus a path, URL or asset name. DefaultImpls lets
 * callers leave out pairingChallenge's token.
 */
package com.norletor.app.shared.router;

import com.norletor.app.shared.model.RouterInfo;
import com.norletor.app.shared.model.RouterRegions;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RouterService {

    @Nullable
    Object fetchRouterSettings(
        @NotNull RouterInfo router,
        @NotNull String authToken,
        @NotNull Continuation<? super PairingState> $completion
    );

    /**
     * Same auth inputs as fetchRouterSettings, but a settingKey selects a single value, which is
     * returned as a String.
     */
    @Nullable
    Object readSetting(
        @NotNull RouterInfo router,
        @NotNull String authToken,
        @NotNull String settingKey,
        @NotNull Continuation<? super String> $completion
    );

    @Nullable
    Object fetchText(
        @NotNull RouterInfo router,
        @NotNull String path,
        @NotNull Continuation<? super String> $completion
    );

    /**
     * Differs from fetchText by also taking a separate queryParams string and by producing raw
     * bytes instead of text.
     */
    @Nullable
    Object fetchBytes(
        @NotNull RouterInfo router,
        @NotNull String path,
        @NotNull String queryParams,
        @NotNull Continuation<? super byte[]> $completion
    );

    @Nullable
    Object downloadFile(
        @NotNull RouterInfo router,
        @NotNull String url,
        @NotNull Continuation<? super byte[]> $completion
    );

    @Nullable
    Object downloadConfigBackup(
        @NotNull RouterInfo router,
        @NotNull Continuation<? super byte[]> $completion
    );

    @Nullable
    Object downloadAsset(
        @NotNull RouterInfo router,
        @NotNull String assetName,
        @NotNull Continuation<? super byte[]> $completion
    );

    /**
     * All three credentials plus cachedSid are required non-null Strings, and the outcome arrives
     * as an UnlockState.
     */
    @Nullable
    Object login(
        @NotNull RouterInfo router,
        @NotNull String routerPassword,
        @NotNull String routerPsk,
        @NotNull String cachedSid,
        @NotNull Continuation<? super UnlockState> $completion
    );

    @Nullable
    Object pairingChallenge(
        @NotNull RouterInfo router,
        @NotNull String pairingToken,
        @NotNull Continuation<? super PairingState2> $completion
    );

    @Nullable
    Object fetchRegions(
        @NotNull RouterInfo router,
        @NotNull Continuation<? super RouterRegions> $completion
    );

    /**
     * Holds static bridges that fill in omitted arguments before dispatching to the interface
     * method on this_.
     */
    final class DefaultImpls {

        // Default for pairingChallenge: pairingToken defaults to empty string when bit 2 of mask is set
        public static Object pairingChallenge$default(
            RouterService this_,
            RouterInfo router,
            String pairingToken,
            Continuation continuation,
            int mask,
            Object handler
        ) {
            // A non-null handler marks a super call with defaults, so this throws before any
            // default is applied.
            if (handler != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: pairingChallenge");
            }
            // Bit value 2 is the pairingToken slot, since router takes bit value 1. Mask 2
            // replaces the token with "", while mask 0 keeps the caller's token.
            if ((mask & 2) != 0) pairingToken = "";
            return this_.pairingChallenge(router, pairingToken, continuation);
        }

    }

}
