package com.dalnodor.internal.util

import java.net.URI
import java.time.format.DateTimeFormatter
import java.time.{Instant, ZoneId}

import p.Data.Input.ClientInfo

import scala.util.Try

object Utils {

  /** The values of a header of the client's request, looked up ignoring case. */
  private def header(ci: ClientInfo, name: String): Option[String] =
    Option(ci.headers).flatMap { headers =>
      headers.mapValues(_.toList).toList.collectFirst {
        case (key, value :: _) if key != null && key.equalsIgnoreCase(name) && value != null => value
      }
    }

  /**
   * The host name the client connected to: the `Host` header of its request (without port), or
   * else the host of the browser URL.
   */
  def getHostName(ci: ClientInfo): Option[String] = {
    def fromHeader = header(ci, "Host").map(_.trim).filter(_.nonEmpty).map { host =>
      if (host.startsWith("[")) host.takeWhile(_ != ']') + "]" // IPv6 literal
      else host.takeWhile(_ != ':')
    }
    def fromURL = Option(ci.browserURL).flatMap(url => Try(new URI(url).getHost).toOption).filter(h => h != null && h.nonEmpty)
    fromHeader.orElse(fromURL)
  }

  // Order matters: Edge and Opera also name Chrome and Safari, Chrome also names Safari.
  private val browsers = List(
    "Edg/" -> "Edge",
    "Edge/" -> "Edge",
    "OPR/" -> "Opera",
    "Opera/" -> "Opera",
    "SamsungBrowser/" -> "Samsung Internet",
    "Firefox/" -> "Firefox",
    "FxiOS/" -> "Firefox",
    "CriOS/" -> "Chrome",
    "Chrome/" -> "Chrome",
    "Chromium/" -> "Chromium",
    "Version/" -> "Safari",
    "MSIE " -> "Internet Explorer",
    "rv:" -> "Internet Explorer"
  )

  /**
   * The browser of the client from its `User-Agent` header, as name and major version, e.g.
   * `Firefox 120`. An unknown browser gives the whole User-Agent. None without the header.
   */
  def getBrowser(ci: ClientInfo): Option[String] = {
    header(ci, "User-Agent").map(_.trim).filter(_.nonEmpty).map { ua =>
      def isIE = ua.contains("Trident/") || ua.contains("MSIE ")
      browsers.collectFirst {
        case (token, name) if ua.contains(token) && (name != "Internet Explorer" || isIE) &&
          (token != "Version/" || ua.contains("Safari/")) =>
          val version = ua.substring(ua.indexOf(token) + token.length).takeWhile(_.isDigit)
          if (version.isEmpty) name else s"$name $version"
      }.getOrElse(ua)
    }
  }

  private val dateTimeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss z")

  /** The epoch millis as date and time in the zone, e.g. `2024-03-01 14:05:09 CET`. */
  def dateTimeFormatter(epochMillis: Long, zone: ZoneId): String =
    dateTimeFormat.format(Instant.ofEpochMilli(epochMillis).atZone(zone))
}
