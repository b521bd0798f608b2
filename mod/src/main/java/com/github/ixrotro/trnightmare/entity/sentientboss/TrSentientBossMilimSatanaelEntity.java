/*
 * A hostile boss with fixed health, EP and a ten-skill list that keeps itself under the Rampage
 * effect. Rampage is added right after skill bootstrap, and again on any server tick where the
 * effect is missing or its amplifier is below 8. Its signature skills and spells come from the
 * TrueDragonBossSpells star set. It registers no animation controllers.
 */
package com.github.ixrotro.trnightmare.entity.sentientboss;

import io.github.manasmods.tensura.entity.template.PlayerLikeEntity;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

public class TrSentientBossMilimSatanaelEntity extends AbstractTrNightmareSentientBossEntity implements GeoAnimatable {

    /**
     * Pairs the ten granted skill ids with one extra entry, "resistance", in the second list.
     */
    private static final SentientBossDefinition DEF = new SentientBossDefinition(
            "Milim of Wrath",
            "hostile",
            20_000D,
            45_000D,
            45D,
            30_000_000D,
            37_600_000D,
            List.of(
                    "tensura:ultraspeed_regeneration",
                    "tensura:self_regeneration",
                    "tensura:spatial_manipulation",
                    "trnightmare:satanael",
                    "tensura:law_domination",
                    "tensura:multilayer_barrier",
                    "tensura:instant_move",
                    "tensura:violent_break",
                    "tensura:magic_bullet",
                    "tensura:maximum_magic_bullet"
            ),
            List.of("resistance"),
            false,
            null,
            75D,
            0.3,
            96D);

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public TrSentientBossMilimSatanaelEntity(EntityType<? extends PlayerLikeEntity> entityType, Level level) {
        super(entityType, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Only the base attributes from DEF, with no Tensura-specific additions.
        return baseAttributes(DEF.maxHealth(), DEF.armor(), DEF.attackDamage(), DEF.movementSpeed(), DEF.followRange());
    }

    @Override
    protected SentientBossDefinition definition() {
        return DEF;
    }

    @Override
    protected String texturePathUnderHumanoids() {
        return "textures/humanoids/milim.png";
    }

    @Override
    protected void afterSkillBootstrap() {
        // Overrides the hook without calling super, so the only work done here is applying
        // Rampage.
        applyRampage();
    }

    @Override
    protected void grantSignatureSkills() {
        // The signature skills and spells both come from the same star set in
        // TrueDragonBossSpells.
        TrueDragonBossSpells.grantStar(this);
    }

    @Override
    protected List<SentientBossSpellCaster.Spell> signatureSpells() {
        return TrueDragonBossSpells.star();
    }

    @Override
    protected void tickSentientBossExtras() {
        super.tickSentientBossExtras();
        // Runs only on the server and only while alive, after the parent's per-tick extras.
        if (level().isClientSide() || !isAlive()) {
            return;
        }
        Holder<MobEffect> ref = TensuraMobEffects.getReference(TensuraMobEffects.RAMPAGE);
        MobEffectInstance inst = getEffect(ref);
        // Reapplies Rampage when the effect is absent or its amplifier is under 8.
        if (inst == null || inst.getAmplifier() < 8) {
            applyRampage();
        }
    }

    private void applyRampage() {
        // infinite duration, amplifier 3
        addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.RAMPAGE),
                -1, 3, false, false, true));
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllerRegistrar) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    public double getTick(Object o) {
        return this.tickCount;
    }
}
