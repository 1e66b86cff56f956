package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.core.KnownP11LibraryInfo;
import it.sellatec.ellips.capi.core.KnownSmartcardInfo;
import it.sellatec.ellips.capi.provider.Token;
import it.sellatec.utils.CRLRetriever;
import it.ralvanex.ca.update.UpdateParent;
import it.ralvanex.ca.utils.ApplicationUtils;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ResourceBundle;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

/**
 * Main window that reads its settings from the static cfg, which starts null and must be loaded
 * before any method here that reads it runs.
 */
public class FPMainFrame extends UpdateParent
{

	/**
	 * Set only by setupAppMode, which can turn these on but never clears them.
	 */
	private static boolean verifyOnly = false;
	private static boolean basic = false;

	public static ResourceBundle dictionary;
	public static FPConfigFile cfg = null;
	public static LdapIniFile ldapdb = null;

	public static int trace;

	public Date lastFPAppUpdate = null;

	public enum BuildProfile {

		PROFILE_STANDARD, PROFILE_MPS, PROFILE_INFOCAMERE, PROFILE_ENI, PROFILE_CARIGE, PROFILE_BOLZANO, PROFILE_BANCOPOPOLARE, PROFILE_BANCAITALIA, PROFILE_PROGETTOCNS
	};

	/**
	 * Stays PROFILE_STANDARD unless updateBuildProfile finds a profile to apply.
	 */
	public static BuildProfile buildProfile = BuildProfile.PROFILE_STANDARD;
	
	public static boolean CMDLINE_StartedByIDE = false;
	public static BuildProfile CMDLINE_Profile = BuildProfile.PROFILE_STANDARD;

	JButton jButtonCiph = new JButton();
	JButton jButtonSignCiph = new JButton();
	JButton jButtonSignDTS = new JButton();
	JButton jButtonDTS = new JButton();
	JButton jButtonPrefs = new JButton();
	JMenuItem jMenuItemSignXML = new JMenuItem();
	JMenuItem jMenuItemSignMultiXML = new JMenuItem();
	
	JMenuItem jMenuItemCiph = new JMenuItem();
	JMenuItem jMenuItemSignCiph = new JMenuItem();
	JMenuItem jMenuItemReqTST = new JMenuItem();
	JMenuItem jMenuItemVerifyTST = new JMenuItem();
	JMenuItem jMenuItemHASH = new JMenuItem();
	JMenuItem jMenuItemParseM7M = new JMenuItem();
	
	JMenuItem jMenuItemSetupPS = new JMenuItem();
	JMenuItem jMenuItemShowATR = new JMenuItem();
	JMenuItem jMenuItemShowCert = new JMenuItem();

	JMenuItem jMenuItemKeyManager = new JMenuItem();
	JMenuItem jMenuItemCertDB = new JMenuItem();
	JMenuItem jMenuItemManageLdap = new JMenuItem();

