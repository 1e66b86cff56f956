package it.sellatec.ellips.capi.asic.generator;

import it.sellatec.ellips.capi.asic.MutableASiCOptions;
import it.sellatec.ellips.capi.container.ContainerGeneratorOptions;
import it.sellatec.ellips.capi.signature.SignatureOptions;

public class ASiCGeneratorOptions extends ContainerGeneratorOptions<SignatureOptions> {

    /**
     * This field contains some options related to the ASiC container itself.
     */
    private MutableASiCOptions asicOpts;

    /**
     * A default options object is created here, so the getter is non-null until setAsicOpts is
     * called.
     */
    public ASiCGeneratorOptions() {
        asicOpts = new MutableASiCOptions();
    }

    /**
     * This field contains some options related to the ASiC container itself.
     * 
     * @return asicOpts The value of the field.
     */
    public MutableASiCOptions getAsicOpts() {
        // Returns the stored instance itself, so changes made through it affect these options. The
        // setter accepts null.
        return asicOpts;
    }

    /**
     * This field contains some options related to the ASiC container itself.
     * 
     * @param asicOpts The value to set.
     */
    public void setAsicOpts(MutableASiCOptions asicOpts) {
        this.asicOpts = asicOpts;
    }
}
