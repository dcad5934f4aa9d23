/*
 * A plain mutable holder with public fields and no logic; until they are set, enabled is false and
 * both numbers are zero.
 */
package app.channel.model;

/**
 * The mobile network the sponsor (zero-rating) settings are asked for: enabled while the active
 * network is the mobile one of a known carrier, with its MCC (settingsId) and MNC (settingsVersion).
 */
public class SponsorSettings {
    public boolean enabled;
    public int settingsId;
    public int settingsVersion;
}
