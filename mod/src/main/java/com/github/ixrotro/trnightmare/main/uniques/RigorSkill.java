/*
 * Implements a unique skill that banks part of the damage its holder takes and uses that bank in
 * one of three submodes stored in the skill instance's tag. Submode 1 fills the bank. Submode 2
 * adds bank-scaled damage to hits and teleports the attacker to the target. Submode 3 grants
 * resistance, heals from the bank and can restore health on death. A key press in mode 0 cycles
 * the submode while sneaking, and in mode 1 runs the submode's attack through rigorTraining;
 * attacks read the bank without spending it. onTick shares the tag with the damage hooks: it runs
 * the drain and heal timers and clears the counter flag and its attribute modifiers once the
 * stored deadline passes.
 */
package com.github.ixrotro.trnightmare.main.uniques;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.LegacyTensuraDamageSources;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;

import io.github.manasmods.manascore.attribute.api.ManasCoreAttributes;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.block.TensuraBlocks;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundAnimatePacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class RigorSkill extends Skill {

    /**
     * Counter flag and its absolute game-time deadline; onTick clears the flag once the level's
     * game time reaches the deadline.
     */
    private static final String NBT_COUNTER_ON = "CounterActive";
    private static final String NBT_COUNTER_END = "RigorCounterEndGameTime";
    /**
     * One id for both the attack speed and attack damage modifiers, so activateCounter can detect
     * an existing one and onTick can remove both by id.
     */
    private static final ResourceLocation RIGOR_COUNTER_ID =
        ResourceLocation.fromNamespaceAndPath("trnightmare", "rigor_counter");

    /**
     * Tag keys: the damage bank as a float, the submode 1 to 3 (0 read as 1), and the tick
     * counters of the submode 2 drain and submode 3 heal timers.
     */
    private static final String NBT_STORED = "storedDamage";
    private static final String NBT_SUBMODE = "rigorMode";
    private static final String NBT_ACCEL_TICKS = "accelDrainTicks";
    private static final String NBT_DURA_TICKS = "duraHealTicks";

    /**
     * Cooldown of 100 ticks set by the active attacks; the counter window lasts 60 ticks.
     */
    private static final int COOLDOWN_TICKS = 20 * 5;
    private static final int COUNTER_DURATION_TICKS = 60;

    /**
     * Scalars on the bank: half of each hit taken is banked, each submode 2 drain keeps 60%, and
     * the punches, submode 2 hits and dash add 5%, 10% and 20% of the bank as damage.
     */
    private static final float STORE_FRACTION = 0.5f;
    private static final float ACCEL_DRAIN = 0.40f;
    private static final float PUNCH_STORAGE_SCALAR = 0.05f;
    private static final float ACCEL_HIT_BONUS = 0.10f;
    private static final float ACCEL_TRAIN_BONUS = 0.20f;
    private static final float DURA_PUNCH_SCALAR = 0.05f;

    public RigorSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/rigor.png");
    }

    public double getObtainingEpCost() {
        return 80000.0;
    }

    @Override
    public int getMaxMastery() {
        return 1500;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    /**
     * Two modes, 0 for submode cycling and 1 for the attack, matching getModeName and nextMode.
     */
    public int getModes(ManasSkillInstance instance) {
        return 2;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        // Both directions toggle between 0 and 1; an out-of-range mode such as 5 goes to 1 forward
        // and to 0 in reverse.
        if (reverse) {
            return currentMode == 0 ? 1 : 0;
        }
        return currentMode == 1 ? 0 : 1;
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case 0 -> Component.translatable("trnightmare.skill.rigor.mode.swap");
            case 1 -> Component.translatable("trnightmare.skill.rigor.mode.training");
            default -> Component.empty();
        };
    }

    /**
     * An absent or zero tag value reads as 1, so a fresh instance starts in the banking submode;
     * other stored values pass through unchanged.
     */
    private static int getSubmode(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getInt(NBT_SUBMODE) == 0
            ? 1
            : instance.getOrCreateTag().getInt(NBT_SUBMODE);
    }

    private static float getStored(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getFloat(NBT_STORED);
    }

    private static void setStored(ManasSkillInstance instance, float value) {
        instance.getOrCreateTag().putFloat(NBT_STORED, Math.max(0f, value));
    }

    /**
     * Clamps the bank to 0..max(40, max health × 20): a 20-health entity caps at 400 and a
     * 1-health entity at 40.
     */
    private static float capStored(LivingEntity entity, float value) {
        float cap = Math.max(40f, entity.getMaxHealth() * 20f);
        return Mth.clamp(value, 0f, cap);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // The magicule check comes first, so neither submode cycling nor an attack runs when it
        // fails.
        if (LegacySkillHelper.outOfMagicule(entity, instance)) {
            return;
        }

        // The active mode is read from the instance rather than from the mode argument.
        if (SkillInstanceCompat.getActiveMode(null, instance) == 0) {
            this.modeSwap(instance, entity);
        } else {
            this.rigorTraining(instance, entity);
        }
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return instance.getMastery() >= 0;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        int sub = getSubmode(instance);
        CompoundTag tag = instance.getOrCreateTag();

        // Submode 2 drain: every 60th tick the bank keeps 60%, so 100 falls to 60, then 36.
        // Leaving submode 2 zeroes the counter, so the next stay starts a full 60-tick wait.
        if (sub == 2) {
            int t = tag.getInt(NBT_ACCEL_TICKS) + 1;
            if (t >= 60) {
                float s = getStored(instance);
                s *= (1f - ACCEL_DRAIN);
                setStored(instance, s);
                t = 0;
            }
            tag.putInt(NBT_ACCEL_TICKS, t);
        } else {
            tag.putInt(NBT_ACCEL_TICKS, 0);
        }

        if (sub == 3) {
            // Resistance lasting 40 ticks is reapplied every tick, so it lasts only while submode
            // 3 stays selected.
            entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 40, 0, false, false, true));

            int t = tag.getInt(NBT_DURA_TICKS) + 1;
            // Every 60 ticks the bank heals up to the missing health. With 30 banked, 20 max and
            // 12 current health, 8 is healed and 22 stays banked. At full health nothing is spent
            // and no mastery is given, yet the timer still restarts.
            if (t >= 60) {
                float s = getStored(instance);
                if (s > 0f) {
                    float missing = entity.getMaxHealth() - entity.getHealth();
                    float heal = Math.min(s, missing);
                    if (heal > 0f) {
                        entity.heal(heal);
                        setStored(instance, s - heal);
                        instance.addMasteryPoint(entity);
                        entity.level().playSound(null, entity.blockPosition(),
                            SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.6f, 1.2f);
                    }
                }
                t = 0;
            }
            tag.putInt(NBT_DURA_TICKS, t);
        } else {
            tag.putInt(NBT_DURA_TICKS, 0);
        }

        // The first tick at or after the deadline clears the flag; a tag that never had the flag
        // reads false and skips this.
        if (tag.getBoolean(NBT_COUNTER_ON) && entity.level().getGameTime() >= tag.getLong(NBT_COUNTER_END)) {
            tag.putBoolean(NBT_COUNTER_ON, false);
        }

        // Modifiers are removed on every tick without the flag, so they last only while the flag
        // stays set.
        if (!tag.getBoolean(NBT_COUNTER_ON)) {
            AttributeInstance spd = entity.getAttribute(Attributes.ATTACK_SPEED);
            AttributeInstance dmg = entity.getAttribute(Attributes.ATTACK_DAMAGE);
            if (spd != null) spd.removeModifier(RIGOR_COUNTER_ID);
            if (dmg != null) dmg.removeModifier(RIGOR_COUNTER_ID);
        }
    }

    @Override
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity self, DamageSource source, Changeable<Float> amount) {
        // Banking happens only in submode 1. The incoming amount is never changed, so the full hit
        // still lands, and true is returned on every path.
        if (getSubmode(instance) != 1) {
            return true;
        }

        // Example: 10 banked plus an 8-damage hit gives 14, which capStored then clamps.
        float s = getStored(instance) + (amount.get() * STORE_FRACTION);
        setStored(instance, capStored(self, s));
        return true;
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // The attacker is the damage source's entity, not owner. Missing or non-living sources,
        // and any submode but 2, return without changes.
        if (source.getEntity() instanceof LivingEntity attacker) {
            if (getSubmode(instance) != 2) {
                return true;
            }
        } else {
            return true;
        }
        float stored = getStored(instance);

        // With 50 banked the hit gains 5 damage and the attacker moves to the target's position.
        // The bank is not spent here, only by the drain in onTick.
        if (stored > 0f) {
            amount.set( amount.get() + (stored * ACCEL_HIT_BONUS));

            attacker.teleportTo(target.getX(), target.getY(), target.getZ());

            attacker.level().playSound(null, attacker.blockPosition(),
                SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1f, 1f);

            instance.addMasteryPoint(attacker);
        }
        return true;
    }

    @Override
    public boolean onDeath(ManasSkillInstance instance, LivingEntity entity, DamageSource source) {
        // Only submode 3 acts here; other submodes return true untouched.
        if (getSubmode(instance) != 3) {
            return true;
        }

        float stored = getStored(instance);

        // A positive bank becomes the new health, capped at max health (15 banked on 20 max gives
        // 15 health). The bank is then emptied and the method returns false instead of true.
        if (stored > 0f) {
            entity.setHealth(Math.min(entity.getMaxHealth(), stored));
            setStored(instance, 0f);

            entity.level().playSound(null, entity.blockPosition(),
                SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 1f, 1f);

            instance.addMasteryPoint(entity);
            return false;
        }
        return true;
    }

    // cycles the submode while the player is sneaking
    public void modeSwap(ManasSkillInstance instance, LivingEntity entity) {
        // Non-players, and players who are not sneaking, are ignored, so pressing in mode 0
        // without sneaking does nothing.
        if (!(entity instanceof Player player) || !player.isShiftKeyDown()) {
            return;
        }

        int sub = getSubmode(instance);
        // Cycle 1 → 2 → 3 → 1; any other stored value restarts at 1.
        int next = (sub == 1) ? 2 : (sub == 2) ? 3 : 1;
        instance.getOrCreateTag().putInt(NBT_SUBMODE, next);

        Component msg = switch (next) {
            case 1 -> Component.translatable("trnightmare.skill.rigor.submode.empowered").withStyle(ChatFormatting.DARK_AQUA);
            case 2 -> Component.translatable("trnightmare.skill.rigor.submode.lariat").withStyle(ChatFormatting.DARK_AQUA);
            case 3 -> Component.translatable("trnightmare.skill.rigor.submode.counter").withStyle(ChatFormatting.DARK_AQUA);
            default -> Component.literal("Unknown Rigor Submode");
        };
        // The true flag shows the message as an overlay rather than in chat.
        player.displayClientMessage(msg, true);
        instance.markDirty();
    }

    // runs the attack of the current submode
    public void rigorTraining(ManasSkillInstance instance, LivingEntity entity) {
        // Values outside 1 to 3 match no case and do nothing.
        switch (getSubmode(instance)) {
            case 1 -> performEmpoweredPunch(instance, entity);
            case 2 -> performLariatDash(instance, entity);
            case 3 -> performDurabilityPunch(instance, entity);
        }
    }

    private void performEmpoweredPunch(ManasSkillInstance instance, LivingEntity entity) {
        if (SkillInstanceCompat.onCooldownAny(instance)) {
            return;
        }
        float stored = getStored(instance);
        // Reach is 3 blocks beyond the entity's interaction range.
        LivingEntity target = LegacySkillHelper.getTargetingEntity(entity, 3f + (float)entity.getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE), false);

        if (target != null) {
            double ad = entity.getAttributeValue(Attributes.ATTACK_DAMAGE);
            // Damage is attack damage plus 5% of the bank. With 7 attack damage and 200 banked
            // this gives 17, and a knockback strength of 0.015 × 17 = 0.255. The bank itself is
            // kept.
            float dmg = (float) ad + (stored * PUNCH_STORAGE_SCALAR);
            DamageSource src = LegacySkillHelper.sourceWithMP(entity.damageSources().mobAttack(entity), entity, instance);

            if (target.hurt(src, dmg)) {
                LegacySkillHelper.knockBack(entity, target, 0.015f * dmg);
                instance.addMasteryPoint(entity);
                entity.swing(entity.getUsedItemHand(), true);
                entity.level().playSound(null, entity.blockPosition(),
                    SoundEvents.PLAYER_ATTACK_CRIT, SoundSource.PLAYERS, 1f, 1f);
            }

            // The cooldown starts whenever a target was found, even if hurt refused the damage.
            // With no target nothing is set, so the key can be pressed again at once.
            SkillInstanceCompat.setCooldownForInstance(instance, COOLDOWN_TICKS);
        }
    }

    private void performLariatDash(ManasSkillInstance instance, LivingEntity entity) {
        if (SkillInstanceCompat.onCooldownAny(instance)) return;
        // The dash needs the entity on the ground or in water or a bubble column, and then passes
        // the aura check.
        if (!(entity.onGround() || entity.isInWaterOrBubble())) return;
        if (LegacySkillHelper.outOfAura(entity, instance)) return;

        // Mastery is given before the barrier check, so a blocked dash still counts.
        addMasteryPoint(instance, entity);

        Level world = entity.level();
        int teleportRange = instance.isMastered(entity) ? 20 : 15;

        // The view ray reaches 15 blocks, or 20 once mastered; the block next to the hit face
        // becomes the destination.
        BlockHitResult hitResult = LegacySkillHelper.getPlayerPOVHitResult(world, entity, ClipContext.Fluid.NONE, teleportRange);
        BlockPos targetBlockPos = hitResult.getBlockPos()
            .offset(hitResult.getDirection().getNormal());

        Vec3 teleportVec = LegacySkillHelper.getFloorPos(targetBlockPos);
        // If that neighbouring block is not solid, the floor position one block lower is used.
        if (!world.getBlockState(targetBlockPos).isSolidRender(world, targetBlockPos)) {
            teleportVec = LegacySkillHelper.getFloorPos(targetBlockPos.below());
        }

        // Aiming at a labyrinth barrier ends the dash with only a sound: no damage, no teleport
        // and no cooldown.
        if (world.getBlockState(hitResult.getBlockPos()).is(TensuraBlocks.LABYRINTH_BARRIER_BLOCK.get())) {
            world.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1f, 1f);
            return;
        }

        // The path starts at half eye height, so sampled points run through the middle of the
        // body.
        Vec3 start = entity.position().add(0, entity.getEyeHeight() / 2d, 0);
        Vec3 direction = teleportVec.subtract(start);

        float stored = getStored(instance);
        double ad = entity.getAttributeValue(Attributes.ATTACK_DAMAGE);
        double crit = entity.getAttribute(ManasCoreAttributes.CRITICAL_DAMAGE_MULTIPLIER).getValue();
        // Damage per hit is attack damage times the critical multiplier, plus 20% of the bank: 10
        // × 1.5 + 100 × 0.2 = 35.
        float base = (float)(ad * crit);
        float bonus = stored * ACCEL_TRAIN_BONUS;
        float total = base + bonus;

        // Points are sampled one block apart, from 1 up to floor(length) − 1. A path shorter than
        // 2 blocks samples no points and hits nobody before the teleport.
        for (int i = 1; i < Mth.floor(direction.length()); i++) {
            Vec3 particlePos = start.add(direction.normalize().scale(i));

            if (world instanceof ServerLevel serverLevel) {
                // visual
                serverLevel.sendParticles(ParticleTypes.PORTAL, particlePos.x, particlePos.y, particlePos.z, 1, 0, 0, 0, 0);
                TensuraParticleHelper.addServerParticlesAroundPos(entity.getRandom(), serverLevel, particlePos, ParticleTypes.END_ROD, 3d);
                TensuraParticleHelper.addServerParticlesAroundPos(entity.getRandom(), serverLevel, particlePos, ParticleTypes.END_ROD, 2d);
            }

            double attackRange = entity.getAttribute(Attributes.ENTITY_INTERACTION_RANGE).getValue();
            // Each point checks a box of radius max(interaction range, 2) around its block. Boxes
            // of consecutive points overlap, so one victim can be collected at several points and
            // is passed to hurt each time.
            AABB hitbox = new AABB(BlockPos.containing(particlePos)).inflate(Math.max(attackRange, 2d));

            List<LivingEntity> targets = world.getEntitiesOfClass(LivingEntity.class, hitbox,
                    candidate -> candidate != entity && !candidate.isAlliedTo(entity));

            if (!targets.isEmpty()) {
                DamageSource lightning = LegacyTensuraDamageSources.elementalAttack(
                    "tensura.lightning_damage",
                    entity,
                    SkillInstanceCompat.getActiveMode(null, instance),
                    instance,
                    false
                );

                for (LivingEntity victim : targets) {
                    // The held item's hurtEnemy runs only for hits that hurt accepted.
                    if (victim.hurt(lightning, total)) {
                        ItemStack held = entity.getMainHandItem();
                        held.getItem().hurtEnemy(held, victim, entity);

                        world.playSound(null, victim.getX(), victim.getY(), victim.getZ(),
                            SoundEvents.LIGHTNING_BOLT_IMPACT, entity.getSoundSource(), 1f, 1f);

                        if (world instanceof ServerLevel uh) {
                            uh.getChunkSource().broadcastAndSend(entity, new ClientboundAnimatePacket(entity, 4));
                        }
                    }
                }
            }
        }

        // teleporting
        entity.stopRiding();
        // Velocity is zeroed and fall distance reset around the move, so no momentum carries over
        // and earlier falling is not counted on landing.
        entity.setDeltaMovement(Vec3.ZERO);
        entity.teleportTo(teleportVec.x, teleportVec.y, teleportVec.z);
        entity.fallDistance = 0f;

        entity.swing(InteractionHand.MAIN_HAND, true);
        world.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
            SoundEvents.FOX_TELEPORT, SoundSource.PLAYERS, 1f, 1f);

        // The cooldown is set only after the whole sweep and teleport have run.
        SkillInstanceCompat.setCooldownForInstance(instance, COOLDOWN_TICKS);

        entity.level().playSound(null, entity.blockPosition(),
            SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1f, 1f);
    }

    private void performDurabilityPunch(ManasSkillInstance instance, LivingEntity entity) {
        if (SkillInstanceCompat.onCooldownAny(instance)) {
            return;
        }

        // Uses the same reach and damage rule as the empowered punch: attack damage plus 5% of the
        // bank, with the bank kept.
        LivingEntity target = LegacySkillHelper.getTargetingEntity(entity, 3f + (float)entity.getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE), false);
        if (target != null) {
            double ad = entity.getAttributeValue(Attributes.ATTACK_DAMAGE);
            float dmg = (float)ad + (getStored(instance) * DURA_PUNCH_SCALAR);
            DamageSource src = LegacySkillHelper.sourceWithMP(entity.damageSources().mobAttack(entity), entity, instance);

            if (target.hurt(src, dmg)) {
                // A landed hit adds the burden effect for 200 ticks at amplifier 1.
                target.addEffect(new MobEffectInstance(
                    TensuraMobEffects.getReference(TensuraMobEffects.BURDEN),
                    200, 1, false, true, true));
                instance.addMasteryPoint(entity);

                entity.level().playSound(null, entity.blockPosition(),
                    SoundEvents.SHIELD_BLOCK, SoundSource.PLAYERS, 1f, 0.8f);
            }

            // As with the empowered punch, the cooldown follows any found target whether or not
            // hurt succeeded.
            SkillInstanceCompat.setCooldownForInstance(instance, COOLDOWN_TICKS);
        }
    }

    /**
     * Sets the counter flag and a deadline 60 ticks ahead. Under the shared id, it adds a flat
     * −1000 modifier to attack speed and attack damage unless one is already present; onTick
     * removes both once the deadline passes. Its own cooldown is 20 ticks rather than
     * COOLDOWN_TICKS.
     */
    private void activateCounter(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        tag.putBoolean(NBT_COUNTER_ON, true);

        AttributeInstance atkSpeed = entity.getAttribute(Attributes.ATTACK_SPEED);
        AttributeInstance atkDamage = entity.getAttribute(Attributes.ATTACK_DAMAGE);
        AttributeModifier slow = new AttributeModifier(RIGOR_COUNTER_ID, -1000.0, AttributeModifier.Operation.ADD_VALUE);

        if (atkSpeed != null && !atkSpeed.hasModifier(RIGOR_COUNTER_ID)) atkSpeed.addTransientModifier(slow);
        if (atkDamage != null && !atkDamage.hasModifier(RIGOR_COUNTER_ID)) atkDamage.addTransientModifier(slow);

        // Example: activated at game time 1000, the deadline is 1060, and the first tick at or
        // after 1060 clears the flag and the modifiers.
        tag.putLong(NBT_COUNTER_END, entity.level().getGameTime() + COUNTER_DURATION_TICKS);
        entity.level().playSound(null, entity.blockPosition(),
            SoundEvents.SHIELD_BLOCK, SoundSource.PLAYERS, 1f, 0.5f);

        SkillInstanceCompat.setCooldownForInstance(instance, 20);
        instance.addMasteryPoint(entity);
    }
}
