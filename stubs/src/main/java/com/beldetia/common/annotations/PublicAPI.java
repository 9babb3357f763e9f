/* Stand-in for the toolkit's PublicAPI marker annotation. */
package com.beldetia.common.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks the classes and members of the public API. */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface PublicAPI {
}
