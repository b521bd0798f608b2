/*
 * Sends trnightmare.marie.* messages through the same skillData hand-off used by the other manas
 * handlers: "manasMessage" holds the serialized component, and "manasMessageReady" marks it
 * pending. onTick advances the counter "marieTickCounter" and, at a randomized threshold, chooses
 * a whisper from the player's health ratio. In that path, the flag "marieHealed" limits the heal
 * to one until a high-health reading clears it. Kill comments depend on the EP change reported by
 * UpdateEPEvent, and eating comments depend on the eaten item's registry id.
 */
package com.github.ixrotro.trnightmare.main.manas;

import com.github.ixrotro.trnightmare.capability.IManasData;
import com.github.ixrotro.trnightmare.handler.ManasSkillHandler;
import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.tensura.event.UpdateEPEvent;

import java.util.Objects;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

public class MammonManas implements IManasData {

    @Override
    public void onTick(Player player, ManasSkillInstance manasSkill, CompoundTag skillData) {
        // The counter is written back on every tick, before the pending-message check. The whisper
        // test below therefore sees the updated value.
        int tickCounter = skillData.m_128451_("marieTickCounter") + 1;
        skillData.m_128405_("marieTickCounter", tickCounter);

        // Process any pending messages
        if (skillData.m_128471_("manasMessageReady") && player.m_9236_().f_46443_) {
            try {
                String jsonComponent = skillData.m_128461_("manasMessage");
                MutableComponent component = Component.Serializer.m_130701_(jsonComponent);

                if (component != null) {
                    ManasSkillHandler.displayMessage(player, component);
                    skillData.m_128379_("manasMessageReady", false);
                }
            } catch (Exception e) {
                skillData.m_128379_("manasMessageReady", false);
            }
        }

        // Occasional whisper
        if (tickCounter >= 200 + player.m_217043_().m_188503_(400)) {
            skillData.m_128405_("marieTickCounter", 0);

            // The ratio of m_21223_ to m_21233_ picks the branch. For example, 4 / 20 = 0.2 is
            // below 0.25f and takes the low branch, while 18 / 20 = 0.9 can take the sass branch.
            float healthPercent = player.m_21223_() / player.m_21233_();

            Component message;

            if (healthPercent < 0.25f) {
                // The first low reading calls m_5634_ with 0.8 times m_21233_ (16 when that is
                // 20), sets the cooldown to 300 and marks marieHealed. Later low readings get only
                // the comment_0 line until the flag is cleared.
                if (!skillData.m_128471_("marieHealed")) {
                    message = Component.m_237115_("trnightmare.marie.support.low_hp")
                            .m_130940_(ChatFormatting.AQUA);

                    player.m_5634_(player.m_21233_() * 0.8f);
                    manasSkill.setCoolDown(300);

                    skillData.m_128379_("marieHealed", true);
                } else {
                    message = Component.m_237115_("trnightmare.marie.snark.comment_0")
                            .m_130940_(ChatFormatting.GRAY);
                }
            } else if (healthPercent > 0.8f && player.m_217043_().m_188501_() < 0.3f) {
                message = Component.m_237115_("trnightmare.marie.sass.idle")
                        .m_130940_(ChatFormatting.LIGHT_PURPLE);

                skillData.m_128379_("marieHealed", false);
            } else {
                // This branch covers ratios from 0.25f to 0.8f and high ratios that lost the roll.
                // The key ends in the random index, like comment_<index>.
                int commentIndex = player.m_217043_().m_188503_(3);
                message = Component.m_237115_("trnightmare.marie.snark.comment_" + commentIndex)
                        .m_130940_(ChatFormatting.GRAY);
            }

            String componentJson = Component.Serializer.m_130703_(message);
            skillData.m_128359_("manasMessage", componentJson);
            skillData.m_128379_("manasMessageReady", true);
        }
    }

    @Override
    public void onBlockBreak(Player player, BlockPos pos, BlockState state,
                                         ManasSkillInstance manasSkill, CompoundTag skillData) {
        if (player.m_217043_().m_188501_() < 0.2f) {
            Component message = Component.m_237115_("trnightmare.marie.snark.breaking_block")
                    .m_130940_(ChatFormatting.GRAY);

            String componentJson = Component.Serializer.m_130703_(message);
            skillData.m_128359_("manasMessage", componentJson);
            skillData.m_128379_("manasMessageReady", true);

            if (player.m_9236_().f_46443_) {
                try {
                    ManasSkillHandler.displayMessage(player, (MutableComponent) message);
                    skillData.m_128379_("manasMessageReady", false);
                } catch (Exception e) {
                    skillData.m_128379_("manasMessageReady", false);
                }
            }
        }
    }

