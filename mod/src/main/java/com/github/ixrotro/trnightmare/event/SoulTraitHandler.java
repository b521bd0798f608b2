package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.ability.NightmareElemental;
import com.github.ixrotro.trnightmare.ability.skill.intrinsic.humansoul.HumanSoulHelper;
import com.github.ixrotro.trnightmare.capability.ISoulData;
import com.github.ixrotro.trnightmare.capability.NightmarePlayerCapability;
import com.github.ixrotro.trnightmare.capability.SoulCapabilityProvider;
import com.github.ixrotro.trnightmare.capability.SoulTrait;
import com.github.ixrotro.trnightmare.race.extendedraces.elementalsouloni.ElementalSoulGuard;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;
import com.github.ixrotro.trnightmare.util.SoulSkillGrants;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.item.weapon.SimpleScytheItem;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Applies the effects of the player's soul trait (ISoulData.getSoulTrait()):
 *   - Esper / Psychic Mind: learning/mastery bonuses, extra learning points, kept free of
 *     Mind Control, Fear and Insanity
 *   - Absurd Calculative / Godly Calculations: learning/mastery bonuses, extra learning points
 *   - Physically Gifted / Total Physical Power: +4 attack damage, fewer learning points;
 *     Total Physical Power also boosts aura regeneration
 *   - Dishonored One / Strongest in History: regenerates magicule up to 5.25x / 6.5x max and
 *     is immune to Magicule Poison
 *   - Honored One / Strongest of Today: regenerates magicule up to 99% of max, -80% magic cost;
 *     Strongest of Today also gets +100 dodge negate chance
 *   - Cookie Lover: +10 damage with scythes; buffs from eating cookies
 *   - Lucky / Fortunate: Luck effect; Fortunate also gets +50 dodge negate chance
 *   - Dulled Ego: Anti Skill while no sin skill is known
 *   - Evil: cannot enter a Harvest Festival
 *   - Null: cannot be plundered or analytically appraised
 */
@EventBusSubscriber(modid = "trnightmare")
public final class SoulTraitHandler {

