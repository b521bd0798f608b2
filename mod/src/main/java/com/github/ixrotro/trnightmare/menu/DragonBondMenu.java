/*
 * A FriendshipMenu registered under the dragon-bond menu type. The server constructor passes the
 * entity's stats, category and bond values straight to the parent, along with this menu's own
 * cooldown key. The buffer constructor leaves all decoding to the parent.
 */
package com.github.ixrotro.trnightmare.menu;

import com.github.ixrotro.trnightmare.feature.friendship.FriendshipRequest;
import com.github.ixrotro.trnightmare.registry.NightmareMenuTypes;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

public class DragonBondMenu extends FriendshipMenu {
    public DragonBondMenu(int syncId, int entityId, ResourceLocation entityTypeId,
                          String entityDisplayNameKey, UUID entityUuid,
                          int friendship, int dislike, int loyalty,
                          int maxFriendship, int maxDislike, int maxLoyalty,
                          FriendshipRequest.Category category,
                          int bond, int maxBond) {
        // The cooldown key string is the only value this subclass adds to the parent's arguments.
        super(NightmareMenuTypes.DRAGON_BOND_MENU.get(), syncId,
            entityId, entityTypeId, entityDisplayNameKey, entityUuid,
            friendship, dislike, loyalty,
            maxFriendship, maxDislike, maxLoyalty,
            category,
            bond, maxBond,
            "trnightmare.menu.cooldown.dragon_bond");
    }

    public DragonBondMenu(int syncId, Inventory inv, FriendlyByteBuf buf) {
        super(NightmareMenuTypes.DRAGON_BOND_MENU.get(), syncId, inv, buf);
    }

    @Override
    public boolean stillValid(Player player) {
        // Overrides the parent to stay open while the player is alive, without any other
        // condition.
        return player.isAlive();
    }
}
