/*
 * Builds a scene with a close button, a label and an upload label for the WebAPI tests. It records
 * the selected file name, calls `closeInstance` when the button is pressed and keeps the last
 * started instance in the companion.
 */
package com.dalnodor.example

import javafx.scene.Scene
import javafx.scene.control.{Button, Label}
import javafx.scene.layout.VBox
import javafx.stage.Stage
import com.dalnodor.webapi.JProApplication

/** An app whose WebAPI the tests use; the last started one is kept. */
class WebAPITestApp extends JProApplication {
  val upload = new Label("upload")
  var selected: String = null

  def start(stage: Stage): Unit = {
    // The upload label is a field, so tests can read its WebAPI id.
    val uploader = getWebAPI().makeFileUploadNode(upload)
    // The name is recorded before the upload starts, so a test can check it once the upload is
    // done.
    uploader.onFileSelectedProperty().set(name => {
      selected = name
      uploader.uploadFile()
    })
    val close = new Button("close")
    close.setOnAction(_ => getWebAPI().closeInstance())
    stage.setScene(new Scene(new VBox(close, new Label("WebAPI test"), upload), 300, 200))
    stage.show()
    // Set last, once the scene has been shown.
    WebAPITestApp.last = this
  }
}

object WebAPITestApp {
  /**
   * Volatile because the FX thread writes it and test threads read it.
   */
  @volatile var last: WebAPITestApp = null
}
