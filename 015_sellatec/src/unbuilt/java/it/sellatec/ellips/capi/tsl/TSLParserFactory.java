package it.sellatec.ellips.capi.tsl;

import it.sellatec.ellips.capi.CapiException;
import it.sellatec.ellips.capi.Certificate;
import it.sellatec.ellips.capi.Trace;
import it.sellatec.ellips.capi.certdb.CertDB;
import it.sellatec.ellips.capi.certdb.CertDBItem;

import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * <p>Factory class che permette di "parsare" una Trusted Service List, individuare le certificazioni da importare
 * nei vari TSPService, con le modalita' specificate dal parametro ToImportState, quelle da rendere non fidate,
 * con le modalita' specificate dal parametro ToUntrustState, e quelle da rimuovere, con le modalita' specificate
 * dal parametro ToRemoveState.
 * Una volta individuate le certificazioni, esse vengono importate (o revocate) in un certificate storage locale.
 * <br><br>E' possibile specificare un proxy (HTTP) per leggere le TSL.
 * <br><br>La TSL puo' essere ottenuta partendo da una lista di liste di trust.
 */

public class TSLParserFactory
{

   protected String[] serviceTypeIDs = null;

   protected String[] toImportState =
      {
         strings1[6]
      };

   protected String[] toUntrustState =
      {
         strings1[7]
      };

   protected String[] toRemoveState =
      {
         strings1[5]
      };

   private boolean useProxy = false;

   private String proxyHost;

   private int proxyPort;

   private String proxyDomain;

   private String proxyPassword;

   private String proxyRealm;

   private String proxyUser;

   private String[] noProxyHosts;

   private Proxy proxy = null;

   static public boolean debug = false;

   public void setToUntrustStates(String[] values)
   {
      this.toUntrustState = values;
   }

   public void setToImportStates(String[] values)
   {
      this.toImportState = values;
   }

   public void setToRemoveStates(String[] values)
   {
      this.toRemoveState = values;
   }

   public void setServiceTypeIDs(String[] serviceTypeIDs)
   {
      this.serviceTypeIDs = serviceTypeIDs;
   }

   public void setURL_ListOfList(String url)
   {
      TSL.URL_ListOfList = url;
   }

   /**
    * Metodo utilizzato per la corretta gestione dei parametri di un proxy.
    * Se il parametro user e' valorizzato si imposta un autenticatore di default utilizzando le credenziali fornite
    * (== SimpleAuthenticator).
    *
    * @param useProxy  stabilisce l'utilizzo del proxy
    * @param proxyHost host proxy
    * @param proxyPort port proxy
    * @param proxyDomain domain proxy
    * @param user  user proxy
    * @param password password proxy
    * @param realm realm proxy
    * @param noProxyList lista dei siti per i quali non usare il proxy
    *
    *
    * @throws Exception
    */
   public void setProxyParams(boolean useProxy, String proxyHost,
      int proxyPort, String proxyDomain, String user, String password,
      String realm, String noProxyList)
   throws Exception
   {
      this.useProxy = useProxy;
      this.proxyHost = proxyHost;
      this.proxyPort = proxyPort;
      this.proxyDomain = proxyDomain;
      this.proxyPassword = password;

      if (realm == null)
      {
         this.proxyRealm = " ";
      }
      else
      {
         this.proxyRealm = realm;
      }

      if (user == null)
      {
         this.proxyUser = "";
      }
      else
      {
         this.proxyUser = user;
      }

      // Reperisco l'elenco dei siti per i quali non si deve utilizzare il
      // proxy...
      noProxyHosts = parseTokens(noProxyList);

      if (useProxy)
      {
         InetSocketAddress _proxyAddr = new InetSocketAddress(proxyHost,
            proxyPort);

         this.proxy = new Proxy(Proxy.Type.HTTP, _proxyAddr);
      }

      // se il parametro user e' valorizzato imposto l'autenticatore di default (utilizzando come credenziali quelle fornite):
      if (user != null && user.trim().length() > 0)
      {
         Authenticator.setDefault(new SimpleAuthenticator(user, password));
      }
   }

