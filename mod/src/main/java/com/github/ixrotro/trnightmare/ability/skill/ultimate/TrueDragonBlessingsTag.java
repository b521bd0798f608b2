/*
 * Tracks six true-dragon blessings as entity tags on the server, and as a bitmask in the player
 * capability on the client, and keeps the magics each blessing grants in step with them. grant and
 * revoke change a tag and then call sync. sync adds the tags implied by owned ultimate skills or
 * the Veldora check, then rebuilds the mask and learns or forgets the granted magics. It sends the
 * mask to the client only when the mask has changed.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.ability.magic.truedragon.scorch.BurningEmbraceMagic;
import com.github.ixrotro.trnightmare.ability.magic.truedragon.scorch.CardinalCageMagic;
import com.github.ixrotro.trnightmare.ability.magic.truedragon.storm.RuinTempestMagic;
import com.github.ixrotro.trnightmare.capability.NightmarePlayerCapability;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.magic.EarthstarMagics;
import com.github.ixrotro.trnightmare.registry.magic.FrostMagics;
import com.github.ixrotro.trnightmare.registry.magic.HeadwindMagics;
import com.github.ixrotro.trnightmare.registry.magic.ScorchMagics;
import com.github.ixrotro.trnightmare.registry.magic.StarMagics;
import com.github.ixrotro.trnightmare.registry.magic.StormMagics;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class TrueDragonBlessingsTag {
    public static final String STAR = "star_blessing";
    public static final String HEADWIND = "headwind_blessing";
    public static final String EARTHSTAR = "earthstar_blessing";
    public static final String STORM = "storm_blessing";
    public static final String SCORCH = "scorch_blessing";
    public static final String FROST = "frost_blessing";
    /**
     * Position in this list is the bit index in the client mask: STAR is bit 0 and FROST is bit 5,
     * so FROST alone gives mask 32. Reordering the list shifts the meaning of masks that are
     * already stored.
     */
    public static final List<String> ALL = List.of(STAR, HEADWIND, EARTHSTAR, STORM, SCORCH, FROST);
    /**
     * NBT key on a learned skill instance that names the blessing which granted it, so that only
     * skills carrying this key are ever forgotten.
     */
    public static final String GRANTED_BY = "trnightmareTrueDragonBlessing";

    /**
     * Base magics granted by holding a blessing. The magics that have extra requirements are
     * handled separately at the end of sync.
     */
    private static final Map<String, List<Supplier<? extends ManasSkill>>> GRANTS = Map.of(
            STAR, List.of(StarMagics.STARDUST_PRODUCTION, StarMagics.DRAGO_NOVA, StarMagics.INVISIBLE_BARRIER),
            HEADWIND, List.of(HeadwindMagics.CRIMSON_LIGHTNING, HeadwindMagics.DEVASTATING_STORM, HeadwindMagics.LIFE_EXORCISING_WIND),
            EARTHSTAR, List.of(EarthstarMagics.GRAVITY_BREAK, EarthstarMagics.METEOR_DROP, EarthstarMagics.TECTONIC_QUAKE),
            STORM, List.of(StormMagics.DARK_LIGHTNING, StormMagics.DESTRUCTION_STORM),
            SCORCH, List.of(ScorchMagics.BLOODY_LAVA, ScorchMagics.BURNING_BREATH),
            FROST, List.of(FrostMagics.TRUE_DRAGON_BLIZZARD, FrostMagics.TRUE_DRAGON_FREEZING_BREATH)
    );

    private TrueDragonBlessingsTag() {
    }

    public static boolean has(LivingEntity entity, String blessing) {
        if (entity.level().isClientSide()) {
            // For example, SCORCH has index 4, so bit 16 is tested. An unknown name gives -1, and
            // non-players always read false.
            int bit = ALL.indexOf(blessing);
            return bit >= 0 && entity instanceof Player player && NightmarePlayerCapability.getFrom(player)
                    .map(cap -> (cap.getTrueDragonBlessings() & (1 << bit)) != 0).orElse(false);
        }
        return entity.getTags().contains(blessing);
    }

    public static boolean grant(LivingEntity entity, String blessing) {
        // Names outside ALL are rejected. A false from addTag, as for a tag that is already
        // present, also skips the sync.
        if (!ALL.contains(blessing) || !entity.addTag(blessing)) {
            return false;
        }
        sync(entity);
        return true;
    }

    public static boolean revoke(LivingEntity entity, String blessing) {
        // Unlike grant, any tag name is accepted here, but sync only acts on names in ALL.
        if (!entity.removeTag(blessing)) {
            return false;
        }
        sync(entity);
        return true;
    }

    public static void sync(LivingEntity entity) {
        if (entity.level().isClientSide()) {
            return;
        }
        // Implied blessings are only ever added here. Losing the skill later does not remove the
        // tag.
        if (SkillAPI.getSkillsFrom(entity).getSkill(UltimateSkills.VELZARD_LORD_OF_FROST.get()).isPresent()) {
            entity.addTag(FROST);
        }
        if (RuinTempestMagic.hasVeldora(entity)) {
            entity.addTag(STORM);
        }
        if (SkillAPI.getSkillsFrom(entity).getSkill(UltimateSkills.VELGRYND_LORD_OF_SCORCH.get()).isPresent()) {
            entity.addTag(SCORCH);
        }

        int mask = 0;
        for (int i = 0; i < ALL.size(); i++) {
            String blessing = ALL.get(i);
            // Runs server side only, so this reads the tags, including the ones just added above.
            boolean blessed = has(entity, blessing);
            if (blessed) {
                mask |= 1 << i;
            }
            for (Supplier<? extends ManasSkill> supplier : GRANTS.getOrDefault(blessing, List.of())) {
                syncGrant(entity, blessing, blessed, supplier.get());
            }
        }
        // This runs after the loop, so a DRAGO_NOVA granted in the loop can already count for the
        // mastery check.
        syncGrant(entity, STAR, has(entity, STAR) && isMastered(entity, StarMagics.DRAGO_NOVA.get()), StarMagics.DRAGO_BUSTER.get());
        syncGrant(entity, STORM, has(entity, STORM) && RuinTempestMagic.meetsRequirements(entity), StormMagics.RUIN_TEMPEST.get());
        syncGrant(entity, SCORCH, has(entity, SCORCH) && BurningEmbraceMagic.meetsRequirements(entity), ScorchMagics.BURNING_EMBRACE.get());
        syncGrant(entity, SCORCH, has(entity, SCORCH) && CardinalCageMagic.meetsRequirements(entity), ScorchMagics.CARDINAL_CAGE.get());

        if (entity instanceof Player player) {
            int finalMask = mask;
            NightmarePlayerCapability.getFrom(player).ifPresent(cap -> {
                // Comparing first avoids sending a capability sync on every call.
                if (cap.getTrueDragonBlessings() != finalMask) {
                    cap.setTrueDragonBlessings(finalMask);
                    NightmarePlayerCapability.sync(player);
                }
            });
        }
    }

    /**
     * An unlearned skill counts as not mastered.
     */
    private static boolean isMastered(LivingEntity entity, ManasSkill skill) {
        return SkillAPI.getSkillsFrom(entity).getSkill(skill)
                .map(instance -> instance.isMastered(entity)).orElse(false);
    }

    private static void syncGrant(LivingEntity entity, String blessing, boolean wanted, ManasSkill skill) {
        ManasSkillInstance learned = SkillAPI.getSkillsFrom(entity).getSkill(skill).orElse(null);
        // A missing skill that is wanted is learned and stamped with GRANTED_BY. The skill is
        // forgotten only when the blessing itself is gone and the stamp names that blessing. A
        // skill that is unwanted while the blessing is still held stays, and a skill learned
        // another way is never forgotten here.
        if (wanted && learned == null) {
            TensuraSkillInstance granted = new TensuraSkillInstance(skill);
            granted.getOrCreateTag().putString(GRANTED_BY, blessing);
            SkillHelper.learnSkill(entity, granted);
        } else if (!has(entity, blessing) && learned != null
                && blessing.equals(learned.getOrCreateTag().getString(GRANTED_BY))) {
            SkillAPI.getSkillsFrom(entity).forgetSkill(skill);
        }
    }
}
