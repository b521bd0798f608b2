/*
 * Lets operators summon a hell hound owned by the command sender, with size, damage and charge
 * each falling back to a default when left off.
 */
package com.github.ixrotro.trnightmare.command;

import com.github.ixrotro.trnightmare.entity.hellhound.HellHoundEntity;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.world.entity.LivingEntity;

public final class HellHoundCommand {

    /**
     * Default size, and also the reference size that summon scales speed against.
     */
    private static final float SIZE = 6.0F;
    private static final float DAMAGE = 40.0F;
    /**
     * Default charge used when the argument is omitted; typed values must lie from 10 to 400.
     */
    private static final int CHARGE = 70;
    private static final double SPEED = 1.1D;

    private HellHoundCommand() {
    }

    /**
     * Each level of the argument chain has its own executes, so trailing arguments are optional:
     * size 1 to 30, damage 0 or more, charge 10 to 400.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> register() {
        return Commands.literal("hellhound")
                .requires(src -> src.hasPermission(2))
                .executes(ctx -> summon(ctx.getSource(), SIZE, DAMAGE))
                .then(Commands.argument("size", FloatArgumentType.floatArg(1.0F, 30.0F))
                        .executes(ctx -> summon(ctx.getSource(), FloatArgumentType.getFloat(ctx, "size"), DAMAGE))
                        .then(Commands.argument("damage", FloatArgumentType.floatArg(0.0F))
                                .executes(ctx -> summon(ctx.getSource(), FloatArgumentType.getFloat(ctx, "size"), FloatArgumentType.getFloat(ctx, "damage")))
                                .then(Commands.argument("charge", IntegerArgumentType.integer(10, 400))
                                        .executes(ctx -> summon(ctx.getSource(), FloatArgumentType.getFloat(ctx, "size"), FloatArgumentType.getFloat(ctx, "damage"), IntegerArgumentType.getInteger(ctx, "charge"))))));
    }

    private static int summon(CommandSourceStack source, float size, float damage) {
        return summon(source, size, damage, CHARGE);
    }

    private static int summon(CommandSourceStack source, float size, float damage, int charge) {
        // Only a living entity can own the hound, so a source without one, such as the server
        // console, gets 0 and nothing is summoned.
        if (source.getEntity() instanceof LivingEntity owner) {
            // Speed scales with size relative to SIZE, with a floor of 0.6 on the ratio. Size 12
            // gives a ratio of 2, so 1.1 × 2 = 2.2; size 3 gives 0.5, which is raised to 0.6, so
            // 0.66.
            HellHoundEntity.summon(owner, size, damage, charge, SPEED * Math.max(0.6D, size / SIZE));
            return 1;
        }
        return 0;
    }
}
