/*
 * Drives the use key through Game.type and checks two outcomes. With FairyTailContent off, a fire
 * dragon-slayer tome in hand is refused with the content-groups disabled message and left whole.
 * With it back on, a monster codex aimed at an ogre two blocks away prints the oni bloodline
 * header. The test changes the shared host player's hand, rotation and the config, so the finally
 * block puts each back for later tests.
 */
package com.github.ixrotro.trnightmare.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.ixrotro.trnightmare.config.mechanic.ContentGroupsConfig;
import com.github.ixrotro.trnightmare.feature.dragonslayer.DragonElement;
import com.github.ixrotro.trnightmare.registry.DragonSlayerRegistry;
import io.github.manasmods.manascore.config.ConfigRegistry;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** The use key as the game's: the held item's use and the use on the entity Dev looks at post NeoForge's interaction events. */
class UseEventsTest {
    @Test
    void theUseKeyIsRefusedADisabledTomeAndReadsTheBloodlineOfAnOgreDevLooksAtInTheCodex() {
        ServerPlayer dev = Game.HOST.player;
        ContentGroupsConfig config = ConfigRegistry.getConfig(ContentGroupsConfig.class);
        ItemStack held = dev.getMainHandItem();
        // Saved here and written back in the finally block, since setXRot and lookAt below turn
        // the shared player.
        float yaw = dev.getYRot(), pitch = dev.getXRot();
        Entity ogre = BuiltInRegistries.ENTITY_TYPE.get(Game.id("ogre")).create(Game.HOST.level);
        try {
            config.FairyTailContent = false;
            ItemStack tome = new ItemStack(DragonSlayerRegistry.TOMES.get(DragonElement.FIRE).get());
            dev.setItemInHand(InteractionHand.MAIN_HAND, tome);
            dev.setXRot(-90); // up at the sky: nothing picked, the item is used
            assertTrue(Game.type("key key.use").contains("trnightmare.content_groups.item_disabled"));
            assertSame(tome, dev.getMainHandItem());
            assertEquals(1, tome.getCount(), "the refused tome was used");
            config.FairyTailContent = true;
            dev.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(BuiltInRegistries.ITEM.get(Game.id("monster_codex"))));
            // Two blocks along x at Dev's feet height, so lookAt below aims the eyes at its box
            // centre and the use picks the ogre rather than the ground.
            ogre.moveTo(dev.getX() + 2, dev.getY(), dev.getZ());
            Game.HOST.level.addFreshEntity(ogre);
            dev.lookAt(EntityAnchorArgument.Anchor.EYES, ogre.getBoundingBox().getCenter());
            Game.tick(1); // the client sees the ogre and picks it in its frame
            assertTrue(Game.type("key key.use").contains("trnightmare.oni_bloodline.header"));
        } finally {
            // Reset to true even when an assertion fails, as the config object is shared with
            // other tests.
            config.FairyTailContent = true;
            ogre.discard();
            dev.setItemInHand(InteractionHand.MAIN_HAND, held);
            dev.setYRot(yaw);
            dev.setXRot(pitch);
        }
    }
}
