/*
 * Fixed nuclear damage and a spirit damage that scales with banked souls.
 */
package com.github.ixrotro.trnightmare.ability.flame;

import net.minecraft.world.entity.player.Player;

public final class WhiteFlareDamage {
    private WhiteFlareDamage() {
    }

    public static float nuclear() {
        return 250.0F;
    }

    public static float spirit(Player player) {
        int souls = SoulBankHelper.getSoulCount(player);
        // 50 per soul, capped at 500, reached from 10 souls.
        return Math.min(500.0F, (float)souls * 50.0F);
    }
}
