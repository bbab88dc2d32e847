package com.mimetix.monomusic.ui;

public final class ExploreViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static ExploreViewModel keepFieldType;

  /**
   * Must equal ExploreViewModel's fully qualified name, because map lookups match on this string.
   */
  public static String lazyClassKeyName = "com.mimetix.monomusic.ui.ExploreViewModel";
}
