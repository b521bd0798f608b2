/*
 * Combines chanting casters into a single stronger spell. A chanting entity registers itself
 * through chanting(), which stores its latest state with the game time in the shared CHANTS map;
 * entries older than STALE_TICKS are ignored, so a chant stays usable only while it keeps being
 * re-registered. When a caster's spell fires, gather() takes recent nearby player chants as
 * partners, consumes them, adds offensive-capable subordinates for offensive designs, and scales
 * the spell's power by the summed, capped bonus. stop() and server shutdown remove entries.
 */
package com.github.ixrotro.trnightmare.feature.spellcraft;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareSpellcraftConfig;
import com.github.ixrotro.trnightmare.network.play2client.SpellcraftFxPayload;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

@EventBusSubscriber(modid = "trnightmare")
public final class SpellUnison {

    /**
     * A chant counts only if refreshed within the last two game ticks: seen at 100 is still valid
     * at 102, but not at 103.
     */
    private static final long STALE_TICKS = 2L;

    private static final float PARTNER_COST = 0.5F;
    private static final double SUBORDINATE_COST = 0.25;
    private static final int MAX_SUBORDINATES = 3;
    /**
     * Caps the summed bonus, so power is at most multiplied by 3.0.
     */
    private static final double MAX_BONUS = 2.0;

    private record Chant(ServerLevel level, LivingEntity entity, ManasSkillInstance instance,
                         int mode, SpellDesign design, CompiledSpell spell, long seen) {
    }

    /**
     * One entry per entity UUID; a newer chant replaces the older one.
     */
    private static final Map<UUID, Chant> CHANTS = new HashMap<>();

    private SpellUnison() {
    }

    public static void chanting(ServerLevel level, LivingEntity entity, ManasSkillInstance instance,
                                int mode, SpellDesign design, CompiledSpell spell) {
        // Channelled spells are never recorded, so they can never be found as partners.
        if (spell.channel > 0) {
            return;
        }
        CHANTS.put(entity.getUUID(), new Chant(level, entity, instance, mode, design, spell, level.getGameTime()));
    }

    public static void stop(LivingEntity entity) {
        CHANTS.remove(entity.getUUID());
    }

    /**
     * Returns every other entity's chant that is in the same level, fresh, alive, within the
     * configured radius (at least 1 block, compared squared), a player, and not blocked by
     * cooldown.
     */
    private static List<Chant> partners(ServerLevel level, LivingEntity entity) {
        NightmareSpellcraftConfig cfg = NightmareSpellcraftConfig.get();
        long now = level.getGameTime();
        double reach = Math.max(1.0, cfg.unisonRadius);
        List<Chant> out = new ArrayList<>();
        for (Chant chant : CHANTS.values()) {
            if (chant.entity() == entity) {
                continue;
            }
            if (chant.level() != level || now - chant.seen() > STALE_TICKS) {
                continue;
            }
            if (!chant.entity().isAlive()
                    || chant.entity().distanceToSqr(entity) > reach * reach) {
                continue;
            }

            if (!(chant.entity() instanceof Player)) {
                continue;
            }

            if (chant.instance().onCoolDown(chant.mode()) && !chant.instance().canIgnoreCoolDown(chant.entity(), chant.mode())) {
                continue;
            }
            out.add(chant);
        }
        return out;
    }

    /**
     * Counts eligible partners without consuming any of them.
     */
    public static int waiting(ServerLevel level, LivingEntity entity) {
        return partners(level, entity).size();
    }

