// Stand-in for Minecraft's EffectCommands: /effect give <targets> <effect> [seconds] [amplifier] adds a registered effect
// to each living target (30 seconds by default), /effect clear <targets> takes all their effects. An unknown id is refused.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import java.util.Collection;

public class EffectCommands {
    private static final SimpleCommandExceptionType ERROR_GIVE_FAILED = new SimpleCommandExceptionType(Component.translatable("commands.effect.give.failed"));
    private static final SimpleCommandExceptionType ERROR_CLEAR_FAILED = new SimpleCommandExceptionType(Component.translatable("commands.effect.clear.everything.failed"));

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Only these forms exist here; the game also has /effect clear with no targets or for a
        // single effect, an infinite duration and a flag that hides particles.
        dispatcher.register(Commands.literal("effect").requires(s -> s.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("clear").then(Commands.argument("targets", EntityArgument.entities())
                        .executes(c -> clear(c.getSource(), EntityArgument.getEntities(c, "targets")))))
                .then(Commands.literal("give").then(Commands.argument("targets", EntityArgument.entities())
                        .then(Commands.argument("effect", ResourceLocationArgument.id())
                                .executes(c -> give(c, -1, 0))
                                .then(Commands.argument("seconds", IntegerArgumentType.integer(1, 1000000))
                                        .executes(c -> give(c, IntegerArgumentType.getInteger(c, "seconds"), 0))
                                        .then(Commands.argument("amplifier", IntegerArgumentType.integer(0, 255))
                                                .executes(c -> give(c, IntegerArgumentType.getInteger(c, "seconds"), IntegerArgumentType.getInteger(c, "amplifier")))))))));
    }

    /** An instant effect's length is in ticks (1 by default), any other's in seconds. */
    private static int give(CommandContext<CommandSourceStack> c, int seconds, int amplifier) throws CommandSyntaxException {
        // The effect comes from a bare id here, where the game takes a registry resource argument
        // that also suggests ids.
        MobEffect effect = SummonCommand.get(BuiltInRegistries.MOB_EFFECT, ResourceLocationArgument.getId(c, "effect"));
        Holder<MobEffect> holder = BuiltInRegistries.MOB_EFFECT.wrapAsHolder(effect);
        int ticks = seconds < 0 ? (effect.isInstantenous() ? 1 : 600) : effect.isInstantenous() ? seconds : seconds * 20;
        CommandSourceStack source = c.getSource();
        int count = 0;
        Entity last = null;
        for (Entity e : EntityArgument.getEntities(c, "targets")) {
            if (e instanceof LivingEntity living && living.addEffect(new MobEffectInstance(holder, ticks, amplifier), source.getEntity())) { count++; last = e; }
        }
        if (count == 0) throw ERROR_GIVE_FAILED.create();
        int n = count;
        Entity one = last;
        if (n == 1) source.sendSuccess(() -> Component.translatable("commands.effect.give.success.single", effect.getDisplayName(), one.getDisplayName()), true);
        else source.sendSuccess(() -> Component.translatable("commands.effect.give.success.multiple", effect.getDisplayName(), n), true);
        return n;
    }

    private static int clear(CommandSourceStack source, Collection<? extends Entity> targets) throws CommandSyntaxException {
        int count = 0;
        Entity last = null;
        for (Entity e : targets) if (e instanceof LivingEntity living && living.removeAllEffects()) { count++; last = e; }
        if (count == 0) throw ERROR_CLEAR_FAILED.create();
        int n = count;
        Entity one = last;
        if (n == 1) source.sendSuccess(() -> Component.translatable("commands.effect.clear.everything.success.single", one.getDisplayName()), true);
        else source.sendSuccess(() -> Component.translatable("commands.effect.clear.everything.success.multiple", n), true);
        return n;
    }
}
