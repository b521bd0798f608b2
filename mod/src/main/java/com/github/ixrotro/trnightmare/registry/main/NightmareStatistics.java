/*
 * Registers eleven custom statistic ids on a deferred register for the trnightmare namespace. Four
 * ids are built here from the same path they are registered under. The other seven are constants
 * read from ability and helper classes, so those classes supply the stored value while this class
 * supplies the registry name. init attaches the register to the mod event bus, after which the
 * registry event calls each supplier and binds its holder.
 */
package com.github.ixrotro.trnightmare.registry.main;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.AkashicRecordsHelper;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.BelphegorHelper;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.CthughaHelper;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.GalatineHelper;
import com.github.ixrotro.trnightmare.ability.skill.unique.DeadlyPoisonHelper;
import com.github.ixrotro.trnightmare.util.AgniHelper;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class NightmareStatistics {

    /**
     * Custom-stat registry entries are ResourceLocation values themselves, so each supplier
     * returns an id rather than constructing a new object.
     */
    private static final DeferredRegister<ResourceLocation> CUSTOM_STATS =
            DeferredRegister.create(Registries.CUSTOM_STAT, "trnightmare");

    /**
     * The field name differs from the registered path spiritrons_used; code that looks the stat up
     * by id must use the path, not the field name.
     */
    public static final DeferredHolder<ResourceLocation, ResourceLocation> SPIRIT_USES =
            CUSTOM_STATS.register("spiritrons_used", () ->
                    ResourceLocation.fromNamespaceAndPath("trnightmare", "spiritrons_used"));

    /**
     * The helper constant is read only when this supplier runs at registration, so the helper
     * class is loaded then rather than when this class initializes. The registry name
     * agni_blaze_powder_eaten is fixed here, independent of the constant's own value.
     */
    public static final DeferredHolder<ResourceLocation, ResourceLocation> AGNI_BLAZE_POWDER_EATEN =
            CUSTOM_STATS.register("agni_blaze_powder_eaten", () -> AgniHelper.STAT_BLAZE_POWDER_EATEN);

    public static final DeferredHolder<ResourceLocation, ResourceLocation> AGNI_BLAZE_BALL_KILLS =
            CUSTOM_STATS.register("agni_blazeball_kills", () -> AgniHelper.STAT_BLAZE_BALL_KILLS);

    public static final DeferredHolder<ResourceLocation, ResourceLocation> BELPHEGOR_SLEEP_COUNT =
            CUSTOM_STATS.register("belphegor_sleep_count", () -> BelphegorHelper.STAT_SLEEP_COUNT);

    public static final DeferredHolder<ResourceLocation, ResourceLocation> LETHAL_DOSE_AT_100 =
            CUSTOM_STATS.register("lethal_dose_at_100", () -> DeadlyPoisonHelper.STAT_LETHAL_DOSE_FULL);

    public static final DeferredHolder<ResourceLocation, ResourceLocation> MASAYUUKI_DEFEATS =
            CUSTOM_STATS.register("masayuuki_defeats", () -> CthughaHelper.STAT_MASAYUUKI_DEFEATS);

    public static final DeferredHolder<ResourceLocation, ResourceLocation> TRUE_DEMON_LORDS_SLAIN =
            CUSTOM_STATS.register("true_demon_lords_slain", () -> GalatineHelper.STAT_TRUE_DEMON_LORDS_SLAIN);

    public static final DeferredHolder<ResourceLocation, ResourceLocation> BEDROCK_MINED =
            CUSTOM_STATS.register("bedrock_mined", () -> AkashicRecordsHelper.STAT_BEDROCK_MINED);

    /**
     * Built inline like SPIRIT_USES, so the registry name and the stored id share the path
     * zehirete_dragon_slays.
     */
    public static final DeferredHolder<ResourceLocation, ResourceLocation> ZEHIRETE_DRAGON_SLAYS =
            CUSTOM_STATS.register("zehirete_dragon_slays", () ->
                    ResourceLocation.fromNamespaceAndPath("trnightmare", "zehirete_dragon_slays"));

    public static final DeferredHolder<ResourceLocation, ResourceLocation> ZEHIRETE_DEMON_FELLS =
            CUSTOM_STATS.register("zehirete_demon_fells", () ->
                    ResourceLocation.fromNamespaceAndPath("trnightmare", "zehirete_demon_fells"));

    public static final DeferredHolder<ResourceLocation, ResourceLocation> ZEHIRETE_PHOENIX_ENDURES =
            CUSTOM_STATS.register("zehirete_phoenix_endures", () ->
                    ResourceLocation.fromNamespaceAndPath("trnightmare", "zehirete_phoenix_endures"));

    /**
     * Attaches the register to the given mod event bus; every statistic holder above stays unbound
     * until the custom-stat registry event fires afterwards.
     */
    public static void init(IEventBus bus) {
        CUSTOM_STATS.register(bus);
    }
}
