package fi.selbenix.common

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * A thin wrapper around [ProcessLifecycleOwner] that reports when the app moves
 * between the foreground and the background.
 */
class ApplicationLifecycle
    @JvmOverloads
    constructor(
        private val callbacks: Callbacks? = null,
        startListening: Boolean = true,
    ) : LifecycleEventObserver {
        private val processLifecycleOwner: LifecycleOwner = ProcessLifecycleOwner.get()

        /**
         * Whether the app is currently in the background.
         */
        var appInBackground: Boolean
            private set

        // With no replay, late collectors see no past transition. The one extra slot plus
        // DROP_OLDEST means tryEmit never fails, and a slow collector only keeps the latest event.
        private val _eventFlow =
            MutableSharedFlow<Event>(
                replay = 0,
                extraBufferCapacity = 1,
                onBufferOverflow = BufferOverflow.DROP_OLDEST,
            )
        val eventFlow: SharedFlow<Event> = _eventFlow.asSharedFlow()

        sealed interface Event {
            /**
             * Triggered when the app has come from background to foreground.
             */
            data object AppToForeground : Event

            /**
             * Triggered when the app has gone from foreground to background.
             */
            data object AppToBackground : Event
        }

        interface Callbacks {
            /**
             * Triggered when the app has come from background to foreground.
             */
            fun onAppToForeground()

            /**
             * Triggered when the app has gone from foreground to background.
             */
            fun onAppToBackground()
        }

        // With startListening false, appInBackground keeps this initial value until
        // startListeningForApplicationLifecycleCallbacks is called.
        init {
            if (startListening) {
                startListeningForApplicationLifecycleCallbacks()
            }
            // Assigned after registration, so this overwrites anything the observer set while
            // being added.
            val lifecycleState = processLifecycleOwner.lifecycle.currentState
            // Any state below RESUMED counts as background
            appInBackground =
                when (lifecycleState) {
                    Lifecycle.State.DESTROYED,
                    Lifecycle.State.INITIALIZED,
                    Lifecycle.State.CREATED,
                    Lifecycle.State.STARTED,
                    -> true

                    Lifecycle.State.RESUMED -> false
                }
        }

        override fun onStateChanged(
            source: LifecycleOwner,
            event: Lifecycle.Event,
        ) {
            when (event) {
                // Guarded so repeated ON_RESUME events report only a real background-to-foreground
                // change.
                Lifecycle.Event.ON_RESUME ->
                    if (appInBackground) {
                        appInBackground = false
                        // Flow collectors are notified before the callback runs.
                        _eventFlow.tryEmit(Event.AppToForeground)
                        callbacks?.onAppToForeground()
                    }

                // ON_STOP, not ON_PAUSE, marks the app as backgrounded, so brief pauses don't
                // count.
                Lifecycle.Event.ON_STOP ->
                    if (!appInBackground) {
                        appInBackground = true
                        _eventFlow.tryEmit(Event.AppToBackground)
                        callbacks?.onAppToBackground()
                    }

                else -> {
                    // Intentionally empty
                }
            }
        }

        fun startListeningForApplicationLifecycleCallbacks() {
            processLifecycleOwner.lifecycle.addObserver(this)
        }

        // Once removed, appInBackground stops updating and no further events are emitted.
        fun stopListeningForApplicationLifecycleCallbacks() {
            processLifecycleOwner.lifecycle.removeObserver(this)
        }
    }
