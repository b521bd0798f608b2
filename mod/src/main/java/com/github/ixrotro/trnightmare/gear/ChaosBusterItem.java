/*
 * Implements a single-stack cannon whose magazine count is kept in the stack's custom data under
 * TAG_USED. Each server-side right-click reads that count and passes it to fire as the shot index.
 * It then sets a 12-tick item cooldown and either stores the count plus one or, on the fourth
 * shot, removes the stack. Shot indices 0 to 2 spawn a pellet barrage and index 3 spawns a beam,
 * so a fresh stack gives three barrages and then one beam. The use bar and tooltip read the same
 * count, and both inventoryTick and use empty the stack when AsrielBoundItems.shouldVanish reports
 * true.
 */
package com.github.ixrotro.trnightmare.gear;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.asriel.AsrielDamage;
import com.github.ixrotro.trnightmare.entity.asriel.AsrielBeamEntity;
import com.github.ixrotro.trnightmare.entity.plant.FriendlinessPelletProjectile;
import com.github.ixrotro.trnightmare.registry.NightmareTools;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Asriel's Chaos Buster — a cannon with a four-shot magazine. Right-click fires a
 * barrage of earth-element friendliness pellets; the final shot is a concentrated beam.
 */
public class ChaosBusterItem extends Item {

    public static final int MAX_USES = 4;
    public static final int USE_COOLDOWN_TICKS = 12;
    /**
     * Pellets are fired in {@link #LINES} lines, fanned {@link #LINE_SPREAD_DEGREES} apart
     * around the look direction.
     */
    public static final int LINES = 3;
    public static final int PELLETS_PER_LINE = 10;
    public static final float LINE_SPREAD_DEGREES = 14.0F;
    public static final float PELLET_DAMAGE = 30.0F;
    public static final double PELLET_SPACING = 0.7;
    public static final float PELLET_SPEED = 1.1F;
    public static final int PELLET_LIFETIME_TICKS = 50;
    private static final double WAVE_AMPLITUDE = 0.3;
    /**
     * Custom-data key for the number of shots already fired; a missing key counts as zero.
     */
    private static final String TAG_USED = "AsrielBusterUsed";

    public ChaosBusterItem() {
        super(new Item.Properties()
                .stacksTo(1)
                .rarity(Rarity.EPIC)
                .fireResistant());
    }

    /**
     * Builds a stack and binds it to owner through AsrielBoundItems; the shouldVanish checks in
     * use and inventoryTick later consult that binding.
     */
    public static ItemStack create(LivingEntity owner) {
        ItemStack stack = new ItemStack(NightmareTools.CHAOS_BUSTER.get());
        AsrielBoundItems.bind(stack, owner);
        return stack;
    }

    /**
     * Reads the shot count without changing the stack. A stack with no custom data, or with data
     * lacking the key, reads as 0 because getInt returns 0 for a missing key.
     */
    private static int used(ItemStack stack) {
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getInt(TAG_USED);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The client only reports success; firing, the cooldown and the counter update all run on
        // the server side.
        if (level.isClientSide()) {
            return InteractionResultHolder.success(stack);
        }
        if (AsrielBoundItems.shouldVanish(stack, player)) {
            // A stack that should vanish is emptied before firing, so nothing is shot.
            stack.setCount(0);
            return InteractionResultHolder.fail(stack);
        }
        int used = used(stack);
        // fire gets the count before it is incremented, so stored counts 0, 1 and 2 give pellets
        // and 3 gives the beam.
        fire(player, used);
        player.getCooldowns().addCooldown(this, USE_COOLDOWN_TICKS);
        // Example: with used = 3, used + 1 = 4 reaches MAX_USES, so the beam just fired was the
        // last shot and the stack is removed instead of storing 4.
        if (used + 1 >= MAX_USES) {
            stack.shrink(1);
        } else {
            CustomData.update(DataComponents.CUSTOM_DATA, stack,
                    tag -> tag.putInt(TAG_USED, used + 1));
        }
        return InteractionResultHolder.consume(stack);
    }

