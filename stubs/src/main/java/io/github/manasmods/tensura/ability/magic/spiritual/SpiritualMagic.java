// Stand-in for Tensura's SpiritualMagic: magic borrowed from a spirit of one element and level.
package io.github.manasmods.tensura.ability.magic.spiritual;

import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.Magic;

public class SpiritualMagic extends Magic {
    public enum SpiritLevel {
        LESSER(1, "lesser"), MEDIUM(2, "medium"), GREATER(3, "greater"), LORD(4, "lord");
        private final int id;
        private final String spiritName;
        SpiritLevel(int id, String spiritName) { this.id = id; this.spiritName = spiritName; }
        public int getId() { return id; }
        public String getSpiritName() { return spiritName; }
        public String getSerializedName() { return spiritName; }
        public net.minecraft.network.chat.Component getSpiritName(Element element) { return net.minecraft.network.chat.Component.translatable("tensura.spirit." + element.getNamespace() + "." + spiritName); }
        public static SpiritLevel byId(int id) { for (SpiritLevel l : values()) if (l.id == id) return l; return LESSER; }
    }

    private final Element elemental;
    private final SpiritLevel level;

    public SpiritualMagic(Element elemental, SpiritLevel level) { super(MagicType.SPIRITUAL); this.elemental = elemental; this.level = level; }

    public Element getElemental() { return elemental; }
    public SpiritLevel getLevel() { return level; }
}
