/*
 * Carries deals through to their effects and checks the slayer tomes and lacrimas. The soul tests
 * mark a soul forfeit in DealWorldData and claim it through DealManager.claimSoul. One then runs a
 * forced soul deal from a written book the lord holds, and the other reads ownership directly. The
 * book-deal test builds offer parts with dealmaker dealcreate commands and checks magicule, soul
 * points, soul trait and soul type once the giver confirms. The tome and lacrima tests press the
 * use key with the item in hand, then check what was learned, whether the stack was used up, and
 * the refusal for a second element or category.
 */
package com.github.ixrotro.trnightmare.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.ixrotro.trnightmare.capability.SoulCapabilityProvider;
import com.github.ixrotro.trnightmare.capability.SoulData;
import com.github.ixrotro.trnightmare.capability.SoulTrait;
import com.github.ixrotro.trnightmare.capability.SoulType;
import com.github.ixrotro.trnightmare.config.mechanic.ContentGroupsConfig;
import com.github.ixrotro.trnightmare.feature.deal.DealManager;
import com.github.ixrotro.trnightmare.feature.dragonslayer.ArcaneSlayerElement;
import com.github.ixrotro.trnightmare.feature.dragonslayer.ArcaneSlayerOrigin;
import com.github.ixrotro.trnightmare.feature.dragonslayer.DragonElement;
import com.github.ixrotro.trnightmare.feature.dragonslayer.DragonSlayerOrigin;
import com.github.ixrotro.trnightmare.registry.ArcaneSlayerRegistry;
import com.github.ixrotro.trnightmare.registry.DragonSlayerRegistry;
import com.github.ixrotro.trnightmare.registry.NightmareAttachments;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;
import com.github.ixrotro.trnightmare.world.DealWorldData;
import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.WrittenBookContent;
import org.junit.jupiter.api.Test;

/** Deals carried out (forced soul deals, expiry, the energy and soul parts) and slayer tomes read. */
class DealsAndTomesTest {
    @Test
    void aForcedSoulDealCarriesOutItsReceivePart() {
        // Two fresh players keep the soul state apart from Dev, and both are logged out in
        // finally.
        ServerPlayer lord = Game.HOST.login("SoulLord"), bound = Game.HOST.login("SoulBound");
        try {
            SkillAPI.getSkillsFrom(lord).learnSkill(UltimateSkills.PAZUZU.get());
            // The bound player's soul is marked forfeit and then claimed by the lord, which sets
            // up the forced deal below.
            DealWorldData.get(Game.HOST.level).markSoulForfeit(bound.getUUID(), UUID.randomUUID());
            DealManager.claimSoul(Game.HOST.level, lord.getUUID(), bound.getUUID());
            ItemStack book = new ItemStack(Items.WRITTEN_BOOK);
            // The page holds the deal as SNBT text, and its receive part is one emerald, so the
            // only effect to check is that emerald moving.
            book.set(DataComponents.WRITTEN_BOOK_CONTENT, new WrittenBookContent(Filterable.passThrough("Pact"), "SoulLord", 0,
                    List.of(Filterable.passThrough(Component.literal(
                            "{title:\"Pact\",receive_components:[{type:\"item\",items:[{item_id:\"minecraft:emerald\",count:1}]}]}"))), true));
            lord.setItemInHand(InteractionHand.MAIN_HAND, book);
            // The lord is given the one emerald the receive part must hand over.
            lord.getInventory().add(new ItemStack(Items.EMERALD));
            // souldeal names the bound player, and the emerald must leave the lord and reach the
            // bound player without that player confirming anything.
            Game.type("as SoulLord trnightmare souldeal SoulBound");
            assertEquals(0, lord.getInventory().countItem(Items.EMERALD));
            assertEquals(1, bound.getInventory().countItem(Items.EMERALD));
        } finally {
            Game.HOST.logout(lord);
            Game.HOST.logout(bound);
        }
    }

