package com.mimetix.monomusic;

/**
 * The singleton component implements this to inject fields into MusicApplication.
 */
public interface MusicApplication_GeneratedInjector {
  void injectMusicApplication(MusicApplication musicApplication);
}
