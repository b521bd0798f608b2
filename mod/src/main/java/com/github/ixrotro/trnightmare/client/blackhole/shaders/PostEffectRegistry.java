package com.github.ixrotro.trnightmare.client.blackhole.shaders;

/** The client's post effects; each black hole keeps its own lens effect instance. */
public final class PostEffectRegistry {

    private PostEffectRegistry() {}

    /** One black hole's lens effect, made on the client when the hole first ticks. */
    public static final class HoleEffectInstance {

        private HoleEffectInstance() {}

        public static HoleEffectInstance createEffectInstance() {
            return new HoleEffectInstance();
        }
    }
}
