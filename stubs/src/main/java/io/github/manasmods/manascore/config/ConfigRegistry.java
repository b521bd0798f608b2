// Stand-in for ManasCore's ConfigRegistry: registered config objects by class; registering loads and writes the file.
package io.github.manasmods.manascore.config;

import io.github.manasmods.manascore.config.api.ManasConfig;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ConfigRegistry {
    private static final Map<Class<? extends ManasConfig>, ManasConfig> CONFIGS = new LinkedHashMap<>();

    static { io.github.manasmods.manascore.ManasCoreHooks.init(); }

    private ConfigRegistry() {}

    public static synchronized <T extends ManasConfig> T registerConfig(T config) {
        CONFIGS.put(config.getClass(), config);
        config.load();
        return config;
    }

    /** The registered instance; a class not registered yet is built with its defaults and registered. */
    @SuppressWarnings("unchecked")
    public static synchronized <T extends ManasConfig> T getConfig(Class<T> type) {
        ManasConfig config = CONFIGS.get(type);
        if (config == null) {
            try {
                config = registerConfig(type.getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Config " + type.getName() + " cannot be built", e);
            }
        }
        return (T) config;
    }

    public static synchronized void saveAllConfigs() { CONFIGS.values().forEach(ManasConfig::save); }

    public static synchronized Map<Class<? extends ManasConfig>, ManasConfig> getConfigs() { return Map.copyOf(CONFIGS); }
}