	/******************************************************************************/
	/**
	 * Reinizializza il token secondo il tipo indicato nel file di configurazione;
	 * in caso di errore mostra un messaggio all'utente
	 **/
	protected void reinitPS()
	{
		int error;
		String tokenType = cfg.getElement("token.type", "SoftToken");
		String tokenInformation = " ";

		String[] tokenArgs = null;

		trace("Initializing token...");
		// Stays -1 except when a known smartcard position is configured; it is passed to initPS in
		// every case.
		int kscindex = -1;
		error = 0;
		if (tokenType.equals("PKCS11Token"))

		{

			kscindex = cfg.getIntElement("token.ksc_pos", -1);

			if (kscindex == -1)

			{ // Nessuna scheda specificata

				// Order of the four arguments: library, slot, flags, then a fixed "0".
				tokenArgs = new String[4];
				tokenArgs[3] = "0";
				trace("PKCS11 Token");

				tokenArgs[0] = cfg.getElement("token.pkcs11_lib");
				trace("tokenArgs[0] " + tokenArgs[0]);

				tokenArgs[1] = cfg.getElement("token.pkcs11_slot", "-1");
				trace("tokenArgs[1] " + tokenArgs[1]);

				tokenArgs[2] = cfg.getElement("token.pkcs11_flags", "0");
				trace("tokenArgs[2] " + tokenArgs[2]);

				// si reperisce l'informazione ulteriore in altro modo
				KnownP11LibraryInfo[] kp11 = Token.getKnownP11Libraries();

				// Case-insensitive match of the configured library against the known libraries;
				// the first match wins, and with no match tokenInformation stays a single space.
				if (tokenArgs[0] != null)
					for (int i = 0; i < kp11.length; i++)
					{
						if (kp11[i].getp11lib().compareToIgnoreCase(tokenArgs[0]) == 0)
						{
							tokenInformation = " " + kp11[i].getDescription();
							break;
						}
					}
				else

				{
					error = 1;
				}

			}

			else

			{ // si reperisce l'informazione in altro modo

				KnownSmartcardInfo[] ksc = Token.getKnownSmartcards();
				// Any other token.ksc_pos must be a valid index into the known smartcards array,
				// or this throws before initPS is reached.
				tokenInformation = " " + ksc[kscindex].getDescription();
			}

		}

		else if (tokenType.equals("NetworkToken"))

		{

			trace("Network Token");

			tokenArgs = new String[2];
			tokenArgs[0] = cfg.getElement("token.path");

			trace("tokenArgs[0] " + tokenArgs[0]);

			tokenArgs[1] = "Ellips Network Token";

			trace("tokenArgs[1] " + tokenArgs[1]);

			tokenInformation = " " + tokenArgs[1];

		}

		else

		{

			trace("Software Token");

			tokenArgs = new String[2];
			tokenArgs[0] = cfg.getElement("token.path");
			trace("tokenArgs[0] " + tokenArgs[0]);
			tokenArgs[1] = "Ellips Software Token";
			trace("tokenArgs[1] " + tokenArgs[1]);
			tokenInformation = " " + tokenArgs[1];

		}

		// *************************************************************************************//
		// ******************** INIZIALIZZAZIONE DEL TOKEN *************************************

		error = initPS(tokenType, tokenArgs, kscindex);

		if (error != 0)
		{

			JOptionPane
							.showMessageDialog(this,
											dictionary.getString("MainFrame.Message.ErrorInitCard")
															+ dictionary.getString("MainFrame.card.driver") + " " + tokenInformation + " "
															+ dictionary.getString("MainFrame.card.driver.missing"),
											dictionary.getString("MainFrame.Title.ErrorInitCard"), JOptionPane.WARNING_MESSAGE);

		}

		else

		{

			trace("token correctly initialized");
		}

	}

	/*********************************************************************************************************************************************/

	private void setupAppMode()
	{
		String mode = cfg.getElement(FPConfigFile.APP_MODE);

		// A missing or unknown mode leaves both flags false, which means full mode.
		if (mode == null || (mode.compareToIgnoreCase(FPConfigFile.APP_MODE_FULL) == 0))
		{
			trace("prefs.app_mode is " + FPConfigFile.APP_MODE_FULL);
		}
		else if (mode.compareToIgnoreCase(FPConfigFile.APP_MODE_BASIC) == 0)
		{
			trace("prefs.app_mode is " + FPConfigFile.APP_MODE_BASIC);

			basic = true;
		}
		else if (mode.compareToIgnoreCase(FPConfigFile.APP_MODE_VERIFY_ONLY) == 0)
		{
			trace("prefs.app_mode is " + FPConfigFile.APP_MODE_VERIFY_ONLY);

			verifyOnly = true;
		}
		else
		{
			trace("prefs.app_mode is " + mode + " hence assuming Full Mode..." + FPConfigFile.APP_MODE_FULL);
		}
	}

