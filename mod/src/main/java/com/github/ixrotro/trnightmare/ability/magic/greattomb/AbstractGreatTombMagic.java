package com.github.ixrotro.trnightmare.ability.magic.greattomb;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareGreatTombMagicConfig;
import com.github.ixrotro.trnightmare.gear.LegendWeaponItem;
import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic;
import io.github.manasmods.tensura.entity.magic.MagicCircle;
import io.github.manasmods.tensura.entity.variant.MagicCircleVariant;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Shared base for the Great Tomb spells: a held charge with a magic circle, then a single cast on release.
 *  Subclasses hook into the charge via {@link #begin}, {@link #chant} and {@link #ready} and implement
 *  {@link #cast}. Tuning reads {@link NightmareGreatTombMagicConfig}; holding the {@code Staff of Ainz Ooal Gown}
 *  shortens the cast time by {@link NightmareGreatTombMagicConfig.School#staffCastReduction}. */
public abstract class AbstractGreatTombMagic extends AspectualMagic {
    private final String id;

    protected AbstractGreatTombMagic(String id, AspectualType aspectual) {
        super(aspectual);
        this.id = id;
    }

    protected static NightmareGreatTombMagicConfig config() {
        return NightmareGreatTombMagicConfig.get();
    }

    @Override
    @Nullable public ResourceLocation getSkillIcon() {
        // The icon path comes from the id, so "fallen_down" resolves to
        // textures/ability/magic/great_tomb/fallen_down.png.
        return ResourceLocation.fromNamespaceAndPath("trnightmare",
                "textures/ability/magic/great_tomb/" + this.id + ".png");
    }

    /** Shorten the cast time when the caster holds a {@code STAFF_OF_AINZ_OOAL_GOWN} in either hand. */
    @Override
    public int getCastingTime(ManasSkillInstance instance, LivingEntity entity, int magicCount, boolean chanting) {
        int base = super.getCastingTime(instance, entity, magicCount, chanting);
        // Nothing to shorten at one tick or less. The result never drops below 1, even when the
        // reduction is 1.0 or more. Example: base 40 with reduction 0.25 gives round(30.0) = 30.
        if (base <= 1 || !holdsStaff(entity)) return base;
        double reduction = config().School.staffCastReduction;
        return Math.max(1, (int) Math.round(base * (1.0 - reduction)));
    }

    /** Holding the Staff of Ainz Ooal Gown (either hand). */
    private static boolean holdsStaff(LivingEntity entity) {
        return isStaff(entity.getMainHandItem().getItem()) || isStaff(entity.getOffhandItem().getItem());
    }

    private static boolean isStaff(Item item) {
        // Only a LegendWeaponItem whose legend is the staff counts; any other item in hand gives
        // false.
        if (!(item instanceof LegendWeaponItem weapon)) return false;
        LegendWeaponItem.Legend legend = weapon.legend();
        return legend == LegendWeaponItem.Legend.STAFF_OF_AINZ_OOAL_GOWN;
    }

    /** In-world magic-circle size for the spell's charge. */
    protected float circleSize() {
        return 2.0F;
    }

    /** Variant of the in-world circle. */
    protected MagicCircleVariant circleVariant() {
        return MagicCircleVariant.DARK;
    }

    /** Before the charge starts; returning false cancels it. */
    protected boolean begin(ServerLevel level, ManasSkillInstance instance, LivingEntity caster, int magicCount) {
        return true;
    }

    /** Called each channel tick; returning false cancels the charge. */
    protected boolean chant(ServerLevel level, ManasSkillInstance instance, LivingEntity caster, int holdingTicks, int castingTime, int magicCount) {
        return true;
    }

    /** Final release gate once fully charged; false cancels without spending magicule. */
    protected boolean ready(ServerLevel level, ManasSkillInstance instance, LivingEntity caster, int magicCount) {
        return true;
    }

    /** The spell's effect, run on a successful release. */
    protected abstract void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity caster, int magicCount);

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int holdingTicks, int magicCount) {
        // On the client, keep holding and do nothing; all charge logic runs server-side.
        if (!(entity.level() instanceof ServerLevel level)) return true;
        // Being on cooldown ends the hold unless the instance may ignore it.
        if (instance.onCoolDown(magicCount) && !instance.canIgnoreCoolDown(entity, magicCount)) return false;

        // The blocked check and begin run once, on the first tick of a hold.
        if (holdingTicks == 0) {
            if (isCastingBlocked(instance, entity)) return false;
            if (!begin(level, instance, entity, magicCount)) return false;
        }

        // The casting time is read again every tick, so a staff swapped in mid-charge changes the
        // target tick.
        int castingTime = getCastingTime(instance, entity, magicCount, false);
        if (!chant(level, instance, entity, holdingTicks, castingTime, magicCount)) return false;

        // The circle and sounds appear only up to full charge. Holding longer keeps the hold alive
        // but shows nothing, and a casting time of 0 shows no circle at all.
        if (castingTime > 0 && holdingTicks <= castingTime) {
            // Magic circle at three quarters of the caster's height while charging.
            Vec3 offset = new Vec3(0.0, entity.getBbHeight() * 3.0f / 4.0f - entity.getEyeHeight(), 0.0);
            MagicCircle.castMagicCircle(this.circleSize(), 25, this.circleVariant(), entity, instance.getOrCreateTag(), 0.5f, offset, instance, magicCount, Pair.of(0.0, this.getMagiculeCost(entity, instance, magicCount)));
            this.applyCastingVisual(instance, entity, holdingTicks, magicCount);
            // The full-charge sound plays on exactly one tick. Charge-tick pitch example at
            // castingTime 40: tick 10 gives 0.5 + 10/80 = 0.625, tick 30 gives 0.875.
            if (holdingTicks == castingTime) {
                // Fully charged.
                level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), TensuraSoundEvents.CAST_DARK.get(), TensuraSkill.ABILITY_SOUND, 1.0f, 0.8f);
            } else if (holdingTicks % 10 == 0) {
                // Charge tick, rising in pitch as the charge progresses.
                level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.SCULK_CLICKING, SoundSource.PLAYERS, 0.8f, 0.5f + (float) holdingTicks / Math.max(1, castingTime * 2));
            }
        }
        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int keyTicks, int keyNumber, int magicCount) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        if (instance.onCoolDown(magicCount) && !instance.canIgnoreCoolDown(entity, magicCount)) return;
        // Releasing before full charge does nothing: no cost, no cooldown, no cast.
        if (keyTicks < this.getCastingTime(instance, entity, magicCount, false)) return;
        // The blocked state is checked again here because it may have changed since the first
        // tick.
        if (isCastingBlocked(instance, entity) || !ready(level, instance, entity, magicCount)) return;
        if (EnergyHelper.isOutOfEnergy(entity, instance, magicCount)) return;
        cast(level, instance, entity, magicCount);
        // Mastery is added whenever cast runs, even if a subclass's cast returns early.
        instance.addMasteryPoint(entity);
    }

    /** A fizzled cast: show the reason (players), play the generic cast-fail sound, apply nothing. */
    protected static void fail(LivingEntity entity, @Nullable String messageKey) {
        // The message goes only to players and only with a key; the fail sound always plays.
        if (messageKey != null && entity instanceof Player player) {
            player.displayClientMessage(Component.translatable(messageKey).withStyle(ChatFormatting.RED), true);
        }
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), TensuraSoundEvents.GENERIC_CAST_FAIL.get(), TensuraSkill.ABILITY_SOUND, 1.0f, 1.0f);
    }
}
