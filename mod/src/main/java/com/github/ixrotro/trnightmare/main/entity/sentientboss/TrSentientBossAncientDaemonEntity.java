/*
 * A demonic sentient boss with fixed stats and extra spiritual attributes. On death it usually
 * dies normally, but on the server there is a 1 in 25 chance that it turns into a Primordial
 * Daemon instead. In that case it knocks back nearby living entities and saves its own data. It
 * then discards itself and spawns a freshly registered primordial entity that loads that data, is
 * renamed and is restored to full health.
 */
package com.github.ixrotro.trnightmare.main.entity.sentientboss;

import com.github.ixrotro.trnightmare.entity.sentientboss.SentientBossDefinition;
import com.github.ixrotro.trnightmare.entity.sentientboss.AbstractTrNightmareSentientBossEntity;
import com.github.ixrotro.trnightmare.registry.entity.SentientBossEntityRegistration;

import io.github.manasmods.tensura.entity.template.PlayerLikeEntity;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class TrSentientBossAncientDaemonEntity extends AbstractTrNightmareSentientBossEntity {
    /**
     * Shared public definition; the same data feeds both createAttributes and definition().
     */
    public static final SentientBossDefinition DEF = new SentientBossDefinition(
            "Ancient Daemon",
            "demonic",
            650.0,
            2_450.0,
            10.0,
            400_000.0,
            850_000.0,
            DaemonBossData.ancientDaemonSkillIds(),
            List.of("daemon"),
            false,
            null,
            10.0,
            0.28,
            96.0);

    public TrSentientBossAncientDaemonEntity(EntityType<? extends PlayerLikeEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return baseAttributes(DEF.maxHealth(), DEF.armor(), DEF.attackDamage(), DEF.movementSpeed(), DEF.followRange())
                .add(TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION, 6.0d)
                .add(TensuraAttributes.CHANT_SPEED, 4.0d)
                .add(TensuraAttributes.PRESENCE_SENSE, 110.0d);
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
        // nextInt(25) == 0 gives a 1/25 chance. On success, super.die is skipped, so no normal
        // death handling runs for this entity.
        if (!this.level().isClientSide() && this.random.nextInt(25) == 0) {
            ascendIntoPrimordial();
            return;
        }
        super.die(cause);
    }

    /** 1/25 death: transform into Primordial Daemon and scatter nearby entities with a small push. */
    private void ascendIntoPrimordial() {
        if (!(this.level() instanceof ServerLevel server)) return;

        // The knockback area reaches 10 blocks past the daemon's own bounding box on every side.
        AABB aoe = this.getBoundingBox().inflate(10.0);
        for (LivingEntity target : this.level().getEntitiesOfClass(LivingEntity.class, aoe, e -> e != this && e.isAlive())) {
            Vec3 away = target.position().subtract(this.position());
            // An entity standing almost exactly on the daemon gives a near-zero vector that cannot
            // be normalized, so a fixed direction is used instead. Normalized and scaled, it
            // pushes about 1.16 along z and 0 along x.
            if (away.lengthSqr() < 1.0E-4) away = new Vec3(0.0, 0.4, 1.0);
            Vec3 push = away.normalize().scale(1.25);
            // Only the horizontal part of the scaled vector is used; the vertical push is always
            // 0.45. For example, a target 3 blocks east gets a push of (1.25, 0.45, 0).
            target.push(push.x, 0.45, push.z);
        }

        // The data is captured before discard() so the new entity can inherit this daemon's saved
        // state.
        CompoundTag persistent = this.saveWithoutId(new CompoundTag());
        this.discard();

        var ascended = SentientBossEntityRegistration.SENTIENT_BOSS_PRIMORDIAL_DAEMON.get().create(server);
        if (!(ascended instanceof net.minecraft.world.entity.LivingEntity livingAscended)) return;
        // The saved data is loaded before finalizeSpawn and before the entity is added to the
        // world, so the spawn setup and later overrides apply on top of the inherited state.
        livingAscended.load(persistent);
        if (ascended instanceof Mob mob) {
            mob.finalizeSpawn(server, server.getCurrentDifficultyAt(mob.blockPosition()), MobSpawnType.CONVERSION, null);
        }
        server.addFreshEntity(ascended);
        // Base race attributes are applied after the entity is added. Health is set afterwards so
        // it matches the resulting max health.
        io.github.manasmods.tensura.race.RaceHelper.applyBaseAttribute(SentientBossEntityRegistration.SENTIENT_BOSS_PRIMORDIAL_DAEMON.get(), livingAscended);
        livingAscended.setCustomName(Component.literal("Primordial Daemon"));
        livingAscended.setCustomNameVisible(true);
        livingAscended.setHealth(livingAscended.getMaxHealth());
        // These two persistent-data entries are overwritten on the new entity, replacing whatever
        // the loaded data held for those keys.
        livingAscended.getPersistentData().putString("trnightmare_primordial_aspect", "");
        livingAscended.getPersistentData().putBoolean("trnightmare_primordial_rogue_phase_three", false);
    }
}
