/*
 * Stand-in for the RxNav SOAP client interface of the same name (the service is gone): the
 * calls the mapper makes, answered by DBManagerServiceLocator from a plain-text extract.
 */
package gov.nih.nlm.mor.axis.services.RxNormDBService;

import BeanService.RxConceptGroup;

public interface DBManager {

	/** RXCUIs of the concepts whose name is str (case ignored). */
	String[] findRxcuiByString(String str);

	/** RXCUIs that the id of the given type (only "NDC") belongs to. */
	String[] findRxcuiById(String idType, String id);

	/** One group per requested term type, holding the concepts of that type related to rxcui. */
	RxConceptGroup[] getRelatedByType(String rxcui, String[] ttys);
}
