/*
 * Runtime-retained type annotation, so a step's formats, profiles and priority can be read by
 * reflection; formats has no default and must be given, while profiles defaults to ALL_PROFILES
 * and priority to 0.
 */
package zalmeno.validator.steps.annotations;

import zalmeno.validator.constants.ValidationProfile;
import zalmeno.validator.constants.ValidationSignatureFormats;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The signature formats (and profiles) a step applies to.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface StepContext {
	ValidationSignatureFormats[] formats();

	ValidationProfile[] profiles() default ValidationProfile.ALL_PROFILES;

	int priority() default 0;
}
