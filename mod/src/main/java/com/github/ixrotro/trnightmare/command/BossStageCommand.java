/*
 * Builds the bossstage command tree and carries out its three actions against a fixed table that
 * pairs each boss entity type with its ordered stage names. The table drives everything:
 * suggestions for boss ids and stage names, the list output, and the lookup that turns a typed id
 * and stage name into a stage index. Spawning creates the mob, places and finalizes it, adds it to
 * the level, and only then queues a later stage on it. Setting works on entities already in the
 * world and calls into StagedBoss directly. Each action returns a count as the command result, or
 * 0 after a failure message.
 */
package com.github.ixrotro.trnightmare.command;

import com.github.ixrotro.trnightmare.entity.StagedBoss;
import com.github.ixrotro.trnightmare.entity.demon.DerieriEntity;
import com.github.ixrotro.trnightmare.entity.demon.DroleEntity;
import com.github.ixrotro.trnightmare.entity.demon.FraudrinEntity;
import com.github.ixrotro.trnightmare.entity.demon.GalandEntity;
import com.github.ixrotro.trnightmare.entity.demon.GrayroadEntity;
import com.github.ixrotro.trnightmare.entity.demon.HendricksonEntity;
import com.github.ixrotro.trnightmare.entity.dragowarden.DragoWardenEntity;
import com.github.ixrotro.trnightmare.entity.gehenna.LichOfGehennaEntity;
import com.github.ixrotro.trnightmare.entity.sentientboss.AbstractTrWingedDragonBossEntity;
import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossGiiCrimsonEntity;
import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossMasayuukiEntity;
import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossMilimWrathEntity;
import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossPrimordialDaemonEntity;
import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossVelgryndEntity;
import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossYuukiDesireEntity;
import com.github.ixrotro.trnightmare.entity.voidserpent.VoidSerpentEntity;
import com.github.ixrotro.trnightmare.registry.entity.DerieriRegistration;
import com.github.ixrotro.trnightmare.registry.entity.DragoWardenRegistration;
import com.github.ixrotro.trnightmare.registry.entity.DroleRegistration;
import com.github.ixrotro.trnightmare.registry.entity.FraudrinRegistration;
import com.github.ixrotro.trnightmare.registry.entity.GalandRegistration;
import com.github.ixrotro.trnightmare.registry.entity.GrayroadRegistration;
import com.github.ixrotro.trnightmare.registry.entity.HendricksonRegistration;
import com.github.ixrotro.trnightmare.registry.entity.LichOfGehennaRegistration;
import com.github.ixrotro.trnightmare.registry.entity.SentientBossEntityRegistration;
import com.github.ixrotro.trnightmare.registry.entity.VoidSerpentRegistration;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

/**
 * {@code /trnightmare bossstage} — lists the bosses that follow the
 * {@link StagedBoss} ladder, spawns one at a named stage, or moves live
 * bosses forward to a named stage. All subcommands need permission level 2.
 */
public final class BossStageCommand {

    /**
     * Holds a supplier for the entity type rather than the type itself, so building the table
     * never calls get(); the type is first resolved when id() or spawn needs it.
     */
    private record Staged(Supplier<? extends EntityType<?>> type, List<String> stages) {
        ResourceLocation id() {
            // Looks the key up in the entity registry on every call, so list, suggestions and find
            // each repeat this lookup per entry.
            return BuiltInRegistries.ENTITY_TYPE.getKey(type.get());
        }
    }

