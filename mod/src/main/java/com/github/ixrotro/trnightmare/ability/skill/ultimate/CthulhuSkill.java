/*
 * Implements an ultimate skill with three key modes (Absorption, Fixation, Devotion), each holding
 * its own submode index in the skill instance's tag. Shift-pressing cycles the current mode's
 * submode, and a plain press sends the stored submode to one of the try* actions, which share one
 * cooldown slot per mode. Damage hooks add passive effects: Inferior caps damage, Crushing
 * Jealousy and Serpent's Jealousy drain on hits, and Snow Shell soaks incoming damage. Absolute
 * Stop and Hysterical Festival store game-time deadlines in the tag, and onFastTick drives them
 * through FastSkillTicker until hasActiveWindow reports both closed. Drains also lower the
 * target's max magicule/aura through attribute modifiers whose expiry ticks sit in its persistent
 * data, and CthulhuDrainHooks removes them once expired.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.ability.evolution.EvolutionConditions;
import com.github.ixrotro.trnightmare.ability.evolution.UltimateEvolutionHelper;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.event.CadenceTimeTickHandler;
import com.github.ixrotro.trnightmare.event.CthulhuGameplayHandler;
import com.github.ixrotro.trnightmare.event.CthulhuSnowCrystalHandler;
import com.github.ixrotro.trnightmare.event.FastSkillTicker;
import com.github.ixrotro.trnightmare.event.TimestopHandler;
import com.github.ixrotro.trnightmare.feature.ego.helper.EgoSkillCostHelper;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Implements FastSkillTicker.FastTicking so that FastSkillTicker.start(entity, this) can register
 * the skill; onFastTick then runs the windowed effects and returns whether any window is still
 * open.
 */
public class CthulhuSkill extends UltimateSkill implements FastSkillTicker.FastTicking {
    /**
     * Returns the Cthulhu config section directly, without the null fallback that cfg() applies.
     */
    @Override
    public NightmareUltSkillConfig.Default DefaultConfig() { return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Cthulhu; }
    /**
     * Default-constructed section that cfg() returns when the registered config, or its Cthulhu
     * field, is null.
     */
    private static final NightmareUltSkillConfig.Cthulhu FALLBACK = new NightmareUltSkillConfig.Cthulhu();

    /**
     * Texture returned by getSkillIcon.
     */
    private static final ResourceLocation SKILL_ICON =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/ultimate/leviathan.png");

