// Stand-in for Tensura's TensuraKeybinds: the key mappings and what pressing an ability key does.
package io.github.manasmods.tensura.client;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

public final class TensuraKeybinds {
    public static final KeyMapping NEXT_ABILITY_MODE = new KeyMapping("key.tensura.next_ability_mode", 86, "key.category.tensura");
    public static final KeyMapping PREVIOUS_ABILITY_MODE = new KeyMapping("key.tensura.previous_ability_mode", 66, "key.category.tensura");

    private TensuraKeybinds() {}

    private static void send(int slot, boolean pressed) {
        var player = Minecraft.getInstance().player;
        if (player == null) return;
        AbilitySlot ability = TensuraStorages.getAbilityFrom(player).getAbilitySlot(slot);
        ManasSkill skill = ability.getSkill();
        if (skill == null) return;
        if (pressed) SkillAPI.skillActivationPacket(skill.getRegistryName(), slot, ability.getMode());
        else SkillAPI.skillReleasePacket(skill.getRegistryName(), slot, ability.getMode());
    }

    public static void onAbilityPressed(int slot) { send(slot, true); }
    public static void onAbilityReleased(int slot) { send(slot, false); }
}
