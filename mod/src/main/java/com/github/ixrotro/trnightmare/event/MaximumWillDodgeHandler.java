/*
 * Runs on the server when a living entity takes incoming damage while it has the Maximum Will
 * skill and that skill's tag flag "MaxWillActive" is true. A random roll (66% if mastered, 33% if
 * not) decides whether the hit is dodged, which cancels the damage event. On a dodge, the
 * attacker's UUID is appended to the shared MaximumWillSkill.PENDING_ATTACKERS map under the
 * victim's UUID. A server player who has Future Attack Prediction in a slot is also sent a packet
 * naming that attacker. A dodge counter in the skill tag is then incremented and marked dirty, and
 * players see the new count on the action bar.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.ability.battlewill.MaximumWillSkill;
import com.github.ixrotro.trnightmare.ability.skill.extra.FutureAttackPredictionSkill;
import com.github.ixrotro.trnightmare.network.play2client.FutureAttackPredictionTargetPacket;
import com.github.ixrotro.trnightmare.registry.BattlewillArts;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "trnightmare")
public final class MaximumWillDodgeHandler {

    private MaximumWillDodgeHandler() {}

    @SubscribeEvent
    public static void onIncoming(LivingIncomingDamageEvent event) {
        LivingEntity entity = event.getEntity();
        // Skill tags and the shared pending map are only touched on the server side.
        if (entity.level().isClientSide()) return;

        Optional<ManasSkillInstance> opt = SkillAPI.getSkillsFrom(entity)
                .getSkill((ManasSkill) BattlewillArts.MAXIMUM_WILL.get());
        if (opt.isEmpty()) return;

        ManasSkillInstance instance = opt.get();
        // A missing key reads as false, so dodging stays off until something sets the flag in this
        // instance's tag.
        if (!instance.getOrCreateTag().getBoolean("MaxWillActive")) return;

        boolean mastered = instance.isMastered(entity);
        float chance = mastered
                ? 0.66F
                : 0.33F;
        // nextFloat returns a value in [0,1), so a dodge happens when roll < chance. For example,
        // a roll of 0.5 dodges when mastered (0.5 < 0.66) but not when unmastered (0.5 >= 0.33).
        if (entity.getRandom().nextFloat() >= chance) return;

        // Cancelling removes the whole hit; the bookkeeping below still runs for this dodge.
        event.setCanceled(true);

        // Remember the attacker as pending for this entity.
        LivingEntity attacker = event.getSource().getEntity() instanceof LivingEntity le ? le : null;
        // Sources with no living entity, such as environmental damage, and self-inflicted hits are
        // not recorded as pending attackers.
        if (attacker != null && attacker != entity) {
            // The list keeps duplicates, so each dodge of the same attacker adds one more entry.
            List<UUID> list = MaximumWillSkill.PENDING_ATTACKERS.computeIfAbsent(
                    entity.getUUID(), k -> new ArrayList<>());
            list.add(attacker.getUUID());
            // Notify client about attacker for Future Attack Prediction tracker.
            if (entity instanceof ServerPlayer player) {
                // This is false when the player lacks the skill, when its instance is not a
                // FutureAttackPredictionSkill, or when it is not in a slot.
                boolean fapInSlot = SkillAPI.getSkillsFrom(player)
                        .getSkill((ManasSkill) ExtraSkills.FUTURE_ATTACK_PREDICTION.get())
                        .filter(inst -> inst.getSkill() instanceof FutureAttackPredictionSkill)
                        .map(inst -> ((FutureAttackPredictionSkill) inst.getSkill()).isInSlot(player, inst))
                        .orElse(false);
                if (fapInSlot) {
                    PacketDistributor.sendToPlayer(player,
                            new FutureAttackPredictionTargetPacket(attacker.getUUID()));
                }
            }
        }

        // Increment the persistent dodge counter.
        int count = instance.getOrCreateTag().getInt("MaxWillDodgeCount") + 1;
        instance.getOrCreateTag().putInt("MaxWillDodgeCount", count);
        // Flags the instance as changed so the updated counter is kept.
        instance.markDirty();

        if (entity instanceof Player player) {
            // The true argument shows the message on the action bar instead of in chat.
            player.displayClientMessage(
                    Component.translatable("trnightmare.skill.maximum_will.dodged", count)
                            .setStyle(Style.EMPTY.withColor(ChatFormatting.GREEN)),
                    true);
        }
    }
}
