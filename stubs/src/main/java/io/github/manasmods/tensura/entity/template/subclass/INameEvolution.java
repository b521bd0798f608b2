// Stand-in for Tensura's INameEvolution: a mob that evolves when named.
package io.github.manasmods.tensura.entity.template.subclass;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.tensura.network.c2s.RequestNamingMenuPacket;
import io.github.manasmods.tensura.storage.ep.IExistence;
import net.minecraft.world.entity.player.Player;

public interface INameEvolution {
    default void onPreNamed(IExistence existence, Player namer, Changeable<Double> magiculeCost, Changeable<Double> epGain, RequestNamingMenuPacket.NamingType type, String name) {}
    default boolean canBeNamed(Player namer) { return true; }
    default void evolve() {}
    default int getCurrentEvolutionState() { return 0; }
    default int getMaxEvolutionState() { return 0; }
}