    // NBT keys
    private static final String TAG_CRUSHING = "cthulhu_crushing_on";
    /**
     * Submode indices are stored in the skill instance's tag, not in entity persistent data.
     * getInt returns 0 for a missing key, so each mode starts on its first submode.
     */
    private static final String TAG_ABSORPTION_SUBMODE = "cthulhu_absorption_submode";
    public static final String TAG_FIXATION_SUBMODE = "cthulhu_fixation_submode";
    private static final String TAG_DEVOTION_SUBMODE = "cthulhu_devotion_submode";
    /**
     * Snow Shell state: remaining absorb points and the game tick after which the shell counts as
     * expired, both written by trySnowShell and read in processSnowShellOnTakenDamage.
     */
    private static final String TAG_SNOW_SHELL_POINTS = "cthulhu_snow_shell_points";
    private static final String TAG_SNOW_SHELL_UNTIL = "cthulhu_snow_shell_until";
    /**
     * Window end ticks compared inclusively against the current game time by hasActiveWindow and
     * the two window tick methods.
     */
    private static final String TAG_ABSOLUTE_STOP_UNTIL = "cthulhu_absolute_stop_until";
    private static final String TAG_HYSTERICAL_FESTIVAL_UNTIL = "cthulhu_hysterical_festival_until";
    /**
     * Modifier ids used on MAX_MAGICULE and MAX_AURA. Each id's toString() also serves as the
     * persistent-data key holding that modifier's expiry tick.
     */
    private static final ResourceLocation CTHULHU_MAX_MAGICULE_DRAIN_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "cthulhu_max_magicule_drain");
    private static final ResourceLocation CTHULHU_MAX_AURA_DRAIN_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "cthulhu_max_aura_drain");
    /**
     * Lifetime of a drain modifier: 3600 ticks, which is three minutes at the normal 20 ticks per
     * second. Every new drain on the same attribute resets this to a full 3600 from that moment.
     */
    private static final long CTHULHU_DRAIN_DURATION_TICKS = 3_600L;

    /**
     * Deadline tick stored in the player's own persistent data (not the skill tag) by
     * tryCounterFreeze; onForgetSkill removes it.
     */
    public static final String TAG_COUNTER_FREEZE_UNTIL = "trnightmare_cthulhu_counter_freeze_until";

    /**
     * Global tick listener that expires drain modifiers on any living entity, whether or not it
     * has this skill, because drains are placed on other entities.
     */
    @EventBusSubscriber(modid = "trnightmare")
    public static class CthulhuDrainHooks {
        @SubscribeEvent
        public static void onEntityTick(EntityTickEvent.Post event) {
            // Client-side ticks are skipped so that modifiers and persistent data change only on
            // the server.
            if (!(event.getEntity() instanceof LivingEntity living) || living.level().isClientSide()) {
                return;
            }
            // Costs little for unaffected entities: cleanupTimedDrainModifier returns as soon as
            // the expiry key is absent.
            cleanupTimedDrainModifiers(living);
        }
    }
    /**
     * Null-safe config accessor used by every cost, duration and chance lookup in this class.
     */
    static NightmareUltSkillConfig.Cthulhu cfg() {
        NightmareUltSkillConfig root = ConfigRegistry.getConfig(NightmareUltSkillConfig.class);
        return (root != null && root.Cthulhu != null) ? root.Cthulhu : FALLBACK;
    }
    // Logical submode indices per mode so we can handle shift/press cleanly.
    private static final int M_ABSORPTION = 0;
    private static final int M_FIXATION = 1;
    private static final int M_DEVOTION = 2;

    /**
     * Absorption submodes, cycled modulo 3 by shift-press: 0 → 1 → 2 → 0.
     */
    private static final int ABS_CRUSHING_JEALOUSY = 0;
    private static final int ABS_INFERIOR = 1;
    private static final int ABS_POWER_SIPHON = 2;

    /**
     * Fixation submodes, cycled modulo 4. FIX_COUNTER_FREEZE is public alongside
     * TAG_FIXATION_SUBMODE, so code outside this class can read the submode.
     */
    private static final int FIX_HEAT_DEATH = 0;
    public static final int FIX_COUNTER_FREEZE = 1;
    private static final int FIX_ETERNAL_WORLD = 2;
    private static final int FIX_COMPLETE_FIXATION = 3;

    /**
     * Devotion submodes, cycled modulo 4; each press action here shares the M_DEVOTION cooldown
     * slot.
     */
    private static final int DEV_WHITEOUT_ABSORB = 0;
    private static final int DEV_ABSOLUTE_STOP = 1;
    private static final int DEV_SNOW_SHELL = 2;
    private static final int DEV_HYSTERICAL_FESTIVAL = 3;

    public CthulhuSkill() {
        super(SkillType.ULTIMATE);
    }

    // ====================================
    //               Display
    // ====================================
    @Override
    public ResourceLocation getSkillIcon() { return SKILL_ICON; }

    // ====================================
    //                Requirements
    // ====================================
    @Override
    public double getDefaultAcquiringMagiculeCost() {
        // Magicule cost to acquire the skill, taken from config.
        return cfg().mpAcquirement;
    }

    @Override
    public int getAcquirementMastery(LivingEntity entity) {
        return -1;
    }

    @Override
    public int getMaxMastery() {
        // Reads the shared masterySinUlt value straight from the registered config, so unlike
        // cfg() this needs the config to be present.
        var full = ConfigRegistry.getConfig(NightmareUltSkillConfig.class);
        return full.ultMasteryConfig.masterySinUlt;
    }

    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Both the NIGHTMARE_ULTS gamerule and the config's enableUltimateEvolution flag must be
        // on; either one off blocks learning.
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return false;
        if (!cfg().enableUltimateEvolution) return false;
        return true;
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // Automatic acquisition happens only under the AUTOMATIC_EVOLUTION gamerule, and is
        // checked before any skill lookup.
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.AUTOMATIC_EVOLUTION)) return false;
        // An entity that already knows this skill is never offered it again.
        if (SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream()
                .map(ManasSkillInstance::getSkill).toList().contains(this)) {
            return false;
        }

        // Evolution requires both Gabriel and Leviathan to be mastered. It then checks the same
        // gamerule and config gates as canLearnSkill before handing off to the evolution helper.
        if (SkillUtils.isSkillMastered(entity, UltimateSkills.GABRIEL.get())
                && SkillUtils.isSkillMastered(entity, UltimateSkills.LEVIATHAN.get())) {
            if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return false;
            if (!cfg().enableUltimateEvolution) return false;
            // The result of the evolution attempt becomes the acquisition result; Gabriel and
            // Leviathan are passed as the source skills together with the success message key.
            return UltimateEvolutionHelper.tryEvolveFromUnique(entity, UltimateSkills.CTHULHU.get(),
                    EvolutionConditions.GABRIEL_LEVIATHAN_TO_CTHULHU,
                    net.minecraft.network.chat.Component.translatable("trnightmare.skill.upgrade_success_cthulhu"),
                    UltimateSkills.GABRIEL.get(), UltimateSkills.LEVIATHAN.get());
        }
        return false;
    }

    // ====================================
    //               Toggle
    // ====================================
    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        // The toggle opens up once mastery is non-negative.
        return instance.getMastery() >= 0;
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // Both toggle edges reset the Crushing Jealousy flag, so that sub-toggle always starts off
        // after the main toggle changes.
        entity.getPersistentData().putBoolean(TAG_CRUSHING, false);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 0.35F, 0.9F);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        entity.getPersistentData().putBoolean(TAG_CRUSHING, false);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 0.3F, 1.1F);
    }

    // ====================================
    //              Hooks
    // ====================================

    // onEffectAdded: Fortune's Favor purge-block.
    public boolean onEffectAdded(ManasSkillInstance instance, LivingEntity entity,
                                 @Nullable Entity source, Changeable<MobEffectInstance> effect) {
        // Returning true lets the effect apply. An untoggled skill never blocks anything.
        if (!instance.isToggled()) return true;
        MobEffectInstance eff = effect.get();
        var type = eff.getEffect();
        // When mastered, Magicule Poison is refused outright, at no cost.
        if (instance.isMastered(entity) && type.is(TensuraMobEffects.getReference(TensuraMobEffects.MAGICULE_POISON))) {
            return false;
        }
        // Only effects listed in the config's purge list (see isPurgeEffect) go on to the cost
        // check.
        if (!isPurgeEffect(type)) return true;

        // The purge cost is adjusted by the ego-cost helper before it is charged as magicule.
        double purgeCost = EgoSkillCostHelper.applyEgoUltimateCost(entity, this, cfg().fortunePurgeCost);
        // The effect is refused exactly when drainEnergy returns true, the same result onTick
        // treats as paid before it removes an effect. If the drain returns false, the effect goes
        // through.
        return !EnergyHelper.drainEnergy(entity, null, purgeCost,
                false, EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NONE);
    }

    // Inferior cap, Crushing Jealousy and Serpent's Jealousy on physical hits
    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity user, LivingEntity target,
                                  DamageSource source, Changeable<Float> amount) {
        // Runs only for physical attacks caused by the skill's owner. Every other damage source
        // passes through unchanged.
        if (source.getEntity() != user || !TensuraDamageHelper.isPhysicalAttack(source)) return true;

        if (user.hasEffect(NightmareMobEffects.CTHULHU_INFERIOR)) {
            // While Inferior is active, outgoing physical damage is capped at 1000; for example,
            // 2500 becomes 1000 and 700 stays 700.
            amount.set(Math.min(amount.get(), 1000f));
        }
        // Crushing Jealousy needs both the persistent flag and the slot-0 check in
        // isCrushingJealousyActive.
        if (isCrushingJealousyActive(instance, user)) {
            handleCrushingJealousyDamage(instance, user, target);
        }
        // Serpent's Jealousy runs on every qualifying hit whether the skill is toggled or not,
        // gated only by the slot and the random chance inside.
        handleSerpentsJealousy(instance, user, target);
        // Always true: these passives change amounts but never cancel the hit.
        return true;
    }

    // Snow Shell absorb + Inferior cap
    public boolean onTakenDamage(ManasSkillInstance inst, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        // Snow Shell absorbs first and the Inferior cap applies to what is left. For example, 2000
        // incoming against an 800-point shell leaves 1200, which the cap cuts to 500.
        if (entity instanceof Player player) {
            processSnowShellOnTakenDamage(player, source, amount);
        }
        // Taken damage is capped at 500 while Inferior is active, half of the 1000 cap on outgoing
        // hits.
        if (entity.hasEffect(NightmareMobEffects.CTHULHU_INFERIOR)) {
            float cap = 500f;
            if (amount.get() > cap) amount.set(cap);
        }
        return true;
    }

    // ====================================
    //                Modes
    // ====================================
    @Override
    public int getModes(ManasSkillInstance instance) {
        // Layout: [Absorption][Fixation][Devotion]
        return 3;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Wraps in both directions over the three modes: forward 2 → 0, reverse 0 → (0 + 2) % 3 =
        // 2.
        return reverse ? (mode + 3 - 1) % 3 : (mode + 1) % 3;
    }

    /**
     * Scrolling is allowed in every mode.
     */
    public boolean canScroll(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return true;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // Any index outside the three modes falls back to the parent's id.
        return switch (mode) {
            case M_ABSORPTION -> "cthulhu_absorption";
            case M_FIXATION -> "cthulhu_fixation";
            case M_DEVOTION -> "cthulhu_devotion";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public net.minecraft.network.chat.Component getModeName(ManasSkillInstance instance, int mode) {
        // Names come from the submode stored in the tag. A missing or out-of-range value shows the
        // first submode's name, through getInt's 0 default and the subName default branches.
        var tag = instance.getOrCreateTag();
        return switch (mode) {
            case M_ABSORPTION -> net.minecraft.network.chat.Component.literal(
                    "Absorption: " + absorptionSubName(tag.getInt(TAG_ABSORPTION_SUBMODE)));
            case M_FIXATION -> net.minecraft.network.chat.Component.literal(
                    "Fixation: " + fixationSubName(tag.getInt(TAG_FIXATION_SUBMODE)));
            case M_DEVOTION -> net.minecraft.network.chat.Component.literal(
                    "Devotion: " + devotionSubName(tag.getInt(TAG_DEVOTION_SUBMODE)));
            default -> net.minecraft.network.chat.Component.empty();
        };
    }

    // ====================================
    //           Ticks / Key / Hold
    // ====================================
    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) { return instance.getMastery() >= 0; }

    /**
     * Runs every tick whether toggled or not: first the Digital Nature passive strips the
     * white-lock effect, then the window check below.
     */
    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Absolute Stop / Hysterical Festival windows run on FastSkillTicker while open.
        tickDigitalNaturePassive(entity);

        // Re-registers with FastSkillTicker on every regular tick while a window is open, not only
        // at the press that opened it.
        if (hasActiveWindow(instance, entity)) {
            FastSkillTicker.start(entity, this);
        }
        // Everything below is the toggled-only Fortune's Favor behaviour.
        if (!instance.isToggled()) return;

        // Toggled: Luck + Fortune's Favor purge
        entity.addEffect(new MobEffectInstance(MobEffects.LUCK, 400, cfg().fortuneLuckLevel - 1, false, false, false));
        // Iterates over a copy because removeEffect changes the active-effect collection; removing
        // while looping over the live view would throw a ConcurrentModificationException.
        for (var eff : List.copyOf(entity.getActiveEffects())) {
            if (!isPurgeEffect(eff.getEffect())) continue;
            // Each matching effect is charged separately, so with three purgeable effects and
            // magicule for only two, the third stays.
            double purgeCost = EgoSkillCostHelper.applyEgoUltimateCost(entity, this, cfg().fortunePurgeCost);
            // Removal happens only after the drain reports success.
            if (EnergyHelper.drainEnergy(entity, null, purgeCost, false,
                    EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NONE)) {
                entity.removeEffect(eff.getEffect());
            }
        }
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Server-side only, and only players, since submode feedback uses displayClientMessage and
        // every action takes a Player.
        if (entity.level().isClientSide) return;
        if (!(entity instanceof Player player)) return;
        // Runs before any per-mode cooldown below is read or set.
        SkillInstanceCompat.ensureCooldownListSize(instance);

        var tag = instance.getOrCreateTag();

        // Shift-press cycles submode (or clears the targeted Power Siphon drain in Absorption)
        if (player.isShiftKeyDown()) {
            // With shift held, a press never fires an action: it only cycles the current mode's
            // submode, or clears a Power Siphon drain.
            if (mode == M_ABSORPTION) {
                // In the Power Siphon submode, shift first tries to strip the drain modifiers from
                // the targeted entity. The submode cycles only when there is no living target, or
                // that target carries no drain modifier.
                if (tag.getInt(TAG_ABSORPTION_SUBMODE) == ABS_POWER_SIPHON && tryShiftClearPowerSiphon(instance, player)) {
                    return;
                }
                // Wraps after the last submode, e.g. Power Siphon (2) → (2 + 1) % 3 = 0, Crushing
                // Jealousy.
                int next = (tag.getInt(TAG_ABSORPTION_SUBMODE) + 1) % 3;
                tag.putInt(TAG_ABSORPTION_SUBMODE, next);
                player.displayClientMessage(net.minecraft.network.chat.Component.literal("Absorption -> " + absorptionSubName(next)), true);
            } else if (mode == M_FIXATION) {
                int next = (tag.getInt(TAG_FIXATION_SUBMODE) + 1) % 4;
                tag.putInt(TAG_FIXATION_SUBMODE, next);
                player.displayClientMessage(net.minecraft.network.chat.Component.literal("Fixation -> " + fixationSubName(next)), true);
            } else if (mode == M_DEVOTION) {
                int next = (tag.getInt(TAG_DEVOTION_SUBMODE) + 1) % 4;
                tag.putInt(TAG_DEVOTION_SUBMODE, next);
                player.displayClientMessage(net.minecraft.network.chat.Component.literal("Devotion -> " + devotionSubName(next)), true);
            }
            // Marks the instance dirty after any shift-press, so the changed submode is saved.
            instance.markDirty();
            return;
        }

        // Press-triggered actives by mode+submode
        switch (mode) {
            // Without shift the stored submode picks the action; an out-of-range index matches no
            // case in the dispatch helpers and does nothing.
            case M_ABSORPTION -> pressAbsorption(instance, player, tag.getInt(TAG_ABSORPTION_SUBMODE));
            case M_FIXATION -> pressFixation(instance, player, tag.getInt(TAG_FIXATION_SUBMODE));
            case M_DEVOTION -> pressDevotion(instance, player, tag.getInt(TAG_DEVOTION_SUBMODE));
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Holding the key has no effect in any mode.
        return false;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Cleans up all caster-side state: Heat Death and Inferior effects, the Counter Freeze
        // deadline, the Crushing flag, any Snow Crystal hold and Eternal World state. Drain
        // modifiers already on other entities are left alone and still expire through
        // CthulhuDrainHooks.
        super.onForgetSkill(instance, entity);
        entity.removeEffect(NightmareMobEffects.GABRIEL_HEAT_DEATH);
        entity.removeEffect(NightmareMobEffects.CTHULHU_INFERIOR);
        if (entity instanceof Player p) {
            p.getPersistentData().remove(TAG_COUNTER_FREEZE_UNTIL);
            p.getPersistentData().putBoolean(TAG_CRUSHING, false);
        }
        // The Snow Crystal hold is ended only for server players.
        if (entity instanceof ServerPlayer sp) {
            CthulhuSnowCrystalHandler.endHold(sp);
        }
        // Eternal state is cleared for any entity type, not just players.
        CthulhuGameplayHandler.clearEternalState(instance, entity);
    }

    // ====================================
    //            Fixation handlers
    // ====================================

    // Fixation / Heat Death
    private void tryHeatDeath(ManasSkillInstance instance, Player player) {
        // Each guard returns silently without cooldown or cost: the skill must be in a slot, the
        // Fixation slot must be off cooldown, and the level must be a server level.
        if (!isInSlot(player, instance)) return;
        if (instance.onCoolDown(M_FIXATION)) return;
        if (!(player.level() instanceof ServerLevel sl)) return;

        // Builds a cube from the block position, spanning 2 * half + 1 blocks per axis. For
        // example, half = 3 at x = 10 gives 7.0 to 14.0, covering blocks 7 through 13.
        BlockPos center = player.blockPosition();
        int half = cfg().heatDeathHalfSize;
        AABB killBox = new AABB(center.getX() - half, center.getY() - half, center.getZ() - half,
                center.getX() + half + 1, center.getY() + half + 1, center.getZ() + half + 1);

        // EP is read once, before any target is hurt, so the threshold stays fixed across the
        // loop.
        double casterEp = TensuraEPCapability.getEP(player);
        // Targets below 70% of the caster's EP cannot resist; with a caster at 1000 EP, anything
        // under 700 EP is killed.
        double epThreshold = casterEp * 0.7;
        int effectTicks = cfg().heatDeathEffectDurationTicks;
        for (LivingEntity target : sl.getEntitiesOfClass(LivingEntity.class, killBox)) {
            // Skips the caster, dead entities and entities that cannot be attacked.
            if (target == player || !target.isAlive() || !target.isAttackable()) continue;
            // Only Thermal Fluctuation Nullification gives protection, and only for targets that
            // also reach the EP threshold.
            boolean thermalImmune = SkillUtils.hasSkill(target, ResistanceSkills.THERMAL_FLUCTUATION_NULLIFICATION.get());
            boolean lowEp = TensuraEPCapability.getEP(target) < epThreshold;
            // The target dies unless it is both immune and at or above the threshold. Against a
            // 1000-EP caster, an immune target at 800 EP survives, while one at 600 EP takes
            // Float.MAX_VALUE magic damage.
            if (!thermalImmune || lowEp) {
                target.hurt(player.damageSources().magic(), Float.MAX_VALUE);
            }
            // Survivors of the kill step, including immune targets, get the Heat Death effect for
            // the configured duration.
            if (target.isAlive()) {
                target.addEffect(new MobEffectInstance(NightmareMobEffects.GABRIEL_HEAT_DEATH, effectTicks, 0, false, true, true));
            }
        }
        // Particles fill the same box that was used for the kill check.
        CadenceTimeTickHandler.spawnDenseSnowflakes(sl, killBox, cfg().heatDeathParticlesPerTick);
        // Cooldown goes on the Fixation slot, through the compat helper and in configured seconds.
        SkillInstanceCompat.setCoolDown(instance, cfg().heatDeathCooldownSeconds, M_FIXATION);
        sl.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 0.6F, 0.35F);
        addMasteryPoint(instance, player);
    }

    // Fixation (short press) — Counter Freeze
    private void tryCounterFreeze(ManasSkillInstance instance, Player player) {
        // Only records a deadline and starts a cooldown; casting has no energy cost or area
        // effect.
        if (!isInSlot(player, instance)) return;
        if (instance.onCoolDown(M_FIXATION)) return;

        // The window is counterFreezeWindowTicks long, measured in game time, which keeps
        // advancing while the player is offline or the chunk is unloaded.
        long until = player.level().getGameTime() + cfg().counterFreezeWindowTicks;
        player.getPersistentData().putLong(TAG_COUNTER_FREEZE_UNTIL, until);

        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.GLASS_PLACE, SoundSource.PLAYERS, 0.5F, 1.4F);
        SkillInstanceCompat.setCoolDown(instance, cfg().counterFreezeCooldownSeconds, M_FIXATION);
        addMasteryPoint(instance, player);
    }

    // Fixation (short press) — Eternal World toggle
    private void tryEternalWorld(ManasSkillInstance instance, Player player) {
        if (!isInSlot(player, instance)) return;

        // Toggles a flag in the skill tag. There is no cooldown check, so a player can switch it
        // freely.
        var tag = instance.getOrCreateTag();
        // The new state is the inverse of the stored one; a missing key reads false, so the first
        // press turns it on.
        boolean active = !tag.getBoolean("trnightmare_cthulhu_eternal_active");
        tag.putBoolean("trnightmare_cthulhu_eternal_active", active);
        instance.markDirty();
        // Switching off releases the energy lock held by CthulhuGameplayHandler.
        if (!active) {
            CthulhuGameplayHandler.clearEnergyLock(player);
        }

        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                active ? SoundEvents.BEACON_ACTIVATE : SoundEvents.BEACON_DEACTIVATE,
                SoundSource.PLAYERS, 0.5F, active ? 0.75F : 1.1F);
        // Mastery is gained only when switching on, so an on/off pair yields one point.
        if (active) {
            addMasteryPoint(instance, player);
        }
    }

    // Absorption / Inferior
    private void tryInferior(ManasSkillInstance instance, Player player) {
        // Inferior is a self-buff: the damage caps in onDamageEntity and onTakenDamage come from
        // this effect.
        if (!isInSlot(player, instance)) return;
        if (instance.onCoolDown(M_ABSORPTION)) return;

        // Mastery picks both the duration and the cooldown from separate config values.
        int duration = instance.isMastered(player) ? cfg().inferiorDurationMastered : cfg().inferiorDuration;
        player.addEffect(new MobEffectInstance(NightmareMobEffects.CTHULHU_INFERIOR, duration, 0, false, false, true));
        player.swing(InteractionHand.MAIN_HAND, true);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                TensuraSoundEvents.BUFF_ACTIVATE.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        // Cooldown goes on the Absorption slot, the same slot used by Power Siphon.
        instance.setCoolDown(instance.isMastered(player) ? cfg().inferiorCooldownMastered : cfg().inferiorCooldown, M_ABSORPTION);
        addMasteryPoint(instance, player);
    }

    // Fixation / Complete Fixation
    private void tryCompleteFixation(ManasSkillInstance instance, Player player) {
        // A space-lock field centred on the caster's block position, following the caster for the
        // configured duration.
        if (!isInSlot(player, instance)) return;
        if (instance.onCoolDown(M_FIXATION)) return;
        if (!(player.level() instanceof ServerLevel sl)) return;

        // Order matters: the builder sets followCaster before start() launches the pulse.
        TimestopHandler.fieldPulse(sl, player, player.blockPosition(),
                cfg().completeFixationHalfWidth, cfg().completeFixationDurationTicks)
                .followCaster(TimestopHandler.followsCaster())
                .start();
        // Cooldown is set right after the pulse starts, whatever the pulse catches.
        instance.setCoolDown(cfg().completeFixationCooldownSeconds, M_FIXATION);
        sl.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 0.6F, 0.4F);
        addMasteryPoint(instance, player);
    }

    // ====================================
    //   Devotion / Whiteout Absorb
    // ====================================
    private void tryWhiteoutAbsorb(ManasSkillInstance instance, Player player) {
        // Both a ServerPlayer and a ServerLevel are needed, because the whiteout handler takes a
        // ServerPlayer.
        if (!isInSlot(player, instance)) return;
        if (instance.onCoolDown(M_DEVOTION)) return;
        // A non-server player returns before any cooldown is set.
        if (!(player instanceof ServerPlayer sp)) return;
        if (!(player.level() instanceof ServerLevel sl)) return;

        int half = cfg().whiteoutHalfWidth;
        int duration = cfg().whiteoutDurationTicks;
        // The time-stop pulse and the whiteout visual both start before damage, sized by the same
        // half-width and duration.
        TimestopHandler.fieldPulse(sl, sp, sp.blockPosition(), half, duration)
                .followCaster(TimestopHandler.followsCaster())
                .start();
        CthulhuGameplayHandler.beginWhiteout(sl, sp, half, duration);

        // Unlike Heat Death, this box is centred on the exact position and spans 2 * half per
        // axis, with no +1.
        AABB box = new AABB(sp.getX() - half, sp.getY() - half, sp.getZ() - half,
                sp.getX() + half, sp.getY() + half, sp.getZ() + half);
        double userEP = TensuraEPCapability.getEP(sp);

        for (LivingEntity target : sl.getEntitiesOfClass(LivingEntity.class, box)) {
            if (target == sp || !target.isAlive()) continue;
            if (CadenceTimeTickHandler.shouldFreezeTick(target)) {}

            // A target counts as a holder of an ultimate only if one of its learned skills is a
            // Skill of type ULTIMATE; other skill objects are ignored.
            SkillStorage targetStorage = SkillAPI.getSkillsFrom(target);
            boolean hasUlt = targetStorage.getLearnedSkills().stream()
                    .map(ManasSkillInstance::getSkill)
                    .filter(s -> s instanceof Skill)
                    .map(s -> (Skill) s)
                    .anyMatch(s -> s.getType() == SkillType.ULTIMATE);

            // Target EP is read before any damage or drain from this cast.
            double targetEP = TensuraEPCapability.getEP(target);
            // Targets without an ultimate take Float.MAX_VALUE magic damage and skip the scaled
            // branch.
            if (!hasUlt) {
                target.hurt(sp.damageSources().magic(), Float.MAX_VALUE);
                continue;
            }

            // EP-ratio scaled damage both HP and MP
            double ratio = targetEP / userEP;
            // Ratio bands: below 0.2 → 80%, below 0.6 → 60%, below 0.8 → 40%, otherwise 20%. A
            // user at 1000 EP against a target at 500 (ratio 0.5) costs the target 60%. With
            // userEP at zero the ratio is infinite or NaN, and both fall into the 20% branch.
            double hpLossPct, mpLossPct;
            if (ratio < 0.2) { hpLossPct = 0.8; mpLossPct = 0.8; }
            else if (ratio < 0.6) { hpLossPct = 0.6; mpLossPct = 0.6; }
            else if (ratio < 0.8) { hpLossPct = 0.4; mpLossPct = 0.4; }
            else { hpLossPct = 0.2; mpLossPct = 0.2; }

            // HP loss is a share of max health, not current health: a 200-HP-max target at 60%
            // takes 120 magic damage.
            float hpLoss = (float) (target.getMaxHealth() * hpLossPct);
            // MP loss is a share of total EP, drained as magicule; a 500-EP target at 60% loses
            // 300.
            double mpLoss = targetEP * mpLossPct;
            target.hurt(sp.damageSources().magic(), hpLoss);
            // GainType NONE: the caster gains nothing from this drain.
            EnergyHelper.drainEnergy(target, sp, mpLoss, false,
                    EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NONE);
            // Slow Soul for 100 ticks at amplifier 4 (level V).
            target.addEffect(new MobEffectInstance(NightmareMobEffects.SLOW_SOUL, 100, 4, false, true, true));
        }

        instance.setCoolDown(cfg().whiteoutCooldownSeconds, M_DEVOTION);
        sl.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 0.7F, 0.55F);
        addMasteryPoint(instance, player);
    }

    // ====================================
    //          Key dispatch helpers
    // ====================================
    private void pressAbsorption(ManasSkillInstance instance, Player player, int submode) {
        // Absorption dispatch; Crushing Jealousy is a toggle rather than a timed active.
        switch (submode) {
            case ABS_CRUSHING_JEALOUSY -> toggleCrushingJealousy(instance, player);
            case ABS_INFERIOR -> tryInferior(instance, player);
            case ABS_POWER_SIPHON -> tryPowerSiphon(instance, player);
        }
    }

    private void pressFixation(ManasSkillInstance instance, Player player, int submode) {
        switch (submode) {
            case FIX_HEAT_DEATH -> tryHeatDeath(instance, player);
            case FIX_COUNTER_FREEZE -> tryCounterFreeze(instance, player);
            case FIX_ETERNAL_WORLD -> tryEternalWorld(instance, player);
            case FIX_COMPLETE_FIXATION -> tryCompleteFixation(instance, player);
        }
    }

    private void pressDevotion(ManasSkillInstance instance, Player player, int submode) {
        switch (submode) {
            case DEV_WHITEOUT_ABSORB -> tryWhiteoutAbsorb(instance, player);
            case DEV_ABSOLUTE_STOP -> tryAbsoluteStop(instance, player);
            case DEV_SNOW_SHELL -> trySnowShell(instance, player);
            case DEV_HYSTERICAL_FESTIVAL -> tryHystericalFestival(instance, player);
        }
    }

    // ====================================
    //  Absorption / Power Siphon (Absorb)
    // ====================================
    private void tryPowerSiphon(ManasSkillInstance instance, Player player) {
        // In addition to the slot and cooldown checks, the caster must not be out of energy for
        // the Absorption mode.
        if (!isInSlot(player, instance)) return;
        if (instance.onCoolDown(M_ABSORPTION)) return;
        // Checked before target selection, so a press with nothing in view still requires energy.
        if (EnergyHelper.isOutOfEnergy(player, instance, M_ABSORPTION)) return;

        // The target is whatever the player is looking at within 5 blocks; with no living target
        // nothing happens and no cooldown is set.
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(player, 5.0, false);
        if (target == null || !target.isAlive()) return;

        IExistence ex = TensuraStorages.getExistenceFrom(target);
        // Takes 2.5% of the target's current magicule and aura; a target with 4000 magicule loses
        // 100.
        double mpDrain = ex.getMagicule() * 0.025;
        double auraDrain = ex.getAura() * 0.025;

        // Each drain feeds the caster, using the NORMAL_EXCEED_MAX gain type.
        EnergyHelper.drainEnergy(target, player, mpDrain, false,
                EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NORMAL_EXCEED_MAX);
        EnergyHelper.drainEnergy(target, player, auraDrain, false,
                EnergyHelper.DrainType.AURA, EnergyHelper.GainType.NORMAL_EXCEED_MAX);
        // The same amounts also lower the target's max magicule and aura for 3600 ticks, stacking
        // with earlier drains.
        applyTimedDrainModifiers(target, mpDrain, auraDrain);

        // Chill for 120 ticks, with particles hidden and the icon shown.
        target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.CHILL), 120, 0, false, false, true));
        // Shares the Inferior cooldown values and the Absorption slot, so Power Siphon and
        // Inferior lock each other out.
        instance.setCoolDown(instance.isMastered(player) ? cfg().inferiorCooldownMastered : cfg().inferiorCooldown, M_ABSORPTION);
        addMasteryPoint(instance, player);
    }

    // ====================================
    //  Devotion / Absolute Stop
    // ====================================
    private void tryAbsoluteStop(ManasSkillInstance instance, Player player) {
        if (!isInSlot(player, instance)) return;
        if (instance.onCoolDown(M_DEVOTION)) return;
        if (!(player.level() instanceof ServerLevel sl)) return;

        // The 600-tick window is fixed rather than configured; both the tag deadline and the
        // time-stop pulse use it.
        int duration = 600;
        var tag = instance.getOrCreateTag();
        // The deadline goes into the skill tag so onFastTick and hasActiveWindow can see it.
        tag.putLong(TAG_ABSOLUTE_STOP_UNTIL, player.level().getGameTime() + duration);
        instance.markDirty();
        // Uses the standard time-stop box around the caster's current position, following the
        // caster.
        TimestopHandler.pulse(sl, player, TimestopHandler.timeStopAabb(player.position()), duration)
                .followCaster(TimestopHandler.followsCaster())
                .start();
        // Starts fast ticking right away; onTick also re-registers while the window is open.
        FastSkillTicker.start(player, this);

        // The Devotion cooldown is a fixed 120.
        instance.setCoolDown(120, M_DEVOTION);
        addMasteryPoint(instance, player);
    }

    // ====================================
    //  Devotion / Snow Shell
    // ====================================
    private void trySnowShell(ManasSkillInstance instance, Player player) {
        if (!isInSlot(player, instance)) return;
        if (instance.onCoolDown(M_DEVOTION)) return;

        // The barrier bonus is a transient modifier, which is not saved with the entity. The tag's
        // shell points are tracked on their own.
        AttributeInstance aInsta = player.getAttribute(TensuraAttributes.MULTILAYER_BARRIER);
        if (aInsta != null) {
            // The bonus is 5× max health: a 40-max-health player gets 200. Reusing the same id
            // replaces an earlier Snow Shell bonus instead of stacking.
            aInsta.addOrUpdateTransientModifier(new AttributeModifier(
                    ResourceLocation.fromNamespaceAndPath("trnightmare", "snow_shell_barrier"),
                    player.getMaxHealth() * 5.0, AttributeModifier.Operation.ADD_VALUE));
        }
        var tag = instance.getOrCreateTag();
        // Shell points match the barrier amount and are consumed in processSnowShellOnTakenDamage.
        tag.putFloat(TAG_SNOW_SHELL_POINTS, (float) (player.getMaxHealth() * 5.0));
        // The shell lasts 600 game ticks from the cast; damage after that clears the shell keys.
        tag.putLong(TAG_SNOW_SHELL_UNTIL, player.level().getGameTime() + 600);
        instance.markDirty();

        // Absorption at amplifier 9 (level X) for the same 600 ticks.
        player.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 600, 9, false, false, true));
        instance.setCoolDown(120, M_DEVOTION);
        addMasteryPoint(instance, player);
    }

    // ====================================
    //  Devotion / Hysterical Festival
    // ====================================
    private void tryHystericalFestival(ManasSkillInstance instance, Player player) {
        // Only opens a 160-tick window; the actual drains happen in tickHystericalFestival.
        if (!isInSlot(player, instance)) return;
        if (instance.onCoolDown(M_DEVOTION)) return;

        var tag = instance.getOrCreateTag();
        // The deadline is the current tick plus 160, compared inclusively.
        tag.putLong(TAG_HYSTERICAL_FESTIVAL_UNTIL, player.level().getGameTime() + 160);
        instance.markDirty();
        // Starts fast ticking now; without it, the window would wait for the next regular onTick
        // to register.
        FastSkillTicker.start(player, this);

        // Cooldown 200 on the Devotion slot.
        instance.setCoolDown(200, M_DEVOTION);
        addMasteryPoint(instance, player);
    }

    // ====================================
    //  Passives
    // ====================================
    private void tickDigitalNaturePassive(LivingEntity entity) {
        // Digital Nature: strip incoming white-lock effects.
        entity.removeEffect(NightmareMobEffects.CADENCE_WHITE_LOCK);
    }

    // ====================================
    //  FastSkillTicker callbacks
    // ====================================
    @Override
    public boolean onFastTick(ManasSkillInstance instance, LivingEntity entity) {
        // Both window tickers run on every fast tick; each returns early once its own deadline has
        // passed.
        tickAbsoluteStop(instance, entity);
        tickHystericalFestival(instance, entity);
        // Keep ticker running while either window is still open
        return hasActiveWindow(instance, entity);
    }

    /**
     * A window is open while the current tick is at or before its deadline. A missing key reads 0,
     * so an unused window counts as closed.
     */
    private boolean hasActiveWindow(ManasSkillInstance instance, LivingEntity entity) {
        long now = entity.level().getGameTime();
        var tag = instance.getOrCreateTag();
        return now <= tag.getLong(TAG_ABSOLUTE_STOP_UNTIL)
                || now <= tag.getLong(TAG_HYSTERICAL_FESTIVAL_UNTIL);
    }

    private void tickAbsoluteStop(ManasSkillInstance instance, LivingEntity entity) {
        // Applies only to players on the server side.
        if (!(entity instanceof Player player) || player.level().isClientSide()) return;
        var tag = instance.getOrCreateTag();
        long until = tag.getLong(TAG_ABSOLUTE_STOP_UNTIL);
        // Ends inclusively: the tick equal to the deadline still runs.
        if (player.level().getGameTime() > until) return;
        // Throttled to every 10th entity tick, measured by the player's tickCount rather than game
        // time.
        if (player.tickCount % 10 != 0) return;
        // The caster's bounding box inflated by 12 blocks on every side.
        AABB box = player.getBoundingBox().inflate(12.0);
        for (LivingEntity target : player.level().getEntitiesOfClass(LivingEntity.class, box)) {
            if (target == player) continue;
            // Jealous for 30 ticks, refreshed every 10 ticks, so the effect holds while the window
            // lasts. Unlike the festival, allies and dead entities are not filtered out.
            applyJealous(target, 30, 0);
        }
    }

    private void tickHystericalFestival(ManasSkillInstance instance, LivingEntity entity) {
        // Server-side players only, matching tickAbsoluteStop.
        if (!(entity instanceof Player player) || player.level().isClientSide()) return;
        var tag = instance.getOrCreateTag();
        long until = tag.getLong(TAG_HYSTERICAL_FESTIVAL_UNTIL);
        if (player.level().getGameTime() > until) return;
        // Pulses every 20 entity ticks, so a 160-tick window gives about 8 pulses.
        if (player.tickCount % 20 != 0) return;

        // Uses a larger radius than Absolute Stop: 20 blocks around the caster's box.
        AABB box = player.getBoundingBox().inflate(20.0);
        // Compares maximum EP, not current EP.
        double userEP = EnergyHelper.getMaxEP(player);
        int drained = 0;
        for (LivingEntity target : player.level().getEntitiesOfClass(LivingEntity.class, box)) {
            // Skips the caster, dead entities and anything allied to the caster.
            if (target == player || !target.isAlive() || target.isAlliedTo(player)) continue;
            double targetEP = EnergyHelper.getMaxEP(target);
            // Targets with max EP at or above half the caster's are drained less. With a caster at
            // 2000, a target at 1200 loses 2.5% and one at 800 loses 5%, from both magicule and
            // aura.
            double pct = targetEP >= userEP * 0.5 ? 0.025 : 0.05;
            IExistence ex = TensuraStorages.getExistenceFrom(target);
            EnergyHelper.drainEnergy(target, player, ex.getMagicule() * pct, false,
                    EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NORMAL_EXCEED_MAX);
            EnergyHelper.drainEnergy(target, player, ex.getAura() * pct, false,
                    EnergyHelper.DrainType.AURA, EnergyHelper.GainType.NORMAL_EXCEED_MAX);
            applyJealous(target, 60, 0);
            drained++;
        }
        // Resistance grows with the number of targets drained this pulse: 3 targets gives 600
        // ticks at level I.
        if (drained > 0) {
            player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, drained * 200, 0, false, false, true));
        }
    }

    /**
     * Finds the CTHULHU instance through SkillAPI because onTakenDamage passes only the player
     * here. A player without the skill is left untouched.
     */
    private void processSnowShellOnTakenDamage(Player player, DamageSource source, Changeable<Float> amount) {
        ManasSkillInstance inst = SkillAPI.getSkillsFrom(player)
                .getSkill(UltimateSkills.CTHULHU.get()).orElse(null);
        if (inst == null) return;
        var tag = inst.getOrCreateTag();
        long until = tag.getLong(TAG_SNOW_SHELL_UNTIL);
        // Past the deadline, both shell keys are removed and damage passes through. The transient
        // barrier modifier is not touched here.
        if (player.level().getGameTime() > until) {
            tag.remove(TAG_SNOW_SHELL_POINTS);
            tag.remove(TAG_SNOW_SHELL_UNTIL);
            return;
        }
        // A missing key reads 0, so an exhausted or never-cast shell blocks nothing and drains
        // nothing.
        float shell = tag.getFloat(TAG_SNOW_SHELL_POINTS);
        if (shell <= 0) return;
        float incoming = amount.get();
        // Blocks up to the remaining points: 300 incoming against a 200-point shell sets damage to
        // 100 and the shell to 0.
        float blocked = Math.min(incoming, shell);
        amount.set(incoming - blocked);
        tag.putFloat(TAG_SNOW_SHELL_POINTS, shell - blocked);
        inst.markDirty();

        // Each absorbed hit from a living attacker drains 2.5% of its magicule and aura to the
        // shell's owner; indirect damage with no living source entity only spends points.
        if (source.getEntity() instanceof LivingEntity attacker) {
            IExistence ex = TensuraStorages.getExistenceFrom(attacker);
            EnergyHelper.drainEnergy(attacker, player, ex.getMagicule() * 0.025, false,
                    EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NORMAL_EXCEED_MAX);
            EnergyHelper.drainEnergy(attacker, player, ex.getAura() * 0.025, false,
                    EnergyHelper.DrainType.AURA, EnergyHelper.GainType.NORMAL_EXCEED_MAX);
        }
    }

    /**
     * Returns true only when a drain was actually cleared; false lets onPressed go on and cycle
     * the submode.
     */
    private boolean tryShiftClearPowerSiphon(ManasSkillInstance instance, Player player) {
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(player, 5.0, false);
        if (target == null || !target.isAlive()) {
            return false;
        }
        // A target hit by neither drain modifier counts as no clear.
        if (!hasTimedDrainModifier(target)) {
            return false;
        }

        // Both modifiers and their expiry keys are removed at once, whatever time is left on them.
        clearTimedDrainModifiers(target);
        instance.addMasteryPoint(player);
        player.swing(InteractionHand.MAIN_HAND, true);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                TensuraSoundEvents.DEBUFF_DEACTIVATE.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        return true;
    }

    /**
     * Applies the magicule and aura parts separately; a zero amount skips that attribute, so
     * single-type drains touch only one modifier.
     */
    private void applyTimedDrainModifiers(LivingEntity target, double mpDrain, double auraDrain) {
        applyTimedDrainModifier(target, target.getAttribute(TensuraAttributes.MAX_MAGICULE),
                CTHULHU_MAX_MAGICULE_DRAIN_ID, mpDrain);
        applyTimedDrainModifier(target, target.getAttribute(TensuraAttributes.MAX_AURA),
                CTHULHU_MAX_AURA_DRAIN_ID, auraDrain);
    }

    private void applyTimedDrainModifier(LivingEntity target, AttributeInstance attribute,
                                         ResourceLocation id, double drainAmount) {
        // Missing attributes and non-positive amounts are ignored, so no modifier or expiry key is
        // written.
        if (attribute == null || drainAmount <= 0) {
            return;
        }

        // Stacks on any earlier drain: the stored modifier is negative, so its amount is negated
        // back to a positive total.
        AttributeModifier existing = attribute.getModifier(id);
        // For example, an existing -100 plus a new 50 drain gives a replacement modifier of -150.
        double existingAmount = existing != null ? -existing.amount() : 0;
        double nextAmount = existingAmount + drainAmount;
        // A permanent modifier is saved with the entity, and so is the persistent-data expiry, so
        // the drain and its deadline both survive a reload.
        attribute.addOrReplacePermanentModifier(new AttributeModifier(id, -nextAmount, AttributeModifier.Operation.ADD_VALUE));
        // Every stacked drain pushes the expiry out to a full 3600 ticks from now.
        target.getPersistentData().putLong(id.toString(), target.level().getGameTime() + CTHULHU_DRAIN_DURATION_TICKS);
    }

    /**
     * True if either the max-magicule or the max-aura drain is present.
     */
    private boolean hasTimedDrainModifier(LivingEntity target) {
        AttributeInstance maxMp = target.getAttribute(TensuraAttributes.MAX_MAGICULE);
        AttributeInstance maxAura = target.getAttribute(TensuraAttributes.MAX_AURA);
        return (maxMp != null && maxMp.getModifier(CTHULHU_MAX_MAGICULE_DRAIN_ID) != null)
                || (maxAura != null && maxAura.getModifier(CTHULHU_MAX_AURA_DRAIN_ID) != null);
    }

    /**
     * Unconditional removal, used by the shift-clear path; contrast cleanupTimedDrainModifiers,
     * which waits for expiry.
     */
    private static void clearTimedDrainModifiers(LivingEntity target) {
        removeTimedDrainModifier(target, target.getAttribute(TensuraAttributes.MAX_MAGICULE), CTHULHU_MAX_MAGICULE_DRAIN_ID);
        removeTimedDrainModifier(target, target.getAttribute(TensuraAttributes.MAX_AURA), CTHULHU_MAX_AURA_DRAIN_ID);
    }

    /**
     * The expiry key is removed even when the attribute is missing, so no stale deadline is left
     * behind.
     */
    private static void removeTimedDrainModifier(LivingEntity target, AttributeInstance attribute, ResourceLocation id) {
        if (attribute != null) {
            attribute.removeModifier(id);
        }
        target.getPersistentData().remove(id.toString());
    }

    /**
     * Called on every server-side entity tick; each attribute is checked against its own expiry
     * key.
     */
    private static void cleanupTimedDrainModifiers(LivingEntity target) {
        cleanupTimedDrainModifier(target, target.getAttribute(TensuraAttributes.MAX_MAGICULE), CTHULHU_MAX_MAGICULE_DRAIN_ID);
        cleanupTimedDrainModifier(target, target.getAttribute(TensuraAttributes.MAX_AURA), CTHULHU_MAX_AURA_DRAIN_ID);
    }

    /**
     * An entity without the attribute keeps its expiry key, since the early return comes before
     * the key check.
     */
    private static void cleanupTimedDrainModifier(LivingEntity target, AttributeInstance attribute, ResourceLocation id) {
        if (attribute == null) {
            return;
        }
        String expiryKey = id.toString();
        var pd = target.getPersistentData();
        // No expiry key means no Cthulhu drain is tracked, and this is the usual fast exit.
        if (!pd.contains(expiryKey)) {
            return;
        }
        long expiry = pd.getLong(expiryKey);
        // Removal starts only on the tick after the deadline, matching the inclusive comparisons
        // used elsewhere.
        if (target.level().getGameTime() <= expiry) {
            return;
        }
        // The modifier and its key are removed together, so hasTimedDrainModifier and the key stay
        // in step.
        attribute.removeModifier(id);
        pd.remove(expiryKey);
    }

    // ====================================
    //               Helpers
    // ====================================
    private static void applyJealous(LivingEntity target, int duration, int amplifier) {
        // Jealous with particles hidden and the icon shown; the duration varies by caller (30, 60
        // or 80 ticks).
        target.addEffect(new MobEffectInstance(NightmareMobEffects.JEALOUS, duration, amplifier, false, false, true));
    }

    /**
     * Out-of-range indices get the first submode's name, consistent with getInt's 0 default.
     */
    private static String absorptionSubName(int mode) {
        return switch (mode) {
            case ABS_CRUSHING_JEALOUSY -> "Crushing Jealousy";
            case ABS_INFERIOR -> "Inferior";
            case ABS_POWER_SIPHON -> "Power Siphon";
            default -> "Crushing Jealousy";
        };
    }

    /**
     * Falls back to Heat Death for any index outside 0–3.
     */
    private static String fixationSubName(int mode) {
        return switch (mode) {
            case FIX_HEAT_DEATH -> "Heat Death";
            case FIX_COUNTER_FREEZE -> "Counter Freeze";
            case FIX_ETERNAL_WORLD -> "Eternal World";
            case FIX_COMPLETE_FIXATION -> "Complete Fixation";
            default -> "Heat Death";
        };
    }

    /**
     * Falls back to Whiteout Absorb for any index outside 0–3.
     */
    private static String devotionSubName(int mode) {
        return switch (mode) {
            case DEV_WHITEOUT_ABSORB -> "Whiteout Absorb";
            case DEV_ABSOLUTE_STOP -> "Absolute Stop";
            case DEV_SNOW_SHELL -> "Snow Shell";
            case DEV_HYSTERICAL_FESTIVAL -> "Hysterical Festival";
            default -> "Whiteout Absorb";
        };
    }

    // ====================================
    //          Snow Crystal
    // ====================================
    private boolean holdSnowCrystal(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        // Returns true when not in a slot or not a server player, doing nothing in either case.
        if (!isInSlot(entity, instance)) return true;
        if (!(entity instanceof ServerPlayer player)) return true;

        // A heldTicks value of 0 marks the first held tick and starts the hold; later ticks
        // advance it.
        if (heldTicks == 0) {
            CthulhuSnowCrystalHandler.beginHold(player);
        } else {
            CthulhuSnowCrystalHandler.tickHold(player);
        }

        // Grants one mastery point every 40 held ticks, at 40, 80 and so on, never at 0.
        if (heldTicks > 0 && heldTicks % 40 == 0) {
            addMasteryPoint(instance, entity);
        }
        return true;
    }

    // ====================================
    //       Serpent's Jealousy (passive)
    // ====================================
    private void handleSerpentsJealousy(ManasSkillInstance inst, LivingEntity user, LivingEntity target) {
        // Needs the skill in a slot, but not the toggle.
        if (!isInSlot(user, inst)) return;
        // Proceeds when the roll is at or below the chance: a chance of 0.1 fires on about 10% of
        // hits, and 0 fires almost never.
        if (user.getRandom().nextFloat() > cfg().serpentSiphonChance) return;

        // Existence values are read before the drain, so both percentages apply to pre-hit totals.
        IExistence ex = TensuraStorages.getExistenceFrom(target);
        // The percentage is uniform in [0.1%, 2.0%): 0.001 + [0, 1) × 0.019. At 0.5 the draw gives
        // 1.05%.
        double pct = 0.001 + user.getRandom().nextDouble() * 0.019;
        double mpAmount = ex.getMagicule() * pct;
        double auraAmount = ex.getAura() * pct;

        // Gain type NORMAL here, unlike the NORMAL_EXCEED_MAX used by Power Siphon and the
        // festival.
        EnergyHelper.drainEnergy(target, user, mpAmount, false,
                EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NORMAL);
        EnergyHelper.drainEnergy(target, user, auraAmount, false,
                EnergyHelper.DrainType.AURA, EnergyHelper.GainType.NORMAL);
        // The drained amounts also lower the target's max values, stacking and refreshing the
        // 3600-tick expiry.
        applyTimedDrainModifiers(target, mpAmount, auraAmount);

        // A separate roll, so Jealous lands on about half of the hits that drained.
        if (user.getRandom().nextFloat() <= 0.5f) {
            applyJealous(target, 80, 0);
        }
        // Enchant particles on the drained target, spawned from the server.
        TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.ENCHANT, 1.0);
    }

    // ====================================
    //      Crushing Jealousy (toggle)
    // ====================================
    private boolean isCrushingJealousyActive(ManasSkillInstance instance, LivingEntity entity) {
        // The flag persists on the entity, but it only counts while the three-argument isInSlot
        // check with 0 passes.
        return entity.getPersistentData().getBoolean(TAG_CRUSHING) && isInSlot(entity, instance, 0);
    }

    private void toggleCrushingJealousy(ManasSkillInstance instance, LivingEntity entity) {
        // The current state is read through the slot check, so when the slot check fails the press
        // always sets the flag to true.
        boolean active = isCrushingJealousyActive(instance, entity);
        // The flag goes into entity persistent data, not the skill tag, so onForgetSkill and both
        // toggle hooks reset it there.
        entity.getPersistentData().putBoolean(TAG_CRUSHING, !active);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                !active ? SoundEvents.BEACON_ACTIVATE : SoundEvents.BEACON_DEACTIVATE,
                SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    /**
     * Uses current magicule and aura of both sides, read once at the start.
     */
    private boolean handleCrushingJealousyDamage(ManasSkillInstance inst, LivingEntity user, LivingEntity target) {
        IExistence userEx = TensuraStorages.getExistenceFrom(user);
        IExistence targetEx = TensuraStorages.getExistenceFrom(target);

        double userMP = userEx.getMagicule();
        double userAP = userEx.getAura();
        double targetMP = targetEx.getMagicule();
        double targetAP = targetEx.getAura();

        // Both flags can be true at once (target has more magicule, user has more aura); the
        // target branch is checked first and returns, so it wins.
        boolean targetHigher = targetMP > userMP || targetAP > userAP;
        boolean userHigher = userMP > targetMP || userAP > targetAP;

        // Marks the target as Envied and drains one resource picked by coin flip, with the
        // max-value modifier applied only to that resource.
        if (targetHigher) {
            target.addEffect(new MobEffectInstance(NightmareMobEffects.ENVIED, cfg().enviedDuration, 0, false, false, true));
            double pct = cfg().enviedDrainPercent;
            // Magicule or aura with equal odds; the amount is the configured share of the target's
            // current value.
            boolean drainMP = user.getRandom().nextBoolean();
            if (drainMP) {
                double amount = targetEx.getMagicule() * pct;
                EnergyHelper.drainEnergy(target, user, amount, false,
                        EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NORMAL);
                applyTimedDrainModifiers(target, amount, 0);
            } else {
                double amount = targetEx.getAura() * pct;
                EnergyHelper.drainEnergy(target, user, amount, false,
                        EnergyHelper.DrainType.AURA, EnergyHelper.GainType.NORMAL);
                applyTimedDrainModifiers(target, 0, amount);
            }
            // Only this branch returns true.
            return true;
        }
        // Reached only when the target is not higher in either resource. With equal values neither
        // flag is set and no effect is applied.
        if (userHigher) {
            // The config level is converted to an amplifier by subtracting 1, as with Luck.
            target.addEffect(new MobEffectInstance(NightmareMobEffects.STOLEN_LUCK, cfg().stolenLuckDuration, cfg().stolenLuckLevel - 1, false, false, true));
        }
        return false;
    }

    // ====================================
    //              Util
    // ====================================
    private static boolean isPurgeEffect(Holder<MobEffect> type) {
        // Matches the effect's registry id string against the config purge list. A holder without
        // a registry key is never purged.
        return type.unwrapKey()
                .map(k -> cfg().CthulhuEffectPurge.contains(k.location().toString()))
                .orElse(false);
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Applies the same ego-cost adjustment as the purge cost to the parent's per-mode magicule
        // cost.
        return EgoSkillCostHelper.applyEgoUltimateCost(
                entity, this, super.getMagiculeCost(entity, instance, mode));
    }

}
