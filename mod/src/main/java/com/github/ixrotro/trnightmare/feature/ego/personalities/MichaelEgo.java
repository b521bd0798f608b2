/*
 * Gives the Justice personality its behaviour, tied to the DOMINATOR and MICHAEL skills. When the
 * user is badly hurt, the matching skill instance is toggled on with a gold speech line. At a high
 * threshold a rare roll toggles it, marks the ego as manasReady and grants the Ego API skill.
 * Kills adjust Animosity and Admiration by kill count, alignment and daemon type, and raider kills
 * satisfy JUDGEMENT. Taming satisfies ORDER, and learning or losing MICHAEL resyncs its ego modes.
 * The remaining overrides only delegate to the base Ego.
 */
package com.github.ixrotro.trnightmare.feature.ego.personalities;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.MichaelSkill;
import com.github.ixrotro.trnightmare.config.mechanic.ego.NightmarePersonalityConfig;
import com.github.ixrotro.trnightmare.feature.ego.Ego;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoInstance;
import com.github.ixrotro.trnightmare.feature.ego.helper.EgoAwakeningHelper;
import com.github.ixrotro.trnightmare.feature.ego.helper.EgoDesires;
import com.github.ixrotro.trnightmare.feature.ego.helper.ManasUtils;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.entity.monster.ArchDaemonEntity;
import io.github.manasmods.tensura.entity.monster.GreaterDaemonEntity;
import io.github.manasmods.tensura.entity.monster.LesserDaemonEntity;
import io.github.manasmods.tensura.storage.Alignment;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.io.IOException;
import java.util.Objects;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.raid.Raider;

public class MichaelEgo extends Ego {

    public static final NightmarePersonalityConfig.Justice CONFIG = ConfigRegistry.getConfig(NightmarePersonalityConfig.class).Justice;

    @Override
    public NightmarePersonalityConfig.DefaultEgo DefaultConfig() { return CONFIG; }

    /**
     * Does not call super.onDamageTaken, and returns true on every path.
     */
    @Override
    public boolean onDamageTaken(EgoInstance egoInstance, ManasSkillInstance instance, DamageSource source, LivingEntity user, Changeable<Float> amount) {
        // guardPercentage is a fraction of max health. For example, with 0.25 and 40 max health,
        // the guard fires at 10 health or below.
        if (user.getHealth() <= user.getMaxHealth() * CONFIG.guardPercentage) {
            if (instance == null) return true;
            // Only toggles when the skill instance that triggered the hook is DOMINATOR or
            // MICHAEL; any other skill is left alone.
            if (instance.getSkill() == UniqueSkills.DOMINATOR.get() || instance.getSkill() == UltimateSkills.MICHAEL.get()) {
                instance.setToggled(true);

                if (user instanceof ServerPlayer sp) {
                    sp.displayClientMessage(ManasUtils.resolveSpeech(egoInstance, "trnightmare.ego.justice.speech.damage_taken", "damage_taken").setStyle(Style.EMPTY.withColor(ChatFormatting.GOLD)), true);
                }
            }
        } else if (egoInstance.getEgo().egoThreshold(egoInstance) >= 4) {
            // nextInt(99) yields 0 to 98, so each hit taken above the guard line has a 1-in-99
            // chance.
            if (user.getRandom().nextInt(99) == 0) {
                if (instance == null) return true;
                if (instance.getSkill() == UniqueSkills.DOMINATOR.get() || instance.getSkill() == UltimateSkills.MICHAEL.get()) {
                    instance.setToggled(true);

                    // Read before the flag is overwritten, so that the announcement below only
                    // shows the first time manasReady goes from false to true.
                    boolean wasReady = egoInstance.getOrCreateTag().getBoolean("manasReady");
                    egoInstance.getOrCreateTag().putBoolean("manasReady", true);
                    egoInstance.markDirty();

                    // Runs on every successful roll, whether or not the ego was already ready.
                    EgoAwakeningHelper.grantEgoApiSkill(user);

                    String name;
                    // The name prefers the instance's custom name, then the skill's name, then the
                    // display name. requireNonNull throws if the skill has no name.
                    if (egoInstance.getSkill() != null) {
                        name = egoInstance.hasName() ? egoInstance.getName() : Objects.requireNonNull(egoInstance.getSkill().getName()).getString();
                    } else {
                        name = egoInstance.hasName() ? egoInstance.getName() : egoInstance.getDisplayName().getString();
                    }

                    if(!wasReady && user instanceof Player player) {
                        player.displayClientMessage(Component.translatable("trnightmare.ego.abnormal", name).setStyle(Style.EMPTY.withColor(ChatFormatting.AQUA)), true);
                    }
                }
            }
        }
        return true;
    }

