/*
 * Grants full-set armor bonuses in three ways, all reading one config object that is fetched anew
 * through SetBonusConfig.get() on every event. On the server, every tenth player tick reconciles
 * one transient attribute modifier per Bonus constant: it is added while the matching set is worn
 * and the config is enabled, and removed otherwise. Incoming-damage listeners raise a Tensura
 * resistance-bypass level and scale the amount by multipliers drawn from the victim's and the
 * attacker's gear. The post-damage listener applies curses, lifesteal and extra echo hits. The
 * static applyingBonus flag is set only while bonusHit deals an echo, and it keeps that echo from
 * triggering attacker-side multipliers or the post-damage effects again.
 */
package com.github.ixrotro.trnightmare.gear;

import com.github.ixrotro.trnightmare.config.gear.SetBonusConfig;

import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.race.RaceUtils;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import java.util.List;
import java.util.function.ToDoubleFunction;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** Full-set bonuses for Regalia and Armory sets. Stat bonuses are periodic attribute modifiers;
 *  damage bonuses hook incoming damage and on-hit events. */
@SuppressWarnings("null")
@EventBusSubscriber(modid = "trnightmare")
public final class SetBonusHandler {

    /**
     * Every member is static, and the private constructor keeps the class from being instantiated.
     */
    private SetBonusHandler() {}

    /**
     * Puts every modifier id, and the VOID damage-type key, in the trnightmare namespace.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", path);
    }

    /**
     * Describes one stat bonus. The id is the key under which toggle finds and removes its own
     * modifier. The amount is a config getter evaluated on each pass rather than a fixed number,
     * so a changed config value is picked up by the next toggle pass.
     */
    private record Bonus(ResourceLocation id, Holder<Attribute> attribute,
                         ToDoubleFunction<SetBonusConfig> amount, AttributeModifier.Operation operation) {}

    /**
     * Builds the id as "set_bonus." plus the name, so "archmage_chant" becomes
     * trnightmare:set_bonus.archmage_chant. Many constants share an attribute, such as chant
     * speed, attack damage or max health. Distinct names keep one set's toggle from replacing or
     * removing another set's modifier.
     */
    private static Bonus bonus(String name, Holder<Attribute> attribute,
                              ToDoubleFunction<SetBonusConfig> amount, AttributeModifier.Operation op) {
        return new Bonus(id("set_bonus." + name), attribute, amount, op);
    }

