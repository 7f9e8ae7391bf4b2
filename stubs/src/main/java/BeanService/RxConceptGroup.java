/*
 * Stand-in for the RxNav SOAP bean of the same name: the related concepts of one term type.
 */
package BeanService;

public class RxConceptGroup {

	private final RxConcept[] rxConcept;

	public RxConceptGroup(RxConcept[] rxConcept) {
		this.rxConcept = rxConcept;
	}

	public RxConcept[] getRxConcept() {
		return rxConcept;
	}
}
