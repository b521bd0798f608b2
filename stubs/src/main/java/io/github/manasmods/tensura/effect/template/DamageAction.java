// Stand-in for Tensura's DamageAction: an effect that acts when its bearer deals damage.
package io.github.manasmods.tensura.effect.template;

import io.github.manasmods.manascore.network.api.util.Changeable;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public interface DamageAction {
    /** The bearer's damage comes in on its target: the event as it stands. */
    default void onDamagingEntity(LivingEntity attacker, LivingIncomingDamageEvent event) {}
    /** The bearer's damage comes in on its target: the amount becomes the damage; false cancels it. */
    default boolean onDamagingEntity(LivingEntity attacker, LivingEntity target, DamageSource source, Changeable<Float> amount) { return true; }
    /** Damage comes in on the bearer: the amount becomes the damage; false cancels it. */
    default boolean onBeingDamaged(LivingEntity entity, DamageSource source, Changeable<Float> amount) { return true; }
    /** The bearer, a player, has hit its target with an attack; false stops the rest of the attack. */
    default boolean onPlayerAttack(Player attacker, Entity target) { return true; }
}
