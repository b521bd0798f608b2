package com.github.ixrotro.trnightmare.feature.dragon;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Dragon Body form. Activating it sets HP/ATK/Armor/S.HP to the
 * {@code NightmareUltSkillConfig.TrueDragon} Dragon Body values. Deactivating
 * restores the snapshot taken at activation, so Dragon Body is
 * non-destructive to a character build.
 *
 * Max EP is multiplied by 4 at activation and divided by the stored
 * multiplier at deactivation.
 */
public final class TrueDragonBodyForm {

    /** Skill data tag boolean — set on activation, cleared on restore. */
    public static final String TAG_DRAGON_BODY = "pseudo_dragon_body_active";

    // Snapshot keys for non-destructive restore. Per-attribute so the player's
    // base value is preserved bit-for-bit on deactivation.
    private static final String SAVED_HP_BASE         = "dragon_body_saved_hp_base";
    /**
     * Stored as a float to match getHealth()/setHealth(). The other bases are doubles.
     */
    private static final String SAVED_HP_CURRENT      = "dragon_body_saved_hp";
    private static final String SAVED_ATTACK_BASE     = "dragon_body_saved_attack_base";
    private static final String SAVED_ARMOR_BASE      = "dragon_body_saved_armor_base";
    private static final String SAVED_SHP_BASE        = "dragon_body_saved_shp_base";
    private static final String SAVED_SHP_CURRENT     = "dragon_body_saved_shp";
    // Id of the dragon type the form was activated with.
    private static final String BODY_DRAGON_TYPE      = "dragon_body_type";
    // Max-EP multiplier applied at activation, divided back out on restore.
    private static final String SAVED_MAX_EP_MULT     = "dragon_body_max_ep_multiplier";
    private static final float MAX_EP_MULTIPLIER      = 4.0f;

    private TrueDragonBodyForm() {}

    /** Is the form flagged as active on this skill instance? */
    public static boolean isActive(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getBoolean(TAG_DRAGON_BODY);
    }

