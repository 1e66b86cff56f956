/*
 * Provides the Cipher.RSA implementation that ASProvider registers, choosing at init between the
 * PKCS#11 token and software RSA. When the key is an AS_PrivateKey, doFinal sends the whole input
 * to the key's ASToken, signing in encrypt mode and decrypting otherwise; any other key is handed
 * to the BouncyCastle CipherSpi base built on an RSAEngine. deviceMode records that choice and the
 * engine methods branch on it, so init must come before doFinal, and token operations take a
 * single doFinal call with no update.
 */
package it.sellatec.ellips.capi.provider.pkcs11;

import it.sellatec.ellips.capi.core.CapiError;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.jcajce.provider.asymmetric.rsa.CipherSpi;
import org.slf4j.Logger;

public class AS_RSACipher extends CipherSpi {

    private static Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

    /**
     * 0 until engineInit, 1 for a token-backed key, 2 for software RSA; each new init overwrites
     * it, so one instance can switch between paths.
     */
    private short deviceMode = 0;
    private ASToken token = null;
    static boolean debug = false;
    /**
     * The opmode from the last init; only ENCRYPT_MODE is told apart, so every other opmode
     * decrypts on the device.
     */
    private int operationMode;


    public AS_RSACipher() {
        // The RSAEngine gives the base class a complete software RSA cipher, used whenever the key
        // is not token-backed.
        super(new RSAEngine());
        logger.debug("constructor OK");
        deviceMode = 0;
    } // constructor


    // ----------------------------------------------------------------
    @Override
    public void engineSetMode(String mode) throws NoSuchAlgorithmException {
        // Case 0 has no break, so before init the mode is both logged and passed to the
        // BouncyCastle base; Cipher.getInstance with a transformation such as RSA/ECB/PKCS1Padding
        // calls this before init. With a token key the mode is only logged.
        switch (deviceMode) {
            case 0:
                logger.debug("engineSetMode: " + mode);

            case 2:
                logger.debug("engineSetMode BouncyCastle  :" + mode);
                super.engineSetMode(mode);
                break;
            case 1:
                logger.debug("engineSetMode device: " + mode);
        }
    } // engineSetMode

    // ----------------------------------------------------------------
    @Override
    public void engineSetPadding(String padding)
            throws NoSuchPaddingException {
        // Same fall-through as engineSetMode: before init and in software mode the padding reaches
        // the base, while with a token key it is only logged, so the requested padding has no
        // effect on token operations.
        switch (deviceMode) {
            case 0:
                logger.debug("engineSetPadding: " + padding);

            case 2:
                logger.debug("engineSetPadding BouncyCastle: " + padding);
                super.engineSetPadding(padding);
                break;

            case 1:
                logger.debug("engineSetPadding device: " + padding);
        }

    } // engineSetPadding

    // ----------------------------------------------------------------
    @Override
    public void engineInit(int opmode, Key key, AlgorithmParameterSpec params,
                              SecureRandom random)
            throws InvalidKeyException {
        logger.debug("engineInit AlgParSpec");
        // The parameters are dropped, and both parameterised overloads reduce to the
        // three-argument init.
        engineInit(opmode, key, random);
    }

    // ----------------------------------------------------------------
    public void engineInit(int opmode, Key key, AlgorithmParameters params,
                              SecureRandom random)
            throws InvalidKeyException {
        logger.debug("engineInit AlgParamet");
        engineInit(opmode, key, random);
    }

    // -----------------------------------------------------------------------
    public void engineInit(int opmode, Key key, SecureRandom random)
            throws InvalidKeyException {
        logger.debug("engineInit check?");

        // Stored before the key type is checked, so doFinal later knows whether to sign or
        // decrypt.
        operationMode = opmode;
        try {
            // The key class alone decides the path: an AS_PrivateKey binds this cipher to its
            // token, and any other key clears token and selects software RSA. An exception from
            // getCryptoDev becomes InvalidKeyException.
            if (key instanceof AS_PrivateKey) {
                logger.debug("engineInit is as_privatekey");
                deviceMode = 1;
                token = ((AS_PrivateKey) key).getCryptoDev();
            } else {
                logger.debug("engineInit is NOT as_privatekey");
                deviceMode = 2;
                token = null;
            }
        } catch (Exception ex) {
            logger.debug(ex.getMessage(), ex);
            throw (new InvalidKeyException("Unable to init RSA key: " +
                    ex.toString()));
        }
        switch (deviceMode) {
            case 0:
                throw (new InvalidKeyException("Invalid use device."));
            case 1:
                // Nothing to do
                break;
            case 2:
                try {
                    logger.debug("call BouncyCastle engineInit");
                    // A null parameter spec is passed; an InvalidAlgorithmParameterException is
                    // reported as InvalidKeyException because this init declares only that.
                    super.engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
                } catch (InvalidAlgorithmParameterException e) {
                    logger.debug(e.getMessage(), e);
                    throw (new InvalidKeyException("InvalidAlgorithmParameterException: " +
                            e.toString()));
                }
                logger.debug("BouncyCastle engineInit checked");
        }// switch
    } // init

