package sfs.lms.license

/**
 * The types of the requests sent to the license server, each with its code.
 */
object MessageTypeEnum extends Enumeration {
  final class Type extends Val {
    def code: Int = id
  }

  val firstType, secondType, thirdType, fourthType, fifthType, sixthType, seventhType, eighthType, ninthType,
    tenthType = new Type
}