    /**
     * Fires one Chaos Buster blast from {@code shooter}. The magazine-shot index selects
     * between a pellet barrage (early shots) and the concentrated beam (final shot).
     */
    public static void fire(LivingEntity shooter, int shotIndex) {
        Level level = shooter.level();

        // MAX_USES - 1 is 3, so any index of 3 or more takes the beam branch. Sounds are played
        // with a null player so every nearby player hears them, the shooter included.
        if (shotIndex >= MAX_USES - 1) {
            AsrielBeamEntity.spawn(shooter, 0);
            level.playSound(null, shooter.getX(), shooter.getY(), shooter.getZ(),
                    SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 2.0F, 1.6F);
            level.playSound(null, shooter.getX(), shooter.getY(), shooter.getZ(),
                    SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 1.0F, 1.8F);
        } else {
            Vec3 look = shooter.getLookAngle();
            // The muzzle sits 0.25 below eye height and 1.2 blocks ahead along the look vector.
            Vec3 muzzle = shooter.getEyePosition().subtract(0, 0.25, 0).add(look.scale(1.2));
            for (int line = 0; line < LINES; line++) {
                float yawOffset = (line - (LINES - 1) / 2.0F) * LINE_SPREAD_DEGREES * Mth.DEG_TO_RAD;
                Vec3 dir = look.yRot(yawOffset);
                for (int i = 0; i < PELLETS_PER_LINE; i++) {
                    // Each pellet starts further along its line, so pellet 9 sits 6.3 blocks past
                    // the muzzle, and is raised or lowered by at most 0.3 blocks. The line * 2.1
                    // term shifts the sine phase so the three lines do not bob in step. One
                    // barrage adds 3 × 10 = 30 pellets.
                    double sway = Math.sin(i * 0.9 + line * 2.1) * WAVE_AMPLITUDE;
                    Vec3 pos = muzzle.add(dir.scale(i * PELLET_SPACING)).add(0, sway, 0);
                    FriendlinessPelletProjectile pellet = new FriendlinessPelletProjectile(level, shooter)
                            .damage(PELLET_DAMAGE)
                            .sourceFactory((owner, p) -> AsrielDamage.elementalSource(
                                    owner, TensuraDamageTypes.EARTH_ELEMENTAL, 5))
                            .speed(PELLET_SPEED)
                            .lifetime(PELLET_LIFETIME_TICKS)
                            .direction(dir);
                    pellet.setPos(pos.x, pos.y, pos.z);
                    level.addFreshEntity(pellet);
                }
            }
            level.playSound(null, shooter.getX(), shooter.getY(), shooter.getZ(),
                    SoundEvents.FIREWORK_ROCKET_BLAST, SoundSource.PLAYERS, 1.5F, 1.3F);
        }
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        if (!level.isClientSide() && AsrielBoundItems.shouldVanish(stack, entity)) {
            stack.setCount(0);
        }
    }

    /**
     * Discards the dropped entity on the server and returns true, which skips the normal
     * item-entity update, so a dropped buster disappears instead of staying on the ground.
     */
    @Override
    public boolean onEntityItemUpdate(ItemStack stack, ItemEntity entity) {
        if (!entity.level().isClientSide()) {
            entity.discard();
        }
        return true;
    }

    /**
     * Always show the use meter, even at full.
     */
    @Override
    public boolean isBarVisible(ItemStack stack) {
        return true;
    }

    @Override
    public int getBarWidth(ItemStack stack) {
        // The width on a 13-pixel bar scales with shots left: used 0, 1, 2 and 3 give 13, 10, 7
        // and 3 (9.75 and 6.5 round up).
        return Math.round(13.0F * (MAX_USES - used(stack)) / MAX_USES);
    }

    @Override
    public int getBarColor(ItemStack stack) {
        // The hue advances a quarter of the colour wheel per shot fired, starting at 0 for a full
        // magazine.
        return Mth.hsvToRgb(used(stack) / (float) MAX_USES, 0.65F, 1.0F);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("item.trnightmare.chaos_buster.desc").withStyle(ChatFormatting.GRAY));
        // Shows shots left, which is MAX_USES minus the stored count.
        tooltip.add(Component.translatable("item.trnightmare.chaos_buster.uses", MAX_USES - used(stack))
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        tooltip.add(Component.translatable("item.trnightmare.asriel_bound").withStyle(ChatFormatting.DARK_PURPLE));
    }
}
