/*
 * Defines the sentient boss Guy Crimson from a fixed definition and a large skill list, and makes
 * it GeckoLib-animatable. It plays one looping animation at all times and uses the entity's tick
 * count as animation time. It reuses the same humanoid texture path as the Gii Crimson boss.
 */
package com.github.ixrotro.trnightmare.entity.sentientboss;

import io.github.manasmods.tensura.entity.template.PlayerLikeEntity;

import java.util.List;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;

public class TrSentientBossGuyCrimsonEntity extends AbstractTrNightmareSentientBossEntity implements software.bernie.geckolib.animatable.GeoAnimatable {

    /**
     * Passed into the definition as its skill list, mixing IDs from the trnightmare and tensura
     * namespaces.
     */
    private static final List<String> BASE_SKILL_IDS = List.of(
            "trnightmare:lucifer",
            "tensura:spatial_domination", "tensura:spatial_manipulation",
            "tensura:ultraspeed_regeneration", "tensura:self_regeneration",
            "tensura:multilayer_barrier", "tensura:steel_strength", "tensura:law_manipulation",
            "tensura:instant_move", "tensura:mud_spears", "tensura:icicle_rain",
            "tensura:ice_breaker", "tensura:thunder_rain", "tensura:dimensional_cutter",
            "tensura:full_recovery", "tensura:explosion", "tensura:dominate",
            "tensura:mirage", "tensura:reinforced_barrier", "tensura:divine_ki_release",
            "tensura:chain_explosion", "tensura:mental_crush", "tensura:demon_dominate",
            "tensura:anti_shock_area", "tensura:anti_magic_area", "tensura:chant_annulment",
            "trnightmare:metatron", "trnightmare:leviathan", "trnightmare:gabriel", "trnightmare:satanael"
    );

    /**
     * Shared by definition() and createAttributes, so the attribute base values and the definition
     * stay consistent.
     */
    private static final SentientBossDefinition DEF = new SentientBossDefinition(
            "Guy Crimson", "demonic",
            24_000.0, 58_000.0, 80.0,
            40_000_000, 40_777_777,
            BASE_SKILL_IDS,
            List.of("resistance"), false, null,
            120.0, 0.28, 96.0
    );

    public TrSentientBossGuyCrimsonEntity(EntityType<? extends PlayerLikeEntity> type, Level level) {
        super(type, level);
    }

    /**
     * Uses only the base attributes from the definition, with no extra Tensura attributes added.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return baseAttributes(DEF.maxHealth(), DEF.armor(), DEF.attackDamage(),
                DEF.movementSpeed(), DEF.followRange());
    }

    @Override
    protected SentientBossDefinition definition() {
        return DEF;
    }

    @Override
    protected String texturePathUnderHumanoids() {
        return "textures/humanoids/guy_crimson.png";
    }

    private final software.bernie.geckolib.animatable.instance.AnimatableInstanceCache cache = software.bernie.geckolib.util.GeckoLibUtil.createInstanceCache(this);

    @Override
    public void registerControllers(software.bernie.geckolib.animation.AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(
                new software.bernie.geckolib.animation.AnimationController<>(
                        this, "main", 0, state -> {
                    state.setAnimation(RawAnimation.begin().thenLoop("blehblheh"));
                    return PlayState.CONTINUE;
                }
                )
        );
    }

    @Override
    public software.bernie.geckolib.animatable.instance.AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    /**
     * Animation time follows the entity's tick count.
     */
    @Override
    public double getTick(Object o) {
        return this.tickCount;
    }

}
