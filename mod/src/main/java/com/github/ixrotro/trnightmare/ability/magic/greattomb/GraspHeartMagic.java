/*
 * Casts a delayed heart-crush on one aimed enemy. ready() refuses to start when no enemy is aimed
 * at within range. cast() looks for the aimed enemy again, starts the cooldown, sends the client
 * effect and a heartbeat, and queues crush() on GreatTomb's tick scheduler with a damage source
 * built at cast time. crush() uses GreatTomb.canDie to choose between an outright execution and a
 * damage hit with optional paralysis. It reads its tuning from the config snapshot taken when the
 * spell was cast.
 */
package com.github.ixrotro.trnightmare.ability.magic.greattomb;

import com.github.ixrotro.trnightmare.ability.magic.misc.MiscSpellTargets;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareGreatTombMagicConfig;
import com.github.ixrotro.trnightmare.network.play2client.GreatTombFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Grasp Heart: marks the aimed enemy and, after a short delay, crushes its
 * heart. Targets weak enough relative to the caster's EP are executed; the
 * rest take damage and may be paralysed.
 */
public class GraspHeartMagic extends AbstractGreatTombMagic {

    public GraspHeartMagic() {
        super("grasp_heart", AspectualMagic.AspectualType.MISC);
    }

    private static NightmareGreatTombMagicConfig.GraspHeart cfg() {
        return config().GraspHeart;
    }

    public int getDefaultCastTime() {
        return cfg().castTicks;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return cfg().magiculeCost;
    }

    @Override
    protected boolean ready(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode) {
        // This check only decides whether casting may start; cast() resolves the target again on
        // its own and copes with a null result there.
        if (MiscSpellTargets.aimedEnemy(entity, cfg().range) == null) {
            fail(entity, "trnightmare.magic.great_tomb.no_target");
            return false;
        }
        return true;
    }

    /**
     * Blood drain damage, made spiritual and unavoidable by dodging.
     */
    private DamageSource heartSource(ManasSkillInstance instance, LivingEntity caster, int mode) {
        // If the created source is not a TensuraDamageSource, it is returned as plain blood drain
        // without the spiritual and dodge-bypass flags.
        DamageSource source = createSource(instance, caster, TensuraDamageTypes.BLOOD_DRAIN, mode);
        if (source instanceof TensuraDamageSource tds) {
            tds.tensura$setSpiritual();
            tds.tensura$setDodgeBypass();
        }
        return source;
    }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode) {
        NightmareGreatTombMagicConfig.GraspHeart c = cfg();
        LivingEntity target = MiscSpellTargets.aimedEnemy(entity, c.range);
        // The cooldown and swing come before the null check, so a cast whose target vanished after
        // ready() still costs the cooldown.
        instance.setCoolDown(c.cooldown, mode);
        entity.swing(InteractionHand.MAIN_HAND, true);
        if (target == null) return;

        Vec3 center = target.getBoundingBox().getCenter();
        // Clamped to at least one tick, so a crushDelay of 0 or -5 becomes 1; crush then always
        // runs on a later server tick, and the effect packet gets the same wait.
        int delay = Math.max(1, c.crushDelay);
        GreatTomb.fx(level, center, new GreatTombFxPacket(1,
                entity.getId(), target.getId(), entity.getEyePosition(), center, delay, 1f, entity.getRandom().nextLong()));
        level.playSound(null, center.x, center.y, center.z, SoundEvents.WARDEN_HEARTBEAT,
                SoundSource.PLAYERS, 2.0f, 1.0f);

        // Build the source at cast time, apply it once the delay has passed.
        DamageSource source = heartSource(instance, entity, mode);
        // The lambda captures the target and the config snapshot c, so a config change during the
        // delay does not affect this crush.
        GreatTomb.schedule(delay, () -> crush(level, entity, target, source, c));
        // Spends an armed Goal of All Life on this caster, if there is one.
        GreatTomb.onDeathSpell(level, entity, center);
    }

    private static void crush(ServerLevel level, LivingEntity caster, LivingEntity target, DamageSource source,
                              NightmareGreatTombMagicConfig.GraspHeart c) {
        // The target may have died, or moved to another level, during the delay; then nothing
        // happens, not even the sounds.
        if (!target.isAlive() || target.level() != level) return;
        Vec3 center = target.getBoundingBox().getCenter();
        level.playSound(null, center.x, center.y, center.z, SoundEvents.SLIME_BLOCK_BREAK,
                SoundSource.PLAYERS, 2.0f, 0.5f);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.WARDEN_HEARTBEAT,
                SoundSource.PLAYERS, 2.5f, 0.5f);
        if (GreatTomb.canDie(caster, target, c.killEpRatio, c.killsPlayers, c.killsBosses)) {
            GreatTomb.execute(target, source);
        } else {
            GreatTomb.strike(target, source, c.damage);
            // Paralysis only follows the non-lethal branch and only if the target survived the
            // hit; a stunTicks of 0 or less disables it. The arguments give amplifier 0, not
            // ambient, no particles and a visible icon.
            if (c.stunTicks > 0 && target.isAlive()) {
                target.addEffect(new MobEffectInstance(
                        TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS),
                        c.stunTicks, 0, false, false, true), caster);
            }
        }
    }
}
