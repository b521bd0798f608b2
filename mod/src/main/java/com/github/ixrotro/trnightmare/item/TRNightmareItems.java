/*
 * Registers seven items in the "trnightmare" namespace on one deferred item register and exposes a
 * handle for each. The static fields are created when the class loads, but the items are added to
 * the game only after init hands the register to the mod event bus. The handles should be read
 * only after that registration has run. Each factory gets the item's full id, either through a
 * constructor reference or a lambda.
 */
package com.github.ixrotro.trnightmare.item;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class TRNightmareItems {
    /**
     * A single register backs every handle below, so init registering it once covers all seven
     * items.
     */
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("trnightmare");

    public static final DeferredItem<DealContractItem> DEAL_CONTRACT = ITEMS.register(
            "deal_contract",
            DealContractItem::new);

    public static final DeferredItem<SoulItem> SOUL_ITEM = ITEMS.register(
            "soul",
            id -> new SoulItem(id));

    public static final DeferredItem<SkillCrystalItem> SKILL_CRYSTAL = ITEMS.register(
            "skill_crystal",
            id -> new SkillCrystalItem(id));

    public static final DeferredItem<AncientGrimoireItem> ANCIENT_GRIMOIRE = ITEMS.register(
            "ancient_grimoire",
            id -> new AncientGrimoireItem(id));

    public static final DeferredItem<BetweenTimeGrimoireItem> BETWEEN_TIME_GRIMOIRE = ITEMS.register(
            "between_time_grimoire",
            id -> new BetweenTimeGrimoireItem(id));

    public static final DeferredItem<RuinedHistoryBookItem> RUINED_HISTORY_BOOK = ITEMS.register(
            "ruined_history_book",
            RuinedHistoryBookItem::new);

    public static final DeferredItem<AncientHistoryBookItem> ANCIENT_HISTORY_BOOK = ITEMS.register(
            "ancient_history_book",
            AncientHistoryBookItem::new);

    private TRNightmareItems() {
    }

    /**
     * Must be called with the mod event bus during mod setup; without it, none of the handles
     * above ever resolves to an item.
     */
    public static void init(IEventBus modEventBus) {
        ITEMS.register(modEventBus);
    }
}
