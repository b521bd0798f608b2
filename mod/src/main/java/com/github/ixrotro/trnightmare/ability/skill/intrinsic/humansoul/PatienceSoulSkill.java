/*
 * Runs a two-mode soul skill with a held Endure stance and a pressed Blue Attack blast. Pressing
 * Endure stores the entity's position in the instance tag as an anchor, so that press must come
 * before onHeld reads the anchor back each held tick. Each held tick clears horizontal and upward
 * motion, lowers the anchor as the entity falls, and teleports it back when it drifts. The
 * constructor's held attribute modifiers freeze walking, jumping and flight, and onTakenDamage
 * scales damage whenever isEnduring sees Endure ticking. All tuning comes from cfg(), read fresh
 * at each use.
 */
package com.github.ixrotro.trnightmare.ability.skill.intrinsic.humansoul;

import com.github.ixrotro.trnightmare.capability.SoulTrait;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareIntrinsicSkillConfig;
import com.github.ixrotro.trnightmare.entity.humansoul.PatienceBlastEntity;
import com.github.ixrotro.trnightmare.registry.IntrinsicSkills;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.impl.TickingSkill;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Human Soul: Patience.
 *
 * <ul>
 *   <li><b>Endure</b> (held) - the entity is pinned to the position where the stance began, cannot
 *       move, jump or fly, resists all knockback and takes reduced damage.
 *   <li><b>Blue Attack</b> (pressed) - fires a blue energy blast.
 * </ul>
 */
public class PatienceSoulSkill extends HumanSoulSkill {

    /** Endure (held stance). */
    public static final int MODE_ENDURE = 0;
    /** Blue Attack (blast). */
    public static final int MODE_BLAST = 1;

    /** NBT keys for the per-instance endure anchor. */
    private static final String TAG_ANCHOR_X = "endureX";
    private static final String TAG_ANCHOR_Y = "endureY";
    private static final String TAG_ANCHOR_Z = "endureZ";

    /**
     * One identifier serves all four held modifiers, which works because each attribute keeps its
     * own modifier map.
     */
    private static final ResourceLocation ROOT_MODIFIER = ResourceLocation.fromNamespaceAndPath(
        "trnightmare", "patience_endure"
    );
    /** Squared slack around the anchor inside which the snap is skipped. */
    private static final double ANCHOR_SLACK_SQR = 0.01D;

    private static final DustParticleOptions CYAN_DUST = new DustParticleOptions(
        new Vector3f(0.0F, 1.0F, 1.0F), 1.0F
    );

    /**
     * A single default-valued config shared by every call to cfg() until the real config is
     * registered.
     */
    private static final NightmareIntrinsicSkillConfig.PatienceSoul FALLBACK =
        new NightmareIntrinsicSkillConfig.PatienceSoul();

