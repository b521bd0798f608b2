// Stand-in for nightmareutils' MimicryAttributeHelper: gives a player a copied shape's base attributes while mimicking.
package dev.shadowako.nightmareutils.mimicry;

import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

public final class MimicryAttributeHelper {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("nightmareutils", "mimicry_attributes");
    private static final List<Holder<Attribute>> COPIED = List.of(Attributes.MOVEMENT_SPEED, Attributes.ATTACK_DAMAGE, Attributes.ARMOR);

    private MimicryAttributeHelper() {}

    public static void applyEntityMimicAttributes(Player player, LivingEntity shape) {
        clearMimicAttributes(player);
        for (Holder<Attribute> a : COPIED) {
            AttributeInstance mine = player.getAttribute(a), theirs = shape.getAttribute(a);
            if (mine == null || theirs == null) continue;
            double delta = theirs.getBaseValue() - mine.getBaseValue();
            if (delta != 0) mine.addTransientModifier(new AttributeModifier(ID, delta, AttributeModifier.Operation.ADD_VALUE));
        }
    }

    public static void clearMimicAttributes(Player player) {
        for (Holder<Attribute> a : COPIED) {
            AttributeInstance mine = player.getAttribute(a);
            if (mine != null) mine.removeModifier(ID);
        }
    }
}
