/*
 * Implements four fire moves, each reading damage, radius, cost and cooldown from the config
 * chosen by `move`. `use` dispatches on the mode index. Hiken and Entei launch projectiles through
 * `FruitArts.shoot`, with separate callbacks for direct hits and landing. Hotarubi and Enjomo hit
 * areas around the user, and their delayed or repeated effects are scheduled with
 * `FruitArts.later` and `FruitArts.repeat`. These scheduled callbacks hold the level, user and
 * skill instance they were cast with.
 */
package com.github.ixrotro.trnightmare.feature.devilfruit.power;

import com.github.ixrotro.trnightmare.config.ability.skill.DevilFruitPowerConfig;
import com.github.ixrotro.trnightmare.feature.devilfruit.DevilFruit;
import com.github.ixrotro.trnightmare.network.play2client.FruitFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import java.util.Comparator;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Devil Fruit — Mera Mera no Mi (Flame-Flame). Four fire moves whose damage,
 * radius, cost and cooldown come from the power config.
 */
public class MeraMeraSkill extends DevilFruitSkill {

    /**
     * Indices follow the order of `moves()`.
     */
    public static final int
            HIKEN    = 0,
            HOTARUBI = 1,
            ENJOMO   = 2,
            ENTEI    = 3;

    public MeraMeraSkill() { super(DevilFruit.MERA_MERA); }

    @Override
    protected String[] moves() { return new String[]{"hiken", "hotarubi", "enjomo", "entei"}; }

    /**
     * Any index not listed falls back to the Hiken config.
     */
    private static DevilFruitPowerConfig.Move move(int mode) {
        DevilFruitPowerConfig c = cfg();
        return switch (mode) {
            case HOTARUBI -> c.MeraHotarubi;
            case ENJOMO -> c.MeraEnjomo;
            case ENTEI -> c.MeraEntei;
            default -> c.MeraHiken;
        };
    }

    /**
     * Cost and cooldown come straight from the chosen Move config; this fruit has no toggles.
     */
    @Override protected double cost(int mode) { return move(mode).magiculeCost; }
    @Override protected int cooldown(int mode) { return move(mode).cooldown; }

