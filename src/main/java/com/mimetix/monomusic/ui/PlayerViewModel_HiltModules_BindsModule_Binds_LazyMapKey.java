package com.mimetix.monomusic.ui;

public final class PlayerViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static PlayerViewModel keepFieldType;

  /**
   * Must equal PlayerViewModel's fully qualified name, because map lookups match on this string.
   */
  public static String lazyClassKeyName = "com.mimetix.monomusic.ui.PlayerViewModel";
}
