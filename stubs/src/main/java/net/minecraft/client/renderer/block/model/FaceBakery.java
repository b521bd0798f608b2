// Stand-in for Minecraft's FaceBakery: turns a vertex by an element rotation.
package net.minecraft.client.renderer.block.model;

import org.joml.Vector3f;

public class FaceBakery {
    private void applyElementRotation(Vector3f vertex, BlockElementRotation rotation) {
        if (rotation == null) return;
        float rad = (float) Math.toRadians(rotation.angle());
        // The rescale flag is ignored here, unlike in Minecraft.
        vertex.sub(rotation.origin());
        switch (rotation.axis()) {
            case X -> vertex.rotateX(rad);
            case Y -> vertex.rotateY(rad);
            case Z -> vertex.rotateZ(rad);
        }
        vertex.add(rotation.origin());
    }
}
