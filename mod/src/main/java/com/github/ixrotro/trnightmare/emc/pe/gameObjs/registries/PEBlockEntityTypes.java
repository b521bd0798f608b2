/*
 * Static handles to two block entity types in ProjectE's namespace, built by id rather than
 * registered here. Each holder binds only after something registers a type under that id, so
 * CONDENSER and CONDENSER_MK2 should be read through get only after registration.
 */
package com.github.ixrotro.trnightmare.emc.pe.gameObjs.registries;

import com.github.ixrotro.trnightmare.emc.pe.api.ProjectEAPI;
import com.github.ixrotro.trnightmare.emc.pe.gameObjs.block_entities.CondenserBlockEntity;
import com.github.ixrotro.trnightmare.emc.pe.gameObjs.block_entities.CondenserMK2BlockEntity;
import com.github.ixrotro.trnightmare.emc.pe.gameObjs.registration.impl.BlockEntityTypeRegistryObject;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.registries.DeferredHolder;

/** ProjectE's condenser block entity types, referenced by id; they bind only when ProjectE registers them. */
public final class PEBlockEntityTypes {

    public static final BlockEntityTypeRegistryObject<CondenserBlockEntity> CONDENSER = ref("condenser");
    public static final BlockEntityTypeRegistryObject<CondenserMK2BlockEntity> CONDENSER_MK2 = ref("condenser_mk2");

    private PEBlockEntityTypes() {
    }

    /**
     * Builds the id from ProjectE's mod id and the path, so "condenser_mk2" gives
     * PROJECTE_MODID:condenser_mk2. BE is inferred from the field being assigned and is not
     * checked against the type actually registered.
     */
    private static <BE extends BlockEntity> BlockEntityTypeRegistryObject<BE> ref(String path) {
        return new BlockEntityTypeRegistryObject<>(DeferredHolder.create(Registries.BLOCK_ENTITY_TYPE,
                ResourceLocation.fromNamespaceAndPath(ProjectEAPI.PROJECTE_MODID, path)));
    }
}
