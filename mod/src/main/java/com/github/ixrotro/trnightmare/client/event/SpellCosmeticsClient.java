package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.feature.cosmetic.SpellCosmetics;
import com.github.ixrotro.trnightmare.network.play2client.SpellCosmeticSyncPacket;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

/**
 * Client store for the synced cosmetic selections of tracked entities, keyed by
 * entity id. Spell FX renderers look up an entity's pinned look per spell here.
 */
public final class SpellCosmeticsClient {

    private SpellCosmeticsClient() {}

    /**
     * Entries are never removed here; a later sync for the same entity id replaces its whole
     * array.
     */
    private static final Map<Integer, int[]> COLORS = new HashMap<>();

    public static void handle(SpellCosmeticSyncPacket packet) {
        COLORS.put(packet.entityId(), packet.colors());
    }

    /** The pinned pack for spell {@code s} on entity {@code entityId}, 0 if untracked/unowned. */
    public static int index(int entityId, SpellCosmetics.Spell s) {
        int[] colors = COLORS.get(entityId);
        // Falls back to pack 0 when the entity was never synced or the spell's ordinal lies past
        // the end of its array.
        return colors != null && s.ordinal() < colors.length ? colors[s.ordinal()] : 0;
    }

    /** {@link #index(int, SpellCosmetics.Spell)} for a possibly-absent entity. */
    public static int index(@Nullable Entity entity, SpellCosmetics.Spell s) {
        // A null entity always reads as pack 0.
        return entity == null ? 0 : index(entity.getId(), s);
    }

    /** Palettes for {@code entityId}'s pinned looks, from the {@link VFXHelper.Colors} lookups. */
    public static int[] forbidden(int entityId) {
        // Each palette getter resolves the entity's pinned index for one spell and passes it to
        // the matching Colors lookup.
        return VFXHelper.Colors.forbidden(index(entityId, SpellCosmetics.Spell.FORBIDDEN));
    }

    public static int[] nuclear(int entityId) {
        return VFXHelper.Colors.nuclear(index(entityId, SpellCosmetics.Spell.NUCLEAR_FLAME));
    }

    public static int[] cannon(int entityId) {
        return VFXHelper.Colors.cannon(index(entityId, SpellCosmetics.Spell.NUCLEAR_CANNON));
    }

    public static int[] draconic(int entityId) {
        return VFXHelper.Colors.draconic(index(entityId, SpellCosmetics.Spell.DRACONIC_BURST));
    }

    public static int[] holy(int entityId) {
        return VFXHelper.Colors.holy(index(entityId, SpellCosmetics.Spell.HOLY_RAY));
    }

    /** Disintegration is holy magic and has no palette choice of its own: it takes the Holy Ray one. */
    public static int[] disintegration(int entityId) {
        return holy(entityId);
    }
}
