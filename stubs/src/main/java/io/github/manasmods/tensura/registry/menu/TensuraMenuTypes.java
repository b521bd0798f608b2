// Stand-in for Tensura's TensuraMenuTypes: the menu types of Tensura's menus that this mod opens, registered with the mod bus.
package io.github.manasmods.tensura.registry.menu;

import dev.architectury.registry.registries.DeferredRegister;
import dev.architectury.registry.registries.RegistrySupplier;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.menu.NamingMenu;
import io.github.manasmods.tensura.menu.SkillCreationMenu;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;

public final class TensuraMenuTypes {
    public static final DeferredRegister<MenuType<?>> REGISTRY = DeferredRegister.create("tensura", Registries.MENU);

    public static final RegistrySupplier<MenuType<SkillCreationMenu>> SKILL_CREATION = REGISTRY.register("skill_creation",
            () -> IMenuTypeExtension.create((id, inventory, buf) -> new SkillCreationMenu(id, SkillAPI.getSkillRegistry().get(buf.readResourceLocation()), buf.readInt(), buf.readList(FriendlyByteBuf::readResourceLocation))));
    public static final RegistrySupplier<MenuType<NamingMenu>> NAMING = REGISTRY.register("naming",
            () -> IMenuTypeExtension.create((id, inventory, buf) -> new NamingMenu(id, inventory, inventory.player, buf.readInt())));

    private TensuraMenuTypes() {}
}
