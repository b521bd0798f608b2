/*
 * Runs the four Seiryu moves, selected by an int mode. DRAGON_FORM is the only toggle. Its
 * settings, state bit value, cost and cooldown come from SeiryuForm rather than the per-move
 * config. While it is active, damageBonus scales this skill's damage, syncPower keeps the "seiryu"
 * flight grant on, and each attack widens. Breath and Kaifu start at mouth(), which asks
 * DragonFormCast for an origin and aim. Other code can query the form through the static dragon()
 * lookup.
 */
package com.github.ixrotro.trnightmare.feature.devilfruit.power;

import com.github.ixrotro.trnightmare.config.ability.skill.DevilFruitPowerConfig;
import com.github.ixrotro.trnightmare.feature.devilfruit.DevilFruit;
import com.github.ixrotro.trnightmare.feature.dragon.form.DragonFormCast;
import com.github.ixrotro.trnightmare.network.play2client.FruitFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Uo Uo no Mi, Seiryu. DRAGON FORM is a toggle that grants flight and a damage bonus and widens the
 * other moves:
 *  - Bolo Breath: a line of flame along your aim that stops at the first block, igniting what it
 *    passes and bursting where it ends.
 *  - Kaifu: three wind projectiles fired in a spread.
 *  - Ragnaraku: lightning damage, paralysis and knockback in a radius around you.
 */
public class SeiryuSkill extends DevilFruitSkill {
    public static final int DRAGON_FORM = 0;
    public static final int BOLO_BREATH = 1;
    public static final int KAIFU       = 2;
    public static final int RAGNARAKU   = 3;

    public SeiryuSkill() {
        super(DevilFruit.UO_UO_SEIRYU);
    }

    @Override
    protected String[] moves() {
        return new String[] {"dragon_form", "bolo_breath", "kaifu", "ragnaraku"};
    }

    /**
     * Bolo Breath is also the default, so DRAGON_FORM maps here. cost, cooldown and use() handle
     * the form before reaching this method.
     */
    private static DevilFruitPowerConfig.Move move(int mode) {
        DevilFruitPowerConfig c = cfg();
        return switch (mode) {
            case KAIFU     -> c.SeiryuKaifu;
            case RAGNARAKU -> c.SeiryuRagnaraku;
            default        -> c.SeiryuBoloBreath;
        };
    }

    @Override
    protected boolean toggle(int mode) {
        return mode == DRAGON_FORM;
    }

    @Override
    protected DevilFruitPowerConfig.Toggle toggleCfg(int mode) {
        return mode == DRAGON_FORM ? cfg().SeiryuForm : null;
    }

    @Override
    protected long stateBit(int mode) {
        // Only the form contributes a state bit value (4). Every other mode returns 0.
        return mode == DRAGON_FORM ? 4L : 0L;
    }

    @Override
    protected double cost(int mode) {
        return mode == DRAGON_FORM ? cfg().SeiryuForm.activationCost : move(mode).magiculeCost;
    }

    @Override
    protected int cooldown(int mode) {
        return mode == DRAGON_FORM ? cfg().SeiryuForm.cooldown : move(mode).cooldown;
    }

    /** True while the dragon form is active for this user. */
    public static boolean dragon(LivingEntity user) {
        ManasSkillInstance instance = FruitArts.instance(user, DevilFruit.UO_UO_SEIRYU);
        return instance != null && instance.getSkill() instanceof SeiryuSkill skill && skill.active(instance, DRAGON_FORM);
    }

    @Override
    public double damageBonus(ManasSkillInstance instance, LivingEntity user) {
        // Returns a multiplier. With a configured bonus of 0.25, form damage is scaled by 1.25;
        // otherwise it stays at 1.0.
        return active(instance, DRAGON_FORM) ? 1.0D + cfg().SeiryuForm.bonus : 1.0D;
    }

    @Override
    protected void syncPower(LivingEntity user, ManasSkillInstance instance) {
        // The flight grant is keyed "seiryu" and set to match the form's state.
        FruitArts.flight(user, "seiryu", active(instance, DRAGON_FORM));
    }

    /** Where breath attacks start; the fallback is a little ahead of the eyes. */
    private Vec3 mouth(LivingEntity user) {
        return DragonFormCast.origin(user, 1.0F, user.getEyePosition().add(user.getLookAngle().scale(0.6D)));
    }

