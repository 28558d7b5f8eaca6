/*
 * Fills AudioStream's muxer field from a Provider. injectMembers rejects a null target with
 * NullPointerException. The static injectMuxer sets the same field without needing an injector
 * instance.
 */
package org.jalrinix.audio;

import dagger.MembersInjector;

import javax.inject.Provider;

import org.jalrinix.muxer.EasyMuxer;

public final class AudioStream_MembersInjector implements MembersInjector<AudioStream> {
  private final Provider<EasyMuxer> muxerProvider;

  public AudioStream_MembersInjector(Provider<EasyMuxer> muxerProvider) {  
    this.muxerProvider = muxerProvider;
  }

  public static MembersInjector<AudioStream> create(Provider<EasyMuxer> muxerProvider) {  
    return new AudioStream_MembersInjector(muxerProvider);
  }

  @Override
  public void injectMembers(AudioStream instance) {  
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Each call asks the provider again, so whether instances share a muxer depends on the
    // provider's scoping.
    instance.muxer = muxerProvider.get();
  }

  public static void injectMuxer(AudioStream instance, Provider<EasyMuxer> muxerProvider) {  
    instance.muxer = muxerProvider.get();
  }
}
