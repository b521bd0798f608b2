package com.github.ixrotro.trnightmare.ability.magic.nihile;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareDarkMagicConfig;
import com.github.ixrotro.trnightmare.network.play2client.NihilisticBanishFxPacket;
import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.entity.magic.MagicCircle;
import io.github.manasmods.tensura.entity.variant.MagicCircleVariant;
import io.github.manasmods.tensura.race.demon.DaemonLordRace;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Nihilistic Banish.
 *
 * <p>Lifts the targeted entity above the spot where it stood, drains its spiritual
 * health while it hangs there, then bursts it. The caster is rooted until the scene
 * ends. The visuals are driven by {@link NihilisticBanishFxPacket}s sent at each stage;
 * the rise itself is done on the server by teleporting the victim along
 * {@link #liftAt}.</p>
 */
public class NihilisticBanishMagic extends Magic {
    public static final NightmareDarkMagicConfig.NihilisticBanish CONFIG =
            ConfigRegistry.getConfig(NightmareDarkMagicConfig.class).NihilisticBanish;

    // ---- tuning --------------------------------------------------------------------

    /** Attribute modifier id used to root the caster. */
    private static final ResourceLocation ROOT =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "nihilistic_banish_root");

    private static final double TARGET_RANGE = 30.0;

    /** Scene timeline, in ticks since release. */
    private static final int STRINGS_ARRIVE = 12;
    private static final int DOT_INTERVAL = 20;
    private static final int DOT_LAST = 140;
    private static final int BURST_AT = 148;
    private static final int WEB_DONE = 62;
    private static final int SHRINK_LEAD = 16;

    /** Lift: rise height and the ages over which the victim rises. */
    public static final double LIFT = 1.4;
    private static final float LIFT_START = 12f;
    private static final float LIFT_END = 34f;
    private static final double HOLD_SLACK = 0.15;

    private static final double FX_RANGE = 160;

    // ---- active casts (server) ------------------------------------------------------

    private static final Map<UUID, Banish> BANISHES = new HashMap<>(); // by caster

    private static int nextId = 1;

    private static final class Banish {
        /**
         * Shared counter across all casts; the id tells this scene apart in effect packets.
         */
        final int id = NihilisticBanishMagic.nextId++;
        final ServerLevel level;
        final LivingEntity owner;
        final LivingEntity target;
        final DamageSource dotSource, burstSource; // built once at release and reused
        final Vec3 anchor;   // foot position at fire time — the lift is vertical from here
        final Vec3 facing;   // flat horizontal dir caster→target, fixed for the whole scene
        final long start;
        final long seed;
        /**
         * Stays at BURST_AT until a vanished target brings it forward. tick compares against
         * BURST_AT, so the burst is moved at most once.
         */
        long burstAge = BURST_AT;

        Banish(ServerLevel level, LivingEntity owner, LivingEntity target,
               DamageSource dotSource, DamageSource burstSource,
               Vec3 anchor, Vec3 facing, long start, long seed) {
            this.level = level; this.owner = owner; this.target = target;
            this.dotSource = dotSource; this.burstSource = burstSource;
            this.anchor = anchor; this.facing = facing; this.start = start; this.seed = seed;
        }
    }

    public NihilisticBanishMagic() {
        super(MagicType.MISC);
    }

    /*
     * Held cast: the circle fills over the cast time and the spell resolves on release.
     */

    public boolean isInstantCast(ManasSkillInstance instance, LivingEntity entity) {
        return false;
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        return RaceAPI.getRaceFrom(entity).getRace().isPresent()
                && RaceAPI.getRaceFrom(entity).getRace().get().getRace() instanceof DaemonLordRace;
    }

    public int getDefaultCastTime() {
        return CONFIG.castTime * 20;
    }

    public int getMasteryCastTime() {
        return CONFIG.castTimeMastered * 20;
    }

    /**
     * Mastered casts use the mastery cast time.
     */
    @Override
    public int getCastingTime(ManasSkillInstance instance, LivingEntity entity) {
        // Config times are in seconds, converted to ticks by the getters.
        return instance.isMastered(entity) ? this.getMasteryCastTime() : this.getDefaultCastTime();
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return instance.isMastered(entity) ? CONFIG.magiculeCostMastered : CONFIG.magiculeCost;
    }

    @Override
    protected void applyCastingVisual(ManasSkillInstance instance, Player entity,
                                      int heldTicks, int mode, int castTime) {
        super.applyCastingVisual(instance, entity, heldTicks, mode, castTime);
        MagicCircle.castMagicCircle(1.0F, 25, MagicCircleVariant.DEMON, entity,
                instance.getOrCreateTag(), 1.0F, 20.0F, Vec3.ZERO, instance, mode,
                Pair.of(0.0, this.getMagiculeCost(entity, instance, mode)));
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(entity, mode)) return false;
        if (heldTicks == 0 && this.isCastingBlocked(instance, entity)) return false;

        if (entity instanceof Player player) {
            this.applyCastingVisual(instance, player, heldTicks, mode, getCastingTime(instance, entity));
        }

        // Can't move while holding the cast; the short effect is reapplied every held
        // tick. The attribute root is only applied once the cast resolves, see onRelease.
        entity.setDeltaMovement(Vec3.ZERO);
        entity.fallDistance = 0f;
        // Lasts only 2 ticks, so the hold lapses almost as soon as the key is released.
        entity.addEffect(new MobEffectInstance(
                TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE),
                2, 9, false, false, false));
        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        if (heldTicks < getCastingTime(instance, entity)) return;

        // A second release while this caster's scene is running is ignored.
        if (BANISHES.containsKey(entity.getUUID())) return; // one lift at a time

        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(LivingEntity.class,
                entity, TARGET_RANGE, 1.5D, true, true, true);
        // Mobs fall back to their current target when nothing is in the line of sight and it is
        // within 30 blocks.
        if (target == null && entity instanceof Mob mob && mob.getTarget() != null
                && mob.distanceTo(mob.getTarget()) <= TARGET_RANGE) {
            target = mob.getTarget();
        }
        // Daemon lords are immune, see canAffect.
        if (target == null || !target.isAlive() || target == entity || !canAffect(target)) {
            if (entity instanceof Player player) {
                player.displayClientMessage(Component.translatable(
                        target == null
                                ? "trnightmare.skill.nihilistic_banish.no_target"
                                : "trnightmare.skill.nihilistic_banish.immune")
                        .withStyle(ChatFormatting.DARK_GREEN), true);
            }
            return; // not charged, not anchored
        }

        // The energy check runs only after a valid target has been found.
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) return;

        Vec3 flat = new Vec3(target.getX() - entity.getX(), 0.0, target.getZ() - entity.getZ());
        // When the target is almost straight above or below, the flat vector is near zero (length
        // under 0.01). Use +Z instead of normalizing it.
        Vec3 facing = flat.lengthSqr() < 1.0E-4 ? new Vec3(0, 0, 1) : flat.normalize();

        // Both damage sources are built once per release and reused for every hit.
        Banish banish = new Banish(level, entity, target,
                createSource(instance, entity, TensuraDamageTypes.MAGIC_GENERIC, mode),
                createSource(instance, entity, TensuraDamageTypes.MAGIC_GENERIC, mode),
                target.position(), facing, level.getGameTime(), entity.getRandom().nextLong());
        BANISHES.put(entity.getUUID(), banish);
        root(entity, true); // the caster stays rooted until the banish ends

        send(banish, 0);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                TensuraSoundEvents.CAST_FIRE.get(), TensuraSkill.ABILITY_SOUND, 1.0F, 1.0F);
        entity.swing(InteractionHand.MAIN_HAND, true);
        instance.addMasteryPoint(entity);
        instance.setCoolDown(CONFIG.cooldown, mode);
    }

    /**
     * Lift height at the given scene age: r(t) = L·(3k²−2k³) over
     * k = clamp((t−12)/22, 0, 1).
     */
    public static double liftAt(float age) {
        // k runs 0→1 over ages 12..34. At age 23, k = 0.5 and the lift is 1.4·0.25·2 = 0.7.
        float k = Math.max(0f, Math.min(1f, (age - LIFT_START) / (LIFT_END - LIFT_START)));
        return LIFT * k * k * (3f - 2f * k);
    }

    /**
     * Daemon lords are immune to the banish; entities without a race are not.
     */
    private static boolean canAffect(LivingEntity target) {
        return RaceAPI.getRaceFrom(target).getRace()
                .map(inst -> !(inst.getRace() instanceof DaemonLordRace))
                .orElse(true);
    }

    /**
     * Roots or releases the entity by collapsing movement speed and jump strength
     * through a transient attribute modifier.
     */
    private static void root(LivingEntity entity, boolean rooted) {
        AttributeInstance speed = entity.getAttribute(Attributes.MOVEMENT_SPEED);
        AttributeInstance jump = entity.getAttribute(Attributes.JUMP_STRENGTH);
        if (rooted) {
            // ADD_MULTIPLIED_TOTAL with −1 scales the final value by 0. The fixed id lets a repeat
            // root update the same modifier and lets the release remove it.
            AttributeModifier mod = new AttributeModifier(
                    ROOT, -1.0D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
            if (speed != null) speed.addOrUpdateTransientModifier(mod);
            if (jump != null) jump.addOrUpdateTransientModifier(mod);
        } else {
            if (speed != null) speed.removeModifier(ROOT);
            if (jump != null) jump.removeModifier(ROOT);
        }
    }

    private static void send(Banish banish, int action) {
        LivingEntity target = banish.target;
        // Centred on the fixed anchor, not the target's current position, so effects stay put
        // while it rises.
        Vec3 center = banish.anchor.add(0, target.getBbHeight() * 0.5, 0);
        PacketDistributor.sendToPlayersNear(banish.level, null,
                center.x, center.y, center.z, FX_RANGE,
                new NihilisticBanishFxPacket(banish.id, action,
                        banish.owner.getId(), target.getId(), center, banish.facing,
                        target.getBbWidth() * 0.5F + 0.25F, target.getBbHeight() + 0.3F,
                        (int) banish.burstAge, banish.seed));
    }

    // ---- server tick + damage ---------------------------------------------------------

    public static void tickAll(MinecraftServer server) {
        if (BANISHES.isEmpty()) return;
        Iterator<Banish> it = BANISHES.values().iterator();
        while (it.hasNext()) {
            Banish banish = it.next();
            // Scenes of another running server are skipped and those of a stopped one dropped.
            if (banish.level.getServer() != server) {
                if (!banish.level.getServer().isRunning()) it.remove();
                continue;
            }
            if (!tick(banish)) {
                root(banish.owner, false); // scene over — release the caster
                // Removed through the iterator so the map can be changed during the loop.
                it.remove();
            }
        }
    }

    /** @return false once the scene is over. */
    private static boolean tick(Banish banish) {
        long age = banish.level.getGameTime() - banish.start;
        LivingEntity owner = banish.owner;
        LivingEntity target = banish.target;

        // Caster dead, removed or in another level: send the cancel action and end. tickAll then
        // unroots the caster.
        if (!owner.isAlive() || owner.isRemoved() || owner.level() != banish.level) {
            send(banish, 2);
            return false;
        }

        boolean gone = !target.isAlive() || target.isRemoved() || target.level() != banish.level;
        if (gone && banish.burstAge == BURST_AT) {
            // Target gone mid-scene: bring the burst forward.
            long planned = Math.max(age + SHRINK_LEAD, WEB_DONE + SHRINK_LEAD);
            if (planned < banish.burstAge) {
                banish.burstAge = planned;
                // Clients are told about the earlier burst so they can shrink ahead of it.
                send(banish, 3);
            }
        }
        // With no target left, the scene ends at the burst with the burst effect only and no
        // damage.
        if (gone && age >= banish.burstAge) {
            send(banish, 1);
            return false;
        }

        // Caster is held in place until the banish resolves; only downward motion is kept.
        owner.setDeltaMovement(0, Math.min(0, owner.getDeltaMovement().y), 0);
        owner.hurtMarked = true; // sync the velocity to the client

        // A vanished target gets no pinning or damage; the scene just waits for burstAge.
        if (gone) return true;
        if (age >= STRINGS_ARRIVE) restrain(banish, target, age);

        // Spiritual damage every 20 ticks up to age 140.
        if (age > 0 && age % DOT_INTERVAL == 0 && age <= DOT_LAST) {
            TensuraDamageHelper.directSpiritualHurt(target, owner, banish.dotSource, CONFIG.shpDamage);
        }

        // Plays once, when the strings reach the target.
        if (age == STRINGS_ARRIVE) {
            banish.level.playSound(null, target.getX(), target.getY(), target.getZ(),
                    SoundEvents.SPIDER_AMBIENT, SoundSource.PLAYERS, 1.5F, 0.6F);
        }

        if (age >= banish.burstAge) {
            // Without this the burst could be absorbed by i-frames left from a recent hit.
            target.invulnerableTime = 0; // clear i-frames so the burst hit connects
            target.hurt(banish.burstSource, CONFIG.magicDamage);
            send(banish, 1);
            // Squish and pop at the burst.
            banish.level.playSound(null, target.getX(), target.getY(), target.getZ(),
                    SoundEvents.SLIME_SQUISH, SoundSource.PLAYERS, 2.0F, 0.5F);
            banish.level.playSound(null, target.getX(), target.getY(), target.getZ(),
                    SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 1.0F, 1.4F);
            return false;
        }
        return true;
    }

    /**
     * Pins the target on the lift curve above its anchor.
     */
    private static void restrain(Banish banish, LivingEntity target, long age) {
        if (target.isPassenger()) target.stopRiding();

        Vec3 hold = banish.anchor.add(0, liftAt(age), 0);
        Vec3 pos = target.position();
        // 0.000225 is 0.015²: teleport only when the target is more than 0.015 blocks off the
        // curve.
        if (pos.distanceToSqr(hold) > 0.000225) {
            target.teleportTo(hold.x, hold.y, hold.z);
        }
        target.setDeltaMovement(Vec3.ZERO);
        target.fallDistance = 0f;
        target.hurtMarked = true; // push the motion to the client every tick

        // Reapplied every tick for 5 ticks, so it wears off shortly after the scene ends.
        target.addEffect(new MobEffectInstance(
                TensuraMobEffects.getReference(TensuraMobEffects.MOVEMENT_INTERFERENCE),
                5, 9, false, false, false));
    }
}
