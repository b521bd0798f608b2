/*
 * Keeps one item that switches between a scythe form and a gun form, storing the form as a boolean
 * flag in the stack's custom data. Its attribute modifier component is rebuilt from config values
 * scaled by the holder's max EP. setGun rewrites the component on each swap, and inventoryTick
 * calls refresh on a server-side schedule so that EP changes reach the stats. Sneak-using swaps
 * the form. Using the gun form runs fire on the server, which casts a ray to the first block,
 * damages living entities along the line up to the loaded Dust's pierce count, then spawns a
 * tracer, applies recoil and plays sounds.
 */
package com.github.ixrotro.trnightmare.gear;

import com.github.ixrotro.trnightmare.ability.skill.unique.HuntressSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.huntress.Dust;
import com.github.ixrotro.trnightmare.config.ability.skill.HuntressConfig;
import com.github.ixrotro.trnightmare.entity.crescent.CrescentRoseFxEntity;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.item.TensuraToolTiers;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animatable.instance.SingletonAnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;

/**
 * Crescent Rose: a scythe that switches to a gun form by sneak-using it. The base
 * stats here are the scythe's; {@link #epScale(LivingEntity)} scales melee damage,
 * reach, shot damage and shot range with the wielder's max EP.
 */
public class CrescentRoseItem extends SwordItem implements GeoItem {
    /**
     * A missing key reads as false, so a fresh stack is a scythe.
     */
    private static final String TAG_GUN = "CrescentRoseGun";
    /**
     * Only the scythe form carries the reach and knockback modifiers that these ids name.
     */
    private static final ResourceLocation REACH_ID = ResourceLocation.fromNamespaceAndPath("trnightmare", "crescent_rose_reach");
    private static final ResourceLocation KNOCKBACK_ID = ResourceLocation.fromNamespaceAndPath("trnightmare", "crescent_rose_knockback");

    /**
     * SCYTHE_DAMAGE and SCYTHE_REACH are used only for the constructor's initial component;
     * attributesFor takes damage and reach from config instead.
     */
    public static final double SCYTHE_DAMAGE = 26.0;
    public static final double SCYTHE_SPEED = 1.1;
    public static final double SCYTHE_REACH = 1.5;
    public static final double GUN_BASH_SPEED = 1.6;
    /**
     * Cooldowns are in ticks and are set on both client and server, after each shot or swap.
     */
    public static final int SHOT_COOLDOWN = 16;
    public static final int SWAP_COOLDOWN = 10;
    /**
     * Recoil speed is multiplied by the loaded Dust's recoil factor.
     */
    public static final double RECOIL_GROUND = 0.45;
    public static final double RECOIL_AIR = 1.15;

    private final AnimatableInstanceCache cache = new SingletonAnimatableInstanceCache(this);

    /**
     * Starts in scythe form with unscaled stats; the component is replaced once a holder's EP is
     * evaluated.
     */
    public CrescentRoseItem() {
        super(TensuraToolTiers.HIGH_MAGISTEEL, new Properties()
                .stacksTo(1).rarity(Rarity.EPIC)
                .attributes(attributes(false, SCYTHE_DAMAGE, SCYTHE_REACH)));
    }

