/*
 * Runs World Tree spells: each cast plants a tree keyed by the caster's UUID in a static map, and
 * tickAll advances every tree by one age step per call. After the rise period, every 20th step
 * triggers a pulse that drains enemies inside the canopy, adds a spell-cost modifier to them, and
 * splits the drained magicules among allies inside. Each taxed enemy is remembered on its tree so
 * the modifier can be stripped when the enemy leaves or the tree ends. finish is the single exit
 * path: it always removes the taxes, then either sends the end effect or, on a full run, heals
 * allies and sends the burst visuals.
 */
package com.github.ixrotro.trnightmare.ability.magic.earth.wood;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareWoodMagicConfig;
import com.github.ixrotro.trnightmare.network.play2client.WoodMagicFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** World Tree. Cast: plant a tree at the aimed ground, replacing the caster's previous one. Each second
 *  its canopy drains the magicules of enemies inside, raises their spell costs, and shares the take
 *  among the allies inside. When the duration runs out, allies inside are healed; the tree ends early
 *  if the caster dies or changes level. */
public class WorldTreeMagic extends AbstractWoodMagic {
    public static final double TRUNK_HEIGHT = 18.0;

    /**
     * Shared id of the spell-cost modifier, so every tree's toll on one entity occupies a single
     * slot and untax can remove it by id.
     */
    private static final ResourceLocation CANOPY_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "world_tree_canopy");
    /**
     * Ticks before the first pulse; also the floor for a tree's duration, so every tree reaches at
     * least one pulse.
     */
    private static final int RISE_TICKS = 40;

    /** One tree per caster. */
    private static final Map<UUID, Tree> TREES = new HashMap<>();

    private static final class Tree {
        final ServerLevel level;
        final LivingEntity caster;
        final Vec3 base;
        final double radius;
        final int duration;
        final long seed;
        /**
         * Enemies currently carrying this tree's modifier, keyed by UUID so pulse can compare them
         * against the UUIDs seen in the latest pulse.
         */
        final Map<UUID, LivingEntity> taxed = new HashMap<>();
        /**
         * Number of tickAll calls this tree has survived; it drives the pulse cadence and the end
         * of the duration.
         */
        int age;

        Tree(ServerLevel level, LivingEntity caster, Vec3 base, double radius, int duration, long seed) {
            this.level = level;
            this.caster = caster;
            this.base = base;
            this.radius = radius;
            this.duration = duration;
            this.seed = seed;
        }

        /**
         * Crown point used for ally effects and sounds: 15.3 blocks above the base.
         */
        Vec3 crown() {
            return base.add(0, TRUNK_HEIGHT - 2.7, 0);
        }
    }

    public WorldTreeMagic() {
        super("world_tree");
    }

    private static NightmareWoodMagicConfig.WorldTree cfg() {
        return config().WorldTree;
    }

    @Override
    protected int castTicks() {
        return cfg().castTicks;
    }

    @Override
    protected double cost() {
        return cfg().magiculeCost;
    }

    @Override
    protected int cooldownSeconds() {
        return cfg().cooldown;
    }

    @Override
    protected float circleSize() {
        return 3.6f;
    }

    @Override
    protected boolean cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode) {
        NightmareWoodMagicConfig.WorldTree cfg = cfg();
        Vec3 base = WoodMagic.aimPoint(level, entity, cfg.aimRange);
        // The previous tree is removed from the map before the new one is stored, so it is
        // finished early (no heal) and its taxes are lifted instead of being orphaned under an
        // overwritten key.
        Tree old = TREES.remove(entity.getUUID());
        if (old != null) {
            finish(old, false);
        }
        // Example: a configured durationTicks of 10 becomes 40; a radius of 1.5 becomes 2.0 on the
        // next line.
        int duration = Math.max(RISE_TICKS, cfg.durationTicks);
        long seed = entity.getRandom().nextLong();
        Tree tree = new Tree(level, entity, base, Math.max(2.0, cfg.radius), duration, seed);
        TREES.put(entity.getUUID(), tree);
        WoodMagic.fx(level, base, new WoodMagicFxPacket(7, entity.getId(), -1, base,
                base, duration, (float) tree.radius, seed));
        level.playSound(null, base.x, base.y, base.z, SoundEvents.ROOTED_DIRT_BREAK, SoundSource.PLAYERS, 4.0F, 0.3F);
        level.playSound(null, base.x, base.y, base.z, SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 2.0F, 0.6F);
        return true;
    }

    public static void tickAll(MinecraftServer server) {
        if (TREES.isEmpty()) {
            return;
        }
        Iterator<Tree> it = TREES.values().iterator();
        while (it.hasNext()) {
            Tree tree = it.next();
            if (tree.level.getServer() != server) {
                // A tree left over from another server is dropped without end effects.
                it.remove();
                // Even without end effects, modifiers are still stripped so enemies do not keep
                // the raised cost.
                untaxAll(tree);
                continue;
            }
            // A dead caster or one in another level ends the tree early, without the heal.
            if (!tree.caster.isAlive() || tree.caster.level() != tree.level) {
                it.remove();
                finish(tree, false);
                continue;
            }
            tree.age++;
            // With RISE_TICKS at 40, pulses land at ages 40, 60, 80 and so on; with the minimum
            // duration of 40, the single pulse at age 40 runs and the tree finishes in the same
            // call.
            if (tree.age >= RISE_TICKS && tree.age % 20 == 0) {
                pulse(tree);
            }
            if (tree.age >= tree.duration) {
                it.remove();
                finish(tree, true);
            }
        }
    }

    /**
     * Cylinder test: horizontal distance within the radius, and height from more than 4 below the
     * base to less than 24 above it.
     */
    private static boolean inside(Tree tree, LivingEntity entity) {
        double dx = entity.getX() - tree.base.x;
        double dz = entity.getZ() - tree.base.z;
        double dy = entity.getY() - tree.base.y;
        return dx * dx + dz * dz <= tree.radius * tree.radius && dy > -4 && dy < TRUNK_HEIGHT + 6;
    }

    private static List<LivingEntity> around(Tree tree) {
        double r = tree.radius;
        Vec3 b = tree.base;
        // The box bounds the entity query cheaply; inside then trims its corners to the cylinder.
        AABB box = new AABB(b.x - r, b.y - 4, b.z - r, b.x + r, b.y + TRUNK_HEIGHT + 6, b.z + r);
        List<LivingEntity> out = new ArrayList<>();
        for (LivingEntity e : tree.level.getEntitiesOfClass(LivingEntity.class, box,
                e -> e.isAlive() && !e.isSpectator())) {
            if (inside(tree, e)) {
                out.add(e);
            }
        }
        return out;
    }

    /** One second of canopy work: drain foes, tax them, and share with allies under the crown. */
    private static void pulse(Tree tree) {
        NightmareWoodMagicConfig.WorldTree cfg = cfg();
        List<LivingEntity> all = around(tree);
        List<LivingEntity> allies = new ArrayList<>();
        Set<UUID> stillTaxed = new HashSet<>();
        double pool = 0.0;
        Vec3 crown = tree.crown();
        for (LivingEntity e : all) {
            // Ally is checked first, so an entity that passes both tests is treated as an ally;
            // entities passing neither are ignored.
            if (WoodMagic.ally(tree.caster, e)) {
                allies.add(e);
            } else if (WoodMagic.enemy(tree.caster, e)) {
                pool += WoodMagic.drain(e, tree.caster, cfg.drainFraction);
                // tax records the enemy only if it has the attribute and the increase is positive,
                // so stillTaxed can hold UUIDs that are not in tree.taxed; the cleanup below only
                // walks tree.taxed, so this is harmless.
                tax(tree, e, cfg.spellCostIncrease);
                stillTaxed.add(e.getUUID());
                WoodMagic.fx(tree.level, e.position(), new WoodMagicFxPacket(8,
                        tree.caster.getId(), e.getId(), branchFrom(tree, e), e.getBoundingBox().getCenter(), 0,
                        0f, tree.seed * 17 + e.getId() + tree.age));
            }
        }
        // Foes who left the canopy since the last pulse lose their toll.
        Iterator<Map.Entry<UUID, LivingEntity>> taxed = tree.taxed.entrySet().iterator();
        while (taxed.hasNext()) {
            Map.Entry<UUID, LivingEntity> entry = taxed.next();
            if (!stillTaxed.contains(entry.getKey())) {
                untax(entry.getValue());
                taxed.remove();
            }
        }
        // The drained magicules are split evenly among the allies inside.
        double share = allies.isEmpty() ? 0.0 : pool / allies.size();
        for (LivingEntity ally : allies) {
            WoodMagic.give(ally, share);
            if (cfg.allyHealPerSecond > 0) {
                ally.heal(cfg.allyHealPerSecond);
            }
            WoodMagic.fx(tree.level, ally.position(), new WoodMagicFxPacket(9,
                    tree.caster.getId(), ally.getId(), crown, ally.getBoundingBox().getCenter(), 0, (float) share,
                    tree.seed * 23 + ally.getId() + tree.age));
        }
        // Pulses fall on multiples of 20, so this sound plays at ages 60, 120, 180 and so on.
        if (tree.age % 60 == 0) {
            tree.level.playSound(null, crown.x, crown.y, crown.z, SoundEvents.AZALEA_LEAVES_HIT,
                    SoundSource.PLAYERS, 2.0F, 0.5F);
        }
    }

    /** The point on the tree, toward the target, where the drain visual starts. */
    private static Vec3 branchFrom(Tree tree, LivingEntity target) {
        // Only the horizontal direction matters; a target standing exactly over the base falls
        // back to +X so normalize never sees a zero vector.
        Vec3 flat = target.position().subtract(tree.base).multiply(1, 0, 1);
        flat = flat.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : flat.normalize();
        // Start point is 4.5 blocks out toward the target and 12.6 blocks up the trunk.
        return tree.base.add(flat.scale(4.5)).add(0, TRUNK_HEIGHT * 0.7, 0);
    }

    private static void tax(Tree tree, LivingEntity target, double amount) {
        if (amount <= 0) {
            return;
        }
        AttributeInstance instance = target.getAttribute(TensuraAttributes.MAGIC_COST_MULTIPLIER);
        if (instance == null) {
            return;
        }
        // Re-adding replaces the previous toll under the same id, so stepping in and out of the canopy
        // never stacks.
        instance.addOrUpdateTransientModifier(new AttributeModifier(CANOPY_ID, amount,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        tree.taxed.put(target.getUUID(), target);
    }

    private static void untax(LivingEntity target) {
        AttributeInstance instance = target.getAttribute(TensuraAttributes.MAGIC_COST_MULTIPLIER);
        if (instance != null) {
            instance.removeModifier(CANOPY_ID);
        }
    }

    /**
     * Clears the map after untaxing so a later finish or pulse does not remove the modifier a
     * second time from stale entries.
     */
    private static void untaxAll(Tree tree) {
        for (LivingEntity target : tree.taxed.values()) {
            untax(target);
        }
        tree.taxed.clear();
    }

    /**
     * Taxes are lifted first in both branches, so any ending of the tree leaves no modifier
     * behind.
     */
    private static void finish(Tree tree, boolean burst) {
        untaxAll(tree);
        if (!burst) {
            // Ended early: only the end effect, no heal.
            WoodMagic.end(tree.level, tree.base, tree.seed);
            return;
        }
        NightmareWoodMagicConfig.WorldTree cfg = cfg();
        // Heals those inside when the tree ends, not everyone who stood there earlier; for
        // example, a fraction of 0.25 on a 40-health ally heals 10.
        for (LivingEntity e : around(tree)) {
            if (WoodMagic.ally(tree.caster, e) && cfg.burstHealFraction > 0) {
                e.heal((float) (e.getMaxHealth() * cfg.burstHealFraction));
            }
        }
        Vec3 crown = tree.crown();
        WoodMagic.fx(tree.level, tree.base, new WoodMagicFxPacket(10,
                tree.caster.getId(), -1, tree.base, crown, 0, (float) tree.radius, tree.seed));
        tree.level.playSound(null, crown.x, crown.y, crown.z, SoundEvents.AMETHYST_BLOCK_RESONATE,
                SoundSource.PLAYERS, 3.0F, 0.6F);
        tree.level.playSound(null, tree.base.x, tree.base.y, tree.base.z, SoundEvents.WOOD_BREAK,
                SoundSource.PLAYERS, 3.0F, 0.3F);
    }
}
