/*
 * Implements a toggled armor buff: one transient ADD_VALUE modifier with id SCALES on both armor
 * and armor toughness. Toggling on applies it with no cost check, so the first charge comes at the
 * next whole-second tick. While toggled, tickEveryTick reapplies the modifier every tick and,
 * every 20 ticks, drains magiculePerSecond and counts one worn second in the instance tag,
 * granting mastery at each multiple of the interval. Running dry untoggles and removes the
 * modifier, and toggling off or forgetting the skill removes it too.
 */
package com.github.ixrotro.trnightmare.ability.magic.earth.steel;

import com.github.ixrotro.trnightmare.ability.skill.EveryTickSkill;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareSteelMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * IRON DRAGON SCALES — a non-chanted TOGGLE: on, it grants Armor + Armor Toughness via a transient modifier,
 * drains a little magicule each second and accrues mastery; off, the modifier drops and the drain stops.
 */
public class IronDragonScalesMagic extends AbstractSteelMagic implements EveryTickSkill {

    /**
     * The SCALES id is used on both armor attributes and differs from IronDragonForceMagic's
     * FORCE_SCALES, so the two skills' modifiers never replace each other.
     */
    public static final ResourceLocation SCALES = ResourceLocation.fromNamespaceAndPath("trnightmare", "iron_dragon_scales");
    private static final String TAG_WORN = "IronScalesWornSeconds";

    public IronDragonScalesMagic() { super("iron_dragon_scales"); }

    private static NightmareSteelMagicConfig.IronDragonScales cfg() { return config().IronDragonScales; }

    public int getDefaultCastTime() { return 0; }
    @Override public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int cost) { return 0; }
    @Override public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) { return true; }
    @Override public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int castDuration) { return false; }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // Runs on either side with no energy check; the first magicule charge happens in
        // tickEveryTick.
        apply(entity, true);
        SteelMagic.track(entity);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ARMOR_EQUIP_IRON.value(), SoundSource.PLAYERS, 1.2f, 0.7f);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.CHAIN_PLACE, SoundSource.PLAYERS, 1.0f, 0.6f);
    }

    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        apply(entity, false);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.CHAIN_BREAK, SoundSource.PLAYERS, 1.0f, 0.8f);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        apply(entity, false);
        super.onForgetSkill(instance, entity);
    }

    private static void apply(LivingEntity entity, boolean on) {
        NightmareSteelMagicConfig.IronDragonScales cfg = cfg();
        // Unlike the Force helper, an amount of 0 here still adds a zero-value modifier rather
        // than removing it.
        modifier(entity.getAttribute(Attributes.ARMOR), on, cfg.armor);
        modifier(entity.getAttribute(Attributes.ARMOR_TOUGHNESS), on, cfg.toughness);
    }

    /**
     * Off removes any existing modifier. On with the same amount does nothing. On with a changed
     * amount removes the old modifier before adding, since adding over an id already present is
     * rejected. A null attribute is ignored.
     */
    private static void modifier(AttributeInstance attr, boolean on, double amount) {
        if (attr == null) return;
        AttributeModifier existing = attr.getModifier(SCALES);
        if (!on) {
            if (existing != null) attr.removeModifier(SCALES);
            return;
        }
        if (existing != null && existing.amount() == amount) return;
        if (existing != null) attr.removeModifier(SCALES);
        attr.addTransientModifier(new AttributeModifier(SCALES, amount, AttributeModifier.Operation.ADD_VALUE));
    }

    /** While toggled: keep the modifier applied and drain magicule every second, accruing mastery. */
    @Override
    public void tickEveryTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) return;
        if (!instance.isToggled()) {
            // Toggled off: strip the armor modifier if it is still applied.
            AttributeInstance armor = entity.getAttribute(Attributes.ARMOR);
            if (armor != null && armor.getModifier(SCALES) != null) apply(entity, false); // only if we'd applied
            return;
        }
        apply(entity, true);
        SteelMagic.track(entity);
        if (entity.tickCount % 20 != 0) return; // once a second
        NightmareSteelMagicConfig.IronDragonScales cfg = cfg();
        // With a cost of 0 or less the drain check is skipped. If magicule runs out, it untoggles,
        // runs the off handling that strips the modifier, and returns before this second is
        // counted.
        if (cfg.magiculePerSecond > 0 && EnergyHelper.isOutOfEnergy(entity, 0, cfg.magiculePerSecond)) {
            instance.setToggled(false);
            instance.onToggleOff(entity);
            instance.markDirty();
            return;
        }
        CompoundTag tag = instance.getOrCreateTag();
        // The worn count keeps growing across toggles because nothing resets it.
        int worn = tag.getInt(TAG_WORN) + 1;
        tag.putInt(TAG_WORN, worn);
        // Mastery comes at exact multiples: with an interval of 30, points land at worn 30, 60, 90
        // and so on. An interval of 0 or less disables mastery, though seconds are still counted.
        if (cfg.masteryIntervalSeconds > 0 && worn % cfg.masteryIntervalSeconds == 0) {
            instance.addMasteryPoint(entity);
            instance.markDirty();
        }
    }
}
