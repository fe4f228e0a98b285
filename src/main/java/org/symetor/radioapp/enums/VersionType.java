package org.symetor.radioapp.enums;

/**
 * The versions the app stores. The ordinal is the row id in the versions table, so new types go
 * at the end.
 */
public enum VersionType {
    Favorites,
    ChannelsLastUpdate,
    Branding
}
