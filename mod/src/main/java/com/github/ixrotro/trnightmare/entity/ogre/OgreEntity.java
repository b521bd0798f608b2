/*
 * Defines the first ogre stage, which gives the base class a magicule range of 300 to 600 and an
 * aura range of 1,500 to 2,500. It grants two basic skill ids and points toward the Enlightened
 * Ogre, queuing that stage's two skills. onNamed first offers the Kijin path and falls back to the
 * inherited naming behaviour only if that path declines. checkOgreSpawnRules adds a difficulty
 * check and a sky-light check before vanilla's mob rules. createAttributes supplies the weakest
 * attribute values of these stages.
 */
package com.github.ixrotro.trnightmare.entity.ogre;

import com.github.ixrotro.trnightmare.entity.angel.AbstractTrAngelEntity;
import com.github.ixrotro.trnightmare.registry.entity.OgreEntityRegistration;

import io.github.manasmods.tensura.entity.template.PlayerLikeEntity;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LightLayer;

/**
 * The base Ogre (evolution state 0). Once its magicule reaches 100,000 it
 * evolves into the Enlightened Ogre; when named it may become a Kijin instead.
 */
public class OgreEntity extends AbstractOgreEntity {

    public OgreEntity(EntityType<? extends PlayerLikeEntity> entityType, Level level) {
        super(entityType, level);
    }

    @Override protected int evolutionState()  { return 0; }
    /**
     * These are true ranges, unlike the single-value bounds of later stages such as Kijin or
     * Enlightened.
     */
    @Override protected double minMagicule() { return 300.0; }
    @Override protected double maxMagicule() { return 600.0; }
    @Override protected double minAura()     { return 1_500.0; }
    @Override protected double maxAura()     { return 2_500.0; }
    /**
     * The type is fetched from the registration supplier on each call.
     */
    @Override protected EntityType<? extends PlayerLikeEntity> nextEvolutionType() { return OgreEntityRegistration.ENLIGHTENED_OGRE.get(); }
    @Override protected List<String> skillIdsForGrant() {
        return List.of("tensura:strength", "tensura:strengthen_body");
    }
    /**
     * The threshold of 100,000 equals the fixed magicule value that EnlightenedOgreEntity reports.
     */
    @Override protected double nextEvolutionThreshold() { return 100_000.0; }
    @Override protected List<String> nextEvolutionSkills() {
        // These are the same two ids that EnlightenedOgreEntity returns from skillIdsForGrant.
        return List.of("tensura:steel_strength", "tensura:self_regeneration");
    }

    @Override
    protected void onNamed(Player owner, String name) {
        // A true result from maybeBecomeKijin skips super.onNamed entirely. Only a false result
        // lets the inherited naming handling run.
        if (maybeBecomeKijin(owner, name)) return;
        super.onNamed(owner, name);
    }

    /** Spawns outside peaceful difficulty, only where sky light reaches. */
    public static boolean checkOgreSpawnRules(EntityType<? extends Mob> entityType,
                                            LevelAccessor level,
                                            MobSpawnType spawnType,
                                            BlockPos pos,
                                            RandomSource random) {
        // The conditions short-circuit from cheapest to most expensive. Peaceful difficulty
        // rejects at once. A sky light of 0 at the position rejects next, before
        // Mob.checkMobSpawnRules is ever called.
        return level.getDifficulty() != Difficulty.PEACEFUL
                && level.getBrightness(LightLayer.SKY, pos) > 0
                && Mob.checkMobSpawnRules(entityType, level, spawnType, pos, random);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // The builder receives 26.0F, 2.0 and 0.1, all lower than any later stage. Spiritual
        // health is 75 with a regeneration of 5.0.
        return AbstractTrAngelEntity.createAttributes(26.0F, 2.0, 0.1)
                .add(Attributes.JUMP_STRENGTH, 0.5)
                .add(Attributes.ATTACK_SPEED, 4.1)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.2)
                .add(TensuraAttributes.MAX_SPIRITUAL_HEALTH, 75.0)
                .add(TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION, 5.0);
    }
}
