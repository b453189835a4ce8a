/*
 * Each call builds a new object: newAdCueService a DefaultResourceService, newAdService an
 * AdServiceServer returned as AdService, and newAdDirector an AdDirector.
 */
package vallelin.sdk.core;

import vallelin.sdk.service.AdService;
import vallelin.sdk.service.AdServiceServer;
import vallelin.sdk.service.DefaultResourceService;
import vallelin.sdk.state.AdDirector;

/**
 * All creation of services are in one place.
 * 
 */
public class ServiceFactory {

    public DefaultResourceService newAdCueService (){
        return new DefaultResourceService();
    }

	public AdService newAdService() { 
		return new AdServiceServer();

	}

	public AdDirector newAdDirector() {
		return new AdDirector();
	}
	


}
