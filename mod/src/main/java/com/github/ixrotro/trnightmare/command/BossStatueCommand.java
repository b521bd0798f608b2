/*
 * Builds an operator-only command tree that either spawns a statue entity of a chosen living
 * entity type, optionally at a named stage, or discards statues around the command source. Boss
 * suggestions come from creating a throwaway instance of every entity type in the trnightmare
 * namespace and keeping those that match one of the boss classes. That list is cached in a static
 * field after its first build. Placing checks the id the same way, turns the stage name into an
 * index through StagedBoss, then spawns a new statue on the block centre. Removing gathers statues
 * in a box and keeps only those inside the sphere.
 */
package com.github.ixrotro.trnightmare.command;

import com.github.ixrotro.trnightmare.entity.StagedBoss;
import com.github.ixrotro.trnightmare.entity.demon.BarujaEntity;
import com.github.ixrotro.trnightmare.entity.demon.GalandEntity;
import com.github.ixrotro.trnightmare.entity.demon.HendricksonEntity;
import com.github.ixrotro.trnightmare.entity.dragowarden.DragoWardenEntity;
import com.github.ixrotro.trnightmare.entity.sentientboss.AbstractTrNightmareSentientBossEntity;
import com.github.ixrotro.trnightmare.entity.statue.BossStatueEntity;
import com.github.ixrotro.trnightmare.registry.entity.StatueEntityRegistration;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * {@code statue} — places a {@link BossStatueEntity} of any living creature,
 * optionally rendered as a specific boss stage, or removes nearby statues.
 *
 * <pre>
 *   statue remove [radius]
 *   statue &lt;boss_id&gt;
 *   statue &lt;boss_id&gt; &lt;stage&gt;
 *   statue &lt;boss_id&gt; &lt;stage&gt; &lt;pos&gt;
 * </pre>
 *
 * Boss and stage suggestions are derived from the entity registry.
 */
public final class BossStatueCommand {
    private BossStatueCommand() {}

    /**
     * Null until the first boss suggestion is asked for, then holds the sorted list for the rest
     * of the run, so entity types added to the registry later are not suggested.
     */
    private static List<ResourceLocation> bosses;

