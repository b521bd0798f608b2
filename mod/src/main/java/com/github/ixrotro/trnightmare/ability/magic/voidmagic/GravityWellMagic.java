/*
 * Gravity Well: aims at a point, drops it to the floor and passes the well's parameters to
 * GravityWellEntity.open. Mastery scales both the radius and the implosion damage.
 */
package com.github.ixrotro.trnightmare.ability.magic.voidmagic;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareVoidMagicConfig;
import com.github.ixrotro.trnightmare.entity.voidserpent.GravityWellEntity;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Opens a gravity well at an aimed point that pulses damage and implodes at the end. */
public class GravityWellMagic extends VoidMagic {

    public GravityWellMagic() {
        super(AspectualMagic.AspectualType.GRAVITY);
    }

    private static NightmareVoidMagicConfig.GravityWell c() {
        return cfg().GravityWell;
    }

    @Override protected int castSeconds() { return c().castTime; }
    @Override protected int cooldownSeconds() { return c().cooldown; }
    @Override protected double cost() { return c().magiculeCost; }

    @Override
    protected boolean cast(ServerLevel level, ManasSkillInstance instance, LivingEntity caster,
                           int mode, boolean mastered) {
        var cfg = c();
        Vec3 center = aimPoint(caster, clampRange(cfg.range));
        center = ground(level, center);
        DamageSource source = createSource(instance, caster, TensuraDamageTypes.GRAVITY_ELEMENTAL, mode);
        // Mastery multiplies the radius by 1.25, so 4 becomes 5. Duration is seconds × 20 ticks.
        // Pulse damage is the same at every mastery level. The 0.14 is passed through unchanged.
        GravityWellEntity.open(level, center, caster, source,
                cfg.radius * (mastered ? 1.25f : 1.0f), cfg.duration * 20,
                cfg.pulseDamage, scaled(cfg.implodeDamage, cfg.implodeDamageMastered, mastered), 0.14);
        // Always true, so the cooldown is set whenever the well is opened.
        return true;
    }
}
