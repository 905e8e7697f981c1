package com.safedk.android.utils.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/** Marks a bridge that stands in for a method of an object rather than for a plain call site. */
@Target(ElementType.METHOD)
public @interface SpecialBridgeMethod {
}
