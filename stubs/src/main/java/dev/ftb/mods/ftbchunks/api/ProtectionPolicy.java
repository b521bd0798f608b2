// Stand-in for FTB Chunks' ProtectionPolicy: allow, deny, or leave it to the normal checks.
package dev.ftb.mods.ftbchunks.api;

public enum ProtectionPolicy { ALLOW, DENY, CHECK }
