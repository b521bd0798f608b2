/*
 * Implements a five-mode ultimate skill built around swords. Learning and automatic evolution are
 * gated by config and gamerules, and evolution runs through a helper from either of two
 * severance-type unique skills. While the skill sits in a slot, each tick refreshes a blade effect
 * whenever a sword is held, and incoming damage is scaled depending on whether its source is in
 * front or behind. Key presses and holds are routed by mode to CamaelCombat. The World mode first
 * checks mastery and mode learning, and forgetting the skill closes any open World.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.ability.evolution.EvolutionConditions;
import com.github.ixrotro.trnightmare.ability.evolution.UltimateEvolutionHelper;
import com.github.ixrotro.trnightmare.ability.skill.EveryTickSkill;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.util.UltimateSkillHelper;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

// World of Swords is the learnable mode. Severance Blade is applied while a sword is held.
public class CamaelSkill extends UltimateSkill implements EveryTickSkill {
    /**
     * Mode indices run from 0 to 4 and must match the switches in getModeId, getModeName,
     * getMagiculeCost and onPressed, and the count returned by getModes.
     */
    public static final int MODE_WARP = 0, MODE_STORM = 1, MODE_WORLD = 2, MODE_HEAVENLY = 3, MODE_CUT = 4;
    public static final String TAG_WORLD_USES = "camael_world_uses";
    private static final ResourceLocation ICON = ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/ultimate/camael.png");

    public CamaelSkill() { super(Skill.SkillType.ULTIMATE); }

    public static NightmareUltSkillConfig.Camael cfg() { return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Camael; }
    @Override public NightmareUltSkillConfig.Default DefaultConfig() { return cfg(); }
    @Override @Nullable public ResourceLocation getSkillIcon() { return ICON; }
    @Override public double getDefaultAcquiringMagiculeCost() { return cfg().mpAcquirement; }
    @Override public boolean canLearnSkill(ManasSkillInstance i, LivingEntity e) {
        if (!cfg().enableUltimateEvolution || !e.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return false;
        // A negative mastery skips the other-ultimate check. From zero mastery upward, holding any
        // other ultimate blocks learning.
        return i.getMastery() < 0 || !UltimateSkillHelper.hasOtherUltimate(e, UltimateSkills.CAMAEL.getId());
    }
    @Override
    public boolean checkAcquiringRequirement(Player player, double magicules) {
        if (!player.level().getGameRules().getBoolean(TRNightmareGamerules.AUTOMATIC_EVOLUTION)
                || !player.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return false;
        if (!cfg().enableUltimateEvolution) return false;
        // An entity that already owns the skill never evolves into it again.
        if (SkillAPI.getSkillsFrom(player).getSkill(this).isPresent()) return false;
        // The outcome depends entirely on the evolution helper, given the condition, a red
        // announcement text and the two unique skills as candidate sources.
        return UltimateEvolutionHelper.tryEvolveFromUnique(player, UltimateSkills.CAMAEL.get(), EvolutionConditions.SEVERANCE_TO_CAMAEL,
                Component.translatable("trnightmare.evolution.camael").withStyle(ChatFormatting.RED),
                UniqueSkills.SEVERER.get(), UniqueSkills.ABSOLUTE_SEVERANCE.get());
    }
    /**
     * Toggling is refused while mastery is negative, the same threshold that tickEveryTick uses to
     * stay inactive.
     */
    @Override public boolean canBeToggled(ManasSkillInstance i, LivingEntity e) { return i.getMastery() >= 0; }

    @Override public int getModes(ManasSkillInstance instance) { return 5; }
    @Override public int nextMode(LivingEntity e, ManasSkillInstance i, int mode, boolean inverse) {
        // With five modes, max is 4. Going forward from 4 wraps to 0, and going in reverse from 0
        // wraps to 4.
        int max = getModes(i) - 1; return inverse ? (mode == 0 ? max : mode - 1) : (mode >= max ? 0 : mode + 1);
    }
    @Override public String getModeId(ManasSkillInstance i, int mode) {
        return switch (mode) {
            case 0 -> "camael.blade_warp"; case 1 -> "camael.blade_storm"; case 2 -> "camael.world_of_swords";
            case 3 -> "camael.heavenly_cutting"; case 4 -> "camael.world_cut"; default -> super.getModeId(i, mode);
        };
    }
    @Override public Component getModeName(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case 0 -> Component.translatable("trnightmare.skill.mode.camael.blade_warp"); case 1 -> Component.translatable("trnightmare.skill.mode.camael.blade_storm");
            case 2 -> Component.translatable("trnightmare.skill.mode.camael.world_of_swords"); case 3 -> Component.translatable("trnightmare.skill.mode.camael.heavenly_cutting");
            case 4 -> Component.translatable("trnightmare.skill.mode.camael.world_cut"); default -> Component.empty();
        };
    }
    @Override public double getMagiculeCost(LivingEntity e, ManasSkillInstance i, int mode) {
        return switch (mode) {
            // World and Heavenly Cutting cost nothing here, so any cost they have must come from
            // CamaelCombat.
            case 0 -> cfg().warpCost; case 1 -> cfg().stormCost; case 4 -> cfg().cutCost; default -> 0.0;
        };
    }
    /**
     * World of Swords is the only mode that has to be learned before use.
     */
    @Override public List<Integer> getModeLearningList(ManasSkillInstance i) { return List.of(MODE_WORLD); }

    public static boolean holdingSword(LivingEntity e) { return isSword(e.getMainHandItem()) || isSword(e.getOffhandItem()); }
    /**
     * Items count as swords if they are either tagged as swords or are SwordItem instances, so
     * modded swords missing the tag still qualify.
     */
    public static boolean isSword(ItemStack s) { return s.is(ItemTags.SWORDS) || s.getItem() instanceof SwordItem; }

    @Override
    public void tickEveryTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide() || instance.getMastery() < 0) return;
        // The effect is reapplied every 10 ticks with a 40-tick duration, so it never lapses while
        // the conditions hold. It wears off at most 40 ticks after the sword is put away. The
        // flags make it non-ambient with hidden particles but a visible icon.
        if (isInSlot(entity, instance) && holdingSword(entity) && entity.tickCount % 10 == 0) {
            entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.SEVERANCE_BLADE), 40, 0, false, false, true));
        }
    }
    // Scales incoming damage by the configured front or back factor while the skill is in a slot.
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> baseDamage) {
        if (!isInSlot(entity, instance)) return true;
        Vec3 src = source.getSourcePosition();
        // Damage without a source position, and so without a direction, is left unscaled.
        if (src != null) {
            Vec3 toSource = src.subtract(entity.position());
            // Only yaw is used, so looking up or down never changes which side counts as front.
            Vec3 look = Vec3.directionFromRotation(0.0F, entity.getYRot());
            // Vertical offset is dropped before the dot product. The front covers a 180-degree
            // half-plane, and a source exactly to the side counts as front. For example, an
            // attacker directly behind gives a negative dot product and the back factor applies.
            boolean front = new Vec3(toSource.x, 0.0, toSource.z).dot(look) >= 0;
            baseDamage.set(baseDamage.get() * (float) (front ? cfg().bladeFrontTaken : cfg().bladeBackTaken));
        }
        return true;
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int ticks, int mode) {
        // Holding does nothing in any other mode. On the client it reports true without doing
        // anything, leaving the work to the server.
        if (mode != MODE_HEAVENLY) return false;
        if (entity.level().isClientSide()) return true;
        return CamaelCombat.heavenly(this, instance, entity, ticks);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity.level().isClientSide()) return;
        switch (mode) {
            case MODE_WARP -> CamaelCombat.bladeWarp(instance, entity);
            case MODE_STORM -> CamaelCombat.bladeStorm(instance, entity);
            case MODE_WORLD -> pressWorld(instance, entity);
            case MODE_CUT -> CamaelCombat.worldCut(this, instance, entity);
            // Heavenly Cutting has no press action because it is driven entirely by onHeld.
            default -> {}
        }
    }

    private void pressWorld(ManasSkillInstance instance, LivingEntity entity) {
        // The cooldown is checked under the World mode index, and a World that is already open is
        // never reopened.
        if (CamaelCombat.worldActive(entity) || instance.onCoolDown(MODE_WORLD)) return;
        // Opening World demands full mastery.
        if (!instance.isMastered(entity)) {
            CamaelCombat.message(entity, "trnightmare.skill.camael.world_needs_mastery");
            return;
        }
        // When learnMode returns true, that press ends without opening the World.
        if (learnMode(instance, entity, MODE_WORLD)) return;
        CamaelCombat.openWorld(instance, entity);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);
        // Runs after the parent cleanup and closes the entity's World, so an open World does not
        // remain once the skill is gone.
        CamaelCombat.closeWorld(entity);
    }
}