    @Test
    void aLordClaimingASecondSoulLetsTheFirstGo() {
        // Random UUIDs keep these souls apart from any players and from data earlier tests stored.
        DealWorldData data = DealWorldData.get(Game.HOST.level);
        UUID lord = UUID.randomUUID(), first = UUID.randomUUID(), second = UUID.randomUUID();
        data.markSoulForfeit(first, UUID.randomUUID());
        data.markSoulForfeit(second, UUID.randomUUID());
        // Both claims succeed, but the second frees the first soul, so a lord holds one soul at a
        // time.
        assertTrue(DealManager.claimSoul(Game.HOST.level, lord, first));
        assertTrue(DealManager.claimSoul(Game.HOST.level, lord, second));
        assertFalse(data.isSoulClaimed(first));
        assertEquals(lord, data.getSoulOwner(second));
    }

    @Test
    void aDealWithAnExpiryShowsTheTimeLeft() {
        CompoundTag deal = new CompoundTag();
        deal.putString("title", "Lease");
        deal.putString("duration", "2h");
        CompoundTag naming = new CompoundTag();
        naming.putString("type", "naming");
        ListTag parts = new ListTag();
        parts.add(naming);
        deal.put("receive_components", parts);
        // The naming part and 2h duration make a deal whose display must show the time left.
        DealManager.createDeal(Game.HOST.level, deal, Game.HOST.player.getUUID(), UUID.randomUUID());
        String shown = Game.type("trnightmare deal " + deal.getUUID("deal_uuid"));
        // Either reading is accepted because the time left can drop below two hours between
        // creating the deal and showing it.
        assertTrue(shown.contains("Expires: §f2h 0m left") || shown.contains("Expires: §f1h 59m left"), shown);
        // The deal is ended so it does not stay active in the shared world data.
        DealManager.endDeal(Game.HOST.level, deal.getUUID("deal_uuid"));
    }

    @Test
    void aBookDealMovesEnergySoulPointsSoulTraitAndElementalSoulFromTargetToMaker() {
        ServerPlayer maker = Game.HOST.login("PactMaker"), giver = Game.HOST.login("PactGiver");
        try {
            SkillAPI.getSkillsFrom(maker).learnSkill(UniqueSkills.DEAL_MAKER.get());
            SkillAPI.getSkillsFrom(maker).learnSkill(UltimateSkills.PAZUZU.get());
            // The maker's base max magicule is recorded so the gain can be checked as a
            // difference.
            double makerMagicule = EnergyHelper.getBaseMaxMagicule(maker);
            // The giver starts at 1000 magicule and 1500 soul points with the LUCKY trait and
            // FLAME type, so each offer part has something to take.
            EnergyHelper.setMaxMagicule(giver, 1000);
            TensuraStorages.getExistenceFrom(giver).setSoulPoints(1500);
            SoulData giverSoul = SoulCapabilityProvider.resolve(giver);
            giverSoul.setSoulTrait(SoulTrait.LUCKY);
            giverSoul.setSoulType(SoulType.FLAME);
            // The steps run in order as PactMaker, and finalize must come last to produce the
            // book.
            for (String line : List.of("name Pact", "add offer existence_value magicule 100", "add offer awakening_souls 1000",
                    "add offer soul_trait", "add offer elemental_soul", "finalize")) {
                Game.type("as PactMaker trnightmare dealmaker dealcreate " + line);
            }
            ItemStack book = maker.getInventory().items.stream().filter(s -> s.is(Items.WRITTEN_BOOK)).findFirst().orElseThrow();
            UUID id = book.get(DataComponents.CUSTOM_DATA).copyTag().getUUID("deal_uuid");
            giver.setItemInHand(InteractionHand.MAIN_HAND, book.split(1));
            Game.type("as PactGiver trnightmare dealmaker deal confirm " + id);
            // The magicule part moves 100: the giver drops from 1000 to 900 and the maker rises by
            // 100.
            assertEquals(900, EnergyHelper.getBaseMaxMagicule(giver));
            assertEquals(makerMagicule + 100, EnergyHelper.getBaseMaxMagicule(maker));
            // The soul-point part moves 1000: the giver drops from 1500 to 500 and the maker holds
            // exactly 1000.
            assertEquals(500, TensuraStorages.getExistenceFrom(giver).getSoulPoints());
            assertEquals(1000, TensuraStorages.getExistenceFrom(maker).getSoulPoints());
            SoulData makerSoul = SoulCapabilityProvider.resolve(maker);
            // The giver's trait falls back to NEUTRAL and the maker gains LUCKY as a bonus trait;
            // the giver's soul type is cleared and FLAME becomes the maker's bonus type.
            assertEquals(SoulTrait.NEUTRAL, giverSoul.getSoulTrait());
            assertEquals(List.of(SoulTrait.LUCKY), makerSoul.getBonusSoulTraits());
            assertNull(giverSoul.getSoulType());
            assertEquals(List.of(SoulType.FLAME), makerSoul.getBonusSoulTypes());
        } finally {
            Game.HOST.logout(maker);
            Game.HOST.logout(giver);
        }
    }

