// Stand-in for Minecraft's EnchantCommand: /enchant <targets> <enchantment> [level] enchants the item in each living
// target's main hand (level 1 by default). A level above the enchantment's maximum is refused, and so, for a single
// target, is a non-living one, an empty hand or an item the enchantment doesn't support or whose enchantments exclude it.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.Dynamic2CommandExceptionType;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import java.util.Collection;

public class EnchantCommand {
    private static final DynamicCommandExceptionType ERROR_NOT_LIVING_ENTITY = new DynamicCommandExceptionType(name -> Component.translatable("commands.enchant.failed.entity", name));
    private static final DynamicCommandExceptionType ERROR_NO_ITEM = new DynamicCommandExceptionType(name -> Component.translatable("commands.enchant.failed.itemless", name));
    private static final DynamicCommandExceptionType ERROR_INCOMPATIBLE = new DynamicCommandExceptionType(name -> Component.translatable("commands.enchant.failed.incompatible", name));
    private static final Dynamic2CommandExceptionType ERROR_LEVEL_TOO_HIGH = new Dynamic2CommandExceptionType((level, max) -> Component.translatable("commands.enchant.failed.level", level, max));
    private static final SimpleCommandExceptionType ERROR_NOTHING_HAPPENED = new SimpleCommandExceptionType(Component.translatable("commands.enchant.failed"));

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The enchantment is given as a bare id here, where the game takes a registry resource
        // argument over the enchantment registry.
        dispatcher.register(Commands.literal("enchant").requires(s -> s.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("targets", EntityArgument.entities())
                        .then(Commands.argument("enchantment", ResourceLocationArgument.id())
                                .executes(c -> enchant(c, 1))
                                .then(Commands.argument("level", IntegerArgumentType.integer(0))
                                        .executes(c -> enchant(c, IntegerArgumentType.getInteger(c, "level")))))));
    }

    private static int enchant(CommandContext<CommandSourceStack> c, int level) throws CommandSyntaxException {
        CommandSourceStack source = c.getSource();
        Registry<Enchantment> registry = source.getServer().registryAccess().registryOrThrow(Registries.ENCHANTMENT);
        Enchantment enchantment = SummonCommand.get(registry, ResourceLocationArgument.getId(c, "enchantment"));
        Holder<Enchantment> holder = registry.wrapAsHolder(enchantment);
        if (level > enchantment.getMaxLevel()) throw ERROR_LEVEL_TOO_HIGH.create(level, enchantment.getMaxLevel());
        Collection<? extends Entity> targets = EntityArgument.getEntities(c, "targets");
        int count = 0;
        for (Entity e : targets) {
            if (!(e instanceof LivingEntity living)) {
                if (targets.size() == 1) throw ERROR_NOT_LIVING_ENTITY.create(e.getName());
                continue;
            }
            ItemStack stack = living.getMainHandItem();
            if (stack.isEmpty()) {
                if (targets.size() == 1) throw ERROR_NO_ITEM.create(living.getName());
            } else if (enchantment.canEnchant(stack) && EnchantmentHelper.isEnchantmentCompatible(EnchantmentHelper.getEnchantmentsForCrafting(stack).keySet(), holder)) {
                stack.enchant(holder, level);
                count++;
            } else if (targets.size() == 1) throw ERROR_INCOMPATIBLE.create(stack.getItem().getName(stack));
        }
        if (count == 0) throw ERROR_NOTHING_HAPPENED.create();
        Component name = Enchantment.getFullname(holder, level);
        if (targets.size() == 1) source.sendSuccess(() -> Component.translatable("commands.enchant.success.single", name, targets.iterator().next().getDisplayName()), true);
        else source.sendSuccess(() -> Component.translatable("commands.enchant.success.multiple", name, targets.size()), true);
        return count;
    }
}
