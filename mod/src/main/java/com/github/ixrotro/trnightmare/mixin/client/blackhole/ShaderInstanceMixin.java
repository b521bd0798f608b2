/*
 * Gives every ShaderInstance a cached handle to a uniform named "BlackHoleCenter" and lets callers
 * write a world position into it through IShaderInstance. The constructor hook looks the uniform
 * up once per shader, and the setter then reuses that handle on every call. Shaders whose program
 * declares no such uniform keep a null handle, so the setter does nothing for them.
 */
package com.github.ixrotro.trnightmare.mixin.client.blackhole;

import com.github.ixrotro.trnightmare.client.blackhole.api.IShaderInstance;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ShaderInstance.class, remap = false)
public abstract class ShaderInstanceMixin implements IShaderInstance {
    /**
     * Null when the loaded shader has no "BlackHoleCenter" uniform; it is set once per instance by
     * init and read only by the setter.
     */
    @Unique
    @Nullable
    private Uniform BLACK_HOLE_CENTER;

    /**
     * Resolves to the target class's own uniform lookup by name, which the constructor hook uses
     * to fill the cached field.
     */
    @Shadow @Nullable public abstract Uniform getUniform(String pName);

    /**
     * Runs at the end of the three-argument constructor, so the lookup sees whatever uniforms the
     * rest of the constructor body registered.
     */
    @Inject(method = "<init>(Lnet/minecraft/server/packs/resources/ResourceProvider;Lnet/minecraft/resources/ResourceLocation;Lcom/mojang/blaze3d/vertex/VertexFormat;)V", at = @At("TAIL"), remap = false)
    private void init(ResourceProvider pResourceProvider, ResourceLocation shaderLocation, VertexFormat pVertexFormat, CallbackInfo ci) {
        this.BLACK_HOLE_CENTER = this.getUniform("BlackHoleCenter");
    }

    @Override
    @Unique
    public void reinforcedBlackHoles$setBlackHoleCenter(Vec3 center) {
        // Shaders without the uniform skip quietly, so the setter can be called on any shader.
        if (this.BLACK_HOLE_CENTER == null) return;

        // Doubles are narrowed to floats for the uniform; for example, a center of (1.5, 64.0,
        // -3.25) is sent as 1.5f, 64.0f, -3.25f.
        this.BLACK_HOLE_CENTER.set((float)center.x, (float)center.y, (float)center.z);
    }
}
