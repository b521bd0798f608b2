/*
 * Implements the Mammon ultimate skill, built around a non-negative desire counter kept in the
 * skill instance's NBT tag. Villager trades and consumed items raise the counter, and the active
 * modes spend it or scale with it. Six modes share onHeld and onPressed: two hold-timed effects
 * (heart control and Death Wish) and four press actions (cleanse, manifestation toggle, flare buff
 * or strike, and a delayed skill theft). onTick applies passive effects and completes a pending
 * theft once its analysis time has passed. All changes to the owner and its targets are keyed by
 * fixed attribute-modifier ids and tag keys, so onForgetSkill and onDeath can find and reverse
 * them.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.ability.evolution.EvolutionConditions;
import com.github.ixrotro.trnightmare.ability.evolution.UltimateEvolutionHelper;
import com.github.ixrotro.trnightmare.ability.skill.unique.commandment.CommandmentCommon;
import com.github.ixrotro.trnightmare.capability.ISoulData;
import com.github.ixrotro.trnightmare.capability.SoulTrait;
import com.github.ixrotro.trnightmare.compat.OwnershipCompatHelper;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoAPI;
import com.github.ixrotro.trnightmare.feature.ego.helper.EgoSkillCostHelper;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.main.NightmareParticles;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.intrinsic.CharmSkill;
import io.github.manasmods.tensura.ability.skill.unique.CookSkill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.data.TensuraEntityTags;
import io.github.manasmods.tensura.data.TensuraSkillTags;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.entity.template.subclass.ISubordinate;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.item.TensuraMaterialItems;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.effect.EffectStorage;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;
import io.github.manasmods.tensura.util.SubordinateHelper;
import io.github.manasmods.tensura.world.TensuraGameRules;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.PotionItem;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Each piece of per-owner state lives in the instance tag under the keys below. Every attribute
 * change goes through a fixed modifier id, so applying it again replaces the old modifier instead
 * of stacking a new one.
 */
public class MammonSkill extends UltimateSkill {

    /**
     * Like cfg(), this reads the Mammon section from the registry on every call and caches
     * nothing.
     */
    @Override
    public NightmareUltSkillConfig.Default DefaultConfig() { return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Mammon; }

    // --- Attribute Modifier IDs ---
    private static final ResourceLocation MAMMON_FLARE_SELF = ResourceLocation.fromNamespaceAndPath("trnightmare", "mammon_flare_self");
    /**
     * This id is used on the flared ally's attack attribute and is also removed from the caster's
     * own attack attribute in removeFlareBuff.
     */
    private static final ResourceLocation MAMMON_FLARE_ALLY = ResourceLocation.fromNamespaceAndPath("trnightmare", "mammon_flare_ally");
    /**
     * Multilayer barrier granted while the skill is toggled on, sized from max health at the
     * moment of toggling.
     */
    private static final ResourceLocation MAMMON_MULTILAYER = ResourceLocation.fromNamespaceAndPath("trnightmare", "mammon_multilayer");
    /**
     * Sits on the owner and accumulates barrier taken from targets by physical hits, up to the cap
     * in onDamageEntity.
     */
    private static final ResourceLocation ABSORBED_BARRIER_GAIN = ResourceLocation.fromNamespaceAndPath("trnightmare", "mammon_absorbed_barrier_gain");
    /**
     * Sits on each struck target and holds the running negative total of barrier taken from it.
     */
    private static final ResourceLocation ABSORBED_BARRIER_LOSS = ResourceLocation.fromNamespaceAndPath("trnightmare", "mammon_absorbed_barrier_loss");
    /**
     * Manifestation attack and armor bonuses. The amounts are reapplied every tick while
     * manifestation is on.
     */
    private static final ResourceLocation MANIFEST_ATK = ResourceLocation.fromNamespaceAndPath("trnightmare", "mammon_manifest_atk");
    private static final ResourceLocation MANIFEST_ARM = ResourceLocation.fromNamespaceAndPath("trnightmare", "mammon_manifest_arm");

    // --- Storage Keys ---
    protected static final String DESIRE = "desire_points";
    /**
     * Baseline of the player's traded-with-villager statistic, used to measure new trades since
     * the last tick.
     */
    private static final String TAG_LAST_TRADE_STAT = "mammon_last_trade_stat";
    /**
     * Trades counted but not yet converted into desire (always below DESIRE_TRADES_PER_POINT after
     * an update).
     */
    private static final String TAG_TRADE_PROGRESS = "mammon_trade_progress";
    /**
     * Target currently being charged by Control Heart. It differs from TAG_CONTROLLED_TARGET,
     * which records a target whose control succeeded.
     */
    private static final String TAG_CONTROL_TARGET = "mammon_control_target";
    private static final String TAG_CONTROLLED_TARGET = "mammon_controlled_target";
    /**
     * Control Heart progress in seconds, raised once per 20 held ticks.
     */
    private static final String TAG_CONTROL_TIME = "mammon_control_time";
    private static final String TAG_DEATH_WISH_TARGET = "mammon_deathwish_target";
    /**
     * Death Wish progress, raised once per held call while no instant kill applies.
     */
    private static final String TAG_DEATH_WISH_TIME = "mammon_deathwish_time";
    /**
     * Whether desire manifestation is on. It gates the tick upkeep and the effect immunities.
     */
    private static final String TAG_MANIFEST = "mammon_manifest";
    /**
     * Id of the skill under analysis. Its presence marks a theft as pending, and only one theft
     * can be pending at a time.
     */
    private static final String TAG_STEAL_ID = "mammon_steal_id";
    private static final String TAG_STEAL_TARGET = "mammon_steal_target";
    private static final String TAG_STEAL_START = "mammon_steal_start";
    /**
     * True when the target keeps a sealed copy instead of losing the skill.
     */
    private static final String TAG_STEAL_COPY = "mammon_steal_copy";
    /**
     * Target's mastery before sealing, restored on completion or rollback.
     */
    private static final String TAG_STEAL_ORIG_MASTERY = "mammon_steal_target_mastery";
    /**
     * UUID of the ally currently holding the flare buff.
     */
    private static final String TAG_FLARE_ALLY = "mammon_flare_ally";

    /**
     * Desire per manifestation stack. For example, 2500 desire gives 2 stacks and 999 gives none.
     */
    private static final int MANIFEST_DESIRE_PER_STACK = 1000;
    /**
     * Villager trades per desire point. For example, 12 new trades give 2 points and carry 2 over.
     */
    private static final int DESIRE_TRADES_PER_POINT = 5;
    /**
     * Counted in calls to onHeldDeathWish, not in seconds, unlike the Control Heart timer.
     */
    private static final int DEATH_WISH_REQUIRED_TICKS = 200;
    /**
     * Amplifier of the movement-interference effect that holds the Death Wish target in place
     * during the channel.
     */
    private static final int DEATH_WISH_SLOW_AMPLIFIER = 5;

    public MammonSkill() { super(Skill.SkillType.ULTIMATE); }

    @Override
    public ResourceLocation getSkillIcon() { return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/ultimate/mammon.png"); }

    private NightmareUltSkillConfig.Mammon cfg() {
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Mammon;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity livingEntity) {
        return true;
    }

    /**
     * The barrier is granted on toggle and removed on untoggle. onForgetSkill also strips it in
     * case the skill is lost while toggled on.
     */
    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        addMammonBarrier(entity);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        removeMammonBarrier(entity);
    }

