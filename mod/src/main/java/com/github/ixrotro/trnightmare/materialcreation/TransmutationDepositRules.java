package com.github.ixrotro.trnightmare.materialcreation;

import com.github.ixrotro.trnightmare.emc.pe.api.ItemInfo;
import com.github.ixrotro.trnightmare.emc.pe.gameObjs.container.inventory.TransmutationInventory;

import java.math.BigInteger;

import net.minecraft.world.item.ItemStack;

/**
 * Rules for burning bound daemon materials (see {@link DaemonMaterialHelper}) in the transmutation inventory
 * and the EMC credited for them.
 */
public final class TransmutationDepositRules {
    private TransmutationDepositRules() {
    }

    /**
     * True if the player may burn this stack in the transmutation UI (bound stack only and knowledge present).
     */
    public static boolean allowsBurnDeposit(TransmutationInventory inv, ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        if (!DaemonMaterialHelper.isBound(stack)) {
            return false;
        }
        // Knowledge is required as well, so a bound stack the player hasn't learned cannot be
        // burned.
        return inv.provider.hasKnowledge(ItemInfo.fromStack(stack));
    }

    /** EMC credit for a deposit: half the total EMC of the deposited items. */
    public static BigInteger emcCreditForDeposit(long emcPerItem, int count) {
        if (emcPerItem <= 0 || count <= 0) {
            return BigInteger.ZERO;
        }
        // BigInteger avoids long overflow. Division floors odd totals, e.g. 5 EMC x 3 = 15 credits
        // 7.
        return BigInteger.valueOf(emcPerItem).multiply(BigInteger.valueOf(count)).divide(BigInteger.TWO);
    }
}
