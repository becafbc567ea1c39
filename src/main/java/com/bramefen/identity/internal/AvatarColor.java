package com.bramefen.identity.internal;

import java.util.List;

/** The colours an account can choose. */
public enum AvatarColor {

    OLIVE,
    GREEN,
    TEAL,
    BLUE,
    VIOLET,
    PLUM,
    PINK,
    ORANGE,
    BROWN,
    SLATE;

    /** The order in which colours are given to new accounts. */
    static final List<AvatarColor> FOR_NEW_ACCOUNTS =
            List.of(TEAL, ORANGE, VIOLET, OLIVE, PINK, BLUE, BROWN, PLUM, GREEN, SLATE);
}
