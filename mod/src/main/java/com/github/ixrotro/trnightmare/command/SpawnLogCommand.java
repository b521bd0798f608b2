/*
 * Builds a Brigadier `dev` subtree whose `checkspawnlog` and `clearspawnlog` literals read or
 * reset the spawn counters held by SpawnLogHandler and print them as styled chat lines. The bare
 * form copies `SpawnLogHandler.tallies()`, ranks entity types by their summed activity across
 * dimensions and prints at most OVERVIEW_LIMIT rows. The form with an entity id resolves it
 * through the entity registry, then prints one block per dimension, again ranked by activity.
 * Headers show the time elapsed since `SpawnLogHandler.since()`, and the clear confirmation is the
 * one message sent with broadcast enabled.
 */
package com.github.ixrotro.trnightmare.command;

import com.github.ixrotro.trnightmare.event.SpawnLogHandler;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Inspection commands for {@link SpawnLogHandler}, under the {@code dev} subtree:
 *
 * <pre>
 *   /trnightmare dev checkspawnlog [&lt;entity&gt;]   overview, or the full breakdown for one entity type
 *   /trnightmare dev clearspawnlog
 * </pre>
 *
 * Both require permission level 2.
 */
public final class SpawnLogCommand {
    private SpawnLogCommand() {
    }

    /** Max rows shown by the bare {@code checkspawnlog} overview. */
    private static final int OVERVIEW_LIMIT = 15;

    /**
     * Returns a subtree meant to be attached under a parent literal. The permission check sits on
     * `dev`, so it gates both children at once. Suggestions offer every registered entity type
     * key, but the argument accepts any id, which is why report must handle ids that resolve to
     * nothing.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> register() {
        return Commands.literal("dev")
                .requires(src -> src.hasPermission(2))
                .then(Commands.literal("checkspawnlog")
                        .executes(ctx -> overview(ctx.getSource()))
                        .then(Commands.argument("entity", ResourceLocationArgument.id())
                                .suggests((ctx, builder) -> SharedSuggestionProvider.suggestResource(
                                        BuiltInRegistries.ENTITY_TYPE.keySet(), builder))
                                .executes(ctx -> report(ctx.getSource(),
                                        ResourceLocationArgument.getId(ctx, "entity")))))
                .then(Commands.literal("clearspawnlog")
                        .executes(ctx -> clear(ctx.getSource())));
    }

    /**
     * Locale.ROOT keeps grouping independent of the server's locale: 1234567 always prints as
     * "1,234,567".
     */
    private static String count(long value) {
        return String.format(Locale.ROOT, "%,d", value);
    }

    /**
     * Treats `since()` as epoch milliseconds and clamps a future value to zero. For example, 3725
     * s gives "1h 2m" and 125 s gives "2m 5s"; once an hour has passed, the seconds are dropped.
     */
    private static String ago() {
        long seconds = Math.max(0, (System.currentTimeMillis() - SpawnLogHandler.since()) / 1000);
        return seconds >= 3600
                ? seconds / 3600 + "h " + (seconds % 3600) / 60 + "m"
                : seconds / 60 + "m " + seconds % 60 + "s";
    }

    /**
     * Passing false sends the text only to the caller and does not echo it to other operators.
     */
    private static void line(CommandSourceStack source, Component text) {
        source.sendSuccess(() -> text, false);
    }

    /**
     * Sums `activity()` over every dimension of one entity type; overview uses it as its sort key.
     */
    private static long total(Map<ResourceKey<Level>, SpawnLogHandler.Tally> dims) {
        long sum = 0;
        for (SpawnLogHandler.Tally tally : dims.values()) {
            sum += tally.activity();
        }
        return sum;
    }

    // --- GENERAL: everything at once ---------------------------------------------------------

    private static int overview(CommandSourceStack source) {
        // Copies the entries into a list so they can be sorted without reordering the handler's
        // own map.
        List<Map.Entry<EntityType<?>, Map<ResourceKey<Level>, SpawnLogHandler.Tally>>> entries =
                new ArrayList<>(SpawnLogHandler.tallies().entrySet());
        // Most active first, so a dead mob sinks to the bottom and out of view.
        entries.sort(Comparator.comparingLong((
                Map.Entry<EntityType<?>, Map<ResourceKey<Level>, SpawnLogHandler.Tally>> e)
                -> total(e.getValue())).reversed());

        // The header counts every type seen, including those cut off by the row limit.
        line(source, Component.literal("Spawn log, last " + ago() + " (" + entries.size()
                        + " entity types seen)")
                .withStyle(ChatFormatting.GOLD));

        if (entries.isEmpty()) {
            line(source, Component.literal("Nothing recorded yet.").withStyle(ChatFormatting.GRAY));
            return 1;
        }

        // Shows at most 15 rows: with 40 types recorded, only the 15 most active are listed.
        for (int i = 0; i < Math.min(OVERVIEW_LIMIT, entries.size()); i++) {
            EntityType<?> type = entries.get(i).getKey();
            // Totals are summed across all dimensions. Spawned counts natural plus world-gen only,
            // so spawner, egg, command and cancelled counts appear only in the per-entity report.
            long listed = 0, passed = 0, failed = 0, spawned = 0;
            for (SpawnLogHandler.Tally tally : entries.get(i).getValue().values()) {
                listed += tally.listed.sum();
                passed += tally.rulesPassed.sum();
                failed += tally.rulesFailed.sum();
                spawned += tally.spawnedNatural.sum() + tally.spawnedWorldgen.sum();
            }
            line(source, Component.literal(" " + BuiltInRegistries.ENTITY_TYPE.getKey(type)
                            + ": listed " + count(listed) + ", rules " + count(passed) + " passed / "
                            + count(failed) + " failed, spawned " + count(spawned))
                    .withStyle(ChatFormatting.GRAY));
        }

        line(source, Component.literal("Use /trnightmare dev checkspawnlog <entity> for the full breakdown.")
                .withStyle(ChatFormatting.DARK_GRAY));
        return 1;
    }

