package com.github.ixrotro.trnightmare.feature.nation;

import net.minecraft.world.item.Item;

/**
 * The mason's ledger: the nation builder's book of blueprints and plans (handled by the nation build events).
 */
public class MasonsLedgerItem extends Item {
    public MasonsLedgerItem(Item.Properties properties) {
        super(properties);
    }

}
