/*
 * Interface view of a PostPass with one method that takes an action on that pass.
 */
package com.github.ixrotro.trnightmare.client.blackhole.api;

import java.util.function.Consumer;

import net.minecraft.client.renderer.PostPass;

import org.jetbrains.annotations.NotNull;

/** Contrato interno para {@link net.minecraft.client.renderer.PostPass}. */
public interface IPostPass {
    static IPostPass fromPostPass(@NotNull PostPass postChain) {
        // The detour through Object lets this cast compile; it throws ClassCastException unless
        // the instance implements this interface.
        return (IPostPass)(Object) postChain;
    }
    void toRunOnProcess(Consumer<PostPass> action);
}