    @Override
    public void onEntityKill(Player player, LivingEntity victim, ManasSkillInstance manasSkill,
                                         CompoundTag skillData, UpdateEPEvent epEvent) {
        // Example: old EP 5000 and new EP 20000 give 15000, which is above 10000 and picks the
        // large-gain line.
        double epGained = epEvent.getNewEP() - epEvent.getOldEP();

        RandomSource rand = player.m_217043_();

        // The strict greater-than lets a roll of exactly 0.3f continue. A return here leaves
        // skillData untouched.
        if (rand.m_188501_() > 0.3f) return;

        Component message;
        if (epGained > 10000) {
            message = Component.m_237115_("trnightmare.marie.ep_gain.large")
                    .m_130940_(ChatFormatting.GOLD);
        } else {
            int commentIndex = rand.m_188503_(3);
            message = Component.m_237115_("trnightmare.marie.ep_gain.small." + commentIndex)
                    .m_130940_(ChatFormatting.GRAY);
        }

        String componentJson = Component.Serializer.m_130703_(message);
        skillData.m_128359_("manasMessage", componentJson);
        skillData.m_128379_("manasMessageReady", true);

        if (player.m_9236_().f_46443_) {
            try {
                ManasSkillHandler.displayMessage(player, (MutableComponent) message);
                skillData.m_128379_("manasMessageReady", false);
            } catch (Exception e) {
                skillData.m_128379_("manasMessageReady", false);
            }
        }
    }

    @Override
    public void onEat(Player player, ItemStack eaten, ManasSkillInstance manasSkill, CompoundTag skillData) {
        // Objects.requireNonNull turns a null registry key into a NullPointerException thrown from
        // onEat.
        String itemId = Objects.requireNonNull(ForgeRegistries.ITEMS.getKey(eaten.m_41720_())).toString();

        Component message = null;

        // Golden items are checked first, so they never reach the cursed check. The cursed branch
        // matches any id that contains both substrings anywhere. Only the third branch depends on
        // a roll.
        if (itemId.equals("minecraft:golden_apple") || itemId.equals("minecraft:golden_carrot")) {
            message = Component.m_237115_("trnightmare.marie.eat.golden")
                    .m_130940_(ChatFormatting.GOLD);
        } else if (itemId.contains("tensura") && itemId.contains("devious")) {
            message = Component.m_237115_("trnightmare.marie.eat.cursed")
                    .m_130940_(ChatFormatting.DARK_RED);
        } else if (player.m_217043_().m_188501_() < 0.25f) {
            int commentIndex = player.m_217043_().m_188503_(2);
            message = Component.m_237115_("trnightmare.marie.snark.eating." + commentIndex)
                    .m_130940_(ChatFormatting.YELLOW);
        }

        // message is still null when no branch matched, and this check then skips storing
        // anything.
        if (message != null) {
            String componentJson = Component.Serializer.m_130703_(message);
            skillData.m_128359_("manasMessage", componentJson);
            skillData.m_128379_("manasMessageReady", true);

            if (player.m_9236_().f_46443_) {
                try {
                    ManasSkillHandler.displayMessage(player, (MutableComponent) message);
                    skillData.m_128379_("manasMessageReady", false);
                } catch (Exception e) {
                    skillData.m_128379_("manasMessageReady", false);
                }
            }
        }
    }

    @Override
    public void onDeath(Player player, DamageSource source,
                                    ManasSkillInstance manasSkill, CompoundTag skillData) {
        // The death message is stored unconditionally and shown at once only when f_46443_ is
        // true. Otherwise it waits for onTick.
        Component message = Component.m_237115_("trnightmare.marie.snark.death")
                .m_130940_(ChatFormatting.RED);

        String componentJson = Component.Serializer.m_130703_(message);
        skillData.m_128359_("manasMessage", componentJson);
        skillData.m_128379_("manasMessageReady", true);

        if (player.m_9236_().f_46443_) {
            try {
                ManasSkillHandler.displayMessage(player, (MutableComponent) message);
                skillData.m_128379_("manasMessageReady", false);
            } catch (Exception e) {
                skillData.m_128379_("manasMessageReady", false);
            }
        }
    }
}