    /**
     * Apply Dragon Body with the given {@link DragonType}.
     *
     * Guards:
     *   - Already active + has effect → no-op.
     *   - Player already has TR Dragon Mode effect → refuse to layer.
     */
    public static boolean apply(ServerPlayer player, ManasSkillInstance instance, DragonType type) {
        // Re-applying while both the flag and the effect are present changes nothing and keeps the
        // first snapshot.
        if (isActive(instance) && player.hasEffect(NightmareMobEffects.TRUE_DRAGON_BODY)) {
            return true;
        }
        // Refuses without touching the tag, so no snapshot is taken.
        if (player.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.DRAGON_MODE))) {
            player.displayClientMessage(
                    Component.translatable("trnightmare.pseudo_dragon_body.dragon_mode_blocked")
                            .withStyle(ChatFormatting.RED),
                    true
            );
            return false;
        }

        NightmareUltSkillConfig.TrueDragon c = TrueDragonHelper.cfg();
        CompoundTag tag = instance.getOrCreateTag();

        AttributeInstance hp        = player.getAttribute(Attributes.MAX_HEALTH);
        AttributeInstance attack    = player.getAttribute(Attributes.ATTACK_DAMAGE);
        AttributeInstance armor     = player.getAttribute(Attributes.ARMOR);
        AttributeInstance maxShp    = player.getAttribute(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
        // Returns before any snapshot or change is written, so a missing attribute leaves the tag
        // and the player untouched.
        if (hp == null || attack == null || armor == null || maxShp == null) {
            return false;
        }

        // Snapshot every base we're about to overwrite, plus the live HP/S.HP
        // so restore preserves the player's actual current health.
        tag.putDouble(SAVED_HP_BASE,     hp.getBaseValue());
        tag.putFloat (SAVED_HP_CURRENT,  player.getHealth());
        tag.putDouble(SAVED_ATTACK_BASE, attack.getBaseValue());
        tag.putDouble(SAVED_ARMOR_BASE,  armor.getBaseValue());
        tag.putDouble(SAVED_SHP_BASE,    maxShp.getBaseValue());
        tag.putDouble(SAVED_SHP_CURRENT,
                TensuraEPCapability.getSpiritualHealth(player));
        tag.putString(BODY_DRAGON_TYPE, type.id());

        // Set base values to the configured Dragon Body values.
        hp.setBaseValue(c.dragonBodyHp);
        attack.setBaseValue(c.dragonBodyAttack);
        armor.setBaseValue(c.dragonBodyArmor);
        maxShp.setBaseValue(c.dragonBodyShp);

        // Refill to the new maximums.
        player.setHealth(player.getMaxHealth());
        // S.HP is set to the configured base directly, so modifiers on max S.HP are not counted in
        // this refill.
        TensuraEPCapability.setSpiritualHealth(player, c.dragonBodyShp);

        // 4× max EP — the multiplier is stored so restore can divide it out.
        tag.putFloat(SAVED_MAX_EP_MULT, MAX_EP_MULTIPLIER);
        // Multiplier is stored first so restore divides by the value actually applied: max EP 1000
        // becomes 4000, then 4000 × 1/4 gives 1000.
        EnergyHelper.multiplyMaxEP(player, MAX_EP_MULTIPLIER);

        // Add the status. Infinite duration so the form persists until
        // {@link #restore} removes it.
        player.addEffect(new MobEffectInstance(
                NightmareMobEffects.TRUE_DRAGON_BODY, -1, 0,
                /*ambient*/ false, /*visible*/ false, /*showIcon*/ true));

        // The flag is set only after every change succeeds, so the early returns above never leave
        // it true.
        tag.putBoolean(TAG_DRAGON_BODY, true);
        instance.markDirty();

        player.displayClientMessage(
                Component.translatable("trnightmare.true_dragon.dragon_body_on",
                        type.displayName())
                        .withStyle(ChatFormatting.GOLD),
                false);
        return true;
    }

    /**
     * Restore the player's pre-apply state. Idempotent — calling twice is a
     * no-op.
     */
    public static void restore(ServerPlayer player, ManasSkillInstance instance) {
        // The flag guard makes a second call return here with no effect, EP or attribute change.
        if (!isActive(instance)) return;
        CompoundTag tag = instance.getOrCreateTag();

        // 1. Strip the status.
        player.removeEffect(NightmareMobEffects.TRUE_DRAGON_BODY);

        // 2. Undo the max-EP multiplier.
        if (tag.contains(SAVED_MAX_EP_MULT)) {
            float mult = tag.getFloat(SAVED_MAX_EP_MULT);
            // A stored value of 0 or below would divide by zero, so max EP is left unscaled and
            // the key is still removed.
            if (mult > 0.0f) {
                EnergyHelper.multiplyMaxEP(player, 1.0f / mult);
            }
            tag.remove(SAVED_MAX_EP_MULT);
        }

        // 3. Restore attribute bases. Current HP is clamped to the restored
        //    maxHealth and kept at least 1.
        AttributeInstance hp        = player.getAttribute(Attributes.MAX_HEALTH);
        AttributeInstance attack    = player.getAttribute(Attributes.ATTACK_DAMAGE);
        AttributeInstance armor     = player.getAttribute(Attributes.ARMOR);
        AttributeInstance maxShp    = player.getAttribute(TensuraAttributes.MAX_SPIRITUAL_HEALTH);

        // Each attribute is restored only if it exists and has a saved key. Otherwise it keeps its
        // current base, and the keys are still cleared below.
        if (hp != null && tag.contains(SAVED_HP_BASE)) {
            hp.setBaseValue(tag.getDouble(SAVED_HP_BASE));
            // Base is restored first so getMaxHealth() is the pre-form maximum. A saved 30 HP with
            // a restored max of 20 gives 20.
            float restored = Math.min(player.getMaxHealth(),
                    tag.getFloat(SAVED_HP_CURRENT));
            // At least 1, so leaving the form never kills the player, even when the saved HP was
            // 0.
            player.setHealth(Math.max(1.0f, restored));
        }
        if (attack != null && tag.contains(SAVED_ATTACK_BASE)) {
            attack.setBaseValue(tag.getDouble(SAVED_ATTACK_BASE));
        }
        if (armor != null && tag.contains(SAVED_ARMOR_BASE)) {
            armor.setBaseValue(tag.getDouble(SAVED_ARMOR_BASE));
        }
        if (maxShp != null && tag.contains(SAVED_SHP_BASE)) {
            maxShp.setBaseValue(tag.getDouble(SAVED_SHP_BASE));
            TensuraEPCapability.setSpiritualHealth(player,
                    tag.getDouble(SAVED_SHP_CURRENT));
        }

        // 4. Clear state.
        tag.putBoolean(TAG_DRAGON_BODY, false);
        tag.remove(SAVED_HP_BASE);
        tag.remove(SAVED_HP_CURRENT);
        tag.remove(SAVED_ATTACK_BASE);
        tag.remove(SAVED_ARMOR_BASE);
        tag.remove(SAVED_SHP_BASE);
        tag.remove(SAVED_SHP_CURRENT);
        tag.remove(BODY_DRAGON_TYPE);
        instance.markDirty();

        player.displayClientMessage(
                Component.translatable("trnightmare.true_dragon.dragon_body_off")
                        .withStyle(ChatFormatting.GRAY),
                false);
    }

    /**
     * True if the form is flagged active but the effect has been removed by
     * some other path.
     */
    public static boolean shouldFallback(ManasSkillInstance instance, ServerPlayer player) {
        // Catches the effect being removed without restore, so the caller can undo the stored
        // snapshot.
        return isActive(instance)
                && !player.hasEffect(NightmareMobEffects.TRUE_DRAGON_BODY);
    }
}
