package com.renvedex.mapper.common;

import gov.nih.nlm.mor.axis.services.RxNormDBService.DBManager;
import gov.nih.nlm.mor.axis.services.RxNormDBService.DBManagerService;
import gov.nih.nlm.mor.axis.services.RxNormDBService.DBManagerServiceLocator;

import java.net.URL;

public class RxNormTest {

	public static void main(String[] args) {

		 try {
			   
			 String rxhost = "http://mor.nlm.nih.gov";
			  
			 String rxURI = rxhost + "/axis/services/RxNormDBService";


			 URL rxURL = new URL(rxURI);

			 DBManagerService rxnormService = new DBManagerServiceLocator();
			 // Get the RxNorm DB manager for the service URL
			 DBManager dbmanager = rxnormService.getRxNormDBService(rxURL);


			 // Use a known NDC ID to retrieve one or more RxCUIs
			 String[] rxcuis = dbmanager.findRxcuiById("NDC","0517-6110-25");
			 // A null result throws here and is printed below; an empty one prints nothing.
			 for ( int j = 0;j<rxcuis.length;j++ ) {
				 System.out.println("RXCUI = " + rxcuis[j]);
			 }

		 } catch (Exception e) {
			 // Every failure, including URL parsing or the remote call, is only printed; main
			 // still returns normally.
			 System.out.println(e);
		 }


	}

}