    /**
     * The theft is rolled back first, so the victim regains the skill or its mastery. Control is
     * released next, and then every modifier and effect this skill placed on the owner is removed.
     */
    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);
        rollbackSteal(instance, entity);
        // Releases the confirmed controlled target, or the one still being charged if no control
        // succeeded.
        releaseControlledTarget(entity.level(), instance.getOrCreateTag(), entity);
        removeMammonBarrier(entity);
        removeManifestationBuffs(entity);
        removeAbsorbedBarrier(entity);
        removeFlareBuff(instance, entity);
        removeAllDesireEffect(entity);
    }

    /**
     * Dropping the accumulated gain also resets the 20× cap in onDamageEntity to zero for the next
     * hits.
     */
    private static void removeAbsorbedBarrier(LivingEntity entity) {
        AttributeInstance barrier = entity.getAttribute(TensuraAttributes.MULTILAYER_BARRIER);
        if (barrier != null) barrier.removeModifier(ABSORBED_BARRIER_GAIN);
    }

    /**
     * All three must hold: the nightmare-ultimates gamerule, the config's evolution switch, and
     * Greed fully held.
     */
    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return false;
        if (!cfg().enableUltimateEvolution) return false;
        return SkillUtils.hasSkillFully(entity, UniqueSkills.GREED.get());
    }

    /**
     * The cheap gamerule, ownership and config checks run first. Only when all pass does it
     * delegate the Greed-to-Mammon evolution conditions to UltimateEvolutionHelper.
     */
    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.AUTOMATIC_EVOLUTION)) return false;
        // Refuses when Mammon is already among the player's learned skills.
        if (SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream().map(ManasSkillInstance::getSkill).toList().contains(this)) return false;
        if (!SkillUtils.hasSkillFully(entity, UniqueSkills.GREED.get())) return false;
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return false;
        if (!cfg().enableUltimateEvolution) return false;
        return UltimateEvolutionHelper.tryEvolveFromUnique(entity, UltimateSkills.MAMMON.get(),
                EvolutionConditions.GREED_TO_MAMMON, Component.translatable("nightmare.evolution.mammon"), UniqueSkills.GREED.get());
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return cfg().mpAcquirement;
    }

    /**
     * Max mastery comes from the shared sin-ultimate mastery setting, not from the Mammon section.
     */
    @Override
    public int getMaxMastery() {
        NightmareUltSkillConfig full = ConfigRegistry.getConfig(NightmareUltSkillConfig.class);
        return full.ultMasteryConfig.masterySinUlt;
    }

    /**
     * A missing key reads as 0, and a negative stored value is clamped to 0 on read.
     */
    public static int getDesire(ManasSkillInstance instance) { return getDesire(instance, DESIRE); }

    protected static int getDesire(ManasSkillInstance instance, String tag) {
        return Math.max(0, instance.getOrCreateTag().getInt(tag));
    }

    /**
     * Negative amounts spend desire. setDesire clamps the result, so adding -5 to 3 leaves 0.
     */
    public static void addDesire(ManasSkillInstance instance, int amount) { addDesire(instance, amount, DESIRE); }

    protected static void addDesire(ManasSkillInstance instance, int amount, String tag) {
        setDesire(instance, getDesire(instance, tag) + amount, tag);
    }

    /**
     * Every write clamps at zero and marks the instance dirty, so the changed tag is flagged for
     * syncing and saving.
     */
    public static void setDesire(ManasSkillInstance instance, int amount) { setDesire(instance, amount, DESIRE); }

    protected static void setDesire(ManasSkillInstance instance, int amount, String tag) {
        instance.getOrCreateTag().putInt(tag, Math.max(0, amount));
        instance.markDirty();
    }

    /**
     * Forces a pending theft on the given player's Mammon to finish and returns a status string.
     * For example, with 600 analysis ticks and 200 elapsed, 400 ticks (20s) are reported as
     * skipped.
     */
    public static String skipStealAnalysis(ServerPlayer target) {
        ManasSkillInstance inst = SkillAPI.getSkillsFrom(target).getSkill(UltimateSkills.MAMMON.get()).orElse(null);
        if (inst == null) return "Target does not have Mammon.";

        CompoundTag tag = inst.getOrCreateTag();
        if (!tag.contains(TAG_STEAL_ID)) return "Mammon has no active skill analysis.";

        long now = target.level().getGameTime();
        int analysis = ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Mammon.skillStealAnalysisTime;
        long elapsed = Math.max(0, now - tag.getLong(TAG_STEAL_START));
        long remaining = Math.max(0, analysis - elapsed);

        // Backdates the start so the elapsed time equals the analysis time. Combined with
        // force=true, this makes finishSkillSteal complete immediately.
        tag.putLong(TAG_STEAL_START, now - analysis);
        if (inst.getSkill() instanceof MammonSkill mammon) mammon.finishSkillSteal(inst, target, true);

        // Integer division truncates, so 39 remaining ticks report as 1s.
        long skippedSeconds = remaining / 20L;
        return "Forced Mammon analysis completion. Skipped " + skippedSeconds + "s (" + remaining + " ticks).";
    }

    @Override
    public int getModes(ManasSkillInstance instance) { return 6; }

    /**
     * Cycles through modes 0 to 5 with wraparound: forward from 5 gives 0, and reverse from 0
     * gives 5.
     */
    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        int max = getModes(instance) - 1;
        return reverse ? (mode == 0 ? max : mode - 1) : (mode == max ? 0 : mode + 1);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case 0 -> "mammon.control_heart";
            case 1 -> "mammon.feed_desire";
            case 2 -> "mammon.manifestation";
            case 3 -> "mammon.flare";
            case 4 -> "mammon.death_wish";
            case 5 -> "mammon.skill_steal";
            default -> super.getModeId(instance, mode);
        };
    }

    /**
     * Unknown modes have a base cost of 0. The ego helper adjusts every base cost before it is
     * returned.
     */
    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        double baseCost = switch (mode) {
            case 0 -> cfg().magiculeCostControlHeart;
            case 1 -> cfg().magiculeCostFeedDesire;
            case 2 -> cfg().magiculeCostManifestation;
            case 3 -> cfg().magiculeCostFlare;
            case 4 -> cfg().magiculeCostDeathWish;
            case 5 -> cfg().magiculeCostSkillSteal;
            default -> 0.0;
        };
        return EgoSkillCostHelper.applyEgoUltimateCost(entity, this, baseCost);
    }

    /**
     * Ticking stops while mastery is negative, such as an instance sealed at -1000 by a copy-mode
     * theft.
     */
    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return instance.getMastery() >= 0;
    }

    /**
     * Passive order each tick: keep Hero of the Village up, convert new trades to desire, reapply
     * manifestation with the current desire, then complete a theft if its analysis time has
     * passed.
     */
    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        applyAllDesireEffect(entity);
        trackVillagerTrades(instance, entity);
        maintainManifestation(instance, entity);
        finishSkillSteal(instance, entity, false);
    }

    /**
     * Only Control Heart (0) and Death Wish (4) act while held. Every other mode returns true with
     * no effect.
     */
    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        return switch (mode) {
            case 0 -> onHeldControlHeart(instance, entity, heldTicks);
            case 4 -> onHeldDeathWish(instance, entity, heldTicks);
            default -> true;
        };
    }

    /**
     * Charges mind control on an aimed target one second at a time. Returns true to keep holding
     * and false when the hold should end: sneak-release, or completion whether or not taming
     * succeeded.
     */
    private boolean onHeldControlHeart(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        CompoundTag tag = instance.getOrCreateTag();
        Level level = entity.level();

        // Sneaking turns the hold into a release of a controlled entity and ends it.
        if (entity.isShiftKeyDown()) {
            releaseTargetingControlledEntity(entity);
            return false;
        }

        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(LivingEntity.class, entity, 80.0, 0.5, true, true, false);
        // With no valid target, progress decays by one second every 20 held ticks instead of
        // resetting at once.
        if (target == null || !target.isAlive() || !CharmSkill.canMindControl(target, level)) {
            if (heldTicks % 20 == 0) reduceTrackedHoldTimer(tag, TAG_CONTROL_TIME, TAG_CONTROL_TARGET, 1);
            if (heldTicks % 20 == 0 && entity instanceof Player player) {
                player.displayClientMessage(Component.translatable("tensura.skill.time_held", tag.getInt(TAG_CONTROL_TIME)).withStyle(ChatFormatting.GOLD), true);
            }
            return true;
        }

        // Aiming at a different target drains the pending target's timer. For example, after 5
        // seconds charged on A, aiming at B drains those 5 seconds before B can start.
        if (tag.contains(TAG_CONTROL_TARGET) && !tag.getUUID(TAG_CONTROL_TARGET).equals(target.getUUID())) {
            if (heldTicks % 20 == 0) reduceTrackedHoldTimer(tag, TAG_CONTROL_TIME, TAG_CONTROL_TARGET, 1);
            return true;
        }
        tag.putUUID(TAG_CONTROL_TARGET, target.getUUID());

        // The heldTicks > 0 check keeps tick 0 from awarding a mastery point, since 0 is divisible
        // by any interval.
        if (heldTicks % BASE_CONFIG.Mastery.masteryHoldTick == 0 && heldTicks > 0) instance.addMasteryPoint(entity);
        if (heldTicks % 20 == 0) tag.putInt(TAG_CONTROL_TIME, tag.getInt(TAG_CONTROL_TIME) + 1);

        int required = getControlHeartRequiredSeconds(instance, entity, target);
        if (entity instanceof Player player && heldTicks % 20 == 0) {
            player.displayClientMessage(Component.translatable("tensura.skill.time_held.max", tag.getInt(TAG_CONTROL_TIME), required).withStyle(ChatFormatting.GOLD), true);
        }
        // The required time is recomputed every call, so moving closer or gaining desire shortens
        // it mid-hold.
        if (tag.getInt(TAG_CONTROL_TIME) < required) return true;

        // Nothing is done if the owner already owns the target permanently, or if the force-tame
        // event returns a false result.
        IExistence ex = TensuraStorages.getExistenceFrom(target);
        if (!Objects.equals(ex.getPermanentOwner(), entity.getUUID())
                && !TensuraEntityEvents.FORCE_TAME_EVENT.invoker().tame(target, entity, false).isFalse()) {
            // Ownership is temporary, which lets releaseControlledTarget undo it later by
            // comparing against this owner.
            ex.setTemporaryOwner(entity.getUUID());
            ex.markDirty();
            if (target instanceof Mob mob) SubordinateHelper.removeTarget(mob);
            if (target instanceof ISubordinate sub && entity instanceof Player player) sub.tame(player);
            // Mind control lasts 20 × 60 × 10 = 12000 ticks, ten minutes.
            TensuraMobEffect.addEffect(target, new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MIND_CONTROL), 20 * 60 * 10, 0, false, false, false), entity, this, 0);
            entity.swing(InteractionHand.MAIN_HAND, true);
            TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.RAID_OMEN, 1.0);
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), TensuraSoundEvents.DEBUFF_ACTIVATE.get(), SoundSource.PLAYERS, 0.5F, 1.0F);
            tag.putUUID(TAG_CONTROLLED_TARGET, target.getUUID());
        }
        // The pending target and timer are cleared whether or not taming happened, so the next
        // hold starts fresh.
        tag.remove(TAG_CONTROL_TARGET);
        tag.putInt(TAG_CONTROL_TIME, 0);
        return false;
    }

    /**
     * Seconds needed to take control. Example: a player 5 blocks away with 10 desire needs 30 − 15
     * − 10 = 5. A villager 50 blocks away with 8 offers needs 30 + 30 + 30 − 16 = 74. The result
     * never drops below 1.
     */
    private int getControlHeartRequiredSeconds(ManasSkillInstance instance, LivingEntity owner, LivingEntity target) {
        int required = 30;
        double dist = owner.distanceTo(target);
        if (dist < 10.0) required -= 15;
        if (dist > 40.0) required += 30;
        if (!(target instanceof Player)) required += 30;
        // Desire lowers the time only against players. Non-player targets get +30 instead, and
        // merchants then lose 2 seconds per offer.
        if (target instanceof Player) required -= getDesire(instance);
        if (target instanceof Merchant merchant) required -= merchant.getOffers().size() * 2;
        return Math.max(1, required);
    }

    /**
     * Server-side only. It undoes control only when this owner is still the target's temporary
     * owner. Otherwise it returns early and leaves the tag as it was.
     */
    private void releaseControlledTarget(Level level, CompoundTag tag, LivingEntity owner) {
        if (!(level instanceof ServerLevel sl)) return;
        UUID targetId = tag.hasUUID(TAG_CONTROLLED_TARGET) ? tag.getUUID(TAG_CONTROLLED_TARGET)
                : tag.hasUUID(TAG_CONTROL_TARGET) ? tag.getUUID(TAG_CONTROL_TARGET) : null;
        if (targetId == null) return;

        Entity e = sl.getEntity(targetId);
        if (!(e instanceof LivingEntity target)) return;
        IExistence ex = TensuraStorages.getExistenceFrom(target);
        if (!Objects.equals(ex.getTemporaryOwner(), owner.getUUID())) return;

        ex.setTemporaryOwner(null);
        ex.markDirty();
        target.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.MIND_CONTROL));
        if (target instanceof ISubordinate sub) {
            // Subordinates are handed back to the owner chosen by the compat helper. If that
            // helper returns null, the owner is left unchanged.
            UUID resetTo = OwnershipCompatHelper.resolveResetOwner(target, owner.getUUID());
            if (resetTo != null) sub.resetOwner(resetTo);
        }
        // Control is dropped before the target is set to wander.
        if (target instanceof Mob mob) SubordinateHelper.setWander(mob);
        level.playSound(null, owner.getX(), owner.getY(), owner.getZ(), TensuraSoundEvents.GENERIC_UNCAST.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.ANGRY_VILLAGER, 1.0);
        tag.remove(TAG_CONTROL_TARGET);
        tag.remove(TAG_CONTROLLED_TARGET);
        tag.putInt(TAG_CONTROL_TIME, 0);
    }

    /**
     * Aiming at nothing releases the recorded target. Aiming at an entity this owner controls
     * releases that entity by writing it as the controlled target first. Aiming at anyone else
     * does nothing.
     */
    private void releaseTargetingControlledEntity(LivingEntity owner) {
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(owner, 80.0, false);
        if (target == null || !target.isAlive()) {
            releaseControlledTarget(owner.level(), getMammonTag(owner), owner);
            return;
        }
        IExistence ex = TensuraStorages.getExistenceFrom(target);
        if (!Objects.equals(ex.getTemporaryOwner(), owner.getUUID())) return;
        CompoundTag tag = getMammonTag(owner);
        tag.putUUID(TAG_CONTROLLED_TARGET, target.getUUID());
        releaseControlledTarget(owner.level(), tag, owner);
    }

    /**
     * If the owner lacks the skill, a fresh empty tag is returned, so any writes to it are
     * discarded.
     */
    private CompoundTag getMammonTag(LivingEntity owner) {
        return SkillAPI.getSkillsFrom(owner).getSkill(this).map(ManasSkillInstance::getOrCreateTag).orElseGet(CompoundTag::new);
    }

    /**
     * Channels a 5-block-range strike that deals ten times the target's max health once
     * DEATH_WISH_REQUIRED_TICKS calls have built up. At 1000 or more desire it fires on the first
     * valid call instead.
     */
    private boolean onHeldDeathWish(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        CompoundTag tag = instance.getOrCreateTag();
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(LivingEntity.class, entity, 5, 0.5, true, true, false);
        if (target == null || !target.isAlive()) {
            // With no target, progress falls by one per call rather than resetting, and the
            // pending target is forgotten once progress reaches zero.
            reduceTrackedHoldTimer(tag, TAG_DEATH_WISH_TIME, TAG_DEATH_WISH_TARGET, 1);
            return true;
        }
        // Aiming at an invulnerable player ends the hold outright.
        if (target instanceof Player player && player.getAbilities().invulnerable) return false;
        if (tag.contains(TAG_DEATH_WISH_TARGET) && !tag.getUUID(TAG_DEATH_WISH_TARGET).equals(target.getUUID())) {
            reduceTrackedHoldTimer(tag, TAG_DEATH_WISH_TIME, TAG_DEATH_WISH_TARGET, 1);
            return true;
        }
        tag.putUUID(TAG_DEATH_WISH_TARGET, target.getUUID());

        int desire = getDesire(instance);
        // An instant kill skips both the slow and the counter. All desire is then spent at the
        // moment of the strike.
        boolean instant = desire >= 1000;
        if (!instant) {
            // The 10-tick effect is renewed every call, so the hold stops shortly after the
            // channel ends.
            target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE), 10, DEATH_WISH_SLOW_AMPLIFIER, false, false, false), entity);
            tag.putInt(TAG_DEATH_WISH_TIME, tag.getInt(TAG_DEATH_WISH_TIME) + 1);
        }
        // The display shows the raw call counter against 200, not seconds.
        if (entity instanceof Player player && heldTicks % 20 == 0) player.displayClientMessage(Component.translatable("tensura.skill.time_held.max", tag.getInt(TAG_DEATH_WISH_TIME), DEATH_WISH_REQUIRED_TICKS).withStyle(ChatFormatting.GOLD), true);
        if (!instant && tag.getInt(TAG_DEATH_WISH_TIME) < DEATH_WISH_REQUIRED_TICKS) return true;
        // The energy check happens only at the moment of the strike. Failing it ends the hold
        // while keeping the built-up progress and target in the tag.
        if (EnergyHelper.isOutOfEnergy(entity, instance, 4)) return false;
        // Backlash is based on desire before the instant-kill reset below.
        EgoSkillCostHelper.applyGreedDesireBacklash(entity, instance, desire);
        if (instant) setDesire(instance, 0);
        DamageSource src = createSource(instance, entity, TensuraDamageTypes.DEATH_WISH, 4);
        // The source is marked to bypass dodging when it is a Tensura damage source.
        if (src instanceof TensuraDamageSource tensura) tensura.tensura$setDodgeBypass();
        // A mastery point is awarded only if the hurt call reports that damage landed.
        if (target.hurt(src, target.getMaxHealth() * 10.0F)) instance.addMasteryPoint(entity);
        tag.remove(TAG_DEATH_WISH_TARGET);
        tag.putInt(TAG_DEATH_WISH_TIME, 0);
        return false;
    }

    /**
     * Pressing in Death Wish mode discards the stored channel progress.
     */
    private void clearDeathWish(ManasSkillInstance instance) {
        instance.getOrCreateTag().remove(TAG_DEATH_WISH_TARGET);
        instance.getOrCreateTag().putInt(TAG_DEATH_WISH_TIME, 0);
    }

    /**
     * Pressing in Control Heart mode without sneaking discards the pending charge but keeps the
     * record of a target already controlled.
     */
    private void clearSoulDomination(ManasSkillInstance instance) {
        instance.getOrCreateTag().remove(TAG_CONTROL_TARGET);
        instance.getOrCreateTag().putInt(TAG_CONTROL_TIME, 0);
    }

    /**
     * The animosity check can cancel activation of any mode before its action runs.
     */
    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (EgoSkillCostHelper.failActivationFromAnimosity(entity, this, instance, mode)) return;
        switch (mode) {
            case 0 -> { if (entity.isShiftKeyDown()) releaseTargetingControlledEntity(entity); else clearSoulDomination(instance); }
            case 1 -> castFeedDesire(instance, entity);
            case 2 -> toggleDesireManifestation(instance, entity);
            case 3 -> castMammonFlare(instance, entity);
            case 4 -> clearDeathWish(instance);
            case 5 -> castSkillSteal(instance, entity, mode);
        }
    }

    /**
     * Players only. Holding a listed item converts the whole stack into desire at 1 per item (64
     * emeralds give +64). With an empty hand it reports desire and tries a paid cleanse.
     */
    private void castFeedDesire(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof Player player)) return;
        ItemStack stack = player.getMainHandItem();
        if (!stack.isEmpty() && (stack.is(Items.EMERALD) || stack.is(TensuraMaterialItems.MAGIC_ORE.get()) || stack.getItem() instanceof PotionItem || stack.is(Items.GOLD_INGOT) || stack.is(Items.RAW_GOLD))) {
            addDesire(instance, stack.getCount());
            stack.shrink(stack.getCount());
            entity.swing(InteractionHand.MAIN_HAND, true);
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), TensuraSoundEvents.GENERIC_CAST.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
            return;
        }
        // Any other held item does nothing.
        if (!stack.isEmpty()) return;
        int desire = getDesire(instance);
        player.sendSystemMessage(Component.translatable("trnightmare.skill.mammon.desire_points", desire).withStyle(ChatFormatting.GOLD));
        int cost = 0;
        List<Holder<MobEffect>> remove = new ArrayList<>();
        for (MobEffectInstance eff : player.getActiveEffects()) {
            if (eff.getEffect().value().getCategory() == MobEffectCategory.HARMFUL) {
                cost += eff.getAmplifier() + 1;
                remove.add(eff.getEffect());
            }
        }
        // With no harmful effects the cost is 0, so this fails even if severance or cooked HP are
        // present.
        if (cost > 0 && desire >= cost) {
            boolean success = false;
            // Each removal call runs before its result is combined with ||, so none is skipped
            // once success is already true.
            success = EffectStorage.clearSeverance(entity);
            success = CookSkill.removeCookedHP(entity) || success;
            for (Holder<MobEffect> holder : remove) success = player.removeEffect(holder) || success;
            // Desire is charged only if at least one removal reported success.
            if (!success) return;
            setDesire(instance, desire - cost);
            instance.addMasteryPoint(entity);
            entity.swing(InteractionHand.MAIN_HAND, true);
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), TensuraSoundEvents.DEBUFF_DEACTIVATE.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        } else {
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), TensuraSoundEvents.GENERIC_CAST_FAIL.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        }
    }

    /**
     * The bonus is computed when the toggle turns on, and maintainManifestation then reapplies it
     * each tick from the current desire.
     */
    private void toggleDesireManifestation(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        boolean active = tag.getBoolean(TAG_MANIFEST);
        if (active) {
            removeManifestationBuffs(entity);
            tag.putBoolean(TAG_MANIFEST, false);
        } else {
            applyManifestationBuffs(entity, getManifestBonus(instance, entity));
            tag.putBoolean(TAG_MANIFEST, true);
        }
    }

    /**
     * Example: 2500 desire mastered gives 2 stacks × 400 = 800 attack and armor. Below 1000 desire
     * the bonus is 0 even while manifestation is on.
     */
    private int getManifestBonus(ManasSkillInstance instance, LivingEntity owner) {
        int stacks = getDesire(instance) / MANIFEST_DESIRE_PER_STACK;
        int bonusPerStack = 200 * (instance.isMastered(owner) ? 2 : 1);
        return stacks * bonusPerStack;
    }

    /**
     * Acts on what the caster is aiming at within 20 blocks: no target buffs the caster, an ally
     * gets the buff, and anyone else takes damage.
     */
    private void castMammonFlare(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        // With a flare active, shift removes both the self and ally modifiers from the caster's
        // own attack attribute and the ally modifier from the flared ally, and clears the flag.
        if (tag.getBoolean("flare") && entity.isShiftKeyDown()) {
            removeFlareBuff(instance, entity);
            tag.putBoolean("flare", false);
            return;
        }

        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(LivingEntity.class, entity, 20.0, 0.5, false, true, false);
        int desire = getDesire(instance);
        boolean mastered = instance.isMastered(entity);
        int cd = mastered ? cfg().flareCooldownMastered : cfg().flareCooldown;
        double selfSHP = TensuraStorages.getExistenceFrom(entity).getSpiritualHealth();

        if (target == null) {
            // For example, 1000 spiritual health unmastered with 50 desire gives 1000 × 0.05 + 50
            // = 100 attack. No energy is checked on this self-cast branch.
            double boost = selfSHP * (mastered ? 0.10 : 0.05) + desire;
            applyFlareBuff(entity, boost, true);
            tag.putBoolean("flare", true);
            instance.setCoolDown(cd, 3);
            return;
        }

        if (SubordinateHelper.isAlly(entity, target)) {
            double allySHP = TensuraStorages.getExistenceFrom(target).getSpiritualHealth();
            // For example, an ally with 2000 spiritual health, unmastered, with 0 desire gets a
            // boost of 50, which requires passing an energy check of 2500.
            double boost = allySHP * (mastered ? 0.05 : 0.025) + desire;
            if (!EnergyHelper.isOutOfEnergy(entity, 0, boost * 50.0)) {
                // One ally holds the flare at a time: an earlier ally's is taken off.
                AttributeInstance earlier = flareAllyAttack(instance, entity);
                // Removes the flare modifier from the ally recorded earlier, if that ally is
                // loaded.
                if (earlier != null) earlier.removeModifier(MAMMON_FLARE_ALLY);
                applyFlareBuff(target, boost, false);
                // Recording the ally lets the upkeep and removal code find it again by UUID.
                tag.putUUID(TAG_FLARE_ALLY, target.getUUID());
                tag.putBoolean("flare", true);
                instance.setCoolDown(cd, 3);
            }
            return;
        }

        // Invulnerable players are skipped without cost or cooldown.
        if (target instanceof Player player && player.getAbilities().invulnerable) return;
        // Damage uses the caster's own spiritual health. Its energy check is 20 times the damage.
        double damage = selfSHP * (mastered ? 0.05 : 0.025) + desire;
        if (EnergyHelper.isOutOfEnergy(entity, 0, damage * 20.0)) return;
        DamageSource src = createSource(instance, entity, TensuraDamageTypes.DEATH_WISH, 3);
        // Cooldown and mastery apply only when the hit lands.
        if (target.hurt(src, (float) damage)) {
            instance.addMasteryPoint(entity);
            instance.setCoolDown(cd, 3);
        }
    }

    /**
     * Only one theft may be pending. While one is, a press reports it, and a sneaking press
     * cancels it through a rollback without the failure message.
     */
    private void castSkillSteal(ManasSkillInstance instance, LivingEntity entity, int mode) {
        CompoundTag tag = instance.getOrCreateTag();
        if (tag.contains(TAG_STEAL_ID)) {
            Component skillName = getStolenSkillName(tag);
            if (entity.isShiftKeyDown()) {
                rollbackSteal(instance, entity, false);
                entity.sendSystemMessage(Component.translatable("trnightmare.skill.mammon.steal_cancelled", skillName).withStyle(ChatFormatting.YELLOW));
            } else {
                entity.sendSystemMessage(Component.translatable("trnightmare.skill.mammon.steal_active", skillName).withStyle(ChatFormatting.GOLD));
            }
            return;
        }
        // With no theft pending, sneaking only reports that nothing is active.
        if (entity.isShiftKeyDown()) {
            entity.sendSystemMessage(Component.translatable("trnightmare.skill.mammon.no_active_steal").withStyle(ChatFormatting.RED));
            return;
        }
        // The mode-5 energy check runs before targeting, so a press that finds no valid target
        // within 10 blocks does nothing further.
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) return;

        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(entity, 10.0, false);
        if (target == null || !target.isAlive()) return;
        if (target instanceof Player player && player.getAbilities().invulnerable) return;
        // canBypassRob returning true means the target is protected from theft.
        if (canBypassRob(target)) { fail(entity, "tensura.targeting.not_allowed"); return; }
        if (hasMammonCopyProtection(target)) { fail(entity, "tensura.targeting.not_allowed"); return; }

        int desire = getDesire(instance);
        // Picks the costliest skill the current desire can pay for.
        ManasSkillInstance stolen = getStealableSkill(entity, target, desire);
        if (stolen == null) { fail(entity, "tensura.targeting.ep_not_meet"); return; }
        int cost = getDesireCost(getSkillType(stolen));
        if (desire < cost) { fail(entity, "tensura.targeting.ep_not_meet"); return; }
        // Backlash is based on desire before the theft cost is deducted.
        EgoSkillCostHelper.applyGreedDesireBacklash(entity, instance, desire);

        // When the stealing gamerule is off, the theft becomes copy mode: the victim keeps a
        // sealed instance instead of losing it.
        beginSkillSteal(instance, entity, target, stolen, cost, !TensuraGameRules.canStealSkill(entity.level()));
        instance.setCoolDown(cfg().skillStealCooldown, mode);
        entity.swing(InteractionHand.MAIN_HAND, true);
    }

    /**
     * Acts only on the owner's own physical hits. Each such hit pays flare upkeep, and while the
     * skill is in a slot it also drains 1% of the target's magicules and aura and siphons
     * multilayer barrier.
     */
    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        if (source.getEntity() != owner || !TensuraDamageHelper.isPhysicalAttack(source)) return true;
        applyFlareMaintenance(instance, owner);
        if (!isInSlot(owner, instance)) return true;
        IExistence targetEx = TensuraStorages.getExistenceFrom(target);

        // For example, a target with 5000 magicules loses 50 per hit. A target at zero is skipped.
        double stealMP = Math.max(0, targetEx.getMagicule() * 0.01);
        double stealAP = Math.max(0, targetEx.getAura() * 0.01);
        double stealBP = cfg().absorbLifeBarrierSteal;

        if (stealMP > 0) EnergyHelper.drainEnergy(target, owner, stealMP, false, EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NORMAL);
        if (stealAP > 0) EnergyHelper.drainEnergy(target, owner, stealAP, false, EnergyHelper.DrainType.AURA, EnergyHelper.GainType.NORMAL);
        if (stealBP > 0) {
            AttributeInstance targetBarrier = target.getAttribute(TensuraAttributes.MULTILAYER_BARRIER);
            AttributeInstance ownerBarrier = owner.getAttribute(TensuraAttributes.MULTILAYER_BARRIER);
            if (targetBarrier != null && ownerBarrier != null) {
                // Absorbed barrier is capped at 20 times the per-hit steal amount
                AttributeModifier gained = ownerBarrier.getModifier(ABSORBED_BARRIER_GAIN);
                double gainedSoFar = gained == null ? 0 : gained.amount();
                // Example: with stealBP 10 the cap is 200. Having gained 195 leaves room for 5,
                // and a target barrier of 3 limits the take to 3.
                double room = Math.max(0, stealBP * 20.0 - gainedSoFar);
                double take = Math.min(Math.min(targetBarrier.getValue(), stealBP), room);
                if (take > 0) {
                    AttributeModifier lost = targetBarrier.getModifier(ABSORBED_BARRIER_LOSS);
                    double lostSoFar = lost == null ? 0 : lost.amount();
                    // The loss stacks across hits as one negative ADD_VALUE modifier on the
                    // target.
                    targetBarrier.addOrUpdateTransientModifier(new AttributeModifier(ABSORBED_BARRIER_LOSS, lostSoFar - take, AttributeModifier.Operation.ADD_VALUE));
                    // Both are transient modifiers, which vanilla does not save with the entity.
                    ownerBarrier.addOrUpdateTransientModifier(new AttributeModifier(ABSORBED_BARRIER_GAIN, gainedSoFar + take, AttributeModifier.Operation.ADD_VALUE));
                }
            }
        }
        TensuraParticleHelper.addServerParticlesAroundSelf(owner, ParticleTypes.SOUL, 0.5);
        return true;
    }

    /**
     * On death a pending theft is returned to its victim and the owner's absorbed barrier is
     * dropped.
     */
    @Override
    public boolean onDeath(ManasSkillInstance instance, LivingEntity owner, DamageSource source) {
        rollbackSteal(instance, owner);
        removeAbsorbedBarrier(owner);
        return true;
    }

    @NotNull
    public List<Holder<MobEffect>> getImmuneEffects(ManasSkillInstance instance, LivingEntity entity) {
        // Immunities apply only while manifestation is on and desire is at least 250, the same
        // threshold that enables the tick cleanse.
        if (!instance.getOrCreateTag().getBoolean(TAG_MANIFEST) || getDesire(instance) < 250) return List.of();
        return List.of(MobEffects.HUNGER, MobEffects.POISON, MobEffects.BLINDNESS, MobEffects.CONFUSION, MobEffects.DARKNESS, MobEffects.DIG_SLOWDOWN, MobEffects.MOVEMENT_SLOWDOWN, MobEffects.WEAKNESS, TensuraMobEffects.getReference(TensuraMobEffects.BURDEN), TensuraMobEffects.getReference(TensuraMobEffects.FRAGILITY), TensuraMobEffects.getReference(TensuraMobEffects.CURSE), TensuraMobEffects.getReference(TensuraMobEffects.FATAL_POISON), TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS), TensuraMobEffects.getReference(TensuraMobEffects.PETRIFICATION), TensuraMobEffects.getReference(TensuraMobEffects.HYPNOSIS));
    }

    /**
     * Server players only. The first call records a baseline without granting anything. Example:
     * baseline 10, stat now 17, carried progress 3 gives 10, which is 2 desire with 0 left over.
     */
    private void trackVillagerTrades(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof ServerPlayer player)) return;
        CompoundTag tag = instance.getOrCreateTag();
        int now = player.getStats().getValue(Stats.CUSTOM.get(Stats.TRADED_WITH_VILLAGER));
        if (!tag.contains(TAG_LAST_TRADE_STAT)) { tag.putInt(TAG_LAST_TRADE_STAT, now); return; }
        int last = tag.getInt(TAG_LAST_TRADE_STAT);
        int delta = Math.max(0, now - last);
        // If the stat falls below the baseline, the baseline is kept, so desire resumes only once
        // the stat climbs past it.
        if (delta <= 0) return;
        int progress = tag.getInt(TAG_TRADE_PROGRESS) + delta;
        int gain = progress / DESIRE_TRADES_PER_POINT;
        tag.putInt(TAG_TRADE_PROGRESS, progress % DESIRE_TRADES_PER_POINT);
        tag.putInt(TAG_LAST_TRADE_STAT, now);
        if (gain > 0) addDesire(instance, gain);
    }

    /**
     * Reapplies the bonus each tick so it follows desire changes, and emits five coin particles
     * per tick on the server. At 250 or more desire it also strips cooked HP and every negative
     * attribute modifier.
     */
    private void maintainManifestation(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.getBoolean(TAG_MANIFEST)) return;
        applyManifestationBuffs(entity, getManifestBonus(instance, entity));
        if (!entity.level().isClientSide) {
            for (int i = 0; i < 5; i++) {
                TensuraParticleHelper.addServerParticlesAroundSelf(entity, NightmareParticles.GREED_COIN.get(), 1.0);
            }
        }
        if (getDesire(instance) < 250) return;
        CookSkill.removeCookedHP(entity);
        removeNegativeAttributeModifiers(entity);
    }

    private void applyManifestationBuffs(LivingEntity entity, int bonus) {
        AttributeInstance atk = entity.getAttribute(Attributes.ATTACK_DAMAGE);
        AttributeInstance arm = entity.getAttribute(Attributes.ARMOR);
        // Permanent modifiers are stored with the entity, so the bonus stays until
        // removeManifestationBuffs removes it.
        if (atk != null) atk.addOrReplacePermanentModifier(new AttributeModifier(MANIFEST_ATK, bonus, AttributeModifier.Operation.ADD_VALUE));
        if (arm != null) arm.addOrReplacePermanentModifier(new AttributeModifier(MANIFEST_ARM, bonus, AttributeModifier.Operation.ADD_VALUE));
    }

    private void removeManifestationBuffs(LivingEntity entity) {
        AttributeInstance atk = entity.getAttribute(Attributes.ATTACK_DAMAGE);
        AttributeInstance arm = entity.getAttribute(Attributes.ARMOR);
        if (atk != null) atk.removeModifier(MANIFEST_ATK);
        if (arm != null) arm.removeModifier(MANIFEST_ARM);
    }

    /**
     * The self flag picks which id is used, so a caster's self-buff and an ally buff are tracked
     * separately.
     */
    private void applyFlareBuff(LivingEntity entity, double boost, boolean self) {
        AttributeInstance atk = entity.getAttribute(Attributes.ATTACK_DAMAGE);
        if (atk == null) return;
        atk.addOrReplacePermanentModifier(new AttributeModifier(self ? MAMMON_FLARE_SELF : MAMMON_FLARE_ALLY, boost, AttributeModifier.Operation.ADD_VALUE));
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), TensuraSoundEvents.BUFF_ACTIVATE.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    /**
     * Removes both flare ids from the caster and the ally id from the recorded ally, if that ally
     * is loaded, then forgets the ally. It returns early, leaving everything untouched, if the
     * caster has no attack attribute.
     */
    private void removeFlareBuff(ManasSkillInstance instance, LivingEntity entity) {
        AttributeInstance atk = entity.getAttribute(Attributes.ATTACK_DAMAGE);
        if (atk == null) return;
        atk.removeModifier(MAMMON_FLARE_SELF);
        atk.removeModifier(MAMMON_FLARE_ALLY);
        AttributeInstance allyAtk = flareAllyAttack(instance, entity);
        if (allyAtk != null) allyAtk.removeModifier(MAMMON_FLARE_ALLY);
        instance.getOrCreateTag().remove(TAG_FLARE_ALLY);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), TensuraSoundEvents.BUFF_DEACTIVATE.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    /**
     * Upkeep paid on each physical hit: 10 × boost for a self flare, or 20 × boost for an ally
     * flare, with self taking precedence. Example: a self boost of 100 requires passing an energy
     * check of 1000, and failing it removes the flare.
     */
    private void applyFlareMaintenance(ManasSkillInstance instance, LivingEntity owner) {
        AttributeInstance atk = owner.getAttribute(Attributes.ATTACK_DAMAGE);
        if (atk == null) return;
        AttributeInstance allyAtk = flareAllyAttack(instance, owner);
        AttributeModifier self = atk.getModifier(MAMMON_FLARE_SELF);
        AttributeModifier ally = allyAtk != null ? allyAtk.getModifier(MAMMON_FLARE_ALLY) : null;
        if (self == null && ally == null) return;
        double boost = self != null ? self.amount() : ally.amount();
        double cost = (self != null ? 10.0 : 20.0) * boost;
        if (EnergyHelper.isOutOfEnergy(owner, 0, cost)) removeFlareBuff(instance, owner);
    }

    /** The attack attribute of the ally the owner's flare was cast on, while that ally is loaded. */
    @Nullable
    private static AttributeInstance flareAllyAttack(ManasSkillInstance instance, LivingEntity owner) {
        // Returns null on the client, when no ally is recorded, or when the ally cannot be found.
        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.hasUUID(TAG_FLARE_ALLY) || !(owner.level() instanceof ServerLevel sl)) return null;
        LivingEntity ally = CommandmentCommon.findLiving(sl.getServer(), tag.getUUID(TAG_FLARE_ALLY));
        return ally != null ? ally.getAttribute(Attributes.ATTACK_DAMAGE) : null;
    }

    /**
     * The barrier equals twice max health at the moment of toggling. For example, 100 health gives
     * 200, and it does not follow later health changes.
     */
    private void addMammonBarrier(LivingEntity entity) {
        AttributeInstance barrier = entity.getAttribute(TensuraAttributes.MULTILAYER_BARRIER);
        if (barrier == null) return;
        barrier.addOrReplacePermanentModifier(new AttributeModifier(MAMMON_MULTILAYER, entity.getMaxHealth() * 2.0, AttributeModifier.Operation.ADD_VALUE));
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), TensuraSoundEvents.DEFENCE_ACTIVATE.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    private void removeMammonBarrier(LivingEntity entity) {
        AttributeInstance barrier = entity.getAttribute(TensuraAttributes.MULTILAYER_BARRIER);
        if (barrier == null) return;
        barrier.removeModifier(MAMMON_MULTILAYER);
    }

    /**
     * Players only. Hero of the Village II is re-added for 600 ticks only when it is missing,
     * weaker, or has fewer than 40 ticks left, so it is not rebuilt every tick.
     */
    private void applyAllDesireEffect(LivingEntity entity) {
        if (!(entity instanceof Player player)) return;
        MobEffectInstance existing = player.getEffect(MobEffects.HERO_OF_THE_VILLAGE);
        if (existing != null && existing.getAmplifier() >= 1 && existing.getDuration() >= 40) return;
        // The effect is ambient, with particles and icon hidden.
        player.addEffect(new MobEffectInstance(MobEffects.HERO_OF_THE_VILLAGE, 20 * 30, 1, true, false, false));
    }

    private void removeAllDesireEffect(LivingEntity entity) {
        if (!(entity instanceof Player player)) return;
        player.removeEffect(MobEffects.HERO_OF_THE_VILLAGE);
    }

    /**
     * Skips skills that cannot be robbed, are blacklisted, are ego-developed, or that the thief
     * already has. The strict > keeps the first skill found when costs tie. Returns null if
     * nothing fits the desire.
     */
    @Nullable
    private ManasSkillInstance getStealableSkill(LivingEntity owner, LivingEntity target, int desire) {
        ManasSkillInstance best = null;
        int bestCost = -1;
        SkillStorage ownerSkills = SkillAPI.getSkillsFrom(owner);
        for (ManasSkillInstance inst : SkillAPI.getSkillsFrom(target).getLearnedSkills()) {
            if (!canRob(inst) || isSkillTheftBlacklisted(inst) || isManaDevelopedSkill(target, inst) || ownerSkills.getSkill(inst.getSkill()).isPresent()) continue;
            int cost = getDesireCost(getSkillType(inst));
            if (cost <= desire && cost > bestCost) { best = inst; bestCost = cost; }
        }
        return best;
    }

    /**
     * Matched by the full skill id string against the config list.
     */
    private boolean isSkillTheftBlacklisted(ManasSkillInstance instance) {
        return cfg().skillTheftBlacklist.contains(instance.getSkillId().toString());
    }

    /**
     * Non-Tensura skills are priced as common.
     */
    private Skill.SkillType getSkillType(ManasSkillInstance inst) {
        if (inst.getSkill() instanceof Skill sk) return sk.getType();
        return Skill.SkillType.COMMON;
    }

    /**
     * Types outside the six listed cost Integer.MAX_VALUE, so no desire can pay for them.
     */
    private int getDesireCost(Skill.SkillType type) {
        return switch (type) {
            case COMMON -> cfg().desireCostCommon;
            case EXTRA -> cfg().desireCostExtra;
            case INTRINSIC -> cfg().desireCostIntrinsic;
            case RESISTANCE -> cfg().desireCostResistance;
            case UNIQUE -> cfg().desireCostUnique;
            case ULTIMATE -> cfg().desireCostUltimate;
            default -> Integer.MAX_VALUE;
        };
    }

    /**
     * Desire is paid up front. The theft is recorded in the tag, and the victim either loses the
     * skill or keeps it sealed until finishSkillSteal or rollbackSteal runs.
     */
    private void beginSkillSteal(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, ManasSkillInstance stolen, int cost, boolean copyMode) {
        CompoundTag tag = instance.getOrCreateTag();
        setDesire(instance, getDesire(instance) - cost);
        tag.putString(TAG_STEAL_ID, stolen.getSkillId().toString());
        tag.putUUID(TAG_STEAL_TARGET, target.getUUID());
        tag.putLong(TAG_STEAL_START, owner.level().getGameTime());
        tag.putBoolean(TAG_STEAL_COPY, copyMode);
        if (!copyMode) {
            // In a real theft the victim's ego for that skill is removed before the skill is
            // forgotten.
            EgoAPI.getFrom(target).getEgo(stolen).ifPresent(ego -> EgoAPI.getFrom(target).removeEgo(ego));
        }
        if (copyMode) {
            // The target keeps the skill but it is sealed with negative mastery until rollback
            tag.putDouble(TAG_STEAL_ORIG_MASTERY, stolen.getMastery());
            // Negative mastery makes canRob refuse this instance for any further theft.
            stolen.setMastery(-1000.0);
            if (target instanceof ServerPlayer sp) sp.sendSystemMessage(Component.translatable("trnightmare.skill.mammon.steal_target_copy", stolen.getChatDisplayName(true)));
        } else {
            SkillAPI.getSkillsFrom(target).forgetSkill(stolen.getSkill());
            target.sendSystemMessage(Component.translatable("tensura.skill.forget.stolen", stolen.getChatDisplayName(true), owner.getName()));
        }
        // The analysis time is shown in whole seconds, rounded up with a minimum of 1. For
        // example, 610 ticks shows 31.
        int analysisSeconds = Math.max(1, (int) Math.ceil(cfg().skillStealAnalysisTime / 20.0));
        owner.sendSystemMessage(Component.translatable("trnightmare.skill.mammon.steal_analyzing", stolen.getChatDisplayName(true), analysisSeconds));
        instance.markDirty();
    }

    /**
     * Returns false and changes nothing while no theft is pending or the analysis time hasn't
     * passed (unless forced), or when the stored id can't be parsed or resolved.
     */
    private boolean finishSkillSteal(ManasSkillInstance instance, LivingEntity owner, boolean force) {
        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.contains(TAG_STEAL_ID)) return false;
        if (!force && owner.level().getGameTime() - tag.getLong(TAG_STEAL_START) < cfg().skillStealAnalysisTime) return false;
        ResourceLocation id = ResourceLocation.tryParse(tag.getString(TAG_STEAL_ID));
        if (id == null) return false;
        ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
        if (skill == null) return false;
        // In copy mode the victim, if found, gets its saved mastery back and loses its ego for
        // that skill.
        if (tag.getBoolean(TAG_STEAL_COPY) && tag.hasUUID(TAG_STEAL_TARGET) && owner.level() instanceof ServerLevel sl) {
            Entity te = CommandmentCommon.findLiving(sl.getServer(), tag.getUUID(TAG_STEAL_TARGET));
            if (te instanceof LivingEntity targetLiving) {
                SkillAPI.getSkillsFrom(targetLiving).getSkill(skill).ifPresent(targetInst -> {
                    targetInst.setMastery(tag.getDouble(TAG_STEAL_ORIG_MASTERY));
                    EgoAPI.getFrom(targetLiving).getEgo(targetInst).ifPresent(ego ->
                            EgoAPI.getFrom(targetLiving).removeEgo(ego));
                });
            }
        }
        // The stolen skill is learned with Mammon's own remove time, and any ego on the owner's
        // new instance is then stripped.
        SkillHelper.learnSkill(owner, skill, instance.getRemoveTime());
        SkillAPI.getSkillsFrom(owner).getSkill(skill).ifPresent(ownerInst ->
                EgoAPI.getFrom(owner).getEgo(ownerInst).ifPresent(ego ->
                        EgoAPI.getFrom(owner).removeEgo(ego)));
        owner.sendSystemMessage(Component.translatable("trnightmare.skill.mammon.steal_complete", skill.getName()));
        // In copy mode the target's saved mastery is restored above before the tag is cleared.
        clearStealTag(tag);
        instance.markDirty();
        return true;
    }

    private void rollbackSteal(ManasSkillInstance instance, LivingEntity owner) { rollbackSteal(instance, owner, true); }

    /**
     * Without a server level, a stored target, or a loaded target, it only clears the tag, and the
     * skill is not returned. Otherwise copy mode restores mastery and a real theft re-teaches the
     * skill.
     */
    private void rollbackSteal(ManasSkillInstance instance, LivingEntity owner, boolean notifyFailure) {
        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.contains(TAG_STEAL_ID) || !tag.hasUUID(TAG_STEAL_TARGET) || !(owner.level() instanceof ServerLevel sl)) { clearStealTag(tag); return; }
        ResourceLocation id = ResourceLocation.tryParse(tag.getString(TAG_STEAL_ID));
        Entity e = CommandmentCommon.findLiving(sl.getServer(), tag.getUUID(TAG_STEAL_TARGET));
        if (id == null || !(e instanceof LivingEntity target)) { clearStealTag(tag); return; }
        ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
        if (skill != null) {
            if (tag.getBoolean(TAG_STEAL_COPY)) {
                SkillAPI.getSkillsFrom(target).getSkill(skill).ifPresent(inst -> inst.setMastery(tag.getDouble(TAG_STEAL_ORIG_MASTERY)));
            } else SkillHelper.learnSkill(target, skill);
        }
        if (notifyFailure) owner.sendSystemMessage(Component.translatable("trnightmare.skill.mammon.steal_failed").withStyle(ChatFormatting.RED));
        clearStealTag(tag);
        instance.markDirty();
    }

    /**
     * Falls back to the raw tag string or the id text when the skill can't be resolved, so
     * messages still name something.
     */
    private Component getStolenSkillName(CompoundTag tag) {
        ResourceLocation id = ResourceLocation.tryParse(tag.getString(TAG_STEAL_ID));
        if (id == null) return Component.literal(tag.getString(TAG_STEAL_ID));
        ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
        return skill == null ? Component.literal(id.toString()) : skill.getName();
    }

    /**
     * Clears every theft key together, so a pending theft is never partly recorded.
     */
    private void clearStealTag(CompoundTag tag) {
        tag.remove(TAG_STEAL_ID); tag.remove(TAG_STEAL_TARGET); tag.remove(TAG_STEAL_START); tag.remove(TAG_STEAL_COPY); tag.remove(TAG_STEAL_ORIG_MASTERY);
    }

    /**
     * Lowers the timer by step, flooring at zero. When it reaches zero the tracked target is
     * forgotten; for example, time 1 with step 1 gives 0 and no target.
     */
    private void reduceTrackedHoldTimer(CompoundTag tag, String timeKey, String targetKey, int step) {
        int remaining = Math.max(0, tag.getInt(timeKey) - step);
        tag.putInt(timeKey, remaining);
        if (remaining <= 0) tag.remove(targetKey);
    }

    /**
     * Checks every registered attribute and removes any modifier with a negative amount, whatever
     * its source or operation. The modifier list is copied first so that removing entries while
     * looping is allowed.
     */
    private void removeNegativeAttributeModifiers(LivingEntity target) {
        for (Attribute attribute : BuiltInRegistries.ATTRIBUTE) {
            Holder<Attribute> holder = BuiltInRegistries.ATTRIBUTE.wrapAsHolder(attribute);
            AttributeInstance inst = target.getAttribute(holder);
            if (inst == null) continue;
            for (AttributeModifier modifier : new ArrayList<>(inst.getModifiers())) if (modifier.amount() < 0.0) inst.removeModifier(modifier.id());
        }
    }
    /**
     * Returns true when the target is protected: entity type tagged against plunder, Anti-Skill
     * toggled or in the active preset, or a player with a NULL or DULLED_EGO soul trait.
     */
    private boolean canBypassRob(LivingEntity target) {
        if (target.getType().is(TensuraEntityTags.NO_SKILL_PLUNDER)) return true;
        if (SkillUtils.isSkillToggled(target, UniqueSkills.ANTI_SKILL.get()) || TensuraStorages.getAbilityFrom(target).isAbilityInActivePreset(UniqueSkills.ANTI_SKILL.get())) return true;
        if (target instanceof Player player) {
            SoulTrait trait = ISoulData.get(player).getSoulTrait();
            if (trait == SoulTrait.NULL || trait == SoulTrait.DULLED_EGO) return true;
        }
        return false;
    }

    /**
     * Holding Astral Light or Akashic Records blocks theft outright.
     */
    private boolean hasMammonCopyProtection(LivingEntity target) {
        SkillStorage skills = SkillAPI.getSkillsFrom(target);
        return skills.getSkill(UltimateSkills.ASTRAL_LIGHT.get()).isPresent() || skills.getSkill(UltimateSkills.AKASHIC_RECORDS.get()).isPresent();
    }

    private void fail(LivingEntity entity, String key) {
        entity.sendSystemMessage(Component.translatable(key).withStyle(ChatFormatting.RED));
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), TensuraSoundEvents.GENERIC_CAST_FAIL.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    /**
     * Temporary skills, sealed (negative-mastery) skills and skills tagged against plundering are
     * refused. Tensura skills qualify by type, and any other skill qualifies only if tagged as
     * copiable magic.
     */
    private boolean canRob(ManasSkillInstance instance) {
        if (instance.isTemporarySkill() || instance.getMastery() < 0.0) return false;
        if (instance.is(TensuraSkillTags.NO_PLUNDERING)) return false;
        if (instance.getSkill() instanceof Skill sk) return sk.getType() == Skill.SkillType.COMMON
                || sk.getType() == Skill.SkillType.EXTRA
                || sk.getType() == Skill.SkillType.INTRINSIC
                || sk.getType() == Skill.SkillType.RESISTANCE
                || sk.getType() == Skill.SkillType.UNIQUE
                || sk.getType() == Skill.SkillType.ULTIMATE;
        return instance.is(TensuraSkillTags.COPIABLE_MAGIC);
    }

    /**
     * A skill counts as ego-developed when its ego tag has manasReady set or the ego stage is 5 or
     * higher. Without an ego it does not count.
     */
    private boolean isManaDevelopedSkill(LivingEntity target, ManasSkillInstance inst) {
        return EgoAPI.getFrom(target).getEgo(inst).map(ego -> ego.getTag() != null
                && (ego.getTag().getBoolean("manasReady") || ego.getEgo().egoStage(ego) >= 5)).orElse(false);
    }
}
