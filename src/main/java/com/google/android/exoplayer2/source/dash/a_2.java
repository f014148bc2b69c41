package com.google.android.exoplayer2.source.dash;

import L1.j;

import c2.E_2;
import c2.L_2;

import mediaformat.MetadataFormat;

import i1.K_2;

import java.util.List;

public interface a_2 extends j {

  interface a_3 {
    /**
     * Builds an a_2 for one period of the manifest from the given adaptation sets and track type.
     */
    a_2 a(
        E_2 chunkIndexLoader,
        N1.c_2 trackSelection,
        app.media.stream.ExclusionTracker exclusionTracker,
        int trackType,
        int[] adaptationSetIndices,
        b2.j manifest,
        int periodIndex,
        long availabilityStartTimeMs,
        boolean enableEventMessageTrack,
        List<MetadataFormat> closedCaptionFormats,
        f_2.c_2 playerEmsgCallback,
        L_2 transferListener,
        K_2 fragmentAdvancer);
  }

  void b(b2.j newManifest);

  void d(N1.c_2 trackSelection, int toIndex);
}
