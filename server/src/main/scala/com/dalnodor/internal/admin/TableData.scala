package com.dalnodor.internal.admin

import com.dalnodor.internal.stats.InstanceState
import javafx.scene.control.Button
import simplefx.core.Time

import scala.beans.BeanProperty

/**
 * One row of the instance table. The getters are read by the table's PropertyValueFactory tags
 * ("appName", "id", "start", "end", "state", "viewCount", "button").
 *
 * @param end null while the instance runs
 */
case class TableData(@BeanProperty appName: String,
                     @BeanProperty id: String,
                     @BeanProperty start: Time,
                     @BeanProperty end: Time,
                     @BeanProperty state: InstanceState,
                     @BeanProperty viewCount: Int,
                     @BeanProperty button: Button)
