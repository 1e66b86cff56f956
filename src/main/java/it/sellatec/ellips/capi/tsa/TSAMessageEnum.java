/*
 * Lists the failures a time-stamping call can report. Each constant pairs the HTTP status sent by
 * the server, the server's own error code, a message identifier and an Italian text for the user.
 * Response decoding looks a constant up by status and error code together, so that pair must stay
 * unique across all constants.
 */
package it.sellatec.ellips.capi.tsa;

import it.sellatec.ellips.capi.core.msg.ZalmenoMessage;

public enum TSAMessageEnum implements ZalmenoMessage {
	NETWORK_ERROR(500, "-1", "ET0001", "Il server di marcatura temporale non è raggiungibile, controlla la tua configurazione di rete"),
	NO_MORE_TIMESTAMPS(400, "1", "ET0002", "Hai esaurito le tue marche temporali, ricarica il tuo account"),
	MISSING_TSQ(400, "2", "ET0003", "Errore richiesta marca temporale, ti invitiamo a riprovare più tardi"),
	BAD_TSQ(400, "3", "ET0004", "Errore richiesta marca temporale, ti invitiamo a riprovare più tardi"),
	BAD_TSQ_HASH_ALGORITHM(400, "4", "ET0005", "Errore richiesta marca temporale, ti invitiamo a riprovare più tardi"),
	INTERNAL_ERROR(500, "5", "ET0006", "Il server di marcatura temporale non è al momento disponibile, ti invitiamo a riprovare più tardi"),
	ACCOUNT_BAD_CREDENTIALS(401, "6", "ET0007", "Credenziali errate, controlla la username e la password nelle configurazioni e riprova"),
	TOOMANY_REQUESTS(400, "8", "ET0008", "Il server di marcatura temporale ha ricevuto troppe richieste, riduci l'intervallo di richiesta di marcatura e riprova. Se necessiti di aumentare le performance contatta un nostro commerciale"),
	SERVICE_UNAVAILABLE(503, "9", "ET0009", "Il servizio di marcatura temporale non è al momento disponibile, ti invitiamo a riprovare più tardi"),
	ACCOUNT_DISABLED(401, "10", "ET0010", "L'account utilizzato è disabilitato, modifica le configurazioni inserendo le credenziali di un account attivo e riprova"),
	ACCOUNT_EXPIRED(401, "11", "ET0011", "L'account utilizzato è scaduto, modifica le configurazioni inserendo le credenziali di un account attivo e riprova"),
	RESOURCE_NOT_FOUND(404, "12", "ET0012", "Errore richiesta marca temporale, ti invitiamo a riprovare più tardi"),
	BAD_REQUEST(400, "13", "ET0013", "Errore richiesta marca temporale, ti invitiamo a riprovare più tardi");
	
	/**
	 * HTTP status the server answers with for this failure, compared with the response status code
	 * during decoding.
	 */
	private int statusCode;

	/**
	 * Server error code as text, compared with the decimal form of the code parsed from the error
	 * body; a body carrying code 6 is compared as "6".
	 */
	private String errCode;
	
	/**
	 * Identifier returned by getCode, kept apart from the server error code.
	 */
	private String msgId;
	
	private String defaultMessage;
	
	/**
	 * Arguments arrive as status, error code, identifier, text; the assignments run in a different
	 * order, but each one goes to its own field.
	 */
	private TSAMessageEnum(int statusCode, String errCode, String msgId, String defaultMessage) {
		this.errCode = errCode;
		this.msgId = msgId;
		this.defaultMessage = defaultMessage;
		this.statusCode = statusCode;
	}

	public String getCode() {
		return this.msgId;
	}

	public String getErrCode() {
		return this.errCode;
	}
	
	public int getStatusCode() {
		return this.statusCode;
	}

	/**
	 * Gives the constant's name, because toString is not overridden in this enum.
	 */
	public String getShortName() {
		return this.toString();
	}

	public String getDefaultMessage() {
		return this.defaultMessage;
	}

	
}
