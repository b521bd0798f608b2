/*
 * Drives the Sloth personality's reactions to game events, each hook receiving the ego's state, an
 * optional bound skill instance and the owning entity. Standing still and sleeping raise
 * admiration, and nightfall and daybreak are tracked against a Night flag kept in the skill tag,
 * which onSleep clears. onTick keeps the last position and a stationary-tick counter in the ego
 * tag, marking it dirty after each write; at a high threshold with an ultimate skill bound it may
 * switch off one of the user's toggled skills. Five mind-affecting effects produce a warning and a
 * false result from onEffectAdded, and hits at enough threshold and admiration make targets
 * drowsy.
 */
package com.github.ixrotro.trnightmare.main.ego_extension.personalities.sins;

import com.github.ixrotro.trnightmare.config.mechanic.ego.NightmarePersonalityConfig;
import com.github.ixrotro.trnightmare.feature.ego.Ego;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoInstance;
import com.github.ixrotro.trnightmare.feature.ego.helper.EgoAwakeningHelper;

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
     * Looks the Sloth section up in the config registry on every call instead of holding it in a
     * field.
     */
    public NightmarePersonalityConfig.DefaultEgo DefaultConfig() {
        return ConfigRegistry.getConfig(NightmarePersonalityConfig.class).Sloth;
    }

    /**
     * Admiration is gained whether or not a skill instance is bound; the split keeps the skill tag
     * access below to a non-null instance.
     */
    public void onSleep(EgoInstance egoInstance, ManasSkillInstance instance, LivingEntity user) {
        super.onSleep(egoInstance, instance, user);
        if(instance == null) {
            egoInstance.gainAdmiration(user);
        }
        else {
            egoInstance.gainAdmiration(user);
            // Clearing Night here means the next onTick at night, with threshold 1 or more, takes
            // the nightfall branch again.
            if (egoThreshold(egoInstance, user) >= 1 && instance.getOrCreateTag().getBoolean("Night"))
                instance.getOrCreateTag().putBoolean("Night", false);
        }
    }

    public void onTick(EgoInstance egoInstance, @Nullable ManasSkillInstance instance, LivingEntity user) {
        super.onTick(egoInstance, instance, user);
        // A missing key reads as 0, so the first tick compares the user's position against the
        // origin.
        double x = egoInstance.getOrCreateTag().getDouble("x");
        double y = egoInstance.getOrCreateTag().getDouble("y");
        double z = egoInstance.getOrCreateTag().getDouble("z");
        Vec3 oldPos = new Vec3(x, y, z);


        // The new position is stored before the comparison is acted on, so each tick compares only
        // against the previous tick.
        Vec3 currentPos = user.getPosition(0);
        egoInstance.getOrCreateTag().putDouble("x", currentPos.x());
        egoInstance.getOrCreateTag().putDouble("y", currentPos.y());
        egoInstance.getOrCreateTag().putDouble("z", currentPos.z());
        egoInstance.markDirty();
        // check if AFK
        if (oldPos.distanceToSqr(currentPos) < 0.1) {
            // A squared distance under 0.1 means any move shorter than about 0.32 blocks still
            // counts as standing still, and the counter grows by one per such tick.
            egoInstance.getOrCreateTag().putInt("AFK", egoInstance.getOrCreateTag().getInt("AFK") + 1);
            egoInstance.markDirty();
            // gain admiration every 60 stationary ticks
            if (egoInstance.getOrCreateTag().getInt("AFK") > 0 && egoInstance.getOrCreateTag().getInt("AFK") % 60 == 0) {
                // Counts of 60, 120, 180 and so on each give one admiration; nothing resets the
                // counter here, so a long idle keeps paying out.
                egoInstance.gainAdmiration(user);
            }
        } else {
            // Any larger move resets the counter, so admiration needs 60 unbroken still ticks.
            egoInstance.getOrCreateTag().putInt("AFK", 0);
            egoInstance.markDirty();
        }
        // check if night or not
        if(instance != null) {
            // floorMod keeps the clock in 0 to 23999 even for negative day time; for example 36500
            // gives 12500, which is above 12000 and so counts as night.
            long dayClock = Math.floorMod(user.level().getDayTime(), 24000L);
            if (egoThreshold(egoInstance, user) >= 1) {
                // The Night flag is read from the skill tag, not the ego tag; while it is set, a
                // clock at or below 12000 gains animosity on each tick.
                if (instance.getOrCreateTag().getBoolean("Night")) {
                    if (dayClock <= 12000) // daylight has approached, gain animosity
                        egoInstance.gainAnimosity(user);
                } else {
                    if (dayClock > 12000) { // night has fallen
                        // With the flag unset, each night tick adds 3 social points and
                        // admiration, and speaks the line with index 0.
                        egoInstance.increaseSocialPoints(3);
                        egoInstance.gainAdmiration();
                        speak(false, egoInstance, user, 0);
                    }
                }
            }
        }
        // only ultimate skills may switch off a random toggled skill
        if(egoInstance.getEgo().egoThreshold(egoInstance)>=4 && user.getRandom().nextInt(49)==0 && instance!=null
                && instance.getSkill() instanceof Skill orig) {
            // The nextInt(49) roll above succeeds with a 1 in 49 chance, and it is checked after
            // the threshold of 4 but before the skill type.
            if(orig.getType()!= Skill.SkillType.ULTIMATE) {
                return;
            }

            // Collects every learned skill currently toggled on; one is chosen uniformly at random
            // and switched off.
            List<ManasSkillInstance> toggledSkills = SkillAPI.getSkillsFrom(user).getLearnedSkills().stream()
                    .filter(ManasSkillInstance::isToggled).toList();
            if (!toggledSkills.isEmpty()) {
                ManasSkillInstance skillInstance = toggledSkills.get(user.getRandom()
                        .nextInt(toggledSkills.size()));
                skillInstance.setToggled(false);

                // The old manasReady value is read before it is forced to true, so the message
                // below appears only when the flag goes from false to true.
                boolean wasReady = egoInstance.getOrCreateTag().getBoolean("manasReady");
                egoInstance.getOrCreateTag().putBoolean("manasReady", true);
                egoInstance.markDirty();

                // This grant runs on every switch-off, not only the first.
                EgoAwakeningHelper.grantEgoApiSkill(user);

                String name;
                {
                    // The name shown prefers the ego's own name, then the bound skill's name, then
                    // the ego's display name; requireNonNull throws if the skill has no name.
                    if(egoInstance.getSkill()!=null)
                        name= egoInstance.hasName()?egoInstance.getName(): Objects.requireNonNull(egoInstance.getSkill().getName()).getString();
                    else name=egoInstance.hasName()?egoInstance.getName():egoInstance.getDisplayName().getString();
                }
                    if(!wasReady) {

                        // Passing true sends the message to the action bar rather than chat.
                        if (user instanceof Player)
                            ((Player) user).displayClientMessage(Component.translatable("trnightmare.ego.abnormal", name).setStyle(Style.EMPTY.withColor(ChatFormatting.AQUA)), true);
                    }


            }
        }
    }

    public boolean onEffectAdded(EgoInstance instance, LivingEntity user, Changeable<MobEffectInstance> effect) {
        // The list is rebuilt on every call and holds the same five effects that are matched
        // below.
        List<Holder<MobEffect>> list = new ArrayList<>();
        list.add(TensuraMobEffects.MIND_CONTROL);
        list.add(TensuraMobEffects.INSANITY);
        list.add(TensuraMobEffects.RAMPAGE);
        list.add(TensuraMobEffects.DROWSINESS);
        list.add(TensuraMobEffects.CONFUSION);
        String key = null;

        // An empty Changeable skips all checks and returns true.
        if(effect.isPresent()) {
            Holder<MobEffect> eff = effect.get().getEffect();
            if(eff.equals(TensuraMobEffects.MIND_CONTROL)) {key = "trnightmare.ego.sloth.speech.1_6";}
            else if(eff.equals(TensuraMobEffects.INSANITY)) {key = "trnightmare.ego.sloth.speech.1_7";}
            else if(eff.equals(TensuraMobEffects.RAMPAGE)) {key = "trnightmare.ego.sloth.speech.1_8";}
            else if(eff.equals(TensuraMobEffects.DROWSINESS)) {key = "trnightmare.ego.sloth.speech.1_9";}
            else if(eff.equals(TensuraMobEffects.CONFUSION)) {key = "trnightmare.ego.sloth.speech.1_10";}
            // The key stays null for any other effect, so no message is sent.
            if (key != null) {
                if(user instanceof ServerPlayer) ((ServerPlayer) user).displayClientMessage(Component.translatable(key).setStyle(Style.EMPTY.withColor(ChatFormatting.RED)),true);
            }
            // Returns false for each of the five listed effects and true for every other effect.
            return !list.contains(effect.get().getEffect());
        }
        return true;
    }

    public void onRespawn(EgoInstance egoInstance, ManasSkillInstance instance, LivingEntity user) {
        super.onRespawn(egoInstance, instance, user);
    }

    /**
     * Needs threshold 2 or more and admiration of at least 100; each qualifying hit then applies
     * Drowsiness for 20 ticks.
     */
    public boolean onDamageEntity(EgoInstance egoInstance, ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        if(egoThreshold(egoInstance, owner) >= 2 && egoInstance.getAdmiration()>=100) {
            // Amplifier 1 when the owner has mastered the bound skill, else 0, which also covers a
            // null instance.
            int level = instance!=null&&instance.isMastered(owner)?1:0;
            // With a skill bound, the effect goes through Tensura's helper with the owner and
            // skill passed along; otherwise it is added directly to the target.
            if(instance!=null)
                TensuraMobEffect.addEffect(target, new MobEffectInstance(TensuraMobEffects.DROWSINESS, 20, level), owner, instance.getSkill(),0);
            else
                target.addEffect(new MobEffectInstance(TensuraMobEffects.DROWSINESS, 20, level));
        }
        // Always returns true, whichever branch ran.
        return true;
    }

    /**
     * This and the following overrides only pass through to the base class.
     */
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
