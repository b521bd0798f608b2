// Stand-in for Mojang authlib's GameProfile: a player's id, name and profile properties.
package com.mojang.authlib;

import com.mojang.authlib.properties.PropertyMap;
import java.util.Objects;
import java.util.UUID;

/**
 * Keeps id and name unchecked: unlike authlib, the constructor accepts both as null.
 */
public class GameProfile {
    private final UUID id;
    private final String name;
    private final PropertyMap properties = new PropertyMap();
    public GameProfile(UUID id, String name) { this.id = id; this.name = name; }
    public UUID getId() { return id; }
    public String getName() { return name; }
    public PropertyMap getProperties() { return properties; }
    @Override public boolean equals(Object o) { return o instanceof GameProfile p && Objects.equals(p.id, id) && Objects.equals(p.name, name); }
    @Override public int hashCode() { return Objects.hash(id, name); }
    @Override public String toString() { return "GameProfile{id=" + id + ", name=" + name + "}"; }
}
