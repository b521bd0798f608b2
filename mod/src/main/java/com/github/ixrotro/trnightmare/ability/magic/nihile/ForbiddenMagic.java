/*
 * Runs a held spell that only a player whose race is a Daemon Lord can acquire. While the key is
 * held on the server, it plays heartbeats that quicken as the charge nears the cast time. The next
 * beat's tick is kept in the skill instance tag under TAG_NEXT_BEAT and is reset when a hold
 * starts. Releasing early sends a cancel effect packet. A full charge fires a projectile whose
 * damage depends on mastery, then sends a fire effect packet.
 */
package com.github.ixrotro.trnightmare.ability.magic.nihile;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareDarkMagicConfig;
import com.github.ixrotro.trnightmare.entity.projectile.ForbiddenProjectile;
import com.github.ixrotro.trnightmare.network.play2client.ForbiddenFxPacket;
import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.race.demon.DaemonLordRace;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class ForbiddenMagic extends Magic {
    public static final NightmareDarkMagicConfig.Forbidden CONFIG =
            ConfigRegistry.getConfig(NightmareDarkMagicConfig.class).Forbidden;

    public ForbiddenMagic() {
        super(MagicType.MISC);
    }

    public int getDefaultCastTime() {
        // The configured value is multiplied by 20 ticks per second, so a castTime of 3 gives 60
        // ticks.
        return CONFIG.castTime * 20;
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // An entity with no race fails the first check, so the second check's get() is only
        // reached when a race is present.
        return RaceAPI.getRaceFrom(entity).getRace().isPresent()
                && RaceAPI.getRaceFrom(entity).getRace().get().getRace() instanceof DaemonLordRace;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return CONFIG.magiculeCost;
    }

    // ---- Charge escalation --------------------------------------------------------

    private static final String TAG_NEXT_BEAT = "ForbiddenNextBeat";

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        boolean holding = super.onHeld(instance, entity, heldTicks, mode);
        // Sounds, packets and tag writes happen only on the server and only while the base class
        // still reports the cast as held.
        if (!holding || !(entity.level() instanceof ServerLevel level)) return holding;

        // The floor of 1 keeps the charge division below from dividing by zero.
        int castTime = Math.max(1, this.getCastingTime(instance, entity));
        CompoundTag tag = instance.getOrCreateTag();

        // The first held tick sends start effect action 0 with the cast time and a seed built from
        // the entity id and game time. Setting the beat tick to 0 lets a beat sound at once.
        if (heldTicks == 0) {
            ForbiddenFxPacket.send(level, entity.position(), new ForbiddenFxPacket(
                    0, entity.getId(), entity.position(),
                    Vec3.ZERO, castTime, entity.getId() * 7919L + level.getGameTime()));
            tag.putInt(TAG_NEXT_BEAT, 0);
        }

        // No beats play once the hold passes the cast time, nor on ticks before the scheduled next
        // beat.
        if (heldTicks > castTime || heldTicks < tag.getInt(TAG_NEXT_BEAT)) return holding;
        float charge = (float) heldTicks / castTime;
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.WARDEN_HEARTBEAT,
                TensuraSkill.ABILITY_SOUND, 0.8F + 0.6F * charge, 0.8F + 0.4F * charge);
        // The gap between beats shrinks from 22 ticks at no charge to 9 at full charge. With
        // castTime 60 and heldTicks 30, the charge is 0.5, lerp gives 15.5, which rounds to 16, so
        // the next beat is at tick 46.
        tag.putInt(TAG_NEXT_BEAT, heldTicks + Math.round(Mth.lerp(charge, 22, 9)));
        return holding;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        if (!(entity.level() instanceof ServerLevel level)) return;

        // An early release sends cancel action 1 with no payload and skips the projectile, cost
        // and mastery.
        if (heldTicks < getCastingTime(instance, entity)) {
            ForbiddenFxPacket.send(level, entity.position(), new ForbiddenFxPacket(
                    1, entity.getId(), entity.position(),
                    Vec3.ZERO, 0, 0L));
            return;
        }

        boolean mastered = instance.isMastered(entity);
        Vec3 look = entity.getLookAngle().normalize();
        // The projectile starts a quarter block below the eyes and one block ahead along the look
        // direction.
        Vec3 muzzle = entity.getEyePosition().add(0, -0.25, 0).add(look);

        ForbiddenProjectile proj = new ForbiddenProjectile(NightmareEntityTypes.FORBIDDEN_BLAST.get(), level);
        proj.setSkill(instance);
        proj.setOwner(entity);
        proj.setDamage(mastered ? CONFIG.magicDamageMastered : CONFIG.magicDamage);
        proj.setSecondaryDamage(mastered ? CONFIG.shpDamageMastered : CONFIG.shpDamage);
        proj.setCoreDamage(mastered);
        proj.setSize(2.0F);
        proj.setNoGravity(true);
        proj.setSpeed(1.5F);
        proj.setPos(muzzle);
        proj.shootFromRot(look);

        ForbiddenFxPacket.send(level, muzzle, new ForbiddenFxPacket(
                2, entity.getId(), muzzle, look,
                0, entity.getId() * 131L + level.getGameTime()));
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.WITHER_SHOOT,
                TensuraSkill.ABILITY_SOUND, 1.0F, 0.6F);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.WARDEN_SONIC_CHARGE,
                TensuraSkill.ABILITY_SOUND, 0.7F, 1.4F);
        entity.swing(InteractionHand.MAIN_HAND, true);

        instance.addMasteryPoint(entity);
        level.addFreshEntity(proj);
    }
}
