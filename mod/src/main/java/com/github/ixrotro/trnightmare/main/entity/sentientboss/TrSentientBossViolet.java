/*
 * Defines the Violet primordial daemon boss. The static definition record supplies its stats and
 * base kit, and createAttributes turns those stats into an attribute builder with a few extra
 * Tensura attributes. During skill bootstrap the Violet aspect key is stored in persistent data
 * and its unique skill is learned, and the dark-magic ids are merged into the granted list. On
 * each server tick with a live, non-allied target, the boss faces the target and, once its
 * cooldown reaches zero, tries one of three skill casts at random. Player interaction is always
 * refused.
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

/** Violet: dark magic + uses the same primordial daemon kit as other aspects. */
public class TrSentientBossViolet extends TrSentientBossPrimordialDaemonEntity {
    /**
     * Merged into the granted skills so that every skill the tick casts is actually learned.
     */
    private static final List<String> VIOLET_DARK_SKILLS = List.of(
            "trnightmare:nihilistic_banish",
            "tensura:acid_shell",
            "trnightmare:deadly_poison"
    );

    private static final int DARK_MAGIC_COOLDOWN_TICKS = 90;
    /**
     * Counts down once per server tick. It is reset only after a successful cast, so a failed cast
     * leaves it at zero and another cast is tried on the next tick.
     */
    private int darkMagicCooldown = 0;

    private static final SentientBossDefinition DEF = new SentientBossDefinition(
            "Primordial Violet", "demonic",
            850.0, 5500.0, 40.0,
            1_500_000.0, 6_666_666.0,
            DaemonBossData.primordialDaemonSkillIds(),
            List.of("daemon"),
            false, null,
            15.0, 0.28, 96.0,
            6
    );

    public TrSentientBossViolet(EntityType<? extends PlayerLikeEntity> type, Level level) {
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
        return "textures/humanoids/violet.png";
    }

    @Override
    protected void afterSkillBootstrap() {
        super.afterSkillBootstrap();
        // Runs after the base bootstrap so the presence check in bindAspectSkill sees skills that
        // were already granted.
        bindAspectSkill(DaemonBossData.PrimordialAspect.VIOLET);
    }

    @Override
    protected ArrayList<String> skillIdsForGrant() {
        ArrayList<String> ids = super.skillIdsForGrant();
        ids.add("trnightmare:deadly_poison");
        // deadly_poison was just added, so the filter skips it and appends only nihilistic_banish
        // and acid_shell when the base list lacks them.
        VIOLET_DARK_SKILLS.stream().filter(id -> !ids.contains(id)).forEach(ids::add);
        return ids;
    }

    @Override
    protected void tickSentientBossExtras() {
        super.tickSentientBossExtras();
        if (level().isClientSide() || !isAlive()) return;
        // Decrements before the target check, so the cooldown keeps running while the boss has no
        // target.
        if (darkMagicCooldown > 0) darkMagicCooldown--;
        LivingEntity target = getTarget();
        if (target == null || !target.isAlive() || isAlliedTo(target)) return;
        // The boss turns toward the target even while the cooldown is still running.
        lookAt(target, 30.0f, 30.0f);
        if (darkMagicCooldown > 0) return;
        // nextInt(3) yields 0, 1 or 2, so each cast has about a one-in-three chance, and 2 falls
        // through to acid shell.
        boolean casted = switch (random.nextInt(3)) {
            case 0 -> castDeadlyPoison();
            case 1 -> castNihilisticBanish();
            default -> castAcidShell();
        };
        if (casted) {
            // nextInt(40) adds 0 to 39, so the next cast waits 90 to 129 ticks.
            darkMagicCooldown = DARK_MAGIC_COOLDOWN_TICKS + random.nextInt(40);
        }
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    private void bindAspectSkill(DaemonBossData.PrimordialAspect aspect) {
        // The aspect key is written on every call, but the skill is learned only if it is
        // registered and not already known.
        this.getPersistentData().putString("trnightmare_primordial_aspect", aspect.key());
        if (SkillAPI.getSkillsFrom(this).getSkill(aspect.uniqueSkillId()).isPresent()) return;
        ManasSkill skill = SkillAPI.getSkillRegistry().get(aspect.uniqueSkillId());
        if (skill != null) {
            SkillHelper.learnSkill(this, skill);
        }
    }

    private boolean castDeadlyPoison() {
        return triggerSkillPress("trnightmare:deadly_poison", 2);
    }

    private boolean castNihilisticBanish() {
        // Release is attempted only when the hold starts, and the cast counts as successful only
        // if both steps succeed.
        if (!triggerSkillHold("trnightmare:nihilistic_banish", 220, 0)) {
            return false;
        }
        return triggerSkillRelease("trnightmare:nihilistic_banish", 220, 0);
    }

    private boolean castAcidShell() {
        // A press followed by a release, and both must succeed for the cooldown to start.
        if (!triggerSkillPress("tensura:acid_shell", 0)) {
            return false;
        }
        return triggerSkillRelease("tensura:acid_shell", 220, 0);
    }
}
