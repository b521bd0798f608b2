// Stand-in for Vampirism's IPlayableFaction: a faction players can join, known by its id.
package de.teamlapen.vampirism.api.entity.factions;

import de.teamlapen.vampirism.api.entity.player.IFactionPlayer;
import net.minecraft.resources.ResourceLocation;

public interface IPlayableFaction<T extends IFactionPlayer<T>> {
    ResourceLocation getID();

    default int getHighestReachableLevel() { return 14; }
    default int getHighestLordLevel() { return 5; }

    static <T extends IFactionPlayer<T>> IPlayableFaction<T> of(ResourceLocation id) { return () -> id; }
}
