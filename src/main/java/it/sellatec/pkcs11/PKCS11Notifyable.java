package it.sellatec.pkcs11;

/**
 * Receiver of the notifications of a session, handed to
 * {@link PKCS11Slot#openSession(int, PKCS11Notifyable, Object)}; no caller implements it.
 */
public interface PKCS11Notifyable {
}
