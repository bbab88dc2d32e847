package com.mimetix.monomusic.player;

/**
 * The system creates services, so a PlaybackService receives its dependencies through field
 * injection.
 */
public interface PlaybackService_GeneratedInjector {
  void injectPlaybackService(PlaybackService playbackService);
}
