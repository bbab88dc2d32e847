package com.mimetix.monomusic.ui;

public final class MusicViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static MusicViewModel keepFieldType;

  /**
   * Must equal MusicViewModel's fully qualified name, because map lookups match on this string.
   */
  public static String lazyClassKeyName = "com.mimetix.monomusic.ui.MusicViewModel";
}
