/*
 * Renders one snapshot of an application view for a single client message and returns it as a
 * Future. On the FX thread it builds a short-lived view, feeds it the message, and completes a
 * promise from the view's send. The instance is then disposed, either after that send or after a
 * 10-second timeout if send has not come by then.
 */
package com.dalnodor.internal.communicator

import simplefx.core._
import p.Data.Input.{ClientInfo, ClientMessageInput}
import p.Data.ServerMessage
import com.dalnodor.internal.config.ApplicationStarter.ApplicationDefinition

import scala.concurrent.{Future, Promise}
import scala.util.Try

object ViewSnapshot {

  /**
   * Uses the first ClientInfo found in the input; if there is none, head throws
   * NoSuchElementException.
   */
  def getInfo(message: ClientMessageInput): ClientInfo = {
    val clientInfos = message.input collect {
      case info: ClientInfo => info
    }
    clientInfos.head
  }

  def getSnapshot(appDef: ApplicationDefinition, message: ClientMessageInput): Future[ServerMessage] = {
    // Starts a new instance on every call, and the overload below disposes it when the snapshot
    // ends.
    val instance = com.dalnodor.internal.config.ApplicationStarter.getApplication(appDef, None)
    getSnapshot(instance, message)
  }

  def getSnapshot(instance: InstanceImpl,
                  clientMessage: ClientMessageInput
                 ): Future[ServerMessage] = inFX {

    val promise = Promise[ServerMessage]()
    new ViewImpl(instance, getInfo(clientMessage)) {
      override def sendWhenFinished = true

      // Completes the promise with the view's output, then queues the disposal on the FX thread
      // instead of running it inside send.
      override def send(output: ServerMessage): Unit = {
        promise.complete(Try(output))
        inFX {
          instance.dispose("snapshot-finished")
        }
      }

      receiveInput(clientMessage)
    }

    inFX {
      // Fails and disposes only when send has not already completed the promise, so a finished
      // snapshot is not disposed a second time here.
      in(10 s) --> {
        if(!promise.isCompleted) {
          promise.failure(new Exception("getSnapshot timed out after 10 seconds."))
          instance.dispose("snapshot-timeout")
        }
      }
    }

    promise.future
  }
}
