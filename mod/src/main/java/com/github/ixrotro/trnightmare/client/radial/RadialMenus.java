package com.github.ixrotro.trnightmare.client.radial;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * Content for the radial menu, keyed by skill id. A provider is handed the local player
 * and either builds a {@link RadialMenu} or declines with {@code null}.
 */
public final class RadialMenus {

	/** A menu builder keyed to one skill. */
	@FunctionalInterface
	public interface Provider {

		/** @return the menu to show while the key is held, or {@code null} for none */
		@Nullable
		RadialMenu build(LocalPlayer player);

		/** Hold ticks before the menu opens. Defaults to 5. */
		default int holdTicks() {
			return 5;
		}
	}

	/**
	 * A ConcurrentHashMap lets registration and lookups run on different threads. A null id or
	 * provider throws.
	 */
	private static final Map<ResourceLocation, Provider> PROVIDERS = new ConcurrentHashMap<>();

	private RadialMenus() {
	}

	public static void register(ResourceLocation skillId, Provider provider) {
		// Registering the same id again replaces the earlier provider.
		PROVIDERS.put(skillId, provider);
	}

	@Nullable
	public static Provider get(ResourceLocation skillId) {
		// Returns null when no provider is registered for this id.
		return PROVIDERS.get(skillId);
	}

	public static boolean has(ResourceLocation skillId) {
		return PROVIDERS.containsKey(skillId);
	}
}
