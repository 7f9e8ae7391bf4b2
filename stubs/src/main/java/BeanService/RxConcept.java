/*
 * Stand-in for the RxNav SOAP bean of the same name (the RxNav SOAP service is gone and no
 * registry serves its client): one RxNorm concept read from the plain-text extract.
 */
package BeanService;

public class RxConcept {

	private final String RXCUI;
	private final String TTY;
	private final String STR;

	public RxConcept(String rxcui, String tty, String str) {
		this.RXCUI = rxcui;
		this.TTY = tty;
		this.STR = str;
	}

	public String getRXCUI() {
		return RXCUI;
	}

	public String getTTY() {
		return TTY;
	}

	public String getSTR() {
		return STR;
	}
}
