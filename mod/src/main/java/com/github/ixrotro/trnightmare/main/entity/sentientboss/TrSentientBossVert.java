/*
 * Runs a primordial daemon boss that builds on the shared daemon base. It appends defensive skill
 * ids to the inherited grant list, and after skill setup it records and learns its aspect's unique
 * skill. On the server each tick, once its cooldown reaches zero and a valid target exists, it
 * presses one of three barrier or movement skills at random. It refuses player interaction by
 * always passing.
 */
package com.github.ixrotro.trnightmare.main.entity.sentientboss;

import com.github.ixrotro.trnightmare.entity.sentientboss.SentientBossDefinition;
import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossPrimordialDaemonEntity;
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
 * Primordial Vert. Binds its primordial aspect skill and casts barrier and spatial motion skills in combat.
 */
public class TrSentientBossVert extends TrSentientBossPrimordialDaemonEntity {

    /**
     * Appended to whatever the parent grants, so these ids are learned on top of the daemon skill
     * set.
     */
    private static final List<String> VERT_DEFENSIVE_SKILLS = List.of(
            "trnightmare:elegy",
            "tensura:ranged_barrier",
            "tensura:multilayer_barrier",
            "tensura:spatial_motion");

    /**
     * Base wait after a successful cast; up to 29 random extra ticks are added.
     */
    private static final int DEFAULT_COOLDOWN_TICKS = 85;
    private int combatCooldown = 0;

    /**
     * Private, and read only through definition() and createAttributes() in this class.
     */
    private static final SentientBossDefinition DEF = new SentientBossDefinition(
            "Primordial Vert", "demonic",
            850, 5_500, 40.0,
            1_500_000L, 6_666_666L,
            DaemonBossData.primordialDaemonSkillIds(),
            List.of("daemon"),
            false, null, 15.0, 0.28, 96.0, 6);

    public TrSentientBossVert(EntityType<? extends PlayerLikeEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return baseAttributes(DEF.maxHealth(), DEF.armor(), DEF.attackDamage(),
                DEF.movementSpeed(), DEF.followRange())
                .add(TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION, 10.0)
                .add(TensuraAttributes.CHANT_SPEED, 5.0)
                .add(TensuraAttributes.PRESENCE_SENSE, 128.0)
                .add(TensuraAttributes.AUTO_MELEE_DODGE_CHANCE, 15.0);
    }

    @Override
    protected SentientBossDefinition definition() { return DEF; }

    @Override
    protected String texturePathUnderHumanoids() { return "textures/humanoids/vert.png"; }

    @Override
    protected void afterSkillBootstrap() {
        super.afterSkillBootstrap();
        // Runs after the parent's bootstrap, so the aspect skill is learned once the inherited
        // skills are in place.
        bindAspectSkill(DaemonBossData.PrimordialAspect.VERT);
    }

    @Override
    protected ArrayList<String> skillIdsForGrant() {
        // Extends the parent's list in place and returns that same list.
        var ids = super.skillIdsForGrant();
        ids.addAll(VERT_DEFENSIVE_SKILLS);
        return ids;
    }

    @Override
    protected void tickSentientBossExtras() {
        super.tickSentientBossExtras();
        if (level().isClientSide() || !isAlive()) return;

        // Counts down before the target check, so time without a target still shortens the wait.
        if (combatCooldown > 0) combatCooldown--;

        LivingEntity target = getTarget();
        if (target == null || !target.isAlive() || isAlliedTo(target)) return;
        // Returns after the countdown, so the tick that reaches zero cannot also cast.
        if (combatCooldown > 0) return;

        boolean casted;
        switch (random.nextInt(3)) {
            case 0 -> casted = castBarrier();
            case 1 -> casted = castMultiLayerBarrier();
            default -> casted = castSpatialMotion();
        }
        // A failed press leaves the cooldown at zero for a fresh random pick next tick; success
        // waits 85 to 114 ticks.
        if (casted) combatCooldown = DEFAULT_COOLDOWN_TICKS + random.nextInt(30);
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Always PASS, whatever the player or hand, so this entity takes no action on interaction.
        return InteractionResult.PASS;
    }

    private void bindAspectSkill(DaemonBossData.PrimordialAspect aspect) {
        // The aspect key is written on every call, even when the skill is already known or cannot
        // be found.
        getPersistentData().putString("trnightmare_primordial_aspect", aspect.key());
        // Skips learning when the skill is already present, so repeated bootstraps do not learn it
        // again.
        if (SkillAPI.getSkillsFrom(this).getSkill(aspect.uniqueSkillId()).isPresent()) return;
        ManasSkill skill = SkillAPI.getSkillRegistry().get(aspect.uniqueSkillId());
        // An id missing from the registry is skipped without error, leaving only the stored key.
        if (skill != null) {
            SkillHelper.learnSkill(this, skill);
        }
    }

    private boolean castBarrier() {
        return triggerSkillPress("tensura:ranged_barrier", 0);
    }

    private boolean castMultiLayerBarrier() {
        return triggerSkillPress("tensura:multilayer_barrier", 0);
    }

    private boolean castSpatialMotion() {
        return triggerSkillPress("tensura:spatial_motion", 0);
    }
}
