/*
 * Each Scene from the input source goes to a single serializer built at construction, and its
 * Delta events are exposed as out and stream.
 */
package com.dalnodor.meta

package object stream {
  import simplefx.all._
  import simplefx.core._

  class SceneSerializer(in: EventEmitter[Scene]) {
    val MS = FXSerializer()
    val out = MS.deltaStream

    def log(msg: String): Unit = org.slf4j.LoggerFactory.getLogger(this.getClass.getName).info(msg)

    def stream = out

    in --> { case scene: Scene => MS.transferScene("", scene) }
  }
}
