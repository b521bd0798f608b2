/*
 * Implements a unique skill that grants passive attribute bonuses, a crit-chance toggle, a flat
 * bonus to fire-type damage, and four active modes chosen by mode index. Per-instance state lives
 * in the skill instance's NBT tag: the appraisal flag, the Seal combo counter, and the Done Deal
 * end tick plus the list of marked attackers. onPressed dispatches presses by mode, and onHeld
 * drives the barrier mode. onTakenDamage fills the marked list while a Done Deal window is open,
 * and onTick resolves that list through tickDoneDeal once game time reaches the stored end.
 * Tunable numbers come from cfg() at each use.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;
import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.attribute.api.ManasCoreAttributes;
import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.entity.magic.barrier.BarrierEntity;
import io.github.manasmods.tensura.entity.magic.lightning.BlackLightningBolt;
import io.github.manasmods.tensura.entity.projectile.magic.FireBallProjectile;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.attribute.TensuraGlobalAttributeIds;
import io.github.manasmods.tensura.registry.entity.MiscEntityTypes;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.player.ITensuraPlayer;
import io.github.manasmods.tensura.util.AttributeHelper;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Bestia Lustitia — unique skill with passive bonuses, a toggle and four modes.
 *
 * <p>Passive (while learned): ability learning and mastery gain bonuses. Toggling on adds a
 * critical chance bonus. Fire / flame / heat damage dealt gets a flat bonus while this skill
 * sits in a skill slot (via {@code isInSlot}).
 *
 * <p>Mode 0 — <b>Analytical Appraisal</b>: shift-press cycles the analysis display mode
 * (entities/blocks/both); a normal press toggles the analysis attributes on or off.
 *
 * <p>Mode 1 — <b>Seal of Approval</b>: fires a fireball. Up to three consecutive shots grow in
 * damage, size and range; after the third shot the charge resets and the cooldown starts.
 *
 * <p>Mode 2 — <b>Signed Edict</b>: learning mode. While held, keeps a Heat Storm barrier around
 * the user, paying {@code edictCostPerSecond} every second.
 *
 * <p>Mode 3 — <b>Done Deal</b>: learning mode, requires the skill to be mastered. Opens a window
 * ({@code dealWindowSeconds}); every living entity that attacks the user during it is marked.
 * When the window closes, every marked entity still alive is struck by black lightning, then the
 * mode goes on cooldown.
 */
public class BestiaLustitiaSkill extends Skill {

    /**
     * Mode indices 0 to 3; getModes and nextMode hard-code a count of four, so adding a mode means
     * updating both.
     */
    public static final int MODE_APPRAISAL = 0;
    public static final int MODE_SEAL = 1;
    public static final int MODE_EDICT = 2;
    public static final int MODE_DEAL = 3;

    /**
     * Instance-tag flag recording that this skill turned the analysis attributes on; appraisal,
     * appraisalEpRatio and onForgetSkill all read it.
     */
    public static final String TAG_APPRAISAL = "appraisal_active";

    /**
     * Position in the current fireball combo, kept in 0..2 by sealOfApproval.
     */
    private static final String TAG_SEAL_SHOT = "seal_shot";
    /**
     * Game tick at which the Done Deal window closes; a missing key reads as 0, which every check
     * treats as "no window open".
     */
    private static final String TAG_DEAL_END = "deal_end";
    /**
     * UUIDs of marked attackers, each stored as an int-array tag inside a ListTag.
     */
    private static final String TAG_DEAL_MARKED = "deal_marked";

    /**
     * The EXPERTISE id is shared by the learning-gain and mastery-gain modifiers; this is allowed
     * because each attribute keeps its own modifier map.
     */
    private static final ResourceLocation BLAZING_EYE = ResourceLocation.fromNamespaceAndPath("trnightmare", "bestia_blazing_eye");
    private static final ResourceLocation EXPERTISE = ResourceLocation.fromNamespaceAndPath("trnightmare", "bestia_expertise");
    private static final ResourceLocation ICON = ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/unique/bestia_lustitia.png");

