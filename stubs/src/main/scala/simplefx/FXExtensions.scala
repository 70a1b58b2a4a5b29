// Stand-in for the simplefx library's extension members on JavaFX classes, written from the project's callers.
package simplefx

trait FXExtensions { self: Reactive with TimeSupport =>
}
