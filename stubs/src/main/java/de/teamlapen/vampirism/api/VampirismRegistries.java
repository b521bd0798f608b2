// Stand-in for Vampirism's VampirismRegistries: the registry keys this mod registers into.
package de.teamlapen.vampirism.api;

import de.teamlapen.vampirism.api.entity.minion.IMinionTask;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class VampirismRegistries {
    private VampirismRegistries() {}

    public static final class Keys {
        public static final ResourceKey<Registry<IMinionTask<?, ?>>> MINION_TASK = ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("vampirism", "minion_task"));

        private Keys() {}
    }
}
