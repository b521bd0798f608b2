package com.github.ixrotro.trnightmare.client.render.entity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

/**
 * Renderer of the angel knight and the seraph: the wide player frame of {@link SentientAngelRenderer},
 * textured by the entity's own angel texture.
 */
public class TrAngelRenderer extends SentientAngelRenderer {
    public TrAngelRenderer(EntityRendererProvider.Context context) {
        super(context);
    }
}
