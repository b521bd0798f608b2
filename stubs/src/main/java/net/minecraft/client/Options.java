// Stand-in for Minecraft's Options: key mappings and the few settings this mod reads.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.EnumMap;
import java.util.Map;
import net.minecraft.sounds.SoundSource;

public class Options {
    public final KeyMapping keyUp = new KeyMapping("key.forward", InputConstants.KEY_W, "key.categories.movement");
    public final KeyMapping keyDown = new KeyMapping("key.back", InputConstants.KEY_S, "key.categories.movement");
    public final KeyMapping keyJump = new KeyMapping("key.jump", InputConstants.KEY_SPACE, "key.categories.movement");
    public final KeyMapping keySprint = new KeyMapping("key.sprint", InputConstants.KEY_LCONTROL, "key.categories.movement");
    public final KeyMapping keyShift = new KeyMapping("key.sneak", InputConstants.KEY_LSHIFT, "key.categories.movement");
    public final KeyMapping keyAttack = new KeyMapping("key.attack", InputConstants.Type.MOUSE, 0, "key.categories.gameplay");
    public final KeyMapping keyUse = new KeyMapping("key.use", InputConstants.Type.MOUSE, 1, "key.categories.gameplay");
    public final KeyMapping keyDrop = new KeyMapping("key.drop", InputConstants.KEY_Q, "key.categories.inventory");
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", InputConstants.KEY_E, "key.categories.inventory");
    public final KeyMapping keySwapOffhand = new KeyMapping("key.swapOffhand", InputConstants.KEY_F, "key.categories.inventory");
    public final KeyMapping[] keyHotbarSlots = new KeyMapping[9];
    public boolean hideGui;
    public int renderDistance = 12;
    private CameraType cameraType = CameraType.FIRST_PERSON;
    private final Map<SoundSource, Float> volumes = new EnumMap<>(SoundSource.class);

    public Options() {
        for (int i = 0; i < 9; i++) keyHotbarSlots[i] = new KeyMapping("key.hotbar." + (i + 1), InputConstants.KEY_1 + i, "key.categories.inventory");
    }
    public CameraType getCameraType() { return cameraType; }
    /**
     * Returns the setting as it is; Minecraft uses the server's view distance instead whenever
     * that is above zero.
     */
    public int getEffectiveRenderDistance() { return renderDistance; }
    public float getSoundSourceVolume(SoundSource source) { return volumes.getOrDefault(source, 1f); }
}
