/*
 * Ark spells are Magic of type MISC. Their name is drawn in ARK_GOLD, their icon is read from the
 * ark texture subfolder using the registry path, and they activate only for an entity that
 * ArkHelper.isGoddess accepts, on top of the normal Magic activation checks.
 */
package com.github.ixrotro.trnightmare.ability.magic.ark;

import com.github.ixrotro.trnightmare.ability.api.ISpiritronAbility;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.Magic;

import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/** Common base for all Ark spells: a plain {@link Magic}, with the gold
 * {@link #ARK_GOLD} name color and an {@code ark/}-subfolder icon. */
public abstract class AbstractArkMagic extends Magic implements ISpiritronAbility {
    /**
     * RGB colour applied to the name by getColoredName.
     */
    public static final int ARK_GOLD = 0xFFD66B;

    protected AbstractArkMagic() {
        super(MagicType.MISC);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        ResourceLocation id = getRegistryName();
        // A skill with no registry name falls back to ark.png.
        String path = id == null ? "ark" : id.getPath();
        return ResourceLocation.fromNamespaceAndPath("trnightmare",
                "textures/ability/magic/ark/" + path + ".png");
    }

    @Override
    @Nullable
    public MutableComponent getColoredName() {
        // If the base name is null, null is returned instead of a coloured name.
        MutableComponent name = super.getName();
        return name == null ? null : name.withColor(ARK_GOLD);
    }

    @Override
    public boolean canActivateSkill(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // The goddess check runs first, so for other entities the base activation check is never
        // reached.
        return ArkHelper.isGoddess(entity) && super.canActivateSkill(instance, entity, mode);
    }
}
