/*
 * Sends trnightmare.hubris.* messages from tick, kill, eat, block-break and death events, and pays
 * an EP reward for sustained block breaking. Messages pass through skillData: the serialized
 * component goes under "manasMessage" and "manasMessageReady" is set. The handler then shows the
 * message at once when player.m_9236_().f_46443_ is true, or onTick shows it on a later tick where
 * that holds. Several translation keys end in an index drawn from m_188503_, so language entries
 * must exist for every index that call can yield. Besides the message pair, only the counter
 * "fatherBlocksBroken" is kept in skillData.
 */
package com.github.ixrotro.trnightmare.main.manas;

import com.github.ixrotro.trnightmare.capability.IManasData;
import com.github.ixrotro.trnightmare.handler.ManasSkillHandler;
import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.tensura.capability.ep.TensuraEPCapability;
import com.github.manasmods.tensura.event.UpdateEPEvent;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

public class HubrisManas implements IManasData {

    @Override
    public void onTick(Player player, ManasSkillInstance manasSkill, CompoundTag skillData) {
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

        // Occasional arrogant commentary (0.5% chance per tick)
        if (player.m_217043_().m_188501_() < 0.005f) {
            // The random index is appended directly to the key, giving
            // trnightmare.hubris.idle.<index>. Because this runs after the pending check, the idle
            // line is only queued and shows on a later tick.
            int msgIndex = player.m_217043_().m_188503_(3);
            Component message = Component.m_237115_("trnightmare.hubris.idle." + msgIndex)
                    .m_130940_(ChatFormatting.DARK_PURPLE);

            String componentJson = Component.Serializer.m_130703_(message);
            skillData.m_128359_("manasMessage", componentJson);
            skillData.m_128379_("manasMessageReady", true);
        }
    }

    @Override
    public void onEntityKill(Player player, LivingEntity victim, ManasSkillInstance manasSkill,
                                         CompoundTag skillData, UpdateEPEvent epEvent) {
        // Each branch below either assigns message or returns, so it is always set before
        // serialization.
        Component message;

        if (victim instanceof Player) {
            // Always comment on player kills
            message = Component.m_237115_("trnightmare.hubris.kill.player")
                    .m_130940_(ChatFormatting.GOLD);
        } else {
            // Comment on mob kills (40% chance)
            if (player.m_217043_().m_188501_() >= 0.4f) return;

            int msgIndex = player.m_217043_().m_188503_(2);
            message = Component.m_237115_("trnightmare.hubris.kill.mob." + msgIndex)
                    .m_130940_(ChatFormatting.GRAY);
        }

        String componentJson = Component.Serializer.m_130703_(message);
        skillData.m_128359_("manasMessage", componentJson);
        skillData.m_128379_("manasMessageReady", true);

        // The flag is set before this attempt so that a failed or skipped immediate display falls
        // back to onTick.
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
        // Check for divine provisions (enchanted golden apple)
        String itemId = ForgeRegistries.ITEMS.getKey(eaten.m_41720_()).toString();
        Component message;

        if (itemId.equals("minecraft:enchanted_golden_apple")) {
            // Divine nourishment - always comment
            message = Component.m_237115_("trnightmare.hubris.eat.divine")
                    .m_130940_(ChatFormatting.GOLD);
        } else {
            // Lowly food - 30% chance to comment
            if (player.m_217043_().m_188501_() >= 0.3f) return;

            int msgIndex = player.m_217043_().m_188503_(2);
            message = Component.m_237115_("trnightmare.hubris.eat.lowly." + msgIndex)
                    .m_130940_(ChatFormatting.DARK_GRAY);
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
    public void onBlockBreak(Player player, BlockPos pos, BlockState state,
                                         ManasSkillInstance manasSkill, CompoundTag skillData) {
        // Track blocks broken
        int blocksBroken = skillData.m_128451_("fatherBlocksBroken") + 1;
        skillData.m_128405_("fatherBlocksBroken", blocksBroken);

        // Milestone reward at 10,000 blocks
        if (blocksBroken >= 10000) {
            skillData.m_128405_("fatherBlocksBroken", 0); // Reset counter

            player.getCapability(TensuraEPCapability.CAPABILITY).ifPresent(epCap -> {
                // The new EP is the value read by getEP plus 5000. For example, 12000 becomes
                // 17000.
                double currentEP = epCap.getEP();
                // Reward: 5000 EP
                epCap.setEP(player, currentEP + 5000.0);

                Component message = Component.m_237115_("trnightmare.hubris.reward.blocks")
                        .m_130940_(ChatFormatting.GOLD);

                String componentJson = Component.Serializer.m_130703_(message);
                skillData.m_128359_("manasMessage", componentJson);
                skillData.m_128379_("manasMessageReady", true);

                // The reward message and the m_7292_ call run inside the lambda, so neither
                // happens when the capability is absent.
                if (player.m_9236_().f_46443_) {
                    try {
                        ManasSkillHandler.displayMessage(player, (MutableComponent) message);
                        skillData.m_128379_("manasMessageReady", false);
                    } catch (Exception e) {
                        skillData.m_128379_("manasMessageReady", false);
                    }
                }

                // Haste effect
                player.m_7292_(new MobEffectInstance(MobEffects.f_19598_, 600, 1));
            });
        }

        // Occasional comment on breaking (15% chance)
        if (player.m_217043_().m_188501_() < 0.15f) {
            Component message = Component.m_237115_("trnightmare.hubris.blockbreak")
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
    public void onDeath(Player player, DamageSource source,
                                    ManasSkillInstance manasSkill, CompoundTag skillData) {
        // The death message is stored without a roll. It is then shown immediately or left for
        // onTick, like the other handlers.
        Component message = Component.m_237115_("trnightmare.hubris.death")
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
