/*
 * Turns deaths from void damage dealt by another living entity into banishment when the killer
 * owns Azathoth with Imaginary Blade in its preset. The death event is cancelled, the victim is
 * left with a sliver of health, and the banish helper moves it away. Tensura damage that is marked
 * as not a real death is ignored.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.azathoth.AzathothHelper;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.azathoth.ImaginaryBladeHelper;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.util.damage.VoidDamageHelper;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.damage.TensuraDamageSource;

import java.util.Optional;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

@EventBusSubscriber(modid = "trnightmare")
public final class ImaginaryBladeDeathHandler {

    private ImaginaryBladeDeathHandler() {}

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (event.getEntity().level().isClientSide()) return;

        LivingEntity target = event.getEntity();
        DamageSource source = event.getSource();

        // Tensura's own non-lethal kills shouldn't trigger banishment
        if (source instanceof TensuraDamageSource tensuraSource && tensuraSource.tensura$isNotActualDeath()) return;

        // The killer must be a living entity other than the victim, so self-inflicted void damage
        // still kills.
        if (!(source.getEntity() instanceof LivingEntity owner) || owner == target) return;

        // Only void damage is intercepted
        if (!VoidDamageHelper.isVoidDamage(source)) return;

        Optional<ManasSkillInstance> opt = SkillAPI.getSkillsFrom(owner).getSkill(UltimateSkills.AZATHOTH.get());
        // Needs both the Azathoth skill and Imaginary Blade in its preset; if either is missing,
        // the death goes ahead.
        if (opt.isEmpty() || !AzathothHelper.isImaginaryBladeInPreset(opt.get(), owner)) return;

        event.setCanceled(true);
        // Keep the target alive at 1% of its max health (at least 1) before banishing it
        target.setHealth(Math.max(1.0F, target.getMaxHealth() * 0.01F));
        ImaginaryBladeHelper.banishToImaginarySpace(owner, target);
    }
}
