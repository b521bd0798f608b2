/*
 * Static combat routines for one skill: an unarmed melee hit that splashes onto nearby foes, a
 * held charge beam that can overcharge and split into several beams, and a ground blast around the
 * user. Each target search is filtered through valid. The cannon is driven by calling chargeTick
 * every tick with a rising counter. The first call starts the charge and stores a charging flag
 * and a tick stamp in the skill instance tag. Later calls refresh the stamp and fire at full
 * charge. release fires or fizzles, checkStaleCharge ends charges whose stamp has gone stale, and
 * endCharge clears the flag and the slow.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique.forestguardian;

import com.github.ixrotro.trnightmare.ability.skill.intrinsic.humansoul.SoulAllies;
import com.github.ixrotro.trnightmare.ability.skill.unique.ForestGuardianSkill;
import com.github.ixrotro.trnightmare.config.ability.skill.ForestGuardianConfig;
import com.github.ixrotro.trnightmare.feature.golemancy.GolemCommands;
import com.github.ixrotro.trnightmare.network.play2client.ForestGuardianFxPacket;

import io.github.manasmods.manascore.attribute.api.ManasCoreAttributes;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ForestGuardianCombat {

    /**
     * Fixed id of the movement-speed modifier applied while charging, so
     * addOrUpdateTransientModifier replaces rather than stacks it and endCharge can remove it by
     * id.
     */
    private static final ResourceLocation CANNON_SLOW =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "forest_guardian/cannon_slow");

    /**
     * Tag keys kept in the skill instance tag: the charging flag and the last tickCount at which
     * the charge was advanced, which checkStaleCharge compares against.
     */
    private static final String TAG_CHARGING = "ForestGuardianCharging";
    private static final String TAG_CHARGE_TICK = "ForestGuardianChargeTick";

    /**
     * Re-entrancy guard held true while slam deals splash damage; the spill source is a direct
     * player or mob attack from self, which would pass slam's own checks, so without this flag
     * each splash hit could trigger another splash.
     */
    private static boolean slamming;

    private ForestGuardianCombat() {
    }

    /**
     * Shared target filter for slam, the cannon's gaze and extra-beam searches, and stampede: only
     * living, alive, non-spectator entities other than self, excluding marker armor stands and
     * anything SoulAllies counts as an ally.
     */
    public static boolean valid(LivingEntity self, Entity entity) {
        if (!(entity instanceof LivingEntity living)) return false;
        if (living == self || !living.isAlive() || living.isSpectator()) return false;
        if (living instanceof ArmorStand stand && stand.isMarker()) return false;
        return !SoulAllies.isAlly(self, living);
    }

    /**
     * Converts seconds to ticks at 20 per second, rounding up with a floor of 1; for example 1.5 s
     * gives 30 ticks, and 0 or a negative value gives 1.
     */
    private static int chargeTicks(ForestGuardianConfig config) {
        return Math.max(1, Mth.ceil(config.cannonChargeSeconds * 20.0));
    }

    /**
     * Overcharge window in ticks; negative config clamps to 0, so 3 s gives 60 ticks.
     */
    private static int bonusTicks(ForestGuardianConfig config) {
        return Math.max(0, config.vaporizerMaxSeconds) * 20;
    }

    /**
     * Runs only for a positive, bare-handed melee hit dealt directly by self with a player or mob
     * attack type, so projectiles, held items and skill damage never splash.
     */
    public static void slam(ForestGuardianSkill skill, ManasSkillInstance instance,
            LivingEntity self, LivingEntity victim, DamageSource source, float amount) {
        if (slamming || amount <= 0.0F || !self.getMainHandItem().isEmpty()) return;
        if (source.getEntity() != self || source.getDirectEntity() != self) return;
        if (!source.is(DamageTypes.PLAYER_ATTACK) && !source.is(DamageTypes.MOB_ATTACK)) return;

        ForestGuardianConfig config = ForestGuardianConfig.get();
        boolean bigThornUnlocked = ForestGuardianSkill.has(self, instance, ForestGuardianSkill.Upgrade.BIG_THORN_SLAM);
        // Radius has a floor of 0.5; for example slamRadius 2.0 plus a bonus of 1.0 gives 3.0. The
        // spill is the hit amount times the share, with a negative share treated as 0.
        double radius = Math.max(0.5, config.slamRadius
                + (bigThornUnlocked ? config.bigThornRadiusBonus : 0.0));
        float spill = (float) (amount * Math.max(0.0, config.slamDamageShare));
        Vec3 center = victim.position();
        // The box search is refined by squared distance from the victim's position; the victim
        // itself is excluded because it already took the original hit.
        List<LivingEntity> splashed = self.level().getEntitiesOfClass(LivingEntity.class,
                victim.getBoundingBox().inflate(radius),
                entity -> entity != victim && valid(self, entity) && entity.distanceToSqr(center) <= radius * radius);

        slamming = true;
        try {
            for (LivingEntity hit : splashed) {
                if (spill > 0.0F) {
                    hit.hurt(self instanceof Player player
                            ? self.damageSources().playerAttack(player)
                            : self.damageSources().mobAttack(self), spill);
                }
                if (bigThornUnlocked && config.bigThornEarthDamage > 0.0) {
                    // Invulnerability frames are cleared so the earth hit is not absorbed by the
                    // cooldown set by the spill hit just before it in the same tick.
                    hit.invulnerableTime = 0;
                    hit.hurt(skill.createSource(instance, self, TensuraDamageTypes.EARTH_ELEMENTAL, ForestGuardianSkill.MODE_SLAM),
                            (float) config.bigThornEarthDamage);
                }
                if (config.slamKnockback > 0.0) {
                    // LivingEntity.knockback pushes opposite the given x/z, so passing center
                    // minus the target's position drives targets away from the struck victim.
                    hit.knockback(config.slamKnockback, center.x - hit.getX(), center.z - hit.getZ());
                }
            }
        } finally {
            slamming = false;
        }

        // The effect variant and sound play even when nothing was splashed, and the effect differs
        // when the big-thorn upgrade is unlocked.
        ForestGuardianFxPacket.send(self, bigThornUnlocked ? 5 : 4, center, center, (float) radius, 0);
        self.level().playSound(null, center.x, center.y, center.z, SoundEvents.ROOTED_DIRT_BREAK,
                SoundSource.PLAYERS, 1.0F, 0.7F);
        // Mastery is granted only when at least one other entity was caught.
        if (!splashed.isEmpty()) {
            instance.addMasteryPoint(self);
        }
    }

    /**
     * Returns true while the charge should continue and false once it has stopped, whether through
     * refusal, a missing flag or firing.
     */
    public static boolean chargeTick(ForestGuardianSkill skill, ManasSkillInstance instance,
            LivingEntity self, int ticksCharged) {
        ForestGuardianConfig config = ForestGuardianConfig.get();
        CompoundTag tag = instance.getOrCreateTag();
        int hold = chargeTicks(config);
        boolean powered = ForestGuardianSkill.has(self, instance,
                ForestGuardianSkill.Upgrade.SUPER_CHARGED_VAPORIZER);

        // Start branch: a counter of 0 always (re)starts a charge. A nonzero counter without the
        // flag means the charge was already ended by release, staleness or firing, so it stops
        // rather than restarting mid-hold.
        if (ticksCharged == 0 || !tag.getBoolean(TAG_CHARGING)) {
            if (ticksCharged > 0) {
                return false;
            }
            if (instance.onCoolDown(ForestGuardianSkill.MODE_CANNON) && !instance.canIgnoreCoolDown(self, ForestGuardianSkill.MODE_CANNON)) {
                return false;
            }
            // Creative players skip the magicule check; here the cost is only checked, and fire is
            // where the energy is tested again.
            if (!(self instanceof Player holder && holder.getAbilities().instabuild)
                    && TensuraStorages.getExistenceFrom(self).getMagicule() < config.cannonMagiculeCost) {
                ForestGuardianSkill.message(self, Component.translatable("trnightmare.forest_guardian.cannon.no_mp")
                        .withStyle(ChatFormatting.RED));
                return false;
            }
            tag.putBoolean(TAG_CHARGING, true);
            tag.putInt(TAG_CHARGE_TICK, self.tickCount);
            instance.markDirty();

            if (!ForestGuardianSkill.has(self, instance, ForestGuardianSkill.Upgrade.LIGHTFOOTED)
                    && config.cannonSlow > 0.0) {
                AttributeInstance speed = self.getAttribute(Attributes.MOVEMENT_SPEED);
                if (speed != null) {
                    // A negative multiply-total modifier scales final speed, so cannonSlow 0.4
                    // leaves 60% speed; values above 1 clamp to 1 and stop movement.
                    speed.addOrUpdateTransientModifier(new AttributeModifier(CANNON_SLOW,
                            -Mth.clamp(config.cannonSlow, 0.0, 1.0),
                            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
                }
            }

            Vec3 pos = self.position();
            // The start effect receives the base charge length and the total length including any
            // overcharge window.
            ForestGuardianFxPacket.send(self, 0, pos, pos, hold, hold + (powered ? bonusTicks(config) : 0));
            self.level().playSound(null, pos.x, pos.y, pos.z, SoundEvents.BEACON_ACTIVATE,
                    SoundSource.PLAYERS, 0.8F, 1.6F);
            return true;
        }

        // The stamp is refreshed on every continuing tick so checkStaleCharge treats the charge as
        // alive.
        tag.putInt(TAG_CHARGE_TICK, self.tickCount);
        // Chimes every 10 ticks before full charge with rising pitch; with hold 30, ticks 10 and
        // 20 give pitches of about 1.13 and 1.47.
        if (ticksCharged % 10 == 0 && ticksCharged < hold) {
            self.level().playSound(null, self.getX(), self.getY(), self.getZ(),
                    SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.6F,
                    0.8F + 1.0F * ticksCharged / hold);
        }
        // Full charge is signalled exactly once, at the tick the counter equals hold.
        if (ticksCharged == hold) {
            self.level().playSound(null, self.getX(), self.getY(), self.getZ(),
                    SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 1.0F, 1.4F);
            if (powered) {
                ForestGuardianSkill.message(self, Component.translatable("trnightmare.forest_guardian.cannon.ready")
                        .withStyle(ChatFormatting.GREEN));
            }
        }
        // Overcharge pulses every 20 ticks past hold, within the window; with hold 30 and window
        // 60 they fall at ticks 50, 70 and 90, with pitches 1.35, 1.5 and 1.65.
        if (powered && ticksCharged > hold && (ticksCharged - hold) % 20 == 0
                && ticksCharged - hold <= bonusTicks(config)) {
            self.level().playSound(null, self.getX(), self.getY(), self.getZ(),
                    SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.PLAYERS, 0.8F,
                    1.2F + 0.15F * (ticksCharged - hold) / 20.0F);
        }
        // Unpowered charges fire at hold; powered ones fire at hold plus the window, tick 90 in
        // the example above. Returns false because fire has ended the charge.
        if (ticksCharged >= hold && (!powered || ticksCharged >= hold + bonusTicks(config))) {
            fire(skill, instance, self, ticksCharged, powered);
            return false;
        }
        return true;
    }

    /**
     * Ignored when no charge is active. A powered charge released at or after full charge fires
     * with whatever overcharge it reached. Any other release fizzles, because unpowered charges
     * already fire automatically in chargeTick at hold.
     */
    public static void release(ForestGuardianSkill skill, ManasSkillInstance instance,
            LivingEntity self, int ticksCharged) {
        if (!instance.getOrCreateTag().getBoolean(TAG_CHARGING)) return;
        ForestGuardianConfig config = ForestGuardianConfig.get();
        boolean powered = ForestGuardianSkill.has(self, instance,
                ForestGuardianSkill.Upgrade.SUPER_CHARGED_VAPORIZER);

        if (powered && ticksCharged >= chargeTicks(config)) {
            fire(skill, instance, self, ticksCharged, true);
            return;
        }
        endCharge(instance, self);
        ForestGuardianSkill.message(self, Component.translatable("trnightmare.forest_guardian.cannon.fizzle")
                .withStyle(ChatFormatting.GRAY));
        self.level().playSound(null, self.getX(), self.getY(), self.getZ(),
                SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 0.7F, 1.5F);
    }

    /**
     * Ends a charge whose stamp is more than 20 ticks away from the current tickCount, which
     * covers callers that stop ticking without calling release; the absolute value also catches a
     * stamp lying ahead of tickCount.
     */
    public static void checkStaleCharge(ManasSkillInstance instance, LivingEntity self) {
        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.getBoolean(TAG_CHARGING)) return;
        if (Math.abs(self.tickCount - tag.getInt(TAG_CHARGE_TICK)) > 20) {
            endCharge(instance, self);
        }
    }

    /**
     * Can be called repeatedly: the end effect and markDirty happen only when a charge was
     * flagged, but the slow modifier is removed every time, clearing any leftover.
     */
    public static void endCharge(ManasSkillInstance instance, LivingEntity self) {
        CompoundTag tag = instance.getOrCreateTag();
        if (tag.getBoolean(TAG_CHARGING)) {
            tag.putBoolean(TAG_CHARGING, false);
            instance.markDirty();
            Vec3 pos = self.position();
            ForestGuardianFxPacket.send(self, 1, pos, pos, 0.0F, 0);
        }
        AttributeInstance speed = self.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) {
            speed.removeModifier(CANNON_SLOW);
        }
    }

    /**
     * Ends the charge first so the flag and slow are cleared even when the energy check then
     * aborts the shot, and in that case no cooldown or mastery is applied.
     */
    private static void fire(ForestGuardianSkill skill, ManasSkillInstance instance,
            LivingEntity self, int ticksCharged, boolean vaporized) {
        endCharge(instance, self);
        ForestGuardianConfig config = ForestGuardianConfig.get();
        if (EnergyHelper.isOutOfEnergy(self, 0.0, Math.max(0.0, config.cannonMagiculeCost))) {
            return;
        }

        // Whole seconds held past full charge, clamped to the configured maximum; with chargeTicks
        // 30 and 85 ticks charged, 55/20 = 2, giving cannonDamage + 2 × vaporizerDamagePerSecond.
        int held = vaporized
                ? Mth.clamp((ticksCharged - chargeTicks(config)) / 20, 0, Math.max(0, config.vaporizerMaxSeconds))
                : 0;
        float damage = (float) (config.cannonDamage + held * config.vaporizerDamagePerSecond);
        // Reach has a floor of 4, and the ray below ignores fluids and stops at the first block
        // collider, so untargeted beams end at walls.
        double reach = Math.max(4.0, config.cannonRange);

        Vec3 eye = self.getEyePosition();
        Vec3 look = self.getViewVector(1.0F);
        Vec3 far = eye.add(look.scale(reach));
        BlockHitResult wall = self.level().clip(new ClipContext(eye, far,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, self));
        if (wall.getType() != HitResult.Type.MISS) {
            far = wall.getLocation();
        }
        // A gazed valid entity becomes the primary target and its box center the aim point;
        // otherwise the aim is the ray end.
        Entity gazed = GolemCommands.lookedAt(self, reach, entity -> valid(self, entity));
        LivingEntity primary = gazed instanceof LivingEntity living ? living : null;
        Vec3 aim = primary != null ? primary.getBoundingBox().getCenter() : far;

        int beams = ForestGuardianSkill.has(self, instance, ForestGuardianSkill.Upgrade.TREEFOLK_TRIPLESHOT)
                ? Math.max(1, config.tripleshotBeams) : 1;

        List<LivingEntity> targets = new ArrayList<>();
        if (primary != null) {
            targets.add(primary);
        }
        // Extra beams pick the nearest valid entities in the user's line of sight within the seek
        // radius of the aim point, filling up to the beam count; with no primary, these can fill
        // every slot.
        if (beams > 1) {
            double seek = Math.max(0.5, config.tripleshotSeekRadius);
            List<LivingEntity> nearby = self.level().getEntitiesOfClass(LivingEntity.class,
                    new AABB(aim, aim).inflate(seek),
                    entity -> entity != primary && valid(self, entity)
                            && entity.distanceToSqr(aim) <= seek * seek
                            && self.hasLineOfSight(entity));
            nearby.sort(Comparator.comparingDouble(entity -> entity.distanceToSqr(aim)));
            for (LivingEntity entity : nearby) {
                if (targets.size() >= beams) break;
                targets.add(entity);
            }
        }

        // Beams visually start slightly ahead of and below the eyes.
        Vec3 from = eye.add(look.scale(0.9)).subtract(0.0, 0.35, 0.0);
        Vec3 side = look.cross(new Vec3(0.0, 1.0, 0.0));
        // Horizontal side axis for fanning beams; looking straight up or down makes the cross
        // product near zero, so the x axis is used instead.
        side = side.lengthSqr() < 1e-6 ? new Vec3(1.0, 0.0, 0.0) : side.normalize();
        boolean singeBypass = ForestGuardianSkill.has(self, instance, ForestGuardianSkill.Upgrade.SUN_SKEWER);
        // Width grows 0.05 per held second, so 2 s gives 0.45.
        float beamWidth = 0.35F + 0.05F * held;

        for (int i = 0; i < beams; i++) {
            // Beam i strikes target i; when there are fewer targets than beams, the extra beams
            // reuse the first target, which can therefore be struck several times.
            LivingEntity lock = targets.isEmpty() ? null : targets.get(i < targets.size() ? i : 0);
            Vec3 to;
            if (lock != null) {
                to = lock.getBoundingBox().getCenter();
                strike(skill, instance, self, lock, damage, singeBypass);
            } else {
                // Only with no targets at all do beams miss, fanning out as visuals only at
                // offsets 0, +1.2, −1.2, +2.4, −2.4 and so on; for i = 3, 1 × (4/2) × 1.2 = 2.4.
                double offset = i == 0 ? 0.0 : (i % 2 == 1 ? 1.0 : -1.0) * ((i + 1) / 2) * 1.2;
                to = aim.add(side.scale(offset));
            }
            ForestGuardianFxPacket.send(self, 2, from, to, beamWidth, 0);
        }

        self.swing(InteractionHand.MAIN_HAND, true);
        self.level().playSound(null, self.getX(), self.getY(), self.getZ(),
                SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 1.2F, 0.6F);
        self.level().playSound(null, aim.x, aim.y, aim.z, SoundEvents.AMETHYST_BLOCK_RESONATE,
                SoundSource.PLAYERS, 1.5F, 0.8F);

        // Cooldown and mastery apply only after a shot actually fires; fizzles and failed energy
        // checks leave them untouched.
        instance.setCoolDown(Math.max(0, config.cannonCooldownSeconds), 1);
        instance.addMasteryPoint(self);
    }

    /**
     * The light-elemental source's resistance bypass is raised to the configured level but never
     * lowered below an existing higher value. Clearing invulnerability lets repeated beams on one
     * target in the same shot all land.
     */
    private static void strike(ForestGuardianSkill skill, ManasSkillInstance instance,
            LivingEntity self, LivingEntity victim, float damage, boolean singeBypass) {
        DamageSource source = skill.createSource(instance, self, TensuraDamageTypes.LIGHT_ELEMENTAL, ForestGuardianSkill.MODE_CANNON);
        if (singeBypass && source instanceof TensuraDamageSource tensura) {
            float bypass = (float) Math.max(0.0, ForestGuardianConfig.get().sunSkewerBypassLevel);
            tensura.tensura$setResistanceBypassLevel(Math.max(tensura.tensura$getResistanceBypassLevel(), bypass));
        }
        victim.invulnerableTime = 0;
        victim.hurt(source, damage);
    }

    /**
     * Gated by cooldown (unless it can be ignored) and by energy, then hits every valid entity
     * around the user.
     */
    public static void stampede(ForestGuardianSkill skill, ManasSkillInstance instance, LivingEntity self) {
        if (instance.onCoolDown(ForestGuardianSkill.MODE_STAMPEDE)
                && !instance.canIgnoreCoolDown(self, ForestGuardianSkill.MODE_STAMPEDE)) {
            return;
        }
        ForestGuardianConfig config = ForestGuardianConfig.get();
        if (EnergyHelper.isOutOfEnergy(self, 0.0, Math.max(0.0, config.stampedeMagiculeCost))) {
            return;
        }

        double radius = Math.max(1.0, config.stampedeRadius);
        float damage = (float) config.stampedeDamage;
        if (ForestGuardianSkill.has(self, instance, ForestGuardianSkill.Upgrade.ULTIMATE_STAMPEDE)) {
            // Adds a share of the user's max health, so 40 health and share 0.25 add 10 damage.
            damage += (float) (self.getMaxHealth() * Math.max(0.0, config.ultimateStampedeHealthShare));
        }
        boolean struck_crit = false;
        if (ForestGuardianSkill.has(self, instance, ForestGuardianSkill.Upgrade.SUPER_STAMPEDE)) {
            // Crit odds are a percentage from config plus the attribute value; for example 10 + 15
            // gives a 25% chance. The multiplier is the larger of the config value and the
            // attribute, not their product.
            double odds = config.stampedeCritChance
                    + attribute(self, ManasCoreAttributes.CRITICAL_ATTACK_CHANCE, 0.0);
            if (self.getRandom().nextDouble() * 100.0 < odds) {
                struck_crit = true;
                double multi = Math.max(config.stampedeCritMultiplier,
                        attribute(self, ManasCoreAttributes.CRITICAL_DAMAGE_MULTIPLIER, 0.0));
                damage *= (float) multi;
            }
        }

        Vec3 center = self.position();
        // The box extends 3 blocks vertically, while the radius test uses horizontal distance
        // only, so the box alone limits height.
        List<LivingEntity> trampled = self.level().getEntitiesOfClass(LivingEntity.class,
                self.getBoundingBox().inflate(radius, 3.0, radius),
                entity -> valid(self, entity) && horizontal(entity.position(), center) <= radius * radius);
        for (LivingEntity victim : trampled) {
            victim.invulnerableTime = 0;
            victim.hurt(skill.createSource(instance, self, TensuraDamageTypes.EARTH_ELEMENTAL, ForestGuardianSkill.MODE_STAMPEDE), damage);
            // Victims are pushed horizontally outward by stampedePush and lifted by
            // stampedeKnockUp; one almost at the center gets no horizontal push but is still
            // lifted, and hurtMarked makes the new velocity reach the client.
            Vec3 rim = new Vec3(victim.getX() - center.x, 0.0, victim.getZ() - center.z);
            rim = rim.lengthSqr() < 1e-4 ? Vec3.ZERO : rim.normalize().scale(config.stampedePush);
            victim.push(rim.x, config.stampedeKnockUp, rim.z);
            victim.hurtMarked = true;
        }

        // The last value passed to the effect flags whether the blast was a crit.
        ForestGuardianFxPacket.send(self, 3, center, center, (float) radius, struck_crit ? 1 : 0);
        self.swing(InteractionHand.MAIN_HAND, true);
        self.level().playSound(null, center.x, center.y, center.z, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS, 1.2F, 0.6F);
        self.level().playSound(null, center.x, center.y, center.z, SoundEvents.ROOTED_DIRT_BREAK,
                SoundSource.PLAYERS, 1.5F, 0.5F);
        if (struck_crit) {
            self.level().playSound(null, center.x, center.y, center.z, SoundEvents.PLAYER_ATTACK_CRIT,
                    SoundSource.PLAYERS, 1.5F, 0.8F);
            ForestGuardianSkill.message(self, Component.translatable("trnightmare.forest_guardian.stampede.crit")
                    .withStyle(ChatFormatting.GOLD));
        }

        instance.setCoolDown(Math.max(0, config.stampedeCooldownSeconds), 2);
        instance.addMasteryPoint(self);
    }

    /**
     * Squared horizontal distance, compared against a squared radius so no square root is needed.
     */
    private static double horizontal(Vec3 a, Vec3 b) {
        double dx = a.x - b.x;
        double dz = a.z - b.z;
        return dx * dx + dz * dz;
    }

    /**
     * Returns the attribute's current value, or the fallback when the entity has no such
     * attribute.
     */
    private static double attribute(LivingEntity self, Holder<Attribute> attribute, double fallback) {
        AttributeInstance instance = self.getAttribute(attribute);
        return instance == null ? fallback : instance.getValue();
    }
}
