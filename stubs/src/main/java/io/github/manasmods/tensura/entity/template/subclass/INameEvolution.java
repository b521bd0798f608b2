// Stand-in for Tensura's INameEvolution: a mob that evolves when named.
package io.github.manasmods.tensura.entity.template.subclass;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.tensura.network.c2s.RequestNamingMenuPacket;
import io.github.manasmods.tensura.storage.ep.IExistence;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

public interface INameEvolution {
    default void onPreNamed(IExistence existence, Player namer, Changeable<Double> epGain, Changeable<Double> magiculeCost, RequestNamingMenuPacket.NamingType type, String name) {}
    default boolean canBeNamed(Player namer) { return true; }
    default void evolve() {}
    /** The evolution state, kept in the entity's persistent data. */
    default int getCurrentEvolutionState() { return this instanceof Entity e ? e.getPersistentData().getInt("TensuraEvolutionState") : 0; }
    default void setCurrentEvolutionState(int state) { if (this instanceof Entity e) e.getPersistentData().putInt("TensuraEvolutionState", state); }
    /** Evolution gains: raise the attribute's base value (health gained is healed too). */
    default void gainMaxHealth(LivingEntity entity, double amount) {
        AttributeInstance health = entity.getAttribute(Attributes.MAX_HEALTH);
        if (health != null) health.setBaseValue(health.getBaseValue() + amount);
        entity.heal((float) amount);
    }
    default void gainAttackDamage(LivingEntity entity, double amount) {
        AttributeInstance attack = entity.getAttribute(Attributes.ATTACK_DAMAGE);
        if (attack != null) attack.setBaseValue(attack.getBaseValue() + amount);
    }
    default int getMaxEvolutionState() { return 0; }
}