   /**
    * Trasferisce il valore di ReadTO all'oggetto TSL vero e proprio
    */
   public static void setReadTO(int ReadTO)
   {
      TSL.setReadTO(ReadTO);
   }

   private String[] parseTokens(String list)
   {
      String[] resTokens = {};

      if (list == null)
      {
         return resTokens;
      }

      try
      {
         StringTokenizer st = new StringTokenizer(list, "");
         resTokens = new String[st.countTokens()];

         for (int p = 0; st.hasMoreTokens();)
         {
            resTokens[p++] = st.nextToken().trim();
         }
      }
      catch (Exception e)
      {
         Trace.print(e);

         // Fallback -> Utilizziamo un vettore di dimensione zero:
         resTokens = new String[0];
      }

      return resTokens;
   }

   /**
    * Si legge la Lista di Liste di Trust partendo dall'URL configurato e se ne verifica
    * il digest del certificato del firmatario.
    *
    * @param pointerObjectDigest il digest atteso del certificato del firmatario
    * @return un vettore contenente le locazioni delle TSL indicate nella lista.
    * Ciascuna dovra' poi essere parsata.
    */

   public Vector parseListOfList(String pointerObjectDigest)
   throws CapiException
   {
      Vector PointersToOtherTSL = null;

      try
      {
         debugLog(strings1[15] + TSL.URL_ListOfList);

         TSL TrustedList = new TSL(TSL.URL_ListOfList, null, false, null,
            proxy);

         X509Certificate caCertificatePL =
            TrustedList.getTslSignerCertificate();

         boolean mloDigestIsOk =
            TrustedList.verifySignerCertificateDigest(strings1[18],
               pointerObjectDigest);

         if (mloDigestIsOk)
         {
            Date issueDate = TrustedList.getIssueDate();

            debugLog(strings1[9] + issueDate.toString());

            int seqNumber = TrustedList.getSequenceNumber();

            debugLog(strings1[13] + seqNumber);

            Date signTime = TrustedList.getSignTime();

            debugLog(strings1[10] + signTime.toString());

            PointersToOtherTSL = TrustedList.getTSLLocations();

            debugLog(strings1[19]
               + PointersToOtherTSL.size() + strings1[16]);
         }
         else
         {
            debugLog(strings1[8]
               + caCertificatePL.getSubjectDN().getName());
            throw new CapiException(strings1[12]
               + caCertificatePL.getSubjectDN().getName(), 3010);
         }
      }
      catch (CapiException e)
      {
         debugLog(strings1[14] + e.getMessage() + strings1[17]
            + e.getErrorCode() + strings1[11] + TSL.URL_ListOfList);
         throw e;
      }

      return PointersToOtherTSL; //  completato con successo
   }

   /**
    * Si analizzano una alla volta le varie TSL (i cui URL sono contenuti nel vettore fornito come primo parametro)
    * e se ne "deducono" le istruzioni per l'import nel certificate storage locale.
    *
    * @param TSLsPointers Vector di Strings contenenti le URI in forma testuale
    * @param dbName il nome del certificate storage su filesystem
    * @param dbPassword la relativa password di accesso
    * @param existingDB true/false a seconda che se ne voglia creare uno nuovo o utilizzare uno esistente
    * @return il numero di certificati importati, resi non fidati o rimossi.<br/>
    * Se una TSL non puo' essere analizzata, l'errore viene registrato e si passa alla successiva.
    */
   public int parseEULists(Vector TSLsPointers, String dbName,
      String dbPassword, boolean existingDB)
   throws Exception
   {
      int iresult = 0;
      /* apro il certificate storage locale con le password fornite */

      CertDB db = new CertDB(dbName, dbPassword, existingDB);

      if (db == null)
      {
         throw new CapiException(strings1[0], 80000);
      }

      iresult = parseEULists(TSLsPointers, db, dbName, dbPassword);

      return iresult;
   }

