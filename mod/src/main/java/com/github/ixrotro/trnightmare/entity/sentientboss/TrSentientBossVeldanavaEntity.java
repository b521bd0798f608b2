/*
 * Defines a boss that turns away damage through hurt, never runs AI and is never despawned, and is
 * drawn with a looping GeckoLib pose. Its stats come from a fixed definition that feeds the base
 * attributes, with extra Tensura attributes and a 1.2 scale chained on top. Each tick, after the
 * base tick runs, invulnerability, no-AI and persistence are set again. The boss bar is hidden
 * both by the general flag and by the per-player check. GeckoLib drives the animation through the
 * instance cache and tickCount.
 */
package com.github.ixrotro.trnightmare.entity.sentientboss;

import io.github.manasmods.tensura.entity.template.PlayerLikeEntity;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public class TrSentientBossVeldanavaEntity extends AbstractTrNightmareSentientBossEntity implements GeoAnimatable {

    /**
     * Read by both createAttributes and definition(), so attribute registration and runtime logic
     * use the same numbers.
     */
    private static final SentientBossDefinition DEF = new SentientBossDefinition(
            "[ Star Dragon - Veldanava ]",
            "peaceful",
            99_999.0,
            99_999.0,
            20.0,
            90_000_000.0,
            99_999_999.0,
            List.of("trnightmare:akashic_records"),
            List.of(),
            false,
            null,
            99.0,
            0.30,
            128.0);

    public TrSentientBossVeldanavaEntity(EntityType<? extends PlayerLikeEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Unlike the floored armor elsewhere, armor is passed as given; each add call adds an
        // attribute to the builder that baseAttributes returns.
        return baseAttributes(
                DEF.maxHealth(),
                DEF.armor(),
                DEF.attackDamage(),
                DEF.movementSpeed(),
                DEF.followRange())
                .add(TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION, 20.0)
                .add(TensuraAttributes.AUTO_MELEE_DODGE_CHANCE, 50.0)
                .add(TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE, 50.0)
                .add(TensuraAttributes.CHANT_SPEED, 5.0)
                .add(Attributes.SCALE, 1.2)
                .add(TensuraAttributes.PRESENCE_SENSE, 200.0);
    }

    @Override
    protected SentientBossDefinition definition() {
        return DEF;
    }

    @Override
    protected String texturePathUnderHumanoids() {
        return "textures/humanoids/veldanava.png";
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Returning false without calling super rejects every hit that arrives here, so the base
        // damage handling never runs.
        return false;
    }

    @Override
    protected boolean isBossBarVisible() {
        return false;
    }

    @Override
    protected boolean showsBossBarTo(ServerPlayer player) {
        // Together with isBossBarVisible, this keeps the bar from being shown to any player.
        return false;
    }

    @Override
    public void tick() {
        // The base tick runs first, then the three flags are set again, so anything that clears
        // them is undone by the next tick.
        super.tick();
        this.setInvulnerable(true);
        this.setNoAi(true);
        this.setPersistenceRequired();
    }

    /**
     * Field initializers run after the super constructor, so the cache exists only once the base
     * entity is built.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // A single controller named "main" with a 0-tick transition always sets the looping "pose"
        // animation and returns CONTINUE, so the model stays in that pose.
        controllers.add(new AnimationController<>(this, "main", 0, state -> {
            state.setAnimation(RawAnimation.begin().thenLoop("pose"));
            return PlayState.CONTINUE;
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    public double getTick(Object o) {
        // Animation time follows the entity's tickCount, and the argument is ignored.
        return this.tickCount;
    }
}