    public static void gather(ServerLevel level, LivingEntity entity, SpellDesign design, CompiledSpell spell) {
        NightmareSpellcraftConfig cfg = NightmareSpellcraftConfig.get();
        Vec3 chest = entity.getBoundingBox().getCenter();

        double bonus = 0.0;
        int joined = 0;
        // A negative config value becomes zero, which admits no partners but still allows
        // subordinates.
        int limit = Math.max(0, cfg.unisonPartners);
        for (Chant chant : partners(level, entity)) {
            if (joined >= limit) {
                break;
            }

            // A partner that lacks energy is skipped without being removed or counted, so a later
            // partner can still fill the slot.
            if (EnergyHelper.isOutOfEnergy(chant.entity(), chant.instance(),
                    chant.mode(), PARTNER_COST)) {
                continue;
            }

            // Removing the chant first keeps this partner from being gathered again by another
            // caster; the partner then pays the cooldown of its own spell.
            CHANTS.remove(chant.entity().getUUID());
            chant.instance().setCoolDown(chant.spell().cooldownSeconds(), chant.mode());
            chant.entity().swing(InteractionHand.MAIN_HAND, true);
            link(level, chant.entity(), chest, design);
            bonus += cfg.unisonBonus;
            joined++;

            // A resonance matches the two elements in either order and is applied once per
            // matching partner, so two partners with the same pairing apply it twice.
            for (SpellResonance resonance : SpellResonance.values()) {
                if (resonance.first() == design.element && resonance.second() == chant.design().element
                        || resonance.second() == design.element && resonance.first() == chant.design().element) {
                    resonance.apply(spell);
                }
            }

            credit(chant.entity());
        }

        int helpers = 0;
        // Subordinates are searched in a box grown by the radius, not the sphere used for
        // partners.
        for (Mob mob : level.getEntitiesOfClass(Mob.class,
                entity.getBoundingBox().inflate(Math.max(1.0, cfg.unisonRadius)),
                found -> found.isAlive()
                        && SubordinateHelper.isSubordinate(entity, found)
                        && SpellSubordinates.knowsOffensive(found))) {
            if (helpers >= MAX_SUBORDINATES) {
                break;
            }
            // For any non-offensive design this ends the loop at the first candidate, so no
            // subordinates join.
            if (design.type != SpellType.OFFENSIVE) {
                break;
            }
            // The energy check uses a quarter of the spell's cost; a spell costing 40 checks for
            // 10.
            if (EnergyHelper.isOutOfEnergy(mob, 0.0, spell.cost * SUBORDINATE_COST)) {
                continue;
            }
            link(level, mob, chest, design);
            bonus += cfg.unisonSubordinateBonus;
            helpers++;
        }
        // With no partners and no subordinates the spell is left untouched: no power change, no
        // discovery, no sound.
        if (joined + helpers == 0) {
            return;
        }

        // Example: three partners at unisonBonus 0.5 give 1.5, plus two subordinates at 0.3 give
        // 2.1, which is capped to 2.0, so power is tripled and the message shows 200.
        bonus = Math.min(MAX_BONUS, bonus);
        spell.power *= (float) (1.0 + bonus);

        credit(entity);

        level.playSound(null, chest.x, chest.y, chest.z, SoundEvents.BEACON_POWER_SELECT,
                SoundSource.PLAYERS, 2.0F, 1.3F);
        if (entity instanceof Player player) {
            player.displayClientMessage(
                    Component.translatable("trnightmare.spellcraft.unison.done",
                            joined + helpers, Math.round(bonus * 100)).withStyle(ChatFormatting.GOLD),
                    true);
        }
    }

    /**
     * Sends the link effect from the helper's centre to the caster's chest point, tagged with the
     * caster's design look.
     */
    private static void link(ServerLevel level, LivingEntity from, Vec3 to, SpellDesign design) {
        SpellcraftFxPayload.send(level, to, new SpellcraftFxPayload(
                1, from.getId(),
                from.getBoundingBox().getCenter(), to, 0.35F, 14,
                design.lookTag(), from.getId()));
    }

    /**
     * Only server players gain progress: the "unison" discovery is recorded, the data is saved,
     * and then only newly found entries collected in fresh are announced.
     */
    private static void credit(LivingEntity entity) {
        if (!(entity instanceof ServerPlayer player)) {
            return;
        }
        SpellcraftData data = SpellcraftData.get(player);
        List<String> fresh = new ArrayList<>();
        SpellProgression.discover(data, "unison", fresh);
        data.save(player);
        SpellProgression.announce(player, fresh);
    }

    /**
     * Clearing drops entries that hold levels and entities from the stopped server, so they cannot
     * be matched when a later server starts in the same process.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        CHANTS.clear();
    }
}
