/*
 * Runs the five shadow moves, and the Kage Kiri strikes feed a per-instance shadow counter that
 * the Asgard toggle consumes. The four one-shot moves take their damage, radius, cost and cooldown
 * from `move`, while Asgard uses its own toggle config. `use` handles every move: Kage Kiri raises
 * `TAG_SHADOWS` up to a config cap, and activating Asgard copies that count into `TAG_ASGARD` and
 * clears the counter. While Asgard is active, `damageBonus` and `syncPower` scale the user's size
 * and damage from the copied count. `stop` zeroes that count and resyncs the attributes.
 */
package com.github.ixrotro.trnightmare.feature.devilfruit.power;

import com.github.ixrotro.trnightmare.config.ability.skill.DevilFruitPowerConfig;
import com.github.ixrotro.trnightmare.feature.devilfruit.DevilFruit;
import com.github.ixrotro.trnightmare.network.play2client.FruitFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.util.Comparator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Devil Fruit — Kage Kage no Mi (Shadow-Shadow). Kage Kiri cuts shadows from
 * targets ({@link #TAG_SHADOWS}, capped by config). {@code shadows_asgard}
 * absorbs every stored shadow ({@link #TAG_ASGARD}), growing the user and
 * raising their damage while the toggle is active.
 */
public class KageKageSkill extends DevilFruitSkill {

    /**
     * Mode indices follow the order of `moves()`, so index 4 is "shadows_asgard", the only mode
     * that `toggle` reports as a toggle.
     */
    public static final int
            BRICK_BAT    = 0,
            KAGE_KIRI    = 1,
            DOPPELMAN    = 2,
            TSUNO_TOKAGE = 3,
            ASGARD       = 4;

    /**
     * Keys in the skill instance's tag: `TAG_SHADOWS` holds the running Kage Kiri count, and
     * `TAG_ASGARD` holds the count copied in when Asgard was activated.
     */
    private static final String TAG_SHADOWS = "Shadows", TAG_ASGARD = "AsgardShadows";

    /**
     * Fixed modifier ids handed to `FruitArts.attr` for the scale and attack-damage modifiers that
     * `syncPower` sets.
     */
    private static final ResourceLocation ASGARD_SCALE  = ResourceLocation.fromNamespaceAndPath("trnightmare", "kage_kage/asgard_scale");
    private static final ResourceLocation ASGARD_DAMAGE = ResourceLocation.fromNamespaceAndPath("trnightmare", "kage_kage/asgard_damage");

    public KageKageSkill() { super(DevilFruit.KAGE_KAGE); }

    @Override
    protected String[] moves() { return new String[]{"brick_bat", "kage_kiri", "doppelman", "tsuno_tokage", "shadows_asgard"}; }

    /**
     * Any index not listed, including `ASGARD`, falls back to the Brick Bat config. `cost` and
     * `cooldown` branch on `ASGARD` first, so Asgard never reads a Move config through them.
     */
    private static DevilFruitPowerConfig.Move move(int mode) {
        DevilFruitPowerConfig c = cfg();
        return switch (mode) {
            case KAGE_KIRI -> c.KageKiri;
            case DOPPELMAN -> c.KageDoppelman;
            case TSUNO_TOKAGE -> c.KageTsunoTokage;
            default -> c.KageBrickBat;
        };
    }

    @Override protected boolean toggle(int mode) { return mode == ASGARD; }
    @Override
    protected DevilFruitPowerConfig.Toggle toggleCfg(int mode) { return mode == ASGARD ? cfg().KageAsgard : null; }
    /**
     * Only Asgard has a state bit (8); every other mode returns 0.
     */
    @Override protected long stateBit(int mode) { return mode == ASGARD ? 8L : 0L; }

    @Override
    protected double cost(int mode) { return mode == ASGARD ? cfg().KageAsgard.activationCost : move(mode).magiculeCost; }
    @Override
    protected int cooldown(int mode) { return mode == ASGARD ? cfg().KageAsgard.cooldown : move(mode).cooldown; }

    /** Shadows stored by Kage Kiri since the last Asgard. */
    private static int shadows(ManasSkillInstance instance) { return instance.getOrCreateTag().getInt(TAG_SHADOWS); }
    /** Shadows absorbed by Asgard; zero unless the toggle is active. */
    private int asgard(ManasSkillInstance instance) { return active(instance, ASGARD) ? instance.getOrCreateTag().getInt(TAG_ASGARD) : 0; }

    /**
     * Returns a multiplier: for example, with a bonus of 0.05 and 4 absorbed shadows it is 1.0 +
     * 0.05 × 4 = 1.2. It is exactly 1.0 whenever Asgard is inactive, because `asgard` then returns
     * 0.
     */
    @Override
    public double damageBonus(ManasSkillInstance instance, LivingEntity user) { return 1.0D + cfg().KageAsgard.bonus * asgard(instance); }

    @Override
    protected void syncPower(LivingEntity user, ManasSkillInstance instance) {
        // Scale grows by 0.08 per shadow and is capped at 0.8 from 10 shadows on, so 3 shadows add
        // 0.24. Attack damage takes `s × bonus` as a total multiplier, the same factor that
        // `damageBonus` adds.
        int s = asgard(instance);
        FruitArts.attr(user, Attributes.SCALE, ASGARD_SCALE, Math.min(0.8D, s * 0.08D), AttributeModifier.Operation.ADD_VALUE);
        FruitArts.attr(user, Attributes.ATTACK_DAMAGE, ASGARD_DAMAGE, s * cfg().KageAsgard.bonus, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    /** Pushes the current shadow count to the acting player's action bar. */
    private static void report(LivingEntity user, int shadows) {
        if (!(user instanceof Player player)) return;
        player.displayClientMessage(Component.translatable("trnightmare.devil_fruit.kage.shadows", shadows).withStyle(ChatFormatting.DARK_PURPLE), true);
    }

    @Override
    protected boolean ready(ServerLevel level, ManasSkillInstance instance, LivingEntity user, int mode) {
        // Asgard is refused when no shadows are stored, and Kage Kiri is refused when no target is
        // in its looked-at range; each refusal tells the user why.
        if (mode == ASGARD && shadows(instance) <= 0) { tell(user, "trnightmare.devil_fruit.kage.no_shadows"); return false; }
        if (mode == KAGE_KIRI && FruitArts.look(user, move(mode).radius) == null) { tell(user, "trnightmare.devil_fruit.no_target"); return false; }
        return true;
    }

    @Override
    protected boolean use(ServerLevel level, ManasSkillInstance instance, LivingEntity user, int mode) {
        // Asgard moves the stored count into `TAG_ASGARD` and resets `TAG_SHADOWS` to 0, so the
        // same shadows cannot be absorbed a second time. `markDirty` flags the tag change.
        if (mode == ASGARD) {
            int s = shadows(instance);
            instance.getOrCreateTag().putInt(TAG_ASGARD, s);
            instance.getOrCreateTag().putInt(TAG_SHADOWS, 0);
            instance.markDirty();
            FruitArts.sound(level, user.position(), SoundEvents.WARDEN_EMERGE, 1.6F, 0.7F);
            FruitArts.sound(level, user.position(), SoundEvents.WITHER_SPAWN, 0.8F, 1.4F);
            return true;
        }
        DevilFruitPowerConfig.Move m = move(mode);
        switch (mode) {
            case BRICK_BAT -> {
                // Eight bats, each aimed at one of the nearest targets, or fanned ahead when none are near.
                List<LivingEntity> prey = FruitArts.around(user, user.position(), m.radius);
                // Targets are sorted nearest first, and bat `i` takes target `i % size`. With 3
                // targets the bats go to 0,1,2,0,1,2,0,1, so the nearest target is hit three
                // times.
                prey.sort(Comparator.comparingDouble(e -> e.distanceToSqr(user)));
                Vec3 look = user.getLookAngle().normalize();
                for (int i = 0; i < 8; ++i) {
                    // Each bat starts 0.6 ahead of the eyes with random jitter of ±0.7 on x and z
                    // and −0.24 to +0.56 on y.
                    Vec3 from = user.getEyePosition().add(look.scale(0.6))
                            .add((user.getRandom().nextDouble() - 0.5) * 1.4, (user.getRandom().nextDouble() - 0.3) * 0.8, (user.getRandom().nextDouble() - 0.5) * 1.4);
                    // With no targets, `(i − 3.5) × 6` spreads the bats from −21° to +21° around
                    // the look direction in 6° steps, evenly on both sides.
                    Vec3 dir = prey.isEmpty() ? look.yRot((float) Math.toRadians((i - 3.5) * 6.0)) : prey.get(i % prey.size()).getBoundingBox().getCenter().subtract(from);
                    FruitArts.shoot(level, user, from, dir, 1.2, m.radius + 4.0, 0.9D, false, 60, 61, 1.0F, (p, v) -> {
                        FruitArts.hit(this, instance, user, v, TensuraDamageTypes.DARKNESS_ELEMENTAL, m.damage, mode);
                        FruitArts.effect(v, TensuraMobEffects.getReference(TensuraMobEffects.TRUE_BLINDNESS), 40, 0, user);
                    }, null);
                }
                FruitArts.sound(level, user.position(), SoundEvents.BAT_TAKEOFF, 2.0F, 0.6F);
            }
            case KAGE_KIRI -> {
                LivingEntity v = FruitArts.look(user, m.radius);
                // The target is looked up again here rather than reused from `ready`, and the move
                // returns false if it has gone.
                if (v == null) return false;
                FruitArts.hit(this, instance, user, v, TensuraDamageTypes.DARKNESS_ELEMENTAL, m.damage, mode);
                FruitArts.effect(v, TensuraMobEffects.getReference(TensuraMobEffects.FRAGILITY), 100, 0, user);
                // The count rises by one but is capped at `kageMaxShadows`, which is treated as at
                // least 1. For example, with a cap of 5 and 5 already stored, the count stays at
                // 5.
                int n = Math.min(Math.max(1, cfg().General.kageMaxShadows), shadows(instance) + 1);
                instance.getOrCreateTag().putInt(TAG_SHADOWS, n);
                instance.markDirty();
                report(user, n);
                Vec3 at = v.position();
                FruitArts.fx(level, at, new FruitFxPacket(62, user.getId(), v.getId(), at, user.position(), 0, v.getBbHeight(), v.getBbWidth(), user.getRandom().nextLong()));
                FruitArts.sound(level, at, SoundEvents.SHEEP_SHEAR, 2.0F, 0.5F);
                FruitArts.sound(level, at, SoundEvents.SCULK_SHRIEKER_SHRIEK, 0.8F, 1.6F);
            }
            case DOPPELMAN -> {
                // The double strikes the nearest target once per second, skipping
                // the first step when it only appears.
                int seconds = Math.max(1, cfg().General.kageDoppelSeconds);
                // The visual lasts `seconds × 20` ticks, matching the repeat below, which fires
                // every 20 ticks for `seconds` steps.
                FruitArts.fx(level, user.position(), new FruitFxPacket(63, user.getId(), -1, user.position(), user.position(), seconds * 20, user.getBbHeight(), user.getBbWidth(), user.getRandom().nextLong()));
                FruitArts.sound(level, user.position(), SoundEvents.ILLUSIONER_MIRROR_MOVE, 1.4F, 0.6F);
                FruitArts.repeat(level, 20, seconds, second -> {
                    // The strikes stop if the user dies partway through.
                    if (!user.isAlive() || second == 0) return;
                    List<LivingEntity> victims = FruitArts.around(user, user.position(), m.radius);
                    if (victims.isEmpty()) return;
                    victims.sort(Comparator.comparingDouble(e -> e.distanceToSqr(user)));
                    LivingEntity v = victims.get(0);
                    FruitArts.hit(this, instance, user, v, TensuraDamageTypes.DARKNESS_ELEMENTAL, m.damage, mode);
                    // Anchored at the doppel's spot beside the user.
                    Vec3 side = user.getLookAngle().cross(new Vec3(0, 1, 0));
                    // Crossing the look direction with straight up gives a horizontal sideways
                    // vector. When the user looks straight up or down that vector is near zero, so
                    // +x is used instead.
                    side = side.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : side.normalize();
                    Vec3 sideStart = user.position().add(side.scale(1.4));
                    FruitArts.fx(level, v.position(), new FruitFxPacket(64, user.getId(), v.getId(), sideStart, v.position(), 0, user.getBbHeight(), 0, user.getRandom().nextLong()));
                    FruitArts.sound(level, v.position(), SoundEvents.PLAYER_ATTACK_CRIT, 1.2F, 0.6F);
                });
            }
            default -> {
                // The spikes erupt 10 ticks later at the looked-at target or aimed point.
                LivingEntity looked = FruitArts.look(user, m.radius);
                // When no entity is looked at, the aimed point is used. The centre is fixed now,
                // so the spikes erupt there even if the user moves during the 10-tick delay.
                Vec3 centre = looked != null ? looked.position() : FruitArts.aim(level, user, m.radius);
                FruitArts.fx(level, centre, new FruitFxPacket(65, user.getId(), -1, centre, centre, 10, 2.5F, 6.0F, user.getRandom().nextLong()));
                FruitArts.sound(level, centre, SoundEvents.SCULK_BLOCK_SPREAD, 2.0F, 0.5F);
                FruitArts.later(level, 10, () -> {
                    // Targets are gathered within 2.5 of a point one block above the centre, then
                    // each is damaged and pushed straight up.
                    for (LivingEntity v : FruitArts.around(user, centre.add(0, 1, 0), 2.5)) {
                        FruitArts.hit(this, instance, user, v, TensuraDamageTypes.DARKNESS_ELEMENTAL, m.damage, mode);
                        FruitArts.push(v, new Vec3(0, 1, 0), 1.2D);
                    }
                    FruitArts.sound(level, centre, SoundEvents.WARDEN_ATTACK_IMPACT, 2.0F, 0.6F);
                });
            }
        }
        // Every path returns true except Kage Kiri when its target is gone.
        return true;
    }

    @Override
    protected void stop(ManasSkillInstance instance, LivingEntity user, int mode) {
        // After the base stop, only Asgard clears `TAG_ASGARD` and resyncs, so the scale and
        // damage modifiers are set from a count of 0.
        super.stop(instance, user, mode);
        if (mode == ASGARD) {
            instance.getOrCreateTag().putInt(TAG_ASGARD, 0);
            instance.markDirty();
            syncPower(user, instance);
        }
    }
}
