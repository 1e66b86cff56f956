package quarotro;

import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;

public class PassPharseUtils {

    /**
     * Derives a key of keyLength bytes from a pass phrase (PBKDF2 with HMAC-SHA1).
     */
    public static byte[] deriveKey(byte[] password, byte[] salt, int iterations, int keyLength) {
        PBEParametersGenerator generator = new PKCS5S2ParametersGenerator();
        generator.init(password, salt, iterations);
        return ((KeyParameter) generator.generateDerivedParameters(keyLength * 8)).getKey();
    }
}
