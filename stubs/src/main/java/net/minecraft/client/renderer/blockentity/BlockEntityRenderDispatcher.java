// Stand-in for Minecraft's BlockEntityRenderDispatcher: block-entity renderers by type (the host fills it).
package net.minecraft.client.renderer.blockentity;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Camera;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class BlockEntityRenderDispatcher {
    public final Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers = new HashMap<>();
    public Camera camera = new Camera();
    @SuppressWarnings("unchecked")
    public <E extends BlockEntity> BlockEntityRenderer<E> getRenderer(E be) { return (BlockEntityRenderer<E>) renderers.get(be.getType()); }
}
