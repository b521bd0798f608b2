/*
 * Extends the Genesis sword with a right-click beam and a GeckoLib model. use checks the item
 * cooldown and lets the client return success. On the server it requires 1,500,000 of both
 * magicule and aura, then drains magicule and aura in that order. It then spawns a configured
 * Enuma Elish beam at the eye position and starts a 2400-tick cooldown. The beam's damage depends
 * on hasMasteredGilgameshLine, and GenesisDamageHelper applies the Gilgamesh bypass to its damage
 * source. Default stacks are marked as Genesis weapons, and an EaSwordGeoRenderer draws the model,
 * looping the Rotations animation from a singleton cache.
 */
package com.github.ixrotro.trnightmare.gear;

import com.github.ixrotro.trnightmare.client.render.item.EaSwordGeoRenderer;
import com.github.ixrotro.trnightmare.feature.mysticism.GilgameshGenesisWeaponHelper;
import com.github.ixrotro.trnightmare.gear.genesis.GenesisDamageHelper;
import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.entity.magic.beam.BeamProjectile;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.client.GeoRenderProvider;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animatable.instance.SingletonAnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;

/**
 * The Genesis Sword as carried by Gilgamesh: right-click fires the Ea ("Enuma Elish") beam.
 */
public class GilgameshGenesisWeaponItem extends GenesisSwordItem implements GeoItem {

    /**
     * Both costs are compared against the existence pools in full before any drain is attempted.
     */
    private static final double ENUMA_BEAM_MP_COST = 1_500_000.0;
    private static final double ENUMA_BEAM_AP_COST = 1_500_000.0;

    /**
     * Base value, never used as-is: use multiplies it by 3.25 or 1.75.
     */
    private static final float ENUMA_BEAM_DAMAGE = 2000.0f;

    /**
     * 2400 ticks at 20 ticks per second is a 120-second cooldown.
     */
    private static final int ENUMA_BEAM_COOLDOWN_TICKS = 2400;

    /**
     * Maximum reach handed to the beam through setRange.
     */
    private static final float ENUMA_BEAM_RANGE = 96.0f;

    /**
     * One looping animation, reused by the single controller in registerControllers.
     */
    private static final RawAnimation ROTATIONS = RawAnimation.begin().thenLoop("Rotations");
    /**
     * A singleton cache keeps one animation state for this item, shared by every stack of it.
     */
    private final AnimatableInstanceCache cache = new SingletonAnimatableInstanceCache(this);

    @Override
    public ItemStack getDefaultInstance() {
        // super builds the stack first, so the mark is added on top of the Genesis sword's default
        // components.
        ItemStack stack = super.getDefaultInstance();
        GilgameshGenesisWeaponHelper.markGenesisWeapon(stack);
        return stack;
    }