   public int parseEULists(Vector TSLsPointers, CertDB db, String dbName,
      String dbPassword)
   {
      int iresult = 0;

      for (int i = 0; i < TSLsPointers.size(); i++)
      {
         try
         {
            iresult +=
               parseEUStateList((String) TSLsPointers.elementAt(i), db, dbName,
                  dbPassword);
         }
         catch (Exception e)
         {
            debugLog(strings1[2] + (String) TSLsPointers.elementAt(i)
               + strings1[1] + e.getMessage());
         }
      }

      return iresult;
   }

   /**
    * Si analizza una TSL e si estraggono le istruzioni per l'import nel certificate storage locale.
    *
    * @param TSLURL la URI della TSL in forma testuale
    * @param dbName il nome del certificate storage locale
    * @param dbPassword la relativa password di accesso
    * @param existingDB true/false a seconda che se ne voglia creare uno nuovo o utilizzare uno esistente
    * @return il numero di certificati importati, resi non fidati o rimossi.<br/>
    */
   public int parseEUStateList(String TSLURL, String dbName, String dbPassword,
      boolean existingDB)
   throws Exception
   {
      int iresult;

      CertDB db = new CertDB(dbName, dbPassword, existingDB);

      if (db == null)
      {
         throw new CapiException(strings1[4], 80000);
      }

      iresult = parseEUStateList(TSLURL, db, dbName, dbPassword);

      return iresult;
   }

