// Stand-in for Tensura's MagicSlashRenderer: a projectile renderer (drawing does nothing here).
package io.github.manasmods.tensura.client.entity.projectile.magic;

import io.github.manasmods.tensura.entity.TensuraProjectile;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public class MagicSlashRenderer<T extends TensuraProjectile> extends EntityRenderer<T> {
    public MagicSlashRenderer(EntityRendererProvider.Context context) { super(context); }

    @Override public ResourceLocation getTextureLocation(T entity) {
        ResourceLocation[] textures = entity.getTextureLocation();
        return textures.length > 0 ? textures[0] : ResourceLocation.fromNamespaceAndPath("tensura", "textures/entity/projectile/" + entity.getType().toShortString() + ".png");
    }
}
