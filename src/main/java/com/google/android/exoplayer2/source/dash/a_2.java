/*
 * Declares the contract for a DASH chunk source: a ChunkSource that can also take a new track
 * selection or a refreshed manifest, plus a factory that builds one from the manifest, period and
 * adaptation set indices, track type, clock offset, caption formats, event message handler and
 * transfer listener.
 */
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

  interface Factory {
    a_2 createDashChunkSource(
        LoaderErrorThrower manifestLoaderErrorThrower,
        DashManifest manifest,
        app.media.stream.ExclusionTracker exclusionTracker,
        int periodIndex,
        int[] adaptationSetIndices,
        ExoTrackSelection trackSelection,
        int trackType,
        long elapsedRealtimeOffsetMs,
        boolean enableEventMessageTrack,
        List<MetadataFormat> closedCaptionFormats,
        PlayerEmsgHandler.PlayerTrackEmsgHandler playerEmsgHandler,
        TransferListener transferListener,
        PlayerId playerId);
  }

  void updateTrackSelection(ExoTrackSelection trackSelection);

  /**
   * Takes the refreshed manifest together with the index of this source's period within it.
   */
  void updateManifest(DashManifest newManifest, int periodIndex);
}
