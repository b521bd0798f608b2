/*
 * Runs a toggleable ultimate skill whose key press is sent by mode to one of three local actions
 * or to the Summoner skill's helpers. Holding the key in the last mode runs banishment through
 * onHeld. State lives in the skill instance's tag. overwriteLoyalty writes a map of victim UUID to
 * expiry game time; canTick, onTick, onDamageEntity and onForgetSkill read it, and every entry is
 * removed through release. The tag also holds the Stealer sub-mode flag, and onDeath reads an
 * until-death marker on copied skills. Config is looked up again through cfg() on each use. Soul
 * Plunder and Steal Life share executeSoul and directSpiritualDamage.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.ability.skill.unique.SummonerSkill;
import com.github.ixrotro.trnightmare.compat.OwnershipCompatHelper;
import com.github.ixrotro.trnightmare.compat.tensura.LegacyTensuraDamageSources;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoAPI;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.util.PlunderGuard;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.intrinsic.CharmSkill;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.entity.template.subclass.ISubordinate;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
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
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Synthetic Mammon. Five modes:
 * <ul>
 *   <li><b>Overwrite Loyalty</b> - mind-control the crosshair target for
 *       {@code overwriteLoyaltySeconds}. Spiritual attack resistances change the EP
 *       ratio the target must stay under; the target is released when the time runs
 *       out, when it dies or when the owner attacks it.</li>
 *   <li><b>Soul Plunder</b> - consume the soul of one of your subordinates. Spiritual
 *       attack resistances reduce it to a fraction of the target's spiritual health.</li>
 *   <li><b>Stealer</b> - sneak to switch between stealing the target's life and
 *       stealing (or copying) one random skill it has.</li>
 *   <li><b>Summoner</b> and <b>Banishment</b> - shared with the Summoner skill.</li>
 * </ul>
 */
public class SyntheticMammonSkill extends UltimateSkill {

    /**
     * Mode indices are positions in MODE_IDS, and nextMode cycles through them from 0 to 4.
     */
    public static final int MODE_OVERWRITE_LOYALTY = 0;
    public static final int MODE_SOUL_PLUNDER = 1;
    public static final int MODE_STEALER = 2;
    public static final int MODE_SUMMONER = 3;
    public static final int MODE_BANISHMENT = 4;

    /**
     * Must stay in the same order as the MODE_ constants, because getModeId indexes this array by
     * mode and getModes returns its length.
     */
    private static final String[] MODE_IDS = {
            "overwrite_loyalty", "soul_plunder", "stealer", "summoner", "banishment"};

    /** Tag map of loyalty-victim UUID -> game-time its timer runs out. */
    private static final String TAG_LOYALTY = "synthetic_mammon_loyalty";
    /** Stealer-mode toggle - steal life when true, steal a skill when false. */
    private static final String TAG_STEAL_LIFE = "synthetic_mammon_steal_life";
    /** Marks copied unique and ultimate skills; they are forgotten when the owner dies. */
    private static final String TAG_UNTIL_DEATH = "synthetic_mammon_until_death";
    /**
     * Passed to both setRemoveTime and learnSkill for copied unique and ultimate skills; onDeath
     * finds those skills through the TAG_UNTIL_DEATH marker, not through this value.
     */
    private static final int UNTIL_DEATH_REMOVE_TIME = -2;

    /** Crosshair range for Overwrite Loyalty and Soul Plunder. */
    private static final double TARGET_RANGE = 20.0;

    /**
     * Registers the skill with the ULTIMATE type, the same type stealSkill checks when it decides
     * whether a copy is kept until death.
     */
    public SyntheticMammonSkill() {
        super(SkillType.ULTIMATE);
    }

    /**
     * Serves the same SyntheticMammon section that every other config read in this class uses.
     */
    @Override
    public NightmareUltSkillConfig.Default DefaultConfig() { return cfg(); }

    /**
     * Falls back to a newly built SyntheticMammon section when the registry has no config or the
     * section is null, so callers never get null. The fallback is rebuilt on each call, so changes
     * made to it are not kept.
     */
    private static NightmareUltSkillConfig.SyntheticMammon cfg() {
        NightmareUltSkillConfig root =
                ConfigRegistry.getConfig(NightmareUltSkillConfig.class);
        return (root != null && root.SyntheticMammon != null)
                ? root.SyntheticMammon : new NightmareUltSkillConfig.SyntheticMammon();
    }

    /** The magicule cost of acquiring this skill. */
    public static double acquisitionCost() { return cfg().mpAcquirement; }

