package com.bramefen.identity.internal;

/** The pictures an account can choose. */
public enum AvatarIcon {
        CAT, BIRD, FISH, RABBIT, TURTLE, FLOWER, LEAF, PALM,
        MOUNTAIN, SNOWFLAKE, CHERRY, LEMON, COFFEE, HEART,
        GEM, FEATHER, SAILBOAT
}
