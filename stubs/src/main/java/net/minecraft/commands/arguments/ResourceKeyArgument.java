// Stand-in for Minecraft's ResourceKeyArgument: an id argument naming an entry of one registry.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.structure.Structure;

public class ResourceKeyArgument<T> implements ArgumentType<ResourceKey<T>> {
    private static final DynamicCommandExceptionType ERROR_INVALID_STRUCTURE = new DynamicCommandExceptionType(id -> Component.translatable("commands.place.structure.invalid", id));
    private final ResourceKey<? extends Registry<T>> registryKey;
    public ResourceKeyArgument(ResourceKey<? extends Registry<T>> registryKey) { this.registryKey = registryKey; }
    public static <T> ResourceKeyArgument<T> key(ResourceKey<? extends Registry<T>> registryKey) { return new ResourceKeyArgument<>(registryKey); }
    @Override public ResourceKey<T> parse(StringReader r) throws CommandSyntaxException { return ResourceKey.create(registryKey, ResourceLocationArgument.read(r)); }
    @SuppressWarnings("unchecked")
    public static Holder.Reference<Structure> getStructure(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        // The key's registry is not checked before the lookup; the game's version first verifies
        // that the argument belongs to the structure registry.
        ResourceKey<Structure> key = (ResourceKey<Structure>) ctx.getArgument(name, ResourceKey.class);
        return ctx.getSource().getServer().registryAccess().registryOrThrow(Registries.STRUCTURE).getHolder(key)
            .orElseThrow(() -> ERROR_INVALID_STRUCTURE.create(key.location()));
    }
}
