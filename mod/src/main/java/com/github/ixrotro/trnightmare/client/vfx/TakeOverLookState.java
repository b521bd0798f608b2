package com.github.ixrotro.trnightmare.client.vfx;

import com.github.ixrotro.trnightmare.ability.magic.misc.takeover.TakeOverTier;
import com.github.ixrotro.trnightmare.client.screen.CosmeticScreen;
import com.github.ixrotro.trnightmare.feature.cosmetic.TakeOverCosmetics;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Client store of every entity's synced Take Over look, keyed by entity id. Alongside the
 * look, the server sends the form's entity-type id so colours can be sampled from that
 * entity's texture ({@link TakeOverPalette}). Entries are dropped on logout.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class TakeOverLookState {
    private TakeOverLookState() {}

    private record Synced(int[] look, String type) {}

    private static final Map<Integer, Synced> DATA = new HashMap<>();

    public static void onSync(int entityId, int[] look, String type) {
        // A look of the wrong length drops the entry instead of being stored.
        if (look.length != 29) DATA.remove(entityId);
        else DATA.put(entityId, new Synced(look.clone(), type));
    }

    /** True when the entity's synced look has the active flag (bit 1 of slot 0) set. */
    public static boolean active(Entity entity) {
        Synced synced = DATA.get(entity.getId());
        return synced != null && (synced.look()[0] & 1) != 0;
    }

    /** Synced trait bits, or 0 when the entity has no active Take Over. */
    public static int traits(Entity entity) {
        Synced synced = DATA.get(entity.getId());
        // Slot 19 holds the trait bits.
        return synced == null || !active(entity) ? 0 : synced.look()[19];
    }

    /**
     * The look to render this frame, or null when nothing shows. Without a preview, the
     * synced look shows while it is active and not hidden. While the Customize screen
     * previews this entity, its edits are applied over the synced look; a hidden look then
     * shows only while the fit-in is previewed.
     */
    @Nullable
    public static View view(Entity entity) {
        Synced synced = DATA.get(entity.getId());
        if (synced == null) return null;
        int[] preview = CosmeticScreen.previewTakeOver(entity);
        boolean active = (synced.look()[0] & 1) != 0;
        if (preview == null) {
            // Mask 8 is the hidden flag. Without a preview, a hidden look never shows.
            if (!active || (synced.look()[0] & 8) != 0) return null;
            return new View(synced.look(), synced.type(), false, false);
        }
        // Preview edits go onto a copy so the stored synced look is left untouched.
        int[] look = synced.look().clone();
        // Preview slots 0 to 13 are stat edits. Slots 14 to 22 replace the face slots 20 to 28, so
        // the preview array needs at least 23 entries.
        for (int stat = 0; stat < 14; stat++)
            TakeOverCosmetics.apply(look, stat, preview[stat]);
        System.arraycopy(preview, 14, look, 20, 9);
        boolean fitting = CosmeticScreen.previewTakeOverFit(entity);
        // The hidden flag (bit 8) suppresses the preview unless the fit-in is being previewed.
        if ((look[0] & 8) != 0 && !fitting) return null;
        return new View(look, synced.type(), true, fitting);
    }

    /**
     * A resolved look: raw stats by index, with colours resolved to RGB.
     */
    public record View(int[] look, String type, boolean preview, boolean fitting) {
        public boolean active() {
            return (look[0] & 1) != 0;
        }

        public int get(int stat) {
            return look[stat];
        }

        public TakeOverTier tier() {
            return TakeOverTier.of(look[1]);
        }

        public boolean satan() {
            return tier() == TakeOverTier.SATAN;
        }

        public int traits() {
            return look[19];
        }

        public int primary() {
            return color(12, 0);
        }

        public int secondary() {
            return color(13, 1);
        }

        public int accent() {
            return color(14, 2);
        }

        public int eye() {
            int eye = look[15];
            // A negative eye slot means unset, and the eye falls back to the accent colour.
            return eye < 0 ? accent() : eye & 0xFFFFFF;
        }

        private int color(int slot, int sample) {
            int color = look[slot];
            // A non-negative slot is an explicit colour, masked to 24-bit RGB.
            if (color >= 0) return color & 0xFFFFFF;
            // Unset colours come from the form's sampled texture unless flag bit 4 is set or
            // the tier is Satan; otherwise from the synced fallback slots.
            if ((look[0] & 4) == 0 && !satan()) {
                int[] sampled = TakeOverPalette.sampled(type);
                if (sampled != null) return sampled[sample];
            }
            // Slots 16, 17 and 18 hold the fallback primary, secondary and accent.
            return look[16 + sample] & 0xFFFFFF;
        }

        public int[] face() {
            // Returns a copy, so callers cannot alter the look through it.
            int[] out = new int[9];
            System.arraycopy(look, 20, out, 0, out.length);
            return out;
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Entity ids and sampled textures are only meaningful for this connection, so both stores
        // are dropped together.
        DATA.clear();
        TakeOverPalette.clear();
    }
}