   public int parseEUStateList(String TSLURL, CertDB db, String dbName,
      String dbPassword)
   throws Exception
   {
      int imported = 0;
      boolean doImport = false;

      debugLog(strings1[31] + TSLURL);

      TSL TrustedList = new TSL(TSLURL, null, true, serviceTypeIDs, proxy);
      Date issueDate = TrustedList.getIssueDate();

      if (issueDate != null)
      {
         debugLog(strings1[42] + issueDate.toString());
      }

      int seqNumber = TrustedList.getSequenceNumber();

      debugLog(strings1[27] + seqNumber);

      X509Certificate caCertificatePL;

      caCertificatePL = TrustedList.getTslSignerCertificate();

      debugLog(strings1[29] + caCertificatePL.getSubjectDN().getName());

      Vector TrustServiceProvider = TrustedList.getTrustServiceProvider();

      // La lista dei TSP puo' essere null o vuota: in tal caso non si importa nulla.

      if (TrustServiceProvider == null)
      {
         doImport = false;
      }
      else
      {
         if (TrustServiceProvider.size() == 0)
         {
            doImport = false;
         }
         else
         {
            doImport = true;
            debugLog(strings1[30]
               + TrustServiceProvider.size() + strings1[33]);
         }
      }

      if (doImport)
      {
         if (TrustServiceProvider != null)
         {
            for (int i = 0; i < TrustServiceProvider.size(); i++)
            {
               String providervName =
                  ((TrustServiceProvider) TrustServiceProvider.elementAt(i))
                      .getName();

               debugLog(strings1[43] + providervName);

               Vector tspservices =
                  ((TrustServiceProvider) TrustServiceProvider.elementAt(i))
                      .getTSPService();

               debugLog(strings1[37]
                  + tspservices.size() + strings1[41]);

               for (int j = 0; j < tspservices.size(); j++)
               {
                  String servicename =
                     ((TSPService) tspservices.elementAt(j)).getName();

                  debugLog(strings1[32] + servicename);

                  if (toImportState != null)
                  {
                     for (int k = 0; k < toImportState.length; k++)
                     {
                        String servicenStatus =
                           (String) ((TSPService) tspservices.elementAt(j))
                               .getStatus();

                        if (servicenStatus.compareToIgnoreCase(toImportState[k])
                           == 0)
                        {
                           Vector certificates =
                              (Vector) ((TSPService) tspservices.elementAt(j))
                                  .getCertificates();

                           if (certificates != null)
                           {
                              debugLog(strings1[39]
                              +(certificates.size()) + strings1[38]);

                              for (int n = 0; n < certificates.size(); n++)
                              {
                                 try
                                 {
                                    if (importCertificate(db,
                                       ((X509Certificate) certificates.get(n))
                                       .getEncoded()))
                                    {
                                       imported++;
                                    }
                                 }
                                 catch (Exception e)
                                 {
                                    e.printStackTrace();

                                    db = new CertDB(dbName, dbPassword, false);

                                    debugLog(strings1[36]);
                                 }
                              }
                           }
                        }
                     }
                  }

                  if (toUntrustState != null)
                  {
                     for (int k = 0; k < toUntrustState.length; k++)
                     {
                        if (((String) ((TSPService) tspservices.elementAt(j))
                                  .getStatus()).compareToIgnoreCase(toUntrustState[k])
                           == 0)

                        {
                           Vector certificates =
                              (Vector) ((TSPService) tspservices.elementAt(j))
                                  .getCertificates();

                           if (certificates != null)
                           {
                              imported += certificates.size();
                              debugLog(strings1[44]
                              +(certificates.size()) + strings1[38]);

                              for (int n = 0; n < certificates.size(); n++)
                              {
                                 try
                                 {
                                    CertDBItem item =
                                       db.contains(((X509Certificate) certificates
                                          .get(n))
                                       .getEncoded());

                                    if (item != null)
                                    {
                                       item.setTrust(0);

                                       db.store();
                                    }
                                 }
                                 catch (Exception e)
                                 {
                                    e.printStackTrace();

                                    db = new CertDB(dbName, dbPassword, false);

                                    debugLog(strings1[36]);
                                 }
                              }
                           }
                        }
                     }
                  }

                  /*
                   ** Gestione dei certificati da rimuovere
                   */
                  for (int k = 0;
                     (toRemoveState != null) && (k < toRemoveState.length); k++)
                  {
                     if (((String) ((TSPService) tspservices.elementAt(j))
                               .getStatus()).compareToIgnoreCase(toRemoveState[k])
                        == 0)
                     {
                        Vector certificates =
                           (Vector) ((TSPService) tspservices.elementAt(j))
                               .getCertificates();

                        if (certificates != null)
                        {
                           imported += certificates.size();
                           debugLog(strings1[35]
                           +(certificates.size()) + strings1[38]);

                           for (int n = 0; n < certificates.size(); n++)
                           {
                              try
                              {
                                 CertDBItem item =
                                    db.contains(((X509Certificate) certificates
                                       .get(n))
                                    .getEncoded());

                                 if (item != null)
                                 {
                                    db.delete(item);
                                    db.store();
                                 }
                              }
                              catch (Exception e)
                              {
                                 e.printStackTrace();

                                 db = new CertDB(dbName, dbPassword, false);

                                 debugLog(strings1[36]);
                              }
                           }
                        }
                     }
                  }
               }
            }

            debugLog(strings1[37] + imported + strings1[40] + TSLURL);

            return imported;
         }
      }

      debugLog(strings1[34]);

      debugLog(strings1[28] + TSLURL);

      return 0;
   }

   /**
    * Aggiunge un certificato al certificate storage.
    * <br>Nessun controllo e' stato previsto per verificare se il certificate storage sia aperto correttamente.
    *
    */
   private boolean importCertificate(CertDB db, byte[] certificatesValue)
   throws CapiException
   {
      try
      {
         // se il certificate storage rifiuta l'import con codice 80012 si crea
         // comunque un nuovo item con trust level alto:
         CertDBItem item;

         try
         {
            item = db.canImport(certificatesValue);
         }
         catch (CapiException ce)
         {
            if (ce.getErrorCode() == 80012)
            {
               item = new CertDBItem(null, certificatesValue);

               item.setType(4);
               item.setTrust(2);
            }
            else
            {
               debugLog(strings1[21] + ce.getErrorCode() + strings1[24]
                  + ce.getMessage());

               return false;
            }
         }

         new Certificate(certificatesValue);

         item.setCDP("");
         item.setTrust(2);
         db.add(item);
         db.store();

         debugLog(strings1[20]);

         return true;
      }
      catch (CapiException ce)
      {
         debugLog(strings1[23] + ce.getMessage());

         int errCode = ce.getErrorCode();

         if ((errCode == 80000) ||
               (errCode == 80003) ||
               (errCode == 80004) ||
               (errCode == 80005) ||
               (errCode == 80006) ||
               (errCode == 80007))
         {
            debugLog(strings1[26]);

            throw ce;
         }
         else
         {
            debugLog(strings1[22] + ce.getErrorCode() + strings1[25]
               + ce.getMessage());

            return false;
         }
      }
   }

