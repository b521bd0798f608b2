/*
 * An ego personality that grows proud or resentful from the user's fights and skills. Killing a
 * foe whose max EP is at least the user's raises admiration and satisfies the superior-foe desire,
 * dying raises animosity, and learning another unique skill makes the ego speak a "rival" line.
 * The static helpers let other code reach the user's instance of this ego: say builds a random
 * translated line, prefixes it with the name from speaker and sends it through EgoVoice. admire
 * and resent adjust that instance and do nothing when the user has none.
 */
package com.github.ixrotro.trnightmare.feature.ego.personalities.sins;

import com.github.ixrotro.trnightmare.ability.skill.unique.vanity.AbstractVanitySkill;
import com.github.ixrotro.trnightmare.config.ability.skill.VanityConfig;
import com.github.ixrotro.trnightmare.config.mechanic.ego.NightmarePersonalityConfig;
import com.github.ixrotro.trnightmare.feature.ego.Ego;
import com.github.ixrotro.trnightmare.feature.ego.EgoVoice;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoAPI;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoInstance;
import com.github.ixrotro.trnightmare.feature.ego.helper.EgoDesires;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public class VanityEgo extends Ego {
    /**
     * Number of translation variants per event; line picks a suffix from 1 to this value, so each
     * event needs keys up to this count.
     */
    public static final int VARIANTS = 3;

    @Override
    public NightmarePersonalityConfig.DefaultEgo DefaultConfig() {
        return VanityConfig.get().ego;
    }

    @Override
    public boolean onKill(EgoInstance egoInstance, ManasSkillInstance instance, DamageSource source, LivingEntity killed, LivingEntity user) {
        // The >= makes an equal kill count too: a user with 1000 max EP killing a 1000 max EP foe
        // still gains admiration.
        if (EnergyHelper.getMaxEP(killed) >= EnergyHelper.getMaxEP(user)) {
            egoInstance.gainAdmiration(user);
            EgoDesires.satisfy(egoInstance, user, EgoDesires.SUPERIOR_FOE, 1);
        }
        return true;
    }

    @Override
    public void onLearnSkill(EgoInstance egoInstance, ManasSkillInstance learned, LivingEntity user) {
        // Only unique skills outside the AbstractVanitySkill family count as rivals, so the ego
        // does not comment on its own skill line.
        if (learned.getSkill() instanceof Skill skill
                && skill.getType() == Skill.SkillType.UNIQUE
                && !(skill instanceof AbstractVanitySkill)) {
            say(user, "rival", learned.getDisplayName());
        }
    }

    @Override
    public boolean onDeath(EgoInstance egoInstance, ManasSkillInstance instance, DamageSource source, LivingEntity user) {
        egoInstance.gainAnimosity(user);
        return true;
    }

    @Nullable
    public static EgoInstance find(LivingEntity user) {
        // Returns the first attached instance whose ego is a VanityEgo, or null when the user has
        // none.
        for (EgoInstance instance : EgoAPI.getFrom(user).getEgos()) {
            if (instance.getEgo() instanceof VanityEgo) {
                return instance;
            }
        }
        return null;
    }

    public static MutableComponent line(LivingEntity user, String event, Object... args) {
        // nextInt(VARIANTS) yields 0 to 2, so variant is 1 to 3; for event "rival" this builds a
        // key such as "trnightmare.ego.vanity.rival.2".
        int variant = 1 + user.getRandom().nextInt(VARIANTS);
        return Component.translatable("trnightmare.ego.vanity." + event + "." + variant, args);
    }

    public static MutableComponent speaker(LivingEntity user, @Nullable Component fallback) {
        EgoInstance ego = find(user);
        String name;
        // The name is chosen in priority order: a non-blank custom ego name, then the attached
        // skill's name, then the caller's fallback, then the generic vanity translation.
        if (ego != null && ego.hasName() && ego.getName() != null && !ego.getName().isBlank()) {
            name = ego.getName();
        } else if (ego != null && ego.getSkill() != null && ego.getSkill().getName() != null) {
            name = ego.getSkill().getName().getString();
        } else if (fallback != null) {
            name = fallback.getString();
        } else {
            name = Component.translatable("trnightmare.ego.vanity").getString();
        }
        return Component.literal("«" + name + "»");
    }

    public static MutableComponent say(LivingEntity user, String event, Object... args) {
        MutableComponent text = line(user, event, args);
        // The style is set on the assembled message, so the speaker prefix and the line are shown
        // in gold together.
        MutableComponent full = speaker(user, null).append(": ").append(text)
                .setStyle(Style.EMPTY.withColor(ChatFormatting.GOLD));
        // Only players hear the ego, and not while its voice is muted.
        if (user instanceof Player player
                && !isEgoMuted(user)) {
            EgoVoice.say(player, find(user), full);
        }
        // Returns the bare line without the speaker prefix, even when nothing was sent, so callers
        // can reuse the text.
        return text;
    }

    public static void admire(LivingEntity user) {
        EgoInstance ego = find(user);
        if (ego != null) {
            ego.gainAdmiration(user);
        }
    }

    public static void resent(LivingEntity user) {
        EgoInstance ego = find(user);
        if (ego != null) {
            ego.gainAnimosity(user);
        }
    }
}
