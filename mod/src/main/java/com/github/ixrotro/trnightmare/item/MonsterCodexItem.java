package com.github.ixrotro.trnightmare.item;

import net.minecraft.world.item.Item;

/**
 * The Monster Codex: using it opens the codex of monsters met (handled by the codex events).
 */
public class MonsterCodexItem extends Item {
    public MonsterCodexItem(Item.Properties properties) {
        super(properties);
    }

}
