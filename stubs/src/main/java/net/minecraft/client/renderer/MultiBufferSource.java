// Stand-in for Minecraft's MultiBufferSource: hands out a vertex sink per render type; nothing is drawn.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.HashMap;
import java.util.Map;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    static BufferSource immediate(Object byteBuffer) { return new BufferSource(); }

    class BufferSource implements MultiBufferSource {
        protected final Map<RenderType, BufferBuilder> buffers = new HashMap<>();
        public VertexConsumer getBuffer(RenderType type) { return buffers.computeIfAbsent(type, t -> new BufferBuilder(t.mode(), t.format())); }
        /**
         * This drops the buffered vertices without drawing them, where Minecraft draws them first.
         */
        public void endBatch() { buffers.clear(); }
        public void endBatch(RenderType type) { buffers.remove(type); }
    }
}
