/*
 * Toggleable ultimate skill that, on its first tick, picks a random name and one of five
 * personalities, stores them in the instance tag and greets the player in chat. Toggling speaks a
 * phrase for that personality and restarts a 200-tick quiet period. Once that period has passed,
 * each tick applies the personality's effect until the next phrase. The setup, talk and tick paths
 * all share the name, personality, message, SetUp flag and LastTalk tick kept in the instance tag.
 */
package com.github.ixrotro.trnightmare.main.ultimates;

import com.github.ixrotro.trnightmare.util.PhraseLoader;
import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.registry.effects.TensuraMobEffects;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class ManasTestTheory extends Skill {
    /**
     * Keys must match the personality strings stored in the tag, since talkToPlayer looks colours
     * up by that exact string. The key set is also the pool setUp picks from.
     */
    private static final Map<String, TextColor> PERSONALITY_COLORS = Map.of(
        "Heroic", TextColor.m_131266_(16766720),      // Gold
        "Mysterious", TextColor.m_131266_(8388736),   // Purple
        "Serious", TextColor.m_131266_(255),          // Blue
        "Playful", TextColor.m_131266_(16738740),     // Pink
        "Aggressive", TextColor.m_131266_(9109504)    // Red
    );

    private static final List<String> RANDOM_NAMES = List.of(
        "Alice", "Bob", "Charlie", "Diana", "Eve", "Frank", "Grace", "Hank",
        "Ivy", "Jack", "Skye", "Wells", "Henrik", "Miley", "Adele", "Nasir",
        "Haisley", "Cassidy"
    );

    public ManasTestTheory() {
        super(SkillType.ULTIMATE);
    }

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    public void onToggleOn(ManasSkillInstance ins, LivingEntity entity) {
        handlePhrase(ins, entity, "toggleOn");
    }

    public void onToggleOff(ManasSkillInstance ins, LivingEntity entity) {
        handlePhrase(ins, entity, "toggleOff");
    }

    /**
     * Needs a personality from setUp, so a toggle before the first tick says nothing. A spoken
     * phrase also resets LastTalk, which pauses tick effects for 200 ticks.
     */
    private void handlePhrase(ManasSkillInstance ins, LivingEntity entity, String key) {
        CompoundTag cTag = ins.getOrCreateTag();
        String personality = cTag.m_128461_("Personality");

        if (personality.isEmpty()) return;

        String message = PhraseLoader.getPhrase(personality, key);
        if (message == null || message.isEmpty()) {
            return;
        }

        cTag.m_128359_("Message", message);
        cTag.m_128405_("LastTalk", entity.f_19797_);
        talkToPlayer(ins, entity);
    }

    /**
     * Ticks only while toggled, so both setup and the effects wait until the skill is switched on.
     */
    public boolean canTick(ManasSkillInstance ins, LivingEntity entity) {
        return ins.isToggled();
    }

    public void onTick(ManasSkillInstance ins, LivingEntity entity) {
        if (!(entity instanceof Player player)) return;

        CompoundTag cTag = ins.getOrCreateTag();

        // The SetUp flag in the tag makes setup run once per instance, and the greeting is sent
        // right after it.
        if (!cTag.m_128471_("SetUp")) {
            setUp(ins, player);
            talkToPlayer(ins, player);
        }

        // Effects are skipped for 200 ticks after the last talk. Example: with LastTalk 1000,
        // ticks 1000 to 1199 return early and every tick from 1200 acts. A negative difference is
        // not skipped.
        int sinceTalk = entity.f_19797_ - cTag.m_128451_("LastTalk");
        if (sinceTalk >= 0 && sinceTalk < 200) return;

        String personality = cTag.m_128461_("Personality");
        // Upper-casing with Locale.ROOT matches the stored names to these labels whatever their
        // case. A personality matching no label does nothing.
        switch (personality.toUpperCase(Locale.ROOT)) {
            case "HEROIC" -> {
                double base = TensuraPlayerCapability.getBaseAura(player);
                double current = TensuraPlayerCapability.getAura(player);
                if (current < base) {
                    // Adds a fiftieth of base aura per tick while below base. Example: base 1000
                    // and current 500 gives 520.
                    TensuraPlayerCapability.setAura(player, current + base / 50);
                }
            }
            case "MYSTERIOUS" -> {
                double base = TensuraPlayerCapability.getBaseMagicule(player);
                double current = TensuraPlayerCapability.getMagicule(player);
                if (current < base) {
                    TensuraPlayerCapability.setMagicule(player, current + base / 50);
                }
            }
            case "AGGRESSIVE" -> player.m_7292_(new MobEffectInstance(
                TensuraMobEffects.STRENGTHEN.get(), 120, 5));
            // Restores both pools, each at a hundredth of its base per tick, half the rate of the
            // single-pool personalities.
            case "SERIOUS" -> {
                double mBase = TensuraPlayerCapability.getBaseMagicule(player);
                double mCurr = TensuraPlayerCapability.getMagicule(player);
                if (mCurr < mBase) {
                    TensuraPlayerCapability.setMagicule(player, mCurr + mBase / 100);
                }

                double aBase = TensuraPlayerCapability.getBaseAura(player);
                double aCurr = TensuraPlayerCapability.getAura(player);
                if (aCurr < aBase) {
                    TensuraPlayerCapability.setAura(player, aCurr + aBase / 100);
                }
            }
            case "PLAYFUL" -> {
                if (player.f_19853_.f_46441_.m_188503_(100) == 0) {
                    player.f_19853_.m_5594_(null, player.m_20183_(),
                        SoundEvents.f_12220_, SoundSource.PLAYERS, 1f, 1f);
                }
            }
        }
    }

    private void setUp(ManasSkillInstance ins, LivingEntity entity) {
        CompoundTag cTag = ins.getOrCreateTag();
        ThreadLocalRandom rand = ThreadLocalRandom.current();

        String name = RANDOM_NAMES.get(rand.nextInt(RANDOM_NAMES.size()));
        // The map's keys are copied into a list so one can be indexed at random. Each of the five
        // is equally likely, even though Map.of fixes no order.
        String personality = new ArrayList<>(PERSONALITY_COLORS.keySet())
            .get(rand.nextInt(PERSONALITY_COLORS.size()));

        cTag.m_128359_("Name", name);
        cTag.m_128359_("Personality", personality);
        cTag.m_128359_("Message", PhraseLoader.getPhrase(personality, "SetUp"));
        cTag.m_128379_("SetUp", true);
        cTag.m_128405_("LastTalk", entity.f_19797_);
    }

    private void talkToPlayer(ManasSkillInstance ins, LivingEntity entity) {
        CompoundTag cTag = ins.getOrCreateTag();
        String message = cTag.m_128461_("Message");
        String name = cTag.m_128461_("Name");
        String personality = cTag.m_128461_("Personality");

        // Stays silent when any of the three stored strings is empty, for example when no message
        // was stored.
        if (name.isEmpty() || message.isEmpty() || personality.isEmpty()) return;

        // Personalities missing from the map fall back to one fixed colour.
        TextColor textColor = PERSONALITY_COLORS.getOrDefault(personality,
            TextColor.m_131266_(11184810));

        // Bold "name: message" in the personality colour, personality shown on hover
        MutableComponent component = Component.m_237113_(name + ": " + message)
            .m_6270_(Style.f_131099_
                .m_131148_(textColor)
                .m_131136_(true)
                .m_131144_(new HoverEvent(
                    HoverEvent.Action.f_130831_,
                    Component.m_237113_("Personality: " + personality)
                )));

        if (entity instanceof Player player) {
            player.m_213846_(component);
        }
    }
}
