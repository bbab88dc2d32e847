package com.mimetix.monomusic;

/**
 * The activity component implements this to inject fields into MainActivity.
 */
public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
