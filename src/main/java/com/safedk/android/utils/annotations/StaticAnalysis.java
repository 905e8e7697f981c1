package com.safedk.android.utils.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/** Marks a bridge whose call sites are found by static analysis of the app. */
@Target(ElementType.METHOD)
public @interface StaticAnalysis {
}
