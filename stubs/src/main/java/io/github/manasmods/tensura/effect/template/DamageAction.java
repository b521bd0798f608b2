// Stand-in for Tensura's DamageAction: an effect that acts when its bearer deals damage.
package io.github.manasmods.tensura.effect.template;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public interface DamageAction {
    default void onDamagingEntity(LivingEntity attacker, LivingIncomingDamageEvent event) {}
}
