package sfs.lms.util

import com.smartfoxserver.entities.User

object UserSelector {
  /**
   * The users beyond the first `max`.
   */
  def excess (users: Seq[User], max: Int): Seq[User] = users.drop(max)
}