    // Regalia
    private static final Bonus ARCHMAGE_CHANT = bonus("archmage_chant", TensuraAttributes.CHANT_SPEED, c -> c.archmageChantSpeed, AttributeModifier.Operation.ADD_VALUE);
    private static final Bonus WITCH_ILLUSION = bonus("witch_illusion", TensuraAttributes.ILLUSION_BOOST, c -> c.witchIllusionBoost, AttributeModifier.Operation.ADD_VALUE);
    /**
     * Unlike the other max-health bonuses, which use ADD_MULTIPLIED_BASE, this one uses
     * ADD_MULTIPLIED_TOTAL, which scales the already-modified value. Take base 20, another +10
     * flat modifier and an amount of 0.25. The base form gives 30 + 5 = 35, while the total form
     * gives 30 × 1.25 = 37.5.
     */
    private static final Bonus THORNROSE_HEALTH = bonus("thornrose_health", Attributes.MAX_HEALTH, c -> c.thornroseMaxHealth, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    // Armory
    private static final Bonus RUNEFORGED_KNOCKBACK = bonus("runeforged_knockback", Attributes.KNOCKBACK_RESISTANCE, c -> c.runeforgedKnockbackResistance, AttributeModifier.Operation.ADD_VALUE);
    /**
     * The three Moonsilver modifiers are switched together by the single moon flag in
     * onPlayerTick. The set also has holy-exposure multipliers in onIncomingDamage.
     */
    private static final Bonus MOONSILVER_MELEE_DODGE = bonus("moonsilver_melee_dodge", TensuraAttributes.AUTO_MELEE_DODGE_CHANCE, c -> c.moonsilverMeleeDodge, AttributeModifier.Operation.ADD_VALUE);
    private static final Bonus MOONSILVER_PROJECTILE_DODGE = bonus("moonsilver_projectile_dodge", TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE, c -> c.moonsilverProjectileDodge, AttributeModifier.Operation.ADD_VALUE);
    private static final Bonus MOONSILVER_NEGATE = bonus("moonsilver_negate", TensuraAttributes.DODGE_NEGATE_CHANCE, c -> c.moonsilverDodgeNegation, AttributeModifier.Operation.ADD_VALUE);
    // Regalia
    private static final Bonus SESSHOMARU_NEGATE = bonus("sesshomaru_negate", TensuraAttributes.DODGE_NEGATE_CHANCE, c -> c.sesshomaruDodgeNegation, AttributeModifier.Operation.ADD_VALUE);
    /**
     * Hermes's armor and its toughness below both follow the hermes flag in onPlayerTick, so they
     * come and go together.
     */
    private static final Bonus HERMES_ARMOR = bonus("hermes_armor", Attributes.ARMOR, c -> c.hermesArmor, AttributeModifier.Operation.ADD_VALUE);
    private static final Bonus HERMES_TOUGHNESS = bonus("hermes_toughness", Attributes.ARMOR_TOUGHNESS, c -> c.hermesToughness, AttributeModifier.Operation.ADD_VALUE);
    private static final Bonus AINZ_ROBES_CHANT = bonus("ainz_robes_chant", TensuraAttributes.CHANT_SPEED, c -> c.ainzRobesChantSpeed, AttributeModifier.Operation.ADD_VALUE);
    private static final Bonus RAVEN_CHANT = bonus("raven_chant", TensuraAttributes.CHANT_SPEED, c -> c.ravenChantSpeed, AttributeModifier.Operation.ADD_VALUE);
    private static final Bonus MEGUMIN_CHANT = bonus("megumin_chant", TensuraAttributes.CHANT_SPEED, c -> c.meguminChantSpeed, AttributeModifier.Operation.ADD_VALUE);
    /**
     * ADD_MULTIPLIED_BASE adds amount × the attribute's base value, so 0.2 adds 20% of base
     * regardless of other modifiers. The ADD_VALUE bonuses, such as chant speed and armor, add the
     * raw number instead.
     */
    private static final Bonus ROBIN_ATTACK = bonus("robin_attack", Attributes.ATTACK_DAMAGE, c -> c.robinAttack, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
    private static final Bonus SPARKLE_ATTACK_SPEED = bonus("sparkle_attack_speed", Attributes.ATTACK_SPEED, c -> c.sparkleAttackSpeed, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
    private static final Bonus SPARXIE_LUCK = bonus("sparxie_luck", Attributes.LUCK, c -> c.sparxieLuck, AttributeModifier.Operation.ADD_VALUE);
    private static final Bonus FIREFLY_SPEED = bonus("firefly_speed", Attributes.MOVEMENT_SPEED, c -> c.fireflySpeed, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
    private static final Bonus MAOMAO_HEALTH = bonus("maomao_health", Attributes.MAX_HEALTH, c -> c.maomaoMaxHealth, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
    private static final Bonus ALUCARD_HEALTH = bonus("alucard_health", Attributes.MAX_HEALTH, c -> c.alucardMaxHealth, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
    private static final Bonus REINHARD_ATTACK_SPEED = bonus("reinhard_attack_speed", Attributes.ATTACK_SPEED, c -> c.reinhardAttackSpeed, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
    private static final Bonus ZHONGLI_ARMOR = bonus("zhongli_armor", Attributes.ARMOR, c -> c.zhongliArmor, AttributeModifier.Operation.ADD_VALUE);
    private static final Bonus SILVER_WOLF_NEGATE = bonus("silver_wolf_negate", TensuraAttributes.DODGE_NEGATE_CHANCE, c -> c.silverWolfDodgeNegation, AttributeModifier.Operation.ADD_VALUE);
    private static final Bonus AVENTURINE_LUCK = bonus("aventurine_luck", Attributes.LUCK, c -> c.aventurineLuck, AttributeModifier.Operation.ADD_VALUE);
    private static final Bonus HIMEKO_ATTACK = bonus("himeko_attack", Attributes.ATTACK_DAMAGE, c -> c.himekoAttackDamage, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
    private static final Bonus LELOUCH_CHANT = bonus("lelouch_chant", TensuraAttributes.CHANT_SPEED, c -> c.lelouchChantSpeed, AttributeModifier.Operation.ADD_VALUE);
    private static final Bonus BIJOU_TOUGHNESS = bonus("koseki_bijou_toughness", Attributes.ARMOR_TOUGHNESS, c -> c.kosekiBijouToughness, AttributeModifier.Operation.ADD_VALUE);
    private static final Bonus FUWAWA_HEALTH = bonus("fuwawa_health", Attributes.MAX_HEALTH, c -> c.fuwawaMaxHealth, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
    private static final Bonus MOCOCO_SPEED = bonus("mococo_speed", Attributes.MOVEMENT_SPEED, c -> c.mococoMovementSpeed, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
    private static final Bonus ICHIGO_ATTACK = bonus("ichigo_attack", Attributes.ATTACK_DAMAGE, c -> c.ichigoAttackDamage, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
    private static final Bonus PHAINON_ATTACK = bonus("phainon_attack", Attributes.ATTACK_DAMAGE, c -> c.phainonAttackDamage, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
    private static final Bonus SAILOR_SENSHI_CHANT = bonus("sailor_senshi_chant", TensuraAttributes.CHANT_SPEED, c -> c.sailorSenshiChantSpeed, AttributeModifier.Operation.ADD_VALUE);
    private static final Bonus MAL_CROWETT_CHANT = bonus("mal_crowett_chant", TensuraAttributes.CHANT_SPEED, c -> c.malCrowettChantSpeed, AttributeModifier.Operation.ADD_VALUE);
    private static final Bonus CC_HEALTH = bonus("cc_health", Attributes.MAX_HEALTH, c -> c.ccMaxHealth, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
    private static final Bonus ASUNA_ATTACK_SPEED = bonus("asuna_attack_speed", Attributes.ATTACK_SPEED, c -> c.asunaAttackSpeed, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
    private static final Bonus ULTIMA_CHANT = bonus("ultima_chant", TensuraAttributes.CHANT_SPEED, c -> c.ultimaChantSpeed, AttributeModifier.Operation.ADD_VALUE);
    private static final Bonus CARRERA_ATTACK = bonus("carrera_attack", Attributes.ATTACK_DAMAGE, c -> c.carreraAttackDamage, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
    private static final Bonus TESTAROSSA_SPEED = bonus("testarossa_speed", Attributes.MOVEMENT_SPEED, c -> c.testarossaMovementSpeed, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
    private static final Bonus GUY_CHANT = bonus("guy_chant", TensuraAttributes.CHANT_SPEED, c -> c.guyChantSpeed, AttributeModifier.Operation.ADD_VALUE);
    private static final Bonus VELZARD_HEALTH = bonus("velzard_health", Attributes.MAX_HEALTH, c -> c.velzardMaxHealth, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
    private static final Bonus VELDORA_SPEED = bonus("veldora_speed", Attributes.MOVEMENT_SPEED, c -> c.veldoraMovementSpeed, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
    private static final Bonus RAIN_ATTACK_SPEED = bonus("rain_attack_speed", Attributes.ATTACK_SPEED, c -> c.rainAttackSpeed, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
    private static final Bonus MILIM_ATTACK = bonus("milim_attack", Attributes.ATTACK_DAMAGE, c -> c.milimAttackDamage, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
    private static final Bonus DIABLO_BONUS = bonus("diablo_bonus", TensuraAttributes.CHANT_SPEED, c -> c.diabloChantSpeed, AttributeModifier.Operation.ADD_VALUE);
    private static final Bonus SHION_BONUS = bonus("shion_bonus", Attributes.ATTACK_DAMAGE, c -> c.shionAttackDamage, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
    private static final Bonus SOUEI_BONUS = bonus("souei_bonus", Attributes.MOVEMENT_SPEED, c -> c.soueiMovementSpeed, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
    private static final Bonus HAKUROU_BONUS = bonus("hakurou_bonus", Attributes.ATTACK_SPEED, c -> c.hakurouAttackSpeed, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
    private static final Bonus YUUKI_BONUS = bonus("yuuki_bonus", Attributes.MAX_HEALTH, c -> c.yuukiMaxHealth, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
    private static final Bonus HINATA_BONUS = bonus("hinata_bonus", Attributes.ATTACK_SPEED, c -> c.hinataAttackSpeed, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
    private static final Bonus SHIZU_BONUS = bonus("shizu_bonus", TensuraAttributes.CHANT_SPEED, c -> c.shizuChantSpeed, AttributeModifier.Operation.ADD_VALUE);
    private static final Bonus CHLOE_BONUS = bonus("chloe_bonus", Attributes.MOVEMENT_SPEED, c -> c.chloeMovementSpeed, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
    private static final Bonus RAMIRIS_BONUS = bonus("ramiris_bonus", TensuraAttributes.CHANT_SPEED, c -> c.ramirisChantSpeed, AttributeModifier.Operation.ADD_VALUE);
    private static final Bonus LEON_BONUS = bonus("leon_bonus", Attributes.MAX_HEALTH, c -> c.leonMaxHealth, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
    private static final Bonus LUMINOUS_BONUS = bonus("luminous_bonus", TensuraAttributes.CHANT_SPEED, c -> c.luminousChantSpeed, AttributeModifier.Operation.ADD_VALUE);
    private static final Bonus HAKOS_BAELZ_BONUS = bonus("hakos_baelz_bonus", Attributes.LUCK, c -> c.hakosBaelzLuck, AttributeModifier.Operation.ADD_VALUE);
    /**
     * Ability-learning gain, and magicule regeneration on the next line, are Tensura attributes.
     * If an entity lacks one, toggle skips that bonus without error.
     */
    private static final Bonus RIMURU_BONUS = bonus("rimuru_bonus", TensuraAttributes.ABILITY_LEARNING_GAIN, c -> c.rimuruLearningGain, AttributeModifier.Operation.ADD_VALUE);
    private static final Bonus SHINSHA_BONUS = bonus("shinsha_bonus", TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, c -> c.shinshaMagiculeRegen, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
    private static final Bonus IZIS_BONUS = bonus("izis_bonus", TensuraAttributes.ILLUSION_BOOST, c -> c.izisIllusionBoost, AttributeModifier.Operation.ADD_VALUE);
    private static final Bonus YASUO_BONUS = bonus("yasuo_bonus", Attributes.ATTACK_SPEED, c -> c.yasuoAttackSpeed, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
    private static final Bonus VELVEROSA_ATTACK = bonus("velverosa_attack", Attributes.ATTACK_DAMAGE, c -> c.velverosaAttackDamage, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
    private static final Bonus BUTLER_ATTACK_SPEED = bonus("butler_attack_speed", Attributes.ATTACK_SPEED, c -> c.butlerAttackSpeed, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
    private static final Bonus TOHRU_HEALTH = bonus("tohru_health", Attributes.MAX_HEALTH, c -> c.tohruMaxHealth, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
    private static final Bonus MIKU_SPEED = bonus("miku_speed", Attributes.MOVEMENT_SPEED, c -> c.mikuMovementSpeed, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
    private static final Bonus LUFFY_ATTACK = bonus("luffy_attack", Attributes.ATTACK_DAMAGE, c -> c.luffyAttackDamage, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
    private static final Bonus NATSU_ATTACK = bonus("natsu_attack", Attributes.ATTACK_DAMAGE, c -> c.natsuAttackDamage, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
    private static final Bonus FERN_CHANT = bonus("fern_chant", TensuraAttributes.CHANT_SPEED, c -> c.fernChantSpeed, AttributeModifier.Operation.ADD_VALUE);
    private static final Bonus FRIEREN_CHANT = bonus("frieren_chant", TensuraAttributes.CHANT_SPEED, c -> c.frierenChantSpeed, AttributeModifier.Operation.ADD_VALUE);
    /**
     * Gojo's melee and projectile dodge both read gojoDodge, so one config entry sets both
     * chances. Sans's pair below works the same way with sansDodge.
     */
    private static final Bonus GOJO_MELEE_DODGE = bonus("gojo_melee_dodge", TensuraAttributes.AUTO_MELEE_DODGE_CHANCE, c -> c.gojoDodge, AttributeModifier.Operation.ADD_VALUE);
    private static final Bonus GOJO_PROJECTILE_DODGE = bonus("gojo_projectile_dodge", TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE, c -> c.gojoDodge, AttributeModifier.Operation.ADD_VALUE);
    private static final Bonus SANS_MELEE_DODGE = bonus("sans_melee_dodge", TensuraAttributes.AUTO_MELEE_DODGE_CHANCE, c -> c.sansDodge, AttributeModifier.Operation.ADD_VALUE);
    private static final Bonus SANS_PROJECTILE_DODGE = bonus("sans_projectile_dodge", TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE, c -> c.sansDodge, AttributeModifier.Operation.ADD_VALUE);
    /**
     * Ainz's attack and armor share the ainzGown flag. AINZ_ROBES_CHANT above belongs to a
     * different Regalia entry, AINZ_ROBES.
     */
    private static final Bonus AINZ_ATTACK = bonus("ainz_attack", Attributes.ATTACK_DAMAGE, c -> c.ainzAttackDamage, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
    private static final Bonus AINZ_ARMOR = bonus("ainz_armor", Attributes.ARMOR, c -> c.ainzArmor, AttributeModifier.Operation.ADD_VALUE);
    private static final Bonus ALBEDO_ARMOR = bonus("albedo_armor", Attributes.ARMOR, c -> c.albedoArmor, AttributeModifier.Operation.ADD_VALUE);
    private static final Bonus PENDRAGON_ATTACK = bonus("pendragon_attack", Attributes.ATTACK_DAMAGE, c -> c.pendragonAttackDamage, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
    /**
     * This stat is separate from Benimaru's empowered-fist chance in onIncomingDamage. It is also
     * separate from the fire multipliers, which key off the other Regalia entry, BENIMARU_FF.
     */
    private static final Bonus BENIMARU_NEGATE = bonus("benimaru_negate", TensuraAttributes.DODGE_NEGATE_CHANCE, c -> c.benimaruDodgeNegation, AttributeModifier.Operation.ADD_VALUE);
    private static final Bonus GINTOKI_NEGATE = bonus("gintoki_negate", TensuraAttributes.DODGE_NEGATE_CHANCE, c -> c.gintokiDodgeNegation, AttributeModifier.Operation.ADD_VALUE);
    private static final Bonus UTAHIME_CHANT = bonus("utahime_chant", TensuraAttributes.CHANT_SPEED, c -> c.utahimeChantSpeed, AttributeModifier.Operation.ADD_VALUE);

    /**
     * Regalia overload, delegating the full-set check to RegaliaArmorItem. Overloading lets every
     * handler call wears for either gear family.
     */
    public static boolean wears(LivingEntity e, RegaliaArmorItem.Regalia set) {
        return RegaliaArmorItem.wearsFullSet(e, set);
    }

    /**
     * Armory overload: it takes the weapon Style enum but asks ArmoryArmorItem whether the full
     * armor set of that style is worn.
     */
    public static boolean wears(LivingEntity e, ArmoryWeaponItem.Style style) {
        return ArmoryArmorItem.wearsFullSet(e, style);
    }

    /**
     * Post-phase tick handler that keeps each Bonus modifier in line with the player's worn gear
     * and the config.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        Player player = event.getEntity();
        // Skips the client and all but every tenth tick: tickCount 0, 10 and 20 pass, while 1 to 9
        // do not. Putting on or taking off a set can therefore take up to nine ticks to show in
        // stats.
        if (player.level().isClientSide() || (player.tickCount % 10) != 0) return;

        SetBonusConfig cfg = SetBonusConfig.get();
        // Every flag below is ANDed with on. Disabling the config makes each toggle see active as
        // false and strip its modifier on the next pass, rather than freezing the current state.
        boolean on = cfg.enabled;

        toggle(player, ARCHMAGE_CHANT, on && wears(player, RegaliaArmorItem.Regalia.ARCHMAGE), cfg);
        toggle(player, WITCH_ILLUSION, on && wears(player, RegaliaArmorItem.Regalia.WITCH), cfg);
        toggle(player, THORNROSE_HEALTH, on && wears(player, RegaliaArmorItem.Regalia.THORNROSE), cfg);
        toggle(player, RUNEFORGED_KNOCKBACK, on && wears(player, ArmoryWeaponItem.Style.RUNEFORGED), cfg);
        // Computed once and shared, so the three Moonsilver modifiers are switched on the same
        // result within one pass.
        boolean moon = on && wears(player, ArmoryWeaponItem.Style.MOONSILVER);
        toggle(player, MOONSILVER_MELEE_DODGE, moon, cfg);
        toggle(player, MOONSILVER_PROJECTILE_DODGE, moon, cfg);
        toggle(player, MOONSILVER_NEGATE, moon, cfg);
        toggle(player, SESSHOMARU_NEGATE, on && wears(player, RegaliaArmorItem.Regalia.SESSHOMARU), cfg);
        boolean hermes = on && wears(player, RegaliaArmorItem.Regalia.HERMES_TRISMEGISTUS);
        toggle(player, HERMES_ARMOR, hermes, cfg);
        toggle(player, HERMES_TOUGHNESS, hermes, cfg);
        toggle(player, AINZ_ROBES_CHANT, on && wears(player, RegaliaArmorItem.Regalia.AINZ_ROBES), cfg);
        toggle(player, RAVEN_CHANT, on && wears(player, RegaliaArmorItem.Regalia.RAVEN), cfg);
        toggle(player, MEGUMIN_CHANT, on && wears(player, RegaliaArmorItem.Regalia.MEGUMIN), cfg);
        toggle(player, ROBIN_ATTACK, on && wears(player, RegaliaArmorItem.Regalia.ROBIN), cfg);
        toggle(player, SPARKLE_ATTACK_SPEED, on && wears(player, RegaliaArmorItem.Regalia.SPARKLE), cfg);
        toggle(player, SPARXIE_LUCK, on && wears(player, RegaliaArmorItem.Regalia.SPARXIE), cfg);
        toggle(player, FIREFLY_SPEED, on && wears(player, RegaliaArmorItem.Regalia.FIREFLY), cfg);
        toggle(player, MAOMAO_HEALTH, on && wears(player, RegaliaArmorItem.Regalia.MAOMAO), cfg);
        toggle(player, ALUCARD_HEALTH, on && wears(player, RegaliaArmorItem.Regalia.ALUCARD), cfg);
        toggle(player, REINHARD_ATTACK_SPEED, on && wears(player, RegaliaArmorItem.Regalia.REINHARD), cfg);
        toggle(player, ZHONGLI_ARMOR, on && wears(player, RegaliaArmorItem.Regalia.ZHONGLI), cfg);
        toggle(player, SILVER_WOLF_NEGATE, on && wears(player, RegaliaArmorItem.Regalia.SILVER_WOLF), cfg);
        toggle(player, AVENTURINE_LUCK, on && wears(player, RegaliaArmorItem.Regalia.AVENTURINE), cfg);
        toggle(player, HIMEKO_ATTACK, on && wears(player, RegaliaArmorItem.Regalia.HIMEKO), cfg);
        toggle(player, LELOUCH_CHANT, on && wears(player, RegaliaArmorItem.Regalia.LELOUCH), cfg);
        toggle(player, BIJOU_TOUGHNESS, on && wears(player, RegaliaArmorItem.Regalia.KOSEKI_BIJOU), cfg);
        toggle(player, FUWAWA_HEALTH, on && wears(player, RegaliaArmorItem.Regalia.FUWAWA), cfg);
        toggle(player, MOCOCO_SPEED, on && wears(player, RegaliaArmorItem.Regalia.MOCOCO), cfg);
        toggle(player, ICHIGO_ATTACK, on && wears(player, RegaliaArmorItem.Regalia.ICHIGO), cfg);
        toggle(player, PHAINON_ATTACK, on && wears(player, RegaliaArmorItem.Regalia.PHAINON), cfg);
        toggle(player, MIKU_SPEED, on && wears(player, RegaliaArmorItem.Regalia.HATSUNE_MIKU), cfg);
        toggle(player, LUFFY_ATTACK, on && wears(player, RegaliaArmorItem.Regalia.LUFFY), cfg);
        toggle(player, FERN_CHANT, on && wears(player, RegaliaArmorItem.Regalia.FERN), cfg);
        toggle(player, FRIEREN_CHANT, on && wears(player, RegaliaArmorItem.Regalia.FRIEREN), cfg);
        // Gojo and Sans check the same set twice, once per dodge attribute. Both calls read the
        // same equipment in the same tick, so each pair is switched together.
        toggle(player, GOJO_MELEE_DODGE, on && wears(player, RegaliaArmorItem.Regalia.GOJO), cfg);
        toggle(player, GOJO_PROJECTILE_DODGE, on && wears(player, RegaliaArmorItem.Regalia.GOJO), cfg);
        toggle(player, SANS_MELEE_DODGE, on && wears(player, RegaliaArmorItem.Regalia.SANS), cfg);
        toggle(player, SANS_PROJECTILE_DODGE, on && wears(player, RegaliaArmorItem.Regalia.SANS), cfg);
        toggle(player, NATSU_ATTACK, on && wears(player, RegaliaArmorItem.Regalia.NATSU), cfg);
        toggle(player, TOHRU_HEALTH, on && wears(player, RegaliaArmorItem.Regalia.TOHRU), cfg);
        toggle(player, SAILOR_SENSHI_CHANT, on && wears(player, RegaliaArmorItem.Regalia.SAILOR_SENSHI), cfg);
        toggle(player, BUTLER_ATTACK_SPEED, on && wears(player, RegaliaArmorItem.Regalia.BUTLER), cfg);
        toggle(player, MAL_CROWETT_CHANT, on && wears(player, RegaliaArmorItem.Regalia.MAL_CROWETT), cfg);
        toggle(player, VELVEROSA_ATTACK, on && wears(player, RegaliaArmorItem.Regalia.VELVEROSA), cfg);
        toggle(player, CC_HEALTH, on && wears(player, RegaliaArmorItem.Regalia.CC), cfg);
        toggle(player, ASUNA_ATTACK_SPEED, on && wears(player, RegaliaArmorItem.Regalia.ASUNA), cfg);
        toggle(player, ULTIMA_CHANT, on && wears(player, RegaliaArmorItem.Regalia.ULTIMA), cfg);
        toggle(player, CARRERA_ATTACK, on && wears(player, RegaliaArmorItem.Regalia.CARRERA), cfg);
        toggle(player, TESTAROSSA_SPEED, on && wears(player, RegaliaArmorItem.Regalia.TESTAROSSA), cfg);
        toggle(player, GUY_CHANT, on && wears(player, RegaliaArmorItem.Regalia.GUY), cfg);
        toggle(player, VELZARD_HEALTH, on && wears(player, RegaliaArmorItem.Regalia.VELZARD), cfg);
        toggle(player, VELDORA_SPEED, on && wears(player, RegaliaArmorItem.Regalia.VELDORA), cfg);
        toggle(player, RAIN_ATTACK_SPEED, on && wears(player, RegaliaArmorItem.Regalia.RAIN), cfg);
        toggle(player, MILIM_ATTACK, on && wears(player, RegaliaArmorItem.Regalia.MILIM), cfg);
        toggle(player, DIABLO_BONUS, on && wears(player, RegaliaArmorItem.Regalia.DIABLO), cfg);
        toggle(player, SHION_BONUS, on && wears(player, RegaliaArmorItem.Regalia.SHION), cfg);
        toggle(player, SOUEI_BONUS, on && wears(player, RegaliaArmorItem.Regalia.SOUEI), cfg);
        toggle(player, HAKUROU_BONUS, on && wears(player, RegaliaArmorItem.Regalia.HAKUROU), cfg);
        toggle(player, YUUKI_BONUS, on && wears(player, RegaliaArmorItem.Regalia.YUUKI), cfg);
        toggle(player, HINATA_BONUS, on && wears(player, RegaliaArmorItem.Regalia.HINATA), cfg);
        toggle(player, SHIZU_BONUS, on && wears(player, RegaliaArmorItem.Regalia.SHIZU), cfg);
        toggle(player, CHLOE_BONUS, on && wears(player, RegaliaArmorItem.Regalia.CHLOE), cfg);
        toggle(player, RAMIRIS_BONUS, on && wears(player, RegaliaArmorItem.Regalia.RAMIRIS), cfg);
        toggle(player, LEON_BONUS, on && wears(player, RegaliaArmorItem.Regalia.LEON), cfg);
        toggle(player, LUMINOUS_BONUS, on && wears(player, RegaliaArmorItem.Regalia.LUMINOUS), cfg);
        toggle(player, HAKOS_BAELZ_BONUS, on && wears(player, RegaliaArmorItem.Regalia.HAKOS_BAELZ), cfg);
        toggle(player, RIMURU_BONUS, on && wears(player, RegaliaArmorItem.Regalia.RIMURU), cfg);
        toggle(player, SHINSHA_BONUS, on && wears(player, RegaliaArmorItem.Regalia.SHINSHA), cfg);
        toggle(player, IZIS_BONUS, on && wears(player, RegaliaArmorItem.Regalia.IZIS), cfg);
        toggle(player, YASUO_BONUS, on && wears(player, RegaliaArmorItem.Regalia.YASUO), cfg);
        // One check serves both Ainz Ooal Gown modifiers.
        boolean ainzGown = on && wears(player, RegaliaArmorItem.Regalia.AINZ_OOAL_GOWN);
        toggle(player, AINZ_ATTACK, ainzGown, cfg);
        toggle(player, AINZ_ARMOR, ainzGown, cfg);
        toggle(player, ALBEDO_ARMOR, on && wears(player, RegaliaArmorItem.Regalia.ALBEDO), cfg);
        toggle(player, PENDRAGON_ATTACK, on && wears(player, RegaliaArmorItem.Regalia.PENDRAGON), cfg);
        toggle(player, BENIMARU_NEGATE, on && wears(player, RegaliaArmorItem.Regalia.BENIMARU), cfg);
        toggle(player, GINTOKI_NEGATE, on && wears(player, RegaliaArmorItem.Regalia.GINTOKI), cfg);
        toggle(player, UTAHIME_CHANT, on && wears(player, RegaliaArmorItem.Regalia.UTAHIME), cfg);
    }

    /**
     * Reconciles one Bonus with the desired state, with four outcomes. If the set is active and a
     * modifier of the current amount exists, it is left alone. If active and there is none, a
     * transient modifier is added. If inactive and one exists, it is removed. If inactive and
     * there is none, nothing happens. Transient modifiers are not written to save data, so after a
     * reload the next pass re-adds them.
     */
    private static void toggle(LivingEntity entity, Bonus bonus, boolean active, SetBonusConfig cfg) {
        AttributeInstance inst = entity.getAttribute(bonus.attribute());
        // Entities that lack this attribute get neither the bonus nor an error.
        if (inst == null) return;
        double target = bonus.amount().applyAsDouble(cfg);
        AttributeModifier current = inst.getModifier(bonus.id());
        // Drop a stale modifier left by an in-place config change so it gets re-applied.
        if (active && current != null && current.amount() != target) {
            // Example: the set is worn with chant speed 0.1 applied, and the config is edited to
            // 0.2. Since current.amount() 0.1 differs from 0.2, the modifier is removed and
            // current is nulled, so the add branch below re-applies it at 0.2. When the set is not
            // worn, a stale modifier is left to the removal branch instead.
            inst.removeModifier(bonus.id());
            current = null;
        }
        boolean present = current != null;
        // The add happens only when no modifier with this id is in place, because vanilla
        // AttributeInstance rejects a second modifier with the same id. This covers both a fresh
        // equip and a re-apply after a config change.
        if (active && !present) {
            inst.addTransientModifier(new AttributeModifier(bonus.id(), target, bonus.operation()));
        } else if (!active && present) {
            inst.removeModifier(bonus.id());
            // Runs only on removal. Example: max health is 30 from a +50% bonus and health is 28;
            // removing the bonus drops max to 20, so health is cut to 20. The re-apply path above
            // never reaches this clamp.
            if (bonus.attribute() == Attributes.MAX_HEALTH && entity.getHealth() > entity.getMaxHealth()) {
                entity.setHealth(entity.getMaxHealth()); // don't keep "temporary" health
            }
        }
    }

    // ---- Resistance-bypass: Inuyasha's attacks get at least the configured bypass level. ----
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBypass(LivingIncomingDamageEvent event) {
        // Runs at HIGHEST priority, ahead of normal-priority listeners of the same event such as
        // onIncomingDamage. It acts only when the source is a TensuraDamageSource whose causing
        // entity is a living Inuyasha-set wearer. Math.max only ever raises the level: an existing
        // 3 with config 2 stays 3, while an existing 0 becomes 2. This listener does not check
        // applyingBonus.
        DamageSource source = event.getSource();
        SetBonusConfig cfg = SetBonusConfig.get();
        if (cfg.enabled && source.getEntity() instanceof LivingEntity attacker
                && source instanceof TensuraDamageSource tds
                && wears(attacker, RegaliaArmorItem.Regalia.INUYASHA)) {
            tds.tensura$setResistanceBypassLevel(Math.max(tds.tensura$getResistanceBypassLevel(), (float) cfg.inuyashaBypassLevel));
        }
    }

    /**
     * HOLY, DARKNESS and FIRE are this mod's own damage-type tags, while SPIRITUAL and PHYSICAL
     * come from tensura. Which damage types belong to each tag is set by tag data, not here.
     */
    private static final TagKey<DamageType> HOLY = tag("trnightmare", "holy");
    private static final TagKey<DamageType> DARKNESS = tag("trnightmare", "darkness");
    private static final TagKey<DamageType> FIRE = tag("trnightmare", "fire");
    private static final TagKey<DamageType> SPIRITUAL = tag("tensura", "is_spiritual");
    private static final TagKey<DamageType> PHYSICAL = tag("tensura", "is_physical");
    /**
     * VOID is a single damage type, not a tag, so source.is(VOID) matches only that exact type.
     * bonusHit also uses it as the type of Voidsteel's echo damage.
     */
    private static final ResourceKey<DamageType> VOID = ResourceKey.create(Registries.DAMAGE_TYPE, id("void"));

    /**
     * Creates damage-type tag keys. A key whose tag has no data simply matches no source.
     */
    private static TagKey<DamageType> tag(String ns, String path) {
        return TagKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath(ns, path));
    }

    /**
     * Scales incoming damage by one product of multipliers. Victim-side factors come from the
     * victim's worn sets; attacker-side factors apply when a living attacker other than the victim
     * caused the damage. Example: a Priest wearer takes damage tagged both HOLY and SPIRITUAL,
     * with priestHolyTaken 0.5 and priestSpiritualTaken 0.8. That gives mult 0.4, so 10 damage
     * becomes 4. Since every factor is a plain multiplication, the order of the checks changes
     * nothing beyond float rounding.
     */
    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        DamageSource source = event.getSource();
        SetBonusConfig cfg = SetBonusConfig.get();
        if (!cfg.enabled) return;
        // Starting at 1.0 means a victim and attacker with no matching gear leave the amount
        // untouched.
        float mult = 1.0f;

        if (wears(victim, RegaliaArmorItem.Regalia.PRIEST)) {
            if (source.is(HOLY)) mult *= (float) cfg.priestHolyTaken;
            if (source.is(SPIRITUAL)) mult *= (float) cfg.priestSpiritualTaken;
        }
        if (wears(victim, RegaliaArmorItem.Regalia.KANNUSHI)) {
            if (source.is(SPIRITUAL)) mult *= (float) cfg.kannushiSpiritualTaken;
            if (source.is(DARKNESS)) mult *= (float) cfg.kannushiDarknessTaken;
        }
        // Whether the damage counts as magic is decided by Tensura's damage helper, not by a tag
        // here.
        if (wears(victim, RegaliaArmorItem.Regalia.WITCH) && TensuraDamageHelper.isTensuraMagic(source)) {
            mult *= (float) cfg.witchMagicTaken;
        }
        if (wears(victim, RegaliaArmorItem.Regalia.INUYASHA) && source.is(SPIRITUAL)) {
            mult *= (float) cfg.inuyashaSpiritualTaken;
        }
        if (wears(victim, RegaliaArmorItem.Regalia.BENIMARU_FF) && fire(source)) {
            mult *= (float) cfg.benimaruFireFireTaken;
        }
        // Matches only the exact VOID type. Voidsteel echo hits landing on a Voidsteel wearer are
        // therefore scaled by this too.
        if (wears(victim, ArmoryWeaponItem.Style.VOIDSTEEL) && source.is(VOID)) {
            mult *= (float) cfg.voidsteelVoidTaken;
        }
        if (wears(victim, ArmoryWeaponItem.Style.SERAPHIC)) {
            // Seraphic scales every incoming source, with no type condition.
            mult *= (float) cfg.seraphicTaken;
        }
        // Uses physicalTaken, which also counts projectiles, unlike the melee-only physical used
        // for the attacker-side bonuses.
        if (wears(victim, ArmoryWeaponItem.Style.RUNEFORGED) && physicalTaken(source)) {
            mult *= (float) cfg.runeforgedPhysicalTaken;
        }
        // Moonsilver: damage taken from entities affected by holy exposure...
        if (wears(victim, ArmoryWeaponItem.Style.MOONSILVER)
                && source.getDirectEntity() != null
                && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                && RaceUtils.isAffectedByHolyExposure(source.getDirectEntity())) {
            // Requires a direct entity, so damage without one, such as falling, never qualifies,
            // and sources tagged BYPASSES_INVULNERABILITY are excluded. For a projectile, it is
            // the projectile itself that must be affected by holy exposure according to RaceUtils.
            mult *= (float) cfg.moonsilverHolyWeakTaken;
        }

        // ...and the attacker's gear against the victim.
        if (source.getEntity() instanceof LivingEntity attacker && attacker != victim && !applyingBonus) {
            // The enclosing block is skipped for self-damage and while bonusHit is dealing an
            // echo. Echoes therefore get the victim-side factors above but none of these. Here
            // Moonsilver checks the victim's holy exposure, not the attacker's.
            if (wears(attacker, ArmoryWeaponItem.Style.MOONSILVER) && RaceUtils.isAffectedByHolyExposure(victim)) {
                mult *= (float) cfg.moonsilverHolyWeakDealt;
            }
            if (wears(attacker, RegaliaArmorItem.Regalia.BENIMARU_FF) && fire(source)) {
                mult *= (float) cfg.benimaruFireFireDealt;
            }
            // "Empowered fist": a chance for Benimaru's melee hits to land empowered.
            if (wears(attacker, RegaliaArmorItem.Regalia.BENIMARU) && physical(source)
                    && attacker.getRandom().nextFloat() < (float) cfg.benimaruEmpoweredChance) {
                // nextFloat is uniform in [0,1), so a chance of 0.15 empowers about 15% of
                // qualifying hits. A chance of 0 never fires, and 1 or more fires on every hit.
                // Because of the physical check, only direct melee hits qualify.
                mult *= (float) cfg.benimaruEmpoweredDamage;
                // Particles are sent only from a ServerLevel and are purely visual. There are 12
                // crit particles at 60% of the victim's height, with spread 0.3/0.4/0.3 and speed
                // 0.25.
                if (victim.level() instanceof ServerLevel sl) {
                    sl.sendParticles(ParticleTypes.CRIT, victim.getX(), victim.getY(0.6), victim.getZ(),
                            12, 0.3, 0.4, 0.3, 0.25);
                }
            }
        }

        // Writes back only when the product differs from 1.0. Factors that cancel, such as 0.5 ×
        // 2.0, leave the event untouched too.
        if (mult != 1.0f) event.setAmount(event.getAmount() * mult);
    }

    // ---- On hit: thorns curse, lifesteal and echo damage. ----
    private static final List<Holder<MobEffect>> THORNS = List.of(
            MobEffects.POISON, MobEffects.WEAKNESS, MobEffects.MOVEMENT_SLOWDOWN,
            MobEffects.WITHER, MobEffects.BLINDNESS, MobEffects.DIG_SLOWDOWN,
            MobEffects.HUNGER, MobEffects.CONFUSION);
    /**
     * Tensura's holy damage type, used as the type of Seraphic's echo hit. It is distinct from the
     * HOLY tag that the Priest multiplier checks.
     */
    private static final ResourceKey<DamageType> HOLY_DAMAGE = ResourceKey.create(Registries.DAMAGE_TYPE,
            ResourceLocation.fromNamespaceAndPath("tensura", "holy_damage"));
    /**
     * Re-entrancy guard shared by all entities, true only during bonusHit's hurt call. While it is
     * set, onDamaged returns at once and onIncomingDamage skips attacker-side factors, so an echo
     * cannot spawn further echoes or curses.
     */
    private static boolean applyingBonus;

    /**
     * Runs after damage has been applied, where getNewDamage is the amount left after all
     * reductions. It is server-only and skipped during echoes and when the config is disabled. It
     * needs a living causing entity other than the victim; for a projectile, that is the shooter.
     */
    @SubscribeEvent
    public static void onDamaged(LivingDamageEvent.Post event) {
        LivingEntity victim = event.getEntity();
        SetBonusConfig cfg = SetBonusConfig.get();
        if (victim.level().isClientSide() || applyingBonus || !cfg.enabled) return;
        DamageSource source = event.getSource();
        if (!(source.getEntity() instanceof LivingEntity attacker) || attacker == victim) return;
        // Lifesteal and echoes scale from this final amount, not from the raw hit. A 12-point hit
        // reduced to 8 counts as 8.
        float dealt = event.getNewDamage();

        // Every qualifying hit curses the attacker, ranged or melee and even at zero damage. One
        // of the eight THORNS effects is picked uniformly and applied at amplifier 0 (level I) for
        // thornroseCurseTicks, with the victim recorded as the effect's source.
        if (wears(victim, RegaliaArmorItem.Regalia.THORNROSE)) {
            Holder<MobEffect> curse = THORNS.get(victim.getRandom().nextInt(THORNS.size()));
            attacker.addEffect(new MobEffectInstance(curse, cfg.thornroseCurseTicks, 0), victim);
        }

        // Applies to any damage kind, since it runs before the melee filter. With 8 dealt and
        // nezukoLifesteal 0.25, the attacker heals 2.
        if (dealt > 0 && wears(attacker, RegaliaArmorItem.Regalia.NEZUKO)) {
            attacker.heal(dealt * (float) cfg.nezukoLifesteal);
        }

        // Echo hits need direct melee physical damage, a positive amount and a victim still alive,
        // so a killing blow produces no echo.
        if (!physical(source) || dealt <= 0 || !victim.isAlive()) return;

        if (wears(attacker, ArmoryWeaponItem.Style.VOIDSTEEL)) {
            // Example: 10 dealt with voidsteelVoidEcho 0.3 adds a 3-point void hit from the same
            // attacker.
            bonusHit(victim, attacker, VOID, dealt * (float) cfg.voidsteelVoidEcho);
        }
        if (wears(attacker, ArmoryWeaponItem.Style.SERAPHIC)) {
            // Same pattern with Tensura holy damage: dealt × seraphicHolyEcho.
            bonusHit(victim, attacker, HOLY_DAMAGE, dealt * (float) cfg.seraphicHolyEcho);
        }
    }

    /**
     * True for either this mod's fire tag or vanilla's IS_FIRE tag, so vanilla burning damage also
     * counts for the Benimaru FF multipliers.
     */
    private static boolean fire(DamageSource source) {
        return source.is(FIRE) || source.is(DamageTypeTags.IS_FIRE);
    }

    /**
     * Direct melee only. For an arrow, the direct entity is the arrow and the causing entity is
     * the shooter, so this returns false. When both entities are null, the equality passes and the
     * type test alone decides.
     */
    private static boolean physical(DamageSource source) {
        if (source.getDirectEntity() != source.getEntity()) return false; // melee only, no projectiles
        return source.is(DamageTypes.PLAYER_ATTACK) || source.is(DamageTypes.MOB_ATTACK)
                || source.is(DamageTypes.MOB_ATTACK_NO_AGGRO) || source.is(PHYSICAL);
    }

    /** Physical damage in any delivery — melee or projectile — unlike {@link #physical},
     *  which is melee-only. */
    private static boolean physicalTaken(DamageSource source) {
        // Has no direct-entity check. An arrow, tagged IS_PROJECTILE, counts here even though
        // physical rejects it.
        return source.is(DamageTypes.PLAYER_ATTACK) || source.is(DamageTypes.MOB_ATTACK)
                || source.is(DamageTypes.MOB_ATTACK_NO_AGGRO) || source.is(PHYSICAL)
                || source.is(DamageTypeTags.IS_PROJECTILE);
    }

    /** Extra damage of the given type, dealt after the hit lands. */
    private static void bonusHit(LivingEntity victim, LivingEntity attacker, ResourceKey<DamageType> type, float amount) {
        // Amounts under 0.05 are dropped: 0.1 dealt × 0.3 gives 0.03, which is skipped. The victim
        // is checked for being alive again.
        if (amount < 0.05f || !victim.isAlive()) return;
        // The flag is set before hurt so the re-entrant damage handlers see it. The finally block
        // clears it even if hurt throws, so one failure cannot leave every later hit without its
        // bonuses.
        applyingBonus = true;
        try {
            // Zeroing invulnerableTime lets the echo land right after the hit that triggered it.
            // Otherwise the hurt cooldown that hit started would block the echo or cut it down.
            victim.invulnerableTime = 0;
            // The attacker is the causing entity, so victim-side multipliers in onIncomingDamage,
            // and onBypass, still apply to the echo.
            victim.hurt(victim.damageSources().source(type, attacker), amount);
        } finally {
            applyingBonus = false;
        }
    }
}
