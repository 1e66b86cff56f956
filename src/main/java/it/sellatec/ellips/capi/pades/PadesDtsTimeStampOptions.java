/*
 * Holds the options for a PAdES document timestamp: the inherited TSA settings plus the input,
 * output and owner password that PadesDtsGenerator reads.
 */
package it.sellatec.ellips.capi.pades;

import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.datahandlers.outputs.OutputHandler;
import it.sellatec.ellips.capi.signature.TimeStampOptions;

public class PadesDtsTimeStampOptions extends TimeStampOptions
{

    public PadesDtsTimeStampOptions()
    {
        super();
    }

    /**
     * Copies the TSA certificate-request flag, digest algorithm, policy and client. Input, output
     * and password stay unset, and a null argument leaves every field at its default.
     */
    public PadesDtsTimeStampOptions(TimeStampOptions options)
    {
        if (options != null)
        {
            this.setTSACertReq(options.isTSACertReq());
            this.setTSADigestAlgorithm(options.getTSADigestAlgorithm());
            this.setTSAPolicy(options.getTSAPolicy());
            this.setTSAClient(options.getTSAClient());
        }
    }

    private InputHandler input = null;
    private OutputHandler output = null;
    private String ownerPassword;

    public InputHandler getInput()
    {
        return input;
    }

    public void setInput(InputHandler input)
    {
        this.input = input;
    }

    public OutputHandler getOutput()
    {
        return output;
    }

    public void setOutput(OutputHandler output)
    {
        this.output = output;
    }

    public String getOwnerPassword()
    {
        return ownerPassword;
    }

    public void setOwnerPassword(String ownerPassword)
    {
        this.ownerPassword = ownerPassword;
    }

}
