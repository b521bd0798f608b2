/*
 * Implements the Lust personality, whose hooks update the ego instance's admiration, desires and
 * tag data. A static listener on the mod event bus rewards a player who causes breeding and holds
 * a Lust ego. At threshold 4 or more, damage taken while Asmodeus is the triggering skill can
 * sometimes cleanse effects and heal for magicule. Subordinate deaths above the revival threshold
 * drop a rebirth essence that records the subordinate's stats. Killing babies costs admiration,
 * taming satisfies CHARM, and the remaining hooks defer to Ego.
 */
package com.github.ixrotro.trnightmare.feature.ego.personalities.sins;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.AsmodeusSkill;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.config.mechanic.ego.NightmarePersonalityConfig;
import com.github.ixrotro.trnightmare.feature.ego.Ego;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoAPI;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoInstance;
import com.github.ixrotro.trnightmare.feature.ego.helper.EgoDesires;
import com.github.ixrotro.trnightmare.registry.NightmareMobDrops;
import com.github.ixrotro.trnightmare.util.TRNHelper;
import com.mojang.authlib.GameProfile;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.data.TensuraTags;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ItemHelper;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.io.IOException;
import java.util.Objects;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.UserBanList;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.BabyEntitySpawnEvent;

public class LustEgo extends Ego {
    /**
     * Read from ConfigRegistry when the class loads; the hooks below use it for the revival rules,
     * and DefaultConfig returns it.
     */
    public static final NightmarePersonalityConfig.Lust CONFIG= ConfigRegistry.getConfig(NightmarePersonalityConfig.class).Lust;

    /**
     * Static nested listener registered for the "trnightmare" mod, so breeding events reach it
     * without any LustEgo instance.
     */
    @EventBusSubscriber(modid = "trnightmare")
    public static final class BreedingEvents {

        /**
         * Holds only static handlers, so it is never instantiated.
         */
        private BreedingEvents() {}

        @SubscribeEvent
        public static void onBabySpawn(BabyEntitySpawnEvent event) {

            if (event == null) return;

            // Only breeding caused by a player counts; spawns with no causing player return early.
            Player breeder = event.getCausedByPlayer();
            if (breeder == null) return;
            // Takes the first of the breeder's egos whose ego is a LustEgo, or null if there is
            // none, so players without a Lust ego gain nothing.
            EgoInstance lustEgo = EgoAPI.getFrom(breeder)
                    .getEgos()
                    .stream()
                    .filter(instance -> instance.getEgo() instanceof LustEgo)
                    .findFirst()
                    .orElse(null);

            if (lustEgo == null) return;

            lustEgo.gainAdmiration();
            EgoDesires.satisfy(lustEgo, breeder, EgoDesires.PASSION);
        }
    }
    @Override
    public NightmarePersonalityConfig.DefaultEgo DefaultConfig() {
        return CONFIG;
    }

    @Override
    public boolean onDamageTaken(EgoInstance egoInstance, ManasSkillInstance instance, DamageSource source, LivingEntity user, Changeable<Float> amount) {
        // Gate needs an ego threshold of 4 or more; below that, this override just defers to Ego.
        if (egoInstance.getEgo().egoThreshold(egoInstance) >= 4) {
            // nextInt(49) == 0 gives a 1 in 49 chance per damage event. The triggering skill
            // instance must also be Asmodeus, whose magicule cost and config drive the effect.
            if (user.getRandom().nextInt(49) == 0 &&
                    instance != null &&
                    instance.getSkill() instanceof AsmodeusSkill asmo) {
                boolean success = false;
                // Selects every effect not tagged as a skill effect, so skill-granted effects
                // survive the cleanse; Asmodeus's cost from its getMagiculeCost call is passed as
                // the removal cost.
                Predicate<Holder<MobEffect>> predicate = (effect) -> {
                    return !effect.is(TensuraTags.MobEffects.SKILL_EFFECT);
                };
                //Remove non-skill effects from user
                success = TensuraMobEffect.removePredicateEffect(user, predicate, asmo.getMagiculeCost(user, instance, 3));
                //Heal missing health, limited by the magicule the user can pay
                double costPerHP = instance.isMastered(user) ? ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Asmodeus.magiculeCostArousalMastered : ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Asmodeus.magiculeCostArousal;
                // Healing is bounded by what the user can pay. Example: 20 HP missing at 10 per HP
                // asks for 200 (truncated to int). If the call reports 50 short, 50 / 10 = 5 HP is
                // dropped and 15 is healed.
                float missingHP = user.getMaxHealth() - user.getHealth();
                double lackedMagicule = EnergyHelper.isOutOfMagiculeConsuming(user, (int)(missingHP * costPerHP));
                if (lackedMagicule > 0) {
                    missingHP -= (float)(lackedMagicule / costPerHP);
                }
                user.heal(missingHP);
                // The cleanse counts as successful if effects were removed or any positive healing
                // happened; particles show only in that case.
                success = success || (missingHP > 0);

                if (success) TensuraParticleHelper.addServerParticlesAroundSelf(user, ParticleTypes.COMPOSTER, 1);
                // The old flag value is read before it is set to true, so the message below
                // appears only on the first activation.
                boolean wasReady = egoInstance.getOrCreateTag().getBoolean("manasReady");
                egoInstance.getOrCreateTag().putBoolean("manasReady",true);
                egoInstance.markDirty();
                // Display name: the ego's own name first, otherwise the bound skill's name,
                // otherwise the instance display name.
                String name;
                if (egoInstance.getSkill() != null) {
                    name= egoInstance.hasName() ?
                            egoInstance.getName() : Objects.requireNonNull(egoInstance.getSkill().getName()).getString();
                } else {
                    name= egoInstance.hasName() ? egoInstance.getName() : egoInstance.getDisplayName().getString();

                }
                // Sent as an action-bar overlay (the true argument), and only to server players.
                if (!wasReady && user instanceof ServerPlayer sp)
                    sp.displayClientMessage(Component.translatable("trnightmare.ego.abnormal", name).
                                    setStyle(Style.EMPTY.withColor(ChatFormatting.AQUA)),
                            true);

            }
        }
        // Whether or not the cleanse fired, the return value always comes from Ego.
        return super.onDamageTaken(egoInstance, instance, source, user, amount);
    }

