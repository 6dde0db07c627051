/*
 * Declares a store of SDK configuration, read by string key or by class, and replaced through
 * update with a new SdkConfig.
 */
package com.moloco.sdk.internal.services.config;

import com.moloco.sdk.SdkConfig;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ConfigStore {
    @Nullable
    String getString(@NotNull String key);

    boolean contains(@NotNull String key);

    <T> T getOrDefault(@NotNull Class<T> clazz, T defaultValue);

    void update(@NotNull SdkConfig updatedConfig);
}
