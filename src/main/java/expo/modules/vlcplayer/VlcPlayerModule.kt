/*
 * Registers a native view for JavaScript under the module name IPTVVlcPlayer and routes all of its
 * work through helpers. Each prop setter passes the view and the incoming value, which may be
 * null, to its own helper. After a batch of prop changes a single hook runs once more on the view.
 * The five async commands pack the view and any argument into an array for their helpers.
 * Background, foreground and destroy events are handled once for the module, not once for each
 * view.
 */
package expo.modules.vlcplayer

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.views.decorators.UseCSSProps

class VlcPlayerModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("IPTVVlcPlayer")

    // View with props and events
    View(VlcPlayerView::class) {
      UseCSSProps()

      // Only the names listed here can be sent from the view to JavaScript listeners, so a new
      // event has to be declared here before it can be dispatched.
      Events(
        "onBuffering",
        "onPlaying",
        "onPaused",
        "onStopped",
        "onEndReached",
        "onError",
        "onTimeChanged",
        "onPositionChanged",
        "onFirstPlay",
        "onTracksChanged",
        "onStats"
      )

      // Props
      Prop("source") { view: VlcPlayerView, source: String? ->
        SourceProp(view, source)
      }

      // Every prop is typed as nullable, so a prop cleared on the JavaScript side reaches its
      // helper as null rather than as a default value.
      Prop("paused") { view: VlcPlayerView, paused: Boolean? ->
        PausedProp(view, paused)
      }

      Prop("rate") { view: VlcPlayerView, rate: Float? ->
        RateProp(view, rate)
      }

      Prop("volume") { view: VlcPlayerView, volume: Int? ->
        VolumeProp(view, volume)
      }

      Prop("muted") { view: VlcPlayerView, muted: Boolean? ->
        MutedProp(view, muted)
      }

      Prop("audioTrack") { view: VlcPlayerView, audioTrack: Int? ->
        AudioTrackProp(view, audioTrack)
      }

      Prop("subtitleTrack") { view: VlcPlayerView, subtitleTrack: Int? ->
        SubtitleTrackProp(view, subtitleTrack)
      }

      Prop("repeat") { view: VlcPlayerView, repeat: Boolean? ->
        RepeatModeProp(view, repeat)
      }

      Prop("playInBackground") { view: VlcPlayerView, playInBackground: Boolean? ->
        PlayInBackgroundProp(view, playInBackground)
      }

      Prop("audioMixingMode") { view: VlcPlayerView, audioMixingMode: String? ->
        AudioMixingModeProp(view, audioMixingMode)
      }

      Prop("options") { view: VlcPlayerView, options: List<String>? ->
        VlcOptionsProp(view, options)
      }

      Prop("metadata") { view: VlcPlayerView, metadata: Map<String, String>? ->
        MetadataProp(view, metadata)
      }

      Prop("showNotificationControls") { view: VlcPlayerView, showNotificationControls: Boolean? ->
        ShowNotificationControlsProp(view, showNotificationControls)
      }

      Prop("videoScale") { view: VlcPlayerView, videoScale: String? ->
        VideoScaleModeProp(view, videoScale)
      }

      // Lifecycle hooks
      OnViewDidUpdateProps { view: VlcPlayerView ->
        // Called after props are updated
        CreatePlayerOnUpdateFunction(view)
      }

      // Functions
      AsyncFunction("play") { view: VlcPlayerView ->
        PlayFunction()(arrayOf(view))
      }

      AsyncFunction("pause") { view: VlcPlayerView ->
        PauseFunction()(arrayOf(view))
      }

      // Unlike play and pause, stop passes the array straight to StopViewFunction instead of first
      // constructing an instance and then invoking it.
      AsyncFunction("stop") { view: VlcPlayerView ->
        StopViewFunction(arrayOf(view))
      }

      // The array is built as view first and argument second, and seekTo takes whole milliseconds
      // while seekToPosition below takes a Float.
      AsyncFunction("seekTo") { view: VlcPlayerView, positionMs: Int ->
        SeekToFunction()(arrayOf(view, positionMs))
      }

      AsyncFunction("seekToPosition") { view: VlcPlayerView, position: Float ->
        SeekToPositionFunction()(arrayOf(view, position))
      }
    }

    // Activity lifecycle hooks
    OnActivityEntersBackground {
      // These handlers receive no view, so the view they act on is not chosen by this definition.
      ActivityEntersBackgroundHandler()()
    }

    OnActivityEntersForeground {
      ActivityEntersForegroundHandler()()
    }

    OnDestroy {
      DestroyHandler()()
    }
  }
}
