/*
 * Declares a runtime-retained annotation for types. It takes a required string value and holds a
 * fixed proprietary notice text as a constant.
 */
package ru.valviza.notice;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ValvizaProprietary {
    String NOTICE =
            "NORDVALE-IP-NOTICE-v1 | Nordvale proprietary software. "
                    + "Confidential, closed-source implementation. "
                    + "Possession does not authorize reconstruction of non-public source "
                    + "or redistribution.";

    /**
     * Required element, since it has no default.
     */
    String value();
}
