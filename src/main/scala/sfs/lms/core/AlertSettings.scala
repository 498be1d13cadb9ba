package sfs.lms.core

import sfs.lms.license.{LicenseConfig, LicenseSettings}

import scala.collection.mutable

/**
 * The CCU usage alert: whether each of the last checks was over the usage threshold (percent of the
 * license limit), and the alert once that holds for alertThreshold percent of them. Also the license
 * files removed once the grace period is over.
 */
object AlertSettings {
  val usageHistory = new mutable.Queue[Boolean]

  val usageThreshold = 90

  val historySize = 10

  val alertThreshold = 50

  val alertTitle = "CCU usage over the license limit"

  def licenseFile: String = LicenseSettings.instance.basePath

  def configFile: String = LicenseConfig.instance.stateFile
}
