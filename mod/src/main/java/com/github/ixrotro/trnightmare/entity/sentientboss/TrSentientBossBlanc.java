/*
 * Defines Primordial Blanc, a primordial daemon boss whose kit adds fire skills and Freezing
 * Flame. After the inherited skill bootstrap, it records the Blanc aspect in persistent data and
 * learns that aspect's unique skill if missing. skillIdsForGrant extends the inherited grant list
 * with Freezing Flame and any fire ids not already present. On server ticks with a live,
 * non-allied target, it tries to press Freezing Flame until a press succeeds, and signatureSpells
 * supplies a weighted fire chant pool that includes Death Streak.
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Primordial Blanc — learns Freezing Flame alongside the standard daemon kit and
 * engages it once against a live, non-allied target; signature pool uses
 * conventional fire skills plus Death Streak.
 */
public class TrSentientBossBlanc extends TrSentientBossPrimordialDaemonEntity {

    private static final List<String> BLANC_FIRE_SKILLS = List.of(
            "tensura:fire_ball",
            "tensura:fire_lance",
            "tensura:fire_storm",
            "tensura:fire_wall",
            "trnightmare:freezing_flame");

    private static final String DEATH_STREAK = "trnightmare:death_streak";

    /**
     * Per-instance flag, false on construction and set only after a successful press. This class
     * never writes it to saved data, so a reloaded Blanc starts unpressed again.
     */
    private boolean whiteFlameActive = false;

    private static final SentientBossDefinition DEF = new SentientBossDefinition(
            "Primordial Blanc",
            "demonic",
            850.0, 5_500.0, 40.0,
            1.5e6, 6.666666E06,
            DaemonBossData.primordialDaemonSkillIds(),
            List.of("daemon"),
            false, null,
            15.0, 0.28, 96.0,
            6);

    public TrSentientBossBlanc(EntityType<? extends PlayerLikeEntity> type, Level level) {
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
        return "textures/humanoids/blanc.png";
    }

    @Override
    protected void afterSkillBootstrap() {
        super.afterSkillBootstrap();
        // Called after the inherited bootstrap, so the aspect key and unique skill are applied on
        // top of whatever that step set up.
        this.bindAspectSkill(DaemonBossData.PrimordialAspect.BLANC);
    }

    @Override
    protected ArrayList<String> skillIdsForGrant() {
        ArrayList<String> ids = super.skillIdsForGrant();
        ids.add("trnightmare:freezing_flame");
        // Freezing Flame was added just above, so the filter skips it. The four tensura fire ids
        // are appended in list order, but only when the inherited list lacks them.
        BLANC_FIRE_SKILLS.stream().filter(id -> !ids.contains(id)).forEach(ids::add);
        return ids;
    }

    @Override
    protected void tickSentientBossExtras() {
        super.tickSentientBossExtras();
        if (this.level().isClientSide || !this.isAlive() || this.whiteFlameActive) {
            return;
        }
        LivingEntity target = this.getTarget();
        // When a press fails, nothing is flagged and the whole check repeats on the next tick
        // until triggerSkillPress returns true.
        if (target == null || !target.isAlive() || this.isAlliedTo(target)) {
            return;
        }
        // Press Freezing Flame once; stays flagged active after a successful press.
        if (this.triggerSkillPress("trnightmare:freezing_flame", 1)) {
            this.whiteFlameActive = true;
        }
    }

    @Override
    protected void grantSignatureSkills() {
        // Death Streak only — White Flame comes from tickSentientBossExtras after bootstrap.
        this.grantMasteredSkills(List.of(DEATH_STREAK));
    }

    @Override
    protected List<SentientBossSpellCaster.Spell> signatureSpells() {
        // There are six entries with weights summing to 39. fire_storm appears twice, with second
        // argument 0 for range 0 to 20 and 1 for range 10 to 32, so both are candidates between 10
        // and 20.
        return List.of(
                SentientBossSpellCaster.Spell.chant("tensura:fire_ball", 0).range(0, 32).cooldown(120).weight(10),
                SentientBossSpellCaster.Spell.chant("tensura:fire_lance", 0).range(0, 32).cooldown(140).weight(10),
                SentientBossSpellCaster.Spell.chant("tensura:fire_storm", 0).range(0, 20).cooldown(200).weight(6),
                SentientBossSpellCaster.Spell.chant("tensura:fire_storm", 1).range(10, 32).cooldown(200).weight(5),
                SentientBossSpellCaster.Spell.chant("tensura:fire_wall", 0).range(0, 10).cooldown(300).weight(4),
                SentientBossSpellCaster.Spell.chant(DEATH_STREAK, 0, 60).range(0, 80).cooldown(1_200).weight(4));
    }

    @Override
    protected int signatureSpellGapTicks() {
        // 75 ticks is 3.75 seconds at the standard 20 ticks per second.
        return 75;
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // PASS means the entity itself handles no player interaction.
        return InteractionResult.PASS;
    }

    private void bindAspectSkill(DaemonBossData.PrimordialAspect aspect) {
        // The key is written on every call before the presence check, so it is set even when the
        // unique skill is already known.
        this.getPersistentData().putString("trnightmare_primordial_aspect", aspect.key());
        if (SkillAPI.getSkillsFrom(this).getSkill(aspect.uniqueSkillId()).isPresent()) {
            return;
        }
        ManasSkill uniqueSkill = SkillAPI.getSkillRegistry().get(aspect.uniqueSkillId());
        // When the registry has no entry for the id, nothing is learned and no error is raised.
        if (uniqueSkill != null) {
            SkillHelper.learnSkill(this, uniqueSkill);
        }
    }
}
