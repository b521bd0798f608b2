/*
 * Extends LawManipulationSkill into four modes; both acquisition checks return false. While the
 * skill is toggled, each server tick strips barred effects and cleansing-tagged effects from the
 * holder. New effects are refused when they are barred and the skill is toggled, and otherwise
 * according to LawControl.immuneTo. Law Control and Emulation open LawControl screens, while
 * Cleanse and Take Over reuse the parent's press handling with parent modes 0 and 1. The barred
 * set is rebuilt from LawControl's config on each use.
 */
package com.github.ixrotro.trnightmare.ability.skill.extra;

import com.github.ixrotro.trnightmare.util.LawControl;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.skill.extra.LawManipulationSkill;
import io.github.manasmods.tensura.data.TensuraTags;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/** Law Domination: Law Control, Cleanse, Take Over and Law Emulation under one icon. */
public class LawDominationSkill extends LawManipulationSkill {
    /**
     * These values index MODE_KEYS, so the constants and the array order must match.
     */
    public static final int MODE_LAW_CONTROL = 0;
    public static final int MODE_CLEANSE = 1;
    public static final int MODE_TAKE_OVER = 2;
    public static final int MODE_EMULATION = 3;
    private static final String[] MODE_KEYS = {"law_control", "cleanse", "take_over", "law_emulation"};

    /**
     * Both acquisition checks return false, so the skill is never acquired or learned through
     * these checks.
     */
    @Override public boolean checkAcquiringRequirement(Player entity, double newEP) { return false; }
    @Override public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) { return false; }
    @Override public int getModes(ManasSkillInstance instance) { return MODE_KEYS.length; }

    @Override public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        int count = MODE_KEYS.length;
        // Wraps in both directions: reverse from 0 gives (0 + 4 - 1) % 4 = 3, forward from 3 gives
        // 0.
        return reverse ? (mode + count - 1) % count : (mode + 1) % count;
    }

    @Override public String getModeId(ManasSkillInstance instance, int mode) {
        // Out-of-range modes fall back to the parent's id.
        return mode >= 0 && mode < MODE_KEYS.length ? "law_domination." + MODE_KEYS[mode] : super.getModeId(instance, mode);
    }

    @Override public Component getModeName(ManasSkillInstance instance, int mode) {
        if (mode >= 0 && mode < MODE_KEYS.length) {
            return Component.translatable("trnightmare.skill.law_domination.mode." + MODE_KEYS[mode]);
        }
        return super.getModeName(instance, mode);
    }

    /**
     * Ticking is always allowed; onTick itself skips the client side and the untoggled state.
     */
    @Override public boolean canTick(ManasSkillInstance instance, LivingEntity entity) { return true; }

    @Override public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide() || !instance.isToggled()) return;
        // Rebuilt from config every tick, so edited id lists apply on the next tick.
        Set<Holder<MobEffect>> barred = barredEffects();
        // Barred effects are removed first, then those matching the cleansing predicate.
        TensuraMobEffect.removePredicateEffect(entity, barred::contains);
        TensuraMobEffect.removePredicateEffect(entity, getCleansingEffect());
    }

    @Override public boolean onEffectAdded(ManasSkillInstance instance, LivingEntity entity,
                                           @Nullable Entity source, Changeable<MobEffectInstance> effect) {
        // An empty Changeable is let through; otherwise false is returned for barred effects while
        // toggled, and in every other case the negation of immuneTo.
        if (effect.isEmpty()) return true;
        MobEffectInstance added = effect.get();
        if (instance.isToggled() && barredEffects().contains(added.getEffect())) return false;
        return !LawControl.immuneTo(entity, added);
    }

    @Override public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        switch (mode) {
            case MODE_LAW_CONTROL -> {
                if (entity instanceof ServerPlayer player) LawControl.open(player);
            }
            case MODE_CLEANSE -> {
                // Runs the parent's mode 0 press handling first, then the researched cleanse
                // below.
                super.onPressed(instance, entity, keyNumber, 0);
                LivingEntity target = null;
                // When sneaking, the target is the entity looked at within cleanseRange;
                // otherwise, or when nothing is hit, the user cleanses themselves.
                if (entity.isShiftKeyDown()) target = ObjectSelectionHelper.getTargetingEntity(
                        entity, CONFIG.cleanseRange, false);
                if (target == null) target = entity;
                // The sound and the mastery point happen only when cleanseResearched returns true;
                // a null player in playSound lets every nearby player hear it.
                if (LawControl.cleanseResearched(entity, target)) {
                    entity.level().playSound(null, target.getX(), target.getY(), target.getZ(),
                            TensuraSoundEvents.DEBUFF_DEACTIVATE.get(), TensuraSkill.ABILITY_SOUND, 1.0f, 0.8f);
                    instance.addMasteryPoint(entity);
                }
            }
            // Take Over reuses the parent's mode 1 handling.
            case MODE_TAKE_OVER -> super.onPressed(instance, entity, keyNumber, 1);
            case MODE_EMULATION -> {
                // Opens LawControl directly on tab 3.
                if (entity instanceof ServerPlayer player) LawControl.openTab(player, 3);
            }
            default -> {}
        }
    }

    public static Predicate<Holder<MobEffect>> getCleansingEffect() {
        // Matches Magic Interference by holder equality, or any effect carrying Tensura's law
        // manipulation tag.
        return effect -> effect.equals(TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_INTERFERENCE))
                || effect.is(TensuraTags.MobEffects.AFFECTED_BY_LAW_MANIPULATION);
    }

    private static Set<Holder<MobEffect>> barredEffects() {
        // The LinkedHashSet stores an id listed in both config lists only once and keeps the
        // config order.
        Set<Holder<MobEffect>> holders = new LinkedHashSet<>();
        addAll(holders, LawControl.cfg().immuneEffectIds);
        addAll(holders, LawControl.cfg().antiMagicEffectIds);
        return holders;
    }

    private static void addAll(Set<Holder<MobEffect>> holders, List<String> ids) {
        for (String raw : ids) {
            ResourceLocation id = parseEffectId(raw);
            // Ids that do not parse or are not registered are skipped without notice.
            if (id != null) BuiltInRegistries.MOB_EFFECT.getHolder(id).ifPresent(holders::add);
        }
    }

    // Maps the misspelled Infinite Imprisonment id to the correct one.
    private static ResourceLocation parseEffectId(String raw) {
        // Null or blank entries yield null, and tryParse also yields null for malformed ids; both
        // are skipped by addAll.
        if (raw == null || raw.isBlank()) return null;
        String normalized = raw.trim();
        if ("tensura:infinite_inprisonment".equals(normalized)) {
            normalized = "tensura:infinite_imprisonment";
        }
        return ResourceLocation.tryParse(normalized);
    }
}
