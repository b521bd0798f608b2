/*
 * Gates learning on the mastered The Knight instance, refuses to start while the player's total
 * form durability is not positive, and on cast reads that durability once to size the strike. The
 * strike goes through RequipArts.resolve with the configured radius, after which the forms are
 * locked and this mode's cooldown starts. Every tunable comes from cfg() on each call.
 */
package com.github.ixrotro.trnightmare.ability.magic.misc.requip;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareRequipMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * {@code TitaniasResolve} — a cast that strikes around the caster for {@code damage + damagePerBar × (total form
 * durability)}, scaled, then locks every form for the configured time.
 */
public class TitaniasResolveMagic extends AbstractRequipMagic {

    public TitaniasResolveMagic() {
        super("titanias_resolve");
    }

    /**
     * Fetches the section on every call instead of holding it, so each use reads the current
     * config.
     */
    private static NightmareRequipMagicConfig.TitaniasResolve cfg() {
        return config().TitaniasResolve;
    }

    /** Learnable only once The Knight is mastered. */
    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        ManasSkillInstance knight = RequipForms.knightInstance(entity);
        // A null Knight instance blocks learning just as an unmastered one does.
        return knight != null && knight.isMastered(entity);
    }

    public int getDefaultCastTime() {
        return cfg().castTicks;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return cfg().magiculeCost;
    }

    @Override
    protected float circleSize() {
        return 4f;
    }

    @Override
    protected boolean canStart(ManasSkillInstance instance, LivingEntity entity, int mode) {
        if (entity instanceof ServerPlayer player) {
            // Zero or negative durability fails with a message; non-players never start.
            if (RequipForms.totalDurability(player) <= 0) {
                fail(player, "trnightmare.magic.titanias_resolve.no_forms");
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode) {
        if (!(entity instanceof ServerPlayer player)) return;
        NightmareRequipMagicConfig.TitaniasResolve cfg = cfg();
        // Read before the lockout; for example damage 10, damagePerBar 2 and 3 bars give 16 before
        // scaling.
        double bars = RequipForms.totalDurability(player);
        float damage = scaled(instance, entity, cfg.damage + (float) bars * cfg.damagePerBar);

        RequipArts.resolve(level, player, magicSource(instance, entity, mode), damage, cfg.radius);

        // every form is locked out afterwards
        RequipForms.lockAll(player, cfg.lockoutSeconds);
        // The cooldown applies only to the mode that was cast.
        instance.setCoolDown(cfg.cooldown, mode);
    }
}
