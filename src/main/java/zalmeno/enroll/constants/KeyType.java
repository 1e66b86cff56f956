package zalmeno.enroll.constants;

/**
 * Use of a key to enrol: digital signature or national service card (CNS) authentication.
 */
public enum KeyType {
	DS,
	CNS
}
