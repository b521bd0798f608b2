/*
 * Intrinsic resist skill that, while toggled, writes eight boolean flags into the skill instance's
 * tag and reports a fixed list of mob effects the holder is immune to. Its learning cost,
 * acquisition EP threshold and magicule cost come from the registered config, or from a shared
 * default section when the config or its CNPCLock part is absent. Ticking happens only while
 * toggled, and each tick checks the holder's energy. When energy runs out, the skill turns itself
 * off, and onToggleOff writes false to the same eight keys that onToggleOn set to true.
 */
package com.github.ixrotro.trnightmare.ability.skill.intrinsic;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareIntrinsicSkillConfig;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.resist.ResistSkill;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Resists no damage itself: isDamageResisted is always false and it has no nullification form. Its
 * whole effect is the tag flags and effect immunities set while toggled.
 */
public class CNPCLockSkill extends ResistSkill {
    /**
     * Shared default section returned by cnp() whenever the registry yields no config or the
     * CNPCLock section is null, so callers never receive null.
     */
    private static final NightmareIntrinsicSkillConfig.CNPCLock FALLBACK_CNP = new NightmareIntrinsicSkillConfig.CNPCLock();

    /**
     * Looks the config up on every call rather than caching it, so each cost or threshold read
     * uses whatever config is currently registered.
     */
    private static NightmareIntrinsicSkillConfig.CNPCLock cnp() {
        NightmareIntrinsicSkillConfig root = ConfigRegistry.getConfig(NightmareIntrinsicSkillConfig.class);
        return root != null && root.CNPCLock != null ? root.CNPCLock : FALLBACK_CNP;
    }

    public CNPCLockSkill() {
        // Registers the skill as intrinsic with the resistance tier of ResistSkill.
        super(SkillType.INTRINSIC, ResistType.RESISTANCE);
    }

    public boolean isDamageResisted(LivingEntity entity, DamageSource damageSource, ManasSkillInstance instance) {
        return false;
    }

    @Nullable
    protected ManasSkill getNullificationForm() {
        return null;
    }

    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/intrinsic/lock.png");
    }

    public double learningCost() {
        return cnp().learningCost;
    }

    public boolean checkAcquiringRequirement(Player player, double newEP) {
        // The comparison is strict, so EP exactly at the threshold does not qualify.
        return newEP > cnp().meetEpThreshold;
    }

    /**
     * A flat cost; mode is ignored.
     */
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return cnp().magiculeCost;
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Ticking is gated on the toggle state, so the energy check in onTick runs only while the
        // flags are set.
        return instance.isToggled();
    }

    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Checks energy on every toggled tick with mode 0. When the holder lacks energy, the skill
        // shuts itself off instead of continuing.
        if (EnergyHelper.isOutOfEnergy(entity, instance, 0)) {
            // Tells the holder in red chat which skill was switched off for lack of magicules.
            entity.sendSystemMessage(Component.translatable("tensura.skill.lack_magicule.toggled_off", instance.getChatDisplayName(true)).withStyle(ChatFormatting.RED));
            // The flag is cleared before onToggleOff resets the tag flags. markDirty then records
            // both changes.
            instance.setToggled(false);
            instance.onToggleOff(entity);
            instance.markDirty();
        }

    }

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    /**
     * The parent toggle logic runs first. The keys written here must match the ones cleared in
     * onToggleOff.
     */
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        super.onToggleOn(instance,entity);
        // getOrCreateTag makes the tag on the first toggle if none exists, so none of these writes
        // act on a missing tag.
        instance.getOrCreateTag().putBoolean("no_skill_plunder",true);
        instance.getOrCreateTag().putBoolean("no_max_ep_plunder",true);
        instance.getOrCreateTag().putBoolean("no_current_ep_drain",true);
        instance.getOrCreateTag().putBoolean("no_fear",true);
        instance.getOrCreateTag().putBoolean("spiritual",true);
        instance.getOrCreateTag().putBoolean("no_possession",true);
        instance.getOrCreateTag().putBoolean("no_mind_control",true);
        instance.getOrCreateTag().putBoolean("no_charisma",true);
        // A single markDirty after all eight writes flags the instance as changed once for the
        // whole batch.
        instance.markDirty();
    }

    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        // Flags are set to false rather than removed, so once toggled the keys stay in the tag.
        instance.getOrCreateTag().putBoolean("no_skill_plunder",false);
        instance.getOrCreateTag().putBoolean("no_max_ep_plunder",false);
        instance.getOrCreateTag().putBoolean("no_current_ep_drain",false);
        instance.getOrCreateTag().putBoolean("no_fear",false);
        instance.getOrCreateTag().putBoolean("spiritual",false);
        instance.getOrCreateTag().putBoolean("no_possession",false);
        instance.getOrCreateTag().putBoolean("no_mind_control",false);
        instance.getOrCreateTag().putBoolean("no_charisma",false);
        instance.markDirty();
    }

    /**
     * A fresh list is built on every call. It is empty whenever the skill is not toggled.
     */
    public @NotNull List<Holder<MobEffect>> getImmuneEffects(ManasSkillInstance instance, LivingEntity entity) {
        // The toggle state is read on each call, so the immunities disappear as soon as the skill
        // is switched off.
        if (instance.isToggled()) {
            List<Holder<MobEffect>> immuneEffects = new ArrayList<>();
            immuneEffects.add(MobEffects.BLINDNESS);
            immuneEffects.add(MobEffects.DARKNESS);
            // Tensura effects are turned into holders through getReference so that they fit the
            // list's element type.
            immuneEffects.add(TensuraMobEffects.getReference(TensuraMobEffects.TRUE_BLINDNESS));
            immuneEffects.add(MobEffects.CONFUSION);
            immuneEffects.add(TensuraMobEffects.getReference(TensuraMobEffects.INFECTION));
            immuneEffects.add(TensuraMobEffects.getReference(TensuraMobEffects.DROWSINESS));
            immuneEffects.add(TensuraMobEffects.getReference(TensuraMobEffects.INSANITY));
            immuneEffects.add(TensuraMobEffects.getReference(TensuraMobEffects.RAMPAGE));
            immuneEffects.add(TensuraMobEffects.getReference(TensuraMobEffects.MIND_CONTROL));
            immuneEffects.add(TensuraMobEffects.getReference(TensuraMobEffects.LUST_DRAIN));
            immuneEffects.add(TensuraMobEffects.getReference(TensuraMobEffects.LUST_EMBRACEMENT));
            // The NightmareMobEffects entries are added as they are, which requires them to
            // already be holders.
            immuneEffects.add(NightmareMobEffects.ASMODEUS);
            immuneEffects.add(NightmareMobEffects.ASMODEUSD);
            return immuneEffects;
        } else {
            // Returns a new empty list rather than a shared one, so a caller that adds to the
            // result cannot affect later calls.
            return new ArrayList<>();
        }
    }
}