    @Override
    public boolean onSubordinateDeath(EgoInstance egoInstance, ManasSkillInstance instance, DamageSource source, LivingEntity subordinate) throws IOException {
        // Threshold is measured against the subordinate's owner, not the ego holder passed in.
        if (egoThreshold(egoInstance, SubordinateHelper.getSubordinateOwner(subordinate)) >= CONFIG.revivalThreshold) {
            boolean check= false;


            // Player subordinates on the server in hardcore mode, when canReviveHardcore is set,
            // are unbanned by profile and the ban list is saved. Save failures are rethrown
            // unchecked. Non-player subordinates set check instead.
            if(subordinate instanceof Player subb){
                if (!subordinate.level().isClientSide()) {
                    try {
                        MinecraftServer server = subordinate.level().getServer();
                        if ( server!=null&&CONFIG.canReviveHardcore && server.isHardcore()) {
                            UserBanList banList = subordinate.level().getServer().getPlayerList().getBans();
                            GameProfile profile = subordinate.level().getServer().getProfileCache().get(subb.getUUID()).orElse(null);
                            if (profile != null && banList.isBanned(profile)) {
                                banList.remove(profile);
                                banList.save();
                            }
                        }
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }
            } else check= true;
            // The essence's CUSTOM_DATA always holds storedEP, recordedHP and recordedSHP.
            // Entities also get EntityType, while players get playerUUID plus base max magicule
            // and aura.
            CompoundTag compound=new CompoundTag();
            ItemStack birth= new ItemStack((ItemLike) NightmareMobDrops.REBIRTH_ESSENCE.get());
            compound.putDouble("storedEP", EnergyHelper.getMaxEP(subordinate));
            if (check) {
                birth.set(DataComponents.ITEM_NAME, Component.translatable("tooltip.tensura.shadow_storage.name", subordinate.getName())
                        .setStyle(net.minecraft.network.chat.Style.EMPTY.withColor(ChatFormatting.GOLD)));
                // saveWithoutId omits the type id, which is why EntityType is stored separately in
                // the custom data.
                CompoundTag taggy = subordinate.saveWithoutId(new CompoundTag());
                CustomData cData = CustomData.of(taggy);
                birth.set(DataComponents.BUCKET_ENTITY_DATA, cData);
                compound.putString("EntityType", String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(subordinate.getType())));
            } else {
                compound.putUUID("playerUUID", subordinate.getUUID());
                compound.putDouble("storedMP", TRNHelper.getBaseMaxMagicule(subordinate));
                compound.putDouble("storedAP", TRNHelper.getBaseMaxAura(subordinate));
            }

            compound.putDouble("recordedHP", subordinate.getMaxHealth());
            compound.putDouble("recordedSHP",TensuraStorages.getExistenceFrom(subordinate).getSpiritualHealth());
            birth.set(DataComponents.CUSTOM_DATA,CustomData.of(compound));
            // Dropped at the dead subordinate's position using its random source.
            ItemHelper.dropItem(subordinate, subordinate.getRandom(), birth, 10, 0.5F);
        }

        // Returns true whether or not the threshold was met, unlike the hooks that defer to Ego.
        return true;
    }
    @Override
    public boolean onKill(EgoInstance egoInstance, ManasSkillInstance instance, DamageSource source, LivingEntity killed, LivingEntity user) {
        //Killing a baby reduces admiration by 10, never below 0
        if (killed.isBaby()) {
            // Example: admiration 25 becomes 15, and 7 is clamped to 0.
            int currentAdmiration = egoInstance.getAdmiration();
            egoInstance.setAdmiration(Math.max(0, currentAdmiration - 10));
        }
        return super.onKill(egoInstance, instance, source, killed, user);
    }

    @Override
    public void onTameEntity(EgoInstance egoInstance, ManasSkillInstance instance, LivingEntity user, LivingEntity tamed, boolean permanent) {
        // Ego's handling runs first; CHARM and admiration then apply to both permanent and
        // temporary taming.
        super.onTameEntity(egoInstance, instance, user, tamed, permanent);
        EgoDesires.satisfy(egoInstance,user, EgoDesires.CHARM);
        egoInstance.gainAdmiration(user);
    }


    /**
     * Delegates unchanged to Ego, as do the sleep, respawn and weather hooks below.
     */
    @Override
    public boolean onDeath(EgoInstance egoInstance, ManasSkillInstance instance, DamageSource source, LivingEntity user) {
        return super.onDeath(egoInstance, instance, source, user);
    }
    @Override
    public void onSleep(EgoInstance egoInstance, ManasSkillInstance instance, LivingEntity user) {
        super.onSleep(egoInstance, instance, user);
    }

    @Override
    public void onRespawn(EgoInstance egoInstance, ManasSkillInstance instance, LivingEntity user) {
        super.onRespawn(egoInstance, instance, user);
    }

    @Override
    public void onWeatherChange(EgoInstance egoInstance, ManasSkillInstance instance, LivingEntity user, ServerLevel level) {
        super.onWeatherChange(egoInstance, instance, user, level);
    }


}