    /**
     * Subtracts 1.0 from damage and 4.0 from speed because the modifiers add to the player's base
     * values. For example, 26 damage becomes +25 and a speed of 1.1 becomes -2.9. The gun form
     * gets no reach or knockback modifier.
     */
    private static ItemAttributeModifiers attributes(boolean gun, double damage, double reach) {
        var builder = ItemAttributeModifiers.builder()
                .add(Attributes.ATTACK_DAMAGE, new AttributeModifier(BASE_ATTACK_DAMAGE_ID, damage - 1.0,
                        AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
                .add(Attributes.ATTACK_SPEED, new AttributeModifier(BASE_ATTACK_SPEED_ID, (gun ? GUN_BASH_SPEED : SCYTHE_SPEED) - 4.0,
                        AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND);
        if (!gun) {
            builder.add(Attributes.ENTITY_INTERACTION_RANGE, new AttributeModifier(REACH_ID, reach,
                            AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
                    .add(Attributes.ATTACK_KNOCKBACK, new AttributeModifier(KNOCKBACK_ID, 0.5,
                            AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND);
        }
        return builder.build();
    }

    /** The form's modifier set at a given EP scale (0 = base, 1 = full scaling). */
    public static ItemAttributeModifiers attributesFor(boolean gun, double epScale) {
        HuntressConfig cfg = HuntressConfig.get();
        // Gun bash and scythe damage each have their own config value but share the same EP
        // multiplier.
        double damage = (gun ? cfg.crescentRoseGunBashDamage : cfg.crescentRoseScytheDamage) * damageMultiplier(epScale);
        // Reach grows linearly, gaining the full bonus at scale 1.
        double reach = cfg.crescentRoseScytheReach + cfg.crescentRoseEpMaxReachBonus * epScale;
        return attributes(gun, damage, reach);
    }

    /** Normalized, curve-shaped scale of the holder's max EP: 0 = none, 1 = full. */
    public static double epScale(@Nullable LivingEntity holder) {
        // With no holder, the scale is 0 and the item gives base stats.
        if (holder == null) return 0;
        HuntressConfig cfg = HuntressConfig.get();
        // Flooring start at 1 keeps ep/start and cap/start finite and positive for the logarithms.
        double start = Math.max(1, cfg.crescentRoseEpScalingStart);
        double cap = cfg.crescentRoseEpScalingCap;
        double ep = EnergyHelper.getMaxEP(holder);
        // When cap <= start the denominator would be zero or negative, so scaling is disabled.
        if (cap <= start || ep <= start) return 0;
        // logarithmic progress from the scaling start to the cap, clamped to [0, 1]
        double progress = Mth.clamp(Math.log(ep / start) / Math.log(cap / start), 0, 1);
        // smoothstep easing, rounded to steps of 0.005
        progress = progress * progress * (3 - 2 * progress);
        // Rounding to 1/200 steps turns 0.15625 into round(31.25)/200 = 0.155. Small EP drift then
        // yields an equal modifier set, which refresh does not rewrite.
        return Math.round(progress * 200) / 200.0;
    }

    /** Damage multiplier at an EP scale: {@code 1} at 0, the config's max multiplier at 1. */
    public static double damageMultiplier(double epScale) {
        // Linear interpolation; for example, a max multiplier of 3 at scale 0.5 gives 2.0.
        return 1.0 + (HuntressConfig.get().crescentRoseEpMaxDamageMultiplier - 1.0) * epScale;
    }

    /**
     * Recomputes the set for the stack's current form and writes it only when it differs from the
     * stored component.
     */
    public static void refresh(ItemStack stack, @Nullable LivingEntity holder) {
        ItemAttributeModifiers desired = attributesFor(isGun(stack), epScale(holder));
        if (!desired.equals(stack.get(DataComponents.ATTRIBUTE_MODIFIERS))) {
            stack.set(DataComponents.ATTRIBUTE_MODIFIERS, desired);
        }
    }

    /** Periodically re-evaluates the modifier set against the holder's max EP. */
    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slotId, boolean selected) {
        super.inventoryTick(stack, level, entity, slotId, selected);
        // Runs only on the server and only for living holders.
        if (level.isClientSide() || !(entity instanceof LivingEntity holder)) return;
        // The selected stack refreshes every 5 ticks and other slots every 40. Adding slotId
        // staggers the slots, so tickCount 38 in slot 2 refreshes while slot 3 does not.
        if ((entity.tickCount + slotId) % (selected ? 5 : 40) != 0) return;
        refresh(stack, holder);
    }

    @Override
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        // Changes to the attribute component alone do not replay the equip animation unless the
        // slot changed; a form swap or an item change still does.
        return slotChanged || !oldStack.is(newStack.getItem()) || isGun(oldStack) != isGun(newStack);
    }

    public static boolean isGun(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        // A stack with no custom data counts as a scythe.
        return data != null && data.copyTag().getBoolean(TAG_GUN);
    }

    public static void setGun(ItemStack stack, boolean gun, @Nullable LivingEntity holder) {
        // The flag is written before the modifiers are rebuilt, and the rebuild overwrites them
        // without comparing.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putBoolean(TAG_GUN, gun));
        stack.set(DataComponents.ATTRIBUTE_MODIFIERS, attributesFor(gun, epScale(holder)));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Shift click transforms both Scythe -> Gun and Gun -> Scythe.
        if (player.isShiftKeyDown()) {
            // Only the server changes the form. The client still sets the cooldown and returns the
            // matching sided result.
            if (!level.isClientSide()) {
                boolean toGun = !isGun(stack);
                setGun(stack, toGun, player);
                // The swap effect appears at about 55% of the player's height.
                CrescentRoseFxEntity.swap(level, player.position().add(0, player.getBbHeight() * 0.55, 0));
                level.playSound(null, player.getX(), player.getY(), player.getZ(),
                        toGun ? SoundEvents.CROSSBOW_LOADING_END.value() : SoundEvents.ARMOR_EQUIP_NETHERITE.value(),
                        SoundSource.PLAYERS, 1.0F, toGun ? 0.8F : 1.2F);
                player.displayClientMessage(Component.translatable(toGun
                        ? "item.trnightmare.crescent_rose.mode.gun"
                        : "item.trnightmare.crescent_rose.mode.scythe").withStyle(ChatFormatting.RED), true);
            }
            player.getCooldowns().addCooldown(this, SWAP_COOLDOWN);
            return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
        }
        // A scythe used without sneaking passes, so it has no use action.
        if (!isGun(stack)) return InteractionResultHolder.pass(stack);
        if (!level.isClientSide()) fire((ServerLevel) level, player);
        player.getCooldowns().addCooldown(this, SHOT_COOLDOWN);
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    private void fire(ServerLevel level, Player player) {
        HuntressConfig cfg = HuntressConfig.get();
        double scale = epScale(player);
        float damage = (float) (cfg.crescentRoseShotDamage * damageMultiplier(scale));
        // Range scales like damage; for example, range 40 with a max multiplier of 2 at scale 0.5
        // gives 60.
        double range = cfg.crescentRoseShotRange * (1.0 + (cfg.crescentRoseEpMaxShotRangeMultiplier - 1.0) * scale);
        Vec3 dir = player.getLookAngle();
        Vec3 origin = player.getEyePosition();
        Vec3 end = origin.add(dir.scale(range));

        // The loaded Dust, if any; without one the shot is a plain bullet.
        Dust dust = HuntressSkill.dustOf(player);

        // Find the block the shot stops at.
        BlockHitResult blockHit = level.clip(new ClipContext(origin, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player));
        // With no block in the way, the tracer runs the full range.
        Vec3 trailEnd = blockHit.getType() == HitResult.Type.MISS ? end : blockHit.getLocation();

        // March the bullet along to the block, hitting one living entity per step,
        // up to the Dust's pierce count (one without Dust).
        Vec3 traceFrom = origin;
        // Entities already struck are excluded, so each pass finds the next one beyond the last
        // hit point.
        Set<Entity> hit = new HashSet<>();
        int pierce = dust == null ? 1 : dust.pierce();
        for (int bullet = 0; bullet < pierce; bullet++) {
            // Searches a box around the remaining segment, grown by 1, and inflates each entity's
            // hitbox by 0.3 when testing it.
            EntityHitResult entityHit = ProjectileUtil.getEntityHitResult(level, player, traceFrom, trailEnd,
                    new AABB(traceFrom, trailEnd).inflate(1.0),
                    e -> e instanceof LivingEntity && e.isAlive() && !e.isSpectator()
                            && e != player && !hit.contains(e),
                    0.3F);
            // The loop stops early once no entity remains, leaving the tracer ending at the block.
            if (entityHit == null) break;
            var target = entityHit.getEntity();
            hit.add(target);
            traceFrom = entityHit.getLocation();
            // On the final allowed hit the tracer ends at that entity; with pierce 3, the third
            // hit cuts it short.
            if (bullet == pierce - 1) trailEnd = traceFrom;
            // Clearing invulnerability lets a target hit moments earlier still take this damage.
            target.invulnerableTime = 0;
            var source = dust == null
                    ? TensuraDamageTypes.getEntityDamageSource(level, TensuraDamageTypes.BULLET, player)
                    : dust.source(level, player);
            target.hurt(source, damage);
            target.setDeltaMovement(target.getDeltaMovement().add(dir.scale(0.4)));
            // Marks the target so its velocity change, a 0.4 push along the shot, is sent to
            // clients.
            target.hurtMarked = true;
            // Dust hit effects receive the same scaled damage that was just dealt.
            if (dust != null && target instanceof LivingEntity living) {
                dust.onHit(level, player, living, dir, damage);
            }
        }

        // Tracer from the muzzle to the impact.
        Vec3 muzzle = origin.add(dir.scale(1.2)).subtract(0, 0.25, 0);
        // A colour of -1 marks a shot with no Dust.
        CrescentRoseFxEntity.shot(level, muzzle, trailEnd, dust == null ? -1 : dust.color);

        // Recoil: kick back along the shot, scaled by the Dust's recoil factor.
        double recoil = (player.onGround() ? RECOIL_GROUND : RECOIL_AIR) * (dust == null ? 1.0 : dust.recoil);
        // Pushes the player opposite the look direction; on the ground without Dust that is 0.45
        // times the look vector.
        player.setDeltaMovement(player.getDeltaMovement().add(dir.scale(-recoil)));
        player.hurtMarked = true;
        // Shooting steeply downward kicks the player upward, so the fall distance gathered so far
        // is cleared.
        if (dir.y < -0.3) player.fallDistance = 0.0F;

        // Muzzle burst + report.
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.7F, 1.6F);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.CROSSBOW_SHOOT, SoundSource.PLAYERS, 1.2F, 0.6F);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // Shows the stack's current form in red, followed by a grey usage hint.
        tooltip.add(Component.translatable(isGun(stack)
                ? "item.trnightmare.crescent_rose.mode.gun"
                : "item.trnightmare.crescent_rose.mode.scythe").withStyle(ChatFormatting.RED));
        tooltip.add(Component.translatable("item.trnightmare.crescent_rose.hint").withStyle(ChatFormatting.GRAY));
    }

    /**
     * No animation controllers are registered.
     */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
