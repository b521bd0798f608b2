/*
 * Registers the mod's items in one DeferredRegister under the trnightmare namespace and binds each
 * one to a public DeferredItem handle. Single items are queued directly by field initializers. Two
 * enum-driven lists queue one item per enum constant. init attaches the register to the mod event
 * bus so that all the queued items are built during registration.
 */
package com.github.ixrotro.trnightmare.registry;

import com.github.ixrotro.trnightmare.feature.devilfruit.DevilFruit;
import com.github.ixrotro.trnightmare.feature.devilfruit.DevilFruitItem;
import com.github.ixrotro.trnightmare.feature.life.EngagementRingItem;
import com.github.ixrotro.trnightmare.feature.spellcraft.LostPageItem;
import com.github.ixrotro.trnightmare.feature.spellcraft.SpellScrollItem;
import com.github.ixrotro.trnightmare.item.AncientGrimoireItem;
import com.github.ixrotro.trnightmare.item.AncientHistoryBookItem;
import com.github.ixrotro.trnightmare.item.BetweenTimeGrimoireItem;
import com.github.ixrotro.trnightmare.item.BlueprintScrollItem;
import com.github.ixrotro.trnightmare.item.CoreflameItem;
import com.github.ixrotro.trnightmare.item.DealContractItem;
import com.github.ixrotro.trnightmare.item.LabyrinthSigilItem;
import com.github.ixrotro.trnightmare.item.NationBookItem;
import com.github.ixrotro.trnightmare.item.RuinedHistoryBookItem;
import com.github.ixrotro.trnightmare.item.SkillCrystalItem;
import com.github.ixrotro.trnightmare.item.SoulItem;

import java.util.Arrays;
import java.util.List;

import net.minecraft.world.item.Rarity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class TRNightmareItems {
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("trnightmare");

    /**
     * register gives the factory the item's registry name, so these item classes are constructed
     * from that id. The registerItem calls further down instead receive an Item.Properties to
     * configure.
     */
    public static final DeferredItem<DealContractItem> DEAL_CONTRACT =
            ITEMS.register("deal_contract", DealContractItem::new);
    public static final DeferredItem<SoulItem> SOUL_ITEM =
            ITEMS.register("soul",          id -> new SoulItem(id));
    public static final DeferredItem<SkillCrystalItem> SKILL_CRYSTAL =
            ITEMS.register("skill_crystal", id -> new SkillCrystalItem(id));
    public static final DeferredItem<AncientGrimoireItem> ANCIENT_GRIMOIRE =
            ITEMS.register("ancient_grimoire", id -> new AncientGrimoireItem(id));
    public static final DeferredItem<BetweenTimeGrimoireItem> BETWEEN_TIME_GRIMOIRE =
            ITEMS.register("between_time_grimoire", id -> new BetweenTimeGrimoireItem(id));
    public static final DeferredItem<RuinedHistoryBookItem> RUINED_HISTORY_BOOK =
            ITEMS.register("ruined_history_book", RuinedHistoryBookItem::new);
    public static final DeferredItem<AncientHistoryBookItem> ANCIENT_HISTORY_BOOK =
            ITEMS.register("ancient_history_book", AncientHistoryBookItem::new);
    public static final DeferredItem<SpellScrollItem> SPELL_SCROLL =
            ITEMS.register("spell_scroll", SpellScrollItem::new);
    public static final DeferredItem<LostPageItem> LOST_PAGE =
            ITEMS.register("lost_page", LostPageItem::new);
    public static final DeferredItem<NationBookItem> NATION_BOOK =
            ITEMS.registerItem("nation_book", NationBookItem::new);
    public static final DeferredItem<BlueprintScrollItem> BLUEPRINT_SCROLL =
            ITEMS.registerItem("blueprint_scroll", BlueprintScrollItem::new);
    /**
     * The stack limit of 1 is set here through the properties rather than inside the item class,
     * so each ring takes its own slot.
     */
    public static final DeferredItem<EngagementRingItem> ENGAGEMENT_RING =
            ITEMS.registerItem("engagement_ring", p -> new EngagementRingItem(p.stacksTo(1)));
    public static final DeferredItem<LabyrinthSigilItem> LABYRINTH_SIGIL =
            ITEMS.registerItem("labyrinth_sigil", LabyrinthSigilItem::new);
    /**
     * One coreflame is made per Titan constant and named "coreflame_" plus the constant's id, so a
     * Titan whose id is "x" becomes coreflame_x. Every coreflame stacks to 1, is fire resistant
     * and has EPIC rarity. The list follows the order of values(), and toList returns an
     * unmodifiable list.
     */
    public static final List<DeferredItem<CoreflameItem>> COREFLAMES = Arrays.stream(CoreflameItem.Titan.values())
            .map(titan -> ITEMS.registerItem("coreflame_" + titan.id,
                    p -> new CoreflameItem(titan, p.stacksTo(1).fireResistant().rarity(Rarity.EPIC))))
            .toList();
    /**
     * Devil fruits follow the same pattern with the id taken from itemId(). Each id produced here
     * must differ from every other name in this register.
     */
    public static final List<DeferredItem<DevilFruitItem>> DEVIL_FRUITS = Arrays.stream(DevilFruit.values())
            .map(fruit -> ITEMS.registerItem(fruit.itemId(),
                    p -> new DevilFruitItem(fruit, p.rarity(Rarity.EPIC))))
            .toList();

    private TRNightmareItems() {}

    /**
     * Call this once with the mod event bus. Every entry above is queued by then, because calling
     * it loads the class first.
     */
    public static void init(IEventBus modEventBus) { ITEMS.register(modEventBus); }
}
