/*
 * Defines Primordial Bleu, a primordial daemon boss on the same base as Blanc but with an
 * ice-leaning kit. After the inherited skill bootstrap, it stores the Bleu aspect in persistent
 * data and learns that aspect's unique skill if missing. skillIdsForGrant appends nine extra ids,
 * and signatureSpells gives a five-entry weighted chant pool. Player interaction is passed
 * through.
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

/**
 * Primordial Bleu — combat kit leans into ice skills:
 * blizzards, ice lances, icicle rain, magic bullets, mirage, and Deluge.
 */
public class TrSentientBossBleu extends TrSentientBossPrimordialDaemonEntity {

    /**
     * These ids are all appended to the grant list, though only some of them, the blizzard, icicle
     * rain, icicle lance, bullet and mirage ids, also appear in signatureSpells.
     */
    private static final List<String> BLEU_ICE_SKILLS = List.of(
            "trnightmare:deluge",
            "tensura:magic_bullet",
            "tensura:ice_blizzard",
            "tensura:ice_breaker",
            "tensura:ice_wall",
            "tensura:icicle_lance",
            "tensura:icicle_rain",
            "tensura:icicle_spear",
            "tensura:mirage");

    /**
     * These are the same numbers as Blanc's definition; only the display name differs.
     */
    private static final SentientBossDefinition DEF = new SentientBossDefinition(
            "Primordial Bleu",
            "demonic",
            850.0, 5_500.0, 40.0,
            1.5e6, 6.666666E06,
            DaemonBossData.primordialDaemonSkillIds(),
            List.of("daemon"),
            false, null,
            15.0, 0.28, 96.0,
            6);

    public TrSentientBossBleu(EntityType<? extends PlayerLikeEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return baseAttributes(DEF.maxHealth(), DEF.armor(), DEF.attackDamage(), DEF.movementSpeed(), DEF.followRange())
                .add(TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION, 10.0)
                .add(TensuraAttributes.CHANT_SPEED, 5.0)
                .add(TensuraAttributes.PRESENCE_SENSE, 128.0)
                .add(TensuraAttributes.AUTO_MELEE_DODGE_CHANCE, 15.0);
    }

    @Override
    protected SentientBossDefinition definition() {
        return DEF;
    }

    @Override
    protected String texturePathUnderHumanoids() {
        return "textures/humanoids/bleu.png";
    }

    @Override
    protected void afterSkillBootstrap() {
        super.afterSkillBootstrap();
        // Runs after the inherited bootstrap, so the aspect key and unique skill are set on top of
        // it.
        this.bindAspectSkill(DaemonBossData.PrimordialAspect.BLEU);
    }

    @Override
    protected ArrayList<String> skillIdsForGrant() {
        ArrayList<String> ids = super.skillIdsForGrant();
        // All nine ids are added after the inherited ones, with no check for ids already present.
        ids.addAll(BLEU_ICE_SKILLS);
        return ids;
    }

    @Override
    protected List<SentientBossSpellCaster.Spell> signatureSpells() {
        // The weights total 33. ice_blizzard is the only entry limited to range 0 to 16 and marked
        // noSight, and it shares the longest cooldown, 400, with mirage.
        return List.of(
                SentientBossSpellCaster.Spell.chant("tensura:ice_blizzard", 0, 60).range(0, 16).noSight().cooldown(400).weight(5),
                SentientBossSpellCaster.Spell.chant("tensura:icicle_rain", 0).range(0, 32).cooldown(140).weight(8),
                SentientBossSpellCaster.Spell.chant("tensura:icicle_lance", 0).range(0, 32).cooldown(120).weight(8),
                SentientBossSpellCaster.Spell.chant("tensura:magic_bullet", 0).range(0, 32).cooldown(100).weight(8),
                SentientBossSpellCaster.Spell.chant("tensura:mirage", 0).range(0, 32).cooldown(400).weight(4));
    }

    @Override
    protected int signatureSpellGapTicks() {
        // 75 ticks is 3.75 seconds at 20 ticks per second.
        return 75;
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    private void bindAspectSkill(DaemonBossData.PrimordialAspect aspect) {
        // The key is written before the presence check, so it is set even when the unique skill is
        // already known. A null registry lookup just skips learning.
        this.getPersistentData().putString("trnightmare_primordial_aspect", aspect.key());
        if (SkillAPI.getSkillsFrom(this).getSkill(aspect.uniqueSkillId()).isPresent()) {
            return;
        }
        ManasSkill uniqueSkill = SkillAPI.getSkillRegistry().get(aspect.uniqueSkillId());
        if (uniqueSkill != null) {
            SkillHelper.learnSkill(this, uniqueSkill);
        }
    }
}
