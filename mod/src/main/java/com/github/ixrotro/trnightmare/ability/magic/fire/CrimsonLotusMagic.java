/*
 * Channels a melee flame spell, and on release locks onto a target and records a Barrage in the
 * static BARRAGES list. The punches themselves happen only in tickAll, which must run every server
 * tick. tickAll first pushes the caster toward the target, and teleports it into range if the rush
 * lasts too long. Once in range, it holds the caster near the target and lands one punch every
 * punchInterval ticks until the hits run out. A barrage is dropped when either entity dies, either
 * entity leaves its level, or no hits remain. Because isRushing scans the same list, a caster
 * cannot start a second barrage while one is active.
 */
package com.github.ixrotro.trnightmare.ability.magic.fire;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareFireMagicConfig;
import com.github.ixrotro.trnightmare.network.play2client.FireSpiritFxPacket;
import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.entity.magic.MagicCircle;
import io.github.manasmods.tensura.entity.variant.MagicCircleVariant;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Lord-grade flame spell. CRIMSON LOTUS.
 *
 * <p>Hold to charge, release to rush the targeted entity and batter it with a
 * flurry of alternating burning fists. A caster cannot start a new barrage while
 * one is still running. The hit count scales with attack damage, with a
 * different base count once mastered. Cannot be cast with an item in the main hand.
 */
public class CrimsonLotusMagic extends SpiritualMagic {
    /**
     * Added to half the target's width to get the distance at which rushing stops and punching
     * starts.
     */
    private static final double REACH = 1.6;                     // fist distance from victim surface

    /**
     * Shared across instances and servers; tickAll removes finished or broken entries.
     */
    private static final List<Barrage> BARRAGES = new ArrayList<>();

    private static final class Barrage {
        final ServerLevel level;
        final LivingEntity caster;
        final LivingEntity target;
        final DamageSource source;
        final float damage;
        /**
         * Remaining punches; tickAll removes the barrage on the tick after this reaches 0.
         */
        int hitsLeft;
        /**
         * Ticks spent rushing while out of range, compared against rushTicks.
         */
        int rush;
        /**
         * Ticks still to wait before the next punch; it starts at 0, so the first in-range tick
         * punches.
         */
        int wait;
        /**
         * Toggled before each swing, so the first punch uses the off hand.
         */
        boolean leftFist;

        Barrage(ServerLevel level, LivingEntity caster, LivingEntity target,
                DamageSource source, float damage, int hits) {
            this.level = level;
            this.caster = caster;
            this.target = target;
            this.source = source;
            this.damage = damage;
            this.hitsLeft = hits;
        }
    }

    public CrimsonLotusMagic() {
        super(Element.FLAME, SpiritLevel.LORD);
    }

    private static NightmareFireMagicConfig.CrimsonLotus cfg() {
        return ConfigRegistry.getConfig(NightmareFireMagicConfig.class).CrimsonLotus;
    }

