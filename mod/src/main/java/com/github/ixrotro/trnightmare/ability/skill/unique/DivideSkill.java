/*
 * Implements a single-mode skill whose server-side press performs an unarmed claw slash: it
 * damages living entities inside one box swept ahead of the user and, if the skill-grief game rule
 * allows, breaks blocks at the same sample points. Toggling adds a mastery-scaled attack-damage
 * modifier under DIVIDE_ATTACK_ID. Each tick, a transient resistance-degradation modifier under
 * DIVIDE_DEGRADE_ID is added or removed depending on whether the skill sits in a slot, and
 * forgetting the skill strips both modifiers. slashEntities and slashBlocks share one sampling
 * loop built from horizontalLook, rightVector and diagonalOffset, and the random pattern passed to
 * both keeps their shapes aligned.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;
import com.github.ixrotro.trnightmare.util.SkillIconFrames;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.world.TensuraGameRules;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Divide, a Unique Skill.
 * <ul>
 *   <li><b>Dragon Claw:</b> an unarmed slash that damages entities and, if
 *   skill griefing is allowed, breaks blocks no tougher than obsidian.</li>
 *   <li><b>Toggle:</b> {@code attack_damage += mastery / 100}, doubled once
 *   mastered.</li>
 *   <li><b>Passive:</b> {@code resistance_degradation += 1} while the skill is
 *   in a slot.</li>
 * </ul>
 * <p>The icon is animated over 32 frames.</p>
 */
public class DivideSkill extends Skill {

