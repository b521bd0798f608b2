package com.github.ixrotro.trnightmare.client.blackhole.api;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.client.renderer.PostChain;

import org.jetbrains.annotations.NotNull;

/**
 * Access to the uniforms of a post-effect chain's passes (PostChain keeps its passes private).
 * A chain that is itself an IPostChain (duck-typed by a mixin) is used directly; otherwise a
 * reflective view is returned: at runtime NeoForge uses Mojang names, so
 * {@code PostChain.passes}, {@code PostPass.getEffect()} and {@code EffectInstance.safeGetUniform}
 * resolve by name. Failures are ignored: the uniform just keeps its value.
 */
public interface IPostChain {

    static IPostChain fromPostChain(@NotNull PostChain postChain) {
        Object self = postChain;
        return self instanceof IPostChain duck ? duck : new Reflective(postChain);
    }

    /** Sets uniform {@code name} of pass {@code pass} to 1-4 float values. */
    void setUniformInPass(int pass, String name, float... values);

    final class Reflective implements IPostChain {
        private static Field passesField;
        private final PostChain chain;

        Reflective(PostChain chain) {
            this.chain = chain;
        }

        @Override
        public void setUniformInPass(int pass, String name, float... values) {
            try {
                if (passesField == null) {
                    passesField = PostChain.class.getDeclaredField("passes");
                    passesField.setAccessible(true);
                }
                List<?> passes = (List<?>) passesField.get(chain);
                if (pass < 0 || pass >= passes.size()) return;
                Object postPass = passes.get(pass);
                Object effect = postPass.getClass().getMethod("getEffect").invoke(postPass);
                Object uniform = effect.getClass().getMethod("safeGetUniform", String.class).invoke(effect, name);
                Class<?>[] types = new Class<?>[values.length];
                Object[] args = new Object[values.length];
                for (int i = 0; i < values.length; i++) {
                    types[i] = float.class;
                    args[i] = values[i];
                }
                Method set = uniform.getClass().getMethod("set", types);
                set.invoke(uniform, args);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // Unknown layout: leave the uniform as it is.
            }
        }
    }
}