    /**
     * Order here is the order of the list output and of id suggestions, and find returns the first
     * match if an id appeared twice. Veldora and Velzard share one stage list, which allStages
     * merges into a single set of names.
     */
    private static final List<Staged> BOSSES = List.of(
            new Staged(SentientBossEntityRegistration.SENTIENT_BOSS_VELDORA, AbstractTrWingedDragonBossEntity.STAGES),
            new Staged(SentientBossEntityRegistration.SENTIENT_BOSS_VELZARD, AbstractTrWingedDragonBossEntity.STAGES),
            new Staged(SentientBossEntityRegistration.SENTIENT_BOSS_VELGRYND, TrSentientBossVelgryndEntity.STAGES),
            new Staged(SentientBossEntityRegistration.SENTIENT_BOSS_YUUKI_DESIRE, TrSentientBossYuukiDesireEntity.STAGES),
            new Staged(SentientBossEntityRegistration.SENTIENT_BOSS_MASAYUUKI, TrSentientBossMasayuukiEntity.STAGES),
            new Staged(SentientBossEntityRegistration.SENTIENT_BOSS_GII_CRIMSON, TrSentientBossGiiCrimsonEntity.STAGES),
            new Staged(SentientBossEntityRegistration.SENTIENT_BOSS_PRIMORDIAL_DAEMON, TrSentientBossPrimordialDaemonEntity.STAGES),
            new Staged(SentientBossEntityRegistration.SENTIENT_BOSS_MILIM_WRATH, TrSentientBossMilimWrathEntity.STAGES),
            new Staged(GalandRegistration.GALAND, GalandEntity.STAGES),
            new Staged(GrayroadRegistration.GRAYROAD, GrayroadEntity.STAGES),
            new Staged(DroleRegistration.DROLE, DroleEntity.STAGES),
            new Staged(FraudrinRegistration.FRAUDRIN, FraudrinEntity.STAGES),
            new Staged(DerieriRegistration.DERIERI, DerieriEntity.STAGES),
            new Staged(HendricksonRegistration.HENDRICKSON, HendricksonEntity.STAGES),
            new Staged(DragoWardenRegistration.DRAGO_WARDEN, DragoWardenEntity.STAGES),
            new Staged(LichOfGehennaRegistration.LICH_OF_GEHENNA, LichOfGehennaEntity.STAGES),
            new Staged(VoidSerpentRegistration.VOID_SERPENT, VoidSerpentEntity.STAGES));

    private BossStageCommand() {
    }

    /**
     * Returns the node without registering it; the caller attaches it to a parent. The spawn
     * branch can run with or without a pos argument, falling back to the source's own position.
     * The set branch suggests stage names from every boss, since the targets may mix boss types.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> register() {
        return Commands.literal("bossstage")
                .requires(src -> src.hasPermission(2))
                .then(Commands.literal("list")
                        .executes(ctx -> list(ctx.getSource())))
                .then(Commands.literal("spawn")
                        .then(Commands.argument("boss", ResourceLocationArgument.id())
                                .suggests((ctx, builder) -> SharedSuggestionProvider.suggestResource(
                                        BOSSES.stream().map(Staged::id), builder))
                                .then(Commands.argument("stage", StringArgumentType.word())
                                        .suggests((ctx, builder) ->
                                                SharedSuggestionProvider.suggest(stagesOf(ctx), builder))
                                        .executes(ctx -> spawn(ctx.getSource(),
                                                ResourceLocationArgument.getId(ctx, "boss"),
                                                StringArgumentType.getString(ctx, "stage"),
                                                ctx.getSource().getPosition()))
                                        .then(Commands.argument("pos", Vec3Argument.vec3())
                                                .executes(ctx -> spawn(ctx.getSource(),
                                                        ResourceLocationArgument.getId(ctx, "boss"),
                                                        StringArgumentType.getString(ctx, "stage"),
                                                        Vec3Argument.getVec3(ctx, "pos")))))))
                .then(Commands.literal("set")
                        .then(Commands.argument("targets", EntityArgument.entities())
                                .then(Commands.argument("stage", StringArgumentType.word())
                                        .suggests((ctx, builder) ->
                                                SharedSuggestionProvider.suggest(allStages(), builder))
                                        .executes(ctx -> set(ctx.getSource(),
                                                EntityArgument.getEntities(ctx, "targets"),
                                                StringArgumentType.getString(ctx, "stage"))))));
    }

    /**
     * Linear scan that resolves each entry's id; empty when the id is not in the table, which
     * spawn reports as a boss with no stages.
     */
    private static Optional<Staged> find(ResourceLocation id) {
        return BOSSES.stream().filter(b -> b.id().equals(id)).findFirst();
    }

    /**
     * Runs while the stage argument is being typed, so the boss argument may not be parsed yet;
     * Brigadier's getArgument throws IllegalArgumentException then, and this returns no
     * suggestions instead of failing. An id that is not in the table also gives an empty list.
     */
    private static List<String> stagesOf(CommandContext<CommandSourceStack> ctx) {
        try {
            return find(ResourceLocationArgument.getId(ctx, "boss")).map(Staged::stages).orElse(List.of());
        } catch (IllegalArgumentException ex) {
            return List.of();
        }
    }

    /**
     * LinkedHashSet keeps first-seen order across the table and drops names shared by several
     * bosses, so a name like one used by both winged dragons is suggested once.
     */
    private static Set<String> allStages() {
        Set<String> out = new LinkedHashSet<>();
        BOSSES.forEach(b -> out.addAll(b.stages()));
        return out;
    }

