package com.github.ixrotro.trnightmare.world.structure;

import com.github.ixrotro.trnightmare.config.world.LabyrinthConfig;
import com.github.ixrotro.trnightmare.world.dungeon.DungeonManager;

import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;

/**
 * Makes Labyrinth mobs scale. Each mob in the labyrinth is tagged with the floor it
 * spawned on; its health, damage and speed grow by a percentage per floor, its armor
 * and knockback resistance by a flat amount, with speed and knockback resistance capped.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class LabyrinthMobBuffs {

    /** Tag prefix carrying a mob's floor, so the depth buff follows it through a save. */
    public static final String FLOOR_TAG_PREFIX = "trnightmare_labyrinth_floor_";

    /** Tag marking a Guardian — tuned harder in {@link #apply}. */
    public static final String GUARDIAN_TAG = "trnightmare_labyrinth_guardian";
    /** Tag marking a Hunter — tuned by its own multipliers in {@link #apply}. */
    public static final String HUNTER_TAG = "trnightmare_labyrinth_hunter";
    public static final String RESPAWNED_TAG = "trnightmare_labyrinth_respawned";

    /** Set once a mob has been buffed, so chunk reloads don't re-apply the bonus. */
    private static final String BUFFED_TAG = "trnightmare_labyrinth_buffed";

    /**
     * One id serves all five attributes; each attribute instance keeps its own modifiers, so they
     * don't collide.
     */
    private static final ResourceLocation MODIFIER_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "labyrinth_depth");

    private LabyrinthMobBuffs() {}

    /**
     * Floor 3 gives "trnightmare_labyrinth_floor_3", which floorOf parses back.
     */
    public static String floorTag(int floor) {
        return FLOOR_TAG_PREFIX + floor;
    }

    /**
     * Tags a newly spawned hostile (or dungeon) mob with the labyrinth floor it spawned on,
     * so {@link #onJoin} can apply the floor bonus. Structure and worldgen spawns are skipped.
     */
    @SubscribeEvent
    public static void onFinalizeSpawn(FinalizeSpawnEvent event) {
        Mob mob = event.getEntity();
        MobSpawnType spawnType = event.getSpawnType();
        // A mob that already carries a floor tag keeps it; only an untagged mob is located.
        if ((mob instanceof Enemy || DungeonManager.isDungeonLevel(mob.level()))
                && spawnType != MobSpawnType.STRUCTURE
                && spawnType != MobSpawnType.CHUNK_GENERATION
                && floorOf(mob) <= 0) {
            if (event.getLevel().getLevel() instanceof ServerLevel level) {
                StructureStart start = level.structureManager().getStructureWithPieceAt(
                        mob.blockPosition(),
                        (Predicate<Holder<Structure>>) holder -> holder.value() instanceof LabyrinthStructure);
                if (!start.isValid()) {
                    return;
                }

                // The first floor piece whose box holds the mob decides its floor; a spot in the
                // labyrinth but outside every floor piece leaves the mob untagged.
                for (StructurePiece piece : start.getPieces()) {
                    if (piece instanceof LabyrinthFloorPiece floorPiece
                            && piece.getBoundingBox().isInside(mob.blockPosition())) {
                        mob.addTag(floorTag(floorPiece.floorAt(mob.blockPosition().getY())));
                        return;
                    }
                }
            }
        }
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide() || !(event.getEntity() instanceof Mob mob)) return;
        // Entities rejoin on every chunk load and their tags are saved with them, so this tag
        // alone keeps the bonus from stacking.
        if (mob.getTags().contains(BUFFED_TAG)) return;

        int floor = floorOf(mob);
        if (floor <= 0) return; // not a labyrinth mob

        apply(mob, floor, mob.getTags().contains(GUARDIAN_TAG), mob.getTags().contains(HUNTER_TAG));
    }

    /** The floor a labyrinth mob spawned on, read from its tag; 0 for surface mobs. */
    public static int floorOf(Mob mob) {
        for (String tag : mob.getTags()) {
            // Only the first tag with the prefix is read; an unparsable suffix yields 0 without
            // trying later tags, and callers treat a negative floor like 0.
            if (tag.startsWith(FLOOR_TAG_PREFIX)) {
                try {
                    return Integer.parseInt(tag.substring(FLOOR_TAG_PREFIX.length()));
                } catch (NumberFormatException ignored) {
                    return 0;
                }
            }
        }
        return 0;
    }

    private static void apply(Mob mob, int floor, boolean guardian, boolean hunter) {
        var cfg = LabyrinthConfig.get();
        boolean elite = guardian || hunter; // both share the elite growth scale
        double scale = floor * (elite ? cfg.guardianScale : 1.0);
        double health = cfg.healthPerFloor * scale;
        double damage = cfg.damagePerFloor * scale;
        // Elites get the guardian multipliers; Hunters are then scaled again by their own
        // multipliers (floored at 0.1).
        if (elite) {
            // Health and damage are fractions added to base, so 1 + amount is the total
            // multiplier; the elite multiplier scales that total and the 1 is taken back off. With
            // healthPerFloor 0.1, guardianScale 2 and guardianHealthMultiplier 3 on floor 5: scale
            // is 10, health is 1.0, then (1 + 1.0) * 3 - 1 = 5, six times base health.
            health = (1 + health) * cfg.guardianHealthMultiplier - 1;
            damage = (1 + damage) * cfg.guardianDamageMultiplier - 1;
        }
        // A Hunter also counts as elite, so it takes the guardian multipliers first and its own on
        // top; the 0.1 floor stops a zero or negative setting from wiping out or inverting the
        // total.
        if (hunter) {
            health = (1 + health) * Math.max(0.1, cfg.hunterHealthMultiplier) - 1;
            damage = (1 + damage) * Math.max(0.1, cfg.hunterDamageMultiplier) - 1;
        }
        modify(mob, Attributes.MAX_HEALTH, health, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        modify(mob, Attributes.ATTACK_DAMAGE, damage, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        modify(mob, Attributes.ARMOR, cfg.armorPerFloor * scale, AttributeModifier.Operation.ADD_VALUE);
        // Knockback resistance is capped at 1.0, full immunity; the speed cap is a fraction of
        // base speed.
        modify(mob, Attributes.KNOCKBACK_RESISTANCE,
                Math.min(1.0, cfg.knockbackResistancePerFloor * scale), AttributeModifier.Operation.ADD_VALUE);
        modify(mob, Attributes.MOVEMENT_SPEED,
                Math.min(cfg.speedCap, cfg.speedPerFloor * scale), AttributeModifier.Operation.ADD_MULTIPLIED_BASE);

        // Effects keyed to depth, lasting indefinitely (-1 duration).
        // Guardians always carry the deepest tier; Hunters run two floors ahead, capped at 10.
        int tier = !cfg.depthEffects ? 0 : guardian ? 10 : hunter ? Math.min(10, floor + 2) : floor;
        // An ordinary mob's tier is its floor, so any floor of 10 or deeper raises Resistance and
        // Strengthen to amplifier 1; with depthEffects off the tier is 0 and no effect is added.
        if (tier >= 4) {
            effect(mob, MobEffects.DAMAGE_RESISTANCE, tier >= 10 ? 1 : 0);
        }
        if (tier >= 6) {
            effect(mob, TensuraMobEffects.getReference(TensuraMobEffects.STRENGTHEN), tier >= 10 ? 1 : 0);
        }
        if (tier >= 8) {
            effect(mob, MobEffects.REGENERATION, 0);
        }
        if (tier >= 9) {
            effect(mob, MobEffects.FIRE_RESISTANCE, 0);
        }

        mob.setHealth(mob.getMaxHealth()); // newly raised max should not leave them at spawn health
        // Tagged last, so a mob counts as buffed only once every modifier and effect is in place.
        mob.addTag(BUFFED_TAG);
    }

    private static void effect(Mob mob, net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect> holder, int amplifier) {
        // Duration -1 never runs out; ambient true and visible false keep the particles hidden.
        mob.addEffect(new MobEffectInstance(holder, -1, amplifier, true, false));
    }

    private static void modify(Mob mob, net.minecraft.core.Holder<Attribute> attribute, double amount,
                               AttributeModifier.Operation operation) {
        var instance = mob.getAttribute(attribute);
        // Null means the mob lacks this attribute; a zero amount adds nothing and leaves any
        // earlier modifier in place.
        if (instance == null || amount == 0) return;
        // An attribute instance rejects a second modifier under an id it already holds, so the old
        // one goes first.
        instance.removeModifier(MODIFIER_ID); // idempotent re-apply
        instance.addPermanentModifier(new AttributeModifier(MODIFIER_ID, amount, operation));
    }
}
