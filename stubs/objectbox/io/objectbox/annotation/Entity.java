// Stand-in for ObjectBox's @Entity annotation (no ObjectBox native for Arm Linux is served): marks a stored class.
package io.objectbox.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface Entity {
    boolean useNoArgConstructor() default false;
}
