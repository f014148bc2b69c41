package com.google.android.exoplayer2.source.dash;

import com.google.android.exoplayer2.source.chunk.ChunkSource;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;

import com.google.android.exoplayer2.upstream.LoaderErrorThrower;
import com.google.android.exoplayer2.upstream.TransferListener;

import mediaformat.MetadataFormat;

import com.google.android.exoplayer2.analytics.PlayerId;

import java.util.List;

public interface a_2 extends ChunkSource {

  interface a_3 {
    /**
     * Builds an a_2 for one period of the manifest from the given adaptation sets and track type.
     */
    a_2 a(
        LoaderErrorThrower chunkIndexLoader,
        DashManifest trackSelection,
        app.media.stream.ExclusionTracker exclusionTracker,
        int trackType,
        int[] adaptationSetIndices,
        ExoTrackSelection manifest,
        int periodIndex,
        long availabilityStartTimeMs,
        boolean enableEventMessageTrack,
        List<MetadataFormat> closedCaptionFormats,
        PlayerEmsgHandler.PlayerTrackEmsgHandler playerEmsgCallback,
        TransferListener transferListener,
        PlayerId fragmentAdvancer);
  }

  void b(ExoTrackSelection newManifest);

  void d(DashManifest trackSelection, int toIndex);
}
