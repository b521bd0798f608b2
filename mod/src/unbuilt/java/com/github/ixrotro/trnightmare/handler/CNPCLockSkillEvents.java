package com.github.ixrotro.trnightmare.handler;

import com.github.ixrotro.trnightmare.registry.main.IntrinsicSkills;
import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.tensura.ability.SkillUtils;
import com.github.manasmods.tensura.event.EnergyDrainEvent;
import com.github.manasmods.tensura.event.PossessionEvent;
import com.github.manasmods.tensura.event.SkillPlunderEvent;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "trnightmare")
public class CNPCLockSkillEvents {

    // This code checks for skill plunder disabling capability of Lock
    @SubscribeEvent
    public static void onSkillPlunder(SkillPlunderEvent event) {
        // A target that is not a LivingEntity throws a ClassCastException here.
        LivingEntity target = (LivingEntity) event.getTarget();

        // Lock only acts while the target owns it and it is toggled on. Otherwise the event goes
        // ahead untouched.
        if (!SkillUtils.hasSkill(target, IntrinsicSkills.LOCK2.get())) return;
        ManasSkillInstance lock = SkillUtils.getSkillOrNull(target, IntrinsicSkills.LOCK2.get());
        if (lock == null || !lock.isToggled()) return;

        // Each protection is a boolean flag in the Lock instance's tag. getOrCreateTag gives an
        // empty tag when none exists, so an unset flag leaves the event alone.
        if (lock.getOrCreateTag().m_128471_("no_skill_plunder")) {
            event.setCanceled(true);
        }
    }

    // This code checks for Possession disabling capability of Lock
    @SubscribeEvent
    public static void onPossession(PossessionEvent event) {
        LivingEntity target = event.getEntity();

        if (!SkillUtils.hasSkill(target, IntrinsicSkills.LOCK2.get())) return;
        ManasSkillInstance lock = SkillUtils.getSkillOrNull(target, IntrinsicSkills.LOCK2.get());
        if (lock == null || !lock.isToggled()) return;

        if (lock.getOrCreateTag().m_128471_("no_possession")) {
            event.setCanceled(true);
        }
    }

    // This code checks for ability to prevent current EP drain and max EP plunder
    @SubscribeEvent
    public static void onEnergyDrain(EnergyDrainEvent event) {
        LivingEntity target = event.getEntity();

        if (!SkillUtils.hasSkill(target, IntrinsicSkills.LOCK2.get())) return;
        ManasSkillInstance lock = SkillUtils.getSkillOrNull(target, IntrinsicSkills.LOCK2.get());
        if (lock == null || !lock.isToggled()) return;

        // The two flags are independent, and isDrainingMax decides which one applies. With both
        // set, every drain is cancelled.
        boolean blockEP = lock.getOrCreateTag().m_128471_("no_current_ep_drain");
        boolean blockMaxEP = lock.getOrCreateTag().m_128471_("no_max_ep_plunder");

        // Block current EP drain only if not draining max EP
        if (blockEP && !event.isDrainingMax()) {
            event.setCanceled(true);
        }

        // Block max EP drain only if it's being drained
        if (blockMaxEP && event.isDrainingMax()) {
            event.setCanceled(true);
        }
    }
}