    @Override
    protected boolean use(ServerLevel level, ManasSkillInstance instance, LivingEntity user, int mode) {
        // Casting the form only plays sounds and succeeds.
        if (mode == DRAGON_FORM) {
            FruitArts.sound(level, user.position(), SoundEvents.ENDER_DRAGON_GROWL, 1.4F, 1.2F);
            FruitArts.sound(level, user.position(), SoundEvents.LIGHTNING_BOLT_THUNDER, 1.2F, 0.8F);
            return true;
        }

        DevilFruitPowerConfig.Move m = move(mode);
        boolean form = active(instance, DRAGON_FORM);
        Vec3 look = user.getLookAngle().normalize();

        switch (mode) {
            case BOLO_BREATH -> {
                Vec3 from = mouth(user);
                Vec3 dir = DragonFormCast.aim(user, from);
                Vec3 far = from.add(dir.scale(m.radius));
                // The breath rolls only as far as its first wall.
                BlockHitResult block = level.clip(new ClipContext(from, far, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, user));
                // The line ends at the first collider block; fluids are ignored. On a miss it ends
                // at full range, m.radius along the aim.
                Vec3 end = block.getType() == HitResult.Type.MISS ? far : block.getLocation();
                double width = form ? 2.2D : 1.3D;
                FruitArts.fx(level, from, new FruitFxPacket(50, user.getId(), -1, from, end, 20, (float) width, 0.0F, user.getRandom().nextLong()));
                // Every entity along the line takes full flame-breath damage and burns for five
                // seconds. Those within four blocks of the end also take the half-damage burst.
                // For example, with damage 40, an entity near the end takes 40 plus 20.
                for (LivingEntity e : FruitArts.line(user, from, end, width)) {
                    FruitArts.hit(this, instance, user, e, TensuraDamageTypes.FLAME_BREATH, m.damage, mode);
                    e.igniteForSeconds(5.0F);
                }
                // The flame bursts where it ends, damaging and shoving everything nearby.
                for (LivingEntity e : FruitArts.around(user, end, 4.0D)) {
                    FruitArts.hit(this, instance, user, e, TensuraDamageTypes.FIRE_ELEMENTAL, m.damage * 0.5, mode);
                    FruitArts.pushFrom(e, end, 1.0D);
                }
                // This second vector is the raw look direction, not the aim from DragonFormCast.
                FruitArts.fx(level, end, new FruitFxPacket(54, user.getId(), -1, end, look, 0, form ? 5.0F : 4.0F, 0.0F, user.getRandom().nextLong()));
                FruitArts.sound(level, from, SoundEvents.BLAZE_SHOOT, 2.4F, 0.4F);
                FruitArts.sound(level, end, SoundEvents.GENERIC_EXPLODE.value(), 2.4F, 0.7F);
            }
            case KAIFU -> {
                Vec3 from = mouth(user);
                Vec3 aim = DragonFormCast.aim(user, from);
                // Three shots, at i = -1, 0 and 1. Rotating the aim about the vertical axis by
                // -18, 0 and +18 degrees spreads them horizontally. The form-dependent values are
                // larger while the form is active.
                for (int i = -1; i <= 1; i++) {
                    Vec3 dir = aim.yRot((float) Math.toRadians(i * 18.0D));
                    FruitArts.shoot(level, user, from, dir, 2.0, m.radius, form ? 1.8 : 1.2, true,
                            51, 52, form ? 1.8F : 1.0F,
                            (p, target) -> FruitArts.hit(this, instance, user, target, TensuraDamageTypes.WIND_ELEMENTAL, m.damage, mode), null);
                }
                FruitArts.sound(level, from, SoundEvents.PLAYER_ATTACK_SWEEP, 2.0F, 0.6F);
                FruitArts.sound(level, from, SoundEvents.BREEZE_SHOOT, 1.6F, 0.8F);
            }
            default -> { // RAGNARAKU
                Vec3 feet = user.position();
                // The form widens the ring by 40%, so a configured radius of 10 becomes 14. Each
                // entity inside is damaged, given a paralysis duration argument of 20, and pushed
                // away from the user's feet.
                double radius = m.radius * (form ? 1.4D : 1.0D);
                for (LivingEntity e : FruitArts.around(user, feet, radius)) {
                    FruitArts.hit(this, instance, user, e, TensuraDamageTypes.LIGHTNING_ELEMENTAL, m.damage, mode);
                    FruitArts.effect(e, TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS), 20, 0, user);
                    FruitArts.pushFrom(e, feet, 1.0D);
                }
                FruitArts.fx(level, feet, new FruitFxPacket(53, user.getId(), -1, feet, feet, 0, (float) radius, 0.0F, user.getRandom().nextLong()));
                FruitArts.sound(level, feet, SoundEvents.LIGHTNING_BOLT_THUNDER, 2.4F, 0.8F);
                FruitArts.sound(level, feet, SoundEvents.ANVIL_LAND, 1.6F, 0.5F);
            }
        }
        return true;
    }
}
