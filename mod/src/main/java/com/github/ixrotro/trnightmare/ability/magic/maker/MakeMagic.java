package com.github.ixrotro.trnightmare.ability.magic.maker;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareMakerMagicConfig;
import com.github.ixrotro.trnightmare.feature.title.TitleAPI;
import com.github.ixrotro.trnightmare.feature.weather.Sandstorm;
import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic;
import io.github.manasmods.tensura.entity.magic.MagicCircle;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Shared base of the Maker magic: holds the element-keyed identity (skill
 * icon path, damage source, mastered and circle-size hooks) and the
 * hold-and-release chant that ends in {@link #cast}.
 */
public abstract class MakeMagic extends AspectualMagic {
    /** Master Molder title: +15% Maker damage while it is the player's active title. */
    private static final ResourceLocation MASTER_MOLDER =
            TitleAPI.id("master_molder");
    /**
     * Multiplies after the element multiplier. Only a ServerPlayer with this active title gets it.
     */
    private static final float MASTER_MOLDER_BONUS = 1.15F;

    private final MakeElement element;
    /** Skill-id tail: the technique kind's form id (e.g. {@code bow}) or the
     * molding species' form id. */
    private final String form;

    protected MakeMagic(MakeElement element, String form) {
        // The aspect is fixed by the element at construction.
        super(element.aspect());
        this.element = element;
        this.form = form;
    }

    public MakeElement element() { return element; }

    public String form() { return form; }

    public String spellId() { return element.spellId(form); }

    protected static NightmareMakerMagicConfig config() {
        return NightmareMakerMagicConfig.get();
    }

    @Override
    public @Nullable ResourceLocation getSkillIcon() {
        // For example, textures/ability/magic/maker/gold_make_bow.png. This goes through the
        // overridable spellId(), so subclasses that rename the skill also rename the icon.
        return ResourceLocation.fromNamespaceAndPath("trnightmare",
                "textures/ability/magic/maker/" + spellId() + ".png");
    }

    /** The maker's damage source, typed by the element. */
    public DamageSource makeSource(ManasSkillInstance instance, LivingEntity caster, int mode) {
        DamageSource source = createSource(instance, caster, this.element.damageType(), mode);
        // Sand sources are empowered by the sandstorm
        if (this.element == MakeElement.SAND) {
            Sandstorm.empower(caster, source);
        }
        return source;
    }

    protected float damage(ManasSkillInstance instance, LivingEntity entity, float base) {
        // All factors multiply: element, title, sandstorm, then mastery. For base 10, an element
        // multiplier of 1.2 and the title, this gives 10 * 1.2 * 1.15 = 13.8 before the sandstorm
        // and mastery factors.
        float damage = base * this.element.damageMultiplier();
        if (entity instanceof ServerPlayer
                && TitleAPI.active((ServerPlayer) entity).filter(t -> t.id().equals(MASTER_MOLDER)).isPresent()) {
            damage *= MASTER_MOLDER_BONUS;
        }
        // Sand damage is scaled by the sandstorm
        if (this.element == MakeElement.SAND) {
            damage *= Sandstorm.damage(entity);
        }
        return instance.isMastered(entity)
                ? damage * config().General.masteredDamageMultiplier : damage;
    }

    /** Chant circle size. */
    protected float circleSize() { return 2.0F; }

    /** The chant circle, at three quarters of the caster's height. */
    protected void chantCircle(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // This is relative to eye height. A 1.8-tall entity with eye height 1.62 gets 1.35 - 1.62
        // = -0.27.
        Vec3 offset = new Vec3(0.0, entity.getBbHeight() * 3.0F / 4.0F
                - entity.getEyeHeight(), 0.0);
        MagicCircle.castMagicCircle(this.circleSize(), 25, this.element.circle(),
                entity, instance.getOrCreateTag(), 0.5F, offset, instance, mode,
                Pair.of(0.0, this.getMagiculeCost(entity, instance, mode)));
    }

    /** Chant-tick hook: plays the element's form sound every eight ticks, rising in pitch. */
    protected void onChant(ServerLevel level, ManasSkillInstance instance,
            LivingEntity entity, int hold, int castingTime) {
        // With castingTime 20, pitch is 0.7 at hold 0, 1.1 at hold 16 and 1.2 at hold 20. Math.max
        // keeps the divisor at least 1 when castingTime is 0.
        if (hold % 8 == 0) {
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    this.element.formSound(), SoundSource.PLAYERS, 0.7F,
                    0.7F + (float) hold / Math.max(1, castingTime * 2));
        }
    }

    protected boolean canStart(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return true;
    }

    /** Materialise the form - called on release, only past the chant-completion
     * and energy gates. Mastery is added by this base; implementations set
     * their own cooldown. */
    protected abstract void cast(ServerLevel level, ManasSkillInstance instance,
            LivingEntity entity, int mode);

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int hold, int mode) {
        // On the client the hold is kept alive. Every gate and effect below runs only on the
        // server.
        if (!(entity.level() instanceof ServerLevel level)) {
            return true;
        }
        if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(entity, mode)) {
            return false;
        }
        // && binds tighter than ||, so isCastingBlocked is checked only on the first tick, while
        // canStart is rechecked every tick and can end the hold midway.
        if (hold == 0 && isCastingBlocked(instance, entity) || !this.canStart(instance, entity, mode)) {
            return false;
        }
        int castingTime = this.getCastingTime(instance, entity);
        // The chant visuals and sounds run only up to castingTime. Holding past it keeps the hold
        // alive with nothing shown. A castingTime of 0 shows no chant at all.
        if (castingTime > 0 && hold <= castingTime) {
            this.chantCircle(instance, entity, mode);
            this.applyCastingVisual(instance, entity, hold, mode);
            this.onChant(level, instance, entity, hold, castingTime);
        }
        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int hold, int keyNumber, int mode) {
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }
        if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(entity, mode)) {
            return;
        }
        // Releasing early does nothing: no cast, no cooldown and no mastery. Unlike onHeld, this
        // rechecks isCastingBlocked on release.
        if (hold < this.getCastingTime(instance, entity)
                || isCastingBlocked(instance, entity) || !this.canStart(instance, entity, mode)) {
            return;
        }
        // Energy is checked last, after the cooldown, chant and start gates.
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
            return;
        }
        this.cast(level, instance, entity, mode);
        // Mastery is added whenever cast returns, even if the form failed to start and no cooldown
        // was set.
        instance.addMasteryPoint(entity);
    }
}
