/*
 * Configures one primordial daemon boss on top of the shared primordial daemon base: a fixed
 * definition supplies its stats, skill ids and traits, and its texture. When the parent's skill
 * bootstrap step runs, the boss stores its aspect key and learns that aspect's unique skill. The
 * grant list is the parent's list extended with extra combat skills, and the signature spells cast
 * only ids from that extended list. Player interaction is declined.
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
 * Primordial Noir — a primordial daemon boss that gets extra combat skills,
 * its aspect's unique skill and no dialogue.
 */
public class TrSentientBossNior extends TrSentientBossPrimordialDaemonEntity {

    /**
     * Appended to the parent's grant list on every call to skillIdsForGrant, without removing
     * duplicates.
     */
    private static final List<String> NIOR_COMBAT_SKILLS = List.of(
            "trnightmare:tempter",
            "tensura:spatial_motion",
            "tensura:anti_magic_area",
            "tensura:fire_ball",
            "tensura:mental_crush");

    /**
     * Primordial daemon skills plus the "daemon" trait. The combat skills above are added through
     * skillIdsForGrant.
     */
    private static final SentientBossDefinition DEF = new SentientBossDefinition(
            "Primordial Noir", "demonic", 850D, 5_500D, 40D,
            1_500_000D, 6_666_666D, DaemonBossData.primordialDaemonSkillIds(),
            List.of("daemon"), false, null, 15D, 0.28, 96D,
            6);

    /**
     * Only forwards to the parent; all configuration comes from the overrides below and from DEF.
     */
    public TrSentientBossNior(EntityType<? extends PlayerLikeEntity> entityType, Level level) {
        super(entityType, level);
    }

    /**
     * Static so attributes can be built from DEF before any instance exists, then four fixed
     * Tensura attributes are added on top of the base values.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return baseAttributes(DEF.maxHealth(), DEF.armor(), DEF.attackDamage(), DEF.movementSpeed(), DEF.followRange())
                .add(TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION, 10D)
                .add(TensuraAttributes.CHANT_SPEED, 5D)
                .add(TensuraAttributes.PRESENCE_SENSE, 128D)
                .add(TensuraAttributes.AUTO_MELEE_DODGE_CHANCE, 15D);
    }

    @Override
    protected SentientBossDefinition definition() {
        return DEF;
    }

    @Override
    protected String texturePathUnderHumanoids() {
        return "textures/humanoids/noir.png";
    }

    @Override
    protected void afterSkillBootstrap() {
        // The parent's bootstrap runs first, and only then is the aspect key stored and the unique
        // skill bound.
        super.afterSkillBootstrap();
        bindAspectSkill(DaemonBossData.PrimordialAspect.NIOR);
    }

    @Override
    protected ArrayList<String> skillIdsForGrant() {
        // addAll changes the list the parent returns in place, so if that list were shared between
        // calls, each call would make it longer.
        ArrayList<String> ids = super.skillIdsForGrant();
        ids.addAll(NIOR_COMBAT_SKILLS);
        return ids;
    }

    @Override
    protected List<SentientBossSpellCaster.Spell> signatureSpells() {
        // Each spell id is also in NIOR_COMBAT_SKILLS, so every spell refers to a skill that the
        // grant list includes.
        return List.of(
                SentientBossSpellCaster.Spell.chant("tensura:fire_ball", 0).range(0, 32).cooldown(120).weight(8),
                SentientBossSpellCaster.Spell.press("tensura:spatial_motion", 0).range(10, 40).cooldown(200).weight(5),
                SentientBossSpellCaster.Spell.chant("tensura:anti_magic_area", 0).range(0, 16).cooldown(400).weight(4),
                SentientBossSpellCaster.Spell.chant("tensura:mental_crush", 0).range(0, 24).cooldown(200).weight(7));
    }

    @Override
    protected int signatureSpellGapTicks() {
        // 80 ticks, at Minecraft's 20 ticks per second, is a 4 second gap between signature
        // spells.
        return 80;
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // PASS means nothing is handled here, which matches the boss having no dialogue.
        return InteractionResult.PASS;
    }

    private void bindAspectSkill(DaemonBossData.PrimordialAspect aspect) {
        // The aspect key is written on every call, even when the skill is already learned. The
        // skill is learned only if it is missing and its id resolves in the registry.
        getPersistentData().putString("trnightmare_primordial_aspect", aspect.key());
        // Returning early keeps an already learned aspect skill from being learned a second time.
        if (SkillAPI.getSkillsFrom(this).getSkill(aspect.uniqueSkillId()).isPresent()) {
            return;
        }
        ManasSkill skill = SkillAPI.getSkillRegistry().get(aspect.uniqueSkillId());
        if (skill != null) {
            SkillHelper.learnSkill(this, skill);
        }
    }
}
