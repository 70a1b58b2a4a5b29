// Stand-in for the simplefx library: `all` and `experimental` are the same object as `core`.
package object simplefx {
  final val all: core.type = core
  final val experimental: core.type = core
}
