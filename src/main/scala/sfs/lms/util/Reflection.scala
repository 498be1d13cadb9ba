package sfs.lms.util

import java.lang.invoke.MethodType

object Reflection {
  /**
   * Calls the public method `name` of `target` whose parameters take `args`;
   * when `target` is a class, its static method.
   */
  def invoke (target: Any, name: String, args: Any*): AnyRef = {
    val values = args.map(_.asInstanceOf[AnyRef])
    val (owner, instance) = target match {
      case owner: Class[_] => (owner, null)
      case instance: AnyRef => (instance.getClass, instance)
    }
    val method = owner.getMethods.find(m => m.getName == name && fits(m.getParameterTypes, values))
      .getOrElse(throw new NoSuchMethodException(owner.getName + "." + name))
    method.invoke(instance, values: _*)
  }

  private[this] def fits (types: Array[Class[_]], values: Seq[AnyRef]): Boolean =
    types.length == values.length && types.zip(values).forall {
      case (_type, null) => !_type.isPrimitive
      case (_type, value) => MethodType.methodType(_type).wrap.returnType.isInstance(value)
    }
}
