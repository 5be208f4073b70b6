package expo.modules.vlcplayer

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.views.decorators.UseCSSProps

class VlcPlayerModule : Module() {
  override fun definition() = ModuleDefinition {
    // JavaScript looks up this module by this exact string, so renaming it breaks every caller on
    // the JS side.
    Name("IPTVVlcPlayer")

    // View with props and events
    View(VlcPlayerView::class) {
      UseCSSProps()

      // Only the event names listed here can be dispatched from the view, and each arrives in JS
      // as a prop of the same name.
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
      }

      // Props are nullable so that a prop removed or left undefined in JS arrives here as null
      // rather than failing conversion.
      Prop("paused") { view: VlcPlayerView, paused: Boolean? ->
      }

      Prop("rate") { view: VlcPlayerView, rate: Float? ->
      }

      Prop("volume") { view: VlcPlayerView, volume: Int? ->
      }

      Prop("muted") { view: VlcPlayerView, muted: Boolean? ->
      }

      Prop("audioTrack") { view: VlcPlayerView, audioTrack: Int? ->
      }

      Prop("subtitleTrack") { view: VlcPlayerView, subtitleTrack: Int? ->
      }

      Prop("repeat") { view: VlcPlayerView, repeat: Boolean? ->
      }

      Prop("playInBackground") { view: VlcPlayerView, playInBackground: Boolean? ->
      }

      Prop("audioMixingMode") { view: VlcPlayerView, audioMixingMode: String? ->
      }

      Prop("options") { view: VlcPlayerView, options: List<String>? ->
      }

      Prop("metadata") { view: VlcPlayerView, metadata: Map<String, String>? ->
      }

      Prop("showNotificationControls") { view: VlcPlayerView, showNotificationControls: Boolean? ->
      }

      Prop("videoScale") { view: VlcPlayerView, videoScale: String? ->
      }

      // Lifecycle hooks
      OnViewDidUpdateProps { view: VlcPlayerView ->
        // Called after props are updated
      }

      // Functions
      AsyncFunction("play") { view: VlcPlayerView ->
      }

      AsyncFunction("pause") { view: VlcPlayerView ->
      }

      AsyncFunction("stop") { view: VlcPlayerView ->
      }

      AsyncFunction("seekTo") { view: VlcPlayerView, positionMs: Int ->
      }

      AsyncFunction("seekToPosition") { view: VlcPlayerView, position: Float ->
      }
    }

    // Activity lifecycle hooks
    OnActivityEntersBackground {
    }

    OnActivityEntersForeground {
    }

    // Runs once when the module itself is torn down, which is separate from any single view going
    // away.
    OnDestroy {
    }
  }
}
