/*
 * Rewards Cultist skill holders on the server when a living entity dies, and works through two
 * independent checks on each death. The first applies when a player kills a mob: it adds
 * configured sacrifice points to the killer's Cultist skill, but only while the killer has the
 * Insanity effect and the skill sits in slot 0. The second applies when the victim has a
 * subordinate owner that is a server player: that owner gains EP from the victim if they have
 * mastered Cultist. Either path does nothing when the player lacks the Cultist skill.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.ability.skill.unique.CultistSkill;
import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

@EventBusSubscriber(modid = "trnightmare")
public final class CultistEvents {

    private CultistEvents() {}

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        // Skill data is only changed on the logical server, so client-side death events are
        // ignored before either reward runs.
        if (event.getEntity().level().isClientSide()) return;
        LivingEntity victim = event.getEntity();

        // Joy in Service: a player killing a mob -> sacrifice points
        if (victim instanceof Mob && event.getSource().getEntity() instanceof Player killer
                && killer != victim) {
            grantJoyInServicePoint(killer);
        }

        // Greater Good: subordinate dies -> owner gains EP
        grantGreaterGoodEp(victim, event.getSource().getEntity());
    }

    private static void grantJoyInServicePoint(Player killer) {
        if (!killer.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.INSANITY))) return;

        // The skill instance's own skill is checked again as a CultistSkill, because the slot
        // check and the point grant need that type.
        SkillAPI.getSkillsFrom(killer).getSkill((ManasSkill) UniqueSkills.CULTIST.get()).ifPresent(instance -> {
            if (!(instance.getSkill() instanceof CultistSkill skill)) return;
            if (!skill.isInSlot(killer, instance, 0)) return;
            CultistSkill.addSacrificePoints(instance, killer,
                    CultistSkill.cfg().joyKillSacrificePoints);
        });
    }

    private static void grantGreaterGoodEp(LivingEntity victim, Entity sourceEntity) {
        LivingEntity owner = LegacySkillHelper.getSubordinateOwner(victim);
        if (!(owner instanceof ServerPlayer player)) return;
        // Owner killed their own subordinate
        if (owner == sourceEntity) return;

        SkillAPI.getSkillsFrom(player).getSkill((ManasSkill) UniqueSkills.CULTIST.get()).ifPresent(instance -> {
            // Unlike the kill reward, this path needs mastery and ignores both the Insanity effect
            // and the slot.
            if (!instance.isMastered(player)) return;
            CultistSkill.grantSubordinateEp(player, victim);
        });
    }
}
