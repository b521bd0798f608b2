/*
 * Implements a unique Tensura skill built from passive hooks and three active abilities. The
 * passive hooks are onTick, onDamageEntity and onBeingDamaged, and onPressed sends the key press
 * to the ability picked by the current mode. Abilities and passives share state through entity
 * persistent data. useTemporalLock writes a lock owner, an expiry tick and an empty echo log on
 * the target, and onDamageEntity appends hits from that owner to the log. onTick checks the
 * ticking entity's own data for those keys, replays half of each logged hit once the expiry tick
 * is reached, and then removes all three keys. The static onFractureTriggered handler either turns
 * a held dissolvable item into magicule and healing, or clears harmful effects from a nearby
 * target or from the entity itself.
 */
package com.github.ixrotro.trnightmare.main.uniques;

import com.github.ixrotro.trnightmare.compat.tensura.AbsorbDissolveCompat;
import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.advancement.TensuraAdvancements;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.item.TensuraMaterialItems;
import io.github.manasmods.tensura.storage.effect.EffectStorage;

import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public class ChronoLeechSkill extends Skill {

    public ChronoLeechSkill() {
        super(SkillType.UNIQUE);
    }

    public double getObtainingEpCost() {
        return 200000;
    }

    @Override
    public int getMaxMastery() {
        return 1000;
    }

    public int getMasteryOnEPAcquirement(Player entity) {
        return 15;
    }

    public double learningCost(){
        return 3000.0D;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    /**
     * onTick removes the modifier by this fixed id before adding a new one, so the attack bonus is
     * replaced each tick and never piles up.
     */
    private static final ResourceLocation CHRONO_LEECH_BONUS = ResourceLocation.fromNamespaceAndPath("trnightmare", "chrono_leech_bonus");

    public void onDamageEntity(ManasSkillInstance instance, LivingEntity attacker, LivingIncomingDamageEvent e) {
        if (!isInSlot(attacker)){
            return;
        }
        LivingEntity target = e.getEntity();

        // nextDouble returns a value in [0,1), so this passes on about 15% of hits. A proc deals 1
        // spiritual damage and applies SLOWHEAL at amplifier 0 for 60 ticks.
        if (attacker.level().random.nextDouble() <= 0.15) {
            TensuraDamageHelper.directSpiritualHurt(target, attacker, e.getSource(), 1);
            target.addEffect(new MobEffectInstance((Holder)NightmareMobEffects.SLOWHEAL, 60, 0, false, true));
        }

        // Hits are logged only while the target is locked by this same attacker. Type 10 asks
        // getList for compound entries. The list is put back because getList hands out a new empty
        // list when the key is missing.
        CompoundTag data = target.getPersistentData();
        if (data.contains("temporal_lock_owner") && data.getUUID("temporal_lock_owner").equals(attacker.getUUID())) {
            ListTag log = data.getList("temporal_echo_log", 10);
            CompoundTag echo = new CompoundTag();
            echo.putString("type", "damage");
            echo.putFloat("amount", e.getAmount());
            log.add(echo);
            data.put("temporal_echo_log", log);
        }
    }

    /**
     * The lethal check uses the raw incoming amount. For example, health 6 against a hit of 8
     * gives 6 - 8 <= 0, so the hit is set to 0, the instance flag is set, and Resistance amplifier
     * 4 is applied for 100 ticks. Nothing in this class clears the flag, so once it is set, later
     * lethal hits pass through.
     */
    public void onBeingDamaged(ManasSkillInstance instance, LivingEntity entity, LivingIncomingDamageEvent e) {
        if (entity.getHealth() - e.getAmount() <= 0 &&
                !instance.getOrCreateTag().getBoolean("chrono_reversal_active")) {
            e.setAmount(0);
            instance.getOrCreateTag().putBoolean("chrono_reversal_active", true);
            entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 100, 4, false, false));
        }
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // percent is current over maximum spiritual health. stacks is (1 - percent) / 0.04 capped
        // at 3 and truncated toward zero. At 0.9 that is 0.1 / 0.04 = 2.5, giving 2 stacks. Any
        // value at or below 0.88 gives 3.
        double shp = TensuraEPCapability.getSpiritualHealth(entity);
        double maxShp = entity.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
        double percent = shp / maxShp;

        int stacks = (int) Math.min((1.0 - percent) / 0.04, 3);

        // At or below half spiritual health, stacks is always 3. Each tick that passes this check
        // therefore heals 4 and grants 1250 MP.
        if (percent <= 0.5) {
            entity.heal(1 + stacks);
            LegacySkillHelper.gainMP(entity, 500 + stacks * 250, false); // Flat, stack-based
        }

        AttributeInstance atk = entity.getAttribute(Attributes.ATTACK_DAMAGE);
        if (atk != null) {
            atk.removeModifier(CHRONO_LEECH_BONUS); // always clear first
            // ADD_MULTIPLIED_TOTAL scales the final attack damage by 1 + 0.05 × stacks, so 3
            // stacks give ×1.15. Transient modifiers are not written to the entity's save.
            if (stacks > 0) {
                atk.addTransientModifier(new AttributeModifier(
                        CHRONO_LEECH_BONUS,
                        0.05 * stacks, // +5% per stack
                        AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            }
        }


        CompoundTag data = entity.getPersistentData();
        // The replay fires on the first tick at or after the stored expiry, which useTemporalLock
        // sets to the cast time plus the freeze duration.
        if (data.contains("temporal_lock_expires") && entity.level().getGameTime() >= data.getLong("temporal_lock_expires")) {
            UUID owner = data.getUUID("temporal_lock_owner");
            entity.level().getPlayerByUUID(owner);
            ListTag echoLog = data.getList("temporal_echo_log", 10);
            for (Tag tag : echoLog) {
                CompoundTag echo = (CompoundTag) tag;
                if (echo.getString("type").equals("damage")) {
                    float amt = echo.getFloat("amount");
                    // invulnerableTime is reset before each hit so that every logged entry lands
                    // within this one tick. Without it, the hurt cooldown would absorb every hit
                    // after the first. Logged amounts of 10 and 6 come back as 5 and then 3 magic
                    // damage.
                    entity.invulnerableTime = 0;
                    entity.hurt(entity.damageSources().magic(), amt * 0.5F);
                }
            }
            // Cleanup
            data.remove("temporal_lock_expires");
            data.remove("temporal_lock_owner");
            data.remove("temporal_echo_log");
        }
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // The case labels are the mode constants below, the same indices that getModeName labels 0
        // to 2. A mode outside these matches no case and does nothing.
        switch (SkillInstanceCompat.getActiveMode(null, instance)) {
            case MODE_FRACTURE_MARK -> useFractureMark(instance, entity);
            case MODE_CHRONO_DRAIN -> useChronoDrain(instance, entity);
            case MODE_TEMPORAL_LOCK -> useTemporalLock(instance, entity);
        }
    }

    /**
     * These indices tie together onPressed dispatch, nextMode cycling and getModeName labels.
     */
    private static final int MODE_FRACTURE_MARK = 0;
    private static final int MODE_CHRONO_DRAIN  = 1;
    private static final int MODE_TEMPORAL_LOCK = 2;

    private static final ResourceLocation CHRONO_DRAIN_COOLDOWN     = ResourceLocation.fromNamespaceAndPath("trnightmare", "chrono_drain_cooldown");
    private static final ResourceLocation TEMPORAL_LOCK_COOLDOWN    = ResourceLocation.fromNamespaceAndPath("trnightmare", "temporal_lock_cooldown");

    /**
     * The target must be within 25 blocks and the magicule check must pass before anything
     * happens. The mark stores the current game time and the caster's UUID on the target. Cooldown
     * is 5 when mastered and 10 otherwise.
     */
    public void useFractureMark(ManasSkillInstance instance, LivingEntity caster) {
        LivingEntity target = LegacySkillHelper.getTargetingEntity(caster, 25, false);
        if (target == null || LegacySkillHelper.outOfMagicule(caster, 20 * 60)) return;

        SkillInstanceCompat.setCooldownForInstance(instance, instance.isMastered(caster) ? 5 : 10);
        target.getPersistentData().putLong("fracture_mark_time", caster.level().getGameTime());
        target.getPersistentData().putUUID("fracture_mark_owner", caster.getUUID());
        caster.swing(InteractionHand.MAIN_HAND, true);
        caster.level().playSound(null, caster.blockPosition(), SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    /**
     * The magicule gate and the drain both use 1200, and the caster is both source and sink of
     * drainMP. The game time is recorded under chrono_drain_ticks when the ability runs.
     */
    public void useChronoDrain(ManasSkillInstance instance, LivingEntity user) {
        if (LegacySkillHelper.outOfMagicule(user, 60 * 20)) return;
        LegacySkillHelper.drainMP(user, user, 60 * 20, false);

        user.level().playSound(null, user.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.0F, 0.6F);
        user.getPersistentData().putLong("chrono_drain_ticks", user.level().getGameTime());

        // A one-block box inflated by 5 on each side spans 11 blocks per axis around the user's
        // block. The filter leaves out the user and the user's subordinates. Every other living
        // entity in the box gets Magicule Poison at amplifier 4 for 20 ticks.
        AABB box = new AABB(user.blockPosition()).inflate(5);
        List<LivingEntity> targets = user.level().getEntitiesOfClass(LivingEntity.class, box, e -> e != user && !LegacySkillHelper.isSubordinate(user, e));
        for (LivingEntity target : targets) {
            target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MAGICULE_POISON), 20, 4));
        }
        SkillInstanceCompat.setCooldownForInstance(instance, 15);
    }

    /**
     * The lock needs a target within 20 blocks and 1200 magicule, which is then drained from the
     * caster.
     */
    public void useTemporalLock(ManasSkillInstance instance, LivingEntity user) {
        LivingEntity target = LegacySkillHelper.getTargetingEntity(user, 20, false);
        if (target == null || LegacySkillHelper.outOfMagicule(user, 60 * 20)) return;

        LegacySkillHelper.drainMP(user, user, 60 * 20, false);

        // The freeze lasts 12000 ticks when mastered and 6000 otherwise. The same value sets all
        // three effect durations and the expiry tick, so the echo replay coincides with the freeze
        // ending. Amplifier 250 is used for slowness, jump and imprisonment alike.
        int freezeTime = instance.isMastered(user) ? 20 * 60 * 10 : 20 * 60 * 5;
        target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, freezeTime, 250, false, false, true));
        target.addEffect(new MobEffectInstance(MobEffects.JUMP, freezeTime, 250, false, false, true));
        target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.INFINITE_IMPRISONMENT), freezeTime, 250, false, false, true));
        target.getPersistentData().putUUID("temporal_lock_owner", user.getUUID());
        target.getPersistentData().putLong("temporal_lock_expires", user.level().getGameTime() + freezeTime);
        // Writing a fresh list resets the log, so recasting on an already-locked target drops its
        // earlier echoes.
        target.getPersistentData().put("temporal_echo_log", new ListTag());

        user.level().playSound(null, user.blockPosition(), SoundEvents.ENDER_EYE_DEATH, SoundSource.PLAYERS, 1.0F, 0.4F);
        SkillInstanceCompat.setCooldownForInstance(instance, 15);
    }

    /**
     * Runs for any LivingEvent it receives and swings the main hand on every call. A non-empty
     * hand leads only to the dissolve path. An empty hand leads only to the cleansing path.
     */
    @SubscribeEvent
    public static void onFractureTriggered(LivingEvent event) {
        LivingEntity entity = event.getEntity();
        Level level = entity.level();
        ItemStack itemStack = entity.getMainHandItem();
        entity.swing(InteractionHand.MAIN_HAND, true);

        boolean success = false;

        // If hand has item — look for a matching dissolvable entry
        if (!itemStack.isEmpty()) {
            // Only the first entry whose item matches is used, and the method returns straight
            // after it. One item is consumed per call.
            for (AbsorbDissolveCompat.Entry dissolving : AbsorbDissolveCompat.entries()) {
                if (dissolving.item().equals(itemStack.getItem())) {
                    itemStack.shrink(1);

                    if (entity instanceof ServerPlayer serverPlayer) {
                        if (dissolving.item().equals(TensuraMaterialItems.SLIME_IN_A_BUCKET.get())) {
                            TensuraAdvancements.grant(serverPlayer, TensuraAdvancements.Adventure.TRAITOR);
                        }
                        serverPlayer.awardStat(Stats.ITEM_USED.get(dissolving.item()));
                    }

                    if (entity instanceof Player player) {
                        TensuraPlayerCapability.getFrom(player).ifPresent(cap -> {
                            double magicule = cap.getMagicule();
                            double maxMagicule = player.getAttributeValue(TensuraAttributes.MAX_MAGICULE);
                            // The gain is twice the entry's magicule. Below the maximum the result
                            // is capped: 900 of 1000 plus an entry of 100 gives 1100, capped to
                            // 1000. Already above the maximum, the full sum is kept: 1200 becomes
                            // 1400.
                            double newMagicule = magicule + (dissolving.magicule() * 2.0F);

                            cap.setMagicule(magicule > maxMagicule ? newMagicule : Math.min(maxMagicule, newMagicule));
                        });
                    }

                    if (dissolving.heal() > 0) {
                        entity.heal(dissolving.heal());
                    }

                    level.playSound(null, entity.blockPosition(), SoundEvents.BOTTLE_FILL, SoundSource.PLAYERS, 1.0F, 1.0F);
                    return;
                }
            }
            return; // no matching entry, skip cleansing
        }

        // If hand is empty — scan area for mob to cleanse, or fallback to self
        LivingEntity target = LegacySkillHelper.getTargetingEntity(entity, 3, false);
        if (target != null) {
            // Because of ||, harmful effects are removed only when clearSeverance returned false.
            // A single call therefore does one or the other.
            success = EffectStorage.clearSeverance(target);
            Predicate<MobEffect> harmfulEffectPredicate = (mobEffectPredicate) -> mobEffectPredicate.getCategory() == MobEffectCategory.HARMFUL;
            success = success || LegacySkillHelper.removePredicateEffect(target, harmfulEffectPredicate, magiculeCost(entity));
            if (success) {
                TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.SWEEP_ATTACK, 2.0F);
            }
        } else {
            success = EffectStorage.clearSeverance(entity);
            Predicate<MobEffect> harmfulEffectPredicate = (mobEffectPredicate) -> mobEffectPredicate.getCategory() == MobEffectCategory.HARMFUL;
            success = success || LegacySkillHelper.removePredicateEffect(entity, harmfulEffectPredicate, magiculeCost(entity));
            if (success) {
                TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.SWEEP_ATTACK, 2.0F);
            }
        }

        // Cooldown and the level-up sound follow only a successful cleanse. A failed attempt
        // leaves both untouched.
        if (success) {
            int cooldown = isMastered(entity) ? 5 : 3;
            setCooldown(entity, cooldown);
            level.playSound(null, entity.blockPosition(), SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 1.0F, 1.0F);
        }
    }


    // Helper stubs
    private static double magiculeCost(LivingEntity entity) { return 100.0; }
    private static boolean isMastered(LivingEntity entity) { return false; }
    private static void   setCooldown(LivingEntity entity, int seconds) {}

    public int getModes(ManasSkillInstance instance) {
        return 3;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Modes wrap at both ends. With three modes, forward goes 2 to 0 and reverse goes 0 to 2.
        if (reverse) return mode == 0 ? instance.getModes() - 1 : mode - 1;
        else return mode == instance.getModes() - 1 ? 0 : mode + 1;
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        // Any mode outside 0 to 2 gets an empty name rather than a translation key.
        MutableComponent component;
        switch (mode) {
            case 0:
                component = Component.translatable("trnightmare.skill.mode.chrono.fracture");
                break;
            case 1:
                component = Component.translatable("trnightmare.skill.mode.chrono.drain");
                break;
            case 2:
                component = Component.translatable("trnightmare.skill.mode.chrono.lock");
                break;
            default:
                component = Component.empty();
                break;
        }

        return component;
    }
}