	private void setItemsVisible(boolean visible)
	{
		jButtonCiph.setVisible(visible);
		jMenuItemCiph.setVisible(visible);
		jMenuItemSignCiph.setVisible(visible);
		jButtonSignDTS.setVisible(visible);
		jButtonDTS.setVisible(visible);
		jMenuItemSignCiph.setVisible(visible);
		jButtonSignCiph.setVisible(visible);
		jMenuItemSignXML.setVisible(visible);
		jMenuItemSignMultiXML.setVisible(visible);

		jMenuItemVerifyTST.setVisible(visible);
		jMenuItemReqTST.setVisible(visible);

		jMenuItemHASH.setVisible(visible);
		jMenuItemParseM7M.setVisible(visible);

		jMenuItemSetupPS.setVisible(visible);
		jMenuItemManageLdap.setVisible(visible);
		jMenuItemShowCert.setVisible(visible);
		jMenuItemShowATR.setVisible(visible);
		jMenuItemKeyManager.setVisible(visible);
		jMenuItemCertDB.setVisible(visible);

		jButtonPrefs.setVisible(visible);
	}

	public void refreshGUILevel(boolean visible)
	{
		setItemsVisible(visible);

		// pack() after the visibility change so the window resizes to the items still shown.
		pack();

		repaint();

	}

	/*******************************************************************************/
	private void configureLastApplicationUpdate()
	{
		String lastUpdate = cfg.getElement(FPConfigFile.FP_APP_LAST_UPDATE, null);
		// 14 digits: year, month, day, hour, minute, second.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

		if (lastUpdate != null)
		{

			SaveOutput.println("[FileProtector]Last FP Application Update: " + lastUpdate);

			try
			{
				// parse del valore impostato
				lastFPAppUpdate = sdf.parse(lastUpdate);

				return;  // all OK
			}
			catch (ParseException e)
			{
				SaveOutput.println("[FileProtector]FP Application Last Update ParseException: " + e.getMessage());
			}

		}
		else
		{
			SaveOutput.println("[FileProtector]Null Last FP Application Update");
		}

		// configurazione mancante o errata dunque procedo
		// come prima installazione
		lastFPAppUpdate = new Date();
		String thisUpdate = sdf.format(lastFPAppUpdate);

		cfg.setInitElement(FPConfigFile.FP_APP_LAST_UPDATE, thisUpdate);

		SaveOutput.println("[FileProtector]Saving today's date as Last FP Application Update: " + thisUpdate);

		// If saving fails, the time is still kept in memory and used for this session.
		if (!cfg.saveInitFile())
		{
			JOptionPane
							.showMessageDialog(this, dictionary.getString("MainFrame.SaveCfg.Message"),
											dictionary.getString("MainFrame.SaveCfg.title"), JOptionPane.WARNING_MESSAGE);

		}
	}

	public void checkUpdateCDB()
	{		
		boolean allowed = cfg.getBinElement(FPConfigFile.ALLOW_CDB_UPDATE, true);
		
		if (!allowed)
		{
			SaveOutput.println("[FileProtector]Not allowed updating CA CDB.");
		}
		else
		{
			getTSL(false, false);
		}		
	}