    @Override
    protected boolean use(ServerLevel level, ManasSkillInstance instance, LivingEntity user, int mode) {
        DevilFruitPowerConfig.Move m = move(mode);
        switch (mode) {
            case HIKEN -> {
                // A direct hit burns the target; the burst on landing deals half
                // damage to everyone nearby who was not struck directly.
                FruitArts.shoot(level, user, FruitArts.hand(user), user.getLookAngle(), 1.6, 32.0, 1.2D, false, 10, 11, 1.6F,
                        (p, v) -> { FruitArts.hit(this, instance, user, v, TensuraDamageTypes.FIRE_ELEMENTAL, m.damage, mode); v.igniteForSeconds(5.0F); },
                        (p, at) -> {
                            // `struckContains` keeps the directly struck target out of the burst,
                            // so it is not hit twice. Others in the radius take half damage: for
                            // example, 20 damage becomes 10.
                            for (LivingEntity b : FruitArts.around(user, at, m.radius))
                                if (!p.struckContains(b)) { FruitArts.hit(this, instance, user, b, TensuraDamageTypes.FIRE_ELEMENTAL, m.damage * 0.5F, mode); b.igniteForSeconds(4.0F); }
                            FruitArts.sound(level, at, SoundEvents.GENERIC_EXPLODE.value(), 1.6F, 1.0F);
                        });
                FruitArts.sound(level, user.getEyePosition(), SoundEvents.BLAZE_SHOOT, 1.6F, 0.5F);
            }
            case HOTARUBI -> {
                // After 24 ticks the fireflies strike up to 14 of the nearest targets.
                FruitArts.fx(level, user.position(), new FruitFxPacket(12, user.getId(), -1, user.position(), user.position(), 24, 14.0F, (float) m.radius, user.getRandom().nextLong()));
                FruitArts.sound(level, user.position(), SoundEvents.AMETHYST_BLOCK_CHIME, 1.2F, 1.6F);
                FruitArts.later(level, 24, () -> {
                    List<LivingEntity> near = FruitArts.around(user, user.position(), m.radius);
                    // Targets are sorted nearest first. With 20 targets in range, only the 14
                    // nearest are struck; with fewer, every one is struck.
                    near.sort(java.util.Comparator.comparingDouble(e -> e.distanceToSqr(user)));
                    for (int i = 0; i < Math.min(14, near.size()); i++) {
                        LivingEntity v = near.get(i);
                        FruitArts.hit(this, instance, user, v, TensuraDamageTypes.FIRE_ELEMENTAL, m.damage, mode);
                        v.igniteForSeconds(6.0F);
                        Vec3 at = v.getBoundingBox().getCenter();
                        FruitArts.fx(level, at, new FruitFxPacket(13, user.getId(), v.getId(), at, at, 0, 1.6F, 0.0F, user.getRandom().nextLong()));
                    }
                    FruitArts.sound(level, user.position(), SoundEvents.BLAZE_SHOOT, 1.8F, 0.6F);
                });
            }
            case ENJOMO -> {
                // The ring stays where it was cast, even if the user moves, and
                // only burns those at its edge.
                Vec3 centre = user.position();
                double r = m.radius;
                FruitArts.fx(level, centre, new FruitFxPacket(14, user.getId(), -1, centre, centre, 100, (float) r, 0.0F, user.getRandom().nextLong()));
                FruitArts.sound(level, centre, SoundEvents.FIRECHARGE_USE, 2.0F, 0.6F);
                // Ten pulses, one every 10 ticks, span 100 ticks, the same length passed to the
                // ring visual.
                FruitArts.repeat(level, 10, 10, tick -> {
                    for (LivingEntity v : FruitArts.around(user, centre, r + 1.5)) {
                        // Only horizontal distance counts. Candidates come from radius r + 1.5 and
                        // are hit only when d ≥ r − 1.5, so with r = 6 the band is from 4.5 to 7.5
                        // blocks out.
                        double dx = v.getX() - centre.x, dz = v.getZ() - centre.z;
                        double d = new Vec3(dx, 0, dz).length();
                        if (d >= r - 1.5) {
                            FruitArts.hit(this, instance, user, v, TensuraDamageTypes.FIRE_ELEMENTAL, m.damage, mode);
                            v.igniteForSeconds(3.0F);
                            FruitArts.pushFrom(v, centre, 0.6D);
                        }
                    }
                    FruitArts.sound(level, centre, SoundEvents.FIRE_AMBIENT, 2.0F, 0.7F);
                });
            }
            default -> {
                FruitArts.fx(level, user.position(), new FruitFxPacket(15, user.getId(), -1, user.position(), user.position(), 40, 3.5F, 0.0F, user.getRandom().nextLong()));
                FruitArts.sound(level, user.position(), SoundEvents.BLAZE_AMBIENT, 2.0F, 0.4F);
                // The sun gathers above the user for 40 ticks, then is launched at the aimed point.
                FruitArts.later(level, 40, () -> {
                    // If the user dies during the 40-tick charge, nothing is launched.
                    if (!user.isAlive()) return;
                    // The sun starts 4.5 blocks above the top of the user's bounding box and is
                    // sent toward a point aimed at up to 48 blocks away.
                    Vec3 col = user.position().add(0, user.getBbHeight() + 4.5, 0);
                    Vec3 mark = FruitArts.aim(level, user, 48);
                    // The direct-hit callback does nothing, so all of Entei's damage comes from
                    // the landing burst, which hits every target in its radius.
                    FruitArts.shoot(level, user, col, mark.subtract(col), 1.1D, 60.0, 3.0D, false, 16, 17, 3.5F, (p, v) -> {},
                            (p, at) -> {
                                for (LivingEntity v : FruitArts.around(user, at, m.radius)) {
                                    FruitArts.hit(this, instance, user, v, TensuraDamageTypes.FIRE_ELEMENTAL, m.damage, mode);
                                    v.igniteForSeconds(10.0F);
                                    FruitArts.pushFrom(v, at, 1.2D);
                                }
                                FruitArts.sound(level, at, SoundEvents.GENERIC_EXPLODE.value(), 4.0F, 0.6F);
                            });
                    FruitArts.sound(level, col, SoundEvents.BLAZE_SHOOT, 2.4F, 0.3F);
                });
            }
        }
        // Every mode reports success, because none of them checks for targets before acting.
        return true;
    }
}
