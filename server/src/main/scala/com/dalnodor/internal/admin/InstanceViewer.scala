/*
 * Shows server instances in a JavaFX table built with simplefx bindings. The object launches the
 * application, and start builds an app object mixing in AppClass while a scheduler is bracketed
 * around it, then shows the stage if showStage is set. AppClass derives TableData rows from
 * ServerInfo.instances, binds them to a TableView whose rows take CSS classes from the instance
 * state, and places the table in a styled scene. Each row's button runs a script through WebAPI to
 * open that instance's page.
 */
package com.dalnodor.internal.admin

import javafx.application.Application
import javafx.scene.Scene
import javafx.scene.control.cell.PropertyValueFactory
import javafx.stage.Stage

import com.dalnodor.internal.stats.{InstanceActive, InstanceEnded, InstanceInactive, InstanceNoUsers, ServerInfo}
import com.dalnodor.webapi.WebAPI
import org.slf4j.LoggerFactory
import simplefx.core._
import simplefx.all._
import simplefx.experimental._
import simplefx.application.impl._

class InstanceViewer extends Application with SimpleFXApplication {

  override def start(primaryStage: Stage): Unit = {
    val app = try {
      // The scheduler is stopped in finally only when this call reports having started it, so it
      // is stopped even if construction throws.
      val sched = simplefx.core.tryStartSchedulerStart
      try {
        new SimpleFXAppObject(primaryStage) with InstanceViewer.AppClass
      } finally {
        if (sched) {
          simplefx.core.tryStartSchedulerStop(sched)
        }
      }
    } catch {
      // Construction failures are logged and rethrown, so start still fails.
      case e: Throwable =>
        simplefx.core.getLogger.logException(e)
        throw e
    }
    if (app.showStage) {
      primaryStage.show()
    }
  }

}

object InstanceViewer extends SimpleFXAppFactory with App {

  def createApp = new SimpleFXAppObject(new Stage) with AppClass

  trait AppClass { this: SimpleFXAppObject =>

    lazy val logger = LoggerFactory.getLogger(getClass.getName)

    /**
     * Lazy because scene is only assigned at the end of this trait body; reading it any earlier
     * would find no scene yet.
     */
    lazy val webAPI = WebAPI.getWebAPI(scene.window)

    /**
     * The tag names a TableData property that PropertyValueFactory reads, so it must match that
     * property's name.
     */
    def createTableColumn[T](name: String, tag: String) = {
      val col = new TableColumn[TableData,T](name)
      col.setCellValueFactory(new PropertyValueFactory[TableData, T](tag))
      col.setStyle( "-fx-alignment: CENTER")
      col
    }

    var idColumn = createTableColumn[String]("ID", "id")
    var nameColumn = createTableColumn[String]("Name", "appName")
    var startColumn = createTableColumn[Time]("Start Time", "start")
    var endColumn = createTableColumn[Time]("End Time", "end")
    var stateColumn = createTableColumn[String]("Instance state", "state")
    var viewCountColumn = createTableColumn[Int]("View count", "viewCount")
    var buttonColumn = createTableColumn[Button]("", "button")
    val columns = List(idColumn, nameColumn, startColumn, endColumn, stateColumn, viewCountColumn, buttonColumn)

    val borderPane = new BorderPane
    /**
     * sortBy is stable: the afk sort survives among equal view counts, and reverse turns the
     * ascending view count into descending order.
     */
    @Bind var tableData = <--{
      // most views first; at equal view count, non-afk instances come before afk ones
      val instances = ServerInfo.instances.sortBy(!_.afk).sortBy(_.views.length).reverse
      instances.map { instance =>
        val appName = instance.applicationName
        val id = instance.instanceID
        val start = instance.startTime
        // A running instance has no end time and gets null.
        val end = instance.endTime.getOrElse(null)
        val viewCount = instance.views.size
        @Bind val button = new Button("open instance") {
          onClick --> {
            // The URL is built from the WebAPI server and this row's instance id.
            webAPI.executeScript("window.open(\"http://" + webAPI.getServer + "/test/fullscreen/" + id + "\");")
          }
        }
        new TableData(appName = appName, id = id, start = start, end = end, state = instance.instanceState, viewCount = viewCount, button = button)
      }
    }

    val table = new TableView[TableData]() {
      items <-- {
        // Each new bound list is logged before it becomes the table's items.
        logger.info(tableData.toString)
        tableData
      }
      // The table is capped at two thirds of the pane's width and height.
      maxWH <-- borderPane.widthProp / 1.5 -> borderPane.heightProp / 1.5

      this.rowFactory = { x =>
        new MyRow()
      }

      class MyRow extends TableRow[TableData] {
        setMinHeight(35.0)
        val standardStyleClasses = styleClass
        logger.info(standardStyleClasses.toString)
        /**
         * Empty rows keep the default classes, and filled rows replace them. For example, an
         * active instance gives List("super-cell", "active").
         */
        @Bind var yourStyleClasses = <--{
          if (item == null) {
            standardStyleClasses
          } else {
            (item.getState match {
              case InstanceNoUsers => List("noUsers")
              case InstanceActive => List("active")
              case InstanceInactive => List("inactive")
              case InstanceEnded => List("ended")
            }).::("super-cell")
          }
        }
        // On each change the row's classes are swapped and layout is requested so the new style
        // applies.
        ImplyOperatorForEvent(yourStyleClasses) ==> {
          styleClass = yourStyleClasses
          requestLayout()
        }
      }
    }
    updated(table.getColumns.addAll(columns: _*))
    table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY)
    borderPane.setCenter(table)
    borderPane.getStyleClass.add("pane")
    // Assigned last, so the lazy webAPI finds a window.
    scene = new Scene(borderPane, 1200, 600, Color.WHITE) {
      stylesheets = List(getClass.getResource("/instances.css").toExternalForm)
    }
  }

  // Runs from the App object's body when the program starts.
  Application.launch(classOf[InstanceViewer])

}