	/**
	 * Carica dal file update.conf il buildProfile del prodotto
	 * 
	 * @return true in caso di esito positivo dell'operazione, false altrimenti
	 */
	public static boolean updateBuildProfile()
	{

		// When started from the IDE, the command-line profile is used and update.conf is never
		// read.
		if (CMDLINE_StartedByIDE)
		{
			buildProfile = CMDLINE_Profile;
			return true;
		}

		FileInputStream objUpdateConf = null;
		BufferedReader br = null;
		String strUpdate = "";
		String strUpdateUpdater = "";
		String strProfile = "";

		File appFile = new File(ApplicationUtils.getAppPath("FileProtector"));
		String appDir = appFile.getAbsoluteFile().getParent() + File.separator;

		String updateConfPath = appDir + "update.conf";

		File uc = new File(updateConfPath);
		// A missing file returns false and leaves buildProfile unchanged.
		if (!uc.exists())
		{
			// file assente
			return false;
		}

		boolean result = true;

		try
		{

			objUpdateConf = new FileInputStream(updateConfPath);

			br = new BufferedReader(new InputStreamReader(objUpdateConf));

			strUpdate = br.readLine();

			strUpdateUpdater = br.readLine();

			// The profile is the third line; the first two are read only to skip them. A file with
			// fewer lines gives null here, which selects the standard profile.
			strProfile = br.readLine();
			
			if (strProfile != null && !strProfile.isEmpty())
			{

				if (strProfile.equals("profile=0"))
				{
					buildProfile = BuildProfile.PROFILE_STANDARD;
				}
				else if (strProfile.equals("profile=1"))
				{
					buildProfile = BuildProfile.PROFILE_MPS;
				}
				else if (strProfile.equals("profile=2"))
				{
					buildProfile = BuildProfile.PROFILE_INFOCAMERE;
				}
				else if (strProfile.equals("profile=3"))
				{
					buildProfile = BuildProfile.PROFILE_ENI;
				}
				else if (strProfile.equals("profile=4"))
				{
					buildProfile = BuildProfile.PROFILE_CARIGE;
				}
				else if (strProfile.equals("profile=5"))
				{
					buildProfile = BuildProfile.PROFILE_BOLZANO;
				}
				else if (strProfile.equals("profile=6"))
				{
					buildProfile = BuildProfile.PROFILE_BANCOPOPOLARE;
				}
				else if (strProfile.equals("profile=7"))
				{
					buildProfile = BuildProfile.PROFILE_BANCAITALIA;
				}
				else if (strProfile.equals("profile=8"))
				{
					buildProfile = BuildProfile.PROFILE_PROGETTOCNS;
				}
				else
				{
					// profilo non riconosciuto: si usa quello standard
					buildProfile = BuildProfile.PROFILE_STANDARD;
				}
			}
			else
			{

				SaveOutput.println("Impossibile recuperare il profilo dal file update.conf : Lo avvio con il profilo standard");
				buildProfile = BuildProfile.PROFILE_STANDARD;

			}

		}
		catch (FileNotFoundException ex)
		{
			result = false;
		}
		catch (IOException ex)
		{
			result = false;
		}
		catch (Throwable t)
		{
			SaveOutput.println("[FPMainFrame] Impossibile recuperare il profilo dal file update.conf : " + t.getMessage());
		}
		finally
		{
			if (br != null)
			{
				try
				{
					br.close();
				}
				catch (IOException ex)
				{
					result = false;
				}
			}

			if (objUpdateConf != null)
			{
				try
				{
					objUpdateConf.close();
				}
				catch (IOException ex)
				{
					result = false;
				}
			}
		}

		return result;
	}

