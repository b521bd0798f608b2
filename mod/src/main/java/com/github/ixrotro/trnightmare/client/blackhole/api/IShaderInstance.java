package com.github.ixrotro.trnightmare.client.blackhole.api;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

/** Contrato interno para {@link ShaderInstance} que fija el centro del black hole. */
public interface IShaderInstance {
    /**
     * The cast through Object always compiles. At runtime it throws ClassCastException unless the
     * shader instance implements this interface.
     */
    static IShaderInstance fromShaderInstance(@NotNull ShaderInstance shader) {
        return (IShaderInstance)(Object) shader;
    }
    void reinforcedBlackHoles$setBlackHoleCenter(Vec3 pos);
}
