/*
 * Defines the ordinary grimoire spells as nested subclasses of AbstractGrimoireMagic, each reading
 * its numbers from its own section of NightmareGrimoireMagicConfig through a static cfg() that is
 * looked up on every call rather than cached. A typical spell validates in ready() where it needs
 * a target, and in cast() it re-resolves that target, sets the cooldown and delegates the real
 * work to shared helpers. Aiming goes through MiscSpellTargets, effects and zones through
 * Grimoire, damage and delayed steps through GreatTomb.strike and GreatTomb.schedule, and homing
 * shots through GrimoireSeekers. Delayed spells capture their positions, damage source and caster
 * in lambdas at cast time, so each later step hits where the spell was aimed, not where the caster
 * is by then. The two file-level helpers, ownReach and beam, are shared between spells.
 */
package com.github.ixrotro.trnightmare.ability.magic.grimoire;

import com.github.ixrotro.trnightmare.ability.magic.dark.DarknessMagic;
import com.github.ixrotro.trnightmare.ability.magic.fire.explosion.ExplosionBlasts;
import com.github.ixrotro.trnightmare.ability.magic.greattomb.GreatTomb;
import com.github.ixrotro.trnightmare.ability.magic.misc.MiscSpellTargets;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareGrimoireMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.entity.magic.barrier.BarrierEntity;
import io.github.manasmods.tensura.entity.variant.MagicCircleVariant;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;
import io.github.manasmods.tensura.world.TensuraGameRules;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** The ordinary grimoire spells. */
public final class GrimoireSpells {

    /**
     * Private so the outer class is never instantiated; it only groups the nested spell types and
     * the static helpers.
     */
    private GrimoireSpells() {
    }

    /** Distance from the caster's eyes to the center of {@code mob}'s bounding box. */
    private static double ownReach(LivingEntity entity, Mob mob) {
        // Measures from the eye position to the middle of the mob's box, so a tall mob is judged
        // at its middle. Example: eyes at (0, 1.62, 0) and a mob center at (3, 1.62, 4) give 5.0.
        return mob.getBoundingBox().getCenter().distanceTo(entity.getEyePosition());
    }

    /** Puts a spatial blockade on the aimed enemy. */
    public static class SpatialAnchor extends AbstractGrimoireMagic {
        public SpatialAnchor() {
            // The string is the spell id handed to AbstractGrimoireMagic, together with the aspect
            // type and the magic circle variant; every spell below follows this same constructor
            // pattern.
            super("spatial_anchor", AspectualMagic.AspectualType.SPACE, MagicCircleVariant.SPACE);
        }

        private static NightmareGrimoireMagicConfig.SpatialAnchor cfg() {
            // Fetched through config() on every call, so each cast uses whatever values the config
            // holds at that moment.
            return config().SpatialAnchor;
        }

        public int getDefaultCastTime() {
            // Cast time in ticks, read from the spell's own config section.
            return cfg().castTicks;
        }

        @Override
        public double getMagiculeCost(LivingEntity e, ManasSkillInstance s, int m) {
            // A flat cost: the entity, instance and mode arguments do not change it.
            return cfg().magiculeCost;
        }

        @Override
        protected boolean ready(ServerLevel level, ManasSkillInstance i, LivingEntity caster, int rawMode) {
            // Because of the ||, fail is only reached when no enemy is aimed within range, and
            // whatever fail returns becomes the result of ready.
            return MiscSpellTargets.aimedEnemy(caster, cfg().range) != null
                    || fail(caster, "trnightmare.magic.grimoire.no_target");
        }

