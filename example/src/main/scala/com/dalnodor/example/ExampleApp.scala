/*
 * Sets up one control per web job: a button that relabels, a text field, a file upload, a resource
 * download and a visit counter kept in a cookie. The upload, download and cookie actions all go
 * through `getWebAPI()`, so they only work once this app runs behind the web server.
 */
package com.dalnodor.example

import javafx.scene.Scene
import javafx.scene.control.{Button, Label, TextField}
import javafx.scene.layout.VBox
import javafx.stage.Stage
import com.dalnodor.webapi.JProApplication

/** A control for each job of the WebAPI, to try them by hand. */
class ExampleApp extends JProApplication {
  def start(stage: Stage): Unit = {
    val label = new Label("Hello from the server")
    val button = new Button("Click me")
    button.setOnAction(_ => label.setText("Button clicked"))
    val text = new TextField("edit me")
    val upload = new Label("Drop or click to upload a file")
    // The label becomes the upload target, and the node built around it reports the selection and
    // the finished upload.
    val uploader = getWebAPI().makeFileUploadNode(upload)
    // Choosing a file starts nothing by itself: this handler shows the name and then asks for the
    // upload.
    uploader.onFileSelectedProperty().set(name => {
      upload.setText("Uploading " + name)
      uploader.uploadFile()
    })
    // The uploaded-file property can change to null, so the label is only updated once a real file
    // is there.
    uploader.uploadedFileProperty().addListener((_, _, file) => if (file != null) upload.setText("Uploaded " + file.getName))
    val download = new Button("Download")
    download.setOnAction(_ => getWebAPI().downloadResource("/jpro.conf"))
    val cookie = new Button("Count visits")
    cookie.setOnAction(_ => {
      // A missing cookie counts as 0, so the first click gives 1; a cookie value that is not an
      // integer makes `toInt` throw.
      val visits = Option(getWebAPI().getCookies().get("visits")).map(_.toInt).getOrElse(0) + 1
      getWebAPI().setCookie("visits", visits.toString)
      cookie.setText("Visits: " + visits)
    })
    stage.setScene(new Scene(new VBox(10, label, button, text, upload, download, cookie), 400, 300))
    stage.show()
  }
}
