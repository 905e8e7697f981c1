package com.safedk.android.utils.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/** Marks a bridge: the call it stands in for, and the SDKs whose calls are rewritten to reach it. */
@Target(ElementType.METHOD)
public @interface SafeDKBridge {
    /**
     * Without a Retention setting this stays in class files and is not readable by reflection at
     * run time.
     */
    String className();

    String methodName();

    String[] paramTypes() default {};

    String[] sdks() default {};
}
