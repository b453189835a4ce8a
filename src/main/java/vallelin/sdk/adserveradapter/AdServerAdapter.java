/*
 * Contract for an ad server backend: it is set up with a network id, takes ad requests by ad unit
 * with optional parameters and headers, and is told when an ad finishes, is seen or converts.
 */
package vallelin.sdk.adserveradapter;

import java.util.HashMap;

import vallelin.sdk.Advertisement;
import vallelin.sdk.model.AdResult;

public interface AdServerAdapter {

    public void initializeWithNetworkId(String networkId);

    public void requestAd(String adUnit);

    /**
     *
     * @param params params cannot be empty.
     * @param headers can be null.
     */
    public void adRequestForAdUnit(String adUnit, HashMap<String, String> params, HashMap<String, String> headers);

    public void adRequestForNetworkId(String networkId, String adUnit, HashMap<String, String> params, HashMap<String, String> headers);

    public void setNetworkId(String networkId);

    public void setServerUrl(String server);

    /**
     * In DFPServer every other request method ends here.
     */
    void requestAdFrom(String adUnit, HashMap<String, String> params, HashMap<String, String> headers);

    public void cleanUp(AdResult adResult);

    public void reportImpression(Advertisement ad);

    public void reportConversion(AdResult adResult);

}
