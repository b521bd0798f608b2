/*
 * Genesis sword whose right-click fires a beam once enough magicule and aura are paid. On the
 * server, use checks the cooldown and both pools, drains both, then builds and spawns a beam
 * entity and starts the cooldown. The beam's damage depends on whether the player has mastered any
 * of three Gilgamesh skills. GeckoLib renders the item with its own renderer and loops a rotation
 * animation.
 */
package com.github.ixrotro.trnightmare.main.weapon;

import com.github.ixrotro.trnightmare.feature.mysticism.GilgameshGenesisWeaponHelper;
import com.github.ixrotro.trnightmare.gear.genesis.GenesisDamageHelper;
import com.github.ixrotro.trnightmare.main.weapon.client.EaSwordGeoRenderer;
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
import net.minecraft.world.entity.EntityType;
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

public class GilgameshGenesisWeaponItem extends GenesisSwordItem implements GeoItem {
    /**
     * Both costs are taken in full from separate pools on each successful use.
     */
    private static final double ENUMA_BEAM_MP_COST = 1_500_000.0D;
    private static final double ENUMA_BEAM_AP_COST = 1_500_000.0D;
    private static final float ENUMA_BEAM_DAMAGE = 2_000.0F;
    private static final int ENUMA_BEAM_COOLDOWN_TICKS = 2400; // 2min
    /**
     * Passed to the beam as its range.
     */
    private static final float ENUMA_BEAM_RANGE = 96.0F;
    /**
     * Looped without end by the single controller in registerControllers.
     */
    private static final RawAnimation ROTATIONS = RawAnimation.begin().thenLoop("Rotations");
    /**
     * GeckoLib reads this cache through getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = new SingletonAnimatableInstanceCache(this);

    @Override
    public ItemStack getDefaultInstance() {
        ItemStack stack = super.getDefaultInstance();
        GilgameshGenesisWeaponHelper.markGenesisWeapon(stack);
        return stack;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand usedHand) {
        ItemStack stack = player.getItemInHand(usedHand);
        // Checked on both sides so neither reports success while the item is cooling down.
        if (player.getCooldowns().isOnCooldown(this)) return InteractionResultHolder.fail(stack);
        // The client returns success here without any checks, because the energy checks, draining
        // and beam spawn happen only on the server.
        if (!(player instanceof ServerPlayer serverPlayer)) return InteractionResultHolder.success(stack);

        IExistence existence = TensuraStorages.getExistenceFrom(serverPlayer);
        // Both balances are checked before either drain, so a player short on aura is refused
        // before any magicule is taken.
        if (existence.getMagicule() < ENUMA_BEAM_MP_COST) {
            serverPlayer.displayClientMessage(Component.translatable("tensura.skill.lack_magicule").withStyle(ChatFormatting.RED), true);
            return InteractionResultHolder.fail(stack);
        }
        if (existence.getAura() < ENUMA_BEAM_AP_COST) {
            serverPlayer.displayClientMessage(Component.translatable("trnightmare.skill.gilgamesh.enuma.need_ap").withStyle(ChatFormatting.RED), true);
            return InteractionResultHolder.fail(stack);
        }
        // A false result from drainEnergy is treated as a shortage and shown with the same message
        // as the pre-check.
        if (!EnergyHelper.drainEnergy(serverPlayer, null, ENUMA_BEAM_MP_COST, false,
                EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NONE)) {
            serverPlayer.displayClientMessage(Component.translatable("tensura.skill.lack_magicule").withStyle(ChatFormatting.RED), true);
            return InteractionResultHolder.fail(stack);
        }
        if (!EnergyHelper.drainEnergy(serverPlayer, null, ENUMA_BEAM_AP_COST, false,
                EnergyHelper.DrainType.AURA, EnergyHelper.GainType.NONE)) {
            serverPlayer.displayClientMessage(Component.translatable("trnightmare.skill.gilgamesh.enuma.need_ap").withStyle(ChatFormatting.RED), true);
            return InteractionResultHolder.fail(stack);
        }

        // The beam comes from the registered entity type; if it yields no entity the use fails.
        BeamProjectile beam = (BeamProjectile) ((EntityType<?>) NightmareEntityTypes.ENUMA_ELISH_BEAM.get()).create(level);
        if (beam == null) return InteractionResultHolder.fail(stack);
        beam.setOwner(serverPlayer);
        beam.setFollowingOwner(true);
        beam.setLife(21);
        beam.getPersistentData().putBoolean("tk_ea_beam", true);
        // Damage is 6500 when any one of the three Gilgamesh skills is mastered, otherwise 3500.
        beam.setDamage(hasMasteredGilgameshLine(serverPlayer) ? 6_500.0F : 3_500.0F);
        beam.setSecondaryDamage(0.0F);
        beam.setExplosionRadius(0.0F);
        beam.setSize(1.2F);
        beam.setRange(ENUMA_BEAM_RANGE);
        beam.setPos(serverPlayer.getEyePosition());
        beam.setMode(5);
        // The item has already drained both pools above, so the beam's own costs are set to zero.
        beam.setApCost(0.0D);
        beam.setMpCost(0.0D);
        beam.updateAngle(serverPlayer);
        // The bypass is applied only when the beam reports a damage source.
        if (beam.getDamageSource() != null) {
            GenesisDamageHelper.applyGilgameshBypass(beam.getDamageSource());
        }

        level.addFreshEntity(beam);
        serverPlayer.swing(InteractionHand.MAIN_HAND, true);
        // The cooldown starts only after the beam is spawned, so every failure path above leaves
        // the item ready to use again.
        serverPlayer.getCooldowns().addCooldown(this, ENUMA_BEAM_COOLDOWN_TICKS);
        level.playSound(null, serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ(),
                SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 1F, 0.45F);
        // Returns the side-appropriate success result.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    @Override
    public void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
        consumer.accept(new GeoRenderProvider() {
            private final EaSwordGeoRenderer renderer = new EaSwordGeoRenderer();

            @Override
            public @Nullable BlockEntityWithoutLevelRenderer getGeoItemRenderer() {
                return renderer;
            }
        });
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Transition time 0 and a handler that always sets ROTATIONS and continues, so the loop
        // runs whenever the item is rendered.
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
     * Checks the three skill ids in order and returns true at the first one that is present and
     * mastered; a missing skill is skipped, and false means none qualified.
     */
    private static boolean hasMasteredGilgameshLine(Player player) {
        for (String id : new String[]{
                "trnightmare:gilgamesh_lord_of_treasures",
                "trnightmare:gilgamesh_king_of_uruk",
                "trnightmare:gilgamesh_god_of_myth"
        }) {
            Optional<ManasSkillInstance> skill = SkillAPI.getSkillsFrom(player).getSkill(ResourceLocation.parse(id));
            if (skill.isPresent() && skill.get().isMastered(player)) return true;
        }
        return false;
    }
}