    // Persistent attribute-modifier ids (one slot each so we can swap/clear cleanly).
    private static final ResourceLocation TRAIT_ESPER_LEARN =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "soul_trait_esper_learn");
    private static final ResourceLocation TRAIT_ESPER_MASTER =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "soul_trait_esper_master");
    private static final ResourceLocation TRAIT_ABSURD_LEARN =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "soul_trait_absurd_learn");
    private static final ResourceLocation TRAIT_ABSURD_MASTER =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "soul_trait_absurd_master");
    private static final ResourceLocation TRAIT_PHYSICAL_ATK =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "soul_trait_physical_atk");
    private static final ResourceLocation TRAIT_PHYSICAL_MASTER =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "soul_trait_physical_master_penalty");
    private static final ResourceLocation TRAIT_DISHONORED_MP =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "soul_trait_dishonored_mp");
    private static final ResourceLocation TRAIT_HONORED_MP =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "soul_trait_honored_mp");
    private static final ResourceLocation TRAIT_STRONGEST_TODAY_DODGE_IGNORE =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "soul_trait_strongest_today_dodge_ignore");
    private static final ResourceLocation TRAIT_TOTAL_PHYSICAL_AURA_REGEN =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "soul_trait_total_physical_aura_regen");
    private static final ResourceLocation TRAIT_FORTUNATE_DODGE_NEGATE =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "soul_trait_fortunate_dodge_negate");
    private static final ResourceLocation DULLED_EGO_ANTI_SKILL =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "dulled_ego_anti_skill");
    private static final ResourceLocation ANTI_SKILL_ID =
            ResourceLocation.fromNamespaceAndPath("tensura", "anti_skill");

    private static final List<ResourceLocation> SIN_SKILL_IDS = List.of(
            ResourceLocation.fromNamespaceAndPath("tensura", "predator"),
            ResourceLocation.fromNamespaceAndPath("tensura", "starved"),
            ResourceLocation.fromNamespaceAndPath("tensura", "gluttony"),
            ResourceLocation.fromNamespaceAndPath("trnightmare", "beelzebuth"),
            ResourceLocation.fromNamespaceAndPath("trnightmare", "azathoth"),
            ResourceLocation.fromNamespaceAndPath("tensura", "greed"),
            ResourceLocation.fromNamespaceAndPath("trnightmare", "mammon"),
            ResourceLocation.fromNamespaceAndPath("tensura", "lust"),
            ResourceLocation.fromNamespaceAndPath("trnightmare", "asmodeus"),
            ResourceLocation.fromNamespaceAndPath("tensura", "pride"),
            ResourceLocation.fromNamespaceAndPath("trnightmare", "lucifer"),
            ResourceLocation.fromNamespaceAndPath("trnightmare", "nodens"),
            ResourceLocation.fromNamespaceAndPath("tensura", "sloth"),
            ResourceLocation.fromNamespaceAndPath("trnightmare", "belphegor"),
            ResourceLocation.fromNamespaceAndPath("trnightmare", "astaroth"),
            ResourceLocation.fromNamespaceAndPath("tensura", "envy"),
            ResourceLocation.fromNamespaceAndPath("trnightmare", "leviathan"),
            ResourceLocation.fromNamespaceAndPath("tensura", "wrath"),
            ResourceLocation.fromNamespaceAndPath("trnightmare", "satanael")
    );

    private SoulTraitHandler() {}

    /**
     * Registers the Architectury hooks on Tensura's skill-learning, harvest-festival and
     * skill-plunder events.
     */
    public static void registerArchitecturyHooks() {
        // Per-trait adjustment of the learning points granted through SKILL_LEARNING.
        TensuraSkillEvents.SKILL_LEARNING.register((instance, entity, mode, requirementPoint, point) -> {
            // Soul traits are exclusive, so at most one of these branches changes the points.
            // Esper and Psychic Mind both add 8, Absurd Calculative adds 16 and Godly Calculations
            // 20. The two physical traits subtract 2 but never go below 0, so 1.5 points become
            // 0.0.
            if (entity instanceof Player p && ISoulData.get(p).getSoulTrait() == SoulTrait.ESPER) {
                point.set(point.get() + 8.0);
            }
            if (entity instanceof Player p && ISoulData.get(p).getSoulTrait() == SoulTrait.PSYCHIC_MIND) {
                point.set(point.get() + 8.0);
            }
            if (entity instanceof Player p && ISoulData.get(p).getSoulTrait() == SoulTrait.ABSURD_CALCULATIVE) {
                point.set(point.get() + 16.0);
            }
            if (entity instanceof Player p && ISoulData.get(p).getSoulTrait() == SoulTrait.GODLY_CALCULATIONS) {
                point.set(point.get() + 20.0);
            }
            if (entity instanceof Player p && ISoulData.get(p).getSoulTrait() == SoulTrait.PHYSICALLY_GIFTED) {
                point.set(Math.max(0.0, point.get() - 2.0));
            }
            if (entity instanceof Player p && ISoulData.get(p).getSoulTrait() == SoulTrait.TOTAL_PHYSICAL_POWER) {
                point.set(Math.max(0.0, point.get() - 2.0));
            }
            return dev.architectury.event.EventResult.pass();
        });

        // Evil: forbidden to enter a Harvest Festival.
        TensuraEntityEvents.ENTER_HARVEST_FESTIVAL_EVENT.register((entity, other, forced) -> {
            // interruptFalse stops the entry; every other entity or trait passes through
            // unchanged.
            if (entity instanceof net.minecraft.server.level.ServerPlayer sp
                    && ISoulData.get(sp).getSoulTrait() == SoulTrait.EVIL) {
                return dev.architectury.event.EventResult.interruptFalse();
            }
            return dev.architectury.event.EventResult.pass();
        });

        // Null: skills cannot be plundered from it.
        TensuraSkillEvents.SKILL_PLUNDER.register((target, owner, steal, skillHolder) -> {
            // Only the plundered target's trait is checked; the owner's trait plays no part.
            if (target instanceof LivingEntity le
                    && ISoulData.get(le).getSoulTrait() == SoulTrait.NULL) {
                return dev.architectury.event.EventResult.interruptFalse();
            }
            return dev.architectury.event.EventResult.pass();
        });
    }

    // ── Login / respawn: (re)apply persistent passives ────────────────────────────────────

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Passives are attribute modifiers on the server-side player, so the client copy is
        // skipped.
        if (event.getEntity().level().isClientSide() || !(event.getEntity() instanceof ServerPlayer sp)) return;
        refreshTraitPassives(sp);
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            refreshTraitPassives(sp);
        }
    }

    // ── Tick upkeep ───────────────────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onTick(PlayerTickEvent.Post event) {
        // Both cleanses below run every tick. Everything after the 20-tick gate runs once per
        // second.
        if (event.getEntity().level().isClientSide() || !(event.getEntity() instanceof ServerPlayer sp)) return;
        // The trait is read before tryEvolveSoulTrait, so a trait evolved this second only affects
        // regeneration and Luck from the next second. refreshTraitPassives reads the trait again
        // and sees the new one at once.
        SoulTrait trait = ISoulData.get(sp).getSoulTrait();

        // Esper / Psychic Mind: continuously cleanse mind-affecting effects.
        if (trait == SoulTrait.ESPER || trait == SoulTrait.PSYCHIC_MIND) {
            cleanseEsper(sp);
        }
        // Dishonored One / Strongest in History: kept continuously free of Magicule Poison.
        if (hasMagiculePoisonImmunity(trait)) {
            // This clears Magicule Poison that is already present, for example one applied before
            // the trait was gained. onEffectApplicable blocks new applications.
            sp.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.MAGICULE_POISON));
        }

        // tickCount % 20 limits the rest to once per second, which is the unit the regeneration
        // rates are given in.
        if (sp.tickCount % 20 != 0) return;

        ElementalSoulGuard.maybeUnlockSoulIdentity(sp);

        // Evolve the soul trait silently once its awakening costs are met.
        tryEvolveSoulTrait(sp, false);

        // Honored One / Strongest of Today regenerate magicule up to just below max.
        // Dishonored One / Strongest in History regenerate beyond the max.
        if (trait == SoulTrait.HONORED_ONE) tickHonoredMagiculeRegen(sp, 0.01);
        if (trait == SoulTrait.STRONGEST_OF_TODAY) tickHonoredMagiculeRegen(sp, 0.02);
        // Dulled Ego: Anti Skill as long as the player has no sin skill.
        if (trait == SoulTrait.DULLED_EGO) syncDulledEgoAntiSkill(sp);
        if (trait == SoulTrait.DISHONORED_ONE) tickDishonoredMagiculeRegen(sp, 5.25);
        if (trait == SoulTrait.STRONGEST_IN_HISTORY) tickDishonoredMagiculeRegen(sp, 6.5);

        // Lucky / Fortunate: keep a Luck III effect refreshed.
        if (trait == SoulTrait.LUCKY || trait == SoulTrait.FORTUNATE) {
            // Amplifier 2 is Luck III. The 220-tick duration outlasts the 20-tick refresh, so the
            // effect never lapses between refreshes. It is ambient, with no particles and no icon.
            sp.addEffect(new MobEffectInstance(MobEffects.LUCK, 220, 2, true, false, false));
        }

        // Idempotent attribute upkeep straight off the capability.
        refreshTraitPassives(sp);
    }

    /** Regenerate gainRate x max magicule per second, up to 99% of max. */
    private static void tickHonoredMagiculeRegen(ServerPlayer sp, double gainRate) {
        // Example: max 1000 with gainRate 0.01 gives +10 per second, stopping at 990. At 985 the
        // result is clamped to 990. Strongest of Today uses 0.02, so +20 per second.
        double max = EnergyHelper.getMaxMagicule(sp);
        // A max of zero or less means there is nothing to scale from, and this also avoids a zero
        // cap.
        if (max <= 0) return;
        double cap = max * 0.99;
        IExistence ex = TensuraStorages.getExistenceFrom(sp);
        double current = ex.getMagicule();
        // A value already at or above 99%, including one above max, is left alone rather than
        // lowered.
        if (current >= cap) return;
        ex.setMagicule(Math.min(cap, current + max * gainRate));
        ex.markDirty();
    }

    /**
     * Regenerates 1% of max per second up to capMultiplier x max. Example: max 1000 with 5.25
     * gives +10 per second up to 5250. A value already above the cap is not reduced.
     */
    private static void tickDishonoredMagiculeRegen(ServerPlayer sp, double capMultiplier) {
        double max = EnergyHelper.getMaxMagicule(sp);
        if (max <= 0) return;
        IExistence ex = TensuraStorages.getExistenceFrom(sp);
        double current = ex.getMagicule();
        double cap = max * capMultiplier;
        if (current >= cap) return;
        ex.setMagicule(Math.min(cap, current + max * 0.01));
        ex.markDirty();
    }

    /** Strip Mind Control, Fear and Insanity and release any temporary owner. */
    private static void cleanseEsper(ServerPlayer sp) {
        sp.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.MIND_CONTROL));
        sp.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.FEAR));
        sp.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.INSANITY));
        var ex = TensuraStorages.getExistenceFrom(sp);
        // The owner is only written when one is set, so an unowned player causes no write.
        if (ex.getTemporaryOwner() != null) ex.setTemporaryOwner(null);
    }

    // ── Item use ──────────────────────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onEat(LivingEntityUseItemEvent.Finish event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;

        // Elder Essence: try to evolve the soul trait right away, with a message.
        if (event.getItem().is(com.github.ixrotro.trnightmare.registry.NightmareMobDrops.ELDER_ESSENCE.get())) {
            tryEvolveSoulTrait(sp, true);
        }

        // The trait is read after any evolution above, so the cookie check sees the new trait.
        SoulTrait trait = ISoulData.get(sp).getSoulTrait();
        if (trait != SoulTrait.COOKIE_LOVER) return;

        ItemStack stack = event.getItem();
        if (stack.is(Items.COOKIE)) {
            // Only a finished cookie counts. Saturation and Speed II last 800 ticks (40 s) and
            // Resistance II lasts 3600 ticks (3 min). Re-eating refreshes them.
            sp.addEffect(new MobEffectInstance(MobEffects.SATURATION, 800, 0, false, false, true));
            sp.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 800, 1, false, false, true));
            sp.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 3600, 1, false, false, true));
        }
    }

    @SubscribeEvent
    public static void onDamage(LivingIncomingDamageEvent event) {
        LivingEntity target = event.getEntity();

        // Cookie Lover: scythe hits deal flat +10.
        if (event.getSource().getEntity() instanceof ServerPlayer sp
                && ISoulData.get(sp).getSoulTrait() == SoulTrait.COOKIE_LOVER) {
            ItemStack held = sp.getMainHandItem();
            if (held.getItem() instanceof SimpleScytheItem) {
                event.setAmount(event.getAmount() + 10f);
            }
        }

        // Dishonored One / Strongest in History: never take Magicule Poison damage.
        if (target instanceof ServerPlayer sp) {
            if (hasMagiculePoisonImmunity(ISoulData.get(sp).getSoulTrait())
                    && event.getSource().is(TensuraDamageTypes.MAGICULE_POISON)) {
                // Cancelling drops the hit entirely, rather than reducing it to zero.
                event.setCanceled(true);
            }
        }
    }

    /** Magicule Poison immunity: the poison effect is never applied. */
    @SubscribeEvent
    public static void onEffectApplicable(MobEffectEvent.Applicable event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        var incoming = event.getEffectInstance();
        if (incoming == null) return;
        if (!hasMagiculePoisonImmunity(ISoulData.get(sp).getSoulTrait())) return;
        // DO_NOT_APPLY keeps the effect from ever landing. The per-tick removal covers any effect
        // that is already present.
        if (incoming.getEffect().equals(TensuraMobEffects.getReference(TensuraMobEffects.MAGICULE_POISON))) {
            event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
        }
    }

    // ── Grant hooks (call from assignment/grant sites) ────────────────────────────────────

    /**
     * Grants on assigning a trait: Holy -> Light manipulation, Evil -> Darkness manipulation
     * (each also sets the matching element), Time -> Space-Time Manipulation.
     */
    public static void applyTraitOnAssign(ServerPlayer sp, SoulTrait trait) {
        switch (trait) {
            case HOLY -> {
                NightmarePlayerCapability.getFrom(sp).ifPresent(cap -> cap.setElement(NightmareElemental.HOLY));
                grantManipulation(sp, io.github.manasmods.tensura.ability.magic.Element.LIGHT);
                sp.sendSystemMessage(Component.translatable("trnightmare.soul.trait.holy.awakened"));
            }
            case EVIL -> {
                NightmarePlayerCapability.getFrom(sp).ifPresent(cap -> cap.setElement(NightmareElemental.EVIL));
                grantManipulation(sp, io.github.manasmods.tensura.ability.magic.Element.DARKNESS);
                sp.sendSystemMessage(Component.translatable("trnightmare.soul.trait.evil.awakened"));
            }
            case TIME -> {
                SoulSkillGrants.learnFree(sp, ExtraSkills.SPACETIME_MANIPULATION.get());
                sp.sendSystemMessage(Component.translatable("trnightmare.soul.trait.time.awakened"));
            }
            default -> { }
        }
        HumanSoulHelper.grantForTrait(sp);
        refreshTraitPassives(sp);
    }

    /** Free-grant the manipulation skill for the given element. */
    private static void grantManipulation(ServerPlayer sp,
            io.github.manasmods.tensura.ability.magic.Element element) {
        ManasSkill skill = NightmareElemental.manipulationSkillFor(element);
        SoulSkillGrants.learnFree(sp, skill);
    }

    /**
     * Pure attribute upkeep from the soul-trait capability — safe to call anytime (login, respawn,
     * 1 Hz tick, assignment). Idempotent: removes this mod's trait modifiers then re-adds the one
     * for the current trait.
     */
    public static void refreshTraitPassives(ServerPlayer sp) {
        // Every trait slot is cleared first, so switching traits leaves none of the old trait's
        // modifiers behind. Esper and Psychic Mind share slot ids, as do the two calculative
        // traits, so an evolved trait replaces the lower value, for example 8 becomes 16.
        removeTraitModifiers(sp);
        SoulTrait trait = ISoulData.get(sp).getSoulTrait();
        switch (trait) {
            case ESPER -> {
                addModifier(sp, TensuraAttributes.ABILITY_LEARNING_GAIN, TRAIT_ESPER_LEARN, 8.0,
                        AttributeModifier.Operation.ADD_VALUE);
                addModifier(sp, TensuraAttributes.ABILITY_MASTERY_GAIN, TRAIT_ESPER_MASTER, 8.0,
                        AttributeModifier.Operation.ADD_VALUE);
            }
            case PSYCHIC_MIND -> {
                addModifier(sp, TensuraAttributes.ABILITY_LEARNING_GAIN, TRAIT_ESPER_LEARN, 16.0,
                        AttributeModifier.Operation.ADD_VALUE);
                addModifier(sp, TensuraAttributes.ABILITY_MASTERY_GAIN, TRAIT_ESPER_MASTER, 16.0,
                        AttributeModifier.Operation.ADD_VALUE);
            }
            case ABSURD_CALCULATIVE -> {
                addModifier(sp, TensuraAttributes.ABILITY_LEARNING_GAIN, TRAIT_ABSURD_LEARN, 16.0,
                        AttributeModifier.Operation.ADD_VALUE);
                addModifier(sp, TensuraAttributes.ABILITY_MASTERY_GAIN, TRAIT_ABSURD_MASTER, 16.0,
                        AttributeModifier.Operation.ADD_VALUE);
            }
            case GODLY_CALCULATIONS -> {
                addModifier(sp, TensuraAttributes.ABILITY_LEARNING_GAIN, TRAIT_ABSURD_LEARN, 20.0,
                        AttributeModifier.Operation.ADD_VALUE);
                addModifier(sp, TensuraAttributes.ABILITY_MASTERY_GAIN, TRAIT_ABSURD_MASTER, 20.0,
                        AttributeModifier.Operation.ADD_VALUE);
            }
            case PHYSICALLY_GIFTED -> {
                // +4 physical damage here; the -2 on learning points lives in the
                // SKILL_LEARNING hook. Floor the mastery gain base at 1.
                addModifier(sp, Attributes.ATTACK_DAMAGE, TRAIT_PHYSICAL_ATK, 4.0,
                        AttributeModifier.Operation.ADD_VALUE);
                // The floor compares the total attribute value with 1 and writes the result into
                // the base value, not into a modifier. removeTraitModifiers therefore never undoes
                // it. Example: a total of 0.4 sets the base to 1.0.
                double mastery = sp.getAttributeValue(TensuraAttributes.ABILITY_MASTERY_GAIN);
                double floored = Math.max(1.0, mastery);
                if (floored != mastery) {
                    sp.getAttribute(TensuraAttributes.ABILITY_MASTERY_GAIN).setBaseValue(floored);
                }
            }
            case TOTAL_PHYSICAL_POWER -> {
                addModifier(sp, Attributes.ATTACK_DAMAGE, TRAIT_PHYSICAL_ATK, 4.0,
                        AttributeModifier.Operation.ADD_VALUE);
                // ADD_MULTIPLIED_TOTAL of 4.0 multiplies the final value by 5, so 1.0 becomes 5.0.
                addModifier(sp, TensuraAttributes.AURA_REGENERATION_MULTIPLIER,
                        TRAIT_TOTAL_PHYSICAL_AURA_REGEN, 4.0,
                        AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
                double mastery = sp.getAttributeValue(TensuraAttributes.ABILITY_MASTERY_GAIN);
                double floored = Math.max(1.0, mastery);
                if (floored != mastery) {
                    sp.getAttribute(TensuraAttributes.ABILITY_MASTERY_GAIN).setBaseValue(floored);
                }
            }
            case FORTUNATE -> {
                // +50 dodge negate chance.
                addModifier(sp, TensuraAttributes.DODGE_NEGATE_CHANCE, TRAIT_FORTUNATE_DODGE_NEGATE, 50.0,
                        AttributeModifier.Operation.ADD_VALUE);
            }
            case DISHONORED_ONE, STRONGEST_IN_HISTORY -> applyDishonoredCap(sp);
            case HONORED_ONE   -> applyHonoredMagicCost(sp);
            case STRONGEST_OF_TODAY -> {
                applyHonoredMagicCost(sp);
                applyStrongestOfTodayDodgeIgnore(sp);
            }
            case DULLED_EGO -> syncDulledEgoAntiSkill(sp);
            default -> { /* traits without a live attribute passive */ }
        }
        // This runs for every trait, so a player who left Dulled Ego loses the Anti Skill this
        // trait granted.
        syncDulledEgoAntiSkill(sp);
        HumanSoulHelper.grantForTrait(sp);
    }

    /** Magic Cost Multiplier is multiplied by 0.20 (ADD_MULTIPLIED_TOTAL of -0.8). */
    private static void applyHonoredMagicCost(ServerPlayer sp) {
        // Example: a multiplier of 1.0 becomes 0.2, and 1.5 becomes 0.3.
        addModifier(sp, TensuraAttributes.MAGIC_COST_MULTIPLIER, TRAIT_HONORED_MP, -0.8,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    /** Removes the dishonored magicule-regeneration modifier; no cap is applied. */
    private static void applyDishonoredCap(ServerPlayer sp) {
        AttributeInstance attr = sp.getAttribute(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER);
        if (attr == null) return;
        attr.removeModifier(TRAIT_DISHONORED_MP);
    }

    /** Strongest of Today: +100 dodge negate chance. */
    private static void applyStrongestOfTodayDodgeIgnore(ServerPlayer sp) {
        addModifier(sp, TensuraAttributes.DODGE_NEGATE_CHANCE, TRAIT_STRONGEST_TODAY_DODGE_IGNORE, 100.0,
                AttributeModifier.Operation.ADD_VALUE);
    }

    /** Dulled Ego: Anti Skill exists only while no sin skill is known. */
    private static void syncDulledEgoAntiSkill(ServerPlayer sp) {
        var antiSkill = SkillAPI.getSkillRegistry().get(ANTI_SKILL_ID);
        // If the Anti Skill id is not registered, nothing is granted or removed.
        if (antiSkill == null) return;
        var skills = SkillAPI.getSkillsFrom(sp);
        var current = skills.getSkill(antiSkill).orElse(null);
        boolean shouldHaveAntiSkill = ISoulData.get(sp).getSoulTrait() == SoulTrait.DULLED_EGO
                && !hasAnySinSkill(sp);
        // The tag marks Anti Skills granted by this trait. An Anti Skill learned any other way has
        // no tag and is kept.
        if (!shouldHaveAntiSkill) {
            // Only forget an Anti Skill that this trait granted.
            if (current != null
                    && current.getOrCreateTag().getBoolean(DULLED_EGO_ANTI_SKILL.toString())) {
                skills.forgetSkill(antiSkill);
            }
            return;
        }
        // The instance is looked up again after learning so that it can be tagged. If learnFree
        // added nothing, current stays null and no tag is written. An Anti Skill already known is
        // not tagged here.
        if (current == null) {
            SoulSkillGrants.learnFree(sp, antiSkill);
            current = skills.getSkill(antiSkill).orElse(null);
            if (current != null) {
                current.getOrCreateTag().putBoolean(DULLED_EGO_ANTI_SKILL.toString(), true);
            }
        }
    }

    private static boolean hasMagiculePoisonImmunity(SoulTrait trait) {
        return trait == SoulTrait.DISHONORED_ONE || trait == SoulTrait.STRONGEST_IN_HISTORY;
    }

    /** Null souls and targets under Complete Concealment cannot be analytically appraised. */
    public static boolean blocksAnalyticalAppraisal(LivingEntity target) {
        // Null is checked first, then the concealment effect. Either one blocks appraisal.
        if (ISoulData.get(target).getSoulTrait() == SoulTrait.NULL) return true;
        if (target.hasEffect(com.github.ixrotro.trnightmare.registry.NightmareMobEffects.COMPLETE_CONCEALMENT)) {
            return true;
        }
        return false;
    }

    private static void addModifier(Player player, Holder<Attribute> attr, ResourceLocation id,
                                    double amount, AttributeModifier.Operation op) {
        AttributeInstance instance = player.getAttribute(attr);
        if (instance == null) return;
        // The old modifier is removed first because vanilla addPermanentModifier rejects an id
        // that is already applied. This makes the method a replace, and safe to run every second.
        instance.removeModifier(id);
        instance.addPermanentModifier(new AttributeModifier(id, amount, op));
    }

    private static void removeTraitModifiers(Player player) {
        remove(player, TensuraAttributes.ABILITY_LEARNING_GAIN, TRAIT_ESPER_LEARN);
        remove(player, TensuraAttributes.ABILITY_MASTERY_GAIN, TRAIT_ESPER_MASTER);
        remove(player, TensuraAttributes.ABILITY_LEARNING_GAIN, TRAIT_ABSURD_LEARN);
        remove(player, TensuraAttributes.ABILITY_MASTERY_GAIN, TRAIT_ABSURD_MASTER);
        remove(player, Attributes.ATTACK_DAMAGE, TRAIT_PHYSICAL_ATK);
        remove(player, TensuraAttributes.ABILITY_MASTERY_GAIN, TRAIT_PHYSICAL_MASTER);
        remove(player, TensuraAttributes.AURA_REGENERATION_MULTIPLIER, TRAIT_TOTAL_PHYSICAL_AURA_REGEN);
        remove(player, TensuraAttributes.DODGE_NEGATE_CHANCE, TRAIT_FORTUNATE_DODGE_NEGATE);
        remove(player, TensuraAttributes.DODGE_NEGATE_CHANCE, TRAIT_STRONGEST_TODAY_DODGE_IGNORE);
        AttributeInstance mp = player.getAttribute(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER);
        if (mp != null) mp.removeModifier(TRAIT_DISHONORED_MP);
        remove(player, TensuraAttributes.MAGIC_COST_MULTIPLIER, TRAIT_HONORED_MP);
    }

    private static boolean hasAnySinSkill(LivingEntity entity) {
        for (ResourceLocation id : SIN_SKILL_IDS) {
            var skill = SkillAPI.getSkillRegistry().get(id);
            // Ids not present in the registry are skipped. Any one known sin skill is enough.
            if (skill != null && SkillUtils.hasSkill(entity, skill)) return true;
        }
        return false;
    }

    /** Undo every soul-trait passive attribute modifier. */
    public static void removeAllTraitModifiers(Player player) {
        removeTraitModifiers(player);
    }

    /**
     * Whether the current trait can evolve and the player meets the configured EP, Elder Essence
     * use and soul count requirements.
     */
    public static boolean canEvolveSoulTrait(ServerPlayer sp) {
        SoulTrait current = ISoulData.get(sp).getSoulTrait();
        // A trait that cannot evolve fails here, before any stat or config is read.
        if (!current.canEvolve()) return false;
        double maxEp = EnergyHelper.getMaxEP(sp);
        // ITEM_USED is a lifetime count. Evolving never lowers it, so the Elder Essence
        // requirement is met once and not consumed.
        int elderEssenceUsed = sp.getStats().getValue(net.minecraft.stats.Stats.ITEM_USED.get(
                com.github.ixrotro.trnightmare.registry.NightmareMobDrops.ELDER_ESSENCE.get()));
        int soulCount = ISoulData.get(sp).getSoulCount();
        var cfg = soulCfg();
        // All three requirements must hold. Only the soul cost is paid, in tryEvolveSoulTrait.
        return maxEp >= cfg.awakeningEpCost
                && elderEssenceUsed >= cfg.awakeningElderEssenceCost
                && soulCount >= cfg.awakeningSoulCost;
    }

    /** Evolves the trait if possible, paying the soul cost. Returns true if a new trait was granted. */
    public static boolean tryEvolveSoulTrait(ServerPlayer sp, boolean notify) {
        SoulTrait current = ISoulData.get(sp).getSoulTrait();
        SoulTrait evolved = current.getEvolution();
        // evolved == current means the trait has no further stage. canEvolveSoulTrait runs before
        // any souls are removed, so a failed check costs nothing.
        if (evolved == current || !canEvolveSoulTrait(sp)) return false;
        var cfg = soulCfg();
        // A cost of zero or less skips removal entirely.
        if (cfg.awakeningSoulCost > 0)
            ISoulData.get(sp).removeSouls(cfg.awakeningSoulCost);
        ISoulData.get(sp).setSoulTrait(evolved);
        // The capability is persisted after both the soul deduction and the new trait are set, so
        // both are stored together.
        SoulCapabilityProvider.persist(sp, SoulCapabilityProvider.resolve(sp));
        if (notify)
            sp.sendSystemMessage(Component.translatable("trnightmare.soul.trait.evolved.self",
                    Component.translatable(current.getTranslationKey()),
                    Component.translatable(evolved.getTranslationKey()))
                    .withStyle(ChatFormatting.GOLD));
        // Passives are refreshed at once so that the new trait's modifiers apply without waiting
        // for the next tick.
        refreshTraitPassives(sp);
        return true;
    }

    private static com.github.ixrotro.trnightmare.config.mechanic.NightmareSoulConfig.SoulTraits soulCfg() {
        var root = io.github.manasmods.manascore.config.ConfigRegistry.getConfig(
                com.github.ixrotro.trnightmare.config.mechanic.NightmareSoulConfig.class);
        // A missing config or section falls back to a fresh SoulTraits, so its default costs
        // apply.
        return (root == null || root.SoulTraits == null)
                ? new com.github.ixrotro.trnightmare.config.mechanic.NightmareSoulConfig.SoulTraits()
                : root.SoulTraits;
    }

    private static void remove(Player player, Holder<Attribute> attr, ResourceLocation id) {
        AttributeInstance instance = player.getAttribute(attr);
        if (instance != null) instance.removeModifier(id);
    }
}
