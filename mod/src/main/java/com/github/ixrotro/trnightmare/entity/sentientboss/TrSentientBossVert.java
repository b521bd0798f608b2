/*
 * Primordial daemon boss that reuses the shared daemon skill ids and adds a defensive set on top.
 * After the parent's skill bootstrap, it records its aspect in persistent data and learns that
 * aspect's unique skill if it does not already have it. Its signature spells are barriers and
 * spatial motion, cast no more often than the gap in ticks set here. Player interaction is always
 * passed over.
 */
package com.github.ixrotro.trnightmare.entity.sentientboss;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.entity.template.PlayerLikeEntity;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class TrSentientBossVert extends TrSentientBossPrimordialDaemonEntity {
    /**
     * skillIdsForGrant appends these ids to the parent's list without checking whether they are
     * already there.
     */
    private static final List<String> VERT_DEFENSIVE_SKILLS = List.of(
            "trnightmare:elegy",
            "tensura:ranged_barrier",
            "tensura:multilayer_barrier",
            "tensura:spatial_motion"
    );

    /**
     * Private here, so definition() is its only outside access point; all stat accessors feed
     * createAttributes.
     */
    private static final SentientBossDefinition DEF = new SentientBossDefinition(
            "Primordial Vert",
            "demonic",
            850.0D,
            5500.0D,
            40.0D,
            1.5e6D,
            6.666666e6D,
            DaemonBossData.primordialDaemonSkillIds(),
            List.of("daemon"),
            false,
            null,
            15.0D,
            0.28D,
            96.0D,
            6);

    public TrSentientBossVert(EntityType<? extends PlayerLikeEntity> entityType, Level level) {
        super(entityType, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return baseAttributes(DEF.maxHealth(), DEF.armor(), DEF.attackDamage(), DEF.movementSpeed(), DEF.followRange())
                .add(TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION, 10.0D)
                .add(TensuraAttributes.CHANT_SPEED, 5.0D)
                .add(TensuraAttributes.PRESENCE_SENSE, 128.0D)
                .add(TensuraAttributes.AUTO_MELEE_DODGE_CHANCE, 15.0D);
    }

    @Override
    protected SentientBossDefinition definition() {
        return DEF;
    }

    @Override
    protected String texturePathUnderHumanoids() {
        return "textures/humanoids/vert.png";
    }

    /**
     * Runs the parent bootstrap first, then binds the aspect.
     */
    @Override
    protected void afterSkillBootstrap() {
        super.afterSkillBootstrap();
        bindAspectSkill(DaemonBossData.PrimordialAspect.VERT);
    }

    /**
     * Builds on the parent's list, so any change made there carries through to this boss.
     */
    @Override
    protected ArrayList<String> skillIdsForGrant() {
        ArrayList<String> ids = super.skillIdsForGrant();
        ids.addAll(VERT_DEFENSIVE_SKILLS);
        return ids;
    }

    @Override
    protected List<SentientBossSpellCaster.Spell> signatureSpells() {
        // Both barriers can be cast from 0 to 48 blocks with no line of sight needed; spatial
        // motion needs sight and a target 10 to 40 blocks away.
        return List.of(
                SentientBossSpellCaster.Spell.press("tensura:ranged_barrier", 0)
                        .range(0.0D, 48.0D).noSight().cooldown(300).weight(6),
                SentientBossSpellCaster.Spell.press("tensura:multilayer_barrier", 0)
                        .range(0.0D, 48.0D).noSight().cooldown(400).weight(5),
                SentientBossSpellCaster.Spell.press("tensura:spatial_motion", 0)
                        .range(10.0D, 40.0D).cooldown(200).weight(5));
    }

    @Override
    protected int signatureSpellGapTicks() {
        // Spells are spaced at least 85 ticks apart.
        return 85;
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Returns PASS without calling the parent, so right-clicking the boss never triggers any
        // of the parent's interaction handling.
        return InteractionResult.PASS;
    }

    /**
     * Writes the aspect key on every call, even when the skill is already known.
     */
    private void bindAspectSkill(DaemonBossData.PrimordialAspect aspect) {
        getPersistentData().putString("trnightmare_primordial_aspect", aspect.key());
        if (SkillAPI.getSkillsFrom(this).getSkill(aspect.uniqueSkillId()).isPresent()) {
            return;
        }
        // If the registry has no skill for this id, nothing is learned and no error is raised.
        ManasSkill skill = SkillAPI.getSkillRegistry().get(aspect.uniqueSkillId());
        if (skill != null) {
            SkillHelper.learnSkill(this, skill);
        }
    }
}
