// Stand-in for Vampirism's VReference: the two playable factions.
package de.teamlapen.vampirism.api;

import de.teamlapen.vampirism.api.entity.factions.IPlayableFaction;
import net.minecraft.resources.ResourceLocation;

public final class VReference {
    public static IPlayableFaction<?> VAMPIRE_FACTION = IPlayableFaction.of(ResourceLocation.fromNamespaceAndPath("vampirism", "vampire"));
    public static IPlayableFaction<?> HUNTER_FACTION = IPlayableFaction.of(ResourceLocation.fromNamespaceAndPath("vampirism", "hunter"));

    private VReference() {}
}
