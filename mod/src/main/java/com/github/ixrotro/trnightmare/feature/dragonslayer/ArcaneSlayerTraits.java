package com.github.ixrotro.trnightmare.feature.dragonslayer;

import com.github.ixrotro.trnightmare.ability.magic.slayer.SlayerArts;
import com.github.ixrotro.trnightmare.config.mechanic.ArcaneSlayerConfig;
import com.github.ixrotro.trnightmare.entity.angel.AbstractAngelLineEntity;
import com.github.ixrotro.trnightmare.entity.angel.AbstractTrAngelEntity;
import com.github.ixrotro.trnightmare.registry.ArcaneSlayerRegistry;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.tensura.data.TensuraEntityTags;
import io.github.manasmods.tensura.storage.Alignment;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Arcane Slayer hooks.
 *
 * <ul>
 *   <li><b>Damage bonus</b> — god slayers deal extra damage to divine targets; devil slayers to
 *       demonic targets. Config-driven via {@link ArcaneSlayerConfig}. Stacks when both conditions hold.</li>
 *   <li><b>Tome drops</b> — whitelisted mobs killed by a player drop a <em>random god</em> tome or the
 *       Ice Devil tome, at a config-driven chance.</li>
 *   <li><b>Freeze</b> — frozen entities can't heal ({@link SlayerArts#frozen(LivingEntity)}).</li>
 *   <li><b>Classification</b> — divine / demonic by config id lists, entity type or tag, id path,
 *       existence status, or the skills the entity holds.</li>
 * </ul>
 *
 * <p><b>Enablement per category:</b> each block has an {@code enabled} switch, and the bonuses are
 * additionally gated on the attacker <em>carrying the matching slayer skill</em> — God for divine,
 * Devil for demonic.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class ArcaneSlayerTraits {

    private ArcaneSlayerTraits() {}

    /** God elements a god tome drop picks from. */
    private static final ArcaneSlayerElement[] GODS = {
            ArcaneSlayerElement.FIRE_GOD, ArcaneSlayerElement.LIGHTNING_GOD, ArcaneSlayerElement.SKY_GOD
    };

    /** Blocks unlocking an arcane slayer root skill when the player's origin check refuses it. */
    public static void registerArchitecturyHooks() {
        SkillEvents.UNLOCK_SKILL.register((instance, entity, message) -> {
            ArcaneSlayerElement element = ArcaneSlayerElement.ofRootSkill(instance.getSkillId());
            // Everything except a permanent root skill being unlocked by a server player passes
            // through unchecked.
            if (element == null || instance.isTemporarySkill() || !(entity instanceof ServerPlayer player)) {
                return EventResult.pass();
            }
            ArcaneSlayerOrigin.Result result = ArcaneSlayerOrigin.check(player, element);
            // Only LEARNED and ALREADY let the unlock go ahead. Any other result sends the red
            // refusal, and interruptFalse cancels the unlock.
            if (result != ArcaneSlayerOrigin.Result.LEARNED && result != ArcaneSlayerOrigin.Result.ALREADY) {
                player.sendSystemMessage(ArcaneSlayerOrigin.refusal(player, element, result).copy()
                        .withStyle(ChatFormatting.RED));
                return EventResult.interruptFalse();
            }
            return EventResult.pass();
        });
    }

    // ── Eligibility gate ────────────────────────────────────────────────

    /** Returns whether the entity ID is in the list. */
    private static boolean listed(@Nullable List<String> list, String id) {
        if (list == null || list.isEmpty()) return false;
        // Null entries are skipped and entries are trimmed. The match is exact and case-sensitive
        // against the full "namespace:path" id.
        for (String s : list) if (s != null && id.equals(s.trim())) return true;
        return false;
    }

    /** Is the entity a divine being? ID list, or derived from skills it holds. */
    public static boolean isDivine(LivingEntity entity) {
        ArcaneSlayerConfig.Divine cfg = ArcaneSlayerConfig.get().Divine;
        ResourceLocation typeId = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        // Checks run cheapest first, and the first hit wins. The config list and class checks come
        // before the storage lookup and the skill scan.
        if (listed(cfg.extraDivine, typeId.toString())) return true;
        if (entity instanceof AbstractTrAngelEntity || entity instanceof AbstractAngelLineEntity) return true;
        String path = typeId.getPath();
        // This is a substring match on the path, so any type whose path merely contains "angel" or
        // "seraph" counts as divine.
        if (path.contains("angel") || path.contains("seraph")) return true;
        IExistence storage = TensuraStorages.getExistenceFrom(entity);
        if (storage != null) {
            if (storage.getAlignment() == Alignment.HOLY) return true;
            // Heroes count only when the config switch is on. A HOLY alignment counts regardless.
            if (cfg.heroesAreDivine && (storage.isHeroEgg() || storage.isTrueHero())) return true;
        }
        // This is the most expensive check, so it only runs when nothing above matched.
        return holdsAny(entity, cfg.godClassSkills);
    }

    /** Is the entity demonic? ID list, the daemon tag, the id path, majin alignment or demon-lord status. */
    public static boolean isDemonic(LivingEntity entity) {
        ArcaneSlayerConfig.Demonic cfg = ArcaneSlayerConfig.get().Demonic;
        ResourceLocation typeId = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        if (listed(cfg.extraDemonic, typeId.toString())) return true;
        if (entity.getType().is(TensuraEntityTags.DAEMONS)) return true;
        String path = typeId.getPath();
        // This is a substring match. "daemon" is listed separately because it does not contain
        // "demon".
        if (path.contains("daemon") || path.contains("demon") || path.contains("devil")
                || path.contains("fiend") || path.contains("satan")) return true;
        IExistence storage = TensuraStorages.getExistenceFrom(entity);
        // Without existence storage, only the id, tag and path checks above can mark the entity as
        // demonic.
        if (storage == null) return false;
        if (cfg.majinCountsAsDemonic && storage.getAlignment() == Alignment.MAJIN) return true;
        return cfg.demonLordsAreDemonic && (storage.isDemonLordSeed() || storage.isTrueDemonLord());
    }

    /**
     * Whether {@code entity} holds any skill whose registry id is in {@code ids}.
     * Resolved through the mana skill registry, so it works for any (modded) skill an operator names.
     */
    private static boolean holdsAny(LivingEntity entity, @Nullable List<String> ids) {
        if (ids == null || ids.isEmpty()) return false;
        for (String raw : ids) {
            // Null, blank or unparseable entries give a null id and are skipped. So are ids that
            // are not registered.
            ResourceLocation id = raw == null ? null : ResourceLocation.tryParse(raw.trim());
            ManasSkill skill = id == null ? null : SkillAPI.getSkillRegistry().get(id);
            if (skill != null && SkillAPI.getSkillsFrom(entity).getSkill(skill).isPresent()) return true;
        }
        return false;
    }

    // ── Damage bonus ────────────────────────────────────────────────────

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity target = event.getEntity();
        // Zero or negative damage is left alone.
        if (target.level().isClientSide() || event.getAmount() <= 0) return;
        if (!(event.getSource().getEntity() instanceof LivingEntity attacker)) return;
        // Self-inflicted damage never gets a bonus.
        if (attacker == target) return;

        ArcaneSlayerConfig cfg = ArcaneSlayerConfig.get();
        double multiplier = 1.0;
        // Each category bonus only when ENABLED + the attacker carries that category's slayer skill.
        if (cfg.Divine.enabled && ArcaneSlayerOrigin.hasCategory(attacker, SlayerCategory.GOD) && isDivine(target)) {
            // A negative bonus is clamped to 0, so the multiplier never drops below 1. Bonuses
            // multiply together: divine 0.5 and demonic 0.25 on a target that is both give 1.5 ×
            // 1.25 = 1.875, so 10 damage becomes 18.75.
            multiplier *= 1.0 + Math.max(0.0, cfg.Divine.damageBonus);
        }
        if (cfg.Demonic.enabled && ArcaneSlayerOrigin.hasCategory(attacker, SlayerCategory.DEVIL) && isDemonic(target)) {
            multiplier *= 1.0 + Math.max(0.0, cfg.Demonic.damageBonus);
        }
        // The amount is only written back when at least one bonus applied.
        if (multiplier != 1.0) event.setAmount((float) (event.getAmount() * multiplier));
    }

    // ── Freeze blocks regeneration (heal event) ─────────────────────────

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onHeal(LivingHealEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.level().isClientSide()) return;
        // HIGH priority lets the cancel run before normal-priority heal listeners.
        if (ArcaneSlayerConfig.get().Demonic.freezeBlocksHealing && SlayerArts.frozen(entity)) event.setCanceled(true);
    }

    // ── Tome drops (god + devil tomes) ──────────────────────────────────

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        // At LOWEST priority this sees cancellations from every other listener, so a cancelled
        // death drops nothing. Dead players never drop tomes.
        if (event.isCanceled() || dead.level().isClientSide() || dead instanceof ServerPlayer) return;

        Entity causer = event.getSource().getEntity();
        // When the direct source is not a player, the entity credited with the kill is used
        // instead.
        if (!(causer instanceof ServerPlayer)) causer = dead.getKillCredit();
        if (!(causer instanceof ServerPlayer)) return;

        ArcaneSlayerConfig.Drops cfg = ArcaneSlayerConfig.get().Drops;
        String deadId = BuiltInRegistries.ENTITY_TYPE
                .getKey(dead.getType()).toString();

        // God tome — a random god at the configured chance, when the killed mob is whitelisted.
        if (listed(cfg.godTomeDroppers, deadId) && dead.getRandom().nextDouble() < cfg.godTomeChance) {
            // Each god has a 1-in-3 chance.
            ArcaneSlayerElement god = GODS[dead.getRandom().nextInt(GODS.length)];
            dead.spawnAtLocation(new ItemStack(ArcaneSlayerRegistry.TOMES.get(god).get()), 1.0F);
        }
        // Ice Devil tome.
        if (listed(cfg.devilTomeDroppers, deadId) && dead.getRandom().nextDouble() < cfg.devilTomeChance) {
            dead.spawnAtLocation(new ItemStack(
                    ArcaneSlayerRegistry.TOMES.get(ArcaneSlayerElement.ICE_DEVIL).get()), 1.0F);
        }
    }

    // ── Behavioural advancements ────────────────────────────────────────

    /** Awards the god / devil slayer advancement to players holding an arcane slayer element. */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (player.tickCount % 40 != 7 || !player.isAlive()) return; // staggered, ~2s

        ArcaneSlayerElement primary = ArcaneSlayerOrigin.element(player);
        if (primary == null) return;

        // Every category other than GOD maps to the devil slayer advancement.
        String advancement = primary.category() == SlayerCategory.GOD
                ? DragonSlayerAdvancements.GOD_SLAYER
                : DragonSlayerAdvancements.DEVIL_SLAYER;
        // has() reports an advancement that isn't loaded as done, so nothing is awarded in that
        // case.
        if (DragonSlayerAdvancements.has(player, advancement)) return;
        DragonSlayerAdvancements.award(player, advancement);
    }
}
