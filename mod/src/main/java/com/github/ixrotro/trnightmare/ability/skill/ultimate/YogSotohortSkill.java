/*
 * Defines a toggleable ultimate skill with five modes, each offering sub-abilities that a sneaking
 * key press cycles through; the selected index and a per-mode learnt bitmask are both kept in the
 * skill instance's tag. A plain press goes from onPressed to the cast method for the current mode,
 * which dispatches on the selected sub-ability, while channelled sub-abilities run through onHeld
 * and are finished or reset in onRelease. On the server, onTick keeps the passive parts in step
 * every tick: the Severance coating modifier, the list of imprisoned targets being drained, the
 * regeneration modifiers, hero boons, the Hope Gift effect and the fast ticker for Fortitude. The
 * damage, touch and death hooks add EP-based immunity to magic and skill damage, magicule seizing,
 * Fortitude life drain and a savepoint rewind. The acquiring and learning methods gate the skill
 * behind gamerules, config, an ownership registry and an EP requirement, and they roll which
 * sub-abilities are learnt.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.ability.skill.unique.DominatorHelper;
import com.github.ixrotro.trnightmare.ability.skill.unique.TimeTravelerHelper;
import com.github.ixrotro.trnightmare.compat.OwnershipCompatHelper;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.event.FastSkillTicker;
import com.github.ixrotro.trnightmare.event.SpacetimeDominationTimeHandler;
import com.github.ixrotro.trnightmare.feature.dragon.TrulyGodClassOwnership;
import com.github.ixrotro.trnightmare.feature.truehero.TrueHeroCharismaHelper;
import com.github.ixrotro.trnightmare.feature.truehero.TrueHeroHandler;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.util.AngelSummonChannelHelper;
import com.github.ixrotro.trnightmare.util.AngelSummonHelper;
import com.github.ixrotro.trnightmare.util.CastleGuardHelper;
import com.github.ixrotro.trnightmare.util.KingsAuthorityHelper;
import com.github.ixrotro.trnightmare.util.SkillHeldChannelHelper;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.extra.HakiSkill;
import io.github.manasmods.tensura.ability.skill.extra.HeroHakiSkill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.data.TensuraEntityTags;
import io.github.manasmods.tensura.data.TensuraSkillTags;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.entity.projectile.magic.SeveranceCutterProjectile;
import io.github.manasmods.tensura.entity.template.subclass.ISubordinate;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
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
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.NotNull;

/**
 * Implements FastTicking so that onTick can hand the instance to FastSkillTicker.start while
 * Fortitude is selected; the ticker then calls onFastTick, whose return value reports whether
 * Fortitude is still active.
 */
public class YogSotohortSkill extends UltimateSkill implements FastSkillTicker.FastTicking {

    /**
     * Mode indices 0 to 4 serve three purposes: they are the values nextMode cycles through, the
     * cooldown slots passed to setCoolDown and onCoolDown, and the numeric suffix appended to the
     * per-mode tag keys.
     */
    public static final int MODE_USURPING = 0;
    public static final int MODE_ABSOLUTE = 1;
    public static final int MODE_COURAGE = 2;
    public static final int MODE_JUSTICE = 3;
    public static final int MODE_HOPE = 4;
    /**
     * Returned by getModes, so it also bounds the loop in setAllModeCooldown that puts the same
     * cooldown on every mode.
     */
    public static final int TOTAL_MODES = 5;

    // Sub-ability indices per mode
    private static final int SUB_ROB = 0;
    private static final int SUB_COPY = 1;
    private static final int SUB_TAKEOVER = 2;

    /**
     * Absolute sub-abilities reuse indices 0 to 2; each mode's indices double as bit positions in
     * that mode's learnt mask.
     */
    private static final int SUB_SEVERANCE = 0;
    private static final int SUB_PRISON = 1;
    private static final int SUB_TIME_STOP = 2;

    /**
     * Courage sub-abilities; Hero Haki is channelled through onHeld, the other two act on a single
     * press.
     */
    private static final int SUB_HERO_HAKI = 0;
    private static final int SUB_HERO_CHARISMA = 1;
    private static final int SUB_LUCKY_FIELD = 2;

    /**
     * Justice is the only mode with four sub-abilities, which is why getMaxSubAbility returns 4
     * for it and onLearnSkill rolls its mask from four candidates.
     */
    private static final int SUB_CASTLE_GUARD = 0;
    private static final int SUB_ARMAGEDDON = 1;
    private static final int SUB_REGALIA = 2;
    private static final int SUB_ULTIMATE_DOMINION = 3;

    /**
     * Hope sub-abilities; Fortitude is passive and Reconstruction is channelled, so only Empower
     * does anything on a plain press.
     */
    private static final int SUB_EMPOWER = 0;
    private static final int SUB_FORTITUDE = 1;
    private static final int SUB_RECONSTRUCTION = 2;