	public static boolean updateLdapDB()
	{
		try
		{

			boolean bBdiServer1Found = false;
			boolean bBdiServer2Found = false;
			boolean bBdiServer3Found = false;

			// Only entries that are missing get added; existing entries keep their values.
			String[] list = ldapdb.getObjectList2Sorted();

			for (int i = 0; i < list.length; i++)
			{
				if (list[i].equals("BdI1_Qualificati"))
				{
					bBdiServer1Found = true;
				}

				if (list[i].equals("BdI2_Auth_e_cifra"))
				{
					bBdiServer2Found = true;
				}

				if (list[i].equals("BdI3_Active_Directory"))
				{
					bBdiServer3Found = true;
				}

			}

			if (bBdiServer1Found == true && bBdiServer2Found == true && bBdiServer3Found == true)
			{
				// Returns false both here and on any exception, so false alone cannot tell
				// "nothing to do" from failure.
				return false; // l'aggiornamento non c'e' stato in quanto gia' fatto
			}

			if (bBdiServer1Found == false)
			{
				ldapdb.setProperty("BdI1_Qualificati", "url", "ldap://ldap-qualified.directory.example");
				ldapdb.setProperty("BdI1_Qualificati", "port", "389");
				ldapdb.setProperty("BdI1_Qualificati", "path", "c=IT");
				ldapdb.setProperty("BdI1_Qualificati", "group", "bdi");
			}

			if (bBdiServer2Found == false)
			{
				ldapdb.setProperty("BdI2_Auth_e_cifra", "url", "ldap://ldap-auth.directory.example");
				ldapdb.setProperty("BdI2_Auth_e_cifra", "port", "389");
				ldapdb.setProperty("BdI2_Auth_e_cifra", "path", "c=IT");
				ldapdb.setProperty("BdI2_Auth_e_cifra", "group", "bdi");
			}

			if (bBdiServer3Found == false)
			{
				ldapdb.setProperty("BdI3_Active_Directory", "url", "ldap://users.directory.example");
				ldapdb.setProperty("BdI3_Active_Directory", "port", "389");
				ldapdb.setProperty("BdI3_Active_Directory", "path", "DC=users,DC=DIRECTORY,DC=EXAMPLE");
				ldapdb.setProperty("BdI3_Active_Directory", "group", "bdi");
				ldapdb.setProperty("BdI3_Active_Directory", "auth", "Y");
			}

			// elimino sempre il vecchio server

			ldapdb.removeObject("BancadItalia");
			ldapdb.store();

			// The cipher certificate server is overwritten whenever this update path runs.
			cfg.setElement("ldap.cipher.certificates.server", "BdI2_Auth_e_cifra");
			return cfg.saveConfigFile();

		}
		catch (Exception ex)
		{
			return false;
		}

	}

	public static boolean updateLdapProxyNoHost()
	{

		String proxynonhosts = cfg.getElement(FPConfigFile.SOCKS_LDAP_NONHOST, "");

		String[] ldap_socks_proxy_nohosts = CRLRetriever.toHostArray(proxynonhosts);

		boolean bFoundLdap1 = false;
		boolean bFoundLdap2 = false;
		boolean bFoundLdap3 = false;

		String newValue = "";

		// Rebuilds the list joined by ';', keeping the existing entries in their order, and marks
		// which of the three hosts are present, ignoring case.
		for (int i = 0; i < ldap_socks_proxy_nohosts.length; i++)
		{
			if (ldap_socks_proxy_nohosts[i].equalsIgnoreCase("ldap-qualified.directory.example"))
			{
				bFoundLdap1 = true;
			}
			else if (ldap_socks_proxy_nohosts[i].equalsIgnoreCase("ldap-auth.directory.example"))
			{
				bFoundLdap2 = true;
			}
			else if (ldap_socks_proxy_nohosts[i].equalsIgnoreCase("users.directory.example"))
			{
				bFoundLdap3 = true;
			}

			newValue += ldap_socks_proxy_nohosts[i];

			if (i < ldap_socks_proxy_nohosts.length - 1)
			{
				newValue += ";";
			}

		}

		if (bFoundLdap1 == true && bFoundLdap2 == true && bFoundLdap3 == true)
		{
			// Nothing is saved when all three hosts are already present.
			return true;
		}
		else
		{

			// Missing hosts go at the end in this fixed order. For example,
			// "a;ldap-auth.directory.example" becomes
			// "a;ldap-auth.directory.example;ldap-qualified.directory.example;users.directory.example".
			if (bFoundLdap1 == false)
			{
				newValue += ";" + "ldap-qualified.directory.example";
			}

			if (bFoundLdap2 == false)
			{
				newValue += ";" + "ldap-auth.directory.example";
			}

			if (bFoundLdap3 == false)
			{
				newValue += ";" + "users.directory.example";
			}

			cfg.setElement(FPConfigFile.SOCKS_LDAP_NONHOST, newValue);

			return cfg.saveConfigFile();

		}

	}
	
}