    public static LiteralArgumentBuilder<CommandSourceStack> register() {
        // A position can only follow a stage, so placing anywhere other than the source position
        // needs a stage; without one the statue goes where the source stands at stage 0. The
        // remove radius defaults to 8 and the argument type limits it to 0.5–256.
        return Commands.literal("statue")
                .requires(src -> src.hasPermission(2))
                .then(Commands.literal("remove")
                        .executes(ctx -> remove(ctx.getSource(), 8.0))
                        .then(Commands.argument("radius", DoubleArgumentType.doubleArg(0.5, 256.0))
                                .executes(ctx -> remove(ctx.getSource(), DoubleArgumentType.getDouble(ctx, "radius")))))
                .then(Commands.argument("boss", ResourceLocationArgument.id())
                        .suggests((ctx, builder) ->
                                SharedSuggestionProvider.suggestResource(bosses(ctx.getSource().getLevel()), builder))
                        .executes(ctx -> place(ctx.getSource(), ResourceLocationArgument.getId(ctx, "boss"),
                                null, ctx.getSource().getPosition()))
                        .then(Commands.argument("stage", StringArgumentType.word())
                                .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(stagesOf(ctx), builder))
                                .executes(ctx -> place(ctx.getSource(), ResourceLocationArgument.getId(ctx, "boss"),
                                        StringArgumentType.getString(ctx, "stage"), ctx.getSource().getPosition()))
                                .then(Commands.argument("pos", Vec3Argument.vec3())
                                        .executes(ctx -> place(ctx.getSource(), ResourceLocationArgument.getId(ctx, "boss"),
                                                StringArgumentType.getString(ctx, "stage"),
                                                Vec3Argument.getVec3(ctx, "pos"))))));
    }

    /** Every {@code trnightmare}-namespace entity wearing the boss class. */
    private static List<ResourceLocation> bosses(ServerLevel level) {
        // Only the first call uses its level argument to build the list; later calls return the
        // cache whatever level they are given.
        if (bosses == null) {
            List<ResourceLocation> out = new ArrayList<>();
            for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
                ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
                if (!"trnightmare".equals(id.getNamespace()))
                    continue;
                // A type whose instance can't be created gives null here, and null fails every
                // instanceof test, so that type is left out.
                var probe = probe(type, level);
                if (probe instanceof AbstractTrNightmareSentientBossEntity
                        || probe instanceof StagedBoss
                        || probe instanceof BarujaEntity
                        || probe instanceof GalandEntity
                        || probe instanceof HendricksonEntity
                        || probe instanceof DragoWardenEntity)
                    out.add(id);
            }
            // Every id here shares one namespace, so this sort orders the suggestions by path.
            out.sort(ResourceLocation::compareTo);
            bosses = List.copyOf(out);
        }
        return bosses;
    }

    /** Instantiates an entity type without spawning it, swallowing junk types. */
    @Nullable
    private static Entity probe(EntityType<?> type, ServerLevel level) {
        try {
            // A null from create is returned as it is, and callers handle it the same way as a
            // thrown failure.
            return type.create(level);
        } catch (RuntimeException | LinkageError ex) {
            return null;
        }
    }

    /** Stage suggestions for whatever boss the {@code boss} argument names. */
    private static List<String> stagesOf(CommandContext<CommandSourceStack> ctx) {
        try {
            Optional<EntityType<?>> type = BuiltInRegistries.ENTITY_TYPE
                    .getOptional(ResourceLocationArgument.getId(ctx, "boss"));
            // Unknown ids, types that can't be created and bosses without stages all fall through
            // to an empty suggestion list.
            if (type.isPresent()
                    && probe(type.get(), ctx.getSource().getLevel()) instanceof StagedBoss staged)
                return staged.bossStages();
        } catch (IllegalArgumentException ignored) {
            // Boss argument not parsed yet — nothing to suggest.
        }
        return List.of();
    }

    /**
     * Returns 1 when a statue is spawned and 0 after sending a failure message; pos may be any
     * point and is rounded to the block that contains it.
     */
    private static int place(CommandSourceStack source, ResourceLocation id,
                             @Nullable String stageName, Vec3 pos) {
        Optional<EntityType<?>> type = BuiltInRegistries.ENTITY_TYPE.getOptional(id);
        ServerLevel level = source.getLevel();
        Entity probe = type.map(t -> probe(t, level)).orElse(null);
        // instanceof is false for null, so an unknown id, a failed creation and a non-living
        // entity all end up with this one message.
        if (!(probe instanceof LivingEntity)) {
            source.sendFailure(Component.literal(id + " is not a creature that can be made into a statue."));
            return 0;
        }
        // With no stage name, staged bosses are also shown at index 0 and the success message gets
        // no stage suffix.
        int stage = 0;
        String stageLabel = "";
        if (stageName != null) {
            if (!(probe instanceof StagedBoss staged)) {
                source.sendFailure(Component.literal(id + " has no stages."));
                return 0;
            }
            stage = StagedBoss.stageIndex(staged.bossStages(), stageName);
            // A negative index means the name matched no stage; the message lists the valid names
            // so the user can try again.
            if (stage < 0) {
                source.sendFailure(Component.literal("Unknown stage '" + stageName + "' for "
                        + id + ". Stages: " + String.join(", ", staged.bossStages())));
                return 0;
            }
            // The suffix uses the stage name stored in the boss's list, not the text the user
            // typed.
            stageLabel = " (" + staged.bossStages().get(stage) + ")";
        }

        BossStatueEntity statue = new BossStatueEntity(StatueEntityRegistration.BOSS_STATUE.get(), level);
        statue.setBoss(id, stage);
        // Block-centred, facing the source, with the yaw snapped to 45° steps.
        Vec3 at = Vec3.atBottomCenterOf(BlockPos.containing(pos));
        // Adding 180 turns the statue to face the source, wrapDegrees brings the angle into
        // -180..180, and rounding by 45 snaps it. Example: source yaw 10 gives 190, wrapped to
        // -170, -170/45 = -3.78, rounded to -4, so the yaw is -180.
        float yaw = Math.round(Mth.wrapDegrees(source.getRotation().y + 180.0F) / 45.0F) * 45.0F;
        statue.moveTo(at.x, at.y, at.z, yaw, 0.0F);
        level.addFreshEntity(statue);

        // stageLabel is reassigned above, so it is copied into a local that never changes before
        // the lambda captures it.
        String label = stageLabel;
        source.sendSuccess(() -> Component.literal("Placed a statue of ")
                .append(probe.getType().getDescription())
                .append(Component.literal(label).withStyle(ChatFormatting.GOLD)), true);
        return 1;
    }

    private static int remove(CommandSourceStack source, double radius) {
        Vec3 at = source.getPosition();
        // The inflated box is a cube with side 2×radius, and the predicate cuts off its corners.
        // With radius 8, a statue offset by (6, 0, 6) is 8.49 away, so it is inside the box but
        // not removed.
        List<BossStatueEntity> statues = source.getLevel().getEntitiesOfClass(
                BossStatueEntity.class,
                new AABB(at, at).inflate(radius),
                statue -> statue.position().distanceTo(at) <= radius);
        // The list still holds the discarded entities, so its size is the number removed.
        statues.forEach(Entity::discard);
        int count = statues.size();
        if (count == 0) {
            source.sendFailure(Component.literal("No statues within " + radius + " blocks."));
            return 0;
        }
        source.sendSuccess(() -> Component.literal(
                "Removed " + count + " statue" + (count == 1 ? "" : "s") + ".")
                .withStyle(ChatFormatting.GOLD), true);
        // The count is the command result, so a caller that reads results sees how many statues
        // were removed.
        return count;
    }
}