    // shared placeholder icon
    @Override
    public @Nullable ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/shared/wip.png");
    }

    @Override
    public int getDefaultCastTime() {
        // Seconds to ticks, e.g. 2 becomes 40.
        return cfg().castTime * 20;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return cfg().magiculeCost;
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int ticksHeld, int mode) {
        if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(entity, mode)) return false;
        if (ticksHeld == 0 && isCastingBlocked(instance, entity)) return false;
        if (!(entity.level() instanceof ServerLevel level)) return true;

        // main hand must be empty -- the fists need it
        if (!entity.getMainHandItem().isEmpty()) {
            // The hand check runs on every held tick, so taking an item into the main hand
            // mid-charge cancels the cast.
            fail(level, entity, "trnightmare.magic.crimson_lotus.hand_full");
            return false;
        }
        // already mid-barrage: don't open a second channel
        if (isRushing(entity)) return false;

        int castTicks = getCastingTime(instance, entity);
        Vec3 offset = new Vec3(0, entity.getBbHeight() * (3f / 4f) - entity.getEyeHeight(), 0);
        MagicCircle.castMagicCircle(2.0f, 25, MagicCircleVariant.FLAME, entity,
                instance.getOrCreateTag(), 0.5f, offset, instance, mode,
                Pair.of(0d, getMagiculeCost(entity, instance, mode)));
        // Below castTicks the spell keeps charging; after that the code looks for a target once
        // and always ends the hold.
        if (ticksHeld < castTicks) {
            applyCastingVisual(instance, entity, ticksHeld, mode);
            if (ticksHeld % 4 == 0)
                FireSpiritFxPacket.send(level, entity.position(), new FireSpiritFxPacket(
                        2, entity.getId(), -1, Vec3.ZERO, Vec3.ZERO,
                        0, (float) ticksHeld / Math.max(1, castTicks), entity.getId()));
            return true;
        }
        // released: lock onto the one the caster faces, within reach
        NightmareFireMagicConfig.CrimsonLotus cfg = cfg();
        var tracked = ObjectSelectionHelper.getTargetingEntity(LivingEntity.class, entity,
                cfg.spellRadius, 1.5, true, true, true);
        if (tracked == null && entity instanceof Mob mob && mob.getTarget() != null
                && mob.getTarget().distanceTo(entity) <= cfg.spellRadius)
            tracked = mob.getTarget();
        // Without a target, the caster gets an error, and no barrage, cooldown or mastery is
        // applied.
        if (tracked == null) {
            fail(level, entity, "trnightmare.magic.crimson_lotus.no_target");
            return false;
        }
        if (!EnergyHelper.isOutOfEnergy(entity, instance, mode))
            start(level, entity, instance, tracked, mode);
        return false;
    }

    private void start(ServerLevel level, LivingEntity entity, ManasSkillInstance instance,
                       LivingEntity target, int mode) {
        NightmareFireMagicConfig.CrimsonLotus cfg = cfg();
        // hit count: stronger attack = more swings; mastery picks its own base count
        double atkDmg = entity.getAttributeValue(Attributes.ATTACK_DAMAGE);
        // E.g. attack 12 with 4 per hit and 5 base hits gives 3 + 5 = 8 hits; the divisor is never
        // below 1.
        int hits = (int) Math.floor(atkDmg / Math.max(1.0, cfg.attackDamagePerHit))
                + (instance.isMastered(entity) ? cfg.masteredHits : cfg.baseHits);
        // E.g. base damage 6 plus 12 × 0.5 gives 12 per punch.
        float damagePerHit = (float) (cfg.damage + atkDmg * cfg.attackDamageMultiplier);
        DamageSource source = createSource(instance, entity, TensuraDamageTypes.FIRE_ELEMENTAL, mode);
        BARRAGES.add(new Barrage(level, entity, target, source, damagePerHit, hits));

        // Gives the client an estimate of the barrage length, e.g. rush 10 + 8 hits × 3 + 4 = 38
        // ticks.
        int slotTicks = cfg.rushTicks + hits * Math.max(1, cfg.punchInterval) + 4;
        FireSpiritFxPacket.send(level, entity.position(), new FireSpiritFxPacket(
                3, entity.getId(), target.getId(),
                Vec3.ZERO, Vec3.ZERO, slotTicks, 0f, entity.getRandom().nextLong()));
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                TensuraSoundEvents.CAST_FIRE.get(), TensuraSkill.ABILITY_SOUND, 1.5f, 1.0f);
        instance.addMasteryPoint(entity);
        instance.setCoolDown(cfg.cooldown, mode);
    }

    private static boolean isRushing(LivingEntity entity) {
        for (Barrage b : BARRAGES) if (b.caster == entity) return true;
        return false;
    }

    /**
     * Players get a red translated message with the true overlay flag; the fail sound plays for
     * every caster type.
     */
    private static void fail(ServerLevel level, LivingEntity entity, String key) {
        if (entity instanceof Player player)
            player.displayClientMessage(Component.translatable(key).withStyle(ChatFormatting.RED), true);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                TensuraSoundEvents.GENERIC_CAST_FAIL.get(), TensuraSkill.ABILITY_SOUND, 1f, 1f);
    }

    /** Drive every active barrage one server tick. */
    public static void tickAll(net.minecraft.server.MinecraftServer server) {
        if (BARRAGES.isEmpty()) return;
        NightmareFireMagicConfig.CrimsonLotus cfg = cfg();
        Iterator<Barrage> it = BARRAGES.iterator();
        while (it.hasNext()) {
            Barrage b = it.next();
            // Barrages belonging to another server are left untouched.
            if (b.level.getServer() != server) continue;
            LivingEntity caster = b.caster;
            LivingEntity target = b.target;
            // Drops a barrage if either entity dies, either entity changes level, or the hits are
            // spent.
            if (!caster.isAlive() || !target.isAlive() || caster.level() != b.level
                    || target.level() != b.level || b.hitsLeft <= 0) {
                it.remove();
                continue;
            }
            caster.fallDistance = 0; // no fall damage during the rush
            Vec3 delta = target.position().subtract(caster.position());
            double dist = delta.length();
            // E.g. a target 0.6 wide is punched from within 1.6 + 0.3 = 1.9 blocks.
            if (dist > REACH + target.getBbWidth() * 0.5) {
                // rush toward the victim; teleport to punch range once the rush runs too long
                if (++b.rush > cfg.rushTicks) {
                    // Places the caster at the threshold distance on the line to the target, at
                    // the target's Y; since dist includes height, the horizontal gap shrinks when
                    // heights differ. Punching begins on the next tick.
                    caster.teleportTo(target.getX() - delta.x / dist * (REACH + target.getBbWidth() * 0.5),
                            target.getY(),
                            target.getZ() - delta.z / dist * (REACH + target.getBbWidth() * 0.5));
                    continue;
                }
                // Speed is 0.6 × distance capped at 2.2, e.g. 3 blocks gives 1.8, plus a small
                // lift.
                caster.setDeltaMovement(delta.normalize().scale(Math.min(2.2, dist * 0.6)).add(0, 0.1, 0));
                caster.hurtMarked = true;
                continue;
            }
            // in range: freeze to the spot and throw fists one after another
            caster.setDeltaMovement(caster.getDeltaMovement().multiply(0.2, 1, 0.2));
            // Damping horizontal speed to 20% each tick keeps the caster near the target.
            caster.hurtMarked = true;
            // Post-decrement plus the reset below yields a punch every punchInterval ticks, e.g.
            // interval 3 punches on ticks 0, 3, 6.
            if (b.wait-- > 0) continue;
            b.wait = Math.max(1, cfg.punchInterval) - 1;
            punch(b, delta);
        }
    }

    private static void punch(Barrage b, Vec3 delta) {
        LivingEntity caster = b.caster;
        LivingEntity target = b.target;
        b.hitsLeft--;
        b.leftFist = !b.leftFist;
        // alternate fists on the swing animation
        caster.swing(b.leftFist ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND, true);

        target.invulnerableTime = 0; // each punch lands -- multi-hit without pity frames
        target.hurt(b.source, b.damage);
        target.igniteForSeconds(3f);

        // impact point: just in front of the victim, with a little jitter
        Vec3 toward = delta.lengthSqr() < 1.0e-4 ? caster.getLookAngle() : delta.normalize();
        // Aims at the target's front face, pulled toward the caster by half its width, with up to
        // ±0.25 horizontal and ±0.3 vertical jitter; a caster on top of the target uses its look
        // direction.
        Vec3 impact = target.getBoundingBox().getCenter()
                .subtract(toward.scale(target.getBbWidth() * 0.5))
                .add((caster.getRandom().nextFloat() - 0.5f) * 0.5f,
                     (caster.getRandom().nextFloat() - 0.5f) * 0.6f,
                     (caster.getRandom().nextFloat() - 0.5f) * 0.5f);
        FireSpiritFxPacket.send(b.level, impact, new FireSpiritFxPacket(
                4, caster.getId(), target.getId(),
                impact, impact, 0, 1.4f, caster.getRandom().nextLong()));
        b.level.playSound(null, impact.x, impact.y, impact.z,
                SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS,
                0.8f, 1.4f + caster.getRandom().nextFloat() * 0.3f);
    }
}
