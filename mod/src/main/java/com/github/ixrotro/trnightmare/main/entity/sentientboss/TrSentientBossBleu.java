/*
 * The ice aspect of the Primordial Daemon, built on the shared primordial entity. After skill
 * bootstrap it records its aspect key and learns the aspect's unique skill if it lacks it. Its
 * granted skills are the parent list plus nine ice and water skill ids. On the server tick, when
 * it has a live, non-allied target and its cooldown is spent, it presses one of five skills at
 * random. Player interaction is always refused.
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
 * Primordial Bleu — ice aspect of the Primordial Daemon.
 * Ice-specific skills are layered on top of the shared Primordial Daemon skill set.
 */
public class TrSentientBossBleu extends TrSentientBossPrimordialDaemonEntity {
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
     * Base length of the cast cooldown; each success adds a random 0 to 39 ticks, giving 75 to
     * 114.
     */
    private static final int DEFAULT_COOLDOWN_TICKS = 75;

    /**
     * Ticks left before the next random cast; it is shared by all five casting options.
     */
    private int combatCooldown = 0;

    private static final SentientBossDefinition DEF = new SentientBossDefinition(
            "Primordial Bleu",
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

    public TrSentientBossBleu(EntityType<? extends PlayerLikeEntity> type, Level level) {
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
        return "textures/humanoids/bleu.png";
    }

    @Override
    protected void afterSkillBootstrap() {
        super.afterSkillBootstrap();
        // The call runs after the parent bootstrap, so the aspect skill is bound on top of the
        // shared primordial skill set.
        this.bindAspectSkill(DaemonBossData.PrimordialAspect.BLEU);
    }

    @Override
    protected java.util.ArrayList<String> skillIdsForGrant() {
        java.util.ArrayList<String> ids = super.skillIdsForGrant();
        // The ice ids are appended without checking against the parent list, so any id the parent
        // already grants shows up twice.
        ids.addAll(BLEU_ICE_SKILLS);
        return ids;
    }

    @Override
    protected void tickSentientBossExtras() {
        super.tickSentientBossExtras();
        if (this.level().isClientSide() || !this.isAlive()) return;
        // The countdown runs before the target checks, so it keeps draining while the boss has no
        // target.
        if (this.combatCooldown > 0) --this.combatCooldown;

        LivingEntity target = this.getTarget();
        if (target == null || !target.isAlive() || this.isAlliedTo(target)) return;
        if (this.combatCooldown > 0) return;

        // Each of the five skills has a 1/5 chance; the default branch handles value 4. Unlike
        // Blanc, this tick does not turn the boss toward the target before casting.
        boolean casted = switch (this.random.nextInt(5)) {
            case 0 -> this.castIceBlizzard();
            case 1 -> this.castIcicleRain();
            case 2 -> this.castIcicleLance();
            case 3 -> this.castMagicBullet();
            default -> this.castMirage();
        };
        // Only a successful cast re-arms the cooldown; a failure lets another random pick happen
        // on the next tick.
        if (casted) this.combatCooldown = DEFAULT_COOLDOWN_TICKS + this.random.nextInt(40);
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Always passes without calling the parent, so players get no interaction from this boss.
        return InteractionResult.PASS;
    }

    /**
     * The aspect key is written on every bootstrap. The unique skill is learned only when it is
     * not already held and the registry returns a skill for the id.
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

    private boolean castIceBlizzard() {
        // Every Bleu cast is a single press in mode 0 with no release or hold step. Its success is
        // the press result alone.
        return this.triggerSkillPress("tensura:ice_blizzard", 0);
    }

    private boolean castIcicleRain() {
        return this.triggerSkillPress("tensura:icicle_rain", 0);
    }

    private boolean castIcicleLance() {
        return this.triggerSkillPress("tensura:icicle_lance", 0);
    }

    private boolean castMagicBullet() {
        return this.triggerSkillPress("tensura:magic_bullet", 0);
    }

    private boolean castMirage() {
        return this.triggerSkillPress("tensura:mirage", 0);
    }
}
