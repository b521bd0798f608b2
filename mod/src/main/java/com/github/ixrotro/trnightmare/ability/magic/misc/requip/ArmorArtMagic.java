package com.github.ixrotro.trnightmare.ability.magic.misc.requip;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * <b>Armor Art</b> — casts the art of the currently active requip form. Only a Heaven's Wheel form
 * cycles between two modes:
 *
 * <ul>
 *   <li>mode 0 (PRIMARY) — the form's primary art;</li>
 *   <li>mode 1 (SECONDARY) — its secondary art.</li>
 * </ul>
 *
 * The art cooldown starts only when {@link RequipArts#use} reports the art as spent.
 */
public class ArmorArtMagic extends AbstractRequipMagic {

    public ArmorArtMagic() {
        super("armor_art");
    }

    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // The skill can only be learned while RequipForms.knightInstance finds an instance.
        return RequipForms.knightInstance(entity) != null;
    }

    // --- modes -------------------------------------------------------------------------------------

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 2; // 0 PRIMARY, 1 SECONDARY
    }

    /**
     * The reverse flag is ignored, since with two modes both directions give the same result. For
     * example, mode 1 goes to 0 and mode 0 goes to 1.
     */
    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Only Heaven's Wheel cycles between the two modes; every other form stays on mode 0.
        return RequipForms.active(entity) == RequipForm.HEAVENS_WHEEL ? Math.floorMod(mode + 1, 2) : 0;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // floorMod keeps any mode value in range. For example, mode 3 maps to secondary and -1
        // maps to 1, which is also secondary.
        return Math.floorMod(mode, 2) == 0 ? "armor_art.primary" : "armor_art.secondary";
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return Component.translatable("trnightmare.magic.armor_art.mode." + Math.floorMod(mode, 2));
    }

    // --- cast gate: active form ----------------------------------------------------------------------

    public int getDefaultCastTime() {
        return 0;
    }

    // The cast time comes from the active form's config.
    @Override
    public int getCastingTime(ManasSkillInstance instance, LivingEntity entity) {
        RequipForm form = RequipForms.active(entity);
        // A negative configured cast time is clamped to 0. With no active form the time is 0, and
        // canStart then rejects the cast.
        return form == null ? 0 : Math.max(0, form.cfg().artCastTicks);
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        RequipForm form = RequipForms.active(entity);
        // With no active form the cost is 0, because canStart refuses the cast anyway.
        return form == null ? 0 : form.cfg().artCost;
    }

    @Override
    protected boolean canStart(ManasSkillInstance instance, LivingEntity entity, int mode) {
        if (!(entity instanceof ServerPlayer player)) return false;
        RequipForm form = RequipForms.active(player);
        if (form == null) {
            fail(player, "trnightmare.magic.armor_art.no_form");
            return false;
        }
        return true;
    }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode) {
        if (!(entity instanceof ServerPlayer player)) return;
        RequipForm form = RequipForms.active(player);
        // The form is re-read because cast runs after the cast time. If there is no form, no art
        // is used and no cooldown starts.
        if (form == null) return;

        // The cooldown starts only if the art was actually used.
        boolean spent = RequipArts.use(level, player, form, magicSource(instance, entity, mode),
                scaled(instance, entity, form.cfg().artDamage), Math.floorMod(mode, 2));
        if (spent) RequipForms.startArtCooldown(player, instance, form);
    }
}
