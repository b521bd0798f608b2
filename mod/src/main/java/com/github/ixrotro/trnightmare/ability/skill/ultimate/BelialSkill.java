/*
 * Defines an ultimate skill with four key-cycled modes: Nihilistic World starts or ends an
 * inner-world session, White Flare fires a burst, Nihility Supply turns soul points into nihility
 * while the key is held, and Nihilistic End is an area strike usable only inside the owner's own
 * inner world. White Flare and Nihilistic End must first be learned with points stored in the
 * instance tag. Nihility Supply and Nihilistic End are skipped while cycling until the skill is
 * mastered. Learning hands out flame, nihility and, for permanent copies, further packages and
 * schematics. Damage the owner deals while Nihilistic World is slotted or active is marked to
 * bypass anti-skill handling.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.ability.api.INihilityAbility;
import com.github.ixrotro.trnightmare.ability.evolution.EvolutionConditions;
import com.github.ixrotro.trnightmare.ability.evolution.UltimateEvolutionHelper;
import com.github.ixrotro.trnightmare.ability.flame.BelialHelper;
import com.github.ixrotro.trnightmare.ability.flame.FlameAspectualHelper;
import com.github.ixrotro.trnightmare.ability.flame.NihilisticWorldSessionHelper;
import com.github.ixrotro.trnightmare.ability.flame.SoulBankHelper;
import com.github.ixrotro.trnightmare.ability.flame.WhiteFlareDamage;
import com.github.ixrotro.trnightmare.ability.flame.WhiteFlareHelper;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.azathoth.AzathothHelper;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;
import com.github.ixrotro.trnightmare.util.NihilityHelper;
import com.github.ixrotro.trnightmare.util.damage.NuclearDamageHelper;
import com.github.ixrotro.trnightmare.util.damage.VoidDamageHelper;
import com.github.ixrotro.trnightmare.world.NightmareDimensions;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

public class BelialSkill extends UltimateSkill implements INihilityAbility {
    /**
     * Mode indices 0 to 3 line up with getModes returning 4 and with the switch cases in
     * getModeId, getModeName and getMagiculeCost.
     */
    public static final int MODE_NIHILISTIC_WORLD = 0;
    public static final int MODE_WHITE_FLARE = 1;
    public static final int MODE_NIHILITY_SUPPLY = 2;
    public static final int MODE_NIHILISTIC_END = 3;

    /**
     * Older tag keys for learning points; isModeLearned falls back to them when the points stored
     * under the mode id fall short.
     */
    public static final String LEARN_WHITE_FLARE = "WhiteFlare";
    public static final String LEARN_NIHILISTIC_END = "NihilisticEnd";

    /**
     * Set when Nihility Supply is released; tickNihilitySupply does nothing while it runs, so a
     * fresh hold must wait it out.
     */
    private static final int NIHILITY_SUPPLY_RELEASE_COOLDOWN = 2;

    /**
     * Applied after every White Flare burst, in the same units instance.setCoolDown uses for the
     * other modes.
     */
    private static final int WHITE_FLARE_COOLDOWN = 10;

    private static final ResourceLocation ICON = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "textures/ability/skill/ultimate/belial.png");

    public BelialSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    /**
     * Looked up on every call; when the registry has no config or no Belial section, a newly built
     * default section is returned so callers here never see null.
     */
    static NightmareUltSkillConfig.Belial cfg() {
        NightmareUltSkillConfig root = ConfigRegistry.getConfig(NightmareUltSkillConfig.class);
        return root != null && root.Belial != null ? root.Belial : new NightmareUltSkillConfig.Belial();
    }

    @Override
    public @Nullable ResourceLocation getSkillIcon() {
        return ICON;
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return cfg().mpAcquirement;
    }

    @Override
    public double grantedMaxNihility() {
        return cfg().maxNihility;
    }

    @Override
    public int getMaxMastery() {
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).ultMasteryConfig.masterySinUlt;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // A negative mastery value stops ticking; zero or above lets onTick run.
        return instance.getMastery() >= 0.0;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (!entity.level().isClientSide()) {
            // Reapplies a 120-tick effect with no particles or icon on each server tick, so it
            // stays up while the skill ticks and lapses about 120 ticks after ticking stops.
            entity.addEffect(new MobEffectInstance(NightmareMobEffects.WHITE_FLAME_CASTER, 120, 0, false, false, false));
        }
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return instance.getMastery() >= 0.0;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 4;
    }

    public List<Integer> getModeLearningList(ManasSkillInstance instance) {
        // Only these two modes need learning points before use, as checked in onPressed through
        // learnMode and isModeLearned.
        return List.of(MODE_WHITE_FLARE, MODE_NIHILISTIC_END);
    }

    @Override
    public double getLearningPointRequirement(ManasSkillInstance instance, LivingEntity entity, int mode) {
        if (mode == MODE_WHITE_FLARE) return cfg().whiteFlareLearnPoints;
        if (mode == MODE_NIHILISTIC_END) return cfg().nihilisticEndLearnPoints;
        return super.getLearningPointRequirement(instance, entity, mode);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_NIHILISTIC_WORLD -> "belial.nihilistic_world";
            case MODE_WHITE_FLARE -> "belial.white_flare";
            case MODE_NIHILITY_SUPPLY -> "belial.nihility_supply";
            case MODE_NIHILISTIC_END -> "belial.nihilistic_end";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        return stepMode(entity, instance, mode, reverse, 0);
    }

    // Skips modes that require mastery; the depth limit guards against endless recursion.
    private int stepMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse, int depth) {
        // Caps the skip recursion and falls back to mode 0 if the cap is ever passed.
        if (depth > 8) return MODE_NIHILISTIC_WORLD;

        int max = getModes(instance) - 1;
        // With max = 3, forward from 3 wraps to 0 and reverse from 0 wraps to 3.
        int next = reverse
                ? (mode == 0 ? max : mode - 1)
                : (mode == max ? 0 : mode + 1);

        // Unmastered example: forward from 1 gives 2 (skipped), then 3 (skipped), then 0. Reverse
        // from 0 gives 3, then 2, then 1. So an unmastered user only alternates between modes 0
        // and 1.
        if (next == MODE_NIHILITY_SUPPLY && !instance.isMastered(entity)) {
            return stepMode(entity, instance, next, reverse, depth + 1);
        }
        if (next == MODE_NIHILISTIC_END && !instance.isMastered(entity)) {
            return stepMode(entity, instance, next, reverse, depth + 1);
        }
        return next;
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_NIHILISTIC_WORLD -> Component.translatable("trnightmare.skill.mode.belial.nihilistic_world");
            case MODE_WHITE_FLARE -> Component.translatable("trnightmare.skill.mode.belial.white_flare");
            case MODE_NIHILITY_SUPPLY -> Component.translatable("trnightmare.skill.mode.belial.nihility_supply");
            case MODE_NIHILISTIC_END -> Component.translatable("trnightmare.skill.mode.belial.nihilistic_end");
            default -> Component.empty();
        };
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_NIHILISTIC_WORLD -> cfg().magiculeCostNihilisticWorld;
            // White Flare is charged up front as ten ticks' worth of its per-tick config cost.
            // Nihility Supply falls to the default and costs nothing here.
            case MODE_WHITE_FLARE -> cfg().magiculeCostWhiteFlarePerTick * 10.0;
            case MODE_NIHILISTIC_END -> cfg().magiculeCostNihilisticEnd;
            default -> 0.0;
        };
    }

    @Override
    public boolean shouldTriggerReleaseOnHeldInterrupt(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // An interrupted hold in Nihility Supply still reaches onRelease, so its short cooldown is
        // always applied.
        return mode == MODE_NIHILITY_SUPPLY;
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // Pyromaniac and nihility are granted even for temporary copies, while the three grants
        // below require a permanent skill.
        FlameAspectualHelper.grantPyromaniac(entity);
        onNihilitySkillLearned(instance, entity);
        if (!instance.isTemporarySkill()) {
            AzathothHelper.grantSpacetimePackage(entity);
            BelialHelper.grantNuclearResistance(entity);
            grantAllCreation(entity);
        }
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);
        onNihilitySkillForgotten(entity);
    }

    private static void grantAllCreation(LivingEntity entity) {
        // Only server-side players get schematics and the chat message; any other entity returns
        // at once.
        if (!(entity instanceof net.minecraft.server.level.ServerPlayer player)) return;
        io.github.manasmods.tensura.storage.player.ITensuraPlayer data =
                io.github.manasmods.tensura.storage.TensuraStorages.getPlayerDataFrom(player);
        java.util.List<net.minecraft.world.item.crafting.RecipeHolder<io.github.manasmods.tensura.recipe.SmithingBenchRecipe>> smithing =
                player.server.getRecipeManager().getAllRecipesFor(io.github.manasmods.tensura.registry.recipe.TensuraRecipes.SMITHING_BENCH_TYPE.get());
        // A set removes schematics shared by several smithing recipes, so each one is unlocked
        // only once.
        java.util.Set<net.minecraft.world.item.Item> allSchematics = new java.util.HashSet<>();
        for (net.minecraft.world.item.crafting.RecipeHolder<io.github.manasmods.tensura.recipe.SmithingBenchRecipe> holder : smithing) {
            allSchematics.addAll(holder.value().getRequiredSchematics());
        }
        allSchematics.forEach(data::unlockSchematic);
        // Marks the player data dirty once, after the whole batch of unlocks.
        data.markDirty();
        player.sendSystemMessage(Component.translatable("trnightmare.belial.all_of_creation").withStyle(net.minecraft.ChatFormatting.AQUA), false);
    }

    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Both the gamerule and the config switch must be on; when they are, the method returns
        // true.
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return false;
        if (!cfg().enableUltimateEvolution) return false;
        if (instance.getMastery() < 0.0) return true;
        return true;
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // Automatic evolution needs the gamerule, the skill not yet learned, the config switch and
        // a mastered Freezing Flame. The final result comes from the evolution helper, which is
        // given Freezing Flame as the unique skill to evolve from.
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.AUTOMATIC_EVOLUTION)) return false;
        if (SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream()
                .map(ManasSkillInstance::getSkill).toList().contains(this)) return false;
        if (!cfg().enableUltimateEvolution) return false;
        if (!SkillUtils.isSkillMastered(entity, UniqueSkills.FREEZING_FLAME.get())) return false;
        return UltimateEvolutionHelper.tryEvolveFromUnique(entity, UltimateSkills.BELIAL.get(), EvolutionConditions.BELIAL_CONDITIONS,
                Component.translatable("trnightmare.evolution.belial").withStyle(net.minecraft.ChatFormatting.DARK_RED),
                UniqueSkills.FREEZING_FLAME.get());
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity.level().isClientSide()) return;

        // Pressing this mode inside an inner world ends the session only if the player owns that
        // world, and then sets the 50 cooldown without an energy check. Either way the press never
        // starts a new session from there.
        if (mode == MODE_NIHILISTIC_WORLD && entity instanceof ServerPlayer player) {
            if (NightmareDimensions.isInnerWorld(player.level())) {
                java.util.UUID ownerId = NightmareDimensions.ownerFromInnerWorld(player.level());
                if (ownerId != null && ownerId.equals(player.getUUID())) {
                    NihilisticWorldSessionHelper.forceEnd(player);
                    instance.setCoolDown(50, mode);
                }
                return;
            }
            // Cooldown and energy are checked before starting. Mastery, cooldown and the swing
            // follow only when begin reports success.
            if (instance.onCoolDown(mode) || EnergyHelper.isOutOfEnergy(player, instance, mode)) return;
            if (!NihilisticWorldSessionHelper.begin(player)) return;
            instance.addMasteryPoint(player);
            instance.setCoolDown(50, mode);
            player.swing(InteractionHand.MAIN_HAND, true);
            return;
        }

        // The gates run in order: learnMode may consume the press, then the mode must be learned
        // and mastered, off cooldown with energy, used by a player, and used inside the owner's
        // own inner world.
        if (mode == MODE_NIHILISTIC_END) {
            if (learnMode(instance, entity, mode)) return;
            if (!isModeLearned(instance, entity, mode)) return;
            if (!instance.isMastered(entity)) return;
            if (instance.onCoolDown(mode) || EnergyHelper.isOutOfEnergy(entity, instance, mode)) return;
            if (!(entity instanceof Player player)) return;
            if (!NihilisticWorldSessionHelper.isOwnerInnerWorld(player)) return;
            double nih = NihilityHelper.get(entity);
            // Both amounts are nihility / 25, each capped by its own config maximum. For example,
            // 5000 nihility gives 200 nuclear and 200 void unless a cap is lower.
            float nuclear = (float) Math.min(cfg().nihilisticEndMaxNuclear, nih / 250.0 * 10.0);
            float voidDmg = (float) Math.min(cfg().nihilisticEndMaxVoid, nih / 250.0 * 10.0);
            // Both sources are built once and reused for every target, and each is marked to
            // bypass anti-skill handling.
            DamageSource nSrc = VoidDamageHelper.markAntiSkillBypass(NuclearDamageHelper.nuclearSource(entity, null));
            DamageSource vSrc = VoidDamageHelper.markAntiSkillBypass(VoidDamageHelper.voidSource(entity, null));
            // Hits every living entity within 128 blocks on each side of the player's bounding
            // box.
            AABB box = player.getBoundingBox().inflate(128.0);
            for (LivingEntity t : player.level().getEntitiesOfClass(LivingEntity.class, box, e -> e.isAlive())) {
                // The caster and its allies are skipped. A zero amount deals no hit, yet cooldown
                // and mastery are still applied afterward.
                if (t == entity || t.isAlliedTo(entity)) continue;
                if (nuclear > 0) t.hurt(nSrc, nuclear);
                if (voidDmg > 0) t.hurt(vSrc, voidDmg);
            }
            instance.setCoolDown(cfg().nihilisticEndCooldown, mode);
            instance.addMasteryPoint(entity);
            return;
        }

        // Non-player entities in this mode are ignored completely.
        if (mode == MODE_WHITE_FLARE && entity instanceof Player player) {
            if (learnMode(instance, player, MODE_WHITE_FLARE)) return;
            if (!isModeLearned(instance, player, MODE_WHITE_FLARE)) return;
            if (instance.onCoolDown(mode)) return;
            if (EnergyHelper.isOutOfEnergy(player, instance, MODE_WHITE_FLARE)) return;
            fireWhiteFlare(player, instance);
            instance.setCoolDown(WHITE_FLARE_COOLDOWN, mode);
            instance.addMasteryPoint(player);
        }
    }

    /**
     * Missing tag keys read as 0.0. For example, with a requirement of 100, 40 points under the
     * mode id and 120 under the legacy key, the mode counts as learned.
     */
    private boolean isModeLearned(ManasSkillInstance instance, LivingEntity entity, int mode) {
        CompoundTag tag = instance.getOrCreateTag();
        double req = getLearningPointRequirement(instance, entity, mode);
        double points = tag.getDouble(getModeId(instance, mode));
        if (points < req) points = legacyLearnPoints(tag, mode);
        return points >= req;
    }

    private static double legacyLearnPoints(CompoundTag tag, int mode) {
        return switch (mode) {
            case MODE_WHITE_FLARE -> tag.getDouble(LEARN_WHITE_FLARE);
            case MODE_NIHILISTIC_END -> tag.getDouble(LEARN_NIHILISTIC_END);
            default -> 0.0;
        };
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        // Applies whatever the hold length, so pressing again must wait for
        // NIHILITY_SUPPLY_RELEASE_COOLDOWN.
        if (mode == MODE_NIHILITY_SUPPLY) {
            instance.setCoolDown(NIHILITY_SUPPLY_RELEASE_COOLDOWN, mode);
        }
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity entity, LivingEntity target,
            DamageSource source, Changeable<Float> amount) {
        if (entity.level().isClientSide()) return true;
        // Acts only when the skill owner is the causing or direct entity of the hit. Every path
        // returns true, and the method's only effect is marking the source.
        if (source.getEntity() != entity && source.getDirectEntity() != entity) return true;

        boolean nihilisticWorldInSlot = isInSlot(entity, instance, MODE_NIHILISTIC_WORLD);
        boolean ownerInNihilisticWorld = entity instanceof Player player
                && NihilisticWorldSessionHelper.isOwnerInnerWorld(player);
        if (nihilisticWorldInSlot || ownerInNihilisticWorld) {
            // Either having Nihilistic World in a slot or standing in one's own inner world is
            // enough to mark the hit.
            VoidDamageHelper.markAntiSkillBypass(source);
        }
        return true;
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Only Nihility Supply reacts to holding; every other mode returns false.
        if (mode == MODE_NIHILITY_SUPPLY) {
            return tickNihilitySupply(instance, entity, heldTicks);
        }
        return false;
    }

    private void fireWhiteFlare(Player player, ManasSkillInstance instance) {
        // Mastery switches both radius and range to their separate mastered config values.
        float radius = instance.isMastered(player) ? cfg().whiteFlareRadiusMastered : cfg().whiteFlareRadius;
        float range = instance.isMastered(player) ? cfg().whiteFlareRangeMastered : cfg().whiteFlareRange;
        WhiteFlareHelper.castBurst(
                player,
                instance,
                this,
                MODE_WHITE_FLARE,
                WhiteFlareDamage.nuclear(),
                WhiteFlareDamage.spirit(player),
                radius,
                range);
        player.swing(InteractionHand.MAIN_HAND, true);
    }

    private boolean tickNihilitySupply(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        if (!instance.isMastered(entity)) return false;
        if (instance.onCoolDown(MODE_NIHILITY_SUPPLY)) return false;
        // Work happens only on held ticks divisible by 20, including tick 0. The ticks in between
        // return true without doing anything.
        if (heldTicks % 20 != 0) return true;
        // Burns up to 5000 soul points per pulse, and the hold stops once nothing could be burned.
        int burned = SoulBankHelper.tryConsumeSoulPoints(entity, 5000);
        if (burned <= 0) return false;
        // Gives 250 nihility per 1000 points burned: 5000 points gives 1250 nihility, and 1200
        // points gives 300.
        double nihilityGain = (burned / 1000.0) * 250.0;
        NihilityHelper.add(entity, nihilityGain);
        double cur = NihilityHelper.get(entity);
        // Once nihility exceeds 10,000 after the gain, each pulse also deals 2.5 void damage to
        // the holder, caused by the holder.
        if (cur > 10_000.0) {
            float voidTick = 2.5f;
            VoidDamageHelper.hurtWithVoid(entity, entity, voidTick);
        }
        instance.addMasteryPoint(entity);
        return true;
    }

    @Override
    public int getAcquirementMastery(LivingEntity entity) {
        // The skill is granted starting at mastery 0.
        return 0;
    }

    @Override
    public NightmareUltSkillConfig.Default DefaultConfig() {
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Belial;
    }
}
