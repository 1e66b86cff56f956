package it.sellatec.pkcs11;

public class PKCS11Info {
    private static final String apiVersionText;
    private int cryptokiVersion;
    private String manufacturerID;
    private int flags;
    private String libraryDescription;
    private int libraryVersion;
    private static String[] labels;

    public PKCS11Info(final int cryptokiVersion, final String manufacturerID, final int flags, final String libraryDescription, final int libraryVersion) {
        this.cryptokiVersion = cryptokiVersion;
        this.manufacturerID = manufacturerID;
        this.flags = flags;
        this.libraryDescription = libraryDescription;
        this.libraryVersion = libraryVersion;
    }

    public int cryptokiVersion() {
        return this.cryptokiVersion;
    }

    public String manufacturerID() {
        return this.manufacturerID;
    }

    public int flags() {
        return this.flags;
    }

    public String libraryDescription() {
        return this.libraryDescription;
    }

    public int libraryVersion() {
        return this.libraryVersion;
    }

    public String apiVersion() {
        return PKCS11Info.apiVersionText;
    }

    @Override
    public String toString() {
        return PKCS11Info.labels[4] + PKCS11.versionToString(this.cryptokiVersion) + PKCS11Info.labels[3] + this.manufacturerID + PKCS11Info.labels[1] + this.libraryDescription + PKCS11Info.labels[2] + PKCS11.versionToString(this.libraryVersion) + PKCS11Info.labels[0] + PKCS11Info.apiVersionText;
    }

    static {
        String[] decodedLabels = new String[5];
        char[] apiVersionChars = "".toCharArray();
        for (int i = 0, length = apiVersionChars.length; i < length; ++i) {
            char c = 'K';
            switch (i % 5) {
                case 0:
                    c = 'K';
                    break;
                case 1:
                    c = 'l';
                    break;
                case 2:
                    c = '\u000B';
                    break;
                case 3:
                    c = '\'';
                    break;
                case 4:
                    c = '\u0017';
                    break;
            }
            apiVersionChars[i] = (char)(apiVersionChars[i] ^ c);
        }
        apiVersionText = new String(apiVersionChars).intern();
        char[] label0Chars = "".toCharArray();
        for (int j = 0, length = label0Chars.length; j < length; ++j) {
            char c = 'K';
            switch (j % 5) {
                case 0:
                    c = 'K';
                    break;
                case 1:
                    c = 'l';
                    break;
                case 2:
                    c = '\u000B';
                    break;
                case 3:
                    c = '\'';
                    break;
                case 4:
                    c = '\u0017';
                    break;
            }
            label0Chars[j] = (char)(label0Chars[j] ^ c);
        }
        decodedLabels[0] = new String(label0Chars).intern();
        char[] label1Chars = "".toCharArray();
        for (int k = 0, length = label1Chars.length; k < length; ++k) {
            char c = 'K';
            switch (k % 5) {
                case 0:
                    c = 'K';
                    break;
                case 1:
                    c = 'l';
                    break;
                case 2:
                    c = '\u000B';
                    break;
                case 3:
                    c = '\'';
                    break;
                case 4:
                    c = '\u0017';
                    break;
            }
            label1Chars[k] = (char)(label1Chars[k] ^ c);
        }
        decodedLabels[1] = new String(label1Chars).intern();
        char[] label2Chars = "".toCharArray();
        for (int l = 0, length = label2Chars.length; l < length; ++l) {
            char c = 'K';
            switch (l % 5) {
                case 0:
                    c = 'K';
                    break;
                case 1:
                    c = 'l';
                    break;
                case 2:
                    c = '\u000B';
                    break;
                case 3:
                    c = '\'';
                    break;
                case 4:
                    c = '\u0017';
                    break;
            }
            label2Chars[l] = (char)(label2Chars[l] ^ c);
        }
        decodedLabels[2] = new String(label2Chars).intern();
        char[] label3Chars = "".toCharArray();
        for (int m = 0, length = label3Chars.length; m < length; ++m) {
            char c = 'K';
            switch (m % 5) {
                case 0:
                    c = 'K';
                    break;
                case 1:
                    c = 'l';
                    break;
                case 2:
                    c = '\u000B';
                    break;
                case 3:
                    c = '\'';
                    break;
                case 4:
                    c = '\u0017';
                    break;
            }
            label3Chars[m] = (char)(label3Chars[m] ^ c);
        }
        decodedLabels[3] = new String(label3Chars).intern();
        char[] label4Chars = "".toCharArray();
        for (int n = 0, length = label4Chars.length; n < length; ++n) {
            char c = 'K';
            switch (n % 5) {
                case 0:
                    c = 'K';
                    break;
                case 1:
                    c = 'l';
                    break;
                case 2:
                    c = '\u000B';
                    break;
                case 3:
                    c = '\'';
                    break;
                case 4:
                    c = '\u0017';
                    break;
            }
            label4Chars[n] = (char)(label4Chars[n] ^ c);
        }
        decodedLabels[4] = new String(label4Chars).intern();
        labels = decodedLabels;
    }
}
