/*
 * Stand-in for the RxNav SOAP service interface of the same name (the service is gone).
 */
package gov.nih.nlm.mor.axis.services.RxNormDBService;

import java.io.IOException;
import java.net.URL;

public interface DBManagerService {

	DBManager getRxNormDBService(URL portAddress) throws IOException;
}
