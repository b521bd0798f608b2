/*
 * Keeps the Dragon Slayer origin record in step with outside changes to dragon root skills, and
 * scales elemental dragon spell damage. registerArchitecturyHooks attaches two ManasCore
 * skill-event listeners, which handle only non-temporary dragon root skills on server players. The
 * unlock listener vets a new root skill against the origin rules, then either records it or
 * cancels it with a red reason. The remove listener queues a server task that forgets the element
 * once the root skill is really gone. The NeoForge incoming-damage handler runs at high priority
 * and multiplies damage from player-cast dragon spells by that player's progression multiplier.
 */
package com.github.ixrotro.trnightmare.feature.dragonslayer;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.tensura.damage.TensuraDamageSource;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Dragon Slayer hooks: root skill unlock and removal (via ManasCore's
 * skill events) keep the origin record in step, and elemental spell
 * damage is scaled by the attacker's Dragon Slayer multiplier.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class DragonSlayerEvents {
    private DragonSlayerEvents() {
    }

    public static void registerArchitecturyHooks() {
        // Unlocking a dragon root skill from outside: claim the element if it fits, otherwise refuse it.
        SkillEvents.UNLOCK_SKILL.register((instance, entity, msg) -> {
            DragonElement element = DragonElement.ofRootSkill(instance.getSkillId());
            if (element == null || instance.isTemporarySkill() || !(entity instanceof ServerPlayer sp)) {
                return EventResult.pass();
            }
            // DragonSlayerOrigin.teach saves the record before it grants the root skill. So if
            // that grant raises this event, knows is already true and the unlock passes without
            // being vetted again.
            if (DragonSlayerOrigin.knows(sp, element)) {
                return EventResult.pass(); // already known
            }
            // check only predicts and writes nothing. The Kinship source has no effect here
            // because the element is unknown at this point. On LEARNED, claimUnknown records the
            // element without setting any source flag.
            DragonSlayerOrigin.Result result = DragonSlayerOrigin.check(sp, element, DragonSlayerOrigin.Source.KINSHIP);
            if (result == DragonSlayerOrigin.Result.LEARNED) {
                DragonSlayerOrigin.claimUnknown(sp, element);
                return EventResult.pass();
            }
            DragonElement primary = DragonSlayerOrigin.primary(sp);
            SlayerCategory conflict = SlayerCategory.conflict(sp, SlayerCategory.DRAGON);
            // Picks the reason shown. A category conflict gives that category's refusal; UNWORTHY
            // and FULL get their own texts. Anything else, including UNPROVEN, gets the
            // incompatible text naming the current primary, or an empty component when there is
            // none.
            Component why = result == DragonSlayerOrigin.Result.CATEGORY && conflict != null
                    ? SlayerCategory.refusal(conflict, SlayerCategory.DRAGON)
                    : result == DragonSlayerOrigin.Result.UNWORTHY
                    ? Component.translatable("trnightmare.dragon_slayer.teach.unworthy", element.displayName())
                    : result == DragonSlayerOrigin.Result.FULL
                    ? Component.translatable("trnightmare.dragon_slayer.teach.full", element.displayName())
                    : Component.translatable("trnightmare.dragon_slayer.teach.incompatible",
                    primary == null ? Component.empty() : primary.displayName(), element.displayName());
            sp.sendSystemMessage(why.copy().withStyle(ChatFormatting.RED));
            // interruptFalse cancels the unlock, so the refused root skill is not granted.
            return EventResult.interruptFalse();
        });
        SkillEvents.REMOVE_SKILL.register((instance, entity, msg) -> {
            DragonElement element = DragonElement.ofRootSkill(instance.getSkillId());
            if (element == null || instance.isTemporarySkill() || !(entity instanceof ServerPlayer sp)) {
                return EventResult.pass();
            }
            // Check on the server queue whether the root skill is really gone before forgetting the element.
            MinecraftServer server = sp.getServer();
            if (server != null) {
                UUID uuid = sp.getUUID();
                ManasSkill herald = instance.getSkill();
                // The check waits for the queued task, since the skill may still be in the
                // player's storage while this event runs. The player is looked up again by UUID
                // because they may have left in the meantime.
                server.tell(new TickTask(server.getTickCount(), () -> {
                    ServerPlayer back = server.getPlayerList().getPlayer(uuid);
                    if (back != null && SkillAPI.getSkillsFrom(back).getSkill(herald).isEmpty()) {
                        DragonSlayerOrigin.forget(back, element);
                    }
                }));
            }
            return EventResult.pass();
        });
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // Elemental dragon spells cast by a player are scaled by that player's multiplier.
        if (event.getSource() instanceof TensuraDamageSource tds
                && event.getSource().getEntity() instanceof Player sp) {
            ManasSkillInstance instance = tds.tensura$getAbilityInstance();
            if (instance == null) {
                return; // not ability damage
            }
            DragonElement element = DragonElement.ofSpell(instance.getSkillId());
            if (element == null) {
                return;
            }
            double mult = DragonSlayerProgression.damageMultiplier(sp, element);
            // A multiplier of exactly 1.0 leaves the amount alone; for example, 10 damage with a
            // 1.5 multiplier becomes 15.
            if (mult != 1.0) {
                event.setAmount((float) (event.getAmount() * mult));
            }
        }
    }

}
