package com.mimetix.monomusic.ui;

public final class LibraryViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static LibraryViewModel keepFieldType;

  /**
   * Must equal LibraryViewModel's fully qualified name, because map lookups match on this string.
   */
  public static String lazyClassKeyName = "com.mimetix.monomusic.ui.LibraryViewModel";
}
