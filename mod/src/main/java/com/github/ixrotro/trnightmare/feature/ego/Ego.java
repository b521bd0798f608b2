package com.github.ixrotro.trnightmare.feature.ego;

import com.github.ixrotro.trnightmare.config.mechanic.ego.NightmarePersonalityConfig;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoAPI;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoInstance;
import com.github.ixrotro.trnightmare.feature.ego.helper.EgoEvolutionHelper;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.network.api.util.Changeable;

import java.io.IOException;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * A personality an ego can have. Registered in {@link EgoAPI#getEgoRegistry()}; each {@link EgoInstance}
 * holds one and forwards its owner's events to the hooks below. The boolean hooks return false to
 * refuse (the instance then speaks its refusal line); the defaults accept and do nothing else.
 */
public class Ego {
    private static final String EGO_MUTED_TAG = "trnightmare_ego_muted";
    private static final String LAST_WEATHER_TAG = "trnightmare_last_weather";

    /**
     * The section of the personality config that holds this ego's thresholds and gains; the plain
     * ("empty") ego and personalities without a section of their own use the Default one.
     */
    public NightmarePersonalityConfig.DefaultEgo DefaultConfig() {
        return ConfigRegistry.getConfig(NightmarePersonalityConfig.class).Default;
    }

    public EgoInstance createInstance(ManasSkillInstance instance, LivingEntity owner) {
        return new EgoInstance(this, instance.getSkill(), owner.getUUID());
    }

    /** An instance bound to no skill and no owner yet (used when reading saved egos). */
    public EgoInstance createDefaultInstance() {
        return new EgoInstance(this, null, null);
    }

    public ResourceLocation getRegistryName() {
        return EgoAPI.getEgoRegistry().getKey(this);
    }

    public String getTranslationKey() {
        ResourceLocation id = getRegistryName();
        return id == null ? "trnightmare.ego.empty" : id.getNamespace() + ".ego." + id.getPath();
    }

    public MutableComponent getDisplayName() {
        return Component.translatable(getTranslationKey());
    }

    /**
     * Social level from the instance's social points: 0 below the second threshold, then 1, 2 and 3
     * at the second, third and final thresholds.
     */
    public int developmentThreshold(EgoInstance instance) {
        NightmarePersonalityConfig.DefaultEgo config = DefaultConfig();
        int points = instance.getSocialPoints();
        if (points >= config.finalThreshold()) return 3;
        if (points >= config.thirdThreshold()) return 2;
        return points >= config.secondThreshold() ? 1 : 0;
    }

    public int developmentThreshold(EgoInstance instance, LivingEntity entity) {
        return developmentThreshold(instance);
    }

    /** The development level the callers read as the ego's threshold (same as {@link #developmentThreshold}). */
    public int egoThreshold(EgoInstance instance) {
        return developmentThreshold(instance);
    }

    public int egoThreshold(EgoInstance instance, LivingEntity entity) {
        return developmentThreshold(instance, entity);
    }

    /** The stage (1 to 5) the ego has advanced to. */
    public int egoStage(EgoInstance instance) {
        return EgoEvolutionHelper.getConfirmedStage(instance);
    }

    /** Whether the player has muted ego chatter (kept in the player's persistent data). */
    public static boolean isEgoMuted(LivingEntity entity) {
        return entity.getPersistentData().getBoolean(EGO_MUTED_TAG);
    }

    public static void setEgoMuted(LivingEntity entity, boolean muted) {
        entity.getPersistentData().putBoolean(EGO_MUTED_TAG, muted);
    }

    /** Whether the level's weather differs from what this ego saw last; records the new weather. */
    public static boolean isWeatherChanged(EgoInstance instance, ServerLevel level) {
        int weather = level.isThundering() ? 2 : level.isRaining() ? 1 : 0;
        CompoundTag tag = instance.getOrCreateTag();
        boolean changed = tag.contains(LAST_WEATHER_TAG) && tag.getInt(LAST_WEATHER_TAG) != weather;
        tag.putInt(LAST_WEATHER_TAG, weather);
        return changed;
    }

    /** Says line {@code line} of this ego (its refusal line when {@code refused}) to {@code listener}. */
    public void speak(boolean refused, EgoInstance instance, LivingEntity listener, int line) {
        EgoVoice.say(listener, instance, Component.translatable(getTranslationKey() + (refused ? ".refuse." : ".line.") + line));
    }

    public void onTick(EgoInstance egoInstance, @Nullable ManasSkillInstance instance, LivingEntity user) {}

    public void onLearnSkill(EgoInstance egoInstance, ManasSkillInstance learned, LivingEntity user) {}

    public void onLoseSkill(EgoInstance egoInstance, ManasSkill skill, LivingEntity user) {}

    public boolean onKill(EgoInstance egoInstance, ManasSkillInstance instance, DamageSource source, LivingEntity killed, LivingEntity user) {
        return true;
    }

    public boolean onDamageEntity(EgoInstance egoInstance, ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        return true;
    }

    public boolean onDamageTaken(EgoInstance egoInstance, ManasSkillInstance instance, DamageSource source, LivingEntity user, Changeable<Float> amount) {
        return true;
    }

    public boolean onDeath(EgoInstance egoInstance, ManasSkillInstance instance, DamageSource source, LivingEntity user) {
        return true;
    }

    public boolean onSubordinateDeath(EgoInstance egoInstance, ManasSkillInstance instance, DamageSource source, LivingEntity subordinate) throws IOException {
        return true;
    }

    public void onRespawn(EgoInstance egoInstance, ManasSkillInstance instance, LivingEntity user) {}

    public void onTameEntity(EgoInstance egoInstance, ManasSkillInstance instance, LivingEntity user, LivingEntity tamed, boolean permanent) {}

    public void onConsumeItem(ItemStack item, EgoInstance egoInstance, ManasSkillInstance instance, LivingEntity user) {}

    public void onSleep(EgoInstance egoInstance, ManasSkillInstance instance, LivingEntity user) {}

    public void onWeatherChange(EgoInstance egoInstance, ManasSkillInstance instance, LivingEntity user, ServerLevel level) {}

    public boolean onEffectAdded(EgoInstance egoInstance, LivingEntity user, Changeable<MobEffectInstance> effect) {
        return true;
    }
}
