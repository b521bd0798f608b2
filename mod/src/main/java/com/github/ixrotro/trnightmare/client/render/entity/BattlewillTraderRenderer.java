package com.github.ixrotro.trnightmare.client.render.entity;

import com.github.ixrotro.trnightmare.entity.trader.BattlewillTraderEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * Draws the Battlewill trader through GeckoLib with BattlewillTraderModel and a ground shadow of
 * radius 0.45.
 */
public class BattlewillTraderRenderer extends GeoEntityRenderer<BattlewillTraderEntity> {
    public BattlewillTraderRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new BattlewillTraderModel());
        this.shadowRadius = 0.45F;
    }
}
