package sfs.lms.env

object Environment {
  /**
   * Whether the license checks run on the short limits of 30 seconds; this environment keeps the full ones.
   */
  def useShortLimits: Boolean = false
}
