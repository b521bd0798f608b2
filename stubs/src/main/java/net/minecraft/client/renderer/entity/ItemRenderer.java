// Stand-in for Minecraft's ItemRenderer: item drawing does nothing.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemRenderer {
    /** Item models by item (the host may register them); others get a plain model. */
    public final Map<Item, BakedModel> models = new HashMap<>();
    public BakedModel getModel(ItemStack stack, Level level, LivingEntity entity, int seed) {
        BakedModel model = models.computeIfAbsent(stack.getItem(), i -> new BakedModel.Plain());
        BakedModel resolved = model.getOverrides().resolve(model, stack, level instanceof ClientLevel cl ? cl : null, entity, seed);
        // A null override result gives the base model in this stub, where Minecraft returns the
        // missing model.
        return resolved == null ? model : resolved;
    }
    /**
     * Both overloads draw nothing, unlike Minecraft.
     */
    public void renderStatic(LivingEntity entity, ItemStack stack, ItemDisplayContext ctx, boolean leftHand, PoseStack pose, MultiBufferSource buffers, Level level, int light, int overlay, int seed) {}
    public void renderStatic(ItemStack stack, ItemDisplayContext ctx, int light, int overlay, PoseStack pose, MultiBufferSource buffers, Level level, int seed) {}
}
