/*
 * Defines the extra skill whose server ticks and presses drive FutureAttackPredictionHelper. Each
 * tick on a ServerPlayer is passed to FutureAttackPredictionHelper.tick. A static listener sends
 * every skill activation, by any caster, to onSkillPressed, where cast warnings are produced. The
 * skill can be acquired when it is not yet learned, the holder has either Raphael registry skill,
 * and the holder has at least one kill of the entity type at HINATA_ID. Pressing the skill sets a
 * ready tag, and learning it marks the instance as not copyable.
 */
package com.github.ixrotro.trnightmare.ability.skill.extra;

import com.github.ixrotro.trnightmare.ability.skill.EveryTickSkill;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import dev.architectury.event.EventResult;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Future Attack Prediction — an extra skill that warns its holder of incoming attacks while
 * it is slotted (see {@link FutureAttackPredictionHelper}). Acquired by holding a Raphael
 * skill and having killed Hinata Sakaguchi.
 */
public class FutureAttackPredictionSkill extends Skill implements EveryTickSkill {

    /** Instance tag set when the skill is pressed. */
    public static final String TAG_PRECOGNITIVE_READY = "precognitive_ready";

    /**
     * This id is looked up at acquisition time, and if no entity type is registered under it the
     * kill check yields false instead of throwing.
     */
    private static final ResourceLocation HINATA_ID =
            ResourceLocation.fromNamespaceAndPath("tensura", "hinata_sakaguchi");

    static {
        // Every skill activation may warn the foreseeing players the caster aims at.
        SkillEvents.ACTIVATE_SKILL.register((instance, owner, keyNumber, mode) -> {
            // Activations with no instance are skipped; the listener always returns pass, so it
            // never cancels or alters any activation, including this skill's own.
            if (instance.get() != null) FutureAttackPredictionHelper.onSkillPressed(instance.get(), owner);
            return EventResult.pass();
        });
    }

    public FutureAttackPredictionSkill() {
        super(SkillType.EXTRA);
    }

    @Override
    public double getAcquiringMagiculeCost(ManasSkillInstance instance) {
        return 0;
    }

    /** Requires Raphael (knowledge or wisdom) and at least one Hinata Sakaguchi kill. */
    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // The learned-skill check comes first, so a player who already holds this skill is never
        // offered it again.
        if (SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream()
                .map(ManasSkillInstance::getSkill).toList().contains(this)) {
            return false;
        }
        // Either registry entry is enough; two separate lookups are made, and the second is
        // skipped when the first is present.
        boolean hasRaphael = SkillAPI.getSkillsFrom(entity).getSkill(UltimateSkills.RAPHAEL_KNOWLEDGE.get())
                .isPresent()
                || SkillAPI.getSkillsFrom(entity).getSkill(UltimateSkills.RAPHAEL_WISDOM.get()).isPresent();
        if (!hasRaphael) {
            return false;
        }
        // Kill statistics are read only from a ServerPlayer; any other Player, and null through
        // the explicit case, yield false. For example, a stat value of 1 passes and 0 fails.
        return switch (entity) {
            case ServerPlayer player -> {
                Optional<EntityType<?>> hinataType = BuiltInRegistries.ENTITY_TYPE.getOptional(HINATA_ID);
                yield hinataType.map(type -> player.getStats().getValue(
                        Stats.ENTITY_KILLED.get(type)) > 0).orElse(false);
            }
            case null, default -> false;
        };
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity living) {
        return false;
    }

    /** Marks the learned skill as not copyable. */
    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        instance.getOrCreateTag().putBoolean("CannotCopy", true);
        instance.markDirty();
    }

    /** Sets the ready flag, starts a short cooldown and notifies the player. */
    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // A press from a non-server entity or while the skill is unslotted does nothing: no tag is
        // set, no cooldown starts and no message is shown.
        if (entity instanceof ServerPlayer player && isInSlot(entity, instance)) {
            instance.getOrCreateTag().putBoolean(TAG_PRECOGNITIVE_READY, true);
            instance.markDirty();

            // The cooldown is set for the pressed mode only, after the tag has been flagged as
            // changed.
            instance.setCoolDown(3, mode);
            player.displayClientMessage(
                    Component.translatable("trnightmare.skill.future_attack_prediction.precognitive_ready").withStyle(ChatFormatting.AQUA),
                    true);
        }
    }

    @Override
    public void tickEveryTick(ManasSkillInstance instance, LivingEntity entity) {
        // Client-side ticks are ignored, so the helper's per-player maps are only read and written
        // on the server.
        if (entity instanceof ServerPlayer player) {
            FutureAttackPredictionHelper.tick(instance, player);
        }
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare",
                "textures/ability/skill/unique/projection_sorcery.png");
    }

    @Override
    public MutableComponent getName() {
        return Component.translatable("trnightmare.skill.future_attack_prediction");
    }

    @Override
    public MutableComponent getSkillDescription() {
        return Component.translatable("trnightmare.skill.future_attack_prediction.description");
    }
}