    // -- identity ---------------------------------------------------------------------

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare",
                "textures/ability/skill/ultimate/mammon.png");
    }

    @Override
    public MutableComponent getName() {
        return Component.translatable("trnightmare.skill.synthetic_mammon");
    }

    @Override
    public MutableComponent getSkillDescription() {
        return Component.translatable("trnightmare.skill.synthetic_mammon.description");
    }

    /**
     * Returns false for every player and EP value, so meeting requirements never grants this skill
     * here.
     */
    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        return false;
    }

    // -- progression and toggling -----------------------------------------------------

    @Override
    public int getMaxMastery() { return cfg().masterySinUlt; }

    /**
     * Always toggleable; the toggled state is what isInformationalManipulation reads.
     */
    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) { return true; }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // A null player argument sends the sound to everyone in range, including the entity
        // itself.
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                TensuraSoundEvents.BUFF_ACTIVATE.get(), SoundSource.PLAYERS, 1.0F, 0.8F);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                TensuraSoundEvents.BUFF_DEACTIVATE.get(), SoundSource.PLAYERS, 1.0F, 0.8F);
    }

    /**
     * Whether the entity has mastered either Mammon or Synthetic Mammon.
     */
    public static boolean hasMasteredAnyMammon(LivingEntity entity) {
        // A missing skill maps to false, so the entity needs at least one of the two instances,
        // and that instance must be mastered.
        Skills skills = SkillAPI.getSkillsFrom(entity);
        return skills.getSkill(UltimateSkills.MAMMON.get())
                .map(i -> i.isMastered(entity)).orElse(false)
                || skills.getSkill(UltimateSkills.SYNTHETIC_MAMMON.get())
                .map(i -> i.isMastered(entity)).orElse(false);
    }

    /**
     * Whether the attacker has Synthetic Mammon toggled on with non-negative mastery.
     */
    public static boolean isInformationalManipulation(LivingEntity attacker) {
        // Mastery of exactly zero counts; a missing instance or an untoggled instance gives false.
        return SkillAPI.getSkillsFrom(attacker).getSkill(UltimateSkills.SYNTHETIC_MAMMON.get())
                .map(i -> i.isToggled() && i.getMastery() >= 0D).orElse(false);
    }

    // -- modes ------------------------------------------------------------------------

    @Override
    public int getModes(ManasSkillInstance instance) { return MODE_IDS.length; }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Wraps around in both directions. With five modes max is 4: forward from 4 gives 0, and
        // reverse from 0 gives 4.
        int max = getModes(instance) - 1;
        return reverse ? (mode == 0 ? max : mode - 1) : (mode == max ? 0 : mode + 1);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // Indices outside 0 to 4 fall back to the superclass id instead of throwing.
        return mode >= 0 && mode < MODE_IDS.length
                ? "synthetic_mammon." + MODE_IDS[mode]
                : super.getModeId(instance, mode);
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        // The Stealer label includes the current sub-mode from the tag, so the name changes when
        // the owner sneak-toggles it.
        if (mode == MODE_STEALER) {
            boolean life = isStealLife(instance);
            return Component.translatable("trnightmare.skill.mode.synthetic_mammon.stealer",
                    Component.translatable(life
                            ? "trnightmare.skill.synthetic_mammon.steal_life"
                            : "trnightmare.skill.synthetic_mammon.steal_skill"));
        }
        // Other modes build the key from getModeId. Mode 1, for example, becomes
        // trnightmare.skill.mode.synthetic_mammon.soul_plunder.
        return Component.translatable("trnightmare.skill.mode." + getModeId(instance, mode));
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Only Overwrite Loyalty and Soul Plunder have a per-mode cost here. Stealer charges its
        // own amounts inside stealLife and stealSkill, and Summoner and Banishment cost 0.
        return switch (mode) {
            case MODE_OVERWRITE_LOYALTY -> cfg().overwriteLoyaltyCost;
            case MODE_SOUL_PLUNDER -> cfg().soulPlunderCost;
            default -> 0D;
        };
    }

    // -- ticking the loyalty timers ---------------------------------------------------

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Ticks only while the loyalty map exists. release deletes the map when its last entry
        // goes, and that stops ticking.
        return instance.getOrCreateTag().contains(TAG_LOYALTY);
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // findLiving needs the server, so client-side ticks do nothing.
        if (entity.getServer() == null) return;
        CompoundTag all = instance.getOrCreateTag().getCompound(TAG_LOYALTY);
        long now = entity.level().getGameTime();
        // Iterates over a copy of the keys because release removes keys from this same map during
        // the loop.
        for (String key : new ArrayList<>(all.getAllKeys())) {
            // A key that is not a valid UUID parses to null and is released as if its victim were
            // missing.
            UUID id = parseUuid(key);
            LivingEntity victim = id == null ? null : findLiving(entity, id);
            // Release targets that are gone, dead or whose time ran out
            if (victim == null || !victim.isAlive() || all.getLong(key) <= now) {
                release(instance, entity, key, victim);
            }
        }
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Releases every entry. Victims that cannot be found are only dropped from the map.
        super.onForgetSkill(instance, entity);
        CompoundTag all = instance.getOrCreateTag().getCompound(TAG_LOYALTY);
        for (String key : new ArrayList<>(all.getAllKeys())) {
            UUID id = parseUuid(key);
            release(instance, entity, key, id == null ? null : findLiving(entity, id));
        }
    }

    // -- attacking a controlled target releases it ------------------------------------

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner,
                                  LivingEntity target, DamageSource source, Changeable<Float> damage) {
        // Acts only on the server and only when the owner is the damage source's attributed
        // entity, so hits from other entities leave control in place.
        if (owner.level().isClientSide() || source.getEntity() != owner) return true;
        String key = target.getUUID().toString();
        // Hitting a controlled target ends its control at once instead of waiting for the timer.
        if (instance.getOrCreateTag().getCompound(TAG_LOYALTY).contains(key)) {
            release(instance, owner, key, target);
        }
        return true;
    }

    // -- death forgets skills kept until death ----------------------------------------

    @Override
    public boolean onDeath(ManasSkillInstance instance, LivingEntity owner, DamageSource source) {
        // Forgetting skills happens only on the server side.
        if (owner.level().isClientSide()) return true;
        Skills skills = SkillAPI.getSkillsFrom(owner);
        // Collect first so the skill map isn't changed while iterating it
        List<ManasSkill> owned = new ArrayList<>();
        for (ManasSkillInstance learned : skills.getLearnedSkills()) {
            // An instance may have no tag at all, so it is checked for null before the marker is
            // read.
            if (learned.getTag() != null && learned.getTag().getBoolean(TAG_UNTIL_DEATH)) {
                owned.add(learned.getSkill());
            }
        }
        // Skills are forgotten only after the scan finishes, so the learned-skill collection is
        // not changed while it is being read.
        for (ManasSkill skill : owned) skills.forgetSkill(skill);
        return true;
    }

    // -- key input --------------------------------------------------------------------

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Client-side presses are ignored; every action below changes server state.
        if (entity.level().isClientSide()) return;
        switch (mode) {
            case MODE_OVERWRITE_LOYALTY -> overwriteLoyalty(instance, entity);
            case MODE_SOUL_PLUNDER -> soulPlunder(instance, entity);
            case MODE_STEALER -> stealer(instance, entity);
            case MODE_SUMMONER -> {
                if (entity instanceof ServerPlayer player) {
                    // A player sneaking adds the current target to the summon menu; otherwise the
                    // menu opens. Non-player entities do nothing in this mode.
                    if (player.isShiftKeyDown()) {
                        // sneaking adds the target to the summon menu
                        SummonerSkill.addTargetToMenu(instance, player);
                    } else {
                        SummonerSkill.openSummonMenu(player, instance);
                    }
                }
            }
            // Banishment is handled in onHeld
            default -> {}
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Only Banishment reacts to holding; every other mode returns false.
        if (mode != MODE_BANISHMENT) return false;
        return SummonerSkill.holdBanishment(instance, entity, heldTicks, MODE_BANISHMENT);
    }

    // -- mode 0 - Overwrite Loyalty ---------------------------------------------------

    private void overwriteLoyalty(ManasSkillInstance instance, LivingEntity entity) {
        // Targets the living entity under the crosshair within TARGET_RANGE, which is 20 blocks.
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(
                LivingEntity.class, entity, TARGET_RANGE, 0.5D, false, true, false);
        if (target == null || !target.isAlive() || target == entity) {
            message(entity, Component.translatable("trnightmare.skill.synthetic_mammon.no_target"));
            return;
        }
        // Invulnerable players are skipped without any failure message or sound.
        if (target instanceof Player player && player.getAbilities().invulnerable) return;
        // You cannot enthrall what already answers to you.
        IExistence existence = TensuraStorages.getExistenceFrom(target);
        // Being either the permanent owner or the temporary owner of the target counts as already
        // loyal.
        if (Objects.equals(existence.getPermanentOwner(), entity.getUUID())
                || Objects.equals(existence.getTemporaryOwner(), entity.getUUID())) {
            fail(entity, "trnightmare.skill.synthetic_mammon.already_loyal", target);
            return;
        }
        // The target's max EP must stay below the owner's times a ratio set by its spiritual resistances.
        double epThreshold = hasSkill(target, ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get())
                ? cfg().overwriteLoyaltyNullificationEpRatio
                : hasSkill(target, ResistanceSkills.SPIRITUAL_ATTACK_RESISTANCE.get())
                ? cfg().overwriteLoyaltyResistanceEpRatio
                : cfg().overwriteLoyaltyEpRatio;
        // Nullification is checked first, so it sets the ratio when the target has both
        // resistances. For example, with an owner max EP of 100000 and a ratio of 0.5, the target
        // must be under 50000; exactly 50000 fails because the test is >=.
        if (EnergyHelper.getMaxEP(target) >= EnergyHelper.getMaxEP(entity) * epThreshold
                || !CharmSkill.canMindControl(target, entity.level())) {
            // The same message covers the EP failure and the case where CharmSkill refuses mind
            // control.
            fail(entity, "trnightmare.skill.synthetic_mammon.loyalty_resisted", target);
            return;
        }
        // Listeners of the force-tame event may veto the control
        if (TensuraEntityEvents.FORCE_TAME_EVENT.invoker().tame(target, entity, false).isFalse()) {
            // A veto from a force-tame listener is reported to the owner with the same message as
            // an EP failure.
            fail(entity, "trnightmare.skill.synthetic_mammon.loyalty_resisted", target);
            return;
        }
        // This energy check comes after every refusal check, so a resisted or vetoed attempt
        // returns before it is reached.
        if (EnergyHelper.isOutOfEnergy(entity, instance, 0)) return;

        // Clamped to at least one second. For example, 30 seconds becomes 600 ticks, and those
        // ticks are used for both the effect and the stored expiry.
        int seconds = Math.max(1, cfg().overwriteLoyaltySeconds);
        int durationTicks = seconds * 20;

        // This temporary owner UUID is what release later compares against before it frees the
        // target.
        existence.setTemporaryOwner(entity.getUUID());
        existence.markDirty();
        // Clears the mob's current attack target so it stops fighting for its old side.
        if (target instanceof Mob mob) SubordinateHelper.removeTarget(mob);
        // subordinates are tamed to the owner too
        if (target instanceof ISubordinate subordinate && entity instanceof Player owner) {
            // Taming applies only when the caster is a player, because tame takes a Player.
            subordinate.tame(owner);
        }
        // The mind-control effect lasts exactly as long as the stored timer, so the effect and the
        // release end together.
        TensuraMobEffect.addEffect(target, new MobEffectInstance(
                TensuraMobEffects.getReference(TensuraMobEffects.MIND_CONTROL),
                durationTicks, 0, false, false, false), entity, this, 0);
        // Store when control ends so onTick can release the target
        CompoundTag tag = instance.getOrCreateTag();
        CompoundTag all = tag.getCompound(TAG_LOYALTY);
        // Keyed by the target's UUID string. Recasting on the same target overwrites its old
        // expiry and does not add a second entry.
        all.putLong(target.getUUID().toString(), entity.level().getGameTime() + durationTicks);
        // Writes the map back so it is stored in the tag even when getCompound returned a new
        // empty compound.
        tag.put(TAG_LOYALTY, all);
        instance.markDirty();

        // Mastery and cooldown are only applied after control has succeeded.
        instance.addMasteryPoint(entity);
        instance.setCoolDown(cfg().overwriteLoyaltyCooldown, MODE_OVERWRITE_LOYALTY);
        entity.swing(InteractionHand.MAIN_HAND, true);
        TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.RAID_OMEN, 1D);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                TensuraSoundEvents.DEBUFF_ACTIVATE.get(), SoundSource.PLAYERS, 0.8F, 0.8F);
        // Shows the duration in minutes rounded to two decimals. For example, 90 seconds gives 150
        // after rounding, shown as 1.5; 40 seconds gives 67, shown as 0.67.
        message(entity, Component.translatable("trnightmare.skill.synthetic_mammon.loyalty_overwritten",
                target.getDisplayName(), Math.round(seconds * 100.0 / 60.0) / 100.0)
                .withStyle(ChatFormatting.GOLD));
    }

    /**
     * Drops one loyalty entry and, if this skill set the target's temporary owner, frees the target.
     */
    private void release(ManasSkillInstance instance, LivingEntity entity, String key,
                         @Nullable LivingEntity target) {
        // The entry is removed first, whether or not the target can be found or is still owned by
        // this caster.
        CompoundTag tag = instance.getOrCreateTag();
        CompoundTag all = tag.getCompound(TAG_LOYALTY);
        all.remove(key);
        // Removing the key once the map is empty makes canTick return false.
        if (all.isEmpty()) tag.remove(TAG_LOYALTY); else tag.put(TAG_LOYALTY, all);
        instance.markDirty();
        // A null target can come from findLiving failing or from an unparsable key.
        if (target == null) return; // not found in any loaded level

        IExistence existence = TensuraStorages.getExistenceFrom(target);
        // If another entity now holds temporary ownership, the target is left as it is, although
        // its entry has already been dropped.
        if (!Objects.equals(existence.getTemporaryOwner(), entity.getUUID())) return;

        existence.setTemporaryOwner(null);
        existence.markDirty();
        target.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.MIND_CONTROL));
        // Hand subordinates to the resolved owner, if there is one
        if (target instanceof ISubordinate subordinate) {
            // Asks OwnershipCompatHelper for the owner to restore; a null answer leaves the
            // subordinate's owner unchanged.
            UUID reset = OwnershipCompatHelper.resolveResetOwner(target, entity.getUUID());
            if (reset != null) subordinate.resetOwner(reset);
        }
        // Freed mobs are set to wander.
        if (target instanceof Mob mob) SubordinateHelper.setWander(mob);
        TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.ANGRY_VILLAGER, 1D);
        message(entity, Component.translatable("trnightmare.skill.synthetic_mammon.loyalty_lost",
                target.getDisplayName()).withStyle(ChatFormatting.GRAY));
    }

    // -- mode 1 - Soul Plunder --------------------------------------------------------

    private void soulPlunder(ManasSkillInstance instance, LivingEntity entity) {
        // Uses the same targeting as Overwrite Loyalty, with the 20-block range.
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(
                LivingEntity.class, entity, TARGET_RANGE, 0.5D, false, true, false);
        if (target == null || !target.isAlive() || target == entity) {
            message(entity, Component.translatable("trnightmare.skill.synthetic_mammon.no_target"));
            return;
        }
        // only works on the owner's subordinates
        if (!OwnershipCompatHelper.isSubordinate(entity, target)) {
            // Only the caster's own subordinates can be plundered; anything else gets a failure
            // message.
            fail(entity, "trnightmare.skill.synthetic_mammon.not_subordinate", target);
            return;
        }
        // The invulnerability check comes after the subordinate check, so an invulnerable
        // non-subordinate player still gets the failure message above.
        if (target instanceof Player player && player.getAbilities().invulnerable) return;
        // Passes mode 1 so the check matches the Soul Plunder entry in getMagiculeCost.
        if (EnergyHelper.isOutOfEnergy(entity, instance, 1)) return;

        // Spiritual resistances cut the plunder to a fraction of the target's spiritual health
        double surviving = hasSkill(target, ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get())
                ? cfg().soulPlunderNullificationFraction
                : hasSkill(target, ResistanceSkills.SPIRITUAL_ATTACK_RESISTANCE.get())
                ? cfg().soulPlunderResistanceFraction : 1D;
        // With no resistance the fraction is 1, which executes the target. A configured fraction
        // of 1 or more also executes. Nullification takes precedence over resistance.
        if (surviving >= 1D) {
            // The instant soul-consume - spiritual health to zero, then lethal damage.
            executeSoul(entity, target);
        } else {
            IExistence existence = TensuraStorages.getExistenceFrom(target);
            // Damage is a share of current spiritual health. For example, 200 health with a
            // fraction of 0.25 removes 50. A fraction of 0 or less removes nothing, and a target
            // already at 0 health is executed.
            directSpiritualDamage(entity, target, existence.getSpiritualHealth() * surviving);
        }
        // Particles can only be sent from a ServerLevel, so this step is skipped otherwise.
        if (entity.level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.SOUL, target.getX(),
                    target.getY() + target.getBbHeight() * 0.6D, target.getZ(),
                    30, 0.3D, 0.5D, 0.3D, 0.08D);
        }
        entity.level().playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.SOUL_ESCAPE.value(), SoundSource.PLAYERS, 1.5F, 0.6F);
        entity.swing(InteractionHand.MAIN_HAND, true);

        // Mastery and cooldown apply after either branch.
        instance.addMasteryPoint(entity);
        instance.setCoolDown(cfg().soulPlunderCooldown, MODE_SOUL_PLUNDER);
    }

    // -- mode 2 - Stealer -----------------------------------------------------------------
    // Sneak to switch between stealing life and stealing a skill.

    private boolean isStealLife(ManasSkillInstance instance) {
        // A missing flag reads as false, so a new instance starts in steal-skill mode.
        return instance.getOrCreateTag().getBoolean(TAG_STEAL_LIFE);
    }

    private void stealer(ManasSkillInstance instance, LivingEntity entity) {
        // Sneaking only flips the sub-mode; it neither targets nor costs anything.
        if (entity.isShiftKeyDown()) {
            boolean life = !isStealLife(instance);
            instance.getOrCreateTag().putBoolean(TAG_STEAL_LIFE, life);
            instance.markDirty();
            message(entity, Component.translatable("trnightmare.skill.synthetic_mammon.stealer_mode",
                    Component.translatable(life
                            ? "trnightmare.skill.synthetic_mammon.steal_life"
                            : "trnightmare.skill.synthetic_mammon.steal_skill"))
                    .withStyle(ChatFormatting.GOLD));
            return;
        }
        // Stealer uses a 12-block range, shorter than TARGET_RANGE.
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(
                LivingEntity.class, entity, 12D, 0.5D, false, true, false);
        if (target == null || !target.isAlive() || target == entity) {
            message(entity, Component.translatable("trnightmare.skill.synthetic_mammon.no_target"));
            return;
        }
        // Invulnerable players are skipped silently, just as in the other targeting modes.
        if (target instanceof Player player && player.getAbilities().invulnerable) return;
        // The sub-mode flag decides the action at the moment the key is pressed.
        if (isStealLife(instance)) stealLife(instance, entity, target);
        else stealSkill(instance, entity, target);
    }

    /** Steal Life - kills weaker targets outright, otherwise drains spiritual health. */
    private void stealLife(ManasSkillInstance instance, LivingEntity entity, LivingEntity target) {
        // Charges the configured stealLifeCost directly, because getMagiculeCost returns 0 for
        // this mode.
        if (EnergyHelper.isOutOfEnergy(entity, 0D, cfg().stealLifeCost)) return;

        // An active Anti-Skill changes the EP ratio for the instant kill
        boolean antiSkill = SkillUtils.isSkillToggled(entity, (ManasSkill) UniqueSkills.ANTI_SKILL.get())
                || TensuraStorages.getAbilityFrom(entity).isAbilityInActivePreset(
                        (ManasSkill) UniqueSkills.ANTI_SKILL.get());
        // Anti-Skill counts when it is toggled on or when it is in the caster's active preset.
        double executeRatio = antiSkill
                ? cfg().stealLifeAntiSkillEpRatio : cfg().stealLifeEpRatio;
        // Uses a strict less-than. For example, with an owner max EP of 80000 and a ratio of 0.25,
        // a target under 20000 max EP is executed, and any other target takes the fixed spiritual
        // damage.
        if (EnergyHelper.getMaxEP(target) < EnergyHelper.getMaxEP(entity) * executeRatio) {
            executeSoul(entity, target);
        } else {
            directSpiritualDamage(entity, target, cfg().stealLifeSpiritualDamage);
        }
        if (entity.level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.SCULK_SOUL, target.getX(),
                    target.getY() + target.getBbHeight() * 0.6D, target.getZ(),
                    25, 0.3D, 0.5D, 0.3D, 0.06D);
        }
        entity.level().playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.SOUL_ESCAPE.value(), SoundSource.PLAYERS, 1.5F, 0.5F);
        entity.swing(InteractionHand.MAIN_HAND, true);

        // Mastery and cooldown apply after either branch; the cooldown goes to the shared Stealer
        // mode slot.
        instance.addMasteryPoint(entity);
        instance.setCoolDown(cfg().stealLifeCooldown, MODE_STEALER);
    }

    /**
     * Steal Skill - takes or copies one random affordable skill from the target.
     */
    private void stealSkill(ManasSkillInstance instance, LivingEntity entity, LivingEntity target) {
        // Protected targets are refused before any of their skills are scanned.
        if (cannotBeRobbed(target)) {
            fail(entity, "tensura.targeting.not_allowed", target);
            return;
        }
        Skills ownerSkills = SkillAPI.getSkillsFrom(entity);
        // Only skills the owner can afford are candidates; creative players ignore the cost
        List<ManasSkillInstance> affordable = new ArrayList<>();
        // Tells the two failures apart: nothing stealable at all, or only skills that are too
        // costly.
        boolean havePlunderable = false;
        // Candidates are compared against current magicules; the charge happens later through
        // isOutOfEnergy.
        double mp = TensuraStorages.getExistenceFrom(entity).getMagicule();
        for (ManasSkillInstance candidate : SkillAPI.getSkillsFrom(target).getLearnedSkills()) {
            if (!canSteal(candidate)) continue;
            // Skills the caster already owns are skipped and do not count as plunderable.
            if (ownerSkills.getSkill(candidate.getSkill()).isPresent()) continue;  // already owned
            havePlunderable = true;
            // Creative players take any candidate. Otherwise, with 5000 magicules, a unique skill
            // costing 3000 plus an added 4000 acquiring cost totals 7000 and is excluded.
            if ((entity instanceof Player p && p.isCreative()) || stealCost(candidate) <= mp) {
                affordable.add(candidate);
            }
        }
        if (affordable.isEmpty()) {
            fail(entity, havePlunderable
                    ? "trnightmare.skill.synthetic_mammon.steal_too_costly"
                    : "tensura.ability.activation_failed.plunder.empty", target);
            return;
        }
        // Each affordable candidate has an equal chance of being picked.
        ManasSkillInstance source = affordable.get(entity.getRandom().nextInt(affordable.size()));

        // the game rule decides between taking and copying
        boolean taking = TensuraGameRules.canStealSkill(entity.level());
        // Listeners can replace the skill through the Changeable; a veto or a null replacement
        // aborts.
        Changeable<ManasSkill> stolen = Changeable.of(source.getSkill());
        if (TensuraSkillEvents.SKILL_PLUNDER.invoker().plunder(target, entity, taking, stolen).isFalse()
                || stolen.get() == null) {
            fail(entity, "tensura.ability.activation_failed", target);
            return;
        }
        // From here on, skill is the possibly replaced skill, while source still refers to the
        // originally picked instance.
        ManasSkill skill = stolen.get();
        // The event may have swapped in a skill the owner already has.
        if (ownerSkills.getSkill(skill).isPresent()) return;
        // The cost comes from the picked source instance, not from a skill the event may have
        // swapped in.
        if (EnergyHelper.isOutOfEnergy(entity, 0D, stealCost(source))) return;

        // Copied unique and ultimate skills are kept until death
        TensuraSkillInstance learned = new TensuraSkillInstance(skill);
        // A skill that is not a Skill subclass never gets the until-death marker.
        Skill skillBase = (skill instanceof Skill s) ? s : null;
        // Only copies of unique and ultimate skills are kept until death. A taken skill, or a
        // copied lower-tier skill, is learned without a remove time.
        boolean explicitRemoveTime = !taking && skillBase != null
                && (skillBase.getType() == SkillType.UNIQUE
                    || skillBase.getType() == SkillType.ULTIMATE);
        if (explicitRemoveTime) {
            learned.getOrCreateTag().putBoolean(TAG_UNTIL_DEATH, true);
            // The marker in the tag is what onDeath checks; this remove time is passed on to the
            // skill instance separately.
            learned.setRemoveTime(UNTIL_DEATH_REMOVE_TIME); // explicit until death
        }

        // The until-death remove time is also passed to learnSkill for marked skills.
        boolean gained = explicitRemoveTime
                ? SkillHelper.learnSkill(entity, learned, UNTIL_DEATH_REMOVE_TIME)
                : SkillHelper.learnSkill(entity, learned);
        // If learning fails, the target keeps its skill because nothing is forgotten yet.
        if (!gained) {
            fail(entity, "tensura.ability.activation_failed", target);
            return;
        }
        // Egos don't carry over with the skill
        ownerSkills.getSkill(skill).ifPresent(gainedInstance ->
                EgoAPI.getFrom(entity).getEgo(gainedInstance).ifPresent(
                        ego -> EgoAPI.getFrom(entity).removeEgo(ego)));

        // When taking, the target's ego for the skill is removed, then the target is told, then
        // the skill is forgotten.
        if (taking) {
            ManasSkillInstance taken = SkillAPI.getSkillsFrom(target).getSkill(skill).orElse(null);
            if (taken != null) {
                EgoAPI.getFrom(target).getEgo(taken).ifPresent(
                        ego -> EgoAPI.getFrom(target).removeEgo(ego));
            }
            target.sendSystemMessage(Component.translatable("tensura.skill.forget.stolen",
                    skill.getChatDisplayName(true), entity.getName()));
            // The target forgets the skill only after the caster has learned it.
            SkillAPI.getSkillsFrom(target).forgetSkill(skill);
        }

        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 1F, 0.8F);
        TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.SOUL, 1D);
        entity.swing(InteractionHand.MAIN_HAND, true);
        message(entity, Component.translatable(taking
                        ? "trnightmare.skill.stealer.stolen" : "trnightmare.skill.stealer.copied",
                skill.getChatDisplayName(true), target.getDisplayName()).withStyle(ChatFormatting.GOLD));

        // The cooldown follows the tier of the originally picked source, matching how stealCost
        // priced it.
        instance.addMasteryPoint(entity);
        instance.setCoolDown(stealCooldown(source), MODE_STEALER);
    }

    // -- Stealer tiers ------------------------------------------------------------------

    /**
     * Whether a skill can be stolen: not temporary, not of negative mastery, not protected
     * or blacklisted, and of a stealable type.
     */
    private boolean canSteal(ManasSkillInstance candidate) {
        // Rejects a null skill, a temporary skill, a skill with negative mastery and any skill
        // PlunderGuard protects.
        if (candidate.getSkill() == null || candidate.isTemporarySkill()
                || candidate.getMastery() < 0D || PlunderGuard.isSkillProtected(candidate)) {
            return false;
        }
        // Compares the full skill id string with the blacklist entries.
        if (cfg().stealBlacklist.contains(candidate.getSkillId().toString())) return false;
        // Skills that are not Skill subclasses are rejected, which is what lets stealCost and
        // stealCooldown cast without checking.
        if (!(candidate.getSkill() instanceof Skill tensuraSkill)) return false;
        // Exactly five types pass; any other type returns false.
        return switch (tensuraSkill.getType()) {
            case INTRINSIC -> true;
            case COMMON -> true;
            case EXTRA -> true;
            case UNIQUE -> true;
            case ULTIMATE -> true;
            default -> false;
        };
    }

    private double stealCost(ManasSkillInstance candidate) {
        // Only called on candidates that passed canSteal, so the default branch below covers
        // ULTIMATE.
        Skill skill = (Skill) candidate.getSkill();
        return switch (skill.getType()) {
            case INTRINSIC -> cfg().stealIntrinsicCost;
            case COMMON -> cfg().stealCommonCost;
            case EXTRA -> cfg().stealExtraCost;
            // Unique and ultimate costs can add the skill's own cost. For example, a base of 10000
            // plus an acquiring cost of 5000 gives 15000.
            case UNIQUE -> cfg().stealUniqueCost + skillCost(skill, candidate);
            default -> cfg().stealUltimateCost + skillCost(skill, candidate);
        };
    }

    /** The skill's own acquiring cost, added when enabled in the config. */
    private static double skillCost(Skill skill, ManasSkillInstance candidate) {
        // A negative acquiring cost is clamped to 0, and the whole addition is 0 when
        // stealAddsSkillCost is off.
        return cfg().stealAddsSkillCost ? Math.max(0D, skill.getAcquiringMagiculeCost(candidate)) : 0D;
    }

    /** The per-tier cooldown, mirroring {@link #stealCost}. */
    private int stealCooldown(ManasSkillInstance candidate) {
        // Uses the same tier split as stealCost, with ULTIMATE reaching the default branch.
        return switch (((Skill) candidate.getSkill()).getType()) {
            case INTRINSIC -> cfg().stealIntrinsicCooldown;
            case COMMON -> cfg().stealCommonCooldown;
            case EXTRA -> cfg().stealExtraCooldown;
            case UNIQUE -> cfg().stealUniqueCooldown;
            default -> cfg().stealUltimateCooldown;
        };
    }

    /** Whether the target is protected from having skills plundered. */
    private static boolean cannotBeRobbed(LivingEntity target) {
        // Delegates entirely to PlunderGuard.
        return PlunderGuard.isTargetProtected(target);
    }

    // -- the soul actions --------------------------------------------------------------

    /**
     * The instant soul-consume: spiritual health to zero, then lethal damage.
     */
    private static void executeSoul(LivingEntity entity, LivingEntity target) {
        // Spiritual health is set to zero before the damage is applied.
        IExistence existence = TensuraStorages.getExistenceFrom(target);
        existence.setSpiritualHealth(0D);
        existence.markDirty();
        // Uses a damage amount of 1.0E12 through the soul-consume-execute source.
        target.hurt(LegacyTensuraDamageSources.soulConsumeExecute(entity), 1.0E12F);
    }

    /**
     * The resisted bite - spiritual health shaved directly. Death via the soul-consume
     * source if the scaled amount empties the store anyway.
     */
    private static void directSpiritualDamage(LivingEntity entity, LivingEntity target, double amount) {
        IExistence existence = TensuraStorages.getExistenceFrom(target);
        // A negative amount is clamped to 0. For example, 120 health minus 150 is -30, so the
        // target is executed instead of being left with negative health.
        double remaining = existence.getSpiritualHealth() - Math.max(0D, amount);
        if (remaining <= 0D) {
            executeSoul(entity, target);
            return;
        }
        existence.setSpiritualHealth(remaining);
        existence.markDirty();
        // Records the caster as the last attacker, because no hurt call is made on this path.
        target.setLastHurtByMob(entity);
    }

    // -- small helpers ------------------------------------------------------------------

    /** Whether the entity has the skill with non-negative mastery. */
    private static boolean hasSkill(LivingEntity entity, ManasSkill skill) {
        // An instance with negative mastery does not count as having the skill.
        return SkillAPI.getSkillsFrom(entity).getSkill(skill)
                .map(i -> i.getMastery() >= 0D).orElse(false);
    }

    @Nullable
    private static LivingEntity findLiving(LivingEntity entity, UUID id) {
        // Returns null when there is no server, such as on the client.
        MinecraftServer server = entity.getServer();
        if (server == null) return null;
        // Searches every loaded level and returns the first living match, so entities in unloaded
        // chunks are not found.
        for (ServerLevel level : server.getAllLevels()) {
            Entity found = level.getEntity(id);
            if (found instanceof LivingEntity living) return living;
        }
        return null;
    }

    @Nullable
    private static UUID parseUuid(String key) {
        // Returns null for malformed keys instead of throwing out of the tick loop.
        try { return UUID.fromString(key); } catch (IllegalArgumentException e) { return null; }
    }

    private static void message(LivingEntity entity, Component component) {
        // Players see the message above the hotbar; non-player casters get no message.
        if (entity instanceof Player player) player.displayClientMessage(component, true);
    }

    private static void fail(LivingEntity entity, String key, LivingEntity target) {
        // Colours the message red and plays the generic cast-fail sound at the caster.
        message(entity, Component.translatable(key, target.getDisplayName())
                .withStyle(ChatFormatting.RED));
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                TensuraSoundEvents.GENERIC_CAST_FAIL.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
    }
}
