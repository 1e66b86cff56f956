/*
 * Manual check that asks UpdaterUtils.haveNewVersion whether a fixed local apps directory has a
 * newer version at a sample URL and prints the answer; any exception is logged through
 * java.util.logging.
 */
package it.ralvanex.ca.update.test;

import it.ralvanex.ca.update.UpdaterUtils;
import it.ralvanex.ca.utils.ConfigParameter;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Test {
    public Test() {
    }

    public static void main(String[] args) {
        try {
            ConfigParameter conf = new ConfigParameter(1);

            System.out.println("new update:" +UpdaterUtils.haveNewVersion("C:\\Program Files\\arfd\\users\\apps", "https://ca.example/signer/apps/", conf, null));

        } catch (Exception ex) {
            Logger.getLogger(Test.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
