/*
 * Launches one of three blaster patterns on the Karma kit's blaster slot, chosen by
 * MaatCore.armedBlaster after KarmaCombat.cooling has been checked. The line sweep puts a row of
 * blasters above and behind the user, all firing along the view direction. Crossfire rings a
 * picked target with opposed pairs of blasters in two rotated waves. Both route hits to
 * KarmaCombat.struck through a shared callback that grants mastery once per cast, and both set the
 * slot cooldown right after spawning instead of when beams land.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate.maat;

import com.github.ixrotro.trnightmare.ability.skill.unique.KarmaSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.karma.GasterBlasters;
import com.github.ixrotro.trnightmare.ability.skill.unique.karma.KarmaCombat;
import com.github.ixrotro.trnightmare.config.ability.skill.KarmaConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.MaatConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class MaatBlasters {

    private MaatBlasters() {}

    public static void fire(final KarmaCombat.Kit kit, final ManasSkillInstance instance,
                            final LivingEntity user) {
        // If cooling reports the slot is not ready, nothing fires.
        if (KarmaCombat.cooling(instance, user, kit.blaster())) return;
        // Any value other than 1 or 2 falls back to the Karma surround pattern.
        switch (MaatCore.armedBlaster(user, instance)) {
            case 1 -> lineSweep(kit, instance, user);
            case 2 -> crossfire(kit, instance, user);
            default -> KarmaCombat.surround(kit, instance, user);
        }
    }

    private static void lineSweep(final KarmaCombat.Kit kit, final ManasSkillInstance instance,
                                  final LivingEntity user) {
        final MaatConfig cfg = MaatConfig.get();
        final KarmaConfig kc = KarmaConfig.get();
        final int count = Math.max(1, cfg.lineSweepBlasters);
        final double range = Math.max(4, cfg.lineSweepRange);

        final Vec3 forward = KarmaCombat.flatLook(user);
        // Up crossed with the flat forward vector gives a horizontal axis across the user, along
        // which the row is spread.
        final Vec3 side = new Vec3(0, 1, 0).cross(forward).normalize();
        final Vec3 look = user.getViewVector(1F);
        // The row sits 1.4 above the eyes and 0.8 behind along the flat forward direction.
        final Vec3 base = user.getEyePosition().add(0, 1.4, 0).subtract(forward.scale(0.8));
        final float scale = (float) Math.max(0.2, kc.blasterScale);
        final int chargeTicks = KarmaCombat.charge(kit, instance, user, kc.blasterChargeTicks);
        final int stagger = Math.max(0, cfg.lineSweepStagger);
        // mastery is granted at most once per cast
        final boolean[] awarded = {false};
        for (int i = 0; i < count; i++) {
            // Offsets are centred on zero: count 3 with spacing 2 gives -2, 0 and 2.
            final double off = (i - (count - 1) * 0.5) * Math.max(0.5, cfg.lineSweepSpacing);
            // Outer blasters are raised in proportion to their offset, 0.3 for an offset of 2,
            // forming a shallow arc.
            final Vec3 origin = base.add(side.scale(off)).add(0, Math.abs(off) * 0.15, 0);
            // Each aim point lies a full range along the pitched view vector from its own origin,
            // so the beams run parallel instead of converging.
            final Vec3 aim = origin.add(look.scale(range));
            // Each blaster's charge is delayed by its index times the stagger, so the row fires in
            // sequence.
            final GasterBlasters.Spec spec = GasterBlasters.Spec
                    .of((float) cfg.lineSweepDamage, scale,
                            8383487, 16777215)
                    .timing(chargeTicks + i * stagger, kc.blasterBeamTicks)
                    .reach(range, kc.blasterBeamRadius * scale);
            GasterBlasters.spawn(user, kit.skill(), instance, kit.blaster(), origin, null, aim, spec,
                    hit -> {
                        KarmaCombat.struck(kit, instance, user, hit);
                        if (!hit.isEmpty() && !awarded[0]) {
                            awarded[0] = true;
                            instance.addMasteryPoint(user);
                        }
                    });
        }
        instance.setCoolDown(Math.max(0, cfg.lineSweepCooldownSeconds), kit.blaster());
    }

    private static void crossfire(final KarmaCombat.Kit kit, final ManasSkillInstance instance,
                                  final LivingEntity user) {
        final MaatConfig cfg = MaatConfig.get();
        final KarmaConfig kc = KarmaConfig.get();
        // With no target in range the cast stops with a message, before any blaster is spawned or
        // cooldown set.
        final LivingEntity target = KarmaCombat.pick(user, Math.max(4, kc.blasterRange));
        if (target == null) {
            KarmaSkill.message(user, Component
                    .translatable("trnightmare.karma.blaster.no_target")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }

        final int pairs = Math.max(1, cfg.crossfirePairs);
        // Half the target's width is added so blasters sit outside its hitbox.
        final double radius = Math.max(1, cfg.crossfireRadius) + target.getBbWidth() * 0.5;
        final float scale = (float) Math.max(0.2, kc.blasterScale);
        final int chargeTicks = KarmaCombat.charge(kit, instance, user, kc.blasterChargeTicks);
        // A random base angle in [0, π) varies the pattern between casts.
        final double offset = user.getRandom().nextDouble() * Math.PI;
        // mastery is granted at most once per cast
        final boolean[] awarded = {false};
        for (int wave = 0; wave < 2; wave++) {
            final int delay = wave * Math.max(1, cfg.crossfireWaveDelay);
            // The second wave is turned by π/(2·pairs), halfway between first-wave lines: with 2
            // pairs, lines at 0 and π/2 are followed by π/4 and 3π/4.
            final double turn = offset + wave * Math.PI / (2D * pairs);
            for (int p = 0; p < pairs; p++) {
                // Angles span only π because each line places a blaster at both ends.
                final double ang = turn + Math.PI * p / pairs;
                final Vec3 dir = new Vec3(Math.cos(ang), 0, Math.sin(ang));
                // Odd-numbered pairs sit 0.8 higher, so crossing beams are separated vertically.
                final double lift = target.getBbHeight() * 0.5 + 1.2 + (p % 2) * 0.8;
                // one blaster on each side of the target, facing each other
                for (int end = -1; end <= 1; end += 2) {
                    final Vec3 origin = target.position().add(dir.scale(end * radius))
                            .add(0, lift, 0);
                    // Reach of twice the radius plus 4 carries each beam across the target to the
                    // far blaster and a little past.
                    final GasterBlasters.Spec spec = GasterBlasters.Spec
                            .of((float) cfg.crossfireDamage, scale,
                                    8383487, 16777215)
                            .timing(chargeTicks + delay + p * 2, kc.blasterBeamTicks)
                            .reach(radius * 2 + 4, kc.blasterBeamRadius * scale);
                    GasterBlasters.spawn(user, kit.skill(), instance, kit.blaster(), origin, target,
                            KarmaCombat.center(target), spec, hit -> {
                                KarmaCombat.struck(kit, instance, user, hit);
                                if (!hit.isEmpty() && !awarded[0]) {
                                    awarded[0] = true;
                                    instance.addMasteryPoint(user);
                                }
                            });
                }
            }
        }
        // Uses the crossfire cooldown, separate from the line sweep's.
        instance.setCoolDown(Math.max(0, cfg.crossfireCooldownSeconds), kit.blaster());
    }
}