    /**
     * Messages are not broadcast to other operators (false), and the result is the number of table
     * entries, not the number of lines sent.
     */
    private static int list(CommandSourceStack source) {
        source.sendSuccess(() -> Component.literal("Bosses with stages:").withStyle(ChatFormatting.GOLD), false);
        for (Staged boss : BOSSES) {
            source.sendSuccess(() -> Component.literal(" " + boss.id() + ": ").withStyle(ChatFormatting.YELLOW)
                    .append(Component.literal(String.join(", ", boss.stages())).withStyle(ChatFormatting.WHITE)), false);
        }
        return BOSSES.size();
    }

    private static int spawn(CommandSourceStack source, ResourceLocation id, String stageName, Vec3 pos)
            throws CommandSyntaxException {
        Optional<Staged> entry = find(id);
        if (entry.isEmpty()) {
            source.sendFailure(Component.literal(id + " has no stages. Use /trnightmare bossstage list."));
            return 0;
        }
        List<String> stages = entry.get().stages();
        // A negative index means the name is not in this boss's list; that check comes before any
        // entity is created.
        int stage = StagedBoss.stageIndex(stages, stageName);
        if (stage < 0) {
            source.sendFailure(Component.literal("Unknown stage '" + stageName + "' for " + id
                    + ". Stages: " + String.join(", ", stages)));
            return 0;
        }

        ServerLevel level = source.getLevel();
        // create can give null; the instanceof check below rejects that along with any type that
        // is not a Mob implementing StagedBoss.
        Entity entity = entry.get().type().get().create(level);
        if (!(entity instanceof Mob mob) || !(entity instanceof StagedBoss)) {
            source.sendFailure(Component.literal("Could not create " + id + "."));
            return 0;
        }

        // Only the source's yaw is used, with pitch 0, and it is copied to head and body so the
        // boss faces the same way as the command's source.
        float yaw = source.getRotation().y;
        mob.moveTo(pos.x, pos.y, pos.z, yaw, 0f);
        mob.setYHeadRot(yaw);
        mob.setYBodyRot(yaw);
        // Finalizing with COMMAND and no spawn data lets the mob run its spawn setup before it
        // joins the level.
        EventHooks.finalizeMobSpawn(mob, level, level.getCurrentDifficultyAt(mob.blockPosition()),
                MobSpawnType.COMMAND, null);

        // Returns false when the entity or a passenger could not be added, for example a UUID
        // clash, and the mob is then dropped without being queued.
        if (!level.tryAddFreshEntityWithPassengers(mob)) {
            source.sendFailure(Component.literal("Could not spawn " + id + " (duplicate UUID)."));
            return 0;
        }
        // Index 0 is not queued, so a boss spawned at its first stage is left as created; the
        // queue call comes after the mob is in the level.
        if (stage > 0) {
            StagedBoss.queueStage(mob, stage);
        }
        // Reports the listed name at the resolved index rather than the text the user typed.
        String name = stages.get(stage);
        // true broadcasts the result to operators, unlike the list output.
        source.sendSuccess(() -> Component.literal("Spawned ")
                .append(mob.getDisplayName())
                .append(Component.literal(" at stage " + name).withStyle(ChatFormatting.GOLD)), true);
        return 1;
    }

    /**
     * Targets that are not StagedBoss, are dead, lack the stage or are already at or past it are
     * skipped silently; only the total moved is reported.
     */
    private static int set(CommandSourceStack source, Collection<? extends Entity> targets, String stageName) {
        int moved = 0;
        for (Entity entity : targets) {
            if (!(entity instanceof StagedBoss boss) || !entity.isAlive()) {
                continue;
            }
            // Each boss resolves the name against its own stage list, so the same name can give
            // different indexes for different targets.
            int stage = StagedBoss.stageIndex(boss.bossStages(), stageName);
            // Stages only move forward — never rewind a boss that already passed it.
            if (stage < 0 || stage <= boss.bossStage()) {
                continue;
            }
            // For example, a boss at index 1 asked for index 2 moves; asked for index 1 or 0 it is
            // skipped by the check above. This enters the stage at once, unlike spawn, which
            // queues it.
            boss.enterBossStage(stage);
            moved++;
        }
        // A failure when every target was skipped, including an empty selector, so the command
        // result is 0.
        if (moved == 0) {
            source.sendFailure(Component.literal("No targeted boss has a later stage called '" + stageName
                    + "'. Stages only move forward."));
            return 0;
        }
        // Copied into a final local because the message supplier lambda cannot capture the
        // changing counter.
        int count = moved;
        source.sendSuccess(() -> Component.literal("Moved " + count + " boss"
                + (count == 1 ? "" : "es") + " to stage " + stageName)
                .withStyle(ChatFormatting.GOLD), true);
        // The command result is the number of bosses that actually changed stage.
        return moved;
    }
}