    // -------------------------------------------------------------------------
    @Override
    public byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        // Token operations take the whole input in one doFinal, so update is refused with an
        // unchecked exception; in other modes the base handles it.
        if (deviceMode == 1) {
            throw new RuntimeException("Method not supported.");
        }
        logger.debug("engineUpdate call BouncyCastle");
        return super.engineUpdate(input, inputOffset, inputLen);
    }

    // -------------------------------------------------------------------------
    @Override
    public int engineUpdate(byte[] input, int inputOffset, int inputLen,
                               byte[] output, int outputOffset) {
        if (deviceMode == 1) {
            throw new RuntimeException("Method not supported.");
        }
        logger.debug("engineUpdate call BouncyCastle");
        return super.engineUpdate(input, inputOffset, inputLen, output,
                outputOffset);
    }

    // -------------------------------------------------------------------------
    @Override
    public int engineGetBlockSize() {
        if (deviceMode == 1) {
            throw new RuntimeException("Method not supported.");
        }
        logger.debug("engineGetBlockSize call BouncyCastle");
        return super.engineGetBlockSize();
    } // engineGetBlockSize

    // -------------------------------------------------------------------------
    @Override
    public byte[] engineGetIV() {
        if (deviceMode == 1) {
            throw new RuntimeException("Method not supported.");
        }
        logger.debug("engineGetIV call BouncyCastle");
        return super.engineGetIV();
    } // engineGetIV


    // -------------------------------------------------------------------------
    @Override
    public int engineGetOutputSize(int inputLen) {
        // With a token key this returns 0, so a buffer sized from it is too small for the
        // output-array doFinal, which then throws ShortBufferException.
        if (deviceMode != 1) {
            logger.debug("engineGetOutputSize: BouncyCastle ");
            return super.engineGetOutputSize(inputLen);
        }
        return 0;
    } // engineGetOutputSize


    // -------------------------------------------------------------------------
    @Override
    public byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
            throws BadPaddingException, IllegalBlockSizeException {
        // In software mode the base's IllegalBlockSizeException is replaced by one with a fixed
        // message, and the original text survives only in the debug log.
        if (deviceMode == 2) {
            logger.debug("engineDoFinal: BouncyCastle inpLen=" + inputLen);
            try {
                return super.engineDoFinal(input, inputOffset, inputLen);
            } catch (IllegalBlockSizeException ex) {
                logger.debug(ex.getMessage(), ex);
                throw (new IllegalBlockSizeException("Buffer to short to hold result."));
            }

        }
        // Mode 0 means no init yet, so both doFinal forms refuse with an unchecked exception.
        if (deviceMode != 1)
            throw (new RuntimeException("Use not allowed."));

        // The token methods take whole arrays, so the slice is copied out; for example, offset 4
        // and length 32 in a 40-byte input give a 32-byte block holding bytes 4 to 35.
        byte[] block = new byte[inputLen];
        System.arraycopy(input, inputOffset, block, 0, inputLen);
        logger.debug("engineDoFinal: device: MODE: " + operationMode);

        // ENCRYPT_MODE with the token's private key is served as a signature, and any other opmode
        // as a decryption.
        if (operationMode == Cipher.ENCRYPT_MODE) {
            return deviceSign(block);
        } else {
            return deviceDecrypt(block);
        } // if
    } // engineDoFinal

    // -------------------------------------------------------------------------
    @Override
    public int engineDoFinal(byte[] input, int inputOffset, int inputLen,
                                byte[] output, int outputOffset)
            throws BadPaddingException, IllegalBlockSizeException,
            ShortBufferException {

        if (deviceMode == 2) {
            logger.debug("engineDoFinal-2: BouncyCastle");
            return super.engineDoFinal(input, inputOffset, inputLen, output,
                    outputOffset);
        }
        if (deviceMode != 1)
            throw (new RuntimeException("Use not allowed."));
        logger.debug("engineDoFinal-2");
        // Runs the array-returning doFinal and then copies; an output too short for block.length
        // makes arraycopy throw, which becomes ShortBufferException.
        byte[] block = engineDoFinal(input, inputOffset, inputLen);
        try {
            System.arraycopy(block, 0, output, outputOffset, block.length);
            return block.length;
        } catch (Exception ex) {
            logger.debug(ex.getMessage(), ex);
            throw (new ShortBufferException("Buffer to short to hold result."));
        }
    } // engineDoFinal

    // ----------------------------------------------------------------
    // ----------------------------------------------------------------
    public java.security.AlgorithmParameters engineGetParameters() {
        return null;

    }

    public java.security.AlgorithmParameters getParameters() {


        throw new RuntimeException("Method not supported.");
    }

    // ----------------------------------------------------------------
    private byte[] deviceSign(byte[] hash) {
        byte[] out;
        logger.debug("[encrypt] hash.length " + hash.length);

        try {
            // Token CapiExceptions are wrapped in CapiError, which must be unchecked because this
            // method declares nothing, so they leave Cipher.doFinal as neither BadPaddingException
            // nor IllegalBlockSizeException.
            out = token.doSign(hash);
            logger.debug("[encrypt] doSign ok");
        } catch (CapiException ex) {
            logger.debug(ex.getMessage(), ex);
            throw (new CapiError(ex));
        }

        if (out == null)
            throw (new CapiError("Invalid signature", 3003));
        return out;
    } // deviceSign


    // ----------------------------------------------------------------
    private byte[] deviceDecrypt(byte[] signature) {
        byte[] hash;
        logger.debug("[decrypt] signature.length " + signature.length);

        try {
            // Same wrapping as deviceSign; a null result from the token becomes error 3103.
            hash = token.doDecrypt(signature);
            logger.debug("[decrypt] doDecrypt ok");
        } catch (CapiException ex) {
            logger.debug(ex.getMessage(), ex);
            throw (new CapiError(ex));
        }
        if (hash == null)
            throw (new CapiError("Invalid decryption",
                    3103));
        logger.debug("[decrypt] hash.length " + hash.length);

        return hash;

    } // deviceDecrypt


}
