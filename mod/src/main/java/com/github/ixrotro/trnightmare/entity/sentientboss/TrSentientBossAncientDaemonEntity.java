/*
 * Defines the Ancient Daemon boss and a death hook that, on the server, gives a one-in-25 chance
 * of turning into a Primordial Daemon instead of dying. On that path, nearby living entities are
 * knocked back, this entity's data is saved and the entity is discarded. A new Primordial Daemon
 * then loads the data, is finalized as a conversion spawn and added to the level. It is then
 * renamed, healed to full and given reset primordial flags.
 */
package com.github.ixrotro.trnightmare.entity.sentientboss;

import com.github.ixrotro.trnightmare.registry.entity.SentientBossEntityRegistration;

import io.github.manasmods.tensura.entity.template.PlayerLikeEntity;
import io.github.manasmods.tensura.race.RaceHelper;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Ancient Daemon — may rarely ascend into a Primordial Daemon instead of dying. */
public class TrSentientBossAncientDaemonEntity extends AbstractTrNightmareSentientBossEntity {

    /**
     * Both createAttributes and definition() read this, so the attribute values and the rest of
     * the boss logic share one source.
     */
    public static final SentientBossDefinition DEF = new SentientBossDefinition(
        "Ancient Daemon",
        "demonic",
        650.0, 2450.0, 10.0, 400_000.0, 850_000.0,
        DaemonBossData.ancientDaemonSkillIds(),
        List.of("daemon"),
        false, null,
        10.0, 0.28, 96.0);

    public TrSentientBossAncientDaemonEntity(EntityType<? extends PlayerLikeEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return baseAttributes(DEF.maxHealth(), DEF.armor(), DEF.attackDamage(), DEF.movementSpeed(), DEF.followRange())
                .add(TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION, 6.0)
                .add(TensuraAttributes.CHANT_SPEED, 4.0)
                .add(TensuraAttributes.PRESENCE_SENSE, 110.0);
    }

    @Override
    protected SentientBossDefinition definition() {
        return DEF;
    }

    @Override
    protected String texturePathUnderHumanoids() {
        return "textures/humanoids/guy_crimson.png";
    }

    @Override
    public void die(DamageSource cause) {
        // nextInt(25) yields 0 to 24, so about 4% of server-side deaths ascend. On that path
        // super.die is skipped, so the normal death path does not run.
        if (!this.level().isClientSide && this.random.nextInt(25) == 0) {
            this.ascendIntoPrimordial();
            return;
        }
        super.die(cause);
    }

    /**
     * Rare ascension: pushes nearby entities away, removes this entity and spawns a
     * Primordial Daemon carrying over its saved data.
     */
    private void ascendIntoPrimordial() {
        if (!(this.level() instanceof ServerLevel server)) {
            return;
        }
        // The knockback reaches living entities within 10 blocks of the bounding box on every
        // side, excluding this entity and dead ones.
        AABB area = this.getBoundingBox().inflate(10.0);
        for (LivingEntity e : this.level().getEntitiesOfClass(LivingEntity.class, area,
                ent -> ent != this && ent.isAlive())) {
            Vec3 away = e.position().subtract(this.position());
            // A near-zero offset cannot be normalized meaningfully, so a fixed direction is used
            // instead. Normalized and scaled by 1.25, (0, 0.4, 1) gives a push of about 1.16 along
            // z.
            if (away.lengthSqr() < 1.0E-4) {
                away = new Vec3(0.0, 0.4, 1.0);
            }
            Vec3 push = away.normalize().scale(1.25);
            // Only the horizontal part of the direction is kept, and every pushed entity gets the
            // same 0.45 upward push.
            e.push(push.x, 0.45, push.z);
        }
        // The data is saved before discard so the successor can load this entity's state,
        // including its position.
        CompoundTag data = this.saveWithoutId(new CompoundTag());
        this.discard();
        Entity successor = SentientBossEntityRegistration.SENTIENT_BOSS_PRIMORDIAL_DAEMON.get().create(server);
        if (successor instanceof LivingEntity living) {
            living.load(data);
            if (successor instanceof Mob mob) {
                mob.finalizeSpawn(server, server.getCurrentDifficultyAt(mob.blockPosition()), MobSpawnType.CONVERSION,
                        (SpawnGroupData) null);
            }
            server.addFreshEntity(successor);
            RaceHelper.applyBaseAttribute(SentientBossEntityRegistration.SENTIENT_BOSS_PRIMORDIAL_DAEMON.get(), living);
            living.setCustomName(Component.literal("Primordial Daemon"));
            living.setCustomNameVisible(true);
            // Health is reset last because the loaded value comes from a dying entity and the base
            // attributes were just reapplied.
            living.setHealth(living.getMaxHealth());
            living.getPersistentData().putString("trnightmare_primordial_aspect", "");
            living.getPersistentData().putBoolean("trnightmare_primordial_rogue_phase_three", false);
        }
    }
}
