/*
 * Primordial daemon boss that reuses the shared daemon skill ids and adds a dark set of three
 * skills. After the parent's skill bootstrap, it records its aspect in persistent data and learns
 * that aspect's unique skill if needed. The dark skills join the grant list, are granted as
 * mastered skills, and back its three signature spells. Player interaction is always passed over.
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

public class TrSentientBossViolet extends TrSentientBossPrimordialDaemonEntity {
    /**
     * The same list feeds skillIdsForGrant, grantSignatureSkills and the spell ids in
     * signatureSpells.
     */
    private static final List<String> VIOLET_DARK_SKILLS = List.of(
            "trnightmare:nihilistic_banish",
            "tensura:acid_shell",
            "trnightmare:deadly_poison"
    );

    /**
     * Private here, so definition() is its only outside access point; all stat accessors feed
     * createAttributes.
     */
    private static final SentientBossDefinition DEF = new SentientBossDefinition(
            "Primordial Violet",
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

    public TrSentientBossViolet(EntityType<? extends PlayerLikeEntity> entityType, Level level) {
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
        return "textures/humanoids/violet.png";
    }

    /**
     * Runs the parent bootstrap first, then binds the aspect.
     */
    @Override
    protected void afterSkillBootstrap() {
        super.afterSkillBootstrap();
        bindAspectSkill(DaemonBossData.PrimordialAspect.VIOLET);
    }

    @Override
    protected ArrayList<String> skillIdsForGrant() {
        ArrayList<String> ids = super.skillIdsForGrant();
        // Deadly poison is added here, so the filter on the next line skips it; the other two dark
        // ids are added only if the parent list lacks them.
        ids.add("trnightmare:deadly_poison");
        VIOLET_DARK_SKILLS.stream().filter(id -> !ids.contains(id)).forEach(ids::add);
        return ids;
    }

    @Override
    protected void grantSignatureSkills() {
        // Grants the dark skills as mastered skills, since the signature spells below need them.
        grantMasteredSkills(VIOLET_DARK_SKILLS);
    }

    @Override
    protected List<SentientBossSpellCaster.Spell> signatureSpells() {
        // Banish has the longest cooldown at 600 ticks and a 28-block reach; deadly poison is cast
        // with mode 2 within 16 blocks; acid shell can come back after 140 ticks.
        return List.of(
                SentientBossSpellCaster.Spell.chant("trnightmare:nihilistic_banish", 0)
                        .range(0.0D, 28.0D).cooldown(600).weight(6),
                SentientBossSpellCaster.Spell.press("trnightmare:deadly_poison", 2)
                        .range(0.0D, 16.0D).cooldown(300).weight(8),
                SentientBossSpellCaster.Spell.chant("tensura:acid_shell", 0)
                        .range(0.0D, 24.0D).cooldown(140).weight(10));
    }

    @Override
    protected int signatureSpellGapTicks() {
        // Spells are spaced at least 90 ticks apart.
        return 90;
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Returns PASS without calling the parent, so right-clicking the boss never triggers any
        // of the parent's interaction handling.
        return InteractionResult.PASS;
    }

    /**
     * Writes the aspect key on every call, then learns the unique skill only when it is missing.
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
