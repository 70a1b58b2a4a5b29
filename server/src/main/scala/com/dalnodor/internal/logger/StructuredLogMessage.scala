/*
 * Builds log messages that carry key/value pairs and renders them as space-separated key=value
 * text or as one JSON object. The choice is made on each toString call, from the configuration.
 */
package com.dalnodor.internal.logger

import com.dalnodor.internal.config.Config

/**
 * A log message with key/value data, e.g. `Instance created app_name=foo instance_id=123`.
 * With `jpro.logToJsonFormat` it renders as one JSON object:
 * `{"message":"Instance created","app_name":"foo","instance_id":"123"}`.
 */
final class StructuredLogMessage(val message: String, val data: List[(String, Any)]) {

  /**
   * The message is never quoted, but values are: "a b" becomes key="a b", 123 stays bare, and a
   * null value prints as null.
   */
  def toText: String =
    (message :: data.map { case (key, value) => key + "=" + StructuredLogMessage.quoteIfNeeded(String.valueOf(value)) }).mkString(" ")

  def toJson: String =
    (("message" -> message) :: data).map { case (key, value) =>
      StructuredLogMessage.jsonString(key) + ":" + StructuredLogMessage.jsonValue(value)
    }.mkString("{", ",", "}")

  override def toString: String = if (StructuredLogMessage.asJson) toJson else toText
}

object StructuredLogMessage {

  def apply(message: String, data: (String, Any)*): StructuredLogMessage = new StructuredLogMessage(message, data.toList)

  def apply(message: String, data: List[(String, Any)]): StructuredLogMessage = new StructuredLogMessage(message, data)

  // A broken configuration must not keep messages from being logged.
  private def asJson: Boolean = try Config.JPRO.logToJsonFormat catch { case _: Throwable => false }

  private def quoteIfNeeded(s: String): String =
    // An empty value is quoted, so it still shows as key="".
    if (s.isEmpty || s.exists(c => c.isWhitespace || c == '"' || c == '=')) jsonString(s) else s

  private def jsonValue(value: Any): String = value match {
    case null => "null"
    case b: Boolean => b.toString
    case n: Int => n.toString
    case n: Long => n.toString
    // NaN and the infinities have no JSON number form, so they fall through to the string case,
    // e.g. "NaN".
    case n: Double if !n.isNaN && !n.isInfinite => n.toString
    case other => jsonString(String.valueOf(other))
  }

  private def jsonString(s: String): String = {
    val sb = new StringBuilder("\"")
    s.foreach {
      case '"' => sb.append("\\\"")
      case '\\' => sb.append("\\\\")
      case '\n' => sb.append("\\n")
      case '\r' => sb.append("\\r")
      case '\t' => sb.append("\\t")
      case c if c < ' ' => sb.append(f"\\u${c.toInt}%04x")
      case c => sb.append(c)
    }
    sb.append('"').toString
  }
}
