/*
 * Serializes the server's list of skill evolution recipes, sends it to the client and installs it
 * there. The stream codec writes the list size and then each recipe through writeRecipe, and
 * decoding calls readRecipe once per entry. The two helpers must keep the same field order,
 * because the buffer carries no field names or tags. After decoding, the handler queues a call on
 * the main thread that passes the received list to SkillEvolutionRecipeManager.INSTANCE.replace.
 */
package com.github.ixrotro.trnightmare.network.play2client;

import com.github.ixrotro.trnightmare.data.SkillEvolutionRecipe;
import com.github.ixrotro.trnightmare.data.SkillEvolutionRecipeManager;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * 把服务端的"技能进化配方"快照同步给客户端（play2client）。
 */
public record SyncSkillEvolutionRecipesPacket(List<SkillEvolutionRecipe> recipes)
        implements CustomPacketPayload {

    public static final Type<SyncSkillEvolutionRecipesPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("trnightmare", "sync_skill_evolution_recipes"));

    /**
     * writeCollection prefixes the list with its size, and readList reads that size first, so an
     * empty recipe list costs only the size prefix.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SyncSkillEvolutionRecipesPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> buf.writeCollection(p.recipes, SyncSkillEvolutionRecipesPacket::writeRecipe),
                    buf -> new SyncSkillEvolutionRecipesPacket(
                            buf.readList(SyncSkillEvolutionRecipesPacket::readRecipe))
            );

    /**
     * Field order is id, owners, input, required skills, item requirements (id then count), effect
     * requirements (id then amplifier), mana cost, and weighted results (skill then weight), and
     * each nested collection carries its own size prefix.
     */
    private static void writeRecipe(FriendlyByteBuf buf, SkillEvolutionRecipe recipe) {
        buf.writeResourceLocation(recipe.id());
        buf.writeCollection(recipe.owners(), (b, owner) -> b.writeResourceLocation(owner));
        buf.writeResourceLocation(recipe.input());
        buf.writeCollection(recipe.requiredSkills(), (b, skill) -> b.writeResourceLocation(skill));
        buf.writeCollection(recipe.requiredItems(), (b, item) -> {
            b.writeResourceLocation(item.item());
            // VarInt keeps small non-negative values short: a count of 3 takes one byte instead of
            // the four a plain int would use.
            b.writeVarInt(item.count());
        });
        buf.writeCollection(recipe.requiredEffects(), (b, effect) -> {
            b.writeResourceLocation(effect.effect());
            b.writeVarInt(effect.amplifier());
        });
        // The cost is written as a full eight-byte double, so a value such as 12.5 arrives
        // exactly.
        buf.writeDouble(recipe.mpCost());
        buf.writeCollection(recipe.results(), (b, result) -> {
            b.writeResourceLocation(result.skill());
            b.writeVarInt(result.weight());
        });
    }

    /**
     * Reads in exactly the order writeRecipe writes. Any change to one method must be made in the
     * other, or every later field is read from the wrong bytes.
     */
    private static SkillEvolutionRecipe readRecipe(FriendlyByteBuf buf) {
        ResourceLocation id = buf.readResourceLocation();
        List<ResourceLocation> owners = buf.readList(FriendlyByteBuf::readResourceLocation);
        ResourceLocation input = buf.readResourceLocation();
        List<ResourceLocation> requiredSkills = buf.readList(FriendlyByteBuf::readResourceLocation);
        List<SkillEvolutionRecipe.ItemRequirement> items = buf.readList(b ->
                new SkillEvolutionRecipe.ItemRequirement(b.readResourceLocation(), b.readVarInt()));
        List<SkillEvolutionRecipe.EffectRequirement> effects = buf.readList(b ->
                new SkillEvolutionRecipe.EffectRequirement(b.readResourceLocation(), b.readVarInt()));
        double mpCost = buf.readDouble();
        List<SkillEvolutionRecipe.WeightedResult> results = buf.readList(b ->
                new SkillEvolutionRecipe.WeightedResult(b.readResourceLocation(), b.readVarInt()));
        // Each decoded list is wrapped in an unmodifiable copy before the record is built.
        return new SkillEvolutionRecipe(id, List.copyOf(owners), input, List.copyOf(requiredSkills),
                List.copyOf(items), List.copyOf(effects), mpCost, List.copyOf(results));
    }

    public void handle(IPayloadContext ctx) {
        // enqueueWork moves the update of the shared manager onto the main thread, so the network
        // handler does not change it directly.
        ctx.enqueueWork(() -> SkillEvolutionRecipeManager.INSTANCE.replace(recipes));
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
