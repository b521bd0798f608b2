package com.github.ixrotro.trnightmare.ability.magic.truedragon.star;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareTrueDragonMagicConfig;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.registry.magic.StarMagics;
import com.github.ixrotro.trnightmare.util.StardustHelper;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageSource;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Invisible Barrier (Star Magic). While held the barrier is active and every
 * {@link NightmareTrueDragonMagicConfig.InvisibleBarrier#masteryIntervalTicks
 * masteryIntervalTicks} ticks add a mastery point. Once mastered it can be
 * toggled, and a toggled barrier also covers the user while charging Drago
 * Nova.
 *
 * <p>An active barrier blocks hits by paying stardust
 * ({@code blockCost}, or {@code ultimateBlockCost} for ultimate-skill
 * damage) and pushes away pushable entities that come into contact.
 */
public class InvisibleBarrierMagic extends StarMagic {

    /**
     * Holds the game time up to which the barrier counts as active.
     */
    private static final String TAG_ACTIVE_UNTIL = "trnightmareInvisibleBarrierUntil";

    private static NightmareTrueDragonMagicConfig.InvisibleBarrier cfg() {
        return NightmareTrueDragonMagicConfig.get().Star.InvisibleBarrier;
    }

    /** Duration of the barrier flash effect applied on a blocked hit. */
    public static final int FLASH_TICKS = 6;

    public int getDefaultCastTime() { return 0; }

    @Override
    public double getMagiculeCost(LivingEntity caster, ManasSkillInstance instance, int mode) { return 0; }

    @Override
    public int getStardustCost(ManasSkillInstance instance, LivingEntity caster, int mode) {
        return cfg().blockCost;
    }

    /** Only a mastered barrier can be toggled. */
    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return instance.isMastered(entity);
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity caster, int chargeTime, int mode) {
        if (caster.level().isClientSide()) return true;
        // Returning false ends the hold, so no active window or mastery is gained while casting is
        // blocked.
        if (isCastingBlocked(instance, caster)) return false;
        // keep the barrier active for a short window past this tick
        instance.getOrCreateTag().putLong(TAG_ACTIVE_UNTIL,
                caster.level().getGameTime() + 3);

        // One mastery point per interval of holding, with tick 0 excluded.
        if (chargeTime > 0 && chargeTime % cfg().masteryIntervalTicks == 0) {
            instance.addMasteryPoint(caster);
        }
        return true;
    }

    /** The active Barrier instance, or null if inactive. */
    public static ManasSkillInstance activeBarrier(LivingEntity entity) {
        ManasSkillInstance instance = SkillAPI.getSkillsFrom(entity)
                .getSkill(StarMagics.INVISIBLE_BARRIER.get()).orElse(null);
        // A missing instance or negative mastery means no barrier at all, even when toggled.
        if (instance == null || instance.getMastery() < 0) return null;
        // Each held tick sets this to now plus 3, so short gaps between held ticks keep it active.
        // After release it lapses within 3 ticks.
        if (instance.getOrCreateTag().getLong(TAG_ACTIVE_UNTIL)
                >= entity.level().getGameTime()) return instance;
        // a mastered, toggled barrier also covers a Drago Nova charge
        if (instance.isMastered(entity) && instance.isToggled()
                && DragoNovaMagic.isCharging(entity)) return instance;
        return null;
    }

    public static boolean isUltimateDamage(DamageSource source) {
        // Only Tensura damage sources that carry an ability instance whose skill is of type
        // ULTIMATE count as ultimate damage.
        return source instanceof TensuraDamageSource tensuraSource
                && tensuraSource.tensura$getAbilityInstance() != null
                && tensuraSource.tensura$getAbilityInstance().getSkill()
                instanceof Skill skill
                && skill.getType() == Skill.SkillType.ULTIMATE;
    }

    /**
     * Tries to block a hit with the active barrier. Returns true if the hit
     * was blocked and its stardust cost paid.
     */
    public static boolean tryBlock(LivingEntity entity, DamageSource source) {
        if (activeBarrier(entity) == null) return false;

        int cost = isUltimateDamage(source) ? cfg().ultimateBlockCost : cfg().blockCost;
        // When the cost can't be paid, the barrier lets this hit through. It stays active for
        // later hits it can afford.
        if (StardustHelper.isOutOfStardust(entity, cost)) {
            // can't pay: the hit goes through
            if (entity instanceof Player player) {
                player.displayClientMessage(Component.translatable(
                                "trnightmare.skill.invisible_barrier.broken")
                        .withStyle(ChatFormatting.RED), true);
            }
            return false;
        }
        // A null player means everyone nearby hears the block, including the holder.
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 0.8f, 1.6f);

        // restart the flash effect so each block shows
        entity.removeEffect(NightmareMobEffects.INVISIBLE_BARRIER);
        // The flash lasts FLASH_TICKS at amplifier 1 and is ambient, with no particles and no
        // icon.
        entity.addEffect(new MobEffectInstance(NightmareMobEffects.INVISIBLE_BARRIER,
                FLASH_TICKS, 1, true, false, false));
        return true;
    }

    /** Pushes living, pushable entities near the barrier holder horizontally away. */
    public static void repelContact(LivingEntity entity) {
        if (activeBarrier(entity) == null) return;
        // The contact zone is the holder's box grown by contactMargin on every side.
        AABB zone = entity.getBoundingBox().inflate(cfg().contactMargin);
        for (Entity other : entity.level().getEntities(entity, zone,
                e -> e.isAlive() && !e.isSpectator() && e.isPushable())) {
            Vec3 away = other.position().subtract(entity.position());
            Vec3 flat = new Vec3(away.x, 0, away.z);
            // An entity straight above or below has no horizontal direction, so it is pushed along
            // +X instead.
            Vec3 dir = flat.lengthSqr() < 0.0001 ? new Vec3(1, 0, 0) : flat.normalize();
            // The push adds to existing motion plus a small lift, so repeated calls stack while
            // contact lasts.
            other.setDeltaMovement(other.getDeltaMovement()
                    .add(dir.scale(cfg().repelForce)).add(0, 0.05, 0));
            other.hurtMarked = true; // players: push the movement packet
        }
    }
}
