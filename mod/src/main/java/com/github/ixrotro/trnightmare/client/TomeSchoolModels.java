/*
 * Swaps the magic tome's item model for a per-school cover on the client. During model
 * registration each school's cover is requested as a standalone model. After baking, the covers
 * that baked are collected, and the tensura magic_tome inventory model is replaced by a wrapper
 * whose overrides return the cover for the stack's school. Registration has to come first, because
 * only registered standalone models are present in the baked map. Stacks with no school, or whose
 * cover did not bake, go through the tome's original overrides.
 */
package com.github.ixrotro.trnightmare.client;

import com.github.ixrotro.trnightmare.ability.magic.TomeSchool;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.model.BakedModelWrapper;

import org.jetbrains.annotations.Nullable;

/**
 * Client model wiring for magic tomes: each school's cover is loaded as its
 * own standalone model, and the base tome model is wrapped so its overrides
 * pick the cover matching the stack's school, falling back to the original
 * overrides.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class TomeSchoolModels {

    /**
     * Key of the baked model that gets replaced; it lives in the tensura namespace, so it may be
     * absent.
     */
    private static final ModelResourceLocation MAGIC_TOME = ModelResourceLocation.inventory(
            ResourceLocation.fromNamespaceAndPath("tensura", "magic_tome"));

    private TomeSchoolModels() {
    }

    @SubscribeEvent
    public static void onRegisterAdditional(ModelEvent.RegisterAdditional event) {
        for (TomeSchool school : TomeSchool.values()) {
            // Without this registration the cover would not be baked, and onModifyBakingResult
            // would find nothing for that school.
            event.register(ModelResourceLocation.standalone(school.modelId()));
        }
    }

    @SubscribeEvent
    public static void onModifyBakingResult(ModelEvent.ModifyBakingResult event) {
        Map<ModelResourceLocation, BakedModel> models = event.getModels();
        BakedModel tome = models.get(MAGIC_TOME);
        // With no tome model there is nothing to wrap, so the models map is left unchanged.
        if (tome == null) {
            return;
        }
        Map<TomeSchool, BakedModel> covers = new EnumMap<>(TomeSchool.class);
        for (TomeSchool school : TomeSchool.values()) {
            BakedModel cover = models.get(ModelResourceLocation.standalone(school.modelId()));
            // A cover that did not bake is left out of the map rather than stored as null, so
            // resolve falls through to the original overrides for that school.
            if (cover != null) {
                covers.put(school, cover);
            }
        }
        // Built once and shared by every later resolve, capturing the tome's original overrides
        // before the map entry is replaced.
        ItemOverrides overrides = new SchoolOverrides(tome.getOverrides(), covers);
        // Only getOverrides is changed; the wrapper passes everything else through to the original
        // baked tome.
        models.put(MAGIC_TOME, new BakedModelWrapper<BakedModel>(tome) {
            @Override
            public ItemOverrides getOverrides() {
                return overrides;
            }
        });
    }

    private static final class SchoolOverrides extends ItemOverrides {
        private final ItemOverrides original;
        private final Map<TomeSchool, BakedModel> covers;

        private SchoolOverrides(ItemOverrides original, Map<TomeSchool, BakedModel> covers) {
            this.original = original;
            this.covers = covers;
        }

        @Override
        public @Nullable BakedModel resolve(BakedModel model, ItemStack stack, @Nullable ClientLevel level,
                                            @Nullable LivingEntity entity, int seed) {
            TomeSchool school = TomeSchool.of(stack);
            // A stack whose school has a baked cover returns that cover and never reaches the
            // original overrides; a null school or a missing cover gives null here and falls
            // through.
            BakedModel cover = school == null ? null : covers.get(school);
            return cover != null ? cover : original.resolve(model, stack, level, entity, seed);
        }
    }
}
