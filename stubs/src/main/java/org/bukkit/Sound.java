// Stand-in for the Bukkit API: the sound the october config names.
package org.bukkit;

public enum Sound {
    ENTITY_PLAYER_LEVELUP
}
