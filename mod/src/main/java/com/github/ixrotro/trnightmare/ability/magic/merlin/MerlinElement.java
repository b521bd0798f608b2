package com.github.ixrotro.trnightmare.ability.magic.merlin;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageType;

/**
 * Elementi delle magie di Merlin, col colore FX e il tipo di danno Tensura.
 */
public enum MerlinElement {
    FIRE(0xFF7A2E),
    WATER(0x3FA8FF),
    ICE(0xA8F4FF),
    LIGHTNING(0xFFF27A),
    WIND(0x9CFFC8),
    EARTH(0xC8955A),
    GRAVITY(0x8A5CFF);

    /** Random Ball: tutti gli elementi tranne la terra. */
    public static final MerlinElement[] RANDOM_POOL = {FIRE, WATER, ICE, LIGHTNING, WIND, GRAVITY};
    /** Perfect Fake: fuoco/acqua/ghiaccio/fulmine/vento/terra (no gravità). */
    public static final MerlinElement[] FAKE_POOL = {FIRE, WATER, ICE, LIGHTNING, WIND, EARTH};

    private final int rgb;

    MerlinElement(int rgb) {
        this.rgb = rgb;
    }

    /** Colore dell'elemento (per il rendering FX). */
    public int rgb() {
        return rgb;
    }

    /** Tipo di danno elementale Tensura corrispondente. */
    public ResourceKey<DamageType> damageType() {
        return switch (this) {
            case FIRE -> TensuraDamageTypes.FIRE_ELEMENTAL;
            case WATER -> TensuraDamageTypes.WATER_ELEMENTAL;
            case ICE -> TensuraDamageTypes.ICE_ELEMENTAL;
            case LIGHTNING -> TensuraDamageTypes.LIGHTNING_ELEMENTAL;
            case WIND -> TensuraDamageTypes.WIND_ELEMENTAL;
            case EARTH -> TensuraDamageTypes.EARTH_ELEMENTAL;
            case GRAVITY -> TensuraDamageTypes.GRAVITY_ELEMENTAL;
        };
    }

    public static MerlinElement byId(int id) {
        MerlinElement[] v = values();
        // Negative or too-large ids fall back to FIRE instead of throwing.
        return id >= 0 && id < v.length ? v[id] : FIRE;
    }

    /** Elemento casuale dal pool. */
    public static MerlinElement roll(RandomSource random, MerlinElement[] pool) {
        // The pool must not be empty, because nextInt(0) throws.
        return pool[random.nextInt(pool.length)];
    }

    /** Qualsiasi elemento del pool tranne {@code not}. */
    public static MerlinElement rollOther(RandomSource random, MerlinElement[] pool, MerlinElement not) {
        MerlinElement pick = not;
        // There are at most 16 rerolls, so a pool made only of not never gives anything else here.
        for (int i = 0; i < 16 && pick == not; i++) {
            pick = pool[random.nextInt(pool.length)];
        }
        // If every roll matched not, this falls back to WATER, or to FIRE when not is WATER's
        // alternative FIRE; that result can lie outside the pool.
        return pick == not ? (not == FIRE ? WATER : FIRE) : pick;
    }
}