    /**
     * Default-valued config used when the registry has no config or no bestiaLustitia section, so
     * cfg() never returns null.
     */
    private static final NightmareUniqueSkillConfig.BestiaLustitia FALLBACK = new NightmareUniqueSkillConfig.BestiaLustitia();

    /**
     * Looked up on every call rather than cached, so each use reads whatever the registry
     * currently holds.
     */
    public static NightmareUniqueSkillConfig.BestiaLustitia cfg() {
        NightmareUniqueSkillConfig root = ConfigRegistry.getConfig(NightmareUniqueSkillConfig.class);
        return (root != null && root.bestiaLustitia != null) ? root.bestiaLustitia : FALLBACK;
    }

    public BestiaLustitiaSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    @Nullable
    public ResourceLocation getSkillIcon() {
        return ICON;
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return cfg().mpAcquirement;
    }

    @Override
    public int getMaxMastery() {
        return cfg().maxMastery;
    }

    @Override
    public int getModes(ManasSkillInstance manasSkillInstance) {
        return 4;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance manasSkillInstance, int current, boolean reverse) {
        // Adding 3 instead of subtracting 1 keeps the result non-negative, since Java's % keeps
        // the sign: reverse from 0 gives 3, and forward from 3 gives 0.
        return reverse ? (current + 3) % 4 : (current + 1) % 4;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_APPRAISAL -> "bestia_lustitia.analytical_appraisal";
            case MODE_SEAL -> "bestia_lustitia.seal_of_approval";
            case MODE_EDICT -> "bestia_lustitia.signed_edict";
            case MODE_DEAL -> "bestia_lustitia.done_deal";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        // For example, mode 1 yields the key
        // "trnightmare.skill.mode.bestia_lustitia.seal_of_approval".
        return Component.translatable("trnightmare.skill.mode." + this.getModeId(instance, mode));
    }

    public List<Integer> getModeLearningList(ManasSkillInstance instance) {
        return List.of(MODE_EDICT, MODE_DEAL);
    }

    @Override
    public double getLearningPointRequirement(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Only Edict and Deal have their own learning costs; every other mode uses the parent's
        // requirement.
        if (mode == MODE_EDICT) return cfg().edictLearnPoints;
        if (mode == MODE_DEAL) return cfg().dealLearnPoints;
        return super.getLearningPointRequirement(instance, entity, mode);
    }

    private boolean isModeLearned(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Learning progress is stored under the mode id string; an absent key reads 0.0, so the
        // mode counts as unlearned unless the requirement is zero or less.
        return instance.getOrCreateTag().getDouble(this.getModeId(instance, mode))
                >= this.getLearningPointRequirement(instance, entity, mode);
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // The Edict figure is charged per second because onHeld checks energy only every 20 ticks;
        // Appraisal and unknown modes cost nothing.
        return switch (mode) {
            case MODE_SEAL -> cfg().sealCost;
            case MODE_EDICT -> cfg().edictCostPerSecond;
            case MODE_DEAL -> cfg().dealCost;
            default -> 0;
        };
    }

