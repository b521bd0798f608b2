/*
 * The fire aspect of the Primordial Daemon, built on the shared primordial entity. After skill
 * bootstrap it records its aspect key in persistent data and learns the aspect's unique skill. Its
 * granted skill list is extended with fire skills. On the server tick it first tries, once, to
 * press freezing_flame in mode 1, and after that casts one of four fire skills at random behind a
 * cooldown. Player interaction is always refused.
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
 * Primordial Blanc — fire aspect of the Primordial Daemon.
 * Its dedicated flame skill is {@code trnightmare:freezing_flame}.
 */
public class TrSentientBossBlanc extends TrSentientBossPrimordialDaemonEntity {
    private static final List<String> BLANC_FIRE_SKILLS = List.of(
            "tensura:fire_ball",
            "tensura:fire_lance",
            "tensura:fire_storm",
            "tensura:fire_wall",
            "trnightmare:freezing_flame");
    /**
     * Base length of the fire-cast cooldown; a random 0 to 44 extra ticks is added on each
     * success.
     */
    private static final int FIRE_MAGIC_COOLDOWN_TICKS = 75;

    private int fireMagicCooldown = 0;
    /**
     * Set once the freezing_flame press succeeds. Nothing shown clears it, so after one success
     * this instance never tries that press again.
     */
    private boolean whiteFlameActive = false;

    private static final SentientBossDefinition DEF = new SentientBossDefinition(
            "Primordial Blanc",
            "demonic",
            850.0,
            5_500.0,
            40.0,
            1_500_000.0,
            6_666_666.0,
            DaemonBossData.primordialDaemonSkillIds(),
            List.of("daemon"),
            false,
            null,
            15.0,
            0.28,
            96.0,
            6);

    public TrSentientBossBlanc(EntityType<? extends PlayerLikeEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return baseAttributes(DEF.maxHealth(), DEF.armor(), DEF.attackDamage(), DEF.movementSpeed(), DEF.followRange())
                .add(TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION, 10.0d)
                .add(TensuraAttributes.CHANT_SPEED, 5.0d)
                .add(TensuraAttributes.PRESENCE_SENSE, 128.0d)
                .add(TensuraAttributes.AUTO_MELEE_DODGE_CHANCE, 15.0d);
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
        // The call runs after the parent bootstrap, so the unique skill is bound after the shared
        // skill set has been set up.
        this.bindAspectSkill(DaemonBossData.PrimordialAspect.BLANC);
    }

    @Override
    protected java.util.ArrayList<String> skillIdsForGrant() {
        java.util.ArrayList<String> ids = super.skillIdsForGrant();
        ids.add("trnightmare:freezing_flame");
        // freezing_flame is already in the list from the line above, so the filter skips it. The
        // four other fire skills are added only if the parent list does not already contain them.
        BLANC_FIRE_SKILLS.stream().filter(id -> !ids.contains(id)).forEach(ids::add);
        return ids;
    }

    @Override
    protected void tickSentientBossExtras() {
        super.tickSentientBossExtras();
        if (this.level().isClientSide() || !this.isAlive()) return;
        // The cooldown counts down before the target checks, so it drains even while idle.
        if (this.fireMagicCooldown > 0) --this.fireMagicCooldown;

        LivingEntity target = this.getTarget();
        if (target == null || !target.isAlive() || this.isAlliedTo(target)) return;

        this.lookAt(target, 30f, 30f);

        // The flag is only set when the press succeeds. A failed press falls through to the normal
        // casting below on the same tick, and the press is retried on every later tick until it
        // succeeds.
        if (!this.whiteFlameActive && this.triggerSkillPress("trnightmare:freezing_flame", 1)) {
            this.whiteFlameActive = true;
            // A successful freezing_flame press delays the first random fire cast by 40 ticks.
            this.fireMagicCooldown = 40;
            return;
        }
        if (this.fireMagicCooldown > 0) return;
        boolean casted = switch (this.random.nextInt(4)) {
            case 0 -> this.castFireBall();
            case 1 -> this.castFireLance();
            case 2 -> this.castFireStorm();
            default -> this.castFireWall();
        };
        // Successful casts wait 75 to 119 ticks. A failed cast leaves the cooldown at 0, so a new
        // random pick is made on the next tick.
        if (casted) this.fireMagicCooldown = FIRE_MAGIC_COOLDOWN_TICKS + this.random.nextInt(45);
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Blanc must remain a hostile boss; no ally interaction.
        return InteractionResult.PASS;
    }

    /**
     * The aspect key is written on every bootstrap. The unique skill is learned only if the entity
     * does not already have it and the registry returns a skill for the id, so repeated bootstraps
     * do not learn it twice.
     */
    private void bindAspectSkill(DaemonBossData.PrimordialAspect aspect) {
        this.getPersistentData().putString("trnightmare_primordial_aspect", aspect.key());
        if (SkillAPI.getSkillsFrom(this).getSkill(aspect.uniqueSkillId()).isPresent()) {
            return;
        }
        ManasSkill uniqueSkill = SkillAPI.getSkillRegistry().get(aspect.uniqueSkillId());
        if (uniqueSkill != null) {
            SkillHelper.learnSkill(this, uniqueSkill);
        }
    }

    private boolean castFireBall() {
        return this.triggerSkillRelease("tensura:fire_ball", 220, 0);
    }

    private boolean castFireLance() {
        if (!this.triggerSkillPress("tensura:fire_lance", 0)) return false;
        return this.triggerSkillRelease("tensura:fire_lance", 220, 0);
    }

    private boolean castFireStorm() {
        // Mode 1 is chosen with a 35% chance. Only mode 1 needs a successful press before the
        // release; mode 0 releases directly.
        int mode = this.random.nextFloat() < 0.35f ? 1 : 0;
        if (mode == 1 && !this.triggerSkillPress("tensura:fire_storm", 1)) return false;
        return this.triggerSkillRelease("tensura:fire_storm", 220, mode);
    }

    private boolean castFireWall() {
        return this.triggerSkillRelease("tensura:fire_wall", 220, 0);
    }
}