    /**
     * Unlike PaladinEgo, this does not call super.onKill.
     */
    @Override
    public boolean onKill(EgoInstance egoInstance, ManasSkillInstance instance, DamageSource source, LivingEntity killed, LivingEntity user) {
        if (user instanceof ServerPlayer player) {
            // Grants Animosity whenever the player's mob-kill statistic is a multiple of 100 at
            // the moment of the kill.
            if (player.getStats().getValue(Stats.CUSTOM.get(Stats.MOB_KILLS)) % 100 == 0) {
                egoInstance.gainAnimosity(user);
            }
        }

        if (killed instanceof Raider) {
            EgoDesires.satisfy(egoInstance, user, EgoDesires.JUDGEMENT);
        }

        // The holy check comes first, so the daemon branch only applies to kills that are not
        // holy.
        if (TensuraStorages.getExistenceFrom(killed).getAlignment() == Alignment.HOLY) {
            egoInstance.gainAnimosity(user);
        } else if (killed instanceof ArchDaemonEntity || killed instanceof LesserDaemonEntity || killed instanceof GreaterDaemonEntity) {
            // Daemon kills stop granting Admiration once it reaches 200. A single gain can still
            // carry it past that value.
            if (egoInstance.getAdmiration() < 200) {
                egoInstance.gainAdmiration(user);
            }
        }
        return true;
    }

    @Override
    public void onTameEntity(EgoInstance egoInstance, ManasSkillInstance instance, LivingEntity user, LivingEntity tamed, boolean permanent) {
        super.onTameEntity(egoInstance, instance, user, tamed, permanent);
        // The amount is ORDER's social value, doubled for a permanent tame.
        EgoDesires.satisfy(egoInstance, user, EgoDesires.ORDER, EgoDesires.ORDER.social() * (permanent ? 2 : 1));
    }

    @Override
    public void onLearnSkill(EgoInstance egoInstance, ManasSkillInstance learned, LivingEntity user) {
        super.onLearnSkill(egoInstance, learned, user);
        if (learned.getSkill() == UltimateSkills.MICHAEL.get()) {
            // Keeps the MICHAEL skill's ego modes in step as soon as it is learned.
            MichaelSkill.syncMichaelEgoModes(learned, user);
        }
    }

    @Override
    public void onLoseSkill(EgoInstance egoInstance, ManasSkill skill, LivingEntity user) {
        super.onLoseSkill(egoInstance, skill, user);
        if (skill == UltimateSkills.MICHAEL.get()) {
            // Resyncs only if the user still has a MICHAEL instance after the loss; if none is
            // present, nothing happens.
            SkillAPI.getSkillsFrom(user).getSkill(UltimateSkills.MICHAEL.get()).ifPresent(inst -> MichaelSkill.syncMichaelEgoModes(inst, user));
        }
    }

    /**
     * This and the overrides below behave exactly as the base Ego does.
     */
    @Override
    public boolean onDeath(EgoInstance egoInstance, ManasSkillInstance instance, DamageSource source, LivingEntity user) {
        return super.onDeath(egoInstance, instance, source, user);
    }

    @Override
    public boolean onSubordinateDeath(EgoInstance egoInstance, ManasSkillInstance instance, DamageSource source, LivingEntity subordinate) throws IOException {
        return super.onSubordinateDeath(egoInstance, instance, source, subordinate);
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
