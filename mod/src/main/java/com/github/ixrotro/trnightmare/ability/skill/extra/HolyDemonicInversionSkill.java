/*
 * Implements an extra skill that can be acquired only after Day/Night Inversion is mastered and
 * only while it is not already learned, and that flags itself as not copyable when learned. Its
 * passive tick runs only while AlignmentInversionHelper reports Chaos, and it turns a CHAOS
 * alignment into HOLY. Pressing on the server in slot inverts the user's own holy/demonic polarity
 * in mode 0, or that of a server player's alive Mob subordinates in any other mode. Each press
 * bumps a per-mode counter in the instance tag and adds a mastery point.
 */
package com.github.ixrotro.trnightmare.ability.skill.extra;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.registry.NightmareAspectualMagics;
import com.github.ixrotro.trnightmare.util.AlignmentInversionHelper;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.storage.Alignment;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

/**
 * Holy/Demonic Inversion - an extra skill unlocked by mastering Day/Night Inversion.
 *
 * <ul>
 *   <li><b>Swap Holy / Demonic</b> - inverts your own Alignment's polarity.</li>
 *   <li><b>Legion's Holy / Demonic Swap</b> - inverts every owned
 *       subordinate's Alignment polarity at once.</li>
 *   <li><b>Passive</b> - while Chaos-aligned, a Chaos alignment is turned into Holy.</li>
 * </ul>
 */
public class HolyDemonicInversionSkill extends Skill {

    /**
     * The acquiring cost is a fixed constant rather than a config value.
     */
    private static final double ACQUIRE_MP = 65000.0D;

    public HolyDemonicInversionSkill() {
        super(SkillType.EXTRA);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/extra/holy_demonic_inversion.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return ACQUIRE_MP;
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // Not acquirable again once already learned.
        if (SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream()
                .map(ManasSkillInstance::getSkill).toList().contains(this)) return false;
        return SkillUtils.isSkillMastered(entity, NightmareAspectualMagics.DAY_NIGHT_INVERSION.get());
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // This skill can never be copied.
        instance.getOrCreateTag().putBoolean("CannotCopy", true);
        instance.markDirty();
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Gates onTick: the helper's Chaos check must pass as well as the mastery condition.
        return instance.getMastery() >= 0.0D && AlignmentInversionHelper.isChaos(entity);
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Continuously turn a Chaos alignment into Holy.
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        // Rechecks the stored alignment directly, so only an exact CHAOS value is rewritten, and
        // the change is marked dirty.
        if (existence != null && existence.getAlignment() == Alignment.CHAOS) {
            existence.setAlignment(Alignment.HOLY);
            existence.markDirty();
        }
    }

    // Mode 0: Alignment Swap, Mode 1: Legion's Holy/Demonic Swap.

    @Override
    public int getModes(ManasSkillInstance instance) { return 2; }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Two-mode wrap: reverse from 0 gives 1, forward from 1 gives 0, and other steps move by
        // one.
        return reverse ? (mode == 0 ? 1 : mode - 1) : (mode == 1 ? 0 : mode + 1);
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        MutableComponent component = switch (mode) {
            case 0 -> Component.translatable("trnightmare.skill.holy_demonic_inversion.mode.swap");
            case 1 -> Component.translatable("trnightmare.skill.holy_demonic_inversion.mode.legion");
            // Any mode other than 0 or 1 gets an empty name.
            default -> Component.empty();
        };
        return component;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Presses act only on the server and only while the skill sits in a slot of the entity.
        if (entity.level().isClientSide() || !isInSlot(entity, instance)) return;

        if (mode == 0) {
            // The chat message appears only when the helper reports a swap and the user is a
            // player; false sends it to chat rather than the action bar.
            if (AlignmentInversionHelper.invertHolyDemonic(entity) && entity instanceof Player player) {
                player.displayClientMessage(Component.translatable("skill.holy_demonic_inversion.alignment_swapped")
                        .withStyle(ChatFormatting.LIGHT_PURPLE), false);
            }
            // The counter rises on every mode 0 press, even when invertHolyDemonic returned false.
            instance.getOrCreateTag().putInt("Alignments", instance.getOrCreateTag().getInt("Alignments") + 1);
        } else {
            // Every mode other than 0 runs the subordinate swap.
            swapLegionAlignment(entity);
            instance.getOrCreateTag().putInt("Legions", instance.getOrCreateTag().getInt("Legions") + 1);
        }
        // Mastery is granted per press whatever the outcome.
        instance.addMasteryPoint(entity);
    }

    private static void swapLegionAlignment(LivingEntity owner) {
        // Non-server-player owners get no swap and no message.
        if (!(owner instanceof ServerPlayer player)) return;
        List<LivingEntity> subordinates = LegacySkillHelper.getSubordinatesOwnedBy(player);
        for (LivingEntity minion : subordinates) {
            // Only living Mob subordinates are inverted; other entities and dead ones are skipped.
            if (!(minion instanceof Mob) || !minion.isAlive()) continue;
            AlignmentInversionHelper.invertHolyDemonic(minion);
        }
        // The message is sent even when the subordinate list is empty.
        player.displayClientMessage(Component.translatable("skill.holy_demonic_inversion.alignment_swapped_all")
                .withStyle(ChatFormatting.DARK_PURPLE), false);
    }
}