    /**
     * Right-click casts Enuma Elish. Both magicule and aura must cover the cost before either is
     * drained; on success the item goes on cooldown.
     */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand usedHand) {
        ItemStack held = player.getItemInHand(usedHand);
        // Checked on both sides before anything else, so an item on cooldown fails with no cost
        // and no message.
        if (player.getCooldowns().isOnCooldown(this)) {
            return InteractionResultHolder.fail(held);
        }
        if (!(player instanceof ServerPlayer serverPlayer)) {
            // The beam spawns server-side only.
            return InteractionResultHolder.success(held);
        }

        // The existence holds the magicule and aura pools. Both are compared with the full costs
        // here, so a player short on aura fails before any magicule is drained.
        IExistence existence = TensuraStorages.getExistenceFrom(serverPlayer);
        if (existence.getMagicule() < ENUMA_BEAM_MP_COST) {
            serverPlayer.displayClientMessage(
                    Component.translatable("tensura.skill.lack_magicule").withStyle(ChatFormatting.RED), true);
            return InteractionResultHolder.fail(held);
        }
        if (existence.getAura() < ENUMA_BEAM_AP_COST) {
            serverPlayer.displayClientMessage(
                    Component.translatable("trnightmare.skill.gilgamesh.enuma.need_ap")
                            .withStyle(ChatFormatting.RED), true);
            return InteractionResultHolder.fail(held);
        }

        // drainEnergy reports whether the drain went through. Each false result shows the matching
        // red action-bar message and returns fail.
        boolean mpDrained = EnergyHelper.drainEnergy(serverPlayer, null,
                ENUMA_BEAM_MP_COST, false,
                EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NONE);
        if (!mpDrained) {
            serverPlayer.displayClientMessage(
                    Component.translatable("tensura.skill.lack_magicule").withStyle(ChatFormatting.RED), true);
            return InteractionResultHolder.fail(held);
        }
        boolean apDrained = EnergyHelper.drainEnergy(serverPlayer, null,
                ENUMA_BEAM_AP_COST, false,
                EnergyHelper.DrainType.AURA, EnergyHelper.GainType.NONE);
        if (!apDrained) {
            serverPlayer.displayClientMessage(
                    Component.translatable("trnightmare.skill.gilgamesh.enuma.need_ap")
                            .withStyle(ChatFormatting.RED), true);
            return InteractionResultHolder.fail(held);
        }

        // create can return null, in which case the cast result is null and use fails.
        BeamProjectile beam = (BeamProjectile) NightmareEntityTypes.ENUMA_ELISH_BEAM.get().create(level);
        if (beam == null) {
            return InteractionResultHolder.fail(held);
        }
        beam.setOwner(serverPlayer);
        beam.setFollowingOwner(true);
        beam.setLife(21);
        beam.getPersistentData().putBoolean("tk_ea_beam", true);
        // Mastery of any Gilgamesh-line skill raises the beam's damage.
        beam.setDamage(hasMasteredGilgameshLine(serverPlayer) ? ENUMA_BEAM_DAMAGE * 3.25f : ENUMA_BEAM_DAMAGE * 1.75f);
        // Worked numbers for the damage line above: a mastered skill gives 2000 × 3.25 = 6500,
        // otherwise 2000 × 1.75 = 3500. No secondary damage or explosion is added.
        beam.setSecondaryDamage(0.0f);
        beam.setExplosionRadius(0.0f);
        beam.setSize(1.2f);
        beam.setRange(ENUMA_BEAM_RANGE);
        beam.setPos(serverPlayer.getEyePosition());
        beam.setMode(5);
        // Both costs were already drained above, so the beam is given zero costs of its own.
        beam.setApCost(0.0);
        beam.setMpCost(0.0);
        beam.updateAngle(serverPlayer);
        // The bypass is applied only when the beam has a damage source; the beam still spawns
        // without one.
        if (beam.getDamageSource() != null) {
            GenesisDamageHelper.applyGilgameshBypass(beam.getDamageSource());
        }
        level.addFreshEntity(beam);
        serverPlayer.swing(InteractionHand.MAIN_HAND, true);
        // The cooldown starts only after the beam is added, so none of the failing paths above
        // puts the item on cooldown.
        serverPlayer.getCooldowns().addCooldown(this, ENUMA_BEAM_COOLDOWN_TICKS);
        level.playSound(null, serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ(),
                SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 1.0f, 0.45f);
        // Here on the server isClientSide is false, so sidedSuccess yields the server-side consume
        // result.
        return InteractionResultHolder.sidedSuccess(held, level.isClientSide());
    }

    @Override
    public void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
        // The renderer is created once per provider and returned on every request.
        consumer.accept(new GeoRenderProvider() {
            private final EaSwordGeoRenderer renderer = new EaSwordGeoRenderer();

            @Nullable
            @Override
            public BlockEntityWithoutLevelRenderer getGeoItemRenderer() {
                return renderer;
            }
        });
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Transition length 0; on every call the controller sets the looping Rotations animation
        // and continues.
        controllers.add(new AnimationController<>(this, "ea-rotations", 0, state -> {
            state.setAnimation(ROTATIONS);
            return PlayState.CONTINUE;
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    /**
     * Whether the player has mastered any of the three Gilgamesh-line skills.
     */
    private static boolean hasMasteredGilgameshLine(Player player) {
        // Checks the three ids in order and returns at the first skill that is owned and mastered.
        // A missing skill, or one owned but not mastered, moves on to the next id, and false comes
        // only after all three fail.
        for (String id : new String[]{
                "trnightmare:gilgamesh_lord_of_treasures",
                "trnightmare:gilgamesh_king_of_uruk",
                "trnightmare:gilgamesh_god_of_myth"}) {
            Optional<ManasSkillInstance> owned = SkillAPI.getSkillsFrom(player)
                    .getSkill(ResourceLocation.parse(id));
            if (owned.isPresent() && owned.get().isMastered(player)) {
                return true;
            }
        }
        return false;
    }

}
