/*
 * Makes an intrinsic resistance skill that resists no damage and has no nullification form. Its
 * effect comes only from toggling: onToggleOn writes eight boolean flags into the skill instance's
 * tag, onToggleOff writes the same keys back as false, and getImmuneEffects reports a fixed set of
 * mob effects only while the instance is toggled. Costs and the EP threshold come from cnp(),
 * which reads the registered config section and uses a default-built section when none is
 * available.
 */
package com.github.ixrotro.trnightmare.main.intrinsics;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareIntrinsicSkillConfig;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.resist.ResistSkill;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CNPCLockSkill extends ResistSkill {
    /**
     * Built once with the section's default field values and shared by every call that finds no
     * config.
     */
    private static final NightmareIntrinsicSkillConfig.CNPCLock FALLBACK_CNP = new NightmareIntrinsicSkillConfig.CNPCLock();

    /**
     * Looks the config up on every call rather than caching it, so each getter returns whatever
     * the registry holds at that moment.
     */
    private static NightmareIntrinsicSkillConfig.CNPCLock cnp() {
        NightmareIntrinsicSkillConfig root = ConfigRegistry.getConfig(NightmareIntrinsicSkillConfig.class);
        if (root == null || root.CNPCLock == null) {
            return FALLBACK_CNP;
        }
        return root.CNPCLock;
    }

    public CNPCLockSkill() {
        super(SkillType.INTRINSIC, ResistType.RESISTANCE);
    }

    /**
     * Always false, so the skill adds no damage resistance; its whole effect is the tag flags and
     * the immune-effect list.
     */
    public boolean isDamageResisted(LivingEntity entity, DamageSource damageSource, ManasSkillInstance instance) {
        return false;
    }

    /**
     * Returning null means there is no stronger nullification skill tied to this one.
     */
    @Nullable
    protected ManasSkill getNullificationForm() {
        return null;
    }

    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/lock.png");
    }

    public double learningCost() {
        return cnp().learningCost;
    }

    /**
     * Both the PLUNDER gamerule and the EP check must pass; the comparison is strict, so with a
     * threshold of 100000 an EP of exactly 100000 does not qualify.
     */
    public boolean meetEPRequirement(Player player, double newEP) {
        return player.level().getGameRules().getBoolean(TRNightmareGamerules.PLUNDER) && newEP > cnp().meetEpThreshold;
    }

    public double magiculeCost(LivingEntity entity, ManasSkillInstance instance) {
        return cnp().magiculeCost;
    }

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    /**
     * The flags live on the instance tag, where anything holding the instance can read them.
     * onToggleOff writes these same eight keys as false instead of removing them, so any key added
     * here must also be added there.
     */
    public void onToggleOn(ManasSkillInstance instance) {
        instance.getOrCreateTag().putBoolean("no_skill_plunder", true);
        instance.getOrCreateTag().putBoolean("no_max_ep_plunder", true);
        instance.getOrCreateTag().putBoolean("no_current_ep_drain", true);
        instance.getOrCreateTag().putBoolean("no_fear", true);
        instance.getOrCreateTag().putBoolean("spiritual", true);
        instance.getOrCreateTag().putBoolean("no_possession", true);
        instance.getOrCreateTag().putBoolean("no_mind_control", true);
        instance.getOrCreateTag().putBoolean("no_charisma", true);
    }

    /**
     * The keys stay in the tag as false rather than being deleted, which keeps them mirroring
     * onToggleOn.
     */
    public void onToggleOff(ManasSkillInstance instance) {
        instance.getOrCreateTag().putBoolean("no_skill_plunder", false);
        instance.getOrCreateTag().putBoolean("no_max_ep_plunder", false);
        instance.getOrCreateTag().putBoolean("no_current_ep_drain", false);
        instance.getOrCreateTag().putBoolean("no_fear", false);
        instance.getOrCreateTag().putBoolean("spiritual", false);
        instance.getOrCreateTag().putBoolean("no_possession", false);
        instance.getOrCreateTag().putBoolean("no_mind_control", false);
        instance.getOrCreateTag().putBoolean("no_charisma", false);
    }

    @NotNull
    public List<Holder<MobEffect>> getImmuneEffects(ManasSkillInstance instance, LivingEntity entity) {
        // When the skill is not toggled, the result is a fresh empty list, so no immunity is
        // granted.
        if (!instance.isToggled()) return new ArrayList<>();
        List<Holder<MobEffect>> immuneEffects = new ArrayList<>();
        immuneEffects.add(MobEffects.BLINDNESS);
        immuneEffects.add(MobEffects.DARKNESS);
        // Tensura effects are turned into Holders through getReference, while the vanilla and
        // Nightmare entries are added as they are.
        immuneEffects.add(TensuraMobEffects.getReference(TensuraMobEffects.TRUE_BLINDNESS));
        immuneEffects.add(MobEffects.CONFUSION);
        immuneEffects.add(TensuraMobEffects.getReference(TensuraMobEffects.INFECTION));
        immuneEffects.add(TensuraMobEffects.getReference(TensuraMobEffects.DROWSINESS));
        immuneEffects.add(TensuraMobEffects.getReference(TensuraMobEffects.INSANITY));
        immuneEffects.add(TensuraMobEffects.getReference(TensuraMobEffects.RAMPAGE));
        immuneEffects.add(TensuraMobEffects.getReference(TensuraMobEffects.MIND_CONTROL));
        immuneEffects.add(TensuraMobEffects.getReference(TensuraMobEffects.LUST_DRAIN));
        immuneEffects.add(TensuraMobEffects.getReference(TensuraMobEffects.LUST_EMBRACEMENT));
        immuneEffects.add(NightmareMobEffects.ASMODEUS);
        immuneEffects.add(NightmareMobEffects.ASMODEUSD);
        return immuneEffects;
    }
}
