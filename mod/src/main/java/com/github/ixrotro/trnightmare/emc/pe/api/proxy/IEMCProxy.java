package com.github.ixrotro.trnightmare.emc.pe.api.proxy;

import com.github.ixrotro.trnightmare.emc.pe.compat.ProjectECompat;

import net.minecraft.world.item.ItemStack;

/** EMC lookups. Values come from ProjectE when it is loaded; without it no item has EMC. */
public interface IEMCProxy {

    IEMCProxy INSTANCE = ProjectECompat::hasEmcValue;

    boolean hasValue(ItemStack stack);
}
