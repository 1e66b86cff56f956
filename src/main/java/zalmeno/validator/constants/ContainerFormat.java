package zalmeno.validator.constants;

/**
 * Container a signature was found in: the signed file itself or an ASiC container.
 */
public enum ContainerFormat {
	SELF,
	ASIC
}
