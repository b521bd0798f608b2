// Stand-in for NeoForge's ViewportEvent: a client event with the fields its handlers read; plain state.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.Camera;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class ViewportEvent extends Event {
    private final net.minecraft.client.renderer.GameRenderer renderer;
    private final Camera camera;
    private final double partialTick;
    public ViewportEvent(net.minecraft.client.renderer.GameRenderer renderer, Camera camera, double partialTick) { this.renderer = renderer; this.camera = camera; this.partialTick = partialTick; }
    public net.minecraft.client.renderer.GameRenderer getRenderer() { return renderer; }
    public Camera getCamera() { return camera; }
    public double getPartialTick() { return partialTick; }

    public static class RenderFog extends ViewportEvent implements ICancellableEvent {
        private final net.minecraft.client.renderer.FogRenderer.FogMode mode;
        private final net.minecraft.world.level.material.FogType type;
        private float farPlaneDistance;
        private float nearPlaneDistance;
        private com.mojang.blaze3d.shaders.FogShape fogShape;
        public RenderFog(net.minecraft.client.renderer.GameRenderer renderer, Camera camera, double partialTick, net.minecraft.client.renderer.FogRenderer.FogMode mode, net.minecraft.world.level.material.FogType type, float farPlaneDistance, float nearPlaneDistance, com.mojang.blaze3d.shaders.FogShape fogShape) { super(renderer, camera, partialTick); this.mode = mode; this.type = type; this.farPlaneDistance = farPlaneDistance; this.nearPlaneDistance = nearPlaneDistance; this.fogShape = fogShape; }
        public net.minecraft.client.renderer.FogRenderer.FogMode getMode() { return mode; }
        public net.minecraft.world.level.material.FogType getType() { return type; }
        public float getFarPlaneDistance() { return farPlaneDistance; }
        public void setFarPlaneDistance(float farPlaneDistance) { this.farPlaneDistance = farPlaneDistance; }
        public float getNearPlaneDistance() { return nearPlaneDistance; }
        public void setNearPlaneDistance(float nearPlaneDistance) { this.nearPlaneDistance = nearPlaneDistance; }
        /**
         * fogShape can be set but has no getter here, unlike NeoForge's RenderFog, which offers
         * getFogShape.
         */
        public void setFogShape(com.mojang.blaze3d.shaders.FogShape fogShape) { this.fogShape = fogShape; }
    }

    public static class ComputeFogColor extends ViewportEvent {
        private float red;
        private float green;
        private float blue;
        public ComputeFogColor(net.minecraft.client.renderer.GameRenderer renderer, Camera camera, double partialTick, float red, float green, float blue) { super(renderer, camera, partialTick); this.red = red; this.green = green; this.blue = blue; }
        public float getRed() { return red; }
        public void setRed(float red) { this.red = red; }
        public float getGreen() { return green; }
        public void setGreen(float green) { this.green = green; }
        public float getBlue() { return blue; }
        public void setBlue(float blue) { this.blue = blue; }
    }

    public static class ComputeCameraAngles extends ViewportEvent {
        private float yaw;
        private float pitch;
        private float roll;
        public ComputeCameraAngles(net.minecraft.client.renderer.GameRenderer renderer, Camera camera, double partialTick, float yaw, float pitch, float roll) { super(renderer, camera, partialTick); this.yaw = yaw; this.pitch = pitch; this.roll = roll; }
        public float getYaw() { return yaw; }
        public void setYaw(float yaw) { this.yaw = yaw; }
        public float getPitch() { return pitch; }
        public void setPitch(float pitch) { this.pitch = pitch; }
        public float getRoll() { return roll; }
        public void setRoll(float roll) { this.roll = roll; }
    }

    public static class ComputeFov extends ViewportEvent {
        private final boolean usedConfiguredFov;
        private double FOV;
        public ComputeFov(net.minecraft.client.renderer.GameRenderer renderer, Camera camera, double partialTick, boolean usedConfiguredFov, double FOV) { super(renderer, camera, partialTick); this.usedConfiguredFov = usedConfiguredFov; this.FOV = FOV; }
        public boolean usedConfiguredFov() { return usedConfiguredFov; }
        public double getFOV() { return FOV; }
        public void setFOV(double FOV) { this.FOV = FOV; }
    }
}