    /**
     * Fixed id of the attack damage modifier added by applyAbsoluteCoating; because the id never
     * changes, re-adding it each tick replaces the old modifier instead of stacking a new one, and
     * removeAbsoluteCoating can find it by id.
     */
    private static final ResourceLocation COATING_DAMAGE =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "yog_sotohort_coating_damage");
    /**
     * Key of a list of compound entries, each holding a Target UUID and an End game time;
     * applyPrison appends to it and tickPrisons rebuilds it every tick.
     */
    private static final String TAG_PRISONS = "YogSotohortPrisons";

    /**
     * The mode number is appended to form the real key, so Justice's selection is stored under
     * this prefix followed by 3; a missing key reads as index 0.
     */
    private static final String TAG_SUB_ABILITY = "yogSotohortSubAbility";
    /**
     * Prefix for a per-mode bitmask of learnt sub-abilities, with bit n set when sub-ability n is
     * learnt; for example, a value of 5 (binary 101) means indices 0 and 2 are learnt.
     */
    private static final String TAG_LEARNT_SUBS = "yogSotohortLearntSubs";
    /**
     * Game time of the last successful magicule seize; onTouchEntity compares it with
     * SEIZE_COOLDOWN_TICKS, so a seize at tick 1000 blocks the next one until tick 1010.
     */
    private static final String TAG_LAST_SEIZE_TICK = "YogSotohortLastSeizeTick";
    private static final int SEIZE_COOLDOWN_TICKS = 10; // minimum ticks between magicule seizes on touch

    /**
     * Channel lengths in ticks at 20 ticks per second, compared directly against heldTicks in
     * onHeld; Regalia drops from 1200 to 600 ticks once mastered.
     */
    private static final int ARMA_HOLD = 20 * 20;           // 20s channel
    private static final int ARMA_HOLD_MASTERED = 20 * 20;
    private static final int REGALIA_HOLD = 20 * 60;        // 60s channel
    private static final int REGALIA_HOLD_MASTERED = 20 * 30;

    /**
     * Tag keys under which SkillHeldChannelHelper tracks channel progress; they are reset when a
     * channel completes and on every Justice release.
     */
    private static final String TAG_ARMA_HELD = "yogSotohortArmaHeld";
    private static final String TAG_REGALIA_HELD = "yogSotohortRegaliaHeld";

    /**
     * Fixed ids for the two regeneration modifiers of tickNaturalDomain, added once while the
     * skill sits in a preset slot and removed when it leaves every slot.
     */
    private static final ResourceLocation NATURAL_AURA =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "yog_sotohort_natural_aura");
    private static final ResourceLocation NATURAL_SHP =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "yog_sotohort_natural_shp");

    /**
     * Default section used whenever the registry has no config or the config lacks a YogSotohort
     * section, so cfg() never returns null.
     */
    private static final NightmareUltSkillConfig.YogSotohort FALLBACK =
            new NightmareUltSkillConfig.YogSotohort();

    /**
     * Looked up on every call rather than cached, so each caller reads whatever config the
     * registry currently holds.
     */
    private static NightmareUltSkillConfig.YogSotohort cfg() {
        NightmareUltSkillConfig root =
                ConfigRegistry.getConfig(NightmareUltSkillConfig.class);
        return (root != null && root.YogSotohort != null) ? root.YogSotohort : FALLBACK;
    }

    private static final ResourceLocation ICON = ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/ultimate/yog_sotohort.png");

    @Override
    public ResourceLocation getSkillIcon() {
        return ICON;
    }

    public YogSotohortSkill() {
        super(SkillType.ULTIMATE);
    }

    /**
     * Hands back the YogSotohort section itself, which getMaxMastery then reads for its mastery
     * cap.
     */
    @Override
    @NotNull
    public NightmareUltSkillConfig.Default DefaultConfig() {
        return cfg();
    }

    @Override
    public int getMaxMastery() {
        return DefaultConfig().masteryGenericUlt;
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return cfg().mpAcquirement;
    }

    /**
     * Toggling is always allowed; the toggle state decides whether onTick applies or removes the
     * coating and whether the Hope Gift is handed out.
     */
    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return TOTAL_MODES;
    }

    /**
     * Wraps at both ends: forward from Hope (4) goes to Usurping (0), reverse from Usurping goes
     * to Hope, and every other mode steps by one.
     */
    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        if (reverse) return mode == MODE_USURPING ? MODE_HOPE : mode - 1;
        return mode == MODE_HOPE ? MODE_USURPING : mode + 1;
    }

    /**
     * Translation keys per mode; any index outside 0 to 4 gets the literal "unknown", which
     * getModeName then uses as a translation key.
     */
    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_USURPING -> "trnightmare.skill.yog_sotohort.mode.usurping";
            case MODE_ABSOLUTE -> "trnightmare.skill.yog_sotohort.mode.absolute";
            case MODE_COURAGE -> "trnightmare.skill.yog_sotohort.mode.courage";
            case MODE_JUSTICE -> "trnightmare.skill.yog_sotohort.mode.justice";
            case MODE_HOPE -> "trnightmare.skill.yog_sotohort.mode.hope";
            default -> "unknown";
        };
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return Component.translatable(this.getModeId(instance, mode));
    }

    /**
     * Only Usurping and Absolute carry a base magicule cost here; every other mode reports 0.
     * Infinity Prison and Time Stop drain their own, larger amounts directly with drainEnergy.
     */
    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_USURPING -> cfg().usurpingRobberyMpCost;
            case MODE_ABSOLUTE -> cfg().absoluteProjectileMpCost;   // infinity prison checks its own much higher cost
            default -> 0.0;
        };
    }

    /**
     * Because onPressed returns right after cycling whenever the entity is sneaking, a press that
     * slips past the cooldown this way never casts anything.
     */
    @Override
    public boolean canIgnoreCoolDown(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Sneak+key bypasses cooldown -> sub-ability cycling.
        return entity.isShiftKeyDown();
    }

    /**
     * onTick repeats the same apply and remove calls every tick according to the toggle state, so
     * the coating follows the toggle even between these hooks.
     */
    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        applyAbsoluteCoating(instance, entity);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        removeAbsoluteCoating(entity);
    }

    /**
     * Ticks while the skill is toggled or equipped in a slot, so a toggled skill outside any slot
     * still keeps its coating and Hope Gift and still runs the domain cleanup.
     */
    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return instance.isToggled() || this.isInSlot(entity, instance);
    }

    /**
     * Player-only steps (granting Spacetime Manipulation, draining prisons, hero boons) run only
     * for ServerPlayer entities; the coating, Castle Guard, Fortitude ticker and natural domain
     * steps run for any living owner.
     */
    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // All the state kept here (attribute modifiers, tag lists, effects) is changed on the
        // server only.
        if (entity.level().isClientSide()) return;
        if (entity instanceof ServerPlayer sp) {
            grantSpacetimeManipulation(sp);
            tickPrisons(instance, sp);
        }
        // Re-applied every tick: the Severance Blade effect lasts 300 ticks, so refreshing it
        // keeps it from running out while the skill stays toggled.
        if (instance.isToggled()) applyAbsoluteCoating(instance, entity);
        else removeAbsoluteCoating(entity);
        CastleGuardHelper.tickInSlot(instance, entity, MODE_JUSTICE);
        if (entity instanceof ServerPlayer sp) {
            // Hero boons exist only while the skill is in a slot; leaving the slot clears them on
            // the next tick, even if the skill is still toggled.
            if (this.isInSlot(entity, instance)) {
                TrueHeroHandler.tickHeroBoons(sp);
            } else {
                TrueHeroHandler.clearHeroBoons(sp);
            }
            TrueHeroHandler.tickPlayer(sp, instance);
        }
        // Started on every tick that Fortitude is selected in the Hope slot; onFastTick returns
        // false once that stops being true.
        if (isFortitudeActive(instance, entity)) FastSkillTicker.start(entity, this);
        tickNaturalDomain(instance, entity);
        if (instance.isToggled()) applyHopeGift(entity);
    }

    /**
     * Usurping's passive magicule seize on touch: it never cancels anything, because every path
     * returns true.
     */
    public boolean onTouchEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target,
                                 DamageSource source, Changeable<Float> amount) {
        if (this.isInSlot(owner, instance, MODE_USURPING)) {
            // A coin flip skips about half of all touches before the cooldown is even read.
            if (owner.getRandom().nextBoolean()) return true;
            long now = owner.level().getGameTime();
            CompoundTag tag = instance.getOrCreateTag();
            // getLong yields 0 for a missing key, so the first touch passes as long as the game
            // time is at least 10.
            if (now - tag.getLong(TAG_LAST_SEIZE_TICK) < SEIZE_COOLDOWN_TICKS) return true;
            // The cooldown tick is recorded only when the drain succeeds and the owner is a
            // Player, so a non-player owner is limited only by the coin flip.
            if (EnergyHelper.drainEnergy(target, owner, 0.05, true, EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NORMAL)
                    && owner instanceof Player seizer) {
                tag.putLong(TAG_LAST_SEIZE_TICK, now);
                instance.markDirty();
                seizer.playNotifySound(TensuraSoundEvents.ENERGY_DRAIN.get(), SoundSource.PLAYERS, 0.5F, 1.0F);
            }
            return true;
        }
        return true;
    }

    /**
     * Presses are handled only on the server and only for players, and only when this skill sits
     * in the slot for the mode being pressed.
     */
    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity.level().isClientSide() || !(entity instanceof Player player)) return;
        if (!this.isInSlot(entity, instance, mode)) return;

        // Sneaking turns the press into sub-ability cycling and never casts; canIgnoreCoolDown
        // lets this happen even during cooldown.
        if (entity.isShiftKeyDown()) {
            cycleSubAbility(instance, player, mode);
            return;
        }

        switch (mode) {
            case MODE_USURPING -> castUsurping(instance, entity);
            case MODE_ABSOLUTE -> castAbsolute(instance, entity);
            case MODE_COURAGE -> castCourage(instance, (ServerPlayer) player);
            case MODE_JUSTICE -> castJustice(instance, entity);
            case MODE_HOPE -> castHope(instance, entity);
        }
    }

    /**
     * Each branch returns false when its channel completes or can no longer continue, and true to
     * keep holding; any mode and sub-ability not matched here just keeps holding with no effect.
     */
    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (entity.level().isClientSide()) return true;

        // Unlike onPressed, this only requires the skill to be in some slot, not in the slot for
        // this mode.
        if (!this.isInSlot(entity, instance)) return false;

        int active = getSubAbility(instance, mode);

        // For Hero Haki, energy is checked once a second (every 20 ticks) and a mastery point is
        // added every 100 ticks after the first tick; the haki helper's own result decides whether
        // the hold continues.
        if (mode == MODE_COURAGE && active == SUB_HERO_HAKI) {
            // Hero Haki: hold to charge + activate HeroHakiSkill effect
            if (heldTicks % 20 == 0 && EnergyHelper.isOutOfEnergy(entity, instance, mode)) return false;
            if (heldTicks % 100 == 0 && heldTicks > 0) instance.addMasteryPoint(entity);

            return HeroHakiSkill.activateHeroHaki(instance, entity, mode, heldTicks, this);
        }

        // Armageddon opens the angel channel on the first held tick and advances it and the summon
        // circle on every tick; for example, an unmastered hold reaches 400 ticks and then summons
        // 3 knights with 500 HP each.
        if (mode == MODE_JUSTICE && active == SUB_ARMAGEDDON) {
            if (heldTicks == 0) AngelSummonChannelHelper.begin(entity);
            AngelSummonChannelHelper.tick(entity);
            AngelSummonHelper.castSummonCircle(instance, entity, heldTicks, mode);
            int required = instance.isMastered(entity) ? ARMA_HOLD_MASTERED : ARMA_HOLD;
            if (entity instanceof Player chPlayer) SkillHeldChannelHelper.tickChannel(chPlayer, instance, heldTicks, required, TAG_ARMA_HELD);
            // On completion it sets a 300 Justice cooldown and clears the progress tag, and
            // returning false ends the hold so the summon fires only once.
            if (heldTicks >= required) {
                int count = instance.isMastered(entity) ? 6 : 3;
                float hp = instance.isMastered(entity) ? 1000.0F : 500.0F;
                AngelSummonHelper.summonAngelKnights(entity, instance, count, hp, true);
                instance.setCoolDown(300, MODE_JUSTICE);
                SkillHeldChannelHelper.reset(instance, TAG_ARMA_HELD);
                instance.markDirty();
                return false;
            }
            return true;
        }

        // Regalia needs a target within 8 blocks on every tick; while nothing is targeted the hold
        // keeps going without advancing the progress display, but heldTicks still climbs.
        if (mode == MODE_JUSTICE && active == SUB_REGALIA) {
            int required = instance.isMastered(entity) ? REGALIA_HOLD_MASTERED : REGALIA_HOLD;
            LivingEntity target = ObjectSelectionHelper.getTargetingEntity(entity, 8.0D, false);
            if (target == null) return true;
            if (entity instanceof Player chPlayer) SkillHeldChannelHelper.tickChannel(chPlayer, instance, heldTicks, required, TAG_REGALIA_HELD);
            // Completion is checked only while a target is in view and the holder is a player; a
            // failed dominate attempt still ends the hold, but sets no cooldown, and the progress
            // is cleared on release.
            if (heldTicks >= required && entity instanceof Player player) {
                if (KingsAuthorityHelper.tryDominate(player, target, 1.2D, 100 * 60, true)) {
                    instance.addMasteryPoint(entity);
                    instance.setCoolDown(180, MODE_JUSTICE);
                    SkillHeldChannelHelper.reset(instance, TAG_REGALIA_HELD);
                    instance.markDirty();
                    entity.level().playSound(null, entity.blockPosition(),
                            SoundEvents.ZOMBIE_VILLAGER_CURE, SoundSource.PLAYERS, 1.0F, 1.0F);
                }
                return false;
            }
            return true;
        }

        // Reconstruction ends at once while Hope is on cooldown, so releasing and holding again
        // right away does nothing until the cooldown set in onRelease has passed.
        if (mode == MODE_HOPE && active == SUB_RECONSTRUCTION) {
            if (instance.onCoolDown(MODE_HOPE)) return false;
            // Heals once a second, skipping tick 0; for example, a 60-tick hold heals at ticks 20,
            // 40 and 60, for 150 HP and 150 spiritual health in total.
            if (heldTicks > 0 && heldTicks % 20 == 0) {
                entity.heal(50.0F);
                io.github.manasmods.tensura.storage.ep.IExistence ex =
                        io.github.manasmods.tensura.storage.TensuraStorages.getExistenceFrom(entity);
                ex.setSpiritualHealth(ex.getSpiritualHealth() + 50.0D);
            }
            return true;
        }
        return true;
    }

    /**
     * Finishes channels: it starts the Hero Haki cooldown, closes the Justice channels and starts
     * the Reconstruction cooldown.
     */
    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        if (entity.level().isClientSide()) return;

        int active = getSubAbility(instance, mode);

        // A movement-speed modifier with this id serves as the marker that the haki really
        // switched on; without it the release returns early and sets no cooldown.
        if (mode == MODE_COURAGE && active == SUB_HERO_HAKI) {
            // Only start the cooldown if the haki was actually active.
            if (!hasAttributeApplied(entity, Attributes.MOVEMENT_SPEED,
                    ResourceLocation.fromNamespaceAndPath("trnightmare", "yog_sotohort_haki"))) return;
            instance.setCoolDown(instance.isMastered(entity)
                    ? HakiSkill.CONFIG.cooldownMastered
                    : HakiSkill.CONFIG.cooldown, mode);
        }

        // Every Justice release, whatever the sub-ability, ends the angel channel and clears both
        // progress tags, so an unfinished Armageddon or Regalia hold never carries over to the
        // next one.
        if (mode == MODE_JUSTICE) { AngelSummonChannelHelper.end(entity); SkillHeldChannelHelper.reset(instance, TAG_ARMA_HELD); SkillHeldChannelHelper.reset(instance, TAG_REGALIA_HELD); }
        // Only a hold that lasted past its first tick starts the cooldown, so a bare tap on
        // Reconstruction costs nothing.
        if (mode == MODE_HOPE && active == SUB_RECONSTRUCTION && heldTicks > 0) {
            // Counts cooldown starting from when you release
            instance.setCoolDown(5, MODE_HOPE);
            instance.markDirty();
        }
    }

    /**
     * Steps forward from the stored index, wrapping around and skipping sub-abilities that aren't
     * learnt. For example, with a Courage mask of 5 and index 0 stored, the next candidate 1 isn't
     * learnt, so it moves on to 2 after one attempt. If the stored index is the only learnt one,
     * the search wraps back round to it.
     */
    private void cycleSubAbility(ManasSkillInstance instance, Player player, int mode) {
        CompoundTag tag = instance.getOrCreateTag();
        String key = TAG_SUB_ABILITY + mode;
        int current = tag.getInt(key);
        int maxSub = getMaxSubAbility(instance, mode);
        // The non-zero default in getMaxSubAbility keeps this modulo from dividing by zero for an
        // unknown mode.
        int next = (current + 1) % maxSub;
        int attempts = 0;
        // Only learnt sub-abilities can equip
        while (!isSubAbilityLearnt(instance, mode, next) && attempts < maxSub) {
            next = (next + 1) % maxSub;
            attempts++;
        }
        // The attempts counter reaches maxSub only when no index at all is learnt, which is the
        // only case that shows the red message and leaves the stored index unchanged.
        if (attempts >= maxSub) {
            player.displayClientMessage(Component.translatable(
                    "trnightmare.skill.yog_sotohort.no_sub_abilities")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        // The new index is stored before markDirty, so onPressed and onHeld pick it up on the next
        // use.
        tag.putInt(key, next);
        instance.markDirty();
        Component subName = getSubAbilityName(mode, next);
        player.displayClientMessage(Component.translatable(
                "trnightmare.skill.yog_sotohort.mode_switched",
                Component.translatable(this.getModeId(instance, mode)).withStyle(ChatFormatting.LIGHT_PURPLE),
                subName)
                .withStyle(ChatFormatting.LIGHT_PURPLE), true);
    }

    /**
     * The counts match the SUB_ constants for each mode and also set the width of the learnt masks
     * written in onLearnSkill.
     */
    private int getMaxSubAbility(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_USURPING -> 3;
            case MODE_ABSOLUTE -> 3;
            case MODE_COURAGE -> 3;
            case MODE_JUSTICE -> 4;
            case MODE_HOPE -> 3;
            default -> 1;
        };
    }

    /**
     * Builds the aqua display name shown in the mode-switch message; an unknown mode or index
     * yields an empty component instead of a missing translation key.
     */
    private Component getSubAbilityName(int mode, int sub) {
        String key = switch (mode) {
            case MODE_USURPING -> switch (sub) {
                case SUB_ROB -> "trnightmare.skill.yog_sotohort.sub.usurping.rob";
                case SUB_COPY -> "trnightmare.skill.yog_sotohort.sub.usurping.copy";
                case SUB_TAKEOVER -> "trnightmare.skill.yog_sotohort.sub.usurping.takeover";
                default -> "";
            };
            case MODE_ABSOLUTE -> switch (sub) {
                case SUB_SEVERANCE -> "trnightmare.skill.yog_sotohort.sub.absolute.severance";
                case SUB_PRISON -> "trnightmare.skill.yog_sotohort.sub.absolute.prison";
                case SUB_TIME_STOP -> "trnightmare.skill.yog_sotohort.sub.absolute.time_stop";
                default -> "";
            };
            case MODE_COURAGE -> switch (sub) {
                case SUB_HERO_HAKI -> "trnightmare.skill.yog_sotohort.sub.courage.hero_haki";
                case SUB_HERO_CHARISMA -> "trnightmare.skill.yog_sotohort.sub.courage.hero_charisma";
                case SUB_LUCKY_FIELD -> "trnightmare.skill.yog_sotohort.sub.courage.lucky_field";
                default -> "";
            };
            case MODE_JUSTICE -> switch (sub) {
                case SUB_CASTLE_GUARD -> "trnightmare.skill.yog_sotohort.sub.justice.castle_guard";
                case SUB_ARMAGEDDON -> "trnightmare.skill.yog_sotohort.sub.justice.armageddon";
                case SUB_REGALIA -> "trnightmare.skill.yog_sotohort.sub.justice.regalia";
                case SUB_ULTIMATE_DOMINION -> "trnightmare.skill.yog_sotohort.sub.justice.ultimate_dominion";
                default -> "";
            };
            case MODE_HOPE -> switch (sub) {
                case SUB_EMPOWER -> "trnightmare.skill.yog_sotohort.sub.hope.empower";
                case SUB_FORTITUDE -> "trnightmare.skill.yog_sotohort.sub.hope.fortitude";
                case SUB_RECONSTRUCTION -> "trnightmare.skill.yog_sotohort.sub.hope.reconstruction";
                default -> "";
            };
            default -> "";
        };
        if (key.isEmpty()) return Component.empty();
        return Component.translatable(key).withStyle(ChatFormatting.AQUA);
    }

    /**
     * Every cast method switches on this result; -1, returned when nothing is learnt, matches no
     * case, so presses in that mode do nothing.
     */
    private int getSubAbility(ManasSkillInstance instance, int mode) {
        // Returns the stored index if learnt, else the first learnt index, else -1.
        int stored = instance.getOrCreateTag().getInt(TAG_SUB_ABILITY + mode);
        // A stored index is trusted only while it is still learnt; otherwise the lowest learnt
        // index is used, but it is not written back to the tag.
        if (isSubAbilityLearnt(instance, mode, stored)) return stored;
        for (int i = 0; i < getMaxSubAbility(instance, mode); i++) {
            if (isSubAbilityLearnt(instance, mode, i)) return i;
        }
        return -1;
    }

    /**
     * Usurping and Absolute answer true for every index without reading the tag.
     */
    private boolean isSubAbilityLearnt(ManasSkillInstance instance, int mode, int sub) {
        if (mode == MODE_USURPING || mode == MODE_ABSOLUTE) return true; // always unlocked
        CompoundTag tag = instance.getOrCreateTag();
        String key = TAG_LEARNT_SUBS + mode;
        // When a mode has no mask in the tag, every sub-ability counts as learnt.
        if (!tag.contains(key)) return true;
        int learnt = tag.getInt(key);
        // Tests bit sub of the mask; for example, a mask of 6 (binary 110) gives false for index 0
        // and true for indices 1 and 2.
        return (learnt & (1 << sub)) != 0;
    }

    // ============================================================
    // USURPING — Rob, Copy, Takeover
    // ============================================================

    private void castUsurping(ManasSkillInstance instance, LivingEntity entity) {
        // An index of -1 or one outside the three cases falls through the switch without casting.
        int sub = getSubAbility(instance, MODE_USURPING);
        switch (sub) {
            case SUB_ROB -> castRob(instance, entity);
            case SUB_COPY -> castCopy(instance, entity);
            case SUB_TAKEOVER -> castTakeover(instance, entity);
        }
    }

    /** Robbery: plunders a random skill from the targeted entity. */
    private void castRob(ManasSkillInstance instance, LivingEntity entity) {
        // Rob checks energy, then looks for a living target within 10 blocks; without one it
        // returns with no cooldown and no message.
        if (EnergyHelper.isOutOfEnergy(entity, instance, MODE_USURPING)) return;
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(entity, 10.0D, false);
        if (target == null || !target.isAlive()) return;
        // Invulnerable players, such as those in creative mode, are skipped silently; tagged
        // entities and anti-skill users get the red not-allowed message instead.
        if (target instanceof Player p && p.getAbilities().invulnerable) return;
        if (YogSotohortSkill.canBypassRob(target)) {
            entity.sendSystemMessage(Component.translatable("tensura.targeting.not_allowed").withStyle(ChatFormatting.RED));
            return;
        }

        entity.swing(InteractionHand.MAIN_HAND, true);
        // The roll is 0 to 99 and fails when it is above the chance; with 50, rolls 51 to 99 fail,
        // so 51 of 100 rolls succeed.
        double chance = instance.isMastered(entity) ? 80.0 : 50.0;
        if (entity.getRandom().nextInt(100) > chance) { failCast(entity); return; }

        // Pick a robbable skill from the target.
        List<ManasSkillInstance> collection = SkillAPI.getSkillsFrom(target).getLearnedSkills()
                .stream().filter(this::canYogRob).toList();
        // If the target has nothing that canYogRob accepts, the cast fails before any cooldown is
        // set.
        if (collection.isEmpty()) { failCast(entity); return; }
        // The skill is picked with the target's random source from the filtered list.
        ManasSkill skill = collection.get(target.getRandom().nextInt(collection.size())).getSkill();

        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        // The gamerule decides whether the target loses the skill; it is also passed to the
        // plunder event, which can veto the theft or swap in a different skill through the
        // Changeable.
        boolean skillSteal = TensuraGameRules.canStealSkill(entity.level());

        // A skill the caster doesn't own yet is learnt as a fresh instance at half its max
        // mastery, using this instance's remove time.
        if (storage.getSkill(skill).isEmpty()) {
            Changeable<ManasSkill> changeable = Changeable.of(skill);
            if (!TensuraSkillEvents.SKILL_PLUNDER.invoker().plunder(target, entity, skillSteal, changeable).isFalse()) {
                TensuraSkillInstance copy = new TensuraSkillInstance(changeable.get());
                copy.setMastery(copy.getMaxMastery() * 0.5D);
                if (!SkillHelper.learnSkill(entity, copy, instance.getRemoveTime())) {
                    failCast(entity);
                    return;
                }
                // Only when skill stealing is on does the target get a message and forget the
                // skill; otherwise the rob acts as a copy.
                if (skillSteal) {
                    target.sendSystemMessage(Component.translatable(
                            "tensura.skill.forget.stolen", changeable.get().getChatDisplayName(true), entity.getName()));
                    SkillAPI.getSkillsFrom(target).forgetSkill(changeable.get());
                }
                entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                        SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 1.0F, 1.0F);
            }
        } else {
            // A skill the caster already owns is raised to half its max mastery; for example, with
            // a max of 100, a mastery of 30 becomes 50, while a mastery of 60 fails the cast
            // before any cooldown.
            Changeable<ManasSkill> changeable = Changeable.of(skill);
            if (!TensuraSkillEvents.SKILL_PLUNDER.invoker().plunder(target, entity, skillSteal, changeable).isFalse()) {
                ManasSkillInstance copy = storage.getSkill(changeable.get()).get();
                double newMastery = copy.getMaxMastery() * 0.5D;
                if (copy.getMastery() >= newMastery) { failCast(entity); return; }
                copy.setMastery(newMastery);
                if (skillSteal) {
                    target.sendSystemMessage(Component.translatable(
                            "tensura.skill.forget.stolen", changeable.get().getChatDisplayName(true), entity.getName()));
                    SkillAPI.getSkillsFrom(target).forgetSkill(changeable.get());
                }
                entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                        SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 1.0F, 1.0F);
            }
        }

        // Also reached when the plunder event vetoes, so a vetoed rob still costs the 12 cooldown
        // and marks the target as hurt by the caster.
        instance.setCoolDown(12, MODE_USURPING);
        instance.addMasteryPoint(entity);
        TensuraDamageHelper.markHurt(target, entity);
    }

    // Whether the skill can be robbed
    private boolean canYogRob(ManasSkillInstance skillInst) {
        // Temporary skills, skills with negative mastery and skills tagged against plundering are
        // never robbed.
        if (skillInst.isTemporarySkill() || skillInst.getMastery() < 0) return false;
        if (skillInst.is(TensuraSkillTags.NO_PLUNDERING)) return false;
        ManasSkill ms = skillInst.getSkill();
        // Skill subclasses are judged only by type: Common, Extra, Intrinsic and Unique pass, and
        // Resistance and Ultimate are refused. Other ManasSkills pass only when tagged as copiable
        // magic.
        if (ms instanceof Skill s) {
            SkillType type = s.getType();
            return type == SkillType.COMMON || type == SkillType.EXTRA
                    || type == SkillType.INTRINSIC || type == SkillType.UNIQUE;
        }
        return skillInst.is(TensuraSkillTags.COPIABLE_MAGIC);
    }

    /** Copy: copies a random skill from the target without removing it. */
    private void castCopy(ManasSkillInstance instance, LivingEntity entity) {
        // Copy leaves the target's skills alone and has no invulnerability or anti-skill checks;
        // it succeeds on 60 or fewer of 100 rolls, or 90 or fewer once mastered.
        if (EnergyHelper.isOutOfEnergy(entity, instance, MODE_USURPING)) return;
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(entity, 10.0D, false);
        if (target == null || !target.isAlive()) return;

        entity.swing(InteractionHand.MAIN_HAND, true);
        double chance = instance.isMastered(entity) ? 90.0 : 60.0;
        if (entity.getRandom().nextInt(100) > chance) { failCast(entity); return; }

        // Cooldown and mastery are applied only when a skill was actually gained or raised.
        if (yogCopyRandomSkill(instance, entity, target)) {
            instance.addMasteryPoint(entity);
            instance.setCoolDown(6, MODE_USURPING);
        }
    }

    /**
     * Passes false as the steal flag to the plunder event, so the target keeps its skill; returns
     * true only when a skill was learnt or its mastery raised.
     */
    private boolean yogCopyRandomSkill(ManasSkillInstance instance, LivingEntity entity, LivingEntity target) {
        List<ManasSkillInstance> collection = SkillAPI.getSkillsFrom(target).getLearnedSkills()
                .stream().filter(this::canYogCopy).toList();
        if (collection.isEmpty()) { failCast(entity); return false; }
        ManasSkill skill = collection.get(target.getRandom().nextInt(collection.size())).getSkill();

        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        if (storage.getSkill(skill).isEmpty()) {
            Changeable<ManasSkill> changeable = Changeable.of(skill);
            // An event veto returns false without the fail sound or message, unlike the other
            // failure paths here.
            if (TensuraSkillEvents.SKILL_PLUNDER.invoker().plunder(target, entity, false, changeable).isFalse()) return false;
            TensuraSkillInstance copy = new TensuraSkillInstance(changeable.get());
            copy.setMastery(copy.getMaxMastery() * 0.5D);
            if (SkillHelper.learnSkill(entity, copy, instance.getRemoveTime())) {
                entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                        SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 1.0F, 1.0F);
                return true;
            }
        } else {
            // An owned skill is raised to half its max mastery only when it is below that; at or
            // above half, the method falls through to the fail path.
            ManasSkillInstance copy = storage.getSkill(skill).get();
            double newMastery = copy.getMaxMastery() * 0.5D;
            if (copy.getMastery() < newMastery) {
                copy.setMastery(newMastery);
                entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                        SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 1.0F, 1.0F);
                return true;
            }
        }
        failCast(entity);
        return false;
    }

    // Whether the skill can be copied
    private boolean canYogCopy(ManasSkillInstance skillInst) {
        // Same rules as canYogRob, except that Resistance and Ultimate skills may also be copied.
        if (skillInst.isTemporarySkill() || skillInst.getMastery() < 0) return false;
        if (skillInst.is(TensuraSkillTags.NO_PLUNDERING)) return false;
        ManasSkill ms = skillInst.getSkill();
        if (ms instanceof Skill s) {
            SkillType type = s.getType();
            return type == SkillType.COMMON || type == SkillType.EXTRA
                    || type == SkillType.INTRINSIC || type == SkillType.RESISTANCE
                    || type == SkillType.UNIQUE || type == SkillType.ULTIMATE;
        }
        return skillInst.is(TensuraSkillTags.COPIABLE_MAGIC);
    }

    /**
     * Takeover looks for a living target within 10 blocks; players with Anti Skill toggled or in
     * their active preset are refused.
     */
    private void castTakeover(ManasSkillInstance instance, LivingEntity entity) {
        if (EnergyHelper.isOutOfEnergy(entity, instance, MODE_USURPING)) return;
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(entity, 10.0D, false);
        if (target == null || !target.isAlive()) return;

        entity.swing(InteractionHand.MAIN_HAND, true);
        ServerLevel serverLevel = (ServerLevel) entity.level();

        if (target instanceof Player ptarget && (SkillUtils.isSkillToggled(ptarget, UniqueSkills.ANTI_SKILL.get())
                || TensuraStorages.getAbilityFrom(ptarget).isAbilityInActivePreset(UniqueSkills.ANTI_SKILL.get()))) {
            entity.sendSystemMessage(Component.translatable("tensura.targeting.not_allowed").withStyle(ChatFormatting.RED));
            return;
        }

        // Summoned targets first try the spirit takeover path
        IExistence existence = TensuraStorages.getExistenceFrom(target);
        // Only entities with a summoner and positive summoned time try the spirit path first; if
        // it returns false, the normal EP check and takeover follow.
        if (existence.getSummoner() != null && existence.getSummonedSecond() > 0) {
            if (trySpiritTakeover(instance, entity, target, existence, serverLevel)) return;
        }

        // The normal takeover requires the target's max EP to be no greater than the caster's.
        double ep = EnergyHelper.getMaxEP(entity);
        if (EnergyHelper.getMaxEP(target) > ep) {
            entity.sendSystemMessage(Component.translatable("tensura.targeting.ep_not_meet").withStyle(ChatFormatting.RED));
            return;
        }

        // Every permanent owner the compat helper reports is reset before the force-tame event
        // fires, so a vetoed tame still leaves those owners cleared and the caster set as
        // summoner.
        List<UUID> permOwners = OwnershipCompatHelper.permanentOwners(target);
        for (UUID ownerId : permOwners) {
            OwnershipCompatHelper.resolveResetOwner(target, ownerId);
        }
        // The caster becomes the summoner and any temporary owner is cleared, so the target
        // answers only to the caster from here on.
        existence.setSummoner(entity.getUUID());
        existence.setTemporaryOwner(null);

        if (TensuraEntityEvents.FORCE_TAME_EVENT.invoker().tame(target, entity, true).isFalse()) {
            // Show failing sequence
            // Permanent owner stays nulled.
            failCast(entity);
            return;
        }

        // The denominator is at least 1 so that a caster with zero max EP can't cause a division
        // by zero.
        double epRatio = EnergyHelper.getMaxEP(target) / Math.max(1.0D, EnergyHelper.getMaxEP(entity));
        int duration;
        // Weaker targets stay under control longer; for example, a target with 3000 max EP against
        // a caster with 10000 has a ratio of 0.3 and gets 3000 ticks, or 6000 once mastered.
        if (epRatio < 0.25) duration = instance.isMastered(entity) ? 12000 : 6000;
        else if (epRatio < 0.5) duration = instance.isMastered(entity) ? 6000 : 3000;
        else if (epRatio < 0.75) duration = instance.isMastered(entity) ? 3000 : 1200;
        else duration = instance.isMastered(entity) ? 1200 : 600;

        // Apply MIND_CONTROL with the duration AFTER force-tame.
        MobEffectInstance mindControl = new MobEffectInstance(
                TensuraMobEffects.getReference(TensuraMobEffects.MIND_CONTROL),
                duration, 0, false, false, false);
        // The mind-control effect is added only after the force-tame event has passed, using its
        // own duration in place of the tame result.
        TensuraMobEffect.addEffect(target, mindControl, entity, instance.getSkill(), 0);
        // Re-set the summoner after applying mind control
        existence.setSummoner(entity.getUUID());

        // Mobs drop their current attack target; subordinate-type entities are tamed to the caster
        // only when the caster is a player.
        if (target instanceof Mob mob) SubordinateHelper.removeTarget(mob);

        if (target instanceof ISubordinate sub && entity instanceof Player player) sub.tame(player);
        existence.markDirty();

        instance.setCoolDown(24, MODE_USURPING);
        TensuraDamageHelper.markHurt(target, entity);
        serverLevel.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                TensuraSoundEvents.DEBUFF_ACTIVATE.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        instance.addMasteryPoint(entity);
        entity.sendSystemMessage(Component.translatable("trnightmare.skill.yog_sotohort.takeover.success", target.getName()).withStyle(ChatFormatting.GREEN));
    }

    /**
     * Spirit takeover for summoned targets.
     * Returns false when the strongest effective owner has more than 90% of the caster's EP
     * or the takeover fails, so the normal takeover can proceed.
     */
    private boolean trySpiritTakeover(ManasSkillInstance instance, LivingEntity entity,
                                      LivingEntity target, IExistence targetExistence, ServerLevel level) {
        // Falls back to the target itself when no owner resolves, so an unowned summon is compared
        // by its own EP.
        LivingEntity trueOwner = OwnershipCompatHelper.resolveStrongestEffectiveOwner(target);
        if (trueOwner == null) trueOwner = target;

        double ep = EnergyHelper.getMaxEP(entity);
        double ownerEp = EnergyHelper.getMaxEP(trueOwner);
        // The owner must have no more than 90% of the caster's max EP; for example, with a caster
        // at 10000, an owner above 9000 sends the call back to the normal path.
        if (ownerEp > ep * 0.9) return false;

        int duration = instance.isMastered(entity) ? 1200 : 600;
        if (TensuraEntityEvents.FORCE_TAME_EVENT.invoker().tame(target, entity, duration != -1).isFalse()) return false;

        if (duration != -1) {
            MobEffectInstance mindControl = new MobEffectInstance(
                    TensuraMobEffects.getReference(TensuraMobEffects.MIND_CONTROL),
                    duration, 0, false, false, false);
            TensuraMobEffect.addEffect(target, mindControl, entity, instance.getSkill(), 0);
            // If the mind-control effect didn't stay on the target, this returns false and
            // castTakeover carries on with its normal path, even though the tame event has already
            // fired.
            if (!target.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.MIND_CONTROL))) return false;
        }

        // Unlike the normal path, the caster is recorded as both summoner and temporary owner.
        targetExistence.setSummoner(entity.getUUID());
        targetExistence.setTemporaryOwner(entity.getUUID());
        if (target instanceof Mob mob) SubordinateHelper.removeTarget(mob);
        if (target instanceof ISubordinate sub && entity instanceof Player player) sub.tame(player);
        targetExistence.markDirty();
        return true;
    }

    // ============================================================
    // ABSOLUTE — Severance coating, Infinity Prison, Time Stop
    // ============================================================

    private void castAbsolute(ManasSkillInstance instance, LivingEntity entity) {
        // Time Stop runs only for server players; for any other caster that sub-ability does
        // nothing.
        int sub = getSubAbility(instance, MODE_ABSOLUTE);
        switch (sub) {
            case SUB_SEVERANCE -> castAbsoluteEnd(instance, entity);
            case SUB_PRISON -> castInfinityPrison(instance, entity);
            case SUB_TIME_STOP -> { if (entity instanceof ServerPlayer sp) castTimeStop(instance, sp); }
        }
    }

    /**
     * Fires a severance cutter projectile that waits 3 ticks, travels at speed 2.5 and lives for
     * 40 ticks (two seconds).
     */
    private void castAbsoluteEnd(ManasSkillInstance instance, LivingEntity caster) {
        if (EnergyHelper.isOutOfEnergy(caster, instance, MODE_ABSOLUTE)) return;

        SeveranceCutterProjectile cutter = new SeveranceCutterProjectile(caster.level(), caster);
        // The delay vector is the look direction scaled to 2.5, used by the projectile during its
        // 3 delay ticks.
        cutter.setDelayVec(caster.getLookAngle().normalize().scale(2.5D));
        cutter.setDelayTick(3);
        cutter.setSpeed(2.5F);
        float dmg = instance.isMastered(caster) ? 650.0F : 650.0F;
        cutter.setDamage(dmg);
        // Size grows from 8 to 12 once mastered; it is set before the spawn position is worked out
        // because that position uses the bounding-box height.
        cutter.setSize(instance.isMastered(caster) ? 12.0F : 8.0F);
        cutter.setSkill(caster, instance, this, MODE_ABSOLUTE);
        cutter.setLife(40);
        cutter.setNoGravity(true);

        // Spawns 2 blocks ahead along the look direction, lowered by half the box height so the
        // box is centred on the caster's eye level.
        cutter.setPos(caster.position().add(caster.getLookAngle().scale(2.0D))
                .add(0.0D, caster.getEyeHeight() - cutter.getBoundingBox().getYsize() * 0.5D, 0.0D));
        cutter.updateShootRotation();
        caster.level().addFreshEntity(cutter);

        caster.swing(InteractionHand.MAIN_HAND, true);
        caster.level().playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                TensuraSoundEvents.CAST_SPACE.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        instance.addMasteryPoint(caster);
        // Unlike Rob or Copy, there's no hit roll here, so every cast with enough energy earns a
        // mastery point and a 3 cooldown.
        instance.setCoolDown(3, MODE_ABSOLUTE);
    }

    /** Severance coating: applies the Severance Blade effect and a flat attack damage bonus. */
    private void applyAbsoluteCoating(ManasSkillInstance instance, LivingEntity entity) {
        int amp = (instance.isMastered(entity) ? 1 : 1) - 1;
        // The 300-tick effect is marked as ambient and hidden, with its icon shown; onTick re-adds
        // it every tick while the skill is toggled.
        entity.addEffect(new MobEffectInstance(
                TensuraMobEffects.getReference(TensuraMobEffects.SEVERANCE_BLADE),
                300, Math.max(0, amp), true, false, true));
        AttributeInstance atk = entity.getAttribute(Attributes.ATTACK_DAMAGE);
        // A flat 200 attack damage, or 250 once mastered; addOrReplace swaps in the new value when
        // mastery changes, instead of adding a second modifier.
        double bonus = instance.isMastered(entity) ? 250.0 : 200.0;
        if (atk != null) {
            atk.addOrReplacePermanentModifier(new AttributeModifier(
                    COATING_DAMAGE, bonus, AttributeModifier.Operation.ADD_VALUE));
        }
    }

    /**
     * Reverses applyAbsoluteCoating; onTick calls it every tick while the skill is untoggled.
     */
    private void removeAbsoluteCoating(LivingEntity entity) {
        AttributeInstance atk = entity.getAttribute(Attributes.ATTACK_DAMAGE);
        // The Severance Blade effect is removed only while the coating modifier is still present,
        // or when the entity has no attack damage attribute at all; after the first removal, later
        // untoggled ticks leave that effect alone.
        if (atk == null || atk.getModifier(COATING_DAMAGE) != null) {
            entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.SEVERANCE_BLADE));
        }
        if (atk != null) atk.removeModifier(COATING_DAMAGE);
    }

    /**
     * Infinity Prison checks energy, then applies its own larger drain; every failure path sets
     * the shorter fail cooldown instead of the full 20.
     */
    private void castInfinityPrison(ManasSkillInstance instance, LivingEntity caster) {
        if (EnergyHelper.isOutOfEnergy(caster, instance, MODE_ABSOLUTE)) return;

        // A failed attempt costs 20 cooldown, or 10 once mastered.
        int failCd = instance.isMastered(caster) ? 10 : 20;

        // 16-block targeting with a wider selection box (0.75).
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(
                LivingEntity.class, caster, 16.0D, 0.75D, false, true, false);
        if (target == null || !target.isAlive()) {
            caster.sendSystemMessage(Component.translatable("tensura.targeting.not_targeted").withStyle(ChatFormatting.RED));
            instance.setCoolDown(failCd, MODE_ABSOLUTE);
            return;
        }
        if (target instanceof Player p && p.getAbilities().invulnerable) {
            instance.setCoolDown(failCd, MODE_ABSOLUTE);
            return;
        }
        // Refusing an already imprisoned target also keeps duplicate entries for one target out of
        // the prison list.
        if (target.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.INFINITE_IMPRISONMENT))) {
            caster.swing(InteractionHand.MAIN_HAND, true);
            instance.setCoolDown(failCd, MODE_ABSOLUTE);
            return;
        }

        // The cost is 50000 plus a tenth of the target's max EP; for example, a target with 200000
        // max EP costs 70000.
        double cost = 50000.0 + EnergyHelper.getMaxEP(target) * 0.1;
        if (!EnergyHelper.drainEnergy(caster, null, cost,
                false, EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NONE)) {
            instance.setCoolDown(failCd, MODE_ABSOLUTE);
            return;
        }

        // Duration is given in seconds and turned into ticks, so 300 seconds becomes 6000 ticks,
        // or 12000 once mastered.
        int durationSec = instance.isMastered(caster) ? 600 : 300;
        applyPrison(instance, caster, target, durationSec * 20, MODE_ABSOLUTE);
        instance.addMasteryPoint(caster);
        instance.setCoolDown(20, MODE_ABSOLUTE);
    }

    /**
     * Applies the Infinity Prison effects (INFINITE_IMPRISONMENT + MAGIC_INTERFERENCE + ANTI_SKILL)
     * to the target and records it for the server-side drain timer.
     */
    private void applyPrison(ManasSkillInstance instance, LivingEntity caster, LivingEntity target, int durationTicks, int mode) {
        // Applies all three effects with the same duration, and the list entry's End time matches
        // it.
        MobEffectInstance prison = new MobEffectInstance(
                TensuraMobEffects.getReference(TensuraMobEffects.INFINITE_IMPRISONMENT),
                durationTicks, 0, false, false, false);
        TensuraMobEffect.addEffect(target, prison, caster, this, mode);
        TensuraMobEffect.addEffect(target, new MobEffectInstance(
                TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_INTERFERENCE), durationTicks, 0, false, false, false), caster, this, mode);
        TensuraMobEffect.addEffect(target, new MobEffectInstance(
                TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL), durationTicks, 0, false, false, false), caster, this, mode);

        TensuraDamageHelper.markHurt(target, caster);
        TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.FLASH, 1.0D);
        caster.level().playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                TensuraSoundEvents.DEBUFF_ACTIVATE.get(), SoundSource.PLAYERS, 1.0F, 1.0F);

        // 10 is the NBT type id for compound tags; when the key is missing, getList hands back a
        // new empty list, which is why the list is put back into the tag afterwards.
        ListTag prisons = instance.getOrCreateTag().getList(TAG_PRISONS, 10);
        CompoundTag e = new CompoundTag();
        e.putUUID("Target", target.getUUID());
        // The end time is in game time, the same clock that tickPrisons compares against.
        e.putLong("End", caster.level().getGameTime() + durationTicks);
        prisons.add(e);
        instance.getOrCreateTag().put(TAG_PRISONS, prisons);
        instance.markDirty();
    }

    /** Drains magicules from each imprisoned target while the imprisonment lasts; finished entries are dropped. */
    private void tickPrisons(ManasSkillInstance instance, ServerPlayer owner) {
        // Runs only for ServerPlayer owners, from onTick; the rebuilt list is written back on
        // every tick that had entries.
        ListTag prisons = instance.getOrCreateTag().getList(TAG_PRISONS, 10);
        if (prisons.isEmpty()) return;
        ListTag kept = new ListTag();
        long now = owner.level().getGameTime();
        for (int i = 0; i < prisons.size(); i++) {
            CompoundTag e = prisons.getCompound(i);
            // Entries past their end time or without a Target UUID are left out of the rebuilt
            // list.
            if (now >= e.getLong("End") || !e.hasUUID("Target")) continue; // expired -> drop
            // The lookup searches only the owner's current level, so a target in another
            // dimension, or one that is unloaded, is dropped from the list.
            Entity t = owner.serverLevel().getEntity(e.getUUID("Target"));
            if (!(t instanceof LivingEntity lt) || !lt.isAlive()
                    || !lt.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.INFINITE_IMPRISONMENT))) continue;
            // Drains 100 magicules per server tick from each imprisoned target, or 2000 a second.
            EnergyHelper.drainEnergy(lt, owner, 100.0,
                    false, EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NONE);
            kept.add(e);
        }
        // Entries whose effect was removed early are also gone from the list after this tick, so
        // drains stop at the same time as the effect.
        instance.getOrCreateTag().put(TAG_PRISONS, kept);
    }

    /**
     * Time Stop checks the Absolute cooldown itself, then drains a flat 250000 magicules; if that
     * drain fails, nothing else happens.
     */
    private void castTimeStop(ManasSkillInstance instance, ServerPlayer player) {
        if (instance.onCoolDown(MODE_ABSOLUTE)) return;
        if (!(player.level() instanceof ServerLevel level)) return;

        if (!EnergyHelper.drainEnergy(player, null, 250000.0,
                false, EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NONE)) return;

        // The pulse lasts 200 ticks, or 300 once mastered, and is centred on the player's current
        // position.
        int duration = instance.isMastered(player) ? 300 : 200;

        SpacetimeDominationTimeHandler.addTimeStopPulse(level, player, player.position(), duration);
        instance.setCoolDown(120, MODE_ABSOLUTE);
        instance.addMasteryPoint(player);
        player.swing(InteractionHand.MAIN_HAND, true);
    }

    // ============================================================
    // COURAGE — Hero Haki, Hero Charisma, Lucky Field
    // ============================================================

    private void castCourage(ManasSkillInstance instance, ServerPlayer player) {
        // Hero Haki does nothing on a press apart from a hint, because it runs through onHeld and
        // onRelease.
        int sub = getSubAbility(instance, MODE_COURAGE);
        switch (sub) {
            case SUB_HERO_HAKI -> {
                // Active via onHeld (channel mechanic)
                player.displayClientMessage(Component.translatable(
                        "trnightmare.skill.yog_sotohort.sub.courage.hero_haki.hold")
                        .withStyle(ChatFormatting.AQUA), true);
            }
            // Both Charisma and Lucky Field share the Courage cooldown slot with the config value
            // courageCooldown.
            case SUB_HERO_CHARISMA -> {
                if (instance.onCoolDown(MODE_COURAGE)) return;
                TrueHeroCharismaHelper.onPressed(player, instance, player);
                instance.setCoolDown(cfg().courageCooldown, MODE_COURAGE);
            }
            case SUB_LUCKY_FIELD -> {
                if (instance.onCoolDown(MODE_COURAGE)) return;
                // When learnMode returns true, the press ends with no effect, no cooldown and no
                // mastery point.
                if (learnMode(instance, player, MODE_COURAGE)) return;
                // Grants Fate Change to the caster
                TensuraMobEffect.addEffect(player, new MobEffectInstance(
                        TensuraMobEffects.getReference(TensuraMobEffects.FATE_CHANGE),
                        12000, 0, false, false, true), player, this, MODE_COURAGE);
                instance.setCoolDown(cfg().courageCooldown, MODE_COURAGE);
                instance.addMasteryPoint(player);
            }
        }
    }

    // ============================================================
    // JUSTICE — Castle Guard, Armageddon, Regalia, Ultimate Dominion
    // ============================================================

    private void castJustice(ManasSkillInstance instance, LivingEntity entity) {
        // Castle Guard and Ultimate Dominion share the Justice cooldown slot with Armageddon and
        // Regalia, which set their own 300 and 180 values in onHeld.
        int sub = getSubAbility(instance, MODE_JUSTICE);
        switch (sub) {
            case SUB_CASTLE_GUARD -> {
                if (instance.onCoolDown(MODE_JUSTICE)) return;
                // Require at least 3 active subordinates for Castle Guard
                if (!DominatorHelper.hasMinimumSubordinates(entity, 3)) {
                    entity.sendSystemMessage(Component.translatable(
                            "trnightmare.skill.dominator.castle_guard.need_subs", 3)
                            .withStyle(ChatFormatting.RED));
                    return;
                }
                // The cooldown is set only after the three-subordinate check has passed and Castle
                // Guard is activated.
                CastleGuardHelper.activate(entity, instance, MODE_JUSTICE);
                instance.setCoolDown(cfg().justiceCooldown, MODE_JUSTICE);
            }
            // Armageddon and Regalia only show a hint on a press; their effects come from holding
            // the key.
            case SUB_ARMAGEDDON -> entity.sendSystemMessage(Component.translatable("trnightmare.skill.yog_sotohort.sub.justice.armageddon.hold").withStyle(ChatFormatting.AQUA));
            case SUB_REGALIA -> entity.sendSystemMessage(Component.translatable("trnightmare.skill.yog_sotohort.sub.justice.regalia.hold").withStyle(ChatFormatting.AQUA));
            case SUB_ULTIMATE_DOMINION -> {
                if (instance.onCoolDown(MODE_JUSTICE)) return;
                // Ultimate Dominion targets within 12 blocks and, on any refusal, returns without
                // a cooldown.
                LivingEntity target = ObjectSelectionHelper.getTargetingEntity(entity, 12.0D, false);
                if (target == null || !target.isAlive()) {
                    entity.sendSystemMessage(Component.translatable("trnightmare.skill.michael.no_target").withStyle(ChatFormatting.RED));
                    return;
                }
                if (!MichaelDominionHelper.canUseOnTarget(entity, target)) {
                    entity.sendSystemMessage(Component.translatable("trnightmare.skill.michael.no_virtue").withStyle(ChatFormatting.RED));
                    return;
                }
                // The caster's EP must be at least the target's EP times the helper's multiplier;
                // for example, with a multiplier of 2 and a target at 5000, the caster needs
                // 10000.
                double mult = MichaelDominionHelper.requiredEpMultiplier(entity, target);
                double userEp = io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability.getEP(entity);
                double targetEp = io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability.getEP(target);
                if (userEp < targetEp * mult) {
                    entity.sendSystemMessage(Component.translatable(
                            "trnightmare.skill.michael.dominion.low_ep", mult)
                            .withStyle(ChatFormatting.RED));
                    return;
                }
                // The cooldown follows the plunder call whatever that call does.
                MichaelDominionHelper.plunderNextVirtue(instance, entity, target);
                instance.setCoolDown(cfg().justiceCooldown, MODE_JUSTICE);
            }
        }
    }

    // ============================================================
    // HOPE — Empower, Hope Fortitude, Reconstruction
    // ============================================================

    private void castHope(ManasSkillInstance instance, LivingEntity entity) {
        // Only Empower acts on a press; Fortitude and Reconstruction show a hint pointing to their
        // passive or held use.
        int sub = getSubAbility(instance, MODE_HOPE);
        switch (sub) {
            case SUB_EMPOWER -> {
                if (instance.onCoolDown(MODE_HOPE)) return;
                if (!(entity instanceof ServerPlayer player)) return;
                TensuraMobEffect.addEffect(player, new MobEffectInstance(
                        TensuraMobEffects.getReference(TensuraMobEffects.HAKI_COAT),
                        6000, 0, false, false, true), player, this, MODE_HOPE);
                TensuraMobEffect.addEffect(player, new MobEffectInstance(
                        TensuraMobEffects.getReference(TensuraMobEffects.STRENGTHEN),
                        6000, 0, false, false, true), player, this, MODE_HOPE);
                // Resistance I for 5 minutes
                player.addEffect(new MobEffectInstance(
                        MobEffects.DAMAGE_RESISTANCE, 6000, 0, false, false, true));
                instance.setCoolDown(cfg().hopeCooldown, MODE_HOPE);
                instance.addMasteryPoint(player);
            }
            case SUB_FORTITUDE -> entity.sendSystemMessage(Component.translatable("trnightmare.skill.yog_sotohort.sub.hope.fortitude.passive").withStyle(ChatFormatting.AQUA));
            case SUB_RECONSTRUCTION -> entity.sendSystemMessage(Component.translatable("trnightmare.skill.yog_sotohort.sub.hope.reconstruction.hold").withStyle(ChatFormatting.AQUA));
        }
    }

    /**
     * Looks up the skill by id in the registry and teaches it only when it's registered and not
     * yet owned; onTick calls this every tick for server players, so a forgotten copy is learnt
     * again.
     */
    private static void grantSpacetimeManipulation(LivingEntity entity) {
        if (entity.level().isClientSide()) return;
        ResourceLocation stmId = ResourceLocation.fromNamespaceAndPath("trnightmare", "spacetime_manipulation");
        io.github.manasmods.manascore.skill.api.ManasSkill stm =
                io.github.manasmods.manascore.skill.api.SkillAPI.getSkillRegistry().get(stmId);
        if (stm == null) return;
        if (io.github.manasmods.manascore.skill.api.SkillAPI.getSkillsFrom(entity).getSkill(stm).isPresent()) return;
        io.github.manasmods.tensura.ability.SkillHelper.learnSkill(entity, stm);
    }

    /**
     * Puts the same value on each mode's cooldown slot, from 0 up to getModes.
     */
    private void setAllModeCooldown(ManasSkillInstance instance, int seconds) {
        for (int m = 0; m < this.getModes(instance); m++) instance.setCoolDown(seconds, m);
    }

    /**
     * Returns true for entities tagged against plundering and for targets with Anti Skill either
     * toggled or in their active preset.
     */
    private static boolean canBypassRob(LivingEntity target) {
        if (target.getType().is(TensuraEntityTags.NO_SKILL_PLUNDER)) return true;
        return SkillUtils.isSkillToggled(target, UniqueSkills.ANTI_SKILL.get())
                || TensuraStorages.getAbilityFrom(target).isAbilityInActivePreset(UniqueSkills.ANTI_SKILL.get());
    }

    /**
     * The red message appears only for players and goes to the action bar; the fail sound plays at
     * the entity for everyone nearby.
     */
    private static void failCast(LivingEntity entity) {
        if (entity instanceof Player player) {
            player.displayClientMessage(Component.translatable("tensura.ability.activation_failed")
                    .withStyle(ChatFormatting.RED), true);
        }
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                TensuraSoundEvents.GENERIC_CAST_FAIL.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    // ============================================================
    // EVENTS
    // ============================================================

    /** Hero Charisma: notifies the charisma helper when equipped with Courage set to Hero Charisma. */
    @Override
    public boolean onAbilityEquipped(Player player, Changeable<ManasSkillInstance> instance,
                                     Changeable<Integer> mode, Changeable<Integer> slot, Changeable<Integer> preset) {
        // Acts only on equips reported with preset -1; any other value, and any other skill,
        // passes through. The hook never vetoes the equip.
        if (preset.get() != -1) return true;
        ManasSkillInstance skillInstance = instance.get();
        if (skillInstance == null || skillInstance.getSkill() != this) return true;
        if (getSubAbility(skillInstance, MODE_COURAGE) != SUB_HERO_CHARISMA) return true;
        if (this.isInSlot(player, skillInstance)) {
            TrueHeroCharismaHelper.onEquipped(player, skillInstance);
        }
        return true;
    }

    /** Cancels Castle Guard protected damage and magic/skill damage from attackers with much lower EP. */
    @Override
    public boolean onBeingDamaged(ManasSkillInstance instance, LivingEntity entity,
                                  DamageSource damageSource, float amount) {
        // Castle Guard's cancellation is checked before anything else, including the negative
        // mastery check below.
        if (CastleGuardHelper.cancelGodModeDamage(entity, damageSource)) return false;
        // An instance with negative mastery gets no EP-based protection.
        if (instance.getMastery() < 0) return true;

        LivingEntity attacker = damageSource.getEntity() instanceof LivingEntity le ? le : null;
        if (attacker == null) return true;

        double userEp = io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability.getEP(entity);
        double atkEp = io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability.getEP(attacker);
        // The attacker's EP has to be below half of the holder's, or three quarters once mastered;
        // for example, a holder at 10000 without mastery is protected from attackers under 5000.
        double threshold = instance.isMastered(entity) ? 0.75D : 0.5D;
        // Only damage carrying a magic or skill type is cancelled; plain physical hits from weak
        // attackers still land.
        if (atkEp < userEp * threshold) {
            if (damageSource instanceof TensuraDamageSource tds
                    && (tds.tensura$getMagicType() != null || tds.tensura$getSkillType() != null)) {
                return false;
            }
        }
        return true;
    }

    /** Hope Fortitude: physical attack life drain. Only applies when Hope equipped. */
    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity entity,
                                  LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // Fortitude's drain needs the Hope slot with Fortitude selected, a direct physical hit by
        // the holder itself, and Hope off cooldown; it never changes the original damage amount.
        if (!this.isInSlot(entity, instance, MODE_HOPE)) return true;
        int sub = getSubAbility(instance, MODE_HOPE);
        if (sub != SUB_FORTITUDE) return true;
        if (source.getDirectEntity() != entity) return true;
        if (!TensuraDamageHelper.isPhysicalAttack(source)) return true;
        if (instance.onCoolDown(MODE_HOPE)) return true;

        double userEp = io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability.getEP(entity);
        double targetEp = io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability.getEP(target);
        // A target with no EP gets a ratio of 1, for which fortitudeDrain returns 0, so nothing is
        // drained.
        float ratio = targetEp <= 0 ? 1.0f : (float)(targetEp / userEp);

        // The drain fraction depends on how the target's EP compares with the holder's and on
        // whether the target has an ultimate skill.
        float drain = fortitudeDrain(ratio, target);
        if (drain <= 0) return true;

        // Both drains are fractions of the target's current values; for example, 200 HP with a
        // fraction of 0.6 removes 120 HP.
        float hpDrain = target.getHealth() * drain;
        float shpDrain = (float)(io.github.manasmods.tensura.storage.TensuraStorages
                .getExistenceFrom(target).getSpiritualHealth() * drain);

        // setHealth changes health directly, outside the normal damage path, and is clamped at 0.
        if (hpDrain > 0) target.setHealth(Math.max(0, target.getHealth() - hpDrain));
        if (shpDrain > 0) TensuraDamageHelper.directSpiritualHurt(target, entity, shpDrain);
        io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability.sync(target);

        // A 7 cooldown on Hope limits the drain to one hit per cooldown; a hit during cooldown
        // leaves the normal damage untouched.
        instance.setCoolDown(7, MODE_HOPE);
        instance.markDirty();
        return true;
    }

    @Override
    public boolean onDeath(ManasSkillInstance instance, LivingEntity entity, DamageSource source) {
        // The backup helper gets the first chance at the death; if it handles it, the savepoint
        // rewind is not tried.
        if (SarielBackupHelper.onDeath(instance, entity, source)) return false;
        // Only a server player who is really dead and has a savepoint in this instance's tag is
        // rewound; anyone else gets true back.
        if (entity instanceof ServerPlayer player && !entity.isAlive()) {
            CompoundTag tag = instance.getOrCreateTag();
            if (!TimeTravelerHelper.hasSavepoint(tag)) return true;
            TimeTravelerHelper.ensureResourceSnapshot(player, tag);
            TimeTravelerHelper.healRewindVitality(player, 0.5, 0.1);
            TimeTravelerHelper.applyMaxPenalty(player, tag);
            TimeTravelerHelper.restoreSavepoint(player, tag);
            TimeTravelerHelper.playReturnSound(player);
            // 80 ticks of invulnerability (four seconds) after the rewind, then a 60 cooldown on
            // all five modes.
            player.invulnerableTime = 80;
            setAllModeCooldown(instance, 60);
            instance.addMasteryPoint(player);
            player.displayClientMessage(
                    Component.translatable("trnightmare.skill.yog_sotohort.time_leap.triggered")
                            .withStyle(ChatFormatting.AQUA), false);
            instance.markDirty();
            // Returns false after a rewind, the same value returned when the backup helper takes
            // over the death.
            return false;
        }
        return true;
    }

    // Forwards subordinate deaths to the Sariel unyielding helper
    public void onSubordinateDeath(ManasSkillInstance instance, LivingEntity owner,
                                   LivingEntity subordinate, DamageSource source) {
        // Server-side only; the whole subordinate death handling is left to the helper.
        if (owner.level().isClientSide()) return;
        SarielUnyieldHelper.onSubordinateDeath(instance, owner, subordinate, source);
    }

    // ============================================================
    // HELPERS
    // ============================================================

    private static float fortitudeDrain(float epRatio, LivingEntity target) {
        // A target counts as lacking an ultimate when none of its learnt skills is a Skill of the
        // Ultimate type.
        boolean noUlt = SkillAPI.getSkillsFrom(target)
                .getLearnedSkills().stream().noneMatch(i -> {
                    ManasSkill skill = i.getSkill();
                    return skill instanceof Skill s && s.getType() == SkillType.ULTIMATE;
                });
        // Weak targets without an ultimate lose 99% of their health. Otherwise the fraction falls
        // with the ratio: below 0.3 it is 0.8, below 0.5 it is 0.6, below 0.7 it is 0.4, and from
        // 0.7 up it is 0. For example, a ratio of 0.4 gives 0.6 with an ultimate and 0.99 without.
        if (epRatio < 0.5F && noUlt) return 0.99F;
        if (epRatio < 0.3F) return 0.8F;
        if (epRatio < 0.5F) return 0.6F;
        if (epRatio < 0.7F) return 0.4F;
        return 0.0f;
    }

    /**
     * Draws the particles, then returns whether Fortitude is still selected, which tells the fast
     * ticker whether to continue.
     */
    @Override
    public boolean onFastTick(ManasSkillInstance instance, LivingEntity entity) {
        tickFortitudeParticles(instance, entity);
        return isFortitudeActive(instance, entity);
    }

    /**
     * Shared by onTick, to start the fast ticker, and by onFastTick, to decide whether to keep it
     * running.
     */
    private boolean isFortitudeActive(ManasSkillInstance instance, LivingEntity entity) {
        return this.isInSlot(entity, instance, MODE_HOPE)
                && getSubAbility(instance, MODE_HOPE) == SUB_FORTITUDE;
    }

    /**
     * Server-side only, and only while Fortitude is selected in the Hope slot.
     */
    private void tickFortitudeParticles(ManasSkillInstance instance, LivingEntity entity) {
        if (!this.isInSlot(entity, instance, MODE_HOPE) || entity.level().isClientSide()) return;
        int sub = getSubAbility(instance, MODE_HOPE);
        if (sub != SUB_FORTITUDE) return;
        // Limited to entity ticks divisible by 3, each time sending 12 soul fire particles around
        // the middle of the body.
        if (entity.tickCount % 3 != 0) return;

        if (entity.level() instanceof ServerLevel sl) {
            // Fortitude hope flames
            sl.sendParticles(ParticleTypes.SOUL_FIRE_FLAME,
                    entity.getX(), entity.getY() + entity.getBbHeight() * 0.5,
                    entity.getZ(), 12, 0.5, 0.6, 0.5, 0.02);
        }
    }

    /**
     * Keeps the two regeneration modifiers in line with whether the skill sits in any slot of the
     * active preset.
     */
    private void tickNaturalDomain(ManasSkillInstance instance, LivingEntity entity) {
        boolean active = yogInAnySlot(entity, instance);
        net.minecraft.world.entity.ai.attributes.AttributeInstance aura =
                entity.getAttribute(io.github.manasmods.tensura.registry.attribute.TensuraAttributes.AURA_REGENERATION_MULTIPLIER);
        net.minecraft.world.entity.ai.attributes.AttributeInstance shp =
                entity.getAttribute(io.github.manasmods.tensura.registry.attribute.TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION);
        // Once the skill leaves every slot, both modifiers are removed on the next tick, even
        // while it stays toggled.
        if (!active) {
            if (aura != null) aura.removeModifier(NATURAL_AURA);
            if (shp != null) shp.removeModifier(NATURAL_SHP);
            return;
        }
        // Added only when missing, so the modifier isn't re-added each tick; ADD_MULTIPLIED_TOTAL
        // with 4.0 multiplies the final value by 5, so a regeneration of 2 becomes 10.
        if (aura != null && aura.getModifier(NATURAL_AURA) == null) {
            aura.addPermanentModifier(new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                    NATURAL_AURA, 4.0D, net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
        if (shp != null && shp.getModifier(NATURAL_SHP) == null) {
            shp.addPermanentModifier(new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                    NATURAL_SHP, 4.0D, net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    /**
     * Checks each of the instance's modes for a place in the active preset, returning true on the
     * first hit.
     */
    private static boolean yogInAnySlot(LivingEntity entity, ManasSkillInstance instance) {
        io.github.manasmods.tensura.storage.ability.IAbility ability =
                TensuraStorages.getAbilityFrom(entity);
        // The loop bound comes from the instance's own mode count.
        for (int m = 0; m < instance.getModes(); m++) {
            if (ability.isAbilityInActivePreset(instance.getSkill(), m)) return true;
        }
        return false;
    }

    /**
     * Called every tick while the skill is toggled; the 100-tick effects keep being renewed and
     * run out about five seconds after the toggle goes off.
     */
    private void applyHopeGift(LivingEntity owner) {
        owner.addEffect(new MobEffectInstance(
                com.github.ixrotro.trnightmare.registry.NightmareMobEffects.HOPE_GIFT, 100, 0, false, false, false));
        // The owner's own effect is applied before the server-level check; subordinates are
        // handled only on the server.
        if (!(owner.level() instanceof ServerLevel level)) return;
        UUID id = owner.getUUID();
        // Subordinates of this
        for (LivingEntity sub : level.getEntitiesOfClass(LivingEntity.class, owner.getBoundingBox().inflate(64.0D))) {
            if (id.equals(io.github.manasmods.tensura.util.SubordinateHelper.getSubordinateOwnerUUID(sub))) {
                sub.addEffect(new MobEffectInstance(
                        com.github.ixrotro.trnightmare.registry.NightmareMobEffects.HOPE_GIFT, 100, 0, false, false, false));
            }
        }
        // Tamed players
        for (ServerPlayer p : level.getServer().getPlayerList().getPlayers()) {
            // Every online player whose subordinate owner is this entity gets the gift, wherever
            // they are on the server, with no distance limit.
            if (id.equals(io.github.manasmods.tensura.util.SubordinateHelper.getSubordinateOwnerUUID(p))) {
                p.addEffect(new MobEffectInstance(
                        com.github.ixrotro.trnightmare.registry.NightmareMobEffects.HOPE_GIFT, 100, 0, false, false, false));
            }
        }
    }

    /**
     * Automatic acquisition: each gate (gamerule, not already owned, config, two more gamerules,
     * server player, ownership) must pass before the EP threshold and the evolution from its
     * unique predecessor are tried.
     */
    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.AUTOMATIC_EVOLUTION)) return false;
        // An owner who already has this skill can't acquire it again.
        if (SkillAPI.getSkillsFrom(entity).getLearnedSkills()
                .stream().map(io.github.manasmods.manascore.skill.api.ManasSkillInstance::getSkill).toList().contains(this)) return false;
        if (!cfg().enableUltimateEvolution) return false;
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return false;
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.GOD_SKILLS)) return false;
        if (!(entity instanceof ServerPlayer sp)) return false;
        net.minecraft.server.level.ServerLevel lvl = sp.serverLevel();
        TrulyGodClassOwnership ownership = TrulyGodClassOwnership.get(sp.getServer());
        // The ownership registry limits who may acquire this skill; creative mode is passed along
        // for the registry to weigh.
        if (!ownership.canAcquire(lvl, sp.getUUID(), sp.isCreative(), UltimateSkills.YOG_SOTOHORT.getId())) return false;
        if (newEP >= cfg().epRequirement
                && com.github.ixrotro.trnightmare.ability.evolution.UltimateEvolutionHelper.tryEvolveFromUnique(entity,
                (ManasSkill) UltimateSkills.YOG_SOTOHORT.get(),
                com.github.ixrotro.trnightmare.ability.evolution.EvolutionConditions.YOG_SOTHOTH_TO_YOG_SOTOHORT,
                Component.translatable("trnightmare.skill.yog-sotohort.acquired").withStyle(ChatFormatting.DARK_PURPLE),
                com.github.ixrotro.trnightmare.ability.evolution.EvolutionConditions.ultimatePredecessor(UltimateSkills.YOG_SOTOHORT.getId()))) {
            // Ownership is claimed only after the evolution succeeded, so a failed evolution
            // leaves the slot open.
            ownership.claimOwner(lvl, sp.getUUID(), sp.isCreative(), UltimateSkills.YOG_SOTOHORT.getId());
            return true;
        }
        return false;
    }

    /**
     * Same gates as automatic acquisition, minus the automatic-evolution gamerule and the
     * existing-skill check, with the EP requirement checked against max EP.
     */
    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        if (!cfg().enableUltimateEvolution) return false;
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return false;
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.GOD_SKILLS)) return false;
        if (!(entity instanceof ServerPlayer sp)) return false;
        TrulyGodClassOwnership ownership = TrulyGodClassOwnership.get(sp.getServer());
        return ownership.canAcquire(sp.serverLevel(), sp.getUUID(), sp.isCreative(), UltimateSkills.YOG_SOTOHORT.getId())
                && io.github.manasmods.tensura.util.EnergyHelper.getMaxEP(sp) >= cfg().epRequirement;
    }

    // Usurping and Absolute unlock all sub-abilities on learn;
    // the other modes roll two random sub-abilities each
    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Runs the parent's learn handling first, then sets up the extra skill and the masks on
        // the server only.
        super.onLearnSkill(instance, entity);
        if (entity.level().isClientSide()) return;
        grantSpacetimeManipulation(entity);

        CompoundTag tag = instance.getOrCreateTag();
        // Fixed modes -> unlock all subs
        for (int mode = MODE_USURPING; mode <= MODE_ABSOLUTE; mode++) {
            // Fills every bit for the fixed modes; with 3 sub-abilities, (1 << 3) - 1 gives 7,
            // binary 111.
            int maxSub = getMaxSubAbility(instance, mode);
            // Writing the full mask is not strictly needed for these two modes, since
            // isSubAbilityLearnt returns true for them before reading the tag.
            tag.putInt(TAG_LEARNT_SUBS + mode, (1 << maxSub) - 1);
        }

        // Courage: 2 random subs of 3
        tag.putInt(TAG_LEARNT_SUBS + MODE_COURAGE, randomSubs(3, 2, entity.getRandom()));
        // Justice: 2 random subs of 4
        tag.putInt(TAG_LEARNT_SUBS + MODE_JUSTICE, randomSubs(4, 2, entity.getRandom()));
        // Hope: 2 random subs of 3
        tag.putInt(TAG_LEARNT_SUBS + MODE_HOPE, randomSubs(3, 2, entity.getRandom()));

        instance.markDirty();
    }

    /**
     * Builds a mask of count distinct indices drawn from 0 to total minus 1; for example, a
     * shuffle of [2, 0, 3, 1] with count 2 gives 1 << 2 | 1 << 0, which is 5.
     */
    private static int randomSubs(int total, int count, RandomSource random) {
        List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < total; i++) indices.add(i);
        // The shuffle uses a java.util.Random seeded from the entity's random source, so the draw
        // follows that source's state.
        java.util.Collections.shuffle(indices, new java.util.Random(random.nextLong()));
        int mask = 0;
        // The loop stops at the list size, so a count larger than total just sets every bit.
        for (int i = 0; i < count && i < indices.size(); i++) mask |= (1 << indices.get(i));
        return mask;
    }
}
