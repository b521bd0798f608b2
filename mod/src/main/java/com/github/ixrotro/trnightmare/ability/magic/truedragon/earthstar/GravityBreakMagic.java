package com.github.ixrotro.trnightmare.ability.magic.truedragon.earthstar;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.TrueDragonGrief;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareTrueDragonMagicConfig;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Gravity Break. Hold to keep a gravity field around the caster: enemies
 *  inside lose flight, are pulled down onto the ground, take damage scaled by
 *  how far they fell when they land, and are pressed once per second while
 *  grounded. Surface blocks inside the field are compressed once per second.
 *  Costs an entry cost plus an upkeep per second of hold; release removes the
 *  field. */
public class GravityBreakMagic extends EarthstarMagic {

    /**
     * Stores the last game tick the field was held. A gap of more than one tick means a new cast,
     * so the entry cost is charged again.
     */
    private static final String TAG_ACTIVE_UNTIL = "trnightmareGravityBreakUntil";

    /** Per-enemy highest Y reached while airborne inside the field; removed
     *  (and converted to landing damage) the moment they touch the ground, or
     *  dropped once they go a tick without being airborne in any field. */
    private static final Map<UUID, Double> FALL_START = new HashMap<>();

    /** Per-enemy game tick they were last seen airborne inside a field. */
    private static final Map<UUID, Long> FALL_SEEN = new HashMap<>();

    public GravityBreakMagic() {}

    public static NightmareTrueDragonMagicConfig.GravityBreak cfg() {
        return NightmareTrueDragonMagicConfig.get().Earthstar.GravityBreak;
    }

    public int getDefaultCastTime() { return 0; }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return cfg().castCost; // the per-second upkeep is charged separately in onHeld()
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Client side keeps the hold alive but does nothing; all field logic runs on the server.
        if (!(entity.level() instanceof ServerLevel sl)) return true;
        if (isCastingBlocked(instance, entity)) return false;
        NightmareTrueDragonMagicConfig.GravityBreak c = cfg();
        int half = c.halfSize;
        long now = sl.getGameTime();
        CompoundTag tag = instance.getOrCreateTag();
        // Stored 100: at tick 101 the hold continues, at 102 it restarts. A fresh tag reads 0, so
        // the first press always starts.
        boolean starting = tag.getLong(TAG_ACTIVE_UNTIL) < now - 1;
        // Creative players skip the magicule cost.
        boolean free = entity instanceof Player pl && pl.isCreative();
        // The entry cost on the first tick takes precedence over the upkeep. Afterwards the upkeep
        // is charged on every 20th held tick and nothing in between.
        double need = starting ? c.castCost : (heldTicks % 20 == 0 ? c.upkeepPerSecond : 0);
        if (need > 0 && !free && EnergyHelper.isOutOfEnergy(entity, need, 0.0)) {
            if (entity instanceof Player pl) pl.displayClientMessage(Component.translatable("trnightmare.skill.gravity_break.exhausted").withStyle(ChatFormatting.DARK_PURPLE), true);
            entity.removeEffect(NightmareMobEffects.GRAVITY_FIELD);
            return false;
        }
        // Stamped only after the cost check passes, so an exhausted hold restarts with the full
        // cast cost.
        tag.putLong(TAG_ACTIVE_UNTIL, now);
        // One mastery point per 100 held ticks (5 s), never at tick 0.
        if (heldTicks > 0 && heldTicks % 100 == 0) instance.addMasteryPoint(entity);