    // --- SPECIFIC: one entity type, every dimension ------------------------------------------

    private static int report(CommandSourceStack source, ResourceLocation id) {
        // An id with no registry entry gives an empty Optional; the failure message and a result
        // of 0 mark the command as unsuccessful.
        Optional<EntityType<?>> found = BuiltInRegistries.ENTITY_TYPE.getOptional(id);
        if (found.isEmpty()) {
            source.sendFailure(Component.literal("Unknown entity: " + id));
            return 0;
        }
        EntityType<?> type = found.get();

        line(source, Component.literal("Spawn log for ").withStyle(ChatFormatting.GOLD)
                .append(type.getDescription().copy().withStyle(ChatFormatting.YELLOW))
                .append(Component.literal(" (" + id + "), last " + ago()).withStyle(ChatFormatting.GOLD)));

        // The map lookup yields null for a type never recorded; a null and an empty dimension map
        // produce the same message.
        Map<ResourceKey<Level>, SpawnLogHandler.Tally> dims = SpawnLogHandler.tallies().get(type);
        if (dims == null || dims.isEmpty()) {
            line(source, Component.literal("No spawn activity at all. No biome's spawn list has included it "
                            + "near a player, and nothing tried to spawn it.")
                    .withStyle(ChatFormatting.RED));
            return 1;
        }

        // Dimensions are ordered by activity, most active first, matching the ordering used in
        // overview.
        List<Map.Entry<ResourceKey<Level>, SpawnLogHandler.Tally>> sorted = new ArrayList<>(dims.entrySet());
        sorted.sort(Comparator.comparingLong((
                Map.Entry<ResourceKey<Level>, SpawnLogHandler.Tally> e) -> e.getValue().activity()).reversed());

        for (Map.Entry<ResourceKey<Level>, SpawnLogHandler.Tally> entry : sorted) {
            SpawnLogHandler.Tally t = entry.getValue();
            line(source, Component.literal("[" + entry.getKey().location() + "]").withStyle(ChatFormatting.AQUA));

            line(source, stat("Spawn list included it", count(t.listed.sum())));

            MutableComponent rules = stat("Spawn rules", count(t.rulesPassed.sum()) + " passed, "
                    + count(t.rulesFailed.sum()) + " failed");
            // The override note is appended only when at least one rule result was overridden.
            if (t.rulesOverridden.sum() > 0) {
                rules.append(Component.literal(" (" + count(t.rulesOverridden.sum())
                        + " changed by another mod)").withStyle(ChatFormatting.DARK_GRAY));
            }
            line(source, rules);

            // Failure reasons are printed verbatim, highest count first.
            List<Map.Entry<String, LongAdder>> reasons = new ArrayList<>(t.reasons.entrySet());
            reasons.sort(Comparator.comparingLong((
                    Map.Entry<String, LongAdder> e) -> e.getValue().sum()).reversed());
            for (Map.Entry<String, LongAdder> reason : reasons) {
                line(source, Component.literal("    - " + reason.getKey() + ": "
                                + count(reason.getValue().sum()))
                        .withStyle(ChatFormatting.GRAY));
            }

            // Natural rule passes minus natural position checks approximates the number that passed
            // the rules but whose hitbox found no valid position.
            long noRoom = Math.max(0, t.naturalRulesPassed.sum() - t.naturalPositionChecks.sum());
            // For example, 50 natural rule passes against 30 position checks prints "~20". If
            // checks exceed passes, the clamp yields 0 and the line is skipped.
            if (noRoom > 0) {
                line(source, stat("Passed the rules but its hitbox didn't fit", "~" + count(noRoom)));
            }

            line(source, stat("Mob check", count(t.positionPassed.sum()) + " passed, "
                    + count(t.positionMobRules.sum()) + " failed its own check, "
                    + count(t.positionBlocked.sum()) + " obstructed, "
                    + count(t.positionDenied.sum()) + " denied by another mod"));

            // The cancelled count is appended only when nonzero.
            line(source, stat("Spawned", count(t.spawnedNatural.sum()) + " natural, "
                    + count(t.spawnedWorldgen.sum()) + " world-gen, "
                    + count(t.spawnedOther.sum()) + " other (spawner/egg/command)"
                    + (t.cancelled.sum() > 0 ? ", " + count(t.cancelled.sum()) + " cancelled" : "")));

            // Name the single most likely cause rather than leaving it to be inferred from counters.
            if (t.positionMobRules.sum() > 0 && t.positionPassed.sum() == 0) {
                // This fires only when there is at least one own-check failure and no pass at all;
                // the obstructed and denied counts do not affect it.
                line(source, Component.literal("  Every mob check failed. For monsters this is the light "
                                + "check: they need darkness, and a dimension with full ambient light "
                                + "always fails it.")
                        .withStyle(ChatFormatting.RED));
            }
        }
        return 1;
    }

    /**
     * Indents two spaces and prints the label grey and the value white. It returns a
     * MutableComponent so callers such as the rules line can append further text.
     */
    private static MutableComponent stat(String label, String value) {
        return Component.literal("  " + label + ": ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal(value).withStyle(ChatFormatting.WHITE));
    }

    private static int clear(CommandSourceStack source) {
        SpawnLogHandler.clear();
        // The true flag broadcasts the confirmation to other operators, so they know the counters
        // were reset.
        source.sendSuccess(() -> Component.literal("Spawn log cleared.").withStyle(ChatFormatting.GREEN), true);
        return 1;
    }
}
