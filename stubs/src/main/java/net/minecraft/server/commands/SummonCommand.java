// Stand-in for Minecraft's SummonCommand: /summon <entity> [x y z] makes an entity of a registered type at the position
// (the source's by default); a mob gets its spawn set-up as one a command made. An unknown id is refused.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.Dynamic2CommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.phys.Vec3;

public class SummonCommand {
    private static final Dynamic2CommandExceptionType ERROR_UNKNOWN = new Dynamic2CommandExceptionType((id, registry) -> Component.translatable("argument.resource.not_found", id, registry));
    private static final SimpleCommandExceptionType ERROR_FAILED = new SimpleCommandExceptionType(Component.translatable("commands.summon.failed"));
    private static final SimpleCommandExceptionType ERROR_DUPLICATE_UUID = new SimpleCommandExceptionType(Component.translatable("commands.summon.failed.uuid"));

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Unlike the game's /summon, this takes no NBT argument and does not check that the
        // position lies within the world's spawnable bounds.
        dispatcher.register(Commands.literal("summon").requires(s -> s.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("entity", ResourceLocationArgument.id())
                        .executes(c -> spawn(c.getSource(), ResourceLocationArgument.getId(c, "entity"), c.getSource().getPosition()))
                        .then(Commands.argument("pos", Vec3Argument.vec3())
                                .executes(c -> spawn(c.getSource(), ResourceLocationArgument.getId(c, "entity"), Vec3Argument.getVec3(c, "pos"))))));
    }

    /** The registry's entry of that id; an id it lacks is refused. */
    static <T> T get(Registry<T> registry, ResourceLocation id) throws CommandSyntaxException {
        if (!registry.containsKey(id)) throw ERROR_UNKNOWN.create(id, registry.key().location());
        return registry.get(id);
    }

    private static int spawn(CommandSourceStack source, ResourceLocation id, Vec3 pos) throws CommandSyntaxException {
        ServerLevel level = source.getLevel();
        // Any registered entity type is accepted here, whereas the game refuses types that cannot
        // be summoned, such as players.
        Entity entity = get(BuiltInRegistries.ENTITY_TYPE, id).create(level);
        if (entity == null) throw ERROR_FAILED.create();
        entity.moveTo(pos.x, pos.y, pos.z, entity.getYRot(), entity.getXRot());
        if (entity instanceof Mob mob) mob.finalizeSpawn(level, level.getCurrentDifficultyAt(entity.blockPosition()), MobSpawnType.COMMAND, null);
        if (!level.tryAddFreshEntityWithPassengers(entity)) throw ERROR_DUPLICATE_UUID.create();
        source.sendSuccess(() -> Component.translatable("commands.summon.success", entity.getDisplayName()), true);
        return 1;
    }
}