        @Override
        protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int rawMode) {
            NightmareGrimoireMagicConfig.SpatialAnchor c = cfg();
            // The aimed enemy is looked up again here instead of reusing the one found in ready,
            // since the caster's aim can change between the check and the cast.
            LivingEntity target = MiscSpellTargets.aimedEnemy(entity, c.range);
            // The cooldown is set before the null check, so a cast whose target disappeared in the
            // meantime still goes on cooldown.
            instance.setCoolDown(c.cooldown, rawMode);
            if (target == null) return;

            // Amplifier 0, not ambient, no particles, icon shown; passing the caster as the source
            // entity attributes the effect to them.
            target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.SPATIAL_BLOCKADE),
                    c.durationTicks, 0, false, false, true), entity);
            Vec3 p = target.position();
            // The target's position serves as both ends, its height sizes the effect, and its id
            // goes in the last slot, where most other spells pass a random seed.
            Grimoire.fx(level, p, 0, entity.getId(), target.getId(), p, p,
                    c.durationTicks, target.getBbHeight(), target.getId());
            // A null player makes the sound play for everyone in earshot, the caster included; two
            // sounds are layered at the target's feet.
            level.playSound(null, p.x, p.y, p.z, SoundEvents.CHAIN_PLACE, SoundSource.PLAYERS, 2.0F, 0.5F);
            level.playSound(null, p.x, p.y, p.z, SoundEvents.RESPAWN_ANCHOR_SET_SPAWN, SoundSource.PLAYERS, 1.4F, 0.7F);
        }
    }

    /** Raises nearby corpses as thralls, up to the thrall cap. */
    public static class RaiseTheFallen extends AbstractGrimoireMagic {
        public RaiseTheFallen() {
            super("raise_the_fallen", AspectualMagic.AspectualType.MISC, MagicCircleVariant.NECROMANCY);
        }

        private static NightmareGrimoireMagicConfig.RaiseTheFallen cfg() {
            return config().RaiseTheFallen;
        }

        public int getDefaultCastTime() {
            return cfg().castTicks;
        }

        @Override
        public double getMagiculeCost(LivingEntity e, ManasSkillInstance s, int m) {
            return cfg().magiculeCost;
        }

        @Override
        protected boolean ready(ServerLevel level, ManasSkillInstance i, LivingEntity caster, int rawMode) {
            NightmareGrimoireMagicConfig.RaiseTheFallen c = cfg();
            // Corpses are checked first, so a caster with no corpse nearby sees the no_corpse
            // message even when the thrall cap is also full.
            if (Grimoire.corpsesNear(level, caster.position(), c.radius, c.corpseSeconds).isEmpty())
                return fail(caster, "trnightmare.magic.grimoire.no_corpse");
            // Thralls are counted within a fixed 128-block search, not the spell radius. Example:
            // with maxThralls 5 and five thralls already within 128 blocks, the spell fails with
            // too_many_thralls.
            return Grimoire.thrallsOf(level, caster, 128.0D).size() < c.maxThralls
                    || fail(caster, "trnightmare.magic.grimoire.too_many_thralls");
        }

        @Override
        protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int rawMode) {
            NightmareGrimoireMagicConfig.RaiseTheFallen c = cfg();
            // The value returned by Grimoire.spendSouls is used as a multiplier for both the
            // number and the lifetime of the raised thralls.
            double power = Grimoire.spendSouls(entity);
            // The count is the smaller of the room left under the cap and the power-scaled amount.
            // Example: maxThralls 6, 2 existing, thralls 3, power 1.5 gives min(4, ceil(4.5) = 5)
            // = 4. If more thralls exist than the cap, the result is zero or negative and the loop
            // below raises nothing.
            int wanted = Math.min(c.maxThralls - Grimoire.thrallsOf(level, entity, 128.0D).size(),
                    (int) Math.ceil(c.thralls * power));
            // Truncated to whole ticks; lifeTicks 600 at power 1.5 gives 900.
            int life = (int) (c.lifeTicks * power);
            instance.setCoolDown(c.cooldown, rawMode);

            int raised = 0;
            // Corpses are fetched again at cast time, and they are tried in the order
            // Grimoire.corpsesNear returns them.
            for (Grimoire.Corpse corpse : Grimoire.corpsesNear(level, entity.position(), c.radius, c.corpseSeconds)) {
                if (raised >= wanted) break;
                // Only successful raises count toward the total, so a corpse that cannot be raised
                // is skipped and the next one fills the slot.
                if (Grimoire.raise(level, entity, corpse, life, this, rawMode)) {
                    raised++;
                    // Each raised corpse gets its own effect at its position, seeded from the
                    // caster's random.
                    Grimoire.fx(level, corpse.pos(), 1, entity.getId(), -1, corpse.pos(), corpse.pos(),
                            0, 1.0F, entity.getRandom().nextLong());
                }
            }
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.ZOMBIE_VILLAGER_CONVERTED, SoundSource.PLAYERS, 1.6F, 0.6F);
        }
    }

    /** Opens a dark zone around the caster; spent souls lengthen and widen it. */
    public static class DanseMacabre extends AbstractGrimoireMagic {
        public DanseMacabre() {
            super("danse_macabre", AspectualMagic.AspectualType.MISC, MagicCircleVariant.NECROMANCY);
        }

        private static NightmareGrimoireMagicConfig.DanseMacabre cfg() {
            return config().DanseMacabre;
        }

        public int getDefaultCastTime() {
            return cfg().castTicks;
        }

        @Override
        public double getMagiculeCost(LivingEntity e, ManasSkillInstance s, int m) {
            return cfg().magiculeCost;
        }

        @Override
        protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int rawMode) {
            NightmareGrimoireMagicConfig.DanseMacabre c = cfg();
            // The duration grows linearly with power, but the radius grows with its square root,
            // so the zone's area also grows linearly. Example: power 4 quadruples the ticks and
            // doubles the radius, which quadruples the area.
            double power = Grimoire.spendSouls(entity);
            int ticks = (int) (c.durationTicks * power);
            double radius = c.radius * Math.sqrt(power);
            // The zone is anchored where the caster stands at cast time and does not follow them
            // afterwards.
            Vec3 center = entity.position();
            instance.setCoolDown(c.cooldown, rawMode);

            // The damage source is built here so the zone's damage is attributed to this caster
            // and skill instance.
            DamageSource tag = createSource(instance, entity, TensuraDamageTypes.DARKNESS_ELEMENTAL, rawMode);
            // The zone is opened with the same scaled radius and duration that are passed to fx on
            // the next line, so the visual matches the zone.
            Grimoire.openZone(Grimoire.ZoneKind.DANSE, level, entity, center, radius, ticks, tag);
            Grimoire.fx(level, center, 2, entity.getId(), -1, center, center,
                    ticks, (float) radius, entity.getRandom().nextLong());
            // AMBIENT_CAVE is a holder, so .value() is needed to get the sound event.
            level.playSound(null, center.x, center.y, center.z, SoundEvents.AMBIENT_CAVE.value(),
                    SoundSource.PLAYERS, 3.0F, 0.6F);
        }
    }

    /** Bursts an aimed thrall, or else a nearby corpse, damaging enemies around it. */
    public static class CorpseBloom extends AbstractGrimoireMagic {
        public CorpseBloom() {
            super("corpse_bloom", AspectualMagic.AspectualType.MISC, MagicCircleVariant.NECROMANCY);
        }

        private static NightmareGrimoireMagicConfig.CorpseBloom cfg() {
            return config().CorpseBloom;
        }

        public int getDefaultCastTime() {
            return cfg().castTicks;
        }

        @Override
        public double getMagiculeCost(LivingEntity e, ManasSkillInstance s, int m) {
            return cfg().magiculeCost;
        }

        @Override
        protected boolean ready(ServerLevel level, ManasSkillInstance i, LivingEntity caster, int rawMode) {
            // The aim point is the look point within range. The spell can cast if a thrall is near
            // it or if a corpse lies within the spell radius of it.
            Vec3 aim = MiscSpellTargets.lookPoint(level, caster, cfg().range);
            return aimedThrall(level, caster, aim) != null
                    || !Grimoire.corpsesNear(level, aim, cfg().radius, RaiseTheFallen.cfg().corpseSeconds).isEmpty()
                    || fail(caster, "trnightmare.magic.grimoire.no_corpse");
        }

        /** Own thrall nearest to the aim point, within the spell radius of it and within range of the caster. */
        private static Mob aimedThrall(ServerLevel level, LivingEntity caster, Vec3 aim) {
            Mob best = null;
            // Starting the best distance at the radius keeps any thrall farther than the radius
            // from the aim point out of the result.
            double bestD = cfg().radius;
            // The thrall search uses the spell range as its extent, and the reach check below also
            // limits the pick to thralls within range of the caster's eyes.
            for (Mob t : Grimoire.thrallsOf(level, caster, cfg().range)) {
                double d = t.getBoundingBox().getCenter().distanceTo(aim);
                // Using <= means a later thrall at exactly the same distance replaces an earlier
                // one. Example: with radius 3 and thralls 2.5 and 1.0 from the aim point, the one
                // at 1.0 wins.
                if (d <= bestD && ownReach(caster, t) <= cfg().range) {
                    best = t;
                    bestD = d;
                }
            }
            return best;
        }

        @Override
        protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int rawMode) {
            NightmareGrimoireMagicConfig.CorpseBloom c = cfg();
            Vec3 aim = MiscSpellTargets.lookPoint(level, entity, c.range);
            Mob thrall = aimedThrall(level, entity, aim);
            Vec3 pos;
            // An aimed thrall takes priority over corpses. It is removed with discard rather than
            // being killed, and the burst happens at the center of its box.
            if (thrall != null) {
                pos = thrall.getBoundingBox().getCenter();
                thrall.discard();
            } else {
                // With no thrall, the first corpse returned is used; its position is lifted 0.6 so
                // the burst sits above the ground, and the corpse is consumed so it cannot be used
                // again.
                List<Grimoire.Corpse> corpses = Grimoire.corpsesNear(level, aim, c.radius,
                        RaiseTheFallen.cfg().corpseSeconds);
                // Returning here happens before the cooldown and soul spending below, so a cast
                // that finds nothing costs neither.
                if (corpses.isEmpty()) return;
                pos = corpses.get(0).pos().add(0.0D, 0.6D, 0.0D);
                Grimoire.consume(corpses.get(0));
            }

            // Souls are spent only once a burst point exists, and the returned power multiplies
            // the damage.
            double power = Grimoire.spendSouls(entity);
            instance.setCoolDown(c.cooldown, rawMode);
            Grimoire.fx(level, pos, 3, entity.getId(), -1, pos, pos,
                    0, (float) c.radius, entity.getRandom().nextLong());
            level.playSound(null, pos.x, pos.y, pos.z, SoundEvents.SKELETON_DEATH, SoundSource.PLAYERS, 2.0F, 0.5F);
            level.playSound(null, pos.x, pos.y, pos.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 1.4F, 1.3F);

            DamageSource tag = createSource(instance, entity, TensuraDamageTypes.DARKNESS_ELEMENTAL, rawMode);
            // Own thralls are skipped even if enemiesNear returns them, so a burst among the
            // caster's own undead does not hurt them.
            for (LivingEntity target : MiscSpellTargets.enemiesNear(level, entity, pos, c.radius, false)) {
                if (!Grimoire.isThrallOf(target, entity))
                    GreatTomb.strike(target, tag, (float) (c.damage * power));
            }
        }
    }

    /** Opens a toll zone around the caster. */
    public static class SoulToll extends AbstractGrimoireMagic {
        public SoulToll() {
            super("soul_toll", AspectualMagic.AspectualType.MISC, MagicCircleVariant.NECROMANCY);
        }

        private static NightmareGrimoireMagicConfig.SoulToll cfg() {
            return config().SoulToll;
        }

        public int getDefaultCastTime() {
            return cfg().castTicks;
        }

        @Override
        public double getMagiculeCost(LivingEntity e, ManasSkillInstance s, int m) {
            return cfg().magiculeCost;
        }

        @Override
        protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int rawMode) {
            NightmareGrimoireMagicConfig.SoulToll c = cfg();
            // The zone is fixed at the caster's position when cast.
            Vec3 center = entity.position();
            instance.setCoolDown(c.cooldown, rawMode);

            // A null damage source is passed, unlike DanseMacabre, which hands the zone a darkness
            // source.
            Grimoire.openZone(Grimoire.ZoneKind.TOLL, level, entity, center, c.radius, c.durationTicks, null);
            Grimoire.fx(level, center, 4, entity.getId(), -1, center, center,
                    c.durationTicks, (float) c.radius, entity.getRandom().nextLong());
            level.playSound(null, center.x, center.y, center.z, SoundEvents.BELL_BLOCK, SoundSource.PLAYERS, 3.0F, 0.5F);
        }
    }

    /** Opens a silence zone at the aimed point. */
    public static class Silence extends AbstractGrimoireMagic {
        public Silence() {
            super("silence", AspectualMagic.AspectualType.MISC, MagicCircleVariant.MISC);
        }

        private static NightmareGrimoireMagicConfig.Silence cfg() {
            return config().Silence;
        }

        public int getDefaultCastTime() {
            return cfg().castTicks;
        }

        @Override
        public double getMagiculeCost(LivingEntity e, ManasSkillInstance s, int m) {
            return cfg().magiculeCost;
        }

        @Override
        protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int rawMode) {
            NightmareGrimoireMagicConfig.Silence c = cfg();
            // The center is resolved once at cast time, so the zone stays where it was aimed.
            Vec3 center = MiscSpellTargets.aimPoint(level, entity, c.range);
            instance.setCoolDown(c.cooldown, rawMode);

            // The zone receives no damage source.
            Grimoire.openZone(Grimoire.ZoneKind.SILENCE, level, entity, center, c.radius, c.durationTicks, null);
            Grimoire.fx(level, center, 7, entity.getId(), -1, center, center,
                    c.durationTicks, (float) c.radius, entity.getRandom().nextLong());
            level.playSound(null, center.x, center.y, center.z, SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 3.0F, 0.5F);
        }
    }

    /** A sound strike; enough notes on one target within the window break nearby barriers. */
    public static class ShatterNote extends AbstractGrimoireMagic {
        public ShatterNote() {
            super("shatter_note", AspectualMagic.AspectualType.MISC, MagicCircleVariant.MISC);
        }

        private static NightmareGrimoireMagicConfig.ShatterNote cfg() {
            return config().ShatterNote;
        }

        public int getDefaultCastTime() {
            return cfg().castTicks;
        }

        @Override
        public double getMagiculeCost(LivingEntity e, ManasSkillInstance s, int m) {
            return cfg().magiculeCost;
        }

        /** Discards barriers near {@code at} that have no living owner or an enemy owner, and strips the
         *  barrier effects from {@code center}. */
        private static boolean breakBarriers(ServerLevel level, LivingEntity entity, LivingEntity center,
                                             Vec3 at, double reach) {
            // Records whether anything at all was removed, so the caller plays the shatter sound
            // and effect only when something actually broke.
            boolean broke = false;
            // The search box is a point inflated by reach, a cube 2 × reach wide, not a sphere.
            for (BarrierEntity barrier : level.getEntitiesOfClass(BarrierEntity.class,
                    new AABB(at, at).inflate(reach),
                    b -> !(b.getOwner() instanceof LivingEntity owner) || ExplosionBlasts.enemy(entity, owner))) {
                barrier.discard();
                broke = true;
            }
            // center is null when the spell had no target; in that case only barrier entities are
            // affected.
            if (center != null) {
                // removeEffect reports whether an effect was present, and |= keeps broke true once
                // either removal succeeds.
                broke |= center.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_BARRIER));
                broke |= center.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.PHYSICAL_BARRIER));
            }
            return broke;
        }

        @Override
        protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int rawMode) {
            NightmareGrimoireMagicConfig.ShatterNote c = cfg();
            LivingEntity aimed = MiscSpellTargets.aimedEnemy(entity, c.range);
            // The start of the visual line sits 0.6 blocks in front of the eyes so it does not
            // begin inside the caster's head.
            Vec3 from = entity.getEyePosition().add(entity.getLookAngle().scale(0.6D));
            // The impact point is the aimed enemy's center when there is one, and otherwise the
            // point the caster looks at.
            Vec3 at = aimed != null ? aimed.getBoundingBox().getCenter()
                    : MiscSpellTargets.lookPoint(level, entity, c.range);
            instance.setCoolDown(c.cooldown, rawMode);

            Grimoire.fx(level, at, 8, entity.getId(), -1, from, at, 0, 1.0F, entity.getRandom().nextLong());
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.NOTE_BLOCK_BELL.value(),
                    SoundSource.PLAYERS, 2.0F, 1.6F);

            // Damage is dealt only when an enemy was aimed; an untargeted note still counts toward
            // breaking barriers.
            if (aimed != null)
                GreatTomb.strike(aimed, createSource(instance, entity, TensuraDamageTypes.SOUND_BLAST, rawMode), c.damage);

            // Without a target the notes are counted under the caster's own id.
            if (Grimoire.noteHit(aimed != null ? aimed.getUUID() : entity.getUUID(), c.notesToBreak, c.noteSeconds)
                    && breakBarriers(level, entity, aimed, at, c.barrierReach)) {
                level.playSound(null, at.x, at.y, at.z, SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 3.0F, 0.6F);
                // The effect is sized by barrierReach so it matches the area that was searched.
                Grimoire.fx(level, at, 11, entity.getId(), -1, at, at, 0, (float) c.barrierReach, 0L);
            }
        }
    }

    /** Marks the aimed enemy as resonant for a while. */
    public static class Resonance extends AbstractGrimoireMagic {
        public Resonance() {
            super("resonance", AspectualMagic.AspectualType.MISC, MagicCircleVariant.MISC);
        }

        private static NightmareGrimoireMagicConfig.Resonance cfg() {
            return config().Resonance;
        }

        public int getDefaultCastTime() {
            return cfg().castTicks;
        }

        @Override
        public double getMagiculeCost(LivingEntity e, ManasSkillInstance s, int m) {
            return cfg().magiculeCost;
        }

        @Override
        protected boolean ready(ServerLevel level, ManasSkillInstance i, LivingEntity caster, int rawMode) {
            // Same check as SpatialAnchor: ready succeeds only when an enemy is aimed within
            // range.
            return MiscSpellTargets.aimedEnemy(caster, cfg().range) != null
                    || fail(caster, "trnightmare.magic.grimoire.no_target");
        }

        @Override
        protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int rawMode) {
            NightmareGrimoireMagicConfig.Resonance c = cfg();
            // The target is re-resolved at cast time, and the cooldown is set before the null
            // check, so a lost target still costs the cooldown.
            LivingEntity target = MiscSpellTargets.aimedEnemy(entity, c.range);
            instance.setCoolDown(c.cooldown, rawMode);
            if (target == null) return;

            // Grimoire.markResonant receives a sound-blast damage source built now, so any damage
            // it later deals is attributed to this caster and instance.
            Grimoire.markResonant(level, target, entity,
                    createSource(instance, entity, TensuraDamageTypes.SOUND_BLAST, rawMode), c.durationTicks);
            Vec3 p = target.getBoundingBox().getCenter();
            // Unlike SpatialAnchor, the effect is placed at the center of the target's box, and it
            // carries the mark duration.
            Grimoire.fx(level, p, 9, entity.getId(), target.getId(), p, p, c.durationTicks, 0F, 0L);
            level.playSound(null, p.x, p.y, p.z, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 2.0F, 0.8F);
        }
    }

    /** Seals the aimed non-enemy, or the caster, in ice. */
    public static class GlacialCoffin extends AbstractGrimoireMagic {
        public GlacialCoffin() {
            super("glacial_coffin", AspectualMagic.AspectualType.ICE, MagicCircleVariant.ICE);
        }

        private static NightmareGrimoireMagicConfig.GlacialCoffin cfg() {
            return config().GlacialCoffin;
        }

        public int getDefaultCastTime() {
            return cfg().castTicks;
        }

        @Override
        public double getMagiculeCost(LivingEntity e, ManasSkillInstance s, int m) {
            return cfg().magiculeCost;
        }

        @Override
        protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int rawMode) {
            NightmareGrimoireMagicConfig.GlacialCoffin c = cfg();
            // Any entity aimed within range is considered here, not only enemies; the next line
            // filters the choice.
            LivingEntity aimed = ObjectSelectionHelper.getTargetingEntity(entity, c.range, false);
            // Example: aiming at an ally seals the ally, while aiming at an enemy or at nothing
            // seals the caster.
            LivingEntity target = aimed != null && !ExplosionBlasts.enemy(entity, aimed) ? aimed : entity; // enemies are never sealed
            instance.setCoolDown(c.cooldown, rawMode);

            // The seal is applied to whichever target was chosen, for the configured duration.
            Grimoire.seal(level, target, c.durationTicks);
            Vec3 p = target.position();
            // The target's height sizes the effect and its id goes in the last slot, as in
            // SpatialAnchor.
            Grimoire.fx(level, p, 12, entity.getId(), target.getId(), p, p,
                    c.durationTicks, target.getBbHeight(), target.getId());
            level.playSound(null, p.x, p.y, p.z, SoundEvents.GLASS_PLACE, SoundSource.PLAYERS, 2.0F, 0.5F);
            level.playSound(null, p.x, p.y, p.z, SoundEvents.POWDER_SNOW_STEP, SoundSource.PLAYERS, 2.0F, 0.6F);
        }
    }

    /** Opens an absolute-zero zone around the caster. */
    public static class AbsoluteZero extends AbstractGrimoireMagic {
        public AbsoluteZero() {
            super("absolute_zero", AspectualMagic.AspectualType.ICE, MagicCircleVariant.ICE);
        }

        private static NightmareGrimoireMagicConfig.AbsoluteZero cfg() {
            return config().AbsoluteZero;
        }

        public int getDefaultCastTime() {
            return cfg().castTicks;
        }

        @Override
        public double getMagiculeCost(LivingEntity e, ManasSkillInstance s, int m) {
            return cfg().magiculeCost;
        }

        @Override
        protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int rawMode) {
            NightmareGrimoireMagicConfig.AbsoluteZero c = cfg();
            Vec3 center = entity.position();
            instance.setCoolDown(c.cooldown, rawMode);

            // The zone is anchored at the caster's cast-time position, with no damage source.
            Grimoire.openZone(Grimoire.ZoneKind.ZERO, level, entity, center, c.radius, c.durationTicks, null);
            Grimoire.fx(level, center, 14, entity.getId(), -1, center, center,
                    c.durationTicks, (float) c.radius, entity.getRandom().nextLong());
            level.playSound(null, center.x, center.y, center.z, SoundEvents.PLAYER_HURT_FREEZE, SoundSource.PLAYERS, 3.0F, 0.5F);
        }
    }

    /** Strikes enemies along the segment, nearest first. Pierce hits every one on the line; otherwise only
     *  the nearest is hit. */
    private static void beam(ServerLevel level, LivingEntity caster, Vec3 eye, Vec3 end, double width, boolean pierce,
                             DamageSource source, float damage) {
        // The coarse box spans both ends of the segment, padded by width + 2 so that entities
        // whose bodies poke into the beam are not missed before the exact test.
        AABB box = new AABB(eye, end).inflate(width + 2.0D);
        // The exact test widens the beam by half the entity's width and a quarter of its height.
        // Example: width 0.35 against a 0.6-wide, 1.95-tall mob allows a distance of 0.35 + 0.3 +
        // 0.4875 = 1.1375 from the segment to its center.
        List<LivingEntity> hit = new ArrayList<>(level.getEntitiesOfClass(LivingEntity.class, box,
                e -> ExplosionBlasts.enemy(caster, e) && !Grimoire.isThrallOf(e, caster)
                        && DarknessMagic.segmentDistance(eye, end, e.getBoundingBox().getCenter())
                        <= width + e.getBbWidth() * 0.5D + e.getBbHeight() * 0.25D));
        // Sorted by squared distance from the origin, so the first entry is the enemy nearest the
        // caster.
        hit.sort(Comparator.comparingDouble(e -> e.distanceToSqr(eye)));
        for (LivingEntity target : hit) {
            GreatTomb.strike(target, source, damage);
            // Without pierce the loop ends after the first strike, which is therefore always the
            // nearest enemy on the line.
            if (!pierce) return;
        }
    }

    /** A piercing blast, or a barrage of single-target shots. */
    public static class Zoltraak extends AbstractGrimoireMagic {
        /**
         * These are the rawMode values the skill system passes in; only these two exist.
         */
        public static final int MODE_BLAST = 0, MODE_BARRAGE = 1;

        public Zoltraak() {
            super("zoltraak", AspectualMagic.AspectualType.MISC, MagicCircleVariant.MISC);
        }

        private static NightmareGrimoireMagicConfig.Zoltraak cfg() {
            return config().Zoltraak;
        }

        @Override public int getModes(ManasSkillInstance s) {
            // Two modes, matching the constants above.
            return 2;
        }

        @Override
        public int nextMode(LivingEntity entity, ManasSkillInstance s, int current, boolean reverse) {
            // The direction flag is ignored because toggling between two modes is the same either
            // way; any value other than MODE_BLAST maps to MODE_BLAST.
            return current == MODE_BLAST ? MODE_BARRAGE : MODE_BLAST;
        }

        @Override
        public Component getModeName(ManasSkillInstance s, int m) {
            // Any mode value other than MODE_BARRAGE is shown as the blast.
            return Component.translatable(m == MODE_BARRAGE
                    ? "trnightmare.magic.mode.zoltraak.barrage" : "trnightmare.magic.mode.zoltraak.blast");
        }

        public int getDefaultCastTime() {
            return cfg().castTicks;
        }

        @Override
        public double getMagiculeCost(LivingEntity e, ManasSkillInstance s, int m) {
            // Barrage and blast are priced separately; any value other than MODE_BARRAGE is
            // charged the blast cost.
            return m == MODE_BARRAGE ? cfg().barrageMagiculeCost : cfg().blastMagiculeCost;
        }

        /** One beam toward the aimed enemy or look point; pierce extends it to the full look distance. */
        private void fire(ServerLevel level, LivingEntity entity, DamageSource source, double width, boolean pierce, float damage) {
            NightmareGrimoireMagicConfig.Zoltraak c = cfg();
            // The origin is 0.6 ahead of the eyes and 0.2 below them, so the beam appears to leave
            // from in front of the face.
            Vec3 eye = entity.getEyePosition().add(entity.getLookAngle().scale(0.6D)).add(0.0D, -0.2D, 0.0D);
            // Aim is read at the moment fire runs, so each barrage shot re-aims at wherever the
            // caster is looking then.
            LivingEntity aimed = MiscSpellTargets.aimedEnemy(entity, c.range);
            Vec3 end = aimed != null ? aimed.getBoundingBox().getCenter()
                    : MiscSpellTargets.lookPoint(level, entity, c.range);
            // Piercing keeps the direction toward the aimed point but stretches the beam to the
            // distance of the look point. Example: with an enemy 5 blocks away and a wall 20
            // blocks away along the look, the beam runs 20 blocks toward that enemy and through
            // anything behind it.
            if (pierce) end = eye.add(end.subtract(eye).normalize().scale(
                    eye.distanceTo(MiscSpellTargets.lookPoint(level, entity, c.range))));

            // Damage is applied before the visual; the effect is 1.6 times the hit width.
            beam(level, entity, eye, end, width, pierce, source, damage);
            Grimoire.fx(level, end, 15, entity.getId(), -1, eye, end, 0, (float) (width * 1.6D), 0L);
            level.playSound(null, eye.x, eye.y, eye.z, SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 1.0F, 1.8F);
        }

        @Override
        protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int rawMode) {
            NightmareGrimoireMagicConfig.Zoltraak c = cfg();
            DamageSource tag = createSource(instance, entity, TensuraDamageTypes.MAGIC_GENERIC, rawMode);
            // In barrage mode the cooldown is set once, and each shot is scheduled separately.
            if (rawMode == MODE_BARRAGE) {
                instance.setCoolDown(c.barrageCooldown, rawMode);
                for (int i = 0; i < c.barrageShots; i++)
                    GreatTomb.schedule(i * Math.max(1, c.barrageInterval), () -> {
                        // Barrage shots use a fixed width of 0.35 and hit only the nearest enemy.
                        if (entity.isAlive()) fire(level, entity, tag, 0.35D, false, c.barrageDamage);
                    });
            } else {
                instance.setCoolDown(c.blastCooldown, rawMode);
                fire(level, entity, tag, c.blastWidth, true, c.blastDamage); // pierces every enemy on the line
            }
        }
    }

    /** Grows flowers on dirt around the caster, spreading outward. */
    public static class FieldOfFlowers extends AbstractGrimoireMagic {
        /**
         * Flowers are chosen uniformly from this list.
         */
        private static final List<Block> FLOWERS = List.of(
                Blocks.POPPY, Blocks.DANDELION, Blocks.CORNFLOWER, Blocks.AZURE_BLUET,
                Blocks.ALLIUM, Blocks.OXEYE_DAISY, Blocks.LILY_OF_THE_VALLEY, Blocks.PINK_TULIP, Blocks.WHITE_TULIP);

        public FieldOfFlowers() {
            super("field_of_flowers", AspectualMagic.AspectualType.MISC, MagicCircleVariant.MISC);
        }

        private static NightmareGrimoireMagicConfig.FieldOfFlowers cfg() {
            return config().FieldOfFlowers;
        }

        public int getDefaultCastTime() {
            return cfg().castTicks;
        }

        @Override
        public double getMagiculeCost(LivingEntity e, ManasSkillInstance s, int m) {
            return cfg().magiculeCost;
        }

        @Override
        protected boolean ready(ServerLevel level, ManasSkillInstance i, LivingEntity caster, int rawMode) {
            // Planting changes blocks, so the spell is refused unless the game rule allows skill
            // griefing.
            return TensuraGameRules.canSkillGrief(level)
                    || fail(caster, "tensura.ability.activation_failed.gamerule");
        }

        /** Finds the first air block above dirt in the column, top down, and may plant a flower there. */
        private static void bloom(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, BlockPos at,
                                  double density) {
            // The column is scanned from 6 above to 6 below the caster's feet level, and the first
            // air block resting on a block tagged as dirt is used.
            for (int dy = 6; dy >= -6; dy--) {
                BlockPos pos = at.above(dy);
                // The isLoaded check means unloaded positions are skipped instead of being read.
                if (level.isLoaded(pos) && level.getBlockState(pos).isAir()
                        && level.getBlockState(pos.below()).is(BlockTags.DIRT)) {
                    // The density roll and the grief event are both applied. An event result that
                    // is false vetoes the placement; any other result allows it.
                    if (level.random.nextDouble() < density && !TensuraSkillEvents.SKILL_GRIEF_PRE.invoker()
                            .grief(instance, level, entity, pos.getX(), pos.getY(), pos.getZ()).isFalse())
                        level.setBlock(pos, FLOWERS.get(level.random.nextInt(FLOWERS.size())).defaultBlockState(), 3);
                    // The method returns after the first candidate spot even when the roll fails
                    // or the event vetoes it, so each column gets at most one flower and lower
                    // spots are never tried.
                    return;
                }
            }
        }

        @Override
        protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int rawMode) {
            NightmareGrimoireMagicConfig.FieldOfFlowers c = cfg();
            instance.setCoolDown(c.cooldown, rawMode);
            BlockPos o = entity.blockPosition();
            // r bounds a square that is then trimmed to a circle. Example: radius 4.5 gives r = 5,
            // and the column at dx = 3, dz = 4 has d = 5 > 4.5, so it is skipped.
            int r = (int) Math.ceil(c.radius);
            for (int dx = -r; dx <= r; dx++)
                for (int dz = -r; dz <= r; dz++) {
                    double d = Math.sqrt(dx * dx + dz * dz);
                    if (d > c.radius) continue;
                    BlockPos col = o.offset(dx, 0, dz);
                    // The delay grows with distance from the caster, plus 0 to 3 random ticks, so
                    // the flowers spread outward in a ragged ring. Example: a column at d = 4
                    // blooms 6 to 9 ticks after the cast.
                    GreatTomb.schedule((int) (d * 1.5D) + level.random.nextInt(4),
                            () -> bloom(level, instance, entity, col, c.density));
                }
            Vec3 p = entity.position();
            Grimoire.fx(level, p, 16, entity.getId(), -1, p, p,
                    0, (float) c.radius, entity.getRandom().nextLong());
            level.playSound(null, p.x, p.y, p.z, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.5F, 1.2F);
            level.playSound(null, p.x, p.y, p.z, SoundEvents.AZALEA_LEAVES_PLACE, SoundSource.PLAYERS, 1.5F, 1.0F);
        }
    }

    /** A delayed fire blast at the aimed point that damages and ignites enemies. */
    public static class Vollzanbel extends AbstractGrimoireMagic {
        public Vollzanbel() {
            super("vollzanbel", AspectualMagic.AspectualType.FIRE, MagicCircleVariant.FLAME);
        }

        private static NightmareGrimoireMagicConfig.Vollzanbel cfg() {
            return config().Vollzanbel;
        }

        public int getDefaultCastTime() {
            return cfg().castTicks;
        }

        @Override
        public double getMagiculeCost(LivingEntity e, ManasSkillInstance s, int m) {
            return cfg().magiculeCost;
        }

        @Override
        protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int rawMode) {
            NightmareGrimoireMagicConfig.Vollzanbel c = cfg();
            Vec3 at = MiscSpellTargets.aimPoint(level, entity, c.range);
            // The delay is at least one tick, so the blast is always scheduled for later.
            int delay = Math.max(1, c.blastDelay);
            instance.setCoolDown(c.cooldown, rawMode);

            // The effect receives the same delay as the blast, so its warning lasts exactly until
            // the blast lands.
            Grimoire.fx(level, at, 17, entity.getId(), -1, at, at, delay, (float) c.radius, entity.getRandom().nextLong());
            level.playSound(null, at.x, at.y, at.z, SoundEvents.BLAZE_AMBIENT, SoundSource.PLAYERS, 3.0F, 0.5F);
            DamageSource tag = createSource(instance, entity, TensuraDamageTypes.FIRE_ELEMENTAL, rawMode);
            // The aim point, caster and damage source are all captured now; the blast lands at the
            // cast-time point even if the caster moves.
            GreatTomb.schedule(delay, () -> {
                level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 5.0F, 0.6F);
                level.playSound(null, at.x, at.y, at.z, SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 4.0F, 0.5F);
                // Enemies are searched around a point one block above the aim point.
                for (LivingEntity target : MiscSpellTargets.enemiesNear(level, entity, at.add(0.0D, 1.0D, 0.0D), c.radius, false))
                    if (!Grimoire.isThrallOf(target, entity)) {
                        GreatTomb.strike(target, tag, c.damage);
                        // Each enemy hit is also set on fire for burnTicks.
                        target.igniteForTicks(c.burnTicks);
                    }
            });
        }
    }

    /** A series of lightning bolts around the aimed point, each landing on a random nearby enemy if any. */
    public static class Judradjim extends AbstractGrimoireMagic {
        public Judradjim() {
            super("judradjim", AspectualMagic.AspectualType.LIGHTNING, MagicCircleVariant.LIGHTNING);
        }

        private static NightmareGrimoireMagicConfig.Judradjim cfg() {
            return config().Judradjim;
        }

        public int getDefaultCastTime() {
            return cfg().castTicks;
        }

        @Override
        public double getMagiculeCost(LivingEntity e, ManasSkillInstance s, int m) {
            return cfg().magiculeCost;
        }

        private static void strike(ServerLevel level, LivingEntity entity, Vec3 aim, DamageSource tag) {
            NightmareGrimoireMagicConfig.Judradjim c = cfg();
            // Enemies are gathered within spread of the fixed aim point every time a bolt lands,
            // so each bolt sees the enemies present at that moment.
            List<LivingEntity> near = MiscSpellTargets.enemiesNear(level, entity, aim, c.spread, false);
            near.removeIf(e -> Grimoire.isThrallOf(e, entity)); // own thralls are never picked
            Vec3 ground;
            if (near.isEmpty()) { // no enemy: a random spot within the spread
                // The angle and distance are both uniform, so random strikes fall more densely
                // toward the aim point than toward the edge of the spread.
                double angle = level.random.nextDouble() * Math.PI * 2.0D;
                double distance = level.random.nextDouble() * c.spread;
                // The random spot is passed to MiscSpellTargets.ground to get the landing point.
                ground = MiscSpellTargets.ground(level,
                        aim.add(Math.cos(angle) * distance, 0.0D, Math.sin(angle) * distance), 6.0D, 12.0D);
            } else {
                // With enemies present, one is picked uniformly and the bolt lands at its feet.
                ground = near.get(level.random.nextInt(near.size())).position();
            }

            Grimoire.fx(level, ground, 18, entity.getId(), -1, ground, ground, 0, 18.0F, level.random.nextLong());
            level.playSound(null, ground.x, ground.y, ground.z, SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.PLAYERS, 3.0F, 1.1F);
            // Damage spreads over boltRadius around a point one block above the landing point, so
            // enemies next to the chosen one can be hit too.
            for (LivingEntity target : MiscSpellTargets.enemiesNear(level, entity, ground.add(0.0D, 1.0D, 0.0D), c.boltRadius, false))
                if (!Grimoire.isThrallOf(target, entity))
                    GreatTomb.strike(target, tag, c.damage);
        }

        @Override
        protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int rawMode) {
            NightmareGrimoireMagicConfig.Judradjim c = cfg();
            // The aim is fixed at cast time; every bolt centers its search on this point.
            Vec3 aim = MiscSpellTargets.aimPoint(level, entity, c.range);
            instance.setCoolDown(c.cooldown, rawMode);

            DamageSource tag = createSource(instance, entity, TensuraDamageTypes.LIGHTNING_ELEMENTAL, rawMode);
            level.playSound(null, aim.x, aim.y, aim.z, SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 4.0F, 1.0F);
            // Bolt i lands after i × interval ticks, with the interval at least 1, so the first
            // bolt lands immediately.
            for (int i = 0; i < c.bolts; i++)
                GreatTomb.schedule(i * Math.max(1, c.boltInterval), () -> strike(level, entity, aim, tag));
        }
    }

    /** An icy burst around the caster that damages, freezes and slows enemies. */
    public static class FrostNova extends AbstractGrimoireMagic {
        public FrostNova() {
            super("frost_nova", AspectualMagic.AspectualType.ICE, MagicCircleVariant.ICE);
        }

        private static NightmareGrimoireMagicConfig.FrostNova cfg() {
            return config().FrostNova;
        }

        public int getDefaultCastTime() {
            return cfg().castTicks;
        }

        @Override
        public double getMagiculeCost(LivingEntity e, ManasSkillInstance s, int m) {
            return cfg().magiculeCost;
        }

        @Override
        protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int rawMode) {
            NightmareGrimoireMagicConfig.FrostNova c = cfg();
            // The nova centers on the caster's feet, and enemies are searched around a point one
            // block above them.
            Vec3 at = entity.position();
            instance.setCoolDown(c.cooldown, rawMode);

            Grimoire.fx(level, at, 19, entity.getId(), -1, at, at, 0, (float) c.radius, entity.getRandom().nextLong());
            level.playSound(null, at.x, at.y, at.z, SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 3.0F, 0.5F);
            level.playSound(null, at.x, at.y, at.z, SoundEvents.PLAYER_HURT_FREEZE, SoundSource.PLAYERS, 3.0F, 0.6F);

            DamageSource tag = createSource(instance, entity, TensuraDamageTypes.ICE_ELEMENTAL, rawMode);
            for (LivingEntity target : MiscSpellTargets.enemiesNear(level, entity, at.add(0.0D, 1.0D, 0.0D), c.radius, false)) {
                if (Grimoire.isThrallOf(target, entity)) continue;
                GreatTomb.strike(target, tag, c.damage);
                // Both effects last freezeTicks and are attributed to the caster.
                target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.FROST), c.freezeTicks,
                        0, false, false, true), entity);
                // Amplifier 6 is Slowness VII, hidden from particles but shown as an icon.
                target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, c.freezeTicks, 6, false, false, true), entity);
            }
        }
    }

    /** A held beam: after the cast time it pulses damage along the look line while energy lasts. */
    public static class CometAzur extends AbstractGrimoireMagic {
        public CometAzur() {
            super("comet_azur", AspectualMagic.AspectualType.MISC, MagicCircleVariant.MISC);
        }

        private static NightmareGrimoireMagicConfig.CometAzur cfg() {
            return config().CometAzur;
        }

        public int getDefaultCastTime() {
            return cfg().castTicks;
        }

        @Override
        public double getMagiculeCost(LivingEntity e, ManasSkillInstance s, int m) {
            return cfg().magiculeCost;
        }

        @Override
        public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int castDuration, int rawMode) {
            // Off the server nothing is computed and holding continues.
            if (!(entity.level() instanceof ServerLevel level)) return true;
            NightmareGrimoireMagicConfig.CometAzur c = cfg();
            int firing = castDuration - getCastingTime(instance, entity); // ticks spent firing after the cast time

            if (firing <= 0) return super.onHeld(instance, entity, castDuration, rawMode); // still casting
            // A cooldown that cannot be ignored ends the hold.
            if (instance.onCoolDown(rawMode) && !instance.canIgnoreCoolDown(entity, rawMode)) return false;
            // On the first firing tick, a blocked cast or missing energy stops the beam without
            // setting a cooldown.
            if (firing == 1 && (isCastingBlocked(instance, entity) || EnergyHelper.isOutOfEnergy(entity, instance, rawMode)))
                return false;
            // Past maxBeamTicks, or when casting becomes blocked later, the beam ends and the
            // cooldown starts.
            if (firing > c.maxBeamTicks || isCastingBlocked(instance, entity)) {
                instance.setCoolDown(c.cooldown, rawMode);
                return false;
            }
            if (firing % Math.max(1, c.pulseTicks) != 0) return true; // damage and drain only on pulse ticks

            // The energy asked for each pulse is the per-second rate scaled to the pulse length.
            // Example: 100 per second with pulseTicks 5 gives 100 × 5 / 20 = 25. Running out ends
            // the beam with a cooldown.
            if (EnergyHelper.isOutOfEnergy(entity, 0.0D, c.magiculePerSecond * Math.max(1, c.pulseTicks) / 20.0D)) {
                instance.setCoolDown(c.cooldown, rawMode);
                return false;
            }

            // The origin is 0.7 ahead of the eyes and 0.25 below them, and it is recomputed each
            // pulse so the beam follows the caster's aim.
            Vec3 eye = entity.getEyePosition().add(entity.getLookAngle().scale(0.7D)).add(0.0D, -0.25D, 0.0D);
            Vec3 end = MiscSpellTargets.lookPoint(level, entity, c.range);
            DamageSource tag = createSource(instance, entity, TensuraDamageTypes.MAGIC_GENERIC, rawMode);
            // Each pulse pierces, hitting every enemy along the line.
            beam(level, entity, eye, end, c.width, true, tag, c.damagePerPulse);

            // The effect lasts one pulse, is drawn twice the hit width, and receives the cast
            // duration as its last argument.
            Grimoire.fx(level, end, 20, entity.getId(), -1, eye, end, Math.max(1, c.pulseTicks), (float) (c.width * 2.0D), castDuration);
            // The self-slow lasts four ticks longer than a pulse, so it stays in effect between
            // pulses while firing; amplifier 3 is Slowness IV, with no particles or icon.
            entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, Math.max(1, c.pulseTicks) + 4, 3, false, false, false));
            // These checks run only on pulse ticks, so the sound plays on firing ticks that are
            // multiples of both 16 and the pulse length. Example: with pulseTicks 5 it plays every
            // 80 ticks.
            if (firing % 16 == 0)
                level.playSound(null, eye.x, eye.y, eye.z, SoundEvents.BEACON_AMBIENT, SoundSource.PLAYERS, 2.0F, 0.7F);
            // Mastery likewise needs a pulse tick that is also a multiple of 40; pulseTicks 3
            // gives a point every 120 ticks.
            if (firing % 40 == 0) instance.addMasteryPoint(entity);
            return true;
        }

        @Override
        public void onRelease(ManasSkillInstance instance, LivingEntity entity, int castDuration, int keyNumber, int rawMode) {
            // A release during the cast time or on the first firing tick does nothing here.
            if (!(entity.level() instanceof ServerLevel) || castDuration <= getCastingTime(instance, entity) + 1) return;
            if (!instance.onCoolDown(rawMode)) instance.setCoolDown(cfg().cooldown, rawMode); // releasing mid-beam still starts the cooldown
        }

        @Override
        protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int rawMode) {
            // The beam is fired from onHeld.
        }
    }

    /** A delayed ice impact at the aimed point that damages and weakens enemies. */
    public static class DarkMoon extends AbstractGrimoireMagic {
        public DarkMoon() {
            super("dark_moon", AspectualMagic.AspectualType.ICE, MagicCircleVariant.ICE);
        }

        private static NightmareGrimoireMagicConfig.DarkMoon cfg() {
            return config().DarkMoon;
        }

        public int getDefaultCastTime() {
            return cfg().castTicks;
        }

        @Override
        public double getMagiculeCost(LivingEntity e, ManasSkillInstance s, int m) {
            return cfg().magiculeCost;
        }

        @Override
        protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int rawMode) {
            NightmareGrimoireMagicConfig.DarkMoon c = cfg();
            // The impact point is fixed at cast time.
            Vec3 aim = MiscSpellTargets.aimPoint(level, entity, c.range);
            // The fall time is at least one tick, so the impact always comes later.
            int fall = Math.max(1, c.fallTicks);
            instance.setCoolDown(c.cooldown, rawMode);

            // The effect receives the fall time, so it plays until the impact.
            Grimoire.fx(level, aim, 21, entity.getId(), -1, aim, aim, fall, (float) c.radius, entity.getRandom().nextLong());
            level.playSound(null, aim.x, aim.y, aim.z, SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 4.0F, 0.5F);

            DamageSource tag = createSource(instance, entity, TensuraDamageTypes.ICE_ELEMENTAL, rawMode);
            GreatTomb.schedule(fall, () -> {
                level.playSound(null, aim.x, aim.y, aim.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 6.0F, 0.5F);
                level.playSound(null, aim.x, aim.y, aim.z, SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 5.0F, 0.5F);
                // Enemies are searched around a point one block above the aim point at the moment
                // of impact.
                for (LivingEntity target : MiscSpellTargets.enemiesNear(level, entity, aim.add(0.0D, 1.0D, 0.0D), c.radius, false)) {
                    if (Grimoire.isThrallOf(target, entity)) continue;
                    GreatTomb.strike(target, tag, c.damage);
                    // Fragility and frost can have different durations, and both are attributed to
                    // the caster.
                    target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.FRAGILITY), c.weakenTicks, 0, false, false, true), entity);
                    target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.FROST), c.frostTicks, 0, false, false, true), entity);
                }
            });
        }
    }

    /** Launches a ring of seeking spirits from the caster. */
    public static class AncientDeathRancor extends AbstractGrimoireMagic {
        public AncientDeathRancor() {
            super("ancient_death_rancor", AspectualMagic.AspectualType.MISC, MagicCircleVariant.NECROMANCY);
        }

        private static NightmareGrimoireMagicConfig.AncientDeathRancor cfg() {
            return config().AncientDeathRancor;
        }

        public int getDefaultCastTime() {
            return cfg().castTicks;
        }

        @Override
        public double getMagiculeCost(LivingEntity e, ManasSkillInstance s, int m) {
            return cfg().magiculeCost;
        }

        @Override
        protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int rawMode) {
            NightmareGrimoireMagicConfig.AncientDeathRancor c = cfg();
            instance.setCoolDown(c.cooldown, rawMode);

            DamageSource tag = createSource(instance, entity, TensuraDamageTypes.DARKNESS_ELEMENTAL, rawMode);
            // All spirits share one Spec built from the config values plus fixed constants handled
            // by GrimoireSeekers.
            GrimoireSeekers.Spec spec = new GrimoireSeekers.Spec(c.speed, c.turn, c.damage, 0.4D, c.lifeTicks, 0, true);
            // The aimed enemy, which may be null, is resolved once and given to every spirit.
            LivingEntity aimed = MiscSpellTargets.aimedEnemy(entity, c.range);
            for (int i = 0; i < c.spirits; i++) {
                // Spirits are spaced evenly around the caster. Example: 6 spirits sit 60 degrees
                // apart. With zero spirits the loop does not run, and max(1, …) only keeps the
                // divisor non-zero.
                double angle = 2.0D * Math.PI * i / Math.max(1, c.spirits);
                Vec3 outward = new Vec3(Math.cos(angle), 0.0D, Math.sin(angle));
                // Each spirit starts 1.2 blocks out and 0.4 up. Its last argument grows by 2 per
                // spirit, so the spirits are released one after another.
                GrimoireSeekers.launch(level, entity, tag, spec, entity.position().add(outward.scale(1.2D)).add(0.0D, 0.4D, 0.0D),
                        outward.scale(0.12D).add(0.0D, 0.22D, 0.0D), // outward and rising
                        aimed, c.riseTicks + i * 2);
            }

            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.SOUL_ESCAPE.value(), SoundSource.PLAYERS, 3.0F, 0.5F);
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.WITHER_AMBIENT, SoundSource.PLAYERS, 1.2F, 0.6F);
        }
    }

    /** Repeated pulses in a cone in front of the caster that damage and build bleed. */
    public static class SwarmOfFlies extends AbstractGrimoireMagic {
        public SwarmOfFlies() {
            super("swarm_of_flies", AspectualMagic.AspectualType.MISC, MagicCircleVariant.DEMON);
        }

        private static NightmareGrimoireMagicConfig.SwarmOfFlies cfg() {
            return config().SwarmOfFlies;
        }

        public int getDefaultCastTime() {
            return cfg().castTicks;
        }

        @Override
        public double getMagiculeCost(LivingEntity e, ManasSkillInstance s, int m) {
            return cfg().magiculeCost;
        }

        private static void pulse(ServerLevel level, LivingEntity entity, DamageSource tag) {
            NightmareGrimoireMagicConfig.SwarmOfFlies c = cfg();
            // Eye and look are read at each pulse, so the cone follows where the caster faces at
            // that moment.
            Vec3 eye = entity.getEyePosition();
            Vec3 look = entity.getLookAngle();
            // The far point at range ahead is used only to draw the effect.
            Vec3 center = eye.add(look.scale(c.range));
            Grimoire.fx(level, eye, 25, entity.getId(), -1, eye.add(look.scale(0.8D)), center, 0, 1.0F, level.random.nextLong());

            // The search is a sphere of the spell range around the eyes; the cone test below trims
            // it.
            List<LivingEntity> hit = MiscSpellTargets.enemiesNear(level, entity, eye, c.range, true);
            for (LivingEntity target : hit) {
                Vec3 to = target.getBoundingBox().getCenter().subtract(eye);
                // Entities at the eye itself are skipped to avoid normalizing a zero vector. The
                // rest must lie within the cone. Example: coneDot 0.5 keeps targets within 60
                // degrees of the look direction.
                if (Grimoire.isThrallOf(target, entity) || to.lengthSqr() < 1.0E-4D || to.normalize().dot(look) < c.coneDot) continue;
                GreatTomb.strike(target, tag, c.damagePerPulse);
                // Bleed is added only to targets that survived the strike.
                if (target.isAlive()) GrimoireSeekers.addBleed(level, target, tag, c.bleedPerPulse, c.bleedThreshold,
                        c.bleedHealthShare, c.bleedMaxDamage);
            }
        }

        @Override
        protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int rawMode) {
            NightmareGrimoireMagicConfig.SwarmOfFlies c = cfg();
            instance.setCoolDown(c.cooldown, rawMode);

            DamageSource tag = createSource(instance, entity, TensuraDamageTypes.BLOOD_DRAIN, rawMode);
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.BEEHIVE_WORK, SoundSource.PLAYERS, 3.0F, 0.6F);
            // Pulse i runs after i × pulseTicks, with pulseTicks at least 1, and a pulse is
            // skipped once the caster is dead.
            for (int i = 0; i < c.pulses; i++)
                GreatTomb.schedule(i * Math.max(1, c.pulseTicks), () -> {
                    if (entity.isAlive()) pulse(level, entity, tag);
                });
        }
    }

    /** Launches staggered seeking stars from above the caster. */
    public static class StarsOfRuin extends AbstractGrimoireMagic {
        public StarsOfRuin() {
            super("stars_of_ruin", AspectualMagic.AspectualType.MISC, MagicCircleVariant.MISC);
        }

        private static NightmareGrimoireMagicConfig.StarsOfRuin cfg() {
            return config().StarsOfRuin;
        }

        public int getDefaultCastTime() {
            return cfg().castTicks;
        }

        @Override
        public double getMagiculeCost(LivingEntity e, ManasSkillInstance s, int m) {
            return cfg().magiculeCost;
        }

        @Override
        protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int rawMode) {
            NightmareGrimoireMagicConfig.StarsOfRuin c = cfg();
            instance.setCoolDown(c.cooldown, rawMode);

            DamageSource tag = createSource(instance, entity, TensuraDamageTypes.MAGIC_GENERIC, rawMode);
            GrimoireSeekers.Spec spec = new GrimoireSeekers.Spec(c.speed, c.turn, c.damage, 0.3D, c.lifeTicks, 1, false);
            LivingEntity aimed = MiscSpellTargets.aimedEnemy(entity, c.range);
            for (int i = 0; i < c.stars; i++) {
                double angle = i * 2.399D; // golden-angle spread
                Vec3 side = new Vec3(Math.cos(angle), 0.0D, Math.sin(angle));
                // Stars start 0.9 to the side and 0.9 above the eyes with a slight drift. Their
                // release grows from 6 ticks by the interval. Example: interval 3 releases them at
                // 6, 9, 12 and so on.
                GrimoireSeekers.launch(level, entity, tag, spec, entity.getEyePosition().add(side.scale(0.9D)).add(0.0D, 0.9D, 0.0D),
                        side.scale(0.02D).add(0.0D, 0.02D, 0.0D), aimed, 6 + i * Math.max(1, c.starInterval));
            }

            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 3.0F, 0.7F);
        }
    }

    /** Starts an orbit of seeking orbs around the caster. */
    public static class HomingSoulmass extends AbstractGrimoireMagic {
        public HomingSoulmass() {
            super("homing_soulmass", AspectualMagic.AspectualType.MISC, MagicCircleVariant.MISC);
        }

        private static NightmareGrimoireMagicConfig.HomingSoulmass cfg() {
            return config().HomingSoulmass;
        }

        public int getDefaultCastTime() {
            return cfg().castTicks;
        }

        @Override
        public double getMagiculeCost(LivingEntity e, ManasSkillInstance s, int m) {
            return cfg().magiculeCost;
        }

        @Override
        protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int rawMode) {
            NightmareGrimoireMagicConfig.HomingSoulmass c = cfg();
            instance.setCoolDown(c.cooldown, rawMode);

            DamageSource tag = createSource(instance, entity, TensuraDamageTypes.MAGIC_GENERIC, rawMode);
            GrimoireSeekers.Spec spec = new GrimoireSeekers.Spec(c.speed, c.turn, c.damage, 0.3D, c.lifeTicks, 2, false);
            // Launching is left to GrimoireSeekers.startOrbit, with the interval clamped to at
            // least one tick.
            GrimoireSeekers.startOrbit(level, entity, tag, spec, c.launchRange, Math.max(1, c.launchInterval), c.orbs, c.hoverTicks);

            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 2.0F, 0.7F);
        }
    }

    /** Fire pillars erupt one after another at random spots around the caster, each after a warning. */
    public static class ChaosStorm extends AbstractGrimoireMagic {
        public ChaosStorm() {
            super("chaos_storm", AspectualMagic.AspectualType.FIRE, MagicCircleVariant.FLAME);
        }

        private static NightmareGrimoireMagicConfig.ChaosStorm cfg() {
            return config().ChaosStorm;
        }

        public int getDefaultCastTime() {
            return cfg().castTicks;
        }

        @Override
        public double getMagiculeCost(LivingEntity e, ManasSkillInstance s, int m) {
            return cfg().magiculeCost;
        }

        private static void erupt(ServerLevel level, LivingEntity entity, Vec3 at, DamageSource tag) {
            NightmareGrimoireMagicConfig.ChaosStorm c = cfg();
            level.playSound(null, at.x, at.y, at.z, SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 2.4F, 0.7F);
            // Each eruption damages and ignites enemies within pillarRadius of a point one block
            // above its spot, skipping own thralls.
            for (LivingEntity target : MiscSpellTargets.enemiesNear(level, entity, at.add(0.0D, 1.0D, 0.0D), c.pillarRadius, false))
                if (!Grimoire.isThrallOf(target, entity)) {
                    GreatTomb.strike(target, tag, c.damage);
                    target.igniteForTicks(c.burnTicks);
                }
        }

        @Override
        protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int rawMode) {
            NightmareGrimoireMagicConfig.ChaosStorm c = cfg();
            instance.setCoolDown(c.cooldown, rawMode);

            // The storm centers on the caster's cast-time position, and all pillar spots are
            // chosen immediately.
            Vec3 center = entity.position();
            DamageSource tag = createSource(instance, entity, TensuraDamageTypes.FIRE_ELEMENTAL, rawMode);
            int warn = Math.max(1, c.warnTicks);
            level.playSound(null, center.x, center.y, center.z, SoundEvents.LAVA_AMBIENT, SoundSource.PLAYERS, 3.0F, 0.6F);

            for (int i = 0; i < c.pillars; i++) {
                double angle = level.random.nextDouble() * Math.PI * 2.0D;
                // Pillars land between 2 blocks and the radius from the center. Example: radius 10
                // gives distances from 2 up to 10. A radius of 2 or less puts every pillar exactly
                // 2 blocks away.
                double dist = 2.0D + level.random.nextDouble() * Math.max(0.0D, c.radius - 2.0D);
                // The chosen spot is passed to MiscSpellTargets.ground to find the landing point.
                Vec3 at = MiscSpellTargets.ground(level,
                        center.add(Math.cos(angle) * dist, 0.0D, Math.sin(angle) * dist), 5.0D, 10.0D);
                // The seed is drawn now, so each pillar's warning effect uses a value fixed at
                // cast time.
                long seed = level.random.nextLong();
                // Pillar i shows its warning after i × interval ticks and erupts warn ticks later.
                // Example: interval 5 and warn 20 make the third pillar warn at tick 10 and erupt
                // at tick 30.
                GreatTomb.schedule(i * Math.max(1, c.pillarInterval), () -> {
                    Grimoire.fx(level, at, 27, entity.getId(), -1, at, at, warn, (float) c.pillarRadius, seed);
                    GreatTomb.schedule(warn, () -> erupt(level, entity, at, tag));
                });
            }
        }
    }

    /** A blast around the caster that damages and knocks back enemies and removes hostile projectiles. */
    public static class WrathOfTheGods extends AbstractGrimoireMagic {
        public WrathOfTheGods() {
            super("wrath_of_the_gods", AspectualMagic.AspectualType.MISC, MagicCircleVariant.LIGHT);
        }

        private static NightmareGrimoireMagicConfig.WrathOfTheGods cfg() {
            return config().WrathOfTheGods;
        }

        public int getDefaultCastTime() {
            return cfg().castTicks;
        }

        @Override
        public double getMagiculeCost(LivingEntity e, ManasSkillInstance s, int m) {
            return cfg().magiculeCost;
        }

        @Override
        protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int rawMode) {
            NightmareGrimoireMagicConfig.WrathOfTheGods c = cfg();
            // The blast centers one block above the caster's feet.
            Vec3 center = entity.position().add(0.0D, 1.0D, 0.0D);
            instance.setCoolDown(c.cooldown, rawMode);

            Grimoire.fx(level, center, 28, entity.getId(), -1, center, center,
                    0, (float) c.radius, 0L);
            level.playSound(null, center.x, center.y, center.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 4.0F, 0.8F);
            level.playSound(null, center.x, center.y, center.z, SoundEvents.BELL_RESONATE, SoundSource.PLAYERS, 3.0F, 1.2F);

            DamageSource tag = createSource(instance, entity, TensuraDamageTypes.LIGHT_ELEMENTAL, rawMode);
            for (LivingEntity target : MiscSpellTargets.enemiesNear(level, entity, center, c.radius, false)) {
                if (Grimoire.isThrallOf(target, entity)) continue;
                GreatTomb.strike(target, tag, c.damage);
                // Knockback is horizontal away from the caster. A target standing exactly at the
                // caster's position is pushed along +x instead of normalizing a zero vector.
                Vec3 out = target.position().subtract(entity.position());
                Vec3 flat = new Vec3(out.x, 0.0D, out.z);
                Vec3 away = flat.lengthSqr() < 1.0E-4D ? new Vec3(1.0D, 0.0D, 0.0D) : flat.normalize();
                // lift is added straight to the vertical velocity.
                target.push(away.x * c.knockback, c.lift, away.z * c.knockback);
                // Setting hurtMarked makes the new velocity get sent to clients.
                target.hurtMarked = true;
            }

            // Removes projectiles in range, except barriers and those of owners that are not enemies.
            AABB sky = new AABB(center, center).inflate(c.radius);
            for (Projectile projectile : level.getEntitiesOfClass(Projectile.class, sky,
                    p -> !((Object) p instanceof BarrierEntity) && (!(p.getOwner() instanceof LivingEntity o)
                            || ExplosionBlasts.enemy(entity, o))))
                projectile.discard();
        }
    }

    /** After a charge, strikes every hostile enemy in range, farther ones later. */
    public static class FairyLaw extends AbstractGrimoireMagic {
        public FairyLaw() {
            super("fairy_law", AspectualMagic.AspectualType.MISC, MagicCircleVariant.LIGHT);
        }

        private static NightmareGrimoireMagicConfig.FairyLaw cfg() {
            return config().FairyLaw;
        }

        public int getDefaultCastTime() {
            return cfg().castTicks;
        }

        @Override
        public double getMagiculeCost(LivingEntity e, ManasSkillInstance s, int m) {
            return cfg().magiculeCost;
        }

        @Override
        protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int rawMode) {
            NightmareGrimoireMagicConfig.FairyLaw c = cfg();
            Vec3 center = entity.position();
            // The charge and spread times are clamped to at least one tick.
            int charge = Math.max(1, c.chargeTicks);
            int spread = Math.max(1, c.spreadTicks);
            instance.setCoolDown(c.cooldown, rawMode);

            Grimoire.fx(level, center, 29, entity.getId(), -1, center, center, charge, (float) c.radius, entity.getRandom().nextLong());
            level.playSound(null, center.x, center.y, center.z, SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 5.0F, 1.2F);

            DamageSource tag = createSource(instance, entity, TensuraDamageTypes.LIGHT_ELEMENTAL, rawMode);
            // Targets are gathered only when the charge ends, around the cast-time center, so
            // enemies that walk in during the charge are included.
            GreatTomb.schedule(charge, () -> {
                level.playSound(null, center.x, center.y, center.z, SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 6.0F, 0.6F);
                level.playSound(null, center.x, center.y, center.z, SoundEvents.BELL_RESONATE, SoundSource.PLAYERS, 6.0F, 0.8F);
                Vec3 from = center.add(0.0D, 1.0D, 0.0D);
                for (LivingEntity target : MiscSpellTargets.enemiesNear(level, entity, from, c.radius, false)) {
                    // Beyond the usual thrall check, GrimoireSeekers.hostile must also approve the
                    // target.
                    if (Grimoire.isThrallOf(target, entity) || !GrimoireSeekers.hostile(entity, target)) continue;
                    // Example: radius 20 and spread 10 strike a target 15 blocks away after 7
                    // ticks, and one at the edge after about 10.
                    int delay = (int) (target.getBoundingBox().getCenter().distanceTo(from) / c.radius * spread); // grows with distance
                    GreatTomb.schedule(delay, () -> {
                        // A target that died between being listed and being struck is skipped.
                        if (!target.isAlive()) return;
                        GreatTomb.strike(target, tag, c.damage);
                        Vec3 p = target.getBoundingBox().getCenter();
                        Grimoire.fx(level, p, 23, entity.getId(), -1, p, p, 0, 1.0F, 0L);
                    });
                }
            });
        }
    }

    /** A delayed blast on the aimed enemy or point; the locked target takes full damage, others a share. */
    public static class FairyGlitter extends AbstractGrimoireMagic {
        public FairyGlitter() {
            super("fairy_glitter", AspectualMagic.AspectualType.MISC, MagicCircleVariant.LIGHT);
        }

        private static NightmareGrimoireMagicConfig.FairyGlitter cfg() {
            return config().FairyGlitter;
        }

        public int getDefaultCastTime() {
            return cfg().castTicks;
        }

        @Override
        public double getMagiculeCost(LivingEntity e, ManasSkillInstance s, int m) {
            return cfg().magiculeCost;
        }

        @Override
        protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int rawMode) {
            NightmareGrimoireMagicConfig.FairyGlitter c = cfg();
            LivingEntity aimed = MiscSpellTargets.aimedEnemy(entity, c.range);
            // The point is the aimed enemy's feet when one is aimed, and otherwise the aim point.
            Vec3 point = aimed != null ? aimed.position() : MiscSpellTargets.aimPoint(level, entity, c.range);
            int delay = Math.max(1, c.convergeTicks);
            instance.setCoolDown(c.cooldown, rawMode);

            // The aimed enemy's id, or -1, lets the effect follow the target during convergence.
            Grimoire.fx(level, point, 30, entity.getId(), aimed != null ? aimed.getId() : -1, point, point, delay, (float) c.splashRadius, entity.getRandom().nextLong());
            level.playSound(null, point.x, point.y, point.z, SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 5.0F, 0.7F);

            DamageSource tag = createSource(instance, entity, TensuraDamageTypes.LIGHT_ELEMENTAL, rawMode);
            GreatTomb.schedule(delay, () -> {
                // Locking requires the aimed enemy to still be alive and in the same level when
                // the blast lands; then the blast follows it to its current position.
                boolean locked = aimed != null && aimed.isAlive() && aimed.level() == level;
                Vec3 at = locked ? aimed.position() : point; // without a live target the blast lands on the cast point
                level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 5.0F, 1.3F);
                level.playSound(null, at.x, at.y, at.z, SoundEvents.BELL_RESONATE, SoundSource.PLAYERS, 5.0F, 1.4F);
                for (LivingEntity target : MiscSpellTargets.enemiesNear(level, entity, at.add(0.0D, 1.0D, 0.0D), c.splashRadius, false)) {
                    if (Grimoire.isThrallOf(target, entity)) continue;
                    // When locked, only the aimed enemy takes full damage and everyone else takes
                    // a share. Without a lock, every enemy caught takes full damage. Example:
                    // damage 40 with splashShare 0.25 gives bystanders 10.
                    boolean mark = locked ? target == aimed : true;
                    GreatTomb.strike(target, tag, mark ? c.damage : (float) (c.damage * c.splashShare));
                }
            });
        }
    }

    /** Opens a protective sphere around the caster. */
    public static class FairySphere extends AbstractGrimoireMagic {
        public FairySphere() {
            super("fairy_sphere", AspectualMagic.AspectualType.BARRIER, MagicCircleVariant.LIGHT);
        }

        private static NightmareGrimoireMagicConfig.FairySphere cfg() {
            return config().FairySphere;
        }

        public int getDefaultCastTime() {
            return cfg().castTicks;
        }

        @Override
        public double getMagiculeCost(LivingEntity e, ManasSkillInstance s, int m) {
            return cfg().magiculeCost;
        }

        @Override
        protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int rawMode) {
            NightmareGrimoireMagicConfig.FairySphere c = cfg();
            // The sphere centers one block above the caster's feet.
            Vec3 center = entity.position().add(0.0D, 1.0D, 0.0D);
            instance.setCoolDown(c.cooldown, rawMode);

            // Creating and running the sphere is left entirely to GrimoireSpheres.open.
            GrimoireSpheres.open(level, entity, center, c.radius, c.durationTicks);
            level.playSound(null, center.x, center.y, center.z, SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 4.0F, 1.5F);
            level.playSound(null, center.x, center.y, center.z, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 4.0F, 0.8F);
        }
    }

    /** A rain around the caster whose weight is set by scrolling. */
    public static class ViolentRain extends AbstractGrimoireMagic {
        /**
         * Key under which the chosen weight is stored in the skill instance's tag.
         */
        private static final String TAG_WEIGHT = "ViolentRainWeight";

        public ViolentRain() {
            super("violent_rain", AspectualMagic.AspectualType.WATER, MagicCircleVariant.WATER);
        }

        private static NightmareGrimoireMagicConfig.ViolentRain cfg() {
            return config().ViolentRain;
        }

        private static int maxWeight() {
            // Clamped so that weight() always has a valid range even if the config holds zero or
            // less.
            return Math.max(1, cfg().maxWeight);
        }

        private static int weight(ManasSkillInstance instance) {
            int stored = instance.getOrCreateTag().getInt(TAG_WEIGHT);
            // A missing key reads as 0 and falls back to 1, and stored values are clamped to the
            // current maximum. Example: maxWeight 3 with a stored 5 gives 3.
            return Mth.clamp(stored <= 0 ? 1 : stored, 1, maxWeight());
        }

        public int getDefaultCastTime() {
            return cfg().castTicks;
        }

        @Override
        public double getMagiculeCost(LivingEntity e, ManasSkillInstance s, int m) {
            return cfg().magiculeCost;
        }

        public boolean canScroll(ManasSkillInstance instance, LivingEntity entity, int rawMode) {
            // Scrolling is accepted in every state and mode.
            return true;
        }

        /** Steps the stored weight by one; an active rain takes the new weight too. */
        public void onScroll(ManasSkillInstance instance, LivingEntity entity, double delta, int rawMode) {
            // Only the server changes the weight, so the stored value and the live rain stay in
            // step.
            if (entity.level().isClientSide()) return;
            int old = weight(instance);
            // Any positive delta steps up by one, and zero or negative steps down. Example: at
            // weight 1, scrolling down stays at 1.
            int next = Mth.clamp(old + (delta > 0.0D ? 1 : -1), 1, maxWeight());
            // The tag is written and marked dirty only when the weight actually changes, and the
            // running rain is updated at the same time.
            if (next != old) {
                instance.getOrCreateTag().putInt(TAG_WEIGHT, next);
                instance.markDirty();
                GrimoireRains.setWeight(entity, next);
            }
            // Players always see the current weight on the action bar, even when it is already at
            // a limit.
            if (entity instanceof Player player)
                player.displayClientMessage(Component.translatable(
                        "trnightmare.magic.violent_rain.weight", next, maxWeight())
                        .withStyle(ChatFormatting.AQUA), true);
        }

        /** While a rain is active, pressing the key stops it instead of casting again. */
        @Override
        public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int castDuration, int rawMode) {
            if (!entity.level().isClientSide() && GrimoireRains.active(entity)) {
                // The rain is stopped only on the very first held tick; the false return then ends
                // the hold, so the key press does not cast again.
                if (castDuration == 0) GrimoireRains.stop(entity);
                return false;
            }
            return super.onHeld(instance, entity, castDuration, rawMode);
        }

        @Override
        protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int rawMode) {
            NightmareGrimoireMagicConfig.ViolentRain c = cfg();
            // The cooldown is set when the rain starts, not when it ends.
            instance.setCoolDown(c.cooldown, rawMode);

            DamageSource tag = createSource(instance, entity, TensuraDamageTypes.WATER_ELEMENTAL, rawMode);
            // The rain starts at the weight stored at cast time; later scrolls change it through
            // GrimoireRains.setWeight.
            GrimoireRains.start(level, entity, tag, weight(instance));
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 1.5F, 1.4F);
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.WEATHER_RAIN_ABOVE, SoundSource.PLAYERS, 2.0F, 0.8F);
        }
    }

}
