/*
 * Hooks two game events into the WITCHES_ENVY skill: waking from sleep stores a savepoint in the
 * skill's tag, and killing another living entity lets the skill plunder the victim when it is in
 * slot 1.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.ability.skill.unique.WitchesEnvySkill;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;

import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerWakeUpEvent;

@EventBusSubscriber(modid = "trnightmare")
public final class WitchesEnvyEvents {

    private WitchesEnvyEvents() {
    }

    @SubscribeEvent
    public static void onWake(PlayerWakeUpEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Does nothing for players without the skill; markDirty flags the instance as changed
        // after its tag is written.
        SkillAPI.getSkillsFrom(player).getSkill(UniqueSkills.WITCHES_ENVY.get()).ifPresent(inst -> {
            WitchesEnvySkill.writeSavepoint(player, inst.getOrCreateTag());
            inst.markDirty();
        });
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (event.getEntity().level().isClientSide()) {
            return;
        }
        LivingEntity victim = event.getEntity();
        // Only kills credited to a player on the server count; kills with no attacking entity are
        // ignored, and self-kills are dropped just below.
        if (!(event.getSource().getEntity() instanceof Player killer) || killer.level().isClientSide()) {
            return;
        }
        if (victim == killer) {
            return;
        }
        SkillAPI.getSkillsFrom(killer).getSkill(UniqueSkills.WITCHES_ENVY.get()).ifPresent(inst -> {
            if (!(inst.getSkill() instanceof WitchesEnvySkill skill)) {
                return;
            }
            // Plunder needs the skill to report slot 1 for the killer; otherwise the kill is
            // ignored.
            if (!skill.isInSlot(killer, inst, 1)) {
                return;
            }
            skill.plunderFromVictim(inst, killer, victim);
        });
    }
}
