// Stand-in for Tensura's TensuraAdvancements: advancement ids and granting them to a player.
package io.github.manasmods.tensura.advancement;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class TensuraAdvancements {
    public static final class Adventure {
        public static final ResourceLocation MASTER_SMITH = ResourceLocation.fromNamespaceAndPath("tensura", "adventure/master_smith");
        public static final ResourceLocation TRAITOR = ResourceLocation.fromNamespaceAndPath("tensura", "adventure/traitor");
    }

    /** Awards every criterion of the advancement when the server knows it. */
    public static void grant(ServerPlayer player, ResourceLocation id) {
        AdvancementHolder advancement = player.server.getAdvancements().get(id);
        if (advancement == null) return;
        for (String criterion : advancement.value().criteria().keySet()) player.getAdvancements().award(advancement, criterion);
    }

    private TensuraAdvancements() {}
}
