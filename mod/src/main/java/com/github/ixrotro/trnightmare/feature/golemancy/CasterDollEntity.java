/*
 * A ranged doll whose off-hand holds a magic tome; the tome's magic sets the element and colour of
 * its bolts, and with no magic the damage is scaled by a config multiplier. attackGoal replaces
 * melee with the vanilla RangedAttackGoal, which calls performRangedAttack on a fixed interval.
 * That method pays charge, builds a bolt whose damage comes from tier, awakening and tome, aims it
 * with a little lead, and spawns it. interactDoll swaps tomes and rejects ones with no recognized
 * magic.
 */
package com.github.ixrotro.trnightmare.feature.golemancy;

import com.github.ixrotro.trnightmare.config.ability.magic.GolemancyConfig;
import com.github.ixrotro.trnightmare.feature.leader.SubordinateLearning;
import com.github.ixrotro.trnightmare.feature.nation.NationDefenses;
import com.github.ixrotro.trnightmare.registry.GolemancyRegistry;

import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.item.misc.MagicTomeItem;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.RangedAttackGoal;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The caster doll: a ranged doll you feed a {@code magic_tome} to. The tome names the element,
 * which colours its bolts and sets their element.
 *
 * <p>With no tome it still shoots (unidentified, weaker).
 */
public class CasterDollEntity extends AbstractDollEntity implements RangedAttackMob {

    public CasterDollEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    private static GolemancyConfig cfg() { return GolemancyConfig.get(); }

    @Override public DollType dollType() { return DollType.CASTER; }

    @Override protected double baseHealth() { return cfg().casterHealth; }
    @Override protected double baseDamage() { return cfg().casterDamage; }
    @Override protected double baseArmor() { return cfg().casterArmor; }
    @Override protected double typeDrainMultiplier() { return cfg().casterDrainMultiplier; }

    /** It stands off and shoots instead of closing to melee. */
    @Override
    protected Goal attackGoal() {
        // The same interval is used as both minimum and maximum, so the doll fires at a steady
        // rate; it is floored at 5 ticks and the range at 4 blocks.
        int cd = Math.max(5, cfg().casterCooldownTicks);
        return new RangedAttackGoal(this, 1.0, cd, cd, (float) Math.max(4, cfg().casterRange));
    }

    // -------------------------------------------------------------------- magic

    public ItemStack tome() { return getOffhandItem(); }

    /** The magic in the tome, or null if blank/unrecognized. */
    @Nullable public Magic magic() { return NationDefenses.tomeMagic(tome()); }

    /**
     * Derived from the off-hand tome on every call; no element is stored on the doll.
     */
    public Element element() { return NationDefenses.element(magic()); }

    /** This doll's own element colour — its tome's, else its accent. */
    public int elementRgb() {
        // Only an empty off-hand falls back to the accent colour; any tome, even one with no
        // recognized magic, goes through elementColor.
        return tome().isEmpty() ? accentRgb() : NationDefenses.elementColor(element());
    }

    // -------------------------------------------------------------------- interaction

    @Override
    protected boolean takesHeldItem(ItemStack stack) {
        // Only tomes are accepted into the doll's hands.
        return stack.getItem() instanceof MagicTomeItem;
    }

    @Override
    protected InteractionResult interactDoll(Player player, InteractionHand hand, ItemStack stack) {
        // Any other item is passed on untouched.
        if (!(stack.getItem() instanceof MagicTomeItem)) return InteractionResult.PASS;
        if (!level().isClientSide()) {
            Magic magic = NationDefenses.tomeMagic(stack);
            // A tome with no recognized magic is refused with a message and stays with the player;
            // CONSUME still marks the click as handled.
            if (magic == null) {
                player.displayClientMessage(Component.translatable("trnightmare.golemancy.doll.msg.blank_tome")
                        .withStyle(ChatFormatting.RED), true);
                return InteractionResult.CONSUME;
            }
            ItemStack old = tome();
            // The one-item copy replaces the off-hand, and the previous tome is returned to the
            // player by give.
            setItemSlot(EquipmentSlot.OFFHAND, stack.copyWithCount(1));
            if (!player.getAbilities().instabuild) stack.shrink(1);
            give(player, old);
            pulse();
            playSound(SoundEvents.BOOK_PAGE_TURN, 1.0f, 1.1f);
            player.displayClientMessage(Component.translatable("trnightmare.golemancy.doll.msg.tome",
                    SubordinateLearning.name(magic)).withStyle(ChatFormatting.AQUA), true);
        }
        return InteractionResult.sidedSuccess(level().isClientSide());
    }

    // -------------------------------------------------------------------- ranged

    @Override
    public void performRangedAttack(LivingEntity target, float distanceFactor) {
        // Leaves without paying charge when dormant or when the target should not be attacked.
        if (isDormant() || !wantsToAttack(target)) return;
        // drainCharge returns false when the core lacks the charge, and then no bolt is fired.
        if (!drainCharge(cfg().casterBoltChargeCost)) return; // core-dry: can't cast

        DollBoltEntity bolt = GolemancyRegistry.DOLL_BOLT.get().create(level());
        if (bolt == null) return;

        Magic magic = magic();
        double tier = tier().tier();
        double awaken = isAwakened() ? cfg().awakenedStatMultiplier : 1.0;
        double noTome = magic != null ? 1.0 : cfg().casterNoTomeMultiplier;
        // For example, base 4, tier 2, awakened multiplier 1.5 and a tome give 12; with no tome
        // and a multiplier of 0.5 it is 6. The result is floored at 0.
        float damage = (float) Math.max(0, cfg().casterBoltDamage * tier * awaken * noTome);
        // The element travels to the bolt as its ordinal; no magic means UNIDENTIFIED.
        int element = magic != null ? element().ordinal()
                : Element.UNIDENTIFIED.ordinal();

        // Spawns the bolt 0.6 blocks ahead of the eyes along the view direction.
        Vec3 from = getEyePosition().add(getViewVector(1.0f).scale(0.6));
        // Lead the target a little so a moving foe doesn't trivially dodge.
        Vec3 aim = target.getEyePosition().add(target.getDeltaMovement().scale(4.0))
                .subtract(0, target.getBbHeight() * 0.25, 0);
        Vec3 dir = aim.subtract(from);
        // Avoids normalizing a zero-length direction when the aim point is on the spawn point.
        if (dir.lengthSqr() < 0.0001) return;
        // Launch speed is 1.15 per tick, and the bolt radius is floored at 0.5.
        bolt.setup(this, from, dir.normalize().scale(1.15), damage,
                (float) Math.max(0.5, cfg().casterBoltRadius), element, elementRgb());
        level().addFreshEntity(bolt);

        swing(InteractionHand.MAIN_HAND, true);
        level().broadcastEntityEvent(this, (byte) 75);
        // A null player sends the sound to everyone nearby.
        level().playSound(null, getX(), getY(), getZ(),
                SoundEvents.EVOKER_CAST_SPELL, SoundSource.NEUTRAL, 0.8f, 1.4f);
    }
}