        // Keep the field effect up, refreshing it shortly before it runs out.
        MobEffectInstance field = entity.getEffect(NightmareMobEffects.GRAVITY_FIELD);
        // A 6-tick effect renewed below 3 ticks means the field lapses within 6 ticks of the hold
        // stopping, even without onRelease. The amplifier carries halfSize.
        if (field == null || field.getDuration() < 3) {
            entity.addEffect(new MobEffectInstance(NightmareMobEffects.GRAVITY_FIELD, 6, half, true, false, false));
        }
        // The box spans 2 × halfSize horizontally, from 4 blocks below the caster's feet to height
        // above them. halfSize 8 gives a 16 × 16 footprint.
        double floor = entity.getY() - 4;
        AABB box = new AABB(entity.getX() - half, floor, entity.getZ() - half,
                entity.getX() + half, entity.getY() + c.height, entity.getZ() + half);
        boolean pinTick = heldTicks % 20 == 0;
        FALL_SEEN.entrySet().removeIf(e -> {
            if (e.getValue() >= now - 1) return false;
            FALL_START.remove(e.getKey());
            return true;
        });
        for (LivingEntity target : sl.getEntitiesOfClass(LivingEntity.class, box, t -> valid(entity, t))) {
            UUID tid = target.getUUID();
            // Creative players keep their flight.
            if (target instanceof Player tp && tp.getAbilities().flying && !tp.isCreative()) {
                tp.getAbilities().flying = false;
                tp.onUpdateAbilities();
            }
            if (target.onGround()) {
                // Landing damage scaled by the height fallen inside the field.
                Double start = FALL_START.remove(tid);
                // Drops of half a block or less deal nothing. A 6-block fall at damagePerBlock 2
                // deals 12.
                if (start != null && start - target.getY() > 0.5) {
                    // Cleared so the landing hit is not absorbed by earlier hurt immunity; the
                    // press damage below may follow in the same tick.
                    target.invulnerableTime = 0;
                    target.hurt(earthSource(entity, TensuraDamageTypes.GRAVITY_ELEMENTAL, instance, mode), (float)
                            ((start - target.getY()) * c.damagePerBlock));
                    // A hard slam from real height dents the ground under them.
                    if (start - target.getY() > 2.0 && TrueDragonGrief.allowed(sl)) dent(sl, entity, instance, target.position(), start - target.getY());
                }
                // Grounded targets are pressed once per second.
                if (pinTick) {
                    // Cleared again so the press lands right after the landing hit.
                    target.invulnerableTime = 0;
                    target.hurt(earthSource(entity, TensuraDamageTypes.GRAVITY_PRESS, instance, mode), c.pinnedDamage);
                }
                // Vertical motion zeroed and horizontal cut to 30% each tick, holding grounded
                // targets in place.
                target.setDeltaMovement(target.getDeltaMovement().multiply(0.3, 0.0, 0.3));
            } else {
                // Keeps the highest Y seen while airborne; the first airborne tick seeds it.
                FALL_START.merge(tid, target.getY(), Math::max);
                FALL_SEEN.put(tid, now);
                Vec3 v = target.getDeltaMovement();
                // Downward speed is at least pull; a faster existing fall is kept. Horizontal
                // speed halves every tick.
                target.setDeltaMovement(v.x * 0.5, Math.min(v.y, -c.pull), v.z * 0.5);
            }
            // Vanilla fall damage is cancelled; the landing damage above replaces it.
            target.fallDistance = 0.0F;
            target.hurtMarked = true; // push the velocity change to the client immediately
            // A 5-tick pin, renewed every tick the target stays in the field.
            target.addEffect(new MobEffectInstance(NightmareMobEffects.GRAVITY_PIN, 5, 0, true, false, false));
        }

        // Once per second, compress scattered surface blocks inside the field.
        if (heldTicks % 20 == 0 && TrueDragonGrief.allowed(sl)) {
            TrueDragonGrief.job(sl, entity, instance, EarthstarMagic::compress)
                    .surfaceScatter(entity.position(), half, 40, 8, 8)
                    .submit();
        }
        // The charge sound repeats every half second.
        if (heldTicks % 10 == 0) {
            sl.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.WARDEN_SONIC_CHARGE, SoundSource.PLAYERS, 1.0F, 0.4F);
        }
        return true;
    }

    /** A dent under a hard landing: soft blocks near the center are destroyed,
     *  the rest are compressed. The radius grows gently with the fall height. */
    private static void dent(ServerLevel sl, LivingEntity caster, ManasSkillInstance instance, Vec3 at, double fall) {
        // Fall 5 gives r 1.2, fall 25 gives 2.5. Dents start above a 2-block fall, so falls up to
        // 2.5 all use the 1.0 minimum.
        double r = Mth.clamp(0.8 + fall * 0.08, 1.0, 2.5);
        TrueDragonGrief.job(sl, caster, instance, (ctx, pos, state, power) -> {
            // Only non-fluid blocks with destroy speed up to 2.5 and power above 0.3 are
            // destroyed; every other non-air block is compressed.
            if (power > 0.3f && !state.isAir() && state.getFluidState().isEmpty() && state.getDestroySpeed(ctx.level, pos) <= 2.5f) ctx.destroy(pos);
            else if (!state.isAir()) compress(ctx, pos, state, power);
        }).sphere(at.add(0.0, -0.7, 0.0), r)
                .submit();
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        if (entity.level().isClientSide()) return;
        entity.removeEffect(NightmareMobEffects.GRAVITY_FIELD);
        // Resetting to 0 makes the next press a fresh start that pays castCost.
        instance.getOrCreateTag().putLong(TAG_ACTIVE_UNTIL, 0L);
    }
}
