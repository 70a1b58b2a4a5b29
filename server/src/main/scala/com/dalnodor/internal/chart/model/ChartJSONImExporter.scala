/*
 * Moves chart data between the DataModel and a UTF-8 JSON file using upickle. Export swaps each
 * frequency for its short key from DataModelFrequency.defaultValues and each time for its
 * nanosecond count. Import reverses this, drops unknown keys and combines the result with the
 * model's current data. Both entry points report the outcome as a Boolean through error or
 * success, which also log it.
 */
package com.dalnodor.internal.chart.model

import java.io.{File, FileNotFoundException, IOException}

import org.apache.commons.io.FileUtils
import org.slf4j.LoggerFactory
import simplefx.all._
import simplefx.experimental._

import scala.collection.immutable.SortedMap

class ChartJSONImExporter(dataModel: DataModel) {
	lazy val logger = LoggerFactory.getLogger(this.getClass.getName)

	/**
	 * Frequency key to a list of series, each a name with nanosecond timestamps mapped to values.
	 */
	type ParserType = Map[String, List[(String, Map[Long, Double])]]

	type DataType = DataModel.DataType

	def parseDataForImport(x: String): DataType = {
		// unknown frequency keys map to null and are dropped afterwards
		upickle.default.read[ParserType](x).map { case (name, list) =>
				DataModelFrequency.defaultValues.getOrElse(name, null) ->
					Bindable(list.toMap.map {
						case (key, entries) =>
							// An entry (1000000000, 2.5) becomes 1000000000 nanoseconds mapped to
							// 2.5, and the SortedMap keeps points in time order.
							key -> (SortedMap.empty[Time, Double] ++ entries.map { case (nanos, value) => (nanos * nanosecond) -> value })
					})
		}.filter(_._1 != null)
	}

	def serializeDataForExport(): String = {
		val res = for ((freq, data) <- dataModel.data) yield {
			val parsedData =
				data.get.map { d =>
					(d._1,
						d._2.toMap.map { case (time, value) => time.nanos.toString -> value })
				}.toList
			// A frequency missing from defaultValues makes get throw, which exportData catches as
			// a failure.
			val freqKey = DataModelFrequency.defaultValues.find(_._2 == freq).get._1
			(freqKey, parsedData)
		}
		upickle.default.write(res)
	}

	def exportData(filepath: String) = {
		try {
			val file = new File(filepath)
			// A directory at the target path is removed so a file can be written in its place.
			if (file.isDirectory) {
				FileUtils.deleteDirectory(file)
			}
			// depending in which folder you store the files, the parent doesn't exists yet.
			// so we need to create the parent folders also
			val parentFile = file.getParentFile
			if (parentFile != null && !parentFile.exists())
				parentFile.mkdirs()

			FileUtils.writeStringToFile(file, serializeDataForExport(), "utf8")
			true
		} catch {
			case ex: IOException => ex.printStackTrace(); error("An IO error happened during the export - Msg: " + ex.getMessage)
			case ex: Throwable => ex.printStackTrace(); error("An error happened during the import - Msg: " + ex.getMessage)
		}
	}

	def importData(filepath: String) = {
		val file: File = new File(filepath)
		if (file.exists()) {
			try {
				val stringData = FileUtils.readFileToString(file, "utf8")

				val data = parseDataForImport(stringData)

				// The imported map comes last, so under Map concatenation its frequencies replace
				// existing ones with the same key.
				dataModel.dataBindable := dataModel.data ++ data

				success("Imported chart data " + time)
			} catch {
				// This must precede the IOException case because FileNotFoundException is a
				// subclass of it.
				case e: FileNotFoundException => error("No data found to be imported - Msg: " + e.getMessage)
				case e: IOException => e.printStackTrace(); error("An IO error happened during the import - Msg: " + e.getMessage)
				case e @ (_: ujson.ParsingFailedException | _: upickle.core.AbortException) => e.printStackTrace(); error("File contained errors, didn't import - Msg: " + e.getMessage)
				case e: Throwable => e.printStackTrace(); error("An error happened during the import - Msg: " + e.getMessage)
			}
		} else {
			logger.info("Nothing to import")
			false
		}
	}

	def error(msg: String): Boolean = {
		logger.error(msg)
		false
	}

	def success(msg: String): Boolean = {
		logger.info(msg)
		true
	}
}
