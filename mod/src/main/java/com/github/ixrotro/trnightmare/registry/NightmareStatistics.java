/*
 * Registers the mod's custom statistics. The custom-stat registry stores ResourceLocation values,
 * so each holder queues a supplier that returns the location identifying one stat. Some suppliers
 * build the location inline from "trnightmare" and the stat's own path. Others return a constant
 * held in an ability helper class, so the helper and this registry share one id. All holders are
 * queued during class initialisation, before init can run.
 */
package com.github.ixrotro.trnightmare.registry;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.AgniHelper;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.AkashicRecordsHelper;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.BelphegorHelper;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.CthughaHelper;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.GalatineHelper;
import com.github.ixrotro.trnightmare.ability.skill.unique.DeadlyPoisonHelper;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class NightmareStatistics {
    /**
     * Values in this registry are the stat ids themselves, which is why ResourceLocation is used
     * for both the entry type and the value type.
     */
    private static final DeferredRegister<ResourceLocation> CUSTOM_STATS =
            DeferredRegister.create(Registries.CUSTOM_STAT, "trnightmare");

    /**
     * Registered under "spiritrons_used", the same path the supplier puts in the location, so key
     * and value agree. The field name plays no part in the id.
     */
    public static final DeferredHolder<ResourceLocation, ResourceLocation> SPIRIT_USES =
            CUSTOM_STATS.register("spiritrons_used", () ->
                    ResourceLocation.fromNamespaceAndPath("trnightmare", "spiritrons_used"));

    // Agni custom stats
    public static final DeferredHolder<ResourceLocation, ResourceLocation> AGNI_BLAZE_POWDER_EATEN =
            CUSTOM_STATS.register("agni_blaze_powder_eaten", () -> AgniHelper.STAT_BLAZE_POWDER_EATEN);

    /**
     * The helper constant is read inside the lambda, so the helper class loads only when the
     * registry event calls the supplier, not when this class initialises. The registry key is the
     * literal "agni_blazeball_kills", set separately from the constant. If the constant's path
     * differs, the entry is keyed by one id and holds the other.
     */
    public static final DeferredHolder<ResourceLocation, ResourceLocation> AGNI_BLAZE_BALL_KILLS =
            CUSTOM_STATS.register("agni_blazeball_kills", () -> AgniHelper.STAT_BLAZE_BALL_KILLS);

    public static final DeferredHolder<ResourceLocation, ResourceLocation> BELPHEGOR_SLEEP_COUNT =
            CUSTOM_STATS.register("belphegor_sleep_count", () -> BelphegorHelper.STAT_SLEEP_COUNT);

    /**
     * Like its neighbours, this entry is keyed by its literal path while its value comes from a
     * helper constant.
     */
    public static final DeferredHolder<ResourceLocation, ResourceLocation> LETHAL_DOSE_AT_100 =
            CUSTOM_STATS.register("lethal_dose_at_100", () -> DeadlyPoisonHelper.STAT_LETHAL_DOSE_FULL);

    public static final DeferredHolder<ResourceLocation, ResourceLocation> MASAYUUKI_DEFEATS =
            CUSTOM_STATS.register("masayuuki_defeats", () -> CthughaHelper.STAT_MASAYUUKI_DEFEATS);

    public static final DeferredHolder<ResourceLocation, ResourceLocation> TRUE_DEMON_LORDS_SLAIN =
            CUSTOM_STATS.register("true_demon_lords_slain", () -> GalatineHelper.STAT_TRUE_DEMON_LORDS_SLAIN);

    public static final DeferredHolder<ResourceLocation, ResourceLocation> BEDROCK_MINED =
            CUSTOM_STATS.register("bedrock_mined", () -> AkashicRecordsHelper.STAT_BEDROCK_MINED);

    // Zehirete custom stats
    public static final DeferredHolder<ResourceLocation, ResourceLocation> ZEHIRETE_DRAGON_SLAYS =
            CUSTOM_STATS.register("zehirete_dragon_slays", () ->
                    ResourceLocation.fromNamespaceAndPath("trnightmare", "zehirete_dragon_slays"));

    /**
     * Built inline like the entries beside it, so key and value share the path
     * "zehirete_demon_fells".
     */
    public static final DeferredHolder<ResourceLocation, ResourceLocation> ZEHIRETE_DEMON_FELLS =
            CUSTOM_STATS.register("zehirete_demon_fells", () ->
                    ResourceLocation.fromNamespaceAndPath("trnightmare", "zehirete_demon_fells"));

    public static final DeferredHolder<ResourceLocation, ResourceLocation> ZEHIRETE_PHOENIX_ENDURES =
            CUSTOM_STATS.register("zehirete_phoenix_endures", () ->
                    ResourceLocation.fromNamespaceAndPath("trnightmare", "zehirete_phoenix_endures"));

    // Dimensional travel stats (distance in blocks)
    public static final DeferredHolder<ResourceLocation, ResourceLocation> OVERWORLD_BLOCKS_TRAVELLED =
            CUSTOM_STATS.register("overworld_blocks_travelled", () ->
                    ResourceLocation.fromNamespaceAndPath("trnightmare", "overworld_blocks_travelled"));

    public static final DeferredHolder<ResourceLocation, ResourceLocation> NETHER_BLOCKS_TRAVELLED =
            CUSTOM_STATS.register("nether_blocks_travelled", () ->
                    ResourceLocation.fromNamespaceAndPath("trnightmare", "nether_blocks_travelled"));


    /**
     * Pass the mod event bus here. Class initialisation has queued every holder before this runs,
     * and no holder yields its value until the registry event has fired.
     */
    public static void init(IEventBus bus){
        CUSTOM_STATS.register(bus);
    }
}