    // --- Passive ---------------------------------------------------------------------------

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return instance.getMastery() >= 0;
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // The crit modifier exists only while toggled on; onToggleOff and onForgetSkill both
        // remove it by the same id.
        setModifier(entity, ManasCoreAttributes.CRITICAL_ATTACK_CHANCE, BLAZING_EYE, cfg().blazingEyeCritChance);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        removeModifier(entity, ManasCoreAttributes.CRITICAL_ATTACK_CHANCE, BLAZING_EYE);
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return instance.getMastery() >= 0;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Modifiers are reapplied every server tick; setModifier writes only when the amount
        // changed, so a new config value takes effect on the next tick.
        if (entity.level().isClientSide()) return;
        setModifier(entity, TensuraAttributes.ABILITY_LEARNING_GAIN, EXPERTISE, cfg().learningBonus);
        setModifier(entity, TensuraAttributes.ABILITY_MASTERY_GAIN, EXPERTISE, cfg().masteryBonus);
        // Done Deal resolution depends on this tick; if canTick is false, an open window is never
        // closed.
        tickDoneDeal(instance, entity);
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // Applied at once on learning, so the bonuses don't wait for the first tick.
        setModifier(entity, TensuraAttributes.ABILITY_LEARNING_GAIN, EXPERTISE, cfg().learningBonus);
        setModifier(entity, TensuraAttributes.ABILITY_MASTERY_GAIN, EXPERTISE, cfg().masteryBonus);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);
        removeModifier(entity, ManasCoreAttributes.CRITICAL_ATTACK_CHANCE, BLAZING_EYE);
        removeModifier(entity, TensuraAttributes.ABILITY_LEARNING_GAIN, EXPERTISE);
        removeModifier(entity, TensuraAttributes.ABILITY_MASTERY_GAIN, EXPERTISE);
        // Analysis attributes are stripped only if this skill's flag says it added them, and only
        // for server players.
        if (instance.getOrCreateTag().getBoolean(TAG_APPRAISAL) && entity instanceof ServerPlayer player) {
            AttributeHelper.removeAnalysisAttributes(player, true, true, false);
        }
    }

    /**
     * Does nothing when the entity lacks the attribute, and skips the rewrite when a modifier with
     * the same id and amount is already present.
     */
    private static void setModifier(LivingEntity entity, Holder<Attribute> attribute, ResourceLocation id, double amount) {
        AttributeInstance inst = entity.getAttribute(attribute);
        if (inst == null) return;
        AttributeModifier existing = inst.getModifier(id);
        if (existing == null || existing.amount() != amount) {
            // ADD_VALUE makes config amounts flat additions to the attribute's base.
            inst.addOrReplacePermanentModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_VALUE));
        }
    }

    private static void removeModifier(LivingEntity entity, Holder<Attribute> attribute, ResourceLocation id) {
        AttributeInstance inst = entity.getAttribute(attribute);
        if (inst != null) inst.removeModifier(id);
    }

    private static boolean isFireOrHeat(DamageSource source) {
        // The vanilla fire tag is extended with four Tensura damage types that count as heat here.
        return source.is(DamageTypeTags.IS_FIRE)
                || source.is(TensuraDamageTypes.FIRE_ELEMENTAL)
                || source.is(TensuraDamageTypes.BLACK_FLAME)
                || source.is(TensuraDamageTypes.FLAME_BREATH)
                || source.is(TensuraDamageTypes.HEAT_WAVE);
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> damage) {
        // Only positive hits are boosted, and only while the skill is in a slot. If
        // scarletSealBonus were 4, a 10-point fire hit would become 14.
        if (damage.get() > 0 && isFireOrHeat(source) && this.isInSlot(owner, instance)) {
            damage.set((float) (damage.get() + cfg().scarletSealBonus));
        }
        // Always returns true, so the damage is never cancelled here.
        return true;
    }

    // --- Active modes ----------------------------------------------------------------------

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int numKey, int mode) {
        if (entity.level().isClientSide()) return;
        switch (mode) {
            case MODE_APPRAISAL -> appraisal(instance, entity);
            case MODE_SEAL -> sealOfApproval(instance, entity, mode);
            // A press in Edict only feeds learning; the barrier itself comes from onHeld.
            case MODE_EDICT -> learnMode(instance, entity, mode);
            case MODE_DEAL -> doneDeal(instance, entity, mode);
            default -> {
            }
        }
    }

    private void appraisal(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof ServerPlayer player)) return;
        // Shift-press cycles the stored analysis mode 1 → 2 → 0 → 1 (entity, block, both); any
        // unexpected value resets to 1.
        if (player.isShiftKeyDown()) {
            ITensuraPlayer data = TensuraStorages.getPlayerDataFrom(player);
            String key;
            switch (data.getAnalysisMode()) {
                case 1 -> {
                    data.setAnalysisMode(2);
                    key = "tensura.skill.analytical.analyzing_mode.block";
                }
                case 2 -> {
                    data.setAnalysisMode(0);
                    key = "tensura.skill.analytical.analyzing_mode.both";
                }
                default -> {
                    data.setAnalysisMode(1);
                    key = "tensura.skill.analytical.analyzing_mode.entity";
                }
            }
            player.displayClientMessage(Component.translatable(key).withStyle(ChatFormatting.DARK_AQUA), true);
            player.playNotifySound(TensuraSoundEvents.GENERIC_CAST.get(), SoundSource.PLAYERS, 1, 1);
            data.markDirty();
            // Returning here keeps a shift-press from also flipping the analysis attributes.
            return;
        }

        CompoundTag tag = instance.getOrCreateTag();
        AttributeInstance level = player.getAttribute(TensuraAttributes.ANALYSIS_LEVEL);
        // Turns off only when both the flag and the analysis modifier are present. If something
        // else removed the modifier, a press re-adds it instead of leaving the flag stale.
        if (tag.getBoolean(TAG_APPRAISAL) && level != null && level.hasModifier(TensuraGlobalAttributeIds.ANALYSIS)) {
            AttributeHelper.removeAnalysisAttributes(player, true, true, false);
            tag.putBoolean(TAG_APPRAISAL, false);
        } else {
            NightmareUniqueSkillConfig.BestiaLustitia c = cfg();
            // Range is chosen by mastery at the moment of enabling; becoming mastered later has no
            // effect until it is toggled again.
            AttributeHelper.addAnalysisAttributes(player, c.appraisalLevel,
                    instance.isMastered(player) ? c.appraisalDistanceMastered : c.appraisalDistance);
            tag.putBoolean(TAG_APPRAISAL, true);
            // Mastery is earned only when enabling, not when disabling.
            instance.addMasteryPoint(player);
        }
        instance.markDirty();
        player.playNotifySound(TensuraSoundEvents.GENERIC_CAST.get(), SoundSource.PLAYERS, 1, 1);
    }

    /** EP-cost ratio Appraisal should use, or -1 if it shouldn't override (not active). */
    public static float appraisalEpRatio(net.minecraft.world.entity.player.Player player) {
        // Returns -1 if the skill is not learned, the flag is off, or the analysis modifier is
        // missing. These are the same conditions appraisal uses to decide the feature is active.
        Optional<ManasSkillInstance> opt = SkillAPI.getSkillsFrom(player).getSkill(UniqueSkills.BESTIA_LUSTITIA.get());
        if (opt.isEmpty() || !opt.get().getOrCreateTag().getBoolean(TAG_APPRAISAL)) return -1;
        AttributeInstance level = player.getAttribute(TensuraAttributes.ANALYSIS_LEVEL);
        if (level == null || !level.hasModifier(TensuraGlobalAttributeIds.ANALYSIS)) return -1;
        NightmareUniqueSkillConfig.BestiaLustitia c = cfg();
        return (float) (opt.get().isMastered(player) ? c.appraisalEpRatioMastered : c.appraisalEpRatio);
    }

    private void sealOfApproval(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // On cooldown or out of energy, the press does nothing and the combo counter keeps its
        // value.
        if (instance.onCoolDown(mode) || EnergyHelper.isOutOfEnergy(entity, instance, mode)) return;
        NightmareUniqueSkillConfig.BestiaLustitia c = cfg();
        CompoundTag tag = instance.getOrCreateTag();
        // Clamped to 0..2, so a missing or out-of-range tag value still picks a valid damage tier.
        int shot = Math.min(2, Math.max(0, tag.getInt(TAG_SEAL_SHOT)));
        double damage = shot == 0 ? c.sealDamage1 : (shot == 1 ? c.sealDamage2 : c.sealDamage3);
        // Scale is 1.0, 1.75 and 2.5 for shots 0, 1 and 2, so the effect range becomes 1.5, 2.625
        // and 3.75.
        float scale = 1F + shot * 0.75F; // later shots in the combo are bigger

        FireBallProjectile fireball = new FireBallProjectile(entity.level(), entity);
        fireball.setSkill(entity, instance, this, mode);
        fireball.setDamage((float) damage);
        fireball.setSize(fireball.getSize() * scale);
        fireball.setVisualSize(fireball.getVisualSize() * scale);
        fireball.setEffectRange(1.5F * scale);
        fireball.setSpeed(1.6F);
        fireball.setPosAndShoot(entity);
        entity.level().addFreshEntity(fireball);
        // Volume rises (1.0, 1.4, 1.8) and pitch falls (1.1, 0.9, 0.7) across the three shots.
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 1F + shot * 0.4F, 1.1F - shot * 0.2F);

        instance.addMasteryPoint(entity);

        // after the third shot the combo resets and the cooldown starts
        if (shot >= 2) {
            tag.putInt(TAG_SEAL_SHOT, 0);
            // Only the third shot starts a cooldown; the first two can be fired back to back.
            instance.setCoolDown(instance.isMastered(entity) ? c.sealCooldownMastered : c.sealCooldown, mode);
        } else {
            tag.putInt(TAG_SEAL_SHOT, shot + 1);
        }
        instance.markDirty();
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int ticksHeld, int mode) {
        // Only the server handles this, and only in Edict mode; other modes and the client get
        // false and no barrier.
        if (mode != MODE_EDICT || entity.level().isClientSide()) return false;
        if (!isModeLearned(instance, entity, mode)) return false;
        // Energy is checked at ticks 0, 20, 40…, matching edictCostPerSecond; when it runs out,
        // the barrier stops being renewed.
        if (ticksHeld % 20 == 0 && EnergyHelper.isOutOfEnergy(entity, instance, mode)) return false;
        // One mastery point per full second held; tick 0 is excluded so a tap earns nothing.
        if (ticksHeld % 20 == 0 && ticksHeld > 0) instance.addMasteryPoint(entity);

        // keeps a Heat Storm barrier centred on the user while the key is held
        NightmareUniqueSkillConfig.BestiaLustitia c = cfg();
        float radius = (float) c.edictRadius;
        float damage = (float) (instance.isMastered(entity) ? c.edictDamageMastered : c.edictDamage);
        Pair<Double, Double> free = Pair.of(0d, 0d);
        EntityType<? extends BarrierEntity> type = (EntityType<? extends BarrierEntity>) MiscEntityTypes.HEAT_STORM.get();
        // The spawn point is shifted vertically by half the user's height minus the radius. For a
        // 1.8-tall user with radius 3, that gives 0.9 − 3 = −2.1.
        BarrierEntity.spawnLastingBarrier(type, damage, radius, 0f, 30, 20f,
                entity.position().add(0, entity.getBbHeight() / 2f - radius, 0), entity, instance, mode, free, free, ticksHeld);
        return true;
    }

    private void doneDeal(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // If learnMode handles the press (still learning), nothing else happens; an unlearned mode
        // also stops here.
        if (this.learnMode(instance, entity, mode)) return;
        if (!isModeLearned(instance, entity, mode)) return;
        if (!instance.isMastered(entity)) {
            if (entity instanceof net.minecraft.world.entity.player.Player player) {
                player.displayClientMessage(Component.translatable("trnightmare.skill.bestia_lustitia.needs_mastery")
                        .withStyle(ChatFormatting.RED), true);
            }
            return;
        }
        CompoundTag tag = instance.getOrCreateTag();
        // An open window or a running cooldown blocks a new window; energy is checked only after
        // these pass.
        if (tag.getLong(TAG_DEAL_END) > 0 || instance.onCoolDown(mode)) return;
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) return;
        // With dealWindowSeconds 10 at game time 1000, the end is 1200. The 20L keeps the
        // multiplication in long arithmetic.
        tag.putLong(TAG_DEAL_END, entity.level().getGameTime() + cfg().dealWindowSeconds * 20L);
        // A fresh empty list drops any marks left from a previous window.
        tag.put(TAG_DEAL_MARKED, new ListTag());
        instance.markDirty();
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.EVOKER_PREPARE_SUMMON, SoundSource.PLAYERS, 1F, 0.7F);
        if (entity instanceof net.minecraft.world.entity.player.Player player) {
            player.displayClientMessage(Component.translatable("trnightmare.skill.bestia_lustitia.deal_open")
                    .withStyle(ChatFormatting.DARK_RED), true);
        }
    }

    /**
     * Mark anyone who hurts the user while Done Deal's window is open.
     */
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> damage) {
        // Never changes or cancels damage. It only marks living attackers, other than the user,
        // while a window is open.
        if (entity.level().isClientSide()) return true;
        CompoundTag tag = instance.getOrCreateTag();
        if (tag.getLong(TAG_DEAL_END) <= 0 || !(source.getEntity() instanceof LivingEntity attacker) || attacker == entity) return true;

        // Type 11 restricts the list to int-array entries; a missing key yields an empty list, so
        // the first mark still works.
        ListTag marked = tag.getList(TAG_DEAL_MARKED, 11); // IntArrayTag
        IntArrayTag id = NbtUtils.createUUID(attacker.getUUID());
        // Tag equality finds a repeat attacker, so each attacker is marked and given particles
        // once per window.
        if (!marked.contains(id)) {
            marked.add(id);
            // Put back explicitly because the fetched list may be a new empty one that is not
            // attached to the tag.
            tag.put(TAG_DEAL_MARKED, marked);
            instance.markDirty();
            if (entity.level() instanceof ServerLevel level) {
                Vec3 p = attacker.getBoundingBox().getCenter();
                level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, p.x, p.y, p.z, 20, 0.3, 0.5, 0.3, 0.02D);
            }
        }
        return true;
    }

    /** Past the window: strike every marked entity once, then cool down. */
    private void tickDoneDeal(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        long end = tag.getLong(TAG_DEAL_END);
        // Runs only on a server level and only while a window is open.
        if (end <= 0 || !(entity.level() instanceof ServerLevel level)) return;

        ListTag marked = tag.getList(TAG_DEAL_MARKED, 11); // IntArrayTag
        // Each tick, smoke floats over marked entities that this level can still find by UUID;
        // unloaded ones are skipped.
        for (Tag t : marked) {
            Entity e = level.getEntity(NbtUtils.loadUUID(t));
            if (e != null) {
                Vec3 p = e.position();
                level.sendParticles(ParticleTypes.SMOKE, p.x, p.y + e.getBbHeight() + 0.3, p.z, 3, 0.15, 0.05, 0.15, 0D);
            }
        }
        // Before the end tick, only the smoke is shown.
        if (level.getGameTime() < end) return;

        int struck = 0;
        for (Tag t : marked) {
            Entity e = level.getEntity(NbtUtils.loadUUID(t));
            // Dead or unloaded marks are neither struck nor counted.
            if (e instanceof LivingEntity target && target.isAlive()) {
                BlackLightningBolt bolt = new BlackLightningBolt(level, entity);
                bolt.setTensuraDamage((float) cfg().dealDamage);
                bolt.setSkill(instance);
                bolt.setPos(target.getX(), target.getY(), target.getZ());
                level.addFreshEntity(bolt);
                struck++;
            }
        }
        // Window state is cleared before the cooldown, so the next tick sees end 0 and stops.
        // Mastery is granted only if at least one bolt landed.
        tag.remove(TAG_DEAL_END);
        tag.remove(TAG_DEAL_MARKED);
        instance.setCoolDown(cfg().dealCooldown, MODE_DEAL);
        if (struck > 0) instance.addMasteryPoint(entity);
        instance.markDirty();
        if (entity instanceof net.minecraft.world.entity.player.Player player) {
            player.displayClientMessage(Component.translatable("trnightmare.skill.bestia_lustitia.deal_done", struck)
                    .withStyle(ChatFormatting.DARK_RED), true);
        }
    }
}
