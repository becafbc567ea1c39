package com.bramefen.catalog.internal;

import com.bramefen.common.BusinessException;

import java.util.Locale;

/**
 * The program's own pictures for an item's tile in the till's panel of items without a barcode.
 */
public enum ProductPicture {

  // Vegetables and herbs.
  TOMATO, CUCUMBER, POTATO, ONION, GARLIC, CARROT, EGGPLANT, HOT_PEPPER, LEAFY_GREEN, BROCCOLI, CORN, MUSHROOM,
  HERBS, LEAVES,

  // Fruits and nuts.
  AVOCADO, APPLE, GREEN_APPLE, PEAR, ORANGE, LEMON, BANANA, WATERMELON, MELON, GRAPES,
  STRAWBERRY, CHERRIES, PEACH, MANGO, PINEAPPLE, COCONUT, KIWI, PEANUTS, CHESTNUT,

  // Staples.
  RICE, GRAIN, SALT, BREAD,

  // Bakery and sweets.
  BAGUETTE, CROISSANT, BAGEL, CAKE, COOKIE, CANDY, CHOCOLATE, PIE, MOON_CAKE, DOUGHNUT,
  PANCAKES, CUSTARD, CUPCAKE, BIRTHDAY_CAKE, ICE_CREAM, SOFT_ICE_CREAM, LOLLIPOP,

  // Dairy, meat, fish and drinks.
  EGG, CHEESE, BUTTER, MILK, MEAT, CHICKEN, FISH, COFFEE, TEA, DRINK, HONEY;

  /** A picture by its name, in any case; none for a missing or blank name, and an unknown name is refused. */
  static ProductPicture parse(String name) {
    if (name == null || name.isBlank()) {
      return null;
    }
    try {
      return valueOf(name.trim().toUpperCase(Locale.ROOT));
    } catch (IllegalArgumentException e) {
      throw new BusinessException("INVALID_PRODUCT", "There is no picture called " + name.trim());
    }
  }
}