    @Test
    void readingASlayerTomeTeachesItsMagicAndIsUsedUpUnlessTheSlayerRulesRefuse() {
        ServerPlayer dev = Game.HOST.player;
        Runnable restore = Game.raceRestorer();
        // A copy of the slayer origin attachment and the held item are saved so the finally block
        // can put both back.
        CompoundTag origin = dev.getData(NightmareAttachments.DRAGON_SLAYER_ORIGIN).copy();
        ItemStack held = dev.getMainHandItem();
        try {
            ItemStack tome = new ItemStack(DragonSlayerRegistry.TOMES.get(DragonElement.FIRE).get());
            dev.setItemInHand(InteractionHand.MAIN_HAND, tome);
            // The use key with the fire tome in hand must make fire the primary element, teach its
            // root skill and use the tome up.
            Game.type("key key.use");
            assertTrue(DragonSlayerOrigin.isPrimary(dev, DragonElement.FIRE));
            assertTrue(SkillAPI.getSkillsFrom(dev).getSkill(DragonSlayerRegistry.ROOTS.get(DragonElement.FIRE).get()).isPresent());
            assertTrue(tome.isEmpty(), "the tome was not used up");
            // Sky is no partner of Fire: the second element is refused and its tome kept.
            dev.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(DragonSlayerRegistry.TOMES.get(DragonElement.SKY).get()));
            // The reply must hold the incompatible key, no secondary element is set, and the sky
            // tome stays in hand.
            assertTrue(Game.type("key key.use").contains("teach.incompatible"));
            assertNull(DragonSlayerOrigin.secondary(dev));
            assertEquals(1, dev.getMainHandItem().getCount());
        } finally {
            // Restoring the saved origin undoes the fire claim, and any cooldown either tome's
            // item left on Dev is cleared.
            dev.setData(NightmareAttachments.DRAGON_SLAYER_ORIGIN, origin);
            for (DragonElement element : List.of(DragonElement.FIRE, DragonElement.SKY)) {
                dev.getCooldowns().removeCooldown(DragonSlayerRegistry.TOMES.get(element).get());
            }
            dev.setItemInHand(InteractionHand.MAIN_HAND, held);
            restore.run();
        }
    }

    @Test
    void aDragonSlayerRefusedByTheContentGroupsClaimsNoElement() {
        ServerPlayer gated = Game.HOST.login("Gated"); // the game loads first: the mod registers the config it reads
        ContentGroupsConfig config = ConfigRegistry.getConfig(ContentGroupsConfig.class);
        try {
            // FairyTail content is turned off but the iron root and its roar are exempted, so only
            // iron can be learned.
            config.FairyTailContent = false;
            config.alwaysEnabled = List.of("trnightmare:iron_dragon_slayer", "trnightmare:iron_dragon_roar");
            assertTrue(Game.type("as Gated learn trnightmare:fire_dragon_slayer").contains("Not learned"));
            String iron = Game.type("as Gated learn trnightmare:iron_dragon_slayer");
            assertFalse(iron.contains("Not learned"), iron); // fire was not claimed before the gate refused it
            // Iron must become the primary element, and its roar must arrive after the tick even
            // though the group is off.
            assertTrue(DragonSlayerOrigin.isPrimary(gated, DragonElement.IRON));
            Game.tick(1); // the root's kit comes in a server task
            assertTrue(SkillAPI.getSkillsFrom(gated).getSkill(ResourceLocation.parse("trnightmare:iron_dragon_roar")).isPresent());
        } finally {
            // Both config fields are set back in finally, since later tests read them.
            config.FairyTailContent = true;
            config.alwaysEnabled = List.of();
            Game.HOST.logout(gated);
        }
    }

    @Test
    void anArcaneLacrimaTeachesItsElementAndIsUsedUpUnlessASecondCategoryIsRefused() {
        ServerPlayer dev = Game.HOST.player;
        Runnable restore = Game.raceRestorer();
        ItemStack held = dev.getMainHandItem();
        try {
            ItemStack lacrima = new ItemStack(ArcaneSlayerRegistry.LACRIMAS.get(ArcaneSlayerElement.FIRE_GOD).get());
            dev.setItemInHand(InteractionHand.MAIN_HAND, lacrima);
            // Using the fire-god lacrima must teach that element and use up the stack.
            Game.type("key key.use");
            assertTrue(ArcaneSlayerOrigin.knows(dev, ArcaneSlayerElement.FIRE_GOD));
            assertTrue(lacrima.isEmpty(), "the lacrima was not used up"); // its slot may take a reward for skills learned
            // A devil slayer element is a second category: refused, and its lacrima kept.
            dev.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ArcaneSlayerRegistry.LACRIMAS.get(ArcaneSlayerElement.ICE_DEVIL).get()));
            // The ice-devil lacrima belongs to a second category, so the reply must hold the devil
            // refusal, the element stays unknown and the lacrima stays in hand.
            assertTrue(Game.type("key key.use").contains("trnightmare.slayer.category.refused.devil"));
            assertFalse(ArcaneSlayerOrigin.knows(dev, ArcaneSlayerElement.ICE_DEVIL));
            assertEquals(1, dev.getMainHandItem().getCount());
        } finally {
            // Any cooldown either lacrima's item left on Dev is cleared, then the held item and
            // race are restored.
            for (ArcaneSlayerElement element : List.of(ArcaneSlayerElement.FIRE_GOD, ArcaneSlayerElement.ICE_DEVIL)) {
                dev.getCooldowns().removeCooldown(ArcaneSlayerRegistry.LACRIMAS.get(element).get());
            }
            dev.setItemInHand(InteractionHand.MAIN_HAND, held);
            restore.run();
        }
    }

    @Test
    void aLooseUniqueSlayerTomeOutlivesItsLifespan() {
        ServerPlayer dev = Game.HOST.player;
        ItemEntity tome = new ItemEntity(Game.HOST.level, dev.getX() + 5, dev.getY(), dev.getZ(),
                new ItemStack(ArcaneSlayerRegistry.TOMES.get(ArcaneSlayerElement.NUCLEAR_GOD).get()));
        // The lifespan is cut to 20 ticks, and 40 ticks then pass, twice that, so a normal item
        // would be gone.
        tome.lifespan = 20;
        Game.HOST.level.addFreshEntity(tome);
        try {
            Game.tick(40);
            // The unique tome must still be alive after its lifespan has run out.
            assertTrue(tome.isAlive(), "the loose tome despawned");
        } finally {
            // The tome is discarded in finally so it does not stay in the world for later tests.
            tome.discard();
        }
    }
}
