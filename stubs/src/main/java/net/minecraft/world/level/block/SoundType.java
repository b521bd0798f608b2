// Stand-in for Minecraft's SoundType: the members this mod calls, plain state, no game engine.
package net.minecraft.world.level.block;

import net.minecraft.sounds.SoundEvent;

public class SoundType {
    /**
     * Every preset here has volume 1, pitch 1 and null sounds, so the sound getters return null
     * for them, while Minecraft's presets carry real sound events.
     */
    public static final SoundType WOOD = new SoundType(1f, 1f), STONE = new SoundType(1f, 1f), AMETHYST = new SoundType(1f, 1f), DEEPSLATE_BRICKS = new SoundType(1f, 1f),
        CHAIN = new SoundType(1f, 1f), GLASS = new SoundType(1f, 1f), DEEPSLATE_TILES = new SoundType(1f, 1f), GRASS = new SoundType(1f, 1f), CHISELED_BOOKSHELF = new SoundType(1f, 1f),
        BAMBOO_WOOD = new SoundType(1f, 1f), LANTERN = new SoundType(1f, 1f), METAL = new SoundType(1f, 1f), EMPTY = new SoundType(1f, 1f), SAND = new SoundType(1f, 1f),
        GRAVEL = new SoundType(1f, 1f), WOOL = new SoundType(1f, 1f), SNOW = new SoundType(1f, 1f), DEEPSLATE = new SoundType(1f, 1f), AMETHYST_CLUSTER = new SoundType(1f, 1f),
        SCULK = new SoundType(1f, 1f), NETHERRACK = new SoundType(1f, 1f), BONE_BLOCK = new SoundType(1f, 1f), NETHERITE_BLOCK = new SoundType(1f, 1f), COPPER = new SoundType(1f, 1f);
    public final float volume, pitch;
    private final SoundEvent breakSound, stepSound, placeSound, hitSound, fallSound;
    public SoundType(float volume, float pitch) { this(volume, pitch, null, null, null, null, null); }
    public SoundType(float volume, float pitch, SoundEvent breakSound, SoundEvent stepSound, SoundEvent placeSound, SoundEvent hitSound, SoundEvent fallSound) {
        this.volume = volume; this.pitch = pitch; this.breakSound = breakSound; this.stepSound = stepSound; this.placeSound = placeSound; this.hitSound = hitSound; this.fallSound = fallSound;
    }
    public float getVolume() { return volume; }
    public float getPitch() { return pitch; }
    public SoundEvent getBreakSound() { return breakSound; }
    public SoundEvent getPlaceSound() { return placeSound; }
    public SoundEvent getHitSound() { return hitSound; }
}
