// Stand-in for the simplefx library's SimpleFXAppFactory, written from the project's callers.
package simplefx.application.impl

trait SimpleFXAppFactory {
  def createApp: SimpleFXAppObject
}