   private void debugLog(String msg)
   {
      if (debug)
      {
         Trace.print(strings1[3] + msg);
      }
   }

   public static void setDebug(boolean _debug)
   {
      TSLParserFactory.debug = _debug;
   }

   /* Decodifica delle stringhe offuscate: primo passo (XOR del singolo carattere). */
   private static char[] scrambleChars(String s)
   {
      char[] c4tmp = s.toCharArray();

      if (c4tmp.length < 2)
      {
         c4tmp[0] = (char) (c4tmp[0] ^ 'A');
      }

      return c4tmp;
   }

   /* Decodifica delle stringhe offuscate: XOR con una chiave ciclica di 5 caratteri. */
   private static String unscrambleToString(char[] c4tmp)
   {
      int len = c4tmp.length;

      for (int i = 0; i < len; i++)
      {
         switch (i % 5)
         {
         case 0:
            c4tmp[i] = (char) (c4tmp[i] ^ 'c');

            break;

         case 1:
            c4tmp[i] = (char) (c4tmp[i] ^ 'a');

            break;

         case 2:
            c4tmp[i] = (char) (c4tmp[i] ^ 127);

            break;

         case 3:
            c4tmp[i] = (char) (c4tmp[i] ^ 'T');

            break;

         default:
            c4tmp[i] = (char) (c4tmp[i] ^ 'A');
         }
      }

      return new String(c4tmp).intern();
   }

   private static String[] strings1 =
      {
         unscrambleToString(scrambleChars("")),
         unscrambleToString(scrambleChars("")),
         unscrambleToString(scrambleChars("")),
         unscrambleToString(scrambleChars("")),
         unscrambleToString(scrambleChars("")),
         unscrambleToString(scrambleChars("")),
         unscrambleToString(scrambleChars("")),
         unscrambleToString(scrambleChars("")),
         unscrambleToString(scrambleChars("")),
         unscrambleToString(scrambleChars("")),
         unscrambleToString(scrambleChars("")), unscrambleToString(scrambleChars("")),
         unscrambleToString(scrambleChars("")),
         unscrambleToString(scrambleChars("")),
         unscrambleToString(scrambleChars("")),
         unscrambleToString(scrambleChars("")),
         unscrambleToString(scrambleChars("")), unscrambleToString(scrambleChars("")), unscrambleToString(scrambleChars("")),
         unscrambleToString(scrambleChars("")),
         unscrambleToString(scrambleChars("")),
         unscrambleToString(scrambleChars("")),
         unscrambleToString(scrambleChars("")),
         unscrambleToString(scrambleChars("")),
         unscrambleToString(scrambleChars("")),
         unscrambleToString(scrambleChars("")),
         unscrambleToString(scrambleChars("")),
         unscrambleToString(scrambleChars("")),
         unscrambleToString(scrambleChars("")),
         unscrambleToString(scrambleChars("")), unscrambleToString(scrambleChars("")),
         unscrambleToString(scrambleChars("")), unscrambleToString(scrambleChars("")),
         unscrambleToString(scrambleChars("")),
         unscrambleToString(scrambleChars("")),
         unscrambleToString(scrambleChars("")),
         unscrambleToString(scrambleChars("")),
         unscrambleToString(scrambleChars("")),
         unscrambleToString(scrambleChars("")),
         unscrambleToString(scrambleChars("")),
         unscrambleToString(scrambleChars("")),
         unscrambleToString(scrambleChars("")), unscrambleToString(scrambleChars("")),
         unscrambleToString(scrambleChars("")),
         unscrambleToString(scrambleChars(""))
      };

   public static String EUSignerSha256 =
      unscrambleToString(scrambleChars(""));
}
