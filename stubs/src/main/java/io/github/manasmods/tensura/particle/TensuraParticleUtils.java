// Stand-in for Tensura's TensuraParticleUtils: the coloured wave, aura and gust particles (as dust of that colour and size).
package io.github.manasmods.tensura.particle;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import org.joml.Vector3f;

/**
 * Every getter returns vanilla dust of a fixed colour. Alpha, speed, fade and life are dropped,
 * since DustParticleOptions carries only a colour and a scale, and Minecraft keeps that scale
 * between 0.01 and 4.
 */
public final class TensuraParticleUtils {
    private TensuraParticleUtils() {}

    private static ParticleOptions dust(int rgb, float size) {
        return new DustParticleOptions(new Vector3f(((rgb >> 16) & 0xFF) / 255F, ((rgb >> 8) & 0xFF) / 255F, (rgb & 0xFF) / 255F), Math.max(0.01F, Math.min(size, 4.0F)));
    }

    public static ParticleOptions getColorlessSonic(float alpha, float size) { return dust(0xFFFFFF, size); }
    public static ParticleOptions getGust(float size) { return dust(0xDDEEFF, size); }
    public static ParticleOptions getPurpleWave(float alpha, float size, float speed, boolean fade) { return dust(0x8A2BE2, size); }
    public static ParticleOptions getBlackWave(float alpha, float size, float speed, boolean fade) { return dust(0x101010, size); }
    public static ParticleOptions getGoldWave(float alpha, float size, float speed, boolean fade) { return dust(0xFFD700, size); }
    public static ParticleOptions getSlothRestWave(float size) { return dust(0x7FA7D8, size); }
    public static ParticleOptions getDrowsinessWave(float size, float alpha) { return dust(0x9C8AD8, size); }
    public static ParticleOptions getRedAura(float alpha, float size, float speed) { return dust(0xE02020, size); }
    public static ParticleOptions getBlackAura(float alpha, float size, float speed) { return dust(0x151515, size); }
    public static ParticleOptions getCrimsonAura(float alpha, float size, float speed) { return dust(0xA0102A, size); }
    public static ParticleOptions getAcidAura(float alpha, float size, float speed) { return dust(0x7FFF00, size); }
    public static ParticleOptions getWhiteAura(float alpha, float size, float speed, int life) { return dust(0xFFFFFF, size); }
}