    public PatienceSoulSkill() {
        // While Endure is held: no walking, jumping or flying, and full knockback resistance.
        this.addHeldAttributeModifier(Attributes.MOVEMENT_SPEED, ROOT_MODIFIER, -1.0D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        // ADD_MULTIPLIED_TOTAL with -1 multiplies the final value by (1 - 1) = 0, so a jump
        // strength of 0.42 becomes 0; the movement and flying speed modifiers work the same way.
        this.addHeldAttributeModifier(Attributes.JUMP_STRENGTH, ROOT_MODIFIER, -1.0D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        this.addHeldAttributeModifier(Attributes.FLYING_SPEED, ROOT_MODIFIER, -1.0D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        // Adding 1 to a base resistance of 0 gives 1.0, which is full knockback resistance.
        this.addHeldAttributeModifier(Attributes.KNOCKBACK_RESISTANCE, ROOT_MODIFIER, 1.0D, AttributeModifier.Operation.ADD_VALUE);
    }

    /** Live tuning values, falling back to the config defaults if the root config isn't loaded yet. */
    public static NightmareIntrinsicSkillConfig.PatienceSoul cfg() {
        NightmareIntrinsicSkillConfig root = ConfigRegistry.getConfig(NightmareIntrinsicSkillConfig.class);
        // Both the root config and its PatienceSoul section can be null before loading; either
        // case falls back to defaults.
        return root != null && root.PatienceSoul != null ? root.PatienceSoul : FALLBACK;
    }

    @Override
    public SoulTrait soul() {
        return SoulTrait.PATIENCE;
    }

    @Override
    public int soulColor() {
        return 0xFFFF; // pure cyan (0x00FFFF)
    }

    /** True while the entity is in a held Endure stance. */
    public static boolean isEnduring(LivingEntity entity) {
        // Static so that damage hooks can ask without holding the instance; it is true only while
        // this skill ticks in MODE_ENDURE.
        return TickingSkill.isTickingSkill(entity, IntrinsicSkills.SOUL_PATIENCE.get(), MODE_ENDURE);
    }

    // ------------------------------------------------------------------
    // Modes
    // ------------------------------------------------------------------

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 2;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean shift) {
        // With exactly two modes, cycling in either direction is a flip, so shift is ignored.
        return currentMode == MODE_ENDURE ? MODE_BLAST : MODE_ENDURE;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_ENDURE -> "soul_patience.endure";
            case MODE_BLAST -> "soul_patience.blue_attack";
            // Unknown modes fall through to the base class id.
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_ENDURE -> Component.translatable("trnightmare.skill.mode.soul_patience.endure");
            case MODE_BLAST -> Component.translatable("trnightmare.skill.mode.soul_patience.blue_attack");
            default -> Component.empty();
        };
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Endure is free; only the blast has a cost, and that cost is read from the live config on
        // each call.
        return mode == MODE_BLAST ? cfg().blastMagiculeCost : 0.0D;
    }

    @Override
    public double getAttributeModifierAmplifier(ManasSkillInstance instance, LivingEntity entity,
                                                Holder<Attribute> attribute, ManasSkill.AttributeTemplate template, int mode) {
        // Returns 1 in Endure and 0 otherwise, so the held modifiers from the constructor apply
        // their full amount only during the stance.
        return mode == MODE_ENDURE ? 1.0D : 0.0D;
    }

    // ------------------------------------------------------------------
    // Endure (held stance)
    // ------------------------------------------------------------------

    @Override
    public boolean shouldTriggerReleaseOnHeldInterrupt(ManasSkillInstance instance, LivingEntity entity, int keyIndex, int currentMode) {
        // Interrupting a held Endure fires the release path; the blast mode has no held state to
        // end.
        return currentMode == MODE_ENDURE;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyIndex, int mode) {
        // Anchor writes, particles and the blast spawn happen only on the server.
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }

        if (mode == MODE_ENDURE) {
            // The anchor lives in the skill instance's tag, and markDirty makes sure the change is
            // saved and synced.
            CompoundTag tag = instance.getOrCreateTag();
            tag.putDouble(TAG_ANCHOR_X, entity.getX());
            tag.putDouble(TAG_ANCHOR_Y, entity.getY());
            tag.putDouble(TAG_ANCHOR_Z, entity.getZ());
            instance.markDirty();

            // Clearing existing momentum stops the entity from sliding off the anchor before the
            // first held tick.
            entity.setDeltaMovement(Vec3.ZERO);
            // 24 dust particles spread over the entity's width at foot height mark where the
            // stance starts.
            level.sendParticles(CYAN_DUST, entity.getX(), entity.getY() + 0.1D, entity.getZ(),
                24, entity.getBbWidth(), 0.05D, entity.getBbWidth(), 0.0D);
            return;
        }

        // The blast needs both an elapsed cooldown and enough energy; a press that fails either
        // check does nothing.
        if (mode == MODE_BLAST && !instance.onCoolDown(mode) && !EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
            NightmareIntrinsicSkillConfig.PatienceSoul cfg = this.cfg();
            entity.swing(InteractionHand.MAIN_HAND, true);
            PatienceBlastEntity.fire(
                entity, instance, mode,
                cfg.blastDamage, cfg.blastRadius, cfg.blastSpeed, cfg.blastLifetimeTicks
            );
            // The cooldown is set only after a successful fire, so failed presses never start it.
            instance.setCoolDown(cfg.blastCooldownSeconds, mode);
            this.addMasteryPoint(instance, entity);
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int ticksHeld, int mode) {
        // Only Endure uses the held callback; for the blast mode, false is returned.
        if (mode != MODE_ENDURE) {
            return false;
        }
        // The client keeps the hold going but does nothing, since the pinning is done on the
        // server.
        if (!(entity.level() instanceof ServerLevel level)) {
            return true;
        }
        CompoundTag tag = instance.getOrCreateTag();
        // If no Endure press stored the keys, CompoundTag.getDouble reads each as 0.0.
        Vec3 anchor = new Vec3(tag.getDouble(TAG_ANCHOR_X), tag.getDouble(TAG_ANCHOR_Y), tag.getDouble(TAG_ANCHOR_Z));

        // Hold the stance: only downward motion may survive, so falling still works but no
        // horizontal or upward movement does.
        Vec3 motion = entity.getDeltaMovement();
        entity.setDeltaMovement(0.0D, Math.min(motion.y, 0.0D), 0.0D);

        // Lower the anchor when the entity drops below it, so it can settle downward.
        Vec3 pos = entity.position();
        // For example, with the anchor at y = 64 and the entity falling to 63.5, the anchor drops
        // to 63.5, so the snap below never lifts it back up.
        if (pos.y < anchor.y) {
            anchor = new Vec3(anchor.x, pos.y, anchor.z);
            tag.putDouble(TAG_ANCHOR_Y, pos.y);
        }

        // Snap back to the anchor once horizontal or vertical drift exceeds the slack.
        if (horizontalDistanceSqr(pos, anchor) > ANCHOR_SLACK_SQR
            || (pos.y - anchor.y) * (pos.y - anchor.y) > ANCHOR_SLACK_SQR) {
            // A slack of 0.01 squared is a radius of 0.1 blocks, so drifting 0.08 on both x and z
            // gives 0.0128 and triggers the snap. Players are moved through their connection so
            // that the client position is corrected too.
            if (entity instanceof ServerPlayer player) {
                player.connection.teleport(anchor.x, anchor.y, anchor.z, player.getYRot(), player.getXRot());
            } else {
                entity.teleportTo(anchor.x, anchor.y, anchor.z);
            }
        }

        // Every 10 ticks, 8 particles over a slightly narrower spread show that the stance is
        // still held.
        if (ticksHeld % 10 == 0) {
            level.sendParticles(CYAN_DUST, entity.getX(), entity.getY() + 0.1D, entity.getZ(),
                8, entity.getBbWidth() * 0.8D, 0.05D, entity.getBbWidth() * 0.8D, 0.0D);
        }

        // Passive mastery: one point per second held.
        if (ticksHeld % 20 == 0) {
            this.addMasteryPoint(instance, entity);
        }
        // Returning true keeps the held stance going.
        return true;
    }

    /** Squared distance in the horizontal plane only. */
    private static double horizontalDistanceSqr(Vec3 a, Vec3 b) {
        double dx = a.x - b.x;
        double dz = a.z - b.z;
        return dx * dx + dz * dz;
    }

    /** While Endure is held, incoming damage is scaled by the configured factor. */
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity owner, DamageSource source, Changeable<Float> amount) {
        // With an endureDamageTaken of 0.5, a 10-point hit becomes 5; outside Endure the amount is
        // left unchanged.
        if (isEnduring(owner)) {
            amount.set(amount.get() * cfg().endureDamageTaken);
        }
        return true;
    }

}
