/*
 * Drives the Sloth ego personality, which rewards standing still and sleeping and reacts to the
 * day cycle. onTick keeps the last position and a still-tick counter in the instance tag. Once the
 * ego threshold reaches 1, onTick also arms a night flag once per night that onSleep later
 * consumes. At threshold 4 it may switch off a random toggled skill. onEffectAdded returns false
 * for five mind-affecting effects, and onDamageEntity inflicts brief drowsiness on targets once
 * admiration is high enough.
 */
package com.github.ixrotro.trnightmare.feature.ego.personalities.sins;

import com.github.ixrotro.trnightmare.config.mechanic.ego.NightmarePersonalityConfig;
import com.github.ixrotro.trnightmare.feature.ego.Ego;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoInstance;
import com.github.ixrotro.trnightmare.feature.ego.helper.EgoAwakeningHelper;
import com.github.ixrotro.trnightmare.feature.ego.helper.EgoDesires;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class SlothEgo extends Ego {

    /**
     * Tag flag set at nightfall; cleared either by sleeping (onSleep) or by daytime arriving first
     * (onTick).
     */
    private static final String TAG_NIGHT = "slothNightPending";
    /**
     * Holds dayNumber + 1 of the night already armed, so arming happens once per night; e.g.
     * dayTime 36000 gives dayNumber 1, so 2 is stored.
     */
    private static final String TAG_ARMED_DAY = "slothNightArmedFor";
    /**
     * Ticks into the day at which night starts; NIGHTFALL * 2 is the full 24000-tick day used for
     * the clock and day number.
     */
    private static final long NIGHTFALL = 12_000L;

    @Override
    public NightmarePersonalityConfig.DefaultEgo DefaultConfig() {
        return ConfigRegistry.getConfig(NightmarePersonalityConfig.class).Sloth;
    }

    @Override
    public void onSleep(EgoInstance egoInstance, ManasSkillInstance instance, LivingEntity user) {
        super.onSleep(egoInstance, instance, user);
        // Without a skill instance sleeping only adds admiration and satisfies no desire.
        if (instance == null) {
            egoInstance.gainAdmiration(user);
        } else {
            egoInstance.gainAdmiration(user);
            // Sleeping while the night flag is pending satisfies SLUMBER and clears the flag, so
            // the dawn check in onTick grants no animosity; otherwise the sleep counts as plain
            // REST.
            if (egoInstance.getOrCreateTag().getBoolean(TAG_NIGHT)) {
                egoInstance.getOrCreateTag().putBoolean(TAG_NIGHT, false);
                egoInstance.markDirty();
                EgoDesires.satisfy(egoInstance, user, EgoDesires.SLUMBER);
            } else {
                EgoDesires.satisfy(egoInstance, user, EgoDesires.REST);
            }
        }
    }

    @Override
    public void onTick(EgoInstance egoInstance, @Nullable ManasSkillInstance instance, LivingEntity user) {
        super.onTick(egoInstance, instance, user);
        // Position from the previous tick; missing keys read as 0, so the first tick compares
        // against the origin. The tag is overwritten with the current position before the
        // comparison below.
        double x = egoInstance.getOrCreateTag().getDouble("x");
        double y = egoInstance.getOrCreateTag().getDouble("y");
        double z = egoInstance.getOrCreateTag().getDouble("z");
        Vec3 oldPos = new Vec3(x, y, z);
        Vec3 currentPos = user.getPosition(0);
        egoInstance.getOrCreateTag().putDouble("x", currentPos.x());
        egoInstance.getOrCreateTag().putDouble("y", currentPos.y());
        egoInstance.getOrCreateTag().putDouble("z", currentPos.z());
        egoInstance.markDirty();

        // A squared move under 0.1 (about 0.32 blocks) counts as standing still and extends the
        // AFK streak; any larger move resets it to 0.
        if (oldPos.distanceToSqr(currentPos) < 0.1) {
            egoInstance.getOrCreateTag().putInt("AFK", egoInstance.getOrCreateTag().getInt("AFK") + 1);
            egoInstance.markDirty();
            // Rewards every 60th consecutive still tick (60, 120, 180...), not just the first.
            if (egoInstance.getOrCreateTag().getInt("AFK") > 0 && egoInstance.getOrCreateTag().getInt("AFK") % 60 == 0) {
                egoInstance.gainAdmiration(user);
                EgoDesires.satisfy(egoInstance, user, EgoDesires.IDLE);
            }
        } else {
            egoInstance.getOrCreateTag().putInt("AFK", 0);
            egoInstance.markDirty();
        }

        long dayTime = user.level().getDayTime();
        // floorMod/floorDiv keep both values non-negative; e.g. dayTime 30000 gives clock 6000
        // (day) on day 1.
        long dayClock = Math.floorMod(dayTime, NIGHTFALL * 2L);
        long dayNumber = Math.floorDiv(dayTime, NIGHTFALL * 2L);
        if (egoThreshold(egoInstance, user) >= 1) {
            if (dayClock >= NIGHTFALL) {
                // Comparing with dayNumber + 1 makes the first night tick arm the flag and speak;
                // later ticks of the same night find the stored value and do nothing.
                if (egoInstance.getOrCreateTag().getLong(TAG_ARMED_DAY) != dayNumber + 1) {
                    egoInstance.getOrCreateTag().putLong(TAG_ARMED_DAY, dayNumber + 1);
                    egoInstance.getOrCreateTag().putBoolean(TAG_NIGHT, true);
                    egoInstance.markDirty();
                    speak(false, egoInstance, user, 0);
                }
            } else if (egoInstance.getOrCreateTag().getBoolean(TAG_NIGHT)) {
                // Daytime reached with the flag still set means the user never slept that night,
                // so the flag is cleared and animosity is granted.
                egoInstance.getOrCreateTag().putBoolean(TAG_NIGHT, false);
                egoInstance.markDirty();
                egoInstance.gainAnimosity(user);
            }
        }

        var energyLevel = egoInstance.getEgo().egoThreshold(egoInstance);
        // About a 1-in-49 chance per tick, and only when the ticking instance holds a Skill.
        if (energyLevel >= 4 && (user.getRandom().nextInt(49) == 0) && instance != null && instance.getSkill() instanceof Skill orig) {
            // Returning here skips only the skill-disabling block, since it is the last step of
            // onTick.
            if (orig.getType() != Skill.SkillType.ULTIMATE) return;

            // Picks one random learned skill that is currently toggled on and switches it off.
            var toggledSkills = SkillAPI.getSkillsFrom(user).getLearnedSkills().stream().filter(ManasSkillInstance::isToggled).toList();
            if (!toggledSkills.isEmpty()) {
                var skillInstance = toggledSkills.get(user.getRandom().nextInt(toggledSkills.size()));
                skillInstance.setToggled(false);
                // The old value is read before setting it so the abnormal message is shown only
                // the first time manasReady turns true.
                boolean wasReady = egoInstance.getOrCreateTag().getBoolean("manasReady");
                egoInstance.getOrCreateTag().putBoolean("manasReady", true);
                egoInstance.markDirty();
                EgoAwakeningHelper.grantEgoApiSkill(user);
                String name;
                // Prefers the instance's custom name, then the skill's name, then the display
                // name.
                if (egoInstance.getSkill() != null) {
                    name = egoInstance.hasName() ? egoInstance.getName() : Objects.requireNonNull(egoInstance.getSkill().getName()).getString();
                } else {
                    name = egoInstance.hasName() ? egoInstance.getName() : egoInstance.getDisplayName().getString();
                }
                if (!wasReady && user instanceof Player player) {
                    player.displayClientMessage(Component.translatable("trnightmare.ego.abnormal", name).setStyle(Style.EMPTY.withColor(ChatFormatting.AQUA)), true);
                }
            }
        }
    }

    @Override
    public boolean onEffectAdded(EgoInstance instance, LivingEntity user, Changeable<MobEffectInstance> effect) {
        // The five effects whose addition this ego answers with false.
        List<Holder<MobEffect>> list = new ArrayList<>();
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.MIND_CONTROL));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.INSANITY));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.RAMPAGE));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.DROWSINESS));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.CONFUSION));
        // With no effect present the method returns true.
        if (effect.isPresent()) {
            Holder<MobEffect> eff = effect.get().getEffect();
            String key = null;
            // Each listed effect has its own red action-bar line, shown only to server players.
            if (eff.is(TensuraMobEffects.MIND_CONTROL.getId())) {
                key = "trnightmare.ego.sloth.speech.1_6";
            } else if (eff.is(TensuraMobEffects.INSANITY.getId())) {
                key = "trnightmare.ego.sloth.speech.1_7";
            } else if (eff.is(TensuraMobEffects.RAMPAGE.getId())) {
                key = "trnightmare.ego.sloth.speech.1_8";
            } else if (eff.is(TensuraMobEffects.DROWSINESS.getId())) {
                key = "trnightmare.ego.sloth.speech.1_9";
            } else if (eff.is(TensuraMobEffects.CONFUSION.getId())) {
                key = "trnightmare.ego.sloth.speech.1_10";
            }
            if (key != null && user instanceof ServerPlayer sp) {
                sp.displayClientMessage(Component.translatable(key).setStyle(Style.EMPTY.withColor(ChatFormatting.RED)), true);
            }
            // False for any listed effect, true for every other effect.
            return !list.contains(effect.get().getEffect());
        }
        return true;
    }

    /**
     * This and the remaining overrides only call the Ego implementation, so respawn, kill, taming,
     * death, subordinate death and weather change add no Sloth behaviour.
     */
    @Override
    public void onRespawn(EgoInstance egoInstance, ManasSkillInstance instance, LivingEntity user) {
        super.onRespawn(egoInstance, instance, user);
    }

    @Override
    public boolean onDamageEntity(EgoInstance egoInstance, ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // Needs ego threshold 2 and at least 100 admiration before each hit applies drowsiness.
        if (egoThreshold(egoInstance, owner) >= 2 && egoInstance.getAdmiration() >= 100) {
            // Amplifier 1 if the skill is mastered, else 0; the effect lasts 20 ticks.
            int level = (instance != null && instance.isMastered(owner)) ? 1 : 0;
            // With a skill instance the effect goes through TensuraMobEffect.addEffect, which also
            // receives the owner and skill; without one it is added directly to the target.
            if (instance != null) {
                TensuraMobEffect.addEffect(target, new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.DROWSINESS), 20, level), owner, instance.getSkill(), 0);
            } else {
                target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.DROWSINESS), 20, level));
            }
        }
        // Returns true whether or not drowsiness was applied.
        return true;
    }

    @Override
    public boolean onKill(EgoInstance egoInstance, ManasSkillInstance instance, DamageSource source, LivingEntity killed, LivingEntity user) {
        return super.onKill(egoInstance, instance, source, killed, user);
    }

    @Override
    public void onTameEntity(EgoInstance egoInstance, ManasSkillInstance instance, LivingEntity user, LivingEntity tamed, boolean permanent) {
        super.onTameEntity(egoInstance, instance, user, tamed, permanent);
    }

    @Override
    public boolean onDeath(EgoInstance egoInstance, ManasSkillInstance instance, DamageSource source, LivingEntity user) {
        return super.onDeath(egoInstance, instance, source, user);
    }

    @Override
    public boolean onSubordinateDeath(EgoInstance egoInstance, ManasSkillInstance instance, DamageSource source, LivingEntity subordinate) throws IOException {
        return super.onSubordinateDeath(egoInstance, instance, source, subordinate);
    }

    @Override
    public void onWeatherChange(EgoInstance egoInstance, ManasSkillInstance instance, LivingEntity user, ServerLevel level) {
        super.onWeatherChange(egoInstance, instance, user, level);
    }

}