    /** Toggle +ATK (scaled by mastery). */
    public static final ResourceLocation DIVIDE_ATTACK_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "divide_dragons_claw");
    /** Passive +Resistance Degradation. */
    public static final ResourceLocation DIVIDE_DEGRADE_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "divide_cut_through");

    /**
     * Returned by cfg() when the registry has no config or its divide section is null, so callers
     * never receive null.
     */
    private static final NightmareUniqueSkillConfig.Divide FALLBACK =
            new NightmareUniqueSkillConfig.Divide();

    /**
     * Computed once at class load; slashBlocks skips any block whose explosion resistance is above
     * this value.
     */
    private static final float OBSIDIAN_BLAST_RES =
            Blocks.OBSIDIAN.defaultBlockState().getBlock().getExplosionResistance();

    /**
     * Built once with 32 frame locations; getSkillIcon hands these to pickAnimated together with
     * iconTick.
     */
    private static final ResourceLocation[] ICON_FRAMES = SkillIconFrames.build("divide", 32);

    /**
     * A one-element array rather than an int, so pickAnimated can change the counter it is given.
     */
    private final int[] iconTick = new int[]{0};

    public DivideSkill() {
        super(Skill.SkillType.UNIQUE);
    }

    /**
     * Reads the registry on every call, so a changed config takes effect on the next use.
     */
    private static NightmareUniqueSkillConfig.Divide cfg() {
        NightmareUniqueSkillConfig root = ConfigRegistry.getConfig(NightmareUniqueSkillConfig.class);
        return root != null && root.divide != null ? root.divide : FALLBACK;
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return SkillIconFrames.pickAnimated(ICON_FRAMES, iconTick);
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
    public int getModes(ManasSkillInstance instance) {
        return 1;
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return Component.translatable("trnightmare.skill.mode.divide.dragon_claw");
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        AttributeInstance attack = entity.getAttribute(Attributes.ATTACK_DAMAGE);
        // Entities without an attack-damage attribute get no bonus.
        if (attack == null) return;
        // The bonus is computed once, at toggle time, so mastery gained while the toggle is on
        // does not count until it is toggled again.
        double per100 = instance.isMastered(entity) ? 2.0 : 1.0;
        // Example: mastery 250 unmastered gives 1.0 × 2.5 = +2.5; if mastered, the same mastery
        // would give +5.0.
        double bonus = per100 * (instance.getMastery() / 100.0);
        // addOrReplace keeps repeated toggles from stacking, and because the modifier is
        // permanent, onToggleOff and onForgetSkill must remove it explicitly.
        attack.addOrReplacePermanentModifier(new AttributeModifier(
                DIVIDE_ATTACK_ID, bonus, AttributeModifier.Operation.ADD_VALUE));
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        AttributeInstance attack = entity.getAttribute(Attributes.ATTACK_DAMAGE);
        if (attack != null) {
            attack.removeModifier(DIVIDE_ATTACK_ID);
        }
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Ticking stops only while mastery is negative.
        return instance.getMastery() >= 0;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        AttributeInstance degrade = entity.getAttribute(TensuraAttributes.RESISTANCE_DEGRADATION);
        if (degrade == null) {
            return;
        }
        if (isInSlot(entity, instance)) {
            // The presence check stops the modifier being re-added on every tick. Because
            // transient modifiers are not saved, the first tick after a reload adds it again.
            if (degrade.getModifier(DIVIDE_DEGRADE_ID) == null) {
                degrade.addTransientModifier(new AttributeModifier(
                        DIVIDE_DEGRADE_ID, 1.0, AttributeModifier.Operation.ADD_VALUE));
            }
        } else if (degrade.getModifier(DIVIDE_DEGRADE_ID) != null) {
            degrade.removeModifier(DIVIDE_DEGRADE_ID);
        }
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);
        // Reuses onToggleOff so the permanent attack bonus is removed even if the skill was still
        // toggled on.
        onToggleOff(instance, entity);
        AttributeInstance degrade = entity.getAttribute(TensuraAttributes.RESISTANCE_DEGRADATION);
        if (degrade != null) {
            degrade.removeModifier(DIVIDE_DEGRADE_ID);
        }
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity user, int keyNumber, int mode) {
        if (user.level().isClientSide()) {
            return;
        }
        dragonClawSlash(instance, user);
    }

    private void dragonClawSlash(ManasSkillInstance instance, LivingEntity user) {
        // Any item in either hand cancels the slash before any cooldown or energy check.
        if (!user.getMainHandItem().isEmpty() || !user.getOffhandItem().isEmpty()) {
            return; // the bare-hand claw slash only fires unarmed
        }
        // Cooldown slot 0 or EnergyHelper's out-of-energy check at 2500.0 aborts without setting a
        // cooldown or granting mastery.
        if (instance.onCoolDown(0)) return;
        if (EnergyHelper.isOutOfEnergy(user, 0, 2500.0)) return;

        // Example: a reach bonus of 3 plus an interaction range of 4.5 gives 7.5, so depth is 7
        // forward steps.
        double reach = cfg().dragonClawReachBonus + user.getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE);
        int depth = Mth.floor(reach);
        float attack = (float) user.getAttributeValue(Attributes.ATTACK_DAMAGE);
        // The damage is twice the current attack attribute, so it includes the toggle bonus while
        // that is active.
        float damage = attack * 2.0f;
        DamageSource source = LegacySkillHelper.sourceWithMP(user.damageSources().mobAttack(user), user, instance);
        // One roll of 0, 1 or 2 is passed to both sweeps so the damaged volume and the broken
        // blocks follow the same diagonal.
        int pattern = user.getRandom().nextInt(3);

        slashEntities(user, source, damage, depth, pattern);
        if (user.level() instanceof ServerLevel sl && TensuraGameRules.canSkillGrief(sl)) {
            slashBlocks(sl, user, depth, pattern);
        }

        // The sound, swing, cooldown and mastery point all happen even when nothing is hit.
        user.level().playSound(null, user.blockPosition(),
                SoundEvents.ANVIL_BREAK, SoundSource.PLAYERS, 1.2f, 0.65f);
        user.swing(InteractionHand.MAIN_HAND, true);
        SkillInstanceCompat.setCoolDown(instance, cfg().dragonClawCooldownSeconds, 0);
        instance.addMasteryPoint(user);
    }

    /** Strikes entities inside the slash volume along the look vector. */
    private void slashEntities(LivingEntity user, DamageSource source, float damage, int depth, int pattern) {
        Vec3 look = horizontalLook(user);
        Vec3 right = rightVector(look);
        // The origin is the eyes plus one horizontal block, and forward starts at 1, so the
        // nearest samples are two blocks ahead.
        Vec3 origin = user.getEyePosition().add(look);
        int width = cfg().dragonClawSlashWidth;

        // Seeding the union with the user's own box makes it include the user, which is why the
        // user is skipped below. The result is a single bounding box, so an entity anywhere inside
        // it is hit, not only those on the diagonal.
        AABB total = user.getBoundingBox();
        for (int forward = 1; forward <= depth; forward++) {
            for (int w = 0; w < width; w++) {
                int diagonalYOffset = diagonalOffset(w, width, pattern);
                for (int h = -2; h <= 2; h++) {
                    // The lateral offset is w − width/2. For width 5 that gives −2.5, −1.5, −0.5,
                    // 0.5 and 1.5 along the right vector; h adds five heights around the diagonal
                    // offset.
                    Vec3 sample = origin.add(look.scale(forward))
                            .add(right.scale(w - width / 2.0))
                            .add(0, diagonalYOffset + h, 0);
                    // Each sample contributes a 1.5-block cube centred on it.
                    AABB hit = new AABB(sample, sample).inflate(0.75);
                    total = total.minmax(hit);
                }
            }
        }

        // The query is padded by 0.1, then candidates are rechecked against the unpadded box. Each
        // target appears once in the list, so it is hurt at most once per slash.
        for (LivingEntity target : user.level().getEntitiesOfClass(LivingEntity.class, total.inflate(0.1))) {
            if (target == user || !target.isAlive() || target.isAlliedTo(user)) continue;
            if (!target.getBoundingBox().intersects(total)) continue;
            target.hurt(source, damage);
        }
    }

    /** Breaks solid, breakable blocks no tougher than obsidian inside the same volume. */
    private void slashBlocks(ServerLevel level, LivingEntity user, int depth, int pattern) {
        Vec3 look = horizontalLook(user);
        Vec3 right = rightVector(look);
        Vec3 origin = user.getEyePosition().add(look);
        int width = cfg().dragonClawSlashWidth;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        for (int forward = 1; forward <= depth; forward++) {
            for (int w = 0; w < width; w++) {
                int diagonalYOffset = diagonalOffset(w, width, pattern);
                for (int h = -2; h <= 2; h++) {
                    Vec3 sample = origin.add(look.scale(forward))
                            .add(right.scale(w - width / 2.0))
                            .add(0, diagonalYOffset + h, 0);
                    // Samples are floored to block coordinates, using the same points the entity
                    // sweep uses.
                    pos.set(Mth.floor(sample.x), Mth.floor(sample.y), Mth.floor(sample.z));
                    BlockState state = level.getBlockState(pos);
                    // Air and any block holding fluid, waterlogged blocks included, are left
                    // alone.
                    if (state.isAir() || !state.getFluidState().isEmpty()) continue;
                    // A negative destroy speed marks an unbreakable block.
                    if (state.getDestroySpeed(level, pos) < 0) continue;
                    if (state.getBlock().getExplosionResistance() > OBSIDIAN_BLAST_RES) continue;
                    // Drops are enabled and the user is passed as the breaker.
                    level.destroyBlock(pos, true, user);
                }
            }
        }
    }

    // ---- projection math ----

    private static int diagonalOffset(int w, int width, int pattern) {
        // t runs from 0 at the leftmost column to 1 at the rightmost; a width of 1 or less pins it
        // to 0.
        double t = width <= 1 ? 0 : (double) w / (double) (width - 1);
        // For width 5, pattern 0 gives offsets 1, 0, 0, −1, −1 and pattern 2 the mirror image, −1,
        // −1, 0, 0, 1. Pattern 1 is flat at −1.
        int floor = switch (pattern) {
            case 0 -> Mth.floor((1.0 - t) * 2.0);
            case 2 -> Mth.floor(t * 2.0);
            default -> 0;
        };
        return floor - 1;
    }

    private static Vec3 horizontalLook(LivingEntity user) {
        Vec3 look = user.getLookAngle();
        Vec3 flat = new Vec3(look.x, 0, look.z);
        // A look straight up or down has no horizontal part, so +Z is used instead.
        return flat.lengthSqr() < 1.0E-6 ? new Vec3(0, 0, 1) : flat.normalize();
    }

    private static Vec3 rightVector(Vec3 flatLook) {
        // Rotates the flat look 90° about Y: (x, z) becomes (−z, x), so a look of (0, 0, 1) yields
        // (−1, 0, 0).
        Vec3 right = new Vec3(-flatLook.z, 0, flatLook.x);
        return right.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : right.normalize();
    }
}
